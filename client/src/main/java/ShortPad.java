/*
 * Shows a non-modal panel of 16 shortcut buttons in a 4x4 grid, with eight switchable layouts that
 * each hold a label and a command text per button. The constructor loads all layouts from the
 * "scorciatoie" resource before it builds the buttons, because each button's label is read from
 * the current layout. A plain left click finds the slot by the button's label and passes its
 * command to the parent window, or asks for parameters when the command holds "%1". Other mouse
 * presses open an editor, which writes back through risetta. The radio boxes switch the current
 * layout, and every lookup and command call reads that layout.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class ShortPad extends Dialog implements ActionListener, MouseListener, ItemListener {

	TheGate gm;
	String[] labels = new String[16];
	String[] actions = new String[16];
	boolean modified = false;
	/**
	 * Label and command that risetta copies into a slot; they must be set before risetta is
	 * called.
	 */
	String lab;
	String act;
	Button[] bottone;
	/**
	 * Labels and command texts indexed [layout][slot], for 8 layouts of 16 slots; the loader fills
	 * unset labels with "1" to "16" and unset commands with empty text.
	 */
	String[][] alabels = new String[8][16];
	String[][] aactions = new String[8][16];
	/**
	 * Index 0..7 of the layout the buttons show; the radio boxes set it, and the loader also uses
	 * it as its section counter while reading.
	 */
	int assetto;
	Checkbox[] ast = new Checkbox[8];
	
    /**
     * Drops every character found in separatori by joining the tokens between them, e.g.
     * pulisci("a, b", ", ") gives "ab".
     */
    private String pulisci (String s, String separatori)
    {
      String s1 = "";
      
      for (StringTokenizer st = new StringTokenizer(s, separatori); st.hasMoreTokens();
    	     s1=s1+st.nextToken());

    	      return s1;
    }

	
    /**
     * Checks s only against the 16 labels of the current layout; other layouts may hold the same
     * label.
     */
    public boolean isDuplicate(String s) {
    	for(int i = 0; i < 16; i++) {
    		if(s.equals(alabels[assetto][i])) return true;
    	}
    	return false;
    }

    /**
     * Sections are split on '$', since StringTokenizer treats each character of "$$" as a
     * delimiter, and each section in turn fills the next layout. In a section, a head line "index
     * label" names a zero-based slot. The lines after it, up to one ending in "}", form the
     * command, with a leading "{" and blank lines dropped.
     */
    public void leggiScorciatoie() {
        try
        {
        	// Inizializzo tutto a nulla
          for (int j = 0; j < 8; j++)
            for (int i = 0; i < 16; i++)
            {
              alabels[j][i] = String.valueOf(i+1);
              aactions[j][i] = "";
            }
          
          byte b[] = ResourceManager.getByteFile("scorciatoie");
          String ssorci = new String(b);
          
          for (StringTokenizer st = 
               new StringTokenizer(ssorci, "$$"); st.hasMoreTokens();) {
            
            // Becco i token di ogni "file" differenziato per assetto.
            String s = st.nextToken();

            StringTokenizer sst = new StringTokenizer(s, "\r\n");
            
            // Costruisco il vector delle righe trim-mate per ogni token
            // letto...
            
            Vector vs = new Vector();
            while (sst.hasMoreTokens())
              vs.addElement(sst.nextToken().trim());
            
            for (int i = 0; i < vs.size();)
            {
              // Cosi', se arrivo a fine vector, mi fermo...
              
              // Prendo in esame la prima riga solo come head
              // e costruisco le label e le azioni
              
              String s1 = (String) vs.elementAt(i++);

              // The head must contain a space: for "3 north", indi is 3 and slab is "north"; a
              // missing space, a non-number or an index outside 0..15 throws and ends loading.
              int indi = Integer.parseInt(s1.substring(0, s1.indexOf(" ")));

              String slab = s1.substring(s1.indexOf(" ")).trim();
              
              // PRoseguo nelle altre righe per leggere l'azione
              
              String sact = "";
              
              boolean nexti = true;
              
              while (nexti && i<vs.size())
              {
                String si = ((String)vs.elementAt(i++)).trim();
                
                // Tolgo la "{" iniziale e la "}" finale; le righe vuote le salto
                
                if (sact.equals("") && si.startsWith("{"))
                  si = si.substring(1).trim();
                
                // A line ending in "}" closes the command even when the brace is part of the
                // command text; for "{", "look", "}" the command becomes "look\n".
                if (si.endsWith("}"))
                {
                  si = si.substring(0, si.length()-1).trim(); 
                  nexti = false;
                }
                
                if (!si.equals("")) sact = sact + si + "\n";
              }

              alabels[assetto][indi] = slab;
              aactions[assetto][indi] = sact;
              
              // Every loaded action but an empty one ends with a newline.
              if (!aactions[assetto][indi].equals("") && !aactions[assetto][indi].endsWith("\n"))
            	  aactions[assetto][indi] += "\n"; 
            }
            
            // Each section advances to the next layout; the whitespace after the writer's final
            // "$$" forms a section with no head lines, so it only raises the counter.
            assetto++;
          }

          // Loading leaves layout 1 current, which matches the radio box the constructor checks
          // first.
          assetto = 0;
          
          for (int i = 0; i < 16; i++)
          {
            labels[i] = alabels[assetto][i];
            actions[i] = aactions[assetto][i];
          }
      }
        catch (Exception e)
        {
          System.out.println(String.valueOf(e));
          // What was read up to the error is kept, and layout 1 is shown.
          assetto = 0;
        }
    }

    /**
     * Writes all 8 layouts to the file "scorciatoie" in the working directory, in the format the
     * loader reads: per slot "i label", then "{", the command and "}", with "$$" after each
     * layout. A command ending in "\n" gets a blank line before "}", and the loader skips it.
     */
    public void scriviScorciatoie() {
        try
        {
        	FileOutputStream fos = new FileOutputStream("scorciatoie");
            
            for (int j = 0; j < 8; j++) {
              for (int i = 0; i < 16; i++) {
                
            	String s1 = i + " " + alabels[j][i] + "\n";
            	
                fos.write(((s1+"{\n"+aactions[j][i]+"\n}\n").getBytes())); 
              }
              fos.write("\n$$\n".getBytes());
            }
            fos.close();
            
        }
          catch (Exception e)
          {
          	System.out.println(String.valueOf(e));
          }
      }

    
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }
    /**
     * Only a press with exactly the left-button mask returns here, so right or middle presses, or
     * a left press with modifier keys, open the editor; no editor opens while gm.isAttivo() is
     * true.
     */
    public void mousePressed(MouseEvent e) {
    	// Il solo tasto sinistro non apre l'editor
    	if (e.getModifiers() == InputEvent.BUTTON1_MASK) return;

    	if(gm.isAttivo()) return;
    	
    	Button b = (Button)e.getSource();
        String s = b.getLabel();
        String act = "";

        // look for index in label e poi prendi dai commands
        
        int d = lookFor(s);
        
        
        // A label not found in the current layout gives d = -1 and passes an empty command to the
        // editor.
        if (d >= 0)
          act = aactions[assetto][d];
        
        modified = false;
        ScorcEditor se = new ScorcEditor(gm, s, act, d, b, this);
        se.setVisible(true);
    }
    /**
     * Stores the lab and act fields into slot i of the current layout and shows lab on button b.
     */
    public void risetta(int i, Button b) {
        alabels[assetto][i] = lab;
        b.setLabel(lab);
        aactions[assetto][i]= act;
    }

      
    public void mouseReleased(MouseEvent e) { }
    public void mouseClicked(MouseEvent e) { }
    
    /**
     * Linear search that returns the first slot whose label equals s, or -1; when labels repeat,
     * every such button maps to the first slot.
     */
    private int lookFor(String s) {
        int i = 0;
        while ((i < 16) && (!s.equals(alabels[assetto][i])))  i++;
        if (i == 16) return -1;
        else return i;
    }

    /**
     * An empty command does nothing; commands containing "%1" ask for parameters in a ParmDialog,
     * and the rest go straight to gm.handleCommand.
     */
    public void playCommand(int i) {
    
      if (aactions[assetto][i].equals("")) return;
     
      if (aactions[assetto][i].indexOf("%1") != -1) {
        new ParmDialog(aactions[assetto][i], gm, alabels[assetto][i]).setVisible(true);
      }
      else {
        gm.handleCommand(aactions[assetto][i]);
      }
    }

    /**
     * Same as playCommand(int), but fills the parameters from parmBundle instead of asking for
     * them.
     */
    public void playCommand(int i, Vector<String> parmBundle) {
      if (aactions[assetto][i].equals("")) return;

      if (aactions[assetto][i].indexOf("%1") != -1) {
        playParm(aactions[assetto][i], parmBundle);
      }
      else {
        gm.handleCommand(aactions[assetto][i]);
      }
    }

    /**
     * Finds the slot by label in the current layout; an unknown label does nothing.
     */
    public void playCommand(String s, Vector<String> parmBundle) {
        int i = lookFor(s);
        if (i == -1) return;

        if (aactions[assetto][i].equals("")) return;

        if (aactions[assetto][i].indexOf("%1") != -1) {
          	playParm(aactions[assetto][i], parmBundle);
        }
        else {
        	gm.handleCommand(aactions[assetto][i]);
        }
    }

    /**
     * Replaces %1 to %n with the n values in order and sends the result. If the text still needs
     * %(n+1), it sends nothing and returns "Parametri insufficienti". Example: "say %1 to %2" with
     * ["hi", "bob"] checks for "%3", then sends "say hi to bob".
     */
    private String playParm(String s, Vector<String> parmBundle) {
    String a = s;
    int i; // Indice dei parametri sostituiti
    String t = "";
    int pos = -1;
      int n;

      n = parmBundle.size();


      if (a.indexOf("%"+(n+1)) != -1) return "Parametri insufficienti";
      
      for (i = 1; i <= n; i++) {
        t = (String)parmBundle.elementAt(i-1);
        pos = 0;

        // The search goes on after each value, so a value holding "%"+i is kept as it is.
        while ((pos = a.indexOf("%"+i, pos)) != -1) {
          a = a.substring(0, pos) + t + a.substring(pos+2);
          pos += t.length();
        }
      }
        gm.handleCommand(a);

      return "";
    }

    public void actionPerformed(ActionEvent ae)
    {

		String s = ae.getActionCommand();

		// The close button shares this listener, so a shortcut labelled "Chiudi" hides the panel
		// instead of running its command.
		if (s.equals("Chiudi")) {
            setVisible(false);
			return;
		}

        int i = lookFor(s);
        if (i>=0 && aactions[assetto][i]!=null)
          playCommand(i);

        // After each click, focus returns to the parent window and then to its commands component.
        gm.requestFocus();
        gm.commands.requestFocusInWindow();
    }

    public void itemStateChanged(ItemEvent ie) {
      
      // Radio labels "1".."8" map to layouts 0..7; only the button labels change here, because
      // commands are read from aactions for the current layout when a button is clicked.
      assetto = Integer.parseInt(((Checkbox)ie.getSource()).getLabel()) - 1;
      
      for (int i = 0; i < 16; i++)
        bottone[i].setLabel(alabels[assetto][i]);
      
      repaint();
    }
    
    ShortPad (TheGate parent) {
    
    // false makes the dialog non-modal, so the parent window stays usable while it is open.
    super(parent, false);

    gm = parent;
    setSize(320, 250);
    setTitle("Pannello scorciatoie");

    setLayout(new BorderLayout());
    
    bottone = new Button[16];

    // Must run before the buttons are made, because their labels come from alabels.
    leggiScorciatoie();

    Panel p = new Panel();
    
    p.setLayout(new GridLayout(4, 4));
    
    for (int i = 0; i < 16 ; i++) {
    	bottone[i] = new Button(alabels[assetto][i]);
    	bottone[i].addActionListener(this);
		bottone[i].addMouseListener(this);
		p.add(bottone[i]);
    }

    add("Center", p);

      Button b = new Button("Chiudi");
    
      b.addActionListener(this);

      CheckboxGroup cbg = new CheckboxGroup();

      ast[0] = new Checkbox("1", true, cbg);
      ast[1] = new Checkbox("2", false, cbg);
      ast[2] = new Checkbox("3", false, cbg);
      ast[3] = new Checkbox("4", false, cbg);
      ast[4] = new Checkbox("5", false, cbg);
      ast[5] = new Checkbox("6", false, cbg);
      ast[6] = new Checkbox("7", false, cbg);
      ast[7] = new Checkbox("8", false, cbg);
      
      ast[0].addItemListener(this);
      ast[1].addItemListener(this);
      ast[2].addItemListener(this);
      ast[3].addItemListener(this);
      ast[4].addItemListener(this);
      ast[5].addItemListener(this);
      ast[6].addItemListener(this);
      ast[7].addItemListener(this);
      
      Panel p1 = new Panel();
      p1.setLayout(new GridLayout(2, 4));
      
      p1.add(ast[0]);
      p1.add(ast[1]);
      p1.add(ast[2]);
      p1.add(ast[3]);
      p1.add(ast[4]);
      p1.add(ast[5]);
      p1.add(ast[6]);
      p1.add(ast[7]);
      
      Panel p2 = new Panel();
      p2.setLayout(new BorderLayout());
      p2.add("Center", p1);
    
      p2.add("East", b);
      
      add("South", p2);

     // Closing only hides the dialog; it keeps its state and can be shown again.
     this.addWindowListener(new WindowAdapter() {
		 
		       public void windowClosing(WindowEvent e) {
                 setVisible(false);
		       }
		     });
    }

  }

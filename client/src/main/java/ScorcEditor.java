/*
 * Non-modal dialog that edits one ShortPad shortcut: a label in the top field and its command text
 * below. OK writes both into the ShortPad, refuses a clashing label, and calls risetta only when
 * something changed; OK, Annulla and the window close button hide it.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

////////////////////////////////////////////////////////////////
//                      EDITOR DEI TASTI                      //
////////////////////////////////////////////////////////////////

public class ScorcEditor extends Dialog implements ActionListener
{
  boolean      mod;
  TextField    tf;
  TextArea     ta;
  ShortPad     sp;
  String       l,a;
  int    indice;
  Button     bottone;
  TheGate   thegate;

  public void actionPerformed(ActionEvent evt) 
  {
    String label = evt.getActionCommand();
    if(label.equals("OK"))
    {
      // An empty label keeps the dialog open and returns focus to the field.
      if (!(tf.getText()).equals(""))
      {
        sp.lab=tf.getText();
        sp.act=ta.getText();
        // Actions end with a newline, as those read from the file do, so ParmDialog runs the last
        // line too.
        if (!sp.act.endsWith("\n")) sp.act += "\n";
        // && binds tighter than ||: the edit is refused if the label changed and isDuplicate finds
        // it, or if it is Chiudi, changed or not. Keeping the original label skips the duplicate
        // check; the text is selected for retyping.
        if (!(sp.lab).equals(l) && sp.isDuplicate(sp.lab) || (tf.getText()).equals("Chiudi"))
        { 
          tf.selectAll();
          tf.requestFocusInWindow();
          return;
        }
        // Only a changed label or action reaches risetta, with the index and button given at
        // construction.
        if (!(sp.lab).equals(l) || !(sp.act).equals(a)) 
        { sp.risetta(indice,bottone); }
        thegate.setAttivo(false); 
        setVisible(false);
      }
      else tf.requestFocusInWindow();
    }
    else if(label.equals("Annulla"))
    { 
      thegate.setAttivo(false);
      setVisible(false); 
    }
  }


  ScorcEditor(TheGate thegate,String con_e,String con_a,int lin_ind,Button mod,ShortPad box)
  {
    super(thegate,false);
    this.thegate=thegate;
    // Set true here and reset to false on each path that hides the dialog: a successful OK,
    // Annulla and closing the window.
    this.thegate.setAttivo(true);
    indice=lin_ind;
    bottone=mod;
    l=con_e;
    a=con_a;
    sp=box;

    setSize(400,220);
    setTitle("Scorciatoia");
    setLayout(new BorderLayout());
  
    tf=new TextField(con_e, 10);		// field per la parola-chiave
    tf.setFont(new Font(this.thegate.getOptions().getFixedf(),Font.PLAIN,14));
    
    ta=new TextArea(con_a, 10, 10);		// area di testo per il comando (o i comandi)
    ta.setFont(new Font(this.thegate.getOptions().getFixedf(),Font.PLAIN,14));

    Button b1=new Button("OK");
    b1.setBounds(50,170,50,28);
    b1.addActionListener(this);
    Button b0=new Button("Annulla");
    b0.addActionListener(this);

    Panel pb=new Panel();
    pb.setLayout(new FlowLayout());
    pb.add(b1);
    pb.add(b0);

    add("North",tf);
    add("Center",ta);
    add("South",pb);

    this.addWindowListener(new WindowAdapter()
    { public void windowClosing( WindowEvent we ) { thegate.setAttivo(false); setVisible(false); } } );
  }
}

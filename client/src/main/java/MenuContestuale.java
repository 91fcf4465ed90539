/*
 * Builds a popup menu from command strings and, when an item is chosen, passes that item's whole
 * string to the facade's startUrl. Each item shows the text between the first ':' and the first
 * '&' after it, trimmed, cut to 16 characters, and shown as <compl> when empty. A facade must be
 * set before any item is chosen.
 */
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MenuContestuale extends PopupMenu implements ActionListener
{
	private Hashtable<String, String> cmds ;  
	private final int maxl = 16;
	private TGFacade facade;

	public MenuContestuale (Vector<String> comandi)
	{
		cmds = new Hashtable<String,String> ();

		Enumeration<String> en = comandi.elements ();
		while (en.hasMoreElements ())
		{
			String c = en.nextElement ();
			String label = c.substring (c.indexOf (":")+1).trim ();  //estraggo l' operatore di testo
			// Every command needs a '&' after its ':' part, or substring throws. Example: "x: Open
			// door & go" shows "Open door".
			label = label.substring (0,label.indexOf ("&")).trim (); //estraggo la label
			if (label.length ()>maxl)
			{
				label=label.substring (0,maxl);
			}
			if (label.equals(""))
				label="<compl>";
			// Items are keyed by their position, so entries whose labels are alike keep their own
			// command.
			String key = String.valueOf (cmds.size ());
			cmds.put (key,c);
			MenuItem mi= new MenuItem (label);
			mi.setActionCommand (key);
			mi.addActionListener (this);
			this.add(mi);
		}
	}
	
	public MenuContestuale (TGFacade facade,Vector<String> comandi)
	{
		this(comandi);
		setFacade(facade);
	}
	
	public MenuContestuale (String title,Vector<String> comandi)
	{
		this(comandi);
		setLabel(title);
	}
	
	public	MenuContestuale (String title,TGFacade facade,Vector<String> comandi)
	{
		this(comandi);
		setLabel(title);
		setFacade(facade);
	}
	
	public  void  actionPerformed (ActionEvent ae)
	{
		String idAction = ae.getActionCommand ();
		String url = cmds.get(idAction);
		facade.startUrl (url);
	}
	
	public  void  setFacade (TGFacade f)
	{
		facade = f;
	}
	
} //MenuContestuale

/*
 * Keeps module windows by name and listens for their closing and their module events. Each event
 * becomes a ##modev command that is sent through TheGate.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

public class ModuleManager extends WindowAdapter implements ModuleListener
{
	public Hashtable<String, VisualModule> modules = new Hashtable<String, VisualModule>();

	private TheGate gm;

	/**
	 *
	 * @param gm (the TheGate instance)
	 */
	public	ModuleManager(TheGate gm)
	{
		this.gm = gm;
	}

	public void addModule(VisualModule mp)
	{
		mp.addWindowListener(this);
		mp.addModuleListener(this);
		// A module added under a name already in use replaces the entry without closing the older
		// window.
		modules.put(mp.getName(),mp);
	}

	public void removeModule(VisualModule mp)
	{
		mp.setVisible(false);
		mp.dispose();
		modules.remove(mp.getName());
		mp = null;
	}

	public void removeModule(String mpname)
	{
		VisualModule mp = modules.get(mpname);
		if ( mp != null )
		{
			mp.setVisible(false);
			mp.dispose();
			modules.remove(mpname);
			mp = null;
		}
	}

	public VisualModule getModule(String name)
	{
		return modules.get(name);
	}

	public  void  closeAllModules()
	{
		Enumeration<VisualModule> en = modules.elements();
		while(en.hasMoreElements())
		{
			VisualModule mp = en.nextElement();		
			mp.setVisible(false);
			mp.dispose();
			mp = null;
		}
		modules.clear();
	}

	public	void moduleEvent(String module_name,
			String event_name,
			String event_param,
			String event_id)
	{
		// Example: map, close, _module, _user become ##modev"map,close,_module,_user"; the parts
		// are joined by commas without escaping.
		String  command =
			"##modev" +
			"\""+
			module_name+","+
			event_name+","+event_param+","+event_id+
			"\"";
		gm.sendCommand(command, false);
	}

	public void windowClosing(WindowEvent e)
	{
		VisualModule src = (VisualModule) e.getSource();
		// Modules that refuse closing stay open; otherwise the close is reported before the window
		// is hidden, disposed and dropped.
		if ( src.closeEnable() ) 
		{
			moduleEvent(src.getName(),"close", "_module",  "_user");
			src.setVisible(false);
			removeModule(src);
		}
	}
}

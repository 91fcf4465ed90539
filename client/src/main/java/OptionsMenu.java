/*
 * Builds a popup menu of checkboxes that mirrors boolean settings in Options and keeps both sides
 * in step. A user click reaches itemStateChanged, which writes the option back through setOption,
 * while a change made elsewhere arrives in optionChanged, which updates the matching checkbox.
 * Three maps tie each menu label to its option name and to its checkbox, so labels must be unique.
 * The Sysator checkbox also enables or disables the Midi, Wave and Mp3 items, and the plain items
 * at the end hand off to TGFacade.
 */
import it.evdator.client.Options;
import it.evdator.client.OptionsListener;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

public class OptionsMenu extends PopupMenu 
		implements ItemListener, OptionsListener {
	
	private Options options;
	/**
	 * Option name to menu label; optionChanged uses it to find the checkbox for an incoming
	 * change.
	 */
	private HashMap<String, String> optToItemMap;
	/**
	 * Menu label to option name; itemStateChanged uses the clicked item's label to pick the option
	 * to set.
	 */
	private HashMap<String, String> itemToOptMap;
	/**
	 * Checkboxes by label, shared by both sync directions and by the rule that links the audio
	 * items to Sysator.
	 */
	private HashMap<String, CheckboxMenuItem> boolItemMap;
	private TGFacade facade;
	
	public OptionsMenu(Options options, TGFacade facade) {
		super("Azioni");
		this.options = options;
		this.facade = facade;
		this.optToItemMap = new HashMap<String, String>();
		this.itemToOptMap = new HashMap<String, String>();
		this.boolItemMap = new HashMap<String, CheckboxMenuItem>();
		initMenu();
		// Registered only after initMenu has filled the maps, so callbacks can already look their
		// items up.
		this.options.addListener(this);
	}
	
	/**
	 * Adds a checkbox with initial state b, listens to it and records it in all three maps; a
	 * second call with the same label would overwrite the earlier map entries.
	 */
	private CheckboxMenuItem createMi(String label, String optionName,
				boolean b) {
		CheckboxMenuItem mi = new CheckboxMenuItem(label, b);
		add(mi);
		mi.addItemListener(this);
		this.boolItemMap.put(label, mi);
		this.optToItemMap.put(optionName, label);
		this.itemToOptMap.put(label, optionName);
		return mi;
	}

	private void initMenu() {
		createMi("Icone Attive", "iconeatt", options.isIconeatt());
		createMi("Icone Menu", "iconemenu", options.isIconemenu());
		createMi("Icone Ogg", "iconeogg", options.isIconeogg());
		createMi("Icone Per", "iconeper", options.isIconeper());
		createMi("Maiuscole", "maiuscole", options.isMaiuscole());
		createMi("Una Linea", "unalinea", options.isUnalinea());
		createMi("A Capo", "acapo", options.isAcapo());
		createMi("Rid Mappa", "ridmappa", options.isRidmappa());
		createMi("Mappa 3d", "mappa3d", options.isMappa3d());
		createMi("Grafica", "immagini", options.isImmagini());
		createMi("Sysator", "sysator", options.isSysator());
		// The audio items start enabled only if Sysator is on; itemStateChanged and optionChanged
		// keep that rule afterwards.
		createMi("Midi", "midi", options.isMidi()).setEnabled(options.isSysator());
		createMi("Wave", "wave", options.isWave()).setEnabled(options.isSysator());
		createMi("Mp3", "mp3", options.isMp3()).setEnabled(options.isSysator());
		// An AWT menu item labelled "-" is drawn as a separator.
		add(new MenuItem("-"));
		createMi("No Prompt", "noprompt", options.isNoprompt());
		createMi("AutoLogin", "autologin", options.isAutologin());
		createMi("Echo", "echo", options.isEcho());
		createMi("Ldt", "autoldt", options.isAutoldt());
		add(new MenuItem("-"));
		createMi("Stato^2", "stato^2", options.isStato_2());
		add(new MenuItem("-"));
		MenuItem mi = new MenuItem("Impostazioni audio");
		mi.addActionListener(new AudioSettingsAction());
		add(mi);
		mi = new MenuItem("Storia");
		mi.addActionListener(new HistoryAction());
		add(mi);
		mi = new MenuItem("Memoria");
		mi.addActionListener(new MemoryAction());
		add(mi);
		mi = new MenuItem("Scorciatoie");
		mi.addActionListener(new ShortPadAction());
		add(mi);		
	}

	public void itemStateChanged(ItemEvent ev) {
		// Anything that is not a checkbox, or whose label is not in itemToOptMap, is ignored.
		if (!(ev.getSource() instanceof CheckboxMenuItem))
			return;
		CheckboxMenuItem mi = (CheckboxMenuItem)ev.getSource();
		String optionName = this.itemToOptMap.get(mi.getLabel());
		if (optionName == null)
			return;
		boolean newValue = mi.getState();
		this.options.setOption(optionName, newValue);
		if (optionName.equals("sysator")) {
			this.boolItemMap.get("Midi").setEnabled(newValue);
			this.boolItemMap.get("Wave").setEnabled(newValue);
			this.boolItemMap.get("Mp3").setEnabled(newValue);
		}
	}
	
	public void optionChanged(String optionName, Object newValue) {
		String itemLabel = this.optToItemMap.get(optionName);
		if (itemLabel == null)
			return;
		CheckboxMenuItem mi = this.boolItemMap.get(itemLabel);
		if (mi == null)
			return;
		// Only Boolean values are applied; options of other types are left alone.
		if (!(newValue instanceof Boolean))
			return;
		boolean newBoolValue = ((Boolean)newValue).booleanValue();
		// If the checkbox already shows the value, as it does when the change started from a click
		// on it, nothing is done.
		if (mi.getState() == newBoolValue)
			return;
		mi.setState(newBoolValue);
		// setState raises no item event, so the audio items follow Sysator here too.
		if (optionName.equals("sysator")) {
			for (String l : new String[] { "Midi", "Wave", "Mp3" })
				this.boolItemMap.get(l).setEnabled(newBoolValue);
		}
	}	
	
	private class AudioSettingsAction implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			facade.disco.showAudioDialog();
		}
	}

	private class HistoryAction implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			facade.showHistory();
		}
	}

	private class MemoryAction implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			facade.showMemory();
		}
	}

	private class ShortPadAction implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			facade.showShortPad();
		}
	}
}

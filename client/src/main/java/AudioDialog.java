/*
 * Builds an audio settings window with three groups of controls. The first chooses between the
 * Windows player, recorded in tg's Options, and Java Sound. The second picks the PCM and MIDI
 * mixers and a sound bank file for the SoundPlayer. The third holds external player commands for
 * wav, midi and mp3. Fields start from tg's Options when tg is non-null, and applyChanges writes
 * them back, reconfiguring the SoundPlayer only when Java audio is chosen. OK applies and hides
 * only if applyChanges succeeds, Apply applies without hiding, and Cancel and the close box only
 * hide the window.
 */
import it.evdator.client.Options;
import it.evdator.client.awt.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.sound.midi.Soundbank;
import javax.sound.sampled.Mixer;

public class AudioDialog extends Frame {
	
	private SoundPlayer sp;
	private Panel mixerPanel; //panel for midi and wav
	private TheGate tg;
	private TextField soundBankField; // we handle only one sound bank now
	private TextArea sbInfoArea;
	
	private TextField wavField; // command to launch external player
	private TextField midiField;
	private TextField mp3Field;
	
	private String curSoundBank;
	
	private Checkbox winBox; //to use win player or java
	private Checkbox javaBox;
	/**
	 * Case-insensitive substring test on os.name, so any name containing "windows" counts.
	 */
	private boolean onWindows() {
		return System.getProperties().getProperty("os.name").toLowerCase().contains("windows");
	}
	
	/**
	 * tg may be null, since every use of it is guarded, but sp must not be, because
	 * createMixerPanel and applyChanges call it directly.
	 */
	public AudioDialog(Frame f,TheGate tg,SoundPlayer sp) {
		this.sp=sp;
		this.tg=tg;
		setTitle("Impostazioni audio");
		add(createCenterPanel(), BorderLayout.CENTER);
		add(createButtonsPanel(), BorderLayout.SOUTH);
		pack();
		// Closing only hides the frame without disposing it, so the same instance can be shown
		// again with its fields as left.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
	}
	
	public Panel createCenterPanel() {
		Panel std=new Panel();
		std.setLayout(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbc.fill=GridBagConstraints.BOTH;
		gbc.insets=new Insets(0,20,0,20);
		// Each sub-panel uses REMAINDER, so it gets its own row: audio system choice, Java mixers,
		// then external commands.
		std.add(createTopPanel(),gbc);
		std.add(createMixerPanel(),gbc);
		std.add(createCmdsPanel(),gbc);
		return std;
	}
	
	public Panel createTopPanel() {
		Panel std=new TitlePanel("Sistema audio");
		std.setLayout(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.insets=new Insets(25,5,15,5);
		
		CheckboxGroup grp=new CheckboxGroup();
		boolean winstate=true;
		// Without tg the Windows option defaults to selected.
		if(tg!=null) winstate=tg.getOptions().isUsetgsound();
		winBox=new Checkbox("Usa audio Windows",grp,winstate);
		javaBox=new Checkbox("Usa audio Java",grp,!winstate);
		std.add(winBox,gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		std.add(javaBox,gbc);
		// Off Windows the Windows option is forced off and disabled, whatever the saved option
		// says.
		if(!onWindows()) {
			winBox.setState(false);
			winBox.setEnabled(false);
			javaBox.setState(true);
		}
		
		ItemListener lst=new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Despite its name, winstate holds the Java checkbox state, so the mixer panel is
				// enabled exactly when Java audio is selected. mixerPanel is assigned later, in
				// createMixerPanel, but the listener only runs on user clicks after construction.
				boolean winstate=javaBox.getState();
				mixerPanel.setEnabled(winstate);
			}
		};
		winBox.addItemListener(lst);
		javaBox.addItemListener(lst);
		
		return std;
	}
	
	private Mixer.Info[] mixerInfos;
	
	private Choice pcmMixerChoice;
	private Choice midiMixerChoice;
	
	public Container createMixerPanel() {
		Panel std=new TitlePanel("Audio Java");
		std.setLayout(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbc.insets=new Insets(25,5,0,5);
		
		pcmMixerChoice=new Choice();
		midiMixerChoice=new Choice();
		
		Mixer.Info pcm=sp.getPcmMixer();
		Mixer.Info midi=sp.getMidiMixer();
		mixerInfos=sp.getMixerInfos();
		
		// Both choices list every mixer in mixerInfos order, so a selected index maps straight
		// back to mixerInfos[index] in applyChanges. The current mixers are matched by reference,
		// not by name.
		for (int i=0;i<mixerInfos.length;i++) {
			Mixer.Info info=mixerInfos[i];
			pcmMixerChoice.add(info.getName());
			midiMixerChoice.add(info.getName());
			if(pcm==info) pcmMixerChoice.select(i);
			if(midi==info) midiMixerChoice.select(i);
		}
		
		Panel pcmMixerPanel=new Panel();
		Panel midiMixerPanel=new Panel();
		Label l1=new Label("Dispositivo audio wave: ");
		Label l2=new Label("Dispositivo audio MIDI: ");
		pcmMixerPanel.add(l1);
		pcmMixerPanel.add(pcmMixerChoice);
		midiMixerPanel.add(l2);
		midiMixerPanel.add(midiMixerChoice);
		
		//now the sound bank section
		sbInfoArea=new TextArea(5,0);
		sbInfoArea.setEditable(false);
		// Shows the bank the SoundPlayer currently holds, not the one named in the options field.
		getSoundBankInfo(sbInfoArea);
		
		Panel sbPanel=new Panel();
		
		curSoundBank="";
		if(tg!=null) curSoundBank=tg.getOptions().getSoundbank();
		sbPanel.add(new Label("Seleziona sound bank: "));
		soundBankField=new TextField(35);
		soundBankField.setText(curSoundBank);
		Button browsebtn=new Button("Sfoglia...");
		sbPanel.add(soundBankField);
		sbPanel.add(browsebtn);
		
		browsebtn.addActionListener(new BrowseSoundBankAction());
		
		std.add(pcmMixerPanel,gbc);
		// Reusing gbc after changing its insets is fine because GridBagLayout copies the
		// constraints on each add.
		gbc.insets.top=0;
		gbc.insets.bottom=5;
		std.add(midiMixerPanel,gbc);
		gbc.insets.top=5;
		std.add(sbInfoArea,gbc);
		gbc.insets.bottom=15;
		std.add(sbPanel,gbc);
		
		// Kept so the checkbox listener can enable or disable the whole Java section.
		mixerPanel=std;
		return std;
	}
	
	private class BrowseSoundBankAction implements ActionListener {
		FileDialog fd;
		
		public BrowseSoundBankAction() {
			// A single FileDialog is created per listener and reused on every click.
			fd=new FileDialog(AudioDialog.this,"Apri sound bank",FileDialog.LOAD);
		}
		
		public void actionPerformed(ActionEvent e) {
			fd.setVisible(true);
			// getFile returns null when the user cancels, and the field keeps its old text.
			if(fd.getFile()==null) return;
			String choice=fd.getDirectory()+fd.getFile();
			soundBankField.setText(choice);
		}
	}
	
	private Panel createCmdsPanel() {
		Panel panel=new TitlePanel("Comandi esterni (opzionale)");
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.insets=new Insets(25,5,5,10);
		wavField=new TextField(50);
		panel.add(new Label("Comando per i file wav: "),gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		panel.add(wavField,gbc);
		gbc.insets.top=5;
		
		midiField=new TextField(50);
		
		// RELATIVE makes the label the next-to-last cell, so the REMAINDER field that follows
		// closes the row.
		gbc.gridwidth=GridBagConstraints.RELATIVE;	
		panel.add(new Label("Comando per i file midi: "),gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER;	
		panel.add(midiField,gbc);
		gbc.insets.bottom=15;
		
		mp3Field=new TextField(50);
		
		gbc.gridwidth=GridBagConstraints.RELATIVE;	
		panel.add(new Label("Comando per i file mp3: "),gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		panel.add(mp3Field,gbc);
		
		
		if(tg!=null) {
			Options options=tg.getOptions();
			wavField.setText(options.getWavcmd());
			midiField.setText(options.getMidicmd());
			mp3Field.setText(options.getMp3cmd());
		}
		
		return panel;
	}
	
	private void changeCursor(Component cmp,Cursor cursor) {
		cmp.setCursor(cursor);
	}
	
	private boolean applyChanges() {
		// With no tg there is nowhere to store settings, so this reports success and does nothing.
		if(tg==null) return true;
		Options options=tg.getOptions();
		// set up ext commands
		options.setWavcmd(wavField.getText());
		options.setMidicmd(midiField.getText());
		options.setMp3cmd(mp3Field.getText());
		// set up usetgsound
		options.setUsetgsound(winBox.getState());
		// With the Windows player chosen, only the commands and the flag are saved; mixers and the
		// sound bank are left untouched.
		if(winBox.getState()) return true; // thegate sound player for win
		
		//otherwise apply local sound player changes
		changeCursor(this,Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		int pos;
		Mixer.Info pcm;
		pos=pcmMixerChoice.getSelectedIndex();
		pcm=null;
		// An index of -1 means the Choice has no selection; a null mixer is passed and the device
		// is stored as "".
		if(pos>=0) pcm=mixerInfos[pos];
		sp.setPcmMixer(pcm);
		options.setWavdevice(pcm==null?"":pcm.getName());
		
		Mixer.Info midi;
		pos=midiMixerChoice.getSelectedIndex();
		midi=null;
		if(pos>=0) midi=mixerInfos[pos];
		// If the MIDI mixer fails, the PCM mixer and earlier options are already applied.
		// Returning false keeps the dialog open when OK was pressed.
		try {
			sp.setMidiMixer(midi);
		} catch (SoundPlayer.SoundException e) {
			changeCursor(this,Cursor.getDefaultCursor());
			MessageBox.warnDialog(this,"Errore nell'apertura del dispositivo MIDI",e.getMessage(),"OK");
			return false;
		}
		options.setMididevice(midi==null?"":midi.getName());
		
		try {
			// Audio is initialised only once; later applies just swap mixers and the bank.
			if(!sp.isInited()) sp.initAudio();
		} catch (SoundPlayer.SoundException e) {
			changeCursor(this,Cursor.getDefaultCursor());
			MessageBox.warnDialog(this,"Impossibile inizializzare il sistema audio",e.getMessage(),"OK");
			return false;
		}
		
		try {
			sp.loadSoundBank(soundBankField.getText());
			getSoundBankInfo(sbInfoArea);
			curSoundBank=soundBankField.getText();
		} catch (SoundPlayer.SoundException e) {
			changeCursor(this,Cursor.getDefaultCursor());
			MessageBox.warnDialog(this,"Impossibile caricare il sound bank",e.getMessage(),"OK");
			// On failure the field reverts to the last bank that loaded, and setSoundbank below is
			// skipped, so the options keep the previous bank.
			soundBankField.setText(curSoundBank);
			return false;
		}
		options.setSoundbank(curSoundBank);
		changeCursor(this,Cursor.getDefaultCursor());
		return true;
	}
	
	private Panel createButtonsPanel() {
		Panel buttons=new Panel();
		Button ok=new Button("OK");
		Button cancel=new Button("Annulla");
		Button apply=new Button("Applica");
		buttons.add(ok);
		buttons.add(cancel);
		buttons.add(apply);
		
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(applyChanges()) setVisible(false);
			}
		});
		
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyChanges();
			}
		});
		
		return buttons;
	}
	
	private void getSoundBankInfo(TextArea area) {
		String CRLF=System.getProperty("line.separator");
		
		Soundbank sb=sp.getSoundBank();
		// The four %s slots take name, vendor, version and description, and all become "-" when no
		// bank is loaded.
		String sbInfo="Soundbank corrente: "+CRLF+
		"Nome: %s"+CRLF+
		"Fornitore: %s"+CRLF+
		"Versione: %s"+CRLF+
		"Descrizione: %s";
		
		String text;
		if(sb!=null) {
			text=String.format(sbInfo,sb.getName(),sb.getVendor(),sb.getVersion(),sb.getDescription());
		} else {
		  text=String.format(sbInfo,"-","-","-","-");
		}
		
		area.setText(text);
	}
	
}

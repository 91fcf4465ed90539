import it.evdator.client.ErrLogger;
import it.evdator.client.ThreadManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Singleton that plays .wav clips through the PCM mixer and .mid files through a sequencer wired
 * to a synthesizer; MIDI requests made before init or while the line is busy are kept in
 * queuedMusicFile and replayed later.
 */
public class SoundPlayer implements LineListener,MetaEventListener {
	private static SoundPlayer instance = null;
	private AtomicBoolean inited = new AtomicBoolean(false);

	private Sequencer sequencer = null;
	private Synthesizer synthesizer = null;
	private SourceDataLine midiAudioLine = null;
	private AudioFormat midiAudioFormat = null;

	private Mixer midiMixer;
	private Mixer pcmMixer;

	private Clip currentClip;
	private Soundbank soundbank ;
	private String queuedMusicFile = null;
	private MusicStopThread stopper;
	private Object stopCondition;


	/**
	 * Ritorna il puntatore allo SoundPlayer corrente.
	 * @return un oggetto SoundPlayer
	 */
	public static SoundPlayer getInstance() {
		// Lazy creation is not synchronized; two threads calling this at once could each build an
		// instance.
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	public Mixer.Info[] getMixerInfos() {
		return AudioSystem.getMixerInfo();
	}

	/**
	 * Imposta il mixer da utilizzare (UNO) per la riproduzione di file .wav
	 * @param newmixer Il nuovo mixer da utilizzare
	 */
	public void setPcmMixer(Mixer.Info newmixer) {
		if ( newmixer == null )
			newmixer = findDefaultMixerInfo();
		Mixer.Info oldMixer = pcmMixer == null ? null : pcmMixer.getMixerInfo();
		
		// Reference check first so two nulls count as equal before equals is called on a non-null
		// old value.
		if (oldMixer == newmixer || (oldMixer != null && oldMixer.equals(newmixer))){
			//se ho come mixer quello che mi si e' chiesto di impostare esco e basta
			return;
		}
		// Music is stopped before switching so nothing keeps playing on the old mixer.
		stopMusic(); //stoppo la musica che sta suonando.
		pcmMixer = AudioSystem.getMixer(newmixer);
	}

	/**
	 * Imposta il mixer da utilizzare per la riproduzione di file .mid
	 * @param newmixer Il nuovo mixer da utilizzare
	 * @throws SoundException 
	 */
	public void setMidiMixer(Mixer.Info newmixer) throws SoundException {
		if ( newmixer == null )
			newmixer = findDefaultMixerInfo();
		Mixer.Info oldMixer = midiMixer == null ? null : midiMixer.getMixerInfo();

		if (oldMixer == newmixer || (oldMixer != null && oldMixer.equals(newmixer))) {
			//se ho come mixer quello che mi si e' chiesto di impostare esco e basta
			return;
		}

		//mutexizzo la cosa per sicurezza
		synchronized (this) {
			// Back to the default bank first, so instruments from a custom bank are unloaded
			// before the synthesizer is closed.
			if (synthesizer != null)
				//se per caso ho un synthesizer, allora verifico di levare lo
				//soundbank attuale
				loadSoundBank(""); //load a soundbank di default
			
			// Read before shutdownAudio, which clears the flag; this remembers whether the new
			// mixer must be brought up again.
			boolean reinit = inited.get();
			if (reinit)
				shutdownAudio();
			midiMixer = AudioSystem.getMixer(newmixer);
			if (reinit)
				initAudio();
		}
	}

	public Mixer.Info getPcmMixer() {
		return pcmMixer == null ? null : pcmMixer.getMixerInfo();
	}
	
	public Mixer.Info getMidiMixer() {
		return midiMixer == null ? null : midiMixer.getMixerInfo();
	}


	public Soundbank getSoundBank() {
		return soundbank;
	}

	public synchronized boolean isInited() {
		return inited.get();
	}

	//questo metodo viene usato sia da findDefaultMixerInfo che dal
	//costruttore, che cosi' ottiene direttamente l'oggetto Mixer.
 	private Mixer findDefaultMixer() {
		for ( Mixer.Info info : AudioSystem.getMixerInfo() ) {
			// The first mixer whose name contains "pulse", ignoring case, is the default; null
			// means the system default line.
			if ( info.getName().toLowerCase().contains("pulse") ) {
				return AudioSystem.getMixer(info);
			}
		}
		return null;
	}

	private Mixer.Info findDefaultMixerInfo() {
		Mixer mixer = findDefaultMixer();
		return mixer == null ? null : mixer.getMixerInfo();
	}


	private SourceDataLine setupAudioDeviceForMidi(Mixer mixer) throws SoundException {
		// 16-bit signed stereo little-endian at 44100 Hz: frame size 2 channels x 2 bytes = 4,
		// frame rate equal to sample rate.
		AudioFormat format = new AudioFormat(
			AudioFormat.Encoding.PCM_SIGNED,
			44100,
			16,
			2,
			4,
			44100,
			false
			);
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		if (mixer == null ? !AudioSystem.isLineSupported(info) : !mixer.isLineSupported(info))
			//il formato non e' supportato dalla linea audio
			throw new SoundException("Formato audio non supportato: " + format);

		try {
			// A null mixer falls back to AudioSystem, matching the support check above.
			SourceDataLine sdl =
				(SourceDataLine) (mixer == null ? AudioSystem.getLine(info) :
						mixer.getLine(info));
			// Kept so openMidiAudioLine can reopen the line later with the same format.
			midiAudioFormat = format;
			return sdl;
		} catch (LineUnavailableException lue) {
			throw new SoundException("Linea audio non disponibile: "
					+ lue.getMessage() );
		}
	}


	private Clip setupAudioDevice(Mixer mixer, DataLine.Info info,
			AudioFormat format) throws SoundException,
			LineUnavailableException {

		if (mixer == null ? !AudioSystem.isLineSupported(info) : !mixer
				.isLineSupported(info))
			throw new SoundException("Linea audio non supportata per il formato "
					+ format);

		return (Clip) (mixer == null ? AudioSystem.getLine(info) : mixer.getLine(info));
	}


	private void openSynthesizer(Synthesizer synth) throws MidiUnavailableException, SoundException {
		Method meth = null;
		try {
			// Looked up by reflection because Synthesizer has no open(SourceDataLine, Map); if the
			// class lacks it, the plain open() on the default line is used.
			meth = synth.getClass().getMethod("open", SourceDataLine.class, Map.class);
		} catch (SecurityException e) {
			//metodo non disponibile
		} catch (NoSuchMethodException e) {
			//metodo non disponibile
		}

		if (meth == null) {
			synth.open();
		} else {
			SourceDataLine midiSource = setupAudioDeviceForMidi(midiMixer);
			// Stored so stopMusic and playSound can stop, close and reopen the line the
			// synthesizer renders into.
			midiAudioLine = midiSource;
			Map<String,Object> hints = new HashMap<String,Object>();
			hints.put("format", midiSource.getFormat());

			try {
				meth.invoke(synth, midiSource, hints);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new SoundException("Impossibile aprire il sintetizzatore: " + e);
			} catch (InvocationTargetException e) {
				//eccezioni sollevate dal codice da invocare
				Throwable t = e.getCause();
				if (t instanceof MidiUnavailableException)
					throw (MidiUnavailableException)t;
				throw new SoundException("Impossibile aprire il sintetizzatore: " + t);
			}
		}

		// Records the bank in use so loadSoundBank can spot a repeat request and unload it later.
		soundbank = synth.getDefaultSoundbank();
	}

	public void loadSoundBank(String bankName) throws SoundException {
		if ( synthesizer == null )
			// se non esiste synthetizzatore tanto vale segnalare subito l'errore
			throw new SoundException("Nessun sintetizzatore MIDI nel sistema!");
		
		Soundbank tmp = synthesizer.getDefaultSoundbank();
		
		try {
			// Null or empty name means the synthesizer default bank, labelled "<default>" in
			// messages.
			if ( bankName != null && !bankName.equals("") ) {
				tmp = MidiSystem.getSoundbank(new File(bankName));
			} else {
				bankName = "<default>";
			}
			
			// Same bank as the one loaded: nothing to do.
			if ( tmp == soundbank || tmp.equals(soundbank) )
				//il soundbank richiesto e' gia` quello caricato
				return;

			if ( ! synthesizer.isSoundbankSupported(tmp) )
				throw new SoundException("Sound bank " + bankName + " non supportato!");
			
			//scarico gli strumenti del soundbank attuale
			if (soundbank != null)
				synthesizer.unloadAllInstruments(soundbank);

			// The old bank is unloaded, so on failure no bank is recorded as loaded.
			soundbank = null;
			if ( ! synthesizer.loadAllInstruments(tmp) )
				throw new SoundException("Impossibile caricare gli strumenti dal soundbank " +
						bankName);

			soundbank = tmp;
			
		} catch (InvalidMidiDataException imde) {
			// MidiSystem.*
			throw new SoundException("Formato sound bank non valido: " + imde.getMessage());
		} catch (IOException ioe) {
			// MidiSystem.*
			throw new SoundException("Impossibile caricare il sound bank: " + ioe.getMessage() );
		}
	}
	
	
	private void openMidiAudioLine() throws LineUnavailableException {
		if ( midiAudioLine != null ) {
			if (! midiAudioLine.isOpen() ) {
				// Buffer of one second: 4 bytes per frame x 44100 frames = 176400 bytes.
				midiAudioLine.open(midiAudioFormat, midiAudioFormat.getFrameSize() *
						(int)midiAudioFormat.getFrameRate() );
			}
			//probabilmente sono in play, ma nel dubbio faccio comunque il
			//play 
			midiAudioLine.start();			
		}
	}
	

	private boolean isMidiPlaying() {
		if (sequencer == null)
			return false;
		
		return sequencer.isRunning();
	}


	private File fnameToFile(String fname) throws SoundException {
		File soundfile = new File(fname);
		if (!soundfile.exists())
			throw new SoundException("File non trovato: " + fname);

		return soundfile;
	}

	/**
	 * Inizializza il sistema audio utilizzando il default sound bank.
	 * @throws SoundException il sistema audio non e` disponibile
	 */
	public synchronized void initAudio() throws SoundException {
		initAudio("");
	}

	/**
	 * Inizializza il sistema audio.
	 * @param soundbank il nome del file che contiene il sound bank da utilizzare.
	 * @throws SoundException il sistema audio non e` disponibile
	 */
	public synchronized void initAudio(String soundbank) throws SoundException {
		// Runs at most once until shutdownAudio clears the flag.
		if (inited.get())
			return;

		try {
			Synthesizer synth = null;
			try {
				synth = MidiSystem.getSynthesizer();
				synthesizer = synth;
			} catch (MidiUnavailableException mude) {
				throw new SoundException("Nessun sintetizzatore MIDI nel sistema!");
			}

			// apro il synth
			try {
				openSynthesizer(synthesizer);

				// false: no default receiver, so the sequencer drives only the synthesizer chosen
				// above.
				sequencer = MidiSystem.getSequencer(false);

				//ci metto permanentemente il mio synth
				sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
				sequencer.open();
				sequencer.addMetaEventListener(this);
				
				//se stava ancora suonando la vecchia musica la stoppo, lasciando in coda quella
				//chiesta prima della fine dell'init
				stopMusicFast();
				//attening: anche se mi ricevo "" come soundbank mi ritorna un
				//errore. Menefrego di questo controllo e verifico un po' alla
				//"fai da te" se il parametro e' o meno vuoto
				if ( soundbank != null && !soundbank.equals("")) {
					loadSoundBank(soundbank);
				}
				
			} catch (MidiUnavailableException mude) {
				throw new SoundException("Sistema MIDI non disponibile: "
					+ mude.getMessage() );
			}
		} finally {
			// Set even on failure, so a later call does not retry until shutdownAudio resets it.
			inited.set(true);
		}
	}

	/**
	 * Spegni il motore audio (relase automaticamente le risorse)
	 */
	public synchronized void shutdownAudio() {
		//tolgo comunque ogni musica di sottofondo
		stopMusic();
		if (sequencer != null) {
			if (sequencer.isOpen())
				sequencer.close();
			sequencer = null;
		}

		if (synthesizer != null) {
			if (synthesizer.isOpen())
				synthesizer.close();
			synthesizer = null;
		}

		// Dropped without closing; a new line is made on the next initAudio.
		midiAudioLine = null;
		currentClip = null;
		//resetto inited.. si riprova
		inited.set(false);
	}

	private SoundPlayer() {
		currentClip = null;
		stopper = null;
		soundbank = null;
		pcmMixer = findDefaultMixer();
		midiMixer = findDefaultMixer();
	}

	/**
	 * Avvia la riproduzione di un file .wav
	 * @param fname nome del file, relativo alla root dell'applicazione,
	 * altrimenti e` sbagliato
	 * @throws SoundException il file non esiste o non e' accessibile, oppure
	 * il file audio non e' supportato dal sistema.
	 */
	public void playSound(String fname) throws SoundException {
		// Sound effects requested before init are dropped, not queued.
		if (!inited.get())
			return;

		File soundfile = fnameToFile(fname);

		// The stream is closed on every path; the clip holds its own copy of the samples.
		try (AudioInputStream ais = AudioSystem.getAudioInputStream(soundfile)) {
			AudioFormat format = ais.getFormat();

			// Buffer size is frames x frame size, e.g. 88200 frames x 4 bytes = 352800 bytes.
			DataLine.Info info = new DataLine.Info(Clip.class, format,
					(int) ais.getFrameLength() * format.getFrameSize());

			Clip c;
			c = setupAudioDevice(pcmMixer, info, format);
			try {
				//io voglio suonare un clip audio, in qualsiasi modo! Tento di
				//fare stoppare la midiLine solo se non riesco ad aprire la
				//clip audio!
				c.open(ais);
			} catch (LineUnavailableException lue) {
				// If the sequencer is still running the MIDI line is not taken away.
				if (isMidiPlaying())
					throw lue;
				if (midiAudioLine != null && midiAudioLine.isOpen() ) {
					// Frees the idle MIDI line and retries once; the retry can recurse again if
					// the open still fails.
					stopMusic();
					playSound(fname);
					return;					
				}
				
				//c'era altro gia` in esecuzione
				throw lue;
			}

			// Listening for STOP lets update close the clip and start any music queued meanwhile.
			c.addLineListener(this);
			c.start();
			currentClip = c;
		} catch (UnsupportedAudioFileException uafe) {
			throw new SoundException("Formato audio non supportato: " + uafe.getMessage());
		} catch (IOException ioe) {
			throw new SoundException("Errore di I/O audio: " + ioe.getMessage());
		} catch (LineUnavailableException lue) {
			throw new SoundException("Linea audio non disponibile: " + lue.getMessage() );
		}
	}
	
	/**
	 * Avvia la riproduzione di di un file .mid.
	 * @param fname nome del file, relativo alla root dell'applicazione,
	 * altrimenti e` sbagliato
	 * @throws SoundException il file non esiste o non e' accessibile, oppure
	 * il file MIDI non e' supportato dal sistema.
	 */
	public void playMusic(String fname) throws SoundException {
		if (!inited.get()) {
			// Kept until init ends; DeferredPlayer starts it.
			queuedMusicFile = fname;
			return;
		}

		if ( sequencer == null )
			return;
		
		try {
			Sequence music = MidiSystem.getSequence(fnameToFile(fname));
			
			//fermo la musica corrente se necessario
			if ( sequencer.isRunning() ) {
				// Fast stop keeps the line open so the new sequence can start at once.
				stopMusicFast();
			}
			try {
				openMidiAudioLine();
			} catch (LineUnavailableException lue) {
				// Only when a clip holds the line is there a STOP event that will retry; otherwise
				// the error goes up.
				if ( currentClip == null )
					//helas... dovro' rinunciare
					throw lue;
				
				//ok, accodo il comando per riprovarci dopo.
				queuedMusicFile = fname;
				return;
			}
			
			sequencer.setSequence(music);
			
			//enjoy
			sequencer.start();

		} catch (InvalidMidiDataException imde) {
			throw new SoundException("File midi non valido: " + imde.getMessage() );
		} catch (IOException ioe) {
			throw new SoundException("Errore di I/O midi: " + ioe.getMessage());
		} catch (LineUnavailableException lue) {
			throw new SoundException("Linea audio non disponibile: " + lue.getMessage() );
		}
		
	}
	
	/**
	 * Stops the sequencer and line but does not close the line, unlike stopMusic.
	 */
	private void stopMusicFast() {
		if ( sequencer == null )
			return;

		//stoppo il sequencer, tanto lo differisco a dopo...
		if ( sequencer.isRunning() )
			sequencer.stop();

		//... fare lo stop qui e` importante per dare un minimo di sincronismo
		//tra i vari .mid... altrimenti riproducono random in sovrapposizioni o
		//lunghi delay
		
		//stoppo la linea QUI, ho finito la produzione di quel .mid.
		if ( midiAudioLine != null )
			midiAudioLine.stop();
	}
	
	
	/**
	 * The stop thread is made once and reused; the wait is capped at 500 ms so the caller never
	 * blocks long.
	 */
	private void closeMidiAudioAsync() {
		if ( stopper == null ) {
			stopCondition = new Object();
			stopper = new MusicStopThread(stopCondition);
		}
		stopper.stopMusic();
		//e aspetto la sua liberazione... ma non troppo
		try {
			synchronized (stopCondition) {
				//mezzo secondo basta e avanza
				stopCondition.wait(500);
			}
		} catch (InterruptedException e) { }
	}


	/**
	 * Stoppa la riproduzione del .mid corrente
	 */
	public void stopMusic() {
		// Before init, stopping only cancels any queued music.
		if ( !inited.get() ) {
			queuedMusicFile =  null;
			return;
		}
		
		if ( sequencer == null )
			return;
		
		if ( sequencer.isRunning() )
			sequencer.stop();
		if ( midiAudioLine != null ) {
			midiAudioLine.stop();
			if ( midiAudioLine.isOpen() )
				closeMidiAudioAsync();
		}
	}

	/**
	 * Gestisce gli eventi per le linee audio.
	 */
	public void update(LineEvent le) {
		if (!le.getType().equals(LineEvent.Type.STOP))
			return;

		currentClip = null;
		
		//chiudo la linea del clip, che non e' quella del midi
		le.getLine().close();

		//se stava aspettando questo momento...
		if (queuedMusicFile != null) {
			//cambio il riferimento prima di rientrare nel method...
			String pendingMusic = queuedMusicFile;
			queuedMusicFile = null;

			//... per non corrompere
			try {
				playMusic(pendingMusic);
			} catch (SoundException se) {
				//o m'e' levata la voglia o il file e' stato cannato
			}
		}
	}
	
	
	/**
	 * Gestisce gli eventi per i sequencer midi.
	 */
	public void meta(MetaMessage meta) {
		//a fine traccia aspetto un secondo e poi stoppo la musica
		if ( meta.getType() == 47 ) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
			stopMusic();
		}
	}
	
	
	/**
	 * Thread che chiude in modo asincrono la linea audio midi quando
	 * richiesto, risvegliando poi il chiamante.
	 */
	private class MusicStopThread extends Thread {
		private AtomicBoolean shouldStop = new AtomicBoolean(false);
		private AtomicBoolean keepRunning = new AtomicBoolean(true);
		private Object condition;
		
		public MusicStopThread(Object cond) {
			condition = cond;
			setDaemon(true);
			start();
		}

		/**
		 * synchronized because notify needs this object's monitor, the one run waits on.
		 */
		synchronized public void stopMusic() {
			shouldStop.set(true);
			notify();
		}
		
		public void run() {
			while (keepRunning.get()) {
				if ( shouldStop.get() ) {
					//chiudo la linea audio midi
					midiAudioLine.close();
					shouldStop.set(false);
					//risveglio il chiamante
					synchronized (condition) {
						condition.notify();
					}
				}
				
				//attesa della prossima richiesta
				try {
					synchronized (this) {
						// Waits at most 500 ms, so a request is also caught by polling if the
						// notify is missed.
						wait(500);
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}
	


	/**
	 * Returns the instance at once; mixers and init finish on a new thread.
	 */
	public static SoundPlayer asyncInit(String wavmixer, String midimixer, String sf) {
			SoundPlayer sp = getInstance();
			new Thread(new AsyncIniter(wavmixer,midimixer,sf)).start();
			return sp;
	}
	
	
	private static class AsyncIniter implements Runnable {
		private String wavmixer, midimixer, sbfile;
		
		public AsyncIniter(String wavmixer, String midimixer, String sf) {
			this.wavmixer = wavmixer;
			this.midimixer = midimixer;
			this.sbfile = sf;
		}
		
		public void run() {
			SoundPlayer me = SoundPlayer.getInstance();
			System.out.println("Caricamento sistema audio..." );
			Mixer.Info w = null;
			Mixer.Info m = null;
			for ( Mixer.Info info : AudioSystem.getMixerInfo() ) {
				// Mixers are matched by exact name; with no match m stays null and setMidiMixer
				// picks the default.
				if ( info.getName().equals(wavmixer) )
					w = info;
				
				if ( info.getName().equals(midimixer) )
					m = info;
			}
			
			if ( w != null )
				me.setPcmMixer(w);
			
			try {
				//setMidiMixer(null) imposta sul default
				me.setMidiMixer(m);

				//in questo mentre setto anche il midi soundbank
				me.initAudio(sbfile);
			} catch (SoundException simp) {
				ErrLogger.logerror(simp);
			}

			System.out.println("Sistema audio caricato." );


			//faccio partire nel thread principale l'eventuale musica accodata
			ThreadManager.runInMainThread(me.new DeferredPlayer());
		}
	}
	

	private class DeferredPlayer implements Runnable {
		public void run() {
			//se c'e' musica in coda...
			if (queuedMusicFile != null) {
				//cambio il riferimento prima di rientrare nel method...
				String pendingMusic = queuedMusicFile;
				queuedMusicFile = null;

				//... per non corrompere
				try {
					playMusic(pendingMusic);
				} catch (SoundException se) {
					//o m'e' levata la voglia o il file e' stato cannato
				}
			}

		}
	}


	/**
	 * Eccezione per il sistema audio.
	 */
	public class SoundException extends Exception {
		public SoundException(String mex) {
			super(mex);
		}
	}
}

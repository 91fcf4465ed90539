/*
 * Runs a daemon thread that plays audio requests in arrival order, so callers don't wait on
 * playback. Each request is a string whose first character selects the action (M midi, 3 mp3,
 * anything else wave), and a lone S stops music. The flag that routes a request to TGSound or the
 * SoundPlayer is read when the request is taken, not when it is queued.
 */
import it.evdator.client.ErrLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import sysator.TGSound;

public class AudioDispatcher extends Thread {
	
	private LinkedBlockingQueue<String> queue;
	private SoundPlayer sp;
	private AtomicBoolean useTGSound;
	
	public AudioDispatcher(SoundPlayer sp) {
		super("Audio Dispatcher Thread");
		useTGSound=new AtomicBoolean(false);
		queue=new LinkedBlockingQueue<String>();
		this.sp=sp;
		setDaemon(true);
	}
	
	public SoundPlayer getSoundPlayer() {
		return sp;
	}
	
	public void setUseTGSound(boolean useTGSound) {
		this.useTGSound.set(useTGSound);
	}
	
	public void playMusic(String fileLoc) throws SoundPlayer.SoundException {
		queue.add("M"+fileLoc);
	}
	
	public void playMp3(String fileLoc) throws SoundPlayer.SoundException {
		queue.add("3"+fileLoc);
	}
	
	public void playSound(String fileLoc) throws SoundPlayer.SoundException {
		queue.add("W"+fileLoc);
	}
	
	public void stopMusic() {
		queue.add("S");
	}
	
	private void doPlayMusic(String fileLoc) throws SoundPlayer.SoundException {
		if(useTGSound.get()) TGSound.playMusic(fileLoc);
		else sp.playMusic(fileLoc);
	}
	
	private void doPlayMp3(String fileLoc) throws SoundPlayer.SoundException {
		// With the flag off, mp3 requests are dropped without any message.
		if(useTGSound.get()) TGSound.playMp3(fileLoc); // can't play mp3 with java
	}
	
	private void doPlaySound(String fileLoc) throws SoundPlayer.SoundException {
		if(useTGSound.get()) TGSound.playSound(fileLoc);
		else sp.playSound(fileLoc);
	}
	
	private void doStopMusic() {
		if(useTGSound.get()) TGSound.stopMusic();
		else sp.stopMusic();
	}
	
	public void run() {
		for(;;) {
			String s;
			try {
				s=queue.take();
			} catch (InterruptedException e) {
				// Interrupts are ignored, so the loop never ends; as a daemon the thread stops
				// with the JVM.
				continue;
			}
			if(s.equals("S")) {
				doStopMusic();
				continue;
			}
			boolean music=s.startsWith("M");
			boolean mp3=s.startsWith("3");
			// Strips the one-character action prefix, leaving the file location.
			String url=s.substring(1);
			try {
				if(music) doPlayMusic(url);
				else if(mp3) doPlayMp3(url);
				else doPlaySound(url);
			} catch (SoundPlayer.SoundException e) {
				ErrLogger.logerror( "Impossibile suonare il file "+url+": "+e.getMessage());
			}
		}
	}

}

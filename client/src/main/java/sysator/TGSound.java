/*
 * Loads a native sound library once when the class initializes and wraps its playback calls so
 * they do nothing if loading failed; main starts music, then plays a sound in an endless loop.
 */
package sysator;

public class TGSound
	{	private static boolean init;
		
		static
			{	init=false;
				String arch=System.getProperty("os.arch");
				// On "amd64" this yields "tgsound64", and on "x86" plain "tgsound".
				String libr="tgsound"+((arch.contains("64"))? "64":"");
			try {	System.loadLibrary(libr);
					init=true; }
				catch (UnsatisfiedLinkError er)
					{	System.out.println("Libreria "+libr+".dll non trovata");
						init=false; }
				catch (Exception err)
					{	System.out.println("Errore nel caricamento della libreria "+libr+":\n"+err);
						init=false; }
			}

		
		static native void playSoundN(String sfile);
	 	/**
	 	 * Checking init keeps calls from reaching unlinked native methods, which would throw
	 	 * UnsatisfiedLinkError.
	 	 */
	 	public static void playSound(String sfile) { if (init) playSoundN(sfile); }
	 	
	 	static native void playMusicN(String sfile);
	    public static void playMusic(String sfile) { if (init) playMusicN(sfile); }
	    
	    static native void stopMusicN();
	    
	    public static void stopMusic() { if (init) stopMusicN(); }
	    
	    static native void playMp3N(String sfile);
	    
	    public static void playMp3(String sfile) { if (init) playMp3N(sfile); }
	 		    
	 	// args: music file, sound file, pause in ms between sounds
	 	public static void main(String[] args)
		 	{	playMusic(args[0]);
		 		while (true)
			 		{	try { Thread.currentThread().sleep(new Long(args[2])); }
			 				catch (Exception err) {err.printStackTrace(System.out); }
			 		
			 			playSound(args[1]); }
		 	}
	 }

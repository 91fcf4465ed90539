import it.evdator.client.DownloadListener;
import it.evdator.client.DownloadManager;
import it.evdator.client.ErrLogger;
import it.evdator.client.Options;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * la classe gestisce i sysator e la discoteca...
 */

public class Discoteca implements DownloadListener {

    /** il download manager */
    private DownloadManager dlManager;

    /** i comandi per la riproduzione della musica */
    private String midicmd;
    private String wavcmd;
    private String mp3cmd;
    private Process musicaCorrente;

    /** il riferimento al gestore del mudclient */
    private TheGate gm;

    boolean onWindows;

    private AudioDispatcher dispatcher;
    private String currentMusicFile;
    private String currentWaveFile;

    private final String dir=System.getProperty("user.dir")+System.getProperty("file.separator")+"sysator"
            +System.getProperty("file.separator");

    public void downloadFinished(String url,boolean downloaded) {
	// Failed downloads are ignored, as are downloads that finish while sounds are disabled.
	if( downloaded==false ) return;
	if( gm.getOptions().isSysator()==false) return;

	// playMusic and playSound add dir again, so it is removed here. For example, dir+"a.mid"
	// becomes "a.mid".
	if(url.startsWith(dir))
	    url=url.substring(dir.length());

	// Plays only if this is still the last file requested, so stale downloads stay silent. If a
	// name matches both fields, only the music plays.
	if(url.equals(currentMusicFile)) {
	    playMusic(url);
	} else
	if(url.equals(currentWaveFile)) {
	    playSound(url);
	} // else ignore, we could have two matches

    }

    /**
     * il costruttore necessita una risorsa per scaricare i lucidetti, ove necessario
     */
    public Discoteca(TheGate gm,DownloadManager dlManager) {
	this.gm=gm;
	this.dlManager=dlManager;
	midicmd="";
	wavcmd="";
        String name = System.getProperties().getProperty("os.name");
	onWindows=name.toLowerCase().startsWith("windows");
	musicaCorrente = null;
	dispatcher=null;
        currentMusicFile="";
        currentWaveFile="";
    }

    public void initAudio() {
        checkInitSoundPlayer();
    }

    private void checkInitSoundPlayer() {
        // Runs only once. The dispatcher also marks that setup is done.
        if(dispatcher!=null) return; // already done
        SoundPlayer sp=SoundPlayer.getInstance();
        dispatcher=new AudioDispatcher(sp);
        dispatcher.start();

        Options options=gm.getOptions();
        // Java audio is not set up when the Windows player is in use.
        if( onWindows && options.isUsetgsound() ) return;
        SoundPlayer.asyncInit(options.getWavdevice(),options.getMididevice(),options.getSoundbank());
    }

    public void playMusic(String filename) {
        // Recorded before the download check, so downloadFinished can start this file once it
        // arrives.
        currentMusicFile = filename;

        checkInitSoundPlayer();

        boolean tgsound=(onWindows && gm.getOptions().isUsetgsound() );
        dispatcher.setUseTGSound(tgsound);

        // With the Windows player, music is always stopped first. With Java it is stopped only
        // while an external process is running.
        if(tgsound || musicaCorrente!=null) stopMusic();

        String cached=dir+filename;
        String url="/songs/"+filename;

	// Rejects names that resolve outside the sound folder, such as "../x".
	if( ! isInsideSoundDir(cached) ) return;

	// If the file has to be downloaded, this returns now and downloadFinished calls back later.
	if( ! dlManager.checkLocalAndDownload(cached,url,this) ) return;

        try{
	    // if user allows mp3 files try mp3 find same name first
	    if(gm.getOptions().isMp3()) {
                String mp3name="";
                // Tries an mp3 with the same base name. For example, "x.MID" becomes "x.mp3". The
                // extension check ignores case.
                if(cached.toLowerCase().endsWith(".mid"))
                    mp3name=cached.substring(0,cached.length()-4)+".mp3";
                else if(cached.toLowerCase().endsWith(".mp3"))
                    mp3name=cached;

                if(!mp3name.equals("") && (new File(mp3name)).exists()) {
                	boolean playmp3=true;
                	// If there is no external mp3 command and the Windows player is not in use,
                	// the mp3 is skipped and the midi below plays instead.
                	if( mp3cmd!=null && !mp3cmd.equals("") ) musicaCorrente=eseguiEsterno(mp3cmd,mp3name);
                	else if(tgsound) dispatcher.playMp3(mp3name); 
                	else playmp3=false;
                	if(playmp3) return; // playing mp3 no need to play midi
                }
            }
            //since mp3 didn't play from here or there isn't
	    if(gm.getOptions().isMidi()) {
	        // The external process is kept so stopMusic can end it.
	        if(midicmd!=null && !midicmd.equals("") ) musicaCorrente=eseguiEsterno(midicmd,cached);
	        else dispatcher.playMusic(cached);
	    }
        } catch (SoundPlayer.SoundException e) {
            ErrLogger.logerror( "Impossibile suonare il file "+currentMusicFile+": "+e.getMessage());
        }

    }

    public void playSound(String filename) {
        currentWaveFile = filename;

        checkInitSoundPlayer();

        boolean tgsound=(onWindows && gm.getOptions().isUsetgsound() );
        dispatcher.setUseTGSound(tgsound);

	String cached=dir+filename;
	String url="/songs/"+filename;

	if( ! isInsideSoundDir(cached) ) return;

	if( ! dlManager.checkLocalAndDownload(cached,url,this)  ) return;

        // Checked after the download, so the file is still fetched when wave playback is off.
        if(!gm.getOptions().isWave()) return;

        try{
            if(wavcmd!=null && !wavcmd.equals("")) {
		// This process is not tracked, so stopMusic never ends it.
		eseguiEsterno(wavcmd,cached);
            } else {
                dispatcher.playSound(cached);
            }
        } catch (SoundPlayer.SoundException e) {
            ErrLogger.logerror( "Impossibile suonare il file "+currentWaveFile+": "+e.getMessage());
        }
    }

    public void stopMusic() {
        checkInitSoundPlayer();

        boolean tgsound=(onWindows && gm.getOptions().isUsetgsound() );
        dispatcher.setUseTGSound(tgsound);

	// Only one of the two is stopped: the external process if there is one, otherwise the
	// dispatcher.
	if( musicaCorrente !=null) musicaCorrente.destroy();
	else dispatcher.stopMusic();
        musicaCorrente = null;
    }



    /** verifica che il percorso indicato resti all'interno della cartella dei sysator */
    private boolean isInsideSoundDir(String path) {
	try {
	    // The canonical form resolves ".." and links. The trailing separator stops a sibling
	    // folder such as "sysator2" from matching.
	    String base=new File(dir).getCanonicalPath()+File.separator;
	    return new File(path).getCanonicalPath().startsWith(base);
	} catch (IOException e) {
	    ErrLogger.logerror(e);
	    // A path that cannot be resolved counts as outside.
	    return false;
	}
    }

    /**
     * esegue un comando esterno. Sostituisce %1 col file passato come parametro
     */
    private Process eseguiEsterno(String cmd,String filename) {
	if(cmd == null) return null;
	if(cmd.equals("")) return null;
	// Splits on single spaces with no quoting, so a program path that contains spaces cannot be
	// given.
	StringTokenizer st=new StringTokenizer(cmd," ");
	String comando[]=new String[st.countTokens()];
	for(int n=0;n<comando.length;n++) {
	    comando[n]=st.nextToken();
	    // Only a token that is exactly "%1" is replaced. For example, "player -q %1" becomes
	    // ["player", "-q", file]. The file stays one argument even if it contains spaces.
	    if(comando[n].equals("%1")) comando[n]=filename;
	}
	try {
	    return Runtime.getRuntime().exec(comando);
	} catch (IOException e) {
	    ErrLogger.logerror(e);
	    // A launch failure is logged and gives null, which callers treat as no running process.
	    return null;
	}
    }

    public void showAudioDialog() {
        checkInitSoundPlayer();
        (new AudioDialog(gm,gm,dispatcher.getSoundPlayer())).setVisible(true);
    }

    /** imposta il comando per suonare i files midi */
    public void setMidiCommand(String command) { this.midicmd=command; }

    /** imposta il comando per suonare i files mp3 */
    public void setMp3Command(String command) { this.mp3cmd=command; }

    /** imposta il comando per suonare i files wav */
    public void setWaveCommand(String command) { this.wavcmd=command; }

}

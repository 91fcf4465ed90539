/*
 * Holds a table of user levels and two helpers that download a URL, in a Thread whose run does
 * nothing. getLevel turns a user name into an integer level using the utenti table. The two
 * download methods read a URL's whole body into memory, and the second one paces its reads to a
 * target byte rate.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class WThread extends Thread {
	public boolean inizializzato=false;

	private TheGate tg;
	private Hashtable<String,String> utenti = new Hashtable<String,String>();
	private Vector<String> urls = new Vector<String>();
	private int bps = 100;
	private int bsize = 500;
	public String fammisapere="";
	private long tosleep = 3*60*1000;



	public WThread(TheGate tg) {
		super();
		this.tg=tg;
	}
	public void run() {
	//do nothing
	}

	/**
	 * The name is looked up in lower case. An unknown name takes the "tutti" entry if there is
	 * one, and otherwise "5". Any value that fails to parse gives 3, so with only "tutti" mapped
	 * to "x", every name yields 3.
	 */
	public int getLevel(String name) {
		String check=name.toLowerCase();
		String ret="";
		if (!utenti.containsKey(check)) {
			if (utenti.containsKey("tutti")) {
				ret=utenti.get("tutti");
			} else {
				ret="5";
			}
		} else {
			ret=utenti.get(check);
		}
		try {
			return Integer.parseInt(ret);
		} catch (Exception e) {
			return 3;
		}
	}

	/**
	 * Reads in 4096-byte chunks until read returns zero or -1, then returns all the bytes
	 * collected.
	 */
	private byte[] download(String url) throws IOException {
    ByteArrayOutputStream bout=new ByteArrayOutputStream();
    InputStream in = new URL(url).openStream();
    byte buf[]=new byte[4096];
    boolean ready=true;
    while (ready) {
      int len=in.read(buf,0,buf.length);
      if (len<=0) {
        ready=false;
      } else {
        bout.write(buf,0,len);
      }
    }
    in.close();
    return bout.toByteArray();
  }
  private byte[] download(String url,int bytes_per_second,int bytes_at_a_time) throws IOException {
    ByteArrayOutputStream bout=new ByteArrayOutputStream();
    InputStream in = new URL(url).openStream();
    byte buf[]=new byte[bytes_at_a_time];
    boolean ready=true;
    long last_read = 0;
    while (ready) {
      int len=in.read(buf,0,buf.length);
      long now = System.currentTimeMillis();
      // The first read is never delayed, because there is no earlier read time to measure from.
      if (last_read > 0) {
        // This is the time the chunk should take at the target rate. For example, 500 bytes at 100
        // bytes per second gives 5000 ms, and the thread sleeps for whatever part of that has not
        // already passed since the previous read. At end of stream len is -1, so the wait is
        // negative and there is no sleep.
        long msecs = (len * 1000) / bytes_per_second;
        long elapsed = now - last_read;
        long wait = msecs - elapsed;
        try {
          if (wait > 0)
            Thread.sleep(wait);
        } catch (InterruptedException e) {}
      }
      last_read = now;
      if (len<=0) {
        ready=false;
      } else {
        bout.write(buf,0,len);
      }
    }
    in.close();
    return bout.toByteArray();
  }
}

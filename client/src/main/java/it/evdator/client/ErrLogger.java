/*
 * Appends timestamped error reports to a log file under the errori directory and echoes them to
 * standard output. The first logerror call picks the first unused errlogN.log name, with N below
 * 10000, and writes a header with the date and the OS, JVM and AWT properties. The chosen name is
 * kept in fname, and later calls reopen that file in append mode. All three logerror overloads are
 * synchronized on the class, so entries do not interleave.
 */
package it.evdator.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

public class ErrLogger {
	private static String fname = "";
	private static PrintStream initErrLog() {
		PrintStream p = null;
		File f = new File("errori");
		if (!f.exists()) {
			f.mkdir();
		}
		else if (f.isFile()) {
			// A plain file named errori is replaced by a directory of that name.
			f.delete();
			f.mkdir();
		}
		boolean creato = true;
		int c = 0;
		try {
			// Stops at the first free name. If all 10000 names exist, p stays null and fname stays
			// empty.
			while (c < 10000 && creato == true) {
				f = new File("errori/errlog" + c + ".log");
				creato = f.exists();
				if (creato == false) {
					fname = "errori/errlog" + c + ".log";
					p = new PrintStream(new FileOutputStream(fname));
					p.println("Rapporto errore creato in data " + (new Date()).toString());
					Properties props=System.getProperties();
					p.println("Sistema operativo: " + props.getProperty("os.name") + " versione: " + props.getProperty("os.version") + " architettura: " + props.getProperty("os.arch"));
					p.println("Versione jvm: " + props.getProperty("java.version") + " Produttore: " + props.getProperty("java.vendor"));
					p.println("awt: " + props.getProperty("awt.toolkit"));
					p.println("--------------------------------------------------------------------------------");
				}
				c++;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return p;
	}
	synchronized public static void logerror(Exception ecc) {
		logerror(null, ecc);
	}
	synchronized public static void logerror(String s) {
		logerror(s, null);
	}
	synchronized public static void logerror(String s, Exception ecc) {
		PrintStream err;
		try {
			// An empty fname means no log file has been chosen yet, including after a failed
			// attempt, so the search runs again.
			if (fname.equals(""))
				err = initErrLog();
			else
				err = new PrintStream(new FileOutputStream(fname, true));
		} catch (IOException ioe) {
			ioe.printStackTrace(System.out);
			err = null;
		}
		if (err != null) {
			err.println();
			err.println(new Date().toString());
			if (s != null && (!s.equals(""))) {
				err.println(s);
			}
			if (ecc != null) {
				ecc.printStackTrace(err);
			}
			err.println("--------------------------------------------------------------------------------");
			// The stream is closed after each entry, so every call reopens the file.
			err.close();
		}
		// Console output happens even when the file could not be written.
		if (s != null && (!s.equals("")))
			System.out.println(s);
		if (ecc != null)
			ecc.printStackTrace(System.out);
	}
}

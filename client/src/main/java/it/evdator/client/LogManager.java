/*
 * Keeps one shared logger that appends text to a capped in-memory history and, if enabled at init,
 * to a new numbered log file, plain or zipped. Logged bytes feed a SHA digest that putSign prints
 * as a hex seal. initLogManager must run before the first getInstance, because getInstance
 * otherwise builds a non-logging instance that later init calls leave in place.
 */
package it.evdator.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogManager {
	private String history = "";
	private String fname = "";
	private FileWriter fw;
	private MessageDigest md;
	private ZipOutputStream zos;
	private FileOutputStream bos;
	private boolean wrapping = false;

	private static LogManager instance;

	public static void initLogManager(boolean log, boolean zip) {
		if (instance != null)
			return;
		
		instance = new LogManager(log, zip);
	}
	
	public static LogManager getInstance() {
		if (instance == null)
			instance = new LogManager(false, false);
		return instance;
	}
	
	private static int getFileNumber(boolean zip) {
		// Returns the first number from 0 to 9999 with no log/tg<n> file of the chosen suffix, or
		// -1 when all are taken.
		for (int i = 0; i < 10000; i++) {
			String suffix = zip ? ".zip" : ".log";
			File f = new File("log/tg" + i + suffix);
			if (!f.exists())
				return i;
		}
		
		return -1;
	}

	private LogManager(boolean log, boolean zip) {
		try {
			md = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {}; // ignora, lo sigillo non funzionera'

		if (log) {
			File dir = new File("log");
			if (!dir.exists())
				dir.mkdir();
			else if (dir.isFile()) {
				dir.delete();
				dir.mkdir();
			}
	
			// il file di log viene creato sempre nuovo, col primo numero libero
			int n = getFileNumber(zip);
			try {
				if (!zip) {
					fname = "log/tg" + n + ".log";
					fw = new FileWriter(fname);
				} else {
					fname = "log/tg"+n+".zip";
					bos = new FileOutputStream(fname);
					zos = new ZipOutputStream(bos);
					ZipEntry entry = new ZipEntry("tg"+n+".log");
					zos.putNextEntry(entry);
				}
			} catch (IOException e) {
				ErrLogger.logerror("Impossibile creare il file di log!", e);
			}
		}
	}
	
	/**
	 * Closes the plain writer, or finishes the zip entry and both streams; with no file open it
	 * does nothing.
	 */
	public void closeLogManager() {		
		try {
			if (fw != null)
				fw.close();
			else if (zos != null) {
				zos.closeEntry();
				zos.close();
				bos.close();
			}
		} catch (IOException e) { ErrLogger.logerror(e); }
		
	}
	
	public boolean isWrapping() {
		return wrapping;
	}
	
	public void setWrapping(boolean wrapping) {
		this.wrapping = wrapping;
	}
	
	public String getHistory() {
		return history;
	}

	private int lastPos(String word, int i) {
		while (i >= 0) {
			char c = word.charAt(i);
			if (Character.isWhitespace(c))
				break;
			--i;
		}

		return i;
	}

	/**
	 * Breaks lines longer than 81 chars at the last whitespace up to index 80 and drops that
	 * whitespace; e.g. a 100-char line with a space at 70 gives 70 chars, a newline, then the last
	 * 29. Every result ends with a newline.
	 */
	private String wrap(String line) {		
		String w = "";
		while (line.length() > 81) {
			int end = lastPos(line, 80);
			if (end < 0) {
				// nessuno spazio: spezza la linea a 80 caratteri
				w += line.substring(0, 80) + "\n";
				line = line.substring(80);
				continue;
			}
			w += line.substring(0, end) + "\n";
			line = line.substring(end+1);
		}

		w += line + "\n";

		return w;
	}
	
	private byte[] getBytes(String s) {
		byte bytes[];
		try {
			bytes = s.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		return bytes;
	}

	public void putSign() {
		if (md == null || (fw == null && zos == null)) return;
		// digest() returns the hash of all bytes logged since the previous seal and resets it; the
		// seal text is written with update false, so it is not hashed.
		byte[] digest = md.digest();

		String prefix = "Sigillo (" + new Date() + "): ";
		writeToLogFile(prefix, false);
		// Each hex pair comes from the byte at (i+10) modulo the length plus the next byte,
		// wrapping to index 10 after the last, summed in byte arithmetic; high nibble first,
		// lowercase.
		for (int i = 0; i < digest.length; i++) {
			int ix = i+10;
			if (ix >= digest.length)
				ix -= digest.length;
			byte by = digest[ix];
			if (ix < digest.length-1)
				by += digest[ix+1];
			else
				by += digest[10];

			int high = (by >> 4) & 0x0f;
			char c1;
			if (high > 9)
				c1 = (char) ((high - 10) + 'a');
			else
				c1 = (char) (high + '0');
			writeToLogFile(c1 + "", false);
			int low = by & 0x0f;
			char c2;
			if (low > 9)
				c2 = (char) ((low - 10) + 'a');
			else
				c2 = (char) (low + '0');
			writeToLogFile(c2 + "", false);
		}

		writeToLogFile("\n", false);
	}

	private void writeToLogFile(String line, boolean update) {
		if (fw == null && zos == null) return;

		try {
			byte[] bytes = getBytes(line);
			// The zip stream gets UTF-8 bytes and the FileWriter gets chars, but the digest always
			// hashes the UTF-8 bytes.
			if (zos == null)
				fw.write(line, 0, line.length());
			else
				zos.write(bytes, 0, bytes.length);

			if (update && md != null)
				md.update(bytes);
		} catch(IOException e) { ErrLogger.logerror(e); }
	}
	
	public void log(String line) {
		if (wrapping) line = wrap(line);

		// aggiornamento storia
		history += line;
		// non tengo piu' di 16000 di caratteri nella storia delle history
		if (history.length() > 16000) {
			int t = history.length() - 16000;
			int nl = history.indexOf("\n", t);
			if (nl >= 0)
				t = nl;
			history = history.substring(t);
		}
		
		writeToLogFile(line, true);
	}
}

import it.evdator.client.ErrLogger;

import java.io.File;
import java.security.MessageDigest;

public class Identifier {

  // Si cercano unique identifier per utente.
  // Qui abbiamo scelto il nostro modo.

  // Trasforma il digest in 15 cifre esadecimali.
  private static String getString(byte[] b) {
	// conto a 15, e sommo, ogni 2 byte del digest.
	String ret = "";
	// For a 20-byte digest the index runs 10..19, then wraps to 0..4. Each byte is added to the
	// next one, and the last byte is paired with b[10].
	for (int i = 0; i < 15; i++) {
		int tt = i + 10;
		if (tt >= b.length) tt -= b.length;
		byte old = b[tt];
		byte nold;
		if (tt < (b.length - 1)) nold = b[tt + 1];
		else nold = b[10];
		byte nc = (byte)(old + nold);
		// ora mascherare i bit in alti e bassi
		char alti  = (char)((nc >> 4) & 0xf);
		char bassi = (char)(nc & 0xf);
		// (a|b)+(a&b) equals a+b, so this is the nibble sum mod 16: nc = 0x3A gives 3+10 = 13,
		// i.e. 'd'.
		char nnc   = (char)(((alti | bassi) + (alti & bassi)) & 0xf);
		char finc;
		if (nnc > 9) finc = (char)(nnc - 10 + 'a');
		else finc = (char)(nnc + '0');
		ret += "" + finc;
	}
	return ret;
  }

  public static String getIdentifier() {
	try {
		long start;
		long stop;

		start = System.currentTimeMillis();

		// trovare la root &c. Chiaro, 'identifier' e'
		// un nome pretenzioso, qua nessuno promette nulla.
		String root;		// dir contenente brand identifier.
		String t;			// la brandlist che poi verra' resa MD
		String name;		// il nome generato.
		String temp;		// Contatore generico.

		MessageDigest md = MessageDigest.getInstance("SHA");
		stop = System.currentTimeMillis();

		md.update(System.getProperty("os.name").getBytes());
		String o = getString(md.digest()).substring(0, 12);
		md.reset();
		md.update(System.getProperty("os.arch").getBytes());
		String a = getString(md.digest()).substring(0, 3);
		md.reset();
		md.update(System.getProperty("os.version").getBytes());
		String v = getString(md.digest()).substring(0, 3);
		md.reset();
		md.update(System.getProperty("user.name").getBytes());
		String u = getString(md.digest()).substring(0, 3);
		md.reset();
		// t is 3+12+3+3 = 21 hex chars, taken from user, OS name, architecture and version.
		t = u + o + a + v;

		// Creo l'oggetto File che punta al direttorio
		// in cui e' stato lanciato il client, poi risalgo
		// fino alla radice.

		temp = System.getProperty("user.dir");
		stop = System.currentTimeMillis();

		root = temp;
		if (Character.isLetterOrDigit(temp.charAt(0))
				&& (!temp.startsWith("c") || !temp.startsWith("C"))) {
			// se esiste proprio un C:\
			if (new File("C:\\").canRead()) {
				temp = "C:\\";
			}
		}

		File f = new File(temp);			// Si presume che temp sia utilizzabile come identificatore della radice.
		stop = System.currentTimeMillis();

		boolean gxx = false;
		temp = "";
		// Climbs with ".." until the canonical path repeats, which happens at the filesystem root.
		// root then holds that path.
		while (!gxx && f.exists() && f.canRead()) {
			// Per limitare i guai procuriamoci il canonical name.
			try {
				root = f.getCanonicalPath();
				if (root.equals(temp)) {
					gxx = true;
				}
				temp = root;
			} catch (Exception sn4rfu) {
				// se getCanonicalPath fallisce, uso il path cosi' com'e'.
				root = f.getPath();
			}
			f = new File(f, "..");
		}
		stop = System.currentTimeMillis();
		// If root cannot be listed, list() returns null and the catch below logs and ends the
		// process.
		String[] list = new File(root).list();
		temp = "";
		long check = 0;
		start = System.currentTimeMillis();
		for (int i = 0; i < list.length; i++) {
			if ((new File(root, list[i])).isDirectory()) {
				// Two chars per directory name are added only while the length is under 40, so the
				// result can reach 41 chars.
				if (temp.length() < 40) {					// Limitare a quaranta caratteri.
					if (list[i].length() > 1) temp += list[i].substring(0, 2);
					else temp += list[i];
				}
					md.update(list[i].getBytes());
					byte[] b = md.digest();
					// Needs a digest of at least 20 bytes, as SHA gives. Five bytes of at most 128
					// in magnitude multiply to at most 2^35, so the product fits in a long.
					long k = (long) b[0] * b[1] * b[3] * b[17] * b[19];
					if (k < 0) k = -k;						// Valore assoluto.
					check += k;
				md.reset();
			}
		}
		stop = System.currentTimeMillis();
		name = t + "-" + temp + "-" + check;
		return name;

	} catch (Exception e) {
		ErrLogger.logerror(e);
		System.exit(-667);
	}
	return null;
  }

  private ErrLogger errlog;

  public Identifier(ErrLogger errlog) {
	this.errlog = errlog;
  }
}

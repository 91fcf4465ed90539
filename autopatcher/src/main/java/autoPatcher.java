import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Window that logs the update to patcherLog and to its text area. patch compares the local
 * registro with the remote registroremoto and installs what is missing or newer. main then starts
 * the Main-Class of client.jar.
 */
public class autoPatcher extends Frame implements ActionListener {

    public static final String marker="TheGateRulez9015cddda0dbbef"; 
    /**
     * Only the remote registry URL is built from this host; package URLs are taken whole from the
     * registry lines.
     */
    private static final String host="patch.example";
    private Hashtable versione = new Hashtable();
    private Hashtable versioneremota = new Hashtable();
    private Hashtable remotelocation = new Hashtable();
    private Hashtable munzip = new Hashtable();
    private Hashtable local = new Hashtable();
    private TextArea ta;
    private FileOutputStream fos;

    public autoPatcher() {
	setSize(400,300);
	setLayout(new BorderLayout());
	setTitle("The Gate - autoPatcher");
	ta = new TextArea("", 80, 15, TextArea.SCROLLBARS_VERTICAL_ONLY);
	add("Center", ta);
	try {
	    // The log is truncated on every start. If it cannot be opened, fos stays null and append
	    // writes only to the window.
	    fos = new FileOutputStream("patcherLog");
	} catch (IOException e) {
	    e.printStackTrace(System.err);
	}
    }

    /**
     * Carica il registro dei file installati, contenente
     * il loro nome e la versione
     */
    private void loadRegistro() {
	try {
append("Caricamento del registro locale...\n");
	    // A missing registro throws FileNotFoundException, so versione stays empty and every
	    // remote package is treated as new.
	    String registro = new String(getByteFile("registro"));
	    StringTokenizer tk = new StringTokenizer(registro, "\n\r");
	    while (tk.hasMoreTokens()) {
		String tmp = tk.nextToken().trim();
		StringTokenizer t2 = new StringTokenizer(tmp, " ");
		// Each line needs a name and a version separated by spaces; both are lowercased, so later
		// lookups ignore case.
		versione.put(t2.nextToken().trim().toLowerCase(), t2.nextToken().trim().toLowerCase());
	    } // while (tk.hasMoreTokens())
	    append("Caricamento terminato.\n");
	} catch (IOException e) {
	    append("Errore nel caricamento: "+e+".\n");
	} // try-catch
    } // loadRegistro()

    /**
     * Carica il registro remoto, contenente il nome del file,
     * la sua ultima versione, la locazione remota, la
     * destinazione locale e se va decompresso
     */
    private void loadRegistroRemoto() {
	try {
append("Caricamento del registro remoto...\n");
	    // A failed download gives null, and new String(null) throws NullPointerException; the
	    // catch below ends the load with only the lines already read.
	    String registro = new String(getRemoteFile("http://"+host+"/registroremoto"));
	    StringTokenizer tk = new StringTokenizer(registro, "\n\r");
	    while (tk.hasMoreTokens()) {
		String tmp = tk.nextToken();
		StringTokenizer t2 = new StringTokenizer(tmp, " ");
                String nome = t2.nextToken().trim().toLowerCase();
                String v = t2.nextToken().trim().toLowerCase();
		// Filled before the other tables, so a line cut short after the version leaves the name
		// here without a location; patch then fails on that package alone.
		versioneremota.put(nome, v);

		// Location and local directory keep their case because they are URLs and paths.
		v = t2.nextToken().trim();
		remotelocation.put(nome, v);

		v = t2.nextToken().trim();
		local.put(nome, v);

		v = t2.nextToken().trim().toLowerCase();
		// Only "true" enables extraction; any other word means the file is written as downloaded.
		munzip.put(nome, Boolean.valueOf(v));
	    } // while (tk.hasMoreTokens())
	    append("Caricamento terminato.\n");
	} catch (Exception e) {
	    append("Errore nel caricamento: "+e+".\n");
	} // try-catch
    } // loadRegistroRemoto()

    /**
     * Salva il registro corrente
     */
    private void saveRegistro() {
       FileOutputStream out = null;
       try {
	 // The whole file is rewritten from versione in Hashtable order, so line order is not kept.
	 out = new FileOutputStream("registro");
	 Enumeration elements = versione.keys();
	 while (elements.hasMoreElements()) {
	   String s = (String)elements.nextElement();
	   String v = (String)versione.get(s);
	   String line = s+" "+v+"\n";
	   out.write(line.getBytes());
	 } // while (elements.hasMoreElements())
	 out.close();
       } catch (IOException e) {
	   append("Errore nella scrittura del registro locale: "+e+".\n");
	   try { if (out!=null) out.close(); } catch (IOException x) {}
       } // try-catch
    } // saveRegistro();

    /**
     * Cerca di recuperare un file sulla rete attraverso il suo
     * URL, e ne ritorna il contenuto.
     *
     * @param url l'url del file da scaricare.
     * @return il contenuto binario del file.
     */
    private byte[] getRemoteFile(String url) {
	// The whole body is kept in memory. On any error the result is null, and callers must handle
	// that.
	append("Download "+url+":\n");
	int totBytes = 0;
	BufferedInputStream in = null;
	try {
	    URL server = new URL(url);
	    in = new BufferedInputStream(server.openStream());
	    ByteArrayOutputStream memStream = new ByteArrayOutputStream();
	    boolean reading = true;
	    int c=0,
		prog=0,
		dKb=0;
	    long sTime=0;
	    while (reading) {
		byte[] b = new byte[1024];
		if (c==0) sTime=System.currentTimeMillis();
		int res = in.read(b, 0, 1024);
		if (res<=0) reading=false;
		else {
		    // A mark is printed each time the count passes 1024, then 1024 is taken off: two reads
		    // of 1024 give 2048, one mark, 1024 left.
		    dKb+=res;
		    totBytes+=res;
		    if (dKb>1024) {
			append("#");
			dKb-=1024;
		    } // if (dKb>1024)
		    prog+=res;
		    c++;
		    memStream.write(b, 0, res);
		} // if (res<=0) ... else
		if (c==6) {
		    sTime=System.currentTimeMillis();
		    c=0;
		    prog=0;
		} // if (c==6)
	    } // while (reading)
	    in.close();
	    append("\nDownload terminato.\n");
	    return memStream.toByteArray();
	} catch (Exception e) {
	    // Ends the row of marks before the error text once at least 1024 bytes had arrived.
	    if (totBytes>1023) append("\n");
	    append("Errore nel download: "+e+".\n");
	    try { if (in!=null) in.close(); } catch (IOException x) {}
	} // try-catch
	return null;
    } // getRemoteFile(String)

    /**
     * Converte un percorso con separatori qualsiasi, nel
     * corrispondente percorso con separatori di sistema
     * 
     * @param fileName il nome del file da riconvertire.
     * @return la stringa equivalente convertita ai separatori corretti.
     */
    private String toFileName(String fileName) {
	String fs = System.getProperty("file.separator");
	// Both '/' and '\\' become the system separator, so entry names in either form map to local
	// paths.
	return fileName.replace('/', fs.charAt(0)).replace('\\', fs.charAt(0));
    } // toFileName();

    /**
     * Unzippa un file, e ne restituisce il contenuto,
     * elemento per elemento
     * 
     * @param zip il file zip binario
     * @return un Hashtable, contenente i file estratti. Ognuno
     * con il suo nome
     */
    private Hashtable unzipFile(byte[] zip) {
	try {
	    Hashtable result = new Hashtable();
	    ByteArrayInputStream bin = new ByteArrayInputStream(zip);
	    ZipInputStream in = new ZipInputStream(bin);
	    ZipEntry entry = null;
	    while ((entry = in.getNextEntry())!=null) {
		String name = entry.getName();
		name = toFileName(name);
		// A size of -1 means the entry header gives none. The entry is then read to its end here,
		// and the loop below stops on its first read, which returns -1.
		byte[] data = entry.getSize()<0 ? in.readAllBytes() : new byte[(int)entry.getSize()];
		// read runs before p is compared. Once the array is full, one more read of length 0
		// returns 0, and the p test ends the loop.
		int p = 0;
		int res;
		while ((res = in.read(data, p, data.length-p))>=0 && p<data.length) p+=res;
		// Directory entries end with a separator and hold no bytes; writeFile only creates their
		// folders.
		result.put(name, data);
		in.closeEntry();
	    } // while ((entry = in.getNextEntry())!=null)
	    return result;
	} catch (IOException e) {
	    append("Errore nell'estrazione dell'archivio: "+e+".\n");
	} // try-catch
	return null;
    } // unzipFile()

    /**
     * Crea una struttura di directories, se una non esiste la crea
     * 
     * @param s la directory da creare, puo' contenere sottocartelle
     */
    private void checkDirectory(String s) {
	String sep = System.getProperty("file.separator");
	File f = new File(".");
	String s2 = "";
	// The tokenizer drops a leading separator, so every level is created relative to the working
	// directory, one prefix at a time.
	StringTokenizer tk = new StringTokenizer(s, sep);
	while (tk.hasMoreTokens()) {
	    if (s2.length()>0) s2+=sep;
	    s2+=tk.nextToken();
	    f = new File(s2);
	    // A failed mkdir is not reported; the FileOutputStream opened afterwards fails instead.
	    if (!f.exists()) f.mkdir();
	} // while (tk.hasMoreTokens())
    } // checkDirectory(String)

    /**
     * Salva su disco un file
     * 
     * @param name il nome del file
     * @param stream il contenuto binario del file
     */
    private void writeFile(String name, Object stream) throws IOException {
	try {
	    String fs = System.getProperty("file.separator");
	    int ifs = name.lastIndexOf(fs);
	    if (ifs!=-1) {
		checkDirectory(name.substring(0, ifs));
	    } // if
	    // A name ending in a separator is a directory entry, so nothing is written.
	    if (name.endsWith(fs)) return;

	    // A null content means the download failed. Throwing keeps patch from recording the new
	    // version.
	    if (stream==null) throw new IOException("nessun contenuto scaricato");
	    FileOutputStream out = new FileOutputStream(name);
	    try {
		out.write((byte[])stream);
	    } finally {
		out.close();
	    } // try-finally
	}  catch (IOException e) {
	    append("Errore in scrittura ("+name+"): "+e+".\n");
	    // Rethrown after logging so the package is not marked as installed.
	    throw e;
	} // try-catch
    } // writeFile(String,Object)

    /**
     * Salva su disco una serie di file
     * 
     * @param archivio un Hashtable, nella forma [nome,byte[]],
     * e corrispondenti al contenuto di una cartella
     * 
     */
    private void writeArchive(Hashtable archivio, String path) throws IOException {
	Enumeration enu = archivio.keys();
	while (enu.hasMoreElements()) {
	    Object el = enu.nextElement();
	    Object val = archivio.get(el);
	    // Checked on the entry name before the destination prefix is added. A rejected entry is
	    // skipped without failing the package.
	    if (!isRelativeEntry((String)el)) {
		append("Elemento dell'archivio ignorato ("+el+").\n");
		continue;
	    } // if
	    // The local directory is joined without a separator, so it must end with one: "extra/"
	    // plus "note/novita.txt".
	    el = toFileName(path+el);
	    writeFile((String)el, val);
	} // while (enu.hasMoreElements())
    } // writeArchive(Hashtable, String)

    /**
     * Verifica che il nome di un elemento dell'archivio resti
     * all'interno della cartella di destinazione
     *
     * @param name il nome dell'elemento, con separatori di sistema
     * @return true se il nome e' relativo e non risale le cartelle
     */
    private boolean isRelativeEntry(String name) {
	String fs = System.getProperty("file.separator");
	// Absolute names such as "/x" or "C:\\x" are rejected.
	if (name.startsWith(fs) || new File(name).isAbsolute()) return false;
	StringTokenizer tk = new StringTokenizer(name, fs);
	while (tk.hasMoreTokens()) {
	    // Only whole ".." components are rejected; "a/../b" fails, "a..b" passes.
	    if (tk.nextToken().equals("..")) return false;
	} // while (tk.hasMoreTokens())
	return true;
    } // isRelativeEntry(String)

    /**
     * Aggiorna eventuali pacchetti obsoleti.
     */
    public void patch() throws IOException {
	// Both tables are fields, so calling patch twice on one instance merges the second load into
	// the first.
	loadRegistro();
	loadRegistroRemoto();
	Enumeration elements = versioneremota.keys();
	while (elements.hasMoreElements()) {
	    // The try sits inside the loop so that one failing package, even with a
	    // NullPointerException or NumberFormatException, does not stop the others.
	    try {
	      Object nome = elements.nextElement();
	      if (!versione.containsKey(nome)) {
		// caso (1)
		// installazione pacchetto
		String value = (String)versioneremota.get(nome);
		// Parsed before downloading, so a non-numeric version skips the package without any
		// request.
		int nv = Integer.parseInt(value);
		value = (String)remotelocation.get(nome);
		int l = value.lastIndexOf("/");
		// The file name is the last URL segment: ".../pacchetti/manuale.txt" with "doc/" gives
		// "doc/manuale.txt".
		String name = value.substring(l+1);
		String ld = (String)local.get(nome);
		byte[] stream = getRemoteFile(value);
		if (((Boolean)munzip.get(nome)).booleanValue()) {
		  Hashtable h = unzipFile(stream);
		  writeArchive(h, ld);
		} else {
		  name = toFileName(ld+name);
		  writeFile(name, stream);
		} // if...else
		// Recorded only after the write succeeded; a failure leaves the old entry, so the next run
		// tries again.
		versione.put(nome, String.valueOf(nv));
	      } else {
		// caso (2)
		// updating pacchetto
		String value = (String)versioneremota.get(nome);
		int nv = Integer.parseInt(value);
		String vl = (String)versione.get(nome);
		// Both versions are compared as integers, so "10" is newer than "9". An equal or lower
		// remote number is ignored.
		int lv = Integer.parseInt(vl);
		if (lv<nv) {
		  String ld = (String)local.get(nome);
		  value = (String)remotelocation.get(nome);
		  int l = value.lastIndexOf("/");
		  String name = value.substring(l+1);
		  byte[] stream = getRemoteFile(value);
		  if (((Boolean)munzip.get(nome)).booleanValue()) {
		    Hashtable h = unzipFile(stream);
		    writeArchive(h, ld);
		  } else {
		    name = toFileName(ld+name);
		    writeFile(name, stream);
		  } // if...else
		  versione.put(nome, String.valueOf(nv));
		} // if (lv<nv)
	      } // if (!versione.containsKey(nome)) / else
	    } catch (Throwable e) {
		append("Errore nell'update del componente: "+e+".\n");
	    } // try-catch
	} // while (elements.hasMoreElements())
	// Saved once, after all packages, including the versions of those that succeeded when others
	// failed.
	saveRegistro();
    } // patch()

    /**
     * In aggiunta aalla funzione di Frame, si preoccupa di
     * redirigere l'input in un apposito file di log
     */
    private void append(String str) {
	// Every message reaches the log file even when the window is hidden.
	if (fos!=null) {
	  try {
	    fos.write(str.getBytes());
	  } catch (IOException e) {
	    e.printStackTrace(System.err);
	  } // try-catch
	} // if (fos!=null)
        // After main hides the frame, messages go only to the log.
        if (isVisible()) ta.append(str);
    } // append(String)

    /**
     * Carica un file in memoria e ne restituisce il contenuto
     * in binario
     *
     * @param name il nome del file locale da caricare
     * @return il contenuto del file
     */
    private byte[] getByteFile(String name)
	throws IOException {
    	File local = new File(name);
    	byte[] data = new byte[(int)local.length()];
	// A missing file throws FileNotFoundException here.
	FileInputStream fin = new FileInputStream(name);
	fin.read(data);
	fin.close();
    	return data;
    } // getByteFile(String)

    /**
     * Carica la classe principale del jar dato usando un classloader
     * Costruito a partire dall'URL alla jar, e recuperando il nome
     * della Main-Class dal manifest
     * 
     * @param filename il percorso del file jar
     * @return La Main-Class caricata oppure null in caso di errore
     */
    private Class loadJarMain(String filename)
    {
    	Class main = null;
    	try {
    		// Gives "jar:file:client.jar!/"; a relative name is resolved against the working
    		// directory.
    		URL jarURL = new URL("jar", "", "file:" + filename
    				+ "!/");
    		ClassLoader classloader = new URLClassLoader(
    				new URL[] { jarURL });

    		JarURLConnection conn = (JarURLConnection) jarURL
    				.openConnection();
    		Attributes attr = conn.getMainAttributes();
    		String mainc = null;
    		if (attr != null)
    			mainc = attr.getValue(Attributes.Name.MAIN_CLASS);

    		// Without a Main-Class, loadClass("") throws ClassNotFoundException; it is logged and
    		// null is returned.
    		if (mainc == null)
    			mainc = "";

    		main = classloader.loadClass(mainc);
    	} catch (IOException e) {
    		append("Impossibile aprire il file jar: "+e);
    	} catch (ClassNotFoundException e) {
    		append("Classe principale non trovata: "+e);
    	}

    	return main;
    }
    
    /**
     * Esegue il metodo main della classe principale
     * 
     * @param main la classe da eseguire
     */
    private void runMainClass(Class main, String[] args) {
    	try {
    		// Only a public main(String[]) is found.
    		Method mainMethod = main.getMethod("main", String[].class);
    		mainMethod.setAccessible(true);
    		Object[] margs = { args };
    		// The array is wrapped in Object[] so it is passed as the single argument, not spread
    		// across parameters. The receiver is null because main is static.
    		mainMethod.invoke(null, margs);
    	} catch (NoSuchMethodException e) {
    		append("Impossibile eseguire la classe principale, metodo main non trovato: "+e);
    	} catch (IllegalAccessException e) {
    		/*
    		 * I'll ignore this exception: according to the API, it is thrown
    		 * when "this Method object is enforcing Java language access control
    		 * and the underlying method is inaccessible [...] This should not
    		 * happen [since] the method's class is visible." Since we have
    		 * already set the Method to be accessible, we should get no such
    		 * exceptions.
    		 */
    	} catch (InvocationTargetException e) {
    		// Exceptions thrown by the client's main go to stderr only, not to the log.
    		e.getTargetException().printStackTrace();
    	}
    }

    private void warningDialog(String title, String message) {
    	// Modal, so setVisible(true) below blocks until OK hides it.
    	Dialog dlg = new Dialog(this, true);
    	dlg.setTitle(title);
    	dlg.setResizable(false);
    	dlg.setLayout(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	c.insets = new Insets(15, 20, 10, 20);
    	c.gridwidth = GridBagConstraints.REMAINDER;

    	Panel pnlMessage = new Panel();
    	pnlMessage.setLayout(new GridBagLayout());
    	GridBagConstraints c_pnl = new GridBagConstraints();
    	c_pnl.anchor = GridBagConstraints.WEST;
    	c_pnl.gridwidth = GridBagConstraints.REMAINDER;

    	StringTokenizer tok = new StringTokenizer(message, "\n");
    	while (tok.hasMoreTokens())
    		pnlMessage.add(new Label(tok.nextToken()), c_pnl);
    	dlg.add(pnlMessage, c);

    	Panel pnlButtons = new Panel(new FlowLayout(FlowLayout.CENTER));
    	Button buttonOk = new Button("OK");
    	// The frame is the listener; actionPerformed hides the dialog that holds the button.
    	buttonOk.addActionListener(this);
    	pnlButtons.add(buttonOk);
    	dlg.add(pnlButtons, c);
    	dlg.pack();

    	Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
    	Point pos = new Point(0, 0);

    	Rectangle bounds = dlg.getBounds();
    	// Centres the dialog: a 1920-wide screen and a 400-wide dialog give x = 760.
    	pos.x = (frmSize.width - bounds.width) / 2;
    	pos.y = (frmSize.height - bounds.height) / 2;

    	dlg.setLocation(pos);

    	dlg.setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
    	Component button = (Component) e.getSource();
    	if (button == null)
    		return;
    	Component frame = button.getParent();
    	// Dialog is also a Window, so it must be tested first. Reaching any other Window stops the
    	// walk, so the main frame is never hidden.
    	while (frame != null) {
    		if (frame instanceof Dialog) {
    			frame.setVisible(false);
    			return;
    		}
    		if (frame instanceof Window) {
    			return;
    		}
    		frame = frame.getParent();
    	}
    }

    private void checkJvmVersion() {
    	try {
    		String version = System.getProperty("java.version");
    		// "1.4.2" gives 1 and 4 and triggers the warning; "1.8.0" and "17.0.1" pass. A version
    		// with no dot throws on the second token and is only logged.
    		StringTokenizer t = new StringTokenizer(version, ".");
    		int major = Integer.parseInt(t.nextToken()), minor = Integer
    				.parseInt(t.nextToken());
    		if (major > 1)
    			return;
    		if (minor >= 5)
    			return;

    		warningDialog(
    				"Versione di Java obsoleta",
    				"Il client di The Gate richiede Java 1.5 o superiore\nScaricare e installare una versione di Java recente\nda http://www.java.com");

    		// Runs after the modal dialog closes.
    		System.exit(1);
    	} catch (Exception e) {
    		append("Non riesco a determinare la versione della Java Virtual Machine, continuo lo stesso...");
    	}
    }

    public static void main(String args[]) {
	autoPatcher patcher = new autoPatcher();
	patcher.setVisible(true);
	// Patch failures are swallowed so the client still starts.
	try {
	    patcher.patch();
	} catch (Throwable e) {
	}
	patcher.checkJvmVersion();

	// Hidden before the client runs; later messages go only to patcherLog.
	patcher.setVisible(false);
	Class main = patcher.loadJarMain("client.jar");
	// null means the jar could not be opened or has no loadable Main-Class.
	if (main == null) return;
	patcher.runMainClass(main, args);
	}
}

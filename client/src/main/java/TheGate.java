/*
 * Builds and runs the main window of a telnet-style game client. The constructor reads a key=value
 * layout definition, loads options, lays out absolutely positioned components and wires them to a
 * TGFacade and a Parser; main starts it on the event thread, stamps the client code and may
 * connect. connect opens a socket and starts a Writer thread and a Reader thread, whose filters
 * answer the server's first prompts and watch for awaited text. Typed lines, key shortcuts and mud
 * events reach the Writer through handleCommand and sendCommand. While the Writer is waiting,
 * commands pile up in wbuffer until MiscInputFilter sees the awaited text or "%stop" arrives, and
 * disconnect closes the streams and returns the display to its idle look.
 */
import it.evdator.client.ErrLogger;
import it.evdator.client.IniOptionsReader;
import it.evdator.client.IniOptionsWriter;
import it.evdator.client.InitialClientBannerFilter;
import it.evdator.client.InitialStringsFilter;
import it.evdator.client.InputFilter;
import it.evdator.client.LogManager;
import it.evdator.client.Options;
import it.evdator.client.OptionsListener;
import it.evdator.client.Parser;
import it.evdator.client.RGBColor;
import it.evdator.client.Reader;
import it.evdator.client.ServerVersionFilter;
import it.evdator.client.Writer;
import it.evdator.client.awt.AWTThreadManager;
import it.evdator.client.awt.About;
import it.evdator.client.awt.ImageHandler;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

/**
 * Acts as its own listener for mud events, keys and mice, so the components added in parseParam
 * report back to the same handlers that feed handleCommand and sendCommand.
 */
public class TheGate extends Frame implements MudListener, KeyListener,
		MouseListener {

	String lastcom;
	long lastcomwhen;

	WThread cerchionero;
	private Editor memoria;
	public boolean ninja = false;

	private final int treshold = 3000;
	/**
	 * Handed to InitialClientBannerFilter together with versione each time a Reader is built.
	 */
	public String dedica = "\n";
	public boolean attivo = false;
	/**
	 * Set when the user confirms leaving in the Sure dialog; disconnect then skips the
	 * "Connessione terminata" line once and clears the flag.
	 */
	public boolean disconnecting = false;
	public int pcount = 0;
	/**
	 * Held open by stase and closed by stose; while it is non-null, stase reports success without
	 * binding again.
	 */
	private ServerSocket verifico;
	History history;

	/**
	 * Rolling copy of received text, appended by MiscInputFilter and cut back to its last 256
	 * characters after each chunk.
	 */
	String all = "";
	/**
	 * Position of the alternative in waitings that last matched, or -1 before any match or after
	 * %stop; "%se" compares its number against it.
	 */
	private int lastevent = -1;
	/**
	 * The '|'-separated alternatives awaited after "%aspetta"; null when nothing is awaited.
	 */
	private String waitings;
	private int swindex;
	/**
	 * Commands queued while the Writer is waiting; it is also the lock shared by handleCommand,
	 * doWBuffer and MiscInputFilter.
	 */
	private Vector<String> wbuffer = new Vector<>();
	/**
	 * Read by main after the Contratto dialog; unless it is true, a client with no stamped code
	 * exits.
	 */
	public boolean contratto = false;
	private boolean trigger = true;
	/**
	 * True while the window is minimised with autoldt on; MiscInputFilter then swaps the icon when
	 * a message arrives.
	 */
	private boolean ldt = false;
	private int lpldt;
	public Repository repository;
	/**
	 * Client code sent in the login banner: the identifier, a '-', then 15 hex characters taken
	 * from autoPatcher.class.
	 */
	private String mycode;
	private boolean firsttime = false;
	public String simexception;

	/**
	 * Makes the inset correction in paint run only once.
	 */
	private boolean regulated = false;
	private Panel mainpanel;

	private int sox;
	private int soy;

	/**
	 * Set when '!' is sent from an empty field; keyReleased then clears the field and resets the
	 * flag.
	 */
	public boolean shouldres = false;
	public FaqDisplay faqd;
	public String faq;

	private boolean tgclient = false;
	private boolean god = false;
	private String versione = "213";

	private char[] lista = { 'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
			'a', 's', 'd', 'f', 'g' };
	private int indiceatt = 0;

	/**
	 * Command history of up to buffer_dim entries in buffer[0..last_buffer-1], oldest first;
	 * actual_buffer is the entry the arrow keys show, and it equals last_buffer when the field is
	 * blank after a new entry.
	 */
	public int buffer_dim = 20;
	public String[] buffer = new String[buffer_dim];
	public int last_buffer;
	public int actual_buffer;

	private String tgdef;

	/**
	 * Key/value pairs read from thegate.def, with keys lowercased and values trimmed.
	 */
	public java.util.Hashtable<String, String> prop = new java.util.Hashtable<>();

	public Image background;

	// default host

	static String host = "play.mudserver.example";
	/**
	 * Both hosts are static, so setHost and setResourceHost change them for every instance;
	 * connect reads host.
	 */
	static String rhost = "play.mudserver.example";

	// default port

	private int port = 7890;

	/**
	 * connect sets this only after both stream threads are built, and handlers check it before
	 * touching writer.
	 */
	public AtomicBoolean connected = new AtomicBoolean(false);

	public boolean patching = true;

	/**
	 * True while the masked password field is shown; commands then go out without echo and are
	 * kept out of the history.
	 */
	public boolean passwd = false;

	/**
	 * True while the pointer is over the compass rose; the arrow and page keys then send movement
	 * commands instead of browsing history or scrolling.
	 */
	public boolean direction = false;

	/**
	 * Mirrors which card of mapPanel is shown: true for the buttons, false for the map.
	 */
	public boolean buttonson = true;
    /**
     * Read in mouseEntered to decide whether hovering returns to the map; disconnect resets it.
     */
    boolean onmap;

	private TextArea2D console;
	private Parser parser;
	private TGFacade facade;
	private Socket telnet; // oggetto socket
	private InputStream telis; // input stream
	private OutputStream telos; // output stream

	private float percVol = 1.0f;

	private Immagine img;
	private Options opts;
	private Reader reader;
	private Writer writer;

	/**
	 * Directories that checkDirectories makes sure exist at start-up.
	 */
	private String chkdir[] = { "mappa", "log", "sysator", "imgclient",
			"immagini" };

	ShortPad sp;
	OptionsMenu pum;
	String[] menuoptions = { "grafica", "sysator" };
	/**
	 * Swaps commandPanel between the "Normal" and "Password" text fields; mapSwitcher below swaps
	 * mapPanel between "bottoni" and "mappa".
	 */
	private CardLayout passwordSwitcher = new CardLayout();
	private Panel commandPanel = new Panel();
	private CardLayout mapSwitcher = new CardLayout();
	private Panel mapPanel = new Panel();

	public TextField commands; // campo comandi normali
	public TextField commandd; // campo comandi per la password
	private CommandListener clistener;
	private Mappa mappa;

	Random rand = new Random();

	private Hashtable<String, VisualComponent> components = new Hashtable<>();

	static boolean mapdeb = false;
	static boolean record = false;
	/**
	 * Prompts and matching replies for the next connection. initReader copies them into an
	 * InitialStringsFilter and empties both lists; typed and mud commands are ignored while
	 * waitfor holds anything.
	 */
	Vector<String> waitfor = new Vector<>();
	Vector<String> answers = new Vector<>();
	/**
	 * Whether the player is in the game. When true, quitting asks for confirmation and disconnect
	 * keeps pgname and pgpass.
	 */
	boolean logged = false;
	Rosa rosa;

	/**
	 * Static level set by setLevel; disconnect sets it to -1.
	 */
	static int livello = 5;
	String pgname, pgpass, pgmail;
	/**
	 * A value of -1 stops ENTER from recording the typed name; 0 lets each plain line overwrite
	 * pgname until a password is typed.
	 */
	int countcmd;

	/**
	 * Costruttore
	 */

	public TheGate() {

		System.currentTimeMillis();

		// The order matters. thegate.def and the options must both be loaded before parseParam,
		// because parseParam reads them and builds console and img, which the TGFacade constructor
		// then receives. facade must exist before the parser, the menu, the audio setup and
		// console.setFacade use it.
		checkDirectories();

		System.currentTimeMillis();

		try {
			// Without the definition file there is no layout to build, so the process exits.
			tgdef = new String(ResourceManager.getByteFile("thegate.def"));
		} catch (IOException ioe) {
			ErrLogger.logerror(ioe);
			System.exit(-1);
		}

		System.currentTimeMillis();
		setTitle("Avenger Gate");

		// Each line is key=value, with any '//' comment cut off first, and every remaining line
		// must contain '=' or substring throws. For example, "Width = 800 // finestra" stores
		// width -> 800.
		StringTokenizer ts = new StringTokenizer(tgdef, "\n\r");
		while (ts.hasMoreTokens()) {
			String temp = ts.nextToken();
			int i = temp.indexOf("//");
			if (i != -1) {
				temp = temp.substring(0, i);
			}
			i = temp.indexOf("=");
			String a1 = (temp.substring(0, i)).trim().toLowerCase();
			String b1 = temp.substring(i + 1).trim();
			prop.put(a1, b1);

		}

		opts = new Options();

		opts.setReader(new IniOptionsReader(opts.getTypeMap(), opts));
		opts.setWriter(new IniOptionsWriter());
		opts.load();

		System.currentTimeMillis();
		parseParam();

		System.currentTimeMillis();

		setIconImage(ImageHandler.getInstance().getImage(
				"imgclient" + System.getProperty("file.separator")
						+ "tgicona1.gif"));

		System.currentTimeMillis();

		try {
			repository = new Repository();
		} catch (Exception es) {
			System.out.println("Errore nel repository: " + es);
		}

		// istanziazione modulo output

		facade = new TGFacade(this, console, img);
		parser = new Parser(facade);
		pum = new OptionsMenu(opts, facade);
		add(pum);

		// The SOCKS properties are set here, before connect creates any Socket.
		setProxy();

		facade.disco.initAudio();
		facade.setWaveCommand(opts.getWavcmd());
		facade.setMidiCommand(opts.getMidicmd());
		facade.setMp3Command(opts.getMp3cmd());

		// aggiornamento variabili del wizcolor

		img.gamma = opts.isGamma();
		facade.setOColor(RGBToAwtColor(opts.getOcolor()));
		facade.setMColor(RGBToAwtColor(opts.getMcolor()));

		// registrazione di listeners

		opts.addListener(new ridMappaListener());
		opts.addListener(new AudioStopListener());
		opts.addListener(new AudioCommandListener());

		// creazione del log manager;

		System.currentTimeMillis();
		LogManager.initLogManager(opts.isLog(), opts.isZiplog());

		// aggiornamento delle opzioni relative al text area

		console.setFacade(facade);
		console.setScrollSize(opts.getScroll());
		facade.setDesc(opts.getDescfont(), opts.getDescsize());
		facade.setColorGamma(opts.getDefgamma());
		console.coldef = facade.defColor;

		// costruzione del ShortPad

		sp = new ShortPad(this);

		// codice per il caricamento della faq
		try {
			// Reads the first entry of faq.zip into a string through a 10 KB buffer until read
			// returns -1. An IOException leaves faq null, which turns off the automatic FAQ window
			// in mudEvent.
			ZipFile zf = new ZipFile("faq.zip");

			ZipEntry ze = (ZipEntry) zf.entries().nextElement();
			InputStream is = zf.getInputStream(ze);

			boolean v = false;
			ByteArrayOutputStream f = new ByteArrayOutputStream();

			byte[] temp1 = new byte[10 * 1024];

			while (!v) {
				int w = is.read(temp1, 0, temp1.length);
				if (w < 0) {
					v = true;
				} else {
					f.write(temp1, 0, w);
				}
			}
			if (is != null) {
				is.close();
			}
			if (zf != null) {
				zf.close();
			}
			faq = new String(f.toByteArray());

		} catch (IOException e) {
			System.out.println("Faq non disponibile: " + e);
		}

		final TheGate gioco = this;

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowIconified(WindowEvent we) {
				// Minimising while logged in with autoldt on sends "ldt" and sets ldt, so incoming
				// messages can change the icon.
				if (connected.get()) {
					if (logged) {
						if (opts.isAutoldt()) {
							sendCommand("ldt");
							ldt = true;
						}
					}
				}
			}

			@Override
			public void windowDeiconified(WindowEvent we) {
				if (connected.get()) {
					if (logged) {
						if (opts.isAutoldt()) {
							// Restoring sends an empty command and puts back the normal icon; ldt
							// is cleared in every case.
							sendCommand("");
							Image imgico = ImageHandler.getInstance().getImage(
									"imgclient"
											+ System.getProperty("file.separator")
											+ "tgicona1.gif");
							setIconImage(imgico);
						}
					}
				}
				ldt = false;
			}

			@Override
			public void windowClosing(WindowEvent we) {
				// Closing asks for confirmation when logged in and disconnects when only
				// connected; in both of these cases the window stays open. When offline it saves
				// shortcuts and options, closes the log and exits.
				if (god) {
					console.printTimes();
				}
				if (connected.get()) {
					if (logged) {
						Sure sur = new Sure(gioco);
						sur.setVisible(true);
					} else {
						disconnect();
					}
				} else {
					sp.scriviScorciatoie();
					opts.write();
					LogManager.getInstance().closeLogManager();
					System.exit(0);
				}
			}
		});

		System.currentTimeMillis();

	}

	/**
	 * Prints the gap in milliseconds between each timestamp string and the one before it; the
	 * first entry only seeds the comparison. For ["1000","1040","1100"] it prints "1) 40 ms" and
	 * "2) 60 ms".
	 */
	private void printRes(Vector<String> v) {
		long ris = -1;
		for (int i = 0; i < v.size(); i++) {
			long val = Long.valueOf(v.elementAt(i)).longValue();
			if (ris == -1) {
				ris = val;
			} else {
				System.out.println(i + ") " + (val - ris) + " ms");
				ris = val;
			}
		}
	}

	private Color RGBToAwtColor(RGBColor src) {
		return new Color(src.r, src.g, src.b);
	}

	private void parseParam() {

		Vector<String> res = new Vector<>();

		res.addElement(String.valueOf(System.currentTimeMillis()));

		// With a null layout every child needs explicit bounds. Coordinates from the definition
		// are shifted by -5 and -28, and paint later moves mainpanel by the real window insets;
		// for example, x=100, y=50 lands at 95,22.
		setLayout(null);

		setResizable(false);

		String backg = prop.get("background");
		background = ImageHandler.getInstance().getImage(backg);

		mainpanel = new BackgroundPanel(background);

		mainpanel.setSize(800, 520);
		mainpanel.setLayout(null);

		res.addElement(String.valueOf(System.currentTimeMillis()));

		setSize(Integer.parseInt(prop.get("width")),
				Integer.parseInt(prop.get("height")));

		// visual lists resource names separated by commas. Each file describes one
		// VisualComponent, positioned from its own x, y, width and height and registered by name
		// so that execute can reach it; a resource that fails to load is reported and skipped.
		String visual = prop.get("visual");

		StringTokenizer visu = new StringTokenizer(visual, ",");

		while (visu.hasMoreTokens()) {
			String temp = (visu.nextToken()).trim();

			try {
				String resource = new String(ResourceManager
						.getByteFile(temp));
				VisualComponent vc = new VisualComponent(resource);
				vc.addMudListener(this);
				vc.setBounds(Integer.parseInt(vc.getPar("x")) - 5,
						Integer.parseInt(vc.getPar("y")) - 28, Integer
								.parseInt(vc.getPar("width")), Integer
								.parseInt(vc.getPar("height")));
				vc.addMouseListener(this);
				mainpanel.add(vc);
				components.put(vc.getName(), vc);
			} catch (IOException ioe) {
				System.err.println(String.valueOf(ioe));
			}

		}

		res.addElement(String.valueOf(System.currentTimeMillis()));

		rosa = new Rosa();
		rosa.setBounds(590, 208, 200, 107);
		rosa.addMudListener(this);
		rosa.addMouseListener(this);
		mainpanel.add(rosa);

		// console holds "x,y,width,height"; the same four-integer form is expected for
		// mappanelbounds.
		String conso = prop.get("console");
		StringTokenizer st = new StringTokenizer(conso, ",");
		int x = Integer.parseInt(st.nextToken().trim());
		int y = Integer.parseInt(st.nextToken().trim());
		int width = Integer.parseInt(st.nextToken().trim());
		int height = Integer.parseInt(st.nextToken().trim());

		console = new TextArea2D(new Dimension(width, height), new Font(opts
				.getFixedf(), Font.PLAIN, 12));
		console.mezzalinea = opts.isMezzalinea();
		console.setFrame(false);
		console.setLocation(x - 5, y - 28);
		console.setBackground(Color.black);
		console.setForeground(Color.white);
		console.addMouseListener(this);
		mainpanel.addMouseListener(this);
		mainpanel.add(console);

		res.addElement(String.valueOf(System.currentTimeMillis()));

		// Bottoni client

		VisualButton vb;

		String button = prop.get("buttons");

		// Each button sits between braces as x,y,dx,dy,command,visible,pressed,path. The tokenizer
		// splits on both braces, so "{10,20,...}{30,40,...}" yields one token per button.
		StringTokenizer tv = new StringTokenizer(button, "{}");

		while (tv.hasMoreTokens()) {
			String bu = tv.nextToken();
			StringTokenizer t1 = new StringTokenizer(bu, ",");
			// stringa --> x,y,dx,dy,comando,visibile,premuto,path
			x = Integer.parseInt(t1.nextToken().trim());
			y = Integer.parseInt(t1.nextToken().trim());
			int dx = Integer.parseInt(t1.nextToken().trim());
			int dy = Integer.parseInt(t1.nextToken().trim());
			String comando = t1.nextToken().trim();
			String visibile = t1.nextToken().trim();
			String premuto = t1.nextToken().trim();
			String path = t1.nextToken().trim();
			vb = new VisualButton(x, y, dx, dy, comando, visibile, premuto,
					path, true);
			vb.setBounds(x - 5, y - 28, dx, dy);
			vb.addMudListener(this);
			mainpanel.add(vb);
		}

		img = new Immagine();
        img.setBounds(598, 43, 190, 160);
		img.setImage("imgclient" + System.getProperty("file.separator")
				+ "tglogo.jpg");
		mainpanel.add(img);

		res.addElement(String.valueOf(System.currentTimeMillis()));

		commands = new TextField("", 20);

		Color a1 = RGBToAwtColor(opts.getCmdbg());
		Color a2 = RGBToAwtColor(opts.getCmdfg());

		commands.setBackground(a1);
		commands.setForeground(a2);
		commands.setFont(new Font(getOptions().getFixedf(), Font.PLAIN, 14));

		commands.addKeyListener(this);
		commands.addMouseListener(this);

		// This focus listener pulls focus back to commands on a permanent loss; enableEcho and
		// disableEcho add and remove it.
		clistener = new CommandListener(commands);
		commands.addFocusListener(clistener);

		commandd = new TextField("", 20);
		// The password field masks input and shares colours and font with commands.
		commandd.setEchoChar('*');
		commandd.setBackground(a1);
		commandd.setForeground(a2);
		commandd.setFont(new Font(getOptions().getFixedf(), Font.PLAIN, 14));
		commandd.addKeyListener(this);
		commandd.addMouseListener(this);

		commandPanel.setLayout(passwordSwitcher);
		commandPanel.setBounds(14, 442, 570, 32);

		commandPanel.add("Normal", commands);
		commandPanel.add("Password", commandd);
		mainpanel.add(commandPanel);

		// mappanelbgcolor must be "r,g,b"; otherwise parseColor returns null, and that null
		// becomes the panels' background.
		Color a0 = parseColor(prop.get("mappanelbgcolor"));

		String mapparam = prop.get("mappanelbounds");

		st = new StringTokenizer(mapparam, ",");

		x = Integer.parseInt(st.nextToken().trim());
		y = Integer.parseInt(st.nextToken().trim());
		width = Integer.parseInt(st.nextToken().trim());
		height = Integer.parseInt(st.nextToken().trim());

		mapPanel.setBounds(x - 5, y - 28, width, height);
		mapPanel.setLayout(mapSwitcher);

		mapPanel.setBackground(a0);

		mapPanel.addMouseListener(this);

		// BackPanel paints the part of background that starts at 598,320, so the panel shows the
		// image that would lie beneath it.
		BackPanel bp = new BackPanel(background, 598, 320);
		bp.addMouseListener(this);
		bp.setBackground(a0);
		bp.setLayout(null);
		bp.setSize(width, height);

		res.addElement(String.valueOf(System.currentTimeMillis()));

		String mapbutton = prop.get("mapbuttons");

		tv = new StringTokenizer(mapbutton, "{}");

		while (tv.hasMoreTokens()) {
			String bu = tv.nextToken();
			StringTokenizer t1 = new StringTokenizer(bu, ",");
			// stringa --> x,y,dx,dy,comando,visibile,premuto,path
			x = Integer.parseInt(t1.nextToken().trim());
			y = Integer.parseInt(t1.nextToken().trim());
			width = Integer.parseInt(t1.nextToken().trim());
			height = Integer.parseInt(t1.nextToken().trim());
			String comando = t1.nextToken().trim();
			String visibile = t1.nextToken().trim();
			String premuto = t1.nextToken().trim();
			String path = t1.nextToken().trim();
			vb = new VisualButton(x, y, width, height, comando, visibile,
					premuto, path, true);
			vb.addMudListener(this);
			bp.add(vb);
		}

		mapPanel.add("bottoni", bp);

		BackPanel bm = new BackPanel(background, 598, 320);
		bm.setBackground(a0);
		bm.setLayout(new FlowLayout());
		bm.setSize(width, height);

		mappa = new Mappa(background, opts);
		mappa.addMouseListener(this);
		mappa.setBounds(0, 0, 160, 160);

		bm.add(mappa);

		mapPanel.add("mappa", bm);

		mainpanel.add(mapPanel);

		mainpanel.setBounds(0, 0, 800, 520);
		add(mainpanel);

		res.addElement(String.valueOf(System.currentTimeMillis()));

	}

	public void mudEvent(MudEvent me) {

		if (me.getAction().equals("azione")) {
			if (me.getParameters().equals("connetti")) {
				connect();
			} else if (me.getParameters().equals("disconnetti")) {
				if (connected.get()) {
					if (logged) {
						Sure sur = new Sure(this);
						sur.setVisible(true);
					} else {
						disconnect();
					}
				}
			} else if (me.getParameters().equals("about")) {
				About about = new About(this);
				about.setVisible(true);
			}
		} else if (me.getAction().equals("comando")) {
			if (waitfor.isEmpty()) {
				String params = me.getParameters();

				if (params.equalsIgnoreCase("giocatori") && god) {
					params = "@utenti";
				} else if (params.equalsIgnoreCase("aiuto") && faq != null
						&& opts.isAutofaq()) {
					if (faqd == null) {
						faqd = new FaqDisplay(faq, this);
					}
					faqd.setVisible(true);
				}
				sendCommand(params);
			}
		}
		commands.requestFocusInWindow();
	}

	/**
	 * Al primo disegno corregge le dimensioni della finestra tenendo conto
	 * dei bordi, in modo che l'area utile sia esattamente 800x520.
	 * 
	 * @param g
	 *            Graphics
	 */

	public void paint(Graphics g) {

		// Runs once, because the first paint knows the real insets. The frame is resized to
		// 800x520 plus the left and top insets, and mainpanel is moved by them; with insets 8,30
		// the frame becomes 808x550.
		if (!regulated) {

			sox = getInsets().left;
			soy = getInsets().top;

			setSize(getSize().width - 5 + sox, getSize().height - 28 + soy);
			setSize(800 + sox, 520 + soy);
			mainpanel.setLocation(sox, soy);
			repaint();

			regulated = true;
		}

	}

	/**
	 * Skips the default clearing in update and goes straight to paint.
	 */
	public void update(Graphics g) {
		this.paint(g);
	}

	private void initWriter() {

		// A Writer that is still running is reused; otherwise a new one wraps the current output
		// stream.
		if (writer != null) {
			if (writer.isAlive()) {
				return;
			}
		}

		writer = new Writer(telos, facade);
	}

	private void initReader() {

		if (reader != null) {
			if (reader.isAlive()) {
				return;
			}
		}

		// initWriter must run first, because the initial-strings and server-version filters hold
		// the writer. Filters are added in the order they are meant to see input.
		reader = new Reader(telis, parser, facade);
		reader.addFilter(new InitialClientBannerFilter(versione, dedica));

		InitialStringsFilter filter = new InitialStringsFilter(writer);
		// The pending prompts and replies move into the filter and the shared lists are emptied,
		// which also lifts the input gates that check waitfor.isEmpty().
		filter.getInputStrings().addAll(waitfor);
		filter.getOutputStrings().addAll(answers);

		waitfor.clear();
		answers.clear();

		reader.addFilter(filter);
		reader.addFilter(new MiscInputFilter());
		reader.addFilter(new ServerVersionFilter(facade, writer));

	}

	public void connect() {

		if (connected.get()) {
			return;
		}

		logged = false;

		tgclient = false;

		int trycont = 0;

		// trycont < 1 allows a single attempt: the first exception ends the loop with connected
		// still false.
		while (!connected.get() && trycont < 1) {

			try {

				facade.writeText("Connessione a The Gate in corso...\n");

				if (host != null) {

					// creazione del socket

					if (port == 0) {
						// A port of 0 falls back to 7890.
						telnet = new Socket(TheGate.host, 7890);
					} else {
						telnet = new Socket(TheGate.host, port);
					}

					telis = telnet.getInputStream();
					telos = telnet.getOutputStream();

				}

				facade.writeText("...connessione stabilita.\n");

				img.setImage("imgclient" + System.getProperty("file.separator")
						+ "tglogo.jpg");

				waitfor.removeAllElements();
				answers.removeAllElements();

				// The first reply answers the ANSI prompt with the client banner
				// "xTGCLIENT(213,<os.name>,<os.arch>,<os.version>,<mycode>)" plus a newline, built
				// from versione, the os.* system properties and mycode.
				waitfor.addElement("Vuoi i codici ANSI (si");
				String ws = "xTGCLIENT";
				String fs = "(";
				fs = ws + fs;
				fs += versione;
				fs += ",";
				fs += System.getProperty("os.name");
				fs += ",";
				fs += System.getProperty("os.arch");
				fs += ",";
				fs += System.getProperty("os.version");
				fs += ",";
				fs += mycode;
				fs += ")\n";
				String tot = fs;
				answers.addElement(tot);

				// Autologin adds the name and password prompts with their replies, prefixed 'c'
				// and 'x'. countcmd -1 then stops keyPressed from capturing the name.
				if (opts.isAutologin() && pgname != null && pgpass != null) {
					waitfor
							.addElement("&YQual e' il tuo nome('&W?&Y' per aiuto)?&-");
					answers.addElement("c" + pgname + "\n");
					waitfor.addElement("Password: &x");
					answers.addElement("x" + pgpass + "\n");
					countcmd = -1;
				} else {
					countcmd = 0;
				}

				initWriter();
				initReader();

				// connected is set only after both threads exist, and pcount restarts at 0 for
				// this session.
				connected.set(true);
				cerchionero = new WThread(this);
				pcount = 0;

			} catch (Exception e) {

				++trycont;
				facade.writeText("...connessione fallita: " + e.getMessage()
						+ "\n");

			}

		}

		// The threads start outside the loop and only on success, so a failed attempt leaves none
		// running.
		if (connected.get()) {
			writer.start();
			reader.start();
		} else {
			return;
		}

	}

	/**
	 * Shows the normal field and restores the focus keeper, so focus again snaps back to commands.
	 */
	public void enableEcho() {

		passwd = false;
		passwordSwitcher.show(commandPanel, "Normal");
		commands.addFocusListener(clistener);
		commands.requestFocusInWindow();
	}

	/**
	 * The focus keeper is removed first; otherwise, when commandd takes focus, the listener would
	 * pull it back to commands.
	 */
	public void disableEcho() {
		commands.removeFocusListener(clistener);
		passwd = true;
		passwordSwitcher.show(commandPanel, "Password");
		commandd.requestFocusInWindow();
	}

	public Image getImage(String procName) {
		return ImageHandler.getInstance().getImage(
				"imgclient" + System.getProperty("file.separator") + procName);
	}

	public void execute(String name, String value) {
		// Unknown names are ignored; otherwise the value goes to the VisualComponent registered
		// from visual.
		Object o = components.get(name);
		if (o == null) {
			return;
		}
		VisualComponent vc = (VisualComponent) o;
		vc.execute(value);
	}

	// vedere se la stringa e' nel buffer, se si ritorna la posizione;
	// se no, ritorna -1.

	int inbuf(String str) {

		// Compares trimmed text, so "guarda " matches "guarda"; null slots past last_buffer are
		// skipped.
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] != null) {
				if (buffer[i].trim().equals(str.trim())) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Runs each queued command through handleCommand in order and removes it only afterwards. The
	 * monitor is reentrant, so handleCommand can take the same lock. Callers turn waiting off first,
	 * holding the same lock, so these commands are sent rather than queued again, and still ahead
	 * of any new input.
	 */
	public void doWBuffer() {

		synchronized (wbuffer) {

			while (!wbuffer.isEmpty()) {

				String temp = wbuffer.elementAt(0);
				handleCommand(temp);
				wbuffer.removeElementAt(0);

			}

		}

	}

	/**
	 * Funzione per eseguire determinati comandi.
	 * 
	 * @param inst
	 *            String
	 */

	public void handleCommand(String inst) {

		// Unconnected input is dropped. The remaining steps run in order: queue or cancel while
		// waiting, split lines, rewrite some emotes, handle '%' directives, update history, then
		// send each ';' part.
		if (!connected.get()) {
			return;
		}

		synchronized (wbuffer) {

			// While waiting, every command except "%stop" is queued in arrival order. "%stop"
			// clears the wait and flushes the queue under the same lock.
			if (writer.isWaiting()) {

				if (inst.trim().equalsIgnoreCase("%stop")) {
					waitings = null;
					lastevent = -1;
					writer.setWaiting(false);
					doWBuffer();
				} else {
					wbuffer.addElement(inst);
				}

				return;
			}

		}

		// Multi-line input is split, and each trimmed line goes back through handleCommand, so
		// every line gets the full treatment, including the waiting check.
		if (inst.indexOf("\n") != -1) {

			StringTokenizer st = new StringTokenizer(inst, "\r\n");
			while (st.hasMoreTokens()) {
				String z = st.nextToken().trim();
				handleCommand(z);
			}
			return;
		}

		// Emotes starting with ':' or "esp" that claim a name or a dice throw are replaced. Text
		// containing "si presenta col nome" becomes a fake-introduction emote, and text with
		// "dado" plus "lancia" or "tira" becomes a cheating emote.
		if (inst.startsWith(":") || inst.startsWith("esp")) {

			int indice = inst.indexOf("si presenta col nome");
			int indice2 = -1;

			if (indice != -1) {
				inst = "espr fa finta di presentarsi.";
			} else if ((inst.indexOf("dado") != -1)
					&& (((indice = inst.indexOf("lancia")) != -1)
							|| ((indice2 = inst.indexOf("tira")) != -1))) {
				inst = "espr cerca di barare ai dadi!";

			}

		}

		int l = -1;

		boolean trovato = false;

		if (inst.startsWith("%")) {

			// "%aspetta a|b" stores "a|b" as waitings and puts the writer into waiting. The length
			// check needs more than 9 characters, so "%aspetta x" waits on "x", while a bare
			// "%aspetta" falls through and is dropped by the numbered-program branch.
			String stw = "aspetta";

			String cond = "se";

			if (inst.length() > stw.length() + 2) {
				if ((inst.substring(1, stw.length() + 1)).equalsIgnoreCase(stw)) {

					// waitings e' posto uguale ai comandi da aspettare

					waitings = inst.substring(stw.length() + 1).trim();

					// ora facciamo in modo che questa routine cominci proprio
					// dalla fine del buffer allinput

					swindex = all.length() - 2;

					if (swindex < 0) {
						swindex = 0;
					}

					// questa e' necessaria per poter indicare che l'ultimo
					// evento PRIMA dellinizio dellaspetta e' -1, e l'indice del
					// comando e' 0!

					lastevent = -1;

					writer.setWaiting(true);
					return;

				}
			}

			if (inst.length() > cond.length() + 2) {
				if ((inst.substring(1, cond.length() + 1))
						.equalsIgnoreCase(cond)) {

					// "%se 1 apri porta" runs "apri porta" only when lastevent is 1, that is, when
					// the second alternative of the last wait matched. Fewer than three words, or
					// a non-numeric index, does nothing.
					StringTokenizer st = new StringTokenizer(inst, " ");

					if (st.countTokens() < 3) {
						return;
					}

					st.nextToken();
					String number = st.nextToken();

					int t = inst.indexOf(number);

					String allwi = inst.substring(t + number.length() + 1);

					try {
						int valore = Integer.parseInt(number);
						if (valore != lastevent) {
							return;
						}
						handleCommand(allwi);
					} catch (Exception ehi) {
						return;
					}

					return;
				}
			}

			// ok, questa e' una stringa tipo %numprogramma
			boolean rep = false;
			try {

				// rep is set before anything can throw, so every other '%' line ends here. "%3
				// goblin" plays ShortPad program 2 with ["goblin"], and a malformed line such as
				// "%x" is dropped unsent.
				rep = true;

				Vector<String> mandare = new Vector<>();

				StringTokenizer tmp = new StringTokenizer(inst, " ");
				String base = tmp.nextToken();
				String parstr = base.substring(1);
				int number = Integer.parseInt(parstr);
				while (tmp.hasMoreTokens()) {
					mandare.addElement(tmp.nextToken());
				}

				// ora voglio far partire il programma numero $1
				sp.playCommand(number - 1, mandare);

			} catch (Exception saaa) {
			}

			if (rep) {
				return;
			}

		}

		l = -1;
		trovato = false;

		// New non-empty commands outside password mode are appended, and once 20 are held the
		// oldest shifts out. A command already present is moved to the end instead: with [a,b,c]
		// and "a" entered again, the buffer becomes [b,c,a] and actual_buffer is 3.
		if (!passwd && !inst.equals("") && (inbuf(inst) < 0) && !trovato) {

			if (last_buffer < buffer_dim) {
				buffer[last_buffer] = inst;
				actual_buffer = last_buffer + 1;
				last_buffer++;
			} else {
				for (int i = 0; i < buffer_dim - 1; i++) {
					buffer[i] = buffer[i + 1];
				}
				buffer[buffer_dim - 1] = inst;
				actual_buffer = buffer_dim;
			}
		} else {

			int thenum;
			if ((thenum = inbuf(inst)) >= 0) {
				for (int i = thenum; i < last_buffer - 1; i++) {
					buffer[i] = buffer[i + 1];
				}

				buffer[last_buffer - 1] = inst;
				actual_buffer = last_buffer;
			}

		}

		// semplicemente inviamo le istruzioni una alla volta se vi sono piu di
		// un comando

		if (inst.indexOf(";") == -1) {
			// un comando
			String real = inst.trim();
			if (real.startsWith("##")) {
				real = "@" + real.substring(2);
			}
			sendCommand(real);
		} else {
			// piu comandi
			while (inst.indexOf(";") != -1) {
				int campo = inst.indexOf(";");
				String temp = inst.substring(0, campo).trim();
				temp = temp.trim();
				if (temp.startsWith("##")) {
					temp = "@" + temp.substring(2);
				}
				sendCommand(temp);
				inst = inst.substring(campo + 1).trim();
			}

			if (!inst.equals("")) {
				String real = inst.trim();
				if (real.startsWith("##")) {
					real = "@" + real.substring(2);
				}
				sendCommand(real);
			}

		}

	}

	/**
	 * Implementazione del KeyListener: INVIO esegue il comando, i tasti
	 * funzione lanciano le scorciatoie dello ShortPad o, con un modificatore
	 * premuto, ne cambiano l'assetto.
	 */

	public void keyPressed(KeyEvent e) {

		// A '!' typed into an empty field with autorep on is sent at once, and clearing the field
		// is left to keyReleased.
		Object obj = e.getSource();

		int code = e.getKeyCode();

		if ((e.getKeyChar() == '!') && opts.isAutorep()
				&& (((TextField) obj).getText().length() == 0) && !passwd
				&& waitfor.isEmpty()) {

			sendCommand("!");
			shouldres = true;
			return;

		}

		String keyCtrl = "";
		keyCtrl = KeyEvent.getKeyModifiersText(e.getModifiers());

		if (code == KeyEvent.VK_ENTER) {
			if (waitfor.isEmpty()) {

				// ENTER is ignored while login replies are pending. A leading "##" is stripped
				// here, so a typed "##x" goes out as "x". "#record" and "#clear" are handled
				// locally and never sent.
				String mmm = ((TextField) obj).getText().trim();

				if (mmm.startsWith("##")) {
					mmm = mmm.substring(2);
				}

				if (opts.isResetc()) {
					((TextField) obj).setText("");
				} else {
					((TextField) obj).selectAll();
				}

				if (mmm.equalsIgnoreCase("#record")) {
					try {
						facade.writeRecord();
					} catch (IOException ex) {
						ErrLogger.logerror(ex);
					}
					return;
				}

				if (mmm.equalsIgnoreCase("#clear")) {
					console.clearScreen();
					return;
				}

				// After sending, the line is remembered as the character name while countcmd is
				// not -1. The first line typed in password mode becomes pgpass and ends the
				// capture; connect reuses both for autologin.
				handleCommand(mmm);

				if (!passwd && (countcmd != -1)) {
					pgname = mmm.toLowerCase();
					return;
				} else if (passwd) {
					pgpass = mmm;
					countcmd = -1;
					return;
				}
			}
		}

		else if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
			// F1..F12 map to 0..11. With any modifier held, the key selects a ShortPad layout,
			// clamped to 7 so that F9 to F12 all pick the eighth, and relabels its 16 buttons;
			// without one it plays shortcut indc.
			int indc = code - KeyEvent.VK_F1;
			if (e.getModifiers() != 0) {
				if (indc > 7) {
					indc = 7;
				}
				sp.assetto = indc;
				sp.ast[indc].setState(true);
				for (int i = 0; i < 16; i++) {
					sp.bottone[i].setLabel(sp.alabels[indc][i]);
				}
				sp.repaint();
			} else {
				sp.playCommand(indc);
			}
		}

	}

	public void keyReleased(KeyEvent e) {

		Object obj = e.getSource();
		int code = e.getKeyCode();

		// Clears the text left over from the '!' shortcut sent in keyPressed.
		if (shouldres) {
			commands.setText("");
		}

		shouldres = false;

		// In direction mode the arrow and page keys send n, s, o, e, a and b. Otherwise UP steps
		// back through history and DOWN steps forward, and stepping past the newest entry blanks
		// the field: with last_buffer 3 and actual_buffer 2, DOWN sets it to 3 and clears the
		// text.
		if (code == KeyEvent.VK_UP) {
			if (direction) {
				commands.setText("");
				sendCommand("n");
			} else {
				if ((actual_buffer > 0) && !passwd) {
					actual_buffer--;
					commands.setText(buffer[actual_buffer]);
					commands.setCaretPosition(buffer[actual_buffer].length());
				} else {
					commands.setText("");
				}
			}

		} else if (code == KeyEvent.VK_DOWN) {
			if (direction) {
				commands.setText("");
				sendCommand("s");
			} else {
				if ((actual_buffer < last_buffer - 1) && !passwd) {
					actual_buffer++;
					commands.setText(buffer[actual_buffer]);
					commands.setCaretPosition(buffer[actual_buffer].length());
				} else if ((actual_buffer == last_buffer - 1) && !passwd) {
					actual_buffer++;
					commands.setText("");
				}
			}
		} else if (code == KeyEvent.VK_LEFT) {
			if (direction) {
				commands.setText("");
				sendCommand("o");
			}
		} else if (code == KeyEvent.VK_RIGHT) {
			if (direction) {
				commands.setText("");
				sendCommand("e");
			}
		} else if (code == KeyEvent.VK_PAGE_UP) {
			if (direction) {
				commands.setText("");
				sendCommand("a");
			} else {
				// Outside direction mode the page keys scroll the console by 200 in either
				// direction.
				console.pageScroll(-200);
			}
		} else if (code == KeyEvent.VK_PAGE_DOWN) {
			if (direction) {
				commands.setText("");
				sendCommand("b");
			} else {
				console.pageScroll(200);
			}
		}

		if (code == KeyEvent.VK_ESCAPE) {
			console.exitScroll();
		}

	}

	public void keyTyped(KeyEvent e) {
	}

	private String sistema(String in) {

		int ind = -1;

		while ((ind = in.indexOf("")) != -1) {
			in = in.substring(0, ind) + "a'" + in.substring(ind + 1);
		}

		while ((ind = in.indexOf("")) != -1) {
			in = in.substring(0, ind) + "i'" + in.substring(ind + 1);
		}

		while ((ind = in.indexOf("")) != -1) {
			in = in.substring(0, ind) + "e'" + in.substring(ind + 1);
		}

		while ((ind = in.indexOf("")) != -1) {
			in = in.substring(0, ind) + "e'" + in.substring(ind + 1);
		}

		while ((ind = in.indexOf("")) != -1) {
			in = in.substring(0, ind) + "u'" + in.substring(ind + 1);
		}

		while ((ind = in.indexOf("")) != -1) {
			in = in.substring(0, ind) + "o'" + in.substring(ind + 1);
		}

		return in;
	}

	public synchronized void sendCommand(String instruction) {
		sendCommand(instruction, true);
	}

	/**
	 * "fine" and "esci" are never sent from here. They open the confirmation dialog when logged
	 * in, or disconnect directly, and the dialog sends "fine" straight to the writer. Other text
	 * goes out only while connected, without echo in password mode or when write is false.
	 */
	public synchronized void sendCommand(String instruction, boolean write) {

		if (instruction.equalsIgnoreCase("fine")
				|| instruction.equalsIgnoreCase("esci")) {

			if (logged) {
				Sure s = new Sure(this);
				s.setVisible(true);
			} else {
				disconnect();
			}

			return;
		}

		if (connected.get()) {
			if (!passwd && write) {
				writer.writeOut(instruction);
			} else {
				writer.writeOutNoEcho(instruction);
			}
		}

	}

	public synchronized void disconnect() {

		if (connected.get()) {

			// Acts only while connected. writer.notifyDisconnected runs before the streams close,
			// and the player's name and password survive only when logged in, so a later autologin
			// can reuse them.
			livello = -1;

			facade.resetStatus();

			stose();

			setGod(false);

			if (writer != null) {
				writer.notifyDisconnected();
			}

			try {

				if (!logged) {
					pgname = null;
					pgpass = null;
				}

				waitings = null;
				lastevent = -1;
				pgmail = null;

				// connected is cleared before the streams close, so handlers stop using writer.
				// cerchionero is dropped, which makes setLevel a no-op.
				connected.set(false);
                cerchionero = null;

				telos.close();
				telnet.close();
				telis.close();

				LogManager.getInstance().putSign();

				// A disconnect the user confirmed prints no "Connessione terminata" line and
				// resets disconnecting for the next time.
				if (!disconnecting) {
					parser.parse("\n&GConnessione terminata\n&-");
				} else {
					disconnecting = false;
				}
				telnet = null;

				facade.stopMusic();

				// mi riporto ora allo stato iniziale.

				VisualComponent a = components.get("orologio");
				a.drawImage(background, 0, 0, 300, 43, 0, 0, 300, 43, a);
				a.repaint();

				// mappa->bottoni
				switchToButtons();
				onmap = false;
				mappa.setOnWild(false);

				rosa.set(1, 1, 1, 1, 1, 1);
				execute("stato", "set,0,1,0,1,0,1");

				facade.getModuleManager().closeAllModules();
				img.setImage("imgclient"
						+ System.getProperty("file.separator") + "tglogo.jpg");

				enableEcho();

				// Dropping both thread references makes the next connect build fresh ones.
				reader = null;
				writer = null;

			} catch (Exception e) {

				disconnecting = false;
				connected.set(false);
				cerchionero = null;

				LogManager.getInstance().putSign();

				telnet = null;

				facade.stopMusic();

				VisualComponent a = components.get("orologio");
				a.drawImage(background, 0, 0, 300, 43, 0, 0, 300, 43, a);
				a.repaint();

				rosa.set(1, 1, 1, 1, 1, 1);

				execute("stato", "set,0,1,0,1,0,1");

				facade.getModuleManager().closeAllModules();
				img.setImage("imgclient"
						+ System.getProperty("file.separator") + "tglogo.jpg");

				enableEcho();

			}

		}

	}

	/**
	 * "0, 64,128" gives Color(0,64,128); any other token count returns null.
	 */
	private Color parseColor(String in) {

		StringTokenizer st = new StringTokenizer(in, ",");

		if (st.countTokens() == 3) {
			int red = Integer.parseInt(st.nextToken().trim());
			int green = Integer.parseInt(st.nextToken().trim());
			int blue = Integer.parseInt(st.nextToken().trim());
			return new Color(red, green, blue);
		}
		return null;
	}

	public void switchToMap() {
		// Both switches act only on a change of state, so repeated calls leave the panel and
		// buttonson alone.
		if (!mappa.isOnWild()) {
			mapSwitcher.show(mapPanel, "mappa");
			mappa.setOnWild(true);
			buttonson = false;
		}
	}

	public void switchToButtons() {
		if (mappa.isOnWild()) {
			mapSwitcher.show(mapPanel, "bottoni");
			mappa.setOnWild(false);
			buttonson = true;
		}
	}

	public void setHost(String a) {
		// host is static, so this changes the address for every instance.
		this.host = a;
	}

	public void setResourceHost(String a) {
		this.rhost = a;
	}

	public void setPort(String a) {
		this.port = Integer.parseInt(a);
	}

	public void setMap(byte[] b) {
		mappa.setMap(b);
	}

	public void setMobMap(byte[] nEnv) {
		mappa.setMobMap(nEnv);
	}

	public void mouseEntered(MouseEvent me) {
		Object obj = me.getSource();

		// Entering the compass rose turns on direction mode until mouseExited turns it off.
		if (obj.equals(rosa)) {
			direction = true;
		}

        // Hovering the map while buttonson is false brings back the buttons, provided
        // disegnabottoni is on and the client is connected. While onmap is set, hovering a
        // non-Panel component, the rose or the console shows the map again.
        if (obj instanceof Mappa && !buttonson) {
			if (opts.isDisegnabottoni() && connected.get()) {
				buttonson = true;
				switchToButtons();
			}
		} else if (onmap) {
			if (!(obj instanceof Panel) || obj.equals(rosa)
					|| obj.equals(console)) {
				buttonson = false;
				switchToMap();
			}
		}

	}

	public void mouseExited(MouseEvent me) {
		Object obj = me.getSource();
		if (obj.equals(rosa)) {
			direction = false;
		}
	}

	public void mousePressed(MouseEvent me) {

		Object obj = me.getSource();
		int type = me.getModifiers();

		// Only a plain left press (modifiers exactly BUTTON1_MASK) refocuses the command field;
		// any other press on the background panel opens the options menu.
		if (type == InputEvent.BUTTON1_MASK) {
			commands.requestFocusInWindow();
		} else if ((obj instanceof BackgroundPanel)) {
			pum.show(me.getComponent(), me.getX(), me.getY());
		}

		// A press on the console looks up the zone under the pointer and, if that zone is a menu
		// icon, adds its menu to the frame, wires it to facade and shows it there.
		if ((obj instanceof TextArea2D)) {

			int x = me.getX();
			int y = me.getY();

			ActiveZone zz = console.hit(x, y);

			if (zz != null && zz.isMenuIcon()) {

				MenuContestuale mc = zz.getMenu();
				mc.setFacade(facade);
				add(mc);
				mc.show(me.getComponent(), me.getX(), me.getY());
			}

		}
		return;
	}

	public void mouseReleased(MouseEvent me) {
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void showHistory() {
		// The history window is built on first use and refreshed every time it is shown.
		if (history == null) {
			history = new History(this);
		}
		history.update();
		history.setVisible(true);
	}

	public void showMemory() {
		if (memoria == null) {
			memoria = new Editor(this);
		}
		memoria.setVisible(true);
	}

	public void showShortPad() {
		sp.setVisible(true);
	}

	private void setProxy() {
		// java.net reads socksProxyHost and socksProxyPort when sockets are created, so this has
		// to run before connect.
		if (opts.getProxyhost() != null) {
			System.getProperties().put("sockProxySet", "true");
			System.getProperties().put("socksProxyHost", opts.getProxyhost());
			System.getProperties().put("socksProxyPort", opts.getProxyport());
		}
	}

	/**
	 * Builds a plain-text report of the character name, screen size, memory, client version,
	 * client code and operating system.
	 */
	public String getEnv() {
		String res = "";
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		res += "Nome Personaggio: " + pgname + "\n";
		res += "Risoluzione: " + d.width + "x" + d.height + "\n";
		res += "Memoria Allocata: " + Runtime.getRuntime().totalMemory() + "\n";
		res += "Memoria Libera: " + Runtime.getRuntime().freeMemory() + "\n";
		res += "Versione Client: " + versione + "\n";
		res += "Codice Client: " + mycode + "\n";
		String ws = System.getProperty("os.name");
		String fs = System.getProperty("os.arch");
		String ts = System.getProperty("os.version");
		res += "Sistema operativo: " + ws + "," + fs + "," + ts + "\n";
		return res;
	}

	private void checkDirectories() {

		// Makes sure each name in chkdir is a directory, deleting a plain file of that name first.
		for (int i = 0; i < chkdir.length; i++) {
			File checkfile = new File(chkdir[i]);
			if (!checkfile.exists()) {
				checkfile.mkdir();
			} else if (checkfile.isFile()) {
				checkfile.delete();
				checkfile.mkdir();
			}
		}
	}

	public void setGod(boolean god) {
		this.god = god;
	}

	/**
	 * Returns the offset of the first "TheGateRulez" followed by 15 hex digits (0-9, A-F or a-f),
	 * or -1 when there is none. Only positions with at least 27 bytes left are tried. A mismatch
	 * at marker position j moves the scan j bytes ahead, and a bad digit at position k moves it k
	 * bytes.
	 */
	private int findMarkerOffset(byte[] code) {
		String id = "TheGateRulez";
		byte[] idb = id.getBytes();
		int i = 0;
		for (i = 0; (i < code.length)
				&& ((code.length - i) >= (idb.length + 15)); i++) {
			boolean ok = false;
			if (code[i] == idb[0]) {
				ok = true;
				for (int j = 0; j < idb.length; j++) {
					if (code[i + j] != idb[j]) {
						ok = false;
						i += (j - 1);
						break;
					}
				}
				if (ok) {
					for (int k = idb.length; k < (idb.length + 15); k++) {
						byte b = code[i + k];
						ok = (((b >= 0x30) && (b <= 0x39))
								|| ((b >= 0x41) && (b <= 0x46)) || ((b >= 0x61) && (b <= 0x66)));
						if (!ok) {
							i += (k - 1);
							break;
						}
					}
					if (ok) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the 27 bytes starting at the marker as text, or "" when no marker is found.
	 */
	private String getCode(byte[] code) {
		int pos = findMarkerOffset(code);
		if (pos < 0) {
			return "";
		}
		byte[] res = new byte[("TheGateRulez".length() + 15)];
		System.arraycopy(code, pos, res, 0, res.length);
		return new String(res);
	}

	/**
	 * True only when a marker with digits exists and those digits are not fifteen '0's; a missing
	 * file or marker gives false.
	 */
	private boolean lookCode() {
		try {
			byte[] b = ResourceManager.getByteFile("autoPatcher.class");
			String res = getCode(b);
			if (res.equals("")) {
				return false;
			}
			if (!res.equals("TheGateRulez000000000000000")) {
				return true;
			} else {
				return false;
			}
		} catch (IOException tre) {
			System.out.println("" + tre);
			return false;
		}
	}

	/**
	 * Derives 15 hex characters from a SHA digest of the date, the memory figures and a random
	 * float, writes them after the marker in autoPatcher.class, and prefixes mycode with
	 * Identifier's value. Exits if the file can't be read or the stamping fails.
	 */
	public void reCode() {
		try {
			byte[] b = ResourceManager.getByteFile("autoPatcher.class");
			try {
				MessageDigest sha = MessageDigest.getInstance("SHA");
				Random r = new Random();
				Date d = new Date();
				sha.update((d + "" + Runtime.getRuntime().freeMemory() + ""
						+ Runtime.getRuntime().totalMemory() + ""
						+ r.nextFloat()).getBytes());
				byte[] code = sha.digest();
				mycode = "";
				// Each character starts from byte i+10 of the 20-byte SHA-1 digest (wrapping to
				// 0..4 for i >= 10), added to the following byte, or to byte 10 after the last.
				// The sum's high and low nibbles give (hi & lo) + (hi | lo), kept to 4 bits and
				// mapped to '0'-'9' or 'a'-'f'. For a sum of 0x3A, hi is 3 and lo is 10; AND gives
				// 2 and OR gives 11, so 13 yields 'd'.
				for (int i = 0; i < 15; i++) {
					int index = (i + 10);
					if (index >= code.length) {
						index -= (code.length);
					}
					byte tmp1 = code[index];
					byte tmp2;
					if (index < code.length - 1) {
						tmp2 = code[index + 1];
					} else {
						tmp2 = code[10];
					}
					byte comp = (byte) (tmp1 + tmp2);
					char severo = (char) (((comp >> 4) & 0x0F));
					char seminf = (char) ((comp & 0x0F));
					char or = (char) (severo | seminf);
					char and = (char) (severo & seminf);
					char res = (char) (and + or);
					res = (char) (res & 0x0F);
					char fin;
					if (res > 0x09) {
						res -= (10);
						fin = (char) (0x61 + res);
					} else {
						fin = (char) (res + 0x30);
					}
					mycode += fin + "";
				}
				int pos = findMarkerOffset(b);
				if (pos < 0) {
					throw new IndexOutOfBoundsException();
				}
				pos += "TheGateRulez".length();
				// Only the 15 digits after the marker are overwritten, so the rewritten file keeps
				// its length.
				System.arraycopy(mycode.getBytes(), 0, b, pos, mycode.length());
				FileOutputStream fos = new FileOutputStream(
						"autoPatcher.class");
				fos.write(b);
				fos.close();
				mycode = Identifier.getIdentifier() + "-" + mycode;
			} catch (Exception ev) {
				System.out.println("Non sono in grado di inizializzare il client");
				System.exit(-667);
			}
		} catch (IOException tre) {
			System.out.println("Manca il file autoPatcher.class\n"
					+ "Prelevarlo da http://play.mudserver.example/client/autoPatcher.class\n");
			System.exit(-666);
		}
	}

	/**
	 * Reuses the stored digits when the marker holds real ones. Otherwise it sets firsttime and
	 * stamps new digits computed the same way as in reCode. Either way, mycode ends up as the
	 * identifier, a '-', then the digits.
	 */
	private void checkCode() {
		try {
			byte[] b = ResourceManager.getByteFile("autoPatcher.class");
			String ident = "TheGateRulez";
			String res = getCode(b);
			if (!res.startsWith(ident) || res.equals(ident + "000000000000000")) {
				firsttime = true;
				try {
					MessageDigest sha = MessageDigest.getInstance("SHA");
					Random r = new Random();
					Date d = new Date();
					sha.update((d + "" + Runtime.getRuntime().freeMemory() + ""
							+ Runtime.getRuntime().totalMemory() + ""
							+ r.nextFloat()).getBytes());
					byte[] code = sha.digest();
					mycode = "";
					for (int i = 0; i < 15; i++) {
						int index = (i + 10);
						if (index >= code.length) {
							index -= (code.length);
						}
						byte tmp1 = code[index];
						byte tmp2;
						if (index < code.length - 1) {
							tmp2 = code[index + 1];
						} else {
							tmp2 = code[10];
						}
						byte comp = (byte) (tmp1 + tmp2);
						char severo = (char) (((comp >> 4) & 0x0F));
						char seminf = (char) ((comp & 0x0F));
						char or = (char) (severo | seminf);
						char and = (char) (severo & seminf);
						char res1 = (char) (and + or);
						res1 = (char) (res1 & 0x0F);
						char fin;
						if (res1 > 0x09) {
							res1 -= (10);
							fin = (char) (0x61 + res1);
						} else {
							fin = (char) (res1 + 0x30);
						}
						mycode += fin + "";
					}
					int pos = findMarkerOffset(b);
					if (pos < 0) {
						throw new IndexOutOfBoundsException();
					}
					pos += ident.length();
					System.arraycopy(mycode.getBytes(), 0, b, pos, mycode
							.length());
					FileOutputStream fos = new FileOutputStream(
							"autoPatcher.class");
					fos.write(b);
					fos.close();
					mycode = Identifier.getIdentifier() + "-" + mycode;
				} catch (Exception ev) {
					System.out.println("Non sono in grado di inizializzare il client");
					System.exit(-667);
				}
			} else {
				mycode = Identifier.getIdentifier() + "-"
						+ res.substring(ident.length());
			}
		} catch (IOException tre) {
			System.out.println("Manca il file autoPatcher.class\n"
					+ "Prelevarlo da http://play.mudserver.example/client/autoPatcher.class\n");
			System.exit(-666);
		}
	}

	/**
	 * Binds local port 7891 once and keeps the socket, returning false only when that bind fails.
	 * With god set, or a socket already held, it returns true without binding.
	 */
	public boolean stase() {
		if (verifico == null && !god) {
			try {
				verifico = new ServerSocket(7891);
				return true;
			} catch (Exception eeepps) {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Closes the held socket, ignoring errors, and clears the field so stase can bind again.
	 */
	public void stose() {
		try {
			if (verifico != null) {
				verifico.close();
			}
		} catch (Exception tre) {
		}
		verifico = null;
	}

	public void setLevel() {
		// Without a session object there is nothing to query; a level of 0 for pgname ends the
		// connection.
		if (cerchionero == null) {
			return;
		}
		livello = cerchionero.getLevel(pgname);
		if (livello == 0) {
			disconnect();
		}
	}

	/**
	 * Replays argentovivo.log, a stream of serialized byte-array pairs, through the parser. For
	 * the first pair the second array is put in front of the first, so arrays of 50 and 10 bytes
	 * give the parser 60 bytes, the 10 first; later pairs pass only their first array. The first
	 * exception, end of file included, is logged and ends the loop.
	 */
	private void playRecord() throws Exception {
		FileInputStream fis = new FileInputStream("argentovivo.log");
		ObjectInputStream ois = new ObjectInputStream(fis);
		boolean theEnd = false;
		int contatore = 0;
		do {
			try {
				byte[] i1 = (byte[]) ois.readObject();
				byte[] q1 = (byte[]) ois.readObject();
				if (contatore == 0) {
					contatore++;
					byte[] full = new byte[i1.length + q1.length];
					System.arraycopy(q1, 0, full, 0, q1.length);
					System.arraycopy(i1, 0, full, q1.length, i1.length);
					i1 = full;
				}
				parser.parse(i1, i1.length);
			} catch (Exception ev) {
				theEnd = true;
				ErrLogger.logerror(ev);
			}
		} while (!theEnd);
		ois.close();
		fis.close();
	}

	public Options getOptions() {
		return opts;
	}

	public boolean isAttivo() {
		return attivo;
	}

	public void setAttivo(boolean a) {
		attivo = a;
	}

	public static void main(String[] args) {
		// The whole start-up runs as one task on the event dispatch thread.
		SwingUtilities.invokeLater(new GUIRunner(args));
	}

	public static class GUIRunner implements Runnable {

		private String[] args;

		public GUIRunner(String[] args) {
			this.args = args;
		}

		public void run() {

			System.currentTimeMillis();
			new AWTThreadManager();
			final TheGate gioco = new TheGate();
			System.currentTimeMillis();

			// -mapdeb and -record only set static flags, after the frame already exists.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-mapdeb")) {
					mapdeb = true;
				}
				if (args[i].equalsIgnoreCase("-record")) {
					record = true;
				}
			}

			// Without stamped digits the agreement dialog is shown, and once the options below are
			// parsed the client continues only if contratto is true, exiting otherwise.
			boolean esiste = gioco.lookCode();

			if (!esiste) {
				Contratto c = new Contratto(gioco);
				c.setVisible(true);
			}

			try {

				// Values are glued to their options: "-cnhost" sets the host, "-cr" sets the
				// resource host (also passed to facade), "-pn4000" sets port 4000, and "-stat"
				// turns on facade statistics.
				for (int i = 0; i < args.length; i++) {
					if (args[i].startsWith("-cn")) {
						gioco.setHost(args[i].substring(3));
					} else if (args[i].startsWith("-cr")) {
						gioco.setResourceHost(args[i].substring(3));
						gioco.facade.setResourceHost(rhost);
					} else if (args[i].startsWith("-pn")) {
						gioco.setPort(args[i].substring(3));
					} else if (args[i].equalsIgnoreCase("-stat")) {
						gioco.facade.stat = true;
					}
				}

				if (!esiste) {
					if (gioco.contratto) {
						gioco.checkCode();
					} else {
						System.exit(-10);
					}
				} else {
					gioco.checkCode();
				}

				gioco.setVisible(true);

				boolean playR = false;
				for (int i = 0; i < args.length; i++) {
					// -playrec polls every 500 ms until the frame or the console is visible or
					// showing and console.setup() returns true, then replays the record file. It
					// also prevents autoconnect.
					if (args[i].equalsIgnoreCase("-playrec")) {
						playR = true;
						// dobbiamo aspettare che tutte le componenti siano
						// state disegnate.
						while (!(gioco.isVisible()
								|| gioco.isShowing()
								|| gioco.console.isShowing() || gioco.console
								.isVisible())) {
							try {
								Thread.currentThread().sleep(500);
							} catch (Exception eieio) {
							}
						}
						// non solo; dobbiamo aspettare che siano state
						// calcolate tutte le cose.
						while (!(gioco.console.setup())) {
							try {
								Thread.currentThread().sleep(500);
							} catch (Exception eieio) {
							}
						}
						try {
							gioco.playRecord();
						} catch (IOException ioe) {
							ioe.printStackTrace(System.out);
						}
					}
				}

				// Autoconnect runs only with the option on and no replay, after the same two
				// waits.
				if (!gioco.opts.isAutoconn() || playR) {
					return;
				}

				while (!(gioco.isVisible() || gioco.isShowing()
						|| gioco.console.isShowing() || gioco.console
						.isVisible())) {

					try {
						Thread.currentThread().sleep(500);
					} catch (Exception eieio) {
					}

				}

				while (!(gioco.console.setup())) {
					try {
						Thread.currentThread().sleep(500);
					} catch (Exception eieio) {
					}
				}

				gioco.connect();

			} catch (Exception eee) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				eee.printStackTrace(new PrintWriter(os));
				eee.printStackTrace(System.out);
			}
		}

	}

	private class AudioStopListener implements OptionsListener {

		public void optionChanged(String name, Object val) {

			// Reacts only when "midi" or "sysator" is turned off, by stopping music.
			if (!(val instanceof Boolean)) {
				return;
			}

			Boolean bval;

			if ((bval = (Boolean) val).booleanValue()) {
				return;
			}

			if (name.equals("midi") || name.equals("sysator")) {
				facade.stopMusic();
			}

		}

	}

	/**
	 * Hands the external player commands set in the audio dialog on to the sound player.
	 */
	private class AudioCommandListener implements OptionsListener {

		public void optionChanged(String name, Object val) {
			if (name.equals("wavcmd")) {
				facade.setWaveCommand((String) val);
			} else if (name.equals("midicmd")) {
				facade.setMidiCommand((String) val);
			} else if (name.equals("mp3cmd")) {
				facade.setMp3Command((String) val);
			}
		}

	}

	/**
	 * Repaints the map when the "ridmappa" option changes.
	 */
	private class ridMappaListener implements OptionsListener {
		public void optionChanged(String name, Object value) {
			if (name.equals("ridmappa")) {
				mappa.repaint();
			}
		}
	}

	/**
	 * Runs on every chunk the Reader hands it: it keeps a tail of the text, flags messages while
	 * the window is minimised, ends waits and spots the end-of-login prompt.
	 */
	private class MiscInputFilter extends InputFilter {

		public void filter(Reader reader, byte[] input, int numChars) {

			all += (new String(input, 0, numChars));

			// Only while minimised with autoldt on: "ti dice", or " pensa" when god is set,
			// switches the icon to tgicona2, which windowDeiconified later restores.
			if (ldt
					&& (((indexOf(input, "ti dice", 0, numChars) != -1) || (god && (indexOf(
							input, " pensa", 0, numChars) != -1))))) {
				Image img = ImageHandler.getInstance().getImage(
						"imgclient" + System.getProperty("file.separator")
								+ "tgicona2.gif");
				setIconImage(img);
			}

			// waitings is a '|'-separated list of alternatives. lastevent becomes the 0-based
			// position of the matching alternative, which a later "%se <n> ..." compares against.
			// Waiting is turned off and the buffered commands flushed under the buffer's lock, so
			// they run in their original order ahead of new input.
			if (waitings != null) {

				StringTokenizer st = new StringTokenizer(waitings, "|");

				int count = 0;
				int start = 0;

				while (st.hasMoreTokens()) {
					String temp = st.nextToken().trim();
					// For example, waitings "porta|muro" and a chunk containing only "muro" count
					// one miss, so lastevent becomes 1. After a match clears waitings, the
					// remaining alternatives are still searched, starting just past the match.
					if (indexOf(input, temp, start, numChars) != -1) {
						waitings = null;
						lastevent = count;

						synchronized (wbuffer) {
							writer.setWaiting(false);
							doWBuffer();
						}

						int off = indexOf(input, temp, start, numChars) + 1;
						start = off;

					} else {
						++count;
					}
				}

			}

			if (indexOf(input, "&L[premi &WRETURN&L]&-", 0, numChars) != -1
					|| indexOf(input, "iconness", 0, numChars) != -1) {
				// pgname is null here if no name was typed yet, for example on an autologin without
				// credentials; pgmail is then left for a later prompt.
				if (pgmail == null && pgname != null) {
					pgmail = pgname.toLowerCase() + "@mudserver.example";
				}
				firsttime = false;
			}

			// Trimming at the end keeps all at its last 256 characters; 300 characters lose their
			// first 44.
			int leng = all.length();
			if (leng > 256) {
				all = all.substring(leng - 256);
			}
		}

	}

	/**
	 * Non-modal confirmation placed 500,100 from the frame's corner. "Si" sends "fine" straight to
	 * the writer, skipping the sendCommand interception that would reopen this dialog, and sets
	 * disconnecting so the closing message is not printed. Both buttons hide the dialog.
	 */
	class Sure extends Dialog implements ActionListener {

		public void actionPerformed(ActionEvent ae) {

			String s = ae.getActionCommand();

			if (s.equals("Si")) {
				writer.writeOut("fine");
				disconnecting = true;
			}

			setVisible(false);

		}

		Sure(TheGate j) {

			super(j, false);

			setSize(300, 120);
			setTitle("Uscita");

			Point p = j.getLocation();

			p.x += 500;
			p.y += 100;

			setLocation(p);

			setLayout(new BorderLayout());

			Panel p1 = new Panel();
			p1.setLayout(new FlowLayout());
			p1.add(new Label("Sei sicuro di voler uscire?"));

			add(p1, BorderLayout.NORTH);

			Button b1 = new Button("Si");
			Button b2 = new Button("No");

			b1.addActionListener(this);
			b2.addActionListener(this);

			Panel pb = new Panel();
			pb.setLayout(new FlowLayout());
			pb.add(b1);
			pb.add(b2);

			add(pb, BorderLayout.CENTER);

			b2.requestFocusInWindow();
		}

	}

	/**
	 * Draws the slice of the shared background that starts at x,y and matches the panel's size;
	 * for 598,320 and a 190x150 panel the source runs from 598,320 to 788,470. update goes
	 * straight to paint to skip the background clear.
	 */
	class BackPanel extends Panel {

		private Image image;
		private int x, y;

		public void paint(Graphics g) {

			g.drawImage(image, 0, 0, getSize().width, getSize().height, x, y, x
					+ getSize().width, y + getSize().height, this);
		}

		public void update(Graphics g) {
			this.paint(g);
		}

		BackPanel(Image i, int x, int y) {
			image = i;
			this.x = x;
			this.y = y;
		}

	}

	/**
	 * Draws the whole background image at the top-left corner, behind every child of mainpanel.
	 */
	class BackgroundPanel extends Panel {

		private Image bg;

		public BackgroundPanel(Image image) {
			bg = image;
		}

		public void paint(Graphics g) {
			g.drawImage(bg, 0, 0, this);

		}

	}

	/**
	 * Keeps the command field focused: a permanent focus loss makes it ask for focus back, while
	 * temporary losses are left alone.
	 */
	class CommandListener implements FocusListener {

		private Component componente;

		public void focusGained(FocusEvent fe) {
		}

		public void focusLost(FocusEvent fe) {
			if (!fe.isTemporary()) {
				componente.requestFocusInWindow();
			}

		}

		public CommandListener(Component c) {
			componente = c;
		}
	}
}

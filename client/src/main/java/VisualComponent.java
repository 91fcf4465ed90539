/*
 * Implements an AWT canvas whose bounds, colours, images and zip archives come from a text of
 * key=value lines, and whose behaviour is a small line-based script that runs in full for every
 * event. Construction parses the definition into the shared def table, loads the images and
 * archives named there, and runs the script with event "init". The first paint creates the
 * off-screen frame and runs "initg"; after that, mouse callbacks run the script with the event
 * name, coordinates and modifiers. The script reads #name keys in def and %n event parameters,
 * draws onto the frame, branches with if-commands followed by brace blocks, loops with cycle, and
 * sends events to registered listeners. All interpreter state lives in instance fields, so each
 * run goes through the synchronized execute, which ends by repainting so the frame is copied to
 * the screen.
 */
import it.evdator.client.ErrLogger;
import it.evdator.client.awt.ImageHandler;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Mouse callbacks are registered only when the definition sets mouselistener or
 * mousemotionlistener to true (see parseDef), so the same class serves both passive and
 * interactive components.
 */
public class VisualComponent extends Canvas implements MouseListener,
        MouseMotionListener {
    /**
     * Script global storage: it starts with the lowercased definition keys mapped to their string
     * values, and then holds whatever the script stores with #name (Strings, Images, ZipFiles,
     * byte arrays or Hashtables). Because it is a Hashtable it cannot hold a null value.
     */
    private Hashtable<String, Object> def = new Hashtable<String, Object>();

    /**
     * Raw script text; it is split into trimmed lines again on every run.
     */
    private String behaviour;

    /**
     * Off-screen image that every drawing command paints into; paint copies it to the screen. It
     * stays null until the first paint.
     */
    private Image frame;

    /**
     * Graphics of frame, shared by all drawing commands and by clear; null before the first paint,
     * so drawing can only work from the initg event onward.
     */
    private Graphics frameg;

    /**
     * Brace counter for conditionals: a true if-command raises it to 1 and the next "{" brings it
     * back to 0, so the block runs; a false one leaves it at 0, so "{" drives it negative and
     * lines are skipped until the matching "}".
     */
    private int openif;

    /**
     * Parameters of the event being run, addressed as %0, %1 and so on; %0 is the event name.
     */
    private String[] alias;

    /**
     * Listeners that receive the MudEvents produced by the mudevent command, in registration
     * order.
     */
    private Vector<MudListener> mListeners = new Vector<MudListener>();

    /**
     * Source for the random command.
     */
    private Random r = new Random();

    /**
     * Set by a cycle command to make the caller extract and loop the following block; break clears
     * it to stop the loop.
     */
    private boolean cycle = false;

    /**
     * Set by restart so the current cycle pass starts again from its first line.
     */
    private boolean restart = false;

    /**
     * Set by end to stop the top-level line loop for the current run.
     */
    private boolean end = false;

    /**
     * Only the top-level loop updates this, so an error inside a cycle body is reported at the
     * cycle line.
     */
    private int eline; // (DEBUG!) line number in execution

    private String elines = ""; // (DEBUG!) line

    public VisualComponent() {
        super();

    }

    /**
     * Accepts definition and behaviour in one string separated by "___"; without the separator the
     * whole text is the definition and the behaviour is empty.
     */
    public VisualComponent(String def) {
        super();
        // For "x=0\ny=0___init()", bi is 7, so the definition is "x=0\ny=0" and the behaviour is
        // "init()".
        int bi = def.indexOf("___");
        if (bi < 0) {
            init(def, "");
        } else {
            String behaviour = def.substring(bi + 3);
            init(def.substring(0, bi), behaviour);
        }
    }

    /**
     * Calls init directly; the body shows no call to super(), but the canvas is still constructed
     * first, as in any Java constructor.
     */
    public VisualComponent(String def, String behaviour) {
        init(def, behaviour);
    }

    /**
     * Parses each "key = value" line of the definition, applies it through parseDef and then runs
     * the script once with event "init". Because frameg does not exist yet, drawing commands fail
     * in this event.
     */
    protected void init(String def, String behaviour) {
        this.behaviour = behaviour;
        StringTokenizer st = new StringTokenizer(def, "\n\r");
        while (st.hasMoreTokens()) {
            String tmp = st.nextToken().trim();
            // Everything from "//" onward is dropped, so a value cannot contain "//"; "Width = 100
            // // px" becomes "Width = 100".
            int ci = tmp.indexOf("//");
            if (ci != -1) {
                tmp = tmp.substring(0, ci);
            }
            int i = tmp.indexOf("=");
            // A line needs a key before its first "="; lines without "=" or starting with "=" are
            // ignored, and later duplicates overwrite earlier ones. The value may contain further
            // "=" signs.
            if (i > 0) {
                String id = tmp.substring(0, i).trim();
                String value = tmp.substring(i + 1).trim();
                // Keys are lowercased here, so the code and scripts must look them up in
                // lowercase; keys the script stores later keep their case.
                String key = id.toLowerCase();
                this.def.put(key, value);
            }
        }
        // parseDef must run before the init event, so the script already sees loaded images and
        // zip archives in def.
        parseDef();
        execute("init"); // run the init event of the behaviour
    }

    /**
     * The definition must contain integer x, y, width and height; a missing key passes null to
     * Integer.parseInt and makes construction throw. bgcolor and fgcolor must also be present.
     */
    private void parseDef() {
        int x = Integer.parseInt(getPar("x"));
        int y = Integer.parseInt(getPar("y"));
        int width = Integer.parseInt(getPar("width"));
        int height = Integer.parseInt(getPar("height"));
        setBounds(x, y, width, height);

        // parseColor yields null unless the value has exactly three comma-separated parts, and
        // that null is handed to setBackground or setForeground as is.
        setBackground(parseColor(getPar("bgcolor")));
        setForeground(parseColor(getPar("fgcolor")));

        // Replaces the value of each existing key in place, so the table's key set does not change
        // during the enumeration.
        Enumeration enu = this.def.keys();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            String value = getPar(key);
            // The suffix test is case-sensitive: "a.gif" is loaded, while "a.GIF" stays a plain
            // string.
            if (value.endsWith(".jpg") || value.endsWith(".jpeg")
                    || value.endsWith(".gif")) {
                Image img = ImageHandler.getInstance().getImage(value);
                this.def.put(key, img);
            } else
                if (value.endsWith(".zip")) {
                    try {
                        // The archive is opened once here and kept open in def, so the extract
                        // command can read entries from it later; if opening fails, the error is
                        // logged and the key keeps its path string.
                        ZipFile zf = new ZipFile(value);
                        this.def.put(key, zf);
                    } catch (IOException e) {
                        ErrLogger.logerror(e);
                    }
                }
        }
        // Registration happens only for the exact value "true", ignoring case; any other value or
        // a missing key leaves the canvas without mouse callbacks.
        String mouseListenerStr = getPar("mouselistener");
        if (mouseListenerStr != null && mouseListenerStr.equalsIgnoreCase("true")) {
            addMouseListener(this);
        }

        String mouseMotionListenerStr = getPar("mousemotionlistener");
        if (mouseMotionListenerStr != null && mouseMotionListenerStr.equalsIgnoreCase("true")) {
            addMouseMotionListener(this);
        }
    }

    /**
     * Casts to String, so calling it for a key that now holds an Image, ZipFile or other object
     * throws ClassCastException; it returns null for a missing key.
     */
    public String getPar(String par) {
        return (String) def.get(par);
    }

    /**
     * "255, 128, 0" becomes Color(255,128,0); each part must lie in 0–255, or Color rejects it.
     * Two or four parts give null.
     */
    private Color parseColor(String color) {
        StringTokenizer st = new StringTokenizer(color, ",");
        if (st.countTokens() == 3) {
            int r = Integer.parseInt(st.nextToken().trim());
            int g = Integer.parseInt(st.nextToken().trim());
            int b = Integer.parseInt(st.nextToken().trim());
            return new Color(r, g, b);
        }
        return null;
    }

    /**
     * Entry point for every event. The argument is "name,param1,param2,…" and is split so that %0
     * is the event name. Any exception stops the rest of the script, and the event, current line
     * index and line text are printed. Repainting always follows, so drawing done before a failure
     * still reaches the screen.
     */
    public synchronized void execute(String par) {
        // Each event starts with no open conditional, so a brace imbalance left by a failed run
        // does not carry over.
        openif = 0;
        try {
            execute(getParameters(par));
        } catch (Exception e) {
            System.out.println("ERR: " + (String) def.get("name") + ", " + par
                    + ": " + e);
            System.out.println("line " + eline + ": " + elines);
        }
        repaint();
    }

    /**
     * Splits on commas and trims each part, so "mousepressed, 10 ,20" gives
     * ["mousepressed","10","20"]. StringTokenizer drops empty parts, so "a,,b" gives two entries
     * and an empty string gives none.
     */
    private String[] getParameters(String parameter) {
        StringTokenizer st = new StringTokenizer(parameter, ",");
        String[] array = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            array[i++] = st.nextToken().trim();
        }
        return array;
    }

    /**
     * Runs the whole behaviour with par as the %n parameters. It also serves the script's own
     * execute command, which reuses the same fields instead of saving them.
     */
    private void execute(String[] par) {
        String[] aliastmp = new String[0];
        if (par != null) {
            aliastmp = new String[par.length];
            System.arraycopy(par, 0, aliastmp, 0, par.length);
        }

        end = false;
        // From here on, %n lookups and stores refer to this array.
        alias = par;

        // Lines are re-read from the text on each run, so behaviour stays the single source of the
        // script.
        String[] behaviour = getLines(this.behaviour);
        int i = 0;
        while (i < behaviour.length && !end) {
            eline = i;
            String line = behaviour[i];
            elines = line;
            parseLine(line);
            // A cycle command sets the flag while parseLine runs; the body is then pulled out and
            // run here so that the top-level loop can jump past it.
            if (cycle) {
                // The body starts two lines after "cycle()", because the line right after it must
                // be the opening "{".
                String[] cycleBehaviour = getBlock(behaviour, i + 2);
                cycle(cycleBehaviour);
                cycle = false;
                // Skips the cycle line, "{", the body and "}": for cycle() at index 5 with a
                // three-line body, i becomes 5+3+3 = 11.
                i += cycleBehaviour.length + 3;
            } else {
                i++;
            }
        }
        if (aliastmp.length > 0) {
            String[] aliasCopy = aliastmp;
        }
    }

    /**
     * Splits on CR/LF and trims. Blank lines vanish because StringTokenizer skips empty tokens,
     * and "{" and "}" must stand alone on their lines to be recognised as braces.
     */
    private String[] getLines(String lines) {
        Vector<String> data = new Vector<String>();
        StringTokenizer st = new StringTokenizer(lines, "\n\r");
        while (st.hasMoreTokens()) {
            data.addElement(st.nextToken().trim());
        }
        String[] array = new String[data.size()];
        int i = 0;
        Enumeration enu = data.elements();
        while (enu.hasMoreElements()) {
            array[i++] = (String) enu.nextElement();
        }
        return array;
    }

    /**
     * Interprets one script line of the form name(p1,p2,…); lines without both parentheses are
     * ignored, including a "}" that closes a block that was run. Unknown names and wrong parameter
     * counts are silently skipped.
     */
    private void parseLine(String line) {
        // While skipping, "{" goes one level deeper and "}" comes one level back, so nested blocks
        // inside a false branch are skipped whole and execution resumes at the matching "}".
        if (line.equals("{")) {
            openif--;
            return;
        } else
            if (openif < 0 && line.equals("}")) {
                openif++;
                return;
            } else
                if (openif < 0) {
                    return;
                }
        String name;
        String[] parameters = null;
        // The parameters run up to the first ")", so they cannot contain ")" and are not quoted;
        // commas always separate them.
        int i = line.indexOf("(");
        int j = line.indexOf(")");
        if (i != -1 && j != -1) {
            name = line.substring(0, i);
            parameters = getParameters(line.substring(i + 1, j));
        } else {
            return;
        }
        // set(target, value): the target must be #name or %n. The value is copied from def (any
        // object type) for #name, from the event parameters for %n, and is otherwise taken
        // literally.
        if (name.equalsIgnoreCase("set")) {
            if (parameters.length == 2) {
                if (!parameters[0].startsWith("#")
                        && !parameters[0].startsWith("%")) {
                    return;
                }
                Object value = parameters[1];
                if (parameters[1].startsWith("#")) {
                    // A #name with no entry yields null, and def.put then throws
                    // NullPointerException, because Hashtable rejects null values; the event is
                    // then aborted.
                    value = def.get(parameters[1].substring(1));
                } else
                    if (parameters[1].startsWith("%")) {
                        value = checkLocalVariable(parameters[1]);
                    }
                if (parameters[0].startsWith("%")) {
                    int id = Integer.parseInt(parameters[0].substring(1));
                    // Storing into %n needs a String and an index below the event's parameter
                    // count.
                    alias[id] = (String) value;
                } else {
                    def.put(parameters[0].substring(1), value);
                }
            }
        } else
            if (name.equalsIgnoreCase("add")) {
                // add(#i,#j) l'operazione lascia direttamente il dato
                // in #i sentendo in out la variabile
                if (parameters.length == 2) {
                    // Both operands are resolved through checkStringVariable and must be integers;
                    // the sum is written back to the first operand. With #count = "3",
                    // add(#count,2) stores "5" under count, and a literal first operand stores
                    // nothing.
                    int i2 = Integer.parseInt(checkStringVariable(parameters[0]));
                    int j2 = Integer.parseInt(checkStringVariable(parameters[1]));
                    int risultato = i2 + j2;
                    setStringVariable(parameters[0], String.valueOf(risultato));
                }
            } else
                if (name.equalsIgnoreCase("sub")) {
                    if (parameters.length == 2) {
                        // Same pattern as add: the difference of the two operands is stored in the
                        // first.
                        int i2 = Integer.parseInt(checkStringVariable(parameters[0]));
                        int j2 = Integer.parseInt(checkStringVariable(parameters[1]));
                        int risultato = i2 - j2;
                        setStringVariable(parameters[0], String.valueOf(risultato));
                    }
                } else
                    if (name.equalsIgnoreCase("mul")) {
                        if (parameters.length == 2) {
                            // Same pattern as add: the product is stored in the first operand,
                            // with int overflow wrapping.
                            int i2 = Integer.parseInt(checkStringVariable(parameters[0]));
                            int j2 = Integer.parseInt(checkStringVariable(parameters[1]));
                            int risultato = i2 * j2;
                            setStringVariable(parameters[0], String.valueOf(risultato));
                        }
                    } else
                        if (name.equalsIgnoreCase("div")) {
                            if (parameters.length == 2) {
                                int i2 = Integer.parseInt(checkStringVariable(parameters[0]));
                                int j2 = Integer.parseInt(checkStringVariable(parameters[1]));
                                // Integer division truncates toward zero (7/2 gives 3 and -7/2
                                // gives -3); a zero divisor throws ArithmeticException and aborts
                                // the event.
                                int risultato = i2 / j2;
                                setStringVariable(parameters[0], String.valueOf(risultato));
                            }
                        } else
                            if (name.equalsIgnoreCase("clear")) {
                                // With no arguments, the whole component is filled with the
                                // background colour; with four resolved integers, only that
                                // rectangle is filled.
                                if (parameters.length == 0) {
                                    clear();
                                } else
                                    if (parameters.length == 4) {
                                        parameters[0] = checkStringVariable(parameters[0]);
                                        parameters[1] = checkStringVariable(parameters[1]);
                                        parameters[2] = checkStringVariable(parameters[2]);
                                        parameters[3] = checkStringVariable(parameters[3]);
                                        int x = Integer.parseInt(parameters[0]);
                                        int y = Integer.parseInt(parameters[1]);
                                        int width = Integer.parseInt(parameters[2]);
                                        int height = Integer.parseInt(parameters[3]);
                                        clear(x, y, width, height);
                                    }
                            } else
                                if (name.equalsIgnoreCase("drawimage")) {
                                    if (parameters.length == 0) {
                                        return;
                                    }
                                    // The image must be named as #key; the lookup is done directly
                                    // on def, so the key is not lowercased.
                                    if (!parameters[0].startsWith("#")) {
                                        return;
                                    }
                                    parameters[0] = parameters[0].substring(1);
                                    Object value = def.get(parameters[0]);
                                    // Only a value already loaded as an Image by parseDef, or
                                    // copied from one by set, can be drawn; anything else is
                                    // ignored.
                                    if (value == null || !(value instanceof Image)) {
                                        return;
                                    }
                                    Image image = (Image) value;
                                    if (parameters.length == 3) {
                                        parameters[1] = checkStringVariable(parameters[1]);
                                        parameters[2] = checkStringVariable(parameters[2]);
                                        int x = Integer.parseInt(parameters[1]);
                                        int y = Integer.parseInt(parameters[2]);
                                        // The 3-argument form draws at natural size with its
                                        // top-left corner at x,y.
                                        frameg.drawImage(image, x, y, this);
                                    } else
                                        if (parameters.length == 5) {
                                            parameters[1] = checkStringVariable(parameters[1]);
                                            parameters[2] = checkStringVariable(parameters[2]);
                                            parameters[3] = checkStringVariable(parameters[3]);
                                            parameters[4] = checkStringVariable(parameters[4]);
                                            int x = Integer.parseInt(parameters[1]);
                                            int y = Integer.parseInt(parameters[2]);
                                            int width = Integer.parseInt(parameters[3]);
                                            int height = Integer.parseInt(parameters[4]);
                                            // The 5-argument form scales the image into the
                                            // width×height box at x,y.
                                            frameg.drawImage(image, x, y, width, height, this);
                                        } else
                                            if (parameters.length == 9) {
                                                parameters[1] = checkStringVariable(parameters[1]);
                                                parameters[2] = checkStringVariable(parameters[2]);
                                                parameters[3] = checkStringVariable(parameters[3]);
                                                parameters[4] = checkStringVariable(parameters[4]);
                                                parameters[5] = checkStringVariable(parameters[5]);
                                                parameters[6] = checkStringVariable(parameters[6]);
                                                parameters[7] = checkStringVariable(parameters[7]);
                                                parameters[8] = checkStringVariable(parameters[8]);
                                                int x = Integer.parseInt(parameters[1]);
                                                int y = Integer.parseInt(parameters[2]);
                                                int x2 = Integer.parseInt(parameters[3]);
                                                int y2 = Integer.parseInt(parameters[4]);
                                                int rx = Integer.parseInt(parameters[5]);
                                                int ry = Integer.parseInt(parameters[6]);
                                                int rx2 = Integer.parseInt(parameters[7]);
                                                int ry2 = Integer.parseInt(parameters[8]);
                                                // The 9-argument form maps the source rectangle with
                                                // corners rx,ry and rx2,ry2 onto the destination
                                                // rectangle with corners x,y and x2,y2, as
                                                // Graphics.drawImage does.
                                                frameg.drawImage(image,
                                                                 x,
                                                                 y,
                                                                 x2,
                                                                 y2,
                                                                 rx,
                                                                 ry,
                                                                 rx2,
                                                                 ry2,
                                                                 this);
                                            }
                                } else
                                    if (name.equalsIgnoreCase("setcolor")) {
                                        if (parameters.length == 3) {
                                            parameters[0] = checkStringVariable(parameters[0]);
                                            parameters[1] = checkStringVariable(parameters[1]);
                                            parameters[2] = checkStringVariable(parameters[2]);
                                            int r = Integer.parseInt(parameters[0]);
                                            int g = Integer.parseInt(parameters[1]);
                                            int b = Integer.parseInt(parameters[2]);
                                            // Sets the colour for the following drawline calls.
                                            // clear changes the same Graphics colour to the
                                            // background, so setcolor must come again after a
                                            // clear.
                                            Color color = new Color(r, g, b);
                                            frameg.setColor(color);
                                        }
                                    } else
                                        if (name.equalsIgnoreCase("drawline")) {
                                            if (parameters.length == 4) {
                                                parameters[0] = checkStringVariable(parameters[0]);
                                                parameters[1] = checkStringVariable(parameters[1]);
                                                parameters[2] = checkStringVariable(parameters[2]);
                                                parameters[3] = checkStringVariable(parameters[3]);
                                                int x = Integer.parseInt(parameters[0]);
                                                int y = Integer.parseInt(parameters[1]);
                                                ;
                                                int x2 = Integer.parseInt(parameters[2]);
                                                int y2 = Integer.parseInt(parameters[3]);
                                                ;
                                                // Draws in the current frame colour; coordinates are
                                                // relative to the component.
                                                frameg.drawLine(x, y, x2, y2);
                                            }
                                        } else
                                            if (name.equalsIgnoreCase("out")) {
                                                if (parameters.length == 1) {
                                                    // A %n argument is resolved first. If the resulting
                                                    // text starts with "#", it is then looked up in def,
                                                    // so an event parameter can name a key.
                                                    parameters[0] = checkLocalVariable(parameters[0]);
                                                    Object value = parameters[0];
                                                    if (parameters[0].startsWith("#")) {
                                                        value = def.get(parameters[0].substring(1));
                                                    }
                                                    // Prints without a newline; a missing key prints
                                                    // "null".
                                                    System.out.print(String.valueOf(value));
                                                }
                                            } else
                                                if (name.equalsIgnoreCase("end")) {
                                                    // Stops the top-level loop after this line. Within a
                                                    // cycle body it only takes effect after the cycle
                                                    // ends.
                                                    end = true;
                                                } else
                                                    if (name.equalsIgnoreCase("outln")) {
                                                        if (parameters.length == 1) {
                                                            // Same resolution as out, followed by a line break.
                                                            parameters[0] = checkLocalVariable(parameters[0]);
                                                            Object value = parameters[0];
                                                            if (parameters[0].startsWith("#")) {
                                                                value = def.get(parameters[0].substring(1));
                                                            }
                                                            System.out.println(String.valueOf(value));
                                                        }
                                                    } else
                                                        if (name.equalsIgnoreCase("ifeq")) {
                                                            // ifeq(a,b): each side is resolved like out's
                                                            // argument and then compared with equals, so "5" and
                                                            // "05" differ. A #name with no entry on the left
                                                            // throws NullPointerException.
                                                            if (parameters.length == 2) {
                                                                parameters[0] = checkLocalVariable(parameters[0]);
                                                                Object value0 = parameters[0];
                                                                if (parameters[0].startsWith("#")) {
                                                                    value0 = def.get(parameters[0].substring(1));
                                                                }
                                                                parameters[1] = checkLocalVariable(parameters[1]);
                                                                Object value1 = parameters[1];
                                                                if (parameters[1].startsWith("#")) {
                                                                    value1 = def.get(parameters[1].substring(1));
                                                                }
                                                                if (value0.equals(value1)) {
                                                                    openif++;
                                                                }
                                                            }
                                                        } else
                                                            if (name.equalsIgnoreCase("ifnull")) {
                                                                if (parameters.length == 1) {
                                                                    // A literal argument, neither #name nor %n, is
                                                                    // treated as null, so its block runs.
                                                                    if (!parameters[0].startsWith("#")
                                                                        && !parameters[0].startsWith("%")) {
                                                                        openif++;
                                                                        return;
                                                                    }
                                                                    if (parameters[0].startsWith("#")) {
                                                                        // True when def has no entry for the key; the key is
                                                                        // not lowercased.
                                                                        if (!def.containsKey(parameters[0].substring(1))) {
                                                                            openif++;
                                                                        }
                                                                    } else {
                                                                        int gap = Integer.parseInt(parameters[0].substring(1));
                                                                        // %n counts as null when the event has fewer than
                                                                        // n+1 parameters; for event "init", %1 is null.
                                                                        if (gap >= alias.length) {
                                                                            openif++;
                                                                        }
                                                                    }
                                                                }
                                                            } else
                                                                if (name.equalsIgnoreCase("if!null")) {
                                                                    // Opposite of ifnull, except that a literal argument
                                                                    // is never taken as non-null.
                                                                    if (parameters.length == 1) {
                                                                        if (parameters[0].startsWith("#")
                                                                            && def.containsKey(parameters[0].substring(1))) {
                                                                            openif++;
                                                                        } else
                                                                            if (parameters[0].startsWith("%")) {
                                                                                int gap = Integer.parseInt(parameters[0].substring(1));
                                                                                if (gap < alias.length) {
                                                                                    openif++;
                                                                                }
                                                                            }
                                                                    }
                                                                } else
                                                                    if (name.equalsIgnoreCase("ifneq")) {
                                                                        if (parameters.length == 2) {
                                                                            // ifneq: same resolution as ifeq, but the block runs
                                                                            // when the values differ.
                                                                            parameters[0] = checkLocalVariable(parameters[0]);
                                                                            Object value0 = parameters[0];
                                                                            if (parameters[0].startsWith("#")) {
                                                                                value0 = def.get(parameters[0].substring(1));
                                                                            }
                                                                            parameters[1] = checkLocalVariable(parameters[1]);
                                                                            Object value1 = parameters[1];
                                                                            if (parameters[1].startsWith("#")) {
                                                                                value1 = def.get(parameters[1].substring(1));
                                                                            }
                                                                            if (!value0.equals(value1)) {
                                                                                openif++;
                                                                            }
                                                                        }
                                                                    } else
                                                                        if (name.equalsIgnoreCase("ifminor")) {
                                                                            if (parameters.length == 2) {
                                                                                // Numeric comparison; the block runs when the first
                                                                                // value is smaller. Both values must parse as
                                                                                // integers.
                                                                                parameters[0] = checkStringVariable(parameters[0]);
                                                                                parameters[1] = checkStringVariable(parameters[1]);
                                                                                int value0 = Integer.parseInt(parameters[0]);
                                                                                int value1 = Integer.parseInt(parameters[1]);
                                                                                if (value0 < value1) {
                                                                                    openif++;
                                                                                }
                                                                            }
                                                                        } else
                                                                            if (name.equalsIgnoreCase("ifgreater")) {
                                                                                if (parameters.length == 2) {
                                                                                    // The block runs when the first value is strictly
                                                                                    // greater.
                                                                                    parameters[0] = checkStringVariable(parameters[0]);
                                                                                    parameters[1] = checkStringVariable(parameters[1]);
                                                                                    int value0 = Integer.parseInt(parameters[0]);
                                                                                    int value1 = Integer.parseInt(parameters[1]);
                                                                                    if (value0 > value1) {
                                                                                        openif++;
                                                                                    }
                                                                                }
                                                                            } else
                                                                                if (name.equalsIgnoreCase("ifinside")) {
                                                                                    // ifinside(px,py,x,y,width,height) runs its block
                                                                                    // when the point lies in the rectangle.
                                                                                    // Rectangle.contains includes the left and top edges
                                                                                    // but not the right and bottom: for area
                                                                                    // 10,10,20,20, point 29,10 is inside and 30,10 is
                                                                                    // not.
                                                                                    if (parameters.length == 6) {
                                                                                        parameters[0] = checkStringVariable(parameters[0]);
                                                                                        parameters[1] = checkStringVariable(parameters[1]);
                                                                                        parameters[2] = checkStringVariable(parameters[2]);
                                                                                        parameters[3] = checkStringVariable(parameters[3]);
                                                                                        parameters[4] = checkStringVariable(parameters[4]);
                                                                                        parameters[5] = checkStringVariable(parameters[5]);
                                                                                        int x = Integer.parseInt(parameters[0]);
                                                                                        int y = Integer.parseInt(parameters[1]);
                                                                                        int x2 = Integer.parseInt(parameters[2]);
                                                                                        int y2 = Integer.parseInt(parameters[3]);
                                                                                        int width = Integer.parseInt(parameters[4]);
                                                                                        int height = Integer.parseInt(parameters[5]);
                                                                                        Rectangle area = new Rectangle(x2,
                                                                                                                       y2,
                                                                                                                       width,
                                                                                                                       height);
                                                                                        if (area.contains(x, y)) {
                                                                                            openif++;
                                                                                        }
                                                                                    } else
                                                                                        if (parameters.length == 3) {
                                                                                            // the area comes as a single variable holding "x,y,width,height"
                                                                                            parameters[0] = checkStringVariable(parameters[0]);
                                                                                            parameters[1] = checkStringVariable(parameters[1]);
                                                                                            parameters[2] = checkStringVariable(parameters[2]);
                                                                                            int x = Integer.parseInt(parameters[0]);
                                                                                            int y = Integer.parseInt(parameters[1]);
                                                                                            // Because the script splits arguments on commas, the
                                                                                            // area has to arrive through a variable whose value
                                                                                            // is itself "x,y,width,height", for example a
                                                                                            // definition key.
                                                                                            String[] pparam = getParameters(parameters[2]);
                                                                                            // The area is ignored unless it has exactly four
                                                                                            // parts; getParameters never returns null.
                                                                                            if (pparam == null || pparam.length != 4) {
                                                                                                return;
                                                                                            }
                                                                                            int x2 = Integer.parseInt(pparam[0]);
                                                                                            int y2 = Integer.parseInt(pparam[1]);
                                                                                            int width = Integer.parseInt(pparam[2]);
                                                                                            int height = Integer.parseInt(pparam[3]);
                                                                                            Rectangle area = new Rectangle(x2,
                                                                                                                           y2,
                                                                                                                           width,
                                                                                                                           height);
                                                                                            if (area.contains(x, y)) {
                                                                                                openif++;
                                                                                            }
                                                                                        }
                                                                                } else
                                                                                    if (name.equalsIgnoreCase("mudevent")) {
                                                                                        if (parameters.length == 2) {
                                                                                            parameters[0] = checkStringVariable(parameters[0]);
                                                                                            parameters[1] = checkStringVariable(parameters[1]);
                                                                                            // Both arguments are resolved, and listeners are
                                                                                            // called synchronously on this thread, so the script
                                                                                            // resumes only after each of them returns.
                                                                                            broadcast(new MudEvent(this,
                                                                                                                   parameters[0],
                                                                                                                   parameters[1]));
                                                                                        }
                                                                                    } else
                                                                                        if (name.equalsIgnoreCase("mod")) {
                                                                                            if (parameters.length == 2) {
                                                                                                // mod stores the remainder in the first operand and
                                                                                                // keeps the sign of the dividend: -7 mod 3 gives -1.
                                                                                                // A zero divisor aborts the event.
                                                                                                int i2 = Integer.parseInt(checkStringVariable(parameters[0]));
                                                                                                int j2 = Integer.parseInt(checkStringVariable(parameters[1]));
                                                                                                int risultato = i2 % j2;
                                                                                                setStringVariable(parameters[0],
                                                                                                                  String.valueOf(risultato));
                                                                                            }
                                                                                        } else
                                                                                            if (name.equalsIgnoreCase("adds")) {
                                                                                                if (parameters.length == 2) {
                                                                                                    // String concatenation: with #s = "ab", adds(#s,cd)
                                                                                                    // stores "abcd" under s.
                                                                                                    String i2 = checkStringVariable(parameters[0]);
                                                                                                    String j2 = checkStringVariable(parameters[1]);
                                                                                                    String risultato = i2 + j2;
                                                                                                    setStringVariable(parameters[0],
                                                                                                                      risultato);
                                                                                                }
                                                                                            } else
                                                                                                if (name.equalsIgnoreCase("extract")) {
                                                                                                    if (parameters.length == 3) {
                                                                                                        parameters[1] = checkStringVariable(parameters[1]);
                                                                                                        // extract(#zip, entry, #target): the entry name is
                                                                                                        // resolved, and the target must be a #name.
                                                                                                        if (!parameters[2].startsWith("#")) {
                                                                                                            return;
                                                                                                        }
                                                                                                        try {
                                                                                                            // The first parameter must be #name of a key holding
                                                                                                            // an open ZipFile. The whole entry is read into
                                                                                                            // memory and stored under the target name. If the
                                                                                                            // entry is missing or the read fails, the target is
                                                                                                            // left as it was.
                                                                                                            byte[] data = extract(parameters[0],
                                                                                                                                  parameters[1]);
                                                                                                            def.put(parameters[2].substring(1),
                                                                                                                    data);
                                                                                                        } catch (IOException e) {
                                                                                                        }
                                                                                                    }
                                                                                                } else
                                                                                                    if (name.equalsIgnoreCase("bytearray")) {
                                                                                                        // bytearray(#data, index, #target) reads one byte
                                                                                                        // from a byte array stored in def, such as one
                                                                                                        // produced by extract, and stores it as signed
                                                                                                        // decimal text, so 0xFF becomes "-1". An index
                                                                                                        // outside the array aborts the event.
                                                                                                        if (parameters.length == 3) {
                                                                                                            parameters[1] = checkStringVariable(parameters[1]);
                                                                                                            if (!parameters[2].startsWith("#")) {
                                                                                                                return;
                                                                                                            }
                                                                                                            int gap = Integer.parseInt(parameters[1]);
                                                                                                            byte data = getByteArray(parameters[0],
                                                                                                                                     gap);
                                                                                                            def.put(parameters[2].substring(1),
                                                                                                                    String.valueOf(data));
                                                                                                        }
                                                                                                    } else
                                                                                                        if (name.equalsIgnoreCase("puthash")) {
                                                                                                            // puthash(#table, key, value): the table is created
                                                                                                            // if the key is absent or holds something other than
                                                                                                            // a Hashtable, so the first store creates it.
                                                                                                            if (parameters.length == 3) {
                                                                                                                if (!parameters[0].startsWith("#")) {
                                                                                                                    return;
                                                                                                                }
                                                                                                                parameters[1] = checkStringVariable(parameters[1]);
                                                                                                                Object value = def.get(parameters[0].substring(1));
                                                                                                                if (value == null
                                                                                                                    || !(value instanceof Hashtable)) {
                                                                                                                    value = new Hashtable();
                                                                                                                    def.put(parameters[0].substring(1),
                                                                                                                            value);
                                                                                                                }
                                                                                                                Hashtable ht = (Hashtable) value;
                                                                                                                // The value is resolved through %n and then #name,
                                                                                                                // so tables can hold images or other objects; the
                                                                                                                // key is resolved as a string.
                                                                                                                Object addValue = checkLocalVariable(parameters[2]);
                                                                                                                if (parameters[2].startsWith("#")) {
                                                                                                                    addValue = def.get(parameters[2].substring(1));
                                                                                                                }
                                                                                                                ht.put(parameters[1],
                                                                                                                       addValue);
                                                                                                            }
                                                                                                        } else
                                                                                                            if (name.equalsIgnoreCase("gethash")) {
                                                                                                                // gethash(#table, key, #target) copies the stored
                                                                                                                // object into the target, or removes the target when
                                                                                                                // nothing is found, so a later ifnull(#target) can
                                                                                                                // detect the miss.
                                                                                                                if (parameters.length == 3) {
                                                                                                                    if (!parameters[0].startsWith("#")) {
                                                                                                                        return;
                                                                                                                    }
                                                                                                                    if (!parameters[2].startsWith("#")) {
                                                                                                                        return;
                                                                                                                    }
                                                                                                                    parameters[1] = checkStringVariable(parameters[1]);
                                                                                                                    Object value = def.get(parameters[0].substring(1));
                                                                                                                    if (value == null
                                                                                                                        || !(value instanceof Hashtable)) {
                                                                                                                        // No table yet: the target is cleared, as for a missing key.
                                                                                                                        def.remove(parameters[2].substring(1));
                                                                                                                        return;
                                                                                                                    }
                                                                                                                    Hashtable ht = (Hashtable) value;
                                                                                                                    Object retValue = ht.get(parameters[1]);
                                                                                                                    if (retValue != null) {
                                                                                                                        setGlobalVariable(parameters[2],
                                                                                                                                          retValue);
                                                                                                                    } else {
                                                                                                                        def.remove(parameters[2].substring(1));
                                                                                                                    }
                                                                                                                }
                                                                                                            } else
                                                                                                                if (name.equalsIgnoreCase("execute")) {
                                                                                                                    // Resolves every argument and re-runs the whole
                                                                                                                    // behaviour with them as the new %n list.
                                                                                                                    // execute(redraw,#x) gives %0 = "redraw" and %1 =
                                                                                                                    // the value of x.
                                                                                                                    for (int k = 0; k < parameters.length; k++) {
                                                                                                                        parameters[k] = checkStringVariable(parameters[k]);
                                                                                                                    }
                                                                                                                    execute(parameters);
                                                                                                                } else
                                                                                                                    if (name.equalsIgnoreCase("random")) {
                                                                                                                        if (parameters.length == 2) {
                                                                                                                            parameters[0] = checkStringVariable(parameters[0]);
                                                                                                                            int n = Integer.parseInt(parameters[0]);
                                                                                                                            // Yields an integer from 0 to n-1, for example 0–5
                                                                                                                            // for n = 6, and stores it in the variable named by
                                                                                                                            // the second argument.
                                                                                                                            int num = (int) (r.nextDouble() * n);
                                                                                                                            setStringVariable(parameters[1],
                                                                                                                                              String.valueOf(num));
                                                                                                                        }
                                                                                                                    } else
                                                                                                                        if (name.equalsIgnoreCase("break")) {
                                                                                                                            // Clearing the flag lets the cycle loop stop, but
                                                                                                                            // only after the current pass has reached the last
                                                                                                                            // line of the body.
                                                                                                                            cycle = false;
                                                                                                                        } else
                                                                                                                            if (name.equalsIgnoreCase("restart")) {
                                                                                                                                // The cycle loop sees this after the current line
                                                                                                                                // and starts the body again from its first line.
                                                                                                                                restart = true;
                                                                                                                            } else
                                                                                                                                if (name.equalsIgnoreCase("cycle")) {
                                                                                                                                    // The caller checks this flag right after the line
                                                                                                                                    // returns and takes the block that follows as the
                                                                                                                                    // loop body.
                                                                                                                                    cycle = true;
                                                                                                                                }
    }

    /**
     * pos points just past an opening "{". The method collects lines until the matching "}", which
     * is not included, counting nested braces: for ["a()","{","b()","}","}"] it returns the first
     * four lines.
     */
    private String[] getBlock(String[] lines, int pos) {
        Vector<String> v = new Vector<String>();
        int open = 1;
        while (open > 0 && pos < lines.length) {
            if (lines[pos].equals("{")) {
                open++;
            } else
                if (lines[pos].equals("}")) {
                    open--;
                }
            if (open > 0) {
                v.addElement(lines[pos]);
            }
            pos++;
        }
        String[] array = new String[v.size()];
        int i = 0;
        Enumeration enu = v.elements();
        while (enu.hasMoreElements()) {
            array[i++] = (String) enu.nextElement();
        }
        return array;
    }

    /**
     * Runs the body in passes for as long as the cycle flag stays set. Only break clears it, so a
     * body without a reachable break repeats while this synchronized run keeps the lock.
     */
    private void cycle(String[] behaviour) {
        cycle = true;
        String line = null;
        while (cycle) {
            int i = 0;
            while (i < behaviour.length) {
                line = behaviour[i];
                parseLine(line);
                // The flag is cleared before the next pass, so one restart command causes one
                // jump.
                if (restart) {
                    i = 0;
                    restart = false;
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Fills the whole current size, which can be larger than the frame if the component has grown
     * since the first paint.
     */
    private void clear() {
        frameg.setColor(getBackground());
        frameg.fillRect(0, 0, getSize().width, getSize().height);
    }

    private void clear(int x, int y, int width, int height) {
        frameg.setColor(getBackground());
        frameg.fillRect(x, y, width, height);
    }

    /**
     * Creates the frame lazily, at the size current at the first paint, and runs initg once on it.
     * Mouse handlers wait for this, so their drawing commands find frameg set.
     */
    public void paint(Graphics g) {
        if (frame == null) {
            frame = createImage(getSize().width, getSize().height);
            frameg = frame.getGraphics();
            // execute ends with repaint, so the initg drawing appears on a later paint cycle as
            // well as in the copy below.
            execute("initg");
        }
        // The whole frame is copied at the origin, so anything the script drew appears at once.
        g.drawImage(frame, 0, 0, this);
    }

    /**
     * update = false skips Canvas.update, which clears the component with the background before
     * painting, so the frame is copied straight over. The definition is expected to contain the
     * update key.
     */
    public void update(Graphics g) {
        if (getPar("update").equalsIgnoreCase("false")) {
            paint(g);
        } else {
            super.update(g);
        }
    }

    /**
     * %n maps to the n-th event parameter, so %1 is the x coordinate for mouse events. Other
     * strings are returned unchanged, and an n past the end throws.
     */
    private String checkLocalVariable(String value) {
        if (value.startsWith("%")) {
            int id = Integer.parseInt(value.substring(1));
            value = alias[id];
        }
        return value;
    }

    /**
     * Only %n targets are written; other names are ignored, which lets setStringVariable call both
     * setters.
     */
    private void setLocalVariable(String var, String value) {
        if (var.startsWith("%")) {
            int id = Integer.parseInt(var.substring(1));
            alias[id] = value;
        }
    }

    /**
     * #name maps to the definition value through getPar, so it yields null for a missing key and
     * throws for keys holding non-String objects.
     */
    private String checkGlobalVariable(String value) {
        if (value.startsWith("#")) {
            value = getPar(value.substring(1));
        }
        return value;
    }

    /**
     * Stores any object under the name without the "#"; other names are ignored.
     */
    private void setGlobalVariable(String var, Object value) {
        if (var.startsWith("#")) {
            String id = var.substring(1);
            def.put(id, value);
        }
    }

    /**
     * The object must be a byte array, and ind must lie inside it.
     */
    private byte getByteArray(Object obj, int ind) {
        return ((byte[]) obj)[ind];
    }

    /**
     * Looks up the array stored under a #name key and reads one element.
     */
    private byte getByteArray(String var, int ind) {
        if (!var.startsWith("#")) {
            System.exit(-1);
        }
        return getByteArray(def.get(var.substring(1)), ind);
    }

    /**
     * The object must be an int array, and ind must lie inside it.
     */
    private int getIntArray(Object obj, int ind) {
        return ((int[]) obj)[ind];
    }

    /**
     * Looks up an int array stored under a #name key and reads one element.
     */
    private int getIntArray(String var, int ind) {
        if (!var.startsWith("#")) {
            System.exit(-1);
        }
        return getIntArray(def.get(var.substring(1)), ind);
    }

    /**
     * The global lookup runs first, so a definition value that itself starts with "%" is then
     * taken as an event parameter: with x = "%1", #x resolves to the first coordinate. A missing
     * #name gives null, which makes the local check throw.
     */
    private String checkStringVariable(String value) {
        value = checkGlobalVariable(value);
        value = checkLocalVariable(value);
        return value;
    }

    /**
     * Writes to whichever kind the name denotes; a literal name matches neither setter and stores
     * nothing.
     */
    private void setStringVariable(String var, String value) {
        setGlobalVariable(var, value);
        setLocalVariable(var, value);
    }

    /**
     * Reads the whole named entry from the ZipFile kept under var into memory, in 4096-byte
     * chunks. A missing entry is reported as FileNotFoundException, which the caller ignores.
     */
    private byte[] extract(String var, String entry) throws IOException {
        if (!var.startsWith("#")) {
            System.exit(-1);
        }
        ZipFile zf = (ZipFile) def.get(var.substring(1));
        ZipEntry ze = zf.getEntry(entry);
        if (ze == null) {
            throw new FileNotFoundException(entry);
        }
        InputStream is = zf.getInputStream(ze);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        int read = 0;
        // InputStream.read returns -1 at the end of the stream; a read of 0 would also end the
        // loop.
        while ((read = is.read(buff, 0, buff.length)) > 0) {
            baos.write(buff, 0, read);
        }
        is.close();
        return baos.toByteArray();
    }

    /**
     * Each mouse callback builds "eventname,x,y,modifiers". A press at 12,34 with no modifiers
     * runs "mousepressed,12,34,0", so the script finds x in %1, y in %2 and the modifiers in %3.
     */
    public void mousePressed(MouseEvent e) {
        if (frame == null) {
            return;
        }
        String x = String.valueOf(e.getX());
        String y = String.valueOf(e.getY());
        String mod = String.valueOf(e.getModifiers());
        execute("mousepressed," + x + "," + y + "," + mod);
    }

    /**
     * Same event layout as mousePressed, with the name "mousereleased".
     */
    public void mouseReleased(MouseEvent e) {
        if (frame == null) {
            return;
        }
        String x = String.valueOf(e.getX());
        String y = String.valueOf(e.getY());
        String mod = String.valueOf(e.getModifiers());
        execute("mousereleased," + x + "," + y + "," + mod);
    }

    /**
     * Same event layout, with the name "mouseentered".
     */
    public void mouseEntered(MouseEvent e) {
        if (frame == null) {
            return;
        }
        String x = String.valueOf(e.getX());
        String y = String.valueOf(e.getY());
        String mod = String.valueOf(e.getModifiers());
        execute("mouseentered," + x + "," + y + "," + mod);
    }

    /**
     * Same event layout, with the name "mouseexited".
     */
    public void mouseExited(MouseEvent e) {
        if (frame == null) {
            return;
        }
        String x = String.valueOf(e.getX());
        String y = String.valueOf(e.getY());
        String mod = String.valueOf(e.getModifiers());
        execute("mouseexited," + x + "," + y + "," + mod);
    }

    /**
     * Same event layout, with the name "mouseclicked".
     */
    public void mouseClicked(MouseEvent e) {
        if (frame == null) {
            return;
        }
        String x = String.valueOf(e.getX());
        String y = String.valueOf(e.getY());
        String mod = String.valueOf(e.getModifiers());
        execute("mouseclicked," + x + "," + y + "," + mod);
    }

    /**
     * Same event layout, with the name "mousemoved"; it is only registered when
     * mousemotionlistener is true.
     */
    public void mouseMoved(MouseEvent e) {
        if (frame == null) {
            return;
        }
        String x = String.valueOf(e.getX());
        String y = String.valueOf(e.getY());
        String mod = String.valueOf(e.getModifiers());
        execute("mousemoved," + x + "," + y + "," + mod);
    }

    /**
     * Same event layout, with the name "mousedragged".
     */
    public void mouseDragged(MouseEvent e) {
        if (frame == null) {
            return;
        }
        String x = String.valueOf(e.getX());
        String y = String.valueOf(e.getY());
        String mod = String.valueOf(e.getModifiers());
        execute("mousedragged," + x + "," + y + "," + mod);
    }

    /**
     * Listeners are kept in registration order, and adding the same one twice makes it receive
     * each event twice.
     */
    public void addMudListener(MudListener toAdd) {
        mListeners.addElement(toAdd);
    }

    public void removeMudListener(MudListener toRemove) {
        mListeners.removeElement(toRemove);
    }

    /**
     * Called only by the mudevent command, on the thread running the script.
     */
    private void broadcast(MudEvent e) {
        Enumeration enu = mListeners.elements();
        while (enu.hasMoreElements()) {
            MudListener ml = (MudListener) enu.nextElement();
            ml.mudEvent(e);
        }
    }

    /**
     * Overrides Component.getName with the lowercased "name" definition key, or "anonymous" when
     * it is absent; the error messages in execute use the same key.
     */
    public String getName() {
        Object obj = def.get("name");
        if (obj != null) {
            return (String) obj;
        } else {
            return "anonymous";
        }
    }

    /**
     * Lets other code draw a region of an image onto the off-screen frame, bypassing the script,
     * and schedules a repaint. It needs frameg, so it can only be used after the first paint.
     */
    public void drawImage(Image img,
                          int dx1,
                          int dy1,
                          int dx2,
                          int dy2,
                          int sx1,
                          int sy1,
                          int sx2,
                          int sy2,
                          ImageObserver observer) {
        frameg.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
        repaint();
    }
}

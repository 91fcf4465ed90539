/*
 * Shows an AWT window that draws a scene from text commands and lets the user click and drag
 * sprites on it, reporting clicks, drags and dialog answers to registered listeners. command
 * splits a script into op(args) calls that execute runs: drawing commands paint into a static
 * layer and are recorded in frame, so paint can replay them on any full redraw, while sprites are
 * kept in an ordered list and painted over that layer. Positions are in thousandths of a drawing
 * area that paint sizes from the window, optionally keeping the configured aspect ratio. A timer
 * thread animates queued events and turns interaction off while they run. It shares with the mouse
 * handlers and paint a dirty region guarded by glock, and several image commands sent before the
 * first paint wait on that lock until paint has created the buffers.
 */
import it.evdator.client.ErrLogger;
import it.evdator.client.awt.ImageHandler;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The window is its own mouse listener; the constructor registers it for press, release and drag
 * handling.
 */
public class VisualModule extends Frame implements MouseListener, MouseMotionListener
{
    /**
     * Set only by main; when true, bcast also prints each event to standard output.
     */
    private boolean application;
    private TheGate mudAnchor;
    private long lastDraw;
    /**
     * Maps each loaded image to the sprites showing it; sprite and bsprite add entries, and serase
     * removes them, dropping an image whose list becomes empty.
     */
    private Hashtable<Image, Vector<Sprite>> icorr;
    /**
     * Letters enabling module options, tested with indexOf: 'c' for clicks on empty space, 'p' for
     * proportional scaling and 'x' for closeEnable.
     */
    private String flag;
    private boolean waiting;
    /**
     * True while drawString runs, so imageUpdate skips its sprite walk during text drawing.
     */
    private boolean writing;
    private Vector<ModuleListener> listeners;
    private String name;
    /**
     * Configured width and height; they set the initial window size and, with the 'p' flag, the
     * aspect ratio that paint keeps.
     */
    private int cx;
    private int cy;
    /**
     * Configuration keys other than nome, cx, cy and flag, each mapping a name used in commands to
     * the image path handed to ImageHandler.
     */
    private Hashtable<String, String> corrs;
    /**
     * Guards the dirty region fields and signals, through wait and notify, that paint has created
     * the buffers.
     */
    private Object glock;
    /**
     * Composite buffer holding the static layer plus sprites, copied to the screen at the inset
     * offset on every paint.
     */
    private Graphics offg;
    private Image offi;
    /**
     * Static layer that drawing commands paint into; paint copies it under the sprites.
     */
    private Image fl;
    private Graphics flg;
    /**
     * Drawing area in pixels, the basis of every thousandths conversion; zero until the first
     * paint.
     */
    private int iw;
    private int ih;
    /**
     * Width and height of the image last measured in drawString or in a nine-argument draw.
     */
    private int aw;
    private int ah;
    /**
     * Frame insets, read on the first paint (-1 until then) and used to offset the buffer on
     * screen and to shift mouse coordinates into it.
     */
    private int insx;
    private int insy;
    /**
     * Recorded drawing commands, each followed by ';', replayed by frameRedo on every full redraw.
     */
    private String frame;
    /**
     * False when the static layer must be rebuilt on the next paint.
     */
    private boolean framedone;
    /**
     * Sprites in drawing order; later elements are painted on top and are found first by both
     * getSprite searches.
     */
    private Vector<Sprite> sprites;
    /**
     * Set when sprite positions change, so the next paint redraws the dirty region.
     */
    private boolean spriteChanged;
    /**
     * Sprite being pressed or dragged; null between mouse gestures.
     */
    private Sprite ssprite;
    /**
     * Offset from the pointer to the grabbed sprite's location, in thousandths, so a drag keeps
     * the point where the sprite was grabbed.
     */
    private int dx;
    private int dy;
    /**
     * Location of the grabbed sprite at press time, or the pressed point when the empty area is
     * clicked; the reference for click tolerance and for cancelDrag.
     */
    private int ox;
    private int oy;
    /**
     * Volatile because the timer thread, the event thread and callers of command all read and
     * write it; false blocks mouse input and makes remembered commands wait.
     */
    private volatile boolean interaction;
    /**
     * Image drawn first on each full redraw; when null the static layer is cleared instead.
     */
    private Image background;
    private VisualModuleTimer vmt;
    /**
     * Dirty region in thousandths, stored as corner coordinates; ux1 at or below -1000 means no
     * region is pending.
     */
    private int ux1;
    private int uy1;
    private int ux2;
    private int uy2;
    /**
     * Milliseconds spent in drawString, summed over all calls.
     */
    private long dsc;
    
    public VisualModule(final String config) {
        this.application = false;
        this.lastDraw = -1L;
        this.icorr = new Hashtable<Image, Vector<Sprite>>();
        this.flag = "";
        this.waiting = false;
        this.writing = false;
        this.listeners = new Vector<ModuleListener>();
        this.corrs = new Hashtable<String, String>();
        this.glock = new Object();
        this.insx = -1;
        this.insy = -1;
        this.frame = "";
        this.framedone = true;
        this.sprites = new Vector<Sprite>();
        this.spriteChanged = false;
        this.interaction = true;
        this.ux1 = -1000;
        this.uy1 = -1;
        this.ux2 = -1;
        this.uy2 = -1;
        // The timer thread starts before parsing; finding no events queued, it sets interaction to
        // true and waits.
        this.vmt = new VisualModuleTimer();
        this.vmt.start();
        // Parsing must come first, because the title and size below read name, cx and cy from it;
        // a malformed cx or cy makes Integer.parseInt throw out of the constructor.
        this.parse(config);
        this.setTitle(this.name);
        // The window is sized here but not shown; a vis() command shows it.
        this.setSize(this.cx, this.cy);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
    }
    
    private void setCorr(final String key, final String value) {
        this.corrs.put(key, value);
    }
    
    /**
     * Returns null for an unknown key; drawing commands then skip the image.
     */
    private String getCorr(final String key) {
        if (this.corrs.containsKey(key)) {
            return this.corrs.get(key);
        }
        return null;
    }
    
    /**
     * Tokens split at ';', newline and CR, each as key=value with keys matched ignoring case:
     * "nome=Map;cx=800;cy=600;flag=cp;wall=img/wall.gif" gives name Map, size 800 by 600, flags c
     * and p, and a correspondence from wall to img/wall.gif.
     */
    private void parse(final String config) {
        final StringTokenizer st = new StringTokenizer(config, ";\n\r");
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            final int index = token.indexOf("=");
            // Tokens with no '=' or starting with '=' are skipped; the value is everything after
            // the first '=', so it may contain further '=' signs.
            if (index > 0) {
                final String key = token.substring(0, index);
                final String value = token.substring(index + 1);
                if (key.equalsIgnoreCase("nome")) {
                    this.name = value;
                }
                else if (key.equalsIgnoreCase("cx")) {
                    this.cx = Integer.parseInt(value);
                }
                else if (key.equalsIgnoreCase("cy")) {
                    this.cy = Integer.parseInt(value);
                }
                else if (key.equalsIgnoreCase("flag")) {
                    this.flag = value;
                }
                else {
                    this.setCorr(key, value);
                }
            }
        }
    }
    
    /**
     * Replays the record with remember false, so the commands are neither recorded again nor made
     * to wait for interaction.
     */
    public void frameRedo() {
        this.command(this.frame, false);
    }
    
    /**
     * Example: "line(0,0,1000,1000);color(255,0,0)" runs two commands. A command without a '('
     * after at least one character, or without a ')', is skipped silently; StringTokenizer drops
     * empty tokens, so "f(a,,b)" gets two parameters.
     */
    public void command(final String what, final boolean remember) {
        final StringTokenizer st = new StringTokenizer(what, ";\n\r");
        while (st.hasMoreTokens()) {
            final String command = st.nextToken();
            final int sp = command.indexOf("(");
            if (sp > 0) {
                final String operator = command.substring(0, sp);
                final int ep = command.indexOf(")");
                if (ep > 0) {
                    // The arguments end at the first ')'; any text after it is ignored here but
                    // stays in the recorded command.
                    final String args = command.substring(sp + 1, ep);
                    final StringTokenizer parameters = new StringTokenizer(args, ",");
                    final int np = parameters.countTokens();
                    final String[] par = new String[np];
                    int i = 0;
                    while (i < np) {
                        par[i] = parameters.nextToken();
                        ++i;
                    }
                    // Remembered commands other than event block here, polling, until interaction
                    // is back on, for instance until the timer thread has finished every queued
                    // event.
                    if (!operator.equals("event") && remember) {
                        this.waitInteraction();
                    }
                    this.execute(command, operator, par, remember);
                }
            }
        }
    }
    
    /**
     * Polls every 100 ms and ignores interrupts; returns at once when interaction is already on.
     */
    private void waitInteraction() {
        this.ah = this.aw = 0;
        while (!this.interaction) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {}
        }
    }
    
    // Coordinates in commands are expressed in thousandths of the drawing area.
    private void execute(final String what, final String operator, final String[] args, boolean remember) {
        // Dispatches on operator name and argument count. A pair that matches no branch does
        // nothing but is still recorded when remember is true; branches whose effect must not be
        // replayed (sprites, dialogs, events, frame itself) clear remember.
        if (operator.equals("vis")) {
            this.setVisible(true);
        }
        else if (operator.equals("invis")) {
            this.setVisible(false);
        }
        else if (operator.equals("frame")) {
            // Starts a new recording: the old record is dropped and the next paint rebuilds the
            // static layer, while frame itself is not recorded.
            remember = false;
            this.frame = "";
            this.framedone = false;
        }
        else if (operator.equals("csprite")) {
            // Removes every sprite from the drawing list; the change shows on the next full
            // redraw.
            this.sprites.removeAllElements();
        }
        else if (operator.equals("title") && args.length == 1) {
            // Example: title(Main_Hall) sets the title "Main Hall".
            this.setTitle(args[0].replace('_', ' '));
        }
        else if (operator.equals("berase")) {
            // Later full redraws clear the static layer instead of drawing a background.
            this.background = null;
        }
        else if (operator.equals("update")) {
            // Forces the next paint to rebuild the static layer and replay the record.
            this.framedone = false;
            this.repaint();
        }
        else if (operator.equals("message") && args.length == 2) {
            // The dialogs are modal, so their constructors return only after the dialog closes;
            // interaction stays off for that time, and the command is never recorded so a replay
            // doesn't reopen it.
            remember = false;
            this.setInteraction(false);
            new MessageDialog(this, args[0], args[1]);
            this.setInteraction(true);
        }
        else if (operator.equals("question") && args.length == 2) {
            remember = false;
            this.setInteraction(false);
            new AnswerDialog(this, args[0], args[1]);
            this.setInteraction(true);
        }
        else if (operator.equals("choice") && args.length > 2) {
            remember = false;
            this.setInteraction(false);
            // Example: choice(Pick,Which one?,red,green) offers the buttons red and green.
            final String[] options = new String[args.length - 2];
            for (int i = 2; i < args.length; ++i) {
                options[i - 2] = args[i];
            }
            new ChoiceDialog(this, args[0], args[1], options);
            this.setInteraction(true);
        }
        else if (operator.equals("color") && args.length == 3) {
            // Sets the colour of the static layer's graphics; being recorded in order, it gives
            // replayed shapes after it the same colour.
            final int red = Integer.parseInt(args[0]);
            final int green = Integer.parseInt(args[1]);
            final int blue = Integer.parseInt(args[2]);
            this.flg.setColor(new Color(red, green, blue));
        }
        else if (operator.equals("line") && args.length == 4) {
            // Example: with iw 640 an argument of 500 gives 640 * 500 / 1000 = 320 pixels;
            // multiplying before dividing keeps integer division from losing the fraction early.
            final int x1 = this.iw * Integer.parseInt(args[0]) / 1000;
            final int y1 = this.ih * Integer.parseInt(args[1]) / 1000;
            final int x2 = this.iw * Integer.parseInt(args[2]) / 1000;
            final int y2 = this.ih * Integer.parseInt(args[3]) / 1000;
            this.flg.drawLine(x1, y1, x2, y2);
        }
        else if (operator.equals("rectangle") && args.length == 5) {
            // Draws times nested outlines, each 1 pixel further in on every side: x 10, y 10, size
            // 100 by 50 and times 3 draw (10,10,100,50), (11,11,98,48) and (12,12,96,46).
            int x = this.iw * Integer.parseInt(args[0]) / 1000;
            int y = this.ih * Integer.parseInt(args[1]) / 1000;
            int dx = this.iw * Integer.parseInt(args[2]) / 1000;
            int dy = this.ih * Integer.parseInt(args[3]) / 1000;
            final int times = Integer.parseInt(args[4]);
            for (int j = 0; j < times; ++j) {
                this.flg.drawRect(x, y, dx, dy);
                ++x;
                ++y;
                dx -= 2;
                dy -= 2;
            }
        }
        else if (operator.equals("rectangle") && args.length == 3) {
            // The outline follows the named sprite's bounds, which are in thousandths.
            final Sprite s = this.getSprite(args[0]);
            int x = s.getLocation().x;
            int y = s.getLocation().y;
            int dx = s.getSize().width;
            int dy = s.getSize().height;
            final int times = Integer.parseInt(args[1]);
            final String pixs = args[2];
            // With "s" the command is recorded as given, so each replay reads the sprite's bounds
            // afresh; otherwise the bounds are fixed now by recording the five-argument form
            // through the recursive call instead of this one.
            if (pixs.equals("s")) {
                int px = this.iw * x / 1000;
                int py = this.ih * y / 1000;
                int pdx = this.iw * dx / 1000;
                int pdy = this.ih * dy / 1000;
                for (int k = 0; k < times; ++k) {
                    this.flg.drawRect(px, py, pdx, pdy);
                    ++px;
                    ++py;
                    pdx -= 2;
                    pdy -= 2;
                }
            }
            else {
                this.execute("rectangle(" + x + "," + y + "," + dx + "," + dy + "," + times + ")", "rectangle", new String[] { String.valueOf(x), String.valueOf(y), String.valueOf(dx), String.valueOf(dy), String.valueOf(times) }, remember);
                remember = false;
            }
        }
        else if (operator.equals("string") && args.length == 7) {
            this.drawString(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]), args[6]);
        }
        else if (operator.equals("draw") && args.length == 1) {
            // The one-argument draw puts the image at its own size at the top left.
            final String corr = this.getCorr(args[0]);
            if (corr != null) {
                final Image img = ImageHandler.getInstance().getImage(corr);
                // Blocks until paint has created the buffers; before that flg would still be null.
                if (this.offg == null) {
                    this.waitGraphics();
                }
                this.flg.drawImage(img, 0, 0, this);
            }
        }
        else if (operator.equals("draw") && args.length == 5) {
            final String corr = this.getCorr(args[0]);
            if (corr != null) {
                final Image img = ImageHandler.getInstance().getImage(corr);
                if (this.offg == null) {
                    this.waitGraphics();
                }
                // The five-argument draw scales the image into the box given as x, y, width and
                // height in thousandths.
                int x = this.iw * Integer.parseInt(args[1]) / 1000;
                int y = this.ih * Integer.parseInt(args[2]) / 1000;
                final int dx = this.iw * Integer.parseInt(args[3]) / 1000;
                final int dy = this.ih * Integer.parseInt(args[4]) / 1000;
                this.flg.drawImage(img, x, y, dx, dy, this);
            }
        }
        else if (operator.equals("draw") && args.length == 9) {
            final String corr = this.getCorr(args[0]);
            if (corr != null) {
                final Image img = ImageHandler.getInstance().getImage(corr);
                // The source rectangle is in thousandths of the image's own size: on a 200 by 100
                // image, arguments 500,0,1000,1000 select x 100 to 200 and y 0 to 100, the right
                // half.
                this.aw = img.getWidth(this);
                this.ah = img.getHeight(this);
                int dx1 = this.iw * Integer.parseInt(args[1]) / 1000;
                int dy1 = this.ih * Integer.parseInt(args[2]) / 1000;
                final int dx2 = this.iw * Integer.parseInt(args[3]) / 1000;
                final int dy2 = this.ih * Integer.parseInt(args[4]) / 1000;
                final int sx1 = this.aw * Integer.parseInt(args[5]) / 1000;
                final int sy1 = this.ah * Integer.parseInt(args[6]) / 1000;
                final int sx2 = this.aw * Integer.parseInt(args[7]) / 1000;
                final int sy2 = this.ah * Integer.parseInt(args[8]) / 1000;
                // Before the first paint there is no buffer yet. The command is still recorded, and
                // paint replays it then; waiting here would hang the event thread.
                if (this.flg != null) {
                    this.flg.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, this);
                }
            }
        }
        else if (operator.equals("fdraw") && args.length == 1) {
            // fdraw stretches the image over the whole drawing area.
            final String corr = this.getCorr(args[0]);
            if (corr != null) {
                final Image img = ImageHandler.getInstance().getImage(corr);
                if (this.offg == null) {
                    this.waitGraphics();
                }
                this.flg.drawImage(img, 0, 0, this.iw, this.ih, this);
            }
        }
        else if (operator.equals("bdraw") && args.length == 1) {
            final String corr = this.getCorr(args[0]);
            if (corr != null) {
                final Image img = ImageHandler.getInstance().getImage(corr);
                // bdraw also keeps the image as background, so each full redraw starts from it.
                this.background = img;
                if (this.offg == null) {
                    this.waitGraphics();
                }
                this.flg.drawImage(img, 0, 0, this.iw, this.ih, this);
            }
        }
        else if (operator.equals("serase") && args.length == 1) {
            remember = false;
            // Removes the sprite from its image's list in icorr, dropping that entry when it
            // empties, then from the drawing list.
            final Sprite s = this.getSprite(args[0]);
            final String corr = this.getCorr(s.getImage());
            final Image img = ImageHandler.getInstance().getImage(corr);
            if (this.icorr.containsKey(img)) {
                final Vector<Sprite> svec = this.icorr.get(img);
                svec.removeElement(s);
                if (svec.isEmpty()) {
                    this.icorr.remove(img);
                }
            }
            this.sprites.removeElement(s);
        }
        else if (operator.equals("svinc") && args.length == 6) {
            remember = false;
            final Sprite s = this.getSprite(args[0]);
            // An unknown kind leaves NESSUNO; the two points come from arguments 2 to 5.
            int vin = Sprite.NESSUNO;
            if (args[1].equalsIgnoreCase("lin")) {
                vin = Sprite.RETTA;
            }
            else if (args[1].equalsIgnoreCase("dia")) {
                vin = Sprite.DIAGONALE;
            }
            else if (args[1].equalsIgnoreCase("qua")) {
                vin = Sprite.QUADRATO;
            }
            else if (args[1].equalsIgnoreCase("cer")) {
                vin = Sprite.CERCHIO;
            }
            s.setVincolo(vin, new Point(Integer.parseInt(args[2]), Integer.parseInt(args[3])), new Point(Integer.parseInt(args[4]), Integer.parseInt(args[5])));
        }
        else if (operator.equals("bsprite") && args.length >= 8) {
            // Arguments: sprite name, image key, a value passed on to Sprite, location x and y,
            // width and height, then with nine arguments an insertion index in args[7] before the
            // final constructor value. Nothing happens when the image key is unknown.
            remember = false;
            final String corr = this.getCorr(args[1]);
            if (corr != null) {
                final Image img = ImageHandler.getInstance().getImage(corr);
                final int ix = Integer.parseInt(args[3]);
                final int iy = Integer.parseInt(args[4]);
                final int idx = Integer.parseInt(args[5]);
                final int idy = Integer.parseInt(args[6]);
                if (args.length == 8) {
                    final Sprite s = new Sprite(args[0], args[1], args[2], ix, iy, idx, idy, args[7]);
                    if (this.icorr.containsKey(img)) {
                        this.icorr.get(img).addElement(s);
                    }
                    else {
                        final Vector<Sprite> svec = new Vector<Sprite>();
                        svec.addElement(s);
                        this.icorr.put(img, svec);
                    }
                    this.sprites.addElement(s);
                }
                else if (args.length == 9) {
                    final Sprite s = new Sprite(args[0], args[1], args[2], ix, iy, idx, idy, args[8]);
                    if (this.icorr.containsKey(img)) {
                        this.icorr.get(img).addElement(s);
                    }
                    else {
                        final Vector<Sprite> svec = new Vector<Sprite>();
                        svec.addElement(s);
                        this.icorr.put(img, svec);
                    }
                    // insertElementAt throws when the index exceeds the list size; index 0 puts
                    // the sprite at the bottom of the drawing order.
                    this.sprites.insertElementAt(s, Integer.parseInt(args[7]));
                }
            }
        }
        else if (operator.equals("sprite") && args.length >= 7) {
            remember = false;
            final String corr = this.getCorr(args[1]);
            if (corr != null) {
                final Image img = ImageHandler.getInstance().getImage(corr);
                final int ix = Integer.parseInt(args[3]);
                final int iy = Integer.parseInt(args[4]);
                final int idx = Integer.parseInt(args[5]);
                final int idy = Integer.parseInt(args[6]);
                // Like bsprite without the final constructor value; an eighth argument is the
                // insertion index.
                final Sprite s = new Sprite(args[0], args[1], args[2], ix, iy, idx, idy);
                if (this.icorr.containsKey(img)) {
                    this.icorr.get(img).addElement(s);
                }
                else {
                    final Vector<Sprite> svec = new Vector<Sprite>();
                    svec.addElement(s);
                    this.icorr.put(img, svec);
                }
                if (args.length == 7) {
                    this.sprites.addElement(s);
                }
                else if (args.length == 8) {
                    this.sprites.insertElementAt(s, Integer.parseInt(args[7]));
                }
            }
        }
        else if (operator.equals("simage") && args.length == 2) {
            remember = false;
            final String corr = this.getCorr(args[1]);
            final Sprite s = this.getSprite(args[0]);
            // The sprite keeps the image key, not the resolved path, so later draws look it up in
            // corrs again.
            if (s != null && corr != null) {
                s.setImage(args[1]);
            }
        }
        else if (operator.equals("waitinteraction")) {
            // Waits for interaction even when remember is false.
            this.waitInteraction();
        }
        else if (operator.equals("event") && args.length == 8) {
            // Arguments: event name, sprite name, type, duration in ms, then start x, y and end x,
            // y as centers in thousandths; a start x at or below -1000 with type move starts from
            // where the sprite is.
            remember = false;
            final String name = args[0];
            final String spriteName = args[1];
            final String type = args[2];
            long duration = Integer.parseInt(args[3]);
            int sx = Integer.parseInt(args[4]);
            int sy = Integer.parseInt(args[5]);
            int ex = Integer.parseInt(args[6]);
            int ey = Integer.parseInt(args[7]);
            final Sprite s = this.getSprite(spriteName);
            s.setAnimating(true);
            // The current position is taken as the center, as the coordinates given are.
            if (sx <= -1000 && type.equals("move")) {
                sx = s.getLocation().x + s.getSize().width / 2;
                sy = s.getLocation().y + s.getSize().height / 2;
            }
            // Example: a sprite at (400,300) sized 100 by 50 with
            // event(e,s,move,1000,-1000,0,600,500) gets start center (450,325), which becomes
            // location (400,300), and end (600,500), which becomes location (550,475).
            sx -= s.getSize().width / 2;
            sy -= s.getSize().height / 2;
            ex -= s.getSize().width / 2;
            ey -= s.getSize().height / 2;
            // Interaction stays off until the timer finds its queue empty again.
            this.setInteraction(false);
            // The start time is set by the timer thread when it first handles the event.
            final VisualModuleEvent vme = new VisualModuleEvent(name, type, spriteName, -1L, duration, sx, sy, ex, ey);
            this.vmt.addEvent(vme);
        }
        else if (operator.equals("smove") && args.length == 3) {
            // smove takes the new center: with a 100 by 50 sprite, smove(s,500,500) puts its
            // location at (450,475). Nothing repaints here; the change shows on the next paint.
            final Sprite s = this.getSprite(args[0]);
            if (s == null) {
                return;
            }
            this.spriteChanged = true;
            s.setLocation(Integer.parseInt(args[1]) - s.getSize().width / 2, Integer.parseInt(args[2]) - s.getSize().height / 2);
        }
        else if (operator.equals("sbounds") && args.length == 5) {
            final Sprite s = this.getSprite(args[0]);
            if (s == null) {
                return;
            }
            this.spriteChanged = true;
            // sbounds sets location and size directly, in thousandths.
            s.setBounds(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        }
        // The raw command text is appended with ';' so frameRedo can split it again.
        if (remember) {
            this.frame = this.frame + what + ";";
        }
    }
    
    /**
     * Restores one sprite's area: clips g to its pixel rectangle, redraws the static layer there
     * and then all sprites over it in list order.
     */
    public void updateSprite(final Graphics g, final Sprite s) {
        final int x = s.getLocation().x * this.iw / 1000;
        final int y = s.getLocation().y * this.ih / 1000;
        // Width and height are taken as end minus start, so both corners round the same way as the
        // sprite's drawn corners.
        g.setClip(x, y, x + s.getSize().width * this.iw / 1000 - x, y + s.getSize().height * this.ih / 1000 - y);
        g.drawImage(this.fl, 0, 0, this.iw, this.ih, this);
        for (int l = 0; l < this.sprites.size(); ++l) {
            final Sprite ss = this.sprites.elementAt(l);
            final String corr = this.getCorr(ss.getImage());
            if (corr != null) {
                g.drawImage(ImageHandler.getInstance().getImage(corr), this.iw * ss.getLocation().x / 1000, this.ih * ss.getLocation().y / 1000, this.iw * ss.getSize().width / 1000, this.ih * ss.getSize().height / 1000, this);
            }
        }
        // Resets the composite buffer's clip to the whole area.
        this.offg.setClip(0, 0, this.iw, this.ih);
    }
    
    public void drawSprites(final Graphics g) {
        // When a dirty region is pending and the static layer is current, drawing is clipped to
        // that region.
        if (this.ux1 > -1000 && this.framedone) {
            // Example: region (400,300)-(550,500) with iw 800 and ih 600 gives pixels (320,180) to
            // (440,300).
            final int x1 = this.ux1 * this.iw / 1000;
            final int y1 = this.uy1 * this.ih / 1000;
            final int x2 = this.ux2 * this.iw / 1000;
            final int y2 = this.uy2 * this.ih / 1000;
            this.offg.setClip(x1, y1, x2 - x1, y2 - y1);
        }
        // Drawn in list order, so later sprites cover earlier ones; sprites whose image key is
        // unknown are skipped.
        for (int l = 0; l < this.sprites.size(); ++l) {
            final Sprite s = this.sprites.elementAt(l);
            final String corr = this.getCorr(s.getImage());
            if (corr != null) {
                g.drawImage(ImageHandler.getInstance().getImage(corr), this.iw * s.getLocation().x / 1000, this.ih * s.getLocation().y / 1000, this.iw * s.getSize().width / 1000, this.ih * s.getSize().height / 1000, this);
            }
        }
        // The clip goes back to the whole area and the sprites count as drawn.
        this.offg.setClip(0, 0, this.iw, this.ih);
        this.spriteChanged = false;
    }
    
    /**
     * Wakes a thread blocked in waitGraphics once paint has created the buffers.
     */
    private void notifyGraphics() {
        synchronized (this.glock) {
            this.glock.notify();
        }
    }
    
    /**
     * Returns at once when the buffers exist; otherwise waits on glock for notifyGraphics, and any
     * exception ends the wait.
     */
    private void waitGraphics() {
        synchronized (this.glock) {
            try {
                if (this.offg == null) {
                    this.glock.wait();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Overrides update so the window is not cleared before paint; the whole area comes from the
     * buffer.
     */
    public void update(final Graphics g) {
        this.paint(g);
    }
    
    public void paint(final Graphics g) {
        // Insets are read once, on the first paint.
        if (this.insx < 0) {
            this.insx = this.getInsets().left;
            this.insy = this.getInsets().top;
        }
        // Buffers are made on the first paint and again whenever the window size no longer equals
        // drawing area plus insets.
        if (this.offi == null || this.iw + this.insx != this.getSize().width || this.ih + this.insy != this.getSize().height) {
            if (this.propEnable()) {
                // With 'p' the area keeps the cx:cy ratio at the smaller of the two scale factors:
                // cx 800 and cy 600 in a 1000 by 600 window give 1.25 and 1.0, so 1.0 wins and the
                // area is 800 by 600.
                double factor = (double) this.getSize().width / this.cx;
                final double yfactor = (double) this.getSize().height / this.cy;
                if (factor > yfactor) {
                    factor = yfactor;
                }
                this.iw = (int)(factor * this.cx);
                this.ih = (int)(factor * this.cy);
            }
            else {
                this.iw = this.getSize().width;
                this.ih = this.getSize().height;
            }
            // The window is resized to fit the area exactly, so the next paint's size test passes.
            this.setSize(this.iw + this.insx, this.ih + this.insy);
            this.offi = this.createImage(this.iw, this.ih);
            this.offg = this.offi.getGraphics();
            this.fl = this.createImage(this.iw, this.ih);
            this.flg = this.fl.getGraphics();
            // Wakes a command thread waiting in waitGraphics; the static layer must be rebuilt
            // because the new buffers are empty.
            this.notifyGraphics();
            this.framedone = false;
        }
        // A full redraw: background, or a clear buffer without one, then the recorded frame, then
        // all sprites. Any pending sprite-only update is already covered.
        if (!this.framedone) {
            if (this.background != null) {
                this.flg.drawImage(this.background, 0, 0, this.iw, this.ih, this);
            }
            else {
                this.flg.clearRect(0, 0, this.iw, this.ih);
            }
            this.frameRedo();
            this.offg.drawImage(this.fl, 0, 0, this.iw, this.ih, this);
            this.drawSprites(this.offg);
            this.spriteChanged = false;
        }
        // Sprite-only update, under glock so the timer or a drag can't change the region midway:
        // the dirty part of the static layer is copied 1:1 over the composite and the sprites are
        // redrawn clipped to it; with no region the whole layer is copied.
        if (this.spriteChanged) {
            synchronized (this.glock) {
                if (this.ux1 > -1000) {
                    final int x1 = this.ux1 * this.iw / 1000;
                    final int y1 = this.uy1 * this.ih / 1000;
                    final int x2 = this.ux2 * this.iw / 1000;
                    final int y2 = this.uy2 * this.ih / 1000;
                    this.offg.drawImage(this.fl, x1, y1, x2, y2, x1, y1, x2, y2, this);
                    this.drawSprites(this.offg);
                }
                else {
                    this.offg.drawImage(this.fl, 0, 0, this);
                    this.drawSprites(this.offg);
                }
                // The region is used up; further moves start a new one.
                this.clearClip();
            }
        }
        this.framedone = true;
        this.spriteChanged = false;
        // Drawn at the insets so the area sits inside the frame's borders.
        g.drawImage(this.offi, this.insx, this.insy, this);
    }
    
    /**
     * Searches from the top of the drawing order, so with duplicate names the topmost sprite wins;
     * returns null when none matches.
     */
    public Sprite getSprite(final String nome) {
        for (int l = this.sprites.size() - 1; l >= 0; --l) {
            final Sprite s = this.sprites.elementAt(l);
            if (s.getName().equals(nome)) {
                return s;
            }
        }
        return null;
    }
    
    /**
     * Hit test in thousandths. A drag-enabled sprite under the point is returned at once,
     * otherwise the topmost click-enabled one; sprites with neither are ignored. Example: with
     * click-only A above drag-enabled B and both hit, B is returned.
     */
    public Sprite getSprite(final int x, final int y) {
        Sprite rc = null;
        for (int l = this.sprites.size() - 1; l >= 0; --l) {
            final Sprite s = this.sprites.elementAt(l);
            if (s.contains(x, y)) {
                if (s.clickEnable() && rc == null) {
                    rc = s;
                }
                if (s.dragEnable()) {
                    return s;
                }
            }
        }
        return rc;
    }
    
    public void mouseClicked(final MouseEvent me) {
    }
    
    public void mousePressed(final MouseEvent me) {
        if (!this.interaction) {
            return;
        }
        // Pixel to thousandths: with insx 4 and iw 640, x 324 gives (324 - 4) * 1000 / 640 = 500.
        int x = me.getX() - this.insx;
        int y = me.getY() - this.insy;
        x = x * 1000 / this.iw;
        y = y * 1000 / this.ih;
        final Sprite s = this.getSprite(x, y);
        // The grabbed sprite moves to the end of the list, so it paints on top and is found first
        // by later hit tests.
        if (s != null) {
            this.sprites.removeElement(s);
            this.sprites.addElement(s);
            this.ssprite = s;
            final Point p = s.getLocation();
            this.ox = p.x;
            this.oy = p.y;
            this.dx = p.x - x;
            this.dy = p.y - y;
        }
        else if (s == null && this.clickEnable()) {
            // For a press on empty space the pressed point is the reference for the release test.
            this.ox = x;
            this.oy = y;
        }
    }
    
    public void mouseReleased(final MouseEvent me) {
        if (!this.interaction) {
            return;
        }
        int x = me.getX() - this.insx;
        int y = me.getY() - this.insy;
        // For a sprite, adding dx turns the pointer into the sprite's location, comparable with
        // ox; after each sprite release dx is zero again.
        x = this.dx + x * 1000 / this.iw;
        y = this.dy + y * 1000 / this.ih;
        if (this.ssprite == null && this.clickEnable()) {
            // A module click needs the release within 1 unit of the press on each axis and is
            // reported with the source "_module".
            if (Math.abs(x - this.ox) < 2 && Math.abs(y - this.oy) < 2) {
                this.bcast("click", "_module", "(" + x + "," + y + ")");
                return;
            }
        }
        else {
            if (this.ssprite == null) {
                return;
            }
            final Dimension size = this.ssprite.getSize();
            final int mx = x + size.width / 2;
            final int my = y + size.height / 2;
            // A move under 3 units on both axes counts as a click, reported at the sprite's
            // center; a sprite with a command also sends it through the anchor when one is set.
            if (this.ssprite.clickEnable() && Math.abs(x - this.ox) < 3 && Math.abs(y - this.oy) < 3) {
                this.bcast("click", this.ssprite.getName(), "(" + mx + "," + my + ")");
                if (this.ssprite.getCommand() != null && this.mudAnchor != null) {
                    this.mudAnchor.sendCommand(this.ssprite.getCommand(), false);
                }
            }
            // Any movement of a drag-enabled sprite reports old and new centers: grabbed at
            // (100,100) with size 40 by 20 and left at (200,150), it reports (120,110)(220,160).
            if (this.ssprite.dragEnable() && (Math.abs(x - this.ox) > 0 || Math.abs(y - this.oy) > 0)) {
                final int omx = this.ox + size.width / 2;
                final int omy = this.oy + size.height / 2;
                final int nmx = this.ssprite.getLocation().x + size.width / 2;
                final int nmy = this.ssprite.getLocation().y + size.height / 2;
                this.bcast("drag", this.ssprite.getName(), "(" + omx + "," + omy + ")(" + nmx + "," + nmy + ")");
            }
            // Ends the gesture, so later drag events are ignored until the next press.
            this.dx = 0;
            this.dy = 0;
            this.ssprite = null;
        }
    }
    
    public void mouseEntered(final MouseEvent me) {
    }
    
    public void mouseExited(final MouseEvent me) {
    }
    
    public void mouseMoved(final MouseEvent me) {
    }
    
    public void mouseDragged(final MouseEvent me) {
        if (this.ssprite == null) {
            return;
        }
        if (!this.interaction || !this.ssprite.dragEnable()) {
            return;
        }
        int x = me.getX() - this.insx;
        int y = me.getY() - this.insy;
        x = x * 1000 / this.iw;
        y = y * 1000 / this.ih;
        // The bounds before the move join the dirty region here and the bounds after it join at
        // the end, so the repaint covers both the old and the new place.
        this.unionClip(this.ssprite.getBounds());
        if (this.ssprite.getTipoVincolo() == Sprite.NESSUNO) {
            this.ssprite.setLocation(x + this.dx, y + this.dy);
        }
        else if (this.ssprite.getTipoVincolo() == Sprite.DIAGONALE) {
            // Diagonal constraint: equal displacement on both axes
            int dx = this.ox - (x + this.dx);
            int dy = this.oy - (y + this.dy);
            // The smaller displacement is applied to both axes, each with its own sign: from
            // (100,100) toward (130,120) both become 20, giving (120,120).
            int neg = Math.abs(dx);
            if (Math.abs(dy) < neg) {
                neg = Math.abs(dy);
            }
            if (dx > 0) {
                dx = neg;
            }
            else {
                dx = -neg;
            }
            if (dy > 0) {
                dy = neg;
            }
            else {
                dy = -neg;
            }
            final int nx = this.ox - dx;
            final int ny = this.oy - dy;
            this.ssprite.setLocation(nx, ny);
        }
        else if (this.ssprite.getTipoVincolo() == Sprite.RETTA) {
            // Linear constraint: the sprite slides along the segment between the two points
            final Point[] vp = this.ssprite.getVincolo();
            // The endpoints are ordered by x: l1x1, l1y1 is the one with the smaller x, l1x2, l1y2
            // the one with the larger.
            int l1x1 = vp[0].x;
            int l1y1 = vp[0].y;
            int l1x2 = vp[0].x;
            int l1y2 = vp[0].y;
            if (vp[1].x < l1x1) {
                l1x1 = vp[1].x;
                l1y1 = vp[1].y;
            }
            if (vp[1].x > l1x2) {
                l1x2 = vp[1].x;
                l1y2 = vp[1].y;
            }
            // A vertical segment keeps x on the line and limits y to the range between the two
            // endpoints.
            if (l1x2 == l1x1) {
                int miny;
                int maxy;
                if (vp[0].y > vp[1].y) {
                    miny = vp[1].y;
                    maxy = vp[0].y;
                }
                else {
                    miny = vp[0].y;
                    maxy = vp[1].y;
                }
                if (y + this.dy > miny && y + this.dy < maxy) {
                    this.ssprite.setLocation(l1x1, y + this.dy);
                }
                else if (y + this.dy < miny) {
                    this.ssprite.setLocation(l1x1, miny);
                }
                else if (y + this.dy > maxy) {
                    this.ssprite.setLocation(l1x1, maxy);
                }
            }
            else if (x + this.dx < l1x1) {
                // Beyond either end of a sloped segment the sprite snaps to that endpoint.
                this.ssprite.setLocation(l1x1, l1y1);
            }
            else if (x + this.dx > l1x2) {
                this.ssprite.setLocation(l1x2, l1y2);
            }
            else {
                // Inside the segment y is interpolated: from (100,200) to (300,400), x 150 gives
                // pos 0.25 and y 250.
                final double dx2 = l1x2 - l1x1;
                final double dy2 = l1y2 - l1y1;
                final double pos = (x + this.dx - l1x1) / dx2;
                final int vy = l1y1 + (int)(pos * dy2);
                this.ssprite.setLocation(x + this.dx, vy);
            }
        }
        else if (this.ssprite.getTipoVincolo() == Sprite.QUADRATO) {}
        this.unionClip(this.ssprite.getBounds());
        this.spriteChanged = true;
        this.repaint();
    }
    
    /**
     * Puts the grabbed sprite back at its press-time location and ends the gesture.
     */
    public void cancelDrag() {
        if (this.ssprite == null) {
            return;
        }
        this.ssprite.setLocation(this.ox, this.oy);
        this.ssprite = null;
        this.spriteChanged = true;
        this.repaint();
    }
    
    public void setInteraction(final boolean what) {
        this.interaction = what;
        // Turning interaction off also cancels a drag in progress.
        if (!what) {
            this.cancelDrag();
        }
    }
    
    public void addModuleListener(final ModuleListener ml) {
        this.listeners.addElement(ml);
    }
    
    public void removeModuleListener(final ModuleListener ml) {
        this.listeners.removeElement(ml);
    }
    
    /**
     * Notifies listeners in order with the module name, event type, source (sprite name, dialog
     * title or "_module") and details text.
     */
    private void bcast(final String eventType, final String who, final String details) {
        if (this.application) {
            System.out.println("(" + who + ":" + eventType + ") " + details);
        }
        for (int l = 0; l < this.listeners.size(); ++l) {
            this.listeners.elementAt(l).moduleEvent(this.name, eventType, who, details);
        }
    }
    
    public boolean clickEnable() {
        return this.flag.indexOf("c") != -1;
    }
    
    public boolean propEnable() {
        return this.flag.indexOf("p") != -1;
    }
    
    public boolean closeEnable() {
        return this.flag.indexOf("x") != -1;
    }
    
    public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) {
        // The result comes from Frame's own handling, which tells AWT whether more updates for the
        // image are wanted.
        if (!this.waiting && !this.writing && this.icorr.containsKey(img)) {
            final Vector<Sprite> svec = this.icorr.get(img);
            int l = 0;
            while (l < svec.size()) {
                svec.elementAt(l).getAnimating();
                ++l;
            }
        }
        return super.imageUpdate(img, infoflags, x, y, width, height);
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    /**
     * Glyph file stem for a character: space and the listed punctuation map to fixed tokens and
     * any other character stands for itself, so 'A' gives A.gif and '?' gives que.gif.
     */
    private String getEnd(final char c) {
        switch (c) {
            case ' ': {
                return "blk";
            }
            case '!': {
                return "escl";
            }
            case '?': {
                return "que";
            }
            case '(': {
                return "obr";
            }
            case ')': {
                return "cbr";
            }
            case '\\': {
                return "bsl";
            }
            case '/': {
                return "sl";
            }
            case '=': {
                return "eq";
            }
            case '.': {
                return "dot";
            }
            case ':': {
                return "ddot";
            }
            case ',': {
                return "com";
            }
            case ';': {
                return "dcom";
            }
            case '\"': {
                return "dvir";
            }
            case '\'': {
                return "svir";
            }
            default: {
                return String.valueOf(c);
            }
        }
    }
    
    /**
     * Draws text from per-character images in targetDir into the box x, y, dx, dy (thousandths) on
     * the static layer; the first pass sums glyph widths and takes the tallest height. In phex,
     * 'p' keeps proportions, 'c' centers and 'r' right-aligns.
     */
    private void drawString(final String targetDir, final String testo, final int x, final int y, final int dx, final int dy, final String phex) {
        final long start = System.currentTimeMillis();
        this.writing = true;
        int mah = 0;
        int maw = 0;
        for (int l = 0; l < testo.length(); ++l) {
            final char c = testo.charAt(l);
            final Image img = ImageHandler.getInstance().getImage(targetDir + this.getEnd(c) + ".gif");
            this.aw = img.getWidth(this);
            this.ah = img.getHeight(this);
            if (this.ah > mah) {
                mah = this.ah;
            }
            maw += this.aw;
        }
        // Example: glyphs 20 and 30 wide and 40 high, box 500 by 100 with iw 400 and ih 300: mw
        // 200, mh 30, kw 4.0 and kh 0.75; with 'p' both become 0.75.
        final double mw = dx * this.iw / 1000;
        final double mh = dy * this.ih / 1000;
        double kw = mw / maw;
        double kh = mh / mah;
        if (phex.indexOf("p") != -1) {
            kw = kh = Math.min(kw, kh);
        }
        int myx = x * this.iw / 1000;
        int myy = y * this.ih / 1000;
        // Continuing: the text spans cdx 37 pixels, so 'c' shifts it right by (200 - 37) / 2 = 81.
        final int cdx = (int)(kw * maw);
        if (phex.indexOf("c") != -1) {
            myx += (dx * this.iw / 1000 - cdx) / 2;
        }
        if (phex.indexOf("r") != -1) {
            myx += dx * this.iw / 1000 - cdx;
        }
        for (int l = 0; l < testo.length(); ++l) {
            final char c = testo.charAt(l);
            final Image img = ImageHandler.getInstance().getImage(targetDir + this.getEnd(c) + ".gif");
            this.aw = img.getWidth(this);
            this.ah = img.getHeight(this);
            final int dw = (int)(this.aw * kw);
            final int dh = (int)(this.ah * kh);
            // Each glyph is centered vertically in the box.
            this.flg.drawImage(img, myx, myy + (dy * this.ih / 1000 - dh) / 2, dw, dh, this);
            myx += dw;
        }
        this.writing = false;
        final long end = System.currentTimeMillis();
        this.dsc += end - start;
    }
    
    /**
     * Also ends the timer thread, which otherwise waits for events for ever.
     */
    public void dispose() {
        // stopRunning comes first so the loop ends once the interrupt breaks its wait.
        this.vmt.stopRunning();
        this.vmt.interrupt();
        super.dispose();
    }
    
    public void setAnchor(final TheGate mudAnchor) {
        this.mudAnchor = mudAnchor;
    }
    
    private void unionClip(final int x, final int y, final int dx, final int dy) {
        synchronized (this.glock) {
            if (this.ux1 <= -1000) {
                this.setClip(x, y, x + dx, y + dy);
            }
            else {
                final Rectangle ou = new Rectangle(this.ux1, this.uy1, this.ux2 - this.ux1 + 1, this.uy2 - this.uy1 + 1);
                final Rectangle nr = new Rectangle(x, y, dx, dy);
                final Rectangle cl = ou.union(nr);
                this.ux1 = cl.getLocation().x;
                this.uy1 = cl.getLocation().y;
                this.ux2 = this.ux1 + cl.getSize().width;
                this.uy2 = this.uy1 + cl.getSize().height;
            }
        }
    }
    
    private void unionClip(final Rectangle r) {
        synchronized (this.glock) {
            if (this.ux1 <= -1000) {
                this.setClip(r.getLocation().x, r.getLocation().y, r.getLocation().x + r.getSize().width, r.getLocation().y + r.getSize().height);
            }
            else {
                final Rectangle ou = new Rectangle(this.ux1, this.uy1, this.ux2 - this.ux1 + 1, this.uy2 - this.uy1 + 1);
                final Rectangle cl = ou.union(r);
                this.ux1 = cl.getLocation().x;
                this.uy1 = cl.getLocation().y;
                this.ux2 = this.ux1 + cl.getSize().width;
                this.uy2 = this.uy1 + cl.getSize().height;
            }
        }
    }
    
    private void setClip(final int x1, final int y1, final int x2, final int y2) {
        synchronized (this.glock) {
            this.ux1 = x1;
            this.uy1 = y1;
            this.ux2 = x2;
            this.uy2 = y2;
        }
    }
    
    private void clearClip() {
        synchronized (this.glock) {
            this.ux1 = -2000;
        }
    }
    
    /**
     * args[0] names the module configuration and args[1] a command script, both read through
     * ResourceManager; any exception is logged.
     */
    public static void main(final String[] args) {
        try {
            final byte[] module = ResourceManager.getByteFile(args[0]);
            final String moduleStr = new String(module);
            final VisualModule vm = new VisualModule(moduleStr);
            // Set after construction so bcast echoes events to standard output.
            vm.application = true;
            final byte[] frame = ResourceManager.getByteFile(args[1]);
            final String frameStr = new String(frame);
            // With remember true the script becomes the recorded frame; the window shows only if
            // the script contains vis().
            vm.command(frameStr, true);
        }
        catch (Exception e) {
            ErrLogger.logerror(e);
        }
    }
    
    /**
     * One queued animation; what names the sprite. start is -1 until the timer first handles the
     * event, and end holds first the duration, then the absolute end time.
     */
    class VisualModuleEvent
    {
        String name;
        String type;
        String what;
        long start;
        long end;
        int sx;
        int sy;
        int ex;
        int ey;
        
        public VisualModuleEvent(final String name, final String type, final String what, final long start, final long end, final int sx, final int sy, final int ex, final int ey) {
            this.name = name;
            this.type = type;
            this.what = what;
            this.start = start;
            this.end = end;
            this.sx = sx;
            this.sy = sy;
            this.ex = ex;
            this.ey = ey;
        }
    }
    
    /**
     * Single animation thread shared by all events of this module; addEvent feeds it and dispose
     * stops it.
     */
    class VisualModuleTimer extends Thread
    {
        private Vector<VisualModuleEvent> events;
        private Vector<VisualModuleEvent> toremo;
        private boolean go;
        
        public VisualModuleTimer() {
            this.events = new Vector<VisualModuleEvent>();
            this.toremo = new Vector<VisualModuleEvent>();
            this.go = true;
        }
        
        public void run() {
            while (this.go) {
                synchronized (this.events) {
                    // With no events, interaction is turned back on and the thread sleeps until
                    // addEvent notifies or an interrupt arrives.
                    if (this.events.isEmpty()) {
                        VisualModule.this.setInteraction(true);
                        try {
                            this.events.wait();
                        }
                        catch (InterruptedException ex) {}
                    }
                }
                // Each pass, about every 100 ms, moves each queued event's sprite and repaints.
                if (!this.events.isEmpty()) {
                    VisualModule.this.setInteraction(false);
                    this.toremo.removeAllElements();
                    for (int l = 0; l < this.events.size(); ++l) {
                        final long ct = System.currentTimeMillis();
                        final VisualModuleEvent vme = this.events.elementAt(l);
                        if (vme.start < 0L) {
                            // end holds the duration until the event starts
                            vme.start = ct;
                            vme.end += vme.start;
                        }
                        double prc = 100.0;
                        // A finished event is drawn once more at 100 percent, so the sprite lands
                        // exactly on its end point, and is then removed.
                        if (vme.end < ct) {
                            this.toremo.addElement(vme);
                            VisualModule.this.getSprite(vme.what).setAnimating(false);
                        }
                        else {
                            // Example: start 1000, end 2000 and now 1250 give 25 percent; a move
                            // from (400,300) to (550,475) puts the sprite at (437,343).
                            prc = (ct - vme.start) * 100.0 / (vme.end - vme.start);
                        }
                        if (vme.type.equals("move")) {
                            final int nx = (int)(vme.sx + (vme.ex - vme.sx) * prc / 100.0);
                            final int ny = (int)(vme.sy + (vme.ey - vme.sy) * prc / 100.0);
                            final Sprite s = VisualModule.this.getSprite(vme.what);
                            // The moving sprite is raised to the top of the drawing order.
                            VisualModule.this.sprites.removeElement(s);
                            VisualModule.this.sprites.addElement(s);
                            VisualModule.this.unionClip(s.getBounds());
                            s.setLocation(nx, ny);
                            VisualModule.this.unionClip(s.getBounds());
                            VisualModule.this.spriteChanged = true;
                        }
                    }
                    try {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException ex) {}
                    VisualModule.this.repaint();
                    // Finished events are removed only after the loop, so its indices stay valid
                    // during the pass.
                    for (int l = 0; l < this.toremo.size(); ++l) {
                        this.events.removeElement(this.toremo.elementAt(l));
                    }
                }
            }
        }
        
        public void stopRunning() {
            // Takes effect at the next loop test.
            this.go = false;
        }
        
        public void addEvent(final VisualModuleEvent vme) {
            // Wakes the thread if it is waiting on an empty queue.
            synchronized (this.events) {
                this.events.addElement(vme);
                this.events.notify();
            }
        }
    }
    
    /**
     * Modal dialog with one button per option; pressing one broadcasts an "answer" event whose
     * source is the dialog title and whose details are the button's label, then closes it.
     */
    class ChoiceDialog extends Dialog implements ActionListener
    {
        public void actionPerformed(final ActionEvent ae) {
            final String command = ae.getActionCommand();
            VisualModule.this.bcast("answer", this.getTitle(), command);
            this.dispose();
        }
        
        public ChoiceDialog(final Frame parent, final String title, final String question, final String[] options) {
            super(parent, title, true);
            this.setSize(320, 200);
            this.setLayout(new BorderLayout());
            final TextArea textArea = new TextArea(question, 10, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
            textArea.setEditable(false);
            this.add("Center", textArea);
            final Panel down = new Panel();
            down.setLayout(new FlowLayout());
            for (int l = 0; l < options.length; ++l) {
                final Button b = new Button(options[l]);
                b.addActionListener(this);
                down.add(b);
            }
            this.add("South", down);
            // For a modal dialog this call blocks until dispose, so execute resumes only after an
            // answer.
            this.setVisible(true);
        }
    }
    
    /**
     * Modal dialog with a text field; pressing Enter broadcasts the field's text as the answer,
     * with the dialog title as source.
     */
    class AnswerDialog extends Dialog implements ActionListener
    {
        public void actionPerformed(final ActionEvent ae) {
            final String command = ae.getActionCommand();
            VisualModule.this.bcast("answer", this.getTitle(), command);
            this.dispose();
        }
        
        public AnswerDialog(final Frame parent, final String title, final String question) {
            super(parent, title, true);
            this.setSize(320, 200);
            this.setLayout(new BorderLayout());
            final TextArea textArea = new TextArea(question, 10, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
            textArea.setEditable(false);
            this.add("Center", textArea);
            final Panel down = new Panel();
            down.setLayout(new FlowLayout());
            final TextField tf = new TextField("", 50);
            tf.addActionListener(this);
            down.add("Center", tf);
            this.add("South", down);
            this.setVisible(true);
        }
    }
    
    /**
     * Modal dialog that closes on Ok and broadcasts nothing.
     */
    class MessageDialog extends Dialog implements ActionListener
    {
        public void actionPerformed(final ActionEvent ae) {
            this.dispose();
        }
        
        public MessageDialog(final Frame parent, final String title, final String message) {
            super(parent, title, true);
            this.setSize(320, 200);
            this.setLayout(new BorderLayout());
            final TextArea textArea = new TextArea(message, 10, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
            textArea.setEditable(false);
            this.add("Center", textArea);
            final Panel down = new Panel();
            down.setLayout(new FlowLayout());
            final Button okButton = new Button("Ok");
            okButton.addActionListener(this);
            down.add(okButton);
            this.add("South", down);
            this.setVisible(true);
        }
    }
}

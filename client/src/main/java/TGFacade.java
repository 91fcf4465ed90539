/*
 * Turns the callbacks of the GuiFacade interface into drawing on the TextArea2D console, entries
 * in the LogManager log and calls into TheGate, its sound, image and module helpers. Description,
 * creature and object text is fed back through a second Parser built around this same facade, so
 * tags inside that text call back into setColor, writeText and the other methods here. setStatus
 * stores the hit, mana and move values that putPrompt later turns into coloured letters.
 * writeDescription keeps the last description for repeatLastDesc. The character-indexed colour
 * table built at construction is used by setColor and rescaled in place by setColorGamma.
 */
import it.evdator.client.DownloadManager;
import it.evdator.client.ErrLogger;
import it.evdator.client.FontStyle;
import it.evdator.client.FontType;
import it.evdator.client.GuiFacade;
import it.evdator.client.LogManager;
import it.evdator.client.Parser;
import it.evdator.client.awt.ImageHandler;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TGFacade implements GuiFacade {
    /**
     * Built with this facade as its target, so any text parsed here is drawn through the same
     * methods the main stream uses.
     */
    private Parser subParser;

    private TextArea2D console;

    private TheGate gm;
    
    public Discoteca disco;

    private Pinacoteca museo;

    private DownloadManager dlManager;

    private ModuleManager modmgr;

    private boolean utf8support;
    
    /**
     * -1 means no status has arrived yet; localEcho prints no prompt while hit is negative, and
     * resetStatus puts all six back to -1.
     */
    private int hit = -1;

    private int hitmax = -1;

    private int mana = -1;

    private int manamax = -1;

    private int move = -1;
    
    private int movemax = -1;

    /**
     * The table is indexed directly by the character code, so it covers codes 0 to 127. Only '-'
     * and the listed letters get a colour and every other slot stays null, which setColor treats
     * as "ignore". Each upper-case letter is a brighter variant of its lower-case pair, for
     * example 'R' is red 255 and 'r' is red 0xc0.
     */
    private static Color[] initColorSet() {
        Color[] values = new Color[128];
        values['-'] = new Color(255, 255, 255);
        values['B'] = new Color(0xa4, 0xa4, 0xa4);
        values['C'] = new Color(0, 255, 255);
        values['G'] = new Color(0, 255, 0);
        values['L'] = new Color(0x84, 0x84, 0xff);
        values['M'] = new Color(255, 0, 255);
        values['R'] = new Color(255, 0, 0);
        values['W'] = new Color(0xff, 0xff, 0xff);
        values['Y'] = new Color(255, 255, 0);

        values['b'] = new Color(0, 0, 0);
        values['c'] = new Color(0, 0xc0, 0xc0);
        values['g'] = new Color(0, 0xc0, 0);
        values['l'] = new Color(90, 90, 255);
        values['m'] = new Color(0xc0, 0, 0xc0);
        values['r'] = new Color(0xc0, 0, 0);
        values['w'] = new Color(0xc0, 0xc0, 0xc0);
        values['y'] = new Color(0xc0, 0xc0, 0);

        return values;
    }


    /**
     * Order matters: modules aliases the ModuleManager's table, so modmgr must exist first, and
     * the DownloadManager must exist before Pinacoteca and Discoteca, which both receive it.
     */
    public TGFacade(TheGate gm,TextArea2D console, Immagine imanager) {
        this.subParser = new Parser(this, false);
        modmgr = new ModuleManager(gm);
        // The same table object is shared, so modules added through addModule are seen by modStop
        // and by the duplicate checks in module and setStatus.
        this.modules = modmgr.modules;
        this.console = console;
        this.gm = gm;
        utf8support = true;
        dlManager = new DownloadManager(TheGate.rhost);
        museo = new Pinacoteca(imanager, dlManager);
        disco = new Discoteca(gm,dlManager);
        
        // defColor is read from the finished table, so the table must be built first.
        colorSet = initColorSet();
        defColor = colorSet['-'];
        mcolor = new Color(0, 255, 0);
        ocolor = new Color(255, 255, 0);
        novcolor = new Color(255, 255, 255);
        convcolor = new Color(128, 128, 128);
        descFontName = "Monospaced";
        descFontSize = 12;
        titleFontName = "Serif";
        titleFontSize = 18;
        // Octal 2 + 1 gives 3, the value of Font.ITALIC | Font.BOLD.
        titleFontStyle = 0002 + 0001;

        // Three parallel 25-slot arrays: writeRecord writes slot i of all three together, up to
        // the first null slot of recdata.
        condata = new Object[25];
        recdata = new Object[25];
        locdata = new Object[25];

        // Both property keys must be present; having only one leaves the flag false.
        extEnabled = gm.prop.containsKey("soundtag")
                && gm.prop.containsKey("musictag");
    }

    public ModuleManager getModuleManager() {
        return modmgr;
    }

    /**
     * Searches the imgclient folder first and then immagini, both relative to the working
     * directory. Returns null when neither file exists, and displayCEImage then draws nothing.
     */
    private Image findImage(String img) {
        Image image;
        if (new File("imgclient" + System.getProperty("file.separator") + img)
                .exists()) {
            image = ImageHandler.getInstance().getImage(
                    "imgclient" + System.getProperty("file.separator") + img);
        } else if (new File("immagini" + System.getProperty("file.separator")
                + img).exists()) {
            image = ImageHandler.getInstance().getImage(
                    "immagini" + System.getProperty("file.separator") + img);
        } else {
            return null;
        }
        return image;
    }

    private void drawDesc(String text) {
        // Also guards the charAt(0) below.
        if (text.length() == 0) {
            return;
        }
        char c = text.charAt(0);
        // Lower-cased so that 'A' and 'a' map to the same drop-cap file, for example
        // "chisw_a.gif".
        String img = ("chisw_" + c + ".gif").toLowerCase();
        if (Character.isLetter(c)) {
            Image image = gm.getImage(img);
            if (image != null) {
                // The drop cap replaces the first character only when the image loads and the
                // option is on. That character is logged on its own and cut from the text, so the
                // log still holds the full word.
                if (gm.getOptions().isMaiuscole()) {
                    LogManager.getInstance().log("" + text.charAt(0));
                    text = text.substring(1);
                    console.makeUpper(image, new Font(descFontName, Font.PLAIN, descFontSize));
                }
            }
        }

        // Newlines are flattened so the console does its own wrapping. Log wrapping is forced on
        // only for this parse and then restored to its previous value.
        text = text.replace('\n', ' ');
        
        console.setFont(new Font(descFontName, Font.PLAIN, descFontSize));
        LogManager logman = LogManager.getInstance();
        boolean oldwrw = logman.isWrapping();
        logman.setWrapping(true);
        
        subParser.parse(text);
        
        logman.setWrapping(oldwrw);
        
        // Returns the console to the fixed font at size 12 once the description is done.
        console.setFont(new Font(gm.getOptions().getFixedf(), 0, 12));
            
        console.checkCrlf();
    }

    /**
     * Pads the id to three digits, so 7 gives tile007.gif, 42 gives tile042.gif and 123 gives
     * tile123.gif. When that file is missing, tile416.gif is used instead.
     */
    private void drawActiveIcon(int id, String att) {
        String img = "";
        if (id < 100) {
            img = img + "0";
        }
        if (id < 10) {
            img = img + "0";
        }
        img = "icone" + System.getProperty("file.separator") + "tile" + img + id
                + ".gif";
        File f = new File(img);
        if (!f.exists()) {
            img = "icone" + System.getProperty("file.separator") + "tile416.gif";
        }
        Image image = ImageHandler.getInstance().getImage(img);
        boolean inv = false;
        // The icon is clickable only when att is non-empty and the option is on. Its link
        // "strinv:&att" is handled by startUrl, which inserts " &att " at the caret and sends the
        // line.
        if (att != null && !att.equals("") && gm.getOptions().isIconeatt()) {
            inv = true;
        }
        if (inv) {
            console.drawActiveIcon(image, "strinv:&" + att);
        } else {
            console.drawIcon(image);
        }
    }

    /**
     * Drops num characters from the end and then makes sure the cut does not leave half a '&' tag
     * behind. The caller must pass text at least num long, or substring throws. For example,
     * "hello&Rworld" cut by 6 gives "hello&": the lone trailing '&' is removed, giving "hello".
     */
    private String shortenSkipTags(String text, int num) {
        int len = text.length() - num;
        String newt = text.substring(0, len);
        int am = newt.lastIndexOf('&');
        if (am == -1) {
            // nessun tag, si può accorciare liberamente
            return newt;
        }
        if (am == (len - 1) && am > 0 && newt.charAt(am - 1) == '&') {
            // "&&" è un carattere letterale, non un tag
            return newt;
        }
        if (am == (len - 1)) {
            // '&' isolato in coda, va tolto
            return newt.substring(0, am);
        }
        // For a tag that starts "&!", at least two double quotes must follow it, or the whole tag
        // is cut off from its '&'.
        if (newt.charAt(am + 1) != '!') {
            // tag con un solo carattere dopo '&'
            return newt;
        }
        // The search starts three characters after the '&', past "&!" and one more character.
        int pos = newt.indexOf("\"", am + 3);
        // nessun apice dopo "&!": il tag è incompleto e va tolto
        if (pos == -1) {
            return newt.substring(0, am);
        } else if (newt.indexOf("\"", pos + 1) == -1) {
            // un solo apice: il tag è incompleto e va tolto
            return newt.substring(0, am);
        }
        return newt;
    }

    /**
     * Only works when the single-line option is on; otherwise text comes back unchanged. Each pass
     * measures the whole line as it will be drawn. A findDim result of -1 ends the loop; any other
     * result cuts 6 characters and adds "...", so the text shrinks by 3 per pass. Once it is 6
     * characters or fewer, it becomes just "...".
     */
    private String shortenDescst(String st, int n, String att, String text) {
        //cerca di accorciare la stringa (o abortisce) finché non ci sta...
        boolean noshortening = (!gm.getOptions().isUnalinea());
        while (!noshortening) {
            String rem = "";
            if (n > 1) {
                rem = " " + text + " [" + n + "] {" + st + att + "}";
            } else {
                rem = " " + text + " {" + st + att + "}";
            }
            int len = console.findDim(rem);
            if (len == -1) noshortening = true;
            else if (text.length() > 6) {
                text = shortenSkipTags(text, 6);
                text += "...";
            }
            else {
                text = "...";
                noshortening = true;
            }
        }
        return text;
    }

    /**
     * st must be between 0 and 7, since it indexes both mstato and mstatoc. Draws an icon or
     * "[M]", then the name through the sub-parser in mcolor, then an optional count. The state
     * letter follows in its own colour, with the C and N flags found in cv, all inside braces.
     */
    private void drawActiveMob(int id, int st, int n, String cv, String att,
            String text) {
        LogManager logman = LogManager.getInstance();
        if (gm.getOptions().isIconeper() && !gm.ninja) {
            drawActiveIcon(id, att);
        } else {
            console.append("[M]");
        }
        // The log always gets "[M]", even when an icon was drawn.
        logman.log("[M]");
        // cv is measured as the extra part inside the braces, so the measured width includes the C
        // and N flags drawn below.
        text = shortenDescst(mstato[st], n, cv, text);
        console.setColor(mcolor);
        subParser.parse(" " + text + " ");
        console.setColor(defColor);
        // A count appears only for two or more, matching the measured string in shortenDescst.
        if (n > 1) {
            writeText("[" + n + "] ");
        }
        writeText("{");
        console.setColor(mstatoc[st]);
        writeText(mstato[st]);
        if (cv.indexOf("C") != -1) {
            console.setColor(convcolor);
            writeText("C");
        }
        if (cv.indexOf("N") != -1) {
            console.setColor(novcolor);
            writeText("N");
        }
        console.setColor(defColor);
        writeText("}");

        console.crlf();
        console.setFont(new Font(gm.getOptions().getFixedf(), 0, 12));
        logman.log("\n");
    }

    /**
     * Same layout as drawActiveMob, but st indexes the seven-entry ostato tables (0 to 6) and
     * there are no flags, so the measured brace part is empty.
     */
    private void drawActiveObj(int id, int st, int n, String att, String text) {
        LogManager logman = null;
        logman = LogManager.getInstance();
        if (gm.getOptions().isIconeogg() && !gm.ninja) {
            drawActiveIcon(id, att);
        } else {
            console.append("[O]");
        }
        logman.log("[O]");
        text = shortenDescst(ostato[st], n, "", text);

        console.setColor(ocolor);
        subParser.parse(" " + text + " ");
        console.setColor(defColor);
        if (n > 1) writeText("[" + n + "] ");
        writeText("{");
        console.setColor(ostatoc[st]);
        writeText(ostato[st]);
        console.setColor(defColor);
        writeText("}");
        console.crlf();
        console.setFont(new Font(gm.getOptions().getFixedf(), 0, 12));
        logman.log("\n");
    }

    // variabili

    private Hashtable<String, VisualModule> modules;

    /**
     * Kept so that cancelEditor can reach the editor opened last.
     */
    private Editor editor;
    
    /**
     * writeText adds every character written here. Once the count passes period, the next text
     * that ends in a newline resets it and calls putSign on the log.
     */
    private int charCount;

    private int period = 80 * 30;

    /**
     * Kept even while gm.ninja is set, so repeatLastDesc can redraw it later.
     */
    private String lastDesc;

    private String descFontName;

    private int descFontSize;

    private String titleFontName;

    private int titleFontSize;

    private int titleFontStyle;

    public int fontsize;

    public boolean stat = false;
    
    private Color[] colorSet;
    
    public Color defColor,mcolor,ocolor;

    private Color novcolor,convcolor;

    /**
     * Eight letters, indexed from 0 (first) to 7 (last). They are used for creature states and for
     * the hit part of the prompt.
     */
    private String[] mstato = { "e", "o", "b", "f", "g", "t", "s", "m" };

    /**
     * Parallel to mstato, going from green at index 0 to red at index 7. putPrompt also uses it to
     * colour the mana and move letters.
     */
    private Color[] mstatoc = { new Color(0, 255, 0), new Color(160, 255, 0),
            new Color(200, 255, 0), new Color(255, 255, 0), new Color(255, 200, 0),
            new Color(255, 160, 0), new Color(255, 80, 0), new Color(255, 0, 0) };

    /**
     * Same length as mstato, so the shared colours in mstatoc line up with each index.
     */
    private String[] pstato = { "e", "o", "b", "d", "s", "m", "t", "n" };

    private String[] vstato = { "e", "o", "b", "d", "s", "m", "t", "f" };

    /**
     * Seven entries, parallel to ostatoc below; object states must stay between 0 and 6.
     */
    private String[] ostato = { "p", "o", "b", "u", "r", "m", "d" };

    private Color[] ostatoc = { new Color(0, 255, 0), new Color(160, 255, 0),
            new Color(200, 255, 0), new Color(255, 255, 0), new Color(255, 200, 0),
            new Color(255, 80, 0), new Color(255, 0, 0) };

    public void setResourceHost(String url) {
        dlManager.setResourceHost(url);
    }

    public void setMidiCommand(String s) {
        disco.setMidiCommand(s);
    }

    public void setWaveCommand(String s) {
        disco.setWaveCommand(s);
    }

    public void setMp3Command(String s) {
        disco.setMp3Command(s);
    }

    public void setDesc(String fname, int fsize) {
        descFontName = fname;
        descFontSize = fsize;
    }

    public void setOColor(Color col) {
        ocolor = col;
    }

    public void setMColor(Color col) {
        mcolor = col;
    }

    // ==========================================================
    // ============ COLOR MANAGEMENT ============================
    // ==========================================================

    private Color gamma(Color c, int f) {
        // Scales each channel by f/128, using the shift by 7, and caps it at 255. For example,
        // f=64 turns 200 into 100, and f=128 leaves a colour unchanged.
        int r, g, b;
        r = c.getRed();
        r = (r * f) >> 7;
        if (r > 255) r = 255;
        g = c.getGreen();
        g = (g * f) >> 7;
        if (g > 255) g = 255;
        b = c.getBlue();
        b = (b * f) >> 7;
        if (b > 255) b = 255;
        return new Color(r, g, b);
    }

    public void setColorGamma(int level) {
        int f;
        int i;
        // level is a percentage: 100 gives f=128 (no change) and 50 gives f=64. The table is
        // changed in place, so two calls at 50 leave a quarter of the original brightness. level
        // must not be negative, since a negative channel makes the Color constructor throw.
        f = (level * 128) / 100;
        for (i = 0; i < colorSet.length; i++) {
            if (colorSet[i] != null) {
                colorSet[i] = gamma(colorSet[i], f);
            }
        }
        // After rescaling, defColor points at the 'W' entry of the table.
        defColor = colorSet['W'];
    }

    // ==========================================================
    // ============ END COLOR MANAGEMENT ========================
    // ==========================================================

    // =========================================================
    // ============ BEGIN PROMPT MANAGEMENT ====================
    // =========================================================

    public void resetStatus() {
        // Restores the -1 "no status" marker, so localEcho skips the prompt until setStatus runs
        // again.
        movemax = -1;
        move = -1;
        manamax = -1;
        mana = -1;
        hitmax = -1;
        hit = -1;
    }

    /**
     * promptdel must have at least one character. With two characters, they wrap the prompt;
     * otherwise its first character only closes it. Each meter maps its value to an index 7 -
     * 7*current/max, capped below at 0. For example, hit 30 of 100 gives 7 - 2 = 5, which shows
     * "t" in mstatoc[5], and a full meter shows index 0. A max of 0 prints "-".
     */
    private void putPrompt() {
        int i, derato;
        String promptdel = gm.getOptions().getPromptdel();
        if (promptdel.length() == 2) {
            writeText("" + promptdel.charAt(0));
        }
        if (hitmax == 0) {
            console.setColor(defColor);
            writeText("- ");
        } else {
            // The clamp is stored back into the field, so later prompts see 0.
            if (hit < 0) hit = 0;
            derato = (mstato.length - 1);
            // Integer division: any value above max makes i negative, and that is capped to index
            // 0 on the next line.
            i = derato - ((derato * hit) / hitmax);
            if (i < 0) i = 0;
            console.setColor(mstatoc[i]);
            writeText("" + mstato[i] + " ");
            console.setColor(defColor);
        }
        if (manamax == 0) {
            console.setColor(defColor);
            writeText("- ");
        } else {
            if (mana < 0) mana = 0;
            derato = (pstato.length - 1);
            i = derato - ((derato * mana) / manamax);
            if (i < 0) i = 0;
            console.setColor(mstatoc[i]);
            writeText("" + pstato[i] + " ");
            console.setColor(defColor);
        }
        if (movemax == 0) {
            console.setColor(defColor);
            writeText("-");
        } else {
            if (move < 0) move = 0;
            derato = (vstato.length - 1);
            i = derato - ((derato * move) / movemax);
            if (i < 0) i = 0;
            console.setColor(mstatoc[i]);
            writeText("" + vstato[i]);
            console.setColor(defColor);
        }
        if (promptdel.length() == 2) {
            writeText("" + promptdel.charAt(1) + " ");
        } else {
            writeText("" + promptdel.charAt(0) + " ");
        }
        console.setColor(defColor);
    }

    // =========================================================
    // ============ END PROMPT MANAGEMENT ======================
    // =========================================================

    public VisualModule getModule(String id) {
        return modmgr.getModule(id);
    }

    public void addModule(VisualModule m) {
        modmgr.addModule(m);
    }

    /**
     * Handles links by prefix: "com:" sends the rest as a command, "str:" inserts it at the caret,
     * and "strinv:" inserts it with spaces, clears the field and sends the whole line. Any other
     * text goes to the urltag program or, without that key, the desktop browser. "strinv:" never
     * matches "str:", because its fourth character is 'i'.
     */
    public void startUrl(String command) {
        if (command.startsWith("com:")) {
            String comc = command.substring("com:".length());
            gm.sendCommand(comc);
        } else if (command.startsWith("str:")) {
            String str = command.substring("str:".length());
            int cpos = gm.commands.getCaretPosition();
            String ctxt = gm.commands.getText();
            ctxt = ctxt.substring(0,cpos)+str+ctxt.substring(cpos);
            gm.commands.setText(ctxt);
            // Moves the caret past the inserted text, so the user can keep typing after it.
            gm.commands.setCaretPosition(cpos+str.length());
        } else if (command.startsWith("strinv:")) {
            String str = command.substring("strinv:".length());
            int cpos = gm.commands.getCaretPosition();
            String ctxt = gm.commands.getText();
            ctxt = ctxt.substring(0,cpos)+" "+str+" "+ctxt.substring(cpos);
            gm.commands.setText("");
            // The built line is sent directly, with false as the second argument, and the field
            // was emptied first.
            gm.sendCommand(ctxt,false);
        } else if (gm.prop.containsKey("urltag")) {
            String cmd = gm.prop.get("urltag");
            // The urltag value is split on spaces, and each token that is exactly %1 becomes the
            // link. For example, "browser %1" runs ["browser", link] as a process without a shell.
            StringTokenizer ststk = new StringTokenizer(cmd, " ");
            String argv[] = new String[ststk.countTokens()];
            for (int i = 0; i < argv.length; i++) {
                argv[i] = ststk.nextToken();
                if (argv[i].equals("%1")) {
                    argv[i] = command;
                }
            }
            try {
                Runtime.getRuntime().exec(argv);
            } catch (IOException e) {
                ErrLogger.logerror(e);
            }
        } else {
            // With no urltag set, the system's browser opens the link.
            try {
                Desktop.getDesktop().browse(new URI(command));
            } catch (Exception e) {
                ErrLogger.logerror(e);
            }
        }
        // Focus goes back to the command field whichever branch ran.
        gm.requestFocus();
        gm.commands.requestFocusInWindow();
    }
    
    private Object[] condata;
    private Object[] recdata;
    private Object[] locdata;

    /**
     * Returns the index of the first null slot, or the array length (25) when all slots are full.
     */
    private int nextRecData(Object[] vect) {
        int i=0;
        for (;i<vect.length;i++) {
            if (vect[i]==null) break;
        }
        return i;
    }
    
    /**
     * Overwrites argentovivo.log in the working directory each time, writing three objects per
     * record in the order rec, loc, con. A reader must read them back in that order.
     */
    public void writeRecord() throws IOException {
        FileOutputStream fos = new FileOutputStream("argentovivo.log");
        ObjectOutputStream out = new ObjectOutputStream(fos);
        int i,max = nextRecData(recdata);
        for (i=0;i<max;i++) {
        	out.writeObject(recdata[i]);
        	out.writeObject(locdata[i]);
        	out.writeObject(condata[i]);
        }
        out.close();
        fos.close();
    }
    
    private boolean extEnabled;
    
    public void showHistory() {
        gm.showHistory();
    }
    
    public void showMemory() {
        gm.showMemory();
    }
    
    public void showShortPad() {
        gm.showShortPad();
    }

    /**
     * Every piece of text reaches both the console and the log, and the character count drives the
     * periodic log sign.
     */
    public void writeText(final String text) {
        console.append(text);
        LogManager.getInstance().log(text);
        charCount += text.length();
        if (charCount > period) {
            if (text.endsWith("\n")) {
            	charCount = 0;
            	LogManager.getInstance().putSign();
            }
        }
    }

    public void setColor(char code) {
        if (colorSet == null) return;
        // Codes outside the table, or without a colour, leave the current colour unchanged.
        if (code >= colorSet.length || code < 0) return;
        if (colorSet[code] == null) return;
        console.setColor(colorSet[code]);
    }

    /**
     * The font family stays the fixed font from the options unless the type is HELVETICA or
     * DIALOG. Any style other than the three listed gives Font.PLAIN.
     */
    public void setFont(FontType fnt, FontStyle fst, int size) {
        String fname = gm.getOptions().getFixedf();
            switch (fnt) {
            case HELVETICA:
                fname = "SansSerif";
                break;
            case DIALOG:
                fname = "Dialog";
                break;
            default:
                break;
            }
        int fstyle = Font.PLAIN;
        switch (fst) {
        case BOLD:
            fstyle = Font.BOLD;
            break;
        case ITALIC:
            fstyle = Font.ITALIC;
            break;
        case BOLDITALIC:
            fstyle = Font.BOLD | Font.ITALIC;
            break;
        }
        console.setFont(new Font(fname, fstyle, size));
    }

    public void clearScreen() {
        console.clearScreen();
    }
    
    // Direzioni
    public void setDirections(int rnw, int re, int rse, int rs, int rsw, int rw) {
        gm.rosa.set(rnw, re, rse, rs, rsw, rw);
    }
    
    public void setClock(char ore) {
        // Passes the character as "set,<char>" to the orologio module.
        gm.execute("orologio","set,"+ore);
    }

    public void toggleButtonsMap(boolean b) {
        // true switches to the buttons and clears onmap; false only sets onmap, without changing
        // the view.
        if (b) gm.switchToButtons();
        gm.onmap = !b;
    }
    
    public void setGod() {
        gm.setGod(true);
    }
    
    public void toggleEcho(boolean on) {
        if (on) {
            gm.enableEcho();
        }
        else {
            gm.disableEcho();
        }
    }
    
    public void repeatLastDesc() {
        if (lastDesc!=null && !gm.ninja) drawDesc(lastDesc);
    }
    
    public void localEcho(String text) {
        // In the non-old-style mode, the prompt is printed here before the echo, only once logged
        // and after a status has arrived; in old-style mode setStatus prints it instead.
        if (!gm.getOptions().isOldsc() && gm.logged) {
            if (!gm.getOptions().isNoprompt() && (hit >= 0)) {
                console.checkCrlf();
                putPrompt();
            }
        }
        // An empty line is not echoed, and the default colour is restored afterwards.
        if (gm.getOptions().isEcho() && !text.equals("")) {
            console.setColor(colorSet[89]);
            writeText(text + "\n");
            console.setColor(defColor);
        }
    }
    
    public void setMapData(byte[] buffer) {
        // The map view is shown before its data is loaded, and onmap is set after.
        gm.switchToMap();
        gm.setMap(buffer);
        gm.onmap = true;
    }
    
    public void setMobMapData(byte[] buffer) {
        gm.switchToMap();
        gm.setMobMap(buffer);
        gm.onmap = true;
    }
    
    public void setLogged() {
        gm.logged = true;
    }
    
    public void doRecode() {
        gm.reCode();
    }
    
    ////////////////////////// Moduli
    public void writeLink(String netName, String printName) {
        console.drawActiveString(printName, netName, false);
    }
    public void writeUlink(String netName, String printName) {
    	console.drawActiveString(printName, netName, true);
    }
    public void modStop(String name) {
        // Only modules in the shared table are removed, so an unknown name is ignored.
        if (modules.containsKey(name)) {
            modmgr.removeModule(name);
        }
    }
    
    public void modCmd(String name, String command) {
        VisualModule m = getModule(name);
        if (m != null) m.command(command, true);
    }
    
    /**
     * Does nothing while the visual-module option is off. The resource file is parsed before the
     * duplicate check, so an id already in use gets a new instance that is hidden and dropped,
     * while the existing module stays. The commands file runs only for a newly added module. Any
     * exception is logged and not passed on.
     */
    public void module(String id, String resources, String commands) {
        if (!gm.getOptions().isVmod()) return;
        try {
            // Decodes the bytes with the platform default charset.
            String str = new String(ResourceManager.getByteFile(resources));

            VisualModule m = new VisualModule(str);
            m.setName(id);
            if (modules.containsKey(id)) {
                m.setVisible(false);
                return;
            }
            m.setAnchor(gm);
            addModule(m);
            if (commands != null && !commands.equals("")) {
                m.command(new String(ResourceManager.getByteFile(commands)),
                        true);
            }
        } catch (Exception ie) {
            ErrLogger.logerror(ie);
        }
    }
    public void module(String id, String resources) {
        // An empty commands name means no command file is run.
        module(id, resources, "");
    }
    
    //editor
    public void openEditor(int id, String img, String text,boolean modal) {
        // The editor gets the negation of modal. The reference is kept for cancelEditor and
        // replaces any earlier one.
        editor = new Editor(gm, id, img, text,!modal);
        editor.history = gm.getOptions().isEdhist();
        new EditorThread(gm, editor).start();
    }
    
    /**
     * Hides the editor and, for a modal one, wakes any thread waiting on the editor object. The
     * reference is then cleared, so a second call does nothing.
     */
    public void cancelEditor() {
        if (editor != null) {
            editor.setVisible(false);
            if (editor.isModal())
                synchronized (editor) {
                    editor.notify();
                }
            editor = null;
        }
    }
    
    public void writeMob(int id, int mstat, int num, String conv, String attrs, String text) {
        drawActiveMob(id, mstat, num,conv,attrs,text);
    }
    public void writeObj(int id, int ostat, int num, String conv, String attrs, String text) {
        // The conv flags are not passed on; objects show no C or N marks.
        drawActiveObj(id, ostat, num, attrs, text);
    }
    public void writeActiveIcon(int id, String attrs) {
        drawActiveIcon(id, attrs);
    }

    public void writeIcon(String nome) {
        Image img = gm.getImage(nome);
        // Falls back to the tile416.gif icon when the named image is not found.
        if (img==null) img = ImageHandler.getInstance().getImage("icone"+System.getProperty("file.separator")+"tile416.gif");
        console.drawIcon(img);
    }
    
    /**
     * The first status marks the session as logged and sets the level to 1 unless gm.stase() is
     * true; a level still at -1 then triggers gm.setLevel.
     */
    public void setStatus(int aHit, int aHitmax, int aMana, int aManamax, int aMove,
            int aMovemax) {
        if (!gm.logged) {
            gm.logged = true;
            if (!gm.stase()) {
                TheGate.livello = 1;
            }
        }
        
        if (TheGate.livello==-1) {
        	gm.setLevel();
        }
        
        // When the visual-module options are on, stato.dat is read on every call. An existing
        // "stato" module is reused, and only a new one runs stato_cmd.dat.
        if (gm.getOptions().isVmod()) {
            if (gm.getOptions().isStato_2()) {
                VisualModule m = null;
                try {
                    String str = new String(ResourceManager
                            .getByteFile("stato.dat"));
                    m = new VisualModule(str);
                    m.setName("stato");
                    if (modules.containsKey("stato")) {
                        m.setVisible(false);
                        m = null;
                        m = getModule("stato");
                    } else {
                        m.setAnchor(gm);
                        addModule(m);
                        m
                                .command(new String(ResourceManager
                                        .getByteFile("stato_cmd.dat")), true);
                    }
                    int disp;

                    // Negative values are clamped only inside this branch; otherwise they reach
                    // the fields unchanged, and putPrompt clamps them itself.
                    if (aHit < 0) aHit = 0;
                    if (aMana < 0) aMana = 0;
                    if (aMove < 0) aMove = 0;
                    m.command("frame();", true);
                    if (aHitmax != 0) {
                        // For example, hit 50 of 100 gives disp 655 - 327 = 328 and arc 1000 - 500
                        // = 500. A max of 0 skips the bar.
                        disp = 655 - (655 * aHit / aHitmax);
                        int arc = 1000 - 1000 * aHit / aHitmax;
                        m.command("draw(vita,0," + disp + ",275,655," + 0 + ","
                                + arc + "," + 1000 + "," + 1000 + ");", true);
                    }
                    if (aMovemax != 0) {
                        disp = 655 - (655 * aMove / aMovemax);
                        int arc = 1000 - 1000 * aMove / aMovemax;
                        m.command("draw(mov,725," + disp + ",1000,655," + 0 + ","
                                + arc + "," + 1000 + "," + 1000 + ");", true);
                    }
                    m.command("update();", true);
                } catch (java.io.IOException e) {
                    ErrLogger.logerror(e);
                }
            }
        }
        this.hit = aHit;
        this.hitmax = aHitmax;
        this.mana = aMana;
        this.manamax = aManamax;
        this.move = aMove;
        this.movemax = aMovemax;
        // The order sent is hit, hitmax, move, movemax, mana, manamax, which differs from the
        // parameter order.
        gm.execute("stato",
                "set," + aHit + "," + aHitmax + "," + aMove + "," + aMovemax
                        + "," + aMana + "," + aManamax);
        // In old-style mode the prompt follows each status update, instead of being printed in
        // localEcho.
        if (gm.getOptions().isOldsc() && !gm.getOptions().isNoprompt()) {
            console.checkCrlf();
            putPrompt();
        }
    }
    
    /**
     * Draws the title centred in red with the title font, then switches the console to the
     * description font, not the fixed one. The log gets the title indented by two spaces.
     */
    public void writeTitle(String title) {
        console.checkCrlf();
        console.setFont(new Font(titleFontName, titleFontStyle, titleFontSize));
        console.setColor(Color.red);
        console.center(title);
        console.setColor(defColor);
        console.setFont(new Font(descFontName, Font.PLAIN, descFontSize));
        LogManager.getInstance().log("  " + title + "\n");
    }
    
    public void writeDescription(String text) {
        // Stored before the ninja check, so repeatLastDesc can show it later.
        lastDesc = text;
        if (!gm.ninja)
            drawDesc(lastDesc);
    }
    
    public void displayImage(String a_ImageName) {
        // Skipped while images are off or gm.ninja is set.
        if (gm.getOptions().isImmagini() && !gm.ninja) {
            museo.setImage(a_ImageName);
        }
    }
    
    public void displayImageGamma(String a_ImageName, int r, int g, int b) {
        if (gm.getOptions().isImmagini() && !gm.ninja) {
            museo.setImage(a_ImageName, r, g, b);
        }
    }
    
    public void displayCEImage(String a_ImageName) {
        // Unlike displayImage, this checks only the image option, not gm.ninja.
        if (!gm.getOptions().isImmagini())
            return;
        Image img = findImage(a_ImageName);
        if (img != null) {
            console.drawImage(img, true);
        }
    }
    
    public void setEmail(String email) {
        gm.pgmail = email;
    }
    
    // Music managing
    public void playAudio(String name) {        
        // The extension test ignores case. .mid and .mp3 count as music, played when either the
        // MIDI or the MP3 option is on; any other name is a sound, gated by the wave option.
        String lcname = name.toLowerCase();
        boolean music = (lcname.endsWith(".mid")
                || lcname.endsWith(".mp3"));
        if (!gm.ninja && gm.getOptions().isSysator()) {
            if (music && (gm.getOptions().isMidi() || gm.getOptions().isMp3())) {
                disco.playMusic(name);
            }
            else if (!music && gm.getOptions().isWave()) {
                disco.playSound(name);
            }
        }
    }
    
    public void stopMusic() {
        disco.stopMusic();
    }        
    ///end Music managing
    
    public void dataParsed() {
        // A repaint is requested only when the console is not repainting by itself.
        if (!console.autoRepaint) console.repaint();
    }
    
    public void setServerSupportsUTF8(boolean utf8supp) {
        utf8support = utf8supp;        
    }
    
    public boolean doesServerSupportUTF8() {
        return utf8support;        
    }
    
    public void connect() {
        gm.connect();
    }
    
    public void disconnect() {
        gm.disconnect();
    }

    public boolean isConnected() {
        return gm.connected.get();
    }
    
    public int getLevel() {
        // Reads the shared static level while holding the lock on gm.
        synchronized (gm) {            
            return TheGate.livello;
        }
    }
}

/*
 * Drives a logged-in client with server output from the reply files under Session.STUBS and checks
 * what reaches the log history, the widgets' fields and the colours of their screenshots. A
 * loopback HTTP server, reached as the JVM's http proxy, serves resources from the risorse folder
 * and records each requested path in SERVED. All tests share one Session, so screen content, menu
 * settings and open modules left by one test are seen by the next; the tests that change a menu
 * restore it in finally.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.evdator.client.LogManager;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextArea;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Each thing the server can ask of the client, sent from the stand-in's reply files. */
class GameOutputTest {
    static HttpServer resources;
    /**
     * Written by the server's threads and read by the test thread, hence a copy-on-write list.
     */
    static final java.util.List<String> SERVED = new java.util.concurrent.CopyOnWriteArrayList<>();
    static Session s;

    @BeforeAll
    static void start() throws Exception {
        // The resource host is reached through an HTTP proxy in the test, so no port 80 is needed.
        resources = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        resources.createContext("/", ex -> {
            SERVED.add(ex.getRequestURI().getPath());
            File f = Session.STUBS.resolve("risorse" + ex.getRequestURI().getPath()).toFile();
            // A missing file gives 404; an empty body, found or not, is announced with -1 so no
            // body is sent.
            byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        resources.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(resources.getAddress().getPort()));
        // Removing the cached copies makes the first showing of porto.jpg and ritratto.gif go to
        // the HTTP server, which the picture test checks through SERVED.
        if (SERVED.isEmpty()) {
            // once a JVM: later sessions find the pictures in the image cache
            new File("immagini/porto.jpg").delete();
            new File("immagini/ritratto.gif").delete();
        }
        s = new Session("-crrisorse.example").login();
        s.show("guarda");
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
        resources.stop(0);
        // Without http.proxyHost later http connections in the JVM go direct again.
        System.clearProperty("http.proxyHost");
    }

    static VisualComponent widget(String name) {
        // Looks only at the direct children of the gate's first component and matches by component
        // name; null when none matches.
        for (Component c : ((Container) s.gate.getComponent(0)).getComponents()) {
            if (c instanceof VisualComponent && name.equals(c.getName())) {
                return (VisualComponent) c;
            }
        }
        return null;
    }

    /** Clicks the console's active zone that opens url. */
    static void clickZone(String url) throws Exception {
        // Tries every pixel row by row and clicks the first one whose zone opens url, so a missing
        // zone costs width times height hit calls before the AssertionError.
        TextArea2D c = s.console();
        for (int y = 0; y < c.getHeight(); y++) {
            for (int x = 0; x < c.getWidth(); x++) {
                ActiveZone z = c.hit(x, y);
                if (z != null && url.equals(z.getUrl())) {
                    Session.click(c, x, y);
                    return;
                }
            }
        }
        throw new AssertionError("nessuna zona " + url);
    }

    static int centre(Component c) {
        // getRGB returns ARGB, so callers compare the low 24 bits.
        return Session.shot(c).getRGB(c.getWidth() / 2, c.getHeight() / 2);
    }

    static VisualModule module(String name) {
        // A module that was disposed or is no longer showing is not returned, which is how tests
        // wait for one to close.
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof VisualModule && w.isShowing() && name.equals(w.getName())) {
                return (VisualModule) w;
            }
        }
        return null;
    }

    static boolean near(int rgb, int expected) {
        // Compares blue, green and red each within 12; the alpha byte is never looked at. For
        // example 0xc48040 is near 0xc08040 (red off by 4).
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 0xff) - (expected >> shift & 0xff)) > 12) {
                return false;
            }
        }
        return true;
    }

    @Test
    void roomTitleDescriptionMobsAndObjectsReachTheLog() throws Exception {
        s.show("guarda");
        String h = LogManager.getInstance().getHistory();
        for (String line : new String[] { "  La Piazza del Porto\n", " si apre sul porto. A nord una ",
                "[M] un orco di guardia {eC}\n", "[M] un ratto affamato [2] {gN}\n",
                "[O] una spada, lucida {p}\n", "[O] una pagnotta [3] {u}\n" }) {
            // Each fragment only has to occur somewhere in the history, in any order.
            assertTrue(h.contains(line), line + " in " + h);
        }
    }

    @Test
    void compassShowsEachExitState() {
        Rosa r = s.gate.rosa;
        // No output is sent here: the exits are those of a "guarda" shown in start() or by an
        // earlier test.
        assertEquals("1 3 2 0 4 0", r.n + " " + r.e + " " + r.s + " " + r.o + " " + r.a + " " + r.b);
    }

    @Test
    void clockAndStatusWidgetsFollowTheValues() throws Exception {
        s.showText("&!clock\"3\"&!status\"80,100,40,60,90,120\"");
        int[] sun = Session.colour(Session.shot(widget("orologio")), 0xffd000);
        // Indexes 1 and 2 of Session.colour are used as the leftmost and rightmost column of that
        // colour: clock 3 puts the sun at x = 10 + 3 * 28 = 94, and hit 80 of 100 makes a
        // 208-pixel bar.
        assertEquals(10 + 3 * 28, sun[1]);
        int[] hit = Session.colour(Session.shot(widget("stato")), 0xe02020);
        assertEquals(260 * 80 / 100, hit[2] - hit[1] + 1);
    }

    @Test
    void mobObjectAndActiveIconsUseTheirNumberedTiles() throws Exception {
        s.show("guarda");
        BufferedImage img = Session.shot(s.console());
        for (int tile : new int[] { 0xe03030, 0xf09020, 0xe0e040, 0x40e0e0, 0xe040e0 }) {
            // At least 16 * 16 = 256 pixels of each tile colour, one whole tile per kind.
            assertTrue(Session.colour(img, tile)[0] >= 16 * 16, Integer.toHexString(tile));
        }
    }

    @Test
    void aTallerTitleFontIsMeasuredSoTheTitleIsCentred() throws Exception {
        s.show("pulisci");
        s.send("&!title\"La Piazza del Porto\"");
        s.show("chi");
        BufferedImage img = Session.shot(s.console());
        int[] red = Session.colour(img, 0xff0000);
        assertTrue(red[0] > 0);
        // Centred means the left margin red[1] and the right margin width - 1 - red[2] differ by
        // under 10 pixels.
        assertTrue(Math.abs(red[1] - (img.getWidth() - 1 - red[2])) < 10, red[1] + ".." + red[2]);
        s.show("pulisci");
        s.send("&!title\"La Grande Piazza del Porto Vecchio, dove i mercanti di spezie vendono tutte le loro merci\"");
        s.show("chi");
        img = Session.shot(s.console());
        int rows = 0;
        // Each run of rows holding red is one title line: top marks its first row and the first
        // row without red closes it and checks that line's centring; the long title must wrap into
        // exactly 2 lines.
        for (int y = 0, top = -1; y < img.getHeight(); y++) {
            red = Session.colour(img.getSubimage(0, y, img.getWidth(), 1), 0xff0000);
            if (red[0] > 0 && top < 0) {
                top = y;
            }
            if (red[0] == 0 && top >= 0) {
                int[] row = Session.colour(img.getSubimage(0, top, img.getWidth(), y - top), 0xff0000);
                assertTrue(Math.abs(row[1] - (img.getWidth() - 1 - row[2])) < 10, row[1] + ".." + row[2]);
                rows++;
                top = -1;
            }
        }
        assertEquals(2, rows);
    }

    @Test
    void picturesAreDownloadedFromTheResourceHostAndShown() throws Exception {
        Immagine panel = Session.find(s.gate, Immagine.class);
        s.show("guarda");
        Session.waitFor(() -> near(centre(panel), 0xc08040));
        s.show("ritratto");
        // Any colour other than the port picture's and other than black shows the portrait has
        // replaced it.
        Session.waitFor(() -> !near(centre(panel), 0xc08040) && (centre(panel) & 0xffffff) != 0);
        assertTrue(SERVED.containsAll(java.util.List.of("/images/porto.jpg", "/images/ritratto.gif")));
        assertTrue(new File("immagini/porto.jpg").isFile() && new File("immagini/ritratto.gif").isFile());
    }

    @Test
    void aPictureThatCouldNotBeReadIsReadAgainWhenAskedForAgain() throws Exception {
        Immagine panel = Session.find(s.gate, Immagine.class);
        java.nio.file.Path porto = Session.STUBS.resolve("risorse/images/porto.jpg");
        // intera.jpg has the same content as porto.jpg, so its colour tells when it is on screen.
        Files.copy(porto, java.nio.file.Path.of("immagini/intera.jpg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(java.nio.file.Path.of("immagini/rotta.jpg"), "non e' un'immagine");
        s.show("ritratto");
        Session.waitFor(() -> !near(centre(panel), 0xc08040));
        // intera.jpg is read after rotta.jpg, so once it shows rotta.jpg has been tried
        s.showText("&!image\"rotta.jpg\"&!image\"intera.jpg\"");
        Session.waitFor(() -> near(centre(panel), 0xc08040));
        // Showing the portrait again makes the next rotta.jpg request visibly change the panel.
        s.show("ritratto");
        Session.waitFor(() -> !near(centre(panel), 0xc08040));
        Files.copy(porto, java.nio.file.Path.of("immagini/rotta.jpg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Now rotta.jpg is a valid picture; it must show, so the earlier failed read is not
        // remembered.
        s.showText("&!image\"rotta.jpg\"");
        Session.waitFor(() -> near(centre(panel), 0xc08040));
    }

    @Test
    void mapShowsTilesAndMobsInTheirCells() throws Exception {
        s.show("mappa");
        Mappa m = Session.find(s.gate, Mappa.class);
        BufferedImage img = Session.shot(m);
        // The map is 9 cells wide and the checked 5 by 5 block is centred, shift being the centre
        // of its first cell: for a width of 450, cell 50 and shift = (450 - 250) / 2 + 25 = 125.
        int cell = m.getWidth() / 9;
        int shift = (m.getWidth() - 5 * cell) / 2 + cell / 2;
        assertEquals(0x30a030, img.getRGB(shift, shift) & 0xffffff);
        assertEquals(0xe03030, img.getRGB(shift + 2 * cell, shift + 2 * cell) & 0xffffff);
        // getRGB takes x first, so this is column 2, row 1.
        assertEquals(0xf09020, img.getRGB(shift + 2 * cell, shift + cell) & 0xffffff);
        assertEquals(0x808080, img.getRGB(shift + 4 * cell, shift + 4 * cell) & 0xffffff);
        s.showText("&!map\"5,1,4,129,25,130,25\"&!mobmap\"12,0,5\"");
        assertEquals(0xe03030, Session.shot(m).getRGB(shift + 2 * cell, shift + 2 * cell) & 0xffffff);
        s.show("citta");
        // The map must have turned the buttons on by the time "citta" has been shown.
        assertTrue(s.gate.buttonson);
    }

    @Test
    void textAfterIconsPastTheRightEdgeIsStillShown() throws Exception {
        s.show("pulisci");
        // 45 icons fill past the right edge before the text starts.
        s.showText("&!icon\"tile001.gif\"".repeat(45) + "oltre il bordo\n");
        assertTrue(LogManager.getInstance().getHistory().contains("oltre il bordo"));
    }

    @Test
    void linksAndActiveIconsSendOrInsertTheirCommands() throws Exception {
        s.show("guarda");
        clickZone("com:guarda");
        assertEquals("guarda", s.line());
        clickZone("str:dici ciao a tutti");
        // A str: zone only fills the command field; nothing is sent.
        assertEquals("dici ciao a tutti", s.gate.commands.getText());
        clickZone("strinv:&insegna");
        // A strinv: zone appends its text to the field contents and sends the result.
        assertEquals("dici ciao a tutti &insegna", s.line().trim());
    }

    @Test
    void editorSendsItsLinesOnSaveAndAbortsOnCancel() throws Exception {
        s.reply("scrivi");
        Session.waitFor(() -> Session.window(Editor.class) != null);
        Editor e = Session.window(Editor.class);
        // The edit runs on the AWT event thread, after the text the server put in the editor.
        EventQueue.invokeAndWait(() -> Session.find(e, TextArea.class, null).append("\nti scrivo"));
        Session.press(Session.find(e, Button.class, "Salva"));
        // On save each line goes out with the ##ce prefix, then ##ce_save ends it; Annulla sends
        // only ##ce_abort.
        assertEquals("##ceCara amica,", s.line());
        assertEquals("##ceti scrivo", s.line());
        assertEquals("##ce_save", s.line());
        s.reply("scrivi");
        Session.waitFor(() -> Session.window(Editor.class) != null);
        Session.press(Session.find(Session.window(Editor.class), Button.class, "Annulla"));
        assertEquals("##ce_abort", s.line());
        s.reply("scrivi");
        Session.waitFor(() -> Session.window(Editor.class) != null);
        // The server can close the editor too, and no line is checked for that case.
        s.reply("annulla");
        Session.waitFor(() -> Session.window(Editor.class) == null);
    }

    @Test
    void moduleOpensDrawsReportsClicksAndClosesOnModstop() throws Exception {
        s.show("bottega");
        Session.waitFor(() -> module("bottega") != null
                && Session.colour(Session.shot(module("bottega")), 0xffd000)[0] > 0);
        VisualModule m = module("bottega");
        s.show("conta");
        Session.waitFor(() -> Session.colour(Session.shot(m), 0xffff00)[0] > 100);
        java.awt.Insets in = m.getInsets();
        // The click lands in the middle of the area below and right of the insets, and the module
        // reports it as (500,500), on the same 0 to 1000 scale that its draw commands use.
        Session.click(m, in.left + (m.getWidth() - in.left) / 2, in.top + (m.getHeight() - in.top) / 2);
        assertEquals("##modev\"bottega,click,moneta,(500,500)\"", s.line());
        EventQueue.invokeAndWait(() -> m.dispatchEvent(new WindowEvent(m, WindowEvent.WINDOW_CLOSING)));
        // Closing the window reports _module and _user in place of a clicked object.
        assertEquals("##modev\"bottega,close,_module,_user\"", s.line());
        s.show("bottega");
        Session.waitFor(() -> module("bottega") != null);
        s.show("saluta");
        Session.waitFor(() -> module("bottega") == null);
    }

    @Test
    void moduleTextIsDrawnFromItsGlyphImages() throws Exception {
        // A module built outside the session, so it is disposed in finally.
        VisualModule m = new VisualModule("nome=prova;cx=200;cy=100;flag=\nsfondo=icone/tile002.gif");
        EventQueue.invokeAndWait(() -> m.setVisible(true));
        try {
            m.command("draw(sfondo,0,0,1000,1000);string(icone/tile00,55,0,0,1000,1000,n);update()", true);
            // More than 150 * 80 = 12000 red pixels means the glyph images were drawn, not merely
            // the background.
            Session.waitFor(() -> Session.colour(Session.shot(m), 0xe03030)[0] > 150 * 80);
        } finally {
            EventQueue.invokeAndWait(m::dispose);
        }
    }

    @Test
    void aWidgetScriptGoesOnWhenItsTableOrArchiveEntryIsMissing() throws Exception {
        // The table lookup and the archive entry both miss; the expected "vuoto pieno" shows #v
        // was left null, so ifnull ran its block, while #d kept "pieno".
        VisualComponent vc = new VisualComponent("name = prova\nx = 0\ny = 0\nwidth = 9\nheight = 9\n"
                + "bgcolor = 0,0,0\nfgcolor = 0,0,0\narchivio = faq.zip\n___\n"
                + "set(#v,pieno)\nset(#d,pieno)\ngethash(#tabella,chiave,#v)\nextract(#archivio,manca.txt,#d)\n"
                + "ifnull(#v)\n{\nmudevent(vuoto,#d)\n}\n");
        java.util.List<String> got = new java.util.ArrayList<>();
        vc.addMudListener(e -> got.add(e.getAction() + " " + e.getParameters()));
        vc.execute("prova");
        assertEquals(java.util.List.of("vuoto pieno"), got);
    }

    @Test
    void textAfterAClearIsDrawnInItsColour() throws Exception {
        s.show("pulisci");
        assertTrue(Session.ink(s.console()) > 100);
    }

    @Test
    void descriptionsStartWithTheDropCapOnlyWithMaiuscole() throws Exception {
        s.show("pulisci");
        s.show("guarda");
        // With Maiuscole on, the drop cap fills exactly 32 * 32 pixels of its blue; with it off,
        // none.
        assertEquals(32 * 32, Session.colour(Session.shot(s.console()), 0x2040a0)[0]);
        s.menu("Maiuscole", false);
        try {
            s.show("pulisci");
            s.show("guarda");
            assertEquals(0, Session.colour(Session.shot(s.console()), 0x2040a0)[0]);
        } finally {
            s.menu("Maiuscole", true);
        }
    }

    /** Whether the Stato module's bar of the given colour is pct percent of its full height. */
    static boolean bar(VisualModule m, int rgb, int pct) {
        int[] c = Session.colour(Session.shot(m), rgb);
        // Dividing the pixel count by the bar's width gives its height in rows; the full bar is
        // taken as 655/1000 of the height below the title inset.
        int rows = c[0] == 0 ? 0 : c[0] / (c[2] - c[1] + 1);
        // For a 400-pixel client height, a full bar is 262 rows and 80% is about 210; a 1.5-point
        // margin is allowed.
        return Math.abs(rows * 100f / ((m.getHeight() - m.getInsets().top) * 655 / 1000) - pct) < 1.5;
    }

    @Test
    void stato2ShowsTheFirstStatusAndRedrawsTheBarsOnEachOne() throws Exception {
        s.show("punteggio");
        s.menu("Stato^2", true);
        try {
            s.show("guarda");
            Session.waitFor(() -> module("stato") != null);
            VisualModule m = module("stato");
            Session.waitFor(() -> bar(m, 0xe02020, 80) && bar(m, 0x20c020, 75));
            int[] hit = Session.colour(Session.shot(widget("stato")), 0xe02020);
            // The main window's status widget still shows the same 208-pixel hit bar alongside the
            // module.
            assertEquals(260 * 80 / 100, hit[2] - hit[1] + 1);
            s.show("punteggio");
            Session.waitFor(() -> bar(m, 0xe02020, 30) && bar(m, 0x20c020, 42));
        } finally {
            s.menu("Stato^2", false);
            // Turning the menu off is followed by closing the stato module, so it does not stay
            // open for later tests.
            s.showText("&!modstop\"stato\"");
        }
    }
}

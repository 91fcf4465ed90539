/*
 * Drives the player's tools in one client session, logged in once before all tests and closed
 * after them, through the same menu items, keys and buttons a user would use. The start step
 * deletes the shortcut and option files and writes the memory file, so the tests start from known
 * content. Because the session is shared, tests that change settings, such as echo, set them back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.evdator.client.LogManager;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The player's own tools, each from its trigger in the running client. */
class ToolsTest {
    /**
     * Shared by every test; its lines queue must be drained by each test, or the next test reads
     * stale lines.
     */
    static Session s;

    @BeforeAll
    static void start() throws Exception {
        new File("scorciatoie").delete();
        new File("opzioni").delete();
        Files.writeString(new File("memoria").toPath(), "da ricordare\n");
        s = new Session().login();
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    /**
     * Sets the field text, then sends both the press and the release of the key in a single
     * event-thread task.
     */
    static void key(int code, char c, String text) throws Exception {
        EventQueue.invokeAndWait(() -> {
            s.gate.commands.setText(text);
            s.gate.keyPressed(new KeyEvent(s.gate.commands, KeyEvent.KEY_PRESSED, 0, 0, code, c));
            s.gate.keyReleased(new KeyEvent(s.gate.commands, KeyEvent.KEY_RELEASED, 0, 0, code, c));
        });
    }

    /** Opens the pad's editor on slot i with a right click, as the user does. */
    static ScorcEditor editSlot(int i) throws Exception {
        // BUTTON3 is the right button. invokeLater lets the test go on at once and wait for the
        // editor window, instead of waiting for the handler to return.
        Button b = s.gate.sp.bottone[i];
        EventQueue.invokeLater(() -> b.dispatchEvent(
                new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 1, 1, 1, false)));
        Session.waitFor(() -> Session.window(ScorcEditor.class) != null);
        return Session.window(ScorcEditor.class);
    }

    /**
     * The value travels as the action command of an event from the dialog's field, not as the
     * field's text.
     */
    static void parameter(String value) throws Exception {
        Session.waitFor(() -> Session.window(ParmDialog.class) != null);
        ParmDialog p = Session.window(ParmDialog.class);
        EventQueue.invokeAndWait(() -> p.actionPerformed(new ActionEvent(p.tf, ActionEvent.ACTION_PERFORMED, value)));
    }

    @Test
    void aShortcutTypedInThePadAsksItsParametersAndSendsEveryLine() throws Exception {
        s.menuItem("Scorciatoie");
        Session.waitFor(() -> s.gate.sp.isShowing());
        ScorcEditor e = editSlot(0);
        EventQueue.invokeAndWait(() -> {
            e.tf.setText("saluto");
            e.ta.setText("inchina\ndici %1");
        });
        Session.press(Session.find(e, Button.class, "OK"));
        assertEquals("saluto", s.gate.sp.bottone[0].getLabel());
        Session.press(s.gate.sp.bottone[0]);
        parameter("ciao");
        assertEquals("inchina", s.line());
        assertEquals("dici ciao", s.line());
        key(KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED, "");
        parameter("a tutti");
        assertEquals("inchina", s.line());
        assertEquals("dici a tutti", s.line());
        // Typing "%1 amici" runs slot 0 with "amici" as its parameter. In "%1 sconto%1" only the
        // first %1 selects the slot, and the second is sent literally.
        s.type(s.gate.commands, "%1 amici");
        assertEquals("inchina", s.line());
        assertEquals("dici amici", s.line());
        s.type(s.gate.commands, "%1 sconto%1");
        assertEquals("inchina", s.line());
        assertEquals("dici sconto%1", s.line());
        Session.press(s.gate.sp.bottone[0]);
        // A parameter that itself holds %1 is put in once and not expanded again.
        parameter("%1 forte");
        assertEquals("inchina", s.line());
        assertEquals("dici %1 forte", s.line());

        // A second slot may not take a label already in use: OK leaves the editor open, and slot 1
        // keeps its default label "2".
        ScorcEditor dup = editSlot(1);
        EventQueue.invokeAndWait(() -> dup.tf.setText("saluto"));
        Session.press(Session.find(dup, Button.class, "OK"));
        assertTrue(dup.isShowing());
        assertEquals("2", s.gate.sp.bottone[1].getLabel());
        Session.press(Session.find(dup, Button.class, "Annulla"));
    }

    @Test
    void shortcutsOptionsAndLogAreWrittenOnExitAndReadAtTheNextStart() throws Exception {
        // Sent before the log is closed, so that the line is in the log file.
        s.showText("Il traghetto salpa.\n");
        EventQueue.invokeAndWait(() -> {
            s.gate.sp.alabels[2][5] = "lampada";
            s.gate.sp.aactions[2][5] = "accendi lampada\n";
            s.gate.getOptions().setEcho(false);
            // what closing the window while disconnected does, before it exits
            s.gate.sp.scriviScorciatoie();
            s.gate.getOptions().write();
            LogManager.getInstance().closeLogManager();
        });
        // Finds the newest log: with tg1 to tg3 present, the loop stops when n = 3 and tg3.log is
        // read.
        int n = 0;
        while (new File("log/tg" + (n + 1) + ".log").exists()) {
            n++;
        }
        String log = Files.readString(new File("log/tg" + n + ".log").toPath());
        assertTrue(log.contains("Il traghetto salpa.\n"), log);
        // A new pad reads back the shortcut file that was just written.
        ShortPad next = new ShortPad(s.gate);
        assertEquals("lampada", next.alabels[2][5]);
        assertEquals("accendi lampada\n", next.aactions[2][5]);
        // A file written by hand; only the label of slot 0 is checked after it is loaded.
        Files.writeString(new File("scorciatoie").toPath(), "0 lampada\n{\naccendi lampada\n}\n$$\nlampada spenta\n");
        assertEquals("lampada", new ShortPad(s.gate).bottone[0].getLabel());
        // A separate Options object reads the saved file, so the value comes from disk and not
        // from the running client.
        it.evdator.client.Options o = new it.evdator.client.Options();
        o.setReader(new it.evdator.client.IniOptionsReader(o.getTypeMap(), o));
        o.load();
        assertEquals(false, o.isEcho());
        s.gate.getOptions().setEcho(true);
    }

    @Test
    void memoryNotepadShowsAndSavesItsFile() throws Exception {
        s.menuItem("Memoria");
        Session.waitFor(() -> Session.window(Editor.class) != null);
        Editor m = Session.window(Editor.class);
        TextArea ta = Session.find(m, TextArea.class, null);
        assertEquals("da ricordare\n", ta.getText());
        EventQueue.invokeAndWait(() -> ta.append("il nano ha la chiave\n"));
        Session.press(Session.find(m, Button.class, "Salva"));
        // The file is checked right after the press, so saving must finish within the button's
        // handler.
        assertEquals("da ricordare\nil nano ha la chiave\n", Files.readString(new File("memoria").toPath()));
    }

    @Test
    void historyWindowShowsWhatTheServerSent() throws Exception {
        s.showText("Un gabbiano grida sul molo.\n");
        s.menuItem("Storia");
        Session.waitFor(() -> Session.window(History.class) != null);
        assertTrue(Session.find(Session.window(History.class), TextArea.class, null)
                .getText().contains("Un gabbiano grida sul molo."));
    }

    @Test
    void helpButtonShowsTheFaqAndItsSearchFindsOrReportsNothing() throws Exception {
        // The "aiuto" command both goes to the server and opens the FAQ window.
        EventQueue.invokeAndWait(() -> s.gate.mudEvent(new MudEvent(this, "comando", "aiuto")));
        assertEquals("aiuto", s.line());
        Session.waitFor(() -> Session.window(FaqDisplay.class) != null);
        FaqDisplay f = Session.window(FaqDisplay.class);
        TextArea ta = Session.find(f, TextArea.class, null);
        assertTrue(ta.getText().contains("#clear"));
        Session.press(Session.find(f, Button.class, "Cerca"));
        Session.waitFor(() -> Session.window(SearchString.class) != null);
        SearchString ss = Session.window(SearchString.class);
        EventQueue.invokeAndWait(() -> ss.tf.setText("#record"));
        Session.press(ss.search);
        // A hit is shown by selecting the found text in the FAQ area; a miss opens NoFound.
        assertEquals("#record", ta.getSelectedText());
        EventQueue.invokeAndWait(() -> ss.tf.setText("drago volante"));
        Session.press(ss.search);
        Session.waitFor(() -> Session.window(NoFound.class) != null);
    }

    @Test
    void commandLineSplitsRepeatsWaitsAndRemembers() throws Exception {
        // Semicolons split the line into three commands, the spaces around each part are dropped,
        // and a leading "##" is sent as "@".
        s.type(s.gate.commands, "nord; ##annuncio ; sud");
        assertEquals("nord", s.line());
        assertEquals("@annuncio", s.line());
        assertEquals("sud", s.line());
        // Up arrow brings back the last line as it was typed, before it was split.
        key(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, "");
        assertEquals("nord; ##annuncio ; sud", s.gate.commands.getText());
        key(KeyEvent.VK_UNDEFINED, '!', "");
        assertEquals("!", s.line());

        s.type(s.gate.commands, "%aspetta si apre|resta chiusa");
        // The text that arrives matches the second choice of %aspetta, so only the %se 1 branch is
        // sent. This shows that the choices count from 0.
        s.type(s.gate.commands, "%se 1 bussa");
        s.type(s.gate.commands, "%se 0 entra");
        s.send("La porta resta chiusa.\n");
        assertEquals("bussa", s.line());
        s.type(s.gate.commands, "%aspetta mai");
        s.type(s.gate.commands, "ovest");
        s.type(s.gate.commands, "%stop");
        assertEquals("ovest", s.line());
    }

    @Test
    void clearEmptiesTheConsoleAndFineAsksBeforeLeaving() throws Exception {
        // The title is drawn in pure red. After #clear none of that colour is left, and new text
        // still paints more than 100 pixels.
        s.showText("&!title\"Il molo\"");
        s.type(s.gate.commands, "#clear");
        assertEquals(0, Session.colour(Session.shot(s.console()), 0xff0000)[0]);
        s.showText("Il molo e' deserto.\n");
        assertTrue(Session.ink(s.console()) > 100);
        s.type(s.gate.commands, "fine");
        // "fine" first asks for confirmation; only "Si" sends it to the server and sets
        // disconnecting.
        Session.waitFor(() -> Session.window(TheGate.Sure.class) != null);
        Session.press(Session.find(Session.window(TheGate.Sure.class), Button.class, "Si"));
        assertEquals("fine", s.line());
        assertTrue(s.gate.disconnecting);
    }
}

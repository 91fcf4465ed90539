import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.evdator.client.LogManager;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The client started as its main does, with a server socket in the test playing the game server:
 * what the client sends is queued line by line.
 */
class Session implements AutoCloseable {
    /**
     * The default path is relative to the working directory and can be overridden with -Dstubs.
     */
    static final Path STUBS = Path.of(System.getProperty("stubs", "../../../stubs"));

    final ServerSocket server;
    final TheGate gate;
    Socket socket;
    OutputStream out;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private int marks;

    Session(String... args) throws Exception {
        // Port 0 takes any free port, and the socket listens only on the loopback address, with a
        // backlog of one.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The client is given the loopback address and the port just bound, and any extra
        // arguments follow these.
        List<String> all = new ArrayList<>(List.of("-cn127.0.0.1", "-pn" + server.getLocalPort()));
        all.addAll(List.of(args));
        TheGate.main(all.toArray(new String[0]));
        // A one-slot array, because the lambda can only capture effectively final locals.
        TheGate[] found = new TheGate[1];
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                // Frames from earlier sessions stay in getFrames after dispose, but they are no
                // longer displayable, so only the new client matches.
                if (f instanceof TheGate && f.isDisplayable() && ((TheGate) f).connected.get()) {
                    found[0] = (TheGate) f;
                }
            }
            return found[0] != null;
        });
        gate = found[0];
        // The client's connection waits in the backlog until it is accepted here.
        socket = server.accept();
        out = socket.getOutputStream();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // A daemon thread, so a client that never closes its socket cannot keep the JVM alive. It
        // ends when the socket closes.
        Thread t = new Thread(() -> {
            try {
                for (String l; (l = in.readLine()) != null;) {
                    lines.add(l);
                }
            } catch (Exception e) {
                // connection closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Plays the login with the given name and password, as the login test does step by step. */
    Session login() throws Exception {
        send("Vuoi i codici ANSI (si/no)? ");
        // The client's answer to the ANSI prompt starts with TGCLIENT(, and the line after it is
        // read and dropped.
        assertTrue(line().startsWith("TGCLIENT("));
        line();
        send("Versione 2.13 TG++ \n&YQual e' il tuo nome('&W?&Y' per aiuto)?&-");
        type(gate.commands, "Aldo");
        assertEquals("Aldo", line());
        // The &x code turns echo off, which switches the client to the password field commandd.
        send("Password: &x");
        waitFor(() -> gate.passwd);
        type(gate.commandd, "segreto");
        assertEquals("segreto", line());
        // The &X code turns echo back on, and the next Return goes through the normal field.
        send("&X&L[premi &WRETURN&L]&-");
        waitFor(() -> !gate.passwd);
        type(gate.commands, "");
        assertEquals("", line());
        send("&!logged\"\"");
        waitFor(() -> gate.logged);
        return this;
    }

    /** Sends a reply file and waits until the client has shown all of it. */
    void show(String reply) throws Exception {
        showText(Files.readString(STUBS.resolve("gameserver/risposte/" + reply)));
    }

    void showText(String text) throws Exception {
        send(text);
        // Each call gets a new mark, so an earlier mark already in the history cannot end this
        // wait. Because it is sent after the text on the same socket, seeing it means the text was
        // handled.
        String mark = "fatto" + (++marks);
        send(mark + "\n");
        waitFor(() -> LogManager.getInstance().getHistory().contains(mark));
    }

    TextArea2D console() {
        return find(gate, TextArea2D.class);
    }

    /** Chooses an item of the right-click menu. */
    void menuItem(String label) throws Exception {
        // An unknown label does nothing, and the listeners are called directly without showing the
        // menu.
        for (int i = 0; i < gate.pum.getItemCount(); i++) {
            MenuItem mi = gate.pum.getItem(i);
            if (mi.getLabel().equals(label)) {
                EventQueue.invokeAndWait(() -> {
                    for (ActionListener l : mi.getActionListeners()) {
                        l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, label));
                    }
                });
            }
        }
    }

    /** Turns an option of the right-click menu on or off. */
    void menu(String label, boolean on) throws Exception {
        for (int i = 0; i < gate.pum.getItemCount(); i++) {
            if (gate.pum.getItem(i).getLabel().equals(label)) {
                // The cast fails if the label belongs to a plain MenuItem.
                CheckboxMenuItem mi = (CheckboxMenuItem) gate.pum.getItem(i);
                EventQueue.invokeAndWait(() -> {
                    // Because setState fires no item event, the listeners are called here by hand.
                    mi.setState(on);
                    for (ItemListener l : mi.getItemListeners()) {
                        l.itemStateChanged(new ItemEvent(mi, ItemEvent.ITEM_STATE_CHANGED, mi,
                                on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
                    }
                });
            }
        }
    }

    static void press(Button b) throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (ActionListener l : b.getActionListeners()) {
                l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
            }
        });
    }

    static void click(Component c, int x, int y) throws Exception {
        EventQueue.invokeAndWait(() -> {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
        });
    }

    void send(String text) throws Exception {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Sends a reply file of the stand-in game server. */
    void reply(String name) throws Exception {
        send(Files.readString(STUBS.resolve("gameserver/risposte/" + name)));
    }

    /** The next line the client sent, within five seconds. */
    String line() throws InterruptedException {
        // Gives up after five seconds and fails with a message.
        String l = lines.poll(5, TimeUnit.SECONDS);
        assertTrue(l != null, "nessuna riga dal client");
        return l;
    }

    /** Types text in the field and presses Return, as a user would. */
    void type(TextField field, String text) throws Exception {
        EventQueue.invokeAndWait(() -> {
            field.setText(text);
            // The Return goes straight to the gate's keyPressed, not through the field's own
            // listeners.
            gate.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    /** Waits until all events posted so far have run. */
    static void sync() throws Exception {
        EventQueue.invokeAndWait(() -> { });
    }

    static void waitFor(BooleanSupplier cond) throws Exception {
        // Polls at most 200 times, 50 ms apart, about ten seconds in all, plus the time the
        // condition itself takes.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Events posted before the condition became true run first, and only then is it checked
        // for the last time.
        sync();
        assertTrue(cond.getAsBoolean());
    }

    /** The first component of the given class in the tree under c, or null. */
    static <T> T find(Container c, Class<T> type) {
        return find(c, type, null);
    }

    /** The same, for a button with the given label when label is not null. */
    static <T> T find(Container c, Class<T> type, String label) {
        for (Component k : c.getComponents()) {
            // The search is depth-first and each component is tested before its children. A label
            // only matches Buttons.
            if (type.isInstance(k) && (label == null || k instanceof Button && label.equals(((Button) k).getLabel()))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, label);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The first open window of the given class. */
    static <T> T window(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // Hidden or disposed windows are skipped.
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    /** What the component paints. */
    static BufferedImage shot(Component c) {
        // The image takes the component's current size, and a zero width or height makes
        // BufferedImage throw.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        try {
            EventQueue.invokeAndWait(() -> {
                java.awt.Graphics g = img.getGraphics();
                c.paint(g);
                g.dispose();
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return img;
    }

    /** How many pixels the component paints in other colours than its background. */
    static int ink(Component c) {
        BufferedImage img = shot(c);
        // The alpha bits are masked off because colour compares 24-bit RGB values.
        return img.getWidth() * img.getHeight() - colour(img, c.getBackground().getRGB() & 0xffffff)[0];
    }

    /** The pixels of the given colour, as {count, min x, max x}. */
    static int[] colour(BufferedImage img, int rgb) {
        // If no pixel matches, the result is {0, Integer.MAX_VALUE, -1}.
        int[] r = { 0, Integer.MAX_VALUE, -1 };
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xffffff) == rgb) {
                    r[0]++;
                    r[1] = Math.min(r[1], x);
                    r[2] = Math.max(r[2], x);
                }
            }
        }
        return r;
    }

    @Override
    public void close() throws Exception {
        // The client disconnects before it is disposed, and the sockets are closed only after
        // both.
        EventQueue.invokeAndWait(gate::disconnect);
        EventQueue.invokeAndWait(gate::dispose);
        socket.close();
        server.close();
    }
}

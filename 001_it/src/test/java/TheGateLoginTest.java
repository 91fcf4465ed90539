import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.evdator.client.LogManager;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** Starts the client as its main does, against a server socket that plays the login. */
class TheGateLoginTest {

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Types text in the field and presses Return, as a user would. */
    static void type(TheGate gate, TextField field, String text) throws Exception {
        EventQueue.invokeAndWait(() -> {
            field.setText(text);
            gate.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    static TheGate start(int port) throws Exception {
        TheGate.main(new String[] { "-cn127.0.0.1", "-pn" + port });
        TheGate[] found = new TheGate[1];
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof TheGate && f.isDisplayable()) {
                    found[0] = (TheGate) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    void connectsAnswersTheAnsiPromptAndLogsIn() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TheGate gate = start(server.getLocalPort());
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                out.write("Vuoi i codici ANSI (si/no)? ".getBytes(StandardCharsets.UTF_8));
                assertTrue(in.readLine().startsWith("TGCLIENT(213,"));
                assertEquals("", in.readLine());
                out.write(("Versione 2.13 TG++ \n&YQual e' il tuo nome('&W?&Y' per aiuto)?&-")
                        .getBytes(StandardCharsets.UTF_8));
                type(gate, gate.commands, "Aldo");
                assertEquals("Aldo", in.readLine());
                out.write("Password: &x".getBytes(StandardCharsets.UTF_8));
                waitFor(() -> gate.passwd);
                type(gate, gate.commandd, "segreto");
                assertEquals("segreto", in.readLine());
                out.write("&X&L[premi &WRETURN&L]&-".getBytes(StandardCharsets.UTF_8));
                waitFor(() -> !gate.passwd);
                type(gate, gate.commands, "");
                assertEquals("", in.readLine());
                out.write("&!logged\"\"&!status\"5,10,5,10,5,10\"&YBenvenuto nella piazza&-\n"
                        .getBytes(StandardCharsets.UTF_8));
                waitFor(() -> gate.logged && LogManager.getInstance().getHistory().contains("Benvenuto nella piazza"));
                assertTrue(LogManager.getInstance().getHistory().contains("Password: "));
            }
            EventQueue.invokeAndWait(gate::disconnect);
            EventQueue.invokeAndWait(gate::dispose);
        }
    }
}

/*
 * Runs the real client against a test server socket and watches the log history to see what the
 * client showed. One test plays the full login; the other sends a return prompt before any name
 * has been asked for and checks that the client goes on reading.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.evdator.client.LogManager;

import org.junit.jupiter.api.Test;

/** Starts the client as its main does, against a server socket that plays the login. */
class TheGateLoginTest {

    @Test
    void connectsAnswersTheAnsiPromptAndLogsIn() throws Exception {
        try (Session s = new Session()) {
            s.login();
            // A status tag followed by coloured text; the text must reach the history once the
            // tags are stripped.
            s.send("&!status\"5,10,5,10,5,10\"&YBenvenuto nella piazza&-\n");
            Session.waitFor(() -> LogManager.getInstance().getHistory().contains("Benvenuto nella piazza"));
            // The password prompt is logged, even though echo is off while the password is typed.
            assertTrue(LogManager.getInstance().getHistory().contains("Password: "));
        }
    }

    @Test
    void aReturnPromptBeforeAnyNameLeavesTheClientReading() throws Exception {
        try (Session s = new Session()) {
            s.send("&L[premi &WRETURN&L]&-\n");
            s.send("Il portone si apre.\n");
            Session.waitFor(() -> LogManager.getInstance().getHistory().contains("Il portone si apre."));
        }
    }
}

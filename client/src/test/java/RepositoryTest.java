/*
 * Checks that the repository keeps what it holds across instances. Ten mails are added and one is
 * popped. A second Repository, built the way the next start would build it, still has the second
 * mail under "mail1" and no longer has the popped one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The client's repository file, written on each change and read again at the next start. */
class RepositoryTest {
    @Test
    void tenMailsAndAPopAreThereAtTheNextStart() throws Exception {
        // Removes any repository file from an earlier run, so the ten mails are the only ones
        // stored.
        new File("repository").delete();
        Repository r = new Repository();
        for (int i = 0; i < 10; i++) {
            r.addMail("Posta numero " + i + ": il mercante del porto aspetta la consegna delle spezie.");
        }
        // Mails come out in the order they were added, so the first pop returns mail 0.
        assertEquals("Posta numero 0: il mercante del porto aspetta la consegna delle spezie.", r.popNextMail());
        Repository next = new Repository();
        assertEquals("Posta numero 1: il mercante del porto aspetta la consegna delle spezie.",
                new String(next.getData("mail1")));
        // The pop reached the file, so the new instance no longer finds the popped mail.
        assertNull(next.getData("mail0"));
    }
}

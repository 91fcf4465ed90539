/*
 * Checks music and sound effects through the capture file of the null sound device, using the
 * logged-in session that GameOutputTest starts once before all tests and closes after them.
 * growing, sounding and playing read the capture file and report whether sound is coming out.
 * quiet sends the "silenzio" reply and waits until the capture stops growing, so one test's music
 * does not leak into the next test's checks.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.TextField;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Music and effects the server asks for, played through the null sound device, whose samples
 * land in the capture file named by THEGATE_AUDIO_OUT.
 */
class SoundTest {
    /**
     * THEGATE_AUDIO_OUT must be set; new File(null) throws a NullPointerException, and the class
     * then fails to load.
     */
    static final File CAPTURE = new File(System.getenv("THEGATE_AUDIO_OUT"));

    @BeforeAll
    static void start() throws Exception {
        // Deletes the local copies so that the music test sees the client fetch the file from the
        // server again.
        new File("sysator/tema.mid").delete();
        new File("sysator/campana.wav").delete();
        GameOutputTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        GameOutputTest.stop();
    }

    /**
     * Counts as growing only if the capture gets longer within 300 ms. An interrupt is read as not
     * growing.
     */
    static boolean growing() {
        long before = CAPTURE.length();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            return false;
        }
        return CAPTURE.length() > before;
    }

    /**
     * Reads the whole capture; a capture made only of zero bytes counts as silence.
     */
    static boolean sounding() throws java.io.IOException {
        for (byte b : Files.readAllBytes(CAPTURE.toPath())) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Growing alone could be silence being written, so playing also needs some non-zero sample; an
     * I/O error reads as not playing.
     */
    static boolean playing() {
        try {
            return growing() && sounding();
        } catch (java.io.IOException e) {
            return false;
        }
    }

    static void quiet() throws Exception {
        GameOutputTest.s.show("silenzio");
        Session.waitFor(() -> !growing());
    }

    @Test
    void musicIsDownloadedPlayedAndStopped() throws Exception {
        GameOutputTest.s.show("musica");
        // waitFor polls every 50 ms up to 200 times, about ten seconds, before it fails.
        Session.waitFor(() -> GameOutputTest.SERVED.contains("/songs/tema.mid"));
        Session.waitFor(SoundTest::playing);
        quiet();
    }

    @Test
    void musicAskedForBeforeTheAudioIsReadyPlaysOnceItIs() throws Exception {
        GameOutputTest.s.show("musica");
        Session.waitFor(() -> new File("sysator/tema.mid").isFile());
        quiet();
        // With the tune already on disk, audio is shut down and playMusic is called while no audio
        // is open; the test expects the request to be held and played once asyncInit brings the
        // audio back.
        SoundPlayer sp = SoundPlayer.getInstance();
        sp.shutdownAudio();
        sp.playMusic("sysator/tema.mid");
        SoundPlayer.asyncInit("", "", "");
        Session.waitFor(SoundTest::playing);
        quiet();
    }

    @Test
    void turningSysatorOffStopsTheMusic() throws Exception {
        GameOutputTest.s.show("musica");
        Session.waitFor(() -> growing());
        // The finally block turns the option back on even if the wait fails, so the other tests in
        // the shared session still get sound.
        GameOutputTest.s.menu("Sysator", false);
        try {
            Session.waitFor(() -> !growing());
        } finally {
            GameOutputTest.s.menu("Sysator", true);
        }
    }

    @Test
    void anEffectPlaysItsSamples() throws Exception {
        // Stops any earlier music first, so only the bell's samples reach the capture.
        quiet();
        GameOutputTest.s.show("campana");
        byte[] wav = Files.readAllBytes(Session.STUBS.resolve("risorse/songs/campana.wav"));
        // 4000 captured bytes against the wav data after its 44-byte header. Every 97th byte is
        // compared: i = 0, 97, … 3977, which makes 42 checks; an unsigned 0x80 becomes a signed
        // 0x00.
        Session.waitFor(() -> CAPTURE.length() == 4000);
        byte[] played = Files.readAllBytes(CAPTURE.toPath());
        // 8-bit samples go out signed: the wav's unsigned bytes with the top bit flipped
        for (int i = 0; i < played.length; i += 97) {
            assertEquals((byte) (wav[44 + i] ^ 0x80), played[i]);
        }
    }

    /** The text field that follows the label in the dialog. */
    static TextField fieldAfter(Container c, String label) {
        // Searches depth first and returns the component right after the matching label. That
        // neighbour must be a TextField, or the cast throws.
        Component[] k = c.getComponents();
        for (int i = 0; i < k.length; i++) {
            if (k[i] instanceof Label && ((Label) k[i]).getText().equals(label)) {
                return (TextField) k[i + 1];
            }
            if (k[i] instanceof Container) {
                TextField t = fieldAfter((Container) k[i], label);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    void externalCommandsSetInTheAudioDialogPlayTheNextSound() throws Exception {
        // Deleted first so the length checks below can only be met by copies made in this run.
        File copy = new File("copia.wav");
        File mp3copy = new File("copia.mp3");
        copy.delete();
        mp3copy.delete();
        // The content is the 12 bytes "mp3 di prova", which is the length the mp3 copy is waited
        // for below.
        Files.writeString(new File("sysator/ballata.mp3").toPath(), "mp3 di prova");
        GameOutputTest.s.menuItem("Impostazioni audio");
        Session.waitFor(() -> Session.window(AudioDialog.class) != null);
        AudioDialog d = Session.window(AudioDialog.class);
        assertTrue(Session.find(d, Choice.class).getItemCount() > 0);
        // With cp as the command, the copy only appears if %1 is replaced by the path of the sound
        // being played.
        fieldAfter(d, "Comando per i file wav: ").setText("cp %1 " + copy.getAbsolutePath());
        fieldAfter(d, "Comando per i file mp3: ").setText("cp %1 " + mp3copy.getAbsolutePath());
        Session.press(Session.find(d, java.awt.Button.class, "OK"));
        try {
            GameOutputTest.s.show("campana");
            // 4044 bytes is the whole wav file, header included: the command gets the file itself,
            // not the 4000 samples the device gets.
            Session.waitFor(() -> copy.length() == 4044);
            assertArrayEquals(Files.readAllBytes(Session.STUBS.resolve("risorse/songs/campana.wav")),
                    Files.readAllBytes(copy.toPath()));
            GameOutputTest.s.showText("&!audio\"ballata.mp3\"");
            Session.waitFor(() -> mp3copy.length() == 12);
        } finally {
            // Clears both commands so that later tests in the shared session play through the
            // sound device again.
            GameOutputTest.s.gate.getOptions().setWavcmd("");
            GameOutputTest.s.gate.getOptions().setMp3cmd("");
        }
    }
}

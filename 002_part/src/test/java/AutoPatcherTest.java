import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** patch() against the stand-in update server's folder, served through a proxy in the test. */
class AutoPatcherTest {
    static final Path RISORSE = Path.of(System.getProperty("stubs", "../../../stubs"), "risorse");

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) {
            for (File k : in) {
                delete(k);
            }
        }
        f.delete();
    }

    @Test
    void installsWhatIsMissingOrNewerAndRecordsIt() throws Exception {
        for (String f : new String[] { "registro", "doc", "extra" }) {
            delete(new File(f));
        }
        List<String> served = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            served.add(ex.getRequestURI().getHost() + ex.getRequestURI().getPath());
            byte[] b = Files.readAllBytes(RISORSE.resolve(ex.getRequestURI().getPath().substring(1)));
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            new autoPatcher().patch();
            assertEquals(List.of("patch.example/registroremoto"), served.subList(0, 1));
            assertEquals(3, served.size());
            assertEquals(Files.readString(RISORSE.resolve("pacchetti/manuale.txt")), Files.readString(Path.of("doc/manuale.txt")));
            assertEquals("Pacchetto di prova: due file in una cartella.\n", Files.readString(Path.of("extra/leggimi.txt")));
            assertEquals("Versione 1: prima distribuzione.\n", Files.readString(Path.of("extra/note/novita.txt")));
            assertEquals(List.of("extra 1", "manuale 1"), Files.readAllLines(Path.of("registro")).stream().sorted().toList());

            new autoPatcher().patch();
            assertEquals(4, served.size());

            Files.writeString(Path.of("registro"), "manuale 0\nextra 1\n");
            new autoPatcher().patch();
            assertEquals("patch.example/pacchetti/manuale.txt", served.get(served.size() - 1));
            assertEquals(List.of("extra 1", "manuale 1"), Files.readAllLines(Path.of("registro")).stream().sorted().toList());
        } finally {
            server.stop(0);
        }
    }
}

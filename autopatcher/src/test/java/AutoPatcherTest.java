/*
 * Tests autoPatcher.patch() end to end against an HTTP server on loopback that the JVM uses as its
 * http proxy, so every URL named in the remote registry resolves to a file under RISORSE or to
 * bytes the test supplies. Each test first deletes the registro file and the target folders. It
 * then checks the files written, the lines of the local registro and, through the served list,
 * which URLs were fetched and in what order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** patch() against the stand-in update server's folder, served through a proxy in the test. */
class AutoPatcherTest {
    /**
     * The root comes from the system property stubs, falling back to a path relative to the
     * working directory; every request path is resolved against its risorse subfolder.
     */
    static final Path RISORSE = Path.of(System.getProperty("stubs", "../../../stubs"), "risorse");

    /**
     * Deletes depth first; listFiles gives null for a plain file or a missing path, and the
     * ignored delete result makes an already absent path no error.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) {
            for (File k : in) {
                delete(k);
            }
        }
        f.delete();
    }

    /** Serves the stand-in's folder, or what the test puts in {@code own}, through an HTTP proxy on loopback. */
    static HttpServer serve(Map<String, byte[]> own, List<String> served) throws Exception {
        // Port 0 lets the system pick a free port, which the proxy properties below then publish.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath().substring(1);
            // Through a proxy the request URI is absolute, so getHost gives the host patch() named
            // and entries read like patch.example/pacchetti/manuale.txt.
            served.add(ex.getRequestURI().getHost() + "/" + path);
            Path f = RISORSE.resolve(path);
            // An entry in own wins over a file at the same relative path; with neither, the reply
            // is 404 and -1 announces no body.
            byte[] b = own.containsKey(path) ? own.get(path) : Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) {
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        server.start();
        // These JVM-wide properties send plain http connections made in this JVM to the server
        // above, whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    @Test
    void installsWhatIsMissingOrNewerAndRecordsIt() throws Exception {
        for (String f : new String[] { "registro", "doc", "extra" }) {
            delete(new File(f));
        }
        // The handler runs on the server's threads, so served is a copy-on-write list the test
        // thread can read.
        List<String> served = new CopyOnWriteArrayList<>();
        HttpServer server = serve(Map.of(), served);
        try {
            new autoPatcher().patch();
            assertEquals(List.of("patch.example/registroremoto"), served.subList(0, 1));
            // One fetch of the remote registry plus one download each for manuale and extra makes
            // 3.
            assertEquals(3, served.size());
            assertEquals(Files.readString(RISORSE.resolve("pacchetti/manuale.txt")), Files.readString(Path.of("doc/manuale.txt")));
            assertEquals("Pacchetto di prova: due file in una cartella.\n", Files.readString(Path.of("extra/leggimi.txt")));
            assertEquals("Versione 1: prima distribuzione.\n", Files.readString(Path.of("extra/note/novita.txt")));
            assertEquals(List.of("extra 1", "manuale 1"), Files.readAllLines(Path.of("registro")).stream().sorted().toList());

            new autoPatcher().patch();
            // With registro at version 1 for both, the second run fetches only the remote
            // registry.
            assertEquals(4, served.size());

            // Lowering manuale to 0 makes only manuale older than the remote version, so it alone
            // is fetched again and recorded back at 1.
            Files.writeString(Path.of("registro"), "manuale 0\nextra 1\n");
            new autoPatcher().patch();
            assertEquals("patch.example/pacchetti/manuale.txt", served.get(served.size() - 1));
            assertEquals(List.of("extra 1", "manuale 1"), Files.readAllLines(Path.of("registro")).stream().sorted().toList());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aPackageNotDownloadedOrNotWrittenStaysAsItWasAndIsRetried() throws Exception {
        for (String f : new String[] { "registro", "doc", "guida", "zip" }) {
            delete(new File(f));
        }
        // A directory at guida/manuale.txt makes writing the guida package's file fail.
        Files.createDirectories(Path.of("guida/manuale.txt"));
        Files.createDirectories(Path.of("doc"));
        // The remote registry offers manuale at version 2 from a URL with no file behind it, so
        // that download gets a 404 and version 1 must survive.
        Files.writeString(Path.of("doc/manuale.txt"), "versione 1\n");
        Files.writeString(Path.of("registro"), "manuale 1\n");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The entry's size is never set, so ZipOutputStream leaves it out of the local header and
        // writes it after the data.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("senza dimensione nell'intestazione\n".getBytes());
        }
        HttpServer server = serve(Map.of("registroremoto", ("manuale 2 http://patch.example/pacchetti/manca.txt doc/ false\n"
                + "guida 1 http://patch.example/pacchetti/manuale.txt guida/ false\n"
                + "zip 1 http://patch.example/descrittori.zip zip/ true\n").getBytes(), "descrittori.zip", zip.toByteArray()),
                new CopyOnWriteArrayList<>());
        try {
            new autoPatcher().patch();
            assertEquals("versione 1\n", Files.readString(Path.of("doc/manuale.txt")));
            assertEquals("senza dimensione nell'intestazione\n", Files.readString(Path.of("zip/a.txt")));
            // manuale stays at 1 and no guida line appears, since neither install succeeded, while
            // the unpacked zip is recorded.
            assertEquals(List.of("manuale 1", "zip 1"), Files.readAllLines(Path.of("registro")).stream().sorted().toList());
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Runs FileSave.downloadSmallFile against a JDK HttpServer bound to loopback on a free port. One
 * handler chooses its answer by request path: 404 for missing.txt, a body cut off midway for
 * broken.txt, and BODY otherwise. The handler stores the raw request path so a test can check how
 * the URL was encoded. Each test gets a new server, download folder and FileDownLoadListener,
 * whose success flag and error message show how the download ended.
 */
package io.github.evvolio.cordova.plugins.fileopener2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** FileSave.downloadSmallFile against an HTTP server on this machine's loopback address. */
public class FileSaveTest {
    private static final byte[] BODY = "served bytes".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String lastRawPath;
    private File dir;
    private FileDownLoadListener listener;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which download reads back; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastRawPath = exchange.getRequestURI().getRawPath();
            // missing.txt gets a 404 with length -1, so no body is sent. A length of 0 makes the
            // response chunked, which lets broken.txt end without its last chunk.
            boolean found = !lastRawPath.endsWith("/missing.txt");
            boolean broken = lastRawPath.endsWith("/broken.txt");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? (broken ? 0 : BODY.length) : -1);
            OutputStream body = exchange.getResponseBody();
            if (found) {
                body.write(BODY);
            }
            if (broken) {
                // The chunked body never gets its last chunk: the connection drops midway.
                body.flush();
                throw new IOException("connection dropped");
            }
            body.close();
        });
        server.start();
        // TemporaryFolder deletes this folder after each test.
        dir = folder.newFolder("downloads");
        listener = new FileDownLoadListener();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private File download(String path, String name, boolean ifExistsThenDel) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return new FileSave().downloadSmallFile(url, dir, name, ifExistsThenDel, listener);
    }

    @Test
    public void downloadsIntoTheFolder() throws Exception {
        File file = download("/files/a.txt", "a.txt", false);

        // A short name is kept as given inside dir.
        assertEquals(new File(dir, "a.txt"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(listener.getSuccess());
    }

    @Test
    public void longNamesAndExistingFiles() throws Exception {
        // This longer name is replaced by 32 hex digits, the extension is kept, and the content is
        // unchanged.
        File renamed = download("/files/report.pdf", "a-very-long-report-name.pdf", false);
        assertTrue(renamed.getName().matches("[0-9a-f]{32}\\.pdf"));
        assertArrayEquals(BODY, Files.readAllBytes(renamed.toPath()));

        File existing = new File(dir, "b.txt");
        Files.write(existing.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Without ifExistsThenDel an existing file is left untouched; with it, the download
        // replaces the file.
        download("/files/b.txt", "b.txt", false);
        assertEquals("old", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
        download("/files/b.txt", "b.txt", true);
        assertArrayEquals(BODY, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void escapingNameNotFoundBrokenAndMissingFolder() {
        // A name that climbs out of dir is refused: nothing is written beside dir, success is
        // false, and the message names the file.
        download("/files/x.txt", "../x.txt", false);
        assertFalse(new File(dir.getParentFile(), "x.txt").exists());
        assertFalse(listener.getSuccess());
        assertTrue(listener.getErrorMsg().contains("../x.txt"));

        listener = new FileDownLoadListener();
        // A 404 returns a File that does not exist and leaves success unset, as null.
        File notFound = download("/files/missing.txt", "missing.txt", false);
        assertFalse(notFound.exists());
        assertNull(listener.getSuccess());

        listener = new FileDownLoadListener();
        // A dropped transfer reports failure and leaves no partial file behind.
        File broken = download("/files/broken.txt", "broken.txt", false);
        assertFalse(listener.getSuccess());
        assertFalse(broken.exists());

        // A folder that does not exist makes the method return null instead of a File.
        dir = new File(dir, "absent");
        assertNull(download("/files/a.txt", "a.txt", false));
    }

    @Test
    public void encodesSpacesAndKeepsBracketsBeforeTheQuery() {
        // Spaces become %20 while the parentheses stay as they are, and the query after ? is not
        // part of the raw path.
        download("/files/my file (1).txt?v=1", "c.txt", false);
        assertEquals("/files/my%20file%20(1).txt", lastRawPath);
        assertTrue(listener.getSuccess());
    }
}

/*
 * Builds one demo folder tree under a temporary working folder for the whole class, starts a fresh
 * demo server for each test, and speaks raw HTTP to it over sockets. Replies the server closes are
 * read to end of stream, while streams that stay open are sampled for fixed spans with readFor, so
 * the stream test's assertions depend on elapsed time. The tests expect paths under admin and
 * protected to come from the version folder, and other commands to map to file names in the base
 * folder.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The demo server, set up as connectLocally sets it up, over plain sockets. */
public class AsdmHttpServerTest {
    static File root;
    /**
     * File whose content answers the show version request; the tests expect the shorter
     * two-command request to be answered from it.
     */
    static final String SHOW_VERSION = "exec/show version/perfmon interval 10/show curpriv/show asdm sessions/show firewall/show mode/changeto system/show admin-context";

    /**
     * Runs once, so every server shares this tree; user.dir is set before initPaths is called so
     * the paths start from the temporary folder.
     */
    @BeforeClass
    public static void tree() throws Exception {
        root = Gui.tempDir();
        System.setProperty("user.dir", root.getPath());
        LauncherLoginWindow.initPaths();
        write("7.1(1)/admin/version.prop", "asdm.version=7.1(1)\n");
        write("7.1(1)/admin/index2a.htm", "<html>index</html>");
        write("7.1(1)/ips/signatures.xml", "<ips/>");
        write("7.1(1)/ASA/config", "hostname demo");
        write("7.1(1)/ASA/config-context=ctx1", "hostname ctx1");
        write("7.1(1)/ASA/asdm_handler-context=ctx1", "CPU|20|\r\n");
        write("7.1(1)/ASA/" + SHOW_VERSION, "Version 9.1");
        // The stream test expects the refresh after ten seconds to read CPU|17| and a timestamp
        // ten higher, 1000000010.
        write("7.1(1)/ASA/asdm_handler", "CPU|12|\r\nTIMESTAMP|1000000000|\r\n");
        // Eight lines, so four-line chunks go L1–L4, L5–L8, then wrap back to L1–L4.
        write("7.1(1)/ASA/asdm_logging", "L1\r\nL2\r\nL3\r\nL4\r\nL5\r\nL6\r\nL7\r\nL8\r\n");
        write("7.1(1)/ASA/secloglink", "S1\r\nS2\r\nS3\r\nS4\r\nS5\r\nS6\r\nS7\r\nS8\r\n");
        write("7.1(1)/ASA/monitoringlink", "M1\r\nM2\r\n");
        write("7.1(1)/ASA/transaction-server", "<transactions/>");
        write("7.1(1)/ASA/events", "<events/>");
    }

    static void write(String name, String text) throws Exception {
        File f = new File(root, "demo/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /**
     * Base folder ASA and context 7.1(1) are the folders this tree is built with.
     */
    static AsdmHttpServer server() {
        AsdmHttpServer server = new AsdmHttpServer();
        server.setBaseDir("ASA");
        server.setContext("7.1(1)");
        server.startServer();
        return server;
    }

    /**
     * readAllBytes returns only at end of stream, so this suits replies the server closes, not
     * kept-alive streams.
     */
    static String request(int port, String request) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write(request.getBytes());
        String reply = new String(s.getInputStream().readAllBytes());
        s.close();
        return reply;
    }

    static String get(int port, String path) throws Exception {
        return request(port, "GET /" + path + " HTTP/1.1\r\n\r\n");
    }

    /**
     * Text after the first blank line; with none, indexOf gives -1 and the body starts at index 3.
     */
    static String body(String reply) {
        return reply.substring(reply.indexOf("\r\n\r\n") + 4);
    }

    /** Reads what has come so far on a stream that stays open. */
    static String readFor(InputStream in, long millis) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Polls every 20 ms until the deadline; the do loop runs at least once, so millis 0 takes
        // only what has already arrived. Each byte becomes one char, which holds for the ASCII
        // these replies carry.
        long end = System.currentTimeMillis() + millis;
        do {
            while (in.available() > 0) {
                sb.append((char) in.read());
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return sb.toString();
    }

    @Test
    public void servesFilesAndMapsCommandsPerContext() throws Exception {
        int port = server().getPort();
        assertTrue(port >= 55000);
        assertEquals("asdm.version=7.1(1)\n", body(get(port, "admin/version.prop")));
        // alternateEntry.jsp is expected to be answered with index2a.htm, and protected paths from
        // the ips folder.
        assertEquals("<html>index</html>", body(get(port, "admin/alternateEntry.jsp")));
        assertEquals("<ips/>", body(get(port, "protected/signatures.xml")));
        // The %20 escapes are decoded before the command is matched to SHOW_VERSION's file.
        assertEquals("Version 9.1", body(get(port, "exec/show%20version/perfmon%20interval%2010")));
        assertEquals("hostname demo", body(get(port, "exec/write%20term")));
        // the handler names a context: the configuration follows it
        Socket handler = new Socket("127.0.0.1", port);
        handler.getOutputStream().write("GET /asdm_handler-context=ctx1 HTTP/1.1\r\n\r\n".getBytes());
        // The handler stream stays open, so it is read for 500 ms instead of to end of stream, and
        // closed only after the configuration check.
        assertTrue(readFor(handler.getInputStream(), 500).endsWith("CPU|20|\r\n"));
        assertEquals("hostname ctx1", body(get(port, "exec/write%20term")));
        handler.close();
    }

    @Test
    public void streamsLogsInFourLineChunksEverySecondAndTheHandlerEveryTenSeconds() throws Exception {
        int port = server().getPort();
        // All four streams open together, so their timers run over the same spans the reads below
        // sample.
        Socket logging = new Socket("127.0.0.1", port);
        logging.getOutputStream().write("GET /asdm_logging HTTP/1.1\r\n\r\n".getBytes());
        Socket seclog = new Socket("127.0.0.1", port);
        seclog.getOutputStream().write("GET /secloglink HTTP/1.1\r\n\r\n".getBytes());
        Socket monitoring = new Socket("127.0.0.1", port);
        monitoring.getOutputStream().write("GET /monitoringlink HTTP/1.1\r\n\r\n".getBytes());
        Socket handler = new Socket("127.0.0.1", port);
        handler.getOutputStream().write("GET /asdm_handler HTTP/1.1\r\n\r\n".getBytes());

        String first = readFor(logging.getInputStream(), 500);
        assertTrue(first, first.contains("Connection: Keep-Alive\r\n\r\nL1\r\nL2\r\nL3\r\nL4\r\n"));
        // Over the next 2.2 s two more one-second chunks arrive: L5–L8, then L1–L4 again.
        String next = readFor(logging.getInputStream(), 2200);
        assertTrue(next, next.startsWith("L5\r\nL6\r\nL7\r\nL8\r\nL1\r\nL2\r\nL3\r\nL4\r\n"));
        // With millis 0 this takes what is buffered after about 2.7 s: three chunks, S1–S8 then
        // S1–S4.
        String sec = readFor(seclog.getInputStream(), 0);
        assertTrue(sec, sec.contains("\r\n\r\nS1\r\nS2\r\nS3\r\nS4\r\nS5\r\nS6\r\nS7\r\nS8\r\nS1\r\nS2\r\nS3\r\nS4\r\n"));

        String handled = readFor(handler.getInputStream(), 0);
        assertTrue(handled, handled.endsWith("\r\n\r\nCPU|12|\r\nTIMESTAMP|1000000000|\r\n"));
        assertTrue(readFor(monitoring.getInputStream(), 0).endsWith("\r\n\r\nM1\r\nM2\r\n"));
        // About 11 s after opening, the handler has been refreshed once with the changed values.
        String refreshed = readFor(handler.getInputStream(), 8500);
        assertTrue(refreshed, refreshed.startsWith("CPU|17|\r\nTIMESTAMP|1000000010|\r\n"));
        // The monitoring stream resends its whole file each period.
        assertTrue(readFor(monitoring.getInputStream(), 0).startsWith("M1\r\nM2\r\n"));
    }

    @Test
    public void answersTheTransactionServerAndItsEvents() throws Exception {
        int port = server().getPort();
        // The query string is dropped before the file is looked up; Content-Length 7 covers the
        // whole body, the six characters of the tag plus its newline.
        String reply = request(port, "POST /transaction-server?id=1 HTTP/1.1\r\nContent-Length: 7\r\n\r\n<req/>\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
        assertEquals("<transactions/>", body(reply));
        assertEquals("<events/>", body(get(port, "events")));
    }

    @Test
    public void refusesParentPathsOtherClientsAndTooManyRequests() throws Exception {
        int port = server().getPort();
        assertTrue(get(port, "admin/../../secret").startsWith("HTTP/1.0 404 Not Found"));

        Socket other = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0);
        other.getOutputStream().write("GET /admin/version.prop HTTP/1.1\r\n\r\n".getBytes());
        InputStream in = other.getInputStream();
        assertEquals(-1, in.read());
        other.close();

        // Five connections are left open without a request; the sleep lets the server accept them
        // before the next request, which is refused.
        List<Socket> idle = new ArrayList<Socket>();
        for (int i = 0; i < 5; i++) {
            idle.add(new Socket("127.0.0.1", port));
        }
        Thread.sleep(500);
        assertTrue(get(port, "admin/version.prop").startsWith("HTTP/1.0 503 Service unavailable"));
        for (Socket s : idle) {
            s.close();
        }
    }

    @Test
    public void mainServesTheDemoTree() throws Exception {
        // Finds the first free port from 55000 up; try-with-resources closes each probe, so the
        // port is free again when main binds it.
        int expected = 55000;
        for (;; expected++) {
            try (ServerSocket probe = new ServerSocket(expected)) {
                break;
            } catch (Exception taken) {
            }
        }
        AsdmHttpServer.main(new String[0]);
        Thread.sleep(300);
        // main is expected to serve from the demo folder itself, so the path names the version
        // folder.
        assertEquals("asdm.version=7.1(1)\n", body(get(expected, "7.1(1)/admin/version.prop")));
    }
}

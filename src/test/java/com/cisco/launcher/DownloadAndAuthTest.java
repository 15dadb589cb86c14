/*
 * Checks the launcher's download path against local HTTPS and plain HTTP servers. It covers which
 * servers LoginCredentials.openStream trusts, and whether SignedFileDownloader accepts a file only
 * when its signature matches the certificate it is handed. It also checks that a login form
 * posting to another host, or a ring of redirects, ends in an IOException, and how HtmlLabel and
 * fetchBanner size and wrap banner text. The class-wide setup starts one device and installs a
 * trust manager for its certificate, so every test shares that device, its folder and its admin
 * URL.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import device.StandInDevice;

/** The checks under the download: the signature, the login form's target, the banner's wrapping. */
public class DownloadAndAuthTest {
    /**
     * One device for the whole class, started in setup; tests reach it through admin.
     */
    static StandInDevice device;
    static String admin;
    /**
     * The folder the device serves; the banner test rewrites login_banner inside it.
     */
    static File folder;
    /**
     * The device's certificate file; setup passes it to SslConfigurator, and the signed-file test
     * also passes it to Gui.trust.
     */
    static File cert;

    /**
     * Runs once before all tests, and the order matters: the .asdm folder is made before the
     * environment is initialised, and the device is started with cert before installTrustManager
     * is given that file.
     */
    @BeforeClass
    public static void device() throws Exception {
        // the launcher's start has made its folder by the time anything is downloaded
        new File(Gui.newHome(), ".asdm").mkdir();
        ClassUtil.initExecutionEnvironment();
        folder = Gui.deviceFolder("1.9.5");
        cert = new File(Gui.tempDir(), "device.pem");
        // Gui.device passes port 0 to the device, and the port actually used is read back with
        // getPort on the next line.
        device = Gui.device(folder, cert, "form", true);
        admin = "https://127.0.0.1:" + device.getPort() + "/admin/";
        SslConfigurator.installTrustManager(cert);
    }

    /**
     * A second device with its own certificate file, which is never installed, so the handshake
     * must fail with SSLHandshakeException; any other IOException escapes and fails the test.
     */
    @Test
    public void aServerThatNeitherTheGivenCertificateNorTheTrustStoreVouchesForIsRefused() throws Exception {
        StandInDevice other = Gui.device(Gui.deviceFolder("1.9.5"), new File(Gui.tempDir(), "other.pem"), "form", true);
        try {
            new LoginCredentials("admin", "secret").openStream(new URL("https://127.0.0.1:" + other.getPort() + "/admin/login_banner"));
            fail("a server no certificate vouches for was trusted");
        } catch (SSLHandshakeException expected) {
        } finally {
            // Stopped in finally, so the second device ends even when fail throws.
            other.stop();
        }
    }

    /**
     * Same device and certificate, but reached as localhost instead of 127.0.0.1. The launcher
     * answers with a modal error dialog, so openStream runs on another thread while this one
     * answers the dialog.
     */
    @Test
    public void theGivenCertificateUnderAnotherHostNameIsRefusedWithAnErrorDialog() throws Exception {
        // The IOException is returned as the future's value instead of thrown, so the last
        // assertion can check its type; a call blocked on the dialog would otherwise hold the
        // thread that must click OK.
        CompletableFuture<Object> result = CompletableFuture.supplyAsync(() -> {
            try {
                return new LoginCredentials("admin", "secret").openStream(new URL("https://localhost:" + device.getPort() + "/admin/login_banner"));
            } catch (IOException e) {
                return e;
            }
        });
        assertEquals("The security certificate presented by this device is not issued by a trusted certificate authority or \n"
                + "The certificate is not trusted because it is self signed.", Gui.answer("Error", "OK").trim());
        // Waits up to 30 seconds; a stream returned instead of an exception fails here.
        assertTrue(result.get(30, TimeUnit.SECONDS) instanceof IOException);
    }

    /**
     * signerCert belongs to a third device, and the class's own device signs version.prop with a
     * different key, so the same certificate must accept one file and reject the other.
     */
    @Test
    public void signedFileVerifiesOnlyAgainstItsOwnDevicesCertificate() throws Exception {
        File signerCert = new File(Gui.tempDir(), "signer.pem");
        StandInDevice signer = Gui.device(Gui.deviceFolder("1.9.5"), signerCert, "form", true);
        // both devices are trusted: the class's through the platform's trust store
        Gui.trust(cert);
        // The signer's certificate goes to the launcher's trust manager, so both HTTPS connections
        // open and only the signature check can differ.
        SslConfigurator.installTrustManager(signerCert);
        SignedFileDownloader good = new SignedFileDownloader(new LoginCredentials("admin", "secret"), "a",
                "https://127.0.0.1:" + signer.getPort() + "/admin/", "version.prop", signerCert);
        assertTrue(good.download());
        // The verified copy holds the version file Gui.deviceFolder wrote, whose first line is the
        // asdm.version entry.
        assertTrue(new String(Files.readAllBytes(good.getVerifiedFile().toPath())).startsWith("asdm.version=7.18(1)"));

        // the class's device signs with another key
        SignedFileDownloader wrongKey = new SignedFileDownloader(new LoginCredentials("admin", "secret"), "b", admin, "version.prop", signerCert);
        // Same certificate, but the file comes from the class's device: download reports false and
        // leaves no verified file.
        assertFalse(wrongKey.download());
        assertNull(wrongKey.getVerifiedFile());
        signer.stop();
    }

    /**
     * A plain HTTP server whose /file redirects to /login, and whose login page is a form posting
     * to localhost rather than 127.0.0.1. The port is the same but the host name differs, and
     * openStream must refuse before sending the credentials.
     */
    @Test
    public void loginFormThatPostsToAnotherServerIsRefused() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose; the port is read back so the form's action can name it.
        int port = server.getAddress().getPort();
        server.createContext("/", ex -> {
            byte[] page = ("<?xml version=\"1.0\"?><auth><form action=\"http://localhost:" + port
                    + "/login\" method=\"post\"><input type=\"text\" name=\"username\"/></form></auth>").getBytes();
            // Only /file redirects; every other path, /login included, gets the form page.
            if (ex.getRequestURI().getPath().equals("/file")) {
                ex.getResponseHeaders().set("Location", "/login");
                // A length of -1 sends the redirect with no body.
                ex.sendResponseHeaders(302, -1);
            } else {
                ex.sendResponseHeaders(200, page.length);
                OutputStream os = ex.getResponseBody();
                os.write(page);
            }
            // Closing the exchange completes the response for the client.
            ex.close();
        });
        server.start();
        try {
            new LoginCredentials("admin", "secret").openStream(new URL("http://127.0.0.1:" + port + "/file"));
            fail("the credentials went to another server");
        } catch (IOException expected) {
            // The message names the form's full action URL.
            assertEquals("Authorization form submits to a different server: http://localhost:" + port + "/login", expected.getMessage());
        } finally {
            server.stop(0);
        }
    }

    /**
     * The timeout fails the test instead of letting it hang if the redirects were followed
     * forever.
     */
    @Test(timeout = 60000)
    public void redirectsThatGoRoundInACircleEndWithAnError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // /a redirects to /b and every other path to /a, making a two-step loop.
            ex.getResponseHeaders().set("Location", ex.getRequestURI().getPath().equals("/a") ? "/b" : "/a");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        try {
            new LoginCredentials("admin", "secret").openStream(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/a"));
            fail("a circle of redirects ended");
        } catch (IOException expected) {
            // Only the prefix is fixed, since the loop may stop at either /a or /b; the message is
            // passed so a failure shows it.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Unable to redirect to: /"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * HtmlLabel must recompute its preferred height when setText gives it more lines; three lines
     * must be taller than twice the height of one.
     */
    @Test
    public void aLabelGivenNewTextIsSizedForIt() throws Exception {
        HtmlLabel label = new HtmlLabel("one line");
        int oneLine = label.getPreferredSize().height;
        label.setText("one line\ntwo lines\nthree lines");
        assertTrue(label.getPreferredSize().height > 2 * oneLine);
    }

    /**
     * Lines longer than 100 columns are broken every 100 characters, even inside a word.
     */
    @Test
    public void bannerIsWrappedAtOneHundredColumnsAndMissingBannerIsNull() throws Exception {
        // A 250-character word with no spaces to break at.
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < 250; i++) {
            word.append('x');
        }
        Files.write(new File(folder, "login_banner").toPath(), ("short line\n" + word + " tail").getBytes());
        String banner = LauncherLoginWindow.fetchBanner(admin + "login_banner");
        // Worked example: the 250 x's split into 100, 100 and 50, and the last 50 keep " tail", so
        // the third line has 55 characters; the short first line is left as it is.
        assertEquals("short line\n" + word.substring(0, 100) + "\n" + word.substring(100, 200) + "\n" + word.substring(200) + " tail", banner);
        // A banner the device does not have yields null, not an empty string.
        assertNull(LauncherLoginWindow.fetchBanner(admin + "no_such_banner"));
    }
}

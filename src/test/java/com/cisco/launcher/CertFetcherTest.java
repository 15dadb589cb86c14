package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

import com.cisco.certificate.CertFetcher;

import device.StandInDevice;

/** CertFetcher accepts the device's own certificate and refuses one with neither its subject nor an alternative name. */
public class CertFetcherTest {

    @Test
    public void acceptsTheStandInDevicesCertificate() throws Exception {
        StandInDevice device = Gui.device(Gui.tempDir(), new File(Gui.tempDir(), "device.pem"), "form", true);
        assertTrue(CertFetcher.fetchCertificate("127.0.0.1:" + device.getPort()));
        device.stop();
    }

    @Test
    public void refusesAPlainCertificateWithAnErrorDialog() throws Exception {
        File store = new File(Gui.tempDir(), "plain.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "plain",
                "-keyalg", "RSA", "-dname", "CN=Some Server", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "plainpass").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(store), "plainpass".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "plainpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                s.startHandshake();
                s.getInputStream().read();
            } catch (Exception gone) {
            }
        }).start();

        CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> CertFetcher.fetchCertificate("127.0.0.1:" + server.getLocalPort()));
        assertEquals("The security certificate presented by this device is not issued by a trusted certificate authority or \n"
                + "The certificate is not trusted because it is self signed.", Gui.answer("Error", "OK").trim());
        assertFalse(result.get(30, TimeUnit.SECONDS));
        server.close();
    }
}

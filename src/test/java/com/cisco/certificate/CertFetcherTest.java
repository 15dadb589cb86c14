package com.cisco.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import device.StandInDevice;

/** CertFetcher accepts the device's own certificate and refuses one with neither its subject nor an alternative name. */
public class CertFetcherTest {

    @Test
    public void acceptsTheStandInDevicesCertificate() throws Exception {
        File dir = Files.createTempDirectory("cert").toFile();
        StandInDevice device = new StandInDevice(0, dir, new File(dir, "device.pem"), "form", "admin", "secret", true);
        assertTrue(CertFetcher.fetchCertificate("127.0.0.1:" + device.getPort()));
        device.stop();
    }

    @Test
    public void refusesAPlainCertificateWithAnErrorDialog() throws Exception {
        File store = new File(Files.createTempDirectory("cert").toFile(), "plain.p12");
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
        Dialog error = null;
        for (int i = 0; i < 600 && error == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof Dialog && "Error".equals(((Dialog) w).getTitle())) {
                    error = (Dialog) w;
                }
            }
        }
        JOptionPane pane = (JOptionPane) ((javax.swing.JDialog) error).getContentPane().getComponent(0);
        assertEquals("The security certificate presented by this device is not issued by a trusted certificate authority or \n"
                + "The certificate is not trusted because it is self signed.", pane.getMessage());
        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
        assertFalse(result.get());
        server.close();
    }
}

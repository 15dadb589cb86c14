package com.cisco.launcher;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import device.StandInDevice;

/** Drives the program's windows as a user does: finds them, reads them, clicks their buttons. */
final class Gui {

    static <T> T waitFor(String what, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    static String title(Window w) {
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
    }

    static List<Window> showing(String title) {
        List<Window> found = new ArrayList<Window>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && title.equals(title(w))) {
                found.add(w);
            }
        }
        return found;
    }

    /** The newest showing window with this title. */
    static Window window(final String title) throws Exception {
        return waitFor("a window titled " + title, () -> {
            List<Window> found = showing(title);
            return found.isEmpty() ? null : found.get(found.size() - 1);
        });
    }

    /** All the text a window shows: labels, buttons, fields and option-pane messages. */
    static String text(Component c) {
        StringBuilder sb = new StringBuilder();
        if (c instanceof JOptionPane) {
            return ((JOptionPane) c).getMessage() + "\n";
        } else if (c instanceof JLabel) {
            sb.append(((JLabel) c).getText()).append('\n');
        } else if (c instanceof AbstractButton) {
            sb.append(((AbstractButton) c).getText()).append('\n');
        } else if (c instanceof JTextComponent) {
            sb.append(((JTextComponent) c).getText()).append('\n');
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                sb.append(text(child));
            }
        }
        return sb.toString();
    }

    static AbstractButton button(Component c, String label) {
        if (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = button(child, label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static void click(Component c, String label) throws Exception {
        AbstractButton b = button(c, label);
        if (b == null) {
            fail("no button " + label + " in " + text(c));
        }
        click(b);
    }

    static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Answers a dialog: waits for it, returns its text and presses the button. */
    static String answer(String title, String buttonLabel) throws Exception {
        Window w = window(title);
        // let the dialog's own events from showing it run first: the option pane resets its value on them
        onEdt(() -> { });
        String text = text(w);
        click(w, buttonLabel);
        waitFor(title + " to close", () -> !w.isShowing());
        return text;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static File tempDir() throws Exception {
        return Files.createTempDirectory("launcher-test").toFile();
    }

    /** A fresh home directory for the launcher's data, cache, log and history. */
    static File newHome() throws Exception {
        File home = tempDir();
        System.setProperty("user.home", home.getPath());
        return home;
    }

    /** A folder for the stand-in device, with its version file, archive and login banner. */
    static File deviceFolder(String launcherVersion) throws Exception {
        File folder = tempDir();
        Files.write(new File(folder, "version.prop").toPath(),
                ("asdm.version=7.18(1)\nlauncher.version=" + launcherVersion + "\nlauncher.size=1000\n").getBytes());
        byte[] archive = new byte[5000];
        new java.util.Random(1).nextBytes(archive);
        Files.write(new File(folder, "pdm.sgz").toPath(), archive);
        StringBuilder banner = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            banner.append("Authorized access only. ");
        }
        Files.write(new File(folder, "login_banner").toPath(), banner.toString().getBytes());
        return folder;
    }

    static StandInDevice device(File folder, File cert, String mode, boolean signed) throws Exception {
        return new StandInDevice(0, folder, cert, mode, "admin", "secret", signed);
    }

    /** Makes a trust store of this certificate the platform's, as -Djavax.net.ssl.trustStore does. */
    static void trust(File cert) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        try (FileInputStream in = new FileInputStream(cert)) {
            store.setCertificateEntry("device", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File file = new File(tempDir(), "trust.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Starts the launcher as Launcher.main does, with the trust of a new program: its first login sets it up. */
    static LauncherLoginWindow start(String... args) throws Exception {
        LauncherLoginWindow.sslInitialized = false;
        LauncherLoginWindow.launchFromArgs(args);
        return LauncherLoginWindow.instance;
    }

    static void fill(LauncherLoginWindow w, String address, String username, String password) throws Exception {
        onEdt(() -> {
            // typed into the editor and committed, as leaving the field does
            w.addressBox.addressEditor.setItem(address);
            w.addressBox.setSelectedItem(address);
            w.usernameField.setText(username);
            w.passwordField.setText(password);
        });
    }

    /** Fills the login form and presses OK. */
    static void submit(LauncherLoginWindow w, String address, String username, String password) throws Exception {
        fill(w, address, username, password);
        click(w.okButton);
    }

    static final String APP = "Device manager (stand-in)";
}

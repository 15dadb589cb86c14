/*
 * Drives one login window through failing logins and the history clear button. Setup makes a fresh
 * home with a one-entry device history, starts a device with its certificate file, and starts the
 * launcher with that certificate path. Every test then uses the same window w, answering each
 * dialog with Gui.answer in the order the launcher shows them.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import device.StandInDevice;

/** What the login window answers to a wrong password, a bad form, a dead address, and the clear button. */
public class LoginErrorsTest {
    static File home;
    static File cert;
    static StandInDevice device;
    /**
     * The single login window every test fills and submits.
     */
    static LauncherLoginWindow w;

    @BeforeClass
    public static void start() throws Exception {
        home = Gui.newHome();
        File data = new File(home, ".asdm/data");
        data.mkdirs();
        // One history entry, so the address box starts with an item and the clear test has a file
        // to delete.
        Files.write(new File(data, "deviceinfo.conf").toPath(), "ipAddress1=device.example\nuserName1=someone\n".getBytes());
        cert = new File(Gui.tempDir(), "device.pem");
        // the certificate the launcher is given is written before any login trusts it
        device = Gui.device(Gui.deviceFolder("1.9.5"), cert, "form", true);
        // The certificate path is the launcher's only argument.
        w = Gui.start(cert.getPath());
    }

    /**
     * A file named cache where the cache folder belongs makes the launch fail after a good login;
     * the form must become usable again afterwards.
     */
    @Test
    public void aLaunchThatFailsLeavesTheFormUsable() throws Exception {
        // the cache folder cannot be made, as a file holds its name
        new File(home, ".asdm/cache").delete();
        Files.write(new File(home, ".asdm/cache").toPath(), new byte[0]);
        try {
            Gui.submit(w, "127.0.0.1:" + device.getPort(), "admin", "secret");
            // The banner comes before the launch error, so it is answered first.
            Gui.answer("Login Banner", "OK");
            assertEquals("Unable to launch device manager from 127.0.0.1:" + device.getPort(), Gui.answer("Error", "OK").trim());
            // Polls for up to 30 seconds until both OK and the password field are enabled again.
            Gui.waitFor("the form", () -> w.okButton.isEnabled() && w.passwordField.isEnabled());
        } finally {
            // Removed in finally so that later logins can create the cache folder.
            new File(home, ".asdm/cache").delete();
            // the device's session ends, as it does when the program ends
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /**
     * A wrong password brings back the device's form, whose error shows in an Authentication
     * Required dialog; that dialog comes twice before the launch error.
     */
    @Test
    public void wrongPasswordShowsTheFormsErrorInTheAuthDialog() throws Exception {
        Gui.submit(w, "127.0.0.1:" + device.getPort(), "admin", "wrong");
        Gui.answer("Login Banner", "OK");
        String prompt = Gui.answer("Authentication Required", "Cancel");
        assertTrue(prompt, prompt.contains("Login failed."));
        assertTrue(prompt, prompt.contains("Username:"));
        // A second prompt follows the first Cancel and is cancelled too before the Error dialog
        // shows.
        Gui.answer("Authentication Required", "Cancel");
        String error = Gui.answer("Error", "OK");
        assertEquals("Unable to launch device manager from 127.0.0.1:" + device.getPort(), error.trim());
        assertTrue(w.okButton.isEnabled());
    }

    @Test
    public void emptyAddressIsRefused() throws Exception {
        // An empty address is refused with its own message.
        Gui.submit(w, "", "admin", "secret");
        assertEquals("Please provide the IP address or hostname of the device to connect to.", Gui.answer("Error", "OK").trim());
    }

    @Test
    public void usernameOverSixtyFourCharactersIsRefused() throws Exception {
        // The username has 68 characters, and the username message comes back rather than any
        // error about the port-1 address.
        Gui.submit(w, "127.0.0.1:1", "a23539410w40949195w26696533g52363754a53201936d78987012b61589130x3121", "secret");
        assertEquals("Username must be less than 64 chars.", Gui.answer("Error", "OK").trim());
    }

    @Test
    public void anAddressWhereNothingListensCannotLaunch() throws Exception {
        // Binding port 0 and then closing the socket yields a port with nothing listening.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        Gui.submit(w, "127.0.0.1:" + port, "admin", "secret");
        assertEquals("Unable to launch device manager from 127.0.0.1:" + port, Gui.answer("Error", "OK").trim());
        assertTrue(w.okButton.isEnabled());
    }

    @Test
    public void clearButtonEmptiesTheHistoryAfterConfirmation() throws Exception {
        // Clearing first asks for confirmation in a Warning dialog.
        Gui.click(w.clearButton);
        String question = Gui.answer("Warning", "OK");
        assertEquals("Are you sure you want to clear Launcher's device history?", question.trim());
        // An empty task on the event thread makes events queued before it run before the item
        // count is read.
        Gui.onEdt(() -> { });
        assertEquals(0, w.addressBox.getItemCount());
        // Clearing also deletes the history file written in setup.
        assertFalse(new File(home, ".asdm/data/deviceinfo.conf").exists());
    }
}

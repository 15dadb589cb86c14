package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

import device.StandInDevice;

/** The launcher's main job against the stand-in device: log in, download, verify, launch. */
public class LoginLaunchTest {

    @Test
    public void logsInLaunchesRemembersAndStartsFromTheCacheNextTime() throws Exception {
        File home = Gui.newHome();
        File folder = Gui.deviceFolder("1.9.5");
        File cert = new File(Gui.tempDir(), "device.pem");
        StandInDevice device = Gui.device(folder, cert, "form", true);
        String address = "127.0.0.1:" + device.getPort();

        LauncherLoginWindow w = Gui.start(cert.getPath());
        Gui.fill(w, address, "admin", "secret");
        Gui.onEdt(() -> w.rememberCheckBox.setSelected(true));
        Gui.click(w.okButton);

        String banner = Gui.answer("Login Banner", "OK");
        assertTrue(banner.startsWith("Authorized access only."));
        for (String line : banner.trim().split("\n")) {
            assertTrue(line, line.length() <= 100);
        }
        assertEquals(3, banner.trim().split("\n").length);

        Gui.window(Gui.APP);
        assertFalse(w.isShowing());
        // the copy under the archive's digest is written once the loader has started
        Gui.waitFor("the second cache file", () -> new File(home, ".asdm/cache").list().length >= 2);
        assertEquals(2, new File(home, ".asdm/cache").list().length);
        Properties history = new Properties();
        history.load(new FileInputStream(new File(home, ".asdm/data/deviceinfo.conf")));
        assertEquals(address, history.getProperty("ipAddress1"));
        assertEquals("admin", history.getProperty("userName1"));

        // The next start offers the address and the username, and launches from the cache:
        // the device no longer has the archive.
        new File(folder, "pdm.sgz").delete();
        LauncherLoginWindow next = Gui.start(cert.getPath());
        assertEquals(address, next.addressBox.getAddressText());
        assertEquals("admin", next.usernameField.getText());
        Gui.onEdt(() -> next.passwordField.setText("secret"));
        Gui.click(next.okButton);
        Gui.answer("Login Banner", "OK");
        Gui.waitFor("a second application window", () -> Gui.showing(Gui.APP).size() == 2);
        assertFalse(next.isShowing());
    }
}

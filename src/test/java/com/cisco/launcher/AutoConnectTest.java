package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

import device.StandInDevice;

/** /auto-connect: the launcher fills the form from its command line and logs in without a click on OK. */
public class AutoConnectTest {

    @Test
    public void fillsTheFormAndLogsIn() throws Exception {
        Gui.newHome();
        File cert = new File(Gui.tempDir(), "device.pem");
        StandInDevice device = Gui.device(Gui.deviceFolder("1.9.4"), cert, "form", false);
        // the first argument is the option, so no certificate is given: the platform's trust store vouches for the device
        Gui.trust(cert);
        String address = "127.0.0.1:" + device.getPort();
        // the start itself presses OK, and so waits on the banner: it runs as the program's main thread
        new Thread(() -> Launcher.main(new String[] { "/auto-connect", address, "-username", "admin", "-password", "secret" })).start();
        Gui.answer("Login Banner", "OK");
        LauncherLoginWindow w = LauncherLoginWindow.instance;
        assertEquals(address, w.addressBox.getAddressText());
        assertEquals("admin", w.usernameField.getText());
        Gui.answer("INFO", "Yes");
        Gui.window(Gui.APP);
        assertFalse(w.isShowing());
    }
}

package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import device.StandInDevice;

/** What the device's launcher.version decides: the legacy launch, or the upgrade offer. */
public class VersionPathsTest {
    LauncherLoginWindow w;

    /** Logs in to a device whose launcher.version is the one given, and passes its banner. */
    File logInTo(String launcherVersion, boolean signed) throws Exception {
        File home = Gui.newHome();
        File cert = new File(Gui.tempDir(), "device.pem");
        StandInDevice device = Gui.device(Gui.deviceFolder(launcherVersion), cert, "form", signed);
        w = Gui.start(cert.getPath());
        Gui.submit(w, "127.0.0.1:" + device.getPort(), "admin", "secret");
        Gui.answer("Login Banner", "OK");
        return home;
    }

    @Test
    public void olderUnsignedDeviceWarnsThenLaunchesTheLegacyWay() throws Exception {
        File home = logInTo("1.9.4", false);
        String warning = Gui.answer("INFO", "Yes");
        assertTrue(warning, warning.startsWith("You are running a version of ASDM that does not include important security fixes."));
        Gui.window(Gui.APP);
        // the legacy launch fetches the archive itself, as it is
        assertEquals(5000, new File(home, ".asdm/cache/pdm.sgz").length());
    }

    @Test
    public void newerLauncherOnTheDeviceIsOffered() throws Exception {
        logInTo("1.9.6", true);
        String offer = Gui.answer("Upgrade Available", "Cancel");
        assertEquals("A newer version of the ASDM-IDM Launcher is available.\nTo upgrade, click the \"Download Now\" button.", offer.trim());
        Gui.waitFor("the status", () -> w.errorLabel.getText().equals("The user cancelled the connect operation."));
        assertTrue(w.okButton.isEnabled());
    }
}

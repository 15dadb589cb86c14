/*
 * Installs a demo image with the extractor, then drives the login window's demo checkbox and OK
 * button and checks which controls show or are enabled. The launch test ends by finding the
 * image's 3000-byte archive copied to the cache under the home folder.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Demo mode in the login window: the panel, the notice, and a launch against the local demo server. */
public class DemoModeTest {

    @Test
    public void demoModeLaunchesTheInstalledDemoThroughTheLocalServer() throws Exception {
        File home = Gui.newHome();
        // user.dir is set and initPaths run before installing, so the extractor and the window use
        // the same demo folder.
        System.setProperty("user.dir", Gui.tempDir().getPath());
        LauncherLoginWindow.initPaths();
        CombinedImageExtractor.main(new String[] { DemoImage.write("ASDM IMG", DemoImage.name("7.1.1"), DemoImage.demoFiles()).getPath() });

        LauncherLoginWindow w = Gui.start();
        assertFalse(w.demoPanel.isShowing());
        // Checking the box swaps the form for the demo panel and disables the username and address
        // fields.
        Gui.click(w.demoCheckBox);
        Gui.waitFor("the demo panel", () -> w.demoPanel.isShowing());
        assertFalse(w.demoNoticePane.isShowing());
        assertFalse(w.usernameField.isEnabled());
        assertFalse(w.addressBox.isEnabled());
        // The panel picks the installed version and the product folder from its zip.
        assertEquals("7.1(1)", w.demoPanel.getSelectedVersion());
        assertEquals("ASA_Single_Routed", w.demoPanel.getSelectedProduct());

        Gui.click(w.okButton);
        Gui.answer("INFO", "Yes");
        Gui.window(Gui.APP);
        assertEquals(3000, new File(home, ".asdm/cache/pdm.sgz").length());
    }

    @Test
    public void versionsOfASubfolderAreOfferedByTheirPathWithTheirConfigurations() throws Exception {
        File root = Gui.tempDir();
        System.setProperty("user.dir", root.getPath());
        LauncherLoginWindow.initPaths();
        new File(root, "demo/older/7.1(1)/ASA_Single_Routed").mkdirs();
        ConfigPanel panel = new ConfigPanel();
        panel.loadVersionsFrom("older");
        // A version under a subfolder is named by its path, joined with the platform separator.
        assertEquals("older" + File.separator + "7.1(1)", panel.getSelectedVersion());
        assertEquals("ASA_Single_Routed", panel.getSelectedProduct());
    }

    @Test
    public void withoutDemoSoftwareTheNoticeShowsAndTurningItOffRestoresTheForm() throws Exception {
        Gui.newHome();
        System.setProperty("user.dir", Gui.tempDir().getPath());
        LauncherLoginWindow w = Gui.start();
        Gui.click(w.demoCheckBox);
        Gui.waitFor("the notice", () -> w.demoNoticePane.isShowing());
        assertTrue(w.demoNoticePane.getText().contains("Demo software is not installed."));
        assertFalse(w.demoPanel.isShowing());
        // A second click turns demo mode off.
        Gui.click(w.demoCheckBox);
        Gui.waitFor("the form", () -> w.usernameField.isEnabled() && !w.demoNoticePane.isShowing());
    }
}

/*
 * Starts the launcher through Launcher.main with and without a certificate argument. Either way,
 * the login window must show with the expected title, three icon images, logo and 16-pixel toolbar
 * icons, and an empty address box. Each test makes a new home first, so there is no device history
 * to fill the box.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.io.File;

import org.junit.Test;

/** The launcher's start: the login window with its icons, title, device history and toolbar. */
public class StartupTest {

    /**
     * Shared checks for both starts; widths are in pixels, 320 for the logo and 16 for the console
     * and SSL icons.
     */
    void assertLoginWindow(LauncherLoginWindow w) {
        assertTrue(w.isShowing());
        assertEquals("Northwind ASDM-IDM Launcher v1.9(5)", w.getTitle());
        assertEquals(3, w.getIconImages().size());
        for (Image icon : w.getIconImages()) {
            assertNotNull(icon);
        }
        assertEquals(320, w.logoLabel.getIcon().getIconWidth());
        assertEquals(0, w.addressBox.getItemCount());
        assertTrue(w.clearButton.isShowing());
        assertEquals(16, w.consoleButton.getIcon().getIconWidth());
        assertEquals(16, w.sslIconLabel.getIcon().getIconWidth());
    }

    @Test
    public void startsWithTheCertificateArgument() throws Exception {
        Gui.newHome();
        // The certificate file is named but never created, and the window must still show.
        Launcher.main(new String[] { new File(Gui.tempDir(), "device.pem").getPath() });
        assertLoginWindow(LauncherLoginWindow.instance);
    }

    @Test
    public void startsWithNoArgument() throws Exception {
        Gui.newHome();
        Launcher.main(new String[0]);
        assertLoginWindow(LauncherLoginWindow.instance);
    }
}

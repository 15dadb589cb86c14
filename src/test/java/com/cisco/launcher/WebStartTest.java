/*
 * Runs /webstart against a local plain-HTTP AsdmHttpServer serving a demo folder whose manager
 * version is 4.2(1). It checks that only some /name=value arguments become system properties. It
 * also checks that the web-start form leaves out the address box and clear button and shows a
 * prompt naming the URL. Logging in must then reach the application window after one INFO dialog.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** /webstart: the form for one URL, the forwarded names as system properties, and no version check. */
public class WebStartTest {

    @Test
    public void showsTheWebStartFormAndLaunchesWithoutAVersionCheck() throws Exception {
        Gui.newHome();
        // a device whose manager version fails the version check (below 5.0), served over plain HTTP
        File root = Gui.tempDir();
        // user.dir points at the temp root before initPaths runs and before the server starts.
        System.setProperty("user.dir", root.getPath());
        LauncherLoginWindow.initPaths();
        // The demo folder is laid out under the version name later given to setContext.
        File admin = new File(root, "demo/4.2(1)/admin");
        admin.mkdirs();
        Files.write(new File(admin, "version.prop").toPath(), "asdm.version=4.2(1)\nlauncher.version=1.9.4\nlauncher.size=1000\n".getBytes());
        Files.write(new File(admin, "pdm.sgz").toPath(), new byte[2000]);
        AsdmHttpServer device = new AsdmHttpServer();
        device.setContext("4.2(1)");
        device.startServer();
        String url = "http://127.0.0.1:" + device.getPort();

        // /dynApplet and /launcher.size are set as properties, while /other is not, as the null
        // below shows.
        LauncherLoginWindow w = Gui.start("/webstart", url, "/dynApplet=com.example.App", "/launcher.size=1000", "/other=x");
        assertEquals("com.example.App", System.getProperty("dynApplet"));
        assertEquals("1000", System.getProperty("launcher.size"));
        assertNull(System.getProperty("other"));
        // A null parent means the component was never added to the web-start form.
        assertNull(w.addressBox.getParent());
        assertNull(w.clearButton.getParent());
        assertTrue(w.promptLabel.isShowing());
        assertEquals("Enter username and password for " + url, w.promptLabel.getText());

        Gui.onEdt(() -> {
            w.usernameField.setText("admin");
            w.passwordField.setText("secret");
        });
        Gui.click(w.okButton);
        // One INFO dialog is answered Yes; with no version check, the 4.2(1) version is not
        // refused.
        Gui.answer("INFO", "Yes");
        String app = Gui.text(Gui.window(Gui.APP));
        // The application window shows the class name given by /dynApplet.
        assertTrue(app, app.contains("Applet: com.example.App"));
    }
}

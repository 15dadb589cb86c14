package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import device.StandInDevice;

/** Logging in to a device that asks for HTTP Basic credentials, through LoginAuthenticator. */
public class BasicLoginTest {

    @Test
    public void wrongPasswordPromptsAndCancelFailsThenTheRightOneLaunches() throws Exception {
        Gui.newHome();
        File cert = new File(Gui.tempDir(), "device.pem");
        StandInDevice device = Gui.device(Gui.deviceFolder("1.9.5"), cert, "basic", true);
        String address = "127.0.0.1:" + device.getPort();

        LauncherLoginWindow w = Gui.start(cert.getPath());
        Gui.submit(w, address, "admin", "wrong");
        Gui.answer("Login Banner", "OK");

        // The cached wrong password fails: the LoginDialog asks, and Cancel fails the login.
        String prompt = Gui.answer("Authentication Required", "Cancel");
        assertTrue(prompt, prompt.contains("Enter login details to access device on"));
        Gui.waitFor("the status", () -> w.errorLabel.getText().equals(LauncherLoginWindow.invalidCredentialsMessage));
        // The plain version file is tried once more before the launch is given up.
        Gui.answer("Authentication Required", "Cancel");
        String error = Gui.answer("Error", "OK");
        assertEquals("Unable to launch device manager from " + address, error.trim());
        assertEquals(LauncherLoginWindow.invalidCredentialsMessage, w.errorLabel.getText());

        Gui.onEdt(() -> w.passwordField.setText("secret"));
        Gui.click(w.okButton);
        Gui.answer("Login Banner", "OK");
        Gui.window(Gui.APP);
        assertFalse(w.isShowing());
    }
}

/*
 * Starts the launcher with /install and a file path, then reads the launcher's log to see whether
 * an install command was tried; the login window must show either way. The home directory is made
 * once for the class, so both tests log into the same folder, which log() reads.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** /install: the installer is checked and run before the window opens. */
public class InstallOptionTest {
    // one console, and so one log file, for the whole run
    static File home;

    /**
     * Runs once, so every start in this class logs under the same home.
     */
    @BeforeClass
    public static void home() throws Exception {
        home = Gui.newHome();
    }

    String log() throws Exception {
        // Takes the first file listed in .asdm/log as the whole log; an empty folder would throw
        // here.
        return new String(Files.readAllBytes(new File(home, ".asdm/log").listFiles()[0].toPath()));
    }

    @Test
    public void runsAnExistingInstallerThenOpensTheWindow() throws Exception {
        // A path ending in .msi counts as an installer; ten zero bytes suffice, since only the
        // logged command is checked.
        File installer = new File(Gui.tempDir(), "launcher-setup.msi");
        Files.write(installer.toPath(), new byte[10]);
        LauncherLoginWindow w = Gui.start("/install", installer.getPath());
        assertTrue(w.isShowing());
        String log = log();
        // The logged command quotes the installer's path after msiexec /I.
        assertTrue(log, log.contains("Execing the install program; cmd=msiexec /I \"" + installer.getPath() + "\""));
        // there is no msiexec on this machine
        assertTrue(log, log.contains("Not able to exec the pgm " + installer.getPath()));
    }

    @Test
    public void runsNothingForAPathThatIsNoInstaller() throws Exception {
        // A .txt file that exists but is no installer, so no msiexec line may name it.
        File notAnInstaller = new File(Gui.tempDir(), "notes.txt");
        Files.write(notAnInstaller.toPath(), new byte[10]);
        LauncherLoginWindow w = Gui.start("/install", notAnInstaller.getPath());
        assertTrue(w.isShowing());
        assertFalse(log().contains("msiexec /I \"" + notAnInstaller.getPath()));
    }
}

/*
 * Writes 3000 lines to standard error on one thread while the main thread writes 3000 to standard
 * output, then checks each line in the log file.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The console's capture of standard output and error when two threads write at once. */
public class ConsoleThreadsTest {

    @Test
    public void outputOfTwoThreadsAtOnceIsLoggedOnceEach() throws Exception {
        File home = Gui.newHome();
        Gui.start();
        Thread err = new Thread(() -> {
            for (int i = 0; i < 3000; i++) {
                System.err.println("[err " + i + "]");
            }
        });
        err.start();
        for (int i = 0; i < 3000; i++) {
            System.out.println("[out " + i + "]");
        }
        err.join();
        String log = new String(Files.readAllBytes(new File(home, ".asdm/log").listFiles()[0].toPath()));
        for (int i = 0; i < 3000; i++) {
            for (String line : new String[] { "[out " + i + "]", "[err " + i + "]" }) {
                // Equal first and last index means at most one copy; the brackets keep "[out 1]"
                // from matching inside "[out 10]".
                assertEquals(line, log.indexOf(line), log.lastIndexOf(line));
                assertTrue(line, log.contains(line));
            }
        }
    }
}

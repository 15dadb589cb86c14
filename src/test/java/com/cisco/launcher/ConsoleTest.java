/*
 * Opens the console from the login window, drives it through its key bindings and buttons on the
 * event thread, and polls its text with waitFor, since output reaches the text area later. It then
 * checks the single log file under the home folder, which keeps output the window has cleared.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.KeyStroke;

import org.junit.Test;

/** The console window: what it holds, its keys and buttons, and the log file beside it. */
public class ConsoleTest {
    ConsoleFrame console;

    /**
     * Runs the action the text area binds to the bare key for c, straight on the event thread with
     * no keyboard event; a key without a binding gives null and a NullPointerException.
     */
    void key(char c) throws Exception {
        Gui.onEdt(() -> console.textArea.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(c), 0))
                .actionPerformed(new ActionEvent(console.textArea, 0, "")));
    }

    /** The clipboard's text, read on the event thread, where Copy wrote it. */
    String clipboard() throws Exception {
        // The one-element array carries the value out of the lambda; if reading fails it stays
        // null, so waitFor keeps polling.
        String[] copied = new String[1];
        Gui.onEdt(() -> {
            try {
                copied[0] = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            } catch (Exception notYet) {
            }
        });
        return copied[0];
    }

    /** The console's text, read on the event thread, which appends to it. */
    String text() throws Exception {
        String[] text = new String[1];
        Gui.onEdt(() -> text[0] = console.textArea.getText());
        return text[0];
    }

    void waitForText(String part) throws Exception {
        Gui.waitFor("console text " + part, () -> text().contains(part));
    }

    @Test
    public void consoleShowsAllOutputAnswersItsKeysAndButtonsAndLogsToAFile() throws Exception {
        File home = Gui.newHome();
        LauncherLoginWindow w = Gui.start();
        // Printed before the console opens, so the console must also show output from before it
        // existed.
        System.out.println("printed since start");
        Gui.click(w.consoleButton);
        console = (ConsoleFrame) Gui.window("ASDM-IDM Java Console");
        // The header the console keeps when cleared: environment info, a newline, then the help
        // text.
        String top = ConsoleFrame.getEnvironmentInfo() + "\n" + ConsoleFrame.helpText();
        waitForText("printed since start");
        assertTrue(text().startsWith(top + "Application Logging Started at "));

        key('h');
        // h appends the help text again at the end.
        Gui.waitFor("help again", () -> text().endsWith(ConsoleFrame.helpText()));
        key('m');
        waitForText("Memory: ");
        key('s');
        waitForText("Dump system properties ...");
        key('g');
        waitForText("Garbage collect  ...completed");
        key('f');
        waitForText("Finalize objects on finalization queue ...completed");
        key('c');
        Gui.waitFor("a cleared console", () -> text().equals(top));
        System.out.println("after clearing");
        waitForText("after clearing");
        Gui.click(console, "Clear");
        Gui.waitFor("a cleared console", () -> text().equals(top));
        Gui.click(console, "Copy");
        // Copy takes the whole text, here just the header.
        Gui.waitFor("the copy", () -> top.equals(clipboard()));
        key('q');
        Gui.waitFor("the console to hide", () -> !console.isShowing());

        // Reopens the same frame that q hid.
        Launcher.showConsole();
        Gui.waitFor("the console again", () -> console.isShowing());
        Gui.click(console, "Close");
        Gui.waitFor("the console to close", () -> !console.isShowing());

        // Exactly one log file, named with a year-month-day-hour-minute-second stamp.
        File[] logs = new File(home, ".asdm/log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("asdm-idm-log-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.txt"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // The log begins with the logging line, not the header, and keeps lines the window
        // cleared, such as the memory report.
        assertTrue(log.startsWith("Application Logging Started at "));
        assertTrue(log.contains("printed since start"));
        assertTrue(log.contains("Memory: "));
        assertTrue(log.contains("after clearing"));
        assertFalse(log.contains("User home directory"));
    }
}

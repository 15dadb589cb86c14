package com.cisco.launcher;

import java.awt.Frame;
import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Launcher {

    public static InputStream getResourceStream(String name) {
        return Launcher.class.getResourceAsStream(name);
    }

    public static void hideLauncherWindow() {
        LauncherLoginWindow.hideLoginWindow();

    }

    public static void showConsole() {
        AppLogger.showConsole();
    }

    public static void main(String[] args) {
        // This is to tell the JRE to let us handle D&D

        System.setProperty("sun.swing.enableImprovedDragGesture", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.graphics.UseQuartz", "true");
        // Create an user agent string when making https connections
        System.setProperty("http.agent", "ASDM/");

        // Use the legacy merge sort for Arrays and Collections sorting.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final Exception e) {
        }

        String jreVersion = System.getProperty("java.version");
        if ((jreVersion != null) && (jreVersion.compareTo("1.5") < 0)) {
            JOptionPane.showMessageDialog(new Frame(), "This machine does not have the required Java Runtime Environment (JRE).\nJRE 1.5 or higher is required.\n\n You can download the JRE from http://java.sun.com/j2se/downloads\n", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        // Hand the arguments over to the launcher.
        LauncherLoginWindow.launchFromArgs(args);
    }
}

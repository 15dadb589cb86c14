// Stand-in for the loader of the device-manager application that the launcher downloads.
// It does the loader's part toward the launcher: opens the archive (or fetches it, for the legacy
// launch), reports progress, hides the launcher and shows one window in place of the application.
package com.cisco.nm.dice.loader;

import com.cisco.launcher.Launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Reads "-name=value" arguments into options, takes cacheDir/<sgzFileName>.sgz or, without
 * sgzFileName, first downloads codebase plus dynArchives there, then reads the archive in
 * 8192-byte blocks reporting read*100/size percent to SgzApplet's receiver, if one is set, before
 * hiding the launcher and showing a label window.
 */
public class Loader {
    static final int CONNECTED = 2;
    static final int LOADING = 4;
    static final int LOADING_APPLICATION = 6;
    static final int STARTING = 7;

    public static void main(String[] args) throws Exception {
        Map options = new HashMap();
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (args[i].startsWith("-") && eq > 0) {
                options.put(args[i].substring(1, eq), args[i].substring(eq + 1));
            }
        }
        String cacheDir = (String) options.get("cacheDir");
        String sgzFileName = (String) options.get("sgzFileName");
        File archive;
        report(CONNECTED, 0);
        if (sgzFileName == null || sgzFileName.length() == 0) {
            // legacy launch: the archive comes from the code base
            String archives = (String) options.get("dynArchives");
            archive = new File(cacheDir, archives);
            archive.getParentFile().mkdirs();
            InputStream in = new URL(options.get("codebase") + archives).openStream();
            Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
        } else {
            archive = new File(cacheDir, sgzFileName + ".sgz");
        }
        long size = archive.length();
        InputStream in = new FileInputStream(archive);
        byte[] buf = new byte[8192];
        long read = 0;
        for (int n; (n = in.read(buf)) > 0;) {
            read += n;
            report(LOADING, (int) (read * 100 / size));
        }
        in.close();
        report(LOADING_APPLICATION, 100);
        report(STARTING, 100);
        Launcher.hideLauncherWindow();

        JFrame frame = new JFrame("Device manager (stand-in)");
        frame.getContentPane().add(new JLabel("<html>Applet: " + options.get("dynApplet") + "<br>Archive: "
                + archive.getAbsolutePath() + "<br>Size: " + size + " bytes</html>"));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static void report(int status, int percent) {
        if (SgzApplet.progressReceiver != null) {
            SgzApplet.progressReceiver.updateStatus(status, percent, null);
        }
    }
}

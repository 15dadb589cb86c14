package com.cisco.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class implements the console used to capture the standard output from the
 * ASDM application.  It is extended from a JFrame and provides a JTextArea
 * as its content pane.
 * 
 */
public class ConsoleFrame extends JFrame {

    /**
     * The MAX_TEXT_LENGTH constant defines the maximum length of the console text
     * area.
     */
    private final static int MAX_TEXT_LENGTH = (1024 * 1024) - 1; // 1M - 1 characters
    // Buttons
    JButton clearButton;
    JButton closeButton;
    JButton copyButton;
    // Error buffer for calling System.setErr()
    OutputBuffer errBuffer;
    // Output bufer for calling System.setOut()
    OutputBuffer outBuffer;
    PrintStream errStream;
    PrintStream outStream;
    // Message text area
    JTextArea textArea;
    // Buttons panel
    JPanel buttonPanel = new JPanel();
    // File output stream used to log output to a log file
    FileOutputStream logStream = null;
    // log file to which the console output is reouted
    File logFile = null;

    public ConsoleFrame() {
        super("ASDM-IDM Java Console");

        setIconImages(ImageResources.getWindowIcons());
        // Closing only hides the frame, and standard output and error stay redirected to it.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        try {
            // The keyboard actions and button bindings below use textArea and the buttons, which
            // are created here.
            initComponents();
        } catch (Exception e) {
            // This is printed before System.err is redirected, so it still goes to the original
            // error stream.
            e.printStackTrace();
        }

        // define all of the recognized short cut actions

        ActionListener dumpSystemPropertyAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dumpSystemProperties();
            }
        };

        ActionListener printConsoleHelp = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.print(helpText());
            }
        };

        ActionListener clearConsoleAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                textArea.setText(getEnvironmentInfo() + "\n" + helpText());
                textArea.setColumns(textArea.getDocument().getLength());
            }
        };

        ActionListener copyTextAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selS = textArea.getSelectionStart();
                int selE = textArea.getSelectionEnd();

                // When nothing is selected, the whole text is selected and copied.
                if ((selE - selS) <= 0) {
                    textArea.selectAll();
                }

                textArea.copy();

            }
        };

        ActionListener hideConsoleAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };

        ActionListener showMemoryAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                long free = (Runtime.getRuntime().freeMemory() / 1024);
                long total = (Runtime.getRuntime().totalMemory() / 1024);
                // The percentage is taken from kilobyte counts. For example, total 1000K and free
                // 250K gives 100 / 4.0 = 25%.
                long percentFree = (long)(100 / ((double)total /(double)free));

                MessageFormat mf = new MessageFormat("Memory: {0}K  Used: {1}K  Free: {2}K ({3}%).");
                Object[] obj = { total, total-free, free, percentFree };

                System.out.println(mf.format(obj));
            }
        };

        ActionListener finalizeAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The line ends only after the run completes, so the start and " ...completed"
                // appear on one line.
                System.out.print("Finalize objects on finalization queue");
                System.runFinalization();
                System.out.println(" ...completed");
                showMemoryAction.actionPerformed(e);
            }
        };

        ActionListener garbageCollectionAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.print("Garbage collect ");
                System.gc();
                System.out.println(" ...completed");
                showMemoryAction.actionPerformed(e);
            }
        };

        // install the text area handler for the short cuts defined above

        textArea.registerKeyboardAction(dumpSystemPropertyAction,
                                        KeyStroke.getKeyStroke(KeyEvent.VK_S, 0),
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The keys have no modifier and fire anywhere in the focused window. They do not clash
        // with typing because the text area is not editable.
        textArea.registerKeyboardAction(printConsoleHelp,
                                        KeyStroke.getKeyStroke(KeyEvent.VK_H, 0),
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        textArea.registerKeyboardAction(showMemoryAction,
                                        KeyStroke.getKeyStroke(KeyEvent.VK_M, 0),
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        textArea.registerKeyboardAction(clearConsoleAction,
                                        KeyStroke.getKeyStroke(KeyEvent.VK_C, 0),
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        textArea.registerKeyboardAction(garbageCollectionAction,
                                        KeyStroke.getKeyStroke(KeyEvent.VK_G, 0),
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        textArea.registerKeyboardAction(finalizeAction,
                                        KeyStroke.getKeyStroke(KeyEvent.VK_F, 0),
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        textArea.registerKeyboardAction(hideConsoleAction,
                                        KeyStroke.getKeyStroke(KeyEvent.VK_Q, 0),
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Bind the buttons to the action listeners ...

        clearButton.addActionListener(clearConsoleAction);
        closeButton.addActionListener(hideConsoleAction);
        copyButton.addActionListener(copyTextAction);

        // Create and intall new stream for standard error

        errBuffer = new OutputBuffer();
        errStream = new PrintStream(errBuffer, true);
        // From here on, output to System.err and System.out is captured for this frame instead of
        // going to the original streams.
        System.setErr(errStream);

        // Create and intall new stream for standard output

        outBuffer = new OutputBuffer();
        outStream = new PrintStream(outBuffer, true);
        System.setOut(outStream);
		
        // Create a file output stream to log the console output
            
		try {
			// Output written before logStream is set appears only on screen. If the log file
			// cannot be opened, logStream stays null and output is never logged.
			logFile = AppLogger.defaultLogFile();
			logStream = new FileOutputStream(logFile);
		} catch (Exception e) {
		}

        // Display environment and help messages ....

        clearConsoleAction.actionPerformed(null);
    }

    /**
     * Initialize the frame components. The components are added to the contents pane using
     * the BorderLayout.
     *
     * @throws java.lang.Exception if an exception occurs while constructing the components
     */
    private void initComponents() throws Exception {

        getContentPane().setLayout(new BorderLayout(0, 0));
        setSize(450, 500);

        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setMargin(new Insets(0,5,0,0));

        JScrollPane scrollPane = new JScrollPane(textArea);

        textArea.setBackground(Color.white);

        // Create the buttons panel ...
        clearButton = new JButton("Clear");
        closeButton = new JButton("Close");
        copyButton = new JButton("Copy");

        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

        buttonPanel.add(clearButton);
        buttonPanel.add(new JLabel("    "));
        buttonPanel.add(copyButton);
        buttonPanel.add(new JLabel("    "));
        buttonPanel.add(closeButton);

        // Add the scroll pane (with the text area) and the button panel to the
        // center and south positions respectively

        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    }

    /**
     * Append text to the text field. This method is used to perform thread safe updates
     * @param s the string to be appended to the end of the text view
     * @see    javax.swing.SwingUtilities.invokeLater
     */
    public void appendText(final String s) {
        // The Swing text area is changed only on the event dispatch thread, because writes can
        // come from any thread.
        Runnable runner = new Runnable() {
            public void run() {

                int textLen = textArea.getText().length();
                int outLen  = s.length();

                // The oldest text is trimmed so the area stays at most MAX_TEXT_LENGTH (1,048,575)
                // characters. For example, 1,048,000 existing plus 1,000 new gives 1,049,000, so
                // the first 425 characters are removed.
                int deleteCharCount = ((textLen + outLen) - MAX_TEXT_LENGTH);
                if (deleteCharCount > 0) {
                    textArea.replaceRange("", 0, deleteCharCount);
                }
                textArea.append(s);
                int length = textArea.getDocument().getLength();
                textArea.setCaretPosition(length);
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Flush the output buffer by appending the output stream to the end of the
     * text view.
     */
    public void flushOutput() {
        // Each buffer is read before it is reset, and appendText receives that snapshot, so later
        // writes cannot change text that is still waiting on the event thread. Reading and resetting
        // hold the buffer's lock, which its writes take too, so text written meanwhile by another
        // thread is neither lost nor shown twice. Standard output is always handled before standard
        // error.
        synchronized (outBuffer) {
            appendText(outBuffer.toString());
            try {
                if (logStream != null) {
                    // The log receives the raw bytes, while the text area receives them decoded with
                    // the default charset.
                    logStream.write(outBuffer.toByteArray());
                }
            } catch(IOException e) {
                // do nothing
            }
            outBuffer.reset();
        }

        synchronized (errBuffer) {
            appendText(errBuffer.toString());
            try {
                if (logStream != null) {
                    logStream.write(errBuffer.toByteArray());
                }
            } catch(IOException e) {
                // do nothing
            }
            errBuffer.reset();
        }
    }

    /**
     * This method appends a description of the thread group, its threads and its
     * subgroups to the buffer, destroying the group first if it is empty.
     *
     */
    private void dumpThreadGroup(ThreadGroup group, StringBuffer buffer) {
        if (group != null) {
            try {
                // An empty group that is not yet destroyed is destroyed before it is described.
                // Any failure from destroy is ignored, so the dump still goes on.
                if (group.activeCount() == 0 &&
                    group.activeGroupCount() == 0 &&
                    !group.isDestroyed()) {
                    group.destroy();
                }
            } catch (Throwable t) {
                // do nothing
            }

            buffer.append("Group " + group.getName());
            buffer.append(",ac="  + group.activeCount());
            buffer.append(",agc=" + group.activeGroupCount());
            buffer.append(",pri=" + group.getMaxPriority());

            if (group.isDestroyed()) {
                buffer.append(",destoyed");
            }

            if (group.isDaemon()) {
                buffer.append(",daemon");
            }

            buffer.append("\n");

            // At most 1000 direct threads and 1000 direct subgroups are listed, because enumerate
            // drops whatever does not fit. The false argument limits each level to direct
            // children, and the recursion covers nested groups.
            Thread[] threads = new Thread[1000];
            group.enumerate(threads, false);

            for(int index = 0; index < threads.length; ++index) {
                if (threads[index] != null) {
                    buffer.append("    ");
                    buffer.append(threads[index].getName());
                    buffer.append(",");
                    buffer.append(threads[index].getPriority());

                    if (threads[index].isAlive()) {
                        buffer.append(",alive");
                    } else {
                        buffer.append(",not alive");
                    }

                    if (threads[index].isDaemon()) {
                        buffer.append(",dameon");
                    }

                    if (threads[index].isInterrupted()) {
                        buffer.append(",interrupted");
                    }

                    buffer.append("\n");
                }
            }

            ThreadGroup[] tgs = new ThreadGroup[1000];
            group.enumerate(tgs, false);

            for(int index = 0; index < tgs.length; ++index) {
                if (tgs[index] != null) {
                    dumpThreadGroup(tgs[index], buffer);
                }
            }
        }
    }

    /**
     * This method returns an string used to display the help text for the console frame
     *
     * @return The help message as a String
     */
    public static String helpText() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("----------------------------------------------------\n");
        // The letters listed here must match the keys registered in the constructor.
        buffer.append("c:   clear console window\n");
        buffer.append("f:   finalize objects on finalization queue\n");
        buffer.append("g:   garbage collect\n");
        buffer.append("h:   display this help message\n");
        buffer.append("m:   print memory usage\n");
        buffer.append("q:   hide console\n");
        buffer.append("s:   dump system properties\n");
        buffer.append("----------------------------------------------------\n");
        return buffer.toString();
    }

    /**
     * This method returns an string describing the runtime environment: the JRE version,
     * the VM name and the user's home directory
     *
     * @return The environment string
     */
    public static String getEnvironmentInfo() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Using JRE version ");
        buffer.append(System.getProperty("java.version"));
        buffer.append(" ");
        buffer.append(System.getProperty("java.vm.name"));
        buffer.append("\n");

        buffer.append("User home directory = ");
        buffer.append(System.getProperty("user.home"));
        // There is no trailing newline, and the clear action adds one before the help text.
        return buffer.toString();
    }

    /**
     * This method lists the current system properties.
     */
    public static void dumpSystemProperties() {
        // The TreeSet sorts the property names alphabetically for the listing.
        TreeSet sortedKeys = new TreeSet();

        Properties props = System.getProperties();
        Enumeration keys = props.propertyNames();

        while (keys.hasMoreElements()) {
            sortedKeys.add(keys.nextElement());
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("Dump system properties ...\n");
        buffer.append("----------------------------------------------------\n");
		
        for(Iterator i = sortedKeys.iterator(); i.hasNext();) {
            String key = (String)i.next();
            // getProperty also resolves default properties, and a value that is still null prints
            // as "null".
            String val = System.getProperty(key);

            if (val != null) {
                // Values made only of line-break characters, such as line.separator, are shown as
                // escape sequences so the line has visible text.
                if (val.equals("\n")) {
                    val =  "\\n";
                } else {
                    if (val.equals("\r")) {
                        val =  "\\r";
                    } else {
                        if (val.equals("\r\n")) {
                            val =  "\\r\\n";
                        } else {
                            if (val.equals("\n\r")) {
                                val =  "\\n\\r";
                            } else {
                                if (val.equals("\n\n")) {
                                    val =  "\\n\\n";
                                } else {
                                    if (val.equals("\r\r")) {
                                        val =  "\\r\\r";
                                    }
                                }
                            }
                        }
                    }
                }
            }

            buffer.append(key + " = " + val + "\n");
        }

        buffer.append("----------------------------------------------------\n");
        buffer.append("Done.\n");
        System.out.println(buffer.toString());
    }

    // --------------------------------------------------------------------------------
    // Inner classes
    // --------------------------------------------------------------------------------

    /**
     * This class extends ByteArrayOutputStream and is used to capture the
     * standard output and standard error.
     *
     */
    public class OutputBuffer extends ByteArrayOutputStream {

        /**
         * Every write that reaches this buffer pushes both captured streams to the console at
         * once, so output shows up without waiting for a flush. PrintStream routes print and
         * println through this method.
         */
        public void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            flushOutput();
        }
    }
}

/*
 * Sets up the application's console window and sends stdout and stderr to a log file. On Java 5 or
 * later, initConsole uses reflection on the JRE deployment classes: redirectTrace routes standard
 * output through their Trace class to a file listener, and createJavawsConsole gets or builds the
 * deployment console frame. If either step throws, or the JVM is older than 5, a ConsoleFrame is
 * used instead. The frame is kept in the static consoleFrame, so showConsole does nothing until
 * one of the start methods or initConsole has run.
 */
package com.cisco.launcher;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;

/*
 * Provides an app-specific console window which shows all the output
 * sent to stdout/stderr in the current JVM.
 */
public class AppLogger {

    // Reference to the console once it's been constructed
	private static JFrame consoleFrame = null;

        
	/******************************************************************************************************
	* PUBLIC INTERFACE *
	*****************************************************************************************************/

	public static void showConsole() {
            
		// Does nothing until a console has been created. Otherwise it shows the frame, restores it
		// if minimized, brings it to the front and sets the icon again on every call.
		if (consoleFrame != null) {
                    consoleFrame.setVisible(true);
                    if (consoleFrame.getState() == JFrame.ICONIFIED) {
                        consoleFrame.setState(JFrame.NORMAL);
                    }
                    consoleFrame.toFront();
                    consoleFrame.setIconImage(ImageResources.pdmLogo16);
		}
	}
	
	/**
	 * Writes all output to an appropriate file in the configured log directory.
	 */
	public static void startDefaultLogging(boolean shouldAppend) {
	    // Initializes first so that, when redirection succeeds, the two banner lines below already
	    // go to the log file.
	    initConsole(shouldAppend, defaultLogFile());
            System.out.println("Application Logging Started at "+new Date());
            System.out.println("---------------------------------------------");
	}

	public static void startLoggingTo(File whichLogFile) {
	    // Always starts a fresh trace: append is false, so redirectTrace also resets the trace
	    // levels.
	    initConsole(false, whichLogFile);
	}

	/******************************************************************************************************
	* INTERNAL IMPLEMENTATION detail *
	*****************************************************************************************************/
	
	
	public static void initConsole(boolean shouldAppend, File whichLogFile)  {
            // Any reflective failure, such as a missing class or method, is printed and falls
            // through to the fallback below. If redirectTrace throws, createJavawsConsole is never
            // reached.
            try {
                if (ClassUtil.isJavaVersionAtLeast(5)) {
                    redirectTrace(shouldAppend, whichLogFile);
                    consoleFrame = createJavawsConsole();
                    consoleFrame.setName("Console");
                    // Set only when both the redirection and the console lookup returned without
                    // an exception.
                    System.setProperty("nativeConsole", "true");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Also covers JVMs older than Java 5, where the try body is skipped. A frame left from
            // an earlier call is kept rather than replaced.
            if (consoleFrame == null) {
                consoleFrame = new ConsoleFrame();
                consoleFrame.setName("Console");
            }
        }
        
	/**
         * Redirect System.out and System.err to tracefile. Add listener
         * for the trace file.
         *
         * @param shouldAppend if false, the trace levels are reset
         * @param whichLogFile the file to write the trace to
         */
	private static void redirectTrace(boolean shouldAppend, File whichLogFile) throws Exception {
		String traceClass  = null;
		// The Trace classes are looked up in com.sun.deploy.trace on Java 7 and later, and in
		// com.sun.deploy.util before that.
		if (ClassUtil.isJavaVersionAtLeast(7)) {
                    traceClass  = "com.sun.deploy.trace";
                } else {
                    traceClass = "com.sun.deploy.util";
                }
                Class trace = Class.forName(traceClass + "." + "Trace");
                // A null parameter-type array makes getMethod look for a no-argument method, and
                // invoke with a null target and null arguments calls it as a static method.
                trace.getMethod("redirectStdioStderr", null).invoke(null,null);
                
                // Only a non-appending start resets the trace levels; an appending start keeps the
                // current ones.
                if (!shouldAppend){
                trace.getMethod("resetTraceLevel", null).invoke(null,null);
                trace.getMethod("setInitialTraceLevel", null).invoke(null,null);
		}
		Class traceListenerClass = Class.forName(traceClass + "." + "FileTraceListener");

		// The constructor is matched by exact parameter types (File, boolean). Boolean.TYPE
		// selects the primitive parameter, and invoke unboxes Boolean.FALSE to match it.
		Object[] constructArgs = new Object[] { whichLogFile, Boolean.FALSE };
		Class[] paramTypes = new Class[] { File.class, Boolean.TYPE };
		Constructor traceListenerConstructor = traceListenerClass.getConstructor(paramTypes);
		Object traceListenerObj = traceListenerConstructor.newInstance(constructArgs);
		Class traceListenerIntf = Class.forName(traceClass + "." + "TraceListener");
		// getMethod matches declared parameter types exactly, so the TraceListener interface is
		// used for the lookup rather than the listener's own class.
		trace.getMethod("addTraceListener", new Class[] {traceListenerIntf} ).invoke(null, new Object[]{ traceListenerObj });
	}
	
	
        /**
         * Get the console from Java Web Start's standard libraries,
         * creating it if it does not exist yet.
         *
         * @return a JFrame console window
         */
	private static JFrame createJavawsConsole() throws Exception {
		JFrame console;
		
		Class javawsConsoleControllerClass = Class.forName("com.sun.javaws.util.JavawsConsoleController");
		// The same controller instance is used both to look up an existing console and to register
		// a new one below.
		Object controller = javawsConsoleControllerClass.getMethod("getInstance", null).invoke(null,null);
		console = (JFrame)javawsConsoleControllerClass.getMethod("getConsole",null).invoke(controller,null);
		// A console that already exists is returned as it is, with no new listener attached.
		if (console != null) {
		    return console;
		}
		
		Class consoleControllerClass = Class.forName("com.sun.deploy.util.ConsoleController");
		Class consoleTraceListenerClass = Class.forName("com.sun.deploy.util.ConsoleTraceListener");
		Object listener = consoleTraceListenerClass.getConstructor(consoleControllerClass).newInstance(controller);

		Class consoleWindowClass = Class.forName("com.sun.deploy.util.ConsoleWindow");
		
		console = (JFrame)consoleWindowClass.getMethod("create", consoleControllerClass).invoke(null,controller);
		// Registering the new window with the controller lets the next call find it through
		// getConsole and return early.
		javawsConsoleControllerClass.getMethod("setConsole", consoleWindowClass).invoke(controller,console);

		if (listener != null) {
            consoleTraceListenerClass.getMethod("setConsole", consoleWindowClass).invoke(listener, console);

            // The listener is added to the Trace class in com.sun.deploy.util here, whatever the
            // Java version.
            Class traceClass = Class.forName("com.sun.deploy.util.Trace");
            Class traceListenerIntf = Class.forName("com.sun.deploy.util.TraceListener");
			traceClass.getMethod("addTraceListener", traceListenerIntf).invoke(null, listener);

			Class consoleHelperClass = Class.forName("com.sun.deploy.util.ConsoleHelper");
			// The version text and the help text are appended to the new window with a newline
			// between them.
			String version = (String)consoleHelperClass.getMethod("displayVersion", null).invoke(null, null);
			String start = (String)consoleHelperClass.getMethod("displayHelp", null).invoke(null, null);

			Method consoleAppend = consoleWindowClass.getMethod("append", new Class[] {String.class});
			consoleAppend.invoke(console, version);
			consoleAppend.invoke(console, "\n");
			consoleAppend.invoke(console, start);					
		}
		
		return console;
	}

        /**
         * Makes a timestamped log filename, like asdm-idm-log-yyyy-MM-dd-HH-mm-ss.txt
         * in the current log directory
         */
	public static File defaultLogFile() {
            // The timestamp has one-second resolution. Two calls within the same second therefore
            // produce the same file name.
            String timestamp =  
                    new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());

            // Creates the log directory and any missing parents so the file can be written. The
            // boolean result is ignored.
            new File(LauncherLoginWindow.logDir).mkdirs();

            return new File(LauncherLoginWindow.logDir, "ASDM-IDM".toLowerCase()
                            + "-log-"
                            + timestamp
                            + ".txt");
	}
}

package com.cisco.launcher;

import java.io.File;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import net.sourceforge.retroweaver.runtime.java.lang.String_;

/**
 * General utilities for finding and invoking other classes.
 */
public class ClassUtil {

    public static final String javaVersion = System.getProperty("java.version");
    public static final int majorVersion = Runtime.version().feature();
    public static final int updateVersion = Runtime.version().update();
    public static final String osName = System.getProperty("os.name").toLowerCase();
    public static final boolean isMac = osName.startsWith("mac");
    public static final boolean isWindows = osName.startsWith("win");
    public static final boolean isUnix = !isWindows && !isMac;

    /**
     * Determines if the major java version number is at least the specified number.
     */
    public static boolean isJavaVersionAtLeast(int floorInt) {
        return majorVersion >= floorInt;
    }

    /**
     * Determines if the update version number is at least the specified number.
     */
    public static boolean isUpdateAtLeast(int floorInt) {
        return updateVersion >= floorInt;
    }

    /* this method adds javaws.jar and deploy.jar to the classpath */
    public static void addClassPath(boolean webStart) {
        ArrayList list = new ArrayList();
        if (isJavaVersionAtLeast(5)) {
            if (!webStart)
                list.add(System.getProperty("java.home") + File.separator + "lib" + File.separator + "javaws.jar");

            list.add(System.getProperty("java.home") + File.separator + "lib" + File.separator + "deploy.jar");
        } else if (!webStart) {
            // Locate the Java Web Start home and set it unless it is already set.
            String path;
            if (isWindows) {
                path = firstExistingPath(new String[]{System.getProperty("java.home") + File.separator + "javaws"});
            } else if (isMac) {
                path = firstExistingPath(new String[]{"/Applications/Utilities/Java/Java Web Start.app/Contents/MacOS"});
            } else {
                // It's Solaris or Linux.
                path = firstExistingPath(new String[]{System.getProperty("java.home") + File.separator + "bin",
                        System.getProperty("java.home")});
            }
            if (path != null && System.getProperty("jnlpx.home") == null) {
                System.setProperty("jnlpx.home", path);
            }

            // Locate the system deployment home and set it unless it is already set.
            if (isWindows) {
                path = firstExistingPath(new String[]{"C:\\Windows\\Sun\\Java\\Deployment"});
            } else if (isMac) {
                path = firstExistingPath(new String[]{"/Applications/Utilities/Java/Java Web Start.app/Contents/MacOS"});
            } else {
                // It's Solaris or Linux.
                path = firstExistingPath(new String[]{System.getProperty("java.home") + File.separator + "bin",
                        System.getProperty("java.home")});
            }
            if (path != null && System.getProperty("jnlpx.deployment.system.home") == null) {
                System.setProperty("jnlpx.deployment.system.home", path);
            }

            if (isWindows) {
                path = firstExistingPath(new String[]{
                        System.getProperty("user.home") + "\\Application Data\\Sun\\Java\\Deployment"});
            } else {
                path = firstExistingPath(new String[]{System.getProperty("user.home") + "/Library/Caches/Java Web Start"});
            }
            if (path != null && System.getProperty("jnlpx.deployment.user.home") == null) {
                System.setProperty("jnlpx.deployment.user.home", path);
            }

            // Append the first javaws.jar found in the usual install locations.
            path = firstExistingPath(new String[]{System.getProperty("java.home") + File.separator + "javaws" + File.separator
                            + "javaws.jar",
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaws.jar",
                    System.getProperty("java.home") + File.separator + "lib" + File.separator + "javaws.jar"});
            if (path != null) {
                list.add(path);
            }
        }
        try {
            URLClassLoader cl = (URLClassLoader) ClassLoader.getSystemClassLoader();
            // addURL is protected, so it is called through reflection.
            Class clazz = URLClassLoader.class;

            Class methodParams[] = new Class[1];
            methodParams[0] = URL.class;

            Method method = clazz.getDeclaredMethod("addURL", methodParams);
            method.setAccessible(true);

            for (int i = 0; i < list.size(); i++) {
                String path = (String) list.get(i);
                method.invoke(cl, new Object[]{new File(path).toURI().toURL()});
            }

        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String firstExistingPath(String paths[]) {
        for (int i = 0; i < paths.length; i++) {
            if (new File(paths[i]).exists()) {
                return paths[i];
            }
        }
        return null;
    }

    /**
     * Initialize execution environment.
     */
    public static void initExecutionEnvironment() {
        ClassUtil.enableCookies();
    }

    /**
     * Enable cookies in the JRE
     */
    private static void enableCookies() {
        CookieHandler.setDefault(new CookieManager());
    }

    /******************************************************************************************
     * Checks whether the Base64 encoding of "name:value" contains a line separator.
     * 
     * @param name name of the Http Header Eg:authorization
     * @param value value of the http header field eg: username:passwd
     *****************************************************************************************/
    public static boolean encodedContainsNewline(String name, String value) {
        String newLine = System.getProperty("line.separator");
        String buffer = name + ":" + value;
        if (String_.contains(java.util.Base64.getMimeEncoder().encodeToString(buffer.getBytes()), newLine)) {
            return true;
        }
        return false;
    }

}

package com.cisco.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;


/**
 * The LauncherUtils class provides a set of static methods that are useful
 * to the Launcher utilities.
 */
public class LauncherUtils  {
    static final int MODE_FLAG_SINGLE_ROUTED = 0x110;
    static final int MODE_FLAG_MULTI_ROUTED = 0x210;
    static final int MODE_FLAG_SINGLE_TRANSPARENT = 0x120;
    static final int MODE_FLAG_MULTI_TRANSPARENT = 0x220;
    static final int MODE_FLAG_MULTI = 0x200;
    static final int MODE_FLAG_SINGLE = 0x100;
    static final int PLATFORM_FLAG_ASA = 0x001;
    static final int PLATFORM_FLAG_FWSM = 0x002;
    static final int PLATFORM_FLAG_PIX = 0x004;

    // Platform Heirachy

    static final String PLATFORM_ASA = "ASA";
    static final String PLATFORM_FWSM = "FWSM";
    static final String PLATFORM_PIX = "PIX";

    // Modes

    static final String MODE_SINGLE_ROUTED = "Single_Routed";
    static final String MODE_SINGLE_TRANSPARENT = "Single_Transparent";
    static final String MODE_MULTI_ROUTED = "Multi_Routed";
    static final String MODE_MULTI_TRANSPARENT = "Multi_Transparent";
    static final String MODE_MULTI = "Multi_Mode";
    static final String MODE_SINGLE = "Single_Mode";

    private static final int IPV4_ADDRESS_LENGTH = 4;
    private static final int IPV6_ADDRESS_LENGTH = 16;

    static final String DEFAULT_USER = "admin";

    static int debugLevel = 0;

    /**
     * Method formats the current Timestamp to EEE, dd MMM yyyy hh:mm:ss z Format.
     *
     * @return  the formatted timestamp
     */
    public String getTimestamp() {
        return new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss z").format(new java.util.Date());
    }

    /**
     * Method returns the path of current working directory.
     *
     * @return  the path of current working directory
     */
    public String getWorkingDirectory() {
        File f = new File(".");
        String absPath = f.getAbsolutePath();

        return absPath.substring(0, absPath.length() - 1);
    }

    /**
     * Method reads the supplied file, returning the contents into a new byte array.
     * Returns a byte array for the contents of the file if the file was opened and
     * read successfully. Returns null if the file was not found or if the file was
     * opened but read operation failed.
     *
     * @param  fileName   the full path of the file to be reads
     * @param  length     the number of bytes to be read from the file;
     *                    if -1 is given, the entire file is assumed
     *
     * @return the bytes read, or null on failure
     */
    public byte[] readFileBytes(String fileName, int length) {
        DataInputStream f = null;
        byte[] buf = null;

        try {
            f = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));

            if (length == -1) {
            	length = f.available();
            }

            buf = new byte[length];
            
            int offset = 0;
            while ((offset += f.read(buf, offset, buf.length - offset)) < length);

            logInfo(fileName + " is " + length + " bytes long.\n");
            f.close();
            f = null;
        }
        catch (java.io.FileNotFoundException e) {
            System.out.println(fileName + " FILE NOT FOUND");
            buf = null;
        }
        catch (Exception e) {
            buf = null;
        }
        finally {
            if (f != null) {
                try {
                    f.close();
                }
                catch (IOException e2) {
                }
            }
        }

        return buf;
    }

    /**
     * Method returns true if the given value passes the configuration check,
     * in which case the check is also applied.
     *
     * @param   inputStr the value to be checked
     *
     * @return  true if the value passed the check else false
     */
    public boolean checkConfig(String inputStr) {
    	ConfigCheck config;
        config = new ConfigCheck();
        config.setType(LauncherConstants.CONFIG_TYPE);

        String configStr = inputStr;

        if ((configStr == null) || (configStr.length() <= 0)) {
            return false;
        }

        config.setValue(configStr);

        if (config.isValid()) {
        	config.apply();

            return true;
        }

        return false;
    }

    //********************************************************************************/
    //                                                                               **/
    // PUBLIC STATIC METHODS START                                                   **/
    //                                                                               **/
    //********************************************************************************/

    /**
     * Method splits the string into tokens.
     * '.' is the delimiter or token string.
     *
     * @param   input a string of the IP address or hostname
     *
     * @return  String[] an array of strings that was parsed
     */
    public static String[] splitOnDots(String input) {
    	StringTokenizer st = new StringTokenizer(input, ".");
        String[] splitString = new String[st.countTokens()];
        int index = 0;

        while (st.hasMoreTokens()) {
            splitString[index++] = st.nextToken();
        }

        return splitString;
    }

    /**
     * Method formats the given string at null character.
     *
     * @param   str a valid string
     *
     * @return  a formatted string
     */
    public static String trimAtNull(String str) {
        int i = 0;
        int len = 0;

        // Verify the string is not empty
        if (str != null) {
            len = str.length();

            // Find the first null character
            for (i = 0; (i < len) && (str.charAt(i) != '\0'); ++i) {
                ;
            }
        }

        return (str.substring(0, i));
    }

    /**
     * Method formats the dotted name to a readable format.
     * The third token is enclosed in parentheses; a name of fewer than three tokens is kept as given.
     *
     * @param   input a valid dotted name
     *
     * @return  a formatted name
     */
    public static StringBuffer reformatDottedName(String input) {
    	String[] tokens = splitOnDots(input);
        if (tokens.length < 3) {
            return new StringBuffer(input);
        }
    	StringBuffer output = new StringBuffer();

        for (int i = 0; i < tokens.length; i++) {
            output.append(tokens[i]);

            if (i == 1) {
                output.append("(");
            } else if (i == 2) {
                output.append(")");
            } else {
                output.append(".");
            }
        }

        String s = output.substring(0, output.lastIndexOf(")") + 1);
        for (int i = 3; i < tokens.length; ++i) {
            s = s + (i > 3 ? "." : "") + tokens[i];
        }

        return new StringBuffer(s);
    }

    /**
     * Method changes () in place of tokens to '.'.
     *
     * @param   input a valid string for the IP address or hostname
     *
     * @return  a string or IP address with corrected tokens
     */
    public static String normalizeDottedName(String input) {
    	input = input.replace('(', '.').replace(')', '.');

        // skip initial digits and dots
        int i = 0;
        int s = input.length();
        char ch;

        for (i = 0; i < s; i++) {
            ch = input.charAt(i);

            if ((ch != '.') && (!Character.isDigit(ch))) {
                break;
            }
        }

        // all digit or correct format
    	StringBuffer sb = null;
        if (i == s) {
            sb = new StringBuffer(input);
        } else {
            sb = new StringBuffer(input.substring(0, i));

            sb.append('.');

            sb.append(input.substring(i, s));
        }

        return sb.toString();
    }

    /**
     * Method deletes a file.
     *
     * @param   filePath a valid path name for the file
     */
    public void deleteFile(String filePath) {
    	File file = new File(filePath);
        file.delete();
    }

    /**
     * Method reads bytes from an input stream and writes further to the output stream.
     *
     * @param   inputStream a valid input stream
     * @param   outputStream a valid output stream
     *
     * @throws  IOException  the stream is closed
     */
    public void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int count;

        byte[] buffer = new byte[1024];

        while ((count = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, count);
        }
        
        inputStream.close();
        outputStream.close();
    }

    /**
     * Method extracts the zip file to the given destination path.
     *
     * @param  zipFileName a valid path for the zip file
     * @param  destPathName a valid path to store the extracted zip file
     */
    public void extractZip(String zipFileName, String destPathName) {
        if (null == zipFileName) {
            logError("Invalid file name");

            return;
        }

        ZipFile f = null;
        try {
        	f = new ZipFile(zipFileName);
            Enumeration e = f.entries();

            while (e.hasMoreElements()) {
            	ZipEntry entry = (ZipEntry) e.nextElement();
                String entryDestination = destPathName + "/" + entry.getName();

                if (!isWithinDirectory(destPathName, entryDestination)) {
                    logError("Skipping entry outside destination: " + entry.getName());
                    continue;
                }

                if (entry.isDirectory()) {
                    // Assume directories are stored parents first then children.
                    logInfo("Extracting directory: " + entry.getName());

                    (new File(entryDestination)).mkdir();
                    continue;
                }

                logInfo("Extracting file: " + entry.getName());

                InputStream zis = f.getInputStream(entry);
                createParentDirs(entry.getName(), destPathName);

                FileOutputStream fileOut = null;
                OutputStream out = null;

                try {
                    fileOut = new FileOutputStream(entryDestination);
                    out = new BufferedOutputStream(fileOut);
                    copyStream(zis, out);
                }
                catch (IOException ioEx) {
                    logError("Error extracting file: " + entry.getName() + ": " + ioEx.getMessage());
                    break;
                } finally {
                    if (fileOut != null) {
                        try {
                            fileOut.close();
                        }
                        catch (IOException ioEx) {
                        }
                    }

                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (IOException ioEx) {
                        }
                    }
                }
            }

            f.close();
        }
        catch (IOException e) {
            logError("Unhandled exception:");
            e.printStackTrace();
            try {
                if (f != null) {
                    f.close();
                }
            } catch (IOException e2) {
            }

            return;
        }
    }

    static boolean isWithinDirectory(String destPathName, String entryDestination) throws IOException {
        String base = new File(destPathName + "/").getCanonicalPath();
        String target = new File(entryDestination).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;

        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Method creates the parent directories of a given file path
     * under the specified root directory.
     *
     * @param  destPathName a valid path inside which the parent directories have to be created
     * @param  entryName a valid path of the file for which parent directories have to be created
     */
    public void createParentDirs(String entryName, String destPathName) {
        String dir = destPathName;
        StringTokenizer tokenizer = new StringTokenizer(entryName, "\\/");
        int maxDirs = (tokenizer.countTokens() - 1);

        for (int i = 0; i < maxDirs; ++i) {
            dir = dir + "/" + tokenizer.nextToken();

            File dirFile = new File(dir);

            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
        }
    }

    static public void logInfo(String arg) {
        System.out.println(arg);
    }

    static public void logError(String arg) {
        logInfo(arg);
    }

    static public void logMessage(String arg) {
        logInfo(arg);
    }

    static public void addRecentItem(String lastItem, JComboBox cmbItems, ArrayList list) {
        // newest first, in the order of the combo box, as insertItemAt will insert at 0 index
        list.add(0, lastItem);
        cmbItems.insertItemAt(lastItem, list.indexOf(lastItem));
        cmbItems.setSelectedIndex(0);
    }

    static public void loadItemOrder(String filePath, JComboBox cmbItems, ArrayList list) {
    	File file = new File(filePath);
        Properties prop = new Properties();

        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(filePath);
                prop.load(in);
                in.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // reposition each listed item according to its stored 1-based index
            for (int i = 0; i < list.size(); ++i) {
                String propValue = null;
                String item = ((String) list.get(i));

                propValue = prop.getProperty(item);

                try {
                    if ((propValue != null) && (Integer.parseInt(propValue) <= list.size())) {
                        cmbItems.removeItem(item);
                        cmbItems.insertItemAt(item, Integer.parseInt(propValue) - 1);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            cmbItems.setSelectedIndex(0);
        } else {
            logInfo("No config ordering file available");
        }
    }
    
    /// Parse an IPv4 or IPv6 address, optionally enclosed in brackets,
    /// into a 16 byte array. IPv4 addresses are returned as
    /// IPv4-mapped IPv6 addresses (::ffff:a.b.c.d).
    ///
    /// @param     addressStr IP address to parse
    ///
    /// @return    byte array normalized representation of IP address
    ///
    /// @throws    NumberFormatException if the address is not valid
    ///
    public static byte[] parseIpAddress(String addressStr) {
    	
    	if (addressStr.charAt(0) == '[') { // [
            if ((addressStr.length() <= 2) ||
                (addressStr.charAt(addressStr.length() - 1) != ']')) {
                throw new NumberFormatException(addressStr);
            }
            addressStr = addressStr.substring(1, addressStr.length() - 1);
        }
    	
    	byte[] addressBuf = IpAddressParser.parseIpAddress(addressStr);
        if (addressBuf == null) {
            addressBuf = IpAddressParser.parseIpv4(addressStr);
        }

        if (addressBuf == null) {
            // invalid address
            throw new NumberFormatException(addressStr);
        }
        
        // convert IPv4 address to IPv6 address
        if (addressBuf.length == IPV4_ADDRESS_LENGTH) {
            byte[] newAddressBuf = new byte[IPV6_ADDRESS_LENGTH];
            // fill all ff's
            newAddressBuf[10] = newAddressBuf[11] = (byte) 0xff;
            // copy four original bytes
            System.arraycopy(addressBuf, 0, newAddressBuf, 12, IPV4_ADDRESS_LENGTH);

            return newAddressBuf;
        }

        if (addressBuf.length != IPV6_ADDRESS_LENGTH) {
            // invalid address
            throw new NumberFormatException(addressStr);
        }

        return addressBuf;
    }
    
    public static boolean isIpv6Address(String ip) {
        if (ip != null && ip.indexOf(':') != -1) {
            try {
                parseIpAddress(ip);
                return true;
            } catch (NumberFormatException e) {
                // Invalid IP, ignore
            }
        }
        return false;
    } // isIpv6Address

    public static String bracketIpv6(String ip) {
        if (!isIpv6Address(ip)) {
            // return original address if address is-not IPv6
            return ip;
        }

        // check if bracket is missing, then add it
        if (ip.charAt(0) != '[') {
            ip = "[" + ip;
        }
        if (ip.charAt(ip.length() - 1) != ']') {
            ip = ip + "]";
        }

        return ip;
    }

    public static String unbracketIpv6(String ip) {
        if (!isIpv6Address(ip)) {
            // return original address since address is-not IPv6
            return ip;
        }

        if (ip.charAt(0) == '[') { // [
            // remove the first character from string
            ip = ip.substring(1);
        }

        if (ip.charAt(ip.length() - 1) == ']') {
            // remove the last character from string
            ip = ip.substring(0, ip.length() - 1);
        }

        return ip;
    }
    
    public static String extractHost(String serverUrl) {
        if (serverUrl == null || serverUrl.endsWith("://")) {
            // return empty string for null URL value
            return "";
        }

        String host = serverUrl;

        // check if URL value contains scheme "://" appended
        int pos = serverUrl.indexOf("://");
        if (pos != -1) {
            // if Server uri given then strip string value after 'scheme://'
            host = host.substring(pos + 3);
        }

        // check if host contain '?' character which denotes that query
        pos = host.indexOf("?");
        if (pos != -1) {
            // strip string after '?' character
            host = host.substring(0, pos);
        }

        return host;
    }
    
    public static void parseDebugParam(String serverUrl) {
        if (!serverUrl.startsWith("http"))
            return;

        int pos = serverUrl.indexOf("?");
        if (pos == -1)
            return;

        String str = serverUrl.substring(pos + 1, serverUrl.length());
        if (str == null)
            return;

        String[] params = str.split("&");
        for (String param : params) {
            String[] paramKeyVal = param.split("=");
            if (paramKeyVal[0].equalsIgnoreCase("debug")) {
                // check if param has value, assign debugLevel
                if (paramKeyVal.length < 2) {
                    debugLevel = 1; // default value
                    return;
                }

                try {
                    int level = Integer.parseInt(paramKeyVal[1]);
                    if (level > 9)
                        level = 9;
                    else if (level < 1)
                        level = 1;

                    debugLevel = level;
                } catch (NumberFormatException e) {
                    // assign lowest debug level on error
                    debugLevel = 1;
                }
                return;
            }
        }
    } // parseDebugParam
}

package com.cisco.launcher;

import com.cisco.base64.Base64Codec;
import com.cisco.nm.dice.loader.Loader;
import com.cisco.nm.dice.loader.ProgressIf;
import com.cisco.nm.dice.loader.SgzApplet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Login window of the launcher.
 */
public class LauncherLoginWindow extends JFrame implements ActionListener, KeyListener, FocusListener, WindowListener, ItemListener, ProgressIf
{
    JPanel contentPanel = new JPanel();
    JPanel logoPanel = new JPanel();
    JLabel logoLabel = new JLabel();
    JLabel brandLabel = new JLabel();
    JPanel progressPanel = new JPanel();
    JLabel errorLabel = new JLabel();
    JProgressBar progressBar = new JProgressBar();
    JLabel deviceLabel = new JLabel("Device IP Address / Name:");
    DeviceAddressBox addressBox = new DeviceAddressBox();
    JButton clearButton = new JButton();
    JLabel promptLabel = new JLabel("Enter username and password for {0}");
    JLabel usernameLabel = new JLabel("Username:");
    JTextField usernameField = new JTextField(15);
    JLabel passwordLabel = new JLabel("Password:");
    JPasswordField passwordField = new JPasswordField(15);
    JCheckBox rememberCheckBox = new JCheckBox("Remember the username of the specified device on this computer");
    JCheckBox demoCheckBox = new JCheckBox("Run in demo mode");
    ConfigPanel demoPanel = new ConfigPanel();
    DemoNoticePane demoNoticePane = new DemoNoticePane();
    JPanel buttonPanel = new JPanel();
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Close");
    JToolBar toolBar = new JToolBar();
    JLabel sslIconLabel = new JLabel();
    JButton consoleButton;

    GridBagLayout contentPanelLayout = new GridBagLayout();
    GridBagLayout progressLayout = new GridBagLayout();
    FlowLayout buttonLayout = new FlowLayout(FlowLayout.CENTER, 8, 8);
    GridBagLayout logoLayout = new GridBagLayout();
    BorderLayout contentLayout = new BorderLayout();

    boolean ready = true;
    private String deviceUrl;
    private PasswordAuthentication credentials;
    static Exception lastException = null;
    public final String certEnrollmentMessage = "ASDM will start up using Java Web Start. For ASDM 7.3(1) and later, you will be prompted to follow the wizard to create a self-signed certficate." +
            " For earlier ASDM versions, follow the <a href='http://www.northwind.example/c/en/us/td/docs/security/asdm/identity-cert/cert-install.html'><b>manual instructions</b></a>" +
            " to create a self-signed certificate." +
            "Would you like to continue with self-signed cert enrollment?";

    private static final String certTrustError = "java.security.cert.CertificateException: Java couldn't trust Server";
    private static final String sslTrustError = "javax.net.ssl.SSLHandshakeException: java.security.cert.CertificateException: Java couldn't trust Server";

    private static File launchFile;
    private String urlQuery;
    static boolean sslInitialized = false;
    public static boolean connected = false;
    static boolean usingCachedSoftware = false;
    static LauncherLoginWindow instance = null;
    static LoginAuthenticator authenticator = null;

    private String launcherVersion;                // the current version of the launcher
    private String launcherVersionDisplay;         // formatted version string of launcherVersion
    private String serverLauncherVersion;          // the current version of the launcher at the server end
    private int launcherSize;                      //Size of the installer on server

    private String deviceManagerVersion;

    private String codeBase = "";
    private String loginUser;
    private String loginPassword;

    private Hashtable savedCredentials = new Hashtable();
    
    public static final String invalidCredentialsMessage = "Invalid username or password.  Please try again.";
    
    static final String[] statusMessages = {
        invalidCredentialsMessage, 
        "Connecting to device.  Please wait...",
        "Connected to device.  Checking for upgrades...",
        "No upgrades available.  Using cached version...",
        "Getting updated software...",
        "Software update completed.",
        "Loading application.  Please wait...",
        "Application is starting.  Please wait..."
    };

    static final String loadingCachedMessage = "Loading cached software...";
    static String defaultArchive = "pdm.sgz";
    static String defaultApplet = "com.cisco.pdm.PDMApplet";
    static String sgzTargetClass = "com.cisco.nm.dice.loader.Loader";
    public static final String appName = "ASDM-IDM";
    public static String cacheDir;
    public static String dataDir;
    public static String deviceInfoFile;
    public static String logDir;
    public static String demoDir;

    private static final String ipAddressKey = "ipAddress";
    private static final String userNameKey = "userName";
    private static final String preferredIpKey = "preferredIP";

    private static final String newerVersionMessage = "A newer version of the ASDM-IDM Launcher is available.";
    private static final String upgradeInstruction = "To upgrade, click the \"Upgrade Now\" button.";
    private static final String downloadInstruction = "To upgrade, click the \"Download Now\" button.";

    public static final int MAX_USERNAME_LENGTH = 64;
    private static boolean autoConnect = false;
    private static boolean webStart = false;
    private static String webStartUrl;

    private static int ASDM_MODE = 0;
    private static int IDM_MODE = 1;
    private int launchMode = ASDM_MODE;
    private String installerName = "asdm50-install.msi";
    private boolean legacyVersion = false;
    private static final String[] forwardedArgs = new String[] { "/asdm.runStartupWizard",
                                                                        "/asdm.runCertWizard",
                                                                        "/dynArchives", 
                                                                        "/dynApplet",
                                                                        "/codebase",
                                                                        "/applicationName", 
                                                                        "/applicationDir", 
                                                                        "/launcher.version", 
                                                                        "/launcher.size", 
                                                                        "/launcher.file" };
    private static final String keyValueSeparator = "=";


    /**
     * Default constructor.
     */
    public LauncherLoginWindow()
    {
        demoPanel.setController(this);
        
        // Build the user interface, register the listeners, load the
        // saved device history and disable resizing of the window.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
            
        //window icons
        setIconImages(ImageResources.getWindowIcons());
       
        loadVersionInfo();
        String str = "Northwind ASDM-IDM Launcher ";
        if (launcherVersionDisplay != null)
            str = str + "v" + launcherVersionDisplay;
        
        setTitle(str);
        registerListeners();
        demoPanel.loadVersions();
        loadDeviceHistory();
        
        setResizable(false);
        
    
    }
    private static void checkJavaVersion()
    {
        String jvmVer = System.getProperty("java.version");
        if (jvmVer == null || jvmVer.length() <= 5 || (jvmVer.substring(0, 5).compareTo("1.4.2") >= 0))
            return;
        
        JOptionPane.showMessageDialog(new  Frame(),
                                        "This machine does not have the required Java Runtime Environment (JRE).\n" +
                                        "JRE 1.4.2 or higher is required.\n\n" +
                                        " You can download the JRE from http://java.sun.com/j2se/downloads\n", "Error",  JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }

    /**
     * Start the application program.
     * checkJavaVersion() warns the user and closes the program if the
     * Java Runtime Environment is older than 1.4.2.
     * @param args command line arguments
     */
    public static void launchFromArgs( String[] args )
    {
      checkJavaVersion();

              String msiPath  = parseArgs(args);

      initPaths(); //this method initializes the paths required by applications to initialize

      ClassUtil.addClassPath(webStart);

      AppLogger.startDefaultLogging(webStart);

      if (!webStart)
              ClassUtil.initExecutionEnvironment();
      
      if (msiPath != null)
      {
              LauncherUtils launcherUtils = new LauncherUtils(); 
              launcherUtils.checkConfig(msiPath);
      }

      initResources();
      instance = new LauncherLoginWindow();
      instance.pack();
      instance.setLocationRelativeTo(null);

      if (args.length > 0)
          launchFile = new File(args[0]);
      
      // ensure that calls to report progress will be routed to the main window
      SgzApplet.setProgressReceiver(instance);

      authenticator = new LoginAuthenticator(null, instance);
      Authenticator.setDefault(authenticator);
     
      instance.setVisible(true);
      instance.toFront();
      
      if (autoConnect)
         autoLogin(args);

      System.setProperty("https.protocols","TLSv1,TLSv1.1,TLSv1.2,TLSv1.3");
    }
    
  

    public void updateStatus(int status, int percentComplete, String message)
    {
        if (status == 2) {
            connected = true;
            rememberCredentials();
        } else if (status == 3) {
            usingCachedSoftware = true;
        }

        setStatusText(getStatusMessage(status));
        if (status == 4) {
            if (!progressBar.isVisible()) {
                progressBar.setVisible(true);
                progressBar.setStringPainted(true);
                progressBar.setIndeterminate(false);
            }
            progressBar.setValue(percentComplete);
        } else {
            if (progressBar.isVisible())
                progressBar.setVisible(false);
        }
    }

       
    private void rememberCredentials()
    {
        String hostKey = LauncherUtils.unbracketIpv6(deviceUrl);
        String username = rememberCheckBox.isSelected() ? usernameField.getText().trim() : "";
        
        savedCredentials.put(hostKey, username);
        saveDeviceHistory();
    }

    private void initComponents() throws Exception
    {
        addressBox.setName("address");
        usernameField.setName("username");
        passwordField.setName("password");
        rememberCheckBox.setName("rememberusername");
        
        if (webStart)
        {
            String str = MessageFormat.format(promptLabel.getText(), webStartUrl);
            promptLabel.setText(str);
        }
        else
            promptLabel.setVisible(false);
        
        addressBox.getAccessibleContext().setAccessibleName(deviceLabel.getText());
        usernameField.getAccessibleContext().setAccessibleName(usernameLabel.getText());
        passwordField.getAccessibleContext().setAccessibleName(passwordLabel.getText());
        
        logoLabel.setIcon(ImageResources.asdmLoginIcon);
        brandLabel.setIcon(ImageResources.ciscoLogoIcon);
        getRootPane().setDefaultButton(okButton);
        
        // Panel for logo display
        logoPanel.setBackground(Color.white);
        logoPanel.setLayout(new GridBagLayout());

        logoPanel.add(logoLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        logoPanel.add(brandLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 10), 0, 0));
        // Device IP history
        addressBox.setEnabled(true);
        addressBox.setEditable(true);
        Dimension boxSize = addressBox.getPreferredSize();
        boxSize.width = usernameField.getPreferredSize().width;
        addressBox.setPreferredSize(boxSize);
        clearButton.setIcon(ImageResources.deleteIcon);
        clearButton.setToolTipText("Clear device IP address/name list");
        clearButton.getAccessibleContext().setAccessibleName(clearButton.getToolTipText());
        
        // progress message
        progressBar.setName("progressBar");
        progressBar.setStringPainted(true);
        
        progressPanel.setLayout(progressLayout);
        progressPanel.setName("progressPanel");
        errorLabel.setName("errorLabel");
        progressPanel.add(errorLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 8, 8), 0, 0));
        progressPanel.add(progressBar, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 8, 8), 0, 0));
        progressPanel.setPreferredSize(progressPanel.getPreferredSize());
                
        okButton.setPreferredSize(cancelButton.getPreferredSize());

        contentPanel.setLayout(contentPanelLayout);
        contentPanel.add(logoPanel, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));        
        contentPanel.add(progressPanel, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        if (!webStart)
        {
            contentPanel.add(deviceLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 8, 4), 0, 0));
            contentPanel.add(addressBox, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 8),
                36, 2));
        }
        contentPanel.add(promptLabel, new GridBagConstraints(0, 3, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 8, 8), 0, 0));
        contentPanel.add(usernameLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 8, 4), 0, 0));
        contentPanel.add(usernameField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 8), 0, 0));
        contentPanel.add(passwordLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 8, 4), 0, 0));
        contentPanel.add(passwordField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 8), 0, 0));
        contentPanel.add(rememberCheckBox, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 8), 0, 0));
        contentPanel.add(demoCheckBox, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 8), 0, 0));
        contentPanel.add(demoPanel, new GridBagConstraints(0, 8, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 8, 8), 0, 0));
        contentPanel.add(demoNoticePane, new GridBagConstraints(0, 8, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 8, 8), 0, 0));
        buttonPanel.setLayout(buttonLayout);
        
        if (System.getProperty("os.name", "Windows").startsWith("Mac OS")) {
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
        }
        contentPanel.add(new JLabel(), new GridBagConstraints(0, 9, 3, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 10, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        sslIconLabel.setIcon(ImageResources.lockIcon);
        sslIconLabel.setToolTipText("SSL secured");
        consoleButton = new JButton(new AbstractAction("", ImageResources.javaCupIcon) {
            public void actionPerformed(ActionEvent e) {
                AppLogger.showConsole();
            }
        });
        consoleButton.setToolTipText("Show Java console");
        consoleButton.getAccessibleContext().setAccessibleName(consoleButton.getToolTipText());
                       
        toolBar.setFloatable(false);
        toolBar.add(Box.createHorizontalGlue());
        if (!webStart)
        {
            toolBar.addSeparator();
            toolBar.add(clearButton);
        }
        toolBar.addSeparator();
        toolBar.add(consoleButton);
        toolBar.addSeparator();
        toolBar.add(sslIconLabel);
        contentPanel.add(new JSeparator(), new GridBagConstraints(0, 10, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(toolBar, new GridBagConstraints(0, 11, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        demoPanel.setVisible(false);
        demoNoticePane.setVisible(false);
        progressBar.setVisible(false);
        getContentPane().setLayout(contentLayout);
        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    private static String getStatusMessage(int statusIndex)
    {
        String message = "";
        if (statusIndex < 0 || statusIndex > statusMessages.length - 1)
            return message;

        try {
            message = statusMessages[statusIndex];
        } catch (Exception e) {
            message = "";
        }

        if (usingCachedSoftware && statusIndex == 4)
            message = loadingCachedMessage;
        
        return message;
    }
    private static void logApplicationEnd()
    {
        System.out.println ("\n---------------------------------------------\n");
        System.out.println ("Application Logging Ended at " + new Date());
    }
    public static void initPaths()
    {
         String userHomeDir = System.getProperty("user.home");
         if (userHomeDir == null)
             userHomeDir = ".";
         
         String applicationDir = userHomeDir + File.separator + System.getProperty("applicationDir", ".asdm");
         
         cacheDir = applicationDir + File.separator + "cache";
         cacheDir = cacheDir.replace('\\', '/');
         dataDir = applicationDir + File.separator + "data";
         deviceInfoFile = dataDir + File.separator + "deviceinfo.conf";
         logDir = applicationDir + File.separator + "log";
         
         String userCurrentDir = System.getProperty("user.dir");
         if (userCurrentDir == null)
             userCurrentDir = ".";
         demoDir = userCurrentDir + File.separator + "demo";
    }

    public static void initResources() 
    {
        ImageResources.loadImages();
    }

    private void loadVersionInfo()
    {
        String VERSION_FILE = "/version.prop";

        try {
            InputStream vIn = Launcher.getResourceStream(VERSION_FILE);
            Properties p = new Properties();
            
            p.load(vIn);
            launcherVersion = p.getProperty("launcher.version");
            vIn.close();
      
            System.out.println("Local Launcher Version = " + launcherVersion);
            launcherVersionDisplay = formatVersion(launcherVersion);
              
            System.out.println("Local Launcher Version Display = " + launcherVersionDisplay);
        } catch (Exception e) {
            System.out.println("Exception in loadVersionInfo: Version file not found");
        }
    }

    /**
     *  Load the device history from the client file system.
     */
    private void loadDeviceHistory()
    {
        Properties props = new Properties();
        FileInputStream inputStream = null;
        File propertyFile = new File(deviceInfoFile);
              
        try {
            inputStream = new FileInputStream(propertyFile);
            if (inputStream != null)
                props.load(inputStream);
        } catch (FileNotFoundException e) {
            System.out.println("Cannot read profile file " + deviceInfoFile + ".");
        } catch (IOException e) {
            System.out.println("Cannot read profile file " + deviceInfoFile + ".");
            e.printStackTrace(System.out);
        }
        finally {
            try {
                if (inputStream != null)
                      inputStream.close();
            }catch (IOException e) {
                System.out.println("Launcher: problem closing input stream.");
            }
            inputStream = null;
        }

        Vector vHistory = new Vector(props.size());
      
        for (int i = 0; i < props.size(); i++)
        {
            String iAddress = props.getProperty(ipAddressKey + i);
            
            String uName = props.getProperty(userNameKey + i);
            if (iAddress != null) {
                savedCredentials.put(iAddress, uName != null ? uName : "");
                vHistory.add(iAddress);
            }
        }
    
        addressBox.setHistory(vHistory);
        String latestIp = props.getProperty(preferredIpKey);
        
        if (latestIp != null)
            addressBox.configureEditor(addressBox.getEditor(), latestIp);

        itemStateChanged(new ItemEvent(addressBox, 0, "OK", ItemEvent.SELECTED));
    }


    /**
     * Save address history and login user to client file system.
     */
    private void saveDeviceHistory()
    {
        Properties props = new Properties();
        Enumeration keys = savedCredentials.keys();
        
        for (int i = 1; keys.hasMoreElements(); i++) 
        {
            String ipAddress = (String) keys.nextElement();
            String username = (String) savedCredentials.get(ipAddress);
        
            if (ipAddress != null)
                props.setProperty(ipAddressKey + i, ipAddress);
            if (username != null)
                props.setProperty(userNameKey + i, username);
        }
                
        props.setProperty(preferredIpKey, LauncherUtils.unbracketIpv6(deviceUrl));
        FileOutputStream outputStream = null;
        
        File propertyFile = new File(deviceInfoFile);

        if (!propertyFile.exists())
            propertyFile.getParentFile().mkdirs();
        
        try {
            outputStream = new FileOutputStream(propertyFile);
            props.store(outputStream, "Generated by Launcher.  Please do not edit.");
        } catch (FileNotFoundException e) {
            System.out.println("Cannot write to profile file " + deviceInfoFile);
        } catch (IOException e) {
            System.out.println("Cannot write to profile file " + deviceInfoFile);
        }
        finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            }catch (IOException e) {
                System.out.println("Launcher: problem closing output stream.");
            }
            outputStream = null;
        }
    }

    private void registerListeners()
    {
        // Register as an event receiver.
        addWindowListener(this);
        usernameField.addKeyListener(this);
        usernameField.addFocusListener(this);
        passwordField.addKeyListener(this);
        passwordField.addFocusListener(this);
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        cancelButton.addActionListener(this);
        addressBox.addItemListener(this);
        clearButton.addActionListener(this);
        demoCheckBox.addItemListener(this);
    }
               
    public void connectLocally()
    {
        deviceUrl = "http://localhost";
        setStatusText("Contacting the local server.  Please wait...");
        
        // if connecting locally, use the configured protocol and port;
        // don't just use port 80
        try {
            AsdmHttpServer server = new AsdmHttpServer();
            
            server.setBaseDir(demoPanel.getSelectedProduct());
            String version = demoPanel.getSelectedVersion();
            
            if (!server.isDirectory(version))
                version = LauncherUtils.normalizeDottedName(version);
            server.setContext(version);
            server.startServer();
            deviceUrl = deviceUrl + ":" + server.getPort();
        } catch (Exception e) {
            e.printStackTrace();
        }
        connectAndLaunch();
    }

    /**
     * Respond to ActionEvents. 
     * 
     * If "Cancel" is clicked, the app is terminated. 
     * If "OK" is clicked, log in to the device mgr.
     * If the clear button is clicked, clear the device history.
     * 
     * @param event  the ActionEvent
     */
    public void actionPerformed(ActionEvent event)
    {
        Object src = event.getSource();
        if (src == okButton && demoCheckBox.isSelected()) { // OK in demo mode
            loginUser = "";
            loginPassword = "";
            setControlsEnabled(false);
            connectLocally();
            return;
        }
        if (src == okButton) { // OK button
        	
        	if (ClassUtil.majorVersion == 6 && ClassUtil.encodedContainsNewline(usernameField.getText(), new String (passwordField.getPassword())))
        	{
        		JOptionPane.showMessageDialog(this, 
        			" JRE 6 does not support long username/password.  The recommendation is to upgrade to JRE 7. ", "Error", JOptionPane.ERROR_MESSAGE);
        		return;
        	}
        	
            System.out.println("OK button clicked");
            setStatusText("");
            usingCachedSoftware = false;
            deviceUrl = getDeviceAddress();
            
            if (deviceUrl.length() == 0) {
                JOptionPane.showMessageDialog(this,
                                              "Please provide the IP address or hostname of the device to connect to.", 
                                              "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            if (!deviceUrl.startsWith("http") && deviceUrl.indexOf("/admin") != -1) {
                JOptionPane.showMessageDialog(this, deviceUrl + " is not a valid IP address or hostname.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            LauncherUtils.parseDebugParam(deviceUrl);
            
            if (usernameField.getText() != null && usernameField.getText().length() > MAX_USERNAME_LENGTH) {
                JOptionPane.showMessageDialog(this, "Username must be less than " + MAX_USERNAME_LENGTH + " chars.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            setControlsEnabled(false);
            credentials = new PasswordAuthentication(usernameField.getText(), passwordField.getPassword());
            authenticator.cacheCredentials(credentials);
            loginUser = getUsername();
            loginPassword = getPassword();
            setStatusText("Contacting the device.  Please wait...");

            
            //initialize the SSL trust handling
            if (!sslInitialized) {
                if (!webStart)
                    SslConfigurator.installTrustManager(launchFile);
                
                sslInitialized = true;
            }
            String urlIssueBanner = "";
            String urlLoginBanner = "";
            if (deviceUrl.startsWith("http"))
            {
            	if (net.sourceforge.retroweaver.runtime.java.lang.String_.contains(deviceUrl, "?"))
                {
                	urlIssueBanner = deviceUrl.substring(0, deviceUrl.indexOf("?")) + "/idm/issue.net";
                	urlLoginBanner = deviceUrl.substring(0, deviceUrl.indexOf("?")) + "/admin/login_banner";
                }
                else
                {
                	urlIssueBanner = deviceUrl + "/idm/issue.net";
                	urlLoginBanner = deviceUrl + "/admin/login_banner";
                }
            }
            else
            {
            	urlIssueBanner = "https://" + deviceUrl + "/idm/issue.net";
            	urlLoginBanner = "https://" + deviceUrl + "/admin/login_banner";
            }
            
            if (LauncherUtils.debugLevel >= 4)
            {
            	System.out.println ("System Parameters ---- Started-----");
            	Iterator i = System.getProperties().entrySet().iterator();
            	while(i.hasNext()) {
            		Map.Entry me = (Map.Entry)i.next();
            		System.out.println(me.getKey() + " = " + me.getValue());
            	}
            	System.out.println ("System Parameters ---- Ended-----");
            	
            }

            
            String loginBanner = fetchBanner(urlLoginBanner);
            if (loginBanner == null)
            	loginBanner = fetchBanner(urlIssueBanner);
            
            showLoginBanner(loginBanner);
            
            connectAndLaunch();
        } else if (src == cancelButton) { // Close button
            System.out.println("Cancel button clicked");
            exitApplication();
        } 
        
        if (src == clearButton) { // Clear history button
            Object[] options = {"OK", "Cancel"};
            int answer = JOptionPane.showOptionDialog(this, "Are you sure you want to clear Launcher's device history?",
                                                      "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                                                      null, options, options[0]);
            if (answer == JOptionPane.OK_OPTION) {
                File propertyFile = new File(deviceInfoFile);

                propertyFile.delete();
                addressBox.removeAllItems();
                savedCredentials.clear();
            }
        }
    }
    
    private void showLoginBanner(String message)
    {
    	if (message == null || message.length() == 0)
    		return;
    	
        JOptionPane.showMessageDialog(this,
                message, 
                "Login Banner", JOptionPane.INFORMATION_MESSAGE);
        
    }
    
    
    public static String fetchBanner(String urlString)
    {
    	
        StringBuffer issueStr = new StringBuffer();
        InputStreamReader in = null;
        BufferedReader issueBuffer = null;
        String returnString = "";
        int maxLen = 100;
        HttpURLConnection httpConn = null;
        
        try {   

        	URL url=new URL(urlString);
        	
        	httpConn=(HttpURLConnection) url.openConnection();
        	
        	httpConn.setDoOutput(true);
        	
        	httpConn.setConnectTimeout(30 * 1000);
        	httpConn.setReadTimeout(30 * 1000);
        	httpConn.setInstanceFollowRedirects(false);

        	in = new InputStreamReader(httpConn.getInputStream());
        	
            issueBuffer = new BufferedReader(in);
           
            String line = null;
            
            // wrap long lines at word boundaries
            while ((line = issueBuffer.readLine()) != null){
            	int searchFrom = maxLen;
            	
            	while (line.length() > searchFrom)
            	{
            		char ch = line.charAt(searchFrom);
            		if (ch == ' ')
            		{
            			issueStr.append(line.substring(0, searchFrom).trim()).append("\n");
            			line = line.substring(searchFrom, line.length()).trim();
            			continue;
            		}
            		String substr = line.substring(0, searchFrom).trim();
            		int p = substr.lastIndexOf(' ');
            		if (p == -1)
            			p = searchFrom;
            		issueStr.append(line.substring(0, p).trim()).append("\n");
            		line = line.substring(p, line.length()).trim();
            	}
            	if (line.length() != 0)
            		issueStr.append(line.trim()).append("\n");
            }
            
            if (issueStr.toString().trim().length() > 0)
            	returnString = issueStr.toString().trim();
        }catch (FileNotFoundException e) {
        	System.out.println("Info: Pre-login banner not supported at " + urlString);
        	if (net.sourceforge.retroweaver.runtime.java.lang.String_.contains(urlString, "login_banner"))
        		lastException = e;
        	return null;
        }catch (Exception e) {
        	if (certTrustError.equals(e.getLocalizedMessage()) || sslTrustError.equals(e.getLocalizedMessage()))
            		System.out.println("The ASA doesn't have a certificate trusted by Java.");
        	else
        		e.printStackTrace();
        	
        	if (net.sourceforge.retroweaver.runtime.java.lang.String_.contains(urlString, "login_banner"))
        		lastException = e;
        	return null;
        }
        finally
        {
            try {
                if (issueBuffer != null)
                    issueBuffer.close();
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return returnString;
    	
    }
    public static String firstExistingPath(String paths[]) throws RuntimeException
    {
      String pathSelected = null;
      for (String path : paths)
             if (new File(path).exists())
             {
                 pathSelected = path;
                 break;
             }
      if (pathSelected == null)
          throw new RuntimeException("Couldn't find javaws");
      return pathSelected;
    }
    public static String findJavawsWindows()
    {
        String[] javawsPaths = new String[] {
                (System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaws.exe"),
                (System.getenv("SYSTEMROOT") + File.separator + "syswow64" + File.separator + "javaws.exe"),
                (System.getenv("SYSTEMROOT") + File.separator + "system32" + File.separator + "javaws.exe"),
                };
            
          return firstExistingPath(javawsPaths);
    }
    
    public static String findJavawsMac()
    {
    String[] javawsPaths = new String[]{
    		"/Library/Internet\\ Plug-Ins/JavaAppletPlugin.plugin/Contents/Home/bin/javaws",
    		"/Library/Application\\ Support/Oracle/Java/javaws",
    		"/usr/bin/javaws"
    };
    return firstExistingPath(javawsPaths);
    }
    
    public static String runCommand (String command) throws Exception
    {
        StringWriter writer = new StringWriter();
        
        Process p = Runtime.getRuntime().exec(command);
        
        InputStream in = p.getInputStream();
        int ch = -1;
        while ((ch = in.read()) != -1)
            writer.write(ch);
        String outString = writer.toString();
        
        // wait for process  
        try {
            p.waitFor();  
        } catch (Throwable  e) {
            System.out.println(e.getMessage());
        }
        if (p.exitValue()==-1)
            throw new Exception("REG QUERY command returned with exit code -1");
        
        return outString;
    }
    
    /**
     * Connect to the device manager. If successful, then create a new window
     * to display the Java application. Otherwise, display error message.
     * Executed on the thread of UI.
     */
    public void connectAndLaunch()
    {
        new SwingWorker() {
            Exception failure = null;
            StackTraceElement[] savedStack = lastException != null ? lastException.getStackTrace() : null;
            
            int connectResult = 0;

            // run in the background thread.
            public Object doInBackground () { 
                try {
                    if (canConnect()) {
                        if (!webStart)
                            connectResult = checkVersion();
                    }
                    else connectResult = -2;
                } catch (Exception e) {
                    failure = e;
                }
                return failure;
            }

            // run on the UI thread after the background thread is finished.
            public void done() {
                if (connectResult == 1)
                {
                    if (ClassUtil.isWindows)
                    {
                        upgradeLauncher();

                    } else {
                        // open the download page of the launcher
                        openMacDownload();
                    }
                } else if (connectResult == -1) {
                    setStatusText("The user cancelled the connect operation.");
                    setControlsEnabled(true);
                } else if (connectResult == -2){
                    if (ClassUtil.isJavaVersionAtLeast(8) && ClassUtil.isUpdateAtLeast(20))
                    {
                        JOptionPane.showMessageDialog(LauncherLoginWindow.this, "Unable to launch device manager from " + deviceUrl, "Error", JOptionPane.ERROR_MESSAGE);
                        setControlsEnabled(true);
                    }
                    else if (lastException != null
                             && net.sourceforge.retroweaver.runtime.java.lang.String_.contains(lastException.getLocalizedMessage(),
                                                                                               "Java couldn't trust Server")
                             && !webStart) {
                
                        final JEditorPane editorPane = new JEditorPane();
                        editorPane.setPreferredSize(new Dimension(500,180));
                        editorPane.setEditable(false);
                        editorPane.setContentType("text/html");
                        editorPane.setText("<html><body>" + certEnrollmentMessage + "</body></html>");
                        
                        editorPane.addHyperlinkListener(new HyperlinkListener() {
                            public void hyperlinkUpdate(HyperlinkEvent e) {
                                if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                                    EventQueue.invokeLater(new Runnable() {
                                        public void run() {
                                            SwingUtilities.getWindowAncestor(editorPane).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                            editorPane.setToolTipText(e.getURL().toExternalForm());
                                        }
                                    });
                                } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                                    EventQueue.invokeLater(new Runnable() {
                                        public void run() {
                                            SwingUtilities.getWindowAncestor(editorPane).setCursor(Cursor.getDefaultCursor());
                                            editorPane.setToolTipText(null);
                                        }
                                    });
                                } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && Desktop.isDesktopSupported()) {
                                    try {
                                        Desktop.getDesktop().browse(e.getURL().toURI());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                        int n = JOptionPane.showConfirmDialog(LauncherLoginWindow.this,
                            new JScrollPane(editorPane),
                            "Certification Error", 
                            JOptionPane.YES_NO_OPTION);
                        if (n == JOptionPane.YES_OPTION) {
                            String appName = ClassUtil.isWindows ? findJavawsWindows() : findJavawsMac();
                            String codeBase = "";
                            
                            if (!deviceUrl.startsWith("https://"))                                
                                codeBase = appName + " -Xnosplash https://" + deviceUrl + "/admin/public/cert.jnlp";
                            else
                                codeBase = appName + " -Xnosplash " + deviceUrl + "/admin/public/cert.jnlp";

                            System.out.println("cmd " + codeBase);
                            try {
                                runCommand(codeBase);
                                rememberCredentials();
                                exitApplication();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else if (n == JOptionPane.NO_OPTION) {
                            JOptionPane.showMessageDialog(LauncherLoginWindow.this,
                                "Please launch ASDM from the browser using Java Web Start.");
                        }
                        setControlsEnabled(true);
                    }else {
                        JOptionPane.showMessageDialog(LauncherLoginWindow.this, "Unable to launch device manager from "+ deviceUrl, "Error", JOptionPane.ERROR_MESSAGE);
                        setControlsEnabled(true);
                    }
                }
                else if (failure != null) {
                    System.out.println("Launcher Version checking failed with " + failure);
                    showLaunchError(failure);
                    setControlsEnabled(true);
                } else {
                    //else launch device manager 
                    String host = "";
                    if (!deviceUrl.startsWith("http"))
                        host = "https://" + deviceUrl + "/" + "admin" + "/";
                    else
                        host = deviceUrl + "/" + "admin" + "/";
                        
                    LoginCredentials fetcher = new LoginCredentials(getUsername(), getPassword());
                    String sgzFileName = "pdm.sgz";
                    SignedFileDownloader sd = new SignedFileDownloader(fetcher, deviceManagerVersion, host, sgzFileName, launchFile);
                    
                    try {
                        if (legacyVersion)
                        {
                            invokeSgzLoader("");
                        }
                        else if (supportsNewLoader())
                        {
                            boolean loadFlag = false;
                            File cacheFile = new File(dataDir + File.separator + deviceManagerVersion + sgzFileName);
                            if (cacheFile.exists())
                            {
                                InputStream in = new FileInputStream(cacheFile);
                                String sha256hex = sha256Hex(in);
                                File cacheSgzFile = new File(cacheDir + File.separator + sha256hex +".sgz");
                                File destSgzFile = new File(dataDir + File.separator +deviceManagerVersion +deviceManagerVersion+sgzFileName);
                                if (cacheSgzFile.exists())
                                {
                                    if (destSgzFile.exists())
                                    {
                                        InputStream is = new FileInputStream(destSgzFile);
                                        String guid = readArchiveId(is);
                                        invokeSgzLoader (guid);
                                        is.close();
                                        loadFlag = true;
                                    }
                                }
                                in.close();
                            }
                            if (!loadFlag)
                            { 
                                if (sd.download()) 
                                {
                                    //Create a path to save the sgz file in cache
                                    File sgzFile = sd.getVerifiedFile();
                                      if (!new File(cacheDir).exists())
                                      {
                                          new File(cacheDir).mkdir();
                                      }   
                                       //copy
                                    FileInputStream fIn = new FileInputStream(sgzFile);
                                    String sgzValidateGuid = readArchiveId(fIn);
                                    fIn.close();
                                   Files.copy(Paths.get(sgzFile.getAbsolutePath()),  Paths.get(cacheDir + File.separator + sgzValidateGuid+".sgz"), 
                                             StandardCopyOption.REPLACE_EXISTING );
                                    // Invoke Loader
                                   invokeSgzLoader(sgzValidateGuid);
                                   
                                   // Copy the sgz file to cache for later use after retrieving the ID.
                                   fIn = new FileInputStream(new File(dataDir + File.separator + deviceManagerVersion +"pdm.sgz"));                             
                                   String sha256hex = sha256Hex(fIn);                              
                                   Files.copy(Paths.get(dataDir + File.separator + deviceManagerVersion +"pdm.sgz"),  
                                             Paths.get(cacheDir + File.separator + sha256hex +".sgz"), 
                                             StandardCopyOption.REPLACE_EXISTING );  
                                   fIn.close();
                                } 
                                else 
                                {
                                    System.out.println("Unable to validate the certificate of pdm.sgz file.");
                                    JOptionPane.showMessageDialog(LauncherLoginWindow.this, "Unable to launch device manager from "+ deviceUrl, "Error", JOptionPane.ERROR_MESSAGE);
                                    setControlsEnabled(true);
                                }
                            }
                    }
                      else 
                      {
                          System.out.println("Unable to validate the certificate of pdm.sgz file.");
                          JOptionPane.showMessageDialog(LauncherLoginWindow.this, "Unable to launch device manager from "+ deviceUrl, "Error", JOptionPane.ERROR_MESSAGE);
                          setControlsEnabled(true);
                      } 
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        System.out.println("Unable to validate the certificate of pdm.sgz file.");
                        JOptionPane.showMessageDialog(LauncherLoginWindow.this, "Unable to launch device manager from "+ deviceUrl, "Error", JOptionPane.ERROR_MESSAGE);
                        setControlsEnabled(true);
                    }
                }
            }
        // end of anonymous inner class
        }.execute();
    }
    

       
    //Generate sha256 hex code from the file
    private String sha256Hex(InputStream in)
    {
        StringBuffer sb = new StringBuffer();
        byte[] b = new byte[1024];
        int len;
        try
        {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            while ((len = in.read(b)) != -1)
            {
                md.update(b,0,len);
            }

            final byte[] sha256hash = md.digest();
            for ( final byte element : sha256hash )
            {
                sb.append(Integer.toString((element & 0xff) + 0x100, 16).substring(1));
            }
             return sb.toString();       
        }catch (NoSuchAlgorithmException nsae)
        {
            nsae.printStackTrace();
        }catch (IOException ie)
        {
            ie.printStackTrace();
        }
        return sb.toString();
    }
    
   //Read the first 17 bytes of an sgz archive and return the first 16 of them as a hex id.
   private String readArchiveId(InputStream in)
   {
       try {
           byte[] data = new byte[1024];
           if (in.read(data, 0, 17) != 17)
               return null;

           byte c[] = new byte[16];

           System.arraycopy(data, 0, c, 0, 16);

           return toHex(c);
       } catch (Exception ex) {
           ex.printStackTrace();
           return null;
       }
   }
   
   /** Convert the subarray starting at offset of specified length to hex string. */
   private String toHexRange(byte[] n, int offset, int len)
   {
       StringBuffer buf = new StringBuffer();
       for (int i = 0; i < len; i++) {
           buf.append(toHexByte(n[offset + i]));
       }
       return buf.toString();
   }
   /** Convert byte array to hex string. */
   private String toHex(byte[] n)
   {
       return n == null ? null : toHexRange(n, 0, n.length);
   }
//Converts a byte to a two-digit hex string.
   private String toHexByte(int n)
   {
       return Integer.toHexString((n >> 4) & 0xF) + Integer.toHexString(n & 0xF);
   }
   
   
   /*Whether the local launcher version supports the new loader.*/
    private boolean supportsNewLoader()
    {
      float launcherMajorVer = Float.parseFloat(launcherVersion.substring(0, 3));
      int launcherMinorVer = Integer.parseInt(launcherVersion.substring(4,launcherVersion.length()));
        if ((launcherMajorVer == 1.9f && launcherMinorVer >= 5) || launcherMajorVer > 1.9f) 
        {
          legacyVersion = false;
          return true;
        }
    return false;
    }
    
    private void invokeSgzLoader(String sgzFileName)
    {
        System.out.println("invoking SGZ Loader..");
    
        List args = new ArrayList();
        
        args.add("-codebase=" + codeBase);
        args.add("-sgzTarget=" + sgzTargetClass);
        args.add("-dynApplet=" + System.getProperty("dynApplet", defaultApplet));
        args.add("-dynArchives=" + System.getProperty("dynArchives", defaultArchive));
        args.add("-errorUrl=error.html");
        args.add("-cacheDir=" + cacheDir);
        args.add("-appMode=true");
        args.add("-username=" + Base64Codec.encodeString(loginUser));
        args.add("-password=" + Base64Codec.encodeString(loginPassword));
        args.add("-sgzFileName=" + sgzFileName);
        int debugIndex;
        if (urlQuery != null && (debugIndex = urlQuery.indexOf("debug")) != -1)
        {
            int nextParamIndex = urlQuery.indexOf('&', debugIndex);
            if (nextParamIndex == -1)
                args.add("-debug" + urlQuery.substring(debugIndex + 5));
            else
                args.add("-debug" + urlQuery.substring(debugIndex + 5, nextParamIndex));
            args.add("-verbose=true");
        }
        if (urlQuery != null && urlQuery.indexOf("force") != -1)
            args.add("-force=true");
        if (urlQuery != null && urlQuery.indexOf("ccoupgrade") != -1)
            args.add("-ccoupgrade=true");
        if (urlQuery != null && urlQuery.indexOf("traceLoading") != -1)
            args.add("-traceLoading=true");
        
        System.out.println("Cache location = " + cacheDir);
        String[] sgzLoaderArgs = new String[args.size()];
        
        args.toArray(sgzLoaderArgs);

        try {
            Loader.main(sgzLoaderArgs);
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(LauncherLoginWindow.this,
                exception.getMessage(), 
                "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void showLaunchError(Exception failure)
    {
        if (failure != null) {
            setStatusText("");
            String errMsg = describeError(failure, deviceUrl); 
            if (errMsg != null) {
                JOptionPane.showMessageDialog(this,
                    "Unable to launch ASDM-IDM from " + deviceUrl + ":\n" + errMsg,
                    "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private String describeError(Exception failure, String deviceUrl)
    {
        String message = null;
           
        if (failure instanceof UnknownHostException)
            message = "Host " + deviceUrl + " is unknown.";
        else if (failure instanceof ConnectException)
            message = "Connection timed out.";
        else if (failure.getCause() instanceof CertificateException) {
            CertificateException cert = (CertificateException)failure.getCause();
            if (cert.getMessage().indexOf("couldn't trust Server") != -1)
                message = null;
            else
                message = cert.getMessage();
        }
        else if (failure instanceof IOException && failure.getMessage().startsWith("Server returned HTTP response code: 401"))
            message = "Authentication failed.";
        else
            message = failure.getMessage();
        
        return message;
    }

    private int checkDmVersion() throws Exception
    {
        deviceManagerVersion = System.getProperty("applicationVer", deviceManagerVersion);
    
        setStatusText("Checking the launcher version compatibility...");
        
        if (deviceManagerVersion == null)
            throw new IllegalAccessException("Unable to read Device Manager version from device.");

        float dmMajorVer = 0.0f;

        try {
            dmMajorVer = Float.parseFloat(deviceManagerVersion.substring(0, 3));
        } catch (Exception e) {
            System.out.println("Error in finding major DM version; version str="+ deviceManagerVersion);
        }
        
        if (dmMajorVer < 5.0f)
            throw new IllegalAccessException( "Device " + deviceUrl + " uses PDM "+ deviceManagerVersion
                                                 + "as its device manager.\nASDM Launcher supports ASDM 5.0 or higher only.");

        return 0;
    }

    private void openMacDownload() {
        // open browser and close launcher
        try {
            Desktop desktop = java.awt.Desktop.getDesktop();
            URI uri;
            if (!deviceUrl.startsWith("https://"))
                uri = new URI("https://" + deviceUrl + "/admin/dm-launcher.dmg");
            else
                uri = new URI(deviceUrl + "/admin/dm-launcher.dmg");
            desktop.browse(uri);
        } catch (Exception ex) {
            System.out.println("Launcher download process failed with " + ex);
            showLaunchError(ex);
            setControlsEnabled(true);
            return;
        }
        rememberCredentials();
        exitApplication();
    }

    private void upgradeLauncher() {
        new SwingWorker() {
            Exception upgradeError = null;
            
            // run in the background thread.
            public Object doInBackground() {
                try {
                    downloadInstaller(codeBase + installerName);
                } catch (Exception ex) {
                    upgradeError = ex;
                }
                return upgradeError;
            }

            // run on the UI thread after the background thread is finished.
            public void done() {
                if (upgradeError != null) {
                    System.out.println("Launcher upgrade process failed with " + upgradeError);
                    showLaunchError(upgradeError);
                    setControlsEnabled(true);
                } else {
                    rememberCredentials();
                    exitApplication();
                }
            }
        }.execute();
    }
  
    private void downloadInstaller(String inUrl) throws Exception
    {
        //
        // Download the installer from the code base as dm-install-tmp.msi
        // into the cache directory.
        //
    
        File outFile = new File(cacheDir + "/dm-install-tmp.msi");

        FileOutputStream fs = null;
        DataInputStream in = null;
        DataOutputStream os = null;
        try {
            setStatusText("Upgrading to the latest Launcher.  Please wait...");
            outFile.getParentFile().mkdirs();
            fs = new FileOutputStream(outFile);
      
            URL src = new URL(inUrl);

            InputStream inputStream = null;
            System.out.println("Upgrading launcher program; src=" + src + " local file=" + outFile.getAbsolutePath());

            if(launchMode == ASDM_MODE)
                inputStream = new LoginCredentials(getUsername(), getPassword()).openStream(src);
            else
                inputStream = SslConfigurator.openAuthenticatedStream(src, getUsername(), getPassword());
            
            if( inputStream == null )
                throw new IOException("Error. Not able to upgrade Launcher.");

            setStatusText("Downloading latest Launcher...");
            
            if (!progressBar.isVisible())
            {            
                progressBar.setVisible(true);
                
                if (launcherSize == 0)
                { 
                    progressBar.setIndeterminate(true);
                    progressBar.setStringPainted(false);
                }
                else
                {
                    progressBar.setIndeterminate(false);
                    progressBar.setStringPainted(false);
                }
            }

            in = new DataInputStream(inputStream);
            os = new DataOutputStream(fs);
            byte[] bytes = new byte[1024];
            int readLen = 0;
            int totalLen = 0;
            while ((readLen = in.read(bytes, 0, bytes.length)) != -1) {
                os.write(bytes, 0, readLen);
                totalLen += readLen;
                if (launcherSize != 0)
                    progressBar.setValue(totalLen * 100/ launcherSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null)
                    in.close();
                if (os != null)
                    os.close();
                if (fs !=null)
                    fs.close();
            } catch (IOException e) {
            }
            in = null;
            os = null;
            fs = null;
        }    
        
        //
        // Run the downloaded installer.
        //
        setStatusText("Starting the Launcher installation program...");
        
        String cmd = "msiexec /I \"" + outFile.getAbsolutePath() + "\"";
        System.out.println("Execing the install program; cmd=" + cmd);
        
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            System.out.println("Not able to exec the pgm " + installerName);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Get the major version from the specified formatted version string.
     * For example:
     * major version of "5.1(3)"=5.1, "4.1(27)"=4.1, "1.0(2)"=1.0
     */ 
    private float parseMajorVersion(String version)
    {
        if (version == null) return 0.0f;
    
        float dmMajorVer = 0.0f;
        try {
            dmMajorVer = Float.parseFloat(version.substring(0, 3));
        } catch (Exception e) {
            System.out.println("Error in finding major version; version str="+ version);
        }
        return dmMajorVer;
    }

    /**
     * Get the minor version from the specified formatted version string.
     * For example:
     * minor version of "5.1(3)"=3, "4.1(27)"=27, "1.0(2)" = 2
     */ 
    private int parseMinorVersion(String version)
    {
        if (version == null) return 0;  
        int minorVer = 0;
        try {
            minorVer = Integer.parseInt(version.substring(4, version.length()));
        } catch (Exception e) {
            System.out.println("Error in finding minor version; version str="+ version);
        }
        return minorVer;
    }

    private String formatVersion(String version)
    {
        return parseMajorVersion(version) + "(" + parseMinorVersion(version) + ")";
    }

    public void itemStateChanged(ItemEvent e)
    {
        Object src = e.getSource();
        
        if (src == addressBox) {
            String key = LauncherUtils.unbracketIpv6(getDeviceAddress());
            if (key.length() > 0) {
                String userName = (String)savedCredentials.get(key);
                
                usernameField.setText(userName);
                rememberCheckBox.setSelected(userName != null && !userName.equals(""));
                passwordField.setText("");
            } else {
                usernameField.setText("");
                rememberCheckBox.setSelected(false);
            }
        } else if (src == demoCheckBox) {
            // demo mode: the demo panel, or the notice when no demo software is installed
            boolean demo = demoCheckBox.isSelected();
            setFieldsEnabled(!demo);
            demoNoticePane.setVisible(demo && !demoPanel.hasVersions());
            setLoginVisible(demo && demoPanel.hasVersions());
        }
    }

    public void keyPressed(KeyEvent e) 
    {
    }
    public void keyReleased(KeyEvent e) 
    {
    }
    public void keyTyped(KeyEvent event)
    {
        if (event.getSource() == usernameField)
            rememberCheckBox.setSelected(false);
        
        if (event.getKeyChar() == '\n')
            actionPerformed(new ActionEvent(okButton, 0, "OK"));
    }
    public void focusGained(FocusEvent event)
    {
        if (event.getSource() == usernameField) {
            usernameField.selectAll();
        } else if (event.getSource() == passwordField) {
            passwordField.selectAll();
        }
    }
    public void focusLost(FocusEvent event)
    {
    }
    /**
     * Invoked when a window has been closed as the result
     * of calling dispose on the window.
     */
    public void windowClosed(WindowEvent e) 
    {
    }
    /**
     * Invoked when a window is changed from a normal to a
     * minimized state. For many platforms, a minimized window
     * is displayed as the icon specified in the window's
     * iconImage property.
     */
    public void windowIconified(WindowEvent e) 
    {
    }
    /**
     * Invoked the first time a window is made visible.
     */
    public void windowOpened(WindowEvent e) 
    {
    }
    /**
     * Invoked when the user attempts to close the window
     * from the window's system menu.  If the program does not
     * explicitly hide or dispose the window while processing
     * this event, the window close operation will be cancelled.
     */
    public void windowClosing(WindowEvent e)
    {
        exitApplication();
    }
/**
 * Invoked when a window is changed from a minimized
 * to a normal state.
 */
    public void windowDeiconified(WindowEvent e) 
    {
    }

    /**
     * Invoked when the Window is set to be the active Window. Only a Frame or
     * a Dialog can be the active Window. The native windowing system may
     * denote the active Window or its children with special decorations, such
     * as a highlighted title bar. The active Window is always either the
     * focused Window, or the first Frame or Dialog that is an owner of the
     * focused Window.
     */
    public void windowActivated(WindowEvent e)
    {
    }

    /**
     * Invoked when a Window is no longer the active Window. Only a Frame or a
     * Dialog can be the active Window. The native windowing system may denote
     * the active Window or its children with special decorations, such as a
     * highlighted title bar. The active Window is always either the focused
     * Window, or the first Frame or Dialog that is an owner of the focused
     * Window.
     */
    public void windowDeactivated(WindowEvent e)
    {
    }

    /**
     * Inform user if login failed.
     */
    public void onLoginFailed()
    {
        setStatusText("Invalid username or password.  Please try again.");
        setControlsEnabled(true);
    }

    /**
     * fill username and password
     */
    public void fillCredentials(PasswordAuthentication p)
    {
        usernameField.setText(p.getUserName());
        passwordField.setText(String.valueOf(p.getPassword()));
    }
    
    /**
     * Terminate.
     */
    private void exitApplication()
    {
        System.out.println("Closing the login window app.");
        setVisible(false);
        logApplicationEnd();
        
        System.exit(0);
    }

    /**
     * hide the login form window before launching app
     */
    public static void hideLoginWindow()
    {
        System.out.println("Hiding the login window");
        instance.setVisible(false);
    
    }

    /**
     * Set the controls to be either enabled or disabled.
     */
    void setControlsEnabled(boolean isEnabled)
    {
        setCursor(Cursor.getPredefinedCursor(isEnabled ? Cursor.DEFAULT_CURSOR
                                                       : Cursor.WAIT_CURSOR));
        okButton.setEnabled(isEnabled);
        cancelButton.setEnabled(isEnabled);
        addressBox.setEditable(isEnabled);
        usernameField.setEditable(isEnabled);
        passwordField.setEditable(isEnabled);
        addressBox.setEnabled(isEnabled);
        usernameField.setEnabled(isEnabled);
        passwordField.setEnabled(isEnabled);
        clearButton.setEnabled(isEnabled);
    }
  
    private boolean canConnect()
    {
        return prepareConnection();
    }

    private String getDeviceAddress()
    {
        String rawAddress = webStart ? webStartUrl : addressBox.getAddressText()
                                                               .trim();
        // expand the host part of the address if needed
        String host = LauncherUtils.extractHost(rawAddress);
        if (LauncherUtils.isIpv6Address(host)) {
            String expandedHost = LauncherUtils.bracketIpv6(host);
            rawAddress = net.sourceforge.retroweaver.runtime.java.lang.String_.replace(rawAddress, host, expandedHost);
        }
        return rawAddress;
    }

    private String getUsername()
    {
        return credentials != null ? credentials.getUserName() : null;
    }

    private String getPassword()
    {
        return credentials != null ? String.valueOf(credentials.getPassword())
                                   : null;
    }

    PasswordAuthentication getCredentials()
    {
        return credentials;
    }

    /**
     * Sets the text to show in the login window.
     */
    private void setStatusText(String statusText)
    {
        errorLabel.setText(statusText);
    }

    /**
     * Sets the fields in the login window to be enabled or disabled.
     */
    public void setFieldsEnabled(boolean isEnabled)
    {
        passwordField.setEnabled(isEnabled);
        usernameField.setEnabled(isEnabled);
        addressBox.setEnabled(isEnabled);
        clearButton.setEnabled(isEnabled);
        passwordField.setEditable(isEnabled);
        usernameField.setEditable(isEnabled);
        addressBox.setEditable(isEnabled);
    }

    public void setLoginVisible(boolean visible)
    {
        demoPanel.setVisible(visible);
        pack();
    }
    
    /**
     * Parse command line arguments
     * @param arguments to parse
     * @return installer path if specified, else null
     */
    private static String parseArgs(String[] arguments)
    {
        String installerPath = null;
        
        if (arguments != null) {
            if (arguments.length >= 2 && arguments[0].equalsIgnoreCase("/install")) { // pass in installer path 
                installerPath = arguments[1];
            } else if(arguments.length >= 1 && arguments[0].equalsIgnoreCase("/auto-connect")) { // called from cli
                if(arguments.length >= 2) {
                    autoConnect = true;
                } else {
                    // print usage 
                    System.out.println("Usage : asdm-launcher.exe /auto-connect <ip_address>  [-nousername|-username <username>] [-nopassoword|-password <password>]");
                }
            } else if(arguments.length >= 2 && arguments[0].equalsIgnoreCase("/webstart")) {
                webStart = true;
                webStartUrl = arguments[1];
                if (arguments.length >= 3)
                {
                    String[] sysProps = new String[arguments.length - 2];
                    System.arraycopy(arguments, 2, sysProps, 0, arguments.length - 2);
                    applySystemProperties(sysProps);
                }
            }
        }
    
        return installerPath;
    }
    
    private static void applySystemProperties(String[] arguments)
    {
        String property, value;
        String[] toks;
        for (int i = 0; i < arguments.length; i++)
        {
            toks = arguments[i].split(keyValueSeparator);
            property = toks[0];
            value = toks.length > 1 ? toks[1] : "";
            
            assert toks.length <= 2;        //an unspecified value should not have another = sign
            if (isForwardedArg(property))
            {
                System.setProperty(property.substring(1), value);
                System.out.println(property.substring(1) + " = " + value);
            }
        }
    
    
    }
    private static boolean isForwardedArg(String k)
    {
        for (int i = 0; i < forwardedArgs.length; i++)
            if (forwardedArgs[i].equals(k))
                return true;
        return false;
    }
    
    /**
     * automatically login when called from CLI
     * @param args passed to ASDM Launcher
     */
    private static void autoLogin(String[] args) {
        String ipAddr  = "";
        
        if (args[1] != null && args[1].length() > 0) 
            ipAddr  = args[1];

        String username = "";
        String password = "";
        
        // parse rest of the arguments if any
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-password")) {
                i++;
                password = args[i];
            } else if (args[i].equalsIgnoreCase("-nopassword")) {
                password = "";
            } else if (args[i].equalsIgnoreCase("-username")) {
                i++;
                username = args[i];
            } else if (args[i].equalsIgnoreCase("-nousername")) {
                username = "";
            } 
        }
        
        instance.addressBox.addressEditor.setItem(ipAddr); 
        instance.usernameField.setText(username);
        instance.passwordField.setText(password);
        ActionEvent evt = new ActionEvent(instance.okButton, 1, "OK");
        instance.actionPerformed(evt);
    }
    
    private boolean probeIdm() {
        String jnlpUrl = "";
        String versionUrl = "";

        if (!deviceUrl.startsWith("http:") && !deviceUrl.startsWith("https:"))
        {
            jnlpUrl = "https://" + deviceUrl + "/idm/idm.jnlp/";
            versionUrl = "https://" + deviceUrl + "/protected/idm/idmversion.html";
        }
        else
        {
            jnlpUrl = deviceUrl + "/idm/idm.jnlp/";
            versionUrl = deviceUrl + "/protected/idm/idmversion.html";
        }
        System.out.println("Trying for IDM. url=" + jnlpUrl);      
        
        InputStream inputStream = null;
        
        try {
            inputStream = SslConfigurator.openAuthenticatedStream(new URL(jnlpUrl), null, null);
            loadXmlProperties(inputStream);
            
            codeBase = System.getProperty("codebase");
            if (codeBase == null)
                throw new FileNotFoundException();
            launchMode = IDM_MODE;
            cacheDir = System.getProperty("user.home") + File.separator + System.getProperty("applicationDir", ".idm") + File.separator + "cache";
            cacheDir = cacheDir.replace('\\', '/');                                          
            serverLauncherVersion = System.getProperty("launcher.version");
            String size = System.getProperty("launcher.size", "");
            installerName = System.getProperty("launcher.file");
            System.out.println("Server Launcher Version = " + serverLauncherVersion + ", size = " + size + " bytes");
            try {
                launcherSize = Integer.parseInt(size);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            System.out.println("Not IDM.");
            return false;
        } catch (Exception e) {
            if (certTrustError.equals(e.getLocalizedMessage()) || sslTrustError.equals(e.getLocalizedMessage()))
                System.out.println("The ASA doesn't have a certificate trusted by Java.");
            else
                e.printStackTrace();
            
            return false;
        }
        
        try {
            LoginCredentials fetcher = new LoginCredentials(getUsername(), getPassword());
    
            inputStream = fetcher.openStream(new URL(versionUrl));
        } catch (Exception e) {
            System.out.println("Error accessing idm version url: " + e.getMessage());
            
            return true;
        }
        finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ex) { }
        }

        return true;
    }

    private boolean prepareConnection()
    {
        String host = "";
        if (deviceUrl.startsWith("http"))
        {
            int queryIndex = deviceUrl.indexOf("?");
            if (queryIndex != -1)
            {
                urlQuery = deviceUrl.substring(queryIndex+1, deviceUrl.length());
                deviceUrl = deviceUrl.substring(0,queryIndex);
            }
    
            host = deviceUrl + "/" + "admin" + "/";
        }
        else
            host = "https://" + deviceUrl + "/" + "admin" + "/";
        
        boolean connectSuccessful = probeAsdm(host);

        if (connectSuccessful) {
            launchMode = ASDM_MODE;
            codeBase = host;
            setTitle("Northwind ASDM Launcher");
        } else
            return false;
    
        return true;
    }
    private int checkLauncherUpgrade()
    {
        int ret = 0;
        
        if (launcherVersion != null && serverLauncherVersion != null) {
        
            float launcherMajorVer = parseMajorVersion(launcherVersion);
            float serverLauncherMajorVer = parseMajorVersion(serverLauncherVersion);
            int launcherMinorVer = parseMinorVersion(launcherVersion);
            int serverLauncherMinorVer = parseMinorVersion(serverLauncherVersion);
            if (serverLauncherMajorVer > launcherMajorVer ||
                serverLauncherMajorVer == launcherMajorVer 
                && serverLauncherMinorVer > launcherMinorVer) {
            
                //
                // prompt user if there is a newer version of
                // launcher available.
                //
                String upgradeCommand = ClassUtil.isWindows ? "Upgrade Now" : "Download Now";
                Object options[] = { upgradeCommand, "Cancel" };
                setStatusText("A newer version of Launcher is available.");

                int result = JOptionPane.showOptionDialog(this,
                    newerVersionMessage+"\n"+(ClassUtil.isWindows ? upgradeInstruction : downloadInstruction),
                    "Upgrade Available", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null, options,
                    options[0]);

                if (result == JOptionPane.YES_OPTION) {
                    // download latest Launcher
                    System.out.println("User selected upgrade option.");
                    
                    // Retrieve the installer from the Launcher code base.
                    return 1; // command to upgrade launcher
                } else if (result == JOptionPane.NO_OPTION) {
                    System.out.println("The user cancelled the connect operation.");
                    return -1; // command to cancel
                }
            } else {
                System.out.println("Launcher version checking is successful.");
                setStatusText("Checking the launcher version compatibility...done");
            }
        }
    
        return ret;
    }
    /* checkVersion */
    private int checkVersion() throws Exception
    {
        if (launchMode == ASDM_MODE) {
            try {
                checkDmVersion();
            } catch (Exception ex) {
                throw ex;
            }
        } else if (launchMode == IDM_MODE) {
            // nothing to check for IDM
        }

        return checkLauncherUpgrade();
    }
    private void loadXmlProperties(InputStream jnlpContent) throws Exception
    {
        Document doc = null;
        NodeList nl = null;
        DocumentBuilder db = null;
        
        
        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
        df.setIgnoringElementContentWhitespace(true);
        // do not resolve external entities or DTDs
        df.setFeature("http://xml.org/sax/features/external-general-entities", false);
        df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        df.setExpandEntityReferences(false);
        
        db = df.newDocumentBuilder();
        doc = db.parse(jnlpContent);
        System.out.println("XML file parsed");
        if (doc != null) {
            Element root = doc.getDocumentElement();
            nl = root.getElementsByTagName("property");
            if (nl != null && nl.getLength() > 0) {
                Element el = null;
                for (int i = 0; i < nl.getLength(); i++) {
                    el = (Element)nl.item(i);
                    System.setProperty(el.getAttribute("name"), el.getAttribute("value"));
                }
            }
        }
    }

    private boolean probeAsdm(String host)
    {
        System.out.println("Trying for ASDM Version file; url = "+host);

        LoginCredentials fetcher = new LoginCredentials(getUsername(), getPassword());
        InputStream inputStream = null;
        boolean toConfirm = false;
        try {
            Properties props = new Properties();  
            if (supportsNewLoader())
            {
                SignedFileDownloader sd = new SignedFileDownloader(fetcher, "195", host, "version.prop", launchFile);
                if (sd.download()) 
                {
                    FileInputStream versionFile = new FileInputStream(sd.getVerifiedFile());
                    props.load(versionFile);
                    versionFile.close();
                    return readServerVersion(props);
                }
                else
                {
                    props = downloadVersionFile(host, inputStream, props, fetcher);
                }
                
            }else
            {
                props = downloadVersionFile(host, inputStream, props, fetcher);
            }
            serverLauncherVersion = props.getProperty("launcher.version");
            float serverMajorVer = Float.parseFloat(serverLauncherVersion.substring(0, 3));
            int serverMinorVer = Integer.parseInt(serverLauncherVersion.substring(4,serverLauncherVersion.length()));
            if((serverMajorVer == 1.9f && serverMinorVer <= 4) ||  serverMajorVer < 1.9f)
            {
                int n = JOptionPane.showConfirmDialog(LauncherLoginWindow.this, 
                    "You are running a version of ASDM that does not include important security fixes. \nPlease upgrade to 7.18(1.152) or later. \n\n Do you still want to continue?" ,
                    "INFO", JOptionPane.YES_NO_OPTION);
                
                if (n == JOptionPane.NO_OPTION)
                    System.exit(-1);
                else {
                    legacyVersion = true;
                    toConfirm = readServerVersion(props);
                }
            }
            else
            {
                System.out.println("Unable to read the version file.");
                return false;
            }
        } catch (FileNotFoundException e) {
            System.out.println("No version file found");
            return false;
        } catch (Exception ex) {
            if (certTrustError.equals(ex.getLocalizedMessage()) || sslTrustError.equals(ex.getLocalizedMessage()))
                System.out.println("The ASA doesn't have a certificate trusted by Java.");
            else
                ex.printStackTrace();
            
            return false;
        }
        return toConfirm;
    }
    
    private boolean readServerVersion(Properties props)
    {
        deviceManagerVersion = props.getProperty("asdm.version");
        
        serverLauncherVersion = props.getProperty("launcher.version");
        String size = props.getProperty("launcher.size", "");
        System.out.println("Server Version = " + deviceManagerVersion);
        System.out.println("Server Launcher Version = " + serverLauncherVersion + ", size = " + size + " bytes");
        
        try {
            launcherSize = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private Properties downloadVersionFile(String host, InputStream inputStream, Properties props, LoginCredentials fetcher) throws Exception
    {      
        URL src = new URL(host + "version.prop");
        inputStream = fetcher.openStream(src);
        props.load(inputStream);
                
        if(inputStream != null)
            inputStream.close();
                
        return props;
    }
    
    static class DemoNoticePane extends JEditorPane
    {
        String demoText = "Demo software is not installed. Please install demo software from\n <html><head></head><body><a href=\"http://www.northwind.example/pcgi-bin/tablebuild.pl/asa\">http://www.northwind.example/pcgi-bin/tablebuild.pl/asa</a></body></html>";

        public DemoNoticePane()
        {
            setContentType("text/html");
            setOpaque(false);
            setText(demoText);
            setEditable(false);
            addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    try { 
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://www.northwind.example/pcgi-bin/tablebuild.pl/asa "); 
                    } catch ( Exception ee ) { 
                        ee.printStackTrace(); 
                    }
                }
                public void mouseReleased(MouseEvent e){}
                public void mousePressed(MouseEvent e) {}
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
                    });         
        }
    }  
}

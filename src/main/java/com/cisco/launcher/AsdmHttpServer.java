package com.cisco.launcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.Timer;

/**
 * This class is the only thread that listens to the server socket. When
 * a new request arrives, it creates a thread that handles it based on the
 * context of the request (it starts with transaction-server, asdm_handler,
 * ...)
 * 
 */
public class AsdmHttpServer extends Thread {
    
    private ServerSocket serverSocket;
    private String allowedAddress;
    /**
     * Starting port for the search in bindServerSocket, which overwrites it with the port actually
     * bound; getPort reports that value.
     */
    private int port = 55000;
    private String context = "";
    
    /**
     * Requests between acceptance and the return of handleRequest. Guarded by the lock on this
     * server object.
     */
    private int activeRequests = 0;
    private static final int MAX_ACTIVE_REQUESTS = 5;
    private static final String SERVER_HEADER = "ASDM_DEMO_HTTPD 1.0";
    
    
    /**
     * Static, so every instance shares it. While empty, config paths are used unchanged.
     */
    public static String baseDir = "";
    /**
     * Reads LauncherLoginWindow.demoDir when the server object is constructed, so a later change
     * to demoDir does not affect this instance.
     */
    public String docRoot = LauncherLoginWindow.demoDir + "/";

    private static final String TRANSACTION_SERVER_PATH = "transaction-server";
    private AsdmHandlerSession handlerSession;
    private AsdmLoggingSession loggingSession;
    private MonitoringLinkSession monitoringLink;
    private CyclicBytesReader secLogLink;
    private TransactionServerHandler transactionServer = null;
    
    private static final boolean DEBUG = false;

    /**
     * With the default start port, the search covers 55000 through 59999.
     */
    private final int PORT_RANGE = 5000;
    
    private boolean decodeUrls = true;
    
    private static final String ASDM_HANDLER_PATH = "asdm_handler";
    private static final String ASDM_LOGGING_PATH = "asdm_logging";
    private static final String PACKET_TRACER_CMD = "exec/packet-tracer";
    private static final String ALTERNATE_ENTRY_PAGE = "alternateEntry.jsp";
    private static final String INDEX_PAGE = "index2a.htm";

    public static final String MONITORING_LINK = "monitoringlink";
    public static final String SECLOG_LINK = "secloglink"; 
    
    /**
     * Last context name parsed from a handler or logging request. It is shared by both sessions
     * and read by mapCommand.
     */
    private String contextName = "";
    
    /**
     * Keys are file extensions, or whole dotless names as used by getMimeType.
     */
    private static final Hashtable MIME_TYPES = new Hashtable();

    static {
        MIME_TYPES.put("class", "application/octet-stream");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("sgz", "");
        MIME_TYPES.put(ASDM_HANDLER_PATH, "text/plain");
        MIME_TYPES.put(ASDM_LOGGING_PATH, "text/plain");
        MIME_TYPES.put(SECLOG_LINK, "text/plain");
        MIME_TYPES.put(MONITORING_LINK, "text/plain");
        MIME_TYPES.put(INDEX_PAGE, "text/html");
        MIME_TYPES.put("js", "text/plain");
    }

    
    /**
     * Binds the server socket, accepts local connections only and starts
     * the listening thread.
     */
    public void startServer() {
        
        // Binds before start so that run finds serverSocket already set.
        bindServerSocket();
        
        allowedAddress = "127.0.0.1";               // Local connections only...
        start();
        
        // The context is appended only here, so setContext has an effect only before startServer.
        // For example, context "x" gives demoDir + "/x/".
        docRoot += context + "/";
    }
    public int getPort() {
        return port;
    }
    
    /**
     * Set directory containing config files.
     */
    public void setBaseDir(String dir) {
        // Adds a trailing slash, so setBaseDir("cfg") gives "cfg/". The field is static, so every
        // server instance sees the change.
        baseDir = dir + "/";
    }
    
    public void setContext(String context) {
        this.context = context;
    }
    
    public void setDocRoot(String docRoot) {
        this.docRoot = docRoot;
    }
    
    public String getDocRoot() {
        return docRoot;
    }

    public void setDecodeUrls(boolean decodeUrls) {
        this.decodeUrls = decodeUrls;
    }

    public void run() {

        try {
            for (;;) {
                final Socket isock;
                try {
                    isock = serverSocket.accept();
                } catch (IOException e) {
                    continue; // a failed accept ends no more than this connection
                }
                
                String remoteAddress = isock.getInetAddress().getHostAddress();
        
                if (!remoteAddress.equals(allowedAddress)) {
                    System.out
                            .println("*** rejecting request from "+remoteAddress);
                    isock.close();
                    continue;
                }
                
                // Reject if we're too busy. A request counts from here, before its thread starts.
                boolean busy;
                // The check and the increment happen under one lock, so a worker's decrement
                // cannot land between them.
                synchronized (this) {
                    busy = activeRequests >= MAX_ACTIVE_REQUESTS;
                    if (!busy) {
                        ++activeRequests;
                    }
                }
                if (busy) {

                    String response = "HTTP/1.0 503 Service unavailable\r\n" + 
                        "Server: " + SERVER_HEADER + "\r\n" + 
                        "Connection: close\r\n\r\n" + 
                        "Server overloaded. Please try again later.\r\n";
                    try {
                        isock.getOutputStream().write(response.getBytes());
                        isock.shutdownOutput();
                    } catch (IOException e) {
                        // the client has gone
                    }
                    isock.close();
                    continue;
                }
                
                // The count is released only after handleRequest returns. Streaming sessions
                // return right after attaching, so their open sockets no longer count toward the
                // five.
                Thread doit = new Thread("ASDMHttpServer") {

                    public void run() {

                        handleRequest(isock);
                        
                        synchronized (AsdmHttpServer.this) {
                            --activeRequests;
                        }
                    }
                };
                doit.start();
            }
        } catch (Exception e) {
            // bail out on any socket error
        }
    }
    
    /**
     * Reads the request header lines and dispatches the request by its path.
     */
    private void handleRequest(Socket socket) {
        try {
            InputStream is = socket.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String request = null;
            String cmd = null;
            
            for (;;) {
                request = br.readLine();
                // A blank line or end of stream ends the header. If no GET line was seen, cmd
                // stays null and nothing is sent.
                if (request == null || request.length() < 1) {
                    break;
                }
                int index;
                // Example: "GET /index2a.htm HTTP/1.1" gives cmd "index2a.htm". lastIndexOf finds
                // the final " HTTP/", so spaces earlier in the path are kept.
                if (request.startsWith("GET /") && (index = request.lastIndexOf(" HTTP/")) > -1) {
                    cmd = request.substring(5, index);
                } else if ((request.startsWith("GET http://") || request.startsWith("GET https://")) 
                            && (index = request.lastIndexOf(" HTTP/")) > -1) {
                    // Offset 4 keeps the whole absolute URL. The remote body is copied to the
                    // client with no status line from this server.
                    String targetUrl = request.substring(4, index);
                    
                    URL url = new URL(targetUrl);
                    URLConnection urlCon = url.openConnection();
                    
                    InputStream iss = urlCon.getInputStream();
                    AsdmHttpServer.this.pipe(iss, socket.getOutputStream());
                    socket.shutdownOutput();
                    iss.close();
                    
                    return;
                } else if (request.startsWith("POST") && request.indexOf(TRANSACTION_SERVER_PATH) != -1) {
                    if (transactionServer == null) {
                        transactionServer = new TransactionServerHandler(this);
                    }
                    transactionServer.handle(request, socket, br);

                    return;
                } else if (request.startsWith("POST")) {
                    // Any other POST gets a bare 200 with no body.
                    String response = "HTTP/1.1 200 OK\r\n" + 
                            "Server: " + SERVER_HEADER + "\r\n" + 
                            "Connection: close\r\n\r\n";
                    socket.getOutputStream().write(response.getBytes());
                    socket.shutdownOutput();
                    
                    return;
                }
            }
            
            if (cmd != null) {
                if (decodeUrls) {
                	cmd = decodeUrl(cmd);
                }
                
                LauncherUtils.logError(cmd);
                // decodeUrl turns '?' into '-', so this strip only finds a query when decodeUrls
                // is false.
                int qMark = cmd.indexOf('?');
                if (qMark > -1) {
                    cmd = cmd.substring(0, qMark);
                }
                
                if (hasParentSegment(cmd)) {
                    // The thrown exception is caught at the end of this method and answered with
                    // 404.
                    throw new FileNotFoundException(cmd);
                }
                
                // The two prefix checks run before the substring checks, so an "asdm_logging..."
                // path is never taken as an events request.
                if (cmd.startsWith(ASDM_LOGGING_PATH)) { 
                    handleAsdmLogging(cmd, socket);
                    
                    return;
                } else if (cmd.startsWith(ASDM_HANDLER_PATH)) { 
                    handleAsdmHandler(cmd, socket);
                    
                    return;
                } else if (cmd.indexOf(MONITORING_LINK) != -1 || 
                        cmd.indexOf(SECLOG_LINK) != -1) { 
                    handleLinkRequest(cmd, socket);
                    
                    return;
                } else if (cmd.indexOf("events") != -1) { 
                    if (transactionServer == null) {
                        transactionServer = new TransactionServerHandler(this);
                    }
                    transactionServer.handle(cmd, socket, null);
                    
                    return;
                }
                
                String filename = null;
                // Example: "ctx/alternateEntry.jsp" becomes "ctx/index2a.htm".
                if (cmd.indexOf(ALTERNATE_ENTRY_PAGE) != -1) {
                    String context = cmd.substring(0,cmd.indexOf(ALTERNATE_ENTRY_PAGE));
                    cmd = context + INDEX_PAGE;
                } else if (cmd.indexOf(PACKET_TRACER_CMD) != -1) {
                    // Any packet-tracer path maps to the single name "exec/packet-tracer", which
                    // resolvePath then prefixes with baseDir because it contains "exec".
                    cmd = PACKET_TRACER_CMD;
                }
                
                filename = resolvePath(mapCommand(cmd));
                
                // Files requested under 'protected' are served from the 'ips' directory.
                if (filename.startsWith("protected")) {
                    filename = filename.replaceFirst("protected", "ips");
                }
                
                byte[] content = readFile(filename);
                if (content != null) {
                    sendResponse(socket, filename, content, true);
                } else {
                    LauncherUtils.logError("Httpd: no such entry " + filename);
                    // A missing file is still answered with 200, sending 20 zero bytes typed by
                    // the file name's extension.
                    sendResponse(socket, filename, new byte[20], true);
                }
            }
            return;
        } catch (Exception e) {
            // Any exception in this method, including a rejected ".." path or a failed proxy
            // fetch, ends with 404 and a closed socket.
            try {
                String response = "HTTP/1.0 404 Not Found\r\n" + 
                    "Server: " + SERVER_HEADER + "\r\n" + 
                    "Connection: close\r\n\r\n";
                socket.getOutputStream().write(response.getBytes());
                socket.shutdownOutput();
                socket.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }
    
    private void handleAsdmHandler(String cmd, Socket socket) {
        
        // Called before the null check because it also updates contextName when the first session
        // is created.
        boolean hasContextChanged = hasContextChanged(cmd, "asdm_handler-context=");
        
        if (handlerSession == null) {
            handlerSession = new AsdmHandlerSession(cmd);
            handlerSession.attach(socket);
        } else if (hasContextChanged) {
            handlerSession.close();
            handlerSession = null;
            
            handlerSession = new AsdmHandlerSession(cmd);
            handlerSession.attach(socket);
            
            if (loggingSession != null) {
                loggingSession.close();
            }
            loggingSession = null;
        } else {
            // If a session exists and the context is unchanged, the extra request is closed
            // without an answer.
            closeUnanswered(socket);
        }
    }

    private void handleAsdmLogging(String cmd, Socket socket) {
        
        // Same steps as handleAsdmHandler with the roles of the two sessions swapped.
        boolean hasContextChanged = hasContextChanged(cmd, "asdm_logging-context=");
        if (loggingSession == null) {
            loggingSession = new AsdmLoggingSession(cmd);
            loggingSession.attach(socket);
        } else if (hasContextChanged) {
            loggingSession.close();
            loggingSession = null;
            
            loggingSession = new AsdmLoggingSession(cmd);
            loggingSession.attach(socket);
            
            if (handlerSession != null) {
                handlerSession.close();
            }
            handlerSession = null;
        } else {
            closeUnanswered(socket);
        }
    }
    
    
    private void handleLinkRequest(String cmd, Socket socket) {
        
        // Each link is created once per server and never cleared, so later requests for it are
        // closed. The values 10000 and 1000 are passed to the two constructors.
        if (cmd.indexOf(MONITORING_LINK) != -1 && monitoringLink == null) {
            monitoringLink = new MonitoringLinkSession(this, cmd, 10000);
            monitoringLink.attach(socket);
        } else if (cmd.indexOf(SECLOG_LINK) != -1 && secLogLink == null) {
            secLogLink = new CyclicBytesReader(this, cmd, 1000);
            secLogLink.attach(socket);
        } else {
            closeUnanswered(socket);
        }
    }

    // a request for a stream that is already being sent gets no second one
    private static void closeUnanswered(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
    
    /**
     * Detect if the context has changed
     */
    private boolean hasContextChanged(String cmd, String contextSep) {
        // Example, starting with contextName "": "asdm_handler-context=a" gives "a", returns true
        // and stores "a". The same command again returns false. A plain "asdm_handler" gives "",
        // which differs from "a", so it returns true and stores "".
        String commandContextName = extractContext(cmd, contextSep);
        if (null != commandContextName && null != contextName
                && !commandContextName.equalsIgnoreCase(contextName)) {
            
            contextName = commandContextName;
            return true;
        }
        
        return false;
    }
    
    private String extractContext(String cmd, String contextSep) {
        // The separator must be at the very start of the command; otherwise the result is "",
        // never null.
        if (null != cmd && cmd.length() > 0) {
            if (cmd.startsWith(contextSep)) {
                return cmd.substring(contextSep.length());
            }
        }
        return "";
    }
    
    /**
     * Map command to that of current context.
     */
    private String mapCommand(String cmd) {
        
        String contextTest = "exec/changeto context " + contextName + "/show version/perfmon interval 10";
        if (cmd != null) {
            // Example: with contextName "a" the result is "config-context=a"; with an empty name
            // it is "config".
            if (cmd.equalsIgnoreCase("exec/write term")) {
                if (contextName != null && contextName.length() > 0) {
                    return "config-context=" + contextName;
                }
                return "config";
            } else if (cmd.equalsIgnoreCase("exec/show version/perfmon interval 10") 
                  || contextName.length() > 0 && cmd.equalsIgnoreCase(contextTest)) {
                if (cmd.indexOf("show mode/show firewall") != -1) {
                    return "exec/show version/perfmon interval 10/show curpriv/show asdm sessions/show mode/show firewall/changeto system/show admin-context";
                } else {
                    return "exec/show version/perfmon interval 10/show curpriv/show asdm sessions/show firewall/show mode/changeto system/show admin-context";
                }
            }
        }
        
        return cmd;
    }
    
    /**
     * Returns true if the path contains a ".." segment.
     */
    private static boolean hasParentSegment(String path) {
        // Splits on both slash kinds and trims each part, so "a/ .. /b" and "a\..\b" are caught,
        // while "..." is not.
        StringTokenizer tok = new StringTokenizer(path, "/\\");
        while (tok.hasMoreTokens()) {
            if (tok.nextToken().trim().equals("..")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Prepend config base dir if necessary.
     */
    private String resolvePath(String filename) {
        // "exec" may appear anywhere in the name, while "config" and "cache" must be prefixes.
        // Example: "config-context=a" becomes baseDir + "config-context=a".
        if (filename.indexOf("exec") >= 0 || filename.startsWith("config")
                || filename.startsWith("cache")) {
            return baseDir + filename;
        }
        return filename;
    }

	public static void sendResponse(Socket socket, String filename, byte[] content, boolean closeSocket) {
	    try {
	        OutputStream os = socket.getOutputStream();
			String header;
			// With closeSocket true, the response gets a Content-Length and the connection is
			// closed. With false, the response has no length and the socket stays open for later
			// raw writes by the streaming sessions.
			if (closeSocket) {
	        	header = "HTTP/1.1 200 OK\r\n" + "Server: " + SERVER_HEADER + "\r\n"
	        	        + "Content-Length: " + content.length + "\r\n" + "Content-Type: "
	        	        + getMimeType(filename) + "\r\n" + "Connection: close\r\n\r\n";
			} else {
				header = "HTTP/1.1 200 OK\r\n" + "Server: " + SERVER_HEADER + "\r\n"
						+ "Content-Type: "
						+ getMimeType(filename) + "\r\n"
						+ "Connection: Keep-Alive\r\n\r\n";
			}
	        os.write(header.getBytes());
	        os.write(content);
	        os.flush();
	        if (closeSocket) {
				socket.shutdownOutput();
				socket.close();
	        }
	    } catch (IOException e) {
	    }
	}
	
	private String decodeUrl(String encodedName){
		String decodedFileName = null;
		try {
			// URLDecoder turns '+' into a space and decodes %xx sequences as UTF-8.
			decodedFileName = URLDecoder.decode(encodedName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// do nothing. will not happen.
		}
		
		// Example: "a%7Cb%3Fc" decodes to "a|b?c" and ends as "a-b-c".
		String tempDecode = decodedFileName.replace('|', 
												'-');
		tempDecode = tempDecode.replace('?', 
										'-');
		
		tempDecode = tempDecode.replace(':', 
										'-');
		
		System.out.println(tempDecode);
		return tempDecode;
	}

    void pipe(InputStream is, OutputStream os) {
        int n;
        byte[] buf = new byte[4096];
        try {
            // Copies until read returns -1. It closes neither stream; the caller does that.
            while ((n = is.read(buf)) >= 0) {
                os.write(buf, 0, n);
            }
        } catch (Exception e) {
            // bail out
        }
    }

    public static String getMimeType(String filename) {
        // Example: "ctx/index2a.htm" finds "htm" and gives text/html, and "x.xyz" gives
        // application/octet-stream.
        int i = filename.lastIndexOf('.');
        if (i > -1) {
            Object obj = MIME_TYPES.get(filename.substring(i + 1));
            if (obj != null)
                return (String) obj;
        } else if (filename.equals("sgz") || filename.equals(ASDM_HANDLER_PATH) || filename.equals(ASDM_LOGGING_PATH)) {
            Object obj = MIME_TYPES.get(filename);
            if (obj != null)
                return (String) obj;
        }
        return "application/octet-stream";
    }
    
    
    public boolean isDirectory(String pathname) {

        File path = new File(docRoot + pathname);
        if (path == null || !path.exists()) {
            return false;
        }
        return path.isDirectory();
    }
    
    public byte[] readFile(String name) {
        
        byte[] content = null;
        DataInputStream dis = null;

        try {
            // The name is resolved against docRoot. The method returns null for a missing file,
            // which is logged, or for any other read error.
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(docRoot
                    + name)));
            // The buffer is sized from available(), and the loop keeps reading until that many
            // bytes are in.
            content = new byte[dis.available()];
            
            for (int offset = 0; offset < content.length; ) {
                offset += dis.read(content, offset, content.length - offset);
            }
        } catch (FileNotFoundException fileNotFound) {
            LauncherUtils.logError("File not found - "+name);
        } catch (Exception e) {
            content = null;
        } finally { 
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioE) {
                    // nothing
                }
            }
        }
        
        return content;
    }

    private void bindServerSocket() {
        // Find first available port in the range, starting from the
        // specified port.
        int lastPort = port;
        // Tries each port in turn; the first successful bind stores the port and ends the loop.
        for (; lastPort < port + PORT_RANGE; lastPort++) {
            try {
                serverSocket = new ServerSocket(lastPort);
                if (null != serverSocket) {
                    port = lastPort;
                    break;
                }
            } catch (IOException e) {
                if (e.getMessage() != null
                        && e.getMessage().toLowerCase().startsWith(
                                "address already in use")) {
                    // Ignore. Loop for the next one.
                }
            }
        }
        // lastPort only reaches the limit if every bind failed, and serverSocket is then left
        // unset.
        if (lastPort == port + PORT_RANGE) {
            LauncherUtils.logError("Couldn't bind to any ports from -" + port + 
                    " to - " + (lastPort - 1));
        }
    }
    
    /**
     * Streams a file's lines to one kept-open socket, four lines per chunk and one chunk per
     * second.
     */
    class AsdmLoggingSession {

        private Socket socket = null;
        private Timer timer;
        private int lineCount = 0;
        private int cursor = 0;
        private String[] lines; // stored messages
        private String contextName = "";

        public AsdmLoggingSession(String cmd) {
            // The command itself is the file name, read from baseDir under docRoot, for example
            // "asdm_logging-context=a".
            contextName = cmd;
            loadLines();
        }

        public void close() {
            if (null != timer) {
                timer.stop();
            }

            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        private void attach(Socket socket) {
            
            // The first chunk goes out with the keep-alive header before the timer starts. The
            // timer then fires on the Swing event dispatch thread.
            this.socket = socket;
            // Send the initial content
            send(true);
            
            // 1 second refresh rate
            timer = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    send(false);
                }
            });
            timer.start();
        }

        public void loadLines() {
            byte[] content = readFile(baseDir + contextName);
            String text = new String(content);
            // The tokenizer treats \r and \n as separators and drops empty lines, so each kept
            // line gets its "\r\n" added back.
            StringTokenizer tok = new StringTokenizer(text, "\r\n");
            lineCount = tok.countTokens();
            lines = new String[lineCount];
            int n = 0;
            while (tok.hasMoreTokens()) {
                String line = tok.nextToken();
                lines[n] = line + "\r\n";
                ++n;
            }
        }

        public void send(boolean isInitial) {
            try {
                OutputStream os = socket.getOutputStream();
                
                byte[] chunk = nextChunk();
                if (isInitial) {
                	// Only the first chunk carries a header; later chunks are raw bytes appended
                	// to the same response.
                	sendResponse(socket, "asdm_logging", chunk, false);
                } else {
                	os.write(chunk);
                	os.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private byte[] nextChunk() {
            if (cursor + 4 > lineCount) {
                cursor = 0;
            }
            // chunk length is 4 lines
            String nextChunk = lines[cursor] + lines[cursor + 1]
                    + lines[cursor + 2] + lines[cursor + 3];
            byte[] chunk = nextChunk.getBytes();
            cursor += 4;
            return chunk;
        }
    }

    /**
     * Sends a file once, then every 10 seconds resends the whole text with the CPU and TIMESTAMP
     * lines updated.
     */
    class AsdmHandlerSession {

        private Socket socket = null;
        private Timer refreshTimer;
        private byte[] content = null;      // fetched content
        private String[] lines = null;      // stored lines
        /**
         * Arguments are (min, max, step); see SawtoothCounter.next for the values produced.
         */
        private SawtoothCounter cpuCounter = 
                new SawtoothCounter(12, 85, 5);
        private String contextName = "";
        
        public AsdmHandlerSession(String cmd) {
            contextName = cmd;
        }
        
        /**
         * Stops the refresh timer and closes the socket.
         */
        public void close() {
            if (null != refreshTimer) {
                refreshTimer.stop();
            }
            if (null != socket) {
                try { socket.close(); } catch (IOException e) {}
            }
        }
        
        protected void attach(Socket socket) {
            
            this.socket = socket;
            
            // So that it does something right off the bat...
            refresh();
            
            // 10 seconds refresh rate
            refreshTimer = new Timer(10000, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    refresh();
                }
            });
            refreshTimer.start();
        }
        
        public void refresh() {
            try {
                OutputStream os = socket.getOutputStream();
                // A timeout of 0 means reads never time out, and keep-alive is turned on for the
                // long-lived connection.
                socket.setSoTimeout(0);
                socket.setKeepAlive(true);

                // content is null only before the first send. After that, the edited lines are
                // rebuilt into content and written raw with no new header.
                if (null == content) {
                    content = readFile(baseDir + contextName);
                    sendResponse(socket, "asdm_handler", content, false);
                } else {
                    splitLines();
                    updateCpu();
                    updateTimestamp();
                    rebuildContent();
                    
                    os.write(content);
                    os.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        private void splitLines() {
            // Lines are parsed only once. Later updates edit this array in place, so each refresh
            // builds on the previous one.
            if (null == lines) {
                String text = new String(content);
                StringTokenizer tok = new StringTokenizer(text, "\r\n");
                lines = new String[tok.countTokens()];
                int n = 0;
                while (tok.hasMoreTokens()) {
                    lines[n++] = tok.nextToken();
                }
            }
        }
        
        private void updateCpu() {
            int n;
            String oldCpu = "";
            String newCpu = "";
            String start = "CPU|";
            
            for (n = 0; n < lines.length; n++) {
                if (lines[n].startsWith(start)) {
                    int i = start.length();
                    // Takes the two characters after "CPU|". For example, "CPU|23|..." with a
                    // counter value of 17 becomes "CPU|17|...".
                    oldCpu = lines[n].substring(i, i + 2);
                    newCpu = Integer.toString(cpuCounter.next());
                    lines[n] = lines[n].replaceFirst(oldCpu, newCpu);
                    break;
                }
            }
        }
        
        /**
         * Rebuilt byte array from modified lines
         *
         */
        private void rebuildContent() {
            int n;
            String s = "";
            for (n = 0; n < lines.length; n++) {
                // Every line, including the last, ends with "\r\n" in the rebuilt text.
                s = s + lines[n] + "\r\n";
            }
            content = s.getBytes();
        }
        
        private void updateTimestamp() {
            int n;
            String oldVal = "";
            String newVal = "";
            String start = "TIMESTAMP|";
            
            for (n = 0; n < lines.length; n++) {
                if (lines[n].startsWith(start)) {
                    int i = start.length();
                    // Takes ten digits after "TIMESTAMP|". For example, "TIMESTAMP|1000000000"
                    // becomes "TIMESTAMP|1000000010", adding 10 per refresh to match the 10-second
                    // timer.
                    oldVal = lines[n].substring(i, i + 10);
                    int j = Integer.parseInt(oldVal);
                    j += 10;
                    newVal = Integer.toString(j);
                    // replaceAll treats oldVal as a regular expression; a string of digits matches
                    // itself.
                    lines[n] = lines[n].replaceAll(oldVal, newVal);
                    break;
                }
            }
        }
    }
    
    
    public static void main(String[] args) {
        // Paths are initialized before construction because docRoot is read from demoDir in a
        // field initializer.
        LauncherLoginWindow.initPaths();
        AsdmHttpServer server = new AsdmHttpServer();
        server.startServer();
    }
    
    
    public class SawtoothCounter {
        private int min = 12;
        private int max = 18;
        private int step = 5;
        /**
         * Field initializers run before the constructor body, so value starts at 12 even when a
         * different min is passed.
         */
        private int value = min;
        
        private boolean rising = true;
        
        public SawtoothCounter() {
        }
        
        public SawtoothCounter(int _min, int _max, int _step) {
            min = _min;
            max = _max;
            step = _step;
        }
        
        /**
         * The counter moves by step until it passes a bound, then turns. With (12, 85, 5) it
         * returns 17, 22, and so on up to 87. Because 87 is at least 85, it then falls 82, 77, and
         * so on down to 12, then rises to 17 again.
         */
        public int next() {
            if (value <= min) {
                rising = true;
            }
            if (value >= max) {
                rising = false;
            }
            if (rising) {
                value += step;
            } else {
                value -= step;
            }
            return value;
        }
    }
}

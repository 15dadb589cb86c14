// Stand-in for the managed device: a plain HTTPS server on 127.0.0.1 that serves a folder under /admin/,
// logs in with the XML login form or with HTTP Basic, and signs version.prop and pdm.sgz.
//
// java -cp target/launcher.jar device.StandInDevice <port> <folder> <certificate file> <form|basic> <username> <password> [unsigned]
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInDevice {
    static final String SUBJECT = "CN=ASA Temporary Self Signed Certificate";
    static final String PASS = "standin";
    static final String FORM = "<form action=\"/login\" method=\"post\">"
            + "<input type=\"text\" name=\"username\" label=\"Username:\"/>"
            + "<input type=\"password\" name=\"password\" label=\"Password:\"/>"
            + "<input type=\"submit\" name=\"Login\" value=\"Login\" label=\"Login\"/></form>";

    private final File folder;
    private final boolean formLogin;
    private final String username;
    private final String password;
    private final boolean signed;
    private final PrivateKey key;
    private final Set<String> sessions = new HashSet<String>();
    private HttpsServer server;

    public StandInDevice(int port, File folder, File certFile, String mode, String username, String password,
            boolean signed) throws Exception {
        this.folder = folder;
        this.formLogin = mode.equals("form");
        this.username = username;
        this.password = password;
        this.signed = signed;
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        keytool("-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", SUBJECT, "-ext", "san=ip:127.0.0.1", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-rfc", "-alias", "device", "-keystore", store.getPath(), "-storepass", PASS,
                "-file", certFile.getPath());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(store);
        keyStore.load(in, PASS.toCharArray());
        in.close();
        store.delete();
        key = (PrivateKey) keyStore.getKey("device", PASS.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("device: " + ex.getRequestMethod() + " " + path);
        try {
            if (path.equals("/login") && formLogin) {
                login(ex);
            } else if (!path.startsWith("/admin/") || path.contains("..")) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if (!path.equals("/admin/login_banner") && !loggedIn(ex)) {
                if (formLogin) {
                    ex.getResponseHeaders().set("Location", "/login");
                    send(ex, 302, "text/plain", new byte[0]);
                } else {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"device\"");
                    send(ex, 401, "text/plain", new byte[0]);
                }
            } else {
                File file = new File(folder, path.substring("/admin/".length()));
                if (!file.isFile()) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                byte[] content = Files.readAllBytes(file.toPath());
                String name = file.getName();
                if (signed && (name.equals("version.prop") || name.equals("pdm.sgz"))) {
                    content = wrapSigned(content);
                }
                send(ex, 200, "application/octet-stream", content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private boolean loggedIn(HttpExchange ex) {
        if (formLogin) {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    if (sessions.contains(part.trim())) {
                        return true;
                    }
                }
            }
            return false;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
        return expected.equals(auth);
    }

    // The XML login form: GET shows it, a POST with the right credentials opens a session.
    private void login(HttpExchange ex) throws IOException {
        String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<auth>" + FORM + "</auth>";
        if (ex.getRequestMethod().equals("POST")) {
            String user = null;
            String pass = null;
            for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                if (kv[0].equals("username")) {
                    user = value;
                } else if (kv[0].equals("password")) {
                    pass = value;
                }
            }
            if (username.equals(user) && password.equals(pass)) {
                byte[] token = new byte[16];
                new SecureRandom().nextBytes(token);
                String session = "session=" + Base64.getUrlEncoder().withoutPadding().encodeToString(token);
                sessions.add(session);
                ex.getResponseHeaders().set("Set-Cookie", session + "; Path=/");
                page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<auth><success/></auth>";
            } else {
                page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<auth><error>Login failed.</error>" + FORM + "</auth>";
            }
        }
        send(ex, 200, "text/xml", page.getBytes("UTF-8"));
    }

    // The signed-file layout: a 1024-byte header whose first line is the signature's length, the signature, the file.
    byte[] wrapSigned(byte[] content) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(content);
        byte[] sig = signature.sign();
        // With the 2048-bit key the signature is 256 bytes, so the header starts with "256\n", the
        // rest of its 1024 bytes stay zero, the signature fills bytes 1024 to 1279 and the file
        // starts at 1280.
        byte[] out = new byte[1024 + sig.length + content.length];
        byte[] header = (sig.length + "\n").getBytes();
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(sig, 0, out, 1024, sig.length);
        System.arraycopy(content, 0, out, 1024 + sig.length, content.length);
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 6) {
            System.out.println("Usage: StandInDevice <port> <folder> <certificate file> <form|basic> <username> <password> [unsigned]");
            System.exit(1);
        }
        StandInDevice device = new StandInDevice(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3],
                args[4], args[5], !(args.length > 6 && args[6].equals("unsigned")));
        System.out.println("Stand-in device on https://127.0.0.1:" + device.getPort() + "/admin/, certificate in " + args[2]);
    }
}

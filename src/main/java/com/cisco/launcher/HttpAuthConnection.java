/*
 * Opens an HTTP URL, follows 302 and 303 redirects by hand, and handles an XML login exchange
 * before handing back the final connection. connect resolves the redirect chain through
 * followRedirects. A final 200 page whose first bytes look like an <auth> XML document sends
 * control to authenticate, which loops through AuthDialog forms, posts each one with
 * postCredentials, and reopens the starting URL once a response reports success. Request
 * properties and flags set on this object are copied onto every connection it opens, so setters
 * must run before connect or getInputStream. The bufferedStream field is shared: isAuthPage wraps
 * the current response in it, the dialog parses from it, and getInputStream hands it to callers.
 */
package com.cisco.launcher;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.retroweaver.runtime.java.lang.String_;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One exchange per instance: after connect succeeds, later connect calls do nothing, and
 * connection refers to whichever connection ended the redirect or login chain.
 */
class HttpAuthConnection {
    /**
     * Current connection; connect replaces it with the one at the end of the redirect or login
     * chain.
     */
    private HttpURLConnection connection;
    /**
     * Set only after redirect and login handling returns, so an exception there leaves it false.
     */
    private boolean connected;
    /**
     * Copies of the flags, kept so every newly opened connection gets the same settings; doInput
     * has no setter and stays true.
     */
    private boolean allowUserInteraction;
    private boolean useCaches;
    private boolean doInput = true;
    /**
     * Every request property set so far, holding the last value per key, replayed on each redirect
     * hop and on the reopened URL after login.
     */
    private Map requestProperties = new HashMap();
    /**
     * The URL given at construction; relative redirects start from it, and a successful login
     * fetches it again.
     */
    private URL url;
    /**
     * Shared buffered stream: isAuthPage marks and resets it so the peeked bytes are not lost,
     * parseResponse reads the login XML from it, and getInputStream returns it; authenticate sets
     * it to null at the end so getInputStream wraps the fresh connection.
     */
    private BufferedInputStream bufferedStream;
    /**
     * Stored username and one-shot password used for the first login form; updated with the
     * username the user types.
     */
    private final LoginCredentials credentials;
    // as many hops as HttpURLConnection follows by itself
    private static final int MAX_REDIRECTS = 20;

    /**
     * Redirects are turned off on the underlying connection so connect sees 302 and 303 itself and
     * can check each target page for a login form; a non-HTTP scheme fails here with
     * IllegalArgumentException.
     */
    HttpAuthConnection(final LoginCredentials credentials, final URL url) throws IOException {
        this.credentials = credentials;
        this.url = url;
        final URLConnection urlConnection = url.openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IllegalArgumentException("Only HTTP URL supported");
        }
        this.connection = (HttpURLConnection)urlConnection;
        this.connection.setInstanceFollowRedirects(false);
    }

    /**
     * Only 302 and 303 are handled; any other status, such as 301 or 307, is left on the first
     * connection for the caller to read.
     */
    public void connect() throws IOException {
        if (!this.connected) {
            this.connection.connect();
            switch (this.connection.getResponseCode()) {
                case 302:
                case 303: {
                    this.connection = this.followRedirects();
                    break;
                }
            }
            this.connected = true;
        }
    }

    /**
     * Connects first if needed, then returns the same buffered stream on every call; if isAuthPage
     * already wrapped the final response, that stream is reused and its reset means the caller
     * still reads from the first byte.
     */
    public InputStream getInputStream() throws IOException {
        this.connect();
        if (this.bufferedStream == null) {
            this.bufferedStream = new BufferedInputStream(this.connection.getInputStream());
        }
        return this.bufferedStream;
    }

    /**
     * Records the value and applies it to the current connection; java.net rejects this once that
     * connection is connected, so call it before connect.
     */
    public void setAllowUserInteraction(final boolean value) {
        this.allowUserInteraction = value;
        this.connection.setAllowUserInteraction(this.allowUserInteraction);
    }

    /**
     * Kept in requestProperties as well, because redirect hops and the reopen after login start
     * new connections that would otherwise lack the header; the POST to a login form gets only its
     * own headers.
     */
    public void setRequestProperty(final String key, final String value) {
        this.requestProperties.put(key, value);
        this.connection.setRequestProperty(key, value);
    }

    /**
     * Stored for later connections and applied to the current one, under the same before-connect
     * rule as the other setters.
     */
    public void setUseCaches(final boolean useCaches) {
        this.useCaches = useCaches;
        this.connection.setUseCaches(useCaches);
    }

    // Walks through the server's XML login forms until it reports success, then reopens the original URL.
    private HttpURLConnection authenticate(final HttpURLConnection connection) throws IOException {
        // The first form comes from the page isAuthPage just peeked, still held in bufferedStream,
        // so isAuthPage must have run on this same connection first.
        HttpURLConnection newConnection = connection;
        AuthDialog dialog = new AuthDialog();
        dialog.parseResponse(this.bufferedStream);
        // When skipDialog is true the dialog is shown before the post; after the first pass both
        // flags stay true, so every later form is shown to the user.
        boolean skipDialog = false;
        boolean didPrompt = false;
        // A null or empty stored username leaves any stored password unused and lets
        // usernameMatches pass, so the first form is still posted as parsed.
        String username = this.credentials.getUsername();
        if (username != null && username.length() > 0) {
            // A stored password goes into the form once and is then cleared from the credentials,
            // so it is tried on at most one submission.
            final String password = this.credentials.getPassword();
            if (password != null && password.length() > 0) {
                dialog.setPassword(password);
                this.credentials.setPassword(null);
            }
        }
        // Each pass posts one form; the loop ends only when a parsed response contains a <success>
        // element, and every other outcome throws.
        while (!dialog.isSuccess()) {
            // A response without both a form action and a get or post method cannot be submitted,
            // for example a root element other than <auth> or XML that failed to parse.
            if (!dialog.hasValidForm()) {
                throw new IOException("Invalid authorization form");
            }
            URL formUrl;
            try {
                formUrl = new URL(newConnection.getURL(), dialog.getFormAction());
            }
            catch (MalformedURLException e) {
                final IOException newException = new IOException("Unable to generate submit URL");
                newException.initCause(e);
                throw newException;
            }
            if (!isSameServer(newConnection.getURL(), formUrl)) {
                throw new IOException("Authorization form submits to a different server: " + formUrl.toString());
            }
            // Only an empty username field is filled; a field the server prefilled with a
            // different name makes usernameMatches fail and forces the dialog, even on the first
            // pass.
            dialog.fillUsername(username);
            if (!dialog.usernameMatches(username)) {
                skipDialog = true;
            }
            if (skipDialog) {
                // From the second prompt on, hasTextInput is cleared so showDialog displays the
                // server's error message even when the form holds a read-only text field.
                if (didPrompt) {
                    dialog.hasTextInput = false;
                }
                // showDialog blocks until the modal dialog closes; it returns false only when no
                // submit was chosen, such as closing the window, or pressing Cancel when the form
                // defines a single submit.
                if (!dialog.showDialog()) {
                    throw new IOException("Authentication cancelled by user");
                }
                username = dialog.getUsername();
                // The password is never stored back; only the typed username is kept for later
                // forms and calls.
                this.credentials.setCredentials(username, null);
            }
            didPrompt = true;
            skipDialog = true;
            // A first post made without the dialog has no selectedSubmit, so the form's first
            // submit input is sent as the button pressed.
            if (dialog.selectedSubmit == null) {
                dialog.selectedSubmit = dialog.okSubmit;
            }
            // The previous connection is released before posting to the form URL.
            newConnection.disconnect();
            newConnection = this.postCredentials(formUrl, dialog.encodeForm(false, username));
            // At debug level 4 or more the body is logged with password values replaced by
            // <hidden>.
            if (LauncherUtils.debugLevel >= 4) {
                System.out.println("Authorization sent:\n" + dialog.encodeForm(true, username));
            }
            final int responseCode = newConnection.getResponseCode();
            // A 200 reply that is again an <auth> document is the next form, for example a retry
            // page carrying an error; isAuthPage has just wrapped its body in bufferedStream for
            // the new dialog to parse.
            if (responseCode == 200 && isAuthPage(newConnection)) {
                dialog = new AuthDialog();
                // A new dialog starts with hasTextInput false, so this branch parses the new
                // response before the next pass.
                if (!dialog.hasTextInput()) {
                    dialog.parseResponse(this.bufferedStream);
                    continue;
                }
                continue;
            }
            else {
                // Anything else, including a redirect or a 200 page that is not an <auth>
                // document, ends authentication with an IOException.
                System.out.println("HTTP response code: " + responseCode);
                // Only a 200 reply went through isAuthPage, so only then does bufferedStream hold
                // this response; up to 2000 bytes are logged before the exception.
                if (responseCode == 200) {
                    final byte[] buf = new byte[2000];
                    int n = 0;
                    // The mark limit equals the buffer length, so reset stays valid after reading
                    // up to 2000 bytes.
                    this.bufferedStream.mark(buf.length);
                    try {
                        int rc;
                        do {
                            rc = this.bufferedStream.read(buf, n, buf.length - n);
                            if (rc > 0) {
                                n += rc;
                            }
                        } while (rc > 0 && n < buf.length);
                    }
                    catch (Exception e) {
                        System.out.println("Error reading response:");
                        e.printStackTrace();
                    }
                    finally {
                        this.bufferedStream.reset();
                    }
                    System.out.println("Response received:\n" + new String(buf, 0, n));
                }
                throw new IOException("Error authenticating");
            }
        }
        // After success the starting URL is fetched again on a new connection carrying the stored
        // properties and flags; its response is returned without another redirect or login check.
        newConnection.disconnect();
        newConnection = (HttpURLConnection)this.url.openConnection();
        newConnection.setInstanceFollowRedirects(false);
        final Iterator it = this.requestProperties.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry entry = (Map.Entry)it.next();
            newConnection.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
        }
        newConnection.setAllowUserInteraction(this.allowUserInteraction);
        newConnection.setDoInput(this.doInput);
        newConnection.setUseCaches(this.useCaches);
        newConnection.connect();
        // The old bufferedStream belongs to the login response; clearing it makes getInputStream
        // wrap this new connection.
        this.bufferedStream = null;
        return newConnection;
    }

    /**
     * Called from connect after a 302 or 303 on the first connection; the Location header is read
     * before that connection is dropped.
     */
    private HttpURLConnection followRedirects() throws IOException {
        String redirect = this.connection.getHeaderField("Location");
        this.connection.disconnect();
        // Relative Location values are resolved against the URL of the hop that sent them,
        // starting from the URL given at construction.
        URL baseUrl = this.url;
        boolean followRedirect = true;
        int hops = 0;
        URL redirectUrl;
        HttpURLConnection newConnection;
        int responseCode;
        do {
            try {
                redirectUrl = new URL(baseUrl, redirect);
            }
            catch (MalformedURLException e) {
                final IOException newException = new IOException("Unable to redirect to: " + redirect);
                newException.initCause(e);
                throw newException;
            }
            newConnection = (HttpURLConnection)redirectUrl.openConnection();
            newConnection.setInstanceFollowRedirects(false);
            // Each hop gets the stored properties and flags, since a new connection starts without
            // them.
            final Iterator it = this.requestProperties.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry entry = (Map.Entry)it.next();
                newConnection.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
            }
            newConnection.setAllowUserInteraction(this.allowUserInteraction);
            newConnection.setDoInput(this.doInput);
            newConnection.setUseCaches(this.useCaches);
            try {
                newConnection.connect();
            }
            catch (IOException e) {
                final IOException newException = new IOException("Unable to redirect to: " + redirect);
                newException.initCause(e);
                throw newException;
            }
            responseCode = newConnection.getResponseCode();
            // The loop stops at the first status other than 302 or 303, or after MAX_REDIRECTS hops.
            switch (responseCode) {
                case 302:
                case 303: {
                    followRedirect = true;
                    redirect = newConnection.getHeaderField("Location");
                    baseUrl = newConnection.getURL();
                    newConnection.disconnect();
                    // The first 302 comes from connect and is not counted; if the 20th connection
                    // opened in this loop also answers 302 or 303, hops reaches 20 and the chain
                    // fails.
                    if (++hops >= MAX_REDIRECTS) {
                        throw new IOException("Unable to redirect to: " + redirect + " (too many redirects)");
                    }
                    continue;
                }
                default: {
                    followRedirect = false;
                    continue;
                }
            }
        } while (followRedirect);
        // Only a final 200 is checked for a login page; isAuthPage leaves that response wrapped in
        // bufferedStream for authenticate or getInputStream.
        if (responseCode == 200 && isAuthPage(newConnection)) {
            newConnection = this.authenticate(newConnection);
        }
        return newConnection;
    }

    /**
     * Peeks at the start of the response without consuming it; as a side effect, bufferedStream is
     * replaced by a wrapper of this connection's stream.
     */
    private boolean isAuthPage(final HttpURLConnection connection) throws IOException {
        final byte[] authBuffer = new byte[1000];
        int n = 0;
        this.bufferedStream = new BufferedInputStream(connection.getInputStream());
        // mark(1000) with a 1000-byte buffer keeps reset valid after the full read.
        this.bufferedStream.mark(1000);
        try {
            int rc;
            do {
                // A single read may return fewer bytes, so it loops until 1000 bytes, end of
                // stream or an empty read.
                rc = this.bufferedStream.read(authBuffer, n, authBuffer.length - n);
                if (rc > 0) {
                    n += rc;
                }
            } while (rc > 0 && n < authBuffer.length);
        }
        finally {
            this.bufferedStream.reset();
        }
        // matches() must cover the whole prefix, so the text has to start with <?xml and reach an
        // <auth tag within the first 1000 bytes; leading whitespace or a later <auth tag fails,
        // and an empty body never matches.
        return n > 0 && HttpAuthConnection.authPattern.matcher(new String(authBuffer, 0, n)).matches();
    }

    // The form may only submit to the host that served it, and never from HTTPS to plain HTTP.
    private static boolean isSameServer(final URL pageUrl, final URL formUrl) {
        final String pageHost = pageUrl.getHost();
        if (pageHost == null || !pageHost.equalsIgnoreCase(formUrl.getHost())) {
            return false;
        }
        if ("https".equalsIgnoreCase(pageUrl.getProtocol()) && !"https".equalsIgnoreCase(formUrl.getProtocol())) {
            return false;
        }
        return true;
    }

    /**
     * Sends the already encoded body; getOutputStream opens the connection, and the caller reads
     * the response code afterwards.
     */
    private HttpURLConnection postCredentials(final URL formUrl, final String body) throws IOException {
        final URLConnection urlConnection = formUrl.openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IllegalArgumentException("Only HTTP URL supported");
        }
        final HttpURLConnection newConnection = (HttpURLConnection)urlConnection;
        newConnection.setRequestMethod("POST");
        newConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        newConnection.setRequestProperty("Content-Length", Integer.toString(body.length()));
        newConnection.setDoInput(true);
        newConnection.setDoOutput(true);
        final OutputStream outputStream = newConnection.getOutputStream();
        outputStream.write(body.getBytes());
        outputStream.close();
        return newConnection;
    }

    private static final String charset = "UTF-8";
    // An XML document with an <auth> element, matched case-insensitively across lines.
    private static final Pattern authPattern = Pattern.compile("<\\?xml.*\\?>.*<auth.*>.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Holds one parsed <auth> response and can show it as a modal dialog. parseResponse fills the
     * banner, message, error, success flag and form fields; showDialog lays them out and records
     * which submit was pressed; encodeForm turns the field values into a POST body. authenticate
     * makes a new instance for each response.
     */
    private static final class AuthDialog extends JDialog
    {
        private Document document;
        private String errorMessage;
        /**
         * True when the form has a text input with text content, shown read-only; showDialog then
         * omits the error label.
         */
        private boolean hasTextInput;

        public String getErrorMessage() {
            return this.errorMessage;
        }
        /**
         * Buttons used by showDialog; their labels come from the form's first and second submit
         * inputs when present.
         */
        private JButton okButton = new JButton();
        private JButton cancelButton = new JButton();
        private String banner;
        private String message;
        private boolean success;
        private String formAction;
        /**
         * Stays NONE unless the form's method attribute is get or post, and NONE makes
         * hasValidForm false.
         */
        private FormMethod formMethod = FormMethod.NONE;
        /**
         * Radio ButtonGroups keyed by input name, so radios sharing a name are mutually exclusive.
         */
        private Map buttonGroups = new HashMap();
        /**
         * Hidden inputs are never shown and are always sent, after the visible fields.
         */
        private List hiddenFields = new ArrayList();
        /**
         * Visible fields in document order; this is both the dialog row order and the order in the
         * POST body.
         */
        private List fields = new ArrayList();
        /**
         * First submit input, used for the OK button and for posts made without the dialog.
         */
        private SubmitButton okSubmit;
        /**
         * Second submit input, if any; further submit inputs are ignored.
         */
        private SubmitButton cancelSubmit;
        /**
         * The submit whose name and value go last in the body, set by a button press or by
         * authenticate.
         */
        private SubmitButton selectedSubmit;

        /**
         * Form encoding turns a space into + and reserved characters into percent escapes, so a
         * b&c gives a+b%26c; on UnsupportedEncodingException the raw text is returned.
         */
        private static String urlEncode(final String decoded) {
            try {
                return URLEncoder.encode(decoded, "UTF-8");
            }
            catch (UnsupportedEncodingException uex) {
                uex.printStackTrace();
                return decoded;
            }
        }
        /**
         * Compares only fields named username, ignoring case; with a null username or no such
         * field it returns true. Example: stored alice against a prefilled field bob gives false.
         */
        public boolean usernameMatches(final String username) {
            for (final FormField field : (List<FormField>)this.fields) {
                if (field.getName().equalsIgnoreCase("username") && username != null && !username.equals(field.getValue())) {
                    return false;
                }
            }
            return true;
        }
        /**
         * Body order is included visible fields, then hidden fields, then the selected submit,
         * joined with &; a username field whose value differs from the given username is sent with
         * the given one. Example: username=alice, a password field holding pw, hidden token=x and
         * submit login=Go give username=alice&password=pw&token=x&login=Go; with redact set the
         * password shows as <hidden>, for logging.
         */
        public String encodeForm(final boolean redact, final String username) {
            final StringBuffer sb = new StringBuffer();
            final Iterator iterator = this.fields.iterator();
            while (iterator.hasNext()) {
                final FormField field = (FormField)iterator.next();
                // Unselected radios and selects without options are skipped.
                if (field.isIncluded()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(urlEncode(field.getName()));
                    sb.append('=');
                    if (field instanceof PasswordField && redact) {
                        sb.append("<hidden>");
                    }
                    else if (field.getName().equalsIgnoreCase("username") && username != null && !username.equals(field.getValue())) {
                        sb.append(urlEncode(username));
                    }
                    else {
                        sb.append(urlEncode(field.getValue()));
                    }
                }
            }
            for (final HiddenField field : (List<HiddenField>)this.hiddenFields) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(urlEncode(field.name));
                sb.append('=');
                sb.append(urlEncode(field.value));
            }
            // Left out when selectedSubmit is null.
            if (this.selectedSubmit != null) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(urlEncode(this.selectedSubmit.name));
                sb.append('=');
                sb.append(urlEncode(this.selectedSubmit.value));
            }
            return sb.toString();
        }
        public String getMessage() {
            return this.message;
        }
        public boolean hasTextInput() {
            return this.hasTextInput;
        }
        /**
         * Uses the first field named password, ignoring case; an empty value gives null.
         */
        public char[] getPassword() {
            for (final FormField field : (List<FormField>)this.fields) {
                if (field.getName().equalsIgnoreCase("password")) {
                    final String password = field.getValue();
                    return (password.length() == 0) ? null : password.toCharArray();
                }
            }
            return null;
        }
        /**
         * Sets only the first field named password; a form without one ignores the call.
         */
        public void setPassword(final String password) {
            for (final FormField field : (List<FormField>)this.fields) {
                if (field.getName().equalsIgnoreCase("password")) {
                    field.setValue(password);
                    break;
                }
            }
        }

        public String getFormAction() {
            return this.formAction;
        }
        public boolean isSuccess() {
            return this.success;
        }
        /**
         * Reads back what the user typed after showDialog; an empty field gives null.
         */
        public String getUsername() {
            for (final FormField field : (List<FormField>)this.fields) {
                if (field.getName().equalsIgnoreCase("username")) {
                    final String username = field.getValue();
                    return (username.length() == 0) ? null : username;
                }
            }
            return null;
        }
        /**
         * Touches only the first field named username, and only when it is empty, so a value from
         * the server or from a read-only field is kept.
         */
        public void fillUsername(final String username) {
            for (final FormField field : (List<FormField>)this.fields) {
                if (field.getName().equalsIgnoreCase("username")) {
                    if (field.getValue().isEmpty()) {
                        field.setValue(username);
                        break;
                    }
                    break;
                }
            }
        }
        /**
         * Both a form action and a get or post method must have been parsed; otherwise
         * authenticate throws.
         */
        public boolean hasValidForm() {
            return this.formAction != null && this.formMethod != FormMethod.NONE;
        }

        /**
         * Builds the layout, shows the dialog modally and blocks until a button hides it. Returns
         * true when a submit was recorded: Cancel on a form with a single submit leaves
         * selectedSubmit null and gives false, while a form with a second submit makes Cancel
         * return true and post that submit.
         */
        public boolean showDialog() {
            final JPanel contentPane = new JPanel(new GridBagLayout());
            int row = 0;
            // The error label is skipped for forms with a read-only text field unless authenticate
            // has cleared hasTextInput.
            if (this.errorMessage != null && this.errorMessage.trim().length() > 0 && !this.hasTextInput) {
                final JLabel error = new HtmlLabel(this.errorMessage.trim());
                error.setForeground(Color.red);
                contentPane.add(error, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0));
                // row advances by two here, leaving an empty row index, which GridBagLayout gives
                // no height.
                row += 2;
            }
            if (this.banner != null && this.banner.trim().length() > 0) {
                String text = this.banner.trim();
                // Plain text is turned into HTML so the label renders it as markup, e.g. Welcome
                // becomes <html>Welcome.
                if (!BasicHTML.isHTMLString(text)) {
                    text = "<html>" + text;
                }
                contentPane.add(new HtmlLabel(text), new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0));
                row += 2;
            }
            if (this.message != null && this.message.trim().length() > 0) {
                contentPane.add(new HtmlLabel(this.message.trim()), new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0));
                ++row;
            }
            for (final FormField field : (List<FormField>)this.fields) {
                // Radio fields pass no label to FormField, so they span both columns and carry
                // their text on the button itself; other fields get a label column, since
                // getAttribute returns an empty string rather than null for a missing label.
                if (field.hasLabel()) {
                    contentPane.add(new JLabel(field.getLabel()), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 0), 0, 0));
                    contentPane.add(field.getComponent(), new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0));
                }
                else {
                    contentPane.add(field.getComponent(), new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0));
                }
                ++row;
            }
            final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 8));
            this.okButton.setText((this.okSubmit == null) ? "OK" : this.okSubmit.label);
            this.okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    AuthDialog.this.selectedSubmit = AuthDialog.this.okSubmit;
                    AuthDialog.this.setVisible(false);
                }
            });
            buttons.add(this.okButton);
            // Enter presses OK.
            this.getRootPane().setDefaultButton(this.okButton);
            this.cancelButton.setText((this.cancelSubmit == null) ? "Cancel" : this.cancelSubmit.label);
            this.cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    AuthDialog.this.selectedSubmit = AuthDialog.this.cancelSubmit;
                    AuthDialog.this.setVisible(false);
                }
            });
            buttons.add(this.cancelButton);
            this.setLayout(new GridBagLayout());
            this.add(contentPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 16, 0), 0, 0));
            this.add(buttons, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));
            this.pack();
            // Closing the window leaves selectedSubmit unchanged, so a fresh dialog returns false.
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.setLocationRelativeTo(null);
            // On a modal dialog setVisible(true) returns only after the dialog is hidden, so
            // dispose and the result check run after the user's choice.
            this.setVisible(true);
            this.dispose();
            return this.selectedSubmit != null;
        }

        /**
         * All visibility changes, including the button listeners and the show in showDialog, go
         * through the event dispatch thread.
         */
        @Override
        public void setVisible(final boolean visible) {
            this.setVisibleOnEdt(visible);
        }

        // Shows or hides the dialog on the event dispatch thread, waiting until done.
        private void setVisibleOnEdt(final boolean value) {
            // From another thread invokeAndWait waits, and for a modal show this blocks the caller
            // until the dialog is hidden; failures there are printed, not thrown.
            if (!SwingUtilities.isEventDispatchThread()) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            AuthDialog.this.setVisibleOnEdt(value);
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                super.setVisible(value);
            }
        }

        /**
         * Reads one XML response into this dialog. A root element other than auth, or any parse or
         * read failure, leaves only what was parsed before it; exceptions are swallowed and
         * printed only at debug level 4 or more.
         */
        public void parseResponse(final BufferedInputStream stream) throws IOException {
            if (LauncherUtils.debugLevel >= 4) {
                // At debug level 4 or more up to 20000 bytes are copied for logging, then reset so
                // the parser still sees the whole document.
                final byte[] dbgBuffer = new byte[20000];
                int n = 0;
                stream.mark(dbgBuffer.length);
                while (true) {
                    final int rc = stream.read(dbgBuffer, n, dbgBuffer.length - n);
                    if (rc <= 0) {
                        break;
                    }
                    n += rc;
                    if (n >= dbgBuffer.length) {
                        break;
                    }
                }
                stream.reset();
                if (n > 0) {
                    System.out.println("Authorization received:\n" + new String(dbgBuffer, 0, n));
                }
            }
            try {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External entities and external DTD loading are turned off so the server's XML
                // cannot make the parser fetch other resources; if the parser does not support a
                // feature, setFeature throws and the catch below leaves the dialog empty.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                this.document = factory.newDocumentBuilder().parse(stream);
                final Element rootElement = this.document.getDocumentElement();
                if (!rootElement.getNodeName().equalsIgnoreCase("auth")) {
                    return;
                }
                // Only direct children of <auth> are read, ignoring case; text nodes are named
                // #text and match none of the branches.
                for (Node child = rootElement.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeName().equalsIgnoreCase("banner")) {
                        this.banner = child.getTextContent();
                    }
                    else if (child.getNodeName().equalsIgnoreCase("error")) {
                        final Element error = (Element)child;
                        // The error text is used as a format string with two parameters, so text
                        // %s tries left with param1="2" gives 2 tries left; a missing attribute is
                        // passed as an empty string.
                        this.errorMessage = String_.format(error.getTextContent(), new Object[] { error.getAttribute("param1"), error.getAttribute("param2") });
                    }
                    else if (child.getNodeName().equalsIgnoreCase("form")) {
                        // Only element nodes named form are parsed; several forms add to the same
                        // field lists, and a later action or method replaces an earlier one.
                        if (child.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        this.parseForm((Element)child);
                    }
                    else if (child.getNodeName().equalsIgnoreCase("message")) {
                        this.message = child.getTextContent();
                    }
                    else {
                        if (!child.getNodeName().equalsIgnoreCase("success")) {
                            continue;
                        }
                        // The presence of a <success> element alone marks success, whatever its
                        // content.
                        this.success = true;
                    }
                }
            }
            catch (Exception ex) {
                if (LauncherUtils.debugLevel >= 4) {
                    ex.printStackTrace();
                }
            }
        }
        /**
         * A method value other than get or post keeps the previous FormMethod.
         */
        private void parseForm(final Element formElement) {
            if (formElement.hasAttribute("action")) {
                this.formAction = formElement.getAttribute("action");
            }
            if (formElement.hasAttribute("method")) {
                final String method = formElement.getAttribute("method");
                if (method.equalsIgnoreCase("get")) {
                    this.formMethod = FormMethod.GET;
                }
                else if (method.equalsIgnoreCase("post")) {
                    this.formMethod = FormMethod.POST;
                }
            }
            for (Node child = formElement.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeName().equalsIgnoreCase("input")) {
                    if (child.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    this.parseInput((Element)child);
                }
                else {
                    if (!child.getNodeName().equalsIgnoreCase("select") || child.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    this.parseSelect((Element)child);
                }
            }
        }
        /**
         * Missing attributes come back as empty strings from getAttribute; the type picks the
         * field kind, and types other than hidden, password, radio, submit and text are ignored.
         */
        private void parseInput(final Element inputElement) {
            final String label = inputElement.getAttribute("label");
            final String name = inputElement.getAttribute("name");
            final String type = inputElement.getAttribute("type");
            final String value = inputElement.getAttribute("value");
            final String text = inputElement.getTextContent();
            if (type.equalsIgnoreCase("hidden")) {
                this.hiddenFields.add(new HiddenField(name, value));
            }
            else if (type.equalsIgnoreCase("password")) {
                this.fields.add(new PasswordField(name, label, value));
            }
            else if (type.equalsIgnoreCase("radio")) {
                final RadioField radioField = new RadioField(name, label, value);
                // The first radio of a given name starts selected, and a checked attribute then
                // sets or clears the selection. Example: radios a and b with b checked="checked"
                // end with only b selected, since the ButtonGroup deselects a.
                ButtonGroup group = (ButtonGroup)this.buttonGroups.get(name);
                if (group == null) {
                    group = new ButtonGroup();
                    this.buttonGroups.put(name, group);
                    radioField.setSelected(true);
                }
                group.add(radioField.getRadioButton());
                final String checked = inputElement.getAttribute("checked");
                if (checked != null && checked.length() > 0) {
                    // Any non-empty checked value other than checked clears the selection.
                    radioField.setSelected(checked.equalsIgnoreCase("checked"));
                }
                this.fields.add(radioField);
            }
            else if (type.equalsIgnoreCase("submit")) {
                // The first submit input becomes OK and the second Cancel; later ones are dropped.
                if (this.okSubmit == null) {
                    this.okSubmit = new SubmitButton(name, value, label);
                }
                else if (this.cancelSubmit == null) {
                    this.cancelSubmit = new SubmitButton(name, value, label);
                }
            }
            else if (type.equalsIgnoreCase("text") && !text.isEmpty()) {
                this.hasTextInput = true;
                this.fields.add(new TextInputField(name, label, value, text));
                this.fillUsername(text);
            }
            else if (type.equalsIgnoreCase("text")) {
                this.fields.add(new TextInputField(name, label, value));
            }
        }
        /**
         * The select is added before its options; JComboBox selects the first option added, and an
         * option with selected="selected" takes over.
         */
        private void parseSelect(final Element selectElement) {
            final String label = selectElement.getAttribute("label");
            final String name = selectElement.getAttribute("name");
            final SelectField selectField = new SelectField(name, label);
            this.fields.add(selectField);
            for (Node child = selectElement.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeName().equalsIgnoreCase("option")) {
                    if (child.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    final Element option = (Element)child;
                    final String text = option.getTextContent();
                    final String selected = option.getAttribute("selected");
                    selectField.addOption(text, option.getAttribute("value"), selected.equalsIgnoreCase("selected"));
                }
            }
        }

        /**
         * Modal dialog with no owner frame; Swing supplies a shared hidden frame as owner, and the
         * window icons are set on it.
         */
        public AuthDialog() {
            super((Frame)null, "Authentication Required", true);
            this.getOwner().setIconImages(ImageResources.getWindowIcons());
        }

        // Enum emulated through the Retroweaver runtime.
        static final class FormMethod extends net.sourceforge.retroweaver.runtime.java.lang.Enum
        {
            public static final FormMethod NONE = new FormMethod("NONE", 0);
            public static final FormMethod GET = new FormMethod("GET", 1);
            public static final FormMethod POST = new FormMethod("POST", 2);
            /**
             * values() returns a clone so callers cannot alter this array.
             */
            private static final FormMethod[] VALUES = { FormMethod.NONE, FormMethod.GET, FormMethod.POST };

            private FormMethod(final String s, final int n) {
                super(s, n);
            }

            private static Class formMethodClass;
            private static final long serialVersionUID = 0L;

            static {
                // Registers the constants with the runtime so valueOf can find them by name; the
                // Class is obtained through an array's component type.
                setEnumValues(new FormMethod[] { FormMethod.NONE, FormMethod.GET, FormMethod.POST }, (formMethodClass != null) ? formMethodClass : (formMethodClass = new FormMethod[0].getClass().getComponentType()));
            }

            public static FormMethod[] values() {
                return VALUES.clone();
            }

            /**
             * Delegates to the runtime's lookup, loading the Class first if the static block has
             * not set it.
             */
            public static FormMethod valueOf(final String name) {
                if (formMethodClass == null) {
                    formMethodClass = new FormMethod[0].getClass().getComponentType();
                }
                return (FormMethod)net.sourceforge.retroweaver.runtime.java.lang.Enum.valueOf(formMethodClass, name);
            }
        }

        /**
         * Base for visible form fields: a name, an optional label, a Swing component and the value
         * sent in the body.
         */
        private abstract static class FormField
        {
            private final String name;
            private final String label;

            String getLabel() {
                return this.label;
            }
            String getName() {
                return this.name;
            }
            boolean hasLabel() {
                // An empty label still counts as present; only a null label, as radios pass, gives
                // false.
                return this.label != null;
            }
            abstract boolean isIncluded();
            abstract JComponent getComponent();
            abstract String getValue();
            /**
             * Only password and text fields override this; radio and select values change only
             * through their widgets.
             */
            void setValue(final String value) {
                throw new UnsupportedOperationException();
            }

            FormField(final String name) {
                this(name, null);
            }

            FormField(final String name, final String label) {
                this.name = name;
                this.label = label;
            }
        }
        private static final class PasswordField extends FormField
        {
            private final JPasswordField passwordField;

            JPasswordField getPasswordField() {
                return this.passwordField;
            }
            @Override
            String getValue() {
                // Copies the typed characters into a new String on each call.
                return new String(this.passwordField.getPassword());
            }
            @Override
            boolean isIncluded() {
                return true;
            }
            @Override
            void setValue(final String value) {
                this.passwordField.setText(value);
            }
            @Override
            JComponent getComponent() {
                return this.getPasswordField();
            }

            PasswordField(final String name, final String label, final String value) {
                super(name, label);
                // 20 columns wide, prefilled with the value attribute.
                this.passwordField = new JPasswordField(value, 20);
            }
        }
        private static final class RadioField extends FormField
        {
            private final JRadioButton radioButton;
            /**
             * The value sent when this radio is selected; the label is only the button text.
             */
            private final String value;

            JRadioButton getRadioButton() {
                return this.radioButton;
            }
            @Override
            String getValue() {
                return this.value;
            }
            @Override
            boolean isIncluded() {
                // Only the selected radio of a group is sent.
                return this.radioButton.isSelected();
            }
            void setSelected(final boolean selected) {
                this.radioButton.setSelected(selected);
            }
            @Override
            JComponent getComponent() {
                return this.getRadioButton();
            }

            RadioField(final String name, final String label, final String value) {
                super(name);
                this.radioButton = new JRadioButton(label);
                this.value = value;
            }
        }
        private static final class TextInputField extends FormField
        {
            private final JTextField textField;

            JTextField getTextField() {
                return this.textField;
            }
            @Override
            String getValue() {
                return this.textField.getText();
            }
            @Override
            boolean isIncluded() {
                return true;
            }
            @Override
            void setValue(final String value) {
                this.textField.setText(value);
            }
            @Override
            JComponent getComponent() {
                return this.getTextField();
            }

            TextInputField(final String name, final String label, final String value) {
                super(name, label);
                this.textField = new JTextField(value, 20);
            }

            /**
             * Read-only variant: shows the element's text content and sends it as the value,
             * ignoring the value attribute.
             */
            TextInputField(final String name, final String label, final String value, final String text) {
                super(name, label);
                this.textField = new JTextField(text, 20);
                this.textField.setEditable(false);
                this.setValue(text);
            }
        }
        private static final class SelectField extends FormField
        {
            private final JComboBox comboBox;

            void addOption(final String label, final String value, final boolean selected) {
                final SelectOption option = new SelectOption(label, value);
                this.comboBox.addItem(option);
                if (selected) {
                    this.comboBox.setSelectedItem(option);
                }
            }
            @Override
            JComponent getComponent() {
                return this.comboBox;
            }
            @Override
            String getValue() {
                final SelectOption option = (SelectOption)this.comboBox.getSelectedItem();
                // No selection gives an empty string, a case isIncluded already excludes from the
                // body.
                return (option == null) ? "" : option.getValue();
            }
            @Override
            boolean isIncluded() {
                // An empty select has index -1 and is left out of the body.
                return this.comboBox.getSelectedIndex() != -1;
            }

            SelectField(final String name, final String label) {
                super(name, label);
                this.comboBox = new JComboBox();
            }

            /**
             * Combo box item: toString supplies the visible text, getValue the submitted value.
             */
            private static class SelectOption
            {
                private final String text;
                private final String value;

                String getValue() {
                    return this.value;
                }
                @Override
                public String toString() {
                    return this.text;
                }

                SelectOption(final String text, final String value) {
                    this.text = text;
                    this.value = value;
                }
            }
        }
        private static class SubmitButton
        {
            private final String name;
            private final String label;
            private final String value;

            /**
             * An empty label falls back to the value, so value Login with no label shows Login on
             * the button.
             */
            SubmitButton(final String name, final String value, final String label) {
                this.name = name;
                this.label = ((label.length() == 0) ? value : label);
                this.value = value;
            }
        }
        /**
         * Name and value are sent as given and never displayed.
         */
        private static final class HiddenField
        {
            private final String name;
            private final String value;

            HiddenField(final String name, final String value) {
                this.name = name;
                this.value = value;
            }
        }
    }
}

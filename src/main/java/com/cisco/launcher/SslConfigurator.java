/*
 * Sets JVM-wide HTTPS defaults and builds authenticated requests. installTrustManager optionally
 * loads one device certificate into a static in-memory KeyStore. It installs a trust manager that
 * accepts a server whose first certificate matches that entry and otherwise defers to the
 * platform's default trust manager. It also installs a hostname verifier that requires the host to
 * appear in the certificate's subject or its subject alternative names. openAuthenticatedStream
 * attaches a Basic Authorization header built by encodeBasicAuth.
 */
package com.cisco.launcher;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import com.cisco.base64.Base64Codec;

public class SslConfigurator {
  /**
   * Stays null unless installTrustManager was given an existing file. Being public and static, it
   * is read by the installed trust manager on every handshake.
   */
  public static KeyStore trustStore = null;
  
  /**
   * Servers are trusted when the platform's trust store validates their chain, or when they present
   * the device certificate given here (PEM or DER; null for none).
   */
  public static void installTrustManager(File deviceCertificate) {
    try {
      if (deviceCertificate != null && deviceCertificate.isFile()) {
        FileInputStream in = new FileInputStream(deviceCertificate);
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, which must happen before an entry can be
        // added.
        trustStore.load(null, null);
        // Only the first certificate in the file is read, and it is stored under the single alias
        // "device".
        trustStore.setCertificateEntry("device", CertificateFactory.getInstance("X.509").generateCertificate(in));
        in.close();
      }
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default trust material, and the first
      // manager it returns is used as the fallback.
      factory.init((KeyStore) null);
      final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
      SSLContext context = SSLContext.getInstance("SSL");
      context.init(null, new TrustManager[] { new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }

        // Only server certificates are checked, since these sockets act as clients.
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          try {
            // getCertificateAlias finds an entry equal to the server's own certificate, so only
            // that exact leaf skips the platform check. Any exception falls through to the
            // platform check.
            if (trustStore != null && trustStore.getCertificateAlias(chain[0]) != null)
              return;
          } catch (Exception e) {
          }
          platform.checkServerTrusted(chain, authType);
        }
      } }, null);

      // These defaults apply to HttpsURLConnection instances created after this call.
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

        public boolean verify( String hostname, SSLSession session ) {
          X509Certificate cert = null;
          try {
            Certificate[] certs = session.getPeerCertificates();
            if (certs[0] instanceof X509Certificate) {
              cert = (X509Certificate)certs[0];
            }
            // the certificate must be issued for this host name
            if( subjectNames(cert, hostname) ){
              return true;
            }
            if (cert.getSubjectAlternativeNames() != null){
              for (List<?> name : cert.getSubjectAlternativeNames()) {
                // Each alternative-name entry is a list of [type, value]. The value is compared as
                // text ignoring case, so DNS names and IP address strings can both match.
                if (hostname.equalsIgnoreCase(String.valueOf(name.get(1)))) {
                  return true;
                }
              }
            }
            // In a headless JVM the dialog throws HeadlessException, which is caught below and
            // also rejects the host.
            JOptionPane.showMessageDialog(new Frame(), "The security certificate presented by this device is not issued by a trusted certificate authority or \nThe certificate is not trusted because it is self signed.", 
                "Error", JOptionPane.ERROR_MESSAGE);
            return false;
          } catch (SSLPeerUnverifiedException e) {
            System.out.println("Failed to get certficate: " + e.getMessage());
            return false;
          } catch (CertificateParsingException cpo) {
            System.out.println("Failed to get certficate: " + cpo.getMessage());
            return false;
          } catch (HeadlessException ex) {
            System.out.println("Failed to get certficate: " + ex.getMessage());
            return false;
          }
        }});      
    } catch (NoSuchAlgorithmException ae) {
      ae.printStackTrace();
    } catch (KeyManagementException be) {
      be.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Sends the Authorization header only when both username and password are non-null, and
   * otherwise makes the request without it. Caching is disabled for the connection.
   */
  public static InputStream openAuthenticatedStream(URL url, String username, String password) throws IOException {

    URLConnection conn = url.openConnection();
    if(username != null && password != null) {
      String authorization = encodeBasicAuth(username, password);
      conn.setRequestProperty("Authorization", authorization);
    }
    conn.setAllowUserInteraction(true);
    conn.setDoOutput(true);
    conn.setUseCaches(false);
    return conn.getInputStream();

  }

  // whether the host is the value of a CN or OID attribute of the certificate's subject
  private static boolean subjectNames(X509Certificate cert, String host) {
    try {
      // The RFC 1779 form writes unrecognised attribute types as "OID.<dotted number>", which the
      // prefix check covers. Any parsing failure counts as no match.
      for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName(X500Principal.RFC1779)).getRdns()) {
        if ((rdn.getType().equalsIgnoreCase("CN") || rdn.getType().startsWith("OID.")) && host.equalsIgnoreCase(String.valueOf(rdn.getValue()))) {
          return true;
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Joins the username and password with a colon and prefixes the codec's encoding of that text
   * with "Basic ".
   */
  static String encodeBasicAuth(String username, String password) {
    String s = username + ":" + password;
    return "Basic " + Base64Codec.encodeString(s);
  }
  
}

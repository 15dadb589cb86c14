package com.cisco.launcher;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import com.cisco.base64.Base64Codec;

public class SslConfigurator {
  public static KeyStore trustStore = null;
  
  public static void installTrustManager() {
    try {
      SSLContext context = SSLContext.getInstance("SSL");
      context.init(null, new TrustManager[] { new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
      } }, null);

      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

        public boolean verify( String string, SSLSession sSLSession ) {
          X509Certificate cert = null;
          try {
            Certificate[] certs = sSLSession.getPeerCertificates();
            if (certs[0] instanceof X509Certificate) {
              cert = (X509Certificate)certs[0];
            }
            if (cert.getSubjectDN() != null){
              if( cert.getSubjectDN().getName().contains("OID.") ){
                return true;
              }
            }
            if( cert.getSubjectX500Principal().getName().contains("CN=") ){
              return true;
            }
            if (cert.getSubjectAlternativeNames() != null){
              return true;
            }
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
  
  public static InputStream openAuthenticatedStream(URL url, String username, String password) throws IOException {

    URLConnection conn = url.openConnection();
    if(username != null && password != null) {
      String usernameBase64 = encodeBasicAuth(username, password);
      conn.setRequestProperty("Authorization", usernameBase64);
    }
    conn.setAllowUserInteraction(true);
    conn.setDoOutput(true);
    conn.setUseCaches(false);
    return conn.getInputStream();

  }

  static String encodeBasicAuth(String username, String password) {
    String s = username + ":" + password;
    return "Basic " + Base64Codec.encodeString(s);
  }
  
}

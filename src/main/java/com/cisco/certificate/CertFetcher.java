/*
 * Opens an HTTPS connection to a device only to run the TLS handshake, letting a CertTrustManager
 * capture the certificate the device presents and check it against the platform trust store. The
 * input is "host" or "host:port", with 443 when no port is given. The method returns true only
 * when a certificate was captured and validated; an untrusted or missing certificate also shows an
 * error dialog, while any exception is printed and gives false.
 */
package com.cisco.certificate;

import java.awt.Frame;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.swing.JOptionPane;

/**
 * Connects to an ASA/IOS device and gets the certificate
 */
public class CertFetcher {
    /**
     * Package-private and empty; the work is done by the static method.
     */
    CertFetcher() {
    }

    public static boolean fetchCertificate(String ipAddress) {
        boolean ret = false;
        TrustManager[] trustAllCerts = null;
        int port = 0;
        String host = "";
        String port_str = "";

        if (ipAddress != null) {
            if (ipAddress.indexOf(":") != -1) {
                String[] split = ipAddress.split(":");
                host = split[0];
                port_str = split[1];
            } else {
                host = ipAddress;
                port_str = "443"; //Default https port
            }
        }

        try {
            CertTrustManager tm = new CertTrustManager();
            tm.setDevice(host);
            trustAllCerts = new TrustManager[]{tm};
            SSLContext sc = SSLContext.getInstance("SSL");
            System.out.println("fetchCertificate: SSLContext=" + sc + " for IP address=" + host);
            // No key managers, so no client certificate is offered; the null random source selects
            // the default one.
            sc.init(null, trustAllCerts, null);

            SSLSocketFactory sslsf = sc.getSocketFactory();
            String urlstr = "https://" + host;
            if (port_str != null && port_str.length() > 0) {
                urlstr = urlstr + ":" + port_str;
            }
            URL url = new URL(urlstr);
            System.out.println(url.getHost());
            // openConnection does not connect yet, so the verifier and socket factory set below
            // are in place before the handshake.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Any host name is accepted; only the presented certificate is of interest here
            conn.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            conn.setSSLSocketFactory(sslsf);
            conn.setUseCaches(false);

            conn.setRequestProperty("User-Agent", "ASDM/");

            System.out.println("Fetch Certificate: conn.connect()");
            // The handshake in connect is what calls checkServerTrusted on tm, so the certificate
            // and trust flag are only read after this returns.
            conn.connect();

            System.out.println("Fetch Certificate: conn.disconnect()");
            conn.disconnect();

            X509Certificate cert = tm.getServerCertificate();
            if (cert != null) {
                System.out.println("fetchCertificate: For device: " + host + " Fetched certificate= " + cert.toString());
                //Trusted only when the platform's trust store validates the chain the device sent
                if (tm.isTrusted()) {
                    ret = true;
                } else {
                    //Not from trusted authority
                    JOptionPane.showMessageDialog(new Frame(), "The security certificate presented by this device is not issued by a trusted certificate authority or \nThe certificate is not trusted because it is self signed.", "Error", JOptionPane.ERROR_MESSAGE);
                    ret = false;
                }
            } else {
                JOptionPane.showMessageDialog(new Frame(), "No certificate received for device: " + host, "Error", JOptionPane.ERROR_MESSAGE);
                ret = false;
            }
        } catch (final ConnectException e) {
            System.out.println("Failed to get certficate for device=" + host + " Cause: " + e.getMessage());
            ret = false;
        } catch (final IOException e) {
            System.out.println("Failed to get certficate for device=" + host + " Cause: " + e.getMessage());
            ret = false;
        } catch (final Throwable t) {
            System.out.println("Failed to get certficate for device=" + host + " Cause: " + t.getMessage());
            ret = false;
        }
        return ret;
    }

}

/*
 * X509TrustManager that never throws from checkServerTrusted, so every handshake goes on, while it
 * keeps the first certificate of the server's chain and records whether the platform's default
 * trust manager accepts that chain. The results stay in fields to be read once the handshake is
 * done; a new instance reports no certificate and false.
 */
package com.cisco.certificate;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts every server and remembers the first certificate of the chain it presented, and whether
 * the platform's trust store validates that chain.
 */
public class CertTrustManager implements X509TrustManager {

    private String device = null;
    private X509Certificate serverCertificate = null;
    private boolean trusted = false;

    public CertTrustManager() {
        System.out.println(this.getClass().getName() + " New Default trust manager created");
    }

    /**
     * Only logs; client chains are never rejected.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        System.out.println(this.getClass().getName() + " client trusted with " + chain.length + ", AuthType = " + authType + ", certificates for device=" + device);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        X509Certificate certificate = chain[0];
        if (chain.length > 1)
            System.out.println(this.getClass() + " More than one certificate from the device " + device);
        if (certificate == null)
            System.out.println(this.getClass() + " No Certificate received from device " + device);
        serverCertificate = certificate;
        // Any exception, including a CertificateException for an unknown issuer or a self-signed
        // chain, is swallowed here and only leaves trusted false.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore loads the JRE's default trust store.
            factory.init((KeyStore) null);
            ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
            trusted = true;
        } catch (Exception e) {
            trusted = false;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    public X509Certificate getServerCertificate() {
        return serverCertificate;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }

}

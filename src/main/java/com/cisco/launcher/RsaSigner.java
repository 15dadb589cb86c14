/*
 * Signs and verifies byte ranges with SHA1withRSA, using an RSA key pair read from classpath
 * resources when constructed. One Signature object serves both roles: initSigning must be called
 * before update and sign, and verify switches it to verify mode, so initSigning is needed again
 * before the next signature. selfTest signs each argument, prints the signature in hex and
 * verifies it.
 */
package com.cisco.launcher;

import com.cisco.nm.util.Str;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RsaSigner {

    public static final Class signerClass = RsaSigner.class;

    private static final String PRIVATE_KEY_STRING = "/private.key";
    private static final String PUBLIC_KEY_STRING = "/public.key";

    /**
     * Created as the field is initialised, so a missing algorithm makes the constructor throw.
     */
    private Signature signature = Signature.getInstance("SHA1withRSA");
    private PrivateKey privateKey;
    private PublicKey publicKey;

    RsaSigner() throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The private key is PKCS#8 and the public key X.509 encoded; the leading '/' makes both
        // names resolve from the classpath root.
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(readResource(PRIVATE_KEY_STRING));
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(readResource(PUBLIC_KEY_STRING));
        privateKey = keyFactory.generatePrivate(privateKeySpec);
        publicKey = keyFactory.generatePublic(publicKeySpec);
    }

    static byte[] readResource(String name) throws Exception {
        return readStream(signerClass.getResourceAsStream(name));
    }

    static byte[] readStream(InputStream stream) throws Exception {
        byte[] buf = new byte[1024];
        for (int nread = 0;;) {
            // Growing before each read keeps the requested length above 0, so read cannot keep
            // returning 0. A 1500-byte stream fills 1024 bytes, grows to 2048, takes the other
            // 476, then hits EOF and returns an exact 1500-byte copy.
            if (nread >= buf.length) { // full
                byte newbuf[] = new byte[2 * buf.length];
                System.arraycopy(buf, 0, newbuf, 0, buf.length);
                buf = newbuf;
            }
            int len = stream.read(buf, nread, buf.length - nread);
            if (len < 0) { // EOF
                byte[] exact = new byte[nread];
                System.arraycopy(buf, 0, exact, 0, nread);
                stream.close();
                return exact;
            }
            nread += len;
        }
    }

    void initSigning() throws Exception {
        signature.initSign(privateKey);
    }

    void update(byte[] buf) throws Exception {
        signature.update(buf, 0, buf.length);
    }

    void update(byte[] buf, int off, int len) throws Exception {
        signature.update(buf, off, len);
    }

    /**
     * After sign the object is reset to the state set by initSign, so further data can be signed
     * with the same key.
     */
    byte[] sign() throws Exception {
        return signature.sign();
    }

    byte[] updateAndSign(byte[] buf, int off, int len) throws Exception {
        signature.update(buf, off, len);
        return signature.sign();
    }

    boolean verify(byte[] buf, int off, int len, byte[] signature) throws Exception {
        this.signature.initVerify(publicKey);
        this.signature.update(buf, off, len);
        return this.signature.verify(signature);
    }

    @Override
    public String toString() {
        return signature == null ? null : signature.toString();
    }

    /**
     * Any failure prints its stack trace and exits with status 1.
     */
    public static void selfTest(String args[]) {
        try {
            RsaSigner signer = new RsaSigner();
            for (int i = 0; i < args.length; ++i) {
                String s = args[i];
                byte[] sBytes = s.getBytes();
                System.out.println("\"" + s + "\"");
                signer.initSigning();
                byte[] sig = signer.updateAndSign(sBytes, 0, sBytes.length);
                System.out.println("   signature: " + Str.toHexString(sig));
                System.out.println("   verifying --> " + signer.verify(sBytes, 0, sBytes.length, sig));
            }
        } catch (final Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

}

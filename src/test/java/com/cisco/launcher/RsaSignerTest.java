/*
 * Captures what RsaSigner.selfTest prints for two strings and checks its layout: each string in
 * quotes, then an indented hex signature, then a verifying line, three lines per string. It then
 * checks the first signature on its own with SHA1withRSA and the public key resource, so the
 * printed hex must be a real signature and not only well-formed.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import org.junit.Test;

/** RsaSigner's self-test signs and verifies each string with the project's key pair. */
public class RsaSignerTest {

    @Test
    public void selfTestPrintsEachSignatureAndItsVerification() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // System.out is swapped for a buffer and restored in finally, so output is restored even
        // if selfTest throws.
        System.setOut(new PrintStream(out, true));
        try {
            RsaSigner.selfTest(new String[] { "first", "second" });
        } finally {
            System.setOut(saved);
        }
        String[] lines = out.toString().split("\n");
        // Two strings times three lines each.
        assertEquals(6, lines.length);
        assertEquals("\"first\"", lines[0]);
        // 512 hex digits are 256 bytes, the signature length of a 2048-bit RSA key.
        assertTrue(lines[1], lines[1].matches("   signature: [0-9a-f]{512}"));
        assertEquals("   verifying --> true", lines[2]);
        assertEquals("\"second\"", lines[3]);
        assertEquals("   verifying --> true", lines[5]);

        // the printed signature holds against the public key on its own
        Signature check = Signature.getInstance("SHA1withRSA");
        // The resource's bytes are read as an X.509-encoded public key.
        check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(RsaSigner.readResource("/public.key"))));
        check.update("first".getBytes());
        // substring(14) skips the three-space indent and the eleven characters of "signature: ".
        assertTrue(check.verify(HexFormat.of().parseHex(lines[1].substring(14))));
    }
}

/*
 * Starts a device whose certificate is written to a temporary file and asks CertFetcher whether to
 * trust it; the answer is true only after Gui.trust adds that certificate.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.cisco.certificate.CertFetcher;

import device.StandInDevice;

/** CertFetcher trusts a certificate that the platform's trust store validates, and no other, whatever its names. */
public class CertFetcherTest {

    @Test
    public void acceptsACertificateTheTrustStoreHolds() throws Exception {
        File cert = new File(Gui.tempDir(), "device.pem");
        StandInDevice device = Gui.device(Gui.tempDir(), cert, "form", true);
        // Without this the fetch shows the error dialog, as the next test expects.
        Gui.trust(cert);
        assertTrue(CertFetcher.fetchCertificate("127.0.0.1:" + device.getPort()));
        device.stop();
    }

    @Test
    public void refusesASelfMadeCertificateWithTheDevicesSubjectAndAnAlternativeName() throws Exception {
        // the stand-in device's certificate has both, and no trust store holds this one
        StandInDevice device = Gui.device(Gui.tempDir(), new File(Gui.tempDir(), "device.pem"), "form", true);
        // Runs on another thread because the fetch waits on the error dialog; the test answers it
        // with OK, then expects false within 30 s.
        CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> CertFetcher.fetchCertificate("127.0.0.1:" + device.getPort()));
        assertEquals("The security certificate presented by this device is not issued by a trusted certificate authority or \n"
                + "The certificate is not trusted because it is self signed.", Gui.answer("Error", "OK").trim());
        assertFalse(result.get(30, TimeUnit.SECONDS));
        device.stop();
    }
}

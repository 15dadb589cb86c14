/*
 * Unit checks of LauncherUtils' static helpers: version names between dotted and parenthesised
 * form, host extraction, IPv6 recognition, bracketing and parsing, and the debug level read from
 * an address's query. No window or server is involved.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The address and version rules that the login and the demo install rest on. */
public class LauncherUtilsTest {

    @Test
    public void versionNamesGetTheirParenthesisedForm() {
        assertEquals("7.1(1)", LauncherUtils.reformatDottedName("7.1.1").toString());
        assertEquals("9.1(2)200", LauncherUtils.reformatDottedName("9.1.2.200").toString());
        // The reverse turns 7.1(1) into dotted form, ending with a trailing dot.
        assertEquals("7.1.1.", LauncherUtils.normalizeDottedName("7.1(1)"));
    }

    @Test
    public void hostIsTakenFromTheAddressWithoutSchemeOrQuery() {
        // The scheme and everything from the question mark on are dropped, but the port and path
        // stay.
        assertEquals("192.0.2.1:443/admin", LauncherUtils.extractHost("https://192.0.2.1:443/admin?debug=5"));
        assertEquals("device", LauncherUtils.extractHost("device"));
        // A scheme with nothing after it leaves an empty host.
        assertEquals("", LauncherUtils.extractHost("https://"));
    }

    @Test
    public void ipv6AddressesAreRecognisedAndBracketed() {
        assertTrue(LauncherUtils.isIpv6Address("fe80::1"));
        // An IPv4 address with a port is not IPv6, even though it contains a colon.
        assertFalse(LauncherUtils.isIpv6Address("127.0.0.1:8443"));
        assertEquals("[fe80::1]", LauncherUtils.bracketIpv6("fe80::1"));
        assertEquals("fe80::1", LauncherUtils.unbracketIpv6("[fe80::1]"));
        // bracketIpv6 leaves text that is not IPv6 as it is.
        assertEquals("127.0.0.1:8443", LauncherUtils.bracketIpv6("127.0.0.1:8443"));
        // The IPv4-mapped form gives sixteen bytes: ten zeros, two 0xff, then the four IPv4 bytes.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, 1, 2, 3, 4 },
                LauncherUtils.parseIpAddress("::ffff:1.2.3.4"));
        // Brackets are stripped before parsing; ::1 ends in the byte 1.
        assertEquals(1, LauncherUtils.parseIpAddress("[::1]")[15]);
    }

    @Test(expected = NumberFormatException.class)
    public void unclosedBracketIsNoAddress() {
        LauncherUtils.parseIpAddress("[::1");
    }

    /**
     * parseDebugParam sets the static LauncherUtils.debugLevel, so each assertion reads the value
     * left by the call just before it.
     */
    @Test
    public void debugLevelComesFromTheQueryAndIsClamped() {
        // A value above 9 is clamped to 9.
        LauncherUtils.parseDebugParam("https://192.0.2.1?debug=12");
        assertEquals(9, LauncherUtils.debugLevel);
        // debug with no value counts as level 1.
        LauncherUtils.parseDebugParam("https://192.0.2.1?x=1&debug");
        assertEquals(1, LauncherUtils.debugLevel);
        LauncherUtils.parseDebugParam("192.0.2.1?debug=5");
        assertEquals(1, LauncherUtils.debugLevel);
        LauncherUtils.parseDebugParam("https://192.0.2.1?debug=0");
        assertEquals(1, LauncherUtils.debugLevel);
    }
}

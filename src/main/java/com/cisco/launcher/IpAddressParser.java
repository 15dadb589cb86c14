/*
 * Parses textual IP addresses into bytes. parseIpAddress takes IPv6 text with optional "::"
 * compression, an optional dotted IPv4 tail and a %scope suffix that it ignores. It returns 16
 * bytes, or only the 4 IPv4 bytes when the result is an IPv4-mapped address, and null on malformed
 * input. parseIpv4 handles the dotted tail, and extractMappedIpv4 recognises the mapped prefix.
 */
package com.cisco.launcher;

public class IpAddressParser {
    private static final int IPV4_BYTES = 4;

    private static final int IPV6_BYTES = 16;

    private static final int GROUP_BYTES = 2;

    public static byte[] parseIpAddress(String ipAddress) {
        if (ipAddress.length() < 2) {
            return null;
        }
        char[] ipAddressChar = ipAddress.toCharArray();
        byte[] result = new byte[IPV6_BYTES];
        int addressEnd = 0;
        final int end = ipAddressChar.length;
        int i = ipAddress.indexOf('%');
        // A '%' with nothing after it is rejected.
        if (i == end - 1) {
            return null;
        }
        // the address part ends where a %scope suffix begins
        if (i != -1) {
            addressEnd = i;
        } else {
            addressEnd = end;
        }
        int index = 0;
        int compressPos = -1;
        int resultIndex = 0;
        int currentTerminalByte = 0;
        boolean sawDigits = false;
        int currentDigit;
        // A leading ':' is only valid as the start of "::". index is left on the second colon so
        // the loop records it as the compression point.
        if (ipAddressChar[index] == ':') {
            ++index;
            if (ipAddressChar[index] != ':') {
                return null;
            }
        }
        int currentTerminalByteStart = index;
        while (index < addressEnd) {
            char c = ipAddressChar[index++];
            currentDigit = Character.digit(c, 16);
            if (currentDigit != -1) {
                // Each hex digit shifts the group left by 4 bits. "12345" reaches 0x12345 > 0xffff
                // and is rejected, while leading zeros such as "0001" are accepted.
                currentTerminalByte = (currentTerminalByte << 4) | currentDigit;
                if (currentTerminalByte > 0xffff) {
                    return null;
                }
                sawDigits = true;
                continue;
            }

            if (c == ':') {
                // Marks where the current group's text starts, in case it turns out to be a dotted
                // IPv4 tail.
                currentTerminalByteStart = index;
                if (!sawDigits) {
                    // A colon with no digits since the previous one is the "::" marker. A second
                    // marker is rejected. compressPos records how many bytes came before it.
                    if (compressPos != -1) {
                        return null;
                    }
                    compressPos = resultIndex;
                    continue;
                } else if (index == addressEnd) {
                    return null;
                }
                if (resultIndex + GROUP_BYTES > IPV6_BYTES) {
                    return null;
                }
                result[resultIndex++] = (byte) ((currentTerminalByte >> 8) & 0xff);
                result[resultIndex++] = (byte) (currentTerminalByte & 0xff);
                sawDigits = false;
                currentTerminalByte = 0;
                continue;
            }
            // At the first '.', the text from the current group's start to addressEnd is re-parsed
            // as IPv4. It needs exactly three dots and room for 4 more bytes. Digits already
            // gathered into currentTerminalByte are discarded, and the loop ends there.
            if (c == '.' && resultIndex + IPV4_BYTES <= IPV6_BYTES) {
                String ipv4str = ipAddress.substring(currentTerminalByteStart, addressEnd);
                int numDots = 0;
                int start = 0;
                while ((start = ipv4str.indexOf('.', start)) != -1) {
                    numDots++;
                    start++;
                }
                if (numDots != 3) {
                    return null;
                }
                byte[] bytes = parseIpv4(ipv4str);
                if (bytes == null) {
                    return null;
                }
                for (int j = 0; j < IPV4_BYTES; j++) {
                    result[resultIndex++] = bytes[j];
                }
                sawDigits = false;
                break;
            }
            // Any other character, or a '.' with no room left, makes the address invalid.
            return null;
        }
        if (sawDigits) {
            if (resultIndex + GROUP_BYTES > IPV6_BYTES) {
                return null;
            }
            result[resultIndex++] = (byte) ((currentTerminalByte >> 8) & 0xff);
            result[resultIndex++] = (byte) (currentTerminalByte & 0xff);
        }
        if (compressPos != -1) {
            // Moves the n bytes written after the "::" to the end of the array, last byte first,
            // zeroing their old slots. For "1::2", bytes 00 01 00 02 with compressPos 2 become 00
            // 01, twelve zeros, 00 02. A "::" in an already full address is rejected.
            int n = resultIndex - compressPos;
            if (resultIndex == IPV6_BYTES) {
                return null;
            }
            for (index = 1; index <= n; index++) {
                int src = compressPos + n - index;
                int dst = IPV6_BYTES - index;
                result[dst] = result[src];
                result[src] = 0;
            }
            resultIndex = IPV6_BYTES;
        }
        // Without "::" the text must supply exactly 16 bytes, as eight groups or six groups plus
        // an IPv4 tail.
        if (resultIndex != IPV6_BYTES) {
            return null;
        }
        byte[] mapped = extractMappedIpv4(result);
        if (mapped != null) {
            return mapped;
        }
        return result;
    }

    public static byte[] parseIpv4(String ipv4str) {
        byte[] bytes = new byte[IPV4_BYTES];
        long addr = 0;
        int octet = 0;
        int digit = 0;
        // digitSeen is true at the start and after each dot, and false once a digit follows. Being
        // true at a dot or at the end therefore means an empty part.
        boolean digitSeen = true;
        int strLen = ipv4str.length();
        if (strLen == 0 || strLen > 15) {
            return null;
        }
        for (int i = 0; i < strLen; i++) {
            char ch = ipv4str.charAt(i);
            if (ch == '.') {
                // A dot after an empty part, after a part above 255, or a fourth dot is rejected.
                if (digitSeen || addr < 0 || addr > 255 || octet == 3) {
                    return null;
                }
                bytes[octet++] = (byte) (addr & 0xFF);
                addr = 0;
                digitSeen = true;
            } else {
                digit = Character.digit(ch, 10);
                if (digit < 0) {
                    return null;
                }
                addr = addr * 10 + digit;
                digitSeen = false;
            }
        }
        // The last part must fit the bytes left. With no dots it must be below 2^32, and after
        // three dots below 256, because the shift is (4 - octet) * 8 bits.
        if (digitSeen || addr < 0 || addr >= (1L << (IPV4_BYTES - octet) * 8)) {
            return null;
        }
        // There are no breaks, so entering at the case for octet writes every byte from that index
        // through 3, spreading the last value big-endian.
        switch (octet) {
        case 0:
            bytes[0] = (byte) ((addr >> 24) & 0xFF);
        case 1:
            bytes[1] = (byte) ((addr >> 16) & 0xFF);
        case 2:
            bytes[2] = (byte) ((addr >> 8) & 0xFF);
        case 3:
            bytes[3] = (byte) ((addr >> 0) & 0xFF);
        }
        return bytes;
    }

    /**
     * Returns the last 4 bytes of an IPv4-mapped address (ten zero bytes, then 0xff 0xff),
     * otherwise null.
     */
    public static byte[] extractMappedIpv4(byte[] address) {
        if (isIpv4Mapped(address)) {
            byte[] ipv4 = new byte[IPV4_BYTES];
            System.arraycopy(address, 12, ipv4, 0, IPV4_BYTES);
            return ipv4;
        }
        return null;
    }
    private static boolean isIpv4Mapped(byte[] address) {
        if (address.length < IPV6_BYTES) {
            return false;
        }
        for (int i = 0; i < 10; i++) {
            if (address[i] != 0) {
                return false;
            }
        }
        // In a signed byte, -1 is 0xff.
        if (address[10] != -1 || address[11] != -1) {
            return false;
        }
        return true;
    }
}

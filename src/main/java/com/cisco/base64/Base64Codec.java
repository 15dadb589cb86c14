/*
 * Converts between bytes and standard Base64 text using a 64-character alphabet and a reverse
 * lookup table, both built once in the static initializer. Encoding packs each 3-byte group into
 * four 6-bit indices and pads the last group with '='. Decoding checks the length, strips trailing
 * '=' and unpacks four characters into up to three bytes. The String helpers convert through the
 * platform default charset.
 */
package com.cisco.base64;

public class Base64Codec {

    private static char[] ALPHABET = new char[64];
    /**
     * Maps an ASCII code to its 6-bit value, or to -1 for any character outside the alphabet, so
     * decode can reject bad input with one lookup.
     */
    private static byte[] DECODE_TABLE;

    static {
        int currentAlphaIndex = 0;
        for (char i = 'A'; i <= 'Z'; i++) {
            ALPHABET[currentAlphaIndex++] = i;
        }
        for (char i = 'a'; i <= 'z'; i++) {
            ALPHABET[currentAlphaIndex++] = i;
        }
        for (char i = '0'; i <= '9'; i++) {
            ALPHABET[currentAlphaIndex++] = i;
        }
        ALPHABET[currentAlphaIndex++] = '+';
        ALPHABET[currentAlphaIndex++] = '/';

        // Now create the reverse table
        DECODE_TABLE = new byte[128];
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }

    public static String encodeString(String input) {
        return new String(encode(input.getBytes()));
    }

    public static char[] encode(byte[] input) {
        return encodeBytes(input, input.length);
    }

    public static char[] encodeBytes(byte[] data, int length) {
        // Count of real, non-padding characters; the array below is rounded up to a multiple of 4.
        // For length 1: (4+2)/3 = 2, so the output is two characters then "=="; for length 2: 10/3
        // = 3, giving one '='.
        int encodedLength = (length * 4 + 2) / 3;
        char[] encoded = new char[((length + 2) / 3) * 4];
        int a, b, c, d;
        int octets = 0;
        int currentData = 0;
        int currentEncoded = 0;
        while (currentData < length) {
            a = data[currentData++] & 0xFF;
            b = (currentData < length) ? data[currentData++] & 0xFF : 0;
            c = (currentData < length) ? data[currentData++] & 0xFF : 0;
            d = a >>> 2;
            octets = ((a & 3) << 4 | b >>> 4);
            encoded[currentEncoded++] = ALPHABET[d];
            encoded[currentEncoded++] = ALPHABET[octets];
            d = ((b & 0xF) << 2 | c >>> 6);
            encoded[currentEncoded] = currentEncoded < encodedLength ? ALPHABET[d] : '=';
            currentEncoded++;
            d = c & 0x3F;
            encoded[currentEncoded] = currentEncoded < encodedLength ? ALPHABET[d] : '=';
            currentEncoded++;
        }
        return encoded;
    }

    public static String decodeString(String input) {
        return new String(decode(input.toCharArray()));
    }

    public static byte[] decode(char[] data) {
        int dataLength = data.length;
        byte[] decoded;
        if ((dataLength % 4) != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not " + "a multiple of 4.");
        }
        // Determine actual length of encoded data (excluding trailing '=' padding).
        int trimmedLength = dataLength;
        while (trimmedLength > 0 && data[trimmedLength - 1] == '=') {
            trimmedLength--;
        }
        // Each 4 characters hold 3 bytes, so "QQ==" trims to 2 characters and gives 2*3/4 = 1
        // byte.
        decoded = new byte[trimmedLength * 3 / 4];
        int a, b, c, d;
        int currentData = 0;
        int currentDecoded = 0;
        while (currentData < trimmedLength) {
            a = data[currentData++];
            b = data[currentData++];
            // The final group may have only 2 or 3 real characters; 'A' maps to 0 and adds no bits
            // to the bytes kept. A trimmed length of 4n+1 instead reads a '=' as b, which the
            // table rejects.
            c = currentData < trimmedLength ? data[currentData++] : 'A';
            d = currentData < trimmedLength ? data[currentData++] : 'A';

            // Checked before indexing because the table covers only codes 0 to 127.
            if ((a > 127) || (b > 127) || (c > 127) || (d > 127)) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            a = DECODE_TABLE[a];
            b = DECODE_TABLE[b];
            c = DECODE_TABLE[c];
            d = DECODE_TABLE[d];
            if (a < 0 || b < 0 || c < 0 || d < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            a = ((a << 2) | (b >>> 4));
            b = (((b & 0xF) << 4) | (c >>> 2));
            c = (((c & 0x3) << 6) | d);
            decoded[currentDecoded++] = (byte) a;
            // Stops at the computed length, so bytes made only from padded positions are never
            // written.
            if (currentDecoded < decoded.length) {
                decoded[currentDecoded++] = (byte) b;
            }
            if (currentDecoded < decoded.length) {
                decoded[currentDecoded++] = (byte) c;
            }
        }
        return decoded;
    }

}

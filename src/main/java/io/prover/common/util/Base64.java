/*
 * Base64 and hex helpers. Encoding goes through android.util.Base64 with no line breaks and
 * through BouncyCastle's Hex, while decode walks the alphabet itself and rejects anything outside
 * it.
 */
package io.prover.common.util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

/**
 * Standard Base64 (RFC 4648, with padding) and lowercase hex.
 */
public final class Base64 {
    private static final String TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Base64() {
    }

    /**
     * The 64 characters of the alphabet, in order, as ASCII bytes.
     */
    public static byte[] getBase64BytesTable() {
        return TABLE.getBytes(StandardCharsets.US_ASCII);
    }

    public static String encodeBase64(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Padding is optional; any other character outside the alphabet throws
     * IllegalArgumentException (android.util.Base64 would skip it).
     */
    public static byte[] decode(String data) {
        int end = data.length();
        while (end > 0 && data.charAt(end - 1) == '=') end--;
        // Each character holds 6 bits, and leftover bits under 8 are dropped: 4 characters give 24
        // bits and 3 bytes, while 3 characters left after one '=' give 18 bits and 2 bytes.
        byte[] out = new byte[end * 6 / 8];
        int buffer = 0;
        int bits = 0;
        int pos = 0;
        for (int i = 0; i < end; i++) {
            int v = TABLE.indexOf(data.charAt(i));
            if (v < 0) throw new IllegalArgumentException("Not a Base64 character: " + data.charAt(i));
            // Bits shifted past the top of the int are never read again; the cast keeps the 8 bits
            // just completed.
            buffer = buffer << 6 | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[pos++] = (byte) (buffer >> bits);
            }
        }
        return out;
    }

    public static String encodeHex(byte[] data) {
        return Hex.toHexString(data);
    }
}

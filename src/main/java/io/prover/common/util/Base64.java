package io.prover.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648, with padding) and lowercase hex.
 */
public final class Base64 {
    private static final String TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Base64() {
    }

    /**
     * The 64 characters of the alphabet, in order, as ASCII bytes.
     */
    public static byte[] getBase64BytesTable() {
        return TABLE.getBytes(StandardCharsets.US_ASCII);
    }

    public static String encodeBase64(byte[] data) {
        StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            out.append(TABLE.charAt(n >>> 18 & 63)).append(TABLE.charAt(n >>> 12 & 63));
            out.append(i + 1 < data.length ? TABLE.charAt(n >>> 6 & 63) : '=');
            out.append(i + 2 < data.length ? TABLE.charAt(n & 63) : '=');
        }
        return out.toString();
    }

    /**
     * Padding is optional; any other character outside the alphabet throws
     * IllegalArgumentException.
     */
    public static byte[] decode(String data) {
        int end = data.length();
        while (end > 0 && data.charAt(end - 1) == '=') end--;
        byte[] out = new byte[end * 6 / 8];
        int buffer = 0;
        int bits = 0;
        int pos = 0;
        for (int i = 0; i < end; i++) {
            int v = TABLE.indexOf(data.charAt(i));
            if (v < 0) throw new IllegalArgumentException("Not a Base64 character: " + data.charAt(i));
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
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] & 0xff) >>> 4];
            out[2 * i + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }
}

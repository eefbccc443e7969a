package io.prover.common.util.encoders;

public final class Strings {
    /**
     * Return a String created from the passed in byte array, expanding
     * each byte to a char.
     *
     * @param sin the byte array to be converted
     * @return a String representing the bytes passed in.
     */
    public static String fromByteArray(byte[] sin)
    {

        return new String(asCharArray(sin));
    }

    /**
     * Return a char array created from the passed in byte array by
     * straight expansion.
     *
     * @param bytes the byte array
     * @return a char array
     */
    public static char[] asCharArray(byte[] bytes)
    {
        int i = bytes.length;
        char[] cs = new char[i];
        for(int x=0; x!=i; x++) {
            // Masking with 0xff keeps each value in 0..255, so byte -1 becomes char 255 rather
            // than 65535.
            cs[x] = (char)(bytes[x] & 0xff);
        }
        return cs;
    }
}

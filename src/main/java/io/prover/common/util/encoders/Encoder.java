package io.prover.common.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Contract for a two-way byte encoding that writes its results to a stream. Every method returns
 * the count of bytes it wrote to out, not the count read from the input, and stream failures
 * surface as IOException.
 */
public interface Encoder {
    /**
     * Encode the contents of the passed in data block returning the
     * number of bytes produced.
     *
     * @param in byte values to be encoded.
     * @param inOff offset in the in array to start processing from.
     * @param length the length of the data block to be encoded.
     * @param out the output stream to store output in.
     * @return number of bytes produced.
     */
    int encode(byte[] in, int inOff, int length, OutputStream out)
            throws IOException;

    /**
     * Decode the contents of the passed in String and write the
     * decoded data to out returning the number of bytes written.
     *
     * @param data string to be decoded.
     * @param out the output stream to store decoded data in.
     * @return number of bytes produced.
     */
    int decode(String data, OutputStream out)
            throws IOException;

    /**
     * Decode the contents of the passed in data block and write the
     * decoded data to out returning the number of bytes written.
     *
     * @param data byte values to be decoded.
     * @param off offset in the data array to start processing from.
     * @param length the length of the data block to be decoded.
     * @param out the output stream to store decoded data in.
     * @return number of bytes produced.
     */
    int decode(byte[] data, int off, int length, OutputStream out)
            throws IOException;
}

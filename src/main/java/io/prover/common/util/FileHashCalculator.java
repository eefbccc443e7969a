/*
 * Computes a SHA-256 digest of either a given stream or a stream it opens from an IOpenable,
 * reading it in 4 KB chunks. A cancel() call from another thread sets a shared atomic flag that
 * the read loop checks after each chunk, so the hash is abandoned with a null result.
 */
package io.prover.common.util;

import io.prover.common.model.IOpenable;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileHashCalculator {
    private final IOpenable source;
    private final InputStream inputStream;
    private final AtomicBoolean cancel = new AtomicBoolean();

    public FileHashCalculator(IOpenable source) {
        this.source = source;
        this.inputStream = null;
    }

    public FileHashCalculator(InputStream inputStream) {
        this.source = null;
        this.inputStream = inputStream;
    }

    public byte[] calculateHash() throws NoSuchAlgorithmException, IOException {

        InputStream input = inputStream;

        if(input == null) {
            input = source.open();
        }

        // A stream opened here from the source is closed here, whatever the outcome.
        try {
            MessageDigest sha = MessageDigest.getInstance("sha256");

            byte[] buff = new byte[4096];
            // Reads to the end of the stream, which available() does not tell.
            for (int n; (n = input.read(buff)) >= 0; ) {

                // A set flag is never cleared, so later calls also return null after their first
                // chunk; an empty stream still yields a digest because the loop body never runs.
                if (cancel.get()) return null;

                sha.update(buff, 0, n);
            }

            return sha.digest();
        } finally {
            // Only a stream opened from the source is closed, because a caller-supplied stream
            // still belongs to the caller.
            if (input != inputStream) input.close();
        }
    }

    public void cancel() {
        cancel.set(true);
    }
}

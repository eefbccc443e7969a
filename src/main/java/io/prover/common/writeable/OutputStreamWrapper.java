/*
 * Passes every write and flush straight to a wrapped stream. An optional callback is called once
 * that stream has been closed.
 */
package io.prover.common.writeable;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream {
    public interface OnClosedCallback {
        void onClosed();
    }

    private final OutputStream source;
    private final OnClosedCallback onClosedCallback;
    public OutputStreamWrapper(final OutputStream os, final OnClosedCallback onClosedCallback) {
        this.source = os;
        this.onClosedCallback = onClosedCallback;
    }

    @Override
    public void write(int i) throws IOException {
        source.write(i);
    }

    @Override
    public void write(byte[] b) throws IOException {
        source.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        source.write(b,off,len);
    }

    @Override
    public void flush() throws IOException {
        source.flush();
    }

    /**
     * The callback runs only after flush and close both return; if either throws, it is skipped.
     * Each call to close runs it again.
     */
    @Override
    public void close() throws IOException {
        source.flush();
        source.close();
        if (this.onClosedCallback != null) {
            this.onClosedCallback.onClosed();
        }
    }
}

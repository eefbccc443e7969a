/*
 * Wraps another request body and counts the bytes it writes, posting throttled upload-progress
 * updates to the main thread. writeTo puts a CountingSink in front of the transport sink and adds
 * an Okio buffer on top. It then lets the delegate write through that chain and flushes it. The
 * sink adds up bytes per write and reports at most once per 60 ms window, but the write that
 * brings the count to the content length always reports.
 */
package io.prover.common.transport.base;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.model.IOpenable;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class CountingRequestBody extends RequestBody {

    private final Handler handler = new Handler(Looper.getMainLooper());

    protected final IOpenable file;
    protected RequestBody delegate;
    protected UploadProgressListener listener;

    protected CountingSink countingSink;

    /**
     * Defines how often in ms updates to be sent back.
     */
    private static final long MIN_TIME_BETWEEN_NOTIFY = 60;
    /**
     * Deadline before which no further update is posted; the first write normally passes it
     * because time has moved on since construction.
     */
    long dontNotifyUntil = System.currentTimeMillis();

    public CountingRequestBody(RequestBody delegate, IOpenable file, UploadProgressListener listener) {
        this.delegate = delegate;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // -1 tells OkHttp the length is unknown, and then the count never equals it, so no forced
        // final update occurs.
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);

        delegate.writeTo(bufferedSink);

        // The Okio buffer can hold trailing bytes, and until they are flushed they are neither
        // sent nor counted.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);

            bytesWritten += byteCount;

            long length = contentLength();

            if (System.currentTimeMillis() >= dontNotifyUntil || bytesWritten == length) {
                dontNotifyUntil = System.currentTimeMillis() + MIN_TIME_BETWEEN_NOTIFY;

                // The lambda reads the bytesWritten field when it runs, not when posted, so it may
                // report a larger count than at posting time.
                handler.post(() -> listener.onRequestProgress(file, bytesWritten, length));
            }
        }
    }

    public interface UploadProgressListener {
        void onRequestProgress(IOpenable file, long bytesWritten, long contentLength);
    }
}

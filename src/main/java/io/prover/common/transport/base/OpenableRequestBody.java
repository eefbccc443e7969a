/*
 * Request body that streams an IOpenable, taking its length from the source and its media type
 * from the caller.
 */
package io.prover.common.transport.base;

import io.prover.common.model.IOpenable;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OpenableRequestBody extends RequestBody {

    final MediaType contentType;
    final IOpenable src;

    public OpenableRequestBody(MediaType contentType, IOpenable src) {
        this.contentType = contentType;
        this.src = src;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return src.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            // Opens the source anew on every writeTo call.
            source = Okio.source(src.open());
            sink.writeAll(source);
        } finally {
            // Closes the stream whether the copy succeeds or throws.
            Util.closeQuietly(source);
        }
    }

}

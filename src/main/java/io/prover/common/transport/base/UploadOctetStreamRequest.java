/*
 * POSTs one IOpenable as a raw application/octet-stream body and carries any parameters in the URL
 * query string instead of a form. createRequest wraps the body in a CountingRequestBody only when
 * a listener was set before it runs, then appends the encoded parameters to siteUrl.
 */
package io.prover.common.transport.base;

import android.net.Uri;

import io.prover.common.model.IOpenable;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class UploadOctetStreamRequest<Result> extends NetworkRequest<Result> {
    private final IOpenable file;
    private final HashMap<String, String> parameters = new HashMap<>();
    private CountingRequestBody.UploadProgressListener uploadProgressListener;

    public UploadOctetStreamRequest(
            final OkHttpClient httpClient,
            final String siteUrl,
            final IOpenable file,
            final INetworkRequestListener<Result> networkRequestListener
    ) {
        super(httpClient, siteUrl, networkRequestListener);
        this.file = file;
    }

    public UploadOctetStreamRequest<Result> addParameter(final String fieldName, final String value){
        this.parameters.put(fieldName, value);
        return this;
    }

    public UploadOctetStreamRequest<Result> setUploadProgressListener(CountingRequestBody.UploadProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
        return this;
    }

    @Override
    protected Request createRequest() {
        RequestBody body = new OpenableRequestBody(MediaType.parse("application/octet-stream"), this.file);

        if (this.uploadProgressListener != null) {
            body = new CountingRequestBody(body, this.file, this.uploadProgressListener);
        }

        String url = this.siteUrl;

        // With no parameters, siteUrl is used unchanged. Otherwise, for example, siteUrl ending
        // "?x=1" plus a="b c" becomes "...?x=1&a=b%20c&", leaving a trailing '&' after the last
        // pair.
        if (this.parameters.size() > 0) {
            StringBuilder urlBuilder = new StringBuilder(url);
            // Picks '&' when the URL already has a query, so existing query pairs are kept.
            urlBuilder.append(url.contains("?") ? "&" : "?");

            for (String key : this.parameters.keySet()) {
                final String value = this.parameters.get(key);

                urlBuilder.append(Uri.encode(key));
                urlBuilder.append("=");
                urlBuilder.append(Uri.encode(value));
                urlBuilder.append("&");
            }
            url = urlBuilder.toString();
        }

        return new Request.Builder()
                .url(url)
                .post(body)
                .build();
    }
}

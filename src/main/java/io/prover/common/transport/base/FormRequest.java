/*
 * Base for requests that send URL-encoded form parameters. Subclasses fill parameters, and
 * createRequest builds them into a body only for request types that enclose one. Otherwise it
 * passes null, and in both cases it hands off to the inherited createRequest overload.
 */
package io.prover.common.transport.base;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class FormRequest<Result> extends NetworkRequest<Result> {

    private final String method;
    private final RequestType requestType;

    protected final FormBody.Builder parameters = new FormBody.Builder();

    public FormRequest(OkHttpClient client, String path, String method, RequestType requestType, INetworkRequestListener<Result> networkRequestListener) {
        super(client, path, networkRequestListener);
        this.method = method;
        this.requestType = requestType;
    }

    /**
     * Callers that give no request type get Post.
     */
    public FormRequest(OkHttpClient client, String path, String method, INetworkRequestListener<Result> networkRequestListener) {
        this(client, path, method, RequestType.Post, networkRequestListener);
    }

    @Override
    protected Request createRequest() {
        FormBody formBody = null;

        if (requestType.isEnclosing()) {
            // Parameters added after this build call are not in the returned body.
            formBody = parameters.build();
        }

        return createRequest(method, requestType, formBody);
    }

    public String getLogString() {
        return method;
    }
}

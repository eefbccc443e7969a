/*
 * Sends one HTTP call per instance on the shared OkHttp client and reports its life to the
 * listener on the main thread. execute builds the request through the subclass's createRequest,
 * posts the start and enqueues the call with this object as the callback. onResponse or onFailure
 * then runs on an OkHttp thread. Every ending passes through finish, whose atomic flag lets only
 * the first one through.
 */
package io.prover.common.transport.base;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.transport.exception.ServerException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * One call to the server on the shared client. The listener hears of the start, then of exactly
 * one of done, error or cancel, always on the main thread and with this request.
 */
public abstract class NetworkRequest<Result> implements Callback {

    /**
     * Every request shares this handler, and its posts run in order, so the start posted by
     * execute reaches the listener before any ending posted after it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected final OkHttpClient client;
    protected final String siteUrl;
    private final INetworkRequestListener<Result> listener;

    private final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Lets onFailure ignore the IOException that OkHttp reports for a call cancelled here.
     */
    private volatile boolean cancelled;
    private volatile Call call;

    private long startTime;
    private long endTime;

    public NetworkRequest(OkHttpClient client, String siteUrl, INetworkRequestListener<Result> listener) {
        this.client = client;
        this.siteUrl = siteUrl;
        this.listener = listener;
    }

    public NetworkRequest<Result> execute() {
        startTime = System.currentTimeMillis();
        mainHandler.post(() -> {
            if (listener != null) listener.onNetworkRequestStart(this);
        });
        try {
            // A throw from createRequest, such as OkHttp rejecting a body on a GET, ends the
            // request with an error and sends nothing.
            call = client.newCall(createRequest());
        } catch (Exception e) {
            finish(() -> listener.onNetworkRequestError(this, e));
            return this;
        }
        call.enqueue(this);
        return this;
    }

    /**
     * The listener hears of the cancel at once, unless the request has already finished.
     */
    public void cancel() {
        cancelled = true;
        Call c = call;
        if (c != null) c.cancel();
        finish(() -> listener.onNetworkRequestCancel(this));
    }

    /**
     * Milliseconds from execute to the reply, or 0 while it runs.
     */
    public long getTimeTookToComplete() {
        return endTime == 0 ? 0 : endTime - startTime;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (cancelled) return;
        finish(() -> listener.onNetworkRequestError(this, e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The try closes the body on every path, and a throw from reading it, from parse or from
        // parseException becomes an error.
        try (ResponseBody body = response.body()) {
            String content = body == null ? "" : body.string();
            int code = response.code();
            if (isResponseOk(content, code)) {
                Result result = parse(content, code);
                finish(() -> listener.onNetworkRequestDone(this, result));
            } else {
                Exception error = parseException(content, code);
                finish(() -> listener.onNetworkRequestError(this, error));
            }
        } catch (Exception e) {
            finish(() -> listener.onNetworkRequestError(this, e));
        }
    }

    private void finish(Runnable notification) {
        // Only the first caller wins the flag, so a late reply after a cancel, or a cancel after
        // the reply, is dropped.
        if (!finished.compareAndSet(false, true)) return;
        // For example, a start at 1000 ms and an ending at 1350 ms give 350.
        endTime = System.currentTimeMillis();
        if (listener != null) mainHandler.post(notification);
    }

    protected boolean isResponseOk(String body, int responseCode) {
        // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 301 gives 3 and
        // goes to parseException.
        return responseCode / 100 == 2;
    }

    protected abstract Result parse(String body, int responseCode) throws IOException, JSONException;

    protected Exception parseException(String body, int responseCode) {
        return new ServerException(responseCode, body);
    }

    protected abstract Request createRequest();

    /**
     * The action is appended to the site URL; a null body is sent only with non-enclosing types.
     */
    protected Request createRequest(String action, RequestType requestType, RequestBody requestBody) {
        // OkHttp rejects a null body for POST and PUT, so an empty body with no media type is used
        // instead.
        if (requestBody == null && requestType.isEnclosing()) {
            requestBody = RequestBody.create(new byte[0], null);
        }
        return new Request.Builder()
                .url(siteUrl + action)
                .method(requestType.requestTypeString(), requestBody)
                .build();
    }
}

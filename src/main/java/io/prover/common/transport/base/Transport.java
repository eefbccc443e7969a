/*
 * Base for transports. It holds one OkHttp client for all their requests and wraps callers'
 * listeners, so each request's start and ending update a running count and reach the shared
 * network listeners. A caller's listener may implement only some of the callbacks; the wrapper
 * checks each with instanceof and passes on just those. SessionRequestWrapper also stores a
 * returned session in SessionManager, and getCheckSession refuses to go on without a valid
 * session.
 */
package io.prover.common.transport.base;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import io.prover.common.transport.exception.ServerException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

/**
 * Owns the HTTP client and counts the requests running through its wrappers. Network listeners
 * added here hear of every wrapped request.
 */
public abstract class Transport {

    /**
     * Connections give up after 30 seconds and reads after 60; OkHttp then reports an IOException,
     * which listeners receive as an error.
     */
    protected final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The atomic count is the true value, and requestCounterLive only mirrors it.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();

    /**
     * The number of running requests, posted to the main thread on every change.
     */
    public final MutableLiveData<Integer> requestCounterLive = new MutableLiveData<>(0);

    /**
     * Raw, so requests of any result type can be forwarded through this one list.
     */
    @SuppressWarnings("rawtypes")
    private final NetworkListenerListWrapper networkListeners = new NetworkListenerListWrapper();

    public int getRequestCount() {
        return requestCounter.get();
    }

    @SuppressWarnings("unchecked")
    public void addNetworkListener(INetworkRequestListener listener) {
        networkListeners.addListener(listener);
    }

    @SuppressWarnings("unchecked")
    public void removeNetworkListener(INetworkRequestListener listener) {
        networkListeners.removeListener(listener);
    }

    /**
     * Returns the current session while it is valid. Otherwise the listener, if it takes errors,
     * is told on the main thread, and null is returned.
     */
    protected Session getCheckSession(INetworkRequestBasicListener<?> listener) {
        if (SessionManager.INSTANCE.isSessionValid()) {
            // Reading through getSession may run the renew callback when the session is close to
            // its end.
            return SessionManager.INSTANCE.getSession();
        }
        if (listener instanceof INetworkRequestErrorListener) {
            // The error is passed with a null request, because no request exists yet.
            handler.post(() -> ((INetworkRequestErrorListener) listener).onNetworkRequestError(null,
                    new ServerException(401, "No valid session")));
        }
        return null;
    }

    private void changeRequestCount(int delta) {
        // postValue may be called from any thread. LiveData keeps only the latest of several posts
        // made before the main thread runs, so observers can skip values.
        requestCounterLive.postValue(requestCounter.addAndGet(delta));
    }

    /**
     * Hands each event to the caller's listener, for the parts of it that it implements, and to
     * the transport's network listeners, and keeps the request count.
     */
    public class NetworkRequestWrapper<T> implements INetworkRequestListener<T> {
        private final INetworkRequestBasicListener<T> listener;

        public NetworkRequestWrapper(INetworkRequestBasicListener<T> listener) {
            this.listener = listener;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onNetworkRequestStart(NetworkRequest request) {
            // A request that fails inside execute still posts a start and then an error, so the
            // count goes up by one and back down.
            changeRequestCount(1);
            networkListeners.onNetworkRequestStart(request);
            if (listener instanceof INetworkRequestStartListener) {
                ((INetworkRequestStartListener) listener).onNetworkRequestStart(request);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onNetworkRequestDone(NetworkRequest request, T response) {
            changeRequestCount(-1);
            networkListeners.onNetworkRequestDone(request, response);
            if (listener != null) {
                listener.onNetworkRequestDone(request, response);
            }
        }

        @Override
        public void onNetworkRequestError(NetworkRequest request, Exception ex) {
            changeRequestCount(-1);
            networkListeners.onNetworkRequestError(request, ex);
            if (listener instanceof INetworkRequestErrorListener) {
                ((INetworkRequestErrorListener) listener).onNetworkRequestError(request, ex);
            }
        }

        @Override
        public void onNetworkRequestCancel(NetworkRequest request) {
            changeRequestCount(-1);
            networkListeners.onNetworkRequestCancel(request);
            if (listener instanceof INetworkRequestCancelListener) {
                ((INetworkRequestCancelListener) listener).onNetworkRequestCancel(request);
            }
        }
    }

    /**
     * A session that a request returns becomes the current one before the caller hears of it.
     */
    public class SessionRequestWrapper extends NetworkRequestWrapper<Session> {

        public SessionRequestWrapper(INetworkRequestBasicListener<Session> listener) {
            super(listener);
        }

        @Override
        public void onNetworkRequestDone(NetworkRequest request, Session result) {
            // A null result leaves the current session unchanged.
            if (result != null) {
                SessionManager.INSTANCE.setSession(result);
            }
            // The session is stored first, so a caller that reads SessionManager from its done
            // callback already gets the new one.
            super.onNetworkRequestDone(request, result);
        }
    }
}

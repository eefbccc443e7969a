/*
 * Caches one value from a network fetch and shares it among callers. requestValue answers from the
 * cache, or else queues the callback and, when requestCounter is 0, asks the executor for a fetch
 * with this keeper as its listener. The network callbacks then lower the counter. On success they
 * also store the value and call the queued callbacks, the listeners and the network listeners, in
 * that order.
 */
package io.prover.common.transport.keeper;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.NetworkListenerListWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one value fetched through its executor. A value older than valueTimeout (0: never by age)
 * is outdated. Callers waiting in requestValue and every listener hear of each fetched value;
 * network listeners also hear of each request's start, error and cancel.
 */
public class SimpleItemKeeper<T> implements ISimpleItemKeeper<T>, INetworkRequestListener<T> {

    protected T value;
    /**
     * Counts running fetches: doRequest raises it, and each ending lowers it but never below 0.
     */
    protected int requestCounter;

    private final long valueTimeout;
    private long valueTimestamp;
    private final Executor<T> executor;

    private final List<ISimpleGetObjectCallback<T>> waiting = new ArrayList<>();
    private final List<ISimpleGetObjectCallback<T>> listeners = new CopyOnWriteArrayList<>();
    private final NetworkListenerListWrapper<T> networkListeners = new NetworkListenerListWrapper<>();

    public SimpleItemKeeper(long valueTimeout, Executor<T> executor) {
        this.valueTimeout = valueTimeout;
        this.executor = executor;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void clear() {
        value = null;
        valueTimestamp = 0;
    }

    @Override
    public boolean isOutdated() {
        // For example, with valueTimeout 5000 and a value stored at 1000 ms, at 6000 ms the
        // difference is 5000 and the value is outdated; a null value always is.
        return value == null || (valueTimeout > 0 && System.currentTimeMillis() - valueTimestamp >= valueTimeout);
    }

    /**
     * A value that is still good goes to the callback at once, unless forceApi asks for a new one.
     * Otherwise the callback waits for the next fetched value, and a request starts unless one is
     * running.
     */
    @Override
    public void requestValue(ISimpleGetObjectCallback<T> callback, boolean forceApi) {
        if (!forceApi && !isOutdated()) {
            if (callback != null) callback.onRequestResult(value);
            return;
        }
        if (callback != null) waiting.add(callback);
        // A forced request made while a fetch runs only waits for that fetch and does not start
        // another.
        if (requestCounter == 0) {
            doRequest();
        }
    }

    protected void doRequest() {
        requestCounter++;
        executor.executeRequest(this);
    }

    @Override
    public void addListener(ISimpleGetObjectCallback<T> listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeListener(ISimpleGetObjectCallback<T> listener) {
        listeners.remove(listener);
    }

    public void addListener(INetworkRequestListener<T> listener) {
        networkListeners.addListener(listener);
    }

    @Override
    public void onNetworkRequestStart(NetworkRequest request) {
        networkListeners.onNetworkRequestStart(request);
    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, T item) {
        // The counter is lowered first so that a callback below which calls requestValue can start
        // a new fetch.
        requestFinished();
        value = item;
        valueTimestamp = System.currentTimeMillis();
        // The list is copied and emptied before any callback runs, so a callback that queues
        // itself again is kept for the next fetch and is not reached by this loop.
        List<ISimpleGetObjectCallback<T>> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (ISimpleGetObjectCallback<T> callback : callbacks) callback.onRequestResult(item);
        for (ISimpleGetObjectCallback<T> listener : listeners) listener.onRequestResult(item);
        networkListeners.onNetworkRequestDone(request, item);
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception error) {
        // Waiting callbacks stay queued after an error or a cancel, and the next successful fetch
        // answers them.
        requestFinished();
        networkListeners.onNetworkRequestError(request, error);
    }

    @Override
    public void onNetworkRequestCancel(NetworkRequest request) {
        requestFinished();
        networkListeners.onNetworkRequestCancel(request);
    }

    private void requestFinished() {
        if (requestCounter > 0) requestCounter--;
    }

    public interface Executor<T> {
        void executeRequest(INetworkRequestListener<T> listener);
    }
}

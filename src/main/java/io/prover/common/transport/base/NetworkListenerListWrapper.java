/*
 * Fans each request event out to a list of listeners in insertion order, so one request can notify
 * several parties. The copy-on-write list lets listeners be added or removed while an event is
 * being dispatched. Each loop walks the snapshot it began with, so a change first takes effect on
 * the next event.
 */
package io.prover.common.transport.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkListenerListWrapper<T> implements INetworkRequestListener<T> {

    private final List<INetworkRequestListener<T>> listeners = new CopyOnWriteArrayList<>();

    public NetworkListenerListWrapper() {
    }

    /**
     * Unlike addListener, this adds every array element without a duplicate check.
     */
    public NetworkListenerListWrapper(INetworkRequestListener<T>[] requestListeners) {
        for (INetworkRequestListener<T> requestListener : requestListeners) {
            listeners.add(requestListener);
        }
    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, T response) {
        for (INetworkRequestListener<T> listener : listeners) {
            listener.onNetworkRequestDone(request, response);
        }
    }

    @Override
    public void onNetworkRequestCancel(NetworkRequest request) {
        for (INetworkRequestListener<T> listener : listeners) {
            listener.onNetworkRequestCancel(request);
        }
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception ex) {
        for (INetworkRequestListener<T> listener : listeners) {
            listener.onNetworkRequestError(request, ex);
        }
    }

    @Override
    public void onNetworkRequestStart(NetworkRequest request) {
        for (INetworkRequestListener<T> listener : listeners) {
            listener.onNetworkRequestStart(request);
        }
    }

    public void addListener(INetworkRequestListener<T> listener) {
        // contains compares with equals, so adding a listener equal to a present one does nothing.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(INetworkRequestListener<T> listener) {
        listeners.remove(listener);
    }

    public void clear() {
        if (listeners.size() > 0) {
            listeners.clear();
        }
    }

}

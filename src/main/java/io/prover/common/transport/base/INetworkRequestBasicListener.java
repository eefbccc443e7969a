/*
 * Callback that receives a completed request and its typed response.
 */
package io.prover.common.transport.base;

public interface INetworkRequestBasicListener<T> {
    void onNetworkRequestDone(NetworkRequest request, T response);
}

/*
 * Callback that receives a failed request and its exception.
 */
package io.prover.common.transport.base;

public interface INetworkRequestErrorListener {
    void onNetworkRequestError(NetworkRequest request, Exception ex);
}

/*
 * Callback told when a request is cancelled.
 */
package io.prover.common.transport.base;

public interface INetworkRequestCancelListener {
    void onNetworkRequestCancel(NetworkRequest request);
}

/*
 * Callback told when a request starts.
 */
package io.prover.common.transport.base;

public interface INetworkRequestStartListener {
    void onNetworkRequestStart(NetworkRequest request);
}

/*
 * Exposes a doHello action and a running total of requests made.
 */
package io.prover.common.transport;

public interface INetworkHolder {
    void doHello();

    int getTotalRequestsCounter();
}

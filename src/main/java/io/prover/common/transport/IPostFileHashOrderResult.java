/*
 * Pending reply that also reports which OrderType it belongs to.
 */
package io.prover.common.transport;

import io.prover.common.enterprise.transport.response.IPendingReply;

public interface IPostFileHashOrderResult extends IPendingReply {
    OrderType getOrderType();
}

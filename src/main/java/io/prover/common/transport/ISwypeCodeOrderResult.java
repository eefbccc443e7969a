/*
 * Pending reply with a swype code, its OrderType, an inherited order id and a fake flag.
 */
package io.prover.common.transport;

import io.prover.common.enterprise.transport.response.IPendingReply;

public interface ISwypeCodeOrderResult extends IPendingReply, IPosfFileOfferHolder {

    String getSwypeCode();

    OrderType getOrderType();

    boolean isFake();
}

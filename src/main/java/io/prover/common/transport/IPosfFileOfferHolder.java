/*
 * Exposes an order id, which ISwypeCodeOrderResult inherits.
 */
package io.prover.common.transport;

public interface IPosfFileOfferHolder {
    String getOrderId();
}

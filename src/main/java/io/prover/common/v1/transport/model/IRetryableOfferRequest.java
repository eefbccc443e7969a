/*
 * Pairs an offer with its OrderRequestData.
 */
package io.prover.common.v1.transport.model;

import io.prover.common.v1.transport.OrderRequestData;

public interface IRetryableOfferRequest {
    IOffer getOffer();
    OrderRequestData getOrderRequestData();
}

/*
 * Wraps an offer as an order request that has been placed but has no result yet. It always reports
 * itself as pending, and it uses the offer's id as the request id.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;

public class OrderRequestResult implements IOfferResult {
    public final IOffer offer;
    public OrderRequestResult(IOffer offer) {
        this.offer = offer;
    }

    @Override
    public boolean isStillPending() {
        return true;
    }

    @Override
    public String getRequestId() {
        return offer.offerId();
    }

    @Override
    public IOffer getOffer() {
        return offer;
    }
}

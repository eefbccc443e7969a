/*
 * Fixed IOfferResult built from an offer and a pending flag. The request id is the offer's id, so
 * getRequestId needs a non-null offer.
 */
package io.prover.common.v1.transport.model;

public class SimpleOfferResult implements IOfferResult {
    private final IOffer offer;
    private final boolean pending;

    public SimpleOfferResult(IOffer offer, boolean pending) {
        this.offer = offer;
        this.pending = pending;
    }

    @Override
    public IOffer getOffer() {
        return offer;
    }

    @Override
    public boolean isStillPending() {
        return pending;
    }

    @Override
    public String getRequestId() {
        return offer.offerId();
    }


}

package io.prover.common.v1.transport.model;

import io.prover.common.transport.IPosfFileOfferHolder;

/**
 * Holds an offer that does not provide a file hash.
 */
public class PostFileNoHashOfferHolder implements IPosfFileOfferHolder, IOfferHolder {
    IOffer offer;

    public PostFileNoHashOfferHolder(IOffer offer) {
        this.offer = offer;
    }

    @Override
    public String getOrderId() {
        // The order id is the offer's own id; no separate order id is kept here.
        return offer.offerId();
    }

    @Override
    public IOffer getOffer() {
        return offer;
    }
}

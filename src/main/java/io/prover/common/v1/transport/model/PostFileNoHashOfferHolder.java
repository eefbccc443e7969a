package io.prover.common.v1.transport.model;

import io.prover.common.transport.IPosfFileOfferHolder;

public class PostFileNoHashOfferHolder implements IPosfFileOfferHolder, IOfferHolder {
    IOffer offer;

    public PostFileNoHashOfferHolder(IOffer offer) {
        this.offer = offer;
    }

    @Override
    public String getOrderId() {
        return offer.offerId();
    }

    @Override
    public IOffer getOffer() {
        return offer;
    }
}

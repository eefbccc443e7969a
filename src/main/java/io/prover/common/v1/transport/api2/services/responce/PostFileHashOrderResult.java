/*
 * Wraps a poll result for a hash-submission order; from the reply it derives only whether the
 * order is still pending.
 */
package io.prover.common.v1.transport.api2.services.responce;

import io.prover.common.transport.IPostFileHashOrderResult;
import io.prover.common.transport.OrderType;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFileHashOrderResult implements IPostFileHashOrderResult, IOfferResult {

    private final IOffer offer;

    private final boolean pending;

    public PostFileHashOrderResult(IOffer offer, JSONObject response) throws JSONException {
        this.offer = offer;

        JSONObject data = response.getJSONObject("data");

        // The order stays pending below two confirmations: 0 or 1 keeps it pending, 2 or more ends
        // it. A missing "data" or "confirmations" throws JSONException.
        this.pending = data.getInt("confirmations") < 2;
    }

    @Override
    public OrderType getOrderType() {
        return offer.orderType();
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

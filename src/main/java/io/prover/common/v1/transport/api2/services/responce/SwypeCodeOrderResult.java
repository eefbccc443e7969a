/*
 * Holds the swype code for an offer once the server has one, or a pending marker until then. One
 * constructor takes explicit values, the other reads a server reply. All id, type and fake queries
 * are delegated to the offer.
 */
package io.prover.common.v1.transport.api2.services.responce;

import io.prover.common.transport.ISwypeCodeOrderResult;
import io.prover.common.transport.OrderType;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SwypeCodeOrderResult implements ISwypeCodeOrderResult, IOfferResult {

    private final IOffer offer;

    private final boolean pending;
    private final String  swypeCode;

    public SwypeCodeOrderResult(IOffer offer, String swypeCode, boolean pending) {
        this.offer = offer;
        this.swypeCode = swypeCode;
        this.pending = pending;
    }

    public SwypeCodeOrderResult(IOffer offer, JSONObject response) throws JSONException {
        this.offer = offer;

        // A null or missing "data" means there is no code yet. Otherwise "data" must contain
        // "swype-sequence", or a JSONException is thrown.
        if (response.isNull("data")) {
            pending = true;
            swypeCode = null;
        } else {
            pending = false;
            swypeCode = response.getJSONObject("data").getString("swype-sequence");
        }
    }

    @Override
    public String getSwypeCode() {
        return swypeCode;
    }

    @Override
    public OrderType getOrderType() {
        return offer.orderType();
    }

    @Override
    public boolean isFake() {
        return offer.isFake();
    }

    @Override
    public boolean isStillPending() {
        return pending;
    }

    @Override
    public String getRequestId() {
        return offer.offerId();
    }

    @Override
    public IOffer getOffer() {
        return offer;
    }

    @Override
    public String getOrderId() {
        // This is the same value as getRequestId, because the offer id also serves as the order
        // id.
        return offer.offerId();
    }
}

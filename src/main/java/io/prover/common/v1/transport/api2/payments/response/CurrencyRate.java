/*
 * Holds one quote entry read from JSON: the price, the currency it is in, and a timestamp scaled
 * by 1000.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.Currency;

import org.json.JSONException;
import org.json.JSONObject;

class CurrencyRate {
    public final double rate;
    public final Currency currency;
    public final long timestamp;

    public CurrencyRate(JSONObject jo) throws JSONException {
        rate = jo.getDouble("price");
        currency = Currency.parse(jo.getString("currency"));
        // The scaling is done in long arithmetic; for example, 1600 becomes 1600000.
        timestamp = jo.getLong("timestamp") * 1000L;
    }
}

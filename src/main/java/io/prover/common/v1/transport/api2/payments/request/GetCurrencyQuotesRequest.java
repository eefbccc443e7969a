/*
 * Requests the payment currency quotes with a GET that sends no session, and turns the JSON reply
 * into an ICurrencyRates through CurrencyRatesApi2.
 */
package io.prover.common.v1.transport.api2.payments.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.payments.response.CurrencyRatesApi2;
import io.prover.common.v1.transport.model.ICurrencyRates;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCurrencyQuotesRequest extends ProverApi2Request<ICurrencyRates> {
    public GetCurrencyQuotesRequest(OkHttpClient client, INetworkRequestListener<ICurrencyRates> listener) {
        // Unlike the other payment requests here, this constructor passes no Session to the base
        // request.
        super(client, RequestType.Get, "/payments/Payments/Quotes", listener);
    }

    @Override
    protected ICurrencyRates parse(String body, int code) throws IOException, JSONException {
        // The status code is not used; a body that is not a JSON object makes the JSONObject
        // constructor throw JSONException.
        return new CurrencyRatesApi2(new JSONObject(body));
    }
}

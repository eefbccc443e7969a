/*
 * Polls by GET for the swype code of an offer and wraps the reply in a SwypeCodeOrderResult tied
 * to that offer. The result stays pending while the reply has no "data". A 404 with a JSON body is
 * reported as OfferNotFoundException.
 */
package io.prover.common.v1.transport.api2.services.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.OfferNotFoundException;
import io.prover.common.v1.transport.api2.services.responce.SwypeCodeOrderResult;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSwypeCodeRequest extends ProverApi2Request<IOfferResult> {

    private final IOffer offer;

    public GetSwypeCodeRequest(OkHttpClient client, Session session, IOffer offer, INetworkRequestListener<IOfferResult> listener) {
        super(client, session, RequestType.Get, "/verification/Services/GetSwype", listener);

        this.offer = offer;

        addParameter("OfferId", offer.offerId());
    }

    /**
     * Java's covariant overriding allows the narrower return type, and it still satisfies the
     * IOfferResult the listener expects.
     */
    @Override
    protected SwypeCodeOrderResult parse(String result, int statusCode) throws IOException, JSONException {
        return new SwypeCodeOrderResult(offer, new JSONObject(result));
    }

    @Override
    protected Exception parseException(String result, int statusCode) {
        // A 404 whose body is not JSON, and any other status, are left to the base class.
        if (statusCode == 404) {
            try {
                return new OfferNotFoundException(new JSONObject(result), statusCode);
            } catch (JSONException ignored) {
            }
        }

        return super.parseException(result, statusCode);
    }
}

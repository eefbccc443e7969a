/*
 * Asks by POST that the server start the swype step for an offer. Nothing in a successful reply is
 * read, so the result only ties the offer to a SimpleOfferResult. A 404 with a JSON body becomes
 * OfferNotFoundException.
 */
package io.prover.common.v1.transport.api2.services.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.OfferNotFoundException;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;
import io.prover.common.v1.transport.model.SimpleOfferResult;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestSwypeRequest extends ProverApi2Request<IOfferResult> {

    private final IOffer offer;

    public RequestSwypeRequest(OkHttpClient client, Session session, IOffer offer, INetworkRequestListener<IOfferResult> listener) {
        super(client, session, RequestType.Post, "/verification/Services/RequestSwype", listener);

        this.offer = offer;

        // The POST requests here send the key as "offerId", while the GET requests use "OfferId".
        addParameter("offerId", offer.offerId());
    }

    @Override
    protected IOfferResult parse(String result, int statusCode) throws IOException, JSONException {
        // The reply body is ignored, so every successful status gives the same result for this
        // offer.
        return new SimpleOfferResult(offer, true);
    }

    @Override
    protected Exception parseException(String result, int statusCode) {
        // If the 404 body fails to parse as JSON, the exception is swallowed and the base handling
        // below decides.
        if (statusCode == 404) {
            try {
                return new OfferNotFoundException(new JSONObject(result), statusCode);
            } catch (JSONException ignored) {
            }
        }

        return super.parseException(result, statusCode);
    }
}

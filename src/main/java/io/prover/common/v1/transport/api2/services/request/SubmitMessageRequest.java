/*
 * Sends by POST an optional message tied to an offer. A successful reply yields a
 * SimpleOfferResult without the body being read. A 404 with a JSON body is reported as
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

public class SubmitMessageRequest extends ProverApi2Request<IOfferResult> {

    private final IOffer offer;

    public SubmitMessageRequest(OkHttpClient client, Session session, IOffer offer, String message, INetworkRequestListener<IOfferResult> listener) {
        super(client, session, RequestType.Post, "/verification/Services/SubmitMessage", listener);

        this.offer = offer;

        addParameter("offerId", offer.offerId());

        // A null message leaves out the "message" parameter entirely, so the server then receives
        // only the offer id.
        if (message != null) {
            addParameter("message", message);
        }
    }

    @Override
    protected IOfferResult parse(String result, int statusCode) throws IOException, JSONException {
        // Nothing in the reply is used, so any success gives the same result for this offer.
        return new SimpleOfferResult(offer, true);
    }

    @Override
    protected Exception parseException(String result, int statusCode) {
        // If the 404 body fails to parse, the exception is dropped and the base handling below
        // decides.
        if (statusCode == 404) {
            try {
                return new OfferNotFoundException(new JSONObject(result), statusCode);
            } catch (JSONException ignored) {
            }
        }

        return super.parseException(result, statusCode);
    }
}

/*
 * Fetches by GET the current result of an earlier offer and builds the result class that matches
 * the offer's order type. The offer and message given at construction are passed into that result.
 * A 404 whose body is JSON is reported as OfferNotFoundException.
 */
package io.prover.common.v1.transport.api2.services.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.OfferNotFoundException;
import io.prover.common.v1.transport.api2.services.responce.CreateQrCodeOrderResult;
import io.prover.common.v1.transport.api2.services.responce.PostFileHashOrderResult;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderResultRequest extends ProverApi2Request<IOfferResult> {

    /**
     * Only a QR code result receives this; the other order types drop it.
     */
    private final String message;
    private final IOffer offer;

    public GetOrderResultRequest(OkHttpClient client, Session session, IOffer offer, String message, INetworkRequestListener<IOfferResult> listener) {
        super(client, session, RequestType.Get, "/verification/Services/GetResult", listener);

        this.offer = offer;
        this.message = message;

        // This is the only parameter; its key is "OfferId", unlike the "offerId" that the POST
        // requests in this package send.
        addParameter("OfferId", offer.offerId());
    }

    @Override
    protected IOfferResult parse(String result, int statusCode) throws IOException, JSONException {
        // The choice depends on the offer given here, not on the reply, so that offer must be the
        // one the server answered about. Each result class gets the whole reply and reads "data"
        // itself.
        switch (offer.orderType()) {
            case QrCode:
                return new CreateQrCodeOrderResult(offer, message, new JSONObject(result));

            case HashNoSwype:
            case SwypeServerDefault:
            case SwypeFast:
            case SwypeFull:
                return new PostFileHashOrderResult(offer, new JSONObject(result));

            default:
                // Any order type not listed above fails here with an IllegalArgumentException.
                throw new IllegalArgumentException("Not implemented for: " + offer.orderType().name());
        }
    }

    @Override
    protected Exception parseException(String result, int statusCode) {
        // A 404 body that fails to parse as JSON is swallowed and falls through to the base
        // handling below, as does every other status.
        if (statusCode == 404) {
            try {
                return new OfferNotFoundException(new JSONObject(result), statusCode);
            } catch (JSONException ignored) {
            }
        }

        return super.parseException(result, statusCode);
    }
}

/*
 * Sends by POST the hash of a media file for an offer, with an optional geolocation. On success
 * the reply body is ignored and the result is a SimpleOfferResult for the offer. A 404 with a JSON
 * body becomes OfferNotFoundException.
 */
package io.prover.common.v1.transport.api2.services.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.util.Base64;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.OfferNotFoundException;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;
import io.prover.common.v1.transport.model.SimpleOfferResult;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitMediaHashRequest extends ProverApi2Request<IOfferResult> {

    private final IOffer offer;

    public SubmitMediaHashRequest(OkHttpClient client, Session session, IOffer offer, byte[] mediaHash, GeoTag geoTag, INetworkRequestListener<IOfferResult> listener) {
        super(client, session, RequestType.Post, "/verification/Services/SubmitMediaHash", listener);

        this.offer = offer;

        addParameter("offerId", offer.offerId());
        // The raw hash bytes go out as the text that Base64.encodeHex makes of them, under
        // "sha256Hash"; their length is not checked here.
        addParameter("sha256Hash", Base64.encodeHex(mediaHash));

        // Geolocation is optional: with no tag, or with a tag whose JSON conversion throws, the
        // request is still sent with only the offer id and the hash.
        if (geoTag != null) {
            try {
                addParameter("geolocation", geoTag.toJson());
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    protected IOfferResult parse(String result, int statusCode) throws IOException, JSONException {
        // The body is not read; a successful status alone produces this result.
        return new SimpleOfferResult(offer, true);
    }

    @Override
    protected Exception parseException(String result, int statusCode) {
        // A 404 body that is not valid JSON, and every other status, fall through to the base
        // handling.
        if (statusCode == 404) {
            try {
                return new OfferNotFoundException(new JSONObject(result), statusCode);
            } catch (JSONException ignored) {
            }
        }

        return super.parseException(result, statusCode);
    }
}

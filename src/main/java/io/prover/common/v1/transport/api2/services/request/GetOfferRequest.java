/*
 * Asks the server by POST for a new offer of the given order type and turns the "data" object of
 * its reply into an Offer2.
 */
package io.prover.common.v1.transport.api2.services.request;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.services.responce.Offer2;
import io.prover.common.v1.transport.model.IOffer;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOfferRequest extends ProverApi2Request<IOffer> {

    public final OrderType type;

    public GetOfferRequest(OkHttpClient client, Session session, OrderType type, INetworkRequestListener<IOffer> listener) {
        super(client, session, RequestType.Post, "/verification/Services/GetOffer", listener);

        this.type = type;

        // The type is sent in the server's string form, the same conversion Offer2.toJson uses, so
        // a requested type and a parsed offer's type share one spelling.
        addParameter("type", toServerTypeString(type));
    }

    @Override
    protected IOffer parse(String result, int statusCode) throws IOException, JSONException {
        // The offer is stamped with the local clock at parse time and is never fake; Offer2
        // measures its expiry from this stamp, so the countdown starts on receipt.
        return new Offer2(new JSONObject(result).getJSONObject("data"), System.currentTimeMillis(), false);
    }

}

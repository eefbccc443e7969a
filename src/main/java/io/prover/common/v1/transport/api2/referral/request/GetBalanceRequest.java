/*
 * Fetches the referral balance with a GET on the payments referrals balance path and turns the
 * JSON reply into a Balance. The constructor only fixes the method, the path and the listener, and
 * adds no query parameters.
 */
package io.prover.common.v1.transport.api2.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.referral.responce.Balance;
import io.prover.common.v1.transport.model.IBalance;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBalanceRequest extends ProverApi2Request<IBalance> {

    public GetBalanceRequest(
        final OkHttpClient httpClient,
        final Session session,
        final INetworkRequestListener<IBalance> listener
    ) {
        super(httpClient, session, RequestType.Get, "/payments/Referrals/Balance", listener);
    }

    @Override
    protected IBalance parse(final String responseBody, final int responseCode) throws IOException, JSONException {
        // The whole body is handed to Balance, which reads its per-currency entries from the
        // top-level data array.
        return new Balance(new JSONObject(responseBody));
    }
}

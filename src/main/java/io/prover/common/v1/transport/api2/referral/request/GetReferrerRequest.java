/*
 * Asks who referred the session's user and parses the reply's data object into a ReferralUser
 * marked as not the current user. A data field that is JSON null or absent means there is no
 * referrer, and parse then returns null instead of a user.
 */
package io.prover.common.v1.transport.api2.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.referral.responce.ReferralUser;
import io.prover.common.v1.transport.model.IReferralUser;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReferrerRequest extends ProverApi2Request<IReferralUser> {

    public GetReferrerRequest(
        final OkHttpClient httpClient,
        final Session session,
        final INetworkRequestListener<IReferralUser> listener
    ) {
        super(httpClient, session, RequestType.Get, "/payments/Referrals/GetReferrer", listener);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected IReferralUser parse(final String responseBody, final int responseCode) throws IOException, JSONException {
        // The body is parsed once for this check and again, in the else branch, for the user
        // object.
        if (new JSONObject(responseBody).isNull("data")) {
            return null;
        } else {
            return new ReferralUser(false, new JSONObject(responseBody).getJSONObject("data"));
        }
    }
}

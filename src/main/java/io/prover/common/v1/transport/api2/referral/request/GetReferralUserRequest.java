/*
 * Looks up one referral user by code, by email, by both or by neither, and parses the data object
 * of the reply into a ReferralUser. The caller says up front whether the result is the current
 * user. That flag is stored here and copied into the parsed object rather than read from the
 * response.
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

public class GetReferralUserRequest extends ProverApi2Request<IReferralUser> {

    /**
     * Carried into the parsed ReferralUser; the response itself is not consulted for it.
     */
    private final boolean isCurrentUser;
    private final Session session;

    public GetReferralUserRequest(
        final OkHttpClient httpClient,
        final Session session,
        final boolean currentUser,
        final String code,
        final String email,
        final INetworkRequestListener<IReferralUser> listener
    ) {
        super(httpClient, session, RequestType.Get, "/payments/Referrals/GetUser", listener);
        this.isCurrentUser = currentUser;
        this.session = session;
        // Null filters are left out of the query, so with both null no lookup parameter is sent.
        if (code != null) {
            addParameter("Code", code);
        }
        if (email != null) {
            addParameter("Email", email);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected IReferralUser parse(final String responseBody, final int responseCode) throws IOException, JSONException {
        return new ReferralUser(isCurrentUser, new JSONObject(responseBody).getJSONObject("data"));
    }

    public Session getSession() {
        return session;
    }
}

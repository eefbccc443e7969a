/*
 * Asks the "referral_program/referrer" endpoint who referred a user, chosen by code or email. The
 * reply is parsed into a ReferralUser that is never flagged as the current user.
 */
package io.prover.common.v1.transport.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.v1.transport.referral.responce.ReferralUser;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRefererRequest extends ProverRequest<IReferralUser> {

    public final String code;
    public final String email;

    public GetRefererRequest(OkHttpClient httpClient, Session session,
                             String code, String email, INetworkRequestListener<IReferralUser> listener) {
        super(httpClient, "referral_program/referrer", listener);
        this.code = code;
        this.email = email;

        parameters.add("session_key", session.sessionKey);
        // The code wins when both values are given. With neither, only the session key goes out.
        if (code != null) {
            parameters.add("code", code);
        } else if(email != null) {
            parameters.add("email", email);
        }
    }

    @Override
    protected IReferralUser parse(String body, int statusCode) throws IOException, JSONException {
        JSONObject json = new JSONObject(body);
        // Unlike GetReferalUserRequest, a missing or null "referrer" yields ReferralUser.empty()
        // and never null. Callers can therefore read its fields without a null check.
        return json.isNull("referrer") ? ReferralUser.empty() : new ReferralUser(false, json.getJSONObject("referrer"));
    }
}

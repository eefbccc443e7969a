/*
 * Asks the "referral_program/user" endpoint for one referral user, found by code or email, or by
 * session alone. It parses the "user" object into a ReferralUser carrying the caller's
 * isCurrentUser flag. The arguments are kept in fields for later reading.
 */
package io.prover.common.v1.transport.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.v1.transport.referral.responce.ReferralUser;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReferalUserRequest extends ProverRequest<IReferralUser> {

    private final boolean isCurrentUser;
    public final String email;
    public final String code;
    public final Session session;

    public GetReferalUserRequest(OkHttpClient httpClient, Session session, boolean isCurrentUser, String code, String email, INetworkRequestListener<IReferralUser> listener) {
        super(httpClient, "referral_program/user", listener);

        this.isCurrentUser = isCurrentUser;
        this.email = email;
        this.code = code;
        this.session = session;

        parameters.add("session_key", session.sessionKey);
        // A code takes priority and the email is then ignored. If both are null, only the session
        // key is sent.
        if (code != null) {
            parameters.add("code", code);
        } else if (email != null) {
            parameters.add("email", email);
        }
    }

    @Override
    protected IReferralUser parse(String body, int statusCode) throws JSONException {
        JSONObject json = new JSONObject(body);
        // If "user" is missing or JSON null, the result is null, not an empty user. Otherwise the
        // isCurrentUser flag from the constructor is stamped onto the parsed user.
        return json.isNull("user") ? null : new ReferralUser(isCurrentUser, json.getJSONObject("user"));
    }

}

/*
 * Sends a referrer choice, given as a code or an email, to "referral_program/define_referrer". The
 * value actually sent is kept in referrer.
 */
package io.prover.common.v1.transport.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;

public class SetReferrerRequest extends ProverRequest<Boolean> {

    public final String referrer;

    public SetReferrerRequest(OkHttpClient httpClient, Session session, String code, String email, INetworkRequestListener<Boolean> listener) {
        super(httpClient, "referral_program/define_referrer", listener);

        parameters.add("session_key", session.sessionKey);
        // A code wins. Otherwise the email is sent and stored as referrer even when it is null.
        if(code != null) {
            referrer = code;
            parameters.add("code", code);
        } else {
            referrer = email;
            parameters.add("email", email);
        }

    }

    @Override
    protected Boolean parse(String body, int statusCode) throws IOException, JSONException {
        // The body and status are ignored: every reply that reaches parse counts as success.
        return true;
    }

}

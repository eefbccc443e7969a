/*
 * Extends a session by posting its key with a fresh nonce and a signature over session key + nonce
 * from KeySecurityManager; the reply is parsed into a new ProverSession with its own key and
 * lifetime.
 */
package io.prover.common.v1.transport.auth.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.util.KeySecurityManager;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.auth.responce.ProverSession;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewSessionRequest extends ProverRequest<Session> {
    public RenewSessionRequest(OkHttpClient client, Session session, KeySecurityManager secManager, INetworkRequestListener<Session> listener) {
        super(client, "account/renew_session", listener);

        // The nonce must be read before signing because it is part of the signed text: key "k" and
        // nonce "n" sign "kn".
        String nonce = secManager.nextNonce();
        String sign = secManager.sign(session.sessionKey + nonce);

        parameters
                .add("session_key", session.sessionKey)
                .add("nonce", nonce)
                .add("signature", sign);
    }

    @Override
    protected Session parse(String body, int code) throws JSONException {
        return new ProverSession(new JSONObject(body));
    }
}

/*
 * Logs in with a login and password, also sending the client's public key, and turns the JSON
 * reply into a ProverSession that carries the session key and the session lifetime.
 */
package io.prover.common.v1.transport.auth.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.auth.responce.ProverSession;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends ProverRequest<Session> {
    public LoginRequest(OkHttpClient client, String login, String password, String pubKey, INetworkRequestListener<Session> listener) {
        super(client, "account/auth", listener);

        parameters
                .add("login", login)
                .add("password", password)
                .add("public_key", pubKey);
    }

    /**
     * Throws JSONException if the body is not a JSON object or lacks session_key, current_datetime
     * or expiration_datetime, which ProverSession reads.
     */
    @Override
    protected Session parse(String body, int code) throws JSONException {
        return new ProverSession(new JSONObject(body));
    }
}

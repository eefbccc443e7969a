/*
 * Renews a session by posting its refresh and access tokens with the device id, and parses the
 * reply into a new ProverApi2Session.
 */
package io.prover.common.v1.transport.api2.auth;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshSessionRequest extends ProverApi2Request<Session> {
    public RefreshSessionRequest(OkHttpClient client, ProverApi2Session session, String deviceId, INetworkRequestListener<Session> listener) {
        // Uses the same login path as LoginRequest, but sends tokens instead of email and
        // password.
        super(client, RequestType.Post, "/users/Authentication/Login", listener);

        addParameter("deviceId", deviceId);
        addParameter("refreshToken", session.getRefreshToken());
        // sessionKey holds the access token, which ProverApi2Session passed to its Session
        // superclass.
        addParameter("accessToken", session.sessionKey);
    }

    @Override
    protected Session parse(String response, int statusCode) throws IOException, JSONException {
        return new ProverApi2Session(new JSONObject(response));
    }
}

/*
 * Sends an email and password login together with the device id by POST, and turns the JSON reply
 * into a ProverApi2Session.
 */
package io.prover.common.v1.transport.api2.auth;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.BadLoginException;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends ProverApi2Request<Session> {

    public LoginRequest(OkHttpClient httpClient, String email, String password, String deviceId, INetworkRequestListener<Session> listener) {
        super(httpClient, RequestType.Post, "/users/Authentication/Login", listener);

        addParameter("deviceId", deviceId);
        addParameter("email", email);
        addParameter("password", password);
    }

    @Override
    protected Session parse(String response, int statusCode) throws IOException, JSONException {
        // The session reads accessToken, refreshToken and expires from the reply's "data" object;
        // a missing field throws JSONException.
        return new ProverApi2Session(new JSONObject(response));
    }

    @Override
    protected Exception parseException(String raw, int responseCode) {
        // A 404 with a JSON body becomes BadLoginException carrying the parsed body; a 404 with a
        // non-JSON body and every other code fall back to the base handling.
        if (responseCode == 404) {
            try {
                return new BadLoginException(new JSONObject(raw), responseCode);
            } catch (JSONException e) {
                return super.parseException(raw, responseCode);
            }
        } else {
            return super.parseException(raw, responseCode);
        }
    }
}

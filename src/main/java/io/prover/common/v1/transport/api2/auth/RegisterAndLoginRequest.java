/*
 * Registers an account and logs it in with one POST. The body is nested JSON rather than flat
 * parameters, and the reply is parsed into a ProverApi2Session.
 */
package io.prover.common.v1.transport.api2.auth;

import android.util.Log;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAndLoginRequest extends ProverApi2Request<Session> {

    public RegisterAndLoginRequest(OkHttpClient httpClient, String email, String password, String deviceId, INetworkRequestListener<Session> listener) {
        super(httpClient, RequestType.Post, "/users/Authentication/RegisterAndLogin", listener);

        try {
            // The body is {"deviceId": …, "registration": {"email": …, "password": …}}. regJson is
            // filled after being attached, which works because put stores the same object.
            JSONObject object = new JSONObject();

            object.put("deviceId", deviceId);

            JSONObject regJson = new JSONObject();
            object.put("registration", regJson);

            regJson.put("email", email);
            regJson.put("password", password);

            setJsonParameters(object);

        } catch (Exception e) {
            // If building the JSON throws, the error is only logged: setJsonParameters is skipped
            // and the constructor still returns.
            Log.e("io.prover.NetRequest", "RegisterAndLoginRequest: ", e);
        }
    }

    @Override
    protected Session parse(String raw, int statusCode) throws IOException, JSONException {
        return new ProverApi2Session(new JSONObject(raw));
    }
}

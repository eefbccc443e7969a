/*
 * Sets a device PIN for an already signed-in user with an authenticated PUT that sends the PIN
 * digits and the device id.
 */
package io.prover.common.v1.transport.api2.auth;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;

public class SetPinCodeRequest extends ProverApi2Request<Boolean> {
    public SetPinCodeRequest(OkHttpClient httpClient, ProverApi2Session session, int[] pinCode, String deviceId, INetworkRequestListener<Boolean> listener) {
        // This constructor takes the session, unlike the login requests, so the call is made on
        // behalf of that user.
        super(httpClient, session, RequestType.Put, "/users/Authentication/SetPinCode", listener);

        StringBuilder builder = new StringBuilder();

        // Digits are joined as decimal text, for example {0,7,3,1} becomes "0731", the same
        // encoding PinLoginRequest sends.
        for (int i=0;i<pinCode.length;i++) {
            builder.append(pinCode[i]);
        }

        addParameter("pinCode", builder.toString());
        addParameter("deviceId", deviceId);
    }

    @Override
    protected Boolean parse(String raw, int statusCode) throws IOException, JSONException {
        // The reply body is ignored: any reply that reaches parse counts as success.
        return true;
    }
}

/*
 * Logs in with a numeric PIN and a stored refresh token instead of credentials, mapping PIN and
 * token failures to dedicated exceptions.
 */
package io.prover.common.v1.transport.api2.auth;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.BadPincodeException;
import io.prover.common.v1.transport.api2.exception.UserTokenNotFoundException;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PinLoginRequest extends ProverApi2Request<Session> {
    public PinLoginRequest(OkHttpClient httpClient, int[] pinCode, String deviceRefreshToken, INetworkRequestListener<Session> listener) {
        super(httpClient, RequestType.Post, "/users/Authentication/LoginWithPinCode", listener);

        StringBuilder builder = new StringBuilder();

        // Each element is appended as decimal text with no separator: {1,2,3,4} gives "1234", and
        // an element of 12 adds "12". An empty array sends "".
        for (int i=0;i<pinCode.length;i++) {
            builder.append(pinCode[i]);
        }

        addParameter("pinCode", builder.toString());
        addParameter("refreshToken", deviceRefreshToken);
    }

    @Override
    protected Session parse(String response, int statusCode) throws IOException, JSONException {
        return new ProverApi2Session(new JSONObject(response));
    }

    @Override
    protected Exception parseException(String raw, int responseCode) {
        // 401 and 470 both mean a wrong PIN; 404 means the refresh token was not found. In each
        // case a non-JSON body falls back to the base exception, as do all other codes.
        if (responseCode == 401 || responseCode == 470) {
            try {
                return new BadPincodeException(new JSONObject(raw), responseCode);
            } catch (JSONException e) {
                return super.parseException(raw, responseCode);
            }
        } else if (responseCode == 404) {
            try {
                return new UserTokenNotFoundException(new JSONObject(raw), responseCode);
            } catch (JSONException e) {
                return super.parseException(raw, responseCode);
            }
        } else {
            return super.parseException(raw, responseCode);
        }
    }
}

/*
 * Builds the GET request for a verification session's result and turns the response body into a
 * VerificationResultReply. A 404 error body is mapped to VerificationSessionNotFoundException. Any
 * other status, or a 404 whose body is not JSON, falls back to the base class's error parsing.
 */
package io.prover.common.v1.transport.api2.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.VerificationSessionNotFoundException;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVerificationSessionResultRequest extends ProverApi2Request<VerificationResultReply> {
    public CheckVerificationSessionResultRequest(OkHttpClient client, String sessionToken, INetworkRequestListener<VerificationResultReply> listener) {
        super(client, RequestType.Get, "/verification/Verification/VerificationResult", listener);
        // The session token is the only parameter of this request.
        addParameter("VerificationSessionToken", sessionToken);
    }

    @Override
    protected VerificationResultReply parse(String response, int code) throws IOException, JSONException {
        // The false flag is passed unchanged to VerificationResultReply; a body that is not JSON
        // throws JSONException to the caller.
        return new VerificationResultReply(new JSONObject(response), false);
    }

    @Override
    protected Exception parseException(String response, int code) {
        if (code == 404) {
            try {
                // The exception is built from the parsed error body together with the status code.
                return new VerificationSessionNotFoundException(new JSONObject(response), code);
            } catch (JSONException ignored) {
            }
        }
        // A 404 whose body fails to parse also ends up here, because the JSONException above is
        // swallowed.
        return super.parseException(response, code);
    }
}

/*
 * Builds the PUT request that asks the server to generate a certificate for a verification session
 * and returns the certificate URL from the response's data object. A 404 with a JSON body maps to
 * VerificationSessionNotFoundException; every other error goes to the base parser.
 */
package io.prover.common.v1.transport.api2.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.VerificationSessionNotFoundException;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateVerificationCertificateRequest extends ProverApi2Request<String> {
    public GenerateVerificationCertificateRequest(OkHttpClient client, String sessionToken, INetworkRequestListener<String> listener) {
        super(client, RequestType.Put, "/verification/Verification/GenerateCertificate", listener);
        // The same token is set both as a URI query parameter and as a regular request parameter.
        addUriQueryParameter("VerificationSessionToken", sessionToken);
        addParameter("VerificationSessionToken", sessionToken);
    }

    @Override
    protected String parse(String response, int code) throws IOException, JSONException {
        JSONObject json = new JSONObject(response);
        JSONObject data = json.getJSONObject("data");
        // Expects a body like {"data":{"url":...}}; a missing data object or url key throws
        // JSONException.
        return data.getString("url");
    }

    @Override
    protected Exception parseException(String response, int code) {
        if (code == 404) {
            try {
                return new VerificationSessionNotFoundException(new JSONObject(response), code);
            } catch (JSONException ignored) {
            }
        }
        // Also reached when a 404 body is not JSON, because that JSONException is swallowed.
        return super.parseException(response, code);
    }
}

/*
 * Builds the POST that creates a verification session from a file name and a solved hashcash, and
 * returns the session token from the response's data object.
 */
package io.prover.common.v1.transport.api2.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.hashcash.HashCash;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class StartVerificationSessionRequest extends ProverApi2Request<String> {

    public StartVerificationSessionRequest(OkHttpClient httpClient, String fileName, HashCash hashCash, INetworkRequestListener<String> listener) {
        super(httpClient, RequestType.Post, "/verification/Verification/CreateVerificationSession", listener);
        addParameter("fileName", fileName);
        // The file hash parameter is taken from the hashcash's resource, so the hash sent always
        // matches the one the puzzle was solved for.
        addParameter("fileSha256Hash", hashCash.getResource());
        // The full hashcash string is handed to setxHashcash rather than added as a parameter.
        setxHashcash(hashCash.getHashcashString());
    }

    @Override
    protected String parse(String response, int code) throws IOException, JSONException {
        JSONObject json = new JSONObject(response);
        JSONObject data = json.getJSONObject("data");
        // Expects {"data":{"verificationSessionToken":...}}; if either key is missing,
        // JSONException is thrown.
        return data.getString("verificationSessionToken");
    }
}

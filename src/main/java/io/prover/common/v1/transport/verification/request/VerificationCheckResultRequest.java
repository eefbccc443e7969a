/*
 * Asks the server for the outcome of a verification by posting the verification id to the result
 * endpoint, taking it from the same RequestData used for the file upload, and parses the JSON
 * reply into a VerificationResultReply.
 */
package io.prover.common.v1.transport.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.verification.responce.VerificationResultReply;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCheckResultRequest extends ProverRequest<VerificationResultReply> {

    private final VerificationSendFileRequest.RequestData requestData;

    public VerificationCheckResultRequest(
            OkHttpClient client,
            VerificationSendFileRequest.RequestData requestData,
            INetworkRequestListener<VerificationResultReply> listener) {
        super(client, "prover/verification/result", listener);
        this.requestData = requestData;

        parameters.add("verification_id", requestData.verificationIdString);
    }

    @Override
    protected VerificationResultReply parse(String responseString, int httpCode) throws IOException, JSONException {
        // The HTTP code is ignored and a body that is not a JSON object throws JSONException;
        // passing false as the isChached flag makes isChached() return false on every reply built
        // here.
        return new VerificationResultReply(new JSONObject(responseString), false);
    }
}

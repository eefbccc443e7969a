/*
 * Builds the parameterless GET request for a verification hashcash task and parses the whole JSON
 * response into a HashCashTask; errors get the base class's default handling.
 */
package io.prover.common.v1.transport.api2.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVerificationHashCashTaskRequest extends ProverApi2Request<HashCashTask> {
    public GetVerificationHashCashTaskRequest(OkHttpClient client,
                                              INetworkRequestListener<HashCashTask> listener) {
        super(client, RequestType.Get, "/verification/Verification/HashCashTask", listener);
    }

    @Override
    protected HashCashTask parse(String response, int code) throws IOException, JSONException {
        // A body that is not a JSON object throws JSONException out of parse.
        return new HashCashTask(new JSONObject(response));
    }
}

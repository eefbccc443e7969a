/*
 * Registers a PIN for an existing session: the digits are joined into one string and posted with
 * the session key to account/pincode_register, and the reply is reported as success.
 */
package io.prover.common.v1.transport.auth.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;

import okhttp3.OkHttpClient;

public class CreatePinRequest extends ProverRequest<Boolean> {
    public CreatePinRequest(OkHttpClient client, int[] pinCode, Session session, INetworkRequestListener<Boolean> listener) {
        super(client, "account/pincode_register", listener);

        StringBuilder builder = new StringBuilder();
        // Each int is appended as decimal text, so {1, 2, 3, 4} becomes "1234".
        for (int i = 0; i < pinCode.length; i++) {
            builder.append(pinCode[i]);
        }

        parameters
                .add("session_key", session.sessionKey)
                .add("pin_code", builder.toString());
    }

    /**
     * The body and status code are ignored and parse returns true.
     */
    @Override
    protected Boolean parse(String body, int code) {
        return true;
    }
}

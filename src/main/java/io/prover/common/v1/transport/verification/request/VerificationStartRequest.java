/*
 * Opens a new verification of type swype at the start endpoint, adding the session key when a
 * session is given. It parses the reply into a VerificationStartReply, whose id, pass-test flag
 * and upload URL feed the later pass and upload requests.
 */
package io.prover.common.v1.transport.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.verification.responce.VerificationStartReply;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationStartRequest extends ProverRequest<VerificationStartReply> {

    private final Session session;

    public VerificationStartRequest(OkHttpClient client, Session session, INetworkRequestListener<VerificationStartReply> listener) {
        super(client, "prover/verification/start", listener);
        this.session = session;

        // A null session is allowed; the request is then sent without session_key.
        if (session != null) {
            parameters.add("session_key", session.sessionKey);
        }
        parameters.add("type", "swype");
    }

    @Override
    protected VerificationStartReply parse(String responseString, int httpCode) throws JSONException {
        return new VerificationStartReply(new JSONObject(responseString));
    }

    @Override
    protected boolean isResponseOk(String body, int responseCode) {
        // Returns exactly what the base check returns and adds no condition of its own.
        if (super.isResponseOk(body, responseCode)) {
            return true;
        }
        return false;
    }
}

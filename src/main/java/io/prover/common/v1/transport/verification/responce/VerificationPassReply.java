/*
 * Pairs the reply to a pass test with the start reply it answers and adds the upload URL given
 * after the test; a missing send_file_url throws JSONException.
 */
package io.prover.common.v1.transport.verification.responce;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationPassReply {
    public final VerificationStartReply startReply;
    public final String sendFileUrl;

    public VerificationPassReply(VerificationStartReply startReply, JSONObject jsonObject) throws JSONException {
        this.startReply = startReply;
        sendFileUrl = jsonObject.getString("send_file_url");
    }
}

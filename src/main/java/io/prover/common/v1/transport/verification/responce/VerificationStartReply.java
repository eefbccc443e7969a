/*
 * Holds the server's answer to starting a verification: the id used by every later request,
 * whether a pass test must be sent first, the pow_n value and the upload URL, which is null when
 * absent. A second constructor builds it from given values.
 */
package io.prover.common.v1.transport.verification.responce;

import io.prover.common.util.JSONObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationStartReply {
    public final boolean needPassTest;
    public final int powN;
    public final String verificationIdString;
    public final String sendFileUrl;

    public VerificationStartReply(JSONObject jsonObject) throws JSONException {
        final JSONObjectHelper jsonObjectHelper = new JSONObjectHelper(jsonObject);
        verificationIdString = jsonObject.getString("verification_id");
        needPassTest = jsonObject.getBoolean("need_pass_test");
        // pow_n goes through JSONObjectHelper.parseHexAsInt with 0 as its default, while
        // verification_id and need_pass_test are required and throw JSONException when missing.
        powN = jsonObjectHelper.parseHexAsInt("pow_n", 0);
        sendFileUrl = jsonObject.optString("send_file_url", null);
    }

    public VerificationStartReply(boolean needPassTest, int powN, String verificationIdString, String sendFileUrl) {
        this.needPassTest = needPassTest;
        this.powN = powN;
        this.verificationIdString = verificationIdString;
        this.sendFileUrl = sendFileUrl;
    }

}

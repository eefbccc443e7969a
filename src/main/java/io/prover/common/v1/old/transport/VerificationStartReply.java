/*
 * Holds the server's reply to a verification start, built either directly from values or by
 * reading a JSON object; all four fields are final and set once.
 */
package io.prover.common.v1.old.transport;

import io.prover.common.util.JSONObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationStartReply {
    public final String verificationIdString;
    public final boolean needPassTest;
    public final int powN;
    public final String sendFileUrl;

    public VerificationStartReply(boolean needPassTest, int powN, String verificationIdString, String sendFileUrl) {
        this.needPassTest = needPassTest;
        this.powN = powN;
        this.verificationIdString = verificationIdString;
        this.sendFileUrl = sendFileUrl;
    }

    public VerificationStartReply(JSONObject resp) throws JSONException {
        final JSONObjectHelper helper = new JSONObjectHelper(resp);

        // getString and getBoolean throw JSONException when a key is absent, so these two are
        // required, while send_file_url falls back to null.
        verificationIdString = resp.getString("verification_id");
        needPassTest = resp.getBoolean("need_pass_test");
        // pow_n is read by the helper as hex text, with 0 as the fallback value.
        powN = helper.parseHexAsInt("pow_n", 0);
        sendFileUrl = resp.optString("send_file_url", null);
    }
}

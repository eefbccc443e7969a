/*
 * Submits a proof-of-work answer for a verification started earlier, sending the verification id
 * from the VerificationStartReply and the pow value as hex to the pass_test endpoint. The start
 * reply is kept so that parse can link the returned VerificationPassReply back to it, and that
 * pass reply later supplies the id for the file upload.
 */
package io.prover.common.v1.transport.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.verification.responce.VerificationPassReply;
import io.prover.common.v1.transport.verification.responce.VerificationStartReply;

import java.math.BigInteger;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationPassRequest extends ProverRequest<VerificationPassReply> {

    private final VerificationStartReply startReply;

    public VerificationPassRequest(OkHttpClient client,
                                   VerificationStartReply startReply,
                                   BigInteger powValue,
                                   INetworkRequestListener<VerificationPassReply> listener) {
        super(client, "prover/verification/pass_test", listener);
        this.startReply = startReply;

        parameters.add("verification_id", startReply.verificationIdString);
        // The value is written as unsigned big-endian bytes with no sign byte, then as lowercase
        // hex with a 0x prefix; for example 255 becomes 0xff and 256 becomes 0x0100.
        final String powHexValue = "0x" + Hex.toHexString(BigIntegers.asUnsignedByteArray(powValue));
        parameters.add("pow_p", powHexValue);
    }

    @Override
    protected VerificationPassReply parse(String responseString, int httpCode) throws JSONException {
        return new VerificationPassReply(startReply, new JSONObject(responseString));
    }
}

/*
 * Parses a token-send reply and keeps the account balances before and after the send as
 * BigIntegers.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.util.JSONObjectHelper;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply results
 */
public class SendTokensReply {
    public final BigInteger balanceBefore;
    public final BigInteger balanceAfter;

    /**
     * Both balance keys are read through JSONObjectHelper and are expected in the reply.
     */
    public SendTokensReply(JSONObject reply) throws JSONException {
        JSONObjectHelper json = new JSONObjectHelper(reply);
        this.balanceBefore = json.getUnsignedBigInteger("balance_before_send", true);
        this.balanceAfter = json.getUnsignedBigInteger("balance_after_send", true);
    }
}

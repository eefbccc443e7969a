/*
 * Parses the server reply to a real token withdrawal, which is marked as not info-only. It reads
 * the same balances, fee, minimum amount, transaction hash and error details as the test-token
 * reply, but its interface exposes only the balances and the success flag.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.util.JSONObjectHelper;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensReply implements IWithdrawTokensReply {
    public final BigInteger requestAmount;
    public final BigInteger balanceBefore;
    public final BigInteger balanceAfter;
    public final BigInteger fee;
    public final BigInteger minAmount;
    public final String transactionHash;
    public final String errorMessage;
    public final String errorMore;
    public final boolean isAllOk;
    public final boolean isInfoOnlyRequest;
    public final Error error;
    /**
     * The caller's requested amount is stored as given, and everything else comes from the reply.
     * A missing "success" key throws a JSONException.
     */
    public WithdrawTokensReply(JSONObject reply, BigInteger request) throws JSONException {
        isInfoOnlyRequest = false;
        this.requestAmount = request;
        JSONObjectHelper json = new JSONObjectHelper(reply);
        balanceBefore = json.getUnsignedBigInteger("balance_before_send", true);
        balanceAfter = json.getUnsignedBigInteger("balance_after_send", true);
        fee = json.getUnsignedBigInteger("fee", true);
        minAmount = json.getUnsignedBigInteger("min_amount", true);
        // A missing tx_hash gives null, while a missing "error" or "error_more" gives an empty
        // string.
        transactionHash = reply.optString("tx_hash", null);
        errorMessage = reply.optString("error");
        errorMore = reply.optString("error_more");
        isAllOk = reply.getBoolean("success");
        if (!isAllOk) {
            // Failure text other than an exact "wrong recipient", including an empty message,
            // falls back to Unknown. On success, error stays null.
            if ("wrong recipient".equals(errorMessage)) {
                error = Error.WrongRecipient;
            } else {
                error = Error.Unknown;
            }
        } else {
            error = null;
        }

    }

    public enum Error {
        WrongRecipient,
        Unknown
    }

    @Override
    public BigInteger getBalanceBefore() {
        return balanceBefore;
    }

    @Override
    public BigInteger getBalanceAfter() {
        return balanceAfter;
    }

    @Override
    public boolean isAllOk() {
        return isAllOk;
    }
}

/*
 * Parses the server reply to a test-token withdrawal into balances, fee, minimum amount,
 * transaction hash and error details. It also records the amount the caller requested. The reply
 * is always marked info-only, and it serves both as a withdraw reply and as an estimate reply,
 * exposing the fee and minimum amount to both.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.util.JSONObjectHelper;
import io.prover.common.v1.transport.model.IWithdrawTokensEstimateReply;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTestTokensReply implements IWithdrawTokensReply, IWithdrawTokensEstimateReply {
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
     * The requested amount comes from the caller, not from the reply. Every other value is read
     * from the reply JSON.
     */
    public WithdrawTestTokensReply(JSONObject reply, BigInteger request) throws JSONException {
        isInfoOnlyRequest = true; // withdraw test-tokens request is always an info-only-request
        this.requestAmount = request;
        JSONObjectHelper json = new JSONObjectHelper(reply);
        balanceBefore = json.getUnsignedBigInteger("balance_before_send", true);
        balanceAfter = json.getUnsignedBigInteger("balance_after_send", true);
        fee = json.getUnsignedBigInteger("fee", true);
        minAmount = json.getUnsignedBigInteger("min_amount", true);
        // The explicit null default makes a missing tx_hash come out as null rather than an empty
        // string.
        transactionHash = reply.optString("tx_hash", null);
        // Without a default, optString returns an empty string when the key is missing, so
        // errorMessage and errorMore are never null.
        errorMessage = reply.optString("error");
        errorMore = reply.optString("error_more");
        // Success is the only required flag. A missing "success" key throws, whereas missing error
        // text is tolerated.
        isAllOk = reply.getBoolean("success");
        if (!isAllOk) {
            // Only an exact, case-sensitive "wrong recipient" message maps to WrongRecipient. Any
            // other failure text, including an empty one, maps to Unknown.
            if ("wrong recipient".equals(errorMessage)) {
                error = Error.WrongRecipient;
            } else {
                error = Error.Unknown;
            }
        } else {
            // A successful reply leaves error null, so a null check on error is equivalent to
            // checking isAllOk.
            error = null;
        }

    }

    /**
     * The categories that a failed reply is sorted into.
     */
    public enum Error {
        WrongRecipient,
        Unknown
    }

    @Override
    public BigInteger getFee() {
        return fee;
    }

    @Override
    public BigInteger getMinAmount() {
        return minAmount;
    }

    @Override
    public BigInteger getRequestAmount() {
        return requestAmount;
    }

    @Override
    public boolean isAllOk() {
        return isAllOk;
    }

    @Override
    public BigInteger getBalanceBefore() {
        return balanceBefore;
    }

    @Override
    public BigInteger getBalanceAfter() {
        return balanceAfter;
    }
}

/*
 * Reads the withdrawal fee and the minimum withdrawal amount from the reply's "data" object and
 * stores both as BigInteger values through Coins.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IWithdrawTokensFeeInfo;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensInfoReply implements IWithdrawTokensFeeInfo {
    private final BigInteger fee, minimumAmount;

    public WithdrawTokensInfoReply(JSONObject jo) throws JSONException {
        // Both fields sit inside the "data" object; if the object or either key is missing,
        // JSONException is thrown.
        JSONObject data = jo.getJSONObject("data");
        double fee = data.getDouble("fee");
        double minAmount = data.getDouble("minimumAmount");

        // Converted to millionths and rounded, e.g. a fee of 0.25 becomes 250000.
        this.fee = new Coins(fee, 6).amount;
        this.minimumAmount = new Coins(minAmount, 6).amount;
    }

    @Override
    public BigInteger getFee() {
        return fee;
    }

    @Override
    public BigInteger getMinAmount() {
        return minimumAmount;
    }
}

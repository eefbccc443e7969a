/*
 * Reads the balances before and after a withdrawal from the top level of the reply and stores both
 * as BigInteger values through Coins.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensReply implements IWithdrawTokensReply {
    private final BigInteger balanceBefore, balanceAfter;

    public WithdrawTokensReply(JSONObject jo) throws JSONException {
        // Unlike the fee reply, these keys are read from the top-level object and not from "data";
        // a missing key throws JSONException.
        double balanceBefore = jo.getDouble("balanceBefore");
        double balanceAfter = jo.getDouble("balanceAfter");

        // Stored in millionths, rounded: 10.5 becomes 10500000.
        this.balanceBefore = new Coins(balanceBefore, 6).amount;
        this.balanceAfter = new Coins(balanceAfter, 6).amount;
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
        // A reply that parsed without error is always reported as fully successful.
        return true;
    }
}

/*
 * Withdrawal outcome: all-ok flag and the balances before and after, as BigInteger.
 */
package io.prover.common.v1.transport.model;

import java.math.BigInteger;

public interface IWithdrawTokensReply {
    boolean isAllOk();
    BigInteger getBalanceBefore();
    BigInteger getBalanceAfter();
}

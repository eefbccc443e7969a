/*
 * Withdrawal estimate adding an all-ok flag and the requested amount to the minimum and fee.
 */
package io.prover.common.v1.transport.model;

import java.math.BigInteger;

public interface IWithdrawTokensEstimateReply extends IWithdrawTokensFeeInfo {
    boolean isAllOk();
    BigInteger getRequestAmount();

}

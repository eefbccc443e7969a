/*
 * Minimum withdrawal amount and fee, both as raw BigInteger values.
 */
package io.prover.common.v1.transport.model;

import java.math.BigInteger;

public interface IWithdrawTokensFeeInfo {
    BigInteger getMinAmount();
    BigInteger getFee();
}

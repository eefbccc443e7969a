/*
 * A balance exposed as Coins and as per-currency amounts, numeric or formatted.
 */
package io.prover.common.v1.transport.model;

public interface IBalance {
    String getAmountString(Currency currency);
    double getAmount(Currency currency);
    Coins getCoins();
}

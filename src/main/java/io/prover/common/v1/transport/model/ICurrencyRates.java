/*
 * Looks up a rate per Currency and formats Coins as a currency string.
 */
package io.prover.common.v1.transport.model;

public interface ICurrencyRates {
    double getRate(Currency c);

    String formatCoinsToCurrencyString(Coins coins, Currency currency);
}

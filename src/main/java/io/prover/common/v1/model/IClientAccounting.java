/*
 * Accounting contract that also exposes balance, currency rates, the overall offer state and a way
 * to fetch missing offers.
 */
package io.prover.common.v1.model;

import io.prover.common.model.IAccounting;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.ICurrencyRates;

public interface IClientAccounting extends IAccounting {
    IBalance getBalance();

    ICurrencyRates getCurrencyRates();

    int getOffersState();

    void requestMissingOffers();
}

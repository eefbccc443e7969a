/*
 * Holds an account balance as one amount per Currency, stored in an array indexed by each
 * constant's ordinal, with slot 0 also held as a Coins value. The JSON constructor fills the array
 * from a data array of currency and amount entries. The Coins constructor and zero fill only slot
 * 0 and leave every other currency at 0.0.
 */
package io.prover.common.v1.transport.api2.referral.responce;

import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.IBalance;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Balance implements IBalance {

    /**
     * Sized to every Currency constant, so any parsed currency has a slot; unlisted currencies
     * stay at 0.0.
     */
    private final double[] fiatBalances = new double[Currency.values().length];

    private final Coins coins;

    public Balance(final Coins coins) {
        this.coins = coins;
        fiatBalances[0] = coins.doubleValue();
    }

    public Balance(final JSONObject source) throws JSONException {
        JSONArray balances = source.getJSONArray("data");
        for (int index = 0; index < balances.length(); index++) {
            final JSONObject balance = balances.getJSONObject(index);
            Currency currency = Currency.parse(balance.getString("currency"));
            // Entries for which Currency.parse gives null are skipped, and a repeated currency
            // keeps the last amount read.
            if (currency != null) {
                fiatBalances[currency.ordinal()] = balance.getDouble("amount");
            }
        }
        this.coins = new Coins(fiatBalances[0], 6);
    }

    public static Balance zero() {
        return new Balance(new Coins(BigInteger.ZERO, 6));
    }

    @Override
    public Coins getCoins() {
        return coins;
    }

    @Override
    public double getAmount(final Currency currency) {
        // Null and Proof both read slot 0, the value the Coins amount was built from.
        if (currency == null || currency == Currency.Proof) {
            return fiatBalances[0];
        }
        return fiatBalances[currency.ordinal()];
    }

    @Override
    public String getAmountString(final Currency currency) {
        final double amount = getAmount(currency);
        if (currency == null || currency == Currency.Proof) {
            // In a comma-grouping default locale, 1234.5 prints as "1,234.50 PF". Other currencies
            // use the default locale's currency format.
            return String.format(Locale.getDefault(), "%,.2f PF", amount);
        } else {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(currency.getSystemCurrency());
            return format.format(amount);
        }
    }
}

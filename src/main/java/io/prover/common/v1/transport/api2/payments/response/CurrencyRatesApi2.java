/*
 * Builds a table of rates indexed by Currency ordinal from the reply's "data" array. It uses that
 * table to convert and format coin amounts in a target currency.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.ICurrencyRates;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyRatesApi2 implements ICurrencyRates {
    /**
     * There is one slot per Currency constant; a slot stays null when the reply had no entry for
     * that currency.
     */
    private final CurrencyRate[] rates = new CurrencyRate[Currency.values().length];

    public CurrencyRatesApi2(JSONObject jo) throws JSONException {
        JSONArray ja = jo.getJSONArray("data");
        for (int i = 0; i < ja.length(); i++) {
            CurrencyRate rate = new CurrencyRate(ja.getJSONObject(i));
            // If a currency appears more than once in the reply, the last entry overwrites the
            // earlier ones.
            rates[rate.currency.ordinal()] = rate;
        }
    }

    @Override
    public double getRate(Currency currency) {
        // Proof is the base unit, so its rate is fixed at 1 whatever the reply contains.
        if (currency == Currency.Proof)
            return 1;

        CurrencyRate rate = rates[currency.ordinal()];
        // A currency with no quote gives a rate of 0, which formatCoinsToCurrencyString treats as
        // unknown.
        return rate == null ? 0 : rate.rate;
    }

    @Override
    public String formatCoinsToCurrencyString(Coins coins, Currency targetCurrency) {
        // A null or Proof target is formatted as plain Proof with two decimals and grouping, in
        // the default locale.
        if (targetCurrency == null || targetCurrency == Currency.Proof)
            return String.format(Locale.getDefault(), "%,.2f PF", coins.doubleValue());

        double rate = getRate(targetCurrency);
        // Returns null rather than a misleading zero when the currency had no quote.
        if (rate == 0)
            return null;

        // For example, 10 coins at a rate of 0.5 gives 5.0, which is then formatted with the
        // target currency's symbol.
        double amount = coins.doubleValue() * rate;

        NumberFormat fmt = NumberFormat.getCurrencyInstance();
        fmt.setCurrency(targetCurrency.getSystemCurrency());
        return fmt.format(amount);
    }
}

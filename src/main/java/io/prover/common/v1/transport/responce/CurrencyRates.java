/*
 * Holds fiat exchange rates for coins, read from the "fiat" array of a JSON object and kept in an
 * array indexed by Currency ordinal. The class formats a coin amount either as coins with a "PF"
 * suffix or, after converting it with the stored rate, as a locale currency string.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.ICurrencyRates;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyRates implements ICurrencyRates {

    /**
     * One slot per Currency constant. A currency that never appears in the JSON keeps the default
     * 0.0, so converting to it yields zero.
     */
    private double [] fiatRates;

    public CurrencyRates (JSONObject object) throws JSONException {
        fiatRates = new double[Currency.values().length];
        JSONArray data = object.getJSONArray("fiat");
        for (int i = 0; i < data.length(); i++) {
            JSONObject rate = data.getJSONObject(i);
            // Entries whose currency string Currency.parse does not recognise are skipped. If a
            // currency appears twice, the later entry overwrites the earlier one.
            Currency currency = Currency.parse(rate.optString("currency"));
            if (currency != null) {
                fiatRates[currency.ordinal()] = rate.getDouble("amount");
            }
        }
    }

    @Override
    public double getRate(Currency currency) {
        return fiatRates[currency.ordinal()];
    }

    @Override
    public String formatCoinsToCurrencyString(Coins coins, Currency currency) {
        // Null and Proof both format the raw coin value in the default locale, for example 1234.5
        // gives "1,234.50 PF" under an English locale.
        if (currency == null || currency == Currency.Proof) {
            return String.format(Locale.getDefault(), "%,.2f PF", coins.doubleValue());
        } else {
            // The coin value is multiplied by the stored rate, for example 10 coins at rate 0.2
            // gives 2.0, which is then formatted with the default locale's currency pattern and
            // the currency's system currency.
            double fiat = coins.doubleValue() * fiatRates[currency.ordinal()];
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(currency.getSystemCurrency());
            return format.format(fiat);
        }
    }
}

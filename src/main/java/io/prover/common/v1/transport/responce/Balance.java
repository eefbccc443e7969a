/*
 * Holds an account balance as a Coins amount plus one double per Currency constant, indexed by
 * ordinal. Both constructors store the coin value as a double in slot 0. The JSON constructor also
 * fills other slots from the "fiat" array. getAmountString reads through getAmount and picks a
 * "PF" suffix or a locale currency format.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.util.JSONObjectHelper;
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
     * Sized to the number of Currency constants; any slot that is never filled stays 0.0.
     */
    private final double[] fiatBalances = new double[Currency.values().length];

    private final Coins coins;

    public Balance(Coins coins) {
        this.coins = coins;
        fiatBalances[0] = coins.doubleValue();
    }

    public Balance(JSONObject jsonObject) throws JSONException {

        JSONObjectHelper json = new JSONObjectHelper(jsonObject);

        this.coins = new Coins(
                json.getUnsignedBigInteger("balance", true),
                json.json.getInt("divisibility")
        );
        fiatBalances[0] = coins.doubleValue();

        JSONArray fiatArray = jsonObject.getJSONArray("fiat");
        for (int i = 0; i < fiatArray.length(); i++) {
            JSONObject fiat= fiatArray.getJSONObject(i);
            // Entries whose currency string parses to null are skipped. A later entry for the same
            // currency overwrites an earlier one, and an entry for the constant at ordinal 0
            // replaces the coin value stored just above.
            Currency currency = Currency.parse(fiat.optString("currency"));
            if (currency != null) {
                fiatBalances[currency.ordinal()] = fiat.getDouble("balance");
            }
        }
    }

    public static Balance zero() {
        // An empty balance, using divisibility 6 as the offer prices do.
        return new Balance(new Coins(BigInteger.ZERO, 6));
    }

    @Override
    public Coins getCoins() {
        return coins;
    }

    @Override
    public double getAmount(Currency currency) {
        double fiat;
        // Null falls back to the coin slot, the same as Proof.
        if (currency == null || currency == Currency.Proof) {
            fiat = this.fiatBalances[0];
        } else {
            fiat = this.fiatBalances[currency.ordinal()];
        }
        return fiat;
    }

    @Override
    public String getAmountString(Currency currency) {
        double amount = getAmount(currency);
        if (currency == null || currency == Currency.Proof) {
            // For example, 1234.5 becomes "1,234.50 PF" in a locale that groups with commas.
            return String.format(Locale.getDefault(), "%,.2f PF", amount);
        }
        // Uses the default locale's currency layout with the symbol of the mapped system currency.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setCurrency(currency.getSystemCurrency());
        return formatter.format(amount);
    }
}

/*
 * Tracks the user's selected currency. getCurrency prefers the cached value, then the stored name,
 * and falls back to Currency.Proof when nothing is stored or the name is unknown. saveCurrency
 * updates both places, and nextCurrency cycles through the enum in declaration order.
 */
package io.prover.common.v1.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;

import io.prover.common.v1.Const;
import io.prover.common.v1.transport.model.Currency;

/**
 * The selection is cached in LiveData and persisted in the default preferences under
 * Const.KEY_CURRENCY.
 */
public class CurrencyUtil {
  public static final CurrencyLiveData selectedCurrency = new CurrencyLiveData();

  public static Currency getCurrency(Context context) {
    Currency value = selectedCurrency.getValue();
    // A cached value takes precedence over the stored preference.
    if(value != null)
      return value;

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

    String currency = pref.getString(Const.KEY_CURRENCY, null);

    // With nothing stored, Proof is returned without being posted to the cache.
    if(currency == null)
      return Currency.Proof;

    try {
      value = Currency.valueOf(currency);
      // postValue delivers asynchronously, so a second call made before delivery reads preferences
      // again.
      selectedCurrency.postValue(value);
      return value;
    } catch (IllegalArgumentException e) {
      selectedCurrency.postValue(Currency.Proof);
      return Currency.Proof;
    }
  }

  public static void saveCurrency(Context context, Currency currency) {
    // A null is posted to observers as-is, while Proof is what gets stored.
    selectedCurrency.postValue(currency);
    if(currency == null)
      currency = Currency.Proof;

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    pref.edit().putString(Const.KEY_CURRENCY, currency.name()).apply();
  }

  public static void nextCurrency(Context context) {
    Currency currency = getCurrency(context);

    Currency[] allValues = Currency.values();
    // Wraps around, e.g. with three constants, ordinal 2 becomes (2 + 1) % 3 = 0.
    currency = allValues[(currency.ordinal() + 1) % allValues.length];

    saveCurrency(context, currency);
  }

  static public class CurrencyLiveData extends LiveData<Currency> {
    /**
     * Redeclared here so code in this package, such as CurrencyUtil, can call the otherwise
     * protected method.
     */
    @Override
    protected void postValue(Currency value) {
      super.postValue(value);
    }
  }
}

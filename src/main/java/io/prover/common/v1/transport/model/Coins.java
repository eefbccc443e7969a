/*
 * Holds a money amount in fixed point: amount is a count of smallest units and divDigits the
 * number of decimal places, so 1500000 with 6 digits means 1.5. Constructors build it from a
 * BigInteger, a long, a rounded double or a locale-formatted string, and the decimal strings come
 * from Util.toDecimalString with either fixed or locale separators. equals and hashCode use both
 * fields, and equals also accepts an IBalance through its coins, while compareTo and add look only
 * at the raw amounts.
 */
package io.prover.common.v1.transport.model;

import io.prover.common.util.Util;

import java.math.BigInteger;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Coins implements Comparable<Coins> {

    /**
     * Zero with six decimal places, the same scale the string constructor produces.
     */
    public static final Coins ZERO = new Coins(0L, 6);

    public final BigInteger amount;
    public final int divDigits;

    public Coins(BigInteger amount, int divDigits) {
        this.amount = amount;
        this.divDigits = divDigits;
    }

    public Coins(long amount, int divDigits) {
        this.amount = BigInteger.valueOf(amount);
        this.divDigits = divDigits;
    }

    public Coins(double amount, int divDigits) {
        // Scales and rounds to the nearest unit: 1.5 with 6 digits gives 1500000, and 2.01 gives
        // 2010000 despite its binary error.
        this.amount = BigInteger.valueOf(Math.round(amount * Math.pow(10, divDigits)));
        this.divDigits = divDigits;
    }

    /**
     * Strips spaces and every grouping separator of the locale, takes the last decimal separator
     * as the point, and scales to six fraction digits whatever divDigits is; extra digits are cut
     * off, not rounded. In a US locale "1,234.5" becomes "12345" times 100000 = 1234500000, and
     * "0.1234567" loses its last digit to give 123456. Any other character, or an empty string
     * after stripping, makes new BigInteger throw NumberFormatException.
     */
    public Coins(String fromString, int divDigits, Locale locale) {
        this.divDigits = divDigits;
        final String replacedSpaceString = fromString.replaceAll(" ", "");
        StringBuilder builder = new StringBuilder(replacedSpaceString);
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(locale);
        char decimalSeparator = otherSymbols.getDecimalSeparator();
        char groupingSeparator = otherSymbols.getGroupingSeparator();
        final String decimalSeparatorString = new String(new char[]{decimalSeparator});
        final String groupingSeparatorString = new String(new char[]{groupingSeparator});
        int indexOfGroupingSeparator;
        while (true) {
            indexOfGroupingSeparator = builder.indexOf(groupingSeparatorString);
            if (indexOfGroupingSeparator >= 0) {
                builder.replace(indexOfGroupingSeparator, indexOfGroupingSeparator + 1, "");
            } else
                break;
        }
        int indexOfDecimalSeparator = builder.lastIndexOf(decimalSeparatorString);
        int digitsAfterDecimalSeparatorWhichMustRemains;
        if (indexOfDecimalSeparator >= 0) {
            final int digitsAfterDecimalSeparator = builder.length() - indexOfDecimalSeparator - 1;
            digitsAfterDecimalSeparatorWhichMustRemains = 6 - digitsAfterDecimalSeparator;
            builder.replace(indexOfDecimalSeparator, indexOfDecimalSeparator + 1, "");
            if (digitsAfterDecimalSeparatorWhichMustRemains < 0) {
                final int maximumIntendedLength = builder.length() + digitsAfterDecimalSeparatorWhichMustRemains;
                builder.replace(maximumIntendedLength, builder.length(), "");
                digitsAfterDecimalSeparatorWhichMustRemains = 0;
            }
        } else
            digitsAfterDecimalSeparatorWhichMustRemains = 6;
        final String result = builder.toString();
        BigInteger amount = new BigInteger(result);
        if (digitsAfterDecimalSeparatorWhichMustRemains > 0) {
            // add unspecified zeroes
            int multiplicator = 1;
            // At most six steps, so the int multiplier peaks at 1000000.
            for (int i = digitsAfterDecimalSeparatorWhichMustRemains; i > 0; i--)
                multiplicator *= 10;
            amount = amount.multiply(BigInteger.valueOf(multiplicator));
        }
        this.amount = amount;
    }

    /**
     * Always uses a point and a comma as separators, whatever the locale.
     */
    public String toDecimalString(int precision) {
        return Util.toDecimalString(amount, divDigits, precision, ".", ",");
    }

    public String toDecimalString(int precision, Locale locale) {
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(locale);
        char decimalSeparator = otherSymbols.getDecimalSeparator();
        char groupingSeparator = otherSymbols.getGroupingSeparator();
        return Util.toDecimalString(amount, divDigits, precision, decimalSeparator, groupingSeparator);
    }

    public String toDecimalString() {
        return toDecimalString(0);
    }

    public String toDecimalString(Locale locale) {
        return toDecimalString(0, locale);
    }

    /**
     * Divides raw units by 10^divDigits in double arithmetic, so very large amounts lose their low
     * digits.
     */
    public double doubleValue() {
        return amount.doubleValue() / Math.pow(10, divDigits);
    }

    @Override
    public String toString() {
        return "Coins{" +
                toDecimalString() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof IBalance)
            return equals(((IBalance) o).getCoins());
        if (!(o instanceof Coins)) return false;

        Coins coins = (Coins) o;

        if (divDigits != coins.divDigits) return false;
        return amount.equals(coins.amount);

    }

    @Override
    public int compareTo(Coins o) {
        // Orders by raw units only; divDigits is not consulted, so the order matches the values
        // only when both share a scale.
        return amount.compareTo(o.amount);
    }

    @Override
    public int hashCode() {
        int result = amount.hashCode();
        result = 31 * result + divDigits;
        return result;
    }

    public Coins add(Coins other) {
        // Sums raw units and keeps this instance's divDigits.
        return new Coins(amount.add(other.amount), divDigits);
    }
}

/*
 * Holds a coin amount together with the time interval it covers; Interval's three codes also index
 * the array in EarningsModel.
 */
package io.prover.common.v1.prefs.referals.model;

import io.prover.common.v1.transport.model.Coins;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Earnings {
    public final Coins amount;
    public final @Interval int interval;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Interval {
        int DAY = 0;
        int MONTH = 1;
        int ALL = 2;
    }

    public Earnings(Coins amount, @Interval int interval) {
        this.amount = amount;
        this.interval = interval;
    }
}

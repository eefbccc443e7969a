/*
 * Holds a referral user's qualification data as sent by the server and derives two checks from it:
 * whether the last purchase is recent enough, and whether enough direct referrals have purchased.
 * isQualified returns the server's own flag and is not computed from those two checks. The date
 * check reads the system clock on each call, so its answer can change over time for the same
 * object.
 */
package io.prover.common.v1.transport.api2.referral.responce;

import io.prover.common.v1.transport.model.IReferalUserQualification;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;

class ReferralUserQualification implements IReferalUserQualification {

    private final boolean qualified;
    private final int maxDaysSinceLastPurchase;
    private final int minReferralsWithPurchases;
    private final int countOfDirectWithPurchases;
    private final Instant lastPurchase;

    ReferralUserQualification(final JSONObject source) throws JSONException {
        qualified = source.getBoolean("isQualified");
        maxDaysSinceLastPurchase = source.getInt("maxDaysSinceLastPurchase");
        minReferralsWithPurchases = source.getInt("minReferralsWithPurchases");
        countOfDirectWithPurchases = source.getInt("countOfDirectWithPurchases");
        // A JSON null, as for a user who never purchased, reads as no purchase.
        final String lastPurchase = source.isNull("lastPurchase") ? null : source.getString("lastPurchase");
        this.lastPurchase = lastPurchase != null ? Instant.parse(lastPurchase) : null;
    }

    @Override
    public boolean isQualifiedByDate() {
        // With no purchase the day count is Integer.MAX_VALUE, so this is false unless the allowed
        // maximum is also Integer.MAX_VALUE.
        return daysSinceLastQualificationPurchase() <= maxDaysSinceQualificationPurchase();
    }

    @Override
    public boolean isQualifiedByReferals() {
        return countOfDirectWithPurchases >= minDirectReferalsWithPurchases();
    }

    @Override
    public boolean isQualified() {
        return qualified;
    }

    @Override
    public int daysSinceLastQualificationPurchase() {
        if (lastPurchase == null) {
            return Integer.MAX_VALUE;
        }
        final long last = lastPurchase.toEpochMilli();
        final long now = System.currentTimeMillis();
        // NB: A purchase time not in the past counts as zero days
        if (last >= now) {
            return 0;
        }
        // Counts whole days, truncated. A purchase 36 hours ago gives 129600000 / 86400000 = 1.
        return (int) ((now - last) / DAY_MS);
    }

    @Override
    public int maxDaysSinceQualificationPurchase() {
        return maxDaysSinceLastPurchase;
    }

    @Override
    public boolean hasPurchasedAnything() {
        return lastPurchase != null;
    }

    @Override
    public int directReferalsWithPurchases() {
        return countOfDirectWithPurchases;
    }

    @Override
    public int minDirectReferalsWithPurchases() {
        return minReferralsWithPurchases;
    }

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long DAY_MS = 86400000L;
}

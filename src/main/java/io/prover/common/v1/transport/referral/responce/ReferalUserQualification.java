/*
 * Reads a referral user's qualification state from two nested JSON objects, one for days since the
 * last purchase and one for direct referrals with purchases, plus a top-level "is_qualified" flag.
 * It also offers a plain constructor and an all-zero empty() value. The date and referral checks
 * are computed locally from the counts and limits, while isQualified only reports the server's own
 * flag.
 */
package io.prover.common.v1.transport.referral.responce;

import android.util.Log;

import io.prover.common.v1.transport.model.IReferalUserQualification;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferalUserQualification implements IReferalUserQualification {
    /**
     * The same value used below when the day count is missing.
     */
    public static final int NEVER_PURCHASED = Integer.MAX_VALUE;

    public final long latestQualificationPurchase;
    public final int directReferalsWithPurchases;
    public final int minDirectReferalsWithPurchases;
    public final int daysSinceLastQualificationPurchase;
    public final int maxDaysSinceQualificationPurchase;
    public final boolean isQualified;

    public ReferalUserQualification(JSONObject json) throws JSONException {
        JSONObject daysAfterLastPurchase = json.getJSONObject("days_after_last_purchase");
        // Seconds become milliseconds. A value of zero makes hasPurchasedAnything false.
        latestQualificationPurchase = 1000 * daysAfterLastPurchase.getLong("datetime");
        // A missing count becomes Integer.MAX_VALUE, so isQualifiedByDate is false unless max is
        // also Integer.MAX_VALUE.
        daysSinceLastQualificationPurchase = daysAfterLastPurchase.optInt("count", Integer.MAX_VALUE);
        maxDaysSinceQualificationPurchase = daysAfterLastPurchase.getInt("max");

        JSONObject directReferralsWithPurchase = json.getJSONObject("direct_referrals_with_purchase");
        directReferalsWithPurchases = directReferralsWithPurchase.getInt("count");
        minDirectReferalsWithPurchases = directReferralsWithPurchase.getInt("min");

        boolean isQualified;
        try {
            // A boolean is tried first, then an int, where any nonzero value means true: 1 gives
            // true and 0 gives false. If neither reads, the flag is false. Each failed attempt is
            // logged at debug level and not rethrown.
            isQualified = json.getBoolean("is_qualified");
        } catch (JSONException e1) {
            // the field may also arrive as an int
            Log.d("io.prover.", "ReferalUserQualification: ", e1);
            try {
                isQualified = (json.getInt("is_qualified") != 0);
            } catch (JSONException e2) {
                Log.d("io.prover.", "ReferalUserQualification: ", e2);
                isQualified = false;
            }
        }
        this.isQualified = isQualified;
    }

    public ReferalUserQualification(boolean isQualified, long latestQualificationPurchase,
                                    int daysSinceLastQualificationPurchase,
                                    int maxDaysSinceQualificationPurchase,
                                    int directReferalsWithPurchases, int minDirectReferalsWithPurchases) {
        this.isQualified = isQualified;
        this.latestQualificationPurchase = latestQualificationPurchase;
        this.daysSinceLastQualificationPurchase = daysSinceLastQualificationPurchase;
        this.maxDaysSinceQualificationPurchase = maxDaysSinceQualificationPurchase;
        this.directReferalsWithPurchases = directReferalsWithPurchases;
        this.minDirectReferalsWithPurchases = minDirectReferalsWithPurchases;
    }

    /**
     * All zeros: isQualifiedByDate (0 <= 0) and isQualifiedByReferals (0 >= 0) both come out true,
     * yet isQualified and hasPurchasedAnything are false.
     */
    public static ReferalUserQualification empty() {
        return new ReferalUserQualification(false, 0, 0, 0, 0, 0);
    }

    @Override
    public boolean isQualifiedByDate() {
        return daysSinceLastQualificationPurchase <= maxDaysSinceQualificationPurchase;
    }

    @Override
    public boolean isQualifiedByReferals() {
        return directReferalsWithPurchases >= minDirectReferalsWithPurchases;
    }

    @Override
    public boolean isQualified() {
        return isQualified;
    }

    @Override
    public int daysSinceLastQualificationPurchase() {
        return daysSinceLastQualificationPurchase;
    }

    @Override
    public int maxDaysSinceQualificationPurchase() {
        return maxDaysSinceQualificationPurchase;
    }

    @Override
    public boolean hasPurchasedAnything() {
        return latestQualificationPurchase > 0;
    }

    @Override
    public int directReferalsWithPurchases() {
        return directReferalsWithPurchases;
    }

    @Override
    public int minDirectReferalsWithPurchases() {
        return minDirectReferalsWithPurchases;
    }

}

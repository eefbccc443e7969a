/*
 * Holds a user's direct and total referral counts and the time each last changed, in milliseconds.
 * The values are read from JSON seconds or given directly.
 */
package io.prover.common.v1.transport.referral.responce;

import org.json.JSONException;
import org.json.JSONObject;

public class Referals {
    public final long datetimeOfChangeDirect;
    public final long datetimeOfChangeTotal;
    public final int countOfDirect;
    public final int countOfTotal;

    public Referals(JSONObject json) throws JSONException {
        // All four keys are required. Times are multiplied from seconds to milliseconds, so
        // 1700000000 becomes 1700000000000.
        datetimeOfChangeDirect = 1000 * json.getLong("datetime_of_change_direct");
        datetimeOfChangeTotal = 1000 * json.getLong("datetime_of_change_total");
        countOfDirect = json.getInt("count_of_direct");
        countOfTotal = json.getInt("count_of_total");
    }

    public Referals(long datetimeOfChangeDirect, long datetimeOfChangeTotal, int countOfDirect, int countOfTotal) {
        this.datetimeOfChangeDirect = datetimeOfChangeDirect;
        this.datetimeOfChangeTotal = datetimeOfChangeTotal;
        this.countOfDirect = countOfDirect;
        this.countOfTotal = countOfTotal;
    }

    /**
     * All zeros, used by ReferralUser.empty() for a user with no referral data.
     */
    public static Referals empty() {
        return new Referals(0, 0, 0, 0);
    }

}

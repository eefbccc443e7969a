/*
 * Builds an immutable referral user from a JSON object. The masked email and the code are
 * required, the referral counts are optional and clamped, and the qualification block is optional.
 * Whether the user is the current one is not in the JSON and comes from the caller.
 */
package io.prover.common.v1.transport.api2.referral.responce;

import io.prover.common.v1.transport.model.IReferalUserQualification;
import io.prover.common.v1.transport.model.IReferralUser;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralUser implements IReferralUser {

    private final boolean isCurrentUser;
    private final String emailMasked;
    private final String code;
    private final int directReferralsCount;
    private final int totalReferralsCount;
    private final ReferralUserQualification qualification;

    /**
     * @param isCurrentUser {@code true} if this user object represents a current (me) user
     */
    public ReferralUser(final boolean isCurrentUser, final JSONObject source) throws JSONException {
        this.isCurrentUser = isCurrentUser;
        // A missing emailMasked or code throws JSONException and aborts the whole parse.
        emailMasked = source.getString("emailMasked");
        code = source.getString("code");
        // Negative counts are treated as zero
        int v;
        // Missing counts default to 0. A value of -3 becomes 0 and 5 stays 5; the two checks
        // differ in form but give the same result.
        v = source.optInt("totalReferralsCount", 0);
        totalReferralsCount = (v < 0) ? 0 : v;
        v = source.optInt("directReferralsCount", 0);
        directReferralsCount = (v >= 0) ? v : 0;
        // An absent or JSON-null qualification leaves the field null, so getQualification can
        // return null.
        qualification = !source.isNull("qualification")
            ? new ReferralUserQualification(source.getJSONObject("qualification"))
            : null;
    }

    @Override
    public String getEmailMasked() {
        return emailMasked;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public int getDirectReferralsCount() {
        return directReferralsCount;
    }

    @Override
    public int getTotalReferralsCount() {
        return totalReferralsCount;
    }

    @Override
    public boolean isCurrentUser() {
        return isCurrentUser;
    }

    @Override
    public IReferalUserQualification getQualification() {
        return qualification;
    }
}

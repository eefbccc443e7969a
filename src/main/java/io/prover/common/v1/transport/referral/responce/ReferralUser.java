/*
 * Represents a referral program user parsed from JSON: masked email, code, referral counts and
 * qualification. A flag marks whether it is the signed-in user. The request classes build it from
 * single objects or through parseReferalsList for arrays. empty() gives a placeholder whose
 * strings and nested objects are non-null.
 */
package io.prover.common.v1.transport.referral.responce;

import io.prover.common.v1.transport.model.IReferalUserQualification;
import io.prover.common.v1.transport.model.IReferralUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralUser implements IReferralUser {

    public final String emailMasked;
    public final String code;
    public final Referals referals;
    public final ReferalUserQualification qualification;
    private final boolean isCurrentUser;

    /**
     * Every key, including both nested objects, is required. A missing one throws a JSONException
     * from here or from the nested constructors.
     */
    public ReferralUser(boolean isCurrentUser, JSONObject json) throws JSONException {
        this.isCurrentUser = isCurrentUser;
        emailMasked = json.getString("email_masked");
        code = json.getString("code");
        referals = new Referals(json.getJSONObject("referrals"));
        qualification = new ReferalUserQualification(json.getJSONObject("qualification"));
    }

    /**
     * Private so that only empty() builds users without JSON.
     */
    private ReferralUser(boolean isCurrentUser, String emailMasked, String code, Referals referals, ReferalUserQualification qualification) {
        this.isCurrentUser = isCurrentUser;
        this.emailMasked = emailMasked;
        this.code = code;
        this.referals = referals;
        this.qualification = qualification;
    }

    /**
     * Strings are "" and nested parts are empty objects, so getters never return null and
     * getCode() gives "".
     */
    public static ReferralUser empty() {
        return new ReferralUser(false, "", "", Referals.empty(), ReferalUserQualification.empty());
    }

    /**
     * Every listed user is marked as not current. The returned list is a plain ArrayList that
     * callers may change.
     */
    public static List<ReferralUser> parseReferalsList(JSONArray array) throws JSONException {
        List<ReferralUser> referals = new ArrayList<>(array.length());
        for(int i=0; i<array.length(); i++) {
            referals.add(new ReferralUser(false, array.getJSONObject(i)));
        }
        return referals;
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
        return referals.countOfDirect;
    }

    @Override
    public int getTotalReferralsCount() {
        return referals.countOfTotal;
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

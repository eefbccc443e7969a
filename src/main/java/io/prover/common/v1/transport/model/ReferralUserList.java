/*
 * Pairs a root referral user with its list of referrals.
 */
package io.prover.common.v1.transport.model;

import java.util.Collections;
import java.util.List;

public class ReferralUserList {
    private final IReferralUser rootUser;
    private final List<? extends IReferralUser> referrals;

    public ReferralUserList(IReferralUser user, List<? extends IReferralUser> referrals) {
        this.rootUser = user;
        // The wrapper blocks changes through getReferrals but is a view, so later changes to the
        // passed list still show; a null list throws NullPointerException here.
        this.referrals = Collections.unmodifiableList(referrals);
    }

    public IReferralUser getRootUser() {
        return rootUser;
    }

    public List<? extends IReferralUser> getReferrals() {
        return referrals;
    }
}

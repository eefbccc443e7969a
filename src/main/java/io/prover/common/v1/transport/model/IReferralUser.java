/*
 * A member of the referral tree: masked email, code, direct and total referral counts,
 * qualification, and whether it is the current user.
 */
package io.prover.common.v1.transport.model;

public interface IReferralUser {
    String getEmailMasked();

    int getTotalReferralsCount();

    String getCode();

    IReferalUserQualification getQualification();

    int getDirectReferralsCount();

    boolean isCurrentUser();
}

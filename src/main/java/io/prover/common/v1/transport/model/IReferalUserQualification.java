/*
 * Reports whether a referral user qualifies, with the counts and day limits behind the
 * referral-based and date-based checks.
 */
package io.prover.common.v1.transport.model;

public interface IReferalUserQualification {
    /**
     * Sentinel for the days since the last purchase when the user has never purchased anything.
     */
    int NEVER_PURCHASED = Integer.MAX_VALUE;

    boolean isQualified();

    int directReferalsWithPurchases();

    int minDirectReferalsWithPurchases();

    int daysSinceLastQualificationPurchase();

    int maxDaysSinceQualificationPurchase();

    boolean hasPurchasedAnything();

    boolean isQualifiedByDate();

    boolean isQualifiedByReferals();
}

/*
 * One referral bonus: causer code, cause type, amount in Coins, and time as both a long and a
 * threeten Instant.
 */
package io.prover.common.v1.transport.model;

import org.threeten.bp.Instant;

public interface IReferralBonus {
    String getCauserCode();

    BonusCauseType getCauseType();

    long getTimestamp();

    Coins getAmount();

    Instant getTimestampInstant();

    enum BonusCauseType {
        InAppIos, InAppAndroid, ServicePayment, Unknown;
    }
}

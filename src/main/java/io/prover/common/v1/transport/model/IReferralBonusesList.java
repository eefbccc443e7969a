/*
 * One page of referral bonuses, flagged as the head of the list and as reaching its end.
 */
package io.prover.common.v1.transport.model;

import java.util.Collection;

public interface IReferralBonusesList {
    Collection<? extends IReferralBonus> getBonuses();

    boolean isListHead();

    boolean isListEndReached();

}

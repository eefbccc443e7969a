/*
 * A bonus amount in Coins tied to an interval given by start and end values.
 */
package io.prover.common.v1.transport.model;

public interface IBonusAmount {
    long getIntervalStart();

    long getIntervalEnd();

    Coins getBonusAmount();
}

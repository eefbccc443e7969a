/*
 * Tests whether a digest's bytes satisfy a proof-of-work condition.
 */
package io.prover.common.v1.transport.api2.hashcash;

interface IPowAnswerChecker {
    boolean isGood(byte[] hashCash);
}

/*
 * Pairs a pending flag with the id of the request the reply answers.
 */
package io.prover.common.enterprise.transport.response;

/**
 * A reply that may still be waiting for the server to finish the request it names.
 */
public interface IPendingReply {
    boolean isStillPending();

    String getRequestId();
}

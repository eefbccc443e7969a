/*
 * Contract for work that can be told to stop early.
 */
package io.prover.common.util;

public interface ICancellable {
    void cancel();
}

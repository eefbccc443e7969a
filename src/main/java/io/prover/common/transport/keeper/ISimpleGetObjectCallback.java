/*
 * A single-method callback that receives a requested value of type T.
 */
package io.prover.common.transport.keeper;

public interface ISimpleGetObjectCallback<T> {
    void onRequestResult(final T value);
}

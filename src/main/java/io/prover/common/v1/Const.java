/*
 * Holds a shared key string named for the selected currency.
 */
package io.prover.common.v1;

public interface Const {
    String KEY_CURRENCY = "selectedCurr";
}

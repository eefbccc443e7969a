/*
 * Constants shared by the common code; here, the swype codes that fake offers use.
 */
package io.prover.common;

public interface Const {
    /**
     * Swype codes for fake offers, which are never sent to the server: a sequence of the digits
     * 1 to 9 on a 3x3 grid, each step to a neighbouring cell.
     */
    String[] FAKE_SWYPES = {"1254", "3658", "7452", "9856", "12369", "74123", "25896", "5478"};
}

/*
 * Contract for storing and reading x and y offsets per integer key.
 */
package io.prover.common.util;

public interface IViewShifter {
    void setViewShift(int key, int x, int y);

    int getShiftX(int key);

    int getShiftY(int key);
}

package io.prover.common.v1.utils;

import java.util.ArrayList;

/**
 * Wrapper for ArrayList with availability to use {@code removeRange(int, int)}
 */
public class ArrayListWithRange<T> extends ArrayList<T> {
  /**
   * Redeclared public, since ArrayList.removeRange is protected.
   */
  @Override
  public void removeRange(int fromIndex, int toIndex) {
    super.removeRange(fromIndex, toIndex);
  }
}

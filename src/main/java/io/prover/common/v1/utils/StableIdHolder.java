/*
 * Gives each distinct object, by HashMap equality, a sequential int id starting at 0, and returns
 * the same id on later calls.
 */
package io.prover.common.v1.utils;

import java.util.HashMap;

public class StableIdHolder {
  private final HashMap<Object, Integer> idHolder = new HashMap<>();
  private int largestUsedId = 0;

  public int getItemId(Object object) {
    Integer result = idHolder.get(object);

    if(result != null)
      return result;

    result = largestUsedId++;
    idHolder.put(object, result);

    return result;
  }

}

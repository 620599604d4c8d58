// Stand-in for the IDE's API.
package com.intellij.util;

import java.util.Arrays;

public class ArrayUtil {
  public static <T> boolean contains(T o, T[] array) {
    return Arrays.asList(array).contains(o);
  }
}

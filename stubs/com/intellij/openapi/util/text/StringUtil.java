// Stand-in for the IDE's API.
package com.intellij.openapi.util.text;

public class StringUtil {
  public static boolean findIgnoreCase(String toFind, String... where) {
    // A null entry in where throws here, unlike IntelliJ's null-safe comparison.
    for (String it : where)
      if (it.equalsIgnoreCase(toFind))
        return true;
    return false;
  }
}

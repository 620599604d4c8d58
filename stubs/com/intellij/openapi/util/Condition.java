// Stand-in for the IDE's API.
package com.intellij.openapi.util;

public interface Condition<T> {
  boolean value(T t);
}

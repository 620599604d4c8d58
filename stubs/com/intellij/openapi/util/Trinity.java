// Stand-in for the IDE's API.
package com.intellij.openapi.util;

public class Trinity<A, B, C> {
  public final A first;
  public final B second;
  public final C third;

  public Trinity(A first, B second, C third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  /**
   * This stub has getThird but no getFirst or getSecond, unlike the IDE's Trinity.
   */
  public C getThird() {
    return third;
  }
}

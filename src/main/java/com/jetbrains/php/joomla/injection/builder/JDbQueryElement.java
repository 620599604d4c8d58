package com.jetbrains.php.joomla.injection.builder;

import java.util.ArrayList;
import java.util.List;

/** One clause of a query. Its SQL is its head, its parts joined by the glue, then its tail. */
public class JDbQueryElement {
  private final String[] headGlueAndTail;
  private final List<String> parts = new ArrayList<>();

  JDbQueryElement(String... headGlueAndTail) {
    this.headGlueAndTail = headGlueAndTail;
  }

  JDbQueryElement addAll(List<String> arguments) {
    parts.addAll(arguments);
    return this;
  }

  @Override
  public String toString() {
    return headGlueAndTail[0] + String.join(headGlueAndTail[1], parts) + headGlueAndTail[2];
  }
}

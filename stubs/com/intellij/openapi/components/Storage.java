// Stand-in for the IDE's API.
package com.intellij.openapi.components;

public @interface Storage {
  String value();
}

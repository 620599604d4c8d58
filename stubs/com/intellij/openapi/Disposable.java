// Stand-in for the IDE's API.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}

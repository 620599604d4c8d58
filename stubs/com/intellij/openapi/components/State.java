// Stand-in for the IDE's API.
package com.intellij.openapi.components;

public @interface State {
  String name();

  Storage[] storages();
}

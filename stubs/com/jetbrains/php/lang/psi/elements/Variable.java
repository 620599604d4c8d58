// Stand-in for the IDE's API.
package com.jetbrains.php.lang.psi.elements;

public class Variable extends PhpNamedElement {
  public Variable(String name) {
    super(name);
  }
}

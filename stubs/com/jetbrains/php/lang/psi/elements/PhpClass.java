// Stand-in for the IDE's API.
package com.jetbrains.php.lang.psi.elements;

public class PhpClass extends PhpNamedElement {
  public PhpClass(String name, Method... methods) {
    super(name, methods);
  }
}

// Stand-in for the IDE's API.
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;

public class Method extends PhpNamedElement {
  public Method(String name, PsiElement... statements) {
    super(name, statements);
  }

  public PhpClass getContainingClass() {
    return getParent() instanceof PhpClass ? (PhpClass) getParent() : null;
  }
}

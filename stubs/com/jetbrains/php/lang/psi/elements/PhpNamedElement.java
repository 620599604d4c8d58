// Stand-in for the IDE's API.
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;

/**
 * The IDE declares this an interface.
 */
public class PhpNamedElement extends PsiElement {
  private final String name;

  public PhpNamedElement(String name, PsiElement... children) {
    super(children);
    this.name = name;
  }

  public String getName() {
    return name;
  }
}

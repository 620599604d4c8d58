// Stand-in for the IDE's API.
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

public abstract class MemberReference extends PhpNamedElement {
  public static final Condition<PsiElement> INSTANCEOF = e -> e instanceof MemberReference;

  protected MemberReference(String name, PsiElement... children) {
    super(name, children);
  }
}

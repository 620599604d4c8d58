// Stand-in for the IDE's API.
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public class MethodReference extends MemberReference {
  private final Method method;

  public MethodReference(PsiElement classReference, String name, Method method, PsiElement... parameters) {
    super(name, classReference, new ParameterList(parameters));
    this.method = method;
  }

  public PsiElement getClassReference() {
    return getChildren()[0];
  }

  public PsiElement[] getParameters() {
    return getChildren()[1].getChildren();
  }

  /**
   * Always resolves to the Method given, even null, while the IDE resolves by name and type.
   */
  public PsiReference getReference() {
    return () -> method;
  }
}

// Stand-in for the IDE's API.
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

public class ParameterList extends PsiElement {
  public static final Condition<PsiElement> INSTANCEOF = e -> e instanceof ParameterList;

  public ParameterList(PsiElement... parameters) {
    super(parameters);
  }
}

// Stand-in for the IDE's API.
package com.jetbrains.php.lang.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

public class PhpPsiUtil {
  public static PsiElement getParentByCondition(PsiElement element, Condition<? super PsiElement> condition) {
    PsiElement parent = element.getParent();
    while (parent != null && !condition.value(parent))
      parent = parent.getParent();
    return parent;
  }
}

// Stand-in for the IDE's API.
package com.intellij.psi;

public interface PsiReference {
  PsiElement resolve();
}

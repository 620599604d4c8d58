// Stand-in for the IDE's API.
package com.intellij.lang;

import com.intellij.psi.PsiElement;

public class ASTNode {
  private final PsiElement psi;

  /**
   * The IDE's ASTNode is an interface; this stub simply wraps any PSI element.
   */
  public ASTNode(PsiElement psi) {
    this.psi = psi;
  }

  public String getText() {
    return psi.getText();
  }

  public PsiElement getPsi() {
    return psi;
  }
}

// Stand-in for the IDE's API.
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;

public class StringLiteralExpression extends PsiElement {
  private final String contents;

  public StringLiteralExpression(String contents) {
    this.contents = contents;
  }

  public String getContents() {
    return contents;
  }

  @Override
  public String getText() {
    // Rebuilt quoting; the IDE keeps source text.
    String quote = contents.contains("'") ? "\"" : "'";
    return quote + contents + quote;
  }
}

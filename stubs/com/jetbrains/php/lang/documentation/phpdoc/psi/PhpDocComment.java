// Stand-in for the IDE's API.
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.psi.PsiElement;

import java.util.Arrays;

public class PhpDocComment extends PsiElement {
  private final String text;

  public PhpDocComment(String text) {
    this.text = text;
  }

  /**
   * Returns the matching words as strings, where the IDE returns doc tag elements.
   */
  public String[] getTagElementsByName(String tagName) {
    return Arrays.stream(text.split("\\s+")).filter(tagName::equals).toArray(String[]::new);
  }
}

// Stand-in for the IDE's API.
package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Arrays;
import java.util.Collection;

public abstract class PhpInjectorBase {
  public abstract Language getInjectedLanguage(PsiElement context);

  /** The previous sibling, where it is a doc comment. */
  public static PhpDocComment getDocComment(PsiElement context) {
    PsiElement[] siblings = context.getParent().getChildren();
    int index = Arrays.asList(siblings).indexOf(context);
    return index > 0 && siblings[index - 1] instanceof PhpDocComment ? (PhpDocComment) siblings[index - 1] : null;
  }

  /** The host's injection pass for one literal: the text injected, or null. */
  public static String injectedText(StringLiteralExpression literal) {
    Project project = literal.getProject();
    String text = literal.getText();
    for (PhpInjectorBase injector : project.getExtensions(PhpInjectorBase.class)) {
      Language language = injector.getInjectedLanguage(literal);
      if (language == null)
        continue;
      Trinity<String, String, TextRange> chunk = new Trinity<>("", "", new TextRange(1, text.length() - 1));
      for (PhpInjectionInternalFragmentSubstProvider provider : project.getExtensions(PhpInjectionInternalFragmentSubstProvider.class)) {
        Collection<Trinity<String, String, TextRange>> fragments =
          provider.getInternalFragmentsSubstitutions(project, new ASTNode(literal), chunk, language);
        if (fragments != null) {
          StringBuilder injected = new StringBuilder();
          fragments.forEach(it -> injected.append(it.first).append(it.getThird().substring(text)).append(it.second));
          return injected.toString();
        }
      }
      return chunk.getThird().substring(text);
    }
    return null;
  }
}

// Stand-in for the IDE's API.
package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.Trinity;

import java.util.Collection;

public interface PhpInjectionInternalFragmentSubstProvider {
  Collection<Trinity<String, String, TextRange>> getInternalFragmentsSubstitutions(Project project, ASTNode injectionHostNode,
    Trinity<String, String, TextRange> chunk, Language language);
}

// Stand-in for the IDE's API.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.ArrayList;
import java.util.List;

public class PsiElement {
  private final List<PsiElement> children = new ArrayList<>();
  private PsiElement parent;
  private Project project;

  public PsiElement(PsiElement... children) {
    for (PsiElement child : children)
      add(child);
  }

  /** A file of the project. */
  public PsiElement(Project project, PsiElement... children) {
    this(children);
    this.project = project;
  }

  /** In a tree of a project, the host publishes the change. */
  public void add(PsiElement child) {
    child.parent = this;
    children.add(child);
    if (getProject() != null)
      getProject().getMessageBus().publish(PsiModificationTracker.TOPIC, PsiModificationTracker.Listener::modificationCountChanged);
  }

  public PsiElement getParent() {
    return parent;
  }

  public PsiElement[] getChildren() {
    return children.toArray(new PsiElement[0]);
  }

  /**
   * A detached element gives null in this stub, while the IDE's getProject never returns null.
   */
  public Project getProject() {
    return parent != null ? parent.getProject() : project;
  }

  public String getText() {
    StringBuilder text = new StringBuilder();
    children.forEach(child -> text.append(child.getText()));
    return text.toString();
  }
}

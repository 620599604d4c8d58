/*
 * Project component holding a synchronized map from PSI elements to analyzed JDatabaseQuery
 * results. It is emptied on low memory, on every PSI modification-count change and on dispose.
 */
package com.jetbrains.php.joomla.injection;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiModificationTracker;
import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Map;

public class JoomlaSQLCaches implements BaseComponent, Disposable {
  /**
   * clearCaches replaces this field, so read it again on each use instead of keeping a reference
   * to the map.
   */
  public Map<PsiElement, JDatabaseQuery> SQL_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, JDatabaseQuery>());
  final Project myProject;

  public JoomlaSQLCaches(Project project) {
    myProject = project;
    LowMemoryWatcher.register(() -> clearCaches(), myProject);
  }

  @Override
  public void initComponent() {
    // Connecting with this component as parent ends the subscription when the component is
    // disposed.
    myProject.getMessageBus().connect(this).subscribe(PsiModificationTracker.TOPIC, new PsiModificationTracker.Listener() {
      @Override
      public void modificationCountChanged() {
        clearCaches();
      }
    });
  }

  @Override
  public void dispose() {
    clearCaches();
  }

  private void clearCaches() {
    // A fresh map is installed before the old one is emptied, and an already empty cache causes no
    // new allocation.
    final Map<PsiElement, JDatabaseQuery> oldCache = SQL_CACHE;
    if (SQL_CACHE.size() > 0) {
      SQL_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, JDatabaseQuery>());
      oldCache.clear();
    }
  }

  static public JoomlaSQLCaches getInstance(Project project) {
    return project.getComponent(JoomlaSQLCaches.class);
  }
}

package com.jetbrains.php.joomla.settings;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

/**
 * The project's Joomla settings, kept by the IDE with the project: whether Joomla support is on, and
 * the database table prefix that "#__" stands for.
 */
@State(name = "JoomlaDataService", storages = @Storage("joomla.xml"))
public class JoomlaDataService implements PersistentStateComponent<JoomlaDataService> {
  public boolean enabled;
  public String dbPrefix = "jos_";

  public static JoomlaDataService getInstance(Project project) {
    return project.getService(JoomlaDataService.class);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public static String getDbPrefix(Project project) {
    return getInstance(project).dbPrefix;
  }

  @Override
  public JoomlaDataService getState() {
    return this;
  }

  @Override
  public void loadState(JoomlaDataService state) {
    enabled = state.enabled;
    dbPrefix = state.dbPrefix;
  }
}

// Stand-in for the IDE's API.
package com.intellij.lang;

import java.util.Map;

public class Language {
  // Registered by the host's database support.
  private static final Map<String, Language> LANGUAGES = Map.of("SQL", new Language("SQL"));
  private final String id;

  protected Language(String id) {
    this.id = id;
  }

  public static Language findLanguageByID(String id) {
    return LANGUAGES.get(id);
  }

  public String getDisplayName() {
    return id;
  }
}

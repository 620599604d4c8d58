// Stand-in for the IDE's API.
package com.intellij.psi.util;

import com.intellij.util.messages.Topic;

public interface PsiModificationTracker {
  Topic<Listener> TOPIC = new Topic<>();

  interface Listener {
    void modificationCountChanged();
  }
}

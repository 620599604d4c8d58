// Stand-in for the IDE's API.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LowMemoryWatcher {
  private static final List<Runnable> runnables = new CopyOnWriteArrayList<>();

  public static void register(Runnable runnable, Disposable parent) {
    runnables.add(runnable);
  }

  /** The host's side, as memory runs low. */
  public static void onLowMemory() {
    runnables.forEach(Runnable::run);
  }
}

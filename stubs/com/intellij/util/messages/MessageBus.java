// Stand-in for the IDE's API.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MessageBus {
  private final Map<Topic<?>, List<Object>> listeners = new HashMap<>();

  /**
   * Ignores parent and returns the bus itself, so no subscription ever ends; in the IDE, a
   * connection disconnects when its parent is disposed.
   */
  public MessageBus connect(Disposable parent) {
    return this;
  }

  public synchronized <L> void subscribe(Topic<L> topic, L listener) {
    listeners.computeIfAbsent(topic, t -> new ArrayList<>()).add(listener);
  }

  /** The host's side. */
  public synchronized <L> void publish(Topic<L> topic, Consumer<L> event) {
    listeners.getOrDefault(topic, List.of()).forEach(listener -> event.accept((L) listener));
  }
}

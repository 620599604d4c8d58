// Stand-in for the IDE's API.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.util.messages.MessageBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Opened by the host with the components, services and extensions of a plug-in's descriptor. */
public class Project implements Disposable {
  private final Map<Class<?>, Object> components = new LinkedHashMap<>();
  private final Map<String, Object> services = new HashMap<>();
  private final List<Object> extensions = new ArrayList<>();
  private final MessageBus messageBus = new MessageBus();

  /**
   * The IDE's Project is an interface supplied by the platform; this stub builds one from a
   * descriptor resource.
   */
  public Project(String descriptor) throws Exception {
    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(Project.class.getResourceAsStream(descriptor)).getElementsByTagName("*");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element element = (Element) nodes.item(i);
      if (element.getTagName().equals("implementation-class")) {
        Class<?> component = Class.forName(element.getTextContent().trim());
        components.put(component, component.getConstructor(Project.class).newInstance(this));
      }
      if (element.hasAttribute("serviceImplementation"))
        services.put(element.getAttribute("serviceImplementation"), null);
      if (element.hasAttribute("implementation"))
        extensions.add(Class.forName(element.getAttribute("implementation")).getConstructor().newInstance());
    }
    for (Object component : components.values())
      ((BaseComponent) component).initComponent();
  }

  public <T> T getComponent(Class<T> componentClass) {
    return componentClass.cast(components.get(componentClass));
  }

  public synchronized <T> T getService(Class<T> serviceClass) {
    String name = serviceClass.getName();
    try {
      if (services.containsKey(name) && services.get(name) == null)
        services.put(name, serviceClass.getConstructor().newInstance());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    return serviceClass.cast(services.get(name));
  }

  /** The host's side. */
  public <T> List<T> getExtensions(Class<T> type) {
    return extensions.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
  }

  public MessageBus getMessageBus() {
    return messageBus;
  }

  /**
   * Only components are disposed here; the IDE also disposes services that implement Disposable.
   */
  @Override
  public void dispose() {
    for (Object component : components.values())
      if (component instanceof Disposable)
        ((Disposable) component).dispose();
  }
}

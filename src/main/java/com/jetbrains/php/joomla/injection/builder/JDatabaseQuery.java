package com.jetbrains.php.joomla.injection.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The clauses that the builder calls of one query add up to. A missing clause is null. */
public class JDatabaseQuery {
  /** Head, glue and tail of the clause of each builder method, split at "|". */
  private static final Map<String, String> FORMS = Map.of("select", " SELECT |, |", "delete", " DELETE||", "from", " FROM |, |",
    "where", " WHERE | AND |", "order", " ORDER BY |, |", "set", " SET |, |", "insert", " INSERT INTO |, |",
    "update", " UPDATE |, |", "columns", "(|, |)", "values", "|, |");

  private final Map<String, JDbQueryElement> elements = new HashMap<>();
  private final List<JDbQueryElement> joins = new ArrayList<>();

  /** Adds a call of the lower-case method with the arguments that count. */
  void add(String method, List<String> arguments) {
    if (method.endsWith("join")) {
      // join(type, conditions); leftJoin(conditions) and the like name the type themselves.
      String type = method.length() > 4 ? method.substring(0, method.length() - 4) : arguments.isEmpty() ? "" : arguments.remove(0);
      joins.add(new JDbQueryElement(" " + type.toUpperCase() + " JOIN ", ", ", "").addAll(arguments));
      return;
    }
    if (method.equals("values")) {
      arguments = List.of("(" + String.join(", ", arguments) + ")");
    } else if (method.equals("delete")) {
      element(method);
      method = "from";
    }
    JDbQueryElement element = element(method);
    if (element != null)
      element.addAll(arguments);
  }

  private JDbQueryElement element(String method) {
    String form = FORMS.get(method);
    return form == null ? null : elements.computeIfAbsent(method, m -> new JDbQueryElement(form.split("\\|", -1)));
  }

  public JDbQueryElement getSelect() {
    return elements.get("select");
  }

  public JDbQueryElement getDelete() {
    return elements.get("delete");
  }

  public JDbQueryElement getFrom() {
    return elements.get("from");
  }

  public JDbQueryElement getWhere() {
    return elements.get("where");
  }

  public JDbQueryElement getInsert() {
    return elements.get("insert");
  }

  public JDbQueryElement getColumns() {
    return elements.get("columns");
  }

  public JDbQueryElement getUpdate() {
    return elements.get("update");
  }

  public JDbQueryElement getOrder() {
    return elements.get("order");
  }

  public JDbQueryElement getSet() {
    return elements.get("set");
  }

  public JDbQueryElement getValues() {
    return elements.get("values");
  }

  public List<JDbQueryElement> getJoins() {
    return joins;
  }
}

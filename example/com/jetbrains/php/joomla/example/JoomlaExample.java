/*
 * Builds an in-memory PHP file of builder chains under a project opened from the plug-in
 * descriptor, then walks the file and prints each string literal beside the SQL injected into it.
 * The file element carries the project from open, and every node finds that project through its
 * parents. chain, call and method assemble nested MethodReference nodes whose resolved methods sit
 * in a class of the given name, which is how the analyzer tells builder calls apart.
 */
package com.jetbrains.php.joomla.example;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.injection.PhpInjectorBase;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

/** Does the host's part: prints the SQL injected into each literal of a few queries. */
public class JoomlaExample {
  public static void main(String[] args) throws Exception {
    // Each query sits in its own Method, so each is analysed alone; the last one passes a
    // $db->quoteName call as an argument, and that call's inner literal is injected too.
    print(new PsiElement(open(),
      new Method("select", chain("select", "a.id, a.title", "from", "#__content AS a", "where", "a.state = 1", "order", "a.title")),
      new Method("insert", chain("insert", "#__users", "columns", "name, email", "values", "'a', 'b'")),
      new Method("update", chain("update", "#__users", "set", "block = 1", "where", "id = 42")),
      new Method("quoteName", call(chain("select", "*"), "from",
        new MethodReference(new Variable("db"), "quoteName", method("JDatabaseDriver", "quoteName"), new StringLiteralExpression("#__users"))))));
  }

  /** Restores the settings as the IDE does. */
  public static Project open() throws Exception {
    // Reads the descriptor from the class path to register its components, services and
    // extensions.
    Project project = new Project("/META-INF/plugin.xml");
    JoomlaDataService saved = new JoomlaDataService();
    saved.enabled = true;
    // Copies enabled and the default jos_ prefix into the service the descriptor registered;
    // without this step support stays off, as the settings test shows.
    JoomlaDataService.getInstance(project).loadState(saved);
    return project;
  }

  /** $query->a('x')->b('y') as JDatabaseQuery calls. */
  public static MethodReference chain(String... callsAndArguments) {
    PsiElement receiver = new Variable("query");
    // Each name and argument pair wraps the chain built so far, so chain("select", "a", "from",
    // "b") gives from('b') called on select('a') called on $query. An odd count reads past the
    // array, and an empty one leaves the Variable, which then fails the cast.
    for (int i = 0; i < callsAndArguments.length; i += 2)
      receiver = call(receiver, callsAndArguments[i], new StringLiteralExpression(callsAndArguments[i + 1]));
    return (MethodReference) receiver;
  }

  public static MethodReference call(PsiElement receiver, String name, PsiElement... arguments) {
    // The receiver becomes the first child, so getClassReference returns it; the call resolves to
    // a fresh JDatabaseQuery method of the same name.
    return new MethodReference(receiver, name, method("JDatabaseQuery", name), arguments);
  }

  public static Method method(String className, String name) {
    Method method = new Method(name);
    // Built only so that the class becomes the method's parent and getContainingClass finds it;
    // the class itself belongs to no file.
    new PhpClass(className, method);
    return method;
  }

  private static void print(PsiElement element) {
    if (element instanceof StringLiteralExpression)
      System.out.println(element.getText() + "\n    " + PhpInjectorBase.injectedText((StringLiteralExpression) element));
    // Children are visited after the element itself and in tree order, so an inner call's literal
    // prints before the outer call's argument.
    for (PsiElement child : element.getChildren())
      print(child);
  }
}

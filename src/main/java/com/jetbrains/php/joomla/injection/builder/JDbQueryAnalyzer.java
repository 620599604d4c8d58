/*
 * Gathers into one JDatabaseQuery every JDatabaseQuery call that belongs to the same query as a
 * given call, and caches the result per call in the project's SQL cache. doQuery picks the scope:
 * the enclosing method, or else the topmost ancestor. collect walks that scope in source order and
 * skips nested methods. It keeps only the calls that resolve into JDatabaseQuery and start at the
 * same receiver, and turns their literal or driver-quoted arguments into strings with the table
 * prefix applied.
 */
package com.jetbrains.php.joomla.injection.builder;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.joomla.injection.JDatabaseQueryInjector;
import com.jetbrains.php.joomla.injection.JoomlaSQLCaches;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Analyses the builder calls chained with a call and, where the chain starts at a variable, those on
 * a variable of that name in the same method body (in the file, outside methods).
 */
public class JDbQueryAnalyzer {
  /**
   * Holds no state of its own, since the cache lives in the project service, so one instance
   * serves every project.
   */
  public static final JDbQueryAnalyzer INSTANCE = new JDbQueryAnalyzer();

  /**
   * Returns the cached query for this call when there is one, and otherwise builds and stores it;
   * the result is never null, though it may hold no clauses.
   */
  @NotNull
  public JDatabaseQuery doQuery(@NotNull MemberReference reference) {
    // Keyed by the call element itself, so the select and where calls of one query each get their
    // own entry, even though both entries hold the same clauses.
    Map<PsiElement, JDatabaseQuery> cache = JoomlaSQLCaches.getInstance(reference.getProject()).SQL_CACHE;
    JDatabaseQuery query = cache.get(reference);
    if (query == null) {
      query = new JDatabaseQuery();
      // The nearest Method ancestor, or the topmost element, such as the file, when the call lies
      // outside any method.
      PsiElement scope = PhpPsiUtil.getParentByCondition(reference, e -> e instanceof Method || e.getParent() == null);
      // Calls are matched against the start of this call's chain, so
      // $query->select('a')->from('b') and a later $query->where('c') in the same body add up to
      // one query.
      collect(scope, chainStart(reference), JoomlaDataService.getDbPrefix(reference.getProject()), query);
      cache.put(reference, query);
    }
    return query;
  }

  /** Children first, so calls come in source order. */
  private static void collect(PsiElement element, PsiElement start, String dbPrefix, JDatabaseQuery query) {
    // In a chain the inner call is the first child, so select('a') is recorded before the
    // from('b') wrapped around it; nested Methods form other scopes and are left out.
    for (PsiElement child : element.getChildren())
      if (!(child instanceof Method))
        collect(child, start, dbPrefix, query);
    if (!(element instanceof MethodReference))
      return;
    MethodReference call = (MethodReference) element;
    // Unresolved calls, calls into other classes and chains from another receiver add nothing, but
    // their children have already been walked above.
    if (call.getName() != null && isBuilderCall(call) && sameQuery(chainStart(call), start)) {
      List<String> arguments = new ArrayList<>();
      for (PsiElement parameter : call.getParameters()) {
        // Arguments that are neither literals nor accepted quote calls are dropped, so
        // where($cond) still opens a WHERE clause, with no parts.
        String argument = argument(parameter, dbPrefix);
        if (argument != null)
          arguments.add(argument);
      }
      // Lower-cased so that leftJoin reaches the join branch of add as "leftjoin", with the type
      // "left".
      query.add(call.getName().toLowerCase(), arguments);
    }
  }

  private static PsiElement chainStart(PsiElement element) {
    // Steps through getClassReference until the receiver is no longer a call: the $query Variable,
    // or whatever other element began the chain.
    while (element instanceof MethodReference)
      element = ((MethodReference) element).getClassReference();
    return element;
  }

  private static boolean sameQuery(PsiElement start, PsiElement other) {
    // Beyond the very same element, two Variables match by name alone; two null names also match.
    return start == other ||
           start instanceof Variable && other instanceof Variable && Objects.equals(((Variable) start).getName(), ((Variable) other).getName());
  }

  /** Unlike the injector's check, the methods that get no injection count too. */
  private static boolean isBuilderCall(MethodReference call) {
    PsiReference reference = call.getReference();
    // A call without a reference, or one that resolves to nothing, is not a builder call.
    PsiElement method = reference != null ? reference.resolve() : null;
    PhpClass phpClass = method instanceof Method ? ((Method) method).getContainingClass() : null;
    // Only the short class name is compared, so any class named JDatabaseQuery qualifies.
    return phpClass != null && phpClass.getName().equals("JDatabaseQuery");
  }

  /** A string literal, or a quote/quoteName/qn call on one, with the prefix for "#__"; else null. */
  private static String argument(PsiElement parameter, String dbPrefix) {
    String quote = "";
    // Once isDbDriverQuote accepts a call, only quote, quoteName and qn with at least one argument
    // are unwrapped to that argument; $db->escape('x') gives null.
    if (parameter instanceof MethodReference && JDatabaseQueryInjector.isDbDriverQuote((MethodReference) parameter)) {
      String name = ((MethodReference) parameter).getName();
      PsiElement[] parameters = ((MethodReference) parameter).getParameters();
      if (!StringUtil.findIgnoreCase(name, "quote", "quoteName", "qn") || parameters.length == 0)
        return null;
      // Only quote adds single quotes, so with the prefix jos_ the call $db->quote('#__a') becomes
      // 'jos_a'; quoteName and qn add nothing.
      quote = name.equalsIgnoreCase("quote") ? "'" : "";
      parameter = parameters[0];
    }
    if (!(parameter instanceof StringLiteralExpression))
      return null;
    // getContents is the text without its quotes, and every "#__" in it is replaced, so "#__a.id =
    // #__b.id" becomes "jos_a.id = jos_b.id".
    return quote + ((StringLiteralExpression) parameter).getContents().replace("#__", dbPrefix) + quote;
  }
}

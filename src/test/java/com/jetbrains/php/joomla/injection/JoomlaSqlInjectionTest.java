/*
 * Tests the SQL injection end to end on in-memory PHP trees: which literals receive SQL, how the
 * settings switch support on and set the table prefix, how a clause is wrapped with the other
 * calls of its query, and when the analyzer's cache is emptied. Each test builds a file under a
 * project read from the plug-in descriptor, then asks the injection pass for a literal's text
 * through sql.
 */
package com.jetbrains.php.joomla.injection;

import static com.jetbrains.php.joomla.example.JoomlaExample.*;
import static org.junit.Assert.*;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.injection.PhpInjectorBase;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.junit.Test;

public class JoomlaSqlInjectionTest {
  /**
   * Follows the first argument down through nested calls to the literal, so
   * $query->where($db->quoteName('x')) yields the text for 'x'; a call with no arguments fails
   * here.
   */
  private static String sql(PsiElement callOrLiteral) {
    while (callOrLiteral instanceof MethodReference)
      callOrLiteral = ((MethodReference) callOrLiteral).getParameters()[0];
    String text = PhpInjectorBase.injectedText((StringLiteralExpression) callOrLiteral);
    // Trimming and collapsing runs of whitespace lets the expectations ignore the spaces around
    // clause heads such as " SELECT "; null means no injector claimed the literal.
    return text == null ? null : text.trim().replaceAll("\\s+", " ");
  }

  private static MethodReference where(PsiElement... arguments) {
    // A lone $query->where call that resolves into JDatabaseQuery.
    return call(new Variable("query"), "where", arguments);
  }

  private static MethodReference driver(String name) {
    // A $db call resolving into JDatabaseDriver, with the literal 'x' as its only argument.
    return new MethodReference(new Variable("db"), name, method("JDatabaseDriver", name), new StringLiteralExpression("x"));
  }

  @Test
  public void injectsOnlyIntoBuilderArgumentsAndTheirDriverQuotes() throws Exception {
    // Each query sits in its own Method, so none of them picks up another's clauses.
    MethodReference select = chain("select", "a"), quoteName = where(driver("quoteName"));
    StringLiteralExpression nested = new StringLiteralExpression("a"), tagged = new StringLiteralExpression("a");
    MethodReference unsupported = chain("leftJoin", "b"), escape = where(driver("escape")),
      unresolved = new MethodReference(new Variable("query"), "where", null, new StringLiteralExpression("a"));
    new PsiElement(open(), new Method("a", select), new Method("b", quoteName), new Method("c", unsupported,
      where(new PsiElement(nested, new StringLiteralExpression("b"))), where(new PhpDocComment("/** @lang SQL */"), tagged), escape, unresolved));
    assertEquals("SELECT a", sql(select));
    assertEquals("where x", sql(quoteName));
    // A join call, a literal that is not a direct argument, a literal tagged with a doc comment, a
    // non-quoting driver call and an unresolved call all get no injection.
    for (PsiElement it : new PsiElement[]{unsupported, nested, tagged, escape, unresolved})
      assertNull(sql(it));
  }

  @Test
  public void settingsTurnSupportOnAndSetThePrefix() throws Exception {
    // Opened without loadState, so the service keeps enabled false.
    Project project = new Project("/META-INF/plugin.xml");
    MethodReference from = chain("from", "#__users");
    new PsiElement(project, from);
    assertNull(sql(from));
    // The fragment provider also returns null while support is off.
    assertNull(new JoomlaInjectionInternalFragmentSubstProvider().getInternalFragmentsSubstitutions(project,
      new ASTNode(from.getParameters()[0]), new Trinity<>("", "", new TextRange(1, 9)), Language.findLanguageByID("SQL")));
    JoomlaDataService saved = new JoomlaDataService();
    saved.enabled = true;
    saved.dbPrefix = "xyz_";
    // loadState copies both fields into the project's service, so the next pass finds support on
    // and turns #__ into xyz_.
    JoomlaDataService.getInstance(project).loadState(saved);
    assertEquals("FROM xyz_users", sql(from));
  }

  @Test
  public void wrapsAClauseWithTheOtherCallsOfItsQuery() throws Exception {
    // The SQL that the order literal yields whether the calls form one chain or separate $query
    // statements.
    String order = "SELECT a.id, a.title FROM jos_content AS a WHERE a.state = 1 order by a.title";
    MethodReference chained = chain("select", "a.id, a.title", "from", "#__content AS a", "where", "a.state = 1", "order", "a.title");
    MethodReference statement = chain("order", "a.title"), select = chain("leftJoin", "j", "order", "c", "select", "x");
    MethodReference values = chain("insert", "#__users", "columns", "name, email", "values", "'a', 'b'");
    MethodReference update = chain("update", "#__users", "set", "block = 1", "where", "id = 42");
    // Method d splits the same query into four statements on $query, which the analyzer joins by
    // variable name.
    new PsiElement(open(), chained, new Method("b", values), new Method("c", update), new Method("d", chain("select",
      "a.id, a.title"), chain("from", "#__content AS a"), chain("where", "a.state = 1"), statement), new Method("e", chain("where", "b"), select));
    // getClassReference gives the where call wrapped inside the outer order call.
    assertEquals("SELECT a.id, a.title FROM jos_content AS a where a.state = 1", sql(chained.getClassReference()));
    assertEquals(order, sql(chained));
    assertEquals(order, sql(statement));
    // columns uses the form "(|, |)", giving (name, email), and values wraps its arguments as
    // ('a', 'b').
    assertEquals("INSERT INTO jos_users (name, email) VALUES ('a', 'b')", sql(values));
    assertEquals("UPDATE jos_users set block = 1 WHERE id = 42", sql(update.getClassReference()));
    // leftJoin is lower-cased to leftjoin, whose type "left" gives LEFT JOIN.
    assertEquals("SELECT x LEFT JOIN j ORDER BY c", sql(select));
  }

  @Test
  public void prefixesEveryTableAndGroupsByTheKeyword() throws Exception {
    // Every #__ in a literal is replaced; the where literal here has two.
    MethodReference from = chain("select", "*", "from", "#__users"), where = chain("where", "#__a.id = #__b.id");
    MethodReference group = chain("select", "a.catid", "from", "#__content", "where", "a.state = 1", "group", "a.catid");
    new PsiElement(open(), new Method("a", from), new Method("b", where), new Method("c", group));
    assertEquals("SELECT * FROM jos_users", sql(from));
    assertEquals("where jos_a.id = jos_b.id", sql(where));
    // group has no form in JDatabaseQuery, so the analyzer records no clause for it; the expected
    // group by part belongs to the literal being injected.
    assertEquals("SELECT a.catid FROM jos_content WHERE a.state = 1 group by a.catid", sql(group));
  }

  @Test
  public void cacheEmptiesOnPsiChangeLowMemoryAndDisposal() throws Exception {
    Project project = open();
    MethodReference order = chain("select", "a", "order", "a");
    Method body = new Method("m", order);
    new PsiElement(project, body);
    // The first pass fills the cache entry for the order call.
    assertEquals("SELECT a order by a", sql(order));
    // Adding to a body inside the project publishes a PSI change, so the next pass rebuilds the
    // query and sees the new WHERE clause.
    body.add(chain("where", "x = 1"));
    assertEquals("SELECT a WHERE x = 1 order by a", sql(order));
    JoomlaSQLCaches caches = JoomlaSQLCaches.getInstance(project);
    // Shows the cache was filled, so the next check proves that the low-memory hook emptied it.
    assertFalse(caches.SQL_CACHE.isEmpty());
    LowMemoryWatcher.onLowMemory();
    assertTrue(caches.SQL_CACHE.isEmpty());
    // Refills the cache, so the disposal check is not already met beforehand.
    sql(order);
    project.dispose();
    assertTrue(caches.SQL_CACHE.isEmpty());
  }
}

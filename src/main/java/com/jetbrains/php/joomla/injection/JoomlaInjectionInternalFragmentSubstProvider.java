/*
 * Rewrites SQL-injected string chunks so the SQL parser sees a fuller statement. Each chunk is
 * split at every Joomla table prefix "#__", and each piece is a Trinity of prefix, suffix and
 * host-relative range. The text before each "#__" ends with the configured database prefix as its
 * suffix, so the marker is replaced in the parsed text. When the literal belongs to a
 * JDatabaseQuery builder call, found directly or through a driver quote call, text rebuilt by
 * JDbQueryAnalyzer from the other builder calls is added. That text goes before the first piece
 * and after the last. null means no substitution: the service is disabled, the language is not
 * SQL, or neither a marker nor a builder call is found.
 */
package com.jetbrains.php.joomla.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.jetbrains.php.injection.PhpInjectionInternalFragmentSubstProvider;
import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;
import com.jetbrains.php.joomla.injection.builder.JDbQueryAnalyzer;
import com.jetbrains.php.joomla.injection.builder.JDbQueryElement;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class JoomlaInjectionInternalFragmentSubstProvider implements PhpInjectionInternalFragmentSubstProvider {

  static private final String JOOMLA_PREFIX = "#__";

  @Override
  public Collection<Trinity<String, String, TextRange>> getInternalFragmentsSubstitutions(@NotNull Project project,
                                                                                          @NotNull ASTNode injectionHostNode,
                                                                                          @NotNull Trinity<String, String, TextRange> chunk,
                                                                                          @NotNull Language language
  ) {
    final JoomlaDataService service = JoomlaDataService.getInstance(project);
    if(!service.isEnabled())
      return null;
    // Ranges are first computed within the extracted chunk text and then shifted by this offset
    // back into host coordinates.
    int originalStartOffset = chunk.getThird().getStartOffset();
    if (language.getDisplayName().contains("SQL")) {
      String text = chunk.getThird().substring(injectionHostNode.getText());
      int position = text.indexOf(JOOMLA_PREFIX);
      PsiElement psi = injectionHostNode.getPsi();
      MemberReference methodReference = getQueryBuilderReference(psi);
      if (position == -1 && methodReference == null)
        return null;
      String queryBuilderPrefix = "";
      String queryBuilderSuffix = "";
      // A field-style member reference leaves both builder strings empty, so only "#__"
      // replacement happens.
      if (methodReference instanceof MethodReference) {
        queryBuilderPrefix = generatePrefix(methodReference);
        queryBuilderSuffix = generateSuffix(methodReference);
      }
      List<Trinity<String, String, TextRange>> toReturn = new SmartList<Trinity<String, String, TextRange>>();
      int chunkStartOffset = 0;
      String externalPrefix = chunk.first;
      // Example: chunk text "FROM #__users" at host offset 1 with prefix "jos_". position is 5,
      // giving range [0,5) shifted to [1,6) with suffix "jos_". chunkStartOffset then becomes 8
      // and no further marker is found. The final piece covers host [9, end).
      while (position >= 0) {
        toReturn.add(new Trinity<String, String, TextRange>(
          queryBuilderPrefix + externalPrefix,
          JoomlaDataService.getDbPrefix(project),
          new TextRange(chunkStartOffset, position).shiftRight(originalStartOffset)));
        // The builder prefix and the chunk's own prefix belong only to the first piece; later
        // pieces start directly after a "#__".
        externalPrefix = queryBuilderPrefix = "";
        chunkStartOffset = position + JOOMLA_PREFIX.length();
        position = text.indexOf(JOOMLA_PREFIX, chunkStartOffset);
      }
      // The last fragment runs to the chunk's end and carries the chunk suffix, then the builder
      // suffix. Without any "#__" it is the only fragment, so it also gets both prefixes.
      String concatenatedSuffix = chunk.second + queryBuilderSuffix;
      toReturn.add(new Trinity<String, String, TextRange>(queryBuilderPrefix + externalPrefix, concatenatedSuffix, TextRange.create(chunkStartOffset + originalStartOffset, chunk.getThird().getEndOffset())));
      return toReturn;
    }
    return null;
  }

  /**
   * Same lookup as the injector, but the quote-method name is matched case-insensitively through
   * StringUtil.findIgnoreCase.
   */
  private static MemberReference getQueryBuilderReference(PsiElement psi) {
    MemberReference methodReference = JDatabaseQueryInjector.getJDatabaseQueryUsage(psi);
    if (methodReference == null) {
      final MemberReference memberReference = JDatabaseQueryInjector.getJDatabaseDriverUsage(psi);
      if (memberReference != null) {
        String name = memberReference.getName();
        if (name != null && StringUtil.findIgnoreCase(name, "quote", "quoteName", "qn")) {
          methodReference = JDatabaseQueryInjector.getJDatabaseQueryUsage(memberReference);
        }
      }
    }
    return methodReference;
  }

  /**
   * Builds the text that follows the literal from the analyzed query. Example: in select(...) it
   * appends the from, joins and order parts. For columns and values it closes the "(" that
   * generatePrefix opens. Unlisted method names get an empty suffix.
   */
  private static String generateSuffix(@NotNull MemberReference reference) {
    String methodName = reference.getName();
    if (methodName == null)
      return "";
    final JDatabaseQuery query = JDbQueryAnalyzer.INSTANCE.doQuery(reference);
    JDbQueryElement where = query.getWhere();
    JDbQueryElement from = query.getFrom();
    JDbQueryElement order = query.getOrder();
    JDbQueryElement set = query.getSet();
    List<JDbQueryElement> joins = query.getJoins();
    if (methodName.equalsIgnoreCase("select")) {
      StringBuilder queryText = new StringBuilder(" " + (from != null ? from.toString() : ""));
      for(JDbQueryElement it : query.getJoins()) {
        queryText.append(" ").append(it.toString());
      }
      queryText.append(order != null ? order.toString() : "");
      return queryText.toString();
    } else if (methodName.equalsIgnoreCase("insert")) {
      JDbQueryElement columns = query.getColumns();
      JDbQueryElement values = query.getValues();

      return " " + (columns != null ? columns.toString() : "") + (values != null ? " values" + values.toString() : "");
    } else if (methodName.equalsIgnoreCase("columns")) {
      // Closes the column list and appends the recorded values part, if any.
      return ")" + (query.getValues() != null ? " VALUES " + query.getValues() : "");
    } else if (methodName.equalsIgnoreCase("values")) {
      return ")";
    } else if (methodName.equalsIgnoreCase("delete")) {
      return " " + (from != null ? from : "") + (where != null ? where : "") + (order != null ? order : "");
    } else if (methodName.equalsIgnoreCase("update")) {
      return " " + (joins != null ? joins.stream().map(i -> i.toString()).collect(Collectors.joining()) : "") +
        (set != null ? set : "") + " " + (where != null ? where : "") + " " + (order != null ? order : "");
    } else if (methodName.equalsIgnoreCase("set")) {
      return (where != null ? where.toString() : "") + (order != null ? order : "");
    }
    return "";
  }

  /**
   * Builds the text before the literal by method name. Example: from gets the recorded select part
   * plus " FROM ". where and order prepend the statement kind chosen by getType, then the from
   * part (and for order, the where part). A set call without a recorded insert or update, and any
   * unlisted name, yields "".
   */
  private static String generatePrefix(@NotNull MemberReference memberReference) {
    String methodName = memberReference.getName();
    if (methodName == null)
      return "";
    final JDatabaseQuery query = JDbQueryAnalyzer.INSTANCE.doQuery(memberReference);
    JDbQueryElement select = query.getSelect();
    JDbQueryElement delete = query.getDelete();
    JDbQueryElement from = query.getFrom();
    JDbQueryElement where = query.getWhere();
    JDbQueryElement insert = query.getInsert();
    JDbQueryElement columns = query.getColumns();
    JDbQueryElement update = query.getUpdate();
    final List<JDbQueryElement> joins = query.getJoins();
    if (methodName.equalsIgnoreCase("from")) {
      return (select != null ? select : "") + " FROM ";
    } else if (methodName.equalsIgnoreCase("columns")) {
      // The "(" pairs with the ")" that generateSuffix emits for columns.
      if (insert != null)
        return insert + "(";
      else
        return "(";
    } else if (methodName.equalsIgnoreCase("values")) {
      if (insert != null && columns != null) {
        return insert + " " + columns + " VALUES (";
      }
      return "(";
    } else if (methodName.equalsIgnoreCase("select")) {
      return "SELECT ";
    } else if (methodName.equalsIgnoreCase("insert")) {
      return "INSERT INTO ";
    } else if (methodName.equalsIgnoreCase("delete")) {
      return "DELETE ";
    } else if (methodName.equalsIgnoreCase("where")) {
      String answer = getType(select, delete, insert, update);
      return answer + (from != null ? from.toString() : "") + " where ";
    } else if (methodName.equalsIgnoreCase("order")) {
      String answer = getType(select, delete, insert, update);
      answer += (from != null ? from.toString() : "")
        + (where != null ? where.toString() : "") + " order by ";
      return answer;
    } else if (methodName.equalsIgnoreCase("group")) {
      String answer = "";
      if (select != null) {
        answer += select.toString();
      }
      answer += (from != null ? from.toString() : "")
        + (joins != null ? joins.stream().map(i -> i.toString()).collect(Collectors.joining()) : "")
        + (where != null ? where.toString() : "") + " group by ";
      return answer;
    } else if (methodName.equalsIgnoreCase("update")) {
      return "update ";
      } else if (methodName.equalsIgnoreCase("set")) {
        if(insert != null) {
          return insert.toString() + " set ";
        } else if(update != null) {
          return update.toString()  + " set ";
        }
      }
      return "";


  }

  /**
   * Picks the statement keyword part in the fixed order select, insert, delete, update, using the
   * first non-null one; all null gives "".
   */
  @NotNull
  private static String getType(JDbQueryElement select, JDbQueryElement delete, JDbQueryElement insert, JDbQueryElement update) {
    String answer = "";
    if (select != null) {
      answer += select.toString();
    } else if (insert != null) {
      answer += insert;
    } else if (delete != null) {
      answer += delete;
    } else if (update != null) {
      answer += update;
    }
    return answer;
  }
}

/*
 * Decides whether a PHP string literal gets SQL injected, and offers the lookups that the
 * fragment-substitution provider reuses. A literal qualifies only while the Joomla data service is
 * enabled and no @lang doc tag is present. It must also be a direct argument of a resolved
 * JDatabaseQuery method call, or a direct argument of a JDatabaseDriver quote, quoteName or qn
 * call that is itself a direct argument of such a query call. The enclosing call is found through
 * the nearest ParameterList ancestor and its MemberReference owner, then resolved, and the
 * declaring class name is compared.
 */
package com.jetbrains.php.joomla.injection;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.injection.PhpInjectorBase;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDatabaseQueryInjector extends PhpInjectorBase {
  @Override
  @Nullable
  public Language getInjectedLanguage(@NotNull PsiElement context) {
    final JoomlaDataService service = JoomlaDataService.getInstance(context.getProject());
    if(!service.isEnabled())
      return null;
    if (!(context instanceof StringLiteralExpression))
      return null;
    // A literal whose doc comment has any @lang tag is left alone here.
    final PhpDocComment comment = getDocComment(context);
    if (comment != null && comment.getTagElementsByName("@lang").length > 0)
      return null;
    MemberReference queryUsage = getJDatabaseQueryUsage(context);
    if(queryUsage instanceof MethodReference) {
      // The identity test accepts only a literal that is itself an argument. In $q->where('a = ' .
      // $x) the argument is the concatenation, so the inner literal gets no SQL from this branch.
      for (PsiElement it : ((MethodReference) queryUsage).getParameters()) {
        if(it == context)
          return Language.findLanguageByID("SQL");
      }
    } else { // check driver usage
      // Reached when no query call directly encloses the literal, or when the enclosing member
      // reference is not a method call. Example: $q->where($db->quoteName('a')).
      MemberReference memberReference = getJDatabaseDriverUsage(context);
      if(memberReference != null) {
        String name = memberReference.getName();
        // The driver call's own argument list is searched for the enclosing query call, so the
        // quote call must sit directly inside the query method's arguments.
        MemberReference driverQueryUsage = getJDatabaseQueryUsage(memberReference);
        if(driverQueryUsage != null)
          if(name != null && (name.equals("quote") || name.equals("quoteName") || name.equals("qn"))) {
            if(driverQueryUsage instanceof MethodReference) {
              for (PsiElement it : ((MethodReference) driverQueryUsage).getParameters()) {
                if(it == memberReference)
                  return Language.findLanguageByID("SQL");
              }
            }
          }
      }
    }
    return null;
  }


  @Nullable
  static public MethodReference getJDatabaseDriverUsage(@NotNull PsiElement context) {
    // The nearest ParameterList ancestor may belong to a call several levels up if the literal is
    // nested inside other expressions.
    ParameterList parameterList = (ParameterList) PhpPsiUtil.getParentByCondition(context, ParameterList.INSTANCEOF);
    if (parameterList != null) {
      // The member reference that owns the argument list; it can also be a non-method reference,
      // which fails the instanceof test below.
      PsiElement parent = PhpPsiUtil.getParentByCondition(parameterList, MemberReference.INSTANCEOF);
      if (parent instanceof MethodReference)
        if (isDbDriverQuote((MethodReference) parent))
          return (MethodReference) parent;
    }
    return null;
  }


  /**
   * Returns true only when the call resolves to a method whose containing class is named exactly
   * JDatabaseDriver; an unresolved reference or a method declared in a differently named class
   * gives false.
   */
  static public boolean isDbDriverQuote(MethodReference memberReference) {
    PsiReference reference = memberReference.getReference();
    if (reference != null) {
      PsiElement resolve = reference.resolve();
      if (resolve instanceof Method) {
        Method method = (Method) resolve;
        PhpClass phpClass = method.getContainingClass();
        if (phpClass != null)
          if (phpClass.getName().equals("JDatabaseDriver")) {
            return true;
          }
      }
    }
    return false;
  }


  @Nullable
  static public MemberReference getJDatabaseQueryUsage(@NotNull PsiElement context) {
    ParameterList parameterList = (ParameterList) PhpPsiUtil.getParentByCondition(context, ParameterList.INSTANCEOF);
    if (parameterList != null) {
      PsiElement parent = PhpPsiUtil.getParentByCondition(parameterList, MemberReference.INSTANCEOF);
      // A null parent passes the cast and then fails the instanceof check inside
      // isQueryClassMethodReference, so the result is null.
      if (isQueryClassMethodReference((MemberReference) parent))
        return (MemberReference) parent;
    }
    return null;
  }


  /**
   * Like isDbDriverQuote, but the class must be JDatabaseQuery and the method name must not be in
   * NOT_SUPPORTED_METHODS.
   */
  static public boolean isQueryClassMethodReference(MemberReference memberReference) {
    if (memberReference instanceof MethodReference) {
      PsiReference reference = ((MethodReference) memberReference).getReference();
      if (reference != null) {
        PsiElement resolve = reference.resolve();
        if (resolve instanceof Method) {
          Method method = (Method) resolve;
          PhpClass phpClass = method.getContainingClass();
          if (phpClass != null)
            if (phpClass.getName().equals("JDatabaseQuery") && supported(method))
              return true;
        }
      }
    }
    return false;
  }

  /**
   * Entries are lowercase because supported lowercases the method name first, so leftJoin matches
   * "leftjoin".
   */
  static final public String[] NOT_SUPPORTED_METHODS = {"charlength", "castaschar", "concatenate", "join", "leftjoin", "rightjoin", "innerjoin", "extendwhere", "andwhere", "orwhere",
    "minute", "hour", "nulldate"};

  static public boolean supported(Method method) {
    return !ArrayUtil.contains(method.getName().toLowerCase(), NOT_SUPPORTED_METHODS);
  }
}

/*
 * Accepts a rule when its full rule string equals, or contains, a stored expression, with case
 * sensitivity chosen at construction; it is combined with other filters through
 * ExtendedRules.allAcceptedRule.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;

/**
 * Filters rules by expression.
 */
public class RuleExpressionFilter implements IRuleFilter
{
  /** Constructor */
  public RuleExpressionFilter(String exprToMatch, boolean wholeWord, boolean caseSensitive)
  {
    m_exprToMatch = exprToMatch;
    m_wholeWord = wholeWord;
    m_caseSensitive = caseSensitive;
  }

  public String getExpressionToMatch()
  {
    return m_exprToMatch;
  }

  public boolean getWholeWord()
  {
    return m_wholeWord;
  }

  public boolean acceptRule(Rule rule, IDomainVersion domainVersion)
  {
    String ruleStr = rule.getRuleString();
    // A null or empty expression accepts every rule, and is checked before the rule string is
    // used.
    if ((m_exprToMatch == null) || (m_exprToMatch.length() == 0))
    {
      return true;
    }
    // Whole-word mode compares against the entire rule string, so "a > 1" does not match the rule
    // string "a > 1 and b < 2".
    if (m_wholeWord)
    {
      return m_caseSensitive ? m_exprToMatch.equals(ruleStr) :
        m_exprToMatch.equalsIgnoreCase(ruleStr);
    }
    else
    {
      if (m_caseSensitive)
      {
        if (ruleStr.indexOf(m_exprToMatch) != -1)
        {
          return true;
        }
      }
      else
      {
        if (ruleStr.toLowerCase().indexOf(m_exprToMatch.toLowerCase()) != -1)
        {
          return true;
        }
      }
    }
    return false;
  }

  private String m_exprToMatch;
  private boolean m_wholeWord;
  private boolean m_caseSensitive;
}

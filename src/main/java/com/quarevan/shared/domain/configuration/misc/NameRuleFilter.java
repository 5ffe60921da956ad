/*
 * Accepts or rejects a rule by comparing its name with a stored pattern, either as an exact match
 * or as a substring, with or without case; ExtendedRules.allAcceptedRule combines it with other
 * filters.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;

/** Filters rules by name */
public class NameRuleFilter implements IRuleFilter
{
  /** Constructor */
  public NameRuleFilter(String strToMatch, boolean wholeWord, boolean caseSensitive)
  {
    m_wholeWord = wholeWord;
    m_caseSensitive = caseSensitive;
    m_strToMatch = strToMatch;
  }

  public boolean getWholeWord()
  {
    return m_wholeWord;
  }

  public boolean getCaseSensitive()
  {
    return m_caseSensitive;
  }

  public String getStringToMatch()
  {
    return m_strToMatch;
  }

  public boolean acceptRule(Rule rule, IDomainVersion domainVersion)
  {
    String ruleName = rule.getName();
    // A rule without a name passes only when the pattern is also null or empty; otherwise control
    // falls through to the final false.
    if ((ruleName == null) || (ruleName.length() == 0))
    {
      if ((m_strToMatch == null) || (m_strToMatch.length() == 0))
      {
        return true;
      }
    }
    else if (m_wholeWord)
    {
      return m_caseSensitive ? ruleName.equals(m_strToMatch) : ruleName.equalsIgnoreCase(m_strToMatch);
    }
    else
    {
      // In substring mode a null pattern accepts every named rule, and so does an empty one, since
      // indexOf of an empty string returns 0.
      if (m_strToMatch == null)
      {
        return true;
      }
      if (m_caseSensitive)
      {
        if (ruleName.indexOf(m_strToMatch) != -1)
        {
          return true;
        }
      }
      else
      {
        // Example: name "CheckTotal" and pattern "TOTAL" become "checktotal" and "total", found at
        // index 5, so the rule passes.
        String copyRule = ruleName.toLowerCase();
        String copyStr = m_strToMatch.toLowerCase();
        if (copyRule.indexOf(copyStr) != -1)
        {
          return true;
        }
      }
    }
    return false;
  }

  private boolean m_wholeWord;
  private boolean m_caseSensitive;
  private String m_strToMatch;
}

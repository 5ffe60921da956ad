package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Representation of extended rules information for DomainElement
 */
public class ExtendedRules
{
  /**
   * The rules vector is stored as given, not copied. The deleted-rule list starts empty.
   */
  public ExtendedRules(Vector rules, BusinessRuleKey scopeKey)
  {
    m_rules = rules;
    m_scopeKey = scopeKey;
    m_deletedRules = new Vector();
  }

  /** Gets rules that pass through all the filters specified */
  public Collection filterRules(Collection filters, IDomainVersion domainVersion)
  {
    return filterRules(m_rules, filters, domainVersion);
  }

  /** Gets set of rules from specified rules that pass through all the filters specified */
  public static Vector filterRules(Collection rules, Collection filters,
    IDomainVersion domainVersion)
  {
    // Keeps the input order of the rules. With no filters, every rule is returned.
    Vector filteredRules = new Vector();

    for (Iterator iter =  rules.iterator(); iter.hasNext(); )
    {
      Rule rule = (Rule)iter.next();
      if (allAcceptedRule(rule, filters, domainVersion))
      {
        filteredRules.add(rule);
      }
    }
    return filteredRules;
  }

  public static boolean allAcceptedRule(Rule rule, Collection filters,
      IDomainVersion domainVersion)
  {
    // A rule passes only if every filter accepts it. Checking stops at the first rejection, and an
    // empty filter collection accepts every rule.
    for (Iterator fIter = filters.iterator(); fIter.hasNext(); )
    {
      IRuleFilter filter = (IRuleFilter)fIter.next();
      if (!filter.acceptRule(rule, domainVersion))
      {
        return false;
      }
    }
    return true;
  }

  public Vector       m_rules; // vector of rules (com.quarevan.shared.domain.configuration.elements.Rule)
  public BusinessRuleKey m_scopeKey; // domain rule collection key
  public Collection   m_deletedRules; // vector of rules that were marked to be deleted (RuleKeyPair objects)
}

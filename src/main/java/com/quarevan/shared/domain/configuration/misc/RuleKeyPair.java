/*
 * Pairs a rule with the key of the rule collection it belongs to, as
 * ExtendedEntityAttribute.buildRules produces, with value equality so pairs can be compared and
 * found in collections.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.Rule;

/**
 * Rule + RuleKey pair helper class.
 * Notes.
 * - this class does not hold IDomainVersion reference (and doesn't link rules to
 *  the specific version)
 */
public class RuleKeyPair
{
  public RuleKeyPair(Rule rule, BusinessRuleKey key)
  {
    m_rule = rule;
    m_key = key;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof RuleKeyPair))
    {
      return false;
    }
    RuleKeyPair other = (RuleKeyPair)o;
    // Each side counts as equal when both are null or equals holds, so pairs with null rules and
    // equal keys match.
    boolean ruleEqual = ((m_rule == null) && (other.m_rule == null)) ||
      ((m_rule != null) && m_rule.equals(other.m_rule));
    boolean keyEqual = ((m_key == null) && (other.m_key == null)) ||
      ((m_key != null) && m_key.equals(other.m_key));

    if (ruleEqual && keyEqual)
    {
      return true;
    }
    return false;
  }

  public int hashCode()
  {
    // Summing component hashes, with a null part adding 0, keeps equal pairs at equal hash codes.
    int code = 0;
    if (m_rule != null)
    {
      code += m_rule.hashCode();
    }
    if (m_key != null)
    {
      code += m_key.hashCode();
    }
    return code;
  }

  public Rule m_rule;
  public BusinessRuleKey m_key;
}

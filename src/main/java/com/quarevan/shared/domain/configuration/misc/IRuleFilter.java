package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;

/**
 * Rules filter interface.
 * @see ExtendedRules#filterRules
 */
public interface IRuleFilter
{
  /**
   * Returns true if the rule passes through the filter.
   * @param rule rule to check
   */
  public boolean acceptRule(Rule rule, IDomainVersion domainVersion);
}

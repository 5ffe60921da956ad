/*
 * Gives the rule collection for a business rule key.
 */
package com.quarevan.shared.domain.configuration.elements;

public interface IDescriptionHelper 
{
	RuleCollection getRuleCollection(BusinessRuleKey rc);
}

/*
 * Accepts a rule when its category, as worked out by RuleUtils from the rule, its business rule
 * key and the domain version, is one of the configured category names.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.operation.RuleUtils;

public class CategoryRuleFilter implements IRuleFilter
{

private String[] m_categories;

public CategoryRuleFilter( String[] categories )
	{
	m_categories = categories;
	} 

public String[] getCategories()
	{
	return m_categories;
	} 

/**
 * @see com.quarevan.shared.domain.configuration.misc.IRuleFilter#acceptRule(Rule, IDomainVersion)
 */
@Override
public boolean acceptRule( Rule rule, IDomainVersion domainVersion )
	{
	// A null or empty category list applies no filter and accepts every rule.
	if ( m_categories == null || m_categories.length == 0 )
		return true;

	BusinessRuleKey brk = ConfigurationModelUtils.getBusinessRuleKey( rule );
	String ruleCategory = RuleUtils.determineCategory( rule, brk, domainVersion );

	for ( int i = 0; i < m_categories.length; i++ )
		{
		// Categories must match exactly and case-sensitively.
		if ( ruleCategory.equals( m_categories[ i ]) )
			return true;
		} 

	return false;
	} 

}

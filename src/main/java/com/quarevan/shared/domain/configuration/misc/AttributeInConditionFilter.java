/*
 * Accepts a rule when one of a set of attribute paths appears anywhere in the rule's condition,
 * which is the text before "then". The paths are a collection of strings, set through the
 * constructor or setter and read on each acceptRule call.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Iterator;

public class AttributeInConditionFilter implements IRuleFilter
{

private Collection m_filterAttrs;

public AttributeInConditionFilter( Collection filterAttrs )
	{
	m_filterAttrs = filterAttrs;
	} 

public Collection getFilterAttributes()
	{
	return m_filterAttrs;
	} 

public void setFilterAttributes( Collection filterAttrs )
	{
	m_filterAttrs = filterAttrs;
	} 

/**
 * @see com.quarevan.shared.domain.configuration.misc.IRuleFilter#acceptRule(Rule, IDomainVersion)
 */
@Override
public boolean acceptRule( Rule theRule, IDomainVersion domainVersion )
	{
	// Use a simple-minded approach - if attribute flagged is anywhere before "then" then it's in condition
	String ruleStr = theRule.getRuleString();

	int idx = Utils.indexOf(ruleStr, "then");
	// A rule with no "then" has no condition here, so it is rejected.
	if ( idx == -1 )
		return false;

	String str = ruleStr.substring( 0, idx );
	Iterator iter = m_filterAttrs.iterator();
	String attrPath;
	while ( iter.hasNext() )
		{
		attrPath = ( String ) iter.next();
		// This is a plain substring test. Example: the path "a.b" is found in "if xa.bc > 1 ", so
		// that rule is accepted.
		if ( str.indexOf( attrPath ) != -1 )
			return true;
		} 

	return false;
	} 

}

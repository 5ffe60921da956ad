/*
 * Accepts a rule when one of a set of attribute paths ends the rule's action text, which is the
 * part after "then" and before the first "=". The paths are a collection of strings, set through
 * the constructor or setter and read on each acceptRule call.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Iterator;

public class AttributeInActionFilter implements IRuleFilter
{

private Collection m_filterAttrs;

public AttributeInActionFilter( Collection filterAttrs )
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
	// Use a simple-minded approach - if attribute flagged ends the text after "then" and before "=", it's in action
	String ruleStr = theRule.getRuleString();

	int idx = Utils.indexOf(ruleStr, "then");
	// With no "then" the whole rule text is searched. Otherwise idx + 5 skips the four letters of
	// "then" and the one character after them.
	if ( idx != -1 )
		ruleStr = ruleStr.substring( idx + 5 );

	idx = ruleStr.indexOf( "=" );
	if ( idx == -1 )
		return false;

	// Example: "if a.b > 1 then x.y = 2" leaves "x.y = 2", and this cuts it to "x.y".
	ruleStr = ruleStr.substring( 0, idx ).trim();
	Iterator iter = m_filterAttrs.iterator();
	String attrPath;
	while ( iter.hasNext() )
		{
		attrPath = ( String ) iter.next();
		// The match is a suffix test, so the path "y" also accepts "x.y".
		if ( ruleStr.endsWith( attrPath ) )
			return true;
		} 

	return false;
	} 

}

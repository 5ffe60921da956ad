/*
 * Base for aggregate fact patterns: it wraps the attribute pattern of the aggregated object and
 * takes its parameter key from that pattern.
 */
package com.quarevan.shared.rete;

public abstract class AbstractAggregateFactPattern implements IFactPattern
{
	protected AttributeFactPattern m_aggrPattern;
	
	
	public AbstractAggregateFactPattern(AttributeFactPattern aggrPattern)
	{
		m_aggrPattern = aggrPattern;
	}
	
	public ObjectFactParamKey getParameterKey()
	{
		return m_aggrPattern.getParameterKey();
	}

	public AttributeFactPattern getAggregateObjectPattern()
	{
		return m_aggrPattern;
	}
	
}

/*
 * Models an IN aggregate that pairs an aggregate attribute pattern with an object pattern. Each
 * getParameterKey call builds a new key from the object pattern's path, object and context data.
 * The aggregate pattern's key is its single condition key. Equality requires both patterns to be
 * equal.
 */
package com.quarevan.shared.rete;

import java.util.HashSet;

public class InAggregateFactPattern extends AbstractAggregateFactPattern
{

	private AttributeFactPattern m_objPattern;

	public InAggregateFactPattern(AttributeFactPattern aggrPattern, AttributeFactPattern objPattern){
		super(aggrPattern);
		m_objPattern = objPattern;
	}

	public AttributeFactPattern getObjectPattern(){
		return m_objPattern;
	}

	public ObjectFactParamKey getParameterKey(){
		HashSet s = new HashSet(1);
		s.add(m_aggrPattern.getParameterKey());
		ObjectFactParamKey pk = m_objPattern.getParameterKey();			
		return new AggregateParamKey(pk.getPathNames(), pk.getObjectNames(), pk.getContextInfo(), s);
	}

	public boolean groupEquals(IFactPattern pattern){
		return this.equals(pattern);
	}

	public boolean equals(Object o){
		if((o instanceof InAggregateFactPattern) == false)
			return false;
		InAggregateFactPattern that = (InAggregateFactPattern)o;
		return m_aggrPattern.equals(that.m_aggrPattern) && m_objPattern.equals(that.m_objPattern) ? true : false;
	}

	/**
	 * Besides itself and its two parts, it depends on a ReferenceListChangePattern whose key is in
	 * the aggregate pattern's key group.
	 */
	public boolean dependsOnChangesOf(IFactPattern pattern){
		if(this.equals(pattern))
			return true;
		if(m_aggrPattern.dependsOnChangesOf(pattern) || m_objPattern.dependsOnChangesOf(pattern))
			return true;

		if(pattern instanceof ReferenceListChangePattern)
			return m_aggrPattern.getParameterKey().groupEquals(pattern.getParameterKey());
		return false;
	}

	public String toDebugString(){
		return "IN expression for " + m_aggrPattern.toDebugString();
	}
}

/*
 * Models an aggregate pattern made of a function name, an attribute pattern and an optional
 * predicate. When the predicate requires fact patterns, the constructor builds an
 * AggregateParamKey. It takes the attribute pattern's path, object and context data, plus the keys
 * of those required patterns as condition keys. Otherwise the inherited key is used. Equality
 * depends on the function, the attribute pattern and the predicate.
 */
package com.quarevan.shared.rete;

import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;

import java.util.HashSet;
import java.util.Iterator;

public class FunctionAggregateFactPattern extends AbstractAggregateFactPattern 
{ 

	private String m_aggregateFunction;
	private IPredicateNode m_predicateNode;
	private INodeHelper m_helper;
	private AggregateParamKey m_aggrKey;

	public FunctionAggregateFactPattern(AttributeFactPattern aggrPattern, IPredicateNode pNode, String aggregateFunction, INodeHelper helper)
	{
		super(aggrPattern);
		m_predicateNode = pNode;
		m_aggregateFunction = aggregateFunction;
		m_helper = helper;
		// With no predicate, or one that needs no patterns, m_aggrKey stays null and
		// getParameterKey falls back to the superclass key.
		if(m_predicateNode != null){
			HashSet s = m_predicateNode.getRequiredFactPatterns(helper);
			if(s != null && s.size() > 0){
				HashSet conditionKeys = new HashSet();
				Iterator iter = s.iterator();
				while(iter.hasNext()){
					IFactPattern ifp = (IFactPattern)iter.next();
					conditionKeys.add(ifp.getParameterKey());
				}
				ObjectFactParamKey pk = aggrPattern.getParameterKey();
				m_aggrKey = new AggregateParamKey(pk.getPathNames(), pk.getObjectNames(), pk.getContextInfo(), conditionKeys);
			}
		}
	}

	public IPredicateNode getPredicateNode(){
		return m_predicateNode;
	}

	public String getAggregateFunction(){
		return m_aggregateFunction;
	}

	public ObjectFactParamKey getParameterKey(){
		return m_aggrKey == null ? super.getParameterKey() : m_aggrKey;
	}

	/**
	 * Groups only with an equal pattern, not with every pattern sharing its key.
	 */
	public boolean groupEquals(IFactPattern pattern){
		return this.equals(pattern);
	}

	/**
	 * True for itself, or when the attribute pattern or any pattern the predicate needs depends on
	 * the change. The predicate's patterns are fetched again on every call.
	 */
	public boolean dependsOnChangesOf(IFactPattern pattern){
		if(this.equals(pattern))
			return true;
		HashSet patterns = getPatterns();
		Iterator iter = patterns.iterator();
		while(iter.hasNext()){
			IFactPattern ifp = (IFactPattern)iter.next();
			if(ifp.dependsOnChangesOf(pattern))
				return true;
		}

		return false;
	}

	public String toRuleString(){
		return m_aggregateFunction + " " + m_aggrPattern.getAttributePathWithPrefix() + (m_predicateNode == null ? "" : " WHERE (" + m_predicateNode.toFullForm() + ")");
	}

	public boolean equals(Object t)
	{
		if((t instanceof FunctionAggregateFactPattern) == false)
			return false;
		FunctionAggregateFactPattern that = (FunctionAggregateFactPattern)t;
		if((m_predicateNode == null && that.m_predicateNode != null) || (m_predicateNode != null && m_predicateNode.equals(that.m_predicateNode) == false))
			return false;
		return m_aggrPattern.equals(that.m_aggrPattern) && m_aggregateFunction.equals(that.m_aggregateFunction) ? true : false;
	}

	/**
	 * Combines the effective parameter key, the function name and the predicate's string form.
	 */
	public int hashCode(){
		return this.getParameterKey().hashCode() + m_aggregateFunction.hashCode() + (m_predicateNode == null ? 0 : m_predicateNode.toString().hashCode());
	}

	public String toDebugString()
	{
		return "aggregate function=" + m_aggregateFunction;
	}

	private HashSet getPatterns(){
		HashSet set = new HashSet();
		set.add(m_aggrPattern);
		if(m_predicateNode != null){
			HashSet s = m_predicateNode.getRequiredFactPatterns(m_helper);
			if(s != null)
				set.addAll(s);
		}
		return set;
	}

}

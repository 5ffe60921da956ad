/*
 * Parameter key for aggregates. It also counts as containing any key that one of its extra keys
 * contains.
 */
package com.quarevan.shared.rete;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class AggregateParamKey extends ObjectFactParamKey
{
	private HashSet m_extraKeys;
	
	public AggregateParamKey(Vector pathNames, Vector objectNames, int contextInfo, HashSet extraKyes)
	{
		super(pathNames, objectNames, contextInfo);
		m_extraKeys = extraKyes;
	}
	
	public AggregateParamKey(String name, Object objNames, int contextInfo, HashSet conditionKeys)
	{
		super(name, objNames, contextInfo);
		m_extraKeys = conditionKeys;
	}	
	
	/**
	 * Tries the base containment test first, then each extra key in turn. A null extra set falls
	 * back to the base test alone. Elements of the set are cast to ObjectFactParamKey.
	 */
	public boolean contains(ObjectFactParamKey that)
	{
		if(super.contains(that))
			return true;
		
		if(m_extraKeys != null)
		{
			
			Iterator iter = m_extraKeys.iterator();
			while(iter.hasNext())
			{	
				ObjectFactParamKey pk = (ObjectFactParamKey)iter.next();
				if(pk.contains(that))
					return true;
			}
			
		}		
		return false;
	}
	
}

/*
 * Base for patterns built on an object parameter key. It exposes the key's context info and turns
 * the key's path names into a dotted attribute path.
 */
package com.quarevan.shared.rete;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractAttributeFactPattern implements Serializable
{
	protected ObjectFactParamKey m_paramKey;
	
	

	public AbstractAttributeFactPattern(ObjectFactParamKey pKey)
	{
		m_paramKey = pKey;
	}

	public ObjectFactParamKey getParameterKey()
	{
		return m_paramKey;
	}
	
	public int getContextInfo()
	{
		return m_paramKey.getContextInfo();
	}
	
	/**
	 * Joins the path names with dots, so ["order","lines"] gives "order.lines". A null or empty
	 * list gives "", and a null key gives null.
	 */
	public String getAttributePath()
	{
		if (m_paramKey != null)
		{
			StringBuffer buffer = new StringBuffer(); 
			Collection pathNames = m_paramKey.getPathNames();
			if ((pathNames != null) && (pathNames.size() > 0))
			{
				Iterator iter = pathNames.iterator();
				int i = 0; 
				while (iter.hasNext())
				{
					if (i != 0)
						buffer.append(".");
					buffer.append((String)iter.next());
					++i;	
				}
			}
			return buffer.toString();
		}
		else
			return null;
	}
	
	public String getAttributePathWithPrefix()
	{
		String attrPath = getAttributePath();
		if(attrPath == null)
			return null;
		// Prepends the context string from WSContextInfo to the dotted path.
		return (new StringBuilder(String.valueOf(WSContextInfo.toContextString(m_paramKey.getContextInfo()))).append(attrPath)).toString();
	}
}

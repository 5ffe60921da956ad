/*
 * Pattern for an attribute reached through an object parameter key, or for the object itself when
 * the attribute name is null. It optionally links to a related pattern. Equality, hashing and
 * group comparison use the key and the attribute name, and equals and groupEquals also use the
 * related pattern. dependsOnChangesOf decides whether a change matched by another pattern affects
 * this one.
 */
package com.quarevan.shared.rete;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.ruleparser.ASTHasChangedExpr;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class AttributeFactPattern extends AbstractAttributeFactPattern implements IFactPattern, Serializable
{
	private String m_attrName;
	/**
	 * Set separately through setEntityAttribute; it is not used by equals, hashCode or
	 * groupEquals.
	 */
	private EntityAttribute m_attr;
	private IFactPattern m_relatedPattern;
	
	public AttributeFactPattern(ObjectFactParamKey objectKey, String attrName, IFactPattern related)
	{
		super(objectKey);
		m_attrName = attrName;
		m_relatedPattern = related;
	}
	
	/**
	 * Appends the attribute name after the dotted path names. For example, ["order","customer"]
	 * with "name" gives "order.customer.name". No path names gives just "name", and a null name
	 * gives "order.customer".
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
				if ((i != 0) && (m_attrName != null))
					buffer.append(".");
			}
			if (m_attrName != null)
				buffer.append(m_attrName);
			return buffer.toString();
		}
		else
			return null;
	}

	/**
	 * Only attribute patterns are considered. An object pattern (null name) does not depend on an
	 * attribute pattern. Two patterns with different names do not depend on each other. With equal
	 * names, the other key must match the end of this key (containsFromEnd). If the other pattern
	 * has no name, plain key containment decides.
	 */
	public boolean dependsOnChangesOf(IFactPattern pattern)
	{
		if(!(pattern instanceof AttributeFactPattern))
			return false;
		
		AbstractAttributeFactPattern that = (AbstractAttributeFactPattern)pattern;
		//
		// We can skip aggregate patterns
		//
		if (pattern instanceof AttributeFactPattern)
		{
			AttributeFactPattern afp = (AttributeFactPattern)pattern;
			if ((m_attrName == null) && (afp.m_attrName != null))
				return false;
			else if ((m_attrName != null) && (afp.m_attrName != null))
			{
				if (!m_attrName.equals(afp.m_attrName))
					return false;
				//
				// The difference vector of the second pattern must end with a subset of the difference vector of the first one
				//
				return m_paramKey.containsFromEnd(that.m_paramKey);
			}	
		}
		else if (pattern instanceof ReferenceListChangePattern)
		{
			ReferenceListChangePattern rlp = (ReferenceListChangePattern)pattern;
			if (rlp.getType() == ASTHasChangedExpr.LIST_ELEMENT_CHANGED)
			{
				return false;
			}	
		}	
		return m_paramKey.contains(that.m_paramKey);
	}

	/**
	 * Names must match, with null matching only null. The keys must be group-equal, and the
	 * related patterns must be either both absent or equal.
	 */
	public boolean groupEquals(IFactPattern pattern)
	{
		if (!(pattern instanceof AttributeFactPattern))
			return false;
		
		AttributeFactPattern that = (AttributeFactPattern)pattern;
		if ((m_attrName == null) && (that.m_attrName != null))
			return false;
		else if ((m_attrName != null) && (!m_attrName.equals(that.m_attrName)))
			return false;

		if (!m_paramKey.groupEquals(that.m_paramKey))
			return false;
		if (((m_relatedPattern != null) && (that.m_relatedPattern == null)) ||
			((m_relatedPattern == null) && (that.m_relatedPattern != null)))
			return false;
		else if ((m_relatedPattern != null) && (that.m_relatedPattern != null))
			return m_relatedPattern.equals(that.m_relatedPattern);
		else
			return true;
	}

	public String getAttributeName()
	{
		return m_attrName;
	}
	
	public EntityAttribute getEntityAttribute()
	{
		return m_attr;
	}
	
	public void setEntityAttribute(EntityAttribute ea)
	{
		m_attr = ea;
	}
	
	/**
	 * 
	 * @return an AttributeFactPattern that refers to the owner attribute
	 */
	public AttributeFactPattern createAttrOwnerPattern()
	{
		// An attribute pattern keeps its key and drops the name. An object pattern's key is
		// shortened with truncate(1). The related pattern is carried over in both cases.
		ObjectFactParamKey pKey = m_paramKey;
		if (m_attrName == null)
			pKey = pKey.truncate(1);
		return new AttributeFactPattern(pKey, null, m_relatedPattern);
	}
	
	/**
	 * Key, attribute name and related pattern must all be equal, and a null counts as equal only
	 * to null.
	 */
	public boolean equals(Object t)
	{
		if (!(t instanceof AttributeFactPattern))
			return false;
		AttributeFactPattern that = (AttributeFactPattern)t;
		if (!(m_paramKey.equals(that.m_paramKey)))
			return false;
		if (((m_attrName == null) && (that.m_attrName != null)) ||
			((m_attrName != null) && (that.m_attrName == null)))
			return false;
		else if ((m_attrName != null) && (that.m_attrName != null)) 
			if (!(m_attrName.equals(that.m_attrName)))
				return false;
		
		if (((m_relatedPattern != null) && (that.m_relatedPattern == null)) ||
			((m_relatedPattern == null) && (that.m_relatedPattern != null)))
			return false;
		else if ((m_relatedPattern != null) && (that.m_relatedPattern != null)) 
			if (!(m_relatedPattern.equals(that.m_relatedPattern)))
				return false;			
		
		return true;
	}	
	
	public int hashCode()
	{
		// Uses the key and name only. Both are compared in equals, so equal patterns hash alike.
		return m_paramKey.hashCode()+(m_attrName == null ? 0 : m_attrName.hashCode());
	}

	public String toString()
	{
		// An object pattern prints "null" as its name part.
		return m_paramKey.toString()+"."+m_attrName;
	}
	
	
	public IFactPattern getRelatedPattern()
	{
		return m_relatedPattern;
	}
	
	public void setRelatedPattern(IFactPattern pattern)
	{
		m_relatedPattern = pattern;
	}
	
	public String toDebugString()
	{
		return (m_attrName == null ? "object " : "attribute ")+toString();
	}
	
}

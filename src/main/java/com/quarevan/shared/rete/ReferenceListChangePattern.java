/*
 * Describes a rule condition on a change to a reference list as a parameter key plus an integer
 * change type from ASTHasChangedExpr. Equality, hashing and group matching combine the key and the
 * type, and dependsOnChangesOf decides whether another pattern's changes on a contained key affect
 * this one.
 */
package com.quarevan.shared.rete;

import com.quarevan.shared.ruleparser.ASTHasChangedExpr;

import java.io.Serializable;

public class ReferenceListChangePattern extends AbstractAttributeFactPattern implements
		IFactPattern, Serializable {
	/**
	 * The change kind is part of equals and hashCode, so setType changes both.
	 */
	private int m_type;

	public ReferenceListChangePattern(ObjectFactParamKey pKey,  int type) {
		super(pKey);
		m_type = type;
	}
	
	
	public int getType(){
		return m_type;
	}
	
	public void setType(int type){
		m_type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ReferenceListChangePattern)) {
			return false;
		}
		ReferenceListChangePattern that = (ReferenceListChangePattern) o;
		if (!m_paramKey.equals(that.m_paramKey) || m_type != that.m_type) {
			return false;
		}
		return true;
	}
	
	public boolean groupEquals(IFactPattern pattern){
		if (!(pattern instanceof ReferenceListChangePattern)) {
			return false;
		}
		ReferenceListChangePattern that = (ReferenceListChangePattern) pattern;
		if (!m_paramKey.groupEquals(that.m_paramKey) || m_type != that.m_type) {
			return false;
		}
		return true;
	}

	/**
	 * The other pattern's key must be contained in this key. Two list change patterns match on
	 * equal types, or when this one is a simple change and the other is a list increase or
	 * reduction. A plain attribute pattern matches only if it names no attribute and this pattern
	 * is not an element change.
	 */
	public boolean dependsOnChangesOf(IFactPattern pattern) {
		if (!(pattern instanceof AbstractAttributeFactPattern)) {
			return false;
		}
		AbstractAttributeFactPattern that = (AbstractAttributeFactPattern) pattern;
		if (!m_paramKey.contains(that.m_paramKey)) {
			return false;
		}
		if (pattern instanceof ReferenceListChangePattern) {
			int thatType = ((ReferenceListChangePattern) pattern).getType();
			if (m_type == ASTHasChangedExpr.SIMPLE_CHANGE && (thatType == ASTHasChangedExpr.LIST_INCREASED || thatType == ASTHasChangedExpr.LIST_REDUCED)) {
				return true;
			} else if (m_type == ((ReferenceListChangePattern) that).m_type) {
				return true;
			}
		} else{
			if (pattern instanceof AttributeFactPattern) {
				AttributeFactPattern afp = (AttributeFactPattern) pattern;
				if (afp.getAttributeName() == null) {
					if(m_type != ASTHasChangedExpr.LIST_ELEMENT_CHANGED)
						return true;
					else
						return false;
				} else {
					return false;
				}
			} else { // any other attribute pattern on a contained key counts as a dependency
				return true;
			}
		}
		return false;
	}
	
	public int hashCode(){
		return m_paramKey.hashCode() + m_type;
	}

	public String toString(){
		// The type is not printed, so patterns that differ only in type print the same.
		return m_paramKey.toString();
	}
	
	public String toDebugString(){
		return "list change expression " + toString();
	}

}

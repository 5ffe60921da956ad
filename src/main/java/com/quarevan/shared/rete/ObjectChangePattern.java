package com.quarevan.shared.rete;

import com.quarevan.shared.ruleparser.ASTHasChangedExpr;

public class ObjectChangePattern extends AttributeFactPattern
{
	/**
	 * Matches on the param key alone, with the other two pattern arguments left null.
	 */
	public ObjectChangePattern(ObjectFactParamKey pKey){
		super(pKey, null, null);
	}

	/**
	 * Depends on attribute patterns that name exactly one object and fall in this key's
	 * group, and on other attribute-based patterns whose key this key contains.
	 */
	public boolean dependsOnChangesOf(IFactPattern pattern){
		if(pattern instanceof AbstractAttributeFactPattern == false)
			return false;
		AbstractAttributeFactPattern that = (AbstractAttributeFactPattern)pattern;
		if(pattern instanceof AttributeFactPattern){
			if(that.m_paramKey.getObjectNames().size() != 1)
				return false;
			return m_paramKey.groupEquals(that.m_paramKey);
		}
		if(pattern instanceof ReferenceListChangePattern){
			ReferenceListChangePattern rlp = (ReferenceListChangePattern)pattern;
			if(rlp.getType() == ASTHasChangedExpr.LIST_ELEMENT_CHANGED)
				return false;
		}
		return m_paramKey.contains(that.m_paramKey);
	}
	

}

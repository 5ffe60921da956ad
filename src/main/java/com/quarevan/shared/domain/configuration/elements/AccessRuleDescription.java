package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.ruleparser.IPredicateNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Describes access rights granted by an access rule in the following manner:
 *   <ul>
 *     <li>rule object,
 *     <li>optional condition, if this exists the rule is only active if the condition applies,
 *     <li>flag to indicate if the rule is an autocalc rule,
 *     <li>optional Collection of names of access levels to which the rule is applied,
 *     <li>flag to indicate if list to which the rule is applied is an inclusion or exclusion
 *     list. 
 *   </ul>
 */
public class AccessRuleDescription {
	private Rule 				m_rule; 
	private boolean				m_autoCalcRule;
	private IPredicateNode		m_condition;
	private Collection			m_aclNames;
	private boolean				m_inclusionList;
	private Vector				m_attrProtections;
		
	/**
	 * The Vector and Collection are kept by reference, so later changes by the caller show through
	 * the getters.
	 */
	public AccessRuleDescription(
		Rule rule, Vector attrProtections, 
		IPredicateNode condition, 
		boolean autoCalc, 
		Collection aclNames, boolean inclusionList) {
		
		m_rule = rule;
		m_attrProtections = attrProtections;
		m_condition = condition;
		m_autoCalcRule = autoCalc;
		m_aclNames = aclNames;
		m_inclusionList = inclusionList;
	}

	public boolean isAutoCalcRule() {
		return m_autoCalcRule;
	}
	
	public IPredicateNode getCondition() {
		return m_condition;
	}
	
	public boolean isInclusionList() {
		return m_inclusionList;
	}
	
	public Vector getAttributeProtections() {
		return m_attrProtections;
	}
	
	public Rule getRule() {
		return m_rule;
	}
	
	public Collection getAclNames() {
		return m_aclNames;
	}
	
	/**
	 * Autocalc rules and a null name list always return false. aclName must be non-null when the
	 * list has entries.
	 */
	public boolean isAccessAllowed(String aclName)
	{
		if (m_autoCalcRule || m_aclNames == null)
			return false;
		
		boolean found = false;
		for (Iterator iter = m_aclNames.iterator(); iter.hasNext();) {
			String acl = (String) iter.next();
			if (aclName.equals(acl)) {
				found = true;
				break;
			}
		}
		// True when the name is listed in an exclusion list or absent from an inclusion list. An
		// empty inclusion list therefore returns true for every name.
		if ((found && !m_inclusionList) ||
				(!found && m_inclusionList))
			return true;
		else
			return false;
	}
	
	/**
	 * Path of one attribute plus the kind of protection applied to it.
	 */
	public static class AttributeProtection {
		public String m_attrPath;
		public boolean m_readProtection; // false: write protection
		
		public AttributeProtection(String attrPath, boolean readProtection) {
			m_attrPath = attrPath;
			m_readProtection = readProtection;
		}
	}
}

package com.quarevan.shared.ruleengine;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTModifyActionStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.SimpleNode;
import com.quarevan.shared.ruleparser.TableForm;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

/**
 * Class wrapping an ASTModifyActionStatement node to give it some more abstraction.
 */
public class ModifyActionStatement implements IActionStatement, Serializable {
	
	/**
	 * The attribute being modified
	 */
	private AttributeFactPattern m_modifiedAttr;
	
	/**
	 * The AST-modify node
	 */
	private ASTModifyActionStatement m_actionNode;
	
	/**
	 * The rule that this action node belongs to
	 */
	private Rule m_rule;
	
	/**
	 * ModifyActionStatement Constructor
	 */
	public ModifyActionStatement(AttributeFactPattern modifiedAttr, ASTModifyActionStatement actionNode, Rule rule) {
		m_modifiedAttr = modifiedAttr;
		m_actionNode = actionNode;
		m_rule = rule;
	}
	
	
	/**
	 * Two statements are equal when their modified-attribute patterns match (both null counts as a
	 * match) and their action nodes are equal. The rule is not compared, so the same statement
	 * held by two rules compares equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ModifyActionStatement)) {
			return false;
		}
		ModifyActionStatement that = (ModifyActionStatement)o;
		// A null pattern here only matches a null pattern there. A non-null pattern delegates to
		// its own equals, which receives that.m_modifiedAttr even when it is null.
		if ((this.m_modifiedAttr == null && that.m_modifiedAttr != null) ||
			(this.m_modifiedAttr != null && !this.m_modifiedAttr.equals(that.m_modifiedAttr))) {
			return false;
		}
		// Requires a non-null action node on this side, or the call fails with
		// NullPointerException.
		return this.m_actionNode.equals(that.m_actionNode);
	}
	
	/**
	 * Hash code consistent with equals: built from the modified-attribute pattern alone, because the
	 * action nodes have no hash code of their own.
	 */
	public int hashCode() {
		return m_modifiedAttr == null ? 0 : m_modifiedAttr.hashCode();
	}
	
	/**
	 * @return <code>Rule</code> that this action node belongs to. May be null.
	 */
	public Rule getRule() {
		return m_rule;
	}
	
	/**
	 * Return the attribute which is modified by this action statement.
	 */
	public EntityAttribute getAttribute() {
		// The attribute is read from the action node's identifier, not from m_modifiedAttr. It is
		// null when the node has no identifier.
		ASTAttributeIdentifier attrId = m_actionNode.getAttributeIdentifier();
		if (attrId == null) {
			return null;
		}
		return attrId.getEntityAttribute();
	}
	
	public ASTAttributeIdentifier getAttributeIdentifier() {
		return m_actionNode.getAttributeIdentifier();
	}
	
	public IArithmeticNode getModifyExpression() {
		return m_actionNode.getExpression();
	}
	
	/**
	 * Get all the fact patterns needed to evaluate all the predicate and the arithmetic expressions
	 * in this modify action statement.
	 */
	public HashSet getFactPatternsForCalcs(INodeHelper helper) {
		return m_actionNode.getFactPatternsForCalcs(helper);
	}
	
	/**
	 * Get all the fact patterns fired by the action.
	 */
	public HashSet getDependentFactPatterns(INodeHelper helper) {
		return m_actionNode.getDependentFactPatterns(helper);
	}
	
	/**
	 * Get all the fact patterns needed to evaluate the arithmetic expressions
	 * in this modify action statement.
	 */
	public HashSet getModifyExpressionPatterns(INodeHelper helper) {
		return m_actionNode.getModifyExpressionPatterns(helper);
	}
	
	/**
	 * @see IActionStatement
	 */
	public SimpleNode getActionNode() {
		return m_actionNode;
	}
	
	/**
	 * @see IActionStatement
	 */
	public Collection getAttributeIdentifiers() {
		return m_actionNode.getAttributeIdentifiers();
	}
	
	/**
	 * Get fact pattern representing attribute that this statement modifies.
	 */
	public AttributeFactPattern getAttributeToModifyFactPattern() {
		return m_modifiedAttr;
	}
	
	
	/**
	 * @see IActionStatement
	 */
	public String toString() {
		// Same text as toFullForm, so any change to the full form also changes logs and messages
		// built from toString.
		return toFullForm();
	}

	/**
	 * @see IActionStatement
	 */
	public TableForm toTableForm() {
		return m_actionNode.toTableForm();
	}

	/**
	 * @see IActionStatement
	 */
	public String toFullForm() {
		return m_actionNode.toFullForm();
	}
	
	/**
	 * @see IActionStatement
	 */
	public String getRuleName() {
		// Null when the statement was built without a rule.
		return m_rule == null ? null : m_rule.getName();
	}
	
	/**
	 * @see IActionStatement
	 */
	public String getRuleString() {
		// Null when there is no rule. Otherwise this is the rule text with comments removed.
		return m_rule == null ? null : m_rule.getRuleStringWitoutComments();
	}
}

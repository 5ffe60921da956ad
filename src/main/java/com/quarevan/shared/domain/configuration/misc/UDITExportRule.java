/*
 * Turns one export rule into either a modify action, with its expression and calculation fact
 * patterns, or a REPORT ERROR message, plus an optional resolved condition with its fact patterns.
 * The constructor does all the work and throws on any rule that doesn't fit this shape. The
 * getters then expose the stored results, and isMappingRule separates an unconditional modify
 * action from every other rule.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleparser.ASTIfStatement;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTModifyActionStatement;
import com.quarevan.shared.ruleparser.ASTRuleStatement;
import com.quarevan.shared.ruleparser.ASTServiceActionStatement;
import com.quarevan.shared.ruleparser.IActionNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class UDITExportRule implements Serializable 
{
	/**
	 * Set only when the sole action is a modify action; otherwise it stays null and m_errorMsg
	 * holds the message instead.
	 */
	private ASTModifyActionStatement 	m_modAction;
	/**
	 * Stays null when the rule has no IF part.
	 */
	private IPredicateNode 				m_condition;
	private HashSet 					m_modifyExprPatterns;
	private HashSet 					m_modifyActionPatterns;
	private HashSet						m_conditionFactPatterns;
	private String						m_errorMsg;
	
	public UDITExportRule(Rule r, INodeHelper nh, IDomainVersion dv) throws Exception
	{
		ASTRuleStatement rs = RuleUtils.getRuleStatement(r);
		if (rs == null)
			throw new Exception("Invalid export rule " + r.getRuleString());
		
		Collection actions = rs.getActions();
		// Exactly one action is required, so both zero actions and two actions throw.
		if (actions == null || actions.size() != 1)
			throw new Exception("Invalid actions for export rule " + r.getRuleString());
		
		IActionNode action = (IActionNode)actions.iterator().next();
		if (action instanceof ASTModifyActionStatement)
		{
			m_modAction = (ASTModifyActionStatement)action;
			
			Collection attrIds = m_modAction.getExpression().getAttributeIdentifiers();
			if (attrIds != null)
			{
				Vector integrityProblems = new Vector();
				// Resolves the attribute identifiers against the domain version; the problems
				// collected into the vector are not used afterwards.
				SemanticRuleAnalysis.resolveAttributeIdentifiers(attrIds, r, dv, integrityProblems);
			}
			
			m_modifyExprPatterns = m_modAction.getModifyExpressionPatterns(nh);
			m_modifyActionPatterns = m_modAction.getFactPatternsForCalcs(nh);
		}
		else
		{
			ASTServiceActionStatement saction = (ASTServiceActionStatement)action;
			String name = saction.getServiceName();
			// The name is compared case-insensitively, so "report error" is accepted too.
			if (!name.equalsIgnoreCase("REPORT ERROR"))
				throw new Exception("Invalid service action for export rule " + r.getRuleString());
			
			Collection params = saction.getServiceParams();
			if (params == null || params.size() != 1)
				throw new Exception("Invalid REPORT ERROR action for export rule " + r.getRuleString());
			
			Object o = params.iterator().next();
			// The single parameter must be a literal, such as 'Missing code'; its value as a
			// string becomes the error message.
			if (!(o instanceof ASTLiteral))
				throw new Exception("Invalid REPORT ERROR action for export rule " + r.getRuleString());
			
			m_errorMsg = ((ASTLiteral)o).getValue().toString();
		}
		
		ASTIfStatement ifStmt = rs.getIfStatement();
		if (ifStmt != null)
		{
			// Build a dummy rule around the condition so it can be resolved on its own
			Rule r2 = new Rule("IF " + ifStmt.getCondition().toFullForm() + " THEN " + "REPORT ERROR" + " 'a'");
			m_condition = RuleUtils.getCondition(r2, dv, null);
			m_conditionFactPatterns = RuleUtils.getConditionFactPatterns(r2, dv);
		}
	}
	
	public boolean isMappingRule()
	{
		// Returns true only for a modify action without a condition; a conditional modify or any
		// REPORT ERROR rule gives false.
		if (m_modAction != null && m_condition == null)
			return true;
		
		return false;
	}
	
	public ASTModifyActionStatement getModifyAction()
	{
		return m_modAction;
	}
	
	public IPredicateNode getCondition()
	{
		return m_condition;
	}
	
	/**
	 * Null for REPORT ERROR rules, since only the modify branch fills both pattern sets.
	 */
	public HashSet getModifyExpressionPatterns()
	{
		return m_modifyExprPatterns;
	}
	
	public HashSet getModifyActionPatterns()
	{
		return m_modifyActionPatterns;
	}
	
	public String getErrorMessage()
	{
		return m_errorMsg;
	}
	
	/**
	 * Null when the rule has no IF part.
	 */
	public HashSet getConditionFactPatterns()
	{
		return m_conditionFactPatterns;
	}

}

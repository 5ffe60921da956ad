/*
 * Joins two predicate children with AND or OR and carries that combination through evaluation,
 * negation and rendering into rule text, JavaScript, SQL, LDAP and flat query-condition lists.
 * Operands are always read as children 0 and 1 through getOperands, which yields null unless both
 * are predicate nodes, and most renderers then return null. Chains of more than two conditions are
 * built as left-nested pairs. The two bracket methods decide, from this operator and any nested
 * operator children, where parentheses go in rule text, JavaScript and flat condition lists.
 * Collection results are merged by adding the right operand's answer into the collection the left
 * operand returned.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.SimpleQueryCondition;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class ASTLOPNode extends SimpleNode implements IPredicateNode
{
	/**
	 * True for AND, false for OR; it stays false (OR) unless a constructor or jjtOpen sets it, and
	 * negate flips it.
	 */
	private boolean m_isANDNode;

	public ASTLOPNode(int id)
	{
		super(id);
	}

	public ASTLOPNode(RuleParser p, int id)
	{
		super(p, id);
	}

	public ASTLOPNode(int id, boolean isANDNode)
	{
		super(id);
		m_isANDNode = isANDNode;
	}

	/**
	 * Operands go straight into slots 0 and 1; the casts require each predicate to also be a
	 * SimpleNode.
	 */
	public ASTLOPNode(int id, boolean isANDNode, IPredicateNode left, IPredicateNode right)
	{
		super(id);
		m_isANDNode = isANDNode;
		jjtAddChild((SimpleNode) left, 0);
		jjtAddChild((SimpleNode) right, 1);
	}

	/**
	 * Builds a left-nested tree: conditions [a, b, c, d] become ((a op b) op c) op d, with this
	 * node holding (a op b) op c as child 0 and d as child 1.
	 */
	public ASTLOPNode(int id, Vector conditions, boolean isAnd)
	{
		super(id);
		m_isANDNode = isAnd;

		// With zero or one condition no children are added.
		int sz = conditions.size();
		if (sz == 2)
		{
			jjtAddChild((SimpleNode) conditions.get(0), 0);
			jjtAddChild((SimpleNode) conditions.get(1), 1);
		}
		else if (sz > 2)
		{
			IPredicateNode prevNode = null;
			for (int i = 0; i < sz; i++)
			{
				IPredicateNode node = (IPredicateNode) conditions.get(i);
				if (prevNode == null)
				{
					prevNode = node;
				}
				else
				{
					// Only the last condition becomes a direct child; each earlier one is folded
					// into a new nested node held in prevNode.
					if (i == sz - 1)
					{
						jjtAddChild((SimpleNode) prevNode, 0);
						jjtAddChild((SimpleNode) node, 1);
					}
					else
						prevNode = new ASTLOPNode(id, isAnd, prevNode, node);
				}
			}
		}
	}

	public boolean equals(Object o)
	{
		// Equality is by rendered rule text, so operand contents and bracketing decide it, not
		// object identity.
		if (!(o instanceof ASTLOPNode)) return false;

		ASTLOPNode that = (ASTLOPNode) o;
		return toFullForm().equals(that.toFullForm());
	}

	public String toString()
	{
		IPredicateNode[] ops = getOperands();
		if (ops == null) return null;

		return "LOP Node: " + ops[0].getClass().getName() + (m_isANDNode ? " AND " : " OR ") + ops[1].getClass().getName();
	}

	public Node deepCopy()
	{
		// The (RuleParser, int) constructor leaves the operator as OR, so the flag must be copied
		// explicitly here.
		ASTLOPNode copyNode = new ASTLOPNode(parser, id);
		copyMembers(copyNode);
		copyNode.m_isANDNode = m_isANDNode;
		return copyNode;
	}

	public boolean isANDNode()
	{		
		return m_isANDNode;
	}

	public void jjtOpen()
	{
		super.jjtOpen();
		// Reads the operator from the current token: a case-insensitive "AND" gives AND, any other
		// token image gives OR.
		m_isANDNode = parser.getToken(0).image.equalsIgnoreCase("AND");
	}

	public IPredicateNode[] getOperands()
	{
		// A fresh two-element array is built on each call; null is returned if either child is not
		// a predicate node.
		Node left = jjtGetChild(0);
		Node right = jjtGetChild(1);
		if (left instanceof IPredicateNode && right instanceof IPredicateNode)
		{
			IPredicateNode[] ops = new IPredicateNode[2];
			ops[0] = (IPredicateNode) left;
			ops[1] = (IPredicateNode) right;
			return ops;
		}
		else
			return null;
	}

	public boolean evaluate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper)
			throws ParseException
	{
		IPredicateNode[] ops = getOperands();
		if (ops == null) throw new ParseException("AND or OR operands are of invalid type");

		// Both sides are always evaluated, with no short-circuit, so the log buffer records left
		// text, operator and right text even when the left result alone decides the outcome.
		boolean leftResult = ops[0].evaluate(tuple, logBuffer, helper);
		if (logBuffer != null) logBuffer.append(m_isANDNode ? " AND " : " OR ");
		boolean rightResult = ops[1].evaluate(tuple, logBuffer, helper);

		if (m_isANDNode) return (leftResult && rightResult);
		else
			return (leftResult || rightResult);
	}

	public HashSet getRequiredFactPatterns(INodeHelper helper)
	{
		IPredicateNode[] ops = getOperands();
		if (ops == null) return null;

		HashSet left = ops[0].getRequiredFactPatterns(helper);
		HashSet right = ops[1].getRequiredFactPatterns(helper);

		// A null side contributes nothing; otherwise the right set is added into the set the left
		// operand returned, and that set is returned.
		if (left == null) return right;
		if (right == null) return left;

		left.addAll(right);
		return left;
	}

	public void negate()
	{
		IPredicateNode[] ops = getOperands();
		if (ops == null) return;

		// Applies De Morgan's rule: a AND b becomes (NOT a) OR (NOT b) by flipping this operator
		// and negating each operand, recursively through nested nodes.
		m_isANDNode = !m_isANDNode;
		ops[0].negate();
		ops[1].negate();
	}

	public TableForm toTableForm()
	{
		return null;
	}

	public String toFullForm()
	{
		IPredicateNode[] ops = getOperands();
		if (ops == null) return null;
		boolean leftBrackets = leftBracketCondition(ops);
		boolean rightBrackets = rightBracketCondition(ops);

		return (leftBrackets ? "(" : "") + ops[0].toFullForm() + (leftBrackets ? ")" : "")
				+ (m_isANDNode ? " AND " : " OR ") + (rightBrackets ? "(" : "")
				+ ops[1].toFullForm() + (rightBrackets ? ")" : "");
	}

	public void validate(IDomainVersion domainVersion) throws IntegrityException
	{
		IPredicateNode[] ops = getOperands();
		// Left is validated before right, so an IntegrityException from the left stops the right
		// from being checked.
		ops[0].validate(domainVersion);
		ops[1].validate(domainVersion);
	}

	public Collection getAttributeIdentifiers()
	{
		IPredicateNode[] ops = getOperands();
		if (ops == null) return null;

		Collection left = ops[0].getAttributeIdentifiers();
		Collection right = ops[1].getAttributeIdentifiers();

		if (left == null) return right;
		if (right == null) return left;

		left.addAll(right);
		return left;
	}

	public Collection getChildPredicates()
	{
		// Direct operands come first, then each operand's descendants: for (a AND b) OR c with
		// leaf a, b, c the result is [a AND b, c, a, b].
		Vector results = new Vector();
		IPredicateNode[] operands = getOperands();
		if (operands == null) return null;

		results.add(operands[0]);
		results.add(operands[1]);

		Collection c = operands[0].getChildPredicates();
		if (c != null) results.addAll(c);
		c = operands[1].getChildPredicates();
		if (c != null) results.addAll(c);

		return results.size() > 0 ? results : null;
	}

	public String toJavaScriptString()
	{
		IPredicateNode[] ops = getOperands();
		if (ops == null) return null;

		// Uses the same bracket rules as toFullForm but with && and || as operators.
		String left = ((SimpleNode) ops[0]).toJavaScriptString();
		String right = ((SimpleNode) ops[1]).toJavaScriptString();
		if (left == null || right == null) return null;

		boolean leftBrackets = leftBracketCondition(ops);
		boolean rightBrackets = rightBracketCondition(ops);

		return (leftBrackets ? "(" : "") + left + (leftBrackets ? ")" : "")
				+ (m_isANDNode ? " && " : " || ") + (rightBrackets ? "(" : "") + right
				+ (rightBrackets ? ")" : "");
	}

	public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
	{
		// startPredicate runs before the operands are rendered, and the returned text passes
		// through endPredicate.
		sqlHelper.startPredicate();

		IPredicateNode[] ops = getOperands();
		if (ops == null) return null;

		String left = ops[0].toSQL(sqlHelper);
		String right = ops[1].toSQL(sqlHelper);
		// A null side makes the result endPredicate(null); an empty side drops out, so left "" and
		// right "x = 1" give endPredicate("x = 1") with no brackets.
		if (left == null || right == null) return sqlHelper.endPredicate(null);
		if (left.length() == 0) return sqlHelper.endPredicate(right);
		if (right.length() == 0) return sqlHelper.endPredicate(left);

		// SQL brackets both sides regardless of the bracket rules, e.g. (a = 1) OR (b = 2).
		boolean leftBrackets = true;
		boolean rightBrackets = true;

		String s = (leftBrackets ? "(" : "") + left + (leftBrackets ? ")" : "")
				+ (m_isANDNode ? " AND " : " OR ") + (rightBrackets ? "(" : "")
				+ right + (rightBrackets ? ")" : "");

		return sqlHelper.endPredicate(s);
	}

	public String toLDAP(ILDAPBuilderHelper helper) throws Exception
	{
		IPredicateNode[] ops = getOperands();
		if (ops == null) return null;

		String left = ops[0].toLDAP(helper);
		String right = ops[1].toLDAP(helper);
		if (left == null || right == null) return null;

		// Uses LDAP prefix form: left L and right R give &(L)(R) for AND and |(L)(R) for OR.
		return (m_isANDNode ? "&" : "|") + "(" + left + ")" + "(" + right + ")";
	}

	public Collection toSimpleQueryConditions()
	{
		IPredicateNode[] ops = getOperands();
		// A flat condition list cannot express grouping, so any case needing brackets yields null.
		if (ops == null || leftBracketCondition(ops) || rightBracketCondition(ops)) return null;

		Collection leftConds = ops[0].toSimpleQueryConditions();
		Collection rightConds = ops[1].toSimpleQueryConditions();
		if (leftConds == null || leftConds.size() == 0 || rightConds == null || rightConds.size() == 0) return null;

		// The right list's first condition takes this operator as its joining operator: for a AND
		// b, [a] and [b] give [a, b] with b marked AND, and the left collection is extended and
		// returned.
		Iterator iter = rightConds.iterator();
		SimpleQueryCondition p = (SimpleQueryCondition) iter.next();
		p.m_logicalOperatorBefore = m_isANDNode ? SimpleQueryCondition.LO_AND : SimpleQueryCondition.LO_OR;

		leftConds.addAll(rightConds);
		return leftConds;
	}

	public Collection getChildArithmeticNodes()
	{
		IPredicateNode[] ops = getOperands();
		if (ops == null) return null;

		Vector results = new Vector();

		// Returns null when neither operand reports arithmetic nodes.
		Collection c = ops[0].getChildArithmeticNodes();
		if (c != null) results.addAll(c);
		c = ops[1].getChildArithmeticNodes();
		if (c != null) results.addAll(c);

		return results.size() > 0 ? results : null;
	}

	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		boolean changed = false;

		IPredicateNode[] ops = getOperands();
		if (ops != null)
		{
			// Both operands are always visited so renames apply to each side even after the left
			// reports a change.
			if (ops[0].elementsRenamed(renamedElements, helper)) changed = true;
			if (ops[1].elementsRenamed(renamedElements, helper)) changed = true;
		}

		return changed;
	}

	/**
	 * Brackets a nested left operator when precedence or mixing requires it: (a OR b) AND c and (a
	 * AND b) OR c are bracketed, a OR b OR c is not, and an OR on the left is also bracketed when
	 * the right side is itself an operator node.
	 */
	public boolean leftBracketCondition(IPredicateNode[] ops)
	{
		if (!(ops[0] instanceof ASTLOPNode)) return false;
		ASTLOPNode left = (ASTLOPNode) ops[0];

		if (!left.m_isANDNode)
		{
			if (m_isANDNode || ops[1] instanceof ASTLOPNode) return true;
			else
				return false; // i.e. there are no brackets required, since left and right operands are same
		}
		else
			return !m_isANDNode; // if this operator is a OR, then we want brackets since left operator will be AND
	}

	/**
	 * Brackets a nested right operator unless both are AND: a AND (b OR c) and a OR (b OR c) are
	 * bracketed, a AND b AND c is not.
	 */
	public boolean rightBracketCondition(IPredicateNode[] ops)
	{
		if (!(ops[1] instanceof ASTLOPNode)) return false;
		ASTLOPNode right = (ASTLOPNode) ops[1];

		if (m_isANDNode)
		{
			if (right.m_isANDNode) return false; // i.e. there are no brackets required, since operators the same
			else
				return true; // if this operator is a AND, then we want brackets since right operator will be OR
		}
		else
			// if this operator is an OR, the right operand is always bracketed
			return true;
	}

}

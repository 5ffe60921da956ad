/*
 * Tests whether an expression lies within an inclusive range, and renders that test as text, table
 * form, JavaScript, SQL, LDAP filters or a pair of simple query conditions. The node keeps three
 * children in fixed positions: the tested expression at index 0, the lower bound at 1 and the
 * upper bound at 2. getRangeExpression and getRangeBounds read those positions, and most other
 * methods go through them. Every output reads m_negated and inverts itself, either by flipping the
 * result or by applying De Morgan's rule so that "not between" becomes "below the lower bound or
 * above the upper bound".
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.SimpleQueryCondition;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

/**
 * This class implements the IN_RANGE predicate.
 * 
 */
public class ASTInRange extends SimpleNode implements IPredicateNode {

	/**
	 * When true the predicate means NOT BETWEEN; deepCopy carries it over and negate flips it.
	 */
	protected boolean m_negated = false;

	public ASTInRange(int id) {
		super(id);
	}

	public ASTInRange(RuleParser p, int id) {
		super(p, id);
	}

	/**
	 * Builds the node programmatically, placing the attribute, lower bound and upper bound at the
	 * child positions that getRangeExpression and getRangeBounds expect.
	 */
	public ASTInRange(int id, ASTAttributeIdentifier attrId, IArithmeticNode startRange, IArithmeticNode endRange,
			boolean negated) {
		super(id);
		m_negated = negated;
		jjtAddChild(attrId, 0);
		jjtAddChild((SimpleNode) startRange, 1);
		jjtAddChild((SimpleNode) endRange, 2);
	}

	public Node deepCopy() {
		// copyMembers handles the inherited state, but the negation flag belongs only to this
		// class and must be copied here, otherwise the copy would lose its NOT.
		ASTInRange copyNode = new ASTInRange(parser, id);
		copyMembers(copyNode);

		copyNode.m_negated = m_negated;
		return copyNode;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ASTInRange))
			return false;

		ASTInRange that = (ASTInRange) o;
		// Equality is textual: two nodes are equal when their full forms match, so the same
		// expression, bounds and negation make distinct objects equal.
		return toFullForm().equals(that.toFullForm());
	}

	/** Toggle the negation of this predicate */
	public void negate() {
		m_negated = !m_negated;
	}

	public boolean isNegated() {
		return m_negated;
	}

	/** @return full expression without the outer brackets */
	public String toString() {
		return toFullForm();
	}

	public void validate(IDomainVersion domainVersion) throws IntegrityException {

	}

	/**
	 * Collects predicates nested inside any arithmetic child, and returns null instead of an empty
	 * collection when none are found.
	 */
	public Collection getChildPredicates() {
		Vector results = new Vector();
		int numChildren = jjtGetNumChildren();
		for (int i = 0; i < numChildren; i++) {
			Node node = jjtGetChild(i);
			if (node instanceof IArithmeticNode) {
				Collection c = ((IArithmeticNode) node).getChildPredicates();
				if (c != null)
					results.addAll(c);
			}
		}
		return results.size() > 0 ? results : null;
	}

	/** @return the expression which is checked to be between a min and a max */
	public IArithmeticNode getExpression() {
		return (IArithmeticNode) jjtGetChild(0);
	}

	/** @return the expression for the left boundary */
	public IArithmeticNode getLeftBoundary() {
		return (IArithmeticNode) jjtGetChild(1);
	}

	/** @return the expression for the right boundary */
	public IArithmeticNode getRightBoundary() {
		return (IArithmeticNode) jjtGetChild(2);
	}

	/**
	 * Merges the fact patterns needed by all arithmetic children into one set, so a pattern
	 * required by both the expression and a bound appears once; null when nothing is required.
	 */
	public HashSet getRequiredFactPatterns(INodeHelper helper) {
		HashSet results = new HashSet();
		int numChildren = jjtGetNumChildren();
		for (int i = 0; i < numChildren; i++) {
			Node node = jjtGetChild(i);
			if (node instanceof IArithmeticNode) {
				HashSet set = ((IArithmeticNode) node).getRequiredFactPatterns(helper);
				if (set != null) {
					results.addAll(set);
				}
			}
		}
		return results.size() > 0 ? results : null;
	}

	public Collection getAttributeIdentifiers() {
		Vector results = new Vector();
		int numChildren = jjtGetNumChildren();
		for (int i = 0; i < numChildren; i++) {
			Node node = jjtGetChild(i);
			if (node instanceof IArithmeticNode) {
				Collection c = ((IArithmeticNode) node).getAttributeIdentifiers();
				if (c != null)
					results.addAll(c);
			}
		}
		return results.size() > 0 ? results : null;
	}

	/**
	 * Flattens the arithmetic subtree by adding each arithmetic child followed by the nodes it
	 * reports. For "x BETWEEN a+1 AND 10" the list holds x, then the a+1 node and whatever nodes
	 * it reports, then 10. Null when there are none.
	 */
	public Collection getChildArithmeticNodes() {
		Vector results = new Vector();
		int numChildren = jjtGetNumChildren();
		for (int i = 0; i < numChildren; i++) {
			Node node = jjtGetChild(i);
			if (node instanceof IArithmeticNode) {
				results.add(node); /* add him */

				Collection c = ((IArithmeticNode) node).getChildArithmeticNodes();
				if (c != null) { // add his children
					results.addAll(c);
				}
			}
		}
		return results.size() > 0 ? results : null;
	}

	public boolean evaluate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException {
		/* start with calculating the attribute value */
		IArithmeticNode arNode = getRangeExpression();
		// The tested value is computed before the bounds are checked, so its log output comes
		// first even when the structure is incomplete and false is returned.
		Object attrValue = arNode.calculate(tuple, logBuffer, helper);
		Object startRange, endRange;

		/* go for the logic */
		IArithmeticNode[] bounds = getRangeBounds();
		if (bounds == null)
			return false;

		if (logBuffer != null)
			logBuffer.append((m_negated ? " NOT " : "") + " BETWEEN ");

		startRange = bounds[0].calculate(tuple, logBuffer, helper);
		if (logBuffer != null)
			logBuffer.append(",");
		endRange = bounds[1].calculate(tuple, logBuffer, helper);

		boolean result = false;
		// Both bounds are inclusive: with bounds 1 and 10, the values 1, 5 and 10 give true and 11
		// gives false. Negation then flips the result, so 10 NOT BETWEEN 1 AND 10 is false.
		if (TypeUtils.compare(attrValue, startRange, ">=") && TypeUtils.compare(attrValue, endRange, "<="))
			result = true;

		return m_negated ? !result : result;
	}

	public Collection toSimpleQueryConditions() {
		Vector results = new Vector(2);
		IArithmeticNode[] bounds = getRangeBounds();
		if (bounds == null)
			return null;

		IArithmeticNode rangeNode = getRangeExpression();
		/* can be of the form : a >= b && a =< c */

		try {
			/* first one -> a >= b */
			SimpleQueryCondition c1 = new SimpleQueryCondition();
			c1.m_left = new SimpleQueryCondition.Expression(rangeNode);
			c1.m_logicalOperatorBefore = SimpleQueryCondition.LO_NONE;
			// The negated form is the De Morgan split expr < lower OR expr > upper; otherwise it
			// is expr >= lower AND expr <= upper. The first condition has no logical operator
			// before it, and the second carries the OR or AND that joins the two.
			c1.m_operator = m_negated ? SimpleQueryCondition.OP_LESS : SimpleQueryCondition.OP_GREATER_EQ;
			c1.m_right = new SimpleQueryCondition.Expression(bounds[0]);

			/* 2nd one -> a =< c */
			SimpleQueryCondition c2 = new SimpleQueryCondition();
			c2.m_left = new SimpleQueryCondition.Expression(rangeNode);
			c2.m_logicalOperatorBefore = m_negated ? SimpleQueryCondition.LO_OR : SimpleQueryCondition.LO_AND;
			c2.m_operator = m_negated ? SimpleQueryCondition.OP_GREATER : SimpleQueryCondition.OP_LESS_EQ;
			c2.m_right = new SimpleQueryCondition.Expression(bounds[1]);

			results.add(c1);
			results.add(c2);

		} catch (Exception e) {
			// Any failure while building the conditions yields null, the same result as an
			// incomplete structure.
			return null;
		}

		return results;
	}

	public TableForm toTableForm() {
		IArithmeticNode arNode = getRangeExpression();
		// Table form only applies when the tested expression is a plain attribute identifier;
		// otherwise the whole expression goes into the text cell with no attribute.
		if (!(arNode instanceof ASTAttributeIdentifier))
			return new TableForm(null, toFullForm());

		IArithmeticNode[] bounds = getRangeBounds();
		if (bounds == null)
			return null;

		StringBuffer buffer = new StringBuffer();

		/* do it the "range" way: start-end */
		if (bounds[0] instanceof ASTLiteral && bounds[1] instanceof ASTLiteral && !m_negated) {
			buffer.append(((ASTLiteral) bounds[0]).getChars());
			buffer.append("-");
			buffer.append(((ASTLiteral) bounds[1]).getChars());
		} else { // do it the real way
			if (m_negated)
				buffer.append("NOT (");

			buffer.append("BETWEEN ");
			buffer.append(bounds[0].toFullForm());
			buffer.append(" AND ");
			buffer.append(bounds[1].toFullForm());

			if (m_negated)
				buffer.append(")");
		}

		return new TableForm((ASTAttributeIdentifier) arNode, buffer.toString());
	}

	/** @return full textual expression */
	public String toFullForm() {
		IArithmeticNode arNode = getRangeExpression();
		IArithmeticNode[] bounds = getRangeBounds();
		// Returns null when the children are incomplete. For x with bounds 1 and 10 it yields "x
		// BETWEEN 1 AND 10", or "NOT(x BETWEEN 1 AND 10)" when negated.
		if (bounds == null || arNode == null)
			return null;

		StringBuffer buffer = new StringBuffer();
		if (m_negated)
			buffer.append("NOT(");

		buffer.append(arNode.toFullForm());
		buffer.append(" BETWEEN ");
		buffer.append(bounds[0].toFullForm());
		buffer.append(" AND ");
		buffer.append(bounds[1].toFullForm());

		if (m_negated)
			buffer.append(")");

		return buffer.toString();
	}

	/** @return the JavaScript text equivalent of the current the comparison */
	public String toJavaScriptString() {
		IArithmeticNode arNode = getRangeExpression();
		IArithmeticNode[] bounds = getRangeBounds();
		if (bounds == null || arNode == null)
			return null;

		String startRangeStr = ((SimpleNode) bounds[0]).toJavaScriptString();
		String endRangeStr = ((SimpleNode) bounds[1]).toJavaScriptString();
		String idStr = ((SimpleNode) arNode).toJavaScriptString();

		// If any part has no JavaScript form, the whole predicate has none.
		if (idStr == null || startRangeStr == null || endRangeStr == null)
			return null;

		// Produces "(x>=1 && x<=10)", or "(x<1 || x>10)" when negated, repeating the expression
		// text on both sides.
		StringBuffer buffer = new StringBuffer("(");
		buffer.append(idStr);
		buffer.append(m_negated ? "<" : ">=");
		buffer.append(startRangeStr);
		buffer.append(m_negated ? " || " : " && ");
		buffer.append(idStr);
		buffer.append(m_negated ? ">" : "<=");
		buffer.append(endRangeStr);
		buffer.append(")");

		return buffer.toString();
	}

	/**
	 * @return the SQL presentation of the comparison. The SQL will not have the
	 *         preceding AND or OR operator !
	 */
	public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception {
		/* log predicate */
		sqlHelper.startPredicate();

		// Every exit after startPredicate goes through endPredicate, so the helper's start and end
		// calls stay paired even when the structure is incomplete and null is passed.
		IArithmeticNode arNode = getRangeExpression();
		if (arNode == null)
			return sqlHelper.endPredicate(null);

		IArithmeticNode[] bounds = getRangeBounds();
		if (bounds == null)
			return sqlHelper.endPredicate(null);

		String startRangeStr = bounds[0].toSQL(sqlHelper);
		String endRangeStr = bounds[1].toSQL(sqlHelper);
		String idStr = arNode.toSQL(sqlHelper);

		if (idStr == null || startRangeStr == null || endRangeStr == null)
			return sqlHelper.endPredicate(null);

		// An empty text for the tested expression ends the predicate with an empty string instead
		// of building a comparison.
		if (idStr.length() == 0)
			return sqlHelper.endPredicate("");

		// Same shape as the JavaScript form but with SQL keywords, e.g. "(x>=1 AND x<=10)" or
		// "(x<1 OR x>10)".
		StringBuffer buffer = new StringBuffer("(");
		buffer.append(idStr);
		buffer.append(m_negated ? "<" : ">=");
		buffer.append(startRangeStr);
		buffer.append(m_negated ? " OR " : " AND ");
		buffer.append(idStr);
		buffer.append(m_negated ? ">" : "<=");
		buffer.append(endRangeStr);
		buffer.append(")");

		return sqlHelper.endPredicate(buffer.toString());
	}

	/**
	 * @return the LDAP presentation of the comparison The LDAP will not have
	 *         the preceding AND or OR operator !
	 * 
	 */
	public String toLDAP(ILDAPBuilderHelper helper) throws Exception {
		IArithmeticNode arNode = getRangeExpression();
		if (arNode == null)
			return null;

		IArithmeticNode[] bounds = getRangeBounds();
		if (bounds == null)
			return null;

		String idStr = arNode.toLDAP(helper);
		String startRangeStr = bounds[0].toLDAP(helper);
		String endRangeStr = bounds[1].toLDAP(helper);

		StringBuffer buffer = new StringBuffer();
		// Prefix filter form without outer parentheses: "&(x>=a)(x<=b)", or "|(!(x>=a))(!(x<=b))"
		// when negated.
		buffer.append(m_negated ? "|" : "&");

		// Negation wraps each comparison in "!" and joins them with "|", which by De Morgan's rule
		// is true when either bound check fails.
		buffer.append(m_negated ? "(!(" : "(");
		buffer.append(idStr);
		buffer.append(">=");
		buffer.append(startRangeStr);
		buffer.append(m_negated ? "))" : ")");

		buffer.append(m_negated ? "(!(" : "(");
		buffer.append(idStr);
		buffer.append("<=");
		buffer.append(endRangeStr);
		buffer.append(m_negated ? "))" : ")");

		return buffer.toString();
	}

	/**
	 * Notifies this node that one or all of the entity/group/relationship names
	 * were re-named.
	 * 
	 * @param renamedElements
	 *            contains the old and new names.
	 * 
	 * @param helper
	 *            will provide some application related functionality
	 */
	@Override
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		// All three children are visited even after one reports a change, so every reference gets
		// renamed; the result is true if any of them changed.
		boolean changed = false;
		IArithmeticNode[] bounds = getRangeBounds();
		if (bounds[0].elementsRenamed(renamedElements, helper))
			changed = true;
		if (bounds[1].elementsRenamed(renamedElements, helper))
			changed = true;
		if (getRangeExpression().elementsRenamed(renamedElements, helper))
			changed = true;
		return changed;
	}

	/**
	 * @return the boundaries (min,max) to which this [Attr ID]/aggregation is
	 *         checked to be in. Null in case of incorrect structure
	 */
	public IArithmeticNode[] getRangeBounds() {
		int numChildren = jjtGetNumChildren();
		// Fewer than three children, or a bound that is not arithmetic, gives null, which callers
		// here treat as an incomplete predicate.
		if (numChildren < 3)
			return null;

		IArithmeticNode[] bounds = new IArithmeticNode[2];
		Node startRange = jjtGetChild(1);
		Node endRange = jjtGetChild(2);

		if (startRange instanceof IArithmeticNode && endRange instanceof IArithmeticNode) {
			bounds[0] = (IArithmeticNode) startRange;
			bounds[1] = (IArithmeticNode) endRange;

			return bounds;
		}
		return null;
	}

	/**
	 * @return the node representing an attribute ID / aggregation
	 */
	public IArithmeticNode getRangeExpression() {
		// Child 0 is cast without a check, so it must be an arithmetic node.
		return (IArithmeticNode) jjtGetChild(0);
	}

}

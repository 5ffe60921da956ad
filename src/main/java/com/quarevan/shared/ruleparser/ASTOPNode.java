package com.quarevan.shared.ruleparser;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.SimpleQueryCondition;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.UnresolvedQueryException;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import org.openadaptor.dataobjects.SDOType;

/**
 * Relational expression node comparing two arithmetic operands with an
 * operator such as =, <>, <, >, <= or >=.
 */
public class ASTOPNode extends SimpleNode implements IPredicateNode {
	/**
	 * Operator token text as written in the rule, for example "=", "<>" or "<=". Evaluation and
	 * every output form read it from here.
	 */
	private String m_operator;
	/**
	 * When set, every output form and evaluate() give the logical complement of the comparison
	 * instead of changing m_operator.
	 */
	private boolean m_negated;

	public ASTOPNode(int id) {
		super(id);
	}

	public ASTOPNode(RuleParser p, int id) {
		super(p, id);
	}

	/**
	 * Initializes a new node in the syntax tree without using the parser.
	 */
	public ASTOPNode(int id, IArithmeticNode left, IArithmeticNode right, String oper) {
		super(id);
		m_operator = oper;
		// Operands must sit at child indices 0 and 1, because getOperands() reads exactly those
		// positions.
		jjtAddChild((Node) left, 0);
		jjtAddChild((Node) right, 1);
	}

	public Node deepCopy() {
		ASTOPNode copyNode = new ASTOPNode(parser, id);
		copyMembers(copyNode);
		// The operator and the negation flag are not children, so they are copied separately from
		// copyMembers().
		copyNode.m_operator = m_operator;
		copyNode.m_negated = m_negated;
		return copyNode;
	}

	public String getOperator() {
		return m_operator;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ASTOPNode)) {
			return false;
		}
		ASTOPNode that = (ASTOPNode) o;
		// Equality compares the full text form, which includes the NOT(...) wrapper. A negated
		// node therefore never equals its plain counterpart.
		return toFullForm().equals(that.toFullForm());
	}

	/**
	 * Get the operands for the current binary expression.
	 * 
	 * @return The array with the two operands or null if the children of this
	 *         node are not both arithmetic nodes.
	 */
	public IArithmeticNode[] getOperands() {
		Node left = jjtGetChild(0);
		Node right = jjtGetChild(1);
		if (left instanceof IArithmeticNode && right instanceof IArithmeticNode) {
			IArithmeticNode[] arNodes = new IArithmeticNode[2];
			arNodes[0] = (IArithmeticNode) left;
			arNodes[1] = (IArithmeticNode) right;
			return arNodes;
		}
		return null;
	}

	/**
	 * Set the operator to the <code>m_operator</code> variable. This function is
	 * called by the parser when the node is created.
	 */
	public void jjtOpen() {
		super.jjtOpen();
		// getToken(0) is the most recently consumed token. This relies on the operator having just
		// been consumed when the parser opens this node.
		m_operator = parser.getToken(0).image;
	}

	/**
	 * Validate the current node against the current domain version.
	 * 
	 * @param domainVersion The version to validate against.
	 * @throws IntegrityException if a problem is found.
	 */
	public void validate(IDomainVersion domainVersion) throws IntegrityException {
		IArithmeticNode[] arNodes = getOperands();
		arNodes[0].validate(domainVersion);
		arNodes[1].validate(domainVersion);

		// References cannot be compared, so disallow all other operators than = and
		// <>
		if (m_operator.equals("=") || m_operator.equals("<>")) {
			return;
		}
		if (!(arNodes[0] instanceof ASTAttributeIdentifier) || !(arNodes[1] instanceof ASTAttributeIdentifier)) {
			return;
		}
		EntityAttribute attr1 = ((ASTAttributeIdentifier) arNodes[0]).getEntityAttribute();
		EntityAttribute attr2 = ((ASTAttributeIdentifier) arNodes[1]).getEntityAttribute();
		if (attr1 != null && attr1.isReference()) {
			throw new IntegrityException(
					"Invalid attribute "
							+ arNodes[0].toFullForm()
							+ ". References cannot be compared.");
		}
		if (attr2 != null && attr2.isReference()) {
			throw new IntegrityException(
					"Invalid attribute "
							+ arNodes[1].toFullForm()
							+ ". References cannot be compared.");
		}

	}

	/**
	 * Collect the fact patterns required by both operands.
	 * 
	 * @return The combined set of required fact patterns, or null.
	 */
	public HashSet getRequiredFactPatterns(INodeHelper helper) {
		IArithmeticNode[] arNodes = getOperands();
		if (arNodes == null) {
			return null;
		}

		HashSet left = arNodes[0].getRequiredFactPatterns(helper);
		HashSet right = arNodes[1].getRequiredFactPatterns(helper);

		if (left == null) {
			// The right operand's patterns are added into the set returned by the left operand, so
			// that set is modified in place.
			return right;
		}
		if (right != null) {
			left.addAll(right);
		}
		return left;
	}

	/**
	 * Evaluate the expression represented by the current node.
	 */
	public boolean evaluate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException {
		IArithmeticNode[] arNodes = getOperands();
		if (arNodes == null) {
			throw new ParseException("Invalid operands in relational expression");
		}
		// Left is calculated, then the operator is logged, then right is calculated, so the log
		// reads "left op right" in source order.
		Object leftValue = arNodes[0].calculate(tuple, logBuffer, helper);
		if (logBuffer != null) {
			logBuffer.append("" + m_operator);
		}
		Object rightValue = arNodes[1].calculate(tuple, logBuffer, helper);
		boolean result = false;
		// Entity references are matched with equals() and only for = and <>. Every other
		// combination is delegated to TypeUtils.compare.
		if (leftValue instanceof EntityIdAndName && rightValue instanceof EntityIdAndName && (m_operator.equals("=") || m_operator.equals("<>"))) {
			result = m_operator.equals("=") ? leftValue.equals(rightValue) : !leftValue.equals(rightValue);
		} else {
			result = TypeUtils.compare(leftValue, rightValue, m_operator);
		}
		// Negation is applied after the comparison, so NOT (a + 5 = 3) is true whenever a + 5
		// differs from 3.
		return m_negated ? !result : result;
	}

	/**
	 * Negate the expression. If this node is negated then the evaluation returns
	 * true if the comparison fails. <br>
	 * Note that a single operator cannot be obtained for negation as it is possible
	 * to have expressions like NOT (a + 5 = 3). In this case the negation will
	 * result in a + 5 <> 3.
	 */
	public void negate() {
		m_negated = !m_negated;
	}

	/**
	 * Generate a simple table form with a single constraint on a single
	 * attribute. Examples:
	 * <br>=> "Date1&lt;='2005-10-15'"
	 * <br>=> "Bench.Status='Open'"
	 * <p>
	 * If neither operand is an attribute or reserved word, no column is set and
	 * the cell holds the whole comparison.
	 */
	public TableForm toTableForm() {
		IArithmeticNode[] ops = getOperands();
		if (ops == null) {
			return null;
		}
		String oper = getOperator();
		// A table cell cannot hold NOT, so the complement is folded into the operator.
		// NOT(Date1<='2005-10-15') becomes the cell ">'2005-10-15'".
		if (m_negated) {
			oper = negate(oper);
		}

		// Check if ops[0] or ops[1] are an ASTAttributeIdentifier or
		// ASTReservedWord
		IArithmeticNode column = null;
		String cellStr = null;
		if (ops[0] instanceof ASTAttributeIdentifier || ops[0] instanceof ASTReservedWord) {
			StringBuffer buffer = new StringBuffer();
			// The column already implies "=", so Bench.Status='Open' gives the cell "'Open'" under
			// column Bench.Status.
			if (!oper.equals("=")) {
				buffer.append(oper);
			}
			buffer.append(ops[1].toTableForm());
			cellStr = buffer.toString();
			column = ops[0];
		} else if (ops[1] instanceof ASTAttributeIdentifier || ops[1] instanceof ASTReservedWord) {
			StringBuffer buffer = new StringBuffer();
			if (!oper.equals("=")) {
				// The attribute is on the right, so the operator is mirrored to read from the
				// column's side. 5<Qty gives column Qty and cell ">5".
				buffer.append(reverse(oper));
			}
			buffer.append(ops[0].toTableForm());
			cellStr = buffer.toString();
			column = ops[1];
		} else {
			// No attribute operand is present, so column stays null and the cell holds both sides.
			cellStr = ops[0].toTableForm() + oper + ops[1].toTableForm();
		}

		return new TableForm(column, cellStr);
	}

	/**
	 * Generate the long representation of the current node.
	 */
	public String toFullForm() {
		IArithmeticNode[] ops = getOperands();
		// This form backs equals(), so any change to its layout changes node equality.
		return (m_negated ? "NOT(" : "") + ops[0].toFullForm() + getOperator() + ops[1].toFullForm() + (m_negated ? ")" : "");
	}

	/**
	 * Debug representation as "OP Node: left operator right".
	 */
	public String toString() {
		IArithmeticNode[] ops = getOperands();
		return "OP Node: " + ops[0].toString() + " " + m_operator + " " + ops[1].toString();
	}

	public Collection getAttributeIdentifiers() {
		IArithmeticNode[] ops = getOperands();
		if (ops == null) {
			return null;
		}
		Collection left = ops[0].getAttributeIdentifiers();
		Collection right = ops[1].getAttributeIdentifiers();

		if (left == null) {
			return right;
		}
		if (right == null) {
			return left;
		}
		// Merges into the collection returned by the left operand, which is modified in place.
		left.addAll(right);
		return left;
	}

	public Collection getChildPredicates() {
		Vector results = new Vector();
		Collection c;
		IArithmeticNode[] ops = getOperands();
		c = ops[0].getChildPredicates();
		if (c != null) {
			results.addAll(c);
		}
		c = ops[1].getChildPredicates();
		if (c != null) {
			results.addAll(c);
		}
		// Returns null rather than an empty collection when no operand holds predicates.
		return results.size() > 0 ? results : null;
	}

	public String toJavaScriptString() {
		IArithmeticNode[] ops = getOperands();
		String left = ((SimpleNode) ops[0]).toJavaScriptString();
		String right = ((SimpleNode) ops[1]).toJavaScriptString();

		if (left == null || right == null) {
			return null;
		}
		// Screen.Orientation only supports "=" against portrait or landscape, matched
		// case-insensitively and emitted as a bare keyword, negated as "!(keyword)". Anything else
		// yields null.
		if (left.equals("Screen.Orientation")) {
			if (!m_operator.equals("=")) {
				return null;
			}
			String r = Utils.stripApostrophe(right);
			if (r.equalsIgnoreCase("portrait")) {
				return m_negated ? "!(portrait)" : "portrait";
			} else if (r.equalsIgnoreCase("landscape")) {
				return m_negated ? "!(landscape)" : "landscape";
			}
			return null;
		}

		// Only equality operators differ in JavaScript. <, >, <= and >= pass through unchanged.
		String operator = m_operator;
		if (operator.equals("<>")) {
			operator = "!=";
		} else if (operator.equals("=")) {
			operator = "==";
		}

		return (m_negated ? "!(" : "") + left + operator + right + (m_negated ? ")" : "");
	}

	public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception {
		// Every return path below closes the predicate with endPredicate.
		sqlHelper.startPredicate();

		// Prompt literals produce an empty predicate
		IArithmeticNode[] ops = getOperands();
		if ((ops[0] instanceof ASTLiteral && ((ASTLiteral) ops[0]).isPromptLiteral()) || (ops[1] instanceof ASTLiteral && ((ASTLiteral) ops[1]).isPromptLiteral())) {
			return sqlHelper.endPredicate("");
		}
		try {
			String left = ops[0].toSQL(sqlHelper);
			String right = ops[1].toSQL(sqlHelper);

			// A null literal on the left becomes IS NULL / IS NOT NULL
			if (ops[0] instanceof ASTLiteral && ((ASTLiteral) ops[0]).isNullLiteral()) {
				// Truth table: "=" gives IS NULL, "<>" gives IS NOT NULL, and negation swaps the
				// two. Any other operator gives IS NULL.
				String s = (m_negated && m_operator.equals("=")) || (!m_negated && m_operator.equals("<>")) ? " IS NOT NULL" : " IS NULL";
				return sqlHelper.endPredicate(right + s);
			}
			// Same for the right side
			if (ops[1] instanceof ASTLiteral && ((ASTLiteral) ops[1]).isNullLiteral()) {
				String s = (m_negated && m_operator.equals("=")) || (!m_negated && m_operator.equals("<>")) ? " IS NOT NULL" : " IS NULL";
				return sqlHelper.endPredicate(left + s);
			}

			// Return null (error) if any of the two sides is null
			if (left == null || right == null) {
				// A null side means the SQL could not be built, and null is passed on as the error
				// marker.
				return sqlHelper.endPredicate(null);
			}
			// Return empty string if any of the two sides is empty
			// e.g. refernce with no value
			if (left.length() == 0 || right.length() == 0) {
				// An empty side drops the whole predicate, for example a reference that has no
				// value.
				return sqlHelper.endPredicate("");
			}

			// Convert behind the scene. If one of the operands is a boolean
			// attribute and the other is a string literal with a true value then
			// the string is converted to 1. Analogically for false.
			if (ops[1] instanceof ASTLiteral) {
				Object o = ((ASTLiteral) ops[1]).getValue();
				if (o instanceof String) {
					String str = (String) o;
					boolean trueValue = TypeUtils.isTrueValueString(str);
					boolean falseValue = TypeUtils.isFalseValueString(str);

					if ((trueValue || falseValue) && booleanAttribute(ops[0], sqlHelper)) {
						right = trueValue ? "1" : "0";
					}
				}
			} else if (ops[0] instanceof ASTLiteral) {
				Object o = ((ASTLiteral) ops[0]).getValue();
				if (o instanceof String) {
					String str = (String) o;
					boolean trueValue = TypeUtils.isTrueValueString(str);
					boolean falseValue = TypeUtils.isFalseValueString(str);

					if ((trueValue || falseValue) && booleanAttribute(ops[1], sqlHelper)) {
						left = trueValue ? "1" : "0";
					}
				}
			}

			return sqlHelper.endPredicate((m_negated ? "NOT(" : "") + left + m_operator + right + (m_negated ? ")" : ""));
		} catch (UnresolvedQueryException uqe) {
			// This predicate cannot be resolved for the query, so it is
			// replaced by an always-false condition.
			return sqlHelper.endPredicate("0=1");
		}
	}

	public String toLDAP(ILDAPBuilderHelper helper) throws Exception {
		// Prompt literals produce an empty filter
		IArithmeticNode[] ops = getOperands();
		// No predicate bracket is used here. LDAP filters have no "<>", "<" or ">", so these are
		// written as the negation of "=", ">=" and "<=".
		if ((ops[0] instanceof ASTLiteral && ((ASTLiteral) ops[0]).isPromptLiteral()) || (ops[1] instanceof ASTLiteral && ((ASTLiteral) ops[1]).isPromptLiteral())) {
			return "";
		}
		String left = ops[0].toLDAP(helper);
		String right = ops[1].toLDAP(helper);
		if (left == null || right == null) {
			return null;
		}
		String op = m_operator.equals("<>") ? "=" : m_operator.equals("<") ? ">=" : m_operator.equals(">") ? "<=" : m_operator;
		String s = left + op + right;
		if (m_negated ^ !op.equals(m_operator)) {
			s = "!(" + s + ")";
		}
		return s;
	}

	public Collection toSimpleQueryConditions() {
		// SimpleQueryCondition cannot be negated
		if (m_negated) {
			return null;
		}
		IArithmeticNode[] ops = getOperands();
		Vector results = new Vector(1);
		SimpleQueryCondition p = new SimpleQueryCondition();
		p.m_operator = SimpleQueryCondition.opFromString(getOperator());
		p.m_logicalOperatorBefore = SimpleQueryCondition.LO_NONE;
		try {
			p.m_left = new SimpleQueryCondition.Expression(ops[0]);
			p.m_right = new SimpleQueryCondition.Expression(ops[1]);
		} catch (Exception e) {
			return null;
		}
		results.add(p);
		return results;
	}

	public Collection getChildArithmeticNodes() {
		IArithmeticNode[] ops = getOperands();
		Vector results = new Vector();
		// Direct operands come first, followed by all descendants of the left operand and then of
		// the right.
		results.add(ops[0]);
		results.add(ops[1]);

		Collection left = ops[0].getChildArithmeticNodes();
		if (left != null) {
			results.addAll(left);
		}
		Collection right = ops[1].getChildArithmeticNodes();
		if (right != null) {
			results.addAll(right);
		}
		return results;
	}

	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		boolean changed = false;
		IArithmeticNode[] ops = getOperands();
		// Both operands must be visited even after the first reports a change, so a short-circuit
		// || cannot be used here.
		if (ops[0].elementsRenamed(renamedElements, helper)) {
			changed = true;
		}
		if (ops[1].elementsRenamed(renamedElements, helper)) {
			changed = true;
		}
		return changed;
	}

	/**
	 * Mirrors the operator for swapped operands: a<b is the same as b>a. = and <> are symmetric.
	 * Any other text returns null.
	 */
	private static String reverse(String oper) {
		if (oper.equals("=")) {
			return "=";
		} else if (oper.equals(">")) {
			return "<";
		} else if (oper.equals("<")) {
			return ">";
		} else if (oper.equals("<=")) {
			return ">=";
		} else if (oper.equals(">=")) {
			return "<=";
		} else if (oper.equals("<>")) {
			return "<>";
		}
		return null;
	}

	/**
	 * Logical complement of the operator: NOT(a<b) is a>=b. Any other text returns null.
	 */
	private static String negate(String oper) {
		if (oper.equals("=")) {
			return "<>";
		} else if (oper.equals(">")) {
			return "<=";
		} else if (oper.equals("<")) {
			return ">=";
		} else if (oper.equals("<=")) {
			return ">";
		} else if (oper.equals(">=")) {
			return "<";
		} else if (oper.equals("<>")) {
			return "=";
		}
		return null;
	}

	/**
	 * Check if <code>arNode</code> is an ASTAttributeIdentifier that resolves to
	 * an attribute with a boolean type. The attribute is resolved through the SQL
	 * helper if it is not already resolved.
	 * 
	 * @param arNode    The arithmetic node that we want to check for attribute
	 *                  identifier.
	 * @param sqlHelper The helper object used to resolve the attribute.
	 * @return true if the node is an attribute node and represents a boolean
	 *         attribute.
	 */
	private boolean booleanAttribute(IArithmeticNode arNode, ISQLBuilderHelper sqlHelper) {
		if (!(arNode instanceof ASTAttributeIdentifier)) {
			return false;
		}
		ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) arNode;
		EntityAttribute ea = attrId.getEntityAttribute();
		if (ea == null) {
			// Resolve the attribute through the helper
			try {
				// Resolution stores the attribute on attrId. A failure counts as "not boolean" and
				// leaves the literal unconverted.
				sqlHelper.resolveAttribute(attrId);
				ea = attrId.getEntityAttribute();
			} catch (Exception e) {
				return false;
			}
		}
		if (ea != null && ea.getType().getName().equals(SDOType.BOOLEAN.getName())) {
			return true;
		}
		return false;
	}

}

package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.RefListFactPattern;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

/**
 * Container for the <code>[attribute] IS DEFINED</code> and
 * <code>[attribute] IS UNDEFINED</code> expressions
 * 
 */
public class ASTIsDefinedExpr extends SimpleNode implements IPredicateNode {

	/** If set to true it's of the form [attribute] IS UNDEFINED */
	public boolean m_undefined;

	/** Equivalent node */
	private IPredicateNode m_equivalentNode;

	/** The constructor */
	public ASTIsDefinedExpr(int id) {
		super(id);
	}

	/** The constructor */
	public ASTIsDefinedExpr(RuleParser p, int id) {
		super(p, id);
	}

	public ASTIsDefinedExpr(int id, ASTAttributeIdentifier attrId, boolean undefined) {
		super(id);
		m_undefined = undefined;
		jjtAddChild(attrId, 0);
	}

	public Node deepCopy() {
		ASTIsDefinedExpr copyNode = new ASTIsDefinedExpr(parser, id);
		copyMembers(copyNode);
		copyNode.m_undefined = m_undefined;
		// The cached equivalent node is shared with the copy, not duplicated. negate() on either
		// node rebuilds only its own cache.
		copyNode.m_equivalentNode = m_equivalentNode;
		return copyNode;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ASTIsDefinedExpr))
			return false;
		ASTIsDefinedExpr that = (ASTIsDefinedExpr) o;
		return this.toFullForm().equals(that.toFullForm());
	}

	/**
	 * @return the Attribute identifier for which the IS UNDEFINED check will
	 *         apply
	 */
	public ASTAttributeIdentifier getAttributeIdentifier() {
		return (ASTAttributeIdentifier) jjtGetChild(0);
	}

	/**
	 * Validate this predicate: the attribute path must contain a "."
	 */
	public void validate(IDomainVersion domainVersion) throws IntegrityException {
		String attrPath = getAttributeIdentifier().getAttributePath();
		// A path such as "Person.age" passes and "age" is rejected.
		if (attrPath.indexOf(".") == -1)
			throw new IntegrityException("Invalid specification of the attribute " + attrPath + " in expression "
					+ toFullForm());
	}

	/**
	 * Evaluates this node using the tuple and facts queue
	 * 
	 * @param tuple
	 *            the tuple
	 * 
	 * @param logBuffer
	 *            If not null, calculations and some description will be logged
	 *            in the buffer
	 * 
	 * @param helper
	 *            will provide some application related functionality
	 */
	public boolean evaluate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException {
		ASTAttributeIdentifier attrId = getAttributeIdentifier();
		Object value = attrId.calculate(tuple, logBuffer, helper);
		boolean result = false;

		/* if the value is a Collection then value must be >0 */
		if (value instanceof Collection) {
			/* if we got a collection -> it must be an array */
			result = m_undefined ? ((Collection) value).size() == 0 : ((Collection) value).size() > 0;
		} else {
			/* get the real value */
			value = UndefinedValue.isUndefined(value);
			/* we need undefined -> return true if it's UndefinedValue */
			result = m_undefined ? value instanceof UndefinedValue :
			/* else we accept only defined: return false if it is undefined */
			value instanceof UndefinedValue ? false : true;
		}

		return result;
	}

	/**
	 * Returns the fact patterns required for this attribute
	 */
	public HashSet getRequiredFactPatterns(INodeHelper helper) {
		ASTAttributeIdentifier attrId = getAttributeIdentifier();
		EntityAttribute ea = attrId.getEntityAttribute();

		/* If it's an array, return the array fact pattern */
		if (ea != null && ea.isArray()) {
			HashSet set = new HashSet(1);
			set.add(new RefListFactPattern(attrId.getAttributeFactPattern()));

			return set;
		}
		return attrId.getRequiredFactPatterns(helper);
	}

	/** Toggle the negation of this predicate */
	public void negate() {
		m_undefined = !m_undefined;
		// The cached node was built with the previous operator, so it has to be discarded before
		// it is rebuilt.
		m_equivalentNode = null;
		determineEquivalentNode();
	}

	/** @return tabular form */
	public TableForm toTableForm() {
		StringBuffer str = new StringBuffer();
		str.append(m_undefined ? "IS UNDEFINED" : "IS DEFINED");
		return new TableForm(getAttributeIdentifier(), str.toString());
	}

	/** @return full expression without the outer brackets */
	public String toFullForm() {
		StringBuffer buffer = new StringBuffer();
		ASTAttributeIdentifier attrId = getAttributeIdentifier();
		buffer.append(attrId.toFullForm() + (m_undefined ? " IS UNDEFINED" : " IS DEFINED"));
		return buffer.toString();
	}

	public Collection getAttributeIdentifiers() {
		Vector results = new Vector(1);
		results.add(getAttributeIdentifier());
		return results;
	}

	public Collection getChildPredicates() {
		return null;
	}

	/**
	 * @return the SQL expression testing whether this attribute is defined or
	 *         undefined
	 * 
	 */
	public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception {
		/* log predicate */
		sqlHelper.startPredicate();
		ASTAttributeIdentifier attrId = getAttributeIdentifier();

		String sqlStr = sqlHelper.getUndefinedExpression(attrId, m_undefined);
		if (sqlStr == null)
			return sqlHelper.endPredicate(null);

		return sqlHelper.endPredicate(sqlStr);
	}

	/**
	 * Not supported for this predicate
	 */
	public String toLDAP(ILDAPBuilderHelper helper) throws Exception {
		throw new UnsupportedSQLElementException(toFullForm());
	}

	/** @return the JavaScript text equivalent of this node */
	public String toJavaScriptString() {
		determineEquivalentNode();
		// Built on first use. The comparison is "= UNDEFINED" for IS UNDEFINED and "<> UNDEFINED"
		// otherwise.
		return ((SimpleNode) m_equivalentNode).toJavaScriptString();
	}

	/**
	 * Will always return NULL, simple query conditions are not supported for
	 * this predicate
	 */
	public Collection toSimpleQueryConditions() {
		return null;
	}

	/**
	 * For this predicate it will parse down to a single node
	 */
	public Collection getChildArithmeticNodes() {
		Vector results = new Vector(1);
		results.add(getAttributeIdentifier());
		return results;
	}

	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		return getAttributeIdentifier().elementsRenamed(renamedElements, helper);
	}

	private void determineEquivalentNode() {
		if (m_equivalentNode == null) {
			ASTAttributeIdentifier attrId = getAttributeIdentifier();

			/* compare the attribute against the UNDEFINED literal */
			ASTLiteral nullLit = new ASTLiteral(0, "UNDEFINED");
			// Same token kind that ASTIsNewExpr gives its comparison literal.
			nullLit.kind = 223;

			m_equivalentNode = new ASTOPNode(0, (ASTAttributeIdentifier) attrId.deepCopy(), nullLit, m_undefined ? "="
					: "<>");
		}
	}
}

/*
 * Models an aggregate function applied to an attribute with an optional condition, and produces
 * its value from matching facts or as an SQL subquery. Child 0 is the attribute id, whose name is
 * turned lazily into a cached ASTAttributeIdentifier; a condition is added as child 1 and read
 * back through getPredicate. toSQL rewrites the function into a rule-language FIND query, lets the
 * SQL helper turn it into a SELECT, then wraps that SELECT's column list in the function. When the
 * queried name is a group, one subquery per member is built and, for COUNT and SUM only, they are
 * added together.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.FunctionAggregateFactPattern;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ASTListFunction extends AbstractAggregate implements IArithmeticNode
{
	/**
	 * Written unchanged into rule text and SQL; only the COUNT and SUM checks ignore case.
	 */
	public String name; // count, sum etc

	/**
	 * Cache built from child 0 on first use; cleared on rename so the next call rebuilds it from
	 * the new name.
	 */
	protected ASTAttributeIdentifier m_attrId;

	public ASTListFunction(int id)
	{
		super(id);
	}

	public ASTListFunction(RuleParser p, int id)
	{
		super(p, id);
	}

	/**
	 * The attribute id becomes child 0; a condition is added as child 1 only when one is given.
	 */
	public ASTListFunction(String funcName, ASTId attrId, IPredicateNode pNode)
	{
		super(0);
		name = funcName;
		jjtAddChild(attrId, 0);
		if (pNode != null) jjtAddChild((SimpleNode) pNode, 1);
	}

	public String getAggregateFunction()
	{
		return name;
	}

	public Node deepCopy()
	{
		ASTListFunction copyNode = new ASTListFunction(parser, id);
		copyMembers(copyNode);
		copyNode.name = name;
		copyNode.m_attrId = m_attrId;
		return copyNode;
	}

	public ASTAttributeIdentifier getAttributeIdentifier()
	{
		if (m_attrId == null)
		{
			// Built from the name held by the ASTId in child 0, with this node as its parent.
			m_attrId = new ASTAttributeIdentifier(0, ((ASTId) jjtGetChild(0)).name);
			m_attrId.parent = this;
		}
		return m_attrId;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ASTListFunction)) return false;

		ASTListFunction that = (ASTListFunction) o;
		return toFullForm().equals(that.toFullForm());
	}

	public Class getTypeClass(INodeHelper helper)
	{
		// Always reports Integer, whatever the function or attribute.
		return Integer.class;
	}

	public String toString()
	{
		StringBuffer output = new StringBuffer("List function ");
		output.append(name);
		output.append(" (");

		int numChildren = jjtGetNumChildren();
		for (int i = 0; i < numChildren; i++)
		{
			Node child = jjtGetChild(i);
			output.append(child.toString());
		}
		output.append(")");

		return output.toString();
	}

	public Object calculate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper)
			throws ParseException
	{
		// The aggregate value is read from the fact stored in the tuple under this function's
		// aggregate pattern; only the first fact is used, and a missing tuple or no facts gives
		// null.
		if (tuple == null) return null;

		FunctionAggregateFactPattern pattern = getAggregateFactPattern(helper);
		Collection factsCol = tuple.getFacts(pattern);

		if (factsCol == null || factsCol.size() == 0)
			return null;

		Fact fact = (Fact) factsCol.iterator().next();
		Object value = fact.getValue();
		if (logBuffer != null) logBuffer.append(Utils.logValue(value, null));
		return value;
	}

	public String toTableForm()
	{
		return toFullForm();
	}

	public String toFullForm()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(name);

		ASTAttributeIdentifier attrId = getAttributeIdentifier();
		if (attrId == null) return null;
		buffer.append(" ");
		buffer.append(attrId.toFullForm());

		// Renders as name, attribute, then an optional WHERE with the condition in parentheses,
		// e.g. sum X WHERE (C).
		IPredicateNode pNode = getPredicate();
		if (pNode != null)
		{
			buffer.append(" WHERE ");
			buffer.append("(");
			buffer.append(pNode.toFullForm());
			buffer.append(")");
		}

		return buffer.toString();
	}

	public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
	{
		// Returns null when the database interface reports no subquery support.
		if (!sqlHelper.getDatabaseInterface().supportsSubqueries()) return null;

		ASTAttributeIdentifier attrId = getAttributeIdentifier();
		IPredicateNode pNode = getPredicate();

		String attrPath = attrId.getAttributePath();
		String subQueryStr = null;
		// Without a condition every object of the attribute's owning type is queried; otherwise
		// the condition's rule text becomes the WHERE part.
		if (pNode == null) subQueryStr = "FIND ALL " + Utils.getObjectName(attrPath);
		else
			subQueryStr = "FIND " + Utils.getObjectName(attrPath) + " WHERE " + pNode.toFullForm();

		AttributeDisplayOptions[] attrsToReturn = null;
		Query q = Query.createFromRuleLanguageString(subQueryStr);
		// When the attribute path contains a dot, only the attribute named by
		// Utils.getAttributeName is returned; otherwise attrsToReturn stays null and the helper
		// chooses the columns.
		if (attrPath.indexOf(".") != -1) /* then along assoc */
		{
			attrsToReturn = new AttributeDisplayOptions[] { new AttributeDisplayOptions(
					Utils.getAttributeName(attrPath)) };
		}

		// A non-null member list means the queried name is a group, so per-member subqueries are
		// built instead of one.
		Collection groupMembers = sqlHelper.getGroupMembers(q.getQueryOnName());
		if (groupMembers != null)
			return buildGroupSubqueryString(q, groupMembers, attrsToReturn, sqlHelper);
		else
		{
			String sqlStr = sqlHelper.buildSubQueryString(q, attrsToReturn);
			if (sqlStr == null) return null;
			else if (sqlStr.length() == 0) return "";
			else
				return buildSubqueryString(sqlStr);
		}
	}

	public Collection getChildPredicates()
	{
		IPredicateNode pNode = getPredicate();
		if (pNode == null) return null;
		
		Vector results = new Vector(1);
		results.add(pNode);

		Collection c = pNode.getChildPredicates();
		if (c != null) results.addAll(c);

		return results;
	}

	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		ASTId id = (ASTId) jjtGetChild(0);
		boolean changed = false;

		// Entities are searched before groups, and the first old name matching child 0 wins.
		Vector v = new Vector(renamedElements.m_entities);
		v.addAll(renamedElements.m_groups);

		Iterator iter = v.iterator();
		while (iter.hasNext())
		{
			RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();

			if (re.m_oldName.equals(id.name))
			{
				id.name = re.m_newName;
				m_attrId = null; // make sure it gets rebuilt
				changed = true;
				break;
			}
		}

		IPredicateNode condition = getPredicate();
		if (condition != null && condition.elementsRenamed(renamedElements, helper))
			changed = true;

		return changed;
	}

	public void setCondition(IPredicateNode predicate)
	{
		int sz = jjtGetNumChildren();
		// Adds the condition at the next free slot only while fewer than two children exist, so an
		// existing condition is never replaced.
		if (sz < 2) jjtAddChild((Node) predicate, sz);
	}

	// wraps the select list of a SELECT ... FROM ... string in this aggregate function
	private String buildSubqueryString(String sqlStr)
	{
		// The column list is text between "SELECT " (7 characters) and " FROM ": with name sum,
		// "SELECT a FROM t WHERE b=1" becomes "(SELECT sum(a) FROM t WHERE b=1)"; a string without
		// either marker gives null.
		String sqlStrU = sqlStr.toUpperCase();
		if (!sqlStrU.startsWith("SELECT ")) return null;

		int idx = sqlStrU.indexOf(" FROM ");
		if (idx == -1) return null;

		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		buffer.append("SELECT ");

		buffer.append(name);
		buffer.append("(");
		// COUNT counts rows with *, ignoring the selected columns.
		buffer.append(name.equalsIgnoreCase("COUNT") ? "*" : sqlStr.substring(7, idx));
		buffer.append(")");

		buffer.append(sqlStr.substring(idx));
		buffer.append(")");
		return buffer.toString();
	}

	// builds one aggregate subquery per group member and adds them together
	private String buildGroupSubqueryString(Query query, Collection groupMembers,
			AttributeDisplayOptions[] attrsToReturn, ISQLBuilderHelper helper) throws Exception
	{
		Vector subqueryStrings = new Vector();
		Iterator iter = groupMembers.iterator();
		while (iter.hasNext())
		{
			String member = (String) iter.next();
			// Each member gets its own copy of the query so the shared query keeps its original
			// name.
			Query clone = (Query) query.deepCopy();
			clone.setQueryOnName(member);

			String subqueryStr = helper.buildSubQueryString(clone, attrsToReturn);
			// A null from the helper or a malformed SELECT aborts with null; empty subqueries are
			// skipped.
			if (subqueryStr == null)
				return null;
			else if (subqueryStr.length() > 0)
			{
				String str = buildSubqueryString(subqueryStr);
				if (str == null) return null;
				subqueryStrings.add(str);
			}
		}

		// Only counts and sums add up across members: two members give ((SELECT COUNT(*) FROM
		// ...)+(SELECT COUNT(*) FROM ...)); other functions return null, and no non-empty
		// subqueries give "".
		if (name.equalsIgnoreCase("COUNT") || name.equalsIgnoreCase("SUM"))
		{
			if (subqueryStrings.isEmpty()) return "";
			StringBuffer buffer = new StringBuffer();
			buffer.append("(");
			int sz = subqueryStrings.size();
			for (int i = 0; i < sz; i++)
			{
				String str = (String) subqueryStrings.get(i);
				if (i != 0) buffer.append("+");
				buffer.append(str);
			}
			buffer.append(")");
			return buffer.toString();
		}
		else
			return null;
	}

}

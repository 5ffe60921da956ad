/*
 * Tests whether one attribute's value equals any of a set of literals, such as x IN (1,2,3). Nodes
 * hold one ASTAttributeIdentifier child and ASTLiteral children. getAttributeIdentifier and
 * getLiterals find these by type rather than by position, and every other method reads the node
 * through them. evaluate compares the calculated attribute value to each literal until one
 * matches. The SQL and JavaScript renderings expand the list into equalities joined by OR, or,
 * when negated, inequalities joined by AND. LDAP wraps the positive filter in "!". validate checks
 * that the literals share one type and that it fits the attribute's base type.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.UnresolvedQueryException;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.Duration;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

public class ASTInList extends SimpleNode implements IPredicateNode
{
	// example: x in (1,2,3,4)
	
	protected boolean m_negated = false;
	
	public ASTInList(int id)
	{
		super(id);
	}
	
	public ASTInList(RuleParser p, int id)
	{
		super(p, id);
	}
	
	/**
	 * The attribute goes at index 0 and literals follow from 1 in iteration order; a
	 * non-ASTLiteral element causes a ClassCastException.
	 */
	public ASTInList(int id, ASTAttributeIdentifier attrId, Collection literals, boolean negated)
	{
		super(id);
		
		m_negated = negated;
		jjtAddChild(attrId, 0);
	
		Iterator iter = literals.iterator();
		int i = 0;
		while (iter.hasNext())
		{
			ASTLiteral lit = (ASTLiteral)iter.next();
			jjtAddChild(lit, i + 1);
			i++;
		}
	}

	public Node deepCopy()
	{
		ASTInList copyNode = new ASTInList(parser, id);
    	
    	copyMembers(copyNode);
    	// m_negated is copied after copyMembers so the copy keeps its sense.
    	copyNode.m_negated = m_negated;
    	
    	return copyNode;
	}
	
   	public boolean equals(Object o)
    {
    	if (!(o instanceof ASTInList))
    		return false;
    	
    	ASTInList that = (ASTInList)o;
    	// Equality is textual, so "x IN 1, 2" and "x IN 2, 1" differ.
    	return this.toFullForm().equals(that.toFullForm());
    }
    
    public HashSet getRequiredFactPatterns(INodeHelper helper)
    {
    	ASTAttributeIdentifier attrId = getAttributeIdentifier();
    	return attrId.getRequiredFactPatterns(helper);
    }

    public boolean evaluate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException 
    {
    
    	ASTAttributeIdentifier attrId = getAttributeIdentifier();
    	// The attribute is calculated once and compared against each literal.
    	Object attrValue = attrId.calculate(tuple, logBuffer, helper);
    	
    	if (logBuffer != null)
    		logBuffer.append((m_negated ? " NOT " : "") + " IN ");
    	
    	int numChildren = jjtGetNumChildren();
	
    	boolean result = false;
    	// Non-literal children, such as the attribute, are skipped, and the loop stops at the
    	// first match.
    	for (int i=0; i<numChildren; i++) 
    	{
    		Node child = jjtGetChild(i);
		
    		if (child instanceof ASTLiteral) 
    		{
    			Object listValue = ((ASTLiteral)child).calculate(tuple, logBuffer, helper);
    			if (TypeUtils.compare(attrValue, listValue, "=")) 
    			{
    				// found the value in the list
    				result = true;
    				break;
    			} 
    			else
    			{ // They were not equal
    				if (logBuffer != null && i != 0)                     
    					logBuffer.append(",");
    			}
    		}
    	}
	
    	// E.g. x=2 against (1,2,3) matches the second literal and gives true, or false when
    	// negated; with no literals the result is false, or true when negated.
    	return m_negated ? !result : result;
    }

    // Allows to negate this ASTInList
    public void negate() 
    {
    	m_negated = !m_negated;
    }
    
    public boolean isNegated() 
    {
    	return m_negated;
    }
	
    public String toString()
    {
    	return toFullForm();
    }
    
    public void validate(IDomainVersion domainVersion) throws IntegrityException
    {
    	ASTAttributeIdentifier attr = getAttributeIdentifier();
    	
    	String attrPath = attr.getAttributePath();
    	// The attribute must be a dotted owner.attribute path.
    	if (attrPath.indexOf(".") == -1)
    		throw new IntegrityException("Invalid attribute " + attrPath + " in expression " + toFullForm());
			
		EntityAttribute ea = attr.getEntityAttribute();
		// Only a plain attribute can be matched against literals; a reference attribute is
		// rejected.
		if (ea == null || ea.isReference())
			throw new IntegrityException("Invalid attribute " + attrPath + " in expression " + toFullForm() + ". An attribute must not be a reference.");
		
		String attrType = BaseTypeConverter.getName(ea);
		
		Class literalClass = null;
		
		Collection literals = getLiterals();
		Iterator iter = literals.iterator();
		
		while (iter.hasNext())
		{
			ASTLiteral lit = (ASTLiteral)iter.next();
			
			// Null literals are left out of the type check, so (NULL, 1) is typed by 1.
			if (lit.isNullLiteral())
				continue;
			
			// The first non-null literal fixes the class, and later ones must match it exactly, so
			// (1, 2.5) fails as Integer against Double.
			if (literalClass == null)
				literalClass = lit.getTypeClass(null);
			else
			{
				if (literalClass.equals(lit.getTypeClass(null)) == false)
					throw new IntegrityException("Literals in expression " + toFullForm() + " have different types");
			}
		}
		
		// An empty list, or one with only null literals, is rejected.
		if (literalClass == null)
			throw new IntegrityException("No literals specified in expression " + toFullForm());
				
    	// Shortcut attributes skip the literal-to-attribute type match.
    	if (attrType.equals("Shortcut"))
    		return;
    	
		// Each literal class must go with its base type name; a class not listed here passes.
		if (literalClass.equals(String.class) && attrType.equals("Plain Text") == false ||
    		literalClass.equals(Integer.class) && attrType.equals("Number") == false || 
    		literalClass.equals(Double.class)  && attrType.equals("Number") == false || 
    		literalClass.equals(Float.class)   && attrType.equals("Number") == false ||
    		literalClass.equals(Boolean.class) && attrType.equals("Yes/No") == false ||
    		literalClass.equals(DateTimeHolder.class) && attrType.equals("Timestamp") == false ||
    		literalClass.equals(DateHolder.class) && attrType.equals("Date") == false ||
    		literalClass.equals(Duration.class)   && attrType.equals("Duration") == false)
    		throw new IntegrityException("Literals and attribute in expression " + toFullForm() + " have different types");
    }

	public Collection getAttributeIdentifiers()
	{
		Vector v = new Vector(1);
    	v.add(getAttributeIdentifier());
    	return v;
	}
	
    public Collection getChildPredicates()
    {
    	return null;
    }
    
	public TableForm toTableForm()
	{
		ASTAttributeIdentifier attrId = getAttributeIdentifier();
		Collection literals = getLiterals();
		
		// No literals give no table form.
		if (literals == null || literals.size() == 0)
			return null;
			
		StringBuffer buffer = new StringBuffer();
		
		if (m_negated)
			buffer.append("NOT (");
		
		// E.g. negated literals 1 and 2 give "NOT ((1 OR 2))", built from each literal's getChars
		// rather than its full form.
		buffer.append("(");
		
		int i = 0;
		Iterator iter = literals.iterator();
		while (iter.hasNext())
		{
			if (i != 0)
				buffer.append(" OR ");
			
			ASTLiteral lit = (ASTLiteral)iter.next();
			buffer.append(lit.getChars());
			i++;
		}
		
		buffer.append(")");
		
		if (m_negated)
			buffer.append(")");
		
		return new TableForm(attrId, buffer.toString());
	}
    
    public String toFullForm()
    {
    	ASTAttributeIdentifier attrId = getAttributeIdentifier();
    	StringBuffer output = new StringBuffer();
    	
    	// E.g. "NOT(x IN 1, 2)", with no space after NOT, unlike the aggregate node.
    	if (m_negated)
    		output.append("NOT(");
    	
    	output.append(attrId.toFullForm());
    	output.append(" IN ");
    	
    	Collection lits = getLiterals();
    	Iterator iter = lits.iterator();
    	
    	int i = 0;
    	while (iter.hasNext())
    	{
    		if (i != 0)
    			output.append(", ");
    		
    		ASTLiteral lit = (ASTLiteral)iter.next();
    		output.append(lit.toFullForm());
    		i++;
    	}
    	if (m_negated)
    		output.append(")");

    	return output.toString();
    }

    /**
     * Returns the first identifier child wherever it sits, or null when there is none.
     */
    public ASTAttributeIdentifier getAttributeIdentifier()
    {
    	int numChildren = jjtGetNumChildren();
		
    	for (int i = 0; i < numChildren; i++)
    	{
    		Node child = jjtGetChild(i);

    		if (child instanceof ASTAttributeIdentifier)
    			return (ASTAttributeIdentifier)child;
    	}

    	return null;
    }
	
    /**
     * Literals are returned in child order, which sets the order in every rendering.
     */
    public Collection getLiterals()
    {
    	Vector results = new Vector();
		int numChildren = jjtGetNumChildren();
		
		for (int i = 0; i < numChildren; i++)
    	{
    		Node child = jjtGetChild(i);

    		if (child instanceof ASTLiteral)
    			results.add(child);
    	}

    	return results;
    }
    
    public String toJavaScriptString()
	{
		ASTAttributeIdentifier attrId = getAttributeIdentifier();
		if (attrId == null)
			return null;
		
		Collection literals = getLiterals();
		if (literals == null || literals.size() == 0)
			return null;
		
		// If the attribute or any literal has no JavaScript form, the whole result is null.
		String idStr = attrId.toJavaScriptString();
		if (idStr == null)
			return null;
			
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("(");
		
		int i = 0;
		Iterator iter = literals.iterator();
		while (iter.hasNext())
		{
			ASTLiteral literal = (ASTLiteral)iter.next();
			
			// E.g. a with literals 1 and 2 gives "(a==1 || a==2)", or "(a!=1 && a!=2)" when
			// negated.
			if (i != 0)
				buffer.append(m_negated ? " && " : " || ");
			
			buffer.append(idStr);
			buffer.append(m_negated ? "!=" : "==");
			
			String litStr = literal.toJavaScriptString();
			if (litStr == null)
				return null;
						
			buffer.append(litStr);
			i++;
		}
		
		buffer.append(")");
		
		return buffer.toString();
	}

	public Collection toSimpleQueryConditions()
    {
    	return null;
    }
    
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		return getAttributeIdentifier().elementsRenamed(renamedElements, helper);
	}
	
	public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
	{
		// Within the try block each exit passes through endPredicate, to close the predicate
		// started here.
		sqlHelper.startPredicate();

		ASTAttributeIdentifier attrId = getAttributeIdentifier();
		
		Collection literals = getLiterals();
		if (literals == null || literals.size() == 0)
			return null;
			
		StringBuffer buffer = new StringBuffer();

		buffer.append("(");
		
		try
		{
			String attrIdStr = attrId.toSQL(sqlHelper);
			
			// A null attribute rendering ends the predicate with null; an empty rendering ends it
			// with an empty string.
			if (attrIdStr == null)
				return sqlHelper.endPredicate(null);
			
			if (attrIdStr.length() == 0)
				return sqlHelper.endPredicate("");
			
			int i = 0;
			Iterator iter = literals.iterator();
			while (iter.hasNext())
			{
				ASTLiteral literal = (ASTLiteral)iter.next();
				
				// E.g. column c with literals 1 and 2 gives "(c=1 OR c=2)", or "(c<>1 AND c<>2)"
				// when negated.
				if (i != 0)
					buffer.append(m_negated ? " AND " : " OR ");
				
				buffer.append(attrIdStr);
				buffer.append(m_negated ? "<>" : "=");
				
				String litStr = literal.toSQL(sqlHelper);
				if (litStr == null)
					return sqlHelper.endPredicate(null);
							
				buffer.append(litStr);
				i++;
			}
			
			buffer.append(")");
			
			return sqlHelper.endPredicate(buffer.toString());
		}
		catch (UnresolvedQueryException uqe)
		{
			// An unresolved query becomes "0=1", a predicate no row satisfies.
			return sqlHelper.endPredicate("0=1");
		}
	}
	
	public String toLDAP(ILDAPBuilderHelper helper) throws Exception
    {
		ASTAttributeIdentifier attrId = getAttributeIdentifier();
		Collection literals = getLiterals();
		
		if (literals == null || literals.size() == 0)
			return null;
		
		String attrStr = attrId.toLDAP(helper);
		StringBuffer buffer = new StringBuffer();
		// Builds an LDAP prefix OR, e.g. "|(a=1)(a=2)", or "!(|(a=1)(a=2))" when negated, with no
		// outer parentheses.
		buffer.append("|");

		Iterator iter = literals.iterator();
		while (iter.hasNext())
		{
			ASTLiteral literal = (ASTLiteral)iter.next();
			buffer.append("(");
			buffer.append(attrStr);
			buffer.append("=");
			buffer.append(literal.toLDAP(helper));
			buffer.append(")");
		}
		
		String s = buffer.toString();
		
		if (m_negated)
			s = "!(" + s + ")";
		
		return s;
		
    }
	
	public Collection getChildArithmeticNodes() 
	{
		// The attribute comes first, followed by the literals in child order.
		Vector results = new Vector();
		
		results.add(getAttributeIdentifier());
		Collection c = getLiterals();
		if (c != null)
			results.addAll(c);
		
    	return results;
	}
}

/*
 * Evaluates an "object IN list" predicate inside parsed rules, and can render it as text, SQL or a
 * fact pattern. Child 0 is the object identifier and child 1 the list identifier. When
 * m_loggedInUsers is set, the list is replaced by the ids of the logged-in users, so getList
 * returns null and every caller treats null as that mode. In list mode, getRequiredFactPatterns
 * and evaluate build the same InAggregateFactPattern from both identifiers, so the tuple handed to
 * evaluate holds facts for the pattern it looks up. Equality compares the toFullForm text.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.InAggregateFactPattern;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class ASTInAggregate extends SimpleNode implements IPredicateNode 
{
	/**
	 * Flipped by negate; it inverts every evaluate result and wraps the full form in "NOT ( ...
	 * )".
	 */
	private boolean m_negated;
	
	/**
	 * Adds " DYNAMIC " after the list in the full form and is passed on to the SQL builder.
	 */
	boolean m_resolveListFromDynamicValues;
	/**
	 * When set, child 1 is ignored and the object's id is checked against the logged-in user ids
	 * from the helper.
	 */
	boolean m_loggedInUsers;
	
	public ASTInAggregate(int id) 
	{
    	super(id);
	}
	
	public ASTInAggregate(RuleParser p, int id) 
	{
    	super(p, id);
	}
	
	/**
	 * Child order matters because getObject and getList read by index 0 and 1.
	 */
	public ASTInAggregate(int id, ASTAttributeIdentifier objId, ASTAttributeIdentifier listId)
	{
    	super(id);
    	
    	jjtAddChild(objId, 0);
    	jjtAddChild(listId, 1);
	}

	public ASTInAggregate(int id, String nameToQueryOn, String refOwnerName, String refOwnerAttrName)
	{
    	super(id);
    	
    	jjtAddChild(new ASTAttributeIdentifier(0, nameToQueryOn), 0);
		// Joins the owner and its attribute into a dotted path, e.g. "A" and "b" give "A.b", the
		// form validate demands of a list.
		jjtAddChild(new ASTAttributeIdentifier(0, refOwnerName + "." + refOwnerAttrName), 1);
	}

   	public Node deepCopy()
    {
    	ASTInAggregate copyNode = new ASTInAggregate(parser, id);
    	
    	copyMembers(copyNode);
    	// The flags are copied after copyMembers so the copy renders, compares and evaluates like
    	// this node.
    	copyNode.m_negated = m_negated;
    	copyNode.m_resolveListFromDynamicValues = m_resolveListFromDynamicValues;
    	copyNode.m_loggedInUsers = m_loggedInUsers;
    	
    	return copyNode;
    }
    
   	public boolean equals(Object o)
    {
    	if (!(o instanceof ASTInAggregate))
    		return false;
    	
    	ASTInAggregate that = (ASTInAggregate)o;
    	// Two nodes are equal when their rendered text matches, so flags that change the text
    	// (negation, DYNAMIC, logged-in mode) also change equality.
    	return this.toFullForm().equals(that.toFullForm());
    }
    
    public ASTAttributeIdentifier getObject()
    {
    	return (ASTAttributeIdentifier)jjtGetChild(0);
    }
    
    public ASTAttributeIdentifier getList()
    {
    	if (m_loggedInUsers)
    		return null;
    	
    	return (ASTAttributeIdentifier)jjtGetChild(1);
    }
    
    public void validate(IDomainVersion domainVersion) throws IntegrityException
    {
    	ASTAttributeIdentifier object = getObject();
    	ASTAttributeIdentifier list   = getList();
    	
    	// Logged-in mode has no list attribute to check.
    	if (list == null)
    		return;
    	
    	String listPath = list.getAttributePath();
    	// A list must be written as owner.attribute; a bare name cannot name a list.
    	if (listPath.indexOf(".") == -1)
    		throw new IntegrityException("Invalid representation of the list " + listPath + " in the expression " + toFullForm());
		
    	EntityAttribute listAttr = list.getEntityAttribute();
		if (listAttr == null || listAttr.isReference() == false)
			throw new IntegrityException("Invalid representation of the list " + listPath + " in the expression " + toFullForm() + 
											" The attribute must refer to a list");
			
    	String objectType = null;
    	String objPath = object.getAttributePath();
    	// A path without a dot is taken as a type name itself; a dotted path must be a reference
    	// attribute, and its referred type is used instead.
    	if (objPath.indexOf(".") == -1)
    		objectType = objPath;
    	else
    	{
    		EntityAttribute objAttr = object.getEntityAttribute();
    		if (objAttr == null || objAttr.isReference() == false)
    			throw new IntegrityException("Invalid representation of the object " + objPath + " in the expression " + toFullForm() + " The attribute must be a reference");
    		
    		objectType = objAttr.getReferredName();
    	}
    			
		// The object's type and the list's element type must be related in this domain version.
		if (new DomainVersionHelper(domainVersion).areRelated(objectType, listAttr.getReferredName()) == false)
			throw new IntegrityException("Incompatible types in the expression " + toFullForm() + ". Make sure that the object " + objPath + " and list " + listPath + " have compatible types.");
    }

    public HashSet getRequiredFactPatterns( INodeHelper helper ) 
    {
    	// Only the object's own facts are needed, since the list comes from the helper at
    	// evaluation time.
    	if (m_loggedInUsers)
    		return getObject().getRequiredFactPatterns(helper);
    	
    	HashSet result = new HashSet();    	
    	InAggregateFactPattern afp = getAggregateFactPattern(); 
    	// The pattern is null when either identifier yields no attribute pattern, and the result
    	// is then empty.
    	if (afp != null)
    		result.add(afp);
    	
    	return result;
    }	
    
    public boolean evaluate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException 
	{ 
    	// The pattern must match the one getRequiredFactPatterns reported, or the tuple holds no
    	// facts for it.
    	IFactPattern factPattern = m_loggedInUsers ? getObject().getAttributeFactPattern() : getAggregateFactPattern();
    	Collection facts = tuple.getFacts(factPattern);

    	if (facts == null || facts.size() == 0)
			throw new ParseException("Unable to find facts to evaluate expression " + toFullForm());
			
		// Only the first matching fact is read.
		Fact fact = (Fact)facts.iterator().next();
		Object factValue = fact.getValue();
	
		if (m_loggedInUsers)
		{
			if (factValue instanceof EntityIdAndName == false)
				throw new ParseException("Unable to find object to evaluate expression " + toFullForm());
			
			Long id = ((EntityIdAndName)factValue).m_id;
			Collection ids = helper.getLoggedInUserIds();
			
			boolean contains = ids.contains(id);
			return m_negated ? !contains : contains;
		}
		else
		{
			// The aggregate fact holds either a Boolean or a number; a number above zero means
			// contained. E.g. 3 gives true (false when negated); null, or a value convertLong
			// turns into null, counts as 0 and gives false (true when negated).
			if (factValue instanceof Boolean)
			{
				boolean result = ((Boolean)factValue).booleanValue();
				return m_negated ? !result : result;
			}
			else
			{
				Long l = TypeUtils.convertToLong(factValue);
				long result = l == null ? 0 : l.longValue();
				return m_negated ? result <= 0 : result > 0;
			}
		}
	}
    
    public void negate()
    { 
    	m_negated = !m_negated; 
    }

	public TableForm toTableForm()
	{
		// The table form carries no attribute, only the whole expression as text.
		return new TableForm(null, toFullForm());
	}
    
	public String toFullForm() 
	{		
		ASTAttributeIdentifier objId = getObject();
		ASTAttributeIdentifier list = getList();
		
		StringBuffer buffer = new StringBuffer();
		
		// E.g. a negated dynamic node over X and A.b renders "NOT (X IN A.b DYNAMIC )", with the
		// space before the closing parenthesis.
		if (m_negated)
			buffer.append("NOT (");
		
		buffer.append(objId.toFullForm());
		buffer.append(" IN ");
		
		if (list != null)
		{
			buffer.append(list.toFullForm());
			if (m_resolveListFromDynamicValues)
				buffer.append(" DYNAMIC ");
		}
		else
			buffer.append("LOGGED_IN_USERS");
		
		if (m_negated)
			buffer.append(")");
		
	    return buffer.toString();
	}
    
    public String toString() 
    {
		ASTAttributeIdentifier objId = getObject();
		ASTAttributeIdentifier list = getList();
    	
    	// Unlike toFullForm, this leaves out negation and DYNAMIC.
    	return new String(objId.toString() + " IN " + (list == null ? "LOGGED_IN_USERS" : list.toString()));
    }
 
    public Collection getAttributeIdentifiers() 
    {
		ASTAttributeIdentifier objId = getObject();
		ASTAttributeIdentifier list = getList();
		
		Vector results = new Vector(2);
    	results.add(objId);
    	
    	if (list != null)
    		results.add(list);
    	
    	return results;
    }
 
    public Collection getChildPredicates() 
    {
    	return null;
    }
    
    public Collection toSimpleQueryConditions() 
    {
    	return null;
    }
 
    public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
    {
    	// Both identifiers are always processed, with no short circuit, and the result is true if
    	// either changed.
    	boolean changed = false;
    	
		ASTAttributeIdentifier objId = getObject();
		if (objId.elementsRenamed(renamedElements, helper))
			changed = true;
		
		ASTAttributeIdentifier list = getList();
		if (list != null)
		{
	    	if (list.elementsRenamed(renamedElements, helper))
		    	changed = true;
		}
		
    	return changed;
    }
    
	public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
	{
		ASTAttributeIdentifier objId = getObject();
		ASTAttributeIdentifier list = getList();

		// In logged-in mode the list passed here is null.
		return sqlHelper.getInExpression(objId, list, m_resolveListFromDynamicValues,  m_negated);
	}
	
    public String toLDAP(ILDAPBuilderHelper helper) throws Exception
    {
    	throw new UnsupportedSQLElementException(toString());
    }

	public Collection getChildArithmeticNodes() 
	{
		// The list comes before the object here, the reverse of getAttributeIdentifiers.
		Vector results = new Vector(2);
		
		ASTAttributeIdentifier objId = getObject();
		ASTAttributeIdentifier list = getList();
		
		if (list != null)
	    	results.add(list);
    	
    	results.add(objId);

    	return results;
	}
	
	public boolean resolveListFromDynamicValies()
	{
		return m_resolveListFromDynamicValues;
	}
	public void setResolveListFromDynamicValues(boolean v)
	{
		m_resolveListFromDynamicValues = v;
	}
	
	private InAggregateFactPattern getAggregateFactPattern()
	{
		ASTAttributeIdentifier objId = getObject();
		ASTAttributeIdentifier list = getList();
		
		AttributeFactPattern listPattern = list != null ? list.getAttributeFactPattern() : null;
		AttributeFactPattern objPattern = objId.getAttributeFactPattern();
		
		// This returns null unless both patterns exist, including in logged-in mode, where list is
		// null.
		return listPattern != null && objPattern != null ? new InAggregateFactPattern(listPattern, objPattern) : null;
	}
	
}

/*
 * Models a "was changed" test on one attribute in a parsed rule tree: child 0 is the attribute
 * identifier, and an optional arithmetic child gives the value it must have changed to. Evaluation
 * and translation take one of two routes. When the attribute resolves to a reference list, the
 * answer is read from a fact matched by a ReferenceListChangePattern. Otherwise the node builds
 * and caches a WAS_CHANGED or WAS_CHANGED_TO system-function node and delegates to it. The
 * negation flag wraps both results and text, and any rename that changes something clears the
 * cached node so it is rebuilt.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.ObjectChangePattern;
import com.quarevan.shared.rete.ReferenceListChangePattern;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class ASTHasChangedExpr extends SimpleNode implements IPredicateNode {
    
    private boolean m_negated;		
    /**
     * Lazily built function node that stands in for this expression when it is not a list change;
     * null until first needed and again after a rename.
     */
    private IArithmeticNode m_equivalentNode;			
    /**
     * One of the four constants below; it picks the wording in toFullForm and is passed into the
     * list-change pattern, defaulting to SIMPLE_CHANGE (0).
     */
    int m_type;
    public static final int SIMPLE_CHANGE = 0;
    public static final int LIST_INCREASED = 1;
    public static final int LIST_REDUCED = 2;
    public static final int LIST_ELEMENT_CHANGED = 3;
    
    /**
     * Path of the list element that was added, removed or changed; when null, the text forms
     * describe a plain attribute change.
     */
    String m_elementId;

    public ASTHasChangedExpr(int i) 
    {
        super(i);
    }
    public ASTHasChangedExpr(int i, ASTAttributeIdentifier attrId) 
    {
        super(i);
        // The identifier must sit at slot 0, because getAttributeIdentifier reads only that slot.
        jjtAddChild(attrId, 0);
    }

    public ASTHasChangedExpr(int i, ASTAttributeIdentifier attrId, IArithmeticNode arNode) 
    {
        super(i);
        jjtAddChild(attrId, 0);
        // getExpression finds this child by its type rather than its slot.
        jjtAddChild((SimpleNode)arNode, 1);
    }

    public ASTHasChangedExpr(RuleParser p, int i) 
    {
        super(p, i);
    }

    public boolean isNegated()
    {
        return m_negated;
    }

    public Node deepCopy()
    {
        ASTHasChangedExpr copyNode = new ASTHasChangedExpr(parser, id);
        copyMembers(copyNode);
        
        copyNode.m_negated = m_negated;
        // The cached node is shared rather than copied; a rename on the copy only nulls the copy's
        // own reference, so the original keeps its cache.
        copyNode.m_equivalentNode = m_equivalentNode;
        copyNode.m_type = m_type;
        copyNode.m_elementId = m_elementId;
        
        return copyNode;
    }

    public boolean equals(Object obj)
    {
        if(!(obj instanceof ASTHasChangedExpr))
            return false;
            
        ASTHasChangedExpr that = (ASTHasChangedExpr)obj;

        // Equality rests on the rendered text, so the attribute, expression, negation and list
        // wording must all match.
        return toFullForm().equals(that.toFullForm());     
    }


    public ASTAttributeIdentifier getAttributeIdentifier()
    {
        return (ASTAttributeIdentifier)jjtGetChild(0);
    }

    public IArithmeticNode getExpression()
    {
        // Returns the first child that is an arithmetic node other than the identifier, or null
        // when the identifier is the only child.
        int numChildren = jjtGetNumChildren();
        
        for(int i = 0 ; i < numChildren ; i++)
        {
            Node child = jjtGetChild(i);
            if(!(child instanceof ASTAttributeIdentifier))
            {
                if(child instanceof IArithmeticNode)
                    return (IArithmeticNode)child;
            }

        }
        return null;        
    }
    
    
    /** Validate the integrity of the expression and the values of the leaf-nodes */
    public void validate(IDomainVersion domain)
    throws IntegrityException
    {
        IArithmeticNode expr = getExpression();
        // If we have just a NOT(WAS_CHANGED(Contact.Attributes.Name)) or simular *without* an expression, it's valid
        if(expr != null)
        {
            ASTAttributeIdentifier attrId = getAttributeIdentifier();
            AttributeFactPattern afp = attrId.getAttributeFactPattern();
            // A missing pattern means the identifier has not yet been resolved against the domain.
            if(afp == null)
                throw new IntegrityException("Internal error - semantic analysis of the expression " + toFullForm() + " has not been performed");
            String attrName = afp.getAttributeName();
            
            // A pattern without an attribute name points at a reference or object, which cannot be
            // compared with a value.
            if(attrName == null)
                throw new IntegrityException("Invalid attribute in expression " + toFullForm() + ". The attribute must not be a reference or an object."); 
        }         
    } 
    
    public boolean evaluate(FactsTuple ft, StringBuffer report, INodeHelper helper) 
    throws ParseException
    {
    	Boolean result = null;
        // If this is a list change expression, determine the corresponding fact
        ReferenceListChangePattern rlp = getListChangePattern();
        if(rlp != null)
        {	
        	// Only the first matching fact is read, and its value must be a Boolean; no fact at
        	// all is reported as a ParseException.
        	Collection facts = ft.getFacts(rlp); 
        	if(facts == null || facts.size() == 0)
        		throw new ParseException("Unable to determine value for " + toFullForm()); 
        	
        	Fact factValue = (Fact)facts.iterator().next();
        	result = ((Boolean)factValue.getValue());
        }
        else
        {
            // Builds the function node on first use and reuses it afterwards.
            determineEquivalentNode();
        	result = (Boolean)m_equivalentNode.calculate(ft, report, helper);        	
        }
        if(result== null)
            throw new ParseException("Unable to determine value for " + toFullForm()); 
        
        // For example, a raw result of true with m_negated set returns false.
        return m_negated ? !result.booleanValue() : result.booleanValue();
    }


    public HashSet getRequiredFactPatterns(INodeHelper helper)
    {
        // Order matters: the list pattern wins, then the object pattern, and only then the
        // function node's own patterns.
        ReferenceListChangePattern rlp = getListChangePattern();
        if(rlp != null)
        {
            HashSet hs = new HashSet();
            hs.add(rlp);
            return hs; 
        }
        ObjectChangePattern ocp = getObjectChangePattern();
        if(ocp != null)
        {
            HashSet hs = new HashSet();
            hs.add(ocp);
            return hs; 
        }
        
        determineEquivalentNode();
        return m_equivalentNode.getRequiredFactPatterns(helper);
    }

    public void negate()
    {
        // A toggle, so negating twice restores the original sense.
        m_negated = !m_negated;
    }
    
    public int getType()
    {
        return m_type;
    }
    
    public String getAddedOrRemovedOrChangedAttributePath()
    {
        return m_elementId;
    }


    public TableForm toTableForm()
    {
        // A negated or list-element form cannot be split into attribute and condition columns, so
        // the whole text goes into the condition with no attribute.
        if(m_negated)
            return new TableForm(null, toFullForm());

        StringBuffer buffer = new StringBuffer();
        IArithmeticNode expr = getExpression();       
        if(expr == null)
        {
            if(m_elementId != null)
                return new TableForm(null, toFullForm());
            else
                buffer.append(" WAS CHANGED ");
        }
        else
        {
            buffer.append(" WAS CHANGED TO " + expr.toFullForm());
        }
        return new TableForm(getAttributeIdentifier(), buffer.toString());
    }

    public String toFullForm()
    {
        StringBuffer buffer = new StringBuffer();
        if(m_negated)
            buffer.append("NOT(");
        
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        IArithmeticNode expr = getExpression();
        if(expr == null)
        {
        
            if(m_elementId != null)
            {
                // For example, element "Phone" with LIST_REDUCED on an attribute that renders as
                // "Contact.Phones" gives "Phone WAS REMOVED FROM Contact.Phones".
                if(m_type == LIST_REDUCED)
                    buffer.append(m_elementId + " WAS REMOVED FROM " + attrId.toFullForm());
                else if(m_type == LIST_INCREASED)
                    buffer.append(m_elementId + " WAS ADDED TO " + attrId.toFullForm());
                else if(m_type == LIST_ELEMENT_CHANGED)
                    buffer.append(m_elementId + " FROM " + attrId.toFullForm() + " WAS CHANGED ");
                else
                    buffer.append(attrId.toFullForm() + " WAS CHANGED ");
            }
            else
            {
                buffer.append(attrId.toFullForm() + " WAS CHANGED ");
            }
        }
        else
        {
            buffer.append(attrId.toFullForm() + " WAS CHANGED TO " + expr.toFullForm());
        }
        if(m_negated)
          buffer.append(")");
        return buffer.toString();
         
    }

    public Collection getAttributeIdentifiers()
    {
        Vector results = new Vector();
        results.add(getAttributeIdentifier());
        
        IArithmeticNode expr = getExpression();
        if(expr != null)
        {
            Collection c = expr.getAttributeIdentifiers();
            if(c != null)
                results.addAll(c);
        }
        return results;         
    }
    
    public String toJavaScriptString()
    {
    	// A null result tells callers that list changes have no JavaScript form.
    	if(getListChangePattern() != null)
    		return null;
    	
        determineEquivalentNode();
        return ((SimpleNode)m_equivalentNode).toJavaScriptString();           
    }

    public Collection getChildPredicates()
    {
        return null;
    }
    

    public String toSQL(ISQLBuilderHelper sqlHelper) 
    throws Exception
    {
    	if(getListChangePattern() != null)
          throw new UnsupportedSQLElementException(toFullForm());
    	
        // startPredicate must run before the function node emits its SQL, and endPredicate wraps
        // that output.
        sqlHelper.startPredicate();
        
        determineEquivalentNode();
        return sqlHelper.endPredicate(m_equivalentNode.toSQL(sqlHelper));
    } 

    public Collection toSimpleQueryConditions()
    {
      return null;
    }

    public Collection getChildArithmeticNodes()
    {
        Vector results = new Vector ();
        // The identifier comes first, then the expression itself, then the expression's
        // descendants.
        results.add(getAttributeIdentifier());
        
        IArithmeticNode expr = getExpression();
        if(expr != null)
        {
            results.add(expr);
            
            Collection c = expr.getChildArithmeticNodes();
            if(c != null)
                results.addAll(c);
        }
        return results;
    }
    
    public boolean elementsRenamed(RenamedElements renamedElements,
            INodeChangeHelper helper)
    {
	    boolean changed = false;
	    if(getAttributeIdentifier().elementsRenamed(renamedElements, helper))
	        changed = true;
	    IArithmeticNode expr = getExpression();
	    if(expr != null)
	    {
	        if(expr.elementsRenamed(renamedElements, helper))
	            changed = true;
	    }
	    
        if(m_elementId != null)
        {
            // A non-null result from the helper is the renamed path; null means the element path
            // was not affected.
            String newPath = helper.checkAttributePath(m_elementId, renamedElements);
            if(newPath != null)
            {
                m_elementId = newPath;
                changed = true;
            }
        }
        // Dropping the cache makes determineEquivalentNode rebuild the function node from the
        // renamed children.
        if(changed)
            m_equivalentNode = null;
        return changed;
    }
    
    
    public ReferenceListChangePattern getListChangePattern()
    {
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        AttributeFactPattern afp = attrId.getAttributeFactPattern();
        
        // A pattern with no attribute name means a reference. Under SIMPLE_CHANGE it counts as a
        // list only if the entity attribute is an array; the three list types always yield a list
        // pattern.
        if(afp != null && afp.getAttributeName() == null)
        {
            if(m_type == SIMPLE_CHANGE)
            {
                EntityAttribute ea = attrId.getEntityAttribute();
                if(ea == null || !(ea.isArray()))
                    return null;
            }

            
            ReferenceListChangePattern ret = new ReferenceListChangePattern(afp.getParameterKey(),
                    m_type);
            return ret;
        }
        return null;
    }
    
    private ObjectChangePattern getObjectChangePattern()
    {
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        IArithmeticNode expr = getExpression();
        
        // indexOf(".") <= 0 admits a path with no dot (-1) or one starting with a dot (0). For
        // example, "Contact" with no expression qualifies, but "Contact.Name" does not.
        if(expr == null && attrId != null && attrId.getAttributePath().indexOf(".") <= 0)
        {
            AttributeFactPattern afp = attrId.getAttributeFactPattern();
            if(afp == null)
                return null;
            
            return new ObjectChangePattern(afp.getParameterKey());
        }
        return null;
    }    

    public String toLDAP(ILDAPBuilderHelper helper)
    throws Exception
    {
        // Always throws, because this predicate has no LDAP form.
        throw new UnsupportedSQLElementException(toString());
    }

    
    private void determineEquivalentNode()
    {
    	// Built once and cached until a rename clears it, after which it is rebuilt.
    	if(m_equivalentNode!= null)
    		return;
    	
        ASTAttributeIdentifier attrId = getAttributeIdentifier();
        IArithmeticNode expr = getExpression();
        
        ASTSystemFunction funcNode = new ASTSystemFunction(0);
        // Children are deep-copied so the function node does not share nodes with this tree.
        funcNode.jjtAddChild(attrId.deepCopy(), 0);
        if(expr == null)
        {
        	// The function name depends only on whether a target expression exists.
        	funcNode.m_functionName = "WAS_CHANGED";
        }
        else
        {
        	funcNode.m_functionName = "WAS_CHANGED_TO";
            funcNode.jjtAddChild(((SimpleNode)expr).deepCopy(), 1);
        }
        
        m_equivalentNode = funcNode;
    }

}

/*
 * Represents a reserved word in a rule or table-cell expression, either a report counter, a
 * zero-argument library function or a special word written in braces. Its value is not computed
 * here: calculate and toSQL hand the node to a helper, and getTypeClass resolves the type from the
 * word's kind. The node has no children, so the tree-walking methods return null or false.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;

public class ASTReservedWord extends SimpleNode implements IArithmeticNode
{
    /**
     * Word as written; getReservedWord strips apostrophes from it.
     */
    String m_name;
	/**
	 * Marks the brace form "{name}", which is always typed as String.
	 */
	public boolean m_isSpecial;

    public ASTReservedWord(int id)
    {
      super(id);
    }

    public ASTReservedWord(RuleParser p, int id)
    {
      super(p, id);
    }
	  
	public ASTReservedWord(TableCellParser p, int id)
	{
	    super(p, id);
	}
	
    public boolean equals(Object o)
    {
        if (!(o instanceof ASTReservedWord))
            return(false);
        
        ASTReservedWord that = (ASTReservedWord)o;
        // Only the word is compared; the special flag is ignored, so "{X}" and "X" compare equal.
        return(m_name.equals(that.m_name));
    }
    
    public Node deepCopy()
    {
        ASTReservedWord copyNode = new ASTReservedWord(parser, id);
        copyMembers(copyNode);
        copyNode.m_name = m_name;
        copyNode.m_isSpecial = m_isSpecial;
        return(copyNode);
    }

	public String getReservedWord()
	{
        return(Utils.stripApostrophe(m_name));
	}

	// --== IArithmeticNode implementation ==--
    
    public HashSet getRequiredFactPatterns(INodeHelper helper)
    {
        // no fact pattern required
        return null;
    }
    
    public Object calculate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException
    {
        // Reserved words have no value of their own, so without a helper evaluation cannot
        // proceed.
        if (helper == null)
              throw new ParseException("Unable to resolve value for reserved word "+m_name);
        
        return(helper.calculate(this, tuple, logBuffer));
    }
    
    public Collection getAttributeIdentifiers()
    {
        return null;
    }
    
    public void validate(IDomainVersion domainVersion) throws IntegrityException
    {
    }

	public String toString()
	{
		return(m_name);
	}

    public String toTableForm()
    {
        return(toFullForm());
    }

    public String toFullForm()
    {
        // Special words are written back with their braces, e.g. "{NAME}", so the text can be
        // parsed to the same node.
        return(m_isSpecial ? "{"+m_name+"}" : m_name);
    }

    /**
     * Converts this reserved word to SQL string
     * @param sqlHelper SQL Builder helper
     * @throws Exception
     */
    public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
    {
        // SQL for a reserved word comes entirely from the builder helper, which treats it like a
        // function.
        return sqlHelper.resolveFunction(this);
    }

    /**
     * Converts this reserved word to LDAP string
     * @param helper ILDAPBuilderHelper
     * @return String
     * @throws Exception
     */
    public String toLDAP(ILDAPBuilderHelper helper) throws Exception
    {
        throw new UnsupportedSQLElementException(toFullForm());
    }

    // --== IArithmeticNode implementation ==--
    public Class getTypeClass(INodeHelper helper)
    {
        // Type is chosen in order: special words are String, report counters are Integer, and
        // anything else is looked up as a library function with zero arguments, giving null if no
        // library handles it.
        if (m_isSpecial)
            return(String.class);
        
        if (isReportExpression())
            return Integer.class;
        
        IFunctionLibrary handler = helper.getFunctionHandler(m_name, 0);
        if (handler == null)
            return(null);
        
        return(handler.getTypeClass(m_name, null));
    }
    
	public boolean isSpecialReserved()
	{
		return(m_isSpecial);
	}
    
    /** 
     * Returns SimpleNodes representing child Arithmetic nodes
     */
    public Collection getChildArithmeticNodes()
    {
        return null;
    }
    
    public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		return false;
	}
    
    /** 
     * Returns SimpleNodes representing child predicate nodes
     */
    public Collection getChildPredicates()
    {
        return null;
    }
    
    public boolean isReportExpression()
    {
    	// Names are matched case-insensitively, so "page_number" counts as a report counter just
    	// like "PAGE_NUMBER".
    	if ((   m_name.equalsIgnoreCase("ELEMENT_COUNTER") ||
    			m_name.equalsIgnoreCase("ELEMENT_COUNT") ||
    			m_name.equalsIgnoreCase("NUMBER_OF_PAGES") ||
    			m_name.equalsIgnoreCase("NESTING_LEVEL") ||
    			m_name.equalsIgnoreCase("PAGE_NUMBER")))
    		return true;
    	
    	return false;
    }
}

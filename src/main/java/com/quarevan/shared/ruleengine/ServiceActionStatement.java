/*
 * Holds one parsed service action of a rule: the service name, the provider key, the parameters,
 * the owning rule and the parse node. The type of the parse node decides most behaviour. For an
 * ASTEngineServiceActionStatement, queries, loop context, stored-procedure details and fact
 * patterns come from that node. For any other node those accessors give null (or -1), and fact
 * patterns come from the parameters. getServiceType and getEngineMethodName map the service name,
 * ignoring case, to an execution category and an engine method name.
 */
package com.quarevan.shared.ruleengine;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.ruleparser.ASTEngineServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTId;
import com.quarevan.shared.ruleparser.ASTServiceActionStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.SimpleNode;
import com.quarevan.shared.ruleparser.TableForm;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class ServiceActionStatement implements IActionStatement, Serializable
{
    // Shared
    private ObjectFactParamKey  m_serviceProvider;
    /**
     * Parameters may be IArithmeticNode expressions or ObjectFactParamKey references; other kinds
     * are kept but add no fact patterns, and their order matters to equals.
     */
    private Collection          m_params;
    private String              m_serviceName;
    /**
     * The rule-string and rule-name accessors read through this rule, so they need it to be
     * non-null.
     */
    private Rule                m_rule;
    // Engine
    private ASTServiceActionStatement m_actionNode;
    
    //Service Types
    public static final int EXECUTION_ENGINE = 0;
    /**
     * Returned for a CREATE whose engine node reports an entity loop.
     */
    public static final int EXECUTION_ENGINE_LOOP = 1;
    public static final int UI_ENGINE = 2;
    /**
     * Returned whenever the parse node is not an engine service node, before the name is looked
     * at.
     */
    public static final int UNRECOGNIZED = 3;  //Not a declared engine service
	
	public ServiceActionStatement(String serviceName, ObjectFactParamKey serviceProvider, Collection params, Rule rule, ASTServiceActionStatement actionNode)
	{
        m_serviceProvider = serviceProvider;
        m_serviceName = serviceName;        
        m_params = params;
        m_rule = rule;
        m_actionNode = actionNode;
	}	
	
    /**
     * Parameters are compared pairwise in iteration order, so the same parameters in a different
     * order make two statements unequal. A null parameter collection equals only another null
     * collection.
     */
    public boolean equals(Object obj) 
    {
        if (!(obj instanceof ServiceActionStatement)) 
        {
        	return false;
        }
        
        ServiceActionStatement that = (ServiceActionStatement)obj;

        if (!m_serviceName.equals(that.m_serviceName))
        	return false;
        if ((m_serviceProvider == null && that.m_serviceProvider != null) || (m_serviceProvider != null && !m_serviceProvider.equals(that.m_serviceProvider)))
        	return false;
        if (m_params == null)
            return that.m_params == null;
        if (that.m_params == null || m_params.size() != that.m_params.size())
        	return false;
        Iterator thatIter = that.m_params.iterator();
        Iterator thisIter = m_params.iterator();        
        while (thisIter.hasNext())
        {
        	Object thisParam = thisIter.next();
        	Object thatParam = thatIter.next();
        	if (!thisParam.equals(thatParam))
        		return false;
        }
        return true;
    }

    public int hashCode()
    {
        // The parameters are left out: the parse nodes among them have no hash code of their own.
        int hash = m_serviceName == null ? 0 : m_serviceName.hashCode();
        return 31 * hash + (m_serviceProvider == null ? 0 : m_serviceProvider.hashCode());
    }

    public String getServiceName()
    {
        return m_serviceName;
    }
    
    /**
     * Checks run in order and the first match wins. Example: an engine node named "edit" matches
     * the UI list ignoring case and gives UI_ENGINE. A "FIND" whose query has prompt names also
     * gives UI_ENGINE. A "DELETE" matches nothing and gives EXECUTION_ENGINE.
     */
    public int getServiceType(IDomainVersion domainVersion)
    {
    	//if it not an engine service then return unrecognized
    	if (!isSystemService())
    		return UNRECOGNIZED;
    	
    	//if it is an in-line service rule.
    	else if (m_serviceName.equalsIgnoreCase("ENTER NEW") || m_serviceName.equalsIgnoreCase("EDIT") 
    			|| m_serviceName.equalsIgnoreCase("VIEW") || m_serviceName.equalsIgnoreCase("DISPLAY") 
    			|| m_serviceName.equalsIgnoreCase("PICK") || m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT")  
    			|| m_serviceName.equalsIgnoreCase("DOWNLOAD DOCUMENT") || m_serviceName.equalsIgnoreCase("DISPLAY PERSPECTIVE") 
    			|| m_serviceName.equalsIgnoreCase("DISPLAY LAYOUT") || m_serviceName.equalsIgnoreCase("PRINT FORM") 
    			|| m_serviceName.equalsIgnoreCase("SAVE SCREEN") || m_serviceName.equalsIgnoreCase("CLOSE TAB")
    			|| m_serviceName.equalsIgnoreCase("MOBILE CAMERA SNAP INTO") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA GET INTO") 
    			|| m_serviceName.equalsIgnoreCase("MOBILE GET LOCATION INTO") || m_serviceName.equalsIgnoreCase("MOBILE START LOCATION WATCH INTO") 
    			|| m_serviceName.equalsIgnoreCase("MOBILE STOP LOCATION WATCH FROM") || m_serviceName.equalsIgnoreCase("MOBILE SUBSCRIBE") 
    			|| m_serviceName.equalsIgnoreCase("EXEC_SCRIPT") || m_serviceName.equalsIgnoreCase("DISPLAY URL") 
    			|| m_serviceName.equalsIgnoreCase("DISPLAY MESSAGE")|| m_serviceName.equalsIgnoreCase("DISPLAY QUESTION"))
    	{
    		return UI_ENGINE;
    	}
    	//if it an entity rule used to execute in the data engine loop.
    	else if (m_serviceName.equalsIgnoreCase("CREATE") && ((ASTEngineServiceActionStatement)m_actionNode).isCreateEntityLoop())
    	{
    		return EXECUTION_ENGINE_LOOP;
    	}
    	//To determine if it is .find with a prompt name.
    	else if (m_serviceName.equalsIgnoreCase("FIND") && (m_actionNode instanceof ASTEngineServiceActionStatement))
    	{
    		Query q = null;
			// The query may already be a Query or may be a name. A name is looked up only when
			// domainVersion is given; otherwise q stays null and the FIND falls through to
			// EXECUTION_ENGINE.
			Object o = ((ASTEngineServiceActionStatement)m_actionNode).getQuery();    			
			if (o instanceof Query)
			{
				q = (Query)o;
			}
			else if (o instanceof String && domainVersion != null)
			{
				q = domainVersion.getQuery((String)o);
			}
			
			// A query with prompt names or form info needs the user, so the FIND is sent to the UI
			// engine; without either it runs in the execution engine.
			if (q != null) {
				if (q.hasPromptNames()) {
					return UI_ENGINE;
				}
				else if (q.getFormInfo() != null) {
					return UI_ENGINE;
				}
			}
    	}
    	
    	return EXECUTION_ENGINE;
    }
    
    public boolean isAsynchronous()
    {    	
    	return m_actionNode.m_asynchronous;
    }
    
    /**
     * Non-engine nodes and names with no mapping give null, so callers must handle a null method
     * name.
     */
    public String getEngineMethodName(IDomainVersion domainVersion)	
    {
        if (!isSystemService())
            return null;
        if (m_serviceName.equalsIgnoreCase("CREATE"))
        {
            ASTEngineServiceActionStatement node = (ASTEngineServiceActionStatement)m_actionNode;
            Collection names = node.getEntityOrNotificationNames();
            // A CREATE with no entity or notification names falls through to the final null.
            if (names != null && names.size() != 0)
            {
                // Only the first name decides. If domainVersion knows it as an entity, this is an
                // entity create, skipping validation when the node says so; otherwise it is
                // treated as a notification.
                String objName = (String) names.iterator().next();
                if (domainVersion.getEntityDefinition(objName) != null)
                	return node.noValidation() ? "createEntityIgnoreErrors" : "createEntity";
                else
                    return "createNotification";
            }
        }
        else if (m_serviceName.equalsIgnoreCase("DELETE"))
        {
            return "deleteObject";
        }
        else if (m_serviceName.equalsIgnoreCase("RESUME"))
        {
            return "resumeProcess";
        }
        else if (m_serviceName.equalsIgnoreCase("IMPORT"))
        {
            return "importData";
        }
        else if (m_serviceName.equalsIgnoreCase("IMPORT RELATIONSHIPS OF"))
        {
            return "importRelationships";
        }
        else if (m_serviceName.equalsIgnoreCase("UPDATE"))
        {
            return "executeEntityRules";
        }
        return null;
    }
	
	public ObjectFactParamKey getServiceProvider()
	{
		return m_serviceProvider;
	}
	
    public Collection getParameters()
    {
        return m_params;
    }
    
    public String getRuleString()
    {
    	return m_rule.getRuleStringWitoutComments();
    }

    public String getRuleName() 
    {
    	return m_rule.getName();
    }
    
    public Rule getRule()
    {
        return m_rule;
    }
    
    /**
     * Engine nodes report their own dependencies. Other services depend on the facts their
     * parameters read, and null means there are none.
     */
    public HashSet getDependentFactPatterns(INodeHelper helper)
    {
    	if (isSystemService())
        {
    		return ((ASTEngineServiceActionStatement)m_actionNode).getDependentFactPatterns(helper);
        }
    	else
    	{
    		//else UI service
    		return getParamPatterns(helper);
    	}
    }
    
    /**
     * For non-engine services the provider key is added as an attribute pattern with no further
     * qualifiers, so changes to the provider also count. The result is still null when there are
     * no parameter patterns and no provider.
     */
    public HashSet getFactPatternsForCalcs(INodeHelper helper)
    {
    	if (isSystemService())
        {
    		return ((ASTEngineServiceActionStatement)m_actionNode).getFactPatternsForCalcs(helper);
        }
    	else
    	{
            //else UI service
            HashSet set = getParamPatterns(helper);
            if (m_serviceProvider != null)
            {
                AttributeFactPattern afp = new AttributeFactPattern(m_serviceProvider, null, null);
                // getParamPatterns gives null rather than an empty set, so a set must be made
                // before the provider pattern can be added.
                if (set == null)
                    set = new HashSet();
                set.add(afp);
            }
            return set;
    	}
    }

    /**
     * Arithmetic parameters add the patterns they require, and each object key adds one attribute
     * pattern with null qualifiers. Because patterns is a HashSet, a pattern reached through two
     * parameters is kept once.
     */
    private HashSet getParamPatterns(INodeHelper helper)
    {
        HashSet patterns = new HashSet();
        if (m_params != null)
        {
            // Add in patterns from each parameter
            Iterator iter = m_params.iterator();
            while (iter.hasNext())
            {
                Object param = iter.next();
                if (param instanceof IArithmeticNode)
                {
                    HashSet set = ((IArithmeticNode)param).getRequiredFactPatterns(helper);
                    if (set != null)
                        patterns.addAll(set);
                }
                else if (param instanceof ObjectFactParamKey)
                {
                    patterns.add(new AttributeFactPattern((ObjectFactParamKey)param, null, null));
                }    
            }
        }
        // An empty result is turned into null, which both callers treat as no dependencies.
        return patterns.size() == 0 ? null : patterns;            
    }

    
    public String toString()
    {
    	return toFullForm();
    }
    
    public TableForm toTableForm()
    {
    	return m_actionNode.toTableForm();
    }

    public String toFullForm()
    {
    	return m_actionNode.toFullForm();
    }
    
    public SimpleNode getActionNode()
    {
    	return m_actionNode;
    }

    public Collection getAttributeIdentifiers()
    {
    	return m_actionNode.getAttributeIdentifiers();
    }

    public Object getQuery()
    {
    	if (!isSystemService())
    		return null;
    	return ((ASTEngineServiceActionStatement)m_actionNode).getQuery();
    }

    public Object getLoopContext()
    {
       	if (!isSystemService())
    		return null;
		return ((ASTEngineServiceActionStatement)m_actionNode).getLoopContext();
    }

	public Vector getInitialisationAttributes() 
	{
		if (!isSystemService())
    		return null;
		return ((ASTEngineServiceActionStatement)m_actionNode).getInitialisationAttributes();
	}

	public String getSPName() 
	{
		if (!isSystemService())
    		return null;
		return ((ASTEngineServiceActionStatement)m_actionNode).getSPName();
	}

	public String getSPEnvironment() 
	{
		if (!isSystemService())
    		return null;
		return ((ASTEngineServiceActionStatement)m_actionNode).getSPEnvironment();
	}

	public Vector getSPParameters() 
	{
		if (!isSystemService())
    		return null;
		return ((ASTEngineServiceActionStatement)m_actionNode).getSPParameters();
	}

	public Vector getSPValues() 
	{
		if (!isSystemService())
    		return null;
		return ((ASTEngineServiceActionStatement)m_actionNode).getSPValues();
	}

	public String getReturnEntityName()
	{
		if (!isSystemService())
    		return null;	
		ASTId id = ((ASTEngineServiceActionStatement)m_actionNode).getReturnEntityName();
		return id == null ? null : id.name;
	}

	/**
	 * -1 marks a service that is not an engine service, which has no query span.
	 */
	public int getQuerySpan()
	{
		if (!isSystemService())
    		return -1;
		return ((ASTEngineServiceActionStatement)m_actionNode).getQuerySpan();
	}
	
    /**
     * Only the node type counts, not the service name. Each cast of m_actionNode to the engine
     * node type follows this check or an equal instanceof test.
     */
    private boolean isSystemService()
    {
        return (m_actionNode instanceof ASTEngineServiceActionStatement);
    }
}

/*
 * Base class for function libraries that renders function calls to SQL and resolves a function's
 * single attribute argument to a fact. toSQL turns each argument node into SQL text and passes the
 * list to the database interface. getAttributeFact is the shared first step for getObjectType and
 * getAttributeInfo. It takes the first parameter's attribute pattern and looks up exactly one
 * matching fact in the tuple. Those two methods then derive a type name, or an AttributeInfo built
 * from the fact's parameter key and value.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.rete.ParamKeyValuePair;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.UnsupportedSQLElementException;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Base class for all functions libraries. Provides some helper functions used by all or some libraries.
 */
public abstract class AbstractFunctionLibrary
{
    /**
     * Renders each argument node to SQL and lets the database interface build the call. A null
     * or empty node collection passes null parameters to the interface.
     */
    public String toSQL(String functionName, Collection node, ISQLBuilderHelper builderHelper) throws Exception
    {
        IDatabaseClientInterface dbInterface = builderHelper.getDatabaseInterface();
        Vector sqlParams = null;
        if (node != null && node.size() > 0)
        {
            sqlParams = new Vector(node.size());
            Iterator iter = node.iterator();
            while (iter.hasNext())
            {
                IArithmeticNode arNode = (IArithmeticNode) iter.next();
                String arg = arNode.toSQL(builderHelper);
                // If any argument renders to null or empty, the whole call returns an empty string
                // and the database interface is never consulted.
                if (arg == null || arg.length() == 0)
                    return "";

                sqlParams.add(arg);
            }
        }

        // With no arguments, sqlParams stays null and that null is what the interface receives.
        String sql = dbInterface.functionToSQL(functionName, sqlParams);
        // A null result means the database interface has no SQL form for this function, reported
        // as UnsupportedSQLElementException with the function name.
        if (sql == null)
            throw new UnsupportedSQLElementException(functionName);
        return sql;
    }

    /**
     * Extracts Object type from the parameters of function
     * @param params parameters of  function
     */
    public static String getObjectType(Collection params, FactsTuple facts) throws Exception
    {
        Fact fact = null;
        // Every failure to locate the attribute is replaced by one generic error naming TYPE:
        // missing parameters, a first parameter that is not an attribute identifier, or no fact
        // pattern.
        try
        {
            fact = getAttributeFact(params, facts);
        }
        catch (Exception e)
        {
            throw new Exception("Invalid call to TYPE function");
        }
        
        // Null here means no tuple was given, or the pattern matched zero facts or more than one.
        if (fact == null)
            return null;
        Object factValue = fact.getValue();
        // When the fact's value is an entity reference, the referenced entity's name is returned
        // as the type.
        if (factValue instanceof EntityIdAndName)
        {
            return ((EntityIdAndName)factValue).m_name;            
        }
        
        AttributeFactPattern afp = (AttributeFactPattern) fact.getPattern();
        ObjectFactParamKey pKey = afp.getParameterKey();
        // Otherwise the last object name in the pattern's parameter key is used, and a non-string
        // entry there yields null.
        Object objName = pKey.getObjectNames().lastElement();
        if (!(objName instanceof String))
            return null;
        return (String) objName;
    }
    
    /**
     * Extracts or constructs Entity Name and Id from the parameters of function
     * @param params parameters of  function
     */
    public static AttributeInfo getAttributeInfo(Collection params, FactsTuple facts) throws Exception
    {
        Fact fact = getAttributeFact(params, facts);
        if (fact == null)
            return null;
        ObjectFactParamValue pValue = fact.getParamValue();
        if (pValue == null)
            return null;
        AttributeFactPattern afp = (AttributeFactPattern) fact.getPattern();
        ObjectFactParamKey pKey = afp.getParameterKey();
        String attrName = afp.getAttributeName();
        try
        {
            boolean isReference = false;
            Object factValue = fact.getValue();
            // With no attribute name, only values that UndefinedValue.isUndefined reports as
            // undefined or as an entity reference go on; any other value returns null.
            if (attrName == null)
            {
                Object value = UndefinedValue.isUndefined(factValue);
                if ((value instanceof UndefinedValue) || (value instanceof EntityIdAndName))
                {
                    // When the key holds more than one object name, the key's reference attribute
                    // name becomes the attribute name. Key and value are then cut to their first
                    // level by truncate(1), and the result is flagged as a reference.
                    if (pKey.getObjectNames().size() > 1)
                    {
                        attrName = pKey.getRefAttrName();
                        pKey = pKey.truncate(1);
                        pValue = pValue.truncate(1);
                        isReference = true;
                    }
                }
                else
                    return null;
            }
            EntityIdAndName idAndName = ParamKeyValuePair.constructEntityIdAndName(pKey, pValue);
            // No entity, or an entity without an id, gives null rather than an AttributeInfo.
            if (idAndName == null || idAndName.m_id == null)
                return null;
            return new AttributeInfo(fact, attrName, idAndName.m_name, idAndName.m_id, factValue, isReference);
        }
        catch (Exception e)
        {
            // Any exception inside this block is turned into a null result, so only exceptions
            // from getAttributeFact reach the caller.
            return null;
        }
    }

    /**
     * Extracts Fact for the first (and only) parameter of function
     * @param params parameters of  function
     */
    public static Fact getAttributeFact(Collection params, FactsTuple facts) throws Exception
    {
        if (params == null || params.size() == 0)
            throw new Exception();

        // Only the first parameter is inspected; any further parameters are ignored.
        IArithmeticNode arNode = (IArithmeticNode) params.iterator().next();
        if (!(arNode instanceof ASTAttributeIdentifier))
            throw new Exception();

        AttributeFactPattern afp = ((ASTAttributeIdentifier) arNode).getAttributeFactPattern();
        if (afp == null)
            throw new Exception();

        // A null tuple is not an error: it returns null, but only after the argument's shape has
        // passed the checks above.
        if (facts == null)
            return null;
        Collection factsCol = facts.getFacts(afp);
        // Zero or several matching facts both yield null, so callers cannot tell them apart.
        return (factsCol == null || factsCol.size() != 1) ? null : (Fact) factsCol.iterator().next();
    }

    /**
     * Result holder for getAttributeInfo; its public fields are set once by the constructor from
     * the resolved fact, entity name and id, value and reference flag.
     */
    public static class AttributeInfo
    {
        public String m_attrName;
        public String m_entityName;
        public long m_entityId;
        public Object m_attrValue;
        public Fact m_attrFact;
        public boolean m_isReference;

        public AttributeInfo(Fact attrFact, String attrName, String entityName, long id, Object value,
                boolean isReference)
        {
            m_attrName = attrName;
            m_entityName = entityName;
            m_entityId = id;
            m_attrValue = value;
            m_attrFact = attrFact;
            m_isReference = isReference;
        }
    }
}

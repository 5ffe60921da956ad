package com.quarevan.shared.ruleengine;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.rete.ParamKeyValuePair;
import com.quarevan.shared.rete.ParameterTuple;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTModifyActionStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;

/**
 * Represent the action statement which executes a service operation.
 * 
 * @see ServiceActionStatement
 */

public class ServiceAction
  extends AbstractAction
  implements  Serializable
{

  /**
   * Parameter values (objects) generated from the parameter list and
   * the facts resulting from evaluation of the conditions
   */
  private Collection m_paramTokens;
 
  /**
   * Service provider facts for the parameter tokens
   */
  private Collection m_spFacts;
 
  /**
   * Context values (literals) of the loop containing this 
   * action statement if there is one in the initializer
   */
  private Object  m_literalContext;
    
  /**
   * Objects facts containing the context values of the loop for this
   * statement if there is one and the loop directly contains this action statement
   * in the initializer
   */
  private Fact  m_objectContext;
    
  /**
   * Object and/or attribute facts or arithmetic values for the
   * loop for this statement if there is one, in the initializer when invoking the service
   */
  private Collection m_loopContext;
    
  /**
   * Constructor
   * 
   * @param stmt associated action statement
   * @param trigger the trigger node associated with this action
   * @param conditions fact patterns for all the conditions applicable to this action
   * @param paramTuple the parameter tuple which is applied to this action only
   */
  public ServiceAction(ServiceActionStatement stmt, 
                       TerminalNode trigger,
                       Collection conditions,
                       ParameterTuple paramTuple)
  {
    m_stmt = stmt;
    m_trigger = trigger;
    m_conditions = conditions;
    m_paramTuple = paramTuple;
 }
 
  /**
   * When this action is for a loop which is directly within a loop
   * and there are values for the outer loop, they are set using this method. 
   * When evaluating the action statement, the entity from the list will be used
   * for the loop context defined in this action
   * 
   * @param context the list from the containing loop for which this 
   *        action is a part of execution of
   */
  public void setLiteralContext(Object context)
  {
    m_literalContext = context;
  }

  /**
   * When this action is for a loop which is directly within another loop
   * and there are values for the outer loop, they are set using this method. 
   * When evaluating the action statement, the attribute containing the
   * object fact from the list will be used for the loop context defined in 
   * this action if applicable
   * 
   * @param objContext the object context holding the value of 
   *        the containing loop
   */
  public void setObjectContext(Fact objContext)
  {
    m_objectContext = objContext;
  }
   
  /**
   * Clears every value computed for one firing, and both loop contexts, so nothing carries over
   * into the next evaluation.
   */
  public void reset()
  {
    super.reset();
    m_paramTokens = null;
    m_spFacts = null;
    m_literalContext = null;
    m_loopContext = null;
    m_objectContext = null;
  }
  
  /**
   * Return all the list values calculated from the initializer containing 
   * a loop statement which contained this action statement. Note that these
   * values includes actual values from any object facts contained in the loop,
   * which are used when the invoked service's parameters also included the
   * loop variable. The receiver must resolve the loop variable in this case
   * from the list which will contain multiple entities from these object facts
   * 
   * @return collection of objects representing the list values
   */
  public Collection getLoopContextValues()
  {
    return m_loopContext;  
  }  
  
  /**
   * Change the parameter tuple which is applied to this action only
   * 
   * @param pTuple a parameter tuple
   *   
   * @see ParameterTuple
   */
  public void setParameterTuple(ParameterTuple pTuple)
  {
    m_paramTuple = pTuple;
  }
  
  /**
   * Return the string representation of this action
   * 
   * @return the string representation of this action
   */
  public String getRuleString()
  {
    return ((ServiceActionStatement)m_stmt).getRuleString();
  }
     
  /**
   * Return the rule containing this action
   * 
   * @return the rule object containing this action
   */
  public Rule getRule()
  {
    return ((ServiceActionStatement)m_stmt).getRule();
  }
  
  /**
   * Return all the parameter list values after successful evaluation of conditions
   * for this action which include the values from object facts. If there are no 
   * parameters, null is returned
   * 
   * @return collection of parameter list value objects
   */
  public Collection getParameterTokens()
  {
    return m_paramTokens;
  }
  
  /**
   * Return all the service provider fact taken from object patterns for the
   * action if it is specified. There must be exactly one service provider
   * instance per parameter value for service invocation
   * 
   * @return collection of Facts containing values of the service provider defined
   * for the action 
   */
  public Collection getServiceProviderFacts()
  {
    return m_spFacts;  
  }
  
  /**
   * Perform any calculations necessary for applying this action to current facts.
   * In this case, this method calculates the values of the tuples for the 
   * parameters and the service providers if applicable
   * 
   * @param factsForActions current facts applicable to all actions
   * 
   * @param logBuffer buffer for log output
   * 
   * @param helper node helper providing runtime information for calculating values
   *               for arithmetic nodes
   * 
   * @exception RuleEvaluationException thrown if there is an error during calculation
   */          
  public void calculate(FactsTuple factsForActions, 
                        StringBuffer logBuffer,
                        INodeHelper helper) 
    throws RuleEvaluationException
  {
    ServiceActionStatement sas = (ServiceActionStatement)m_stmt;
    Object loopContext = sas.getLoopContext();
     
    FactsTuple rFacts = null;
    HashSet requiredPatterns = m_stmt.getFactPatternsForCalcs(helper);
    if(requiredPatterns != null)
    {
      // if values for all the attributes used in the action are not known, i.e., 
      // the parameter tuple does not provide such values for each of the parameters.
      if (m_paramTuple != null && loopContext == null)
      {
        rFacts = factsForActions.getFactsForPatterns(m_paramTuple, requiredPatterns);
      }
      else
        rFacts = factsForActions.getFacts(requiredPatterns);
    }
    
    if(loopContext != null)
    {  
      m_loopContext = calculateLoopContext(loopContext, rFacts, helper);
      
      // 
      // For a loop, the list values are stored but values need not be 
      // calculated for the rest of this method (e.g., list of parameter tokens). 
      // However when this action directly evaluated in a loop of the initializer 
      // when executing the action, the context value is set in the executor 
      // so that the values for the parameters have also to be evaluated at 
      // that point. Quickly check if this action is in the loop.
      // 
      if(m_objectContext == null && m_literalContext == null)           
        return ;
    }
    
    m_paramTokens = calculateParameterTokens(m_paramTuple, rFacts, helper);   
    
    ObjectFactParamKey spKey = sas.getServiceProvider(); 
    // Service provider facts use the same tuple and facts as the parameters, so the two are
    // narrowed in the same way.
    if(spKey != null)
      m_spFacts = getObjectFacts(spKey, m_paramTuple, rFacts);
     
  } 
 
  /**
   * Return false for this action returning false
   * 
   * @return false
   */
  public boolean noChange()
  {
    return false;
  }
  
  /**
   * Return the parameter definition name of the parameter at the given index
   * or, if invalid index is given, null
   * 
   * @return string representation of the parameter definition or null
   */
  public String getParameterName(int paramIdx)
  {
    ServiceActionStatement sas = (ServiceActionStatement)m_stmt;
    Collection paramDefs = sas.getParameters();
    // A Collection has no index access, so the iterator is advanced paramIdx times. The size check
    // guarantees the last next() has an element for a non-negative index.
    if(paramDefs != null && paramIdx < paramDefs.size())
    {
      Iterator iter = paramDefs.iterator();
      int i = 0;
      while(iter.hasNext() && i < paramIdx)
      {
        iter.next();  
        i++;
      }
      
      Object param = iter.next();
      return param.toString();
    }
    else
      return null;
  }
    
    
  private Collection calculateParameterTokens(
    ParameterTuple paramTuple, 
    FactsTuple facts,
    INodeHelper helper)    
    throws RuleEvaluationException
  {
    Collection paramDefs = ((ServiceActionStatement)m_stmt).getParameters();
    if(paramDefs == null)
      return null;
    
    Vector results = new Vector();
    
    Vector objOrAttrValues = new Vector();
    Iterator iter = paramDefs.iterator();
    while(iter.hasNext())
    {
      Object param = iter.next();
      if(param instanceof ObjectFactParamKey)
      {
        ObjectFactParamKey paramKey = (ObjectFactParamKey)param;
        Collection objFacts = null;
        // Inside an object loop, the parameter in the same group as the loop's fact takes that
        // single fact. Each loop iteration therefore invokes the service with its own object.
        if(m_objectContext != null && 
           m_objectContext.getPattern().getParameterKey().groupEquals(paramKey))
        {
          objFacts = new Vector(1);
          objFacts.add(m_objectContext);
        }
        else
        {
          // if context exists, filter object facts based on the attributes in the action
          objFacts = getObjectFacts(paramKey, paramTuple, facts);
          // Without a matching fact, a placeholder fact with an empty value stands in. An empty
          // collection here would make the cross product empty and drop every token.
          if(objFacts == null)
          {
            objFacts = new Vector(1);
            objFacts.add( new Fact( 
                new AttributeFactPattern(paramKey, null, null),
                new ObjectFactParamValue(),
                null
                )
              );
          }
          else
          {
            // The context narrows the other object parameters to facts related to the current loop
            // object.
            if(m_objectContext != null)
              objFacts = filterObjectFacts(objFacts, m_objectContext); 
          }
        }
        objOrAttrValues.add(objFacts);
      }
      else if(param instanceof ASTAttributeIdentifier)
      { 
        AttributeFactPattern afp = ((ASTAttributeIdentifier)param).getAttributeFactPattern();
        if(afp == null)
          throw new RuleEvaluationException("Semantic analysis for the attribute has not been performed.");
          
        Collection attrFacts = 
          facts == null ? null : facts.getFacts(afp);
        // Same placeholder rule as for object parameters: a missing attribute value still yields
        // one token rather than none.
        if(attrFacts == null ||
           attrFacts.size() == 0) 
        {
          attrFacts = new Vector(1);
          attrFacts.add( new Fact( 
                afp,
                new ObjectFactParamValue(),
                null
                )
              );
        }
        else
          attrFacts = filterAttributeFacts(attrFacts, afp, m_objectContext, paramTuple);
        
        Vector factValues = new Vector(attrFacts.size());
        Iterator fiter = attrFacts.iterator();
        while(fiter.hasNext())
        {
          Fact attrFact = (Fact)fiter.next();
          factValues.add(attrFact.getValue());
        }
        
        objOrAttrValues.add(factValues);
      }
    }
          
    // the start date, end date and directory has to go with all the tokens
    Vector arValues = new Vector();
    getArithmeticValues(paramDefs, facts, helper, arValues);
    
    // With no object or attribute parameters there is exactly one token, holding only the
    // arithmetic values.
    if(objOrAttrValues.size() == 0)
    {
      results.add(arValues);
      return results;
    }
            
    // now get all combinations for the return object and attribute values 
    results = Utils.getCombinations(objOrAttrValues);
    
    // now insert the arithmetic values at the correct position in each from
    // the array
    int insertIdx = 0;
    int arValueIdx = 0;
    Iterator iter1 = paramDefs.iterator();
    while(iter1.hasNext())
    {
      Object param = iter1.next();
      if(param instanceof IArithmeticNode &&
         !(param instanceof ASTAttributeIdentifier))
      {
        Object result = arValues.get(arValueIdx++);

        Iterator it = results.iterator();
        while(it.hasNext())
        {
          // The cast assumes getCombinations returns mutable Vectors, since insertElementAt
          // changes each token in place.
          Vector token = (Vector)it.next();
          token.insertElementAt(result, insertIdx);
        }
      }
      insertIdx++;
    }
    
    return results;
  }
  
  private void getArithmeticValues(Collection paramDefs, 
                                   FactsTuple facts, 
                                   INodeHelper helper, 
                                   Vector arValues)
    throws RuleEvaluationException
  {  
    Iterator iter = paramDefs.iterator();
    while(iter.hasNext())
    {
      Object param = iter.next();
      // A loop-context literal is replaced by the current loop value instead of its own value.
      if(param instanceof ASTLiteral && ((ASTLiteral)param).isLoopContext() && 
         m_literalContext != null)
      {
        if(((ASTLiteral)param).isFileLiteral())
        {
          // A FILE literal needs a path string. The file is read into one DataObject, wrapped in a
          // one-element array.
          if(!(m_literalContext instanceof String))
          {
            throw new RuleEvaluationException(
                "Invalid usage of FILE construct in action " + m_stmt.toFullForm());                   
          }
          
          try
          {
            DataObject dob = ASTModifyActionStatement.readFileIntoDob(new File((String)m_literalContext));
            arValues.add(new DataObject[] { dob });
          }
          catch(Exception e)
          {
            throw new RuleEvaluationException("Unable to calculate values for action " + 
                             m_stmt.toFullForm() + " " + e.getMessage());
          }
        }              
        else
          arValues.add(m_literalContext);
      }
      else if(param instanceof IArithmeticNode &&
              !(param instanceof ASTAttributeIdentifier))
      {
        try
        {
          Object result = ((IArithmeticNode)param).calculate(facts, null, helper);
          arValues.add(result);
        }
        catch(Exception e)
        {
          // Only the message is kept, and the original exception's type and stack are lost.
          throw new RuleEvaluationException(e.getMessage());
        }
      }
    }
  }
  
  private Collection calculateLoopContext(
      Object loopContext,
      FactsTuple facts,
      INodeHelper helper)
    throws RuleEvaluationException
  { 
    Vector results = new Vector();
    
     // The loop context takes one of three shapes. A collection of object keys gives all their
     // object facts. A two-node array gives the start and end values. A single node gives the
     // directory. An array of any other length adds nothing.
     if(loopContext instanceof Collection &&
        facts != null)
     {
       Iterator iter = ((Collection)loopContext).iterator();
       while(iter.hasNext())
       {
         ObjectFactParamKey pKey = (ObjectFactParamKey)iter.next();
         Collection c = facts.getObjectFacts(pKey, null);
         if(c != null)
           results.addAll(c);
       }
     }
     else if(loopContext instanceof IArithmeticNode[])
     {
       IArithmeticNode[] bounds = (IArithmeticNode[])loopContext;
       if(bounds.length == 2)
       {
         // Directory will be handled separately when executing the statement
         try
         {
           Object startDate = bounds[0].calculate(facts, null, helper);
           Object endDate = bounds[1].calculate(facts, null, helper);
           results.add(startDate);
           results.add(endDate);
         }      
         catch(Exception e)
         {
           throw new RuleEvaluationException(e.getMessage());
         }
       }
     }
     else if(loopContext instanceof IArithmeticNode)
     {
       try
       {
         Object directory = ((IArithmeticNode)loopContext).calculate(facts, null, helper);
         results.add(directory);
       }
       catch(Exception e)
       {
         throw new RuleEvaluationException(e.getMessage());
       }
     }
      
     // Returns null rather than an empty list, so getLoopContextValues is null when nothing
     // applies.
     return (results.size() > 0 ? results: null);
  }
  
  private Collection getObjectFacts(
    ObjectFactParamKey paramKey,
    ParameterTuple paramTuple,
    FactsTuple facts)
  {
    Vector results = new Vector();
        
    if(paramTuple != null)
    { 
      // if the context is selection, the attribute value in 
      // the identifier will be used to narrow down the facts
      // for entity
      if(paramKey.getContextInfo() == WSContextInfo.CONTEXT_NONE)        
      {
        Collection pairs = paramTuple.get(paramKey); 
        if(pairs != null)
        {
          Iterator iter = pairs.iterator();
          while(iter.hasNext())
          {
            ParamKeyValuePair pair = (ParamKeyValuePair)iter.next();
            if(pair.m_paramValue.isPartialValue() ||
               pair.m_paramValue.isIrrelevant())
            {
              if(facts != null)
              {          
                Collection c = 
                  facts.getObjectFacts(
                    paramKey, 
                    pair.m_paramValue.isIrrelevant() ? null : pair.m_paramValue
                    );
                if(c != null)
                  results.addAll(c);
              }
              continue;
            }
            
            EntityIdAndName factValue = ParamKeyValuePair.constructEntityIdAndName(pair.m_paramKey, pair.m_paramValue);
            if(factValue != null)
            {              
              results.add(
                new Fact(
                    new AttributeFactPattern(pair.m_paramKey, null, null),
                    pair.m_paramValue,
                    factValue)
                  );
           }
          }
        }
      } 
    }
    
    // When the tuple gave nothing, this falls back to every object fact for the key. It returns
    // null when there are no facts at all.
    if(results.size() == 0)
    { 
      if(facts == null)
        return null;
        
      Collection c = facts.getObjectFacts(paramKey, null);
      if(c != null)
        results.addAll(c);
    }
     
    // remove duplicate facts holding the same entity value
    Vector filtered = new Vector();
    Iterator iter = results.iterator();
    while(iter.hasNext())
    {
      Object o = iter.next();
      if(o instanceof Fact)
      {
        Object value= ((Fact)o).getValue();
        if(value instanceof EntityIdAndName &&
           hasInstance((EntityIdAndName)value, filtered))
          continue;
      }
      
      filtered.add(o);
    }
    
    // Callers test for null, never for an empty collection.
    return (filtered.size() == 0 ? (Collection)null: filtered);
  }
  
  /**
   * Linear scan, so de-duplication is quadratic in the number of facts.
   */
  private boolean hasInstance(EntityIdAndName id, Vector objFacts)
  {
    Iterator iter = objFacts.iterator();
    while(iter.hasNext())
    {
      Object o = iter.next();
      if(o instanceof Fact)
      {
        Object value= ((Fact)o).getValue();
        if(id.equals(value))
          return true;
      }
    }
    return false;
  }
  
  private Collection filterAttributeFacts(Collection attrFacts, AttributeFactPattern afp,
      Fact objectContext, ParameterTuple paramTuple)
  {
    Vector filteredFacts = new Vector();
    ObjectFactParamKey attrKey = afp.getParameterKey();    
    // The object context filters only attributes whose key starts with the context's key, i.e.
    // attributes of the loop object or its parts.
    if(objectContext != null &&
       attrKey.containsFromStart(objectContext.getPattern().getParameterKey()))
    {
      // filter the attribute facts based on the object context
      ObjectFactParamValue contextValue = objectContext.getParamValue();
      ObjectFactParamKey contextKey = objectContext.getPattern().getParameterKey();
      Iterator iter = attrFacts.iterator();
      while(iter.hasNext())
      {
        Fact attrFact = (Fact)iter.next();
        if(attrFact.getParamValue().contains(
              attrFact.getPattern().getParameterKey(),
              contextKey,
              contextValue
            ))
        {
          filteredFacts.add(attrFact);
        } 
      }
    }
    else if(paramTuple != null)
    {
      Collection pairs = paramTuple.get(attrKey);
      if(pairs != null)
      {
        Iterator iter = pairs.iterator();
        while(iter.hasNext())
        {
          ParamKeyValuePair pair = (ParamKeyValuePair)iter.next();
          Iterator it = attrFacts.iterator();
          while(it.hasNext())
          {
            Fact attrFact = (Fact)it.next();
            if(attrFact.getParamValue().equals(pair.m_paramValue))
              filteredFacts.add(attrFact);
          }
        }
      }
    }
    
    // A filter that matches nothing returns the input unchanged. Filtering therefore never removes
    // every value.
    return (filteredFacts.size() > 0 ? filteredFacts : attrFacts);
  }

  private Collection filterObjectFacts(Collection objFacts, Fact objectContext)
  { 
    Vector filteredFacts = new Vector();
    ObjectFactParamValue contextValue = objectContext.getParamValue();
    ObjectFactParamKey contextKey = objectContext.getPattern().getParameterKey();
    Iterator iter = objFacts.iterator();
    while(iter.hasNext())
    {
      Fact objFact = (Fact)iter.next();
      ObjectFactParamValue v = objFact.getParamValue();
      // Facts with no parameter value never pass the filter. They are returned only through the
      // unfiltered fallback.
      if(v != null &&
         v.contains(objFact.getPattern().getParameterKey(), contextKey, contextValue))
        filteredFacts.add(objFact);
    }
    return (filteredFacts.size() > 0 ? filteredFacts : objFacts);
  }
  

}

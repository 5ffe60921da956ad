package com.quarevan.shared.rete;

import com.quarevan.shared.data.EntityIdAndName;

import java.io.Serializable;
import java.util.Vector;

/**
 * @com.quarevan.core.compiler.codegen.javadoc.BusinessRules.shared
 *  Auxiliary class used to represent tuples in alpha and beta memories of the rete. Instances of this class contain private information needed 
 *  to keep straight which tuples match a particular rule and which ids are needed to keep cascading updates.
 */
public class ParamKeyValuePair implements Serializable {

  /**
   * Per the invariant below, a value is never set without a key.
   */
  public ObjectFactParamKey m_paramKey;
  public ObjectFactParamValue m_paramValue;
  
   /*@invariant m_paramKey!=null && m_paramValue!=null ||
    *        m_paramKey!=null && m_paramValue==null ||
    *        m_paramKey==null && m_paramValue==null;
    * @*/

  public ParamKeyValuePair(ObjectFactParamKey pKey, ObjectFactParamValue pValue) {
    m_paramKey = pKey;
    m_paramValue = pValue;
  }
  
  public boolean isCompatible(ParamKeyValuePair that) {
  	// A pair with no value is compatible with any pair.
  	if (m_paramValue==null) return true;
  	boolean compatible = m_paramValue.isCompatible(m_paramKey, that.m_paramKey, that.m_paramValue);
  	
  	// An incompatibility only counts when both keys have context info 1.
  	if (!compatible && (m_paramKey.getContextInfo() != WSContextInfo.CONTEXT_NONE || that.m_paramKey.getContextInfo() != WSContextInfo.CONTEXT_NONE))
  	{
  		return true;
  	}
  	else
  	{
  		return compatible;
  	}
  }
  
  public boolean equals(Object t) {
    if (!(t instanceof ParamKeyValuePair)) 
      return false;
    ParamKeyValuePair that = (ParamKeyValuePair)t;
    
    // Two null keys fall through to the value comparison.
    if (m_paramKey==null && that.m_paramKey!=null)
    	return false;
    
    if (m_paramKey!=null && !m_paramKey.equals(that.m_paramKey)) 
      return false;
    if (m_paramValue==null) {
    	if (that.m_paramValue==null)
    		return true;
    	else return false;
    }
    else 
      return m_paramValue.equals(that.m_paramValue);
  }
  
  public int hashCode() {
  	// Built from the same key and value that equals compares.
  	return (m_paramKey==null ? 0 : m_paramKey.hashCode()) + (m_paramValue==null ? 0 : m_paramValue.hashCode());
  }

  public static EntityIdAndName constructEntityIdAndName(ObjectFactParamKey pKey, ObjectFactParamValue pValue) {
  	
  	Vector objNames = pKey.getObjectNames();
  	Vector ids = (Vector)pValue.getIds();
  	// Assumes at least one object name. A Vector last name, used for links, gives null. No ids
  	// give the id -1.
  	Object lastName = objNames.lastElement();
  	if (!(lastName instanceof String)) return null;
  	return new EntityIdAndName(ids.size()==0 ? new Long(-1) : (Long)ids.lastElement(), (String)lastName);
  }
}

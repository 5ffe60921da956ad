package com.quarevan.shared.rete;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * @com.quarevan.core.compiler.codegen.javadoc.BusinessRules.shared
 *  Collection of ParamKeyValuePair objects that form the bindings of parameters to values. Tuples are inserted in alpha and beta memories when
 *  those tuples match particular rules.
 */
public class ParameterTuple implements ITuple, java.io.Serializable  {

  /**
   * Relies on ParamKeyValuePair equals/hashCode; equal pairs collapse into one.
   */
  private HashSet m_pairs = new HashSet();
  
	public boolean isEmpty() {
    if (m_pairs.size()==0) 
      return true;
    return false;
	}
  
  public void add(ParamKeyValuePair pair){
    m_pairs.add(pair);
  }
  
  public boolean remove(ParamKeyValuePair pair){
    return m_pairs.remove(pair);
  }

	/**
	 * Returns the live set, so changes to it change this tuple.
	 */
	public HashSet getContents(){
    return m_pairs;
  }
  
  public boolean contains(ParamKeyValuePair pair) {
    return m_pairs.contains(pair);
  }
  
  /**
   * @return pairs matching the key exactly, otherwise the best partial values for it, or null if there are none.
   */
  public Collection get(ObjectFactParamKey pKey) {
    HashSet results = new HashSet();
    
    // First check an exact Key
    Iterator iter = m_pairs.iterator();
    while (iter.hasNext()) {
      ParamKeyValuePair pair = (ParamKeyValuePair)iter.next();
      // Pairs without a key never match.
      if (pair.m_paramKey == null) continue;
      if (pKey.groupEquals(pair.m_paramKey)) 
        results.add(pair);
    }
    
    if (results.size()>0) return results;
    
    // If not exact key, then calculate partial value
    ParamKeyValuePair bestPair = null;
    iter = m_pairs.iterator();
    while (iter.hasNext()) {
      ParamKeyValuePair pair = (ParamKeyValuePair)iter.next();
      if (pair.m_paramKey == null) continue;
      // Searches the pair's first object name in pKey's object names; only index 0 is accepted.
      if (pKey.getContainmentIdx(pair.m_paramKey)!=0) continue; // Partial keys must have match from beggining.
      if (pair.m_paramValue == null) continue;
      ObjectFactParamValue partialValue = pair.m_paramValue.createPartialValue(pair.m_paramKey, pKey);
      if (partialValue==null) continue;
      else if (bestPair==null) {
        // Results are new pairs keyed by pKey, not the stored pairs.
        bestPair = new ParamKeyValuePair(pKey, partialValue);
        results.add(bestPair);
      }
      else {
        // Keeps the partial values with the most leading defined ids, and all of them on a tie,
        // e.g. {1,2,null} beats {1,null,null}.
        int sz = partialValue.nmbOfDefinedIds();
        int szb = bestPair.m_paramValue.nmbOfDefinedIds();
        if (sz>szb) {
          results.clear();
          bestPair = new ParamKeyValuePair(pKey,partialValue);
          results.add(bestPair);
        }
        else if (sz==szb) 
          results.add(new ParamKeyValuePair(pKey,partialValue));
      }
    }
    // Returns null instead of an empty set.
    return results.size()>0 ? results : null;
  }
  
  /**
   * @return null if this ParameterTuple is incompatible with specified.
   */
  public ParameterTuple attemptJoin(ParameterTuple that) {
    // Every pair of this tuple must be compatible with every pair of that tuple.
    ParameterTuple joinTuple = new ParameterTuple();
    // A null tuple joins as a copy of this one. Compatibility is asked only as
    // thisPair.isCompatible(thatPair).
    if (that!=null) {
      ParamKeyValuePair thisPair, thatPair;
      Iterator thisIter = m_pairs.iterator();
      while (thisIter.hasNext()) {
        thisPair = (ParamKeyValuePair)thisIter.next();
        Iterator thatIter = that.m_pairs.iterator();
        while (thatIter.hasNext()) {
          thatPair = (ParamKeyValuePair)thatIter.next();
          if (!thisPair.isCompatible(thatPair))
            return null;
        }
      }
    }
    // The joined tuple shares the pair objects of both inputs.
    joinTuple.m_pairs.addAll(m_pairs);
    if (that!=null)
      joinTuple.m_pairs.addAll( that.m_pairs);
    return joinTuple;
  }
  
 }

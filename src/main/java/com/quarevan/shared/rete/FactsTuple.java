/*
 * Stores facts in a three-level map (parameter key, then parameter value, then pattern) and
 * answers lookups over it. addFact and add create missing levels as they go, and removeFact prunes
 * any level it empties. Lookups match keys and patterns with groupEquals and values with
 * haveSameStart. They either collect facts into a Vector or copy them into a fresh FactsTuple.
 * merge and putAll combine tuples but store the other tuple's inner maps by reference rather than
 * copying them, so later changes through either tuple show in both.
 */
package com.quarevan.shared.rete;

import com.quarevan.shared.data.EntityIdAndName;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class FactsTuple implements ITuple {
	
	// orders facts by sequence number, facts without one (negative) go last
	private static class FactsComparator implements Comparator<Fact> 
	{

		/**
		 * Different facts with equal sequence numbers compare as 0. For example, 3 against 7 gives
		 * -1, and 5 against -1 gives -1 because the negative one goes after.
		 */
		public int compare(Fact f1, Fact f2) {
			if(f1 == f2)
				return 0;

			int seqNo1 = f1.getSequenceNo();
			int seqNo2 = f2.getSequenceNo();
			if(seqNo1 == seqNo2)
				return 0;
			// A negative number on one side puts that fact after the other. compare(-1, 4) returns
			// 1 and compare(4, -1) returns -1.
			if(seqNo1 < 0)
				return 1;
			if(seqNo2 < 0)
				return -1;
			return seqNo1 > seqNo2 ? 1 : -1;
		}
	}

	// param key -> (param value -> (pattern -> fact))
	private HashMap m_facts;
	public FactsTuple(){
		m_facts = new HashMap();
	}

	/**
	 * Counts distinct parameter keys, not facts, so two facts under one key give 1.
	 */
	public int size(){
		return m_facts.size();
	}
	
	/**
	 * Returns the live map, so changes a caller makes to it change this tuple.
	 */
	public HashMap getFactsTable(){
		return m_facts;
	}

	/**
	 * Wraps the pattern in a one-element set and delegates. The result is null, not an empty
	 * collection, when nothing matches.
	 */
	public Collection getFacts(IFactPattern pattern){
		HashSet set = new HashSet();
		set.add(pattern);
		return getFactsForPatterns(set);
	}


	/**
	 * Flattens all three levels into one Vector. The order follows HashMap iteration unless at
	 * least one fact has a non-negative sequence number; in that case the whole list is sorted
	 * with FactsComparator.
	 */
	public Vector<Fact> getAllFacts(){
		Vector<Fact> facts = new Vector<Fact>();
		Iterator iter = m_facts.values().iterator();
		boolean shouldSort = false;
		while(iter.hasNext()){
			HashMap pkFacts = (HashMap)iter.next();
			Set pvKeys = pkFacts.keySet();
			Iterator pvIter = pvKeys.iterator();
			while(pvIter.hasNext()){
				ObjectFactParamValue pValue = (ObjectFactParamValue)pvIter.next();
				HashMap factValues = (HashMap)pkFacts.get(pValue);
				Set patternKeys = factValues.keySet();
				Iterator patIter = patternKeys.iterator();
				while(patIter.hasNext()){
					IFactPattern pattern = (IFactPattern)patIter.next();
					Fact f = (Fact)factValues.get(pattern);
					facts.add(f);
					if(f.getSequenceNo() >= 0)
						shouldSort = true;
				}
			}
		}

		if(shouldSort)
			Collections.sort(facts, new FactsComparator());
		return facts;
	}	

	/**
	 * Keeps facts whose pattern key is in paramKey's group and whose value is an EntityIdAndName.
	 * Their parameter value must also start like pValue, though any value passes when pValue is
	 * null. Returns null rather than an empty Vector.
	 */
	public Vector<Fact> getObjectFacts(ObjectFactParamKey paramKey, ObjectFactParamValue pValue){
		Vector<Fact> allFacts = getAllFacts();
		if(allFacts == null)
			return null;
		Vector results = new Vector();
		for(int i=0; i<allFacts.size(); i++){
			Fact fact = allFacts.elementAt(i);
			if(paramKey.groupEquals(fact.getPattern().getParameterKey())){
				if(pValue == null || pValue.haveSameStart(fact.getParamValue())){
					Object value = fact.getValue();
					if(value instanceof EntityIdAndName)
						results.add(fact);
				}
			}
		}
		return results.size() > 0 ? results : null;
	}

	/**
	 * Walks the key, value and pattern levels in turn. It returns false at the first missing level
	 * and changes nothing.
	 */
	public boolean removeFact(Fact fact){
		IFactPattern pattern = fact.getPattern();
		ObjectFactParamKey pKey = pattern.getParameterKey();
		HashMap pkFacts = (HashMap)m_facts.get(pKey);
		if(pkFacts == null)
			return false;

		HashMap pvFacts = (HashMap)pkFacts.get(fact.getParamValue());
		if(pvFacts == null)
			return false;

		Set keys = pvFacts.keySet();
		if(keys.contains(pattern) == false)
			return false;

		pvFacts.remove(pattern);
		// Prunes the value level and then the key level once they are empty, so this removal
		// leaves no empty map behind.
		if(pvFacts.size() == 0)
			pkFacts.remove(fact.getParamValue());
		if(pkFacts.size() == 0)
			m_facts.remove(pKey);

		return true;
	}

	/**
	 * Returns the live value-to-pattern-to-fact map for that exact key, or null.
	 */
	public HashMap getParamKeyFacts(ObjectFactParamKey paramKey){
		return (HashMap)m_facts.get(paramKey);
	}

	/**
	 * Copies every fact whose key and pattern group-match any given pattern into a new tuple.
	 * Returns null instead of an empty tuple.
	 */
	public FactsTuple getFacts(HashSet factPatterns){
		FactsTuple relevantFacts = new FactsTuple();
		Iterator iter = factPatterns.iterator();
		while(iter.hasNext()){
			IFactPattern p = (IFactPattern)iter.next();
			getFactsForPattern(p, relevantFacts);
		}
		return relevantFacts.m_facts.size() > 0 ? relevantFacts : null;
	}

	/**
	 * Installs factValues by reference as the whole pattern map for paramValue. It replaces any
	 * map already there instead of merging into it.
	 */
	public void add(HashMap factValues, ObjectFactParamKey paramKey, ObjectFactParamValue paramValue){
		Object pkf = m_facts.get(paramKey);
		if(pkf == null){
			HashMap pkFacts = new HashMap();
			pkFacts.put(paramValue, factValues);
			m_facts.put(paramKey, pkFacts);
		}
		else{
			HashMap pkFacts = (HashMap)pkf;
			pkFacts.put(paramValue, factValues);
		}

	}

	/**
	 * A fact whose pattern is already stored under the same key and value replaces the earlier
	 * fact.
	 */
	public void addFact(Fact fact){
		IFactPattern pattern = fact.getPattern();
		ObjectFactParamValue paramValue = fact.getParamValue();
		ObjectFactParamKey paramKey = pattern.getParameterKey();
		Object pkf = m_facts.get(paramKey);
		if(pkf == null){
			HashMap pkFacts = new HashMap();
			HashMap factValues = new HashMap();
			factValues.put(pattern, fact);
			pkFacts.put(paramValue, factValues);
			m_facts.put(paramKey, pkFacts);
		}
		else{
			HashMap pkFacts = (HashMap)pkf;
			HashMap factValues = (HashMap)pkFacts.get(paramValue);
			if(factValues == null){
				factValues = new HashMap();
				factValues.put(pattern, fact);
				pkFacts.put(paramValue, factValues);
			}
			else{
				factValues.put(pattern, fact);
			}
		}
	}

	/**
	 * Shallow: for a key both tuples hold, that tuple's whole value map replaces this one's. merge
	 * combines the deeper levels instead.
	 */
	public void putAll(FactsTuple that){
		m_facts.putAll(that.m_facts);
	}

	/**
	 * Keys and values missing here are adopted by reference from that tuple. Only where both
	 * tuples share a key and value are the pattern maps combined, and that tuple's fact wins on an
	 * equal pattern.
	 */
	public void merge(FactsTuple that){
		Set thisSet = m_facts.keySet();
		Set thatSet = that.m_facts.keySet();
		Iterator iter = thatSet.iterator();
		while(iter.hasNext()){
			Object pKey = iter.next();
			if(thisSet.contains(pKey) == false){
				m_facts.put(pKey, that.m_facts.get(pKey));
				continue;
			}
			HashMap thisPkFacts = (HashMap)m_facts.get(pKey);
			HashMap thatPkFacts = (HashMap)that.m_facts.get(pKey);
			Set thisPkSet = thisPkFacts.keySet();
			Set thatPkSet = thatPkFacts.keySet();
			Iterator pvIter = thatPkSet.iterator();
			while(pvIter.hasNext()){
				Object pValue = pvIter.next();
				if(thisPkSet.contains(pValue) == false){
					thisPkFacts.put(pValue, thatPkFacts.get(pValue));
					continue;
				}
				HashMap thisPvFacts = (HashMap)thisPkFacts.get(pValue);
				HashMap thatPvFacts = (HashMap)thatPkFacts.get(pValue);
				thisPvFacts.putAll(thatPvFacts);
			}
		}
	}

	/**
	 * Union of the patterns in every inner map; a pattern stored under several values appears
	 * once.
	 */
	public HashSet getFactPatterns(){
		HashSet set = new HashSet();
		Iterator iter = m_facts.values().iterator();
		while(iter.hasNext()){
			HashMap pkFacts = (HashMap)iter.next();
			Iterator pkfIter = pkFacts.values().iterator();
			while(pkfIter.hasNext()){
				HashMap factValues = (HashMap)pkfIter.next();
				set.addAll(factValues.keySet());
			}
		}
		return set;
	}

	/**
	 * Fills relatedFacts in three passes. The first keeps keys that contain pKey, or the null key
	 * when pKey is null. The second keeps values under those keys that contain pValue, or all
	 * values when pValue is null. The last adds facts whose pattern depends on the given pattern.
	 * Each pass returns early when it finds nothing.
	 */
	public void getRelatedFacts(ObjectFactParamKey pKey, ObjectFactParamValue pValue, IFactPattern pattern, Object newValue, FactsTuple relatedFacts){
		Vector relatedPKFacts = new Vector();
		Set keys = m_facts.keySet();
		Iterator iter = keys.iterator();
		while(iter.hasNext()){
			ObjectFactParamKey pk = (ObjectFactParamKey)iter.next();
			if((pk == null && pKey == null) || (pk != null && pk.contains(pKey))) {
				relatedPKFacts.add(new ParamKeyFacts(pk, (HashMap)m_facts.get(pk)));
			}

		}
		if(relatedPKFacts.size() == 0)
			return;

		Vector relatedPVFacts = new Vector();
		Iterator iter1 = relatedPKFacts.iterator();
		while(iter1.hasNext()){
			ParamKeyFacts pkFacts = (ParamKeyFacts)iter1.next();
			Set pvKeys = pkFacts.m_map.keySet();
			Iterator vIter = pvKeys.iterator();
			while(vIter.hasNext()){
				ObjectFactParamValue pv = (ObjectFactParamValue)vIter.next();
				if(pValue == null || pv.contains(pkFacts.m_paramKey, pKey, pValue)){
					ParamValueFacts pvf = new ParamValueFacts(pkFacts.m_paramKey, pv, (HashMap)pkFacts.m_map.get(pv));
					relatedPVFacts.add(pvf);
				}
			}
		}
		if(relatedPVFacts.size() == 0)
			return;

		Iterator iter2 = relatedPVFacts.iterator();
		while(iter2.hasNext()){
			ParamValueFacts pvf = (ParamValueFacts)iter2.next();
			// A null pattern means every fact under a matching value counts, so that pattern map
			// is attached whole through add.
			if(pattern == null){
				relatedFacts.add(pvf.m_map, pvf.m_paramKey, pvf.m_paramValue);
			}
			else{
				Set patKeys = pvf.m_map.keySet();
				Iterator pIter = patKeys.iterator();
				while(pIter.hasNext()){
					IFactPattern ifp = (IFactPattern)pIter.next();
					if(ifp.dependsOnChangesOf(pattern)){
						Fact oldFact = (Fact)pvf.m_map.get(ifp);
						relatedFacts.addFact(oldFact);
					}
				}
			}
		}
	}


	/**
	 * For each pattern it first searches the key/value pairs paramTuple holds for the pattern's
	 * key. If result's key count did not grow, it falls back to an unrestricted group search.
	 * Facts added only under a key that result already held leave the count unchanged and still
	 * lead to the fallback.
	 */
	public FactsTuple getFactsForPatterns(ParameterTuple paramTuple, HashSet patterns){
		FactsTuple result = new FactsTuple();
		Iterator iter = patterns.iterator();
		while(iter.hasNext()){
			IFactPattern ifp = (IFactPattern)iter.next();
			int oldSize = result.size();
			getFactsForPattern(paramTuple, ifp, result);
			if(result.size() == oldSize)
				getFactsForPattern(ifp, result);
		}
		return result;
	}

	/**
	 * For each pattern, it scans every stored key in the pattern's key group with no value filter.
	 * The matches go into one Vector, which is null when empty.
	 */
	private Collection getFactsForPatterns(HashSet factPatterns){
		Vector results = new Vector();
		Iterator iter = factPatterns.iterator();
		while(iter.hasNext()){
			IFactPattern p = (IFactPattern)iter.next();
			ObjectFactParamKey paramKey = p.getParameterKey();
			Iterator it = m_facts.keySet().iterator();
			while(it.hasNext()){
				ObjectFactParamKey pk = (ObjectFactParamKey)it.next();
				if(paramKey.groupEquals(pk)){
					Collection c = getFactsForPattern(p, pk, null, null);
					if(c != null)
						results.addAll(c);
				}
			}
		}
		return results.size() > 0 ? results : null;
	}

	/**
	 * Same group scan as getFactsForPatterns, but facts go straight into result.
	 */
	private void getFactsForPattern(IFactPattern p, FactsTuple result){
		ObjectFactParamKey paramKey = p.getParameterKey();
		Iterator it = m_facts.keySet().iterator();
		while(it.hasNext()){
			ObjectFactParamKey pk = (ObjectFactParamKey)it.next();
			if(paramKey.groupEquals(pk)){
				getFactsForPattern(p, pk, null, result);
			}
		}
	}

	/**
	 * Limits the search to the pairs paramTuple holds under the pattern's key. Nothing is added
	 * when it has none.
	 */
	private void getFactsForPattern(ParameterTuple paramTuple, IFactPattern pattern, FactsTuple result){
		ObjectFactParamKey pKey = pattern.getParameterKey();
		Collection pairs = paramTuple.get(pKey);
		if(pairs == null)
			return;
		Iterator iter = pairs.iterator();
		while(iter.hasNext()){
			ParamKeyValuePair tuplePair = (ParamKeyValuePair)iter.next();
			getFactsForPattern(pattern, tuplePair.m_paramKey, tuplePair.m_paramValue, result);
		}
	}

	// adds matching facts to result if given, otherwise returns them as a collection
	private Collection getFactsForPattern(IFactPattern pattern, ObjectFactParamKey paramKey, ObjectFactParamValue paramValue, FactsTuple result){
		// resultCol exists only when result is null, so exactly one of them receives the facts. A
		// non-null result therefore always leads to a null return.
		Vector resultCol = result == null ? new Vector() : null;
		HashMap pkFacts = (HashMap)m_facts.get(paramKey);
		if(pkFacts != null){
			Iterator pvIter = pkFacts.keySet().iterator();
			while(pvIter.hasNext()){
				ObjectFactParamValue pValue = (ObjectFactParamValue)pvIter.next();
				// A null paramValue accepts every stored value. Otherwise the stored value must
				// pass haveSameStart.
				if(paramValue != null && paramValue.haveSameStart(pValue) == false)
					continue;
				HashMap factValues = (HashMap)pkFacts.get(pValue);
				if(factValues != null){
					Iterator fIter = factValues.keySet().iterator();
					while(fIter.hasNext()){
						IFactPattern ifp = (IFactPattern)fIter.next();
						if(pattern.groupEquals(ifp)){
							Fact fact = (Fact)factValues.get(ifp);
							if(result != null) 
								result.addFact(fact);
							else
								resultCol.add(fact);
						}
					}
				}
			}
		}
		return resultCol != null && resultCol.size() > 0 ? resultCol : null;
	}

	/**
	 * Pairs a matched key with its value map between the first and second passes of
	 * getRelatedFacts.
	 */
	private static class ParamKeyFacts {
		public ObjectFactParamKey m_paramKey;
		public HashMap m_map;
		public ParamKeyFacts(ObjectFactParamKey pKey, HashMap facts){
			m_paramKey = pKey;
			m_map = facts;
		}
	}

	/**
	 * Carries a key, a value and its pattern map from the second pass of getRelatedFacts to the
	 * third.
	 */
	private static class ParamValueFacts {
		public ObjectFactParamKey m_paramKey;
		public ObjectFactParamValue m_paramValue;
		public HashMap m_map;
		public ParamValueFacts(ObjectFactParamKey pKey, ObjectFactParamValue pv, HashMap facts){
			m_paramKey = pKey;
			m_paramValue = pv;
			m_map = facts;
		}
	}
	
}

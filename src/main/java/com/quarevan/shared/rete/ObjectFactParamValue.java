package com.quarevan.shared.rete;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ObjectFactParamValue implements Serializable {
	
	// m_ids could be of type Long or Vector
	 
	private Object m_ids;
	
	/**
	 * Marker id; a value holding only this id, as a Long or a one-element Vector, is treated as
	 * compatible with, and contained in, anything.
	 */
	private static final long IRRELEVANT_VALUE = -100;
	
	/**
	 * @param ids database id, or vector of database ids, of the objects along the path.
	 */

  /*@require id instanceof Long || 
             id instanceof Vector && (((Vector)id).size()==0 || ((Vector)id).firstElement() instanceof Long);
  @*/

	public ObjectFactParamValue(Object ids) {
		m_ids = ids;
	}
	
	/**
	 * Constructs an irrelevant value.
	 */
	public ObjectFactParamValue() {
		m_ids = new Long(IRRELEVANT_VALUE);
	}

	/**
	 * Returns null for the Vector form even when that Vector has one element.
	 */
	public Long getId() {
		return (m_ids instanceof Long) ? (Long)m_ids : null;
	}
	
	/**
	 * The Long form gets a fresh Vector; the Vector form returns the stored collection itself.
	 */
	public Collection getIds() {
		if (m_ids instanceof Long) {
			Vector v = new Vector();
			v.add(m_ids);
			return v;
		}
		else return (Collection)m_ids;
	}
	
	public Long getLastId() {
		if (m_ids instanceof Long)
			return (Long)m_ids;
		Vector ids = (Vector)m_ids;
		// An empty Vector makes lastElement throw NoSuchElementException.
		return (Long)ids.lastElement();
	}
	
	public boolean equals(Object t) {
		// Hashtables will use equals(), so it is important that equals work when 
		// passed other types.
		if (!(t instanceof ObjectFactParamValue)||t==null) 
			return false;
		
		ObjectFactParamValue that = (ObjectFactParamValue)t;
		// The Long 5 equals the Vector {5}. A null entry equals only a null entry.
		if (m_ids instanceof Long) {
			Long thisId = (Long)m_ids;
			if (that.m_ids instanceof Long)
				return thisId.equals((Long)that.m_ids);
			Vector thatCol = (Vector)that.m_ids;
			if (thatCol.size()!=1) return false;
			return thisId.equals((Long)thatCol.elementAt(0));
		}
		else {
			Vector thisCol = (Vector)m_ids;
			if (that.m_ids instanceof Long) {
				if (thisCol.size()!=1) return false;
				Long thatId = (Long)that.m_ids;
				return thatId.equals((Long)thisCol.elementAt(0));
			}
			else {
				Vector thatCol = (Vector)that.m_ids;
				if (thisCol.size()!=thatCol.size()) return false;
				for (int i=0; i<thisCol.size(); i++) {
					Long thisId = (Long)thisCol.get(i);
					Long thatId = (Long)thatCol.get(i);
					if (thisId==null && thatId!=null) return false;
					if (thisId!=null && !thisId.equals(thatId)) return false;
				}
				return true;
			}
		}
	}
	
	public int hashCode() {
		// Long ids are cut to int and null entries add nothing, so the Long 5 and {5} hash alike,
		// as equals requires.
		if (m_ids instanceof Long)
			return (int)((Long)m_ids).longValue();
		int hc = 0;
		Iterator iter = ((Vector)m_ids).iterator();
		while (iter.hasNext()) {
			Long id = (Long)iter.next();
			if (id!=null)
				hc += (int)id.longValue();
		}
		return hc;		
	}
	
	/**
	 * @param thisKey ObjectPramKey associated with this value.
	 * @param thatKey ObjectPramKey associated with that paramter.
	 * @param thatValue ParameterValue to be compared.
	 * @return boolean indicating whether 2 ObjectParamValues have id values consistent with each other.
	 */
	public boolean isCompatible(ObjectFactParamKey thisKey, ObjectFactParamKey thatKey, ObjectFactParamValue thatValue) {
		// We're going to begin with the first name and compare. If names are different, then the rest does not matter.
		// If names are the same then compare id values. If the same id again, then move to next name and compare.
		// If names same, but different ids, then they are incompatible. If one has null(end of chain), then compatible.
		if (isIrrelevant() || thatValue.isIrrelevant()) 
			return true;
		Vector thisNames = thisKey.getPathNames();
		Vector thatNames = thatKey.getPathNames();
		Vector thisIds = (Vector)getIds();
		Vector thatIds = (Vector)thatValue.getIds();
		// Only the common length is compared, so a path that is shorter but equal so far counts as
		// compatible.
		int minSize = thisNames.size()<thatNames.size() ? thisNames.size() : thatNames.size();
		for (int i=0; i<minSize; i++) {
			String thisName = (String)thisNames.get(i);
			String thatName = (String)thatNames.get(i);
			// Example: names {a,b}, ids {1,2} against {a,b}, {1,3} is false; against {a,c}, {1,3}
			// it is true at index 1.
			if (!thisName.equals(thatName)) 
				return true;
			else if (i>=thisIds.size() || i>=thatIds.size())
				return false;
			Long thisId = (Long)thisIds.get(i);
			Long thatId = (Long)thatIds.get(i);
			if (thisId==null || thatId==null)
				return true;
			if (!thisId.equals(thatId))
				return false;
		}
		return true;
	}
	
	/** Is this an irrelevant value ? 
    * Irrelevant value can be either single Long Id or vector of one Long Id.
	 */
	public boolean isIrrelevant() {
		if (m_ids instanceof Long && ((Long)m_ids).longValue()==IRRELEVANT_VALUE)
			return true;
    else if (m_ids instanceof Vector) {
      Vector v = (Vector)m_ids;
      if (v.size()==1) {
        Long id = (Long)v.firstElement();
        if (id!=null && id.longValue() == IRRELEVANT_VALUE)
           return true;
      }
    }
		return false;
	}
	
	/**
	 * Cuts this value to the length of the passed in key, padding with null values where this value is shorter.
	 * @return ObjectFactParamValue whose length is equal to that of the passed in ObjectFactParamKey.
	 */
	public ObjectFactParamValue createPartialValue(ObjectFactParamKey paramKey) {
		Vector myIds = (Vector)getIds();
		int sz = paramKey.getPathNames().size();
		Vector partialIds = new Vector(sz);
		// Example: ids {1,2,3} with a key of size 2 give {1,2}; with size 4 they give
		// {1,2,3,null}.
		if (sz<myIds.size()) {
			for (int i=0; i<sz; i++)
				partialIds.add(myIds.get(i));
		}
		else {
			for (int i=0; i<sz; i++)
				if (i<myIds.size())
					partialIds.add(myIds.get(i));
				else 
					partialIds.add(null);
		}
		return new ObjectFactParamValue(partialIds);
	}
	
	/**
	 * Going to walk down the path of this ObjectParamKey and find a prefix of this path in the path of otherKey, the key
	 * for the other parameter being compared. From that point on in this key, until the end, we'll build a vector of null values.
	 * The prefix of this param key can be of 0 length. 
	 * @param myKey KeyFactParamKey for this ObjectFactParamValue.
	 * @param otherKey key of the other parameter being compared.
	 * @return ObjectFactParamValue with ids specific to this ParamValue and padded with null to account
	 *    for difference between myKey and otherKey. If no match is found then null is returned.
	 */
	public ObjectFactParamValue createPartialValue(ObjectFactParamKey myKey, ObjectFactParamKey otherKey) {
		Vector myIds = (Vector)getIds();
		Vector myNames = myKey.getPathNames();
		Vector otherNames = otherKey.getPathNames();
		Vector partialIds = new Vector(otherNames.size());
		// Ids that do not line up one-to-one with the names give null.
		if (myIds.size()!=myNames.size()) return null;
		// The result is as long as the longer of the two paths.
		int maxSize = Math.max(myNames.size(), otherNames.size());
		boolean nullsOnly = false;
		for (int i=0; i<maxSize; i++) {
			if (i>=myNames.size() || i>=otherNames.size()) 
				partialIds.add(null);
			else {
				String otherName = (String)otherNames.get(i);
				String myName = (String)myNames.get(i);
				// After the first differing name, every later position is null even if names match
				// again: my {a,b,c}, ids {1,2,3}, other {a,x,c,d} give {1,null,null,null}.
				if (nullsOnly || !myName.equals(otherName)) {
					partialIds.add(null);
					nullsOnly=true;
				}
				else 
					partialIds.add(myIds.get(i));
			}
		}
		// This size is zero only when both paths are empty.
		if (partialIds.size()==0) return null;
		else return new ObjectFactParamValue(partialIds);
	}
	
	/**
	 * @return true if this ObjectFactParamValue has null values somwere along the path.
	 */
	public boolean isPartialValue() {
		// The Long form is never partial.
		if (m_ids instanceof Long) return false;
		return ((java.util.Collection)m_ids).contains(null);
	}
	
	/**
	 * @return number of non-null ids in this ObjectFactParamValue from the begining until first null.
	 */
	public int nmbOfDefinedIds() {
		if (m_ids==null) 
			return 0;
		else if (m_ids instanceof Long) 
			return 1;
		Vector ids = (Vector)m_ids;
		// Example: {1,2,null,4} gives 2.
		for (int i=0; i<ids.size(); i++) {
			Long id = (Long)ids.get(i);
			if (id==null) return i;
		}
		return ids.size();
	}
	
	/**
	 * @param thisKey ObjectPramKey associated with this value.
   * @param thatKey ObjectPramKey associated with that paramter.
   * @param thatValue ParameterValue to be compared.
   * @return boolean indicating whether this ObjectParamValue has the same ids as first part of other.
	 */
	public boolean contains(ObjectFactParamKey thisKey, ObjectFactParamKey thatKey, ObjectFactParamValue thatValue) {
		Vector thisIds = (Vector)getIds();
		Vector thatIds = (Vector)thatValue.getIds();
		// Empty or irrelevant values count as contained.
		if (thisIds.size()==0 || thatIds.size()==0 || isIrrelevant() || thatValue.isIrrelevant())
			return true;
		int idx = thisKey.getContainmentIdx(thatKey);
		if (idx==-1) return false;
		if (idx>=thisIds.size()) return false;
		// That's ids are compared with this's ids starting at idx. A null in that ends the check
		// as true; a null in this gives false.
		for (int i=0; i<thatIds.size(); i++) {
			if (i+idx>=thisIds.size())
				return false;
			Long thatId = (Long)thatIds.get(i);
			Long thisId = (Long)thisIds.get(i+idx);
			if (thatId==null) 
				return true;
			if (thisId==null || !thisId.equals(thatId))
				return false;
		}
		return true;
	}
	
	/**
	 * @return boolean indicating whether this ObjectParamValue starts with same ids as another one.
	 */
	public boolean haveSameStart(ObjectFactParamValue that) {
		Vector thisIds = (Vector)getIds();
		Vector thatIds = (Vector)that.getIds();
		// Only the shorter length is compared, and a null on either side ends the check as true.
		if (thisIds.size()==0 || thatIds.size()==0) 
			return true;
		for (int i=0; i<thatIds.size(); i++) {
			if (i>=thisIds.size())
				return true;
			Long thatId = (Long)thatIds.get(i);
			if (thatId==null) 
				return true;
			Long thisId = (Long)thisIds.get(i);
			if (thisId==null) 
				return true;
			if (thisId.longValue()!=thatId.longValue())
				return false;
		}
		return true;
	}
	
	
	/**
	 * Used to create head of trigger tuple to be put in alpha, or beta, meory.
	 * @param myKey ObjectFactParamKey associated with this value.
	 * @param otherKey ObjectFactParamKey associated to the ParamValue to join with.
	 * @param truncationLevel number of levels to travel up this value's path.
	 * Example: this value could be <12,34,34,56,56,38,39> and the other value could be: <112,34,34,56,56>.
	 *   If number of truncation levels is 2, then the returned trun value should be <12,34,34>.
	 */
	public ObjectFactParamValue truncate(ObjectFactParamKey myKey, ObjectFactParamKey otherKey, int truncationLevel) {
		// These checks also reject null keys.
		if (!(myKey instanceof ObjectFactParamKey) || !(otherKey instanceof ObjectFactParamKey)) return null;
		ObjectFactParamKey thisKey = myKey;
		ObjectFactParamKey thatKey = otherKey;
		
		int idx;
		Object thatName = thatKey.getObjectName();
		if (thatName==null) {
			// This should only happen for a table name fact, i.e. attribute equal to null.
			// In that case, one key will have null as its first path, and the other key will have table
			// name as its first path. They match on full length.
			idx = 0;
		}
		else {
			idx = thisKey.getContainmentIdx(thatKey);
			if (idx==-1) return null;
		}
		Vector thisIds = (Vector)getIds();
		int thatKeyLength = thatKey.getPathNames().size();
		// Doc example: 7 ids, idx 1, that key length 4, level 2 give 1+4-2=3, so 4 ids are dropped
		// and <12,34,34> remains.
		int truncatedLength = idx+thatKeyLength-truncationLevel;
		int nmbToTruncate = thisIds.size()-truncatedLength;
		// A value already shorter than the target length is returned as a full copy.
		if (nmbToTruncate<0) return new ObjectFactParamValue(new Vector(thisIds));
		Vector thatIds = new Vector(thisIds.size());
		for (int i=0; i<thisIds.size()-nmbToTruncate; i++) {
			thatIds.add(thisIds.get(i));
		}
		return new ObjectFactParamValue(thatIds);
	}

  public ObjectFactParamValue truncate(int truncationLevel) {
		Vector ids = (Vector)getIds();
    // A negative level returns a full copy; a level at or above the size returns an empty value.
    if (truncationLevel<0) 
       return new ObjectFactParamValue(new Vector(ids));
		Vector copyIds = new Vector(ids.size());
		for (int i=0; i<ids.size()-truncationLevel; i++) {
			copyIds.add(ids.get(i));
		}
		return new ObjectFactParamValue(copyIds);
	}
}

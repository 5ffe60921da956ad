package com.quarevan.shared.data;

import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Data class used to define an object reference on a configuration element
 *
 */
public class ObjectReference implements Serializable {
	public String m_objectName;
	public long m_objectId;
	public String m_matchingAttrInReferred;
	
	public ObjectReference(){}
	
	public ObjectReference(String name, long id){
		m_objectName = name;
		m_objectId = id;
	}
	
	public ObjectReference(String name, long id, String matchingAttrInReferred){
		this(name, id);
		m_matchingAttrInReferred = matchingAttrInReferred;
	}
	
	/**
	 * Get the data object representation of this ObjectReference
	 * @return
	 * 	Data object representation of this ObjectReference
	 */
	public DataObject asDataObject(){
		// The names REN, RID and RMA must match the attributes of
		// EntityAttributeType.REFERENCE_TYPE. The id is boxed as a Long because fromDataObject
		// casts it back to Long.
		SimpleDataObject dob = new SimpleDataObject(EntityAttributeType.REFERENCE_TYPE);
		try{
			dob.setAttributeValue("REN", m_objectName);
			dob.setAttributeValue("RID", new Long(m_objectId));
			dob.setAttributeValue("RMA", m_matchingAttrInReferred);
		}catch(InvalidParameterException e){
			//Shouldn't happen
		}
		return dob;
	}
	
	/**
	 * Equality uses only the name and the id, so two references that differ only in
	 * m_matchingAttrInReferred count as equal. m_objectName must be non-null on this side.
	 */
	public boolean equals(Object o){
		if(!(o instanceof ObjectReference)){
			return false;
		}
		ObjectReference that = (ObjectReference)o;
		if(this.m_objectName.equals(that.m_objectName) && this.m_objectId == that.m_objectId){
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same fields as equals, so equal references hash alike. For example, a name with
	 * hash 10 and id 5 gives 15.
	 */
	public int hashCode(){
		return m_objectName.hashCode() + (int)(m_objectId);
	}

	/**
	 * Initialise a new ObjectReference from the supplied data object
	 * @param dob
	 * 		The data object to initialise from
	 * @return
	 * 		a new ObjectReference
	 */
	public static ObjectReference fromDataObject(DataObject dob) {
		ObjectReference ref = new ObjectReference();
		try {
			ref.m_objectName = (String)dob.getAttributeValue("REN");
			Long l = (Long)dob.getAttributeValue("RID");
			// A missing RID becomes 0.
			ref.m_objectId = l == null ? 0 : l.longValue();
			ref.m_matchingAttrInReferred = (String)dob.getAttributeValue("RMA");
		} catch (InvalidParameterException e) {
			//Shouldn't happen
		}
		return ref;
	}
	
	/**
	 * Test whether the supplied data object holds an empty reference
	 * @param dob
	 * 		the data object representing an ObjectReference
	 * @return
	 * 		true if neither a reference name nor a reference id is set, false otherwise
	 */
	public static boolean blankData(DataObject dob) throws InvalidParameterException{
		// Only REN and RID are checked, so a data object with just RMA set still counts as blank.
		Object refName = dob.getAttributeValue("REN");
		Object refId = dob.getAttributeValue("RID");
		if(refName == null && refId == null){
			return true;
		}
		return false;
	}
	
	/**
	 * Compare two arrays of ObjectReferences for contents and order
	 * @param refs1
	 * @param refs2
	 * @return
	 */
	public static boolean compare(ObjectReference[] refs1, ObjectReference[] refs2){
		//If one is null, but not the other, they are different
		if((refs1 == null && refs2 != null) || (refs2 == null && refs1 != null)){
			return false;
		}
		
		//If both are null they are the same
		if(refs1 == null && refs2 == null){
			return true;
		}
		
		if(refs1.length != refs2.length){
			return false;
		}
		
		// The comparison is order-sensitive, so [A,B] and [B,A] differ. refs1 must contain no null
		// elements.
		for(int i=0; i<refs1.length; i++){
			if(!(refs1[i].equals(refs2[i]))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * When isSingleReference is true, only refsToAdd[0] is kept and existing references are
	 * dropped; refsToAdd then needs at least one element. With no existing references, refsToAdd
	 * is returned as the same array, not a copy. Otherwise the result is the union with duplicates
	 * removed by equals, in HashSet iteration order rather than input order; for example, {A,B}
	 * merged with {B,C} gives three elements.
	 */
	public static ObjectReference[] calculateNewReferences(ObjectReference[] existRefs, ObjectReference[] refsToAdd, String refOwnerName, String refOwnerAttrName, boolean isSingleReference){
		ObjectReference[] newRefs = null;
		//If we are setting a single reference or the attribute currently has no value we can just set it to the value passed in
		if(isSingleReference){
			newRefs = new ObjectReference[1];
			newRefs[0] = refsToAdd[0];
		}else if(existRefs == null || existRefs.length == 0){
			newRefs = refsToAdd;
		}else{
			HashSet set = new HashSet(existRefs.length + refsToAdd.length);
			for(int i=0; i<existRefs.length; i++){
				set.add(existRefs[i]);
			}
			for(int i=0; i<refsToAdd.length; i++){
				set.add(refsToAdd[i]);
			}
			newRefs = new ObjectReference[set.size()];
			int i = 0;
			for(Iterator iter=set.iterator(); iter.hasNext();){
				newRefs[i] = (ObjectReference)iter.next();
				i++;
			}
		}
		return newRefs;
	}
	
}

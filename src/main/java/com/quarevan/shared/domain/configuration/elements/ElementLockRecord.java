/*
 * Identifies a lock on one configuration element by element type, element id and the name of the
 * holder. Equality and hashing cover exactly those three fields. It converts to and from a
 * DataObject with a lazily built shared SDOType, in the same key-per-field way as the history
 * record. A static helper turns a decimal version string into an integer id.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class ElementLockRecord implements IServiceParameter, Serializable {
	
	/**
	 * Element type codes stored in m_elemType.
	 */
	public static final int ENTITY = 0;
	public static final int QUERY = 1;
	public static final int PROCESS = 2;
	public static final int DOCUMENT = 3;
	public static final int ACCESS_LEVL = 4;
	public static final int SCHED_RULES = 5;
	public static final int NOTIF = 6;
	public static final int BO_GROUP = 7;
	public static final int LOCALE = 8;	
	public static final int SERVICE = 9;	
	public static final int VP = 10;
	public static final int DV_PROPS = 11;
	public static final int DV = 12;

	
	private int m_elemType;
	private String m_lockedBy;
	private int	m_elemId;
	private static final String ATTR_ELEM_TYPE = "ET";
	private static final String ATTR_LOCKED_BY = "LB";
	private static final String ATTR_ELEM_ID = "EID";
	
	private static transient SDOType s_type = null;
	
	public ElementLockRecord() {
		if (s_type==null) initType();
	}

	public ElementLockRecord(int elemType,int elemId,  String lockedBy) {
		if (s_type==null) initType();
		m_elemType = elemType;
		m_elemId = elemId;
		m_lockedBy = lockedBy;
	}	
	
	public int getElementType() { return m_elemType; }
	public String getLockedBy() { return m_lockedBy; }
	public int getElementId() { return m_elemId; }
	
	/**
	 * The holder names are compared through String.valueOf, so two null holders are equal, and a
	 * null holder also equals the literal string "null".
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ElementLockRecord)) return false;
		ElementLockRecord that = (ElementLockRecord)o;
		if (that.m_elemId != m_elemId || that.m_elemType != m_elemType || !String.valueOf(that.m_lockedBy).equals(String.valueOf(m_lockedBy))) return false;
		return true;
	}

	/**
	 * Uses the same three fields and the same String.valueOf handling as equals, so equal records
	 * always hash alike. For example, type 1, id 2 gives h = 31*1 + 2 = 33, then 31*33 plus the
	 * hash of the holder string.
	 */
	public int hashCode() {
		int h = 31 * m_elemType + m_elemId;
		return 31 * h + String.valueOf(m_lockedBy).hashCode();
	}

	/**
	 * Uses the shared type without building it; either constructor builds it. Any
	 * InvalidParameterException is swallowed, leaving later attributes unset.
	 */
	public DataObject asDataObject()    {
		DataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue("IServParam_FQN",getClass().getName());  
			dob.setAttributeValue(ATTR_ELEM_ID,new Integer(m_elemId));  
			dob.setAttributeValue(ATTR_ELEM_TYPE,new Integer(m_elemType));
			dob.setAttributeValue(ATTR_LOCKED_BY,m_lockedBy);  
		}
		catch (InvalidParameterException e) {}
		return dob;
	}
	
	/**
	 * Each attribute is read separately. A missing holder becomes null, and a missing or null id
	 * or type becomes -1.
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException	{	
		try { m_lockedBy = (String)dob.getAttributeValue(ATTR_LOCKED_BY);	} catch (InvalidParameterException ipe) { m_lockedBy = null; }	
		try { Integer i = (Integer)dob.getAttributeValue(ATTR_ELEM_ID); m_elemId = i==null ? -1 : i.intValue(); } catch (InvalidParameterException ipe) { m_elemId = -1; }	
		try { Integer i = (Integer)dob.getAttributeValue(ATTR_ELEM_TYPE); m_elemType = i==null ? -1 : i.intValue(); } catch (InvalidParameterException ipe) { m_elemType = -1; }	
	}
	
	/**
	 * Scales the parsed decimal by 10000 and truncates, so "0.34" gives 3400 and "1.2" gives
	 * 12000. Text that does not parse, including null, gives -1 because every exception is caught.
	 */
	public static int toVersionId(String versionStr) {
		try {
			double ver = Double.parseDouble(versionStr);
			return (int)(ver*10000);				
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the shared type without building it, so it is null until some constructor has run.
	 */
	public DOType getSDOType()	{
		return s_type;	
	}

	/**
	 * Registers "IServParam_FQN" plus the holder, id and type attributes. Exceptions are ignored.
	 */
	private  void initType()	{	
		s_type = new SDOType("ElementLockRecord");
		try {	
			s_type.addAttribute("IServParam_FQN",SDOType.STRING);
			s_type.addAttribute(ATTR_LOCKED_BY,SDOType.STRING);
			s_type.addAttribute(ATTR_ELEM_ID,SDOType.INT32);
			s_type.addAttribute(ATTR_ELEM_TYPE,SDOType.INT32);
		}
		catch (Exception e) { }
	}
}

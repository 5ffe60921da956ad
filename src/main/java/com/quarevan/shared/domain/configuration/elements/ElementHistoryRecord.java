/*
 * Records one operation on a configuration element: which element, who checked it in and when, the
 * changes, the operation type and a description. It converts that record to and from an
 * openadaptor DataObject built on one shared SDOType. asDataObject writes each field under a short
 * attribute key, plus the class name under "IServParam_FQN", and initialiseFromDataObject reads
 * the same keys back. The keys registered in initType, written in asDataObject and read in
 * initialiseFromDataObject must therefore stay the same. The constructors, asDataObject and
 * getSDOType each build the shared type first if it is still null.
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
import org.openadaptor.util.DateTimeHolder;

/**
 * Element history record. Meant for storing configuration elements history.
 * 
 */

public class ElementHistoryRecord implements IServiceParameter, Serializable {
	/**
	 * Codes stored in m_operType. initialiseFromDataObject puts -1 there when the attribute is
	 * absent or null.
	 */
	public static final int OPER_TYPE_CHECKIN = 0;
	public static final int OPER_TYPE_ADD = 1;
	
	private int m_elemType;
	private int	m_elemId;
	private String m_checkedInBy;
	private DateTimeHolder m_checkedInTime;
	private String m_changes;
	private int m_operType;
	private String m_description;
	
	/**
	 * Attribute keys used inside the DataObject; each must also be registered in initType with a
	 * matching SDO type.
	 */
	private static final String ATTR_ELEM_TYPE = "ET";
	private static final String ATTR_CHECKED_IN_BY = "CB";
	private static final String ATTR_ELEM_ID = "EID";
	private static final String ATTR_CHECK_IN_TIME = "CIT";
	private static final String ATTR_CHANGES = "CH";
	private static final String ATTR_DESCR = "DE";
	private static final String ATTR_OPER_TYPE = "OT";
	
	/**
	 * One type is shared by all instances. The first constructor call or use builds it, and it is not
	 * serialized.
	 */
	private static transient SDOType s_type = null;
	
	public ElementHistoryRecord() {
		if (s_type==null) initType();
	}

	public ElementHistoryRecord(
			int elemType,
			int elemId,  
			String checkedInBy,  
			DateTimeHolder checkInTime,  
			String changes,
			int operType,
			String descr) {
		if (s_type==null) initType();
		m_elemType = elemType;
		m_elemId = elemId;
		m_checkedInBy = checkedInBy;
		m_checkedInTime = checkInTime;
		m_changes = changes;
		m_description = descr;
		m_operType = operType;	
	}	
	
	public int getOperationType() { return m_operType; }
	public int getElementType() { return m_elemType; }
	public String getCheckedInBy() { return m_checkedInBy; }
	public int getElementId() { return m_elemId; }
	public DateTimeHolder getCheckedInTime() { return m_checkedInTime; }
	public String getChanges() { return m_changes; }
	public String getDescription() { return m_description; }

	/**
	 * Integer fields are boxed to match their INT32 attributes. An InvalidParameterException is
	 * swallowed, so every attribute after the failing one is left unset in the returned object.
	 */
	public DataObject asDataObject()    {
		if (s_type==null) initType();
		DataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue("IServParam_FQN",getClass().getName());  
			dob.setAttributeValue(ATTR_ELEM_ID,new Integer(m_elemId));  
			dob.setAttributeValue(ATTR_ELEM_TYPE,new Integer(m_elemType));
			dob.setAttributeValue(ATTR_CHECKED_IN_BY,m_checkedInBy);
			dob.setAttributeValue(ATTR_CHECK_IN_TIME,m_checkedInTime);
			dob.setAttributeValue(ATTR_CHANGES,m_changes);
			dob.setAttributeValue(ATTR_DESCR,m_description);
			dob.setAttributeValue(ATTR_OPER_TYPE,new Integer(m_operType));
		}
		catch (InvalidParameterException e) {}
		return dob;
	}
	
	/**
	 * Each attribute is read in its own try, so one missing key does not stop the rest. A missing
	 * or null integer becomes -1, and a missing string or time becomes null. A value of the wrong
	 * class throws ClassCastException, which is not caught here.
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException	{	
		try { m_checkedInBy = (String)dob.getAttributeValue(ATTR_CHECKED_IN_BY);	} catch (InvalidParameterException ipe) { m_checkedInBy = null; }	
		try { Integer i = (Integer)dob.getAttributeValue(ATTR_ELEM_ID); m_elemId = i==null ? -1 : i.intValue(); } catch (InvalidParameterException ipe) { m_elemId = -1; }	
		try { Integer i = (Integer)dob.getAttributeValue(ATTR_ELEM_TYPE); m_elemType = i==null ? -1 : i.intValue(); } catch (InvalidParameterException ipe) { m_elemType = -1; }	
		try { m_checkedInTime = (DateTimeHolder)dob.getAttributeValue(ATTR_CHECK_IN_TIME);	} catch (InvalidParameterException ipe) { m_checkedInTime = null; }	
		try { m_changes = (String)dob.getAttributeValue(ATTR_CHANGES);	} catch (InvalidParameterException ipe) { m_changes = null; }
		try { Integer i = (Integer)dob.getAttributeValue(ATTR_OPER_TYPE); m_operType = i==null ? -1 : i.intValue(); } catch (InvalidParameterException ipe) { m_operType = -1; }	
		try { m_description = (String)dob.getAttributeValue(ATTR_DESCR);	} catch (InvalidParameterException ipe) { m_description = null; }
	}

	/**
	 * Builds the shared type first if needed, so this works even before any constructor has run.
	 */
	public DOType getSDOType()	{
		if (s_type==null) initType();
		return s_type;	
	}

	/**
	 * Registers "IServParam_FQN" plus one attribute per field. Any exception while adding is
	 * ignored, which can leave a partly built type assigned to s_type.
	 */
	private  void initType()	{	
		s_type = new SDOType("ElementHistoryRecord");
		try {	
			s_type.addAttribute("IServParam_FQN",SDOType.STRING);
			s_type.addAttribute(ATTR_CHECKED_IN_BY,SDOType.STRING);
			s_type.addAttribute(ATTR_ELEM_ID,SDOType.INT32);
			s_type.addAttribute(ATTR_ELEM_TYPE,SDOType.INT32);
			s_type.addAttribute(ATTR_CHANGES,SDOType.STRING);
			s_type.addAttribute(ATTR_CHECK_IN_TIME,SDOType.DATETIME);
			s_type.addAttribute(ATTR_DESCR,SDOType.STRING);
			s_type.addAttribute(ATTR_OPER_TYPE,SDOType.INT32);
		}
		catch (Exception e) { }
	}

}

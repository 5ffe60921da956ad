/*
 * Records one synchronisation of an event: the user and calendar it belongs to, the local event id
 * and entity name, the vendor and vendor-side event id, and the time of the sync. It converts to
 * and from a DataObject whose static SDOType is built on the first construction, with the ids held
 * as INT64 values and the time as a DATETIME value.
 */
package com.quarevan.shared.data;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;

public class SyncLogRecord implements IServiceParameter, Serializable {

  public static final String VENDOR_GOOGLE = "Google";

  private long m_userId;
  private String m_calendarId;
  private long m_eventId;
  private String m_eventEntityName;
  private String m_vendorEventId;
  private String m_vendorId;
  private DateTimeHolder m_syncTime;

  private static SDOType s_type = null;

  private static final String ATTR_USER_ID = "UID";
  private static final String ATTR_CAL_ID = "CID";
  private static final String ATTR_EVENT_ID = "EID";
  private static final String ATTR_EVENT_NAME = "EN";
  private static final String ATTR_EVENT_VENDOR_ID = "EVID";
  private static final String ATTR_VENDOR_ID = "VID";
  private static final String ATTR_SYNC_TIME = "ST";

  /**
   * This is the only constructor, so fields are filled through the setters or
   * initialiseFromDataObject.
   */
  public SyncLogRecord() {
    if (s_type == null) {
      initType();
    }
  }

  public long getUserId() {
    return m_userId;
  }

  public void setUserId(long id) {
    m_userId = id;
  }

  public String getCalendarId() {
    return m_calendarId;
  }

  public void setCalendarId(String id) {
    m_calendarId = id;
  }

  public long getEventId() {
    return m_eventId;
  }

  public void setEventId(long id) {
    m_eventId = id;
  }

  public String getEventEntityName() {
    return m_eventEntityName;
  }

  public void setEventEntityName(String name) {
    m_eventEntityName = name;
  }

  public String getVendorEventId() {
    return m_vendorEventId;
  }

  public void setVendorEventId(String id) {
    m_vendorEventId = id;
  }

  public String getVendorId() {
    return m_vendorId;
  }

  public void setVendorId(String id) {
    m_vendorId = id;
  }

  public DateTimeHolder getSyncTime() {
    return m_syncTime;
  }

  public void setSyncTime(DateTimeHolder dth) {
    m_syncTime = dth;
  }

  /**
   * An InvalidParameterException from any setAttributeValue call is swallowed, so the record is
   * returned with only the attributes set before that call.
   */
  public DataObject asDataObject() {
    DataObject dob = new SimpleDataObject(s_type);
    try {
      dob.setAttributeValue("IServParam_FQN", (getClass().getName()));
      dob.setAttributeValue(ATTR_CAL_ID, m_calendarId);
      // The long ids are boxed as Long to fit the INT64 attributes, and initialiseFromDataObject
      // unboxes them through a Long cast.
      dob.setAttributeValue(ATTR_EVENT_ID, new Long(m_eventId));
      dob.setAttributeValue(ATTR_EVENT_VENDOR_ID, m_vendorEventId);
      dob.setAttributeValue(ATTR_SYNC_TIME, m_syncTime);
      dob.setAttributeValue(ATTR_USER_ID, new Long(m_userId));
      dob.setAttributeValue(ATTR_VENDOR_ID, m_vendorId);
      dob.setAttributeValue(ATTR_EVENT_NAME, m_eventEntityName);
    } catch (InvalidParameterException e) {
    }
    return dob;
  }

  /**
   * Reads every attribute in a fixed order and turns an InvalidParameterException on any of them
   * into a DataObjectException that names the field. Fields are assigned as they are read, so a
   * failure on the sync time leaves calendar id, event id and vendor event id already updated and
   * the rest unchanged.
   */
  public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
    try {
      m_calendarId = (String) dob.getAttributeValue(ATTR_CAL_ID);
    } catch (InvalidParameterException ipe) {
      throw new DataObjectException("Calendar id is not defined in SyncLogRecord");
    }

    try {
      // A value that is present but null makes the longValue call throw NullPointerException
      // rather than DataObjectException, while null strings and a null time are accepted.
      m_eventId = ((Long) dob.getAttributeValue(ATTR_EVENT_ID)).longValue();
    } catch (InvalidParameterException ipe) {
      throw new DataObjectException("Event id is not defined in SyncLogRecord");
    }

    try {
      m_vendorEventId = (String) dob.getAttributeValue(ATTR_EVENT_VENDOR_ID);
    } catch (InvalidParameterException ipe) {
      throw new DataObjectException("Vendor event id is not defined in SyncLogRecord");
    }

    try {
      m_syncTime = (DateTimeHolder) dob.getAttributeValue(ATTR_SYNC_TIME);
    } catch (InvalidParameterException ipe) {
      throw new DataObjectException("Sync time is not defined in SyncLogRecord");
    }

    try {
      m_vendorId = (String) dob.getAttributeValue(ATTR_VENDOR_ID);
    } catch (InvalidParameterException ipe) {
      throw new DataObjectException("Vendor id is not defined in SyncLogRecord");
    }

    try {
      m_eventEntityName = (String) dob.getAttributeValue(ATTR_EVENT_NAME);
    } catch (InvalidParameterException ipe) {
      throw new DataObjectException("Entity name is not defined in SyncLogRecord");
    }

    try {
      m_userId = ((Long) dob.getAttributeValue(ATTR_USER_ID)).longValue();
    } catch (InvalidParameterException ipe) {
      throw new DataObjectException("User id is not defined in SyncLogRecord");
    }
  }

  public DOType getSDOType() {
    return s_type;
  }

  /**
   * Called only while s_type is null. Its eight attributes, counting the class name key, must
   * match the keys that asDataObject writes.
   */
  private void initType() {
    s_type = new SDOType("SyncLogRecord");
    try {
      s_type.addAttribute("IServParam_FQN", SDOType.STRING);
      s_type.addAttribute(ATTR_CAL_ID, SDOType.STRING);
      s_type.addAttribute(ATTR_EVENT_ID, SDOType.INT64);
      s_type.addAttribute(ATTR_EVENT_VENDOR_ID, SDOType.STRING);
      s_type.addAttribute(ATTR_SYNC_TIME, SDOType.DATETIME);
      s_type.addAttribute(ATTR_USER_ID, SDOType.INT64);
      s_type.addAttribute(ATTR_VENDOR_ID, SDOType.STRING);
      s_type.addAttribute(ATTR_EVENT_NAME, SDOType.STRING);
    } catch (Exception e) {
    }
  }
}

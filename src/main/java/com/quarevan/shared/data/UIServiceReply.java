/*
 * Carries a UI service's reply, made up of a service name, a cancelled flag, a repeat-last flag
 * and an array of collected values, in openadaptor data-object form. getSDOType derives a fresh
 * type from the current array, typing each slot by its runtime class. asDataObject fills an object
 * of that type and wraps nested service parameters in one-element arrays. initialiseFromDataObject
 * reverses this, recreating nested parameters from the class name each one stores.
 */
package com.quarevan.shared.data;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class UIServiceReply implements IServiceParameter {

  public String getServiceName() { return m_serviceName; }
  public void setServiceName(String serviceName) { m_serviceName = serviceName; }

  public boolean operationCancelled() { return m_operationCancelled; }
  public void setOperationCancelled(boolean value) { m_operationCancelled = value; }

  public boolean shouldRepeatLast() { return m_repeatLast; }
  public void setShouldRepeatLast(boolean v) { m_repeatLast = v; }

  public Object[] getCollectedInfo() { return m_collectedInfo; }
  public void setCollectedInfo(Object[] info) { m_collectedInfo = info; }

  //-------------------------------------------------------------------------
  // IServiceParameter implementation
  //
  
  public DOType getSDOType() {

    // A new type is built on every call because its attributes follow the array: {"abc", 5, null}
    // gives UIREPLY_SI0 STRING, UIREPLY_SI1 INT32 and UIREPLY_SI2 STRING. Unlisted classes map to
    // JAVAOBJECT.
    SDOType type = new SDOType("UIServiceReply");
    try {
      type.addAttribute("IServParam_FQN", SDOType.STRING);
      type.addAttribute(ATTR_SERVICE_NAME, SDOType.STRING);
      type.addAttribute(ATTR_SERVICE_CANCELLED, SDOType.BOOLEAN);
      type.addAttribute(ATTR_REPEAT_LAST, SDOType.BOOLEAN);
      type.addAttribute(ATTR_COLLECTED_INFO_SIZE, SDOType.INT32);

      if (m_collectedInfo != null) {
        for (int i = 0; i < m_collectedInfo.length; i++) {
          if (m_collectedInfo[i] == null) {
            type.addAttribute(ATTR_SERVICE_INFO + i, SDOType.STRING);
          } else if (m_collectedInfo[i] instanceof IServiceParameter) {
            type.addAttribute(ATTR_SERVICE_INFO + i, ((IServiceParameter) m_collectedInfo[i]).getSDOType());
          } else if (m_collectedInfo[i] instanceof String) {
            type.addAttribute(ATTR_SERVICE_INFO + i, SDOType.STRING);
          } else if (m_collectedInfo[i] instanceof Integer) {
            type.addAttribute(ATTR_SERVICE_INFO + i, SDOType.INT32);
          } else if (m_collectedInfo[i] instanceof Long) {
            type.addAttribute(ATTR_SERVICE_INFO + i, SDOType.INT64);
          } else if (m_collectedInfo[i] instanceof Double) {
            type.addAttribute(ATTR_SERVICE_INFO + i, SDOType.DOUBLE);
          } else if (m_collectedInfo[i] instanceof Boolean) {
            type.addAttribute(ATTR_SERVICE_INFO + i, SDOType.BOOLEAN);
          } else {
            type.addAttribute(ATTR_SERVICE_INFO + i, SDOType.JAVAOBJECT);
          }
        }
      }
    }
    catch(Exception ex) { }

    return type;
  }

  public DataObject asDataObject() {

    DataObject dob = new SimpleDataObject((SDOType) getSDOType());
    try {
      dob.setAttributeValue("IServParam_FQN", getClass().getName());
      dob.setAttributeValue(ATTR_SERVICE_NAME, m_serviceName);
      dob.setAttributeValue(ATTR_SERVICE_CANCELLED, new Boolean(m_operationCancelled));
      dob.setAttributeValue(ATTR_REPEAT_LAST, new Boolean(m_repeatLast));
      // The count tells the reader how many numbered slots to fetch; a null array is recorded as
      // 0.
      dob.setAttributeValue(ATTR_COLLECTED_INFO_SIZE, m_collectedInfo == null ? new Integer(0) : new Integer(m_collectedInfo.length));

      if (m_collectedInfo != null) {
        for (int i = 0; i < m_collectedInfo.length; i++) {
          if (m_collectedInfo[i] instanceof IServiceParameter) {
            // A nested parameter is stored as a one-element DataObject array, and the reader uses
            // that array type to tell it apart from plain values.
            DataObject[] dobs = new DataObject[1];
            dobs[0] = ((IServiceParameter) m_collectedInfo[i]).asDataObject();
            dob.setAttributeValue(ATTR_SERVICE_INFO + i, dobs);
          } else {
            dob.setAttributeValue(ATTR_SERVICE_INFO + i, m_collectedInfo[i]);
          }
        }
      }
    }
    catch(Exception ex) { return null; }

    return dob;
  }

  public void initialiseFromDataObject(DataObject dob) throws DataObjectException {

    m_serviceName = (String) dob.getAttributeValue(ATTR_SERVICE_NAME);
    Boolean b = (Boolean) dob.getAttributeValue(ATTR_SERVICE_CANCELLED);
    // A missing cancelled flag is read as true, while a missing repeat-last flag is read as false.
    m_operationCancelled = b == null ? true : b.booleanValue();
    b = (Boolean) dob.getAttributeValue(ATTR_REPEAT_LAST);
    m_repeatLast = b == null ? false : b.booleanValue();

    Integer i = (Integer) dob.getAttributeValue(ATTR_COLLECTED_INFO_SIZE);
    int sz = i == null ? 0 : i.intValue();
    // A zero or missing count leaves the array null, so an empty array written out comes back as
    // null.
    if (sz > 0) {
      m_collectedInfo = new Object[sz];
      for (int j = 0; j < sz; j++) {
        Object o = dob.getAttributeValue(ATTR_SERVICE_INFO + j);
        if (o == null) {
          m_collectedInfo[j] = null;
        } else if (o instanceof DataObject[]) {
          DataObject[] dobs = (DataObject[]) o;
          String className = (String) dobs[0].getAttributeValue("IServParam_FQN");
          try {
            // The class is loaded without initialisation and checked against IServiceParameter
            // before newInstance, which needs an accessible no-argument constructor. Any failure
            // here, including a null class name, becomes "Invalid data object".
            Class c = Class.forName(className, false, UIServiceReply.class.getClassLoader());
            if (!IServiceParameter.class.isAssignableFrom(c)) {
              throw new DataObjectException("Invalid data object");
            }
            m_collectedInfo[j] = c.newInstance();
            ((IServiceParameter) m_collectedInfo[j]).initialiseFromDataObject(dobs[0]);
          }
          catch (Exception ex) {
            throw new DataObjectException("Invalid data object");
          }
        } else {
          m_collectedInfo[j] = o;
        }
      }
    } else {
      m_collectedInfo = null;
    }
  }

  //-------------------------------------------------------------------------

  private String m_serviceName;
  private boolean m_operationCancelled;
  private boolean m_repeatLast;
  private Object[] m_collectedInfo;

  /**
   * Each slot key is UIREPLY_SI followed by its index, such as UIREPLY_SI0.
   */
  private static final String ATTR_SERVICE_NAME = "UIREPLY_SN";
  private static final String ATTR_SERVICE_CANCELLED = "UIREPLY_SC";
  private static final String ATTR_REPEAT_LAST = "UIREPLY_RL";
  private static final String ATTR_SERVICE_INFO = "UIREPLY_SI";
  private static final String ATTR_COLLECTED_INFO_SIZE = "UIREPLY_CIS";

}

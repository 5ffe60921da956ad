/*
 * Holds the description of one callable service: its name, text, parameter and nested entity
 * definitions, reply definitions, a URL, a return attribute name and optional REST settings. It
 * converts that description to and from an openadaptor DataObject. The DataObject layout is one
 * static SDOType that initType builds the first time either constructor runs, and getSDOType hands
 * out that shared type. asDataObject and initialiseFromDataObject walk the same attribute keys.
 * Child definitions are written and read through their own DataObject methods, with a VersionInfo
 * parsed from the same fixed string on both sides, and single children are wrapped in one-element
 * arrays.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.EntityDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.INotificationDefinition;
import com.quarevan.shared.domain.configuration.elements.NotificationDefinitionImpl;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class ServiceDescription implements IServiceParameter {
  private String m_serviceName;
  private String m_description;
  private IEntityDefinition[] m_parameters;
  private INotificationDefinition m_reply;
  private IEntityDefinition m_entityReply;
  /**
   * Defaults to false, and is read back as false when the attribute is missing or null.
   */
  private boolean m_wasDiscovered;
  private IEntityDefinition[] m_nestedEnts;
  private String m_url;
  private String m_returnAttrName;
  private RESTServiceDescription m_restDescr;

  /**
   * Shared by every instance; it stays null until the first constructor call runs initType, and
   * later constructions reuse it.
   */
  private static SDOType s_type = null;

  /**
   * These are the attribute keys of the DataObject. asDataObject, initialiseFromDataObject and
   * initType must use the same set, so renaming one stops objects written under the old key from
   * being read back.
   */
  private static final String ATTR_NAME = "Name";
  private static final String ATTR_DESCR = "Descr";
  private static final String ATTR_PARAMS = "Params";
  private static final String ATTR_REPLY = "Reply";
  private static final String ATTR_DISCOVERED = "Discovered";
  private static final String ATTR_NESTED_ENTS = "OE";
  private static final String ATTR_ENT_REPLY = "ER";
  private static final String ATTR_URL = "URL";
  private static final String ATTR_RET_ATTR_NAME = "RAN";
  private static final String ATTR_REST = "REST";

  public ServiceDescription() {
    if (s_type == null) {
      initType();
    }
  }

  /**
   * Leaves the entity reply, nested entities, URL, return attribute name and discovered flag at
   * their defaults; set them through the setters before serialising if they are needed.
   */
  public ServiceDescription(String serviceName,
      String description,
      IEntityDefinition[] params,
      INotificationDefinition reply,
      RESTServiceDescription rd) {
    if (s_type == null) {
      initType();
    }
    m_serviceName = serviceName;
    m_parameters = params;
    m_reply = reply;
    m_description = description;
    m_restDescr = rd;
  }

  public String getServiceName() {
    return m_serviceName;
  }

  public void setServiceName(String name) {
    m_serviceName = name;
  }

  public String getDescription() {
    return m_description;
  }

  public void setDescription(String descr) {
    m_description = descr;
  }

  public IEntityDefinition[] getServiceParams() {
    return m_parameters;
  }

  public void setServiceParams(IEntityDefinition[] params) {
    m_parameters = params;
  }

  public INotificationDefinition getServiceReply() {
    return m_reply;
  }

  public void setServiceReply(INotificationDefinition reply) {
    m_reply = reply;
  }

  public IEntityDefinition getEntityReply() {
    return m_entityReply;
  }

  public void setEntityReply(IEntityDefinition reply) {
    m_entityReply = reply;
  }

  public boolean wasDiscovered() {
    return m_wasDiscovered;
  }

  public void setWasDiscovered(boolean value) {
    m_wasDiscovered = value;
  }

  public IEntityDefinition[] getNestedEntities() {
    return m_nestedEnts;
  }

  public void setNestedEntities(IEntityDefinition[] nestedEnts) {
    m_nestedEnts = nestedEnts;
  }

  public String getURL() {
    return m_url;
  }

  public void setURL(String url) {
    m_url = url;
  }

  public String getReturnAttrName() {
    return m_returnAttrName;
  }

  public void setReturnAttrName(String name) {
    m_returnAttrName = name;
  }

  public RESTServiceDescription getRestSettings() {
    return m_restDescr;
  }

  public void setRestSettings(RESTServiceDescription rd) {
    m_restDescr = rd;
  }

  /**
   * Builds a DataObject of the shared type from the current fields. Any exception inside the try
   * block is swallowed, so a failure in a child conversion returns the object with only the
   * attributes set before that point.
   */
  public DataObject asDataObject() {
    DataObject dob = new SimpleDataObject(s_type);
    try {

      VersionInfo productVersion = new VersionInfo();
      // initialiseFromDataObject parses the same version string, and child definitions receive it
      // on both sides, so a change here must be matched there.
      productVersion.fromString("0.34");

      // Stores the runtime class name, so an instance of a subclass writes its own class name
      // under this key.
      dob.setAttributeValue("IServParam_FQN", (getClass().getName()));
      dob.setAttributeValue(ATTR_NAME, m_serviceName);
      dob.setAttributeValue(ATTR_DESCR, m_description);
      dob.setAttributeValue(ATTR_DISCOVERED, new Boolean(m_wasDiscovered));
      dob.setAttributeValue(ATTR_URL, m_url);
      dob.setAttributeValue(ATTR_RET_ATTR_NAME, m_returnAttrName);

      // A null array and a zero-length array are both written as null, so after a round trip an
      // empty params array comes back as null, not as an empty array.
      if (m_parameters == null || m_parameters.length == 0) {
        dob.setAttributeValue(ATTR_PARAMS, null);
      } else {
        DataObject[] cDobs = new DataObject[m_parameters.length];
        for (int i = 0; i < m_parameters.length; i++) {
          cDobs[i] = m_parameters[i].asDataObject(productVersion);
        }
        dob.setAttributeValue(ATTR_PARAMS, cDobs);
      }

      if (m_nestedEnts == null || m_nestedEnts.length == 0) {
        dob.setAttributeValue(ATTR_NESTED_ENTS, null);
      } else {
        DataObject[] cDobs = new DataObject[m_nestedEnts.length];
        for (int i = 0; i < m_nestedEnts.length; i++) {
          cDobs[i] = m_nestedEnts[i].asDataObject(productVersion);
        }
        dob.setAttributeValue(ATTR_NESTED_ENTS, cDobs);
      }

      if (m_entityReply == null) {
        dob.setAttributeValue(ATTR_ENT_REPLY, null);
      } else {
        // The single entity reply is stored as a one-element array, which matches the array-valued
        // attribute type and the reader that takes element zero.
        DataObject[] cDobs = new DataObject[1];
        cDobs[0] = m_entityReply.asDataObject(productVersion);
        dob.setAttributeValue(ATTR_ENT_REPLY, cDobs);
      }

      if (m_reply == null) {
        dob.setAttributeValue(ATTR_REPLY, null);
      } else {
        DataObject[] d = new DataObject[1];
        d[0] = m_reply.asDataObject(productVersion);
        dob.setAttributeValue(ATTR_REPLY, d);
      }

      // REST related settings
      if (m_restDescr == null) {
        dob.setAttributeValue(ATTR_REST, null);
      } else {
        DataObject[] d = new DataObject[1];
        d[0] = m_restDescr.asDataObject();
        dob.setAttributeValue(ATTR_REST, d);
      }

    } catch (Exception e) {
    }
    return dob;
  }

  /**
   * Fills every field from a DataObject written by asDataObject. Only the service name is
   * mandatory. Every other attribute that is missing, null or fails to convert leaves its field
   * null, or false for the discovered flag.
   */
  public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
    DataObject[] cDobs;

    VersionInfo productVersion = new VersionInfo();
    productVersion.fromString("0.34");

    // The name is read first, so when it is absent the exception is thrown before any other field
    // is touched, and those fields keep their previous values.
    try {
      m_serviceName = (String) dob.getAttributeValue(ATTR_NAME);
      if (m_serviceName == null) {
        throw new DataObjectException("Service name not defined in the data object for Service Description");
      }
    } catch (InvalidParameterException ipe) {
      throw new DataObjectException("Service name not defined in the data object for Service Description");
    }

    try {
      m_description = (String) dob.getAttributeValue(ATTR_DESCR);
    } catch (InvalidParameterException ipe) {
      m_description = null;
    }

    try {
      Boolean b = (Boolean) dob.getAttributeValue(ATTR_DISCOVERED);
      // A null Boolean counts as false; for example, an object whose Discovered value was never
      // set reads back as not discovered.
      m_wasDiscovered = (b == null) ? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_wasDiscovered = false;
    }

    try {
      m_url = (String) dob.getAttributeValue(ATTR_URL);
    } catch (InvalidParameterException ipe) {
      m_url = null;
    }

    try {
      m_returnAttrName = (String) dob.getAttributeValue(ATTR_RET_ATTR_NAME);
    } catch (InvalidParameterException ipe) {
      m_returnAttrName = null;
    }

    cDobs = null;
    try {
      cDobs = (DataObject[]) dob.getAttributeValue(ATTR_PARAMS);
    } catch (InvalidParameterException ipe) {
    }

    // One bad element discards the whole list. If the second of three definitions fails to
    // initialise, m_parameters ends up null rather than holding the first one.
    if (cDobs == null || cDobs.length == 0) {
      m_parameters = null;
    } else {
      try {
        m_parameters = new IEntityDefinition[cDobs.length];
        for (int i = 0; i < cDobs.length; i++) {
          m_parameters[i] = new EntityDefinitionImpl();
          m_parameters[i].initialiseFromDataObject(cDobs[i], productVersion);
        }
      } catch (Exception e) {
        System.err.println("Invalid parameter in ServiceDescription.");
        m_parameters = null;
      }
    }

    DataObject[] nDobs = null;
    try {
      nDobs = (DataObject[]) dob.getAttributeValue(ATTR_NESTED_ENTS);
    } catch (InvalidParameterException ipe) {
    }

    if (nDobs == null || nDobs.length == 0) {
      m_nestedEnts = null;
    } else {
      try {
        m_nestedEnts = new IEntityDefinition[nDobs.length];
        for (int i = 0; i < nDobs.length; i++) {
          m_nestedEnts[i] = new EntityDefinitionImpl();
          m_nestedEnts[i].initialiseFromDataObject(nDobs[i], productVersion);
        }
      } catch (Exception e) {
        // A failure here leaves m_nestedEnts null without printing anything, unlike the parameter
        // and reply cases.
        m_nestedEnts = null;
      }
    }

    DataObject[] erDobs = null;
    try {
      erDobs = (DataObject[]) dob.getAttributeValue(ATTR_ENT_REPLY);
    } catch (InvalidParameterException ipe) {
    }

    // Only element zero is read; any further elements in the array are ignored.
    if (erDobs == null || erDobs.length == 0) {
      m_entityReply = null;
    } else {
      try {
        m_entityReply = new EntityDefinitionImpl();
        m_entityReply.initialiseFromDataObject(erDobs[0], productVersion);
      } catch (Exception e) {
        m_entityReply = null;
      }
    }

    // cDobs is reset to null before each read, so that a missing attribute is not mistaken for the
    // array left over from the previous step.
    cDobs = null;
    try {
      cDobs = (DataObject[]) dob.getAttributeValue(ATTR_REPLY);
    } catch (InvalidParameterException ipe) {
    }
    if (cDobs == null || cDobs.length == 0) {
      m_reply = null;
    } else {
      try {
        m_reply = new NotificationDefinitionImpl();
        m_reply.initialiseFromDataObject(cDobs[0], productVersion);
      } catch (Exception e) {
        System.err.println("Invalid reply in ServiceDescription.");
        m_reply = null;
      }
    }

    cDobs = null;
    try {
      cDobs = (DataObject[]) dob.getAttributeValue(ATTR_REST);
    } catch (InvalidParameterException ipe) {
    }
    if (cDobs == null || cDobs.length == 0) {
      m_restDescr = null;
    } else {
      try {
        m_restDescr = new RESTServiceDescription();
        m_restDescr.initialiseFromDataObject(cDobs[0]);
      } catch (Exception e) {
        m_restDescr = null;
      }
    }
  }

  /**
   * Returns the static type, which is always set once an instance exists, because both
   * constructors ensure initType has run.
   */
  public DOType getSDOType() {
    return s_type;
  }

  /**
   * Replaces the shared static type, and the constructors call it only while s_type is null. All
   * attributes are added inside one try block, so if an addAttribute call throws, the remaining
   * attributes are left off the type.
   */
  private void initType() {
    s_type = new SDOType("ServiceDescription");
    try {
      s_type.addAttribute("IServParam_FQN", SDOType.STRING);

      // One entity definition instance supplies the type used for all three entity-valued
      // attributes.
      EntityDefinitionImpl ei = new EntityDefinitionImpl();

      s_type.addAttribute(ATTR_NAME, SDOType.STRING);
      s_type.addAttribute(ATTR_DESCR, SDOType.STRING);
      s_type.addAttribute(ATTR_PARAMS, ei.getSDOType());
      s_type.addAttribute(ATTR_NESTED_ENTS, ei.getSDOType());
      s_type.addAttribute(ATTR_ENT_REPLY, ei.getSDOType());
      s_type.addAttribute(ATTR_REPLY, new NotificationDefinitionImpl().getSDOType());
      s_type.addAttribute(ATTR_DISCOVERED, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_URL, SDOType.STRING);
      s_type.addAttribute(ATTR_RET_ATTR_NAME, SDOType.STRING);
      s_type.addAttribute(ATTR_REST, new RESTServiceDescription().getSDOType());
    } catch (Exception e) {
    }
  }
}

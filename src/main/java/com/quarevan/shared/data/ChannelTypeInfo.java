/*
 * Describes one channel type (names, editor name, intelligence-type applicability, default
 * settings and a service-discovery flag) and converts it to and from an openadaptor
 * SimpleDataObject. The first constructor call builds three static SDOType schemas under a class
 * lock, and every instance shares them. asDataObject nests the settings as key/value child objects
 * and the applicability as integer child objects, and initialiseFromDataObject reads that layout
 * back. The static helpers decide, from a channel type string and a Hashtable, whether that
 * channel type is enabled. At least one instance must be constructed before asDataObject or
 * getSDOType, because the schemas stay null until then.
 */
package com.quarevan.shared.data;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Encapsulates information about a type of Channels that the CTRL
 * can communicate with.
 */
public class ChannelTypeInfo implements IServiceParameter
{
  private String m_name;
  private String m_extName;
  private String m_editorName;
  /**
   * Intelligence type codes this channel type applies to; null means none were given.
   */
  private int[] m_intellApplicability;
  /**
   * Default channel settings; null is kept as null and serialised as a null attribute.
   */
  private Properties m_defaultSettings;
  private boolean m_canDiscoverServices;

  /**
   * Main schema shared by all instances; it doubles as the "already initialised" marker that the
   * constructors check.
   */
  private static SDOType m_type = null;
  /**
   * Child schema for one applicability entry, built in the same init call as m_type.
   */
  private static SDOType m_intellType = null;
  private static SDOType m_settType = null;

  private static final String ATTR_NAME = "Name";
  private static final String ATTR_EXT_NAME = "EName";
  private static final String ATTR_EDITOR = "Editor";
  private static final String ATTR_INTELLIGENCE = "Intell";
  private static final String ATTR_DEF_SETTINGS = "Settings";
  private static final String ATTR_INTELL_TYPE = "IntellType";
  private static final String ATTR_SETTINGS_KEY = "Key";
  private static final String ATTR_SETTINGS_VAL = "Value";
  private static final String ATTR_DISCOVER_SERVICES = "DServices";

/////////////////////////////////////////////////////////////////////
  public ChannelTypeInfo()
  {
    // The class lock makes the first constructor call build the shared schemas exactly once; only
    // m_type is checked because init assigns all three together.
    synchronized (ChannelTypeInfo.class)
    {
      if (m_type == null)
        init();
    }
  }

/////////////////////////////////////////////////////////////////////
  public ChannelTypeInfo(String name,
                         String extName,
                         String editorName,
                         int[] intelligenceApplicability,
                         Properties defaultChannelSettings,
                         boolean canDiscoverServices)
  {
    synchronized (ChannelTypeInfo.class)
    {
      if (m_type == null)
        init();
    }
    // Fields hold the caller's references as given, so later changes to the array or Properties
    // show through this object.
    m_name = name;
    m_extName = extName;
    m_editorName = editorName;
    m_intellApplicability = intelligenceApplicability;
    m_defaultSettings = defaultChannelSettings;
    m_canDiscoverServices = canDiscoverServices;
  }

/////////////////////////////////////////////////////////////////////
  public String getName()
  {
    return m_name;
  }

/////////////////////////////////////////////////////////////////////
  public String getExternalName()
  {
    return m_extName;
  }

/////////////////////////////////////////////////////////////////////
  public String getEditorName()
  {
    return m_editorName;
  }

/////////////////////////////////////////////////////////////////////
  public int[] getIntelligenceTypeApplicability()
  {
    // Returns the internal array itself, so a caller that changes it also changes this object.
    return m_intellApplicability;
  }

/////////////////////////////////////////////////////////////////////
  public Properties getDefaultChannelSettings()
  {
    return m_defaultSettings;
  }

  public boolean supportsServiceDiscovery()
  {
    return m_canDiscoverServices;
  }

/////////////////////////////////////////////////////////////////////
  public static boolean isEnabled(String channelType, Hashtable pdt)
  {
    // A null table always means disabled, even for "E-mail".
    if (pdt == null)
      return false;
    // keys 107 and 111 mark the standard and custom channel plugins
    boolean standardChannels = (pdt.get(new Integer(107)) != null);
    boolean customChannels = (pdt.get(new Integer(111)) != null);
    boolean standard = isStandardChannel(channelType);
    // Example: "Sockets" is standard, so it is enabled if key 107 or key 111 is present; a
    // non-standard type such as "FTP" needs key 111; "E-mail" is enabled whenever the table is
    // non-null.
    if (channelType.equals("E-mail") ||
       (standard && (standardChannels || customChannels)) ||
       (!standard && customChannels))
      return true;
    else
      return false;
  }

/////////////////////////////////////////////////////////////////////
  public static boolean isStandardChannel(String channelType)
  {
    // Exact, case-sensitive match against five fixed names; "email" or "rest" count as
    // non-standard.
    if (channelType.equals("E-mail") ||
        channelType.equals("Sockets") ||
        channelType.equals("SOAP") ||
        channelType.equals("REST") ||
        channelType.equals("URL"))
      return true;
    else
      return false;
  }

/////////////////////////////////////////////////////////////////////
  public DataObject asDataObject()
  {
    // Relies on m_type having been built by a constructor.
    DataObject dob = new SimpleDataObject(m_type);
    try {
      // Records the runtime class name, so a subclass writes its own name here.
      dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
      dob.setAttributeValue(ATTR_NAME, m_name);
      dob.setAttributeValue(ATTR_EXT_NAME, m_extName);
      dob.setAttributeValue(ATTR_EDITOR, m_editorName);
      dob.setAttributeValue(ATTR_DISCOVER_SERVICES, new Boolean(m_canDiscoverServices));
      if (m_defaultSettings != null)
      {
        // The array is sized from the settings count, and the loop header advances i once per
        // entry, so every slot is filled in iteration order.
        DataObject[] d = new DataObject[m_defaultSettings.size()];
        int i = 0;
        for (Iterator iter = m_defaultSettings.entrySet().iterator(); iter.hasNext(); ++i)
        {
          Map.Entry entry = (Map.Entry)iter.next();
          d[i] = new SimpleDataObject(m_settType);
          d[i].setAttributeValue(ATTR_SETTINGS_KEY, entry.getKey());
          d[i].setAttributeValue(ATTR_SETTINGS_VAL, entry.getValue());
        }
        // The cast passes the whole child array as one Object value.
        dob.setAttributeValue(ATTR_DEF_SETTINGS, (Object)d);
      }
      else
        dob.setAttributeValue(ATTR_DEF_SETTINGS, null);
      if (m_intellApplicability != null)
      {
        DataObject[] d = new DataObject[m_intellApplicability.length];
        for (int i = 0; i < m_intellApplicability.length; i++)
        {
          d[i] = new SimpleDataObject(m_intellType);
          d[i].setAttributeValue(ATTR_INTELL_TYPE, (Object)new Integer(m_intellApplicability[i]));
        }
        dob.setAttributeValue(ATTR_INTELLIGENCE, (Object)d);
      }
      else
        dob.setAttributeValue(ATTR_INTELLIGENCE, null);
    }
    catch (Exception e){
    }
    // Any exception while setting attributes is swallowed, so the returned object may be only
    // partly filled.
    return dob;
  }

/////////////////////////////////////////////////////////////////////
  public void initialiseFromDataObject(DataObject dob) 
    throws DataObjectException
  {
    try{
      // A failure in the scalar attributes, such as a wrong type, becomes a DataObjectException
      // and stops the whole initialisation.
      m_name = (String)dob.getAttributeValue(ATTR_NAME);
      m_extName = (String)dob.getAttributeValue(ATTR_EXT_NAME);
      m_editorName = (String)dob.getAttributeValue(ATTR_EDITOR);
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_DISCOVER_SERVICES);
      // A missing discovery flag reads as false.
      m_canDiscoverServices = (b == null ? false : b.booleanValue());
    }
    catch (Exception e){
      throw new DataObjectException("Invalid data object for channel type info");
    }
    try{
      // Only InvalidParameterException is handled in this block; it leaves the settings null.
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_DEF_SETTINGS);
      if (d != null)
      {
        m_defaultSettings = new Properties();
        for (int i = 0; i < d.length; i++)
        {
          String key = (String)d[i].getAttributeValue(ATTR_SETTINGS_KEY);
          String value = (String)d[i].getAttributeValue(ATTR_SETTINGS_VAL);
          // Entries with a null key or value are skipped, because Properties cannot store nulls.
          if ((key != null) && (value != null))
          {
            m_defaultSettings.setProperty(key, value);
          }
        }
      }
      else
      {
        m_defaultSettings = null;
      }
    }
    catch (InvalidParameterException ipe)
    {
      m_defaultSettings = null;
    }
    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_INTELLIGENCE);
      // An empty array becomes null here, whereas an empty settings array above yields an empty
      // Properties.
      if ((d == null) || (d.length == 0))
      {
        m_intellApplicability = null;
      }
      else
      {
        m_intellApplicability = new int[d.length];
        for (int i = 0; i < d.length; i++)
        {
          Integer type = (Integer)d[i].getAttributeValue(ATTR_INTELL_TYPE);
          // A missing type code is kept as -1 so the positions match; for example, entries {3,
          // null} give [3, -1].
          m_intellApplicability[i] = (type == null ? -1
                                                   : type.intValue());
        }
      }
    }
    catch (InvalidParameterException ipe)
    {
      m_intellApplicability = null;
    }
  }

/////////////////////////////////////////////////////////////////////
  public DOType getSDOType()
  {
    // Null until the first constructor has run.
    return m_type;
  }

/////////////////////////////////////////////////////////////////////
  private void init()
  {
    // The main schema refers to the two child schemas, so settings and applicability are typed as
    // nested objects.
    m_type = new SDOType("ChannelTypeInfo");
    m_intellType = new SDOType("ChannelTypeInfoIntell");
    m_settType = new SDOType("ChannelTypeInfoSettings");
    try
    {
      m_intellType.addAttribute(ATTR_INTELL_TYPE, SDOType.INT32);
      m_settType.addAttribute(ATTR_SETTINGS_KEY, SDOType.STRING);
      m_settType.addAttribute(ATTR_SETTINGS_VAL, SDOType.STRING);
      m_type.addAttribute("IServParam_FQN", SDOType.STRING);
      m_type.addAttribute(ATTR_NAME, SDOType.STRING);
      m_type.addAttribute(ATTR_EXT_NAME, SDOType.STRING);
      m_type.addAttribute(ATTR_EDITOR, SDOType.STRING);
      m_type.addAttribute(ATTR_DEF_SETTINGS, m_settType);
      m_type.addAttribute(ATTR_INTELLIGENCE, m_intellType);
      m_type.addAttribute(ATTR_DISCOVER_SERVICES, SDOType.BOOLEAN);
    }
    catch (Exception e){
    }
  }
}

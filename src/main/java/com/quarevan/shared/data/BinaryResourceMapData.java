/*
 * Wraps a HashMap from String keys to BinaryResource arrays and converts it to and from an
 * openadaptor DataObject. The DataObject holds the class name under IServParam_FQN and a KVPair
 * array, and each pair carries a Key string and a Value array of BinaryResource DataObjects. Both
 * static types are built once, under a class lock, by the first constructor call.
 * initialiseFromDataObject always starts from a new map and rebuilds each resource through
 * BinaryResource.initialiseFromDataObject.
 */
package com.quarevan.shared.data;

import java.util.HashMap;
import java.util.Iterator;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Encapsulates a map of binary resources.
 */
public class BinaryResourceMapData implements IServiceParameter
{
  /**
   * Constructor.
   */
  public BinaryResourceMapData()
  {
    // The lock makes concurrent first constructions create m_type and m_kvType only once.
    synchronized (BinaryResourceMapData.class)
    {
      if (m_type == null)
        init();
    }
    m_map = new HashMap();
  }

  /**
   * Constructor.
   * 
   * @param map
   *          Map to use.
   */
  public BinaryResourceMapData(HashMap map)
  {
    synchronized (BinaryResourceMapData.class)
    {
      if (m_type == null)
        init();
    }
    // The map is kept by reference, so later changes through the caller's reference show up in
    // asDataObject; a null map makes asDataObject throw NullPointerException at size().
    setMap(map);
  }

  /**
   * @See IServiceParameter#asDataObject()
   */
  public DataObject asDataObject()
  {
    DataObject dob = new SimpleDataObject(m_type);
    try
    {
      dob.setAttributeValue("IServParam_FQN", getClass().getName());
      // An empty map is stored as a null KVPair rather than an empty array;
      // initialiseFromDataObject treats null and empty alike and ends with an empty map.
      if (m_map.size() == 0)
      {
        dob.setAttributeValue(ATTR_KEYVALUE_PAIR, null);
      }
      else
      {
        DataObject[] kvDobs = new DataObject[m_map.size()];
        int i = 0;
        for (Iterator iter = m_map.keySet().iterator(); iter.hasNext();)
        {
          // Keys must be Strings and values BinaryResource arrays, or these casts throw
          // ClassCastException.
          String key = (String) iter.next();
          BinaryResource[] value = (BinaryResource[]) m_map.get(key);

          // Create the binary resource dataobjects
          DataObject[] brDobs = new DataObject[value.length];
          for (int j = 0; j < value.length; j++)
          {
            brDobs[j] = value[j].asDataObject();
          }
          
          // Finally, create the key-value pair dataobject
          kvDobs[i] = new SimpleDataObject(m_kvType);
          // Only InvalidParameterException is swallowed; the object built so far is still
          // returned.
          kvDobs[i].setAttributeValue(ATTR_KEY, key);
          kvDobs[i].setAttributeValue(ATTR_VALUE, brDobs);
          i++;
        }
        dob.setAttributeValue(ATTR_KEYVALUE_PAIR, kvDobs);
      }
    }
    catch (InvalidParameterException e)
    {
    }
    return dob;
  }

  /**
   * @See IServiceParameter#initialiseFromDataObject()
   */
  public void initialiseFromDataObject(DataObject dob) throws DataObjectException
  {
    m_map = new HashMap();
    DataObject[] kvDobs = (DataObject[]) dob.getAttributeValue(ATTR_KEYVALUE_PAIR);
    if ((kvDobs != null) && (kvDobs.length > 0))
    {
      for (int i = 0; i < kvDobs.length; i++)
      {
        String key = (String) kvDobs[i].getAttributeValue(ATTR_KEY);

        DataObject[] brDobs = (DataObject[]) kvDobs[i].getAttributeValue(ATTR_VALUE);
        // Pairs with a null or empty Value array are dropped, so {"a": [], "b": [r1]} comes back
        // as just {"b": [r1]}.
        if ((brDobs != null) && (brDobs.length > 0))
        {
          BinaryResource[] br = new BinaryResource[brDobs.length];
          for (int j = 0; j < brDobs.length; j++)
          {
            br[j] = new BinaryResource();
            br[j].initialiseFromDataObject(brDobs[j]);
          }
          m_map.put(key, br);
        }
      }
    }
  }

  /**
   * @See IServiceParameter#getSDOType();
   */
  public DOType getSDOType()
  {
    return m_type;
  }

  /**
   * @return The underlying map.
   */
  public HashMap getMap()
  {
    return m_map;
  }

  /**
   * Set the underlying map.
   * 
   * @param map
   *          Map to use.
   */
  public void setMap(HashMap map)
  {
    m_map = map;
  }

  /**
   * Initialise.
   */
  private void init()
  {
    m_type = new SDOType("BinaryResourceMapData");
    m_kvType = new SDOType("KVType");
    try
    {
      // A throwaway BinaryResource supplies the element type for Value; constructing it also
      // initialises BinaryResource's own static type.
      BinaryResource br = new BinaryResource();
      m_kvType.addAttribute(ATTR_KEY, SDOType.STRING);
      m_kvType.addAttribute(ATTR_VALUE, br.getSDOType());
      m_type.addAttribute("IServParam_FQN",
          SDOType.STRING);
      m_type.addAttribute(ATTR_KEYVALUE_PAIR, m_kvType);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Replaced wholesale by setMap and by initialiseFromDataObject.
   */
  private HashMap m_map; // Underlying map.
  // DataObject type.
  private static SDOType m_type = null;

  /**
   * Shared by every instance to build each KVPair entry in asDataObject.
   */
  private static SDOType m_kvType = null; // The type for the entry object

  // Attributes.
  private static final String ATTR_KEY = "Key";
  private static final String ATTR_VALUE = "Value";
  private static final String ATTR_KEYVALUE_PAIR = "KVPair";
}

/*
 * Wraps a map of String keys to String values and converts it to a DataObject that holds an array
 * of key/value pair objects, and back again. The outer type and the pair type are static, built by
 * init on the first construction and shared by every instance.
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

public class StringMapData implements IServiceParameter {
  /**
   * Keys and values must be Strings: asDataObject casts each one and catches only
   * InvalidParameterException, so other types raise ClassCastException to the caller. The map must
   * also be non-null when asDataObject runs, since its size is read first.
   */
  protected HashMap m_map;

  private static final String ATTR_KEY = "Key";
  private static final String ATTR_VALUE = "Value";
  private static final String ATTR_KEYVALUE_PAIR = "KVPair";

  private static SDOType m_type = null;
  private static SDOType m_kvType = null;


  /**
   * Creates empty data map object
   */
  public StringMapData() {
    if (m_type == null) {
      init();
    }
    m_map = new HashMap();
  }

  /**
   * Creates a data map object from map <code>String, String</code>
   * @param map map that contains data
   */
  public StringMapData(HashMap map) {
    if (m_type == null) {
      init();
    }
    // Stores the given map itself, so later changes made by the caller show up in this object.
    setMap(map);
  }

  public DataObject asDataObject() {
    DataObject dob = new SimpleDataObject(m_type);
    try {
      dob.setAttributeValue("IServParam_FQN", (getClass().getName()));

      // An empty map writes KVPair as null, which initialiseFromDataObject reads back as an empty
      // map.
      if (m_map.size() == 0) {
        dob.setAttributeValue(ATTR_KEYVALUE_PAIR, null);
        return dob;
      }

      DataObject[] kvDobs = new DataObject[m_map.size()];

      String key, value;
      int i = 0;
      // Pairs follow HashMap iteration order, which is unspecified, so two calls on equal maps may
      // order the array differently.
      for (Iterator iter = m_map.keySet().iterator(); iter.hasNext();) {
        key = (String) iter.next();
        value = (String) m_map.get(key);
        kvDobs[i] = new SimpleDataObject(m_kvType);
        kvDobs[i].setAttributeValue(ATTR_KEY, key);
        kvDobs[i].setAttributeValue(ATTR_VALUE, value);
        i++;
      }
      dob.setAttributeValue(ATTR_KEYVALUE_PAIR, kvDobs);
    } catch (InvalidParameterException e) {
    }
    return dob;
  }

  public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
    // A fresh map replaces the current one, so a map passed in earlier through setMap or the
    // constructor is left unmodified. Duplicate keys keep the last value: the pairs (a,1) then
    // (a,2) yield a=2.
    m_map = new HashMap();

    DataObject [] kvDobs = (DataObject []) dob.getAttributeValue(ATTR_KEYVALUE_PAIR);
    if (kvDobs == null || kvDobs.length <= 0) {
        return;
    }

    String key, value;

    for (int i = 0; i < kvDobs.length; i++) {
      key = (String) kvDobs[i].getAttributeValue(ATTR_KEY);
      value = (String) kvDobs[i].getAttributeValue(ATTR_VALUE);

      m_map.put(key, value);
    }
  }

  public DOType getSDOType() {
    return m_type;
  }

  public HashMap getMap() {
    return m_map;
  }

  public void setMap(HashMap map) {
    m_map = map;
  }
  
  /**
   * The pair type gets its attributes before the outer type refers to it as the KVPair attribute
   * type.
   */
  private void init() {
    m_type = new SDOType("StringMapData");
    m_kvType = new SDOType("KVType");

    try {
      m_kvType.addAttribute(ATTR_KEY, SDOType.STRING);
      m_kvType.addAttribute(ATTR_VALUE, SDOType.STRING);

      m_type.addAttribute("IServParam_FQN", SDOType.STRING);
      m_type.addAttribute(ATTR_KEYVALUE_PAIR, m_kvType);
    } catch (Exception e) {
    }
  }
}

/*
 * Maps business rule keys to rule collections, filling and reading the inherited m_table, m_name,
 * m_maxId and SDO types. The whole map converts to and from a data object in which each entry is a
 * Key and Value pair. The key is stored in one of two forms chosen by product version. Deep copies
 * write and re-read that form, and at most one collection, the first with a timer-type key, is
 * written to XML.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.xml.IXMLHelper;

import java.util.Iterator;
import java.util.Map;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * A container for Rule Collections.
 * 
 * The key for this container is a business rule key.
 * 
 */
public class RuleCollectionsContainer extends HashtableContainer implements IDomainVersionContainer {

	/**
	 * Basic constructor. The name serves as an identifier.
	 */

	public RuleCollectionsContainer(String name) {
		super(name);
	}

	public RuleCollectionsContainer() {
		super();
	}

    /**
     * @see com.quarevan.shared.domain.configuration.IConfigurationElement#deepCopy()
     */
    public IConfigurationElement deepCopy() {
		// Copies through a round trip in the data object form at a fixed version string. A
		// DataObjectException while reading yields null.
		RuleCollectionsContainer copy = new RuleCollectionsContainer();
		try {
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
			return copy;
		} catch (DataObjectException e) {
			return null;
		}
    }

    /**
     * Does nothing when told of an import.
     */
    public void notifyImported() {
    }

    /**
     * An empty map writes a null Elems array. For major 0 with minor at most 6, Key holds the
     * BusinessRuleKey itself; minor 7, or any other major, stores a one-element array with the
     * key's data object. Each value is wrapped likewise, and an InvalidParameterException stops
     * filling but still returns the object.
     */
    public DataObject asDataObject(VersionInfo productVersion) {
        DataObject dob = new SimpleDataObject(m_type);
        try {
            dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
            dob.setAttributeValue("Name", m_name);
            dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
            if (m_table.size() != 0) {
                DataObject[] eDobs = new DataObject[m_table.size()];
                int i=0;
				Iterator iter = m_table.keySet().iterator();
				while (iter.hasNext()) {
					BusinessRuleKey key = (BusinessRuleKey) iter.next();
					RuleCollection elem = (RuleCollection) m_table.get(key);
					eDobs[i] = new SimpleDataObject(m_elementsType);
					if (productVersion.m_majorVersion == 0 && productVersion.m_minorVersion <= 6) {
						eDobs[i].setAttributeValue("Key", key);
					} else {
						DataObject[] dk = new DataObject[1];
						dk[0] = key.asDataObject();
						eDobs[i].setAttributeValue("Key", dk);
					}
                    DataObject[] dv = new DataObject[1];
                    dv[0] = elem.asDataObject(productVersion);
					eDobs[i].setAttributeValue("Value", dv);
					i++;
				}
                dob.setAttributeValue("Elems", eDobs);
            } else {
                dob.setAttributeValue("Elems", (DataObject[]) null);
            }
        } catch (InvalidParameterException ipe) {
        }
        return dob;
    }

    /**
     * m_table is not cleared first, so existing entries stay unless a loaded key replaces them. A
     * Name or Elems that cannot be read only prints a message.
     */
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
		try {
			m_name = (String)dob.getAttributeValue("Name");
		} catch (InvalidParameterException ipe) {
			System.err.println("Parameter for name is not defined in the data object for rule collection container. " +
							   "Using default value");
		}

		DataObject[] eDobs = null;
		try {
			eDobs = (DataObject[]) dob.getAttributeValue("Elems");
		} catch (InvalidParameterException ipe) {
			System.err.println("No elements are defined in the data object for rule collection container.");
		}

		if (eDobs != null && eDobs.length > 0) {
            // This is an HashTable with key as a non-atomic type
            // because of this we first need to see how many entries we have 
            // and then parse each of it's elements
			for (int i=0; i<eDobs.length; i++) {
			    try {
                    // Parse the key for this element
					BusinessRuleKey key = null;
					// Must mirror the version rule in asDataObject: the key object itself for
					// major 0 with minor at most 6, otherwise a one-element data object array.
					if (productVersion.m_majorVersion == 0 && productVersion.m_minorVersion <= 6) {
						key = (BusinessRuleKey) eDobs[i].getAttributeValue("Key");
					} else {
						DataObject[] d = (DataObject[])eDobs[i].getAttributeValue("Key");
						if (d != null && d.length > 0) {
							key = new BusinessRuleKey();
							key.initialiseFromDataObject(d[0]);
						}
					}
                    // Get the value associated with this key
                    DataObject[] d = (DataObject[]) eDobs[i].getAttributeValue("Value");
                    // Entries with no key or no value are skipped silently. An exception from one
                    // entry prints a message and skips only that entry.
                    if (key != null) {
                        if (d != null && d.length>0) {
                            RuleCollection elem = new RuleCollection();
                            elem.initialiseFromDataObject(d[0], productVersion);
                            elem.setParent(this);
                            // and add this (key, value) in the hash table
                            m_table.put(key, elem);
                        }
                    }
			    } catch (Exception e) {
					System.err.println("Exception thrown processing element in the data object for rule collection container. Ignoring the element");
                    // Skip to the next element and ignore this one.
			    }
			}
		}
        // we now need to check for the max id key
        try {
            // A stored max id is used when present. Otherwise getMaxId works it out from the
            // values just loaded.
            Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
            m_maxId = (l==null) ? getMaxId(m_table.values()) : l.longValue();
        } catch (InvalidParameterException ipe) {
            // get the max id from the values stored in the table
            m_maxId = getMaxId(m_table.values());
        }
    }

	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();

		// Table iteration order decides which matching entry is reached first. The break stops
		// after that one.
		Iterator iter = m_table.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			BusinessRuleKey brk = (BusinessRuleKey) entry.getKey();
			// Only the collection for event type 18 is written out
			if (brk.getEventType() == EventType.EVENT_TIMER) {
				RuleCollection rc = (RuleCollection) entry.getValue();
				buffer.append(rc.toXML(ident, helper));
				buffer.append("\r\n");
				break;
			}
		}
		return buffer.toString();
	}
    
    /**
     * Pairs a Key of the business rule key SDO type with a Value of the rule collection SDO type.
     * Creating a RuleCollection here also ensures its shared type exists, and any exception leaves
     * the schema partly built.
     */
    protected void initType() {
        m_type = new SDOType("RuleCollectionsContainer");
        m_elementsType = new SDOType("RuleCollectionsContainerElements");
        try {
            m_elementsType.addAttribute("Key", new BusinessRuleKey().getSDOType());
            m_elementsType.addAttribute("Value", new RuleCollection().getSDOType());
            m_type.addAttribute("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute("Name", SDOType.STRING);
            m_type.addAttribute("Elems", m_elementsType);
            m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
        } catch (Exception e) {
        }
    }
}

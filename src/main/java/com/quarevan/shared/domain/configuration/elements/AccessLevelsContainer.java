/*
 * Holds access levels keyed by string and converts them to and from openadaptor data objects.
 * asDataObject writes the name, the id counter and one Key/Value record per level, with each level
 * serialised inside a one-element array. initialiseFromDataObject reads the same layout back and
 * restores the counter. deepCopy chains the two conversions, and toXML joins each level's own XML.
 * Both conversions build records from the types set in initType.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.xml.IXMLHelper;

import java.util.Iterator;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class AccessLevelsContainer
	extends HashtableContainer
	implements IDomainVersionContainer {

	public AccessLevelsContainer(String name) {
		super(name);
	}

	public AccessLevelsContainer() {
		super();
	}

	/**
	 * Returns a deep copy of this object.  All contained entities etc
	 * are also copied.
	 */
	public IConfigurationElement deepCopy() {
		// The copy is made by a round trip through a data object tagged with version 0.34, so
		// every level in the copy is a newly built AccessLevel.
		AccessLevelsContainer copy = new AccessLevelsContainer();
		try {
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
		} catch (DataObjectException eb) {
			// A failed round trip yields null rather than a partial copy.
			return null;
		}
		return copy;
	}

	/**
	 * Importing needs no extra work for access levels.
	 */
	public void notifyImported() {}

	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject dob = new SimpleDataObject(m_type);
		try {
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			dob.setAttributeValue("Name", m_name);
			dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
			// An empty table is stored with Elems set to null, which initialiseFromDataObject
			// reads back as no elements.
			if (m_table.size() == 0) {
				dob.setAttributeValue("Elems", null);
				return dob;
			}
			DataObject[] eDobs = new DataObject[m_table.size()];
			int i = 0;
			for (Iterator iter = m_table.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				AccessLevel elem = (AccessLevel) m_table.get(key);
				eDobs[i] = new SimpleDataObject(m_elementsType);
				eDobs[i].setAttributeValue("Key", key);
				// Value holds an array, and the reader uses only its first entry.
				DataObject[] d = new DataObject[1];
				d[0] = elem.asDataObject(productVersion);
				eDobs[i].setAttributeValue("Value", d);
				i++;
			}
			dob.setAttributeValue("Elems", eDobs);
		} catch (InvalidParameterException ipe) {
			// Should not happen.
		}
		return dob;
	}

	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion)
		throws DataObjectException {

		// If Name is absent, the current name is kept.
		try {
			m_name = (String) dob.getAttributeValue("Name");
		} catch (InvalidParameterException ipe) {
			System.err.println(
				"Parameter for name is not defined in the data object"
					+ " for access levels container. Using default value");
		}

		DataObject[] eDobs = null;
		try {
			eDobs = (DataObject[]) dob.getAttributeValue("Elems");
		} catch (InvalidParameterException ipe) {
			System.err.println(
				"No elements are defined in the data object"
					+ " for access levels container.");
		}
		if (eDobs != null && eDobs.length > 0) {
			for (int i = 0; i < eDobs.length; i++)
				try {
					String key = (String) eDobs[i].getAttributeValue("Key");
					DataObject[] d = (DataObject[]) eDobs[i].getAttributeValue("Value");

					// Entries without a key or with an empty Value are skipped, and an exception
					// while reading one entry drops only that entry.
					if (key != null && d != null && d.length > 0) {
						AccessLevel elem = new AccessLevel();
						elem.initialiseFromDataObject(d[0], productVersion);
						// Each loaded level gets this container as its parent.
						elem.setParent(this);
						m_table.put(key, elem);
					}
				} catch (Exception e) {
					System.err.println(
						"Exception thrown processing element in the data object"
							+ " for access levels container. Ignoring the element");
				}
		}
		// Read after the elements, so that a missing or null stored counter can be recomputed from
		// them with getMaxId, which floors it at 100.
		try {
			Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
			m_maxId = (l == null) ? getMaxId(m_table.values()) : l.longValue();
		} catch (InvalidParameterException e) {
			m_maxId = getMaxId(m_table.values());
		}
	}

	/**
	 * Each level's XML is followed by CRLF, in m_table's iteration order; an empty table gives an
	 * empty string.
	 */
	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
		for (Iterator iter = m_table.values().iterator(); iter.hasNext();) {
			AccessLevel acl = (AccessLevel) iter.next();
			buffer.append(acl.toXML(ident, helper)).append("\r\n");
		}
		return buffer.toString();
	}
	
	protected void initType() {
		m_type = new SDOType("AccessLevelsContainer");
		m_elementsType = new SDOType("AccessLevelsContainerElements");
		try {
			m_elementsType.addAttribute("Key", SDOType.STRING);
			m_elementsType.addAttribute("Value", new AccessLevel().getSDOType());
			m_type.addAttribute("IServParam_FQN", SDOType.STRING);
			m_type.addAttribute("Name", SDOType.STRING);
			m_type.addAttribute("Elems", m_elementsType);
			// Declared INT64 to match the Long written in asDataObject.
			m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
		} catch (Exception e) {
			// ignore - should never happen.
		}
	}

}

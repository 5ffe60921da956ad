/*
 * Holds entity attributes keyed by string and converts them to and from openadaptor data objects
 * in the same Key/Value layout as AccessLevelsContainer, saving and restoring the id counter with
 * them. Its generateId adds a collision check on top of the base counter: when the next counter
 * value is already used by a held attribute, the counter jumps far past the highest existing id.
 * deepCopy round-trips the container through a data object.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;

import java.util.Collection;
import java.util.Iterator;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class AttributesContainer
	extends HashtableContainer {

	public AttributesContainer(String name) {
		super(name);
	}

	public AttributesContainer() {
		super();
	}

	/**
	 * The container is filled through setElements, which also receives the prototype container.
	 */
	public AttributesContainer(String name, Collection attributes, AttributesContainer prototypeContainer)
	{
		super(name);
		setElements(attributes, prototypeContainer);
	}

	/**
	 * Worked example: with m_maxId at 100 the candidate is 101. If no attribute has id 101, that
	 * is returned; if one does and the highest id present is 250, m_maxId becomes 1250 and 1251 is
	 * returned.
	 */
	public long generateId(IConfigurationElement elem) {
		long resId = checkReservedId(elem);
		if (resId != -1)
			return resId;

		setMaxId();
		long id = ++m_maxId;
		// A failure in getAllElements leaves elems null, and the candidate is then returned
		// without a collision check.
		Collection elems = null;
		try {
			elems = getAllElements();
		} catch (Exception e) {
		}
		if (elems == null)
			return id;
		// on collision with an existing attribute id, jump well past the current maximum
		for (Iterator i = elems.iterator(); i.hasNext();) {
			// Every element is cast to EntityAttribute, so the container must hold only
			// attributes.
			EntityAttribute ea = (EntityAttribute) i.next();
			if (ea.getId() != id)
				continue;
			// The value returned here exceeds every id that getMaxId found, so it needs no further
			// check.
			long maxId = getMaxId(elems);
			m_maxId = maxId + 1000;
			return ++m_maxId;
		}
		return id;
	}

	/**
	 * Returns a deep copy of this object.  All contained entities etc
	 * are also copied.
	 */
	public IConfigurationElement deepCopy() {
		// The copy is built by a round trip through a data object tagged with version 0.34, which
		// creates new attribute objects. Null is returned if the round trip fails.
		AttributesContainer copy = new AttributesContainer();
		try {
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
		} catch (DataObjectException eb) {
			return null;
		}
		return copy;
	}

	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject dob = new SimpleDataObject(m_type);
		try {
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			dob.setAttributeValue("Name", m_name);
			dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
			if (m_table.size() == 0) {
				dob.setAttributeValue("Elems", null);
				return dob;
			}
			DataObject[] eDobs = new DataObject[m_table.size()];
			int i = 0;
			for (Iterator iter = m_table.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				EntityAttribute elem = (EntityAttribute) m_table.get(key);
				eDobs[i] = new SimpleDataObject(m_elementsType);
				eDobs[i].setAttributeValue("Key", key);
				// Each attribute is wrapped in a one-element array, and the reader uses only its
				// first entry.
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

		String msg;
		try {
			// A missing Name leaves the current name unchanged.
			m_name = (String) dob.getAttributeValue("Name");
		} catch (InvalidParameterException ipe) {
			msg =
				"Parameter for name is not defined in the data object"
					+ " for attributes container. Using default value";
			System.err.println(msg);
		}

		DataObject[] eDobs = null;
		try {
			eDobs = (DataObject[]) dob.getAttributeValue("Elems");
		} catch (InvalidParameterException ipe) {
			msg =
				"No elements are defined in the data object"
					+ " for attributes container.";
			System.err.println(msg);
		}
		if (eDobs != null && eDobs.length > 0) {
			for (int i = 0; i < eDobs.length; i++)
				try {
					String key = (String) eDobs[i].getAttributeValue("Key");
					DataObject[] d = (DataObject[]) eDobs[i].getAttributeValue("Value");

					// Entries lacking a key or a Value are skipped, and an exception on one entry
					// drops just that entry.
					if (key != null && d != null && d.length > 0) {
						EntityAttribute elem = new EntityAttribute();
						elem.initialiseFromDataObject(d[0], productVersion);
						elem.setParent(this);
						m_table.put(key, elem);
					}
				} catch (Exception e) {
					msg =
						"Exception thrown processing element in the data object"
							+ " for attributes container. Ignoring the element";
					System.err.println(msg);
				}
		}
		// Read after the elements, so that a missing or null stored counter can be rebuilt from
		// them with the 100 floor from getMaxId.
		try {
			Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
			m_maxId = (l == null) ? getMaxId(m_table.values()) : l.longValue();
		} catch (InvalidParameterException e) {
			m_maxId = getMaxId(m_table.values());
		}
	}

	protected void initType() {
		m_type = new SDOType("AttributesContainer");
		m_elementsType = new SDOType("AttributesContainerElements");
		try {
			m_elementsType.addAttribute("Key", SDOType.STRING);
			m_elementsType.addAttribute("Value", new EntityAttribute().getSDOType());
			m_type.addAttribute("IServParam_FQN", SDOType.STRING);
			m_type.addAttribute("Name", SDOType.STRING);
			m_type.addAttribute("Elems", m_elementsType);
			// INT64 matches the Long written for the counter in asDataObject.
			m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
		} catch (Exception e) {
			// ignore - should never happen.
		}
	}

}

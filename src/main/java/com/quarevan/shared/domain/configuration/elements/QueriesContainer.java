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

public class QueriesContainer extends HashtableContainer implements IDomainVersionContainer
{
	public QueriesContainer(String containerName)
	{
		super(containerName);
	}
	
	public QueriesContainer()
	{
		super();
	}

	public void notifyImported()
	{}

	/**
	 * Copies the container by round-tripping it through its DataObject form.
	 */
	public IConfigurationElement deepCopy()
	{
		QueriesContainer copy = new QueriesContainer();

		try
		{
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			// The same VersionInfo is used to write and to read back. A DataObjectException is
			// swallowed, so the copy may hold only what was read before it.
			copy.initialiseFromDataObject(asDataObject(vi), vi);
		}
		catch (DataObjectException doe)
		{}

		return copy;
	}

	/**
	 * This method converts the object to a DataObject. The DataObject structure
	 * is defined by the getSDOType method.
	 *
	 * @return The DataObject representation of the Domain Element.
	 */
	public DataObject asDataObject(VersionInfo productVersion)
	{
		DataObject dob = new SimpleDataObject(m_type);
		try
		{
			dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
			dob.setAttributeValue("Name", m_name);
			dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));

			if (m_table.size() != 0)
			{
				DataObject eDobs[] = new DataObject[m_table.size()];
				Iterator iter = m_table.keySet().iterator();
				int i = 0;
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					// Values must be Query instances; anything else raises a ClassCastException,
					// which the catch below does not handle.
					Query elem = (Query) m_table.get(key);

					eDobs[i] = new SimpleDataObject(m_elementsType);
					eDobs[i].setAttributeValue("Key", key);
					// Value is typed as the nested query type, so the query is wrapped in a
					// one-element array; reading takes index 0 only.
					DataObject d[] = new DataObject[1];
					d[0] = elem.asDataObject(productVersion);
					eDobs[i].setAttributeValue("Value", d);
					i++;
				}
				dob.setAttributeValue("Elems", eDobs);
			}
			else
			{
				// A null Elems for an empty table is read back as no entries.
				dob.setAttributeValue("Elems", null);
			}
		}
		catch (InvalidParameterException ipe)
		{
		}
		return dob;
	}

	/**
	 * This method converts to the object from an openAdaptor DataObject. The
	 * data object must match the structure as defined by the getSDOType method.
	 *
	 * @param dob
	 *            The data object.
	 * @throws DataObjectException
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo version)
		throws DataObjectException
	{
		try
		{
			// If Name is missing, the current name is kept.
			m_name = (String) dob.getAttributeValue("Name");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println(
				"Parameter for name is not defined in the data object for queries container. Using default value");
		}

		DataObject eDobs[] = null;
		try
		{
			eDobs = (DataObject[]) dob.getAttributeValue("Elems");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println(
				"No elements are defined in the data object for queries container.");
		}

		if (eDobs != null && eDobs.length > 0)
		{
			for (int i = 0; i < eDobs.length; i++)
			{
				try
				{
					String key = (String) eDobs[i].getAttributeValue("Key");
					DataObject[] d = (DataObject[]) eDobs[i].getAttributeValue("Value");
					// Entries with no key or an empty value are skipped, and any exception drops
					// only that entry. Existing entries are kept, and a repeated key overwrites
					// the earlier query.
					if (key != null && d != null && d.length > 0)
					{
						Query elem = new Query();
						elem.initialiseFromDataObject(d[0], version);
						elem.setParent(this);
						m_table.put(key, elem);
					}
				}
				catch (Exception e)
				{
					System.err.println(
						"Exception thrown processing element in the data object for queries container. Ignoring the element");
				}
			}
		}

		try
		{
			Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
			// The stored maximum id wins; otherwise it is recomputed from the queries just loaded,
			// which is why this runs after the loop.
			m_maxId = (l == null) ? getMaxId(m_table.values()) : l.longValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_maxId = getMaxId(m_table.values());
		}

	}

	/**
	 * This method returns the container stored in the object as a XML string.
	 *
	 * @return The Container as XML
	 */
	public String toXML(int ident, IXMLHelper helper)
	{
		StringBuffer buffer = new StringBuffer();
		Iterator iter = m_table.values().iterator();
		while (iter.hasNext())
		{
			Query q = (Query) iter.next();
			buffer.append(q.toXML(ident, helper));
			// CRLF follows every query, the last included. Keys are omitted, and an empty table
			// yields an empty string.
			buffer.append("\r\n");
		}
		return buffer.toString();
	}

	/**
	 * This method needs to be over-written in each subclass to define the structure
	 * of the data object for that type.
	 */
	protected void initType()
	{
		m_type = new SDOType("QueriesContainer");
		m_elementsType = new SDOType("QueriesContainerElements");
		try
		{
			// The element type is filled before it becomes the Elems attribute type. These names
			// must match the ones used in asDataObject and initialiseFromDataObject.
			m_elementsType.addAttribute("Key", SDOType.STRING);
			m_elementsType.addAttribute("Value", (new Query()).getSDOType());
			m_type.addAttribute("IServParam_FQN", SDOType.STRING);
			m_type.addAttribute("Name", SDOType.STRING);
			m_type.addAttribute("Elems", m_elementsType);
			m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
		}
		catch (Exception dce)
		{}

	}

}

/*
 * Holds process definitions under string keys in the inherited table and converts them to and from
 * openadaptor DataObjects and XML. asDataObject writes the name, the class name, the max id and
 * one Key/Value entry per table entry. initialiseFromDataObject reads that same layout back,
 * building a ProcessDefinitionImpl for each entry and making this container its parent. deepCopy
 * chains the two methods, and both depend on the m_type and m_elementsType structures that
 * initType builds.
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

public class ProcessesContainer extends HashtableContainer implements IDomainVersionContainer
{

	public ProcessesContainer(String containerName)
	{
		super(containerName);
	}

	public ProcessesContainer()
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
		ProcessesContainer copy = new ProcessesContainer();

		try
		{
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			// The copy is rebuilt from this container's own DataObject, so each definition in it
			// is a new object rather than a shared one; if initialisation throws
			// DataObjectException, the partly filled copy is still returned.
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
					ProcessDefinitionImpl elem =
						(ProcessDefinitionImpl) m_table.get(key);

					eDobs[i] = new SimpleDataObject(m_elementsType);
					eDobs[i].setAttributeValue("Key", key);
					DataObject d[] = new DataObject[1];
					// Each definition is wrapped in a one-element array, which is the form
					// initialiseFromDataObject expects when it reads d[0].
					d[0] = elem.asDataObject(productVersion);
					eDobs[i].setAttributeValue("Value", d);
					i++;
				}
				dob.setAttributeValue("Elems", eDobs);
			}
			else
			{
				// An empty table stores null rather than an empty array; on reading back, null and
				// zero length are treated alike and no elements are loaded.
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
			// If the name attribute is missing, m_name keeps whatever value the constructor gave
			// it.
			m_name = (String) dob.getAttributeValue("Name");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println(
				"Parameter for name is not defined in the data object for processes container. Using default value");
		}

		DataObject eDobs[] = null;
		try
		{
			eDobs = (DataObject[]) dob.getAttributeValue("Elems");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println(
				"No elements are defined in the data object for processes container.");
		}

		if (eDobs != null && eDobs.length > 0)
		{
			for (int i = 0; i < eDobs.length; i++)
			{
				try
				{
					String key = (String) eDobs[i].getAttributeValue("Key");
					DataObject[] d = (DataObject[]) eDobs[i].getAttributeValue("Value");
					// An entry with no key, or with a missing or empty Value array, is skipped
					// without a message; any exception from an entry, including a failed cast,
					// skips only that entry.
					if (key != null && d != null && d.length > 0)
					{
						ProcessDefinitionImpl elem = new ProcessDefinitionImpl();
						elem.initialiseFromDataObject(d[0], version);
						elem.setParent(this);
						// Entries are added to the existing table without clearing it first, so a
						// duplicate key replaces the earlier entry, and calling this on a filled
						// container merges into it.
						m_table.put(key, elem);
					}
				}
				catch (Exception e)
				{
					System.err.println(
						"Exception thrown processing element in the data object for processes container. Ignoring the element");
				}
			}
		}

		try
		{
			Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
			// A stored max id is used as it is; when it is null or the attribute is absent, the
			// value is recomputed by getMaxId over the elements just loaded.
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
			IProcessDefinition pdef = (IProcessDefinition) iter.next();
			buffer.append(pdef.toXML(ident, helper));
			// Only the definitions' XML is concatenated, each followed by CRLF; no enclosing
			// element is written for the container itself.
			buffer.append("\r\n");
		}
		return buffer.toString();
	}

	protected void initType()
	{
		m_type = new SDOType("ProcessesContainer");
		m_elementsType = new SDOType("ProcessesContainerElements");
		try
		{
			m_elementsType.addAttribute("Key", SDOType.STRING);
			// The Value attribute takes its type from a fresh ProcessDefinitionImpl, so any change
			// to that class's SDO type changes this container's layout too.
			m_elementsType.addAttribute("Value", (new ProcessDefinitionImpl()).getSDOType());
			m_type.addAttribute("IServParam_FQN", SDOType.STRING);
			m_type.addAttribute("Name", SDOType.STRING);
			m_type.addAttribute("Elems", m_elementsType);
			m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
		}
		catch (Exception dce)
		{}

	}
}

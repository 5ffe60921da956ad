/*
 * Keyed collection of entity service definitions that converts to and from openadaptor data
 * objects. asDataObject writes the class name, the name, the max id and one Key/Value record per
 * table entry. initialiseFromDataObject reads that layout back, rebuilding each definition and
 * parenting it to this container. deepCopy chains the two, and initType builds the SDO types that
 * both directions fill.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;

import java.util.Iterator;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class EntityServicesContainer extends HashtableContainer
{
	public EntityServicesContainer(String name)
	{
		super(name);
	}

	public EntityServicesContainer()
	{
	}

	@Override
	public IConfigurationElement deepCopy()
	{
		// Copies by a round trip through a data object, so the copy's definitions are new
		// instances rebuilt from the written form rather than shared with this container; a
		// DataObjectException yields null instead of a copy.
		EntityServicesContainer copy = new EntityServicesContainer();
		try
		{
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		copy.initialiseFromDataObject(asDataObject(vi), vi);
			return copy;
		}
		catch (DataObjectException e)
		{
			return null;
		}
	}

	/**
	 * Cast this services container as a data object.
	 * 
	 * @param productVersion
	 */
	@Override
	public DataObject asDataObject(VersionInfo productVersion)
	{
		DataObject dob = new SimpleDataObject(m_type);
		try
		{
			dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
			dob.setAttributeValue("Name", m_name);
			dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));

			// An empty table is written as a null Elems attribute rather than a zero-length array;
			// initialiseFromDataObject adds nothing in either case.
			if (m_table.size() != 0)
			{
				DataObject[] eDobs = new DataObject[m_table.size()];
				int i = 0;
				Iterator iter = m_table.keySet().iterator();
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					EntityServiceDefinitionImpl elem = (EntityServiceDefinitionImpl) m_table.get(key);
					eDobs[i] = new SimpleDataObject(m_elementsType);
					eDobs[i].setAttributeValue("Key", key);
					// Each value is wrapped in a one-element array, which is the form the Value
					// attribute carries and which initialiseFromDataObject unwraps through d[0].
					DataObject[] d = new DataObject[1];
					d[0] = elem.asDataObject(productVersion);
					eDobs[i].setAttributeValue("Value", d);
					i++;
				}
				dob.setAttributeValue("Elems", eDobs);
			}
			else
			{
				dob.setAttributeValue("Elems", null);
			}
		}
		catch (InvalidParameterException e)
		{
		}
		return dob;
	}

	/**
	 * Initialize this services container from a data object.
	 * 
	 * @param dob
	 * @param productVersion
	 */
	@Override
	public void initialiseFromDataObject(DataObject dob,VersionInfo productVersion ) throws DataObjectException
	{
		try
		{
			m_name = (String) dob.getAttributeValue("Name");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println("Parameter for name is not defined in the data object for Services container. Using default value");
		}
		// Stays null when Elems is absent, so the loop is skipped and the table keeps whatever it
		// already held.
		DataObject[] eDobs = null;
		try
		{
			eDobs = (DataObject[]) dob.getAttributeValue("Elems");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println("No elements are defined in the data object for Services container.");
		}
		if (eDobs != null && eDobs.length > 0)
		{
			for (int i = 0; i < eDobs.length; i++)
			{
				try
				{
					String key = (String) eDobs[i].getAttributeValue("Key");
					DataObject[] d = (DataObject[]) eDobs[i].getAttributeValue("Value");
					// Entries with no key or an empty value array are dropped; put replaces any
					// entry already stored under the same key, so with a duplicate key the last
					// record read wins.
					if (key != null && d != null && d.length > 0)
					{
						EntityServiceDefinitionImpl elem = new EntityServiceDefinitionImpl();
						elem.initialiseFromDataObject(d[0], productVersion);
						elem.setParent(this);
						m_table.put(key, elem);
					}
				}
				catch (Exception e)
				{
					System.err
							.println("Exception thrown processing element in the data object for Services container. Ignoring the element");
				}
			}
		}
		// Runs after the elements are loaded so that, when no max id was stored, getMaxId can
		// derive it from the rebuilt definitions.
		try
		{
			Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
			m_maxId = (l == null) ? getMaxId(m_table.values()) : l.longValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_maxId = getMaxId(m_table.values());
		}
	}


	/**
	 * initialise the type definition.
	 */
	@Override
	protected void initType()
	{
		m_type = new SDOType("EntityServicesContainer");
		m_elementsType = new SDOType("EntityServicesContainerElements");

		// Element attributes are added first, so the Elems attribute refers to a fully described
		// element type.
		try
		{
			m_elementsType.addAttribute("Key", SDOType.STRING);
			m_elementsType.addAttribute("Value", (new EntityServiceDefinitionImpl()).getSDOType());

			m_type.addAttribute("IServParam_FQN", SDOType.STRING);
			m_type.addAttribute("Name", SDOType.STRING);
			m_type.addAttribute("Elems", m_elementsType);
			m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
		}
		catch (Exception e1)
		{
		}
	}

}

/*
 * Ordered list of entity form sections that converts to and from openadaptor data objects: class
 * name, name, max id and an Elems array with one Elem record per section in list order.
 * initialiseFromDataObject rebuilds each section, parents it to this container and appends it.
 * initialiseFromOldDataObject does the same through each section's initialiseFromOldDataObject but
 * leaves the max id alone. deepCopy chains writing and reloading, and getResourceKey lets a
 * section ask the enclosing entity form for its key.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;

import java.util.Collection;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class FormSectionsContainer extends VectorContainer
{
	public FormSectionsContainer(String name)
	{
		super(name);
	}

	public FormSectionsContainer()
	{
	}

	public FormSectionsContainer(String name, Collection v, FormSectionsContainer prototypeContainer)
	{
		super(name);
		setElements(v, prototypeContainer);
	}

	@Override
	public IConfigurationElement deepCopy()
	{
		// Copies by the same round trip as EntityServicesContainer.deepCopy: sections are rebuilt
		// as new instances from the written form, and a DataObjectException gives null.
		FormSectionsContainer copy = new FormSectionsContainer();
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
	 * Return the resource key for the given section, as supplied by the parent entity form.
	 * 
	 * @param efs The section whose resource key is to be returned
	 * @return The resource key, or null if the parent is not an entity form
	 */
	public String getResourceKey(EntityFormSection efs)
	{
		// Only an EntityForm parent can supply keys; any other parent, or no parent at all, gives
		// null.
		if( ! (m_parent instanceof EntityForm))
		{
			return null;
		}
		return ((EntityForm)m_parent).getResourceKey(efs);
	}
	
	/**
	 * Cast this form sections container as a data object.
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

			if (m_vector.size() != 0)
			{
				DataObject[] eDobs = new DataObject[m_vector.size()];
				// Records are written in vector order and carry no key, so list position is the
				// only thing that places a section when it is read back.
				for (int i = 0; i < m_vector.size(); i++)
				{
					EntityFormSection elem = (EntityFormSection) m_vector.get(i);
					eDobs[i] = new SimpleDataObject(m_elemType);
					DataObject[] d = new DataObject[1];
					d[0] = elem.asDataObject(productVersion);
					eDobs[i].setAttributeValue("Elem", d);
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
	 * Initialize this form sections container from a data object.
	 * 
	 * @param dob
	 * @param productVersion
	 */
	@Override
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException
	{
		try
		{
			m_name = (String) dob.getAttributeValue("Name");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println("Parameter for name is not defined in the data object for form sections container. Using default value");
		}
		DataObject[] eDobs = null;
		try
		{
			eDobs = (DataObject[]) dob.getAttributeValue("Elems");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println("No elements are defined in the data object for for sections container.");
		}
		// Sections are appended, so calling this on a container that already holds sections adds
		// to them rather than replacing them.
		if (eDobs != null && eDobs.length > 0)
		{
			for (int i = 0; i < eDobs.length; i++)
			{
				try
				{
					DataObject[] elemData = (DataObject[]) eDobs[i].getAttributeValue("Elem");
					if (elemData != null && elemData.length > 0)
					{
						EntityFormSection elem = new EntityFormSection();
						elem.initialiseFromDataObject(elemData[0], productVersion);
						elem.setParent(this);
						m_vector.add(elem);
					}
				}
				catch (Exception e)
				{
					// A failing section is skipped and the rest still load, so the rebuilt list
					// can be shorter than Elems.
					e.printStackTrace();
					System.err
							.println("Exception thrown processing element in the data object for form sections container. Ignoring the element");
				}
			}
		}

		try
		{
			// Read after the sections are in place so that a missing max id can be derived from
			// them by getMaxId.
			Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
			m_maxId = (l == null) ? getMaxId(m_vector) : l.longValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_maxId = getMaxId(m_vector);
		}
	}
	
	/**
	 * Reads the same record layout but hands each section to its initialiseFromOldDataObject;
	 * unlike initialiseFromDataObject it never sets m_maxId, which keeps its earlier value.
	 */
	public void initialiseFromOldDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException
	{

		try
		{
			m_name = (String) dob.getAttributeValue("Name");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println("Parameter for name is not defined in the data object for form sections container. Using default value");
		}
		DataObject[] eDobs = null;
		try
		{
			eDobs = (DataObject[]) dob.getAttributeValue("Elems");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println("No elements are defined in the data object for for sections container.");
		}
		if (eDobs != null && eDobs.length > 0)
		{
			for (int i = 0; i < eDobs.length; i++)
			{
				try
				{
					DataObject[] elemData = (DataObject[]) eDobs[i].getAttributeValue("Elem");
					if (elemData != null && elemData.length > 0)
					{
						EntityFormSection elem = new EntityFormSection();
						elem.initialiseFromOldDataObject(elemData[0], productVersion);
						elem.setParent(this);
						m_vector.add(elem);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.err
							.println("Exception thrown processing element in the data object for form sections container. Ignoring the element");
				}
			}
		}
	}


	/**
	 * initialise the type definition.
	 */
	@Override
	protected void initType()
	{
		m_type = new SDOType("FormSectionsContainer");
		m_elemType = new SDOType("FormSectionsContainerElements");

		try
		{
			// Each Elem is typed from a fresh section's SDO type, and the element type is built
			// before the container's Elems attribute refers to it.
			m_elemType.addAttribute("Elem", (new EntityFormSection()).getSDOType());

			m_type.addAttribute("IServParam_FQN", SDOType.STRING);
			m_type.addAttribute("Name", SDOType.STRING);
			m_type.addAttribute("Elems", m_elemType);
			m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
		}
		catch (Exception e1)
		{
		}
	}
}

/*
 * Keeps the entity forms of one entity definition in the list inherited from VectorContainer,
 * together with a maximum-id counter. Each form is stored in the data object inside a wrapper of
 * the element type, and reading walks these wrappers, skipping any that fail. When the parent is
 * an EntityDefinitionImpl, the container also builds combined resource keys for a form, or for one
 * section of a form.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;

import java.util.Collection;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Class for keeping all the entity forms in a vector. Forms are configuration elements
 */
public class EntityFormsContainer extends VectorContainer
{
	public EntityFormsContainer( String name )
	{
		super( name );
	}

	public EntityFormsContainer()
	{
		super();
	}


	/**
	 * Constructor for prototype container
	 */
	public EntityFormsContainer (String name, Collection v, EntityFormsContainer prototypeContainer)
	{
		super (name);
		setElements (v, prototypeContainer);
	}

	public IConfigurationElement deepCopy()
	{
		EntityFormsContainer copy = new EntityFormsContainer(); 
		try
		{
			VersionInfo vi = new VersionInfo();
			// Unlike EntityFormSection.deepCopy, this returns null when reading the copy back
			// fails.
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject( vi ), vi );
			return copy;
		}
		catch (DataObjectException e)
		{
			return null;
		}
	}

	public String getResourceKey( EntityForm form)
	{
		// Returns null unless the parent is an EntityDefinitionImpl. Otherwise the key combines
		// "Entities", the entity id and the form's group key.
		if (! (m_parent instanceof EntityDefinitionImpl) )
			return null; // container does not belong to the proper entity

		EntityDefinitionImpl entity = (EntityDefinitionImpl)m_parent;
		final ElementKey groupKey = EntityDefinitionImpl.getResourceGroupKey ( form );
		return ConfigurationModelUtils.createCombinedResourceKey( "Entities", entity.getId(), groupKey);
	}

	public String getResourceKey( EntityForm form, EntityFormSection efs)
	{
		if (! (m_parent instanceof EntityDefinitionImpl) )
			return null; // container does not belong to the proper entity

		EntityDefinitionImpl entity = (EntityDefinitionImpl)m_parent;
		// The section's group key also takes the owning form's id, so sections of different forms
		// get different keys.
		final ElementKey groupKey = EntityDefinitionImpl.getResourceGroupKey (efs, form.getId());
		return ConfigurationModelUtils.createCombinedResourceKey( "Entities", entity.getId(), groupKey);
	}


	public DataObject asDataObject( VersionInfo productVersion )
	{
		SimpleDataObject dob;

		dob = new SimpleDataObject(m_type);

		try
		{
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			dob.setAttributeValue("Name", m_name);
			dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId) );

			// An empty container stores null Elems and returns early. On reading, null Elems adds
			// no forms.
			if (m_vector.size() == 0)
			{
				// no elements, do not create the sub-data object
				dob.setAttributeValue("Elems", null);
				return dob;
			}

			DataObject[] eDobs = new DataObject [m_vector.size()];

			for (int i = 0; i < m_vector.size() ; i++)
			{
				EntityForm elem = (EntityForm)m_vector.get(i);
				eDobs[i] = new SimpleDataObject(m_elemType);
				// Each wrapper holds its form as a one-element Elem array, and the reader takes
				// index 0.
				DataObject[] d = new DataObject [] { elem.asDataObject(productVersion) };
				eDobs[i].setAttributeValue("Elem", d);
			}

			dob.setAttributeValue("Elems", eDobs);
		}
		catch (InvalidParameterException e)
		{   // unexpected exception
		}
		return dob;
	}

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
			eDobs = (DataObject[])dob.getAttributeValue("Elems");
		}
		catch (InvalidParameterException ipe)
		{
			System.err.println("No elements are defined in the data object for for sections container.");
		}



		// go through elements

		if (eDobs != null && eDobs.length > 0)
		{
			// New forms are appended to the current list without clearing it first. Wrappers with
			// a null or empty Elem are skipped. A form that throws is logged and dropped while the
			// rest still load.
			for (int i = 0; i < eDobs.length; i++)
			{
				try
				{
					DataObject[] elemData = (DataObject[])eDobs[i].getAttributeValue("Elem");
					if (elemData == null || elemData.length <= 0) continue;
					EntityForm elem = new EntityForm();
					elem.initialiseFromDataObject(elemData[0], productVersion);
					// initialise parent
					elem.setParent( this );
					m_vector.add(elem);

				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.err.println("Exception thrown processing element in the data object for form container. Ignoring the element");
				}
			}
		}
		
		try
		{
			Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
			// A missing or null MaxId falls back to getMaxId over the loaded forms.
			m_maxId = (l == null ? getMaxId(m_vector) : l.longValue() );
		}
		catch (InvalidParameterException ipe)
		{
			m_maxId = getMaxId(m_vector);
		}
	}

	/**
	 * Builds the container type and the wrapper type. Elems is declared with the wrapper type, and
	 * each wrapper's Elem with the EntityForm type.
	 */
	protected void initType()
	{
		m_type = new SDOType("EntityFormsContainer");
		m_elemType = new SDOType("EntityFormsContainerElements");

		try
		{

			m_elemType.addAttribute("Elem", new EntityForm().getSDOType() );

			m_type.addAttribute("IServParam_FQN", SDOType.STRING);
			m_type.addAttribute("Name", SDOType.STRING);
			m_type.addAttribute("Elems", m_elemType );
			m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);

		}
		catch (Exception e)
		{   // unexptected exception
		}
	}
	
	public long getMaxIdVal()
	{
		return m_maxId;
	}
	
	public void setMaxIdVal(long v)
	{
		m_maxId = v;
	}


}

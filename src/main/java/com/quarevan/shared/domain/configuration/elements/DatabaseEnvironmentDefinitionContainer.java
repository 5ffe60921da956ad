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

/**
 * Hashtable container of database environment definitions.
 * @expo.configuration-element isCustom=true
 */
public class DatabaseEnvironmentDefinitionContainer
extends HashtableContainer
{
    public DatabaseEnvironmentDefinitionContainer(String name)
    {
        super(name);
    }

    /**
     * Constructor
     */
    public DatabaseEnvironmentDefinitionContainer()
    {
    }

    /**
     * Gets the deep copy
     * @return a deep copy of this container
     */
    public IConfigurationElement deepCopy()
    {
        DatabaseEnvironmentDefinitionContainer copy = new DatabaseEnvironmentDefinitionContainer();
        try
        {
            VersionInfo vi = new VersionInfo();
            // Uses the default version
            vi.fromString("0.34");
            copy.initialiseFromDataObject(this.asDataObject(vi), vi);
            return copy;
        }
        catch(DataObjectException e)
        {
            return null;
        }
    }

    /**
     * This method defines a correspondence between object attributes and SDO attributes.
     * @param productVersion the version of the product when the object will be used.
     * @return DataObject the data object that represents the object.
     */
    public DataObject asDataObject(VersionInfo productVersion)
    {
        DataObject dob = new SimpleDataObject(m_type);
        try
        {
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue("Name", m_name);
            dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));

            if (m_table.size() != 0)
            {
                DataObject[] eDobs = new DataObject[m_table.size()];
                DatabaseEnvironmentDefinition elem;
                int i = 0;
                for (Iterator iter = m_table.keySet().iterator(); iter.hasNext(); i++)
                {
                    String key = (String) iter.next();
                    elem = (DatabaseEnvironmentDefinition) m_table.get(key);
                    eDobs[i] = new SimpleDataObject(m_elementsType);
                    eDobs[i].setAttributeValue("Key", key);
                    DataObject[] valueDobs = new DataObject[1];
                    valueDobs[0] = elem.asDataObject(productVersion);
                    eDobs[i].setAttributeValue("Value", valueDobs);
                }
                dob.setAttributeValue("Elems", eDobs);
            }
            else
            {
                dob.setAttributeValue("Elems", null);
            }
        }
        catch (InvalidParameterException e)
        {}
        return dob;
    }

    /**
     * This method initialises an object from a data object (similar to an XML node).
     * @param dob the DataObject that contains the value of attributes.
     * @param productVersion stores version information for the product.
     * @throws DataObjectException if an exception is thrown during the unmarshelling
     */
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion)
    throws DataObjectException
    {
        try
        {
            m_name = (String) dob.getAttributeValue("Name");
        }
        catch (InvalidParameterException ipe)
        {
            // name is not mandatory
            System.err.println("Parameter for name is not defined in the " + "data object for groups container. " + "Using default value"); //$NON-NLS-1$
        }
        DataObject[] eDobs = null;
        try
        {
            eDobs = (DataObject[]) dob.getAttributeValue("Elems");
        }
        catch (InvalidParameterException ipe)
        {
            System.err.println("No elements are defined in the data object" + " for groups container."); //$NON-NLS-1$
        }

        if ((eDobs != null) && (eDobs.length > 0))
        {
            String key;
            for (int i = 0; i < eDobs.length; i++)
            {
                try
                {
                    key = (String) eDobs[i].getAttributeValue("Key");
                    DataObject[] valueDobs = (DataObject[]) eDobs[i].getAttributeValue("Value");
                    if (key != null && valueDobs != null && valueDobs.length > 0)
                    {
                        DatabaseEnvironmentDefinition elem = new DatabaseEnvironmentDefinition();
                        elem.initialiseFromDataObject(valueDobs[0], productVersion);
                        elem.setParent(this);
                        m_table.put(key, elem);
                    }
                }
                catch (Exception e)
                {
                    System.err.println("Exception thrown processing element in" + " the data object for groups container. " + "Ignoring the element"); //$NON-NLS-1$
                }
            }
        }
        try
        {
            Long maxIdValue = (Long) dob.getAttributeValue(ATTR_MAX_ID);
            m_maxId = (maxIdValue == null ? getMaxId(m_table.values()) : maxIdValue.longValue());
        }
        catch (InvalidParameterException ipe)
        {
            m_maxId = getMaxId(m_table.values());
        }
    }

    /**
     * Initializes SDOTypes for the class
     */
    protected void initType()
    {
        m_type = new SDOType(DatabaseEnvironmentDefinitionContainer.class.getSimpleName()); //$NON-NLS-1$
        m_elementsType = new SDOType("DatabaseEnvironmentDefinitionContainerElements"); //$NON-NLS-1$
        try
        {
            m_elementsType.addAttribute("Key", SDOType.STRING);
            m_elementsType.addAttribute("Value", new DatabaseEnvironmentDefinition().getSDOType());
            m_type.addAttribute("IServParam_FQN", SDOType.STRING); //$NON-NLS-1$
            m_type.addAttribute("Name", SDOType.STRING);
            m_type.addAttribute("Elems", m_elementsType); //$NON-NLS-1$
            m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
        }
        catch (Exception e)
        {}
    }

    /**
     * Transforms the object to a XML representation by concatenating the XML
     * of each contained definition.
     * @param ident the current indent expressed in number of characters
     * @param helper the object that is used to transform collaborating objects to xml
     * @return string containing the XML equivalent
     */
    public String toXML(int ident, IXMLHelper helper)
    {
        StringBuffer buffer = new StringBuffer();

        Iterator iter = m_table.values().iterator();
        while(iter.hasNext())
        {
            DatabaseEnvironmentDefinition ded = (DatabaseEnvironmentDefinition) iter.next();
            buffer.append(ded.toXML(ident, helper));
            buffer.append("\r\n");
        }
        return buffer.toString();
    }
}

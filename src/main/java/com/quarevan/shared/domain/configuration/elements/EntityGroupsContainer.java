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
 * Container that stores the list of entity groups.
 *
 */
public class EntityGroupsContainer extends HashtableContainer {


	/**
	 * Constructor
	 * @param name
	 */
	public EntityGroupsContainer(String name) {
		// Passes the name to the parent; the parent decides how the table and type are set up.
		super(name);
	}
    
	/**
	 * Empty constructor
	 * Use this constructor only for deserialisation purposes, later 
	 * you need to call initialiseFromDataObject to initialise the container
	 *
	 */
    public EntityGroupsContainer() {
        super();
    }
    
    /**
     * Performs deep copy of the element using its data object representation
     * @return deep copy of the element
     */
    public IConfigurationElement deepCopy() {
        // The copy is rebuilt from this element's data object form, so the groups are new objects,
        // not shared references.
        EntityGroupsContainer copy = new EntityGroupsContainer();
        try {
            VersionInfo vi = new VersionInfo();
            vi.fromString("0.34");
            // The same version is used to write and to read, so any version-based filtering is the
            // same on both sides.
            copy.initialiseFromDataObject(asDataObject(vi), vi);
        }
        catch (DataObjectException e) { 
            // Callers get null, not a half-filled copy, when initialising fails.
            return null;
        } 
        return copy;
    }
    
	/**
	 * Gets data object representation of this element
	 * @param productVersion - the version of the product for which 
	 *                data object is requested. It is used to filter the properties that are not required.  
	 * @return data object representing this element
	 */
	public DataObject asDataObject(VersionInfo productVersion) { 
		DataObject dob = new SimpleDataObject(m_type);
		try {
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			dob.setAttributeValue("Name", m_name);
			dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
			// An empty table is written as a null Elems attribute, not as an empty array.
			if (m_table.size() != 0) {
				DataObject eDobs[] = new DataObject[m_table.size()];
				int i = 0;
				
				// Each entry becomes a Key/Value pair, where Value is a one-element array holding
				// the group's own data object. Pairs follow the table's key order.
				for (Iterator iter = m_table.keySet().iterator(); iter.hasNext();) {
					String key = (String)iter.next();
					EntityGroup elem = (EntityGroup)m_table.get(key);
					eDobs[i] = new SimpleDataObject(m_elementsType);
					eDobs[i].setAttributeValue("Key", key);
					DataObject d[] = new DataObject[1];
					d[0] = elem.asDataObject(productVersion);
					eDobs[i].setAttributeValue("Value", d); 
					i++;
				}
				dob.setAttributeValue("Elems", eDobs);
			}
			else
				dob.setAttributeValue("Elems", null);
		}
		catch(InvalidParameterException e) {}
		return dob;
	}
    
	/** 
	 * Creates the element form data object.
	 * @param dob - data object to use
	 * @param productVersion - the version of the product for which 
	 *    the data object was provided. 
	 * @throws DataObjectException if the creation failed
	 */    
    public void initialiseFromDataObject(DataObject dob,
                                    VersionInfo productVersion)  
			throws DataObjectException {

        try {
    	    // If Name is absent, the name set before this call is kept.
    	    m_name = (String)dob.getAttributeValue("Name"); 
        }
        catch(InvalidParameterException ipe) {
            System.err.println("Parameter for name is not defined in the data object for groups container. Using default value");
        }        

        DataObject eDobs[] = null;
        try {
            eDobs = (DataObject[])dob.getAttributeValue("Elems");
        }
        catch(InvalidParameterException ipe) {
            System.err.println("No elements are defined in the data object for groups container.");        
        }
        
        if (eDobs != null && eDobs.length > 0) {
            for (int i = 0 ; i < eDobs.length; i++) {
				try {
				    String key = (String)eDobs[i].getAttributeValue("Key");
                    DataObject d[] = (DataObject[])eDobs[i].getAttributeValue("Value");
    				// Entries with a null key or an empty Value array are skipped without a
    				// message.
    				if (key != null && d != null && d.length > 0) {
    					EntityGroup elem = new EntityGroup();
    					elem.initialiseFromDataObject(d[0],
    											productVersion);
    					
    					// Each loaded group gets this container as its parent.
    					elem.setParent(this);
    					m_table.put(key, elem);
    				}
                }
				catch(Exception e) {
                    System.err.println("Exception thrown processing element in the data object for groups container. Ignoring the element");
				}
            }
        }
		// This must run after the table is filled: when no stored max id exists, it is recomputed
		// from the loaded groups.
		try {
				Long l = (Long)dob.getAttributeValue(ATTR_MAX_ID);
				m_maxId = l != null ? l.longValue() : getMaxId(m_table.values());
	    }
	    catch (InvalidParameterException ipe) {
	        m_maxId = getMaxId(m_table.values());
	    }        
	}

	/**
	 * Generates the XML representation of this element
	 * @param ident - for pretty print
	 * @param helper - provides access to XML parsing services.
	 * @return XML of this element as String
	 */
	public String toXML(int ident, IXMLHelper helper) {
		// Only the groups are written, with no enclosing element. Each group is followed by CRLF,
		// in the table's value order.
		StringBuffer buffer = new StringBuffer();
		for (Iterator iter = m_table.values().iterator(); iter.hasNext(); ) {
			EntityGroup group = (EntityGroup)iter.next();
			buffer.append(group.toXML(ident, helper));
			buffer.append("\r\n");
		}
		return buffer.toString();
	}
	
	/**
	 * Overrides parent method to initialise SDO type 
	 * that matches the XML children of this element
     * 
	 */
	protected void initType() {
        m_type = new SDOType("EntityGroupsContainer");
        m_elementsType = new SDOType("EntityGroupsContainerElements");
        try {
            m_elementsType.addAttribute("Key", SDOType.STRING);
            // The Value slot uses the SDO type of a new EntityGroup, so both schemas must stay in
            // step.
            m_elementsType.addAttribute("Value", new EntityGroup().getSDOType());
            m_type.addAttribute("IServParam_FQN", SDOType.STRING);
    		m_type.addAttribute("Name", SDOType.STRING);
    		m_type.addAttribute("Elems", m_elementsType);
    		m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
        }
        catch(Exception e) {
            
        }
    }
}

/*
 * Keeps a keyed table of BASLocale elements from HashtableContainer and converts it to and from a
 * SimpleDataObject whose layout initType defines. Serialising stores the class name, the container
 * name, the max id and one Key/Value record per locale; loading rebuilds each locale from its
 * record and sets this container as its parent. deepCopy is a write followed by a read into a new
 * container, and toXML joins each locale's own XML.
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

/**
 * 
 * Locale container
 *
 */
public class LocaleContainer extends HashtableContainer {

    /**
     * Constructor
     * @param name
     */
    public LocaleContainer(String name) {
        super(name);
    }

    /**
     * Default constructor
     */
    public LocaleContainer() {
        super();
    }

	/* (non-Javadoc)
	 * @see com.quarevan.shared.domain.configuration.IConfigurationElement#deepCopy()
	 */
	@Override
	public IConfigurationElement deepCopy() {
		// The copy is filled by reading back this container's data object, so its table holds
		// newly built BASLocale objects.
		LocaleContainer copy = new LocaleContainer();
		try {
			VersionInfo vi = new VersionInfo();
			// A single fixed version string is parsed and used for both the write and the read.
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
			return copy;
		} catch (DataObjectException doe) {
			// A failed read gives null instead of a partial copy.
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.quarevan.shared.domain.configuration.HashtableContainer#asDataObject()
	 */
    @Override
    public DataObject asDataObject(VersionInfo productVersion) {
        // Uses the m_type that initType builds; any attribute name written here must be declared
        // there.
        DataObject dob = new SimpleDataObject(m_type);
        try {
        	dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue("Name", m_name);
            dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
            // With no locales, Elems is stored as null, which the loader skips in the same way as
            // an empty array.
            if (m_table.size() != 0) {
                DataObject[] eDobs = new DataObject[m_table.size()];
                int i = 0;
                for(Iterator iter = m_table.keySet().iterator(); iter.hasNext();) {
                	String key = (String)iter.next();
                	BASLocale elem = (BASLocale)m_table.get(key);
                    eDobs[i] = new SimpleDataObject(m_elementsType);
                    eDobs[i].setAttributeValue("Key", key);
                    // The locale is wrapped in a one-element array; only the first entry is read
                    // back.
                    DataObject[] d = new DataObject[1];
                    d[0] = elem.asDataObject(productVersion);
                    eDobs[i].setAttributeValue("Value", d);
                    i++;
                }//for 
                dob.setAttributeValue("Elems", eDobs);
            }//if
            else {
                dob.setAttributeValue("Elems", null);
            }//else
        }//try
        catch (InvalidParameterException ipe) {
        }//catch
        // An exception while setting attributes is absorbed, so the object can come back with its
        // later attributes missing.
        return dob;
    }
    
	/* (non-Javadoc)
	 * @see com.quarevan.shared.domain.configuration.HashtableContainer#initialiseFromDataObject(org.openadaptor.dataobjects.DataObject)
	 */
    @Override
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
        try { 
            // If Name is unreadable, the current m_name is kept.
            m_name = (String)dob.getAttributeValue("Name");   	
        }//try
        catch (InvalidParameterException ipe) {
            System.err.println("Parameter for name is not defined in the data object for" +
            			" locale container. Using default value");
        }//catch
        DataObject[] eDobs = null;
        try {
            eDobs = (DataObject[])dob.getAttributeValue("Elems");
        }//try 
        catch(InvalidParameterException ipe) {
            System.err.println("No elements are defined in the data object for" +
            			" locale container.");
        }//catch
        // Records are handled one at a time in separate try blocks: a failing record is reported
        // and dropped, and a record lacking a key or a Value is dropped without a message.
        if (eDobs != null && eDobs.length > 0) {
            for (int i=0; i<eDobs.length; i++) {
            	try {
	            	String key = (String)eDobs[i].getAttributeValue("Key");
	            	DataObject[] d = (DataObject[])eDobs[i].getAttributeValue("Value");
	            	if (key != null && d != null && d.length > 0) {
                        BASLocale elem = new BASLocale();
                        elem.initialiseFromDataObject(d[0], productVersion);
                        elem.setParent(this);
                        // Existing entries stay in place and a matching key is overwritten, so a
                        // load into a non-empty container merges the tables.
                        m_table.put(key, elem);
	            	}//if
            	}//try
            	catch(Exception pe) {
                    System.err.println("Exception thrown processing element in the data object for" +
                    			" locale container. Ignoring the element");
            	}//catch
            }//for
        }//if
        try {
            Long l = (Long)dob.getAttributeValue(ATTR_MAX_ID);
            // Without a stored max id, it is derived from the loaded locales with getMaxId.
            m_maxId = l == null ? getMaxId(m_table.values()) : l.longValue();
        }//try
        catch(InvalidParameterException ipe) {
            m_maxId = getMaxId(m_table.values());
        }//catch
    }
    
	/**
	 * @see com.quarevan.shared.domain.configuration.HashtableContainer#toXML(int, IXMLHelper)
	 */
	@Override
	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
        // Each locale's XML is followed by a CRLF, in the order m_table yields its values.
        for (Iterator iter = m_table.values().iterator(); iter.hasNext();) {
            BASLocale locale = (BASLocale)iter.next();
            buffer.append(locale.toXML(ident, helper));
            buffer.append("\r\n");
        }//for
        return buffer.toString();
	}	
	
	/**
	 * @see com.quarevan.shared.domain.configuration.HashtableContainer#initType()
	 */
	@Override
	protected void initType() {
        m_type = new SDOType("LocaleContainer");
        m_elementsType = new SDOType("LocaleContainerElements");
        try {
            m_elementsType.addAttribute("Key", SDOType.STRING);
            // The Value attribute is typed by a new BASLocale's SDO type; a failure while
            // declaring attributes is absorbed and leaves the type incomplete.
            m_elementsType.addAttribute("Value", (new BASLocale()).getSDOType());
            m_type.addAttribute("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute("Name", SDOType.STRING);
            m_type.addAttribute("Elems", m_elementsType);
            m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
        }//try 
        catch(Exception e) {
        }		
	}
}

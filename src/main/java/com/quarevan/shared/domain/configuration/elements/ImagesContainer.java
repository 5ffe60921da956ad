/*
 * Keeps a keyed table of ConfigurationImage elements, inherited from HashtableContainer, and moves
 * it to and from a SimpleDataObject laid out by initType. asDataObject writes the class name, the
 * container name, the max id and one Key/Value record per table entry. initialiseFromDataObject
 * reads those records back, rebuilds each image and makes this container its parent. deepCopy
 * chains the two calls, and toXML joins the XML of every image.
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
 * Container for images
 *
 */
public class ImagesContainer 
	extends HashtableContainer {
    
    /**
     * Constructor
     * @param name
     */
    public ImagesContainer(String name) {
        super(name);
    }

    /**
     * Default constructor
     */
    public ImagesContainer() {
        super();
    }
    
	/* (non-Javadoc)
	 * @see com.quarevan.shared.domain.configuration.IConfigurationElement#deepCopy()
	 */
	@Override
	public IConfigurationElement deepCopy() {
		// The copy is made by a round trip through a data object, so the copy's table holds newly
		// built ConfigurationImage objects, not the originals.
		ImagesContainer copy = new ImagesContainer();
		try {
			VersionInfo vi = new VersionInfo();
			// One fixed version string is parsed and passed to both the write and the read, so the
			// copy is always built through the same version path.
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
			return copy;
		} catch (DataObjectException doe) {
			// If reading back fails, the caller gets null rather than a half-filled copy.
			return null;
		}
	}
    
	/* (non-Javadoc)
	 * @see com.quarevan.shared.domain.configuration.HashtableContainer#asDataObject()
	 */
    @Override
    public DataObject asDataObject(VersionInfo productVersion) {
        // Built on m_type, which initType sets up; the attribute names written here must match
        // those declared there.
        DataObject dob = new SimpleDataObject(m_type);
        try {
        	dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue("Name", m_name);
            dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
            // An empty table writes null for Elems; initialiseFromDataObject treats null and a
            // zero-length array alike and adds nothing.
            if (m_table.size() != 0) {
                DataObject[] eDobs = new DataObject[m_table.size()];
                int i = 0;
                for(Iterator iter = m_table.keySet().iterator(); iter.hasNext();) {
                	String key = (String)iter.next();
                	ConfigurationImage elem = (ConfigurationImage)m_table.get(key);
                    eDobs[i] = new SimpleDataObject(m_elementsType);
                    eDobs[i].setAttributeValue("Key", key);
                    // The image goes into a one-element array, and the reader uses only d[0].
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
        // If a setAttributeValue call fails, the exception is absorbed and the object is returned
        // with the later attributes unset.
        return dob;
    }
    
	/* (non-Javadoc)
	 * @see com.quarevan.shared.domain.configuration.HashtableContainer#initialiseFromDataObject(org.openadaptor.dataobjects.DataObject)
	 */
    @Override
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
        try { 
            // When Name cannot be read, m_name keeps the value it already had.
            m_name = (String)dob.getAttributeValue("Name");   	
        }//try
        catch (InvalidParameterException ipe) {
            System.err.println("Parameter for name is not defined in the data object for" +
            			" groups container. Using default value");
        }//catch
        DataObject[] eDobs = null;
        try {
            eDobs = (DataObject[])dob.getAttributeValue("Elems");
        }//try 
        catch(InvalidParameterException ipe) {
            System.err.println("No elements are defined in the data object for" +
            			" groups container.");
        }//catch
        // Each record is read in its own try block, so one bad record is reported and skipped
        // while the rest still load; records with a null key or an empty Value are skipped without
        // a message.
        if (eDobs != null && eDobs.length > 0) {
            for (int i=0; i<eDobs.length; i++) {
            	try {
	            	String key = (String)eDobs[i].getAttributeValue("Key");
	            	DataObject[] d = (DataObject[])eDobs[i].getAttributeValue("Value");
	            	if (key != null && d != null && d.length > 0) {
                        ConfigurationImage elem = new ConfigurationImage();
                        elem.initialiseFromDataObject(d[0], productVersion);
                        elem.setParent(this);
                        // put replaces any entry with the same key, and existing entries are not
                        // cleared first, so loading into a filled container merges the two.
                        m_table.put(key, elem);
	            	}//if
            	}//try
            	catch(Exception e) {
                    System.err.println("Exception thrown processing element in the data object for" +
        			" groups container. Ignoring the element");
            	}//catch
            }//for
        }//if
        try {
            Long l = (Long)dob.getAttributeValue(ATTR_MAX_ID);
            // A missing or null max id is recomputed from the loaded images with getMaxId, so data
            // written without that attribute still gets a usable max id.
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
        // Images come out in the order the values iterator of m_table gives, each followed by a
        // CRLF.
        for (Iterator iter = m_table.values().iterator(); iter.hasNext();) {
            ConfigurationImage image = (ConfigurationImage)iter.next();
            buffer.append(image.toXML(ident, helper));
            buffer.append("\r\n");
        }//for
        return buffer.toString();
	}
	
	/**
	 * @see com.quarevan.shared.domain.configuration.HashtableContainer#initType()
	 */
	@Override
	protected void initType() {
        // The Value attribute takes its type from a freshly built ConfigurationImage, and the max
        // id is declared as a 64-bit integer to match the Long written by asDataObject; an
        // exception here is absorbed and leaves the type partly built.
        m_type = new SDOType("ImagesContainer");
        m_elementsType = new SDOType("ImagesContainerElements");
        try {
            m_elementsType.addAttribute("Key", SDOType.STRING);
            m_elementsType.addAttribute("Value", (new ConfigurationImage()).getSDOType());
            m_type.addAttribute("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute("Name", SDOType.STRING);
            m_type.addAttribute("Elems", m_elementsType);
            m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
        }//try 
        catch(Exception e) {
        }
	}
}

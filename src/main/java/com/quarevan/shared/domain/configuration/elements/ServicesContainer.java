/*
 * Stores service definitions under string keys and converts the whole set to and from an
 * openadaptor DataObject and to XML. asDataObject writes each entry as a Key plus a one-element
 * Value array holding the definition's own data object, and initialiseFromDataObject reads that
 * same layout back, attaching each rebuilt definition to this container. deepCopy chains the two:
 * it serialises this container and rebuilds a fresh one from the result. The SDO types both
 * directions rely on are built in initType, which pairs each attribute name with the value type
 * the code stores.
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
 * A HashtableContainer for storing service definitions
 */
public class ServicesContainer extends HashtableContainer {

    public ServicesContainer(String name) {
        super(name);
    }

    public ServicesContainer() {
        super();
    }

    /**
     * Copies by a round trip through the data-object form, stamped with a fixed version string, so
     * the copy has the same name, max id and rebuilt definitions but shares no definition objects
     * with this one; a DataObjectException gives null instead of a partial copy.
     */
    public IConfigurationElement deepCopy() {
        ServicesContainer copy = new ServicesContainer();
        try {
            VersionInfo vi = new VersionInfo();
            vi.fromString("0.34");

            copy.initialiseFromDataObject(asDataObject(vi), vi);
        } catch (DataObjectException doe) {
            copy = null;
        }
        return copy;
    }

    public DataObject asDataObject(VersionInfo productVersion) {
        DataObject dob = new SimpleDataObject(m_type);
        DataObject[] eDobs;
        try {
            dob.setAttributeValue("IServParam_FQN",
                    this.getClass().getName());
            dob.setAttributeValue("Name", m_name);
            // Boxed as Long to match the INT64 type declared for this attribute in initType.
            dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
            if (m_table.size() != 0) {
                eDobs = new DataObject[m_table.size()];
                int i = 0;
                for( Iterator iter = m_table.keySet().iterator(); iter.hasNext() ; ) {
                        String key = (String) iter.next();
                        // Every stored value must be a ServiceDefinitionImpl; any other type makes
                        // this cast throw ClassCastException.
                        ServiceDefinitionImpl elem = (ServiceDefinitionImpl)m_table.get(key);
                        eDobs[i] = new SimpleDataObject(m_elementsType);
                        eDobs[i].setAttributeValue("Key", key);

                        // The value is stored as a one-element array
                        DataObject[] d = new DataObject[1];
                        d[0] = elem.asDataObject(productVersion);
                        eDobs[i].setAttributeValue("Value", d);
                        i++;
                }
                dob.setAttributeValue("Elems", eDobs);
            } else {
                // An empty table is written as a null Elems value, not an empty array; the reader
                // treats both the same.
                dob.setAttributeValue("Elems", null);
            }
        } catch (InvalidParameterException ipe) {
        }
        return dob;
    }

    /**
     * Adds the decoded entries to whatever m_table already holds and does not clear it first. Each
     * failure is contained: a missing name keeps the current name, and a bad element is skipped
     * while the rest still load.
     */
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion)
            throws DataObjectException {
        try {
            m_name = (String) dob.getAttributeValue("Name");
        } catch (InvalidParameterException ipe) {
            System.err.println("Parameter for name is not defined in the data object for Services container. Using default value");
        }

        DataObject[] eDobs = null;
        try {
            // get array of DataObjects (of type ServicesContainerElements)
            eDobs = (DataObject[]) dob.getAttributeValue("Elems");
        } catch (InvalidParameterException ipe) {
            System.err.println("No elements are defined in the data object for Services container.");
        }
        if( eDobs != null && eDobs.length > 0) {
            for( int i = 0; i < eDobs.length; i++) {
                try {
                    String key = (String)eDobs[i].getAttributeValue("Key");
                    DataObject[] d = (DataObject[])eDobs[i].getAttributeValue("Value");

                    // An entry loads only if it has a key and a non-empty Value array; only d[0]
                    // is used, matching the one-element array that asDataObject writes.
                    if( key != null && d != null && d.length > 0) {
                        ServiceDefinitionImpl elem = new ServiceDefinitionImpl();
                        elem.initialiseFromDataObject(d[0], productVersion);
                        // The parent link is set after the definition is initialised, tying it to
                        // this container.
                        elem.setParent(this);
                        m_table.put(key, elem);
                    }
                } catch (Exception e) {
                    System.err.println("Exception thrown processing element in the data object for Services container. Ignoring the element");
                }
            }
        }
        try{
           Long l = (Long)dob.getAttributeValue(ATTR_MAX_ID);
           // A stored max id wins; if it is absent or null, getMaxId derives one from the elements
           // just loaded.
           m_maxId = (l == null) ? getMaxId(m_table.values()) : l.longValue();
        } catch (InvalidParameterException ipe) {
            m_maxId = getMaxId(m_table.values());
        }
    }

    /**
     * Concatenates each definition's XML, each followed by CRLF, with no enclosing container tag,
     * in the table's iteration order.
     */
    public String toXML(int ident, IXMLHelper helper) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = m_table.values().iterator(); iter.hasNext();) {
            IServiceDefinition s = (IServiceDefinition)iter.next();
            buffer.append(s.toXML(ident, helper));
            buffer.append("\r\n");
        }
        return buffer.toString();
    }

    /**
     * Initial creating SDOType
     */
    protected void initType() {
        m_type = new SDOType("ServicesContainer");
        m_elementsType = new SDOType("ServicesContainerElements");
        try{
            m_elementsType.addAttribute("Key", SDOType.STRING);
            ServiceDefinitionImpl v = new ServiceDefinitionImpl();
            // The Value attribute is typed with the SDO type that a fresh ServiceDefinitionImpl
            // reports, so it follows whatever that class defines.
            m_elementsType.addAttribute("Value", v.getSDOType());

            m_type.addAttribute("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute("Name", SDOType.STRING);
            m_type.addAttribute("Elems", m_elementsType);
            m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
         } catch (Exception e) {
        // Attribute names and types are hard coded, so this should never occur
       }
    }
}

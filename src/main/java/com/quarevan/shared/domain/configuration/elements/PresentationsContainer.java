/*
 * Holds application presentations keyed by string and converts them to and from openadaptor data
 * objects, and emits XML by joining each presentation's own XML. initType defines the record
 * layout, which asDataObject writes and initialiseFromDataObject reads back into the inherited
 * table. deepCopy chains those two calls, so a copy holds only what the round trip preserves. The
 * name, max id, table and types are inherited state shared by these methods.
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

public class PresentationsContainer extends HashtableContainer implements IDomainVersionContainer {

    public PresentationsContainer(String pName) {
        super(pName);
    }
    /**
     * Leaves the name unset; deepCopy and loading use this form and then read the name from the
     * Name attribute if it is defined.
     */
    public PresentationsContainer() {

    }

    /*
     * (non-Javadoc)
     *
     * @see com.quarevan.shared.domain.configuration.IConfigurationElement#deepCopy()
     */
    public IConfigurationElement deepCopy() {
        // Builds the copy by writing this container out and loading it into a new instance under a
        // fixed version string; a DataObjectException makes the result null.
        PresentationsContainer copy = new PresentationsContainer();
        try {
            VersionInfo vi = new VersionInfo();
            vi.fromString("0.34");
            copy.initialiseFromDataObject(asDataObject(vi), vi);
            return copy;
        } catch (DataObjectException e) {
            return null;
        }
    }


    /**
     * Has no effect, so an import notification leaves this container unchanged.
     */
    public void notifyImported() {
       //Do nothing;
    }
    public DataObject asDataObject(VersionInfo productVersion) {
        // One try covers every set, so an InvalidParameterException ends filling early and the
        // partial record is returned.
        DataObject dob = new SimpleDataObject(m_type);
        try {
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue("Name", m_name);
            dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
            // Each presentation is written as a record with its key and a one-element Value array;
            // two entries give two records, and an empty table sets Elems to null.
            if (m_table.size() != 0) {
                DataObject eDobs[] = new DataObject[m_table.size()];
                int i = 0;
                Iterator iter = m_table.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    ApplicationPresentationImpl elem = (ApplicationPresentationImpl) m_table.get(key);
                    eDobs[i] = new SimpleDataObject(m_elementsType);
                    eDobs[i].setAttributeValue("Key", key);
                    DataObject[] d = new DataObject[1];
                    d[0] = elem.asDataObject(productVersion);
                    eDobs[i].setAttributeValue("Value", d);
                    i++;
                }
                dob.setAttributeValue("Elems", eDobs);
            }
            else {
                dob.setAttributeValue("Elems", null);
            }
        } catch (InvalidParameterException e) {
        }
        return dob;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quarevan.shared.domain.configuration.IConfigurationElement#initialiseFromDataObject
     */
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
        try {
            // If Name is not defined, the existing m_name stays.
            m_name = (String) dob.getAttributeValue("Name");
        }
        catch (InvalidParameterException ipe) {
            System.err.println("Parameter for name is not defined in the data object for application partitions container. Using default value");
        }
        DataObject eDobs[] = null;
        try {
            eDobs = (DataObject[]) dob.getAttributeValue("Elems");
        }
        catch (InvalidParameterException ipe) {
            System.err.println("No elements are defined in the data object for application partitions container.");
        }
        // The table is not cleared before loading, so loaded entries join existing ones and a
        // repeated key keeps the later element.
        if (eDobs != null && eDobs.length > 0) {
            for (int i = 0; i < eDobs.length; i++) {
                try {
                    // Entries lacking a key or with an empty Value are skipped, only the first
                    // Value record is used, and an exception in one entry does not stop the
                    // others.
                    String key = (String) eDobs[i].getAttributeValue("Key");
                    DataObject[] d = (DataObject[]) eDobs[i].getAttributeValue("Value");
                    if (key != null && d != null && d.length > 0) {

                        // Uses the same constructor arguments as initType before the record
                        // overwrites the state, and sets this container as parent before storing.
                        ApplicationPresentationImpl elem = new ApplicationPresentationImpl("",true);
                        elem.initialiseFromDataObject(d[0], productVersion);
                        elem.setParent(this);
                        m_table.put(key, elem);

                    }
                }
                catch (Exception e) {
                    // bad data - will just be ignored
                    System.err.println("Exception thrown processing element in the data object for visual perspectives container. Ignoring the element");
                }
            }
        }
        try {
            // If the stored max id is null or undefined, getMaxId derives it from the loaded
            // presentations, which is why this step follows the loop.
            Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
            if (l == null) {
                m_maxId = getMaxId(m_table.values());
            }
            else {
                m_maxId = l.longValue();
            }
        }
        catch (InvalidParameterException ipe) {
            m_maxId = getMaxId(m_table.values());
        }

    }

    @Override
    public String toXML(int pIdentationLevel, IXMLHelper pHelper) {
    	// Each presentation contributes its XML at the given indentation followed by CRLF; with no
    	// presentations the result is empty.
    	StringBuffer buffer = new StringBuffer();
    	Iterator iter = m_table.values().iterator();
    	while (iter.hasNext()) {
    		IApplicationPresentation p = (IApplicationPresentation) iter.next();
    		buffer.append(p.toXML(pIdentationLevel, pHelper));
    		buffer.append("\r\n");
        }
    	return buffer.toString();
    }

    @Override
    protected void initType() {
        // Value is typed by a new presentation's SDO type; an exception while adding attributes is
        // caught, leaving only the attributes added before it.
        m_type = new SDOType ("PresentationsContainer");
        m_elementsType = new SDOType ("PresentationsContainerElements");
        try {
            m_elementsType.addAttribute ("Key", SDOType.STRING);
            m_elementsType.addAttribute ("Value", new ApplicationPresentationImpl("",true).getSDOType());

            m_type.addAttribute ("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute ("Name", SDOType.STRING);
            m_type.addAttribute ("Elems", m_elementsType);
            m_type.addAttribute (ATTR_MAX_ID, SDOType.INT64);
        }catch(Exception e) {

        }
    }

}

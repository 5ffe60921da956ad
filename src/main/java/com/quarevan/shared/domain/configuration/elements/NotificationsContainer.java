/*
 * Holds notification definitions keyed by string and converts them to and from openadaptor data
 * objects, with XML output built by joining each definition's own XML. initType builds the record
 * schema. asDataObject writes the name, class name, max id and one Key/Value record per entry.
 * initialiseFromDataObject reads that same layout back into the inherited table. deepCopy chains
 * those two methods, so a copy holds only what survives the round trip.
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

public class NotificationsContainer extends HashtableContainer implements IDomainVersionContainer{

    public NotificationsContainer(String pName) {
        super(pName);
    }
    /**
     * Leaves the name unset; deepCopy and loading use this form and then take the name from the
     * Name attribute when it is present.
     */
    public NotificationsContainer() {

    }

    /**
     * Has no effect, so an import notification leaves this container unchanged.
     */
    public void notifyImported () {
       //Do nothing
    }
    /*
     * (non-Javadoc)
     *
     * @see com.quarevan.shared.domain.configuration.IConfigurationElement#deepCopy()
     */
    public IConfigurationElement deepCopy() {
        // Copies by serialising this container and loading the result into a new instance under a
        // fixed version string; returns null if loading throws DataObjectException.
        NotificationsContainer copy = new NotificationsContainer();
        try {
            VersionInfo vi = new VersionInfo();
            vi.fromString("0.34");
            copy.initialiseFromDataObject(asDataObject(vi), vi);
            return copy;
        } catch (DataObjectException e) {
            return null;
        }
    }

    public DataObject asDataObject(VersionInfo productVersion) {
        // If any attribute set throws InvalidParameterException, the remaining steps are skipped
        // and the partly filled record is still returned.
        DataObject dob = new SimpleDataObject(m_type);
        try {
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue("Name", m_name);
            dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
            // A table of two entries gives an Elems array of two records, each holding its key and
            // a one-element Value array with the child's own record; an empty table stores null.
            if (m_table.size() != 0) {
                DataObject eDobs[] = new DataObject[m_table.size()];
                int i = 0;
                Iterator iter = m_table.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    INotificationDefinition elem = (INotificationDefinition) m_table.get(key);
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
            // If Name is not defined, the current m_name is kept.
            m_name = (String) dob.getAttributeValue("Name");
        }
        catch (InvalidParameterException ipe) {
            System.err.println("Parameter for name is not defined in the data object for notifications container. Using default value");
        }
        DataObject eDobs[] = null;
        try {
            eDobs = (DataObject[]) dob.getAttributeValue("Elems");
        }
        catch (InvalidParameterException ipe) {
            System.err.println("No elements are defined in the data object for notifications container.");
        }
        // Entries are added with put and the table is not cleared first, so a repeated key keeps
        // the last element read.
        if (eDobs != null && eDobs.length > 0) {
            for (int i = 0; i < eDobs.length; i++) {
                try {
                    // Entries with no key or an empty Value are skipped, only the first Value
                    // record is read, and an exception from one entry is caught so later entries
                    // still load.
                    String key = (String) eDobs[i].getAttributeValue("Key");
                    DataObject[] d = (DataObject[]) eDobs[i].getAttributeValue("Value");
                    if (key != null && d != null && d.length > 0) {

                        NotificationDefinitionImpl elem = new NotificationDefinitionImpl();
                        elem.initialiseFromDataObject(d[0], productVersion);
                        elem.setParent(this);
                        m_table.put(key, elem);

                    }
                }
                catch (Exception e) {
                    // bad data - will just be ignored
                    System.err.println("Exception thrown processing element in the data object for notifications container. Ignoring the element");
                }
            }
        }
        try {
            // A stored max id is used as it is; if it is null or not defined, getMaxId recomputes
            // it from the loaded elements, so this must come after the loop.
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
    	// Appends each definition's XML at the same indentation level followed by CRLF; an empty
    	// table yields an empty string.
    	StringBuffer buffer = new StringBuffer();
    	Iterator iter = m_table.values().iterator();
    	while (iter.hasNext()) {
            INotificationDefinition notif = (INotificationDefinition) iter.next();
            buffer.append(notif.toXML(pIdentationLevel, pHelper));
            buffer.append("\r\n");
        }
    	return buffer.toString();
    }

    @Override
    protected void initType() {
        // Value is typed by a new definition's SDO type; an exception while adding attributes is
        // caught, leaving only the attributes added before it.
        m_type = new SDOType ("NotificationsContainer");
        m_elementsType = new SDOType ("NotificationsContainerElements");
        try {
            m_elementsType.addAttribute ("Key", SDOType.STRING);
            m_elementsType.addAttribute ("Value", new NotificationDefinitionImpl().getSDOType());

            m_type.addAttribute ("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute ("Name", SDOType.STRING);
            m_type.addAttribute ("Elems", m_elementsType);
            m_type.addAttribute (ATTR_MAX_ID, SDOType.INT64);
        }catch(Exception e) {

        }
    }

}

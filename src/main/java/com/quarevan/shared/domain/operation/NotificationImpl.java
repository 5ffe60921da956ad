/*
 * Wraps one SimpleDataObject whose type holds fixed header fields (a class-name field, name, type,
 * service status, process ids, process user name and message) and, when a type is given, one
 * nested data object with the notification-specific attributes. The header getters and setters
 * read and write that object directly and ignore InvalidParameterException. Numeric getters fall
 * back to -1 and string getters to null. getAttributeValue, setAttributeValue, getTypeForPath and
 * getAvailableAttributes work only on the nested object, which is stored as a one-element array. A
 * notification is either built from a name, type, message and specific values, which define the
 * type, or adopts an existing DataObject as it is.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class NotificationImpl extends AbstractObject implements
    INotification, IServiceParameter, Serializable {
    /**
     * These constants are the attribute names inside the wrapped SDO type; reservedName blocks
     * only the name, type and message fields.
     */
    public static final String ATTR_NOTIFICATION_NAME           = "N_NAME";
    public static final String ATTR_NOTIFICATION_TYPE           = "N_TYPE";
    public static final String ATTR_NOTIFICATION_SERVICE_STATUS = "N_S_STATUS";
    public static final String ATTR_NOTIFICATION_PROCESS_ID     = "N_PID";
    public static final String ATTR_NOTIFICATION_PROCESS_GROUP_ID = "N_PGID";
    public static final String ATTR_NOTIFICATION_PROCESS_NAME   = "N_PUN";
    public static final String ATTR_NOTIFICATION_MESSAGE        = "N_M";
    public static final String ATTR_NOTIFICATION_SPECIFIC       = "N_SPEC";

    public NotificationImpl() {
        super();
    }

    /**
     * Deep clone of contents using SimpleDataObject.deepCopy on the
     * enclosed SDO.
     */
    public IObject deepCopy() {
        try {
            // The private constructor adopts the copied SDO, so the copy keeps the same type,
            // including any specific attribute.
            return new NotificationImpl(SimpleDataObject.deepCopy(m_dataObject));
        } catch (DataObjectException e) {
        }
        // the DataObjectException is ignored and null returned.
        return null;
    }

    /**
     * Notifications carry no id.
     */
    public long getId() {
        return -1;
    }

    /**
     * @returns A reference to the underlying SDO type.
     */
    public DOType getSDOType() {
        // The type of the whole wrapper, header fields included, not the type of the specific
        // values.
        return m_dataObject.getType();
    }

    /**
     * @see com.quarevan.shared.domain.operation.IObject#getAvailableAttributes()
     */
    public Collection getAvailableAttributes() {

        try {
            // Lists only the attributes of the specific object's type. It returns null when there
            // is no specific object or when the lookup raises InvalidParameterException.
            DataObject[] notifSpecific = (DataObject[]) m_dataObject.getAttributeValue(ATTR_NOTIFICATION_SPECIFIC);
            if (notifSpecific != null && notifSpecific.length != 0)
            {
            DOAttribute[] attrs = notifSpecific[0].getType().getAttributes();
            Vector result = new Vector(attrs.length);
            for (int i = 0; i < attrs.length; i++)
                result.add(attrs[i]);
            return result;
            }

        } catch (InvalidParameterException e) {
        }

        return null;
    }

    public Collection getAvailableReferences() {

        //There are none
        return null;
    }


    public NotificationImpl(String name, int type, String message, DataObject notifSpecificValues) {
        super();

        // The type must exist before the setters below, because they write into the m_dataObject
        // created here. With null specifics the type has no N_SPEC attribute.
        if (notifSpecificValues == null)
            initialiseFromSpecificAttrType(null);
        else
            initialiseFromSpecificAttrType(notifSpecificValues.getType());

        // Service status, process ids and user name are not set here, so their getters give -1 or
        // null while the stored value is null.
        setName(name);
        setType(type);
        setMessage(message);
        if (notifSpecificValues != null) {
            // The specific values are stored as a one-element array; every reader takes element 0.
            DataObject[] dobs = new DataObject[1];
            dobs[0] = notifSpecificValues;
            try {
                m_dataObject.setAttributeValue(ATTR_NOTIFICATION_SPECIFIC, dobs);
            } catch (InvalidParameterException e) {
            }
        }
    }

    /**
     * @see com.quarevan.shared.domain.operation.IObject#toXML(int, IXMLHelper)
     */
    public String toXML(int ident, IXMLHelper helper) {
        // Writes a notification element with a name attribute. The specific values are written,
        // indented by ident + 2, only when exactly one is present. Any exception while doing so
        // drops the body but still closes the element.
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<notification name=\"").append(
            getName()).append("\" > \r\n");

        try {
            DataObject[] dobs =(DataObject[]) m_dataObject.getAttributeValue(ATTR_NOTIFICATION_SPECIFIC);
            if(dobs!= null && dobs.length == 1) {
                buffer.append(AbstractObject.toXML(ident + 2, this,
                        dobs[0], helper));
            }
        } catch (Exception e){
        }

        Utils.identLine(ident, buffer);
        buffer.append("</notification> \r\n");
        return buffer.toString();
    }

    /**
     * Only the name, type and message are refused. The other header names are not blocked here;
     * generic access looks them up in the specific object, not the header.
     */
    private boolean reservedName(String attrName) {
        if (attrName.equals(ATTR_NOTIFICATION_NAME) ||
             attrName.equals(ATTR_NOTIFICATION_TYPE) ||
             attrName.equals(ATTR_NOTIFICATION_MESSAGE)) {
           return true;
        }
        return false;
    }

    // Private Constructor used by deepCopy.
    private NotificationImpl(SimpleDataObject dob) {
        m_dataObject = dob;
    }

    // Builds the SDO type of the notification and the data object holding it.
    private void initialiseFromSpecificAttrType(DOType attrType) {
        SDOType notifType = new SDOType("NotificationImpl");
        try {
            notifType.addAttribute("IServParam_FQN", SDOType.STRING);
            notifType.addAttribute(ATTR_NOTIFICATION_NAME, SDOType.STRING);
            notifType.addAttribute(ATTR_NOTIFICATION_TYPE, SDOType.INT32);
            notifType.addAttribute(
                ATTR_NOTIFICATION_SERVICE_STATUS,
                SDOType.INT32);
            // process details
            notifType.addAttribute(ATTR_NOTIFICATION_PROCESS_ID, SDOType.INT64);
            notifType.addAttribute(
                ATTR_NOTIFICATION_PROCESS_GROUP_ID,
                SDOType.INT64);
            notifType.addAttribute(
                ATTR_NOTIFICATION_PROCESS_NAME,
                SDOType.STRING);
            notifType.addAttribute(ATTR_NOTIFICATION_MESSAGE, SDOType.STRING);
            // The actual attributes for a specific notification, contained within
            // a single DataObject; only added when a type is given.
            if (attrType != null)
                notifType.addAttribute(ATTR_NOTIFICATION_SPECIFIC, attrType);
            m_dataObject = new SimpleDataObject(notifType);
            // getClass records the runtime class, so a subclass stores its own name.
            m_dataObject.setAttributeValue(
                "IServParam_FQN",
                this.getClass().getName());

        } catch (InvalidParameterException e) {
        } catch (DuplicateAttributeException e) {
        }
    }

    /**
     * Primary constructor initialises with a given dataObject that must be a
     * NotificationImpl example.
     *
     * @param dataObject  - the data object that represents the notification
     *
     * @throws DataObjectException
     */
    public NotificationImpl(DataObject dataObject) throws DataObjectException {
        super();
        initialiseFromDataObject(dataObject);
    }

    /**
     * @see com.quarevan.shared.domain.operation.IServiceParameter#initialiseFromDataObject(org.openadaptor.dataobjects.DataObject)
     */
    public void initialiseFromDataObject(DataObject dataObject) throws DataObjectException {
        // The given object is adopted without a copy, so it is shared with the caller. Anything
        // other than a SimpleDataObject fails the cast.
        m_dataObject = (SimpleDataObject)dataObject;
    }

    /**
     * @see com.quarevan.shared.domain.operation.IServiceParameter#asDataObject()
     */
    public DataObject asDataObject() {
        // Returns the live wrapped object, so changes made through it change this notification.
        return m_dataObject;
    }

    public DataObject getNotificationSpecific() {
        try {
            DataObject[] notifSpecific =
                (DataObject[]) m_dataObject.getAttributeValue(
                    ATTR_NOTIFICATION_SPECIFIC);
            // Returns the single specific object, or null when it is absent or any exception is
            // raised.
            if (notifSpecific == null || notifSpecific.length == 0)
                return null;
            return notifSpecific[0];
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * @see com.quarevan.shared.domain.operation.INotification#getName()
     */
    public String getName() {
        String name = null;
        try {
            name = (String) m_dataObject.getAttributeValue(ATTR_NOTIFICATION_NAME);
        } catch (InvalidParameterException e) {
        }

        return name;
    }

    public void setName(String name) {
        try {
            m_dataObject.setAttributeValue(ATTR_NOTIFICATION_NAME, name);
        } catch (InvalidParameterException e) {
        }
    }

    /**
     * @see com.quarevan.shared.domain.operation.IServiceParameter#getTypeForPath(java.lang.String)
     */
    public DOType getTypeForPath(String path) throws InvalidParameterException {
        DataObject[] dobs =
            (DataObject[]) m_dataObject.getAttributeValue(
                ATTR_NOTIFICATION_SPECIFIC);

        // The path is resolved against the specific type through Utils.getAttributeForPath. With
        // no specific object this throws instead of returning null.
        if (dobs != null && dobs.length != 0)
            return Utils.getAttributeForPath(dobs[0].getType(), path).getType();
        else
            throw new InvalidParameterException(
                "Notification does not have the attribute " + path);

    }
    /**
     * @see com.quarevan.shared.domain.operation.INotification#getType()
     */
    public int getType() {
        int type;
        try {
            Object o = m_dataObject.getAttributeValue(ATTR_NOTIFICATION_TYPE);
            // A stored -1 cannot be told apart from a missing value, since both give -1.
            type = (o == null) ? -1 : ((Integer) o).intValue();
        } catch (InvalidParameterException e) {
            type = -1;
        }
        return type;
    }

    public void setType(int type) {
        try {
            m_dataObject.setAttributeValue(ATTR_NOTIFICATION_TYPE, new Integer(type));
        } catch (InvalidParameterException e) {
        }
    }

    /**
     * @see org.openadaptor.processes.IProcessInfo#getMessage()
     */
    public String getMessage() {
        String message;
        try {
            Object o = m_dataObject.getAttributeValue(ATTR_NOTIFICATION_MESSAGE);
            message = (o == null) ? null : (String) o;
        } catch (InvalidParameterException e) {
            message = null;
        }
        return message;
    }

    public void setMessage(String message) {
        try {
            m_dataObject.setAttributeValue(ATTR_NOTIFICATION_MESSAGE, message);
        } catch (InvalidParameterException ipe) {
        }
    }

    /**
     * @see org.openadaptor.processes.IProcessInfo#getServiceStatus()
     */
    public int getServiceStatus() {
        int status;
        try {
            Object o = m_dataObject.getAttributeValue(ATTR_NOTIFICATION_SERVICE_STATUS);
            status = (o == null) ? -1 : ((Integer) o).intValue();
        } catch (InvalidParameterException e) {
            status = -1;
        }

        return status;
    }

    public void setServiceStatus(int status) {
        try {
            m_dataObject.setAttributeValue(ATTR_NOTIFICATION_SERVICE_STATUS, new Integer(status));
        } catch (InvalidParameterException ipe) {
        }
    }

    /**
     * @see org.openadaptor.processes.IProcessInfo#getProcessId()
     */
    public long getProcessId() {
        long pid;
        try {
            Object o = m_dataObject.getAttributeValue(ATTR_NOTIFICATION_PROCESS_ID);
            // Both process ids are INT64 attributes read as Long; a null value gives -1.
            pid = (o == null) ? -1 : ((Long) o).longValue();
        } catch (InvalidParameterException e) {
            pid = -1;
        }

        return pid;
    }

    public void setProcessId(long id) {
        try {
            m_dataObject.setAttributeValue(ATTR_NOTIFICATION_PROCESS_ID, new Long(id));
        } catch (InvalidParameterException ipe) {
        }
    }

    /**
     * @see org.openadaptor.processes.IProcessInfo#getProcessGroupId()
     */
    public long getProcessGroupId() {
        long pgid;
        try {
            Object o = m_dataObject.getAttributeValue(ATTR_NOTIFICATION_PROCESS_GROUP_ID);
            pgid = (o == null) ? -1 : ((Long) o).longValue();
        } catch (InvalidParameterException e) {
            pgid = -1;
        }

        return pgid;
    }

    public void setProcessGroupId(long id) {
        try {
            m_dataObject.setAttributeValue(ATTR_NOTIFICATION_PROCESS_GROUP_ID, new Long(id));
        } catch (InvalidParameterException ipe) {
        }
    }

    /**
     * @see org.openadaptor.processes.IProcessInfo#getProcessUserName()
     */
    public String getProcessUserName() {
        String pun;
        try {
            pun = (String) m_dataObject.getAttributeValue(ATTR_NOTIFICATION_PROCESS_NAME);
        } catch (InvalidParameterException e) {
            pun = null;
        }

        return pun;
    }

    public void setProcessUserName(String name) {
        try {
            m_dataObject.setAttributeValue(ATTR_NOTIFICATION_PROCESS_NAME, name);
        } catch (InvalidParameterException ipe) {
        }
    }

    /**
     * Throws an exception if an attempt is made to get a reserved attribute name.
     *
     * @see com.quarevan.shared.domain.operation.IServiceParameter#getAttributeValue(java.lang.String)
     */
    public Object getAttributeValue(String name) throws InvalidParameterException {
        // Unlike setAttributeValue, this returns null rather than throwing when there is no
        // specific object.
        if (reservedName(name))
             throw new InvalidParameterException("Attempt to obtain the value of reserved attribute " + name + " for notification " + getName());

        DataObject[] dobs =
            (DataObject[]) m_dataObject.getAttributeValue(
                ATTR_NOTIFICATION_SPECIFIC);
        if (dobs != null && dobs.length != 0)
            return dobs[0].getAttributeValue(name);
        else
            return null;
    }

    public void setAttributeValue(String name, Object value) throws InvalidParameterException {
        if (reservedName(name))
             throw new InvalidParameterException();

        // With no specific array, or an empty one, there is nowhere to write, so an
        // InvalidParameterException is raised.
        Object o = m_dataObject.getAttributeValue(ATTR_NOTIFICATION_SPECIFIC);
        if (o == null)
            throw new InvalidParameterException();

        DataObject[] dobs = (DataObject[])o;
        if (dobs.length == 0)
            throw new InvalidParameterException();

        // The element is changed in place, and the same array is then stored again under N_SPEC.
        dobs[0].setAttributeValue(name, value);

        m_dataObject.setAttributeValue(ATTR_NOTIFICATION_SPECIFIC, dobs);
    }

}

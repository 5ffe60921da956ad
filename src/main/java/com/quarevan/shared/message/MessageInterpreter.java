package com.quarevan.shared.message;

import com.quarevan.shared.data.CommonConstants;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.INotification;
import com.quarevan.shared.domain.operation.NotificationImpl;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Vector;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;

/** Provides a set of methods for reading data from the structures used for
 *  communication. It extract some of the common message data fields, and provides
 *  a framework to extract message data that is specific to a single type.
 */
public class MessageInterpreter extends MessageCommon {
    /**
     * The single message object this interpreter reads. It is set once in the constructor, and
     * subclasses read and write it directly.
     */
    protected DataObject m_message;

    /**
     * Constructs an interpreter object and forces checking of the type of the message.
     * The object can be constructed only if the message parameter array has one element.
     * @param message (an array containing the message data object).
     * @throws InvalidMessageFormatException if the message is not valid.
     */
	public MessageInterpreter(DataObject[] message) throws InvalidMessageFormatException {
	    // Check that the message object is the single entity in the incoming array
        if (message.length != 1)
            throw new InvalidMessageFormatException();
        // Only the type attribute's presence is checked here, not its class. getMessageType later
        // casts it to Integer.
        m_message = message[0];

        // Check that the message has a message type. If it has not consider it invalid.
        try {
            // An unknown attribute name and a null value are both treated as an invalid message.
            Object o = m_message.getAttributeValue(ATTR_MESSAGE_HEADER_TYPE);
            if (o == null)
                throw new InvalidMessageFormatException();
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Returns the value of the notification attribute of the message. Null is returned
     * if the message is a service request or has no notification body.
     * @return the notification object.
     * @throws InvalidMessageFormatException if the notification body is empty or invalid.
     */
    public INotification getNotification() throws InvalidMessageFormatException {
        // Type 0 means a service request. Any other value, including -1 for an unreadable type, is
        // handled as a notification.
        int mtype = getMessageType();
        if (mtype == CommonConstants.TYPE_SERVICE_REQUEST)
            return null;

        // The message is notification type. Extract
        // The body of the notification.
        try {
            // A missing body returns null, but an empty array throws. Any other failure in this
            // block, such as a wrong cast or an error from NotificationImpl, also becomes
            // InvalidMessageFormatException.
            Object o = m_message.getAttributeValue(ATTR_NOTIFICATION_BODY);
            if (o == null)
                return null;

            DataObject[] notifBody = (DataObject[]) o;
            if (notifBody.length == 0)
                throw new InvalidMessageFormatException();

            // Only the first body element is used, and any further elements are ignored.
            return new NotificationImpl(notifBody[0]);

        } catch(Exception ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Returns the message type.
     * @return the integer, describing the type of the message.
     */
    public int getMessageType() {
        try {
            // The type is stored as an Integer. The -1 fallback lets isServiceRequest answer false
            // instead of failing.
            Integer mtype = (Integer)m_message.getAttributeValue(ATTR_MESSAGE_HEADER_TYPE);
            return mtype.intValue();
        } catch(InvalidParameterException e) {
            return -1;
        }
    }
	
    /**
     * Returns the process id from the message.
     * @return the long, process id. If the message does not have one, -1
     * is returned.
     * @throws InvalidMessageFormatException if the process identifier cannot be read.
     */
    public long getProcessId() throws InvalidMessageFormatException {
        try {
            Object o = m_message.getAttributeValue(ATTR_MESSAGE_HEADER_PROCESS_ID);
            // The process id is carried as a Long, and -1 stands for absent.
            return  (o == null)?-1:((Long)o).longValue();
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Returns the value of the testing flag from the header. This one is provided
     * for convenience, particularly to avoid checking which message type we have
     * received in advance.
     * @return the boolean indicating if the system is in testing mode.
     * @throws InvalidMessageFormatException if the message does not contain
     * the required field markers.
     */
    public boolean isProcessInTestingMode() throws InvalidMessageFormatException {
        try {
            // An absent flag reads as false, not as an error.
            Boolean b = (Boolean) m_message.getAttributeValue(ATTR_MESSAGE_HEADER_PROCESS_TESTING_MODE);
            return (b == null)?false:b.booleanValue();
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Returns true if the message is a service request.
     * @return the boolean flag indicating the message type.
     */
    public boolean isServiceRequest() {
        if (getMessageType() == CommonConstants.TYPE_SERVICE_REQUEST) {
            return true;
        }

        return false;
    }	

    /**
     * Return the service name from this service request. If
     * the message is not a service request, or there is a problem with
     * the message the result would be null.
     * @return the service name.
     */
    public String getServiceName() {
        try {
            // This also returns null when the attribute exists but holds no value.
            return (String) m_message.getAttributeValue(ATTR_SERVICE_REQUEST_SERVICE_NAME);
        } catch(InvalidParameterException e) {
            return null;
        }
    }

    /**
     * Extracts the fully qualified identifier of the Notification receiver.
     * No attempts are made to check the integrity of the values from this
     * function. It should be therefore used with caution.
     * @return the entity identifier.
     */
    public EntityIdentifier getNotificationReceiver() {
        try {
            // Service requests carry no receiver.
            if (getMessageType() == CommonConstants.TYPE_SERVICE_REQUEST)
                return null;

            // Proceed with the receiver.
            DataObject[] dobs = (DataObject[]) m_message.getAttributeValue(ATTR_NOTIFICATION_RECEIVER);
            // The receiver must be a one-element array. Any other length yields null rather than
            // an error.
            if (dobs == null)
                return null;
            else if (dobs.length != 1)
                return null;

            EntityIdentifier receiver = new EntityIdentifier();
            receiver.initialiseFromDataObject(dobs[0]);
            return receiver;
        } catch(InvalidParameterException e) {
            return null;
        } catch(DataObjectException e) {
            return null;
        }
    }

    /**
     * Returns true if the message is a notification, which body is
     * of 'RETURN' type and if the message can be checked for a value.
     * @return the boolean.
     */
    public boolean isReply() {
        // Access the notification body. This will have to contain
        // a single N_TYPE attribute.
        try {
            // The message type is not checked here; only the presence of a notification body is.
            Object o = m_message.getAttributeValue(ATTR_NOTIFICATION_BODY);
            if (o == null)
                return false;

            DataObject[] notifBody = (DataObject[]) o;
            if (notifBody.length == 0)
                return false;

            o = notifBody[0].getAttributeValue("N_TYPE");
            if (o == null)
                return false;

            Integer notifType = (Integer) o;
            // An N_TYPE value of 1 marks a reply. Any other value gives false.
            if (notifType.intValue() == INotification.SERVICE_REPLY_NOTIFICATION)
                return true;
        } catch(InvalidParameterException e) {
            return false;
        }

        return false;
    }

    /**
     * Returns the reply value from the notification. The value wil
     * only be valid if the message type is notification, the reply type
     * is 'RETURN' and the notification indeed has a single element.
     * This function can, at the end return null.
     * @return the reply object.
     * @throws InvalidMessageFormatException if the reply does not contain exactly one parameter.
     */
    public Object getReply() throws InvalidMessageFormatException {
        try {
            // The reply is packaged in the notification body. Extract this field
            // and get the body. It should be typed, and forced to have
            // only one attribute.
	        DataObject[] notifBody = (DataObject[]) m_message.getAttributeValue(ATTR_NOTIFICATION_BODY);
            // An absent body or spec gives null, while a spec holding anything but one parameter
            // throws. A null result can therefore also be a reply whose single value is null.
            if ((notifBody == null) || (notifBody.length == 0))
                return null;

            DataObject[] dobs = (DataObject[]) notifBody[0].getAttributeValue("N_SPEC");
            if ((dobs == null) || (dobs.length == 0))
                return null;

            // unpackParameters always builds a Vector, so this cast holds.
            Vector parameters = (Vector) unpackParameters(dobs[0]);
            if (parameters.size() != 1)
                throw new InvalidMessageFormatException();

            return parameters.elementAt(0);
        } catch(InvalidParameterException e) {
            return null;
        }
    }

    /**
     * Extracts derived service parameters from the incoming message. The function
     * unpacks parameters from the message and returns them as a collection, or null
     * if the message is not a service request.
     * @throws InvalidMessageFormatException if the parameter types, sequence or structure
     * are wrong.
     */
    public Collection getServiceParameters() throws InvalidMessageFormatException {
        // This method intended to work only with a service request type.
        if (!isServiceRequest())
            return null;

        // Attempt to unpack the parameters from the message and return the
        // resulting collection.
        try {
            // Parameters come back in the attribute order of the message type, with non-parameter
            // attributes skipped.
            return unpackParameters(m_message);
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /** Static method extracting the reply from a notification directly
     */
    public static Object getReply(INotification notif) throws InvalidMessageFormatException {
        // The call to the cast may fail. Fail in this case as well.
        try {
            DataObject dob = ((NotificationImpl) notif).asDataObject();
            // Unlike the instance getReply, N_SPEC is read straight from the notification's own
            // data object, without the N_B body wrapper.
            DataObject[] dobs = (DataObject[]) dob.getAttributeValue("N_SPEC");
            if ((dobs == null) || (dobs.length == 0))
                return null;

            Vector parameters = (Vector) unpackParameters(dobs[0]);
            if (parameters.size() != 1)
                throw new InvalidMessageFormatException();
            return parameters.elementAt(0);
        } catch(InvalidParameterException e) {
            return null;
        }
    }

    /**
     * Returns the value associated with the channel values from the incoming message,
     * or null if it is absent.
     * @return the data object.
     */
    public DataObject getChannelValues() {
        try {
            Object o = m_message.getAttributeValue(ATTR_CHANNEL_VALUES);
            if (o == null)
                return null;

            // Only the first element is returned. An empty array counts as absent.
            DataObject[] dobs = (DataObject[]) o;
            if (dobs.length == 0)
                return null;

            return dobs[0];
        } catch(InvalidParameterException e) {
            return null;
        }
    }

    /** Unpacks the list of parameters from the data object. To be used only internally.
     */
    public static Collection unpackParameters(DataObject body) throws InvalidParameterException {
        // Order follows the declaration order of the body type's attributes, so positions match
        // the service signature only if the builder declares them in that order.
        Vector paramCollection = new Vector();

        DOAttribute[] attributes = body.getType().getAttributes();

        // Read service parameters from the message and store them in paramCollection.
        for (int i = 0; i < attributes.length; i++) {
            // P_3754A also starts with P_3754, so array parameters are selected here too and told
            // apart only when the parameter is created. Both constants must keep this prefix
            // relation.
            String attrName = attributes[i].getName();
            if (attrName.startsWith(SERVICE_PARAMETER_ID)) {
                // Extract parameter type.
                if (!attributes[i].getType().isPrimitive()) {
                    // A non-primitive parameter arrives as a data object array. The array must not
                    // be empty because the type name is taken from its first element.
                    DataObject[] dobs = (DataObject[]) body.getAttributeValue(attrName);
                    if ((dobs == null) || (dobs.length == 0))
                        throw new InvalidParameterException();

                    // If the attribute name starts with the string indicating that the
                    // parameter is an array, extract removing the top level element, which
                    // is an artefact of SDO.
                    String subname = dobs[0].getType().getName();
                    // For arrays, the first element's SDO type name decides between the
                    // primitive-wrapper path and the service-parameter path.
                    paramCollection.add(MessageInterpreter.createServiceParameter(subname, dobs, attrName.startsWith(SERVICE_PARAMETER_ARRAY_ID)));

                } else {
                    // Cast directly to the object.
                    paramCollection.add(body.getAttributeValue(attrName));
                }
            }
        }

        // Return the result.
        return paramCollection;
    }

    /* Finalises the creation of a service parameter object to be returned
     * to the calling component.
     */
    private static Object createServiceParameter(String typeName, DataObject[] parameterDobs, boolean paramIsArray) throws InvalidParameterException {
        // For an array each data object is one item. Otherwise only the first data object is used.
        if (paramIsArray) {
            // Primitive arrays come as wrappers of type APT_4320, each holding its value in
            // APA_4320. For example, three wrappers holding 1, 2 and 3 give Object[]{1, 2, 3}
            // whatever the element class.
            if (typeName.equals(MessageCommon.ARRAY_PRIM_TYPE)) {
                // Parameter is defined with primitive type. Attributes will be cast
                // directly to the Java object that is expected to have a correct match.
                Object[] array = new Object[parameterDobs.length];
                for (int i=0; i<parameterDobs.length; i++) {
                    array[i] = parameterDobs[i].getAttributeValue(MessageCommon.ARRAY_PRIM_ATTR);
                }
                return array;

            } else {
                // Parameter is not of primitive type. Try to create the actual service parameter
                // from the structure contained in the attribute names and constant properties.
                // First, find the name of the object class implementing this object. Proceed with
                // instantiating the object and populating parameters. All nested objects will be
                // handled recursively. A nested primitive will be cast directly to the attribute
                // object. Other objects will be initialised from the containing data object.
                String objectTypeName = (String) parameterDobs[0].getAttributeValue("IServParam_FQN");

                // Try to instantiate the object of corresponding type.
                Object parameter;
                Class objectClass;
                try {
                    // The class named by the first element is applied to every element, and each
                    // element's own IServParam_FQN is ignored. The class is loaded without being
                    // initialised, through this class's loader.
                    objectClass = Class.forName(objectTypeName, false, MessageInterpreter.class.getClassLoader());
                } catch(java.lang.ClassNotFoundException c) {
                    throw new InvalidParameterException();
                }
                // Only IServiceParameter implementations are created from a class name carried in
                // the message.
                if (!IServiceParameter.class.isAssignableFrom(objectClass))
                    throw new InvalidParameterException();

                // The component type is the concrete class, so the caller can cast the result to
                // that class's array type.
                parameter = Array.newInstance(objectClass, parameterDobs.length);
                for (int i=0; i<parameterDobs.length; i++)
                    Array.set(parameter, i, toObject(objectTypeName, parameterDobs[i]));
                return parameter;
            }

        } else {
            // Parameter is not an array. Try to create the actual service parameter
            // from the structure contained in the attribute names and constant properties.
            // First, find the name of the object class implementing this object. Proceed with
            // instantiating the object and populating parameters. All nested objects will be
            // handled recursively. A nested primitive will be cast directly to the attribute
            // object. Other objects will be initialised from the containing data object.
            String objectTypeName = (String)parameterDobs[0].getAttributeValue("IServParam_FQN");
            // Any data objects after the first are ignored.
            return toObject(objectTypeName, parameterDobs[0]);
        }
    }

    /* Converts the data object into the corresponding java object, basing on the object name
     * specified. The name must correspond to the class name of the Java object we want to
     * obtain. Returns the resulting object intialised from the DataObject passed as parameter.
     */
    private static Object toObject(String objectTypeName, DataObject parameterDob) throws InvalidParameterException {
        try {
            // The same check as in the array path is repeated because the non-array path reaches
            // this method directly.
            Class objectClass = Class.forName(objectTypeName, false, MessageInterpreter.class.getClassLoader());

            // Check that we are handling a service parameter. There is not other
            // valid structure we would want to process this way.
            if (!IServiceParameter.class.isAssignableFrom(objectClass))
                throw new InvalidParameterException();

            // The class needs an accessible no-argument constructor. Any failure here, including
            // the interface check above, is printed and rethrown as a new
            // InvalidParameterException.
            Object parameter = objectClass.newInstance();

            // Intialise from data object and return the result.
            IServiceParameter sp = (IServiceParameter) parameter;
            sp.initialiseFromDataObject(parameterDob);
            return parameter;
        } catch(java.lang.Exception c) {
            c.printStackTrace();
            throw new InvalidParameterException();
        }
    }
}

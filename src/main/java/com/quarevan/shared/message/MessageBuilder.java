/*
 * Builds openadaptor data objects that carry service requests and notifications. A prototype type
 * shared by all instances is created once by the first constructor call and declares the header,
 * notification and service-request attributes. Each add method derives a new type from it, adds
 * body or parameter attributes, creates the message with default header values through
 * initDefaultMessage, sets its fields and returns it as a one-element array. Service parameters
 * are encoded by the paired addParameterTypes and setParameterValues, which must be given the same
 * values.
 */
package com.quarevan.shared.message;

import com.quarevan.shared.data.CommonConstants;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.INotification;
import com.quarevan.shared.domain.operation.NotificationImpl;
import com.quarevan.shared.utils.Duration;

import java.lang.reflect.Array;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class MessageBuilder extends MessageCommon {
    /**
     * Prototype shared by all instances and built only once, under the class lock. After that it
     * is used only as the parent of per-message types.
     */
    private static SDOType m_type = null;
    /**
     * Holds the most recently built message, and every add method replaces it. A builder therefore
     * holds one message at a time, and the returned array shares this object.
     */
    protected DataObject m_message = null;

    public MessageBuilder() {
        // Locking on the class object makes the null check and init run as one step, so concurrent
        // constructors cannot each build the prototype.
        synchronized (MessageBuilder.class) {
            if (m_type == null) {
                init();
            }
        }
    }

    /**
     * Declares the shared attributes, grouped by the prefixes "MH_", "N_" and "SR_". Three of them
     * take the EntityIdentifier data type rather than a simple type. Both caught exceptions are
     * ignored.
     */
    private void init() {
        try {
            m_type = new SDOType("BAS_MESSAGE_TYPE_PROTOTYPE");
            EntityIdentifier ei = new EntityIdentifier();

            m_type.addAttribute("MH_T", SDOType.INT32);
            m_type.addAttribute("MH_SESID", SDOType.STRING);
            m_type.addAttribute("MH_REQID", SDOType.INT32);
            m_type.addAttribute("MH_PID", SDOType.INT64);
            m_type.addAttribute("MH_PTM", SDOType.BOOLEAN);
            m_type.addAttribute("MH_CID", SDOType.INT32);
            m_type.addAttribute("N_R", ei.getSDOType());
            m_type.addAttribute("N_S", ei.getSDOType());
            m_type.addAttribute("N_T", SDOType.BOOLEAN);
            m_type.addAttribute("SR_SP", ei.getSDOType());
            m_type.addAttribute("SR_CN", SDOType.STRING);
            m_type.addAttribute("SR_SV", SDOType.STRING);
            m_type.addAttribute("SR_DN", SDOType.STRING);
            m_type.addAttribute("SR_UIC", SDOType.BOOLEAN);
            m_type.addAttribute("SR_UICA", SDOType.BOOLEAN);
        }
        catch (DuplicateAttributeException dae) {
            //cannot happen
        }
        catch (InvalidParameterException ipe) {
            //cannot happen
        }
    }

    /**
     * The parameter attributes are added to the derived type before initDefaultMessage creates the
     * object, because the object's attributes come from that type. The values are written only
     * after the header fields. A duplicate attribute name is reported as
     * InvalidParameterException. comp may be null, as MessageBuilderServer passes it.
     */
    public DataObject[] addServiceRequest(String comp, String service, Object[] params) throws InvalidParameterException{
        try {
            // Parameter attributes are added to this derived type, never to m_type itself.
            SDOType type = new SDOType("BAS_MESSAGE_TYPE", m_type);

            if (params != null) {
                addParameterTypes(type, params);
            }

            initDefaultMessage(type);

            m_message.setAttributeValue("MH_T", new Integer(CommonConstants.TYPE_SERVICE_REQUEST));
            m_message.setAttributeValue("SR_CN", comp);
            m_message.setAttributeValue("SR_SV", service);

            if (params != null) {
                setParameterValues(m_message, params);
            }
        }
        catch (DuplicateAttributeException dae) {
           throw new InvalidParameterException("Duplicate attribute names in message");
        }

        DataObject[] dobs = new DataObject[1];
        dobs[0] = m_message;
        return dobs;
    }

     /**
      * The notification is cast to NotificationImpl, so any other INotification implementation
      * throws a ClassCastException, which is not caught here. The body and the receiver are each
      * stored as a one-element DataObject array. If either caught exception occurs, the method
      * returns whatever m_message holds at that point.
      */
     public DataObject[] addNotification(EntityIdentifier receiver, INotification notification)  {
        try {
            DataObject notifBody = ((NotificationImpl) notification).asDataObject();
            SDOType type = new SDOType("BAS_MESSAGE_TYPE", m_type);
            type.addAttribute("N_B", notifBody.getType());

            initDefaultMessage(type);

            m_message.setAttributeValue("MH_T", new Integer(CommonConstants.TYPE_NOTIFICATION));
            DataObject[] bodies = new DataObject[1];
            bodies[0] = notifBody;

            m_message.setAttributeValue("N_B", bodies);

            if (receiver != null) {
                 DataObject[] dobs = new DataObject[1];
                 dobs[0] = receiver.asDataObject();
                 m_message.setAttributeValue("N_R", dobs);
            }
        }
        catch (InvalidParameterException ipe) {
        }
        catch (DuplicateAttributeException dae) {
        }
        DataObject[] dobs = new DataObject[1];
        dobs[0] = m_message;
        return dobs;
    }

    public DataObject[] addSystemNotification( String domainName, INotification notif) {
        // The receiver is an EntityIdentifier built from -1, null and the domain name. The
        // component name is then set to "Execution Engine" on the returned message.
        DataObject[] messages = addNotification(new EntityIdentifier(-1L, null, domainName), notif);
        DataObject message = messages[0];
        try {
            message.setAttributeValue("SR_CN", "Execution Engine");
        }
        catch (InvalidParameterException ipe) {
        }

        return messages;
    }

      public DataObject[] addDeliveryNotification(EntityIdentifier receiver, INotification reply, long processId) {
        DataObject[] messages = addNotification(receiver, reply);
        DataObject message = messages[0];
        try {
            // Replaces the process id of 0 that initDefaultMessage set.
            message.setAttributeValue("MH_PID", new Long(processId));
        }
        catch (InvalidParameterException ipe) {

        }

        return messages;
    }

    /**
     * Only IServiceParameter values can be converted. Anything else throws
     * InvalidParameterException, and so does null, because instanceof is false for null.
     */
    public static DataObject toDataObject(Object param) throws InvalidParameterException {
       if (param instanceof IServiceParameter) {
           IServiceParameter sp = (IServiceParameter)param;
           return sp.asDataObject();
       }
       throw new InvalidParameterException();
    }

    /**
     * Follows the same rule as toDataObject but returns the value's type. Unlike toDataObject, a
     * null param throws NullPointerException from getClass.
     */
    public static DOType toDataType(Object param) throws InvalidParameterException {
       Class spClass = IServiceParameter.class;
       if (spClass.isAssignableFrom(param.getClass())) {
           IServiceParameter sp = (IServiceParameter)param;
           return sp.getSDOType();
       }
       throw new InvalidParameterException();
    }

    /**
     * Fills in header defaults: the service-request type, an empty session id, and zero for the
     * request, channel and process ids. Callers then overwrite what they need, and the remaining
     * attributes stay unset.
     */
    private void initDefaultMessage(SDOType type)
    {
        m_message = new SimpleDataObject(type);
        try {
            m_message.setAttributeValue("MH_T", new Integer(CommonConstants.TYPE_SERVICE_REQUEST));
            m_message.setAttributeValue("MH_SESID", "");
            m_message.setAttributeValue("MH_REQID", new Integer(0));
            m_message.setAttributeValue("MH_CID", new Integer(0));
            m_message.setAttributeValue("MH_PID", new Long(0));
        }
        catch (InvalidParameterException ipe) {}
    }

    /**
     * Attribute names are "P_3754" plus the index for single values and "P_3754A" plus the index
     * for arrays. setParameterValues must be given the same array so the names line up. A null
     * value, or an empty array of anything but bytes, is declared as an INT32 attribute.
     */
    protected static void addParameterTypes(SDOType type, Object[] parameterValues)
        throws DuplicateAttributeException, InvalidParameterException {
        for (int i = 0; i < parameterValues.length; i++) {
            if (parameterValues[i] == null) {
                    type.addAttribute("P_3754" + i, SDOType.INT32);
                    continue;
            }

            if ((parameterValues[i] instanceof DataObject) ||
                (parameterValues[i] instanceof DataObject[])) {
                throw new InvalidParameterException("Service parameters cannot be data objects");
            }

            // isPrimitiveType treats every type except the generic Java-object type as primitive,
            // and it also treats Duration values as primitive.
            DOType paramType = SDOType.typeForValue(parameterValues[i]);

            if (isPrimitiveType(paramType, parameterValues[i])) {
                type.addAttribute("P_3754" + i, paramType);
            } else if (parameterValues[i].getClass().isArray()) {
                // The element type is taken from element 0 only. An empty array has none, so it
                // is declared as a null value is, and setParameterValues writes it as null.
                if (Array.getLength(parameterValues[i]) == 0) {
                    type.addAttribute("P_3754" + i, SDOType.INT32);
                    continue;
                }
                Object elem = Array.get(parameterValues[i], 0);
                DOType elemType = SDOType.typeForValue(elem);
                if (!isPrimitiveType(elemType, elem)) {
                    // The array attribute takes the type of element 0, so every element is
                    // expected to be an IServiceParameter of that same type.
                    type.addAttribute("P_3754A" + i, MessageBuilder.toDataType(elem));
                } else {
                    // Primitive elements are wrapped: each one becomes a one-attribute object of
                    // type "APT_4320" whose "APA_4320" attribute holds the value. For a parameter
                    // at index 2, the attribute is named "P_3754A2".
                    SDOType primType = new SDOType("APT_4320");
                    primType.addAttribute("APA_4320", elemType);
                    type.addAttribute("P_3754A" + i, primType);
                }
            } else
                type.addAttribute("P_3754" + i, MessageBuilder.toDataType(parameterValues[i]));
        }
    }

    /**
     * Fills the attributes declared by addParameterTypes for the same values. A value whose type
     * cannot be determined, and an empty array, is stored as null.
     */
    protected static void setParameterValues(DataObject body, Object[] parameterValues)
        throws InvalidParameterException {
        for (int i = 0; i < parameterValues.length; i++) {
            Object parameter = parameterValues[i];
            DOType paramType = SDOType.typeForValue(parameter);
             if (paramType == null) {
                body.setAttributeValue("P_3754" + i, null);
                continue;
            }

            if (isPrimitiveType(paramType, parameter)) {
                body.setAttributeValue("P_3754" + i, parameter);
            } else {
                String attrName;
                DataObject dobs[];
                if (parameter.getClass().isArray()) {
                    if (Array.getLength(parameter) == 0) {
                        body.setAttributeValue("P_3754" + i, null);
                        continue;
                    }
                    attrName = "P_3754A";
                    dobs = new DataObject[Array.getLength(parameter)];
                    SDOType primType = null;
                    boolean isPrimitive = false;
                    for (int j = 0; j < Array.getLength(parameter); j++) {
                        Object element = Array.get(parameter, j);
                        // The element kind is decided once, from element 0, and applied to every
                        // later element, which matches addParameterTypes. The single primType is
                        // shared by every wrapper.
                        if (j == 0) {
                            DOType arrayType = SDOType.typeForValue(element);
                            if (isPrimitiveType(arrayType, element)) {
                                primType = new SDOType("APT_4320");
                                try {
                                    primType.addAttribute("APA_4320", arrayType);
                                } catch (DuplicateAttributeException dae) {
                                }
                                isPrimitive = true;
                            }
                        }

                        if (isPrimitive) {
                            dobs[j] = new SimpleDataObject(primType);
                            dobs[j].setAttributeValue("APA_4320", element);
                            continue;
                        } else {
                            // Non-primitive elements each go through toDataObject, so every
                            // element must be an IServiceParameter or the call throws.
                            dobs[j] = toDataObject(element);
                        }
                    }

                } else {
                    attrName = "P_3754";
                    dobs = new DataObject[1];
                    // A single non-primitive value is also stored as a one-element DataObject
                    // array, under the "P_3754" name.
                    dobs[0] = toDataObject(parameter);
                 }
                body.setAttributeValue(attrName + i, dobs);
             }
        }
    }

    /**
     * A type other than the generic Java-object type counts as primitive and is stored directly. A
     * Duration counts as primitive even though its type is the generic one. Every other generic
     * value must go through IServiceParameter conversion.
     */
    private static boolean isPrimitiveType(DOType type, Object value) {
        if (type.getName().equals(SDOType.JAVAOBJECT.getName())) {
            if (value instanceof Duration) {
                return true;
            }
            return false;
        }
        return true;
    }
}

package com.quarevan.shared.message;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;

/**
 * Implements an extended set of methods, which provide access to
 * the protected members of the data object holding the message.
 * These operations are only required by the server, and therefore
 * form a separate mechanism.
 */
public class MessageInterpreterServer extends MessageInterpreter {

    /** Constructs the object by passing the value onto the
     *  base class.
     */
    public MessageInterpreterServer(DataObject[] message)  throws InvalidMessageFormatException {
        // A server message must pass the same one-element and type-header checks.
        super(message);
    }

    /**
     * Returns the request ID value of the message.
     * @return the request id, or -1 if absent.
     */
    public int getRequestId() throws InvalidMessageFormatException {
        try {
            Object o = m_message.getAttributeValue(ATTR_MESSAGE_HEADER_REQUEST_ID);
            // The request id is stored as an Integer by setRequestId, matching this cast. The
            // value -1 means absent.
            return  (o == null)?-1:((Integer)o).intValue();
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Assigns the request id to the message.
     *
     * @param requestId the requestId value
     */
    public void setRequestId(int requestId) throws InvalidMessageFormatException {
        try {
            // The value is boxed as Integer so getRequestId's cast holds.
            m_message.setAttributeValue(ATTR_MESSAGE_HEADER_REQUEST_ID, new Integer(requestId));
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Returns the session id from the message.
     * @return the string with the session id.
     * @throws InvalidMessageFormatException if the information cannot be read.
     */
    public String getSessionId() throws InvalidMessageFormatException {
        try {
            // This gives null when the attribute exists but is empty, and throws only when it
            // cannot be read.
            return (String) m_message.getAttributeValue(ATTR_MESSAGE_HEADER_SESSION_ID);
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }
	
    /**
     * Assigns the session id to the message.
     * @param sessionId the session id value
     */
    public void setSessionId(String sessionId) throws InvalidMessageFormatException {
        try {
            m_message.setAttributeValue(ATTR_MESSAGE_HEADER_SESSION_ID, sessionId);
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Assigns the process id to the message passed.
     * @param processId the long value.
     */
    public void setProcessId(long processId) throws InvalidMessageFormatException {
        try {
            // The value is boxed as Long to match the cast in getProcessId.
            m_message.setAttributeValue(ATTR_MESSAGE_HEADER_PROCESS_ID, new Long(processId));
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }
	
    /**
     * Extracts the channel identifier from the incoming service request.
     * @return the integer, representing the identifier. If a null is passed
     * -1 is returned.
     */
    public int getChannelId() throws InvalidMessageFormatException {
        try {
            Object o = m_message.getAttributeValue(ATTR_MESSAGE_HEADER_CHANNEL_ID);
            // The value -1 means the header carries no channel id.
            return  (o == null)?-1:((Integer)o).intValue();
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Sets the channel Id on the message.
     * @param channelId the channel id value
     */
    public void setChannelId(int channelId) throws InvalidMessageFormatException {
        try {
            m_message.setAttributeValue(ATTR_MESSAGE_HEADER_CHANNEL_ID, new Integer(channelId));
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Gets the component name from the message.
     * @return the string representing the name.
     */
    public String getComponentName() {
        try {
            Object o = m_message.getAttributeValue(ATTR_COMPONENT_NAME);
            // The result is null both when the attribute is absent and when it cannot be read.
            return (o == null)?null:(String) o;
        } catch(InvalidParameterException e) {
            return null;
        }
    }

    /**
     * Sets the channel values object on the message.
     *
     * @param channelValues the channel values data object
     */
    public void setChannelValues(DataObject channelValues) throws InvalidMessageFormatException {
        // Add the channel values attribute to the message body.
        try {
            // The message type must be an SDOType, and it is extended before the value is set. A
            // second call on the same message hits DuplicateAttributeException, reported as
            // InvalidMessageFormatException.
            SDOType type = (SDOType) m_message.getType();
            type.addAttribute(MessageCommon.ATTR_CHANNEL_VALUES, channelValues.getType());

            // The value is wrapped in a one-element array, the form getChannelValues reads back by
            // taking the first element.
            DataObject[] dobs = new DataObject[1];
            dobs[0] = channelValues;
            m_message.setAttributeValue(MessageCommon.ATTR_CHANNEL_VALUES, dobs);
        } catch(DuplicateAttributeException de) {
            throw new InvalidMessageFormatException();
        } catch(InvalidParameterException e) {
        }
    }

    /**
     * Gets the domain name from the incoming service request.
     * @return the string, representing the domain name.
     * @throws InvalidMessageFormatException if the format is not correct.
     */
    public String getDomainName() throws InvalidMessageFormatException {
        try {
            return (String) m_message.getAttributeValue(ATTR_SERVICE_REQUEST_DOMAIN_NAME);
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Returns the value of the notification testing flag. Service requests
     * always return false.
     * @return the boolean indicating if the system is in testing mode.
     */
    public boolean isInTestingMode() throws InvalidMessageFormatException {
        // Service requests skip the lookup and always give false.
        if (isServiceRequest())
            return false;

        // The message contains notification body. Check its testing mode.
        try {
            // This reads the notification flag N_T, which is separate from the header flag MH_PTM
            // read by isProcessInTestingMode.
            Boolean b = (Boolean) m_message.getAttributeValue(ATTR_NOTIFICATION_TESTING_MODE);
            return (b == null)?false:b.booleanValue();
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Returns the value of the UI Client flag for the message. If the message is not of service type
     * or absent 'false' is returned.
     * @return a boolean indicating if the request comes from a UI client.
     */
    public boolean isUIClient() throws InvalidMessageFormatException {
        // The UI flags apply only to service requests, and any other type gives false without a
        // lookup.
        if (!isServiceRequest())
            return false;

        try {
            Boolean b = (Boolean) m_message.getAttributeValue(ATTR_SERVICE_REQUEST_UI_CLIENT);
            return (b == null)?false:b.booleanValue();
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }

    /**
     * Returns the value of the UI Client auto-transition flag. If the flag is NULL or the message is
     * not a service request 'false' is returned.
     * @return the boolean.
     */
    public boolean isUIClientAuto() throws InvalidMessageFormatException {
        if (!isServiceRequest())
            return false;

        try {
            // An absent flag reads as false, while an unreadable attribute throws.
            Boolean b = (Boolean) m_message.getAttributeValue(ATTR_SERVICE_REQUEST_UI_CLIENT_AUTO);
            return (b == null)?false:b.booleanValue();
        } catch(InvalidParameterException ipe) {
            throw new InvalidMessageFormatException();
        }
    }
}

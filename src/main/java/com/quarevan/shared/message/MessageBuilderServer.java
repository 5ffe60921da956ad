/*
 * Adds server-side variants of the message builder. Each one calls a base add method and then
 * overwrites fields of the returned message, such as the process, channel, session and request
 * ids, the testing-mode flags, the domain name and the component name. buildServiceReturn reuses
 * the parameter encoding to wrap a single return value in a standalone object. Failures while
 * setting these fields are caught and ignored, so a field that cannot be set keeps its default.
 */
package com.quarevan.shared.message;

import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.INotification;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class MessageBuilderServer extends MessageBuilder {

    public DataObject[] addServiceRequest(String serviceName, Object[] parameterValues,
        String sessionId, long processId, boolean processInTestingMode,
        int channelId, String domainName) throws InvalidParameterException {
        // A null component name is passed, so SR_CN stays null. The values set next replace the
        // defaults from initDefaultMessage.
        DataObject[] messages = super.addServiceRequest(null, serviceName, parameterValues);
        DataObject message = messages[0];
        try {
            message.setAttributeValue("MH_PID", new Long(processId));
            message.setAttributeValue("MH_PTM", new Boolean(processInTestingMode));
            message.setAttributeValue("MH_CID", new Integer(channelId));
            message.setAttributeValue("MH_SESID", sessionId);
            message.setAttributeValue("SR_DN", domainName);
        }
        catch (InvalidParameterException ipe) {
        }
        return messages;
    }

    public DataObject[] addServiceRequest(String comp, String service, Object[] params,
                                          boolean uiClient, boolean uiClientAuto) throws InvalidParameterException{
        DataObject[] messages = super.addServiceRequest(comp, service, params);
        DataObject message = messages[0];
        try {
            message.setAttributeValue("SR_UIC", new Boolean( uiClient ));
            message.setAttributeValue("SR_UICA", new Boolean( uiClientAuto ));
        }
        catch (InvalidParameterException ipe) {
        }
        return messages;
    }

    public DataObject[] addReply(EntityIdentifier receiver, INotification reply,
        String sessionId, long processId, boolean processInTestingMode,
        int requestId, int channelId) {
        DataObject[] messages = super.addNotification(receiver, reply);
        DataObject message = messages[0];
        try {
            message.setAttributeValue("MH_SESID", sessionId);
            message.setAttributeValue("MH_REQID", new Integer(requestId));
            message.setAttributeValue("MH_PID", new Long(processId));
            message.setAttributeValue("MH_CID", new Integer(channelId));
            // A reply carries the testing-mode flag in N_T, while a service request carries it in
            // MH_PTM.
            message.setAttributeValue("N_T", new Boolean(processInTestingMode));
         }
        catch (InvalidParameterException ipe) {
        }
        return messages;
    }

    public DataObject[] addDeliveryNotification(EntityIdentifier receiver, INotification reply,
                                                long processId, boolean testingMode) {
        DataObject[] messages = super.addDeliveryNotification(receiver,reply, processId);
        DataObject message = messages[0];
        try {
            message.setAttributeValue("N_T", new Boolean(testingMode));

        }
        catch (InvalidParameterException ipe) {

        }
        return messages;
    }


    /**
     * Unlike the base addSystemNotification, this variant takes both the receiver and the
     * component name from the caller.
     */
    public DataObject[] addSystemNotification(EntityIdentifier receiver, INotification notif, String componentName) {
        DataObject[] messages = super.addNotification(receiver, notif);
        DataObject message = messages[0];
        try {
            message.setAttributeValue("SR_CN", componentName);
        }
        catch (InvalidParameterException ipe) {
        }
        return messages;
    }

    /**
     * Encodes the value as parameter index 0 of a new "SERVICE_RETURN" type. A primitive lands in
     * attribute "P_37540", and an array lands in "P_3754A0". The wrapper is built independently
     * and leaves every builder's m_message untouched.
     */
    public static DataObject buildServiceReturn(Object serviceReturn) throws InvalidParameterException {
          SDOType returnType = new SDOType("SERVICE_RETURN");
          Object [] parameters = new Object[1];
          parameters[0] = serviceReturn;
          try {
              addParameterTypes(returnType, parameters);
          }
          catch (DuplicateAttributeException dae) {
              //should never get here
          }

          SimpleDataObject wrapper = new SimpleDataObject(returnType);
          setParameterValues(wrapper, parameters);
          return wrapper;

    }
}

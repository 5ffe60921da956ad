package com.quarevan.shared.message;

/** Contains a collection of strings describing the structure of the messages transmitted
 *  in the system. This class should only be extended by MessageInterpreter and MessageBuilder.
 */
public abstract class MessageCommon {
    /** The data object name for the message type enumeration. */
    protected static final String MESSAGE_TYPE_NAME = "BAS_MESSAGE_TYPE";

    /** The name for the parameter attribute */
    protected static final String SERVICE_PARAMETER_ID = "P_3754";

    /** The name of the array parameter attribute */
    protected static final String SERVICE_PARAMETER_ARRAY_ID = "P_3754A";

    /** The primitive type name */
    protected static final String ARRAY_PRIM_TYPE = "APT_4320";

    /** The primitive attribute name */
    protected static final String ARRAY_PRIM_ATTR = "APA_4320";

    /** The message over-all structure identifiers. */
    protected static final String ATTR_MESSAGE_HEADER_TYPE = "MH_T";
    /**
     * Header attribute names shared by the reader and builder classes. A message is only readable
     * when both sides use the same strings, so changing a value breaks messages built with the old
     * one.
     */
    protected static final String ATTR_MESSAGE_HEADER_SESSION_ID = "MH_SESID";
    protected static final String ATTR_MESSAGE_HEADER_REQUEST_ID = "MH_REQID";
    protected static final String ATTR_MESSAGE_HEADER_PROCESS_ID = "MH_PID";
    protected static final String ATTR_MESSAGE_HEADER_PROCESS_TESTING_MODE = "MH_PTM";
    /**
     * The channel id header is read and written as an Integer by the server-side interpreter.
     */
    protected static final String ATTR_MESSAGE_HEADER_CHANNEL_ID = "MH_CID";

    /** The attribute identifiers for the Service Request type. */
    protected static final String ATTR_SERVICE_REQUEST_SP = "SR_SP";
    /**
     * This value carries the SR_ service request prefix even though the constant name lacks it.
     * The server-side interpreter reads it as the component name.
     */
    protected static final String ATTR_COMPONENT_NAME = "SR_CN";
    protected static final String ATTR_SERVICE_REQUEST_SERVICE_NAME = "SR_SV";
    protected static final String ATTR_SERVICE_REQUEST_DOMAIN_NAME = "SR_DN";
    protected static final String ATTR_SERVICE_REQUEST_UI_CLIENT = "SR_UIC";
    protected static final String ATTR_SERVICE_REQUEST_UI_CLIENT_AUTO = "SR_UICA";

    /** The attribute identifiers for the Notification type. */
    protected static final String ATTR_NOTIFICATION_RECEIVER = "N_R";
    /**
     * Notification attribute names. Service requests (type 0) are never read through these by the
     * interpreter's receiver and testing-mode lookups.
     */
    protected static final String ATTR_NOTIFICATION_SENDER = "N_S";
    protected static final String ATTR_NOTIFICATION_BODY = "N_B";
    protected static final String ATTR_NOTIFICATION_TESTING_MODE = "N_T";

    /** The attribute identifiers for the Channel Values type. */
    protected static final String ATTR_CHANNEL_VALUES = "C_V";

    /** The value of the service request return type attribute. */
    protected static final String SERVICE_RETURN_TYPE = "SERVICE_RETURN";
}

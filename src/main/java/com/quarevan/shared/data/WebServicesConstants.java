package com.quarevan.shared.data;

/**
 * Defines constants relating to webservices ws responses
 * 
 */
public class WebServicesConstants 
{
    /**
     * Changing any value here changes the names carried in replies, not just a Java identifier.
     */
    public static final String STANDARD_REPLY = "BAS_StandardReply";
    
    public static final String ARRAY_REPLY = "BAS_ArrayReply";
    
    // names of the standard response components
    public static final String STANDARD_STATUS = "m_basNotifStatus";
    public static final String STANDARD_MESSAGE = "m_basNotifMessage";
}

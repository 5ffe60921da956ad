package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Parameters for initialising logger.
 */
public class LoggerSettings implements IServiceParameter, Serializable {

    /**
     * Levels are spaced unevenly (10, 20, 35, 45, 55), leaving unused values between them. Only
     * these values are declared, but setLogLevel accepts any int.
     */
    public static final int ALL_INT             = 10;

    public static final int ALL_NO_SQL_INT      = 20;

    public static final int ALL_NO_TIMER_INT    = 35;

    public static final int SERVER_REQUESTS_INT = 45;

    public static final int RULES_INT           = 55;

    private boolean m_manageSession;
    /**
     * RULES_INT is both the default for a new object and the fallback when a data object has no
     * level.
     */
    private int     m_level = RULES_INT;

    private static SDOType m_type = null;

    private static final String ATTR_MANAGE_SESSION     = "MSess";
    private static final String ATTR_LOG_LEVEL          = "LogLevel";

    /**
     * Constructor
     */
    public LoggerSettings() {
        if(m_type == null) initType();
    }

    /**
     * Should logger manage logging session?
     * @return  false if logger does not have to manage
     *          the session mechanism
     */
    public boolean shouldManageSession() {
        return m_manageSession;
    }

    /**
     * Set if logger should manage its session.
     * @param value if true, logger manages its session.
     */
    public void setShouldManageSession(boolean value) {
        m_manageSession = value;
    }

    /**
     * Get logging level.
     * @return  requested logging level
     */
    public int getLogLevel() {
        return m_level;
    }

    /**
     * Set logging level
     * @param level Logging level to set.
     */
    public void setLogLevel(int level) {
        m_level = level;
    }

    /**
     * Initialise these settings as data object
     * @return  Data object representation of settings
     */
    @Override
    public DataObject asDataObject() {

        DataObject dob = new SimpleDataObject(m_type);
        try {
            // The concrete class name is written under the key declared in initType.
            // initialiseFromDataObject does not read it back.
            dob.setAttributeValue("IServParam_FQN",getClass().getName());
            dob.setAttributeValue(ATTR_MANAGE_SESSION,new Boolean(m_manageSession));
            dob.setAttributeValue(ATTR_LOG_LEVEL,new Integer(m_level));
        }
        catch (InvalidParameterException e) {
            // never happens
        }

        return dob;
    }

    /**
     * Initialise settings from a data object
     * @param dob           Data object to initialise from
     * @throws DataObjectException
     */
    @Override
    public void initialiseFromDataObject(DataObject dob) throws DataObjectException {

        // A missing or rejected attribute falls back to the defaults (false and RULES_INT), so a
        // data object without these keys still loads.
        try {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_MANAGE_SESSION);
            m_manageSession = (b == null)?false:b.booleanValue();
        }
        catch(InvalidParameterException ipe) {
            m_manageSession = false;
        }

        try {
            Integer i = (Integer)dob.getAttributeValue(ATTR_LOG_LEVEL);
            m_level = (i == null)?RULES_INT:i.intValue();
        }
        catch(InvalidParameterException ipe) {
            m_level = RULES_INT;
        }
    }

    /**
     * Get type descriptor
     * @return  Type descriptor for these settings.
     */
    @Override
    public DOType getSDOType() {
        return m_type;
    }

    /**
     * Convert self to XML string
     * @param ident     Desired identation step
     * @return          Self as XML string
     */
    public String toXML(int ident) {

        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident,buffer);
        buffer.append("<log_settings logging_level=\"");
        buffer.append(m_level);
        buffer.append('\"');
        // manage_session is written only when true, so an absent attribute means false.
        if(m_manageSession)
            buffer.append(" manage_session=\"true\"");
        // The element is self-closing and has no children.
        buffer.append(" /> \r\n");

        return buffer.toString();
    }

    /**
     * The type is static and shared by all instances, and it is built by the first constructor
     * call.
     */
    private void initType() {

        m_type = new SDOType("LoggerSettings");
        try {
            m_type.addAttribute("IServParam_FQN",SDOType.STRING);
            m_type.addAttribute(ATTR_MANAGE_SESSION,SDOType.BOOLEAN);
            m_type.addAttribute(ATTR_LOG_LEVEL,SDOType.INT32);
        }
        catch(Exception e) {
            // never happens
        }
    }

}

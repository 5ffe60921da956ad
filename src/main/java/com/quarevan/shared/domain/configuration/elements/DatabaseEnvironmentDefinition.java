package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.DatabaseEnvironmentDefinitionController;
import com.quarevan.shared.utils.EncryptUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class to store a database environment definition
 * @expo.configuration-element isCustom=true
 */
public class DatabaseEnvironmentDefinition
extends AbstractConfigurationElement
implements IConfigurationElement, IServiceParameter
{
    /** DB type constant. Indicates JDBC driver for MySQL */
    public static final int MYSQL = 0;
    /** DB type constant. Indicates JDBC "driver" for MSSQL */
    public static final int MSDE = 1;
    /** DB type constant. Indicates embedded database */
    public static final int DERBY = 2;
    /** DB type constant. Custom database type */
    public static final int CUSTOM = 3;
    /** DB type constant. Indicates JDBC driver for Oracle */
    public static final int ORACLE = 4;
    /** DB type constant. Indicates JDBC driver for LDAP system */
    public static final int LDAP = 5;
    /** DB type constant. Indicates JDBC driver for Mariadb */
    public static final int MARIADB = 6;
    /** DB type constant. Indicates JDBC driver for Postgresql */
    public static final int POSTGRE = 7;

    private String m_dataSourceName;
    private String m_driverURL;
    private String m_runtimeDriverURL;
    private String m_driverClassName;

    private boolean m_isXASupported;

    private String m_dirService;
    private String m_providerURL;
    private String m_databaseName;
    private String m_userName;
    private String m_password;
    private String m_defaultDateStr;
    private String m_defaultDateTimeStr;
    private boolean m_supportsSubqueries;
    private int m_type;
    private static SDOType s_type;

    private static final String ATTR_DATA_SOURCE     = "DED_DS";
    private static final String ATTR_DRIVER_URL      = "DED_URL";
    private static final String ATTR_DRIVER_URL_RT   = "DED_URLR";
    private static final String ATTR_DRIVER_CLASS_NAME = "DED_CLASS";
    private static final String ATTR_XA              = "DED_XA";
    private static final String ATTR_DIR_SERVICE     = "DED_DIRSERV";
    private static final String ATTR_PROVIDER_URL    = "DED_PROV";
    private static final String ATTR_DATABASE        = "DED_DB";
    private static final String ATTR_NAME            = "DED_NAME";
    private static final String ATTR_DESCR           = "DED_DESC";
    private static final String ATTR_DATE_STR        = "DED_DATE";
    private static final String ATTR_TIME_STR        = "DED_TIME";
    private static final String ATTR_SUBQUERIES      = "DED_SUBQR";
    private static final String ATTR_TYPE            = "DED_TYPE";
    private static final String ATTR_USER_NAME       = "DED_USER";
    private static final String ATTR_PASSWORD        = "DED_PWD";

    /**
     * Constructor
     */
    public DatabaseEnvironmentDefinition()
    {
        m_type = CUSTOM;
        synchronized(DatabaseEnvironmentDefinition.class)
        {
            if(s_type == null) initType();
        }
    }

    /**
     * Gets the type
     * @return the type of database
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * Sets the type
     * @param type the type of database
     */
    public void setType(int type)
    {
        m_type = type;
    }

    /**
     * Gets the directory service
     * @return the directory service
     */
    public String getDirService()
    {
        return m_dirService;
    }

    /**
     * Gets the driver class name
     * @return the class name
     */
    public String getDriverClassName()
    {
        return m_driverClassName;
    }

    /**
     * Gets the driver url
     * @return the driver url
     */
    public String getDriverURL()
    {
        return m_driverURL;
    }

    /**
     * Gets the runtime driver URL, if defined
     * @return the runtime driver URL, if defined and <code>null</code> otherwise
     */
    public String getRuntimeDriverURL()
    {
        return m_runtimeDriverURL;
    }
    /**
     * Gets user name
     * @return the user name
     */
    public String getUserName()
    {
        return m_userName;
    }

    /**
     * Gets password.
     * @return the password
     */
    public String getPassword()
    {
        return m_password;
    }

    /**
     * Gets data source name
     * @return the data source
     */
    public String getDataSourceName()
    {
        return m_dataSourceName;
    }

    /**
     * Gets the database name
     * @return the database name
     */
    public String getDatabaseName()
    {
        return m_databaseName;
    }

    /**
     * Indicates whether the datasource supports xa
     * @return true is xa is supported, false otherwise
     */
    public boolean isXASupported()
    {
        return m_isXASupported;
    }

    /**
     * Gets the provider url
     * @return the provider url
     */
    public String getProviderURL()
    {
        return m_providerURL;
    }

    /**
     * Gets the default date format string
     * @return the default date format string
     */
    public String getDefaultDateFormatString()
    {
        return m_defaultDateStr;
    }

    /**
     * Sets the default date format string
     * @param defaultDateFormatString the default date format string
     */
    public void setDefaultDateFormatString(String defaultDateFormatString)
    {
        m_defaultDateStr = defaultDateFormatString;
    }

    /**
     * Gets the default datetime format string
     * @return the default datetime format string
     */
    public String getDefaultDateTimeFormatString()
    {
        return m_defaultDateTimeStr;
    }

    /**
     * Sets the default datetime format string
     * @param defaultDateTimeFormatString the default datetime format string
     */
    public void setDefaultDateTimeFormatString(String defaultDateTimeFormatString)
    {
        m_defaultDateTimeStr = defaultDateTimeFormatString;
    }

    /**
     * Indicates whether the datasource supports subqueries
     * @return true if the datasource supports subqueries, false otherwise
     */
    public boolean supportsSubqueries()
    {
        return m_supportsSubqueries;
    }

    /**
     * Sets whether the datasource supports subqueries
     * @param supportsSubqueries true if the datasource supports subqueries, false otherwise
     */
    public void setSupportsSubqueries(boolean supportsSubqueries)
    {
        m_supportsSubqueries = supportsSubqueries;
    }

    /**
     * Sets the directory service
     * @param dirService the directory service
     */
    public void setDirService(String dirService)
    {
        m_dirService = dirService;
    }

    /**
     * Sets the driver class name
     * @param driverClassName the class name
     */
    public void setDriverClassName(String driverClassName)
    {
        m_driverClassName = driverClassName;
    }

    /**
     * Sets the driver url
     * @param driverURL the driver url
     */
    public void setDriverURL(String driverURL)
    {
        m_driverURL = driverURL;
    }

    /**
     * Sets the runtime driver URL
     * @param runtimeDriverURL the runtime driver URL
     */
    public void setRuntimeDriverURL(String runtimeDriverURL)
    {
        m_runtimeDriverURL = runtimeDriverURL;
    }

    /**
     * Sets user name.
     * @param userName the user name
     */
    public void setUserName(String userName)
    {
        m_userName = userName;
    }

    /**
     * Sets password
     * @param password the password
     */
    public void setPassword(String password)
    {
        m_password = password;
    }

    /**
     * Sets whether the datasource supports xa
     * @param isXASupported true if XA is supported
     */
    public void setIsXASupported(boolean isXASupported)
    {
        m_isXASupported = isXASupported;
    }

    /**
     * Sets the provider url
     * @param providerURL the provider url
     */
    public void setProviderURL(String providerURL)
    {
        m_providerURL = providerURL;
    }

    /**
     * Sets the data source name
     * @param dataSourceName the data source name
     */
    public void setDataSourceName(String dataSourceName)
    {
        m_dataSourceName = dataSourceName;
    }

    /**
     * Sets the database name
     * @param databaseName the database name
     */
    public void setDatabaseName(String databaseName)
    {
        m_databaseName = databaseName;
    }

    /**
     * Overrides equals
     * @param o the object to test
     * @return true if all registered properties are equal, false otherwise
     */
    @Override
	public boolean equals(Object o)
    {
        if(!(o instanceof DatabaseEnvironmentDefinition))
        {
            return false;
        }

        DatabaseEnvironmentDefinition that = (DatabaseEnvironmentDefinition) o;
        if(String.valueOf(m_databaseName).   equals(String.valueOf(that.m_databaseName))   &&
           String.valueOf(m_dataSourceName). equals(String.valueOf(that.m_dataSourceName)) &&
           String.valueOf(m_dirService).     equals(String.valueOf(that.m_dirService))     &&
           String.valueOf(m_driverClassName).equals(String.valueOf(that.m_driverClassName)) &&
           String.valueOf(m_driverURL).      equals(String.valueOf(that.m_driverURL)) &&
           String.valueOf(m_runtimeDriverURL).      equals(String.valueOf(that.m_runtimeDriverURL)) &&
           String.valueOf(m_providerURL).    equals(String.valueOf(that.m_providerURL)) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Gets a deep copy of this element
     * @return an equivalent, deep copy of this element
     */
    public IConfigurationElement deepCopy()
    {
        DatabaseEnvironmentDefinition copy = new DatabaseEnvironmentDefinition();
        VersionInfo vi = new VersionInfo();
        // Uses the default version
        vi.fromString("0.34");
        DataObject dob = asDataObject(vi);
        try
        {
            copy.initialiseFromDataObject(dob, vi);
            return copy;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Gets the model controller for this element
     * @return the model controller for this element
     */
    public String getModelControllerClassName()
    {
        return DatabaseEnvironmentDefinitionController.class.getName();
    }

    /**
     * @see IServiceParameter#asDataObject
     */
    public DataObject asDataObject()
    {
        // Uses the default version
        VersionInfo vi = new VersionInfo();
        vi.fromString("0.34");
        return asDataObject(vi);
    }

    /**
     * @see IServiceParameter#initialiseFromDataObject
     */
    public void initialiseFromDataObject(DataObject dob)
    throws DataObjectException
    {
        // Uses the default version
        VersionInfo vi = new VersionInfo();
        vi.fromString("0.34");
        initialiseFromDataObject(dob, vi);

    }

    /**
     * This method defines a correspondence between object attributes and sdo attributes.
     * @param productVersion the version of the product when the object will be used.
     * @return DataObject the data object that represents the object.
     */
    public DataObject asDataObject(VersionInfo productVersion)
    {
        DataObject dob = new SimpleDataObject(s_type);
        try
        {
            dob.setAttributeValue("IServParam_FQN",  this.getClass().getName());
            dob.setAttributeValue(ATTR_NAME,               m_name);
            dob.setAttributeValue(ATTR_DESCR,              m_description);
            dob.setAttributeValue(ATTR_DATA_SOURCE,        m_dataSourceName);
            dob.setAttributeValue(ATTR_DATABASE,           m_databaseName);
            dob.setAttributeValue(ATTR_DIR_SERVICE,        m_dirService);
            dob.setAttributeValue(ATTR_DRIVER_CLASS_NAME,  m_driverClassName);
            dob.setAttributeValue(ATTR_DRIVER_URL,         m_driverURL);
            dob.setAttributeValue(ATTR_DRIVER_URL_RT,      m_runtimeDriverURL);
            dob.setAttributeValue(ATTR_PROVIDER_URL,       m_providerURL);
            dob.setAttributeValue(ATTR_XA,         new Boolean(m_isXASupported));
            dob.setAttributeValue(ATTR_DATE_STR,           m_defaultDateStr);
            dob.setAttributeValue(ATTR_TIME_STR,           m_defaultDateTimeStr);
            dob.setAttributeValue(ATTR_SUBQUERIES, new Boolean(m_supportsSubqueries));
            dob.setAttributeValue(ATTR_TYPE,       new Integer(m_type));
            dob.setAttributeValue(ATTR_USER_NAME,          m_userName);
            dob.setAttributeValue(ATTR_PASSWORD,           m_password);
        }
        catch (Exception e)
        {
            return dob;
        }
        return dob;
    }

    /**
     * Returns the SDOType corresponding to the class.
     * @return the ConfigurationElement SDOType.
     */
    public DOType getSDOType()
    {
        return s_type;
    }

    /**
     * This method initialises an object from a DataObject.
     * @param dob the DataObject that contains the attribute's values.
     * @param productVersion the object that holds the information about version.
     * @throws DataObjectException if a exception is thrown during the unmarshelling
     */
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion)
    throws DataObjectException
    {
        try
        {
            m_name = (String) dob.getAttributeValue(ATTR_NAME);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Name is not defined in the data object");
        }

        try
        {
            m_description = (String) dob.getAttributeValue(ATTR_DESCR);
        }
        catch (InvalidParameterException e) {}

        try
        {
            Integer typeValue = (Integer) dob.getAttributeValue(ATTR_TYPE);
            m_type = (typeValue == null ? CUSTOM : typeValue.intValue());
        }
        catch (InvalidParameterException ipe)
        {
            // A missing type falls back to the custom type
            m_type = CUSTOM;
        }

        try
        {
            m_dataSourceName = (String) dob.getAttributeValue(ATTR_DATA_SOURCE);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Data source name is not defined " + "in the data object");
        }

        try
        {
            m_databaseName = (String) dob.getAttributeValue(ATTR_DATABASE);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Data base name is not defined " + "in the data object");
        }

        try
        {
            m_dirService = (String) dob.getAttributeValue(ATTR_DIR_SERVICE);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Directory service is not defined " + "in the data object");
        }

        try
        {
            m_driverClassName = (String) dob.getAttributeValue(ATTR_DRIVER_CLASS_NAME);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Driver class name is not defined " + "in the data object");
        }

        try
        {
            m_driverURL = (String) dob.getAttributeValue(ATTR_DRIVER_URL);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Driver URL is not defined " + "in the data object");
        }

        try
        {
            // Runtime driver URL is optional
            m_runtimeDriverURL = (String) dob.getAttributeValue(ATTR_DRIVER_URL_RT);
        }
        catch (InvalidParameterException ipe)
        {
            m_runtimeDriverURL = null;
        }

        try
        {
            Boolean xaValue = (Boolean) dob.getAttributeValue(ATTR_XA);
            m_isXASupported = (xaValue == null ? false : xaValue.booleanValue());
        }
        catch (InvalidParameterException ipe)
        {
            m_isXASupported = false;
        }

        try
        {
            m_defaultDateStr = (String) dob.getAttributeValue(ATTR_DATE_STR);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Default date string is not defined " + "in the data object");
        }

        try
        {
            m_defaultDateTimeStr = (String) dob.getAttributeValue(ATTR_TIME_STR);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Default date string is not defined " + "in the data object");
        }

        try
        {
            Boolean subqueriesValue = (Boolean) dob.getAttributeValue(ATTR_SUBQUERIES);
            m_supportsSubqueries = (subqueriesValue == null ? false : subqueriesValue.booleanValue());
        }
        catch (InvalidParameterException ipe)
        {
            m_supportsSubqueries = false;
        }

        try
        {
            m_providerURL = (String) dob.getAttributeValue(ATTR_PROVIDER_URL);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Provider URL is not defined " + "in the data object");
        }

        try
        {
            m_userName = (String) dob.getAttributeValue(ATTR_USER_NAME);
        }
        catch (InvalidParameterException ipe)
        {
            m_userName = null;
        }

        try
        {
            m_password = (String) dob.getAttributeValue(ATTR_PASSWORD);
        }
        catch (InvalidParameterException ipe)
        {
            m_password = null;
        }
    }

    /**
     * Transforms the object to its XML representation.
     * @param indent the current indent expressed in number of characters.
     * @param helper the object that is used to transform collaborating object to xml
     * @return the xml representation. If the method doesn't know what to do with
     * helper it will ignore it.
     */
    public String toXML(int indent, IXMLHelper helper)
    {
        StringBuffer buffer = new StringBuffer();

        Utils.identLine(indent, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(" name=\"").append(ParserUtils.toXMLString(m_name)).append("\"");

        if(m_databaseName != null)
        {
            // We have the new db representation
            buffer.append(" database=\"").append(ParserUtils.toXMLString(m_databaseName)).append("\"");
        }

        if(m_dataSourceName != null)
        {
            // We have a datasource
            buffer.append(" datasource=\"").append(ParserUtils.toXMLString(m_dataSourceName)).append("\"");
            buffer.append(" dirservice=\"").append(ParserUtils.toXMLString(m_dirService)).append("\"");
            buffer.append(" provider=\"").append(ParserUtils.toXMLString(m_providerURL)).append("\"");
        }
        else if (m_driverClassName != null)
        {
            buffer.append(" driver=\"").append(ParserUtils.toXMLString(m_driverClassName)).append("\"");
            buffer.append(" driverURL=\"").append(ParserUtils.toXMLString(m_driverURL)).append("\"");
            if(m_runtimeDriverURL != null)
            {
                 buffer.append(" runtime_driverURL=\"").append(ParserUtils.toXMLString(m_runtimeDriverURL)).append("\"");
            }
        }

        if(m_supportsSubqueries)
        {
            buffer.append(" subqueries=\"true\"");
        }
        buffer.append(" type=\"").append(m_type).append("\"");
        if(m_isXASupported)
        {
            buffer.append(" xa=\"true\"");
        }
        // Write default format date and datetime strings
        if(m_defaultDateStr != null)
        {
            buffer.append(" default_date_str=\"");
            buffer.append(ParserUtils.toXMLString(m_defaultDateStr)).append("\"");
        }
        if(m_defaultDateTimeStr != null)
        {
            buffer.append(" default_time_str=\"");
            buffer.append(ParserUtils.toXMLString(m_defaultDateTimeStr)).append("\"");
        }
        if(m_userName != null)
        {
            buffer.append(" user_name=\"").append(ParserUtils.toXMLString(m_userName)).append("\"");
        }
        if(m_password != null)
        {
            buffer.append(" password=\"").append(EncryptUtils.encode_base64xor(m_password)).append("\"");
        }
        buffer.append("> \r\n");
        descriptionToXML(indent+2, helper, buffer);
        Utils.identLine(indent, buffer);
        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">");
        return buffer.toString();
    }

    /**
     * This method initializes the type that represents the object (if not initialised already).
     */
    private void initType()
    {
        s_type = new SDOType(DatabaseEnvironmentDefinition.class.getSimpleName());
        try
        {
            s_type.addAttribute("IServParam_FQN", SDOType.STRING);
            s_type.addAttribute(ATTR_NAME,        SDOType.STRING);
            s_type.addAttribute(ATTR_DESCR,       SDOType.STRING);
            s_type.addAttribute(ATTR_DATA_SOURCE, SDOType.STRING);
            s_type.addAttribute(ATTR_DATABASE,    SDOType.STRING);
            s_type.addAttribute(ATTR_DIR_SERVICE, SDOType.STRING);
            s_type.addAttribute(ATTR_DRIVER_CLASS_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_DRIVER_URL,  SDOType.STRING);
            s_type.addAttribute(ATTR_DRIVER_URL_RT,  SDOType.STRING);
            s_type.addAttribute(ATTR_PROVIDER_URL, SDOType.STRING);
            s_type.addAttribute(ATTR_XA,          SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_DATE_STR,    SDOType.STRING);
            s_type.addAttribute(ATTR_TIME_STR,    SDOType.STRING);
            s_type.addAttribute(ATTR_SUBQUERIES,  SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_TYPE,        SDOType.INT32);
            s_type.addAttribute(ATTR_USER_NAME,   SDOType.STRING);
            s_type.addAttribute(ATTR_PASSWORD,    SDOType.STRING);
        }
        catch(Exception e) {}
    }

    /**
     * Parser that reads a database environment definition from its XML representation
     */
    public static class XMLParser extends AbstractXMLParser
    {
        public static final String ELEMENT_TAG = "database_environment_definition";
        public DatabaseEnvironmentDefinition m_ded = new DatabaseEnvironmentDefinition();

        public int startElement(Attributes attrs)
        throws SAXException
        {
            m_ded.m_name           = attrs.getValue("name");
            m_ded.m_databaseName   = attrs.getValue("database");
            m_ded.m_dataSourceName = attrs.getValue("datasource");
            m_ded.m_dirService     = attrs.getValue("dirservice");
            m_ded.m_providerURL    = attrs.getValue("provider");
            m_ded.m_driverClassName= attrs.getValue("driver");
            m_ded.m_driverURL      = attrs.getValue("driverURL");
            m_ded.m_runtimeDriverURL= attrs.getValue("runtime_driverURL");
            m_ded.m_userName       = attrs.getValue("user_name");
            String value           = attrs.getValue("subqueries");
            if(value != null && value.equalsIgnoreCase("true"))
            {
                m_ded.m_supportsSubqueries = true;
            }
            value                  = attrs.getValue("type");
            if(value != null)
            {
                m_ded.m_type = Integer.parseInt(value);
            }
            value                  = attrs.getValue("xa");
            if(value != null && value.equalsIgnoreCase("true"))
            {
                m_ded.m_isXASupported = true;
            }
            value       = attrs.getValue("password");
            if (value != null)
            {
                // The password is stored encoded
                m_ded.m_password = EncryptUtils.decode_base64xor(value);
            }
            m_ded.m_defaultDateStr = attrs.getValue("default_date_str");
            m_ded.m_defaultDateTimeStr = attrs.getValue("default_time_str");
            return IXMLParser.CONTINUE_REQUEST;
        }

        protected String getEndElement()
        {
            return "database_environment_definition";
        }

        protected void handleCharBuffer(String qName)
        {
            if(qName.equalsIgnoreCase("element_description"))
            {
                m_ded.m_description = m_charBuffer.toString();
            }
        }

        protected boolean supportsCharBuffer(String qName)
        {
            return qName.equalsIgnoreCase("element_description");
        }
    }
}

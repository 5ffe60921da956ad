/*
 * Describes a channel by type name, optional instance name, and either explicit Properties
 * settings or a flag for dynamic settings. It converts to and from an openadaptor DataObject and
 * to XML, and its nested XMLParser builds an instance from a channel_definition element. The two
 * DataObject types are static and are built on the first constructor call, and asDataObject and
 * getSDOType use them. The parser reads the element's attributes in startElement, collects
 * channel_settings children in startChild, and attaches the collected settings in
 * handleEndElement.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.IConfigurationSaveable;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ChannelInfo implements IConfigurationSaveable, IServiceParameter
{
    /**
     * Required: initialiseFromDataObject and the parser both fail when it is null.
     */
    private String m_typeName;
    private String m_instanceName;
    /**
     * Null when no settings are given, and always set to null by initialiseFromDataObject when the
     * dynamic flag is true.
     */
    private Properties m_settings;
    /**
     * There is no setter; it becomes true only through the single-argument constructor, a data
     * object or the parser's attributes.
     */
    private boolean m_dynamicSettings;

    // Shared data object types, initialised lazily
    private static SDOType s_type = null;
    /**
     * Child type for one key/value pair; the Settings attribute holds an array of these.
     */
    private static SDOType s_propType = null;

    private static final String ATTR_TYPE = "Type";
    private static final String ATTR_SETTINGS = "Settings";
    private static final String ATTR_PROP_KEY = "Key";
    private static final String ATTR_PROP_VAL = "Val";
    /**
     * Attribute names shared by asDataObject, initialiseFromDataObject and initType.
     */
    private static final String ATTR_DYNAMIC_SETTINGS = "SS";
    private static final String ATTR_INSTANCE_NAME = "IN";

    /**
     * Constructor
     */
    public ChannelInfo()
    {
        // Each constructor checks for the shared types and builds them on first use.
        if (s_type == null)
            initType();
    }

    /**
     * Constructor
     */
    public ChannelInfo( String type, Properties settings )
    {
        if (s_type == null)
            initType();
        m_typeName = type;
        // Stores the caller's Properties object itself, so later changes the caller makes show up
        // here.
        m_settings = settings;
    }

    /**
     * Constructor
     */
    public ChannelInfo( String type )
    {
        if (s_type == null)
            initType();
        m_typeName = type;
        // Settings stay null here; the channel depends on the dynamic flag instead.
        m_dynamicSettings = true;
    }

    /**
     * Returns channel type name
     * 
     */
    public String getTypeName()
    {
        return m_typeName;
    }

    /**
     * Sets channel type name
     * 
     */
    public void setTypeName( String name )
    {
        m_typeName = name;
    }

    public String getInstanceName()
    {
        return m_instanceName;
    }

    public void setInstanceName( String name )
    {
        m_instanceName = name;
    }

    /**
     * Returns settings for channel configuration, or null 
     * if dynamic settings are used
     * 
     */
    public Properties getSettings()
    {
        return m_settings;
    }

    /**
     * Sets settings for channel configuration
     * 
     */
    public void setSettings( Properties settings )
    {
        // Does not touch the dynamic flag, so toXML can then write both the flag and the settings.
        m_settings = settings;
    }

    /**
     * Returns true if dynamic settings should be used,
     * false otherwise
     * 
     */
    public boolean useDynamicSettings()
    {
        return m_dynamicSettings;
    }

    /**
     * Returns channel configuration in the form of DataObject
     * 
     */
    public DataObject asDataObject()
    {
        // Builds a VersionInfo from a fixed string and passes it to the versioned overload.
        VersionInfo latest = new VersionInfo();
        latest.fromString("0.34");
        return asDataObject(latest);
    }

    /**
     * Returns channel configuration in the form of DataObject, keeping format
     * compatible with older versions
     * 
     */
    public DataObject asDataObject( VersionInfo productVersion )
    {
        DataObject dob = new SimpleDataObject(s_type);
        try
        {
            // Stores the runtime class name alongside the channel fields.
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue(ATTR_TYPE, m_typeName);
            dob.setAttributeValue(ATTR_INSTANCE_NAME, m_instanceName);
            if (m_settings != null)
            {
                // One child object per entry; the order follows the Properties hash iteration, not
                // insertion order.
                DataObject d[] = new DataObject[m_settings.size()];
                int i = 0;
                Iterator iter = m_settings.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iter.next();
                    d[i] = new SimpleDataObject(s_propType);
                    d[i].setAttributeValue(ATTR_PROP_KEY, entry.getKey());
                    d[i].setAttributeValue(ATTR_PROP_VAL, entry.getValue());
                    ++i;
                }
                dob.setAttributeValue(ATTR_SETTINGS, d);
            }
            else
                dob.setAttributeValue(ATTR_SETTINGS, null);
            dob.setAttributeValue(ATTR_DYNAMIC_SETTINGS, new Boolean(m_dynamicSettings));
        }
        catch (Exception e)
        {
        }
        return dob;
    }

    /**
     * Initialises object's state based on the data object properties
     * 
     */
    public void initialiseFromDataObject( DataObject dob ) throws DataObjectException
    {
        // Builds a VersionInfo from a fixed string and passes it to the versioned overload.
        VersionInfo latest = new VersionInfo();
        latest.fromString("0.34");
        initialiseFromDataObject(dob, latest);
    }

    /**
     * Initialises object's state based on the data object properties,
     * keeping format compatible with older versions
     * 
     */
    public void initialiseFromDataObject( DataObject dob, VersionInfo productVersion ) throws DataObjectException
    {
        try
        {
            // The type name is mandatory; both a null value and a failed lookup give the same
            // DataObjectException.
            m_typeName = (String)dob.getAttributeValue(ATTR_TYPE);
            if (m_typeName == null)
                throw new DataObjectException("Channel type is not defined in the data object");
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Channel type is not defined in the data object");
        }

        try
        {
            // Optional: a failed lookup is treated as no instance name.
            m_instanceName = (String)dob.getAttributeValue(ATTR_INSTANCE_NAME);
        }
        catch (InvalidParameterException ipe)
        {
            m_instanceName = null;
        }

        try
        {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_DYNAMIC_SETTINGS);
            // A missing or null flag means false.
            m_dynamicSettings = b == null ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_dynamicSettings = false;
        }

        // When the flag is true, any stored settings are ignored and the field is set to null.
        if (m_dynamicSettings)
            m_settings = null;
        else
        {
            try
            {
                DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_SETTINGS);
                if (d != null)
                {
                    m_settings = new Properties();
                    for (int i = 0; i < d.length; i++)
                    {
                        // Pairs missing a key or a value are dropped; for example, Key="host" with
                        // Val null is skipped.
                        String key = (String)d[i].getAttributeValue(ATTR_PROP_KEY);
                        String value = (String)d[i].getAttributeValue(ATTR_PROP_VAL);
                        if (key != null && value != null)
                            m_settings.setProperty(key, value);
                    }
                }
                else
                    m_settings = null;
            }
            catch (InvalidParameterException ipe)
            {
                m_settings = null;
            }
        }
    }

    /**
     * Returns SDO type of the object
     * 
     */
    public DOType getSDOType()
    {
        return s_type;
    }
    
    /**
     * The name is always written, while instance_name and dynamic_settings appear only when set;
     * each setting becomes an empty channel_settings element at ident + 2.
     */
    public String toXML(int ident) {
        StringBuffer buffer = new StringBuffer();
        
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);        
        buffer.append(" name=\"");
        buffer.append(ParserUtils.toXMLString(m_typeName));
        buffer.append("\"");    
            
        if (m_instanceName != null)
        {
            buffer.append(" instance_name=\"");
            buffer.append(ParserUtils.toXMLString(m_instanceName));
            buffer.append("\"");
        }
        
        if (m_dynamicSettings)
        {
            // Only true is written; when the attribute is absent, the parser leaves the flag
            // false.
            buffer.append(" dynamic_settings=\"true\"");
        }
        buffer.append("> \r\n");
        if (m_settings != null)
        {
            Iterator iter = m_settings.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                Utils.identLine(ident+2, buffer);
                buffer.append("<channel_settings");
                buffer.append(" name=\"");
                // Uses toString on keys and values, so each entry must be non-null; both are
                // escaped for XML.
                buffer.append(ParserUtils.toXMLString(entry.getKey().toString()));
                buffer.append("\" value=\"");
                buffer.append(ParserUtils.toXMLString(entry.getValue().toString()));
                buffer.append("\" /> \r\n");
            }
        }
        Utils.identLine(ident, buffer);
        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);        
        buffer.append(">");
        
        return buffer.toString();
    }
    
    /**
     * Performs type initialization
     * 
     */
    private void initType()
    {
        s_type = new SDOType("ChannelInfo");
        s_propType = new SDOType("ChannelInfoProp");
        try
        {
            s_type.addAttribute("IServParam_FQN", SDOType.STRING);

            s_propType.addAttribute(ATTR_PROP_KEY, SDOType.STRING);
            s_propType.addAttribute(ATTR_PROP_VAL, SDOType.STRING);

            s_type.addAttribute(ATTR_TYPE, SDOType.STRING);
            s_type.addAttribute(ATTR_INSTANCE_NAME, SDOType.STRING);
            // Links the child pair type so Settings can hold the array built in asDataObject.
            s_type.addAttribute(ATTR_SETTINGS, s_propType);
            s_type.addAttribute(ATTR_DYNAMIC_SETTINGS, SDOType.BOOLEAN);
        }
        catch (Exception e)
        {
        }
    }

    public static class XMLParser extends AbstractXMLParser 
    {
        /**
         * Used by toXML for the tag and by getEndElement to find the closing tag.
         */
        public static final String ELEMENT_TAG = "channel_definition";
        
        /**
         * Public so the caller can read the finished channel after parsing.
         */
        public ChannelInfo m_info;
        /**
         * Collected from the child elements and attached to m_info only in handleEndElement.
         */
        private transient Properties m_settings;

        public XMLParser()
        {
            m_info = new ChannelInfo();
        }
        
        public int startElement(Attributes attrs) throws SAXException {
            // A missing name attribute aborts the parse.
            m_info.m_typeName = attrs.getValue("name");
            if(m_info.m_typeName == null)
                throw new SAXException("Channel type is not specified");
            
            m_info.m_instanceName = attrs.getValue("instance_name");
            
            // Either attribute set to "true" in any case turns on dynamic settings; because &&
            // binds tighter than ||, the test reads as (s is true) or (s2 is true).
            String s = attrs.getValue("use_system_settings");
            String s2 = attrs.getValue("dynamic_settings");
    
            if (
                    ( s!=null) && (s.equalsIgnoreCase("true"))
                    ||
                    ( s2!=null) && (s2.equalsIgnoreCase("true"))
            )
            {
                m_info.m_dynamicSettings = true;
            }
            return IXMLParser.CONTINUE_REQUEST;
        }

        protected String getEndElement() {
            return ELEMENT_TAG;
        }
        
        protected void handleEndElement() {
            // Replaces the settings; with no channel_settings children it sets null.
            m_info.m_settings = m_settings;
        }
        
        public int startChild(String qName, Attributes attrs) throws SAXException {
            // Only child elements with both a name and a value are kept; a repeated name
            // overwrites the earlier value.
            if (qName.equalsIgnoreCase("channel_settings"))
            {
                if (m_settings == null) 
                {
                    m_settings = new Properties();
                }
                
                String name = attrs.getValue("name");
                String value = attrs.getValue("value");
                
                if (name != null && value != null)
                    m_settings.put(name, value);
                return IXMLParser.CONTINUE_REQUEST;
            }            
            
            // Any other child element goes to the base parser.
            return super.startChild(qName, attrs);
        }
        
    }
}

/*
 * Represents a lookup key made of an integer event type plus an optional collection of extra
 * string keys, with equality and hashing that ignore the order of the extra keys. It converts to
 * and from an openadaptor DataObject and to XML, and its nested XMLParser builds a key from XML.
 * The DataObject types are static and shared by all instances: the first constructor call builds
 * them under a class lock, and asDataObject and getSDOType depend on them. The parser fills a
 * fresh key in three steps: startElement maps the event_type attribute to an EventType constant,
 * handleCharBuffer collects each extra_key text, and handleEndElement attaches the collected keys.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BusinessRuleKey implements Serializable, IServiceParameter
{
    /**
     * Compared numerically in equals and added into the sum in hashCode.
     */
    private int m_eventType;
    /**
     * Holds String keys and stays null until addExtraKey is first called, or after a data object
     * without extra keys is read; equals treats null and an empty collection as different.
     */
    private Collection m_extraKeys;

    // Shared data object types, initialised lazily
    private static transient volatile SDOType m_type = null;
    /**
     * Assigned inside init before the volatile m_type is written, so any thread that sees a
     * non-null m_type also sees this type.
     */
    private static transient SDOType m_extraKeysType = null;

    /**
     * These attribute names are shared by asDataObject, initialiseFromDataObject and init, so
     * changing one means stored data objects no longer read back.
     */
    private static final String ATTR_EVENT_TYPE = "EvType";
    private static final String ATTR_EXTRA_KEY = "EKey";
    private static final String ATTR_EXTRA_KEYS = "EKeys";

    /**
     * Constructor
     */
    public BusinessRuleKey()
    {
        // This unlocked check skips the lock once the types exist; init checks again under the
        // lock.
        if (m_type == null)
            init();
    }

    /**
     * Constructor
     */
    public BusinessRuleKey( int eventType )
    {
        if (m_type == null)
            init();
        m_eventType = eventType;
    }

    /**
     * Constructor
     */
    public BusinessRuleKey( int eventType, String extraKey )
    {
        if (m_type == null)
            init();
        m_eventType = eventType;
        // addExtraKey creates the Vector, so a key built this way always holds one extra key.
        addExtraKey(extraKey);
    }

    /**
     * Adds extra key
     * 
     */
    public void addExtraKey( String key )
    {
        // Duplicates are kept, and the Vector keeps insertion order, which is what getFirstExtra
        // relies on.
        if (m_extraKeys == null)
            m_extraKeys = new Vector();
        m_extraKeys.add(key);
    }

    /**
     * Returns the event type
     * 
     */
    public int getEventType()
    {
        return m_eventType;
    }

    /**
     * Returns extra keys collection
     * 
     */
    public Collection getExtraKeys()
    {
        // Returns the field itself, so changes a caller makes to it alter equals and hashCode for
        // this key.
        return m_extraKeys;
    }

    /**
     * Returns the first extra key from the collection 
     * 
     */
    public String getFirstExtra()
    {
        // Returns null both when no collection exists and when it is empty.
        if (m_extraKeys == null || m_extraKeys.size() == 0)
            return null;
        return (String)m_extraKeys.iterator().next();
    }

    /**
     * Compares the object with other object, and returns true if 
     * they are considered as equivalent; false otherwise.
     * 
     */
    public boolean equals( Object o )
    {
        // The instanceof test also returns false for a null argument.
        if (!(o instanceof BusinessRuleKey))
            return false;
        BusinessRuleKey other = (BusinessRuleKey)o;
        if (m_eventType != other.m_eventType)
            return false;
        if (m_extraKeys == null && other.m_extraKeys == null)
            return true;
        if ((m_extraKeys != null && other.m_extraKeys == null) || (m_extraKeys == null && other.m_extraKeys != null))
            return false;
        // After equal sizes, each of this key's entries must appear in the other, so the order
        // does not matter: ["a","b"] equals ["b","a"].
        if (m_extraKeys.size() != other.m_extraKeys.size())
            return false;
        Iterator iter = m_extraKeys.iterator();
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            if (!other.m_extraKeys.contains(key))
                return false;
        }
        return true;
    }

    /**
     * Returns hash code of the object 
     * 
     */
    public int hashCode()
    {
        // Adding the key hashes gives a result that does not depend on order, matching equals; for
        // example, event type 3 with keys "a" (97) and "b" (98) gives 3 + 97 + 98 = 198, and int
        // overflow wraps.
        int extraSum = 0;
        if (m_extraKeys != null)
        {
            Iterator iter = m_extraKeys.iterator();
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                extraSum += key.hashCode();
            }
        }
        return (m_eventType + extraSum);
    }

    /**
     * Returns the configuration in the form of data object
     * 
     */
    public DataObject asDataObject()
    {
        // Relies on the constructor having built m_type.
        SimpleDataObject dob = new SimpleDataObject(m_type);
        try
        {
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue(ATTR_EVENT_TYPE, new Integer(m_eventType));

            if (m_extraKeys != null)
            {
                // Builds one child object of m_extraKeysType per key, in the collection's
                // iteration order.
                DataObject keyDobs[] = new DataObject[m_extraKeys.size()];
                int i = 0;
                Iterator iter = m_extraKeys.iterator();
                while (iter.hasNext())
                {
                    String extraKey = (String)iter.next();
                    keyDobs[i] = new SimpleDataObject(m_extraKeysType);
                    keyDobs[i].setAttributeValue(ATTR_EXTRA_KEY, extraKey);
                    ++i;
                }
                dob.setAttributeValue(ATTR_EXTRA_KEYS, keyDobs);
            }
            else
                dob.setAttributeValue(ATTR_EXTRA_KEYS, null);
        }
        catch (InvalidParameterException e)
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
        try
        {
            // The event type is mandatory; a missing value fails with DataObjectException.
            Object o = dob.getAttributeValue(ATTR_EVENT_TYPE);
            if (o == null)
                throw new DataObjectException("Event type of Business Rule Key is not defined in the data object");
            m_eventType = ((Integer)o).intValue();
            // Cleared before reading so keys from an earlier state do not pile up; a zero-length
            // array or children without EKey leave it null.
            m_extraKeys = null;
            o = dob.getAttributeValue(ATTR_EXTRA_KEYS);
            if (o != null)
            {
                DataObject dobs[] = (DataObject[])o;
                for (int i = 0; i < dobs.length; i++)
                {
                    o = dobs[i].getAttributeValue(ATTR_EXTRA_KEY);
                    if (o != null)
                        addExtraKey((String)o );
                }
            }
        }
        catch (InvalidParameterException ipe)
        {
            // Only the message of the original exception is carried over.
            throw new DataObjectException(ipe.getMessage());
        }
    }

    /**
     * Returns SDO type of the object
     * 
     */
    public DOType getSDOType()
    {
        return m_type;
    }
    
    /**
     * Writes the element at the given indent, with each extra key on its own line at ident + 2.
     */
    public String toXML(int ident)
    {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
        // Serialise event type:
        String type = "";
        int eventType = getEventType();
        if(eventType == EventType.EVENT_BEFORE_ENTITY_DELETED)
            type = "object_deleted";
        else if(eventType == EventType.EVENT_AFTER_ENTITY_MODIFIED)
            type = "object_modified";
        else if(eventType == EventType.EVENT_BEFORE_PROCESS_STARTED)
            type = "process_started";
        else if(eventType == EventType.EVENT_PROCESS_FAILED)
            type = "process_failure";
        else if(eventType == EventType.EVENT_NOTIFICATION_CREATED)
            type = "notification_created";
        else if(eventType == EventType.EVENT_NOTIFICATION_RECEIVED)
            type = "notification_received";
        else if(eventType == EventType.EVENT_TIMER)
            type = "timer";
    
        buffer.append(" event_type=\"");
        buffer.append(type);
        buffer.append("\"");
        buffer.append(">\r\n");
        
        if (m_extraKeys != null)
        {
            Iterator iter = m_extraKeys.iterator();
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                Utils.identLine(ident + 2, buffer);
                buffer.append("<extra_key>");
                // Escapes the key text for XML.
                buffer.append(ParserUtils.toXMLString(key));
                buffer.append("</extra_key> \r\n");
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
    private void init()
    {
        // Locking on the class object means concurrent first constructions build the types only
        // once; the second null check below sees the winner's result.
        synchronized (BusinessRuleKey.class)
        {
            if (m_type != null)
                return;
            // Built in a local variable and published to m_type only at the end, so other threads
            // never see a half-built type through m_type.
            SDOType type = new SDOType("BusinessRuleKey");
            try
            {
                type.addAttribute("IServParam_FQN", SDOType.STRING);
                type.addAttribute(ATTR_EVENT_TYPE, SDOType.INT32);

                m_extraKeysType = new SDOType("ExtraKeys");
                m_extraKeysType.addAttribute(ATTR_EXTRA_KEY, SDOType.STRING);
                type.addAttribute(ATTR_EXTRA_KEYS, m_extraKeysType);
            }
            catch (DuplicateAttributeException e)
            {
            }
            catch (InvalidParameterException e)
            {
            }
            m_type = type;
        }
    }
    
    /**
     * The following class is a nested class to this one, implementing Xml parser for BusinessRuleKey
     *
     */
    public static class XMLParser extends AbstractXMLParser
    {
    	/**
    	 * Used by toXML for the tag and by getEndElement to tell the base parser where this
    	 * element closes.
    	 */
    	public static final String ELEMENT_TAG = "business_rule_key";
    	
        /**
         * Public so the caller can take the finished key after parsing.
         */
        public BusinessRuleKey m_brk;

        /**
         * Collected here and attached to m_brk only in handleEndElement.
         */
        private transient Vector m_extraKeys;

        public XMLParser(){
            m_brk = new BusinessRuleKey();
        }

        public int startElement( Attributes attrs ) throws SAXException
        {
            // Matching ignores case; a missing or unrecognised value aborts the parse with
            // SAXException.
            String s = attrs.getValue("event_type");
            if (s == null)
                throw new SAXException("No event type for business rule key");
            if (s.equalsIgnoreCase("object_deleted"))
                m_brk.m_eventType = EventType.EVENT_BEFORE_ENTITY_DELETED;
            else if (s.equalsIgnoreCase("object_modified"))
                m_brk.m_eventType = EventType.EVENT_AFTER_ENTITY_MODIFIED;
            else if (s.equalsIgnoreCase("process_started"))
                m_brk.m_eventType = EventType.EVENT_BEFORE_PROCESS_STARTED;
            else if (s.equalsIgnoreCase("process_failure"))
                m_brk.m_eventType = EventType.EVENT_PROCESS_FAILED;
            else if (s.equalsIgnoreCase("notification_created"))
                m_brk.m_eventType = EventType.EVENT_NOTIFICATION_CREATED;
            else if (s.equalsIgnoreCase("notification_received"))
                m_brk.m_eventType = EventType.EVENT_NOTIFICATION_RECEIVED;
            else if (s.equalsIgnoreCase("timer"))
                m_brk.m_eventType = EventType.EVENT_TIMER;
            else
                throw new SAXException("Invalid event type for business rule key");
            return IXMLParser.CONTINUE_REQUEST;
        }
        protected String getEndElement()
        {
            return ELEMENT_TAG;
        }

        /**
         * Called with the tag that just closed; each extra_key text from the base class's
         * m_charBuffer becomes its own entry.
         */
        protected void handleCharBuffer(String qName)
        {
            // Handle extra keys:
            if (qName.equalsIgnoreCase("extra_key"))
            {
                if (m_extraKeys == null)
                    m_extraKeys = new Vector();
                m_extraKeys.add(m_charBuffer.toString());
            }
        }

        /**
         * Asks the base parser to buffer character data only inside extra_key elements.
         */
        protected boolean supportsCharBuffer(String tag)
        {
            return tag.equalsIgnoreCase("extra_key");
        }

        protected void handleEndElement()
        {
            // Replaces any keys already on m_brk; with no extra_key children it sets null.
            m_brk.m_extraKeys = m_extraKeys;
        }
    }
}

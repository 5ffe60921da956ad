package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Container Object to hold settings for an Time Attribute */
public class TimeSettings
{

    /**
     * Kept when the delimited string or the XML omits the increment.
     */
    public int m_minutesIncrement = 30;	// time increment in minutes
    public int m_width = 80;			// width of text field
    public String m_minValue;			// minimum time as a string in the expected format
    public String m_maxValue;			// maximum time as a string in the expected format

    /** toString method - delimits this object
     * appropriately for the from string method
     * @return String representation of the object */
    public String toDelimitedString()
    {
        // Field order must match the index order in fromDelimitedString: increment, min, max,
        // width.
        return (m_minutesIncrement + "~" + Utils.toTokenString(m_minValue) + "~" +
            Utils.toTokenString(m_maxValue) + "~" + m_width);
    }

    // builds a TimeSettings object from the
    // previously delimited string
    public static TimeSettings fromDelimitedString(String str)
    {

        // The literal "null", in any case, gives no object rather than one holding the defaults.
        if ((str == null) || str.equalsIgnoreCase("null"))
        {
            return null;
        }

        TimeSettings ts = new TimeSettings();

        // StringTokenizer skips empty tokens, so an empty field between two "~" shifts every later
        // field down one index.
        StringTokenizer tokenizer = new StringTokenizer(str, "~", false);
        String token;
        int i = 0;

        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextToken();

            if (i == 0)
            {
                // Throws NumberFormatException on a non-numeric token; fields past the end of the
                // string keep their defaults.
                ts.m_minutesIncrement = Integer.parseInt(token);
            } else if (i == 1)
            {
                ts.m_minValue = Utils.fromTokenString(token);
            } else if (i == 2)
            {
                ts.m_maxValue = Utils.fromTokenString(token);
            } else if (i == 3)
            {
                ts.m_width = Integer.parseInt(token);
            }

            i++;
        }

        return ts;
    }

    // used to marshall relevant
    // info out to an xml file
    public String toXML(int ident)
    {
        String elementTag = XMLParser.ELEMENT_TAG;

        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);

        buffer.append("<");
        buffer.append(elementTag);

        // add text data
        buffer.append(" time_increment=\"");
        buffer.append(m_minutesIncrement);
        buffer.append("\"");

        buffer.append(" width=\"");
        buffer.append(m_width);
        buffer.append("\"");

        // A null min or max is left out; the parser reads a missing attribute back as null.
        if (m_minValue != null)
        {
            buffer.append(" min_value=\"");
            buffer.append(m_minValue);
            buffer.append("\""); 
        }

        if (m_maxValue != null)
        {
            buffer.append(" max_value=\"");
            buffer.append(m_maxValue);
            buffer.append("\""); 
        }

        buffer.append("/>");

        return buffer.toString();
    }

    /** xml parser for this object */
    public static class XMLParser extends AbstractXMLParser
    {

        public static final String ELEMENT_TAG = "time_settings";
        public TimeSettings m_ts = new TimeSettings();

        protected String getEndElement()
        {
            return ELEMENT_TAG;
        }

        @Override
        public int startElement(Attributes attrs) throws SAXException
        {
            String str = attrs.getValue("time_increment");

            if (str != null)
            {
                m_ts.m_minutesIncrement = Integer.parseInt(str);
            }

            str = attrs.getValue("width");

            if (str != null)
            {
                m_ts.m_width = Integer.parseInt(str);
            }

            // Unlike the numeric fields, absent min or max values overwrite any earlier value with
            // null.
            m_ts.m_maxValue = attrs.getValue("max_value");
            m_ts.m_minValue = attrs.getValue("min_value");

            // no child elements
            return IXMLParser.FINISH_REQUEST;
        }
    } 
}

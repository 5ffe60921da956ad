/*
 * Holds one reference attribute of a tree path: its name and whether it is shown and accepts
 * drops. toXML writes it as a self-closing ref_attr element with both flags always spelled out.
 * The nested XMLParser reads that element back into a fresh instance, which TreePathInfo.XMLParser
 * then collects.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Container for TreePath reference attributes */
public class TreePathRefAttr
{

    /** instance */
    public String m_refAttrName;
    /**
     * Both flags start false under the no-arg constructor, unlike TreePathInfo.fromString, which
     * defaults them to true for older-format entries.
     */
    public boolean m_shouldDisplay;
    public boolean m_allowDrop;

    // constructor
    public TreePathRefAttr(String refAttrName, boolean shouldDisplay, boolean allowDrop)
    {
        m_refAttrName = refAttrName;
        m_shouldDisplay = shouldDisplay;
        m_allowDrop = allowDrop;
    }

    /**
     * Convenience constructor
     */
    TreePathRefAttr()
    {
    }

    /**
     * Returns a XML String of this object
     */
    public String toXML(int ident)
    {
        String elementTag = XMLParser.ELEMENT_TAG;

        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);

        buffer.append("<");
        buffer.append(elementTag);
        buffer.append(" name=\"");
        buffer.append(m_refAttrName);
        buffer.append("\"");
        buffer.append(" should_display=\"");
        buffer.append(m_shouldDisplay);
        buffer.append("\"");
        buffer.append(" allow_drop=\"");
        buffer.append(m_allowDrop);
        buffer.append("\"");
        buffer.append(" />");

        return buffer.toString();
    }

    /**
     * xml parser for this object
     */
    public static class XMLParser implements IXMLParser
    {

        public static final String ELEMENT_TAG = "ref_attr";
        /**
         * Built by the no-arg constructor, so each flag stays false unless its attribute reads
         * true, ignoring case.
         */
        public TreePathRefAttr m_attr = new TreePathRefAttr();

        /**
         * @see IXMLParser#startElement(Attributes)
         */
        public int startElement(Attributes attrs) throws SAXException
        {
            m_attr.m_refAttrName = attrs.getValue("name");

            String str = attrs.getValue("should_display");

            if ((str != null) && str.equalsIgnoreCase("true"))
            {
                m_attr.m_shouldDisplay = true;
            }

            str = attrs.getValue("allow_drop");

            if ((str != null) && str.equalsIgnoreCase("true"))
            {
                m_attr.m_allowDrop = true;
            }
            // The element has no children, so parsing finishes right at the start tag.
            return IXMLParser.FINISH_REQUEST;
        }

        /**
         * @see IXMLParser#endElement(String)
         */
        public int endElement(String qName) throws SAXException
        {
            return IXMLParser.FINISH_REQUEST;
        }

        /**
         * @see IXMLParser#characters(char[], int, int)
         */
        public void characters(char[] ch, int start, int length) throws SAXException
        {
        }

        /**
         * @see IXMLParser#startChild(String, Attributes)
         */
        public int startChild(String qName, Attributes attrs) throws SAXException
        {
            // Any child tag is passed over without being recorded.
            return IXMLParser.CONTINUE_REQUEST;
        }
    }
}

/*
 * Names the entity, form and section used for inline editing of a list and converts this between a
 * "^"-joined string and an inline_editing_form XML element. toString and fromString mirror each
 * other, writing and reading the word "null" for a missing part. XMLParser builds the value from
 * the element's attributes alone, because the element is written self-closing.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ListFormInfo implements Serializable {
    public String m_entityName;
    public String m_formName;
    public String m_sectionName;

    public ListFormInfo(String entityName, String formName, String sectionName) {
        m_entityName = entityName;
        m_formName = formName;
        m_sectionName = sectionName;
    }

    /**
     * Example: entity "Orders", form null and section "Main" give "Orders^null^Main".
     */
    public String toString() {
        return (m_entityName == null ? "null" : m_entityName) + "^" +
                (m_formName == null ? "null" : m_formName) + "^" +
                (m_sectionName == null ? "null" : m_sectionName);
    }

    /**
     * Parts are taken by position; extra tokens are ignored and missing ones stay null, so an
     * empty string gives three nulls. Because StringTokenizer skips empty tokens, "a^^b" reads "b"
     * as the form.
     */
    public static ListFormInfo fromString(String s) {
        String entityName = null;
        String formName = null;
        String sectionName = null;

        StringTokenizer tokenizer = new StringTokenizer(s, "^");

        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (i == 0) {
                entityName = token.equals("null") ? null : token;
            } else if (i == 1) {
                formName = token.equals("null") ? null : token;
            } else if (i == 2) {
                sectionName = token.equals("null") ? null : token;
            }
            i++;
        }
        return new ListFormInfo(entityName, formName, sectionName);
    }

    public String toXML(int ident) {
        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);

        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);

        // The object attribute is left out when there is no entity, while form and section are
        // always written.
        if (m_entityName != null) {
            buffer.append(" object=\"");
            buffer.append(m_entityName);
            buffer.append("\"");
        }

        buffer.append(" form=\"");
        buffer.append(m_formName);
        buffer.append("\" section=\"");
        buffer.append(m_sectionName);
        buffer.append("\" /> \r\n");

        return buffer.toString();
    }

    public static class XMLParser implements IXMLParser {
        public static final String ELEMENT_TAG = "inline_editing_form";

        public ListFormInfo m_info;

        /**
         * Reads all three attributes from the start tag, where an absent attribute gives null, and
         * asks to finish right away, since the element has no content.
         */
        public int startElement(Attributes attrs) throws SAXException {
            String entityName = attrs.getValue("object");
            String formName = attrs.getValue("form");
            String sectionName = attrs.getValue("section");

            m_info = new ListFormInfo(entityName, formName, sectionName);

            return IXMLParser.FINISH_REQUEST;
        }

        public int startChild(String qName, Attributes atts) throws SAXException {
            return IXMLParser.CONTINUE_REQUEST;
        }

        /**
         * Text inside the element is ignored.
         */
        public void characters(char ch[], int start, int length) throws SAXException {
        }

        public int endElement(String qName) throws SAXException {
            return IXMLParser.FINISH_REQUEST;
        }
    }
}

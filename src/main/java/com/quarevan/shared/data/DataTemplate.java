package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Template of one item of a custom grid layout, a Kanban box or a Gantt tip. The body is HTML in
 * which every attribute to show is written as {AttrName}. The attributes used are the names the
 * query must return; they are taken from the body when the template is made from a body, and are
 * kept apart from it afterwards, so a rename can rewrite them alone.
 */
public class DataTemplate implements Serializable {

    private String  m_body;
    private Vector  m_attrsUsed;
    private boolean m_mobile;
    private boolean m_scrollView;

    private static final String ATTR_BODY           = "DTBody";
    private static final String ATTR_ATTRS_USED     = "DTAttrs";
    private static final String ATTR_MOBILE         = "DTMob";
    private static final String ATTR_SCROLL_VIEW    = "DTScr";
    /**
     * DTOps is only read when loading version 6 data and is never written. At version 6 a template
     * held its own panel operations; they now belong to the query presentation.
     */
    private static final String ATTR_OPERATIONS     = "DTOps";

    /**
     * Separates the attribute names in the stored DTAttrs string. Attribute names never hold a
     * comma, the separator of the query presentation string.
     */
    private static final String ATTRS_DELIM         = ",";

    private static volatile SDOType s_type = null;

    /**
     * Constructor
     */
    public DataTemplate() {
        if(s_type == null) initType();
    }

    /**
     * Creates a template from its body. The attributes used are the names between braces in the
     * body, so "{Name} - {City}" uses Name and City.
     * @param body      Template body
     * @param mobile    Whether the template is laid out for mobile clients
     */
    public DataTemplate(String body,boolean mobile) {
        this();
        m_body = body;
        m_mobile = mobile;
        m_attrsUsed = Utils.extractParameters(body,"{","}");
    }

    public String getBody() {
        return m_body;
    }

    public Vector getAttributesUsed() {
        return m_attrsUsed;
    }

    public void setAttributesUsed(Vector attrsUsed) {
        m_attrsUsed = attrsUsed;
    }

    public boolean isMobile() {
        return m_mobile;
    }

    public boolean isScrollView() {
        return m_scrollView;
    }

    /**
     * Make a copy
     * @return  Deep copy of self
     */
    public DataTemplate deepCopy() {
        DataTemplate copy = new DataTemplate();
        copy.fromDataObject(asDataObject());
        return copy;
    }

    /**
     * Reads a template from the legacy delimited format of the query presentation string. The
     * fields are found by position: 0 the body (Utils.toTokenString form), 1 the mobile flag and
     * 2 the scroll view flag, each "y" for true. The attributes used are taken from the body.
     * @param str       Delimited string
     * @param delimiter Field delimiter
     * @return          Template read
     */
    public static DataTemplate fromDelimitedString(String str,String delimiter) {

        DataTemplate dt = new DataTemplate();
        StringTokenizer tokenizer = new StringTokenizer(str,delimiter,false);
        int i = 0;
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if(i == 0)
                dt.m_body = Utils.fromTokenString(token);
            else if(i == 1)
                dt.m_mobile = token.equalsIgnoreCase("y");
            else if(i == 2)
                dt.m_scrollView = token.equalsIgnoreCase("y");
            i++;
        }
        dt.m_attrsUsed = Utils.extractParameters(dt.m_body,"{","}");
        return dt;
    }

    /**
     * Get as data object.
     * @return  Created data object
     */
    public DataObject asDataObject() {

        DataObject dob = new SimpleDataObject(s_type);

        try {
            dob.setAttributeValue(ATTR_BODY,m_body);
            dob.setAttributeValue(ATTR_MOBILE,new Boolean(m_mobile));
            dob.setAttributeValue(ATTR_SCROLL_VIEW,new Boolean(m_scrollView));

            // A null list and an empty list are both stored as null, and both read back as null.
            if(m_attrsUsed == null || m_attrsUsed.size() == 0)
                dob.setAttributeValue(ATTR_ATTRS_USED,null);
            else {

                StringBuffer buffer = new StringBuffer();
                for(Iterator iter = m_attrsUsed.iterator();iter.hasNext();) {
                    buffer.append((String)iter.next());
                    if(iter.hasNext())
                        buffer.append(ATTRS_DELIM);
                }
                dob.setAttributeValue(ATTR_ATTRS_USED,buffer.toString());
            }
        }
        catch(Exception e) {
            // never happens
        }

        return dob;
    }

    /**
     * Initialise self from the provided data object
     * @param dob   Data object to initialise from
     */
    public void fromDataObject(DataObject dob) {

        try {
            m_body = (String)dob.getAttributeValue(ATTR_BODY);
        }
        catch(InvalidParameterException e) {
            m_body = null;
        }
        try {
            String s = (String)dob.getAttributeValue(ATTR_ATTRS_USED);
            if(s == null)
                m_attrsUsed = null;
            else {

                m_attrsUsed = new Vector();
                StringTokenizer tokenizer = new StringTokenizer(s,ATTRS_DELIM,false);
                while(tokenizer.hasMoreTokens())
                    m_attrsUsed.add(tokenizer.nextToken());
            }
        }
        catch(InvalidParameterException e) {
            // A layout that does not store the list, such as version 6, uses the body's names.
            m_attrsUsed = Utils.extractParameters(m_body,"{","}");
        }
        try {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_MOBILE);
            m_mobile = (b == null)?false:b.booleanValue();
        }
        catch(InvalidParameterException e) {
            m_mobile = false;
        }
        try {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_SCROLL_VIEW);
            m_scrollView = (b == null)?false:b.booleanValue();
        }
        catch(InvalidParameterException e) {
            m_scrollView = false;
        }
    }

    /**
     * The check depends on getAttributeValue throwing InvalidParameterException for an attribute
     * the object's type does not declare. The type built in initType declares no DTOps, so objects
     * made by asDataObject give false.
     */
    public static boolean isVersion6Format(DataObject dob) {
        try {
            dob.getAttributeValue(ATTR_OPERATIONS);
            return true;
        }
        catch(InvalidParameterException e) {
            return false;
        }
    }

    /**
     * Reads a version 6 template. Its own settings are read as in fromDataObject, and its panel
     * operations are appended to the caller's vector, which belongs to the query presentation.
     * @param dob           Version 6 data object
     * @param operations    Panel operations of the owner, added to
     */
    public void fromVersion6Format(DataObject dob,Vector operations) {

        fromDataObject(dob);
        try {
            DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_OPERATIONS);
            if(d == null)
                return;
            for(int i = 0;i < d.length;i++) {
                // An operation that cannot be read is skipped; the others still load.
                try {
                    PanelOperation oper = PanelOperation.initialiseFromDataObject(d[i]);
                    if(oper != null)
                        operations.add(oper);
                }
                catch(Exception e) {
                }
            }
        }
        catch(InvalidParameterException e) {
        }
    }

    /**
     * Writes the XML attributes of the client's template definition element.
     * @param buffer    Buffer to append to
     */
    public void encodeAttributes(StringBuffer buffer) {
        if(m_mobile)
            buffer.append(" mobile=\"true\"");
        if(m_scrollView)
            buffer.append(" scroll_view=\"true\"");
    }

    /**
     * Converts self to an XML string.
     * @param ident     Desired identation step
     * @return          Self as XML string
     */
    public String toXML(int ident) {

        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident,buffer);
        buffer.append('<');
        buffer.append(XMLParser.ELEMENT_TAG);
        encodeAttributes(buffer);
        buffer.append(">\r\n");

        if(m_body != null) {
            Utils.identLine(ident + 2,buffer);
            buffer.append("<body>");
            buffer.append(ParserUtils.toXMLString(m_body));
            buffer.append("</body>\r\n");
        }
        if(m_attrsUsed != null) {
            for(Iterator iter = m_attrsUsed.iterator();iter.hasNext();) {
                Utils.identLine(ident + 2,buffer);
                buffer.append("<attribute_used name=\"");
                buffer.append(ParserUtils.toXMLString((String)iter.next()));
                buffer.append("\"/>\r\n");
            }
        }

        Utils.identLine(ident,buffer);
        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">");

        return buffer.toString();
    }

    /**
     * Get data object type
     * @return  Data object type info
     */
    public SDOType getSDOType() {
        return s_type;
    }

    private void initType() {

        SDOType type = new SDOType("DataTemplate");
        try {
            type.addAttribute(ATTR_BODY,SDOType.STRING);
            type.addAttribute(ATTR_ATTRS_USED,SDOType.STRING);
            type.addAttribute(ATTR_MOBILE,SDOType.BOOLEAN);
            type.addAttribute(ATTR_SCROLL_VIEW,SDOType.BOOLEAN);
        }
        catch(Exception e) {
            // never happens
        }
        s_type = type;
    }

    /**
     * Parser for parsing a data template from XML.
     */
    public static class XMLParser extends AbstractXMLParser {

        public static final String ELEMENT_TAG = "data_template";

        public DataTemplate m_template = new DataTemplate();

        /**
         * @see AbstractXMLParser#startElement(org.xml.sax.Attributes)
         */
        @Override
        public int startElement(Attributes attrs) throws SAXException {

            String s = attrs.getValue("mobile");
            m_template.m_mobile = (s != null && s.equalsIgnoreCase("true"));
            s = attrs.getValue("scroll_view");
            m_template.m_scrollView = (s != null && s.equalsIgnoreCase("true"));
            return IXMLParser.CONTINUE_REQUEST;
        }

        /**
         * Each attribute_used element appends one name, in document order.
         */
        @Override
        public int startChild(String qName,Attributes attrs) throws SAXException {

            if(qName.equalsIgnoreCase("attribute_used")) {
                if(m_template.m_attrsUsed == null)
                    m_template.m_attrsUsed = new Vector();
                m_template.m_attrsUsed.add(attrs.getValue("name"));
                return IXMLParser.CONTINUE_REQUEST;
            }
            return super.startChild(qName,attrs);
        }

        @Override
        protected boolean supportsCharBuffer(String qName) {
            return qName.equalsIgnoreCase("body");
        }

        @Override
        protected void handleCharBuffer(String qName) throws Exception {
            if(qName.equalsIgnoreCase("body"))
                m_template.m_body = m_charBuffer.toString();
        }

        /**
         * @see AbstractXMLParser#getEndElement()
         */
        @Override
        protected String getEndElement() {
            return ELEMENT_TAG;
        }
    }
}

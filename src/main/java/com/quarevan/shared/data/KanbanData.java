/*
 * Holds the layout of a Kanban board: a grouping attribute, size settings and an ordered list of
 * columns, each with an optional header, footer, body template and display condition. Each class
 * converts itself three ways: to an openadaptor SimpleDataObject under a lazily built static
 * SDOType, back from such an object, and to an XML string. deepCopy chains the first two
 * conversions. The nested XMLParser classes rebuild the same objects from XML: the board parser
 * hands each kanban_column element to a column parser, which in turn hands data_template to
 * DataTemplate's parser. The board's toXML calls each column's toXML, passing down its attribute
 * name and both helpers.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Describes data layout for a Kanban UI element.
 * This also consists from Kanban columns.
 */
public class KanbanData implements Serializable {

    /**
     * Name of the attribute the board groups by; toXML passes it to every column's toXML, where it
     * reaches encodeKanbanQueryString together with that column's value.
     */
    public String                 m_attrName;
    /**
     * Only stored, copied and written as the index_attr_name XML attribute; no other logic in this
     * class reads it.
     */
    public String                 m_indexAttrName;
    public String                 m_procName;
    /**
     * Width and height are kept as strings, so they are copied and written verbatim; a null value
     * omits the matching XML attribute.
     */
    public String                 m_colWidth;
    public String                 m_colHeight;
    /**
     * Null and empty both mean no columns: asDataObject stores null for either, so after deepCopy
     * or initialiseFromDataObject an empty list comes back as null. Column order is kept through
     * every conversion.
     */
    public Vector<KanbanColumn>   m_columns;

    /**
     * Keys of the data-object attributes; initType, asDataObject and initialiseFromDataObject must
     * use the same key for a field, or that value is lost on copy.
     */
    private static final String ATTR_ATTR_NAME              = "KDAttr";
    private static final String ATTR_IDX_ATTR_NAME          = "KDIA";
    private static final String ATTR_PROC_NAME              = "KDProc";
    private static final String ATTR_COL_WIDTH              = "KDCW";
    private static final String ATTR_COL_HEIGHT             = "KDCH";
    private static final String ATTR_COLUMNS                = "KDC";

    /**
     * Shared by all instances and built by the first constructor call; getSDOType returns null
     * until an instance has been created.
     */
    private static SDOType       s_type = null;

    /**
     * Constructor
     */
    public KanbanData() {
        // Creating the type here means later asDataObject calls find it ready.
        if(s_type == null) initType();
    }

    /**
     * Make a copy
     * @return  Deep copy of self
     */
    public KanbanData deepCopy() {
        KanbanData copy = new KanbanData();
        // Copies by round-tripping through a data object rather than field by field, so a field
        // left out of asDataObject or initialiseFromDataObject is also dropped from the copy;
        // columns are rebuilt as new KanbanColumn objects.
        copy.initialiseFromDataObject(asDataObject());
        return copy;
    }

    /**
     * Get as data object.
     * @return  Created data object
     */
    public DataObject asDataObject() {

        DataObject dob = new SimpleDataObject(s_type);

        try {
            dob.setAttributeValue(ATTR_ATTR_NAME,m_attrName);
            dob.setAttributeValue(ATTR_IDX_ATTR_NAME, m_indexAttrName);
            dob.setAttributeValue(ATTR_PROC_NAME, m_procName);
            dob.setAttributeValue(ATTR_COL_WIDTH, m_colWidth);
            dob.setAttributeValue(ATTR_COL_HEIGHT, m_colHeight);

            // An empty list is stored as null, not as a zero-length array.
            if(m_columns == null || m_columns.size() == 0)
                dob.setAttributeValue(ATTR_COLUMNS, null);
            else {

                int          sz = m_columns.size();
                // Each column becomes its own nested data object typed by KanbanColumn's SDOType;
                // for example, three columns give a three-element array in list order.
                DataObject[] d  = new DataObject[sz];
                for(int i = 0;i < sz;i++) {
                    KanbanColumn c = m_columns.get(i);
                    d[i] = c.asDataObject();
                }
                dob.setAttributeValue(ATTR_COLUMNS, d);
            }
        }
        catch(Exception e) {
            // never happens
        }

        return dob;
    }

    /**
     * Initialise self form the provided data object
     * @param dob   Data object to initialise from
     */
    public void initialiseFromDataObject(DataObject dob) {

        // Each field is read in its own try block, so a failure on one key leaves that field
        // unchanged while the others still load.
        try {
            m_attrName = (String)dob.getAttributeValue(ATTR_ATTR_NAME);
        }
        catch(Exception e) {
            // never happens
        }
        try {
            m_indexAttrName = (String)dob.getAttributeValue(ATTR_IDX_ATTR_NAME);
        }
        catch(Exception e) {
            // never happens
        }
        try {
            m_procName = (String)dob.getAttributeValue(ATTR_PROC_NAME);
        }
        catch(Exception e) {
            // never happens
        }
        try {
            m_colWidth = (String)dob.getAttributeValue(ATTR_COL_WIDTH);
        }
        catch(Exception e) {
            // never happens
        }
        try {
            m_colHeight = (String)dob.getAttributeValue(ATTR_COL_HEIGHT);
        }
        catch(Exception e) {
            // never happens
        }
        try {
            DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_COLUMNS);
            // A null or zero-length array sets m_columns to null, replacing any columns held
            // before.
            if(d == null || d.length == 0)
                m_columns = null;
            else {

                // Presized to the array length; each entry becomes a fresh KanbanColumn.
                m_columns = new Vector<>(d.length);
                for(int i = 0;i < d.length;i++) {

                    KanbanColumn c = new KanbanColumn();
                    c.initialiseFromDataObject(d[i]);
                    m_columns.add(c);
                }
            }
        }
        catch(Exception e) {
            // never happens
        }
    }

    /**
     * Converts self to an XML string.
     * @param ident             Desired identation step
     * @param helper            references XML helper
     * @param templateEncoder   Encoder for preparing Kanban boxes
     *                          and templates for XML export.
     * @return                  Self as XML string
     */
    public String toXML(int ident,IXMLHelper helper,IKanbanColumnXMLHelper templateEncoder) {

        StringBuffer buffer = new StringBuffer();

        // The opening tag carries only the non-null fields. For example, attr_name Status and
        // col_width 200 with the rest null give <kanban_data attr_name="Status" col_width="200">.
        Utils.identLine(ident, buffer);
        buffer.append('<');
        buffer.append(XMLParser.ELEMENT_TAG);
        if(m_attrName != null) {
            buffer.append(" attr_name=\"");
            buffer.append(m_attrName);
            buffer.append('\"');
        }
        if(m_indexAttrName != null) {
            buffer.append(" index_attr_name=\"");
            buffer.append(m_indexAttrName);
            buffer.append('\"');
        }
        if(m_procName != null) {
            buffer.append(" proc_name=\"");
            buffer.append(m_procName);
            buffer.append('\"');
        }
        if(m_colWidth != null) {
            buffer.append(" col_width=\"");
            buffer.append(m_colWidth);
            buffer.append('\"');
        }
        if(m_colHeight != null) {
            buffer.append(" col_height=\"");
            buffer.append(m_colHeight);
            buffer.append('\"');
        }
        buffer.append(">\r\n");

        if(m_columns != null) {
            for(KanbanColumn c : m_columns) {

                // A column with a condition is skipped only when a helper is given, the output is
                // not for export and the helper evaluates the condition to false; with no helper,
                // or for export, every column is written.
                if(c.m_condition != null &&
                        helper != null &&
                        !helper.forExport() &&
                        !helper.evaluateCondition(c.m_condition)) continue;

                // The board's attribute name goes to each column so that the column can build its
                // query string.
                buffer.append(c.toXML(m_attrName,ident,helper,templateEncoder));
            }
        }

        // The closing tag uses the same indentation as the opening one; columns are written with
        // the same ident value.
        Utils.identLine(ident,buffer);
        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">\r\n");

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

        s_type = new SDOType("KanbanData");
        try {
            s_type.addAttribute(ATTR_ATTR_NAME,SDOType.STRING);
            s_type.addAttribute(ATTR_IDX_ATTR_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_PROC_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_COL_WIDTH,SDOType.STRING);
            s_type.addAttribute(ATTR_COL_HEIGHT, SDOType.STRING);
            // Calling new KanbanColumn() first initialises KanbanColumn's own static type, so the
            // columns attribute receives a ready type.
            s_type.addAttribute(ATTR_COLUMNS,new KanbanColumn().getSDOType());
        }
        catch(Exception e) {
            // never happens
        }
    }

    /**
     * Parser for parsing Kanban data descriptor from XML.
     */
    public static class XMLParser extends AbstractXMLParser {

        /**
         * Written in both the opening and closing tags by toXML and returned by getEndElement.
         */
        public static final String ELEMENT_TAG = "kanban_data";

        /**
         * Filled in place while parsing; callers read the finished board from this field.
         */
        public KanbanData m_kd = new KanbanData();

        /**
         * @see AbstractXMLParser#startElement(org.xml.sax.Attributes)
         */
        @Override
        public int startElement(Attributes attrs) throws SAXException {

            // SAX getValue returns null for a missing attribute, so absent attributes leave the
            // field null and toXML omits them again.
            m_kd.m_attrName         = attrs.getValue("attr_name");
            m_kd.m_indexAttrName    = attrs.getValue("index_attr_name");
            m_kd.m_procName         = attrs.getValue("proc_name");
            m_kd.m_colWidth         = attrs.getValue("col_width");
            m_kd.m_colHeight        = attrs.getValue("col_height");

            return IXMLParser.CONTINUE_REQUEST;
        }

        /**
         * @see AbstractXMLParser#createSubParser(java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        protected IXMLParser createSubParser(String qName, Attributes attrs) {

            // The tag match ignores case; any other child element gets no sub-parser.
            if(qName.equalsIgnoreCase("kanban_column"))
                return new KanbanColumn.XMLParser();
            return null;
        }

        /**
         * @see AbstractXMLParser#handleEndChild()
         */
        @Override
        protected void handleEndChild() {

            if(m_subParser instanceof KanbanColumn.XMLParser) {
                // The list is created only when the first column arrives, so a board without
                // column elements keeps m_columns null, as the data-object path does.
                if(m_kd.m_columns == null)
                    m_kd.m_columns = new Vector<>();
                // Each finished column is appended to the end of the list.
                m_kd.m_columns.add(((KanbanColumn.XMLParser)m_subParser).m_column);
            }
        }

        /**
         * @see AbstractXMLParser#getEndElement()
         */
        @Override
        protected String getEndElement() {
            return ELEMENT_TAG;
        }
    }

    /**
     * Descriptor of a Kanban column.
     * This also consist from Kanban boxes.
     */
    public static class KanbanColumn implements Serializable {

        /**
         * Value of the board's attribute that this column stands for; it is encoded through the
         * helper when written and passed, with the board's attribute name, to the query-string
         * encoder.
         */
        public String        m_attrValue;
        public String        m_header;
        public String        m_footer;
        /**
         * Stored in the data object as a one-element array; only the first element is read back.
         */
        public DataTemplate  m_bodyTemplate;
        /**
         * Expression that KanbanData.toXML checks through the helper to decide whether this column
         * is written at all.
         */
        public String        m_condition;
        public String        m_containerStyle;
        public String        m_containerClass;
        public String        m_connectsWith;
        /**
         * Margins default to 0 and are always written to XML, even when they are 0.
         */
        public int           m_marginLeft     = 0;
        public int           m_marginRight    = 0;

        /**
         * Data-object keys; each must match between initType, asDataObject and
         * initialiseFromDataObject.
         */
        private static final String ATTR_VALUE           = "KCVal";
        private static final String ATTR_HEADER          = "KCH";
        private static final String ATTR_FOOTER          = "KCF";
        private static final String ATTR_BODY            = "KCB";
        private static final String ATTR_CONT_STYLE      = "KCSt";
        private static final String ATTR_CONT_CLASS      = "KCCl";
        private static final String ATTR_CONNECTS        = "KCCon";
        private static final String ATTR_MARGIN_L        = "KCML";
        private static final String ATTR_MARGIN_R        = "KCMR";
        private static final String ATTR_CONDITION       = "KCCND";

        /**
         * Separate from KanbanData's type. It is set by the first KanbanColumn constructor, which
         * KanbanData.initType also triggers.
         */
        private static SDOType       s_type = null;

        /**
         * Constructor
         */
        public KanbanColumn() {
            if(s_type == null) initType();
        }

        /**
         * Make a copy
         * @return  Deep copy of self
         */
        public KanbanColumn deepCopy() {

            KanbanColumn copy = new KanbanColumn();
            // The same round trip as the board; the body template is rebuilt through
            // DataTemplate.fromDataObject.
            copy.initialiseFromDataObject(asDataObject());
            return copy;
        }

        /**
         * Get as data object.
         * @return  Created data object
         */
        public DataObject asDataObject() {

            DataObject dob = new SimpleDataObject(s_type);

            try {
                dob.setAttributeValue(ATTR_VALUE,m_attrValue);
                dob.setAttributeValue(ATTR_HEADER,m_header);
                dob.setAttributeValue(ATTR_FOOTER,m_footer);
                dob.setAttributeValue(ATTR_CONT_STYLE,m_containerStyle);
                dob.setAttributeValue(ATTR_CONT_CLASS,m_containerClass);
                dob.setAttributeValue(ATTR_CONNECTS,m_connectsWith);
                dob.setAttributeValue(ATTR_CONDITION,m_condition);
                // Margins are boxed to fit the INT32 attributes declared in initType.
                dob.setAttributeValue(ATTR_MARGIN_L,new Integer(m_marginLeft));
                dob.setAttributeValue(ATTR_MARGIN_R,new Integer(m_marginRight));

                if(m_bodyTemplate == null)
                    dob.setAttributeValue(ATTR_BODY,null);
                else {

                    // The template is wrapped in a one-element array to match the nested
                    // DataTemplate type declared in initType.
                    DataObject[] d = new DataObject[]{m_bodyTemplate.asDataObject()};
                    dob.setAttributeValue(ATTR_BODY,d);
                }
            }
            catch(Exception e) {
                // never happens
            }

            return dob;
        }

        /**
         * Initialise self form the provided data object
         * @param dob   Data object to initialise from
         */
        public void initialiseFromDataObject(DataObject dob) {

            try {
                m_attrValue = (String)dob.getAttributeValue(ATTR_VALUE);
            }
            catch(Exception e) {
                // never happens
            }
            try {

                DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_BODY);
                // The template is set only when an entry exists; otherwise m_bodyTemplate keeps
                // what it held before, which is null for a new column.
                if(d != null && d.length > 0) {

                    m_bodyTemplate = new DataTemplate();
                    m_bodyTemplate.fromDataObject(d[0]);
                }
            }
            catch(Exception e) {
                // never happens
            }

            try {
                m_header = (String)dob.getAttributeValue(ATTR_HEADER);
            }
            catch(Exception e) {
                // never happens
            }
            try {
                m_footer = (String)dob.getAttributeValue(ATTR_FOOTER);
            }
            catch(Exception e) {
                // never happens
            }
            try {
                m_connectsWith = (String)dob.getAttributeValue(ATTR_CONNECTS);
            }
            catch(Exception e) {
                // never happens
            }
            try {
                m_containerClass = (String)dob.getAttributeValue(ATTR_CONT_CLASS);
            }
            catch(Exception e) {
                // never happens
            }
            try {
                m_containerStyle = (String)dob.getAttributeValue(ATTR_CONT_STYLE);
            }
            catch(Exception e) {
                // never happens
            }
            try {
                m_condition = (String)dob.getAttributeValue(ATTR_CONDITION);
            }
            catch(Exception e) {
                // never happens
            }
            try {

                Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_L);
                // A missing margin reads as 0, matching the field default.
                m_marginLeft = (m == null)?0:m.intValue();
            }
            catch(Exception e) {
                // never happens
            }
            try {

                Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_R);
                m_marginRight = (m == null)?0:m.intValue();
            }
            catch(Exception e) {
                // never happens
            }
        }

        /**
         * Converts self to an XML string.
         * @param attrName          Name of the attribute for which
         *                          the Kanban column is created.
         * @param ident             Desired identation step
         * @param helper            references XML helper
         * @param kanbanHelper      Encoder for preparing Kanban boxes
         *                          and templates for XML export.
         * @return                  Self as XML string
         */
        public String toXML(String attrName,int ident,IXMLHelper helper,IKanbanColumnXMLHelper kanbanHelper) {

            StringBuffer buffer = new StringBuffer();

            Utils.identLine(ident,buffer);
            buffer.append('<');
            buffer.append("kanban_column");

            // A local copy lets the helper-encoded value serve both in attr_value and in the query
            // string below, while the field itself stays unencoded.
            String attrValue = m_attrValue;
            if(attrValue != null) {

                // With a helper the value goes through encodeStringWithTags; without one it is
                // appended unchanged.
                if(helper != null)
                    attrValue = helper.encodeStringWithTags(attrValue);
                buffer.append(" attr_value=\"");
                buffer.append(attrValue);
                buffer.append('\"');
            }
            if(m_connectsWith != null) {
                buffer.append(" connects_with=\"");
                buffer.append(ParserUtils.toXMLString(m_connectsWith));
                buffer.append('\"');
            }
            if(m_containerClass != null) {
                buffer.append(" container_class=\"");
                buffer.append(ParserUtils.toXMLString(m_containerClass));
                buffer.append('\"');
            }
            if(m_containerStyle != null) {
                buffer.append(" container_style=\"");
                buffer.append(ParserUtils.toXMLString(m_containerStyle));
                buffer.append('\"');
            }

            // Margins are written unconditionally, for example margin_left="0" for a default
            // column, so parsing always sets both.
            buffer.append(" margin_left=\"");
            buffer.append(m_marginLeft);
            buffer.append('\"');
            buffer.append(" margin_right=\"");
            buffer.append(m_marginRight);
            buffer.append('\"');

            if(m_condition != null) {
                buffer.append(" condition=\"");
                buffer.append(ParserUtils.toXMLString(m_condition));
                buffer.append('\"');
            }

            buffer.append(">\r\n");

            // The query string is added only for non-export output with both helpers present and a
            // non-null value, and it uses the encoded value.
            if(attrValue != null &&
                    helper != null &&
                    !helper.forExport() &&
                    kanbanHelper != null)
                kanbanHelper.encodeKanbanQueryString(attrName,attrValue,buffer);

            if(m_bodyTemplate != null) {

                // For non-export output with a column helper, that helper writes the template;
                // otherwise, including for export, the template writes its own XML at this
                // indentation.
                if(helper != null &&
                        !helper.forExport() &&
                        kanbanHelper != null)
                    kanbanHelper.encodeDataTemplate(m_bodyTemplate,buffer);

                else
                    buffer.append(m_bodyTemplate.toXML(ident));
            }

            if(m_header != null) {

                buffer.append("<header>");
                // For display, the header is first resolved with helper.getString and then encoded
                // with tags; for export or without a helper, the raw text is escaped, so export
                // keeps the unresolved text.
                if(helper != null && !helper.forExport()) {

                    String s = helper.getString(null,m_header);
                    buffer.append(helper.encodeStringWithTags(s));
                }
                else
                    buffer.append(ParserUtils.toXMLString(m_header));
                buffer.append("</header>\r\n");
            }
            if(m_footer != null) {

                // The footer follows the same rule as the header.
                buffer.append("<footer>");
                if(helper != null && !helper.forExport()) {

                    String s = helper.getString(null,m_footer);
                    buffer.append(helper.encodeStringWithTags(s));
                }
                else
                    buffer.append(ParserUtils.toXMLString(m_footer));
                buffer.append("</footer>\r\n");
            }

            Utils.identLine(ident,buffer);
            buffer.append("</kanban_column>\r\n");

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

            s_type = new SDOType("KanbanColumn");
            try {
                s_type.addAttribute(ATTR_VALUE,SDOType.STRING);
                // Constructing a DataTemplate sets up its type before it is used as the nested
                // body type.
                s_type.addAttribute(ATTR_BODY,new DataTemplate().getSDOType());
                s_type.addAttribute(ATTR_HEADER,SDOType.STRING);
                s_type.addAttribute(ATTR_FOOTER,SDOType.STRING);
                s_type.addAttribute(ATTR_CONNECTS,SDOType.STRING);
                s_type.addAttribute(ATTR_CONT_CLASS,SDOType.STRING);
                s_type.addAttribute(ATTR_CONT_STYLE,SDOType.STRING);
                s_type.addAttribute(ATTR_CONDITION,SDOType.STRING);
                s_type.addAttribute(ATTR_MARGIN_L,SDOType.INT32);
                s_type.addAttribute(ATTR_MARGIN_R,SDOType.INT32);
            }
            catch(Exception e) {
                // never happens
            }
        }

        /**
         * Parser for parsing Kanban column descriptors.
         */
        public static class XMLParser extends AbstractXMLParser {

            /**
             * Filled in place by startElement, the template sub-parser and the header and footer
             * text.
             */
            public KanbanColumn     m_column = new KanbanColumn();

            /**
             * @see AbstractXMLParser#startElement(org.xml.sax.Attributes)
             */
            @Override
            public int startElement(Attributes attrs) throws SAXException {

                m_column.m_attrValue      = attrs.getValue("attr_value");
                m_column.m_connectsWith   = attrs.getValue("connects_with");
                m_column.m_containerClass = attrs.getValue("container_class");
                m_column.m_containerStyle = attrs.getValue("container_style");
                m_column.m_condition      = attrs.getValue("condition");

                // Integer.parseInt throws NumberFormatException on a non-numeric margin, which
                // propagates out of startElement; a missing attribute keeps 0.
                String s  = attrs.getValue("margin_left");
                if(s != null)
                    m_column.m_marginLeft = Integer.parseInt(s);

                s  = attrs.getValue("margin_right");
                if(s != null)
                    m_column.m_marginRight = Integer.parseInt(s);

                return IXMLParser.CONTINUE_REQUEST;
            }

            /**
             * @see AbstractXMLParser#createSubParser(java.lang.String, org.xml.sax.Attributes)
             */
            @Override
            protected IXMLParser createSubParser(String qName, Attributes attrs) {

                // Case is ignored; only data_template gets a sub-parser.
                if(qName.equalsIgnoreCase("data_template"))
                    return new DataTemplate.XMLParser();
                return null;
            }

            /**
             * @see AbstractXMLParser#handleEndChild()
             */
            @Override
            protected void handleEndChild() {

                // A later data_template replaces an earlier one, so the last template wins.
                if(m_subParser instanceof DataTemplate.XMLParser)
                    m_column.m_bodyTemplate = ((DataTemplate.XMLParser)m_subParser).m_template;
            }

            /**
             * @see AbstractXMLParser#supportsCharBuffer(java.lang.String)
             */
            @Override
            protected boolean supportsCharBuffer(String qName) {

                // Only header and footer collect text; other elements get none.
                if(!qName.equalsIgnoreCase("header") &&
                   !qName.equalsIgnoreCase("footer")) return false;
                return true;
            }

            /**
             * @see AbstractXMLParser#handleCharBuffer(java.lang.String)
             */
            @Override
            protected void handleCharBuffer(String qName) throws Exception {

                // Text goes to the header or footer by tag, ignoring case, and is stored as
                // collected.
                if(qName.equalsIgnoreCase("header"))
                    m_column.m_header = m_charBuffer.toString();

                else if(qName.equalsIgnoreCase("footer"))
                    m_column.m_footer = m_charBuffer.toString();
            }

            /**
             * @see AbstractXMLParser#getEndElement()
             */
            @Override
            protected String getEndElement() {
                // Must match the tag that toXML writes and the name KanbanData's parser looks for.
                return "kanban_column";
            }
        }
    }
}

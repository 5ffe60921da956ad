/*
 * Holds a tour: a title, an optional offset, an applicability condition and an ordered list of
 * TourElements, each with an id, description, screen position and subtour flag. Both classes
 * convert to and from openadaptor DataObjects using short attribute names and static SDO types
 * that are built lazily by the first constructor call. Both also write XML. Each has a nested
 * XMLParser that rebuilds it from SAX events. The tour parser hands each tour_element child to a
 * TourElement.XMLParser and appends the finished element in document order.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationSaveable;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents a runtime Tour
 */
public class Tour implements IConfigurationSaveable, Serializable {
    public static class TourElement implements Serializable {
        private String m_id;

        private int m_position;

        private String m_description;

        private boolean m_includeSubTour;

        /**
         * Shared by all elements and built once, by the first constructor call that finds it null.
         */
        private static SDOType s_elemType;

        /**
         * These short names are the keys in the stored data objects, so renaming one stops older
         * data from loading.
         */
        private static final String ATTR_ID = "ID";

        private static final String ATTR_DESCR = "D";

        private static final String ATTR_POSITION = "P";

        private static final String ATTR_SUBTOUR = "ST";

        public final static int POSITION_TOP = 0;

        public final static int POSITION_BOTTOM = 1;

        public final static int POSITION_LEFT = 2;

        public final static int POSITION_RIGHT = 3;

        /**
         * Creating the first instance builds the shared element type, which asDataObject and
         * getSDOType need.
         */
        public TourElement() {
            if (s_elemType == null) {
                initElemType();
            }
        }

        public String getId() {
            return m_id;
        }

        public void setId(String id) {
            m_id = id;
        }

        public int getPosition() {
            return m_position;
        }

        public void setPosition(int pos) {
            m_position = pos;
        }

        public String getDescription() {
            return m_description;
        }

        public void setDescription(String s) {
            m_description = s;
        }

        public boolean includeSubtour() {
            return m_includeSubTour;
        }

        public void setIncludeSubtour(boolean v) {
            m_includeSubTour = v;
        }

        public DataObject asDataObject() {
            SimpleDataObject dob = new SimpleDataObject(s_elemType);
            try {
                dob.setAttributeValue(ATTR_ID, m_id);
                dob.setAttributeValue(ATTR_DESCR, m_description);
                // Boxed as Integer to match the INT32 type declared in initElemType.
                dob.setAttributeValue(ATTR_POSITION, new Integer(m_position));
                dob.setAttributeValue(ATTR_SUBTOUR, new Boolean(
                        m_includeSubTour));
            } catch (InvalidParameterException ipe) {
            }
            return dob;
        }

        /**
         * The id is the only required field: any failure reading it becomes a DataObjectException.
         * Description, position and subtour fall back to null, POSITION_LEFT and false when
         * missing or of the wrong type.
         */
        public void initialiseFromDataObject(DataObject dob)
                throws DataObjectException {
            try {
                m_id = (String) dob.getAttributeValue(ATTR_ID);
            } catch (Exception e) {
                throw new DataObjectException(
                        "ID of the tour element is not defined");
            }
            try {
                m_description = (String) dob.getAttributeValue(ATTR_DESCR);
            } catch (Exception e) {
                m_description = null;
            }

            try {
                Integer i = (Integer) dob.getAttributeValue(ATTR_POSITION);
                m_position = i == null ? POSITION_LEFT : i.intValue();
            } catch (Exception e) {
                m_position = POSITION_LEFT;
            }

            try {
                Boolean i = (Boolean) dob.getAttributeValue(ATTR_SUBTOUR);
                m_includeSubTour = i == null ? false : i.booleanValue();
            } catch (Exception e) {
                m_includeSubTour = false;
            }
        }

        public DOType getSDOType() {
            return s_elemType;
        }

        /**
         * Always writes the position word and the id. The subtour attribute is written only when
         * true, and the description becomes the element text. For example, position 0 with id "a"
         * gives an opening tag with position="top" id="a". The closing tag ends with " \r\n".
         */
        public String toXML(int ident) {
            StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<");
            buffer.append(XMLParser.ELEMENT_TAG);
            buffer.append(" position=\"").append(positionToXML()).append("\"");
            buffer.append(" id=\"");
            buffer.append(ParserUtils.toXMLString(m_id));
            buffer.append("\"");
            if (m_includeSubTour)
                buffer.append(" subtour=\"true\"");
            buffer.append(">");
            if (m_description != null)
                buffer.append(ParserUtils.toXMLString(m_description));
            Utils.identLine(ident, buffer);
            buffer.append("</").append(XMLParser.ELEMENT_TAG);
            buffer.append("> \r\n");
            return buffer.toString();
        }

        /**
         * Any value outside the four constants is written as "left".
         */
        private String positionToXML() {
            if (m_position == POSITION_BOTTOM)
                return "bottom";
            if (m_position == POSITION_TOP)
                return "top";
            if (m_position == POSITION_RIGHT)
                return "right";
            return "left";
        }

        /**
         * Inverse of positionToXML, ignoring case; unknown text gives POSITION_LEFT, so all four
         * words round-trip.
         */
        private static int toPosition(String xml) {
            if (xml.equalsIgnoreCase("bottom"))
                return POSITION_BOTTOM;
            if (xml.equalsIgnoreCase("top"))
                return POSITION_TOP;
            if (xml.equalsIgnoreCase("right"))
                return POSITION_RIGHT;
            return POSITION_LEFT;
        }

        private void initElemType() {
            s_elemType = new SDOType("TourElement");
            try {
                s_elemType.addAttribute(ATTR_ID, SDOType.STRING);
                s_elemType.addAttribute(ATTR_DESCR, SDOType.STRING);
                s_elemType.addAttribute(ATTR_POSITION, SDOType.INT32);
                s_elemType.addAttribute(ATTR_SUBTOUR, SDOType.BOOLEAN);
            } catch (Exception e) {

            }
        }

        public static class XMLParser extends AbstractXMLParser {
            public TourElement m_element = new TourElement();

            public static final String ELEMENT_TAG = "tour_element";

            /**
             * If the position attribute is absent, the element keeps its default int of 0, which
             * is POSITION_TOP; the data-object path defaults to POSITION_LEFT instead. Only a
             * case-insensitive "true" sets the subtour flag.
             */
            public int startElement(Attributes attrs) throws SAXException {
                String s = attrs.getValue("position");
                if (s != null) {
                    m_element.m_position = toPosition(s);
                }
                m_element.m_id = attrs.getValue("id");
                s = attrs.getValue("subtour");
                if (s != null && s.equalsIgnoreCase("true"))
                    m_element.m_includeSubTour = true;
                return IXMLParser.CONTINUE_REQUEST;
            }

            protected String getEndElement() {
                return ELEMENT_TAG;
            }

            protected boolean supportsCharBuffer(String qName) {
                return true;
            }

            protected void handleCharBuffer(String qName) throws Exception {
                // The collected character text becomes the description.
                m_element.m_description = m_charBuffer.toString();
            }
        }
    }

    private String m_title;

    /**
     * Null stands for no elements; the data-object and XML readers never leave an empty vector
     * here.
     */
    private Vector m_tourElements;

    /**
     * -1 means no offset; toXML writes the offset only when it is zero or more.
     */
    private int m_offset = -1;

    private String m_condition;

    private static SDOType s_type;

    private static final String ATTR_TITLE = "TT";

    private static final String ATTR_ELEMENTS = "EL";

    private static final String ATTR_OFFSET = "OF";

    private static final String ATTR_CONDITION = "CD";

    public Tour() {
        super();
        if (s_type == null) {
            initType();
        }
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public Vector getElements() {
        return m_tourElements;
    }

    public void setElements(Vector elements) {
        m_tourElements = elements;
    }

    public int getOffset() {
        return m_offset;
    }

    public void setOffset(int v) {
        m_offset = v;
    }

    /**
     * Returns condition of applicability
     */
    public String getApplicabilityCondition() {
        return m_condition;
    }

    /**
     * Sets condition of applicability
     */
    public void setApplicabilityCondition(String c) {
        m_condition = c;
    }

    /**
     * Every entry in m_tourElements must be a TourElement. A null list is stored as a null
     * attribute, and any InvalidParameterException is swallowed, returning whatever was set so
     * far.
     */
    public DataObject asDataObject(VersionInfo productVersion) {
        SimpleDataObject dob = new SimpleDataObject(s_type);
        try {
            dob.setAttributeValue(ATTR_TITLE, m_title);
            dob.setAttributeValue(ATTR_OFFSET, new Integer(m_offset));
            dob.setAttributeValue(ATTR_CONDITION, m_condition);
            if (m_tourElements != null) {
                int sz = m_tourElements.size();
                DataObject[] dobs = new DataObject[sz];
                for (int i = 0; i < sz; i++) {
                    TourElement el = (TourElement) m_tourElements.get(i);
                    dobs[i] = el.asDataObject();
                }
                dob.setAttributeValue(ATTR_ELEMENTS, dobs);
            } else {
                dob.setAttributeValue(ATTR_ELEMENTS, null);
            }

        } catch (InvalidParameterException ipe) {
        }
        return dob;
    }

    /**
     * Title, offset and condition are set before the elements are read. A DataObjectException from
     * an element, such as a missing id, is not caught here and propagates, leaving those earlier
     * fields already updated.
     */
    public void initialiseFromDataObject(DataObject dob,
            VersionInfo productVersion) throws DataObjectException {
        try {
            m_title = (String) dob.getAttributeValue(ATTR_TITLE);
        } catch (Exception e) {
            m_title = null;
        }

        try {
            Integer i = (Integer) dob.getAttributeValue(ATTR_OFFSET);
            m_offset = i == null ? -1 : i.intValue();
        } catch (Exception e) {
            m_offset = -1;
        }

        try {
            m_condition = (String) dob.getAttributeValue(ATTR_CONDITION);
        } catch (Exception e) {
            m_condition = null;
        }

        try {
            DataObject[] dobs = (DataObject[]) dob
                    .getAttributeValue(ATTR_ELEMENTS);
            // An empty array is treated like a missing one, so an empty element list comes back as
            // null.
            if (dobs != null && dobs.length > 0) {
                m_tourElements = new Vector(dobs.length);
                for (int i = 0; i < dobs.length; i++) {
                    TourElement te = new TourElement();
                    te.initialiseFromDataObject(dobs[i]);
                    m_tourElements.add(te);
                }
            } else {
                m_tourElements = null;
            }
        } catch (InvalidParameterException ipe) {
            m_tourElements = null;
        }
    }

    public DOType getSDOType() {
        return s_type;
    }

    /**
     * Escapes the title and condition, but writes the offset as a plain number. Each element is
     * written two more than ident and followed by CRLF after its own trailing line break.
     */
    public String toXML(int ident) {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
        if (m_title != null) {
            buffer.append(" title=\"");
            buffer.append(ParserUtils.toXMLString(m_title));
            buffer.append("\"");
        }
        if (m_offset >= 0) {
            buffer.append(" offset=\"");
            buffer.append(m_offset);
            buffer.append("\"");
        }
        if (m_condition != null) {
            buffer.append(" condition=\"");
            buffer.append(ParserUtils.toXMLString(m_condition));
            buffer.append("\"");
        }
        buffer.append("> \r\n");
        if (m_tourElements != null) {
            for (Iterator iter = m_tourElements.iterator(); iter.hasNext();) {
                TourElement te = (TourElement) iter.next();
                buffer.append(te.toXML(ident + 2));
                buffer.append("\r\n");
            }
        }
        Utils.identLine(ident, buffer);
        buffer.append("</").append(XMLParser.ELEMENT_TAG);
        buffer.append(">");
        return buffer.toString();
    }

    private void initType() {
        s_type = new SDOType("Tour");
        try {
            s_type.addAttribute(ATTR_TITLE, SDOType.STRING);
            // Constructing a TourElement here also builds the shared element type, so it exists
            // before being used as the type of the elements attribute.
            s_type.addAttribute(ATTR_ELEMENTS, new TourElement().getSDOType());
            s_type.addAttribute(ATTR_OFFSET, SDOType.INT32);
            s_type.addAttribute(ATTR_CONDITION, SDOType.STRING);
        } catch (Exception e) {
        }
    }

    public static class XMLParser extends AbstractXMLParser {
        public static final String ELEMENT_TAG = "tour";

        public Tour m_tour = new Tour();

        public XMLParser() {
            // Elements stay null until the first tour_element child finishes, matching the
            // data-object reader's null-for-empty rule.
            m_tour.m_tourElements = null;
        }

        public int startElement(Attributes attrs) throws SAXException {
            m_tour.m_title = attrs.getValue("title");
            m_tour.m_condition = attrs.getValue("condition");
            String s;
            if ((s = attrs.getValue("offset")) != null) {
                // A non-numeric offset makes Integer.parseInt throw NumberFormatException out of
                // startElement.
                m_tour.m_offset = Integer.parseInt(s);
            }
            return IXMLParser.CONTINUE_REQUEST;
        }

        protected IXMLParser createSubParser(String qName, Attributes attrs) {
            // The tag is matched ignoring case; any other child gets no sub-parser.
            if (qName.equalsIgnoreCase("tour_element"))
                return new TourElement.XMLParser();
            return null;
        }

        protected String getEndElement() {
            return ELEMENT_TAG;
        }

        protected void handleEndChild() {
            // Runs when a child closes; only finished tour-element parsers are appended, and the
            // vector is created on the first one.
            if (m_subParser instanceof TourElement.XMLParser) {
                if (m_tour.m_tourElements == null) {
                    m_tour.m_tourElements = new Vector();
                }
                m_tour.m_tourElements
                        .add(((TourElement.XMLParser) m_subParser).m_element);
            }
        }

    }

}

/*
 * Holds the settings for a panel's header (caption text, icon image, optional custom header markup
 * and a set of display flags) and moves them between three forms: an openadaptor DataObject keyed
 * by short attribute codes, XML text built by toXML, and a PanelHeader rebuilt by the nested SAX
 * XMLParser. All instances share one SDOType, built on first construction under a class lock. The
 * flags default to false except collapsible and the two show-in-default-header flags, which
 * default to true. toXML writes a flag only when it differs from its default, and both readers
 * restore the default whenever a value is absent.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PanelHeader implements Serializable {
    private String m_caption;

    private boolean m_noCaption;

    private boolean m_mobileStyle;

    private boolean m_captionInToolbar;

    /**
     * Defaults to true, so toXML writes show_caption_in_default only as "false" and the parser
     * only ever clears it.
     */
    private boolean m_showCaptionInDefaultHeader = true;

    private String m_customHeader;

    private String m_imageName;

    private boolean m_noIcon;

    private boolean m_showIconInDefaultHeader = true;

    /**
     * Defaults to true; like the two show flags, it is written to XML only when false.
     */
    private boolean m_collapsible = true;

    private boolean m_collapsed;

    /**
     * Volatile so that a thread seeing it non-null also sees the attributes initType added before
     * assigning it; the constructors read it without a lock and call initType only while it is
     * still null.
     */
    private static volatile SDOType s_type = null;

    /**
     * These codes are the attribute names in the shared SDOType; initType, asDataObject and
     * initialiseFromDataObject must use the same set, or a value written under one code is not
     * found when read back under another.
     */
    private static final String ATTR_CAPTION = "CP";

    private static final String ATTR_NO_CAPTION = "NC";

    private static final String ATTR_MOBILE_STYLE = "MS";

    private static final String ATTR_CAPTION_IN_TB = "CITB";

    private static final String ATTR_CUSTOM_HEADER = "CH";

    private static final String ATTR_IMAGE_NAME = "IN";

    private static final String ATTR_NO_ICON = "NI";

    private static final String ATTR_COLLAPSIBLE = "CO";

    private static final String ATTR_COLLAPSED = "CPS";

    private static final String ATTR_SHOW_CAPTION_DH = "SCDH";

    private static final String ATTR_SHOW_ICON_DH = "SIDH";

    public PanelHeader() {
        if (s_type == null)
            initType();
    }

    /**
     * Leaves every flag at its field default, so a header built here is collapsible and shows both
     * caption and icon in the default header.
     */
    public PanelHeader(String caption, boolean noCaption, String imageName) {
        m_caption = caption;
        m_noCaption = noCaption;
        m_imageName = imageName;
        if (s_type == null)
            initType();
    }

    public boolean noCaption() {
        return m_noCaption;
    }

    public void setNoCaption(boolean v) {
        m_noCaption = v;
    }

    public String getCaption() {
        return m_caption;
    }

    public void setCaption(String c) {
        m_caption = c;
    }

    public boolean captionInToolbar() {
        return m_captionInToolbar;
    }

    public void setCaptionInToolbar(boolean v) {
        m_captionInToolbar = v;
    }

    public boolean isMobileStyle() {
        return m_mobileStyle;
    }

    public void setMobileStyle(boolean v) {
        m_mobileStyle = v;
    }

    public boolean isCollapsible() {
        return m_collapsible;
    }

    public void setCollapsible(boolean v) {
        m_collapsible = v;
    }

    public boolean isCollapsed() {
        return m_collapsed;
    }

    public void setCollapsed(boolean v) {
        m_collapsed = v;
    }
    
    public boolean showCaptionInDefaultHeader() {
        return m_showCaptionInDefaultHeader;
    }

    public void setShowCaptionInDefaultHeader(boolean v) {
        m_showCaptionInDefaultHeader = v;
    }

    public boolean showIconInDefaultHeader() {
        return m_showIconInDefaultHeader;
    }

    public void setShowIconInDefaultHeader(boolean v) {
        m_showIconInDefaultHeader = v;
    }

    public String getImageName() {
        return m_imageName;
    }

    public void setImageName(String name) {
        m_imageName = name;
    }

    public boolean noIcon() {
        return m_noIcon;
    }

    public void setNoIcon(boolean v) {
        m_noIcon = v;
    }

    public String getCustomHeader() {
        return m_customHeader;
    }

    public void setCustomHeader(String c) {
        m_customHeader = c;
    }

    /**
     * Non-null once any instance has been constructed, since both constructors build the type.
     */
    public SDOType getSDOType() {
        return s_type;
    }

    /**
     * Writes every field, including null strings, and boxes each boolean; if any set throws, the
     * remaining sets are skipped and the object comes back with only the attributes set before the
     * failure.
     */
    public DataObject asDataObject() {
        DataObject dataObject = new SimpleDataObject(s_type);
        try {
            dataObject.setAttributeValue(ATTR_CAPTION, m_caption);            
            dataObject.setAttributeValue(ATTR_CUSTOM_HEADER, m_customHeader);
            dataObject.setAttributeValue(ATTR_IMAGE_NAME, m_imageName);
            dataObject.setAttributeValue(ATTR_CAPTION_IN_TB, new Boolean(m_captionInToolbar));
            dataObject.setAttributeValue(ATTR_MOBILE_STYLE, new Boolean(m_mobileStyle));
            dataObject.setAttributeValue(ATTR_NO_CAPTION, new Boolean(m_noCaption));
            dataObject.setAttributeValue(ATTR_NO_ICON, new Boolean(m_noIcon));
            dataObject.setAttributeValue(ATTR_COLLAPSIBLE, new Boolean(m_collapsible));
            dataObject.setAttributeValue(ATTR_COLLAPSED, new Boolean(m_collapsed));
            dataObject.setAttributeValue(ATTR_SHOW_CAPTION_DH, new Boolean(m_showCaptionInDefaultHeader));
            dataObject.setAttributeValue(ATTR_SHOW_ICON_DH, new Boolean(m_showIconInDefaultHeader));
        }
        catch (Exception e) {
        }
        return dataObject;
    }

    /**
     * Reads each attribute in its own try block, so an InvalidParameterException for one code
     * resets only that field: strings to null, collapsible and both show flags to true, every
     * other flag to false. A Boolean that is present but null gets the same default. Exceptions
     * other than InvalidParameterException propagate, and a value of the wrong class raises
     * ClassCastException at the cast.
     */
    public void initialiseFromDataObject(DataObject dataObject) throws DataObjectException {
        try {
            m_caption = (String) dataObject.getAttributeValue(ATTR_CAPTION);
        }
        catch (InvalidParameterException ipe) {
            m_caption = null;
        }

        try {
            m_customHeader = (String) dataObject.getAttributeValue(ATTR_CUSTOM_HEADER);
        }
        catch (InvalidParameterException ipe) {
            m_customHeader = null;
        }
        
        try {
            m_imageName = (String) dataObject.getAttributeValue(ATTR_IMAGE_NAME);
        }
        catch (InvalidParameterException ipe) {
            m_imageName = null;
        }

        try {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_CAPTION_IN_TB);
            m_captionInToolbar = b == null ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe) {
            m_captionInToolbar = false;
        }

        try {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_MOBILE_STYLE);
            m_mobileStyle = b == null ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe) {
            m_mobileStyle = false;
        }

        try {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_NO_CAPTION);
            m_noCaption = b == null ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe) {
            m_noCaption = false;
        }

        try {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_NO_ICON);
            m_noIcon = b == null ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe) {
            m_noIcon = false;
        }

        try {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_COLLAPSIBLE);
            m_collapsible = b == null ? true : b.booleanValue();
        }
        catch (InvalidParameterException ipe) {
            m_collapsible = true;
        }

        try {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_COLLAPSED);
            m_collapsed = b == null ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe) {
            m_collapsed = false;
        }

        try {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_SHOW_CAPTION_DH);
            m_showCaptionInDefaultHeader = b == null ? true : b.booleanValue();
        }
        catch (InvalidParameterException ipe) {
            m_showCaptionInDefaultHeader = true;
        }

        try {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_SHOW_ICON_DH);
            m_showIconInDefaultHeader = b == null ? true : b.booleanValue();
        }
        catch (InvalidParameterException ipe) {
            m_showIconInDefaultHeader = true;
        }
    }

    /**
     * With no helper, text is escaped by ParserUtils.toXMLString. With a helper, the caption
     * always goes through helper.getString and encodeStringWithTags, while the image goes to
     * helper.encodeImage and the custom header through getString and encodeStringWithTags only
     * when helper.forExport() is false. For example, caption "Orders" with collapsible false and
     * no helper yields the indent, then <panel_header caption="Orders" collapsible="false"> and
     * CRLF, then </panel_header>.
     */
    public String toXML(int ident, IXMLHelper helper) {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<").append(XMLParser.ELEMENT_TAG);
        if (m_caption != null) {
            buffer.append(" caption=\"");
            if (helper == null)
                buffer.append(ParserUtils.toXMLString(m_caption));
            else {
                buffer.append(helper.encodeStringWithTags(helper.getString(null, m_caption)));
            }
            buffer.append("\"");
        }
        if (m_imageName != null) {
            if (helper == null || helper.forExport())
                buffer.append(" image=\"").append(ParserUtils.toXMLString(m_imageName)).append("\"");
            else {
                // encodeImage appends its own output to the buffer, so this path writes no image
                // attribute here.
                helper.encodeImage(m_imageName, "", buffer);
            }
        }
        // Each flag appears only when it differs from its field default, matching XMLParser, which
        // changes a flag only on the opposite value.
        if (m_captionInToolbar)
            buffer.append(" caption_in_toolbar=\"true\"");
        if (m_mobileStyle)
            buffer.append(" mobile_style=\"true\"");
        if (m_noCaption)
            buffer.append(" no_caption=\"true\"");
        if (m_noIcon)
            buffer.append(" no_icon=\"true\"");
        if (!m_collapsible)
            buffer.append(" collapsible=\"false\"");
        if (m_collapsed)
            buffer.append(" collapsed=\"true\"");
        if (!m_showCaptionInDefaultHeader)
            buffer.append(" show_caption_in_default=\"false\"");
        if (!m_showIconInDefaultHeader)
            buffer.append(" show_icon_in_default=\"false\"");
        buffer.append(">\r\n");

        // The custom header goes into a child element rather than an attribute; XMLParser collects
        // its text through the char buffer.
        if (m_customHeader != null) {
            buffer.append("<custom_header>");
            if (helper == null || helper.forExport())
                buffer.append(ParserUtils.toXMLString(m_customHeader));
            else {
                buffer.append(helper.encodeStringWithTags(helper.getString(null, m_customHeader)));
            }
            buffer.append("</custom_header> \r\n");
        }

        buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
        return buffer.toString();
    }

    /**
     * Rechecks s_type inside the class lock so that two constructors racing past the unlocked null
     * check build the type only once. Exceptions from addAttribute are ignored, and the type is
     * assigned only after all attributes have been added.
     */
    private void initType() {
        synchronized (PanelHeader.class) {
            if (s_type != null)
                return;
            SDOType type = new SDOType("PanelHeader");
            try {
                type.addAttribute(ATTR_CAPTION, SDOType.STRING);
                type.addAttribute(ATTR_CUSTOM_HEADER, SDOType.STRING);
                type.addAttribute(ATTR_IMAGE_NAME, SDOType.STRING);
                type.addAttribute(ATTR_CAPTION_IN_TB, SDOType.BOOLEAN);
                type.addAttribute(ATTR_MOBILE_STYLE, SDOType.BOOLEAN);
                type.addAttribute(ATTR_NO_CAPTION, SDOType.BOOLEAN);
                type.addAttribute(ATTR_NO_ICON, SDOType.BOOLEAN);
                type.addAttribute(ATTR_COLLAPSIBLE, SDOType.BOOLEAN);
                type.addAttribute(ATTR_COLLAPSED, SDOType.BOOLEAN);
                type.addAttribute(ATTR_SHOW_CAPTION_DH, SDOType.BOOLEAN);
                type.addAttribute(ATTR_SHOW_ICON_DH, SDOType.BOOLEAN);
            }
            catch (Exception e) {
            }
            s_type = type;
        }
    }

    /**
     * Parses one panel_header element into m_header, a fresh PanelHeader per parser instance, so
     * its flags start at the field defaults and startElement only moves them away from those.
     */
    static public class XMLParser extends AbstractXMLParser {
        public static final String ELEMENT_TAG = "panel_header";

        public PanelHeader m_header = new PanelHeader();

        public int startElement(Attributes attrs) throws SAXException {
            String s;

            // Both are assigned even when the attribute is missing, which gives null.
            m_header.m_caption = attrs.getValue("caption");
            m_header.m_imageName = attrs.getValue("image");

            // Matching is case-insensitive and any value other than "true" leaves the flag false;
            // for example, no_caption="TRUE" sets it and no_caption="yes" does not.
            s = attrs.getValue("no_caption");
            if (s != null && s.equalsIgnoreCase("true"))
                m_header.m_noCaption = true;

            s = attrs.getValue("collapsed");
            if (s != null && s.equalsIgnoreCase("true"))
                m_header.m_collapsed = true;
            
            s = attrs.getValue("no_icon");
            if (s != null && s.equalsIgnoreCase("true"))
                m_header.m_noIcon = true;

            s = attrs.getValue("mobile_style");
            if (s != null && s.equalsIgnoreCase("true"))
                m_header.m_mobileStyle = true;

            s = attrs.getValue("caption_in_toolbar");
            if (s != null && s.equalsIgnoreCase("true"))
                m_header.m_captionInToolbar = true;

            // These three default to true, so only "false", in any letter case, clears them.
            s = attrs.getValue("collapsible");
            if (s != null && s.equalsIgnoreCase("false"))
                m_header.m_collapsible = false;

            s = attrs.getValue("show_caption_in_default");
            if (s != null && s.equalsIgnoreCase("false"))
                m_header.m_showCaptionInDefaultHeader = false;

            s = attrs.getValue("show_icon_in_default");
            if (s != null && s.equalsIgnoreCase("false"))
                m_header.m_showIconInDefaultHeader = false;

            return IXMLParser.CONTINUE_REQUEST;
        }

        protected String getEndElement() {
            return ELEMENT_TAG;
        }

        /**
         * Only text collected for custom_header is kept, and it replaces any earlier value with
         * the whole content of m_charBuffer.
         */
        protected void handleCharBuffer(String qName) {
            if (qName.equalsIgnoreCase("custom_header"))
                m_header.m_customHeader = m_charBuffer.toString();
        }

        /**
         * Limits character buffering to the custom_header child, the one element whose text this
         * parser reads.
         */
        protected boolean supportsCharBuffer(String qName) {
            return qName.equalsIgnoreCase("custom_header");
        }
    }
}

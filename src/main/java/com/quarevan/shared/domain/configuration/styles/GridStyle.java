/*
 * Holds display settings for a grid: paging, selection, editing, headers, size, CSS, item and
 * panel operations, toolbars, header and resizing options. toQueryInfo copies these settings onto
 * a new QueryPresentationInfo. toXML writes them as a grid_style element. fromXML rebuilds an
 * instance by running the nested SAX XMLParser over a string. The parser reads the root element's
 * attributes directly and hands each child element to a sub-parser, then collects its result in
 * handleEndChild. A flag that is set while inside panel_operations decides whether a parsed
 * operation becomes a panel operation or an item operation.
 */
package com.quarevan.shared.domain.configuration.styles;

import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.PanelToolbar;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GridStyle extends AbstractStyle {

    /**
     * -1 means no page size was set; toXML omits items_per_page in that case, and the parser
     * leaves the field at -1 when the attribute is absent.
     */
    private int m_itemsPerPage = -1;
    /**
     * Holds PanelOperation objects: toXML casts each element to that type, and the parser fills it
     * with operations found outside panel_operations.
     */
    private Vector m_itemOperations;
    /**
     * The fields initialised to true here are written to XML only when false, and read back as
     * true when their attribute is absent, so they survive a round trip.
     */
    private boolean m_showPaging = true;
    private boolean m_pagingPrevNext = true;
    /**
     * Starts true, but the parser sets it to false when paging_numeric is absent, and toXML writes
     * the attribute only when true; a fresh instance and one parsed from a bare element therefore
     * differ here.
     */
    private boolean m_pagingNumeric = true;
    private boolean m_pagingInput;
    private boolean m_pagingPageSizes;
    private boolean m_pagingOnClient;
    private boolean m_noColumnHeaders;
    private boolean m_selectFirst;
    private boolean m_executeDefault = true;
    private boolean m_columnMenu = true;
    private boolean m_mobileRendering;
    /**
     * Stored inverted: true is written as highlight_selected="false", and only that value sets it
     * again on parsing.
     */
    private boolean m_doNotHightlightSelected;
    private boolean m_navigatable;
    private boolean m_inlineEditing;
    private boolean m_rowEditor;
    private String m_iombText;
    private String m_iombImageName;
    private boolean m_filtersOn = true;
    private boolean m_itemNumbering;
    private boolean m_itemOpersOnLeft;
    /**
     * Placeholder pattern for the paging display message; the parser replaces it with null when
     * display_msg is absent, and toXML skips the attribute when it is null.
     */
    private String m_displayMsg = "{0} - {1} of {2}";

    public GridStyle() {
    }

    /**
     * Builds a new QueryPresentationInfo on each call, passing the fields as they stand, together
     * with the inherited toolbars, panel operations, header, size, CSS and resizing options. The
     * Vector references held here are passed to the setters, not new vectors.
     */
    public QueryPresentationInfo toQueryInfo() {
        QueryPresentationInfo ret = new QueryPresentationInfo();
        ret.setItemsPerPage(m_itemsPerPage);
        ret.setItemOperations(m_itemOperations);
        ret.setPanelToolbars(m_panelToolbars);
        ret.setPanelOperations(m_panelOpers);
        ret.setPanelHeader(m_header);
        ret.setShowPagingBar(m_showPaging);
        ret.setPagingPrevNext(m_pagingPrevNext);
        ret.setPagingNumeric(m_pagingNumeric);
        ret.setPagingInput(m_pagingInput);
        ret.setPagingSizes(m_pagingPageSizes);
        ret.setPagingOnClient(m_pagingOnClient);
        ret.setNoColumnHeaders(m_noColumnHeaders);
        ret.setSelectFirst(m_selectFirst);
        ret.setExecuteDefault(m_executeDefault);
        ret.setShowColumnMenu(m_columnMenu);
        ret.setMobileRendering(m_mobileRendering);
        ret.setDoNotHighlightSelected(m_doNotHightlightSelected);
        ret.setNavigatable(m_navigatable);
        ret.setInlineEditing(m_inlineEditing);
        ret.setRowEditor(m_rowEditor);
        ret.setWidth(m_width);
        ret.setHeight(m_height);
        ret.setItemOperationsMenuButtonText(m_iombText);
        ret.setItemOperationsMenuButtonImageName(m_iombImageName);
        ret.setResizingOptions(m_resizingOpts);
        ret.setItemNumbering(m_itemNumbering);
        ret.setCSSClass(m_cssClass);
        ret.setCSSStyle(m_cssStyle);
        ret.setDisplayMsg(m_displayMsg);
        ret.setItemOperationsOnLeft(m_itemOpersOnLeft);
        return ret;
    }

    public int getItemsPerPage() {
        return m_itemsPerPage;
    }

    public void setItemsPerPage(int m_itemsPerPage) {
        this.m_itemsPerPage = m_itemsPerPage;
    }

    public Vector getItemOperations() {
        return m_itemOperations;
    }

    public void setItemOperations(Vector m_itemOperations) {
        this.m_itemOperations = m_itemOperations;
    }

    public boolean showPaging() {
        return m_showPaging;
    }

    public void setShowPaging(boolean m_showPaging) {
        this.m_showPaging = m_showPaging;
    }

    public boolean pagingPrevNext() {
        return m_pagingPrevNext;
    }

    public void setPagingPrevNext(boolean m_pagingPrevNext) {
        this.m_pagingPrevNext = m_pagingPrevNext;
    }

    public boolean pagingNumeric() {
        return m_pagingNumeric;
    }

    public void setPagingNumeric(boolean m_pagingNumeric) {
        this.m_pagingNumeric = m_pagingNumeric;
    }

    public boolean pagingInput() {
        return m_pagingInput;
    }

    public void setPagingInput(boolean m_pagingInput) {
        this.m_pagingInput = m_pagingInput;
    }

    public boolean pagingPageSizes() {
        return m_pagingPageSizes;
    }

    public void setPagingPageSizes(boolean m_pagingPageSizes) {
        this.m_pagingPageSizes = m_pagingPageSizes;
    }

    public boolean pagingOnClient() {
        return m_pagingOnClient;
    }

    public void setPagingOnClient(boolean m_pagingOnClient) {
        this.m_pagingOnClient = m_pagingOnClient;
    }

    public boolean noColumnHeaders() {
        return m_noColumnHeaders;
    }

    public void setNoColumnHeaders(boolean m_noColumnHeaders) {
        this.m_noColumnHeaders = m_noColumnHeaders;
    }

    public boolean selectFirst() {
        return m_selectFirst;
    }

    public void setSelectFirst(boolean m_selectFirst) {
        this.m_selectFirst = m_selectFirst;
    }

    public boolean executeDefault() {
        return m_executeDefault;
    }

    public void setExecuteDefault(boolean m_executeDefault) {
        this.m_executeDefault = m_executeDefault;
    }

    public boolean columnMenu() {
        return m_columnMenu;
    }

    public void setColumnMenu(boolean columnMenu) {
        this.m_columnMenu = columnMenu;
    }

    public boolean mobileRendering() {
        return m_mobileRendering;
    }

    public void setMobileRendering(boolean mobileRendering) {
        this.m_mobileRendering = mobileRendering;
    }

    public boolean doNotHightlightSelected() {
        return m_doNotHightlightSelected;
    }

    public void setDoNotHightlightSelected(boolean m_doNotHightlightSelected) {
        this.m_doNotHightlightSelected = m_doNotHightlightSelected;
    }

    public boolean isNavigatable() {
        return m_navigatable;
    }

    public void setNavigatable(boolean m_navigatable) {
        this.m_navigatable = m_navigatable;
    }

    public boolean inlineEditing() {
        return m_inlineEditing;
    }

    public void setInlineEditing(boolean m_inlineEditing) {
        this.m_inlineEditing = m_inlineEditing;
    }

    public boolean rowEditor() {
        return m_rowEditor;
    }

    public void setRowEditor(boolean m_rowEditor) {
        this.m_rowEditor = m_rowEditor;
    }

    public String getIombText() {
        return m_iombText;
    }

    public void setIombText(String iombText) {
        this.m_iombText = iombText;
    }

    public String getIombImageName() {
        return m_iombImageName;
    }

    public void setIombImageName(String iombImageName) {
        this.m_iombImageName = iombImageName;
    }

    public boolean itemOperationsOnLeft() {
        return m_itemOpersOnLeft;
    }

    public void setItemOperationsOnLeft(boolean value) {
        m_itemOpersOnLeft = value;
    }

    public boolean filtersOn() {
        return m_filtersOn;
    }

    public void setFiltersOn(boolean filtersOn) {
        this.m_filtersOn = filtersOn;
    }

    public boolean itemNumbering() {
        return m_itemNumbering;
    }

    public void setItemNumbering(boolean itemNumbering) {
        this.m_itemNumbering = itemNumbering;
    }

    public String getDisplayMsg() {
        return m_displayMsg;
    }

    public void setDisplayMsg(String displayMsg) {
        this.m_displayMsg = displayMsg;
    }

    /**
     * Writes only the attributes that differ from their parse-time defaults, so a default value
     * never appears in the output. Text values go through ParserUtils.toXMLString before they are
     * placed inside quotes. Child content follows in a fixed order: description, item operations,
     * toolbars, panel operations, header, resizing options.
     */
    public String toXML() {
        StringBuffer ret = new StringBuffer();
        // The root element is indented at level 0; the children below are written at level 2.
        Utils.identLine(0, ret);
        ret.append("<");
        ret.append(XMLParser.ELEMENT_TAG);
        ret.append(" name=\"");
        ret.append(ParserUtils.toXMLString(m_name));
        ret.append("\"");
        // With m_itemsPerPage at 25 this writes items_per_page="25"; at -1 the attribute is
        // skipped.
        if (m_itemsPerPage != -1) {
            ret.append(" items_per_page=\"");
            ret.append(m_itemsPerPage);
            ret.append("\"");
        }
        if (!m_showPaging) {
            ret.append(" show_paging=\"false\"");
        }
        if (m_inlineEditing) {
            ret.append(" inline_editing=\"true\"");
        }
        if (m_rowEditor) {
            ret.append(" row_editor=\"true\"");
        }
        if (m_itemNumbering) {
            ret.append(" item_numbering=\"true\"");
        }
        if (m_noColumnHeaders) {
            ret.append(" no_column_headers=\"true\"");
        }
        if (m_selectFirst) {
            ret.append(" select_first=\"true\"");
        }
        if (!m_executeDefault) {
            ret.append(" execute_default=\"false\"");
        }
        if (m_pagingInput) {
            ret.append(" paging_input=\"true\"");
        }
        // m_pagingNumeric is written only when true, which matches the parser treating a missing
        // attribute as false.
        if (m_pagingNumeric) {
            ret.append(" paging_numeric=\"true\"");
        }
        if (m_pagingPageSizes) {
            ret.append(" paging_sizes=\"true\"");
        }
        if (!m_pagingPrevNext) {
            ret.append(" paging_prev_next=\"false\"");
        }
        if (m_pagingOnClient) {
            ret.append(" paging_on_client=\"true\"");
        }
        if (!m_columnMenu) {
            ret.append(" column_menu=\"false\"");
        }
        if (m_mobileRendering) {
            ret.append(" mobile_rendering=\"true\"");
        }
        if (m_doNotHightlightSelected) {
            ret.append(" highlight_selected=\"false\"");
        }
        if (m_navigatable) {
            ret.append(" navigatable=\"true\"");
        }
        if (!m_filtersOn) {
            ret.append(" filters_on=\"false\"");
        }
        if (m_itemOpersOnLeft) {
            ret.append(" item_opers_on_left=\"true\"");
        }
        if (m_width != null) {
            ret.append(" width=\"");
            ret.append(ParserUtils.toXMLString(m_width));
            ret.append("\"");
        }
        if (m_height != null) {
            ret.append(" height=\"");
            ret.append(ParserUtils.toXMLString(m_height));
            ret.append("\"");
        }
        if (m_cssClass != null) {
            ret.append(" css_class=\"");
            ret.append(ParserUtils.toXMLString(m_cssClass));
            ret.append("\"");
        }
        if (m_cssStyle != null) {
            ret.append(" css_style=\"");
            ret.append(ParserUtils.toXMLString(m_cssStyle));
            ret.append("\"");
        }
        if (m_iombText != null) {
            ret.append(" iomb_text=\"");
            ret.append(ParserUtils.toXMLString(m_iombText));
            ret.append("\"");
        }
        if (m_iombImageName != null) {
            ret.append(" iomb_image=\"");
            ret.append(ParserUtils.toXMLString(m_iombImageName));
            ret.append("\"");
        }
        // m_displayMsg is written whenever it is non-null, including the default pattern.
        if (m_displayMsg != null) {
            ret.append(" display_msg=\"");
            ret.append(ParserUtils.toXMLString(m_displayMsg));
            ret.append("\"");
        }
        ret.append("> \r\n");

        if (m_description != null) {
            ret.append("<description>");
            ret.append(ParserUtils.toXMLString(m_description));
            ret.append("</description> \r\n");
        }
        // Item operations are written as bare children with no wrapper; because they appear
        // outside panel_operations, the parser files them back under item operations.
        if (m_itemOperations != null) {
            for (Iterator iter = m_itemOperations.iterator(); iter.hasNext();) {
                PanelOperation oper = (PanelOperation) iter.next();
                ret.append(oper.toXML(2, null));
                ret.append("\r\n");
            }
        }
        if (m_panelToolbars != null) {
            for (Iterator iter = m_panelToolbars.iterator(); iter.hasNext();) {
                PanelToolbar menu = (PanelToolbar) iter.next();
                ret.append(menu.toXML(2, null));
                ret.append("\r\n");
            }
        }
        // Panel operations are wrapped in panel_operations so the parser's m_inPanelOpers flag
        // sends them back to m_panelOpers. A non-null but empty vector still yields an empty
        // wrapper element.
        if (m_panelOpers != null) {
            ret.append("<panel_operations>\r\n");
            for (Iterator iter = m_panelOpers.iterator(); iter.hasNext();) {
                PanelOperation oper = (PanelOperation) iter.next();
                ret.append(oper.toXML(2, null));
                ret.append("\r\n");
            }
            ret.append("</panel_operations>\r\n");
        }
        if (m_header != null) {
            ret.append(m_header.toXML(2, null));
            ret.append("\r\n");
        }
        if (m_resizingOpts != null) {
            ret.append(m_resizingOpts.toXML(2));
            ret.append("\r\n");
        }
        Utils.identLine(0, ret);
        ret.append("</");
        ret.append(XMLParser.ELEMENT_TAG);
        ret.append(">");
        return ret.toString();
    }

    /**
     * Parses a complete grid_style document held in a string and returns the style the parser
     * built. Any exception returns null instead of a partial result. That covers malformed XML, a
     * non-numeric items_per_page, and a factory that rejects a feature.
     */
    public static GridStyle fromXML(String source) {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        StringReader stringReader = null;

        GridStyle.XMLParser parser = new GridStyle.XMLParser();

        try {
            // do not resolve external entities
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Both the general and the parameter external-entity features are turned off before
            // the parser is created, so entity references are not loaded from outside the string.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // The nested parser is both the content handler and the holder of the result; its
            // m_style is read after parse returns.
            xmlReader.setContentHandler(parser);
            stringReader = new StringReader(source);
            InputSource input = new InputSource(stringReader);
            xmlReader.parse(input);
            return parser.m_style;
        } catch (Exception e) {
            return null;
        } finally {
            // The reader is closed in finally so it is released on both the success and the
            // failure path; errors from close are ignored.
            if (stringReader != null) {
                try {
                    stringReader.close();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * SAX handler for one grid_style element. The root tag's attributes fill m_style directly.
     * Nested elements go through the AbstractXMLParser machinery: startChild, createSubParser,
     * handleEndChild and the char buffer.
     */
    public static class XMLParser extends AbstractXMLParser implements ContentHandler {

        /**
         * Root tag name, shared by toXML, getEndElement and the dispatch in startElement.
         */
        public static final String ELEMENT_TAG = "grid_style";
        /**
         * Created with the handler and filled in place during parsing; fromXML returns this
         * object.
         */
        public GridStyle m_style = new GridStyle();
        /**
         * True between the start and the end of a panel_operations element; handleEndChild reads
         * it to choose the target list for an operation.
         */
        private transient boolean m_inPanelOpers;

        /**
         * The remaining ContentHandler callbacks are needed by the interface but carry no
         * information for this format, so they do nothing.
         */
        public void startDocument() throws SAXException {
        }

        public void endDocument() throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void ignorableWhitespace(char[] p1, int p2, int p3) throws SAXException {
        }

        public void processingInstruction(String target, String data) throws SAXException {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        public void endPrefixMapping(String prefix) throws SAXException {
        }

        protected String getEndElement() {
            return ELEMENT_TAG;
        }

        /**
         * Reads every root attribute in one pass. Default-true flags use "s == null || true", so
         * an absent attribute gives true. Default-false flags use "s != null && true", so only an
         * explicit true (in any letter case) gives true. For example, show_paging="no" gives
         * false, while an absent show_paging gives true.
         */
        public int startElement(Attributes attributes) throws SAXException {
            m_style.m_name = attributes.getValue("name");
            String s;
            s = attributes.getValue("items_per_page");
            if (s != null) {
                // Integer.parseInt throws on text such as "ten"; the exception ends the parse and
                // fromXML returns null.
                m_style.m_itemsPerPage = Integer.parseInt(s);
            }
            s = attributes.getValue("show_paging");
            m_style.m_showPaging = s == null || s.equalsIgnoreCase("true");
            s = attributes.getValue("inline_editing");
            m_style.m_inlineEditing = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("row_editor");
            m_style.m_rowEditor = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("item_numbering");
            m_style.m_itemNumbering = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("no_column_headers");
            m_style.m_noColumnHeaders = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("select_first");
            m_style.m_selectFirst = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("execute_default");
            m_style.m_executeDefault = s == null || s.equalsIgnoreCase("true");
            s = attributes.getValue("paging_input");
            m_style.m_pagingInput = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("paging_numeric");
            m_style.m_pagingNumeric = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("paging_prev_next");
            m_style.m_pagingPrevNext = s == null || s.equalsIgnoreCase("true");
            s = attributes.getValue("paging_sizes");
            m_style.m_pagingPageSizes = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("paging_on_client");
            m_style.m_pagingOnClient = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("column_menu");
            m_style.m_columnMenu = s == null || s.equalsIgnoreCase("true");
            s = attributes.getValue("mobile_rendering");
            m_style.m_mobileRendering = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("highlight_selected");
            // Inverted flag: only highlight_selected="false" (in any case) sets
            // m_doNotHightlightSelected; absent or any other value leaves it false.
            m_style.m_doNotHightlightSelected = s != null && s.equalsIgnoreCase("false");
            s = attributes.getValue("navigatable");
            m_style.m_navigatable = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("item_opers_on_left");
            m_style.m_itemOpersOnLeft = s != null && s.equalsIgnoreCase("true");
            s = attributes.getValue("filters_on");
            m_style.m_filtersOn = s == null || s.equalsIgnoreCase("true");
            // String attributes are copied as-is, so each absent one becomes null and is later
            // omitted by toXML.
            m_style.m_width = attributes.getValue("width");
            m_style.m_height = attributes.getValue("height");
            m_style.m_cssClass = attributes.getValue("css_class");
            m_style.m_cssStyle = attributes.getValue("css_style");
            m_style.m_iombText = attributes.getValue("iomb_text");
            m_style.m_iombImageName = attributes.getValue("iomb_image");
            m_style.m_displayMsg = attributes.getValue("display_msg");
            return IXMLParser.CONTINUE_REQUEST;
        }

        /**
         * Maps child element names, compared case-insensitively, to the parser that builds each
         * object; names such as panel_operations and description get no sub-parser here.
         */
        protected IXMLParser createSubParser(String localName, Attributes attributes) {
            if (localName.equalsIgnoreCase("operation")) {
                return new PanelOperation.XMLParser();
            } else if (localName.equalsIgnoreCase("panel_menu")) {
                return new PanelToolbar.XMLParser();
            } else if (localName.equalsIgnoreCase("resizing_options")) {
                return new ResizingOptions.XMLParser();
            } else if (localName.equalsIgnoreCase("panel_header")) {
                return new PanelHeader.XMLParser();
            } else {
                return null;
            }
        }

        /**
         * Entering panel_operations sets the flag and creates the target vector up front. An empty
         * panel_operations element therefore still produces a non-null, empty m_panelOpers. The
         * superclass then carries on with its normal child handling.
         */
        public int startChild(String name, Attributes attributes) throws SAXException {
            if (name.equalsIgnoreCase("panel_operations")) {
                m_inPanelOpers = true;
                if (m_style.m_panelOpers == null) {
                    m_style.m_panelOpers = new Vector<PanelOperation>();
                }
            }
            return super.startChild(name, attributes);
        }

        /**
         * Called when a sub-parser finishes; the sub-parser's type decides where its result is
         * stored. Lists are created lazily on first use, so a style with no such children keeps
         * null lists.
         */
        protected void handleEndChild() {
            if (m_subParser instanceof PanelOperation.XMLParser) {
                if (m_inPanelOpers) {
                    // m_panelOpers is not null here because startChild created it when the
                    // panel_operations element opened.
                    m_style.m_panelOpers.add(((PanelOperation.XMLParser) m_subParser).m_oper);
                } else {
                    if (m_style.m_itemOperations == null) {
                        m_style.m_itemOperations = new Vector<PanelOperation>();
                    }
                    m_style.m_itemOperations.add(((PanelOperation.XMLParser) m_subParser).m_oper);
                }
            } else if (m_subParser instanceof PanelToolbar.XMLParser) {
                if (m_style.m_panelToolbars == null) {
                    m_style.m_panelToolbars = new Vector<PanelToolbar>();
                }
                PanelToolbar.XMLParser sp = (PanelToolbar.XMLParser) m_subParser;
                m_style.m_panelToolbars.add(sp.m_toolbar);
                // Operations that the toolbar parser gathered into m_oldOpers are appended to the
                // style's panel operations, after any already collected there.
                if (sp.m_oldOpers != null) {
                    if (m_style.m_panelOpers == null) {
                        m_style.m_panelOpers = new Vector<PanelOperation>();
                    }
                    m_style.m_panelOpers.addAll(sp.m_oldOpers);
                }
            } else if (m_subParser instanceof PanelHeader.XMLParser) {
                m_style.m_header = ((PanelHeader.XMLParser) m_subParser).m_header;
            } else if (m_subParser instanceof ResizingOptions.XMLParser) {
                m_style.m_resizingOpts = ((ResizingOptions.XMLParser) m_subParser).m_options;
            }
        }

        /**
         * Clears the panel-operations flag before the superclass processes the end tag, so
         * operations that follow the wrapper are filed as item operations again.
         */
        public int endElement(String name) throws SAXException {
            if (name.equalsIgnoreCase("panel_operations")) {
                m_inPanelOpers = false;
            }
            return super.endElement(name);
        }

        /**
         * Only the description element's text is buffered; text in other elements is not
         * collected.
         */
        protected boolean supportsCharBuffer(String name) {
            return name.equalsIgnoreCase("description");
        }

        /**
         * Stores the buffered text as the description; a second description element would
         * overwrite the first.
         */
        protected void handleCharBuffer(String localName) {
            if (localName.equalsIgnoreCase("description")) {
                m_style.m_description = m_charBuffer.toString();
            }
        }

        /**
         * Dispatches on the qualified name, compared case-insensitively: the root tag goes to the
         * attribute reader, and every other element goes to startChild. The int result of both
         * calls is discarded.
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
            if (qName.equalsIgnoreCase(ELEMENT_TAG)) {
                startElement(attributes);
            } else {
                startChild(qName, attributes);
            }
        }

        /**
         * Forwards the qualified name only, matching the startElement dispatch, so the flag reset
         * and the superclass end handling run for every end tag.
         */
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            endElement(qName);
        }
    }
}

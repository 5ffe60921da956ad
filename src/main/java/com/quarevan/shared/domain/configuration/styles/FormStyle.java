/*
 * Describes how an entity form is presented and converts that description to and from a form_style
 * XML element. It covers tab position and behaviour, button alignment, fetch settings, sizes,
 * kinds of controls, and nested rules, toolbars, operations, header, resizing, grid and column
 * layouts. toXML writes only values that differ from the field defaults, and the nested XMLParser
 * treats absent attributes as those same defaults, so writing and then reading a style gives back
 * the same settings. fromXML drives XMLParser through a SAX reader: startElement takes the root
 * element's attributes, createSubParser picks a sub-parser for each nested element, and
 * handleEndChild copies each finished sub-parser's result into the style being built.
 */
package com.quarevan.shared.domain.configuration.styles;

import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.PanelToolbar;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.FormSectionLayout;
import com.quarevan.shared.domain.configuration.elements.attrpres.PresentationRule;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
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

/**
 * Adds form-specific settings to the shared AbstractStyle fields; every field has an initialiser
 * that doubles as its XML default.
 */
public class FormStyle extends AbstractStyle
{
	public boolean isCentreAligned() {
		return m_centreAlign;
	}

	public void setCentreAligned(boolean centreAlign) {
		this.m_centreAlign = centreAlign;
	}

	public int getTabPos() {
		return m_tabPos;
	}

	public void setTabPos(int tabPos) {
		this.m_tabPos = tabPos;
	}
	
	public boolean tabsReorderable()
	{
		return m_tabsReorderable;
	}
	
	public void setTabsReorderable(boolean reorderable)
	{
		m_tabsReorderable = reorderable;
	}

	public boolean noConfirmForSave()
	{
		return m_noConfirmForSave;
	}
	
	public void setNoConfirmForSave(boolean noConfirmForSave)
	{
		m_noConfirmForSave = noConfirmForSave;
	}

	/**
	 * Return true if the executing message is not to be shown.  
	 **/
	public boolean noExecutingMsg()
	{
		return m_noExecutingMsg;
	}
	
	public void setNoExecutingMsg(boolean noExecutingMsg)
	{
		m_noExecutingMsg = noExecutingMsg;
	}
	
	public boolean mobileStyleTabs()
	{
		return m_mobileStyleTabs;
	}
	
	public void setMobileStyleTabs(boolean mobileStyle)
	{
		m_mobileStyleTabs = mobileStyle;
	}

	public int getButtonAlignment()
	{
		return m_buttonAlignment;
	}
	
	public void setButtonAlignment(int al)
	{
		m_buttonAlignment = al;
	}
	
	public FormSectionLayout.LayoutGroup getColumnStyle()
	{
		return m_columnStyle;
	}
	
	public void setColumnStyle(FormSectionLayout.LayoutGroup style)
	{
		m_columnStyle = style;
	}

	public GridStyle getMultRefStyle()
	{
		return m_refStyle;
	}
	
	public void setMultiRefStyle(GridStyle refStyle)
	{
		m_refStyle = refStyle;
	}
	
	public boolean fetchAllRecords()
	{
		return m_fetchAllRecords;
	}
	
	public void setFetchAllRecords(boolean val)
	{
		m_fetchAllRecords = val;
	}
	
	public int getFetchFilter()
	{
		return m_fetchFilter;
	}
	
	public void setFetchFilter(int fetchFilter)
	{
		m_fetchFilter = fetchFilter;
	}

	public boolean includeUndefined()
	{
		return m_includeUndefined;
	}
	
	public void setIncludeUndefined(boolean val)
	{
		m_includeUndefined = val;
	}

	public Vector<PresentationRule> getPresentationRules()
	{
		return m_presRules;
	}

	public void setPresentationRules(Vector<PresentationRule> rules)
	{
		m_presRules = rules;
	}

	/**
	 * Returns -1 when no width in symbols has been set.
	 */
	public int getWidthInSymbols() {
		return m_widthInSym;
	}

	public void setWidthInSymbols(int width) {
		this.m_widthInSym = width;
	}

	/**
	 * Returns -1 when no pixel width has been set.
	 */
	public int getWidthPx() {
		return m_widthPx;
	}

	public void setWidthPx(int m_widthPx) {
		this.m_widthPx = m_widthPx;
	}

	public boolean spinnersForInt()
	{
		return m_spinner;
	}
	
	public void setSpinnersForInt(boolean val)
	{
		m_spinner = val;
	}

	public boolean switchesForBool()
	{
		return m_switch;
	}
	
	public void setSwitchesForBool(boolean val)
	{
		m_switch = val;
	}

	public boolean useNativeControls()
	{
		return m_useNativeControl;
	}
	
	public void setUseNativeControls(boolean val)
	{
		m_useNativeControl = val;
	}

	public boolean mobileChoices()
	{
		return m_mobileChoices;
	}
	
	public void setMobileChoices(boolean val)
	{
		m_mobileChoices = val;
	}

	/**
	 * Builds a form_style element whose opening tag carries the name and each non-default setting,
	 * followed by child elements for the description and each nested object that is non-null. A
	 * style left at its defaults with nothing nested yields only the name attribute and an empty
	 * body.
	 */
	public String toXML()
	{
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(0, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(" name=\"");
		buffer.append(ParserUtils.toXMLString(m_name));
		buffer.append("\"");

		// Boolean flags are written only when true, because the parser reads a missing flag as
		// false.
		if(m_centreAlign)
			buffer.append(" center_align=\"true\"");
		if(m_fetchAllRecords)
			buffer.append(" fetch_all=\"true\"");
		if(m_includeUndefined)
			buffer.append(" include_undefined=\"true\"");
		if(m_mobileChoices)
			buffer.append(" mobile_choices=\"true\"");
		if(m_mobileStyleTabs)
			buffer.append(" mobile_tabs=\"true\"");
		if(m_noConfirmForSave)
			buffer.append(" no_confirm_for_save=\"true\"");
		// This flag is inverted: its default is true, so only false is written, and the parser
		// reads a missing attribute as true. For example, a style with m_noExecutingMsg false
		// writes no_executing_msg="false" and parses back to false.
		if(!m_noExecutingMsg)
			buffer.append(" no_executing_msg=\"false\"");
		if(m_spinner)
			buffer.append(" spinners=\"true\"");
		if(m_switch)
			buffer.append(" switches=\"true\"");
		if(m_useNativeControl)
			buffer.append(" use_native_controls=\"true\"");
		
		if(m_tabsReorderable)
			buffer.append(" tabs_reorderable=\"true\"");
		// Numeric settings are compared with their field initialisers and left out when equal, so
		// a parsed style falls back to the same value.
		if(m_fetchFilter != ReferencePresentationInfoHandler.FF_STARTS_WITH)
			buffer.append(" fetch_filter=\"").append(m_fetchFilter).append("\"");

		if(m_width != null)
		{
			buffer.append(" width=\"");
			buffer.append(m_width);
			buffer.append("\"");
		}

		if(m_height != null)
		{
			buffer.append(" height=\"");
			buffer.append(m_height);
			buffer.append("\"");
		}

		// -1 is the "not set" value for both the symbol width and the pixel width; any other
		// value, including 0, is written.
		if(m_widthInSym != -1)
		{
			buffer.append(" width_symbols=\"");
			buffer.append(m_widthInSym);
			buffer.append("\"");
		}
		
		if(m_widthPx != -1)
		{
			buffer.append(" width_pixels=\"");
			buffer.append(m_widthPx);
			buffer.append("\"");
		}
		
		if(m_cssClass != null) {
			buffer.append(" css_class=\"");
			buffer.append(ParserUtils.toXMLString(m_cssClass));
			buffer.append("\"");
		}
		
		if(m_cssStyle != null) {
			buffer.append(" css_style=\"");
			buffer.append(ParserUtils.toXMLString(m_cssStyle));
			buffer.append("\"");
		}

		if(m_tabPos != EntityForm.POS_TOP)
		{
			buffer.append(" tab_position=\"");
			buffer.append(m_tabPos);
			buffer.append("\"");
		}

		if(m_buttonAlignment != EntityForm.ALIGN_CENTRE)
		{
			buffer.append(" button_alignment=\"");
			buffer.append(m_buttonAlignment);
			buffer.append("\"");
		}
		
		buffer.append("> \r\n");

		if(m_description != null)
		{
			buffer.append("<");
			buffer.append("description");
			buffer.append(">");
			buffer.append(ParserUtils.toXMLString(m_description));
			buffer.append("</");
			buffer.append("description");
			buffer.append("> \r\n");
		}

		// Child elements are written at indent level 2. Rules and toolbars are written one after
		// another, while operations are wrapped in a panel_operations element that startChild
		// recognises when parsing.
		if(m_presRules != null)
		{
			for(PresentationRule pr : m_presRules)
			{
				buffer.append(pr.toXML(2));
				buffer.append("\r\n");
			}
		}

		if(m_panelToolbars != null)
		{			
			for(Iterator iter = m_panelToolbars.iterator(); iter.hasNext(); )
			{
				PanelToolbar menu = (PanelToolbar)iter.next();				
				buffer.append(menu.toXML(2, null));
				buffer.append("\r\n");
			}
		}
		
		// An empty but non-null operations vector still produces an empty panel_operations
		// wrapper, which parses back to an empty vector rather than null.
		if(m_panelOpers != null)
		{
			buffer.append("<panel_operations>\r\n");
			for(Iterator iter = m_panelOpers.iterator(); iter.hasNext(); )
			{
				PanelOperation oper = (PanelOperation)iter.next();
				buffer.append(oper.toXML(2, null));
				buffer.append("\r\n");
			}
			buffer.append("</panel_operations>\r\n");
		}
		
		if(m_header != null)
		{
			buffer.append(m_header.toXML(2,null));
			buffer.append("\r\n");
		}

		if(m_resizingOpts != null)
		{
			buffer.append(m_resizingOpts.toXML(2));
			buffer.append("\r\n");
		}

		// The grid style writes its own element; the parser hands grid_style back to
		// GridStyle.XMLParser.
		if(m_refStyle != null)
		{
			buffer.append(m_refStyle.toXML());
			buffer.append("\r\n");
		}

		if(m_columnStyle != null)
		{
			buffer.append(m_columnStyle.toXML(2, null, true));
			buffer.append("\r\n");
		}

		Utils.identLine(0, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");

		return buffer.toString();
	}

	/**
	 * Parses a complete form_style document. Any exception while creating the parser or parsing,
	 * including a non-numeric integer attribute thrown from startElement, makes the method return
	 * null instead of throwing. On success it returns the style the XMLParser created in its
	 * constructor and filled during parsing.
	 */
	public static FormStyle fromXML(final String xml)
	{
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		XMLParser parser = null;
		StringReader reader = null;
		parser = new XMLParser();

		try
		{
			// do not resolve external entities
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
		}

		try
		{
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(parser);

			// The reader is closed in the finally block whether parsing succeeded or not, and
			// errors from closing are ignored.
			reader = new StringReader(xml);
			xmlReader.parse(new InputSource(reader));

			return parser.m_style;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Helper class to parse the XML representation of a form style.
	 */
	public static class XMLParser extends AbstractXMLParser implements ContentHandler
	{		
		/**
		 * Root tag name, used both when writing and when the SAX callback decides whether an
		 * element is the root.
		 */
		public static final String ELEMENT_TAG = "form_style";
		
		/**
		 * Created empty in the constructor, so any setting the XML omits keeps FormStyle's field
		 * initialiser, such as tab position POS_TOP or a width of -1.
		 */
		public FormStyle m_style;

		public XMLParser()
		{
			m_style = new FormStyle();
		}
		
		/**
		 * Integer attributes are parsed only when present and otherwise keep their defaults. A
		 * boolean attribute counts as true only when it equals "true" ignoring case, so "TRUE"
		 * turns a flag on and "yes" leaves it off.
		 */
		public int startElement(final Attributes attrs) throws SAXException
		{
			m_style.m_name = attrs.getValue("name");
			String s = attrs.getValue("fetch_filter");
			if(s != null)
				m_style.m_fetchFilter = Integer.parseInt(s);
			s = attrs.getValue("width_symbols");
			if(s != null)
				m_style.m_widthInSym = Integer.parseInt(s);
			s = attrs.getValue("width_pixels");
			if(s != null)
				m_style.m_widthPx = Integer.parseInt(s);
			s = attrs.getValue("tab_position");
			if(s != null)
				m_style.m_tabPos = Integer.parseInt(s);
			s = attrs.getValue("button_alignment");
			if(s != null)
				m_style.m_buttonAlignment = Integer.parseInt(s);
			
			s = attrs.getValue("center_align");
			m_style.m_centreAlign = (s != null && s.equalsIgnoreCase("true"));
			s = attrs.getValue("fetch_all");
			m_style.m_fetchAllRecords = (s != null && s.equalsIgnoreCase("true"));
			s = attrs.getValue("include_undefined");
			m_style.m_includeUndefined = (s != null && s.equalsIgnoreCase("true"));
			s = attrs.getValue("mobile_choices");
			m_style.m_mobileChoices = (s != null && s.equalsIgnoreCase("true"));
			s = attrs.getValue("mobile_tabs");
			m_style.m_mobileStyleTabs = (s != null && s.equalsIgnoreCase("true"));
			s = attrs.getValue("no_confirm_for_save");
			m_style.m_noConfirmForSave = (s != null && s.equalsIgnoreCase("true"));
			s = attrs.getValue("no_executing_msg");
			// Here a missing attribute means true, which matches the field default and the
			// inverted write in toXML.
			m_style.m_noExecutingMsg = (s == null || s.equalsIgnoreCase("true"));
			s = attrs.getValue("spinners");
			m_style.m_spinner = (s != null && s.equalsIgnoreCase("true"));
			s = attrs.getValue("switches");
			m_style.m_switch = (s != null && s.equalsIgnoreCase("true"));
			s = attrs.getValue("use_native_controls");
			m_style.m_useNativeControl = (s != null && s.equalsIgnoreCase("true"));
			
			s = attrs.getValue("tabs_reorderable");
			m_style.m_tabsReorderable = (s != null && s.equalsIgnoreCase("true"));
			// String attributes are assigned directly, so an absent attribute sets the field to
			// null.
			m_style.m_width = attrs.getValue("width");
			m_style.m_height = attrs.getValue("height");
			m_style.m_cssClass = attrs.getValue("css_class");
			m_style.m_cssStyle = attrs.getValue("css_style");
			
			return IXMLParser.CONTINUE_REQUEST;		
		}
		
		public int startChild(final String childElement, final Attributes attrs)
		throws SAXException
		{
			// Creates the operations vector when the wrapper element opens, so operation
			// sub-parsers that finish later have a list to add to; a second wrapper reuses the
			// existing vector.
			if(childElement.equalsIgnoreCase("panel_operations") && m_style.m_panelOpers == null)
				m_style.m_panelOpers = new Vector<PanelOperation>();

			return super.startChild(childElement, attrs);
		}
		
		/**
		 * Maps a child tag, compared ignoring case, to the sub-parser that reads it; any other tag
		 * gets null.
		 */
		protected IXMLParser createSubParser(final String element, final Attributes attbs)
		{
			if(element.equalsIgnoreCase("operation"))
				return new PanelOperation.XMLParser();
			if(element.equalsIgnoreCase("panel_menu"))
				return new PanelToolbar.XMLParser();
			if(element.equalsIgnoreCase("resizing_options"))
				return new ResizingOptions.XMLParser();
			if(element.equalsIgnoreCase("panel_header"))
				return new PanelHeader.XMLParser();
			if(element.equalsIgnoreCase("presentation_rule"))
				return new PresentationRule.XMLParser();
			if(element.equalsIgnoreCase("grid_style"))
				return new GridStyle.XMLParser();
			if(element.equalsIgnoreCase("layout_group"))
				return new FormSectionLayout.LayoutGroup.XMLParser();
			return null;
		}
				
		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}
		
		/**
		 * Dispatches on the type of the sub-parser that just finished. List-valued children
		 * (operations, toolbars, rules) are appended in document order, while single-valued
		 * children replace the previous value, so a repeated panel_header keeps the last one.
		 */
		protected void handleEndChild()
		{
			if(m_subParser instanceof PanelOperation.XMLParser)
				m_style.m_panelOpers.add(((PanelOperation.XMLParser)m_subParser).m_oper);
			else if(m_subParser instanceof PanelToolbar.XMLParser)
			{
				if(m_style.m_panelToolbars == null)
					m_style.m_panelToolbars = new Vector<PanelToolbar>();
				PanelToolbar.XMLParser sp = ((PanelToolbar.XMLParser)m_subParser);
				m_style.m_panelToolbars.add(sp.m_toolbar);
				// Operations that a toolbar parser collected in m_oldOpers are moved into the
				// form-level operation list, which is created here if no panel_operations wrapper
				// came first.
				if(sp.m_oldOpers != null)
				{
					if(m_style.m_panelOpers == null)
						m_style.m_panelOpers = new Vector<PanelOperation>();
					m_style.m_panelOpers.addAll(sp.m_oldOpers);
				}
			}
			else if(m_subParser instanceof PanelHeader.XMLParser)
				m_style.m_header = ((PanelHeader.XMLParser)m_subParser).m_header;
			else if(m_subParser instanceof ResizingOptions.XMLParser)
				m_style.m_resizingOpts = ((ResizingOptions.XMLParser)m_subParser).m_options;
			else if(m_subParser instanceof GridStyle.XMLParser)
				m_style.m_refStyle = ((GridStyle.XMLParser)m_subParser).m_style;
			else if(m_subParser instanceof FormSectionLayout.LayoutGroup.XMLParser)
				m_style.m_columnStyle = ((FormSectionLayout.LayoutGroup.XMLParser)m_subParser).m_group;
			else if(m_subParser instanceof PresentationRule.XMLParser)
			{
				if(m_style.m_presRules == null)
					m_style.m_presRules = new Vector<PresentationRule>();
				m_style.m_presRules.add(((PresentationRule.XMLParser)m_subParser).m_rule);
			}
			
		}
		
		protected void handleCharBuffer(final String lastElement)
		{
			if(lastElement.equalsIgnoreCase("description"))
				m_style.m_description = m_charBuffer.toString();
		}

		/**
		 * Only text inside description is collected; handleCharBuffer then stores it as the
		 * style's description.
		 */
		protected boolean supportsCharBuffer(final String element)
		{
			return element.equalsIgnoreCase("description");
		}
		
		/**
		 * SAX entry point: an element whose qualified name matches form_style, ignoring case,
		 * starts the style itself, and every other tag name is handled as a child.
		 */
		public void startElement(String namespaceURI, final String localName, final String qName, Attributes attrs)
		throws SAXException
		{
			if(qName.equalsIgnoreCase(ELEMENT_TAG))
				startElement(attrs);
			else
				startChild(qName, attrs);
		}

		/**
		 * Forwards the qualified name to the inherited end-element handling, which takes no
		 * namespace information.
		 */
		public void endElement(String namespace, final String localName, String qName) throws SAXException
		{
			endElement(qName);
		}
		
		/**
		 * The remaining ContentHandler callbacks do nothing, because this format needs only
		 * element starts, ends and the collected description text.
		 */
		public void endDocument() throws SAXException
		{
		}

		public void endPrefixMapping(String arg0) throws SAXException
		{
		}

		public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException
		{
		}

		public void processingInstruction(String arg0, String arg1) throws SAXException
		{
		}

		public void setDocumentLocator(Locator arg0)
		{
		}

		public void skippedEntity(String arg0) throws SAXException
		{
		}
		
		public void startDocument() throws SAXException
		{			
		}

		public void startPrefixMapping(String arg0, String arg1) throws SAXException
		{
		}

	}

	private boolean m_centreAlign;
	/**
	 * Tab position and button alignment default to POS_TOP and ALIGN_CENTRE; toXML leaves them out
	 * at these values.
	 */
	private int m_tabPos = EntityForm.POS_TOP;
	private int m_buttonAlignment = EntityForm.ALIGN_CENTRE;
	private boolean m_tabsReorderable;
	private boolean m_noConfirmForSave; 
	/**
	 * Defaults to true, unlike the other boolean flags, which default to false.
	 */
	private boolean m_noExecutingMsg = true;
	private boolean m_mobileStyleTabs;
	
	// The layout of record fields in column format (one column or several).
	private FormSectionLayout.LayoutGroup m_columnStyle;

	// The style for all multi-record reference panels inside the form.
	private GridStyle m_refStyle;
	
	private boolean m_fetchAllRecords;
	/**
	 * Defaults to FF_STARTS_WITH, the one fetch filter toXML does not write.
	 */
	private int m_fetchFilter = ReferencePresentationInfoHandler.FF_STARTS_WITH;
	private boolean m_includeUndefined;
	
	// presentation rules
	private Vector<PresentationRule> m_presRules;

	// Preferred form width, measured in symbols
	private int m_widthInSym = -1;
	// Preferred form width in pixels
	private int m_widthPx = -1;
	
	private boolean m_spinner;
	private boolean m_switch;
	private boolean m_useNativeControl;
	private boolean m_mobileChoices;
}

/*
 * Describes how a text attribute is shown on a form and moves that description between three
 * forms. The first is a positional '@'-separated presentation string, read by initialiseFromString
 * and written by buildPresentationString in the same 28-token order. The second is a
 * text_attribute_presentation XML element, written by toXML and read by the nested XMLParser. The
 * third is defaults taken from an entity attribute or a form style. The parser starts from an
 * empty handler and fills it from the start-tag attributes. It hands radio_info and tag_field_info
 * children to their own sub-parsers and copies each result in handleEndChild, then passes the
 * collected acl texts over when the element ends.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.styles.FormStyle;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextPresentationInfoHandler extends GeneralPresentationInfoHandler {

	public static final int DEFAULT_WIDTH = 20;

	public static final int MAX_WIDTH = 60;

	public static final int HTML_EDITING_EDITOR = 0;

	public static final int HTML_EDITING_TEXT_AREA = 1;

	public static final int HTML_EDITING_NONE = 2;

	/**
	 * A value of -1 means no symbol width, for example for HTML text sized in pixels or for static
	 * choices; toXML writes size only when the value is positive.
	 */
	public int m_widthSym; // number of symbols

	/**
	 * A value of -1 means unset; toXML writes width only when it is positive.
	 */
	public int m_widthPx = -1;

	/**
	 * Holds -1 for a single-line field; line counts are turned into pixels by fromNmbOfLines.
	 */
	public int m_heightPx = -1;

	public RadioInfo m_radio;

	public TagFieldInfo m_tagFieldInfo;

	public boolean m_mobilePopup;

	/** whether the pick list choices are editable */
	public boolean m_choicesEditable;

	/**
	 * Stays null rather than empty after string parsing, so the XML and string writers see no
	 * ACLs.
	 */
	public Vector m_acls;

	/** used if attribute is of type HTML */
	public int m_htmlEditingOption = HTML_EDITING_EDITOR;

	public boolean m_inlineMode;

	public boolean m_isPassword;

	public boolean m_confirmPassword;

	public boolean m_saveOnSelect;

	public String m_emptyText;

	public boolean m_includeEmptyTextInChoices;

	public boolean m_displayCounter;

	public InputMaskData m_maskData;

	// used by XMLParser, which fills this instance from XML
	TextPresentationInfoHandler() {
	}

	/**
	 * A null string gives the defaults for the text type; anything else is parsed positionally.
	 */
	public TextPresentationInfoHandler(String presentationStr, int textType) {
		if (presentationStr == null)
			initDefault(textType);
		else
			initialiseFromString(presentationStr, textType);
	}

	/* creates the presentation of an entity attribute, using defaults if it has no presentation string */
	public TextPresentationInfoHandler(EntityAttribute ea) {
		// Token 3 of a presentation string can later overwrite this generated label.
		m_label = generateLabel(ea.getName());
		String presStr = ea.getPresentationString();
		if (presStr == null) {
			int textType = ea.getTextType();
			initDefault(textType);
			// Without a presentation string, non-HTML text with static choices gets a symbol width
			// of -1 so that no size is written. Other text is sized from its length; for example,
			// length 120 gives 50 symbols and a height of fromNmbOfLines(2) = 58.
			if (textType != EntityAttribute.TEXT_TYPE_HTML) {
				StaticChoicesInfo choices = ea.getStaticChoices();
				if (choices != null)
					m_widthSym = -1;
				else {
					int length = ea.getLength();
					setWidthAndLineNumber(length);
				}
			}
		} else
			initialiseFromString(presStr, ea.getTextType());
	}

	@Override
	public void setStyle(FormStyle style) {
		// The style's values override whatever was parsed before, including any pixel width.
		super.setStyle(style);
		m_includeEmptyTextInChoices = style.includeUndefined();
		m_mobilePopup = style.mobileChoices();
		m_widthSym = style.getWidthInSymbols();
		m_widthPx = style.getWidthPx();
	}

	/**
	 * Worked cases: length 40 gives 40 symbols and leaves the height alone; 80 gives 50 and -1;
	 * 120 gives 50 and 58; 200 gives 50 and 72. Zero or a negative length changes nothing.
	 */
	public void setWidthAndLineNumber(int textLength) {
		// if max length > MAX_WIDTH we don't know how value will look like and set 50
		if (textLength > MAX_WIDTH) {
			m_widthSym = 50;
			if (textLength < 100)
				m_heightPx = fromNmbOfLines(1);
			else if (textLength < 150)
				m_heightPx = fromNmbOfLines(2);
			else
				m_heightPx = fromNmbOfLines(3);
		} else if (textLength > 0)
			m_widthSym = textLength;
	}
	
	/**
	 * One line or fewer gives -1, meaning single line; otherwise 30 + 14 per line, so 2 gives 58,
	 * 3 gives 72 and 5 gives 100.
	 */
	public static int fromNmbOfLines(int nmbOfLines) {
		return nmbOfLines <= 1 ? -1 : 30 + 14*nmbOfLines;
	}

	/**
	 * Each token index has a fixed meaning matching buildPresentationString. StringTokenizer skips
	 * empty tokens, so every field must be non-empty, or all later fields shift down by one.
	 */
	protected void initialiseFromString(String str, int textType) {
		// Token 8 may override this default description location.
		m_descrLocation = GeneralPresentationInfoHandler.DESCR_UNDERNEATH;
		StringTokenizer tokens = new StringTokenizer(str, "@");
		int tokenCounter = 0;
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			// A non-numeric token leaves its field unchanged and parsing goes on, because the
			// counter is incremented after the catch.
			try {
				if (tokenCounter == 0) {// number of lines + textType
					// Plain text turns a count such as "3" into 72 pixels. HTML with more than one
					// line takes the number as pixels, so "300" gives 300 rather than 30 + 14 *
					// 300.
					int nmbOfLines = Integer.parseInt(token);
					m_heightPx = fromNmbOfLines(nmbOfLines);
					if (nmbOfLines > 1 && textType == EntityAttribute.TEXT_TYPE_HTML)
						m_heightPx = nmbOfLines;
				} else if (tokenCounter == 1) {// width + textType
					int width = Integer.parseInt(token);
					// For HTML with a positive width, the value is a pixel width and the symbol
					// width is cleared. Otherwise it is a symbol width, including -1.
					if (textType == EntityAttribute.TEXT_TYPE_HTML && width > 0) {
						m_widthPx = width;
						m_widthSym = -1;
					} else
						m_widthSym = width;
				} else if (tokenCounter == 2) {// radio/pick list info
					// "y" gives a default RadioInfo and "null" or "n" gives none; any other text
					// is parsed by RadioInfo.initFromString.
					if (token.equalsIgnoreCase("y"))
						m_radio = new RadioInfo();
					else if (token.equalsIgnoreCase("null") || token.equalsIgnoreCase("n"))
						;
					else {
						m_radio = new RadioInfo();
						m_radio.initFromString(token);
					}
				} else if (tokenCounter == 3) {
					m_label = Utils.fromTokenString(token);
				} else if (tokenCounter == 4) {
					// token is ignored
				} else if (tokenCounter == 5) {
					m_descr = Utils.fromTokenString(token);
				} else if (tokenCounter == 6) {
					// When "y" and radio info exists, the column widths become a list holding one
					// null entry; buildPresentationString always writes "n" here.
					boolean radioVertical = token.equals("y");
					if (radioVertical && m_radio != null) {
						m_radio.m_colWidths = new Vector();
						m_radio.m_colWidths.add(null);
					}
				} else if (tokenCounter == 7) {
					initRulesFromString(token);
				} else if (tokenCounter == 8) {
					initDescrLocation(token);
				} else if (tokenCounter == 9) {
					// editable pick list info
					Vector acls = new Vector();
					// Fills acls as a side effect and returns the editable flag; an empty list is
					// stored as null.
					m_choicesEditable = initEditableChoicesFromString(token, acls);
					m_acls = acls.size() == 0 ? null : acls;
				} else if (tokenCounter == 10)
					m_labelImage = Utils.fromTokenString(token);
				else if (tokenCounter == 11)
					m_htmlEditingOption = Integer.parseInt(token);
				else if (tokenCounter == 12) {
					// Token 12 fills the pixel width only if token 1 did not already set it for
					// HTML, so the token 1 value wins.
					if (m_widthPx <= 0)
						m_widthPx = Integer.parseInt(token);
				} else if (tokenCounter == 13)
					m_isPassword = token.equals("y");
				else if (tokenCounter == 14)
					m_confirmPassword = token.equals("y");
				else if (tokenCounter == 15)
					m_saveOnSelect = token.equals("y");
				else if (tokenCounter == 16)
					initStylesFromString(token);
				else if (tokenCounter == 17)
					m_emptyText = Utils.fromTokenString(token);
				else if (tokenCounter == 18)
					m_includeEmptyTextInChoices = token.equals("y");
				else if (tokenCounter == 19)
					m_initScript = Utils.fromTokenString(token);
				else if (tokenCounter == 20)
					m_inlineMode = token.equals("y");
				else if (tokenCounter == 21)
					m_displayCounter = token.equals("y");
				else if (tokenCounter == 22) {
					// buildPresentationString writes "1" at token 0, which gives -1, so a stored
					// height is restored here instead.
					if (m_heightPx <= 0)
						m_heightPx = Integer.parseInt(token);
				} else if (tokenCounter == 23) {
					// "null" means no tag field; anything else is a "y^n" string for
					// TagFieldInfo.fromString.
					if (token.equalsIgnoreCase("null"))
						m_tagFieldInfo = null;
					else
						m_tagFieldInfo = TagFieldInfo.fromString(token);
				} else if (tokenCounter == 24) {
					String inputMask = Utils.fromTokenString(token);
					// Tokens 25 and 26 apply only once this token has created mask data.
					if (inputMask != null)
						m_maskData = new InputMaskData(inputMask);
				} else if (tokenCounter == 25) {
					if (m_maskData != null)
						m_maskData.m_storeUnmasked = token.equalsIgnoreCase("y");
				} else if (tokenCounter == 26) {
					if (m_maskData != null)
						m_maskData.m_promptChar = Utils.fromTokenString(token);
				} else if (tokenCounter == 27)
					m_mobilePopup = token.equals("y");
			} catch (NumberFormatException ex) {
			}
			tokenCounter++;
		}
	}

	/**
	 * HTML defaults to 500 by 300 pixels with no symbol width; other text defaults to 20 symbols
	 * with both pixel sizes unset.
	 */
	protected void initDefault(int textType) {
		if (textType == EntityAttribute.TEXT_TYPE_HTML) {
			m_heightPx = 300;
			m_widthPx = 500;
			m_widthSym = -1;
		} else {
			m_widthSym = DEFAULT_WIDTH;
			m_widthPx = -1;
			m_heightPx = -1;
		}
	}

	/**
	 * Writes exactly 28 tokens in the order initialiseFromString reads them. Token 0 is always
	 * "1", tokens 4, 6 and 16 are always "n", the height goes to token 22 and the pixel width to
	 * token 12. Absent objects are written as "null" so that no field is empty. For HTML, a symbol
	 * width of -1 in token 1 leaves the pixel width to token 12.
	 */
	public String buildPresentationString() {
		return new StringBuilder("1@").append(
				new Integer(m_widthSym).toString()).append("@").append(m_radio != null ? m_radio.buildPresentationString() : "null")
				.append("@").append(Utils.toTokenString(m_label)).append("@").append(
				"n")
				.append("@").append(Utils.toTokenString(m_descr)).append("@").append("n")
				.append("@").append(buildRulesString())
				.append("@").append(m_descrLocation).append("@").append(appendEditableChoices(m_choicesEditable, m_acls))
				.append("@").append(Utils.toTokenString(m_labelImage))
				.append("@").append(new Integer(m_htmlEditingOption).toString()).append("@")
				.append(new Integer(m_widthPx).toString()).append("@").append(m_isPassword ? "y" : "n").append("@")
				.append(m_confirmPassword ? "y" : "n").append("@")
				.append(m_saveOnSelect ? "y" : "n").append("@").append("n@")
				.append(Utils.toTokenString(m_emptyText)).append("@").append(m_includeEmptyTextInChoices ? "y" : "n").append("@")
				.append(Utils.toTokenString(m_initScript)).append("@").append(m_inlineMode ? "y" : "n")
				.append("@").append(m_displayCounter ? "y" : "n").append("@")
				.append(new Integer(m_heightPx).toString()).append("@").append(m_tagFieldInfo != null ? m_tagFieldInfo.toString() : "null")
				.append("@")
				.append(m_maskData == null ? "null" : Utils.toTokenString(m_maskData.m_inputMask)).append("@")
				.append(m_maskData == null ? "n" : m_maskData.m_storeUnmasked ? "y" : "n").append("@")
				.append(m_maskData == null ? "null" : Utils.toTokenString(m_maskData.m_promptChar)).append("@")
				.append(m_mobilePopup ? "y" : "n")
				.toString();
	}

	/**
	 * Writes optional attributes only when they differ from the parser's defaults: positive sizes,
	 * true flags, a non-default HTML option and non-null empty text. Radio and tag field children
	 * are indented two more than the element. The height is written directly, with no
	 * number_of_lines.
	 */
	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append("text_attribute_presentation");
		appendGeneralXML(buffer);
		if (m_widthSym > 0) {
			buffer.append(" size=\"");
			buffer.append(m_widthSym);
			buffer.append("\"");
		}	
		if (m_widthPx > 0) {
			buffer.append(" width=\"");
			buffer.append(m_widthPx);
			buffer.append("\"");
		}
		if (m_heightPx > 0) {
			buffer.append(" height=\"");
			buffer.append(m_heightPx);
			buffer.append("\"");
		}	
		if (m_mobilePopup)
			buffer.append(" mobile_popup=\"true\"");
		if (m_choicesEditable)
			buffer.append(" choices_editable=\"true\"");
		if (m_isPassword)
			buffer.append(" is_password=\"true\"");
		if (m_confirmPassword)
			buffer.append(" confirm_password=\"true\"");
		if (m_saveOnSelect)
			buffer.append(" save_on_select=\"true\"");
		if (m_includeEmptyTextInChoices)
			buffer.append(" include_empty_in_choices=\"true\"");
		if (m_inlineMode)
			buffer.append(" html_inline_mode=\"true\"");
		if (m_displayCounter)
			buffer.append(" display_counter=\"true\"");
		if (m_htmlEditingOption != HTML_EDITING_EDITOR) {
			buffer.append(" html_option=\"");
			buffer.append(m_htmlEditingOption);
			buffer.append("\"");
		}
		if (m_emptyText != null) {
			buffer.append(" empty_text=\"");
			// The empty text is escaped by ParserUtils.toXMLString before it goes into the
			// attribute.
			buffer.append(ParserUtils.toXMLString(m_emptyText));
			buffer.append("\"");
		}
		// Mask attributes go into the open start tag, so this must come before the ">".
		if (m_maskData != null)
			m_maskData.toXML(buffer);
		buffer.append(">");
		if (m_radio != null) {
			buffer.append(m_radio.toXML(ident + 2));
			buffer.append("\r\n");
		}
		if (m_tagFieldInfo != null) {
			buffer.append(m_tagFieldInfo.toXML(ident + 2));
			buffer.append("\r\n");
		}
		// Rules, ACLs and script are written after the child elements, and before the closing tag.
		appendRulesXML(ident, buffer);
		appendAclsXML(m_acls, ident, buffer);
		appendScriptXML(buffer);

		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append("text_attribute_presentation");
		buffer.append(">");

		return buffer.toString();
	}

	public static class XMLParser extends GeneralPresentationInfoHandler.XMLParser {
		public static final String ELEMENT_TAG = "text_attribute_presentation";

		/**
		 * Accumulates the text of each acl child and is handed to the handler in handleEndElement;
		 * it stays null if no acl elements occur.
		 */
		private transient Vector m_acls;

		public XMLParser() {
			m_gph = new TextPresentationInfoHandler();
		}

		/**
		 * Attribute order matters here. number_of_lines sets the height first, where absence gives
		 * fromNmbOfLines(1) = -1, and a height attribute then overrides it. A non-numeric size,
		 * width, height or html_option value lets NumberFormatException escape, unlike string
		 * parsing, which skips bad tokens.
		 */
		public int startElement(Attributes attrs) throws SAXException {
			parseGeneralAttrs(m_gph, attrs);

			String s = attrs.getValue("number_of_lines");
			if (m_gph instanceof TextPresentationInfoHandler)
				((TextPresentationInfoHandler) m_gph).m_heightPx = fromNmbOfLines(s == null ? 1
						: Integer.parseInt(s));

			s = attrs.getValue("size");
			// An absent size gives -1, which matches what toXML omits when the width is not
			// positive.
			if (m_gph instanceof TextPresentationInfoHandler)
				((TextPresentationInfoHandler) m_gph).m_widthSym = s == null ? -1
						: Integer.parseInt(s);
			else if (m_gph instanceof NumberPresentationInfoHandler)
				((NumberPresentationInfoHandler) m_gph).m_width = s == null ? -1 : Integer
						.parseInt(s);
			else if (m_gph instanceof DatePresentationInfoHandler)
				((DatePresentationInfoHandler) m_gph).m_width = s == null ? -1 : Integer
						.parseInt(s);
			
			s = attrs.getValue("width");
			if (s != null) {
				if (m_gph instanceof TextPresentationInfoHandler)
					((TextPresentationInfoHandler) m_gph).m_widthPx = Integer.parseInt(s);
				else if (m_gph instanceof NumberPresentationInfoHandler)
					((NumberPresentationInfoHandler) m_gph).m_widthPx = Integer.parseInt(s);
				else if (m_gph instanceof DatePresentationInfoHandler)
					((DatePresentationInfoHandler) m_gph).m_widthPx = Integer.parseInt(s);
			}
			
			s = attrs.getValue("height");
			if (s != null && m_gph instanceof TextPresentationInfoHandler)
				((TextPresentationInfoHandler) m_gph).m_heightPx = Integer.parseInt(s);
			
			s = attrs.getValue("mobile_popup");
			if (s != null && s.equalsIgnoreCase("true") && m_gph instanceof TextPresentationInfoHandler)
				((TextPresentationInfoHandler) m_gph).m_mobilePopup = true;

			// Flags are only ever set to true, on a case-insensitive "true"; anything else keeps
			// the defaults of the freshly created handler.
			s = attrs.getValue("choices_editable");
			if (s != null && s.equalsIgnoreCase("true")) {
				if (m_gph instanceof TextPresentationInfoHandler)
					((TextPresentationInfoHandler) m_gph).m_choicesEditable = true;
				else if (m_gph instanceof NumberPresentationInfoHandler)
					((NumberPresentationInfoHandler) m_gph).m_choicesEditable = true;
				else if (m_gph instanceof DatePresentationInfoHandler)
					((DatePresentationInfoHandler) m_gph).m_choicesEditable = true;
			}

			s = attrs.getValue("is_password");
			if (s != null && m_gph instanceof TextPresentationInfoHandler && s.equalsIgnoreCase("true"))
				((TextPresentationInfoHandler) m_gph).m_isPassword = true;

			s = attrs.getValue("confirm_password");
			if (s != null && m_gph instanceof TextPresentationInfoHandler && s.equalsIgnoreCase("true"))
				((TextPresentationInfoHandler) m_gph).m_confirmPassword = true;

			s = attrs.getValue("include_empty_in_choices");
			if (s != null && m_gph instanceof TextPresentationInfoHandler
					&& s.equalsIgnoreCase("true"))
				((TextPresentationInfoHandler) m_gph).m_includeEmptyTextInChoices = true;

			s = attrs.getValue("html_inline_mode");
			if (s != null && m_gph instanceof TextPresentationInfoHandler && s.equalsIgnoreCase("true"))
				((TextPresentationInfoHandler) m_gph).m_inlineMode = true;

			s = attrs.getValue("display_counter");
			if (s != null && m_gph instanceof TextPresentationInfoHandler && s.equalsIgnoreCase("true"))
				((TextPresentationInfoHandler) m_gph).m_displayCounter = true;

			s = attrs.getValue("save_on_select");
			if (s != null && s.equalsIgnoreCase("true")) {
				if (m_gph instanceof TextPresentationInfoHandler)
					((TextPresentationInfoHandler) m_gph).m_saveOnSelect = true;
				else if (m_gph instanceof NumberPresentationInfoHandler)
					((NumberPresentationInfoHandler) m_gph).m_saveOnSelect = true;
				else if (m_gph instanceof DatePresentationInfoHandler)
					((DatePresentationInfoHandler) m_gph).m_saveOnSelect = true;
			}

			s = attrs.getValue("empty_text");
			if (s != null) {
				if (m_gph instanceof TextPresentationInfoHandler)
					((TextPresentationInfoHandler) m_gph).m_emptyText = s;
				else if (m_gph instanceof NumberPresentationInfoHandler)
					((NumberPresentationInfoHandler) m_gph).m_emptyText = s;
				else if (m_gph instanceof DatePresentationInfoHandler)
					((DatePresentationInfoHandler) m_gph).m_emptyText = s;
			}

			s = attrs.getValue("html_option");
			if (s != null && m_gph instanceof TextPresentationInfoHandler)
				((TextPresentationInfoHandler) m_gph).m_htmlEditingOption = Integer
						.parseInt(s);

			// store_unmasked and prompt_char are read only when input_mask is present; the prompt
			// character stays null if its attribute is absent.
			s = attrs.getValue("input_mask");
			if (s != null && m_gph instanceof TextPresentationInfoHandler) {
				TextPresentationInfoHandler tph = (TextPresentationInfoHandler) m_gph;
				tph.m_maskData = new InputMaskData(s);
				s = attrs.getValue("store_unmasked");
				tph.m_maskData.m_storeUnmasked = s != null && s.equalsIgnoreCase("true");
				tph.m_maskData.m_promptChar = attrs.getValue("prompt_char");
			}

			// Keeps this parser active, so child elements and acl text are still delivered to it.
			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * Only radio_info and tag_field_info get dedicated sub-parsers here; every other child tag
		 * goes to the base class.
		 */
		protected IXMLParser createSubParser(String tag, Attributes attrs) {
			if (tag.equalsIgnoreCase("radio_info"))
				return new RadioInfo.XMLParser();
			if (tag.equalsIgnoreCase(TagFieldInfo.XMLParser.ELEMENT_TAG))
				return new TagFieldInfo.XMLParser();

			return super.createSubParser(tag, attrs);
		}

		protected String getEndElement() {
			return ELEMENT_TAG;
		}

		protected void handleEndChild() {
			// Copies the finished sub-parser's result into the matching field; the tag field
			// result is assigned only to a text handler.
			if (m_subParser instanceof RadioInfo.XMLParser) {
				if (m_gph instanceof TextPresentationInfoHandler)
					((TextPresentationInfoHandler) m_gph).m_radio = ((RadioInfo.XMLParser) m_subParser).m_info;
				else if (m_gph instanceof NumberPresentationInfoHandler)
					((NumberPresentationInfoHandler) m_gph).m_radio = ((RadioInfo.XMLParser) m_subParser).m_info;
				else if (m_gph instanceof DatePresentationInfoHandler)
					((DatePresentationInfoHandler) m_gph).m_radio = ((RadioInfo.XMLParser) m_subParser).m_info;
			} else if (m_subParser instanceof TagFieldInfo.XMLParser)
				((TextPresentationInfoHandler) m_gph).m_tagFieldInfo = ((TagFieldInfo.XMLParser) m_subParser).m_info;
			else
				super.handleEndChild();
		}

		protected void handleEndElement() throws Exception {
			// The base class finishes first, then the ACL list is passed over, which is null when
			// no acl elements were seen.
			super.handleEndElement();
			if (m_gph instanceof TextPresentationInfoHandler)
				((TextPresentationInfoHandler) m_gph).m_acls = m_acls;
			else if (m_gph instanceof NumberPresentationInfoHandler)
				((NumberPresentationInfoHandler) m_gph).m_acls = m_acls;
			else if (m_gph instanceof DatePresentationInfoHandler)
				((DatePresentationInfoHandler) m_gph).m_acls = m_acls;
		}

		protected void handleCharBuffer(String tag) {
			if (tag.equalsIgnoreCase("acl")) {
				if (m_acls == null)
					m_acls = new Vector();
				// Each acl element adds one entry holding its buffered character text.
				m_acls.add(m_charBuffer.toString());
			} else
				super.handleCharBuffer(tag);
		}

		protected boolean supportsCharBuffer(String tag) {
			// Reporting acl here makes the base parser buffer its characters, so handleCharBuffer
			// receives that text.
			return tag.equalsIgnoreCase("acl") ? true : super.supportsCharBuffer(tag);
		}
	}
}

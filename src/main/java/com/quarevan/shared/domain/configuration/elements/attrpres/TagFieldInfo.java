/*
 * Holds two flags for a tag field, stacked and filtered pick list, and converts them to and from
 * two forms. One is a compact "y^n" string that TextPresentationInfoHandler places as one token of
 * its '@'-separated presentation string. The other is a self-closing tag_field_info XML element
 * with true/false attributes. The nested XMLParser builds an instance from that element's
 * attributes as soon as the start tag arrives.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TagFieldInfo implements Serializable {
	public boolean m_stacked;
	public boolean m_filterPickList;

	public TagFieldInfo(boolean stacked, boolean filterPickList) {
		m_stacked = stacked;
		m_filterPickList = filterPickList;
	}

	/**
	 * The stacked flag comes first, then the filter flag; stacked true and filter false gives
	 * "y^n", which fromString reads back.
	 */
	public String toString() {
		return new StringBuilder(String.valueOf(m_stacked ? "y" : "n")).append("^")
				.append(m_filterPickList ? "y" : "n").toString();
	}

	/* load TagFieldInfo object from string presentation */
	public static TagFieldInfo fromString(String s) {
		boolean stacked = false;
		boolean filterPickList = false;
		// Only the first two tokens count and any further ones are ignored; a missing token leaves
		// its flag false. StringTokenizer skips empty tokens, so "^y" yields the single token "y"
		// and sets stacked, not the filter flag.
		StringTokenizer tokenizer = new StringTokenizer(s, "^");
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (i == 0)
				stacked = token.equalsIgnoreCase("y");
			else if (i == 1)
				filterPickList = token.equalsIgnoreCase("y");
			i++;
		}
		return new TagFieldInfo(stacked, filterPickList);
	}

	public String toXML(int ident) {
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append("tag_field_info");
		buffer.append(" stacked=\"");
		// The booleans print as "true"/"false", which XMLParser.startElement compares
		// case-insensitively against "true".
		buffer.append(m_stacked);
		buffer.append("\" filter_list=\"");
		buffer.append(m_filterPickList);
		buffer.append("\" /> \r\n");
		return buffer.toString();
	}

	public static class XMLParser implements IXMLParser {
		public static final String ELEMENT_TAG = "tag_field_info";

		public TagFieldInfo m_info;

		public int startElement(Attributes attrs) throws SAXException {
			// Both attributes must be present, because getValue returns null for an absent
			// attribute and equalsIgnoreCase is then called on that null.
			String s = attrs.getValue("stacked");
			boolean stacked = s.equalsIgnoreCase("true");
			s = attrs.getValue("filter_list");
			boolean filterPickList = s.equalsIgnoreCase("true");
			m_info = new TagFieldInfo(stacked, filterPickList);
			// The element has no children or text, so the parser finishes at the start tag; the
			// text presentation parser then reads m_info in handleEndChild.
			return IXMLParser.FINISH_REQUEST;
		}

		public int startChild(String tag, Attributes attrs) throws SAXException {
			return IXMLParser.CONTINUE_REQUEST;
		}

		public void characters(char ch[], int start, int length) throws SAXException {
		}

		public int endElement(String tag) throws SAXException {
			return IXMLParser.FINISH_REQUEST;
		}
	}
}

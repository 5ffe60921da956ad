package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** 
 * This is the CSS string to be applied to the GUI element that represents the relevant data
 * or the label that corresponds to it.
 * 
 */
public class StyleString
	implements Serializable
{
    /** If this style string is applicable to the input field */
    public static final int INPUT_ONLY = 0;

    /** If this style string is applicable to both input field and fields's label */
    public static final int INPUT_AND_LABEL = INPUT_ONLY + 1;

    /** If this style string is applicable to the field's label */
    public static final int LABEL_ONLY = INPUT_AND_LABEL + 1;

    /** The Style string */
	public String m_styleStr;

    /** To which GUI elements the style must be applied to */
    public int m_applicableTo = INPUT_ONLY;

	/**
	 * Shared by all instances and built on the first construction.
	 */
	private static SDOType s_type;

	private static final String ATTR_STYLE_STR = "SS";
	private static final String ATTR_APPLICABLE = "AT";

	public StyleString(String styleStr, int applicableTo)
	{
		if (s_type == null)
			initType();

		m_styleStr = styleStr;
		m_applicableTo = applicableTo;
	}

	/**
	 * Used by the parser and fromDataObject. The style text is null and it applies to INPUT_ONLY.
	 */
	StyleString()
	{
		if (s_type == null)
			initType();
	}

	public SDOType getSDOType()
	{
		return s_type;
	}

	/**
	 * Converts this style string  into a data object.
	 * 
	 * @return The style string  as a data object (never <code>null</code>).
	 */
	public DataObject asDataObject(){

		SimpleDataObject dob = new SimpleDataObject(s_type);

		try{
			dob.setAttributeValue(ATTR_STYLE_STR, m_styleStr);
			dob.setAttributeValue(ATTR_APPLICABLE, new Integer(m_applicableTo));
		}
		catch(Exception e){}
		return dob;
	}

	/**
	 * A missing AT keeps INPUT_ONLY, and a missing SS keeps null.
	 */
	public static StyleString fromDataObject(DataObject dob){

		StyleString ss = new StyleString();

		try{
			ss.m_styleStr = (String)dob.getAttributeValue(ATTR_STYLE_STR);
		}
		catch (Exception e) {}

		try{
			ss.m_applicableTo = ((Integer)dob.getAttributeValue(ATTR_APPLICABLE)).intValue();
		}
		catch (Exception e) {}

		return ss;
	}

	public String toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(ident + 2, buffer);
		buffer.append("<").append(XMLParser.ELEMENT_TAG);
		buffer.append(" ").append(XMLParser.ATTR_APPLICABLE);
		buffer.append("=\"").append(m_applicableTo).append("\"");
		// No line break follows the start tag, since it would be element content and would be
		// read back as part of the style text.
		buffer.append(" >");
		buffer.append(ParserUtils.toXMLString(m_styleStr));
		buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");

		return buffer.toString();
	}

	private void initType(){

		s_type = new SDOType("StyleString");

		try{
			s_type.addAttribute(ATTR_APPLICABLE, SDOType.INT32);
			s_type.addAttribute(ATTR_STYLE_STR, SDOType.STRING);
		}
		catch (Exception e) {}
	}

	/**
	 * Style string xml definition parser
	 * 
	 */
	public static class XMLParser
		implements IXMLParser
	{
		/** StyleString xml element tag name */
		public static final String ELEMENT_TAG = "style_string";

		/** Applicability attr name */
		private static final String ATTR_APPLICABLE = "applicable_to";

		/** StyleString condition under which it will be applicable */
		private static final String ATTR_CONDITION = "condition";

		/** Style string */
		public StyleString m_styleStr;	

		/** Condition read from the element */
		public String m_condition;

		/**For the time when reading the string data of the string style*/
		private transient StringBuffer m_charBuffer;

		public XMLParser()
		{
			m_styleStr = new StyleString();
			m_charBuffer = new StringBuffer();
		}

        /**
         * @see com.quarevan.shared.xml.IXMLParser#startElement(org.xml.sax.Attributes)
         */
        public int startElement(Attributes atts) throws SAXException{
			// applicable_to is required. If it is missing or not numeric, parseInt throws
			// NumberFormatException rather than SAXException.
			m_styleStr.m_applicableTo = Integer.parseInt(atts.getValue(ATTR_APPLICABLE));
			// Kept on the parser only; it is not copied into the StyleString.
			m_condition = atts.getValue(ATTR_CONDITION);
			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * @see com.quarevan.shared.xml.IXMLParser#startChild(java.lang.String,org.xml.sax.Attributes)
		 */
		public int startChild(String qName,Attributes atts) throws SAXException{
			return IXMLParser.CONTINUE_REQUEST;
		}

	    /**
	     * @see com.quarevan.shared.xml.IXMLParser#characters(char[], int, int)
	     */
	    public void characters(char[] ch, int start, int length) throws SAXException{
			/*many xml parsers may call characters() method many times for a single xml element
			  therefore take that into account, don't create a string only here*/
			for (int i = start; i < start + length; i++) {
				// All text pieces are collected until the end tag. Text from any nested element is
				// collected here too.
				m_charBuffer.append(ch[i]);
			}
			return;
	    }

	    /**
	     * @see com.quarevan.shared.xml.IXMLParser#endElement(java.lang.String)
	     */
        public int endElement(String name) throws SAXException{
			m_styleStr.m_styleStr = m_charBuffer.toString();
			// The buffer is dropped, so a parser instance reads one element only. Any end tag,
			// whatever its name, finishes it.
			m_charBuffer = null;
			return IXMLParser.FINISH_REQUEST;
		}
	}	
}

package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Info for attr that has choices
 * 
 *
 */

public class RadioInfo
	implements Serializable
{
	/** Whether the field for the attr choices should look like "New version" entry field, or 
	 * "Old version" entry field */
	public boolean m_isNewVersion;

	/** Whether a check box for every choice should be created or a checkbox with a list */
	public boolean m_checkboxes;

	/** Holds the widths for the columns of the choice fields (Float, Integer or null) */
	public Vector m_colWidths;

	public RadioInfo()
	{
		super();
	}

	/**
	 * Format: version~checkbox flag, then one token per width. Example: new version, checkboxes,
	 * widths [0.5, 100, null] gives "nv~y~0.5~100~null".
	 */
	public String buildPresentationString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(m_isNewVersion ? "nv" : "ov");
		buffer.append("~");
		buffer.append(m_checkboxes ? "y" : "n");

		if (m_colWidths != null)
		{
			Iterator iter = m_colWidths.iterator();
			while (iter.hasNext())
			{
				Object val = iter.next();
				buffer.append("~").append((val == null) ? "null" : val);
			}
		}

		return buffer.toString();
	}

	/**
	 * Token 0 is the version and token 1 is the checkbox flag. Later tokens are widths: one
	 * containing "." becomes a Float, otherwise an Integer. Anything that does not parse throws
	 * NumberFormatException. StringTokenizer skips empty tokens, so "nv~~y" still reads "y" as
	 * token 1.
	 */
	public void initFromString(String str)
	{
		StringTokenizer tokenizer = new StringTokenizer(str, "~", false);
		int counter = 0;
		String token;

		while (tokenizer.hasMoreTokens())
		{
			token = tokenizer.nextToken();

			if (counter == 0)
				m_isNewVersion = token.equalsIgnoreCase("nv");
			else if (counter == 1)
				m_checkboxes = token.equalsIgnoreCase("y");
			else
			{
				// The widths are only replaced when a third token exists. With two tokens, earlier
				// widths stay.
				if (counter == 2)
					m_colWidths = new Vector();

				if (token.equalsIgnoreCase("null"))
					m_colWidths.add(null);
				else if (token.indexOf(".") >= 0)
				{
					float f = Float.parseFloat(token);
					m_colWidths.add(new Float(f));
				}
				else
				{
					int i = Integer.parseInt(token);
					m_colWidths.add(new Integer(i));
				}
			}
			counter++;
		}
	}

	/**
	 * Flags are written only when true, because the parser reads an absent flag as false. Each
	 * width becomes a col_width child carrying its type and its value.
	 */
	public String toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(ident, buffer);
		buffer.append("<").append(XMLParser.ELEMENT_TAG);
		if (m_isNewVersion)
			buffer.append(" ").append(XMLParser.ATTR_NEW_VERSION).append("=\"true\"");
		if (m_checkboxes)
			buffer.append(" ").append(XMLParser.ATTR_CHECKBOXES).append("=\"true\"");
		buffer.append("> \r\n");

		if (m_colWidths != null)
		{
			Iterator iter = m_colWidths.iterator();
			while (iter.hasNext())
			{
				Object val = iter.next();
				Utils.identLine(ident + 2, buffer);
				buffer.append("<").append(XMLParser.ELEMENT_NAME);
				buffer.append(" ").append(XMLParser.ATTR_TYPE).append("=\"");

				if (val instanceof Float)
					buffer.append("float");
				else if (val instanceof Integer)
					buffer.append("int");
				else if (val == null)
					buffer.append("null");
				buffer.append("\"");

				buffer.append(" ").append(XMLParser.ATTR_WIDTH).append("=\"");
				buffer.append((val == null) ? "null" : val.toString()).append("\"");
				buffer.append(" /> \r\n");
			}
		}

		Utils.identLine(ident, buffer);
		buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");

		return buffer.toString();
	}

	/**
	 * Parses the radio info spec from the xml representation (from the
	 * "radio_info" element).
	 */
	public static class XMLParser
		implements IXMLParser
	{
		/** radio info xml element tag name */
		public static final String ELEMENT_TAG = "radio_info";

		/** column width xml element tag name */
		public static final String ELEMENT_NAME = "col_width";

		/** whether "New version" entry field must be generated for this radio */
		private static final String ATTR_NEW_VERSION = "new_version";		

		/** whether check boxes should be generated for this radio */
		private static final String ATTR_CHECKBOXES = "checkboxes";		

		/** column width type */
		private static final String ATTR_TYPE = "type";		

		/** column width  */
		private static final String ATTR_WIDTH = "value";		

		/**the result*/
		RadioInfo m_info = new RadioInfo();	

		/**the column widths*/
		private transient Vector m_colWidths;

		/**
		 * @see com.quarevan.shared.xml.IXMLParser#startElement(org.xml.sax.Attributes)
		 */
		public int startElement(Attributes attrs) throws SAXException
		{
			String value = attrs.getValue(ATTR_NEW_VERSION);
			if (value != null && value.equalsIgnoreCase("true"))
				m_info.m_isNewVersion = true;

			value = attrs.getValue(ATTR_CHECKBOXES);
			if (value != null && value.equalsIgnoreCase("true"))
				m_info.m_checkboxes = true;

			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * @see com.quarevan.shared.xml.IXMLParser#startChild(java.lang.String,org.xml.sax.Attributes)
		 */
		public int startChild(String qName,Attributes atts) throws SAXException
		{
			// A col_width without a type aborts the parse. One without a value, or with an unknown
			// type, is skipped.
			if (qName.equalsIgnoreCase(ELEMENT_NAME))
			{
				String colType = atts.getValue(ATTR_TYPE);
				if (colType == null)
					throw new SAXException("NO type specified for column width of the radio");

				String value = atts.getValue(ATTR_WIDTH);		
				if (value != null)
				{
					if (m_colWidths == null)
						m_colWidths = new Vector();

					if (colType.equalsIgnoreCase("float"))
					{
						float f = Float.parseFloat(value);
						m_colWidths.add(new Float(f));
					}
					else if (colType.equalsIgnoreCase("int"))
					{
						int i = Integer.parseInt(value);
						m_colWidths.add(new Integer(i));
					}
					else if (colType.equalsIgnoreCase("null"))
						m_colWidths.add(null);
				}
			}

			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * @see com.quarevan.shared.xml.IXMLParser#characters(char[],int,int)
		 */
		public void characters(char[] ch,int start,int length)	throws SAXException
		{
		}

		/**
		 * @see com.quarevan.shared.xml.IXMLParser#endElement(java.lang.String)
		 */
		public int endElement(String name) throws SAXException
		{
			// Widths reach m_info only at the closing radio_info tag. 0 is returned only for that
			// tag.
			if (name.equalsIgnoreCase(ELEMENT_TAG))
			{
				m_info.m_colWidths = m_colWidths;
				return IXMLParser.FINISH_REQUEST;
			}

			return IXMLParser.CONTINUE_REQUEST;
		}
	}
}

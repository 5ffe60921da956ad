/*
 * Holds an ordered list of filter attribute entries plus four display settings: at bottom, in
 * header, two grid conditions and grid mode. It converts them to and from openadaptor DataObjects,
 * a delimited token string and indented XML text, and reads XML back through nested SAX-style
 * parsers. Each outer conversion walks the Vector of nested FilterAttribute entries and calls the
 * entry's method of the same kind. Both classes build a shared static SDOType in their
 * constructors, and asDataObject and fromDataObject rely on it, so an instance must exist before
 * that type is used.
 */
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
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FilterAttributes implements Serializable
{
	private boolean m_atBottom;
	private boolean m_inHeader;
	/**
	 * Elements are FilterAttribute and are cast on every read. Null and empty both mean no
	 * entries; fromDataObject, fromDelimitedString and the XML parser produce null rather than an
	 * empty Vector.
	 */
	private Vector m_filterAttributes;
	/**
	 * Shared by every instance and built by the first constructor call through initType, using the
	 * key constants below as attribute names.
	 */
	private static SDOType s_type;
	private static final String ATTR_FAS_ATTRS = "FA";
	private static final String ATTR_FAS_AT_BOTTOM = "FB";
	private static final String ATTR_FAS_IN_HEADER = "FIH";

    public static final int GRID_MODE_MENU = 0;
    public static final int GRID_MODE_ROW = 1;
    public static final int GRID_MODE_BOTH = 2;
	
	private int m_gridMode = GRID_MODE_MENU; //A value from the GRID_MODE_ constants
	private static final String ATTR_FAS_GRID_MODE = "GM";
	private boolean m_gridTwoConditions;
	private static final String ATTR_FAS_GRID_TWOCOND = "GTC";
	
	/**
	 * Ensures the shared type exists before any conversion; the entry list stays null until an
	 * entry is added or parsed.
	 */
	public FilterAttributes()
	{
		if (s_type == null)
			initType();
	}
	
	/**
	 * Keeps the given Vector itself, so changes made through either reference are seen by both.
	 */
	public FilterAttributes(Vector fa)
	{
		if (s_type == null)
			initType();
		m_filterAttributes = fa;
	}
	
	public boolean atBottom() {return m_atBottom;}
	public void setAtBottom(boolean v) {m_atBottom = v;}
	public boolean inHeader() {return m_inHeader;}
	public void setInHeader(boolean v) {m_inHeader = v;}
	public int getGridMode() {return m_gridMode;}
	public void setGridMode(int v) {m_gridMode = v;}
	public boolean gridTwoConditions() {return m_gridTwoConditions;}
	public void setGridTwoConditions(boolean v) {m_gridTwoConditions = v;}
	/**
	 * Returns the held Vector itself, which may be null.
	 */
	public Vector getFilterAttributes() {return m_filterAttributes;}
	
	/**
	 * Creates the list on first use and appends, so a repeated name is kept twice and
	 * findFilterAttribute returns the earlier one.
	 */
	public void addFilterAttribute(String attrName, String title, int width, String elemId, boolean displayChoices, boolean useTitleAsEmptyText, String initScript, String renderScript, boolean gridShowOper, String gridDefaultOper)
	{
		if (m_filterAttributes == null)
			m_filterAttributes = new Vector();
		m_filterAttributes.add(new FilterAttribute(attrName, title, width, elemId, displayChoices, useTitleAsEmptyText, initScript, renderScript, gridShowOper, gridDefaultOper));
	}
	
	/**
	 * Returns a new Vector of names in list order, null names included, or an empty Vector when
	 * there are no entries.
	 */
	public Vector getAttributeNames()
	{
		Vector results = new Vector();
		if (m_filterAttributes != null)
		{
			Iterator iter = m_filterAttributes.iterator();
			for (;iter.hasNext();)
			{
				FilterAttribute fa = (FilterAttribute) iter.next();
				results.add(fa.m_attrName);
			}
			return results;
		}
		else
			return results;
	}
	
	/**
	 * Unlike getAttributeNames, skips null titles, so positions need not match the entries: titles
	 * "A", null, "C" give a Vector of two.
	 */
	public Vector getAttributeTitles()
	{
		Vector results = new Vector();
		if (m_filterAttributes != null)
		{
			Iterator iter = m_filterAttributes.iterator();
			for (;iter.hasNext();)
			{
				FilterAttribute fa = (FilterAttribute) iter.next();
				if (fa.m_title != null)
					results.add(fa.m_title);
			}
			return results;
		}
		else
			return results;
	}

	/**
	 * Renames entries by position only when the counts match; a list of a different size is
	 * ignored without error, and an empty list against no entries changes nothing.
	 */
	public void setAttributeNames(Vector attrNames)
	{
		int sz = m_filterAttributes == null ? 0 : m_filterAttributes.size();
		if (attrNames.size() == sz)
		{
			for (int i = 0; i < sz; i++)
			{
				FilterAttribute fa = (FilterAttribute) m_filterAttributes.get(i);
				String newAttrName = (String) attrNames.get(i);
				fa.m_attrName = newAttrName;
			}
		}
	}
	
	/**
	 * Linear scan returning the first entry whose name equals attrName; entries with a null name
	 * are skipped, and a null attrName finds nothing.
	 */
	public FilterAttribute findFilterAttribute(String attrName)
	{
		if (m_filterAttributes != null)
		{
			Iterator iter = m_filterAttributes.iterator();
			for (;iter.hasNext();)
			{
				FilterAttribute fa = (FilterAttribute) iter.next();
				if (fa.m_attrName != null && fa.m_attrName.equals(attrName))
					return fa;
			}
			return null;
		}
		else
			return null;
	}

	/**
	 * Copies by writing a DataObject and reading it back, so the nested entries are new objects;
	 * if the read fails, the partly filled copy is returned.
	 */
	public FilterAttributes deepCopy()
	{
		FilterAttributes fas = new FilterAttributes();
		try
		{
			fas.fromDataObject(asDataObject());
		}
		catch (Exception e)
		{
		}
		return fas;
	}
	
	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(s_type);
		try
		{
			dob.setAttributeValue(ATTR_FAS_AT_BOTTOM, new Boolean(m_atBottom));
			dob.setAttributeValue(ATTR_FAS_IN_HEADER, new Boolean(m_inHeader));
			dob.setAttributeValue(ATTR_FAS_GRID_TWOCOND, new Boolean(m_gridTwoConditions));
			// Boxed as Integer to match the INT32 declared in initType.
			dob.setAttributeValue(ATTR_FAS_GRID_MODE, new Integer(m_gridMode));
			// An empty list is written as null, and fromDataObject turns that back into a null
			// list.
			if ((m_filterAttributes != null) && (m_filterAttributes.size() != 0))
			{
				int sz = m_filterAttributes.size();
				DataObject[] d = new DataObject[sz];
				for (int i = 0; i < sz; i++)
				{
					FilterAttribute fa = (FilterAttribute) m_filterAttributes.get(i);
					d[i] = fa.asDataObject();
				}
				dob.setAttributeValue(ATTR_FAS_ATTRS, d);
			}
			else
				dob.setAttributeValue(ATTR_FAS_ATTRS, null);
		}
		catch (Exception e)
		{
		}
		return dob;
	}

	/**
	 * Each key is read in its own try block, so a missing attribute resets only that field to its
	 * default: false for flags, GRID_MODE_MENU for the mode and null for the list. Other
	 * DataObjectExceptions propagate to the caller.
	 */
	public void fromDataObject(DataObject dob) throws DataObjectException
	{
		Boolean b;
		Integer i;
		try
		{
			b = (Boolean) dob.getAttributeValue(ATTR_FAS_AT_BOTTOM);
			m_atBottom = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe)
		{m_atBottom = false;}
		try
		{
			b = (Boolean) dob.getAttributeValue(ATTR_FAS_IN_HEADER);
			m_inHeader = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe)
		{m_inHeader = false;}
		try
		{
			b = (Boolean) dob.getAttributeValue(ATTR_FAS_GRID_TWOCOND);
			m_gridTwoConditions = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe)
		{m_gridTwoConditions = false;}
		try
		{
			i = (Integer) dob.getAttributeValue(ATTR_FAS_GRID_MODE);
			m_gridMode = (i == null) ? GRID_MODE_MENU : i.intValue();
		}
		catch (InvalidParameterException ipe)
		{m_gridMode = GRID_MODE_MENU;}
		try
		{
			DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_FAS_ATTRS);
			if ((d != null) && (d.length != 0))
			{
				// Replaces the list rather than appending, so entries held before the call are
				// dropped.
				m_filterAttributes = new Vector(d.length);
				for (int i1 = 0; i1 < d.length; i1++)
				{
					FilterAttribute fa = new FilterAttribute();
					fa.fromDataObject(d[i1]);
					m_filterAttributes.add(fa);
				}
			}
			else
				m_filterAttributes = null;
		}
		catch (InvalidParameterException ipe)
		{m_filterAttributes = null;}
	}

	/**
	 * Token layout is the at-bottom flag, an entry count n, n entries, then in-header,
	 * two-conditions and grid mode. With delimiter "|", "y|2|a^T^10|b^U^5|n|y|1" sets atBottom
	 * true, n=2, parses entries at i=2 and 3, then inHeader false at i=4, gridTwoConditions true
	 * at i=5 and gridMode 1 at i=6. Tokens after these are ignored.
	 */
	public static FilterAttributes fromDelimitedString(String s, String delimiter)
	{
		// StringTokenizer drops empty tokens, so adjacent delimiters do not count as a field and
		// every later position shifts.
		StringTokenizer tokenizer = new StringTokenizer(s, delimiter, false);
		FilterAttributes fas = new FilterAttributes();
		int i = 0;
		int attrsLength = 0;
		for (; tokenizer.hasMoreTokens();)
		{
			String token = tokenizer.nextToken();
			if (i == 0)
					fas.m_atBottom = token.equalsIgnoreCase("y");
			else if (i == 1)
			{
				// With a count of zero or less no list is made and no token falls in the entry
				// range, so the trailing flags start at i=2.
				attrsLength = Integer.parseInt(token);
				if (attrsLength > 0)
					fas.m_filterAttributes = new Vector(attrsLength);
			}
			else if ((i > 1) && (i <= attrsLength + 1))
			{
				// Each entry is split on "^" by FilterAttribute.fromDelimitedString, so the outer
				// delimiter must differ from "^" for an entry to reach here whole.
				FilterAttribute fa = FilterAttribute.fromDelimitedString(token, "^");
				fas.m_filterAttributes.add(fa);
			}
			else if (i == attrsLength + 1 + 1)
				fas.m_inHeader = token.equalsIgnoreCase("y");
			else if (i == attrsLength + 1 + 2)
				fas.m_gridTwoConditions = token.equalsIgnoreCase("y");
			else if (i == attrsLength + 1 + 3)
				fas.m_gridMode = Integer.parseInt(token);
			i++;
		}
		return fas;
	}

	/**
	 * Flags are written only when true, while grid_mode is always written. Each entry is indented
	 * by ident + 2 and followed by CRLF, and the closing tag gets the same indentation call as the
	 * opening one.
	 */
	public String toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<filter_attributes");
		if (m_atBottom)
			buffer.append(" at_bottom=\"true\"");
		if (m_inHeader)
			buffer.append(" in_header=\"true\"");
		if (m_gridTwoConditions)
			buffer.append(" two_conditions=\"true\"");
		buffer.append(" grid_mode=\"");
		buffer.append(m_gridMode);
		buffer.append("\"");
		buffer.append(">\r\n");
		if (m_filterAttributes != null)
		{
			Iterator iter = m_filterAttributes.iterator();
			for (;iter.hasNext();)
			{
				FilterAttribute fa = (FilterAttribute) iter.next();
				buffer.append(fa.toXML(ident + 2));
				buffer.append("\r\n");
			}
		}
		Utils.identLine(ident, buffer);
		buffer.append("</filter_attributes>");
		return buffer.toString();
	}

	public SDOType getSDOType()
	{
		return s_type;
	}

	/**
	 * Types must match the values asDataObject stores. Constructing a FilterAttribute here also
	 * builds the nested type that the entry key refers to. Exceptions from addAttribute are
	 * caught, which leaves the type with the attributes added so far.
	 */
	private void initType()
	{
		s_type = new SDOType("QPI_FilterAttributes");
		try
		{
			s_type.addAttribute(ATTR_FAS_AT_BOTTOM, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_FAS_IN_HEADER, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_FAS_GRID_TWOCOND, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_FAS_GRID_MODE, SDOType.INT32);
			s_type.addAttribute(ATTR_FAS_ATTRS, (new FilterAttribute()).getSDOType());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Parser for a filter_attributes element. startElement reads the flags, and each
	 * filter_attribute child gets its own FilterAttribute.XMLParser. handleEndChild collects each
	 * child's entry, and handleEndElement moves the collection into m_fas.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		/**
		 * Result object; its list is set only in handleEndElement.
		 */
		public FilterAttributes m_fas;
		/**
		 * Stays null when no child was seen, so m_fas then gets a null list rather than an empty
		 * one.
		 */
		private transient Vector m_filterAttrs;

		public XMLParser()
		{
			m_fas = new FilterAttributes();
		}

		/**
		 * Flags are only set to true here, since m_fas starts with false values. A grid_mode that
		 * is not an integer makes parseInt throw NumberFormatException.
		 */
		public int startElement(Attributes attrs)
				throws SAXException
		{
			String s = attrs.getValue("at_bottom");
			if ((s != null) && (s.equalsIgnoreCase("true")))
				m_fas.m_atBottom = true;

			s = attrs.getValue("in_header");		
			if ((s != null) && (s.equalsIgnoreCase("true")))
				m_fas.m_inHeader = true;
			
			s = attrs.getValue("two_conditions");		
			if ((s != null) && (s.equalsIgnoreCase("true")))
				m_fas.m_gridTwoConditions = true;
			
			s = attrs.getValue("grid_mode");	
			if (s != null)
				m_fas.m_gridMode = Integer.parseInt(s);

			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * Any child other than filter_attribute, compared ignoring case, gets no sub-parser.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			if (qName.equalsIgnoreCase("filter_attribute"))
				return new FilterAttribute.XMLParser();
			else
				return null;
		}

		protected String getEndElement()
		{
			return "filter_attributes";
		}

		/**
		 * Keeps only entries from FilterAttribute parsers, in document order.
		 */
		protected void handleEndChild()
		{
			if ((m_subParser instanceof FilterAttribute.XMLParser))
			{
				if (m_filterAttrs == null)
					m_filterAttrs = new Vector();
				m_filterAttrs.add(((FilterAttribute.XMLParser) m_subParser).m_fa);
			}
		}

		protected void handleEndElement()
		{
			// Overwrites the list as a whole with the collected entries.
			m_fas.m_filterAttributes = m_filterAttrs;
		}
	}

	/**
	 * One filter entry: name, title, width, element id, flags, scripts and grid operator settings.
	 * Its fields are public, so the outer class and both parsers write them directly. A width of
	 * -1 means unset, and toXML then leaves the width out.
	 */
	public static class FilterAttribute implements Serializable
	{
		public String m_attrName;
		public String m_title;
		public int m_width;
		public String m_elemId;
		public boolean m_displayChoices;
		public boolean m_useTitleAsEmptyText;
		public String m_initScript;
		public String m_renderScript;
		public boolean m_gridShowOperators;		//Whether to display operators in QPI Grid
		public String m_gridDefaultOperator;	//The default operator in QPI Grid mode
		private static SDOType s_type;
		private static final String ATTR_FA_NAME = "FN";
		private static final String ATTR_FA_TITLE = "FT";
		private static final String ATTR_FA_WIDTH = "FW";
		private static final String ATTR_FA_ELEM_ID = "ID";
		private static final String ATTR_FA_CHOICES = "FC";
		private static final String ATTR_FA_EMPTY_TEXT = "FET";
		private static final String ATTR_FA_INIT_SCRIPT = "FIS";
		private static final String ATTR_FA_RENDER_SCRIPT = "FRS";
		private static final String ATTR_FA_GRID_SHOW_OPER = "GSO";
		private static final String ATTR_FA_GRID_DEFAULT_OPER = "GDO";

		/**
		 * Width starts at -1 so that an unset width is not written to XML.
		 */
		public FilterAttribute()
		{
			m_width = -1;
			if (s_type == null)
				initType();
		}

		/**
		 * The width argument overwrites the -1 set above, so passing -1 keeps the unset meaning.
		 */
		public FilterAttribute(String attrName, String title, int width, String elemId, boolean displayChoices, boolean useTitleAsEmptyText, String initScript, String renderScript, boolean gridShowOper, String gridDefaultOper)
		{
			m_width = -1;
			if (s_type == null)
				initType();
			m_attrName = attrName;
			m_title = title;
			m_width = width;
			m_elemId = elemId;
			m_displayChoices = displayChoices;
			m_useTitleAsEmptyText = useTitleAsEmptyText;
			m_initScript = initScript;
			m_renderScript = renderScript;
			
			m_gridShowOperators = gridShowOper;
			m_gridDefaultOperator = gridDefaultOper;
		}

		/**
		 * Writes all ten fields, null strings included. Failures are caught and the object is
		 * returned as filled so far.
		 */
		public DataObject asDataObject()
		{
			DataObject dob = new SimpleDataObject(s_type);

			try
			{
				dob.setAttributeValue(ATTR_FA_NAME, m_attrName);
				dob.setAttributeValue(ATTR_FA_TITLE, m_title);
				dob.setAttributeValue(ATTR_FA_WIDTH, new Integer(m_width));
				dob.setAttributeValue(ATTR_FA_ELEM_ID, m_elemId);
				dob.setAttributeValue(ATTR_FA_CHOICES, new Boolean(m_displayChoices));
				dob.setAttributeValue(ATTR_FA_EMPTY_TEXT, new Boolean(m_useTitleAsEmptyText));
				dob.setAttributeValue(ATTR_FA_INIT_SCRIPT, m_initScript);
				dob.setAttributeValue(ATTR_FA_RENDER_SCRIPT, m_renderScript);
				dob.setAttributeValue(ATTR_FA_GRID_DEFAULT_OPER, m_gridDefaultOperator);
				dob.setAttributeValue(ATTR_FA_GRID_SHOW_OPER, new Boolean(m_gridShowOperators));
			}
			catch (Exception e)
			{
			}
			return dob;
		}

		/**
		 * Reads the ten keys independently. A missing key gives null for strings, -1 for width and
		 * false for flags, the same values a new FilterAttribute starts with.
		 */
		public void fromDataObject(DataObject dob) throws DataObjectException
		{
			Integer w = null;
			Boolean b = null;
			try
			{
				m_attrName = (String) dob.getAttributeValue(ATTR_FA_NAME);
			}
			catch (InvalidParameterException ipe)
			{
				m_attrName = null;
			}
			try
			{
				m_title = (String) dob.getAttributeValue(ATTR_FA_TITLE);
			}
			catch (InvalidParameterException ipe)
			{
				m_title = null;
			}
			try
			{
				w = (Integer) dob.getAttributeValue(ATTR_FA_WIDTH);
				m_width = (w == null) ? -1 : w.intValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_width = -1;
			}

			try
			{
				m_elemId = (String)dob.getAttributeValue(ATTR_FA_ELEM_ID);
			}
			catch (InvalidParameterException ipe)
			{
				m_elemId = null;
			}
			
			try
			{
				b = (Boolean)dob.getAttributeValue(ATTR_FA_CHOICES);
				m_displayChoices = (b == null) ? false : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_displayChoices = false;
			}
			try
			{
				b = (Boolean)dob.getAttributeValue(ATTR_FA_EMPTY_TEXT);
				m_useTitleAsEmptyText = (b == null) ? false : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_useTitleAsEmptyText = false;
			}
			try
			{
				m_initScript = (String)dob.getAttributeValue(ATTR_FA_INIT_SCRIPT);
			}
			catch (InvalidParameterException ipe)
			{
				m_initScript = null;
			}
			try
			{
				m_renderScript = (String)dob.getAttributeValue(ATTR_FA_RENDER_SCRIPT);
			}
			catch (InvalidParameterException ipe)
			{
				m_renderScript = null;
			}
			try
			{
				m_gridDefaultOperator = (String)dob.getAttributeValue(ATTR_FA_GRID_DEFAULT_OPER);
			}
			catch (InvalidParameterException ipe)
			{
				m_gridDefaultOperator = null;
			}
			try
			{
				b = (Boolean)dob.getAttributeValue(ATTR_FA_GRID_SHOW_OPER);
				m_gridShowOperators = (b == null) ? false : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_gridShowOperators = false;
			}
		}

		/**
		 * Joins the ten fields in the order fromDelimitedString reads them. Strings pass through
		 * Utils.toTokenString, flags become "y" or "n", and the width is written as a plain
		 * number.
		 */
		public String toDelimitedString(String delimiter)
		{
			return new StringBuilder(String.valueOf(Utils.toTokenString(m_attrName))).append(delimiter)
					.append(Utils.toTokenString(m_title)).append(delimiter).append(m_width).append(delimiter)
					.append(Utils.toTokenString(m_elemId)).append(delimiter).append(m_displayChoices ? "y" : "n")
					.append(delimiter).append(m_useTitleAsEmptyText ? "y" : "n").append(delimiter)
					.append(Utils.toTokenString(m_initScript)).append(delimiter)
					.append(Utils.toTokenString(m_renderScript)).append(delimiter)
					.append(m_gridShowOperators ? "y" : "n").append(delimiter)
					.append(Utils.toTokenString(m_gridDefaultOperator)).toString();
		}

		/**
		 * Fields are taken by position, 0 to 9, in toDelimitedString order. Extra tokens are
		 * ignored, and missing trailing fields keep their defaults. When the delimiter yields a
		 * single token, the string is split on "@" instead, so "a@T@10" with delimiter "^" gives
		 * the tokens a, T and 10 for name, title and width.
		 */
		public static FilterAttribute fromDelimitedString(String s, String delimiter)
		{
			int i = 0;
			StringTokenizer tokenizer = new StringTokenizer(s, delimiter, false);
			if (tokenizer.countTokens() == 1)
				tokenizer = new StringTokenizer(s, "@", false);
			FilterAttribute fa = new FilterAttribute();
			for (; tokenizer.hasMoreTokens();)
			{
				String token = tokenizer.nextToken();
				if (i == 0)
						fa.m_attrName = Utils.fromTokenString(token);
				else if (i == 1)
						fa.m_title = Utils.fromTokenString(token);
				else if (i == 2)
						fa.m_width = Integer.parseInt(token);
				else if (i == 3)
						fa.m_elemId = Utils.fromTokenString(token);
				else if (i == 4)
						fa.m_displayChoices = token.equalsIgnoreCase("y");
				else if (i == 5)
						fa.m_useTitleAsEmptyText = token.equalsIgnoreCase("y");
				else if (i == 6)
						fa.m_initScript = Utils.fromTokenString(token);
				else if (i == 7)
						fa.m_renderScript = Utils.fromTokenString(token);
				else if (i == 8)
						fa.m_gridShowOperators = token.equalsIgnoreCase("y");
				else if (i == 9)
						fa.m_gridDefaultOperator = Utils.fromTokenString(token);
				i++;
			}

			return fa;
		}

		/**
		 * Optional attributes appear only when set: strings when non-null, width when not -1 and
		 * flags when true. The scripts go into unindented child elements, and the parser reads
		 * their text back through handleCharBuffer.
		 */
		public String toXML(int ident)
		{
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<filter_attribute");
			if (m_attrName != null)
			{
				buffer.append(" attr_name=\"");
				buffer.append(ParserUtils.toXMLString(m_attrName));
				buffer.append("\"");
			}
			if (m_title != null)
			{
				buffer.append(" title=\"");
				buffer.append(ParserUtils.toXMLString(m_title));
				buffer.append("\"");
			}
			if (m_width != -1)
			{
				buffer.append(" width=\"");
				buffer.append(m_width);
				buffer.append("\"");
			}
			if (m_elemId != null)
			{
				buffer.append(" elem_id=\"");
				buffer.append(ParserUtils.toXMLString(m_elemId));
				buffer.append("\"");
			}
			if (m_gridDefaultOperator != null)
			{
				buffer.append(" default_operator=\"");
				buffer.append(ParserUtils.toXMLString(m_gridDefaultOperator));
				buffer.append("\"");
			}
			if (m_displayChoices)
				buffer.append(" display_choices=\"true\"");
			if (m_useTitleAsEmptyText)
				buffer.append(" empty_text=\"true\"");
			if (m_gridShowOperators)
				buffer.append(" show_operators=\"true\"");
			buffer.append(">\r\n");
			if (m_initScript != null)
			{
				buffer.append("<init_script>");
				buffer.append(ParserUtils.toXMLString(m_initScript));
				buffer.append("</init_script> \r\n");
			}
			if (m_renderScript != null)
			{
				buffer.append("<render_script>");
				buffer.append(ParserUtils.toXMLString(m_renderScript));
				buffer.append("</render_script> \r\n");
			}
			buffer.append("</filter_attribute>");
			return buffer.toString();
		}

		public SDOType getSDOType()
		{
			return s_type;
		}

		/**
		 * Types must match asDataObject: STRING for text fields and scripts, INT32 for the boxed
		 * width and BOOLEAN for the flags.
		 */
		private void initType()
		{
			s_type = new SDOType("QPI_FilterAttribute");
			try
			{
				s_type.addAttribute(ATTR_FA_NAME, SDOType.STRING);
				s_type.addAttribute(ATTR_FA_TITLE, SDOType.STRING);
				s_type.addAttribute(ATTR_FA_WIDTH, SDOType.INT32);
				s_type.addAttribute(ATTR_FA_ELEM_ID, SDOType.STRING);
				s_type.addAttribute(ATTR_FA_CHOICES, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_FA_EMPTY_TEXT, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_FA_INIT_SCRIPT, SDOType.STRING);
				s_type.addAttribute(ATTR_FA_RENDER_SCRIPT, SDOType.STRING);
				s_type.addAttribute(ATTR_FA_GRID_DEFAULT_OPER, SDOType.STRING);
				s_type.addAttribute(ATTR_FA_GRID_SHOW_OPER, SDOType.BOOLEAN);
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * Parser for one filter_attribute element. Its attributes fill the entry in startElement,
		 * and the text of the init_script and render_script children comes in through the
		 * character buffer.
		 */
		public static class XMLParser extends AbstractXMLParser
		{
			public FilterAttribute m_fa;

			public XMLParser()
			{
				m_fa = new FilterAttribute();
			}

			protected String getEndElement()
			{
				return "filter_attribute";
			}

			/**
			 * String attributes are copied directly, so an absent one sets the field to null.
			 * Width stays -1 when absent, and a non-numeric width throws NumberFormatException.
			 * Flags are set only for the value true, ignoring case.
			 */
			public int startElement(Attributes attrs)
					throws SAXException
			{
				m_fa.m_attrName = attrs.getValue("attr_name");
				m_fa.m_title = attrs.getValue("title");
				m_fa.m_elemId = attrs.getValue("elem_id");
				m_fa.m_gridDefaultOperator = attrs.getValue("default_operator");
				
				String s = attrs.getValue("width");
				if (s != null)
						m_fa.m_width = Integer.parseInt(s);
				s = attrs.getValue("display_choices");
				if ((s != null) && (s.equalsIgnoreCase("true")))
						m_fa.m_displayChoices = true;
				s = attrs.getValue("empty_text");
				if ((s != null) && (s.equalsIgnoreCase("true")))
						m_fa.m_useTitleAsEmptyText = true;
				s = attrs.getValue("show_operators");
				if ((s != null) && (s.equalsIgnoreCase("true")))
						m_fa.m_gridShowOperators = true;

				return IXMLParser.CONTINUE_REQUEST;
			}

			/**
			 * Stores the buffered text in the script field named by qName, matched ignoring case
			 * as in supportsCharBuffer.
			 */
			protected void handleCharBuffer(String qName)
			{
				if (qName.equalsIgnoreCase("init_script"))
					m_fa.m_initScript = m_charBuffer.toString();
				else if (qName.equalsIgnoreCase("render_script"))
					m_fa.m_renderScript = m_charBuffer.toString();
			}

			/**
			 * Limits character collection to the two script elements and must stay in step with
			 * handleCharBuffer.
			 */
			protected boolean supportsCharBuffer(String qName)
			{
				return (qName.equalsIgnoreCase("init_script")) || (qName.equalsIgnoreCase("render_script"));
			}
		}
	}
}

/*
 * Holds the display settings for one attribute shown as a column: image and text visibility,
 * width, editability, label, group, hiding, locking, calculation, alignment and a list of
 * responsive conditions. It converts them to and from four forms: an openadaptor DataObject, a
 * caret-separated string, an XML element and a deep copy. The DataObject form relies on a static
 * SDOType that the first constructor call builds and every instance then shares. toXML writes the
 * XML form, and the nested XMLParser reads it back, handing each child condition element to the
 * nested condition parser and collecting the results. The nested ColumnResponsiveCondition repeats
 * the same pattern on a smaller scale, adding a standalone SAX parse that the string form uses.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class
AttributeDisplayOptions
	implements Serializable
{
	/**
	 * Codes for m_calculationType, turned into types and converter names by getCalculationSDOType
	 * and getCalculationBaseConverterType; -1 means no type was set.
	 */
	public static final int CALC_TYPE_INT = 0;
	public static final int CALC_TYPE_DOUBLE = 1;
	public static final int CALC_TYPE_STRING = 2;
	public static final int CALC_TYPE_DATE = 3;
	public static final int CALC_TYPE_DATE_TIME = 4;
	public static final int CALC_TYPE_YES_NO = 5;
	
	/**
	 * Codes for m_alignment; toXML omits the attribute when the value is ALIGNMENT_DEFAULT, and
	 * every reader falls back to it when no value is present.
	 */
	public static final int ALIGNMENT_DEFAULT = 0;
	public static final int ALIGNMENT_LEFT = 1;
	public static final int ALIGNMENT_RIGHT = 2;
	public static final int ALIGNMENT_CENTER = 3;
	
	/**
	 * findOption matches on this name with equals, and toString writes a null name as the text
	 * null, which fromString turns back into null.
	 */
	public String m_attrName;
	public String m_calculation;
	/**
	 * -1 marks no calculation type; toXML writes calculation_type only when this differs from -1
	 * and m_calculation is also set.
	 */
	public int m_calculationType = -1;
	/**
	 * Kept as text here, while the nested condition class stores its width as an int.
	 */
	public String m_width;
	public boolean m_displayImage;
	public boolean m_displayText = true;
	public boolean m_colNameDisplayImage;
	public boolean m_colNameDisplayText = true;
	public boolean m_editable = true;
	public boolean m_expandable;
	public String m_columnLabel;
	public boolean m_useAttrStyles = true;
	public boolean m_hidden;
	public String m_hiddenCondition;
	public boolean m_locked;
	public String m_groupName;
	public String m_displayFormat;
	public String m_elemId;
	public String m_summary;
	public String m_headerStyle;
	/**
	 * Every reader casts the elements to ColumnResponsiveCondition; null and an empty list both
	 * become a count of 0 in toString.
	 */
	public Vector m_responsiveConditions;
	public boolean m_colHeaderVertical;
	public boolean m_displayBlanksForZeroes;
	public int m_alignment = ALIGNMENT_DEFAULT;
	
	/**
	 * Keys of the DataObject attributes, registered on s_type in initType and used by both
	 * asDataObject and fromDataObject, so a changed key must change in all three places.
	 */
	private static final String ATTR_ATTR_NAME = "ADOName";
	private static final String ATTR_SHOW_IMAGE = "ADOImage";
	private static final String ATTR_SHOW_TEXT = "ADOText";
	private static final String ATTR_SHOW_CIMAGE = "ADOCImage";
	private static final String ATTR_SHOW_CTEXT = "ADOCText";
	private static final String ATTR_WIDTH = "ADOWidth";
	private static final String ATTR_EDITABLE = "ADOEdit";
	private static final String ATTR_EXPANDABLE = "ADOExp";
	private static final String ATTR_COL_LABEL = "ADOCL";
	private static final String ATTR_USE_STYLES = "ADOUS";
	private static final String ATTR_HIDDEN = "ADOH";
	private static final String ATTR_GROUP = "ADOG";
	private static final String ATTR_LOCKED = "ADOL";
	private static final String ATTR_HIDDEN_COND = "ADOHC";
	private static final String ATTR_ELEM_ID = "ADOID";
	private static final String ATTR_RESPONSIVE_CONDS = "RCOND";
	private static final String ATTR_DISPLAY_FORMAT = "ADODF";
	private static final String ATTR_SUMMARY = "SUMM";
	private static final String ATTR_HEADER_STYLE = "HS";
	private static final String ATTR_CALCULATION = "CALC";
	private static final String ATTR_CALC_TYPE = "CALCT";
	private static final String ATTR_COL_HEADER_VERT = "CHV";
	private static final String ATTR_DISPLAY_BLANKS = "DBZ";
	private static final String ATTR_ALIGNMENT = "AL";
	
	/**
	 * Shared by all instances and created by the first constructor that finds it null.
	 */
	private static SDOType s_type;
	
	/**
	 * Every other field keeps its declared default: text and column text shown, editable and
	 * attribute styles on, no calculation type, default alignment.
	 */
	public
	AttributeDisplayOptions(String attrName)
	{
		if (s_type == null)
		{
			initType();
		}
		m_attrName = attrName;
	}
	
	/**
	 * Takes every option except m_expandable, which callers set afterwards; the responsive list is
	 * stored as given, not copied.
	 */
	public
	AttributeDisplayOptions(
		String attrName, String width, boolean showImage, boolean showText, boolean showColumnImage, boolean showColumnText,
		boolean editable, String colLabel, boolean useAttrStyles, boolean hidden, String groupName, boolean locked,
		String hiddenCondition, String displayFormat, 
		String elemId,
		Vector responsiveConds,
		String summary, String headerStyle,
		String calculation, int calculationType, boolean colHeaderVertical, boolean displayBlanksForZeroes,
		int alignment
		)
	{
		if (s_type == null)
		{
			initType();
		}
		m_attrName = attrName;
		m_displayImage = showImage;
		m_displayText = showText;
		m_colNameDisplayImage = showColumnImage;
		m_colNameDisplayText = showColumnText;
		m_width = width;
		m_editable = editable;
		m_columnLabel = colLabel;
		m_useAttrStyles = useAttrStyles;
		m_hidden = hidden;
		m_groupName = groupName;
		m_locked = locked;
		m_hiddenCondition = hiddenCondition;
		m_displayFormat = displayFormat;
		m_elemId = elemId;
		m_responsiveConditions = responsiveConds;
		m_summary = summary;
		m_headerStyle = headerStyle;
		m_calculation = calculation;
		m_calculationType = calculationType;
		m_colHeaderVertical = colHeaderVertical;
		m_displayBlanksForZeroes = displayBlanksForZeroes;
		m_alignment = alignment;
	}
	
	/**
	 * The Vector is rebuilt, so adding or removing conditions on the copy leaves the original list
	 * alone, but the ColumnResponsiveCondition objects inside are shared by both.
	 */
	public AttributeDisplayOptions
	deepCopy()
	{
		AttributeDisplayOptions ado = new AttributeDisplayOptions(
				m_attrName, m_width, m_displayImage, m_displayText, m_colNameDisplayImage, m_colNameDisplayText,
				m_editable, m_columnLabel, m_useAttrStyles, m_hidden, m_groupName, m_locked,
				m_hiddenCondition, m_displayFormat,
				m_elemId,
				(m_responsiveConditions == null ? null : new Vector(m_responsiveConditions)),
				m_summary, m_headerStyle,
				m_calculation, m_calculationType, m_colHeaderVertical, m_displayBlanksForZeroes,
				m_alignment
				);
		// The constructor has no expandable parameter, so this flag is copied by hand; without
		// this line every copy would be non-expandable.
		ado.m_expandable = m_expandable;
		return ado;
	}
	
	public SDOType
	getSDOType() { return s_type; }
	
	public DataObject
	asDataObject()
	{
		// Each field goes into a fresh object of the shared schema, with booleans and ints boxed
		// because attribute values are objects.
		DataObject dob = new SimpleDataObject(s_type); 
		try
		{
			dob.setAttributeValue(ATTR_ATTR_NAME,m_attrName);
			dob.setAttributeValue(ATTR_WIDTH,m_width);
			dob.setAttributeValue(ATTR_SHOW_IMAGE,new Boolean(m_displayImage));
			dob.setAttributeValue(ATTR_SHOW_TEXT,new Boolean(m_displayText));
			dob.setAttributeValue(ATTR_SHOW_CIMAGE,new Boolean(m_colNameDisplayImage));
			dob.setAttributeValue(ATTR_SHOW_CTEXT,new Boolean(m_colNameDisplayText));
			dob.setAttributeValue(ATTR_EDITABLE,new Boolean(m_editable));
			dob.setAttributeValue(ATTR_EXPANDABLE,new Boolean(m_expandable));
			dob.setAttributeValue(ATTR_USE_STYLES,new Boolean(m_useAttrStyles));
			dob.setAttributeValue(ATTR_HIDDEN,new Boolean(m_hidden));
			dob.setAttributeValue(ATTR_LOCKED,new Boolean(m_locked));
			dob.setAttributeValue(ATTR_COL_LABEL,m_columnLabel);
			dob.setAttributeValue(ATTR_GROUP,m_groupName);
			dob.setAttributeValue(ATTR_HIDDEN_COND,m_hiddenCondition);
			dob.setAttributeValue(ATTR_ELEM_ID,m_elemId);
			dob.setAttributeValue(ATTR_DISPLAY_FORMAT,m_displayFormat);
			dob.setAttributeValue(ATTR_SUMMARY,m_summary);
			dob.setAttributeValue(ATTR_HEADER_STYLE,m_headerStyle);
			dob.setAttributeValue(ATTR_CALCULATION,m_calculation);
			dob.setAttributeValue(ATTR_CALC_TYPE,new Integer(m_calculationType));
			dob.setAttributeValue(ATTR_COL_HEADER_VERT,new Boolean(m_colHeaderVertical));
			dob.setAttributeValue(ATTR_DISPLAY_BLANKS,new Boolean(m_displayBlanksForZeroes));
			dob.setAttributeValue(ATTR_ALIGNMENT,new Integer(m_alignment));
						
			if (m_responsiveConditions != null)
			{
				// Each condition becomes its own DataObject and the whole array is stored as one
				// attribute; with no list the attribute is set to null explicitly.
				int sz = m_responsiveConditions.size();
				DataObject rDobs[] = new DataObject[sz];
				for (int i = 0; i < sz; i++)
				{
					ColumnResponsiveCondition frc
						= (ColumnResponsiveCondition)m_responsiveConditions.get(i); 
					rDobs[i] = frc.asDataObject();
				}
				dob.setAttributeValue(ATTR_RESPONSIVE_CONDS,rDobs);
			}
			else
			{
				dob.setAttributeValue(ATTR_RESPONSIVE_CONDS,null);
			}
		} catch (Exception e) {}
		// Any exception while setting values is swallowed, so attributes set before it keep their
		// values and the object is returned regardless.
		return dob;
	}

	/**
	 * Each attribute is read in its own try block, so a missing key, signalled by
	 * InvalidParameterException, leaves only that value at the local default declared below while
	 * the others are still read. Flags that are absent or null also fall back to those locals.
	 */
	public static AttributeDisplayOptions
	fromDataObject(DataObject dob) throws DataObjectException
	{
		String attrName = null;
		String width = null;
		String colLabel = null;
		String groupName = null;
		String hiddenCondition = null;
		String elemId = null;
		String displayFormat = null;
		String summary = null;
		String headerStyle = null;
		String calculation = null;
		
		boolean showImage = false;
		boolean showText = true;
		boolean showColumnImage = false;
		boolean showColumnText = true;
		boolean editable = true;
		boolean expandable = false;
		boolean useAttrStyles = false;
		boolean hidden = false;
		boolean locked = false;
		boolean colHeaderVertical = false;
		boolean displayBlanks = false;
		
		int calculationType = -1;
		int alignment = ALIGNMENT_DEFAULT;
		
		try
		{
			attrName = (String)dob.getAttributeValue(ATTR_ATTR_NAME);
		} catch (InvalidParameterException e) {}
		try
		{
			width = (String)dob.getAttributeValue(ATTR_WIDTH);
		} catch (InvalidParameterException e) {}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_IMAGE);
			showImage = (b == null ? false : b.booleanValue());
		}
		catch (InvalidParameterException ipe)
		{
			showImage = false;
		}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_TEXT);
			showText = (b == null ? true : b.booleanValue());
		}
		catch (InvalidParameterException ipe)
		{
			showText = true;
		}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_CIMAGE);
			showColumnImage = (b == null ? false : b.booleanValue());
		}
		catch (InvalidParameterException ipe)
		{
			showColumnImage = false;
		}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_CTEXT);
			showColumnText = (b == null ? false : b.booleanValue());
		}
		catch (InvalidParameterException ipe)
		{
			showColumnText = false;
		}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_EDITABLE);
			editable = (b == null ? true : b.booleanValue());
		}
		catch (InvalidParameterException ipe)
		{
			editable = true;
		}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_EXPANDABLE);
			expandable = (b == null ? false : b.booleanValue());
		}
		catch (InvalidParameterException ipe)
		{
			expandable = false;
		}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_USE_STYLES);
			useAttrStyles = (b == null? false : b.booleanValue());
		} catch (InvalidParameterException e) {}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HIDDEN);
			hidden = (b == null? false : b.booleanValue());
		} catch (InvalidParameterException e) {}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_LOCKED);
			locked = (b == null? false : b.booleanValue());
		} catch (InvalidParameterException e) {}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_COL_HEADER_VERT);
			colHeaderVertical = (b == null? false : b.booleanValue());
		} catch (InvalidParameterException e) {}
		try
		{
			colLabel = (String)dob.getAttributeValue(ATTR_COL_LABEL);
		} catch (InvalidParameterException e) {}
		try
		{
			groupName = (String)dob.getAttributeValue(ATTR_GROUP);
		} catch (InvalidParameterException e) {}
		try
		{
			hiddenCondition = (String)dob.getAttributeValue(ATTR_HIDDEN_COND);
		} catch (InvalidParameterException e) {}
		try
		{
			elemId = (String)dob.getAttributeValue(ATTR_ELEM_ID);
		} catch (InvalidParameterException e) {}
		try
		{
			displayFormat = (String)dob.getAttributeValue(ATTR_DISPLAY_FORMAT);
		} catch (InvalidParameterException e) {}
		try
		{
			summary = (String)dob.getAttributeValue(ATTR_SUMMARY);
		}
		catch (InvalidParameterException ipe)
		{
			summary = null;
		}
		try
		{
			headerStyle = (String)dob.getAttributeValue(ATTR_HEADER_STYLE);
		}
		catch (InvalidParameterException ipe)
		{
			headerStyle = null;
		}
		// An absent, null or empty array leaves rc null rather than an empty list; any failure is
		// swallowed, and if it happens mid-loop rc keeps the conditions added so far.
		Vector rc = null;
		try
		{
			DataObject rDobs[] = (DataObject [])dob.getAttributeValue(ATTR_RESPONSIVE_CONDS);
			if (rDobs != null && rDobs.length > 0)
			{
				rc = new Vector(rDobs.length);
				for (int i = 0; i < rDobs.length; i++)
				{
					ColumnResponsiveCondition crc = new ColumnResponsiveCondition();
					crc.initialiseFromDataObject(rDobs[i]);
					rc.add(crc);
				}
			}
		}
		catch (Exception e) {}
		try
		{
			calculation = (String)dob.getAttributeValue(ATTR_CALCULATION);
		} catch (InvalidParameterException e) {}
		try
		{
			// An absent key keeps -1, meaning no calculation type.
			calculationType = ((Integer)dob.getAttributeValue(ATTR_CALC_TYPE)).intValue();
		} catch (InvalidParameterException e) {}
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_DISPLAY_BLANKS);
			displayBlanks = (b == null? false : b.booleanValue());
		} catch (InvalidParameterException e) {}
		try
		{
			// A null Integer leaves ALIGNMENT_DEFAULT in place instead of being unboxed.
			Integer i = (Integer)dob.getAttributeValue(ATTR_ALIGNMENT);
			if (i != null)
			{
				alignment = i.intValue();
			}
		} catch (InvalidParameterException e) {}
		AttributeDisplayOptions ado = new  AttributeDisplayOptions(
			attrName, width, showImage, showText, showColumnImage, showColumnText,
			editable, colLabel, useAttrStyles, hidden, groupName, locked, hiddenCondition, displayFormat, elemId,
			rc, summary, headerStyle, calculation, calculationType, colHeaderVertical, displayBlanks, alignment
			);
		// Applied after construction because the constructor has no slot for it.
		ado.m_expandable = expandable;
		return ado;
	}

	/**
	 * Builds a caret-separated record that fromString reads back by position: name, four display
	 * flags as y or n, width, editable, expandable, column label, use styles, hidden, group,
	 * locked, hidden condition, element id, then the condition count at position 15. For example,
	 * with two conditions their XML fills tokens 16 and 17 and the blanks flag and alignment land
	 * in 18 and 19; with none the count is 0 and those two take 16 and 17. Display format,
	 * summary, header style, calculation, its type and the vertical header flag are not written.
	 */
	public String
	toString()
	{
		String s = m_attrName
			+ "^" + (m_displayImage ? "y" : "n")
			+ "^" + (m_displayText ? "y" : "n")
			+ "^" + (m_colNameDisplayImage ? "y" : "n")
			+ "^" + (m_colNameDisplayText ? "y" : "n")
			+ "^" + Utils.toTokenString(m_width)
			+ "^" + (m_editable ? "y" : "n")
			+ "^" + (m_expandable ? "y" : "n")
			+ "^" + Utils.toTokenString(m_columnLabel)
			+ "^" + (m_useAttrStyles ? "y" : "n")
			+ "^" + (m_hidden ? "y" : "n")
			+ "^" + Utils.toTokenString(m_groupName)
			+ "^" + (m_locked ? "y" : "n")
			+ "^" + Utils.toTokenString(m_hiddenCondition)
			+ "^" + Utils.toTokenString(m_elemId)
			+ "^" + (m_responsiveConditions == null ? "0" : (new Integer(m_responsiveConditions.size())).toString());
		// Each condition is written as an XML element at indent 0 so that it forms a single token
		// which ColumnResponsiveCondition.fromXML can parse on its own.
		if (m_responsiveConditions != null)
		{
			Iterator iter = m_responsiveConditions.iterator();
			while (iter.hasNext())
			{
				ColumnResponsiveCondition crc = (ColumnResponsiveCondition)iter.next();
				s += "^";
				s += crc.toXML(0);
			}
		}
			
		s += "^" + (m_displayBlanksForZeroes ? "y" : "n") + "^" + m_alignment;
		
		return s;
	}

	/**
	 * Writes one element whose attributes carry only values that differ from what the XML parser
	 * assumes when an attribute is absent, so null strings, flags at their parser default and
	 * default alignment are left out.
	 */
	public String
	toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();
		
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(" attribute=\"");
		// The attribute name and width are appended as they are, while the other strings pass
		// through ParserUtils.toXMLString.
		buffer.append(m_attrName);
		buffer.append("\"");
		
		if (m_width != null)
		{
			buffer.append(" width=\"");
			buffer.append(m_width);
			buffer.append("\"");
		}
		if (m_columnLabel != null)
		{
			buffer.append(" column_label=\"");
			buffer.append(ParserUtils.toXMLString(m_columnLabel));
			buffer.append("\"");
		}
		if (m_displayImage)
		{
			buffer.append(" display_image=\"true\"");
		}
		if (! m_displayText)
		{
			buffer.append(" display_text=\"false\"");
		}
		if (m_colNameDisplayImage)
		{
			buffer.append(" display_image_column=\"true\"");
		}
		if (! m_colNameDisplayText)
		{
			buffer.append(" display_text_column=\"false\"");
		}
		if (! m_editable)
		{
			buffer.append(" editable=\"false\"");
		}
		if (m_expandable)
		{
			buffer.append(" expandable=\"true\"");
		}
		if (m_useAttrStyles)
		{
			buffer.append(" use_attr_styles=\"true\"");
		}
		if (m_hidden)
		{
			buffer.append(" hidden=\"true\"");
		}
		if (m_locked)
		{
			buffer.append(" locked=\"true\"");
		}
		if (m_colHeaderVertical)
		{
			buffer.append(" col_header_vertical=\"true\"");
		}
		if (m_displayBlanksForZeroes)
		{
			buffer.append(" blanks_for_zeroes=\"true\"");
		}
		if (m_groupName != null)
		{
			buffer.append(" group=\"");
			buffer.append(ParserUtils.toXMLString(m_groupName));
			buffer.append("\"");
		}
		if (m_hiddenCondition != null)
		{
			buffer.append(" hidden_condition=\"");
			buffer.append(ParserUtils.toXMLString(m_hiddenCondition));
			buffer.append("\"");
		}
		if (m_elemId != null)
		{
			buffer.append(" elem_id=\"");
			buffer.append(ParserUtils.toXMLString(m_elemId));
			buffer.append("\"");
		}
		if (m_displayFormat != null)
		{
			buffer.append(" display_format=\"");
			buffer.append(ParserUtils.toXMLString(m_displayFormat));
			buffer.append("\"");
		}
		if (m_headerStyle != null)
		{
			buffer.append(" header_style=\"");
			buffer.append(ParserUtils.toXMLString(m_headerStyle));
			buffer.append("\"");
		}
		if (m_calculation != null)
		{
			buffer.append(" calculation=\"");
			buffer.append(ParserUtils.toXMLString(m_calculation));
			buffer.append("\"");
			// Nested under the calculation check, so a type without a calculation is not written
			// and reads back as -1.
			if (m_calculationType != -1)
			{
				buffer.append(" calculation_type=\"");
				buffer.append(m_calculationType);
				buffer.append("\"");
			}
		}
		if (m_alignment != ALIGNMENT_DEFAULT)
		{
			buffer.append(" alignment=\"");
			buffer.append(m_alignment);
			buffer.append("\"");
		}
		
		buffer.append(">");
		
		// Conditions become child elements indented two more than this element and come before the
		// summary; the parser picks them up through createSubParser.
		if (m_responsiveConditions != null)
		{
			Iterator iter = m_responsiveConditions.iterator();
			while (iter.hasNext())
			{
				ColumnResponsiveCondition crc = (ColumnResponsiveCondition)iter.next();
				buffer.append(crc.toXML(ident + 2));
			}
		}
		
		// The summary is element text rather than an attribute and is read back through the
		// parser's character buffer.
		if (m_summary != null)
		{
			Utils.identLine(ident + 2, buffer);
			buffer.append("<");
			buffer.append("summary");
			buffer.append(">");
			buffer.append(ParserUtils.toXMLString(m_summary));
			buffer.append("</");
			buffer.append("summary");
			buffer.append("> \r\n");
		}
		
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		
		return buffer.toString();
	}
	
	/**
	 * Picks each field by its token position, and positions after 15 depend on the count read at
	 * 15. StringTokenizer never returns empty tokens, so every field must be non-empty for the
	 * positions to line up. Fields that toString does not write come back as null, -1 or false,
	 * and a missing editable token reads as false.
	 */
	public static AttributeDisplayOptions
	fromString(String s)
	{
		String attrName = null;
		String width = null;
		String colLabel = null;
		String group = null;
		String hiddenCondition = null;
		String elemId = null;
		
		boolean showImage = false;
		boolean showText = true;
		boolean showColumnImage = false;
		boolean showColumnText = true;
		boolean editable = false;
		boolean expandable = false;
		boolean useAttrStyles = false;
		boolean hidden = false;
		boolean locked = false;
		boolean displayBlanks = false;
		
		Vector rConds = null;
		int responsiveSize = 0;
		
		int alignment = ALIGNMENT_DEFAULT;
		
		StringTokenizer tokenizer = new StringTokenizer(s,"^",false);
		int i = 0;
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if (i == 0)
			{
				// toString concatenates a null name as the text null, so that text maps back to
				// null.
				attrName = (token.equals("null") ? null : token);
			}
			else if (i==1)
			{
				showImage = token.equals("y");
			}
			else if (i==2)
			{
				showText = token.equals("y");
			}
			else if (i==3)
			{
				showColumnImage = token.equals("y");
			}
			else if (i==4)
			{
				showColumnText = token.equals("y");
			}
			else if (i==5)
			{
				width = Utils.fromTokenString(token);
			}
			else if (i==6)
			{
				editable = token.equals("y");
			}
			else if (i==7)
			{
				expandable = token.equals("y");
			}
			else if (i == 8)
			{
				colLabel = Utils.fromTokenString(token);
			}
			else if (i == 9)
			{
				useAttrStyles = token.equals("y");
			}
			else if (i == 10)
			{
				hidden = token.equals("y");
			}
			else if (i == 11)
			{
				group = Utils.fromTokenString(token);
			}
			else if (i == 12)
			{
				locked = token.equals("y");
			}
			else if (i == 13)
			{
				hiddenCondition = Utils.fromTokenString(token);
			}
			else if (i == 14)
			{
				elemId = Utils.fromTokenString(token);
			}
			else if (i == 15)
			{
				// A count of 0 still creates an empty Vector, so a null list comes back from the
				// string form as an empty one; a non-numeric count throws NumberFormatException
				// out of this method.
				responsiveSize = Integer.parseInt(token);
				rConds = new Vector(responsiveSize);
			}
			else if (i > 15 && i <= 15 + responsiveSize)
			{
				// fromXML returns null when parsing fails, and that null is still added to the
				// list.
				ColumnResponsiveCondition crc = ColumnResponsiveCondition.fromXML(token);
				rConds.add(crc);
			}
			else if (i == 16 + responsiveSize)
			{
				// With responsiveSize 2 this branch takes token 18 and the alignment branch takes
				// token 19, matching what toString writes.
				displayBlanks = token.equals("y");
			}
			else if (i == 17 + responsiveSize)
			{
				alignment = Integer.parseInt(token);
			}
			++i;
		}
		AttributeDisplayOptions ado = new AttributeDisplayOptions(
				attrName, width, showImage, showText, showColumnImage, showColumnText,
				editable, colLabel, useAttrStyles, hidden, group, locked, hiddenCondition, null, elemId, rConds,
				null, null, null, -1, false, displayBlanks, alignment
				);
		ado.m_expandable = expandable;
		return ado;
	}
	
	/**
	 * Returns the first entry whose name equals attrName, or null when none does; a later
	 * duplicate is never reached.
	 */
	public static AttributeDisplayOptions
	findOption(AttributeDisplayOptions [] options, String attrName)
	{
		for (int i = 0; i < options.length; i++)
		{
			if (options[i].m_attrName.equals(attrName))
			{
				return options[i];
			}
		}
		return null;
	}
	
	/**
	 * Same first-match and null rules as the array lookup, and every element must be an
	 * AttributeDisplayOptions.
	 */
	public static AttributeDisplayOptions
	findOption(Vector displayOptions, String attrName)
	{
		Iterator iter = displayOptions.iterator();
		while (iter.hasNext())
		{
			AttributeDisplayOptions ado = (AttributeDisplayOptions)iter.next();
			if (ado.m_attrName.equals(attrName))
			{
				return ado;
			}
		}
		return null;
	}

	/**
	 * Maps the calculation type to the SDOType for its values; -1 and any unknown code fall
	 * through to STRING.
	 */
	public SDOType
	getCalculationSDOType()
	{
		if (m_calculationType == CALC_TYPE_DATE)
		{
			return SDOType.DATE;
		}
		if (m_calculationType == CALC_TYPE_DATE_TIME)
		{
			return SDOType.DATETIME;
		}
		if (m_calculationType == CALC_TYPE_DOUBLE)
		{
			return SDOType.DOUBLE;
		}
		if (m_calculationType == CALC_TYPE_INT)
		{
			return SDOType.INT32;
		}
		if (m_calculationType == CALC_TYPE_YES_NO)
		{
			return SDOType.BOOLEAN;
		}
		return SDOType.STRING;
	}
	
	/**
	 * Gives the converter name for the calculation type: int and double both give Number, and -1
	 * or any unknown code gives Plain Text.
	 */
	public String
	getCalculationBaseConverterType()
	{
		if (m_calculationType == CALC_TYPE_DATE)
		{
			return "Date";
		}
		if (m_calculationType == CALC_TYPE_DATE_TIME)
		{
			return "Timestamp";
		}
		if (m_calculationType == CALC_TYPE_DOUBLE)
		{
			return "Number";
		}
		if (m_calculationType == CALC_TYPE_INT)
		{
			return "Number";	// int is just a specialized number
		}
		if (m_calculationType == CALC_TYPE_YES_NO)
		{
			return "Yes/No";
		}
		return "Plain Text";
	}
	
	/**
	 * Registers every key on the shared schema, with the condition array typed by the nested
	 * class's schema; creating that instance builds its schema first. Exceptions are swallowed, so
	 * a failing addAttribute leaves the keys after it unregistered.
	 */
	private void
	initType()
	{
		s_type = new SDOType("QStringList");
		try
		{
			s_type.addAttribute(ATTR_ATTR_NAME,SDOType.STRING);
			s_type.addAttribute(ATTR_SHOW_IMAGE,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_TEXT,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_CIMAGE,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_CTEXT,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_WIDTH,SDOType.STRING);
			s_type.addAttribute(ATTR_EDITABLE,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_EXPANDABLE,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_USE_STYLES,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HIDDEN,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_COL_HEADER_VERT,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_COL_LABEL,SDOType.STRING);
			s_type.addAttribute(ATTR_GROUP,SDOType.STRING);
			s_type.addAttribute(ATTR_LOCKED,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_DISPLAY_BLANKS,SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HIDDEN_COND,SDOType.STRING);
			s_type.addAttribute(ATTR_ELEM_ID,SDOType.STRING);
			s_type.addAttribute(ATTR_SUMMARY,SDOType.STRING);
			s_type.addAttribute(ATTR_HEADER_STYLE,SDOType.STRING);
			s_type.addAttribute(ATTR_CALCULATION,SDOType.STRING);
			s_type.addAttribute(ATTR_CALC_TYPE,SDOType.INT32);
			s_type.addAttribute(ATTR_DISPLAY_FORMAT,SDOType.STRING);
			s_type.addAttribute(ATTR_RESPONSIVE_CONDS,new ColumnResponsiveCondition().getSDOType());
			s_type.addAttribute(ATTR_ALIGNMENT,SDOType.INT32);
		} catch (Exception e) {}
	}
	
	/**
	 * Reads one attribute_display_options element. startElement builds m_ado from the element's
	 * attributes, and the base class then passes child elements through createSubParser and
	 * handleEndChild, and summary text through supportsCharBuffer and handleCharBuffer, all of
	 * which write into that m_ado.
	 */
	public static class
	XMLParser extends AbstractXMLParser
	{
		public final static String ELEMENT_TAG = "attribute_display_options";
		
		public AttributeDisplayOptions m_ado;
		
		public
		XMLParser()
		{
		}

		public int
		startElement(Attributes attrs)
			throws SAXException
		{
			String attrName = attrs.getValue("attribute");
			// Starting from the single-argument constructor gives the defaults toXML leaves out:
			// display text, column text and editable true, the other flags false. Each flag
			// changes only on its non-default literal, compared without case; any other value
			// keeps the default. use_attr_styles, which toXML writes only when true, is false
			// unless it says true.
			m_ado = new AttributeDisplayOptions(attrName);
			m_ado.m_width = attrs.getValue("width");
			m_ado.m_columnLabel = attrs.getValue("column_label");
			String s = attrs.getValue("display_image");
			if (s != null && s.equalsIgnoreCase("true")) { m_ado.m_displayImage = true; }
			s = attrs.getValue("display_text");
			if (s != null && s.equalsIgnoreCase("false")) { m_ado.m_displayText = false; }
			s = attrs.getValue("display_image_column");
			if (s != null && s.equalsIgnoreCase("true")) { m_ado.m_colNameDisplayImage = true; }
			s = attrs.getValue("display_text_column");
			if (s != null && s.equalsIgnoreCase("false")) { m_ado.m_colNameDisplayText = false; }
			s = attrs.getValue("editable");
			if (s != null && s.equalsIgnoreCase("false")) { m_ado.m_editable = false; }
			s = attrs.getValue("expandable");
			if (s != null && s.equalsIgnoreCase("true")) { m_ado.m_expandable = true; }
			s = attrs.getValue("use_attr_styles");
			m_ado.m_useAttrStyles = (s != null && s.equalsIgnoreCase("true"));
			s = attrs.getValue("hidden");
			if (s != null && s.equalsIgnoreCase("true")) { m_ado.m_hidden = true; }
			s = attrs.getValue("locked");
			if (s != null && s.equalsIgnoreCase("true")) { m_ado.m_locked = true; }
			s = attrs.getValue("blanks_for_zeroes");
			if (s != null && s.equalsIgnoreCase("true")) { m_ado.m_displayBlanksForZeroes = true; }
			s = attrs.getValue("col_header_vertical");
			if (s != null && s.equalsIgnoreCase("true")) { m_ado.m_colHeaderVertical = true; }
			m_ado.m_groupName = attrs.getValue("group");
			m_ado.m_hiddenCondition = attrs.getValue("hidden_condition");
			m_ado.m_elemId = attrs.getValue("elem_id");
			m_ado.m_displayFormat = attrs.getValue("display_format");
			m_ado.m_headerStyle = attrs.getValue("header_style");
			m_ado.m_calculation = attrs.getValue("calculation");
			s = attrs.getValue("calculation_type");
			if (s != null)
			{
				// A non-numeric value here or in alignment throws NumberFormatException out of the
				// parse.
				m_ado.m_calculationType = Integer.parseInt(s);
			}
			s = attrs.getValue("alignment");
			if (s != null)
			{
				m_ado.m_alignment = Integer.parseInt(s);
			}
			return 1;
		}

		protected String
		getEndElement()
		{
			return ELEMENT_TAG;
		}

		/**
		 * Only column_responsive_condition children, matched without regard to case, get a
		 * sub-parser; any other child gets null.
		 */
		protected IXMLParser
		createSubParser(String qName, Attributes attrs)
		{
			if (qName.equalsIgnoreCase(ColumnResponsiveCondition.XMLParser.ELEMENT_TAG))
			{
				return new ColumnResponsiveCondition.XMLParser();
			}
			return null;
		}

		protected boolean
		supportsCharBuffer(String qName)
		{
			return qName.equalsIgnoreCase("summary");
		}

		/**
		 * Runs after a child ends; the list is created on the first condition, so an element
		 * without conditions keeps it null, and conditions are kept in document order.
		 */
		protected void
		handleEndChild()
		{
			if (m_subParser instanceof ColumnResponsiveCondition.XMLParser )
			{
				if (m_ado.m_responsiveConditions == null)
				{
					m_ado.m_responsiveConditions = new Vector(); 
				}
				m_ado.m_responsiveConditions.add(
					((ColumnResponsiveCondition.XMLParser)m_subParser).m_condition);
			}
		}

		/**
		 * Text is taken only for summary, matching supportsCharBuffer, and replaces any earlier
		 * summary.
		 */
		protected void
		handleCharBuffer(String qName)
		{
			if (qName.equalsIgnoreCase("summary"))
			{
				m_ado.m_summary = m_charBuffer.toString();
			}
		}
	}
	
	/**
	 * Defines a condition and the appearance options (visibility and width) for the column under that condition
	 */
	public static class
	ColumnResponsiveCondition
		implements Serializable
	{
		/**
		 * Stored as given and written escaped by toXML.
		 */
		private String m_condition;
		private boolean m_visible;
		/**
		 * -1 means no width; toXML writes width only when it is above 0, so both 0 and -1 read
		 * back as -1.
		 */
		private int m_width = -1;
		
		private static final String ATTR_CONDITION = "COND";
		private static final String ATTR_VISIBLE = "VIS";
		private static final String ATTR_WIDTH = "WD";
		
		/**
		 * Separate from the outer s_type and likewise built by the first constructor that finds it
		 * null.
		 */
		private static SDOType s_type;
		
		public
		ColumnResponsiveCondition()
		{
			if (s_type == null)
			{
				initType();
			}
		}
		
		public
		ColumnResponsiveCondition(String condition, boolean visible, int width)
		{
			if (s_type == null)
			{
				initType();
			}
			m_condition = condition;
			m_visible = visible;
			m_width = width;
		}
		
		public String
		getCondition() { return m_condition; }
		
		public void
		setCondition(String s) { m_condition = s; }
		
		public boolean
		isVisible() { return m_visible; }
		
		public void
		setVisible(boolean v) { m_visible = v; }
		
		public int
		getWidth() { return m_width; }
		
		public void
		setWidth(int w) { m_width = w; }
		
		/**
		 * Same pattern as the outer asDataObject: all three values go into a fresh object, and an
		 * exception leaves the values after it unset.
		 */
		public DataObject
		asDataObject()
		{
			DataObject dob = new SimpleDataObject(s_type); 
			try
			{
				dob.setAttributeValue(ATTR_CONDITION,m_condition);
				dob.setAttributeValue(ATTR_VISIBLE,new Boolean(m_visible));
				dob.setAttributeValue(ATTR_WIDTH,new Integer(m_width));
			} catch (Exception e) {}
			return dob;
		}
		
		/**
		 * Each value is read in its own try block that catches any exception, so a missing or
		 * mistyped value resets only its own field: visible to false and width to -1, while the
		 * condition keeps its previous value.
		 */
		public void
		initialiseFromDataObject(DataObject dob) 
		{
			try
			{
				m_condition = (String)dob.getAttributeValue(ATTR_CONDITION);
			} catch (Exception e) {}
			try
			{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_VISIBLE);
				m_visible = (b == null) ? false : b.booleanValue();
			}
			catch (Exception ipe)
			{
				m_visible = false;
			}
			try
			{
				Integer i = (Integer)dob.getAttributeValue(ATTR_WIDTH);
				m_width = (i == null) ? -1 : i.intValue();
			}
			catch (Exception ipe)
			{
				m_width = -1;
			}
		}
		
		public SDOType
		getSDOType() { return s_type; }
		
		/**
		 * Writes a self-closing element in which condition and visible always appear and width
		 * only when positive; the tag comes from this class's own nested XMLParser, which shadows
		 * the outer one here.
		 */
		public String
		toXML(int ident)
		{
			StringBuffer buffer = new StringBuffer();
			
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(" condition=\"");
            buffer
            	.append(ParserUtils.toXMLString(m_condition))
            	.append("\"");
            buffer.append(" visible=\"");
			buffer.append(m_visible);
			buffer.append("\"");
			if (m_width > 0)
			{
				buffer.append(" width=\"");
				buffer.append(m_width); 
				buffer.append("\"");
			}
			
			buffer.append(" />");
			return buffer.toString();
		}
		
		/**
		 * Parses one condition element from a string, and fromString calls it for each condition
		 * token. Every start tag writes into the same condition object, and any parse or number
		 * error returns null.
		 */
		public static ColumnResponsiveCondition
		fromXML(String xml)
		{
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			try
			{
				// the condition XML never carries a DTD, so refuse one to keep external entities out
				saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Exception e) {}
	        StringReader reader = null;
	        XMLParser parser = new XMLParser();
	        try
	        {
	            SAXParser saxParser = saxParserFactory.newSAXParser();
	            XMLReader xmlReader = saxParser.getXMLReader();
	            xmlReader.setContentHandler(parser);
	            reader = new StringReader(xml);
	            xmlReader.parse(new InputSource(reader));
	            return parser.m_condition;
	        }
	        catch (Exception e)
	        {
	        }
	        finally
	        {
	            // The reader is closed on both the success and the failure path; the condition to
	            // return is taken before finally runs.
	            if (reader != null)
	            {
	                try
	                {
	                    reader.close();
	                }
	                catch (Exception e) {}
	            }
	        }

	        return null;
		}
		
		private void
		initType()
		{
			s_type = new SDOType("ColumnResponsiveCondition");
			try
			{
				s_type.addAttribute(ATTR_CONDITION, SDOType.STRING);
				s_type.addAttribute(ATTR_VISIBLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_WIDTH, SDOType.INT32);
			} catch (Exception e) {}
		}
		
		/**
		 * Serves both as a sub-parser under the outer XMLParser and as a plain SAX ContentHandler
		 * for fromXML, and both routes end in startElement(Attributes).
		 */
		public static class
		XMLParser
			extends AbstractXMLParser
			implements ContentHandler
		{
			public final static String ELEMENT_TAG = "column_responsive_condition";
			public ColumnResponsiveCondition m_condition = new ColumnResponsiveCondition();
			
			public
			XMLParser()
			{
			}

			public int
			startElement(Attributes attrs)
				throws SAXException
			{
				// visible becomes true only for the text true, compared without regard to case,
				// and any other or missing value gives false; width stays -1 unless present.
				m_condition.m_condition = attrs.getValue("condition");
				String s = attrs.getValue("visible");
				m_condition.m_visible = s != null && s.equalsIgnoreCase("true");
				s = attrs.getValue("width");
				if (s != null)
				{
					m_condition.m_width = Integer.parseInt(s);
				}
				return 0;
			}

			protected String
			getEndElement()
			{
				return ELEMENT_TAG;
			}

			/**
			 * SAX entry point used by fromXML; namespace and names are ignored, so the attributes
			 * of any element are read.
			 */
			@Override
			public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
				throws SAXException
			{
				startElement(attrs);
			}

			/**
			 * The remaining ContentHandler callbacks do nothing, since everything needed arrives
			 * with the start tag.
			 */
			@Override
			public void endElement(String arg0, String arg1, String arg2) throws SAXException
			{
			}

			@Override
			public void endDocument() throws SAXException
			{
			}

			@Override
			public void endPrefixMapping(String arg0) throws SAXException
			{
			}

			@Override
			public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException
			{
			}

			@Override
			public void processingInstruction(String arg0, String arg1) throws SAXException
			{
			}

			@Override
			public void setDocumentLocator(Locator arg0)
			{
			}

			@Override
			public void skippedEntity(String arg0) throws SAXException
			{
			}

			@Override
			public void startDocument() throws SAXException
			{
			}

			@Override
			public void startPrefixMapping(String arg0, String arg1) throws SAXException
			{
			}
		}
	}
}

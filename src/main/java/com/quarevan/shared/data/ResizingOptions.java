/*
 * Describes how a panel may be resized: whether handles are shown, whether width and height may
 * change, and optional minimum and maximum sizes. The same values move between public fields, a
 * DataObject built on a lazily created shared SDOType, and a self-closing XML element read by the
 * nested XMLParser. deepCopy makes its copy by a DataObject round trip. Two helpers detect an
 * older DataObject layout that carries an SS attribute and turn that flag into save and restore
 * PanelOperations.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Represents whether a panel can be resized */
public class ResizingOptions implements Serializable
{
	public boolean m_displayHandles;
	public boolean m_resizeWidth = true;
	public boolean m_resizeHeight = true;
	/**
	 * -1 marks a size as unset. toXML writes a size only when it is above zero, so 0 is dropped as
	 * well.
	 */
	public int m_minWidth = -1;
	public int m_minHeight = -1;
	public int m_maxWidth = -1;
	public int m_maxHeight = -1;
	
	private static final String ATTR_DISPLAY_HANDLES = "DH";
	private static final String ATTR_RESIZE_WIDTH = "RW";
	private static final String ATTR_RESIZE_HEIGHT = "RH";
	private static final String ATTR_MIN_WIDTH = "MINW";
	private static final String ATTR_MIN_HEIGHT = "MINH";
	private static final String ATTR_MAX_WIDTH = "MAXW";
	private static final String ATTR_MAX_HEIGHT = "MAXH";
	/**
	 * SS is not registered in s_type; only the two version-6 methods read it.
	 */
	private static final String ATTR_SHOW_SAVE = "SS";
	
	private static SDOType s_type;

	public ResizingOptions()
	{
		if (s_type == null)
			initType();
	}
	
	/**
	 * The copy holds exactly what asDataObject writes and initialiseFromDataObject reads, which
	 * today is all seven fields.
	 */
	public ResizingOptions deepCopy()
	{
		ResizingOptions that = new ResizingOptions();
		that.initialiseFromDataObject(this.asDataObject());
		return that;
	}

	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(s_type);
		try
		{
			dob.setAttributeValue(ATTR_DISPLAY_HANDLES, new Boolean(m_displayHandles));
			dob.setAttributeValue(ATTR_RESIZE_WIDTH, new Boolean(m_resizeWidth));
			dob.setAttributeValue(ATTR_RESIZE_HEIGHT, new Boolean(m_resizeHeight));
			dob.setAttributeValue(ATTR_MIN_WIDTH, new Integer(m_minWidth));
			dob.setAttributeValue(ATTR_MIN_HEIGHT, new Integer(m_minHeight));
			dob.setAttributeValue(ATTR_MAX_WIDTH, new Integer(m_maxWidth));
			dob.setAttributeValue(ATTR_MAX_HEIGHT, new Integer(m_maxHeight));
		}
		catch (Exception e)
		{
		}
		return dob;
	}
			
	/**
	 * Each attribute is read in its own try block, so a missing or null value falls back to its
	 * own default (false for handles, true for the resize flags, -1 for sizes) while the other
	 * attributes still load.
	 */
	public void initialiseFromDataObject(DataObject dob)
	{
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_DISPLAY_HANDLES);
			m_displayHandles = (b == null ? false : b.booleanValue());
		}
		catch (InvalidParameterException ipe)
		{
			m_displayHandles = false;
		}

		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_RESIZE_WIDTH);
			m_resizeWidth = (b == null ? true : b.booleanValue());
		}
		catch (InvalidParameterException ipe)
		{
			m_resizeWidth = true;
		}
		
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_RESIZE_HEIGHT);
			m_resizeHeight = (b == null ? true : b.booleanValue());
		}
		catch (InvalidParameterException ipe)
		{
			m_resizeHeight = true;
		}

		try
		{
			Integer i = (Integer)dob.getAttributeValue(ATTR_MIN_WIDTH);
			m_minWidth = (i == null ? -1 : i.intValue());
		}
		catch (InvalidParameterException ipe)
		{
			m_minWidth = -1;
		}
		
		try
		{
			Integer i = (Integer)dob.getAttributeValue(ATTR_MIN_HEIGHT);
			m_minHeight = (i == null ? -1 : i.intValue());
		}
		catch (InvalidParameterException ipe)
		{
			m_minHeight = -1;
		}

		try
		{
			Integer i = (Integer)dob.getAttributeValue(ATTR_MAX_WIDTH);
			m_maxWidth = (i == null ? -1 : i.intValue());
		}
		catch (InvalidParameterException ipe)
		{
			m_maxWidth = -1;
		}
		
		try
		{
			Integer i = (Integer)dob.getAttributeValue(ATTR_MAX_HEIGHT);
			m_maxHeight = (i == null ? -1 : i.intValue());
		}
		catch (InvalidParameterException ipe)
		{
			m_maxHeight = -1;
		}
	}
	
	/** At version 6 the "Show Save Operation" attribute determined 
	 * 	whether the "Save State" and "Restore State" panel ops would appear.
	 */
	public static boolean isVersion6Format(DataObject dob)
	{
		// SS attribute is the remains of "Show Save/Restore Operations"
		// attribute
		try
		{
			// The returned value is ignored. Only whether the lookup succeeds matters, because the
			// catch treats InvalidParameterException as meaning SS is absent.
			dob.getAttributeValue(ATTR_SHOW_SAVE);
			return true;
		}
		catch (InvalidParameterException ipe)
		{
			return false;
		}
	}
	
	/** At version 6 the "Show Save Operation" attribute determined 
	 * 	whether the "Save State" and "Restore State" panel ops would appear.
	 */
	public void initialiseFromVersion6Format(DataObject dob, Vector operations)
	{
		// SS attribute is the remains of "Show Save/Restore Operations"
		// attribute
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_SAVE);
			// A null or false SS adds nothing. A true SS appends Save State and then Restore State
			// to the caller's vector. This method never changes any of the resizing fields.
			if (b != null && b.booleanValue())
			{
				PanelOperation saveOper = new PanelOperation(
					"Save State", PanelOperation.SAVE_SETTINGS, PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
				saveOper.setDescription("Save width, height and other settings of the panel");
				PanelOperation restoreOper = new PanelOperation(
					"Restore State", PanelOperation.RESTORE_SETTINGS, PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
				restoreOper.setDescription("Restore default settings of the panel");
				operations.add(saveOper);
				operations.add(restoreOper);
			}
		}
		catch (InvalidParameterException ipe)
		{
		}
	}

	public SDOType getSDOType()
	{
		return s_type;
	}
	
	/**
	 * Writes only attributes that differ from their defaults. For example, with default values
	 * except m_minWidth = 200, the output is the indentation followed by <resizing_options
	 * min_width="200"/>, with no trailing line break.
	 */
	public String toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		if (m_displayHandles)
			buffer.append(" display_handles=\"true\"");
		if (!m_resizeWidth)
			buffer.append(" resize_width=\"false\"");
		if (!m_resizeHeight)
			buffer.append(" resize_height=\"false\"");
		if (m_minWidth > 0)
		{
			buffer.append(" min_width=\"");
			buffer.append(m_minWidth);
			buffer.append("\"");
		}
		if (m_minHeight > 0)
		{
			buffer.append(" min_height=\"");
			buffer.append(m_minHeight);
			buffer.append("\"");
		}
		if (m_maxWidth > 0)
		{
			buffer.append(" max_width=\"");
			buffer.append(m_maxWidth);
			buffer.append("\"");
		}
		if (m_maxHeight > 0)
		{
			buffer.append(" max_height=\"");
			buffer.append(m_maxHeight);
			buffer.append("\"");
		}
		buffer.append("/>");
		return buffer.toString();
	}
	
	private void initType()
	{
		s_type = new SDOType("ResizingOptions");
		try
		{
			s_type.addAttribute(ATTR_DISPLAY_HANDLES, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_RESIZE_WIDTH, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_RESIZE_HEIGHT, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_MIN_WIDTH, SDOType.INT32);
			s_type.addAttribute(ATTR_MIN_HEIGHT, SDOType.INT32);
			s_type.addAttribute(ATTR_MAX_WIDTH, SDOType.INT32);
			s_type.addAttribute(ATTR_MAX_HEIGHT, SDOType.INT32);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Starts from a default ResizingOptions and overrides only the attributes that are present.
	 * Flags are matched case-insensitively, so "TRUE" counts and any other value keeps the
	 * default. A size that is not numeric makes Integer.parseInt throw NumberFormatException,
	 * which is not caught here.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		public static final String ELEMENT_TAG = "resizing_options";
		
		/**
		 * The parsed result, which callers read from this field once startElement has run.
		 */
		public ResizingOptions m_options = new ResizingOptions();
		
		public int startElement(Attributes attrs) throws SAXException
		{
			String s = attrs.getValue("display_handles");
			if (s != null && s.equalsIgnoreCase("true"))
				m_options.m_displayHandles = true;
			s = attrs.getValue("resize_width");
			if (s != null && s.equalsIgnoreCase("false"))
				m_options.m_resizeWidth = false;
			s = attrs.getValue("resize_height");
			if (s != null && s.equalsIgnoreCase("false"))
				m_options.m_resizeHeight = false;
			s = attrs.getValue("min_width");
			if (s != null)
				m_options.m_minWidth = Integer.parseInt(s);
			s = attrs.getValue("max_width");
			if (s != null)
				m_options.m_maxWidth = Integer.parseInt(s);
			s = attrs.getValue("min_height");
			if (s != null)
				m_options.m_minHeight = Integer.parseInt(s);
			s = attrs.getValue("max_height");
			if (s != null)
				m_options.m_maxHeight = Integer.parseInt(s);
			return IXMLParser.FINISH_REQUEST;
		}
		
		protected String getEndElement()
		{
			// The same tag that toXML writes, so the parser stops at the element it opened.
			return ELEMENT_TAG;
		}
	}
}

/*
 * Holds calendar display options and converts them between three forms: openadaptor DataObjects
 * built on shared static SDOTypes, an XML element named calendar_options, and an older token
 * string whose first token starts with "y" or "n". The nested CalendarView and ResourceDefinition
 * classes follow the same pattern, each with asDataObject, fromDataObject, toXML and a SAX
 * sub-parser. Parsing goes through CalendarData.XMLParser. It receives SAX events, fills its own
 * CalendarData from the root element's attributes, and hands calendar_view and resource children
 * to sub-parsers whose results it collects. Reading a DataObject tolerates missing attributes one
 * at a time, and it falls back to the older flag-based view layout when no view array can be read.
 * An ICalendarXMLHelper passed to toXML lets the caller write extra content for the go-to date,
 * resources and edited attribute names.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.configuration.elements.EntityForm;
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
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * All option state lives in public mutable fields. The constructor makes sure the shared SDOType
 * exists before asDataObject or getSDOType can use it.
 */
public class CalendarData implements Serializable {

	/**
	 * Holds one of the WEEK_ constants, 0 for Monday through 6 for Sunday; Monday is also the
	 * fallback whenever a stored value is missing.
	 */
	public int         m_firstDayOfWeek      	= WEEK_MONDAY;
	/**
	 * toXML writes the matching target only when this name is non-null, so a target without a name
	 * is not written to XML.
	 */
	public String      m_createProcName;
	public String      m_createProcTarget;
	public String      m_editProcName;
	public String      m_editProcTarget;
	public boolean     m_createNotAllowed;
	public boolean     m_editNotAllowed;
	public boolean     m_deleteNotAllowed;
	/**
	 * Raw Vector of CalendarView objects in display order; null rather than empty when a
	 * DataObject holds no views.
	 */
	public Vector      m_views;
	/**
	 * -1 means unset, and toXML writes the value only when it is above zero, so a stored 0 is also
	 * not written to XML.
	 */
	public int         m_startWorkTime      	  = -1;
	public int         m_endWorkTime        	  = -1;
	/**
	 * Kept as an opaque string: it is copied through the XML and DataObject forms without being
	 * parsed here.
	 */
	public String      m_workingDays;
	public boolean     m_showWorkHoursOnly;
	/**
	 * Defaults to true, so toXML only writes edit_recurrence when it is false, and the parser
	 * treats a missing attribute as true.
	 */
	public boolean     m_editRecurrence     	  = true;
	/**
	 * Plain String names. In the DataObject form each name is wrapped in its own object of
	 * s_editAttrNameType.
	 */
	public Vector      m_editAttrNames;	       	// name of attributes 
	public boolean     m_pagingOnClient;
	public boolean     m_gotoFirstRecord;
	public String      m_gotoDate;
	public boolean     m_verticalOrientation;
	/**
	 * -1 means unset. toXML writes it for any value other than -1, unlike the work times, which
	 * need to be above zero.
	 */
	public int	       m_maxColumnWidth      	  = -1;
	/**
	 * Moving and resizing default to true. toXML always writes both values, so a false value
	 * survives an XML round trip.
	 */
	public boolean     m_allowResize        	  = true;
	public boolean     m_allowMove          	  = true;
	public boolean     m_showToday;
	public int         m_rowHeight          	  = -1;
	
	/**
	 * Filled by the XML parser only after the whole calendar_options element has ended; null when
	 * there are no resources.
	 */
	public Vector<ResourceDefinition> m_resources;

	
	/**
	 * The first instance created builds the shared type. Every later instance reuses it.
	 */
	public CalendarData()
	{
		if (s_type == null) initType();
	}
	
	/**
	 * Copies by round-tripping through asDataObject and initialiseFromDataObject, so only the
	 * fields that asDataObject writes are carried over. Nested views and resources become new
	 * objects rebuilt from their DataObjects.
	 */
	public CalendarData deepCopy()
	{
		CalendarData copy = new CalendarData();
		copy.initialiseFromDataObject(asDataObject());
		return copy;
	}

	/**
	 * The delimiter is not used. The output is always the XML form, and fromDelimitedString sends
	 * any text not starting with "y" or "n" to fromXML.
	 */
	public String toDelimitedString(String delimiter)
	{
		// Indent 0 and no helper, so edited attribute names are not written and the go-to date is
		// appended unencoded.
		return toXML(0, null);
	}
	
	/**
	 * Text starting with "y" or "n" is taken as the old token format; anything else is parsed as XML. The
	 * text must not be null.
	 */
	public static CalendarData fromDelimitedString(String text, String delimiter)
	{
		// check xml version
		if (text.startsWith("y") || text.startsWith("n")) // old format
			return fromOldDelimitedString(text, delimiter);
		else
			return fromXML(text);
	}
	
	/**
	 * Returns null on any failure during parsing, including a NumberFormatException from a numeric
	 * attribute in a sub-parser. The result is the CalendarData the parser created up front, so a
	 * document without a calendar_options root still yields an object with default values.
	 */
	public static CalendarData fromXML(String xml)
	{
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		SAXParser saxParser = null;
        XMLReader xmlReader = null;
        CalendarData cd = null;
        
        StringReader reader = null;
	    
        // The parser is both the ContentHandler and the owner of the CalendarData being filled.
        XMLParser parser = new XMLParser();
		try {
			// do not resolve external entities
			try {
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ex) {
			}
			saxParser      = saxParserFactory.newSAXParser();
		    xmlReader      = saxParser.getXMLReader();
		    xmlReader.setContentHandler(parser);
		    
		    reader = new StringReader(xml);
		    xmlReader.parse(new InputSource(reader));
		    cd = parser.m_cd;
		} catch (Exception ex) {
			return null;
		} finally {
			// Closing a StringReader releases nothing external; errors from it are ignored.
			if (reader != null) try { reader.close(); } catch (Exception ex) {}
		}
		
		return cd;
	}
	
	/**
	 * Reads values by the position of each token; the other positions are skipped. StringTokenizer
	 * drops empty tokens, so two delimiters in a row shift every later position by one. A
	 * non-numeric token at a numeric position throws NumberFormatException to the caller.
	 */
	private static CalendarData fromOldDelimitedString(String text, String delimiter)
	{
		CalendarData data = new CalendarData();
		StringTokenizer tokenizer = new StringTokenizer(text, delimiter);
		int i = 0;
		Vector views = new Vector();
		// The default view is read at position 4, before the view flags at positions 15 to 17, so
		// each view can be marked as default when it is created.
		int defaultView = CalendarView.VIEW_MONTHLY;
		int timeInterval = -1;
		String timeFormat = null;
		
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			
			// Positions 0, 1 and 2 are skipped, as are positions 5, 6, 11 to 14, 18 to 23 and 26,
			// since no branch below matches them.
			if (i != 0 && i != 1 && i != 2) { // ignore these tokens
				
				if (i == 3)
					data.m_firstDayOfWeek = Integer.parseInt(token);					
				else if (i == 4)
					defaultView = Integer.parseInt(token);
				else if (i == 7)
					data.m_createProcName = token.equalsIgnoreCase("null") ? null : token;
				else if (i == 8)
					data.m_editProcName = token.equalsIgnoreCase("null") ? null : token;
				else if (i == 9)
					data.m_createNotAllowed = token.equals("y");
				else if (i == 10)
					data.m_editNotAllowed = token.equals("y");
				else if (i == 15) {
					// Views are added in the order monthly, daily, weekly, whichever one is the
					// default.
					if (token.equals("y")) views.add(new CalendarView(CalendarView.VIEW_MONTHLY, defaultView == CalendarView.VIEW_MONTHLY));
				} else if (i == 16) {
					if (token.equals("y")) views.add(new CalendarView(CalendarView.VIEW_DAILY, defaultView == CalendarView.VIEW_DAILY));
				} else if (i == 17) {
					if (token.equals("y")) views.add(new CalendarView(CalendarView.VIEW_WEEKLY, defaultView == CalendarView.VIEW_WEEKLY));
				} else if (i == 24)
					timeFormat = token.equalsIgnoreCase("null") ? null : token;
				else if (i == 25)
					timeInterval = Integer.parseInt(token);
				else if (i == 27)
					data.m_startWorkTime = Integer.parseInt(token);
				else if (i == 28)
					data.m_endWorkTime = Integer.parseInt(token);
				else if (i == 29) 
					data.m_workingDays =  token.equalsIgnoreCase("null") ? null : token;
				else if (i == 30)
					data.m_showWorkHoursOnly = token.equals("y");
			}
			
			i++;
		}
		
		// Format and interval are applied only after all tokens are read, because the views they
		// change are created from later tokens than the default view. The interval is a count of
		// steps per hour: with 4, minorTick becomes 60 / 4 = 15. Integer division truncates, so 7
		// gives 8.
		if (timeFormat != null || timeInterval > 0) {
			Iterator iter = views.iterator();
			while (iter.hasNext()) {
				CalendarView view = (CalendarView)iter.next();
				if (timeFormat != null) view.m_majorTickTimeDisplayFormat = timeFormat;
				if (timeInterval > 0) view.m_minorTick = 60 / timeInterval;
			}
		}

		data.m_views = views;
		return data;
	}

	/**
	 * Mirrors the test in fromDelimitedString: true only for non-null text starting with lowercase
	 * "y" or "n".
	 */
	public static boolean startDelimitedString(String s)
	{
		if (s == null) return false;
		
		if (s.startsWith("y") || s.startsWith("n"))
			return true;
		else
			return false;
	}
	
	/**
	 * Booleans and ints are boxed. The three lists become arrays of nested DataObjects, or null
	 * when the list is null. The first exception from any setter ends the filling silently, so the
	 * returned object may be only partly set.
	 */
	public DataObject	asDataObject()
	{
		DataObject	dob	=  new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue(ATTR_FIRST_DAY, new Integer(m_firstDayOfWeek));
			dob.setAttributeValue(ATTR_CREATE_PROC, m_createProcName);
			dob.setAttributeValue(ATTR_CREATE_PROC_TG, m_createProcTarget);
			dob.setAttributeValue(ATTR_EDIT_PROC, m_editProcName);
			dob.setAttributeValue(ATTR_EDIT_PROC_TG, m_editProcTarget);
			dob.setAttributeValue(ATTR_CREATE_NA, new Boolean(m_createNotAllowed));
			dob.setAttributeValue(ATTR_EDIT_NA, new Boolean(m_editNotAllowed));
			dob.setAttributeValue(ATTR_DELETE_NA, new Boolean(m_deleteNotAllowed));
			dob.setAttributeValue(ATTR_START_TIME, new Integer(m_startWorkTime));
			dob.setAttributeValue(ATTR_END_TIME, new Integer(m_endWorkTime));
			dob.setAttributeValue(ATTR_WORKING_DAYS, m_workingDays);
			dob.setAttributeValue(ATTR_WORK_HOURS_ONLY, new Boolean(m_showWorkHoursOnly));
			dob.setAttributeValue(ATTR_ALLOW_MOVE, new Boolean(m_allowMove));
			dob.setAttributeValue(ATTR_ALLOW_RESIZE, new Boolean(m_allowResize));
			dob.setAttributeValue(ATTR_SHOW_TODAY, new Boolean(m_showToday));
			dob.setAttributeValue(ATTR_VERT_ORIENT, new Boolean(m_verticalOrientation));
			dob.setAttributeValue(ATTR_MAX_COL_WIDTH, new Integer(m_maxColumnWidth));
			dob.setAttributeValue(ATTR_ROW_HEIGHT, new Integer(m_rowHeight));
			dob.setAttributeValue(ATTR_EDIT_RECURRENCE, new Boolean(m_editRecurrence));
			dob.setAttributeValue(ATTR_PAGING_ON_CLIENT, new Boolean(m_pagingOnClient));
			dob.setAttributeValue(ATTR_GOTO_FIRST_RECORD, new Boolean(m_gotoFirstRecord));
			dob.setAttributeValue(ATTR_GOTO_DATE, m_gotoDate);
			
			// resources
			if (m_resources != null) {
				int sz = m_resources.size();
				DataObject[] dobs = new DataObject[sz];
				for (int i = 0; i < sz; i++) {
					ResourceDefinition rd = m_resources.get(i);
					dobs[i] = rd.asDataObject();
				} 
				dob.setAttributeValue(ATTR_RESOURCES, dobs);
			} else
				dob.setAttributeValue(ATTR_RESOURCES, null);
			
			// views
			if (m_views != null) {
				int sz = m_views.size();
				DataObject[] dobs = new DataObject[sz];
				for (int i = 0; i < sz; i++) {
					CalendarView view = (CalendarView)m_views.get(i);
					dobs[i] = view.asDataObject();
				}
				dob.setAttributeValue(ATTR_VIEWS, dobs);
			} else
				dob.setAttributeValue(ATTR_VIEWS, null);
			
			// edit attribute names
			if (m_editAttrNames != null) {
				int sz = m_editAttrNames.size();
				DataObject[] dobs = new DataObject[sz];
				for (int i = 0; i < sz; i++) {
					String attrName = (String)m_editAttrNames.get(i);
					SimpleDataObject sdo = new SimpleDataObject(s_editAttrNameType);
					sdo.setAttributeValue(ATTR_EDIT_ATTR_NAME, attrName);
					dobs[i] = sdo;
				}
				dob.setAttributeValue(ATTR_EDIT_ATTR_NAMES, dobs);
			} else
				dob.setAttributeValue(ATTR_EDIT_ATTR_NAMES, null);
			
		} catch (Exception ex) {
		}
		return dob;
	}
	
	
	/**
	 * Detects the layout by whether reading the GCS attribute throws InvalidParameterException.
	 * Only that exception is caught, so any other runtime exception from the read reaches the
	 * caller.
	 */
	public static boolean isVersion6Format(DataObject dob)
	{
		boolean rc = false;
		try {
			dob.getAttributeValue(ATTR_GC_SYNC);
			rc = true;
		} catch (InvalidParameterException ipe) {
			
		}
		return rc;
	}
	
	/**
	 * Each attribute is read in its own try, so a missing attribute resets only that field to its
	 * default and does not stop the others. Views come first: any exception there, including a
	 * cast failure, is taken as the old layout and rebuilt by readOldFormat from the show flags.
	 */
	public void initialiseFromDataObject(DataObject dob)
	{
		// views
		try {
			DataObject[] vDobs = (DataObject[])dob.getAttributeValue(ATTR_VIEWS);
			// An empty view array is stored as null, matching what asDataObject writes for a null
			// list.
			if (vDobs != null && vDobs.length > 0) {
				m_views = new Vector(vDobs.length);
				for (int i = 0; i < vDobs.length; i++) {
					CalendarView view = CalendarView.fromDataObject(vDobs[i]);
					m_views.add(view);
				}
			} else
				m_views = null;
		} catch (Exception ipe) { // old format
			readOldFormat(dob);
		}

		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_FIRST_DAY);
			m_firstDayOfWeek = i == null ? WEEK_MONDAY : i.intValue();
		} catch (InvalidParameterException ipe) {
			m_firstDayOfWeek = WEEK_MONDAY;
		} 
		
		try {
		    m_createProcName = (String)dob.getAttributeValue(ATTR_CREATE_PROC);
		} catch (InvalidParameterException ipe) {
			m_createProcName = null;
		}

		try {
		    m_createProcTarget = (String)dob.getAttributeValue(ATTR_CREATE_PROC_TG);
		} catch (InvalidParameterException ipe) {
			m_createProcTarget = null;
		}

		try {
		    m_editProcName = (String)dob.getAttributeValue(ATTR_EDIT_PROC);
		} catch (InvalidParameterException ipe) {
			m_editProcName = null;
		}
		
		try {
			m_editProcTarget = (String)dob.getAttributeValue(ATTR_EDIT_PROC_TG);
		} catch (InvalidParameterException ipe) {
			m_editProcTarget = null;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_CREATE_NA);
			m_createNotAllowed = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_createNotAllowed = false;
		}

		try {
		    Boolean b = (Boolean)dob.getAttributeValue(ATTR_EDIT_NA);
		    m_editNotAllowed = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_editNotAllowed = false;
		}
		
		try {
		    Boolean b = (Boolean)dob.getAttributeValue(ATTR_DELETE_NA);
		    m_deleteNotAllowed = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_deleteNotAllowed = false;
		}
		
		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_START_TIME);
			m_startWorkTime = i == null ? -1 : i.intValue();
		} catch (InvalidParameterException ipe) {
			m_startWorkTime = -1;
		}

		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_END_TIME);
			m_endWorkTime = i == null ? -1 : i.intValue();
		} catch (InvalidParameterException ipe) {
			m_endWorkTime = -1;
		}
		
		try {
		    m_workingDays = (String)dob.getAttributeValue(ATTR_WORKING_DAYS);
		} catch (InvalidParameterException ipe) {
			m_workingDays = null;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_WORK_HOURS_ONLY);
			m_showWorkHoursOnly = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			// When the work-hours attribute is absent, the value is taken from the STS attribute
			// instead. If that is absent too, the field keeps its current value.
			try {
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_SCROLL_TO_START);
				m_showWorkHoursOnly = b == null ? false : b.booleanValue();
			} catch (InvalidParameterException ipe1) {
				
			}
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_ALLOW_MOVE);
			// A null value keeps the field default of true.
			m_allowMove = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_allowMove = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_ALLOW_RESIZE);
			m_allowResize = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_allowResize = false;
		}
	
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_TODAY);
			m_showToday = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_showToday = false;
		}
		
		// Any exception here leaves m_resources as it was before the call, unlike the scalar
		// fields, which are reset.
		try {
			DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_RESOURCES);
			if (dobs != null && dobs.length > 0) {
				m_resources = new Vector(dobs.length);
				for (int i = 0; i < dobs.length; i++) 
					m_resources.add(ResourceDefinition.fromDataObject(dobs[i]));
			} else
				m_resources = null;				
		} catch (Exception ipe) {
		}
		
		try {
			DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_EDIT_ATTR_NAMES);
			if (dobs != null && dobs.length > 0) {
				m_editAttrNames = new Vector(dobs.length);
				for (int i = 0; i < dobs.length; i++) {
					// Each entry is a wrapper object of s_editAttrNameType, and its single string
					// attribute holds the name.
					String attrName = (String)dobs[i].getAttributeValue(ATTR_EDIT_ATTR_NAME);
					m_editAttrNames.add(attrName);
				}
			} else
				m_editAttrNames = null;				
		} catch (Exception ipe) {
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_VERT_ORIENT);
		 	m_verticalOrientation = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_verticalOrientation = false;
		}
		
		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_MAX_COL_WIDTH);
			m_maxColumnWidth = i == null ? -1 : i.intValue();
		} catch (InvalidParameterException ipe) {
		  	m_maxColumnWidth = -1;
		}

		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_ROW_HEIGHT);
			m_rowHeight = i == null ? -1 : i.intValue();
		} catch (InvalidParameterException ipe) {
		  	m_rowHeight = -1;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_EDIT_RECURRENCE);
			m_editRecurrence = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_editRecurrence = true;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_PAGING_ON_CLIENT);
			m_pagingOnClient = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_pagingOnClient = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_GOTO_FIRST_RECORD);
			m_gotoFirstRecord = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_gotoFirstRecord = false;
		}
		
		try {
			m_gotoDate = (String)dob.getAttributeValue(ATTR_GOTO_DATE);
		} catch (InvalidParameterException ipe) {
			m_gotoDate = null;
		}

	}

	/**
	 * Loads everything through initialiseFromDataObject first. Then each of the three flags that
	 * is true adds a top-toolbar PanelOperation, both to operations and to the top toolbar in
	 * toolbars. Both Vectors must be non-null when a flag is true, and they are changed in place.
	 * Operations are added in the order calendar sync, ICS import, ICS export.
	 */
	public void initialiseFromVersion6Format(DataObject dob, Vector operations, Vector toolbars)
	{
		initialiseFromDataObject(dob);
		
		// check for reading of ops
	    try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_GC_SYNC);
			if (b != null && b.booleanValue()) {
				PanelOperation po = new PanelOperation("Sync with Google Calendar", PanelOperation.GC_SYNC, PanelOperation.LOCATION_TOP_TOOLBAR, null, null, null, true, false);
				operations.add(po);
				putInToolbar(po, toolbars);
			}
	    } catch (InvalidParameterException ipe) {
			
		}
	    
	    try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_IMPORT_ICS);
			if (b != null && b.booleanValue()) {
				PanelOperation po = new PanelOperation("Import ICS", PanelOperation.IMPORT_ICS, PanelOperation.LOCATION_TOP_TOOLBAR, null, null, null, true, false);
				operations.add(po);
				putInToolbar(po, toolbars);
			}
	    } catch (InvalidParameterException ipe) {
			
		}
	    
	    try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_EXPORT_ICS);
			if (b != null && b.booleanValue()) {
				PanelOperation po = new PanelOperation("Export ICS", PanelOperation.EXPORT_ICS, PanelOperation.LOCATION_TOP_TOOLBAR, null, null, null, true, false);
				operations.add(po);
				putInToolbar(po, toolbars);
			}
	    } catch (InvalidParameterException ipe) {
			
		}
	}
	
	/**
	 * Looks up the toolbar for the top position. When the index is -1, it creates one and appends
	 * it to the list, so later calls with the same list add their items to that toolbar.
	 */
	private void putInToolbar(PanelOperation po, Vector toolbars)
	{
		PanelToolbar tb = null;
		int idx = PanelToolbar.findByLocation(toolbars, EntityForm.POS_TOP);
		if (idx == -1) {
			tb = new PanelToolbar(EntityForm.POS_TOP);
			toolbars.add(tb);
		} else
			tb = (PanelToolbar)toolbars.get(idx);
		
		PanelToolbar.ToolbarItem item = PanelToolbar.createOperationItem(po);
		tb.addItem(item);
	}

	
	/**
	 * Rebuilds m_views from the flag-based layout: one view for each of the monthly, daily and
	 * weekly flags that is true, with the stored default view marked. The time format and interval
	 * are then applied to all of them, as in fromOldDelimitedString. m_views ends up an empty
	 * Vector, not null, when no flag is set.
	 */
	private void readOldFormat(DataObject dob)
	{
		String timeFormat = null;
		try {
			timeFormat = (String)dob.getAttributeValue(ATTR_TIME_FORMAT);
		} catch (InvalidParameterException ipe) {
			
		}

		int timeInterval = -1;
		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_TIME_INTERVAL);
			timeInterval = i == null ? -1 : i.intValue();
		} catch (InvalidParameterException ipe) {
		}
		
		// Missing or null means monthly, the same fallback the token format uses.
		int defaultView = CalendarView.VIEW_MONTHLY;
		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_DEFAULT_VIEW);
			defaultView = i == null ? CalendarView.VIEW_MONTHLY : i.intValue();
		} catch (InvalidParameterException ipe) {
		}
		m_views = new Vector();
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_MONTHLY);
			if (b != null && b.booleanValue()) m_views.add(new CalendarView(CalendarView.VIEW_MONTHLY, defaultView == CalendarView.VIEW_MONTHLY));
		} catch (InvalidParameterException ipe) {
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_DAILY);
			if (b != null && b.booleanValue()) m_views.add(new CalendarView(CalendarView.VIEW_DAILY, defaultView == CalendarView.VIEW_DAILY));
		} catch (InvalidParameterException ipe) {
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_WEEKLY);
			if (b != null && b.booleanValue()) m_views.add(new CalendarView(CalendarView.VIEW_WEEKLY, defaultView == CalendarView.VIEW_WEEKLY));
		} catch (InvalidParameterException ipe) {
		}
		
		// Neither value was given, so the views keep their -1 ticks and null formats.
		if (timeFormat == null && timeInterval <= 0)
			return;
		
		Iterator iter = m_views.iterator();
		while (iter.hasNext()) {
			CalendarView view = (CalendarView)iter.next();
			if (timeFormat != null) view.m_majorTickTimeDisplayFormat = timeFormat;
			if (timeInterval > 0) view.m_minorTick = 60 / timeInterval;
		}
	}
	
	public SDOType		getSDOType()
	{
		return s_type;
	}

	
	
	// new xml format
	public String toXML(int ident, ICalendarXMLHelper helper)	
	{
		StringBuffer buffer = new StringBuffer();	
		Utils.identLine(ident, buffer);
		buffer.append("<calendar_options");
		buffer.append(" first_day_of_week=\"");
		// A value outside 0 to 6 gives an empty string here, and the parser then keeps the Monday
		// default.
		buffer.append(toDayString(m_firstDayOfWeek));
		buffer.append("\"");
		
		if (m_createProcName != null) {
			buffer.append(" create_proc=\"");
			buffer.append(m_createProcName);
			buffer.append("\"");
			
			if (m_createProcTarget != null) {
				buffer.append(" create_proc_target=\"");
				buffer.append(m_createProcTarget);
				buffer.append("\"");
			}
		}
		
		if (m_editProcName != null) {
			buffer.append(" edit_proc=\"");
			buffer.append(m_editProcName);
			buffer.append("\"");
			
			if (m_editProcTarget != null) {
				buffer.append(" edit_proc_target=\"");
				buffer.append(m_editProcTarget);
				buffer.append("\"");
			}
		}

		if (m_createNotAllowed) buffer.append(" create_not_allowed=\"true\"");
		if (m_editNotAllowed)   buffer.append(" edit_not_allowed=\"true\"");
		if (m_deleteNotAllowed) buffer.append(" delete_not_allowed=\"true\"");
		if (!m_editRecurrence)  buffer.append(" edit_recurrence=\"false\"");
		if (m_pagingOnClient)   buffer.append(" paging_on_client=\"true\"");
		if (m_gotoFirstRecord)  buffer.append(" go_to_first=\"true\"");
		
		if (m_gotoDate != null) {
			buffer.append(" go_to_date=\"");
			if (helper != null)
				helper.encodeStringWithTags(m_gotoDate, buffer);
			else
				buffer.append(m_gotoDate);
			buffer.append("\"");
		}
		
		// With the unset value -1, or with 0, nothing is written, and the parser then leaves the
		// field at -1.
		if (m_startWorkTime > 0) {
			buffer.append(" start_time=\"");
			buffer.append(m_startWorkTime);
			buffer.append("\"");
		}
		
		if (m_endWorkTime > 0) {
			buffer.append(" end_time=\"");
			buffer.append(m_endWorkTime);
			buffer.append("\"");
		}
		
		if (m_workingDays != null) {
			buffer.append(" working_days=\"");
			buffer.append(m_workingDays);
			buffer.append("\"");
		}

		if (m_showWorkHoursOnly) buffer.append(" working_hours_only=\"true\"");
		// Moving and resizing default to true, so both values are written.
		buffer.append(" allow_move=\"" + m_allowMove + "\"");
		buffer.append(" allow_resize=\"" + m_allowResize + "\"");
		if (m_showToday) buffer.append(" show_today=\"true\"");
		if (m_verticalOrientation) buffer.append(" vertical_orientation=\"true\"");
		
		if (m_maxColumnWidth != -1) {
			buffer.append(" max_column_width=\"");
			buffer.append(m_maxColumnWidth);
			buffer.append("\"");
		}
		
		if (m_rowHeight != -1) {
			buffer.append(" row_height=\"");
			buffer.append(m_rowHeight);
			buffer.append("\"");
		}
		
		buffer.append(">");
		
		// resources
		if (m_resources != null) {
			Iterator iter = m_resources.iterator();
			while (iter.hasNext()) {
				ResourceDefinition rd = (ResourceDefinition)iter.next();
				buffer.append(rd.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
		}
		
		// views
		if (m_views != null) {
			Iterator iter = m_views.iterator();
			while (iter.hasNext()) {
				CalendarView view = (CalendarView)iter.next();
				buffer.append(view.toXML(ident + 2, helper));
			}
		}
		
		// edit attribute names
		if (m_editAttrNames != null && helper != null) {
			Iterator iter = m_editAttrNames.iterator();
			while (iter.hasNext()) {
				String attrName = (String)iter.next();
				helper.encodeEditAttribute(attrName, buffer);
			}
		}
		
		// Utils.identLine is called again so the closing tag sits at the same indent as the
		// opening tag.
		Utils.identLine(ident, buffer);
		buffer.append("</calendar_options>");
		
		return buffer.toString();
	}

	/**
	 * Returns an empty string for values outside 0 to 6. The names are capitalised and matched
	 * exactly by fromDayString.
	 */
	public static String toDayString(int day)
	{
		String s = "";

		if (day == WEEK_MONDAY)
			s = "Monday";
		else if (day == WEEK_TUESDAY)
			s = "Tuesday";
		else if (day == WEEK_WEDNESDAY)
			s = "Wednesday";
		else if (day == WEEK_THURSDAY)
			s = "Thursday";
		else if (day == WEEK_FRIDAY)
			s = "Friday";
		else if (day == WEEK_SATURDAY)
			s = "Saturday";
		else if (day == WEEK_SUNDAY)
			s = "Sunday";
		
		return s;
	}
	
	/**
	 * Case-sensitive, unlike the XML parser's case-insensitive matching. Null and unknown text
	 * both give Monday.
	 */
	public static int fromDayString(String s)
	{
		int rc = CalendarData.WEEK_MONDAY;
		
		if (s != null) {
			if (s.equals("Monday"))
				rc = CalendarData.WEEK_MONDAY;
			else if (s.equals("Tuesday"))
				rc = CalendarData.WEEK_TUESDAY;
			else if (s.equals("Wednesday"))
				rc = CalendarData.WEEK_WEDNESDAY;
			else if (s.equals("Thursday"))
				rc = CalendarData.WEEK_THURSDAY;
			else if (s.equals("Friday"))
				rc = CalendarData.WEEK_FRIDAY;
			else if (s.equals("Saturday"))
				rc = CalendarData.WEEK_SATURDAY;
			else if (s.equals("Sunday"))
				rc = CalendarData.WEEK_SUNDAY;
		}

		return rc;
	}
	
	/**
	 * Returns an empty string for an unknown view type. The value 3 has no constant, so it also
	 * maps to an empty string.
	 */
	public static String toViewString(int view)
	{
		String s = "";

		if (view == CalendarView.VIEW_DAILY)
			s = "Day";
		else if (view == CalendarView.VIEW_WEEKLY)
			s = "Week";
		else if (view == CalendarView.VIEW_MONTHLY)
			s = "Month";
		else if (view == CalendarView.VIEW_WORK_WEEK)
			s = "Working Week";
		else if (view == CalendarView.VIEW_TL_DAY)
			s = "Timeline(Day)";
		else if (view == CalendarView.VIEW_TL_WEEK)
			s = "Timeline(Week)";
		else if (view == CalendarView.VIEW_TL_WORK_WEEK)
			s = "Timeline(Working Week)";
		else if (view == CalendarView.VIEW_TL_MONTH)
			s = "Timeline(Month)";
		else if (view == CalendarView.VIEW_AGENDA)
			s = "Agenda";
		
		return s;
	}

	/**
	 * Reverses toViewString exactly, with case-sensitive matching. Null, empty and unknown text
	 * all give monthly.
	 */
	public static int fromViewString(String s)
	{
		int rc = CalendarData.CalendarView.VIEW_MONTHLY;
		
		if (s != null) {
			if (s.equals("Day"))
				rc = CalendarData.CalendarView.VIEW_DAILY;
			else if (s.equals("Week"))
				rc = CalendarData.CalendarView.VIEW_WEEKLY;
			else if (s.equals("Month"))
				rc = CalendarData.CalendarView.VIEW_MONTHLY;
			else if (s.equals("Working Week"))
				rc = CalendarData.CalendarView.VIEW_WORK_WEEK;
			else if (s.equals("Timeline(Day)"))
				rc = CalendarData.CalendarView.VIEW_TL_DAY;
			else if (s.equals("Timeline(Week)"))
				rc = CalendarData.CalendarView.VIEW_TL_WEEK;
			else if (s.equals("Timeline(Working Week)"))
				rc = CalendarData.CalendarView.VIEW_TL_WORK_WEEK;
			else if (s.equals("Timeline(Month)"))
				rc = CalendarData.CalendarView.VIEW_TL_MONTH;
			else if (s.equals("Agenda"))
				rc = CalendarData.CalendarView.VIEW_AGENDA;
		}
		
		return rc;
	}
	
	/**
	 * Returns a two-letter lowercase tag. Out-of-range numbers fall back to "mo", the same as
	 * Monday.
	 */
	public static String toDayTagString(int dayNmb)
	{
		String day = "mo";
		
		if (dayNmb == WEEK_MONDAY)
			day = "mo";
		else if (dayNmb == WEEK_TUESDAY)
			day = "tu";
		else if (dayNmb == WEEK_WEDNESDAY)
			day = "we";
		else if (dayNmb == WEEK_THURSDAY)
			day = "th";
		else if (dayNmb == WEEK_FRIDAY)
			day = "fr";
		else if (dayNmb == WEEK_SATURDAY)
			day = "sa";
		else if (dayNmb == WEEK_SUNDAY)
			day = "su";
		
		return day;
	}

	
	/**
	 * The values run from 0 to 6, Monday first; fromDayString, toDayTagString and the XML parser
	 * all map names onto these values.
	 */
	public static final int WEEK_MONDAY   			= 0;
	public static final int WEEK_TUESDAY            = 1;
	public static final int WEEK_WEDNESDAY          = 2;
	public static final int WEEK_THURSDAY           = 3;
	public static final int WEEK_FRIDAY             = 4;
	public static final int WEEK_SATURDAY           = 5;
	public static final int WEEK_SUNDAY             = 6;

	/**
	 * Created by the first CalendarData constructor and shared by all instances.
	 */
	private static SDOType s_type;
	/**
	 * Wrapper type for a single string name. It is used both for edited attribute names and for a
	 * resource's attributes to show.
	 */
	private static SDOType s_editAttrNameType;

	/**
	 * Keys for attributes in the DataObject form. Changing a value makes DataObjects stored under
	 * the old key unreadable, since the readers look fields up by these strings.
	 */
	private static final String ATTR_WEEKENDS  = "CWeekends";
	private static final String ATTR_DEFAULT_VIEW  = "CDefView";
	private static final String ATTR_FIRST_DAY = "CFDay";

	private static final String ATTR_CREATE_PROC = "CCProc";
	private static final String ATTR_CREATE_PROC_TG = "CCProcT";   //PROC TARGETS
	private static final String ATTR_EDIT_PROC   = "CEProc";
	private static final String ATTR_EDIT_PROC_TG   = "CEProcT";
	private static final String ATTR_CREATE_NA  = "CCNA";
	private static final String ATTR_EDIT_NA     = "CENA";
	private static final String ATTR_DELETE_NA   = "DENA";
	
	private static final String ATTR_TIME_FORMAT      = "TF";
	private static final String ATTR_TIME_INTERVAL    = "TI";
	private static final String ATTR_START_TIME       = "SWT";
	private static final String ATTR_END_TIME         = "EWT";
	private static final String ATTR_WORKING_DAYS     = "WD";
	private static final String ATTR_SCROLL_TO_START  = "STS";
	private static final String ATTR_VIEWS            = "VWS";
	private static final String ATTR_WORK_HOURS_ONLY  = "SWO";
	private static final String ATTR_RESOURCES        = "RES";
	private static final String ATTR_SHOW_TODAY       = "STD";
	private static final String ATTR_VERT_ORIENT      = "VO";
	private static final String ATTR_ALLOW_MOVE       = "AMV";
	private static final String ATTR_ALLOW_RESIZE     = "ARS";
	private static final String ATTR_MAX_COL_WIDTH    = "MCW";
	private static final String ATTR_ROW_HEIGHT       = "RH";
	private static final String ATTR_EDIT_ATTR_NAMES  = "EANS";
	private static final String ATTR_EDIT_ATTR_NAME   = "EAN";
	private static final String ATTR_EDIT_RECURRENCE  = "EREC";
	private static final String ATTR_PAGING_ON_CLIENT = "PGC";
	private static final String ATTR_GOTO_FIRST_RECORD = "GTFR";
	private static final String ATTR_GOTO_DATE = "GTD";
	
	/**
	 * Read only by isVersion6Format and initialiseFromVersion6Format, and not declared in the type
	 * built by initType.
	 */
	private static final String ATTR_GC_SYNC     = "GCS";
	
	private static final String ATTR_IMPORT_ICS  = "IICS";
	private static final String ATTR_EXPORT_ICS  = "EICS";
	
	/**
	 * Flags of the old layout, read only by readOldFormat to rebuild the view list.
	 */
	private static final String ATTR_SHOW_MONTHLY    = "CSM";
	private static final String ATTR_SHOW_DAILY      = "CSD";
	private static final String ATTR_SHOW_WEEKLY     = "CSW";

	/**
	 * s_editAttrNameType is created before the ResourceDefinition instance, whose own initType
	 * uses that type for its attribute list. Creating the CalendarView and ResourceDefinition
	 * instances also builds their shared types. An exception from any addAttribute silently skips
	 * all later attributes.
	 */
	private void initType()
	{
		s_type = new SDOType("CalendarData");
		s_editAttrNameType = new SDOType("CalendarDataEditAttrName");
		try {	
			s_editAttrNameType.addAttribute(ATTR_EDIT_ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_WEEKENDS, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_FIRST_DAY, SDOType.INT32);
			s_type.addAttribute(ATTR_CREATE_PROC, SDOType.STRING);
			s_type.addAttribute(ATTR_CREATE_PROC_TG, SDOType.STRING);
			s_type.addAttribute(ATTR_EDIT_PROC, SDOType.STRING);
			s_type.addAttribute(ATTR_EDIT_PROC_TG, SDOType.STRING);
			s_type.addAttribute(ATTR_CREATE_NA, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_EDIT_NA, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_DELETE_NA, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_VIEWS, new CalendarView().getSDOType());
			s_type.addAttribute(ATTR_START_TIME, SDOType.INT32);
			s_type.addAttribute(ATTR_END_TIME, SDOType.INT32);
			s_type.addAttribute(ATTR_WORK_HOURS_ONLY, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_WORKING_DAYS, SDOType.STRING);
			s_type.addAttribute(ATTR_RESOURCES, new ResourceDefinition().getSDOType());
			s_type.addAttribute(ATTR_ALLOW_MOVE, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ALLOW_RESIZE, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_VERT_ORIENT, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_TODAY, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_MAX_COL_WIDTH, SDOType.INT32);
			s_type.addAttribute(ATTR_ROW_HEIGHT, SDOType.INT32);
			s_type.addAttribute(ATTR_EDIT_ATTR_NAMES, s_editAttrNameType);
			s_type.addAttribute(ATTR_EDIT_RECURRENCE, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_PAGING_ON_CLIENT, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_GOTO_FIRST_RECORD, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_GOTO_DATE, SDOType.STRING);
			
		} catch (Exception ex) {
		}
	}
	
	// inner class to define a calendar view
	public static class CalendarView implements Serializable {
		
		/**
		 * Holds one of the VIEW_ constants; monthly is the fallback whenever a stored type is
		 * missing or null.
		 */
		public int m_viewType = VIEW_MONTHLY;    
		public boolean m_isDefault;
		/**
		 * Both ticks use -1 for unset, and toXML writes them only when they are above zero.
		 */
		public int m_majorTick = -1;
		public int m_minorTick = -1;
		public String m_dateDisplayFormat;
		public String m_minorTickTimeDisplayFormat;
		public String m_majorTickTimeDisplayFormat;

		/**
		 * There is no constant with the value 3. VIEW_TL_DAY is written to XML as the type
		 * "timeline".
		 */
		public static final int VIEW_WEEKLY = 0;
		public static final int VIEW_DAILY = 1;
		public static final int VIEW_MONTHLY = 2;
		public static final int VIEW_WORK_WEEK = 4;
		public static final int VIEW_AGENDA = 5;
		public static final int VIEW_TL_DAY = 6;
		public static final int VIEW_TL_WEEK = 7;
		public static final int VIEW_TL_WORK_WEEK = 8;
		public static final int VIEW_TL_MONTH = 9;
		
		/**
		 * Separate from the outer class's s_type. It is built by the first CalendarView
		 * constructor call.
		 */
		private static SDOType s_type;
		
		public CalendarView()
		{
			if (s_type == null) initType();
		}
		
		public CalendarView(int type, boolean isDefault)
		{
			if (s_type == null) initType();
			m_viewType = type;
			m_isDefault = isDefault;
		}
		
		public SDOType getSDOType()
		{
			return s_type;
		}

		/**
		 * Any setter exception stops the filling silently and returns the object as filled so far.
		 */
		public DataObject	asDataObject()
		{
			DataObject	dob	=  new SimpleDataObject(s_type);
			try {
				dob.setAttributeValue(ATTR_IS_DEFAULT, new Boolean(m_isDefault));
				dob.setAttributeValue(ATTR_VIEW_TYPE, new Integer(m_viewType));
				dob.setAttributeValue(ATTR_MAJOR_TICK, new Integer(m_majorTick));
				dob.setAttributeValue(ATTR_MINOR_TICK, new Integer(m_minorTick));
				dob.setAttributeValue(ATTR_MAJOR_TIME_FORMAT, m_majorTickTimeDisplayFormat);
				dob.setAttributeValue(ATTR_MINOR_TIME_FORMAT, m_minorTickTimeDisplayFormat);
				dob.setAttributeValue(ATTR_DATE_FORMAT, m_dateDisplayFormat);
			} catch (Exception ex) {
			}
			return dob;
		}
		
		/**
		 * Attributes that cannot be read keep the constructor defaults: monthly, not default,
		 * ticks -1 and null formats.
		 */
		public static CalendarView fromDataObject(DataObject dob)
		{
			CalendarView view = new CalendarView();
			
			try {
				view.m_dateDisplayFormat = (String)dob.getAttributeValue(ATTR_DATE_FORMAT);
			} catch (InvalidParameterException ipe) {
			}

			try {
				view.m_majorTickTimeDisplayFormat = (String)dob.getAttributeValue(ATTR_MAJOR_TIME_FORMAT);
			} catch (InvalidParameterException ipe) {
			}

			try {
				view.m_minorTickTimeDisplayFormat = (String)dob.getAttributeValue(ATTR_MINOR_TIME_FORMAT);
			} catch (InvalidParameterException ipe) {
			}

			try {
				Integer i = (Integer)dob.getAttributeValue(ATTR_MAJOR_TICK);
				view.m_majorTick = i == null ? -1 : i.intValue();
			} catch (InvalidParameterException ipe) {
			}

			try {
				Integer i = (Integer)dob.getAttributeValue(ATTR_MINOR_TICK);
				view.m_minorTick = i == null ? -1 : i.intValue();
			} catch (InvalidParameterException ipe) {
			}

			try {
				Integer i = (Integer)dob.getAttributeValue(ATTR_VIEW_TYPE);
				view.m_viewType = i == null ? VIEW_MONTHLY : i.intValue();
			} catch (InvalidParameterException ipe) {
			}
			
			try {
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_IS_DEFAULT);
				view.m_isDefault = b == null ? false : b.booleanValue();
			} catch (InvalidParameterException ipe) {
			}
			
			return view;
		}
		
		private static final String ATTR_VIEW_TYPE        = "VT";  
		private static final String ATTR_IS_DEFAULT       = "ID";
		private static final String ATTR_MAJOR_TICK       = "MJT";
		private static final String ATTR_MINOR_TICK       = "MNT";
		private static final String ATTR_DATE_FORMAT      = "DT";
		private static final String ATTR_MAJOR_TIME_FORMAT = "MJTF";
		private static final String ATTR_MINOR_TIME_FORMAT = "MNTF";
	    
		// xml format
		public String toXML(int ident, ICalendarXMLHelper helper)	
		{
			StringBuffer buffer = new StringBuffer();	
			Utils.identLine(ident, buffer);
			buffer.append("<calendar_view ");
			buffer.append(" type=\"");
			
			if (m_viewType == VIEW_DAILY) {
				buffer.append("day");
			} else if (m_viewType == VIEW_WEEKLY) {
				buffer.append("week");
			} else if (m_viewType == VIEW_AGENDA) {
				buffer.append("agenda");
			} else if (m_viewType == VIEW_MONTHLY) {
				buffer.append("month");
			} else if (m_viewType == VIEW_TL_DAY) {
				buffer.append("timeline");
			} else if (m_viewType == VIEW_TL_MONTH) {
				buffer.append("timelineMonth");
			} else if (m_viewType == VIEW_TL_WEEK) {
				buffer.append("timelineWeek");
			} else if (m_viewType == VIEW_TL_WORK_WEEK) {
				buffer.append("timelineWorkWeek");
			} else if (m_viewType == VIEW_WORK_WEEK) {
				buffer.append("workWeek");
			}
			
			buffer.append("\"");
			
			if (m_isDefault) buffer.append(" is_default=\"true\"");
			
			if (m_majorTick > 0) {
				buffer.append(" major_tick=\"");
				buffer.append(m_majorTick);
				buffer.append("\"");
			}
			
			if (m_minorTick > 0) {
				buffer.append(" minor_tick=\"");
				buffer.append(m_minorTick);
				buffer.append("\"");
			}
			
			if (m_dateDisplayFormat != null) {
				buffer.append(" date_format=\"");
				buffer.append(m_dateDisplayFormat);
				buffer.append("\"");
			}
			
			if (m_majorTickTimeDisplayFormat != null) {
				buffer.append(" major_tick_format=\"");
				buffer.append(m_majorTickTimeDisplayFormat);
				buffer.append("\"");
			}
			
			if (m_minorTickTimeDisplayFormat != null) {
				buffer.append(" minor_tick_format=\"");
				buffer.append(m_minorTickTimeDisplayFormat);
				buffer.append("\"");
			}
			
			// The element is self-closing and ends with CRLF, so the enclosing toXML adds no line
			// break after views.
			buffer.append(" />\r\n");
			
			return buffer.toString();
		}

		private void initType()
		{
			s_type = new SDOType("CalendarDataCalendarView");
			try {
				s_type.addAttribute(ATTR_IS_DEFAULT, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_VIEW_TYPE, SDOType.INT32);
				s_type.addAttribute(ATTR_DATE_FORMAT, SDOType.STRING);
				s_type.addAttribute(ATTR_MAJOR_TIME_FORMAT, SDOType.STRING);
				s_type.addAttribute(ATTR_MINOR_TIME_FORMAT, SDOType.STRING);
				s_type.addAttribute(ATTR_MAJOR_TICK, SDOType.INT32);
				s_type.addAttribute(ATTR_MINOR_TICK, SDOType.INT32);
			} catch (Exception ex) {
			}
		}
		
		// xml parser for calendar view
		public static class XMLParser extends AbstractXMLParser {

			public CalendarView m_view = new CalendarView();

			/**
			 * Reads everything from the single calendar_view element. It returns FINISH_REQUEST,
			 * whereas the resource and calendar parsers, which take child elements, return
			 * CONTINUE_REQUEST. A non-numeric tick throws NumberFormatException, which fromXML
			 * turns into a null result.
			 */
			public int startElement(Attributes attrs) throws SAXException 
		    {
				String s = attrs.getValue("type");
				
				if (s != null) {
					if (s.equalsIgnoreCase("day"))
						m_view.m_viewType = VIEW_DAILY;
					else if (s.equalsIgnoreCase("month"))
						m_view.m_viewType = VIEW_MONTHLY;
					else if (s.equalsIgnoreCase("week"))
						m_view.m_viewType = VIEW_WEEKLY;
					else if (s.equalsIgnoreCase("agenda") || s.equalsIgnoreCase("aganeda"))
						m_view.m_viewType = VIEW_AGENDA;	
					else if (s.equalsIgnoreCase("workWeek"))
						m_view.m_viewType = VIEW_WORK_WEEK;	
					else if (s.equalsIgnoreCase("timeline"))
						m_view.m_viewType = VIEW_TL_DAY;		
					else if (s.equalsIgnoreCase("timelineMonth"))
						m_view.m_viewType = VIEW_TL_MONTH;	
					else if (s.equalsIgnoreCase("timelineWeek"))
						m_view.m_viewType = VIEW_TL_WEEK;	
					else if (s.equalsIgnoreCase("timelineWorkWeek"))
						m_view.m_viewType = VIEW_TL_WORK_WEEK;
				}
					
				s = attrs.getValue("is_default");
				// Only the text "true", in any case, marks the view as default.
				m_view.m_isDefault = s == null ? false : s.equalsIgnoreCase("true");
				
				s = attrs.getValue("major_tick");
				if (s != null) m_view.m_majorTick = Integer.parseInt(s);
				
				s = attrs.getValue("minor_tick");
				if (s != null) m_view.m_minorTick = Integer.parseInt(s);
				
				m_view.m_dateDisplayFormat = attrs.getValue("date_format");
				m_view.m_majorTickTimeDisplayFormat = attrs.getValue("major_tick_format");
				m_view.m_minorTickTimeDisplayFormat = attrs.getValue("minor_tick_format");
				
				return IXMLParser.FINISH_REQUEST;
		    }
			
			protected String getEndElement()
			{
				return "calendar_view";
			}
		}

	}

	/**
	 * Describes one resource: a reference attribute name, an optional query and the attribute
	 * names to show.
	 */
	public static class ResourceDefinition implements Serializable {
		
		public String m_refAttrName;
		public Vector<String>	m_attrsToShow;
		public String m_queryStr;
	
		/**
		 * Built by the first ResourceDefinition constructor call; it shares the outer
		 * s_editAttrNameType for the list of names.
		 */
		private static SDOType s_type;
		
		public ResourceDefinition()
		{
			if (s_type == null) initType();
		}
		
		public ResourceDefinition(String refAttrName, Vector<String>	attrNames, String queryStr)
		{
			if (s_type == null) initType();
			m_refAttrName = refAttrName;
			m_attrsToShow = attrNames;
			m_queryStr = queryStr;
		}
		
		/**
		 * Names to show are wrapped one per object in the outer wrapper type, in the same way as
		 * the outer class's edited attribute names.
		 */
		public DataObject	asDataObject()
		{
			DataObject	dob	=  new SimpleDataObject(s_type);
			try {
				dob.setAttributeValue(ATTR_REF_ATTRNAME, m_refAttrName);
				dob.setAttributeValue(ATTR_QUERY_STR, m_queryStr);

				if (m_attrsToShow != null) {
					int sz = m_attrsToShow.size();
					DataObject[] dobs = new DataObject[sz];
					for (int i = 0; i < sz; i++) {
						String attrName = m_attrsToShow.get(i);
						SimpleDataObject sdo = new SimpleDataObject(s_editAttrNameType);
						sdo.setAttributeValue(ATTR_EDIT_ATTR_NAME, attrName);
						dobs[i] = sdo;
					}
					dob.setAttributeValue(ATTR_ATTRS_TO_SHOW, dobs);
				} else
					dob.setAttributeValue(ATTR_ATTRS_TO_SHOW, null);

				
			} catch (Exception ex) {
			}
			
			return dob;
		}

		/**
		 * An empty or unreadable name array leaves m_attrsToShow null. Other missing attributes
		 * keep their null defaults.
		 */
		public static ResourceDefinition fromDataObject(DataObject dob)
		{
			ResourceDefinition rd = new ResourceDefinition();
			
			try {
				rd.m_refAttrName = (String)dob.getAttributeValue(ATTR_REF_ATTRNAME);
			} catch (InvalidParameterException ipe) {
			}

			try {
				rd.m_queryStr = (String)dob.getAttributeValue(ATTR_QUERY_STR);
			} catch (InvalidParameterException ipe) {
			}

			try {
				DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_ATTRS_TO_SHOW);
				if (dobs != null && dobs.length > 0) {
					rd.m_attrsToShow = new Vector(dobs.length);
					for (int i = 0; i < dobs.length; i++) {
						String attrName = (String)dobs[i].getAttributeValue(ATTR_EDIT_ATTR_NAME);
						rd.m_attrsToShow.add(attrName);
					}
				} 
			} catch (Exception ipe) {
			}
			
			return rd;
		}
		
		public SDOType getSDOType()
		{
			return s_type;
		}

		/**
		 * Only the query string is escaped with ParserUtils.toXMLString. A null reference name is
		 * written as the text "null" by StringBuffer.append. The helper can add attributes right
		 * after ref_attr_name, before the tag is closed.
		 */
		public String toXML(int ident, ICalendarXMLHelper helper)	
		{
			StringBuffer buffer = new StringBuffer();	
			Utils.identLine(ident, buffer);
			buffer.append("<resource ");
			buffer.append(" ref_attr_name=\"");
			buffer.append(m_refAttrName);
			buffer.append("\"");
			
			if (helper != null) helper.encodeResourceAdditionalInfo(m_refAttrName, buffer);
			
			if (m_queryStr != null) {
				buffer.append(" query_str=\"");
				buffer.append(ParserUtils.toXMLString(m_queryStr));
				buffer.append("\"");
			}
			
			buffer.append(">");
			
			if (m_attrsToShow != null) {
				Iterator iter = m_attrsToShow.iterator();
				while (iter.hasNext()) {
					String attrName = (String)iter.next();
					buffer.append("<show_attribute name=\"");
					buffer.append(attrName);
					buffer.append("\" />\r\n");
				}
			}
			
			Utils.identLine(ident, buffer);
			buffer.append("</resource>");
			
			return buffer.toString();
		}
		
		// xml parser for resource
		public static class XMLParser extends AbstractXMLParser {

			public ResourceDefinition m_rd = new ResourceDefinition();

			/**
			 * Takes both attributes straight from the element, which leaves null for a missing
			 * one. It returns CONTINUE_REQUEST so the show_attribute children reach startChild.
			 */
			public int startElement(Attributes attrs) throws SAXException 
		    {
				m_rd.m_refAttrName = attrs.getValue("ref_attr_name");
				m_rd.m_queryStr = attrs.getValue("query_str");
			
				return IXMLParser.CONTINUE_REQUEST;
		    }
			
			/**
			 * Collects each show_attribute name in document order, then still passes the element
			 * to the base class.
			 */
			public int startChild(String qName, Attributes attrs) throws SAXException 
			{
				if (qName.equalsIgnoreCase("show_attribute")) {
					if (m_rd.m_attrsToShow == null) m_rd.m_attrsToShow = new Vector();
					m_rd.m_attrsToShow.add(attrs.getValue("name"));
				}
				return super.startChild(qName, attrs);
			}
			
			protected String getEndElement()
			{
				return "resource";
			}
		}
		
		private static final String ATTR_REF_ATTRNAME = "RAN";
		private static final String ATTR_ATTRS_TO_SHOW = "ATS";
		private static final String ATTR_QUERY_STR = "RQS";

		private void initType()
		{
			s_type = new SDOType("CalendarDataResDef");
			try {	
	
				s_type.addAttribute(ATTR_REF_ATTRNAME, SDOType.STRING);
				s_type.addAttribute(ATTR_QUERY_STR, SDOType.STRING);
				s_type.addAttribute(ATTR_ATTRS_TO_SHOW, s_editAttrNameType);
				
			} catch (Exception ex) {
			}
		}
	}
	
	
	/**
	 * Callbacks that let the caller write content this class cannot produce by itself: extra
	 * resource attributes, the tags for edited attribute names, and an encoded go-to date.
	 */
	public static interface ICalendarXMLHelper {
		public void encodeResourceAdditionalInfo(String refAttrName, StringBuffer buffer);
		public void encodeEditAttribute(String attrName, StringBuffer buffer);
		public void encodeStringWithTags(String str, StringBuffer buffer);
	}

	/**
	 * Acts as the SAX ContentHandler for fromXML and as the parser for the calendar_options root.
	 * The root's attributes fill m_cd, and child elements either become edited attribute names or
	 * go to sub-parsers. Views are added to m_cd as each one ends, while resources are buffered
	 * and set only when the root element ends.
	 */
	public static class XMLParser extends AbstractXMLParser implements ContentHandler {

		public CalendarData m_cd	= new CalendarData();
		/**
		 * Buffers resources until handleEndElement, so m_cd.m_resources stays null while parsing
		 * is in progress.
		 */
		private transient Vector m_resources;
	
		/**
		 * Boolean options are set only when their value is "true" in any case; other values leave
		 * the constructor defaults. edit_recurrence is the exception: when present, any value
		 * other than "true" turns it off. Numeric attributes are passed to Integer.parseInt, and a
		 * bad value throws NumberFormatException out of the parse.
		 */
		public int startElement(Attributes attrs) throws SAXException {
			String s = attrs.getValue("first_day_of_week");
			
			if (s != null) {
				if (s.equalsIgnoreCase("monday"))
					m_cd.m_firstDayOfWeek = CalendarData.WEEK_MONDAY;
				else if (s.equalsIgnoreCase("tuesday"))
					m_cd.m_firstDayOfWeek = CalendarData.WEEK_TUESDAY;
				else if (s.equalsIgnoreCase("wednesday"))
					m_cd.m_firstDayOfWeek = CalendarData.WEEK_WEDNESDAY;
				else if (s.equalsIgnoreCase("thursday"))
					m_cd.m_firstDayOfWeek = CalendarData.WEEK_THURSDAY;
				else if (s.equalsIgnoreCase("friday"))
					m_cd.m_firstDayOfWeek = CalendarData.WEEK_FRIDAY;
				else if (s.equalsIgnoreCase("saturday"))
					m_cd.m_firstDayOfWeek = CalendarData.WEEK_SATURDAY;
				else if (s.equalsIgnoreCase("sunday"))
					m_cd.m_firstDayOfWeek = CalendarData.WEEK_SUNDAY;
			}
			
			m_cd.m_createProcName = attrs.getValue("create_proc");
			m_cd.m_createProcTarget = attrs.getValue("create_proc_target");
			m_cd.m_editProcName = attrs.getValue("edit_proc");
			m_cd.m_editProcTarget = attrs.getValue("edit_proc_target");
			
			s = attrs.getValue("create_not_allowed");
			if (s != null && s.equalsIgnoreCase("true")) m_cd.m_createNotAllowed = true;
			
			s = attrs.getValue("edit_not_allowed");
			if (s != null && s.equalsIgnoreCase("true")) m_cd.m_editNotAllowed = true;
			
			s = attrs.getValue("delete_not_allowed");
			if (s != null && s.equalsIgnoreCase("true")) m_cd.m_deleteNotAllowed = true;
			
			s = attrs.getValue("edit_recurrence");
			// Missing means true, matching toXML, which writes this attribute only when the value
			// is false.
			m_cd.m_editRecurrence = s == null ? true : s.equalsIgnoreCase("true");
			
			s = attrs.getValue("start_time");
			if (s != null)
				m_cd.m_startWorkTime = Integer.parseInt(s);
			
			s = attrs.getValue("end_time");
			if (s != null)
				m_cd.m_endWorkTime = Integer.parseInt(s);
			
			m_cd.m_workingDays = attrs.getValue("working_days");
			
			s = attrs.getValue("working_hours_only");
			m_cd.m_showWorkHoursOnly = s == null ? false : s.equalsIgnoreCase("true");
			
			s = attrs.getValue("allow_move");
			// Written only when present, so a missing attribute keeps the field default of true.
			if (s != null) m_cd.m_allowMove = s.equalsIgnoreCase("true");
			
			s = attrs.getValue("show_today");
			if (s != null && s.equalsIgnoreCase("true")) m_cd.m_showToday = true;
			
			s = attrs.getValue("allow_resize");
			if (s != null) m_cd.m_allowResize = s.equalsIgnoreCase("true");
			
			s = attrs.getValue("max_column_width");
			if (s != null) m_cd.m_maxColumnWidth = Integer.parseInt(s);
			
			s = attrs.getValue("vertical_orientation");
			if (s != null && s.equalsIgnoreCase("true")) m_cd.m_verticalOrientation = true;
			
			s = attrs.getValue("paging_on_client");
			if (s != null && s.equalsIgnoreCase("true")) m_cd.m_pagingOnClient = true;
			
			s = attrs.getValue("go_to_first");
			if (s != null && s.equalsIgnoreCase("true")) m_cd.m_gotoFirstRecord = true;
			
			m_cd.m_gotoDate = attrs.getValue("go_to_date");
	
			s = attrs.getValue("row_height");
			if (s != null)
				m_cd.m_rowHeight = Integer.parseInt(s);
			
			return IXMLParser.CONTINUE_REQUEST;
		}
		
		/**
		 * Child elements named "edit_atttribute" are handled here and add their name to the list.
		 * Any other child goes to the base class, which may create a sub-parser through
		 * createSubParser.
		 */
		public int startChild(String qName, Attributes attrs) throws SAXException 
		{
			if (qName.equalsIgnoreCase("edit_atttribute")) {
				if (m_cd.m_editAttrNames == null) m_cd.m_editAttrNames =  new Vector();
				m_cd.m_editAttrNames.add(attrs.getValue("name"));
				return IXMLParser.CONTINUE_REQUEST;
			} else
				return super.startChild(qName, attrs);
		}
		
		/**
		 * Returns null for any other element name, which leaves it to the base class.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs)    {
			if (qName.equalsIgnoreCase("resource")) {
				return new CalendarData.ResourceDefinition.XMLParser();
			} else if (qName.equalsIgnoreCase("calendar_view")) {
				return new CalendarData.CalendarView.XMLParser();
			}

			return null;
		}
		
		/**
		 * Called as each child element ends. The finished sub-parser's object is appended, so
		 * views and resources keep their document order.
		 */
		protected void handleEndChild()
		{
			if (m_subParser instanceof CalendarData.ResourceDefinition.XMLParser) {
				if (m_resources == null) m_resources = new Vector();
				m_resources.add(((CalendarData.ResourceDefinition.XMLParser)m_subParser).m_rd);
			} else if (m_subParser instanceof CalendarData.CalendarView.XMLParser) {
				if (m_cd.m_views == null) m_cd.m_views = new Vector();
				m_cd.m_views.add(((CalendarData.CalendarView.XMLParser)m_subParser).m_view);
			}	
		}
		
		/**
		 * Hands the buffered resources to m_cd once the root element ends; this stays null when
		 * there were none.
		 */
		protected void handleEndElement()
		{
			m_cd.m_resources = m_resources;
		}
		
		protected String getEndElement() {
			return "calendar_options";
		}	
		
		public void endDocument() throws SAXException {
		}

		/**
		 * Routes SAX events by name: calendar_options starts the root, and every other element,
		 * including those inside sub-parsed children, goes through startChild.
		 */
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			
			if (qName.equalsIgnoreCase("calendar_options"))
				startElement(atts);
			else
				startChild(qName, atts);
			
		}
		
		public void endElement(String namespace, String localName, String qName)
		throws SAXException {
			// Passes only the qualified name to the base class's end handling, which compares it
			// against getEndElement.
			endElement(qName);
		}
		
		/**
		 * The remaining ContentHandler callbacks do nothing; namespaces, whitespace, processing
		 * instructions and locations are ignored.
		 */
		public void endPrefixMapping(String arg0) throws SAXException {
			
		}
		public void ignorableWhitespace(char[] arg0, int arg1, int arg2)
		throws SAXException {
			
		}
		public void processingInstruction(String arg0, String arg1)
		throws SAXException {
			
		}
		public void setDocumentLocator(Locator arg0) {
		}
		public void skippedEntity(String arg0) throws SAXException {
			
		}
		public void startDocument() throws SAXException {
		}
		public void startPrefixMapping(String arg0, String arg1)
		throws SAXException {
			
		}
	}

}

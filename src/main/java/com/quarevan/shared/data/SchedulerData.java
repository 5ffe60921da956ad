/*
 * Holds the display settings of a scheduler: which views exist and which is the default, the
 * visible and working time ranges, drag permissions, layout sizes, and how resources are shown,
 * grouped and sorted. toCalendar maps these settings onto a CalendarData. Three serial forms read
 * and write them: a positional delimited string, an openadaptor DataObject of the shared static
 * SDOType, and a scheduler_data XML element that the nested XMLParser reads back. deepCopy chains
 * asDataObject and initialiseFromDataObject. The SDOType is built by the first constructor call,
 * so instance methods that use it run after it exists.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Java deserialization does not run this constructor, so s_type exists only after some instance
 * has been created with new in the same runtime.
 */
public class SchedulerData implements Serializable
{
	// Declaration of days views.
	public static final int VIEW_DAY = 0;
	public static final int VIEW_WEEK = 1;
	public static final int VIEW_SIX_WEEKS = 2;
	public static final int VIEW_YEAR = 3;
	/**
	 * These integers are stored as they are by every serial form, so changing a value changes how
	 * stored settings are read. VIEW_MONTH is 4 even though it ranks between week and year in
	 * span.
	 */
	public static final int VIEW_MONTH = 4;

	// Attribute name that defines that a particular entity is a resource of the scheduler.
	private String m_refAttrName;		

	// Defines the default view.
	private int m_defaultView = VIEW_DAY;

	// Defines what views will be displayed.
	private boolean m_showDayView = true;
	/**
	 * Unlike the day view, the other view flags start false, so a new instance shows only the day
	 * view.
	 */
	private boolean m_showWeekView;
	private boolean m_showSixWeeksView;
	private boolean m_showYearView;
	private boolean m_showMonthView;

	// Is the calendar vertically oriented?
	private boolean m_verticalOrientation;

	// The maximum column width, -1 if not set.
	private int m_maxColumnWidth = -1;

	// The time interval in minutes, -1 if not set.
	private int m_timeInterval = -1;

	// The start time in xx:xx format, null if not applicable.
	private String m_startTime;

	// The end time in xx:xx format, null if not applicable.
	private String m_endTime;

	// If true new appointments can be created by dragging.
	private boolean m_allowDragCreate = true;

	// If true the appointments can be moved / resized by dragging.
	private boolean m_allowDrag = true;
	
	// If true today's date is shown.
	private boolean m_showToday;
	
	// If not null defines which weekdays are working days.
	private String m_workingDays;

	// If not -1 - the working time start in hours.
	private int m_workingTimeStart = -1;
	
	// If not -1 - the working time end in hours.
	private int m_workingTimeEnd = -1;
	
	// The row height or -1 if not applicable.
	private int m_rowHeight = -1;

	// The attributes of the resources that shall be shown in the various views.
	private AttributeDisplayOptions[] m_resAttrsToShow;

	// The name of the resource attribute (if applicable) by which resources shall be grouped in the various views.
	private String m_resGroupAttr;

	// This is the sort list for resources.
	private ASTOrderByExpression[] m_resSortList;
	
	/**
	 * These short keys name the SDOType attributes. initType, asDataObject and
	 * initialiseFromDataObject must use the same constant for each field, or values are written
	 * under one name and looked up under another.
	 */
	private static final String ATTR_REF_ATTRNAME = "RAN";
	private static final String ATTR_RES_ATTRS_TO_SHOW = "RAS";
	private static final String ATTR_RES_GROUP_ATTR = "RGA";
	private static final String ATTR_RES_SORT_LIST = "RSL";
	private static final String ATTR_DEFAULT_VIEW = "DV";
	private static final String ATTR_SHOW_DAY_VIEW = "SDV";
	private static final String ATTR_SHOW_WEEK_VIEW = "SWV";
	private static final String ATTR_SHOW_6WEEK_VIEW = "SSWV";
	private static final String ATTR_SHOW_YEAR_VIEW = "SYV";
	private static final String ATTR_SHOW_MONTH_VIEW = "SMV";
	private static final String ATTR_START_TIME = "ST";
	private static final String ATTR_END_TIME = "ET";
	private static final String ATTR_ALLOW_DRAG = "AD";
	private static final String ATTR_ALLOW_DRAG_CREATE = "ADC";
	private static final String ATTR_SHOW_TODAY = "STD";
	private static final String ATTR_WORKING_DAYS = "WD";
	private static final String ATTR_WORKING_START = "WS";
	private static final String ATTR_WORKING_END = "WE";
	private static final String ATTR_VERT_ORIENT = "VO";
	private static final String ATTR_TIME_INTERVAL = "TI";
	private static final String ATTR_MAX_COL_WIDTH = "MCW";
	private static final String ATTR_ROW_HEIGHT = "RH";

	/**
	 * Shared by all instances and built lazily by the first constructor call; asDataObject builds
	 * every SimpleDataObject with it.
	 */
	private static SDOType s_type;	
	
	/**
	 * The null check builds the type only once. Later instances reuse the static one.
	 */
	public SchedulerData() {
		if(s_type == null) {
			initType();
		}
	}
	
	/**
	 * Builds a new CalendarData from these settings. Six-week, year and month settings all map to
	 * the calendar's single month view. The resource group attribute, sort list and working-hour
	 * fields are not read here.
	 */
	public CalendarData toCalendar()
	{
		CalendarData cd = new CalendarData();
		// Calendar view ids: 6 = day, 7 = week, 9 = month.
		int defaultView = CalendarData.CalendarView.VIEW_TL_DAY;
		// Any value outside the five VIEW constants keeps the day view as the default.
		if(m_defaultView == VIEW_DAY) {
			defaultView = CalendarData.CalendarView.VIEW_TL_DAY;
		} else if(m_defaultView == VIEW_MONTH || m_defaultView == VIEW_SIX_WEEKS || m_defaultView == VIEW_YEAR) {
			defaultView = CalendarData.CalendarView.VIEW_TL_MONTH;
		} else if(m_defaultView == VIEW_WEEK) {
			defaultView = CalendarData.CalendarView.VIEW_TL_WEEK;
		}		
		// At most three views are produced, in day, week, month order. The month view is added if
		// any of month, six-week or year is enabled, and each view is marked default only if it
		// equals the mapped default.
		Vector views = new Vector();
		if(m_showDayView) {
			views.add(new CalendarData.CalendarView(CalendarData.CalendarView.VIEW_TL_DAY, (defaultView == CalendarData.CalendarView.VIEW_TL_DAY)));
		}
		if(m_showWeekView) {
			views.add(new CalendarData.CalendarView(CalendarData.CalendarView.VIEW_TL_WEEK, (defaultView == CalendarData.CalendarView.VIEW_TL_WEEK)));
		}
		if(m_showMonthView || m_showSixWeeksView || m_showYearView) {
			views.add(new CalendarData.CalendarView(CalendarData.CalendarView.VIEW_TL_MONTH, (defaultView == CalendarData.CalendarView.VIEW_TL_MONTH)));
		}
		// The minor tick is the number of intervals per hour, using integer division. For example,
		// 15 gives 4, 20 gives 3, 7 gives 8 and 90 gives 0. Values of 0 or below, including the
		// unset -1, leave the views unchanged and avoid a division by zero.
		if(m_timeInterval > 0) {
			Iterator iter = views.iterator();
			while(iter.hasNext()) {
				CalendarData.CalendarView view = (CalendarData.CalendarView)iter.next();
				view.m_minorTick = 60 / m_timeInterval;
			}
		}
		// Work-hours-only is always switched on. The calendar's working hours come from the start
		// and end time strings through toIntegerTime, so "08:30" becomes 8 and a null string
		// becomes -1.
		cd.m_showWorkHoursOnly = true;
		cd.m_rowHeight = m_rowHeight;
		cd.m_views = views;
		cd.m_verticalOrientation = m_verticalOrientation;
		cd.m_maxColumnWidth = m_maxColumnWidth;
		cd.m_startWorkTime = toIntegerTime(m_startTime);
		cd.m_endWorkTime = toIntegerTime(m_endTime);
		// When drag is allowed, move and resize keep whatever values CalendarData already holds.
		// Only a false setting overrides them.
		if(!m_allowDrag) {
			cd.m_allowMove = false;
			cd.m_allowResize = false;
		}
		cd.m_showToday = m_showToday;
		cd.m_workingDays = m_workingDays;
		// A resource definition is created only when a reference attribute name is set. It carries
		// just the names of the display options, in array order, and the list always holds exactly
		// one definition.
		if(m_refAttrName != null) {
			CalendarData.ResourceDefinition rd = new CalendarData.ResourceDefinition();
			rd.m_refAttrName = m_refAttrName;
			if(m_resAttrsToShow != null) {
				rd.m_attrsToShow = new Vector(m_resAttrsToShow.length);
				for(int i=0;i<m_resAttrsToShow.length;++i) {
					rd.m_attrsToShow.add(m_resAttrsToShow[i].m_attrName);
				}
			}
			cd.m_resources = new Vector(1);
			cd.m_resources.add(rd);
		}
		return cd;
	}
	
	public String getReferenceAttributeName()
	{
		return m_refAttrName;
	}

	public void setReferenceAttributeName(String name)
	{
		m_refAttrName = name;
	}

	public int getDefaultView()
	{
		return m_defaultView;
	}

	/**
	 * Any int is accepted. toCalendar treats values other than the VIEW constants as the day view,
	 * and every serial form stores the raw number.
	 */
	public void setDefaultView(int view)
	{
		m_defaultView = view;
	}

	public boolean showDayView()
	{
		return m_showDayView;
	}

	public void setShowDayView(boolean v)
	{
		m_showDayView = v;
	}

	public boolean showWeekView()
	{
		return m_showWeekView;
	}

	public void setShowWeekView(boolean v)
	{
		m_showWeekView = v;
	}

	public boolean showSixWeeksView()
	{
		return m_showSixWeeksView;
	}

	public void setShowSixWeeksView(boolean v)
	{
		m_showSixWeeksView = v;
	}

	public boolean showYearView()
	{
		return m_showYearView;
	}

	public void setShowYearView(boolean v)
	{
		m_showYearView = v;
	}

	public boolean showMonthView()
	{
		return m_showMonthView;
	}

	public void setShowMonthView(boolean v)
	{
		m_showMonthView = v;
	}

	public boolean verticalOrientation()
	{
		return m_verticalOrientation;
	}
	
	public void setVerticalOrientation(boolean value)
	{
		m_verticalOrientation = value;
	}

	public int getMaxColumnWidth()
	{
		return m_maxColumnWidth;
	}
	
	public void setMaxColumnWidth(int w)
	{
		m_maxColumnWidth = w;
	}

	public int getTimeInterval()
	{
		return m_timeInterval;
	}
	
	/**
	 * A value above 0 is divided into 60 by toCalendar. The value -1 means unset and is left out
	 * of the XML.
	 */
	public void setTimeInterval(int time)
	{
		m_timeInterval = time;
	}

	public int getRowHeight()
	{
		return m_rowHeight;
	}

	public void setRowHeight(int h)
	{
		m_rowHeight = h;
	}

	public String getStartTime()
	{
		return m_startTime;
	}
	
	/**
	 * toIntegerTime reads only the part before the first colon, so the minutes of "hh:mm" never
	 * reach the calendar.
	 */
	public void setStartTime(String s)
	{
		m_startTime = s;
	}

	public String getEndTime()
	{
		return m_endTime;
	}
	
	public void setEndTime(String s)
	{
		m_endTime = s;
	}

	public int getWorkingStartTime()
	{
		return m_workingTimeStart;
	}
	
	public void setWorkingStartTime(int t)
	{
		m_workingTimeStart = t;
	}

	public int getWorkingEndTime()
	{
		return m_workingTimeEnd;
	}
	
	public void setWorkingEndTime(int t)
	{
		m_workingTimeEnd = t;
	}
	
	public boolean showToday()
	{
		return m_showToday;
	}
	
	public void setShowToday(boolean v)
	{
		m_showToday = v;
	}

	public String getWorkingDays()
	{
		return m_workingDays;
	}
	
	public void setWorkingDays(String s)
	{
		m_workingDays = s;
	}

	public boolean allowDrag()
	{
		return m_allowDrag;
	}
	
	public void setAllowDrag(boolean b)
	{
		m_allowDrag = b;
	}
	
	public boolean allowDragCreate()
	{
		return m_allowDragCreate;
	}

	public void setAllowDragCreate(boolean b)
	{
		m_allowDragCreate = b;
	}
	/**
	 * Returns the stored array itself, so changes to its elements are seen by this object.
	 */
	public AttributeDisplayOptions[] getResourceAttributesToShow()
	{
		return m_resAttrsToShow;
	}

	public void setResourceAttributesToShow(AttributeDisplayOptions[] ado)
	{
		m_resAttrsToShow = ado;
	}

	public String getResourceGroupAttr()
	{
		return m_resGroupAttr;
	}
	
	public void setResourceGroupAttr(String string)
	{
		m_resGroupAttr = string;
	}
	
	public ASTOrderByExpression[] getResourceSortList()
	{
		return m_resSortList;
	}
	
	public void setResourceSortList(ASTOrderByExpression[] expressions)
	{
		m_resSortList = expressions;
	}

	/**
	 * The copy is produced by a full round trip through a DataObject. Any field that asDataObject
	 * does not write, or that initialiseFromDataObject reads with a different default, shows up in
	 * the copy.
	 */
	public SchedulerData deepCopy()
	{
		SchedulerData copy = new SchedulerData();
		copy.initialiseFromDataObject(asDataObject());
		return copy;
	}

	/**
	 * Fields are written in a fixed order that fromDelimitedString decodes by position, so both
	 * methods must change together. Booleans become "y" or "n", and absent strings and arrays
	 * become "null".
	 */
	public String toDelimitedString(String delimiter)
	{
		StringBuffer buffer = new StringBuffer();
		// A null name is appended as the text "null" by StringBuffer, which the parser maps back
		// to null.
		buffer.append(m_refAttrName);				buffer.append(delimiter);
		buffer.append(m_defaultView);				buffer.append(delimiter);
		buffer.append(m_showDayView ? "y" : "n");	buffer.append(delimiter);
		buffer.append(m_showWeekView ? "y" : "n");	buffer.append(delimiter);
		buffer.append(m_showSixWeeksView ? "y" : "n");buffer.append(delimiter);
		buffer.append(m_showYearView ? "y" : "n");	buffer.append(delimiter);
		buffer.append(m_startTime == null ? "null" : m_startTime);			buffer.append(delimiter);
		buffer.append(m_endTime == null ? "null" : m_endTime);				buffer.append(delimiter);
		if(m_resGroupAttr == null) {
			buffer.append("null");		
		} else {
			buffer.append(m_resGroupAttr);
		}
		buffer.append(delimiter);
		// Each array is written as its length followed by one token per element, so the parser can
		// shift every later position. For example, two display options take three tokens.
		if(m_resAttrsToShow != null) {
			buffer.append(m_resAttrsToShow.length);
			buffer.append(delimiter);
			for(int i=0;i<m_resAttrsToShow.length;++i) {
				buffer.append(m_resAttrsToShow[i].toString());
				buffer.append(delimiter);
			}
		} else {
			buffer.append("null");
			buffer.append(delimiter);
		}
		// Each sort entry is written as path@D for descending or path@A for ascending. The
		// delimiter goes between entries here, and the single delimiter after the loop closes the
		// last one.
		if(m_resSortList != null) {
			buffer.append(m_resSortList.length);
			buffer.append(delimiter);
			for(int i=0;i<m_resSortList.length;++i) {
				if(i != 0) {
					buffer.append(delimiter);
				}
				buffer.append(m_resSortList[i].getAttribute().getAttributePath());
				buffer.append("@");
				buffer.append(m_resSortList[i].m_descendingOrder ? "D" : "A");
			}
		} else {
			buffer.append("null");
		}
		// From here on the fields sit after both variable-length sections. Their order must match
		// the offsets 11 to 21 plus both lengths in fromDelimitedString.
		buffer.append(delimiter);
		buffer.append(m_allowDrag ? "y" : "n"); 
		buffer.append(delimiter);
		buffer.append(m_allowDragCreate ? "y" : "n"); 
		buffer.append(delimiter);
		buffer.append(m_showMonthView ? "y" : "n");	
		buffer.append(delimiter);
		buffer.append(m_showToday ? "y" : "n");
		buffer.append(delimiter);
		buffer.append(m_workingTimeStart);
		buffer.append(delimiter);
		buffer.append(m_workingTimeEnd);
		buffer.append(delimiter);
		buffer.append(m_workingDays == null ? "null" : m_workingDays);
		buffer.append(delimiter);
		buffer.append(m_verticalOrientation ? "y" : "n");
		buffer.append(delimiter);
		buffer.append(m_timeInterval);
		buffer.append(delimiter);
		buffer.append(m_maxColumnWidth);
		buffer.append(delimiter);
		buffer.append(m_rowHeight);
		return buffer.toString();
	}

	/**
	 * Decodes the output of toDelimitedString by counting tokens. Tokens beyond the last known
	 * position are ignored, and missing tokens leave the constructor defaults. A non-numeric count
	 * or number throws NumberFormatException.
	 */
	public static SchedulerData fromDelimitedString(String str, String delimiter)
	{
		SchedulerData sd = new SchedulerData();
		// StringTokenizer skips empty tokens, so a field that is an empty string, or that contains
		// the delimiter, shifts every later position.
		StringTokenizer tokenizer = new StringTokenizer(str, delimiter, false);
		int attrsLength = 0, sortLength = 0, i = 0;
		while(tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if(i == 0) {
				sd.m_refAttrName = token.equals("null") ? null : token;
			} else if(i == 1) {
				sd.m_defaultView = Integer.parseInt(token);
			} else if(i == 2) {
				sd.m_showDayView = token.equalsIgnoreCase("y");
			} else if(i == 3) {
				sd.m_showWeekView = token.equalsIgnoreCase("y");
			} else if(i == 4) {
				sd.m_showSixWeeksView = token.equalsIgnoreCase("y");
			} else if(i == 5) {
				sd.m_showYearView = token.equalsIgnoreCase("y");
			} else if(i == 6) {
				sd.m_startTime = token.equals("null") ? null : token;
			} else if(i == 7) {
				sd.m_endTime = token.equals("null") ? null : token;
			} else if(i == 8) {
				sd.m_resGroupAttr = token.equals("null") ? null : token;
			} else if(i == 9) {
				if(!token.equals("null")) {
					attrsLength = Integer.parseInt(token);
					sd.m_resAttrsToShow = new AttributeDisplayOptions[attrsLength];
				}
			} else if(i <= 9 + attrsLength) {
				sd.m_resAttrsToShow[i - 10] = AttributeDisplayOptions.fromString(token);
			} else if(i == 10 + attrsLength) {
				if(!token.equals("null")) {
					sortLength = Integer.parseInt(token);
					sd.m_resSortList = new ASTOrderByExpression[sortLength];
				}
			} else if(i <= 10 + attrsLength + sortLength) {				
				String path = null;
				boolean descending = false;
				// A token without "@" is taken as a whole path in ascending order. Only an exact
				// "D" after the "@" means descending.
				int idx = token.indexOf("@");
				if(idx < 0) {
					path = token;
				} else {
					path = token.substring(0, idx);
					descending = token.substring(idx + 1).equals("D");
				}
				sd.m_resSortList[i - attrsLength - 11] = new ASTOrderByExpression(0, path, descending);
			} else if(i == 11 + attrsLength + sortLength){
				sd.m_allowDrag = token.equalsIgnoreCase("y");
			} else if(i == 12 + attrsLength + sortLength) {
				sd.m_allowDragCreate = token.equalsIgnoreCase("y");
			} else if(i == 13 + attrsLength + sortLength){
				sd.m_showMonthView = token.equalsIgnoreCase("y");
			} else if(i == 14 + attrsLength + sortLength){
				sd.m_showToday = token.equalsIgnoreCase("y");
			} else if(i == 15 + attrsLength + sortLength){
				sd.m_workingTimeStart = Integer.parseInt(token);
			} else if(i == 16 + attrsLength + sortLength){
				sd.m_workingTimeEnd = Integer.parseInt(token);
			} else if(i == 17 + attrsLength + sortLength){
				sd.m_workingDays = token.equals("null") ? null : token;
			} else if(i == 18 + attrsLength + sortLength){
				sd.m_verticalOrientation = token.equalsIgnoreCase("y");
			} else if(i == 19 + attrsLength + sortLength){
				sd.m_timeInterval = Integer.parseInt(token);
			} else if(i == 20 + attrsLength + sortLength){
				sd.m_maxColumnWidth = Integer.parseInt(token);
			} else if(i == 21 + attrsLength + sortLength){
				sd.m_rowHeight = Integer.parseInt(token);
			}
			++i;
		}
		return sd;
	}
	
	/**
	 * Builds a SimpleDataObject of the shared type, with numbers as Integer, flags as Boolean and
	 * nested arrays as DataObject arrays. A null array is stored as a null attribute.
	 */
	public DataObject asDataObject() 
	{
		DataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue(ATTR_REF_ATTRNAME, m_refAttrName);
			dob.setAttributeValue(ATTR_RES_GROUP_ATTR, m_resGroupAttr);
			dob.setAttributeValue(ATTR_DEFAULT_VIEW, new Integer(m_defaultView));
			dob.setAttributeValue(ATTR_SHOW_DAY_VIEW, new Boolean(m_showDayView));
			dob.setAttributeValue(ATTR_SHOW_WEEK_VIEW, new Boolean(m_showWeekView));
			dob.setAttributeValue(ATTR_SHOW_6WEEK_VIEW, new Boolean(m_showSixWeeksView));
			dob.setAttributeValue(ATTR_SHOW_YEAR_VIEW, new Boolean(m_showYearView));
			dob.setAttributeValue(ATTR_SHOW_MONTH_VIEW, new Boolean(m_showMonthView));
			dob.setAttributeValue(ATTR_START_TIME, m_startTime);
			dob.setAttributeValue(ATTR_END_TIME, m_endTime);
			dob.setAttributeValue(ATTR_ALLOW_DRAG, new Boolean(m_allowDrag));
			dob.setAttributeValue(ATTR_ALLOW_DRAG_CREATE, new Boolean(m_allowDragCreate));
			dob.setAttributeValue(ATTR_SHOW_TODAY, new Boolean(m_showToday));
			dob.setAttributeValue(ATTR_WORKING_START, new Integer(m_workingTimeStart));
			dob.setAttributeValue(ATTR_WORKING_END, new Integer(m_workingTimeEnd));
			dob.setAttributeValue(ATTR_WORKING_DAYS, m_workingDays);
			dob.setAttributeValue(ATTR_TIME_INTERVAL, new Integer(m_timeInterval));
			dob.setAttributeValue(ATTR_VERT_ORIENT, new Boolean(m_verticalOrientation));
			dob.setAttributeValue(ATTR_MAX_COL_WIDTH, new Integer(m_maxColumnWidth));
			dob.setAttributeValue(ATTR_ROW_HEIGHT, new Integer(m_rowHeight));
			// Each display option converts itself, so the nested element type is whatever
			// AttributeDisplayOptions reports, matching the type registered in initType.
			if(m_resAttrsToShow != null) {
				DataObject[] dobs = new DataObject[m_resAttrsToShow.length];
				for(int i=0;i<m_resAttrsToShow.length;++i) {
					dobs[i] = m_resAttrsToShow[i].asDataObject();
				}
				dob.setAttributeValue(ATTR_RES_ATTRS_TO_SHOW, dobs);
			} else {
				dob.setAttributeValue(ATTR_RES_ATTRS_TO_SHOW, null);
			}
			if(m_resSortList != null) {
				DataObject[] dobs = new DataObject[m_resSortList.length];
				for(int i=0;i<m_resSortList.length;++i) {
					dobs[i] = m_resSortList[i].asDataObject();
				}
				dob.setAttributeValue(ATTR_RES_SORT_LIST, dobs);
			} else {
				dob.setAttributeValue(ATTR_RES_SORT_LIST, null);
			}
		} catch (Exception e) {
		}

		// An exception during filling stops it, and the object is returned with only the
		// attributes set before that point.
		return dob;
	}
	
	/**
	 * Each attribute is read in its own try block, so one failed lookup does not stop the others.
	 * Numbers and flags fall back to fixed defaults when the lookup throws, while the string
	 * fields keep their previous values. Only the two array reads also catch a value of the wrong
	 * type. Elsewhere a bad cast throws ClassCastException out of this method.
	 */
	public void initialiseFromDataObject(DataObject dob) 
	{
		try {
			m_refAttrName = (String)dob.getAttributeValue(ATTR_REF_ATTRNAME);
		} catch (InvalidParameterException e) {
		}

		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_DEFAULT_VIEW);
			// When the attribute holds null, the default view falls back to the day view.
			m_defaultView = i == null ? VIEW_DAY : i.intValue();
		} catch (InvalidParameterException ipe) {
			m_defaultView = VIEW_DAY;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_DAY_VIEW);
			m_showDayView = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_showDayView = true;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_WEEK_VIEW);
			m_showWeekView = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_showWeekView = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_6WEEK_VIEW);
			m_showSixWeeksView = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_showSixWeeksView = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_YEAR_VIEW);
			m_showYearView = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_showYearView = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_MONTH_VIEW);
			m_showMonthView = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_showMonthView = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_ALLOW_DRAG);
			m_allowDrag = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_allowDrag = false;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_ALLOW_DRAG_CREATE);
			m_allowDragCreate = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_allowDragCreate = false;
		}

		try {
			m_startTime = (String)dob.getAttributeValue(ATTR_START_TIME);
		} catch (InvalidParameterException e) {
		}

		try {
			m_endTime = (String)dob.getAttributeValue(ATTR_END_TIME);
		} catch (InvalidParameterException e) {
		}


		try {
			m_resGroupAttr = (String)dob.getAttributeValue(ATTR_RES_GROUP_ATTR);
		} catch (InvalidParameterException e) {
		}

		try {
			m_workingDays = (String)dob.getAttributeValue(ATTR_WORKING_DAYS);
		} catch (InvalidParameterException e) {
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_TODAY);
			m_showToday = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_showToday = false;
		}

		try {
			Integer b = (Integer)dob.getAttributeValue(ATTR_WORKING_START);
			m_workingTimeStart = b == null ? -1 : b.intValue();
		} catch (InvalidParameterException ipe) {
			m_workingTimeStart = -1;
		}
		
		try {
			Integer b = (Integer)dob.getAttributeValue(ATTR_WORKING_END);
			m_workingTimeEnd = b == null ? -1 : b.intValue();
		} catch (InvalidParameterException ipe) {
			m_workingTimeEnd = -1;
		}

		// An empty or null array clears the field to null, so an empty list never survives a round
		// trip as a zero-length array.
		try {
			DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_RES_ATTRS_TO_SHOW);
			if(dobs != null && dobs.length > 0) {
				m_resAttrsToShow = new AttributeDisplayOptions[dobs.length];
				for(int i=0;i<dobs.length;++i) {
					m_resAttrsToShow[i] = AttributeDisplayOptions.fromDataObject(dobs[i]);
				}
			} else {
				m_resAttrsToShow = null;
			}
		} catch (Exception e) {
		}

		// Each sort expression is rebuilt by ASTOrderByExpression.fromDataObject, in the same
		// order as the stored array.
		try {
			DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_RES_SORT_LIST);
			if(dobs != null && dobs.length > 0) {
				m_resSortList = new ASTOrderByExpression[dobs.length];
				for(int i=0;i<dobs.length;++i) {
					m_resSortList[i] = ASTOrderByExpression.fromDataObject(dobs[i]);
				}
			} else {
				m_resSortList = null;
			}
		} catch (Exception e) {
		}

		// Null and failed lookups both restore -1, the unset value that toCalendar and toXML skip.
		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_TIME_INTERVAL);
			m_timeInterval = i == null ? -1 : i.intValue();
		} catch (InvalidParameterException ipe) {
			m_timeInterval = -1;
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
	}

	/**
	 * Reads the scheduler_data element. startElement takes the element's own attributes,
	 * createSubParser hands child elements to their own parsers, handleEndChild collects each
	 * finished child, and handleEndElement turns the collected lists into arrays on m_sd.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		/**
		 * The result object. Callers read it once the end element has been handled.
		 */
		public SchedulerData m_sd = new SchedulerData();

		/**
		 * These lists gather child results in document order. They stay null until the first child
		 * of their kind finishes.
		 */
		private transient Vector m_resAttrs;
		private transient Vector m_resSortList;

		/**
		 * A malformed number in default_view, working_start, working_end, time_interval,
		 * max_column_width or row_height throws NumberFormatException rather than SAXException.
		 */
		public int startElement(Attributes attrs) throws SAXException
		{
			// SAX getValue returns null for an absent attribute, so these string fields are always
			// overwritten, with null when missing.
			m_sd.m_refAttrName = attrs.getValue("ref_attr_name");
			m_sd.m_resGroupAttr = attrs.getValue("res_group_attr");
			String s = attrs.getValue("default_view");
			if(s != null) {
				m_sd.m_defaultView = Integer.parseInt(s);
			}
			s = attrs.getValue("show_day_view");
			// The day view, allowDrag and allowDragCreate default to true and are written either
			// way. The other boolean attributes can only switch a flag on.
			if(s != null) {
				m_sd.m_showDayView = s.equalsIgnoreCase("true");
			}
			s = attrs.getValue("show_week_view");
			// Flags that default to false are only ever set to true here, so any text other than
			// "true" (in any case) leaves them false.
			if(s != null && s.equalsIgnoreCase("true")) {
				m_sd.m_showWeekView = true;
			}
			s = attrs.getValue("show_six_week_view");
			if(s != null && s.equalsIgnoreCase("true")) {
				m_sd.m_showSixWeeksView = true;
			}
			s = attrs.getValue("show_month_view");
			if(s != null && s.equalsIgnoreCase("true")) {
				m_sd.m_showMonthView = true;
			}
			s = attrs.getValue("show_year_view");
			if(s != null && s.equalsIgnoreCase("true")) {
				m_sd.m_showYearView = true;
			}

			s = attrs.getValue("allow_drag");
			if(s != null) {
				m_sd.m_allowDrag = s.equalsIgnoreCase("true");
			}
			s = attrs.getValue("show_today");
			if(s != null && s.equalsIgnoreCase("true")) {
				m_sd.m_showToday = true;
			}
			s = attrs.getValue("allow_drag_create");
			if(s != null) {
				m_sd.m_allowDragCreate = s.equalsIgnoreCase("true");
			}

			// Start and end times are stored as raw text. Their format is checked only later, when
			// toIntegerTime parses the hours.
			m_sd.m_startTime = attrs.getValue("start_time");
			m_sd.m_endTime = attrs.getValue("end_time");
			
			m_sd.m_workingDays = attrs.getValue("working_days");
			s = attrs.getValue("working_start");
			if(s != null) {
				m_sd.m_workingTimeStart = Integer.parseInt(s);
			}
			s = attrs.getValue("working_end");
			if(s != null) {
				m_sd.m_workingTimeEnd = Integer.parseInt(s);
			}
			
			s = attrs.getValue("time_interval");
			if(s != null) {
				m_sd.m_timeInterval = Integer.parseInt(s);
			}

			s = attrs.getValue("max_column_width");
			if(s != null) {
				m_sd.m_maxColumnWidth = Integer.parseInt(s);
			}

			s = attrs.getValue("row_height");
			if(s != null) {
				m_sd.m_rowHeight = Integer.parseInt(s);
			}

			s = attrs.getValue("vertical_orientation");
			if(s != null && s.equalsIgnoreCase("true")) {
				m_sd.m_verticalOrientation = true;
			}
			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * Child element names are matched without regard to case. Any other child gets no
		 * sub-parser.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs) 
		{
			if(qName.equalsIgnoreCase("attribute_display_options")) {
				return new AttributeDisplayOptions.XMLParser();
			} else if(qName.equalsIgnoreCase("sort_expression")) {
				return new ASTOrderByExpression.XMLParser();
			}
			return null;
		}

		protected String getEndElement() 
		{
			return "scheduler_data";
		}

		/**
		 * m_subParser is the parser of the child that just ended. Its type decides which list
		 * receives its result.
		 */
		protected void handleEndChild() 
		{
			if(m_subParser instanceof AttributeDisplayOptions.XMLParser) {
				if(m_resAttrs == null) {
					m_resAttrs = new Vector();
				}
				m_resAttrs.add(((AttributeDisplayOptions.XMLParser)m_subParser).m_ado);
			} else if(m_subParser instanceof ASTOrderByExpression.XMLParser) {
				if(m_resSortList == null) {
					m_resSortList = new Vector();
				}			
				m_resSortList.add(((ASTOrderByExpression.XMLParser)m_subParser).m_expression);
			}			
		}

		/**
		 * Arrays are replaced only if at least one child of that kind was seen. Otherwise m_sd
		 * keeps its field as it is.
		 */
		protected void handleEndElement() 
		{
			if(m_resAttrs != null) {
				int sz = m_resAttrs.size();
				m_sd.m_resAttrsToShow = new AttributeDisplayOptions[sz];
				for(int i=0;i<sz;++i) {
					m_sd.m_resAttrsToShow[i] = (AttributeDisplayOptions)m_resAttrs.get(i);
				}
			}
			if(m_resSortList != null) {
				int sz = m_resSortList.size();
				m_sd.m_resSortList = new ASTOrderByExpression[sz];			
				for(int i=0;i<sz;++i) {
					m_sd.m_resSortList[i] = (ASTOrderByExpression)m_resSortList.get(i);
				}
			}
		}		
	}

	/**
	 * Attributes left at null or -1 are not written, and neither are false flags other than the
	 * three that default to true, so reading the XML back gives the field defaults instead. Each
	 * child is indented by two more than ident and followed by CRLF.
	 */
	public String toXML(int ident) 
	{
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<scheduler_data");
		if(m_refAttrName != null) {
			buffer.append(" ref_attr_name=\"");
			buffer.append(m_refAttrName);
			buffer.append("\"");
		}
		if(m_resGroupAttr != null) {
			buffer.append(" res_group_attr=\"");
			buffer.append(m_resGroupAttr);
			buffer.append("\"");
		}
		// default_view and the three true-by-default flags are always written. Other fields appear
		// only when they differ from their unset value.
		buffer.append(" default_view=\"");
		buffer.append(m_defaultView);
		buffer.append("\"");

		buffer.append(" show_day_view=\"" + m_showDayView + "\"");
		if(m_showWeekView) {
			buffer.append(" show_week_view=\"true\"");
		}
		if(m_showSixWeeksView) {
			buffer.append(" show_six_week_view=\"true\"");
		}
		if(m_showMonthView) {
			buffer.append(" show_month_view=\"true\"");
		}
		if(m_showYearView) {
			buffer.append(" show_year_view=\"true\"");
		}
		buffer.append(" allow_drag=\"" + m_allowDrag + "\"");
		buffer.append(" allow_drag_create=\"" + m_allowDragCreate + "\"");
		if(m_showToday) {
			buffer.append(" show_today=\"true\"");
		}
		if(m_verticalOrientation) {
			buffer.append(" vertical_orientation=\"true\"");
		}
		if(m_workingDays != null) {
			buffer.append(" working_days=\"");
			buffer.append(m_workingDays);
			buffer.append("\"");
		}
		if(m_workingTimeStart != -1) {
			buffer.append(" working_start=\"");
			buffer.append(m_workingTimeStart);
			buffer.append("\"");
		}
		if(m_workingTimeEnd != -1) {
			buffer.append(" working_end=\"");
			buffer.append(m_workingTimeEnd);
			buffer.append("\"");
		}
		if(m_startTime != null) {
			buffer.append(" start_time=\"");
			buffer.append(m_startTime);
			buffer.append("\"");
		}
		if(m_endTime != null) {
			buffer.append(" end_time=\"");
			buffer.append(m_endTime);
			buffer.append("\"");
		}
		if(m_timeInterval != -1) {
			buffer.append(" time_interval=\"");
			buffer.append(m_timeInterval);
			buffer.append("\"");
		}
		if(m_maxColumnWidth != -1) {
			buffer.append(" max_column_width=\"");
			buffer.append(m_maxColumnWidth);
			buffer.append("\"");
		}
		if(m_rowHeight != -1) {
			buffer.append(" row_height=\"");
			buffer.append(m_rowHeight);
			buffer.append("\"");
		}
		buffer.append(">");
		// Display options are written before sort expressions. The parser tells them apart by
		// element name, so the order does not matter when reading.
		if(m_resAttrsToShow != null) {
			for(int i=0;i<m_resAttrsToShow.length;++i) {
				buffer.append(m_resAttrsToShow[i].toXML(ident + 2));
				buffer.append("\r\n");
			}
		}
		if(m_resSortList != null) {
			for(int i=0;i<m_resSortList.length;++i) {
				buffer.append(m_resSortList[i].toXML(ident + 2));
				buffer.append("\r\n");
			}

		}
		Utils.identLine(ident, buffer);
		buffer.append("</scheduler_data>");
		return buffer.toString();
	}

	/**
	 * Returns the shared static type, the same instance for every SchedulerData.
	 */
	public SDOType getSDOType()
	{
		return s_type;
	}
	
	/**
	 * Returns the hour part of a time string as an int, or -1 for null, a missing colon or a
	 * non-numeric hour. For example, "08:30" becomes 8, "12:00" becomes 12 and "00:15" becomes 0.
	 */
	private static int toIntegerTime(String timeStr)
	{
		if(timeStr == null) { 
			return -1;
		}
		int idx = timeStr.indexOf(":");
		if(idx == -1) {
			return -1;
		}
		String hours = timeStr.substring(0, idx);
		// Only one leading zero is removed. "08" becomes "8" before parsing.
		if(hours.startsWith("0")) {
			hours = hours.substring(1);
		}
		try {
			return Integer.parseInt(hours);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Registers the 22 attributes that asDataObject fills. An exception stops registration at the
	 * failing attribute, and that exception is dropped.
	 */
	private void initType()
	{
		s_type = new SDOType("SchedulerData");
		try {
			// The nested element types come from throwaway instances of the element classes, so
			// those classes must be able to report their SDOType from such an instance.
			s_type.addAttribute(ATTR_RES_ATTRS_TO_SHOW, new AttributeDisplayOptions(null).getSDOType());
			s_type.addAttribute(ATTR_REF_ATTRNAME, SDOType.STRING);
			s_type.addAttribute(ATTR_DEFAULT_VIEW, SDOType.INT32);
			s_type.addAttribute(ATTR_SHOW_DAY_VIEW, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_WEEK_VIEW, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_6WEEK_VIEW, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_YEAR_VIEW, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_MONTH_VIEW, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_TODAY, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ALLOW_DRAG, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ALLOW_DRAG_CREATE, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_START_TIME, SDOType.STRING);
			s_type.addAttribute(ATTR_END_TIME, SDOType.STRING);
			s_type.addAttribute(ATTR_RES_GROUP_ATTR, SDOType.STRING);
			s_type.addAttribute(ATTR_WORKING_DAYS, SDOType.STRING);
			s_type.addAttribute(ATTR_RES_SORT_LIST, new ASTOrderByExpression(0).getSDOType());
			s_type.addAttribute(ATTR_WORKING_START, SDOType.INT32);
			s_type.addAttribute(ATTR_WORKING_END, SDOType.INT32);
			s_type.addAttribute(ATTR_TIME_INTERVAL, SDOType.INT32);
			s_type.addAttribute(ATTR_VERT_ORIENT, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_MAX_COL_WIDTH, SDOType.INT32);
			s_type.addAttribute(ATTR_ROW_HEIGHT, SDOType.INT32);		
		} catch (Exception e) {
		}
	}
}

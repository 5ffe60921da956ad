/*
 * Holds the display settings for an embedded map and converts them to and from two text forms. The
 * settings are size, zoom expression, starting map type, control toggles, marker and polygon query
 * and attribute names, and polygon styling. toXML writes one self-closing gm_props element, which
 * the nested XMLParser reads back in a single startElement call. toString and fromString use an
 * "@"-delimited positional token string instead, so the token order in toString must match the
 * index checks in fromString. The center condition and marker query name travel only in the XML
 * form.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GoogleMapProps implements Serializable 
{
		
	/**
	 * toXML writes map_type only when the value differs from MAP_TYPE_NORMAL, so an absent
	 * attribute leaves the parser at its default of 0.
	 */
	public static final int MAP_TYPE_NORMAL = 0;
	public static final int MAP_TYPE_SATELLITE = 1;
	public static final int MAP_TYPE_HYBRID = 2;
	
	/**
	 * StringTokenizer skips empty tokens between consecutive delimiters, so an empty field in
	 * toString would shift every later index that fromString reads.
	 */
	private static final String DELIMITER = "@";
	
	/**
	 * -1 marks width and height as unset; toXML omits the attribute in that case.
	 */
	private int m_width = -1;
	private int m_height = -1;
	/**
	 * The XML parser assigns zoom_expr directly, so a missing attribute replaces this "13" with
	 * null rather than keeping it.
	 */
	private String m_zoomExpr = "13";
	private int m_startingMapType = MAP_TYPE_NORMAL;
	/**
	 * This is the only toggle that defaults to true; toXML writes show_markers only when it is
	 * false, and the parser treats an absent attribute as true.
	 */
	private boolean m_showMarkers = true;
	private boolean m_showPanControl;
	private boolean m_showRotateControl;
	private boolean m_showZoomControl;
	private boolean m_showMapScaleControl;
	private boolean m_showMapTypesControl;
	private boolean m_showStreetViewControl;
	private boolean m_showOverviewControl;
	private String m_displayWindowExpr;
	private boolean m_useCurrentLocation;
	
	//rule
	private String m_centerCondition;
	
	//actual values
	private String m_markerAttrName;
	
	//query markers
	private String m_markerQueryName;
	
	//query polygon
	private String m_polygonQueryName;

	private String m_polygonAttrName;
	/**
	 * -1 is the unset sentinel for both polygon styling fields, checked with != -1 in toXML.
	 */
	private double m_polygonOpacity = -1; // 0-1
	private int m_polygonStrokeWeight = -1; // polygon line width
	
	
	/**
	 * Constructor
	 */
	public GoogleMapProps()
	{
	}

	/**
	 * @return marker address column name
	 */
	public String getAddressAttributeName() {
		return m_markerAttrName;
	}
	/**
	 * @param address attribute name
	 */
	public void setAddressAttributeName(String attrName) {
		m_markerAttrName = attrName;
	}

	/**
	 * @return height
	 */
	public int getHeight() {
		return m_height;
	}
	/**
	 * @return width
	 */
	public int getWidth() {
		return m_width;

	}
	/**
	 * @return true to show street view
	 */
	public boolean showStreetViewControl()
	{
		return m_showStreetViewControl;
	}
	/**
	 * @return true to show pan control
	 */
	public boolean showPanControl() 
	{
		return m_showPanControl;
	}
	/**
	 * @return true to show map scale
	 */
	public boolean showMapScaleControl() 
	{
		return m_showMapScaleControl;
	}
	/**
	 * @return true to show map type controls
	 */
	public boolean showMapTypesControl() 
	{
		return m_showMapTypesControl;
	}
	/**
	 * @return true to show markers
	 */
	public boolean showMarkers() 
	{
		return m_showMarkers;
	}
	/**
	 * @return true to show overview map
	 */
	public boolean showOverviewControl()
	{
		return m_showOverviewControl;
	}
	/**
	 * @return true to show rotate control
	 */
	public boolean showRotateControl() 
	{
		return m_showRotateControl;
	}
	/**
	 * @return true to show zoom control
	 */
	public boolean showZoomControl() 
	{
		return m_showZoomControl;
	}
	/**
	 * @return one of MAP_TYPE_NORMAL, MAP_TYPE_SATELLITE or MAP_TYPE_HYBRID
	 */
	public int getStartingMapType()
	{
		return m_startingMapType;
	}
	/**
	 * @return zoom expression
	 */
	public String getZoomExpression() 
	{
		return m_zoomExpr;
	}
	/**
	 * @return expression
	 */
	public String getDisplayWindowExpression() 
	{
		return m_displayWindowExpr;
	}
	/**
	 * @param expr
	 */
	public void setDisplayWindowExpression(String expr) 
	{
		m_displayWindowExpr = expr;
	}
	/**
	 * @param height value
	 */
	public void setHeight(int height) 
	{
		m_height = height;
	}
	/**
	 * set show status for street view 
	 * @param true to show
	 */
	public void setShowStreetViewControl(boolean show)
	{
		m_showStreetViewControl = show;
	}
	/**
	 * set show status for pan control 
	 * @param true to show
	 */
	public void setShowPanControl(boolean show) 
	{
		m_showPanControl = show;
	}
	/**
	 * set show status for map scale control 
	 * @param true to show
	 */
	public void setShowMapScaleControl(boolean show) 
	{
		m_showMapScaleControl = show;
	}
	/**
	 * set show status for map types control 
	 * @param true to show
	 */
	public void setShowMapTypesControl(boolean show) 
	{
		m_showMapTypesControl = show;
	}
	/**
	 * set show status for markers 
	 * @param true to show them
	 */
	public void setShowMarkers(boolean show) 
	{
		m_showMarkers = show;
	}
	/**
	 * set show status for overview control 
	 * @param true to show
	 */
	public void setShowOverviewControl(boolean show) 
	{
		m_showOverviewControl = show;
	}
	/**
	 * set show status for rotation control 
	 * @param true to show
	 */
	public void setShowRotateControl(boolean show) 
	{
		m_showRotateControl = show;
	}
	/**
	 * set show status for zoom control 
	 * @param true to show
	 */
	public void setShowZoomControl(boolean show) 
	{
		m_showZoomControl = show;
	}
	/**
	 * set map type
	 * @param mapType - one of MAP_TYPE_NORMAL, MAP_TYPE_SATELLITE or MAP_TYPE_HYBRID
	 */
	public void setStartingMapType(int mapType) 
	{
		m_startingMapType = mapType;
	}
	/**
	 * @param zoom expression to use
	 */
	public void setZoomExpression(String expr) 
	{
		m_zoomExpr = expr;
	}
	/**
	 * @param width value
	 */
	public void setWidth(int width) 
	{
		m_width = width;

	}
	/**
	 * @return true to use current location
	 */
	public boolean useCurrentLocation()
	{
		return m_useCurrentLocation;
	}
	/**
	 * @param use state to use
	 */
	public void setUseCurrentLocation(boolean use)
	{
		m_useCurrentLocation = use;
	}
	/**
	 * @return query name of markers to show
	 */
	public String getMarkerQueryName() {
		return m_markerQueryName;
	}
	/**
	 * @param query name to use for markers
	 */
	public void setMarkerQueryName(String name)
	{
		m_markerQueryName = name;
	}
	/**
	 * @return the queryName
	 */
	public String getPolygonQueryName() {
		return m_polygonQueryName;
	}
	/**
	 * @param queryName the queryName to set
	 */
	public void setPolygonQueryName(String queryName) {
		m_polygonQueryName = queryName;
	}
	/**
	 * @return the attrName
	 */
	public String getPolygonAttrName() {
		return m_polygonAttrName;
	}
	/**
	 * @param name the attrName to set
	 */
	public void setPolygonAttrName(String name) {
		m_polygonAttrName = name;
	}
	/**
	 * @return opacity
	 */
	public double getPolygonOpacity() {
		return m_polygonOpacity;
	}
	/**
	 * @param opacity the opacity to set
	 */
	public void setPolygonOpacity(double opacity) {
		m_polygonOpacity = opacity;
	}
	/**
	 * @return the width of stroke
	 */
	public int getPolygonStrokeWeight() {
		return m_polygonStrokeWeight;
	}
	/**
	 * @param weight the width to set
	 */
	public void setPolygonStrokeWeight(int weight) {
		m_polygonStrokeWeight = weight;
	}
	/**
	 * @return center condition
	 */
	public String getCenterCondition()
	{
		return m_centerCondition;
	}
	/**
	 * @param condition center condition
	 */
	public void setCenterCondition(String condition)
	{
		m_centerCondition = condition;
	}
	/**
	 * @return xml
	 */
	public String toXML(IXMLHelper helper)
	{
		// Each attribute is appended only when it differs from its default, so a freshly
		// constructed instance yields just "<gm_props/>". Expressions are escaped through
		// ParserUtils.toXMLString, while attribute and query names are written as they are.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		if(m_width != -1)
		{
			buffer.append(" width=\"");
			buffer.append(m_width);
			buffer.append("\"");
		}
		if(m_height != -1)
		{
			buffer.append(" height=\"");
			buffer.append(m_height);
			buffer.append("\"");
		}
		if(m_zoomExpr != null)
		{
			buffer.append(" zoom_expr=\"");
			buffer.append(ParserUtils.toXMLString(m_zoomExpr));
			buffer.append("\"");
		}
		if(m_centerCondition != null)
		{
			buffer.append(" center_condition=\"");
			buffer.append(ParserUtils.toXMLString(m_centerCondition));
			buffer.append("\"");
		}
		if(m_displayWindowExpr != null)
		{
			buffer.append(" display_expr=\"");
			buffer.append(ParserUtils.toXMLString(m_displayWindowExpr));
			buffer.append("\"");
		}
		if(m_markerAttrName != null)
		{
			buffer.append(" marker_attr_name=\"");
			buffer.append(m_markerAttrName);
			buffer.append("\"");
		}
		if(m_markerQueryName != null)
		{
			buffer.append(" marker_query_name=\"");
			buffer.append(m_markerQueryName);
			buffer.append("\"");
		}
		if(m_polygonAttrName != null)
		{
			buffer.append(" polygon_attr_name=\"");
			buffer.append(m_polygonAttrName);
			buffer.append("\"");
		}
		if(m_polygonQueryName != null)
		{
			buffer.append(" polygon_query_name=\"");
			buffer.append(m_polygonQueryName);
			buffer.append("\"");
		}
		// The exact double comparison holds because -1 is stored exactly as the sentinel; a value
		// of 0.5 writes polygon_opacity="0.5".
		if(m_polygonOpacity != -1)
		{
			buffer.append(" polygon_opacity=\"");
			buffer.append(m_polygonOpacity);
			buffer.append("\"");
		}
		if(m_polygonStrokeWeight != -1)
		{
			buffer.append(" polygon_stroke_weight=\"");
			buffer.append(m_polygonStrokeWeight);
			buffer.append("\"");
		}
		if(m_showMapScaleControl)
		{
			buffer.append(" show_map_scale=\"true\"");
		}
		if(m_showMapTypesControl)
		{
			buffer.append(" show_map_types=\"true\"");
		}
		if(!m_showMarkers)
		{
			buffer.append(" show_markers=\"false\"");
		}
		if(m_showOverviewControl)
		{
			buffer.append(" show_overview=\"true\"");
		}
		if(m_showPanControl)
		{
			buffer.append(" show_pan=\"true\"");
		}
		if(m_showRotateControl)
		{
			buffer.append(" show_rotate=\"true\"");
		}
		if(m_showStreetViewControl)
		{
			buffer.append(" show_street_view=\"true\"");
		}
		if(m_showZoomControl)
		{
			buffer.append(" show_zoom=\"true\"");
		}
		if(m_useCurrentLocation)
		{
			buffer.append(" show_current=\"true\"");
		}
		// The numeric constant is written as is, for example map_type="2" for MAP_TYPE_HYBRID.
		if(m_startingMapType != MAP_TYPE_NORMAL)
		{
			buffer.append(" map_type=\"");
			buffer.append(m_startingMapType);
			buffer.append("\"");
		}
		buffer.append("/>");

		return buffer.toString();
	}

	@Override
	public String toString()
	{
		// Produces 21 tokens at positions 0 to 20, in this order: marker attribute; width; height;
		// map type; zoom; the street view, pan, rotate, scale, types, overview and zoom flags;
		// markers; display expression; current location; display-rule flag; rule count; polygon
		// query; polygon attribute; opacity; stroke weight.
		StringBuffer b = new StringBuffer();

		b.append(Utils.toTokenString(m_markerAttrName));
		b.append(DELIMITER);
		b.append(m_width);
		b.append(DELIMITER);
		b.append(m_height);
		b.append(DELIMITER);
		b.append(m_startingMapType);
		b.append(DELIMITER);
		b.append(Utils.toTokenString(m_zoomExpr));
		b.append(DELIMITER);
		b.append(m_showStreetViewControl ? "y" : "n");
		b.append(DELIMITER);
		b.append(m_showPanControl ? "y" : "n");
		b.append(DELIMITER);
		b.append(m_showRotateControl ? "y" : "n");
		b.append(DELIMITER);
		b.append(m_showMapScaleControl ? "y" : "n");
		b.append(DELIMITER);
		b.append(m_showMapTypesControl ? "y" : "n");
		b.append(DELIMITER);
		b.append(m_showOverviewControl ? "y" : "n");
		b.append(DELIMITER);
		b.append(m_showZoomControl ? "y" : "n");
		b.append(DELIMITER);
		b.append(m_showMarkers ? "y" : "n");
		b.append(DELIMITER);
		// A null display expression is written as the literal "null", and fromString passes token
		// 13 through Utils.fromTokenString.
		b.append(m_displayWindowExpr == null ? "null" : Utils.toTokenString(m_displayWindowExpr));
		b.append(DELIMITER);
		b.append(m_useCurrentLocation ? "y" : "n");
		b.append(DELIMITER);
		// Token 15 is "y" only when a display expression exists; fromString reads nothing from it.
		b.append(m_displayWindowExpr == null ? "n" : "y");		//max display rules
		b.append(DELIMITER);
		// Token 16 is always "0", matching ruleSz staying 0 in fromString, so the polygon fields
		// land at positions 17 to 20.
		b.append("0");														//no rules (for now)
		b.append(DELIMITER);
		b.append(Utils.toTokenString(m_polygonQueryName));
		b.append(DELIMITER);
		b.append(Utils.toTokenString(m_polygonAttrName));
		b.append(DELIMITER);
		// StringBuffer.append(double) writes values such as -1.0 or 0.5, and both parse back with
		// Double.parseDouble.
		b.append(m_polygonOpacity);
		b.append(DELIMITER);
		b.append(m_polygonStrokeWeight);

		return b.toString();
	}

	/**
	 * @return GoogleMapProps
	 */
	public static GoogleMapProps fromString(String value)
	{
		GoogleMapProps gmProps = new GoogleMapProps();
		
		String s = value;
		// A single trailing "#" is removed before tokenizing, so it never becomes part of the
		// stroke weight token.
		if(s.endsWith("#"))
		{
			s = value.substring(0, value.length()-1);
		}
		
		int index = 0;
		// ruleSz is never reassigned, so the rule branch (index > 16 and <= 16) cannot match and
		// the polygon fields are read at indices 17 to 20.
		int ruleSz = 0;
		StringTokenizer tokenizer = new StringTokenizer(s, DELIMITER, false);
		// Tokens beyond index 20 are ignored. A string that ends earlier leaves the remaining
		// fields at their defaults; for example, one ending after token 14 keeps both polygon
		// styling values at -1.
		while(tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if(index == 0)
			{
				gmProps.setAddressAttributeName(Utils.fromTokenString(token));
			}
			else if(index == 1)
			{
				// A malformed width is swallowed, leaving -1; height and map type behave the same
				// way.
				try
				{
					gmProps.setWidth(Integer.parseInt(token));
				}
				catch(Exception xxx){}
			}
			else if(index == 2)
			{	
				try
				{
					gmProps.setHeight(Integer.parseInt(token));
				}
				catch(Exception xxx){}
			}
			else if(index == 3)
			{	
				try
				{
					gmProps.setStartingMapType(Integer.parseInt(token));
				}
				catch(Exception xxx){}				
			}
			else if(index == 4)
			{
				try
				{
					// Any exception raised while decoding the zoom token leaves the default "13"
					// in place.
					gmProps.setZoomExpression(Utils.fromTokenString(token));
				}
				catch(Exception xxx){}
			}
			else if(index == 5)
			{
				// Only "y" in any case gives true; every other token, including "n", gives false.
				gmProps.setShowStreetViewControl(token.equalsIgnoreCase("y"));
			}
			else if(index == 6)
			{
				gmProps.setShowPanControl(token.equalsIgnoreCase("y"));
			}
			else if(index == 7)
			{
				gmProps.setShowRotateControl(token.equalsIgnoreCase("y"));
			}
			else if(index == 8)
			{
				gmProps.setShowMapScaleControl(token.equalsIgnoreCase("y"));
			}
			else if(index == 9)
			{
				gmProps.setShowMapTypesControl(token.equalsIgnoreCase("y"));
			}
			else if(index == 10)
			{
				gmProps.setShowOverviewControl(token.equalsIgnoreCase("y"));
			}
			else if(index == 11)
			{
				gmProps.setShowZoomControl(token.equalsIgnoreCase("y"));
			}
			else if(index == 12)
			{
				gmProps.setShowMarkers(token.equalsIgnoreCase("y"));
			}
			else if(index == 13)
			{
				gmProps.setDisplayWindowExpression(Utils.fromTokenString(token));
			}
			else if(index == 14)
			{
				gmProps.setUseCurrentLocation(token.equalsIgnoreCase("y"));
			}
			else if(index == 15)
			{
				//display rule count (max) - not supported right now
			}
			else if(index == 16)
			{
				//rule count  - not right now
			}
			else if((index > 16) && (index <= 16+ruleSz))
			{
				//rule (not supported right now)
			}
			else if(index == 17+ruleSz)
			{
				gmProps.m_polygonQueryName = Utils.fromTokenString(token);
			}
			else if(index == 18+ruleSz)
			{
				gmProps.m_polygonAttrName = Utils.fromTokenString(token);
			}
			else if(index == 19+ruleSz)
			{
				// Unlike width and height, opacity and stroke weight parse without a guard, so a
				// malformed token throws NumberFormatException out of fromString.
				gmProps.m_polygonOpacity = Double.parseDouble(token);
			}
			else if(index == 20+ruleSz)
			{
				gmProps.m_polygonStrokeWeight = Integer.parseInt(token);
			}
			index++;
		}	
		return gmProps;
	}

	/**
	 * Fills the fresh GoogleMapProps held in the public m_props from the attributes of one
	 * gm_props element, which the caller reads once parsing ends. getEndElement supplies the tag
	 * name that closes this parser's scope.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
	    public static final String ELEMENT_TAG = "gm_props";

	    public GoogleMapProps m_props = new GoogleMapProps();

	    @Override
	    public int startElement(Attributes attrs) throws SAXException
	    {
	    	// A non-numeric width or height throws NumberFormatException, an unchecked exception,
	    	// out of startElement.
	    	String value = attrs.getValue("width");
	    	if(value != null)
	    	{
	    		m_props.m_width = Integer.parseInt(value);
	    	}
	    	
	    	value = attrs.getValue("height");
	    	if(value != null)
	    	{
	    		m_props.m_height = Integer.parseInt(value);
	    	}
	    	
	    	// These string fields are overwritten even when the attribute is missing, which makes
	    	// each of them null in that case.
	    	m_props.m_zoomExpr = attrs.getValue("zoom_expr");
	    	m_props.m_centerCondition = attrs.getValue("center_condition");
	    	m_props.m_displayWindowExpr = attrs.getValue("display_expr");
	    	m_props.m_markerAttrName = attrs.getValue("marker_attr_name");
	    	m_props.m_markerQueryName = attrs.getValue("marker_query_name");
	    	m_props.m_polygonAttrName = attrs.getValue("polygon_attr_name");
	    	m_props.m_polygonQueryName = attrs.getValue("polygon_query_name");
	    	
	    	value = attrs.getValue("show_map_scale");
	    	// Each control toggle becomes true only for the value "true" in any case; an absent or
	    	// other value gives false.
	    	m_props.m_showMapScaleControl = (value != null) && value.equalsIgnoreCase("true");
	    	
	    	value = attrs.getValue("show_map_types");
	    	m_props.m_showMapTypesControl = (value != null) && value.equalsIgnoreCase("true");
	    	
	    	value = attrs.getValue("show_markers");
	    	// This toggle is inverted: it is true when the attribute is absent, and false only for
	    	// an explicit value other than "true".
	    	m_props.m_showMarkers = (value == null) || value.equalsIgnoreCase("true");
	    	
	    	value = attrs.getValue("show_overview");
	    	m_props.m_showOverviewControl = (value != null) && value.equalsIgnoreCase("true");
	    	
	    	value = attrs.getValue("show_pan");
	    	m_props.m_showPanControl = (value != null) && value.equalsIgnoreCase("true");
	    	
	    	value = attrs.getValue("show_rotate");
	    	m_props.m_showRotateControl = (value != null) && value.equalsIgnoreCase("true");
	    	
	    	value = attrs.getValue("show_street_view");
	    	m_props.m_showStreetViewControl = (value != null) && value.equalsIgnoreCase("true");
	    	
	    	value = attrs.getValue("show_zoom");
	    	m_props.m_showZoomControl = (value != null) && value.equalsIgnoreCase("true");
	    	
	    	// toXML writes "show_current"; "use_current" is still accepted
	    	value = attrs.getValue("show_current");
	    	// When both attributes are present, show_current takes precedence.
	    	if(value == null)
	    	{
	    		value = attrs.getValue("use_current");
	    	}
	    	m_props.m_useCurrentLocation = (value != null) && value.equalsIgnoreCase("true");
	    	
	    	value = attrs.getValue("map_type");
	    	if(value != null)
	    	{
	    		// Any integer is stored as is; an absent attribute keeps MAP_TYPE_NORMAL.
	    		m_props.m_startingMapType = Integer.parseInt(value);;
	    	}
	    	
	    	value = attrs.getValue("polygon_opacity");
	    	if(value != null)
	    	{
	    		// Absent polygon attributes keep the -1 sentinels, so toXML will omit them again.
	    		m_props.m_polygonOpacity = Double.parseDouble(value);
	    	}
	    	
	    	value = attrs.getValue("polygon_stroke_weight");
	    	if(value != null)
	    	{
	    		m_props.m_polygonStrokeWeight = Integer.parseInt(value);
	    	}

	        // The element is self-closing and carries no children, so parsing ends after its
	        // attributes.
	        return(IXMLParser.FINISH_REQUEST);
	    }
	    @Override
	    protected String getEndElement()
	    {
	    	return ELEMENT_TAG;
	    }
	}
}

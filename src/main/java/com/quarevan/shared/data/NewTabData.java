/*
 * Holds the settings for creating a new tab (four margins, label, id, CSS class and style, image
 * name, process name, two flags and an optional badge) and moves them between three forms.
 * asDataObject and initialiseFromDataObject convert to and from an openadaptor DataObject built on
 * one static SDOType, which the first constructor call creates. deepCopy is a round trip through
 * that DataObject. toXML writes a new_tab_data element, and the nested XMLParser rebuilds an
 * instance from that element's SAX attributes and an optional badge_data child.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Meta data defining how a new tab is to be created.
 */
public class NewTabData implements Serializable {
	
	/**
	 * The margins respectively
	 */
	public int m_topMargin = -1;
	/**
	 * -1 marks a margin as unset: toXML leaves it out, and initialiseFromDataObject falls back to
	 * -1 when the attribute is missing or is not an Integer.
	 */
	public int m_bottomMargin = -1;
	public int m_leftMargin = -1;
	public int m_rightMargin = -1;
	
	public String m_label;
	public String m_id;
	public String m_cssClass;
	public String m_cssStyle;
	public String m_imageName;
	public String m_processName;
	public boolean m_insertAfterCurrent;
	public boolean m_openExisting;
	
	/**
	 * Null means no badge; in the DataObject form a badge is held as a one-element DataObject
	 * array.
	 */
	public BadgeData m_badge;
	
	//SDO attribute names
	private static final String ATTR_LABEL = "LBL"; 
	private static final String ATTR_ID = "ID"; 
	private static final String ATTR_CSS_CLASS = "CSSC"; 
	private static final String ATTR_CSS_STYLE = "CSSS"; 
	private static final String ATTR_IMAGE_NAME = "IMG"; 
	private static final String ATTR_MARGIN_TOP = "MT"; 
	private static final String ATTR_MARGIN_BOT = "MB"; 
	private static final String ATTR_MARGIN_LEFT = "ML"; 
	private static final String ATTR_MARGIN_RIGHT = "MR"; 
	/**
	 * These keys must match those registered in initType, since asDataObject and
	 * initialiseFromDataObject address attributes only by these names.
	 */
	private static final String ATTR_BADGE = "BDG";
	private static final String ATTR_AFTER_CURRENT = "IAC";
	private static final String ATTR_PROC_NAME = "PN";
	private static final String ATTR_OPEN_EXISTING = "OE";
	
	/*
	 * The associated SDOType.
	 */
	private static SDOType s_type;
	
	/**
	 * Constructor. Calling this constructor initialises
	 * the static SDOType if this has not already been done.
	 */
	public NewTabData(){
		// s_type is static, so only the first construction builds it; asDataObject and getSDOType
		// depend on some instance having been constructed before they run.
		if(s_type == null){
			initType();
		}
	}
	
	public SDOType getSDOType(){
		return s_type;
	}
	
	/**
	 * Get the data object representation of this NewTabData
	 * @return
	 * 	Data object representation of this NewTabData
	 */
	public DataObject asDataObject() {
		DataObject dob = new SimpleDataObject(s_type);
		try{
			dob.setAttributeValue(ATTR_MARGIN_TOP, new Integer(m_topMargin));
			dob.setAttributeValue(ATTR_MARGIN_BOT, new Integer(m_bottomMargin));
			dob.setAttributeValue(ATTR_MARGIN_LEFT, new Integer(m_leftMargin));
			dob.setAttributeValue(ATTR_MARGIN_RIGHT, new Integer(m_rightMargin));
			dob.setAttributeValue(ATTR_LABEL, m_label);
			dob.setAttributeValue(ATTR_ID, m_id);
			dob.setAttributeValue(ATTR_CSS_CLASS, m_cssClass);
			dob.setAttributeValue(ATTR_CSS_STYLE, m_cssStyle);
			dob.setAttributeValue(ATTR_IMAGE_NAME, m_imageName);
			dob.setAttributeValue(ATTR_PROC_NAME, m_processName);
			dob.setAttributeValue(ATTR_OPEN_EXISTING, new Boolean(m_openExisting));
			dob.setAttributeValue(ATTR_AFTER_CURRENT, new Boolean(m_insertAfterCurrent));
			// A badge is stored as an array of one DataObject because initType registers the badge
			// attribute with BadgeData's SDOType; initialiseFromDataObject reads only element 0.
			if(m_badge == null){
				dob.setAttributeValue(ATTR_BADGE, null);
			} else {
				DataObject[] d = new DataObject[1];
				d[0] = m_badge.asDataObject();
				dob.setAttributeValue(ATTR_BADGE, d);
			}
			
		} catch(Exception e){
			//Shouldn't happen
		}
		return dob;
	}
	
	/**
	 * Initialise this NewTabData from the supplied data object
	 * @param dob the data object to initialise from
	 */
	public void initialiseFromDataObject(DataObject dob){
		try{
			// Each attribute is read in its own try block, so a missing or wrongly typed value (a
			// ClassCastException on the cast) resets only that field to its default while the
			// remaining fields still load.
			Integer i = (Integer)dob.getAttributeValue(ATTR_MARGIN_TOP);
			m_topMargin = i == null ? -1 : i.intValue();
		} catch(Exception ipe){
			m_topMargin = -1;
		}
		try{
			Integer i = (Integer)dob.getAttributeValue(ATTR_MARGIN_BOT);
			m_bottomMargin = i == null ? -1 : i.intValue();
		} catch(Exception ipe){
			m_bottomMargin = -1;
		}
		try{
			Integer i = (Integer)dob.getAttributeValue(ATTR_MARGIN_LEFT);
			m_leftMargin = i == null ? -1 : i.intValue();
		} catch(Exception ipe){
			m_leftMargin = -1;
		}
		try{
			Integer i = (Integer)dob.getAttributeValue(ATTR_MARGIN_RIGHT);
			m_rightMargin = i == null ? -1 : i.intValue();
		} catch(Exception ipe){
			m_rightMargin = -1;
		}
		try{
			m_cssClass = (String)dob.getAttributeValue(ATTR_CSS_CLASS);
		} catch(Exception ipe){
			m_cssClass = null;
		}
		try{
			m_cssStyle = (String)dob.getAttributeValue(ATTR_CSS_STYLE);
		} catch(Exception ipe){
			m_cssStyle = null;
		}
		try{
			m_label = (String)dob.getAttributeValue(ATTR_LABEL);
		} catch(Exception ipe){
			m_label = null;
		}
		try{
			m_id = (String)dob.getAttributeValue(ATTR_ID);
		} catch(Exception ipe){
			m_id = null;
		}
		try{
			m_imageName = (String)dob.getAttributeValue(ATTR_IMAGE_NAME);
		} catch(Exception ipe){
			m_imageName = null;
		}
		try{
			m_processName = (String)dob.getAttributeValue(ATTR_PROC_NAME);
		} catch(Exception ipe){
			m_processName = null;
		}
		try{
			// Both flags default to false when absent or unreadable, matching toXML, which writes
			// them only when true.
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OPEN_EXISTING);
			m_openExisting = b == null ? false : b.booleanValue();
		} catch(Exception ipe){
			m_openExisting = false;
		}
		try{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_AFTER_CURRENT);
			m_insertAfterCurrent = b == null ? false : b.booleanValue();
		} catch(Exception ipe){
			m_insertAfterCurrent = false;
		}
		try{
			// A null or empty array gives no badge; otherwise a new BadgeData is built from the
			// first element, so the badge never shares an instance with the source.
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_BADGE);
			if(d == null || d.length == 0){
				m_badge = null;
			}else{
				m_badge = new BadgeData();
				m_badge.initialiseFromDataObject(d[0]);
			}
		} catch(Exception ipe){
			m_badge = null;
		}
	}
	
	/**
	 * Return a deep copy of this NewTabData.
	 * @return deep copy of this NewTabData.
	 */
	public NewTabData deepCopy(){
		// The copy is built by serialising this object and reading it back, so it gets its own
		// BadgeData rather than a shared reference.
		NewTabData copy = new NewTabData();
		copy.initialiseFromDataObject(asDataObject());
		return copy;
	}
	
	/**
	 * Get the XML representation of this object
	 * @param ident
	 * @return
	 * 		XML representation of this object
	 */
	public String toXML(int ident, IXMLHelper helper) {
		// Only fields that differ from their unset value (-1, null or false) become attributes, so
		// the parser's defaults restore the same state on reading.
		StringBuffer buffer = new StringBuffer();
		
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		
		if(m_topMargin != -1){
			buffer.append(" top_margin=\"");
			buffer.append(m_topMargin);
			buffer.append("\"");
		}
		if(m_bottomMargin != -1){
			buffer.append(" bottom_margin=\"");
			buffer.append(m_bottomMargin);
			buffer.append("\"");
		}
		if(m_leftMargin != -1){
			buffer.append(" left_margin=\"");
			buffer.append(m_leftMargin);
			buffer.append("\"");
		}
		if(m_rightMargin != -1){
			buffer.append(" right_margin=\"");
			buffer.append(m_rightMargin);
			buffer.append("\"");
		}
		if(m_cssClass != null){
			buffer.append(" css_class=\"");
			buffer.append(m_cssClass);
			buffer.append("\"");
		}
		if(m_cssStyle != null){
			buffer.append(" css_style=\"");
			buffer.append(ParserUtils.toXMLString(m_cssStyle));
			buffer.append("\"");
		}
		if(m_label != null){
			// With no helper, or when exporting, the stored label is written; otherwise the
			// helper's getString result for it is written. Both paths escape through
			// ParserUtils.toXMLString.
			String label = helper == null || helper.forExport() ? ParserUtils.toXMLString(m_label) : ParserUtils.toXMLString(helper.getString(null, m_label));
			buffer.append(" label=\"");
			buffer.append(label);
			buffer.append("\"");
		}
		if(m_id != null){
			buffer.append(" id=\"");
			buffer.append(m_id);
			buffer.append("\"");
		}
		// The image needs a helper: without one it is left out. On export the raw name goes into
		// image_name; otherwise helper.encodeImage appends its own output at this point inside the
		// opening tag.
		if(m_imageName != null && helper != null){
			if(helper.forExport()){
				buffer.append(" image_name=\"");
				buffer.append(m_imageName);
				buffer.append("\"");
			}
			else{
				helper.encodeImage(m_imageName, "", buffer);
			}
		}
		if(m_processName != null){
			buffer.append(" process_name=\"");
			buffer.append(m_processName);
			buffer.append("\"");
		}
		if(m_openExisting){
			buffer.append(" open_existing=\"true\"");
			
		}
		if(m_insertAfterCurrent){
			buffer.append(" insert_after_current=\"true\"");
			
		}
		buffer.append(">");
		// The badge element is nested inside this element with indent 0, which the parser picks up
		// through createSubParser.
		if(m_badge != null){
			buffer.append(m_badge.toXML(0, helper));
		}
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}
	
	/**
	 * Initialise an SDOType for the NewTabData
	 */
	private void initType(){
		// The badge attribute takes its type from a BadgeData instance, whose constructor
		// presumably prepares that type before getSDOType is read.
		s_type = new SDOType("NewTabData");
		try {
			s_type.addAttribute(ATTR_CSS_CLASS, SDOType.STRING);
			s_type.addAttribute(ATTR_CSS_STYLE, SDOType.STRING);
			s_type.addAttribute(ATTR_LABEL, SDOType.STRING);
			s_type.addAttribute(ATTR_ID, SDOType.STRING);
			s_type.addAttribute(ATTR_IMAGE_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_PROC_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_MARGIN_TOP, SDOType.INT32);
			s_type.addAttribute(ATTR_MARGIN_BOT, SDOType.INT32);
			s_type.addAttribute(ATTR_MARGIN_LEFT, SDOType.INT32);
			s_type.addAttribute(ATTR_MARGIN_RIGHT, SDOType.INT32);
			s_type.addAttribute(ATTR_BADGE, new BadgeData().getSDOType());
			s_type.addAttribute(ATTR_OPEN_EXISTING, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_AFTER_CURRENT, SDOType.BOOLEAN);
			
		} catch (Exception e) {
			// Shouldn't happen
		} 
	}

	public static class XMLParser extends AbstractXMLParser{

		/**
		 * Each parser fills its own fresh NewTabData, first in startElement and then with the
		 * badge in handleEndChild.
		 */
		public NewTabData m_data = new NewTabData();
		public static final String ELEMENT_TAG = "new_tab_data";
		
		/**
		 * A missing margin attribute keeps the -1 default, while a non-numeric one makes
		 * Integer.parseInt throw NumberFormatException. Flags are compared case-insensitively, so
		 * "TRUE" gives true and "yes" gives false. Returning CONTINUE_REQUEST lets a badge_data
		 * child be parsed.
		 */
		public int startElement(Attributes attrs) throws SAXException {
			m_data.m_cssClass = attrs.getValue("css_class");
			m_data.m_cssStyle = attrs.getValue("css_style");
			m_data.m_label = attrs.getValue("label");
			m_data.m_id = attrs.getValue("id");
			m_data.m_imageName = attrs.getValue("image_name");
			m_data.m_processName = attrs.getValue("process_name");
			String s = attrs.getValue("top_margin");
			if(s != null) m_data.m_topMargin = Integer.parseInt(s);
			s = attrs.getValue("bottom_margin");
			if(s!=null) m_data.m_bottomMargin = Integer.parseInt(s);
			s = attrs.getValue("left_margin");
			if(s!=null) m_data.m_leftMargin = Integer.parseInt(s);
			s = attrs.getValue("right_margin");
			if(s!=null) m_data.m_rightMargin = Integer.parseInt(s);
			s = attrs.getValue("open_existing");
			m_data.m_openExisting = s == null ? false : s.equalsIgnoreCase("true");
			s = attrs.getValue("insert_after_current");
			m_data.m_insertAfterCurrent = s == null ? false : s.equalsIgnoreCase("true");
			return IXMLParser.CONTINUE_REQUEST;
		}

		protected String getEndElement() {
			return ELEMENT_TAG;
		}
		
		/**
		 * Only badge_data, matched case-insensitively, gets a sub-parser; any other child returns
		 * null.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs){
			if(qName.equalsIgnoreCase("badge_data")){
				return new BadgeData.XMLParser();
			}
			return null;
		}

		/**
		 * Once a badge_data child ends, its parsed BadgeData is attached to m_data.
		 */
		protected void handleEndChild() {
			if(m_subParser instanceof BadgeData.XMLParser){
				m_data.m_badge = ((BadgeData.XMLParser)m_subParser).m_bd;
			}
		}
		
	}
}

/*
 * Holds a window's placement and behaviour settings: position and size as strings, an effect code,
 * pinned, max/min and centered flags, and an init script. It converts them to and from two forms.
 * One form is an openadaptor DataObject built on one SDOType, which the first constructor call
 * creates and every instance then shares; asDataObject and initialiseFromDataObject use the short
 * attribute names registered there. The other form is XML: toXML writes a modeless_data element
 * and the nested XMLParser reads one back into a fresh instance. toXML leaves out values equal to
 * the field defaults, and the parser keeps those defaults when an attribute is absent.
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

public class WindowData implements Serializable {

	/**
	 * Effect codes held in m_effect and written as the effect attribute; EFFECT_NONE is the field
	 * default and is the one value toXML leaves out.
	 */
	public static final int EFFECT_SLIDE_IN_LEFT = 0;
	public static final int EFFECT_SLIDE_IN_RIGHT = 1;
	public static final int EFFECT_NONE = 2;

	public String m_top;
	public String m_left;
	public int m_effect = EFFECT_NONE;
	public boolean m_pinned = true;
	public boolean m_maxMin = true;
	public boolean m_centered = false;

	public String m_script;
	public String m_width;
	public String m_height;

	private static final String ATTR_TOP = "TOP";
	private static final String ATTR_LEFT = "LEFT";
	private static final String ATTR_EFFECT = "EF";
	private static final String ATTR_PINNED = "PIN";
	private static final String ATTR_MAX_MIN = "MM";
	private static final String ATTR_CENTERED = "CC";
	private static final String ATTR_SCRIPT = "SC";
	private static final String ATTR_WIDTH = "WW";
	private static final String ATTR_HEIGHT = "WH";

	/**
	 * Shared schema used by asDataObject; it stays null until the first WindowData is constructed.
	 */
	private static SDOType s_type = null;

	public WindowData() {
		if (s_type == null) {
			initType();
		}
	}

	public SDOType getSDOType() {
		return s_type;
	}

	/**
	 * Builds a DataObject on the shared type, boxing the int and booleans to match the INT32 and
	 * BOOLEAN attributes declared in initType. Any exception is swallowed, so attributes after a
	 * failing set are left unset.
	 */
	public DataObject asDataObject() {
		DataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue(ATTR_EFFECT, new Integer(m_effect));
			dob.setAttributeValue(ATTR_TOP, m_top);
			dob.setAttributeValue(ATTR_LEFT, m_left);
			dob.setAttributeValue(ATTR_SCRIPT, m_script);
			dob.setAttributeValue(ATTR_WIDTH, m_width);
			dob.setAttributeValue(ATTR_HEIGHT, m_height);
			dob.setAttributeValue(ATTR_MAX_MIN, new Boolean(m_maxMin));
			dob.setAttributeValue(ATTR_PINNED, new Boolean(m_pinned));
			dob.setAttributeValue(ATTR_CENTERED, new Boolean(m_centered));
		} catch (Exception e) {
			// will not happen
		}

		return dob;
	}

	/**
	 * Each attribute is read in its own try block, so a missing or wrongly typed value resets only
	 * that field to its fallback. The effect fallback differs from the field initialiser: an
	 * absent EF gives EFFECT_SLIDE_IN_LEFT (0) rather than EFFECT_NONE (2). MM and PIN fall back
	 * to true and CC to false, as their initialisers do.
	 */
	public void initialiseFromDataObject(DataObject dob) {
		try {
			Integer i = (Integer) dob.getAttributeValue(ATTR_EFFECT);
			m_effect = (i == null ? EFFECT_SLIDE_IN_LEFT : i.intValue());
		} catch (Exception ipe) {
			m_effect = EFFECT_SLIDE_IN_LEFT;
		}
		try {
			m_top = (String) dob.getAttributeValue(ATTR_TOP);
		} catch (Exception ipe) {
			m_top = null;
		}
		try {
			m_left = (String) dob.getAttributeValue(ATTR_LEFT);
		} catch (Exception ipe) {
			m_left = null;
		}
		try {
			m_script = (String) dob.getAttributeValue(ATTR_SCRIPT);
		} catch (Exception ipe) {
			m_script = null;
		}
		try {
			m_width = (String) dob.getAttributeValue(ATTR_WIDTH);
		} catch (Exception ipe) {
			m_width = null;
		}
		try {
			m_height = (String) dob.getAttributeValue(ATTR_HEIGHT);
		} catch (Exception ipe) {
			m_height = null;
		}
		try {
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_MAX_MIN);
			m_maxMin = (b == null ? true : b.booleanValue());
		} catch (Exception ipe) {
			m_maxMin = true;
		}
		try {
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_PINNED);
			m_pinned = (b == null ? true : b.booleanValue());
		} catch (Exception ipe) {
			m_pinned = true;
		}
		try {
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_CENTERED);
			m_centered = (b == null ? false : b.booleanValue());
		} catch (Exception ipe) {
			m_centered = false;
		}
	}

	/**
	 * Writes one element, started through Utils.identLine with the given ident; helper is not used
	 * here. Attributes appear only when they differ from the defaults, and the script sits escaped
	 * by ParserUtils.toXMLString inside an init_script child. For example, effect 1, top 10 and
	 * everything else default give a modeless_data element with only effect="1" and top="10" and
	 * no child.
	 */
	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<").append(XMLParser.ELEMENT_TAG);
		if (m_effect != EFFECT_NONE) {
			buffer.append(" effect=\"").append(m_effect).append("\"");
		}
		if (m_top != null) {
			buffer.append(" top=\"").append(m_top).append("\"");
		}
		if (m_left != null) {
			buffer.append(" left=\"").append(m_left).append("\"");
		}
		if (m_width != null) {
			buffer.append(" width=\"").append(m_width).append("\"");
		}
		if (m_height != null) {
			buffer.append(" height=\"").append(m_height).append("\"");
		}
		if (!m_maxMin) {
			buffer.append(" max_min=\"false\"");
		}
		if (!m_pinned) {
			buffer.append(" pinned=\"false\"");
		}
		if (m_centered) {
			buffer.append(" centered=\"true\"");
		}
		buffer.append(">");
		if (m_script != null) {
			buffer.append("<init_script>");
			buffer.append(ParserUtils.toXMLString(m_script));
			buffer.append("</init_script>");
		}
		buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");

		return buffer.toString();
	}

	public static class XMLParser extends AbstractXMLParser {

		public WindowData m_data = new WindowData();

		public static final String ELEMENT_TAG = "modeless_data";

		/**
		 * Absent attributes keep the WindowData defaults. effect goes through Integer.parseInt, so
		 * non-numeric text throws NumberFormatException. max_min and pinned change only on "false"
		 * and centered only on "true", compared ignoring case; any other text leaves the default.
		 */
		public int startElement(Attributes attrs) throws SAXException {
			m_data.m_top = attrs.getValue("top");
			m_data.m_left = attrs.getValue("left");
			m_data.m_width = attrs.getValue("width");
			m_data.m_height = attrs.getValue("height");

			String s = attrs.getValue("effect");

			if (s != null) {
				m_data.m_effect = Integer.parseInt(s);
			}

			s = attrs.getValue("max_min");

			if (s != null) {
				if (s.equalsIgnoreCase("false")) {
					m_data.m_maxMin = false;
				}
			}

			s = attrs.getValue("pinned");

			if (s != null) {
				if (s.equalsIgnoreCase("false")) {
					m_data.m_pinned = false;
				}
			}

			s = attrs.getValue("centered");

			if (s != null) {
				if (s.equalsIgnoreCase("true")) {
					m_data.m_centered = true;
				}
			}

			return IXMLParser.CONTINUE_REQUEST;
		}

		protected String getEndElement() {
			return ELEMENT_TAG;
		}

		protected boolean supportsCharBuffer(String name) {
			return name.equalsIgnoreCase("init_script");
		}

		/**
		 * Receives character content of the elements that supportsCharBuffer accepts; the
		 * init_script text gathered in m_charBuffer becomes m_script.
		 */
		protected void handleCharBuffer(String name) {
			if (name.equalsIgnoreCase("init_script")) {
				m_data.m_script = m_charBuffer.toString();
			}

		}

	}

	/**
	 * Registers each attribute name with the type of value asDataObject stores under it; the catch
	 * leaves a partly built type if an addAttribute call fails.
	 */
	private void initType() {
		s_type = new SDOType("ModelessWindowData");
		try {
			s_type.addAttribute(ATTR_TOP, SDOType.STRING);
			s_type.addAttribute(ATTR_LEFT, SDOType.STRING);
			s_type.addAttribute(ATTR_EFFECT, SDOType.INT32);
			s_type.addAttribute(ATTR_MAX_MIN, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_PINNED, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_CENTERED, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SCRIPT, SDOType.STRING);
			s_type.addAttribute(ATTR_WIDTH, SDOType.STRING);
			s_type.addAttribute(ATTR_HEIGHT, SDOType.STRING);
		} catch (Exception e) {
			// will not occur
		}
	}

}

/*
 * Holds one conditional presentation rule: a condition string, an element type code and element
 * data that is a plain String, an InputMaskData or a StyleString. The rule converts to and from an
 * openadaptor data object built on one static SDOType, which each constructor builds on first use.
 * It also converts to and from XML. fromXML runs a SAX parse with the nested XMLParser as content
 * handler: that parser fills the rule from the start tag's attributes, and a nested style_string
 * element is handed to StyleString.XMLParser, whose result replaces the element data. Conversion
 * errors are swallowed, so fields keep their defaults.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Class that defines a presentation rule for an attribute. The presentation
 * rule determines how certain element of the pres model should be displayed
 * depending on a condition. The conditionality of the application of the rule
 * may involve multiple attributes.
 * 
 */
public class PresentationRule
{
	/** Style elem data */
	public static final int ELEM_TYPE_STYLE = 0;

	/** Icon elem data */
	public static final int ELEM_TYPE_ICON = ELEM_TYPE_STYLE + 1;

    /** Format for the display value of the attribute */
    public static final int ELEM_TYPE_DISPLAY_FORMAT = ELEM_TYPE_ICON + 1;

	/** Input mask elem data */
	public static final int ELEM_TYPE_INPUT_MASK = ELEM_TYPE_DISPLAY_FORMAT + 1;

	/** Applicability condition */
    private String m_applicabilityCondition;
	
	/** The type of the element that this rule defines */
	private int m_elemType;
	
	/** The data for the element */
    private Object m_elemData;

	/**SDO type for rule data*/
	private static SDOType s_type;

	/**
	 * Short keys for the SDO attributes; they are separate from the XML attribute names declared
	 * in XMLParser.
	 */
	private static final String ATTR_CONDITION = "PRC";
	private static final String ATTR_ELEM_TYPE = "PRET";
	private static final String ATTR_ELEM_DATA_MASK = "PREDM";
	private static final String ATTR_ELEM_DATA_STYLE = "PREDST";
	private static final String ATTR_ELEM_DATA_STR = "PREDS";

	/**
	 * The class of elemData decides the form used by asDataObject and toXML; itemType is stored as
	 * given and is not checked against the ELEM_TYPE constants.
	 */
	public PresentationRule(String applicabilityCondition, int itemType, Object elemData) 
	{
		// s_type is shared by all instances, so only the first construction builds it.
		if (s_type == null)
			initType();

		m_applicabilityCondition = applicabilityCondition;
		m_elemType = itemType;
		m_elemData = elemData;	
	}

    public String getApplicabilityCondition()
	{
        return m_applicabilityCondition;
    }
    
    public void setApplicabilityCondition(String applicabilityCondition)
	{
        m_applicabilityCondition = applicabilityCondition;
    }
    
    public int getElementType()
	{
        return m_elemType;
    }

    public void setElementType(int elemType)
	{
        m_elemType = elemType;
    }
    
    public Object getElementData()
	{
        return m_elemData;
    }

    public void setElementData(Object elemData)
	{
        m_elemData = elemData;
    }
	
    public SDOType getSDOType()
	{
		return s_type;
	}

	/**
	 * Converts this presentation rule into a data object.
	 * 
	 * @return The presentation rule as a data object (never <code>null</code>).
	 */
	public DataObject asDataObject(){

		SimpleDataObject dob = new SimpleDataObject(s_type);

		try{
			dob.setAttributeValue(ATTR_CONDITION, m_applicabilityCondition);
			dob.setAttributeValue(ATTR_ELEM_TYPE, new Integer(m_elemType));
			// Only one data attribute is set, chosen by the data's class; null or any other class
			// sets none. Mask and style data are wrapped in one-element arrays, and fromDataObject
			// reads them back from index 0.
			if (m_elemData instanceof String)
				dob.setAttributeValue(ATTR_ELEM_DATA_STR, (String)m_elemData);
			else if (m_elemData instanceof InputMaskData)
			{
				InputMaskData imd = (InputMaskData)m_elemData;
				DataObject[] dd = new DataObject[]{ imd.asDataObject() }; 
				dob.setAttributeValue(ATTR_ELEM_DATA_MASK, dd);
			}
			else if (m_elemData instanceof StyleString)
			{
				StyleString ss = (StyleString)m_elemData;
				DataObject[] dd = new DataObject[]{ ss.asDataObject() }; 
				dob.setAttributeValue(ATTR_ELEM_DATA_STYLE, dd);
			}
		}
		catch(Exception e){}
		// If a setter throws, the attributes after it stay unset, but the object is still
		// returned.
		return dob;
	}

	/**
	 * Each field is read in its own try block, so a bad or missing attribute leaves only that
	 * field at its default.
	 */
	public static PresentationRule fromDataObject(DataObject dob)
	{
		PresentationRule pr = new PresentationRule();

		try{
			pr.m_applicabilityCondition = (String)dob.getAttributeValue(ATTR_CONDITION);
		}
		catch (Exception e) {}

		try{
			// A missing type gives null, so intValue throws and m_elemType stays 0, which is
			// ELEM_TYPE_STYLE.
			pr.m_elemType = ((Integer)dob.getAttributeValue(ATTR_ELEM_TYPE)).intValue();
		}
		catch (Exception e) {}

		try{
			String s = (String)dob.getAttributeValue(ATTR_ELEM_DATA_STR);

			// The string attribute wins, then the mask, then the style; only the first one present
			// and non-empty is taken.
			if (s == null)
			{
				DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_ELEM_DATA_MASK);
				if (d == null || d.length == 0)
				{
					d = (DataObject[])dob.getAttributeValue(ATTR_ELEM_DATA_STYLE);
					if (d != null && d.length > 0)
						pr.m_elemData = StyleString.fromDataObject(d[0]);
				}
				else
					pr.m_elemData = InputMaskData.fromDataObject(d[0]);
			}
			else
				pr.m_elemData = s;
		}
		catch (Exception e) {}

		return pr;
	}

	/**
	 * String data becomes an attribute of the start tag, mask data writes its own attributes into
	 * the start tag, and style data becomes a child element.
	 */
	public String toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(ident + 2, buffer);
		buffer.append("<").append(XMLParser.ELEMENT_TAG);

        if (m_applicabilityCondition != null)
        {
        	buffer.append(" ").append(XMLParser.ATTR_CONDITION);
        	buffer.append("=\"").append(ParserUtils.toXMLString(m_applicabilityCondition)).append("\"");
        }

		buffer.append(" ").append(XMLParser.ATTR_ELEM_TYPE);
		buffer.append("=\"").append(m_elemType).append("\"");

		if (m_elemData instanceof String)
		{
			buffer.append(" ").append(XMLParser.ATTR_ELEM_DATA);
			buffer.append("=\"").append(ParserUtils.toXMLString((String)m_elemData)).append("\"");	
		}
		else if (m_elemData instanceof InputMaskData)
		{
			InputMaskData imd = (InputMaskData)m_elemData;
			imd.toXML(buffer);
		}
		// The start tag is closed only after InputMaskData.toXML has appended to the buffer, so
		// the mask's output lands inside the tag.
		buffer.append(" >\r\n");

		if (m_elemData instanceof StyleString)
		{
			StyleString ss = (StyleString)m_elemData;
			// StyleString.toXML indents its element by ident + 2 itself.
			buffer.append(ss.toXML(ident));
		}
	
		buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");

		return buffer.toString();
	}

	/**
	 * Returns null if parsing fails in any way; otherwise returns the rule that the parser filled
	 * in place.
	 */
	public static PresentationRule fromXML(String xmlDef)
	{
		PresentationRule rule = new PresentationRule();
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        StringReader reader = null;
        XMLParser parser = new XMLParser(rule);

        try
		{
            // do not resolve external entities
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // The nested parser is the SAX content handler, so every SAX event goes straight to
            // its ContentHandler methods.
            xmlReader.setContentHandler(parser);

            reader = new StringReader(xmlDef);
            xmlReader.parse(new InputSource(reader));
        }
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
        }
		finally
		{
			if (reader != null)
				try{reader.close();}catch (Exception e){}
		}

        return rule;

	}

	/**
	 * Makes an empty rule (null condition, type 0, null data) for fromDataObject, fromXML and the
	 * parser to fill.
	 */
	private PresentationRule()
	{
		if (s_type == null)
			initType();
	}

	private void initType(){

		s_type = new SDOType("PresentationRule");

		try{
			s_type.addAttribute(ATTR_ELEM_TYPE, SDOType.INT32);
			s_type.addAttribute(ATTR_CONDITION, SDOType.STRING);
			s_type.addAttribute(ATTR_ELEM_DATA_STR, SDOType.STRING);
			// The InputMaskData and StyleString instances are made only to get their SDO types for
			// the nested data attributes.
			s_type.addAttribute(ATTR_ELEM_DATA_MASK, (new InputMaskData(null)).getSDOType());
			s_type.addAttribute(ATTR_ELEM_DATA_STYLE, new StyleString().getSDOType());
		}
		catch (Exception e) {}
	}

    /**
     * To parse presentation rule from xml
     */
	public static class XMLParser
		extends AbstractXMLParser
		implements ContentHandler
	{
		/** Presentation rule xml element tag name */
		public static final String ELEMENT_TAG = "presentation_rule";

		/** Rule applicability condition attr name */
		private static final String ATTR_CONDITION = "condition";

		/** Rule element type attr name */
		private static final String ATTR_ELEM_TYPE = "type";

		/** Rule data */
		private static final String ATTR_ELEM_DATA = "elem_data";	

		/** Rule data input mask */
		private static final String ATTR_ELEM_DATA_MASK = "input_mask";	

		/** Whether the input mask data is stored unmasked */
		private static final String ATTR_ELEM_DATA_STORE_UNMASKED = "store_unmasked";	

		/** Input mask prompt char */
		private static final String ATTR_ELEM_DATA_PROMPT_CHAR = "prompt_char";	

		public PresentationRule m_rule;

		public XMLParser()
		{
			m_rule = new PresentationRule();
		}

		/**
		 * fromXML passes in the rule it will return, so parsing fills that instance.
		 */
		public XMLParser(PresentationRule rule)
		{
			m_rule = rule;
		}

        @Override
        public int startElement(Attributes attrs) throws SAXException
		{
			// The condition is overwritten even when the attribute is absent, which leaves it
			// null.
			m_rule.m_applicabilityCondition = attrs.getValue(ATTR_CONDITION);

			String value = attrs.getValue(ATTR_ELEM_TYPE);
			try{
				// A missing or non-numeric type makes parseInt throw, and the caught exception
				// leaves the previous type.
				m_rule.m_elemType = Integer.parseInt(value);
			}
			catch (Exception e) {}

			value = attrs.getValue(ATTR_ELEM_DATA);
			if (value != null)
				m_rule.m_elemData = value;

			// The mask is checked after elem_data, so if both attributes are present the
			// InputMaskData replaces the string.
			value = attrs.getValue(ATTR_ELEM_DATA_MASK);
			if (value != null)
			{
				InputMaskData imd = new InputMaskData(value);
				value = attrs.getValue(ATTR_ELEM_DATA_STORE_UNMASKED);
				// Only a case-insensitive "true" turns store_unmasked on; absent or any other
				// value gives false.
				imd.m_storeUnmasked = (value != null && value.equalsIgnoreCase("true")) ? true : false;
				imd.m_promptChar = attrs.getValue(ATTR_ELEM_DATA_PROMPT_CHAR);
				m_rule.m_elemData = imd;
			}

			return IXMLParser.CONTINUE_REQUEST;
		}

        @Override
		protected IXMLParser createSubParser(String localName, Attributes attributes)
		{
			// Only a style_string child gets a sub-parser; every other child tag gets null.
			return localName.equalsIgnoreCase(StyleString.XMLParser.ELEMENT_TAG) ?
				new StyleString.XMLParser() : null;
		}

        @Override
		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}

		@Override
		protected void handleEndChild()
		{
			// When a style_string child ends, its StyleString replaces any element data read from
			// the start tag's attributes.
			if (m_subParser instanceof StyleString.XMLParser)
			{
				StyleString.XMLParser sp = (StyleString.XMLParser)m_subParser;
				m_rule.m_elemData = sp.m_styleStr;
			}
		}

		public void startElement(
			String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
		{
			// Tags are matched by qName, ignoring case: the rule's own tag reads the attributes
			// and any other tag is treated as a child.
			if (qName.equalsIgnoreCase(ELEMENT_TAG))
				startElement(atts);
			else
				startChild(qName, atts);
		}
		public void endDocument() throws SAXException{}
		public void endElement(String arg0, String arg1, String qName) throws SAXException
		{
			// Passes the qName to the endElement(String) handling that this class inherits.
			endElement(qName);
		}
		public void endPrefixMapping(String arg0) throws SAXException{}
		public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException{}
		public void processingInstruction(String arg0, String arg1) throws SAXException{}
		public void setDocumentLocator(Locator arg0){}
		public void skippedEntity(String arg0) throws SAXException{}
		public void startDocument() throws SAXException{}
		public void startPrefixMapping(String arg0, String arg1) throws SAXException{}
	}
}

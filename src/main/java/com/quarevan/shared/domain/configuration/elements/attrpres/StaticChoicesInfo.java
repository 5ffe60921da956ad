/*
 * Holds the fixed choices offered for an attribute, each a choice with an optional value, plus a
 * flag saying whether other entries are allowed. It converts to an openadaptor data object built
 * on two static SDOTypes: the outer type's choices attribute holds an array of entries of the
 * per-choice type. initialiseFromDataObject reads that form back into an existing instance. toXML
 * writes a static_choices element with attribute_choice children, and the nested XMLParser reads
 * that element back. equals compares the flag and the choices in order.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Info for attr that has static choices
 * 
 *
 */

public class StaticChoicesInfo
	implements Serializable
{
	/** Whether the attr can have choices that do not appear in the list */
	public boolean m_othersAllowed;

	/** The choices */
	public Vector<AttributeChoice> m_choices;

	/**
	 * s_choiceType describes one choice entry; s_type's choices attribute holds an array of those
	 * entries.
	 */
	private static SDOType s_type;
	private static SDOType s_choiceType;

	private static final String ATTR_CHOICES = "SC";
	private static final String ATTR_OTHERS_ALLOWED = "OA";
	private static final String ATTR_CHOICE_CHOICE = "CC";
	private static final String ATTR_CHOICE_VALUE = "CV";

	public StaticChoicesInfo()
	{
		super();
		if (s_type == null)
			initType();
	}

	/**
	 * Each string becomes a choice with a null value, and others are allowed by default; for
	 * example, ["a","b"] gives two entries with null values.
	 */
	public StaticChoicesInfo(Vector<String> choices)
	{
		super();

		if (s_type == null)
			initType();

		m_othersAllowed = true;
		m_choices = new Vector<AttributeChoice>(choices.size());

		Iterator iter = choices.iterator();
		while (iter.hasNext())
		{
			String choice = (String)iter.next();
			m_choices.add(new AttributeChoice(choice, null));
		}
	}

	/**
	 * The Vector is new but holds the same AttributeChoice objects as the source, so changing a
	 * shared entry shows in both instances.
	 */
	public StaticChoicesInfo(StaticChoicesInfo source)
	{
		super();

		m_othersAllowed = source.m_othersAllowed;
		m_choices = new Vector<AttributeChoice>(source.m_choices);

		if (s_type == null)
			initType();
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof StaticChoicesInfo))
			return false;

		StaticChoicesInfo that = (StaticChoicesInfo)o;

		if (m_othersAllowed != that.m_othersAllowed)
			return false;

		// Checking the sizes first keeps the loop index within that.m_choices. Order matters:
		// choices [a,b] and [b,a] are not equal.
		if (m_choices.size() != that.m_choices.size())
			return false;

		int sz = m_choices.size();
		for (int i=0; i<sz; i++)
		{
			AttributeChoice thisChoice = m_choices.get(i);
			AttributeChoice thatChoice = that.m_choices.get(i);
			if (!thisChoice.equals(thatChoice))
				return false;
		}

		return true;
	}

	public SDOType getSDOType()
	{
		return s_type;
	}

	public DataObject asDataObject()
	{
		SimpleDataObject dob = new SimpleDataObject(s_type);

		try{
			// If m_choices is null, size() throws after the flag is set, so the data object gets
			// no choices attribute.
			dob.setAttributeValue(ATTR_OTHERS_ALLOWED, new Boolean(m_othersAllowed));

			int sz = m_choices.size();
			DataObject d[] = new DataObject[sz];
			for (int i=0; i<sz; i++)
			{
				AttributeChoice choice = m_choices.get(i);
				d[i] = new SimpleDataObject(s_choiceType);
				d[i].setAttributeValue(ATTR_CHOICE_CHOICE, choice.m_choice);
				d[i].setAttributeValue(ATTR_CHOICE_VALUE, choice.m_value);
			}
			dob.setAttributeValue(ATTR_CHOICES, d);
		}
		catch(Exception e){}

		return dob;
	}

	public void initialiseFromDataObject(DataObject dob)
	{
		try{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OTHERS_ALLOWED);
			// A missing flag reads as false.
			m_othersAllowed = (b == null) ? false : b.booleanValue();
		}
		catch(Exception e){}

		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_CHOICES);
			// A missing or empty array leaves m_choices as it was rather than clearing it.
			if (d != null && d.length > 0)
			{
				m_choices = new Vector<AttributeChoice>(d.length);
				for (int i=0; i<d.length; i++)
				{
					String choice = (String)d[i].getAttributeValue(ATTR_CHOICE_CHOICE);
					String value = (String)d[i].getAttributeValue(ATTR_CHOICE_VALUE);
					m_choices.add(new AttributeChoice(choice, value));
				}
			}
		}
		catch(Exception e){}
	}

	/**
	 * The choices follow the start tag on the same line. A null m_choices writes no choices.
	 */
	public String toXML(int ident, IXMLHelper helper)
	{
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(ident, buffer);
		buffer.append("<").append(XMLParser.ELEMENT_TAG);
		buffer.append(" ").append(XMLParser.ATTR_OTHERS_ALLOWED);
		buffer.append("=\"").append(m_othersAllowed ? "true" : "false").append("\" >");

		Iterator iter = (m_choices == null) ? null : m_choices.iterator();
		while (iter != null && iter.hasNext())
		{
			AttributeChoice ac = (AttributeChoice)iter.next();
			buffer.append("<").append(AttributeChoice.ELEMENT_TAG).append(" ");
			buffer.append(AttributeChoice.ATTR_CHOICE).append("=\"");
			buffer.append(ParserUtils.toXMLString(ac.m_choice)).append("\"");

			// A null value writes no attribute, and the parser's getValue then returns null, so
			// the null survives a round trip.
			if (ac.m_value != null)
			{
				buffer.append(" ").append(AttributeChoice.ATTR_VALUE).append("=\"");
				buffer.append(ParserUtils.toXMLString(ac.m_value)).append("\"");
			}

			buffer.append(" /> \r\n");
		}

		Utils.identLine(ident, buffer);
		buffer.append("</").append(XMLParser.ELEMENT_TAG).append("> \r\n");

		return buffer.toString();
	}

	private void initType()
	{
		s_type = new SDOType("StaticChoicesInfo");
		s_choiceType = new SDOType("StaticChoicesInfo_AttrChoice");

		try{
			// The choice type is filled before s_type refers to it in its choices attribute.
			s_choiceType.addAttribute(ATTR_CHOICE_CHOICE, SDOType.STRING);
			s_choiceType.addAttribute(ATTR_CHOICE_VALUE, SDOType.STRING);
			s_type.addAttribute(ATTR_OTHERS_ALLOWED, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_CHOICES, s_choiceType);
		}
		catch (Exception e) {}
	}

	public static class AttributeChoice
		implements Serializable
	{
		/** AttributeChoice xml element tag name */
		public static final String ELEMENT_TAG = "attribute_choice";

		/** Choice attr name */
		public static final String ATTR_CHOICE = "choice";

		/** Value attr name */
		public static final String ATTR_VALUE = "value";

		public String m_choice;
		public String m_value;	

		public AttributeChoice(String choice, String value)
		{
			m_choice = choice;
			m_value = value;
		}

		public boolean equals(Object o)
		{
			if (!(o instanceof AttributeChoice))
				return false;

			AttributeChoice that = (AttributeChoice)o;

			// String.valueOf lets two null fields compare equal without a separate null check.
			if (String.valueOf(m_choice).equals(String.valueOf(that.m_choice)) && 
				String.valueOf(m_value).equals(String.valueOf(that.m_value)))
				return true;

			return false;
		}
	}

	public static class XMLParser
		extends AbstractXMLParser
	{
		/** Static choices xml element tag name */
		public static final String ELEMENT_TAG = "static_choices";

		/** Others allowed attr name */
		private static final String ATTR_OTHERS_ALLOWED = "others_allowed";

		/** Describes the static choices for this attr*/
		public StaticChoicesInfo m_info = new StaticChoicesInfo();

        /**
         * @see com.quarevan.shared.xml.IXMLParser#startElement(org.xml.sax.Attributes)
         */
        public int startElement(Attributes attrs) throws SAXException{
            String value = attrs.getValue(ATTR_OTHERS_ALLOWED);
            // Only a case-insensitive "true" allows others, so a missing attribute gives false;
            // the list constructor, by contrast, starts with true.
            m_info.m_othersAllowed = (value == null || !value.equalsIgnoreCase("true")) ? false : true;
    		return IXMLParser.CONTINUE_REQUEST;
        }

		protected String getEndElement(){
			return ELEMENT_TAG;
		}

		public int startChild(String qName, Attributes atts) throws SAXException{

			if (qName.equalsIgnoreCase(AttributeChoice.ELEMENT_TAG))
			{
				String choice = atts.getValue(AttributeChoice.ATTR_CHOICE);
				String value = atts.getValue(AttributeChoice.ATTR_VALUE);
				// The list is created at the first choice, so an element with no choices leaves
				// m_choices null, which toXML writes as an element with no children.
				if (m_info.m_choices == null)
					m_info.m_choices = new Vector<AttributeChoice>();
				m_info.m_choices.add(new AttributeChoice(choice, value));
			}
			return IXMLParser.CONTINUE_REQUEST;
		}
	}
}

package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.ImageModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An image of the "Images" container. The name is the icon's file name or path, and is the key
 * of the image in its container. The image file itself is held in the element, in its data object
 * and in its XML.
 */
public class ConfigurationImage extends AbstractConfigurationElement implements IConfigurationElement, IIdSupport
{
	/** The image file */
	private BinaryResource m_image;
	
	/** image identifier */
	private long m_id = -1;
	
	/** SDO type of this image object */
	private static SDOType s_type;
	
	private static final String ATTR_NAME = "Name";
	private static final String ATTR_ID = "ID";
	private static final String ATTR_DESCRIPTION = "Descr";
	private static final String ATTR_LAST_CHANGED = "LC";
	private static final String ATTR_RESOURCE = "Res";
	
	/**
	 * Constructs an image without a name or file
	 */
	public ConfigurationImage()
	{
		super();
		if (s_type == null)
		{
			this.initType();
		}
	}
	
	/**
	 * @param image BinaryResource the image file
	 */
	public void setImageResource(BinaryResource image)
	{
		m_image = image;
	}
	
	/** @see com.quarevan.shared.domain.configuration.IIdSupport#getId() */
	public long getId()
	{
		return m_id;
	}

	/** @see com.quarevan.shared.domain.configuration.IIdSupport#setId(long) */
	public void setId(long id)
	{
		m_id = id;
	}
	
	/**
	 * Creates a clone of this configuration element
	 * 
	 * @return IConfigurationElement as a deep copy of this element, or null if it cannot be read back.
	 */
	public IConfigurationElement deepCopy()
	{
		ConfigurationImage copy = new ConfigurationImage();
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		try {
			copy.initialiseFromDataObject(this.asDataObject(vi), vi);
		}catch (Exception e) {
			return null;
		}
		return copy;
	}
	
	/** @see com.quarevan.shared.domain.configuration.IConfigurationElement#getModelControllerClassName() */
	public String getModelControllerClassName()
	{
		return ImageModelController.class.getName();
	}
	
	/** @see com.quarevan.shared.domain.configuration.IConfigurationSaveable#asDataObject(VersionInfo) */
	public DataObject asDataObject(VersionInfo productVersion)
	{
		DataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
			dob.setAttributeValue(ATTR_NAME, m_name);
			dob.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dob.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
			dob.setAttributeValue(ATTR_ID, new Long(m_id));
			if (m_image == null)
			{
				dob.setAttributeValue(ATTR_RESOURCE, null);
			}
			else
			{
				// The file is held as an array of one element, and only that element is read back.
				dob.setAttributeValue(ATTR_RESOURCE, new DataObject[]{m_image.asDataObject()});
			}
		}catch (Exception e) {}
		
		return dob;
	}

	/** @see com.quarevan.shared.domain.configuration.IConfigurationSaveable#getSDOType() */
	public DOType getSDOType()
	{
		return s_type;
	}

	/** @see com.quarevan.shared.domain.configuration.IConfigurationSaveable#initialiseFromDataObject(DataObject, VersionInfo) */
	public void initialiseFromDataObject(DataObject dob, VersionInfo revisionNumber) throws DataObjectException
	{
		try {
			// The name is the key of the image, so it is the only required attribute.
			m_name = (String)dob.getAttributeValue(ATTR_NAME);
		}catch (InvalidParameterException ipe) {
			throw new DataObjectException("Name is not defined in the data object for image");
		}
		try {
			m_description = (String)dob.getAttributeValue(ATTR_DESCRIPTION);
		}catch (InvalidParameterException ipe) {
			m_description = null;
		}
		try {
			m_lastChanged = (DateTimeHolder)dob.getAttributeValue(ATTR_LAST_CHANGED);
		}catch (InvalidParameterException ipe) {
			m_lastChanged = null;
		}
		try {
			Long id = (Long)dob.getAttributeValue(ATTR_ID);
			m_id = (id == null)?-1:id.longValue();
		}catch (InvalidParameterException ipe) {
			m_id = -1;
		}
		try {
			DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_RESOURCE);
			if (dobs == null || dobs.length == 0)
			{
				m_image = null;
			}
			else
			{
				m_image = new BinaryResource();
				m_image.initialiseFromDataObject(dobs[0]);
			}
		}catch (InvalidParameterException ipe) {
			m_image = null;
		}
	}

	/** @see com.quarevan.shared.domain.configuration.IConfigurationElement#toXML(int, IXMLHelper) */
	public String toXML(int ident, IXMLHelper helper)
	{
		StringBuffer buffer = new StringBuffer();
		
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		if (m_name != null)
		{
			buffer.append(" name=\"");
			buffer.append(ParserUtils.toXMLString(m_name));
			buffer.append("\"");
		}
		buffer.append(" id=\"");
		buffer.append(m_id);
		buffer.append("\"");
		this.addLastChangedToXML(buffer);
		buffer.append("> \r\n");
		this.descriptionToXML(ident+2, helper, buffer);
		if (m_image != null)
		{
			buffer.append(m_image.toXML(ident+2));
			buffer.append("\r\n");
		}
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}
	
	/** Initialize the SDO type instance */
	private void initType()
	{
		s_type = new SDOType("ConfigurationImage");
		try {
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_RESOURCE, (new BinaryResource()).getSDOType());
		}catch (Exception e) {}
	}
	
	// ---    THE PARSER   ---  //
	/** XML parser for this element */
	public static class XMLParser extends AbstractXMLParser
	{
		/** element tag */
		public static final String ELEMENT_TAG = "config_image";
		
		/** Actual image object being parsed */
		public ConfigurationImage m_image = new ConfigurationImage();
		
		/** @see com.quarevan.shared.xml.AbstractXMLParser#startElement(Attributes) */
		public int startElement(Attributes attrs) throws SAXException
		{
			m_image.m_name = attrs.getValue("name");
			// The name is the key of the image in its container.
			if (m_image.m_name == null)
			{
				throw new SAXException("Image name is not specified");
			}
			String s = attrs.getValue("id");
			if (s != null)
			{
				m_image.m_id = Long.parseLong(s);
			}
			s = attrs.getValue("last_changed");
			if (s != null)
			{
				try {
					m_image.m_lastChanged = DateTimeHolder.parseDateTime(s);
				} catch (Exception e) {
					// an unparseable last changed date is ignored
				}
			}
			return IXMLParser.CONTINUE_REQUEST;
		}

		/** @see com.quarevan.shared.xml.AbstractXMLParser#createSubParser(String, Attributes) */
		protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			if (qName.equalsIgnoreCase(BinaryResource.XMLParser.ELEMENT_TAG))
			{
				return new BinaryResource.XMLParser();
			}
			return null;
		}
		
		/** @see com.quarevan.shared.xml.AbstractXMLParser#handleEndChild() */
		protected void handleEndChild()
		{
			if (m_subParser instanceof BinaryResource.XMLParser)
			{
				m_image.m_image = ((BinaryResource.XMLParser)m_subParser).m_br;
			}
		}
		
		/** @see com.quarevan.shared.xml.AbstractXMLParser#getEndElement() */
		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}
		
		/** @see com.quarevan.shared.xml.AbstractXMLParser#handleCharBuffer(String) */
		protected void handleCharBuffer(String qName)
		{
			if (qName.equalsIgnoreCase("element_description"))
			{
				m_image.m_description = m_charBuffer.toString();
			}
		}

		/** @see com.quarevan.shared.xml.AbstractXMLParser#supportsCharBuffer(String) */
		protected boolean supportsCharBuffer(String qName)
		{
			return (qName.equalsIgnoreCase("element_description"));
		}
	}
}

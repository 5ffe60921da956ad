/*
 * Models one section of an entity form: its name, description, id, a layout of attribute cells,
 * and optional tour, badge, scripts, presence condition and image name. The section converts
 * itself to and from an openadaptor data object described by one static type, which is built when
 * the first instance is created. It also writes itself as an XML element, and the nested XMLParser
 * reads that element back. Changes to entity attributes are passed on to the layout. Both the
 * data-object reader and the XML parser refuse a section that has no name or no layout.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BadgeData;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.EntityModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Collection;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Implement a section in the entity form
 */
public class EntityFormSection extends AbstractConfigurationElement implements IConfigurationElement, IIdSupport
{
	public static final String		MAIN_SECTION	= "Main";
	public static final String		MAIN_DESCR		= "Main section of the form";
	private FormSectionLayout		m_layout;
	/**
	 * -1 marks an unset id. Reading a data object also gives -1 when the ID value is missing or
	 * null.
	 */
	private long					m_id			= -1L;
	private String					m_notPresentCondition;
	private String					m_imageName;
	private String					m_elemId;
	private Tour					m_tour;
	private String					m_initScript;
	private String					m_renderScript;
	private BadgeData				m_badge;

	/**
	 * Shared by all instances and built by whichever constructor runs first. asDataObject and
	 * getSDOType depend on it being non-null, and every constructor makes sure of that.
	 */
	private static SDOType			m_type			= null;
	/**
	 * Keys used inside the data object. The XML form uses different attribute and tag names, such
	 * as "name", "id" and "elem_id".
	 */
	private static final String		ATTR_NAME			= "AGName";
	private static final String		ATTR_ID				= "ID";
	private static final String		ATTR_DESCRIPTION	= "AGDescr";
	private static final String		ATTR_LAYOUT			= "Layout";
	private static final String		ATTR_PRESENCE	 	= "PresC";
	private static final String		ATTR_IMAGE 			= "Image";
	private static final String		ATTR_INIT_SCRIPT	= "ISCR";
	private static final String		ATTR_RENDER_SCRIPT	= "RSCR";
	private static final String		ATTR_ELEM_ID		= "EID";
	private static final String		ATTR_TOUR			= "Tour";
	private static final String		ATTR_BADGE			= "BDGE";

	// ---------------------------------------------------
	// old format, used only as a fallback for the layout
	private static final String		ATTR_ATTR_NAMES	 	= "AGAttrNames";
	/**
	 * Key read from each element of the old AGAttrNames array by the private getAttributeNames
	 * helper.
	 */
	private static final String		ATTR_ATTR_NAME	 	= "AGAttrName";
	// ----------------------------------------------------
	
	public EntityFormSection(String name, Collection attrs, String descr, FormSectionLayout.LayoutGroup defGroup)
	{
		m_name = name;
		m_description = descr;
		m_layout = new FormSectionLayout(attrs, true, defGroup);
		// The static type is built only once, however many sections are created.
		if (m_type == null)
		{
			initType();
		}
	}

	/**
	 * Default constructor.
	 */
	public EntityFormSection()
	{
		if (m_type == null)
		{
			initType();
		}
		// Starts with an empty layout so a section made this way still has one. XMLParser nulls it
		// afterwards to detect a missing layout child.
		m_layout = new FormSectionLayout();
	}

	public String toString()
	{
		return getName();
	}

	public long getId()
	{
		return m_id;
	}

	public void setId(long id)
	{
		m_id = id;
	}

	public String getModelControllerClassName()
	{
		return EntityModelController.class.getName();
	}

	public FormSectionLayout getLayout()
	{
		return m_layout;
	}

	public void setLayout(FormSectionLayout layout)
	{
		m_layout = layout;
	}

	public String getElementId()
	{
		return m_elemId;
	}

	public void setElementId(String id)
	{
		m_elemId = id;
	}

	public Tour getTour()
	{
		return m_tour;
	}

	public void setTour(Tour t)
	{
		m_tour = t;
	}
	
	public BadgeData getBadge()
	{
		return m_badge;
	}
	
	public void setBadge(BadgeData bd)
	{
		m_badge = bd;
	}
	
	public String getInitScript()
	{
		return m_initScript;
	}

	public void setInitScript(String script)
	{
		m_initScript = script;
	}

	public String getRenderScript()
	{
		return m_renderScript;
	}

	public void setRenderScript(String script)
	{
		m_renderScript = script;
	}

	public String getNotPresentCondition()
	{
		return m_notPresentCondition;
	}

	public void setNotPresentCondition(String c)
	{
		m_notPresentCondition = c;
	}

	public String getImageName()
	{
		return m_imageName;
	}

	public void setImageName(String name)
	{
		m_imageName = name;
	}

	/**
	 * A section holds no resources of its own, so there is nothing to fetch.
	 */
	public void fetchResources() throws ResourceUnavailableException
	{
	}

	/**
	 * Copies by writing this section to a data object and reading it into a fresh section. Only
	 * what asDataObject stores, and what initialiseFromDataObject reads back, carries over to the
	 * copy.
	 */
	public IConfigurationElement deepCopy()
	{
		EntityFormSection copySection;
		copySection = new EntityFormSection();
		try
		{
			VersionInfo vi = new VersionInfo();
			// The fixed version also reaches the layout check in initialiseFromDataObject, so
			// fixSeparators runs on the copy whenever before70 reports true for this version.
			vi.fromString("0.34");
			// If reading fails, the exception is dropped and the partly filled copy is returned,
			// still holding its default empty layout.
			copySection.initialiseFromDataObject(asDataObject( vi), vi );
		}
		catch (DataObjectException e)
		{
		}
		return copySection;
	}

	public Collection getAttributeNames()
	{
		return m_layout.getAttributeNames();
	}

	public Collection getAttributeCells()
	{
		return m_layout.getAttributeCells();
	}

	public FormSectionLayout.AttributeAndPresentation getAttributeCell(String attrName)
	{
		return m_layout.getAttributeCell(attrName);
	}


	/**
	 * The attribute callbacks below only delegate to the layout, so its cells stay in step with
	 * the entity's attributes. Any boolean result comes from the layout.
	 */
	public void attributeAdded(EntityAttribute attr)
	{
		m_layout.attributeAdded(attr);
	}

	public boolean attributeRemoved(String attrName)
	{
		return m_layout.attributeRemoved(attrName);
	}

	public void attributesRemoved()
	{
		m_layout.attributesRemoved();
	}

	public boolean attributeReplaced(String oldName, String newName)
	{
		return m_layout.attributeReplaced(oldName, newName);
	}

	public org.openadaptor.dataobjects.DOType getSDOType()
	{
		return m_type;
	}

	public DataObject asDataObject( VersionInfo productVersion )
	{
		SimpleDataObject dataObject;

		// Relies on the static type, which any constructor has already built.
		dataObject = new SimpleDataObject(m_type);

		// set the attribute values for the data object
		try
		{
			dataObject.setAttributeValue(ATTR_NAME, m_name);
			dataObject.setAttributeValue(ATTR_DESCRIPTION, m_description);
			// Boxed as Long to match the INT64 declared for ID in initType.
			dataObject.setAttributeValue(ATTR_ID, new Long(m_id));
			dataObject.setAttributeValue(ATTR_ELEM_ID, m_elemId);
			dataObject.setAttributeValue(ATTR_PRESENCE, m_notPresentCondition);
			dataObject.setAttributeValue(ATTR_IMAGE, m_imageName);
			dataObject.setAttributeValue(ATTR_INIT_SCRIPT, m_initScript);
			dataObject.setAttributeValue(ATTR_RENDER_SCRIPT, m_renderScript);

			DataObject lDob = m_layout.asDataObject();
			// Layout, tour and badge are each wrapped in a one-element array, and the reader takes
			// index 0.
			dataObject.setAttributeValue(ATTR_LAYOUT, new DataObject[] {lDob});
			// A missing tour or badge is stored as null, and the reader turns null or an empty
			// array back into null.
			if (m_tour == null)
			{
				dataObject.setAttributeValue(ATTR_TOUR, null);
			} else
			{
				DataObject d = m_tour.asDataObject(productVersion);
				dataObject.setAttributeValue(ATTR_TOUR, new DataObject[] {d});
			}
			if (m_badge == null)
			{
				dataObject.setAttributeValue(ATTR_BADGE, null);
			} else
			{
				DataObject d = m_badge.asDataObject();
				dataObject.setAttributeValue(ATTR_BADGE, new DataObject[] {d});
			}

		} catch (Exception e)
		{
			// unexpected exception
		}

		// Any exception above is swallowed, so the returned object holds only the values set
		// before the failure.
		return dataObject;
	}

	/**
	 * Fills this section from a data object. The name is required: a missing key or a null value
	 * raises DataObjectException. The description keeps its old value when its key is absent. The
	 * optional strings, tour and badge become null, and the id becomes -1.
	 */
	public void initialiseFromDataObject(DataObject dataObject, VersionInfo productVersion) throws DataObjectException
	{
		// get the name of the entity form section set
		try
		{
			m_name = (String) dataObject.getAttributeValue(ATTR_NAME);
			if (m_name == null)
			{
				throw new DataObjectException("Name for entity form section is not defined");
			}

		} catch (InvalidParameterException ipe)
		{
			throw new DataObjectException("Name for entity form section is not defined in the data object");
		}

		// get the description of the entity form section set
		try
		{
			m_description = (String) dataObject.getAttributeValue(ATTR_DESCRIPTION);
		} catch (InvalidParameterException ipe)
		{
			System.err.println("Desription for entity form section is not defined in the data object. Using default value");
		}

		try
		{
			m_notPresentCondition = (String) dataObject.getAttributeValue(ATTR_PRESENCE);
		}
		catch (InvalidParameterException ipe)
		{
			m_notPresentCondition = null;
		}

		try
		{
			m_imageName = (String) dataObject.getAttributeValue(ATTR_IMAGE);
		}
		catch (InvalidParameterException ipe)
		{
			m_imageName = null;
		}


		try
		{
			m_elemId = (String) dataObject.getAttributeValue(ATTR_ELEM_ID);
		} catch (InvalidParameterException ipe)
		{
			m_elemId = null;
		}

		try
		{
			Long l = (Long) dataObject.getAttributeValue(ATTR_ID);
			m_id = l == null ? -1 : l.longValue();
		} catch (InvalidParameterException ipe)
		{
			m_id = -1L;
		}

		try
		{
			DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_LAYOUT);
			// A layout key that is present but null or empty leaves m_layout unchanged. For a
			// section built by the default constructor, that is the empty layout.
			if (d != null && d.length > 0)
			{
				m_layout = FormSectionLayout.fromDataObject(d[0]);
				// Older configurations get their layout separators adjusted by fixSeparators.
				if (productVersion.before70())
				{
					m_layout.fixSeparators();
				}
			}
		} catch (InvalidParameterException ipe)
		{
			// attempt to init layout from deprecated attributes names
			try
			{
				// Reached only when the data object has no Layout key. The layout is rebuilt from
				// the old attribute-name list instead. A missing list, or one that yields no
				// names, ends in DataObjectException.
				Collection attrNames = getAttributeNames((DataObject[]) dataObject.getAttributeValue(ATTR_ATTR_NAMES));

				if (attrNames == null || attrNames.size() == 0)
				{
					throw new DataObjectException("Layout of the form section " + m_name + " is not defined");
				}

				m_layout = new FormSectionLayout(attrNames);

			} catch (InvalidParameterException ipe_2)
			{
				throw new DataObjectException("Layout of the form section " + m_name + " is not defined");
			}
		}
		
		try
		{
			DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_TOUR);
			// For example, an empty array is treated the same as no tour at all.
			if (d == null || d.length == 0) {
				m_tour = null;
			}
			else {
				m_tour = new Tour();
				m_tour.initialiseFromDataObject(d[0], productVersion);
			}
		} catch (InvalidParameterException ipe)
		{	// tour is not a mandatory attribute
			m_tour = null;
		}

		try
		{
			DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_BADGE);
			if (d == null || d.length == 0) {
				m_badge = null;
			}
			else {
				m_badge = new BadgeData();
				m_badge.initialiseFromDataObject(d[0]);
			}
		} catch (InvalidParameterException ipe)
		{	// badge is not a mandatory attribute
			m_badge = null;
		}
		
		// scripts
		try
		{
			m_initScript = (String) dataObject.getAttributeValue(ATTR_INIT_SCRIPT);
		} catch (InvalidParameterException ipe)
		{
			m_initScript = null;
		}

		try
		{
			m_renderScript = (String) dataObject.getAttributeValue(ATTR_RENDER_SCRIPT);
		} catch (InvalidParameterException ipe)
		{
			m_renderScript = null;
		}
		
	}

	/**
	 * Reads the name, description and id the same way as initialiseFromDataObject. It then only
	 * checks that the old AGAttrNames list gives at least one name, and throws if it does not.
	 */
	public void initialiseFromOldDataObject(DataObject dataObject, VersionInfo productVersion) throws DataObjectException
	{
		// get the name of the entity form section set
		try
		{
			m_name = (String) dataObject.getAttributeValue(ATTR_NAME);
			if (m_name == null)
			{
				throw new DataObjectException("Name for entity form section is not defined");
			}

		} catch (InvalidParameterException ipe)
		{
			throw new DataObjectException("Name for entity form section is not defined in the data object");
		}

		// get the description of the entity form section set
		try
		{
			m_description = (String) dataObject.getAttributeValue(ATTR_DESCRIPTION);
		} catch (InvalidParameterException ipe)
		{
			System.err.println("Desription for entity form section is not defined in the data object. Using default value");
		}

		try
		{
			Long l = (Long) dataObject.getAttributeValue(ATTR_ID);
			m_id = l == null ? -1 : l.longValue();
		} catch (InvalidParameterException ipe)
		{
			m_id = -1L;
		}

		Collection attrNames = getAttributeNames((DataObject[]) dataObject.getAttributeValue(ATTR_ATTR_NAMES));

		if (attrNames == null || attrNames.size() == 0)
		{
			throw new DataObjectException("Layout of the form section " + m_name + " is not defined");
		}
	}

	/**
	 * Writes the section as one XML element indented by ident, with child content at ident + 2 and
	 * all strings escaped by ParserUtils.toXMLString. Name and id are always written, while
	 * elem_id, not_present_condition and image_name appear only when non-null. For example, name
	 * "Main", id 3 and nothing else set opens with <form_section_definition name="Main" id="3">.
	 */
	public String toXML(int ident, IXMLHelper helper)
	{
		// Taken from XMLParser so the writer and the parser use the same tag.
		final String ELEMENT_TAG = XMLParser.ELEMENT_TAG;
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(ELEMENT_TAG);
		buffer.append(" name=\"");
		buffer.append( ParserUtils.toXMLString(m_name) );
		buffer.append("\"");
		buffer.append(" id=\"");
		// Written even when it is -1, because the parser calls Long.parseLong on this attribute
		// and fails without it.
		buffer.append(m_id);
		buffer.append("\"");
		if (m_elemId != null)
		{
			buffer.append(" elem_id=\"");
			buffer.append( ParserUtils.toXMLString(m_elemId) );
			buffer.append("\"");
		}
		if (m_notPresentCondition != null) {
			buffer.append(" not_present_condition=\"");
			buffer.append( ParserUtils.toXMLString(m_notPresentCondition) );
			buffer.append("\"");
		}
		if (m_imageName != null) {
			buffer.append(" image_name=\"");
			buffer.append( ParserUtils.toXMLString(m_imageName) );
			buffer.append("\"");
		}
		buffer.append("> \r\n");
		descriptionToXML(ident + 2, helper, buffer);

		// layout
		if (m_layout != null)
		{
			buffer.append(m_layout.toXML(ident + 2, helper));
			buffer.append("\r\n");
		}

		// tour, if present
		if (m_tour != null)
		{
			buffer.append(m_tour.toXML(ident + 2));
			buffer.append("\r\n");
		}
		
		// badge, if present
		if (m_badge != null)
		{
			buffer.append(m_badge.toXML(ident + 2, helper));
			buffer.append("\r\n");
		}

		// scripts, if present
		if (m_initScript != null)
		{
			// These tag names match the ones XMLParser accepts as character data.
			buffer.append("<init_script>");
			buffer.append( ParserUtils.toXMLString(m_initScript) );
			buffer.append("</init_script> \r\n");
		}
		if (m_renderScript != null)
		{
			buffer.append("<render_script>");
			buffer.append( ParserUtils.toXMLString(m_renderScript) );
			buffer.append("</render_script> \r\n");
		}

		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(ELEMENT_TAG);
		buffer.append(">");

		return buffer.toString();
	}

	/**
	 * Collects the AGAttrName value of each element. A null or empty array gives an empty Vector,
	 * and elements that throw or hold null are skipped. For example, three elements where one name
	 * is null give two names.
	 */
	private static Vector getAttributeNames(DataObject[] aDobs)
	{
		Vector results = new Vector();

		if (aDobs == null || aDobs.length <= 0)
			return results;

		for (int i = 0; i < aDobs.length; i++)
		{
			try
			{
				String attrName = (String) aDobs[i].getAttributeValue(ATTR_ATTR_NAME);

				if (attrName != null)
				{
					results.add(attrName);
				}

			} catch (Exception e)
			{
			}
		}

		return results;
	}

	/**
	 * Declares the keys and their types. The types of the nested layout, tour and badge come from
	 * fresh instances. Any exception is swallowed, which leaves the type partly built.
	 */
	private void initType()
	{
		m_type = new SDOType("EntityFormSection");

		try
		{
			m_type.addAttribute(ATTR_NAME, SDOType.STRING);
			m_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			m_type.addAttribute(ATTR_PRESENCE, SDOType.STRING);
			m_type.addAttribute(ATTR_IMAGE, SDOType.STRING);
			m_type.addAttribute(ATTR_ELEM_ID, SDOType.STRING);
			m_type.addAttribute(ATTR_LAYOUT, new FormSectionLayout().getSDOType());
			m_type.addAttribute(ATTR_TOUR, new Tour().getSDOType());
			m_type.addAttribute(ATTR_ID, SDOType.INT64);
			m_type.addAttribute(ATTR_INIT_SCRIPT, SDOType.STRING);
			m_type.addAttribute(ATTR_RENDER_SCRIPT, SDOType.STRING);
			m_type.addAttribute(ATTR_BADGE, new BadgeData().getSDOType());
			
		} catch (Exception e)
		{
			// unexptected exception
		}
	}

	/**
	 * Parser for the data in IXML format
	 */
	static public class XMLParser extends AbstractXMLParser
	{
		static public final String	ELEMENT_TAG	= "form_section_definition";
		/**
		 * The section being filled. Callers read it once parsing has ended.
		 */
		public EntityFormSection	m_efs;

		public XMLParser()
		{
			m_efs = new EntityFormSection();
			// Nulled so that handleEndElement can tell whether a section_layout child set a
			// layout.
			m_efs.m_layout = null;
		}

		public int startElement(Attributes attrs) throws SAXException
		{
			m_efs.m_name = attrs.getValue("name");
			if (m_efs.m_name == null)
				throw new SAXException("NO name specified for the form section");
			// A missing or non-numeric id attribute makes parseLong throw NumberFormatException.
			m_efs.m_id = Long.parseLong(attrs.getValue("id"));
			m_efs.m_notPresentCondition = attrs.getValue("not_present_condition");
			m_efs.m_imageName = attrs.getValue("image_name");
			m_efs.m_elemId = attrs.getValue("elem_id");
			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * Picks a sub-parser for the layout, tour and badge children. Any other tag gets null.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			if (qName.equalsIgnoreCase("section_layout"))
				return new FormSectionLayout.XMLParser();
			if (qName.equalsIgnoreCase("tour"))
				return new Tour.XMLParser();
			if (qName.equalsIgnoreCase("badge_data"))
				return new BadgeData.XMLParser();
			return null;
		}

		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}

		/**
		 * Handles only the three tags that supportsCharBuffer accepts. The buffered text is stored
		 * exactly as collected.
		 */
		protected void handleCharBuffer(String qName)
		{
			if (qName.equalsIgnoreCase("element_description"))
				m_efs.m_description = m_charBuffer.toString();
			else if (qName.equalsIgnoreCase("init_script"))
				m_efs.m_initScript = m_charBuffer.toString();
			else if (qName.equalsIgnoreCase("render_script"))
				m_efs.m_renderScript = m_charBuffer.toString();
		}

		/**
		 * Moves the finished sub-parser's result into the section, matched by the sub-parser's
		 * class.
		 */
		protected void handleEndChild()
		{
			if (m_subParser instanceof FormSectionLayout.XMLParser)
			{
				m_efs.m_layout = ((FormSectionLayout.XMLParser) m_subParser).m_layout;
			} 
			else if (m_subParser instanceof Tour.XMLParser)
			{
				m_efs.m_tour = ((Tour.XMLParser) m_subParser).m_tour;
			}
			else if (m_subParser instanceof BadgeData.XMLParser)
			{
				m_efs.m_badge = ((BadgeData.XMLParser) m_subParser).m_bd;
			}
				
		}

		protected boolean supportsCharBuffer(String qName)
		{
			if (qName.equalsIgnoreCase("element_description") || qName.equalsIgnoreCase("init_script")
					|| qName.equalsIgnoreCase("render_script"))
				return true;

			return false;
		}

		/**
		 * Runs when the section element closes. A section with no section_layout child is rejected
		 * here.
		 */
		protected void handleEndElement() throws Exception
		{
			if (m_efs.m_layout == null)
			{
				throw new SAXException("No layout specified for form section " + m_efs.m_name);
			}
		}
	}

}

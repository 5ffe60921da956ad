/*
 * Holds one service definition: its name, description, parameter entity names, reply and
 * entity-reply names, nested entity names, URL, return attribute name, discovered flag and REST
 * settings. It moves these values between several forms: the static factory copies them from a
 * ServiceDescription, asDataObject and initialiseFromDataObject map them to and from an SDO data
 * object (deepCopy chains the two), toXML writes them as markup, and the nested XMLParser reads
 * that markup back into a fresh instance. The static SDO types used by the data object methods are
 * built once, by the first constructor call, and are then shared by every instance.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.RESTServiceDescription;
import com.quarevan.shared.data.ServiceDescription;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.EntityModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Service that can be invoked on entity server.
 *
 */
public class EntityServiceDefinitionImpl  extends AbstractConfigurationElement
        implements IEntityServiceDefinition {
	
	/**
	 * Attribute names of the SDO type built in initType; asDataObject and initialiseFromDataObject
	 * must use the same key for each field, so renaming one changes the data object layout on both
	 * sides.
	 */
	private static final String ATTR_NAME = "Name";
	private static final String ATTR_DESCRIPTION = "Description";
	private static final String ATTR_PARAMETERS = "Parameters";
    /**
     * The only attribute of the small element type s_paramType, reused for both parameter names
     * and nested entity names.
     */
    private static final String ATTR_PARAM_STRING = "Param";
	private static final String ATTR_REPLY = "Reply";
	private static final String ATTR_ENT_REPLY = "EReply"; 
	private static final String ATTR_DISCOVERED = "Discovered";
	private static final String ATTR_NESTED_TYPES = "OT";
	private static final String ATTR_URL = "URL";
	private static final String ATTR_RETURN_ATTR_NAME = "RTN";
	private static final String ATTR_REST = "REST";

	/**
	 * Entity names as Strings, since asDataObject and toXML cast each element to String; the
	 * constructor and setParameterTypes keep it non-null, but the XML parser can set it to null.
	 */
	private Collection m_paramTypes;
	private String m_reply;
	private String m_entityReply;
	private boolean m_wasDiscovered;
	/**
	 * May be null: setNestedEntityNames stores its argument as given and initialiseFromDataObject
	 * uses null for an empty list.
	 */
	private Collection m_nestedTypes;
	private String m_url;
	private String m_returnAttrName;
    private RESTServiceDescription m_restDescr;
	
    /**
     * Shared by every instance and filled lazily; asDataObject builds on these types, so they must
     * exist before the first conversion.
     */
    private static transient SDOType s_type = null;
    private static transient SDOType s_paramType = null;
    
    
    /**
     * Empty constructor. Only for deserialisation.
     *
     */
    public EntityServiceDefinitionImpl() {
        // The first constructor call builds the shared types, so any instance, including the
        // deepCopy target and the parser's instance, can convert to data objects.
        if (s_type == null)
            initType();
        
        // Starts empty rather than null, so getAllEntityNames and asDataObject see an empty list.
        m_paramTypes = new Vector();
    }
    public DOType getSDOType() {
        return s_type;
    }
    
    public Collection getParameterTypes() {
        return m_paramTypes;
    }
    
    public void setParameterTypes(Collection parameters) {
        // Null becomes an empty Vector; a non-null collection is stored as given, not copied, so
        // later changes by the caller show here.
        if (parameters == null)
            m_paramTypes = new Vector();
        else
            m_paramTypes = parameters;
    }
    public String getServiceReplyName() {
        return m_reply;
    }
    public void setServiceReplyName(String reply) {
        m_reply = reply;
    }
    
    public Collection getNestedEntityNames() {
        return m_nestedTypes;
    }
    
    public void setNestedEntityNames(Collection names) {
        m_nestedTypes = names;
    }
    
    public String getEntityReplyName() {
        return m_entityReply;
    }
    public void setEntityReplyName(String name) {
        m_entityReply = name;
    }
    
    /**
     * Gets the name of the class that should be used as model controller
     * for the entities this service operates on.
     * @return fully-qualified class name
     */
    public String getModelControllerClassName() {
        // The same controller class name is returned whatever the service's state.
        return EntityModelController.class.getName();
    }
    /**
     * Gets a value indicating whether this entity service was discovered (not entered manually)
     * @return value
     */
    public boolean wasDiscovered() {
        return m_wasDiscovered;
    }
    /**
     * Sets a value indicating whether this entity service was discovered (not entered manually)
     * @param value - as above
     */
    public void setWasDiscovered(boolean value) {
        m_wasDiscovered = value;
    }
    
    /**
     * Gets the URL of the service
     * @return URL string
     */
    public String getURL(){
        return m_url;
    }
    
    /**
     * Gets the name of the response attribute which contains
     * the result of the request.
     * @return attribute name
     */
    public String getReturnAttrName(){
        return m_returnAttrName;
    }
  
    public RESTServiceDescription getRESTSettings() {
        return m_restDescr;
    }
    
    /**
     * Sets REST-specific settings
     * @param rd - REST settings
     */
    public void setRESTSettings(RESTServiceDescription rd) {
        m_restDescr = rd;
    }
    
    /**
     * Creates service definition from service description
     * @param descr
     * @return the new service definition
     */
    public static IEntityServiceDefinition fromServiceDescription(ServiceDescription descr) {
        // Only the names of the described entity definitions are kept, not the definitions
        // themselves.
        EntityServiceDefinitionImpl service = new EntityServiceDefinitionImpl();
		service.setName(descr.getServiceName());
		service.setDescription(descr.getDescription());
		// Locate params
		IEntityDefinition params [] = descr.getServiceParams();
		// Example: parameter definitions named A and B give the vector [A, B]; a null array goes
		// through setParameterTypes(null) and yields an empty Vector.
		if ( params != null) {
		    Vector paramTypes = new Vector(params.length);
		    for (int j = 0; j < params.length; j++) {   
		        paramTypes.add(params[j].getName());
			}
			service.setParameterTypes(paramTypes);
        }   else {
            // Service may have parameters but not defined
            service.setParameterTypes(null);
        }		
		
		IEntityDefinition nested[] = descr.getNestedEntities();
		// A null or empty nested array leaves m_nestedTypes at its constructor value, null.
		if (nested != null && nested.length > 0) {
		    service.m_nestedTypes = new Vector(nested.length);
		    for (int i = 0; i < nested.length; i++) {
                service.m_nestedTypes.add(nested[i].getName());
            }
		}
		IEntityDefinition entReply = descr.getEntityReply();
		if (entReply != null) {
		    service.m_entityReply = entReply.getName();
		}
		service.m_url = descr.getURL();
		service.m_returnAttrName = descr.getReturnAttrName();
		// Locate reply
		INotificationDefinition reply = descr.getServiceReply();
		// Without a notification reply the reply name is explicitly null.
		if (reply != null )
		    service.setServiceReplyName(reply.getName());
        else
            service.setServiceReplyName(null);
        
        // Discovered flag and REST settings are copied straight from the description; the settings
        // object is shared, not copied.
        service.m_wasDiscovered = descr.wasDiscovered();
        service.m_restDescr = descr.getRestSettings();
        return service; 
    }

    /**
     * Copies by a round trip through the data object form at version "0.34", so every field,
     * including the REST settings, is rebuilt rather than shared. If initialisation throws, for
     * instance because m_name is null, the exception is ignored and the copy keeps whatever fields
     * were set before the throw.
     */
    public IConfigurationElement deepCopy() {
        
        EntityServiceDefinitionImpl copy = new EntityServiceDefinitionImpl();
        
		try {
            VersionInfo vi = new VersionInfo();
            vi.fromString("0.34");
            copy.initialiseFromDataObject(asDataObject(vi), vi);
		} 
        catch (DataObjectException e) {}
		
        return copy;
    }

    public DataObject asDataObject(VersionInfo productVersion) {
        // Built on the shared s_type, so every key set below must be one initType declared.
        SimpleDataObject dataObject = new SimpleDataObject(s_type);
		
		try {
        	dataObject.setAttributeValue(ATTR_NAME, m_name);
			dataObject.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dataObject.setAttributeValue(ATTR_REPLY, m_reply);
			dataObject.setAttributeValue(ATTR_ENT_REPLY, m_entityReply);
			// The flag is stored wrapped as a Boolean object, matching the BOOLEAN attribute and
			// the cast on the read side.
			dataObject.setAttributeValue(ATTR_DISCOVERED, new Boolean(m_wasDiscovered)); 
			dataObject.setAttributeValue(ATTR_URL, m_url);
			dataObject.setAttributeValue(ATTR_RETURN_ATTR_NAME, m_returnAttrName);
			// Each name becomes its own element data object. Example: [A, B] gives two elements
			// with Param "A" and Param "B"; a null or empty list is written as null and reads back
			// as an empty Vector.
			if (m_paramTypes != null   && m_paramTypes.size() != 0) {
				DataObject dobs[] = new DataObject[m_paramTypes.size()];
				int i = 0;
				
				for (Iterator iter = m_paramTypes.iterator(); iter.hasNext();) {
					String param = (String)iter.next();
					dobs[i] = new SimpleDataObject(s_paramType);
					// The post-increment moves the index on only after the element's value is set.
					dobs[i++].setAttributeValue(ATTR_PARAM_STRING, param);
				}
				dataObject.setAttributeValue(ATTR_PARAMETERS, dobs);
			}
			else
				dataObject.setAttributeValue(ATTR_PARAMETERS, null);
			
			// Same layout as the parameters; a null or empty list is written as null and reads
			// back as null here, not as an empty list.
			if (m_nestedTypes != null   && m_nestedTypes.size() != 0) {
				DataObject dobs[] = new DataObject[m_nestedTypes.size()];
				int i = 0;
				
				for (Iterator iter = m_nestedTypes.iterator(); iter.hasNext();) {
					String param = (String)iter.next();
					dobs[i] = new SimpleDataObject(s_paramType);
					dobs[i++].setAttributeValue(ATTR_PARAM_STRING, param);
				}
				dataObject.setAttributeValue(ATTR_NESTED_TYPES, dobs);
			}
			else
				dataObject.setAttributeValue(ATTR_NESTED_TYPES, null);
			
			// The REST settings go in a one-element array because initialiseFromDataObject reads
			// only rDobs[0].
			if (m_restDescr == null)
			    dataObject.setAttributeValue(ATTR_REST, null);
			else {
			    DataObject d[] = {m_restDescr.asDataObject()};
			    dataObject.setAttributeValue(ATTR_REST, d);
			}
			
        }
		catch(InvalidParameterException e) {}
        
        return dataObject;
    }

    public void initialiseFromDataObject(DataObject dob,
                                    VersionInfo productVersion) 
			throws DataObjectException  {
        // The name is the one mandatory attribute: a missing or null value throws, while the other
        // attributes fall back to defaults.
        try {
            m_name = (String)dob.getAttributeValue(ATTR_NAME); 
            if (m_name == null)
                throw new DataObjectException("Name is not defined for service in data object");
        }
        catch (InvalidParameterException ipe) {
            throw new DataObjectException("Name attribute is not defined in data object for service");
        }
        try {
            m_description = (String)dob.getAttributeValue(ATTR_DESCRIPTION);
        }
        catch (InvalidParameterException ipe) {
            System.err.println("Description attribute is not defined in data object for service. Using default value.");
        }
		// A missing or null flag counts as discovered (true), unlike the XML parser, which leaves
		// it false unless the attribute says "true".
		try {
		    Boolean b = (Boolean)dob.getAttributeValue(ATTR_DISCOVERED);
		    m_wasDiscovered = b == null?true:b.booleanValue();
		}
		catch(InvalidParameterException ipe) {
		    m_wasDiscovered = true;
		}
		// When description or reply is missing, only a message is printed and the field keeps its
		// previous value; the attributes that follow are reset to null instead.
		try {
            m_reply = (String)dob.getAttributeValue(ATTR_REPLY);
        }
        catch (InvalidParameterException ipe) {
            System.err.println("Reply attribute is not defined in data object for service. Using default value.");
        }
		try {
		    m_entityReply = (String)dob.getAttributeValue(ATTR_ENT_REPLY);            
        }
        catch (InvalidParameterException ipe) {
            m_entityReply = null;
        }
		try {
            m_url = (String)dob.getAttributeValue(ATTR_URL);            
        }
        catch (InvalidParameterException ipe) {
            m_url = null;
        }
		try {
            m_returnAttrName = (String)dob.getAttributeValue(ATTR_RETURN_ATTR_NAME);            
        }
        catch (InvalidParameterException ipe) {
            m_returnAttrName = null;
        }
		
        // Parameters end up non-null, an empty Vector when absent, but an invalid attribute
        // throws, leaving the fields read above already set.
        try {
            DataObject[] pDobs = (DataObject[])dob.getAttributeValue(ATTR_PARAMETERS);
            if (pDobs != null && pDobs.length != 0) {
				m_paramTypes = new Vector(pDobs.length);
				for (int i = 0; i < pDobs.length; i++) {
					m_paramTypes.add(pDobs[i].getAttributeValue(ATTR_PARAM_STRING));
				}
            }
            else
                m_paramTypes = new Vector();
        }
        catch (InvalidParameterException ipe) {
            throw new DataObjectException("Invalid format of process parameters in data object");
        }
		
		// Unlike the parameters, empty or invalid nested names give null.
		try {
            DataObject[] pDobs = (DataObject[])dob.getAttributeValue(ATTR_NESTED_TYPES);
            if (pDobs != null && pDobs.length != 0) {
				m_nestedTypes = new Vector(pDobs.length);
				for (int i = 0; i < pDobs.length; i++) {
					m_nestedTypes.add(pDobs[i].getAttributeValue(ATTR_PARAM_STRING));
				}
            }
            else
                m_nestedTypes = null;
        }
        catch (InvalidParameterException ipe) {
            m_nestedTypes = null;
        }
        
        // The REST settings are rebuilt from the first array element only, as a new
        // RESTServiceDescription.
        try {
            DataObject[] rDobs = (DataObject[])dob.getAttributeValue(ATTR_REST);
            if (rDobs != null && rDobs.length != 0) {
                m_restDescr = new RESTServiceDescription();
                m_restDescr.initialiseFromDataObject(rDobs[0]);
            }
            else
                m_restDescr = null;
        }
        catch (InvalidParameterException ipe) {
            m_restDescr = null;
        }
    }
    /**
     * Generates the XML representation of this element
	 * @param ident - for pretty print
	 * @param helper - provides access to XML parsing services.
     * @return XML of this element as String
     */
    public String toXML(int ident, IXMLHelper helper) {
        // Writes one element whose optional attributes appear only for non-null values. Example:
        // name "S", reply "R", not discovered gives a start tag with name="S" reply_name="R", then
        // description, parameter and nested children indented two more places.
        StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(" ");
		buffer.append("name");
		buffer.append("=\"");
        buffer.append(ParserUtils.toXMLString(m_name));
		buffer.append("\"");
		// A false flag is left out, which the parser reads back as its default, false.
		if (m_wasDiscovered) {
			buffer.append(" ");
			buffer.append("was_discovered");
			buffer.append("=\"true\"");
		}
		if (m_reply != null) {
			buffer.append(" ");
			buffer.append("reply_name");
			buffer.append("=\"");
			buffer.append(ParserUtils.toXMLString(m_reply));
			buffer.append("\"");
		}
		if (m_entityReply != null) {
            buffer.append(" ");
            buffer.append("entity_reply_name");
            buffer.append("=\"");
            buffer.append(ParserUtils.toXMLString(m_entityReply));
            buffer.append("\"");
        }
        if (m_url != null) {
            buffer.append(" ");
            buffer.append("url");
            buffer.append("=\"");
            buffer.append(ParserUtils.toXMLString(m_url));
            buffer.append("\"");
        }
        if (m_returnAttrName != null) {
            buffer.append(" ");
            buffer.append("ret_attr_name");
            buffer.append("=\"");
            buffer.append(ParserUtils.toXMLString(m_returnAttrName));
            buffer.append("\"");
        }
        // Closes the start tag; the children below are indented by ident+2.
        buffer.append("> ");
		buffer.append("\r\n");
        // The description is written by the inherited helper, at the same child indent as the
        // parameter lines.
        descriptionToXML(ident+2, helper, buffer);
        if (m_paramTypes != null) {
            for (Iterator iter = m_paramTypes.iterator(); iter.hasNext();) {
                String param = (String)iter.next();
                Utils.identLine(ident+2, buffer);
                buffer.append("<parameter_type>" + ParserUtils.toXMLString(param) + "</parameter_type>");
                buffer.append("\r\n");
            }
        }
		if (m_nestedTypes != null) {
            for (Iterator iter = m_nestedTypes.iterator(); iter.hasNext();) {
                String param = (String)iter.next();
                Utils.identLine(ident+2, buffer);
                buffer.append("<nested_type>" + ParserUtils.toXMLString(param) + "</nested_type>");
                buffer.append("\r\n");
            }
		}
        // The REST settings write their own markup and receive ident unchanged.
        if (m_restDescr != null) {
            buffer.append( m_restDescr.toXML(ident) );
        }
		// The closing tag lines up with the start tag, and no line break is added after it.
		Utils.identLine(ident, buffer);
		buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
        return buffer.toString();
    }

    /**
     * Gets all entity definition names from the service definition represented
	 * by names of entities
	 * Content (parameters, reply and nested entities) 
     * @param sdef - the definition to extract the names from
     * @return vector of strings or empty vector
     */
    public static Vector getAllEntityNames(IEntityServiceDefinition sdef) {
        // Collects names in a fixed order, parameters, then nested, then the entity reply, keeping
        // duplicates. Example: parameters [A], nested [B] and entity reply A give [A, B, A].
        Vector entityNames = new Vector();
        Collection paramNames = sdef.getParameterTypes();
        if (paramNames != null)
            entityNames.addAll(paramNames);
        Collection otherNames = sdef.getNestedEntityNames();
        if (otherNames != null)
            entityNames.addAll(otherNames);
        String replyEnt = sdef.getEntityReplyName();
        if (replyEnt != null)
            entityNames.add(replyEnt);
        return entityNames;
    }
    
    /**
     * Initialises the SDO types shared by all service definitions.
     */
    private void initType() {
        // Both types are created again on each call and then assigned attributes; duplicate or
        // invalid attribute errors are ignored.
        s_type = new SDOType("EntityServiceDefinitionImpl");
        s_paramType = new SDOType("EntityServiceParamType");
        try {
        	s_paramType.addAttribute(ATTR_PARAM_STRING, SDOType.STRING);
        	
            s_type.addAttribute(ATTR_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
            
            // Parameters and nested names share s_paramType, which is why both lists are written
            // with the same Param key.
            s_type.addAttribute(ATTR_PARAMETERS, s_paramType);
            
			s_type.addAttribute(ATTR_REPLY, SDOType.STRING);
            s_type.addAttribute(ATTR_ENT_REPLY, SDOType.STRING);
            s_type.addAttribute(ATTR_URL, SDOType.STRING);
            s_type.addAttribute(ATTR_RETURN_ATTR_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_DISCOVERED, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_NESTED_TYPES, s_paramType);
            // A throwaway RESTServiceDescription supplies the nested REST type.
            s_type.addAttribute(ATTR_REST, new RESTServiceDescription().getSDOType());
            
        }
        catch(DuplicateAttributeException e) {}
        catch(InvalidParameterException e) {}
        
    }
    
    /**
     * Class for parsing XML that represents this element.
     */
    public static class XMLParser extends AbstractXMLParser {

        /**
         * Used both by toXML to write the tag and by getEndElement to recognise its end, so
         * written and parsed markup agree.
         */
        public static final String ELEMENT_TAG   = "object_service_definition";
        /**
         * The parser fills this instance directly through its private fields, bypassing the
         * setters.
         */
        public EntityServiceDefinitionImpl m_service = new EntityServiceDefinitionImpl();
        
        /**
         * Names gathered from child elements until the element ends; each stays null when no
         * matching child appears.
         */
        public transient Vector m_paramTypes;
        public transient Vector m_otherTypes;
        
        public int startElement(Attributes attrs) throws SAXException {
            
            // SAX getValue returns null for an absent attribute, so missing optional attributes
            // leave their fields null.
            m_service.m_name = attrs.getValue("name");
            String s = attrs.getValue("was_discovered");
			// Only a case-insensitive "true" sets the flag; any other value keeps false.
			if (s != null && s.equalsIgnoreCase("true")) 
			    m_service.m_wasDiscovered = true;
            m_service.m_reply = attrs.getValue("reply_name");
            m_service.m_entityReply = attrs.getValue("entity_reply_name");
            m_service.m_url = attrs.getValue("url");
            m_service.m_returnAttrName = attrs.getValue("ret_attr_name");
            
            return IXMLParser.CONTINUE_REQUEST;
        }

        /*
         * @see com.quarevan.shared.xml.AbstractXMLParser#getEndElement()
         */
        protected String getEndElement() {
            return ELEMENT_TAG;
        }

        /*
         * @see com.quarevan.shared.xml.AbstractXMLParser#handleCharBuffer(java.lang.String)
         */
        protected void handleCharBuffer(String qName) {
            
			// The buffered text is routed by child tag name; parameter and nested names are
			// appended in document order.
			if (qName.equalsIgnoreCase("element_description"))
				m_service.m_description = m_charBuffer.toString(); 
			else if (qName.equalsIgnoreCase("parameter_type")) {
                if (m_paramTypes == null)
                    m_paramTypes = new Vector();
                m_paramTypes.add(m_charBuffer.toString());
            }
			else if (qName.equalsIgnoreCase("nested_type")) {
                if (m_otherTypes == null)
                    m_otherTypes = new Vector();
                m_otherTypes.add(m_charBuffer.toString());
            }
        }

        /*
         * @see com.quarevan.shared.xml.AbstractXMLParser#handleEndElement()
         */
        protected void handleEndElement() {
            // Copied only when the element ends, so a service with no parameter_type children gets
            // a null parameter list, not an empty one.
            m_service.m_paramTypes = m_paramTypes;
			m_service.m_nestedTypes = m_otherTypes;
        }
        /*
         * @see com.quarevan.shared.xml.AbstractXMLParser#supportsCharBuffer(java.lang.String)
         */
        protected boolean supportsCharBuffer(String qName) {
            // Must list the same tag names handleCharBuffer handles, so text is buffered only for
            // those children.
            return 	qName.equalsIgnoreCase("element_description") || 
						qName.equalsIgnoreCase("parameter_type") ||
						qName.equalsIgnoreCase("nested_type");
        }
        
        /*
         * @see com.quarevan.shared.xml.AbstractXMLParser#createSubParser(java.lang.String, org.xml.sax.Attributes)
         */
        protected IXMLParser createSubParser(String qName, Attributes attrs) {
            // Only rest_settings is handed to a sub-parser; any other child tag gets none.
            if (qName.equalsIgnoreCase("rest_settings")) {
                return new RESTServiceDescription.XMLParser();
            }
            return null;
        }
        /*
         * @see com.quarevan.shared.xml.AbstractXMLParser#handleEndChild()
         */
        protected void handleEndChild() {
            // After a child finishes, only a REST sub-parser's result is kept, as this service's
            // REST settings.
            if (m_subParser instanceof RESTServiceDescription.XMLParser)
                m_service.m_restDescr = ((RESTServiceDescription.XMLParser)m_subParser).m_descr;
        }
    }
}

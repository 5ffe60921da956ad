/*
 * Holds one service definition (name, description, category, last-change time, numeric id,
 * implementing process, reply name, reply/SOAP/REST/OAuth flags and optional REST properties) and
 * moves it between three forms. asDataObject and initialiseFromDataObject map it to and from an
 * openadaptor SimpleDataObject. The schema for that object lives in static SDOTypes that the first
 * constructor call builds and every instance shares. deepCopy chains those two calls. toXML writes
 * a service_definition element, and the nested XMLParser fills a fresh instance from that
 * element's attributes, its element_description text and its REST mapping children.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.ServiceModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Implementation of the IServiceDefinition interface.
 */

public class ServiceDefinitionImpl extends AbstractConfigurationElement
		implements
			IServiceDefinition,
			IServiceParameter {

	/**
	 * Attribute names of the DataObject schema built by initType; asDataObject and
	 * initialiseFromDataObject must agree on them, while the XML form uses its own names written
	 * by toXML and read by XMLParser.
	 */
	private static final String ATTR_NAME = "Name";
	private static final String ATTR_DESCRIPTION = "Description";
	private static final String ATTR_CATEGORY = "Category";
	private static final String ATTR_LAST_CHANGED = "LCD";
	private static final String ATTR_REPLY = "Reply";
	private static final String ATTR_PROCESS = "Process";
	private static final String ATTR_MULTIPLE = "MT";
	private static final String ATTR_SOAP = "SOAP";
	private static final String ATTR_REST = "REST";
	private static final String ATTR_OAUTH = "OAuth";
	private static final String ATTR_REST_PROPS = "RP";
	private static final String ATTR_REST_RESP_TYPE = "RRT";
	private static final String ATTR_REST_MAPPING = "RUM";
	private static final String ATTR_REST_NAME_MAPPING = "RNM";
	private static final String ATTR_REST_NAME_MAPPING_KEY = "RNMK";
	private static final String ATTR_REST_NAME_MAPPING_VALUE = "RNMV";
	private static final String ATTR_REST_DEFAULT_UNDEFINED = "RDU";
	private static final String ATTR_REST_ENCODING_MAPPING = "RUNM";
	private static final String ATTR_REST_ENCODING_MAPPING_KEY = "RUMK";
	private static final String ATTR_REST_ENCODING_MAPPING_VALUE = "RUMV";
	/**
	 * ATTR_REST_ENCODING_OPTION and ATTR_REST_ENCODING_STR make up one encoding-option record,
	 * nested singly under ATTR_REST_DEFAULT_UNDEFINED and under each
	 * ATTR_REST_ENCODING_MAPPING_VALUE.
	 */
	private static final String ATTR_REST_ENCODING_OPTION = "RUO";
	private static final String ATTR_REST_ENCODING_STR = "RUS";
	private static final String ATTR_ID = "ID";
	

	private String m_reply;
	private String m_process;
	/**
	 * Only written to XML alongside a reply: toXML emits multiple_reply_allowed only when m_reply
	 * is set.
	 */
	private boolean m_multipleReplyAllowed;
	/**
	 * SOAP starts on and REST and OAuth start off; both readers fall back to these same values
	 * when the setting is absent.
	 */
	private boolean m_supportsSOAP = true;
	private boolean m_supportsREST = false;
	private boolean m_oauthProtected = false;
	/**
	 * Null means REST runs with defaults; toXML then writes rest="default" when m_supportsREST is
	 * set, and writes no mapping children.
	 */
	private RESTProperties m_RESTProps;
	/**
	 * -1 marks an unset id; both the DataObject reader and the XML reader leave or restore it when
	 * the id is absent.
	 */
	private long m_id = -1;
	/**
	 * Shared by all instances and built once by initType; s_type uses the other three as nested
	 * attribute types, so all four are created together.
	 */
	private static transient SDOType s_type = null;
	private static transient SDOType s_nameMappingType = null;
	private static transient SDOType s_encodingOptionType = null;
	private static transient SDOType s_encodingMappingType = null;

	public ServiceDefinitionImpl() {
		super();
		
		// The first instance builds the shared schemas and later ones reuse them, so every
		// instance sees a non-null s_type when asDataObject runs.
		if (s_type == null) {
			initType();
		}	
	}
	
	public DOType getSDOType() {
		return s_type;
	}

	public String getImplementingProcess() {
		return m_process;
	}

	public void setImplementingProcess(String process) {
		m_process = process;
	}

	public String getServiceReplyName() {
		return m_reply;
	}

	public void setServiceReplyName(String reply) {
		m_reply = reply;
	}

	public long getId() {
		return m_id;
	}
	
	public void setId(long id) {
		m_id = id;
	}
	
	/**
	 * Builds a CRLF-separated summary; the description line is left out when null or empty, a null
	 * reply prints as an empty value, and m_process is appended as it stands, so a null process
	 * reads as null.
	 */
	public String getShortDescription(IDescriptionHelper helper) {
		StringBuffer b = new StringBuffer();
		
		if (m_description != null && m_description.length() > 0) {
			b.append("Description: ");
			b.append(m_description);
			b.append("\r\n");
		}

		b.append("Implementing process: ");
		b.append(m_process);
		b.append("\r\n");

		b.append("Reply: ");
		b.append(m_reply == null ? "" : m_reply);
		b.append("\r\n");

		b.append("Multiple reply allowed: ");
		b.append(m_multipleReplyAllowed ? "true" : "false");
		b.append("\r\n");

		return b.toString();
	}

	public String getModelControllerClassName() {
		return ServiceModelController.class.getName();
	}
	
	public boolean multipleReplyAllowed() {
		return m_multipleReplyAllowed;
	}
	
	public void setMultipleReplyAllowed(boolean v) {
		m_multipleReplyAllowed = v;
	}

	public boolean supportsSOAP() {
		return m_supportsSOAP;
	}
	
	public void setSupportsSOAP(boolean v) {
		m_supportsSOAP = v;
	}

	public boolean supportsREST() {
		return m_supportsREST;
	}
	
	public void setSupportsREST(boolean v) {
		m_supportsREST = v;
	}

	public boolean isOauthProtected()
	{
		return m_oauthProtected;
	}
	
	public void setOauthProtected(boolean value)
	{
		m_oauthProtected = value;
	}
	
	public RESTProperties getRESTProperties() {
		return m_RESTProps;
	}

	public void setRESTProperties(RESTProperties p) {
		m_RESTProps = p;
	}
	
	/**
	 * Copies by round-tripping through asDataObject and initialiseFromDataObject, so the copy gets
	 * freshly built REST maps and encoding options; an empty source map comes back unassigned, and
	 * if reading throws, the partly filled copy is still returned.
	 */
	public IConfigurationElement deepCopy() {
		ServiceDefinitionImpl copy = new ServiceDefinitionImpl();
		try {
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
		} catch (DataObjectException doe) {
			// ...this will never happen...
		}
		return copy;
	}

	/**
	 * Uses a VersionInfo parsed from the same literal as deepCopy and the one-argument
	 * initialiseFromDataObject, so all default paths agree.
	 */
	public DataObject asDataObject() {

		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		return asDataObject(vi);	
	}
	
	/**
	 * Fills every schema attribute from the fields; the RP flag guards the REST block so the
	 * reader can tell absent properties apart. An InvalidParameterException from a setter is
	 * swallowed, giving a partly filled object rather than an error.
	 */
	public DataObject asDataObject(VersionInfo productVersion) {

		SimpleDataObject dataObject = new SimpleDataObject(s_type);
		try {
			// Records the runtime class name, which for a subclass is the subclass;
			// initialiseFromDataObject does not read it back.
			dataObject.setAttributeValue("IServParam_FQN", getClass().getName());
			dataObject.setAttributeValue(ATTR_NAME, m_name);
			dataObject.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dataObject.setAttributeValue(ATTR_CATEGORY, m_category);
			dataObject.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
			dataObject.setAttributeValue(ATTR_REPLY, m_reply);
			dataObject.setAttributeValue(ATTR_PROCESS, m_process);
			dataObject.setAttributeValue(ATTR_MULTIPLE, new Boolean(m_multipleReplyAllowed));	
			dataObject.setAttributeValue(ATTR_SOAP, new Boolean(m_supportsSOAP));
			dataObject.setAttributeValue(ATTR_REST, new Boolean(m_supportsREST));
			dataObject.setAttributeValue(ATTR_OAUTH, new Boolean(m_oauthProtected));			
			dataObject.setAttributeValue(ATTR_ID, new Long(m_id));
			
			/*
			 * REST properties.
			 */
			
			if (m_RESTProps == null) {
				// RP=false tells initialiseFromDataObject to leave m_RESTProps null and skip the
				// other REST attributes.
				dataObject.setAttributeValue(ATTR_REST_PROPS, new Boolean(false));
			} else {
				dataObject.setAttributeValue(ATTR_REST_PROPS, new Boolean(true));
				dataObject.setAttributeValue(ATTR_REST_MAPPING, m_RESTProps.m_urlMapping);
				dataObject.setAttributeValue(ATTR_REST_RESP_TYPE, new Integer(m_RESTProps.m_responseType));
				if (m_RESTProps.m_nameMapping != null) {
					// One record per map entry in the map's iteration order; the array is sized
					// from size() before iterating, so the map must not change meanwhile.
					DataObject[] d = new DataObject[m_RESTProps.m_nameMapping.size()];
					int i = 0;
					Iterator iter = m_RESTProps.m_nameMapping.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry)iter.next();
						d[i] = new SimpleDataObject(s_nameMappingType);
						d[i].setAttributeValue(ATTR_REST_NAME_MAPPING_KEY, entry.getKey());
						d[i].setAttributeValue(ATTR_REST_NAME_MAPPING_VALUE, entry.getValue());
						i++;
					}
					dataObject.setAttributeValue(ATTR_REST_NAME_MAPPING, d);
				} else {
					dataObject.setAttributeValue(ATTR_REST_NAME_MAPPING, null);
				}
				if (m_RESTProps.m_defaultUndefinedOption == null) {
					dataObject.setAttributeValue(ATTR_REST_DEFAULT_UNDEFINED, null);
				} else {
					// The single default option goes into a one-element array, the shape
					// initialiseFromDataObject reads back through index 0.
					DataObject[] d = new DataObject[1];
					d[0] = encodingOptionAsDataObject(m_RESTProps.m_defaultUndefinedOption);
					dataObject.setAttributeValue(ATTR_REST_DEFAULT_UNDEFINED, d);
				}
				if (m_RESTProps.m_encodingMapping != null) {
					DataObject[] d = new DataObject[m_RESTProps.m_encodingMapping.size()];
					int i = 0;
					Iterator iter = m_RESTProps.m_encodingMapping.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry)iter.next();
						d[i] = new SimpleDataObject(s_encodingMappingType);
						d[i].setAttributeValue(ATTR_REST_ENCODING_MAPPING_KEY, entry.getKey());
						// Each mapping value is itself a one-element array of encoding-option
						// records, matching the attribute type declared in initType; the reader
						// takes only element 0.
						DataObject[] dd = new DataObject[1];
						dd[0] = encodingOptionAsDataObject((RESTEncodingOption)entry.getValue());
						d[i].setAttributeValue(ATTR_REST_ENCODING_MAPPING_VALUE, dd);
						i++;
					}
					dataObject.setAttributeValue(ATTR_REST_ENCODING_MAPPING, d);
				} else {
					dataObject.setAttributeValue(ATTR_REST_ENCODING_MAPPING, null);
				}
			}	
		} catch (InvalidParameterException ipe) {
			// ...this will never happen...
		}
		return dataObject;
	}
	
	/**
	 * Delegates with the same default VersionInfo as asDataObject().
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		initialiseFromDataObject(dob, vi);
	}
	
	/**
	 * Only the name is mandatory: a null or undeclared Name throws DataObjectException before any
	 * other field is set. Other attributes fall back when undeclared or null: description,
	 * category and last change to null, id to -1, SOAP to true, REST, OAuth and multiple replies
	 * to false.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
		try {
			m_name = (String)dob.getAttributeValue(ATTR_NAME);
			if (m_name == null) {
				throw new DataObjectException("Name is not defined for service in data object"); 
			}
		} catch (InvalidParameterException ipe) {
			throw new DataObjectException("Name attribute is not defined in data object for service");
		}

		try {
			m_description = (String)dob.getAttributeValue(ATTR_DESCRIPTION);
		} catch (InvalidParameterException ipe) {
			m_description = null;
		}

		try {
			m_category = (String)dob.getAttributeValue(ATTR_CATEGORY);
		} catch (InvalidParameterException ipe) {
			m_category = null;
		}	

		try {
			m_lastChanged = (DateTimeHolder)dob.getAttributeValue(ATTR_LAST_CHANGED);
		} catch (InvalidParameterException ipe) {
			m_lastChanged = null;
		}		

		try {
			Long l = (Long)dob.getAttributeValue(ATTR_ID);
			m_id = l == null ? -1 : l.longValue();
		} catch (InvalidParameterException ipe) {
			m_id = -1;
		}
		
		try {
			// Unlike the other fields, an undeclared Reply or Process keeps whatever the field
			// already held and only logs to standard error; on a new instance that is null.
			m_reply = (String)dob.getAttributeValue(ATTR_REPLY);
		} catch (InvalidParameterException ipe) {
			// ...reply will always be defined by SDOType...
			System.err.println("Reply attribute is not defined in data object for service. Using default value."); 
		}
		try {
			m_process = (String)dob.getAttributeValue(ATTR_PROCESS);
		} catch (InvalidParameterException ipe) {
			// ...process will always be defined by SDOType...
			System.err.println("Process attribute is not defined in data object for service. Using default value."); 
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_MULTIPLE);
			m_multipleReplyAllowed = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_multipleReplyAllowed = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SOAP);
			m_supportsSOAP = b == null ? true : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_supportsSOAP = true;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_REST);
			m_supportsREST = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_supportsREST = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OAUTH);
			m_oauthProtected = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_oauthProtected = false;
		}
		
		try {
			
			// The URL mapping and response type share this outer try, so if RP, RUM or RRT is
			// undeclared the whole of m_RESTProps ends up null. A null RRT keeps the
			// RESTProperties default response type.
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_REST_PROPS);
			if (b != null && b.booleanValue()) {
				m_RESTProps = new RESTProperties();
				m_RESTProps.m_urlMapping = (String)dob.getAttributeValue(ATTR_REST_MAPPING);
				Integer i = (Integer)dob.getAttributeValue(ATTR_REST_RESP_TYPE);
				if (i != null) {
					m_RESTProps.m_responseType = i.intValue();
				}
				try {
					// Each of the three nested sections has its own try, so an undeclared mapping
					// resets only that part. Entries lacking a key or value are skipped, and a
					// null or empty array leaves the map at its RESTProperties default.
					DataObject[] d =(DataObject[])dob.getAttributeValue(ATTR_REST_NAME_MAPPING);
					if (d != null && d.length > 0) {
						m_RESTProps.m_nameMapping = new Hashtable();
						for (int j = 0; j < d.length; j++) {
							String key = (String)d[j].getAttributeValue(ATTR_REST_NAME_MAPPING_KEY);
							String value = (String)d[j].getAttributeValue(ATTR_REST_NAME_MAPPING_VALUE);
							if (key != null && value != null) {
								m_RESTProps.m_nameMapping.put(key, value);
							}
						}
					}
				} catch (InvalidParameterException ipe) {
					m_RESTProps.m_nameMapping = null;
				}
				try {
					DataObject[] dop =(DataObject[])dob.getAttributeValue(ATTR_REST_DEFAULT_UNDEFINED);
					if (dop != null && dop.length > 0) {
						// Only the first record is used, the same one-element shape asDataObject
						// writes.
						m_RESTProps.m_defaultUndefinedOption = undefinedOptionFromDob(dop[0]);
					}
				} catch (InvalidParameterException ipe) {
					m_RESTProps.m_defaultUndefinedOption = null;
				}
				try {
					DataObject[] d =(DataObject[])dob.getAttributeValue(ATTR_REST_ENCODING_MAPPING);
					if (d != null && d.length > 0) {
						m_RESTProps.m_encodingMapping = new Hashtable();
						for (int j = 0; j < d.length; j++) {
							String key = (String)d[j].getAttributeValue(ATTR_REST_ENCODING_MAPPING_KEY);
							DataObject[] value = (DataObject[])d[j].getAttributeValue(ATTR_REST_ENCODING_MAPPING_VALUE);
							// An entry needs a key and at least one option record; a repeated key
							// overwrites the earlier entry in the Hashtable.
							if (key != null && value != null && value.length > 0) {
								RESTEncodingOption option = undefinedOptionFromDob(value[0]);
								m_RESTProps.m_encodingMapping.put(key, option);
							}
						}
					}
				} catch (InvalidParameterException ipe) {
					m_RESTProps.m_encodingMapping = null;
				}
			} else {
				m_RESTProps = null;
			}
		} catch (InvalidParameterException ipe) {
			m_RESTProps = null;
		}
	}

	/**
	 * Writes one encoding-option record; option must be non-null, since its fields are read
	 * directly.
	 */
	private DataObject encodingOptionAsDataObject(RESTEncodingOption option) {
		SimpleDataObject dataObject = new SimpleDataObject(s_encodingOptionType);
		try {
			dataObject.setAttributeValue(ATTR_REST_ENCODING_OPTION, new Integer(option.m_option));
			dataObject.setAttributeValue(ATTR_REST_ENCODING_STR, option.m_str);
		} catch (InvalidParameterException ipe) {
			// ...this will never happen...
		}
		return dataObject;
	}

	/**
	 * Builds an option from one record, leaving each field at its RESTEncodingOption default when
	 * the attribute is undeclared or, for the integer, null; used for the default option and for
	 * every encoding-mapping value.
	 */
	private RESTEncodingOption undefinedOptionFromDob(DataObject dob) {
		RESTEncodingOption option = new RESTEncodingOption();
		try {
			Integer i = (Integer)dob.getAttributeValue(ATTR_REST_ENCODING_OPTION);
			if (i != null) {
				option.m_option = i;
			}
		} catch (InvalidParameterException ipe) {
		}
		try {
			option.m_str =(String)dob.getAttributeValue(ATTR_REST_ENCODING_STR);
		} catch (InvalidParameterException ipe) {
		}							
		return option;
	}

	/**
	 * Writes the opening tag with its attributes, the description at ident+2, one self-closing
	 * child per REST mapping entry, then the closing tag at ident. The attribute and child names
	 * must match what XMLParser reads.
	 */
	public String toXML(int ident, IXMLHelper helper) {

		StringBuffer buffer = new StringBuffer();	
		Utils.identLine(ident, buffer);

		buffer.append("<");
		buffer.append(ServiceDefinitionImpl.XMLParser.ELEMENT_TAG);
		
		buffer.append(" name=\"");
		buffer.append(m_name);
		buffer.append("\"");

		buffer.append(" id=\"");
		buffer.append(m_id);
		buffer.append("\"");

		addLastChangedToXML(buffer);
		
		if (m_process != null) {
			buffer.append(" implementing_process=\"");
			buffer.append(m_process);
			buffer.append("\"");
		}
		
		if (m_reply != null) {
			buffer.append(" reply=\"");
			buffer.append(m_reply);
			buffer.append("\"");
			// Written only with a reply and only when true; the parser leaves the flag false when
			// it is absent.
			if (m_multipleReplyAllowed) {
				buffer.append(" multiple_reply_allowed=\"true\"");
			}
		}			
		
		buffer.append(" soap=\"");
		buffer.append(m_supportsSOAP);
		buffer.append("\"");

		buffer.append(" rest=\"");
		// Three-way value: "false" when REST is off, "default" when on without properties, "true"
		// when on with them. XMLParser creates RESTProperties only for "true", so with REST on,
		// whether properties exist survives a round trip.
		buffer.append(m_supportsREST ? (m_RESTProps == null ? "default" : "true") : "false");
		buffer.append("\"");

		buffer.append(" oauth=\"");
		buffer.append(m_oauthProtected);
		buffer.append("\"");
		
		addCategoryToXML(buffer);

		if (m_RESTProps != null) {
			if (m_RESTProps.m_urlMapping != null) {
				buffer.append(" rest_mapping=\"");
				buffer.append(ParserUtils.toXMLString(m_RESTProps.m_urlMapping));
				buffer.append("\"");
			}
			
			buffer.append(" rest_response=\"");
			// Maps each known response-type constant to the word startElement accepts; any other
			// value leaves rest_response empty, which the parser matches to nothing, keeping the
			// RESTProperties default.
			if (m_RESTProps.m_responseType == RESTProperties.RESPONSE_DEFAULT) {
				buffer.append("default");
			} else if (m_RESTProps.m_responseType == RESTProperties.RESPONSE_FROM_EXTENSION) {
				buffer.append("from-extension");
			} else if (m_RESTProps.m_responseType == RESTProperties.RESPONSE_JSON) {
				buffer.append("json");
			} else if (m_RESTProps.m_responseType == RESTProperties.RESPONSE_XML) {
				buffer.append("xml");
			}
			buffer.append("\"");
			
			// default_undefined carries the numeric option and default_undefined_str the optional
			// text, which startElement reads back together.
			if (m_RESTProps.m_defaultUndefinedOption != null) {
				buffer.append(" default_undefined=\"");
				buffer.append(m_RESTProps.m_defaultUndefinedOption.m_option);
				buffer.append("\"");
				if (m_RESTProps.m_defaultUndefinedOption.m_str != null) {
					buffer.append(" default_undefined_str=\"");
					buffer.append(ParserUtils.toXMLString(m_RESTProps.m_defaultUndefinedOption.m_str));
					buffer.append("\"");
				}
			}
		}
		buffer.append("> \r\n");

		descriptionToXML(ident + 2, helper, buffer);

		// Mapping children are written without indentation; XMLParser.startChild recognises
		// REST_NAME_MAPPING and REST_UNDEFINED_MAPPING by these tag names, ignoring case.
		if (m_RESTProps != null) {
			if (m_RESTProps.m_nameMapping != null) {
				Iterator iter = m_RESTProps.m_nameMapping.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					buffer.append("<REST_NAME_MAPPING key=\"");
					buffer.append(ParserUtils.toXMLString((String)entry.getKey()));
					buffer.append("\" value=\"");
					buffer.append(ParserUtils.toXMLString((String)entry.getValue()));
					buffer.append("\" /> \r\n");
				}
			}
			if (m_RESTProps.m_encodingMapping != null) {
				Iterator iter = m_RESTProps.m_encodingMapping.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					buffer.append("<REST_UNDEFINED_MAPPING key=\"");
					buffer.append(ParserUtils.toXMLString((String)entry.getKey()));
					buffer.append("\"");
					RESTEncodingOption option = (RESTEncodingOption)entry.getValue();
					buffer.append(" option=\"");
					buffer.append(option.m_option);
					buffer.append("\"");
					if (option.m_str != null) {
						buffer.append(" str=\"");
						buffer.append(ParserUtils.toXMLString(option.m_str));
						buffer.append("\"");
					}
					buffer.append(" /> \r\n");
				}
			}
		}
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(ServiceDefinitionImpl.XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}	

	/**
	 * Builds the four shared schemas. The name-mapping and encoding-mapping records are attribute
	 * types of s_type, and the encoding-option record is the type of both the mapping value and
	 * ATTR_REST_DEFAULT_UNDEFINED, which is why asDataObject stores those as DataObject arrays.
	 */
	private void initType() {
		s_nameMappingType = new SDOType("ServiceDefinitionImpl_RESTNameMapping");
		s_encodingMappingType = new SDOType("ServiceDefinitionImpl_RESTUndefinedMapping");
		s_encodingOptionType = new SDOType("ServiceDefinitionImpl_RESTUndefinedOption");
		s_type = new SDOType("ServiceDefinitionImpl");
		try {
			s_encodingOptionType.addAttribute(ATTR_REST_ENCODING_OPTION, SDOType.INT32);
			s_encodingOptionType.addAttribute(ATTR_REST_ENCODING_STR, SDOType.STRING);
			s_encodingMappingType.addAttribute(ATTR_REST_ENCODING_MAPPING_KEY, SDOType.STRING);
			s_encodingMappingType.addAttribute(ATTR_REST_ENCODING_MAPPING_VALUE, s_encodingOptionType);
			s_nameMappingType.addAttribute(ATTR_REST_NAME_MAPPING_KEY, SDOType.STRING);
			s_nameMappingType.addAttribute(ATTR_REST_NAME_MAPPING_VALUE, SDOType.STRING);
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_NAME , SDOType.STRING);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_CATEGORY, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_PROCESS, SDOType.STRING);
			s_type.addAttribute(ATTR_REPLY, SDOType.STRING);
			s_type.addAttribute(ATTR_MULTIPLE, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SOAP, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_REST, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_OAUTH, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_REST_PROPS, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_REST_MAPPING, SDOType.STRING);
			s_type.addAttribute(ATTR_REST_RESP_TYPE, SDOType.INT32);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_REST_NAME_MAPPING, s_nameMappingType);
			s_type.addAttribute(ATTR_REST_ENCODING_MAPPING, s_encodingMappingType);
			s_type.addAttribute(ATTR_REST_DEFAULT_UNDEFINED, s_encodingOptionType);
		} catch (DuplicateAttributeException dae) {
			// ...this will never happen...
		} catch (InvalidParameterException ipe) {
			// ...this will never happen...
		}

	}
	
	/**
	 * SAX-style reader for one service_definition element; each parser owns a fresh
	 * ServiceDefinitionImpl in m_service, which startElement, startChild and handleCharBuffer fill
	 * in place, so one parser object yields one service.
	 */
	public static class XMLParser extends AbstractXMLParser {

		public static final String ELEMENT_TAG = "service_definition";
	
		public ServiceDefinitionImpl m_service;
		
		public XMLParser() {
			super();
			m_service = new ServiceDefinitionImpl();
		}
		
		public int startElement(Attributes attrs) throws SAXException {

			// Absent name, process, reply or category become null, as Attributes.getValue returns
			// null for a missing attribute.
			m_service.m_name = attrs.getValue("name");
			m_service.m_process = attrs.getValue("implementing_process");
			m_service.m_reply = attrs.getValue("reply");
			m_service.m_category = attrs.getValue("category");
			String id = attrs.getValue("id");
			if (id != null) {
				// Long.parseLong throws NumberFormatException for a non-numeric id, and it
				// propagates out of startElement. An absent id leaves the constructor default of
				// -1.
				m_service.m_id = Long.parseLong(id);
			}
			String s = attrs.getValue("last_changed");
			if (s != null) {
				try {
					// An unparsable last_changed is ignored, leaving m_lastChanged as it was
					// rather than failing the parse.
					m_service.m_lastChanged = DateTimeHolder.parseDateTime(s);
				} catch (Exception e) {
					// ...ignore...
				}
			}
			s = attrs.getValue("multiple_reply_allowed");
			if (s != null && s.equalsIgnoreCase("true")) {
				m_service.m_multipleReplyAllowed = true;
			}
			s = attrs.getValue("soap");
			// soap is true when absent, and any value other than a case-insensitive true, such as
			// yes, means false; oauth is false unless given as true.
			m_service.m_supportsSOAP = s == null ? true : s.equalsIgnoreCase("true") ? true : false;
			s = attrs.getValue("oauth");
			m_service.m_oauthProtected = s == null ? false : s.equalsIgnoreCase("true") ? true : false;
			s = attrs.getValue("rest");
			if (s != null) {
				// rest="default" enables REST without properties; only "true" creates
				// RESTProperties and reads rest_mapping, rest_response and default_undefined; any
				// other value, false included, leaves REST off.
				if (s.equalsIgnoreCase("default")) {
					m_service.m_supportsREST = true;				
				} else if (s.equalsIgnoreCase("true")) {
					m_service.m_supportsREST = true;
					m_service.m_RESTProps = new RESTProperties();
					m_service.m_RESTProps.m_urlMapping = attrs.getValue("rest_mapping");
					s = attrs.getValue("rest_response");
					if (s != null) {
						if (s.equalsIgnoreCase("default")) {
							m_service.m_RESTProps.m_responseType = RESTProperties.RESPONSE_DEFAULT;
						} else if (s.equalsIgnoreCase("from-extension")) {
							m_service.m_RESTProps.m_responseType = RESTProperties.RESPONSE_FROM_EXTENSION;
						} else if (s.equalsIgnoreCase("json")) {
							m_service.m_RESTProps.m_responseType = RESTProperties.RESPONSE_JSON;
						} else if (s.equalsIgnoreCase("xml")) {
							m_service.m_RESTProps.m_responseType = RESTProperties.RESPONSE_XML;
						}
					}
					s = attrs.getValue("default_undefined");
					if (s != null) {
						m_service.m_RESTProps.m_defaultUndefinedOption = new RESTEncodingOption();
						// A non-numeric default_undefined makes Integer.parseInt throw
						// NumberFormatException out of startElement.
						m_service.m_RESTProps.m_defaultUndefinedOption.m_option = Integer.parseInt(s);
						m_service.m_RESTProps.m_defaultUndefinedOption.m_str = attrs.getValue("default_undefined_str");
					}
				}
			}
			return IXMLParser.CONTINUE_REQUEST;
		}
	
		/**
		 * Names the closing tag, the same constant toXML writes.
		 */
		protected String getEndElement() {
			return ServiceDefinitionImpl.XMLParser.ELEMENT_TAG;
		}
		
		/**
		 * Stores the collected text of the element_description child as the description, the only
		 * element supportsCharBuffer enables.
		 */
		protected void handleCharBuffer(String qName) {
			if (qName.equalsIgnoreCase("element_description")) {
				m_service.m_description = m_charBuffer.toString();
			}
		}
		
		protected boolean supportsCharBuffer(String qName) {
			return qName.equalsIgnoreCase("element_description");
		}
		
		/**
		 * A mapping child creates RESTProperties and its map on first use, even when rest was not
		 * "true"; an entry missing a key, value or option is skipped but still leaves an empty
		 * map. Example: REST_UNDEFINED_MAPPING key="a" option="2" maps "a" to an option with
		 * m_option 2 and m_str from str, or null.
		 */
		public int startChild(String qName, Attributes attrs) throws SAXException {
			if (qName.equalsIgnoreCase("REST_NAME_MAPPING")) {
				if (m_service.m_RESTProps == null) {
					m_service.m_RESTProps = new RESTProperties();
				}
				if (m_service.m_RESTProps.m_nameMapping == null) {
					m_service.m_RESTProps.m_nameMapping = new Hashtable();
				}
				String key = attrs.getValue("key");
				String value = attrs.getValue("value");
				if (key != null && value != null) {
					m_service.m_RESTProps.m_nameMapping.put(key, value);
				}
			} else if (qName.equalsIgnoreCase("REST_UNDEFINED_MAPPING")) {
				if (m_service.m_RESTProps == null) {
					m_service.m_RESTProps = new RESTProperties();
				}
				if (m_service.m_RESTProps.m_encodingMapping == null) {
					m_service.m_RESTProps.m_encodingMapping = new Hashtable();
				}
				String key = attrs.getValue("key");
				String option = attrs.getValue("option");
				if (key != null && option != null) {
					RESTEncodingOption o = new RESTEncodingOption();
					// A non-numeric option makes Integer.parseInt throw NumberFormatException out
					// of startChild.
					o.m_option = Integer.parseInt(option);
					o.m_str = attrs.getValue("str");
					m_service.m_RESTProps.m_encodingMapping.put(key, o);
				}
			}
			return IXMLParser.CONTINUE_REQUEST;
		}
	
	}
}

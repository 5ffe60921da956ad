/*
 * Holds the LDAP settings of an element: prototype DN, root DN, dbe definition, ACL value and a
 * table that maps attribute names to LDAP attribute names. The settings can be turned into a
 * SimpleDataObject and read back, or written as a database_ldap XML element that the nested
 * XMLParser reads back. The two SDO types are static, built the first time an instance is
 * constructed and shared by all instances, so asDataObject and getSDOType rely on a constructor
 * having run first.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Stores LDAP persistence info
 *
 */
public class LDAPPersistenceInfo 
	implements Serializable {
	
	public String m_prototypeDN;
	public String m_rootDN;
	public String m_dbeDef;
	/**
	 * Keys are the local attribute names and values are the LDAP names; while it is null, both
	 * lookup methods return the name they are given.
	 */
	public Hashtable m_ldapAttrs; 
	public String m_aclValue; 

	/**
	 * These short keys name the attributes both in the SDO type and in every data object, so data
	 * objects written with other keys will not be read back.
	 */
	private static final String ATTR_LDAP_PROTOTYPE_DN = "LDAPP";
	private static final String ATTR_LDAP_ROOT_DN = "LDAPR";
	private static final String ATTR_LDAP_ACL_VALUE = "LDAPA";
	private static final String ATTR_LDAP_ATTRTABLE = "LDAPT";
	private static final String ATTR_LDAP_ATTR_KEY = "LDAPTK";
	private static final String ATTR_LDAP_ATTR_VALUE = "LDAPTV";
	private static final String ATTR_FOREIGN_DBE = "FDBE";
	
	/**
	 * s_type is volatile and init assigns it after s_ldapTableType, so a thread that sees a
	 * non-null s_type also sees the table type. Two threads may both run init; each builds
	 * complete types and the last write wins.
	 */
	private static transient volatile SDOType s_type;
	private static transient SDOType s_ldapTableType;

	/**
	 * Constructor
	 */
	public LDAPPersistenceInfo() {
		if(s_type == null) {
			init();
		}
	}
	
	/**
	 * Gets the name of the ldap attribute that the BAS attribute name corresponds to or
	 * the BAS attribute name if no such name exists
	 * @param attrName 
	 * @return
	 */
	public String getLDAPAttribute(String attrName) {
		if(m_ldapAttrs == null) {
			return attrName;
		}
		// A name with no entry maps to itself, e.g. with {FirstName=givenName}, "FirstName" gives
		// "givenName" and "Phone" gives "Phone".
		String tmpAttrName = (String)m_ldapAttrs.get(attrName);
		return tmpAttrName == null ? attrName : tmpAttrName;
	}
	
	/**
	 * Gets the name of the BAS attribute that corresponds to the LDAP attribute name 
	 * @param ldapAttrName
	 * @return
	 */
	public String getAwareIMAttribute(String ldapAttrName) {
		if(m_ldapAttrs == null) {
			return ldapAttrName;
		}
        // Reverse lookup is a linear scan of the table; if several keys share one LDAP name, the
        // first key the iterator reaches is returned. With {FirstName=givenName}, "givenName"
        // gives "FirstName" and "cn" gives "cn".
        for (Iterator iter= m_ldapAttrs.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entry.getValue().equals(ldapAttrName)) {
            	return (String)entry.getKey(); 
            }//iter
        }//for 
		return ldapAttrName;
	}
	
	/**
	 * @return a SimpleDataObject for the current class.
	 */
	public DataObject asDataObject() {
		DataObject dataObject = new SimpleDataObject(s_type);
	    try {
	    	dataObject.setAttributeValue(ATTR_LDAP_PROTOTYPE_DN, m_prototypeDN);
	    	dataObject.setAttributeValue(ATTR_LDAP_ROOT_DN, m_rootDN);
	    	dataObject.setAttributeValue(ATTR_LDAP_ACL_VALUE, m_aclValue);
        	dataObject.setAttributeValue(ATTR_FOREIGN_DBE, m_dbeDef);
	    	// A null table leaves the table attribute unset, and initialiseFromDataObject then
	    	// leaves m_ldapAttrs unchanged.
	    	if(m_ldapAttrs != null) {
	    		DataObject[] d = new DataObject[m_ldapAttrs.size()];
	    		int i = 0;
		        for (Iterator iter= m_ldapAttrs.entrySet().iterator(); iter.hasNext();) {
		            Map.Entry entry = (Map.Entry)iter.next();
		            d[i] = new SimpleDataObject(s_ldapTableType);
		            d[i].setAttributeValue(ATTR_LDAP_ATTR_KEY, entry.getKey());
		            d[i].setAttributeValue(ATTR_LDAP_ATTR_VALUE, entry.getValue());
		            i++;
		        }//for	    		
	    		// Any exception in this block stops further writes, and the object is returned
	    		// with whatever was already set.
	    		dataObject.setAttributeValue(ATTR_LDAP_ATTRTABLE, d);
	    	}//if
	    }
	    catch(Exception ipe) {
	    }//catch
	    return dataObject;
	}

	/**
	 * Initialises current object from a simple data object
	 * @param dataObject
	 */
	public void initialiseFromDataObject(DataObject dataObject) {
	    try {
	    	m_prototypeDN = (String)dataObject.getAttributeValue(ATTR_LDAP_PROTOTYPE_DN);
	    	m_rootDN = (String)dataObject.getAttributeValue(ATTR_LDAP_ROOT_DN);
	    	m_aclValue = (String)dataObject.getAttributeValue(ATTR_LDAP_ACL_VALUE);
	    	m_dbeDef = (String)dataObject.getAttributeValue(ATTR_FOREIGN_DBE);
	    	DataObject[] d = (DataObject[])dataObject.getAttributeValue(ATTR_LDAP_ATTRTABLE);
	    	// A missing or empty table leaves the current m_ldapAttrs untouched instead of
	    	// clearing it.
	    	if(d != null && d.length > 0) {
	    		m_ldapAttrs = new Hashtable();
	    		for(int i = 0; i < d.length; i++) {
	    			Object key = d[i].getAttributeValue(ATTR_LDAP_ATTR_KEY);
	    			Object value = d[i].getAttributeValue(ATTR_LDAP_ATTR_VALUE);
	    			// Hashtable rejects a null key or value; that exception is absorbed by the
	    			// outer catch and leaves the table partly filled.
	    			m_ldapAttrs.put(key, value);
	    		}//for
	    	}//if
	    }
	    catch(Exception ipe) {
	    }//catch
	}
	
	/**
	 * Get the XML description for this ldap info
	 * @param ident
	 * @return
	 */
	public String toXML(int ident) {
		StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		// Each scalar is written as an escaped attribute only when it is non-null; the parser then
		// reads an absent attribute back as null.
		if(m_prototypeDN != null) {
			buffer.append(" prototype_dn=\"");
			buffer.append(ParserUtils.toXMLString(m_prototypeDN));
			buffer.append("\"");
		}//if
	
		if(m_rootDN != null) {
			buffer.append(" root_dn=\"");
			buffer.append(ParserUtils.toXMLString(m_rootDN));
			buffer.append("\"");
		}//if
		
		if(m_dbeDef != null) {
			buffer.append(" dbe=\"");
			buffer.append(ParserUtils.toXMLString(m_dbeDef));
			buffer.append("\"");
		}//if
		
		if(m_aclValue != null) {
			buffer.append(" acl=\"");
			buffer.append(ParserUtils.toXMLString(m_aclValue));
			buffer.append("\"");
		}//if
		
		buffer.append(">");
		if(m_ldapAttrs != null) {
	        for (Iterator iter= m_ldapAttrs.entrySet().iterator(); iter.hasNext();) {
	            Map.Entry entry = (Map.Entry)iter.next();
	            // Each mapping becomes an ldap_attr child indented two more than the element and
	            // ended with a CRLF, in the order the table's iterator gives.
	            Utils.identLine(ident + 2, buffer);
	            buffer.append("<ldap_attr key=\"");
	            buffer.append(entry.getKey());
	            buffer.append("\" value=\"");
	            buffer.append(entry.getValue());
	            buffer.append("\" /> \r\n");
	        }//for 
		}//if 
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}
	
	/**
	 * @return the sdo type
	 */
	public SDOType getSDOType() {
		return s_type;
	}
	
	/**
	 * init
	 */
	private void init() {
		// Both types are built in locals and published only at the end, so other threads never see
		// a half-built type through the static fields.
		SDOType type = new SDOType("LDAPPersistenceInfo");
		SDOType ldapTableType = new SDOType("EntityDefinitionLDAPTable");
		try {
			ldapTableType.addAttribute(ATTR_LDAP_ATTR_KEY, SDOType.STRING);
			ldapTableType.addAttribute(ATTR_LDAP_ATTR_VALUE, SDOType.STRING);
	    	type.addAttribute(ATTR_LDAP_PROTOTYPE_DN, SDOType.STRING);
	    	type.addAttribute(ATTR_LDAP_ROOT_DN, SDOType.STRING);
	    	type.addAttribute(ATTR_LDAP_ACL_VALUE, SDOType.STRING);
	    	type.addAttribute(ATTR_LDAP_ATTRTABLE, ldapTableType);
	    	type.addAttribute(ATTR_FOREIGN_DBE, SDOType.STRING);
		}//try 
		catch(Exception e) {
		}
		s_ldapTableType = ldapTableType;
		s_type = type;
	}
	
	/**
	 * 
	 * Inner class to parse the xml description of the ldap info
	 *
	 */
	public static class XMLParser
		extends AbstractXMLParser {
		
		/**
		 * toXML and getEndElement both use this tag, which keeps the writer and the parser on the
		 * same element name.
		 */
		public static final String ELEMENT_TAG = "database_ldap";
		public LDAPPersistenceInfo m_info;
		/**
		 * Collects the ldap_attr children; it is handed to m_info only in handleEndElement, so
		 * m_info.m_ldapAttrs stays null until the end tag and also when there are no children.
		 */
		private transient Hashtable m_ldapAttrs;
		
		public XMLParser() {
			super();
			m_info = new LDAPPersistenceInfo();
		}

		/**
		 * @see com.quarevan.shared.xml.AbstractXMLParser#startElement(org.xml.sax.Attributes)
		 */
		@Override
		public int startElement(Attributes attrs)
			throws SAXException {
			m_info.m_prototypeDN = attrs.getValue("prototype_dn");
			m_info.m_rootDN = attrs.getValue("root_dn");
			m_info.m_dbeDef = attrs.getValue("dbe");
			m_info.m_aclValue = attrs.getValue("acl");
			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * @see com.quarevan.shared.xml.AbstractXMLParser#getEndElement()
		 */
		@Override
		protected String getEndElement() {
			return ELEMENT_TAG;
		}
		
        /**
         * @see AbstractXMLParser#startChild(String, Attributes)
         */
        @Override
        public int startChild(String qName, Attributes attrs)
        	throws SAXException {
            // The tag match ignores case; any other child is just passed on to the superclass.
            if (qName.equalsIgnoreCase("ldap_attr")) {
                String key = attrs.getValue("key");
                String value = attrs.getValue("value");
                if(m_ldapAttrs == null) {
                	m_ldapAttrs = new Hashtable();
                }//if 
                // A missing key or value attribute gives null here, which Hashtable.put rejects
                // with a NullPointerException.
                m_ldapAttrs.put(key, value);
            }//if 
            return super.startChild(qName, attrs);
        }//startChild
        
        /**
         * @see AbstractXMLParser#handleEndElement()
         */ 
        @Override
        protected void handleEndElement() {
        	m_info.m_ldapAttrs = m_ldapAttrs;
        }//handleEndElement
		
	}//XMLParser

}

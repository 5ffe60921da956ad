/*
 * Records which storage an entity uses, as one of four storage names, plus optional
 * external-database or LDAP details. The nested XMLParser maps the storage_type attribute to a
 * storage name and attaches whichever child section it finds. toXML reverses that mapping, writing
 * no storage_type at all for the default "Database".
 */
package com.quarevan.shared.domain.configuration.elements.persistence;

import com.quarevan.shared.domain.configuration.elements.LDAPPersistenceInfo;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PersistenceInfo implements Serializable
{
    public PersistenceInfo(String storageName)
    {
        m_storageName = storageName;
    }
    
    /**
     * Used by the parser, which fills the fields while it reads.
     */
    PersistenceInfo() {}

	public String m_storageName;
	public ForeignPersistenceInfo m_foreignInfo;
	public LDAPPersistenceInfo m_ldapInfo;

	public static class XMLParser extends AbstractXMLParser
	{
        public int startElement(Attributes attrs) throws SAXException
        {
		// The match ignores case. A missing or unrecognised value falls back to "Database".
		String s = attrs.getValue("storage_type");
		if (s != null)
		{
			if (s.equalsIgnoreCase("not_persisted"))
                m_info.m_storageName = "TempMemory";
			else if (s.equalsIgnoreCase("external"))
                m_info.m_storageName = "DatabaseForeign";
			else if(s.equalsIgnoreCase("ldap")){
				m_info.m_storageName = "LDAP";
			}
			else
                m_info.m_storageName = "Database";
		}
		else
            m_info.m_storageName = "Database";
            return IXMLParser.CONTINUE_REQUEST;
        }

        protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			if(qName.equalsIgnoreCase(ForeignPersistenceInfo.XMLParser.ELEMENT_TAG))
			    return new ForeignPersistenceInfo.XMLParser();
			if(qName.equalsIgnoreCase("database_ldap")){
				return new LDAPPersistenceInfo.XMLParser();
			}
				
			return null;
		}

		protected String getEndElement()
        {
            return ELEMENT_TAG;
        }

		protected void handleEndChild()
		{
			// Whichever child section was parsed is attached. The branches are independent, so
			// both sections can be set from one element.
			if(m_subParser instanceof ForeignPersistenceInfo.XMLParser)
                m_info.m_foreignInfo = ((ForeignPersistenceInfo.XMLParser) m_subParser).m_info;
			else if(m_subParser instanceof LDAPPersistenceInfo.XMLParser){
				m_info.m_ldapInfo = ((LDAPPersistenceInfo.XMLParser) m_subParser).m_info;
			}
		}

		/**
		 * Created with the parser, so each parser instance yields exactly one PersistenceInfo.
		 */
		public PersistenceInfo m_info = new PersistenceInfo();
		public static final String ELEMENT_TAG = "persistence_info";
	}

	public String toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();
		
		Utils.identLine( ident, buffer);
		buffer.append("<").append(XMLParser.ELEMENT_TAG);
		// An unrecognised storage name keeps st empty and writes storage_type="". Read back, that
		// value falls through to "Database".
		String st = "";
		if (m_storageName != null && !m_storageName.equals("Database"))
		{
			if (m_storageName.equals("TempMemory"))
				st = "not_persisted";
			else if (m_storageName.equals("DatabaseForeign"))
				st = "external";
			else if (m_storageName.equals("LDAP"))
				st = "ldap";
			buffer.append(" storage_type=\"").append(st).append("\"");
		}
		buffer.append(">");
		
		if (m_foreignInfo != null)
			buffer.append(m_foreignInfo.toXML(ident+2)).append("\r\n");
		if (m_ldapInfo != null)
			buffer.append(m_ldapInfo.toXML(ident+2)).append("\r\n");

		Utils.identLine( ident, buffer);
		buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
		
		return buffer.toString();
	}	
}

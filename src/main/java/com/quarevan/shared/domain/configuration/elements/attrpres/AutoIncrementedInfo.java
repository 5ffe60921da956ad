/*
 * Holds a pair of attribute names, one for a group attribute and one for a start-value attribute,
 * and moves them between three forms: a DataObject built on one lazily created, class-wide
 * SDOType, an XML element, and back again through fromDataObject or the nested XMLParser. Every
 * constructor creates the shared SDOType on first use, so asDataObject and getSDOType can rely on
 * it once any instance exists.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AutoIncrementedInfo implements Serializable {

	public String m_groupAttrName;
    public String m_startValueAttrName;

    
    /**
     * Shared by all instances and built once by initType, from whichever constructor runs first;
     * it declares the two string attributes under the keys GA and SA.
     */
    private static SDOType s_type;
    
    private static final String ATTR_GROUP_ATTR_NAME = "GA";
    private static final String ATTR_START_ATTR_NAME = "SA";
   

    public AutoIncrementedInfo() {
        if (s_type == null)
            initType();
    }
    
    public AutoIncrementedInfo(String groupAttrName, String startValueAttrName) {

        if (s_type == null)
            initType();
        
        m_groupAttrName = groupAttrName;
        m_startValueAttrName = startValueAttrName;
    }
    
    /**
     * Copy constructor; both fields are immutable Strings, so sharing the references gives the
     * same result as copying them.
     */
    public AutoIncrementedInfo(AutoIncrementedInfo other) {
    	if (s_type == null)
            initType();
    	m_groupAttrName = other.m_groupAttrName;
        m_startValueAttrName = other.m_startValueAttrName;
    }
    
    
    @Override
    public boolean equals(Object o) {
        
        if (!(o instanceof AutoIncrementedInfo))
            return false;
        
        AutoIncrementedInfo acp = (AutoIncrementedInfo)o;
        
        // String.valueOf turns a null name into the text "null", so two null names match, and a
        // null name also matches the literal string "null".
        if (!String.valueOf(m_groupAttrName).equals(String.valueOf(acp.m_groupAttrName)))
            return false;
        
        if (!String.valueOf(m_startValueAttrName).equals(String.valueOf(acp.m_startValueAttrName)))
            return false;
        
        return true;
    }
    
    public SDOType getSDOType() {
        return s_type;
    }
    
    /**
     * Both assignments sit in one swallowed try, so a failure on the first skips the second and
     * the partly filled object is still returned.
     */
    public DataObject asDataObject() {
    
        DataObject dob = new SimpleDataObject(s_type);
    
        try {
            
            dob.setAttributeValue(ATTR_GROUP_ATTR_NAME,  m_groupAttrName );
            dob.setAttributeValue(ATTR_START_ATTR_NAME,  m_startValueAttrName );
            
            }
        catch (Exception e) {}
            
        return dob;
    }
    
    /**
     * Each read has its own try, so a missing or non-String GA value leaves groupAttrName null
     * without stopping the SA read.
     */
    public static AutoIncrementedInfo fromDataObject(DataObject dob) {
    	
    	String groupAttrName = null;
    	String startAttrName = null;
    	
        try { groupAttrName = (String)dob.getAttributeValue(ATTR_GROUP_ATTR_NAME); } catch (Exception e) {}
        try { startAttrName = (String)dob.getAttributeValue(ATTR_START_ATTR_NAME); } catch (Exception e) {}
       
        return new AutoIncrementedInfo(groupAttrName, startAttrName);
    }
    
    
 
    /**
     * Only non-null names are written as attributes; parsing that element back gives null for each
     * absent one, because SAX getValue returns null for a missing attribute.
     */
    public String toXML(int ident, IXMLHelper helper) {
        
        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer); 
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
        
        
        
        if (m_groupAttrName != null) {
            buffer.append(" group_attr_name=\""); buffer.append(m_groupAttrName); buffer.append("\"");
        }
        
        if (m_startValueAttrName != null) {
            buffer.append(" start_attr_name=\""); buffer.append(m_startValueAttrName); buffer.append("\"");
        }
                
       
        buffer.append(">");
        
        Utils.identLine(ident, buffer);
        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">");
        
        return buffer.toString();
    }
    
 
    private void initType() {
        
        s_type = new SDOType("AutoIncrementedInfo");
            
       
        
        try {
            s_type.addAttribute(ATTR_GROUP_ATTR_NAME,  SDOType.STRING);
            s_type.addAttribute(ATTR_START_ATTR_NAME,  SDOType.STRING);
                    
        } 
        catch (Exception e) {}
  
    }

    
    public static class XMLParser extends AbstractXMLParser {
        
        public static final String ELEMENT_TAG = "auto_incremented_info";
        
        public AutoIncrementedInfo m_info = new AutoIncrementedInfo();
        
        
        /**
         * Reads both names straight from the opening tag and returns FINISH_REQUEST, since toXML
         * writes nothing between the tags.
         */
        public int startElement(Attributes attrs) 
            throws SAXException {
            
            m_info.m_groupAttrName = attrs.getValue("group_attr_name");
            m_info.m_startValueAttrName = attrs.getValue("start_attr_name");
            return IXMLParser.FINISH_REQUEST;
        }

        
        protected IXMLParser createSubParser(String qName,  Attributes attrs) {
        
            if (qName.equalsIgnoreCase("query_definition"))
                return new Query.XMLParser();
            else return null;
        }
    
        protected String getEndElement() {
            return ELEMENT_TAG;
        }

        protected void handleEndChild() {}
        
    }
}

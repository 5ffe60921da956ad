/*
 * Describes where a list of choices comes from, in one of three ways: the values already present
 * (m_existingValues), a query referred to by name (m_query holding a String), or an inline Query
 * object, together with an attribute name. It travels as a DataObject built on a lazily created,
 * class-wide SDOType, as a dynamic_choices XML element, and back through fromDataObject or the
 * nested XMLParser. equals and hashCode follow the same three modes.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.Query;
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

public class DynamicChoicesInfo  implements Serializable {

    public boolean m_existingValues;
    /**
     * Holds either a String query name or a Query object; asDataObject and toXML treat any other
     * value, including null, as no query.
     */
    public Object m_query;
    public String m_attrName;
    
    private static final String ATTR_DC_EXISTING_VALUES = "DCE";
    private static final String ATTR_DC_ATTR_NAME = "DCAN";
    private static final String ATTR_DC_QUERY = "DCQ";
    private static final String ATTR_DC_QUERY_NAME = "DCQN";
    
    /**
     * Built once by initType, from the first constructor that runs; its DCQ attribute is typed
     * with a Query's own SDOType.
     */
    private static SDOType s_type;

    public DynamicChoicesInfo() {
        if (s_type == null)
            initType();
    }
    
    public DynamicChoicesInfo(boolean existingValues) {
        
        m_existingValues = existingValues;
        
        if (s_type == null)
            initType();
        
    }
    
    public DynamicChoicesInfo(Object query, String attrName) {

        m_query = query;
        m_attrName = attrName;
        
        if (s_type == null)
            initType();
    }
    
    /**
     * Copies the query reference, so the copy and the original share one Query object.
     */
    public DynamicChoicesInfo(DynamicChoicesInfo dc) {
        
        m_existingValues = dc.m_existingValues;
        m_query = dc.m_query;
        m_attrName = dc.m_attrName;
        
        if (s_type == null)
            initType();
        }
    
    
    @Override
	public boolean equals(Object o) {
        
        if (!(o instanceof DynamicChoicesInfo))
            return false;
        
        DynamicChoicesInfo di = (DynamicChoicesInfo)o;
        
        // Any two objects with m_existingValues set are equal regardless of name or query, and an
        // object with the flag set never equals one without it, in either order.
        if (di.m_existingValues)
            return m_existingValues;
        
        if (m_existingValues)
            return false;
        
        if (!String.valueOf(m_attrName).equals(String.valueOf(di.m_attrName)))
            return false;
        
        // Two objects without a query are equal when their names match. A String name never
        // equals a Query object.
        if (m_query == null)
            return di.m_query == null;
        
        return m_query.equals(di.m_query);
    }
    
    @Override
    public int hashCode() {
        // The query is left out: Query overrides equals without hashCode.
        return m_existingValues ? 1 : String.valueOf(m_attrName).hashCode();
    }
    
    public SDOType getSDOType() {
        return s_type;
    }
    
    /**
     * At most one of DCQN and DCQ holds data: a name goes to DCQN, an inline Query becomes a
     * one-element DataObject array in DCQ, and with no query both are null. An exception stops the
     * remaining assignments, but the object is still returned.
     */
    public DataObject asDataObject() {
    
        DataObject dob = new SimpleDataObject(s_type);
    
        try {
            dob.setAttributeValue(ATTR_DC_ATTR_NAME, m_attrName);
            
            if (m_query instanceof String) {
                dob.setAttributeValue(ATTR_DC_QUERY_NAME, m_query);
                dob.setAttributeValue(ATTR_DC_QUERY, null);
            }
            else if (m_query instanceof Query) {
                
                dob.setAttributeValue(ATTR_DC_QUERY_NAME, null);
                DataObject d = ((Query)m_query).asDataObject();
                dob.setAttributeValue(ATTR_DC_QUERY, new DataObject[] { d });
            }
            else {
                dob.setAttributeValue(ATTR_DC_QUERY, null);
                dob.setAttributeValue(ATTR_DC_QUERY_NAME, null);
            }
            
            dob.setAttributeValue(ATTR_DC_EXISTING_VALUES, new Boolean(m_existingValues));
        }
        catch (Exception e) {}
        
        return dob;
    }
    
    
    /**
     * Precedence on reading: the existing-values flag wins and drops the name and query, so DCE
     * true with DCAN "x" gives an object whose m_attrName is null. Otherwise a query name wins
     * over DCQ, which is read only when DCQN is null.
     */
    public static DynamicChoicesInfo fromDataObject(DataObject dob) {
       
        boolean existingValues = false;
        String attrName = null;
        String queryName = null;
        Query q = null;
        
        try { 
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_DC_EXISTING_VALUES);
            if (b != null) existingValues = b.booleanValue();                
        }
        catch (Exception e) {}
        
        
        try { attrName = (String)dob.getAttributeValue(ATTR_DC_ATTR_NAME); } catch (Exception e) {}
        
        try { 
            queryName = (String)dob.getAttributeValue(ATTR_DC_QUERY_NAME);
            
            if (queryName == null) {
                
                DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_DC_QUERY);
                if (d != null && d.length > 0) { 
                    
                    q = new Query();
                    q.initialiseFromDataObject(d[0]);
                }
            }
        }
        catch (Exception e) {}
        
        if (existingValues)
            return new DynamicChoicesInfo(true);
        else
            return (queryName != null) ? new DynamicChoicesInfo(queryName, attrName)
            		: new DynamicChoicesInfo(q, attrName);         
    }
    
    
    /**
     * Only a named query's text goes through ParserUtils.toXMLString; an inline Query is written
     * as a nested element at ident+2, and the closing tag is followed by " \r\n".
     */
    public String toXML(int ident, IXMLHelper helper) {
        
        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer); buffer.append("<dynamic_choices");
       
        if (m_attrName != null) {
            buffer.append(" attr_name=\""); buffer.append(m_attrName); buffer.append("\"");
        }
        if (m_existingValues)
            buffer.append(" existing_values=\"true\"");
        
        if (m_query instanceof String) {
            buffer.append(" query_name=\""); buffer.append(ParserUtils.toXMLString((String)m_query)); buffer.append("\"");
        }
        buffer.append(">");
        
        if (m_query instanceof Query)
            buffer.append(((Query)m_query).toXML(ident+2, helper));
      
        Utils.identLine(ident, buffer); 
        buffer.append("</dynamic_choices>");
        
        buffer.append(" \r\n");
        
        return buffer.toString();
    }
    
 
    private void initType() {
        
        s_type = new SDOType("DynamicChoicesInfo");
            
        try {
            s_type.addAttribute(ATTR_DC_ATTR_NAME,  SDOType.STRING);
            s_type.addAttribute(ATTR_DC_QUERY_NAME,  SDOType.STRING);
            // A Query is constructed here to obtain its SDOType, so that DCQ can hold the nested
            // Query DataObject that asDataObject stores.
            s_type.addAttribute(ATTR_DC_QUERY,  new Query().getSDOType());
             
            s_type.addAttribute(ATTR_DC_EXISTING_VALUES,  SDOType.BOOLEAN);
        } 
        catch (Exception e) {}
  
    }

    
    public static class XMLParser extends AbstractXMLParser {
        
        public DynamicChoicesInfo m_info = new DynamicChoicesInfo();
        
        
        public int startElement(Attributes attrs) 
            throws SAXException {
            
            m_info.m_attrName = attrs.getValue("attr_name");
            // Compares against the literal "true" in any case, and a missing attribute counts as
            // false.
            m_info.m_existingValues = "true".equalsIgnoreCase(attrs.getValue("existing_values"));
            
            String s = attrs.getValue("query_name");
            // A named query ends the element at once with FINISH_REQUEST; otherwise
            // CONTINUE_REQUEST allows a nested query_definition to reach createSubParser.
            if (s != null) {
                m_info.m_query = s;
                return IXMLParser.FINISH_REQUEST;
            }
            else return IXMLParser.CONTINUE_REQUEST;
        }

        
        protected IXMLParser createSubParser(String qName,  Attributes attrs) {
        
            if (qName.equalsIgnoreCase("query_definition"))
                return new Query.XMLParser();
            else return null;
        }
    
        protected String getEndElement() {
            return "dynamic_choices";
        }

        protected void handleEndChild() {
            
            // The cast holds because createSubParser never returns a sub-parser other than
            // Query.XMLParser.
            m_info.m_query = ((Query.XMLParser)m_subParser).m_query;
        }
    }
}

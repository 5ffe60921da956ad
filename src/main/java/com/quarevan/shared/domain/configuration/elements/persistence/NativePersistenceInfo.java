/*
 * Holds how an entity's attributes map onto columns of a native database table: a table name plus
 * a map from attribute name to AttributeDBColumnInfo. The state converts to and from an
 * openadaptor DataObject through a schema that is built once and shared, and to XML. The nested
 * XMLParser reads that XML back by pairing each attr_info wrapper's attr_name with the
 * attribute_persistence_info parsed inside it.
 */
package com.quarevan.shared.domain.configuration.elements.persistence;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NativePersistenceInfo
{
	public NativePersistenceInfo(){
		// The shared schema is built when the first instance is constructed, and later instances
		// reuse it.
		if(s_type == null) initType();
	}
	
	public DataObject asDataObject(){
		// Each map entry becomes a pair of the attribute name and a one-element array holding its
		// column info. A null map is stored as null, while an empty map gives an empty array.
		SimpleDataObject dataObject = new SimpleDataObject(s_type);
		try {
			dataObject.setAttributeValue(ATTR_TABLE_NAME, m_tableName);	
			if(m_attrInfo != null) {
				DataObject[] d = new DataObject[m_attrInfo.size()];
				int i = 0;
				for (Iterator iter = m_attrInfo.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					AttributeDBColumnInfo info = 
						(AttributeDBColumnInfo)entry.getValue();
					
					SimpleDataObject dob = 
						new SimpleDataObject(s_attrPersInfoType);
					
					dob.setAttributeValue(ATTR_PERS_INFO_ATTR_NAME, entry.getKey());
					dob.setAttributeValue(
							ATTR_PERS_INFO_INFO, 
							new DataObject[]{info.asDataObject()});
					
					d[i] = dob;
					i ++;
				}
				// Array order follows Hashtable iteration, so it is not stable.
				dataObject.setAttributeValue(ATTR_ATTR_PERS_INFO, d);
			}
			else {
				dataObject.setAttributeValue(ATTR_ATTR_PERS_INFO, null);
			}
		}
		catch(Exception e){}
		return dataObject;
	}
	
	/**
	 * Table name and attribute map are read in separate try blocks, so a failure in one does not
	 * block the other. An absent or empty array, or an InvalidParameterException partway through,
	 * leaves m_attrInfo null and drops any entries already read.
	 */
	public void initialiseFromDataObject(DataObject dataObject){	
		try{
			m_tableName = (String)dataObject.getAttributeValue(ATTR_TABLE_NAME);
		}
		catch(Exception e){}
		try{
			DataObject[] d = (DataObject[])dataObject.getAttributeValue(ATTR_ATTR_PERS_INFO);
			if(d != null && d.length > 0){
				m_attrInfo = new Hashtable();
				for (int i = 0; i < d.length; i++) {
					String attrName = 
						(String)d[i].getAttributeValue(ATTR_PERS_INFO_ATTR_NAME);
					DataObject[] dobs =  
						(DataObject[])d[i].getAttributeValue(ATTR_PERS_INFO_INFO);
					
					// Entries missing a name or info are skipped. Only the first element of the
					// info array is used, matching the one-element array that asDataObject writes.
					if (attrName == null
							|| dobs == null 
							|| dobs.length <= 0)
						continue;
					
					AttributeDBColumnInfo aci = 
						AttributeDBColumnInfo.fromDataObject(dobs[0]);
					
					m_attrInfo.put(attrName, aci);
				}
			}
			else {
				m_attrInfo = null;
			}
		}
		catch(InvalidParameterException ipe){
			m_attrInfo = null;
		}
	}	
	
	public SDOType getSDOType(){return s_type;}

	/**
	 * Each entry is wrapped in an attr_info element that carries the name. The inner info is
	 * written at the same ident as this element.
	 */
	public String toXML(int ident) {
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<").append(XMLParser.ELEMENT_TAG);
		
		if (m_tableName != null)
			buffer.append(" table_name=\"").append(ParserUtils.toXMLString(m_tableName)).append("\"");
		buffer.append(">");
		
		if(m_attrInfo != null)
		{
			for (Iterator iter = m_attrInfo.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry)iter.next();
				buffer.append("<attr_info attr_name=\"")
					.append(ParserUtils.toXMLString((String)entry.getKey()))
					.append("\" >\r\n");
				
				AttributeDBColumnInfo info =(AttributeDBColumnInfo)entry.getValue();
				buffer.append(info.toXML(ident));
				buffer.append("\r\n");
				buffer.append("</attr_info>\r\n");
			}
		}
		Utils.identLine(ident, buffer);
		buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
		
		return buffer.toString();
	}
	
	/**
	 * The per-attribute type is built first because s_type refers to it. Failures are swallowed.
	 */
	private void initType(){
		s_type = new SDOType("NativePersistenceInfo");
		s_attrPersInfoType = new SDOType("NativeAttributePersistenceInfo");
		try{
			s_attrPersInfoType.addAttribute(ATTR_PERS_INFO_ATTR_NAME, SDOType.STRING);
			s_attrPersInfoType.addAttribute(
					ATTR_PERS_INFO_INFO, 
					new AttributeDBColumnInfo().getSDOType());
			s_type.addAttribute(ATTR_ATTR_PERS_INFO, s_attrPersInfoType);
			s_type.addAttribute(ATTR_TABLE_NAME, SDOType.STRING);
		}catch(Exception e){}
	}

	public String m_tableName;
	/**
	 * Maps an attribute name to an AttributeDBColumnInfo.
	 */
	public Hashtable m_attrInfo;

	private static final String ATTR_TABLE_NAME = "TN";
	private static final String ATTR_ATTR_PERS_INFO = "API";
	private static final String ATTR_PERS_INFO_ATTR_NAME = "AN";
	private static final String ATTR_PERS_INFO_INFO = "Info";
	
	private static transient SDOType s_type;
	private static transient SDOType s_attrPersInfoType;
	
	public static class XMLParser extends AbstractXMLParser
	{
		public int startElement(Attributes attrs) throws SAXException
        {
			m_info = new NativePersistenceInfo();
			m_info.m_tableName = attrs.getValue("table_name");
			
			return IXMLParser.CONTINUE_REQUEST;
        }
		
	    /**
	     * An attr_info element gets no sub-parser of its own. Its name is remembered so that the
	     * attribute_persistence_info nested inside it can be stored under that name.
	     */
	    public int startChild(String qName, Attributes attrs) throws SAXException
	    {
	        if(qName.equalsIgnoreCase("attr_info")){
	    	    m_curAttrName = attrs.getValue("attr_name");
	    	    return IXMLParser.CONTINUE_REQUEST;
	        }    
	        return super.startChild(qName, attrs);
	    }        
	    
        protected IXMLParser createSubParser(String qName, Attributes attrs)
        {
            if(qName.equalsIgnoreCase("attribute_persistence_info"))
                return new AttributeDBColumnInfo.XMLParser();
            return null;
        }
		
		protected void handleEndChild()
		{
	    	// Stores the parsed info only when a name is pending, then clears the name. A second
	    	// info inside the same attr_info, or one without attr_name, is dropped.
	    	if(m_subParser instanceof AttributeDBColumnInfo.XMLParser){
	    	    if(m_curAttrName != null){
	    		    if(m_info.m_attrInfo == null)
	    		    	m_info.m_attrInfo = new Hashtable();
	    		    	
	    		    AttributeDBColumnInfo aci = 
	    		    	((AttributeDBColumnInfo.XMLParser)m_subParser).m_info;
	    		    
	    		    m_info.m_attrInfo.put(m_curAttrName, aci);
	    	    }
	    	    
	    	    m_curAttrName = null;
	    	}
	    }
		
		protected String getEndElement()
        {
            return ELEMENT_TAG;
        }
		
		public NativePersistenceInfo m_info;
		private transient String m_curAttrName;
		
		public static final String ELEMENT_TAG = "database_native";
	}
}

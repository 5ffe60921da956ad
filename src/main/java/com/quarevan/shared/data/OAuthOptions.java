/*
 * Holds an app id, an app secret and a companion attribute string for each, and moves them between
 * a DataObject, XML and the nested XMLParser. asDataObject and fromDataObject convert using an
 * SDOType created in the constructor, and deepCopy is a round trip through them. toXML writes a
 * self-closing oauth_options element with escaped attribute values, and XMLParser reads those same
 * attributes back from the start tag.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OAuthOptions implements Serializable{
	private String m_appId;
	private String m_appSecret;
	private String m_appIdAttr;
	private String m_appSecretAttr;
	
	//SDO attribute names
	private static final String ATTR_APP_ID = "AID";
	private static final String ATTR_APP_SECRET = "ASE";
	private static final String ATTR_APP_ID_ATTR = "AIDA";
	private static final String ATTR_APP_SEC_ATTR = "ASEA";
	
	/**
	 * This field is not static, so every constructor call builds a new SDOType and each instance
	 * carries its own.
	 */
	private SDOType s_type;
	
	public OAuthOptions() {
		if(s_type == null){
			initType();
		}
	}
	
	
	public String getAppID() {
		return m_appId;
	}
	
	public void setAppID(String appID) {
		m_appId = appID;
	}
	
	public String getAppSecret() {
		return m_appSecret;
	}
	
	public void setAppSecret(String appSecret) {
		m_appSecret = appSecret;
	}
	
	
	public String getAppIDAttribute() {
		return m_appIdAttr;
	}
	
	public void setAppIDAttribute(String appIDAttr) {
		m_appIdAttr = appIDAttr;
	}
	
	
	public String getAppSecretAttribute() {
		return m_appSecretAttr;
	}
	
	public void setAppSecretAttribute(String appSecretAttr) {
		m_appSecretAttr = appSecretAttr;
	}
	
	/**
	 * Return a deep copy of this OAuthOptions object.
	 * @return deep copy of this OAuthOptions object.
	 */
	public OAuthOptions deepCopy(){
		try {
			// Returns null instead of a copy if fromDataObject throws.
			return fromDataObject(asDataObject());
		} catch (Exception e) {
			return null;
		}
	}
	
	public DataObject asDataObject(){
		// The keys used here and in fromDataObject must match those registered in initType.
		DataObject dob = new SimpleDataObject(s_type);
		try{
			dob.setAttributeValue(ATTR_APP_ID, m_appId);
			dob.setAttributeValue(ATTR_APP_SECRET, m_appSecret);
			dob.setAttributeValue(ATTR_APP_ID_ATTR, m_appIdAttr);
			dob.setAttributeValue(ATTR_APP_SEC_ATTR, m_appSecretAttr);
			}catch(InvalidParameterException e){
				//Shouldn't happen
			}
		return dob;
		
	}
	
	/**
	 * Each attribute read catches InvalidParameterException on its own, so that field stays null
	 * while the other fields still load.
	 */
	public static OAuthOptions fromDataObject(DataObject dob) throws DataObjectException{
		OAuthOptions options = new OAuthOptions();
		try {
			options.m_appId = (String)dob.getAttributeValue(ATTR_APP_ID);
		}
		catch(InvalidParameterException e){
			//Shouldn't happen
		}
		try {
			options.m_appSecret = (String)dob.getAttributeValue(ATTR_APP_SECRET);
		}
		catch(InvalidParameterException e){
			//Shouldn't happen
		}
		try {
			options.m_appIdAttr = (String)dob.getAttributeValue(ATTR_APP_ID_ATTR);
		}
		catch(InvalidParameterException e){
			//Shouldn't happen
		}
		try {
			options.m_appSecretAttr = (String)dob.getAttributeValue(ATTR_APP_SEC_ATTR);
		}
		catch(InvalidParameterException e){
			//Shouldn't happen
		}
		
		return options;
	}
	
	public SDOType getSDOType(){
		return s_type;
	}
	
	private void initType(){
		s_type = new SDOType("OAuthOptions");
		try {
			s_type.addAttribute(ATTR_APP_ID, SDOType.STRING);
			s_type.addAttribute(ATTR_APP_ID_ATTR, SDOType.STRING);
			s_type.addAttribute(ATTR_APP_SECRET, SDOType.STRING);
			s_type.addAttribute(ATTR_APP_SEC_ATTR, SDOType.STRING);
			
		} catch (Exception e) {
			// Shouldn't happen
		} 
	}
	
	/**
	 * Every non-null field is escaped with ParserUtils.toXMLString, and null fields are left out,
	 * so the parser reads them back as null.
	 */
	public String toXML(int ident){
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		
		if(m_appId != null){
			buffer.append(" app_id=\"");
			buffer.append(ParserUtils.toXMLString(m_appId));
			buffer.append("\"");
		}
		
		if(m_appIdAttr != null){
			buffer.append(" app_id_attr=\"");
			buffer.append(ParserUtils.toXMLString(m_appIdAttr));
			buffer.append("\"");
		}
		
		if(m_appSecret != null){
			buffer.append(" app_secret=\"");
			buffer.append(ParserUtils.toXMLString(m_appSecret));
			buffer.append("\"");
		}
		
		if(m_appSecretAttr != null){
			buffer.append(" app_secret_attr=\"");
			buffer.append(ParserUtils.toXMLString(m_appSecretAttr));
			buffer.append("\"");
		}
		
		// The tag is self-closing because all data sits in attributes; the parser stops at the
		// start tag.
		buffer.append("/> \r\n");
		
		return buffer.toString();
	}

	public static class XMLParser extends AbstractXMLParser{
		public static final String ELEMENT_TAG = "oauth_options";
		/**
		 * Each parser instance fills its own fresh OAuthOptions.
		 */
		public OAuthOptions m_options = new OAuthOptions();
		
		/**
		 * Attributes that are absent become null. The method returns FINISH_REQUEST because the
		 * element has no children to parse.
		 */
		public int startElement(Attributes attrs) throws SAXException {
			m_options.m_appId = attrs.getValue("app_id");
			m_options.m_appIdAttr = attrs.getValue("app_id_attr");
			m_options.m_appSecret = attrs.getValue("app_secret");
			m_options.m_appSecretAttr = attrs.getValue("app_secret_attr");
			return IXMLParser.FINISH_REQUEST;
		}

		protected String getEndElement() {
			return ELEMENT_TAG;
		}
		
		
	}

	
}

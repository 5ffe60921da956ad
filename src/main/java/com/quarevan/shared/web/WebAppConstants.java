package com.quarevan.shared.web;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.IEntity;

/**
 * The purpose of this class is to define common web constants of the application. 
 */
public class WebAppConstants {
	
	/**
	 * The string values are the real keys; two constants sharing a value would overwrite each
	 * other's stored entry.
	 */
	public static final String SERVER_SESSION = "ServerSession";
	public static final String LOGIN_NAME = "LoginName";
	public static final String WEB_APP_DIR = "BAS_Web_App_Dir";
	public static final String WEB_APP_LIB_DIR = "BAS_Web_App_Lib_Dir";
	public static final String DOMAIN_VERSIONS = "DomainVersions";
	public static final String DOMAIN_VERSIONS_TESTING = "DomainVersionsTesting";
	public static final String CONNECTION_FACTORY = "ConnectionFactory";
	public static final String LOGIN_HOST_SERVER = "BAS_Login_HostServer";
	public static final String LOGIN_SERVER_PORT = "BAS_Login_ServerPort";
	public static final String LOGIN_MODE = "BAS_Login_Mode";
	public static final String LOGIN_USER_NAME = "BAS_Login_UserName";
	public static final String LOGIN_PASSWORD = "BAS_Login_Password";
	public static final String LOGIN_CLEAR_PASSWORD = "BAS_Login_ClearPassword";
	public static final String LOGIN_REMOTE_ADDR = "BAS_Login_RemoteAddr";
	public static final String LOGIN_REFERRING_URL = "BAS_Login_Referrer";
	public static final String LOGIN_DOMAIN_NAME = "BAS_Login_DomainNamer";
	public static final String LOGIN_PLATFORM = "BAS_Login_Platform";
	public static final String LOGIN_IS_NATIVE_MOBILE = "BAS_Login_NativeMobile";

	
	/**
	 * Value is in milliseconds.
	 */
	public static final int TIME_OUT = 60*60*1000; // 3600000 = one hour
	
	public static final String SERVER_NAME_PROP="ServerName";
	public static final String SERVER_PORT_PROP="ServerPort";
	public static final String SESSION_TIMEOUT="SessionTimeout";
	public static final String SERVER_INFO="ServerInfo";

	/**
	 * Session object of database Interface
	 */
	public static final String DATABASE_INTERFACE="BAS_DBIF";
	/**
	 * Session object of the custom functions library
	 */
	public static final String CUSTOM_FUNC_LIBRARIES="BAS_CFL";
	/**
	 * Session object of the temp resource manager
	 */
	public static final String TEMP_RESOURCE_MANAGER="BAS_TEMP_RESOURCE_MANAGER";
	/**
	 * list of loaded services in current session
	 */
	public static final String SERVICES_DEPLOYED="BAS_SERVICES_DEPLOYED";
	
	/**
	 * GoogleAccessToken
	 */
	public static final String GOOGLE_ACCESS_TOKEN="BAS_GOOGLE_ACT";
	/**
	 * GoogleAccessTokenErrorMsg
	 */
	public static final String GOOGLE_ACCESS_TOKEN_ERROR_MSG="BAS_GOOGLE_ACT_ERROR";
	/**
	 * GoogleAccessTokenAttempts
	 */
	public static final String GOOGLE_ACCESS_TOKEN_ATTEMPTS="BAS_GOOGLE_ACT_ATTEMPTS";
	/**
	 * GoogleAccessApiID
	 */
	public static final String GOOGLE_ACCESS_API_ID_ATTR="BAS_GOOGLE_ACT_API_ID";
	/**
	 * GoogleAccessApiSecret
	 */
	public static final String GOOGLE_ACCESS_API_SECRET_ATTR="BAS_GOOGLE_ACT_API_SECRET";
	
	/**
	 * CrossFilterAccessToken
	 */
	public static final String CF_ACCESS_TOKEN="BAS_CF_ACT";
	/**
	 * CrossFilterAccessTokenErrorMsg
	 */
	public static final String CF_ACCESS_TOKEN_ERROR_MSG="BAS_CF_ACT_ERROR";
	/**
	 * CrossFilterAccessTokenAttempts
	 */
	public static final String CF_ACCESS_TOKEN_ATTEMPTS="BAS_CF_ATTEMPTS";
	/**
	 * CrossFilterAccessApiID
	 */
	public static final String CF_ACCESS_API_ID_ATTR="BAS_CF_ACT_API_ID";
	/**
	 * CrossFilterAccessApiSecret
	 */
	public static final String CF_ACCESS_API_SECRET_ATTR="BAS_CF_ACT_API_SECRET";
	
	public static final String ACCESS_TOKEN_RECEIVED_TIME = "BAS_ACT_RECEIVED";
	
	/**
	 * Session key telling ExtGridEncoder to use the entity ids cached in the session.
	 */
	public static final String EXT_GRID_ENCODER_USE_CACHED_ENTS = "BAS_EGE_USE_CACHE";
	
	/**
	 * Constant to save Logged in User in the Session, used by ExtGridEncoder.
	 */
	public static final String EXT_GRID_ENCODER_LOGGED_IN_USER = "BAS_EGE_LU";
	
	/**
	 * Constant to save system settings in the Session, used by ExtGridEncoder.
	 */
	public static final String EXT_GRID_ENCODER_SYSTEM_SETTINGS = "BAS_EGE_SS";
	
	

	/**
	 * @param entity
	 * @param attrName
	 * @param domainVersion
	 * @param testingMode
	 * @return image name built from the partial name, entity id, version number and document type
	 */
	public static String getImageName(IEntity entity, String attrName, IDomainVersion domainVersion, boolean testingMode) {
		String imageName = getPartialImageName(entity.getName(),attrName,domainVersion,testingMode);
		// temp keeps growing after imageName is taken, so the doctype is appended to the full name
		// including id and version.
		StringBuilder temp = new StringBuilder(String.valueOf(imageName));
		temp.append("_");
		temp.append(entity.getId());
		temp.append("_");
		temp.append(entity.getVersionNo());
		imageName = temp.toString();
		String fileName = null;
		// A failure here, including a non-String value, is printed and treated like a missing
		// doctype, so the name then ends at the version number.
		try {
			fileName = (String)entity.getAttributeValue(attrName+"."+"DOCTYPE");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		// With id 42, version 3 and doctype "jpg", the result is the partial name followed by
		// "_42_3_jpg".
		if(fileName !=null ) {
			temp.append("_");
			temp.append(fileName);
			imageName = temp.toString();
		}
		
		return imageName;
	}
	
	
	
	/**
	 * @param entityName
	 * @param attrName
	 * @param domainVersion
	 * @param testingMode
	 * 
	 * @return partial image name to be used for extracting extensions
	 */
	public static String  getPartialImageName(String entityName, String attrName, IDomainVersion domainVersion, boolean testingMode) {
		// There is no separator between the mode and the version text. With domain "Sales", not
		// testing, entity "Order" and attribute "Photo", the result is "Sales_om" + version text +
		// "_Order_Photo". Every name from getImageName starts with this string.
		String imagePartialName = new StringBuilder(String.valueOf(domainVersion.getDomainName())).append("_").append(testingMode?"tm":"om").append(domainVersion.getVersionInfo().toString()).append("_").append(entityName).append("_").append(attrName).toString();
		
		return imagePartialName;
	}
	


	
}

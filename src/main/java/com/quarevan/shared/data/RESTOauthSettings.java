package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Properties;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** This class is used to hold settings related to only the
 * configuration of the REST service as a Service Proxy.
 * Attributes of this class relate directly to the
 * processes that need to be done as part of the OAuth 1.0/2.0
 * flow.  OAuth 2.0 is structured differently from OAuth 1.0
 * and so a large part of this class relates only to the
 * OAuth 1.0 settings.
 */
public class RESTOauthSettings implements Serializable, IServiceParameter
{
	// Flag to indicate what version of the OAuth
	// protocol we are dealing with here...
	public static final int OAUTH_VERSION_1_0 = 1;
	public static final int OAUTH_VERSION_2_0 = 2;

	// Signature services.
	public static final int SIGNATURE_HMACSSHA1 = 0;
	public static final int SIGNATURE_PLAIN_TEXT = 1;

	// Where the signature is placed: the header or the query string...
	public static final int SIGNATURE_TYPE_HEADER = 0;
	public static final int SIGNATURE_TYPE_QUERY_STRING = 1;

	// How the client authentication is to be made...
	public static final int CLIENT_AUTH_TYPE_BASIC = 0;
	public static final int CLIENT_AUTH_TYPE_BODY = 1;

	// This is a regex used to retrieve the access token from
	// the output of a service's access token request.
	public static final String ACCESS_TOKEN_REGEX_20 = "access_token=([^&]+)";

	// OAuth 1.0 token & token secret...
	public static final String TOKEN_REGEX_10 = "oauth_token=([^&]+)";
	/**
	 * Unlike the token pattern, the secret may be empty. For
	 * "oauth_token=t1&oauth_token_secret=&x=1" group 1 of this pattern is the empty string rather
	 * than no match. The token pattern cannot match inside "oauth_token_secret=" because its "="
	 * must directly follow "oauth_token".
	 */
	public static final String TOKEN_SECRET_REGEX_10 = "oauth_token_secret=([^&]*)";

	// This is a regex used to retrieve the access token from
	// the JSON output of a service's access token request.
	public static final String ACCESS_TOKEN_JSON_REGEX = "\"access_token\"\\s*:\\s*\"(\\S*?)\"";

	// OAuth 1.0 token & token secret in a JSON response...
	public static final String TOKEN_JSON_REGEX_10 = "\"oauth_token\":\\s*\"(\\S*?)\"";
	/**
	 * These 1.0 JSON patterns allow whitespace only after the colon, whereas
	 * ACCESS_TOKEN_JSON_REGEX also allows it before. In all the JSON patterns \S*? stops at the
	 * first closing quote and fails on values containing whitespace. For {"access_token": "ab12",
	 * "token_type": "x"}, group 1 is "ab12".
	 */
	public static final String TOKEN_SECRET_JSON_REGEX_10 = "\"oauth_token_secret\":\\s*\"(\\S*?)\"";

	// Regexes used to retrieve the refresh token...
	public static final String REFRESH_TOKEN_REGEX = "refresh_token=([^&]+)";

	public static final String REFRESH_TOKEN_JSON_REGEX = "\"refresh_token\"\\s*:\\s*\"(\\S*?)\"";

	/**
	 * Defaults to 2.0, and fromProperties and XMLParser keep this when no version is stored.
	 * Versions and the other codes above are stored as plain ints in properties, data objects and
	 * XML, so changing a constant's value would change the meaning of settings already saved.
	 */
	public int m_oauthVersion = OAUTH_VERSION_2_0;

	// Reference to the variable stored as part of the
	// METADATA dictionary...

	public static final String API_ID_REF = "{API_ID}";
	public static final String API_SECRET_REF = "{API_SECRET}";
	public static final String SCOPE_REF = "{SCOPE}";
	public static final String REDIRECT_URL_REF = "{REDIRECT_URL}";

	// The API (client) ID.
	public String m_apiId;

	// The API (client) secret.
	public String m_apiSecret;

	// Scope of the request...
	public String m_scope;

	// Service for which we require a signature.
	public int m_signatureService = SIGNATURE_HMACSSHA1;

	// The type of signatore to use...
	public int m_signatureType = SIGNATURE_TYPE_HEADER;

	public int m_clientAuthType = CLIENT_AUTH_TYPE_BASIC;
	// URL for OAuth authorization initialisation...
	public String m_authorizationUrl;

	// The name of the parameter in the authorization redirect code query string
	// that will hold the verifier code; for OAuth 1.0 we will set this
	// value to be "oauth_verifier" where as for OAuth 2.0 we use "code".
	public String m_verifierParamName = "code";

	// URL used to obtain the access token...
	public String m_accessTokenUrl;

	// The verb used for the access token request...
	public int m_accessTokenRequestVerb = RESTServiceDescription.VERB_POST;

	// Any parameters that need to be included in the call for obtaining
	// an access token...
	public String m_accessTokenRequestJson;

	// The regular expression used to extract the access token from the
	// output of the request to the access token URL; OAuth 1.0 & 2.0
	// require different sets of query parameters.
	public String m_accessTokenExtractorRegex = ACCESS_TOKEN_JSON_REGEX;

	// The regular expression used to extract the access token secret from the
	// output of the request to the access token URL; OAuth 1.0 & 2.0
	// require different sets of query parameters.
	public String m_accessTokenSecretExtractorRegex = TOKEN_SECRET_REGEX_10;

	// Extra settings required for OAuth 1.0...
	public String m_requestTokenRequestUrl;
	public int m_requestTokenRequestVerb = RESTServiceDescription.VERB_POST;

	// The regular expressiosn used to extract the request tokens; OAuth 1.0 & 2.0
	// require different sets of query parameters.
	public String m_requestTokenExtractorRegex = TOKEN_REGEX_10;
	public String m_requestTokenSecretExtractorRegex = TOKEN_SECRET_REGEX_10;

	// Expressions used to identify an access token and token secret
	// from a JSON response;
	public String m_accessTokenExpr;
	public String m_accessTokenSecretExpr;
	public String m_refreshTokenExpr;

	// URL & other parameters that will be used to obtain a new
	// authorisation token using the refresh token...
	public String m_refreshTokenUrl;
	public String m_refreshTokenQueryStr;
	public String m_refreshTokenJson;

	// The regular expression used to extract the refresh token; OAuth 1.0 & 2.0
	// require different sets of query parameters.
	public String m_refreshTokenExtractorRegex = REFRESH_TOKEN_REGEX;

	// The HTTP error code (-1 if none) and the response string that
	// indicate an expired token.
	public int m_expiredTokenHttpErrorCode = -1;
	public String m_expiredTokenStr;

	/**
	 * Shared by all instances and built by the first constructor call. asDataObject needs it
	 * before it can create a SimpleDataObject.
	 */
	private static SDOType s_type = null;

	// Attribute names used in the data object and property representations
	private static String ATTR_OAUTH_VERSION = "VERSION";

	/**
	 * These keys name the stored values in both Properties and data objects, including the odd
	 * spellings such as AUTHOR_URL and REFRESG_TOKEN_JSON. Renaming one stops values stored under
	 * the old name from being read back. Keep them in step with initType.
	 */
	private static String ATTR_API_ID = "API_ID";

	private static String ATTR_API_SECRET = "API_SECRET";

	private static String ATTR_SCOPE = "SCOPE";

	private static String ATTR_SIGN_SERVICE = "SIGNATURE_SERVICE";

	private static String ATTR_SIGN_TYPE = "SIGNATURE_TYPE";

	private static String ATTR_CLIENT_AUTH_TYPE = "CLIENT_AUTH_TYPE";

	private static String ATTR_AUTH_URL = "AUTHOR_URL";

	private static String ATTR_VERIFIER_PARAM = "VERIFIER";

	private static String ATTR_ACCESS_TOKEN_URL = "ACCESS_TOKEN_URL";

	private static String ATTR_ACCESS_TOKEN_VERB = "ACCESS_TOKEN_VERB";

	private static String ATTR_ACCESS_TOKEN_JSON = "ACCESS_TOKEN_JSON";

	private static String ATTR_AT_EXTRACTOR = "ACCESS_TOKEN_EXTRACTOR";

	private static String ATTR_ATS_EXTRACTOR = "ACCESS_TOKEN_SECRET_EXTRACTOR";

	private static String ATTR_REQUEST_TOKEN_URL = "REQUEST_TOKEN_URL";

	private static String ATTR_REQUEST_TOKEN_VERB = "REQUEST_TOKEN_VERB";

	private static String ATTR_RT_EXTRACTOR = "REQUEST_TOKEN_EXTRACTOR";

	private static String ATTR_RTS_EXTRACTOR = "REQUEST_TOKEN_SECRET_EXTRACTOR";

	private static String ATTR_ACCESS_TOKEN_EXPR = "ACCESS_TOKEN_EXPRESSION";

	private static String ATTR_ACCESS_TOKEN_SECRET_EXPR = "ACCESS_TOKEN_SECRET_EXPRESSION";

	private static String ATTR_REFRESH_TOKEN_EXPR = "REFRESH_TOKEN_EXPRESSION";

	private static String ATTR_REFRESH_TOKEN_URL = "REFRESH_TOKEN_URL";

	private static String ATTR_REFRESH_TOKEN_QS = "REFRESH_TOKEN_QUERY_STRING";

	private static String ATTR_REFRESH_TOKEN_JSON = "REFRESG_TOKEN_JSON";

	private static String ATTR_RFT_EXTRACTOR = "REFRESH_TOKEN_EXTRACTOR";

	private static String ATTR_EXPIRED_TOKEN_CODE = "EXPIRED_TOKEN_CODE";

	private static String ATTR_EXPIRED_TOKEN_STR = "EXPIRED_TOKEN_STRING";

	public RESTOauthSettings()
	{
		// fromProperties and XMLParser also construct through here, so s_type is set before any
		// data object is built.
		synchronized (RESTOauthSettings.class)
		{
			if (s_type == null)
				initType();
		}
	}

	public SDOType getSDOType()
	{
		return s_type;
	}

	public RESTOauthSettings deepCopy()
	{
		// Copies by a round trip through a data object, so only attributes declared in initType
		// are copied. If reading fails part way, the copy keeps the values read so far and
		// constructor defaults for the rest, and the caller is not told.
		DataObject d = asDataObject();
		RESTOauthSettings result = new RESTOauthSettings();

		try
		{
			result.initialiseFromDataObject(d);
		}
		catch(Exception e)
		{
			// We ignore this;
		}

		return result;
	}

	/** Converts these settings into a property object.
	 */
	public Properties toProperties()
	{
		// Properties rejects null values, so string fields are written only when set, while
		// numeric fields are always written. A missing key therefore reads back as null, except
		// where fromProperties substitutes a default.
		Properties result = new Properties();

		if (m_accessTokenExpr != null)
			result.setProperty(ATTR_ACCESS_TOKEN_EXPR, m_accessTokenExpr);

		if (m_accessTokenRequestJson != null)
			result.setProperty(ATTR_ACCESS_TOKEN_JSON, m_accessTokenRequestJson);

		if (m_accessTokenExtractorRegex != null)
			result.setProperty(ATTR_AT_EXTRACTOR, m_accessTokenExtractorRegex);

		result.setProperty(ATTR_ACCESS_TOKEN_VERB, (new Integer(m_accessTokenRequestVerb)).toString());

		if (m_accessTokenSecretExpr != null)
			result.setProperty(ATTR_ACCESS_TOKEN_SECRET_EXPR, m_accessTokenSecretExpr);

		if (m_accessTokenSecretExtractorRegex != null)
			result.setProperty(ATTR_ATS_EXTRACTOR, m_accessTokenSecretExtractorRegex);

		if (m_accessTokenUrl != null)
			result.setProperty(ATTR_ACCESS_TOKEN_URL, m_accessTokenUrl);

		if (m_apiId != null)
			result.setProperty(ATTR_API_ID, m_apiId);

		if (m_apiSecret != null)
			result.setProperty(ATTR_API_SECRET, m_apiSecret);

		if (m_authorizationUrl != null)
			result.setProperty(ATTR_AUTH_URL, m_authorizationUrl);

		result.setProperty(ATTR_EXPIRED_TOKEN_CODE, (new Integer(m_expiredTokenHttpErrorCode)).toString());

		if (m_expiredTokenStr != null)
			result.setProperty(ATTR_EXPIRED_TOKEN_STR, m_expiredTokenStr);

		result.setProperty(ATTR_OAUTH_VERSION, (new Integer(m_oauthVersion)).toString());

		if (m_refreshTokenExpr != null)
			result.setProperty(ATTR_REFRESH_TOKEN_EXPR, m_refreshTokenExpr);

		if (m_refreshTokenExtractorRegex != null)
			result.setProperty(ATTR_RFT_EXTRACTOR, m_refreshTokenExtractorRegex);

		if (m_refreshTokenJson != null)
			result.setProperty(ATTR_REFRESH_TOKEN_JSON, m_refreshTokenJson);

		if (m_refreshTokenQueryStr != null)
			result.setProperty(ATTR_REFRESH_TOKEN_QS, m_refreshTokenQueryStr);

		if (m_refreshTokenUrl != null)
			result.setProperty(ATTR_REFRESH_TOKEN_URL, m_refreshTokenUrl);

		if (m_requestTokenExtractorRegex != null)
			result.setProperty(ATTR_RT_EXTRACTOR, m_requestTokenExtractorRegex);

		if (m_requestTokenRequestUrl != null)
			result.setProperty(ATTR_REQUEST_TOKEN_URL, m_requestTokenRequestUrl);

		result.setProperty(ATTR_REQUEST_TOKEN_VERB, (new Integer(m_requestTokenRequestVerb)).toString());

		if (m_requestTokenSecretExtractorRegex != null)
			result.setProperty(ATTR_RTS_EXTRACTOR, m_requestTokenSecretExtractorRegex);

		if (m_scope != null)
			result.setProperty(ATTR_SCOPE, m_scope);

		result.setProperty(ATTR_SIGN_SERVICE, (new Integer(m_signatureService)).toString());

		if (m_verifierParamName != null)
			result.setProperty(ATTR_VERIFIER_PARAM, m_verifierParamName);

		result.setProperty(ATTR_SIGN_TYPE, (new Integer(m_signatureType)).toString());

		result.setProperty(ATTR_CLIENT_AUTH_TYPE, (new Integer(m_clientAuthType)).toString());

		return result;
	}

	public static RESTOauthSettings fromProperties(Properties p)
	{
		RESTOauthSettings settings = new RESTOauthSettings();
		// The version is read first because the defaults for the access token extractor and the
		// verifier parameter below depend on it. A value that is not a number throws
		// NumberFormatException here, as it does for every numeric key below.
		String s = p.getProperty(ATTR_OAUTH_VERSION);

		if (s != null)
			settings.m_oauthVersion = Integer.parseInt(s);

		settings.m_accessTokenExpr = p.getProperty(ATTR_ACCESS_TOKEN_EXPR);

		s = p.getProperty(ATTR_AT_EXTRACTOR);

		if (s != null)
			settings.m_accessTokenExtractorRegex = s;
		else
		{
			// With no stored extractor, version 1 switches to the form-encoded token pattern,
			// while version 2 keeps the JSON default.
			if (settings.m_oauthVersion == OAUTH_VERSION_1_0)
				settings.m_accessTokenExtractorRegex = TOKEN_REGEX_10;
		}

		settings.m_accessTokenRequestJson = p.getProperty(ATTR_ACCESS_TOKEN_JSON);

		s = p.getProperty(ATTR_ACCESS_TOKEN_VERB);

		if (s != null)
			settings.m_accessTokenRequestVerb = Integer.parseInt(s);

		settings.m_accessTokenSecretExpr = p.getProperty(ATTR_ACCESS_TOKEN_SECRET_EXPR);

		s = p.getProperty(ATTR_ATS_EXTRACTOR);

		if (s != null)
			settings.m_accessTokenSecretExtractorRegex = s;

		settings.m_accessTokenUrl = p.getProperty(ATTR_ACCESS_TOKEN_URL);

		settings.m_apiId = p.getProperty(ATTR_API_ID);

		settings.m_apiSecret = p.getProperty(ATTR_API_SECRET);

		settings.m_authorizationUrl = p.getProperty(ATTR_AUTH_URL);

		s = p.getProperty(ATTR_EXPIRED_TOKEN_CODE);

		if (s != null)
			settings.m_expiredTokenHttpErrorCode = Integer.parseInt(s);

		settings.m_expiredTokenStr = p.getProperty(ATTR_EXPIRED_TOKEN_STR);

		settings.m_refreshTokenExpr = p.getProperty(ATTR_REFRESH_TOKEN_EXPR);

		settings.m_refreshTokenJson = p.getProperty(ATTR_REFRESH_TOKEN_JSON);

		settings.m_refreshTokenQueryStr = p.getProperty(ATTR_REFRESH_TOKEN_QS);

		settings.m_refreshTokenUrl = p.getProperty(ATTR_REFRESH_TOKEN_URL);

		s = p.getProperty(ATTR_RFT_EXTRACTOR);

		if (s != null)
			settings.m_refreshTokenExtractorRegex = s;

		// An absent key keeps the default, as the secret extractor below does.
		s = p.getProperty(ATTR_RT_EXTRACTOR);

		if (s != null)
			settings.m_requestTokenExtractorRegex = s;

		settings.m_requestTokenRequestUrl = p.getProperty(ATTR_REQUEST_TOKEN_URL);

		s = p.getProperty(ATTR_REQUEST_TOKEN_VERB);

		if (s != null)
			settings.m_requestTokenRequestVerb = Integer.parseInt(s);

		s = p.getProperty(ATTR_RTS_EXTRACTOR);

		if (s != null)
			settings.m_requestTokenSecretExtractorRegex = s;

		settings.m_scope = p.getProperty(ATTR_SCOPE);

		s = p.getProperty(ATTR_SIGN_SERVICE);

		if (s != null)
			settings.m_signatureService = Integer.parseInt(s);

		s = p.getProperty(ATTR_SIGN_TYPE);

		if (s != null)
			settings.m_signatureType = Integer.parseInt(s);

		s = p.getProperty(ATTR_CLIENT_AUTH_TYPE);

		if (s != null)
			settings.m_clientAuthType = Integer.parseInt(s);

		s = p.getProperty(ATTR_VERIFIER_PARAM);
		if (s != null)
			settings.m_verifierParamName = s;
		else
		{
			// For version 1 with no stored name, the parameter becomes "oauth_verifier", while
			// version 2 keeps "code".
			if (settings.m_oauthVersion == OAUTH_VERSION_1_0)
				settings.m_verifierParamName = "oauth_verifier";
		}

		return settings;
	}

	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(s_type);

		// All attributes share one try block. If setting any one fails, the ones after it are left
		// unset and the object is still returned.
		try
		{
			// initType declares this attribute, but initialiseFromDataObject does not read it
			// back.
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			dob.setAttributeValue(ATTR_ACCESS_TOKEN_EXPR, m_accessTokenExpr);
			dob.setAttributeValue(ATTR_ACCESS_TOKEN_SECRET_EXPR, m_accessTokenSecretExpr);
			dob.setAttributeValue(ATTR_ACCESS_TOKEN_JSON, m_accessTokenRequestJson);
			dob.setAttributeValue(ATTR_ACCESS_TOKEN_URL, m_accessTokenUrl);
			dob.setAttributeValue(ATTR_ACCESS_TOKEN_VERB, new Integer(m_accessTokenRequestVerb));
			dob.setAttributeValue(ATTR_API_ID, m_apiId);
			dob.setAttributeValue(ATTR_API_SECRET, m_apiSecret);
			dob.setAttributeValue(ATTR_ATS_EXTRACTOR, m_accessTokenSecretExtractorRegex);
			dob.setAttributeValue(ATTR_AT_EXTRACTOR, m_accessTokenExtractorRegex);
			dob.setAttributeValue(ATTR_AUTH_URL, m_authorizationUrl);
			dob.setAttributeValue(ATTR_EXPIRED_TOKEN_CODE, new Integer(m_expiredTokenHttpErrorCode));
			dob.setAttributeValue(ATTR_EXPIRED_TOKEN_STR, m_expiredTokenStr);
			dob.setAttributeValue(ATTR_OAUTH_VERSION, new Integer(m_oauthVersion));
			dob.setAttributeValue(ATTR_REFRESH_TOKEN_EXPR, m_refreshTokenExpr);
			dob.setAttributeValue(ATTR_REFRESH_TOKEN_JSON, m_refreshTokenJson);
			dob.setAttributeValue(ATTR_REFRESH_TOKEN_QS, m_refreshTokenQueryStr);
			dob.setAttributeValue(ATTR_REFRESH_TOKEN_URL, m_refreshTokenUrl);
			dob.setAttributeValue(ATTR_REQUEST_TOKEN_URL, m_requestTokenRequestUrl);
			dob.setAttributeValue(ATTR_REQUEST_TOKEN_VERB, new Integer(m_requestTokenRequestVerb));
			dob.setAttributeValue(ATTR_RFT_EXTRACTOR, m_refreshTokenExtractorRegex);
			dob.setAttributeValue(ATTR_RTS_EXTRACTOR, m_requestTokenSecretExtractorRegex);
			dob.setAttributeValue(ATTR_RT_EXTRACTOR, m_requestTokenExtractorRegex);
			dob.setAttributeValue(ATTR_SCOPE, m_scope);
			dob.setAttributeValue(ATTR_SIGN_SERVICE, new Integer(m_signatureService));
			dob.setAttributeValue(ATTR_SIGN_TYPE, new Integer(m_signatureType));
			dob.setAttributeValue(ATTR_CLIENT_AUTH_TYPE, new Integer(m_clientAuthType));
			dob.setAttributeValue(ATTR_VERIFIER_PARAM, m_verifierParamName);
		}
		catch(Exception e)
		{
			// We ignore this;
		}
		return dob;
	}

	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		// Each attribute has its own try block, so an attribute the given object does not know
		// leaves that field unchanged without stopping the others. Only InvalidParameterException
		// is caught. For an int field, a null value fails in intValue() with a
		// NullPointerException that propagates to the caller.
		try
		{
			m_accessTokenExpr = (String)dob.getAttributeValue(ATTR_ACCESS_TOKEN_EXPR);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_accessTokenSecretExpr = (String)dob.getAttributeValue(ATTR_ACCESS_TOKEN_SECRET_EXPR);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_accessTokenRequestJson = (String)dob.getAttributeValue(ATTR_ACCESS_TOKEN_JSON);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_accessTokenUrl = (String)dob.getAttributeValue(ATTR_ACCESS_TOKEN_URL);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_accessTokenRequestVerb = ((Integer)dob.getAttributeValue(ATTR_ACCESS_TOKEN_VERB)).intValue();
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_apiId = (String)dob.getAttributeValue(ATTR_API_ID);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_apiSecret = (String)dob.getAttributeValue(ATTR_API_SECRET);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			// Unlike fromProperties, no version-based default is applied here. A null stored value
			// replaces the field default.
			m_accessTokenExtractorRegex = (String)dob.getAttributeValue(ATTR_AT_EXTRACTOR);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_accessTokenSecretExtractorRegex = (String)dob.getAttributeValue(ATTR_ATS_EXTRACTOR);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_authorizationUrl = (String)dob.getAttributeValue(ATTR_AUTH_URL);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_expiredTokenHttpErrorCode = ((Integer)dob.getAttributeValue(ATTR_EXPIRED_TOKEN_CODE)).intValue();
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_expiredTokenStr = (String)dob.getAttributeValue(ATTR_EXPIRED_TOKEN_STR);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_oauthVersion = ((Integer)dob.getAttributeValue(ATTR_OAUTH_VERSION)).intValue();
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_refreshTokenExpr = (String)dob.getAttributeValue(ATTR_REFRESH_TOKEN_EXPR);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_refreshTokenJson = (String)dob.getAttributeValue(ATTR_REFRESH_TOKEN_JSON);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_refreshTokenQueryStr = (String)dob.getAttributeValue(ATTR_REFRESH_TOKEN_QS);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_refreshTokenUrl = (String)dob.getAttributeValue(ATTR_REFRESH_TOKEN_URL);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_requestTokenRequestUrl = (String)dob.getAttributeValue(ATTR_REQUEST_TOKEN_URL);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_requestTokenRequestVerb = ((Integer)dob.getAttributeValue(ATTR_REQUEST_TOKEN_VERB)).intValue();
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_refreshTokenExtractorRegex = (String)dob.getAttributeValue(ATTR_RFT_EXTRACTOR);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_requestTokenExtractorRegex = (String)dob.getAttributeValue(ATTR_RT_EXTRACTOR);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_requestTokenSecretExtractorRegex = (String)dob.getAttributeValue(ATTR_RTS_EXTRACTOR);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_scope = (String)dob.getAttributeValue(ATTR_SCOPE);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_signatureService = ((Integer)dob.getAttributeValue(ATTR_SIGN_SERVICE)).intValue();
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_signatureType = ((Integer)dob.getAttributeValue(ATTR_SIGN_TYPE)).intValue();
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_clientAuthType = ((Integer)dob.getAttributeValue(ATTR_CLIENT_AUTH_TYPE)).intValue();
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
		try
		{
			m_verifierParamName = (String)dob.getAttributeValue(ATTR_VERIFIER_PARAM);
		}
		catch(InvalidParameterException e)
		{
			// Exception is thrown if getAttributeValue is called with an unknown attribute.
		}
	}

	/** Writes these OAuth settings as a single XML element.
	 * @param ident the indentation level of the element
	 * @return the XML text
	 */
	public String toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);

		// Null strings are omitted, and XMLParser reads an absent attribute back as null, so nulls
		// survive the round trip.
		if (m_accessTokenExpr != null)
		{
			buffer.append(" access_token_expr=\"");
			// Values are escaped because they sit inside double-quoted attributes. URLs containing
			// & and regexes containing quotes, such as the JSON patterns, would otherwise break
			// the element.
			buffer.append(ParserUtils.toXMLString(m_accessTokenExpr));
			buffer.append("\"");
		}

		if (m_accessTokenSecretExpr != null)
		{
			buffer.append(" access_token_secret_expr=\"");
			buffer.append(ParserUtils.toXMLString(m_accessTokenSecretExpr));
			buffer.append("\"");
		}

		if (m_accessTokenRequestJson != null)
		{
			buffer.append(" access_token_json=\"");
			buffer.append(ParserUtils.toXMLString(m_accessTokenRequestJson));
			buffer.append("\"");
		}

		// Verbs, version, signature and client auth codes are always written. An absent one in the
		// XML leaves the parser with the constructor default.
		buffer.append(" access_token_verb=\"");
		buffer.append(m_accessTokenRequestVerb);
		buffer.append("\"");

		if (m_accessTokenUrl != null)
		{
			buffer.append(" access_token_url=\"");
			buffer.append(ParserUtils.toXMLString(m_accessTokenUrl));
			buffer.append("\"");
		}

		if (m_apiId != null)
		{
			buffer.append(" api_id=\"");
			buffer.append(ParserUtils.toXMLString(m_apiId));
			buffer.append("\"");
		}

		if (m_apiSecret != null)
		{
			buffer.append(" api_secret=\"");
			buffer.append(ParserUtils.toXMLString(m_apiSecret));
			buffer.append("\"");
		}

		if (m_authorizationUrl != null)
		{
			buffer.append(" authorization_url=\"");
			buffer.append(ParserUtils.toXMLString(m_authorizationUrl));
			buffer.append("\"");
		}

		// -1 means no code, so it is left out, and the parser then keeps the default -1.
		if (m_expiredTokenHttpErrorCode != -1)
		{
			buffer.append(" expired_token_code=\"");
			buffer.append(m_expiredTokenHttpErrorCode);
			buffer.append("\"");
		}

		if (m_expiredTokenStr != null)
		{
			buffer.append(" expired_token_str=\"");
			buffer.append(ParserUtils.toXMLString(m_expiredTokenStr));
			buffer.append("\"");
		}

		if (m_accessTokenExtractorRegex != null)
		{
			buffer.append(" access_token_extractor=\"");
			buffer.append(ParserUtils.toXMLString(m_accessTokenExtractorRegex));
			buffer.append("\"");
		}

		if (m_accessTokenSecretExtractorRegex != null)
		{
			buffer.append(" access_token_secret_extractor=\"");
			buffer.append(ParserUtils.toXMLString(m_accessTokenSecretExtractorRegex));
			buffer.append("\"");
		}

		if (m_refreshTokenExtractorRegex != null)
		{
			buffer.append(" refresh_token_extractor=\"");
			buffer.append(ParserUtils.toXMLString(m_refreshTokenExtractorRegex));
			buffer.append("\"");
		}

		if (m_requestTokenExtractorRegex != null)
		{
			buffer.append(" request_token_extractor=\"");
			buffer.append(ParserUtils.toXMLString(m_requestTokenExtractorRegex));
			buffer.append("\"");
		}

		if (m_requestTokenSecretExtractorRegex != null)
		{
			buffer.append(" request_token_secret_extractor=\"");
			buffer.append(ParserUtils.toXMLString(m_requestTokenSecretExtractorRegex));
			buffer.append("\"");
		}

		buffer.append(" oauth_version=\"");
		buffer.append(m_oauthVersion);
		buffer.append("\"");

		if (m_refreshTokenExpr != null)
		{
			buffer.append(" refresh_token_expr=\"");
			buffer.append(ParserUtils.toXMLString(m_refreshTokenExpr));
			buffer.append("\"");
		}

		if (m_refreshTokenJson != null)
		{
			buffer.append(" refresh_token_json=\"");
			buffer.append(ParserUtils.toXMLString(m_refreshTokenJson));
			buffer.append("\"");
		}

		if (m_refreshTokenQueryStr != null)
		{
			buffer.append(" refresh_token_qs=\"");
			buffer.append(ParserUtils.toXMLString(m_refreshTokenQueryStr));
			buffer.append("\"");
		}

		if (m_refreshTokenUrl != null)
		{
			buffer.append(" refresh_token_url=\"");
			buffer.append(ParserUtils.toXMLString(m_refreshTokenUrl));
			buffer.append("\"");
		}

		if (m_requestTokenRequestUrl != null)
		{
			buffer.append(" request_token_url=\"");
			buffer.append(ParserUtils.toXMLString(m_requestTokenRequestUrl));
			buffer.append("\"");
		}

		buffer.append(" request_token_verb=\"");
		buffer.append(m_requestTokenRequestVerb);
		buffer.append("\"");

		if (m_scope != null)
		{
			buffer.append(" scope=\"");
			buffer.append(ParserUtils.toXMLString(m_scope));
			buffer.append("\"");
		}

		buffer.append(" signature_service=\"");
		buffer.append(m_signatureService);
		buffer.append("\"");

		buffer.append(" signature_type=\"");
		buffer.append(m_signatureType);
		buffer.append("\"");

		buffer.append(" client_auth_type=\"");
		buffer.append(m_clientAuthType);
		buffer.append("\"");

		if (m_verifierParamName != null)
		{
			buffer.append(" verifier_param_name=\"");
			buffer.append(ParserUtils.toXMLString(m_verifierParamName));
			buffer.append("\"");
		}

		// A self-closing element with no children, ended by CRLF.
		buffer.append("/>\r\n");

		return buffer.toString();
	}

	private void initType()
	{
		// Attribute names and types here must match those used in asDataObject and
		// initialiseFromDataObject. The int fields are INT32 and are read back through Integer
		// casts.
		s_type = new SDOType("RESTServiceOauthSettings");

		try
		{
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_ACCESS_TOKEN_EXPR, SDOType.STRING);
			s_type.addAttribute(ATTR_ACCESS_TOKEN_SECRET_EXPR, SDOType.STRING);
			s_type.addAttribute(ATTR_ACCESS_TOKEN_JSON, SDOType.STRING);
			s_type.addAttribute(ATTR_ACCESS_TOKEN_URL, SDOType.STRING);
			s_type.addAttribute(ATTR_ACCESS_TOKEN_VERB, SDOType.INT32);
			s_type.addAttribute(ATTR_API_ID, SDOType.STRING);
			s_type.addAttribute(ATTR_API_SECRET, SDOType.STRING);
			s_type.addAttribute(ATTR_AT_EXTRACTOR, SDOType.STRING);
			s_type.addAttribute(ATTR_ATS_EXTRACTOR, SDOType.STRING);
			s_type.addAttribute(ATTR_AUTH_URL, SDOType.STRING);
			s_type.addAttribute(ATTR_EXPIRED_TOKEN_CODE, SDOType.INT32);
			s_type.addAttribute(ATTR_EXPIRED_TOKEN_STR, SDOType.STRING);
			s_type.addAttribute(ATTR_OAUTH_VERSION, SDOType.INT32);
			s_type.addAttribute(ATTR_REFRESH_TOKEN_EXPR, SDOType.STRING);
			s_type.addAttribute(ATTR_REFRESH_TOKEN_JSON, SDOType.STRING);
			s_type.addAttribute(ATTR_REFRESH_TOKEN_QS, SDOType.STRING);
			s_type.addAttribute(ATTR_REFRESH_TOKEN_URL, SDOType.STRING);
			s_type.addAttribute(ATTR_REQUEST_TOKEN_URL, SDOType.STRING);
			s_type.addAttribute(ATTR_REQUEST_TOKEN_VERB, SDOType.INT32);
			s_type.addAttribute(ATTR_RFT_EXTRACTOR, SDOType.STRING);
			s_type.addAttribute(ATTR_RT_EXTRACTOR, SDOType.STRING);
			s_type.addAttribute(ATTR_RTS_EXTRACTOR, SDOType.STRING);
			s_type.addAttribute(ATTR_SCOPE, SDOType.STRING);
			s_type.addAttribute(ATTR_SIGN_SERVICE, SDOType.INT32);
			s_type.addAttribute(ATTR_SIGN_TYPE, SDOType.INT32);
			s_type.addAttribute(ATTR_CLIENT_AUTH_TYPE, SDOType.INT32);
			s_type.addAttribute(ATTR_VERIFIER_PARAM, SDOType.STRING);
		}
		catch(Exception e)
		{
			// We ignore this;
		}
	}

	/**
	 * SAX sub-parser for the element written by the toXML(...) method.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		public static final String ELEMENT_TAG = "rest_oauth_settings";

		/**
		 * A fresh settings object per parser, so numeric attributes absent from the element keep
		 * the constructor defaults.
		 */
		public RESTOauthSettings m_settings = new RESTOauthSettings();

		public int startElement(Attributes attrs) throws SAXException
		{
			m_settings.m_accessTokenExpr = attrs.getValue("access_token_expr");

			m_settings.m_accessTokenSecretExpr = attrs.getValue("access_token_secret_expr");

			m_settings.m_accessTokenRequestJson = attrs.getValue("access_token_json");

			String s = attrs.getValue("access_token_verb");

			if (s != null)
				m_settings.m_accessTokenRequestVerb = Integer.parseInt(s);

			m_settings.m_accessTokenUrl = attrs.getValue("access_token_url");

			m_settings.m_apiId = attrs.getValue("api_id");

			m_settings.m_apiSecret  = attrs.getValue("api_secret");

			m_settings.m_authorizationUrl = attrs.getValue("authorization_url");

			s = attrs.getValue("expired_token_code");

			if (s != null)
				m_settings.m_expiredTokenHttpErrorCode = Integer.parseInt(s);

			m_settings.m_expiredTokenStr = attrs.getValue("expired_token_str");

			// String attributes are assigned directly, so an absent attribute sets the field to
			// null instead of keeping the class default. This includes the extractor regexes and
			// the verifier name. toXML writes every non-null string, so settings it produced read
			// back unchanged.
			m_settings.m_accessTokenExtractorRegex = attrs.getValue("access_token_extractor");

			m_settings.m_accessTokenSecretExtractorRegex = attrs.getValue("access_token_secret_extractor");

			m_settings.m_refreshTokenExtractorRegex = attrs.getValue("refresh_token_extractor");

			m_settings.m_requestTokenExtractorRegex = attrs.getValue("request_token_extractor");

			m_settings.m_requestTokenSecretExtractorRegex = attrs.getValue("request_token_secret_extractor");

			s = attrs.getValue("oauth_version");

			if (s != null)
				m_settings.m_oauthVersion = Integer.parseInt(s);

			m_settings.m_refreshTokenExpr = attrs.getValue("refresh_token_expr");

			m_settings.m_refreshTokenJson = attrs.getValue("refresh_token_json");

			m_settings.m_refreshTokenQueryStr = attrs.getValue("refresh_token_qs");

			m_settings.m_refreshTokenUrl = attrs.getValue("refresh_token_url");

			m_settings.m_requestTokenRequestUrl = attrs.getValue("request_token_url");

			s = attrs.getValue("request_token_verb");

			if (s != null)
				m_settings.m_requestTokenRequestVerb = Integer.parseInt(s);

			m_settings.m_scope = attrs.getValue("scope");

			s = attrs.getValue("signature_service");

			if (s != null)
				m_settings.m_signatureService = Integer.parseInt(s);

			s = attrs.getValue("signature_type");

			if (s != null)
				m_settings.m_signatureType = Integer.parseInt(s);

			s = attrs.getValue("client_auth_type");

			if (s != null)
				m_settings.m_clientAuthType = Integer.parseInt(s);

			m_settings.m_verifierParamName = attrs.getValue("verifier_param_name");

			return IXMLParser.FINISH_REQUEST;
		}

		/**
		 * This must match the tag toXML writes, which is the same ELEMENT_TAG constant.
		 */
		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}
	}
}

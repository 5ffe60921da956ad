/*
 * Holds the login configuration and converts it three ways: to and from an openadaptor DataObject
 * keyed by short attribute names, to XML text, and from SAX-driven XML through nested XMLParser
 * classes. The settings are an OS-login flag, a create-if-not-found flag, an attempt count, a lock
 * duration, a list of LDAP correspondences, and up to three OAuth option sets. Each class builds
 * its shared static SDOType in its constructor, so an instance must exist before asDataObject can
 * build objects of that type. Each parser fills a fresh object in startElement, createSubParser
 * hands child elements to child parsers, and handleEndChild merges each child's result into the
 * parent. LoginInfo.deepCopy and OAuthLoginOptions.deepCopy copy by writing the object to a
 * DataObject and reading it back.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is responsible for holding and parsing the "login_info"
 * xml element in the configuration.
 */
public class LoginInfo implements IServiceParameter
{
	public static final String ACTIVEX_USER_NAME_ATTR = "sAMAccountName";
	/**
	 * These short keys name DataObject attributes only; XML uses the longer names in XMLParser.
	 * Each key must match in asDataObject, initialiseFromDataObject and initType.
	 */
	private static final String ATTR_CREATE_IF_NOT_FOUND = "CINF";
	private static final String ATTR_ALLOW_OS_LOGIN = "AOSL";
	private static final String ATTR_LDAP_OBJS = "LCI";
	private static final String ATTR_LOGIN_ATTEMPTS = "LAT";
	private static final String ATTR_LOCK_FOR = "LFOR";
	private static final String ATTR_FB_OPTIONS = "FB";
	private static final String ATTR_GOOGLE_OPTIONS = "GGL";
	private static final String ATTR_TW_OPTIONS = "TW";
	
	/**
	 * Holds LDAPCorrespondenceInfo elements, which asDataObject casts to that type; null and an
	 * empty Vector both make isLoginViaLDAP return false.
	 */
	private Vector m_ldapObjs;
	private OAuthLoginOptions m_fbOptions;
	private OAuthLoginOptions m_googleOptions;
	private OAuthLoginOptions m_twOptions;
	private boolean m_createIfNotFound;
	private boolean m_allowOSLogin;
	/**
	 * A new object starts with 0 attempts and a lock of -1; initialiseFromDataObject uses 0 for
	 * both when the attribute is missing or null.
	 */
	private int m_loginAttempts = 0;
	private int m_lockFor = -1;

	/**
	 * Shared by all instances and built by the first constructor call; getSDOType returns null
	 * until then.
	 */
	private static SDOType s_type;

	public LoginInfo()
	{
		if (s_type == null)
			initType();
	}

	/**
	 * True only when the list holds at least one correspondence.
	 */
	public boolean isLoginViaLDAP()
	{
		if (m_ldapObjs == null || m_ldapObjs.size() <= 0)
			return false;

		return true;
	}
	
	public Vector getLDAPCorrespondence()
	{
		return m_ldapObjs;
	}

	public void setLDAPCorrespondence(Vector ldapObjs)
	{
		m_ldapObjs = ldapObjs;
	}

	public boolean createSystemUserInstance()
	{
		return m_createIfNotFound;
	}

	public void setCreateSystemUserInstance(boolean createIfNotFound)
	{
		m_createIfNotFound = createIfNotFound;
	}

	/** True if login via the operating system is allowed */
	public boolean allowOSLogin()
	{
		return m_allowOSLogin;
	}

	public void setAllowOSLogin(boolean allowOSLogin)
	{
		m_allowOSLogin = allowOSLogin;
	}

	public int getLoginAttempts()
	{
		return m_loginAttempts;
	}

	public void setLoginAttempts(int loginAttempts)
	{
		m_loginAttempts = loginAttempts;
	}

	public int getLockForMinutes()
	{
		return m_lockFor;
	}

	public void setLockForMinutes(int min)
	{
		m_lockFor = min;
	}

	public OAuthLoginOptions getFacebookOptions()
	{
		return m_fbOptions;
	}

	public void setFacebookOptions(OAuthLoginOptions options)
	{
		m_fbOptions = options;
	}
	
	
	public OAuthLoginOptions getGoogleOptions()
	{
		return m_googleOptions;
	}

	public void setGoogleOptions(OAuthLoginOptions options)
	{
		m_googleOptions = options;
	}
	
	public OAuthLoginOptions getTwitterOptions()
	{
		return m_twOptions;
	}

	public void setTwitterOptions(OAuthLoginOptions options)
	{
		m_twOptions = options;
	}
	
	/**
	 * Converts each child (LDAP entries, OAuth options) with its own asDataObject, and writes null
	 * for absent ones. An InvalidParameterException from any set call is swallowed, so the
	 * attributes set before the failure are kept and the rest stay unset.
	 */
	@Override
	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(s_type);
		try
		{
			// Records the runtime class name, so a subclass writes its own name rather than
			// LoginInfo.
			dob.setAttributeValue("IServParam_FQN", getClass().getName());

			dob.setAttributeValue(ATTR_ALLOW_OS_LOGIN, new Boolean(m_allowOSLogin));
			dob.setAttributeValue(ATTR_CREATE_IF_NOT_FOUND, new Boolean(m_createIfNotFound));
			dob.setAttributeValue(ATTR_LOGIN_ATTEMPTS, new Integer(m_loginAttempts));
			dob.setAttributeValue(ATTR_LOCK_FOR, new Integer(m_lockFor));
			if (m_ldapObjs != null)
			{
				int sz = m_ldapObjs.size();
				DataObject[] d = new DataObject[sz];
				LDAPCorrespondenceInfo lci;
				for (int i = 0; i < sz; i++)
				{
					lci = (LDAPCorrespondenceInfo) m_ldapObjs.get(i);
					d[i] = lci.asDataObject();
				}
				dob.setAttributeValue(ATTR_LDAP_OBJS, d);
			}
			else
				dob.setAttributeValue(ATTR_LDAP_OBJS, null);

			if (m_fbOptions == null)
				dob.setAttributeValue(ATTR_FB_OPTIONS, null);
			else
			{
				DataObject d = m_fbOptions.asDataObject();
				// Wrapped in a one-element array to match the nested-type attribute;
				// initialiseFromDataObject reads back only d[0].
				dob.setAttributeValue(ATTR_FB_OPTIONS, new DataObject[] {d});
			}

			if (m_googleOptions == null)
				dob.setAttributeValue(ATTR_GOOGLE_OPTIONS, null);
			else
			{
				DataObject d = m_googleOptions.asDataObject();
				dob.setAttributeValue(ATTR_GOOGLE_OPTIONS, new DataObject[] {d});
			}
			
			if (m_twOptions == null)
				dob.setAttributeValue(ATTR_TW_OPTIONS, null);
			else
			{
				DataObject d = m_twOptions.asDataObject();
				dob.setAttributeValue(ATTR_TW_OPTIONS, new DataObject[] {d});
			}
			
		}
		catch (InvalidParameterException e)
		{
		}

		return dob;
	}

	/**
	 * Each attribute is read in its own try block, so a missing key resets only that field to its
	 * default (false, 0 or null) and the others are still read.
	 */
	@Override
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_ALLOW_OS_LOGIN);
			m_allowOSLogin = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_allowOSLogin = false;
		}

		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_CREATE_IF_NOT_FOUND);
			m_createIfNotFound = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_createIfNotFound = false;
		}

		try
		{
			Integer n = (Integer) dob.getAttributeValue(ATTR_LOGIN_ATTEMPTS);
			m_loginAttempts = (n == null) ? 0 : n.intValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_loginAttempts = 0;
		}

		try
		{
			Integer n = (Integer) dob.getAttributeValue(ATTR_LOCK_FOR);
			m_lockFor = (n == null) ? 0 : n.intValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_lockFor = 0;
		}

		try
		{
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_LDAP_OBJS);
			// An empty array is stored as null, so isLoginViaLDAP gives false in both cases.
			if (d == null || d.length == 0)
				m_ldapObjs = null;
			else
			{
				m_ldapObjs = new Vector(d.length);
				for (int i = 0; i < d.length; i++)
				{
					LDAPCorrespondenceInfo lci = new LDAPCorrespondenceInfo();
					lci.initialiseFromDataObject(d[i]);
					m_ldapObjs.add(lci);
				}
			}
		}
		catch (InvalidParameterException ipe)
		{
			// When the LCI key is not present, dob itself is read as a single flat
			// LDAPCorrespondenceInfo. If dob lacks any of that type's four string keys, the
			// DataObjectException thrown there leaves this method.
			LDAPCorrespondenceInfo lci = new LDAPCorrespondenceInfo();
			lci.initialiseFromDataObject(dob);
			m_ldapObjs = new Vector(1);
			m_ldapObjs.add(lci);
		}

		try
		{
			// Only the first option set is used; any further array elements are ignored.
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_FB_OPTIONS);
			if (d == null || d.length == 0)
				m_fbOptions = null;
			else
				m_fbOptions = OAuthLoginOptions.fromDataObject(d[0]);
		}
		catch (InvalidParameterException ipe)
		{
			m_fbOptions = null;
		}
		
		try
		{
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_GOOGLE_OPTIONS);
			if (d == null || d.length == 0)
				m_googleOptions = null;
			else
				m_googleOptions = OAuthLoginOptions.fromDataObject(d[0]);
		}
		catch (InvalidParameterException ipe)
		{
			m_googleOptions = null;
		}

		try
		{
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_TW_OPTIONS);
			if (d == null || d.length == 0)
				m_twOptions = null;
			else
				m_twOptions = OAuthLoginOptions.fromDataObject(d[0]);
		}
		catch (InvalidParameterException ipe)
		{
			m_twOptions = null;
		}
	}

	/**
	 * Writes the four scalar settings as attributes, then the children indented by ident + 2. For
	 * example, with ident 0, OS login on, 3 attempts and the default lock, it produces login_info
	 * allow_os_login="true" create_if_not_found="false" login_attempts="3" lock_for="-1". The
	 * closing tag has no trailing line break.
	 */
	public String toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(" ").append(XMLParser.ATTR_ALLOW_OS_LOGIN).append("=\"").append(m_allowOSLogin).append("\"");
		buffer.append(" ").append(XMLParser.ATTR_CREATE_IF_NF).append("=\"").append(m_createIfNotFound).append("\"");
		buffer.append(" ").append(XMLParser.ATTR_LOGIN_ATTEMPTS).append("=\"").append(m_loginAttempts).append("\"");
		buffer.append(" ").append(XMLParser.ATTR_LOCK_FOR).append("=\"").append(m_lockFor).append("\"");
		buffer.append("> \r\n");

		if (m_ldapObjs != null)
		{
			Iterator iter = m_ldapObjs.iterator();
			while (iter.hasNext())
			{
				LDAPCorrespondenceInfo lci = (LDAPCorrespondenceInfo) iter.next();
				buffer.append(lci.toXML(ident + 2));
			}
		}

		// The wrapper element carries the provider; XMLParser.createSubParser uses it to route the
		// nested oauth_login_options back to the right field.
		if (m_fbOptions != null)
		{
			buffer.append("<").append(XMLParser.ELEMENT_FB).append("> \r\n");
			buffer.append(m_fbOptions.toXML(ident + 2));
			buffer.append("</").append(XMLParser.ELEMENT_FB).append("> \r\n");
		}

		if (m_googleOptions != null)
		{
			buffer.append("<").append(XMLParser.ELEMENT_GOOGLE).append("> \r\n");
			buffer.append(m_googleOptions.toXML(ident + 2));
			buffer.append("</").append(XMLParser.ELEMENT_GOOGLE).append("> \r\n");
		}
		
		if (m_twOptions != null)
		{
			buffer.append("<").append(XMLParser.ELEMENT_TW).append("> \r\n");
			buffer.append(m_twOptions.toXML(ident + 2));
			buffer.append("</").append(XMLParser.ELEMENT_TW).append("> \r\n");
		}

		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}

	@Override
	public DOType getSDOType()
	{
		return s_type;
	}

	/**
	 * Copies by a DataObject round trip and returns null if reading back fails. That happens, for
	 * example, when an LDAP entry has a null field or an OAuth option set has no mappings, since
	 * both readers reject those.
	 */
	public LoginInfo deepCopy()
	{
		LoginInfo copy = new LoginInfo();
		DataObject dob = this.asDataObject();
		try
		{
			copy.initialiseFromDataObject(dob);
		}
		catch (Exception e)
		{
			return null;
		}

		return copy;
	}

	/**
	 * Gets the nested types by building throwaway child instances, which also builds those
	 * classes' static types.
	 */
	private void initType()
	{
		s_type = new SDOType("LoginInfo");
		try
		{
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);

			// One instance serves all three providers because OAuthLoginOptions keeps a single
			// static SDOType.
			OAuthLoginOptions options = new OAuthLoginOptions();
			s_type.addAttribute(ATTR_LDAP_OBJS, new LDAPCorrespondenceInfo().getSDOType());
			s_type.addAttribute(ATTR_ALLOW_OS_LOGIN, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_CREATE_IF_NOT_FOUND, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_LOGIN_ATTEMPTS, SDOType.INT32);
			s_type.addAttribute(ATTR_LOCK_FOR, SDOType.INT32);
			s_type.addAttribute(ATTR_FB_OPTIONS, options.getSDOType());
			s_type.addAttribute(ATTR_GOOGLE_OPTIONS, options.getSDOType());
			s_type.addAttribute(ATTR_TW_OPTIONS, options.getSDOType());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * SAX handler for the login_info element. Boolean attributes become true only on a
	 * case-insensitive "true", and any other value leaves the current value. Integer attributes go
	 * through Integer.parseInt, so a non-numeric value throws NumberFormatException out of
	 * startElement.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		public static final String ATTR_ALLOW_OS_LOGIN = "allow_os_login";
		public static final String ATTR_CREATE_IF_NF = "create_if_not_found";
		public static final String ATTR_LOGIN_ATTEMPTS = "login_attempts";
		public static final String ATTR_LOCK_FOR = "lock_for";
		public static final String ELEMENT_FB = "fb_login";
		public static final String ELEMENT_GOOGLE = "google_login";
		public static final String ELEMENT_TW = "twitter_login";

		public static final String ELEMENT_TAG = "login_info";

		/**
		 * Filled in as parsing proceeds; callers read it once the element has ended.
		 */
		public LoginInfo m_info = new LoginInfo();

		// Which OAuth provider wrapper element the next options element belongs to
		private transient boolean m_fb;
		/**
		 * Set in createSubParser when a google_login or twitter_login element starts, and cleared
		 * in handleEndChild after an options element is consumed.
		 */
		private transient boolean m_google;
		private transient boolean m_twitter;

		@Override
		public int startElement(Attributes attrs) throws SAXException
		{
			String s = attrs.getValue(ATTR_ALLOW_OS_LOGIN);
			if (s != null && s.equalsIgnoreCase("true"))
				m_info.m_allowOSLogin = true;

			s = attrs.getValue(ATTR_CREATE_IF_NF);
			if (s != null && s.equalsIgnoreCase("true"))
				m_info.m_createIfNotFound = true;

			s = attrs.getValue(ATTR_LOGIN_ATTEMPTS);
			if (s != null)
				m_info.m_loginAttempts = Integer.parseInt(s);

			s = attrs.getValue(ATTR_LOCK_FOR);
			if (s != null)
				m_info.m_lockFor = Integer.parseInt(s);

			// login_info has child elements, and this returns CONTINUE_REQUEST, whereas the leaf
			// parsers for ldap_corr_info and oauth_mapping return FINISH_REQUEST.
			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * Wrapper elements such as fb_login get no parser of their own (null); they only set a
		 * flag. For fb_login containing oauth_login_options, m_fb is set first and then an options
		 * parser is returned for the inner element.
		 */
		@Override
		protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			if (qName.equalsIgnoreCase(ELEMENT_FB))
				m_fb = true;
			else if (qName.equalsIgnoreCase(ELEMENT_GOOGLE))
				m_google = true;

			if (qName.equalsIgnoreCase(ELEMENT_TW))
				m_twitter = true;

			if (qName.equalsIgnoreCase(LDAPCorrespondenceInfo.XMLParser.ELEMENT_TAG))
				return new LDAPCorrespondenceInfo.XMLParser();

			if (qName.equalsIgnoreCase(OAuthLoginOptions.XMLParser.ELEMENT_TAG))
				return new OAuthLoginOptions.XMLParser();

			return null;
		}

		@Override
		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}

		/**
		 * LDAP entries are appended in document order. An options result goes to the first set
		 * flag, checked in the order fb, google, twitter. All flags are then cleared, so an
		 * options element without its own wrapper is dropped.
		 */
		@Override
		protected void handleEndChild()
		{
			if (m_subParser instanceof LDAPCorrespondenceInfo.XMLParser)
			{
				if (m_info.m_ldapObjs == null)
					m_info.m_ldapObjs = new Vector();

				m_info.m_ldapObjs.add(((LDAPCorrespondenceInfo.XMLParser) m_subParser).m_info);
			}
			else if (m_subParser instanceof OAuthLoginOptions.XMLParser)
			{
				if (m_fb)
					m_info.m_fbOptions = ((OAuthLoginOptions.XMLParser) m_subParser).m_options;
				else if (m_google)
					m_info.m_googleOptions = ((OAuthLoginOptions.XMLParser) m_subParser).m_options;
				else if (m_twitter)
					m_info.m_twOptions = ((OAuthLoginOptions.XMLParser) m_subParser).m_options;

				m_fb = m_google = m_twitter = false;
			}
		}
	}

	/**
	 * Four names that link a foreign directory object to a system user object.
	 * initialiseFromDataObject requires all four to be non-null.
	 */
	public static class LDAPCorrespondenceInfo
	{
		public String m_foreignObjName;
		// Attribute in the foreign domain to be used in the login: etc. "sAMAccountName"
		public String m_foreignLoginAttrName = ACTIVEX_USER_NAME_ATTR;
		public String m_systemUserObjName;
		public String m_refToForeignAttrName;

		private static SDOType s_correspType;

		private static final String ATTR_FOREIGN_OBJ_NAME = "FON";
		private static final String ATTR_FOREIGN_LOGIN_ATTR_NAME = "FLAN";
		private static final String ATTR_SU_OBJ_NAME = "SUON";
		private static final String ATTR_REF_TO_FOREIGN_ATTR_NAME = "RFAN";

		public LDAPCorrespondenceInfo()
		{
			if (s_correspType == null)
				initCorrespType();
		}

		/**
		 * Copies the fields directly rather than through a DataObject, so it also works when some
		 * fields are null.
		 */
		public LDAPCorrespondenceInfo deepCopy()
		{
			LDAPCorrespondenceInfo other = new LDAPCorrespondenceInfo();
			other.m_foreignLoginAttrName = this.m_foreignLoginAttrName;
			other.m_foreignObjName = this.m_foreignObjName;
			other.m_refToForeignAttrName = this.m_refToForeignAttrName;
			other.m_systemUserObjName = this.m_systemUserObjName;
			return other;
		}

		public DataObject asDataObject()
		{
			DataObject dob = new SimpleDataObject(s_correspType);
			try
			{
				dob.setAttributeValue(ATTR_FOREIGN_LOGIN_ATTR_NAME, m_foreignLoginAttrName);
				dob.setAttributeValue(ATTR_FOREIGN_OBJ_NAME, m_foreignObjName);
				dob.setAttributeValue(ATTR_REF_TO_FOREIGN_ATTR_NAME, m_refToForeignAttrName);
				dob.setAttributeValue(ATTR_SU_OBJ_NAME, m_systemUserObjName);
			}
			catch (InvalidParameterException e)
			{
			}

			return dob;
		}

		/**
		 * Checks the keys in order FLAN, FON, RFAN, SUON and throws a DataObjectException naming
		 * the first one that is missing or null. Fields read before the failure keep their new
		 * values.
		 */
		public void initialiseFromDataObject(DataObject dob) throws DataObjectException
		{
			try
			{
				m_foreignLoginAttrName = (String) dob.getAttributeValue(ATTR_FOREIGN_LOGIN_ATTR_NAME);
				if (m_foreignLoginAttrName == null)
					throw new DataObjectException("Foreign login attribute name is not defined in the data object");
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("Foreign login attribute name is not defined in the data object");
			}

			try
			{
				m_foreignObjName = (String) dob.getAttributeValue(ATTR_FOREIGN_OBJ_NAME);
				if (m_foreignObjName == null)
					throw new DataObjectException("Foreign object name is not defined in the data object");
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("Foreign object name is not defined in the data object");
			}

			try
			{
				m_refToForeignAttrName = (String) dob.getAttributeValue(ATTR_REF_TO_FOREIGN_ATTR_NAME);
				if (m_refToForeignAttrName == null)
					throw new DataObjectException("Reference to foreign is not defined in the data object");
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("Reference to foreign is not defined in the data object");
			}

			try
			{
				m_systemUserObjName = (String) dob.getAttributeValue(ATTR_SU_OBJ_NAME);
				if (m_systemUserObjName == null)
					throw new DataObjectException("System User object name is not defined in the data object");
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("System User object name is not defined in the data object");
			}
		}

		public SDOType getSDOType()
		{
			return s_correspType;
		}

		/**
		 * Writes one self-closing element and leaves out each null field.
		 */
		public String toXML(int ident)
		{
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append(XMLParser.ELEMENT_TAG);
			if (m_foreignLoginAttrName != null)
				buffer.append(" ").append(XMLParser.ATTR_LOGIN_ATTR_NAME).append("=\"").append(m_foreignLoginAttrName).append("\"");

			if (m_foreignObjName != null)
				buffer.append(" ").append(XMLParser.ATTR_LOGIN_OBJ_NAME).append("=\"").append(m_foreignObjName).append("\"");

			if (m_refToForeignAttrName != null)
				buffer.append(" ").append(XMLParser.ATTR_REF_ATTR_NAME).append("=\"").append(m_refToForeignAttrName).append("\"");

			if (m_systemUserObjName != null)
				buffer.append(" ").append(XMLParser.ATTR_SYSTEM_NAME).append("=\"").append(m_systemUserObjName).append("\"");

			buffer.append(" /> \r\n");
			return buffer.toString();
		}

		private void initCorrespType()
		{
			s_correspType = new SDOType("LDAPCorrespondenceInfo");
			try
			{
				s_correspType.addAttribute(ATTR_FOREIGN_LOGIN_ATTR_NAME, SDOType.STRING);
				s_correspType.addAttribute(ATTR_FOREIGN_OBJ_NAME, SDOType.STRING);
				s_correspType.addAttribute(ATTR_REF_TO_FOREIGN_ATTR_NAME, SDOType.STRING);
				s_correspType.addAttribute(ATTR_SU_OBJ_NAME, SDOType.STRING);
			}
			catch (Exception e)
			{
			}
		}

		public static class XMLParser extends AbstractXMLParser
		{
			public static final String ATTR_LOGIN_ATTR_NAME = "login_attr_name";
			public static final String ATTR_LOGIN_OBJ_NAME = "login_obj_name";
			public static final String ATTR_REF_ATTR_NAME = "ref_attr_name";
			public static final String ATTR_SYSTEM_NAME = "system_user_name";

			public LDAPCorrespondenceInfo m_info = new LDAPCorrespondenceInfo();

			public static final String ELEMENT_TAG = "ldap_corr_info";

			@Override
			public int startElement(Attributes attrs) throws SAXException
			{
				// getValue returns null for an absent attribute, so an element without
				// login_attr_name loses the default login attribute name, and a later
				// initialiseFromDataObject on that data then throws.
				m_info.m_foreignLoginAttrName = attrs.getValue(ATTR_LOGIN_ATTR_NAME);
				m_info.m_foreignObjName = attrs.getValue(ATTR_LOGIN_OBJ_NAME);
				m_info.m_refToForeignAttrName = attrs.getValue(ATTR_REF_ATTR_NAME);
				m_info.m_systemUserObjName = attrs.getValue(ATTR_SYSTEM_NAME);

				return IXMLParser.FINISH_REQUEST;
			}

			@Override
			protected String getEndElement()
			{
				return ELEMENT_TAG;
			}
		}
	}

	/**
	 * Settings for one OAuth provider: the user object, the create flag and a list of OAuthMapping
	 * entries.
	 */
	public static class OAuthLoginOptions
	{
		public boolean m_createIfNotFound;
		public String m_userObj;
		public Vector m_mapping;
		
		/**
		 * Field-name lists, one per provider; no code in this class reads them.
		 */
		public static final String[] s_fbFields = new String[] { OAuthMapping.OAUTH_ID, OAuthMapping.OAUTH_NAME,
			OAuthMapping.OAUTH_FIRST_NAME, OAuthMapping.OAUTH_LAST_NAME, OAuthMapping.OAUTH_USERNAME,
			OAuthMapping.OAUTH_GENDER };
		
		public static final String[] s_GoogleFields = new String[] { OAuthMapping.OAUTH_ID, OAuthMapping.OAUTH_NAME,
			OAuthMapping.OAUTH_GIVEN_NAME, OAuthMapping.OAUTH_FAMILY_NAME, 
			OAuthMapping.OAUTH_BIRTHDAY, OAuthMapping.OAUTH_GENDER };

		public static final String[] s_twFields = new String[] { OAuthMapping.OAUTH_ID, OAuthMapping.OAUTH_NAME,
			OAuthMapping.OAUTH_SCREEN_NAME};
		
		private static SDOType s_oauthOptType;

		private static final String ATTR_MAPPING = "MP";
		private static final String ATTR_CREATE_ALLOWED = "CA";
		private static final String ATTR_USER_OBJ = "UO";

		public OAuthLoginOptions()
		{
			if (s_oauthOptType == null)
				initOAuthType();
		}

		/**
		 * Returns null when the round trip fails, for example when m_mapping is null or empty,
		 * because fromDataObject requires at least one mapping.
		 */
		public OAuthLoginOptions deepCopy()
		{
			try
			{
				return OAuthLoginOptions.fromDataObject(this.asDataObject());
			}
			catch (Exception e)
			{
				return null;
			}
		}

		/**
		 * Linear scan with a case-sensitive equals on each mapping's user attribute.
		 */
		public boolean hasUserAttribute(String userAttr)
		{
			if (m_mapping == null)
				return false;

			OAuthMapping m;
			Iterator iter = m_mapping.iterator();
			while (iter.hasNext())
			{
				m = (OAuthMapping) iter.next();
				if (m.m_userAttr.equals(userAttr))
					return true;
			}

			return false;
		}

		/**
		 * Renames only the first mapping whose user attribute equals oldName. With two mappings
		 * both on "a", renaming "a" to "b" leaves the second one as "a".
		 */
		public void changeUserAttribute(String oldName, String newName)
		{
			OAuthMapping m;
			if (m_mapping != null)
			{
				OAuthMapping mappingToChange = null;
				Iterator iter = m_mapping.iterator();
				while (iter.hasNext())
				{
					m = (OAuthMapping) iter.next();
					if (m.m_userAttr.equals(oldName))
					{
						mappingToChange = m;
						break;
					}
				}

				if (mappingToChange != null)
					mappingToChange.m_userAttr = newName;
			}
		}

		public SDOType getSDOType()
		{
			return s_oauthOptType;
		}

		public DataObject asDataObject()
		{
			DataObject dob = new SimpleDataObject(s_oauthOptType);
			try
			{
				dob.setAttributeValue(ATTR_USER_OBJ, m_userObj);
				dob.setAttributeValue(ATTR_CREATE_ALLOWED, new Boolean(m_createIfNotFound));

				if (m_mapping != null)
				{
					int sz = m_mapping.size();
					DataObject[] d = new DataObject[sz];
					OAuthMapping m;
					for (int i = 0; i < sz; i++)
					{
						m = (OAuthMapping) m_mapping.get(i);
						d[i] = m.asDataObject();
					}

					dob.setAttributeValue(ATTR_MAPPING, d);
				}
				else
					dob.setAttributeValue(ATTR_MAPPING, null);
			}
			catch (InvalidParameterException e)
			{
			}

			return dob;
		}

		/**
		 * The user object and create flag are optional: a missing key leaves null or false. The
		 * mapping list is required and must be non-empty, otherwise DataObjectException is thrown.
		 * So an options element parsed from XML without oauth_mapping children can be written out
		 * but not read back.
		 */
		public static OAuthLoginOptions fromDataObject(DataObject dob) throws DataObjectException
		{
			OAuthLoginOptions options = new OAuthLoginOptions();

			try
			{
				options.m_userObj = (String) dob.getAttributeValue(ATTR_USER_OBJ);
			}
			catch (InvalidParameterException e)
			{
			}

			try
			{
				Boolean b = ((Boolean) dob.getAttributeValue(ATTR_CREATE_ALLOWED));
				options.m_createIfNotFound = (b == null) ? false : b.booleanValue();
			}
			catch (InvalidParameterException e)
			{
			}

			try
			{
				DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_MAPPING);
				if (d == null || d.length == 0)
					throw new DataObjectException("No mapping defined for OAuthLoginOptions");

				options.m_mapping = new Vector(d.length);
				OAuthMapping m;
				for (int i = 0; i < d.length; i++)
				{
					m = OAuthMapping.fromDataObject(d[i]);
					options.m_mapping.add(m);
				}
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("No mapping defined for OAuthLoginOptions");
			}

			return options;
		}

		private void initOAuthType()
		{
			s_oauthOptType = new SDOType("OAuthLoginOptions");
			try
			{
				s_oauthOptType.addAttribute(ATTR_MAPPING, new OAuthMapping().getSDOType());
				s_oauthOptType.addAttribute(ATTR_USER_OBJ, SDOType.STRING);
				s_oauthOptType.addAttribute(ATTR_CREATE_ALLOWED, SDOType.BOOLEAN);
			}
			catch (Exception e)
			{
			}	
		}

		/**
		 * The user object is escaped with ParserUtils.toXMLString, and create_allowed is written
		 * only when it is true. Mappings are nested at ident + 2.
		 */
		public String toXML(int ident)
		{
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<").append(XMLParser.ELEMENT_TAG);
			if (m_userObj != null)
				buffer.append(" ").append(XMLParser.ATTR_USER_OBJ)
				.append("=\"").append(ParserUtils.toXMLString(m_userObj)).append("\"");
			if (m_createIfNotFound)
				buffer.append(" ").append(XMLParser.ATTR_CREATE_ALLOWED).append("=\"true\"");
			buffer.append("> \r\n");

			if (m_mapping != null)
			{
				Iterator iter = m_mapping.iterator();
				OAuthMapping m;
				while (iter.hasNext())
				{
					m = (OAuthMapping) iter.next();
					buffer.append(m.toXML(ident + 2));
				}
			}

			Utils.identLine(ident, buffer);
			buffer.append("</").append(XMLParser.ELEMENT_TAG);
			buffer.append(">");
			return buffer.toString();
		}

		public static class XMLParser extends AbstractXMLParser
		{
			public static final String ATTR_CREATE_ALLOWED = "create_allowed";
			public static final String ATTR_USER_OBJ = "user_obj";
			public OAuthLoginOptions m_options = new OAuthLoginOptions();

			public static final String ELEMENT_TAG = "oauth_login_options";

			@Override
			public int startElement(Attributes attrs) throws SAXException
			{
				m_options.m_userObj = attrs.getValue(ATTR_USER_OBJ);

				String s = attrs.getValue(ATTR_CREATE_ALLOWED);
				// Any value other than a case-insensitive "true", including an absent attribute,
				// gives false.
				m_options.m_createIfNotFound = (s != null && s.equalsIgnoreCase("true"));

				return IXMLParser.CONTINUE_REQUEST;
			}

			@Override
			protected String getEndElement()
			{
				return ELEMENT_TAG;
			}

			@Override
			protected IXMLParser createSubParser(String qName, Attributes attrs)
			{
				if (qName.equalsIgnoreCase(OAuthMapping.XMLParser.ELEMENT_TAG))
					return new OAuthMapping.XMLParser();

				return null;
			}

			@Override
			protected void handleEndChild()
			{
				if (m_subParser instanceof OAuthMapping.XMLParser)
				{
					OAuthMapping.XMLParser pi = (OAuthMapping.XMLParser) m_subParser;
					if (m_options.m_mapping == null)
						m_options.m_mapping = new Vector();

					m_options.m_mapping.add(pi.m_mapping);
				}
			}
		}
	}

	/**
	 * One link from an OAuth provider field name to a user attribute, with a flag marking the
	 * primary mapping.
	 */
	public static class OAuthMapping
	{
		public static final String OAUTH_ID ="id";
		public static final String OAUTH_NAME = "name";
		public static final String OAUTH_FIRST_NAME = "first_name";
		public static final String OAUTH_LAST_NAME = "last_name";
		public static final String OAUTH_USERNAME = "username";
		public static final String OAUTH_GENDER = "gender";
		public static final String OAUTH_SCREEN_NAME = "screen_name";
		public static final String OAUTH_GIVEN_NAME = "given_name";
		public static final String OAUTH_FAMILY_NAME = "family_name";
		public static final String OAUTH_BIRTHDAY = "birthday";

		public String m_oauthField;
		public String m_userAttr;
		public boolean m_isPrimary;

		private static SDOType s_oauthMappingType;

		private static final String ATTR_OAUTH_FIELD = "OF";
		private static final String ATTR_USER_ATTR = "UA";
		private static final String ATTR_IS_PRIMARY = "PR";

		public OAuthMapping()
		{
			if (s_oauthMappingType == null)
				initOAuthMappingType();
		}

		public SDOType getSDOType()
		{
			return s_oauthMappingType;
		}

		public DataObject asDataObject()
		{
			DataObject dob = new SimpleDataObject(s_oauthMappingType);
			try
			{
				dob.setAttributeValue(ATTR_OAUTH_FIELD, m_oauthField);
				dob.setAttributeValue(ATTR_USER_ATTR, m_userAttr);
				dob.setAttributeValue(ATTR_IS_PRIMARY, new Boolean(m_isPrimary));
			}
			catch (InvalidParameterException e)
			{
			}

			return dob;
		}

		/**
		 * Every key is optional: a missing key leaves null or false, so unlike
		 * OAuthLoginOptions.fromDataObject this method throws nothing for absent attributes.
		 */
		public static OAuthMapping fromDataObject(DataObject dob) throws DataObjectException
		{
			OAuthMapping mapping = new OAuthMapping();

			try
			{
				mapping.m_oauthField = (String) dob.getAttributeValue(ATTR_OAUTH_FIELD);
			}
			catch (InvalidParameterException e)
			{
			}

			try
			{
				mapping.m_userAttr = (String) dob.getAttributeValue(ATTR_USER_ATTR);
			}
			catch (InvalidParameterException e)
			{
			}

			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_IS_PRIMARY);
				mapping.m_isPrimary = (b == null) ? false : b.booleanValue();
			}
			catch (InvalidParameterException e)
			{
			}

			return mapping;
		}

		/**
		 * Escapes both names, leaves out null ones, and writes is_primary only when it is true, as
		 * a self-closing element.
		 */
		public String toXML(int ident)
		{
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<").append(XMLParser.ELEMENT_TAG);
			if (m_oauthField != null)
				buffer.append(" ").append(XMLParser.ATTR_OAUTH_NAME).append("=\"")
				.append(ParserUtils.toXMLString(m_oauthField)).append("\"");
			if (m_userAttr != null)
				buffer.append(" ").append(XMLParser.ATTR_USER_ATTR).append("=\"")
				.append(ParserUtils.toXMLString(m_userAttr)).append("\"");
			if (m_isPrimary)
				buffer.append(" ").append(XMLParser.ATTR_IS_PRIMARY).append("=\"true\"");
			buffer.append("/> \r\n");

			return buffer.toString();
		}

		private void initOAuthMappingType()
		{
			s_oauthMappingType = new SDOType("OAuthMapping");
			try
			{
				s_oauthMappingType.addAttribute(ATTR_OAUTH_FIELD, SDOType.STRING);
				s_oauthMappingType.addAttribute(ATTR_USER_ATTR, SDOType.STRING);
				s_oauthMappingType.addAttribute(ATTR_IS_PRIMARY, SDOType.BOOLEAN);
			}
			catch (Exception e)
			{
			}
		}

		public static class XMLParser extends AbstractXMLParser
		{
			public static final String ATTR_OAUTH_NAME = "oauth_field";
			public static final String ATTR_USER_ATTR = "user_attr";
			public static final String ATTR_IS_PRIMARY = "is_primary";

			public OAuthMapping m_mapping = new OAuthMapping();

			public static final String ELEMENT_TAG = "oauth_mapping";

			@Override
			public int startElement(Attributes attrs) throws SAXException
			{
				m_mapping.m_oauthField = attrs.getValue(ATTR_OAUTH_NAME);
				m_mapping.m_userAttr = attrs.getValue(ATTR_USER_ATTR);
				
				String s = attrs.getValue(ATTR_IS_PRIMARY);
				// Only a case-insensitive "true" marks the mapping as primary; an absent attribute
				// gives false.
				m_mapping.m_isPrimary = s != null && (s.equalsIgnoreCase("true"));

				return IXMLParser.FINISH_REQUEST;
			}

			@Override
			protected String getEndElement()
			{
				return ELEMENT_TAG;
			}
		}
	}
}

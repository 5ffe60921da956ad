/*
 * Holds the settings for polling an incoming mailbox: host, credentials, a POP3/IMAP code, port,
 * poll interval, and SSL, TLS and delete flags. In dynamic mode it holds only an instance name.
 * The same data converts to and from three forms: ChannelInfo property sets, openadaptor
 * DataObjects typed by one static SDOType, and an XML element that toXML writes and the nested
 * XMLParser reads back. Every constructor builds the shared SDOType on first use, and asDataObject
 * and getSDOType rely on it. The dynamic flag decides which fields take part in equality, hashing
 * and each conversion.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.configuration.elements.ChannelInfo;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Properties;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IncomingEmailInfo implements IServiceParameter {

	/**
	 * Protocol codes. The constructor and setProtocol accept any int unchanged, but toXML writes
	 * every code other than IMAP as "pop3".
	 */
	public static final int PROTOCOL_POP3 = 0;
	public static final int PROTOCOL_IMAP = 1;

	/**
	 * The fallback port whenever a port is absent or unreadable in ChannelInfo, DataObject or XML
	 * input; toXML omits the port attribute when it equals this value.
	 */
	public static final int DEFAULT_PORT = 110;
	/**
	 * The fallback poll interval, applied in the same places and the same way as DEFAULT_PORT.
	 */
	public static final int DEFAULT_CHECK_INTERVAL = 300;
	
	private String m_mailHost;
	private String m_userName;
	private String m_password;
	private int m_protocol;
	private int m_port = DEFAULT_PORT;
	/**
	 * When true, only the instance name takes part in equality and hashing, and toChannelInfo
	 * emits no mail properties.
	 */
	private boolean m_useDynamicSettings;

	private String m_instanceName;
	private int m_checkInterval = DEFAULT_CHECK_INTERVAL;

	private boolean m_ssl;
	private boolean m_tls;
	private boolean m_deleteFromServer;
	
	/**
	 * One type shared by all instances, used as the schema of every DataObject this class
	 * produces.
	 */
	private static SDOType s_type = null;
	/**
	 * These DataObject attribute keys must match the names that initType registers, or sets and
	 * gets on the DataObject fail.
	 */
	private static final String ATTR_MAIL_HOST = "MHost";
	private static final String ATTR_MAIL_USER = "MUser";
	private static final String ATTR_MAIL_PSWD = "MPswd";
	private static final String ATTR_MAIL_PROTOCOL = "MProt";
	private static final String ATTR_MAIL_PORT = "MPort";
	private static final String ATTR_DYNAMIC_SETTINGS = "MSS";
	
	private static final String ATTR_CHECK_INTERVAL = "MCI";
	private static final String ATTR_DELETE_FROM_SERVER = "DFS";
	private static final String ATTR_SSL = "SSL";
	private static final String ATTR_TLS = "TLS";
	private static final String ATTR_INSTANCE_NAME = "IN";	
	
	/**
	 * Leaves every field at its initial value: port 110, interval 300, protocol 0 (POP3), all
	 * flags false, strings null. XMLParser and callers of initialiseFromDataObject start from this
	 * state.
	 */
	public IncomingEmailInfo() {
		if(s_type == null)
			initType();
	}
	
	/**
	 * Static settings: the dynamic flag stays false and the instance name stays null.
	 */
	public IncomingEmailInfo(String mailHost, String userName, String password, 
				int protocol, int port, int checkInterval, boolean ssl, boolean tls, 
				boolean deleteFromServer) {
		if(s_type == null)
			initType();
		m_mailHost = mailHost;
		m_userName = userName;
		m_password = password;
		m_protocol = protocol;
		m_port = port;
		m_checkInterval = checkInterval;
		m_ssl = ssl;
		m_tls = tls;
		m_deleteFromServer = deleteFromServer;
	}

	/**
	 * Dynamic mode: host, user name and password stay null, and port and interval keep their
	 * defaults.
	 */
	public IncomingEmailInfo(String instanceName) {
		if(s_type == null)
			initType();
		m_useDynamicSettings = true;
		m_instanceName = instanceName;
	}
	
	public boolean equals(Object o) {
		if(!(o instanceof IncomingEmailInfo)) return false;
		IncomingEmailInfo that = (IncomingEmailInfo) o;
		
		if(m_useDynamicSettings != that.m_useDynamicSettings) return false;
		// String.valueOf turns null into "null", so two null instance names compare equal here.
		if(!String.valueOf(m_instanceName).equals(String.valueOf(that.getInstanceName()))) return false;
		// Two dynamic instances with the same instance name are equal whatever their other fields
		// hold.
		if(m_useDynamicSettings) return true;
		
		// Check interval and deleteFromServer are left out, so settings that differ only in those
		// fields are equal.
		if(m_mailHost.equals(that.m_mailHost) && m_userName.equals(that.m_userName) && 
					m_password.equals(that.m_password) && m_port == that.m_port && 
					m_protocol == that.m_protocol && m_ssl == that.m_ssl && m_tls == that.m_tls) return true;
		else return false;
	}
	
	/**
	 * Hashes only fields that equals also compares, so equal objects get equal hashes. For
	 * example, protocol 1 and port 993 add 994 to the sum of the three string hashes.
	 */
	public int hashCode() {
		if(m_useDynamicSettings)
			return m_instanceName == null? 0: m_instanceName.hashCode();
		else	
			return m_mailHost.hashCode() + m_userName.hashCode() + 
					m_password.hashCode() + m_protocol + m_port;
	}

	public String getInstanceName() {
		return m_instanceName;
	}

	public String getMailHost() {
		return m_mailHost;
	}

	public String getPassword() {
		return m_password;
	}

	public String getUserName() {
		return m_userName;
	}

	public int getProtocol() {
		return m_protocol;
	}

	public int getPort() {
		return m_port;
	}
	
	public int getCheckInterval() {
		return m_checkInterval;
	}
	
	public boolean supportsSSL() {
		return m_ssl;
	}
	
	public boolean supportsTLS() {
		return m_tls;
	}
	
	public boolean deleteFromServer() {
		return m_deleteFromServer;
	}
	
	public void setMailHost(String mailHost) {
		m_mailHost = mailHost;
	}

	public void setPassword(String password) {
		m_password = password;
	}

	public void setUserName(String userName) {
		m_userName = userName;
	}

	public void setProtocol(int protocol) {
		m_protocol = protocol;
	}

	public void setPort(int port) {
		m_port = port;
	}

	public void setCheckInterval(int ci) {
		m_checkInterval = ci;
	}
	
	public void setSSLSupport(boolean ssl) {
		m_ssl = ssl;
	}

	public void setTLSSupport(boolean tls) {
		m_tls = tls;
	}
	
	public void setDeleteFromServer(boolean deleteFromServer) {
		m_deleteFromServer = deleteFromServer;
	}
	
	public boolean useDynamicSettings() {
		return m_useDynamicSettings;
	}
	
	public ChannelInfo toChannelInfo() {
		ChannelInfo ci = null;
		// A dynamic channel carries only the "E-mail" type and the instance name, with no
		// properties.
		if(m_useDynamicSettings) {
			ci = new ChannelInfo("E-mail");
		}
		else {
			// Properties.setProperty rejects null values, so host, user name and password must be
			// set in static mode. Numbers are written as decimal strings, and NotifChannel and
			// AckChannel are always "true".
			Properties props = new Properties();
			props.setProperty("MailHost", m_mailHost);
			props.setProperty("MailUser", m_userName);
			props.setProperty("MailPassword", m_password);
			props.setProperty("MailProtocol", new Integer(m_protocol).toString());
			props.setProperty("MailPort", new Integer(m_port).toString());
			props.setProperty("MailCheck", new Integer(m_checkInterval).toString());
			props.setProperty("MailSSL", m_ssl? "true": "false");
			props.setProperty("MailTLS", m_tls? "true": "false");
			props.setProperty("DeleteFromServer", m_deleteFromServer? "true": "false");
			props.setProperty("NotifChannel", "true");
			props.setProperty("AckChannel", "true");
			ci = new ChannelInfo("E-mail", props);
		}
		ci.setInstanceName(m_instanceName);
		return ci;
	}
	
	public static IncomingEmailInfo fromChannelInfo(ChannelInfo ci) {
		// The static path below returns null when the settings are absent or when host, user name
		// or password is missing. The instance it builds has no instance name.
		if(ci.useDynamicSettings()) return new IncomingEmailInfo(ci.getInstanceName());
		
		Properties settings = ci.getSettings();
		if(settings == null) return null;
		
		String mailHost = settings.getProperty("MailHost");
		String userName = settings.getProperty("MailUser");
		String password = settings.getProperty("MailPassword");
		String protocol = settings.getProperty("MailProtocol");
		String portStr = settings.getProperty("MailPort");
		
		if(mailHost == null || userName == null || password == null) return null;
		
		String checkIntervalStr = settings.getProperty("MailCheck");
		
		// -1 marks a value that is missing or unparsable. Integer.parseInt(null) also throws
		// NumberFormatException, so an absent protocol or port lands here too. A stored "-1" is
		// replaced by the default in the same way: MailPort "abc" or "-1" both end as 110.
		int prot = -1;
		int port = -1;
		int checkInterval = -1;
		
		try {
			prot = Integer.parseInt(protocol);
		}
		catch(NumberFormatException e) {}

		try {
			port = Integer.parseInt(portStr);
		}
		catch(NumberFormatException e) {}
		
		if(checkIntervalStr != null) {
			try {
				checkInterval = Integer.parseInt(checkIntervalStr);
			}
			catch(NumberFormatException e) {}
		}
		
		if(prot == -1) prot = IncomingEmailInfo.PROTOCOL_POP3;
		if(port == -1) port = IncomingEmailInfo.DEFAULT_PORT;
		if(checkInterval == -1) checkInterval = IncomingEmailInfo.DEFAULT_CHECK_INTERVAL;
		
		String sslStr = settings.getProperty("MailSSL");
		String tlsStr = settings.getProperty("MailTLS");
		String dfsStr = settings.getProperty("DeleteFromServer");
		
		// Each flag is true only for a case-insensitive "true"; an absent or any other value gives
		// false.
		return new IncomingEmailInfo(mailHost, userName, password, prot, port, checkInterval, 
				sslStr != null && sslStr.equalsIgnoreCase("true"), 
				tlsStr != null && tlsStr.equalsIgnoreCase("true"), 
				dfsStr != null && dfsStr.equalsIgnoreCase("true"));
	}
	
	/**
	 * Writes the runtime class name and then every field, null strings included. The first
	 * InvalidParameterException ends the writing silently, and the partly filled object is still
	 * returned.
	 */
	public DataObject asDataObject() {
		DataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			
			dob.setAttributeValue(ATTR_INSTANCE_NAME, m_instanceName);
			
			dob.setAttributeValue(ATTR_MAIL_HOST, m_mailHost);
			dob.setAttributeValue(ATTR_MAIL_USER, m_userName);
			dob.setAttributeValue(ATTR_MAIL_PSWD, m_password);
			
			dob.setAttributeValue(ATTR_MAIL_PROTOCOL, new Integer(m_protocol));
			dob.setAttributeValue(ATTR_MAIL_PORT, new Integer(m_port));
			dob.setAttributeValue(ATTR_CHECK_INTERVAL, new Integer(m_checkInterval));
			dob.setAttributeValue(ATTR_DYNAMIC_SETTINGS, new Boolean(m_useDynamicSettings));

			dob.setAttributeValue(ATTR_SSL, new Boolean(m_ssl));
			dob.setAttributeValue(ATTR_TLS, new Boolean(m_tls));		
			dob.setAttributeValue(ATTR_DELETE_FROM_SERVER, new Boolean(m_deleteFromServer));
		}
		catch(InvalidParameterException ipe) {}
		return dob;
	}

	/**
	 * Reads the dynamic flag first because it decides which fields are read next. Host, user name
	 * and password are required only in static mode; every other attribute falls back to its
	 * default.
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		try {
			Boolean dynamicSettings = (Boolean) dob.getAttributeValue(ATTR_DYNAMIC_SETTINGS);
			m_useDynamicSettings = dynamicSettings == null? false: dynamicSettings.booleanValue();
		}
		catch(InvalidParameterException ipe) {
			m_useDynamicSettings = false;
		}
		try {
			// Catches any Exception, so a value that is missing or not a String leaves the
			// instance name null.
			m_instanceName = (String) dob.getAttributeValue(ATTR_INSTANCE_NAME);
		}
		catch(Exception e) {
			m_instanceName = null;
		}
		
		// Dynamic mode clears only the three strings; protocol, port and the three flags keep
		// whatever this instance held before.
		if(m_useDynamicSettings) {
			m_mailHost = null;
			m_userName = null;
			m_password = null;
		}
		else {
			try {
				m_mailHost = (String) dob.getAttributeValue(ATTR_MAIL_HOST);
				// A present attribute holding null is treated the same as a missing one.
				if(m_mailHost == null) throw new DataObjectException("Mail host property is not defined in the data object");
			}
			catch(InvalidParameterException ipe) {
				throw new DataObjectException("Mail host property is not defined in the data object");
			}
			try {
				m_userName = (String) dob.getAttributeValue(ATTR_MAIL_USER);
				if(m_userName == null) throw new DataObjectException("User name property is not defined in the data object");
			}
			catch(InvalidParameterException ipe) {
				throw new DataObjectException("User name property is not defined in the data object");
			}
			try {
				m_password = (String) dob.getAttributeValue(ATTR_MAIL_PSWD);
				if(m_password == null) throw new DataObjectException("Password property is not defined in the data object");
			}
			catch(InvalidParameterException ipe) {
				throw new DataObjectException("Password property is not defined in the data object");
			}
			
			// A missing protocol, port or flag gets the same default as the XML and ChannelInfo
			// paths: POP3, port 110, flags false.
			try {
				Integer protocol = (Integer) dob.getAttributeValue(ATTR_MAIL_PROTOCOL);
				m_protocol = protocol == null? IncomingEmailInfo.PROTOCOL_POP3: protocol.intValue(); 
			}
			catch(InvalidParameterException ipe) {
				m_protocol = IncomingEmailInfo.PROTOCOL_POP3; 
			}
			try {
				Integer port = (Integer) dob.getAttributeValue(ATTR_MAIL_PORT);
				m_port = port == null? IncomingEmailInfo.DEFAULT_PORT: port.intValue(); 
			}
			catch(InvalidParameterException ipe) {
				m_port = IncomingEmailInfo.DEFAULT_PORT; 
			}
			
			try {
				Boolean ssl = (Boolean) dob.getAttributeValue(ATTR_SSL);
				m_ssl = ssl == null? false: ssl.booleanValue();
			}
			catch(InvalidParameterException ipe) {
				m_ssl = false;
			}

			try {
				Boolean tls = (Boolean) dob.getAttributeValue(ATTR_TLS);
				m_tls = tls == null? false: tls.booleanValue();
			}
			catch(InvalidParameterException ipe) {
				m_tls = false;
			}

			try {
				Boolean deleteFromServer = (Boolean) dob.getAttributeValue(ATTR_DELETE_FROM_SERVER);
				m_deleteFromServer = deleteFromServer == null? false: deleteFromServer.booleanValue();
			}
			catch(InvalidParameterException ipe) {
				m_deleteFromServer = false;
			}
		}
		
		// The check interval is read in both modes.
		try {
			Integer checkInterval = (Integer) dob.getAttributeValue(ATTR_CHECK_INTERVAL);
			m_checkInterval = checkInterval == null? IncomingEmailInfo.DEFAULT_CHECK_INTERVAL: checkInterval.intValue();
		}
		catch(InvalidParameterException ipe) {
			m_checkInterval = IncomingEmailInfo.DEFAULT_CHECK_INTERVAL; 
		}
	}

	/**
	 * Only non-default values are written, except protocol and the dynamic flag: port is omitted
	 * when it is 110, check interval when it is 300, and flags only when true. The parser reads an
	 * absent value as the default.
	 * Any protocol code other than IMAP is written as "pop3".
	 */
	public String toXML(int indent) {
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(indent, buffer);
		buffer.append("<").append(XMLParser.ELEMENT_TAG);
		// Each string is escaped and written only when non-null, so the parser reads a missing
		// attribute back as null.
		if(m_instanceName != null) buffer.append(" instance_name=\"").append(ParserUtils.toXMLString(m_instanceName)).append("\"");
		if(m_mailHost != null) buffer.append(" host=\"").append(ParserUtils.toXMLString(m_mailHost)).append("\"");
		if(m_userName != null) buffer.append(" user_name=\"").append(ParserUtils.toXMLString(m_userName)).append("\"");
		if(m_password != null) buffer.append(" password=\"").append(ParserUtils.toXMLString(m_password)).append("\"");
		buffer.append(" protocol=\"").append(m_protocol == IncomingEmailInfo.PROTOCOL_IMAP? "imap": "pop3").append("\"");
		if(m_port != IncomingEmailInfo.DEFAULT_PORT) {
			buffer.append(" port=\"").append(m_port).append("\"");
		}		
		if(m_checkInterval != IncomingEmailInfo.DEFAULT_CHECK_INTERVAL) {
			buffer.append(" check_interval=\"").append(m_checkInterval).append("\"");
		}
		// The dynamic flag is always written, as "true" or "false".
		buffer.append(" use_dynamic_settings=\"").append(m_useDynamicSettings).append("\"");
		if(m_ssl) buffer.append(" ssl=\"true\"");
		if(m_tls) buffer.append(" tls=\"true\"");
		if(m_deleteFromServer) buffer.append(" delete_from_server=\"true\"");
		buffer.append("/>");
		return buffer.toString();
	}

	/**
	 * Matches "IMAP" regardless of case. Null or any other string gives POP3: "imap" gives 1, and
	 * "pop" gives 0.
	 */
	public static int toProtocolNmb(String protocolStr) {
		int protocol = IncomingEmailInfo.PROTOCOL_POP3;
		if(protocolStr != null && protocolStr.equalsIgnoreCase("IMAP")) {
			protocol = IncomingEmailInfo.PROTOCOL_IMAP;
		}
		return protocol;
	}
	
	public DOType getSDOType() {
		return s_type;
	}
	
	/**
	 * Assigns s_type before adding its attributes. Any exception is swallowed, so a failing
	 * addAttribute leaves the attributes after it unregistered.
	 */
	private void initType() {
		s_type = new SDOType("IncomingEmailInfo");
		try {
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);

			s_type.addAttribute(ATTR_INSTANCE_NAME, SDOType.STRING);

			s_type.addAttribute(ATTR_MAIL_HOST, SDOType.STRING);
			s_type.addAttribute(ATTR_MAIL_USER, SDOType.STRING);
			s_type.addAttribute(ATTR_MAIL_PSWD, SDOType.STRING);
			
			s_type.addAttribute(ATTR_MAIL_PROTOCOL, SDOType.INT32);
			s_type.addAttribute(ATTR_MAIL_PORT, SDOType.INT32);
			s_type.addAttribute(ATTR_CHECK_INTERVAL, SDOType.INT32);
			s_type.addAttribute(ATTR_DYNAMIC_SETTINGS, SDOType.BOOLEAN);

			s_type.addAttribute(ATTR_SSL, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_TLS, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_DELETE_FROM_SERVER, SDOType.BOOLEAN);
		}
		catch(Exception e) {}
	}

	/**
	 * Builds one IncomingEmailInfo from the attributes of a single element. getEndElement names
	 * the same tag that toXML writes.
	 */
	public static class XMLParser extends AbstractXMLParser {
		
		public static final String ELEMENT_TAG = "incoming_email_info";
		public IncomingEmailInfo m_info;
		
		protected String getEndElement() {
			return ELEMENT_TAG;
		}
		
		/**
		 * Starts from the defaults of the no-argument constructor, so attributes left out of the
		 * element keep port 110, interval 300 and POP3.
		 */
		public XMLParser() {
			m_info = new IncomingEmailInfo();
		}
		
		/**
		 * Host, user name, password and instance name are always assigned, as null when absent.
		 * Port and interval change only when present; a non-numeric value throws
		 * NumberFormatException from this method.
		 */
		public int startElement(Attributes attrs) throws SAXException {
			String value;
			m_info.m_mailHost = attrs.getValue("host");
			m_info.m_userName = attrs.getValue("user_name");
			m_info.m_password = attrs.getValue("password");
			// Only "imap" or "pop3" in any case changes the protocol; any other text keeps the
			// current value.
			if((value = attrs.getValue("protocol")) != null) {
				if(value.equalsIgnoreCase("imap")) {
					m_info.m_protocol = IncomingEmailInfo.PROTOCOL_IMAP;
				}
				else if(value.equalsIgnoreCase("pop3")) {
					m_info.m_protocol = IncomingEmailInfo.PROTOCOL_POP3;
				}
			}
			if((value = attrs.getValue("port")) != null) {
				m_info.m_port = Integer.parseInt(value);
			}
			if((value = attrs.getValue("check_interval")) != null) {
				m_info.m_checkInterval = Integer.parseInt(value);
			}
			m_info.m_instanceName = attrs.getValue("instance_name");
			String dynamicValue = attrs.getValue("use_dynamic_settings");
			// && binds tighter than ||, so each of the two attributes is checked on its own, and
			// either one equal to "true" turns dynamic mode on.
			if((value = attrs.getValue("use_system_settings")) != null && value.equalsIgnoreCase("true") || 
						dynamicValue != null && dynamicValue.equalsIgnoreCase("true")) {
				m_info.m_useDynamicSettings = true;
			}
			// Flags are only ever set to true here, never reset, so a flag set earlier on m_info
			// stays true.
			if((value = attrs.getValue("ssl")) != null && value.equalsIgnoreCase("true")) {
				m_info.m_ssl = true;
			}
			if((value = attrs.getValue("tls")) != null && value.equalsIgnoreCase("true")) {
				m_info.m_tls = true;
			}
			if((value = attrs.getValue("delete_from_server")) != null && value.equalsIgnoreCase("true")) {
				m_info.m_deleteFromServer = true;
			}
			return IXMLParser.CONTINUE_REQUEST;
		}
	}
}

/*
 * Holds the push settings for FCM (a JSON file location and a server key) and for APNS (a
 * certificate path, its password and a sandbox flag), and moves them between three forms.
 * asDataObject and initialiseFromDataObject map the five fields to short attribute names on a
 * DataObject described by one static SDOType, which the first constructor call builds. deepCopy
 * chains these two calls. toXML writes a single push_notification_info element, and the nested
 * XMLParser reads the same XML attribute names back into a fresh instance.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PushNotificationInfo implements IServiceParameter
{
	/** Full path of the fcm file location */
	private String m_fcmJsonFileLoc;
	/** fcm server key */ 
	private String m_fcmServerKey;
	/** Full path of the ApplePushNotificationServices Certificate */
	private String m_apnsCertificatePath;
	/** ApplePushNotificationServices Certificate Password */
	private String m_apnsPassword;
	/** Is the ApplePushNotificationService Certificate a sandbox certificate*/
	private boolean m_apnsSandbox;
	
    /**
     * Shared by all instances and built on first construction. asDataObject and getSDOType read
     * it, so an instance must have been constructed before either is used.
     */
    private static SDOType s_type = null;
    
    /**
     * Attribute names inside the DataObject; these differ from the longer attribute names that
     * toXML and XMLParser use.
     */
    private static final String ATTR_FCM_FILE_LOC = "FL";
    private static final String ATTR_FCM_SERVER_KEY = "SK";
    private static final String ATTR_APNS_CERT_PATH = "CPTH";
    private static final String ATTR_APNS_IS_SANDBOX = "SBX";
    private static final String ATTR_APNS_PASSWORD_ = "PWD";

	/**
	 * Constructor
	 */
	public PushNotificationInfo() 
	{
		if ( s_type == null )
		{
			initType();
		}
	}
	
	/**
	 * Override the equals method
	 * @param list
	 * @return
	 */
	public boolean equals(Object list)
	{
		// Each field is compared through String.valueOf, so two null fields compare equal and the
		// boolean is compared as its text.
		if ( list instanceof PushNotificationInfo == false )
			return false;
		
		PushNotificationInfo pn = ( PushNotificationInfo ) list;
		
		// compare attributes
		if ( 
				( String.valueOf(m_fcmJsonFileLoc ).equals( 
						String.valueOf( pn.m_fcmJsonFileLoc ) ) &&
						( String.valueOf(m_fcmServerKey ).equals( 
								String.valueOf( pn.m_fcmServerKey ) ) ) &&
								( String.valueOf(m_apnsCertificatePath ).equals( 
										String.valueOf( pn.m_apnsCertificatePath ) ) ) &&
										( String.valueOf(m_apnsPassword ).equals( 
												String.valueOf( pn.m_apnsPassword ) ) ) &&
												( String.valueOf(m_apnsSandbox ).equals( 
														String.valueOf( pn.m_apnsSandbox ) ) )
			) )
			return true;
		else
			return false;
		
	}
	/**
	 * Hash Code
	 */
	public int hashCode()
	{
		// Uses two of the fields that equals compares, so equal objects still get equal hash
		// codes. String.valueOf keeps a null field from throwing.
		return ( String.valueOf( m_fcmServerKey ).hashCode() + String.valueOf( m_apnsCertificatePath ).hashCode() );
	}
	/**
	 * get FCM JSON file location
	 * @return
	 */
	public String getFCMJsonFileLocation()
	{
		return ( m_fcmJsonFileLoc );	
	}
	/**
	 * set the file location
	 * @param strFileLocation
	 */
	public void setFCMJsonFileLocation( String strFileLocation )
	{
		m_fcmJsonFileLoc = strFileLocation;
	}
	/**
	 * FCM server key
	 */
	public String getFCMServerKey( )
	{
		return ( m_fcmServerKey );
	}
	/**
	 * set the FCM server key
	 * @param key
	 */
	public void setFCMServerKey( String key )
	{
		m_fcmServerKey = key;
	}
	/**
	 * get the APNS certificate path
	 */
	public String getAPNSCertificatePath()
	{
		return( m_apnsCertificatePath );
	}
	/**
	 * set the APNS certificate path
	 */
	public void setAPNSCertificatePath( String strPath )
	{
		m_apnsCertificatePath = strPath;
	}
	/**
	 * get the APNS certificate password
	 */
	public String getAPNSPassword()
	{
		return( m_apnsPassword );
	}
	/**
	 * set the APNS certificate password
	 */
	public void setAPNSPassword( String pwd )
	{
		m_apnsPassword = pwd;
	}
	/**
	 * is the APNS certificate a sandbox?
	 */
	public boolean isAPNSSandBox()
	{
		return ( m_apnsSandbox );
	}
	/**
	 * set whether the APNS certificate is a sandbox certificate
	 */
	public void setAPNSSandBox( boolean bSandbox )
	{
		m_apnsSandbox = bSandbox;
	}
	/**
	 * As data object
	 */
	public DataObject asDataObject()
	{
		// Relies on s_type having been set by the constructor.
		DataObject dob = new SimpleDataObject( s_type );

		// An InvalidParameterException stops filling at the failing attribute, and the object is
		// returned with the attributes set up to that point.
		try
		{
			// Records the runtime class name alongside the fields.
			dob.setAttributeValue( "IServParam_FQN", getClass().getName() );
			dob.setAttributeValue( ATTR_FCM_FILE_LOC, m_fcmJsonFileLoc );
			dob.setAttributeValue( ATTR_FCM_SERVER_KEY, m_fcmServerKey );
			dob.setAttributeValue( ATTR_APNS_CERT_PATH, m_apnsCertificatePath );
			dob.setAttributeValue( ATTR_APNS_PASSWORD_, m_apnsPassword );
			dob.setAttributeValue( ATTR_APNS_IS_SANDBOX, new Boolean( m_apnsSandbox ) );
		}
		catch( InvalidParameterException ipe )
		{
		}

		return dob;
	}
	/**
	 * initialize from a data object
	 */
	public void initialiseFromDataObject( DataObject dob ) throws DataObjectException
	{
		try
		{
			// Each field is read in its own try, so a missing or mistyped attribute resets only
			// that field, here to null, and the remaining fields still load.
			m_fcmJsonFileLoc = (String) dob.getAttributeValue( ATTR_FCM_FILE_LOC );
		}
		catch( Exception ipe )
		{
			m_fcmJsonFileLoc = null;
		}
		
		try
		{
			m_fcmServerKey = (String) dob.getAttributeValue( ATTR_FCM_SERVER_KEY );
		}
		catch( Exception ipe )
		{
			m_fcmServerKey = null;
		}
		
		try
		{
			m_apnsCertificatePath = (String) dob.getAttributeValue( ATTR_APNS_CERT_PATH );
		}
		catch( Exception ipe )
		{
			m_apnsCertificatePath = null;
		}
		try
		{
			m_apnsPassword  = (String) dob.getAttributeValue( ATTR_APNS_PASSWORD_ );
		}
		catch( Exception ipe )
		{
			m_apnsPassword = null;
		}
		try
		{
			Boolean b  =  (Boolean) dob.getAttributeValue( ATTR_APNS_IS_SANDBOX );
			// An absent sandbox value gives false; a value that is not a Boolean also ends as
			// false through the catch.
			m_apnsSandbox = ( b == null ) ? false : b.booleanValue();
		}
		catch( Exception ipe )
		{
			m_apnsSandbox = false;
		}
		

	}
	/**
	 * Make a deep copy
	 * @return
	 */
	public PushNotificationInfo deepCopy()
	{
		// Copies by converting to a DataObject and back, so the copy holds the same five values.
		// Returns null if reading the values back throws.
		PushNotificationInfo push = new PushNotificationInfo();
		DataObject dob = this.asDataObject();
		try
		{
			push.initialiseFromDataObject( dob );
		}
		
		catch( Exception dobe )
		{
			return null;
		}

		return push;
	}
	
	public String toXML( int ident )
	{
		StringBuffer buffer = new StringBuffer();
        Utils.identLine( ident, buffer );

		// Attributes whose field is null are left out, and apns_sandbox is written only when true.
		// XMLParser reads a missing attribute as null or false, so both cases come back unchanged.
		// For example, a server key K with the sandbox flag set gives <push_notification_info
		// fcm_server_key="K" apns_sandbox="true"/>.
		buffer.append( "<" );
		buffer.append( XMLParser.ELEMENT_TAG );
		if ( m_fcmJsonFileLoc != null )
		{
			buffer.append( " fcm_file_loc=\"" );
			buffer.append( ParserUtils.toXMLString( m_fcmJsonFileLoc ) );
			buffer.append( "\"" );
		}
		if ( m_fcmServerKey != null )
		{
			buffer.append( " fcm_server_key=\"" );
			buffer.append( ParserUtils.toXMLString( m_fcmServerKey ) );
			buffer.append( "\"" );
		}
		if ( m_apnsCertificatePath != null )
		{
			buffer.append( " apns_certificate_path=\"" );
			buffer.append( ParserUtils.toXMLString( m_apnsCertificatePath ) );
			buffer.append( "\"" );
		}
		if ( m_apnsPassword != null )
		{
			buffer.append( " apns_password=\"" );
			buffer.append( ParserUtils.toXMLString( m_apnsPassword ) );
			buffer.append( "\"" );
		}
		if ( m_apnsSandbox )
		{
			buffer.append( " apns_sandbox=\"" +  "true" + "\"" );
		}
		
		buffer.append( "/>");
		return buffer.toString();

	}

	/* (non-Javadoc)
	 * @see com.quarevan.shared.data.IServiceParameter#getSDOType()
	 */
	public DOType getSDOType()
	{
		// Returns the shared type, which stays null until some instance has been constructed.
		return s_type;
	}
	
	private void initType()
	{
		// The type is assigned before its attributes are added. A failure while adding one is
		// swallowed, leaving the type with only the attributes added before it.
		s_type = new SDOType("PushNotificationInfo");
		
		try
		{
			s_type.addAttribute( "IServParam_FQN", SDOType.STRING );

			s_type.addAttribute( ATTR_FCM_FILE_LOC, SDOType.STRING );
			s_type.addAttribute( ATTR_FCM_SERVER_KEY, SDOType.STRING );
			s_type.addAttribute( ATTR_APNS_CERT_PATH, SDOType.STRING );
			s_type.addAttribute( ATTR_APNS_PASSWORD_, SDOType.STRING );
			s_type.addAttribute( ATTR_APNS_IS_SANDBOX, SDOType.BOOLEAN );
		}
		catch( Exception dae )
		{
		}
	}

	/**
	 * XML Parser
	 *
	 */
    public static class XMLParser extends AbstractXMLParser
    {
    	public static final String ELEMENT_TAG = "push_notification_info";
    	
    	/**
    	 * Result of parsing; startElement overwrites all five fields of this instance.
    	 */
    	public PushNotificationInfo m_info;

        public XMLParser()
        {
        	m_info = new PushNotificationInfo();
        }
        /**
         * Reads everything from the start tag's attributes. A missing attribute sets its field to
         * null, because Attributes.getValue returns null for it. Returning FINISH_REQUEST hands no
         * nested element to a sub-handler.
         */
        public int startElement( Attributes attrs ) throws SAXException
        {
			// Get fcm related information
        	m_info.m_fcmJsonFileLoc = attrs.getValue( "fcm_file_loc");
			m_info.m_fcmServerKey = attrs.getValue( "fcm_server_key");
        	
			// Get APNS related information
        	m_info.m_apnsCertificatePath = attrs.getValue( "apns_certificate_path" );
        	m_info.m_apnsPassword = attrs.getValue( "apns_password" );
			// Only the text true, in any letter case, sets the flag; any other value, or no value,
			// clears it.
			String s = attrs.getValue( "apns_sandbox" );
			m_info.m_apnsSandbox = ( ( s != null ) && ( s.equalsIgnoreCase( "true" )  ) );

			// no sub-handler
            return IXMLParser.FINISH_REQUEST;

        }

        protected String getEndElement()
        {
            // Names the element whose end tag finishes this parser.
            return ELEMENT_TAG;
        }
    }


}

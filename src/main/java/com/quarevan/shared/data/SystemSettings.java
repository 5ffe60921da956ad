/*
 * Reads and writes the server's system settings, which are spread over several files under a bin
 * directory: logger.props, startupOptions.props and the server start script, Tomcat's
 * conf/server.xml, UIConfig.props, a webapp.props found under Tomcat's webapps folder, and
 * BASServer.props. read or init fills a new object whose fields start at built-in defaults. Most
 * read steps catch and print their own exceptions, so a missing or unreadable file leaves the
 * defaults in place. save writes the fields back in a fixed order, and an exception from one step
 * stops the steps after it. Every path is built as binDir plus a file name with no separator
 * added, so binDir must be empty or end with a separator.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds one snapshot of the settings in mutable fields that the read methods fill, the setters
 * change and the save methods write back to disk.
 */
public class SystemSettings
{
	/**
	 * Database type codes. readServerProps derives one from the driver class name, saveServerProps
	 * picks its driver and URL branch by it, and getDatabaseSettings picks its URL parser by it.
	 */
	public static final int DB_TYPE_DERBY		= 0;
	public static final int DB_TYPE_MYSQL		= 1;
	public static final int DB_TYPE_SQLSERVER	= 2;
	public static final int DB_TYPE_ORACLE		= 3;
	public static final int DB_TYPE_MARIADB		= 4;
	public static final int DB_TYPE_POSTGRE		= 5;
	
	/**
	 * Main (business) and test logger options, mapped to the BUSINESS_LOGGER and TEST_LOGGER
	 * entries in logger.props.
	 */
	protected ServerLogSettings			m_mainLoggerSettings;
	protected ServerLogSettings			m_testLoggerSettings;
	
	/**
	 * Heap sizes in megabytes, written into startup commands as -Xmx<value>m, so 192 becomes
	 * -Xmx192m.
	 */
	protected int						m_memoryServer		= 192;
	protected int						m_memoryTomcat		= 64;
	protected int						m_memoryConfigTool	= 64;
	
	protected int						m_portTomcat		= 8080;
	protected int						m_portServer		= CommonConstants.DEFAULT_SYSTEM_PORT;
	protected int						m_portStatus		= CommonConstants.DEFAULT_STATUS_PORT;
	protected int						m_portJMS			= 61616;
	/**
	 * Written unchanged to webapp.props but multiplied by 1000 for BASServer.props, so the default
	 * 1800 is stored there as 1800000.
	 */
	protected int						m_sessionTimeout	= 1800;
	
	/**
	 * Stays DB_TYPE_DERBY unless readServerProps finds a DriverClassName it recognises.
	 */
	protected int						m_dbType			= DB_TYPE_DERBY;
	protected String					m_serverName		= "localhost";
	/**
	 * Only the database name of the test database is kept; the test URL is built from m_dbSettings
	 * with this name swapped in.
	 */
	protected String					m_testDbName		= "BASDBTEST";
	/**
	 * Connection settings for the main database; saveServerProps briefly rewrites its m_dbName
	 * while building URLs and then restores it.
	 */
	protected PersistenceUtils.DatabaseSettings m_dbSettings;
	
	//
	//	constructors
	//

	public SystemSettings()
	{
		m_mainLoggerSettings = new ServerLogSettings();
		m_testLoggerSettings = new ServerLogSettings();
		m_dbSettings = new PersistenceUtils.DatabaseSettings();
		// Default main database name, replaced when readServerProps parses a DriverURL.
		m_dbSettings.m_dbName = "BASDB";
	}

	//
	//	getters / setters
	//

	public ServerLogSettings getMainLoggerSettings()
	{		return m_mainLoggerSettings;	}
	
	public void setMainLoggerSettings( ServerLogSettings v )
	{
		m_mainLoggerSettings = v;
	}
	
	public ServerLogSettings getTestLoggerSettings()
	{		return m_testLoggerSettings;	}
	
	public void setTestLoggerSettings( ServerLogSettings v )
	{
		m_testLoggerSettings = v;
	}
	
	public int getDatabaseType()
	{		return m_dbType;	}
	
	public void setDatabaseType( int v )
	{
		m_dbType = v;
	}
	
	/**
	 * Returns the live object, not a copy, so a caller's changes go straight into what save
	 * writes.
	 */
	public PersistenceUtils.DatabaseSettings getDatabaseSettings()
	{		return m_dbSettings;	}
	
	public void setDatabaseSettings( PersistenceUtils.DatabaseSettings v )
	{
		m_dbSettings = v;
	}
	
	public String getTestDatabaseName()
	{		return m_testDbName;	}
	
	public void setTestDatabaseName( String v )
	{
		m_testDbName = v;
	}
	
	public int getPortServer()
	{		return m_portServer;	}
	
	public int getPortStatusServer()
	{		return m_portStatus;	}
	
	public int getPortTomcat()
	{		return m_portTomcat;	}
	
	public int getPortJMS()
	{		return m_portJMS;	}
	
	public int getSessionTimeout()
	{		return m_sessionTimeout;	}
	
	public int getMemoryServer()
	{		return m_memoryServer;	}
	
	public void setMemoryServer( int v )
	{
		m_memoryServer = v;
	}
	
	public int getMemoryTomcat()
	{		return m_memoryTomcat;	}
	
	public void setMemoryTomcat( int v )
	{
		m_memoryTomcat = v;
	}
	
	public int getMemoryConfigTool()
	{		return m_memoryConfigTool;	}
	
	public void setMemoryConfigTool( int v )
	{
		m_memoryConfigTool = v;
	}
	
	public void setPortServer( int i )
	{		m_portServer = i;	}
	
	public void setPortStatusServer( int i )
	{		m_portStatus = i;	}
	
	public void setPortTomcat( int i )
	{		m_portTomcat = i;	}
	
	public void setPortJMS( int v )
	{		m_portJMS = v;	}
	
	public void setSessionTimeout( int i )
	{		m_sessionTimeout = i;	}
	
	public String getServerName()
	{		return m_serverName;	}
	
	public void setServerName( String v )
	{		m_serverName = v;	}
	
	public static SystemSettings read()
	{		return read( "" );	}
	
	/**
	 * Builds a defaults-filled object and overlays whatever the files under binDir provide; the
	 * no-argument form uses "" so file names resolve against the working directory.
	 */
	public static SystemSettings read( String binDir )
	{
		SystemSettings s = new SystemSettings();
		s.init( binDir );
		return s;
	}
	
	/**
	 * The order matters for the fields that two steps touch: readServerProps runs last, so its
	 * values win over earlier reads.
	 */
	public void init( String binDir )
	{
		readLogSettings( binDir );
		readMemory( binDir );
		readTomcatConfig( binDir );
		readWebAppConfig( binDir );
		readServerProps( binDir );
	}
	
	public void save( boolean saveLogSettings ) throws Exception
	{		save( saveLogSettings, "" );	}
	
	/**
	 * Log settings are written only on request. After that, memory, Tomcat, webapp and server
	 * props follow in that order, and a failure in one stops the rest. UIConfig.props is updated
	 * by both the Tomcat step and the server props step.
	 */
	public void save( boolean saveLogSettings, String binDir ) throws Exception
	{
		if ( saveLogSettings )
			saveLogSettings( m_mainLoggerSettings, m_testLoggerSettings, binDir );
		saveMemory( binDir );
		saveTomcatConfig( binDir );
		saveWebAppConfig( binDir );
		saveServerProps( binDir );
	}
	
	public boolean changesRequireRestart( SystemSettings newSettings )
	{
		PersistenceUtils.DatabaseSettings newDbSettings =
				newSettings.getDatabaseSettings();

		// True when any compared value differs. Memory of the config tool, database type and
		// server name are not part of the comparison. m_dbSettings relies on
		// DatabaseSettings.equals.
		return ( !(m_memoryServer == newSettings.getMemoryServer() &&
				m_memoryTomcat == newSettings.getMemoryTomcat() &&
				m_portServer == newSettings.getPortServer() &&
				m_portStatus == newSettings.getPortStatusServer() &&
				m_portTomcat == newSettings.getPortTomcat() &&
				m_portJMS == newSettings.getPortJMS() &&
				m_sessionTimeout == newSettings.getSessionTimeout() &&
				m_testDbName.equals( newSettings.getTestDatabaseName() ) &&
				m_dbSettings.equals( newDbSettings ) ));
	}
	
	//
	//	logging methods
	//

	public static void saveLogSettings( ServerLogSettings mainLoggerSettings,
			ServerLogSettings testLoggerSettings, String binDir ) throws Exception
	{
		// load the .props file
		Properties props = loadProperties( binDir + "logger.props" );
		
		// delete any TEST or BUSINESS lines
		Vector toDelete = new Vector();
		// Keys are gathered first and removed afterwards, because removing from the Properties
		// while its fail-fast key iterator is still running would throw
		// ConcurrentModificationException.
		Iterator iter = props.keySet().iterator();
		while ( iter.hasNext() )
		{
			String key = (String)iter.next();
			// Substring match, so every key containing TEST or BUSINESS goes, including appender
			// lines such as log4j.appender.F_TEST.File. A logger whose m_logToFile is false is
			// therefore left with no entries at all.
			if ( (key.indexOf( "TEST" ) != -1) || (key.indexOf( "BUSINESS" ) != -1) )
				toDelete.add( key );
		}
		Iterator iter1 = toDelete.iterator();
		while ( iter1.hasNext() )
			props.remove( iter1.next() );
			
		// add the test log settings
		if ( testLoggerSettings.m_logToFile )
		{
			// The logger value is the level name, '#', the level class and the appender name, for
			// example ALL#...BASLogLevel, F_TEST. readLogSettings parses this shape back.
			String levelStr = toLevelString( testLoggerSettings );
			props.setProperty( "log4j.logger.TEST_LOGGER", levelStr + "#com.quarevan." +
					"basserver.persistence.log.BASLogLevel" +
					((testLoggerSettings.m_logToFile) ? ", F_TEST" : "") );
			props.setProperty( "log4j.additivity.TEST_LOGGER", "false" );
			props.setProperty( "log4j.appender.F_TEST",
					"org.apache.log4j.RollingFileAppender" );
			props.setProperty( "log4j.appender.F_TEST.File", "test.log" );
			// A file size of -1 means unset and is written as 10MB; 5 is written as 5MB.
			props.setProperty( "log4j.appender.F_TEST.MaxFileSize",
					((testLoggerSettings.m_fileSize == -1) ? "10MB" :
					(new Integer( testLoggerSettings.m_fileSize ).toString() +
					"MB" )) );
			props.setProperty( "log4j.appender.F_TEST.layout",
					"org.apache.log4j.PatternLayout" );
			props.setProperty( "log4j.appender.F_TEST.layout.ConversionPattern",
					"%d %p %x -%m\n" );
		}

		// add the business log settings
		if ( mainLoggerSettings.m_logToFile )
		{
			String levelStr = toLevelString( mainLoggerSettings );
			props.setProperty( "log4j.logger.BUSINESS_LOGGER", levelStr + "#com.quarevan." +
					"basserver.persistence.log.BASLogLevel" +
					((mainLoggerSettings.m_logToFile) ?
					", F_BUSINESS" : "") );
			props.setProperty( "log4j.additivity.BUSINESS_LOGGER", "false" );
			props.setProperty( "log4j.appender.F_BUSINESS",
					"org.apache.log4j.RollingFileAppender" );
			props.setProperty( "log4j.appender.F_BUSINESS.File", "main.log" );
			props.setProperty( "log4j.appender.F_BUSINESS.MaxFileSize",
					((mainLoggerSettings.m_fileSize == -1) ? "10MB" :
					(new Integer( mainLoggerSettings.m_fileSize ).toString() +
					"MB" )) );
			props.setProperty( "log4j.appender.F_BUSINESS.layout",
					"org.apache.log4j.PatternLayout" );
			props.setProperty( "log4j.appender.F_BUSINESS.layout.ConversionPattern",
					"%d %p %x -%m\n" );
		}
		
		// save the .props file
		saveProperties( props, binDir + "logger.props" );
	}
	
	/**
	 * Mirrors saveLogSettings. A logger entry that is missing leaves that logger's defaults
	 * untouched, and any exception, including a missing logger.props, is printed and ignored.
	 */
	protected void readLogSettings( String binDir )
	{
		try
		{
			Properties props = loadProperties( binDir + "logger.props" );

			// test log settings
			String testLoggerProp = props.getProperty( "log4j.logger.TEST_LOGGER" );
			if ( testLoggerProp != null )
			{
				// Takes the text before '#' as the level, so ALL#...BASLogLevel, F_TEST yields
				// ALL. If there is no '#' or it is the first character, the level keeps its
				// previous value.
				int idx = testLoggerProp.indexOf( "#" );
				if ( idx > 0 )
					m_testLoggerSettings.m_level =
							fromLevelString( testLoggerProp.substring( 0, idx ) );

				// File logging is on when the appender name appears in the value after its first
				// character.
				m_testLoggerSettings.m_logToFile =
						testLoggerProp.indexOf( "F_TEST" ) > 0;
				String fs = props.getProperty( "log4j.appender.F_TEST.MaxFileSize" );
				// A missing MaxFileSize property yields -1.
				m_testLoggerSettings.m_fileSize = parseFileSize( fs );
			}

			// main/business log settings
			String mainLoggerProp = props.getProperty( "log4j.logger.BUSINESS_LOGGER" );
			if ( mainLoggerProp != null )
			{
				int idx = mainLoggerProp.indexOf( "#" );
				if ( idx > 0 )
					m_mainLoggerSettings.m_level =
							fromLevelString( mainLoggerProp.substring( 0, idx ) );

				m_mainLoggerSettings.m_logToFile =
						mainLoggerProp.indexOf( "F_BUSINESS" ) > 0;
				String fs = props.getProperty( "log4j.appender.F_BUSINESS.MaxFileSize" );
				m_mainLoggerSettings.m_fileSize = parseFileSize( fs );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Splits off the last two characters as the unit and converts to megabytes. 10MB gives 10, 2GB
	 * gives 2048, and 512KB gives 512/1024 = 0, which becomes -1. Any other two-letter unit is
	 * taken as megabytes.
	 */
	private int parseFileSize( String fs )
	{
		if ( fs == null )
			return -1;

		// The split happens before the try, so a string shorter than two characters throws out of
		// this method to the caller's catch instead of returning -1.
		String valueStr = fs.substring( 0, fs.length() - 2 );
		String units = fs.substring( fs.length() - 2 );
		int value = 0;
		try
		{
			value = Integer.parseInt( valueStr );
			if ( units != null )
			{
				if ( units.equalsIgnoreCase( "KB" ) )
					value /= 1024;
				else if ( units.equalsIgnoreCase( "GB" ) )
					value *= 1024;
			}
		}
		catch ( Exception e )
		{	return -1;	}
		
		// Zero or negative results map to -1, the same unset marker that saveLogSettings writes
		// back as 10MB.
		return (value <= 0) ? -1 : value;
	}
	
	//
	// property file loading/saving methods
	//

	private static Properties loadProperties( String propFileName )
			throws Exception
	{
		// Failures in opening or loading propagate to the caller; only the close in the finally
		// block swallows its exception.
		Properties props = new Properties();
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream( propFileName );
			props.load( fis );
		}
		finally
		{
			if ( fis != null )
				try { fis.close(); } catch ( Exception ee ) {}
		}

		return props;
	}
	
	private static void saveProperties( Properties props, String propFileName )
			throws Exception
	{
		FileOutputStream fos = null;
		try
		{
			// Overwrites the whole file. Properties.store writes a timestamp comment and loses the
			// original comments, ordering and formatting.
			fos = new FileOutputStream( propFileName );
			props.store( fos, null );
		}
		finally
		{
			if ( fos != null )
				try { fos.close(); } catch ( Exception ee ) {}
		}
	}

	private static void setDefaultLogProperties( Properties props )
	{
		// Root logger
		props.setProperty( "log4j.rootLogger=INFO", "A_ROOT" );
		props.setProperty( "log4j.appender.A_ROOT",
				"org.apache.log4j.ConsoleAppender" );
		props.setProperty( "log4j.appender.A_ROOT.layout",
				"org.apache.log4j.PatternLayout" );
		props.setProperty( "log4j.appender.A_ROOT.layout.ConversionPattern",
				"%d %c %x -%m\\n" );

		// System logger
		props.setProperty( "log4j.logger.SYSTEM_LOGGER",
				"INFO, A_SYSTEM, R_SYSTEM" );
		props.setProperty( "log4j.additivity.SYSTEM_LOGGER", "false" );
		props.setProperty( "log4j.appender.A_SYSTEM",
				"org.apache.log4j.ConsoleAppender" );
		props.setProperty( "log4j.appender.A_SYSTEM.layout",
				"org.apache.log4j.PatternLayout" );
		props.setProperty( "log4j.appender.A_SYSTEM.layout.ConversionPattern",
				"%d %p %x -%m\\n" );
		props.setProperty( "log4j.appender.R_SYSTEM",
				"org.apache.log4j.RollingFileAppender" );
		props.setProperty( "log4j.appender.R_SYSTEM.File", "system.log" );
		props.setProperty( "log4j.appender.R_SYSTEM.MaxFileSize", "10MB" );
		props.setProperty( "log4j.appender.R_SYSTEM.layout",
				"org.apache.log4j.PatternLayout" );
		props.setProperty( "log4j.appender.R_SYSTEM.layout.ConversionPattern",
				"%d %p %x -%m\\n" );
	}

	//
	//	memory methods
	//

	protected void saveMemory( String binDir ) throws Exception
	{
		// copy startupOptions.props from sample directory to bin directory if needed
		File f = new File( binDir + "startupOptions.props" );
		// When startupOptions.props is absent, FileUtils.copyFile is called with it and the
		// samples copy. The exists() check below queries the disk again, so the file is processed
		// only if it now exists.
		if ( !f.exists() )
			FileUtils.copyFile( binDir + "startupOptions.props", binDir +
					"../samples/startupOptions.props" );
		
		// read the startupOptions.props file
		if ( f.exists() )
		{
			Properties props = loadProperties( binDir + "startupOptions.props" );

			// replace the memory in the tomcat startup option
			String tomcatStartup = props.getProperty( "TOMCAT_STARTUP" );
			// Each startup command is edited only when its key exists; an absent key is not added.
			if ( tomcatStartup != null )
			{
				String s = replaceMemorySetting( tomcatStartup, m_memoryTomcat );
				props.setProperty( "TOMCAT_STARTUP", s );
			}

			// same for BAS Config Tool
			saveConfigToolMemory( props );
			
			// same for BAS Server
			String serverStartup = props.getProperty( "AWAREIM_SERVER_STARTUP" );
			if ( serverStartup != null )
			{
				String s = replaceMemorySetting( serverStartup, m_memoryServer );
				props.setProperty( "AWAREIM_SERVER_STARTUP", s );
			}
	
			// save the startupOptions.props
			saveProperties( props, binDir + "startupOptions.props" );
		}

		// get the startup file (if possible)
		String serverStartFileName = getServerStartupFileName();
		// The start script (.bat on Windows, .sh otherwise) is also rewritten with the server heap
		// size, and an error here is printed rather than thrown.
		if ( new File( binDir + serverStartFileName ).exists() )
		{
			try
			{
				// read the file, replace the server's memory setting
				// with what's in memory, and write the server start file
				String text = FileUtils.readTextFile( binDir + serverStartFileName );
				String newText = replaceMemorySetting( text, m_memoryServer );
				FileUtils.writeTextFile(newText, binDir + serverStartFileName );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Separate method for the config tool command, called from both the save path and, through
	 * readConfigToolMemory, the read path.
	 */
	protected void saveConfigToolMemory( Properties props )
	{
		String ctStartup = props.getProperty( "CONFIG_TOOL_STARTUP" );
		if ( ctStartup != null )
		{
			String s = replaceMemorySetting( ctStartup, m_memoryConfigTool );
			props.setProperty( "CONFIG_TOOL_STARTUP", s );
		}
	}

	protected void readMemory( String binDir )
	{
		// The server start script is read only when startupOptions.props gives no positive server
		// heap size.
		boolean useStartAwareIMBatchFile = true;

		// startupOptions.props
		File f = new File( binDir + "startupOptions.props" );
		if ( f.exists() )
		{
			try
			{
				// read the startupOptions.props file
				Properties props = loadProperties( binDir +
						"startupOptions.props" );
	
				// get the memory setting from the tomcat startup option
				String tomcatStartup = props.getProperty( "TOMCAT_STARTUP" );
				if ( tomcatStartup != null )
				{
					// A result of -1 or 0 means no usable -Xmx value, and the current default is
					// kept.
					int m = getMemorySetting( tomcatStartup );
					if ( m > 0 )
						m_memoryTomcat = m;
				}
	
				// get the memory setting from the server startup option
				String serverStartup = props.getProperty(
						"AWAREIM_SERVER_STARTUP" );
				if ( serverStartup != null )
				{
					int m = getMemorySetting( serverStartup );
					if ( m > 0 )
					{
						m_memoryServer = m;
						// A positive value here takes priority over the start script, which is
						// then skipped.
						useStartAwareIMBatchFile = false;
					}
				}

				//	get the memory setting from the BAS Config Tool startup option
				readConfigToolMemory( props );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}

		// get the value from the server startup file (if possible)
		if ( useStartAwareIMBatchFile )
		{
			String serverStartFileName = getServerStartupFileName();
			if ( new File( binDir + serverStartFileName ).exists() )
			{
				try
				{
					String text = FileUtils.readTextFile( binDir +
							serverStartFileName );
					int m = getMemorySetting( text );
					if ( m > 0 )
						m_memoryServer = m;
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the config tool heap from CONFIG_TOOL_STARTUP; a missing key or a non-positive value
	 * leaves m_memoryConfigTool unchanged.
	 */
	protected void readConfigToolMemory( Properties props )
	{
		String ctStartup = props.getProperty( "CONFIG_TOOL_STARTUP" );
		if ( ctStartup != null )
		{
			// get the memory setting
			int m = getMemorySetting( ctStartup );
			if ( m > 0 )
				m_memoryConfigTool = m;
		}
	}
	
	//
	//	tomcat methods
	//

	protected void readTomcatConfig( String binDir )
	{
		try
		{
			String text = FileUtils.readTextFile( binDir +
					"../Tomcat/conf/server.xml" );
			// Only the first <Connector element is used, and its first port= after it. Neither
			// index check accepts a match at position 0.
			int idx = text.indexOf( "<Connector" );
			if ( idx > 0 )
			{
				int idx2 = text.indexOf( "port=", idx );
				if ( idx2 > 0 )
				{
					//	get the digit(s) after port="
					StringBuffer buffer = new StringBuffer();
					// Skips the six characters of port=" to reach the digits, so port="8080" gives
					// 8080. Empty or overlong digit runs fail parseInt, and the old port stays.
					char[] c = text.substring( idx2 + 6 ).toCharArray();
					for ( int i=0; i < c.length && Character.isDigit( c[i] ); i++ )
						buffer.append( c[i] );
						
					try
					{
						m_portTomcat = Integer.parseInt( buffer.toString() );
					}
					catch ( NumberFormatException ne ) {}
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same scan as readTomcatConfig and splices m_portTomcat in place of the old digit
	 * run. server.xml is rewritten only when both markers are found.
	 */
	protected void saveTomcatConfig( String binDir ) throws Exception
	{
		// get the text + modify the port
		String text = FileUtils.readTextFile( binDir +
				"../Tomcat/conf/server.xml" );
		int idx = text.indexOf( "<Connector" );
		if ( idx > 0 )
		{
			int idx2 = text.indexOf( "port=", idx );
			if ( idx2 > 0 )
			{
				//	get the digit(s) after port="
				char[] c = text.substring( idx2 + 6 ).toCharArray();
				
				//	calculate the index digits and modify the text
				int i = 0;
				for ( ; i < c.length && Character.isDigit( c[i] ); i++ )
					;
				
				// With port="8080" and m_portTomcat 9090, i counts 4 digits, so the text before
				// the digits, "9090" and everything after the old digits are joined.
				String newText = text.substring( 0, idx2 + 6 ) + m_portTomcat +
						text.substring( idx2 + 6 + i );
							
				//	write the server.xml file
				FileUtils.writeTextFile( newText, binDir +
						"../Tomcat/conf/server.xml" );
			}
		}
		
		// update UIConfig.props
		try
		{
			// Failures here are printed and do not abort the save, unlike the server.xml step
			// above.
			Properties uiConfigProps = loadProperties(binDir + "UIConfig.props");
			// The admin address is rebuilt from the current server name and Tomcat port, so it
			// follows both settings.
			uiConfigProps.setProperty("OperationMode", "http://" + m_serverName + ":" + m_portTomcat + "/AwareIM/logonAdmin.html" );
			saveProperties(uiConfigProps, binDir + "UIConfig.props");
		}
		catch ( Exception e )
		{
			System.out.println( "Unable to modify UIConfig.props file" );
			e.printStackTrace();
		}

	}

	//
	//	webapp config methods
	//

	protected void readWebAppConfig( String binDir )
	{
		try
		{
			String  webAppPropsPath = getWebAppPropsPath( binDir );
			// No webapp.props anywhere under the webapps folders leaves m_sessionTimeout at its
			// current value.
			if ( webAppPropsPath == null )
				return;

			// load the props file
			Properties props = loadProperties( webAppPropsPath );

			// read the session timeout
			String tProp = props.getProperty( "SessionTimeout" );
			if ( tProp != null )
			{
				try
				{	m_sessionTimeout = Integer.parseInt( tProp );	}
				catch ( NumberFormatException ne )
				{}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	protected void saveWebAppConfig( String binDir ) throws Exception
	{
		// With no webapp.props to update, this step silently does nothing.
		String  webAppPropsPath = getWebAppPropsPath( binDir );
		if ( webAppPropsPath == null )
			return;

		// load the props file
		Properties props = loadProperties( webAppPropsPath );

		// update the props
		props.setProperty( "ServerPort",
				new Integer(m_portServer).toString() );
		// Stored unmultiplied here, whereas BASServer.props gets the value times 1000.
		props.setProperty( "SessionTimeout",
				new Integer(m_sessionTimeout).toString() );
				
		// save the props file
		saveProperties( props, webAppPropsPath );
	}

	//
	//	server config methods
	//

	protected void readServerProps( String binDir )
	{
		try
		{
			// A missing BASServer.props throws from loadProperties and is printed; all fields then
			// keep their defaults.
			Properties props = loadProperties( binDir + "BASServer.props" );

			// get the system port for non-test operations
			String portProp = props.getProperty( "SystemPort" );
			if ( portProp != null )
			{
				try
				{	m_portServer = Integer.parseInt( portProp );	}
				catch ( NumberFormatException ne )
				{}
			}

			// get the status port for non-test operations
			String statusPortProp = props.getProperty( "StatusPort" );
			if ( statusPortProp != null )
			{
				try
				{	m_portStatus = Integer.parseInt( statusPortProp );	}
				catch ( NumberFormatException ne )
				{}
			}

			// JMS Broker Connector
			String jmsProp = props.getProperty( "JMS_BROKER_CONNECTOR" );
			// Falls back to DirectoryServiceProvider, which saveServerProps sets to the same
			// connector string.
			if ( jmsProp == null )
				jmsProp = props.getProperty( "DirectoryServiceProvider" );

			if ( jmsProp != null )
			{
				int idx = jmsProp.lastIndexOf( ":" );
				if ( idx > 0 )
				{
					// get the jms port
					try
					{
						m_portJMS = Integer.parseInt( jmsProp.substring( idx + 1 ) );
					}
					catch ( NumberFormatException ne )
					{}

					// get the host name
					int idx2 = jmsProp.lastIndexOf( "/" );
					// The host is read only when a '/' precedes the ':'; a value without one
					// updates just the port.
					if ( idx2 > 0 )
						m_serverName = jmsProp.substring( idx2 + 1, idx );
				}
			}
			
			String driverProp = props.getProperty( "DriverClassName" );
			if ( driverProp != null )
			{
				// Substring checks run in this order, so the first match wins. jTDS and Microsoft
				// drivers both map to SQL Server. Oracle and PostgreSQL use >= 0 because a name
				// like oracle.jdbc... matches at position 0. An unrecognised driver keeps the
				// current type.
				if ( (driverProp.indexOf( ".jtds.") > 0) ||
						(driverProp.indexOf( "sqlserver" ) > 0) )
					m_dbType = DB_TYPE_SQLSERVER;
				else if (driverProp.indexOf(".derby.") > 0)
					m_dbType = DB_TYPE_DERBY;
				else if (driverProp.indexOf(".mysql.") > 0)
					m_dbType = DB_TYPE_MYSQL;
				else if (driverProp.indexOf(".mariadb.") > 0)
					m_dbType = DB_TYPE_MARIADB;
				else if (driverProp.indexOf(".postgresql.") >= 0)
					m_dbType = DB_TYPE_POSTGRE;
				else if (driverProp.indexOf("oracle.") >= 0)
					m_dbType = DB_TYPE_ORACLE;

				// database URL property
				String urlProp = props.getProperty( "DriverURL" );
				// The URLs are parsed only when DriverClassName exists, using the type just
				// derived. A null result from the parser keeps the current settings.
				if ( urlProp != null )
				{
					PersistenceUtils.DatabaseSettings ds =
							getDatabaseSettings( urlProp, m_dbType );
					if ( ds != null )
						m_dbSettings = ds;
				}

				// test database URL property
				String testUrlProp = props.getProperty( "DriverTestURL" );
				if ( testUrlProp != null )
				{
					PersistenceUtils.DatabaseSettings ds =
							getDatabaseSettings( testUrlProp, m_dbType );
					// Only the name of the test database is taken from the test URL; its other
					// connection details are not kept.
					if ( ds != null )
						m_testDbName = ds.m_dbName;
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	protected void saveServerProps( String binDir ) throws Exception
	{
		// Load failures propagate and abort the save. Only the keys set below change; every other
		// key in the file is kept.
		Properties props = loadProperties( binDir + "BASServer.props" );

		// set system ports
		props.setProperty( "SystemPort",
				new Integer( m_portServer ).toString() );
		props.setProperty( "StatusPort",
				new Integer( m_portStatus ).toString() );
		props.setProperty( "SessionTimeout",
				new Integer( m_sessionTimeout * 1000).toString() );

		// JMS Broker Connector
		String jmsBroker = "tcp://" + m_serverName + ":" + m_portJMS;
		props.setProperty( "JMS_BROKER_CONNECTOR", jmsBroker );
		props.setProperty( "DirectoryServiceProvider", jmsBroker );
		
		//	save external database settings
		String dbName = m_dbSettings.m_dbName;
				
        // Driver class and database component are replaced only when the stored driver differs
        // case-insensitively from the one for the chosen type, so an existing entry that already
        // matches is left as it is.
        String oldDriver = props.getProperty( "DriverClassName" );
		// Each branch builds three URLs from the shared m_dbSettings: DriverURL with the main
		// name, DriverTestURL with m_testDbName, and BootstrapURL with a null name. The name is
		// restored after the branches, so the order of these steps matters.
		if ( m_dbType == DB_TYPE_DERBY )
		{
            if ( (oldDriver == null) ||
                    !oldDriver.equalsIgnoreCase("org.apache.derby.jdbc.EmbeddedDriver"))
            {
                props.setProperty( "DriverClassName",
                        "org.apache.derby.jdbc.EmbeddedDriver" );
                props.setProperty( "DatabaseComponent",
                        "com.quarevan.basserver.persistence.dbplugins.CloudscapeInterface" );
                props.setProperty( "DatabaseDirectory", "../DATA" );
            }

            // Only the Derby branch writes DatabaseDirectory; the other branches remove it.
            props.setProperty("DriverURL", PersistenceUtils.createDerbyURL(m_dbSettings));
            
            // save the test DB
            m_dbSettings.m_dbName = m_testDbName;
    		props.setProperty( "DriverTestURL",
    				PersistenceUtils.createDerbyURL(m_dbSettings) );
    
            //  bootstrap URL (for creating database)
            m_dbSettings.m_dbName = null;
    		props.setProperty( "BootstrapURL",
    				PersistenceUtils.createDerbyURL(m_dbSettings) );
		}
		else if ( m_dbType == DB_TYPE_MYSQL )
		{
            if ( (oldDriver == null) ||
                    !oldDriver.equalsIgnoreCase( "com.mysql.jdbc.Driver" ) )
            {
                props.setProperty( "DriverClassName",
                        "com.mysql.jdbc.Driver" );
                props.setProperty( "DatabaseComponent",
                        "com.quarevan.basserver.persistence.dbplugins.MySQLInterface" );
            }
            props.setProperty("DriverURL",
                    PersistenceUtils.createMySQLURL(m_dbSettings, false) );
            
    		// Removes the Derby-only directory entry when switching to another database.
    		props.remove("DatabaseDirectory");

            // save the test DB
            m_dbSettings.m_dbName = m_testDbName;
    		props.setProperty( "DriverTestURL",
    				PersistenceUtils.createMySQLURL(m_dbSettings, false) );
    
            //  bootstrap URL (for creating database)
            m_dbSettings.m_dbName = null;
    		props.setProperty( "BootstrapURL",
    				PersistenceUtils.createMySQLURL(m_dbSettings, false) );
        }
		else if ( m_dbType == DB_TYPE_MARIADB )
		{
            if ( (oldDriver == null) ||
                    !oldDriver.equalsIgnoreCase("org.mariadb.jdbc.Driver"))
            {
                props.setProperty("DriverClassName",
                        "org.mariadb.jdbc.Driver" );
                props.setProperty("DatabaseComponent",
                        "com.quarevan.basserver.persistence.dbplugins.MariaDBInterface" );
            }
            // The same MySQL URL builder serves MariaDB, with its boolean flag set to true.
            props.setProperty("DriverURL",
                    PersistenceUtils.createMySQLURL(m_dbSettings, true));

    		props.remove("DatabaseDirectory");

            // save the test DB
            m_dbSettings.m_dbName = m_testDbName;
    		props.setProperty( "DriverTestURL",
    				PersistenceUtils.createMySQLURL(m_dbSettings, true) );
    
            // bootstrap URL (for creating database)
            m_dbSettings.m_dbName = null;
    		props.setProperty( "BootstrapURL",
    				PersistenceUtils.createMySQLURL(m_dbSettings, true));
        }	    
		else if ( m_dbType == DB_TYPE_POSTGRE )
		{
            if ( (oldDriver == null) ||
                    !oldDriver.equalsIgnoreCase("org.postgresql.Driver"))
            {
                props.setProperty("DriverClassName",
                        "org.postgresql.Driver");
                props.setProperty("DatabaseComponent",
                        "com.quarevan.basserver.persistence.dbplugins.PostgreSQLInterface");
            }
            props.setProperty( "DriverURL",
                    PersistenceUtils.createPostgreURL(m_dbSettings));

            props.remove("DatabaseDirectory");

            // save the test DB
            m_dbSettings.m_dbName = m_testDbName;
            props.setProperty("DriverTestURL",
                    PersistenceUtils.createPostgreURL(m_dbSettings));

            // bootstrap URL (for creating database)
            m_dbSettings.m_dbName = null;
            props.setProperty( "BootstrapURL",
                    PersistenceUtils.createPostgreURL(m_dbSettings));
        }
		else if ( m_dbType == DB_TYPE_ORACLE )
		{
			
            if ( (oldDriver == null) ||
                    !oldDriver.equalsIgnoreCase( "oracle.jdbc.driver.OracleDriver" ) )
            {
                props.setProperty( "DriverClassName",
                        "oracle.jdbc.driver.OracleDriver" );
                props.setProperty( "DatabaseComponent",
                        "com.quarevan.basserver.persistence.dbplugins.OracleInterface" );
            }
            props.setProperty("DriverURL",
                    PersistenceUtils.createOracleURL(m_dbSettings) );
            
    		props.remove("DatabaseDirectory");

            // save the test DB
            m_dbSettings.m_dbName = m_testDbName;
    		props.setProperty( "DriverTestURL",
    				PersistenceUtils.createOracleURL(m_dbSettings) );
    
            //  bootstrap URL (for creating database)
            m_dbSettings.m_dbName = null;
    		props.setProperty( "BootstrapURL",
    				PersistenceUtils.createOracleURL(m_dbSettings) );
        }
		else if ( m_dbType == DB_TYPE_SQLSERVER )
		{
            if ( (oldDriver == null) ||
                    !oldDriver.equalsIgnoreCase("com.microsoft.sqlserver.jdbc.SQLServerDriver") )
            {
                props.setProperty("DriverClassName",
                        "com.microsoft.sqlserver.jdbc.SQLServerDriver" );
                props.setProperty("DatabaseComponent",
                        "com.quarevan.basserver.persistence.dbplugins.MSSQLServerInterface" );
            }

            props.setProperty( "DriverURL",
                    PersistenceUtils.createMSDEURL(m_dbSettings) );

            props.remove("DatabaseDirectory");

            // save the test DB
            m_dbSettings.m_dbName = m_testDbName;
    		props.setProperty( "DriverTestURL",
    				PersistenceUtils.createMSDEURL(m_dbSettings) );
    
            //  bootstrap URL (for creating database)
            m_dbSettings.m_dbName = null;
    		props.setProperty( "BootstrapURL",
    				PersistenceUtils.createMSDEURL(m_dbSettings) );
        }
		// Restores the main name changed inside the branch. An exception thrown while building a
		// URL would skip this line and leave m_dbName changed.
		m_dbSettings.m_dbName = dbName;
		// Both names are also stored in plain form next to the URLs.
		props.setProperty("DatabaseName", m_dbSettings.m_dbName);
		props.setProperty("DatabaseNameTest", m_testDbName);
		saveProperties( props, binDir + "BASServer.props" );
		
		//	update the UIConfig.props ports
		Properties propsc = loadProperties( binDir + "UIConfig.props" );
		// Unlike the UIConfig update in saveTomcatConfig, failures here propagate out of save.
		propsc.setProperty( "HostServerPort",
				new Integer( m_portServer ).toString() );
		propsc.setProperty( "WebServerPort",
				new Integer( m_portTomcat ).toString() );
		saveProperties( propsc, binDir + "UIConfig.props" );
	}

	//
	//	helper methods
	//

	private static PersistenceUtils.DatabaseSettings getDatabaseSettings(
			String urlProp, int dbType )
	{
		// Selects the URL parser for each type code; MySQL and MariaDB share one parser and differ
		// only in its flag.
		if ( dbType == DB_TYPE_DERBY )
			return PersistenceUtils.parseDerbyURL(urlProp);
		else if ( dbType == DB_TYPE_MYSQL )
			return PersistenceUtils.parseMySQLURL( urlProp, false );
		else if ( dbType == DB_TYPE_MARIADB)
			return PersistenceUtils.parseMySQLURL( urlProp, true);
		else if ( dbType == DB_TYPE_POSTGRE)
			return PersistenceUtils.parsePostgreURL( urlProp);
		else if ( dbType == DB_TYPE_ORACLE)
			return PersistenceUtils.parseOracleURL( urlProp );
		else if ( dbType == DB_TYPE_SQLSERVER )
			return PersistenceUtils.parseMSDEURL( urlProp );
		// An unknown type code gives null, which readServerProps treats as "keep current
		// settings".
		return null;
	}

	private static String getWebAppPropsPath( String binDir )
	{
		// Paths resolve relative to binDir, so webapps is expected at ../Tomcat/webapps beside the
		// bin directory.
		File dir = new File( binDir + "../Tomcat/webapps" );
		// listFiles returns null when the folder is missing or unreadable, and its order is not
		// specified, so with several matching webapps the chosen one is not predictable.
		File[] files = dir.listFiles();
		if ( files != null )
		{
			for ( int i=0; i < files.length; i++ )
			{
				// look in the web application folders (ignore balancer and
				// webdav folders)
				if ( files[i].isDirectory() )
				{
					String name = files[i].getName();
					// balancer and webdav folders are skipped; only direct children of each
					// remaining folder are searched, not deeper levels.
					if ( name.equals( "balancer" ) ||
							name.equals( "webdav" ) )
						continue;
						
					// get the folder contents
					File[] contentFiles = files[i].listFiles();
					if ( contentFiles != null )
					{
						for ( int j=0; j < contentFiles.length; j++ )
						{
							// Returns the first file whose name equals webapp.props ignoring case.
							if ( contentFiles[j].getName()
									.equalsIgnoreCase( "webapp.props" ) )
								return contentFiles[j].getPath();
						}
					}
				}
			}
		}
		return null;
	}
	
	private static String getServerStartupFileName()
	{
		// Picks the start script by platform: startAwareIM.bat on Windows and startAwareIM.sh
		// otherwise.
		return (Utils.isWindows()) ? "startAwareIM.bat" : "startAwareIM.sh";
	}
	
	public static int getMemorySetting( String s )
	{
		// Returns -1 when -Xmx is absent or at position 0.
		int idx = s.indexOf( "-Xmx" );
		if ( idx <= 0 )
			return -1;

		char[] c = s.substring( idx + 4 ).toCharArray();
		StringBuffer buffer = new StringBuffer();
		// Collects the digits right after -Xmx, so java -Xmx512m -cp x yields 512. No digits means
		// parseInt("") fails and the result is -1.
		for ( int i=0; i < c.length && Character.isDigit( c[i] ); i++ )
			buffer.append( c[i] );

		try
		{
			return Integer.parseInt( buffer.toString() );
		}
		catch ( NumberFormatException ne )
		{
			return -1;
		}
	}
	
	private static String replaceMemorySetting( String s, int memory )
	{
		// Uses the same -Xmx search as getMemorySetting, so both treat the same strings as having
		// no setting.
		int idx = s.indexOf( "-Xmx" );
		if ( idx <= 0 )
		{
			// no previous -Xmx setting: insert one after the java command
			return Utils.replaceString( s, "java ", "java -Xmx" + memory + "m " );
		}

		// Counts the old digit run so that the unit letter and the rest of the command stay after
		// the new number.
		char[] c = s.substring( idx + 4 ).toCharArray();
		int i = 0;
		for ( ; i < c.length && Character.isDigit( c[i] ); i++ )
			;

		// With java -Xmx512m -cp x and memory 1024 the result is java -Xmx1024m -cp x.
		return s.substring( 0, idx + 4 ) + memory + s.substring( idx + 4 + i );
	}

	//
	//	logging methods
	//

	private static String toLevelString( ServerLogSettings settings )
	{
		// Maps the level constants to the names written before '#' in logger.props.
		if ( settings.m_level == LoggerSettings.ALL_INT )
			return "ALL";
		else if ( settings.m_level == LoggerSettings.ALL_NO_SQL_INT )
			return "ALL_NO_SQL";
		else if ( settings.m_level == LoggerSettings.ALL_NO_TIMER_INT )
			return "ALL_NO_TIMER";
		else if ( settings.m_level == LoggerSettings.SERVER_REQUESTS_INT )
			return "SERVER_REQUESTS";
		// Every level not listed above is written as RULE_EVALUATION.
		return "RULE_EVALUATION";
	}

	private int fromLevelString( String s )
	{
		// Case-insensitive inverse of toLevelString, used by readLogSettings.
		if ( s.equalsIgnoreCase( "ALL" ) )
			return LoggerSettings.ALL_INT;
		else if ( s.equalsIgnoreCase( "ALL_NO_SQL" ) )
			return LoggerSettings.ALL_NO_SQL_INT;
		else if ( s.equalsIgnoreCase( "ALL_NO_TIMER" ) )
			return LoggerSettings.ALL_NO_TIMER_INT;
		else if ( s.equalsIgnoreCase( "SERVER_REQUESTS" ) )
			return LoggerSettings.SERVER_REQUESTS_INT;
		// RULE_EVALUATION and any unknown name both map to RULES_INT, so that name round-trips
		// through the fallback.
		return LoggerSettings.RULES_INT;
	}
}

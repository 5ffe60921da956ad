package com.quarevan.shared.data;

/**
 * This class contains data about the server log settings
 *
 */
public class ServerLogSettings {
	// log level for the server
	public int m_level = LoggerSettings.RULES_INT;
	// indicates if the server log
	// should be directed to file
	public boolean m_logToFile;
	// indicates the size of the server log
	// file.
	public int m_fileSize = -1;
}

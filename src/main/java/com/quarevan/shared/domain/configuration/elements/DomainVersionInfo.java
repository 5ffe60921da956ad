/*
 * Holds the version string, numeric state, description, password and last-modified time of one
 * version of a configuration object. It turns the state into a display label and orders versions
 * by their version strings.
 */
package com.quarevan.shared.domain.configuration.elements;

import org.openadaptor.util.DateTimeHolder;

/**
 * Information for a specific version of the configuration object
 */

public class DomainVersionInfo implements Comparable {
	private String m_versionStr;
	private int m_state;
	private String m_description;
	private String m_password;
	private DateTimeHolder m_lastModified;
	
	public DomainVersionInfo(String versionStr,int state,String descr,String password,DateTimeHolder lastModified) {
		m_versionStr = versionStr;
		m_state = state;
		m_description = descr;
		m_password = password;
		m_lastModified = lastModified;
	}
	
	public String getDescription() { return m_description; }
	public int getState() { return m_state; }
	public String getPassword() { return m_password; }
	public String getVersionStr() { return m_versionStr; }
	public void setDescription(String description) { m_description=description; }
	public void setState(int state) { m_state=state; }
	public void setVersionStr(String versionStr) { m_versionStr=versionStr; }
	public DateTimeHolder getLastModified() { return m_lastModified; }
	
	/**
	 * Maps the state codes defined on IDomainVersion to display labels; any other state value
	 * gives null rather than a label.
	 */
	public String getStateString() {
		if (m_state == IDomainVersion.STATE_CURRENT)		
			return "Current";
		else if (m_state == IDomainVersion.STATE_NEW)
			return "New";
		else if (m_state == IDomainVersion.STATE_OBSOLETE)
			return "Obsolete";
		else if (m_state == IDomainVersion.STATE_UNDER_TEST)
			return "Under Test";
		else if (m_state == IDomainVersion.STATE_IN_DEVELOPMENT)
			return "In Development";
		else
			return null;
	}
		
	/**
	 * Any argument that is not a DomainVersionInfo ranks after this one (-1). Otherwise the
	 * version strings are compared character by character, so "10.0" sorts before "9.0". A null
	 * version string on this object throws NullPointerException.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof DomainVersionInfo)) return -1;
		return m_versionStr.compareTo(((DomainVersionInfo)o).getVersionStr());
	}
}

package com.quarevan.shared.domain.configuration;

/**
 * Holds information about file revisions.
 */
public class VersionInfo implements Comparable
{
	public static final String VERSION_05 = "0.5";
	public static final String VERSION_06 = "0.6";
	public static final String VERSION_07 = "0.7";
	public static final String VERSION_08 = "0.8";
	public static final String VERSION_09 = "0.9";
	public static final String VERSION_010 = "0.10";
	public static final String VERSION_011 = "0.11";
	public static final String VERSION_012 = "0.12";
	public static final String VERSION_014 = "0.14";	//.13 is skipped
	public static final String VERSION_015 = "0.15";
	public static final String VERSION_016 = "0.16";
	public static final String VERSION_017 = "0.17";
	public static final String VERSION_018 = "0.18";
	public static final String VERSION_019 = "0.19";
	public static final String VERSION_020 = "0.20";
	public static final String VERSION_021 = "0.21";
	public static final String VERSION_022 = "0.22";
	public static final String VERSION_023 = "0.23";
	public static final String VERSION_024 = "0.24";
	public static final String VERSION_025 = "0.25";
	public static final String VERSION_026 = "0.26";
	public static final String VERSION_027 = "0.27";
	public static final String VERSION_028 = "0.28";
	public static final String VERSION_029 = "0.29";
	public static final String VERSION_030 = "0.30";
	public static final String VERSION_031 = "0.31";
	public static final String VERSION_032 = "0.32";
	public static final String VERSION_033 = "0.33";
	public static final String VERSION_034 = "0.34";
	public static final String VERSION_035 = "0.35";
	
	public static final String LATEST_VERSION = VERSION_034;

	
	
	/**
	 * Parts are held as numbers, so 0.10 is later than 0.9 even though it sorts first as a string.
	 */
	public int m_majorVersion;
	public int m_minorVersion;
	
	public VersionInfo()
	{
		m_majorVersion = 0; m_minorVersion = 0;
	}
	
	public VersionInfo(int major, int minor)
	{
		m_majorVersion = major;
		m_minorVersion = minor;
	}
	
	//Returns a string representation of the value
	public String toString()
	{
		// new VersionInfo(0, 34) gives 0.34, matching VERSION_034. A parsed 0.05 comes back as
		// 0.5.
		return (new String(m_majorVersion + "." + m_minorVersion));
	}
	
	//Convenience function
	public boolean before70()
	{
		// Looks at the minor number only: 0.32 gives true, 0.33 gives false.
		if (m_minorVersion < 33)
			return true;
		else
			return false;
	}
	
	//Attempts to extract version information from the given
	//string. Returns true if successful
	public boolean fromString(String version)
	{
		int dotIdx = version.indexOf(".");
		// Rejects strings with no dot or with a dot first, such as .5.
		if (dotIdx <= 0)
			return false;
		
		try
		{
			Integer major = new Integer(version.substring(0, dotIdx));
			m_majorVersion = major.intValue();
			// Everything after the first dot must be one integer, so 1.2.3 and 1. both fail. When
			// the minor part fails, the major field has already been overwritten.
			Integer minor = new Integer(version.substring(dotIdx + 1, version.length()));
			m_minorVersion = minor.intValue();
			return true;
		}
		catch (NumberFormatException ne)
		{
			return false;
		}
	}
	
	/**
	 * The compareTo() method compares this object with the specified object.
	 *	 It returns
	 *	 -1 if this object less than the specified objects
	 *	 0 if the objects are equal
	 *	 1 if this oject is greater than the specified object
	 */
	public int compareTo(Object obj)
	{
		if (!(obj instanceof VersionInfo))
			return 1;	//Anything that is not a VersionInfo counts as smaller
		
		VersionInfo that = (VersionInfo)obj;
		if ((this.m_majorVersion == that.m_majorVersion) && 
				(this.m_minorVersion == that.m_minorVersion))
			return 0;
		
		// Major decides first and minor only breaks a tie, so 1.0 is later than 0.35.
		if ((this.m_majorVersion < that.m_majorVersion) ||
				((this.m_majorVersion == that.m_majorVersion) &&
						(this.m_minorVersion < that.m_minorVersion)))
			return -1;
		
		return 1;
	}
}

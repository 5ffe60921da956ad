package com.quarevan.shared.data;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * This class builds the information about the server
 * Service Parameter.
 *
 */
public class SI
	implements IServiceParameter {

	/**
	 * The three static types are built once, by the first SI constructed, and are then shared by
	 * every instance and by asDataObject.
	 */
	public SI() {
		if (s_type == null) {
			initType();
		}
	}

	// the data object type
	private static SDOType s_type = null;
	/**
	 * Element type for one entry of the document engine list, holding a single string attribute.
	 */
	private static SDOType s_docEngineType = null;
	private static SDOType s_funcLibType = null;
	// the server info properties
	// channel info
	private ChannelTypeInfo[] m_channels;
	// report theme info
	private ThemeInfo[] m_themes;

	// installed document engines
	private String[] m_docEngines;

	// the database interface class and its initialisation string
	private String m_dbInterface;
	private String m_dbInterfaceInit;

	// the company that this server is
	// licensed to
	private String m_businessName;

	// the product id for the server
	private String m_productId;

	// the number of days this server is good for
	private int m_nmbOfDays;
	// the number of users this server is good for
	private int m_nmbOfUsers;

	// the product data table
	private Hashtable m_pdt;

	// registered users
	private Hashtable m_registeredUserInfo;

	// custom function libraries.
	private Vector m_customFuncLibraries;

	// data object attribute names
	private static final String ATTR_CHANNELS =
		"Channels";

	private static final String ATTR_THEMES =
		"Themes";

	private static final String ATTR_DOC_ENGINES =
		"DEngines";

	private static final String ATTR_DOC_ENGINE =
		"DEngine";

	private static final String ATTR_DB_INTERFACE =
		"DBIF";

	private static final String ATTR_DB_INTERFACE_INI =
		"DBIFINI";

	private static final String ATTR_BUSINESS_NAME =
		"BizName";

	private static final String ATTR_PRODUCT_ID =
		"PID";

	private static final String ATTR_NMB_OF_DAYS =
		"DayNmb";

	private static final String ATTR_PDT =
		"TPK";

	private static final String ATTR_REGISTERED_USERS =
		"RUI";

	private static final String ATTR_NMB_OF_USERS =
		"UNmb";

	private static final String ATTR_FUNCTION_LIBS =
		"CFL";

	private static final String ATTR_FUNCTION_LIB =
		"FL";



	/**
	 * Get the channel info
	 */
	public ChannelTypeInfo[] getChannelInfo() {

		return m_channels;
	}

	/**
	 * Set the channel info
	 */
	public void setChannelInfo(
		ChannelTypeInfo[] p_channels) {

		m_channels = p_channels;
	}

	/**
	 * Get the theme info
	 */
	public ThemeInfo[] getThemeInfo() {

		return m_themes;
	}

	/**
	 * Set the theme info
	 */
	public void setThemeInfo(
		ThemeInfo[] p_themes) {

		m_themes = p_themes;
	}

	/**
	 * Get the doc engine info
	 */
	public String[] getDocEngineInfo() {

		return m_docEngines;
	}

	/**
	 * Set the doc engine info
	 */
	public void setDocEngineInfo(
		String[] p_docEngines) {

		m_docEngines = p_docEngines;
	}

	/**
	 * Returns the name of the database interface class
	 * associated with the server.
	 *
	 * @return				the fully qualified name of the class associated
	 *						with this server
	 */
	public String getDatabaseInterface() {

		return m_dbInterface;
	}

	/**
	 * Returns the string that is needed to
	 * initialise the class associated with the current
	 * database
	 *
	 * @return		the string used to intialise database
	 *				interface or <B>null</B> if no initialisation
	 *				string is needed
	 */
	public String getDatabaseInterfaceIniString() {

		return m_dbInterfaceInit;
	}

	/**
	 * Sets the name of the database interface class
	 * associated with the server.
	 *
	 * @param p_fullName	the fully qualified name of the class associated
	 *						with this server
	 * @param p_iniStr		the string use to initialise database interface
	 *						class or null if no initisation is needed
	 */
	public void setDatabaseInterface(
		String p_fullName,
		String p_iniStr) {

		m_dbInterface = p_fullName;
		m_dbInterfaceInit = p_iniStr;
	}

	/**
	 * Get the business name
	 */
	public String getBusinessName() {

		return m_businessName;
	}

	/**
	 * Set the business name
	 */
	public void setBusinessName(
		String p_nm) {

		m_businessName = p_nm;
	}

	/**
	 * Get the product id
	 */
	public String getProductId() {

		return m_productId;
	}

	/**
	 * Set the product id
	 */
	public void setProductId(
		String p_id) {

		m_productId = p_id;
	}

	/**
	 * Get the number of days left
	 */
	public int getNumberOfDaysLeft() {

		return m_nmbOfDays;
	}

	/**
	 * Set the number of days left
	 */
	public void setNumberOfDaysLeft(
		int p_v) {

		m_nmbOfDays = p_v;
	}

	/**
	 * Get the user licenses
	 */
	public int getUserLicenses() {

		return m_nmbOfUsers;
	}

	/**
	 * Set the user licenses
	 */
	public void setUserLicenses(
		int p_v) {

		m_nmbOfUsers = p_v;
	}

	/**
	 * Get the product data table
	 */
	public Hashtable getPDT() {

		return m_pdt;
	}

	/**
	 * Set the product data table
	 */
	public void setPDT(
		Hashtable p_pdt) {

		m_pdt = p_pdt;
	}

	/**
	 * Get the registered user information.  It is a table of <String, Integer> pairs.
	 */
	public Hashtable getRegisteredUserInfo() {

		return m_registeredUserInfo;
	}

	/**
	 * Set the registered user information.   It is a table of <String, Integer> pairs.
	 */
	public void setRegisteredUserInfo(
		Hashtable p_registeredUserInfo) {

		m_registeredUserInfo = p_registeredUserInfo;
	}

	/**
	 * Get the custom function libraries
	 */
	public Vector getCustomFunctionLibraries() {

		return m_customFuncLibraries;
	}

	/**
	 * Set the custom function libraries
	 */
	public void setCustomFunctionLibraries(
		Vector p_v) {

		m_customFuncLibraries = p_v;
	}

	/**
	 * Creates a data object that represents the implementation of
	 * this interface.
	 *
	 * @return		a data object that represents the implementation of this
	 *				interface
	 */
	@Override
	public DataObject asDataObject() {
		// Each attribute name written here must also be registered on s_type in initType. The
		// empty catch means a failing step returns a partly filled object rather than throwing.
		DataObject dob = new SimpleDataObject(s_type);
		try {

			// set the fully qualified class name for this
			// object.
			dob.setAttributeValue(
				"IServParam_FQN",
				getClass().getName());

			// Nulls are written as they stand; initialiseFromDataObject later rejects a null
			// interface, business name or product id.
			dob.setAttributeValue(
				ATTR_DB_INTERFACE,
				m_dbInterface);

			dob.setAttributeValue(
				ATTR_DB_INTERFACE_INI,
				m_dbInterfaceInit);

			dob.setAttributeValue(
				ATTR_BUSINESS_NAME,
				m_businessName);

			dob.setAttributeValue(
				ATTR_PRODUCT_ID,
				m_productId);

			dob.setAttributeValue(
				ATTR_NMB_OF_DAYS,
				new Integer(m_nmbOfDays));


			dob.setAttributeValue(
				ATTR_NMB_OF_USERS,
				new Integer(m_nmbOfUsers));

			// channels
			if (m_channels == null ||
				m_channels.length == 0) {
				// An empty array is written as null, the same as a missing one, so an empty array
				// is read back as null.
				dob.setAttributeValue(
					ATTR_CHANNELS,
					null);
			} else {
				DataObject[] cDobs =
					new DataObject[m_channels.length];

				for (int i = 0; i < m_channels.length; i++) {
					// Every element must be non-null; each one is converted by its own
					// asDataObject.
					cDobs[i] =
						m_channels[i].asDataObject();
				}

				dob.setAttributeValue(
					ATTR_CHANNELS,
					cDobs);
			}

			// themes
			if (m_themes == null ||
				m_themes.length == 0) {
				dob.setAttributeValue(
					ATTR_THEMES,
					null);
			} else {
				DataObject[] cDobs =
					new DataObject[m_themes.length];

				for (int i = 0; i < m_themes.length; i++) {
					cDobs[i] =
						m_themes[i].asDataObject();
				}

				dob.setAttributeValue(
					ATTR_THEMES,
					cDobs);
			}

			// document engines
			if (m_docEngines == null ||
				m_docEngines.length == 0) {
				dob.setAttributeValue(
					ATTR_DOC_ENGINES,
					null);
			} else {
				DataObject[] eDobs =
					new DataObject[m_docEngines.length];

				for (int i = 0; i < m_docEngines.length; i++) {
					eDobs[i] =
						new SimpleDataObject(s_docEngineType);
					eDobs[i].setAttributeValue(
						ATTR_DOC_ENGINE,
						m_docEngines[i]);
				}

				dob.setAttributeValue(
					ATTR_DOC_ENGINES,
					eDobs);
			}

			// the product data table
			if (m_pdt == null) {
				dob.setAttributeValue(
					ATTR_PDT,
					null);
			} else {
				// transfer to a map of type <String, String>
				HashMap map = new HashMap();
				// Keys and values of the product data table must both be Integer. Each pair
				// becomes decimal text, so 3 -> 7 is stored as "3" -> "7" and parsed back on read.
				Iterator iter = m_pdt.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					Integer key = (Integer)entry.getKey();
					Integer value = (Integer)entry.getValue();
					map.put(
						key.toString(),
						value.toString());
				}
				// The whole map is carried as a one-element array; initialiseFromDataObject reads
				// only element 0.
				DataObject[] d = new DataObject[1];
				// now, create a string map data object
				d[0] =
					new StringMapData(map).asDataObject();
				dob.setAttributeValue(
					ATTR_PDT,
					d);
			}

			// registered users
			if (m_registeredUserInfo == null) {
				dob.setAttributeValue(
					ATTR_REGISTERED_USERS,
					null);
			} else {
				// transfer to a map of type <String, String>
				HashMap map = new HashMap();
				// Registered users must map String keys to Integer values; only the values are
				// converted to text.
				Iterator iter = m_registeredUserInfo.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					String key = (String)entry.getKey();
					Integer value = (Integer)entry.getValue();
					map.put(
						key,
						value.toString());
				}
				DataObject[] d = new DataObject[1];
				// now, create a string map data object
				d[0] =
					new StringMapData(map).asDataObject();
				dob.setAttributeValue(
					ATTR_REGISTERED_USERS,
					d);
			}

			// custom function libraries
			if (m_customFuncLibraries == null) {
				dob.setAttributeValue(
					ATTR_FUNCTION_LIBS,
					null);
			} else {
				// Unlike the other lists, an empty vector is written as an empty array rather than
				// null. It is still read back as null. Every element must be a String.
				int sz = m_customFuncLibraries.size();

				DataObject[] eDobs =
					new DataObject[sz];

				for (int i = 0; i < sz; i++) {
					eDobs[i] =
						new SimpleDataObject(s_funcLibType);
					eDobs[i].setAttributeValue(
						ATTR_FUNCTION_LIB,
						(String)m_customFuncLibraries.get(i));
				}

				dob.setAttributeValue(
					ATTR_FUNCTION_LIBS,
					eDobs);
			}



		} catch (Exception e) {
		}


		return dob;
	}

	/**
	 * Initialises the object from the dob that is passed in.
	 * Throws a DataObjectException if a required attribute is missing.
	 *
	 * @param p_dob		the dob that is to be used to initialise the object
	 *
	 */
	@Override
	public void initialiseFromDataObject(
		DataObject p_dob) throws DataObjectException {

		// Fields are overwritten in order, so if a required attribute is missing, the ones
		// assigned before it keep their new values when the exception propagates.
		try {
			m_dbInterface =
				(String) p_dob.getAttributeValue(ATTR_DB_INTERFACE);

			if (m_dbInterface == null) {
				throw new DataObjectException(
					"Database interface is not defined in the data object for Server Info");
			}
		} catch (InvalidParameterException ipe) {
			throw new DataObjectException(
				"SQL flavour not defined in the data object for Server Info");
		}

		// The init string is optional; a missing attribute leaves it null.
		try {
			m_dbInterfaceInit =
				(String)p_dob.getAttributeValue(ATTR_DB_INTERFACE_INI);
		} catch (InvalidParameterException ipe) {
			m_dbInterfaceInit = null;
		}
		try {
			m_businessName =
				(String) p_dob.getAttributeValue(ATTR_BUSINESS_NAME);

			if (m_businessName == null) {
				throw new DataObjectException(
					"Business name not defined in the data object for Server Info");
			}
		} catch (InvalidParameterException ipe) {
			throw new DataObjectException(
				"Business name not defined in the data object for Server Info");
		}

		try {
			m_productId =
				(String) p_dob.getAttributeValue(ATTR_PRODUCT_ID);

			if (m_productId == null) {
				throw new DataObjectException(
					"Product id is not defined in the data object for Server Info");
			}
		} catch (InvalidParameterException ipe) {
			throw new DataObjectException(
				"Product id is not defined in the data object for Server Info");
		}

		// The number of days is required. A null value and a missing attribute both fail.
		try {
			Integer i =
				(Integer) p_dob.getAttributeValue(ATTR_NMB_OF_DAYS);

			if (i == null) {
				throw new DataObjectException(
					"Number of days is not defined in the data object for Server Info");
			}
			m_nmbOfDays = i.intValue();
		} catch (InvalidParameterException ipe) {
			throw new DataObjectException(
				"Number of days is not defined in the data object for Server Info");
		}

		try {
			Integer i =
				(Integer) p_dob.getAttributeValue(ATTR_NMB_OF_USERS);

			// The number of users is optional; -1 marks it as absent.
			m_nmbOfUsers = (i == null) ? -1 : i.intValue();
		} catch (InvalidParameterException ipe) {
			//nothing
			m_nmbOfUsers = -1;
		}


		// A missing attribute is treated the same as a null or empty list.
		DataObject[] cDobs = null;
		try {
			cDobs =
				(DataObject[])p_dob.getAttributeValue(ATTR_CHANNELS);
		} catch (InvalidParameterException ipe) {
			// we do nothing
		}
		if (cDobs == null || cDobs.length == 0) {
			m_channels = null;
		} else {
			// If any element fails, the whole channel list is dropped to null rather than kept
			// partly filled.
			try {
				m_channels = new ChannelTypeInfo[cDobs.length];

				for (int i = 0; i < cDobs.length; i++) {
					m_channels[i] =
						new ChannelTypeInfo();
					m_channels[i].initialiseFromDataObject(cDobs[i]);
				}
			} catch (Exception e) {
				System.err.println(
					"Invalid channel in ServerInfo.");
				m_channels = null;
			}
		}

		DataObject[] tDobs = null;
		try {
			tDobs =
				(DataObject[])p_dob.getAttributeValue(ATTR_THEMES);
		} catch (InvalidParameterException ipe) {
			// we do nothing
		}
		if (tDobs == null || tDobs.length == 0) {
			m_themes = null;
		} else {
			try {
				m_themes = new ThemeInfo[tDobs.length];

				for (int i = 0; i < tDobs.length; i++) {
					m_themes[i] =
						new ThemeInfo();
					m_themes[i].initialiseFromDataObject(tDobs[i]);
				}
			} catch (Exception e) {
				System.err.println(
					"Invalid theme in ServerInfo.");
				m_themes = null;
			}
		}

		DataObject[] eDobs = null;
		try {
			eDobs =
				(DataObject[])p_dob.getAttributeValue(ATTR_DOC_ENGINES);
		} catch (InvalidParameterException ipe) {
			// we do nothing
		}
		if (eDobs == null || eDobs.length == 0) {
			m_docEngines = null;
		} else {
			try {
				m_docEngines = new String[eDobs.length];

				for (int i = 0; i < eDobs.length; i++) {
					m_docEngines[i] =
						(String)eDobs[i].getAttributeValue(
							ATTR_DOC_ENGINE);
				}
			} catch (Exception e) {
				System.err.println(
					"Invalid document engine in ServerInfo.");
				m_docEngines = null;
			}
		}

		// A null or empty array gives a null table. Text that is not a decimal integer makes new
		// Integer throw NumberFormatException, which is not caught here.
		try {
			DataObject[] d =
				(DataObject[])p_dob.getAttributeValue(ATTR_PDT);

			if (d == null || d.length == 0) {
				m_pdt = null;
			} else {
				StringMapData smd = new StringMapData();

				smd.initialiseFromDataObject(d[0]);

				m_pdt = new Hashtable();
				// Reverses the write side: "3" -> "7" becomes Integer 3 -> Integer 7.
				Iterator iter = smd.getMap().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					String key = (String)entry.getKey();
					String value = (String)entry.getValue();
					m_pdt.put(
						new Integer(key),
						new Integer(value));
				}
			}

		} catch (InvalidParameterException ipe) {
			// we do nothing
			m_pdt = null;
		}

		// Same layout as the product data table, but keys stay as strings.
		try {
			DataObject[] d =
				(DataObject[])p_dob.getAttributeValue(ATTR_REGISTERED_USERS);

			if (d == null || d.length == 0) {
				m_registeredUserInfo = null;
			} else {
				StringMapData smd = new StringMapData();

				smd.initialiseFromDataObject(d[0]);

				m_registeredUserInfo = new Hashtable();
				Iterator iter = smd.getMap().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					String key = (String)entry.getKey();
					String value = (String)entry.getValue();
					m_registeredUserInfo.put(
						key,
						new Integer(value));
				}
			}

		} catch (InvalidParameterException ipe) {
			// we do nothing
			m_registeredUserInfo = null;
		}


		DataObject[] lDobs = null;
		try {
			lDobs =
				(DataObject[])p_dob.getAttributeValue(ATTR_FUNCTION_LIBS);
		} catch (InvalidParameterException ipe) {
			// we do nothing
		}
		if (lDobs == null || lDobs.length == 0) {
			m_customFuncLibraries = null;
		} else {
			// Any failing entry discards the whole library list, with no message printed.
			try {
				m_customFuncLibraries = new Vector(lDobs.length);

				for (int i = 0; i < lDobs.length; i++) {
					m_customFuncLibraries.add((String)lDobs[i].getAttributeValue(
								ATTR_FUNCTION_LIB));
				}
			} catch (Exception e) {
				m_customFuncLibraries = null;
			}
		}
	}

	@Override
	public DOType getSDOType() {
		return s_type;
	}

	/**
	 * Nested types are created and filled before they are added as attribute types of s_type.
	 */
	private void initType() {
		s_type = new SDOType("SIType");
		s_docEngineType =
			new SDOType("SITypeDocEngines");
		s_funcLibType =
			new SDOType("SIFuncLib");

		try {

			s_docEngineType.addAttribute(
				ATTR_DOC_ENGINE,
				SDOType.STRING);
			s_funcLibType.addAttribute(
				ATTR_FUNCTION_LIB,
				SDOType.STRING);

			// Carries the concrete class name written by asDataObject.
			s_type.addAttribute(
				"IServParam_FQN",
				SDOType.STRING);
			// things that are common
			DOType smDataType =
				(new StringMapData()).getSDOType();
			// Channel and theme types are taken from fresh instances of those classes.
			s_type.addAttribute(
				ATTR_CHANNELS,
				(new ChannelTypeInfo()).getSDOType());
			s_type.addAttribute(
				ATTR_THEMES,
				(new ThemeInfo()).getSDOType());
			s_type.addAttribute(
				ATTR_DOC_ENGINES,
				s_docEngineType);
			s_type.addAttribute(
				ATTR_FUNCTION_LIBS,
				s_funcLibType);
			s_type.addAttribute(
				ATTR_DB_INTERFACE,
				SDOType.STRING);
			s_type.addAttribute(
				ATTR_DB_INTERFACE_INI,
				SDOType.STRING);
			s_type.addAttribute(
				ATTR_BUSINESS_NAME,
				SDOType.STRING);
			s_type.addAttribute(
				ATTR_PRODUCT_ID,
				SDOType.STRING);
			s_type.addAttribute(
				ATTR_NMB_OF_DAYS,
				SDOType.INT32);
			s_type.addAttribute(
				ATTR_NMB_OF_USERS,
				SDOType.INT32);
			// Both tables share the same string map type.
			s_type.addAttribute(
				ATTR_PDT,
				smDataType);
			s_type.addAttribute(
				ATTR_REGISTERED_USERS,
				smDataType);

		} catch (Exception e) {
		}
	}
}

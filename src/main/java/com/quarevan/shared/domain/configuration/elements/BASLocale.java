package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceContainer;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.LocaleModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 *  Implementation of a BAS locale. Can return and set a localized string for a string key and value.
 */
public class BASLocale extends AbstractConfigurationElement implements IConfigurationElement, IResourceContainer, IServiceParameter
{
	/** Standard query caption */
	public static final String SUC_STANDARD_QUERY_CAPTION = "S_QCapt";
	
	/** Pick from caption */
	public static final String SUC_PICK_FROM_CAPTION = "S_PFCapt";
	
	/** Upload document */
	public static final String SUC_UPLOAD_DOCUMENT = "S_UplDoc";
	
	/** Create document operation */
	public static final String SUC_CREATE_DOC_OPER = "S_CreateDoc";
	
	/** New user form caption */
	public static final String SUC_NEW_USER_FORM_CAPTION = "S_NU_Form_Caption";
	
	/** User details form caption */
	public static final String SUC_USER_DETAILS_FORM_CAPTION = "S_UD_Form_Caption";
	
	/** Error message if there are no sections for a form */
	public static final String SUC_ERROR_FORM_NO_SECTIONS = "S_Err_Form_NoSections";
	
	/** Error message if there is no record */
	public static final String SUC_ERROR_NO_RECORD = "S_Err_NoRecord";
	
	/** Error message if cannot connect to a BAS server */
	public static final String SUC_ERROR_SERVER_CONNECTION = "S_Err_Server_Connection";

	/** Error message if cannot create a long process object on a BAS server */
	public static final String SUC_ERROR_SERVER_LONG_PROCESS1 = "S_Err_Server_LP1";
	
	/** Error message if cannot create a long process object on a BAS server */
	public static final String SUC_ERROR_SERVER_LONG_PROCESS2 = "S_Err_Server_LP2";
	
	/** Error message if cannot execute a UI process on a BAS server */
	public static final String SUC_ERROR_SERVER_UI_PROCESS = "S_Err_Server_UI_Proc";
	
	/** Error message if cannot display a document */
	public static final String SUC_ERROR_DOC_DISPLAY = "S_Err_Doc_Display";
	
	/** Error message if cannot generate a document */
	public static final String SUC_ERROR_DOC_GENERATE = "S_Err_Doc_Generate";
	
	/** Error message if cannot create a directory for file manager */
	public static final String SUC_ERROR_MKDIR = "S_Err_Mkdir";
	
	/** Error message if cannot create a domain sub folder */
	public static final String SUC_ERROR_CREATE_DOMAIN_NAME = "S_Err_CD_Name";
	
	/** Error message for a version conflict */
	public static final String SUC_ERROR_VERSION_CONFLICT = "S_Err_Version";
	
	/** Error message if cannot create a user designed document name */
	public static final String SUC_ERROR_UDD_NAME = "S_Err_UDD_Name";
	
	/** Error message if an attribute value is invalid */
	public static final String SUC_ERROR_ATTRIBUTE_INVALID = "S_Err_Attr_Inv";
	
	/** Process status: failed */
	public static final String SUC_PROC_STATUS_FAILED = "S_PS_Failed";
	
	/** Process status: finished */
	public static final String SUC_PROC_STATUS_FINISHED = "S_PS_Finished";
	
	/** Process status: waiting */
	public static final String SUC_PROC_STATUS_WAITING = "S_PS_Waiting";
	
	/** Loading page text */
	public static final String SUC_LOADING_PAGE = "S_Loading_Page";
	
	/** Message answer: yes */
	public static final String SUC_EXT_MSG_YES = "CE_YES";
	
	/** Message answer: no */
	public static final String SUC_EXT_MSG_NO = "CE_NO";

	/** Search text */
	public static final String SUC_SEARCH = "C_Search";
	
	/** Strings in this locale */
	private BinaryResource m_strings;
	
	/** locale identifier */
	private long m_id;
	
	/** Default date format for this locale */
	private String m_dateFormat;
	
	/** Default time format for this locale */
	private String m_timeFormat;
	
	/** Is this locale default in the system */
	private boolean m_isDefault;
	  
	/** Language associated with this culture */
	private String m_language;
	
	/** Culture associated with this locale */
	private String m_culture;
	
	/** SDO type of this locale object */
	private static SDOType s_type;
	
	/** Attribute for the name of this locale */
	private static final String ATTR_NAME = "Name";
	
	/** Attribute for ID of this locale */
	private static final String ATTR_ID = "ID";
	
	/** Attribute for the description of this locale */
	private static final String ATTR_DESCRIPTION = "Descr";
	
	/** Attribute for the binary resource of this locale */
	private static final String ATTR_RESOURCE = "Res";
	
	/** Attribute for is_default of this locale */
	private static final String ATTR_IS_DEFAULT = "IsDef";
	
	/** Attribute for date format of this locale */
	private static final String ATTR_DATE_FORMAT = "DF";
	
	/** Attribute for time format of this locale */
	private static final String ATTR_TIME_FORMAT = "TF";
	
	/** Attribute for language of this locale */
	private static final String ATTR_LANGUAGE = "LG";
	
	/** Attribute for culture of this locale */
	private static final String ATTR_CULTURE = "CU";
	
	/** Attribute for last changed date and time of this locale */
	private static final String ATTR_LAST_CHANGED = "LC";
	
	/**
	 * Constructs an instance of this element without attributes
	 */
	public BASLocale()
	{
		super();
		// The SDO type is static and built by the first instance. getSDOType and asDataObject
		// depend on it being set.
		if (s_type == null)
		{
			this.initType();
		}
	}
	
	/**
	 * Getter for the is default property.
	 * 
	 * @return boolean indicating wether this locale is the system default.
	 */
	public boolean isDefault()
	{
		return m_isDefault;
	}
	
	/**
	 * Setter for the is default property.
	 * 
	 * @param value boolean indicating wether this locale is the system default.
	 */
	public void setDefault(boolean value)
	{
		m_isDefault = value;
	}
	
	/**
	 * Getter for the prefferred date format.
	 * 
	 * @return String represenation of the preferred date format
	 */
	public String getDateFormat()
	{
		return m_dateFormat;
	}
	
	/**
	 * Setter for the prefferred date format.
	 * 
	 * @param format String represenation of the preferred date format
	 */
	public void setDateFormat(String format)
	{
		m_dateFormat = format;
	}
	
	/**
	 * Getter for the prefferred time format.
	 * 
	 * @return String represenation of the preferred time format
	 */
	public String getTimeFormat()
	{
		return m_timeFormat;
	}
	
	/**
	 * Setter for the prefferred time format.
	 * 
	 * @param format String represenation of the preferred time format
	 */
	public void setTimeFormat(String format)
	{
		m_timeFormat = format;
	}
	
	/**
	 * Getter for the language associated with this culture
	 * 
	 * @return Language associated with this culture
	 */
	public String getLanguage()
	{
		return m_language;
	}
	
	/**
	 * Setter for the language associated with this culture
	 * 
	 * @param language Language associated with this culture
	 */
	public void setLanguage(String language)
	{
		m_language = language;
	}
	
	/**
	 * Getter for the culture associated with this locale
	 * 
	 * @return Culture associated with this locale
	 */
	public String getCulture()
	{
		return m_culture;
	}
	
	/**
	 * Setter for the culture associated with this locale
	 * 
	 * @param culture Culture associated with this locale
	 */
	public void setCulture(String culture)
	{
		m_culture = culture;
	}
	
	/**
	 * Getter for the string table in this locale.
	 * 
	 * @return Hastable containing keys for the strings of this locale. 
	 *  The key is a string, and the value is of type LocaleString.
	 * @exception Exception if the table cannot be returned.
	 */
	@SuppressWarnings("rawtypes")
	public Hashtable getStringTable() throws Exception
	{
		this.fetchResources();
		// Returns null when there is no resource or its data is not loaded. Each call decodes the
		// stored bytes, so changes to the returned table are kept only through setStringTable.
		if (m_strings != null && m_strings.getData() != null)
		{
			return (Hashtable)Utils.deserializeObject(m_strings.getData(), true);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Setter for the string table in this locale.
	 * 
	 * @param stringsTable locale stringws
	 * @exception Exception thrown if rthe table cannot be set.
	 */
	@SuppressWarnings("rawtypes")
	public void setStringTable(Hashtable stringsTable) throws Exception
	{		
		byte[] stringsBytes = Utils.serializeObject(stringsTable, true);
		// Replaces any previous resource, loaded or not, with a new one named "LocaleStrings".
		m_strings = new BinaryResource("LocaleStrings", stringsBytes);
	}

	/**
	 * Creates a clone of this configuration element
	 * 
	 * @return IConfigurationElement as a deep copy of this element.
	 */
	public IConfigurationElement deepCopy()
	{
		// Copies by writing to a data object at version "0.34" and reading it back, so only fields
		// carried by the data object reach the copy. Returns null if reading back fails.
		BASLocale copy = new BASLocale();
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		DataObject dob = this.asDataObject(vi);
		try {
			copy.initialiseFromDataObject(dob, vi);
		}catch (Exception e) {
			return null;
		}
		return copy;
	}
	
	/**
	 * This method returns the fully qualified class name of the model controller
	 * for this type of configuration element.
	 * 
	 * @return String fully qualified class name of the model controller
	 * for this type of configuration element.
	 */
	public String getModelControllerClassName()
	{
		return LocaleModelController.class.getName();
	}

	//IResourceContainer INTERFACE METHODS
	/**
	 * Getter for available resource groups.
	 * 
	 * @return Collection holding the element key of this locale.
	 */
	public Collection getAvailableResourceGroups()
	{
		// Always exactly one group, the key of this locale.
		Vector v = new Vector(1);
		v.add(this.getElementKey());
		return v;
	}

	/**
	 * Getter for the collection of currently loaded blocks of binary data objects.
	 * 
	 * @return Collection of com.quarevan.shared.domain.configuration.IResourceContainer.ResourceGroup objects.
	 */
	public Collection getLoadedResources()
	{
		// Returns null, not an empty collection, when no strings resource is loaded.
		if (m_strings == null || m_strings.getData() == null)
		{
			return null;
		}
		ResourceGroup group = new ResourceGroup();
		group.m_groupKey = this.getElementKey();
		group.m_resources = new BinaryResource[]{m_strings};
		Vector v = new Vector(1);
		v.add(group);
		return v;
	}

	/** null the loaded resources */
	public void nullLoadedResources()
	{
		// The name is kept, so getStringTable fetches the strings again through the provider.
		if (m_strings != null)
		{
			m_strings = new BinaryResource(m_strings.getName(), null);
		}
	}
	
	//IServiceParameter INTERFACE METHODS
	/**
	 * Gets the content of this element as a Domain data object
	 * 
	 * @return DataObject which is an exact representation of the elements content
	 */
	public DataObject asDataObject()
	{
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		return this.asDataObject(vi);
	}

	/**
	 * @see com.quarevan.shared.data.IServiceParameter#asDataObject(VersionInfo)
	 */
	public DataObject asDataObject(VersionInfo productVersion)
	{
		DataObject dob = new SimpleDataObject(s_type);
		// If setting an attribute fails, the later attributes are left unset and the object is
		// still returned.
		try {
			dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
			dob.setAttributeValue(ATTR_NAME, m_name);
			dob.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dob.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
			dob.setAttributeValue(ATTR_ID, new Long(m_id));
			dob.setAttributeValue(ATTR_IS_DEFAULT, new Boolean(m_isDefault));
			dob.setAttributeValue(ATTR_DATE_FORMAT, m_dateFormat);
			dob.setAttributeValue(ATTR_TIME_FORMAT, m_timeFormat);
			dob.setAttributeValue(ATTR_LANGUAGE, m_language);
			dob.setAttributeValue(ATTR_CULTURE, m_culture);
			if (m_strings == null)
			{
				dob.setAttributeValue(ATTR_RESOURCE, (DataObject)null);
			}
			else
			{
				// The resource is held as an array of one element. initialiseFromDataObject reads
				// only the first element.
				dob.setAttributeValue(ATTR_RESOURCE, new DataObject[]{m_strings.asDataObject()});
			}
		}catch (Exception e) {}
		
		return dob;
	}

	/**
	 * Gets the domain type of this element's data object representation
	 * 
	 * @return DOType the data object type
	 */
	public DOType getSDOType()
	{
		return s_type;
	}
	
	/**
	 * Populates this element from the data object passed
	 * 
	 * @param dob DataObject containing the data for this element
	 * @exception DataObjectException thrown if object cannot be inisitaised from the data object passed
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		this.initialiseFromDataObject(dob, vi);
	}

	/**
	 * @see com.quarevan.shared.data.IServiceParameter#initialiseFromDataObject(DataObject, VersionInfo)
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo revisionNumber) throws DataObjectException
	{
		try {
			// The name is the only required attribute. The missing attributes below get defaults
			// or keep the current value.
			m_name = (String)dob.getAttributeValue(ATTR_NAME);
		}catch (InvalidParameterException ipe) {
			throw new DataObjectException("Locale name is not defined in the data object");
		}
		try {
			// An absent description keeps the current value.
			m_description = (String)dob.getAttributeValue(ATTR_DESCRIPTION);
		}catch (InvalidParameterException ipe) {
			System.err.println("Description is not defined in the data object for locale. Using default value.");
		}
		try {
			m_lastChanged = (DateTimeHolder)dob.getAttributeValue(ATTR_LAST_CHANGED);
		}catch (InvalidParameterException ipe) {
			m_lastChanged = null;
		}
		try {
			Long id = (Long)dob.getAttributeValue(ATTR_ID);
			// A missing or null id becomes -1.
			m_id = (id == null)?-1:id.longValue();
		}catch (InvalidParameterException ipe) {
			m_id = -1;
		}
		try {
			Boolean isDefault = (Boolean)dob.getAttributeValue(ATTR_IS_DEFAULT);
			// A missing or null flag becomes false.
			m_isDefault = (isDefault == null)?false:isDefault.booleanValue();
		}catch (InvalidParameterException ipe) {
			m_isDefault = false;
		}
		try {
			// When the attribute is absent, the current format is kept.
			m_dateFormat = (String)dob.getAttributeValue(ATTR_DATE_FORMAT);
		}catch (InvalidParameterException e) {
		}
		try {
			m_timeFormat = (String)dob.getAttributeValue(ATTR_TIME_FORMAT);
		}catch (InvalidParameterException e) {
		}
		try {
			m_language = (String)dob.getAttributeValue(ATTR_LANGUAGE);
		}catch (InvalidParameterException ipe) {
			// "en-US" is used only when the attribute is absent. A present null value stays null.
			m_language = "en-US";
		}
		try {
			m_culture = (String)dob.getAttributeValue(ATTR_CULTURE);
		}catch (InvalidParameterException ipe) {
			m_culture = "en-US";
		}
		DataObject[] dobs = null;
		try {
			dobs = (DataObject[])dob.getAttributeValue(ATTR_RESOURCE);
			// A null or empty array clears the strings. Otherwise only the first element is read.
			if (dobs == null || dobs.length == 0)
			{
				m_strings = null;
			}
			else
			{
				m_strings = new BinaryResource();
				m_strings.initialiseFromDataObject(dobs[0]);
			}
		}catch (InvalidParameterException ipe) {
			m_strings = null;
		}		
	}

	//IConfigurationElement interface methods
	/** @see com.quarevan.shared.domain.configuration.IConfigurationElement#toXML(int, IXMLHelper) */
	public String toXML(int ident, IXMLHelper helper)
	{
		StringBuffer buffer = new StringBuffer();
		
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		if (m_name != null)
		{
			buffer.append(" name=\"");
			buffer.append(ParserUtils.toXMLString(m_name));
			buffer.append("\"");
		}
		// id and is_default are always written, while the other attributes are written only when
		// non-null.
		buffer.append(" id=\"");
		buffer.append(m_id);
		buffer.append("\"");
		buffer.append(" is_default=\"");
		buffer.append(m_isDefault);
		buffer.append("\"");
		if (m_dateFormat != null)
		{
			buffer.append(" date_format=\"");
			buffer.append(ParserUtils.toXMLString(m_dateFormat));
			buffer.append("\"");
		}
		if (m_timeFormat != null)
		{
			buffer.append(" time_format=\"");
			buffer.append(ParserUtils.toXMLString(m_timeFormat));
			buffer.append("\"");
		}
		if (m_language != null)
		{
			buffer.append(" language=\"");
			buffer.append(ParserUtils.toXMLString(m_language));
			buffer.append("\"");
		}
		if (m_culture != null)
		{
			buffer.append(" culture=\"");
			buffer.append(ParserUtils.toXMLString(m_culture));
			buffer.append("\"");
		}
		this.addLastChangedToXML(buffer);
		buffer.append("> \r\n");
		this.descriptionToXML(ident+2, helper, buffer);
		try {
			// With no string table this returns null and the next line throws. The catch below
			// logs it, and the closing tag is still written.
			Hashtable localeStrings = this.getStringTable();
			Iterator iter = localeStrings.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				String ctxStr = (String)entry.getKey();
				LocaleString ls = (LocaleString)entry.getValue();
				buffer.append(ls.toXML(ident + 2, ctxStr));
				buffer.append("\r\n");
			}
		}catch (Exception e) {
			System.err.println("Unable to convert locale strings for locale "+m_name);
		}
		Utils.identLine(ident+2, buffer);
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}
	
	/**
	 * Getter for the element identifier.
	 * Uniquely identifies the configuration element in the namespace of elements 
	 * of the same configuration model.
	 * 
	 * @return long the element identifier. 
	 * Uniquely identifies the configuration element in the namespace of elements 
	 * of the same configuration model.
	 */
	public long getId()
	{
		return m_id;
	}

	/**
	 * Setter for the element identifier.
	 * Uniquely identifies the configuration element in the namespace of elements 
	 * of the same configuration model.
	 * 
	 * @param id the element identifier.
	 */
	public void setId(long id)
	{
		m_id = id;
	}
	
	/**
	 * Imports a set of locale strings from a file (usually named as Strings.txt)
	 * 
	 * @param filePath String the path to the locale strings file
	 * @return Vector of LocaleString objects
	 * @exception Exception thrown if the file cannot be imported
	 */
	@SuppressWarnings("unchecked")
	public static Vector importFromFile(String filePath) throws Exception
	{
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			return importFromFile(fis);
		}finally {
			try {
				if (fis != null)
				{
					fis.close();
				}
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Imports a set of locale strings from a stream in the locale strings file format
	 * 
	 * @param fis InputStream with the content of the locale strings file
	 * @return Vector of LocaleString objects
	 * @exception Exception thrown if the file cannot be imported
	 */
	@SuppressWarnings("unchecked")
	public static Vector importFromFile(InputStream fis) throws Exception
	{
		Vector results = new Vector();
		// Read as UTF-8, the same encoding export writes.
		LineNumberReader fileReader = new LineNumberReader(new InputStreamReader(fis, "UTF-8"));
		try {
			String dataString = null;
			String ctxStr = null;
			String s = null;
			String translation = null;
			String descr = null;
			String curMultilineToken = null;
			StringBuffer curMultilineStr = null;
			// Counts physical lines from 1 and is used only in the warnings.
			int lineNumber = 1;
			while ((dataString = fileReader.readLine()) != null)
			{				
				// Splits on '#' without returning the delimiters, so an empty field between two
				// '#' is not a token and later fields shift left. This is why export writes "_"
				// for absent values. For example "k##t#d" gives three tokens, so the string is "t"
				// and the translation is "d".
				StringTokenizer tokenizer = new StringTokenizer(dataString, "#", false);
				int tokenCount = tokenizer.countTokens();
				if (tokenCount >= 3)
				{
					ctxStr = null;
					s = null;
					translation = null;
					descr = null;
					String token = null;
					int tokenIndex = 0;
					while (tokenizer.hasMoreTokens())
					{
						token = tokenizer.nextToken();
						
						if (tokenIndex == 0)
						{
							// While a multiline entry is pending, the key and string come from it
							// rather than from this line's first two tokens. Only the translation
							// and description are taken from this line. The pending key is not
							// checked for "_".
							if (curMultilineToken != null)
							{
								ctxStr = curMultilineToken;
							}
							else
							{
								// "_" stands for no key, matching what export writes for a null
								// key.
								ctxStr = (token.equals("_"))?null:token;
							}
						}
						else if (tokenIndex == 1)
						{
							if (curMultilineStr != null)
							{
								s = Utils.replaceString(curMultilineStr.toString(), "^^", "#");
							}
							else
							{
								s = Utils.replaceString(token, "^^", "#");
							}
						}
						else if (tokenIndex == 2)
						{
							// A whitespace-only translation becomes "". "^^" is the escape for
							// '#', which cannot appear raw inside a field.
							translation = token.equals("_") ? null : (token.trim().length() == 0) ? "" : Utils.replaceString(token, "^^", "#");
						}
						else if (tokenIndex == 3)
						{
							descr = (token.equals("_"))?null:token;
						}
						tokenIndex++;
					}
					// Tokens after the fourth are ignored, and a line with exactly three tokens
					// leaves the description null. Ending any full line clears a pending multiline
					// entry.
					results.add(new LocaleString(ctxStr, s, translation, descr));
					curMultilineStr = null;
					curMultilineToken = null;
				}
				else if (tokenCount == 1)
				{
					if (curMultilineStr != null)
					{
						// Continuation lines are appended with no separator, since readLine strips
						// line ends. For example "Hello" followed by " world" gives "Hello world".
						curMultilineStr.append(dataString);
					}
					else
					{
						System.err.println("Invalid format of a locale string on line "+lineNumber+". Ignoring the line");
					}
				}
				else if (tokenCount == 2)
				{
					// A line with exactly two tokens opens a multiline entry. The first token is
					// its key and the second starts its string. Any entry already pending is
					// replaced.
					curMultilineToken = tokenizer.nextToken();
					curMultilineStr = new StringBuffer();
					curMultilineStr.append(tokenizer.nextToken());
				}
				else
				{
					// Reached by lines with no tokens, such as empty lines or lines made only of
					// '#'.
					System.err.println("Invalid format of a locale string on line "+lineNumber+". Ignoring the line");
				}
				lineNumber++;
			}
		}finally {
			try {
				if (fileReader != null)
				{
					fileReader.close();
				}
			}catch (Exception e) {}
		}
		return results;
	}
	
	/**
	 * Exports a set of locale strings to a file (usually named as Strings.txt)
	 * 
	 * @param filePath String the path of the locale strings file
	 * @param localeStrings Vector of LocaleString objects
	 * @exception Exception if the file cannot be exported
	 */
	public static void export(String filePath, Vector localeStrings) throws Exception
	{
		OutputStreamWriter writer = null;
		FileOutputStream fos = null;
		try {
			File file = new File(filePath);
			if (file.exists())
			{
				// An existing file is replaced, not appended to.
				file.delete();
			}
			fos = new FileOutputStream(file);
			writer = new OutputStreamWriter(fos,"UTF-8");
			Iterator iter = localeStrings.iterator();
			while (iter.hasNext())
			{
				LocaleString ls = (LocaleString)iter.next();
				String key = ls.getRawKey();
				key = (key == null)?"_":key;
				String s = ls.getString();
				// '#' is escaped to "^^" only in the string and the translation. Keys and
				// descriptions are written unescaped.
				s = (s == null)?"_":(s.length() == 0)?" ":Utils.replaceString(s, "#", "^^");
				String descr = ls.getDescription();
				descr = (descr == null)?"_":descr;
				String translation = ls.getRawTranslation();
				translation = (translation == null)?"_":(translation.length() == 0)?" ":Utils.replaceString(translation, "#", "^^");
				// Fields are written in the order import reads them: key, string, translation,
				// description, each line ending in CRLF.
				writer.write(key+"#"+s+"#"+translation+"#"+descr+"\r\n");
			}
		}finally {
			try {
				if (writer != null)
				{
					// The writer is closed first so its buffered characters are flushed before the
					// underlying stream closes.
					writer.close();
				}
				if (fos != null)
				{
					fos.close();
				}
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Create a key uniquely identifying the element that implements IConfigurationElement.
	 * 
	 * @return A key uniquely identifying the element that implements IConfigurationElement.
	 */
	private ElementKey getElementKey()
	{
		// The key is the id in decimal, for example id 42 gives "42". getAvailableResourceGroups,
		// getLoadedResources and fetchResources all use this key.
		return new ElementKey(new Object[]{new Long(m_id).toString()});
	}
	
	/** Initialize the SDO type instance */
	private void initType()
	{
		// Attribute names here must match those written in asDataObject and read in
		// initialiseFromDataObject. Exceptions from addAttribute are discarded.
		s_type = new SDOType("BASLocale");
		try {
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_IS_DEFAULT, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_RESOURCE, (new BinaryResource()).getSDOType());
			s_type.addAttribute(ATTR_DATE_FORMAT, SDOType.STRING);
			s_type.addAttribute(ATTR_TIME_FORMAT, SDOType.STRING);
			s_type.addAttribute(ATTR_CULTURE, SDOType.STRING);
			s_type.addAttribute(ATTR_LANGUAGE, SDOType.STRING);
		}catch (Exception e) {}
	}
	
	/**
	 * Fetches the string resource of this locale if it is present but its data has not been loaded yet.
	 * <p>
	 * The loaded resources should then be access by the getLoadedResources() method.
	 * 
	 * @throws ResourceUnavailableException if no resource provider is set.
	 */
	public void fetchResources() throws ResourceUnavailableException
	{
		// Loads only when a resource entry exists but its bytes are absent. With no entry, or with
		// data already loaded, this does nothing.
		if (m_strings != null && m_strings.getData() == null)
		{
			if (m_resourceProvider == null)
			{
				throw new ResourceUnavailableException("Internal error. Resource provider not set for loading of binary resources");
			}
			// The resource key combines the "Locales" group, the id and the element key.
			BinaryResource[] br = (BinaryResource[])m_resourceProvider.fetchResource(
					this, 
					ConfigurationModelUtils.createCombinedResourceKey("Locales", m_id, this.getElementKey()));
			
			// If the provider returns nothing, the unloaded entry is kept. Only the first returned
			// resource is used.
			if ((br != null) && (br.length > 0))
			{
				m_strings = br[0];
			}
		}		
	}
	
	// ---    THE PARSER   ---  //
	/** XML parser for this element */
	public static class XMLParser extends AbstractXMLParser
	{
		/** element tag */
		public static final String ELEMENT_TAG = "locale";
		
		/** Actual locale object being parsed */
		public BASLocale m_locale=new BASLocale();
		
		/** Locall strings for the element */
		private transient Hashtable m_strings;
		
		/** @see com.quarevan.shared.xml.AbstractXMLParser#startElement(Attributes) */
		@SuppressWarnings("deprecation")
		public int startElement(Attributes attrs) throws SAXException
		{
			m_locale.m_name = attrs.getValue("name");
			// The name is the only attribute whose absence rejects the element. The other optional
			// attributes are set to null when absent.
			if (m_locale.m_name == null)
			{
				throw new SAXException("Locale name is not specified");
			}
			// The id must be present and fit in an int. A missing or non-numeric value makes
			// parseInt throw NumberFormatException, although m_id is a long.
			m_locale.m_id = Integer.parseInt(attrs.getValue("id"));
			String s = attrs.getValue("is_default");
			// Only a case-insensitive "true" sets the flag. Any other value leaves it as it was.
			if (s != null && s.equalsIgnoreCase("true"))
			{
				m_locale.m_isDefault = true;
			}
			m_locale.m_dateFormat = attrs.getValue("date_format");
			m_locale.m_timeFormat = attrs.getValue("time_format");
			m_locale.m_language = attrs.getValue("language");
			m_locale.m_culture = attrs.getValue("culture");
			s = attrs.getValue("last_changed");
			if (s != null)
			{
				try {
					m_locale.m_lastChanged = DateTimeHolder.parseDateTime(s);
				} catch (Exception e) {
					// an unparseable last changed date is ignored
				}
			}
			return IXMLParser.CONTINUE_REQUEST;
		}

		/** @see com.quarevan.shared.xml.AbstractXMLParser#createSubParser(String, Attributes) */
		protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			if (qName.equalsIgnoreCase(LocaleString.XMLParser.ELEMENT_TAG))
			{
				return new LocaleString.XMLParser();
			}
			return null;
		}
		
		/** @see com.quarevan.shared.xml.AbstractXMLParser#getEndElement() */
		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}
		
		/** @see com.quarevan.shared.xml.AbstractXMLParser#handleCharBuffer(String) */
		protected void handleCharBuffer(String qName)
		{
			if (qName.equalsIgnoreCase("element_description"))
			{
				// The locale description comes only from an element_description child.
				m_locale.m_description = m_charBuffer.toString();
			}
		}
		
		/** @see com.quarevan.shared.xml.AbstractXMLParser#handleEndChild() */
		@SuppressWarnings("unchecked")
		protected void handleEndChild()
		{
			if (m_subParser instanceof LocaleString.XMLParser)
			{
				if (m_strings == null)
				{
					m_strings = new Hashtable();
				}
				LocaleString.XMLParser p = (LocaleString.XMLParser)m_subParser;
				// Strings are keyed by their context string, so a later locale_string with the
				// same context replaces an earlier one.
				m_strings.put(p.m_ctxStr, p.m_ls);				
			}
		}

		/** @see com.quarevan.shared.xml.AbstractXMLParser#handleEndElement() */
		protected void handleEndElement() throws Exception 
		{
			// The table is replaced only when at least one locale_string child was parsed.
			// Otherwise the locale keeps the resource it had.
			if (m_strings != null)
			{
				m_locale.setStringTable(m_strings);
			}
		}

		/** @see com.quarevan.shared.xml.AbstractXMLParser#supportsCharBuffer(String) */
		protected boolean supportsCharBuffer(String qName)
		{
			return (qName.equalsIgnoreCase("element_description"));
		}
	}
	
	/**
	 * A localizable string: an optional key, the original string, its translation
	 * and a description for translators.
	 * <p/>
	 * A translation of "@" means that the original string is used as the translation.
	 */
	public static class LocaleString implements Serializable
	{
		/** UID for Serializable */
		public static final long serialVersionUID = -55243432;
		
		/** Value of the translation if the 'use original string' translation is selected */
		private static final String ORIGINAL_STRING = "(Use original string)";
		
		/** 
		 * Key for the string if this is a client string. 
		 * This is the string displayed by the client if no translation is found
		 */
		private String m_key;
		
		/**
		 * TRue if the key represents a client string, otherwise - false if the key
		 * represents a system string.
		 */
		private boolean m_isClient;
		
		/**
		 * The string that gets display on screen
		 */
		private String m_string;
		
		/** Translation for this string */
		private String m_translation;
		
		/** Assigned string for translators. */
		private String m_description;
		
		/** Not used */
		@SuppressWarnings("unused")
		private String m_reserved;
		
		/**
		 * Constructs an instance of this class with string, translation and assigned string.
		 * 
		 * @param key String key of the string
		 * @param str the original string
		 * @param translation translation for this string
		 * @param descr description for translators.
		 * 
		 */
		public LocaleString(String key, String str, String translation, String descr)
		{
			m_key = key;
			m_string = str;
			m_translation = translation;
			m_isClient = true;
			m_description = descr;
		}
		
		/** Constructs an instance of this string without members */
		LocaleString()
		{
		}
		
		/**
		 * Getter for the original string.
		 * 
		 * @return String The original string
		 */
		public String getString()
		{
			return m_string;
		}
		
		/**
		 * Getter for the translation that should be displayed done
		 * 
		 * @return String translation to get displayed on screen if
		 * there is a translation.
		 */
		public String getTranslation()
		{
			if (m_translation == null)
			{
				return "";
			}
			// "@" marks "use the original string", so the original is returned instead. A null
			// translation gives "".
			if (m_translation.equals("@"))
			{
				return m_string;
			}
			return m_translation;
		}
		
		/**
		 * Setter for the translation that should be displayed on screen. 
		 * 
		 * @param s String - the translation
		 */
		public void setTranslation(String s)
		{
			m_translation = s;
		}
		
		/**
		 * A flag stating wether this item will replace dto the original string.
		 * @return boolean
		 */
		public boolean useOriginalString()
		{
			// True only for the "@" marker. A null translation gives false.
			if (m_translation != null && m_translation.equals("@"))
			{
				return true;
			}
			return false;
		}
		
		/**
		 * Gets the translation string that should be displayed on screen
		 * 
		 * @return String translation to get displayed on screen if
		 * there is a translation.
		 */
		public String getDisplayTranslation()
		{
			if (m_translation == null)
			{
				return "";
			}
			if (m_translation.equals("@"))
			{
				// Shows the "@" marker as a readable label, and setDisplayTranslation maps the
				// label back. For example, a stored "@" is shown as "(Use original string)".
				return ORIGINAL_STRING;
			}
			return m_translation;
		}
		
		/**
		 * Setter for the translation that should be displayed on screen. 
		 * 
		 * @param s String - the translation
		 */
		public void setDisplayTranslation(String s)
		{
			// s must not be null. Any text equal to the label is stored as the "@" marker.
			if (s.equals(ORIGINAL_STRING))
			{
				m_translation = "@";
			}
			else
			{
				m_translation = s;
			}
		}
		
		/**
		 * Getter for the key of the string - the original string is returned if there is no key.
		 * 
		 * @return String the key of this string
		 */
		public String getKey()
		{
			// With no key, the original string is returned in its place.
			return (m_key == null)?m_string:m_key;
		}
		
		/** @return String the string to be presented as assigned for translation purposes */
		public String getDescription()
		{
			return m_description;
		}
		
		/** @param descr String */
		public void setDescription(String descr)
		{
			m_description = descr;
		}
		
		/** @return boolean true if this key is a client one, otherwise false */
		public boolean isClient()
		{
			return m_isClient;
		}
		
		/** @return boolean false only if there is no key and this is not a client string */
		public boolean isSystem()
		{
			// The public constructor always sets m_isClient to true. Only an instance built by the
			// parser, with no key and without is_client="true", counts as non-system.
			if (m_key == null && !m_isClient)
			{
				return false;
			}
			return true;
		}
		
		/** @return String the raw translation, without resolving the "@" marker */
		public String getRawTranslation()
		{
			return m_translation;
		}
		
		/** @return String the raw key */
		public String getRawKey()
		{
			return m_key;
		}
		
		/**
		 * Converts this string to its XML representation.
		 * 
		 * @param ident indentation
		 * @param ctxString context string of this locale string, may be null
		 * @return String the XML representation
		 */
		public String toXML(int ident, String ctxString)
		{
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append("locale_string");
			if (m_key != null)
			{
				buffer.append(" key=\"");
				buffer.append(ParserUtils.toXMLString(m_key));
				buffer.append("\"");
			}
			if (m_isClient)
			{
				buffer.append(" is_client=\"true\"");
			}
			buffer.append(">");
			if (m_string != null)
			{
				buffer.append("<string>");
				buffer.append(ParserUtils.toXMLString(m_string));
				buffer.append("</string> \r\n");
			}
			if (m_translation != null)
			{
				Utils.identLine(ident+2, buffer);
				buffer.append("<translation>");
				buffer.append(ParserUtils.toXMLString(m_translation));
				buffer.append("</translation> \r\n");
			}
			if (m_description != null)
			{
				Utils.identLine(ident+2, buffer);
				buffer.append("<description>");
				buffer.append(ParserUtils.toXMLString(m_description));
				buffer.append("</description> \r\n");
			}
			if (ctxString != null)
			{
				Utils.identLine(ident+2, buffer);
				buffer.append("<context_string>");
				buffer.append(ParserUtils.toXMLString(ctxString));
				buffer.append("</context_string> \r\n");
			}
			Utils.identLine(ident, buffer);
	        buffer.append("</");
	        // Inside LocaleString the simple name XMLParser means LocaleString.XMLParser, which
	        // shadows the outer BASLocale.XMLParser. This closing tag is therefore
	        // "locale_string", matching the opening one.
	        buffer.append(XMLParser.ELEMENT_TAG);
	        buffer.append(">");
			return buffer.toString();
		}
		
		/** Parser for this class */
		public static class XMLParser extends AbstractXMLParser
		{
			/** element tag */
			public static final String ELEMENT_TAG = "locale_string";
			
			/** Locale string created by this parser */
			public LocaleString m_ls = new LocaleString();
			
			/** Context string for this locale string */
			public String m_ctxStr;
			
			/** @see com.quarevan.shared.xml.AbstractXMLParser#startElement(Attributes) */
			public int startElement(Attributes attrs) throws SAXException
			{
				// A missing key attribute leaves the key null, so getKey falls back to the string.
				m_ls.m_key = attrs.getValue("key");
				String s = attrs.getValue("is_client");
				// is_client stays false unless the attribute is a case-insensitive "true".
				if (s != null && s.equalsIgnoreCase("true"))
				{
					m_ls.m_isClient = true;
				}
				return IXMLParser.CONTINUE_REQUEST;
			}
			
			/** @see com.quarevan.shared.xml.AbstractXMLParser#getEndElement() */
			protected String getEndElement()
			{
				return ELEMENT_TAG;
			}
			
			/** @see com.quarevan.shared.xml.AbstractXMLParser#handleCharBuffer(String) */
			protected void handleCharBuffer(String qName)
			{
				if (qName.equalsIgnoreCase("string"))
				{
					m_ls.m_string = m_charBuffer.toString();
				}
				else if (qName.equalsIgnoreCase("translation"))
				{
					m_ls.m_translation = m_charBuffer.toString();
				}
				else if (qName.equalsIgnoreCase("description"))
				{
					m_ls.m_description = m_charBuffer.toString();
				}
				else if (qName.equalsIgnoreCase("context_string"))
				{
					m_ctxStr = m_charBuffer.toString();
				}
			}
			
			/** @see com.quarevan.shared.xml.AbstractXMLParser#supportsCharBuffer(String) */
			protected boolean supportsCharBuffer(String qName)
			{
				return (qName.equalsIgnoreCase("string") ||
						qName.equalsIgnoreCase("translation") ||
						qName.equalsIgnoreCase("context_string") ||
						qName.equalsIgnoreCase("description"));
			}
		}
		
	}
	
	/**
	 * Comparator for locale strings. Non-system strings come first, followed by system strings;
	 * within each group strings are ordered by their original string.
	 */
	public static class LocaleStringsComparator implements Comparator
	{
		/** @see java.util.Comparator#compare(Object, Object) */
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof LocaleString && o2 instanceof LocaleString)
			{
				LocaleString ls1 = (LocaleString)o1;
				LocaleString ls2 = (LocaleString)o2;
				// Non-system strings sort before system ones. Within the same group, strings are
				// ordered by original string, with null treated as "".
				if (ls1.isSystem() && !ls2.isSystem())
				{
					return 1;
				}
				else if (!ls1.isSystem() && ls2.isSystem())
				{
					return -1;
				}
				else
				{
					String s = ls1.getString();
					if (s == null)
					{
						s = "";
					}
					String s2 = ls2.getString();
					if (s2 == null)
					{
						s2 = "";
					}
					return s.compareTo(s2);
				}
			}
			return -1;
		}
	}
}

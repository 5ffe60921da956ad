/*
 * Models a business-space domain: its name, numeric id, description, database names and a set of
 * versions. Versions live in two tables keyed by the version string: m_versionInfos holds a
 * summary for every known version, and m_versions holds only the version objects loaded into
 * memory. An ElementKey's first component picks a version and the rest of the key is passed to
 * that version. Versions that are known but not loaded are fetched on demand through
 * m_resourceProvider. Each change records an INSERT, DELETE or MODIFY update info, and the domain
 * converts to and from an openadaptor DataObject whose schema is built once, on first
 * construction.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.DomainModelController;
import com.quarevan.shared.xml.IXMLHelper;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;

/**
 * The add and remove helpers update both version tables together. A version can be known only
 * through its info until getVersion or fetchResources loads it.
 */
public class DomainImpl extends AbstractConfigurationElement implements IDomain, IServiceParameter
{
	/**
	 * Attribute names used in the DataObject form. The ATTR_VERSION_* names belong to the
	 * per-version child objects of type s_viType, not to the domain record itself.
	 */
	private static final String ATTR_NAME = "Name";
	private static final String ATTR_ID = "ID";
	private static final String ATTR_DESCRIPTION = "Descr";
	private static final String ATTR_VERSION_INFOS = "VInforms";
	private static final String ATTR_VERSION_INFO = "VInfo";
	private static final String ATTR_VERSION_STATE = "VState";
	private static final String ATTR_VERSION_DESCR = "VDescr";
	private static final String ATTR_VERSION_PSWD = "VPswd";
	private static final String ATTR_VERSION_LAST_MOD = "VLM";
	private static final String ATTR_DB_NAME = "DB";
	private static final String ATTR_TEST_DB_NAME = "TDB";
	
	// Versions re old XML format...
	private static final String ATTR_OLD_VERSION_INFOS = "VInfos";
	/**
	 * ATTR_OLD_VERSION_INFOS and ATTR_VERSION_STATES are only read, by the old-format branch of
	 * initialiseFromDataObject. asDataObject never writes them, so anything it produces is in the
	 * new format.
	 */
	private static final String ATTR_VERSION_STATES = "VStates";
	/**
	 * Schemas shared by all instances and built by init() on first construction. s_type describes
	 * the domain record; s_viType describes each entry of its ATTR_VERSION_INFOS array. getSDOType
	 * returns null until the first instance exists.
	 */
	private static SDOType s_type = null;
	private static SDOType s_viType = null;

	private int m_id;
	private String m_databaseName, m_testDatabaseName;
	/**
	 * m_versions maps a version string to a loaded IDomainVersion. m_versionInfos maps the same
	 * strings to DomainVersionInfo for every known version, so the state queries below work
	 * without loading anything.
	 */
	private Hashtable m_versions, m_versionInfos;

	/**
	 * The schema must exist before asDataObject or deepCopy can use it. A fresh domain has an
	 * empty name, id 0 and no versions until initialiseFromDataObject fills it.
	 */
	public DomainImpl()
	{
		if (s_type == null) init();
		m_versions = new Hashtable();
		m_versionInfos = new Hashtable();
		setName("");
		setId(0);
	}

	public DOType getSDOType()
	{
		return s_type;
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomain#getId()
	 */
	public int getId()
	{
		return m_id;
	}
	
	public void setId(int id)
	{
		m_id = id;
	}
	
	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomain#getDatabaseName()
	 */
	public String getDatabaseName() 
	{
		return m_databaseName;
	}

	public void setDatabaseName(String databaseName) 
	{
		m_databaseName = databaseName;
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomain#getTestDatabaseName()
	 */
	public String getTestDatabaseName() 
	{
		return m_testDatabaseName;
	}

	public void setTestDatabaseName(String testDatabaseName) 
	{
		m_testDatabaseName = testDatabaseName;
	}

	public String getModelControllerClassName()
	{
		// The answer does not depend on the instance's state.
		return DomainModelController.class.getName();
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#getVersions()
	 */
	public Collection getVersions()
	{
		// Returns only loaded versions, as a live view of the table's values. Versions known only
		// by their info are left out.
		return m_versions.values();
	}

	/**
	 * XML serialisation is not supported for the domain; always returns an empty string.
	 */
	public String toXML(int ident, IXMLHelper helper)
	{
		return "";
	}

	/**
	 * Adds a domain version to the domain.
	 * 
	 * @param domainVersion the new version.
	 * @throws DomainException if a version with the same version info already exists in the domain.
	 */
	public void addVersion(IDomainVersion domainVersion) throws DomainException
	{
		// The key is the version info's string form, the same key that doAddVersion and getKey
		// use. Because the argument is an IDomainVersion, putElement takes its doAddVersion
		// branch, which fetches nothing, and throws DomainException when the version string is
		// already known.
		String vi = domainVersion.getVersionInfo().toString();
		try
		{
		
			putElement(new ElementKey(new Object[] {vi}), domainVersion, true);
		}
		catch (ResourceUnavailableException rue) 
		{
		}
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#removeVersion(String)
	 */
	public IDomainVersion removeVersion(String versionStr) throws ResourceUnavailableException
	{
		// A one-component key sends removeElement to doRemoveVersion(versionStr, true, true). That
		// call fetches an unloaded version, marks it and its children DELETE, and returns it. An
		// unknown version gives null.
		return (IDomainVersion) removeElement(new ElementKey(new Object[] {versionStr}));
	}
	
	/**
	 * Calls doRemoveVersion with both flags false, so nothing is fetched. Example: if "1.0" is
	 * loaded, both entries are dropped and a non-null placeholder comes back, giving true. If it
	 * is known but unloaded, m_versions.remove returns null, the info stays, and the result is
	 * false.
	 */
	public boolean removeVersion2(String versionStr)
	{
		try
		{
			IDomainVersion dv = doRemoveVersion(versionStr, false, false);
			if (dv != null) return true;
		}
		catch (ResourceUnavailableException rue)
		{
		}
		return false;
	}
	
	/**
	 * Removes version from domain, reveals version information (e.g. for reading description). Unobtrusively.
	 * Does not fetch version (if it has been unloaded for any reasons). Updates children and listeners of removal.
	 * 
	 * @param versionStr version info to remove. 
	 * @return version information as DomainVersionInfo object.
	 */
	public DomainVersionInfo removeVersionInfo(String versionStr) 
	{
		// The info is read before removal so it can still be returned afterwards.
		DomainVersionInfo info = (DomainVersionInfo)m_versionInfos.get(versionStr);
		if (info == null) return null;
		// A loaded version takes the full removal path, with DELETE marks and a domain MODIFY. An
		// unloaded one only loses its info, and no update info is set.
		if (m_versions.get(versionStr) != null) try
		{
			// The version is already in m_versions, so getElement returns it without calling
			// fetchVersion.
			removeVersion(versionStr);
		}
		catch (ResourceUnavailableException rue) // Should not get here if you ask me
		{
		}
		else 
		{
			m_versionInfos.remove(versionStr);
		}
		return info;
	}
	
	/**
	 * Unobtrusive unloading of a version. Does not perform update notification on children.
	 * 
	 * @param versionStr version info string.
	 */
	public void unloadVersion(String versionStr)
	{
		// The info entry stays, so a later getVersion or getElement on this string fetches the
		// version again through the resource provider.
		m_versions.remove(versionStr);
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#getCurrentVersion()
	 */
	public IDomainVersion getCurrentVersion() throws ResourceUnavailableException 
	{
		// Returns the first info found in STATE_CURRENT. Hashtable order is unspecified, so if
		// several versions share that state, which one is returned is not fixed. getVersion may
		// then load the version from the resource provider.
		Iterator iter = m_versionInfos.values().iterator();
		DomainVersionInfo info;
		while (iter.hasNext())
		{
			info = (DomainVersionInfo) iter.next();
			if (info.getState() == IDomainVersion.STATE_CURRENT) return getVersion(info.getVersionStr());
		}
		return null;
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#getTestVersion()
	 */
	public IDomainVersion getTestVersion() throws ResourceUnavailableException 
	{
		// Same scan as getCurrentVersion, matching STATE_UNDER_TEST.
		Iterator iter = m_versionInfos.values().iterator();
		DomainVersionInfo info;
		while (iter.hasNext())
		{
			info = (DomainVersionInfo) iter.next();
			if (info.getState() == IDomainVersion.STATE_UNDER_TEST) return getVersion(info.getVersionStr());
		}
		return null;
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#getInDevelopmentVersion()
	 */
	public IDomainVersion getInDevelopmentVersion() throws ResourceUnavailableException 
	{
		// Same scan as getCurrentVersion, matching STATE_IN_DEVELOPMENT.
		Iterator iter = m_versionInfos.values().iterator();
		DomainVersionInfo info;
		while (iter.hasNext())
		{
			info = (DomainVersionInfo) iter.next();
			if (info.getState() == IDomainVersion.STATE_IN_DEVELOPMENT) return getVersion(info.getVersionStr());
		}
		return null;
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#getVersion(String)
	 */
	public IDomainVersion getVersion(String versionStr) throws ResourceUnavailableException 
	{
		return (IDomainVersion) getElement(new ElementKey(new Object[] {versionStr}));
	}
	
	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomain#getVersionInformations()
	 */
	public Hashtable getVersionInformations()
	{
		// Returns the internal table itself, so changes made by the caller change this domain's
		// version infos.
		return m_versionInfos;
	}
	
	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomain#getCurrentVersionInfo()
	 */
	public String getCurrentVersionInfo()
	{
		// Same search as getCurrentVersion, but returns only the version string, so nothing is
		// loaded and nothing is thrown.
		Iterator iter = m_versionInfos.values().iterator();
		DomainVersionInfo info;
		while (iter.hasNext())
		{
			info = (DomainVersionInfo) iter.next();
			if (info.getState() == IDomainVersion.STATE_CURRENT) return info.getVersionStr();
		}	
		return null;
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomain#getTestVersionInfo()
	 */
	public String getTestVersionInfo()
	{
		Iterator iter = m_versionInfos.values().iterator();
		DomainVersionInfo info;
		while (iter.hasNext())
		{
			info = (DomainVersionInfo) iter.next();
			if (info.getState() == IDomainVersion.STATE_UNDER_TEST) return info.getVersionStr();
		}	
		return null;
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomain#getInDevelopmentVersionInfo()
	 */
	public String getInDevelopmentVersionInfo()
	{
		Iterator iter = m_versionInfos.values().iterator();
		DomainVersionInfo info;
		while (iter.hasNext())
		{
			info = (DomainVersionInfo) iter.next();
			if (info.getState() == IDomainVersion.STATE_IN_DEVELOPMENT) return info.getVersionStr();
		}	
		return null;
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomain#getVersionState(String)
	 */
	public int getVersionState(String versionStr)
	{
		DomainVersionInfo info = (DomainVersionInfo) m_versionInfos.get(versionStr);
		// -1 marks an unknown version string. The old-format reader stores the same -1 when a
		// state is missing.
		return (info == null) ? -1 : info.getState();
	}
	
	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomain#changeVersionState(String, int)
	 */
	public void changeVersionState(String versionStr, int newState) throws ResourceUnavailableException 
	{
		// getVersion may fetch the version and returns null for an unknown string, in which case
		// nothing changes. The cast requires the DomainVersionImpl implementation. Updating both
		// the version and its info keeps getVersionState and the state scans in step with the
		// object.
		IDomainVersion version = getVersion(versionStr);
		if (version != null)
		{
			((DomainVersionImpl)version).setState(newState);
			DomainVersionInfo info = (DomainVersionInfo) m_versionInfos.get(versionStr);
			if (info != null) info.setState(newState);
		}
	}
	
	/**
	 * @see com.quarevan.shared.domain.configuration.IConfigurationElement#deepCopy()
	 */
	public IConfigurationElement deepCopy()
	{
		// Copies the domain through its DataObject form. The copy therefore gets the attributes
		// and version infos, but its m_versions starts empty, so its versions are loaded on
		// demand. A conversion failure yields null.
		DomainImpl copy = new DomainImpl();
		try
		{
			copy.initialiseFromDataObject(asDataObject());
			return copy;
		}
		catch (DataObjectException doe)
		{
			return null;
		}
	}

	/**
	 * The first key component is a string object which is the string representation of version info.
	 * Further key components address elements inside that version.
	 * 
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#getElement(ElementKey)
	 */
	public IConfigurationElement getElement(ElementKey key) throws ResourceUnavailableException
	{
		// An unknown version string returns null without any fetch attempt. Example: key {"2.1",
		// x} loads version "2.1" if needed, then asks it for key.truncate(1).
		if (key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String)) return null;
		
		String versionStr = (String)key.m_key[0];
		if (m_versionInfos.get(versionStr) == null) return null;
		
		IDomainVersion version = (IDomainVersion) m_versions.get(versionStr);
		if (version == null) version = fetchVersion(versionStr);
		
		if (key.m_key.length == 1) return version;
		else return version.getElement(key.truncate(1));
	}
	
	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#putElement(ElementKey, IConfigurationElement, boolean)
	 */
	public void putElement(ElementKey key, IConfigurationElement element, boolean generateId)
						   throws DomainException, ResourceUnavailableException
	{
		// A version element must be new. Its duplicate check uses the key's first component, but
		// doAddVersion stores it under the element's own version info string. Any other element
		// needs a key with at least one component after the version.
		if (key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String)) 
			throw new DomainException("Invalid element key");
			
		String versionStr = (String)key.m_key[0];
		if (element instanceof IDomainVersion)
		{
			if (m_versionInfos.get(versionStr) != null) 
				throw new DomainException("Version " + versionStr + " already exists in the business space " + m_name);
			doAddVersion((IDomainVersion)element, true);
		}
		else 
		{
			if (key.m_key.length <= 1) throw new DomainException("Invalid element key");
			IDomainVersion version = getVersion(versionStr);
			if (version == null) throw new DomainException("Invalid element key");
			version.putElement(key.truncate(1), element, generateId);
			// Only the domain itself is marked MODIFY (false). The version is responsible for
			// marking what it changed.
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		}
	}
	
	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#setElement(ElementKey, IConfigurationElement, boolean)
	 */
	public IConfigurationElement setElement(ElementKey key, IConfigurationElement element, 
											boolean generateId) throws DomainException, ResourceUnavailableException
	{
		if (key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String)) 
			throw new DomainException("Invalid element key");
			
		String versionStr = (String)key.m_key[0];
		// An existing version string means the version is replaced, and the old version is
		// returned. Otherwise the version is added and null is returned.
		if (element instanceof IDomainVersion)
		{
			if (m_versionInfos.get(versionStr) != null) 
			{
				return doReplaceVersion(versionStr, (IDomainVersion)element);
			}
			else
			{
				doAddVersion((IDomainVersion)element, true);
				return null;
			}
		}
		else 
		{
			if (key.m_key.length <= 1) throw new DomainException("Invalid element key");
			IDomainVersion version = getVersion(versionStr);
			if (version == null) throw new DomainException("Invalid element key");
			// Marking the domain MODIFY after delegating keeps the domain's update info in step
			// with changes made inside a version.
			IConfigurationElement elem = version.setElement(key.truncate(1), element, generateId);
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
			return elem;
		}
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#removeElement(ElementKey)
	 */
	public IConfigurationElement removeElement(ElementKey key) throws ResourceUnavailableException
	{
		if (key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String))
			return null;

		String versionStr = (String)key.m_key[0];
		// A one-component key removes the whole version, fetching it first if needed, and returns
		// it with DELETE marks set.
		if (key.m_key.length == 1) return doRemoveVersion(versionStr, true, true);
		else 
		{
			IDomainVersion version = getVersion(versionStr);
			if (version == null) return null;
			// The domain is marked MODIFY only when the version actually removed something.
			IConfigurationElement removedElem = version.removeElement(key.truncate(1));
			if (removedElem != null)
			{
				setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
				return removedElem;
			}
			else return null;
		}
	}		
	
	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#removeElement(IConfigurationElement)
	 */
	public boolean removeElement(IConfigurationElement element) throws ResourceUnavailableException
	{
		if (element instanceof IDomainVersion)
		{
			// Removes by version string, with the same full path as removeVersion.
			if (doRemoveVersion(((IDomainVersion)element).getVersionInfo().toString(), true, true) != null) return true;
			else return false;
		}
		// Only loaded versions are searched. The first version that reports a removal ends the
		// search and marks the domain MODIFY.
		Iterator iter = m_versions.values().iterator();
		IDomainVersion version;
		while (iter.hasNext())
		{
			version = (IDomainVersion) iter.next();
			if (version.removeElement(element))
			{
				setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
				return true;
			}
		}
		return false;
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#removeAllElements()
	 */
	public boolean removeAllElements()
	{
		// One DELETE info object is shared by every loaded version and pushed to their children.
		// Unloaded versions only lose their info entries. The method always returns true.
		ElementUpdateInfo info = new ElementUpdateInfo(ElementUpdateInfo.DELETE, null);
		Iterator iter = m_versions.values().iterator();
		IDomainVersion version;
		while (iter.hasNext())
		{
			version = (IDomainVersion) iter.next();
			version.setUpdateInfo(info, true);
		}
		m_versionInfos.clear();
		m_versions.clear();
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false );
		return true;
	}
	
	/**
	 * A version is replaced as a whole when the new element is a domain version; otherwise the
	 * replacement is delegated to the version addressed by the first key component.
	 *
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#replaceElement(ElementKey, IConfigurationElement, ElementKey)
	 */
	public IConfigurationElement replaceElement(ElementKey oldElementKey, IConfigurationElement newElement, ElementKey newElementKey)
											    throws DomainException, ResourceUnavailableException
	{
		if (newElement instanceof IDomainVersion) 
		{
			// A version replacement needs an old key of exactly one String component and returns
			// null otherwise. newElementKey is not consulted here.
			if (oldElementKey.m_key.length != 1 || !(oldElementKey.m_key[0] instanceof String)) return null;
			return doReplaceVersion((String)oldElementKey.m_key[0], (IDomainVersion)newElement);
		}
		else 
		{
			// Both keys must reach inside a version. The version is chosen from the old key only.
			// Example: old {"1.0","a"} and new {"2.0","b"} act in version "1.0" with {"a"} and
			// {"b"}.
			if (newElementKey.m_key.length <= 1 || oldElementKey.m_key.length <= 1 ||
			    !(oldElementKey.m_key[0] instanceof String)) 
				throw new DomainException("Invalid key for replace operation in the business space");
			IDomainVersion version = getVersion((String)oldElementKey.m_key[0]);
			if (version == null) return null;
			IConfigurationElement replacedElem = version.replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));
			if (replacedElem != null) setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
			return replacedElem;
		}
	}

	/**
	 * @see com.quarevan.shared.domain.configuration.elements.IDomainVersionManager#getAllElements()
	 */
	public Collection getAllElements() throws ResourceUnavailableException 
	{
		// As with getVersions, only loaded versions are returned.
		return m_versions.values();
	}
	
	/**
	 * Fetches resources down the tree of elements; ie. fetches such resources that have not been loaded yet.
	 * 
	 * @throws ResourceUnavailableException if one is thrown while fetching.
	 */
	public void fetchResources() throws ResourceUnavailableException
	{
		// Loads each version that has an info but is not in memory, then calls the superclass
		// pass. A failed fetch throws at once, and versions loaded before it stay loaded.
		Iterator iter = m_versionInfos.values().iterator();
		DomainVersionInfo info;
		IDomainVersion version;
		while (iter.hasNext())
		{
			info = (DomainVersionInfo) iter.next();
			version = (IDomainVersion) m_versions.get(info.getVersionStr());
			if (version == null) fetchVersion(info.getVersionStr());
		}
		super.fetchResources();
	}
	
	/**
	 * Versions are keyed by the string representation of their version info.
	 */
	public Object getKey(IConfigurationElement element)
	{
		// Non-version elements have no key at this level and give null.
		if (!(element instanceof IDomainVersion)) return null;
		return ((IDomainVersion) element).getVersionInfo().toString();
	}

	/**
	 * @see com.quarevan.shared.data.IServiceParameter#initialiseFromDataObject(DataObject, VersionInfo)
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException
	{
		// productVersion is not used, so every product version reads the same layout.
		initialiseFromDataObject(dob);
	}
	
	/**
	 * @see com.quarevan.shared.data.IServiceParameter#initialiseFromDataObject(DataObject, VersionInfo)
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		try
		{
			// Name and id are required: a missing or null value raises DataObjectException.
			// Description and the two database names are optional and become null when absent.
			// m_versions is not touched here.
			m_name = (String)dob.getAttributeValue(ATTR_NAME);
			if (m_name == null) throw new DataObjectException("Name of the business space is not defined in the data object");
		}
		catch (InvalidParameterException ipe)
		{
			throw new DataObjectException("Name of the business space is not defined in the data object");
		}
		
		try
		{
			m_description = (String) dob.getAttributeValue(ATTR_DESCRIPTION);
		}
		catch (InvalidParameterException ipe)
		{
			m_description = null;
		}
		
		try
		{
			m_databaseName = (String) dob.getAttributeValue(ATTR_DB_NAME);
		}
		catch (InvalidParameterException ipe)
		{
			m_databaseName = null;
		}

		try
		{
			m_testDatabaseName = (String) dob.getAttributeValue(ATTR_TEST_DB_NAME);
		}
		catch (InvalidParameterException ipe)
		{
			m_testDatabaseName = null;
		}
		
		// The format is chosen by whether ATTR_VERSION_INFOS exists. A missing attribute makes
		// getAttributeValue throw InvalidParameterException, which switches to the old layout of
		// separate version and state lists.
		boolean oldFormat = false;
		DataObject[] vDobs = null;
		try
		{	
			Integer i = (Integer) dob.getAttributeValue(ATTR_ID);
			if (i == null) throw new DataObjectException("Id of the business space is not defined in the data object");
			m_id = i.intValue();
		}
		catch (InvalidParameterException ipe)
		{
			throw new DataObjectException("Id of the business space is not defined in the data object");
		}

		try
		{
			vDobs = (DataObject[])dob.getAttributeValue(ATTR_VERSION_INFOS);
		}
		catch (InvalidParameterException ipe)
		{
			// No version infos attribute: read the old format with separate version and state lists
			oldFormat = true;
			Vector versionStrings = new Vector();
			Vector versionStates = new Vector(); 
			
			// The old-format reads are not wrapped in try blocks, so an exception from them
			// propagates to the caller. A null or empty version list leaves an empty table.
			vDobs = (DataObject[])dob.getAttributeValue(ATTR_OLD_VERSION_INFOS);
			if (vDobs == null || vDobs.length == 0) m_versionInfos = new Hashtable();
			else
			{
				m_versionInfos = new Hashtable(vDobs.length);
				for (int i = 0; i < vDobs.length; i++)
				{
					versionStrings.add((String) vDobs[i].getAttributeValue(ATTR_VERSION_INFO));
				}
			}
			DataObject[] sDobs = (DataObject[])dob.getAttributeValue(ATTR_VERSION_STATES);
			if (sDobs != null && sDobs.length > 0)
			{
				for (int i = 0; i < sDobs.length; i++)
				{
					versionStates.add((Integer) sDobs[i].getAttributeValue(ATTR_VERSION_STATE));
				}
			}
			// Versions and states are paired by index, and description, password and last-modified
			// stay null. Example: three versions and two states give the third version state -1;
			// any extra states are ignored.
			for (int i = 0; i < versionStrings.size(); i++)
			{
				String versionStr = (String) versionStrings.get(i);
				Integer state = (i < versionStates.size()) ? (Integer) versionStates.get(i) : null;
				m_versionInfos.put(versionStr, new DomainVersionInfo(versionStr, (state == null) ? -1 : state.intValue(), 
																	 null, null, null));
			}
		}

		if (!oldFormat)
		{
			// An absent or empty array in the new format leaves no versions. The early return
			// skips the loop below.
			if (vDobs == null || vDobs.length == 0)
			{
				m_versionInfos = new Hashtable();
				return;
			}
			m_versionInfos = new Hashtable(vDobs.length);
			for (int i = 0; i < vDobs.length; i++)
			{
				// In each entry the version string and state are required, and the description,
				// password and last-modified time are optional. A repeated version string
				// overwrites the earlier entry, so the table can end up smaller than the array.
				String versionStr = null, descr = null, password = null;
				Integer state = null;
				DateTimeHolder lastModified = null;
				try
				{
					versionStr = (String) vDobs[i].getAttributeValue(ATTR_VERSION_INFO);
					if (versionStr == null) throw new DataObjectException("Business space version info is not defined in data object of business space");
				}
				catch (InvalidParameterException ipe)
				{
					throw new DataObjectException("Business space version info is not defined in data object of business space");
				}
				try
				{
					descr = (String) vDobs[i].getAttributeValue(ATTR_VERSION_DESCR);
				}
				catch (InvalidParameterException ipe)
				{
				}
				try
				{
					password = (String) vDobs[i].getAttributeValue(ATTR_VERSION_PSWD);
				}
				catch (InvalidParameterException ipe)
				{
				}
				try
				{
					lastModified = (DateTimeHolder) vDobs[i].getAttributeValue(ATTR_VERSION_LAST_MOD);			
				}
				catch (InvalidParameterException ipe)
				{
				}
				try
				{
					state = (Integer) vDobs[i].getAttributeValue(ATTR_VERSION_STATE);
					if (state == null) throw new DataObjectException("State of business space version is not defined in data object of business space");
				}
				catch (InvalidParameterException ipe)
				{
					throw new DataObjectException("State of business space version is not defined in data object of business space");
				}
				m_versionInfos.put(versionStr, new DomainVersionInfo(versionStr, (state == null) ? -1 : state.intValue(),
																	 descr, password, lastModified));
			}
		}
	}
	
	/**
	 * @see com.quarevan.shared.data.IServiceParameter#asDataObject(VersionInfo)
	 */
	public DataObject asDataObject(VersionInfo productVersion)
	{
		return asDataObject();
	}
	
	/**
	 * @see com.quarevan.shared.data.IServiceParameter#asDataObject(VersionInfo)
	 */
	public DataObject asDataObject()
	{
		// Always writes the new format, including the class name under IServParam_FQN. Entries
		// follow Hashtable iteration order, so the array order is unspecified.
		SimpleDataObject dob = new SimpleDataObject(s_type);
		try
		{
			dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
			dob.setAttributeValue(ATTR_NAME, m_name);
			dob.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dob.setAttributeValue(ATTR_ID, new Integer(m_id));
			dob.setAttributeValue(ATTR_DB_NAME, m_databaseName);
			dob.setAttributeValue(ATTR_TEST_DB_NAME, m_testDatabaseName);
			// No versions are written as a null attribute. initialiseFromDataObject reads that
			// back as an empty table, so a round trip keeps the domain empty.
			if (m_versionInfos == null || m_versionInfos.size() == 0)
			{
				dob.setAttributeValue(ATTR_VERSION_INFOS, null);	
			}
			else
			{
				DataObject[] vDobs = new DataObject[m_versionInfos.size()];
				int i = 0;
				Iterator iter = m_versionInfos.values().iterator();
				DomainVersionInfo info;
				while (iter.hasNext())
				{
					info = (DomainVersionInfo) iter.next();
					vDobs[i] = new SimpleDataObject(s_viType);
					vDobs[i].setAttributeValue(ATTR_VERSION_INFO, info.getVersionStr());
					vDobs[i].setAttributeValue(ATTR_VERSION_DESCR, info.getDescription());
					vDobs[i].setAttributeValue(ATTR_VERSION_STATE, new Integer(info.getState()));
					vDobs[i].setAttributeValue(ATTR_VERSION_PSWD, info.getPassword());
					vDobs[i].setAttributeValue(ATTR_VERSION_LAST_MOD, info.getLastModified());
					i++;
				}
				dob.setAttributeValue(ATTR_VERSION_INFOS, vDobs);
			}
		}
		catch (InvalidParameterException ipe)
		{
		}
		return dob;
	}

	/**
	 * Registers the version and its version information, optionally marking its children as added.
	 */
	private void doAddVersion(IDomainVersion domainVersion, boolean markChildren)
	{
		// Stores under the element's own version string and overwrites any existing entry, so the
		// callers check for duplicates first. The info is a snapshot of state, description,
		// password and last-changed time taken at this moment.
		String vi = domainVersion.getVersionInfo().toString();
		m_versions.put(vi, domainVersion);
		m_versionInfos.put(vi, new DomainVersionInfo(vi, domainVersion.getState(), domainVersion.getDescription(), 
		                                             domainVersion.getPassword(), domainVersion.getLastChanged()));
			
		domainVersion.setParent(this);
		// Replacement passes false because doReplaceVersion sets its own INSERT info linked to the
		// old version. The domain is always marked MODIFY.
		if (markChildren) domainVersion.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, null), true);
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
	
	/**
	 * The version is fetched only when it must be marked or returned. With both flags false, an
	 * unloaded version is not removed at all, because m_versions.remove returns null.
	 */
	private IDomainVersion doRemoveVersion(String versionStr, boolean markChildren, boolean returnVersion)
										   throws ResourceUnavailableException
	{
		DomainVersionInfo info = (DomainVersionInfo)m_versionInfos.get(versionStr);
		if (info == null) return null;
		IDomainVersion version = null;
		if (markChildren || returnVersion) 
		{
			version = getVersion(versionStr);
			if (version == null) return null;
		}
		// The info is dropped only after the object left m_versions, so a failed removal leaves
		// both tables unchanged.
		boolean removed = m_versions.remove(versionStr) != null;
		if (removed)
		{
			m_versionInfos.remove(versionStr);
			if (markChildren && version != null)
				version.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, null), true);
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false );
			// When the caller does not need the version, a new empty DomainVersionImpl is
			// returned. Callers such as removeVersion2 only test it for null.
			return (returnVersion) ? version : new DomainVersionImpl();
		}
		return null;
	}
	
	/**
	 * Removes the old version and adds the new one, linking their update infos to each other.
	 */
	private IDomainVersion doReplaceVersion(String versionStr, IDomainVersion newVersion) throws ResourceUnavailableException
	{
		// The old version is removed without DELETE marks on its children, and the new one is
		// added without INSERT marks. The two are then linked: old gets DELETE pointing to new,
		// and new gets INSERT pointing to old, neither pushed to children. If the new version's
		// string differs, it is stored under its own string.
		IDomainVersion oldVersion = doRemoveVersion(versionStr, false, true);
		if (oldVersion == null) return null;
		doAddVersion(newVersion, false);
		oldVersion.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, newVersion), false);
		newVersion.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, oldVersion), false);
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return oldVersion;	
	}
	
	private IDomainVersion fetchVersion(String versionStr) throws ResourceUnavailableException
	{
		// A null result from the provider becomes an exception, so callers never get null from
		// here. The loaded version is cached and parented, but its info is left alone and no
		// update info is set, so loading does not count as a change.
		if (m_resourceProvider == null)
			throw new ResourceUnavailableException("Internal error. Resource provider not set for loading of binary resources");
		IDomainVersion version = (IDomainVersion)m_resourceProvider.fetchResource(this, versionStr);
		if (version == null) 
			throw new ResourceUnavailableException("Unable to find business space version " +
												   versionStr + " in business space " + m_name);
		m_versions.put(versionStr, version);
		version.setParent(this);
		return version;
	}

	private void init()
	{
		// s_viType gets its attributes before s_type uses it as the type of ATTR_VERSION_INFOS.
		// Errors while adding attributes are caught and not reported.
		s_type = new SDOType("DomainImpl");
		s_viType = new SDOType("DomainImplVI");
		try
		{
			s_viType.addAttribute(ATTR_VERSION_INFO, SDOType.STRING);
			s_viType.addAttribute(ATTR_VERSION_STATE, SDOType.INT32);
			s_viType.addAttribute(ATTR_VERSION_DESCR, SDOType.STRING);
			s_viType.addAttribute(ATTR_VERSION_PSWD, SDOType.STRING);
			s_viType.addAttribute(ATTR_VERSION_LAST_MOD, SDOType.DATETIME);
	
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_ID, SDOType.INT32);
			s_type.addAttribute(ATTR_DB_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_TEST_DB_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_VERSION_INFOS, s_viType);
		}
		catch (DuplicateAttributeException dae)
		{
		}
		catch (InvalidParameterException ipe)
		{
		}
	}
}

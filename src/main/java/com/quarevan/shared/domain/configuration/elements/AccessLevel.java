/*
 * Keeps the access rights of one user role as name-keyed tables of integer modes: one table each
 * for entities, processes, queries, documents and services, plus two nested tables that hold
 * per-entity attribute and entity-service modes. Query methods turn these tables into yes/no
 * answers. A missing table or entry means unrestricted for ordinary levels, but hidden for the
 * level whose name matches the guest level. The same state converts both ways to a typed
 * openadaptor DataObject and to an access_level XML element that the nested parser reads back. The
 * DataObject types live in static fields, built by the first constructor that finds them unset,
 * and deepCopy reuses the DataObject path.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.AccessLevelModelController;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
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
 * Access level definition.
 * Holds the access modes of entities, attributes, entity services, processes,
 * queries, documents and services. A missing table or entry means full access.
 */

public class AccessLevel extends AbstractConfigurationElement implements
		IConfigurationElement, Serializable, IIdSupport, IServiceParameter {

	/**
	 * Modes stored as Integer values in every table. The two LOGGED_IN_USER modes checked by
	 * isEntityInstanceAccessible tie an entity to the instance whose LoginName matches the current
	 * login.
	 */
	public static final int FULL_ACCESS = 0;
	public static final int READ_ONLY = 1;
	public static final int NOT_VISIBLE = 2;
	
	public static final int LOGGED_IN_USER_FULL_ACCESS = 3;
	public static final int LOGGED_IN_USER_MODIFY_ONLY = 4;
	public static final int LOGGED_IN_USER_READ = 5;
	
	/**
	 * Predefined shared levels. Constructing them runs initType through the constructors.
	 */
	public static final AccessLevel ADMIN_ACCESS_LEVEL = 
							new AccessLevel("Administrator", "Administrator access level");
	
	/**
	 * Built with the private constructor, which for this name preloads the RegularUser
	 * restrictions.
	 */
	public static final AccessLevel OPERATOR_ACCESS_LEVEL =
							new AccessLevel("Operator", "Operator access level", true);

	/**
	 * isGuest compares against this level's name, so any level with the same name gets the
	 * deny-by-default rules.
	 */
	public static final AccessLevel GUEST_ACCESS_LEVEL =
							new AccessLevel("Guest", "Access level for guests - those user who enter the system without authentication");
	
	public static final String SYSTEM_REQUEST = "System";
	
	/**
	 * Each table maps an element name to an Integer mode. A null table, like a missing key, means
	 * full access for ordinary levels and NOT_VISIBLE for the guest level. The setAccessToAll
	 * methods rely on this by nulling the table.
	 */
	protected Hashtable m_entities;
	protected Hashtable m_processes;
	protected Hashtable m_queries;
	protected Hashtable m_documents;
	/**
	 * Nested per entity: entity name maps to a Hashtable of attribute name to Integer mode.
	 */
	protected Hashtable m_attributes;
	/**
	 * Nested like m_attributes, with entity-service names as the inner keys.
	 */
	protected Hashtable m_entityServices;
	protected Hashtable m_services;
	
	/**
	 * -1 marks a level without a stored ID. initialiseFromDataObject restores -1 when the ID is
	 * absent or null.
	 */
	private long m_id = -1;

	/**
	 * Shared by all instances and built by initType. s_type describes a whole level,
	 * s_elemAccessType one name/mode pair, and s_keyValType one entity name with its array of
	 * pairs.
	 */
	private static transient SDOType s_type = null;
	private static transient SDOType s_elemAccessType = null;
	private static transient SDOType s_keyValType = null;

	/**
	 * Attribute names used by asDataObject and initialiseFromDataObject and declared in initType.
	 * All three places must use the same name for a value to survive a round trip.
	 */
	private static final String ATTR_NAME = "Name";
	private static final String ATTR_ID = "ID";
	private static final String ATTR_DESCRIPTION = "Descr";
	private static final String ATTR_CATEGORY = "Cat";
	private static final String ATTR_LAST_CHANGED = "LC";
	
	private static final String ATTR_ENTITIES = "Ents";
	private static final String ATTR_ELEM_NAME = "EName";
	private static final String ATTR_ACCESS_LEVEL = "ALevel";

	private static final String ATTR_PROCESSES = "Procs";
	private static final String ATTR_QUERIES = "Queries";
	private static final String ATTR_DOCUMENTS = "Docs";

	private static final String ATTR_NAME_KEY = "Key";
	private static final String ATTR_ACCESS_VALUE = "Value";
	
	private static final String ATTR_ATTRIBUTES = "Attrs";
	private static final String ATTR_ENT_SERVICES = "Services";
	private static final String ATTR_SERVICES = "DVServices";

	
	/**
	 * Builds the shared DataObject types if no earlier construction did, so asDataObject can
	 * create objects of s_type.
	 */
	public AccessLevel() {
		if (s_type == null)
			initType();		
	}
	
	public AccessLevel(String name, String descr) {
		m_name = name;
		m_description = descr;
		if (s_type == null)
			initType();
	}

	/**
	 * For the Operator level, RegularUser entities get LOGGED_IN_USER_MODIFY_ONLY and the
	 * RegularUser AccessLevel attribute is hidden. Traced through the checks below, an operator
	 * can modify only the RegularUser instance whose LoginName matches the login, and can neither
	 * delete nor create one.
	 */
	private AccessLevel(String name, String descr, boolean systemDefined) {
		this(name, descr);
		if(name.equals("Operator")) {
			//by default in system defined operator level RegularUser can modify only
			//his/her object.
			setEntityAccessLevel("RegularUser", new Integer(LOGGED_IN_USER_MODIFY_ONLY));
			setAttributeAccessLevel("RegularUser", "AccessLevel", new Integer(NOT_VISIBLE));
		}
	}
	
	
	public long getId() {
			return m_id;
	}
	
	public void setId(long id) {
			m_id = id;
	}
	
	/**
	 * Compares by name only, so a level loaded with the name Guest follows the guest rules just as
	 * the predefined instance does.
	 */
	public boolean isGuest() {
		return m_name.equals(GUEST_ACCESS_LEVEL.getName());
	}
	
	public String getModelControllerClassName() {
		return AccessLevelModelController.class.getName();
	}
	
	/**
	 * Returns the live table rather than a copy; null means no entity restrictions.
	 */
	public Hashtable getEntityAccessLevels() {
		return m_entities;
	}

	/**
	 * For the guest level the result is never null: a missing table or entry gives NOT_VISIBLE.
	 * For other levels null means no explicit mode, which the check methods treat as full access.
	 */
	public Integer getEntityAccessLevel(String entityName) {
		if(isGuest()) {
			if(m_entities == null) {
				return new Integer(NOT_VISIBLE);
			}
			Integer acl = (Integer)m_entities.get(entityName);
			return acl == null ? new Integer(NOT_VISIBLE) : acl;
		}
		return m_entities == null ? null : (Integer) m_entities.get(entityName);
	}

	/**
	 * Creates the table on first use. A second call for the same name replaces the earlier mode.
	 */
	public void setEntityAccessLevel(String entityName, Integer eal) {
		if (m_entities == null)
			m_entities = new Hashtable();
		m_entities.put(entityName, eal);
	}

	/**
	 * Stores the given table itself, so later changes the caller makes to it alter this level.
	 */
	public void setEntitiesAccessLevels(Hashtable accessLevels) {
		m_entities = accessLevels;
	}

	/**
	 * Gives a user with this access level full access to all entities
	 */
	public void setAccessToAllEntities() {
		m_entities = null;
	}

	public Hashtable getProcessAccessLevels() {
		return m_processes;
	}

	/**
	 * Same defaulting as getEntityAccessLevel: NOT_VISIBLE for a guest without an entry, null for
	 * other levels.
	 */
	public Integer getProcessAccessLevel(String procName) {
		if(isGuest()) {
			if(m_processes == null) {
				return new Integer(NOT_VISIBLE);
			}
			Integer acl = (Integer)m_processes.get(procName);
			return acl == null ? new Integer(NOT_VISIBLE) : acl;
		}
		return m_processes == null ? null : (Integer) m_processes
				.get(procName);
	}

	public void setProcessAccessLevel(String procName, Integer eal) {
		if (m_processes == null)
			m_processes = new Hashtable();
		m_processes.put(procName, eal);
	}

	public void setProcessesAccessLevels(Hashtable accessLevels) {
		m_processes = accessLevels;
	}

	/**
	 * Gives a user with this access level full access to all processes
	 */
	public void setAccessToAllProcesses() {
		m_processes = null;
	}
	
	public Hashtable getQueryAccessLevels() {
		return m_queries;
	}

	/**
	 * Same defaulting as getEntityAccessLevel: NOT_VISIBLE for a guest without an entry, null for
	 * other levels.
	 */
	public Integer getQueryAccessLevel(String queryName) {
		if(isGuest()) {
			if(m_queries == null) {
				return new Integer(NOT_VISIBLE);
			}
			Integer acl = (Integer) m_queries.get(queryName);
			return acl == null ? new Integer(NOT_VISIBLE) : acl;
		}
		return m_queries == null ? null : (Integer) m_queries.get(queryName);
	}

	public void setQueryAccessLevel(String queryName, Integer eal) {
		if (m_queries == null)
			m_queries = new Hashtable();
		m_queries.put(queryName, eal);
	}

	public void setQueriesAccessLevels(Hashtable accessLevels) {
		m_queries = accessLevels;
	}
	
	/**
	 * Gives a user with this access level full access to all queries
	 */
	public void setAccessToAllQueries() {
		m_queries = null;
	}

	public Hashtable getDocumentAccessLevels() {
		return m_documents;
	}

	/**
	 * Same defaulting as getEntityAccessLevel: NOT_VISIBLE for a guest without an entry, null for
	 * other levels.
	 */
	public Integer getDocumentAccessLevel(String docName) {
		if(isGuest()) {
			if(m_documents == null) {
				return new Integer(NOT_VISIBLE);
			}
			Integer acl = (Integer) m_documents.get(docName);
			return acl == null ? new Integer(NOT_VISIBLE) : acl;
		}
		return m_documents == null ? null : (Integer) m_documents.get(docName);
	}

	public void setDocumentAccessLevel(String docName, Integer eal) {
		if (m_documents == null)
			m_documents = new Hashtable();
		m_documents.put(docName, eal);
	}

	public void setDocumentsAccessLevels(Hashtable accessLevels) {
		m_documents = accessLevels;
	}
	
	/**
	 * Gives a user with this access level full access to all documents
	 */
	public void setAccessToAllDocuments() {
		m_documents = null;
	}

	/**
	 * Returns the nested table keyed by entity name, not a flat name-to-mode table.
	 */
	public Hashtable getAttributeAccessLevels() {
		return m_attributes;
	}

	/**
	 * Null when either the outer table or the entity's entry is missing. Callers read null as no
	 * attribute limits for that entity.
	 */
	public Hashtable getAttributeAccessLevels(String entityName) {
		return m_attributes == null ? null : (Hashtable) m_attributes
				.get(entityName);
	}

	/**
	 * Replaces the whole attribute table of one entity.
	 */
	public void setAttributeAccessLevels(String entityName, Hashtable accessLevels) {
		if (m_attributes == null)
			m_attributes = new Hashtable();
		m_attributes.put(entityName, accessLevels);
	}

	public void setAttributeAccessLevels(Hashtable accessLevels) {
		m_attributes = accessLevels;
	}

	/**
	 * Creates the outer table and the entity's inner table as needed before storing the mode.
	 */
	public void setAttributeAccessLevel(String entityName, String attrName, Integer acl) {
		if (m_attributes == null)
			m_attributes = new Hashtable();
		Hashtable acls = (Hashtable) m_attributes.get(entityName);
		if (acls == null) {
			acls = new Hashtable();
			m_attributes.put(entityName, acls);
		}
		acls.put(attrName, acl);
	}

	/**
	 * Guests need an explicit entry at both levels; otherwise the result is NOT_VISIBLE. For other
	 * levels the ID attribute is always READ_ONLY whatever the table says, and a missing entity
	 * table or attribute entry gives FULL_ACCESS. Example on the Operator level:
	 * RegularUser/AccessLevel gives 2, RegularUser/ID gives 1, and any other attribute gives 0.
	 */
	public int getAttributeAccessLevel(String entityName, String attrName) {
		if(isGuest()) {
			if(m_attributes == null) {
				return NOT_VISIBLE;
			}
			Hashtable acls = (Hashtable)m_attributes.get(entityName);
			if(acls == null) {
				return NOT_VISIBLE;
			}
			Integer acl = (Integer)acls.get(attrName);
			return acl == null ? NOT_VISIBLE : acl.intValue();
		}
		if (attrName.equals("ID"))
			return READ_ONLY;
		Hashtable attrLevels = getAttributeAccessLevels(entityName);
		if (attrLevels == null)
			return FULL_ACCESS;
		Integer v = (Integer) attrLevels.get(attrName);
		if (v == null)
			return FULL_ACCESS;
		return v.intValue();
	}

	/**
	 * Removing the entity's inner table lifts its attribute limits for ordinary levels. For the
	 * guest level the same removal makes all of its attributes NOT_VISIBLE.
	 */
	public void setAccessToAllAttributes(String entityName) {
		if (m_attributes != null)
			m_attributes.remove(entityName);
	}

	public Hashtable getEntityServiceAccessLevels() {
		return m_entityServices;
	}

	/**
	 * Null when either the outer table or the entity's entry is missing.
	 */
	public Hashtable getEntityServiceAccessLevels(String entityName) {
		return m_entityServices == null ? null : (Hashtable) m_entityServices
				.get(entityName);
	}

	/**
	 * Replaces the whole service table of one entity.
	 */
	public void setAccessibleEntityServices(String entityName, Hashtable services) {
		if (m_entityServices == null)
			m_entityServices = new Hashtable();
		m_entityServices.put(entityName, services);
	}

	public void setAccessibleEntityServices(Hashtable accessLevels) {
		m_entityServices = accessLevels;
	}

	/**
	 * Guest rules are as for attributes. For other levels null means no explicit mode, and no
	 * service name is treated specially.
	 */
	public Integer getEntityServiceAccessLevel(String entityName, String serviceName) {
		if(isGuest()) {
			if(m_entityServices == null) {
				return new Integer(NOT_VISIBLE);
			}
			Hashtable acls = (Hashtable)m_entityServices.get(entityName);
			if(acls == null) {
				return new Integer(NOT_VISIBLE);
			}
			Integer acl = (Integer)acls.get(serviceName);
			return acl == null ? new Integer(NOT_VISIBLE) : acl;
		}
		Hashtable serviceLevels = getEntityServiceAccessLevels(entityName);
		return serviceLevels == null ? null : (Integer) serviceLevels.get(serviceName);
	}

	public void setAccessToAllEntityServices(String entityName) {
		if (m_entityServices != null)
			m_entityServices.remove(entityName);
	}

	public Hashtable getServiceAccessLevels() {
		return m_services;
	}

	/**
	 * No guest rule here: null is returned whenever no entry exists, for every level.
	 */
	public Integer getServiceAccessLevel(String serviceName) {
		return m_services == null ? null : (Integer) m_services.get(serviceName);
	}

	public void setServiceAccessLevel(String serviceName, Integer eal) {
		if (m_services == null)
			m_services = new Hashtable();
		m_services.put(serviceName, eal);
	}

	public void setServiceAccessLevels(Hashtable accessLevels) {
		m_services = accessLevels;
	}

	/**
	 * Gives a user with this access level full access to all services
	 */
	public void setAccessToAllServices() {
		m_services = null;
	}

	/**
	 * No guest rule applies: a missing table or entry counts as visible for every level, guests
	 * included.
	 */
	public boolean isProcessAccessible(String procName) {
		if (m_processes == null) {
			return true;
		}
		Integer level = (Integer) m_processes.get(procName);
		return level == null ? true : level.intValue() != NOT_VISIBLE;
	}

	/**
	 * getEntityAccessLevel never returns null for the guest level, so the unboxing in the guest
	 * branch cannot meet null.
	 */
	public boolean isEntityAccessible(String entName){
		if(isGuest()) {
			return getEntityAccessLevel(entName).intValue() != NOT_VISIBLE ?
					true : false;
		}
		if (m_entities == null) {
			return true;
		}
		Integer level = (Integer) m_entities.get(entName);
		return level == null ? true : level.intValue() != NOT_VISIBLE;
	}
	
	/**
	 * Only READ_ONLY and NOT_VISIBLE block changes, so LOGGED_IN_USER_MODIFY_ONLY counts as
	 * modifiable here; isEntityInstanceAccessible applies the per-instance limit. Without an
	 * explicit entry, guests cannot modify and other levels can.
	 */
	public boolean isEntityModifiable(String entName) {
		if (m_entities == null) {
			return !isGuest();
		}
		Integer level = (Integer) m_entities.get(entName);
		if (level == null) {
			return !isGuest();
		}
		int acl = level.intValue();
		return acl != READ_ONLY && acl != NOT_VISIBLE;
	}

	/**
	 * Requires the entity to be modifiable first, then refuses ID, then applies the attribute's
	 * own mode. A missing attribute table or entry allows the change. Example on the Operator
	 * level: RegularUser/AccessLevel is NOT_VISIBLE, so it gives false.
	 */
	public boolean isAttributeModifiable(String entName, String attrName) {
		if (!isEntityModifiable(entName))
			return false;
		if (attrName.equals("ID"))
			return false;
		Hashtable acls = getAttributeAccessLevels(entName);
		if (acls == null)
			return true;
		Integer level = (Integer) acls.get(attrName);
		return level == null ? true : level.intValue() != READ_ONLY
				&& level.intValue() != NOT_VISIBLE;
	}

	/**
	 * Unlike isEntityModifiable, LOGGED_IN_USER_MODIFY_ONLY also blocks deletion. For example, the
	 * Operator level can modify a RegularUser but cannot delete one.
	 */
	public boolean isEntityDeletable(String entName) {
		if (m_entities == null) {
			return !isGuest();
		}
		Integer level = (Integer) m_entities.get(entName);
		if (level == null) {
			return !isGuest();
		}
		int acl = level.intValue();
		if (acl == READ_ONLY
				|| acl == NOT_VISIBLE 
				|| acl == LOGGED_IN_USER_MODIFY_ONLY) {
			return false;
		}
		return true;
	}

	/**
	 * Decides whether one entity instance is visible. Guests need an explicit entry that is not
	 * NOT_VISIBLE; other levels only need that no entry says NOT_VISIBLE. Under the two
	 * LOGGED_IN_USER modes checked below, the instance also has to belong to the given login.
	 */
	public boolean isEntityInstanceAccessible(IEntity entity, String loginName) {
		if(isGuest()) {
			if(m_entities == null) {
				return false;
			}
			String entityName = entity.getName();
			Integer level = (Integer)m_entities.get(entityName);
			if (level == null) {
				return false;
			}
			int l = level.intValue();
			if(l == NOT_VISIBLE) {
				return false;
			}
			// The instance's LoginName attribute must equal loginName ignoring case. Example: mode
			// 4 with LoginName "u1" and loginName "U1" gives true. A null LoginName, or any
			// exception while reading or casting it, gives false.
			if (l == LOGGED_IN_USER_FULL_ACCESS || l == LOGGED_IN_USER_MODIFY_ONLY) {
				try {
					String value = (String)entity.getAttributeValue("LoginName");
					if (value != null && value.equalsIgnoreCase(loginName))
						return true;
					return false;
				}
				catch(Exception e) {
					return false;
				}
			}
			return true;
		}
		else {
			// For an ordinary level, a null entity is never visible.
			if(entity == null)
				return false;
			if(m_entities == null) {
				return true;
			}
			String entityName = entity.getName();
			Integer level = (Integer)m_entities.get(entityName);
			if (level == null) {
				return true;
			}
			int l = level.intValue();
			if(l == NOT_VISIBLE) {
				return false;
			}
			if (l == LOGGED_IN_USER_FULL_ACCESS || l == LOGGED_IN_USER_MODIFY_ONLY) {
				try {
					String value = (String)entity.getAttributeValue("LoginName");
					if (value != null && value.equalsIgnoreCase(loginName))
						return true;
					return false;
				}
				catch(Exception e) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Creation needs FULL_ACCESS or LOGGED_IN_USER_FULL_ACCESS. For guests a missing entry counts
	 * as NOT_VISIBLE and so refuses; for other levels a missing table or entry allows creation.
	 */
	public boolean canCreateEntity(String entityName) {
		if(isGuest()) {
			int acl = getEntityAccessLevel(entityName).intValue();
			if(acl == FULL_ACCESS || acl == LOGGED_IN_USER_FULL_ACCESS) {
				return true;
			}
			return false;
		}
		if (m_entities == null) {
			return true;
		}
		Integer level = (Integer) m_entities.get(entityName);
		if(level == null) {
			return true;
		}
		int l = level.intValue();
		if (l == FULL_ACCESS || l == LOGGED_IN_USER_FULL_ACCESS) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks the flat service table with no guest rule: a missing table or entry means accessible.
	 */
	public boolean isServiceAccessible(String serviceName){
		if (m_services == null) {
			return true;
		}
		Integer level = (Integer) m_services.get(serviceName);
		return level == null ? true : level.intValue() != NOT_VISIBLE;
	}

	/**
	 * The guest path relies on getQueryAccessLevel, which never returns null for the guest level.
	 */
	public boolean isQueryAccessible(String queryName){
		if(isGuest()) {
			return getQueryAccessLevel(queryName).intValue() != NOT_VISIBLE ?
					true : false;
		}
		if (m_queries == null) {
			return true;
		}
		Integer level = (Integer) m_queries.get(queryName);
		return level == null ? true : level.intValue() != NOT_VISIBLE;
	}
	
	/**
	 * The guest path relies on getDocumentAccessLevel, which never returns null for the guest
	 * level.
	 */
	public boolean isDocumentAccessible(String docName){
		if(isGuest()) {
			return getDocumentAccessLevel(docName).intValue() != NOT_VISIBLE ?
					true : false;
		}
		if (m_documents == null) {
			return true;
		}
		Integer level = (Integer) m_documents.get(docName);
		return level == null ? true : level.intValue() != NOT_VISIBLE;
	}

	/**
	 * Guests go through getAttributeAccessLevel and its deny-by-default rule. For other levels the
	 * ID attribute is always visible, and a missing table or entry means visible.
	 */
	public boolean isAttributeAccessible(String entityName, String attrName){
		if(isGuest()) {
			if(getAttributeAccessLevel(entityName, attrName) != NOT_VISIBLE) {
				return true;
			}
			return false;
		}
		Hashtable acls = getAttributeAccessLevels(entityName);
		if (acls == null || attrName.equals("ID")){
			return true;
		}
		Integer level = (Integer) acls.get(attrName);		
		return level == null ? true : level.intValue() != NOT_VISIBLE;
	}

	/**
	 * Checks a service of one entity with no guest rule, so a missing table or entry means
	 * accessible for every level.
	 */
	public boolean isServiceAccessible(String entityName, String serviceName){
		Hashtable acls = getEntityServiceAccessLevels(entityName);
		if (acls == null)
			return true;
		Integer level = (Integer) acls.get(serviceName);
		return level == null ? true : level.intValue() != NOT_VISIBLE;
	}
	
	/**
	 * Copies by writing this level to a DataObject and reading it back, so the copy gets freshly
	 * built Hashtables rather than shared ones. If reading fails, the copy keeps whatever fields
	 * were set before the failure.
	 */
	public IConfigurationElement deepCopy() {
		AccessLevel copy = new AccessLevel();
		try {
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(this.asDataObject(vi), vi);
		}
		catch (DataObjectException e) {
			// do nothing
		}
		return copy;
	}

	/**
	 * Writes with version 0.34, the same version used by deepCopy and the one-argument
	 * initialiseFromDataObject.
	 */
	public DataObject asDataObject() {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");		
		return asDataObject(vi);
	}
	
	/**
	 * Each flat table becomes an array of ElemAccessLevel objects, each holding a name and a mode.
	 * Each nested table becomes an array of AccessLevelKeyValue objects, one per entity, whose
	 * Value is such an array. Array order follows the Hashtable's iteration order. A null table is
	 * written as null, and the two nested tables are also written as null when empty. An
	 * InvalidParameterException stops the filling, and the partly filled object is returned.
	 */
	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject dob = new SimpleDataObject(s_type);
		try {
			// Records the concrete class name under IServParam_FQN, an attribute that initType
			// also declares.
			dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
			dob.setAttributeValue(ATTR_NAME, m_name);
			dob.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dob.setAttributeValue(ATTR_CATEGORY, m_category);
			dob.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
			// Boxed as Long because initType declares the attribute as INT64.
			dob.setAttributeValue(ATTR_ID, new Long(m_id));

			DataObject[] eDobs;
			if (m_entities != null) {
				// The array is sized from the table and i counts filled slots, so every slot is
				// filled as long as the table does not change during the loop.
				eDobs = new DataObject[m_entities.size()];
				int i = 0;
				Iterator iter = m_entities.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					eDobs[i] = new SimpleDataObject(s_elemAccessType);
					eDobs[i].setAttributeValue(ATTR_ELEM_NAME, entry.getKey());
					eDobs[i].setAttributeValue(ATTR_ACCESS_LEVEL, entry.getValue());
					i++;
				}
				dob.setAttributeValue(ATTR_ENTITIES, eDobs);
			}
			else {
				dob.setAttributeValue(ATTR_ENTITIES, null);
			}

			if (m_processes != null) {
				eDobs = new DataObject[m_processes.size()];
				int i = 0;
				Iterator iter = m_processes.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					eDobs[i] = new SimpleDataObject(s_elemAccessType);
					eDobs[i].setAttributeValue(ATTR_ELEM_NAME, entry.getKey());
					eDobs[i].setAttributeValue(ATTR_ACCESS_LEVEL, entry.getValue());
					i++;
				}
				dob.setAttributeValue(ATTR_PROCESSES, eDobs);
			}
			else
				dob.setAttributeValue(ATTR_PROCESSES, null);			

			if (m_queries != null) {
				eDobs = new DataObject[m_queries.size()];
				int i = 0;
				Iterator iter = m_queries.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					eDobs[i] = new SimpleDataObject(s_elemAccessType);
					eDobs[i].setAttributeValue(ATTR_ELEM_NAME, entry.getKey());
					eDobs[i].setAttributeValue(ATTR_ACCESS_LEVEL, entry.getValue());
					i++;
				}
				dob.setAttributeValue(ATTR_QUERIES, eDobs);
			}
			else
				dob.setAttributeValue(ATTR_QUERIES, null);
			
			if (m_services != null) {
				eDobs = new DataObject[m_services.size()];
				int i = 0;
				Iterator iter = m_services.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					eDobs[i] = new SimpleDataObject(s_elemAccessType);
					eDobs[i].setAttributeValue(ATTR_ELEM_NAME, entry.getKey());
					eDobs[i].setAttributeValue(ATTR_ACCESS_LEVEL, entry.getValue());
					i++;
				}
				dob.setAttributeValue(ATTR_SERVICES, eDobs);
			}
			else
				dob.setAttributeValue(ATTR_SERVICES, null);
			
			if(m_documents != null) {
				eDobs = new DataObject[m_documents.size()];
				int i = 0;
				Iterator iter = m_documents.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					eDobs[i] = new SimpleDataObject(s_elemAccessType);
					eDobs[i].setAttributeValue(ATTR_ELEM_NAME, entry.getKey());
					eDobs[i].setAttributeValue(ATTR_ACCESS_LEVEL, entry.getValue());
					i++;
				}
				dob.setAttributeValue(ATTR_DOCUMENTS, eDobs);
			}
			else {
				dob.setAttributeValue(ATTR_DOCUMENTS, null);
			}

			// Example: {RegularUser -> {AccessLevel -> 2}} becomes one key-value object with Key
			// RegularUser and a Value holding the single pair (AccessLevel, 2).
			if(m_attributes != null && m_attributes.size() != 0) {
				DataObject[] aDobs = new DataObject[m_attributes.size()];
				int i = 0;
				Iterator iter = m_attributes.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					Hashtable c = (Hashtable) entry.getValue();
					aDobs[i] = new SimpleDataObject(s_keyValType);
					aDobs[i].setAttributeValue(ATTR_NAME_KEY, entry.getKey());
					DataObject[] attrDobs = new DataObject[c.size()];
					int j = 0;
					Iterator it = c.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry e = (Map.Entry)it.next();						
						attrDobs[j] = new SimpleDataObject(s_elemAccessType);
						attrDobs[j].setAttributeValue(ATTR_ELEM_NAME, e.getKey());
						attrDobs[j].setAttributeValue(ATTR_ACCESS_LEVEL, e.getValue());
						j++;
					}
					aDobs[i].setAttributeValue(ATTR_ACCESS_VALUE, attrDobs);
					i++;
				}
				dob.setAttributeValue(ATTR_ATTRIBUTES, aDobs);
			}
			else
				dob.setAttributeValue(ATTR_ATTRIBUTES, null);

			if (m_entityServices != null && m_entityServices.size() != 0) {
				DataObject[] sDobs = new DataObject[m_entityServices.size()];
				int i = 0;
				Iterator iter = m_entityServices.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					sDobs[i] = new SimpleDataObject(s_keyValType);
					sDobs[i].setAttributeValue(ATTR_NAME_KEY, entry.getKey());
					Hashtable c = (Hashtable)entry.getValue();
					DataObject[] servDobs = new DataObject[c.size()];
					int j = 0;
					Iterator it = c.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry e = (Map.Entry)it.next();						
						servDobs[j] = new SimpleDataObject(s_elemAccessType);
						servDobs[j].setAttributeValue(ATTR_ELEM_NAME, e.getKey());
						servDobs[j].setAttributeValue(ATTR_ACCESS_LEVEL, e.getValue());
						j++;
					}
					sDobs[i].setAttributeValue(ATTR_ACCESS_VALUE, servDobs);
					i++;
				}
				dob.setAttributeValue(ATTR_ENT_SERVICES, sDobs);
			}
			else
				dob.setAttributeValue(ATTR_ENT_SERVICES, null);
		}
		catch (InvalidParameterException e) {
		}
		return dob;
	}

	/**
	 * Reads with version 0.34, matching asDataObject().
	 */
	public void initialiseFromDataObject(DataObject dob)
			throws DataObjectException {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		initialiseFromDataObject(dob, vi);
	}

	/**
	 * The name is required; a missing one aborts with DataObjectException. Description, category,
	 * last-changed and ID are optional. A null or empty array sets its table to null, so an empty
	 * table written by asDataObject reads back as null and still gives the same answers. A missing
	 * entities, processes, queries, documents, attributes or entity-services attribute aborts,
	 * while a missing services attribute leaves m_services as it was.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion)
			throws DataObjectException {
		try {
			m_name = (String) dob.getAttributeValue(ATTR_NAME);			
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException("Name of access level is not defined in the data object");
		}

		try {
			m_description = (String) dob.getAttributeValue(ATTR_DESCRIPTION);
		}
		catch (InvalidParameterException ipe) {
			// description is optional
		}

		try {
			m_category = (String) dob.getAttributeValue(ATTR_CATEGORY);
		}
		catch (InvalidParameterException ipe) {
			m_category = null;
		}
		
		try {
			m_lastChanged = (DateTimeHolder) dob.getAttributeValue(ATTR_LAST_CHANGED);
		}
		catch (InvalidParameterException ipe) {
			m_lastChanged = null;
		}
		
		try {
			// An absent or null ID maps to -1, the marker for a level without a stored ID.
			Long l = (Long)dob.getAttributeValue(ATTR_ID);
			m_id = l == null ? -1 : l.longValue();
		}
		catch(InvalidParameterException ipe) {
			m_id = -1;
		}
		
		try {
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_ENTITIES);
			if (d == null || d.length == 0) {
				m_entities = null;
			}
			else {
				m_entities = new Hashtable();
				for (int i = 0; i < d.length; i++) {
					String elemName = (String) d[i].getAttributeValue(ATTR_ELEM_NAME);
					Integer accessLevel = (Integer) d[i].getAttributeValue(ATTR_ACCESS_LEVEL);
					// Pairs with a null name or mode are dropped, since Hashtable rejects null
					// keys and values.
					if (elemName != null && accessLevel != null)
						m_entities.put(elemName, accessLevel);										
				}
			}
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException(
					"Accessible entities attribuite of access level is not defined in the data object.");
		}

		try {
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_PROCESSES);
			if (d == null || d.length == 0) {
				m_processes = null;
			}
			else {
				m_processes = new Hashtable();
				for (int i = 0; i < d.length; i++) {
					String elemName = (String) d[i].getAttributeValue(ATTR_ELEM_NAME);
					Integer accessLevel = (Integer) d[i].getAttributeValue(ATTR_ACCESS_LEVEL);
					if (elemName != null && accessLevel != null)
						m_processes.put(elemName, accessLevel);										
				}
			}
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException(
					"Accessible processes attribuite of access level is not defined in the data object.");
		}

		try {
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_SERVICES);
			if (d == null || d.length == 0) {
				m_services = null;
			}
			else {
				m_services = new Hashtable();
				for (int i = 0; i < d.length; i++) {
					String elemName = (String) d[i].getAttributeValue(ATTR_ELEM_NAME);
					Integer accessLevel = (Integer) d[i].getAttributeValue(ATTR_ACCESS_LEVEL);
					if (elemName != null && accessLevel != null)
						m_services.put(elemName, accessLevel);										
				}
			}
		}
		catch (InvalidParameterException ipe) {
		}
		
		try {
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_QUERIES);
			if (d == null || d.length == 0) {
				m_queries = null;
			}
			else {
				m_queries = new Hashtable();
				for (int i = 0; i < d.length; i++) {
					String elemName = (String) d[i].getAttributeValue(ATTR_ELEM_NAME);
					Integer accessLevel = (Integer) d[i].getAttributeValue(ATTR_ACCESS_LEVEL);
					if (elemName != null && accessLevel != null)
						m_queries.put(elemName, accessLevel);										
				}
			}
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException(
					"Accessible queries attribuite of access level is not defined in the data object.");
		}
		
		try {
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_DOCUMENTS);
			if (d == null || d.length == 0) {
				m_documents = null;
			}
			else {
				m_documents = new Hashtable();
				for (int i = 0; i < d.length; i++) {
					String elemName = (String) d[i].getAttributeValue(ATTR_ELEM_NAME);
					Integer accessLevel = (Integer) d[i].getAttributeValue(ATTR_ACCESS_LEVEL);
					if (elemName != null && accessLevel != null)
						m_documents.put(elemName, accessLevel);										
				}
			}
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException(
					"Accessible documents attribuite of access level is not defined in the data object.");
		}
		
		try {
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_ATTRIBUTES);
			// An entity whose inner array is null or empty gets no entry at all, which for
			// ordinary levels means full attribute access.
			if (d == null || d.length <= 0) {
				m_attributes = null;
			}
			else {
				m_attributes = new Hashtable();
				for (int i = 0; i < d.length; i++) {
					String key = (String) d[i].getAttributeValue(ATTR_NAME_KEY);
					DataObject[] attrDobs = (DataObject[])d[i].getAttributeValue(ATTR_ACCESS_VALUE);
					if(attrDobs != null && attrDobs.length != 0) {
						Hashtable c = new Hashtable();
						for(int j = 0; j < attrDobs.length; j++) {
							String attrName = (String)attrDobs[j].getAttributeValue(ATTR_ELEM_NAME);
							Integer aal = (Integer)attrDobs[j].getAttributeValue(ATTR_ACCESS_LEVEL);
							if(attrName != null && aal != null) 
								c.put(attrName, aal);
						}
						m_attributes.put(key, c);
					}
				}
			}
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException(
					"Accessible attributes attribuite of access level is not defined in the data object.");
		}

		try {
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_ENT_SERVICES);
			if (d == null || d.length <= 0) {
				m_entityServices = null;
			}
			else {
				m_entityServices = new Hashtable();
				for (int i = 0; i < d.length; i++) {
					String key = (String) d[i].getAttributeValue(ATTR_NAME_KEY);
					DataObject[] sDobs = (DataObject[]) d[i].getAttributeValue(ATTR_ACCESS_VALUE);
					if(sDobs != null && sDobs.length != 0) {
						Hashtable c = new Hashtable();
						for(int j = 0; j < sDobs.length; j++) {
							String service = (String)sDobs[j].getAttributeValue(ATTR_ELEM_NAME);
							Integer aal = (Integer)sDobs[j].getAttributeValue(ATTR_ACCESS_LEVEL);
							if(service != null && aal != null) 
								c.put(service, aal);
						}
						m_entityServices.put(key, c);
					}
				}
			}
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException(
					"Accessible attributes attribuite of access level is not defined in the data object.");
		}
	}

	public DOType getSDOType() {
		return s_type;
	}

	/**
	 * Writes an access_level element holding the name and id, then category and last-changed
	 * through inherited helpers, the description, and the child elements. ident is the column
	 * count passed to Utils.identLine: direct children go two columns further in, nested entries
	 * four. Entries are written in sorted name order, except object_service_acl, which follows the
	 * Hashtable's order. Every mode goes through toXMLValue, whose texts XMLParser.fromXMLValue
	 * maps back.
	 */
	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		
		buffer.append(" name=");
		buffer.append("\"");
		buffer.append(m_name);
		buffer.append("\"");
		
		buffer.append(" id=");
		buffer.append("\"");
		buffer.append(m_id);
		buffer.append("\"");
		
		addCategoryToXML(buffer);
		addLastChangedToXML(buffer);

		buffer.append("> \r\n");
		
		descriptionToXML(ident + 2, helper, buffer);
		
		// Attribute and entity-service entries are written only nested inside an object_acl. An
		// entity that has such entries but no entry in m_entities gets an object_acl without a
		// value.
		if (m_entities != null || m_attributes != null || m_entityServices != null) {
			// TreeSet merges the names from the three tables without duplicates and sorts them, so
			// an entity present in several tables gets a single object_acl.
			TreeSet keys = new TreeSet();
			if (m_entities != null)
				keys.addAll(m_entities.keySet());
			if (m_attributes != null)
				keys.addAll(m_attributes.keySet());
			if (m_entityServices != null)
				keys.addAll(m_entityServices.keySet());
			
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {				
				String entityName = (String)iter.next();
				// Example: an entity found only in m_attributes has acl null. Its object_acl is
				// written without a value, and XMLParser then adds no m_entities entry for it.
				Integer acl = m_entities == null ? null : (Integer) m_entities.get(entityName);
				Utils.identLine(ident + 2, buffer);
				buffer.append("<object_acl name=");
				buffer.append("\"");
				buffer.append(entityName);
				buffer.append("\"");

				if (acl != null) {
					buffer.append(" value=");
					buffer.append("\"");
					buffer.append(toXMLValue(acl.intValue()));
					buffer.append("\"");
				}

				buffer.append(" > \r\n");

				if (m_attributes != null) {
					Hashtable attrAcls = (Hashtable) m_attributes
							.get(entityName);
					if (attrAcls != null) {
						// Attribute names are sorted so the output order does not depend on
						// hashing.
						Vector keys1 = new Vector(attrAcls.keySet());
						Collections.sort(keys1);
						Iterator it = keys1.iterator();
						while (it.hasNext()) {
							String attrName = (String)it.next();
							int attrAcl = ((Integer) attrAcls.get(attrName)).intValue();
							Utils.identLine(ident + 4, buffer);
							buffer.append("<attribute_acl name=");
							buffer.append("\"");
							buffer.append(attrName);
							buffer.append("\"");

							buffer.append(" value=");
							buffer.append("\"");
							buffer.append(toXMLValue(attrAcl));
							buffer.append("\"");

							buffer.append(" /> \r\n");
						}
					}
				}

				if (m_entityServices != null) {
					Hashtable servAcls = (Hashtable) m_entityServices.get(entityName);
					if (servAcls != null) {
						Vector serviceKeys = new Vector(servAcls.keySet());
						Iterator it = serviceKeys.iterator();
						while (it.hasNext()) {
							String serviceName = (String)it.next();
							int servAcl = ((Integer) servAcls.get(serviceName)).intValue();
							Utils.identLine(ident + 4, buffer);
							buffer.append("<object_service_acl name=");
							buffer.append("\"");
							buffer.append(serviceName);
							buffer.append("\"");

							buffer.append(" value=");
							buffer.append("\"");
							buffer.append(toXMLValue(servAcl));
							buffer.append("\"");

							buffer.append(" /> \r\n");
						}
					}
				}
				Utils.identLine(ident + 2, buffer);
				buffer.append("</object_acl> \r\n");
			}
		}
		
		// Process, query, document and service entries sit directly under access_level, each group
		// sorted by name and each entry always carrying a value.
		if (m_processes != null) {
			Vector keys = new Vector(m_processes.keySet());
			Collections.sort(keys);
			
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				String procName = (String)iter.next();
				int acl = ((Integer) m_processes.get(procName)).intValue();
				Utils.identLine(ident + 2, buffer);
				
				buffer.append("<process_acl name=");
				buffer.append("\"");
				buffer.append(procName);
				buffer.append("\"");

				buffer.append(" value=");
				buffer.append("\"");
				buffer.append(toXMLValue(acl));
				buffer.append("\" ");
				
				buffer.append("/> \r\n");
			}
		}
		
		if (m_queries != null) {
			Vector keys = new Vector(m_queries.keySet());
			Collections.sort(keys);
			
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				String queryName = (String)iter.next();
				int acl = ((Integer) m_queries.get(queryName)).intValue();
				Utils.identLine(ident + 2, buffer);
				
				buffer.append("<query_acl name=");
				buffer.append("\"");
				buffer.append(queryName);
				buffer.append("\"");

				buffer.append(" value=");
				buffer.append("\"");
				buffer.append(toXMLValue(acl));
				buffer.append("\" ");
				
				buffer.append("/> \r\n");
			}
		}
		
		if (m_documents != null) {
			Vector keys = new Vector(m_documents.keySet());
			Collections.sort(keys);
			
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				String docName = (String)iter.next();
				int acl = ((Integer) m_documents.get(docName)).intValue();
				Utils.identLine(ident + 2, buffer);
				
				buffer.append("<document_acl name=");
				buffer.append("\"");
				buffer.append(docName);
				buffer.append("\"");

				buffer.append(" value=");
				buffer.append("\"");
				buffer.append(toXMLValue(acl));
				buffer.append("\" ");
				
				buffer.append("/> \r\n");
			}
		}
		
		if (m_services != null) {
			Vector keys = new Vector(m_services.keySet());
			Collections.sort(keys);
			
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				String serviceName = (String)iter.next();
				int acl = ((Integer) m_services.get(serviceName)).intValue();
				Utils.identLine(ident + 2, buffer);
				
				buffer.append("<service_acl name=");
				buffer.append("\"");
				buffer.append(serviceName);
				buffer.append("\"");

				buffer.append(" value=");
				buffer.append("\"");
				buffer.append(toXMLValue(acl));
				buffer.append("\" ");
				
				buffer.append("/> \r\n");
			}
		}
		Utils.identLine(ident, buffer);		
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
				
		return buffer.toString();
	}
	
	
	/**
	 * SAX handler that fills a new AccessLevel from one access_level element. startElement reads
	 * the element's own attributes, startChild dispatches on child tag names compared ignoring
	 * case, and endElement closes an object_acl. m_curEntity carries the enclosing entity name
	 * between these callbacks so that nested entries attach to it.
	 */
	public static class XMLParser extends AbstractXMLParser {

		public static final String ELEMENT_TAG = "access_level";
		
		/**
		 * The level being filled; it is the parser's result.
		 */
		public AccessLevel m_acl;
		/**
		 * Name of the object_acl being read, or null outside one. attribute_acl and
		 * object_service_acl entries met while it is null are ignored.
		 */
		private transient String m_curEntity;

		public XMLParser() {
			m_acl = new AccessLevel();
		}
		
		/**
		 * A missing name raises SAXException. The id is parsed with Integer.parseInt, and a
		 * last_changed that fails to parse is ignored, leaving m_lastChanged unset.
		 */
		public int startElement(Attributes attrs) throws SAXException {
			m_acl.m_name = attrs.getValue("name");
			if(m_acl.m_name == null) {
				throw new SAXException("Name of access level not specified");
			}
			m_acl.m_id = Integer.parseInt(attrs.getValue("id"));
			m_acl.m_category = attrs.getValue("category");
			
			String s = attrs.getValue("last_changed");
			if(s != null) {
				try {
					m_acl.m_lastChanged = DateTimeHolder.parseDateTime(s);
				}
				catch(Exception e) {					
				}
			}
			return IXMLParser.CONTINUE_REQUEST;
		}

		protected String getEndElement() {
			return ELEMENT_TAG;
		}

		/**
		 * Stores the text gathered for element_description as the description. supportsCharBuffer
		 * limits gathering to that tag.
		 */
		protected void handleCharBuffer(String qName) {
			if(qName.equalsIgnoreCase("element_description")) {
				m_acl.m_description = m_charBuffer.toString();
			}
		}

		protected boolean supportsCharBuffer(String qName) {
			return qName.equalsIgnoreCase("element_description");
		}

		/**
		 * Each recognised tag creates its table on first use and stores the mode under the name
		 * attribute, so a repeated name replaces the earlier mode.
		 */
		public int startChild(String qName, Attributes attrs) throws SAXException {
			if (qName.equalsIgnoreCase("object_acl")) {
				String entityName = attrs.getValue("name");				
				// An object_acl without a value only holds attribute and service entries.
				if (attrs.getValue("value") != null) {
					int acl = fromXMLValue(attrs.getValue("value"));
					if (m_acl.m_entities == null)
						m_acl.m_entities = new Hashtable();
					m_acl.m_entities.put(entityName, new Integer(acl));
				}
				m_curEntity = entityName;
				return IXMLParser.CONTINUE_REQUEST;
			}
			else if (qName.equalsIgnoreCase("attribute_acl")) {
				if (m_curEntity != null) {
					String attrName = attrs.getValue("name");
					int acl = fromXMLValue(attrs.getValue("value"));
					if (m_acl.m_attributes == null)
						m_acl.m_attributes = new Hashtable();
					Hashtable attrAcls = (Hashtable) m_acl.m_attributes
							.get(m_curEntity);
					if (attrAcls == null)
						attrAcls = new Hashtable();
					attrAcls.put(attrName, new Integer(acl));
					// Puts the inner table back on every entry so that a table created just above
					// gets attached; putting an existing one again changes nothing.
					m_acl.m_attributes.put(m_curEntity, attrAcls);
				}
				return IXMLParser.CONTINUE_REQUEST;
			}
			else if (qName.equalsIgnoreCase("object_service_acl")) {
				if (m_curEntity != null) {
					String name = attrs.getValue("name");
					int acl = fromXMLValue(attrs.getValue("value"));					
					if (m_acl.m_entityServices == null)
						m_acl.m_entityServices = new Hashtable();
					Hashtable sAcls = (Hashtable) m_acl.m_entityServices.get(m_curEntity);
					if (sAcls == null)
						sAcls = new Hashtable();
					sAcls.put(name, new Integer(acl));
					m_acl.m_entityServices.put(m_curEntity, sAcls);
				}
				return IXMLParser.CONTINUE_REQUEST;
			}
			else if (qName.equalsIgnoreCase("process_acl")) {
				String procName = attrs.getValue("name");
				int acl = fromXMLValue(attrs.getValue("value"));
				if (m_acl.m_processes == null)
					m_acl.m_processes = new Hashtable();
				m_acl.m_processes.put(procName, new Integer(acl));
				return IXMLParser.CONTINUE_REQUEST;
			}
			else if (qName.equalsIgnoreCase("query_acl")) {
				String queryName = attrs.getValue("name");
				int acl = fromXMLValue(attrs.getValue("value"));
				if (m_acl.m_queries == null)
					m_acl.m_queries = new Hashtable();
				m_acl.m_queries.put(queryName, new Integer(acl));
				return IXMLParser.CONTINUE_REQUEST;
			}			
			else if (qName.equalsIgnoreCase("document_acl")) {
				String docName = attrs.getValue("name");
				int acl = fromXMLValue(attrs.getValue("value"));
				if (m_acl.m_documents == null)
					m_acl.m_documents = new Hashtable();
				m_acl.m_documents.put(docName, new Integer(acl));
				return IXMLParser.CONTINUE_REQUEST;
			}	
			else if (qName.equalsIgnoreCase("service_acl")) {
				String serviceName = attrs.getValue("name");
				int acl = fromXMLValue(attrs.getValue("value"));
				if (m_acl.m_services == null)
					m_acl.m_services = new Hashtable();
				m_acl.m_services.put(serviceName, new Integer(acl));
				return IXMLParser.CONTINUE_REQUEST;
			}	
			// Tags not handled above go to the base parser.
			return super.startChild(qName, attrs);
		}
		
		/**
		 * Case-insensitive inverse of toXMLValue. Any other text, "full" included, gives
		 * FULL_ACCESS; for example "READ_ONLY" gives 1 and "anything" gives 0.
		 */
		private int fromXMLValue(String value) {
			if(value.equalsIgnoreCase("logged_in_full"))
				return LOGGED_IN_USER_FULL_ACCESS;
			if(value.equalsIgnoreCase("logged_in_modify"))
				return LOGGED_IN_USER_MODIFY_ONLY;
			if(value.equalsIgnoreCase("logged_in_read_only"))
				return LOGGED_IN_USER_READ;
			if(value.equalsIgnoreCase("not_visible"))
				return NOT_VISIBLE;			
			if(value.equalsIgnoreCase("read_only"))
				return READ_ONLY;
			return FULL_ACCESS;
		}

		/**
		 * Clearing m_curEntity keeps later attribute_acl entries from attaching to an entity whose
		 * element has closed.
		 */
		public int endElement(String qName) throws SAXException {
			if(qName.equalsIgnoreCase("object_acl")) {
				m_curEntity = null;
				return IXMLParser.CONTINUE_REQUEST;
			}
			return super.endElement(qName);
		}
		
	}

	/**
	 * Maps a mode to the value text that XMLParser.fromXMLValue reads back. Any number outside the
	 * six modes gives an empty string.
	 */
	private static String toXMLValue(int acl) {
		String value = "";
		if (acl == FULL_ACCESS) {
			value = "full";
		}		
		else if(acl == LOGGED_IN_USER_FULL_ACCESS) {
			value = "logged_in_full"; 
		}
		else if(acl == LOGGED_IN_USER_MODIFY_ONLY) {
			value = "logged_in_modify"; 
		}
		else if(acl == LOGGED_IN_USER_READ) {
			value = "logged_in_read_only";
		}
		else if(acl == NOT_VISIBLE) {
			value = "not_visible";
		}			
		else if (acl == READ_ONLY) {
			value = "read_only";
		}
		return value;
	}
	
	/**
	 * Builds the three static types. s_elemAccessType is filled first because the other two use it
	 * as an attribute type. The declared names must match those used by asDataObject and
	 * initialiseFromDataObject. An exception stops the declarations and is not passed on, leaving
	 * the types as far as they got.
	 */
	private void initType() {
		s_type = new SDOType("AccessLevelType");
		s_keyValType = new SDOType("AccessLevelKeyValue");
		s_elemAccessType = new SDOType("ElemAccessLevel");
		try {
			s_elemAccessType.addAttribute(ATTR_ELEM_NAME, SDOType.STRING);
			s_elemAccessType.addAttribute(ATTR_ACCESS_LEVEL, SDOType.INT32);

			s_keyValType.addAttribute(ATTR_NAME_KEY, SDOType.STRING);
			s_keyValType.addAttribute(ATTR_ACCESS_VALUE, s_elemAccessType);

			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			
			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_CATEGORY, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_ENTITIES, s_elemAccessType);
			s_type.addAttribute(ATTR_PROCESSES, s_elemAccessType);
			s_type.addAttribute(ATTR_QUERIES, s_elemAccessType);
			s_type.addAttribute(ATTR_DOCUMENTS, s_elemAccessType);
			
			s_type.addAttribute(ATTR_ATTRIBUTES, s_keyValType);
			s_type.addAttribute(ATTR_ENT_SERVICES, s_keyValType);
			
			s_type.addAttribute(ATTR_SERVICES, s_elemAccessType);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
		}
		catch (Exception e) {
		}
	}

}

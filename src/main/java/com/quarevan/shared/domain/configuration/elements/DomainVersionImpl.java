/*
 * Holds one version of a business space's configuration. It keeps a table of named element
 * containers (entities, rules, queries, presentations and more), version numbers, state, mail,
 * login and push settings, feature flags and an index from entity name to cross-reference rules.
 * Elements are changed through putElement, setElement, removeElement and replaceElement. These
 * route the first key part to a container and keep the cross-reference index in step through
 * checkElementAdded and checkElementRemoved. Every change is reported through setUpdateInfo, whose
 * override also sets the dirty flag. A version loads from a DataObject or from XML, and both paths
 * end in importFinished, which adds reserved entities and runs the matching version resolvers.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.DatabaseScript;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.data.IncomingEmailInfo;
import com.quarevan.shared.data.LoginInfo;
import com.quarevan.shared.data.OAuthOptions;
import com.quarevan.shared.data.ProductBanner;
import com.quarevan.shared.data.PushNotificationInfo;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.filing.IDomainVersionResolver;
import com.quarevan.shared.domain.configuration.filing.Version11Resolver;
import com.quarevan.shared.domain.configuration.filing.Version14Resolver;
import com.quarevan.shared.domain.configuration.filing.Version15Resolver;
import com.quarevan.shared.domain.configuration.filing.Version17Resolver;
import com.quarevan.shared.domain.configuration.filing.Version18Resolver;
import com.quarevan.shared.domain.configuration.filing.Version19Resolver;
import com.quarevan.shared.domain.configuration.filing.Version20Resolver;
import com.quarevan.shared.domain.configuration.filing.Version21Resolver;
import com.quarevan.shared.domain.configuration.filing.Version22Resolver;
import com.quarevan.shared.domain.configuration.filing.Version23Resolver;
import com.quarevan.shared.domain.configuration.filing.Version24Resolver;
import com.quarevan.shared.domain.configuration.filing.Version25Resolver;
import com.quarevan.shared.domain.configuration.filing.Version26Resolver;
import com.quarevan.shared.domain.configuration.filing.Version28Resolver;
import com.quarevan.shared.domain.configuration.filing.Version29Resolver;
import com.quarevan.shared.domain.configuration.filing.Version31Resolver;
import com.quarevan.shared.domain.configuration.filing.Version32Resolver;
import com.quarevan.shared.domain.configuration.filing.Version33Resolver;
import com.quarevan.shared.domain.configuration.filing.Version34Resolver;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.shared.xml.XMLHelperImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Also serves as an IServiceParameter: asDataObject stores the class name under IServParam_FQN,
 * the same attribute readContainers uses to rebuild containers reflectively.
 */
public class DomainVersionImpl extends AbstractConfigurationElement implements IDomainVersion
	, IServiceParameter
{
	/**
	 * Levels kept by setNatureOfChanges, which keeps the higher value, so their numeric order
	 * matters: CANNOT_TEST (-1) is the starting value and REDEPLOY_VERSION (3) the strongest.
	 */
	public final static int CANNOT_TEST = -1;
	public final static int NO_CHANGES = 0;
	public final static int CONTINUE_TESTING = 1;
	public final static int REFRESH_BROWSER = 2;
	public final static int REDEPLOY_VERSION = 3;
	
	/**
	 * Attribute names in the stored DataObject. initType declares them, asDataObject writes them
	 * and initialiseFromDataObject reads them, so renaming one changes the stored format and
	 * existing data would no longer be found under it.
	 */
	private static final String ATTR_VERSION_MAJOR			= "MajorVersion";
	private static final String ATTR_VERSION_MINOR			= "MinorVersion";
	private static final String ATTR_VERSION_DESCR			= "VersionComments";
	private static final String ATTR_DOMAIN_ID				= "DomainId";
	private static final String ATTR_DOMAIN_NAME			= "DomainName";
	private static final String ATTR_STATE					= "State";
	private static final String ATTR_EMAIL_INFO				= "MailInfo";
	private static final String ATTR_LOGIN_INFO				= "LINF";
    private static final String ATTR_PUSH_NOTIF_INFO			= "PNINF";
	private static final String ATTR_IMPORT_VERSION			= "BVersion";
	private static final String ATTR_ELEMENT_CONTAINERS		= "Containers";
	private static final String ATTR_PVERSION_MAJOR			= "PMajorVersion";
	private static final String ATTR_PVERSION_MINOR			= "PMinorVersion";
	private static final String ATTR_CROSS_REF_RULES		= "CRRules";
	private static final String ATTR_CR_KEY					= "CRKey";
	private static final String ATTR_CR_VALUE				= "CRValue";
	private static final String ATTR_PASSWORD				= "Pswd";
	private static final String ATTR_USER_PREFS_SUPPORT		= "UPS";
	private static final String ATTR_TIMEOUT_PAGE			= "TP";
	private static final String ATTR_LAST_MODIFIED			= "LM";
	
	private static final String ATTR_HAS_SCHEDULER			= "SCH";
	private static final String ATTR_HAS_GANTT				= "GNT";
	
	private static final String ATTR_OAUTH_OPTIONS			= "OAO";
	private static final String ATTR_OAUTH_KEY				= "OAK";
	private static final String ATTR_OAUTH_VALUE			= "OAV";
	private static final String ATTR_DATABASE_SCRIPTS		= "DBS";
	private static final String ATTR_HAS_LIGHTBOX			= "LB";
	private static final String ATTR_HAS_TREES				= "HT";
	private static final String ATTR_HAS_TOURS				= "HTR";
	private static final String ATTR_HAS_SIGNATURE			= "HSG";
	private static final String ATTR_HAS_CALENDAR			= "HSCL";
	private static final String ATTR_HAS_CHARTS				= "HSCH";
	private static final String ATTR_HAS_GAUGES				= "HSGG";
	private static final String ATTR_HAS_RESIZE				= "HSRZ";
	private static final String ATTR_HAS_MOBILE				= "HSOFFL";
	private static final String ATTR_HAS_CUSTOM_QUERIES		= "HSCQ";
	private static final String ATTR_HAS_MOB_CUSTOM_QUERIES	= "HSMCQ";
	private static final String ATTR_HAS_SPREADSHEETS		= "HSES";
	private static final String ATTR_HAS_OFFICE_ONLINE		= "HSOO";
	private static final String ATTR_HAS_CUSTOM_FORMS		= "HSCF";
	private static final String ATTR_HAS_KANBAN				= "HSKAN";
	
	private static final String ATTR_DB_ENCR_KEY			= "DBKEY";
	
	/**
	 * Schemas built once by initType on first construction; s_crType describes one entity-to-rules
	 * entry and s_oauthEntry one OAuth type-to-options entry, and both are nested inside s_type.
	 */
	private static SDOType 		s_type = null;
	private static SDOType		s_crType = null;
	private static SDOType		s_oauthEntry = null;
	
	// 0 - current, 1 - new, 2 - obsolete, 3 - under test
	private int						m_state;	
	/**
	 * Written to the data object and XML; initialiseFromDataObject rejects data without it.
	 */
	private int						m_domainId;
	private String					m_domainName;
	/**
	 * Version text of the source version; importConfiguration sets it from that source's version
	 * info, and toXML writes it only when set.
	 */
	private String					m_importVersion;
	/**
	 * This version's own major and minor numbers. initialiseFromDataObject requires them, and
	 * asDataObject reads them without a null check.
	 */
	private VersionInfo				m_versionInfo;
	/**
	 * Product format version the data was written with. It selects the resolvers in resolveVersion
	 * and the Guest access level rule in importFinished, and is replaced after a successful
	 * resolve.
	 */
	private VersionInfo				m_productVersionInfo;
	private String					m_password;
	private String 					m_timeoutPage;
    private String                  m_dbEncryptionKey;
	
	/**
	 * Rebuilt by rebuildCrossReferenceRules, added to by checkElementAdded and trimmed by
	 * removeCrossReferenceRule; checkInternalIntegrity checks it against the stored rule
	 * collections.
	 */
	private Hashtable				m_crossRefRules; 	// element class Map<String,HashSet<Rule.CrossReferenceRule>>
	private IncomingEmailInfo		m_emailInfo;
	private LoginInfo				m_loginInfo;
    private PushNotificationInfo 	m_pushNotifInfo;
	/**
	 * DatabaseScript entries; null rather than empty when none were loaded or set.
	 */
	private Vector					m_databaseScripts;
	/**
	 * Keyed by Integer OAuth type. It stays null until an option is set or loaded, which is why
	 * getOauthOptions checks for null first.
	 */
	private Hashtable				m_oauthOptions;
	
	/**
	 * Set by setUpdateInfo for any MODIFY and cleared by setState, clearDirtyFlag and notifySaved;
	 * hasChanged reports it.
	 */
	private boolean					m_isDirty;
	
	/**
	 * Feature flags filled by recalculateContentsInfo and persisted in both the data object and
	 * XML; the accessors below only read them.
	 */
	private boolean					m_userPrefsSupport;
	private boolean					m_hasLightbox;
	private boolean					m_hasTrees;
	private boolean					m_hasTours;
	private boolean					m_hasGantt;
	private boolean					m_hasSignature;
	private boolean					m_hasCalendar;
	private boolean					m_hasCharts;
	private boolean					m_hasGauges;
	private boolean					m_hasResize;
	private boolean					m_hasMobile;
	private boolean					m_hasCustomQueries;
	private boolean					m_hasMobileCustomQueries;
	private boolean					m_hasEmbeddedSpreasheets;
	private boolean					m_hasOfficeOnline;
	private boolean					m_hasCustomForms;
	private boolean					m_hasKanban;

	/**
	 * Maps a container name to its IElementContainer; the first part of every ElementKey selects
	 * an entry here.
	 */
	private Hashtable				m_elementContainers;

	/**
	 * Shared by all instances and filled once by the static block; resolveVersion walks it in
	 * insertion order.
	 */
	private static transient Vector m_resolvers;
	
	/**
	 * Transient, so it is written neither to the data object nor to XML, and each loaded or copied
	 * instance starts at CANNOT_TEST.
	 */
	private transient int			m_changes = CANNOT_TEST;
	private transient Calendar		m_lastChangeTime;

	/**
	 * True only while addBusinessRuleFromUDP runs, which makes checkElementAdded skip indexing
	 * cross-reference rules.
	 */
	private transient boolean		m_blockCrossReferenceRules;
	
	static {
		// The order of these adds is the order in which applicable resolvers run, so each later
		// resolver sees the result of the earlier ones.
		m_resolvers = new Vector();
		m_resolvers.add(new Version11Resolver());
        m_resolvers.add(new Version14Resolver());
        m_resolvers.add(new Version15Resolver());
        m_resolvers.add(new Version17Resolver());
        m_resolvers.add(new Version18Resolver());
        m_resolvers.add(new Version19Resolver());    
        m_resolvers.add(new Version20Resolver());        
        m_resolvers.add(new Version21Resolver());
        m_resolvers.add(new Version22Resolver());
        m_resolvers.add(new Version23Resolver());
        m_resolvers.add(new Version24Resolver());
        m_resolvers.add(new Version25Resolver());
        m_resolvers.add(new Version26Resolver());
        m_resolvers.add(new Version28Resolver());
        m_resolvers.add(new Version29Resolver());
        m_resolvers.add(new Version31Resolver());
        m_resolvers.add(new Version32Resolver());
        m_resolvers.add(new Version33Resolver());
        m_resolvers.add(new Version34Resolver());
	}

	/**
	 * Builds a fresh version in STATE_NEW with domain id 0, default containers, and admin and
	 * guest access levels with their presentations. m_versionInfo is left for setVersionInfo to
	 * supply.
	 */
	public DomainVersionImpl(String productVersionStr, String baseVersion, String domainName) {
		if (s_type == null) {
			initType();
		}
		m_domainName = domainName;
		m_productVersionInfo = new VersionInfo();
		// The product version comes from text parsed by VersionInfo.fromString.
		m_productVersionInfo.fromString(productVersionStr);
		m_crossRefRules = new Hashtable();
		// true installs the default access levels and presentations; the presentations are built
		// with m_domainName, so the name must be assigned before this call.
		loadElementContainers(true);
		m_state = IDomainVersion.STATE_NEW;
		m_domainId = 0;
	}

	/**
	 * Empty instance for loading. The containers table stays null until initialiseFromDataObject
	 * or fromXML runs, so the typed getters cannot be used before then.
	 */
	public DomainVersionImpl() {
		if (s_type == null) {
			initType();
		}
	}
	public DOType getSDOType() {
		return s_type;
	}
	/**
	 * Copies by round-tripping through asDataObject and initialiseFromDataObject, so only state
	 * held in the data object carries over. Transient fields such as m_changes start fresh, and
	 * importFinished and the resolvers run again on the copy.
	 */
	public IConfigurationElement deepCopy() {
    	DataObject dob = asDataObject();
    	DomainVersionImpl copy = new DomainVersionImpl();
    	try {
    		copy.initialiseFromDataObject(dob);
    	}
    	catch (DataObjectException ex) {
    		
    	}
    	return copy;
	}

    /**
     * Replaces this version's contents with another's while keeping its own domain id, name, state
     * and version info. DELETE is reported recursively first for the old tree, then INSERT
     * recursively for the adopted one, then MODIFY on this element and every ancestor.
     */
    public void importConfiguration(IDomainVersion a) {
    	setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, null), true);
    	
    	// Only DomainVersionImpl is accepted; another implementation of IDomainVersion causes a
    	// ClassCastException here.
    	DomainVersionImpl another = (DomainVersionImpl)a;
    	
    	// replace description only if given
    	String descr = another.getDescription();
    	if (descr != null && descr.length() > 0) {
    		setDescription(descr);
    	}
    	// These fields and the containers table are assigned by reference, so afterwards both
    	// versions point at the same objects.
    	m_crossRefRules = another.m_crossRefRules;
    	m_password = another.m_password;
    	m_timeoutPage = another.m_timeoutPage;
        m_oauthOptions = another.m_oauthOptions;
        m_databaseScripts = another.m_databaseScripts;
    	m_lastChanged = another.m_lastChanged;
        m_dbEncryptionKey = another.m_dbEncryptionKey;
    	
    	// The table being cleared is the old one; the next line then points the field at the
    	// source's table.
    	m_elementContainers.clear();
    	m_elementContainers = another.m_elementContainers;
		// Records the source's version number text as the import version.
		m_importVersion = another.getVersionInfo().toString();
		
    	// If the source has no mail info, this version keeps its own; the login and push blocks
    	// below follow the same rule.
    	if (another.m_emailInfo != null) {
    		// With dynamic settings, none of the fixed mail fields are copied and only a bare info
    		// built from null is kept.
    		if (another.m_emailInfo.useDynamicSettings()) {
    			m_emailInfo = new IncomingEmailInfo(null);
    		}
    		else {
    			// Otherwise a new info object is built from each of the source's fields, so the
    			// two versions do not share one mail info instance.
    			m_emailInfo = new IncomingEmailInfo(another.m_emailInfo.getMailHost(),
    					another.m_emailInfo.getUserName(),
    					another.m_emailInfo.getPassword(),
    					another.m_emailInfo.getProtocol(),
    					another.m_emailInfo.getPort(),
    					another.m_emailInfo.getCheckInterval(),
                        another.m_emailInfo.supportsSSL(),
                        another.m_emailInfo.supportsTLS(),
                        another.m_emailInfo.deleteFromServer());
    		}
    	}
    	if (another.m_loginInfo != null) {
    		m_loginInfo = another.m_loginInfo.deepCopy();
    	}
        
        if (another.m_pushNotifInfo != null) {
            m_pushNotifInfo = another.m_pushNotifInfo.deepCopy();
        }
                    		
		// Every adopted container is re-parented to this version, and those implementing
		// IDomainVersionContainer are told about the import.
		if (m_elementContainers != null) {
			Iterator iter = m_elementContainers.values().iterator();
			while (iter.hasNext()) {
				IConfigurationElement container = (IConfigurationElement)iter.next();
				container.setParent(this);
				if (container instanceof IDomainVersionContainer) {
					((IDomainVersionContainer)container).notifyImported();
				}
			}
		}
		
		// INSERT recursively announces the adopted tree; the MODIFY calls also set m_isDirty
		// through the setUpdateInfo override.
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, null), true);
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		IConfigurationElement parent = getParent();
		// Walks up the parent chain so every ancestor is reported as modified too.
		while (parent != null) {
			parent.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
			parent = parent.getParent();
		}
    }
    
	public VersionInfo getVersionInfo() {
		return m_versionInfo;
	}
	
	/**
	 * Each setter reports MODIFY, which marks the version dirty through the setUpdateInfo
	 * override.
	 */
	public void setVersionInfo(VersionInfo vi) {
		m_versionInfo = vi;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
	
	public String getPassword() {
		return m_password;
	}
	
	public void setPassword(String password) {
		m_password = password;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
	
    /**
     * Only its presence is written to XML, as the db_encryption flag, and that flag makes fromXML
     * refuse the document.
     */
    public String getDatabaseEncryptionKey() {
		return m_dbEncryptionKey;
	}
	
	public void setDatabaseEncryptionKey(String key) {
		m_dbEncryptionKey = key;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
    
	public java.lang.String getModelControllerClassName() {
		return null;
	}

	public VersionInfo getProductVersionInfo() {
		return m_productVersionInfo;
	}
	
	/**
	 * return the domain id
	 */
	public int getDomainId() {
		return m_domainId;
	}

	public void setDomainId(int id) {
		m_domainId = id;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
	
	/**
	 * MODIFY fires only when the text actually changes; String.valueOf lets a null on either side
	 * be compared without a NullPointerException.
	 */
	public void setDescription(String descr) {
		String oldDescr = m_description;
		super.setDescription(descr);
		if (!String.valueOf(oldDescr).equals(String.valueOf(m_description))) {
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		}
	}
	/**
	 * return the domain name
	 */
	public String getDomainName() {
		return m_domainName;
	}

	public void setDomainName(String name) {
		m_domainName = name;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
	
	/**
	 * return the state
	 */
	public int getState() {
		return m_state;
	}

	/**
	 * The MODIFY event sets m_isDirty and the flag is cleared right after, so a state change by
	 * itself never leaves hasChanged reporting true.
	 */
	public void setState(int state) {
		m_state = state;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		m_isDirty = false;
	}

	public IncomingEmailInfo getIncomingEmailInfo() {
		return m_emailInfo;
	}

	public void setIncomingEmailInfo(IncomingEmailInfo info) {
		m_emailInfo = info;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
	
	public LoginInfo getLoginInfo() {
		return m_loginInfo;
	}
	public void setLoginInfo(LoginInfo info) {
		m_loginInfo = info;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
    
    public PushNotificationInfo getPushNotificationsInfo(){
        return m_pushNotifInfo;
    }
    
    public void setPushNotificationsInfo(PushNotificationInfo info){
        m_pushNotifInfo = info;
        setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
    }
    
    /**
     * Returns null both when no options exist at all and when none are stored for this type.
     */
    public OAuthOptions getOauthOptions(int oauthType) {
    	if (m_oauthOptions == null) {
    		return null;
    	}
    	// Integer keys compare by value, so a new Integer finds entries stored with autoboxed ints
    	// by the XML parser.
    	return (OAuthOptions) m_oauthOptions.get(new Integer(oauthType));
    }
    
    /**
     * Creates the table on first use; a second call with the same type replaces the earlier
     * options.
     */
    public void setOAuthOptions(OAuthOptions options, int oauthType) {
    	if (m_oauthOptions == null) {
    		m_oauthOptions = new Hashtable();
    	}
    	m_oauthOptions.put(new Integer(oauthType), options);
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
    }
    
    /**
     * Returns the stored table or null; changes made through it report no MODIFY.
     */
    public Hashtable getAllOauthOptions() {
    	return m_oauthOptions;
    }
    
    public Vector getDatabaseScripts() {
    	return m_databaseScripts;
    }
    
    public void setDatabaseScripts(Vector scripts) {
    	m_databaseScripts = scripts;
    	setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
    }
    
    public boolean supportsUserPreferences() {
    	return m_userPrefsSupport;
    }
    
    public boolean hasGantt() {
    	return m_hasGantt;
    }
    
    public boolean hasSignature() {
    	return m_hasSignature;
    }
    
    public boolean hasLightbox() {
    	return m_hasLightbox;
    }
    
    public boolean hasTrees() {
    	return m_hasTrees;
    }
    
    public boolean hasTours() {
    	return m_hasTours;
    }

    public boolean hasCalendar() {
    	return m_hasCalendar;
    }
    
    public boolean hasCharts() {
    	return m_hasCharts;
    }
    
    public boolean hasEmbeddedSpreadsheets() {
    	return m_hasEmbeddedSpreasheets;
    }

    public boolean hasOfficeOnlineSupport() {
    	return m_hasOfficeOnline;
    }

    public boolean hasCustomQueries() {
    	return m_hasCustomQueries;
    }

    public boolean hasCustomForms() {
    	return m_hasCustomForms;
    }
    
    public boolean hasKanban() {
    	return m_hasKanban;
    }

    public boolean hasMobileCustomQueries() {
    	return m_hasMobileCustomQueries;
    }

    public boolean hasGauges() {
    	return m_hasGauges;
    }

    public boolean hasResize() {
    	return m_hasResize;
    }

    public boolean hasMobile() {
    	return m_hasMobile;
    }

    public String getImportVersion() {
    	return m_importVersion;
    }
    
    /**
     * Unlike the other setters, this one reports no MODIFY and leaves the dirty flag alone.
     */
    public void setImportVersion(String importVersion) {
    	m_importVersion = importVersion;
    }
	
	public boolean hasChanged() {
		return m_isDirty;
	}
	
	public void clearDirtyFlag() {
		m_isDirty = false;
	}
    
	/**
	 * When unsaved changes exist, one more MODIFY is sent, which sets the flag again, and the flag
	 * is then cleared; a clean version sends nothing.
	 */
	public void notifySaved() {
		if (m_isDirty) {
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		}
		m_isDirty = false;
	}
	
	/**
	 * Every path that reports MODIFY passes through here, which is what makes m_isDirty track
	 * changes; INSERT and DELETE leave it unchanged.
	 */
	public void setUpdateInfo(ElementUpdateInfo info, boolean recursive) {
		super.setUpdateInfo(info, recursive);
		if (info != null && info.getUpdateType() == ElementUpdateInfo.MODIFY) {
			m_isDirty = true;
		}
	}
	
	/**
	 * Looks in the unfiltered table, so reserved entities hidden by getEntityDefinitions are still
	 * found by name.
	 */
	public IEntityDefinition getEntityDefinition(String entityName) {
		return (IEntityDefinition)getAllEntityDefinitions().get(entityName);
	}

	/**
	 * Returns a new Hashtable built from the entity table with the reserved system entities
	 * removed, so removing from the result does not touch the container; getAllEntityDefinitions
	 * returns the container's table unfiltered.
	 */
	public Map getEntityDefinitions() {
		Hashtable ht = new Hashtable(getTable("Entities"));
		// remove reserved entities
		ht.remove("BAS_UserDefinedDocument");
		ht.remove("BAS_UserDefinedQuery");
		ht.remove("BAS_UserDefinedChoices");
        ht.remove("BAS_UDP");
        ht.remove("BAS_UDPE");
        ht.remove("BAS_UDET");
        ht.remove("BAS_UDCE");
        ht.remove("BAS_UDIT");
        ht.remove("BAS_UDIE");
        ht.remove("BAS_User_Prefs");
        ht.remove("ApptRecurr");
		return ht;
	}

	public Map getAllEntityDefinitions() {
		return getTable("Entities");
	}

	/**
	 * Stores the entity under the key Entities plus its name with a generated id; putElement then
	 * reports MODIFY.
	 */
	public void addEntityDefinition(IEntityDefinition def) throws DomainException {
		try {
			putElement(new ElementKey(new Object [] {"Entities", def.getName()}), def, true);
		}
		catch (ResourceUnavailableException e) {
		}
	}

	// used by the XML parser to add entities without generating ids
	void addEntityDefinition2(IEntityDefinition def, boolean generateId) throws DomainException {
		// generateId false keeps the ids read from XML; handleEndElement later sets the entity
		// container's m_maxId from the loaded entities.
		try {
			putElement(new ElementKey(new Object [] {"Entities", def.getName()}), def, generateId);
		}
		catch (Exception e) {
		}
	}

	/**
	 * true only when the container held the name; an unknown name or container gives false.
	 */
	public boolean removeEntityDefinition(String entityName) {
		try {
			if (removeElement(new ElementKey(new Object [] {"Entities", entityName})) != null) {
				return true;
			}
			return false;
		}
		catch (ResourceUnavailableException e) {
			return false;
		}
	}

	/**
	 * Like the other typed getters, this goes through getTable, so the named container must exist.
	 */
	public Map getNotifications() {
		return getTable("Notifications");
	}

	public INotificationDefinition getNotificationDefinition(String name) {
		return (INotificationDefinition)getNotifications().get(name);
	}

	/**
	 * Same pattern as entities: the key is the container name plus the element name, and the id is
	 * generated.
	 */
	public void addNotificationDefinition(INotificationDefinition def) throws DomainException {
		try {
			putElement(new ElementKey(new Object [] {"Notifications", def.getName()}), def, true);
		}
		catch (ResourceUnavailableException e) {
		}
	}

	public boolean removeNotificationDefinition(String notifName) {
		try {
			if (removeElement(new ElementKey(new Object [] {"Notifications", notifName})) != null) {
				return true;
			}
			return false;
		}
		catch (ResourceUnavailableException e) {
			return false;
		}
	}	
	
    public IProcessDefinition getProcessDefinition(String processName) {
    	return (IProcessDefinition)getProcessDefinitions().get(processName);
    }
    
    public Map getProcessDefinitions() {
    	return getTable("Processes");
    }
    
    public void addProcessDefinition(IProcessDefinition def) throws DomainException {
		try {
			putElement(new ElementKey(new Object [] {"Processes", def.getName()}), def, true);
		}
		catch (ResourceUnavailableException e) {
		}
    }

    public boolean removeProcessDefinition(String processName) {
    	try {
    		if (removeElement(new ElementKey(new Object [] {"Processes", processName})) != null) {
    			return true;
    		}
    		return false;
    	}
    	catch (ResourceUnavailableException e) {
    		return false;
    	}
    }

    public IServiceDefinition getServiceDefinition(String name) {
    	return (IServiceDefinition)getServiceDefinitions().get(name);
    }
    
    /**
     * Services live in the container named DVServices.
     */
    public Map getServiceDefinitions() {
    	return getTable("DVServices");
    }
    
    public void addServiceDefinition(IServiceDefinition def) throws DomainException {
    	try {
    		putElement(new ElementKey(new Object [] {"DVServices", def.getName()}), def, true);
    	}
    	catch (ResourceUnavailableException e) {
    	}
    }
    
    public boolean removeServiceDefinition(String serviceName) {
    	try {
    		if (removeElement(new ElementKey(new Object [] {"DVServices", serviceName})) != null) {
    			return true; 
    		}
    		return false;
    	}
    	catch (ResourceUnavailableException e) {
    		return false;
    	}
    }
    
	public Map getQueries() {
		return getTable("Queries");
	}
    
    public Query getQuery(String queryName) {
    	return (Query)getQueries().get(queryName);
    }

    public void addQuery(Query newQuery) throws DomainException {
    	try {
        	putElement(new ElementKey(new Object [] {"Queries", newQuery.getName()}), newQuery, true);
    	}
    	catch (ResourceUnavailableException e) {
    	}
    }
    
    public boolean removeQuery(String queryName) {
    	try {
    		if (removeElement(new ElementKey(new Object [] {"Queries", queryName})) != null) {
    			return true;
    		}
    		return false;
    	}
    	catch (ResourceUnavailableException e) {
    		return false;
    	}
    }
    
    public Map getDocumentTemplates() {
    	return getTable("DocTemplates");
    }
    
    public IDocTemplateDefinition getDocumentTemplate(String template) {
    	return (IDocTemplateDefinition)getDocumentTemplates().get(template);
    }

    public void addDocumentTemplate(IDocTemplateDefinition newTemplate) throws DomainException {
    	try {
        	putElement(new ElementKey(new Object [] {"DocTemplates", newTemplate.getName()}), newTemplate, true);
    	}
    	catch (ResourceUnavailableException e) {
    	}
    }
    
    public boolean removeDocumentTemplate(String templateName) {
    	try {
    		if (removeElement(new ElementKey(new Object [] {"DocTemplates", templateName})) != null) {
    			return true;
    		}
    		return false;
    	}
    	catch (ResourceUnavailableException e) {
    		return false;
    	}
    }
    
    public Map getRuleCollections() {
    	return getTable("BRules");
    }
    
    /**
     * BusinessRuleKey is the table key, so lookups rely on its equality; null when no rules exist
     * for the key.
     */
    public RuleCollection getRuleCollection(BusinessRuleKey key) {
    	return (RuleCollection)getRuleCollections().get(key);
    }
    
    /**
     * Appends the rule to the collection for brk, first creating and registering an empty
     * collection when none exists. Example: a collection holding 3 rules receives the new one at
     * index 3, and a new collection receives index 0.
     */
    public void addBusinessRule(Rule rule, BusinessRuleKey brk) throws DomainException {
    	try {
    		RuleCollection rc = getRuleCollection(brk);
    		int idx = 0;
    		if (rc == null) {
    			rc = new RuleCollection(false);
    			putElement(new ElementKey(new Object [] {"BRules", brk}), rc, true);
    		}
    		else {
    			idx = rc.size();
    		}
    		// The three-part key routes through the BRules container into the collection at the
    		// given index; putElement then indexes the rule's cross-reference rules.
    		putElement(new ElementKey(new Object [] {"BRules", brk, new Integer(idx)}), rule, true);
    	}
    	catch (ResourceUnavailableException e) {
    	}
    }
   
    /**
     * Adds the rule without touching the cross-reference index; the finally block clears the flag
     * even if adding fails, so later additions are indexed again.
     */
    public void addBusinessRuleFromUDP(Rule rule, BusinessRuleKey brk) throws DomainException {
    		m_blockCrossReferenceRules = true;
    		try {
				addBusinessRule(rule, brk);
    		}
    		finally {
	      		m_blockCrossReferenceRules = false;
    		}
    }
	
    /**
     * Like addBusinessRule, but places the rule at insertAtIdx instead of the end; how rules
     * already at that index move is left to the collection.
     */
    public void insertBusinessRule(Rule rule, BusinessRuleKey brk, int insertAtIdx) throws DomainException {
    	try {
    		RuleCollection rc = getRuleCollection(brk);
    		if (rc == null) {
    			rc = new RuleCollection(false);
    			putElement(new ElementKey(new Object [] {"BRules", brk}), rc, true);
    		}
    		putElement(new ElementKey(new Object [] {"BRules", brk, new Integer(insertAtIdx)}), rule, true);
    	}
    	catch (ResourceUnavailableException e) {
    	}
    }
    
    /**
     * Replaces the whole collection for brk. setElement removes the index entries for the rules of
     * any replaced collection, then adds entries for the rules of the new one.
     */
    public void setRuleCollection(BusinessRuleKey brk, RuleCollection rc) throws DomainException {
    	try {
    		setElement(new ElementKey(new Object [] {"BRules", brk}), rc, true);
    	}
    	catch (ResourceUnavailableException e) {
    	}
    }
    
    /**
     * Finds the rule's index, removes the rule at that index and drops the collection once it is
     * empty, so this method never leaves an empty collection behind. Returns false when the key,
     * the rule or the removal is not found.
     */
    public boolean removeBusinessRule(Rule rule, BusinessRuleKey brk) throws DomainException {
    	RuleCollection rc = getRuleCollection(brk);
    	if (rc == null) {
    		return false;
    	}
    	try {
    		int idx = rc.findRule(rule);
    		if (idx == -1) {
    			return false;
    		}
	    	IConfigurationElement removedElem = removeElement(new ElementKey(new Object [] {"BRules", brk, new Integer(idx)}));
	    	if (removedElem == null) {
	    		return false;
	    	}
	    	if (rc.size() == 0) {
	    		// remove empty rule collection
	    		removeElement(new ElementKey(new Object [] {"BRules", brk}));
	    	}
	    	return true;
    	}
    	catch (ResourceUnavailableException e) {
    		return false;
    	}
    }
    
    /**
     * Removes the whole collection; checkElementRemoved then strips each of its rules from the
     * cross-reference index.
     */
    public boolean clearRules(BusinessRuleKey brk) {
    	try {
    		RuleCollection rcCol = getRuleCollection(brk);
    		if (rcCol == null) {
    			return false;
    		}
    		if (removeElement(new ElementKey(new Object [] {"BRules", brk})) != null) {
    			return true;
    		}
    		return false;
    	}
    	catch (ResourceUnavailableException e) {
    		return false;
    	}
    }
    
    /**
     * Null when no rule refers to the entity; the returned set is the one stored in the index.
     */
    public HashSet getCrossReferenceRules(String entityName) {
    	return (HashSet)m_crossRefRules.get(entityName);
    }
       
    /**
     * Replaces the index as a whole without reporting MODIFY.
     */
    public void setCrossReferenceRules(Hashtable rules) {
    	m_crossRefRules = rules;
    }
    
    /**
     * Entity groups also steer checkInternalIntegrity, which searches every member of a group
     * named as a rule owner.
     */
    public Map getEntityGroups() {
    	return getTable("Groups");
    }
    
    public EntityGroup getEntityGroup(String groupName) {
    	return (EntityGroup)getEntityGroups().get(groupName);
    }

    public void addEntityGroup(EntityGroup newGroup) throws DomainException {
    	try {
        	putElement(new ElementKey(new Object [] {"Groups", newGroup.getName()}), newGroup, true);
    	}
    	catch (ResourceUnavailableException e) {
    	}
    }
    
    public boolean removeEntityGroup(String groupName) {
    	try {
    		if (removeElement(new ElementKey(new Object [] {"Groups", groupName})) != null) {
    			return true;
    		} 
    		return false;
    	}
    	catch (ResourceUnavailableException e) {
    		return false;
    	}
    }
    
	public Map getAccessLevels() {
		return getTable("AccessLevels");
	}
	
	public AccessLevel getAccessLevel(String name) {
		return (AccessLevel)getAccessLevels().get(name);
	}
	
	public void addAccessLevel(AccessLevel newLevel) throws DomainException {
		try {
			putElement(new ElementKey(new Object [] {"AccessLevels", newLevel.getName()}), newLevel, true);
		}
		catch (ResourceUnavailableException e) {
		}
	}

	public boolean removeAccessLevel(String name) {
		try {
			if (removeElement(new ElementKey(new Object [] {"AccessLevels", name})) != null) {
				return true;
			}
			return false;
		}
		catch (ResourceUnavailableException e) {
			return false;
		}
	}
	

    public Map getLocales() {
        return getTable("Locales");
    }
    public BASLocale getLocale(String name) {
        return (BASLocale)getLocales().get(name);
    }
    
    public void addLocale(BASLocale newLocale) throws DomainException {
        try {
            putElement(new ElementKey(new Object [] {"Locales", newLocale.getName()}), newLocale, true);
        }
        catch (ResourceUnavailableException e) {
        }
    }
    
    public boolean removeLocale(String name) {
        try {
            if (removeElement(new ElementKey(new Object [] {"Locales", name})) != null) {
                return true;
            }
            return false;
        }
        catch (ResourceUnavailableException e) {
            return false;
        }
    }

	public Map getApplicationPresentations() {
		return getTable("Presentation");
	}
	
	public IApplicationPresentation getApplicationPresentation(String name) {
		return (IApplicationPresentation)getApplicationPresentations().get(name);
	}
	
	public void addApplicationPresentation(IApplicationPresentation newPres) throws DomainException {
		try {
			putElement(new ElementKey(new Object [] {"Presentation", newPres.getName()}), newPres, true);
		}
		catch (ResourceUnavailableException e) {
		}
	}
	
	public boolean removeApplicationPresentation(String name) {
		try {
			if (removeElement(new ElementKey(new Object [] {"Presentation", name})) != null) {
				return true;
			}
			return false;
		}
		catch (ResourceUnavailableException e) {
			return false;
		}
	}
	
	/**
	 * Database environment definitions live in the container named DBE.
	 */
	public Map getDatabaseEnvironmentDefinitions() {
		return getTable("DBE");
	}
	
	public void addDatabaseEnvironmentDef(DatabaseEnvironmentDefinition newDef) throws DomainException {
		try {
			putElement(new ElementKey(new Object [] {"DBE", newDef.getName()}), newDef, true);
		}
		catch (ResourceUnavailableException e) {
		}
	}

	public DatabaseEnvironmentDefinition getDatabaseEnvironmentDef(String name) {
		return (DatabaseEnvironmentDefinition)getTable("DBE").get(name);
	}

	public boolean removeDatabaseEnvironmentDef(String name) {
		try {
			if (removeElement(new ElementKey(new Object [] {"DBE", name})) != null) {
				return true;
			}
			return false;
		}
		catch (ResourceUnavailableException e) {
			return false;
		}
	}
	
	public Map getImages() {
		return getTable("Images");
	}
	public ConfigurationImage getImage(String imageName) {
		return (ConfigurationImage) getImages().get(imageName);
	}
	
	public String getTimeoutPage() {
		return m_timeoutPage;
	}
	
	public void setTimeoutPage(String page) {
		m_timeoutPage = page;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
	
	/**
	 * Private, and in this class called only by the XML handler when a config_image element ends.
	 */
	private void addImage(ConfigurationImage image) throws DomainException { 
		try {
			putElement(new ElementKey(new Object [] {"Images", image.getName()}), image, true);
		}
		catch (ResourceUnavailableException e) {
		}
	}

	/**
	 * Checks that every indexed cross-reference rule still matches a rule in its owner's
	 * after-modified collection, and rebuilds the whole index on the first mismatch.
	 */
	public void checkInternalIntegrity() throws DomainException {
		boolean resync = false;
		Iterator iter = m_crossRefRules.values().iterator();
		l1: while (iter.hasNext()) {
			HashSet set = (HashSet)iter.next();
			Iterator cIter = set.iterator();
			while (cIter.hasNext()) {
				Rule.CrossReferenceRule crRule = (Rule.CrossReferenceRule)cIter.next();
				boolean found = false;
				// The owner name comes from the rule's path; if it names an entity group, a match
				// in any member's rules counts.
				String ownerName = Utils.getObjectName(crRule.m_path);
				IConfigurationElement group = getEntityGroup(ownerName);
				if (group != null) {
					// look for the rule in all group members
					Iterator gIter = ((EntityGroup)group).getMembers().iterator();
					while (gIter.hasNext()) {
						String member = (String)gIter.next();
						if (findCrossReferenceRule(crRule, member)) {
							found = true;
							break;
						}
					}
				}
				else {
					found = findCrossReferenceRule(crRule, ownerName);
				}
				if (!found) {
					// setup the cross reference rules again
					resync = true;
					// One stale entry is enough: the labelled break leaves both loops and the
					// index is rebuilt from scratch.
					break l1;
				}
			}
		}
		if (resync) {
			rebuildCrossReferenceRules();
		}
	}
	
	/**
	 * Recomputes every feature flag from a DomainVersionHelper scan of this version; no MODIFY is
	 * reported, so the dirty flag does not change.
	 */
	public void recalculateContentsInfo() {
		DomainVersionHelper helper = new DomainVersionHelper(this);
		DomainVersionHelper.DVContentsInfo info = helper.getContentsInfo();
		m_userPrefsSupport = info.m_hasUserPrefs;
		m_hasLightbox = info.m_hasLightbox;
		m_hasTrees = info.m_hasTrees;
		m_hasTours = info.m_hasTours;
		m_hasGantt = info.m_hasGantt;
		m_hasSignature = info.m_hasSignature;
		m_hasCalendar = info.m_hasCalendar;
		m_hasCharts = info.m_hasCharts;
		m_hasGauges = info.m_hasGauges;
		m_hasResize = info.m_hasResize;
		m_hasMobile = info.m_hasMobile;
		m_hasCustomQueries = info.m_hasCustomQueries;
		m_hasEmbeddedSpreasheets = info.m_hasEmbeddedSpreadsheets;
		m_hasMobileCustomQueries = info.m_hasCustomMobileQueries;
		m_hasOfficeOnline = info.m_hasOfficeOnline;
		m_hasCustomForms = info.m_hasCustomForms;
		m_hasKanban = info.m_hasKanban;
	}
	
    /**
     * Keys are paths: the first part names a container, and the rest is passed to it with that
     * part removed. A one-part key returns the container itself; an empty key, a non-string first
     * part or an unknown container gives null. Example: {"BRules", brk, 2} asks the BRules
     * container for {brk, 2}.
     */
    public IConfigurationElement getElement(ElementKey key) throws ResourceUnavailableException {
    	if (key.m_key.length == 0 || !(key.m_key[0] instanceof String)) {
    		// invalid key
    		return null;
    	}
    	IElementContainer container = (IElementContainer)m_elementContainers.get(key.m_key[0]);
    	if (container == null) {
    		return null;
    	}
    	if (key.m_key.length == 1) {
    		return container;
    	}	
    	return container.getElement(key.truncate(1));
	}
    
    /**
     * Unlike getElement, this needs at least two parts and throws DomainException for a bad key or
     * unknown container instead of returning null.
     */
    public void putElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException, ResourceUnavailableException {
    	if (key.m_key.length <= 1 || !(key.m_key[0] instanceof String)) {
    		// invalid key
    		throw new DomainException("Invalid element key");
    	}
    	IElementContainer container = (IElementContainer)m_elementContainers.get(key.m_key[0]);
    	if (container == null) {
    		throw new DomainException("Invalid key for container " + (String)key.m_key[0]);
    	}
		container.putElement(key.truncate(1), element, generateId);
		// Cross-reference indexing runs only after the container accepted the element, so a put
		// that throws leaves the index unchanged.
		checkElementAdded(element);
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
    
	public IConfigurationElement setElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException, ResourceUnavailableException {
    	if (key.m_key.length <= 1 || !(key.m_key[0] instanceof String)) {
    		// invalid key
    		throw new DomainException("Invalid element key");
    	}
    	IElementContainer container = (IElementContainer)m_elementContainers.get(key.m_key[0]);
    	if (container == null) {
    		throw new DomainException("Invalid key for a container " + (String)key.m_key[0]);
    	}
		// The replaced element's index entries are removed before the new element's are added, so
		// a rule present in both stays indexed.
		IConfigurationElement replacedElem = container.setElement(key.truncate(1), element, generateId);
		if (replacedElem != null) {
			checkElementRemoved(replacedElem);
		}
		checkElementAdded(element);
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return replacedElem;
	}
    
    /**
     * Returns null for short or bad keys and unknown containers; MODIFY is reported only when
     * something was actually removed.
     */
    public IConfigurationElement removeElement(ElementKey key) throws ResourceUnavailableException {
    	if (key.m_key.length <= 1 || !(key.m_key[0] instanceof String)) {
    		// invalid key
    		return null;
    	}
    	IElementContainer container = (IElementContainer)m_elementContainers.get(key.m_key[0]);
    	if (container == null) {
    		return null;
    	}
		IConfigurationElement removedElem = container.removeElement(key.truncate(1));
		if (removedElem != null) {
			checkElementRemoved(removedElem);
	   		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		}
		return removedElem;
	}
    
	/**
	 * Asks each container in turn and stops at the first one that removes the element.
	 */
	public boolean removeElement(IConfigurationElement element) throws ResourceUnavailableException {
		Iterator iter = m_elementContainers.values().iterator();
		while (iter.hasNext()) {
			IElementContainer container = (IElementContainer) iter.next();
			if (container.removeElement(element)) {
				checkElementRemoved(element);
		   		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stops and returns false at the first container that fails, leaving earlier containers
	 * emptied and the index untouched; only full success clears the index and reports MODIFY.
	 */
	public boolean removeAllElements() throws ResourceUnavailableException {
		Iterator iter = m_elementContainers.values().iterator();
		while (iter.hasNext()) {
			IElementContainer container = (IElementContainer) iter.next();
			if (!container.removeAllElements()) {
				return false;
			}
		}
		m_crossRefRules.clear();
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return true;
	}

	/**
	 * Both keys need at least two parts. The container is chosen by the old key's first part, and
	 * the new key is passed on without its first part. MODIFY is reported only when an element was
	 * replaced, but the new element is indexed either way.
	 */
	public IConfigurationElement replaceElement(ElementKey oldElementKey, IConfigurationElement newElement, ElementKey newElementKey) throws DomainException, ResourceUnavailableException {
    	if (oldElementKey.m_key == null || oldElementKey.m_key.length <= 1 ||
    		newElementKey.m_key == null || newElementKey.m_key.length <= 1) {
    		// invalid key
    		throw new DomainException("Invalid key in replace operation in business space version");
    	}
    	IElementContainer container = (IElementContainer)m_elementContainers.get(oldElementKey.m_key[0]);
    	if (container == null) {
    		return null; // no such container
    	}
		IConfigurationElement replacedElem = container.replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));
		if (replacedElem != null) {
			checkElementRemoved(replacedElem);
	   		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		}
		checkElementAdded(newElement);
		return replacedElem;
	}
	
	/**
	 * Returns the containers themselves, not the elements inside them.
	 */
	public Collection getAllElements() throws ResourceUnavailableException {
		return m_elementContainers.values();
	}

	/**
	 * Matches only a container, by identity, and returns its name; elements held inside containers
	 * give null.
	 */
	public Object getKey(IConfigurationElement element) {
		Iterator iter = m_elementContainers.values().iterator();
		while (iter.hasNext()) {
			IElementContainer container = (IElementContainer) iter.next();
			if (container == element) {
				return container.getName();
			}
		}
		return null;
	}

	/**
	 * Clears the index and rebuilds it from each entity's after-modified rule collection; it walks
	 * getEntityDefinitions, so reserved entities' collections are not scanned.
	 */
	public void rebuildCrossReferenceRules() {
		m_crossRefRules.clear();
		Map defs = getEntityDefinitions();
		Iterator iter = defs.values().iterator();
		while (iter.hasNext()) {
			IEntityDefinition def = (IEntityDefinition)iter.next();
			String entityName = def.getName();
			// Only after-entity-modified collections contribute cross-reference entries, the same
			// event checkElementAdded and isEntityKey test for.
			RuleCollection rc = getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName));
			if (rc != null) {
				buildCrossReferenceRules(rc, entityName);
			}
		}
	}
	
    /**
     * Changes the table without reporting MODIFY.
     */
    public void removeContainer(String container) {
    	m_elementContainers.remove(container);
    }
	
	/**
	 * The container is not re-parented here; setParentToContainers or the caller has to do that.
	 */
	public void addContainer(String key, IElementContainer container) {
		m_elementContainers.put(key, container);
	}
	
	public int getNatureOfChanges() {
		return m_changes;
	}

	/**
	 * Keeps the highest level since the last reset: a larger value replaces a smaller one and
	 * NO_CHANGES resets. Example: from CANNOT_TEST (-1), REFRESH_BROWSER (2) is kept, a later
	 * CONTINUE_TESTING (1) is ignored, and NO_CHANGES (0) then resets it. The timestamp is updated
	 * on every call.
	 */
	public void setNatureOfChanges(int changes, Calendar timestamp) {
		if (changes > m_changes || changes == NO_CHANGES) {
			m_changes = changes;
		}
		m_lastChangeTime = timestamp;
	}
	
	public Calendar getTimeOfLastChange() {
		return m_lastChangeTime;
	}
	
	/**
	 * Skips disabled rules. Each helper result names either one entity as a String or a group's
	 * entities as a Collection, and its cross-reference rule is filed under each of them.
	 */
	private void buildCrossReferenceRules(RuleCollection rc, String rulesOwner) {
		Iterator iter = rc.getAllElements().iterator();
		while (iter.hasNext()) {
			Rule rule = (Rule)iter.next();
			if (rule.isDisabled()) {
				continue;
			}
			HashSet c = RuleUtils.getCrossReferenceRules(rule, rulesOwner, this);
			if (c != null) {
				Iterator it = c.iterator();
				while (it.hasNext()) {				
					RuleUtils.CrossReferenceRuleInfo crInfo = (RuleUtils.CrossReferenceRuleInfo)it.next();
					if (crInfo.m_referredObjects instanceof String) {
						addCrossReferenceRule(crInfo.m_crRule, (String)crInfo.m_referredObjects);
					}
					else if (crInfo.m_referredObjects instanceof Collection) {
						// group
						Iterator cIter = ((Collection)crInfo.m_referredObjects).iterator();
						while (cIter.hasNext()) {
							String entityName = (String)cIter.next();
							addCrossReferenceRule(crInfo.m_crRule, entityName);
						}
					}
				}				
			}
		}
	}
	
	/**
	 * Builds the fixed set of containers; access levels and presentations come either prefilled
	 * with defaults or empty for the XML loader to fill.
	 */
	private void loadElementContainers(boolean addDefault) {
		m_elementContainers = new Hashtable();
		m_elementContainers.put("Entities", new EntitiesContainer("Entities"));
		m_elementContainers.put("Notifications", new NotificationsContainer("Notifications"));
		m_elementContainers.put("Processes", new ProcessesContainer("Processes"));
		m_elementContainers.put("BRules", new RuleCollectionsContainer("BRules"));
		m_elementContainers.put("Groups", new EntityGroupsContainer("Groups"));
		m_elementContainers.put("Queries", new QueriesContainer("Queries"));
		m_elementContainers.put("DocTemplates", new DocTemplatesContainer("DocTemplates"));
		m_elementContainers.put("DVServices", new ServicesContainer("DVServices"));
		m_elementContainers.put("Images", new ImagesContainer("Images"));		
		m_elementContainers.put("DBE", new DatabaseEnvironmentDefinitionContainer("DBE"));
        m_elementContainers.put("Locales", new LocaleContainer("Locales"));
        if (addDefault) {
    		addDefaultAccessLevels();
    		addDefaultApplicationPresentation();
    	}
    	else {
			m_elementContainers.put("Presentation", new PresentationsContainer("Presentation"));
			m_elementContainers.put("AccessLevels", new AccessLevelsContainer("AccessLevels"));
    	}
		// Runs after the table is complete so each container's parent is this version.
		setParentToContainers();
	}
	
	/**
	 * Adds the ADMIN and GUEST access levels, through their deepCopy, keyed by their names with
	 * generated ids.
	 */
	private void addDefaultAccessLevels() {
		AccessLevelsContainer aclc = new AccessLevelsContainer("AccessLevels");
		try {
    		aclc.putElement(new ElementKey(AccessLevel.ADMIN_ACCESS_LEVEL.getName()), AccessLevel.ADMIN_ACCESS_LEVEL.deepCopy(), true);
    		aclc.putElement(new ElementKey(AccessLevel.GUEST_ACCESS_LEVEL.getName()), AccessLevel.GUEST_ACCESS_LEVEL.deepCopy(), true);
		}
		catch (Exception e) {
		}			
		m_elementContainers.put("AccessLevels", aclc);
	}

	/**
	 * Creates one startup presentation for each default access level, named after that level,
	 * limited to it and built with m_domainName.
	 */
	private void addDefaultApplicationPresentation() {		
		PresentationsContainer pc = new PresentationsContainer("Presentation");
		try {
    		ApplicationPresentationImpl ap = new ApplicationPresentationImpl(AccessLevel.ADMIN_ACCESS_LEVEL.getName(), m_domainName);
    		Vector acls = new Vector(1);
    		acls.add(AccessLevel.ADMIN_ACCESS_LEVEL.getName());
    		ap.setStartupPresentation(true);
    		ap.setAccessLevels(acls);
    		pc.putElement(new ElementKey(AccessLevel.ADMIN_ACCESS_LEVEL.getName()), ap, true);
    		ap = new ApplicationPresentationImpl(AccessLevel.GUEST_ACCESS_LEVEL.getName(), m_domainName);
    		acls = new Vector(1);
    		acls.add(AccessLevel.GUEST_ACCESS_LEVEL.getName());
    		ap.setStartupPresentation(true);
    		ap.setAccessLevels(acls);
    		pc.putElement(new ElementKey(AccessLevel.GUEST_ACCESS_LEVEL.getName()), ap, true);
		}
		catch (Exception e) {
		}			
		m_elementContainers.put("Presentation", pc);
	}
	
	private void setParentToContainers() {
		Iterator iter = m_elementContainers.values().iterator();
		while (iter.hasNext()) {
			IElementContainer container = (IElementContainer)iter.next();
			container.setParent(this);
		}
	}

	private boolean findCrossReferenceRule(Rule.CrossReferenceRule crRule, String ownerName) {
		RuleCollection rc = getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, ownerName));
		if (rc == null) {
			return false;
		}
		String ruleStr = crRule.m_rule.getRuleString();
    	
    	Iterator rIter = rc.getAllElements().iterator();
    	while (rIter.hasNext()) {
    		Rule r = (Rule)rIter.next();
    		if (r.isAutoGenerated()) {
    			continue;
    		}
    		if (r.getRuleString().equals(ruleStr)) {
    			return true;
    		}
		}
		return false;
	}
	
	/**
	 * The overloads default the product version to the current field and isNew to false; the
	 * four-argument form does the work.
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException { 
		initialiseFromDataObject(dob, m_productVersionInfo);
	}
	
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
		initialiseFromDataObject(dob, productVersion, false);
	}
	
	public void initialiseFromDataObject(DataObject dob, boolean isNew) throws DataObjectException { 
		initialiseFromDataObject(dob, m_productVersionInfo, isNew);
	}

	/**
	 * Version info, domain id and domain name are required and raise DataObjectException when
	 * absent; other scalars fall back to null or false. Containers are rebuilt from the serialized
	 * blob, missing ones are created empty or with defaults, the cross-reference, OAuth and script
	 * lists are read, and importFinished completes the load.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion, boolean isNew) throws DataObjectException {
		m_versionInfo = getVersionInfoFromDob(dob, false);
		if (m_versionInfo == null) {
			throw new DataObjectException("Version info is not defined in the data object for domain version");
		}
		
		// The stored product version is used to read nested parts and becomes m_productVersionInfo
		// only at the end, just before importFinished, which depends on it.
		VersionInfo productVersionInfo = getVersionInfoFromDob(dob, true);

		try {
			// An undefined attribute and a null value are both errors for the id, and likewise for
			// the name below.
			Integer i = (Integer)dob.getAttributeValue(ATTR_DOMAIN_ID);
			if (i == null) {
				throw new DataObjectException("Domain id is not defined in the data object for domain version");
			}
			else {
				m_domainId = i.intValue();
			}
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException("Domain id is not defined in the data object for domain version");
		}

		try {
			m_domainName = (String)dob.getAttributeValue(ATTR_DOMAIN_NAME);
			if (m_domainName == null) {
				throw new DataObjectException("Domain name is not defined in the data object for domain version");
			}
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException("Domain name is not defined in the data object for domain version");
		}

		try {
			// A missing description is logged to stderr and read as null.
			m_description = (String)dob.getAttributeValue(ATTR_VERSION_DESCR);
		}
		catch (InvalidParameterException ipe) {
			System.err.println("Description is not defined in the data object for domain version. Using default value");
			m_description = null;
		}

		// isNew forces STATE_NEW whatever was stored; otherwise a null state means STATE_OBSOLETE.
		if (isNew) {
			m_state = IDomainVersion.STATE_NEW;
		}
		else {
			try {
				Integer i = (Integer)dob.getAttributeValue(ATTR_STATE);
				m_state = (i == null) ? IDomainVersion.STATE_OBSOLETE : i.intValue();
			}
			catch (InvalidParameterException ipe) {
				System.err.println("Parameter for state is not defined in the data object for domain version. Using default value");
				m_state = IDomainVersion.STATE_OBSOLETE;
			}
		}

		try {
			// Import version, password, encryption key, timeout page and last-changed time read as
			// null when undefined.
			m_importVersion = (String)dob.getAttributeValue(ATTR_IMPORT_VERSION);
		}
		catch (InvalidParameterException ipe) {
			m_importVersion = null;
		}

		try {
			m_password = (String)dob.getAttributeValue(ATTR_PASSWORD);
		}
		catch (InvalidParameterException ipe) {
			m_password = null;
		}

		try {
			m_dbEncryptionKey = (String)dob.getAttributeValue(ATTR_DB_ENCR_KEY);
		}
		catch (InvalidParameterException ipe) {
			m_dbEncryptionKey = null;
		}

		try {
			// Only the first element of each nested array is read; a null or empty array leaves
			// the info null.
			DataObject [] d = (DataObject[])dob.getAttributeValue(ATTR_EMAIL_INFO);
			if (d != null && d.length != 0) {
				m_emailInfo = new IncomingEmailInfo();
				m_emailInfo.initialiseFromDataObject(d[0]);
			}
			else {
				m_emailInfo = null;
			}
		}
		catch (InvalidParameterException ipe) {
			m_emailInfo = null;
		}
		
		try {
			DataObject [] d = (DataObject[])dob.getAttributeValue(ATTR_LOGIN_INFO);
			if (d != null && d.length != 0) {
				m_loginInfo = new LoginInfo();
				m_loginInfo.initialiseFromDataObject(d[0]);
			}
			else {
				m_loginInfo = null;
			}
		}
		catch (InvalidParameterException ipe) {
			m_loginInfo = null;
		}
		
        try {
            DataObject [] d = (DataObject [])dob.getAttributeValue(ATTR_PUSH_NOTIF_INFO);
            if ((d != null) && (d.length != 0)) {
                m_pushNotifInfo = new PushNotificationInfo();
                m_pushNotifInfo.initialiseFromDataObject(d[0]);
            } else {
                m_pushNotifInfo = null;
            }
        }
        catch (InvalidParameterException ipe) {
            m_pushNotifInfo = null;
        }
        
		try {
			m_timeoutPage = (String)dob.getAttributeValue(ATTR_TIMEOUT_PAGE);
		}
		catch (InvalidParameterException ipe) {
			m_timeoutPage = null;
		}
		try {
			m_lastChanged = (DateTimeHolder)(dob.getAttributeValue(ATTR_LAST_MODIFIED));
		}
		catch (InvalidParameterException ipe) {
			m_lastChanged = null;
		}
		
		// A new table replaces any existing one, so no container from an earlier load survives.
		m_elementContainers = new Hashtable();
		readContainers(productVersionInfo, dob);
		// Data without these containers gets defaults or empty ones here, so the typed getters
		// find a table.
		if (m_elementContainers.get("AccessLevels") == null) {
			addDefaultAccessLevels();
		}
		if (m_elementContainers.get("Presentation") == null) {
			addDefaultApplicationPresentation();
		}
		if (m_elementContainers.get("DVServices") == null) {
			m_elementContainers.put("DVServices", new ServicesContainer("DVServices"));
		}
		if (m_elementContainers.get("Images") == null) {
			m_elementContainers.put("Images", new ImagesContainer("Images"));
		}
        if (m_elementContainers.get("Locales") == null) {
            m_elementContainers.put("Locales", new LocaleContainer("Locales"));
        }
		if (m_elementContainers.get("DBE") == null) {
			m_elementContainers.put("DBE", 
								new DatabaseEnvironmentDefinitionContainer("DBE"));
		}
		// Entries whose key or rule array is null or empty are dropped, so a null value written by
		// asDataObject for an empty set reads back as no entry.
		m_crossRefRules = new Hashtable();
		try {			
			DataObject [] cDobs = (DataObject[])dob.getAttributeValue(ATTR_CROSS_REF_RULES);
			if (cDobs != null && cDobs.length > 0) {
				for (int i = 0; i < cDobs.length; i++) {
					String key = (String)cDobs[i].getAttributeValue(ATTR_CR_KEY);
					DataObject [] d = (DataObject[])cDobs[i].getAttributeValue(ATTR_CR_VALUE);
					if (key != null && d != null && d.length > 0) {
						HashSet crRules = new HashSet(d.length);
						for (int j = 0; j < d.length; j++) {
							Rule.CrossReferenceRule cr = new Rule.CrossReferenceRule();
							cr.initialiseFromDataObject(d[j], productVersionInfo);
							crRules.add(cr);
						}
						m_crossRefRules.put(key, crRules);
					}
				}
			}
		}
		catch (InvalidParameterException ipe) {
			
		}
		
		// OAuth keys are read as Integer, the same key type getOauthOptions uses.
		try {
			DataObject [] cDobs = (DataObject[])dob.getAttributeValue(ATTR_OAUTH_OPTIONS);
			if (cDobs != null && cDobs.length > 0) {
				m_oauthOptions = new Hashtable();
				for (int i = 0; i < cDobs.length; i++) {
					Integer key = (Integer)cDobs[i].getAttributeValue(ATTR_OAUTH_KEY);
					DataObject [] d = (DataObject[])cDobs[i].getAttributeValue(ATTR_OAUTH_VALUE);
					if (key != null && d != null && d.length > 0) {
						OAuthOptions o = OAuthOptions.fromDataObject(d[0]);
						m_oauthOptions.put(key, o);
					}
				}
			}
			else {
				// A null or empty array resets the table to null; when the attribute is undefined
				// the previous value is kept.
				m_oauthOptions = null;
			}
		}
		catch (InvalidParameterException ipe) {
			
		}

		try {
			DataObject[] dsDobs = (DataObject [])dob.getAttributeValue(ATTR_DATABASE_SCRIPTS);
			if (dsDobs != null && dsDobs.length > 0) {
				// Each script is rebuilt from its own data object in stored order.
				m_databaseScripts = new Vector();
				for (int i = 0; i < dsDobs.length; i++) {
					DatabaseScript ds = new DatabaseScript();
					ds.initialiseFromDataObject(dsDobs[i]);
					m_databaseScripts.add(ds);
				}
			}
			else {
				m_databaseScripts = null;
			}
		}
		catch (InvalidParameterException ipe) {
			
		}
		
		// Every feature flag reads as false when undefined or null, so data written before a flag
		// existed loads with it off.
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_USER_PREFS_SUPPORT);
			m_userPrefsSupport = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_userPrefsSupport = false;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_GANTT);
			m_hasGantt = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasGantt = false;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_SIGNATURE);
			m_hasSignature = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasSignature = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_CALENDAR);
			m_hasCalendar = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasCalendar = false;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_CHARTS);
			m_hasCharts = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasCharts = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_SPREADSHEETS);
			m_hasEmbeddedSpreasheets = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasEmbeddedSpreasheets = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_OFFICE_ONLINE);
			m_hasOfficeOnline = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasOfficeOnline = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_CUSTOM_QUERIES);
			m_hasCustomQueries = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasCustomQueries = false;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_CUSTOM_FORMS);
			m_hasCustomForms = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasCustomForms = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_KANBAN);
			m_hasKanban = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasKanban = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_MOB_CUSTOM_QUERIES);
			m_hasMobileCustomQueries = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasMobileCustomQueries = false;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_GAUGES);
			m_hasGauges = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasGauges = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_LIGHTBOX);
			m_hasLightbox = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasLightbox = false;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_TREES);
			m_hasTrees = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasTrees = false;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_TOURS);
			m_hasTours = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasTours = false;
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_RESIZE);
			m_hasResize = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasResize = false;
		}
			
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HAS_MOBILE);
			m_hasMobile = (b == null) ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			m_hasMobile = false;
		}
		

		// Assigned here rather than earlier because importFinished compares it with 0.14 and
		// resolveVersion picks resolvers from it.
		m_productVersionInfo = productVersionInfo;
		importFinished();		
	}

	/**
	 * The containers attribute holds the byte array written by Utils.serializeObject in
	 * asDataObject and must decode to a Vector of DataObjects, one per container. Each names its
	 * class under IServParam_FQN; that class is instantiated with its no-argument constructor and
	 * keyed by its own name.
	 */
	private void readContainers(VersionInfo productVersionInfo, DataObject dob) throws DataObjectException {
		byte [] containersData = null;
		try {
			containersData = (byte[])dob.getAttributeValue(ATTR_ELEMENT_CONTAINERS);
			if (containersData == null) {
				throw new DataObjectException("Empty data for element containers in domain version");
			}
		}
		catch (InvalidParameterException ipe) {
			throw new DataObjectException("No data for element containers in domain version");
		}
		
		Vector dobs = null;
		try {
			dobs = (Vector)Utils.deserializeObject(containersData, true);
			if (dobs == null) {
				throw new DataObjectException("No data for domain version elements ");
			}
		}
		catch (Exception ie) {
			throw new DataObjectException("Unable to deserialize domain version elements " + ie.getMessage());				
		}
		
		Iterator iter = dobs.iterator();
		while (iter.hasNext()) {
			DataObject d = (DataObject)iter.next();
			// A container that fails to load is reported on stderr and skipped, so the remaining
			// containers still load.
			try {
				String className = (String)d.getAttributeValue("IServParam_FQN");
				// Entries naming HashtableContainer itself are skipped; only other class names are
				// instantiated.
				if (className != null && !className.equals(HashtableContainer.class.getName())) {
					Class c = Class.forName(className);
					IElementContainer container = (IElementContainer)c.newInstance();
					container.initialiseFromDataObject(d, productVersionInfo);
					m_elementContainers.put(container.getName(), container);					
				}
			}
			catch (Exception e) {
				// ignore the exception and continue
				System.err.println(e.getClass().getName() +
					" thrown processing element container in the data object for domain version with the message " +
					e.getMessage() + "Ignoring the container");
			}
		}
	}
	
	/**
	 * Runs after either loader. It ensures SystemSettings and the reserved entities exist with
	 * fixed ids, adds the Guest access level for old product versions, re-parents the containers
	 * and runs the version resolvers.
	 */
	private void importFinished() {
		// add system settings entity definition if does not exist
		IEntityDefinition sysSettings = getEntityDefinition("SystemSettings");
		if (sysSettings == null) {
			try {
				addEntityDefinition(DomainFactory.createSystemSettings());
			}
			catch (Exception e) {
			}
		}		
		
		// reserved entities: add them if missing, otherwise reset their fixed ids
		IEntityDefinition eUDD = getEntityDefinition("BAS_UserDefinedDocument");
		// This reserved entity only has its id reset; unlike the others, it is not created when
		// missing.
		if (eUDD != null) {
			eUDD.setId(AbstractElementContainer.UDD_ENTITY_ID);
		}
		
		// Each reserved entity is either created by DomainFactory or, when already present, given
		// its fixed id from AbstractElementContainer, so a loaded copy carries the same id as a
		// new one.
		IEntityDefinition eUDQ = getEntityDefinition("BAS_UserDefinedQuery");
		if (eUDQ == null) {
			try {
				addEntityDefinition(DomainFactory.createUDQEntity());
			}
			catch (Exception e) {
			}			
		}
		else {
			eUDQ.setId(AbstractElementContainer.UDQ_ENTITY_ID);
		}

		IEntityDefinition eUDC = getEntityDefinition("BAS_UserDefinedChoices");
		if (eUDC == null) {
			try {
				addEntityDefinition(DomainFactory.createUDCEntity());
			}
			catch (Exception e) {
			}			
		}
		else {
			eUDC.setId(AbstractElementContainer.UDC_ENTITY_ID);
		}

        IEntityDefinition udpEntity = getEntityDefinition("BAS_UDP");
        if (udpEntity == null) {
            try {
                addEntityDefinition(DomainFactory.createUDPEntity());
            }
            catch (Exception e) {
            }         
        }
        else {
            udpEntity.setId(AbstractElementContainer.UDP_ENTITY_ID);
        }

        IEntityDefinition udpNotifEntity = getEntityDefinition("BAS_UDPE");
        if (udpNotifEntity == null) {
            try {
                addEntityDefinition(DomainFactory.createUDPEventEntity());
            }
            catch (Exception e) {
            }         
        }
        else {
            udpNotifEntity.setId(AbstractElementContainer.UDPE_ENTITY_ID);
        }

        IEntityDefinition udceEntity = getEntityDefinition("BAS_UDCE");
        if (udceEntity == null) {
            try {
                addEntityDefinition(DomainFactory.createUDCEEntity());
            }
            catch (Exception e) {
            }         
        }
        else {
            udceEntity.setId(AbstractElementContainer.UDCE_ENTITY_ID);
        }

        IEntityDefinition udetEntity = getEntityDefinition("BAS_UDET");
        if (udetEntity == null) {
            try {
                addEntityDefinition(DomainFactory.createUDETEntity());
            }
            catch (Exception e) {
            }         
        }
        else {
            udetEntity.setId(AbstractElementContainer.UDET_ENTITY_ID);
        }

        IEntityDefinition uditEntity = getEntityDefinition("BAS_UDIT");
        if (uditEntity == null) {
            try {
                addEntityDefinition(DomainFactory.createUDITEntity());
            }
            catch (Exception e) {
            }         
        }
        else {
            uditEntity.setId(AbstractElementContainer.UDIT_ENTITY_ID);
        }

        IEntityDefinition udieEntity = getEntityDefinition("BAS_UDIE");
        if (udieEntity == null) {
            try {
                addEntityDefinition(DomainFactory.createUDIEEntity());
            }
            catch (Exception e) {
            }         
        }
        else {
            udieEntity.setId(AbstractElementContainer.UDIE_ENTITY_ID);
        }

        IEntityDefinition recEntity = getEntityDefinition("ApptRecurr");
        if (recEntity == null) {
            try {
                addEntityDefinition(DomainFactory.createAppointmentRecurrenceEntity());
            }
            catch (Exception e) {
            }         
        }
        else {
            recEntity.setId(AbstractElementContainer.RECURR_ENTITY_ID);
        }

        IEntityDefinition userPrefsEntity = getEntityDefinition("BAS_User_Prefs");
        if (userPrefsEntity == null) {
            try {
                addEntityDefinition(DomainFactory.createUserPrefsEntity());
            }
            catch (Exception e) {
            }         
        }
        else {
            userPrefsEntity.setId(AbstractElementContainer.USER_PREFS_ENTITY_ID);
        }
		
        // Applies only when the major version is 0 and the minor below 14, for example 0.13 but
        // not 0.14 or 1.2.
        if (m_productVersionInfo.m_majorVersion == 0 && m_productVersionInfo.m_minorVersion < 14) {
        	// add GUEST access level if does not exist
			AccessLevel guest = getAccessLevel("Guest");
			if (guest == null) {
				try {
					addAccessLevel((AccessLevel) AccessLevel.GUEST_ACCESS_LEVEL.deepCopy());
				}
				catch (Exception e) {
					// ignore
				}				
			}
        }
        // Containers added during the load are linked to this version before the resolvers run.
        setParentToContainers();
    	resolveVersion();
    }
	
	/**
	 * Starts from empty containers and an empty index, then parses the whole string through
	 * DomainVersionXMLParser, which writes straight into this version, and then runs
	 * importFinished. Any SAX error, such as refusing a password-protected version, propagates
	 * before importFinished runs.
	 */
	public void fromXML(String xml) throws Exception {
		loadElementContainers(false);
		m_crossRefRules = new Hashtable();
		// Get an instance of the SAX Parser factory....
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// do not resolve external entities
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		StringReader reader = null;
		// The handler receives this instance and fills its fields and containers as elements
		// close.
		DomainVersionXMLParser parser = new DomainVersionXMLParser(this);
		try {
			// Get an instance of the SAX Parser....
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// Set the Content handler. ....
			xmlReader.setContentHandler(parser); 
			// Parse the XML from the string; the content handler fills this version.
			reader = new StringReader(xml);
			xmlReader.parse(new InputSource(reader));
		}
		finally {
			// The reader is closed even when parsing fails; close errors are ignored so they do
			// not hide the parse error.
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Exception ignore) {
					// must be ignored
				}
			}
		}
		importFinished();
	}
	
	/**
	 * Collects every resolver whose range covers the product version and runs them only if all of
	 * them accept this version. If any refuses, none run and the product version stays as it was.
	 */
	public void resolveVersion() {
		boolean canResolve = true;
		Vector resolvers = new Vector();
		Iterator iter = m_resolvers.iterator();
		while (iter.hasNext()) {
			IDomainVersionResolver dvr = (IDomainVersionResolver)iter.next();
			VersionInfo minVersion = dvr.getMinVersion();
			VersionInfo maxVersion = dvr.getMaxVersion();
			// Major and minor are each checked against the resolver's bounds: with product 0.20, a
			// resolver spanning 0.14 to 0.20 applies, while one starting at 0.21 does not.
			if (m_productVersionInfo.m_majorVersion < minVersion.m_majorVersion ||
				m_productVersionInfo.m_majorVersion > maxVersion.m_majorVersion ||
				m_productVersionInfo.m_minorVersion < minVersion.m_minorVersion ||
				m_productVersionInfo.m_minorVersion > maxVersion.m_minorVersion) {
				// this resolver does not apply to this business space version
				continue;
			}
			// The first refusal ends the scan, and the resolvers already collected are not run
			// either.
			if (!dvr.canResolve(this)) {
				canResolve = false;
				break;
			}
			resolvers.add(dvr);
		}
		
		if (canResolve) {
			iter = resolvers.iterator();
			while (iter.hasNext()) {
				IDomainVersionResolver dvr = (IDomainVersionResolver)iter.next();
				dvr.resolveVersion(this);
			}
	    	// The product version is set from the fixed literal only after every collected
	    	// resolver has run, so asDataObject and toXML then record that value instead of the
	    	// loaded one.
	    	m_productVersionInfo = new VersionInfo();
	    	m_productVersionInfo.fromString("0.34");
		}
	}
	
	public DataObject asDataObject() {
		return asDataObject(m_productVersionInfo);
	}
	
	/**
	 * Writes every persistent field into a data object of s_type. Nested infos become one-element
	 * arrays, containers one serialized byte array, and the cross-reference and OAuth tables
	 * arrays of key and value entries; initialiseFromDataObject reads the same layout back.
	 */
	public DataObject asDataObject(VersionInfo productVersion) {
		SimpleDataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			
			dob.setAttributeValue(DomainVersionImpl.ATTR_VERSION_MAJOR, new Integer(m_versionInfo.m_majorVersion));
			dob.setAttributeValue(DomainVersionImpl.ATTR_VERSION_MINOR, new Integer(m_versionInfo.m_minorVersion));
			dob.setAttributeValue(ATTR_VERSION_DESCR, m_description);
			// A null product version is written as null fields, which getVersionInfoFromDob reads
			// back as null.
			if (m_productVersionInfo != null) {
				dob.setAttributeValue(ATTR_PVERSION_MAJOR, new Integer(m_productVersionInfo.m_majorVersion));
				dob.setAttributeValue(ATTR_PVERSION_MINOR, new Integer(m_productVersionInfo.m_minorVersion));
			}
			else {
				dob.setAttributeValue(ATTR_PVERSION_MAJOR, null);
				dob.setAttributeValue(ATTR_PVERSION_MINOR, null);
			}
			dob.setAttributeValue(DomainVersionImpl.ATTR_DOMAIN_ID, new Integer(m_domainId));
			dob.setAttributeValue(DomainVersionImpl.ATTR_DOMAIN_NAME, m_domainName);
			dob.setAttributeValue(DomainVersionImpl.ATTR_STATE, new Integer(m_state));
			dob.setAttributeValue(DomainVersionImpl.ATTR_IMPORT_VERSION, m_importVersion);
			dob.setAttributeValue(DomainVersionImpl.ATTR_PASSWORD, m_password);
			dob.setAttributeValue(DomainVersionImpl.ATTR_DB_ENCR_KEY, m_dbEncryptionKey);
			dob.setAttributeValue(DomainVersionImpl.ATTR_USER_PREFS_SUPPORT, new Boolean(m_userPrefsSupport));
			dob.setAttributeValue(DomainVersionImpl.ATTR_TIMEOUT_PAGE, m_timeoutPage);
			dob.setAttributeValue(DomainVersionImpl.ATTR_LAST_MODIFIED, m_lastChanged);
			
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_GANTT, new Boolean(m_hasGantt));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_SIGNATURE, new Boolean(m_hasSignature));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_LIGHTBOX, new Boolean(m_hasLightbox));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_TREES, new Boolean(m_hasTrees));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_TOURS, new Boolean(m_hasTours));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_CALENDAR, new Boolean(m_hasCalendar));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_CHARTS, new Boolean(m_hasCharts));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_SPREADSHEETS, new Boolean(m_hasEmbeddedSpreasheets));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_CUSTOM_QUERIES, new Boolean(m_hasCustomQueries));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_GAUGES, new Boolean(m_hasGauges));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_RESIZE, new Boolean(m_hasResize));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_MOBILE, new Boolean(m_hasMobile));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_MOB_CUSTOM_QUERIES, new Boolean(m_hasMobileCustomQueries));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_OFFICE_ONLINE, new Boolean(m_hasOfficeOnline));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_CUSTOM_FORMS, new Boolean(m_hasCustomForms));
			dob.setAttributeValue(DomainVersionImpl.ATTR_HAS_KANBAN, new Boolean(m_hasKanban));
			if (m_emailInfo == null) {
				dob.setAttributeValue(DomainVersionImpl.ATTR_EMAIL_INFO, null);
			}
			else {
				// Stored as a one-element array to fit the array-typed attribute; the loader reads
				// element 0.
				DataObject [] d = {m_emailInfo.asDataObject()};
				dob.setAttributeValue(DomainVersionImpl.ATTR_EMAIL_INFO, d);
			}
			
			if (m_loginInfo == null) {
				dob.setAttributeValue(DomainVersionImpl.ATTR_LOGIN_INFO, null);
			}
			else {
				DataObject [] d = {m_loginInfo.asDataObject()};
				dob.setAttributeValue(DomainVersionImpl.ATTR_LOGIN_INFO, d);
			}
            
            if (m_pushNotifInfo == null) {
                dob.setAttributeValue(DomainVersionImpl.ATTR_PUSH_NOTIF_INFO, null);
            } else {
                DataObject [] d = {m_pushNotifInfo.asDataObject()};
                dob.setAttributeValue(DomainVersionImpl.ATTR_PUSH_NOTIF_INFO, d);
            }
			
			
			// serialize all containers
			Vector dobs = new Vector(m_elementContainers.size());
			// Each container writes itself with the current product version; the Vector is
			// serialized in one piece so readContainers can decode it in one call.
			Iterator iter = m_elementContainers.values().iterator();
			while (iter.hasNext()) {
				IElementContainer container = (IElementContainer)iter.next();
				dobs.add(container.asDataObject(m_productVersionInfo));
			}
			byte [] containersDataCompressed = Utils.serializeObject(dobs, true);
			dob.setAttributeValue(DomainVersionImpl.ATTR_ELEMENT_CONTAINERS, containersDataCompressed);

			// One entry per entity; an empty rule set is written with a null value, which the
			// reader skips.
			if (m_crossRefRules.size() != 0) {
				DataObject [] cDobs = new DataObject [m_crossRefRules.size()];
				int i = 0;
				Iterator iter1 = m_crossRefRules.entrySet().iterator();
				while (iter1.hasNext()) {
					Map.Entry entry = (Map.Entry) iter1.next();
					// Each entry gets its own data object of s_crType holding the entity name and
					// the rule array.
					cDobs[i] = new SimpleDataObject(s_crType);
					cDobs[i].setAttributeValue(ATTR_CR_KEY, entry.getKey()); 
					HashSet c = (HashSet)entry.getValue();
					if (c.size() != 0) {
						DataObject [] d = new DataObject[c.size()];
						int j = 0;
						Iterator cIter = c.iterator();
						while (cIter.hasNext()) {
							Rule.CrossReferenceRule cr = (Rule.CrossReferenceRule)cIter.next();
							d[j] = cr.asDataObject(m_productVersionInfo);
							j++;
						}
						cDobs[i].setAttributeValue(ATTR_CR_VALUE, d);
					}
					else {
						cDobs[i].setAttributeValue(ATTR_CR_VALUE, null);
					}
					i++;
				}
				dob.setAttributeValue(DomainVersionImpl.ATTR_CROSS_REF_RULES, cDobs);
			}
			else {
				dob.setAttributeValue(DomainVersionImpl.ATTR_CROSS_REF_RULES, null);
			}
			
			// Null or empty tables are written as null, which reads back as a null table.
			if (m_oauthOptions != null && m_oauthOptions.size() != 0) {
				DataObject [] cDobs = new DataObject [m_oauthOptions.size()];
				int i = 0;
				Iterator iter1 = m_oauthOptions.entrySet().iterator();
				while (iter1.hasNext()) {
					Map.Entry entry = (Map.Entry) iter1.next();
					cDobs[i] = new SimpleDataObject(s_oauthEntry);
					cDobs[i].setAttributeValue(ATTR_OAUTH_KEY, entry.getKey()); 
					OAuthOptions c = (OAuthOptions)entry.getValue();
					DataObject [] d = {c.asDataObject()};
					cDobs[i].setAttributeValue(ATTR_OAUTH_VALUE, d);
					i++;
				}
				dob.setAttributeValue(DomainVersionImpl.ATTR_OAUTH_OPTIONS, cDobs);
			}
			else {
				dob.setAttributeValue(DomainVersionImpl.ATTR_OAUTH_OPTIONS, null);
			}

			// Scripts are written in list order; null or empty lists become null.
			if (m_databaseScripts != null && m_databaseScripts.size() != 0) {
				int sz = m_databaseScripts.size();
				DataObject [] d = new DataObject [sz];
				for (int i = 0; i < sz; i++) {
					DatabaseScript ds = (DatabaseScript)m_databaseScripts.get(i);
					d[i] = ds.asDataObject();
				}
				dob.setAttributeValue(DomainVersionImpl.ATTR_DATABASE_SCRIPTS, d);
			}
			else {
				dob.setAttributeValue(DomainVersionImpl.ATTR_DATABASE_SCRIPTS, null);
			}

		}
		catch (InvalidParameterException e) {
			// ignore
		}
        catch (IOException ie) {
            // An IOException while serializing is printed, and the partly filled data object is
            // still returned.
            System.err.println("Unable to serialize domain version " + ie.getMessage());
        }
		return dob;
	}

	/**
	 * Writes the root business_space_version element. When helper.forComparison() is set, the
	 * header attributes and most containers are left out. Password and database key values are
	 * never written, only flags saying they exist, and the loader refuses input carrying either
	 * flag.
	 */
	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<business_space_version");
		
		if (!helper.forComparison()) {
			if (m_versionInfo != null) {
				buffer.append(" major_version=\"");
				buffer.append(m_versionInfo.m_majorVersion);
				buffer.append("\"");
	
				buffer.append(" minor_version=\"");
				buffer.append(m_versionInfo.m_minorVersion);
				buffer.append("\"");
			}
			
			// The product banner comes only from an XMLHelperImpl; build_number is omitted when
			// the banner's build number is -1.
			if (helper instanceof XMLHelperImpl) {
				ProductBanner pb = ((XMLHelperImpl)helper).getProductBanner();
				if (pb != null) {
					buffer.append(" product_version=\"");
					buffer.append(pb.m_versionShort);
					buffer.append("\"");
					if (pb.m_buildNo != -1) {
						buffer.append(" build_number=\"");
						buffer.append(pb.m_buildNo);
						buffer.append("\"");
					}
				}
			}
			
			if (m_productVersionInfo != null) {
				buffer.append(" product_major_version=\"");
				buffer.append(m_productVersionInfo.m_majorVersion);
				buffer.append("\"");
				
				buffer.append(" product_minor_version=\"");
				buffer.append(m_productVersionInfo.m_minorVersion);
				buffer.append("\"");
			}
			if (m_password != null) {
				buffer.append(" password_protected=\"true\"");
			}
			if (m_dbEncryptionKey != null) {
				buffer.append(" db_encryption=\"true\"");
			}
			if (m_userPrefsSupport) {
				buffer.append(" user_prefs_support=\"true\"");
			}
			if (m_hasGantt) {
				buffer.append(" has_gantt_support=\"true\"");
			}
			if (m_hasSignature) {
				buffer.append(" has_signature=\"true\"");
			}
			if (m_hasCalendar) {
				buffer.append(" has_calendar=\"true\"");
			}
			if (m_hasCharts) {
				buffer.append(" has_charts=\"true\"");
			}
			if (m_hasEmbeddedSpreasheets) {
				buffer.append(" has_spreadsheets=\"true\"");
			}
			if (m_hasOfficeOnline) {
				buffer.append(" has_office_online=\"true\"");
			}
			if (m_hasCustomQueries) {
				buffer.append(" has_custom_queries=\"true\"");
			}
			if (m_hasCustomForms) {
				buffer.append(" has_custom_forms=\"true\"");
			}
			if (m_hasKanban) {
				buffer.append(" has_kanban=\"true\"");
			}
			if (m_hasMobileCustomQueries) {
				buffer.append(" has_mobile_custom_queries=\"true\"");
			}
			if (m_hasGauges) {
				buffer.append(" has_gauges=\"true\"");
			}
			if (m_hasLightbox) {
				buffer.append(" has_lightbox=\"true\"");
			}
			if (m_hasTrees) {
				buffer.append(" has_trees=\"true\"");
			}
	
			if (m_hasTours) {
				buffer.append(" has_tours=\"true\"");
			}
			
			if (m_hasResize) {
				buffer.append(" has_resize=\"true\"");
			}
				
			if (m_hasMobile) {
				buffer.append(" has_mobile=\"true\"");
			}
			
	
			buffer.append(" domain_id=\"");
			buffer.append(m_domainId);
			buffer.append("\"");
	
			buffer.append(" domain_name=\"");
			buffer.append(ParserUtils.toXMLString(m_domainName));
			buffer.append("\"");
	
			buffer.append(" state=\"");
			// A state outside the four known values writes an empty value, which the parser
			// matches to no state and so leaves m_state unchanged.
			if (m_state == IDomainVersion.STATE_CURRENT) {
				buffer.append("current");
			}
			else if (m_state == IDomainVersion.STATE_NEW) {
				buffer.append("new");
			}
			else if (m_state == IDomainVersion.STATE_OBSOLETE) {
				buffer.append("obsolete");
			}
			else if (m_state == IDomainVersion.STATE_UNDER_TEST) {
				buffer.append("under_test");
			}
			buffer.append("\"");
			if (m_importVersion != null) {
				buffer.append(" import_version=\"");
				buffer.append(m_importVersion);
				buffer.append("\"");
			}
			addLastChangedToXML(buffer);
		}

		if (m_timeoutPage != null) {
			buffer.append(" timeout_page=\"");
			buffer.append(ParserUtils.toXMLString(m_timeoutPage));
			buffer.append("\"");
		}
		// In comparison mode this closes a tag holding only timeout_page, if set.
		buffer.append("> \r\n");
		// Containers are written in a fixed order, entities and groups before rule collections.
		if (!helper.forComparison()) { // do not output the configuration elements when comparing
			EntitiesContainer ec = (EntitiesContainer)m_elementContainers.get("Entities");
			if (ec != null) {
				buffer.append(ec.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
			
			EntityGroupsContainer egc = (EntityGroupsContainer)m_elementContainers.get("Groups");
			if (egc != null) {
				buffer.append(egc.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
			
			NotificationsContainer nc = (NotificationsContainer)m_elementContainers.get("Notifications");
			if (nc != null) {
				buffer.append(nc.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
	
			ProcessesContainer pc = (ProcessesContainer)m_elementContainers.get("Processes");
			if (pc != null) {
				buffer.append(pc.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
	
			RuleCollectionsContainer rc = (RuleCollectionsContainer)m_elementContainers.get("BRules");
			if (rc != null) {
				buffer.append(rc.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
			
			QueriesContainer qc = (QueriesContainer)m_elementContainers.get("Queries");
			if (qc != null) {
				buffer.append(qc.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
	
			DocTemplatesContainer dc = (DocTemplatesContainer)m_elementContainers.get("DocTemplates");
			if (dc != null) {
				buffer.append(dc.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
			
			AccessLevelsContainer ac = (AccessLevelsContainer)m_elementContainers.get("AccessLevels");
			if (ac != null) {
				buffer.append(ac.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
			
			PresentationsContainer vpc = (PresentationsContainer)m_elementContainers.get("Presentation");
			if (vpc != null) {
				buffer.append(vpc.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
			
			ServicesContainer sc = (ServicesContainer)m_elementContainers.get("DVServices");
			if (sc != null) {
				buffer.append(sc.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
			
			ImagesContainer imc = (ImagesContainer)m_elementContainers.get("Images");
			if (imc != null) {
				buffer.append(imc.toXML(ident + 2, helper));
				buffer.append("\r\n"); 
			}
            LocaleContainer lc = (LocaleContainer)m_elementContainers.get("Locales");
            if (lc != null) {
                buffer.append(lc.toXML(ident + 2, helper));
                buffer.append("\r\n"); 
            }
		}
		// Database environments are written even in comparison mode, as are the mail, login and
		// push infos, description, cross-reference rules, OAuth options and scripts below.
		DatabaseEnvironmentDefinitionContainer dbec = (DatabaseEnvironmentDefinitionContainer)m_elementContainers.get("DBE");
		if (dbec != null) {
			buffer.append(dbec.toXML(ident + 2, helper));
			buffer.append("\r\n"); 
		}

		if (m_emailInfo != null) {
			buffer.append(m_emailInfo.toXML(ident + 2));
			buffer.append("\r\n");
		}
		if (m_loginInfo != null) {
			buffer.append(m_loginInfo.toXML(ident + 2));
			buffer.append("\r\n");
		}
        if (m_pushNotifInfo != null) {
            buffer.append(m_pushNotifInfo.toXML(ident + 2));
            buffer.append("\r\n");
        }
		
		descriptionToXML(ident+2, helper, buffer);

		// Each entity's rules are wrapped in dv_cross_ref_rule carrying the entity name, which the
		// parser uses as the key for the nested cross_ref_rule elements.
		if (m_crossRefRules != null) {
			Iterator iter = m_crossRefRules.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Utils.identLine(ident+2, buffer);
				buffer.append("<dv_cross_ref_rule entityName=\"");
				buffer.append(entry.getKey());
				buffer.append("\" >");
				HashSet c = (HashSet)entry.getValue();
				Iterator cIter = c.iterator();
				while (cIter.hasNext()) {
					Rule.CrossReferenceRule cr = (Rule.CrossReferenceRule)cIter.next();
					buffer.append(cr.toXML(ident+2, helper));
				}
				Utils.identLine(ident+2, buffer);
				buffer.append("</dv_cross_ref_rule> \r\n");
			}
		}

		// Each OAuth entry is wrapped in dv_oauth_options with the Integer key as its type
		// attribute, which OAuthOptionsXMLParser reads back.
		if (m_oauthOptions != null) {
			Iterator iter = m_oauthOptions.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Utils.identLine(ident+2, buffer);
				buffer.append("<");
				buffer.append(OAuthOptionsXMLParser.ELEMENT_TAG);
				buffer.append(" type=\"");
				buffer.append(entry.getKey());
				buffer.append("\" >");
				OAuthOptions options = (OAuthOptions)entry.getValue();
				buffer.append(options.toXML(ident+2));
				Utils.identLine(ident+2, buffer);
				buffer.append("</");
				buffer.append(OAuthOptionsXMLParser.ELEMENT_TAG);
				buffer.append("> \r\n");
			}
		}

		if (m_databaseScripts != null) {
			Iterator iter = m_databaseScripts.iterator();
			while (iter.hasNext()) {
				DatabaseScript ds = (DatabaseScript)iter.next();
				Utils.identLine(ident+2, buffer);
				buffer.append(ds.toXML(ident));
				Utils.identLine(ident+2, buffer);
			}
		}

		Utils.identLine(ident, buffer);
		buffer.append("</business_space_version>");
		return buffer.toString();
	}
	
	/**
	 * Returns null when either number is missing, so callers can tell an absent version from 0.0.
	 */
	private VersionInfo getVersionInfoFromDob(DataObject dob, boolean productVersion) {
		VersionInfo vi = new VersionInfo();
    	try {			
			Object oMajor = dob.getAttributeValue(productVersion ? ATTR_PVERSION_MAJOR : ATTR_VERSION_MAJOR);
			Object oMinor = dob.getAttributeValue(productVersion ? ATTR_PVERSION_MINOR : ATTR_VERSION_MINOR);
			if (oMajor == null || oMinor == null) {
				return null;
			}
			else {
				vi.m_majorVersion = ((Integer)oMajor).intValue();
				vi.m_minorVersion = ((Integer)oMinor).intValue();
				return vi;
			}
		}
		catch (InvalidParameterException e) {
			return null;
		}
	}
		
	/**
	 * Casts to HashtableContainer; a missing container causes a NullPointerException, and a
	 * container of another class a ClassCastException.
	 */
	private Hashtable getTable(String containerId) {
		HashtableContainer container = (HashtableContainer)m_elementContainers.get(containerId);
		return container.getTable();
	}
	
	/**
	 * Indexes cross-reference rules only for rules under an after-entity-modified key, whether
	 * they arrive alone or inside a RuleCollection. Other element kinds, other keys and blocked
	 * calls change nothing.
	 */
	private void checkElementAdded(IConfigurationElement element) {
		if (m_blockCrossReferenceRules) {
			return;
		}
		
		if (element instanceof Rule) {
			Rule rule = (Rule)element;
			// putElement, setElement and replaceElement call this after the container has stored
			// the element.
			BusinessRuleKey brk = ConfigurationModelUtils.getBusinessRuleKey(rule);
			String entityName = isEntityKey(brk);
			if (entityName != null) {
				// add cross reference rules for the entity
				HashSet crossRefRules = RuleUtils.getCrossReferenceRules(rule, entityName, this);
				if (crossRefRules != null) {
					addCrossReferenceRules(crossRefRules); 
				}
			}					
		}
		else if (element instanceof RuleCollection) {
			RuleCollection rc = (RuleCollection) element;
			BusinessRuleKey brk = ConfigurationModelUtils.getBusinessRuleKey(rc);
			String entityName = isEntityKey(brk);
			if (entityName != null) {					
				// add cross reference rules for the entity
				Iterator iter = rc.getAllElements().iterator();
				while (iter.hasNext()) {
					Rule rule = (Rule) iter.next();
					HashSet crossRefRules = RuleUtils.getCrossReferenceRules(rule, entityName, this);
					if (crossRefRules != null) {
						addCrossReferenceRules(crossRefRules); 
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Removes index entries for a rule or for every rule in a removed collection; unlike
	 * additions, this ignores the event type and runs even while additions are blocked.
	 */
	private void checkElementRemoved(IConfigurationElement element) {
		if (element instanceof RuleCollection) {
			RuleCollection rc = (RuleCollection) element;
			Iterator iter = rc.getAllElements().iterator();
			while (iter.hasNext()) {
				Rule rule = (Rule) iter.next();
				removeCrossReferenceRule(rule);
			}
		}
		else if (element instanceof Rule) {
			Rule rule = (Rule) element;
			removeCrossReferenceRule(rule);
		}
	}
	
	private void addCrossReferenceRules(HashSet crossRefRules) {
		Iterator iter = crossRefRules.iterator();
		while (iter.hasNext()) {
			RuleUtils.CrossReferenceRuleInfo crInfo = (RuleUtils.CrossReferenceRuleInfo)iter.next();
			if (crInfo.m_referredObjects instanceof String) {
				addCrossReferenceRule(crInfo.m_crRule, (String)crInfo.m_referredObjects);
			}
			else if (crInfo.m_referredObjects instanceof Collection) {						
				// group
				Iterator it = ((Collection)crInfo.m_referredObjects).iterator();
				while (it.hasNext()) {
					String entityName = (String)it.next();
					addCrossReferenceRule(crInfo.m_crRule, entityName);
				}
			}
		}		
	}
	
		
	/**
	 * Creates the entity's set on first use; the HashSet ignores a rule equal to one already
	 * present.
	 */
	private void addCrossReferenceRule(Rule.CrossReferenceRule crRule, String entityName) {
		HashSet existRules = (HashSet)m_crossRefRules.get(entityName);
		if (existRules == null) {
			existRules = new HashSet();
		}
		existRules.add(crRule);					
		m_crossRefRules.put(entityName, existRules);							
	}
	
	/**
	 * Matches by rule string and stops after the first matching entry. It drops the entity's set
	 * when that entry was the last one and puts the set back otherwise.
	 */
	private void removeCrossReferenceRule(Rule rule) {
		Iterator iter = m_crossRefRules.entrySet().iterator();
		l1: while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			HashSet crRules = (HashSet)entry.getValue();
			String entityName = (String)entry.getKey();
			Iterator it = crRules.iterator();
			while (it.hasNext()) {
				Rule.CrossReferenceRule cr = (Rule.CrossReferenceRule)it.next();
				if (cr.m_rule.getRuleString().equals(rule.getRuleString())) {
					// Removal goes through the iterator, so the set is not changed outside the
					// loop that is walking it.
					it.remove();
					if (crRules.size() == 0) {
						// remove hash set for particular entity name
						iter.remove();
					}
					else {
						m_crossRefRules.put(entityName, crRules);
					}									
					break l1;
				}				
			}						
		}		
	}
	
	/**
	 * Returns the first extra key, the entity name, for after-entity-modified keys, and null for
	 * every other event type.
	 */
	private String isEntityKey(BusinessRuleKey brKey) {
		return (brKey.getEventType() == EventType.EVENT_AFTER_ENTITY_MODIFIED) ? (String)brKey.getExtraKeys().iterator().next() : null;		
	}


	/**
	 * Declares each attribute and its type; the nested types come from the getSDOType of instances
	 * of those classes, so the entries match what those classes write.
	 */
	private void initType() {
		s_type = new SDOType("DomainVersionImpl");
		s_crType = new SDOType("DomainVersionCrossRefRules"); 
		s_oauthEntry = new SDOType("DomainVersionOAuthOptions"); 
		try {
			s_crType.addAttribute(ATTR_CR_KEY, SDOType.STRING); 
			s_crType.addAttribute(ATTR_CR_VALUE, new Rule.CrossReferenceRule().getSDOType());
			s_oauthEntry.addAttribute(ATTR_OAUTH_KEY, SDOType.INT32); 
			s_oauthEntry.addAttribute(ATTR_OAUTH_VALUE, new OAuthOptions().getSDOType());
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_VERSION_MAJOR, SDOType.INT32);
			s_type.addAttribute(ATTR_VERSION_MINOR, SDOType.INT32);
			s_type.addAttribute(ATTR_VERSION_DESCR, SDOType.STRING);
			s_type.addAttribute(ATTR_PVERSION_MAJOR, SDOType.INT32);
			s_type.addAttribute(ATTR_PVERSION_MINOR, SDOType.INT32);
			s_type.addAttribute(ATTR_DOMAIN_ID, SDOType.INT32);
			s_type.addAttribute(ATTR_DOMAIN_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_STATE, SDOType.INT32);
			s_type.addAttribute(ATTR_IMPORT_VERSION, SDOType.STRING);
			s_type.addAttribute(ATTR_USER_PREFS_SUPPORT, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_SCHEDULER, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_GANTT, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_SIGNATURE, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_CALENDAR, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_CHARTS, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_SPREADSHEETS, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_CUSTOM_QUERIES, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_MOB_CUSTOM_QUERIES, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_GAUGES, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_PASSWORD, SDOType.STRING);
			s_type.addAttribute(ATTR_DB_ENCR_KEY, SDOType.STRING);
			s_type.addAttribute(ATTR_TIMEOUT_PAGE, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_MODIFIED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_ELEMENT_CONTAINERS, SDOType.OPAQUE);
			s_type.addAttribute(ATTR_CROSS_REF_RULES, s_crType);
			s_type.addAttribute(ATTR_OAUTH_OPTIONS, s_oauthEntry);
			s_type.addAttribute(ATTR_EMAIL_INFO, new IncomingEmailInfo().getSDOType());
			s_type.addAttribute(ATTR_LOGIN_INFO, new LoginInfo().getSDOType());
            s_type.addAttribute(ATTR_PUSH_NOTIF_INFO, new PushNotificationInfo().getSDOType());
			s_type.addAttribute(ATTR_DATABASE_SCRIPTS, new DatabaseScript().getSDOType());
			s_type.addAttribute(ATTR_HAS_LIGHTBOX	, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_TREES		, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_TOURS		, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_RESIZE		, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_MOBILE		, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_OFFICE_ONLINE		, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_CUSTOM_FORMS		, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_HAS_KANBAN				, SDOType.BOOLEAN);
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * SAX handler that fills a DomainVersionImpl while parsing. The root element sets scalar
	 * fields from its attributes. Each known child tag starts a sub-parser that receives all
	 * events until it asks to finish, and handleEndChild then stores its result in the version.
	 */
	private static class DomainVersionXMLParser implements ContentHandler {
		public static final String ELEMENT_TAG = "business_space_version";
		
		/**
		 * Starts non-null, so the first end tag met outside a sub-parser consumes it;
		 * element_description starts a new buffer.
		 */
		private transient StringBuffer m_charBuffer;
		/**
		 * While set, every SAX event is forwarded to it.
		 */
		private transient IXMLParser m_subParser;
		
		private DomainVersionImpl m_dv;
		private XMLHelperImpl m_helper;
		/**
		 * Entity name of the enclosing dv_cross_ref_rule; null outside one.
		 */
		private transient String m_curCRKey;
		
		public DomainVersionXMLParser(DomainVersionImpl dv) {
			m_dv = dv;
			m_charBuffer = new StringBuffer();
			m_helper = new XMLHelperImpl(dv, false, true, false, null);
		}
		
		public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
			if (m_subParser != null) {
				// Nested tags go to the active sub-parser; a FINISH_REQUEST at this point drops it
				// without storing a result.
				int rc = m_subParser.startChild(qName, attrs);
				if (rc == IXMLParser.FINISH_REQUEST) {
					m_subParser = null;
				}
				return;
			}
			if (qName.equalsIgnoreCase(ELEMENT_TAG)) {
				// Password-protected or encrypted versions are refused before any field is set,
				// since toXML writes them without the secret values.
				String pp = attrs.getValue("password_protected");
				if (pp != null && pp.equalsIgnoreCase("true")) {
					// client has no access to read the data....
					throw new SAXException("Cannot read password protected version");
				}
				String de = attrs.getValue("db_encryption");
				if (de != null && de.equalsIgnoreCase("true")) {
					// client has no access to read the data....
					throw new SAXException("Cannot read version that uses database encryption pass phrase");
				}
				// These four numbers and domain_id are required: a missing attribute makes
				// parseInt throw NumberFormatException, so XML written in comparison mode cannot
				// be loaded.
				int majorVersion = Integer.parseInt(attrs.getValue("major_version"));
				int minorVersion = Integer.parseInt(attrs.getValue("minor_version"));
				int productMajorVersion = Integer.parseInt(attrs.getValue("product_major_version"));
				int productMinorVersion = Integer.parseInt(attrs.getValue("product_minor_version"));
				m_dv.m_versionInfo = new VersionInfo(majorVersion, minorVersion); 
				m_dv.m_productVersionInfo = new VersionInfo(productMajorVersion, productMinorVersion);
				m_dv.m_domainId = Integer.parseInt(attrs.getValue("domain_id"));
				m_dv.m_domainName = attrs.getValue("domain_name");
				// state must be present; a value matching none of the four names leaves m_state
				// unchanged.
				String state = attrs.getValue("state");
				if (state.equalsIgnoreCase("current")) {
					m_dv.m_state = IDomainVersion.STATE_CURRENT;
				} 
				else if (state.equalsIgnoreCase("new")) {
					m_dv.m_state = IDomainVersion.STATE_NEW;
				}
				else if (state.equalsIgnoreCase("obsolete")) {
					m_dv.m_state = IDomainVersion.STATE_OBSOLETE;
				}
				else if (state.equalsIgnoreCase("under_test")) {
					m_dv.m_state = IDomainVersion.STATE_UNDER_TEST;
				}
				m_dv.m_importVersion = attrs.getValue("import_version");
				
				m_dv.m_timeoutPage = attrs.getValue("timeout_page");
				// A last_changed value that fails to parse is ignored.
				String s = attrs.getValue("last_changed");
				if (s != null) {
					try {
						m_dv.m_lastChanged = DateTimeHolder.parseDateTime(s);
					}
					catch (Exception e) {
						
					}
				}
				// Flags are only ever set to true here; a missing or false attribute leaves the
				// flag as it was.
				s = attrs.getValue("user_prefs_support");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_userPrefsSupport = true;
				}
				s = attrs.getValue("has_gantt_support");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasGantt = true;
				}
				s = attrs.getValue("has_signature");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasSignature = true;
				}
				s = attrs.getValue("has_calendar");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasCalendar = true;
				}
				s = attrs.getValue("has_charts");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasCharts = true;
				}
				s = attrs.getValue("has_spreadsheets");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasEmbeddedSpreasheets = true;
				}
				s = attrs.getValue("has_office_online");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasOfficeOnline = true;
				}
				s = attrs.getValue("has_custom_queries");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasCustomQueries = true;
				}
				s = attrs.getValue("has_custom_forms");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasCustomForms = true;
				}
				s = attrs.getValue("has_kanban");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasKanban = true;
				}
				s = attrs.getValue("has_mobile_custom_queries");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasMobileCustomQueries = true;
				}
				s = attrs.getValue("has_gauges");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasGauges = true;
				}
				
				s = attrs.getValue("has_lightbox");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasLightbox = true;
				}
				
				s = attrs.getValue("has_trees");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasTrees = true;
				}
				
				s = attrs.getValue("has_tours");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasTours = true;
				}
				
				s = attrs.getValue("has_resize");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasResize = true;
				}
					
				s = attrs.getValue("has_mobile");
				if (s != null && s.equalsIgnoreCase("true")) {
					m_dv.m_hasMobile = true;
				}				
			}
			else if (qName.equalsIgnoreCase("object_definition")) {
				m_subParser = new EntityDefinitionImpl.XMLParser(m_helper);
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("group_definition")) {
				m_subParser = new EntityGroup.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("notification_definition")) {
				m_subParser = new NotificationDefinitionImpl.XMLParser(m_helper);
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("process_definition")) {
				m_subParser = new ProcessDefinitionImpl.XMLParser(m_helper);
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("rule_collection")) {
				m_subParser = new RuleCollection.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("query_definition")) {
				m_subParser = new Query.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("document_definition")) {
				m_subParser = new DocTemplateDefinitionImpl.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("access_level")) {
				m_subParser = new AccessLevel.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("visual_perspective")) {
				m_subParser = new ApplicationPresentationImpl.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("service_definition")) {
				m_subParser = new ServiceDefinitionImpl.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("config_image")) {
				m_subParser = new ConfigurationImage.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("database_environment_definition")) {
				m_subParser = new DatabaseEnvironmentDefinition.XMLParser();
				m_subParser.startElement(attrs);
			}
            else if (qName.equalsIgnoreCase("locale")) {
                m_subParser = new BASLocale.XMLParser();
                m_subParser.startElement(attrs);
            }
			else if (qName.equalsIgnoreCase("incoming_email_info")) {
				m_subParser = new IncomingEmailInfo.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("login_info")) {
				m_subParser = new LoginInfo.XMLParser();
				m_subParser.startElement(attrs);
			}
            else if (qName.equalsIgnoreCase("push_notification_info")) {
                m_subParser = new PushNotificationInfo.XMLParser();
                m_subParser.startElement(attrs);
            }
			else if (qName.equalsIgnoreCase("cross_ref_rule")) {
				m_subParser = new Rule.CrossReferenceRule.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase(OAuthOptionsXMLParser.ELEMENT_TAG)) {
				this.m_subParser = new OAuthOptionsXMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("database_script")) {
				this.m_subParser = new DatabaseScript.XMLParser();
				m_subParser.startElement(attrs);
			}
			else if (qName.equalsIgnoreCase("element_description")) {
				// Collects text until the description element ends.
				m_charBuffer = new StringBuffer();
			}
			else if (qName.equalsIgnoreCase("dv_cross_ref_rule")) {
				// Remembers which entity the following cross_ref_rule elements belong to.
				m_curCRKey = attrs.getValue("entityName"); 
			}
		}

		/**
		 * A sub-parser returning FINISH_REQUEST has its result stored before it is dropped.
		 * Outside sub-parsers, the root end sets the entity id counter, any other tag flushes a
		 * pending text buffer, and dv_cross_ref_rule clears the current entity only when no buffer
		 * is pending.
		 */
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (m_subParser != null) {
				int rc = m_subParser.endElement(qName);
				if (rc == IXMLParser.FINISH_REQUEST) {
					handleEndChild();
					m_subParser = null;
				}
				return;
			}
			if (qName.equalsIgnoreCase(ELEMENT_TAG)) {	
				handleEndElement();
			}
			else if (m_charBuffer != null) {
				handleCharBuffer(qName);
				m_charBuffer = null;
			}
			else if (qName.equalsIgnoreCase("dv_cross_ref_rule")) {
				m_curCRKey = null;
			}
		}

		/**
		 * Text goes to the active sub-parser or into the pending buffer, and is dropped otherwise.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (m_subParser != null) {
				m_subParser.characters(ch, start, length);
			}
			else if (m_charBuffer != null) {
				for (int i = start; i < start + length; i++) {
					m_charBuffer.append(ch[i]);
				}
			}
		}

		/**
		 * Passes the finished sub-parser's result to the version's add methods, so generated ids
		 * and cross-reference indexing work as for any edit, except that entities keep their XML
		 * ids. Any failure becomes a SAXException and stops the parse.
		 */
		private void handleEndChild() throws SAXException {
			try {
				if (m_subParser instanceof EntityDefinitionImpl.XMLParser) {
					m_dv.addEntityDefinition2(((EntityDefinitionImpl.XMLParser)m_subParser).m_entity, false);
				}
				else if (m_subParser instanceof EntityGroup.XMLParser) {
					m_dv.addEntityGroup(((EntityGroup.XMLParser)m_subParser).m_group);
				}
				else if (m_subParser instanceof NotificationDefinitionImpl.XMLParser) {
					m_dv.addNotificationDefinition(((NotificationDefinitionImpl.XMLParser)m_subParser).m_notif);
				}
				else if (m_subParser instanceof ProcessDefinitionImpl.XMLParser) {
					m_dv.addProcessDefinition(((ProcessDefinitionImpl.XMLParser)m_subParser).m_process);
				}
				else if (m_subParser instanceof RuleCollection.XMLParser) {
					RuleCollection.XMLParser p = (RuleCollection.XMLParser)m_subParser;
					// Rule collections go through setRuleCollection, which replaces any collection
					// already stored under the same key.
					m_dv.setRuleCollection(p.m_brk, p.m_rc);
				}
				else if (m_subParser instanceof Query.XMLParser) {
					m_dv.addQuery(((Query.XMLParser)m_subParser).m_query);
				}
				else if (m_subParser instanceof DocTemplateDefinitionImpl.XMLParser) {
					m_dv.addDocumentTemplate(((DocTemplateDefinitionImpl.XMLParser)m_subParser).m_tdef);
				}
				else if (m_subParser instanceof AccessLevel.XMLParser) {
					m_dv.addAccessLevel(((AccessLevel.XMLParser)m_subParser).m_acl);
				}
				else if (m_subParser instanceof ApplicationPresentationImpl.XMLParser) {
					m_dv.addApplicationPresentation(((ApplicationPresentationImpl.XMLParser)m_subParser).m_vp);
				}
				else if (m_subParser instanceof ServiceDefinitionImpl.XMLParser) {
					m_dv.addServiceDefinition(((ServiceDefinitionImpl.XMLParser)m_subParser).m_service);
				}
				else if (m_subParser instanceof ConfigurationImage.XMLParser) {
					m_dv.addImage(((ConfigurationImage.XMLParser)m_subParser).m_image);
				}
				else if (m_subParser instanceof DatabaseEnvironmentDefinition.XMLParser) {
					m_dv.addDatabaseEnvironmentDef(((DatabaseEnvironmentDefinition.XMLParser)m_subParser).m_ded);
				}
				else if (m_subParser instanceof BASLocale.XMLParser) {
                    m_dv.addLocale(((BASLocale.XMLParser)m_subParser).m_locale);
                }
				else if (m_subParser instanceof IncomingEmailInfo.XMLParser) {
					// Mail, login and push infos are assigned directly, without a MODIFY event; a
					// later element of the same kind replaces an earlier one.
					m_dv.m_emailInfo = ((IncomingEmailInfo.XMLParser)m_subParser).m_info;
				}
				else if (m_subParser instanceof LoginInfo.XMLParser) {
					m_dv.m_loginInfo = ((LoginInfo.XMLParser)m_subParser).m_info;
				}
                else if (m_subParser instanceof PushNotificationInfo.XMLParser) {
                    m_dv.m_pushNotifInfo = ((PushNotificationInfo.XMLParser)m_subParser).m_info;
                }
				else if (m_subParser instanceof Rule.CrossReferenceRule.XMLParser) {
					// A cross_ref_rule outside a dv_cross_ref_rule has no entity key and is
					// dropped.
					if (m_curCRKey != null) {
						if (m_dv.m_crossRefRules == null) {
							m_dv.m_crossRefRules = new Hashtable();
						}
						HashSet set = (HashSet)m_dv.m_crossRefRules.get(m_curCRKey);
						if (set == null) {
							set = new HashSet();
						}
						set.add(((Rule.CrossReferenceRule.XMLParser)m_subParser).m_rule);
						m_dv.m_crossRefRules.put(m_curCRKey, set);
					}
				}
				else if (m_subParser instanceof OAuthOptionsXMLParser) {
					OAuthOptionsXMLParser p = (OAuthOptionsXMLParser)m_subParser;
					// A type of -1 is skipped; other types are stored under the autoboxed Integer
					// key.
					if (p.m_authKey != -1) {
						if (m_dv.m_oauthOptions == null) {
							m_dv.m_oauthOptions = new Hashtable();
						}
						m_dv.m_oauthOptions.put(p.m_authKey, p.m_options);
					}
				}
				else if (m_subParser instanceof DatabaseScript.XMLParser) {
					if (m_dv.m_databaseScripts == null) {
						m_dv.m_databaseScripts = new Vector();
					}
					DatabaseScript.XMLParser p = (DatabaseScript.XMLParser)m_subParser;
					// Scripts are appended in document order.
					m_dv.m_databaseScripts.add(p.m_script);
				}
			}
			catch (Exception e) {
				throw new SAXException(e);
			}
		}

		/**
		 * Entities were added with their XML ids and no generated ones, so the container's m_maxId
		 * is set from getMaxId over the loaded entities.
		 */
		private void handleEndElement() {
			HashtableContainer entsContainer = (HashtableContainer)m_dv.m_elementContainers.get("Entities");
			entsContainer.m_maxId = HashtableContainer.getMaxId(entsContainer.getTable().values());
		}
		
		/**
		 * Only element_description text is kept; other tags flush the buffer without using it.
		 */
		private void handleCharBuffer(String qName) {
			if (qName.equalsIgnoreCase("element_description")) {
				m_dv.m_description = m_charBuffer.toString();
			}
		}
		
		/**
		 * The remaining ContentHandler callbacks are not needed here and do nothing.
		 */
		public void endDocument() throws org.xml.sax.SAXException {};
		public void endPrefixMapping(java.lang.String prefix) throws org.xml.sax.SAXException {};
		public void ignorableWhitespace(char[] ch, int start, int length) throws org.xml.sax.SAXException {};
		public void processingInstruction(java.lang.String target, java.lang.String data) throws org.xml.sax.SAXException {};
		public void setDocumentLocator(org.xml.sax.Locator locator) {};
		public void skippedEntity(java.lang.String name) throws org.xml.sax.SAXException {};
		public void startDocument() throws org.xml.sax.SAXException {};
		public void startPrefixMapping(java.lang.String prefix, java.lang.String uri) throws org.xml.sax.SAXException {};
		
	}
	
	/**
	 * Reads one dv_oauth_options element: its type attribute becomes m_authKey, and a nested
	 * oauth_options child supplies m_options; getEndElement names the tag that ends it.
	 */
	public static class OAuthOptionsXMLParser extends AbstractXMLParser {
		public static final String ELEMENT_TAG = "dv_oauth_options";
		public OAuthOptions m_options;
		public int m_authKey;
		
		public int startElement(Attributes attrs) throws SAXException {
			// read and initialize the type of authorization options
			String s = attrs.getValue("type");
			// A missing or non-numeric type makes parseInt throw NumberFormatException, which
			// fails the parse.
			m_authKey = Integer.parseInt(s);
			return IXMLParser.CONTINUE_REQUEST;
		}
				
		protected IXMLParser createSubParser(String qName, Attributes attrs) {
			if (qName.equalsIgnoreCase("oauth_options")) {
				return new OAuthOptions.XMLParser();
			}
			return null;
		}
		
		protected String getEndElement() {
			return ELEMENT_TAG;
		}
		
		/**
		 * Keeps the options only when the finished child was an oauth_options parser; otherwise
		 * m_options stays null.
		 */
		protected void handleEndChild() {
			if (m_subParser instanceof OAuthOptions.XMLParser) {
				this.m_options = ((OAuthOptions.XMLParser)m_subParser).m_options;
			}
		}
	}
}

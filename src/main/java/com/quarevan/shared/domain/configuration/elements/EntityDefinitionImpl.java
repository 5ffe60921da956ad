/*
 * Holds the configuration of one business-object entity type: scalar settings such as name, id,
 * intelligence, singleton flag, protection levels, service key, channels and persistence info,
 * plus four child containers for attributes, services, forms and presentation templates. The
 * child-access methods route an ElementKey by its first segment to the matching container, keep
 * the forms in step when attributes are added, removed or replaced, and record a MODIFY update on
 * the entity. The same state is converted to and from an openadaptor DataObject described by one
 * shared static SDOType, written as XML by toXML, and read back by the nested SAX-style XMLParser.
 * deepCopy reuses the DataObject round trip rather than copying fields directly.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceContainer;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.persistence.ForeignPersistenceInfo;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.EntityModelController;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Serves both as a node in the configuration element tree and as a service parameter; for the
 * second role asDataObject stores the concrete class name under "IServParam_FQN" alongside the
 * entity's own attributes.
 */
public class EntityDefinitionImpl extends AbstractConfigurationElement implements IEntityDefinition, IServiceParameter
{
	/**
	 * Attribute names used as keys in the DataObject form of the entity; init registers them in
	 * s_type and initialiseFromDataObject reads by the same names, so renaming one breaks reading
	 * data objects written under the old name.
	 */
	private final static String ATTR_NAME							= "Name";
	private final static String ATTR_DESCRIPTION					= "Description";
	private final static String ATTR_CATEGORY						= "Cat";
	private final static String ATTR_LAST_CHANGED					= "LCD";
	private final static String ATTR_INTELLIGENCE					= "Intell";
	private final static String ATTR_ATTRIBUTES						= "Attrs";
	private final static String ATTR_ATTR_FORMS						= "Forms";
	private final static String ATTR_PRESENTATIONS					= "Pres";
	private final static String ATTR_STORAGE_DEFINITION				= "StorDef";
	private final static String ATTR_CHANNELS						= "Channels";
	private final static String ATTR_CHANNEL_TYPE_ATTR				= "ChType";
	private final static String ATTR_DEFAULT_CHANNEL_TYPE			= "DefChType";
	private final static String ATTR_SINGLETON						= "Singleton";
	private final static String ATTR_ID								= "ID";
	private final static String ATTR_PROTECTION_LEVEL				= "Protected";
	private final static String ATTR_ATTR_PROTECTION_LEVEL			= "ATPL";
	private final static String ATTR_SERVICE_KEY					= "SK";
	
	/**
	 * Services and forms attributes each hold a one-element array whose single entry is the whole
	 * container's DataObject.
	 */
	private final static String ATTR_SERVICE_DEFINITIONS			= "ServDefs";
	/**
	 * Read only as a fallback inside initialiseFromDataObject when the forms attribute cannot be
	 * read; asDataObject never writes it and init does not add it to s_type.
	 */
	private final static String ATTR_ATTR_SECTIONS					= "Groups";
	
	/**
	 * Foreign and LDAP persistence details, each written as a one-element DataObject array when
	 * present and as null otherwise.
	 */
	private final static String ATTR_FOREIGN_INFO					= "FINF";
	private final static String ATTR_LDAP_INFO						= "LINF";
	/**
	 * Flat attributes consulted only on fallback paths while reading a data object; none of these
	 * four is registered in s_type by init.
	 */
	private final static String ATTR_WIZARD_NAVIGATION				= "Wizard";
	private final static String ATTR_FOREIGN_TABLE					= "FTable";
	private final static String ATTR_LDAP_PROTOTYPE_DN				= "LDAPP";
	
	
	
	
	/**
	 * Transient child containers, created in the constructor and recreated in
	 * initialiseFromDataObject. Their names match the first key segments used by getElement,
	 * putElement, removeElement, setElement and replaceElement, and replaceElement requires a
	 * replacing container to carry the same name.
	 */
	private transient AttributesContainer					m_attrsContainer;
	private transient EntityServicesContainer				m_servicesContainer;
	private transient EntityFormsContainer					m_formsContainer;
	private transient PresentationTemplateContainer			m_presentationsContainer;
	
	/**
	 * Shared by every instance; built by init on the first construction only, after that
	 * instance's containers exist, because init takes their SDO types as nested attribute types.
	 */
	private static transient SDOType s_type;

	private int												m_intelligence; // 0 - none, 1 - business, 2 - human, 3 - device, 4 - system
	/**
	 * Collection of ChannelInfo objects; may be null, in which case getChannels hands out a new
	 * empty Vector that is not stored.
	 */
	private Collection										m_channels;
	private String											m_defaultChannelType;
	private String											m_serviceKey;
	private boolean											m_isSingleton;
	/**
	 * Becomes null when a data object has no storage name; asDataObject and toXML both check for
	 * null before using it.
	 */
	private PersistenceInfo									m_persistenceInfo;
	/**
	 * Set to -1 when a data object carries no ID, and forced to
	 * AbstractElementContainer.SYSTEM_SETTINGS_ID for an entity named SystemSettings.
	 */
	private long											m_id;
	private int												m_protectionLevel;
	private int												m_attrProtectionLevel;
	
	
	public EntityDefinitionImpl()
	{
		super();
		setName("");
		setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		setSingleton(false);
		
		// Container names given here are the ones getKey returns and the first key segments the
		// routing methods compare against.
		m_attrsContainer = new AttributesContainer("Attributes");
		m_servicesContainer = new EntityServicesContainer("Services");
		m_formsContainer = new EntityFormsContainer("EForms");
		m_presentationsContainer = new PresentationTemplateContainer("EPresentations");
		m_persistenceInfo = new PersistenceInfo("Database");
		
		// The containers need this entity as parent before any routing call can reach them.
		setParentToContainers();
		
		// init must run after the containers above exist, since it reads their SDO types; later
		// instances find s_type set and skip it.
		if (s_type == null) init();
	}
	
	
	//-------------- Interface IConfigurationElement-----------
	public IConfigurationElement deepCopy()
	{
		// Copies by writing this entity to a DataObject and reading it into a new instance under
		// the fixed "0.34" version string the no-argument conversions also use. Any exception
		// during re-initialisation makes the method return null instead of a partial copy. The
		// transient containers of the copy are rebuilt from their DataObject forms, not shared
		// with this instance.
		EntityDefinitionImpl copy = new EntityDefinitionImpl();
		
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		DataObject dob = asDataObject(vi);
		try
		{
			copy.initialiseFromDataObject(dob, vi);
		}
		catch(Exception e)
		{
			return null;
		}
		return copy;
	}


	/**
	 * Returns the shared static type, which is null only until the first instance has been
	 * constructed.
	 */
	public DOType getSDOType() {return s_type;}
	//---------------------------------------------------
	
	
	public void setName(String name)
	{
		super.setName(name);
	}
	public long getId(){return m_id;}
	public void setId(long id){m_id = id;}
	
	public String getModelControllerClassName()
	{
		// Names the controller class by its class object, so a rename of EntityModelController is
		// picked up by the compiler.
		return EntityModelController.class.getName();
	}

	public int getProtectionLevel()
	{
		return m_protectionLevel;
	}
	public void setProtectionLevel(int value)
	{
		m_protectionLevel = value;
	}
	public int getAttributesProtectionLevel()
	{
		return m_attrProtectionLevel;
	}
	public void setAttributesProtectionLevel(int value)
	{
		m_attrProtectionLevel = value;
	}
	
	
	public boolean isIntelligent()
	{
		// Any intelligence value other than INTELLIGENCE_NONE counts as intelligent, including
		// values outside the named constants.
		if (getIntelligence() != IEntityDefinition.INTELLIGENCE_NONE) return true;
		else return false;
	}
	
	public int getIntelligence() {return m_intelligence;}
	public void setIntelligence(int value) {m_intelligence = value;}
	
	public Collection getAttributes()
	{
		// Values of the attributes container's table, in whatever order that table yields them.
		return m_attrsContainer.getTable().values();
	}
	/**
	 * Resolves a form by name, then a section of it by name, then maps each attribute name listed
	 * in the section to the matching attribute of this entity. Returns null when the form or
	 * section is missing or the section lists no names. Names with no matching attribute are
	 * skipped silently. For example, names ["ID", "Title", "Gone"] with only Title defined give [a
	 * new ID attribute, Title].
	 */
	public Collection getAttributesForSection(String formName, String sectionName)
	{
		Collection attrs = getAttributes();
		if (attrs == null) return null;
		
		EntityForm form = (EntityForm)ConfigurationModelUtils.findElementByName(m_formsContainer.getVector(), formName);
		if (form == null) return null;
		
		EntityFormSection section = form.getSection(sectionName);
		if (section == null) return null;
		
		Collection attrNames = section.getAttributeNames();
		if (attrNames == null || attrNames.size() == 0) return null;
		
		Vector results = new Vector(attrNames.size());
		Iterator iter = attrNames.iterator();
		String attrName;
		while(iter.hasNext())
		{
			attrName = (String)iter.next();
			// "ID" is not held in the attributes container, so a fresh INT64 attribute is built
			// for it on every call; if its constructor throws, the entry is simply left out of the
			// result.
			if (attrName.equals("ID"))
			{
				try
				{
					results.add(new EntityAttribute("ID", SDOType.INT64));
				}
				catch(Exception e){}
			}
			else
			{
				EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, attrName);
				if (ea != null) results.add(ea);
			}
		}
		return results;
	}

	public Collection getForms()
	{
		try
		{
			// A ResourceUnavailableException from the container yields null rather than an empty
			// collection, so callers such as toXML and getDefaultForm test for null.
			return m_formsContainer.getAllElements();
		}
		catch(ResourceUnavailableException rue)
		{
		}
		return null;
	}
	
	public Collection getPresentations()
	{
		try
		{
			return m_presentationsContainer.getAllElements();
		}
		catch(ResourceUnavailableException rue)
		{
		}
		return null;
	}
	
	/**
	 * Counts only attributes in the container; the reserved attributes added by buildEntityType
	 * are not included.
	 */
	public int getAttributeCount() {return m_attrsContainer.getTable().size();}

	public void setAttributes(Collection attributes, IEntityDefinition oldDef) throws DomainException
	{
		// Public entry point always asks for id generation; the XML parser calls setAttributes2
		// with false to keep parsed ids.
		setAttributes2(attributes, oldDef, true);
	}
	/**
	 * Builds a whole new attributes container from the given collection, passing as the third
	 * argument either the old definition's container or, when oldDef is null, this entity's
	 * current one, then swaps it in through setElement with a one-segment key. A null collection
	 * becomes an empty container. oldDef is cast to EntityDefinitionImpl, so another
	 * implementation of IEntityDefinition causes a ClassCastException.
	 */
	void setAttributes2(Collection attributes, IEntityDefinition oldDef, boolean generateId) throws DomainException
	{
		if (attributes == null) attributes = new Vector();
		AttributesContainer attrsContainer =
			new AttributesContainer("Attributes",
						attributes,
						(oldDef==null?m_attrsContainer:((EntityDefinitionImpl)oldDef).m_attrsContainer));
		// A one-segment key makes setElement call replaceContainer, which marks INSERT and DELETE
		// update info; the attribute hooks are not called on this path, so forms are not told
		// about individual attributes.
		setElement(new ElementKey("Attributes"), attrsContainer, generateId);
	}

	public void setForms(Collection forms, IEntityDefinition oldDef) throws DomainException
	{
		// Same container swap as setAttributes2, but ids are always generated for the forms.
		if (forms == null) forms = new Vector();
		EntityFormsContainer formsContainer =
			new EntityFormsContainer("EForms",
						forms,
						(oldDef==null?m_formsContainer:((EntityDefinitionImpl)oldDef).m_formsContainer));
		setElement(new ElementKey("EForms"), formsContainer, true);
	}
	
	public void setPresentations(Collection presentations, IEntityDefinition oldDef) throws DomainException
	{
		// Same container swap for presentation templates, with id generation on.
		if (presentations == null) presentations = new Vector();
		PresentationTemplateContainer presentationsContainer =
			new PresentationTemplateContainer("EPresentations",
						presentations,
						(oldDef==null?m_presentationsContainer:((EntityDefinitionImpl)oldDef).m_presentationsContainer));
		setElement(new ElementKey("EPresentations"), presentationsContainer, true);
	}

	public Collection getChannels()
	{
		// The fresh empty Vector is not stored, so adding to it has no effect when no channels are
		// set.
		return (m_channels == null ? new Vector() : m_channels);
	}
	public void setChannels(Collection channels) {m_channels = channels;}

	public String getDefaultChannelType(){return m_defaultChannelType;}
	public void setDefaultChannelType(String type){m_defaultChannelType = type;}
	
	public PersistenceInfo getPersistenceInfo(){return m_persistenceInfo;}
	public void setPersistenceInfo(PersistenceInfo info){m_persistenceInfo = info;}
	
	
	public boolean isSingleton(){return m_isSingleton;}
	public void setSingleton(boolean value){m_isSingleton = value;}
	//-------------------------------------------------------------------------------------

	//----------------------- Interface IEntityDefinition -----------------------
	public void addServiceDefinition(IEntityServiceDefinition def) throws DomainException
	{
		// Two-segment key {"Services", name} routes through putElement to the services container
		// and records a MODIFY update.
		putElement(new ElementKey(new Object[]{"Services", def.getName()}), def, true);
	}
	
	public Collection getServiceDefinitions()
	{
		try
		{
			return m_servicesContainer.getAllElements();
		}
		catch(ResourceUnavailableException rue)
		{
		}
		return null;
	}
	
	public IEntityServiceDefinition getServiceDefinition(String serviceName)
	{
		// Builds the same {"Services", name} key as addServiceDefinition and lets getElement route
		// it.
		return(IEntityServiceDefinition)getElement(new ElementKey(new Object[]{"Services", serviceName}));
	}
	
	public boolean removeServiceDefinition(String serviceName)
	{
		// Reports true only when the routed removal returned an element.
		if (removeElement(new ElementKey(new Object[]{"Services", serviceName})) != null) return true;
		else return false;
	}
	//---------------------------------------------------------------------------
	
	
	//----------------------- Child element access -----------
	public IConfigurationElement getElement(ElementKey key)
	{
		// Keys that are null, empty or whose first segment is not a String give null. A
		// one-segment key returns the container itself; a longer key is shortened with truncate(1)
		// and passed to that container. An unknown first segment or a ResourceUnavailableException
		// also gives null.
		if (key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String)) return null;
		String id = (String)key.m_key[0];
		try
		{
			if (id.equals("Attributes"))
			{
				if (key.m_key.length == 1) return m_attrsContainer;
				return m_attrsContainer.getElement(key.truncate(1));
			}
			else if (id.equals("Services"))
			{
				if (key.m_key.length == 1) return m_servicesContainer;
				return m_servicesContainer.getElement(key.truncate(1));
			}
			else if (id.equals("EForms"))
			{
				if (key.m_key.length == 1) return m_formsContainer;
				return m_formsContainer.getElement(key.truncate(1));
			}
			else if (id.equals("EPresentations"))
			{
				if (key.m_key.length == 1) return m_presentationsContainer;
				return m_presentationsContainer.getElement(key.truncate(1));
			}
		}
		catch(ResourceUnavailableException rue)
		{
		}
		return null;
	}

	public void putElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException
	{
		// Requires at least two segments, so whole containers cannot be put here; setElement
		// handles those. The containers always receive true for id generation regardless of the
		// generateId argument.
		if (key.m_key == null || key.m_key.length <= 1 || !(key.m_key[0] instanceof String))
		{
			throw new DomainException("Invalid key for entity definition");
		}
		String id = (String)key.m_key[0];
		try
		{
			if (id.equals("Attributes"))
			{
				m_attrsContainer.putElement(key.truncate(1), element, true);
				// A new attribute is also offered to the default form, if one exists.
				attributePut(element);
			}
			else if (id.equals("Services"))
			{
				m_servicesContainer.putElement(key.truncate(1), element, true);
			}
			else if (id.equals("EForms"))
			{
				m_formsContainer.putElement(key.truncate(1), element, true);
			}
			else if (id.equals("EPresentations"))
			{
				m_presentationsContainer.putElement(key.truncate(1), element, true);
			}
		}
		catch(ResourceUnavailableException rue)
		{
		}
		// Recorded even when the first segment matched no container or the container threw
		// ResourceUnavailableException.
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}

	public IConfigurationElement removeElement(ElementKey key)
	{
		// Keys with fewer than two segments return null, so a whole container cannot be removed by
		// key.
		if (key.m_key == null || key.m_key.length <= 1 || !(key.m_key[0] instanceof String)) return null;			
		String id = (String)key.m_key[0];
		IConfigurationElement removedElem = null;
		try
		{
			if (id.equals("Attributes"))
			{
				removedElem = m_attrsContainer.removeElement(key.truncate(1));
				// attributeRemoved ignores a null result because null fails its instanceof test.
				attributeRemoved(removedElem);
			}
			else if (id.equals("Services"))
			{
				removedElem = m_servicesContainer.removeElement(key.truncate(1));
			}
			else if (id.equals("EForms"))
			{
				removedElem = m_formsContainer.removeElement(key.truncate(1));
			}
			else if (id.equals("EPresentations"))
			{
				removedElem = m_presentationsContainer.removeElement(key.truncate(1));
			}
		}
		catch(ResourceUnavailableException rue)
		{
		}
		// MODIFY is recorded only when something was actually removed.
		if (removedElem != null) setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return removedElem;
	}

	public boolean removeElement(IConfigurationElement element)
	{
		// The four containers themselves can never be removed. Other elements are tried against
		// attributes, services, forms and presentations in that order, stopping at the first
		// container that reports a removal.
		if (element == m_attrsContainer || element == m_servicesContainer
		|| element == m_formsContainer || element == m_presentationsContainer) return false;
		boolean removed = false;
		try
		{
			removed = m_attrsContainer.removeElement(element);
			if (removed) attributeRemoved(element);
			else
			{
				removed = m_servicesContainer.removeElement(element);
				if (!removed)
				{
					removed = m_formsContainer.removeElement(element);
					if (!removed) removed = m_presentationsContainer.removeElement(element);
				}
			}
		}
		catch(ResourceUnavailableException rue)
		{
		}
		if (removed) setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return removed;
	}

	public IConfigurationElement setElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException
	{
		// A one-segment key swaps a whole container through replaceContainer; an unknown single
		// segment swaps nothing and returns null. Longer keys set a child inside the named
		// container. For attributes, replacing an existing one renames it in every form, while
		// adding a new one adds it to the default form. MODIFY is recorded whenever no
		// DomainException is thrown, even if nothing matched.
		if (key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String))
		{
			throw new DomainException("Invalid key for entity definition");
		}
		String id = (String)key.m_key[0];
		IConfigurationElement replacedElem = null;
		try
		{
			if (key.m_key.length == 1)
			{
				// replaceContainer casts the element to the container's own type; a mismatch
				// throws ClassCastException, which is not caught here.
				replacedElem = replaceContainer(id, element);
			}
			else if (id.equals("Attributes"))
			{
				replacedElem = m_attrsContainer.setElement(key.truncate(1), element, generateId);
				if (replacedElem != null) attributeReplaced(replacedElem, element);
				else attributePut(element);
			}
			else if (id.equals("Services"))
			{
				replacedElem = m_servicesContainer.setElement(key.truncate(1), element, generateId);
			}
			else if (id.equals("EForms"))
			{
				replacedElem = m_formsContainer.setElement(key.truncate(1), element, generateId);
			}
			else if (id.equals("EPresentations"))
			{
				replacedElem = m_presentationsContainer.setElement(key.truncate(1), element, generateId);
			}
		}
		catch(ResourceUnavailableException rue)
		{
		}
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return replacedElem;
	}

	public Collection getAllElements()
	{
		// Always these four containers in this fixed order.
		Vector results = new Vector(4);
		results.add(m_attrsContainer);
		results.add(m_servicesContainer);
		results.add(m_formsContainer);
		results.add(m_presentationsContainer);
		return results;
	}

	public boolean removeAllElements()
	{
		// Stops at the first container that refuses to empty; containers cleared before it stay
		// cleared and no MODIFY is recorded in that case.
		if (!m_attrsContainer.removeAllElements()) return false;
		// Called right after the attributes are cleared so every form drops its attribute
		// references before the other containers are touched.
		attributesRemoved();
		if (!m_servicesContainer.removeAllElements()) return false;
		if (!m_formsContainer.removeAllElements()) return false;
		if (!m_presentationsContainer.removeAllElements()) return false;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return true;
	}

	public IConfigurationElement replaceElement(ElementKey oldElementKey, IConfigurationElement newElement, ElementKey newElementKey) throws DomainException, ResourceUnavailableException
	{
		// Only the old key's first segment chooses the container; the new key's first segment is
		// not compared with it. Unlike the other routing methods, a ResourceUnavailableException
		// propagates to the caller.
		if (!(oldElementKey.m_key[0] instanceof String)) return null;
		
		String id = (String)oldElementKey.m_key[0];
		
		// Both keys with one segment mean a whole-container swap, and the new element's name must
		// equal the segment, e.g. a container named "EForms" for key {"EForms"}.
		if (oldElementKey.m_key.length == 1 && newElementKey.m_key.length == 1)
		{
			if (!newElement.getName().equals(id)) throw new DomainException("Invalid element in replace operation for entity "+getName());
			IConfigurationElement replacedElem = replaceContainer(id, newElement);
			if (replacedElem != null)
				setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
			return replacedElem;
		}
		// One key with a single segment and the other longer is rejected.
		if (newElementKey.m_key.length <= 1 || oldElementKey.m_key.length <= 1)
			throw new DomainException("Invalid key in replace operation for entity "+getName());
		
		IConfigurationElement replacedElem = null;
		if (id.equals("Attributes"))
		{
			replacedElem = m_attrsContainer.replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));
			// Only a successful replacement of an attribute by an attribute renames it in the
			// forms.
			if (replacedElem != null) attributeReplaced(replacedElem, newElement);
		}
		else if (id.equals("Services"))
		{
			replacedElem = m_servicesContainer.replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));
		}
		else if (id.equals("EForms"))
		{
			replacedElem = m_formsContainer.replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));
		}
		else if (id.equals("EPresentations"))
		{
			replacedElem = m_presentationsContainer.replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));
		}
		if (replacedElem != null)
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return replacedElem;
	}
	
	public Object getKey(IConfigurationElement element)
	{
		// Only the four containers have keys here, namely their names; any other element,
		// including a child of a container, gives null.
		if (element == m_attrsContainer) return m_attrsContainer.getName();
		else if (element == m_servicesContainer) return m_servicesContainer.getName();
		else if (element == m_formsContainer) return m_formsContainer.getName();
		else if (element == m_presentationsContainer) return m_presentationsContainer.getName();
		return null;
	}
	//------------------------------------------------------------
	
	//-------------------- Interface IResourceContainer ---------------------------------------
	public Collection getAvailableResourceGroups()
	{
		// Only presentation templates contribute resource groups, each keyed {"EPresentations",
		// template id}. An empty result or a ResourceUnavailableException gives null rather than
		// an empty collection.
		Vector results = new Vector();
		try
		{
			Collection presentations = m_presentationsContainer.getAllElements();
			if (presentations != null)
			{
				Iterator iter = presentations.iterator();
				while(iter.hasNext())
				{
					DataPresentationTemplate template = (DataPresentationTemplate)iter.next();
					results.add(getResourceGroupKey(template));
				}
			}
		} catch (ResourceUnavailableException e) {}
		return(results.size() > 0 ? results : null);
	}

	public Collection getLoadedResources()
	{
		// Builds one ResourceGroup per presentation template whose template data is loaded;
		// templates that are not loaded are skipped.
		Vector results = new Vector();
		try
		{
			Collection presentations = m_presentationsContainer.getAllElements();
			if (presentations != null)
			{
				Iterator iter = presentations.iterator();
				while(iter.hasNext())
				{
					DataPresentationTemplate template = (DataPresentationTemplate)iter.next();
					if (template.isTemplateLoaded())
					{
						try
						{
							IResourceContainer.ResourceGroup rGroup =
									new IResourceContainer.ResourceGroup();
							rGroup.m_groupKey = getResourceGroupKey(template);
							BinaryResource[] otherResources = template.getBinaryResources();
							// The template's own resource goes first and its other binary
							// resources follow; a template with 2 other resources gives an array
							// of 3 with the template at index 0.
							rGroup.m_resources = new BinaryResource[1+
									(otherResources==null?0:otherResources.length)];
							rGroup.m_resources[0] = template.getTemplate();
							if (otherResources != null)
							{
								System.arraycopy(otherResources, 0,
										rGroup.m_resources, 1, otherResources.length);
							}
							// A ResourceUnavailableException from one template skips only that
							// template's group; the loop carries on with the rest.
							results.add(rGroup);
						} catch (ResourceUnavailableException e) {}
					}
				}
			}
		} catch (ResourceUnavailableException e) {}
		return(results.size() > 0 ? results : null);
	}
	
	
	public void nullLoadedResources()
	{
		try
		{
			// Asks every presentation template to drop its resource data; a container failure
			// leaves all templates as they are.
			Collection presentations = m_presentationsContainer.getAllElements();
			if (presentations != null)
			{
				Iterator iter = presentations.iterator();
				while(iter.hasNext())
				{
					DataPresentationTemplate template = (DataPresentationTemplate)iter.next();
					template.nullResourcesData();
				}
			}
		} catch (ResourceUnavailableException e) {}
	}
	
	public String getCombinedResourceKey(DataPresentationTemplate template)
	{
		Collection presentations = null;
		// Any exception from the container is treated as having no presentations, which gives
		// null.
		try{presentations = m_presentationsContainer.getAllElements();}catch(Exception e){}
		if (presentations == null) return null;
		Iterator iter = presentations.iterator();
		DataPresentationTemplate dpt;
		while(iter.hasNext())
		{
			dpt = (DataPresentationTemplate)iter.next();
			// Matches by identity, so an equal template that is not this entity's own object is
			// not found; the combined key joins "Entities", this entity's id and the template's
			// resource group key.
			if (dpt == template) return ConfigurationModelUtils.createCombinedResourceKey(
							"Entities", getId(), getResourceGroupKey(template));
		}
		return null;
	}
	//---------------------------------------------------------------------------------------------

	
	public Collection getTemplateNames()
	{
		Collection presentations = getPresentations();
		// An empty presentations collection also gives null.
		if (presentations == null || presentations.size() == 0) return null;

		Vector names = new Vector(presentations.size());
		Iterator iter = presentations.iterator();
		while(iter.hasNext())
		{
			DataPresentationTemplate dt = (DataPresentationTemplate)iter.next();
			names.add(dt.getName());
		}
		return names;
	}
	//----------------------------------

	public String getServiceKey()
	{
		return m_serviceKey;
	}
	public void setServiceKey(String key)
	{
		m_serviceKey = key;
	}

	// ----------------------------- Data object conversion ---------------------
	public DataObject asDataObject()
	{
		// Uses the same fixed "0.34" version string as deepCopy and
		// initialiseFromDataObject(DataObject).
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		return asDataObject(vi);
	}

	public DataObject asDataObject(VersionInfo productVersion)
	{
		// Every attribute set below must be registered in s_type by init, otherwise
		// setAttributeValue is expected to throw InvalidParameterException.
		DataObject dataObject = new SimpleDataObject(s_type);
		try
		{
			// Records the concrete class name for the service-parameter use of this object.
			dataObject.setAttributeValue("IServParam_FQN", getClass().getName());
			dataObject.setAttributeValue(ATTR_NAME, m_name);
			dataObject.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dataObject.setAttributeValue(ATTR_CATEGORY, m_category);
			dataObject.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
			// Primitive fields are boxed because DataObject attributes hold objects.
			dataObject.setAttributeValue(ATTR_INTELLIGENCE, new Integer(m_intelligence));
			dataObject.setAttributeValue(ATTR_DEFAULT_CHANNEL_TYPE, m_defaultChannelType);
			dataObject.setAttributeValue(ATTR_SINGLETON, new Boolean(m_isSingleton));
			dataObject.setAttributeValue(ATTR_ID, new Long(m_id));
			dataObject.setAttributeValue(ATTR_PROTECTION_LEVEL, new Integer(m_protectionLevel));
			dataObject.setAttributeValue(ATTR_ATTR_PROTECTION_LEVEL, new Integer(m_attrProtectionLevel));
			dataObject.setAttributeValue(ATTR_SERVICE_KEY, m_serviceKey);

			
			// With no persistence info all three storage attributes are written as null; reading
			// back, a null storage name leaves the persistence info null.
			if (m_persistenceInfo == null)
			{
				dataObject.setAttributeValue(ATTR_STORAGE_DEFINITION, null);
				dataObject.setAttributeValue(ATTR_FOREIGN_INFO, null);
				dataObject.setAttributeValue(ATTR_LDAP_INFO, null);
			}
			else
			{
				dataObject.setAttributeValue(ATTR_STORAGE_DEFINITION, m_persistenceInfo.m_storageName);
				
				if (m_persistenceInfo.m_foreignInfo == null)
				{
					dataObject.setAttributeValue(ATTR_FOREIGN_INFO, null);
				}
				else
				{
					// Each nested persistence part is wrapped in a one-element array;
					// initialiseFromDataObject reads element 0.
					DataObject d = m_persistenceInfo.m_foreignInfo.asDataObject();
					dataObject.setAttributeValue(ATTR_FOREIGN_INFO, new DataObject[]{d});
				}
				
				if (m_persistenceInfo.m_ldapInfo == null)
				{
					dataObject.setAttributeValue(ATTR_LDAP_INFO, null);
				}
				else
				{
					DataObject d = m_persistenceInfo.m_ldapInfo.asDataObject();
					dataObject.setAttributeValue(ATTR_LDAP_INFO, new DataObject[]{d});
				}
			}
			
			// Each container is written as a one-element array holding its own DataObject,
			// produced with the caller's version info.
			DataObject[] attrDobs = new DataObject[1];
			attrDobs[0] = m_attrsContainer.asDataObject(productVersion);
			dataObject.setAttributeValue(ATTR_ATTRIBUTES, attrDobs);

			DataObject[] servDobs = new DataObject[1];
			servDobs[0] = m_servicesContainer.asDataObject(productVersion);
			dataObject.setAttributeValue(ATTR_SERVICE_DEFINITIONS, servDobs);

			DataObject[] formDobs = new DataObject[1];
			formDobs[0] = m_formsContainer.asDataObject(productVersion);
			dataObject.setAttributeValue(ATTR_ATTR_FORMS, formDobs);

			DataObject[] presDobs = new DataObject[1];
			presDobs[0] = m_presentationsContainer.asDataObject(productVersion);
			dataObject.setAttributeValue(ATTR_PRESENTATIONS, presDobs);

			// No channels and an empty channel collection are both written as null; reading back
			// gives an empty Vector either way.
			if (m_channels == null || m_channels.size() == 0)
			{
				dataObject.setAttributeValue(ATTR_CHANNELS, null);
			}
			else	//write as array of ChannelInfo objects
			{
				// Array sized from the collection, filled in iteration order; each element must be
				// a ChannelInfo.
				DataObject[] dobs = new DataObject[m_channels.size()];
				int i=0;
				Iterator iter = m_channels.iterator();
				ChannelInfo ci;
				while(iter.hasNext())
				{
					ci = (ChannelInfo)iter.next();
					dobs[i] = ci.asDataObject(productVersion);
					i++;
				}
				dataObject.setAttributeValue(ATTR_CHANNELS, dobs);
			}
		}
		catch(InvalidParameterException ipe){}
		return dataObject;
	}

	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		// Defaults the version to the same fixed "0.34" string used by asDataObject().
		initialiseFromDataObject(dob, vi);
	}
	
	/**
	 * Reads fields in a fixed order: the name is mandatory, most scalars fall back to defaults
	 * when missing, the storage attribute must exist, the attributes container must read cleanly,
	 * services and presentations are optional, forms fall back to the old section layout, and
	 * channels come before the default channel so the fallback can use them. All four containers
	 * are replaced with new ones, then reparented.
	 */
	public void initialiseFromDataObject(DataObject dataObject, VersionInfo productVersion) throws DataObjectException
	{
		try
		{
			// A missing or null name aborts with DataObjectException before any other field is
			// changed.
			m_name = (String)dataObject.getAttributeValue(ATTR_NAME);
			if (m_name == null) throw new DataObjectException(
					"Name for the entity is not defined in the data object");
		}
		catch(InvalidParameterException ipe)
		{
			throw new DataObjectException("Name for the entity is not defined in the data object");
		}
		try
		{
			m_description = (String)dataObject.getAttributeValue(ATTR_DESCRIPTION);
		}
		catch(InvalidParameterException ipe)
		{
			// Unlike category, a missing description leaves the previous m_description in place.
			System.err.println("Description for the entity is not defined in the data object. Using default value.");
		}
		try
		{
			m_category = (String)dataObject.getAttributeValue(ATTR_CATEGORY);
		}
		catch(InvalidParameterException ipe)
		{
			//Category is optional
			m_category = null;
		}
		try
		{
			m_lastChanged = (DateTimeHolder)dataObject.getAttributeValue(ATTR_LAST_CHANGED);
		}
		catch(InvalidParameterException ipe)
		{
			m_lastChanged = null;
		}
		try
		{
			Long l = (Long)dataObject.getAttributeValue(ATTR_ID);
			// A null ID becomes -1; a present but non-Long value throws ClassCastException, which
			// is not caught here.
			m_id = l==null?-1L:l.longValue();
		}
		catch(InvalidParameterException ipe)
		{
			m_id = -1L;
		}
		try
		{
			Integer intell = (Integer)dataObject.getAttributeValue(ATTR_INTELLIGENCE);
			m_intelligence = intell==null?IEntityDefinition.INTELLIGENCE_NONE:intell.intValue();
		}
		catch(InvalidParameterException ipe)
		{
			System.err.println("Intelligence for the entity is not defined in the data object. Using default value.");
			m_intelligence = IEntityDefinition.INTELLIGENCE_NONE;
		}
		try
		{
			m_serviceKey = (String)dataObject.getAttributeValue(ATTR_SERVICE_KEY);
		}
		catch(InvalidParameterException ipe)
		{
			m_serviceKey = null;
		}
		
		try
		{
			// A null storage name means no persistence info at all; a missing storage attribute
			// aborts with DataObjectException.
			String storageName = (String)dataObject.getAttributeValue(ATTR_STORAGE_DEFINITION);
			if (storageName == null) m_persistenceInfo = null;
			else
			{
				m_persistenceInfo = new PersistenceInfo(storageName);
				//Foreign info: nested data object, or else read from the flat attributes
				try
				{
					// Prefers the nested FINF array; only when that attribute is unknown to the
					// data object does it fall back to the flat FTable attribute, and then the
					// whole outer data object is handed to ForeignPersistenceInfo.
					DataObject[] d = (DataObject[])dataObject.getAttributeValue(ATTR_FOREIGN_INFO);
					if (d != null && d.length > 0)
					{
						m_persistenceInfo.m_foreignInfo = new ForeignPersistenceInfo();
						m_persistenceInfo.m_foreignInfo.initialiseFromDataObject(d[0]);
					}
				}
				catch(InvalidParameterException ipe)
				{
					try
					{
						String foreignTable = (String)dataObject.getAttributeValue(ATTR_FOREIGN_TABLE);
						if (foreignTable != null)
						{
							m_persistenceInfo.m_foreignInfo = new ForeignPersistenceInfo();
							m_persistenceInfo.m_foreignInfo.initialiseFromDataObject(dataObject);
						}
					}
					catch(Exception e){}
				}
				
				//LDAP info: nested data object, or else read from the flat attributes
				try
				{
					// Same nested-then-flat order for LDAP info, keyed on the LDAPP prototype
					// attribute in the flat case.
					DataObject[] d = (DataObject[])dataObject.getAttributeValue(ATTR_LDAP_INFO);
					if (d != null && d.length > 0)
					{
						m_persistenceInfo.m_ldapInfo = new LDAPPersistenceInfo();
						m_persistenceInfo.m_ldapInfo.initialiseFromDataObject(d[0]);
					}
				}
				catch(InvalidParameterException ipe)
				{
					try
					{
						String ldapProt = (String)dataObject.getAttributeValue(ATTR_LDAP_PROTOTYPE_DN);
						if (ldapProt != null)
						{
							m_persistenceInfo.m_ldapInfo = new LDAPPersistenceInfo();
							m_persistenceInfo.m_ldapInfo.initialiseFromDataObject(dataObject);
						}
					}
					catch(Exception e){}
				}
			}
		}
		catch(InvalidParameterException ipe)
		{
			throw new DataObjectException("Storage for the entity is not defined in the data object");
		}
		try
		{
			Boolean singleton = (Boolean)dataObject.getAttributeValue(ATTR_SINGLETON);
			// A null singleton value means false.
			m_isSingleton = singleton==null?false:singleton.booleanValue();
		}
		catch(InvalidParameterException ipe)
		{
			System.err.println("Singleton paramater for the entity is not defined in the data object. Using default value.");
			m_isSingleton = false;
		}
		// A name equal to SystemSettings, ignoring case, overrides the stored id and singleton
		// flag; this must follow the id and singleton reads above or they would overwrite it.
		if (m_name.equalsIgnoreCase("SystemSettings"))
		{
			m_id = AbstractElementContainer.SYSTEM_SETTINGS_ID;
			m_isSingleton = true;
		}
		//Protection level may be stored either as Boolean or as Integer
		try
		{
			// A Boolean true maps to PROTECTION_FULL and false to PROTECTION_NONE; an Integer is
			// taken as the level itself; null means PROTECTION_NONE.
			Object o = dataObject.getAttributeValue(ATTR_PROTECTION_LEVEL);
			if (o instanceof Boolean)
			{
				m_protectionLevel = ((Boolean)o).booleanValue()?IEntityDefinition.PROTECTION_FULL:IEntityDefinition.PROTECTION_NONE;
			}
			else
			{
				m_protectionLevel = (o==null?IEntityDefinition.PROTECTION_NONE:((Integer)o).intValue());
			}
		}
		catch(InvalidParameterException ipe)
		{
			m_protectionLevel = IEntityDefinition.PROTECTION_NONE;
		}
		try
		{
			Integer i = (Integer)dataObject.getAttributeValue(ATTR_ATTR_PROTECTION_LEVEL);
			// Null means the attribute-level constant PROTECTION_NONE from EntityAttribute, not
			// the entity-level one.
			m_attrProtectionLevel = (i==null?EntityAttribute.PROTECTION_NONE:i.intValue());
		}
		catch(InvalidParameterException ipe)
		{
			m_attrProtectionLevel = EntityAttribute.PROTECTION_NONE;
		}
		
		// Fresh container so attributes from a previous state never remain; any exception while
		// reading, not only a missing attribute, aborts with DataObjectException.
		m_attrsContainer = new AttributesContainer("Attributes");
		try
		{
			DataObject[] attrDobs = (DataObject[])dataObject.getAttributeValue(ATTR_ATTRIBUTES);
			if (attrDobs != null && attrDobs.length > 0) m_attrsContainer.initialiseFromDataObject(attrDobs[0], productVersion);
		}
		catch(Exception ipe)
		{
			throw new DataObjectException("Attributes for the entity are not defined in the data object or have invalid format."); 
		}
		m_servicesContainer = new EntityServicesContainer("Services");
		try
		{
			DataObject[] servDobs = (DataObject[])dataObject.getAttributeValue(ATTR_SERVICE_DEFINITIONS);
			// Any failure here leaves an empty services container and only logs to standard error.
			if (servDobs != null && servDobs.length > 0) m_servicesContainer.initialiseFromDataObject(servDobs[0], productVersion);
		}
		catch(Exception ipe)
		{
			//Services are optional
			System.err.println("Services of the entity are not defined in the data object or have invalid format. Entity will not have services.");
		}
		m_formsContainer = new EntityFormsContainer("EForms");
		try
		{
			// A null or empty forms array does not trigger the fallback; the container just stays
			// empty.
			DataObject[] formDobs = (DataObject[])dataObject.getAttributeValue(ATTR_ATTR_FORMS);
			if (formDobs != null && formDobs.length > 0) m_formsContainer.initialiseFromDataObject(formDobs[0], productVersion);
		}
		catch(Exception ipe)
		{
			//Fallback: build the main form from the form sections attribute
			try
			{
				// Fallback for data objects without a readable forms attribute: the old section
				// groups become one form named "Main", with wizard navigation read from the Wizard
				// flag, where null means false. If this fallback fails too, reading aborts.
				DataObject[] sectDobs = (DataObject[])dataObject.getAttributeValue(ATTR_ATTR_SECTIONS);
				if (sectDobs != null && sectDobs.length > 0)
				{
					FormSectionsContainer fc = new FormSectionsContainer();
					fc.initialiseFromOldDataObject(sectDobs[0], productVersion);
					
					EntityForm form = new EntityForm("Main", "Main form of the business object");
					form.setFormSections(fc.getAllElements(), null);
					Boolean b = (Boolean)dataObject.getAttributeValue(ATTR_WIZARD_NAVIGATION);
					form.setWizardStyleNavigation((b==null?false:b.booleanValue()));
					
					// Inserted under the single-segment key {0} with id generation on.
					m_formsContainer.putElement(new ElementKey(new Object[]{new Integer(0)}), form, true);
				}
			}
			catch(Exception e)
			{
				throw new DataObjectException("No forms are defined for the entity in the data object or have invalid format. Entity will not have form sections."); 
			}
		}
		m_presentationsContainer = new PresentationTemplateContainer("EPresentations");
		try
		{
			DataObject[] pDobs = (DataObject[])dataObject.getAttributeValue(ATTR_PRESENTATIONS);
			// Any failure leaves an empty presentations container.
			if (pDobs != null && pDobs.length > 0) m_presentationsContainer.initialiseFromDataObject(pDobs[0], productVersion);
		}
		catch(Exception ipe){} //presentations are an optional parameter
		
		// Needed because every container above is a new object without a parent.
		setParentToContainers();

		// Channels are always reset to a new Vector, so a data object with no channels still
		// yields an empty collection rather than null.
		m_channels = new Vector();
		DataObject[] dobs = null;
		try
		{
			dobs = (DataObject[])dataObject.getAttributeValue(ATTR_CHANNELS);
		}
		catch(Exception ipe)
		{
			System.err.println("Channels of the entity are not defined in the data object or have invalid format. Entity will not have channel types.");
		}
		if (dobs != null)
		{
			ChannelInfo ci;
			Object type;
			for (int i=0; i<dobs.length; i++)
			{
				ci = new ChannelInfo();
				type = null;
				try
				{
					// A channel whose ChType attribute is a String gets that type name and empty
					// Properties; any other channel is read in full by ChannelInfo.
					type = dobs[i].getAttributeValue(ATTR_CHANNEL_TYPE_ATTR);
				}
				catch(InvalidParameterException e){}
				if (type != null && type instanceof String)			// Plain type name: channel gets empty settings
				{
					ci.setTypeName((String)type);
					ci.setSettings(new Properties());
				}
				else
				{
					ci.initialiseFromDataObject(dobs[i], productVersion);
				}
				m_channels.add(ci);
			}
		}
		try
		{
			// When no default channel type is stored, the first channel's type is used; with
			// channels of types A and B, the default becomes A, and with no channels it stays
			// null.
			m_defaultChannelType = (String)dataObject.getAttributeValue(ATTR_DEFAULT_CHANNEL_TYPE);
			if (m_defaultChannelType == null)
			{
				//Fall back to the type of the first channel
				Collection channels = getChannels();
				if (channels != null && channels.size() > 0)
				{
					ChannelInfo ci = (ChannelInfo)channels.iterator().next();
					m_defaultChannelType = ci.getTypeName();
				}
			}
		}
		catch(InvalidParameterException ipe)
		{
			System.err.println("Default channel type for the entity is not defined in the data object. Using default value.");
			m_defaultChannelType = null;
		}

	}
	//-----------------------------------------------------------------
	
	
	public DataObject getPrototype() throws InvalidParameterException
	{
		// Builds the full attribute type first, so a duplicate attribute name surfaces here as
		// InvalidParameterException.
		EntityAttributeType type = buildEntityType();
		return Utils.getPrototypeForType(type);
	}
	
	/**
	 * Adds the reserved attributes from EntityImpl first, then this entity's own attributes.
	 * Defining an attribute with a reserved name, or two attributes with one name, raises
	 * DuplicateAttributeException, rethrown as InvalidParameterException carrying its message.
	 */
	public EntityAttributeType buildEntityType() throws InvalidParameterException
	{
		EntityAttributeType type;
		try
		{
			type = new EntityAttributeType(getName());
			
			Hashtable resAttrs = EntityImpl.getReservedAttributes();
			for(Enumeration e=resAttrs.elements(); e.hasMoreElements(); )
			{
				type.addAttribute((EntityAttribute)e.nextElement());
			}
			
			Collection attrs = getAttributes();
			for(Iterator iter=attrs.iterator(); iter.hasNext(); )
			{
				type.addAttribute((EntityAttribute)iter.next());
			}
		}
		catch(DuplicateAttributeException de)
		{
			throw new InvalidParameterException("Duplicate entity attribute detected " +de.getMessage());
		}
		return type;
	}
	
	/**
	 * Entity definitions are never document templates.
	 */
	public boolean isDocumentTemplate() {return false;}
	
	public boolean hasShortcuts()
	{
		// True as soon as one attribute has a non-null shortcut path; no attributes gives false.
		Collection attrs = getAttributes();
		if (attrs == null) return false;
		EntityAttribute ea;
		for(Iterator iter=attrs.iterator(); iter.hasNext(); )
		{
			ea = (EntityAttribute)iter.next();
			if (ea.getShortcutPath() != null) return true;
		}
		return false;
	}
	//-----------------------------------------------------------

	/** Custom implementation iterates separately through all types of
	 * XMLSerializable objects held by this object as children.
	 */
	public String toXML(int ident, IXMLHelper helper)
	{
		// The entity name is recorded on the helper before any child element is written.
		helper.setCurrentEntity(m_name);
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(ident, buffer);
		
		buffer.append("<");
		buffer.append(EntityDefinitionImpl.XMLParser.ELEMENT_TAG);
		// Name and id are always written; id -1 is written as is.
		buffer.append(" name=\"").append(ParserUtils.toXMLString(m_name)).append("\"");
		buffer.append(" id=\"").append(m_id).append("\"");
		addCategoryToXML(buffer);
		addLastChangedToXML(buffer);
		String intelligence = "";
		// An intelligence value matching none of the constants is written as an empty string,
		// which the parser ignores, leaving the default.
		if (m_intelligence == IEntityDefinition.INTELLIGENCE_BUSINESS) intelligence = "business";
		else if (m_intelligence == IEntityDefinition.INTELLIGENCE_DEVICE) intelligence = "device";
		else if (m_intelligence == IEntityDefinition.INTELLIGENCE_HUMAN) intelligence = "human";
		else if (m_intelligence == IEntityDefinition.INTELLIGENCE_NONE) intelligence = "none";
		else if (m_intelligence == IEntityDefinition.INTELLIGENCE_SYSTEM) intelligence = "system";
		buffer.append(" intelligence=\"").append(intelligence).append("\"");
		if (m_defaultChannelType != null)
		{
			buffer.append(" default_channel=\"").append(m_defaultChannelType).append("\"");
		}
		
		// Both protection level attributes are always written, possibly with empty values.
		appendProtectionLevels(m_protectionLevel, m_attrProtectionLevel, buffer);

		if (m_isSingleton)
		{
			buffer.append(" singleton=\"true\"");
		}
		
		if (m_serviceKey != null)
		{
			buffer.append(" service_key=\"")
						.append(ParserUtils.toXMLString(m_serviceKey)).append("\"");
		}
				
		buffer.append("> \r\n");
		
		descriptionToXML(ident + 2, helper, buffer);

		// In comparison mode attributes, forms, presentations and rule collections are left out,
		// while persistence info, channels and services are still written.
		if (!helper.forComparison())
		{
			Collection attrs = getAttributes();
			if (attrs != null)
			{
				EntityAttribute ea;
				for(Iterator iter=attrs.iterator(); iter.hasNext(); )
				{
					ea = (EntityAttribute)iter.next();
					buffer.append(ea.toXML(ident + 2, helper)).append("\r\n");
				}
			}
		}
		if (m_persistenceInfo != null)
		{
			// Persistence info is written without the helper, only with the indentation.
			buffer.append(m_persistenceInfo.toXML(ident + 2)).append("\r\n");
		}
		
		if (!helper.forComparison())
		{
			Collection forms = getForms();
			if (forms != null)
			{
				EntityForm form;
				for(Iterator iter=forms.iterator(); iter.hasNext(); )
				{
					form = (EntityForm)iter.next();
					buffer.append(form.toXML(ident + 2, helper)).append("\r\n");
				}
			}
			
			Collection presentations = getPresentations();
			if (presentations != null)
			{
				DataPresentationTemplate dpt;
				for(Iterator iter=presentations.iterator(); iter.hasNext(); )
				{
					dpt = (DataPresentationTemplate)iter.next();
					buffer.append(dpt.toXML(ident + 2, helper)).append("\r\n");
				}
			}
		}
		
		if (m_channels != null)
		{
			ChannelInfo ci;
			for(Iterator iter=m_channels.iterator(); iter.hasNext(); )
			{
				ci = (ChannelInfo)iter.next();
				buffer.append(ci.toXML(ident + 2)).append("\r\n");
			}
		}
		// Services are written in both modes; a null collection from a failing container writes
		// none.
		Collection services = getServiceDefinitions();
		if (services != null)
		{
			IEntityServiceDefinition sd;
			for(Iterator iter=services.iterator(); iter.hasNext(); )
			{
				sd = (IEntityServiceDefinition)iter.next();
				buffer.append(sd.toXML(ident + 2, helper)).append("\r\n");
			}
		}
		
		if (!helper.forComparison())
		{
			// Rule collections are looked up on the helper by event type and entity name, for
			// after-modify and before-delete events; only those present are written.
			RuleCollection rc = helper.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, m_name));
			if (rc != null)
			{
				buffer.append(rc.toXML(ident + 2, helper)).append("\r\n");
			}
			
			rc = helper.getRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, m_name));
			if (rc != null)
			{
				buffer.append(rc.toXML(ident + 2, helper)).append("\r\n");
			}
		}
		
		
		// The closing tag uses the same indentation as the opening one.
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(EntityDefinitionImpl.XMLParser.ELEMENT_TAG);
		buffer.append("> \r\n");
		return buffer.toString();
	}
	
	
	public static ElementKey getResourceGroupKey(EntityForm form)
	{
		// Resource group key of a form, e.g. form id 7 gives {"EForms", "7"}.
		return new ElementKey(new Object[]{"EForms", new Long(form.getId()).toString()});
	}
	public static ElementKey getResourceGroupKey(EntityFormSection efs, long formId)
	{
		// Four segments: form container, form id, section container and section id, all ids as
		// decimal strings.
		return new ElementKey(new Object[]{"EForms", new Long(formId).toString(),
				"EFormSections", new Long(efs.getId()).toString()});
	}
	public static ElementKey getResourceGroupKey(DataPresentationTemplate template)
	{
		// Used as the presentation template's resource group key by the resource methods above.
		return new ElementKey(new Object[]{"EPresentations", new Long(template.getId()).toString()});
	}
	
	
	//Looks up a service by name among the provider's service definitions
	public static IEntityServiceDefinition findService(String serviceName,
			IEntityDefinition provider)
	{
		// Linear search by exact name; returns the first match, or null when the provider has no
		// services or none matches.
		Collection services = provider.getServiceDefinitions();
		if (services == null) return null;
		Iterator iter = services.iterator();
		IEntityServiceDefinition sdef;
		while(iter.hasNext())
		{
			sdef = (IEntityServiceDefinition)iter.next();
			if (sdef.getName().equals(serviceName)) return sdef;
		}
		return null;
	}
	
	
	public void resetMaxAttrId()
	{
		try
		{
			// Sets the attributes container's m_maxId to one more than the value getMaxId returns
			// for its elements; any exception leaves m_maxId unchanged.
			long maxId = AbstractElementContainer.getMaxId(m_attrsContainer.getAllElements());
			m_attrsContainer.m_maxId = maxId+1;
		}
		catch(Exception e) {}
	}
	
	
	/**
	 * Entity protection is matched against the literal codes 1, 2 and 0, written as full, name and
	 * none; attribute protection is matched against EntityAttribute constants. Unmatched values
	 * are written as empty strings.
	 */
	static void appendProtectionLevels(int protectionLevel,
			int attrProtectionLevel, StringBuffer buffer)
	{
		String pl = "";
		if (protectionLevel == 1) pl = "full";
		else if (protectionLevel == 2) pl = "name";
		else if (protectionLevel == 0) pl = "none";
		buffer.append(" protection_level=\"").append(pl).append("\"");
		
		String apl = "";
		if (attrProtectionLevel == EntityAttribute.PROTECTION_FULL)
			apl = "full";
		else if (attrProtectionLevel == EntityAttribute.PROTECTION_NAME_AND_TYPE)
			apl = "name_and_type";
		else if (attrProtectionLevel == EntityAttribute.PROTECTION_NONE)
			apl = "none";
		else if (attrProtectionLevel == EntityAttribute.PROTECTION_NOT_VISIBLE)
			apl = "not_visible";
		else if (attrProtectionLevel == EntityAttribute.PROTECTION_RULES)
			apl = "rules";
		buffer.append(" attribute_protection_level=\"").append(apl).append("\"");
	}
	
	//====================== Implementation ===========================
	private IConfigurationElement replaceContainer(String id, IConfigurationElement element)
	{
		// Marks the new container as INSERT referring to the old one and the old container as
		// DELETE referring to the new one, then swaps the field and reparents the new container.
		// An unknown id changes nothing and returns null.
		IConfigurationElement replacedElem = null;
		if (id.equals("Attributes"))
		{
			element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, m_attrsContainer), false);
			m_attrsContainer.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, element), false);
			
			replacedElem = m_attrsContainer;
			m_attrsContainer = (AttributesContainer)element;
			m_attrsContainer.setParent(this);
		}
		else if (id.equals("Services"))
		{
			element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, m_servicesContainer), false);
			m_servicesContainer.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, element), false);
			
			replacedElem = m_servicesContainer;
			m_servicesContainer = (EntityServicesContainer)element;
			m_servicesContainer.setParent(this);
		}
		else if (id.equals("EForms"))
		{
			element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, m_formsContainer), false);
			m_formsContainer.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, element), false);
			
			replacedElem = m_formsContainer;
			m_formsContainer = (EntityFormsContainer)element;
			m_formsContainer.setParent(this);
		}
		else if (id.equals("EPresentations"))
		{
			element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, m_presentationsContainer), false);
			m_presentationsContainer.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, element), false);
			
			replacedElem = m_presentationsContainer;
			m_presentationsContainer = (PresentationTemplateContainer)element;
			m_presentationsContainer.setParent(this);
		}

		return replacedElem;
	}
	
	private void setParentToContainers()
	{
		// Each container must point back to this entity; called after construction and after
		// reading a data object.
		m_attrsContainer.setParent(this);
		m_servicesContainer.setParent(this);
		m_formsContainer.setParent(this);
		m_presentationsContainer.setParent(this);
	}
	
	//returns null when none found
	private EntityForm getDefaultForm()
	{
		// Returns the first form flagged as default; null when there are no forms or none is
		// flagged.
		Collection forms = getForms();
		if (forms == null) return null;
		Iterator iter = forms.iterator();
		EntityForm form;
		while(iter.hasNext())
		{
			form = (EntityForm)iter.next();
			if (form.isDefaultForm()) return form;
		}
		return null;
	}

	private void attributePut(IConfigurationElement element)
	{
		// Only EntityAttribute elements are propagated, and only to the default form; other forms
		// do not receive new attributes.
		if (!(element instanceof EntityAttribute)) return;
		EntityForm defaultForm = getDefaultForm();
		if (defaultForm != null) defaultForm.attributeAdded((EntityAttribute)element);
	}
	
	private void attributeRemoved(IConfigurationElement element)
	{
		// Unlike additions, removals are pushed to every form.
		if (!(element instanceof EntityAttribute)) return;
		Collection forms = getForms();
		if (forms == null) return;
		Iterator iter = forms.iterator();
		EntityForm form;
		while(iter.hasNext())
		{
			form = (EntityForm)iter.next();
			form.attributeRemoved((EntityAttribute)element);
		}
	}
	
	private void attributesRemoved()
	{
		// Tells every form that all attributes are gone.
		Collection forms = getForms();
		if (forms == null) return;
		Iterator iter = forms.iterator();
		EntityForm form;
		while(iter.hasNext())
		{
			form = (EntityForm)iter.next();
			form.attributesRemoved();
		}
	}
	
	private void attributeReplaced(IConfigurationElement oldElem, IConfigurationElement newElem)
	{
		// Forms receive the old and new names only, and only when both elements are attributes.
		if (!(oldElem instanceof EntityAttribute) || !(newElem instanceof EntityAttribute)) return;
		String oldName = oldElem.getName();
		String newName = newElem.getName();
		Collection forms = getForms();
		if (forms == null) return;
		Iterator iter = forms.iterator();
		EntityForm form;
		while(iter.hasNext())
		{
			form = (EntityForm)iter.next();
			form.attributeReplaced(oldName, newName);
		}
	}
	
	/**
	 * s_type is assigned before the attributes are added, so if any addition throws, the partly
	 * built type stays in place and later constructors do not call init again. Nested attribute
	 * types come from this instance's containers and from throwaway helper objects.
	 */
	private void init()
	{
		s_type = new SDOType("EntityDefinitionImpl");
		try
		{
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_CATEGORY, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_INTELLIGENCE, SDOType.INT32);
			s_type.addAttribute(ATTR_ATTRIBUTES, m_attrsContainer.getSDOType());
			s_type.addAttribute(ATTR_STORAGE_DEFINITION, SDOType.STRING);
			s_type.addAttribute(ATTR_CHANNELS, new ChannelInfo().getSDOType());
			s_type.addAttribute(ATTR_DEFAULT_CHANNEL_TYPE, SDOType.STRING);
			s_type.addAttribute(ATTR_SERVICE_DEFINITIONS, m_servicesContainer.getSDOType());
			s_type.addAttribute(ATTR_SINGLETON, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_ATTR_FORMS, m_formsContainer.getSDOType());
			s_type.addAttribute(ATTR_PRESENTATIONS, m_presentationsContainer.getSDOType());
			s_type.addAttribute(ATTR_PROTECTION_LEVEL, SDOType.INT32);
			s_type.addAttribute(ATTR_ATTR_PROTECTION_LEVEL, SDOType.INT32);
			s_type.addAttribute(ATTR_SERVICE_KEY, SDOType.STRING);
			s_type.addAttribute(ATTR_FOREIGN_INFO, new ForeignPersistenceInfo().getSDOType());
			s_type.addAttribute(ATTR_LDAP_INFO, new LDAPPersistenceInfo().getSDOType());
		}
		catch(Exception e){}
	}
	
	

	/**
	 * Parses one object_definition element into a new entity; child elements are either gathered
	 * in vectors and installed together at the end tag, or applied at once.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		public static final String ELEMENT_TAG = "object_definition";
		
		/**
		 * Public so the enclosing parser can read the finished entity after the end tag.
		 */
		public EntityDefinitionImpl m_entity;
		private IXMLHelper m_helper;
		
		/**
		 * Each vector stays null until its first child arrives; the setters called in
		 * handleEndElement turn null into empty containers, and setChannels stores null as is.
		 */
		private transient Vector m_attrs, m_forms, m_presentations, m_channels;
		
		public XMLParser(IXMLHelper helper)
		{
			super();
			m_entity = new EntityDefinitionImpl();
			m_helper = helper;
		}
		
		
		public int startElement( Attributes attrs ) throws SAXException
		{
			// The name is mandatory; the id is parsed with Long.parseLong, so a missing or
			// non-numeric id throws NumberFormatException.
			m_entity.m_name = attrs.getValue("name");
			if (m_entity.m_name == null) throw new SAXException("No name specified for business object");
			m_entity.m_id = Long.parseLong(attrs.getValue("id"));
			m_entity.m_category = attrs.getValue("category");
			
			String s = attrs.getValue("last_changed");
			if (s != null)
				try{m_entity.m_lastChanged = DateTimeHolder.parseDateTime(s);}
				catch(Exception e){}
			String intelligence = attrs.getValue("intelligence");
			// Intelligence is matched ignoring case; a missing or unrecognised value keeps the
			// INTELLIGENCE_NONE set by the constructor.
			if (intelligence != null)
			{
				if (intelligence.equalsIgnoreCase("none"))
				m_entity.m_intelligence = IEntityDefinition.INTELLIGENCE_NONE;
				else if (intelligence.equalsIgnoreCase("business"))
				m_entity.m_intelligence = IEntityDefinition.INTELLIGENCE_BUSINESS;
				else if (intelligence.equalsIgnoreCase("device"))
				m_entity.m_intelligence = IEntityDefinition.INTELLIGENCE_DEVICE;
				else if (intelligence.equalsIgnoreCase("human"))
				m_entity.m_intelligence = IEntityDefinition.INTELLIGENCE_HUMAN;
				else if (intelligence.equalsIgnoreCase("system"))
				m_entity.m_intelligence = IEntityDefinition.INTELLIGENCE_SYSTEM;
			}
			
			m_entity.m_defaultChannelType = attrs.getValue("default_channel");
			s = attrs.getValue("singleton");
			// Only "true", ignoring case, sets the flag; anything else keeps false.
			if (s != null && s.equalsIgnoreCase("true")) m_entity.m_isSingleton = true;
			
			m_entity.m_serviceKey = attrs.getValue("service_key");
			
			parseProtectionLevels(attrs);
			
			return IXMLParser.CONTINUE_REQUEST;
		}
		
		private void parseProtectionLevels(Attributes attrs)
		{
			// Missing or unrecognised values leave the current levels untouched; "name" maps to
			// PROTECTION_NAME_ONLY.
			String pl = attrs.getValue("protection_level");
			if (pl != null)
			{
				if (pl.equalsIgnoreCase("none"))
					m_entity.m_protectionLevel = IEntityDefinition.PROTECTION_NONE;
				else if (pl.equalsIgnoreCase("full"))
					m_entity.m_protectionLevel = IEntityDefinition.PROTECTION_FULL;
				else if (pl.equalsIgnoreCase("name"))
					m_entity.m_protectionLevel = IEntityDefinition.PROTECTION_NAME_ONLY;
			}

			String apl = attrs.getValue("attribute_protection_level");
			if (apl != null)
			{
				if (apl.equalsIgnoreCase("none"))
					m_entity.m_attrProtectionLevel = EntityAttribute.PROTECTION_NONE;
				else if (apl.equalsIgnoreCase("full"))
					m_entity.m_attrProtectionLevel = EntityAttribute.PROTECTION_FULL;
				else if (apl.equalsIgnoreCase("name_and_type"))
					m_entity.m_attrProtectionLevel = EntityAttribute.PROTECTION_NAME_AND_TYPE;
				else if (apl.equalsIgnoreCase("not_visible"))
					m_entity.m_attrProtectionLevel = EntityAttribute.PROTECTION_NOT_VISIBLE;
				else if (apl.equalsIgnoreCase("rules"))
					m_entity.m_attrProtectionLevel = EntityAttribute.PROTECTION_RULES;
			}
		}

		
		protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			// Element names are matched ignoring case; any other child, such as
			// element_description, gets no sub-parser.
			if (qName.equalsIgnoreCase("attribute_definition"))
			{
				return new EntityAttribute.XMLParser();
			}
			if (qName.equalsIgnoreCase("persistence_info"))
			{
				return new PersistenceInfo.XMLParser();
			}
			if (qName.equalsIgnoreCase("form_definition"))
			{
				return new EntityForm.XMLParser();
			}
			if (qName.equalsIgnoreCase("presentation_definition"))
			{
				return new DataPresentationTemplate.XMLParser();
			}
			if (qName.equalsIgnoreCase("channel_definition"))
			{
				return new ChannelInfo.XMLParser();
			}
			if (qName.equalsIgnoreCase("object_service_definition"))
			{
				return new EntityServiceDefinitionImpl.XMLParser();
			}
			if (qName.equalsIgnoreCase("rule_collection"))
			{
				return new RuleCollection.XMLParser();
			}
			return null;
		}
		
		protected String getEndElement(){return ELEMENT_TAG;}
		
		protected boolean supportsCharBuffer(String qName)
		{
			// Only the description element's text is buffered.
			return qName.equalsIgnoreCase("element_description");
		}
		protected void handleCharBuffer(String qName)
		{
			if (qName.equalsIgnoreCase("element_description")) m_entity.m_description = m_charBuffer.toString();
		}
		
		protected void handleEndChild() throws Exception
		{
			// Attributes, forms, presentations and channels are collected for handleEndElement,
			// persistence info replaces the current one immediately, services are added to the
			// entity at once, and rule collections go to the helper with their own key rather than
			// to the entity.
			if (m_subParser instanceof EntityAttribute.XMLParser)
			{
				if (m_attrs == null) m_attrs = new Vector();
				m_attrs.add(((EntityAttribute.XMLParser)m_subParser).m_attribute);
			}
			else if (m_subParser instanceof PersistenceInfo.XMLParser)
			{
				m_entity.m_persistenceInfo = ((PersistenceInfo.XMLParser)m_subParser).m_info;
			}
			else if (m_subParser instanceof EntityForm.XMLParser)
			{
				if (m_forms == null) m_forms = new Vector();
				m_forms.add(((EntityForm.XMLParser)m_subParser).m_form);
			}
			else if (m_subParser instanceof DataPresentationTemplate.XMLParser)
			{
				if (m_presentations == null) m_presentations = new Vector();
				m_presentations.add(((DataPresentationTemplate.XMLParser)m_subParser).m_template);
			}
			else if (m_subParser instanceof ChannelInfo.XMLParser)
			{
				if (m_channels == null) m_channels = new Vector();
				m_channels.add(((ChannelInfo.XMLParser)m_subParser).m_info);
			}
			else if (m_subParser instanceof EntityServiceDefinitionImpl.XMLParser)
			{
				// addServiceDefinition records a MODIFY update on the entity during parsing.
				m_entity.addServiceDefinition(((EntityServiceDefinitionImpl.XMLParser)m_subParser).m_service);
			}
			else if (m_subParser instanceof RuleCollection.XMLParser)
			{
				RuleCollection.XMLParser p = (RuleCollection.XMLParser)m_subParser;
				m_helper.addRuleCollection(p.m_rc, p.m_brk);
			}
		}

		protected void handleEndElement() throws Exception
		{
			// Attributes are installed without id generation so the ids read from XML are kept;
			// forms and presentations go through setters that generate ids.
			m_entity.setAttributes2(m_attrs, null, false);
			m_entity.setForms(m_forms, null);
			m_entity.setPresentations(m_presentations, null);
			m_entity.setChannels(m_channels);
			
			//Recompute the max ids from the parsed elements
			m_entity.m_attrsContainer.m_maxId = HashtableContainer.getMaxId(m_entity.m_attrsContainer.getTable().values());
			m_entity.m_formsContainer.m_maxId = HashtableContainer.getMaxId(m_entity.m_formsContainer.m_vector);
			m_entity.m_presentationsContainer.m_maxId = HashtableContainer.getMaxId(m_entity.m_presentationsContainer.getTable().values());
			m_entity.m_servicesContainer.m_maxId = HashtableContainer.getMaxId(m_entity.m_servicesContainer.getTable().values());
		}
		
	}
}

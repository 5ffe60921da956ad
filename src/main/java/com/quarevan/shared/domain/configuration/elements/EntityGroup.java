/*
 * Models a named group that holds a collection of member name strings, a numeric id and one child
 * container of presentation templates, which is reached under the key part "EPresentations". The
 * key-based container methods check that the first key part is "EPresentations", drop that part,
 * and pass the rest to the child container; most of them then mark the group as modified with
 * setUpdateInfo. The group converts itself to and from a SimpleDataObject using static SDO types
 * that the first constructor call builds, and it writes itself as XML. The nested XMLParser
 * rebuilds a group from that XML, gathers presentations from sub-parsers and installs them only
 * when the group element ends. The resource methods expose each presentation's binary data,
 * grouped under keys from getResourceGroupKey.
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
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.IResourceContainer;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.EntityGroupModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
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

public class EntityGroup extends AbstractConfigurationElement implements IElementContainer, ITemplateContainer, IServiceParameter, Serializable{

	// Stores all members of the group as a collection of Strings.
	private Collection m_entityNames;
	
	// This is an internal ID of the group.
	private long m_id;
	
	/**
	 * Shared by all instances and built once by initType on the first construction; s_memberType
	 * describes each entry of the Members array, which holds one member name.
	 */
	private transient static SDOType s_type = null;
	private transient static SDOType s_memberType = null;
	
	/**
	 * Attribute names used in the data object form; each must match a name registered in initType,
	 * or setting or reading that attribute fails.
	 */
	private final static String ATTR_NAME = "Name";
	private final static String ATTR_LAST_CHANGED = "LCD";
	private final static String ATTR_ID = "ID";	
	private final static String ATTR_MEMBER_NAME = "MName";
	private final static String ATTR_DESCRIPTION = "Descr";
	private final static String ATTR_MEMBERS = "Members";
	private final static String ATTR_PRESENTATIONS = "Pres";	
	
	// This is a combined container for all presentations.
	private transient PresentationTemplateContainer m_presentationsContainer;

	/**
	 * Creates an empty Entity group.
	 * 
	 * @param name Name of the group.
	 */
	public EntityGroup(String name){
		// m_name and the other unprefixed-type fields such as m_description and m_lastChanged are
		// inherited from the superclass.
		m_name = name;
		m_entityNames = new Vector();
		// Builds the SDO types on the first construction, so asDataObject always has a type to
		// create objects from.
		if(s_type == null)
			initType();
		// The container's name equals the key part that getElement, putElement and the other
		// key-based methods match on, and the parent link ties it back to this group.
		m_presentationsContainer = new PresentationTemplateContainer("EPresentations");
		m_presentationsContainer.setParent(this);
	}
	
	/**
	 * Default constructor.
	 */
	public EntityGroup(){
		if(s_type == null)
			initType();
		m_entityNames = new Vector();
		m_presentationsContainer = new PresentationTemplateContainer("EPresentations");
		m_presentationsContainer.setParent(this);
	}
	
	/**
	 * This method returns all group members as a collection of strings.
	 * 
	 * @return Collection of strings.
	 */
	public Collection getMembers(){
		// Returns the live collection, not a copy, so changes made by callers change the group; it
		// can be null after initialiseFromDataObject reads an object with no members.
		return m_entityNames;
	}
	
	/**
	 * This method sets all group members. Group members are supplied as a collection
	 * of strings.
	 * 
	 * @param members Collection with members.
	 */
	public void setMembers(Collection members){
		// Stores the reference as given; null is allowed and is handled by hasMember, asDataObject
		// and toXML.
		m_entityNames = members;
	}
	
	/**
	 * This methods checks if the name supplied is a member of the group.
	 * 
	 * @param memberName Name of the group member.
	 * @return True - if supplied name is a group member.
	 */
    public boolean hasMember(String memberName){
        // Null-safe check; contains compares with equals, so the match is exact and
        // case-sensitive.
        if(m_entityNames != null && m_entityNames.contains(memberName))
            return true;
        else
            return false;
    }
        
	/**
	 * Returns the model controller of the business object group.
	 * 
	 * @return Name of the class.
	 */
	public String getModelControllerClassName(){
		return EntityGroupModelController.class.getName();
	}
	
	/**
	 * Returns collection of all presentations of this group.
	 * 
	 * @return Collection of presentations.
	 */
	public Collection getPresentations(){
		// Reports an unavailable container as null instead of throwing; getTemplateNames and toXML
		// treat null as no presentations.
		try{
			return m_presentationsContainer.getAllElements();
		} catch (ResourceUnavailableException rue){
			return null;
		} 
	}
	
	/**
	 * Sets the new set of wrapped presentations as members of this group. 
	 * 
	 * @param presentations Collection of presentations.
	 * @throws DomainException
	 */
	public void setPresentations(Collection presentations) throws DomainException{
		// Builds a new container from the given presentations, then calls setElement with a
		// one-part key, which swaps out the whole container and records INSERT and DELETE update
		// info on the new and old containers.
		PresentationTemplateContainer pc = new PresentationTemplateContainer("EPresentations", presentations, m_presentationsContainer);
		setElement(new ElementKey("EPresentations"), pc, true);
	}
    
	public IConfigurationElement getElement(ElementKey key){
		// A one-part key {"EPresentations"} returns the container itself, and a longer key is
		// resolved inside it with the first part dropped, e.g. {"EPresentations","5"} becomes a
		// lookup of {"5"}; any other first part gives null.
		if(key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String))
			return null;
		
		String id = (String)key.m_key[0];
		try{
			if(!id.equals("EPresentations"))
				return null;
			
			if(key.m_key.length == 1)
				return m_presentationsContainer;

			return m_presentationsContainer.getElement(key.truncate(1));
		} catch (ResourceUnavailableException rue){
			return null;
		} 
	}

	public void putElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException {
		// At least two parts are required, so the container itself cannot be put. The update info
		// is recorded even when the id does not match.
		if(key.m_key == null || key.m_key.length <= 1 || !(key.m_key[0] instanceof String))
			throw new DomainException("Invalid key for entity definition");

		String id = (String)key.m_key[0];
		try{
			if(id.equals("EPresentations"))
				m_presentationsContainer.putElement(key.truncate(1), element, generateId);
		} catch (ResourceUnavailableException rue){
			// Turns the container's unavailability into a DomainException that names this group.
			throw new DomainException("Presentations container is unavailable for entity group " + getName());
		}
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}

	public IConfigurationElement removeElement(ElementKey key) {
		// Keys with fewer than two parts return null, so the container itself can never be removed
		// by key; an unavailable container also yields null.
		if(key.m_key == null || key.m_key.length <= 1 || !(key.m_key[0] instanceof String))
			return null;

		String id = (String)key.m_key[0];
		IConfigurationElement removedElem = null;
		try{
			if(id.equals("EPresentations"))
				removedElem = m_presentationsContainer.removeElement(key.truncate(1));
		} catch (ResourceUnavailableException rue){
		}
		// The group is marked modified only when an element was actually removed.
		if(removedElem != null)
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return removedElem;
	}

	public boolean removeElement(IConfigurationElement element) {
		// The container itself is never removed; any other element is looked for inside the
		// container.
		if(element == m_presentationsContainer)
			return false;
		
		boolean removed = false;
		try{
			removed = m_presentationsContainer.removeElement(element);
		}catch (ResourceUnavailableException rue){
		}
		if(removed)
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return removed;
	}

	public IConfigurationElement setElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException {
		// With a one-part key the whole container is replaced whatever that part says, and the
		// element must be a PresentationTemplateContainer or the cast below throws
		// ClassCastException. The new element gets INSERT info that points to the old container,
		// and the old container gets DELETE info that points to the new one.
		if(key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String))
			throw new DomainException("Invalid key for entity definition");
		String id = (String)key.m_key[0];

		IConfigurationElement replacedElem = null;
		try{
			if(key.m_key.length == 1){
				element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, m_presentationsContainer), false);
				m_presentationsContainer.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, element), false);
				replacedElem = m_presentationsContainer;
				m_presentationsContainer = (PresentationTemplateContainer)element;
				m_presentationsContainer.setParent(this);
			}else{
				// A longer key whose first part is not "EPresentations" changes nothing and
				// returns null, but the group is still marked modified below.
				if(id.equals("EPresentations"))
					replacedElem = m_presentationsContainer.setElement(key.truncate(1), element, generateId);
			}
		} catch (ResourceUnavailableException rue){

		}
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return replacedElem;
	}

	/**
	 * Always a one-element list that holds the container, even when the container is empty.
	 */
	public Collection getAllElements() {
		Vector results = new Vector(1);
		results.add(m_presentationsContainer);
		return results;
	}
    
	public boolean removeAllElements(){
		// When the container reports failure, the group is not marked modified and false is
		// returned.
		if(!m_presentationsContainer.removeAllElements())
			return false;
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return true;
	}

	public IConfigurationElement replaceElement(ElementKey oldElementKey, IConfigurationElement newElement, ElementKey newElementKey) throws DomainException, ResourceUnavailableException {
		// The key is not checked for null or zero length here, unlike the other key-based methods.
		if(!(oldElementKey.m_key[0] instanceof String))
			return null;
		String id = (String)oldElementKey.m_key[0];
		
		// Check if element for replacement is m_presentationsContainer.
		if(oldElementKey.m_key.length == 1 && newElementKey.m_key.length == 1){
			newElement.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, m_presentationsContainer), false);
			m_presentationsContainer.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, newElement), false);
			IConfigurationElement replacedElem = m_presentationsContainer;
			m_presentationsContainer = (PresentationTemplateContainer)newElement;
			m_presentationsContainer.setParent(this);
			if(replacedElem != null)
				setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
			return replacedElem;
		}	
		// Mixed lengths, such as a one-part old key with a two-part new key, are rejected.
		if(newElementKey.m_key.length <= 1 || oldElementKey.m_key.length <= 1)
			throw new DomainException("Invalid key in replace operation for entity "+ getName());			
		
		IConfigurationElement replacedElem = null;
		// Here ResourceUnavailableException from the container is passed on to the caller, because
		// the method declares it.
		if(id.equals("EPresentations"))
			replacedElem = m_presentationsContainer.replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));
		if(replacedElem != null)
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return replacedElem;
	}

	/**
	 * Only the container has a key in this group, and that key is its name; any other element
	 * gives null.
	 */
	public Object getKey(IConfigurationElement element){
		if(element == m_presentationsContainer)
			return m_presentationsContainer.getName();
		else
			return null;
	}
	
	/**
	 * Yields one key per presentation, in the container's iteration order; no presentations or an
	 * unavailable container gives null, not an empty list.
	 */
	public Collection getAvailableResourceGroups(){
		try{
			Collection presentations = m_presentationsContainer.getAllElements();
			if(presentations == null || presentations.size() == 0)
				return null;
			Vector results = new Vector(presentations.size());
			Iterator iter = presentations.iterator();
			while(iter.hasNext()){
				DataPresentationTemplate template = (DataPresentationTemplate)iter.next();
				results.add(getResourceGroupKey(template));
			}
			return results;
		}catch(ResourceUnavailableException rue){
			return null;
		}		
	}
	
	/**
	 * Only loaded templates are included. Each group's array holds the template itself at index 0,
	 * followed by its other binary resources; with two others the array has length 3: [template,
	 * r0, r1]. If getTemplate fails, slot 0 stays null, and if getBinaryResources fails, the array
	 * has length 1.
	 */
	public Collection getLoadedResources(){
		try{
			Collection presentations = m_presentationsContainer.getAllElements();
			if(presentations == null || presentations.size() == 0)
				return null;
			Vector results = new Vector(presentations.size());
			Iterator iter = presentations.iterator();
			while(iter.hasNext()){
				DataPresentationTemplate template = (DataPresentationTemplate)iter.next();
				if(template.isTemplateLoaded()){
					IResourceContainer.ResourceGroup rGroup = new IResourceContainer.ResourceGroup();
					rGroup.m_groupKey = getResourceGroupKey(template);
					BinaryResource[] otherResources = null;
					try {
						otherResources = template.getBinaryResources();
					} catch (ResourceUnavailableException rue){
					}						
					rGroup.m_resources = new BinaryResource[1 + (otherResources == null ? 0 : otherResources.length)];
					try {
						rGroup.m_resources[0] = template.getTemplate();
					} catch (ResourceUnavailableException rue){
					}
					if(otherResources != null)
						System.arraycopy(otherResources, 0 , rGroup.m_resources, 1, otherResources.length);
					results.add(rGroup);
				}
			}
			return results;
		}catch(ResourceUnavailableException rue){
			return null;
		}
	}
	
	/**
	 * Asks every presentation template to clear its resource data; an empty or unavailable
	 * container makes this do nothing.
	 */
	public void nullLoadedResources(){
		try{
			Collection presentations = m_presentationsContainer.getAllElements();
			if(presentations == null || presentations.size() == 0)
				return;
			Iterator iter = presentations.iterator();
			while(iter.hasNext()){
				DataPresentationTemplate template = (DataPresentationTemplate)iter.next();
				template.nullResourcesData();
			}
		}catch(ResourceUnavailableException rue){
		}		
	}
		
	/**
	 * Matches by identity, so only a template object held by this group gets a key, built from
	 * "Groups", this group's id and the template's resource group key.
	 */
	public String getCombinedResourceKey(DataPresentationTemplate template){
		Collection presentations = null;
		try{
			presentations = m_presentationsContainer.getAllElements();
		}catch(Exception e){					
		}
		if(presentations == null)
			return null;
		Iterator iter = presentations.iterator();
		while(iter.hasNext()){
			DataPresentationTemplate dpt = (DataPresentationTemplate)iter.next();
			if(dpt == template){
				return ConfigurationModelUtils.createCombinedResourceKey("Groups", getId(), getResourceGroupKey(template));
			}
		}
		return null;
	}
	
	/**
	 * Names come in container order; no presentations gives null, not an empty collection.
	 */
	public Collection getTemplateNames() {
		Collection presentations = getPresentations();
		if(presentations == null || presentations.size() == 0)
			return null;

		Vector names = new Vector(presentations.size());

		Iterator iter = presentations.iterator();
		while(iter.hasNext()){		
			DataPresentationTemplate dt = (DataPresentationTemplate)iter.next();
			names.add(dt.getName());
		}
		return names;
	}

	public long getId(){
		return m_id;
	}
	
	public void setId(long id){
		m_id = id;
	}	
	
	/**
	 * Copies by writing this group to a data object at version "0.34" and reading it back into a
	 * new group, so the copy gets its own container and member Vector. An empty member list comes
	 * back as null, and a DataObjectException makes the method return null.
	 */
	public IConfigurationElement deepCopy(){
		EntityGroup copy = new EntityGroup();
		try{
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
			return copy;
		}catch(DataObjectException doe){
		}
		return null;
	}	

	/*************** SDO implementation ************************/
	public DOType getSDOType() {
		return s_type;
	}
	
	/**
	 * Entity groups are never document templates.
	 */
	public boolean isDocumentTemplate(){
		return false;
	}
	
	/**
	 * Uses a fixed version "0.34", the same one deepCopy and the one-argument
	 * initialiseFromDataObject use.
	 */
	public DataObject asDataObject() {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		return asDataObject(vi);
	}

	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject dob = new SimpleDataObject(s_type);
        
		try {
			// Stores the fully qualified class name under "IServParam_FQN", an attribute that
			// initType registers.
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			
			dob.setAttributeValue(ATTR_NAME, m_name);
			dob.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dob.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);		
			// The id is boxed as a Long to match the INT64 attribute type.
			dob.setAttributeValue(ATTR_ID, new Long(m_id));

			// Each member name becomes its own member-type object with one MName attribute; a null
			// or empty member collection is written as null.
			if(m_entityNames != null && m_entityNames.size() > 0){
				DataObject[] mDobs = new DataObject[m_entityNames.size()];
				int i = 0;
				Iterator iter = m_entityNames.iterator();
				while(iter.hasNext()){
					String name = (String)iter.next();
					mDobs[i] = new SimpleDataObject(s_memberType);
					mDobs[i].setAttributeValue(ATTR_MEMBER_NAME, name);
					i++;
				}
				dob.setAttributeValue(ATTR_MEMBERS, mDobs);
			}else {
				dob.setAttributeValue(ATTR_MEMBERS, null);
			}
			// The container is stored as a one-element array, and initialiseFromDataObject reads
			// back only index 0.
			DataObject[] presDobs = new DataObject[1];
			presDobs[0] = m_presentationsContainer.asDataObject(productVersion);
			dob.setAttributeValue(ATTR_PRESENTATIONS, presDobs);
		} catch (InvalidParameterException ipe) {
		}
		return dob;
	}

	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		initialiseFromDataObject(dob, vi);
	}
	
	public void initialiseFromDataObject(DataObject dob, VersionInfo 
	productVersion) throws DataObjectException {
		// The name is required: a missing attribute becomes a DataObjectException, and the fields
		// after it are left untouched.
		try {
			m_name = (String) dob.getAttributeValue(ATTR_NAME);
        } catch (InvalidParameterException ipe) {
			throw new DataObjectException("Group name is not defined in the data object");
        }

		try {
			// A missing description keeps the current value, which is only reported on standard
			// error.
			m_description = (String) dob.getAttributeValue(ATTR_DESCRIPTION);
        } catch (InvalidParameterException ipe) {
			System.err.println("Description is not defined in the data object for a group. Using default value.");        	
        } 

		try{
        	// A missing last-changed value clears the field.
        	m_lastChanged = (DateTimeHolder) dob.getAttributeValue(ATTR_LAST_CHANGED);
        }catch (InvalidParameterException ipe) {
    		m_lastChanged = null;
        }
        
        try{
        	// A missing or null id becomes -1.
        	Long l = (Long) dob.getAttributeValue(ATTR_ID);
        	m_id = l == null ? -1 : l.longValue();
        }catch (InvalidParameterException ipe) {
        	m_id = -1;
        }

        DataObject[] dobs = null;
        try {
        	dobs = (DataObject[]) dob.getAttributeValue(ATTR_MEMBERS);            
        } catch (InvalidParameterException ipe) {
        	System.err.println("Group members are not defined in the data object for a group. Group will not have members.");
        }
        // Names are added to a new collection that replaces the current one. Entries that
        // are not strings or have no name are skipped without notice.
        if(dobs != null && dobs.length != 0){
        	m_entityNames = new Vector();
        	for(int i = 0; i < dobs.length; i++){
        		try{
        			String name = (String) dobs[i].getAttributeValue(ATTR_MEMBER_NAME);
        			if(name != null)
        				m_entityNames.add(name);
        		} catch (Exception e) {
        		}        		
        	}
        }else{
        	// No members yields null, not an empty collection, so getMembers callers must expect
        	// null.
        	m_entityNames = null;
        }

        // A fresh container always replaces the old one; if reading Presentations fails for any
        // reason, it stays empty, and only the first array entry is used.
        m_presentationsContainer = new PresentationTemplateContainer("EPresentations");
        try {
        	DataObject[] pDobs = (DataObject[]) dob.getAttributeValue(ATTR_PRESENTATIONS);
        	if(pDobs != null && pDobs.length > 0)
        		m_presentationsContainer.initialiseFromDataObject(pDobs[0], productVersion);
        } catch (Exception e) {
        }
		// The parent is set after initialisation, so the new container is linked to this group
		// whether or not its data loaded.
		m_presentationsContainer.setParent(this);
	}
	/**********************************************************/	
	
	/******************* XML serialisation ********************/
	
	public String toXML(int ident, IXMLHelper helper){
		// Writes a group_definition element with name, id and last-changed attributes, then the
		// description, one group_member element per member, then each presentation's own XML, and
		// finally the closing tag; the name and member text are escaped with
		// ParserUtils.toXMLString.
		StringBuffer buffer = new StringBuffer();		
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);		
		buffer.append(" name=\"");
		buffer.append(ParserUtils.toXMLString(m_name));
		buffer.append("\"");
		buffer.append(" id=\"");
		buffer.append(m_id);
		buffer.append("\"");
		addLastChangedToXML(buffer);		
		buffer.append("> \r\n");
		descriptionToXML(ident + 2, helper, buffer);
		Collection members = getMembers();
		if(members != null){
			Iterator iter = members.iterator();
			while(iter.hasNext()){
				String member = (String)iter.next();
				Utils.identLine(ident + 2, buffer);
				buffer.append("<group_member>" + ParserUtils.toXMLString(member) + "</group_member>");
				buffer.append("\r\n");
			}
		}
		Collection presentations = getPresentations();
		if( presentations != null && presentations.size() > 0){
			Iterator iter = presentations.iterator();
			while(iter.hasNext()){
				DataPresentationTemplate dt = (DataPresentationTemplate)iter.next();
				buffer.append(dt.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
		}
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}	
    /**********************************************************/			
    
	public static ElementKey getResourceGroupKey(DataPresentationTemplate template){
		return new ElementKey(new Object[]{"EPresentations", new Long(template.getId()).toString()});
	}
	
	/**
	 * Failures in addAttribute are swallowed; the Presentations attribute takes its type from a
	 * new empty container's SDO type.
	 */
	private void initType(){
		s_type = new SDOType("EntityGroup");
		s_memberType = new SDOType("EntityGroupMemberType");
		try{
			s_memberType.addAttribute(ATTR_MEMBER_NAME, SDOType.STRING);
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_MEMBERS, s_memberType);
			s_type.addAttribute(ATTR_PRESENTATIONS, new PresentationTemplateContainer().getSDOType());
		}catch(Exception e){
		}
	}	
	
	/**
	 * Fills the fields of m_group directly while SAX events arrive; the finished group is read
	 * from m_group.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		public static final String ELEMENT_TAG = "group_definition";
		
		public EntityGroup m_group = new EntityGroup();
		
		private transient Vector m_presentations;
		
		public XMLParser() {
			super();
		}

		public int startElement(Attributes attrs) throws SAXException
		{
			// The name attribute is required; without it, parsing stops with a SAXException.
			m_group.m_name = attrs.getValue("name");
			if(m_group.m_name == null){
				throw new SAXException("Business object group name is not specified");
			}

			// The id is parsed as an int and widened to long; a missing or non-numeric id makes
			// parseInt throw NumberFormatException.
			m_group.m_id = Integer.parseInt(attrs.getValue("id"));
			
			// last_changed is optional; a value that cannot be parsed is ignored and the field
			// keeps its current value.
			String s = attrs.getValue("last_changed");
			if(s != null){
				try{
					m_group.m_lastChanged = DateTimeHolder.parseDateTime(s);
				} catch (Exception e) {
				}
			}
			return IXMLParser.CONTINUE_REQUEST;
		}

		protected IXMLParser createSubParser(String qName, Attributes attrs){			
			// Only presentation_definition children get a sub-parser; every other child tag
			// returns null here.
			if(qName.equalsIgnoreCase("presentation_definition")){
				return new DataPresentationTemplate.XMLParser();
			}	
			return null;
		}

		protected String getEndElement(){
			return ELEMENT_TAG;
		}

		/**
		 * Each group_member element appends its text as one member, in document order, and the
		 * member collection is created first if it is null.
		 */
		protected void handleCharBuffer(String qName){
			if(qName.equalsIgnoreCase("element_description"))
				m_group.m_description = m_charBuffer.toString();
			else if (qName.equalsIgnoreCase("group_member")){
				if(m_group.m_entityNames == null)
					m_group.m_entityNames = new Vector();
				m_group.m_entityNames.add(m_charBuffer.toString());
			}
		}

		/**
		 * Character text is collected only for the description and member tags, which are the two
		 * tags handleCharBuffer uses.
		 */
		protected boolean supportsCharBuffer(String qName){
			if(!qName.equalsIgnoreCase("element_description") && !qName.equalsIgnoreCase("group_member"))
				return false;
			return true; 
		}


		/*** Extending superclass ***/
		protected void handleEndChild() throws Exception {
			// Each finished presentation sub-parser's template is added in document order; the
			// vector is created on the first one.
			if(m_subParser instanceof DataPresentationTemplate.XMLParser) {
				if(m_presentations == null)
					m_presentations = new Vector();
				m_presentations.add(((DataPresentationTemplate.XMLParser)m_subParser).m_template);
			}
		}

		// Called when the group element ends; applies the collected presentations.
		protected void handleEndElement() throws Exception {
			// The presentations are installed once, when the group element ends, through
			// setPresentations; a group with no presentation children keeps the empty container
			// its constructor made.
			if(m_presentations != null)
				m_group.setPresentations(m_presentations);
		}	

	}

}

/*
 * Describes entity attribute types as SDO types whose members must be EntityAttribute objects, and
 * lets them act as configuration elements. A static block builds three shared predefined types:
 * one for references and two with the same document-style layout. asDataObject and
 * initialiseFromDataObject convert a type to and from a data object that follows the shared m_type
 * schema, which has a Name and an array of attribute data objects. deepCopy chains those two
 * calls, so it needs m_type, which the first constructor call builds through init().
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.xml.IXMLHelper;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;

public class EntityAttributeType extends SDOType implements IConfigurationElement {

	/**
	 * Shared predefined types, filled in by the static block below; the is...Type helpers compare
	 * names against them.
	 */
	public static transient EntityAttributeType REFERENCE_TYPE    = null;
	public static transient EntityAttributeType DOCUMENT_TYPE     = null;
	public static transient EntityAttributeType PICTURE_TYPE      = null;
	public static final String REFERENCE_TYPE_NAME                = "BAS_REFERENCE_TYPE";
	public static final String HOSTSERVER_TYPE_NAME               = "BAS_HOSTSERVER_TYPE";
	public static final String DOCUMENT_TYPE_NAME                 = "BAS_DOCUMENT_TYPE";
	public static final String PICTURE_TYPE_NAME                  = "BAS_PICTURE_TYPE";
	public static final String DURATION                           = "Duration";
	public static final String REF_ENTITY_NAME                    = "REN";
	public static final String REF_ID                             = "RID";
	public static final String REF_MATCHING_ATTR                  = "RMA";
	public static final String DOCUMENT_DOCTYPE                   = "DOCTYPE";
	public static final String DOCUMENT_DATA                      = "DOCDATA";
	public static final String ATTR_ATTRIBUTES                    = "Attributes";
	public static final String ATTR_NAME                          = "Name";
	private String m_description;
	/**
	 * Schema for the data objects made by asDataObject, shared by all instances; it is built by
	 * the first constructor that sees it still null.
	 */
	private static transient SDOType m_type = null;
	private transient IConfigurationElement m_parent;
	private transient ElementUpdateInfo m_updateInfo;
	private transient IResourceProvider m_resourceProvider;

	static {
		try {
			REFERENCE_TYPE = new EntityAttributeType(REFERENCE_TYPE_NAME);
			EntityAttribute attr = new EntityAttribute(REF_ENTITY_NAME, SDOType.STRING);
			attr.setLength(80);
			attr.setIsArray(false);
			EntityAttribute attr1 = new EntityAttribute(REF_ID, SDOType.INT64);
			attr1.setIsArray(false);
			EntityAttribute attr2 = new EntityAttribute(REF_MATCHING_ATTR, SDOType.STRING);
			attr2.setLength(80);
			attr2.setIsArray(false);
			REFERENCE_TYPE.addAttribute(attr);
			REFERENCE_TYPE.addAttribute(attr1);
			REFERENCE_TYPE.addAttribute(attr2);
			DOCUMENT_TYPE = new EntityAttributeType(DOCUMENT_TYPE_NAME);
			EntityAttribute docAttr = new EntityAttribute(DOCUMENT_DOCTYPE, SDOType.STRING);
			docAttr.setLength(200);
			docAttr.setIsArray(false);
			EntityAttribute docAttr2 = new EntityAttribute(DOCUMENT_DATA , SDOType.OPAQUE);
			docAttr2.setLength(1000000);
			docAttr2.setIsArray(false);
			DOCUMENT_TYPE.addAttribute(docAttr);
			DOCUMENT_TYPE.addAttribute(docAttr2);
			PICTURE_TYPE = new EntityAttributeType(PICTURE_TYPE_NAME);
			EntityAttribute picAttr = new EntityAttribute(DOCUMENT_DOCTYPE, SDOType.STRING);
			picAttr.setLength(200);
			picAttr.setIsArray(false);
			EntityAttribute picAttr2 = new EntityAttribute(DOCUMENT_DATA , SDOType.OPAQUE);
			picAttr2.setLength(1000000);
			picAttr2.setIsArray(false);
			PICTURE_TYPE.addAttribute(picAttr);
			PICTURE_TYPE.addAttribute(picAttr2);
		} catch (InvalidParameterException e) {
		} catch (DuplicateAttributeException e) {}
	}
	
	
	/**
	 * Any constructor runs init() only while m_type is null, so the schema is built once for the
	 * whole class.
	 */
	public EntityAttributeType (String name) {
		super(name);
		if(m_type == null) {
			init();
		}
	}
	
	/**
	 * The placeholder name "dummy" stays until setName or initialiseFromDataObject replaces it,
	 * which deepCopy relies on.
	 */
	public EntityAttributeType () {
		super("dummy");
		if(m_type == null) {
			init();
		}
	}
	
	
	/**
	 * Accepts only EntityAttributeType as the member type, so a plain SDOType cannot be nested
	 * here.
	 */
	public void addAttribute(String attrName, DOType type) throws DuplicateAttributeException, InvalidParameterException {
		if(!(type instanceof EntityAttributeType)) {
			throw new InvalidParameterException("Invalid type of attribute " + attrName + " in EntityAttributeType");
		}
		super.addAttribute(attrName, type);
	}
	
	
	/**
	 * Keeps every member an EntityAttribute, which the cast in asDataObject depends on.
	 */
	public void addAttribute(DOAttribute attribute) throws DuplicateAttributeException, InvalidParameterException {
		if(!(attribute instanceof EntityAttribute)) {
			throw new InvalidParameterException("Invalid type of attribute " + attribute.getName() + " in EntityAttributeType");
		}
		super.addAttribute(attribute);
	}
	
	
	/**
	 * Writes the inherited name field directly.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	
	public String getDescription() {
		return m_description;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		m_description = description;
	}

	/**
	 * The helper is not used; the result is the plain description, possibly null.
	 */
	public String getShortDescription(IDescriptionHelper helper) {
		return m_description;
	}

	/**
	 * Does nothing.
	 */
	public String getCategory() {
		return null;
		
	}
	
	public void setCategory(String category) {
		return;
	}
	
	/**
	 * Does nothing.
	 */
	public DateTimeHolder getLastChanged() {
		return null;
		
	}
	
	public void setLastChanged(DateTimeHolder lastChanged) {
		return;
	}
	
	public IConfigurationElement getParent() {
		return m_parent;
	}

	public void setParent(IConfigurationElement parent) {
		m_parent = parent;
	}

	public String getModelControllerClassName() {
		return null;
	}

	public String toXML(int ident, IXMLHelper helper) {
		return "";
	}

	/**
	 * @return A copy built from this type's data object, or null if that fails.
	 */
	public IConfigurationElement deepCopy() {
		// Round-trips through asDataObject and initialiseFromDataObject with a fixed version of
		// "0.34". A type with no attributes makes asDataObject return null, so the copy is then
		// null too.
		EntityAttributeType copy = new EntityAttributeType();
		try {
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			DataObject dob = this.asDataObject(vi);
			if(dob == null) return null;
			copy.initialiseFromDataObject(dob,vi);
			return copy;
		} catch (DataObjectException e) {
			return null;
		}

	}

	public void fetchResources() throws ResourceUnavailableException {
		// No resources
	}

	public DOType getSDOType() {
		return m_type;
	}

	/**
	 * Each member is turned into a data object by its own asDataObject. For REFERENCE_TYPE, for
	 * example, the result has Name "BAS_REFERENCE_TYPE" and an Attributes array of three data
	 * objects, in the order getAttributes returns them.
	 */
	public DataObject asDataObject(VersionInfo productVersion) {
		DOAttribute[] attrs = this.getAttributes();
		// An empty type yields null instead of a data object with an empty Attributes array.
		if(attrs.length == 0) return null;
		DataObject[] dobs = new DataObject[attrs.length];
		for(int i = 0; i < attrs.length; i++) {
			EntityAttribute eAttr = (EntityAttribute)attrs[i];
			dobs[i] = eAttr.asDataObject(productVersion);
		}
		DataObject typeDob = new SimpleDataObject(m_type);
		try {
			typeDob.setAttributeValue(ATTR_NAME, this.getName());
			typeDob.setAttributeValue(ATTR_ATTRIBUTES, dobs);
		} catch (InvalidParameterException e) {}
		return typeDob;
	}
	
	/**
	 * Returns true only for a DataObject array of exactly one element whose type is named
	 * BAS_REFERENCE_TYPE; a two-element array is false even if both elements are references.
	 */
	public static boolean isReference(Object value) {
		if(!(value instanceof DataObject[])) return false;
		DataObject[] dobs = (DataObject[])value;
		if(dobs.length == 1 && dobs[0].getType().getName().equals(REFERENCE_TYPE_NAME)) {
			return true;
		}
		return false;
	}

	/**
	 * The name is required. A reference type takes its members from REFERENCE_TYPE. Any other type
	 * needs a non-empty Attributes array, and each element that fails to build or to add is
	 * skipped with a message, so the result can have fewer members than the array.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion)
			throws DataObjectException {
		try {
			this.name = (String)dob.getAttributeValue(ATTR_NAME);
			if(this.name == null) {
				throw new DataObjectException("" +
						"Name for EntityAttributeType is not defined in the data object");
			}
		} catch (InvalidParameterException ipe) {
			throw new DataObjectException("Name for EntityAttributeType is not defined in the data object");
		}
		// For a reference type, the Attributes value in the data object is never read; the members
		// always match the predefined REFERENCE_TYPE.
		if(name.equals(REFERENCE_TYPE_NAME)) {
			DOAttribute[] attrs = REFERENCE_TYPE.getAttributes();
			for(int i = 0; i < attrs.length; i++) {
				addAttribute(attrs[i]);
			}
			return;
		}
		DataObject[] dobs = null;
		try {
			dobs = (DataObject[]) dob.getAttributeValue(ATTR_ATTRIBUTES);
			if(dobs == null || dobs.length == 0) {
				throw new DataObjectException("No attributes defined for EntityAttributeType");
			}
		} catch (InvalidParameterException ipe) {
			throw new DataObjectException("No attributes defined for EntityAttributeType in the data object");
		}
		// A duplicate attribute name makes addAttribute throw, and the catch below skips that
		// element like any other failure.
		for(int i = 0; i < dobs.length; i++) {
			try {
				EntityAttribute attr = new EntityAttribute();
				attr.initialiseFromDataObject(dobs[i], productVersion);
				addAttribute(attr);
			} catch (Exception ipe) {
				System.err.println("Exception thrown when adding an attribute to entity attribute type. " +
						"Ignoring the attribute");
			}
		}
	}

	/**
	 * The recursive flag is ignored because this element holds no child elements to pass the
	 * provider on to.
	 */
	public void setResourceProvider(IResourceProvider provider,
			boolean recursive) {
		m_resourceProvider = provider;
	}

	public void setUpdateInfo(ElementUpdateInfo updateInfo, boolean recursive) {
		m_updateInfo = updateInfo;
	}

	public ElementUpdateInfo getUpdateInfo() {
		return m_updateInfo;
	}

	/**
	 * Both checks must hold: a plain SDOType named BAS_DOCUMENT_TYPE gives false. The comparison
	 * reads the static DOCUMENT_TYPE and PICTURE_TYPE, so it needs them to have been built.
	 */
	public static boolean isDocumentOrPictureType(DOType type) {
		String name = type.getName();
		if(type instanceof EntityAttributeType && 
				(name.equals(DOCUMENT_TYPE.getName()) ||
				name.equals(PICTURE_TYPE.getName()))) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDocumentType(DOType type) {
		if(type instanceof EntityAttributeType && 
				type.getName().equals(DOCUMENT_TYPE.getName())) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isPictureType(DOType type) {
		if(type instanceof EntityAttributeType && 
				type.getName().equals(PICTURE_TYPE.getName())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The schema takes the class's simple name, "EntityAttributeType". Its Attributes member uses
	 * an EntityAttribute's SDO type, so that array holds EntityAttribute data objects, and Name is
	 * a string. Exceptions from adding the members are swallowed.
	 */
	private void init() {
		m_type = new SDOType(EntityAttributeType.class.getSimpleName());
		try {
			EntityAttribute attr = new EntityAttribute("dummy", SDOType.STRING);
			m_type.addAttribute(ATTR_ATTRIBUTES, attr.getSDOType());
			m_type.addAttribute(ATTR_NAME, SDOType.STRING);
		} catch (Exception e) {}
	}
}

/*
 * Models one attribute of an entity or notification definition: its value type, reference target
 * or shortcut path, persistence, indexing and encryption flags, protection level, presentation,
 * choices and validation messages. Its state moves through three paths: a data object built on the
 * shared static schema s_type, an XML element written by toXML and read back by the nested
 * XMLParser, and a difference map produced by getDifferences and consumed by applyValues. The
 * field m_referredName holds a reference target when the type is the reference type and a shortcut
 * path otherwise. The schema is built lazily by whichever constructor runs first, and every data
 * object method depends on it being set.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.AutoIncrementedInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.DatePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DocPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DynamicChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.NumberPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PicturePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.StaticChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.YNPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.modelcontrollers.EntityModelController;
import com.quarevan.shared.domain.configuration.modelcontrollers.NotificationModelController;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.utils.Duration;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOAttribute;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntityAttribute extends SDOAttribute implements IConfigurationElement, IIdSupport, IServiceParameter
{

	/**
	 * Stored in m_relationshipType and written to XML as "peer", "parent" or "child"; any value
	 * other than parent or child is written as "peer" and read back as SIBLING_RELATIONSHIP.
	 */
	public static final int SIBLING_RELATIONSHIP = 0;
	public static final int PARENT_RELATIONSHIP = 1;
	public static final int CHILD_RELATIONSHIP = 2;
	
	/**
	 * Protection levels are compared by equality, so a field holds exactly one of these values,
	 * not a combination. A data object that stores a Boolean here is mapped to FULL for true and
	 * NONE for false when read.
	 */
	public static final int PROTECTION_NONE = 0;
	public static final int PROTECTION_FULL = 1;
	public static final int PROTECTION_NAME_AND_TYPE = 2;
	public static final int PROTECTION_NOT_VISIBLE = 4;
	public static final int PROTECTION_RULES = 8;
	public static final int PROTECTION_TYPE_ONLY = 16;
	
	/**
	 * Only HTML and COLOR are written to XML, as text_type "html" or "color"; plain text is
	 * omitted, and the parser leaves the field at plain for any other word.
	 */
	public static final int TEXT_TYPE_PLAIN = 0;
	public static final int TEXT_TYPE_HTML = 1;
	public static final int TEXT_TYPE_COLOR = 2;
	
	public static final String COLOR_DISPLAY_FORMAT_CB = "Color Box";
	public static final String COLOR_DISPLAY_FORMAT_TEXT = "Text";
	
	/**
	 * Keys of the data object schema declared in initType; the same strings key the map returned
	 * by getDifferences and read by applyValues, so renaming one changes all three formats.
	 */
	private static final String ATTR_ATTR_NAME = "Name";
	private static final String ATTR_ATTR_DESCRIPTION = "Description";
	private static final String ATTR_ATTR_TYPE = "Type";
	private static final String ATTR_ATTR_PRIM_TYPE = "PrimType";
	private static final String ATTR_ATTR_ISARRAY = "Array";
	private static final String ATTR_ATTR_ISALIAS = "Alias";
	private static final String ATTR_ATTR_REFERRED_NAME = "RefName";
	private static final String ATTR_ATTR_REFERENCE_QUERY = "RefQuery";
	private static final String ATTR_ATTR_REFERENCE_QUERY_NAME = "RefQueryN";
	private static final String ATTR_ATTR_CALCULATED_REF = "CalcRef";
	private static final String ATTR_ATTR_MATCHING_ATRS = "BackRef";
	private static final String ATTR_ATTR_PROTECTION_LEVEL = "Protected";
	private static final String ATTR_ATTR_FORMAT = "Format";
	private static final String ATTR_ATTR_LENGTH = "Length";
	private static final String ATTR_ATTR_PRESENTATION = "Pres";
	private static final String ATTR_ATTR_EXTENDED_TYPE_NAME = "EType";
	private static final String ATTR_ATTR_RELATIONSHIP_TYPE = "RType";
	private static final String ATTR_ATTR_ISPERSISTABLE = "Pers";
	private static final String ATTR_ATTR_ISINDEXED = "Idxed";
	private static final String ATTR_ATTR_AUTO_INCREMENTED = "Inc";
	private static final String ATTR_AUTO_INC_INFO = "AII";
	private static final String ATTR_ATTR_ID = "Id";
	private static final String ATTR_ATTR_PWD_ENCRYPTED = "Encr";
	private static final String ATTR_ATTR_ENCR_KEY_ID = "EKID";
	private static final String ATTR_ATTR_TEXT_TYPE = "TType";
	private static final String ATTR_ATTR_REQUIRED_ERROR_MSG = "REMsg";
	private static final String ATTR_ATTR_FORMAT_ERROR_MSG = "FOMsg";
	private static final String ATTR_DYNAMIC_CHOICES = "DC";
	private static final String ATTR_STATIC_CHOICES = "SC";
	private static final String ATTR_SERVICE_KEY = "SK";
	private static final String ATTR_DOC_PATH_ATTR = "DP";
	private static final String ATTR_IS_SIGNATURE_ATTR = "SGN";
	private static final String ATTR_DOC_STORAGE_TYPE_ATTR = "DST";
	private static final String ATTR_SQL_TYPE = "SQL";
	
	//Older form of the static choices, only read when no static choices are present
	private static final String ATTR_ATTR_CHOICES = "Choices";
	/**
	 * The single string field of each element object in s_strVectorType; it holds matching
	 * attribute names on both read and write, and choice strings in the Choices form.
	 */
	private static final String ATTR_ATTR_STR_ELEMENT = "Choice";

	// Data fields
	private String m_description;
	/**
	 * For STRING or OPAQUE attributes loaded from a data object, a purely numeric format is moved
	 * into m_length and this field is cleared.
	 */
	private String m_format;
	/**
	 * Set to -1 when a data object carries a null length; toXML writes it only when positive.
	 */
	private int m_length;
	private boolean m_isArray;
	private boolean m_isIndexed;
	private boolean m_isPwdEncrypted;
	private String m_encrKeyId;
	/**
	 * -1 means no id has been assigned. This is also the value used when the data object has no
	 * id.
	 */
	private long m_id = -1;
	private boolean m_isAutoIncremented;
	private String m_serviceKey;
	private int m_textType = TEXT_TYPE_PLAIN;
	private String m_docPathAttr;
	private boolean m_isSignature;
	
	/**
	 * Holds a reference target when isReference is true, and a shortcut path otherwise; the
	 * getters and setters for each role check isReference to pick the meaning.
	 */
	private String m_referredName;
	/**
	 * True unless the shortcut-path constructor, a data object, XML or applyValues says otherwise.
	 */
	private boolean m_isPersistable = true;
	private int m_relationshipType;
	private boolean m_calcReference;
	/**
	 * Set of String names, or null when there are none; removeMatchingAttribute resets an emptied
	 * set to null. Entries may carry a "#" suffix, and lookups compare only the part before the
	 * first '#' when that '#' is past index 0.
	 */
	private HashSet m_matchingAttrs;
	private int m_protectionLevel;
	
	/**
	 * At most one of the static and dynamic choices is meant to be set: each setter clears the
	 * other when given a non-null value, but the loaders assign the fields directly.
	 */
	private StaticChoicesInfo m_staticChoices;
	private DynamicChoicesInfo m_dynamicChoices;
	private AutoIncrementedInfo m_autoIncrementedInfo;
	/**
	 * Serialized presentation settings; toXML turns them into markup through the handler chosen by
	 * getPresentationHandler.
	 */
	private String m_presentationInfo;
	private String m_extendedTypeName;
	private String m_notProvidedErrorMsg;
	private String m_invalidFormatErrorMsg;
	private String m_sqlType;
	
	
	/**
	 * Transient and not written to the data object or XML, so deepCopy and loading leave them null
	 * until the caller sets them again.
	 */
	private transient IConfigurationElement m_parent;
	private transient ElementUpdateInfo m_updateInfo;
	private transient IResourceProvider m_resourceProvider;
	
	
	/**
	 * Schema shared by all instances for asDataObject and the matching attribute array elements.
	 * It is built once by initType the first time a constructor finds it null.
	 */
	protected static SDOType s_type = null;
	protected static SDOType s_strVectorType = null;
	
	
	
	
	/**
	 * Accepts a primitive SDOType or an EntityAttributeType and throws InvalidParameterException
	 * for anything else. Unlike the other named constructors, this one does not check the name
	 * against the reserved attribute names.
	 */
	public EntityAttribute(String name, DOType type) throws InvalidParameterException
	{
		super(name, type);
		if (!((SDOType)type).isPrimitive() && !(type instanceof EntityAttributeType))
		{
			throw new InvalidParameterException("Invalid type for attribute " + name);
		}
		
		if(s_type == null)
			initType();

	}
	
	/**
	 * Creates a reference attribute.
	 * 
	 * @param name
	 * @param referredName
	 * @param relationshipType
	 * 		SIBLING_RELATIONSHIP, PARENT_RELATIONSHIP or CHILD_RELATIONSHIP
	 * @param matchingAttrs
	 * @param calculated
	 * @param persistable
	 * @throws InvalidParameterException
	 */
	public EntityAttribute(String name, String referredName, int relationshipType, HashSet matchingAttrs, boolean calculated, boolean persistable) throws InvalidParameterException
	{
		// The fields are assigned before the reserved-name check, but a reserved name throws from
		// the constructor, so no half-built instance reaches the caller.
		super(name, EntityAttributeType.REFERENCE_TYPE);
		m_referredName = referredName;
		m_relationshipType = relationshipType;
		m_calcReference = calculated;
		m_isPersistable = persistable;
		m_matchingAttrs = matchingAttrs;

		// Rejects names that EntityImpl keeps for its own attributes, by key lookup in the
		// returned table.
		Hashtable reservedNames = EntityImpl.getReservedAttributes();
		if(reservedNames.containsKey(name))
		{
			throw new InvalidParameterException("Attribute name " + name + " is reserved for system use");
		}
		
		if(s_type == null)
			initType();

	}
	
	
	/**
	 * Creates an entity attribute with pathname that leads to some other attribute of the object.
	 * The attribute is not persistable.
	 * 
	 * @param name
	 * @param type
	 * @param path
	 * @throws InvalidParameterException
	 */
	public EntityAttribute(String name, DOType type, String path) throws InvalidParameterException
	{
		super(name, type);
		
		Hashtable reservedNames = EntityImpl.getReservedAttributes();
		if(reservedNames.containsKey(name))
		{
			throw new InvalidParameterException("Invalid attribute name or type " + name);
		}
		// The path goes into the shared m_referredName field. As long as the given type is not the
		// reference type, isReference stays false and getShortcutPath returns this path.
		m_referredName = path;
		m_isPersistable = false;

		if(s_type == null)
			initType();

	}

	/**
	 * Placeholder with name "dummy" and STRING type, meant to be filled in afterwards: deepCopy
	 * uses it as the target of initialiseFromDataObject, which replaces the name and type.
	 */
	public EntityAttribute()
	{
		super("dummy", SDOType.STRING);
		if(s_type == null)
			initType();
	}

	/**
	 * Compares the inherited name and type plus a subset of fields; description, id, choices,
	 * flags such as indexed or encrypted, and error messages do not affect the result.
	 * String.valueOf turns null into "null", so two null formats or referred names compare equal
	 * without separate null checks.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof EntityAttribute))
		{
			return false;
		}
		EntityAttribute that = (EntityAttribute) o;
		
		if(!super.equals(that))
		{
			return false;
		}
			
		if(!(m_calcReference == that.m_calcReference &&
				m_isArray == that.m_isArray &&
				m_isAutoIncremented == that.m_isAutoIncremented &&
				m_isPersistable == that.m_isPersistable &&
				m_relationshipType == that.m_relationshipType &&
				m_protectionLevel == that.m_protectionLevel &&
				String.valueOf(m_format).equals(String.valueOf(that.m_format)) &&
				m_length == that.m_length &&
				String.valueOf(m_referredName).equals(String.valueOf(that.m_referredName))))
		{
			return false;
		}
		return true;
	}

	
    /**
     * Returns the shared data object schema, not the attribute's value type, which getType gives.
     */
    @Override
    public DOType getSDOType()
    {
        return s_type;
    }
	
    @Override
    public String getDescription()
    {
    	return m_description;
    }


	@Override
	public void setDescription(String description)
	{
		m_description = description;
	}

    @Override
    public String getCategory()
    {
    	return null;
    }

    @Override
    public void setCategory(String category)
    {
    	//Not supported
    }
    
	/**
	 * Ignores the helper and returns the plain description, which may be null.
	 */
	@Override
	public String getShortDescription(IDescriptionHelper helper)
	{
		return m_description;
	}


    @Override
    public long getId() 
    {
        return m_id;
    }

    @Override
    public void setId(long id) 
    {
        m_id = id;    
    }


	/**
	 * Walks the parent chain through ConfigurationModelUtils. An entity definition ancestor wins
	 * over a notification definition ancestor, and the result is null when the attribute sits
	 * under neither, for example before setParent has been called.
	 */
	@Override
	public String getModelControllerClassName()
	{
		IConfigurationElement parent = ConfigurationModelUtils.getParentByClass(this, IEntityDefinition.class);
	
		if(parent != null)
		{
			return EntityModelController.class.getName();
		}
		else
		{
			parent = ConfigurationModelUtils.getParentByClass(this, INotificationDefinition.class);
			
			if(parent == null)
			{
				return null;
			}
			else
			{
				return NotificationModelController.class.getName();
			}
		}
	}
	
	
	
	public int getRelationshipType()
	{
		return m_relationshipType;
	}
	
	public void setRelationshipType(int newType)
	{
		m_relationshipType = newType;
	}
	
	public boolean isPersistable() {
		return m_isPersistable;
	}
	
	public void setPersistable(boolean v)
	{
		m_isPersistable = v;
	}
	
	
	
	public String getSQLType()
	{
		return m_sqlType;
	}
	public void setSQLType(String sql)
	{
		m_sqlType = sql;
	}
	
	public boolean isIndexed()
	{
		return m_isIndexed;
	}
	public void setIsIndexed(boolean v)
	{
		m_isIndexed = v;
	}
	
	public boolean isPwdEncrypted()
	{
		return m_isPwdEncrypted;
	}
	public void setPwdEncrypted(boolean v)
	{
		m_isPwdEncrypted = v;
	}
	
	public String getEncryptionKeyId()
	{
		return m_encrKeyId;
	}
	public void setEncryptionKeyId(String id)
	{
		m_encrKeyId = id;
	}
	
	public boolean isAutoIncremented()
	{
		return m_isAutoIncremented;
	}
	/**
	 * Turning the flag off also drops the auto-increment settings; turning it on leaves any
	 * existing settings in place, so they have to be supplied separately.
	 */
	public void setAutoIncremented(boolean v)
	{
		m_isAutoIncremented = v;
		if(!m_isAutoIncremented)
			m_autoIncrementedInfo = null;
	}

	public AutoIncrementedInfo getAutoIncrementedInfo()
	{
		return m_autoIncrementedInfo;
	}
	
	public void setAutoIncrementedInfo(AutoIncrementedInfo info)
	{
		m_autoIncrementedInfo = info;
	}

	
	public String getExtendedTypeName()
	{
		return m_extendedTypeName;
	}

	public void setExtendedTypeName(String typeName)
	{
		m_extendedTypeName = typeName;
	}
	
	/**
	 * A duration is a JAVAOBJECT attribute with the extended type name "Duration".
	 */
	public boolean isDurationType()
	{
		// The type is compared by name with JAVAOBJECT and the extended name is matched
		// case-sensitively: JAVAOBJECT with "Duration" gives true, while "duration" or a null
		// extended name gives false.
		DOType type = getType();
		
		if(!(type.getName().equals(SDOType.JAVAOBJECT.getName())) || m_extendedTypeName == null ||
				!m_extendedTypeName.equals("Duration"))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * @return the format
	 */
	public String getFormat()
	{
		return m_format;
	}
	/**
	 * @param v the format to set
	 */
	public void setFormat(String v)
	{
		m_format = v;
	}	
	
	public int getLength()
	{
		return m_length;
	}
	public void setLength(int length)
	{
		m_length = length;
	}

	public boolean isArray() {
		return m_isArray;
	}
	public void setIsArray(boolean v)
	{
		m_isArray = v;
	}
	

	public StaticChoicesInfo getStaticChoices()
	{
		return m_staticChoices;
	}
	
	/**
	 * A non-null value clears the dynamic choices; passing null clears only the static ones and
	 * leaves any dynamic choices as they are.
	 */
	public void setStaticChoices(StaticChoicesInfo choices)
	{
		m_staticChoices = choices;
		if(choices != null)
			m_dynamicChoices = null;
	}

	
	public DynamicChoicesInfo getDynamicChoices()
	{
		return m_dynamicChoices;
	}
	
	/**
	 * Mirrors setStaticChoices: a non-null value clears the static choices, and null removes only
	 * the dynamic ones.
	 */
	public void setDynamicChoices(DynamicChoicesInfo dci)
	{
		m_dynamicChoices = dci;
		if(dci != null)
			m_staticChoices = null;
	}

	
	public int getProtectionLevel()
	{
		return m_protectionLevel;
	}
	
	
	public void setProtectionLevel(int value)
	{
		m_protectionLevel = value;
	}

	
	/**
	 * Returns null for shortcut attributes even though the same field holds their path, so callers
	 * cannot read a shortcut path through this method.
	 */
	public String getReferredName() 
	{
		if(isReference())
			return m_referredName;
		else
			return null;
	}
	
	/**
	 * Does nothing unless the attribute is already a reference, so it cannot turn a plain
	 * attribute into one. Setting null on a reference makes isReference false, and every later
	 * call is then ignored.
	 */
	public void setReferredName(String name)
	{
		if(isReference())
		{
			m_referredName = name;
		}
	}
	
	
	/**
	 * Both conditions are needed: an attribute of the reference type with a null referred name is
	 * not treated as a reference, and a non-null name on any other type means a shortcut path.
	 */
	public boolean isReference()
	{
		if ((m_referredName != null) && (getType().getName().equals("BAS_REFERENCE_TYPE")))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public boolean isCalculatedReference()
	{
		return m_calcReference;
	}
	
	
	/**
	 * Non-null only for non-reference attributes created with a path, or loaded with one.
	 */
	public String getShortcutPath()
	{
		if(isReference())
			return null;
		return m_referredName;
	}
	
	
	/**
	 * Replaces the path only when one is already set, so it cannot add a path to an attribute that
	 * has none. Setting null clears the path and disables later calls.
	 */
	public void setShortcutPath(String path)
	{
		if(getShortcutPath() != null)
			m_referredName = path;
	}
	
	
	public int getTextType()
	{
		return m_textType;
	}
	
	
	public void setTextType(int type)
	{
		m_textType = type;
	}
	
	
	
	public String getDocPathAttribute()
	{
		return m_docPathAttr;
	}
	
	
	public void setDocPathAttribute(String docPathAttr)
	{
		m_docPathAttr = docPathAttr;
	}
	
	public boolean isSignature()
	{
		return m_isSignature;
	}
	
	public void setIsSignature(boolean v)
	{
		m_isSignature = v;
	}

	
	public String getRequiredErrorMsg()
	{
		return m_notProvidedErrorMsg;
	}
	
	
	public void setRequiredErrorMsg(String msg)
	{
		m_notProvidedErrorMsg = msg;
	}

	
	public String getInvalidFormatErrorMsg()
	{
		return m_invalidFormatErrorMsg;
	}
	
	
	public void setInvalidFormatErrorMsg(String msg)
	{
		m_invalidFormatErrorMsg = msg;
	}

	
	/**
	 * Returns the field itself, possibly null, so callers that change the set change this
	 * attribute.
	 */
	public HashSet getMatchingAttributes()
	{
		return m_matchingAttrs;
	}
	
	
	/**
	 * Anything from a '#' past the first character onward is dropped before storing: "owner#3" is
	 * stored as "owner", while "#x" is kept whole. The add is skipped when an entry with the same
	 * prefix already exists, whether or not that entry carries a suffix.
	 */
	public void addMatchingAttribute(String ma)
	{
		String matchingAttr = ma;
		int idx = ma.indexOf("#");
		if( idx > 0)
		{
			matchingAttr = ma.substring(0, idx);
		}
		if(m_matchingAttrs == null)
		{
			m_matchingAttrs = new HashSet();
			m_matchingAttrs.add(matchingAttr);
		}
		else
		{
			if(hasMatchingAttribute(matchingAttr) == null)
			{
				m_matchingAttrs.add(matchingAttr);
			}
		}
	}

	
	/**
	 * Matches by prefix and removes the stored string, whatever its suffix. For example, with
	 * {"owner#3"}, removing "owner#9" strips to "owner", finds "owner#3", removes it, resets the
	 * emptied set to null and returns true.
	 */
	public boolean removeMatchingAttribute(String ma)
	{
		String matchingAttr = ma;
		int idx = ma.indexOf("#");
		if( idx > 0)
		{
			matchingAttr = ma.substring(0, idx);
		}
		boolean rc = false;
		
		if(m_matchingAttrs != null)
		{
			String existing = hasMatchingAttribute(matchingAttr);
			if(existing != null)
			{
				rc = m_matchingAttrs.remove(existing);
			}
			if(m_matchingAttrs.size() == 0)
			{
				m_matchingAttrs = null;
			}
		}
		
		return rc;
	}

	
	public String getServiceKey()
	{
		return m_serviceKey;
	}
	
	
	public void setServiceKey(String key)
	{
		m_serviceKey = key;
	}

	
	/**
	 * Builds a new handler on each call. References are checked first, then the display name from
	 * BaseTypeConverter picks a type-specific handler, and any name not listed falls back to the
	 * general handler.
	 */
	public AbstractPresentationInfoHandler getPresentationHandler()
	{
		if(isReference())
		{
			return new ReferencePresentationInfoHandler(this);
		}
		String typeName = BaseTypeConverter.getName(this);
		if(typeName.equals("Plain Text"))
			return new TextPresentationInfoHandler(this);
		
		if(typeName.equals("Number"))
			return new NumberPresentationInfoHandler(this);

		// Date, timestamp and duration attributes share one date handler.
		if(typeName.equals("Date") ||
				typeName.equals("Timestamp") ||
				typeName.equals("Duration"))
		{
			return new DatePresentationInfoHandler(this);
		}
		
		if(typeName.equals("Picture"))
			return new PicturePresentationInfoHandler(this);
		
		
		if(typeName.equals("Yes/No"))
			return new YNPresentationInfoHandler(this);
		
		if(typeName.equals("Document"))
			return new DocPresentationInfoHandler(this);
		
		return new GeneralPresentationInfoHandler(this);
	}
	

	public String getPresentationString()
	{
		return m_presentationInfo;
	}
	
	
	public void setPresentationInfo(String presentationStr)
	{
		m_presentationInfo = presentationStr;
	}
	

	@Override
	public IConfigurationElement getParent() 
	{
		return m_parent;
	}
	

	@Override
	public void setParent(IConfigurationElement parent) 
	{
		m_parent = parent;
	}
	

	/** 
	 * Renames the attribute in place; nothing else is notified of the change.
	 * 
	 * @param newName the name to set.
	 */
	@Override
	public void setName(String newName)
	{
		name = newName;
	}

	/**
	 * A JAVAOBJECT attribute with no extended name returns null, and one with "Duration" returns
	 * Duration.class. A JAVAOBJECT with any other extended name falls through to TypeUtils, like
	 * every non-JAVAOBJECT type.
	 */
	public Class classForType()
	{
		DOType type = getType();
		
		if(type.getName().equals(SDOType.JAVAOBJECT.getName()))
		{
			if(m_extendedTypeName == null)
				return null;
			if(m_extendedTypeName.equals("Duration"))
				return Duration.class;
		}
		
		return TypeUtils.classForType(type);
	}
	
	@Override
	public IConfigurationElement deepCopy()
	{
		// Copies by writing the state to a data object and reading it into a blank instance under
		// a fixed version string. Nested choices and auto-increment settings come back as new
		// objects built from their data objects, while the parent, update info and resource
		// provider are not carried over.
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		
		DataObject dob = asDataObject(vi);
		EntityAttribute copyAttr = new EntityAttribute();
		
		try 
		{
			copyAttr.initialiseFromDataObject(dob, vi);
		} 
		catch (DataObjectException e) 
		{
			//We should never get here
		}
		
		return copyAttr;
	}
	
	
    /**
	 * @param dob
	 * @exception DataObjectException
	 */
	@Override
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException 
	{
		// Reads the name first, then the type, then each optional field in its own try block. An
		// InvalidParameterException for an optional key falls back to a default. Only a missing
		// name, an unusable type or an unreadable referred name stops loading with a
		// DataObjectException.
		try
		{
			name = (String) dob.getAttributeValue(ATTR_ATTR_NAME);
			if(name == null)
			{
				throw new DataObjectException("No name specified for attribute");
			}
		}
		catch(InvalidParameterException ipe)
		{
			throw new DataObjectException("No name specified in the data object for attribute");
		}			
			
		try
		{
			// PrimType takes precedence. When it is null, the Type entry must hold exactly one
			// data object, which is decoded as an EntityAttributeType; zero or several entries are
			// rejected.
			Object o = dob.getAttributeValue(ATTR_ATTR_PRIM_TYPE);
			if(o == null)
			{
				DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_ATTR_TYPE);
				if(dobs != null && dobs.length == 1)
				{
					EntityAttributeType t = new EntityAttributeType();
					t.initialiseFromDataObject(dobs[0], productVersion);
					type = t;
				}
				else
				{
					throw new DataObjectException("Invalid data object for Entity Attribute");
				}
			}
			else
			{
				// An unknown primitive type name yields null here, which is turned into an error
				// rather than leaving the type unset.
				type = SDOType.getPrimitiveTypeNamed((String)o);
				if(type == null)
				{
					throw new DataObjectException("Invalid data object for Entity Attribute");
				}
			}
		}
		catch(InvalidParameterException ipe)
		{
			throw new DataObjectException("Type is not specified in the data object for entity attribute or has invalid format");
		}
		
		try
		{
			m_description = (String)dob.getAttributeValue(ATTR_ATTR_DESCRIPTION);
		}
		catch(InvalidParameterException ipe)
		{
			//Put the warning message into the log and recover
			System.err.println("Description is not specified in the data object for entity attribute. Using default value.");
		}
		
		try
		{
			// A null or unknown relationship entry means sibling, matching the default used when
			// XML names no relationship.
			Integer rt = (Integer) dob.getAttributeValue(ATTR_ATTR_RELATIONSHIP_TYPE);
			if(rt == null)
			{
				m_relationshipType = SIBLING_RELATIONSHIP;
			}
			else
			{
				m_relationshipType = rt.intValue();
			}
		}
		catch(InvalidParameterException ipe)
		{
			m_relationshipType = SIBLING_RELATIONSHIP;
		}
		
		try
		{
			m_extendedTypeName = (String) dob.getAttributeValue(ATTR_ATTR_EXTENDED_TYPE_NAME);
		}
		catch(InvalidParameterException ipe)
		{
			m_extendedTypeName = null;
		}
		
		try
		{
			// A null length becomes -1, while an unknown key leaves whatever length the instance
			// already had, which is 0 for a new instance.
			Integer l = (Integer)dob.getAttributeValue(ATTR_ATTR_LENGTH);
			if(l == null)
				setLength(-1);
			else
				setLength(l.intValue());
		}
		catch(InvalidParameterException ipe)
		{
			//Leave the default value
		}

		try
		{
			Long l = (Long)dob.getAttributeValue(ATTR_ATTR_ID);
			m_id = (l == null) ? -1 : l.longValue();
		}
		catch(InvalidParameterException ipe)
		{
			m_id = -1;
		}
		
		
		try
		{
			m_format = (String) dob.getAttributeValue(ATTR_ATTR_FORMAT);
			
			// This runs after the length was read, so a numeric format overrides it: Length 10
			// with Format "40" on a STRING attribute ends with m_length 40 and m_format null,
			// while "dd/MM" stays a format. The outer catch takes any exception, so a format of
			// another class also ends here.
			String typeName = type.getName();
			if(m_format != null && 
					 (typeName.equals(SDOType.STRING.getName()) ||
							typeName.equals(SDOType.OPAQUE.getName())))
			{
				//A numeric format of a text attribute is taken as its length
				try
				{
					m_length = Integer.parseInt(m_format);
					m_format = null;
				}
				catch(NumberFormatException nfe)
				{
					//do nothing
				}
			}
		}
		catch (Exception ipe)
		{
			//Put the warning message into the log and recover
			System.err.println("Format is not specified in the data object for entity attribute. Using default value.");
		}

		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_ATTR_ISARRAY);
			if(b == null)
			{
				this.setIsArray(false);
			}
			else
			{
				this.setIsArray(b.booleanValue());
			}
		}
		catch(InvalidParameterException ipe)
		{
			//Put the warning message into the log and recover
			System.err.println("Attribute array parameter is not specified in the data object for attribute. Using default value.");
			this.setIsArray(false);
		}

		
		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_ATTR_ISPERSISTABLE);
			if(b == null)
			{
				m_isPersistable = true;
			}
			else
			{
				m_isPersistable = b.booleanValue();
			}
		}
		catch(InvalidParameterException ipe)
		{
			m_isPersistable = true;
		}
		
		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_ATTR_ISINDEXED);
			if(b == null)
			{
				m_isIndexed = false;
			}
			else
			{
				m_isIndexed = b.booleanValue();
			}
		}
		catch(InvalidParameterException ipe)
		{
			m_isIndexed = false;
		}

		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_ATTR_PWD_ENCRYPTED);
			if(b == null)
			{
				m_isPwdEncrypted = false;
			}
			else
			{
				m_isPwdEncrypted = b.booleanValue();
			}
		}
		catch(InvalidParameterException ipe)
		{
			m_isPwdEncrypted = false;
		}

		
		try
		{
			m_encrKeyId = (String) dob.getAttributeValue(ATTR_ATTR_ENCR_KEY_ID);
		}
		catch(InvalidParameterException ipe)
		{
			m_encrKeyId = null;
		}

		
		try
		{
			// Two encodings are accepted: a Boolean, where true means FULL and false means NONE,
			// or an Integer holding one protection level, with null meaning NONE.
			Object o = dob.getAttributeValue(ATTR_ATTR_PROTECTION_LEVEL);
			if(o instanceof Boolean)
			{
				m_protectionLevel = ((Boolean)o).booleanValue() ? PROTECTION_FULL : PROTECTION_NONE;
			}
			else
			{
				Integer i = (Integer)o;
				m_protectionLevel = (i == null? PROTECTION_NONE : i.intValue());
			}
		}
		catch(InvalidParameterException ipe)
		{
			//Put the warning message into the log and recover
			System.err.println("Attribute protected parameter is not specified in the data object for attribute. Using default value.");
			m_protectionLevel = PROTECTION_NONE;
		}
		
		try
		{
			m_presentationInfo = (String)dob.getAttributeValue(ATTR_ATTR_PRESENTATION);
		}
		catch(InvalidParameterException ipe)
		{
			m_presentationInfo = null;
		}
		
		
		try
		{
			// Unlike most fields, a referred name that cannot be read is fatal, because it decides
			// whether the attribute is a reference or a shortcut.
			m_referredName = (String) dob.getAttributeValue(ATTR_ATTR_REFERRED_NAME);
		}
		catch(InvalidParameterException ipe)
		{
			throw new DataObjectException("Attribute referred name is not specified in the data object for attribute or has invalid format");
		}
			
		
		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_ATTR_CALCULATED_REF);
			m_calcReference = (b == null) ? false : b.booleanValue();
		}
		catch(InvalidParameterException ipe)
		{
			//Put the warning message into the log and recover
			System.err.println("Attribute calculated reference is not specified in the data object for attribute. Using default value.");
			m_calcReference = false;
		}
		
		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_ATTR_AUTO_INCREMENTED);
			m_isAutoIncremented = (b == null) ? false : b.booleanValue();
		}
		catch(InvalidParameterException ipe)
		{
			m_isAutoIncremented = false;
		}

		
		try
		{
			m_docPathAttr = (String)dob.getAttributeValue(ATTR_DOC_PATH_ATTR);
		}
		catch(InvalidParameterException ipe)
		{
			m_docPathAttr = null;
		}
		
		try
		{
			Integer i = (Integer)dob.getAttributeValue(ATTR_ATTR_TEXT_TYPE);
			m_textType = (i == null) ? TEXT_TYPE_PLAIN : i.intValue();
		}
		catch(InvalidParameterException ipe)
		{
			m_textType = TEXT_TYPE_PLAIN;
		}
		
		
		
		try
		{
			// BackRef may be null, a single String or an array of element objects, each holding
			// one name under "Choice". An empty array becomes null, and names are stored as read,
			// including any '#' suffix.
			Object o = dob.getAttributeValue(ATTR_ATTR_MATCHING_ATRS); 
			if(o == null)
			{
				m_matchingAttrs = null;
			}
			else if(o instanceof String)
			{
				m_matchingAttrs = new HashSet(1);
				m_matchingAttrs.add(o);
			}
			else if(o instanceof DataObject[])
			{
				DataObject[] cDobs = (DataObject[]) o;
				if(cDobs.length != 0)
				{
					m_matchingAttrs = new HashSet(cDobs.length);
					for (int i = 0; i < cDobs.length; i++)
					{
						m_matchingAttrs.add((String)cDobs[i].getAttributeValue(ATTR_ATTR_STR_ELEMENT));
					}
				}
				else
				{
					m_matchingAttrs = null;
				}
			}
		}
		catch(InvalidParameterException ipe)
		{
			//This is an optional attribute
			System.err.println("Matching attribute is not specified in the data object for attribute. Using default value.");
			m_matchingAttrs = null;
		}
		
			
		try
		{
			// Only the first element of the array is used. The Choices fallback in the catch runs
			// only when the SC key itself cannot be read; an SC entry that is present but null or
			// empty just clears the static choices.
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_STATIC_CHOICES);
			if(d == null || d.length == 0)
				m_staticChoices = null;
			else
			{
				m_staticChoices = new StaticChoicesInfo();
				m_staticChoices.initialiseFromDataObject(d[0]);
			}
		}
		catch(InvalidParameterException ipe)
		{
			//Backward compatibility
			try
			{
				DataObject[] cDobs = (DataObject[]) dob.getAttributeValue(ATTR_ATTR_CHOICES);
				if(cDobs != null && cDobs.length > 0)
				{
					m_staticChoices = new StaticChoicesInfo();
					// Fills the choice list directly, one entry per string with a null second
					// argument, and allows other values.
					m_staticChoices.m_choices = new Vector(cDobs.length);
					m_staticChoices.m_othersAllowed = true; //to emulate old behavior
					for (int i = 0; i < cDobs.length; i++)
					{
						String choice = (String)cDobs[i].getAttributeValue(ATTR_ATTR_STR_ELEMENT);
						m_staticChoices.m_choices.add(
								new StaticChoicesInfo.AttributeChoice(choice, null));
					}
				}
			}
			catch(InvalidParameterException ipe2)
			{
				//This is not a mandatory attribute.
			}
		}
		
		try
		{
			m_notProvidedErrorMsg = (String) dob.getAttributeValue(ATTR_ATTR_REQUIRED_ERROR_MSG);
		}
		catch(InvalidParameterException ipe)
		{
			m_notProvidedErrorMsg = null;
		}
		
		try
		{
			m_invalidFormatErrorMsg = (String) dob.getAttributeValue(ATTR_ATTR_FORMAT_ERROR_MSG);
		}
		catch(InvalidParameterException ipe)
		{
			m_invalidFormatErrorMsg = null;
		}
		
		try
		{
			// Static and dynamic choices are assigned directly rather than through their setters,
			// so the mutual clearing those setters do does not apply while loading.
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_DYNAMIC_CHOICES);
			if(d == null || d.length == 0)
				m_dynamicChoices = null;
			else
			{
				m_dynamicChoices = DynamicChoicesInfo.fromDataObject(d[0]);
			}
		}
		catch(InvalidParameterException ipe)
		{
			//It's not a mandatory field, nothing to do here
			m_dynamicChoices = null;
		}
		
		try
		{
			m_serviceKey = (String)dob.getAttributeValue(ATTR_SERVICE_KEY);
		}
		catch (InvalidParameterException ipe)
		{
			//It's not a mandatory field
			m_serviceKey = null;
		}

		try
		{
			// Like the choices, only the first element of the array is used, and an empty array
			// means no settings.
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_AUTO_INC_INFO);
			if(d == null || d.length == 0)
				m_autoIncrementedInfo = null;
			else
				m_autoIncrementedInfo = AutoIncrementedInfo.fromDataObject(d[0]);
		}
		catch(InvalidParameterException ipe)
		{
			//It's not a mandatory field, nothing to do here
			m_autoIncrementedInfo = null;
		}

		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_IS_SIGNATURE_ATTR);
			m_isSignature = (b == null) ? false : b.booleanValue();
		}
		catch(InvalidParameterException ipe)
		{
			m_isSignature = false;
		}
		
		try
		{
			m_sqlType = (String)dob.getAttributeValue(ATTR_SQL_TYPE);
		}
		catch(InvalidParameterException ipe)
		{
			m_sqlType = null;
		}
	}

	@Override
	public DataObject asDataObject()
	{
		// Convenience overload that writes under a fixed version string; the one-argument
		// initialiseFromDataObject below reads under the same string.
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		return asDataObject(vi);
	}

	@Override
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		initialiseFromDataObject(dob, vi);
	}

	
	/**
	 * Dumps the state of the attribute to a data object.
	 * 
	 * @param productVersion
	 * @return data object out of the attribute state
	 */
	@Override
	public DataObject asDataObject(VersionInfo productVersion)
	{
		// Writes every field, including nulls, so a data object read back gives the same values.
		// The shared schema must already exist, which any constructor ensures. An
		// InvalidParameterException from any set call ends the writing early, and the partly
		// filled object is still returned.
		DataObject dob = new SimpleDataObject(s_type);
		
		try
		{
			// Records the runtime class name, so an instance of a subclass writes its own name.
			dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
			
			dob.setAttributeValue(ATTR_ATTR_NAME, this.getName());
			dob.setAttributeValue(ATTR_ATTR_DESCRIPTION, m_description);
			dob.setAttributeValue(ATTR_ATTR_FORMAT, m_format);
			dob.setAttributeValue(ATTR_ATTR_LENGTH, new Integer(m_length));

			dob.setAttributeValue(ATTR_ATTR_PRESENTATION, m_presentationInfo);
			dob.setAttributeValue(ATTR_ATTR_ISARRAY, new Boolean(m_isArray));
			dob.setAttributeValue(ATTR_ATTR_ISPERSISTABLE, new Boolean(m_isPersistable));
			
			dob.setAttributeValue(ATTR_ATTR_PROTECTION_LEVEL, new Integer(m_protectionLevel));
			dob.setAttributeValue(ATTR_ATTR_REFERRED_NAME, m_referredName);
			dob.setAttributeValue(ATTR_ATTR_EXTENDED_TYPE_NAME, m_extendedTypeName);
			dob.setAttributeValue(ATTR_ATTR_CALCULATED_REF, new Boolean(m_calcReference));
			dob.setAttributeValue(ATTR_ATTR_RELATIONSHIP_TYPE, new Integer(m_relationshipType));
			dob.setAttributeValue(ATTR_ATTR_ISINDEXED, new Boolean(m_isIndexed));
			dob.setAttributeValue(ATTR_ATTR_ID, new Long(m_id));
			dob.setAttributeValue(ATTR_ATTR_PWD_ENCRYPTED, new Boolean(m_isPwdEncrypted));
			dob.setAttributeValue(ATTR_ATTR_AUTO_INCREMENTED, new Boolean(m_isAutoIncremented));
	
			dob.setAttributeValue(ATTR_DOC_PATH_ATTR, m_docPathAttr);
			
			dob.setAttributeValue(ATTR_ATTR_TEXT_TYPE, new Integer(m_textType));
			
			dob.setAttributeValue(ATTR_ATTR_REQUIRED_ERROR_MSG, m_notProvidedErrorMsg);
			dob.setAttributeValue(ATTR_ATTR_FORMAT_ERROR_MSG, m_invalidFormatErrorMsg);

			dob.setAttributeValue(ATTR_ATTR_ENCR_KEY_ID, m_encrKeyId);
			
			dob.setAttributeValue(ATTR_SERVICE_KEY, m_serviceKey);
			
			dob.setAttributeValue(ATTR_IS_SIGNATURE_ATTR, new Boolean(m_isSignature));
			
			dob.setAttributeValue(ATTR_SQL_TYPE, m_sqlType);
			
			// Nested settings are written as one-element arrays, matching the reader, which uses
			// element 0 only.
			if(m_staticChoices == null)
				dob.setAttributeValue(ATTR_STATIC_CHOICES, null);
			else
			{
				DataObject[] d = new DataObject[]{ m_staticChoices.asDataObject() };
				dob.setAttributeValue(ATTR_STATIC_CHOICES, d);
			}
			
			if (m_matchingAttrs != null)
			{
				// Each name becomes one element object holding the "Choice" string. The order
				// follows HashSet iteration, so it is not stable between runs.
				DataObject[] cDobs = new DataObject[m_matchingAttrs.size()];
				int i = 0;
				for(Iterator iter = m_matchingAttrs.iterator(); iter.hasNext(); )
				{
					String mattr = (String) iter.next();
					cDobs[i] = new SimpleDataObject(s_strVectorType);
					cDobs[i].setAttributeValue(ATTR_ATTR_STR_ELEMENT, mattr);
					++i;
				}
				dob.setAttributeValue(ATTR_ATTR_MATCHING_ATRS, cDobs);
			}
			else
			{
				dob.setAttributeValue(ATTR_ATTR_MATCHING_ATRS, null);
			}
	
			DOType type = getType();
			// Primitive types are written by name under PrimType, and complex types are cast to
			// EntityAttributeType and nested under Type. The reader checks PrimType first.
			if (type.isPrimitive())
			{
				dob.setAttributeValue(ATTR_ATTR_PRIM_TYPE, type.getName());
			}
			else
			{
				DataObject[] dobs = new DataObject[1];
				dobs[0] = ((EntityAttributeType)type).asDataObject(productVersion);
				dob.setAttributeValue(ATTR_ATTR_TYPE, dobs);
			}
			
			if(m_dynamicChoices == null)
				dob.setAttributeValue(ATTR_DYNAMIC_CHOICES, null);
			else
			{
				DataObject dcDob = m_dynamicChoices.asDataObject(); 
				dob.setAttributeValue(ATTR_DYNAMIC_CHOICES, new DataObject[]{dcDob});
			}
			
			if(m_autoIncrementedInfo == null)
			{
				dob.setAttributeValue(ATTR_AUTO_INC_INFO, null);
			}
			else
			{
				DataObject aiDob = m_autoIncrementedInfo.asDataObject();
				dob.setAttributeValue(ATTR_AUTO_INC_INFO, new DataObject[]{aiDob});
			}
			
		}
		catch(InvalidParameterException ipe)
		{
			//We should never get here
		}
		return dob;
	}
	
	
	@Override
	public void setResourceProvider(IResourceProvider provider, boolean recursive)
	{
		// The recursive flag has no effect because an attribute holds no child elements.
		m_resourceProvider = provider;
	}

	@Override
	public void setUpdateInfo(ElementUpdateInfo updateInfo, boolean recursive)
	{
		m_updateInfo = updateInfo;
	}

	
	@Override
	public ElementUpdateInfo getUpdateInfo()
	{
		return m_updateInfo;
	}

	
	@Override
	public void fetchResources() throws ResourceUnavailableException
	{
		//Do nothing - no dynamic resources used or registered
	}
	
	
	@Override
	public DateTimeHolder getLastChanged()
	{
		//No timestamps currently kept
		return null;
	}
	
	
	@Override
	public void setLastChanged(DateTimeHolder dth)
	{
		//No timestamps currently kept
	}

	
	public HashMap getDifferences(EntityAttribute other)
	{
		// Records this attribute's own value for each field that differs from other, keyed like
		// the data object. A null other reports every field, and no differences gives null rather
		// than an empty map. For example, a length of 40 here and 20 in other yields {"Length":
		// 40}, and passing the map to other.applyValues brings those fields into line.
		HashMap diffs = new HashMap();
		
		// The type is compared with equals, and the stored value is this attribute's type object,
		// which applyValues later assigns as is.
		if(other == null || 
			(type != null && !type.equals(other.type)) ||
			(type == null && other.type != null))
		{
			diffs.put(ATTR_ATTR_TYPE, type);
		}
		
		if(other == null || 
			(name != null && !name.equals(other.name)) ||
			(name == null && other.name != null))
		{
			diffs.put(ATTR_ATTR_NAME, name);
		}
		if(other == null || (m_description != null && !m_description.equals(other.m_description)) ||
				(m_description == null && other.m_description != null))
		{
			diffs.put(ATTR_ATTR_DESCRIPTION, m_description);
		}
		if(other == null || 
				(m_extendedTypeName != null && !m_extendedTypeName.equals(other.m_extendedTypeName)) ||
				(m_extendedTypeName == null && other.m_extendedTypeName != null))
		{
			diffs.put(ATTR_ATTR_EXTENDED_TYPE_NAME, m_extendedTypeName);
		}
		if(other == null || 
				(m_format != null && !m_format.equals(other.m_format)) ||
				(m_format == null && other.m_format != null))
		{
			diffs.put(ATTR_ATTR_FORMAT, m_format);
		}
		if(other == null || m_isPersistable != other.m_isPersistable)
		{
			diffs.put(ATTR_ATTR_ISPERSISTABLE, new Boolean(m_isPersistable));
		}
		if(other == null || m_isIndexed != other.m_isIndexed)
		{
			diffs.put(ATTR_ATTR_ISINDEXED, new Boolean(m_isIndexed));
		}
		if(other == null || m_isAutoIncremented != other.m_isAutoIncremented)
		{
			diffs.put(ATTR_ATTR_AUTO_INCREMENTED, new Boolean(m_isAutoIncremented));
		}
		if(other == null || m_isPwdEncrypted != other.m_isPwdEncrypted)
		{
			diffs.put(ATTR_ATTR_PWD_ENCRYPTED, new Boolean(m_isPwdEncrypted));
		}
		if(other == null || 
				(m_encrKeyId != null && !m_encrKeyId.equals(other.m_encrKeyId)) ||
				(m_encrKeyId == null && other.m_encrKeyId != null))
		{
			diffs.put(ATTR_ATTR_ENCR_KEY_ID, m_encrKeyId);
		}
		if(other == null || m_textType != other.m_textType)
		{
			diffs.put(ATTR_ATTR_TEXT_TYPE, new Integer(m_textType));
		}
		// String.valueOf makes null compare equal to null here without a separate null check.
		if(other == null || (!String.valueOf(m_docPathAttr).equals(String.valueOf(other.m_docPathAttr))))
		{
			diffs.put(ATTR_DOC_PATH_ATTR, m_docPathAttr);
		}
		
		if(other == null || (m_isArray != other.m_isArray))
		{
			diffs.put(ATTR_ATTR_ISARRAY, new Boolean(m_isArray));
		}
		if(other == null || (m_relationshipType != other.m_relationshipType))
		{
			diffs.put(ATTR_ATTR_RELATIONSHIP_TYPE, new Integer(m_relationshipType));
		}
		if(other == null || (m_length != other.m_length ))
		{
			diffs.put(ATTR_ATTR_LENGTH, new Integer(m_length));
		}
		if(other == null || (m_protectionLevel != other.m_protectionLevel))
		{
			diffs.put(ATTR_ATTR_PROTECTION_LEVEL, new Integer(m_protectionLevel));
		}
		if(other == null || 
				(m_presentationInfo != null && !m_presentationInfo.equals(other.m_presentationInfo)) ||
				(m_presentationInfo == null && other.m_presentationInfo != null))
		{
			diffs.put(ATTR_ATTR_PRESENTATION, m_presentationInfo);
		}
		if(other == null || 
				(m_referredName != null && !m_referredName.equals(other.m_referredName)) ||
				(m_referredName == null && other.m_referredName != null))
		{
			diffs.put(ATTR_ATTR_REFERRED_NAME, m_referredName);
		}
			
		if(other == null || (m_calcReference != other.m_calcReference))
		{
			diffs.put(ATTR_ATTR_CALCULATED_REF, new Boolean(m_calcReference));
		}
		
		if(other == null || 
				(m_notProvidedErrorMsg != null && (other.m_notProvidedErrorMsg==null || !m_notProvidedErrorMsg.equals(other.m_notProvidedErrorMsg))) ||
				(m_notProvidedErrorMsg == null && other.m_notProvidedErrorMsg != null))
		{
			diffs.put(ATTR_ATTR_REQUIRED_ERROR_MSG, m_notProvidedErrorMsg);
		}
		
		if(other == null || 
				(m_invalidFormatErrorMsg != null && (other.m_invalidFormatErrorMsg==null || !m_invalidFormatErrorMsg.equals(other.m_invalidFormatErrorMsg))) ||
				(m_invalidFormatErrorMsg == null && other.m_invalidFormatErrorMsg != null))
		{
			diffs.put(ATTR_ATTR_FORMAT_ERROR_MSG, m_invalidFormatErrorMsg);
		}
		
		// The choice objects are compared with their own equals. The map holds this attribute's
		// objects, which applyValues wraps in new instances on the receiving side.
		if(other == null || 
				(m_staticChoices != null && (other.m_staticChoices == null || !m_staticChoices.equals(other.m_staticChoices))) ||
				(m_staticChoices == null && other.m_staticChoices != null))
		{
			diffs.put(ATTR_STATIC_CHOICES, m_staticChoices);
		}

		if(other == null || 
				(m_dynamicChoices != null && (other.m_dynamicChoices == null || !m_dynamicChoices.equals(other.m_dynamicChoices))) ||
				(m_dynamicChoices == null && other.m_dynamicChoices != null))
		{
			diffs.put(ATTR_DYNAMIC_CHOICES, m_dynamicChoices);
		}

		if(other == null || 
				(m_autoIncrementedInfo != null && (other.m_autoIncrementedInfo == null || !m_autoIncrementedInfo.equals(other.m_autoIncrementedInfo))) ||
				(m_autoIncrementedInfo == null && other.m_autoIncrementedInfo != null))
		{
			diffs.put(ATTR_AUTO_INC_INFO, m_autoIncrementedInfo);
		}
		if(other == null || (m_isSignature != other.m_isSignature))
		{
			diffs.put(ATTR_IS_SIGNATURE_ATTR, new Boolean(m_isSignature));
		}

		if(other == null || 
				(m_sqlType != null && !m_sqlType.equals(other.m_sqlType)) ||
				(m_sqlType == null && other.m_sqlType != null))
			{
				diffs.put(ATTR_SQL_TYPE, m_sqlType);
			}
		return (diffs.size() > 0) ? diffs : null;
	}
	
	
	@Override
	public String toXML(int ident, IXMLHelper helper)
	{
		// Writes a single attribute_definition element: a reference gets reference_type, while
		// other attributes get primitive_type or complex_type plus an optional shortcut_path.
		// Flags are written only when they differ from the parser's defaults, and child elements
		// follow the opening tag. The attribute order does not matter to XMLParser, which reads by
		// name.
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(" name=\"");
		buffer.append(getName());
		buffer.append("\"");
		if(isReference())
		{
			buffer.append(" reference_type=\"");
			buffer.append(m_referredName);
			buffer.append("\"");
		}
		else
		{
			DOType type = getType();
			if(type.isPrimitive())
			{
				buffer.append(" primitive_type=\"");
				buffer.append(type.getName());
				buffer.append("\"");
			}
			else
			{
				buffer.append(" complex_type=\"");
				// Only document and picture types are named here, which are the two complex words
				// startElement accepts.
				if(EntityAttributeType.isDocumentType(type))
				{
					buffer.append("document");
				}
				else if(EntityAttributeType.isPictureType(type))
				{
					buffer.append("picture");
				}
				buffer.append("\"");
			}
			String shortcutPath = getShortcutPath();
			if(shortcutPath != null)
			{
				buffer.append(" shortcut_path=\"");
				buffer.append(shortcutPath);
				buffer.append("\"");
			}
		}


		// Always written, since startElement parses the id without a null check.
		buffer.append(" id=\"");
		buffer.append(m_id);
		buffer.append("\"");
		if(m_extendedTypeName != null)
		{
			buffer.append(" extended_type=\"");
			buffer.append(m_extendedTypeName);
			buffer.append("\"");
		}

		if(m_serviceKey != null)
		{
			buffer.append(" service_key=\"");
			buffer.append(m_serviceKey);
			buffer.append("\"");
		}

		if(m_sqlType != null)
		{
			buffer.append(" sql_type=\"");
			buffer.append(ParserUtils.toXMLString(m_sqlType));
			buffer.append("\"");
		}
		
		// Written only when false, because the reader's default is true.
		if(!m_isPersistable)
			buffer.append(" persistable=\"false\"");
		
		if(m_isIndexed)
			buffer.append(" indexed=\"true\"");
		if(m_isPwdEncrypted)
			buffer.append(" pwd=\"true\"");
		if(m_isAutoIncremented)
			buffer.append(" auto_inc=\"true\"");
		if(m_isSignature)
		{
			buffer.append(" signature=\"true\"");
		}
		if(m_textType == TEXT_TYPE_HTML)
			buffer.append(" text_type=\"html\"");
		else if(m_textType == TEXT_TYPE_COLOR)
			buffer.append(" text_type=\"color\"");
		
		if(m_docPathAttr != null)
		{
			buffer.append(" doc_path_attr=\"");
			buffer.append(m_docPathAttr);
			buffer.append("\"");
		}
		if(m_notProvidedErrorMsg != null)
		{
			buffer.append(" error_msg_not_provided=\"");
			buffer.append(ParserUtils.toXMLString(m_notProvidedErrorMsg));
			buffer.append("\"");
		}
		if(m_invalidFormatErrorMsg != null)
		{
			buffer.append(" error_msg_invalid_format=\"");
			buffer.append(ParserUtils.toXMLString(m_invalidFormatErrorMsg));
			buffer.append("\"");
		}
		if(m_encrKeyId != null)
		{
			buffer.append(" encr_key_id=\"");
			buffer.append(m_encrKeyId);
			buffer.append("\"");
		}
		// Each named level other than none is written as a word. Any other non-zero value produces
		// an empty protection attribute, which the parser leaves at PROTECTION_NONE.
		if(m_protectionLevel != PROTECTION_NONE)
		{
			buffer.append(" protection=\"");
			if(m_protectionLevel == PROTECTION_FULL)
				buffer.append("full");
			else if(m_protectionLevel == PROTECTION_NAME_AND_TYPE)
			buffer.append("name_and_type");
			else if(m_protectionLevel == PROTECTION_NOT_VISIBLE)
				buffer.append("not_visible");
			else if(m_protectionLevel == PROTECTION_RULES)
				buffer.append("rules");
			else if(m_protectionLevel == PROTECTION_TYPE_ONLY)
				buffer.append("type_only");
			buffer.append("\"");
		}
		// Written only when positive, so a length of 0 or -1 is not carried into XML, and the
		// parser leaves the field at 0.
		if(m_length > 0)
		{
			buffer.append(" length=\"");
			buffer.append(m_length);
			buffer.append("\"");
		}
		
		if(m_format != null)
		{
			buffer.append(" format=\"");
			buffer.append(ParserUtils.toXMLString(m_format));
			buffer.append("\"");
		}
		
		// The multiple flag, relationship and calculated flag are written only for references,
		// although the parser reads multiple for any attribute.
		if(isReference())
		{
			buffer.append(" multiple=\"");
			buffer.append(m_isArray);
			buffer.append("\"");

			// Sibling and any unrecognised value are written as "peer", which the parser maps back
			// to sibling.
			String relType = "peer";
			if(m_relationshipType == CHILD_RELATIONSHIP)
				relType = "child";
			else if(m_relationshipType == PARENT_RELATIONSHIP)
				relType = "parent";
			
			
			buffer.append(" relationship_type=\"");
			buffer.append(relType);
			buffer.append("\"");
			
			if(m_calcReference == true)
			{
				buffer.append(" calculated_reference=\"true\"");
			}
		}

		buffer.append("> \r\n");
		
		if(m_description != null)
		{
			Utils.identLine(ident+2, buffer);
			buffer.append("<element_description>");
			buffer.append(ParserUtils.toXMLString(m_description));
			buffer.append("</element_description>\r\n");
		}
		// Each name, with any '#' suffix, becomes its own matching_attr element, which
		// handleCharBuffer collects back into a set.
		if(m_matchingAttrs != null && m_matchingAttrs.size() > 0)
		{
			for(Iterator iter = m_matchingAttrs.iterator(); iter.hasNext(); )
			{
				String matchingAttr = (String) iter.next();
				Utils.identLine(ident+2, buffer);
				buffer.append("<matching_attr>");
				buffer.append(matchingAttr);
				buffer.append("</matching_attr>");
				buffer.append("\r\n");
			}
		}
		if(m_staticChoices != null)
		{
			buffer.append(m_staticChoices.toXML(ident + 2, helper));
		}
		if(m_dynamicChoices != null)
		{
			buffer.append(m_dynamicChoices.toXML(ident + 2, helper));
		}
		if(m_autoIncrementedInfo != null)
		{
			buffer.append(m_autoIncrementedInfo.toXML(ident + 2, helper));
		}
		
		// The handler chosen from the attribute's type writes its own element, and createSubParser
		// maps that element name back to a matching parser on reading.
		if(m_presentationInfo != null)
		{
			Utils.identLine(ident+2, buffer);
			buffer.append("<attribute_presentation> \r\n");
			
			AbstractPresentationInfoHandler aph = getPresentationHandler();
			buffer.append(aph.toXML(ident+4, helper));
			buffer.append("\r\n");

			Utils.identLine(ident+2, buffer);
			buffer.append("</attribute_presentation> \r\n");
				
		}
		
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		
		return buffer.toString();
	}

	
	/**
	 * Applies values keyed by the data object attribute names, as returned by getDifferences.
	 * 
	 * @param elements
	 */
	public void applyValues(HashMap elements)
	{
		// Accepts the map from getDifferences. A null map is a no-op and unknown keys are ignored.
		// Boolean and Integer entries are unboxed, so a null value under one of those keys throws
		// NullPointerException.
		if(elements == null)
			return;
		
		for(Iterator iter = elements.entrySet().iterator(); iter.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String memberName = (String) entry.getKey();
			Object value = entry.getValue(); 
			
			// Type and name are assigned straight to the inherited fields, without the type and
			// reserved-name checks the constructors make.
			if(memberName.equals(ATTR_ATTR_TYPE))
				type = (DOType) value;
			else if (memberName.equals(ATTR_ATTR_NAME))
				name = (String) value;
			else if (memberName.equals(ATTR_ATTR_DESCRIPTION))
				m_description = (String) value;
			else if (memberName.equals(ATTR_ATTR_EXTENDED_TYPE_NAME))
			{
				m_extendedTypeName = (String) value;
			}
			else if (memberName.equals(ATTR_ATTR_FORMAT))
				m_format = (String) value;
			else if(memberName.equals(ATTR_ATTR_ISARRAY))
				m_isArray = ((Boolean) value).booleanValue();
			else if(memberName.equals(ATTR_ATTR_ISPERSISTABLE))
				m_isPersistable = ((Boolean) value).booleanValue();
			else if(memberName.equals(ATTR_ATTR_LENGTH))
				m_length = ((Integer) value).intValue();
			else if(memberName.equals(ATTR_ATTR_RELATIONSHIP_TYPE))
				m_relationshipType = ((Integer) value).intValue();
			else if(memberName.equals(ATTR_ATTR_PROTECTION_LEVEL))
			{
				m_protectionLevel = ((Integer) value).intValue();
			}
			else if(memberName.equals(ATTR_ATTR_TEXT_TYPE))
				m_textType = ((Integer) value).intValue();
			else if(memberName.equals(ATTR_DOC_PATH_ATTR))
				m_docPathAttr = (String) value;
			else if(memberName.equals(ATTR_ATTR_ISINDEXED))
				m_isIndexed = ((Boolean) value).booleanValue();
			else if(memberName.equals(ATTR_ATTR_AUTO_INCREMENTED))
				m_isAutoIncremented = ((Boolean) value).booleanValue();
			else if(memberName.equals(ATTR_ATTR_PWD_ENCRYPTED))
				m_isPwdEncrypted = ((Boolean) value).booleanValue();
			else if(memberName.equals(ATTR_ATTR_ENCR_KEY_ID))
				m_encrKeyId = (String) value;
			else if(memberName.equals(ATTR_ATTR_PRESENTATION))
				m_presentationInfo = (String) value;
			else if(memberName.equals(ATTR_ATTR_REFERRED_NAME))
				m_referredName = (String) value;
			else if(memberName.equals(ATTR_ATTR_CALCULATED_REF))
				m_calcReference = ((Boolean) value).booleanValue();
			else if(memberName.equals(ATTR_ATTR_REQUIRED_ERROR_MSG))
				m_notProvidedErrorMsg = (String) value;
			else if(memberName.equals(ATTR_ATTR_FORMAT_ERROR_MSG))
				m_invalidFormatErrorMsg = (String) value;
			else if(memberName.equals(ATTR_STATIC_CHOICES))
			{
				// Each non-null choice or auto-increment value is wrapped in a new instance
				// through its constructor, so this attribute never holds the very object found in
				// the map.
				m_staticChoices = (value == null) ? null : new StaticChoicesInfo((StaticChoicesInfo)value);
			}
			else if(memberName.equals(ATTR_DYNAMIC_CHOICES))
			{
				m_dynamicChoices = (value == null) ? null : new DynamicChoicesInfo((DynamicChoicesInfo)value);
			}
			else if(memberName.equals(ATTR_AUTO_INC_INFO))
			{
				m_autoIncrementedInfo = (value == null) ? null : new AutoIncrementedInfo((AutoIncrementedInfo)value);
			}
			else if(memberName.equals(ATTR_IS_SIGNATURE_ATTR))
			{
				m_isSignature = ((Boolean) value).booleanValue();
			}
			else if(memberName.equals(ATTR_SQL_TYPE))
			{
				m_sqlType = (String) value;
			}
		}
	}
	
	
	public static boolean hasMultipleMatching(EntityAttribute refAttr)
	{
		// True only for more than one entry; a null or single-entry set gives false.
		HashSet matchingAttrs = refAttr.getMatchingAttributes();
		if (matchingAttrs != null && matchingAttrs.size() > 1)
			return true;
		else
			return false;
	}

	
	private void initType()
	{
		// Declares every key that asDataObject sets and initialiseFromDataObject reads. Nested
		// schemas are taken from throwaway instances of their classes. A key must be declared here
		// before either side can use it, and the reading side treats an InvalidParameterException
		// on an optional key as a missing value.
		s_type = new SDOType("EntityAttribute");
		s_strVectorType = new SDOType("EAChoices");
		
		try 
		{
			s_strVectorType.addAttribute(ATTR_ATTR_STR_ELEMENT, SDOType.STRING);
			
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_TYPE, new EntityAttributeType("dummy").getSDOType());
			s_type.addAttribute(ATTR_ATTR_PRIM_TYPE, SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_FORMAT, SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_ISPERSISTABLE, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ATTR_ISARRAY, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ATTR_ISALIAS, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ATTR_LENGTH, SDOType.INT32);					
			s_type.addAttribute(ATTR_ATTR_REFERRED_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_PRESENTATION, SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_REFERENCE_QUERY, new Query().getSDOType());
			s_type.addAttribute(ATTR_ATTR_REFERENCE_QUERY_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_PROTECTION_LEVEL, SDOType.INT32);
			s_type.addAttribute(ATTR_ATTR_CALCULATED_REF, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ATTR_MATCHING_ATRS, s_strVectorType);
			
			s_type.addAttribute(ATTR_ATTR_EXTENDED_TYPE_NAME, SDOType.STRING);
	
			s_type.addAttribute(ATTR_ATTR_RELATIONSHIP_TYPE, SDOType.INT32);

			s_type.addAttribute(ATTR_ATTR_ISINDEXED, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ATTR_PWD_ENCRYPTED, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ATTR_AUTO_INCREMENTED, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_DOC_PATH_ATTR, SDOType.STRING);
			s_type.addAttribute(ATTR_DOC_STORAGE_TYPE_ATTR, SDOType.INT32);
			
			s_type.addAttribute(ATTR_ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_ATTR_TEXT_TYPE, SDOType.INT32);
			s_type.addAttribute(ATTR_ATTR_REQUIRED_ERROR_MSG, SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_FORMAT_ERROR_MSG, SDOType.STRING);
			s_type.addAttribute(ATTR_ATTR_ENCR_KEY_ID, SDOType.STRING);
			s_type.addAttribute(ATTR_SERVICE_KEY, SDOType.STRING);
			
			s_type.addAttribute(ATTR_SQL_TYPE, SDOType.STRING);
			
			s_type.addAttribute(ATTR_STATIC_CHOICES, new StaticChoicesInfo().getSDOType());
			s_type.addAttribute(ATTR_DYNAMIC_CHOICES, new DynamicChoicesInfo(true).getSDOType());
			s_type.addAttribute(ATTR_AUTO_INC_INFO, new AutoIncrementedInfo().getSDOType());
			s_type.addAttribute(ATTR_IS_SIGNATURE_ATTR, SDOType.BOOLEAN);
		}
		catch (DuplicateAttributeException e)
		{
			//We will never get here
		}
		catch (InvalidParameterException e)
		{
			//We will never get here
		}
	}

	
	private String hasMatchingAttribute(String attrName)
	{
		// Linear scan that returns the stored string whose part before the first '#' (past index
		// 0) equals attrName. For example, with {"owner#3", "item"}, "owner" returns "owner#3",
		// "item" returns "item" and "other" returns null.
		if(m_matchingAttrs != null)
		{
			for(Iterator iter = m_matchingAttrs.iterator(); iter.hasNext(); )
			{
				String maDef = (String) iter.next();
				String ma = maDef;
				int idx = maDef.indexOf("#");
				if( idx > 0)
				{
					ma = maDef.substring(0, idx);
				}
				if(ma.equals(attrName))
				{
					return maDef;
				}
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds an EntityAttribute from the element that toXML writes. startElement creates the
	 * attribute from the tag's XML attributes and fills its flags, sub-parsers decode nested
	 * choice, auto-increment and presentation elements, and text elements are gathered in
	 * handleCharBuffer. handleEndElement commits the gathered matching names and choice strings,
	 * and the finished attribute is left in m_attribute.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		public static final String ELEMENT_TAG = "attribute_definition";
		
		
	// Attribute values
		public EntityAttribute m_attribute;
		private transient HashSet m_matchingAttrs;
		private transient Vector m_choices;


		@Override
		public int startElement(Attributes attrs) throws SAXException 
		{
			// The name is the only XML attribute checked before any object is built.
			String name = attrs.getValue("name");
			if(name == null)
				throw new SAXException("No name specified for object attribute");
			
			try
			{
				// A reference_type selects the reference constructor, with persistable defaulting
				// to true and the relationship words mirroring toXML. Matching names start as null
				// and are assigned in handleEndElement.
				String refType = attrs.getValue("reference_type");
				if(refType != null)
				{
					boolean persistable = true;
					String s = attrs.getValue("persistable");
					if(s != null && s.equalsIgnoreCase("false"))
						persistable = false;
					
					s = attrs.getValue("relationship_type");
					int relType = SIBLING_RELATIONSHIP;
					if(s != null && s.equalsIgnoreCase("child"))
						relType = CHILD_RELATIONSHIP;
					else if(s != null && s.equalsIgnoreCase("parent"))
						relType = PARENT_RELATIONSHIP;
					
					boolean calculated = false;
					s = attrs.getValue("calculated_reference");
					if(s != null && s.equalsIgnoreCase("true"))
						calculated = true;
					
					m_attribute = new EntityAttribute(name, refType, relType, null, calculated, persistable);
				}
				else
				{
					DOType type = null;
					String primType = attrs.getValue("primitive_type");
					if(primType != null)
					{
						// The primitive type is built as a new SDOType from the written name.
						type = new SDOType(primType);
					}
					else
					{
						String complexType = attrs.getValue("complex_type");
						if(complexType != null)
						{
							if(complexType.equalsIgnoreCase("document"))
							{
								type = EntityAttributeType.DOCUMENT_TYPE;
							}
							else if(complexType.equalsIgnoreCase("picture"))
							{
								type = EntityAttributeType.PICTURE_TYPE;
							}
						}
					}
					// A missing type or an unknown complex word ends parsing here. Constructor
					// failures such as reserved names or invalid types are wrapped into
					// SAXException by the catch below.
					if(type == null)
					{
						throw new SAXException("Unknown attribute type for attribute " + name);
					}
					
					String shortcutPath = attrs.getValue("shortcut_path");
					if(shortcutPath != null)
					{
						m_attribute = new EntityAttribute(name, type, shortcutPath);
					}
					else
					{
						m_attribute = new EntityAttribute(name, type);
					}
				}
			}
			catch(Exception e)
			{
				throw new SAXException(e);
			}
			
			
			// Parsed without a check: a missing id makes Long.parseLong throw
			// NumberFormatException, which is not wrapped in SAXException.
			m_attribute.m_id = Long.parseLong(attrs.getValue("id"));
			m_attribute.m_extendedTypeName = attrs.getValue("extended_type");
			m_attribute.m_serviceKey = attrs.getValue("service_key");
			m_attribute.m_sqlType = attrs.getValue("sql_type");
			
			String s = attrs.getValue("indexed");
			if(s != null && s.equalsIgnoreCase("true"))
				m_attribute.m_isIndexed = true;
			
			s = attrs.getValue("pwd");
			if(s != null && s.equalsIgnoreCase("true"))
				m_attribute.m_isPwdEncrypted = true;
			
			s = attrs.getValue("auto_inc");
			if(s != null && s.equalsIgnoreCase("true"))
				m_attribute.m_isAutoIncremented = true;
			
			s = attrs.getValue("text_type");
			if(s != null)
			{
				if(s.equalsIgnoreCase("html"))
					m_attribute.m_textType = TEXT_TYPE_HTML;
				else if(s.equalsIgnoreCase("color"))
					m_attribute.m_textType = TEXT_TYPE_COLOR;
			}
				
			
			m_attribute.m_docPathAttr = attrs.getValue("doc_path_attr");
			m_attribute.m_notProvidedErrorMsg = attrs.getValue("error_msg_not_provided");
			m_attribute.m_invalidFormatErrorMsg = attrs.getValue("error_msg_invalid_format");
			m_attribute.m_encrKeyId = attrs.getValue("encr_key_id");
			
			// An unrecognised word leaves the level at the constructor default of 0, which is
			// PROTECTION_NONE, the same result as a missing attribute.
			s = attrs.getValue("protection");
			if(s != null)
			{
				if(s.equalsIgnoreCase("full"))
					m_attribute.m_protectionLevel = PROTECTION_FULL;
				else if(s.equalsIgnoreCase("name_and_type"))
					m_attribute.m_protectionLevel = PROTECTION_NAME_AND_TYPE;
				else if(s.equalsIgnoreCase("not_visible"))
					m_attribute.m_protectionLevel = PROTECTION_NOT_VISIBLE;
				else if(s.equalsIgnoreCase("rules"))
					m_attribute.m_protectionLevel = PROTECTION_RULES;
				else if(s.equalsIgnoreCase("type_only"))
					m_attribute.m_protectionLevel = PROTECTION_TYPE_ONLY;
			}
			else
			{
				m_attribute.m_protectionLevel = PROTECTION_NONE;
			}
			
			// Parsed with Integer.parseInt, so a non-numeric length throws NumberFormatException.
			// A missing length leaves the field at 0.
			s = attrs.getValue("length");
			if(s != null)
				m_attribute.m_length = Integer.parseInt(s);
			
			m_attribute.m_format = attrs.getValue("format");
			
			// Read for every attribute although toXML writes it only for references, so a
			// non-reference keeps isArray false after a round trip.
			s = attrs.getValue("multiple");
			if(s != null)
				m_attribute.m_isArray = s.equalsIgnoreCase("true");

			s = attrs.getValue("signature");
			if(s != null && s.equalsIgnoreCase("true"))
				m_attribute.m_isSignature = true;
			
			return IXMLParser.CONTINUE_REQUEST;
		}
		
		
		@Override
		protected IXMLParser createSubParser(String qName, Attributes attrs) 
		{
			// Tag names are matched ignoring case, and any tag not listed gets no sub-parser from
			// this method.
			if(qName.equalsIgnoreCase("dynamic_choices"))
				return new DynamicChoicesInfo.XMLParser();
			if(qName.equalsIgnoreCase("reference_attribute_presentation"))
				return new ReferencePresentationInfoHandler.XMLParser();
			if(qName.equalsIgnoreCase("general_attribute_presentation"))
				return new GeneralPresentationInfoHandler.XMLParser();
			if(qName.equalsIgnoreCase("text_attribute_presentation"))
				return new TextPresentationInfoHandler.XMLParser();
			if(qName.equalsIgnoreCase("number_attribute_presentation"))
				return new NumberPresentationInfoHandler.XMLParser();
			if(qName.equalsIgnoreCase("date_attribute_presentation"))
				return new DatePresentationInfoHandler.XMLParser();
			if(qName.equalsIgnoreCase("picture_attribute_presentation"))
				return new PicturePresentationInfoHandler.XMLParser();
			if(qName.equalsIgnoreCase("yesno_attribute_presentation"))
				return new YNPresentationInfoHandler.XMLParser();
			if(qName.equalsIgnoreCase("auto_incremented_info"))
				return new AutoIncrementedInfo.XMLParser();
			if(qName.equalsIgnoreCase("static_choices"))
				return new StaticChoicesInfo.XMLParser();
			
			return null;
		}
		
		
		@Override
		protected String getEndElement() 
		{
			return XMLParser.ELEMENT_TAG;
		}


		@Override
		protected void handleCharBuffer(String qName)
		{
			// The description is stored at once, while matching names and choice strings are
			// collected in parser fields and moved into the attribute when the element ends.
			if(qName.equalsIgnoreCase("element_description"))
			{
				m_attribute.m_description = m_charBuffer.toString();
			}
			else if(qName.equalsIgnoreCase("matching_attr"))
			{
				if(m_matchingAttrs == null)
				{
					m_matchingAttrs = new HashSet();
				}
				m_matchingAttrs.add(m_charBuffer.toString());
			}
			else if(qName.equalsIgnoreCase("attribute_choice"))
			{
				if(m_choices == null)
				{
					m_choices = new Vector();
				}
				// Each attribute_choice text is kept as a plain string and turned into static
				// choices by handleEndElement.
				m_choices.add(m_charBuffer.toString());
			}
		}


		@Override
		protected boolean supportsCharBuffer(String qName) 
		{
			if(qName.equalsIgnoreCase("element_description") ||
					qName.equalsIgnoreCase("matching_attr") ||
					qName.equalsIgnoreCase("attribute_choice"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		protected void handleEndChild()
		{
			// Copies the result of the sub-parser that just finished into the attribute. For a
			// general presentation the handler's settings are turned back into the presentation
			// string.
			if(m_subParser instanceof DynamicChoicesInfo.XMLParser)
			{
				m_attribute.m_dynamicChoices = ((DynamicChoicesInfo.XMLParser) m_subParser).m_info;
			}
			else if(m_subParser instanceof GeneralPresentationInfoHandler.XMLParser)
			{
				m_attribute.m_presentationInfo = ((GeneralPresentationInfoHandler.XMLParser) m_subParser).m_gph.buildPresentationString();
			}
			else if(m_subParser instanceof AutoIncrementedInfo.XMLParser)
			{
				m_attribute.m_autoIncrementedInfo = ((AutoIncrementedInfo.XMLParser) m_subParser).m_info;
			}
			else if(m_subParser instanceof StaticChoicesInfo.XMLParser)
			{
				m_attribute.m_staticChoices = ((StaticChoicesInfo.XMLParser) m_subParser).m_info;
			}
		}



		@Override
		protected void handleEndElement()
		{
			// Assigned even when null, so the attribute ends with exactly the matching names found
			// in this element. Collected attribute_choice strings replace any static choices set
			// earlier from a static_choices child, because this runs last.
			m_attribute.m_matchingAttrs = m_matchingAttrs;
			
			if(m_choices != null && m_choices.size() > 0)
			{
				m_attribute.m_staticChoices = new StaticChoicesInfo(m_choices);
			}
		}
	}
}

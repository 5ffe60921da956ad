/*
 * Static helpers that read values from SAX Attributes while domain objects are loaded, and turn
 * any missing or badly formatted value into a SAXException so a handler can stop parsing with a
 * message. Lookups go through an IDomainVersion: getEntityDefinition resolves an entity name, and
 * setAttributeValue uses it to find the attribute's type and format, convert the string and store
 * it on an entity or template. getObjectReference builds on getObjectId, and toXMLString escapes
 * text through a character table filled once in the static block.
 */
package com.quarevan.shared.xml;

import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.StringMapData;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Vector;

import org.openadaptor.dataobjects.InvalidParameterException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParserUtils {

	/**
	 * A missing domain version and an unknown entity name both end in a SAXException, so callers
	 * never get null back.
	 */
	public static IEntityDefinition getEntityDefinition(String entityName, IDomainVersion domainVersion) throws SAXException {
		if (domainVersion == null) throw new SAXException("No business space version");
		IEntityDefinition def = domainVersion.getEntityDefinition(entityName);
		if (def == null) throw new SAXException("Business object " + entityName
			+ " was not found");
		return def;
	}

	public static ObjectReference getObjectReference(Attributes attrs) throws SAXException {
		String name = attrs.getValue("name");
		if (name == null) {
			throw new SAXException("Name of object identifier is not defined");
		}


		// The id is read only after the name check passes, so an element lacking both reports the
		// missing name.
		long id = ParserUtils.getObjectId(attrs);

		return new ObjectReference(name, id);
	}

	/**
	* Set attribute value
	*/
	public static void setAttributeValue(Attributes attrs, Object entityOrTemplate, IDomainVersion domainVersion)
		throws SAXException
	{
		String attributeName = attrs.getValue("name");
		if (attributeName == null) {
			throw new SAXException("Name of attribute is not defined in create_object_action");
		}

		String attributeValue = attrs.getValue("value");
		if (attributeValue == null) {
			throw new SAXException("Value of attribute " + attributeName + " is not defined in create_object_action");
		}

		String strValue = (attributeValue == null ? null : attributeValue);
		IEntity entity = null;
		IEntityTemplate template = null;
		// Any other object type, including null, leaves both references null, and the method then
		// returns at the entityName check without setting anything.
		if (entityOrTemplate instanceof IEntity) {
			entity = (IEntity)entityOrTemplate;
		} else if (entityOrTemplate instanceof IEntityTemplate) {
			template = (IEntityTemplate)entityOrTemplate;
		}
		String entityName = null;

		if (entity != null) {
			entityName = entity.getName();
		} else if (template != null) {
			entityName = template.getName();
		}

		if (entityName == null) {
			return;
		}

		IEntityDefinition def = getEntityDefinition(entityName, domainVersion);

		EntityAttribute ea =
			(EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(), attributeName);

		if (ea == null)
			throw new SAXException("Attribute " + attributeName + " was not found in business object " + entityName);

		Object value = null;

		// An empty value string skips conversion and storage, so value="" leaves the attribute as
		// it was.
		if ( !(strValue == null || strValue.length() == 0) ) {
			// Conversion uses the attribute's declared class and format, and a null result is
			// reported as an invalid format rather than stored.
			value = TypeUtils.convertValue(strValue, ea.classForType(), ea.getFormat());
			if (value == null) {
				throw new SAXException("Value for attribute " + attributeName + " for business object " +
					entityName + " has invalid format");
			}

			try {

				// Exactly one of template and entity is non-null here, because the entityName
				// check has already returned otherwise.
				if (template != null) {
					template.setAttributeValue(attributeName, value);
				} else {
					entity.setAttributeValue(attributeName, value);
				}
			}  catch (InvalidParameterException ipe) {
				throw new SAXException("Attribute " + attributeName + " was not found in business object " + entityName);
			}
		}
	}
	

	public static long getObjectId(Attributes attrs) throws SAXException {
		String idStr = attrs.getValue("id");
		if (idStr == null) {
			throw new SAXException("Id of object is not defined ");
		}

		long id = 0;
		try {
			// Any string Long.parseLong rejects, such as "12a", an empty string or a number beyond
			// the long range, becomes a SAXException.
			id = Long.parseLong(idStr);
		} catch (NumberFormatException ne) {
			throw new SAXException("Id of object has invalid format");
		}
		return id;
	}

	public static int getInteger(Attributes attrs, String attrName) throws SAXException {
		String s = attrs.getValue(attrName);
		if (s == null) {
			throw new SAXException(attrName  + " is not defined");
		}
		int n;
		try {
			// Same rule as getObjectId but with the int range: "3000000000" overflows an int and
			// is reported as an invalid format.
			n = Integer.parseInt(s);
		} catch (NumberFormatException ne) {
			throw new SAXException("Attribute " + attrName + " has invalid format");
		}
		return n;
	}

	/**
	 * A null Vector yields null and an empty one an empty array; each element is cast, so a
	 * non-ObjectReference entry throws ClassCastException.
	 */
	public static ObjectReference[] getObjectReferences(Vector objectRefs) {
		ObjectReference[] refs = null;
		if (objectRefs != null) {
			int sz = objectRefs.size();
			refs = new ObjectReference[sz];
			for (int i = 0; i < sz; i++) {
				refs[i] = (ObjectReference)objectRefs.get(i);
			}
			return refs;
		}
		return refs;
	}

	public static void addPromptedValue(Attributes attrs, StringMapData promptedValues) throws SAXException {
		String key = attrs.getValue("key");
		if (key == null) {
			throw new SAXException("Key is not defined for prompted value");
		}
		String value = attrs.getValue("value");
		if (value == null) {
			throw new SAXException("value is not defined for prompted value");
		}
		// promptedValues must be non-null, since its map is written directly.
		promptedValues.getMap().put(key, value);
	}

/**
 * Indexed by character code: a non-null entry is the replacement text for that character, and null
 * means the character is copied as is.
 */
private static final String[] HTMLCODE;
    
    /**
     * Escapes only <, >, " and & through HTMLCODE and copies other characters. Carriage returns
     * and form feeds are dropped. Null or whitespace-only input gives "", while other input keeps
     * its surrounding spaces. For example, "a<b & c" becomes "a&lt;b &amp; c".
     */
    public static String toXMLString(String s)
    {
        if(s == null || "".equals(s.trim()))
            return "";
        StringBuffer stringbuffer = new StringBuffer();
        int i = s.length();
        for(int j = 0; j < i;)
        {
            char c = s.charAt(j++);
            switch(c)
            {
            default:
                // Characters whose code is at or past the table length are copied unchanged, which
                // keeps the array lookup in bounds.
                if(c < HTMLCODE.length)
                {
                    if(HTMLCODE[c] == null)
                        stringbuffer.append(c);
                    else
                        stringbuffer.append(HTMLCODE[c]);
                } else
                {
                    stringbuffer.append(c);
                }
                break;

            case 13: // '\r'
                break;

            case 12: // '\f'
                break;
            }
        }

        return stringbuffer.toString();
    }
    
    static 
    {
        // Only the four escaped characters get entries; every other slot stays null.
        HTMLCODE = new String[260];
        HTMLCODE[60] = "&lt;";
        HTMLCODE[62] = "&gt;";
        HTMLCODE[34] = "&quot;";
        HTMLCODE[38] = "&amp;";
    }

}

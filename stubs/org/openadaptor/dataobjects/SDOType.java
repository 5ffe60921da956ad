// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.dataobjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

/**
 * A data object type. The ten constants are the primitive types; any other type is complex and
 * holds its attributes in declaration order. Attributes are looked up by their current name, so an
 * attribute renamed after it was added is found under its new name.
 */
public class SDOType implements DOType, Serializable {

	private static final long serialVersionUID = 1L;

	public static final SDOType STRING = primitive("STRING");
	public static final SDOType BOOLEAN = primitive("BOOLEAN");
	public static final SDOType INT32 = primitive("INT32");
	public static final SDOType INT64 = primitive("INT64");
	public static final SDOType FLOAT = primitive("FLOAT");
	public static final SDOType DOUBLE = primitive("DOUBLE");
	public static final SDOType DATE = primitive("DATE");
	public static final SDOType DATETIME = primitive("DATETIME");
	public static final SDOType OPAQUE = primitive("OPAQUE");
	public static final SDOType JAVAOBJECT = primitive("JAVAOBJECT");

	private static final SDOType[] s_primitives =
		{STRING, BOOLEAN, INT32, INT64, FLOAT, DOUBLE, DATE, DATETIME, OPAQUE, JAVAOBJECT};

	protected String name;
	private boolean m_primitive;
	private ArrayList<DOAttribute> m_attributes = new ArrayList<DOAttribute>();

	/** A complex type with no attributes; a primitive's name gives that primitive (XML import rebuilds types so). */
	public SDOType(String name) {
		this.name = name;
		m_primitive = s_primitives != null && getPrimitiveTypeNamed(name) != null;
	}

	/** A complex type that starts with the parent's attributes; the parent is not changed. */
	public SDOType(String name, SDOType parent) {
		this.name = name;
		if (parent != null) {
			m_attributes.addAll(parent.m_attributes);
		}
	}

	private static SDOType primitive(String name) {
		SDOType type = new SDOType(name);
		type.m_primitive = true;
		return type;
	}

	/** @return the primitive type whose name is given, or null */
	public static DOType getPrimitiveTypeNamed(String name) {
		for (int i = 0; i < s_primitives.length; i++) {
			if (s_primitives[i].name.equals(name)) {
				return s_primitives[i];
			}
		}
		return null;
	}

	/** @return the primitive type of a value, JAVAOBJECT for any other object, null for null */
	public static DOType typeForValue(Object value) {
		if (value == null) return null;
		if (value instanceof String) return STRING;
		if (value instanceof Boolean) return BOOLEAN;
		if (value instanceof Integer) return INT32;
		if (value instanceof Long) return INT64;
		if (value instanceof Float) return FLOAT;
		if (value instanceof Double) return DOUBLE;
		if (value instanceof DateTimeHolder) return DATETIME;
		if (value instanceof DateHolder) return DATE;
		if (value instanceof byte[]) return OPAQUE;
		return JAVAOBJECT;
	}

	public String getName() {
		return name;
	}

	public boolean isPrimitive() {
		return m_primitive;
	}

	public DOAttribute[] getAttributes() {
		return m_attributes.toArray(new DOAttribute[m_attributes.size()]);
	}

	public String[] getAttributeNames() {
		String[] names = new String[m_attributes.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = m_attributes.get(i).getName();
		}
		return names;
	}

	public DOAttribute getAttribute(String attrName) throws InvalidParameterException {
		DOAttribute attr = find(attrName);
		if (attr == null) {
			throw new InvalidParameterException("No attribute " + attrName + " in type " + name);
		}
		return attr;
	}

	public void addAttribute(String attrName, DOType type)
		throws DuplicateAttributeException, InvalidParameterException {
		if (type == null) {
			throw new InvalidParameterException("No type given for attribute " + attrName);
		}
		add(new SDOAttribute(attrName, type));
	}

	public void addAttribute(DOAttribute attribute)
		throws DuplicateAttributeException, InvalidParameterException {
		if (attribute == null) {
			throw new InvalidParameterException("No attribute given for type " + name);
		}
		add(attribute);
	}

	// Shared by both addAttribute overloads without a virtual call, so that a subclass overriding
	// one of them is not reached through the other.
	private void add(DOAttribute attribute) throws DuplicateAttributeException, InvalidParameterException {
		if (m_primitive || attribute.getName() == null) {
			throw new InvalidParameterException("Cannot add attribute " + attribute.getName() + " to type " + name);
		}
		if (find(attribute.getName()) != null) {
			throw new DuplicateAttributeException("Duplicate attribute " + attribute.getName() + " in type " + name);
		}
		m_attributes.add(attribute);
	}

	private DOAttribute find(String attrName) {
		for (int i = 0; i < m_attributes.size(); i++) {
			DOAttribute attr = m_attributes.get(i);
			if (attr.getName() != null && attr.getName().equals(attrName)) {
				return attr;
			}
		}
		return null;
	}

	/** Types are equal when both are primitive or both complex, and their names are equal. */
	public boolean equals(Object o) {
		if (!(o instanceof SDOType)) {
			return false;
		}
		SDOType that = (SDOType) o;
		return m_primitive == that.m_primitive && Objects.equals(name, that.name);
	}

	public int hashCode() {
		return Objects.hashCode(name);
	}

	// A deserialised primitive type is replaced by its constant, so identity checks keep working.
	private Object readResolve() {
		DOType constant = m_primitive ? getPrimitiveTypeNamed(name) : null;
		return constant != null ? constant : this;
	}
}

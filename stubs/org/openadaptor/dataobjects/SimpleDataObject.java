// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.dataobjects;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * A data object of an SDOType. Names are checked against the type at each call, so an attribute
 * added to the type later can be set at once. Values are stored as given, without conversion; a
 * declared attribute that was never set reads as null.
 */
public class SimpleDataObject implements DataObject, Serializable {

	private static final long serialVersionUID = 1L;

	private SDOType m_type;
	private HashMap<String, Object> m_values = new HashMap<String, Object>();

	public SimpleDataObject(SDOType type) {
		m_type = type;
	}

	/**
	 * A copy of the same type whose nested data objects and byte arrays are copied too; other
	 * values are shared.
	 * @throws DataObjectException if the source's type is not an SDOType
	 */
	public static SimpleDataObject deepCopy(DataObject src) throws DataObjectException {
		if (src == null) {
			return null;
		}
		if (!(src.getType() instanceof SDOType)) {
			throw new DataObjectException("Cannot copy a data object of type " + src.getType());
		}
		SimpleDataObject copy = new SimpleDataObject((SDOType) src.getType());
		String[] names = copy.m_type.getAttributeNames();
		for (int i = 0; i < names.length; i++) {
			copy.m_values.put(names[i], copyValue(src.getAttributeValue(names[i])));
		}
		return copy;
	}

	private static Object copyValue(Object value) throws DataObjectException {
		if (value instanceof DataObject[]) {
			DataObject[] dobs = ((DataObject[]) value).clone();
			for (int i = 0; i < dobs.length; i++) {
				dobs[i] = deepCopy(dobs[i]);
			}
			return dobs;
		}
		if (value instanceof DataObject) {
			return deepCopy((DataObject) value);
		}
		if (value instanceof byte[]) {
			return ((byte[]) value).clone();
		}
		return value;
	}

	/** A name "a.b" that the type does not hold is a path: b of the data object in a. */
	public Object getAttributeValue(String name) throws InvalidParameterException {
		int dot = pathDot(name);
		if (dot > 0) {
			DataObject inner = inner(name.substring(0, dot), false);
			return inner == null ? null : inner.getAttributeValue(name.substring(dot + 1));
		}
		m_type.getAttribute(name);
		return m_values.get(name);
	}

	public void setAttributeValue(String name, Object value) throws InvalidParameterException {
		int dot = pathDot(name);
		if (dot > 0) {
			inner(name.substring(0, dot), true).setAttributeValue(name.substring(dot + 1), value);
			return;
		}
		m_type.getAttribute(name);
		m_values.put(name, value);
	}

	private int pathDot(String name) {
		return Arrays.asList(m_type.getAttributeNames()).contains(name) ? -1 : name.indexOf('.');
	}

	// The data object held by an attribute (the first of an array); made when create is set.
	private DataObject inner(String name, boolean create) throws InvalidParameterException {
		Object value = getAttributeValue(name);
		if (value instanceof DataObject[] && ((DataObject[]) value).length > 0) {
			return ((DataObject[]) value)[0];
		}
		if (value instanceof DataObject || !create) {
			return (DataObject) value;
		}
		DOType type = m_type.getAttribute(name).getType();
		if (!(type instanceof SDOType) || type.isPrimitive()) {
			throw new InvalidParameterException("Attribute " + name + " holds no data object");
		}
		DataObject dob = new SimpleDataObject((SDOType) type);
		m_values.put(name, new DataObject[] {dob});
		return dob;
	}

	public DOType getType() {
		return m_type;
	}

	/** Equal types and equal values; arrays are compared by their elements. */
	public boolean equals(Object o) {
		if (!(o instanceof SimpleDataObject)) {
			return false;
		}
		SimpleDataObject that = (SimpleDataObject) o;
		if (!Objects.equals(m_type, that.m_type)) {
			return false;
		}
		Set<String> names = new HashSet<String>(m_values.keySet());
		names.addAll(that.m_values.keySet());
		for (Iterator<String> it = names.iterator(); it.hasNext();) {
			String name = it.next();
			if (!Objects.deepEquals(m_values.get(name), that.m_values.get(name))) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		int hash = Objects.hashCode(m_type);
		for (Iterator<String> it = m_values.keySet().iterator(); it.hasNext();) {
			String name = it.next();
			Object value = m_values.get(name);
			if (value != null) {
				hash += name.hashCode() ^ Arrays.deepHashCode(new Object[] {value});
			}
		}
		return hash;
	}
}

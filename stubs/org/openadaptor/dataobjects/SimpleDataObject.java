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

	public Object getAttributeValue(String name) throws InvalidParameterException {
		m_type.getAttribute(name);
		return m_values.get(name);
	}

	public void setAttributeValue(String name, Object value) throws InvalidParameterException {
		m_type.getAttribute(name);
		m_values.put(name, value);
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

// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.dataobjects;

import java.io.Serializable;
import java.util.Objects;

/**
 * An attribute with a name and a type. Subclasses read and write the two fields directly.
 */
public class SDOAttribute implements DOAttribute, Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected DOType type;

	public SDOAttribute(String name, DOType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public DOType getType() {
		return type;
	}

	/** Attributes are equal when their names and types are. */
	public boolean equals(Object o) {
		if (!(o instanceof SDOAttribute)) {
			return false;
		}
		SDOAttribute that = (SDOAttribute) o;
		return Objects.equals(name, that.name) && Objects.equals(type, that.type);
	}

	public int hashCode() {
		return Objects.hash(name, type);
	}
}

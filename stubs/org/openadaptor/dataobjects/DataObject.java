// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.dataobjects;

/**
 * A record of named values whose names are declared by its type.
 */
public interface DataObject {

	/** @throws InvalidParameterException if the type declares no attribute of that name */
	Object getAttributeValue(String name) throws InvalidParameterException;

	/** @throws InvalidParameterException if the type declares no attribute of that name */
	void setAttributeValue(String name, Object value) throws InvalidParameterException;

	DOType getType();
}

// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.dataobjects;

/**
 * The type of a data object or attribute: either primitive, or a list of attributes in
 * declaration order.
 */
public interface DOType {

	String getName();

	boolean isPrimitive();

	DOAttribute[] getAttributes();

	/** @throws InvalidParameterException if no attribute has that name */
	DOAttribute getAttribute(String name) throws InvalidParameterException;

	String[] getAttributeNames();
}

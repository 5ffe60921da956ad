// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.dataobjects;

/**
 * Thrown for an attribute name that a type does not declare, or for invalid input when a type is
 * built.
 */
public class InvalidParameterException extends DataObjectException {

	public InvalidParameterException() {
		super(null);
	}

	public InvalidParameterException(String message) {
		super(message);
	}
}

// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.dataobjects;

/**
 * Thrown when an attribute is added to a type that already has one of that name.
 */
public class DuplicateAttributeException extends DataObjectException {

	public DuplicateAttributeException(String message) {
		super(message);
	}
}

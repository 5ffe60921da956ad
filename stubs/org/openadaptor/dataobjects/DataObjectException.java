// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.dataobjects;

public class DataObjectException extends Exception {

	public DataObjectException(String message) {
		super(message);
	}
}

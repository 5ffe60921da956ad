// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.dataobjects;

/**
 * A named, typed attribute of a DOType.
 */
public interface DOAttribute {

	String getName();

	DOType getType();
}

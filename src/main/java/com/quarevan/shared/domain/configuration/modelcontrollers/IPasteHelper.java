package com.quarevan.shared.domain.configuration.modelcontrollers;

import java.util.HashSet;

/**
 * Asks for the name of an object being pasted. A null return means no name was entered, and
 * callers must handle it.
 */
public interface IPasteHelper {

    /**
     * Gets the name of an object to paste and allows user to modify it.
     * 
     * @param existingNames set of names already in use.
     * @param objectName name of object to paste.
     * @return the name entered or null if no entry was made.
     */
    public String getObjectToRename(HashSet existingNames, String objectName);

}

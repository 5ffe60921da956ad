/*
 * Model controller for locales. Saving stores the element under the "Locales" category through the
 * shared add-or-replace helper, while integrity checking and rename handling report nothing.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Hashtable;

public class LocaleModelController extends AbstractModelController implements IElementModelController {

    public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion dver) {
        // does nothing
        return null;
    }

    /**
     * Locales are not rebuilt after renames, so null here means no replacement.
     */
    public IElementModelController.ReplaceElement elementsRenamed(RenamedElements renamedElements, IDomainVersion dver) throws Exception {
        // no action
        return null;
    }
    
    public IConfigurationElement saveChanges(
        IConfigurationElement oldElement,
        IConfigurationElement newElement,
        Object[] additionalData,
        RenamedElements renamedElements,
        IDomainVersion domainVersion)
        throws Exception {
        // Whatever the helper returns is handed back as the saved element. Whether oldElement
        // marks a new element or a change is decided by the helper, not here.
        return addOrReplaceElement(
            "Locales",
            oldElement,
            newElement,
            renamedElements,
            domainVersion,
            m_modelEngine);
    }

}

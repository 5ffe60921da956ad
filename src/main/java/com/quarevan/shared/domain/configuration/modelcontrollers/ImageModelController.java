/*
 * Model controller for images whose operations all do nothing: integrity checking, rename handling
 * and saving each return null without touching the model engine.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Hashtable;

public class ImageModelController extends AbstractModelController implements IElementModelController {

    /**
     * A null result is how the interface reports no integrity problems.
     */
    public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion dver) {
        // does nothing
        return null;
    }

    public IElementModelController.ReplaceElement elementsRenamed(RenamedElements renamedElements, IDomainVersion dver) throws Exception {
        // no action
        return null;
    }
    
    /**
     * Unlike LocaleModelController, saving here neither adds nor replaces anything in the model,
     * and it returns null rather than newElement.
     */
    public IConfigurationElement saveChanges(
        IConfigurationElement oldElement,
        IConfigurationElement newElement,
        Object[] additionalData,
        RenamedElements renamedElements,
        IDomainVersion domainVersion)
        throws Exception {
        // does nothing
        return null;
    }

}

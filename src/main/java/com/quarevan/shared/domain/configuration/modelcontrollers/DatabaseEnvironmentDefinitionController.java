/*
 * Model controller for database environment definitions whose three overridden operations do no
 * work: integrity checking, rename handling and saving each return null without calling the model
 * engine, so nothing is written to the model through this class and a rename never produces a
 * replacement element.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Hashtable;

public class DatabaseEnvironmentDefinitionController extends AbstractModelController implements IElementModelController {

    @Override
    public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion dver) {
        return null;
    }

    @Override
    public ReplaceElement elementsRenamed(RenamedElements re, IDomainVersion dver)
        throws Exception {
        return null;
    }

    @Override
    public IConfigurationElement saveChanges(
        IConfigurationElement oldElement,
        IConfigurationElement newElement,
        Object[] additionalData,
        RenamedElements renamedElements,
        IDomainVersion domainVersion)
        throws Exception {
        // Returning null rather than newElement gives the caller no element back.
        return null;
    }
}

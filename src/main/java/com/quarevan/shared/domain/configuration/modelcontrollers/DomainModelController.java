/*
 * Model controller for domains. Saving creates the domain on the model engine when there is no old
 * element and updates it otherwise, and deleting removes it by name. Rename handling, copying and
 * integrity checking all return null.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ClipboardObject;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.IDomain;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Hashtable;

public class DomainModelController extends AbstractModelController implements IElementModelController {

    public IConfigurationElement saveChanges(
        IConfigurationElement oldElement,
        IConfigurationElement newElement,
        Object[] additionalData,
        RenamedElements renamedElements,
        IDomainVersion domainVersion)
        throws Exception {
        IDomain domain = (IDomain) newElement;
        // Only creation passes the database and test database names; an update sends just the name
        // and description. The owner is passed as null and the created domain is discarded.
        if (oldElement == null) {
            m_modelEngine.createDomain(
                domain.getName(),
                domain.getDescription(),
                null,
                domain.getDatabaseName(),
                domain.getTestDatabaseName());
        } else {
            m_modelEngine.updateDomain(domain.getName(), domain.getDescription());
        }
        return newElement;
    }

    public IElementModelController.ReplaceElement elementsRenamed(RenamedElements renamedElements, IDomainVersion dver)
        throws Exception {
        return null;
    }

    /**
     * This is a no-argument method, separate from the interface's
     * copyToClipboard(IResourceProvider).
     */
    public ClipboardObject copyToClipboard() {
        return null;
    }

    public void deleteFromModel() throws Exception {
        if (m_element != null)
            m_modelEngine.deleteDomain(m_element.getName());
    }

    public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion dver) {
        return null;
    }

}

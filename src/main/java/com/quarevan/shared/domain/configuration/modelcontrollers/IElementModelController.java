package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ClipboardObject;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * One controller wraps one configuration element and changes the model through the
 * IModelChangeEngine passed to initialise. elementsRenamed returns null when the element needs no
 * change. Otherwise it returns a ReplaceElement holding a modified deep copy for the caller to
 * apply.
 */
public interface IElementModelController {

    /**
     * Called immediately after instantiating the model controller.
     * 
     * @param element  element holding or representing this object in the configuration model.
     * @param changeEngine  entry point to the model manager for this element controller to change the model.
     */
    public void initialise(IConfigurationElement element, IModelChangeEngine changeEngine);

    /**
     * Returns the element held or whose representation is held by this model controller.
     */
    public IConfigurationElement getConfigurationElement();

    /**
     * Called when the element is saved from the editor.
     * 
     * @param oldElement the old version of the element. The implementation should determine if this 
     * is a new element or a changed one.
     * @param newElement the new version of the element.
     * @param additionalData any additional data required by the implementation.
     * @param renamedElements the collection of renamed elements where changes are being made.
     * @param domainVersion the domain version this element belongs to.
     * @return Returns the changed element model. This should be the same object as passed as newElement
     * unless the implementation decides it should be a different object.
     */
    public IConfigurationElement saveChanges(
        IConfigurationElement oldElement,
        IConfigurationElement newElement,
        Object[] additionalData,
        RenamedElements renamedElements,
        IDomainVersion domainVersion)
        throws Exception;

    /**
     * Called when one or more elements has been been renamed and is prior to making those changes
     * into the configuration model. The controller is allowed to change the element accordingly, 
     * though in most cases no action would be taken.
     * 
     * @param renamedElements the collection of renamed elements.
     * @param domainVersion the domain version this element belongs to.
     */
    public IElementModelController.ReplaceElement elementsRenamed(
        RenamedElements renamedElements,
        IDomainVersion domainVersion)
        throws Exception;

    /**
     * Called when the element is deleted from the configuration model.
     * 
     */
    public void deleteFromModel() throws Exception;

    /**
     * Determines the integrity of this element returning a collection of integrity problems representing 
     * issues with this element, such as missing elements. If the element is fine it returns null.
     * 
     * @param pdt product data table of the application where the model will be deployed.
     * @param dbci connection to the database with the domain whose domain version is to be checked.
     * @param domainVersion the domain version this element belongs to.
     * @return Collection of IntegrityProblem objects or null if no problems.
     */
    public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion domainVersion);

    /**
     * Creates an object representing this element to be pasted back into the configuration, returns 
     * either a new object or the element held depending how this is to be used (i.e. whether copies
     * should be made).
     * 
     * @param resourceProvider source of resources for resolving names to IDs.
     * @return the object to be pasted.
     */
    public ClipboardObject copyToClipboard(IResourceProvider resourceProvider);

    /**
     * Adds locale strings held in this element.
     * 
     * @param strings set of locale strings to which any held here should be added.
     */
    public void addLocaleStrings(HashSet strings);

    /**
     * class holding an old element, a new element and the element's key for replacing an element in the 
     * configuration model.
     */
    public static class ReplaceElement {

        /**
         * References are stored as given, with no null checks. In the shown controllers the key is
         * the model key built from the new element's name and domain version.
         */
        public ReplaceElement(
            IConfigurationElement oldElement,
            IConfigurationElement newElement,
            ElementKey key) {
            m_oldElement = oldElement;
            m_newElement = newElement;
            m_key = key;
        }

        /**
         * m_oldElement is the instance currently in the model, and m_newElement is its
         * replacement.
         */
        public IConfigurationElement m_oldElement;
        public IConfigurationElement m_newElement;
        public ElementKey m_key;
    }

}

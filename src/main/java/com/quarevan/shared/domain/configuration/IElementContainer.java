/*
 * Extends a configuration element with child elements stored under ElementKey values: lookup,
 * listing, insert via putElement or setElement, removal by key, by element or all at once, and a
 * reverse getKey lookup. Removal by key returns an element, while removal by element reports
 * success as a boolean.
 */
package com.quarevan.shared.domain.configuration;

import java.util.Collection;

public interface IElementContainer extends IConfigurationElement
{
    public IConfigurationElement getElement(ElementKey elemKey) throws ResourceUnavailableException;
    
    public Collection getAllElements() throws ResourceUnavailableException;
    
    public void putElement(ElementKey elemKey, IConfigurationElement element, boolean throwIfNotFound) throws DomainException, ResourceUnavailableException;
    
    public IConfigurationElement setElement(ElementKey elemKey, IConfigurationElement element,
                                                boolean throwIfNotFound) throws DomainException, ResourceUnavailableException;
    
    public IConfigurationElement removeElement(ElementKey elemKey) throws ResourceUnavailableException;
    
    public boolean removeElement(IConfigurationElement elem) throws ResourceUnavailableException;
    
    public boolean removeAllElements() throws ResourceUnavailableException;
    
    /**
     * Takes both an old and a new key, so the replacement can be stored under a different key from
     * the one it replaces.
     */
    public IConfigurationElement replaceElement(ElementKey oldElemKey, IConfigurationElement newElement, 
                                                    ElementKey newElemKey) throws DomainException, ResourceUnavailableException;
    
	public Object getKey(IConfigurationElement element);
}

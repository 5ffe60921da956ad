/*
 * Bundles a copied configuration element, an ElementKey and a collection of additional objects.
 * All three are given to the constructor and handed back by the getters, and only the additional
 * objects can be replaced later.
 */
package com.quarevan.shared.domain.configuration;

import java.util.Collection;

public class ClipboardObject
{
    private IConfigurationElement m_copy;
    private ElementKey m_modelKey;
    private Collection m_additionalObjects;


    public ClipboardObject(IConfigurationElement copy, ElementKey modelKey, Collection additionalObjects)
    {
        m_copy = copy;
        m_modelKey = modelKey;
        m_additionalObjects = additionalObjects;
    }


    public IConfigurationElement getCopy()
    {
        return m_copy;
    }


    public ElementKey getModelKey()
    {
        return m_modelKey;
    }

    public Collection getAdditionalObjects()
    {
        return m_additionalObjects;
    }


    public void setAdditionalObjects(Collection objects)
    {
        m_additionalObjects = objects;
    }
}

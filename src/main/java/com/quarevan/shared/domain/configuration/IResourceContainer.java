package com.quarevan.shared.domain.configuration;

import com.quarevan.shared.data.BinaryResource;

import java.util.Collection;

/**
 * Holds binary resources loaded in groups, each group keyed by an ElementKey.
 */
public interface IResourceContainer extends IIdSupport
{
    public Collection getAvailableResourceGroups();  //Gets the resource groups
    
    public Collection getLoadedResources();
    
    public void nullLoadedResources();

    //Contains information on a group of resources that have been loaded into this object
    public class ResourceGroup
    {
        /**
         * Key of the element index these resources belong to.
         */
        public ElementKey m_groupKey;
        public BinaryResource[] m_resources;     //Array of resources associated with this element index
    }
}

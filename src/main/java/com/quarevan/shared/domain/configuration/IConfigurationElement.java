/*
 * Defines a named, categorised configuration element linked to a parent element, with a
 * last-changed time, pending update information, a deep copy, an XML rendering at a given offset,
 * and the data-object saving inherited from IConfigurationSaveable. Both setResourceProvider and
 * setUpdateInfo take a recurse flag.
 */
package com.quarevan.shared.domain.configuration;

import com.quarevan.shared.domain.configuration.elements.IDescriptionHelper;
import com.quarevan.shared.xml.IXMLHelper;

import org.openadaptor.util.DateTimeHolder;

public interface IConfigurationElement extends IConfigurationSaveable
{
	//////////////////////////////////////////////////
	//	CONSTANTS
	//////////////////////////////////////////////////

	public static final String SYSTEM_CATEGORY = "System";
	
	//////////////////////////////////////////////////
	//	OPERATIONS
	//////////////////////////////////////////////////

    public abstract String getName();
    
    public abstract void setName(String name);
    
    public abstract String getDescription();
    
    public abstract void setDescription(String description);
    
    /**
     * The short text is built with the supplied helper, so it may differ from getDescription.
     */
    public abstract String getShortDescription(IDescriptionHelper descHelper);
    
    public abstract String getCategory();
    
    public abstract void setCategory(String catName);
    
    public abstract DateTimeHolder getLastChanged();
    
    public abstract void setLastChanged(DateTimeHolder lastChanged);
    
    public abstract IConfigurationElement getParent();
    
    public abstract void setParent(IConfigurationElement parent);
    
	//Call on perspective element to set the resource provider
    public abstract void setResourceProvider(IResourceProvider provider, boolean recurse);
    
	//Call on perspective elements to fetch any resources required.
    public abstract void fetchResources() throws ResourceUnavailableException;
    
    /**
     * ElementUpdateInfo carries the insert, modify or delete kind and the replacement element for
     * this element.
     */
    public abstract void setUpdateInfo(ElementUpdateInfo updateInfo, boolean recurse);
    
    public abstract ElementUpdateInfo getUpdateInfo();
    
	public abstract IConfigurationElement deepCopy();
	
	public abstract String getModelControllerClassName();
	
	//	Returns a String representation of the XML from this object
	public abstract String toXML(int offset, IXMLHelper xmlHelper);

}

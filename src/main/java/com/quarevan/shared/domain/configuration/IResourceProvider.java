package com.quarevan.shared.domain.configuration;

/**
 * Supplies resources on demand. Failure to supply is reported by ResourceUnavailableException.
 */
public interface IResourceProvider 
{
	//Gets the resources for the element and resource type 
	//provided and returns the object representing the value
	public Object fetchResource(IConfigurationElement configElement, String resourceType) throws ResourceUnavailableException;
}

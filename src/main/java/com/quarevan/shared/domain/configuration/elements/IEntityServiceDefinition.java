/*
 * Describes a service attached to an entity: parameter types, the reply name, a flag for whether
 * it was discovered, nested entity names, the entity reply name and REST settings.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.RESTServiceDescription;
import com.quarevan.shared.domain.configuration.IConfigurationElement;

import java.util.Collection;

public interface IEntityServiceDefinition 
	extends IConfigurationElement
{
	/**
	 * Parameter types are held as a raw Collection.
	 */
	Collection getParameterTypes();
	void setParameterTypes(Collection types);
	
	String getServiceReplyName();
	void setServiceReplyName(String serviceReplyName);
	
	boolean wasDiscovered();
	void setWasDiscovered(boolean wasDiscovered);
	
	Collection getNestedEntityNames();
	String getEntityReplyName();
	RESTServiceDescription getRESTSettings();
}

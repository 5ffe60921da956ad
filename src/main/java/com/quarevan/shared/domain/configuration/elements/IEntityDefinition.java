/*
 * Describes an entity definition as an element container that also holds templates. It covers
 * attributes, forms, presentations, channels, persistence, entity services, a singleton flag, an
 * intelligence kind and protection levels.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;

import java.util.Collection;

public interface IEntityDefinition
	extends IElementContainer, ITemplateContainer
{
	/**
	 * Codes for setIntelligence and getIntelligence.
	 */
	static final int INTELLIGENCE_NONE = 0x00;
	static final int INTELLIGENCE_BUSINESS = 0x01;
	static final int INTELLIGENCE_HUMAN = 0x02;
	static final int INTELLIGENCE_DEVICE = 0x03;
	static final int INTELLIGENCE_SYSTEM = 0x04;
	
	/**
	 * Protection codes 0 to 2: none, full or name only.
	 */
	static final int PROTECTION_NONE = 0x0;
	static final int PROTECTION_FULL = 0x1;
	static final int PROTECTION_NAME_ONLY = 0x2;
	
	void setIntelligence(int intelligence);
	int getIntelligence();
	boolean isIntelligent();
	
	
	Collection getAttributes();
	/**
	 * Narrows the attribute list by a section name and a subsection name.
	 */
	Collection getAttributesForSection(String sectionName, String subSectionName);
	/**
	 * These setters for attributes, forms and presentations take an extra entity definition
	 * besides the collection, and can throw DomainException.
	 */
	void setAttributes(Collection attributes, IEntityDefinition entDef) throws DomainException;

	Collection getForms();
	void setForms(Collection forms, IEntityDefinition entDef) throws DomainException;

	int getAttributeCount();
	
	Collection getChannels();
	void setChannels(Collection channels);

	String getDefaultChannelType();
	void setDefaultChannelType(String defaultChannel);
	
	PersistenceInfo getPersistenceInfo();
	void setPersistenceInfo(PersistenceInfo persistenceInfo);
	
	boolean isSingleton();
	void setSingleton(boolean singleton);

	/**
	 * Entity services are kept by name: added with a possible DomainException, looked up and
	 * removed by service name.
	 */
	void addServiceDefinition(IEntityServiceDefinition serviceDefinition) throws DomainException;
	Collection getServiceDefinitions();
	IEntityServiceDefinition getServiceDefinition(String serviceName);
	boolean removeServiceDefinition(String serviceName);
	
	int getProtectionLevel();
	void setProtectionLevel(int level);

	int getAttributesProtectionLevel();
	void setAttributesProtectionLevel(int level);
	
	Collection getPresentations();
	void setPresentations(Collection presentations, IEntityDefinition entDef) throws DomainException;
	
}

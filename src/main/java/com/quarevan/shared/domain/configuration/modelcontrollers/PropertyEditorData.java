package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

/**
 * Defines a set of arguments requred to start editing of
 * the element properties.
 */
public class PropertyEditorData
{
	/**
	 * The element to edit
	 */
	public IConfigurationElement m_newElement;
	
	/**
	 * The original element
	 */
	public IConfigurationElement m_oldElement;
	
	/**
	 * Set of additional arguments required to setup the editor
	 */
	public Object[] m_additionalData;

	/**
	 * The domain version to search the element
	 */
	public IDomainVersion m_domainVersion;

	///////////////////////////////////////////////////////////
	public PropertyEditorData(IConfigurationElement newElement,
				  IConfigurationElement oldElement,
				  Object[] extra,
				  IDomainVersion version)
	{
		// The arguments are stored as given, without checks. Elements and the additionalData array
		// stay shared with the caller.
		m_newElement = newElement;
		m_oldElement = oldElement;
		m_additionalData = extra;
		m_domainVersion = version;
	}
}

/*
 * Describes a document template definition: a query, a template and the access level end users get
 * to it.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;

public interface IDocTemplateDefinition
	extends IConfigurationElement, ITemplateContainer
{
	/**
	 * End-user access codes for getEndUserAccessLevel: full, read-only or none.
	 */
	public static final int END_USER_ACCESS_FULL = 0x00;
	public static final int END_USER_ACCESS_RO = 0x01;
	public static final int END_USER_ACCESS_NONE = 0x02;
	
	Object getQuery();
	void setQuery(Object query);
	DataPresentationTemplate getTemplate();
	
	int getEndUserAccessLevel();
	void setEndUserAccessLevel(int endUserAccessLevel);
}

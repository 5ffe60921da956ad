package com.quarevan.shared.xml;

import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;

/**
 * An instance of provide the capability to provide locale specific information to an XML encoder
 */
public interface ILocaleProvider
{
	/**
	 * Get the language specific version of a string 
	 * @param usageContext 		the context for the string
	 * @param value 			the 'default' string value
	 * @return the locale specific string
	 */
	public String getString(String usageContext, String value);
	
	/**
	 * Get the format string for a given attribute
	 * @param ea	the attribute for which the format string is required
	 * @return		the format string
	 */
	public String getAttributeFormat(EntityAttribute ea);
	
	/**
	 * Get the locale corresponding to the user culture
	 * @return		the locale representing the culture
	 */
	public BASLocale getLocale();
    
    /**
     * Get the current culture for the user
     * @return	the current culture
     */
    public String getCultureForUser();
}

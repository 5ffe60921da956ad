package com.quarevan.shared.xml;

import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.utils.TypeUtils;

/**
 * This class will encode information in an appropriate locale given the language and culture of the
 * current user.
 */
public class DefaultLocaleProvider implements ILocaleProvider 
{
	/**
	 * Get the current culture for the user
	 * @return	the current culture
	 */
	public String getCultureForUser()
	{
		// No culture is known, so this returns null.
		return null;
	}
	
	/**
	 * Get the locale corresponding to the user culture
	 * @return		the locale representing the culture
	 */
	public BASLocale getLocale()
	{
		return null;
	}
	
	/**
	 * Get the language specific version of a string 
	 * @param usageContext		the context in which the string is used
	 * @param value 			the 'default' string value
	 * @return the locale specific string
	 */
	public String getString(String usageContext, String value)
	{
		// No translation is done: the default value is returned and usageContext is ignored.
		return value;
	}
	
	/**
	 * Get the format string for a given attribute
	 * @param ea	the attribute for which the format string is required
	 * @return		the format string
	 */
	public String getAttributeFormat(EntityAttribute ea)
	{
		// An explicit format always wins. Only when it is null do Date and Timestamp fall back to
		// default format strings. Other types return null.
		String format = ea.getFormat();
		if (format == null)
		{
			String attrType = BaseTypeConverter.getName(ea);
			if (attrType.equals("Date"))
			{
				return TypeUtils.getDefaultDateFormatString(null);
			}
			else if (attrType.equals("Timestamp"))
			{
				return TypeUtils.getDefaultDateTimeFormatString();
			}
		}
		return format;
	}
}

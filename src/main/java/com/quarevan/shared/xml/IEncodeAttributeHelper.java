package com.quarevan.shared.xml;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.attrpres.InputMaskData;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;

/**
 * A component which will help with the encoding of attributes
 */
public interface IEncodeAttributeHelper 
{
	/**
	 * Get the input mask data to be used when drawing
	 * @param tpih 	the text presentation information
	 * @return the input mask data. This may be null if no input mask set.
	 */
	public InputMaskData getInputMask(TextPresentationInfoHandler tpih);

	/**
	 * Get the format string for a given attribute
	 * @param ea	the attribute for which the format string is required
	 * @param locProvider   the provider of locale information
	 * @return		the format string
	 */
	public String getAttributeFormat(EntityAttribute ea, ILocaleProvider locProvider);
}

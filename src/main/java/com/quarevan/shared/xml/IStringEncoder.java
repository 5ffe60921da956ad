package com.quarevan.shared.xml;

/**
 * Interface that provides the capability to translate a string using a locale
 * that is the same as the source of an XML document.
 */
public interface IStringEncoder 
{
	/**
	 * Encode a specific string for presentation. Basically this has to take care of
	 * converting characters that are invalid for XML, ie < and > and & into their escaped versions
	 * @param s 		the string to be encoded
	 * @param buffer	the buffer to which the string should be added
	 */
	public void encodeString(String s, StringBuffer buffer);
}

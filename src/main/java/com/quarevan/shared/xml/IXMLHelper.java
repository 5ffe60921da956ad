package com.quarevan.shared.xml;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.ThemeInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.BASMenu;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDescriptionHelper;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;

/**
 * This is a base interface for a class that can assist with the encoding of elements. This can hold any information that
 * would allow a number of elements to be encoded/built such that they can be interpreted the same way by a client of
 * logic.
 */
public interface IXMLHelper extends ILocaleProvider, IDescriptionHelper
{
    /**
     * A helper also serves as an ILocaleProvider and an IDescriptionHelper. Every implementation
     * must therefore supply getString, getAttributeFormat, getLocale and getCultureForUser as well
     * as the encoding methods below. The encoders pass one helper to each element they write, so
     * all elements of one document are encoded with the same settings. forExport and forComparison
     * let a single encoder vary its output without separate code paths. getImagePath returns null
     * when no image file is found, and encodeImage accepts a null name or path. Constants declared
     * in an interface are implicitly public, static and final, so IDENT is the same value, 2, for
     * every implementing class.
     */
    public static final int IDENT = 2;

    /**
     * Set the name of the entity that is currently being encoded
     * @param entityName    the name of the entity being encoded
     */
    public void setCurrentEntity(String entityName);

	/**
	 * Get the definition of the attribute.
	 * @param attrName 		the name of the attribute to locate
	 * @return 				the attribute of the entity that has not been encoded yet
	 */
	public EntityAttribute getAttribute(String attrName);
	
	/**
	 * Add a rule collection
	 * @param ruleCol 	the rule collection being added
	 * @param ruleKey 	the key for storing
	 */
	void addRuleCollection(RuleCollection ruleCol, BusinessRuleKey ruleKey) throws Exception;
	
     /**
     * An attribute is about to be presented. This gives the encoding helper an opportunity to
     * plug in the correct values
     *
     * @param baseEntityName    	the name of the configuration entity that refers to this entity
	 * @param attrDef 	  		the attribute definition to which the value refers
     * @param attrEntity  		the value of the attribute (normally this is an AttributeEntity instance or a
     * 					  		a collection of AttributeEntity instances)
     */
    public String presentAttributeValue(String baseEntityName, EntityAttribute attrDef, Object attrEntity);

	/**
	 * Encode image information
	 * @param imageName 	the name of the image. This can be null
	 * @param imagePath 	the path to the image. This can be null.
	 * @param buffer    	the buffer to which the information should be added
	 */
	public void encodeImage(String imageName, String imagePath, StringBuffer buffer);
	
	/**
	 * Get the image path/file name for the image name
	 * @param baseEntity 	the entity that contains this image
	 * @param name 			the name of the image
	 * @return If an image file is found this path will be returned otherwise it will be null
	 */
	public String getImagePath(String baseEntity, String name);

    /**
     * Get the information for a specific theme
     * @param themeName     the name of the theme
     * @return              the information for the theme
     */
    public ThemeInfo getThemeInfo(String themeName);

    /**
     * Get the binary information for the component of the HTML page
     * @param pageBinaries      a binary resource representing the page
     * @param imageBinaries     binary resources representing the images
     * @return                  the resulting HTML file
     */
    public String encodeHtmlPage(BinaryResource pageBinaries, BinaryResource[] imageBinaries);

    /**
     * Encode a string that might contain end tags etc that will fix everything
     * @param tagString     a string that might contain tags
     * @return              an encoded string with everything 'closed' off
     */
    public String encodeStringWithTags(String tagString);

    /**
     * Encode all the information for this command
     * @param item			the menu item for which the command is being encoded
     * @return 				the encoded command
     */
    public String encodeCommand(BASMenu.BASMenuItem item);

	/**
	 * Add any custom information
	 * @param el        the element being encoded
	 * @param buffer    the buffer to which the information should be added
	 */
	public void addCustom(IConfigurationElement el, StringBuffer buffer);

	/**
	 * Filter the menu
	 * @param menu 		the menu
	 * @return  		the filtered menu
	 */
	public BASMenu filterMenu(BASMenu menu);

    /**
     * Evaluate a global condition - this is used to encode conditional cases
     * @param condName  	the name of the condition to evaluate
     * @return              whether this condition is true
     */
    boolean evaluateCondition(String condName);

    /**
     * Is the encoding for export
     * @return 	is the encoding for export
     */
    boolean forExport();

     /**
     * Is the encoding for comparison
     * @return 	is the encoding for comparison
     */
    boolean forComparison();

    /**
     * Encode any choices data
     * @param attrName  		the name of the attribute being encoded
     * @param choices 			the choices for the attribute
     * @param forWebServices 	whether the encoding is for webservices
     * @param buffer    		the buffer to which the information should be added
     */
    void encodeChoices(String attrName, String choices, boolean forWebServices, StringBuffer buffer);
}

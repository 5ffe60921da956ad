package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.IIdSupport;

import java.util.Collection;

/**
 * Notification Definition interface
 */
public interface INotificationDefinition extends IElementContainer, IIdSupport {
	
	/**
	 * Values for the message protection level; PROTECTION_NONE is 0, so an unset int field reads
	 * as no protection.
	 */
	public static final int PROTECTION_NONE = 0; 
	public static final int PROTECTION_FULL = 1;
	public static final int PROTECTION_NAME_ONLY = 2;
	
	/**
	 * 
	 * @return collection of IAttribute objects which represent subscriptor's 
	 * interests.
	 */
	public Collection getAttributes();

	/**
	 * 
	 * @param attrs a collection of IAttribute objects.
	 */
	public void setAttributes(Collection attrs);

	/**
	 * @return The message protection level 
	 */
	public int getProtectionLevel();
	
	/**
	 * Sets the message protection level
	 * 
	 * @param protectionLevel
	 */
	public void setProtectionLevel(int protectionLevel);
	
    /**
     * A separate protection level for the attributes, kept apart from the message protection
     * level.
     */
    public int getAttributesProtectionLevel();

    public void setAttributesProtectionLevel(int attributesProtectionLevel);
    
    public boolean isServiceReply();

    public void setServiceReply(boolean serviceReply);
    
    public boolean isUserDefined();
    
    public String getUserName();
    
    public void setUserName(String userName);
    
    /**
     * Read-only here: this interface declares no setter for the outgoing e-mail flag.
     */
    public boolean isOutgoingEmail();
}

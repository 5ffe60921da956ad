package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Service definition interface
 */
public interface IServiceDefinition
    extends IConfigurationElement, IIdSupport {
    /**
     * @return Returns the process.
     */
    public String getImplementingProcess();

    /**
     * @param process
     *            The process to set.
     */
    public void setImplementingProcess(String process);

    public String getServiceReplyName();

    public void setServiceReplyName(String serviceReplyName);

    public boolean multipleReplyAllowed();

    public void setMultipleReplyAllowed(boolean multipleReplyAllowed);

    /**
     * 
     * @return true if the service supports the SOAP interface
     */
    public boolean supportsSOAP();
    
    /**
     * Sets the supports SOAP property
     * @param supportSOAP
     */
    public void setSupportsSOAP(boolean supportSOAP);

    /**
     * 
     * @return true if the service supports the REST interface 
     */
    public boolean supportsREST();
    
    
    /**
     * Sets the supports REST property 
     * @param supportsREST
     */
    public void setSupportsREST(boolean supportsREST);
    
    /**
     * 
     * @return the REST properties of the service, applied only if the service supports REST
     */
    public RESTProperties getRESTProperties();

    /**
     * Sets the REST properties of the service 
     * @param properties
     */
    public void setRESTProperties(RESTProperties properties);
    
    public boolean isOauthProtected();
    
    public void setOauthProtected(boolean oauthProtected);
     
    /**
     * Serializable holder with public fields and no accessors. The RESPONSE_* codes go with
     * m_responseType, and the ENCODING_* codes go with the encoding options.
     */
    public static class RESTProperties implements Serializable {
    	
    	public static final int RESPONSE_DEFAULT = 0;
    	public static final int RESPONSE_JSON = 1;
    	public static final int RESPONSE_XML = 2;
    	public static final int RESPONSE_FROM_EXTENSION = 3;
    	
		public static final int ENCODING_IGNORE = 0;
    	public static final int ENCODING_EMPTY = 1;
    	public static final int ENCODING_STRING = 2;
    	
    	/**
    	 * The literal text "null", not a null reference.
    	 */
    	public static final String NULL_STR = "null";
    			
    	public String m_urlMapping;    	
    	public int m_responseType;
    	/**
    	 * Raw Hashtables, so a null key or value put into them throws NullPointerException.
    	 */
    	public Hashtable m_nameMapping;
    	public RESTEncodingOption m_defaultUndefinedOption;
    	public Hashtable m_encodingMapping;    	
    }
    
    /**
     * Pairs an encoding option code with a string, m_str.
     */
    public static class RESTEncodingOption implements Serializable {
    	public int m_option;
    	public String m_str;
    }
 
    
}//IServiceDefinition

/*
 * Identifies an entity by name and domain name plus either a numeric id or an alias, and converts
 * to and from an openadaptor DataObject so it can travel as a service parameter. Every constructor
 * builds the class-wide SDOType through init before any conversion can run. asDataObject writes
 * the class name and the four values into a SimpleDataObject of that type, and
 * initialiseFromDataObject reads them back by the same attribute names. equals and hashCode choose
 * between id and alias: an instance with an alias is identified by the alias and its id is
 * ignored, while one without an alias is identified by its id.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.IServiceParameter;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class EntityIdentifier
    implements IServiceParameter, Serializable
{
    /**
     * Attribute names shared by init, asDataObject and initialiseFromDataObject; a DataObject
     * built elsewhere must use exactly these names to be read back.
     */
    public static final String ATTR_ID = "ID";
    public static final String ATTR_NAME = "NAME";
    public static final String ATTR_DOMAIN_NAME = "DN";
    public static final String ATTR_ALIAS_NAME = "AN";


    private String m_domainName;
    private String m_name;
    private long m_id;
    private String m_aliasName;
    
    /**
     * Built at most once per class load and shared by every instance; transient keeps it out of
     * serialized state, and volatile makes a type built by one thread visible to the others.
     */
    private static transient volatile SDOType m_type = null;
        
    public EntityIdentifier(long id, String name, String domainName)
    {
        if(m_type == null)
        {
            init();
        }
        m_id = id;
        m_name = name;
        m_domainName = domainName;
        m_aliasName = null;
    }
    
    /**
     * Alias form: the id is set to -1 and the alias carries the identity, so equals and hashCode
     * compare the alias rather than the id.
     */
    public EntityIdentifier(String entityName, String aliasName, String domainName)
    {
        if(m_type == null)
        {
            init();
        }
        m_id = -1;
        m_name = entityName;
        m_domainName = domainName;
        m_aliasName = aliasName;
    }

    /**
     * Fields keep their defaults (id 0, strings null) until setters or initialiseFromDataObject
     * fill them.
     */
    public EntityIdentifier()
    {
        if(m_type == null)
        {
            init();
        }
    }
    
    public EntityIdentifier(DataObject dob)
        throws DataObjectException
    {
        if(m_type == null)
        {
            init();
        }
        initialiseFromDataObject(dob);
    }
    
    /**
     *   Returns the SDOType for the parameter.
     */
    public DOType getSDOType()
    {   
        return m_type;
    }
    
    /**
     * Initialises the instance from the DataObject.
     * @param argDob Values DataObject.
     */
    public void initialiseFromDataObject(DataObject argDob)
        throws DataObjectException
    {   
        // A missing ID becomes 0, unlike the -1 used by the alias constructor; a present value
        // must be a Long or the cast throws ClassCastException.
        Object o = argDob.getAttributeValue(ATTR_ID);
        if(o == null)
        {
            m_id = 0;
        }
        else
        {
            m_id = ((Long)o).longValue();
        }
        o = argDob.getAttributeValue(ATTR_DOMAIN_NAME);
        m_domainName 
            = (o == null)?(null):((String)o);
        o = argDob.getAttributeValue(ATTR_NAME);
        m_name 
            = (o == null)?(null):((String)o);
        o = argDob.getAttributeValue(ATTR_ALIAS_NAME);
        m_aliasName 
            = (o == null)?(null):((String)o);
    }
    
    private void init()
    {
        SDOType type = new SDOType("EntityIdentifier");

        try
        {
            // The first attribute holds the implementing class name that asDataObject writes,
            // ahead of the four values.
            type.addAttribute("IServParam_FQN", SDOType.STRING);
            type.addAttribute(ATTR_ID, SDOType.INT64);
            type.addAttribute(ATTR_DOMAIN_NAME, SDOType.STRING);
            type.addAttribute(ATTR_NAME, SDOType.STRING);
            type.addAttribute(ATTR_ALIAS_NAME, SDOType.STRING);
        }
        catch(DuplicateAttributeException dae)
        {
            //WON'T OCCUR
        }
        catch(InvalidParameterException ipe)
        {
            //WON'T OCCUR
        }
        // The field is assigned only after every attribute has been added, so other threads
        // reading the volatile field never see a partly built type.
        m_type = type;
    }

    public String getName()
    {
        return m_name;
    }
    
    public void setName(String name)
    {
        m_name = name;
    }
    
    public long getId()
    {
        return m_id;
    }
    
    public void setId(long id)
    {
        m_id = id;
    }

    public String getDomainName()
    {
        return m_domainName;
    }
    
    public void setDomainName(String name)
    {
        m_domainName = name;
    }
    
    public String getAliasName()
    {
        return m_aliasName;
    }
    
    public void setAliasName(String name)
    {
        m_aliasName = name;
    }

    /**
     * Returns a DataObject representation of this instance.
     */
    public DataObject asDataObject()
    {
        DataObject dob = new SimpleDataObject(m_type);
        try
        {
            dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
            // The id is boxed as a Long to match the INT64 attribute; null strings are stored as
            // null.
            dob.setAttributeValue(ATTR_ID, new Long(m_id));
            dob.setAttributeValue(ATTR_DOMAIN_NAME, m_domainName);
            dob.setAttributeValue(ATTR_NAME, m_name);
            dob.setAttributeValue(ATTR_ALIAS_NAME, m_aliasName);
        }
        catch(InvalidParameterException ipe)
        {
            //this won't occur
        }
        return dob;
    }
    
    public int hashCode()
    {
        // Sum of three hashes; without an alias the id is cast to int, dropping its high 32 bits,
        // so ids 1 and 4294967297 contribute the same value, which still agrees with equals.
        return m_name.hashCode()
            + m_domainName.hashCode()
            + (m_aliasName == null ? (int)m_id : m_aliasName.hashCode());
    }
    
    public boolean equals(Object o)
    {
        if(o instanceof EntityIdentifier)
        {
            EntityIdentifier other = (EntityIdentifier)o;
            // Without an alias, equality needs no alias on the other side plus equal id, domain
            // and name.
            if(m_aliasName == null)
            {
                if(other.getAliasName() == null
                   && m_id == other.getId() 
                   && m_domainName.equals(other.getDomainName())
                   && m_name.equals(other.getName()))
                {
                    return true;
                }
                return false;
            }
            else
            {
                // An alias instance never equals an id instance, even when name and domain match;
                // between two alias instances the ids are not compared.
                if(other.getAliasName() == null)
                {
                    return false;
                }
                if(m_aliasName.equals(other.getAliasName())
                   && m_domainName.equals(other.getDomainName())
                   && m_name.equals(other.getName()))
                {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    public String toString()
    {
        // Parts are joined with no separator, e.g. domain "D", name "Order" and id 5 give
        // "DOrder5".
        if(m_aliasName == null)
        {
            return m_domainName + m_name + new Long(m_id).toString();
        }
        return m_domainName + m_name + m_aliasName;
    }
}

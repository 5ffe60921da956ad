/*
 * Wraps one SimpleDataObject, whose type the constructor requires to be an EntityAttributeType,
 * and exposes its values as a business entity. ID, BASVERSION and BASTIMESTAMP are reserved
 * attributes read and written directly, attributes whose type is named BAS_REFERENCE_TYPE are
 * treated as references, and the rest are ordinary attributes. A map from attribute name to an
 * AccessLevel constant stored as a string marks attributes read-only or not visible, and copyInto
 * consults it. For transport, asDataObject wraps the data and the access map in an outer
 * DataObject as one-element arrays and initialiseFromDataObject unpacks them; the state flags and
 * session id stay in fields and are not included.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.data.StringMapData;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;

public class EntityImpl 
    extends    AbstractObject
    implements IEntity, IServiceParameter, ISessionObject, Serializable
{
    //STATES
    private final static int STABLE_STATE = 0;
    /**
     * Bit mask within m_flags; stable means the bit is clear, so a new entity with flags 0 starts
     * stable.
     */
    private final static int UNSTABLE_STATE = 1;
    
    /**
     * One table shared by all entities and filled in the static block; getReservedAttributes
     * returns this same table, so a caller's change affects every entity.
     */
    private static Hashtable m_reservedAttrs = new Hashtable();
    
    static
    {
        try
        {
            // These names are left out by getAvailableAttributes and are always copied by
            // copyInto, regardless of access restrictions.
            m_reservedAttrs.put("ID", new EntityAttribute("ID", SDOType.INT64));
            m_reservedAttrs.put("BASVERSION", new EntityAttribute("BASVERSION", SDOType.INT32));
            m_reservedAttrs.put("BASTIMESTAMP", new EntityAttribute("BASTIMESTAMP", SDOType.DATETIME));
        }
        catch(InvalidParameterException ipe)
        {
            
        }
    }
    
    //Attributes for the DataObject representation
    private static final String ATTR_ENTITY = "Entity";
    /**
     * Names of attributes in the outer transport object built by getSDOType and asDataObject.
     */
    private static final String ATTR_TYPE = "Type";
    private static final String ATTR_FLAGS = "Flags";
    private static final String ATTR_ACCESS_TABLE = "ACLS";
    
    //Transient session identifier
    private long m_sessionId = -1;
    
    //Entity properties
    private int m_flags;
    
    //Supports tmp access restrictions
    private HashMap m_accessRestrictions;

    /**
     * Leaves m_dataObject null, so initialiseFromDataObject must run before any method that reads
     * the entity data.
     */
    public EntityImpl(){}
    
    /**
     *   Returns the SDOType for the parameter.
     */
    public DOType getSDOType()
    {
        // A fresh type is built on every call and embeds this entity's own data type, so each
        // entity yields its own transport type; any exception is swallowed and leaves a type
        // holding only the attributes added before it.
        SDOType type = new SDOType("EntityImpl");
        try
        {
            type.addAttribute("IServParam_FQN", SDOType.STRING);
            EntityAttributeType eaType 
                = new EntityAttributeType("");
            // With m_dataObject still null, the resulting NullPointerException is caught below and
            // the type holds only IServParam_FQN.
            type.addAttribute(ATTR_ENTITY, m_dataObject.getType());
            type.addAttribute(ATTR_TYPE, eaType.getSDOType());
            type.addAttribute(ATTR_ACCESS_TABLE, (new StringMapData()).getSDOType());
        }
        catch(Exception e)
        {
        }
        
        return type;
    }
    
    /**
     * Returns a collection of entity's available attributes.
     * @return collection of DOAttributes
     */
    public Collection getAvailableAttributes()
    {
        Vector result = new Vector();
        DOAttribute[] allAttrs = m_dataObject.getType().getAttributes();
        for(int i = 0; i < allAttrs.length; i++)
        {
            // Keeps only attributes that are neither reserved names nor reference typed;
            // getAvailableReferences below collects the reference-typed ones.
            if(!(m_reservedAttrs.containsKey(allAttrs[i].getName()))
               && !(allAttrs[i].getType().getName().equals("BAS_REFERENCE_TYPE")))
            {
                result.add(allAttrs[i]);
            }
        }
        return result;
    }

    /**
     * Returns a collection of entity's available references.
     * @return collection of DOAttributes
     */
    public Collection getAvailableReferences()
    {
        Vector result = new Vector();
        DOAttribute[] allAttrs = m_dataObject.getType().getAttributes();
        for(int i = 0; i < allAttrs.length; i++)
        {
            if(allAttrs[i].getType().getName().equals("BAS_REFERENCE_TYPE"))
            {
                result.add(allAttrs[i]);
            }
        }
        return result;
    }

    public EntityImpl(SimpleDataObject dataObject)
    	throws DataObjectException
    {
        // Rejects any data object whose type is not an EntityAttributeType, which lets setName
        // cast the type.
        if(!(dataObject.getType() instanceof EntityAttributeType))
        {
            throw new DataObjectException("Invalid type for the entity");
        }
		m_dataObject = dataObject;
    }
	
    /**
     *   Returns a deep copy of this instance. All reference attribute and
     * non-immidiate values are duplicated, access restrictions transfered.
     */
    public IObject deepCopy()
    {
        try
        {
            // The copy gets a deep copy of the data, but its flags start at 0 (stable) and its
            // session id at -1; the access map is a new HashMap, so later marks on either side
            // stay separate. Null is returned only if the constructor rejects the copied type.
            EntityImpl copy 
                = new EntityImpl(SimpleDataObject.deepCopy(m_dataObject));
            if(m_accessRestrictions != null)
            {
                copy.m_accessRestrictions 
                    = new HashMap(m_accessRestrictions);
            }
            return copy;
        }
        catch(DataObjectException dae)
        {
            return null;
        }
    }
    
    public static Hashtable getReservedAttributes()
    {
        return m_reservedAttrs;
    }
    
	public void initialiseFromDataObject(DataObject dataObject)
        throws DataObjectException
    {
        //Initialise data object fro the entity data
        DataObject[] dataDobs 
            = (DataObject[])dataObject.getAttributeValue(ATTR_ENTITY);
        // A null or empty Entity array is rejected; only element 0 is used, and it is deep-copied
        // so later edits to the incoming object do not reach this entity.
        if((dataDobs == null)
           ||(dataDobs.length == 0))
        {
            throw new DataObjectException("Invalid structure of data object for entity");
        }
        DataObject dataDob = dataDobs[0];
        
        m_dataObject = SimpleDataObject.deepCopy(dataDob);
        
        //Associate access restrictions
        try
        {
            
            DataObject[] aDobs = (DataObject[])dataObject.getAttributeValue(ATTR_ACCESS_TABLE);
            // An absent or empty access table, or an InvalidParameterException while reading it,
            // clears the restrictions rather than failing the whole initialisation.
            if((aDobs != null)&&(aDobs.length != 0))
            {
                StringMapData smd = new StringMapData();
                smd.initialiseFromDataObject(aDobs[0]);
                m_accessRestrictions = smd.getMap();
            }
            else
            {
                m_accessRestrictions = null;
            }
        }
        catch(InvalidParameterException ipe)
        {
            m_accessRestrictions = null;
        }
    }
    
    public String getName()
    {
        return m_dataObject.getType().getName();
    }
    
    public void setName(String name)
    {
        // The cast holds for entities built by the constructor; initialiseFromDataObject does not
        // check the type, so its data must also carry an EntityAttributeType.
        EntityAttributeType eat = (EntityAttributeType)m_dataObject.getType();
        eat.setName(name);
    }
    
    public DOType getTypeForPath(String path)
    	throws InvalidParameterException
    {
        // Resolves a possibly nested attribute path against the entity's data type through Utils
        // and returns the type of the attribute it reaches.
        return Utils.getAttributeForPath(getRawData().getType(), path).getType();
    }
    
    /**
     * Returns a DataObject representation of this instance.
     */
    public DataObject asDataObject()
    {
        SDOType type = (SDOType)getSDOType();
        SimpleDataObject dob = null;
        try
        {
            dob = new SimpleDataObject(type);
            //Set the factory attribute
            dob.setAttributeValue("IServParam_FQN", (this.getClass()).getName());
            //Associate entity data
            DataObject[] dobs = new DataObject[1];
            // The entity data is placed as is, not copied, so the outer object shares it with this
            // entity; initialiseFromDataObject on the receiving side deep-copies it.
            dobs[0] = m_dataObject;
            dob.setAttributeValue(ATTR_ENTITY, dobs);
            if(m_accessRestrictions == null)
            {
                // No restrictions are sent as null, which initialiseFromDataObject reads back as
                // null.
                dob.setAttributeValue(ATTR_ACCESS_TABLE, null);
            }
            else
            {
                DataObject d = (new StringMapData(m_accessRestrictions)).asDataObject();
                dob.setAttributeValue(ATTR_ACCESS_TABLE, new DataObject[] {d});
            }
        }
        catch(InvalidParameterException ipe)
        {
            
        }
        return dob;
    }
        
    /**
     * Returns the raw data object.
     * @return the raw data object.
     */
    public DataObject getRawData()
    {
        return m_dataObject;
    }

    /**
     * Returns the Entity ID
     */
    public long getId()
    {
        try
        {
            // -1 stands both for an unset ID and for a data type that has no ID attribute.
            Object o = m_dataObject.getAttributeValue("ID");
            if(o == null)
            {
                return -1;
            }
            return ((Long)o).longValue();
        }
        catch(InvalidParameterException ipe)
        {
            return -1;
        }
    }
    
    public void setEntityId(long id)
    {
        try
        {
            m_dataObject.setAttributeValue("ID", new Long(id));
        }
        catch(InvalidParameterException ipe)
        {
            
        }
    }
    
    /**
     * Entity's flags methods
     */
    public boolean isInUnstableState()
    {
        // Only the unstable bit is tested; other bits of m_flags, which copyInto also transfers,
        // do not affect the result.
        if((m_flags & UNSTABLE_STATE) != 0)
        {
            return true;
        }
        return false;
    }
    
    public boolean isInStableState()
    {
        if((m_flags & UNSTABLE_STATE) == 0)
        {
            return true;
        }
        return false;
    }
    
    public void enterUnstableState()
    {
        m_flags |= UNSTABLE_STATE;
    }
    
    public void exitUnstableState()
    {
        // Clears just the unstable bit and leaves any other bits set.
        m_flags &= (~UNSTABLE_STATE);
    }
    
    public int getVersionNo()
    {
        try
        {
            // BASVERSION must hold an Integer; -1 means unset or that the attribute is absent.
            Integer i = (Integer)m_dataObject.getAttributeValue("BASVERSION");
			if(i == null)
			{
				return -1;
			}
			return i.intValue();
        }
        catch(InvalidParameterException ipe)
        {
            return -1;
        }
    }
    
    public void setVersionNo(int version)
    {
        try
        {
            m_dataObject.setAttributeValue("BASVERSION", new Integer(version));
        }
        catch(InvalidParameterException ipe)
        {
            
        }
    }
    
    public DateTimeHolder getLastModified()
    {
        try
        {
            // Null when the timestamp is unset or the attribute is absent; a present value must be
            // a DateTimeHolder.
            return (DateTimeHolder)m_dataObject.getAttributeValue("BASTIMESTAMP");
        }
        catch(InvalidParameterException ipe)
        {
            return null;
        }
    }
    
    public void setLastModified(DateTimeHolder timestamp)
    {
        try
        {
            m_dataObject.setAttributeValue("BASTIMESTAMP", timestamp);
        }
        catch(InvalidParameterException ipe)
        {
            
        }
    }
    
	/**
	 * Returns the value of the attribute.
	 * @param name name of the attribute
     * @throws InvalidParameterException invalid attribute name
	 * @return Object value of the attribute
	 */
    public Object getAttributeValue(String name)
		throws InvalidParameterException
    {
        return m_dataObject.getAttributeValue(name);
    }

	/**
	 * Sets the value of the attribute.<br>
     *  
	 * @param name becomes the name of the User Defined Attribute
	 * @param value becomes the value of the User Defined Attribute
     * @throws InvalidParameterException invalid attribute name or invalid value type
	 */
	public void setAttributeValue(String name, Object value)
		throws InvalidParameterException
    {
        m_dataObject.setAttributeValue(name, value);
    }

    /**
     *   Returns the first value of the attribute having the specified abstract
     * type associated with.
     * @param type EntityAttributeType type
     * @return The first value found or null in case of no attibutes of such type exist.
     */
    public Object getAttributeTypeValue(EntityAttributeType type)
    {
        DOAttribute[] attrs = m_dataObject.getType().getAttributes();
        for(int i = 0; i < attrs.length; i++)
        {
            // Compares attribute types with equals, so the first matching attribute in the type's
            // order wins; a failed lookup moves on to the next attribute.
            if(attrs[i].getType().equals(type))
            {
                try
                {
                    return m_dataObject.getAttributeValue(attrs[i].getName());
                }
                catch(InvalidParameterException ipe)
                {
                }
            }
        }
        return null;
    }
    
    /**
     *   Copies attribute values and flags into the given entity.
     */
    public void copyInto(EntityImpl that, boolean copyProtected)
    	throws InvalidParameterException
    {
        // Walks this entity's attribute names, so the target must have each of them or
        // setAttributeValue throws. Reserved names go straight into the target's data object;
        // other names are copied only when copyProtected is true or this entity does not protect
        // them, e.g. with copyProtected false and "PRICE" read-only here, the target keeps its own
        // PRICE.
        String[] attrNames = m_dataObject.getType().getAttributeNames();
        for(int i = 0; i < attrNames.length; i++)
        {
            String attrName = attrNames[i];
            if(reservedName(attrName))
            {
        		that.m_dataObject.setAttributeValue(
            	    attrName,
                	m_dataObject.getAttributeValue(attrName));
            }
            else if(copyProtected || !isProtected(attrName))
            {
        		that.setAttributeValue(
            	    attrName,
			        m_dataObject.getAttributeValue(attrName));
            }
        }
        // Flags are copied, but the target keeps its own session id and access restrictions.
        that.m_flags = m_flags;
    }
	
    /**
  	 * returns true if the attribute is marked as not available
  	 */
    public boolean isNotAvailable(String attrName)
    {
        if(m_accessRestrictions == null)
        {
            return false;
        }
        String acl = (String)m_accessRestrictions.get(attrName);
        // Levels are stored as decimal strings of the AccessLevel constants, so the check compares
        // against the string form of NOT_VISIBLE.
        if((acl != null)&&(acl.equals(new Integer(AccessLevel.NOT_VISIBLE).toString())))
        {
            return true;
        }
        return false;
    }
    
    /**
  	 * returns true if the attribute is marked as read-only
  	 */
    public boolean isReadOnly(String attrName)
    {
        if(m_accessRestrictions == null)
        {
            return false;
        }
        String acl = (String)m_accessRestrictions.get(attrName);
        if((acl != null)&&(acl.equals(new Integer(AccessLevel.READ_ONLY).toString())))
        {
            return true;
        }
        return false;
    }
    
    /**
  	 * returns true if the attribute is marked as read-only or not available
  	 */
    public boolean isProtected(String attrName)
    {
        if(m_accessRestrictions == null)
        {
            return false;
        }
        String acl = (String)m_accessRestrictions.get(attrName);
        // True when the stored level equals READ_ONLY or NOT_VISIBLE; an attribute with no entry
        // is never protected.
        if((acl != null) && (acl.equals(new Integer(AccessLevel.READ_ONLY).toString())
            || acl.equals(new Integer(AccessLevel.NOT_VISIBLE).toString())))
        {
            return true;
        }
        return false;
    }
    
    /**
  	 * marks the attribute as not available
  	 */
      public void setNotAvailable(String attrName)
      {
          if(m_accessRestrictions == null)
          {
              m_accessRestrictions = new HashMap();
          }
          // The map is created on first use, and each mark replaces any earlier level, so an
          // attribute holds at most one level.
          m_accessRestrictions.put(attrName, (new Integer(AccessLevel.NOT_VISIBLE).toString()));
      }
      
      /**
    	 * marks the attribute as read-only
    	 */
        public void setReadOnly(String attrName)
        {
            if(m_accessRestrictions == null)
            {
                m_accessRestrictions = new HashMap();
            }
            // Overwrites a NOT_VISIBLE mark for the same attribute, so the later call decides the
            // level.
            m_accessRestrictions.put(attrName, (new Integer(AccessLevel.READ_ONLY).toString()));
        }

    /**
     * Returns the session id for this object.
     * @return Session id.
     */
    public long getSessionId()
    {
        return m_sessionId;
    }

    /**
     * Sets the session id
     * @param id Session id
     */
    public void setSessionId(long id)
    {
        m_sessionId = id;
    }
    
    /**
     * Clears all access restrictions
     */
    public void resetAccessRestrictions()
    {
        // Null rather than an empty map, matching the no-restrictions form that asDataObject sends
        // and initialiseFromDataObject restores.
        m_accessRestrictions = null;
    }
    
    /**
     * Generates within business object's XML representation.
     */
    public String toXML(int ident, IXMLHelper helper)
    {
        StringBuffer buffer = new StringBuffer();

        // The header carries name, id and version, showing -1 when either is unset; attribute
        // lines from the inherited toXML are indented two more places.
        Utils.identLine(ident, buffer);
        buffer.append("<business_object name=\"");
        buffer.append(getName());
        buffer.append("\" id=\"");
        buffer.append(getId());
        buffer.append("\" version_no=\"");
        buffer.append(getVersionNo());
        buffer.append("\" > \r\n");
        
        buffer.append(toXML(ident+2, this, m_dataObject, helper));
        
        Utils.identLine(ident, buffer);
        buffer.append("</business_object>");
        
        return buffer.toString();
    }
    
    public HashMap getAccessRestrictions()
    {
		return m_accessRestrictions;
    }
    
    public void setAccessRestrictions(HashMap map)
    {
        // The given map is stored without copying, so the caller's later changes show up here, and
        // getAccessRestrictions returns this same live map.
        m_accessRestrictions = map;
    }
    
    private boolean reservedName(String name)
    {
        Object o = m_reservedAttrs.get(name);
        return (o != null);
    }   
}

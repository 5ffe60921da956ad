package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Refers to one instance of an entity by its id and the entity name. An id of -1 means no id is
 * known; another negative id marks an object that is not saved yet.
 */
public class EntityIdAndName
    implements IServiceParameter, Serializable
{
    public static final String ATTR_ID = "ID";
    public static final String ATTR_NAME = "NAME";

    public Long m_id;
    public String m_name;

    /**
     * Shared by all instances and built on first construction.
     */
    private static transient SDOType s_type = null;

    public EntityIdAndName()
    {
        if(s_type == null)
        {
            init();
        }
    }

    public EntityIdAndName(Long id, String name)
    {
        this();
        m_id = id;
        m_name = name;
    }

    public EntityIdAndName(ObjectReference ref)
    {
        this(new Long(ref.m_objectId), ref.m_objectName);
    }

    /**
     *   Returns the SDOType for the parameter.
     */
    public DOType getSDOType()
    {
        return s_type;
    }

    /**
     * Initialises the instance from the DataObject; absent values read as null.
     * @param argDob Values DataObject.
     */
    public void initialiseFromDataObject(DataObject argDob)
        throws DataObjectException
    {
        m_id = (Long)argDob.getAttributeValue(ATTR_ID);
        m_name = (String)argDob.getAttributeValue(ATTR_NAME);
    }

    private void init()
    {
        s_type = new SDOType("EntityIdAndName");

        try
        {
            // IServParam_FQN holds the implementing class name, set in asDataObject.
            s_type.addAttribute("IServParam_FQN", SDOType.STRING);
            s_type.addAttribute(ATTR_ID, SDOType.INT64);
            s_type.addAttribute(ATTR_NAME, SDOType.STRING);
        }
        catch(DuplicateAttributeException dae)
        {
            //WON'T OCCUR
        }
        catch(InvalidParameterException ipe)
        {
            //WON'T OCCUR
        }
    }

    /**
     * Returns a DataObject representation of this instance.
     */
    public DataObject asDataObject()
    {
        DataObject dob = new SimpleDataObject(s_type);
        try
        {
            dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
            dob.setAttributeValue(ATTR_ID, m_id);
            dob.setAttributeValue(ATTR_NAME, m_name);
        }
        catch(InvalidParameterException ipe)
        {
            //this won't occur
        }
        return dob;
    }

    /**
     * One empty element, e.g. &lt;object_identifier name="Customer" id="12" /&gt;, without a
     * line end. A null id is left out.
     */
    public String toXML(int ident)
    {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(IXMLParser.OBJECT_IDENTIFIER);
        buffer.append(" name=\"");
        buffer.append(m_name);
        buffer.append("\"");
        if(m_id != null)
        {
            buffer.append(" id=\"");
            buffer.append(m_id);
            buffer.append("\"");
        }
        buffer.append(" />");
        return buffer.toString();
    }

    /**
     * The form rule logs show, e.g. "Customer(12)".
     */
    public String toLogString()
    {
        return m_name + "(" + m_id + ")";
    }

    public int hashCode()
    {
        return (m_name == null ? 0 : m_name.hashCode()) + (m_id == null ? 0 : m_id.hashCode());
    }

    /**
     * Equal when both the id and the entity name are equal; two nulls count as equal.
     */
    public boolean equals(Object o)
    {
        if(!(o instanceof EntityIdAndName))
        {
            return false;
        }
        EntityIdAndName other = (EntityIdAndName)o;
        return (m_id == null ? other.m_id == null : m_id.equals(other.m_id))
            && (m_name == null ? other.m_name == null : m_name.equals(other.m_name));
    }
}

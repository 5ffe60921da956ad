/*
 * Wraps a single EntityImpl and presents it as an entity template. Attribute, reference,
 * access-restriction and session calls are passed unchanged to the wrapped entity. For transport,
 * the template converts to and from an openadaptor SimpleDataObject. Its type holds the entity's
 * own data object type under "Entity" and a string under "IServParam_FQN" carrying the
 * implementing class name, and the entity value is stored as a one-element DataObject array.
 * deepCopy relies on that round trip, and toXML encloses the entity's XML in a
 * business_object_template element named after the entity.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;

import java.io.Serializable;
import java.util.HashMap;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class EntityTemplateImpl
    implements IEntityTemplate, IServiceParameter, ISessionObject, Serializable
{

    /**
     * The wrapped entity that every delegating method reads or changes, so edits made through the
     * template are edits to this instance.
     */
    private EntityImpl m_entity;

    private static final String ATTR_ENTITY = "Entity";

    public EntityTemplateImpl()
    {
        m_entity = new EntityImpl();
    }

    /**
     * Keeps the given entity by reference rather than copying it, so the caller and the template
     * share one instance from then on.
     */
    public EntityTemplateImpl(EntityImpl entity)
    {
        m_entity = entity;
    }

    /**
     * Builds a new type on every call from the entity's current data object type. Exceptions from
     * addAttribute are swallowed, so a failed addition returns a type lacking that attribute
     * instead of raising an error.
     */
    public DOType getSDOType()
    {
        SDOType type = new SDOType("EntityTemplateImpl");
        try
        {
            // The entity is converted here only to obtain its type; asDataObject converts it a
            // second time to obtain the value.
            DataObject entityDob = m_entity.asDataObject();
            type.addAttribute(ATTR_ENTITY, entityDob.getType());
            type.addAttribute("IServParam_FQN", SDOType.STRING);
        }
        catch (DuplicateAttributeException e)
        {
        }
        catch (InvalidParameterException e)
        {
        }
        return type;
    }

    public EntityImpl getEntity()
    {
        return m_entity;
    }

    /**
     * Hands the object straight to the EntityImpl constructor after a cast, so a DataObject that
     * is not a SimpleDataObject throws ClassCastException. Unlike initialiseFromDataObject, it
     * does not look under the "Entity" attribute.
     */
    public EntityTemplateImpl(DataObject dob)
        throws DataObjectException
    {
        m_entity = new EntityImpl((SimpleDataObject) dob);
    }

    public Object getAttributeValue(String name)
        throws InvalidParameterException
    {
        return m_entity.getAttributeValue(name);
    }

    public String getName()
    {
        return m_entity.getName();
    }

    public void setAttributeValue(String attrName, Object value)
        throws InvalidParameterException
    {
        m_entity.setAttributeValue(attrName, value);
    }

    public ObjectReference[] getReferences(String refAttrName)
        throws InvalidParameterException
    {
        return m_entity.getReferences(refAttrName);
    }

    public void setReferences(String refAttrName, ObjectReference[] refs)
        throws InvalidParameterException
    {
        m_entity.setReferences(refAttrName, refs);
    }

    /**
     * Copies by converting this template to a data object and loading that into a fresh
     * default-constructed template. Any exception while loading makes the method return null
     * instead of propagating, so callers must handle a null result.
     */
    public IEntityTemplate deepCopy()
    {
        DataObject dob = asDataObject();
        EntityTemplateImpl copy = new EntityTemplateImpl();
        try
        {
            copy.initialiseFromDataObject(dob);
            return copy;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Takes its type from getSDOType so that the value's attributes match it. If an
     * InvalidParameterException occurs, the object built so far is returned, which is null if
     * construction itself failed.
     */
    public DataObject asDataObject()
    {
        DOType type = getSDOType();
        SimpleDataObject dob = null;
        try
        {
            DataObject entityDob = m_entity.asDataObject();
            dob = new SimpleDataObject((SDOType) type);
            // Uses getClass().getName(), so a subclass records its own class name rather than this
            // one.
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            // Exactly one element is stored, which is the only element initialiseFromDataObject
            // reads back.
            DataObject[] dobs = new DataObject[1];
            dobs[0] = entityDob;
            dob.setAttributeValue(ATTR_ENTITY, dobs);
        }
        catch (InvalidParameterException e)
        {
        }
        return dob;
    }

    /**
     * Loads only element 0 of the "Entity" array into the existing entity. A missing attribute or
     * an empty array leaves the entity as it was, and "IServParam_FQN" is never read.
     */
    public void initialiseFromDataObject(DataObject dob)
        throws DataObjectException
    {
        Object o = dob.getAttributeValue(ATTR_ENTITY);
        if (o != null)
        {
            DataObject[] dobs = (DataObject[]) o;
            if (dobs.length > 0)
                m_entity.initialiseFromDataObject(dobs[0]);
        }
    }

    public boolean isNotAvailable(String attrName)
    {
        return m_entity.isNotAvailable(attrName);
    }

    public boolean isProtected(String attrName)
    {
        return m_entity.isProtected(attrName);
    }

    public boolean isReadOnly(String attrName)
    {
        return m_entity.isReadOnly(attrName);
    }

    public void setNotAvailable(String attrName)
    {
        m_entity.setNotAvailable(attrName);
    }

    public void setReadOnly(String attrName)
    {
        m_entity.setReadOnly(attrName);
    }

    public void resetAccessRestrictions()
    {
        m_entity.resetAccessRestrictions();
    }

    public long getSessionId()
    {
        return m_entity.getSessionId();
    }

    public void setSessionId(long id)
    {
        m_entity.setSessionId(id);
    }

    public HashMap getAccessRestrictions()
    {
        return m_entity.getAccessRestrictions();
    }

    public void setAccessRestrictions(HashMap map)
    {
        m_entity.setAccessRestrictions(map);
    }

    /**
     * The opening and closing tags are indented by ident and the entity body by ident + 2, so
     * ident 4 puts the tags at 4 and the body at 6. Lines end with CR LF.
     */
    public String toXML(int ident, IXMLHelper helper)
    {
        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);
        buffer.append("<business_object_template name=\"");
        buffer.append(getName());
        buffer.append("\" > \r\n");

        // Body rendering is handed to AbstractObject.toXML with the entity and its raw data.
        buffer.append(AbstractObject.toXML(ident + 2, m_entity, m_entity.getRawData(), helper));

        Utils.identLine(ident, buffer);
        buffer.append("</business_object_template> \r\n");
        return buffer.toString();
    }

}

/*
 * Contract for a named set of attribute values and references that can be read and written,
 * checked for read-only, not-available and protected flags, deep-copied and rendered to XML at a
 * given indent. EntityTemplateImpl meets it by delegating to a wrapped entity.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.xml.IXMLHelper;

import org.openadaptor.dataobjects.InvalidParameterException;

public interface IEntityTemplate
{
    public String getName();

    public Object getAttributeValue(String attrName)
        throws InvalidParameterException;

    public void setAttributeValue(String attrName, Object value)
        throws InvalidParameterException;

    public ObjectReference[] getReferences(String refAttrName)
        throws InvalidParameterException;

    public void setReferences(String refAttrName, ObjectReference[] refs)
        throws InvalidParameterException;

    public boolean isReadOnly(String attrName);

    public boolean isNotAvailable(String attrName);

    public boolean isProtected(String attrName);
    
    public IEntityTemplate deepCopy();

    public String toXML(int ident, IXMLHelper helper);

}

/*
 * Common contract for named, identified domain objects. It covers attribute values by name,
 * reference arrays by reference attribute, the collections of available attributes and references,
 * the data type at an attribute path, deep copying and XML rendering with an indent and helper.
 * Unknown names surface as InvalidParameterException.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.xml.IXMLHelper;

import java.util.Collection;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.InvalidParameterException;

public interface IObject
{
    public String getName();

    public long getId();

    public Object getAttributeValue(String attrName)
        throws InvalidParameterException;

    public void setAttributeValue(String attrName, Object value)
        throws InvalidParameterException;

    public Collection getAvailableAttributes();

    public Collection getAvailableReferences();

    public IObject deepCopy();

    public DOType getTypeForPath(String attrPath)
        throws InvalidParameterException;

    public ObjectReference[] getReferences(String refAttrName)
        throws InvalidParameterException;

    public void setReferences(String refAttrName, ObjectReference[] refs)
        throws InvalidParameterException;

    public String toXML(int ident, IXMLHelper helper);

}

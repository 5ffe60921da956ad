package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Abstract parent for standard BAS object implementations
 *
 */
public abstract class AbstractObject implements IObject, Serializable
{
    protected SimpleDataObject m_dataObject;
    
    /**
     *  Returns the array of values for specified reference attribute
     * @param refAttrName Attribute name
     * @return Array of ObjectReferences, or null if none
     * @throws InvalidParameterException
     */
	public ObjectReference[] getReferences(String refAttrName)
		throws InvalidParameterException
	{
        // Null is returned for an unset attribute, an empty array, or an array whose first element
        // is blank. Only the first element is checked, so a blank element later in the array is
        // still converted.
        Object o = getAttributeValue(refAttrName);
        if(o == null){return null;}
        // Any value other than a DataObject array means the attribute is not a reference
        // collection.
        if(!(o instanceof DataObject[]))
        {
            throw new InvalidParameterException();
        }
        DataObject[] dobs = (DataObject[])o;
        if(dobs.length == 0)
        {
            return null;
        }
        if(ObjectReference.blankData(dobs[0]))
        {
            return null;
        }
        ObjectReference[] refs = new ObjectReference[dobs.length];
        for(int i = 0; i < dobs.length; i++)
        {
            refs[i] = ObjectReference.fromDataObject(dobs[i]);
        }
        return refs;
	}

    /**
     * Set references for the specified attribute.
     * @param refAttrName Reference attrribute name
     * @param refs Array of ObjectReferences or null - if the reference has no values
     * @throws InvalidParameterException If the attribute does not exist, is not reference, or is not a collection
     */
    public void setReferences(String refAttrName, ObjectReference[] refs)
        throws InvalidParameterException
    {
        // A null array is passed on as null rather than as an empty array; getReferences reads
        // either back as null.
        DataObject[] dobs = null;
        if(refs != null)
        {
            dobs = new DataObject[refs.length];
            for(int i = 0; i < refs.length; i++)
            {
                dobs[i] = refs[i].asDataObject();
            }
        }
        setAttributeValue(refAttrName, dobs);
    }
    
    /**
     * Generates abstract within object's XML representation.
     * @param object Object
     * @param dob Real object's data
     */
    public static String toXML(int ident, IObject object, DataObject dob, IXMLHelper helper)
    {
        StringBuffer buffer = new StringBuffer();

        // One element per attribute, in the order the type declares them, each line indented by
        // ident. Reference attributes are told apart only by their type name.
        DOAttribute[] allAttrs = dob.getType().getAttributes();
        
        String objName = object.getName();
        
        for(int i = 0; i < allAttrs.length; i++)
        {
            // A failure on one attribute ends the generation with an unchecked exception, so no
            // partial XML is returned.
            try
            {
                String attrName = allAttrs[i].getName();
                if(allAttrs[i].getType().getName().equals("BAS_REFERENCE_TYPE"))
                {
                    ObjectReference[] refs = object.getReferences(attrName);
                    
                    // The reference_value element is written even when the attribute holds no
                    // references, giving an empty element.
                    Utils.identLine(ident, buffer);
                    buffer.append("<reference_value name=\"");
                    buffer.append(attrName);
                    buffer.append("\" > \r\n");
                    
                    if(refs != null)
                    {
                        for(int j = 0; j < refs.length; j++)
                        {
                            // Each reference is nested at ident + 2 inside its element.
                            buffer.append((new EntityIdAndName(refs[j])).toXML(ident + 2));
                        	buffer.append("\r\n");
                        }
                    }
                    
                    Utils.identLine(ident, buffer);
                    buffer.append("</reference_value> \r\n");
                }
                else
                {
                    Object value = dob.getAttributeValue(attrName);
                    
                    // Only EntityAttribute definitions go through the helper, which may replace
                    // the raw value with a presented form for this object name.
                    if(allAttrs[i] instanceof EntityAttribute)
                    {
                        value 
                            = helper.presentAttributeValue(
                                objName, 
                                (EntityAttribute)allAttrs[i], 
                                value);
                    }
                    
                    Utils.identLine(ident, buffer);
                    buffer.append("<attribute_value name=\"");
                    buffer.append(attrName);
                    buffer.append("\" value=\"");
                    // Null and byte-array values give an empty value attribute; other values are
                    // written via toString and escaped.
                    if(value != null
                      &&!(value instanceof byte[]))
                    {
                        buffer.append(ParserUtils.toXMLString(value.toString()));
                    }
                    buffer.append("\" /> \r\n");
                }
                
            }
            catch(Exception e)
            {
                throw new IllegalStateException(
                    "Cannot generate XML for attribute " + allAttrs[i].getName(), e);
            }
        }
        return buffer.toString();
    }
}

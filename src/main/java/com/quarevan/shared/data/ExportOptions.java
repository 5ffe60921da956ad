/*
 * Holds the settings for an export (update mode, binary, shortcut and relationship inclusion,
 * label headers, CSV or HTML format, and a chosen attribute list) and converts them to and from an
 * openadaptor SimpleDataObject for use as a service parameter. The first constructor call builds
 * two static SDOType schemas: one for the options and one for each attribute entry. asDataObject
 * writes every field into an object of the options schema. initialiseFromDataObject reads the
 * fields back and substitutes defaults where a value is null or its key is rejected. Chosen
 * attributes travel as an array of nested data objects, each holding a name and a format string.
 */
package com.quarevan.shared.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class ExportOptions implements IServiceParameter
{
    private boolean m_forUpdate;
    private boolean m_exportBinary;
    private boolean m_exportRelationships;
    private boolean m_exportShortcuts;
    private boolean m_useAttributeLabelsInHeaders;
    /**
     * Elements must be ExportAttribute, because asDataObject casts each one; null and an empty
     * collection both mean no attribute list is sent.
     */
    private Collection m_exportAttrs;
    private int m_exportFormat;
    
    /**
     * Shared by every instance and built by the first constructor call that finds m_type null;
     * m_attrType describes one element of the EAttrs array.
     */
    private static SDOType m_type = null;
    private static SDOType m_attrType = null;
    
    /**
     * The same keys name the schema attributes in initType and the values in both conversion
     * methods, so a key changed in one place must match the others.
     */
    private static final String ATTR_FOR_UPDATE = "EFU";
    private static final String ATTR_EXPORT_BINARY = "EBinary";
    private static final String ATTR_EXPORT_SHORTCUTS = "EShortc";
    private static final String ATTR_EXPORT_RELATIONSHIPS = "ERel";
    private static final String ATTR_EXPORT_USE_LABELS = "ELabels";
    private static final String ATTR_EXPORT_ATTRS = "EAttrs";
    private static final String ATTR_EXPORT_ATTR_NAME = "EAttrName";
    private static final String ATTR_EXPORT_ATTR_FORMAT = "EAttrFmt";
    private static final String ATTR_EXPORT_FORMAT = "EFmt";
    
    public static final int EXPORT_CSV = 0;
    public static final int EXPORT_HTML = 1;
    
    /**
     * Only the format is set explicitly; the flags start false and the list null, whereas
     * initialiseFromDataObject defaults a missing binary or relationships value to true.
     */
    public ExportOptions()
    {
        if (m_type == null)
        {
            initType();
        }
        m_exportFormat = EXPORT_CSV;
    }
    
    public boolean isForUpdate() 
    {
        return m_forUpdate;
    }
    
    public void setForUpdate(boolean value) 
    {
        m_forUpdate = value;
    }
    
    public Collection getExportAttributes()
    {
        return m_exportAttrs;
    }
    
    public void setExportAttributes(Collection exportAttrs)
    {
        m_exportAttrs = exportAttrs;
    }
    
    public boolean exportBinary()
    {
        return m_exportBinary;
    }
    
    public void setExportBinary(boolean value)
    {
        m_exportBinary = value;
    }
    
    public boolean exportRelationships()
    {
        return m_exportRelationships;
    }
    
    public void setExportRelationships(boolean value)
    {
        m_exportRelationships = value;
    }

    public boolean exportShortcuts()
    {
        return m_exportShortcuts;
    }
    
    public void setExportShortcuts(boolean value)
    {
        m_exportShortcuts = value;
    }
    
    public boolean useAttributeLabelsInHeaders()
    {
        return m_useAttributeLabelsInHeaders;
    }
    
    public void setUseAttributeLabelsInHeaders(boolean value)
    {
        m_useAttributeLabelsInHeaders = value;
    }
    
    /**
     * Returns the export format, either CSV or HTML
     * @uml.property  name="m_exportFormat"
     */
    public int getExportFormat()
    {
        return m_exportFormat;
    }
    
    /**
     * Sets the export format, either CSV or HTML
     * @uml.property  name="m_exportFormat"
     */
    public void setExportFormat(int format)
    {
        m_exportFormat = format;
    }

    @Override
    public DataObject asDataObject()
    {
        DataObject dob = new SimpleDataObject(m_type);
        try
        {
            // Uses the runtime class, so a subclass instance records its own name rather than
            // ExportOptions.
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue(ATTR_FOR_UPDATE, new Boolean(m_forUpdate));
            dob.setAttributeValue(ATTR_EXPORT_BINARY, new Boolean(m_exportBinary));
            dob.setAttributeValue(ATTR_EXPORT_SHORTCUTS, new Boolean(m_exportShortcuts));
            dob.setAttributeValue(ATTR_EXPORT_RELATIONSHIPS, new Boolean(m_exportRelationships));
            dob.setAttributeValue(ATTR_EXPORT_USE_LABELS, new Boolean(m_useAttributeLabelsInHeaders));
            dob.setAttributeValue(ATTR_EXPORT_FORMAT, new Integer(m_exportFormat));
            
            // A null list and an empty list both become null here, so a round trip turns an empty
            // collection into null.
            if (m_exportAttrs != null && m_exportAttrs.size() != 0)
            {
                // The array is sized from size() and filled in iterator order; for a two-element
                // Vector, d[0] and d[1] follow the Vector's order.
                DataObject[] d = new DataObject[m_exportAttrs.size()];
                int i = 0;
                ExportAttribute ea;
                for (Iterator iter = m_exportAttrs.iterator(); iter.hasNext();)
                {
                    ea = (ExportAttribute)iter.next();
                    d[i] = new SimpleDataObject(m_attrType);
                    d[i].setAttributeValue(ATTR_EXPORT_ATTR_NAME, ea.m_attrName);
                    d[i].setAttributeValue(ATTR_EXPORT_ATTR_FORMAT, ea.m_format);
                    i++;
                }
                dob.setAttributeValue(ATTR_EXPORT_ATTRS, d);
            }
            else
            {
                dob.setAttributeValue(ATTR_EXPORT_ATTRS, null);
            }
        }
        catch (InvalidParameterException e)
        {
            // CANNOT HAPPEN
        }
        return dob;
    }

    /**
     * Each field is read in its own try block so a rejected key resets only that field. A null or
     * rejected value gives false for update, shortcuts and labels, true for binary and
     * relationships, and EXPORT_CSV for the format. A value of the wrong type fails its cast with
     * a ClassCastException, which is not caught.
     */
    @Override
    public void initialiseFromDataObject(DataObject dob) throws DataObjectException
    {
        try
        {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_FOR_UPDATE);
            m_forUpdate = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_forUpdate = false;
        }
        
        try
        {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_EXPORT_BINARY);
            // The default is true here, although a newly constructed instance starts with false.
            m_exportBinary = (b == null) ? true : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_exportBinary = true;
        }
        
        try
        {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_EXPORT_SHORTCUTS);
            m_exportShortcuts = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_exportShortcuts = false;
        }

        try
        {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_EXPORT_USE_LABELS);
            m_useAttributeLabelsInHeaders = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_useAttributeLabelsInHeaders = false;
        }

        try
        {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_EXPORT_RELATIONSHIPS);
            m_exportRelationships = (b == null) ? true : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_exportRelationships = true;
        }

        try
        {
            Integer i = (Integer)dob.getAttributeValue(ATTR_EXPORT_FORMAT);
            m_exportFormat = (i == null) ? EXPORT_CSV : i.intValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_exportFormat = EXPORT_CSV;
        }
        
        try
        {
            // One try block covers the whole list, so an exception from any element discards the
            // entries already read and leaves the list null.
            DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_EXPORT_ATTRS);
            if (d == null || d.length == 0)
            {
                m_exportAttrs = null;
            }
            else
            {
                // A new Vector replaces any earlier collection. Each nested object becomes one
                // ExportAttribute, and a missing name or format stays null.
                m_exportAttrs = new Vector(d.length);
                for (int i = 0; i < d.length; i++)
                {
                    String attrName = (String)d[i].getAttributeValue(ATTR_EXPORT_ATTR_NAME);
                    String format = (String)d[i].getAttributeValue(ATTR_EXPORT_ATTR_FORMAT);
                    m_exportAttrs.add(new ExportAttribute(attrName, format));
                }
        
            }
        }
        catch (InvalidParameterException ipe)
        {
            m_exportAttrs = null;
        }
    }

    /**
     * Returns the shared static schema, which is null until the first instance has been
     * constructed.
     */
    @Override
    public DOType getSDOType()
    {
        return m_type;
    }

    /**
     * m_attrType is filled first because the EAttrs attribute of m_type refers to it. Any
     * exception from addAttribute is swallowed, and since m_type is already non-null by then,
     * later constructors do not call this method again.
     */
    private void initType()
    {
        m_type = new SDOType("ExportOptions");
        m_attrType = new SDOType("ExportOptionsAttr");
        
        try
        {
            m_attrType.addAttribute(ATTR_EXPORT_ATTR_NAME, SDOType.STRING);
            m_attrType.addAttribute(ATTR_EXPORT_ATTR_FORMAT, SDOType.STRING);
            
            m_type.addAttribute("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute(ATTR_FOR_UPDATE, SDOType.BOOLEAN);
            m_type.addAttribute(ATTR_EXPORT_ATTRS, m_attrType);
            m_type.addAttribute(ATTR_EXPORT_BINARY, SDOType.BOOLEAN);
            m_type.addAttribute(ATTR_EXPORT_SHORTCUTS, SDOType.BOOLEAN);
            m_type.addAttribute(ATTR_EXPORT_RELATIONSHIPS, SDOType.BOOLEAN);
            m_type.addAttribute(ATTR_EXPORT_USE_LABELS, SDOType.BOOLEAN);
            m_type.addAttribute(ATTR_EXPORT_FORMAT, SDOType.INT32);
        }
        catch (Exception e)
        {
            // CANNOT HAPPEN
        }
    }

    /**
     * One chosen attribute and its format string. The fields are public and read directly by
     * asDataObject; the no-argument constructor leaves both null.
     */
    public static class ExportAttribute
    {
        public String m_attrName;
        public String m_format;
        
        public ExportAttribute(String attrName, String format)
        {
            m_attrName = attrName;
            m_format = format;
        }
        
        public ExportAttribute()
        {
            
        }
    }
}

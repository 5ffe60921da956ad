/*
 * Holds a scriptlet class name and an optional init string, and converts them to and from a
 * "name#init" string, a DataObject and a single XML element. The static SDOType is created by the
 * first constructor call and shared by all instances. The nested XMLParser fills its own fresh
 * instance from the element's attributes and asks to finish at that element.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SystemCalculationInfo implements Serializable {
    
    // class name of the scriptlet
    public String m_scriptletClassName;
    // optional init string for the scriptlet
    public String m_initStr;
    
    private static SDOType s_type = null;

    private static final String ATTR_CLASS_NAME = "CN";
    private static final String ATTR_INIT_STR = "IS";
 
    public SystemCalculationInfo() {
        if (s_type == null) {
            createSDO();
        }
    }
    
    public SDOType getSDOType() {
        return s_type;
    }

    /**
     * Both fields are compared null-safely; a null field equals only a null field.
     */
    public boolean equals(Object o) {
        if (!(o instanceof SystemCalculationInfo)) {
            return false;
        }
        SystemCalculationInfo that = (SystemCalculationInfo)o;
        if ((m_scriptletClassName == null) ? (that.m_scriptletClassName != null)
                : !m_scriptletClassName.equals(that.m_scriptletClassName)) {
            return false;
        }
        if (m_initStr == null) {
            if (that.m_initStr == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return m_initStr.equals(that.m_initStr);
        }
    }
    
    public Object clone() {
        SystemCalculationInfo clone = new SystemCalculationInfo();
        clone.m_scriptletClassName = m_scriptletClassName;
        clone.m_initStr = m_initStr;
        return clone;
    }
    
    /**
     * Gives "Class#init", or just "Class" when there is no init string; a null class name prints
     * as "null".
     */
    public String toString() {
        return m_scriptletClassName + ((m_initStr == null) ? "" : ("#" + m_initStr));
    }
    
    /**
     * Splits at the first '#', so fromString(toString()) restores both fields. For example,
     * "A#b#c" gives class "A" and init "b#c", and "A#" gives an empty init string.
     */
    public static SystemCalculationInfo fromString(String str) {
        SystemCalculationInfo info = new SystemCalculationInfo();
        int idx = str.indexOf("#");
        if (idx == -1) {
            info.m_scriptletClassName = str;
        } else {
            info.m_scriptletClassName = str.substring(0, idx);
            info.m_initStr = str.substring(idx+1);
        }
        return info;
    }

    /**
     * Null fields are stored as null attribute values.
     */
    public DataObject asDataObject() {
        DataObject dob = new SimpleDataObject(s_type);
        try {
            dob.setAttributeValue(ATTR_CLASS_NAME, m_scriptletClassName);
            dob.setAttributeValue(ATTR_INIT_STR, m_initStr);
        } catch (InvalidParameterException ipe) {
            // can't happen
        }
        return dob;
    }
    
    /**
     * The class name is required, and a null, empty or missing value throws DataObjectException. A
     * missing init string attribute leaves m_initStr as it was.
     */
    public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
        try {
            m_scriptletClassName = (String)dob.getAttributeValue(ATTR_CLASS_NAME);
            if ((m_scriptletClassName == null) || (m_scriptletClassName.length() == 0)) {
                throw new DataObjectException("Scriptlet name is not defined in data object");
            }
        } catch (InvalidParameterException ipe) {
            throw new DataObjectException("Scriptlet name is not defined in data object");
        }
        
        try {
            m_initStr = (String)dob.getAttributeValue(ATTR_INIT_STR);
        } catch (InvalidParameterException ipe) {
            // optional
        }
    }
    
    /**
     * Writes a self-closing element indented by ident, with each attribute only when its field is
     * non-null; the init string passes through ParserUtils.toXMLString.
     */
    public String toXML(int ident) {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);

        if (m_scriptletClassName != null) {
            buffer.append(" scriptlet_class_name=\"");
            buffer.append(m_scriptletClassName);
            buffer.append("\"");
        }
        
        if (m_initStr != null) {
            buffer.append(" init_str=\"");
            buffer.append(ParserUtils.toXMLString(m_initStr));
            buffer.append("\"");
        }
        buffer.append(" /> \r\n");
        return buffer.toString();
    }
    
    private void createSDO() {
        s_type = new SDOType("SystemCalcInfo");
        try {
            s_type.addAttribute(ATTR_CLASS_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_INIT_STR, SDOType.STRING);
        } catch (Exception e) {
           
        }
    }  
    
    public static class XMLParser extends AbstractXMLParser {
        public static final String ELEMENT_TAG = "system_calc_info";
        
        public SystemCalculationInfo m_info = new SystemCalculationInfo();
        
        /**
         * Attributes absent from the element come back as null from SAX, so the matching fields
         * become null; FINISH_REQUEST ends parsing of this element here.
         */
        public int startElement(Attributes attrs) throws SAXException {
            m_info.m_scriptletClassName = attrs.getValue("scriptlet_class_name");
            m_info.m_initStr = attrs.getValue("init_str");
            
            return IXMLParser.FINISH_REQUEST;
        }
        
        protected String getEndElement() {
            return XMLParser.ELEMENT_TAG;
        }
    }
}

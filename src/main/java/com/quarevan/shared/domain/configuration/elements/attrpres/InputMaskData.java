/*
 * Holds an input mask setting (the mask text, whether values are stored without the mask, and a
 * prompt character) and converts it to an openadaptor SimpleDataObject, back from a DataObject,
 * and to XML attributes. The SDOType describing the three data object attributes is built by the
 * first constructor call and shared by all instances through s_type.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.xml.ParserUtils;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class InputMaskData {
    public String m_inputMask;
    public boolean m_storeUnmasked;
    public String m_promptChar;

    private static SDOType s_type;

    /**
     * Short attribute keys used in the data object; fromDataObject must read with the same keys
     * asDataObject writes.
     */
    private static final String ATTR_INPUT_MASK = "MS";
    private static final String ATTR_STORE_UNMASKED = "SU";
    private static final String ATTR_PROMPT_CHAR = "PC";

    public InputMaskData(String inputMask) {
        if (s_type == null)
            initType();
        m_inputMask = inputMask;
    }

    public InputMaskData(String inputMask, boolean storeUnmasked, String promptChar) {
        if (s_type == null)
            initType();
        m_inputMask = inputMask;
        m_storeUnmasked = storeUnmasked;
        m_promptChar = promptChar;
    }

    public SDOType getSDOType() {
        return s_type;
    }

    /**
     * The flag is stored as a Boolean object to match the BOOLEAN attribute type; any exception
     * while setting values is ignored, and the object is returned anyway.
     */
    public DataObject asDataObject() {
        SimpleDataObject dob = new SimpleDataObject(s_type);
        try {
            dob.setAttributeValue(ATTR_INPUT_MASK, m_inputMask);
            dob.setAttributeValue(ATTR_STORE_UNMASKED, new Boolean(m_storeUnmasked));
            dob.setAttributeValue(ATTR_PROMPT_CHAR, m_promptChar);
        } catch (Exception exc) {
        }
        return dob;
    }

    /**
     * Constructing with null first makes sure s_type exists. Each value is read on its own, so a
     * missing or wrongly typed value leaves its default (null or false) without affecting the
     * others.
     */
    public static InputMaskData fromDataObject(DataObject dob) {
        InputMaskData imd = new InputMaskData(null);
        try {
            imd.m_inputMask = (String) dob.getAttributeValue(ATTR_INPUT_MASK);
        } catch (Exception e) {
        }
        try {
            imd.m_promptChar = (String) dob.getAttributeValue(ATTR_PROMPT_CHAR);
        } catch (Exception e) {
        }
        try {
            imd.m_storeUnmasked = ((Boolean) dob.getAttributeValue(ATTR_STORE_UNMASKED)).booleanValue();
        } catch (Exception e) {
        }
        return imd;
    }

    /**
     * Appends attributes into a start tag the caller has opened and will close; the mask and flag
     * are always written, the prompt character only when set.
     */
    public void toXML(StringBuffer buffer) {
        buffer.append(" input_mask=\"");
        buffer.append(ParserUtils.toXMLString(m_inputMask));
        buffer.append("\"");

        buffer.append(" store_unmasked=\"");
        buffer.append(m_storeUnmasked);
        buffer.append("\"");

        if (m_promptChar != null) {
            buffer.append(" prompt_char=\"");
            buffer.append(ParserUtils.toXMLString(m_promptChar));
            buffer.append("\"");
        }
    }

    /**
     * Assigns the shared static type from an instance method; failures adding attributes are
     * ignored.
     */
    private void initType() {
        s_type = new SDOType("InputMaskData");
        try {
            s_type.addAttribute(ATTR_STORE_UNMASKED, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_INPUT_MASK, SDOType.STRING);
            s_type.addAttribute(ATTR_PROMPT_CHAR, SDOType.STRING);
        } catch (Exception e) {
        }
    }
}

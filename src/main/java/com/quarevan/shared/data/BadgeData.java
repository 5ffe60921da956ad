/*
 * Holds the settings of one badge_data element (refresh rate, expression, background colour and
 * tooltip) and converts them between three forms: an openadaptor DataObject built on a shared
 * static SDOType, an XML element written by toXML, and back from XML through the nested XMLParser.
 * The SDOType is built once, under a class lock, by the first constructor call. A refresh rate of
 * -1 means "not set": it is the default, the fallback when the DataObject value is null or cannot
 * be read, and it keeps the refresh attribute out of the XML.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Serializable object representing the badge_data element.
 */
public class BadgeData implements Serializable
{
  /**
   * -1 means unset; toXML then leaves out the refresh attribute and skips the obj_name and
   * attr_name lookup.
   */
  public int m_refreshRate;
  public String m_expression;
  public String m_backgroundColor;
  public String m_tooltip;

  /**
   * Short keys used only in the DataObject form; the XML form uses its own names (refresh,
   * bgnd_color, tooltip, expression).
   */
  private static final String ATTR_EXPR = "EXPR";
  private static final String ATTR_REFRESH = "RFR";
  private static final String ATTR_BGND_COLOR = "BC";
  private static final String ATTR_TOOLTIP = "TT";

  /**
   * Constructor.
   */
  public BadgeData()
  {
    m_refreshRate = -1;
    // The class lock makes concurrent first constructions build s_type only once, because initType
    // assigns the shared static field.
    synchronized (BadgeData.class)
    {
      if (s_type == null)
        initType();
    }
  }

  public SDOType getSDOType()
  {
    return s_type;
  }

  public DataObject asDataObject()
  {
    DataObject dob = new SimpleDataObject(s_type);
    try
    {
      // One try covers all four values, so a failure on one skips the ones after it, and the
      // partly filled object is still returned.
      dob.setAttributeValue(ATTR_REFRESH, new Integer(m_refreshRate));
      dob.setAttributeValue(ATTR_EXPR, m_expression);
      dob.setAttributeValue(ATTR_BGND_COLOR, m_backgroundColor);
      dob.setAttributeValue(ATTR_TOOLTIP, m_tooltip);
    }
    catch (Exception e)
    {
    }
    return dob;
  }

  public void initialiseFromDataObject(DataObject dob)
  {
    // Each value is read in its own try, so a missing or mistyped attribute resets only that field
    // (to -1 or null) and the rest still load.
    try
    {
      Integer i = (Integer) dob.getAttributeValue(ATTR_REFRESH);
      m_refreshRate = (i == null) ? -1 : i.intValue();
    }
    catch (Exception ipe)
    {
      m_refreshRate = -1;
    }
    try
    {
      m_expression = (String) dob.getAttributeValue(ATTR_EXPR);
    }
    catch (Exception ipe)
    {
      m_expression = null;
    }
    try
    {
      m_backgroundColor = (String) dob.getAttributeValue(ATTR_BGND_COLOR);
    }
    catch (Exception ipe)
    {
      m_backgroundColor = null;
    }
    try
    {
      m_tooltip = (String) dob.getAttributeValue(ATTR_TOOLTIP);
    }
    catch (Exception ipe)
    {
      m_tooltip = null;
    }
  }

  /**
   * Writes a self-closing element whose attributes appear only when set; the tooltip and the
   * exported expression are escaped with ParserUtils.toXMLString, while the background colour is
   * written as is.
   */
  public String toXML(int ident, IXMLHelper helper)
  {
    StringBuffer buffer = new StringBuffer();
    Utils.identLine(ident, buffer);
    buffer.append("<" + XMLParser.ELEMENT_TAG);
    if (m_refreshRate != -1)
    {
      buffer.append(" refresh=\"");
      buffer.append(m_refreshRate);
      buffer.append("\"");
    }

    if (m_backgroundColor != null)
    {
      buffer.append(" bgnd_color=\"");
      buffer.append(m_backgroundColor);
      buffer.append("\"");
    }
    if (m_tooltip != null)
    {
      buffer.append(" tooltip=\"");
      buffer.append(ParserUtils.toXMLString(m_tooltip));
      buffer.append("\"");
    }

    if (m_expression != null)
    {
      // Export writes the raw expression, which XMLParser reads back; otherwise it writes it
      // wrapped in << >> through helper.encodeStringWithTags under a value attribute, which
      // XMLParser does not read.
      if (helper.forExport())
      {
        buffer.append(" expression=\"");
        buffer.append(ParserUtils.toXMLString(m_expression));
        buffer.append("\"");
      }
      else
      {
        buffer.append(" value=\"");
        buffer.append(helper.encodeStringWithTags("<<" + m_expression + ">>"));
        buffer.append("\"");

        // If the value is a single attribute, output the object and attribute
        // names for this attribute
        if (m_refreshRate != -1)
        {
          String objName = null;
          String attrName = null;
          try
          {
            // If the parsed expression is a single attribute identifier, its path is split into
            // object and attribute names; any parse error is swallowed and leaves both null, so no
            // extra attributes are written.
            IArithmeticNode arNode = RuleUtils.validateArithmeticExpression(m_expression, null);
            if (arNode instanceof ASTAttributeIdentifier)
            {
              String attrPath = ((ASTAttributeIdentifier) arNode).getAttributePath();
              objName = Utils.getObjectName(attrPath);
              attrName = Utils.getAttributeName(attrPath);
            }
          }
          catch (Exception e)
          {
          }
          if ((objName != null) && (attrName != null))
          {
            buffer.append(" obj_name=\"");
            buffer.append(objName);
            buffer.append("\" attr_name=\"");
            buffer.append(attrName);
            buffer.append("\"");
          }
        }
      }
    }
    buffer.append("/>");
    return buffer.toString();
  }

  /**
   * Initialise the type object.
   */
  private void initType()
  {
    // Exceptions from addAttribute are ignored, so the type can end up with fewer than its four
    // attributes.
    s_type = new SDOType("BadgeData");
    try
    {
      s_type.addAttribute(ATTR_BGND_COLOR, SDOType.STRING);
      s_type.addAttribute(ATTR_EXPR, SDOType.STRING);
      s_type.addAttribute(ATTR_REFRESH, SDOType.INT32);
      s_type.addAttribute(ATTR_TOOLTIP, SDOType.STRING);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * XML parser for the badge data.
   */
  public static class XMLParser extends AbstractXMLParser
  {
    /**
     * Each parser instance fills its own new BadgeData, which starts with a refresh rate of -1.
     */
    public BadgeData m_bd = new BadgeData();

    public static final String ELEMENT_TAG = "badge_data";

    /*
     * (non-Javadoc)
     * 
     * @see com.quarevan.shared.xml.AbstractXMLParser#startElement(org.xml.sax.Attributes)
     */
    public int startElement(Attributes attrs) throws SAXException
    {
      // getValue returns null for an absent attribute, so missing attributes leave the field null.
      m_bd.m_backgroundColor = attrs.getValue("bgnd_color");
      m_bd.m_expression = attrs.getValue("expression");
      m_bd.m_tooltip = attrs.getValue("tooltip");

      // When refresh is absent the rate stays -1; a non-numeric value makes Integer.parseInt throw
      // NumberFormatException out of startElement.
      String s = attrs.getValue("refresh");
      if (s != null)
        m_bd.m_refreshRate = Integer.parseInt(s);
      // Everything is taken from the start tag's attributes, unlike BinaryResource's parser, which
      // returns CONTINUE_REQUEST to collect its binary_data text.
      return IXMLParser.FINISH_REQUEST;
    }

    protected String getEndElement()
    {
      return ELEMENT_TAG;
    }
  }

  // Type object.
  private static SDOType s_type;
}

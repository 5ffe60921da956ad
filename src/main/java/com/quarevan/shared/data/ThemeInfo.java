/*
 * Holds a named UI theme's style sheet paths and mobile flag, and carries it in two forms: an
 * openadaptor data object keyed by short attribute names, and one self-closing XML element.
 * asDataObject and initialiseFromDataObject write and read the data object against one static
 * SDOType that the first constructor call builds. toXML and fromXMLString write and read the
 * element, and the nested XMLParser copies attributes straight into a fresh instance's fields.
 * getKendoId derives an id from the main style path, and findTheme picks a theme by name from an
 * array.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ThemeInfo implements IServiceParameter {

  private String m_name;
  private String m_commonStylePath;
  private String m_mainStylePath;
  private String m_dataVizStylePath;
  private String m_awareStylePath;
  private boolean m_isMobile;

  /**
   * Leaves every path null and the flag false, so XMLParser and the newInstance call in
   * UIServiceReply can build an empty instance and fill it afterwards.
   */
  public ThemeInfo() {
    // Both constructors build the shared s_type on first use, because asDataObject and getSDOType
    // read it without checking.
    if (s_type == null) {
      initType();
    }
  }

  public ThemeInfo(String name, String commonStylePath, String mainStylePath, String dataVizStylePath, String awareStylePath, boolean isMobile) {
    if (s_type == null) {
      initType();
    }
    m_name = name;
    m_isMobile = isMobile;
    m_commonStylePath = commonStylePath;
    m_mainStylePath = mainStylePath;
    m_dataVizStylePath = dataVizStylePath;
    m_awareStylePath = awareStylePath;
  }

  public String getName() { return m_name; }
  public String getCommonStylePath() { return m_commonStylePath; }
  public String getMainStylePath() { return m_mainStylePath; }
  public String getDataVizStylePath() { return m_dataVizStylePath; }
  public String getAwareStylePath() { return m_awareStylePath; }
  public boolean isMobile() { return m_isMobile; }

  public String toString() { return m_name; };

  /**
   * Takes the text between "kendo." and the next ".min" in the main style path. For
   * "styles/kendo.silver.min.css", "kendo." starts at 7, the search for ".min" begins at 13 and
   * finds 19, giving "silver". Returns an empty string when the path is null or either marker is
   * missing.
   */
  public String getKendoId() {

    if (m_mainStylePath == null) {
      return "";
    }
    int idx = m_mainStylePath.indexOf("kendo.");
    if (idx == -1) {
      return "";
    }
    int idx2 = m_mainStylePath.indexOf(".min", idx + 6);
    if (idx2 == -1) {
      return "";
    }
    return m_mainStylePath.substring(idx + 6, idx2);
  }

  public void clearAwarePath() { m_awareStylePath = null; }

  //-----------------------------------------------------------------------------------------
  // IServiceParameter Implementation
  //

  public DataObject asDataObject() {
    // Uses the shared s_type, which lists the seven attributes set below; the class name goes in
    // "IServParam_FQN" so a reader such as UIServiceReply can recreate this class.
    DataObject dob = new SimpleDataObject(s_type);
    try {
      dob.setAttributeValue("IServParam_FQN", getClass().getName());
      dob.setAttributeValue(ATTR_NAME, m_name);
      dob.setAttributeValue(ATTR_COMMON_STYLE_PATH, m_commonStylePath);
      dob.setAttributeValue(ATTR_MAIN_STYLE_PATH, m_mainStylePath);
      dob.setAttributeValue(ATTR_DATA_VIZ_STYLE_PATH, m_dataVizStylePath);
      dob.setAttributeValue(ATTR_AWARE_STYLE_PATH, m_awareStylePath);
      dob.setAttributeValue(ATTR_MOBILE, new Boolean(m_isMobile));
    }
    catch(Exception ex) { }

    return dob;
  }

  /**
   * Only the name is required: a failure reading it throws, while a failure on any path falls back
   * to null and a missing or unreadable mobile flag falls back to false.
   */
  public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
    try {
      m_name = (String) dob.getAttributeValue(ATTR_NAME);
    }
    catch (Exception ex) {
      throw new DataObjectException("Invalid data object for theme");
    }
    try {
      m_commonStylePath = (String) dob.getAttributeValue(ATTR_COMMON_STYLE_PATH);
    }
    catch (Exception ex) {
      m_commonStylePath = null;
    }
    try {
      m_mainStylePath = (String) dob.getAttributeValue(ATTR_MAIN_STYLE_PATH);
    }
    catch (Exception ex) {
      m_mainStylePath = null;
    }
    try {
      m_dataVizStylePath = (String) dob.getAttributeValue(ATTR_DATA_VIZ_STYLE_PATH);
    }
    catch (Exception ex) {
      m_dataVizStylePath = null;
    }
    try {
      m_awareStylePath = (String) dob.getAttributeValue(ATTR_AWARE_STYLE_PATH);
    }
    catch (Exception ex) {
      m_awareStylePath = null;
    }
    try {
      Boolean b = (Boolean) dob.getAttributeValue(ATTR_MOBILE);
      m_isMobile = b == null ? false : b.booleanValue();
    }
    catch (Exception ex) {
      m_isMobile = false;
    }
  }

  public DOType getSDOType() { return s_type; }

  /**
   * kendo-id is always written, even when empty, while every other attribute appears only when
   * set, and mobile only when true. fromXMLString ignores kendo-id, since getKendoId recomputes it
   * from main_path.
   */
  public String toXML() {

    StringBuffer buffer = new StringBuffer();

    buffer.append("<");
    buffer.append(XMLParser.ELEMENT_TAG);
    buffer.append(" kendo-id=\"");
    buffer.append(getKendoId());
    buffer.append("\"");
    if (m_name != null) {
      buffer.append(" name=\"");
      buffer.append(ParserUtils.toXMLString(m_name));
      buffer.append("\"");
    }
    if (m_commonStylePath != null) {
      buffer.append(" common_path=\"");
      buffer.append(ParserUtils.toXMLString(m_commonStylePath));
      buffer.append("\"");
    }
    if (m_mainStylePath != null) {
      buffer.append(" main_path=\"");
      buffer.append(ParserUtils.toXMLString(m_mainStylePath));
      buffer.append("\"");
    }
    if (m_dataVizStylePath != null) {
      buffer.append(" data_viz_path=\"");
      buffer.append(ParserUtils.toXMLString(m_dataVizStylePath));
      buffer.append("\"");
    }
    if (m_awareStylePath != null) {
      buffer.append(" aware_path=\"");
      buffer.append(ParserUtils.toXMLString(m_awareStylePath));
      buffer.append("\"");
    }
    if (m_isMobile) {
      buffer.append(" mobile=\"true\"");
    }
    buffer.append(" />\r\n");

    return buffer.toString();
  }

  /**
   * Parses a string written by toXML into a new ThemeInfo, or returns null if the parser cannot be
   * built or the parse fails; attributes absent from the element stay null and mobile stays false.
   */
  public static ThemeInfo fromXMLString(String xml) {

    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
    SAXParser saxParser;

    StringReader reader = null;
    XMLParser parser = new XMLParser();

    try {
      saxParser = saxParserFactory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();
      // Do not resolve external entities
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xmlReader.setContentHandler(parser);
      reader = new StringReader(xml);
      xmlReader.parse(new InputSource(reader));
      return parser.getThemeInfo();
    }
    catch (Exception ex) {
      return null;
    }
    finally {
      if (reader != null) {
        try {
          reader.close();
        }
        catch (Exception ex) { }
      }
    }
  }

  /**
   * Returns the first theme whose name equals themeName, or null when none matches or themeName is
   * null; themes, and each element reached before a match, must be non-null.
   */
  public static ThemeInfo findTheme(ThemeInfo[] themes, String themeName) {
    for (int i=0; i<themes.length; i++) {
      if (themeName != null && themeName.equals(themes[i].getName())) {
        return themes[i];
      }
    }
    return null;
  }

  /**
   * Attribute names and types here must match those that asDataObject sets and
   * initialiseFromDataObject reads.
   */
  private void initType() {

    s_type = new SDOType("ThemeInfo");
    try {
      s_type.addAttribute("IServParam_FQN", SDOType.STRING);
      s_type.addAttribute(ATTR_NAME, SDOType.STRING);
      s_type.addAttribute(ATTR_COMMON_STYLE_PATH, SDOType.STRING);
      s_type.addAttribute(ATTR_MAIN_STYLE_PATH, SDOType.STRING);
      s_type.addAttribute(ATTR_DATA_VIZ_STYLE_PATH, SDOType.STRING);
      s_type.addAttribute(ATTR_AWARE_STYLE_PATH, SDOType.STRING);
      s_type.addAttribute(ATTR_MOBILE, SDOType.BOOLEAN);
    }
    catch(Exception ex) { }
  }

  //-------------------------------------------------------------------------------------

  public static class XMLParser implements ContentHandler, IXMLParser {
  
    /**
     * Element name written by toXML; the parser itself accepts any element name.
     */
    public static String ELEMENT_TAG = "theme_info";
  
    private ThemeInfo m_info;
  
    public XMLParser() {
      m_info = new ThemeInfo();
    }
  
    public ThemeInfo getThemeInfo() {
      return m_info;
    }
    
    //---------------------------------------------------------------------------------------
    // IXMLParser Implementation
    //
    
    public int startElement(Attributes attrs) throws SAXException {
  
      // getValue gives null for an absent attribute, leaving that path null; mobile is true only
      // for a case-insensitive "true", so "TRUE" counts but "yes" does not.
      m_info.m_name = attrs.getValue("name");
      m_info.m_commonStylePath = attrs.getValue("common_path");
      m_info.m_mainStylePath = attrs.getValue("main_path");
      m_info.m_dataVizStylePath = attrs.getValue("data_viz_path");
      m_info.m_awareStylePath = attrs.getValue("aware_path");
      String mobileValue = attrs.getValue("mobile");
      m_info.m_isMobile = mobileValue == null ? false : mobileValue.equalsIgnoreCase("true");

      return IXMLParser.FINISH_REQUEST;
    }
  
    public int startChild(String element, Attributes attrs) throws SAXException {
      return IXMLParser.FINISH_REQUEST;
    }
  
    public int endElement(String element) throws SAXException {
      return IXMLParser.FINISH_REQUEST;
    }
  
    
    
    //---------------------------------------------------------------------------------------
    // ContentHandler Implementation
    //
    
    public void setDocumentLocator(Locator locator) { }
  
    public void startDocument() throws SAXException { }
  
    public void endDocument() throws SAXException { }
  
    public void startPrefixMapping(String prefix, String uri) throws SAXException { }
  
    public void endPrefixMapping(String prefix) throws SAXException { }
  
    /**
     * Every element start, root or nested, lands here and overwrites the fields, so the last
     * element's attributes win; the returned code is dropped.
     */
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
      startElement(attrs);
    }
  
    public void endElement(String uri, String localName, String qName) throws SAXException { }
  
    public void characters(char[] ch, int start, int length) throws SAXException { }
  
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { }
  
    public void processingInstruction(String target, String data) throws SAXException { }
  
    public void skippedEntity(String name) throws SAXException { }
  }
  
  //-------------------------------------------------------------------------------------

  private static SDOType s_type = null;
  /**
   * These short keys are used only in the data object; the XML form uses separate names such as
   * common_path.
   */
  private static final String ATTR_NAME = "Name";
  private static final String ATTR_COMMON_STYLE_PATH = "CSP";
  private static final String ATTR_MOBILE = "Mob";
  private static final String ATTR_MAIN_STYLE_PATH = "MSP";
  private static final String ATTR_DATA_VIZ_STYLE_PATH = "DVSP";
  private static final String ATTR_AWARE_STYLE_PATH = "ACSP";

}

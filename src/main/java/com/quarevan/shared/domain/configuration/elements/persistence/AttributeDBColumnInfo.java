/*
 * Holds the database column mapping for one entity attribute: column name, SQL type, document-type
 * column and value, and an optional foreign key. It converts that mapping into an openadaptor
 * SimpleDataObject of a shared SDO type, back again, and to and from XML. The first constructor
 * call builds the static SDO type. Building it also creates ForeignKey's static types, because the
 * foreign key slot uses ForeignKey's SDO type. deepCopy round-trips through the data-object form.
 * The nested XMLParser fills a fresh instance from element attributes and takes the foreign key
 * from a ForeignKey.XMLParser sub-parser.
 */
package com.quarevan.shared.domain.configuration.elements.persistence;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds information about corresponding database table column name and SQL type
 * for the framework Entity (EntityAttribute) attribute.
 */
public class AttributeDBColumnInfo implements Serializable{

  public String m_columnName;  //column name
  public String m_sqlType;  //corresponding SQL data type
  public String m_docTypeColumnName; //specifies the column which stores document type 
  public String m_docType; //specifies document type
  /**
   * Null when the column has no foreign key; the data-object form stores it as a one-element
   * DataObject array and the XML form as a nested foreign_key element.
   */
  public ForeignKey m_foreignKey; //holds foreign key object
  
  private static SDOType s_type;  //AttributeDBColumnInfo SDO type
  
  /**
   * These short keys are the attribute names declared in initType, and asDataObject and
   * fromDataObject must use the same keys.
   */
  private static final String ATTR_COL_NAME = "CN"; //column name attribute
  private static final String ATTR_SQL_TYPE = "ST"; //SQL type attribute
  private static final String ATTR_DOC_TYPE_COL_NAME = "DCN";
  private static final String ATTR_FOREIGN_KEY = "FK";
  private static final String ATTR_DOC_TYPE = "DT";

  
  public AttributeDBColumnInfo(){
    if (s_type == null){
      initType();
    }
  }
  
  
  /**
   * All five sets run in one try block with an empty catch, so an exception on one set leaves that
   * key and every later one unset, and the partly filled object is still returned.
   */
  public DataObject asDataObject(){
    DataObject dObj = new SimpleDataObject(s_type);
    try{
      dObj.setAttributeValue(ATTR_COL_NAME, m_columnName);
      dObj.setAttributeValue(ATTR_DOC_TYPE_COL_NAME, m_docTypeColumnName);
      dObj.setAttributeValue(ATTR_DOC_TYPE, m_docType);
      dObj.setAttributeValue(ATTR_SQL_TYPE, m_sqlType);
      
      //convert ForeignKey into the DataObject array so it could be stored 
      if (m_foreignKey == null){
        dObj.setAttributeValue(ATTR_FOREIGN_KEY, null);
      }else{
        // Wrapped in a one-element array; fromDataObject reads back only element zero.
        DataObject[] fKeyObjs = new DataObject[] {m_foreignKey.asDataObject()};
        dObj.setAttributeValue(ATTR_FOREIGN_KEY, fKeyObjs);
      }
    }catch (Exception e){  }
    
    
    return dObj;
  }
  
  /**
   * Initialises by specified data object.
   */
  public static AttributeDBColumnInfo fromDataObject(DataObject from){
    AttributeDBColumnInfo info = new AttributeDBColumnInfo();
    // Each key is read in its own try block, so a rejected key leaves only that field null while
    // the rest are still read.
    try {
      info.m_columnName = (String)from.getAttributeValue(ATTR_COL_NAME);
    } catch (InvalidParameterException e) { 
    }
    try {
      info.m_docTypeColumnName = (String)from.getAttributeValue(ATTR_DOC_TYPE_COL_NAME);
    } catch (InvalidParameterException e3) {
    }
    try {
      info.m_docType = (String)from.getAttributeValue(ATTR_DOC_TYPE);
    } catch (InvalidParameterException e3) {
    }
    
    try {
      info.m_sqlType = (String)from.getAttributeValue(ATTR_SQL_TYPE);
    } catch (InvalidParameterException e1) {
    }
    try {
      DataObject[] fKeyObjs = (DataObject[])from.getAttributeValue(ATTR_FOREIGN_KEY);
      // A null or empty array leaves m_foreignKey null.
      if (fKeyObjs != null && fKeyObjs.length > 0){
        info.m_foreignKey = new ForeignKey();
        info.m_foreignKey.initialiseFromDataObject(fKeyObjs[0]);
      }
    } catch (InvalidParameterException e1) {
    }
    return info;
  }
  
  
  /**
   * @return deep copy of this object.
   */
  public AttributeDBColumnInfo deepCopy(){
    // Because it round-trips through asDataObject and fromDataObject, the foreign key gets new
    // name vectors, and an empty name vector comes back as null since asDataObject stores it as
    // null.
    return fromDataObject(this.asDataObject());    
  }
  
  /**
   * Returns AttributePersistenceInfo corresponding SDO type.
   */
  public SDOType getSDOType(){
    return s_type;
  }
  
  
  /**
   * Covert object into XML string representation.
   * @param identLevel - XML ident level.
   */
  public String toXML(int identLevel){
    StringBuffer buff = new StringBuffer();
    
    //open tag
    Utils.identLine(identLevel, buff);
    // The opening tag ends with a line break after its attributes, any foreign key follows at the
    // same indent level, and the closing tag is appended with no indent or line end.
    buff.append("<").append(XMLParser.ELEMENT_TAG);
    
    //attributes
    if (m_columnName != null){
      buff.append(" column_name=\"");
      buff.append(m_columnName).append("\"");  
    }
    if (m_sqlType != null){
      buff.append(" sql_type=\"");
      buff.append(m_sqlType).append("\"");
    }
    if (m_docTypeColumnName != null){
      buff.append(" doc_type_column_name=\"");
      buff.append(m_docTypeColumnName).append("\"");
    }
    if (m_docType != null){
      buff.append(" doc_type=\"");
      buff.append(m_docType).append("\"");
    }
    
    buff.append(">\r\n");
    //foreign key elements
    if (m_foreignKey != null){
      buff.append(m_foreignKey.toXML(identLevel));
    }
    
    //close tag
    buff.append("</").append(XMLParser.ELEMENT_TAG).append(">");
    
    return buff.toString();
  }
  
 
  
// =============== Private methods =========================
  
  private void initType(){
    // s_type is assigned before attributes are added, so a throwing addAttribute leaves a partly
    // declared type in place; new ForeignKey() makes sure ForeignKey's static types exist before
    // its SDO type is read.
    s_type = new SDOType("AttributePersistenceInfo");
    try{
      s_type.addAttribute(ATTR_COL_NAME, SDOType.STRING);
      s_type.addAttribute(ATTR_DOC_TYPE_COL_NAME, SDOType.STRING);
      s_type.addAttribute(ATTR_DOC_TYPE, SDOType.STRING);
      s_type.addAttribute(ATTR_FOREIGN_KEY, new ForeignKey().getSDOType());
      s_type.addAttribute(ATTR_SQL_TYPE, SDOType.STRING);
    }catch (Exception e){  }
  }
 
  // =============================================
  // Nested classes
  // =============================================

  
  public static class XMLParser extends AbstractXMLParser{
    
    
    public static final String ELEMENT_TAG = "attribute_persistence_info";
    
    public AttributeDBColumnInfo m_info;
    
    
    public XMLParser(){
      m_info = new AttributeDBColumnInfo();
    }
    
    
    public int startElement(Attributes attributes) throws SAXException {
      
      // SAX returns null for an absent attribute, so omitted attributes leave the matching fields
      // null.
      m_info.m_columnName = attributes.getValue("column_name");
      m_info.m_sqlType = attributes.getValue("sql_type");
      m_info.m_docTypeColumnName = attributes.getValue("doc_type_column_name");
      m_info.m_docType = attributes.getValue("doc_type");
      return IXMLParser.CONTINUE_REQUEST;
    }

    protected IXMLParser createSubParser(String elemName, Attributes attributes) {
      
      // Only a foreign_key child, matched ignoring case, gets a sub-parser; any other child name
      // yields null.
      if (elemName.equalsIgnoreCase(ForeignKey.XMLParser.ELEMENT_TAG)){
        return new ForeignKey.XMLParser();
      }
      return null;
    }

    protected String getEndElement() {
      return ELEMENT_TAG;
    }
    
    protected void handleEndChild(){
      // Takes the key built by a ForeignKey sub-parser; other sub-parser types are ignored.
      if (m_subParser instanceof ForeignKey.XMLParser){
        m_info.m_foreignKey = ((ForeignKey.XMLParser)m_subParser).m_key;
      }
      
    }
    
  }
  

}

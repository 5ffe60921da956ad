/*
 * Describes a foreign key relation: the referenced table, the primary and foreign key column names
 * as two ordered string lists, and the name of the attribute holding the related objects. It
 * converts to and from an openadaptor DataObject whose name lists become arrays of small
 * one-attribute objects. It also writes itself as a foreign_key XML element with pk_col_name and
 * fk_col_name children, and the nested XMLParser rebuilds it by collecting those children's text.
 * Both SDO types are static and built by the first constructor call that finds them null.
 * generateRefAttrName derives an unused attribute name from the table name, checked against a
 * collection of entity attributes.
 */
package com.quarevan.shared.domain.configuration.elements.persistence;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds foreign keys information.
 * Firstly it requires reference to the corresponding
 * related objects ID set.
 * Secondly the collection of corresponding primary and foreign
 * constraint attribute names.
 *
 */
public class ForeignKey implements Serializable{

  public String m_refTableName; //refrence entity tabel name
  public Vector<String> m_foreignColNames; //foreign key names
  public Vector<String> m_pkColNames; //primary key names
  public String m_refAttrName;  //reference related objects set variable name
  
  //dat obj attribite names
  private static final String ATTR_REF_TABLE = "RT";
  /**
   * Short keys used as attribute names in the two SDO types declared by init; KN is the only
   * attribute of each name object.
   */
  private static final String ATTR_REF_ATTR = "RA";
  private static final String ATTR_FOREIGN_KEY_NAMES = "FKN";
  private static final String ATTR_PK_KEY_NAMES = "PKN";
  private static final String ATTR_KEY_NAME = "KN";
  
  /**
   * Built together in init; s_keyNamesType is the element type of both name arrays in s_type.
   */
  private transient static SDOType s_type;
  private transient static SDOType s_keyNamesType;
  
  public ForeignKey(){
    if (s_type == null){
      init();
    }
  }
  
  
  public SDOType getSDOType(){
    return s_type;
  }
 
  
  public ForeignKey deepCopy(){
    // Copies field references only, so the copy and this object share the same two name vectors,
    // and a change to one list shows in both.
    ForeignKey fk = new ForeignKey();
    
    fk.m_foreignColNames = this.m_foreignColNames;
    fk.m_pkColNames = this.m_pkColNames;
    fk.m_refAttrName = this.m_refAttrName;
    fk.m_refTableName = this.m_refTableName;
    
    return fk;
  }
  
  
  /**
   * Any exception while filling the object is rethrown unchecked, so failures reach the caller.
   */
  public DataObject asDataObject(){
    DataObject dObj = new SimpleDataObject(s_type);

    try{
      dObj.setAttributeValue(ATTR_REF_TABLE, m_refTableName);
      dObj.setAttributeValue(ATTR_REF_ATTR, m_refAttrName);
      
      //primary key names objects
      if (m_pkColNames == null || m_pkColNames.size() == 0){
        // A null or empty list is stored as null rather than as an empty array.
        dObj.setAttributeValue(ATTR_PK_KEY_NAMES, null);
      }else{
        // Each name becomes its own ForeignKeyName object in list order; for example, [ID, CODE]
        // gives two objects with KN set to ID and CODE.
        DataObject[] pkKeyObjs = new DataObject[m_pkColNames.size()];
        for (int i=0; i<m_pkColNames.size(); i++){
          String colName = m_pkColNames.get(i);
          pkKeyObjs[i] = new SimpleDataObject(s_keyNamesType);
          pkKeyObjs[i].setAttributeValue(ATTR_KEY_NAME, colName); 
        }
        dObj.setAttributeValue(ATTR_PK_KEY_NAMES, pkKeyObjs);
      }
      
      //constraint key names objects
      if (m_foreignColNames == null || m_foreignColNames.size() == 0){
        dObj.setAttributeValue(ATTR_FOREIGN_KEY_NAMES, null);
      }else{
        DataObject[] fKeyObjs = new DataObject[m_foreignColNames.size()];
        for (int i=0; i<m_foreignColNames.size(); i++){
          String colName = m_foreignColNames.get(i);
          fKeyObjs[i] = new SimpleDataObject(s_keyNamesType);
          fKeyObjs[i].setAttributeValue(ATTR_KEY_NAME, colName); 
        }
        dObj.setAttributeValue(ATTR_FOREIGN_KEY_NAMES, fKeyObjs);
      }
    }catch (Exception e){
      throw new RuntimeException(e);
    }
    
    return dObj;
  }
  
  
  /**
   * Everything runs in one try block with an empty catch, so an InvalidParameterException stops
   * the remaining reads and leaves later fields at their previous values.
   */
  public void initialiseFromDataObject(DataObject dData){
    try {
      m_refTableName = (String)dData.getAttributeValue(ATTR_REF_TABLE);
      m_refAttrName = (String)dData.getAttributeValue(ATTR_REF_ATTR);
      
      //flat primary key names
      DataObject[] pkObjs = (DataObject[])dData.getAttributeValue(ATTR_PK_KEY_NAMES);
      // A null or empty array leaves the field as it was; null names are dropped, so elements ID,
      // null, CODE give the vector [ID, CODE].
      if (pkObjs != null && pkObjs.length > 0){
        Vector colNames = new Vector(pkObjs.length);
        for (int i=0; i<pkObjs.length; i++){
          String colName = (String)pkObjs[i].getAttributeValue(ATTR_KEY_NAME);
          if (colName != null){
            colNames.add(colName);
          }
        }
        m_pkColNames = colNames;
      }

      //foreign key names
      DataObject[] foreignObjs = (DataObject[])dData.getAttributeValue(ATTR_FOREIGN_KEY_NAMES);
      if (foreignObjs != null && foreignObjs.length > 0){
        Vector colNames = new Vector(foreignObjs.length);
        for (int i=0; i<foreignObjs.length; i++){
          String colName = (String)foreignObjs[i].getAttributeValue(ATTR_KEY_NAME);
          if (colName != null){
            colNames.add(colName);
          }
        }
        m_foreignColNames = colNames;
      }
    } catch (InvalidParameterException e) {
    }
  }
  
  
  
  /**
   * Covert object into XML string representation.
   * @param identLevel - XML ident level.
   */
  public String toXML(int identLevel){
    StringBuffer buff = new StringBuffer();
    
    //open tag
    Utils.identLine(identLevel, buff);
    buff.append("<").append(XMLParser.ELEMENT_TAG);
    
    //attributes
    if (m_refTableName != null){
      buff.append(" ref_table_name=\"");
      // Attribute values and name texts pass through ParserUtils.toXMLString before being written.
      buff.append(ParserUtils.toXMLString(m_refTableName)).append("\"");  
    }
    if (m_refAttrName != null){
      buff.append(" ref_attr_name=\"");
      buff.append(ParserUtils.toXMLString(m_refAttrName)).append("\"");
    }
    buff.append(">");
    
    //write primary key names
    if (m_pkColNames != null){
      // Primary key names are written first, each as its own element two indent levels deeper and
      // followed by a line break, then the foreign key names in the same form.
      for (Iterator iter = m_pkColNames.iterator(); iter.hasNext();) {
        String col = (String) iter.next();
        
        Utils.identLine(identLevel + 2, buff);
        buff.append("<pk_col_name>");
        buff.append(ParserUtils.toXMLString(col)).append("</pk_col_name");
        buff.append("> \r\n");
      }
    }
    //write foreign key names
    if (m_foreignColNames != null){
      for (Iterator iter = m_foreignColNames.iterator(); iter.hasNext();) {
        String col = (String) iter.next();
        
        Utils.identLine(identLevel + 2, buff);
        buff.append("<fk_col_name>");
        buff.append(ParserUtils.toXMLString(col)).append("</fk_col_name");
        buff.append("> \r\n");
      }
    }
    
    //close tag
    Utils.identLine(identLevel, buff);
    buff.append("</").append(XMLParser.ELEMENT_TAG).append(">");
    
    return buff.toString();
  }
  
  
  
  //generates reference attribute name based on specified foreign key and 
  //collection of entity attributes mentioned attribute name have to be checked on 
  //matching with already existing attributes in the collection, in other case 
  //the name could be entirely wrong
  public static void generateRefAttrName(ForeignKey fk, Collection refAttrs){
    
    // Starts from the referenced table name and appends "1" until no attribute in refAttrs has
    // that name: with table ORDERS and existing attributes ORDERS and ORDERS1, the loop tries
    // ORDERS1, then ORDERS11, which is stored.
    String attrName = fk.m_refTableName;
    
    //check whether specified collection does not have already attribue with mentioned name
    while (hasReferenceAttrName(attrName, refAttrs)){
      attrName = new StringBuilder(attrName).append("1").toString();
    }
    
    fk.m_refAttrName = attrName;
  }
  
 
  
//  =============== Pivate methods =========================
  
  //checks whether attribute with specified name 
  //is referenced from specified collection of 
  //EntityAttribiute instances
  private static boolean hasReferenceAttrName(String attrName, Collection refAttrs){
    // Each element of refAttrs is cast to EntityAttribute, so the collection must hold only those,
    // and a match needs exact, case-sensitive name equality.
    for (Iterator iter = refAttrs.iterator(); iter.hasNext();) {
      EntityAttribute attr = (EntityAttribute) iter.next();
      if (attr.getName().equals(attrName)){
        return true;
      }
    }
    
    return false;
  }
  
  
  /**
   * The name type is declared first because both name arrays of s_type use it as their element
   * type.
   */
  private void init(){
    s_type = new SDOType("ForeignKey");
    s_keyNamesType = new SDOType("ForeignKeyName");
    try{
      s_keyNamesType.addAttribute(ATTR_KEY_NAME, SDOType.STRING);
      
      s_type.addAttribute(ATTR_REF_TABLE, SDOType.STRING);
      s_type.addAttribute(ATTR_REF_ATTR, SDOType.STRING);
      s_type.addAttribute(ATTR_FOREIGN_KEY_NAMES, s_keyNamesType);
      s_type.addAttribute(ATTR_PK_KEY_NAMES, s_keyNamesType);
    }catch (Exception e){ }
  }
  

  //=============================================
  // Nested classes
  //=============================================
  
  
public static class XMLParser extends AbstractXMLParser{
    
    public static final String ELEMENT_TAG = "foreign_key";
    
    public ForeignKey m_key;
    
    
    private transient Vector m_pkColNames;
    private transient Vector m_fkColNames;
    
    
    /**
     * Each start of a foreign_key element creates a fresh ForeignKey; absent attributes leave the
     * two reference fields null.
     */
    public int startElement(Attributes attributes) throws SAXException {
      m_key = new ForeignKey();
      m_key.m_refTableName = attributes.getValue("ref_table_name");
      m_key.m_refAttrName = attributes.getValue("ref_attr_name");
      
      return IXMLParser.CONTINUE_REQUEST;
    }

    
    protected String getEndElement() {
      return ELEMENT_TAG;
    }
    
    /**
     * Adds the buffered text of each pk_col_name or fk_col_name element, matched ignoring case, to
     * its own list in document order, creating that list on its first entry.
     */
    protected void handleCharBuffer(String qName){
      if (qName.equalsIgnoreCase("pk_col_name")){
        if (m_pkColNames == null){
          m_pkColNames = new Vector();
        }
        m_pkColNames.add(m_charBuffer.toString());
      }else if (qName.equalsIgnoreCase("fk_col_name")){
        if (m_fkColNames == null){
          m_fkColNames = new Vector();
        }
        
        m_fkColNames.add(m_charBuffer.toString());
      }
    }
    
    /**
     * Hands the collected lists to the key; a list stays null when no element of that kind
     * appeared.
     */
    protected void handleEndElement(){
      m_key.m_pkColNames = m_pkColNames;
      m_key.m_foreignColNames = m_fkColNames;
    }
    
    /**
     * Text is buffered only for the two column-name elements.
     */
    protected boolean supportsCharBuffer(String qName){
      if (qName.equalsIgnoreCase("pk_col_name") ||
          qName.equalsIgnoreCase("fk_col_name")){
        return true;
      }
      return false;
    }
    
    
    
  }
  
  
}

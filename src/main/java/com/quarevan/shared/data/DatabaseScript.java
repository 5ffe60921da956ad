/*
 * Holds a list of SQL statements tagged with a database code, and converts it to and from an
 * openadaptor DataObject and to XML. Every constructor calls initType, which rebuilds the two
 * static schemas shared by all instances. The nested XMLParser builds a script from XML: it starts
 * with an empty statement Vector, reads the database attribute when the element starts, and
 * appends the text of each SQL_STATEMENT element.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DatabaseScript implements IServiceParameter
{
  /**
   * Database codes; DATABASE_ALL is also used when a data object carries no code.
   */
  public static final int DATABASE_ALL        = 0;
  public static final int DATABASE_DERBY      = 1;
  public static final int DATABASE_MYSQL      = 2;
  public static final int DATABASE_SQL_SERVER = 3;
  public static final int DATABASE_ORACLE     = 4;

  private int m_database;
  /**
   * Holds the statements as Strings, in order.
   */
  private Vector m_sqlStatements;

  private static final String ATTR_DATABASE = "DB";
  private static final String ATTR_STATEMENTS = "SQL";
  private static final String ATTR_STATEMENT = "STMT";

  /**
   * Shared by all instances and replaced whenever any instance is constructed.
   */
  private static SDOType s_type;
  private static SDOType s_stmtType;

/////////////////////////////////////////////////////////////////////
  public DatabaseScript()
  {
    initType();
  }

/////////////////////////////////////////////////////////////////////
  public DatabaseScript(int database)
  {
    m_database = database;
    initType();
  }

/////////////////////////////////////////////////////////////////////
  public DatabaseScript(int database, Vector sqlStatements)
  {
    m_database = database;
    m_sqlStatements = sqlStatements;
    initType();
  }

/////////////////////////////////////////////////////////////////////
  public int getDatabase()
  {
    return m_database;
  }

/////////////////////////////////////////////////////////////////////
  public Vector getSQLStatements()
  {
    // Returns the live Vector, not a copy.
    return m_sqlStatements;
  }

/////////////////////////////////////////////////////////////////////
  public void setSQLStatements(Vector stmts)
  {
    m_sqlStatements = stmts;
  }

/////////////////////////////////////////////////////////////////////
  public DataObject asDataObject()
  {
    DataObject dob = new SimpleDataObject(s_type);
    try {
      dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
      dob.setAttributeValue(ATTR_DATABASE, (Object)new Integer(m_database));
      if (m_sqlStatements != null)
      {
        int sz = m_sqlStatements.size();
        DataObject[] sdobs = new DataObject[sz];
        for (int i = 0; i < sz; i++)
        {
          // Every element must be a String, or the cast throws an exception that this method does
          // not catch.
          String stmt = (String)m_sqlStatements.get(i);
          sdobs[i] = new SimpleDataObject(s_stmtType);
          sdobs[i].setAttributeValue(ATTR_STATEMENT, (Object)stmt);
        }
        dob.setAttributeValue(ATTR_STATEMENTS, (Object)sdobs);
      }
      else
        dob.setAttributeValue(ATTR_STATEMENTS, null);
    }
    catch (InvalidParameterException e) {
    }
    return dob;
  }

/////////////////////////////////////////////////////////////////////
  public void initialiseFromDataObject(DataObject dob) 
    throws DataObjectException
  {
    try{
      Integer db = (Integer)dob.getAttributeValue(ATTR_DATABASE);
      // A missing code falls back to DATABASE_ALL.
      m_database = (db == null ? DATABASE_ALL : db.intValue());
    }
    catch (InvalidParameterException ipe)
    {
      m_database = DATABASE_ALL;
    }
    try
    {
      DataObject[] sdobs = (DataObject[])dob.getAttributeValue(ATTR_STATEMENTS);
      // An empty statement array is read back as null, not as an empty Vector.
      if ((sdobs == null) || (sdobs.length == 0))
      {
        m_sqlStatements = null;
      }
      else
      {
        m_sqlStatements = new Vector(sdobs.length);
        for (int i = 0; i < sdobs.length; i++)
        {
          String stmt = (String)sdobs[i].getAttributeValue(ATTR_STATEMENT);
          // Null statements are kept, so positions match the source array.
          m_sqlStatements.add(stmt);
        }
      }
    }
    catch (InvalidParameterException ipe)
    {
      m_sqlStatements = null;
    }
  }

  /**
   * Example: database 2 with the statement "a<b" gives the opening tag with database="2", one
   * SQL_STATEMENT line holding the text escaped by ParserUtils.toXMLString, and then the closing
   * tag with no trailing line break.
   */
  public String toXML(int ident)
  {
    StringBuffer buffer = new StringBuffer();
    Utils.identLine(ident, buffer);
    buffer.append("<");
    buffer.append(XMLParser.ELEMENT_TAG);
    buffer.append(" database=\"");
    buffer.append(m_database);
    buffer.append("\"");
    buffer.append("> \r\n");
    if (m_sqlStatements != null)
    {
      for (Iterator iter = m_sqlStatements.iterator(); iter.hasNext();)
      {
        String sql = (String)iter.next();
        buffer.append("<SQL_STATEMENT>");
        buffer.append(ParserUtils.toXMLString(sql));
        buffer.append("</SQL_STATEMENT> \r\n");
      }
    }
    buffer.append("</");
    buffer.append(XMLParser.ELEMENT_TAG);
    buffer.append(">");
    return buffer.toString();
  }

/////////////////////////////////////////////////////////////////////
  public DOType getSDOType()
  {
    return s_type;
  }

/////////////////////////////////////////////////////////////////////
  private void initType()
  {
    // Each call builds new schema objects and overwrites the shared ones.
    s_type = new SDOType("DatabaseScript");
    s_stmtType = new SDOType("DatabaseScript_Statement");
    try
    {
      s_stmtType.addAttribute(ATTR_STATEMENT, SDOType.STRING);
      s_type.addAttribute("IServParam_FQN", SDOType.STRING);
      s_type.addAttribute(ATTR_DATABASE, SDOType.INT32);
      s_type.addAttribute(ATTR_STATEMENTS, s_stmtType);
    }
    catch (Exception e) {
    }
  }

  public static class XMLParser extends AbstractXMLParser
  {
    public static final String ELEMENT_TAG = "database_script";
  
    /**
     * Public so the caller can collect the parsed script after parsing.
     */
    public DatabaseScript m_script = new DatabaseScript();
  
    public XMLParser()
    {
      // Starts with an empty Vector so that handleCharBuffer can append without a null check.
      m_script.m_sqlStatements = new Vector();
    }
  
    public int startElement(Attributes attrs)
      throws SAXException
    {
      String s = attrs.getValue("database");
      // Without the attribute the code stays 0 (DATABASE_ALL); a non-numeric value throws
      // NumberFormatException.
      if (s != null)
        m_script.m_database = Integer.parseInt(s);
  
      return IXMLParser.CONTINUE_REQUEST;
    }
  
    protected String getEndElement()
    {
      return ELEMENT_TAG;
    }

    protected void handleCharBuffer(String qName)
    {
      // The tag match ignores case, and each statement's text is taken from the collected
      // character buffer.
      if (qName.equalsIgnoreCase("SQL_STATEMENT"))
        m_script.m_sqlStatements.add(m_charBuffer.toString());
    }

    protected boolean supportsCharBuffer(String qName)
    {
      // Character data is collected only inside SQL_STATEMENT elements.
      return qName.equalsIgnoreCase("SQL_STATEMENT");
    }
  }
}

/*
 * Holds how an entity maps onto an external database table: a table name, a dbe string, ordered
 * primary-key column names, column definitions keyed by attribute name, and foreign keys. The
 * state can be turned into an openadaptor DataObject and read back from one, using SDOType schemas
 * that are built once and shared by every instance. It can also be written as XML, and the nested
 * XMLParser classes read the same element and attribute names back. While parsing, primary-key
 * names and column definitions are gathered in the parser and copied onto the new instance only
 * when the element ends, but foreign keys go straight onto it.
 */
package com.quarevan.shared.domain.configuration.elements.persistence;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ForeignPersistenceInfo
		implements
			Serializable
{
	public ForeignPersistenceInfo()
	{
		// The shared schema is built by the first instance. The lock on the class object stops two
		// threads that construct instances at the same time from both running init and replacing
		// each other's types.
		synchronized(ForeignPersistenceInfo.class) { if(s_type == null) init(); }
	}

	/**
	 * Builds a DataObject of s_type. A null or empty collection is stored as a null attribute, not
	 * as an empty array. If any set throws, the exception is swallowed and the object is returned
	 * with only the attributes set before the failure.
	 */
	public DataObject asDataObject()
	{
		DataObject dataObject = new SimpleDataObject(s_type);
		try
		{
			dataObject.setAttributeValue(ATTR_TABLE, m_tableName);
			dataObject.setAttributeValue(ATTR_DBE, m_dbeDef);

			if(m_pkAttrNames == null || m_pkAttrNames.size() == 0)
			{
				dataObject.setAttributeValue(ATTR_PK_COLDEFS, null);
			}
			else
			{
				// Each primary-key name is wrapped in its own single-attribute object, so the
				// schema stores an array of objects rather than an array of strings.
				DataObject[] d = new DataObject[m_pkAttrNames.size()];
				for (int i = 0; i < m_pkAttrNames.size(); i++)
				{
					String pkAttr = m_pkAttrNames.get(i);
					d[i] = new SimpleDataObject(s_pkColDefsType);

					d[i].setAttributeValue(ATTR_PK_COLNAME, pkAttr);
				}
				dataObject.setAttributeValue(ATTR_PK_COLDEFS, d);
			}

			if(m_columnDefs == null || m_columnDefs.size() == 0)
			{
				dataObject.setAttributeValue(ATTR_COLDEFS, null);
			}
			else
			{
				// The array is filled in Hashtable iteration order, so column order is not fixed.
				// The counter i tracks the slot because the map has no index.
				DataObject[] d = new DataObject[m_columnDefs.size()];
				int i = 0;
				for (Iterator iter = m_columnDefs.entrySet().iterator(); iter.hasNext();)
				{
					Map.Entry entry = (Map.Entry) iter.next();
					d[i] = new SimpleDataObject(s_colDefsType);

					d[i].setAttributeValue(ATTR_COLDEF_KEY, entry.getKey());

					ColumnDefinition cd = (ColumnDefinition) entry.getValue();
					d[i].setAttributeValue(ATTR_COLDEF_NAME, cd.m_columnName);
					d[i].setAttributeValue(ATTR_COLDEF_TYPE, new Integer(cd.m_columnType));
					d[i].setAttributeValue(ATTR_COLDEF_RO, new Boolean(cd.m_readOnly));
					d[i].setAttributeValue(ATTR_COLDEF_AI, new Boolean(cd.m_autoIncremented));

					i++;
				}
				dataObject.setAttributeValue(ATTR_COLDEFS, d);
			}
                 if (m_foreignKeys == null || m_foreignKeys.size() == 0)
                 {
                        dataObject.setAttributeValue(ATTR_FOREIGN_KEYS, null);
                 }
                 else{
                  int sz = m_foreignKeys.size();
                  DataObject[] d = new DataObject[sz];
                  for(int i = 0; i < sz; i++)
                  {
                   ForeignKey fk = m_foreignKeys.get(i);
                   // Each key builds its own nested DataObject, and that type was registered in
                   // init from a fresh ForeignKey's schema.
                   d[i] = fk.asDataObject();
                  }
                  dataObject.setAttributeValue(ATTR_FOREIGN_KEYS, d);
                 }
                }
		catch(Exception e)
		{
		}
		return dataObject;
	}

	/**
	 * Reverses asDataObject. An absent or empty primary-key or column array leaves the current
	 * field unchanged instead of clearing it. An InvalidParameterException in the first block
	 * skips every later read in that block, m_dbeDef included, but the foreign-key block runs
	 * independently.
	 */
	public void initialiseFromDataObject(DataObject dataObject)
	{
		try
		{
			m_tableName = (String) dataObject.getAttributeValue(ATTR_TABLE);

			DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_PK_COLDEFS);
			if(d != null && d.length > 0)
			{
				Vector v = new Vector(d.length);
				for(int i = 0; i < d.length; i++)
				{
					String colName = (String) d[i].getAttributeValue(ATTR_PK_COLNAME);

					// Null names are dropped, so the list can be shorter than the array. For
					// example, 3 entries with one null name give 2 names.
					if(colName != null) v.add(colName);
				}

				m_pkAttrNames = v;
			}

			d = (DataObject[]) dataObject.getAttributeValue(ATTR_COLDEFS);

			if(d != null && d.length > 0)
			{
				m_columnDefs = new Hashtable();
				for(int i = 0; i < d.length; i++)
				{
					String key = (String) d[i].getAttributeValue(ATTR_COLDEF_KEY);
					String colName = (String) d[i].getAttributeValue(ATTR_COLDEF_NAME);
					Integer colType = (Integer) d[i].getAttributeValue(ATTR_COLDEF_TYPE);

					boolean ro = false;
					boolean ai = false;

					// The read-only and auto-increment flags are read in their own try blocks, so
					// a missing or mistyped flag falls back to false without losing the row.
					try
					{
						Boolean readOnly = (Boolean) d[i].getAttributeValue(ATTR_COLDEF_RO);
						ro = readOnly == null ? false : readOnly.booleanValue();
					}
					catch(Exception e)
					{
					}

					try
					{
						Boolean auto = (Boolean) d[i].getAttributeValue(ATTR_COLDEF_AI);
						ai = auto == null ? false : auto.booleanValue();
					}
					catch(Exception e)
					{
					}

					// A row without key, name or type is skipped. Of 3 rows where one has a null
					// key, only 2 go into the map.
					if(key == null || colName == null || colType == null) continue;

					m_columnDefs.put(key,
							new ColumnDefinition(colName, colType.intValue(), ro, ai));
				}
			}
			m_dbeDef = (String) dataObject.getAttributeValue(ATTR_DBE);
		}
		catch(InvalidParameterException e)
		{
		}

	        try
	        {
               DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_FOREIGN_KEYS);
               // Unlike the other collections, an absent foreign-key array resets the field to
               // null.
               if(d == null || d.length == 0)
               {
                      m_foreignKeys = null;
               }
               else{
                   m_foreignKeys = new Vector(d.length);
                   for(int i = 0; i < d.length; i++)
                   {
                    ForeignKey fk = new ForeignKey();
                    fk.initialiseFromDataObject(d[i]);
                    m_foreignKeys.add(fk);
                   }
                  }
	        }
	        catch(Exception e)
	        {
	        }
	}

	/**
	 * Writes the element with pk_attr_name, column_definition and foreign key children.
	 */
	public String toXML(int ident)
	{
		// The open tag carries table_name and dbe only when they are set. Child elements follow at
		// ident + 2, each followed by CRLF.
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(ident, buffer);
		buffer.append("<").append(XMLParser.ELEMENT_TAG);

		if(m_tableName != null)
			buffer.append(" table_name=\"").append(ParserUtils.toXMLString(m_tableName)).append("\"");
		if(m_dbeDef != null) buffer.append(" dbe=\"").append(ParserUtils.toXMLString(m_dbeDef)).append("\"");
		buffer.append(">");

		if(m_pkAttrNames != null)
		{
			for(Iterator iter = m_pkAttrNames.iterator(); iter.hasNext();)
			{
				String attrName = (String) iter.next();
				Utils.identLine(ident + 2, buffer);
				buffer.append("<pk_attr_name>").append(ParserUtils.toXMLString(attrName)).append("</pk_attr_name> \r\n");
			}
		}
		if(m_columnDefs != null)
		{
			for(Iterator iter = m_columnDefs.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iter.next();
				String attrName = (String) entry.getKey();
				ColumnDefinition cd = (ColumnDefinition) entry.getValue();

				buffer.append(cd.toXML(ident + 2, attrName)).append("\r\n");
			}
		}
		if(m_foreignKeys != null)
		{
		        for(Iterator iter = m_foreignKeys.iterator(); iter.hasNext();)
                {
                        ForeignKey fk = (ForeignKey) iter.next();
                        buffer.append(fk.toXML(ident + 2)).append("\r\n");
                }
		}
		Utils.identLine(ident, buffer);
		buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");

		return buffer.toString();
	}

	public SDOType getSDOType()
	{
		return s_type;
	}

	/**
	 * Builds the nested types before s_type because s_type's attributes refer to them. Any failure
	 * is swallowed, which can leave the schema partly built.
	 */
	private void init()
	{
		s_type = new SDOType("ForeignPersistenceInfo");
		s_pkColDefsType = new SDOType("EntityDefinitionPKColDefs");
		s_colDefsType = new SDOType("EntityDefinitionForeignColDefs");

		try
		{
			s_pkColDefsType.addAttribute(ATTR_PK_COLNAME, SDOType.STRING);

			s_colDefsType.addAttribute(ATTR_COLDEF_KEY, SDOType.STRING);
			s_colDefsType.addAttribute(ATTR_COLDEF_NAME, SDOType.STRING);
			s_colDefsType.addAttribute(ATTR_COLDEF_TYPE, SDOType.INT32);
			s_colDefsType.addAttribute(ATTR_COLDEF_RO, SDOType.BOOLEAN);
			s_colDefsType.addAttribute(ATTR_COLDEF_AI, SDOType.BOOLEAN);

			s_type.addAttribute(ATTR_PK_COLDEFS, s_pkColDefsType);
			s_type.addAttribute(ATTR_TABLE, SDOType.STRING);
			s_type.addAttribute(ATTR_DBE, SDOType.STRING);
			s_type.addAttribute(ATTR_COLDEFS, s_colDefsType);
			// A throwaway ForeignKey is built only to get its schema.
			s_type.addAttribute(ATTR_FOREIGN_KEYS, new ForeignKey().getSDOType());
		}
		catch(Exception e)
		{
		}
	}

	public String m_tableName;
	public String m_dbeDef;
	/**
	 * Primary-key column names in the order they were added or parsed.
	 */
	public Vector<String> m_pkAttrNames;
	/**
	 * Maps an attribute name to a ColumnDefinition.
	 */
	public Hashtable m_columnDefs;
        public Vector<ForeignKey> m_foreignKeys;

	//----------------------------------------------------------------------
	//         Serialization constants
	//----------------------------------------------------------------------
	private static final String ATTR_PK_COLDEFS = "PKCols";
	private static final String ATTR_PK_COLNAME = "PKColName";

	private static final String ATTR_TABLE = "FTable";
	private static final String ATTR_DBE = "FDBE";

	private static final String ATTR_COLDEFS = "FCDefs";
	private static final String ATTR_COLDEF_KEY = "FCDKey";
	private static final String ATTR_COLDEF_NAME = "FCDName";
	private static final String ATTR_COLDEF_TYPE = "FCDType";
	private static final String ATTR_COLDEF_RO = "FCDRO";
	private static final String ATTR_COLDEF_AI = "FCDAI";
        private static final String ATTR_FOREIGN_KEYS = "FKEYS";

	/**
	 * Static, so the schema is shared by all instances and never written with them.
	 */
	private static transient SDOType s_type;
	private static transient SDOType s_pkColDefsType;
	private static transient SDOType s_colDefsType;

	/**
	 * One column mapping. Its key, the attribute name, lives in the enclosing map, not in the
	 * definition itself.
	 */
	public static class ColumnDefinition
			implements
				Serializable
	{
		public ColumnDefinition(String columnName, int columnType, boolean readOnly,
				boolean autoIncremented)
		{
			m_columnName = columnName;
			m_columnType = columnType;
			// An auto-incremented column is always read-only. For example, (readOnly=false,
			// autoIncremented=true) stores m_readOnly=true.
			m_readOnly = readOnly || autoIncremented;
			m_autoIncremented = autoIncremented;
		}

		ColumnDefinition()
		{
		}

		/**
		 * Writes a self-closing element. The flags are written only when true, and column_type is
		 * always written, as 0 if unset.
		 */
		public String toXML(int ident, String attrName)
		{
			StringBuffer buffer = new StringBuffer();

			Utils.identLine(ident, buffer);

			buffer.append("<").append(XMLParser.ELEMENT_TAG);

			if(attrName != null) buffer.append(" attrName_name=\"").append(ParserUtils.toXMLString(attrName)).append("\"");
			if(m_columnName != null)
				buffer.append(" column_name=\"").append(ParserUtils.toXMLString(m_columnName)).append("\"");
			buffer.append(" column_type=\"").append(m_columnType).append("\"");
			if(m_readOnly) buffer.append(" read_only=\"true\"");
			if(m_autoIncremented) buffer.append(" auto_incr=\"true\"");
			buffer.append("/>");
			return buffer.toString();
		}

		public String m_columnName;
		public int m_columnType;
		public boolean m_readOnly;
		public boolean m_autoIncremented;

		public static class XMLParser
				extends
					AbstractXMLParser
		{
			/**
			 * Reads everything from the opening tag and returns FINISH_REQUEST, since the element
			 * has no children. The fields are set directly instead of through the constructor, so
			 * read_only is taken as written and is not derived from auto_incr.
			 */
			public int startElement(Attributes attrs) throws SAXException
			{
				m_cd.m_columnName = attrs.getValue("column_name");
				m_attrName = attrs.getValue("attrName_name");
				String s = attrs.getValue("column_type");
				if(s != null)
				{
					// Integer.parseInt throws NumberFormatException on a non-numeric column_type.
					// A missing value leaves the type at 0.
					m_cd.m_columnType = Integer.parseInt(s);
				}
				s = attrs.getValue("read_only");
				if(s != null && s.equalsIgnoreCase("true"))
				{
					m_cd.m_readOnly = true;
				}
				s = attrs.getValue("auto_incr");
				if(s != null && s.equalsIgnoreCase("true"))
				{
					m_cd.m_autoIncremented = true;
				}

				return IXMLParser.FINISH_REQUEST;
			}

			protected String getEndElement()
			{
				return ELEMENT_TAG;
			}

			public static final String ELEMENT_TAG = "column_definition";
			public ColumnDefinition m_cd = new ColumnDefinition();
			public String m_attrName;
		}
	}

	public static class XMLParser
			extends
				AbstractXMLParser
	{
		public int startElement(Attributes attrs) throws SAXException
		{
			// Creates the target instance. handleEndChild and handleEndElement write into m_info,
			// so they depend on this having run first.
			m_info = new ForeignPersistenceInfo();
			m_info.m_tableName = attrs.getValue("table_name");
			m_info.m_dbeDef = attrs.getValue("dbe");

			return IXMLParser.CONTINUE_REQUEST;
		}

		protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			// Child names are matched ignoring case, and a child with any other name gets no
			// sub-parser.
			if(qName.equalsIgnoreCase(ColumnDefinition.XMLParser.ELEMENT_TAG))
				return new ColumnDefinition.XMLParser();
		        if(qName.equalsIgnoreCase("foreign_key"))
		                return new ForeignKey.XMLParser();
			return null;
		}

		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}

		/**
		 * Collects the text of each pk_attr_name child in document order. This only happens for
		 * names that supportsCharBuffer accepts.
		 */
		protected void handleCharBuffer(String qName)
		{
			if(qName.equalsIgnoreCase("pk_attr_name"))
			{
				if(m_pkAttrNames == null) m_pkAttrNames = new Vector();
				m_pkAttrNames.add(m_charBuffer.toString());
			}
		}

		protected void handleEndChild()
		{
			if(m_subParser instanceof ColumnDefinition.XMLParser)
			{
				if(m_columnDefs == null) m_columnDefs = new Hashtable();
				ColumnDefinition cd = ((ColumnDefinition.XMLParser) m_subParser).m_cd;
				// The parsed attrName_name becomes the map key. A repeated name replaces the
				// earlier definition.
				m_columnDefs.put(((ColumnDefinition.XMLParser) m_subParser).m_attrName, cd);
			}
                 else if (m_subParser instanceof ForeignKey.XMLParser)
                 {
                        if(m_info.m_foreignKeys == null) m_info.m_foreignKeys = new Vector();
	                    ForeignKey fk = ((ForeignKey.XMLParser) m_subParser).m_key;
                        // Foreign keys are added straight to m_info, not to a parser field.
                        m_info.m_foreignKeys.add(fk);
                 }
		}

		protected void handleEndElement()
		{
			// Hands the collected lists to the instance at the end. A section that never appeared
			// stays null.
			m_info.m_pkAttrNames = m_pkAttrNames;
			m_info.m_columnDefs = m_columnDefs;
		}

		protected boolean supportsCharBuffer(String qName)
		{
			return qName.equalsIgnoreCase("pk_attr_name");
		}

		public ForeignPersistenceInfo m_info;
		/**
		 * Held here until handleEndElement copies it onto m_info.
		 */
		private transient Vector m_pkAttrNames;
		private transient Hashtable m_columnDefs;

		public static final String ELEMENT_TAG = "database_external";
	}
}

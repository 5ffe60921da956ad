/*
 * Holds one numbered table element of a report design (an optional query plus report expressions
 * keyed by name) and converts it in both directions between SDO data objects and XML. asDataObject
 * and initialiseFromDataObject handle the data-object form, and toXML and the nested XMLParser
 * handle the XML form. The two SDO types that describe the data-object layout are static and
 * shared by all instances; whichever constructor first finds them unset builds them. The parser
 * writes its container's private fields directly as each SAX child element finishes.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate.ReportExpression;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TableElementContainer implements IReportContainer
{
	/**
	 * Maps each expression key to its ReportExpression. It is null rather than empty when there
	 * are no expressions, and every reader here checks for null first.
	 */
	private Hashtable m_tagExpressions;	
	private Query m_query;
	private int m_nmb;
	private static SDOType s_type;
	private static SDOType s_exprType;
	
	private static final String ATTR_EXPR_KEY = "Key";
	private static final String ATTR_EXPR_TEXT = "Txt";
	private final static String ATTR_EXPR = "Expr";
	private final static String ATTR_QUERY = "Query";
	private final static String ATTR_NMB = "Nmb";

	public TableElementContainer()
	{
		if(s_type == null)
			initType();
	}
	
	public TableElementContainer(Query q, int nmb)
	{
		m_query = q;
		m_nmb = nmb;
		if(s_type == null)
			initType();
	}
	
	public Query getQuery()
	{
		return m_query;
	}
	
	public int getNumber()
	{
		return m_nmb;
	}
	
	public Hashtable getReportExpressions()
	{
		return m_tagExpressions;
	}
	
	public void setReportExpressions(Hashtable expressions)
	{
		m_tagExpressions = expressions;
	}

	/**
	 * A table element has no scriptlets, template owner, charts or name, so these interface
	 * methods return null.
	 */
	public Collection getScriptletInfos()
	{
		return null;
	}

	public String getTemplateOwner()
	{
		return null;
	}

	public Hashtable getCharts()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public SDOType getSDOType()
	{
		return s_type;
	}

	/**
	 * Sets Nmb, then Expr as one sub-object per map entry (holding Key and Txt), then Query as a
	 * one-element array. For example, nmb 3 with two expressions and no query gives Nmb 3, a
	 * two-element Expr array and a null Query. Hashtable iteration order is unspecified, so the
	 * order of the Expr array is not fixed. Any exception is printed, and the object is returned
	 * with whatever attributes were set up to that point.
	 */
	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(s_type);
		try{
		dob.setAttributeValue(ATTR_NMB, new Integer(m_nmb));
		if((m_tagExpressions == null) || (m_tagExpressions.size() == 0))
			dob.setAttributeValue(ATTR_EXPR, null);
		else
		{
			DataObject[] eDobs = new DataObject[m_tagExpressions.size()];
			int i=0;
			Iterator iter = m_tagExpressions.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry entry = (Map.Entry) iter.next();
					ReportExpression expr = (ReportExpression)entry.getValue();
					eDobs[i] = new SimpleDataObject(s_exprType);
					eDobs[i].setAttributeValue(ATTR_EXPR_KEY, entry.getKey());
					eDobs[i].setAttributeValue(ATTR_EXPR_TEXT, expr.m_exprText);
					++i;
				}
			dob.setAttributeValue(ATTR_EXPR, eDobs);	
		}
		//Nested
		if(m_query == null)
			dob.setAttributeValue(ATTR_QUERY, null);
		else
		{
			DataObject[] d = new DataObject[]{m_query.asDataObject()};
			dob.setAttributeValue(ATTR_QUERY, d);
		}
		}catch(Exception e){e.printStackTrace();}
		return dob;
	}

	/**
	 * Each of the three sections has its own try block, so a failure in one does not stop the
	 * others. If Nmb is missing or is not an Integer, the current number is kept. A key that
	 * appears twice in Expr overwrites its earlier entry.
	 */
	public void initialiseFromDataObject(DataObject dob)
	{
		try{
			DataObject[] eDobs = (DataObject[])dob.getAttributeValue(ATTR_EXPR);
			if((eDobs == null) || (eDobs.length == 0))
				m_tagExpressions = null;
			else
			{
				m_tagExpressions = new Hashtable();
				for(int i=0; i<eDobs.length; ++i)
				{
					String key = (String)eDobs[i].getAttributeValue(ATTR_EXPR_KEY);
					ReportExpression re = new ReportExpression();
					re.m_exprText = (String)eDobs[i].getAttributeValue(ATTR_EXPR_TEXT);
					m_tagExpressions.put(key, re);
				}
			}
		}
		catch(InvalidParameterException ipe){m_tagExpressions = null;}
		
		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_QUERY);
			if((d == null) || (d.length == 0))
				m_query = null;
			else
			{
				m_query = new Query();
				// Only the first element of the Query array is read, which matches the one-element
				// array that asDataObject writes.
				m_query.initialiseFromDataObject(d[0]);
			}
		}catch(Exception e){}
		
		try{
			m_nmb = ((Integer)dob.getAttributeValue(ATTR_NMB)).intValue();
		}catch(Exception e){};
	}

	/**
	 * The opening tag is written without indentation and ends with CRLF; for nmb 3 it is
	 * <table_element nmb="3" >. The query uses the given indent, and each expression is written at
	 * two more, under its map key.
	 */
	public String toXML(int ident, IXMLHelper helper)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(" ").append("nmb").append("=\"").append(m_nmb).append("\" >\r\n");
		if(m_query != null)
			buffer.append(m_query.toXML(ident,helper));
		if(m_tagExpressions != null)
		{
			Iterator iter = m_tagExpressions.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				ReportExpression expr = (ReportExpression)entry.getValue();
				buffer.append(expr.toXML(ident+2,(String)entry.getKey()));
			}
		}
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">\r\n");
		return buffer.toString();
	}
	
	/**
	 * Both static fields are assigned before any attributes are added. The Query attribute takes
	 * its type from a freshly built Query, and Expr uses the expression type. Any error while
	 * adding attributes is ignored.
	 */
	private void initType()
	{
		s_type = new SDOType("TableElementContainer");
		s_exprType = new SDOType("TableElementContainerExpressions");
		try{
			s_exprType.addAttribute(ATTR_EXPR_KEY, SDOType.STRING);
			s_exprType.addAttribute(ATTR_EXPR_TEXT, SDOType.STRING);
			s_type.addAttribute(ATTR_NMB, SDOType.INT32);
			s_type.addAttribute(ATTR_QUERY, (new Query()).getSDOType());
			s_type.addAttribute(ATTR_EXPR, s_exprType);
		}catch(Exception e){}
	}

	/**
	 * SAX parser for one table_element. It reads nmb from the start tag and hands
	 * report_expression and query_definition children (matched case-insensitively) to sub-parsers.
	 * It then stores each finished child's result in m_table.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		public static final String ELEMENT_TAG = "table_element";
		public TableElementContainer m_table = new TableElementContainer();
		
		public int startElement(Attributes attrs) throws SAXException
		{
			String s = attrs.getValue("nmb");
			// Integer.parseInt throws NumberFormatException for a non-numeric nmb. Without the
			// attribute, the number stays 0.
			if (s != null)
				m_table.m_nmb =  Integer.parseInt(s);
			return IXMLParser.CONTINUE_REQUEST;
		}
		
		protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			if (qName.equalsIgnoreCase("report_expression"))
				return new ReportExpression.XMLParser();
			else if(qName.equalsIgnoreCase("query_definition"))
				return new Query.XMLParser();
			else
				return null;
		}
		
		protected void handleEndChild()
		{
			if (m_subParser instanceof ReportExpression.XMLParser)
			{
				ReportExpression.XMLParser p = (ReportExpression.XMLParser) m_subParser;
				if (m_table.m_tagExpressions == null)
					m_table.m_tagExpressions = new Hashtable();
				// The map is created when the first expression arrives. A later expression with
				// the same field name replaces the earlier one.
				m_table.m_tagExpressions.put(p.m_fieldName, p.m_expr);
			}
			else if (m_subParser instanceof Query.XMLParser)
			{
				Query.XMLParser p = (Query.XMLParser) m_subParser;
				// A later query_definition replaces an earlier one.
				m_table.m_query = p.m_query;
			}
		}
	
		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}

	}
	
}

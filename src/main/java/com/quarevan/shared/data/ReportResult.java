/*
 * Holds the result of a report request: an optional binary resource and a server path. It converts
 * that result to and from an openadaptor DataObject and renders it as XML text. Every instance
 * shares one SDOType, which the first constructor call builds when it finds the type null;
 * asDataObject and initialiseFromDataObject both depend on that type. The resource travels as a
 * one-element DataObject array, and the class name is stored next to it under IServParam_FQN.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ParserUtils;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class ReportResult implements IServiceParameter
{
	private BinaryResource m_firstReport;
	private String m_serverPath;
	
	private static final String ATTR_FIRST_REPORT = "FR";
	private static final String ATTR_SERVER_PATH = "SP";

	/**
	 * Schema shared by all instances. It stays null until the first constructor runs init.
	 */
	private static SDOType s_type;

	public ReportResult()
	{
		if (s_type == null)
			init();
	}
	
	public ReportResult(BinaryResource first, String serverPath)
	{
		if (s_type == null)
			init();
		
		m_firstReport = first;
		m_serverPath = serverPath;
	}

	public BinaryResource getFirstReport()
	{
		return m_firstReport;
	}
	
	public void setFirstReport(BinaryResource report)
	{
		m_firstReport = report;
	}
	
	public String getServerPath()
	{
		return m_serverPath;
	}
	
	/**
	 * Writes the class name, then the resource (wrapped in a one-element array, or null), then the
	 * path. If an InvalidParameterException is thrown, it is caught, and any attribute after the
	 * failing one is left unset.
	 */
	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(s_type);
		
		try
		{
			dob.setAttributeValue("IServParam_FQN", 
				this.getClass().getName());
			if (m_firstReport == null)
			{
				dob.setAttributeValue(ATTR_FIRST_REPORT, null);
			}
			else
			{
				DataObject[] d = new DataObject[] {m_firstReport.asDataObject()};
				dob.setAttributeValue(ATTR_FIRST_REPORT, d);
			}
			dob.setAttributeValue(ATTR_SERVER_PATH, m_serverPath);
		}
		catch (InvalidParameterException e)
		{
		}
		
		return dob;
	}
	
	/**
	 * Reverses asDataObject. A null or empty array yields a null resource; otherwise only element
	 * 0 is loaded into a new BinaryResource. A bad attribute lookup is reported as a
	 * DataObjectException.
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		try
		{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_FIRST_REPORT);
			
			if (d == null || d.length == 0)
			{
				m_firstReport = null;
			}
			else
			{
				m_firstReport = new BinaryResource();
				m_firstReport.initialiseFromDataObject(d[0]);
			}
			
			m_serverPath = (String)dob.getAttributeValue(ATTR_SERVER_PATH);
		}
		catch (InvalidParameterException ipe)
		{
			throw new DataObjectException("Invalid data object format");
		}
	}
	
	public DOType getSDOType()
	{
		return s_type;
	}
	
	/**
	 * Leaves out each null field. The path is escaped by ParserUtils and written without
	 * indentation, so with ident 4 and only a path set, the result is an indented opening tag, an
	 * unindented path line and an indented closing tag.
	 */
	public String toXML(int ident)
	{
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<document_result> \r\n");
		if (m_firstReport != null)
		{
			buffer.append(m_firstReport.toXML(ident + 2));
			buffer.append("\r\n");
		}
		if (m_serverPath != null)
		{
			buffer.append("<document_path>");
			buffer.append(ParserUtils.toXMLString(m_serverPath));
			buffer.append("</document_path> \r\n");
		}
		Utils.identLine(ident, buffer);
		buffer.append("</document_result> \r\n");
		return buffer.toString();
	}

	private void init()
	{
		s_type = new SDOType("ReportResult");
		try
		{
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			// The FR attribute takes its type from a throwaway BinaryResource's SDOType.
			s_type.addAttribute(ATTR_FIRST_REPORT, 
					new BinaryResource().getSDOType());
			s_type.addAttribute(ATTR_SERVER_PATH, SDOType.STRING);
		}
		catch (Exception e)
		{
		}
	}
}

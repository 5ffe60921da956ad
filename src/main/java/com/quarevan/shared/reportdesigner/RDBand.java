/*
 * Holds a report band's name, height, print-on-separate-page flag and visibility, and converts it
 * to and from an openadaptor DataObject. The DataObject's SDOType is built once and shared by all
 * instances. Visibility is not part of the DataObject form, so fromDataObject always gives a
 * visible band.
 */
package com.quarevan.shared.reportdesigner;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class RDBand implements Serializable
{
	private String m_name;
	private int m_height;
	private boolean m_printOnSeparatePage;
	/**
	 * This flag is not written by asDataObject, so it is lost on a round trip through a
	 * DataObject.
	 */
	private boolean m_isVisible = true;

	//Some static metadata to support metadata parser
	private static SDOType m_type = null;

	private static final String ATTR_NAME = "Name";
	private static final String ATTR_HEIGHT = "Height";
	private static final String ATTR_SEP_PAGE = "SPage";

	public RDBand(String name, int height)
	{          
		this.m_height = height;        
		m_name = name;

		if(m_type == null)
			initType();
	}

	//to be used for fromDataObject only
	private RDBand()
	{
		// fromDataObject needs this constructor to build the shared SDOType before asDataObject or
		// getSDOType use it.
		if(m_type == null)
			initType();
	}

	public int getHeight()
	{
		return m_height;
	}

	public void setHeight(int h)
	{
		m_height = h;
	}

	public boolean getPrintOnSeparatePage()
	{
		return m_printOnSeparatePage;
	}

	public void setPrintOnSeparatePage(boolean v)
	{
		m_printOnSeparatePage = v;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;        
	}

	public boolean isVisible()
	{
		return m_isVisible;
	}

	public void setVisible(boolean v)
	{
		m_isVisible = v;
	}

	/**
	 * Unlike the DataObject round trip, this copy keeps the visibility flag.
	 */
	public RDBand deepCopy()
	{
		RDBand copy = new RDBand(m_name,m_height);
		copy.m_printOnSeparatePage = this.m_printOnSeparatePage;
		copy.m_isVisible = this.m_isVisible;
		return copy;
	}

	/**
	 * Writes the name, height and separate-page flag but not visibility; an
	 * InvalidParameterException leaves the remaining attributes unset.
	 */
	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(m_type);
		try {
			dob.setAttributeValue(ATTR_NAME,m_name);
			dob.setAttributeValue(ATTR_HEIGHT,new Integer(m_height));
			dob.setAttributeValue(ATTR_SEP_PAGE,new Boolean(m_printOnSeparatePage));
		} catch(InvalidParameterException e)
		{
		}
		return dob;
	}

	/**
	 * The name is required, and a null value or a failed lookup throws DataObjectException. A
	 * missing height falls back to 10 and a missing separate-page flag stays false, each with a
	 * message on standard error.
	 */
	public static RDBand fromDataObject(DataObject dob) throws DataObjectException
	{
		RDBand band = new RDBand();
		
		try {
			band.m_name = (String)dob.getAttributeValue(ATTR_NAME);
			if(band.m_name == null)
				throw new DataObjectException("Name of the report band is not defined");
		} catch(InvalidParameterException e)
		{
			throw new DataObjectException("Name of the report band is not defined in the data object");
		}

		try {
			Integer h = (Integer)dob.getAttributeValue(ATTR_HEIGHT);
			if(h == null)
			{
				System.err.println("Band height property is not defined. Using default");
				band.m_height = 10;
			}
			else
				band.m_height = h.intValue();
		} catch(InvalidParameterException e)
		{
			System.err.println("Band height property is not defined. Using default");
			band.m_height = 10;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SEP_PAGE);
			if(b == null)
				System.err.println("Band print on separate page property is not defined. Using default");
			else
				band.m_printOnSeparatePage = b.booleanValue();
		} catch(InvalidParameterException e)
		{
			System.err.println("Band print on separate page property is not defined. Using default");
		}

		return band;
	}

	public SDOType getSDOType()
	{
		return m_type;
	}

	/**
	 * Declares the three attributes asDataObject writes; any failure from addAttribute is ignored.
	 */
	private void initType()
	{
		m_type = new SDOType("RDBand");
		try {
			m_type.addAttribute(ATTR_NAME,SDOType.STRING);
			m_type.addAttribute(ATTR_HEIGHT,SDOType.INT32);
			m_type.addAttribute(ATTR_SEP_PAGE,SDOType.BOOLEAN);
		} catch (Exception e) {}
	}
}

/*
 * Holds the settings of one chart (kind, size, colours, titles, legend, per-axis data sources,
 * formats and gridlines, data labels, series and line options) and converts them three ways. It
 * writes them to an openadaptor DataObject, reads them back from one, and emits XML text that the
 * nested XMLParser classes read back through AbstractXMLParser. Every nested class follows the
 * same pattern: the first instance builds a static SDOType schema, asDataObject stores each nested
 * object as a one-element DataObject array, initialiseFromDataObject reads each attribute in its
 * own try block, and toXML writes an element that the matching XMLParser fills back in.
 * ChartInfo.XMLParser hands each child element to a nested parser and places the result on the x
 * or y axis, or among the subtitles, by tracking the x_axis_info and subtitles wrapper elements.
 * deepCopy reuses the DataObject round trip to clone a chart.
 */
package com.quarevan.shared.reportdesigner.chart;

import com.quarevan.shared.data.ChartData;
import com.quarevan.shared.reportdesigner.EvaluationTime;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Instances are mutable, and every getter returns the held object itself rather than a copy, so a
 * change made through a returned title, legend, grid or vector alters this chart directly.
 */
public class ChartInfo
    implements Serializable
{
	/**
	 * Codes for m_chartType, written as the numeric type attribute in XML and as the Type
	 * attribute in the data object. A new chart starts as TYPE_BAR.
	 */
	public static final int TYPE_PIE = 0;
	public static final int TYPE_BAR = 1;
	public static final int TYPE_LINE = 2;
	public static final int TYPE_AREA = 3;
			
	/**
	 * A chart built here starts with a legend and a title whose font size is 20, while every axis,
	 * grid, series and line setting is null. ChartInfo.XMLParser nulls the legend and title again
	 * so that XML without those elements leaves them absent.
	 */
	public ChartInfo()
	{
		// s_type is shared by all instances and is built only by the first construction.
		// asDataObject and getSDOType depend on it being set, which is why every constructor path
		// runs this check.
		if (s_type == null)
			initType();
		m_legendInfo = new ChartData.LegendInfo();
		m_title = new TitleInfo();
		// TitleInfo's own constructor creates no font, so the chart's default title gets one here
		// before its size is set.
		m_title.m_font = new ChartData.FontInfo();
		m_title.m_font.m_size = 20;
	}
	
	public int getId()
	{
		return m_id;
	}
	public void setId(int id)
	{
		m_id = id;
	}
	public int getChartType()
	{
		return m_chartType;
	}
	/**
	 * No range check is done: any int is stored, returned by asDataObject and written to XML
	 * unchanged.
	 */
	public void setChartType(int type)
	{
		m_chartType = type;
	}
	public TitleInfo getTitle()
	{
		return m_title;
	}
	public void setTitle(TitleInfo title)
	{
		m_title = title;
	}
	/**
	 * The vector must hold only TitleInfo elements, because asDataObject and toXML cast each
	 * element to TitleInfo.
	 */
	public Vector getSubTitles()
	{
		return m_subTitles;
	}
	public void setSubTitles(Vector subtitles)
	{
		m_subTitles = subtitles;
	}
	public int getWidth()
	{
		return m_width;
	}
	public void setWidth(int w)
	{
		m_width = w;
	}

	public int getHeight()
	{
		return m_height;
	}
	public void setHeight(int h)
	{
		m_height = h;
	}
	
	public String getPlotBackgroundColor()
	{
		return m_plotBgndColor;
	}
	
	public void setPlotBackgroundColor(String color)
	{
		m_plotBgndColor = color;
	}
	
	public String getChartBackgroundColor()
	{
		return m_chartBgndColor;
	}
	
	public void setChartBackgroundColor(String color)
	{
		m_chartBgndColor = color;
	}
	
	public ChartData.LegendInfo getLegend()
	{
		return m_legendInfo;
	}
	
	public void setLegendInfo(ChartData.LegendInfo li)
	{
		m_legendInfo = li;
	}
	
	public ChartDataSourceInfo getXDataSourceInfo()
	{
		return m_xDataInfo;
	}
	
	public void setXDataSourceInfo(ChartDataSourceInfo info)
	{
		m_xDataInfo = info;
	}
	
	public ChartDataSourceInfo getYDataSourceInfo()
	{
		return m_yDataInfo;
	}
	
	public void setYDataSourceInfo(ChartDataSourceInfo info)
	{
		m_yDataInfo = info;
	}
	
	public ChartData.AxisFormat getXAxisFormat()
	{
		return m_xFormat;
	}
	
	public void setXAxisFormat(ChartData.AxisFormat f)
	{
		m_xFormat = f;
	}
	
	public ChartData.AxisFormat getYAxisFormat()
	{
		return m_yFormat;
	}
	
	public void setYAxisFormat(ChartData.AxisFormat f)
	{
		m_yFormat = f;
	}
	
	public GridlineInfo getXGrid()
	{
		return m_xGrid;
	}
	
	public void setXGrid(GridlineInfo grid)
	{
		m_xGrid = grid;
	}
	
	public GridlineInfo getYGrid()
	{
		return m_yGrid;
	}
	
	public void setYGrid(GridlineInfo grid)
	{
		m_yGrid = grid;
	}
	
	public boolean isHorizontal()
	{
		return m_isHorizontal;
	}
	
	public void setIsHorizontal(boolean value)
	{
		m_isHorizontal = value;
	}
	
	public String getGroupName()
	{
		return m_groupName;
	}
	
	public void setGroupName(String groupName)
	{
		m_groupName = groupName;
	}
	
	public DataLabelInfo getDataLabelInfo()
	{
		return m_dataLabelInfo;
	}
	
	public void setDataLabelInfo(DataLabelInfo dli)
	{
		m_dataLabelInfo = dli;
	}
	
	/**
	 * Defaults to 0.5. initialiseFromDataObject also falls back to 0.5 when the stored value is
	 * missing or not a Float.
	 */
	public float getForegroundAlpha()
	{
		return m_foreAlpha;
	}
	
	public void setForegroundAlpha(float v)
	{
		m_foreAlpha = v;
	}
	
	public SeriesInfo getSeriesInfo()
	{
		return m_seriesInfo;
	}
	
	public void setSeriesInfo(SeriesInfo info)
	{
		m_seriesInfo = info;
	}
	
	public boolean is3D()
	{
		return m_is3D;
	}
	
	public void setIs3D(boolean v)
	{
		m_is3D = v;
	}
	
	public String getMainSeriesColor1()
	{
		return m_mainSeriesColor1;
	}
	
	public void setMainSeriesColor1(String c)
	{
		m_mainSeriesColor1 = c;
	}
	
	public String getMainSeriesColor2()
	{
		return m_mainSeriesColor2;
	}
	
	public void setMainSeriesColor2(String c)
	{
		m_mainSeriesColor2 = c;
	}
	
	public LineInfo getLineInfo()
	{
		return m_lineInfo;
	}
	
	public void setLineInfo(LineInfo info)
	{
		m_lineInfo = info;
	}
		
	/**
	 * Clones by writing this chart to a DataObject and reading it back into a fresh instance, so
	 * each nested object in the copy is newly built rather than shared. Fields that asDataObject
	 * does not write, such as TitleInfo.m_title and SeriesInfo.m_names, come back unset.
	 */
	public ChartInfo deepCopy()
	{
		ChartInfo copy = new ChartInfo();
		try
		{
			// Exceptions are swallowed. If the id, type, width or height check throws, the copy
			// keeps its constructor defaults for everything not yet read, since those four
			// attributes are read first.
			copy.initialiseFromDataObject(asDataObject());
		}
		catch (Exception e) {}
		return copy;
	}
	
	/**
	 * Returns the static schema shared by every ChartInfo. It is non-null once any instance has
	 * been constructed.
	 */
	public SDOType getSDOType()
	{
		return s_type;
	}

	/**
	 * Scalars go in as boxed values. Each nested object goes in as a one-element DataObject array
	 * built by its own asDataObject, and an absent one is stored as null, which
	 * initialiseFromDataObject turns back into a null field.
	 */
	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(s_type);
		try
		{
			// The primitive fields are boxed because SimpleDataObject attribute values are
			// objects. These types must match the INT32, BOOLEAN and FLOAT kinds that initType
			// registers.
			dob.setAttributeValue(ATTR_ID, new Integer(m_id));
			dob.setAttributeValue(ATTR_TYPE, new Integer(m_chartType));
			dob.setAttributeValue(ATTR_WIDTH, new Integer(m_width));
			dob.setAttributeValue(ATTR_HEIGHT, new Integer(m_height));			
			dob.setAttributeValue(ATTR_GROUP, m_groupName);
			dob.setAttributeValue(ATTR_HORIZ, new Boolean(m_isHorizontal));
			dob.setAttributeValue(ATTR_BGND_COLOR_P, m_plotBgndColor);
			dob.setAttributeValue(ATTR_BGND_COLOR_C, m_chartBgndColor);
			dob.setAttributeValue(ATTR_F_ALPHA, new Float(m_foreAlpha));
			dob.setAttributeValue(ATTR_3D, new Boolean(m_is3D));
			dob.setAttributeValue(ATTR_MS_COLOR1, m_mainSeriesColor1);
			dob.setAttributeValue(ATTR_MS_COLOR2, m_mainSeriesColor2);
			
			// The single-element array form matches the way initType registers nested schemas as
			// attribute types. The reader takes only element 0.
			if (m_xDataInfo == null)
				dob.setAttributeValue(ATTR_X_DATA, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_xDataInfo.asDataObject();
				dob.setAttributeValue(ATTR_X_DATA, d);
			}
			
			if (m_yDataInfo == null)
				dob.setAttributeValue(ATTR_Y_DATA, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_yDataInfo.asDataObject();
				dob.setAttributeValue(ATTR_Y_DATA, d);
			}
			
			if (m_xFormat == null)
				dob.setAttributeValue(ATTR_X_FORMAT, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_xFormat.asDataObject();
				dob.setAttributeValue(ATTR_X_FORMAT, d);
			}
			
			if (m_yFormat == null)
				dob.setAttributeValue(ATTR_Y_FORMAT, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_yFormat.asDataObject();
				dob.setAttributeValue(ATTR_Y_FORMAT, d);
			}
			
			if (m_title == null)
				dob.setAttributeValue(ATTR_TITLE, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_title.asDataObject();
				dob.setAttributeValue(ATTR_TITLE, d);
			}
			// A null vector and an empty vector are both stored as null, so after a round trip an
			// empty subtitle list reads back as a null vector.
			if (m_subTitles == null || m_subTitles.size() == 0)
				dob.setAttributeValue(ATTR_SUBTITLES, null);
			else
			{
				// Here the array has one entry per subtitle, in vector order. For example, three
				// subtitles give an array of length 3 that reads back as three TitleInfo objects
				// in the same order.
				int sz = m_subTitles.size();
				DataObject d[] = new DataObject[sz];
				for (int i = 0; i < sz; i++)
				{
					TitleInfo st = (TitleInfo)m_subTitles.get(i);
					d[i] = st.asDataObject();
				}
				dob.setAttributeValue(ATTR_SUBTITLES, d);
			}
			
			if (m_legendInfo == null)
				dob.setAttributeValue(ATTR_LEGEND, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_legendInfo.asDataObject();
				dob.setAttributeValue(ATTR_LEGEND, d);
			}
			
			
			if (m_dataLabelInfo == null)
				dob.setAttributeValue(ATTR_DATA_LABELS, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_dataLabelInfo.asDataObject();
				dob.setAttributeValue(ATTR_DATA_LABELS, d);
			}
			
			if (m_xGrid == null)
				dob.setAttributeValue(ATTR_X_GRID, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_xGrid.asDataObject();
				dob.setAttributeValue(ATTR_X_GRID, d);
			}
			
			if (m_yGrid == null)
				dob.setAttributeValue(ATTR_Y_GRID, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_yGrid.asDataObject();
				dob.setAttributeValue(ATTR_Y_GRID, d);
			}
			
			if (m_seriesInfo == null)
				dob.setAttributeValue(ATTR_SERIES, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_seriesInfo.asDataObject();
				dob.setAttributeValue(ATTR_SERIES, d);
			}
			
			
			if (m_lineInfo == null)
				dob.setAttributeValue(ATTR_LINE_INFO, null);
			else
			{
				DataObject d[] = new DataObject[1];
				d[0] = m_lineInfo.asDataObject();
				dob.setAttributeValue(ATTR_LINE_INFO, d);
			}
		}
		catch (Exception e) {}
		// Any exception thrown by a nested asDataObject or by setAttributeValue is swallowed
		// above. The returned object may therefore lack every attribute after the step that
		// failed.
		return dob;
	}
	
	/**
	 * Only id, type, width and height are required, and these are read first. A missing or
	 * non-Integer value throws DataObjectException and leaves later fields untouched, although
	 * fields already read keep their new values. Every other attribute is read in its own try
	 * block, so a bad value there resets just that field to null or its default and reading
	 * continues.
	 */
	public void initialiseFromDataObject(DataObject dob)
		throws DataObjectException
	{
		try
		{
			// The DataObjectException thrown on null is caught by the catch just below and
			// replaced with one carrying the same message. A ClassCastException takes the same
			// path, so callers see a single exception type whatever the cause.
			Integer i = (Integer)dob.getAttributeValue(ATTR_ID);
			if (i == null)
				throw new DataObjectException("Id is not defined in ChartInfo data object");
			m_id = i.intValue();
		}
		catch (Exception e)
		{
			throw new DataObjectException("Id is not defined in ChartInfo data object");
		}
		
		try
		{
			Integer i = (Integer)dob.getAttributeValue(ATTR_TYPE);
			if (i == null)
				throw new DataObjectException("Chart type is not defined in ChartInfo data object");
			m_chartType = i.intValue();
		}
		catch (Exception e)
		{
			throw new DataObjectException("Chart type is not defined in ChartInfo data object");
		}
		
		try
		{
			Integer i = (Integer)dob.getAttributeValue(ATTR_WIDTH);
			if (i == null)
				throw new DataObjectException("Width is not defined in ChartInfo data object");
			m_width = i.intValue();
		}
		catch (Exception e)
		{
			throw new DataObjectException("Width is not defined in ChartInfo data object");
		}
		
		try
		{
			Integer i = (Integer)dob.getAttributeValue(ATTR_HEIGHT);
			if (i == null)
				throw new DataObjectException("Height is not defined in ChartInfo data object");
			m_height = i.intValue();
		}
		catch (Exception e)
		{
			throw new DataObjectException("Height is not defined in ChartInfo data object");
		}
		
		try
		{
			// A null group name is stored as null. The catch only covers a getter or cast that
			// throws.
			m_groupName = (String)dob.getAttributeValue(ATTR_GROUP);
		}
		catch (Exception e)
		{
			m_groupName = null;
		}
		
		try
		{
			// The white fallback applies only when reading or casting throws. A stored null colour
			// stays null, and toXML then leaves that attribute out.
			m_plotBgndColor = (String)dob.getAttributeValue(ATTR_BGND_COLOR_P);
		}
		catch (Exception e)
		{
			m_plotBgndColor = "#FFFFFF";
		}
		
		try
		{
			m_chartBgndColor = (String)dob.getAttributeValue(ATTR_BGND_COLOR_C);
		}
		catch (Exception e)
		{
			m_chartBgndColor = "#FFFFFF";
		}
		
		try
		{
			// Only the first array element is used; any extra elements are ignored. If the title's
			// own reader fails, the title ends up null instead of keeping the constructor's
			// default title.
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_TITLE);
			if (d == null || d.length == 0)
				m_title = null;
			else
			{
				m_title = new TitleInfo();
				m_title.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_title = null;
		}
		
		try
		{
			// Each array element becomes one TitleInfo, added in array order. An exception on any
			// element discards the whole list, leaving m_subTitles null.
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_SUBTITLES);
			if (d == null || d.length == 0)
				m_subTitles = null;
			else
			{
				m_subTitles = new Vector(d.length);
				for (int i = 0; i < d.length; i++)
				{
					TitleInfo st = new TitleInfo();
					st.initialiseFromDataObject(d[i]);
					m_subTitles.add(st);
				}
			}
		}
		catch (Exception e)
		{
			m_subTitles = null;
		}
		
		try
		{
			// Both a missing value and a value of the wrong type read as false.
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_HORIZ);
			m_isHorizontal = b == null ? false : b.booleanValue();
		}
		catch (Exception e)
		{
			m_isHorizontal = false;
		}
		
		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_3D);
			m_is3D = b == null ? false : b.booleanValue();
		}
		catch (Exception e)
		{
			m_is3D = false;
		}
		

		
		try
		{
			// The x and y data sources share one schema and are told apart only by their attribute
			// keys, XDATA and YDATA.
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_X_DATA);
			if (d == null || d.length == 0)
				m_xDataInfo = null;
			else
			{
				m_xDataInfo = new ChartDataSourceInfo();
				m_xDataInfo.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_xDataInfo = null;
		}
		

		
		try
		{
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_Y_DATA);
			if (d == null || d.length == 0)
				m_yDataInfo = null;
			else
			{
				m_yDataInfo = new ChartDataSourceInfo();
				m_yDataInfo.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_yDataInfo = null;
		}
		
		try
		{
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_X_FORMAT);
			if (d == null || d.length == 0)
				m_xFormat = null;
			else
			{
				m_xFormat = new ChartData.AxisFormat();
				m_xFormat.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_xFormat = null;
		}
		

		
		try
		{
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_Y_FORMAT);
			if (d == null || d.length == 0)
				m_yFormat = null;
			else
			{
				m_yFormat = new ChartData.AxisFormat();
				m_yFormat.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_yFormat = null;
		}
		
		try
		{
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_LEGEND);
			if (d == null || d.length == 0)
				m_legendInfo = null;
			else
			{
				m_legendInfo = new ChartData.LegendInfo();
				m_legendInfo.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_legendInfo = null;
		}
		
		try
		{
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_DATA_LABELS);
			if (d == null || d.length == 0)
				m_dataLabelInfo = null;
			else
			{
				m_dataLabelInfo = new DataLabelInfo();
				m_dataLabelInfo.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_dataLabelInfo = null;
		}
		
		
		try
		{
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_X_GRID);
			if (d == null || d.length == 0)
				m_xGrid = null;
			else
			{
				m_xGrid = new GridlineInfo();
				m_xGrid.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_xGrid = null;
		}
		
				
		try
		{
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_Y_GRID);
			if (d == null || d.length == 0)
				m_yGrid = null;
			else
			{
				m_yGrid = new GridlineInfo();
				m_yGrid.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_yGrid = null;
		}
		
		
		try
		{
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_SERIES);
			if (d == null || d.length == 0)
				m_seriesInfo = null;
			else
			{
				m_seriesInfo = new SeriesInfo();
				m_seriesInfo.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_seriesInfo = null;
		}
		
		
		try
		{
			DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_LINE_INFO);
			if (d == null || d.length == 0)
				m_lineInfo = null;
			else
			{
				m_lineInfo = new LineInfo();
				m_lineInfo.initialiseFromDataObject(d[0]);
			}
		}
		catch (Exception e)
		{
			m_lineInfo = null;
		}
		
		try
		{
			// A null or non-Float value falls back to 0.5, which matches the field initialiser.
			Float d = (Float)dob.getAttributeValue(ATTR_F_ALPHA);
			m_foreAlpha = d == null ? 0.5F : d.floatValue();
		}
		catch (Exception e)
		{
			m_foreAlpha = 0.5F;
		}
		
		try
		{
			m_mainSeriesColor1 = (String)dob.getAttributeValue(ATTR_MS_COLOR1);
		}
		catch (Exception e)
		{
			m_mainSeriesColor1 = null;
		}
		
		try
		{
			m_mainSeriesColor2 = (String)dob.getAttributeValue(ATTR_MS_COLOR2);
		}
		catch (Exception e)
		{
			m_mainSeriesColor2 = null;
		}
	}
	
	
    /**
     * Builds the chart_info element. Its attributes come first; type, id, width, height and
     * fore_alpha are always written, while the flags, colours and group name appear only when they
     * are true or non-null. Then come the child elements: data labels, legend, line info, series,
     * title, a subtitles wrapper, and the two axis sections. Child elements are indented by ident
     * + 2, and the contents of the axis sections by ident + 4.
     */
    public String toXML(int ident)
    {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<").append(ChartInfo.XMLParser.ELEMENT_TAG);
        buffer.append(" type=\"").append(m_chartType).append("\"");
        buffer.append(" id=\"").append(m_id).append("\"");
        buffer.append(" width=\"").append(m_width).append("\"");
        buffer.append(" height=\"").append(m_height).append("\"");
        // threed and horizontal are written only when true. This works because the parser leaves
        // both false unless it sees "true".
        if (m_is3D)
            buffer.append(" threed=\"true\"");
        if (m_isHorizontal)
            buffer.append(" horizontal=\"true\"");
        if (m_chartBgndColor != null)
            buffer.append(" chart_bgnd_color=\"").append(m_chartBgndColor).append("\"");
        if (m_plotBgndColor != null)
            buffer.append(" plot_bgnd_color=\"").append(m_plotBgndColor).append("\"");
        if (m_mainSeriesColor1 != null)
            buffer.append(" series_color1=\"").append(m_mainSeriesColor1).append("\"");
        if (m_mainSeriesColor2 != null)
            buffer.append(" series_color2=\"").append(m_mainSeriesColor2).append("\"");    
        // Always written. The parser keeps its 0.5 default only when the attribute is absent,
        // which does not happen for output from this method.
        buffer.append(" fore_alpha=\"").append(m_foreAlpha).append("\"");
        if (m_groupName != null)
            buffer.append(" group_name=\"").append(m_groupName).append("\"");
        buffer.append("> \r\n");
        if (m_dataLabelInfo != null)
            buffer.append(m_dataLabelInfo.toXML(ident + 2));
        // LegendInfo.toXML, like AxisFormat.toXML below, takes no indent argument, so those
        // elements carry whatever layout their own classes give them.
        if (m_legendInfo != null)
            buffer.append(m_legendInfo.toXML());
        if (m_lineInfo != null)
            buffer.append(m_lineInfo.toXML(ident + 2));
        if (m_seriesInfo != null)
            buffer.append(m_seriesInfo.toXML(ident + 2));
        if (m_title != null)
            buffer.append(m_title.toXML(ident + 2));
        // Subtitles are wrapped in a subtitles element because the parser relies on that wrapper
        // to tell subtitle title_info elements apart from the main title.
        if (m_subTitles != null)
        {
            Utils.identLine(ident + 2, buffer);
            buffer.append("<subtitles>");
            for (Iterator iter = m_subTitles.iterator(); iter.hasNext();)
            {
                TitleInfo ti = (TitleInfo)iter.next();
                buffer.append(ti.toXML(ident + 2));
            }
            Utils.identLine(ident + 2, buffer);
            buffer.append("</subtitles> \r\n");
        }
        // Both axis sections are written even when every axis field is null, giving an empty
        // wrapper. The parser uses the x_axis_info wrapper to route data source, format and
        // gridline children to the x axis.
        Utils.identLine(ident + 2, buffer);
        buffer.append("<").append("x_axis_info").append(">");
        if (m_xDataInfo != null)
            buffer.append(m_xDataInfo.toXML(ident + 4));
        // Both axis formats are written with the same true argument. On reading, the parser
        // decides x or y from the enclosing wrapper, not from this argument.
        if (m_xFormat != null)
            buffer.append(m_xFormat.toXML(true));
        if (m_xGrid != null)
            buffer.append(m_xGrid.toXML(ident + 4));
        Utils.identLine(ident + 2, buffer);
        buffer.append("</").append("x_axis_info \r\n").append(">");
        buffer.append("<").append("y_axis_info").append(">");
        if (m_yDataInfo != null)
            buffer.append(m_yDataInfo.toXML(ident + 4));
        if (m_yFormat != null)
            buffer.append(m_yFormat.toXML(true));
        if (m_yGrid != null)
            buffer.append(m_yGrid.toXML(ident + 4));
       Utils.identLine(ident + 2, buffer);
        buffer.append("</").append("y_axis_info \r\n").append(">");
        
        Utils.identLine(ident, buffer);
        buffer.append("</").append(ChartInfo.XMLParser.ELEMENT_TAG).append(">");
        return buffer.toString();
    }
		
    
	/**
	 * Builds the shared schema once. Each attribute key is registered with its scalar kind or with
	 * the schema of a nested class, and each nested schema is obtained by constructing an
	 * instance, which also initialises that class's own static type. Exceptions are swallowed, so
	 * a failure leaves a partly built schema in s_type.
	 */
	private void initType()
	{
		s_type = new SDOType("ChartInfo");
		try
		{
			s_type.addAttribute(ATTR_ID, SDOType.INT32);
			s_type.addAttribute(ATTR_TYPE, SDOType.INT32);
			s_type.addAttribute(ATTR_WIDTH, SDOType.INT32);
			s_type.addAttribute(ATTR_HEIGHT, SDOType.INT32);
			s_type.addAttribute(ATTR_GROUP, SDOType.STRING);
			s_type.addAttribute(ATTR_BGND_COLOR_P, SDOType.STRING);
			s_type.addAttribute(ATTR_BGND_COLOR_C, SDOType.STRING);
			s_type.addAttribute(ATTR_HORIZ, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_F_ALPHA, SDOType.FLOAT);
			s_type.addAttribute(ATTR_3D, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_MS_COLOR1, SDOType.STRING);
			s_type.addAttribute(ATTR_MS_COLOR2, SDOType.STRING);
			
			SDOType dsType = new ChartDataSourceInfo().getSDOType();
			s_type.addAttribute(ATTR_X_DATA, dsType);
			s_type.addAttribute(ATTR_Y_DATA, dsType);
			
			SDOType titleType = new TitleInfo().getSDOType();
			s_type.addAttribute(ATTR_TITLE, titleType);
			// Title and subtitles share the title schema. Both are stored as DataObject arrays:
			// length 1 for the title, one entry per item for subtitles.
			s_type.addAttribute(ATTR_SUBTITLES, titleType);

			SDOType axisType = new ChartData.AxisFormat().getSDOType();
			s_type.addAttribute(ATTR_X_FORMAT, axisType);
			s_type.addAttribute(ATTR_Y_FORMAT, axisType);
		
			SDOType gridType = new GridlineInfo().getSDOType();
			s_type.addAttribute(ATTR_X_GRID, gridType);
			s_type.addAttribute(ATTR_Y_GRID, gridType);
			
			s_type.addAttribute(ATTR_DATA_LABELS, new DataLabelInfo().getSDOType());
			
			s_type.addAttribute(ATTR_LEGEND, new ChartData.LegendInfo().getSDOType());
			
			s_type.addAttribute(ATTR_SERIES, new SeriesInfo().getSDOType());
			
			s_type.addAttribute(ATTR_LINE_INFO, new LineInfo().getSDOType());
		}
		catch (Exception e) {}
	}
	
	private int m_id;
	private ChartDataSourceInfo m_xDataInfo;
	private ChartDataSourceInfo m_yDataInfo;
	/**
	 * A chart starts as a bar chart unless setChartType, a data object or XML says otherwise.
	 */
	private int m_chartType = TYPE_BAR;
	private int m_width;
	private int m_height;
	private String m_groupName;
	private TitleInfo m_title;
	private Vector m_subTitles;
	private boolean m_isHorizontal;
	/**
	 * Both backgrounds default to white. Both readers can replace these with null: the DataObject
	 * reader on a stored null, the XML reader on a missing attribute.
	 */
	private String m_plotBgndColor = "#FFFFFF";
	private String m_chartBgndColor = "#FFFFFF";
	private ChartData.LegendInfo m_legendInfo;
	private ChartData.AxisFormat m_xFormat;
	private ChartData.AxisFormat m_yFormat;
	private GridlineInfo m_xGrid;
	private GridlineInfo m_yGrid;
	private DataLabelInfo m_dataLabelInfo;
	private float m_foreAlpha = 0.5F;
	private SeriesInfo m_seriesInfo;
	private boolean m_is3D;
	private String m_mainSeriesColor1;
	private String m_mainSeriesColor2;
	private LineInfo m_lineInfo;

	/**
	 * The schema is held in a static field so it is built only once. getSDOType returns null until
	 * the first constructor runs.
	 */
	private static SDOType s_type;
	/**
	 * Keys for the data object attributes. asDataObject, initialiseFromDataObject and initType
	 * must all use the same keys, and data objects stored under one key cannot be read under a
	 * renamed one.
	 */
	private static final String ATTR_ID = "ID";
	private static final String ATTR_X_DATA = "XDATA";
	private static final String ATTR_Y_DATA = "YDATA";
	private static final String ATTR_TYPE = "Type";
	private static final String ATTR_GROUP = "Group";
	private static final String ATTR_TITLE = "Title";
	private static final String ATTR_SUBTITLES = "Subs";
	private static final String ATTR_WIDTH = "Width";
	private static final String ATTR_HEIGHT = "Height";	
	private static final String ATTR_HORIZ = "Horz";
	private static final String ATTR_BGND_COLOR_P = "Bgnd";
	private static final String ATTR_BGND_COLOR_C = "CBgnd";
	private static final String ATTR_LEGEND = "Lgnd";
	private static final String ATTR_X_FORMAT = "XFORM";
	private static final String ATTR_Y_FORMAT = "YFORM";
	private static final String ATTR_DATA_LABELS = "DLI";
	private static final String ATTR_X_GRID = "XGRID";
	private static final String ATTR_Y_GRID = "YGRID";
	private static final String ATTR_F_ALPHA = "FALPHA";
	private static final String ATTR_SERIES = "Ser";
	private static final String ATTR_3D = "3D";
	private static final String ATTR_MS_COLOR1 = "MSC1";
	private static final String ATTR_MS_COLOR2 = "MSC2";
	private static final String ATTR_LINE_INFO = "LInfo";
	
	
    /**
     * Fills m_ci from a chart_info element. startElement reads the attributes, createSubParser
     * picks a nested parser for each known child, and handleEndChild stores each child's result.
     * startChild and endElement track the subtitles and x_axis_info wrappers, and handleEndElement
     * attaches the collected subtitles.
     */
    public static class XMLParser extends AbstractXMLParser
    {
        /**
         * m_ci is already built by its field initialiser when this body runs. Clearing the default
         * legend and title means a chart_info element without legend or title_info children parses
         * to null for both.
         */
        public XMLParser()
        {
            m_ci.m_legendInfo = null;
            m_ci.m_title = null;
        }
        
        /**
         * type and id are required: if either is missing, Integer.parseInt receives null and
         * throws NumberFormatException. Width, height and fore_alpha keep their defaults when
         * absent. threed and horizontal can only switch a flag on.
         */
        public int startElement(Attributes attrs) throws SAXException
        {
            m_ci.m_chartType = Integer.parseInt(attrs.getValue("type"));
            m_ci.m_id = Integer.parseInt(attrs.getValue("id"));
            String s = attrs.getValue("width");
            if (s != null)
                m_ci.m_width = Integer.parseInt(s);
            s = attrs.getValue("height");
            if (s != null)
                m_ci.m_height = Integer.parseInt(s);
            s = attrs.getValue("threed");
            if (s != null && s.equalsIgnoreCase("true"))
                m_ci.m_is3D = true;
            s = attrs.getValue("horizontal");
            if (s != null && s.equalsIgnoreCase("true"))
                m_ci.m_isHorizontal = true;
            // A missing attribute makes SAX getValue return null, so an absent background colour
            // replaces the white default with null. The series colours and group name are read the
            // same way.
            m_ci.m_chartBgndColor = attrs.getValue("chart_bgnd_color");
            m_ci.m_plotBgndColor = attrs.getValue("plot_bgnd_color");
            m_ci.m_mainSeriesColor1 = attrs.getValue("series_color1");
            m_ci.m_mainSeriesColor2 = attrs.getValue("series_color2");
            s = attrs.getValue("fore_alpha");
            if (s != null)
                m_ci.m_foreAlpha = Float.parseFloat(s);
            m_ci.m_groupName = attrs.getValue("group_name");
            return IXMLParser.CONTINUE_REQUEST;
        }
        
        /**
         * Tag names are matched ignoring case. Any tag not listed gets null and no nested parser;
         * x_axis and y_axis get an AxisFormat parser told which axis it is for.
         */
        protected IXMLParser createSubParser(String qName, Attributes attrs)
        {
            if (qName.equalsIgnoreCase("data_label_info"))
                return new DataLabelInfo.XMLParser();
            if (qName.equalsIgnoreCase("legend"))
                return new ChartData.LegendInfo.XMLParser();
            if (qName.equalsIgnoreCase("line_info"))
                return new LineInfo.XMLParser();
            if (qName.equalsIgnoreCase("series_info"))
                return new SeriesInfo.XMLParser();
            if (qName.equalsIgnoreCase("title_info"))
                return new TitleInfo.XMLParser();
            if (qName.equalsIgnoreCase("data_source_info"))
                return new ChartDataSourceInfo.XMLParser();
            if (qName.equalsIgnoreCase("x_axis"))
                return new ChartData.AxisFormat.XMLParser(true);
            if (qName.equalsIgnoreCase("y_axis"))
                return new ChartData.AxisFormat.XMLParser(false);
            if (qName.equalsIgnoreCase("gridline_info"))
                return new GridlineInfo.XMLParser();
            return null;
        }
        
        protected String getEndElement()
        {
            return ELEMENT_TAG;
        }
        
        /**
         * Runs after each child element's parser finishes, and copies that parser's result into
         * m_ci according to the sub-parser's class. A repeated child of the same kind replaces the
         * earlier value, except for titles inside subtitles, which are appended.
         */
        protected void handleEndChild()
        {
            if (m_subParser instanceof DataLabelInfo.XMLParser)
                m_ci.m_dataLabelInfo = ((DataLabelInfo.XMLParser)m_subParser).m_info;
            else if (m_subParser instanceof ChartData.LegendInfo.XMLParser)
                m_ci.m_legendInfo = ((ChartData.LegendInfo.XMLParser)m_subParser).m_info;
            else if (m_subParser instanceof LineInfo.XMLParser)
                m_ci.m_lineInfo = ((LineInfo.XMLParser)m_subParser).m_info;
            else if (m_subParser instanceof SeriesInfo.XMLParser)
                m_ci.m_seriesInfo = ((SeriesInfo.XMLParser)m_subParser).m_info;
            else if (m_subParser instanceof TitleInfo.XMLParser)
            {
                // Inside the subtitles wrapper, titles collect in this parser's own vector in
                // document order. Outside it, each title_info replaces m_ci's main title.
                if (m_inSubtitles)
                {
                    if (m_subTitles == null)
                        m_subTitles = new Vector();
                    m_subTitles.add(((TitleInfo.XMLParser)m_subParser).m_info);
                }
                else
                    m_ci.m_title = ((TitleInfo.XMLParser)m_subParser).m_info;
            }
            // axis children belong to the x axis inside x_axis_info, otherwise to the y axis
            else if (m_subParser instanceof ChartDataSourceInfo.XMLParser)
            {
                if (m_inXAxis)
                    m_ci.m_xDataInfo = ((ChartDataSourceInfo.XMLParser)m_subParser).m_info;
                else
                    m_ci.m_yDataInfo = ((ChartDataSourceInfo.XMLParser)m_subParser).m_info;
            }
            else if (m_subParser instanceof ChartData.AxisFormat.XMLParser)
            {
                if (m_inXAxis)
                    m_ci.m_xFormat = ((ChartData.AxisFormat.XMLParser)m_subParser).m_info;
                else
                    m_ci.m_yFormat = ((ChartData.AxisFormat.XMLParser)m_subParser).m_info;
            }
            else if (m_subParser instanceof GridlineInfo.XMLParser)
            {
                if (m_inXAxis)
                    m_ci.m_xGrid = ((GridlineInfo.XMLParser)m_subParser).m_info;
                else
                    m_ci.m_yGrid = ((GridlineInfo.XMLParser)m_subParser).m_info;
            }
        }
        
        /**
         * Attaches the collected subtitles once the element ends. This stays null if no title_info
         * appeared inside a subtitles wrapper.
         */
        protected void handleEndElement()
        {
            m_ci.m_subTitles = m_subTitles;
        }
        
        /**
         * subtitles and x_axis_info are wrapper elements with no parser of their own; only a flag
         * is set for them. Every other child, y_axis_info included, goes to the base class.
         */
        public int startChild(String qName, Attributes attrs) throws SAXException
        {
            if (qName.equalsIgnoreCase("subtitles"))
            {
                m_inSubtitles = true;
                return IXMLParser.CONTINUE_REQUEST;
            }
            if (qName.equalsIgnoreCase("x_axis_info"))
            {
                m_inXAxis = true;
                return IXMLParser.CONTINUE_REQUEST;
            }
            return super.startChild(qName, attrs);
        }
        
        /**
         * Closing a wrapper clears its flag, so later title_info elements become the main title
         * and later axis children go to the y axis.
         */
        public int endElement(String qName) throws SAXException
        {
            if (qName.equalsIgnoreCase("subtitles"))
            {
                m_inSubtitles = false;
                return IXMLParser.CONTINUE_REQUEST;
            }
            if (qName.equalsIgnoreCase("x_axis_info"))
            {
                m_inXAxis = false;
                return IXMLParser.CONTINUE_REQUEST;
            }
            return super.endElement(qName);
        }
        
        public static final String ELEMENT_TAG = "chart_info";
        /**
         * The chart being built. Callers read it after the end element has been handled.
         */
        public ChartInfo m_ci = new ChartInfo();
        
        /**
         * Parse-time state that is used only while reading one chart_info element.
         */
        private transient boolean m_inSubtitles;
        private transient boolean m_inXAxis;
        private transient Vector m_subTitles;
    }
	

	/**
	 * Describes where an axis gets its data: a tag expression, a variable name, an evaluation time
	 * and an optional list of fixed values. Its schema contains a nested values schema with one
	 * string attribute per entry.
	 */
	public static class ChartDataSourceInfo
    	implements Serializable
	{
		/**
		 * Declared as Object[], but both readers fill it with strings: initialiseFromDataObject
		 * builds a String[] and the XML parser stores character text. The values schema registers
		 * each entry as STRING.
		 */
		public Object[] m_values;
		public String m_tagExpression;
		public EvaluationTime m_evTime;
        public String m_variableName;
	
		public ChartDataSourceInfo()
		{
			if (s_type == null)
				initType();
		}
	
		public SDOType getSDOType()
		{
			return s_type;
		}
	
		/**
		 * Each entry of m_values becomes its own small DataObject of the values schema holding one
		 * Value attribute. A null or empty array is stored as null.
		 */
		public DataObject asDataObject()
		{
            DataObject dob = new SimpleDataObject(s_type);
            try
            {
                dob.setAttributeValue(ATTR_TAG_EXPR, m_tagExpression);
                dob.setAttributeValue(ATTR_VAR_NAME, m_variableName);
                if (m_values != null && m_values.length > 0)
                {
                    DataObject d[] = new DataObject[m_values.length];
                    for (int i = 0; i < m_values.length; i++)
                    {
                        // s_valuesType is set together with s_type by initType, so it exists once
                        // any instance has been built.
                        d[i] = new SimpleDataObject(s_valuesType);
                        d[i].setAttributeValue(ATTR_VALUE, m_values[i]);
                    }
                    dob.setAttributeValue(ATTR_VALUES, d);
                }
                else
                    dob.setAttributeValue(ATTR_VALUES, null);
                
                if (m_evTime != null)
                {
                    DataObject d[] = new DataObject[1];
                    d[0] = m_evTime.asDataObject();
                    dob.setAttributeValue(ATTR_EVAL_TIME, d);
                }
                else
                    dob.setAttributeValue(ATTR_EVAL_TIME, null);
            }
            catch (Exception e) {}
            return dob;
		}
	
		/**
		 * Each attribute is read independently; a failing read or cast leaves that field null.
		 */
		public void initialiseFromDataObject(DataObject dob)
		{
            
            try
            {
                m_tagExpression = (String)dob.getAttributeValue(ATTR_TAG_EXPR);
            }
            catch (Exception e)
            {
                m_tagExpression = null;
            }
            try
            {
                m_variableName = (String)dob.getAttributeValue(ATTR_VAR_NAME);
            }
            catch (Exception e)
            {
                m_variableName = null;
            }
            
            try
            {
                DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_VALUES);
                if (d == null || d.length == 0)
                    m_values = null;
                else
                {
                    // Always builds a String[]. If any stored value is not a String, the cast
                    // throws and the whole list becomes null instead of being partly filled. For
                    // example, two entries "a" and "b" read back as a two-element array.
                    m_values = new String[d.length];
                    for (int i = 0; i < d.length; i++)
                        m_values[i] = (String)d[i].getAttributeValue(ATTR_VALUE);
                }
            }
            catch (Exception e)
            {
                m_values = null;
            }
            
            try
            {
                // Only the first array element is used; any extra elements are ignored. Building
                // the evaluation time is left to EvaluationTime.fromDataObject, and any exception
                // there leaves it null.
                DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_EVAL_TIME);
                if (d == null || d.length == 0)
                    m_evTime = null;
                else
                    m_evTime = EvaluationTime.fromDataObject(d[0]);
            }
            catch (Exception e)
            {
                m_evTime = null;
            }           
		}
		
		/**
		 * Writes a data_source_info element: optional tag_expression (escaped with
		 * ParserUtils.toXMLString) and var_name attributes, one value child per entry, then the
		 * evaluation time. Each value is written with its string form, which the parser reads back
		 * as text.
		 */
		public String toXML(int ident)
        {
            StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<").append(ChartDataSourceInfo.XMLParser.ELEMENT_TAG);
            if (m_tagExpression != null)
                buffer.append(" tag_expression=\"").append(
                    ParserUtils.toXMLString(m_tagExpression)).append("\"");
            if (m_variableName != null)
                buffer.append(" var_name=\"").append(m_variableName).append("\"");
            buffer.append("> \r\n");
            
            if (m_values != null)
            {
                for (int i = 0; i < m_values.length; i++)
                {
                    Utils.identLine(ident + 2 , buffer);
                    buffer.append("<value>").append(m_values[i]).append("</value> \r\n");
                }
            }
            if (m_evTime != null)
                buffer.append(m_evTime.toXML(ident + 2));
            Utils.identLine(ident, buffer);
            buffer.append("</").append(ChartDataSourceInfo.XMLParser.ELEMENT_TAG).append("> \r\n");
            return buffer.toString();
        }
		
		/**
		 * Returns the single parameter that Utils.extractParameters finds in s. It returns null
		 * when there is none or more than one, so an input yielding two parameters gives null
		 * rather than the first.
		 */
		public static String getExpression(String s)
		{
			Vector v = Utils.extractParameters(s);
			return v == null || v.size() != 1 ? null : (String)v.firstElement();
		}
		
		/**
		 * s_valuesType must exist before the Values attribute is registered on s_type, which is
		 * why it is created first. Exceptions are swallowed, as in ChartInfo.initType.
		 */
		private void initType()
		{
			s_type = new SDOType("ChartDataSourceInfo");
			s_valuesType = new SDOType("ChartDataSourceInfoValues");
			try
			{
				s_valuesType.addAttribute(ATTR_VALUE, SDOType.STRING);
				s_type.addAttribute(ATTR_VALUES, s_valuesType);
				s_type.addAttribute(ATTR_TAG_EXPR, SDOType.STRING);
				s_type.addAttribute(ATTR_VAR_NAME, SDOType.STRING);
				
				s_type.addAttribute(ATTR_EVAL_TIME, new EvaluationTime().getSDOType());
			}
			catch (Exception e) {}
		}
		
		private static SDOType s_type;
		private static SDOType s_valuesType;
		
		private static final String ATTR_VALUES = "Values";
		private static final String ATTR_VALUE = "Value";
		private static final String ATTR_TAG_EXPR = "Tag";
		private static final String ATTR_VAR_NAME = "VName";
		private static final String ATTR_EVAL_TIME = "EvTime";
		
		
		
        /**
         * Reads tag_expression and var_name from the element itself, value children as text
         * through the char buffer, and evaluation_time through a nested parser.
         */
        public static class XMLParser extends AbstractXMLParser
        {
            public int startElement(Attributes attrs)
                throws SAXException
            {
                // Missing attributes come back from SAX getValue as null and are stored as null.
                m_info.m_tagExpression = attrs.getValue("tag_expression");
                m_info.m_variableName = attrs.getValue("var_name");
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            protected IXMLParser createSubParser(String qName, Attributes attrs)
            {
                if (qName.equalsIgnoreCase("evaluation_time"))
                    return new EvaluationTime.XMLParser();
                else
                    return null;
            }
            
            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }
            
            protected void handleEndChild()
            {
                if (m_subParser instanceof EvaluationTime.XMLParser)
                    m_info.m_evTime = ((EvaluationTime.XMLParser)m_subParser).m_evTime;
            }
            
            /**
             * Copies the collected text values into an Object[] of the same size, in document
             * order. With no value children, m_values keeps the null it had from construction.
             */
            protected void handleEndElement()
            {
                if (m_values != null)
                {
                    int sz = m_values.size();
                    m_info.m_values = new Object[sz];
                    for (int i = 0; i < sz; i++)
                        m_info.m_values[i] = m_values.get(i);
                }
            }
            
            /**
             * Asks the base class to buffer character text only for value elements. That text
             * reaches handleCharBuffer when the element ends.
             */
            protected boolean supportsCharBuffer(String qName)
            {
                return qName.equalsIgnoreCase("value");
            }
            
            /**
             * Each value element adds one entry. For example, value children A, B and C give a
             * vector of three strings, which handleEndElement turns into a three-element array.
             */
            protected void handleCharBuffer(String qName)
            {
                if (qName.equalsIgnoreCase("value"))
                {
                    if (m_values == null)
                        m_values = new Vector();
                    m_values.add(m_charBuffer.toString());
                }
            }
            
            public static final String ELEMENT_TAG = "data_source_info";
            public ChartDataSourceInfo m_info = new ChartDataSourceInfo();
            
            
            private transient Vector m_values;            
                
        }
	}
	
	/**
	 * One chart title or subtitle: a position code, an expression and an optional font.
	 * Construction creates no font; only ChartInfo's constructor gives its default title one.
	 */
	public static class TitleInfo
		
	{
		public TitleInfo()
		{
			if (s_type == null)
				initType();
		}
		
		public SDOType getSDOType()
		{
			return s_type;
		}
	
		/**
		 * The position is boxed as an Integer. The font is stored as a one-element DataObject
		 * array, or as null when there is none.
		 */
		public DataObject asDataObject()
		{
            
			DataObject dob = new SimpleDataObject(s_type);
            try
            {
                dob.setAttributeValue(ATTR_EXPR, m_expression);
                dob.setAttributeValue(ATTR_POS, new Integer(m_position));
                if (m_font == null)
                    dob.setAttributeValue(ATTR_FONT, null);
                else
                {
                    DataObject[] d = new DataObject[1];
                    d[0] = m_font.asDataObject();
                    dob.setAttributeValue(ATTR_FONT, d);
                }
            }
            catch (Exception e){}
            return dob;
		}
	
		public void initialiseFromDataObject(DataObject dob)
		{
			try
            {
			    m_expression = (String)dob.getAttributeValue(ATTR_EXPR);
            }
			catch (Exception e)
            {
			    m_expression = null;
            }
            try
            {
                Integer i = (Integer)dob.getAttributeValue(ATTR_POS);
                // A null or non-Integer position reads as 0, matching the field default.
                m_position = (i == null) ? 0 : i.intValue();
            }
            catch (Exception e)
            {
                m_position = 0;
            }
            
            try
            {
                DataObject d[] = (DataObject[]) dob
                    .getAttributeValue(ATTR_FONT);
                if (d == null || d.length == 0)
                    m_font = null;
                else
                {
                    m_font = new ChartData.FontInfo();
                    m_font.initialiseFromDataObject(d[0]);
                }
            }
            catch (Exception e)
            {
               m_font = null;
            }
		}
		
		/**
		 * Writes a title_info element that always carries the position, adds the expression
		 * (escaped) when set, and adds the font child when present.
		 */
		public String toXML(int ident)
        {
		    StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<").append(TitleInfo.XMLParser.ELEMENT_TAG);
            buffer.append(" position=\"").append(m_position).append("\"");
            if (m_expression != null)
                buffer.append(" expression=\"").append(
                    ParserUtils.toXMLString(m_expression)).append("\"");
            buffer.append("> \r\n");
            if (m_font != null)
                buffer.append(m_font.toXML());
            Utils.identLine(ident, buffer);
            buffer.append("</").append(TitleInfo.XMLParser.ELEMENT_TAG).append("> \r\n");
            return buffer.toString();
        }
		
		/**
		 * Registers the font, expression and position attributes. The font attribute takes its
		 * schema from a fresh FontInfo, which also initialises FontInfo's own schema.
		 */
		private void initType()
		{
			s_type = new SDOType("ChartInfoFontInfo");
			try
			{
				s_type.addAttribute(ATTR_FONT, new ChartData.FontInfo().getSDOType());
				s_type.addAttribute(ATTR_EXPR, SDOType.STRING);
				s_type.addAttribute(ATTR_POS, SDOType.INT32);
			}
			catch (Exception e) {}
		}
		
		private static SDOType s_type;
		private static final String ATTR_EXPR = "Expr";
		private static final String ATTR_POS = "Pos";
		private static final String ATTR_FONT = "Font";
		
		public int m_position = 0;	
		public String m_expression;
		public ChartData.FontInfo m_font;
        /**
         * Neither asDataObject nor toXML writes this field, so it is lost on deepCopy and on any
         * XML round trip.
         */
        public transient String m_title;
        
        
        /**
         * Reads position and expression from the element, and a font_info child through a nested
         * FontInfo parser.
         */
        public static class XMLParser extends AbstractXMLParser
        {
            public int startElement(Attributes attrs) throws SAXException
            {
                // Without a position attribute the value stays 0; a non-numeric value throws
                // NumberFormatException.
                String s = attrs.getValue("position");
                if (s != null)
                    m_info.m_position = Integer.parseInt(s);
                m_info.m_expression = attrs.getValue("expression");
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            protected IXMLParser createSubParser(String qName, Attributes attrs)
            {
               if (qName.equalsIgnoreCase("font_info"))
                   return new ChartData.FontInfo.XMLParser();
               else
                   return null;
            }
            
            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }
            
            protected void handleEndChild()
            {
                if (m_subParser instanceof ChartData.FontInfo.XMLParser)
                    m_info.m_font = ((ChartData.FontInfo.XMLParser)m_subParser).m_info;
            }
            
            public TitleInfo m_info = new TitleInfo();
            public static final String ELEMENT_TAG = "title_info";
        }	
	}
	
	/**
	 * Decides which parts of a data label are shown (key, value, percent) and optionally the label
	 * font.
	 */
	public static class DataLabelInfo
	{
		public DataLabelInfo()
		{
			if (s_type == null)
				initType();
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
                dob.setAttributeValue(ATTR_SHOW_KEY, new Boolean(m_showKey));
                dob.setAttributeValue(ATTR_SHOW_VALUE, new Boolean(m_showValue));
                dob.setAttributeValue(ATTR_SHOW_PERCENT, new Boolean(m_showPercent));
                
                if (m_font == null)
                    dob.setAttributeValue(ATTR_FONT, null);
                else
                {
                    DataObject d[] = new DataObject[1];
                    d[0] = m_font.asDataObject();
                    dob.setAttributeValue(ATTR_FONT, d);
                }
            }
            catch (Exception e) {}
            return dob;
		}
	
		/**
		 * A missing or non-Boolean flag reads as false, including show value, whose field default
		 * is true.
		 */
		public void initialiseFromDataObject(DataObject dob)
		{
            try
            {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_KEY);
                m_showKey = b == null ? false : b.booleanValue();
            }
            catch (Exception e)
            {
                m_showKey = false;
            }
            try
            {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_VALUE);
                m_showValue = b == null ? false : b.booleanValue();
            }
            catch (Exception e)
            {
                m_showValue = false;
            }
            try
            {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_PERCENT);
                m_showPercent = b == null ? false : b.booleanValue();
            }
            catch (Exception e)
            {
                m_showPercent = false;
            }
            try
            {
                DataObject d[] =(DataObject[])dob.getAttributeValue(ATTR_FONT);
                if (d == null || d.length == 0)
                    m_font = null;
                else
                {
                    m_font = new ChartData.FontInfo();
                    m_font.initialiseFromDataObject(d[0]);
                }
            }
            catch (Exception e)
            {
                m_font = null;
            }
		}
		
		/**
		 * Writes all three flags on every call, so the parser's false-when-missing rule never
		 * changes a value that this method wrote.
		 */
		public String toXML(int ident)
		{
		    StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<").append(DataLabelInfo.XMLParser.ELEMENT_TAG);
            buffer.append(" show_key=\"").append(m_showKey).append("\"");
            buffer.append(" show_value=\"").append(m_showValue).append("\"");
            buffer.append(" show_percent=\"").append(m_showPercent).append("\"");
            buffer.append("> \r\n");
            if (m_font != null)
                buffer.append(m_font.toXML());
            Utils.identLine(ident, buffer);
            buffer.append("</").append(DataLabelInfo.XMLParser.ELEMENT_TAG).append("> \r\n");
            return buffer.toString();
		}
		
		private void initType()
		{
			s_type = new SDOType("ChartInfoDataLabelInfo");
			try
			{
				s_type.addAttribute(ATTR_FONT, new ChartData.FontInfo().getSDOType());
				s_type.addAttribute(ATTR_SHOW_KEY, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_SHOW_VALUE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_SHOW_PERCENT, SDOType.BOOLEAN);
			}
			catch (Exception e) {}
		}
		
		private static SDOType s_type;
		
		private static final String ATTR_FONT = "Font";
		private static final String ATTR_SHOW_VALUE = "Val";
		private static final String ATTR_SHOW_KEY = "Key";
		private static final String ATTR_SHOW_PERCENT = "Perc";
		
		public ChartData.FontInfo m_font;
		/**
		 * Starts true, but both readers turn a missing flag into false, so the true default holds
		 * only for objects built in code.
		 */
		public boolean m_showValue = true;
		public boolean m_showKey;
		public boolean m_showPercent;
		
		
		
		/**
		 * Each flag is true only when its attribute equals "true", ignoring case. A missing or
		 * other value gives false.
		 */
		public static class XMLParser extends AbstractXMLParser
        {
            public int startElement(Attributes attrs)
                throws SAXException
            {
                String s = attrs.getValue("show_key");
                m_info.m_showKey = s == null ? false : s
                    .equalsIgnoreCase("true");
                s = attrs.getValue("show_value");
                m_info.m_showValue = s == null ? false : s
                    .equalsIgnoreCase("true");
                s = attrs.getValue("show_percent");
                m_info.m_showPercent = s == null ? false : s
                    .equalsIgnoreCase("true");
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            protected IXMLParser createSubParser(String qName, Attributes attrs)
            {
               return qName.equalsIgnoreCase("font_info") ?
                new ChartData.FontInfo.XMLParser() : null;
               
            }
            
            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }
            
            protected void handleEndChild()
            {
                if (m_subParser instanceof ChartData.FontInfo.XMLParser)
                    m_info.m_font = ((ChartData.FontInfo.XMLParser)m_subParser).m_info;
            }
            
            public DataLabelInfo m_info = new DataLabelInfo();
            public static final String ELEMENT_TAG = "data_label_info";
            
            
        }
		
	}
	
	/**
	 * Colour and line style of one axis's gridlines. The style is SOLID or DOTTED.
	 */
	public static class GridlineInfo
	
	{
		public GridlineInfo()
		{
			if (s_type == null)
				initType();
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
			    dob.setAttributeValue(ATTR_COLOR, m_color);
			    dob.setAttributeValue(ATTR_STYLE, new Integer(m_style));
			}
			catch (Exception e) {}
			return dob;
		}
	
		/**
		 * A stored null colour stays null. Black is restored only when reading or casting throws;
		 * a null or non-Integer style falls back to SOLID.
		 */
		public void initialiseFromDataObject(DataObject dob)
		{
            try
            {
			    m_color = (String)dob.getAttributeValue(ATTR_COLOR);
            }
			catch (Exception e)
			{
                m_color = "#000000";
			}
            try
            {
                Integer i = (Integer)dob.getAttributeValue(ATTR_STYLE);
                m_style = i == null ? SOLID : i.intValue();
            }
            catch (Exception e)
            {
                m_style = SOLID;
            }
            
			
		}
		
		/**
		 * Writes a self-closing gridline_info element. The colour is left out when null, and the
		 * style is always written as its number.
		 */
		public String toXML(int ident)
        {
		    StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<").append(GridlineInfo.XMLParser.ELEMENT_TAG);
            if (m_color != null)
                buffer.append(" color=\"").append(m_color).append("\"");
            buffer.append(" style=\"").append(m_style).append("\"");
            buffer.append("/> \r\n");
            return buffer.toString();
        }
		
		private void initType()
		{
			s_type = new SDOType("ChartInfoGridlineInfo");
			try
			{
				s_type.addAttribute(ATTR_COLOR, SDOType.STRING);
				s_type.addAttribute(ATTR_STYLE, SDOType.INT32);
			}
			catch (Exception e) {}
		}
		
		private static SDOType s_type;
		private static final String ATTR_COLOR = "Color";
		private static final String ATTR_STYLE = "Style";
	
	
		/**
		 * Style codes kept in m_style and written as its numeric value. No check limits m_style to
		 * these two codes.
		 */
		public static final int SOLID = 0;
		public static final int	DOTTED = 1;
		
		public String m_color = "#000000";	// RRGGBB
		public int m_style = SOLID;
        
        /**
         * Reads everything from the single element's attributes.
         */
        public static class XMLParser extends AbstractXMLParser
        {
            public int startElement(Attributes attrs) throws SAXException
            {
                // A missing colour attribute replaces the black default with null.
                m_info.m_color = attrs.getValue("color");
                String s = attrs.getValue("style");
                if (s != null)
                    m_info.m_style = Integer.parseInt(s);
                // Returns FINISH_REQUEST where the parsers for elements with children return
                // CONTINUE_REQUEST, since gridline_info has no children.
                return IXMLParser.FINISH_REQUEST;              
            }
            
            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }
            
            public GridlineInfo m_info = new GridlineInfo();
            public static final String ELEMENT_TAG = "gridline_info";
        }
		
	}
	
	/**
	 * Names the series grouping of a chart: a group name, a name expression and an ordered list of
	 * AttributeSeries entries.
	 */
	public static class SeriesInfo
	
	{
		public SeriesInfo()
		{
			if (s_type == null)
				initType();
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
			    dob.setAttributeValue(ATTR_GROUP_NAME, m_groupName);
			    dob.setAttributeValue(ATTR_NAME_EXPR, m_nameExpr);
			    // As with subtitles, a null list and an empty list are both stored as null, so an
			    // empty list reads back as null.
			    if (m_attrSeries == null || m_attrSeries.size() == 0)
			        dob.setAttributeValue(ATTR_ATTR_SERIES, null);
			    else
			    {
			        int sz = m_attrSeries.size();
			        DataObject d[] = new DataObject[sz];
			        for (int i = 0; i < sz; i++)
			        {
			            // Elements of m_attrSeries must be AttributeSeries; this cast and the one
			            // in toXML rely on it.
			            AttributeSeries as = (AttributeSeries)m_attrSeries.get(i);
			            d[i] = as.asDataObject();
			        }
			        
			        dob.setAttributeValue(ATTR_ATTR_SERIES, d);
			    }
			}
			catch (Exception e) {}
			return dob;
		}
	
		public void initialiseFromDataObject(DataObject dob)
		{
		    try
			{
			    m_groupName = (String)dob.getAttributeValue(ATTR_GROUP_NAME);
			}
			catch (Exception e)
			{
			    m_groupName = null;
			}
			
			try
			{
			    m_nameExpr = (String)dob.getAttributeValue(ATTR_NAME_EXPR);
			}
			catch (Exception e)
			{
			    m_nameExpr = null;
			}
			
			try
			{
			    DataObject d[] = (DataObject[])dob.getAttributeValue(ATTR_ATTR_SERIES);
			    if (d == null || d.length == 0)
			        m_attrSeries = null;
			    else
			    {
			        // Each array element becomes one AttributeSeries, in order. A failure on any
			        // of them discards the whole list.
			        m_attrSeries = new Vector(d.length);
			        for (int i = 0; i < d.length; i++)
		            {
		                AttributeSeries as = new AttributeSeries();
		                as.initialiseFromDataObject(d[i]);
		                m_attrSeries.add(as);
		            }
			    }
			}
			catch (Exception e)
			{
			    m_attrSeries = null;
			}
		}
		
		/**
		 * Writes group_name as it is and name_expr escaped, then one attribute_series child per
		 * entry indented by ident + 2.
		 */
		public String toXML(int ident)
        {
            StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<").append(SeriesInfo.XMLParser.ELEMENT_TAG);
            if (m_groupName != null)
                buffer.append(" group_name=\"").append(m_groupName).append("\"");
            if (m_nameExpr != null)
                buffer.append(" name_expr=\"").append(
                    ParserUtils.toXMLString(m_nameExpr)).append("\"");
            buffer.append(" > \r\n");
            if (m_attrSeries != null)
            {
                for (Iterator iter = m_attrSeries.iterator(); iter.hasNext();)
                {
                    AttributeSeries as = (AttributeSeries)iter.next();
                    buffer.append(as.toXML(ident + 2));
                }
            }
            buffer.append("</").append(SeriesInfo.XMLParser.ELEMENT_TAG).append("> \r\n");
            return buffer.toString();
        }
		
		private void initType()
		{
			s_type = new SDOType("ChartInfoSeriesInfo");
			try
			{
				s_type.addAttribute(ATTR_GROUP_NAME, SDOType.STRING);
				s_type.addAttribute(ATTR_NAME_EXPR, SDOType.STRING);
				
				s_type.addAttribute(ATTR_ATTR_SERIES, new AttributeSeries().getSDOType());
			}
			catch (Exception e) {}
		}
		
		private static SDOType s_type;
		
		private static final String ATTR_GROUP_NAME = "Group";
		private static final String ATTR_NAME_EXPR = "Expr";
		private static final String ATTR_ATTR_SERIES = "ASer";
		
		public String m_groupName;
		public String m_nameExpr;
		public Vector m_attrSeries;
        /**
         * Not written by asDataObject or toXML, so it is not carried through either round trip.
         */
        public transient Vector m_names;
        
        
        /**
         * Reads the group name and name expression from attributes, and each attribute_series
         * child through its own parser.
         */
        public static class XMLParser extends AbstractXMLParser
        {
            public int startElement(Attributes attrs) throws SAXException
            {
                m_info.m_groupName = attrs.getValue("group_name");
                m_info.m_nameExpr = attrs.getValue("name_expr");
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            
            protected IXMLParser createSubParser(String qName, Attributes attrs)
            {
                if (qName.equalsIgnoreCase(AttributeSeries.XMLParser.ELEMENT_TAG))
                    return new AttributeSeries.XMLParser();
                else
                    return null;
            }
            
            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }
            
            /**
             * Appends each finished attribute series in document order, so a series_info element
             * with two children yields a two-element list.
             */
            protected void handleEndChild()
            {
                if (m_subParser instanceof AttributeSeries.XMLParser)
                {
                    if (m_attrSeries == null)
                        m_attrSeries = new Vector();
                    m_attrSeries.add(((AttributeSeries.XMLParser)m_subParser).m_as);
                }
            }
            
            /**
             * Leaves the list null when no attribute_series child was seen, matching the
             * DataObject reader's null for an empty list.
             */
            protected void handleEndElement()
            {
                m_info.m_attrSeries = m_attrSeries;
            }
            
            public SeriesInfo m_info = new SeriesInfo();
            
            private transient Vector m_attrSeries;
            public static final String ELEMENT_TAG = "series_info";            
        }
	}
	
	/**
	 * One plotted series: display name, value expression, colour, variable name, axis caption and
	 * an optional evaluation time.
	 */
	public static class AttributeSeries
	
	{
		public AttributeSeries()
		{
			if (s_type == null)
				initType();
		}
		
		public SDOType getSDOType()
		{
			return s_type;
		}
	
		/**
		 * The strings are stored as they are, possibly null. The evaluation time is stored as a
		 * one-element DataObject array, or as null when absent.
		 */
		public DataObject asDataObject()
		{
            DataObject dob = new SimpleDataObject(s_type);
            try
            {
                dob.setAttributeValue(ATTR_SER_NAME, m_name);
                dob.setAttributeValue(ATTR_SER_EXPR, m_expr);
                dob.setAttributeValue(ATTR_SER_COLOR, m_color);
                dob.setAttributeValue(ATTR_SER_VARNAME, m_variableName);
                dob.setAttributeValue(ATTR_SER_AXIS_CAP, m_axisCaption);
                if (m_evTime != null)
                {
                    DataObject d[] = new DataObject[1];
                    d[0] = m_evTime.asDataObject();
                    dob.setAttributeValue(ATTR_SER_EVALTIME, d);
                }
                else
                    dob.setAttributeValue(ATTR_SER_EVALTIME, null);
            }
            catch (Exception e) {}
            return dob;
		}
	
		/**
		 * Every field is read independently, and any read or cast that throws leaves just that
		 * field null.
		 */
		public void initialiseFromDataObject(DataObject dob)
		{
            try
            {
			    m_name = (String)dob.getAttributeValue(ATTR_SER_NAME);
            }
			catch (Exception e)
            {
			    m_name = null;
            }
            try
            {
                m_expr = (String)dob.getAttributeValue(ATTR_SER_EXPR);
            }
            catch (Exception e)
            {
                m_expr = null;
            }
            
            try
            {
                m_color = (String)dob.getAttributeValue(ATTR_SER_COLOR); 
            }
            catch (Exception e)
            {
                m_color = null;
            }
            
            try
            {
                m_axisCaption = (String)dob.getAttributeValue(ATTR_SER_AXIS_CAP);
            }
            catch (Exception e)
            {
                m_axisCaption = null;
            }
            
            try
            {
                m_variableName = (String)dob.getAttributeValue(ATTR_SER_VARNAME);
            }
            catch (Exception e)
            {
                m_variableName = null;
            }
            
            try
            {
                DataObject d[] = (DataObject[]) dob
                    .getAttributeValue(ATTR_SER_EVALTIME);
                if (d == null || d.length == 0)
                    m_evTime = null;
                else
                    m_evTime = EvaluationTime.fromDataObject(d[0]);
            }
            catch (Exception e)
            {
                m_evTime = null;
            }
		}
		
		/**
		 * The expression, axis caption and variable name are passed through
		 * ParserUtils.toXMLString; name and colour are written as they are. Any evaluation_time
		 * child is indented by ident + 2.
		 */
		public String toXML(int ident)
        {
		    StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<").append(AttributeSeries.XMLParser.ELEMENT_TAG);
            if (m_name != null)
                buffer.append(" name=\"").append(m_name).append("\"");
            if (m_expr != null)
                buffer.append(" expression=\"").append(
                    ParserUtils.toXMLString(m_expr)).append("\"");
            if (m_color != null)
                buffer.append(" color=\"").append(m_color).append("\"");
            if (m_axisCaption != null)
                buffer.append(" axis_caption=\"").append(
                    ParserUtils.toXMLString(m_axisCaption)).append("\"");
            if (m_variableName != null)
                buffer.append(" var_name=\"").append(ParserUtils.toXMLString(m_variableName)).append("\"");
            buffer.append(" > \r\n");
            if (m_evTime != null)
                buffer.append(m_evTime.toXML(ident + 2));
            buffer.append("</").append(AttributeSeries.XMLParser.ELEMENT_TAG).append("> \r\n");
            return buffer.toString();
        }
		
		private void initType()
		{
			s_type = new SDOType("ChartInfoAttributeSeries");
			try
			{
				s_type.addAttribute(ATTR_SER_NAME, SDOType.STRING);
				s_type.addAttribute(ATTR_SER_EXPR, SDOType.STRING);
				s_type.addAttribute(ATTR_SER_COLOR, SDOType.STRING);
				s_type.addAttribute(ATTR_SER_VARNAME, SDOType.STRING);
				s_type.addAttribute(ATTR_SER_AXIS_CAP, SDOType.STRING);
				s_type.addAttribute(ATTR_SER_EVALTIME, new EvaluationTime().getSDOType());
			}
			catch (Exception e) {}
		}
		
		private static SDOType s_type;
		
		private static final String ATTR_SER_NAME = "SName";
		private static final String ATTR_SER_EXPR = "SExpr";
		private static final String ATTR_SER_COLOR = "SColor";
		private static final String ATTR_SER_AXIS_CAP = "SAC";
		private static final String ATTR_SER_EVALTIME = "SEv";
		private static final String ATTR_SER_VARNAME = "SVar";
		
		public String m_name;	
		public String m_expr;
		public EvaluationTime m_evTime;
		public String m_variableName;
		public String m_color;
		public String m_axisCaption;
        
        
        /**
         * Fills m_as from the attribute_series element's attributes and from an optional
         * evaluation_time child.
         */
        public static class XMLParser extends AbstractXMLParser
        {
            public int startElement(Attributes attrs) throws SAXException
            {
                // Each missing attribute becomes null through SAX getValue.
                m_as.m_name = attrs.getValue("name");
                m_as.m_expr = attrs.getValue("expression");
                m_as.m_color = attrs.getValue("color");
                m_as.m_axisCaption = attrs.getValue("axis_caption");
                m_as.m_variableName = attrs.getValue("var_name");
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            protected IXMLParser createSubParser(String qName, Attributes attrs)
            {
                if (qName.equalsIgnoreCase("evaluation_time"))
                    return new EvaluationTime.XMLParser();
                else
                    return null;
            }
            
            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }
            
            protected void handleEndChild()
            {
                if (m_subParser instanceof EvaluationTime.XMLParser)
                    m_as.m_evTime = ((EvaluationTime.XMLParser)m_subParser).m_evTime;
            }
            
            public AttributeSeries m_as = new AttributeSeries();
            public static final String ELEMENT_TAG = "attribute_series";           
        }
	}
	
	/**
	 * Line-chart drawing options: whether to draw lines and markers, and the marker colour.
	 */
	public static class LineInfo	
	{
		public LineInfo()
		{
			if (s_type == null)
				initType();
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
			    dob.setAttributeValue(ATTR_DRAW_LINES, new Boolean(m_drawLines));
			    dob.setAttributeValue(ATTR_DRAW_MARKERS, new Boolean(
			        m_drawMarkers));
			    dob.setAttributeValue(ATTR_MARKER_COLOR, m_markerColor);
			}
			catch (Exception e) {}
			return dob;
		}
	
		/**
		 * A null or non-Boolean draw-lines value reads as true, matching the field default, while
		 * a missing draw-markers value reads as false.
		 */
		public void initialiseFromDataObject(DataObject dob)
		{
            try
            {
			    m_markerColor = (String)dob.getAttributeValue(ATTR_MARKER_COLOR);
            }
            catch (Exception e)
            {
                m_markerColor = null;
            }
            try
            {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_DRAW_LINES);
                m_drawLines = b == null ? true : b.booleanValue();
            }
            catch (Exception e)
            {
                m_drawLines = true;
            }
            try
            {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_DRAW_MARKERS);
                m_drawMarkers = b == null ? false : b.booleanValue();
            }
            catch (Exception e)
            {
                m_drawMarkers = false;
            }
		}
		
		/**
		 * Writes a self-closing line_info element. Both flags are always written; the marker
		 * colour is left out when null.
		 */
		public String toXML(int ident)
        {
		    StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<").append(LineInfo.XMLParser.ELEMENT_TAG);
            buffer.append(" draw_lines=\"").append(m_drawLines).append("\"");
            buffer.append(" draw_markers=\"").append(m_drawMarkers).append("\"");
            if (m_markerColor != null)
                buffer.append(" marker_color=\"").append(m_markerColor).append("\"");
            buffer.append("/> \r\n");
            return buffer.toString();            
        }
		
		private void initType()
		{
			s_type = new SDOType("ChartInfoLineInfo");
			try
			{
				s_type.addAttribute(ATTR_DRAW_LINES, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_DRAW_MARKERS, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_MARKER_COLOR, SDOType.STRING);
			}
			catch (Exception e) {}
		}
		
		private static SDOType s_type;
		
		private static final String ATTR_DRAW_LINES = "DL";
		private static final String ATTR_DRAW_MARKERS = "DM";
		private static final String ATTR_MARKER_COLOR = "MC";
		
		/**
		 * Lines are drawn and markers are not, unless a reader or caller changes it.
		 */
		public boolean m_drawLines = true;
		public boolean m_drawMarkers;
		public String m_markerColor;
		
		
		
		
        /**
         * line_info has no children, so startElement reads everything from the attributes and
         * returns FINISH_REQUEST.
         */
        public static class XMLParser extends AbstractXMLParser
        {
            public int startElement(Attributes attrs) throws SAXException
            {
                String s = attrs.getValue("draw_lines");
                // Here missing attributes read as false, unlike draw_lines in the DataObject reader. toXML
                // always writes both flags, so an element it writes keeps its values.
                m_info.m_drawLines = s == null ? false : s.equalsIgnoreCase("true");
                s = attrs.getValue("draw_markers");
                m_info.m_drawMarkers = s == null ? false : s.equalsIgnoreCase("true");
                m_info.m_markerColor = attrs.getValue("marker_color");
                return IXMLParser.FINISH_REQUEST;
            }
            
            
            
            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }
            
            public LineInfo m_info = new LineInfo();
            
            public static final String ELEMENT_TAG = "line_info";            
        }
	}

}

package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.IApplicationDocument;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.Utils;
import com.jgraph.graph.ConnectionSet;
import com.jgraph.graph.DefaultGraphModel;
import com.jgraph.graph.GraphConstants;
import com.jgraph.graph.GraphUndoManager;
import com.jgraph.graph.ParentMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class RDDocument extends DefaultGraphModel implements IApplicationDocument, 
	UndoableEditListener
{
    //report orientations
    public final static int PORTRAIT = 0;
    public final static int LANDSCAPE = 1;
	
	//names of the report bands
	public static final String BAND_TITLE = "Title";
	public static final String BAND_SUMMARY = "Summary";
	public static final String BAND_DETAILS = "Details";
	public static final String BAND_PAGE_HEADER = "Page header";
	public static final String BAND_PAGE_FOOTER = "Page footer";
	public static final String BAND_COLUMN_HEADER = "Column header";
	public static final String BAND_COLUMN_FOOTER = "Column footer";
    
	//locations of the bands
	public static final int LOCATION_TITLE = 0;
	public static final int LOCATION_SUMMARY = 1;
	public static final int LOCATION_COL_HEADER = 2;
	public static final int LOCATION_COL_FOOTER = 3;
	public static final int LOCATION_PAGE_HEADER = 4;
	public static final int LOCATION_PAGE_FOOTER = 5;
	public static final int LOCATION_GROUP_HEADER = 6;
	public static final int LOCATION_GROUP_FOOTER = 7;
	public static final int LOCATION_DETAILS = 8;
	
	
	//document properties
	private ReportProperties m_properties;
	
	//report characteristics
	private RDBand m_titleBand;
	private RDBand m_summaryBand;
	private RDBand m_detailBand;
	private RDBand m_pageHeaderBand;
	private RDBand m_pageFooterBand;
	private RDBand m_columnHeaderBand;
	private RDBand m_columnFooterBand;
	private LinkedList m_groupBands;   //list of grouping bands of type RDGroup
	
	//domain version to which the report is associated
	private IDomainVersion m_domainVersion;
	
	//undo manager
	private GraphUndoManager m_graphUndoManager;
	
	//save listeners (which we need to inform when the user is saving the document)
	private LinkedList m_saveListeners;
	
	//change flag
	private boolean m_isDirty = false;
	
	//fonts available to the document (RDFont objects)
	private HashSet m_fonts;
	
	//name of the report
	private transient String m_reportName;

	//whether the user is allowed to change the document contents
	private boolean m_editingEnabled;
    
    //callback to find out the actual report settings for a report template at runtime
    private transient IReportCallback m_callback;
	
	//document properties constants
	private static final String ATTR_ELEMENTS = "Elems";
	private static final String ATTR_BANDS = "Bands";
	private static final String ATTR_GROUPS = "Groups";
	private static final String ATTR_PROPS = "Props";
	private static final String ATTR_EXTERNAL_FONTS = "ExtFonts";
	private static final String ATTR_FONT_PATH = "FontPath";
	private static final String ATTR_ELEM = "Elem";
   
	private static SDOType m_type = null;
	private static SDOType m_elemType = null;
	private static SDOType m_fontType = null;
	
	public RDDocument(IDomainVersion domainVersion, IReportCallback callback, boolean editingEnabled)
    {
        m_domainVersion = domainVersion;
        m_editingEnabled = editingEnabled;
        m_callback = callback;
        m_titleBand = new RDBand(BAND_TITLE, 70);
        m_pageHeaderBand = new RDBand(BAND_PAGE_HEADER, 70);
        m_columnHeaderBand = new RDBand(BAND_COLUMN_HEADER, 50);
        m_detailBand = new RDBand(BAND_DETAILS, 100);
        m_columnFooterBand = new RDBand(BAND_COLUMN_FOOTER, 50);
        m_pageFooterBand = new RDBand(BAND_PAGE_FOOTER, 70);
        m_summaryBand = new RDBand(BAND_SUMMARY, 70);
        m_properties = new ReportProperties();
        init();
    }
    
    private RDDocument()
    {
        init();
    }
    
    private void init()
    {
        m_groupBands = new LinkedList();
        m_saveListeners = new LinkedList();
        m_graphUndoManager = new GraphUndoManager();
        
        m_fonts = RDFont.loadDefaultFonts();
		
		addUndoableEditListener(this);
		
		if (m_type == null)
			initType();
    }

    public ReportProperties getProperties()
    {
        return m_properties;
    }
    
    public void setProperties(ReportProperties props)
    {
        m_properties = props.deepCopy();
    }
	
	public IDomainVersion getDomainVersion()
	{
		return m_domainVersion;
	}
    
    public boolean isEditingEnabled()
    {
        return m_editingEnabled;
    }
    
    public void setEditingEnabled(boolean v)
    {
        m_editingEnabled = v;
    }
    
    public String getEntityOrGroupOwner()
    {
        return m_callback == null ? null : m_callback.getEntityOrGroupName();
    }
    
	/**
	 * Returns name of the entity or group iterated by the report
	 */
	public String getIteratedObjectOrGroup()
	{
        return m_callback == null ? null : m_callback.getIteratedEntityOrGroup();
	}
    
    public void setReportCallback(IReportCallback callBack)
    {
        m_callback = callBack;
    }
	
	/**
	 * Returns number of columns on the report
	 */
	public int getColumnNmb()
	{
		return m_properties.m_colNmb;
	}
    
    public void setColumnNmb(int m_colNmb)
    {
        m_properties.m_colNmb = m_colNmb;
        m_isDirty = true;
    }
	
	/**
	 * Returns report page width
	 */
	public int getPageWidth()
	{
		return m_properties.m_pageWidth;
	}
    
    public void setPageWidth(int m_pageWidth)
    {
        m_properties.m_pageWidth = m_pageWidth;
        m_isDirty = true;
    }
	
	/**
	 * Returns report page height
	 */
	public int getPageHeight()
	{
		return m_properties.m_pageHeight;
	}
    
    public void setPageHeight(int m_pageHeight)
    {
        m_properties.m_pageHeight = m_pageHeight;
        m_isDirty = true;
    }
	
	/**
	 * Returns report column width
	 */
	public int getColumnWidth()
	{
		return m_properties.m_colWidth;
	}
    
    public void setColumnWidth(int m_colWidth)
    {
        m_properties.m_colWidth = m_colWidth;
        m_isDirty = true;
    }
	
	/**
	 * Returns spacing between the report columns
	 */
	public int getColumnSpacing()
	{
		return m_properties.m_colSpacing;
	}
    
    public void setColumnSpacing(int m_colSpacing)
    {
        m_properties.m_colSpacing = m_colSpacing;
        m_isDirty = true;
    }
    
    public byte getPrintOrder()
    {
        return m_properties.m_printOrder;
    }
    
    public void setPrintOrder(byte order)
    {
        m_properties.m_printOrder = order;
        m_isDirty = true;
    }
	
	/**
	 * Returns report left margin
	 */	
	public int getLeftMargin()
	{
		return m_properties.m_leftMargin;
	}
    
    public void setLeftMargin(int m_leftMargin)
    {
        m_properties.m_leftMargin = m_leftMargin;
        m_isDirty = true;
    }
	
	/**
	 * Returns report right margin
	 */		
	public int getRightMargin()
	{
		return m_properties.m_rightMargin;
	}
    
    public void setRightMargin(int m_rightMargin)
    {
        m_properties.m_rightMargin = m_rightMargin;
        m_isDirty = true;
    }
	
	/**
	 * Returns report top margin
	 */		
	public int getTopMargin()
	{
		return m_properties.m_topMargin;
	}
    
    public void setTopMargin(int m_topMargin)
    {
        m_properties.m_topMargin = m_topMargin;
        m_isDirty = true;
    }
			
	/**
	 * Returns report bottom margin
	 */
	public int getBottomMargin()
	{
		return m_properties.m_bottomMargin;
	}
    
    public void setBottomMargin(int m_bottomMargin)
    {
        m_properties.m_bottomMargin = m_bottomMargin;
        m_isDirty = true;
    }
		
	/**
	 * Returns content of the title band
	 */
	public RDBand getTitleBand()
	{
		return m_titleBand;
	}
    
    public void setTitleBand(RDBand m_titleBand)
    {
        this.m_titleBand = m_titleBand;
        m_isDirty = true;
    }
		
	/**
	 * Returns content of the summary band
	 */
	public RDBand getSummaryBand()
	{
		return m_summaryBand;
	}
    
    public void setSummaryBand(RDBand m_summaryBand)
    {
        this.m_summaryBand = m_summaryBand;
        m_isDirty = true;
    }
		
	/**
	 * Returns content of the detail band
	 */
	public RDBand getDetailBand()
	{
		return m_detailBand;
	}
    
    public void setDetailBand(RDBand m_detailBand)
    {
        this.m_detailBand = m_detailBand;
        m_isDirty = true;
    }
		
	/**
	 * Returns content of the page header band
	 */
	public RDBand getPageHeaderBand()
	{
		return m_pageHeaderBand;
	}
    
    public void setPageHeaderBand(RDBand m_pageHeaderBand)
    {
        this.m_pageHeaderBand = m_pageHeaderBand;
        m_isDirty = true;
    }
		
	/**
	 * Returns content of the page footer band
	 */
	public RDBand getPageFooterBand()
	{
		return m_pageFooterBand;
	}
    
    public void setPageFooterBand(RDBand m_pageFooterBand)
    {
        this.m_pageFooterBand = m_pageFooterBand;
        m_isDirty = true;
    }
		
	/**
	 * Returns content of the column header band
	 */
	public RDBand getColumnHeaderBand()
	{
		return m_columnHeaderBand;
	}
    
    public void setColumnHeaderBand(RDBand m_columnHeaderBand)
    {
        this.m_columnHeaderBand = m_columnHeaderBand;
        m_isDirty = true;
	}
		
	/**
	 * Returns content of the column footer band
	 */
	public RDBand getColumnFooterBand()
	{
		return m_columnFooterBand;
	}
    
    public void setColumnFooterBand(RDBand m_columnFooterBand)
    {
        this.m_columnFooterBand = m_columnFooterBand;
        m_isDirty = true;
    }
			
	/**
	 * Returns name of the report, if it is assigned to the 
	 * document
	 */
	public String getReportName()
	{
		return m_reportName;
	}
    
    public void setReportName(String name)
    {
        m_reportName = name;
    }
		
	/**
	 * Returns all bands available on the report.
	 * @return Vector of RDBand objects.
	 */
	public Vector getAllBands()
	{
		Vector bands = new Vector();
		bands.add(m_titleBand);
		bands.add(m_pageHeaderBand);
		bands.add(m_columnHeaderBand);
		
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();
			bands.add(group);
		}
		
		bands.add(m_detailBand);
		bands.add(m_columnFooterBand);
		bands.add(m_pageFooterBand);
		bands.add(m_summaryBand);
		
		return bands;		
	}
	
	/**
	 * Sets bands for the document.
	 * @param bandInfos - vector of BandInfo objects
	 * @return list of all groups which can be or were deleted as part of this operation (because they were not defined
	 * in the bandInfos object)
	 */
	public Collection setBands(Vector bandInfos)
	{
		//must have at least 7 bands
		if (bandInfos == null || bandInfos.size() < 7)			
			return null;

		BandInfo info = (BandInfo)bandInfos.get(0);
		if (info.m_band == null || !info.m_band.getName().equals(BAND_TITLE))
			return null;
		else
			m_titleBand = info.m_band.deepCopy();
		
		info = (BandInfo)bandInfos.get(1);
		if (info.m_band == null || !info.m_band.getName().equals(BAND_PAGE_HEADER))
			return null;
		else
			m_pageHeaderBand = info.m_band.deepCopy();
			
		info = (BandInfo)bandInfos.get(2);
		if (info.m_band == null || !info.m_band.getName().equals(BAND_COLUMN_HEADER))
			return null;
		else
			m_columnHeaderBand = info.m_band.deepCopy();
		
		Collection deletedGroups = deleteOldGroups(bandInfos); 
			
		int i = 3;
		String prevGroupName = null;
		for (; i < bandInfos.size(); i++)
		{
			info = (BandInfo)bandInfos.get(i);
			if (info.m_group == null)
				//all groups should be set, we are dealing with
				//standard bands at this stage
				break;
			else	
			{
				RDGroup oldGroup = null;
				if (info.m_oldName != null)
					oldGroup = getGroup(info.m_oldName);	
				
				if (oldGroup != null)
				{
					//we know the group by the old name, replace it
					//using its current header name
					String oldName = oldGroup.getHeader().getName();
					setGroup(oldName, info.m_group);
					
					//move the group to its new position if needed
					int oldIdx = m_groupBands.indexOf(info.m_group);
					int newIdx = i - 3;
					if (oldIdx != -1 && oldIdx != newIdx)
					{
						m_groupBands.remove(oldIdx);
						m_groupBands.add(newIdx, info.m_group);
					}
				}				
				else
				{
					//new group				
					if (prevGroupName == null)
						//this is the first group we are adding, its reference
						//is null - simply add it at the end of the list!
						m_groupBands.add(info.m_group);
					else
						insertGroupAfter(info.m_group, prevGroupName);
				}
				
				prevGroupName = info.m_group.getName();
			}
		}
		
		//here we know that i should point to the first detail band
		if (i != bandInfos.size() - 4)
			//should have exactly 4 bands left
			return deletedGroups;
		
		info = (BandInfo)bandInfos.get(i);
		if (info.m_band == null || !info.m_band.getName().equals(BAND_DETAILS))
			return deletedGroups;
		else
			m_detailBand = info.m_band.deepCopy();
			
		info = (BandInfo)bandInfos.get(i+1);
		if (info.m_band == null || !info.m_band.getName().equals(BAND_COLUMN_FOOTER))
			return deletedGroups;
		else
			m_columnFooterBand = info.m_band.deepCopy();
			
		info = (BandInfo)bandInfos.get(i+2);
		if (info.m_band == null || !info.m_band.getName().equals(BAND_PAGE_FOOTER))
			return deletedGroups;
		else
			m_pageFooterBand = info.m_band.deepCopy();
			
		info = (BandInfo)bandInfos.get(i+3);
		if (info.m_band == null || !info.m_band.getName().equals(BAND_SUMMARY))
			return deletedGroups;
		else
			m_summaryBand = info.m_band.deepCopy();

		m_isDirty = true;		
		return deletedGroups;
	}
	
	/**
	 * Returns band or group for the band name.
	 * @return if band or group is found RDBand or RDGroup object is returned
	 * (null otherwise). 
	 */
	public Object getBandOrGroup(String bandName)
	{
		if (bandName.equals(m_titleBand.getName()))
			return m_titleBand;
		else if (bandName.equals(m_pageHeaderBand.getName()))
			return m_pageHeaderBand;
		else if (bandName.equals(m_columnHeaderBand.getName()))
			return m_columnHeaderBand;
		else if (bandName.equals(m_detailBand.getName()))
			return m_detailBand;
		else if (bandName.equals(m_columnFooterBand.getName()))
			return m_columnFooterBand;
		else if (bandName.equals(m_pageFooterBand.getName()))
			return m_pageFooterBand;
		else if (bandName.equals(m_summaryBand.getName()))
			return m_summaryBand;
		else
		{
			ListIterator iter = m_groupBands.listIterator();
			while (iter.hasNext())
			{
				RDGroup group = (RDGroup)iter.next();
				if (group.getHeader().getName().equals(bandName) ||
					group.getFooter().getName().equals(bandName))
				{
					return group;
				}				
			}
			
			return null;
		}
	}
	
	/**
	 * Returns location for the band name (group headers and footers are also handled). 
	 * @return if band found, one of the location integer constants of the band is returned
	 * (-1 otherwise). 
	 */
	public int getLocation(String bandName)
	{
		if (bandName.equals(m_titleBand.getName()))
			return LOCATION_TITLE;
		else if (bandName.equals(m_pageHeaderBand.getName()))
			return LOCATION_PAGE_HEADER;
		else if (bandName.equals(m_columnHeaderBand.getName()))
			return LOCATION_COL_HEADER;
		else if (bandName.equals(m_detailBand.getName()))
			return LOCATION_DETAILS;
		else if (bandName.equals(m_columnFooterBand.getName()))
			return LOCATION_COL_FOOTER;
		else if (bandName.equals(m_pageFooterBand.getName()))
			return LOCATION_PAGE_FOOTER;
		else if (bandName.equals(m_summaryBand.getName()))
			return LOCATION_SUMMARY;
		else
		{
			ListIterator iter = m_groupBands.listIterator();
			while (iter.hasNext())
			{
				RDGroup group = (RDGroup)iter.next();
				if (group.getHeader().getName().equals(bandName))
					return LOCATION_GROUP_HEADER;
				else if (group.getFooter().getName().equals(bandName))
					return LOCATION_GROUP_FOOTER;
			}
			
			return -1;
		}
	}
	
	/**
	 * Returns band for the band name (groups are also handled). 
	 * @return if band is found appropriate RDBand object is returned
	 * (null otherwise). 
	 */
	public RDBand getBand(String bandName)
	{
		Object bandOrGroup = getBandOrGroup(bandName);
		if (bandOrGroup instanceof RDGroup)
		{
			RDGroup group = (RDGroup)bandOrGroup;
			RDBand header = group.getHeader();
			if (header.getName().equals(bandName))
				return header;
			else
				return group.getFooter();
		}
		else			
			return (RDBand)bandOrGroup;
	}
	
	/**
	 * Sets band for the given band name. Note that the band name cannot be changed.
	 */
	public void setBand(String bandName, Object newBand)
	{
		if (bandName.equals(m_titleBand.getName()))
		{
			if (!(newBand instanceof RDBand))
				return;
			m_titleBand = ((RDBand)newBand).deepCopy();
		}
		else if (bandName.equals(m_pageHeaderBand.getName()))
		{
			if (!(newBand instanceof RDBand))
				return;
			m_pageHeaderBand = ((RDBand)newBand).deepCopy();
		}
		else if (bandName.equals(m_columnHeaderBand.getName()))
		{
			if (!(newBand instanceof RDBand))
				return;
			m_columnHeaderBand = ((RDBand)newBand).deepCopy();
		}
		else if (bandName.equals(m_detailBand.getName()))
		{
			if (!(newBand instanceof RDBand))
				return;
			m_detailBand = ((RDBand)newBand).deepCopy();
		}
		else if (bandName.equals(m_columnFooterBand.getName()))
		{
			if (!(newBand instanceof RDBand))
				return;
			m_columnFooterBand = ((RDBand)newBand).deepCopy();
		}
		else if (bandName.equals(m_pageFooterBand.getName()))
		{
			if (!(newBand instanceof RDBand))
				return;
			m_pageFooterBand = ((RDBand)newBand).deepCopy();
		}
		else if (bandName.equals(m_summaryBand.getName()))
		{
			if (!(newBand instanceof RDBand))
				return;			
			m_summaryBand = ((RDBand)newBand).deepCopy();
		}
		else
		{
			if (!(newBand instanceof RDGroup))
				return;
			setGroup(bandName, (RDGroup)newBand);
		}
		m_isDirty = true;
	}
		
	/**
	 * Returns fonts available to the document.
	 * @return HashSet of RDFont objects
	 */
	public HashSet getAvailableFonts()
	{
		return m_fonts;
	}
	
	/**
	 * Adds the font to the document.
	 * @param fontPath - font's path, in the client or server environment
	 * @return Object of the RDFont class, it will be instantiated so the contained font can be 
	 * used for rendering (e.g. for creating Font decendants with appropriate styles and sizes)
	 * The object will be added to the fonts set of the document.
	 */
	public RDFont addFont(String fontPath)
	{
		FileInputStream fileStream = null;
		try
		{
			fileStream = new FileInputStream(new File(fontPath));
			Font font = Font.createFont(Font.TRUETYPE_FONT, fileStream);
			RDFont newFont =  new RDFont(font.getFontName(), fontPath, false);
			if (m_fonts.contains(newFont))
				return null;
			
			//register the font with the graphics environment through reflection
	        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	        Method m = GraphicsEnvironment.class.getMethod("registerFont", new Class[] {Font.class});
	        if (m != null)
	        {
	        	System.out.println("Registering font with the OS");
		        Object o = m.invoke(ge, new Object[] {font});
		        System.out.println("Returned " + o);
			}
				
			m_fonts.add(newFont);
			return newFont;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (fileStream != null)
			{
				try
				{
					fileStream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Deletes the font from the document.
	 * @param  fontName - logical font name
	 * @return true if the font has been deleted, false otherwise
	 */
	public boolean deleteFont(String fontName)
	{
		Iterator iter = m_fonts.iterator();
		while (iter.hasNext())
		{
			RDFont font = (RDFont)iter.next();
			if (font.m_fontName != null && font.m_fontName.equals(fontName))
			{
				iter.remove();
				return true;
			}
		}
		
		return false;		
	}

	public String[] getGroupNames()
	{
		int sz = m_groupBands.size();
		if (sz == 0)
			return null;
		
		String[] groupNames = new String[sz];
		
		int i=0;
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();
			groupNames[i] = group.getName();
			i++;
		}
		return groupNames;
	}
	
	/**
	 * Returns group of the given name, if it already exists on the report.
	 * @param groupName - group's name (case sensitive)
	 * @return RDGroup object or null if the group does not exist
	 */
	public RDGroup getGroup(String groupName)
	{
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();
			if (group.getName().equals(groupName))
				return group;
		}

		return null;
	}
	
	/**
	 * Returns group when one of its bands has the given name
	 * @param name - report band name
	 * @return RDGroup object or null
	 */
	public RDGroup getGroupByHeaderOrFooterName(String name)
	{
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();
			String headerName = group.getHeader().getName();
			String footerName = group.getFooter().getName();
			if (headerName.equals(name) || footerName.equals(name))
				return group;
		}
		
		return null;
	}
	
	/**
	 * Inserts new group into the group list just before the group
	 * with the name specified by groupNameBefore. groupNameBefore
	 * has to have been already among groups on the report. 
	 * Groups after that group will be shifted by one.
	 * @param group - group to add
	 * @param groupNameBefore - for insertion position
	 * @return true if the new group has been inserted
	 */
	public boolean insertGroupBefore(RDGroup newGroup, String groupNameBefore)
	{
		String newName = newGroup.getName();
		
		int beforeIdx = -1;
		int i=0;
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();
			String name = group.getName();
			if (name.equals(newName))
				return false;
				
			if (name.equals(groupNameBefore))
				beforeIdx = i;

			i++;				
		}		
		
		if (beforeIdx == -1)
			return false;
		else
		{
			m_groupBands.add(beforeIdx, newGroup);
			m_isDirty = true;
			return true;
		}
	}
	
	/**
	 * Inserts new group into the group list just after the group
	 * with the name specified by groupNameAfter. groupNameAfter
	 * has to have been already among groups on the report. 
	 * @param group - group to add
	 * @param groupNameAfter - for insertion position
	 * @return true if the new group has been inserted
	 */
	public boolean insertGroupAfter(RDGroup newGroup, String groupNameAfter)
	{
		String newName = newGroup.getName();
		
		int afterIdx = -1;
		int i=0;
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();
			String name = group.getName();
			if (name.equals(newName))
				return false;
				
			if (name.equals(groupNameAfter))
				afterIdx = i;

			i++;				
		}		
		
		if (afterIdx == -1)
			return false;
		else
		{
			m_groupBands.add(afterIdx+1, newGroup);
			m_isDirty = true;
			return true;
		}
	}
		
	/**
	 * Adds group to the report. This group has to be newly created, with
	 * Old name (in the RDGroup) field unspecified!
	 * @param group - new group to add
	 */
	public void addGroup(RDGroup group)
	{
		m_groupBands.add(group);
		m_isDirty = true;
	}	
	
	/**
	 * Deletes the group with a given name from the report
	 * @param groupName
	 */
	public boolean deleteGroup(String groupName)
	{
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();
			if (group.getName().equals(groupName))
			{
				iter.remove();
				m_isDirty = true;
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Attempt to delete the document element 
	 *
	 */
	public void deleteElement(Object element) throws Exception
	{
		if (element instanceof RDCell)
		{
			Object[] cells = new Object[]{element};
			remove(cells);
		}
		m_isDirty = true;
	}
	
	public void startMacroTransaction(String title)
	{
	}

	public void endMacroTransaction(String title, Object initiatorInfo)
	{
	}
	
	public void rollbackMacroTransaction(Object initiatorInfo)
	{
	}
	
	public GraphUndoManager getGraphUndoManager()
	{
		return m_graphUndoManager;
	}
    
    public void undoableEditHappened(UndoableEditEvent e)
    {
    	m_graphUndoManager.addEdit(e.getEdit());
    }
 	
	/**
	 * Adds a save listener, which will be informed when user is attempting 
	 * to save the document
	 * @param listener - IDocumentSaveListener object
	 */
	public void addSaveListener(IDocumentSaveListener listener)
	{
		m_saveListeners.add(listener);
	}
	
	/**
	 * Removes document save listener (previously added by addSaveListener)
	 */
	public void removeSaveListener(IDocumentSaveListener listener)	
	{
		m_saveListeners.remove(listener);
	}
	
	/**
	 * Returns paths to external resources which can be used by the document
	 * (fonts and images).
	 * @return Collection of Strings - paths
	 */
	public Collection getExternalResourcePaths()
	{
		Vector results = new Vector();
		
		int sz = getRootCount();
		for (int i=0; i<sz;i++)
		{
			RDCell cell = (RDCell)getRootAt(i);
			Collection c = cell.getExternalResourcePaths();
			if (c != null)
				results.addAll(c);
		}
		
		Iterator iter = m_fonts.iterator();
		while (iter.hasNext())
		{
			RDFont font = (RDFont)iter.next();
			if (font.m_externalPath != null)
				results.add(font.m_externalPath);
		}
				
		return results.size() > 0 ? results : null;
	}
	
	/**
	 * Sets external resources path for the document, so that the external
	 * fonts and images refer to the given directory on disk.
	 * @param path - directory path
	 */
	public void setExternalResourcePath(String path)
	{
		int sz = getRootCount();
		for (int i=0; i<sz;i++)
		{
			RDCell cell = (RDCell)getRootAt(i);
			try
			{
				cell.setExternalResourcePath(path);
			}
			catch (Exception e)
			{
				System.err.println(e.getMessage());
			}
		}
		
		Iterator iter = m_fonts.iterator();
		while (iter.hasNext())
		{
			RDFont font = (RDFont)iter.next();
			if (font.m_externalPath != null)
			{
				File f = new File(font.m_externalPath);
				font.m_externalPath = path + "/" + f.getName();
			}
		}
	}
	
	/**
	 * Specified in the ancestor, here it is overriden to indicate when
	 * the report is changed.
	 */
	public void insert(Object[] roots, Map attrs, ConnectionSet cs, ParentMap pm, UndoableEdit[] edits)
	{
		super.insert(roots, attrs, cs, pm, edits);
		m_isDirty = true;
	}
	
	/**
	 * Specified in the ancestor, here it is overriden to indicate when
	 * the report is changed.
	 */
	public void edit(Map attrs, ConnectionSet cs, ParentMap pm, UndoableEdit[] edits)
	{
		super.edit(attrs, cs, pm, edits);
		m_isDirty = true;
	}
	
	/**
	 * Attaches rule expression to the simple element. 
	 * @param cell - element to attach rule conditions to (must not be of the RDConditionCell type)
	 * @return RDConditionCell object, which will be formally linked to the document
	 * (returns null if the element already has the conditions attached)
	 */ 
	public RDConditionCell attachConditions(RDCell cell)
	{
		if (cell instanceof RDConditionCell)
			return null;
			
		else
		{
			RDConditionCell newCell = new RDConditionCell(cell.getBandName(), cell);
			remove(new Object[] {cell});
			
			Map viewMap = GraphConstants.createMap();
			viewMap.put(newCell, GraphConstants.cloneMap(newCell.getAttributes()));

			insert(new Object[] {newCell}, viewMap, null, null, null);	
			return newCell;
		}
	}
	
	public boolean hasChanged()
	{
		return m_isDirty;
	}
	
	public void clearDirtyFlag()
	{
		m_isDirty = false;
	}
	
	/**
	 * Document document save listener is not important when 
	 * the document can be saved to the database straightaway. 
	 * For other types of documents the method should provide additional
	 * processing before the document is saved.
	 * @throws Exception
	 */
	public void saveInitiated() throws Exception
	{
		//allow all save listeners to prepare to the save
		ListIterator iter = m_saveListeners.listIterator();
		while (iter.hasNext())
		{
			IDocumentSaveListener listener = (IDocumentSaveListener)iter.next();
			listener.saveInitiated(this);
		}
		
		//lastly, mark the document as not changed!
		//do it only here when we are sure that the
		//save will go through!
		m_isDirty = false;
	}

	/**
	 * Informs the save listeners that the document is being closed.
	 * @throws Exception
	 */
	public void closeInitiated() throws Exception
	{
		//allow all save listeners to prepare to the close
		ListIterator iter = m_saveListeners.listIterator();
		while (iter.hasNext())
		{
			IDocumentSaveListener listener = (IDocumentSaveListener)iter.next();
			listener.closeInitiated(this);
		}
	}

	public void validateTag(String tagContents) throws Exception
	{
		JasperConverter.validateReportArithmeticExpression(tagContents);
	}
	
	/**
	 * This method is called when the rule status nodes which are currently
	 * employed by the document have been renamed.
	 * @param renamedElements
	 */
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		boolean changed = false;
		int sz = getRootCount();
		for (int i=0; i<sz;i++)
		{
			RDCell cell = (RDCell)getRootAt(i);
			if (cell.elementsRenamed(renamedElements, helper))			
				changed = true;		
		}
		
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();
			if (group.elementsRenamed(renamedElements, helper))
				changed = true;			
		}		
		
		return changed;	
	}
	
	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(m_type);
		
		try
		{
			//elements
			int sz = getRootCount();
			DataObject[] elemDobs = new DataObject[sz];
			
			for (int i=0; i<sz;i++)
			{
				RDCell cell = (RDCell)getRootAt(i);
				DataObject cDob = cell.asDataObject();
				byte[] bytes = Utils.serializeObject(cDob, false);
				elemDobs[i] = new SimpleDataObject(m_elemType);
				elemDobs[i].setAttributeValue(ATTR_ELEM, bytes);
			}
			dob.setAttributeValue(ATTR_ELEMENTS, elemDobs);
			
			//bands
			DataObject[] bDobs = new DataObject[7];
			bDobs[0] = m_titleBand.asDataObject();
			bDobs[1] = m_pageHeaderBand.asDataObject();
			bDobs[2] = m_columnHeaderBand.asDataObject();
			bDobs[3] = m_detailBand.asDataObject();
			bDobs[4] = m_columnFooterBand.asDataObject();
			bDobs[5] = m_pageFooterBand.asDataObject();
			bDobs[6] = m_summaryBand.asDataObject();
			dob.setAttributeValue(ATTR_BANDS, bDobs);
			
			//groups
			if (m_groupBands.size() > 0)
			{
				DataObject[] gDobs = new DataObject[m_groupBands.size()];
				int i = 0;
				ListIterator iter = m_groupBands.listIterator();
				while (iter.hasNext())
				{
					RDGroup group = (RDGroup)iter.next();
					gDobs[i] = group.asDataObject();
					i++;
				}
				dob.setAttributeValue(ATTR_GROUPS, gDobs);
			}
			else
				dob.setAttributeValue(ATTR_GROUPS, null);
			
			//properties
			DataObject[] pDobs = new DataObject[] {m_properties.asDataObject()};
			dob.setAttributeValue(ATTR_PROPS, pDobs);
			
			Vector extPaths = new Vector();
			Iterator iter = m_fonts.iterator();
			while (iter.hasNext())
			{
				RDFont font = (RDFont)iter.next();
				if (font.m_externalPath != null)
					extPaths.add(font.m_externalPath);
			}
			
			sz = extPaths.size();
			if (sz == 0)
			{
				dob.setAttributeValue(ATTR_EXTERNAL_FONTS, null);
				return dob;
			}
			
			DataObject[] d = new DataObject[sz];						
			for (int i=0;i<sz; i++)
			{
				String path = (String)extPaths.get(i);
				d[i] = new SimpleDataObject(m_fontType);
				d[i].setAttributeValue(ATTR_FONT_PATH, path);									
			}
			dob.setAttributeValue(ATTR_EXTERNAL_FONTS, d);
		}
		catch (Exception e)
		{
			System.err.println("Couldn't convert the document into data object " + e.getMessage());
			return null;
		}
		
		return dob;
	}
	
    /**
     * @param dob - DataObject to read data from
     * @param domainVersion
     * @param dirPath - optional dir path to load resources from
     * @return Initialised RDDocument object
     * @throws DataObjectException
     */
	public static RDDocument fromDataObject(DataObject dob, IDomainVersion domainVersion, String dirPath)
		throws DataObjectException
	{
		RDDocument doc = new RDDocument();
		doc.m_domainVersion = domainVersion;
		
		//properties		
		DataObject[] pDobs = (DataObject[])dob.getAttributeValue(ATTR_PROPS);
		if (pDobs == null || pDobs.length == 0)
		{
			System.err.println("Invalid structure of report document properties. Using default");
			doc.m_properties = new ReportProperties();				
		}
		else
			doc.m_properties = ReportProperties.fromDataObject(pDobs[0]);
		
		//groups are read before bands
		DataObject[] gDobs = (DataObject[])dob.getAttributeValue(ATTR_GROUPS);
		if (gDobs != null && gDobs.length > 0)
		{
			for (int i=0; i<gDobs.length; i++)
			{
				RDGroup group = RDGroup.fromDataObject(gDobs[i]);
				doc.m_groupBands.add(group);
			}
		}

		//bands
		DataObject[] bDobs = (DataObject[])dob.getAttributeValue(ATTR_BANDS);
		if (bDobs == null || bDobs.length < 7)
			throw new DataObjectException("Cannot read report bands from the data object");
		
		doc.m_titleBand = RDBand.fromDataObject(bDobs[0]);
		doc.m_pageHeaderBand = RDBand.fromDataObject(bDobs[1]);
		doc.m_columnHeaderBand = RDBand.fromDataObject(bDobs[2]);
		doc.m_detailBand = RDBand.fromDataObject(bDobs[3]);
		doc.m_columnFooterBand = RDBand.fromDataObject(bDobs[4]);
		doc.m_pageFooterBand = RDBand.fromDataObject(bDobs[5]);
		doc.m_summaryBand = RDBand.fromDataObject(bDobs[6]);

		//document elements
		DataObject[] elemDobs = (DataObject[])dob.getAttributeValue(ATTR_ELEMENTS);		
		if (elemDobs != null && elemDobs.length > 0)
		{
			for (int i=0; i<elemDobs.length; i++)
			{
				byte[] elemBytes = (byte[])elemDobs[i].getAttributeValue(ATTR_ELEM);
				if (elemBytes != null)
				{
					try
					{
						DataObject eDob = 
							(DataObject)Utils.deserializeObject(elemBytes, false);
									
						String className = 
							(String)eDob.getAttributeValue("IServParam_FQN");							
						className = Utils.replaceString(className, "com.quarevan.uiconfiguration.reportdesigner.model", "com.quarevan.shared.reportdesigner");
						if (className == null)
							System.out.println("Class name for the report element is not defined. Ignoring the element");
						else
						{
							Class clazz = Class.forName(className, false, RDDocument.class.getClassLoader());
							Object o = RDCell.class.isAssignableFrom(clazz) ? clazz.newInstance() : null;
							
							if (!(o instanceof RDCell))
								System.out.println("Invalid class name for the report element. Ignoring the element");
							else
							{
								RDCell rdCell = (RDCell)o;
								rdCell.initialiseFromDataObject(eDob);
								doc.addCell(rdCell);
							}
						}																				
					}
					catch (Exception e)
					{
						System.out.println("Invalid class name for the report element. Ignoring the element");
					}
				}
			}
		}

		try
		{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_EXTERNAL_FONTS);
			if (d != null && d.length > 0)
			{
				for (int i=0;i<d.length;i++)
				{
					String extPath = (String)d[i].getAttributeValue(ATTR_FONT_PATH);
					File f = new File(extPath);
					if (!f.exists())
					{
						if (dirPath == null || !(new File(dirPath + "/" + f.getName()).exists()))
						{
							System.err.println("Unable to read external font from " + extPath);
							continue;
						}
						else
						{
							extPath = dirPath + "/" + f.getName();
							doc.addFont(extPath);
						}
					}
					else
						doc.addFont(extPath);
				}
			}		
		}
		catch (InvalidParameterException ipe)
		{
		}
		
		doc.m_isDirty = false;
		doc.m_graphUndoManager.discardAllEdits();
		return doc;
	}	

	/**
	 * Sets properties for the list of cells. Note that there has to be at least 
	 * one cell in the list!
	 * @param cells Object array
	 * @param props hashtable - property name constants defined in RDCell
	 * @param leaveUnchangedIfAbsent - whether unspecified values will be
	 * left unchanged (or set to their defaults)
	 */
	public void setProperties(Object[] cells, Hashtable props, boolean leaveUnchangedIfAbsent)
	{
		Map propsMap = GraphConstants.createMap();
		Vector undoableEdits = new Vector();

        if (cells == null || cells.length <= 0)
            return;
		
		for (int i=0; i<cells.length; i++)
		{
			Vector removedAttrs = new Vector();
			
			RDCell rdCell = (RDCell)cells[i];
			UndoableEdit edit = rdCell.setProperties(props, leaveUnchangedIfAbsent);
			if (edit != null)
				undoableEdits.add(edit);
			
			Map attrs = GraphConstants.cloneMap(rdCell.getAttributes());

			Object value = props.get("value");
			if (value != null)
			{
				if (rdCell instanceof RDTagCell && value instanceof String)
					value = RDTagCell.stripTags((String)value);
					
				GraphConstants.setValue(attrs, value);
			}
			else
			{
				if (!leaveUnchangedIfAbsent)
					GraphConstants.setValue(attrs, "");
			}
			
			Integer dx = (Integer)props.get(RDCell.DELTA_X_PROP);
			Integer dy = (Integer)props.get(RDCell.DELTA_Y_PROP);
			Double dw = (Double)props.get(RDCell.DELTA_W_PROP);
			Double dh = (Double)props.get(RDCell.DELTA_H_PROP);
			if (dx == null && dy == null && dw == null && dh == null)
			{
				Rectangle bounds = (Rectangle)props.get("bounds");
				if (bounds != null)
					GraphConstants.setBounds(attrs, bounds);
			}
			else
			{
				//bounds are changed relatively to their current values
				Rectangle bounds = GraphConstants.getBounds(rdCell.getAttributes());
				if (bounds != null)
				{
					Rectangle b = (Rectangle)bounds.clone();
					if (dx != null)
						b.x = b.x + dx.intValue();
						
					if (dy != null)
						b.y = b.y + dy.intValue();
						
					if (dw != null)
						b.width = (int)((double)b.width * dw.doubleValue());
						
					if (dh != null)
						b.height = (int)((double)b.height * dh.doubleValue());
					GraphConstants.setBounds(attrs, b);
				}
			}
				
			Boolean opaque = (Boolean)props.get("opaque");
			if (opaque != null && !opaque.booleanValue())
			{
				//transparent
				attrs.remove("backgroundColor");
				removedAttrs.add("backgroundColor");
				GraphConstants.setOpaque(attrs, false);
			}
			else
			{
				Color fillColor = (Color)props.get("backgroundColor");
				if (fillColor != null)
					GraphConstants.setBackground(attrs, fillColor);
				GraphConstants.setOpaque(attrs, true);
			}
		
			int foreColorSupport = getForegroundColorSupportLevel(rdCell);
			if (foreColorSupport != RDCell.NOT_SUPPORTED)
			{			
				Color fColor = (Color)props.get("foregroundColor");
				if (fColor != null)
					GraphConstants.setForeground(attrs, fColor);
			}
			
			int lineColorSupport = getLineColorSupportLevel(rdCell);
			Color lineColor = (Color)props.get("bordercolor");
			if (lineColor != null && lineColorSupport != RDCell.NOT_SUPPORTED)
				GraphConstants.setBorderColor(attrs, lineColor);
			else
			{
				if (!leaveUnchangedIfAbsent)
				{
					removedAttrs.add("bordercolor");
					attrs.remove("bordercolor");
				}
			}
			
			//dash pattern: 0 - plain, 1 - dashes, 2 - dots
			Integer dash = (Integer)props.get("dashPattern");
			if (dash == null)
			{
				if (!leaveUnchangedIfAbsent)
					GraphConstants.setDashPattern(attrs, new float[0]);
			}
			else if (dash.intValue() == 0)
				GraphConstants.setDashPattern(attrs, new float[0]);
			else if (dash.intValue() == 1)
				GraphConstants.setDashPattern(attrs, new float[] {6});
			else if (dash.intValue() == 2)
				GraphConstants.setDashPattern(attrs, new float[] {0,8});

			Float lw = (Float)props.get("linewidth");
			if (lw != null)
				GraphConstants.setLineWidth(attrs, lw);

			String fontName = (String)props.get("fontName");
			if (fontName != null)
				GraphConstants.setFontName(attrs, fontName);
	
			Integer fontStyle = (Integer)props.get("fontStyle");
			if (fontStyle != null)
			{
				GraphConstants.setFontStyle(attrs, fontStyle.intValue());
			}
			else
			{
				//may have "delta"
				int fs = GraphConstants.getFontStyle(attrs);
				Boolean deltaBold = (Boolean)props.get(RDCell.DELTA_BOLD_PROP);				
				if (deltaBold != null)
				{
					int style = getFontStyleToSet(fs, Font.BOLD, deltaBold.booleanValue());
					if (style != -1)
						GraphConstants.setFontStyle(attrs, style);
				}
					
				Boolean deltaIt = (Boolean)props.get(RDCell.DELTA_ITALIC_PROP);				
				if (deltaIt != null)
				{
					int style = getFontStyleToSet(fs, Font.ITALIC, deltaIt.booleanValue());
					if (style != -1)
						GraphConstants.setFontStyle(attrs, style);
				}					
			}
			
			Float fontSize = (Float)props.get("fontSize");		
			if (fontSize != null)
				GraphConstants.setFontSize(attrs, fontSize);
		
			Integer alignment = (Integer)props.get("horizontalAlignment");
			if (alignment != null)			
				GraphConstants.setHorizontalAlignment(attrs, alignment);

			Integer va = (Integer)props.get("verticalAlignment");
			if (va != null)			
				GraphConstants.setVerticalAlignment(attrs, va);

			List p = (List)props.get("points");
			if (p != null && p.size() == 2)
				GraphConstants.setPoints(attrs, p);

			if (removedAttrs.size() > 0)		
				GraphConstants.setRemoveAttributes(attrs, removedAttrs.toArray());	
		
			propsMap.put(cells[i], attrs);
		}
		
		UndoableEdit[] edits = null;
		if (undoableEdits.size() > 0)
		{
			edits = new UndoableEdit[undoableEdits.size()];
			for (int i=0; i<undoableEdits.size(); i++)
				edits[i] = (UndoableEdit)undoableEdits.get(i);
		}
		
		//update the cells contents in the graph
		edit(propsMap, null, null, edits);
	}
    
    //states whether operation <curStyle> = <existing font style> ^ or   <styleType> can be performed
    //states whether <curStyle> existing font style can be unset (reset) by removing <styleType> from it
    //if so, returns the new ORed font style to set all the effects
    //otherwises returns -1
    public static int getFontStyleToSet(int curStyle, int styleType, boolean on)
    {
        if (on)
        {
            if (curStyle == -1)
                return styleType;
            else
            {
                if ((curStyle & styleType) != 0)
                    return -1;
                else if (curStyle != Font.PLAIN)
                    return curStyle|styleType;
                else
                    return styleType;
            }
        }
        else
        {
            //reset
            if (curStyle == -1)
                return -1;
            else
                return curStyle & (~styleType);            
        }
    }
	
	private void setGroup(String bandName, RDGroup newGroup)
	{
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();			
			String headerName = group.getHeader().getName();
			String footerName = group.getFooter().getName();			
			if (headerName.equals(bandName) ||
					footerName.equals(bandName))
			{
				if (!group.getName().equals(newGroup.getName()))
				{
					//the name of the group has been changed - we
					//need to change the band name for the cells
					//associated with the bands in this group
					String newHeaderName = newGroup.getHeader().getName();
					String newFooterName = newGroup.getFooter().getName();
						
					int sz = getRootCount();
					for (int i=0; i<sz;i++)
					{
						RDCell cell = (RDCell)getRootAt(i);
						String cBandName = cell.getBandName();
						if (cBandName.equals(headerName))
							cell.setBandName(newHeaderName);
						else if (cBandName.equals(footerName))
							cell.setBandName(newFooterName);
					}
				}
				iter.set(newGroup);
				break;						
			}
		}
	}
	
	/**
	 * Initialises standard presentation of the specified data object
	 * in the report (report components are added to the document).
	 * @param callback - a callback
	 * @param title - report title
	 * @param attrNames - vector of Strings containing all data object
	 * attribute names which users selected
	 */
	public void initialiseStandardPresentation(IReportCallback callback, String title, Vector attrNames)
    {
        m_callback = callback;
        
        int sz = getRootCount();
		
		//first of all, initialise report title (according to the data group name)
		for (int i=0; i<sz; i++)
		{
			Object root = getRootAt(i);
			if (root instanceof RDCell)
			{
				RDCell rdCell = (RDCell)root;
				//initialise report title
				if (rdCell.getBandName().equals(m_titleBand.getName()))
				{
					if (rdCell instanceof RDTextCell)
					{
						Object o = rdCell.getUserObject();
						if (o == null)
							continue;
						if (o.toString().equals("Title"))
						{
							//the text is kept both as the user object and as the value in the attributes
							rdCell.setUserObject(title);
							GraphConstants.setValue(rdCell.getAttributes(), title);
						}
					}
				}
			}
		}
		
		int attrsSz = attrNames.size();
		if (attrsSz == 0)
		{
			return;
		}
		
		int totalWidth = 795 - 20 - 16;
		int elemWidth = (totalWidth - (attrsSz - 1)) / attrsSz;
		if (elemWidth <= 1)
			elemWidth = 5;
		for (int i=0; i<attrsSz; i++)
		{
			String attrName = (String)attrNames.get(i);			
			int x = 21 + i*elemWidth + i;
			
			//column header of the group
			RDTextCell newCell = new RDTextCell(m_titleBand.getName());
			newCell.setUserObject(Utils.insertSpacesBeforeCapitals(attrName, true));
				
			Map viewMap = new Hashtable();
			Map map = GraphConstants.createMap();
			GraphConstants.setBounds(map, new Rectangle(new Point(x, 81), new Dimension(elemWidth, 24)));
			GraphConstants.setBackground(map, new Color(34, 100, 165));
			GraphConstants.setForeground(map, Color.white);
			GraphConstants.setFontName(map, "Arial");
			GraphConstants.setFontSize(map, 12);				
			GraphConstants.setFontStyle(map, Font.BOLD);				
			GraphConstants.setVerticalAlignment(map, SwingConstants.CENTER);			
			viewMap.put(newCell, map);
			insert(new Object[] {newCell}, viewMap, null, null, null);

			//vertical separator
			int lineX = x + elemWidth; 
			createLine(lineX, 81, lineX, 104, m_titleBand.getName());
			
			//column
			RDTagCell newTagCell = new RDTagCell(m_detailBand.getName());
			String templateOwner = m_callback.getEntityOrGroupName();
			if (templateOwner != null)
				newTagCell.setUserObject(templateOwner + "." + attrName);
			newTagCell.setStretch(true);
			
			//default hyperlink for the column
			newTagCell.setHyperlink(new HyperlinkInfo(HyperlinkInfo.EDIT_ENTITY, null, null, HyperlinkInfo.TARGET_DEFAULT));

			viewMap = new Hashtable();
			map = GraphConstants.createMap();
			GraphConstants.setBounds(map, new Rectangle(new Point(x, 1), new Dimension(elemWidth, 22)));
			GraphConstants.setBackground(map, Color.white);
			GraphConstants.setForeground(map, Color.black);
			GraphConstants.setFontName(map, "Arial");
			GraphConstants.setFontSize(map, 12);				
			GraphConstants.setFontStyle(map, Font.PLAIN);				
			GraphConstants.setVerticalAlignment(map, SwingConstants.CENTER);			
			viewMap.put(newTagCell, map);
			insert(new Object[] {newTagCell}, viewMap, null, null, null);

			//vertical separator
			createLine(lineX, 0, lineX, 22, m_detailBand.getName());			
		}  
    }
	
	/**
	 * Initialises standard presentation of the specified data object
	 * in the report (report components are added to the document).
	 * @param reportTitle - report title
	 * @param objectName - data object Java name (used for specifying the tag)
	 * @param attrNames - vector of Strings containing all data object
	 * attribute names which users selected
	 */
	public void initialiseStandardReport(String reportTitle, String objectName, Vector attrNames)
    {
        int sz = getRootCount();
		int width = -1;

		//first of all, initialise report title (according to the data group name)
		for (int i=0; i<sz; i++)
		{
			Object root = getRootAt(i);
			if (root instanceof RDCell)
			{
				RDCell rdCell = (RDCell)root;
				//initialise report title
				if (rdCell.getBandName().equals(m_titleBand.getName()) ||
						rdCell.getBandName().equals(m_pageFooterBand.getName()))
				{
					if (rdCell instanceof RDTextCell)
					{
						Object o = rdCell.getUserObject();
						if (o == null)
							continue;
						if (o.toString().equals("Title"))
						{
							rdCell.setUserObject(reportTitle);
							GraphConstants.setValue(rdCell.getAttributes(), reportTitle);
						}
					}
				}
				else if (rdCell.getBandName().equals(m_columnHeaderBand.getName()) &&
							rdCell instanceof RDRectangleCell)
				{
					width = GraphConstants.getBounds(rdCell.getAttributes()).width;
				}
			}
		}
		
		int attrsSz = attrNames.size();
		if (width == -1 || attrsSz == 0)
		{
			return;
		}
		
		int elemWidth = (width - 2*2 - (attrsSz - 1)) / attrsSz;
		if (elemWidth <= 1)
			elemWidth = 5;
		for (int i=0; i<attrsSz; i++)
		{
			String attrName = (String)attrNames.get(i);			
			int x = 2 + i*elemWidth + i;
			
			//column header of the group
			RDTextCell newCell = new RDTextCell(m_columnHeaderBand.getName());
			newCell.setUserObject(Utils.insertSpacesBeforeCapitals(attrName, true));
				
			Map viewMap = new Hashtable();
			Map map = GraphConstants.createMap();
			GraphConstants.setBounds(map, new Rectangle(new Point(x, 0), new Dimension(elemWidth, 14)));
			GraphConstants.setBackground(map, new Color(85, 85, 85));
			GraphConstants.setForeground(map, Color.white);
			GraphConstants.setFontName(map, "Arial");
			GraphConstants.setFontSize(map, 8);				
			GraphConstants.setFontStyle(map, Font.PLAIN);				
			GraphConstants.setVerticalAlignment(map, SwingConstants.TOP);			
			viewMap.put(newCell, map);
			insert(new Object[] {newCell}, viewMap, null, null, null);

			//column
			RDTagCell newTagCell = new RDTagCell(m_detailBand.getName());
			newTagCell.setUserObject(objectName + "." + attrName);
			newTagCell.setStretch(true);

			viewMap = new Hashtable();
			map = GraphConstants.createMap();
			GraphConstants.setBounds(map, new Rectangle(new Point(x, 0), new Dimension(elemWidth, 13)));
			GraphConstants.setBackground(map, Color.white);
			GraphConstants.setForeground(map, Color.black);
			GraphConstants.setFontName(map, "Arial");
			GraphConstants.setFontSize(map, 8);				
			GraphConstants.setFontStyle(map, Font.PLAIN);				
			GraphConstants.setVerticalAlignment(map, SwingConstants.TOP);			
			viewMap.put(newTagCell, map);
			insert(new Object[] {newTagCell}, viewMap, null, null, null);
		}  
    }
	
	public int getFillColorSupportLevel(RDCell cell)
	{
		if (cell instanceof RDConditionCell)
			return RDCell.NOT_SUPPORTED;
		
		else if (cell instanceof RDEllipseCell)
			return RDCell.OPTIONAL;
	
		else if (cell instanceof RDImageCell)
			return RDCell.OPTIONAL;
	
		else if (cell instanceof RDLineCell)
			return RDCell.NOT_SUPPORTED;
	
		else if (cell instanceof RDRectangleCell)
			return RDCell.OPTIONAL;
	
		else if (cell instanceof RDSubreportCell)
			return RDCell.OPTIONAL;
	
		else if (cell instanceof RDTagCell)
		{
            if (isImageTag((RDTagCell)cell))
                return RDCell.NOT_SUPPORTED;
            else
                return RDCell.OPTIONAL;
        }
	
		else if (cell instanceof RDTextCell)
			return RDCell.OPTIONAL;
		
		return RDCell.NOT_SUPPORTED;
	}
	
	public int getLineColorSupportLevel(RDCell cell)
	{	
		if (cell instanceof RDConditionCell)
			return RDCell.NOT_SUPPORTED;
		
		else if (cell instanceof RDEllipseCell)
			return RDCell.OPTIONAL;
	
		else if (cell instanceof RDImageCell)
			return RDCell.OPTIONAL;
	
		else if (cell instanceof RDLineCell)
			return RDCell.MANDATORY;
	
		else if (cell instanceof RDRectangleCell)
        {
            String templateOwner = getEntityOrGroupOwner();
            if (templateOwner == null)
                return RDCell.OPTIONAL;
            else
                return RDCell.NOT_SUPPORTED;
        }
	
		else if (cell instanceof RDSubreportCell)
			return RDCell.NOT_SUPPORTED;
	
		else if (cell instanceof RDTagCell)
		{
			if (isImageTag((RDTagCell)cell))
				return RDCell.OPTIONAL;
			else
				return RDCell.NOT_SUPPORTED;
		}
	
		else if (cell instanceof RDTextCell)
			return RDCell.NOT_SUPPORTED;
		
		else
			return RDCell.NOT_SUPPORTED;
	}
	
	public int getForegroundColorSupportLevel(RDCell cell)
	{
		if (cell instanceof RDTagCell)
		{
			if (isImageTag((RDTagCell)cell))			
				return RDCell.NOT_SUPPORTED;
			else
				return RDCell.MANDATORY;
		}
		else if (cell instanceof RDTextCell)
			return RDCell.MANDATORY;
		else
			return RDCell.NOT_SUPPORTED;
	}	
	
	/**
	 * Updates the report cells with new properties.
	 * Note that this method passes on the prepared properties. It does not trigger
	 * the callback for the specific cell properties (so the user will not 
	 * get an opportunity to edit additional properties for a given cell, if applicable).
	 * @param propsMap - Map containing mapping between cells and Map objects describing
	 * the properties to set
	 */
	public void updateCells(Map propsMap)
	{
		edit(propsMap, null, null, null);
	}    
    
    public static boolean isIterativeBand(String bandName)
    {
        if (bandName == null || 
            bandName.equals(RDDocument.BAND_SUMMARY) ||
            bandName.equals(RDDocument.BAND_TITLE))
            return false;
        else
            return true;
    }
	
	private Collection deleteOldGroups(Vector bandInfos)
	{
		Vector results = new Vector();
	
		ListIterator iter = m_groupBands.listIterator();
		while (iter.hasNext())
		{
			RDGroup group = (RDGroup)iter.next();
			String groupName = group.getName();
			
			boolean found = false;
			for (int i=3; i < bandInfos.size(); i++)
			{
				BandInfo info = (BandInfo)bandInfos.get(i);
				if (info.m_group == null)
					//all groups should be set, we are dealing with
					//standard bands at this stage
					break;
				else if (info.m_oldName != null && info.m_oldName.equals(groupName))
				{
					found = true;
					break;
				}
			}
			
			if (!found)
			{
				//deleting
				results.add(group);
				
				//remove from the list
				iter.remove();
				//delete all components on this band
				String headerName = group.getHeader().getName();
				String footerName = group.getFooter().getName();
				Vector cells = new Vector();
				int sz = getRootCount();
				for (int i=0; i<sz;i++)
				{
					RDCell cell = (RDCell)getRootAt(i);
					String cBandName = cell.getBandName();
					if (cBandName.equals(headerName) ||
						cBandName.equals(footerName))
					{
						//delete it!
						cells.add(cell);
					}
				}			
					
				if (cells.size() > 0)
					remove(cells.toArray());
			}
		}
		
		return results;
	}
    
    void addCell(RDCell rdCell)
    {
    	Hashtable viewMap = new Hashtable();
		viewMap.put(rdCell, rdCell.getAttributes());
        insert(new Object[] {rdCell}, viewMap, null, null, null);
    }
    
    private boolean isImageTag(RDTagCell tagCell)
	{
		try
		{
			ASTTagStatement stmt = RuleUtils.getTagStatement(tagCell.toString());
			if (stmt == null || stmt.m_format != null)
				return false;
			IArithmeticNode arNode = stmt.getArithmeticNode();
			if (arNode == null)
				return false;
			
			EntityAttribute ea = RuleUtils.getEntityAttribute(arNode, m_domainVersion);
			if (ea != null && EntityAttributeType.isPictureType(ea.getType()))
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	  
	/**
	 * Helper method for creating report line
	 */
	private void createLine(int x1, int y1, int x2, int y2, String band)
	{
		RDLineCell cell = new RDLineCell(band);
		cell.setStretch(true);
					
		Hashtable viewMap = new Hashtable();
		Map map = GraphConstants.createMap();
		
		Point p1 = new Point(x1,y1);
		Point p2 = new Point(x2, y2);
		ArrayList pts = new ArrayList(2);
		pts.add(p1);
		pts.add(p2);
		GraphConstants.setPoints(map, pts);
		GraphConstants.setBounds(map, RDLineCell.getBoundsFromPoints(p1, p2));

		GraphConstants.setBorderColor(map, Color.black);
		viewMap.put(cell, map);
		insert(new Object[] {cell}, viewMap, null, null, null);
	}
	
	private void initType()
	{
		m_type = new SDOType("RDDocument");
		m_elemType = new SDOType("RDDocumentElement");
		m_fontType = new SDOType("RDDocumentFont");
		
		try
		{
			m_elemType.addAttribute(ATTR_ELEM, SDOType.OPAQUE);
			m_fontType.addAttribute(ATTR_FONT_PATH, SDOType.STRING);
		
			m_type.addAttribute(ATTR_ELEMENTS, m_elemType);
			m_type.addAttribute(ATTR_BANDS, new RDBand(null, 0).getSDOType());
			m_type.addAttribute(ATTR_GROUPS, new RDGroup(null).getSDOType());
			m_type.addAttribute(ATTR_PROPS, new ReportProperties().getSDOType());
			m_type.addAttribute(ATTR_EXTERNAL_FONTS, m_fontType);
		}
		catch (Exception e)
		{			
		}
	}
	
	/********************************************************************************
		Various classes
	********************************************************************************/
	
	public static class ReportProperties
	{
		//print orders constants
		public static final byte PRINT_ORDER_VERTICAL = 1;
		public static final byte PRINT_ORDER_HORIZONTAL = 2;

		public int m_colNmb = 1;
    	public int m_pageWidth = 595;
    	public int m_pageHeight = 842;
		public int m_orientation = RDDocument.PORTRAIT;
    	public int m_colWidth = 555;
    	public int m_colSpacing = 0;
    	public int m_leftMargin = 20;
    	public int m_rightMargin = 20;
    	public int m_topMargin = 30;
    	public int m_bottomMargin = 30;
		public byte m_printOrder = PRINT_ORDER_VERTICAL;
		
		private static SDOType m_type = null;
		
		private static final String ATTR_COL_NMB = "CNmb";
		private static final String ATTR_PAGE_WIDTH = "PWidth";
		private static final String ATTR_PAGE_HEIGHT = "PHeight";
		private static final String ATTR_ORIENTATION = "Or";
		private static final String ATTR_COL_WIDTH = "CWidth";
		private static final String ATTR_COL_SPACING = "CSpac";
		private static final String ATTR_LEFT_MARGIN = "LMarg";
		private static final String ATTR_RIGHT_MARGIN = "RMarg";
		private static final String ATTR_TOP_MARGIN = "TMarg";
		private static final String ATTR_BOTTOM_MARGIN = "BMarg";
		private static final String ATTR_PRINT_ORDER = "POrder";

		public ReportProperties()
		{
			if (m_type == null)
				initType();
		}
		
		public ReportProperties deepCopy()
		{
			ReportProperties copy = new ReportProperties();
			copy.m_colNmb = m_colNmb;
			copy.m_pageWidth = m_pageWidth;
			copy.m_pageHeight = m_pageHeight;
			copy.m_orientation = m_orientation;
			copy.m_colWidth = m_colWidth;
			copy.m_colSpacing = m_colSpacing;
			copy.m_leftMargin = m_leftMargin;
			copy.m_rightMargin = m_rightMargin;
			copy.m_topMargin = m_topMargin;
			copy.m_bottomMargin = m_bottomMargin;
			copy.m_printOrder = m_printOrder;
			return copy;
		}
		
		public static ReportProperties fromDataObject(DataObject dob)
			throws DataObjectException
		{
			ReportProperties props = new ReportProperties();
			
			try
			{
				Integer bm = (Integer)dob.getAttributeValue(ATTR_BOTTOM_MARGIN);
				if (bm == null)
					System.err.println("Bottom margin property is not defined. Using default");					
				else
					props.m_bottomMargin = bm.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Bottom margin property is not defined. Using default");					
			}
				
			try
			{
				Integer tm = (Integer)dob.getAttributeValue(ATTR_TOP_MARGIN);
				if (tm == null)
					System.err.println("Top margin property is not defined. Using default");					
				else
					props.m_topMargin = tm.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Top margin property is not defined. Using default");					
			}

			try
			{
				Integer lm = (Integer)dob.getAttributeValue(ATTR_LEFT_MARGIN);
				if (lm == null)
					System.err.println("Left margin property is not defined. Using default");					
				else
					props.m_leftMargin = lm.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Left margin property is not defined. Using default");					
			}

			try
			{
				Integer rm = (Integer)dob.getAttributeValue(ATTR_RIGHT_MARGIN);
				if (rm == null)
					System.err.println("Right margin property is not defined. Using default");					
				else
					props.m_rightMargin = rm.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Right margin property is not defined. Using default");					
			}

			try
			{
				Integer cn = (Integer)dob.getAttributeValue(ATTR_COL_NMB);
				if (cn == null)
					System.err.println("Column number property is not defined. Using default");					
				else
					props.m_colNmb = cn.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Column number property is not defined. Using default");					
			}

			try
			{
				Integer cs = (Integer)dob.getAttributeValue(ATTR_COL_SPACING);
				if (cs == null)
					System.err.println("Column spacing property is not defined. Using default");					
				else
					props.m_colSpacing = cs.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Column spacing property is not defined. Using default");					
			}

			try
			{
				Integer cw = (Integer)dob.getAttributeValue(ATTR_COL_WIDTH);
				if (cw == null)
					System.err.println("Column width property is not defined. Using default");					
				else
					props.m_colWidth = cw.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Column width property is not defined. Using default");					
			}

			try
			{
				Integer pw = (Integer)dob.getAttributeValue(ATTR_PAGE_WIDTH);
				if (pw == null)
					System.err.println("Page width property is not defined. Using default");					
				else
					props.m_pageWidth = pw.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Page width property is not defined. Using default");					
			}

			try
			{
				Integer ph = (Integer)dob.getAttributeValue(ATTR_PAGE_HEIGHT);
				if (ph == null)
					System.err.println("Page height property is not defined. Using default");					
				else
					props.m_pageHeight = ph.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Page height property is not defined. Using default");					
			}
			
			try
			{
				Integer o = (Integer)dob.getAttributeValue(ATTR_ORIENTATION);
				if (o == null)
					System.err.println("Orientation property is not defined. Using default");					
				else
					props.m_orientation = o.intValue();
			}
			catch (InvalidParameterException ipe)
			{	
				System.err.println("Orientation property is not defined. Using default");					
			}

			try
			{
				Integer o = (Integer)dob.getAttributeValue(ATTR_PRINT_ORDER);
				if (o != null)
					props.m_printOrder = o.byteValue();
			}
			catch (InvalidParameterException ipe)
			{	
			}

			return props;
		}
		
		public DataObject asDataObject()
		{
			DataObject dob = new SimpleDataObject(m_type);
			try
			{
				dob.setAttributeValue(ATTR_BOTTOM_MARGIN, new Integer(m_bottomMargin));
				dob.setAttributeValue(ATTR_TOP_MARGIN, new Integer(m_topMargin));
				dob.setAttributeValue(ATTR_LEFT_MARGIN, new Integer(m_leftMargin));
				dob.setAttributeValue(ATTR_RIGHT_MARGIN, new Integer(m_rightMargin));
				dob.setAttributeValue(ATTR_COL_NMB, new Integer(m_colNmb));
				dob.setAttributeValue(ATTR_COL_SPACING, new Integer(m_colSpacing));
				dob.setAttributeValue(ATTR_COL_WIDTH, new Integer(m_colWidth));
				dob.setAttributeValue(ATTR_PAGE_WIDTH, new Integer(m_pageWidth));
				dob.setAttributeValue(ATTR_PAGE_HEIGHT, new Integer(m_pageHeight));
				dob.setAttributeValue(ATTR_ORIENTATION, new Integer(m_orientation));
				dob.setAttributeValue(ATTR_PRINT_ORDER, new Integer(m_printOrder));
			}
			catch (InvalidParameterException ipe)
			{
			}
							
			return dob;		
		}
		
		public SDOType getSDOType()
		{
			return m_type;								
		}
		
		private void initType()
		{
			m_type = new SDOType("RDReportProps");
			
			try
			{
				m_type.addAttribute(ATTR_BOTTOM_MARGIN, SDOType.INT32);
				m_type.addAttribute(ATTR_TOP_MARGIN, SDOType.INT32);
				m_type.addAttribute(ATTR_LEFT_MARGIN, SDOType.INT32);
				m_type.addAttribute(ATTR_RIGHT_MARGIN, SDOType.INT32);
				m_type.addAttribute(ATTR_COL_NMB, SDOType.INT32);
				m_type.addAttribute(ATTR_COL_SPACING, SDOType.INT32);
				m_type.addAttribute(ATTR_COL_WIDTH, SDOType.INT32);
				m_type.addAttribute(ATTR_PAGE_HEIGHT, SDOType.INT32);
				m_type.addAttribute(ATTR_PAGE_WIDTH, SDOType.INT32);
				m_type.addAttribute(ATTR_ORIENTATION, SDOType.INT32);
				m_type.addAttribute(ATTR_PRINT_ORDER, SDOType.INT32);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public static class BandInfo
	{
		public RDGroup m_group;
		public RDBand m_band;
		public String m_oldName;
	}
}

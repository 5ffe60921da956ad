/*
 * Models a report-designer cell that draws a table: a query, a border style, and a list of
 * columns, each pairing a text header cell with a tag detail cell. applyInfo rebuilds the columns
 * from a TableInfo snapshot, and notifyCellChanged keeps the column cells sized to the table
 * cell's bounds. toJasperElements turns the columns into a JasperReports table component, with one
 * line box per cell that follows the border style. asDataObject and initialiseFromDataObject write
 * the cell to an SDO data object and read it back. TableEdit carries TableInfo through the
 * property table: execute applies one, and getProperties captures the current state as one.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.jgraph.graph.GraphConstants;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.components.table.BaseColumn;
import net.sf.jasperreports.components.table.DesignCell;
import net.sf.jasperreports.components.table.StandardColumn;
import net.sf.jasperreports.components.table.StandardTable;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.design.JRDesignComponentElement;
import net.sf.jasperreports.engine.design.JRDesignDatasetRun;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.type.LineStyleEnum;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class RDTableCell extends RDCell {
	/**
	 * Key in the property table under which a TableInfo travels. TableEdit.execute reads it, and
	 * TableEdit.getProperties writes the current state under it.
	 */
	public static final String TABLE_INFO_PROP = "TableInfo";
	
	/**
	 * Border style codes used by createJasperColumn. FULL draws every side of every cell and HORZ
	 * draws only top and bottom. HORZ_VERT draws top and bottom, plus the left edge of the first
	 * column and the right edge of the last. NO draws nothing. Any other value draws all four
	 * sides.
	 */
	public static final int BORDER_STYLE_FULL = 0;
	public static final int BORDER_STYLE_HORZ = 1;
	public static final int BORDER_STYLE_HORZ_VERT = 2;
	public static final int BORDER_STYLE_NO = 3;
	
	private Query m_query;
	/**
	 * Null means no table has been defined. When it is not null, notifyCellChanged and
	 * TableInfo(cell) read firstElement, so they need at least one column.
	 */
	private Vector<TableColumn> m_columns;
	private int m_borderStyle = BORDER_STYLE_FULL;
	
	/**
	 * Attribute names in this cell's SDO type, shared by initType, asDataObject and
	 * initialiseFromDataObject.
	 */
	private static String ATTR_QUERY = "Query";
	private static String ATTR_COLUMNS = "Columns";
	private static String ATTR_BORDER_STYLE = "BC";
	
	/**
	 * This is an instance field and starts null, so every constructor runs initType and builds a
	 * fresh type.
	 */
	private SDOType s_type;

	public RDTableCell(String bandName) {
		super(bandName);
		if (s_type == null)
			initType();
	}

	public RDTableCell() {
		if (s_type == null)
			initType();
	}

	public Query getQuery()
	{
		return m_query;
	}
	
	public void setQuery(Query q)
	{
		m_query = q;
	}
	
	public Vector<TableColumn> getColumns()
	{
		return m_columns;
	}
	
	public void setColumns(Vector<TableColumn> columns)
	{
		m_columns = columns;
	}
	
	public int getBorderStyle()
	{
		return m_borderStyle;
	}
	
	public void setBorderStyle(int bs)
	{
		m_borderStyle = bs;
	}
	
	@Override
	public Object clone() {
		// Copies only these fields itself. The column vector is new, but it holds the same
		// TableColumn objects, so the header and detail cells and the query are shared with the
		// original.
		RDTableCell clone = new RDTableCell(m_bandName);
		clone.m_query = m_query;
		clone.m_columns = m_columns == null ? null : new Vector<TableColumn>(m_columns);
		clone.m_borderStyle = m_borderStyle;
		return clone;
	}
	
	@Override
	public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent)
	{
		// The returned TableEdit applies the default properties and then any TableInfo found under
		// TABLE_INFO_PROP.
		return new TableEdit(this, props, leaveUnchangedIfAbsent);
	}
	
	@Override
	public Collection toJasperElements(IJasperBuilderHelper helper) throws Exception {
		Vector results = new Vector(1);
		
		// The helper registers this table and supplies the data source expression and dataset
		// name. When the expression is null, the table gets no dataset run.
		IJasperBuilderHelper.TableElementInfo info = helper.registerTableElement(this);
		
		StandardTable table = new StandardTable();
		
		if (info.m_dataSourceExpression != null)
		{
			JRDesignDatasetRun dsr = new JRDesignDatasetRun();
			dsr.setDataSourceExpression(info.m_dataSourceExpression);
			dsr.setDatasetName(info.m_dataSetName);
			table.setDatasetRun(dsr);
		}

		Vector<BaseColumn> columns = new Vector<BaseColumn>();
		
		// Null columns produce a table component with no columns. Each column's position is passed
		// on so the border rules can treat the first and last columns differently.
		int sz = m_columns == null ? 0 : m_columns.size();
		for (int i = 0; i < sz; i++)
		{
			TableColumn c = m_columns.get(i);
			BaseColumn bc = createJasperColumn(c, i, helper);
			columns.add(bc);
		}
		table.setColumns(columns);
		
		JRDesignComponentElement dcel = new JRDesignComponentElement();
		dcel.setComponent(table);
		// Marks the component as the JasperReports table component, in the standard components
		// namespace with the jr prefix.
		dcel.setComponentKey(new ComponentKey("http://jasperreports.sourceforge.net/jasperreports/components", "jr", "table"));
		
		setGenericJasperAttributes(dcel);
		
		results.add(dcel);
		return results;
	}
	
	@Override
	public void notifyCellChanged()
	{
		// Fits the column cells to the table cell's current bounds. Heights scale in proportion,
		// and columns whose width is -1 share whatever width the fixed columns leave free.
		Rectangle bounds = GraphConstants.getBounds(getAttributes());
		if (m_columns != null)
		{
			float heightAdjustmentFactor = 0;
			TableColumn firstColumn = m_columns.firstElement();
			// The first column's heights stand for all columns, because applyInfo gives every
			// column the same header height and the same detail height. Example: bounds height 60,
			// header 20 and detail 20 give a factor of 1.5, so each becomes 30. The factor stays 0
			// when the heights already add up, which skips rescaling.
			if (firstColumn.m_detailCell != null && firstColumn.m_headerCell != null)
			{
				Rectangle hb = GraphConstants.getBounds(firstColumn.m_headerCell.getAttributes());
				Rectangle db = GraphConstants.getBounds(firstColumn.m_detailCell.getAttributes());
				int existHeight = hb.height + db.height;
				if (bounds.height != existHeight)
					heightAdjustmentFactor = (float)bounds.height / existHeight;
			} 
			
			int undefinedWidth = -1;
			int undefinedNmb = 0;
			int totalDefinedWidth = 0;
			for (TableColumn c : m_columns)
			{
				if (c.m_width == -1)
					undefinedNmb++;
				else
					totalDefinedWidth += c.m_width;
			}
			
			// When every width is fixed, only the table's width changes, to the sum of the column
			// widths (for example 100+120 gives 220). The column cells keep their widths.
			if (undefinedNmb == 0)
			{
				bounds.width = totalDefinedWidth;
				GraphConstants.setBounds(getAttributes(), bounds);
			}
			else
			{
				// Example: bounds width 300 with widths 100, -1 and -1 gives (300-100)/2 = 100
				// each. A width of 80 gives (80-100)/2 = -10, which falls back to 50.
				undefinedWidth = (bounds.width - totalDefinedWidth) / undefinedNmb;
				if (undefinedWidth <= 0)
					undefinedWidth = 50; 
			}
			
			// Column bounds are rewritten only when a height must scale or some width is
			// undefined. Heights are truncated by the int cast, for example 20*1.5 gives 30.
			if (undefinedNmb > 0 || heightAdjustmentFactor > 0)
			{
				for (TableColumn c : m_columns)
				{
					Rectangle hb = GraphConstants.getBounds(c.m_headerCell.getAttributes());
					Rectangle db = GraphConstants.getBounds(c.m_detailCell.getAttributes());

					if (heightAdjustmentFactor > 0)
					{
						hb.height = (int)(hb.height * heightAdjustmentFactor);
						db.height = (int)(db.height * heightAdjustmentFactor);
					}
					
					if (c.m_width == -1)
					{
						hb.width = undefinedWidth;
						db.width = undefinedWidth;
					}
					
					GraphConstants.setBounds(c.m_headerCell.getAttributes(), hb);
					GraphConstants.setBounds(c.m_detailCell.getAttributes(), db);
				}
			}
		}
	}
	
	public void applyInfo(TableInfo info)
	{
		m_query = info.m_query;
		m_borderStyle = info.m_borderStyle;
		
		// Query and border style are already taken at this point. Without both header and detail
		// properties, the table is cleared instead of rebuilt.
		if (info.m_headerProps == null || info.m_detailProps == null)
		{
			m_columns = null;
			return;
		}
		
		Map attrs = getAttributes();
		
		Rectangle tableCellBounds = GraphConstants.getBounds(attrs);
		int undefinedWidth = -1;
		int undefinedNmb = 0;
		int totalDefinedWidth = 0;
		// The table cell's height becomes the header height plus the detail height. Every column
		// uses these same two heights.
		int totalHeight = info.m_detailProps.m_height + info.m_headerProps.m_height;

		for (TableInfo.TableColumnInfo tci : info.m_columns)
		{
			if (tci.m_width == -1)
				undefinedNmb++;
			else
				totalDefinedWidth += tci.m_width;
		}

		if (undefinedNmb > 0)
		{
			// Same sharing as in notifyCellChanged. The free width of the table cell is split
			// evenly among the -1 columns, with 50 as the floor when the result is not positive.
			undefinedWidth = (tableCellBounds.width - totalDefinedWidth) / undefinedNmb;
			if (undefinedWidth <= 0)
				undefinedWidth = 50; // TODO adjusting others
		}
		
		Vector<TableColumn> newColumns = new Vector<TableColumn>(info.m_columns.size());
		
		for (TableInfo.TableColumnInfo tci : info.m_columns)
		{
			TableColumn c = new TableColumn();
			c.m_tagExpression = tci.m_tagExpression;
			c.m_width = tci.m_width;
			
			c.m_headerCell = new RDTextCell();
			Map headerAttrs = c.m_headerCell.getAttributes();
			// A positive width is used as given, and anything else takes the shared undefined
			// width. A width of 0 is counted above as fixed, adding nothing, yet here it takes the
			// shared width.
			Rectangle bounds = new Rectangle(0, 0, tci.m_width > 0 ? tci.m_width : undefinedWidth, info.m_headerProps.m_height);
			GraphConstants.setBounds(headerAttrs, bounds);
			GraphConstants.setVerticalAlignment(headerAttrs, 0);
			GraphConstants.setHorizontalAlignment(headerAttrs, tci.m_alignment);
			GraphConstants.setFontName(headerAttrs, info.m_headerProps.m_fontName);
			GraphConstants.setFontSize(headerAttrs, info.m_headerProps.m_fontSize);
			GraphConstants.setFontStyle(headerAttrs, info.m_headerProps.m_fontStyle);
			GraphConstants.setForeground(headerAttrs, info.m_headerProps.m_fontColor);
			GraphConstants.setBackground(headerAttrs, info.m_headerProps.m_bgColor);
			// Both cells store the table's border color. createJasperColumn reads it from the
			// header cell only and uses it for both the header and the detail line boxes.
			GraphConstants.setBorderColor(headerAttrs, info.m_borderColor);
			GraphConstants.setValue(headerAttrs, tci.m_columnName);
			// The header shows the column name, and the detail cell's value and user object are
			// the tag expression.
			c.m_headerCell.setUserObject(tci.m_columnName);
			
			c.m_detailCell = new RDTagCell();
			Map detailAttrs = c.m_detailCell.getAttributes();
			bounds = new Rectangle(0, 0, tci.m_width > 0 ? tci.m_width : undefinedWidth, info.m_detailProps.m_height);
			GraphConstants.setBounds(detailAttrs, bounds);
			GraphConstants.setVerticalAlignment(detailAttrs, 0);
			GraphConstants.setHorizontalAlignment(detailAttrs, tci.m_alignment);
			GraphConstants.setFontName(detailAttrs, info.m_detailProps.m_fontName);
			GraphConstants.setFontSize(detailAttrs, info.m_detailProps.m_fontSize);
			GraphConstants.setFontStyle(detailAttrs, info.m_detailProps.m_fontStyle);
			GraphConstants.setForeground(detailAttrs, info.m_detailProps.m_fontColor);
			GraphConstants.setBackground(detailAttrs, info.m_detailProps.m_bgColor);
			GraphConstants.setBorderColor(detailAttrs, info.m_borderColor);
			GraphConstants.setValue(detailAttrs, tci.m_tagExpression);
			c.m_detailCell.setUserObject(tci.m_tagExpression);
			
			newColumns.add(c);
		}
		
		// If any width is undefined, the table keeps its current width and the undefined columns
		// fill it. Otherwise the table shrinks or grows to the sum of the fixed widths.
		if (undefinedNmb == 0)
			tableCellBounds.width = totalDefinedWidth;
		tableCellBounds.height = totalHeight;
		GraphConstants.setBounds(attrs, tableCellBounds);
		
		// The new columns replace the old ones only after all of them are built.
		m_columns = newColumns;
	}
	
	private BaseColumn createJasperColumn(TableColumn tc, int colNmb, IJasperBuilderHelper helper) throws Exception
	{
		StandardColumn sc = new StandardColumn();
		// The column width and header height come from the header cell's bounds. The detail height
		// comes from the detail cell's own bounds.
		Rectangle bounds = GraphConstants.getBounds(tc.m_headerCell.getAttributes());
		sc.setWidth(bounds.width);
		DesignCell headerCell = new DesignCell();
		headerCell.setHeight(bounds.height);
		
		Color borderColor = GraphConstants.getBorderColor(tc.m_headerCell.getAttributes());
		JRLineBox box = headerCell.getLineBox();
		JRPen leftPen = box.getLeftPen();
		leftPen.setLineColor(borderColor);
		leftPen.setLineStyle(LineStyleEnum.SOLID);
		// With HORZ_VERT, vertical lines appear only at the outer edges: left on column 0, right
		// on the last column. This comparison uses m_columns, so the column index must belong to
		// it.
		if (m_borderStyle == BORDER_STYLE_HORZ_VERT)
		{
			leftPen.setLineWidth(colNmb == 0 ? 1 : 0);
		}
		else
		{
			leftPen.setLineWidth(m_borderStyle == BORDER_STYLE_HORZ || m_borderStyle == BORDER_STYLE_NO ? 0 : 1);
		}
		JRPen rightPen = box.getRightPen();
		rightPen.setLineColor(borderColor);
		rightPen.setLineStyle(LineStyleEnum.SOLID);
		if (m_borderStyle == BORDER_STYLE_HORZ_VERT)
		{
			rightPen.setLineWidth(colNmb == m_columns.size() - 1 ? 1 : 0);
		}
		else
		{
			rightPen.setLineWidth(m_borderStyle == BORDER_STYLE_HORZ || m_borderStyle == BORDER_STYLE_NO ? 0 : 1);
		}
		JRPen topPen = box.getTopPen();
		topPen.setLineColor(borderColor);
		topPen.setLineStyle(LineStyleEnum.SOLID);
		topPen.setLineWidth(m_borderStyle == BORDER_STYLE_NO ? 0 : 1);
		JRPen bottomPen = box.getBottomPen();
		bottomPen.setLineColor(borderColor);
		bottomPen.setLineStyle(LineStyleEnum.SOLID);
		bottomPen.setLineWidth(m_borderStyle == BORDER_STYLE_NO ? 0 : 1);
		
		// Only the first Jasper element that the header cell produces is placed into the table
		// cell.
		Collection headerElems = tc.m_headerCell.toJasperElements(helper);
		headerCell.addElement((JRDesignElement)headerElems.iterator().next());
		
		sc.setTableHeader(headerCell);
		
		Rectangle detBounds = GraphConstants.getBounds(tc.m_detailCell.getAttributes());
		DesignCell detailCell = new DesignCell();
		detailCell.setHeight(detBounds.height);
		box = detailCell.getLineBox();
		leftPen = box.getLeftPen();
		leftPen.setLineColor(borderColor);
		leftPen.setLineStyle(LineStyleEnum.SOLID);
		if (m_borderStyle == BORDER_STYLE_HORZ_VERT)
		{
			leftPen.setLineWidth(colNmb == 0 ? 1 : 0);
		}
		else
		{
			leftPen.setLineWidth(m_borderStyle == BORDER_STYLE_HORZ || m_borderStyle == BORDER_STYLE_NO ? 0 : 1);
		}
		rightPen = box.getRightPen();
		rightPen.setLineColor(borderColor);
		rightPen.setLineStyle(LineStyleEnum.SOLID);
		if (m_borderStyle == BORDER_STYLE_HORZ_VERT)
		{
			rightPen.setLineWidth(colNmb == m_columns.size() - 1 ? 1 : 0);
		}
		else
		{
			rightPen.setLineWidth(m_borderStyle == BORDER_STYLE_HORZ || m_borderStyle == BORDER_STYLE_NO ? 0 : 1);
		}
		topPen = box.getTopPen();
		topPen.setLineColor(borderColor);
		topPen.setLineStyle(LineStyleEnum.SOLID);
		topPen.setLineWidth(m_borderStyle == BORDER_STYLE_NO ? 0 : 1);
		bottomPen = box.getBottomPen();
		bottomPen.setLineColor(borderColor);
		bottomPen.setLineStyle(LineStyleEnum.SOLID);
		bottomPen.setLineWidth(m_borderStyle == BORDER_STYLE_NO ? 0 : 1);
		
		Collection detailElems = tc.m_detailCell.toJasperElements(helper);
		detailCell.addElement((JRDesignElement)detailElems.iterator().next());
		
		sc.setDetailCell(detailCell);
		
		return sc;
	}
	
	@Override
	public DataObject asDataObject()
	{
		// The query goes out as a one-element array and the columns as one data object each. A
		// null query or null column list is written as null.
		DataObject dob = new SimpleDataObject(s_type);
		setGenericValues(dob);
		try
		{
			if (m_query != null)
			{
				DataObject[] qDobs = new DataObject[1];
				qDobs[0] = m_query.asDataObject();
				dob.setAttributeValue(ATTR_QUERY, qDobs);
			}
			else
			{
				dob.setAttributeValue(ATTR_QUERY, null);
			}
			
			if (m_columns != null)
			{
				DataObject[] d = new DataObject[m_columns.size()];
				for (int i = 0; i < m_columns.size(); i++)
				{
					d[i] = m_columns.get(i).asDataObject();
				}
				
				dob.setAttributeValue(ATTR_COLUMNS, d);
			}
			else
			{
				dob.setAttributeValue(ATTR_COLUMNS, null);
			}

			dob.setAttributeValue(ATTR_BORDER_STYLE, new Integer(m_borderStyle));
		}
		catch (InvalidParameterException e)
		{
			// ignore
		}
		return dob;
	}
	
	@Override
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		// Each attribute is read in its own try block, so a failure in one leaves the others
		// loaded. Failures fall back to a null query, null columns and BORDER_STYLE_FULL.
		getGenericValues(dob);
		try
		{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_QUERY);
			if (d != null && d.length != 0)
			{
				m_query = new Query();
				m_query.initialiseFromDataObject(d[0]);
			}
			else
			{
				m_query = null;
			}
		}
		catch (Exception e)
		{
			m_query = null;
		}
		
		try
		{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_COLUMNS);
			// An empty column array is read as no table (null), not as an empty list.
			if (d != null && d.length != 0)
			{
				m_columns = new Vector<TableColumn>();
				for (int i = 0; i < d.length; i++)
				{
					TableColumn tc = new TableColumn();
					tc.initialiseFromDataObject(d[i]);
					m_columns.add(tc);
				}
			}
			else
			{
				m_columns = null;
			}
		}
		catch (Exception e)
		{
			m_columns = null;
		}

		try
		{
			m_borderStyle = ((Integer)dob.getAttributeValue(ATTR_BORDER_STYLE)).intValue();
		}
		catch (Exception e)
		{
			m_borderStyle = BORDER_STYLE_FULL;
		}
	}
	
	@Override
	public boolean accept(CellSearchCriteria criteria) {
		// Table cells never match a cell search.
		return false;
	}
	
	@Override
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		boolean changed = false;
		
		if (m_columns != null)
		{
			for (TableColumn tc : m_columns)
			{
				// A non-null result is the rewritten tag expression and replaces the old one. The
				// method returns true when any column tag or the query changed.
				String newTagExpr = ModelControllerUtils.checkTagAfterRename(tc.m_tagExpression, renamedElements, helper);
				if (newTagExpr != null)
				{
					tc.m_tagExpression = newTagExpr;
					changed = true;
				}
			}
		}
		
		if (m_query != null)
		{
			Query newQuery = ModelControllerUtils.checkQueryAfterRename(m_query, renamedElements, helper.getDomainVersion());
			if (newQuery != null)
			{
				m_query = newQuery;
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public Collection getExternalResourcePaths() {
		return null; // TODO stub
	}

	@Override
	public void setExternalResourcePath(String path) throws Exception {
		// TODO Stub
	}
	
	private void initType()
	{
		// The type holds the generic cell attributes plus the nested query type, the nested column
		// type and the INT32 border style. Exceptions while building it are ignored.
		s_type = new SDOType("RDTableCell");
		setGenericAttributes(s_type);
		try
		{
			s_type.addAttribute(ATTR_QUERY, new Query().getSDOType());
			s_type.addAttribute(ATTR_COLUMNS, new TableColumn().getSDOType());
			s_type.addAttribute(ATTR_BORDER_STYLE, SDOType.INT32);
		}
		catch (Exception e) {
			// not to be here
		}
	}

	/**
	 * Style shared by all header cells, or by all detail cells, of a table.
	 */
	public static class TableCellProperties
	{
		public String m_fontName;
		public float m_fontSize;
		public int m_fontStyle;
		public Color m_fontColor;
		public Color m_bgColor;
		public int m_height;
	}
	
	/**
	 * Snapshot of a table's settings that is passed to and from TableEdit. When built from a cell
	 * without columns, the header and detail properties stay null, so applyInfo clears the columns
	 * again.
	 */
	public static class TableInfo
	{
		public Query m_query;
		public Vector<TableColumnInfo> m_columns;
		public TableCellProperties m_headerProps;
		public TableCellProperties m_detailProps;
		public Color m_borderColor;
		public int m_borderStyle;
		
		public TableInfo()
		{
			m_columns = new Vector<TableColumnInfo>();
		}
		
		public TableInfo(RDTableCell cell)
		{
			m_query = cell.getQuery();
			m_borderStyle = cell.getBorderStyle();
			
			m_columns = new Vector<TableColumnInfo>();
			Vector<TableColumn> columns = cell.getColumns();
			if (columns != null)
			{
				m_headerProps = new TableCellProperties();
				for (TableColumn c : columns)
				{
					TableColumnInfo tcw = new TableColumnInfo(c);
					m_columns.add(tcw);
				}

				m_headerProps = new TableCellProperties();
				Map attrs = columns.firstElement().m_headerCell.getAttributes();
				Rectangle bounds = GraphConstants.getBounds(attrs);
				m_headerProps.m_height = bounds.height;
				m_headerProps.m_bgColor = GraphConstants.getBackground(attrs);
				m_headerProps.m_fontColor = GraphConstants.getForeground(attrs);
				m_headerProps.m_fontName = GraphConstants.getFontName(attrs);
				m_headerProps.m_fontSize = GraphConstants.getFontSize(attrs);
				m_headerProps.m_fontStyle = GraphConstants.getFontStyle(attrs);
				
				m_detailProps = new TableCellProperties();
				attrs = columns.firstElement().m_detailCell.getAttributes();
				bounds = GraphConstants.getBounds(attrs);
				m_detailProps.m_height = bounds.height;
				m_detailProps.m_bgColor = GraphConstants.getBackground(attrs);
				m_detailProps.m_fontColor = GraphConstants.getForeground(attrs);
				m_detailProps.m_fontName = GraphConstants.getFontName(attrs);
				m_detailProps.m_fontSize = GraphConstants.getFontSize(attrs);
				m_detailProps.m_fontStyle = GraphConstants.getFontStyle(attrs);
				
				// attrs now holds the first detail cell's attributes, so the border color is read
				// from that cell.
				m_borderColor = GraphConstants.getBorderColor(attrs);
			}
		}
		
		@Override
		public String toString() 
		{
			return "Defined";
		}
		
		public static class TableColumnInfo
		{
			public String m_tagExpression;
			public String m_columnName;
			public int m_width;
			public int m_alignment;
			
			public TableColumnInfo()
			{
			}
			
			/**
			 * The column name and alignment are read from the header cell's displayed value and
			 * horizontal alignment.
			 */
			public TableColumnInfo(TableColumn c)
			{
				Map attrs = c.m_headerCell.getAttributes();
				m_tagExpression = c.m_tagExpression;
				m_columnName = (String)GraphConstants.getValue(attrs);
				m_width = c.m_width;
				m_alignment = GraphConstants.getHorizontalAlignment(attrs);
			}
		}
	}
	
	/**
	 * One table column. A width of -1 marks it as sized from the table's free width.
	 */
	public static class TableColumn implements Serializable
	{
		public String m_tagExpression;
		public RDTextCell m_headerCell;
		public RDTagCell m_detailCell;
		public int m_width;
		
		/**
		 * Static, so the first constructor builds it once and every column after that shares it.
		 */
		private static SDOType s_colType;
		
		private static final String ATTR_TAG_EXPR = "TE";
		private static final String ATTR_HEADER = "HC";
		private static final String ATTR_DETAIL = "DC";
		private static final String ATTR_WIDTH = "W";
		
		public TableColumn()
		{
			if (s_colType == null)
				initType();
		}
		
		public SDOType getSDOType()
		{
			return s_colType;
		}
		
		public DataObject asDataObject()
		{
			DataObject dob = new SimpleDataObject(s_colType);
			try
			{
				dob.setAttributeValue(ATTR_TAG_EXPR, m_tagExpression);
				dob.setAttributeValue(ATTR_WIDTH, new Integer(m_width));
				if (m_headerCell == null)
				{
					dob.setAttributeValue(ATTR_HEADER, null);
				}
				else
				{
					DataObject[] d = new DataObject[1];
					d[0] = m_headerCell.asDataObject();
					dob.setAttributeValue(ATTR_HEADER, d);
				}
				if (m_detailCell == null)
				{
					dob.setAttributeValue(ATTR_DETAIL, null);
				}
				else
				{
					DataObject[] d = new DataObject[1];
					d[0] = m_detailCell.asDataObject();
					dob.setAttributeValue(ATTR_DETAIL, d);
				}
			}
			catch (Exception e) {
				// not to be here
			}
			return dob;
		}
		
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
				// A missing or non-Integer width becomes -1, which notifyCellChanged and applyInfo
				// treat as undefined.
				m_width = ((Integer)dob.getAttributeValue(ATTR_WIDTH)).intValue();
			}
			catch (Exception e)
			{
				m_width = -1;
			}
			try
			{
				DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_HEADER);
				// An empty or missing array leaves the header null. Any failure while reading it
				// does the same.
				if (d != null && d.length != 0)
				{
					m_headerCell = new RDTextCell();
					m_headerCell.initialiseFromDataObject(d[0]);
				}
				else
				{
					m_headerCell = null;
				}
			}
			catch (Exception e)
			{
				m_headerCell = null;
			}
			try
			{
				DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_DETAIL);
				if (d != null && d.length != 0)
				{
					m_detailCell = new RDTagCell();
					m_detailCell.initialiseFromDataObject(d[0]);
				}
				else
				{
					m_detailCell = null;
				}
			}
			catch (Exception e)
			{
				m_detailCell = null;
			}
		}
		
		private void initType()
		{
			s_colType = new SDOType("RDTableColumn");
			try
			{
				s_colType.addAttribute(ATTR_TAG_EXPR, SDOType.STRING);
				s_colType.addAttribute(ATTR_WIDTH, SDOType.INT32);
				// The nested cell types are taken from freshly created header and detail cells.
				s_colType.addAttribute(ATTR_HEADER, new RDTextCell().getSDOType());
				s_colType.addAttribute(ATTR_DETAIL, new RDTagCell().getSDOType());
			}
			catch (Exception e) {
				// not to be here
			}
		}
	}
	
	/**
	 * Undoable edit for table cells that layers TableInfo handling over the default cell edit.
	 */
	private static class TableEdit extends RDCell.RDCellEdit
	{

		public TableEdit(RDTableCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent) {
			super(cell, newProps, leaveUnchangedIfAbsent);
		}

		@Override
		public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent) {
			// applyInfo runs after the default edit, so it sees the cell's bounds as that edit
			// left them.
			executeDefaultEdit(newProps, leaveUnchangedIfAbsent);
			RDTableCell cell = (RDTableCell)m_cell;
			TableInfo info = (TableInfo)newProps.get(TABLE_INFO_PROP);
			if (info != null)
				cell.applyInfo(info);
		}

		@Override
		public Hashtable getProperties() {
			Hashtable oldProps = new Hashtable();
			
			RDTableCell cell = (RDTableCell)m_cell;
			// Returns the current table state under TABLE_INFO_PROP, in the same form that execute
			// consumes.
			TableInfo oldInfo = new TableInfo(cell);
			oldProps.put(TABLE_INFO_PROP, oldInfo);
			
			return oldProps;
		}
	}

}

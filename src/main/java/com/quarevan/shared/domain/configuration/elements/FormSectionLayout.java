/*
 * Models one form section as rows of cells, where each cell holds attribute entries or another
 * kind of content such as HTML, a separator or a gauge, and section-wide defaults sit in a
 * LayoutGroup. The model is converted three ways: to and from openadaptor SimpleDataObjects
 * through asDataObject and fromDataObject (which also accept older stored shapes), to an XML
 * string through toXML, and back from XML through the nested SAX-style XMLParser classes. Each of
 * those parsers builds one level and hands its result up in handleEndChild. Editing methods such
 * as attributeAdded, attributeRemoved and attributeReplaced keep the rows in step with the
 * entity's attributes, keeping reference attributes together in a trailing cell. FormSectionLayout
 * and LayoutGroup keep their SDOType schemas in static fields built by the first constructor call,
 * while each LayoutCell builds its own schemas in its constructor.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DatePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.NumberPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PicturePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.YNPresentationInfoHandler;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A section is a Vector of rows, and each row is a Vector of LayoutCell. Every loop below casts to
 * exactly that nesting, and getCells and setCells expose the live structure.
 */
public class FormSectionLayout implements Serializable
{
    /**
     * Fallback used by getOldLabelColumnWidth when the default properties hold no label width, or
     * hold one that is not a plain integer.
     */
    public static final int DEFAULT_LABEL_COL_WIDTH = 90;
    
	/**
	 * Rows are kept in display order, and the order of cells inside a row is kept as well.
	 * Serialization and XML both walk this structure row by row.
	 */
	private Vector m_rows;
	/**
	 * -1 marks an unset width. toXML writes form_width only when the value is positive, and
	 * fromDataObject keeps -1 when the stored value is null.
	 */
	private int m_formWidth = -1;
	private String m_caption;

	/**
	 * The label column width and anchor accessors read and write this object directly. Replacing
	 * it in deepCopy, fromDataObject or XML parsing therefore replaces those values too.
	 */
	private LayoutGroup m_defaultProps; // default properties of the section

	/**
	 * Shared by all instances and built once by initType on the first constructor call. s_crType
	 * describes the marker object placed between rows in the flat cell array.
	 */
	private static SDOType s_type;
    private static SDOType s_crType;

    //other attribute names
    private static final String ATTR_FORM_WIDTH = "FW";
    private static final String ATTR_CAPTION = "Caption";
    /**
     * Cells holds the cells of every row flattened into one DataObject array, with a marker object
     * of s_crType between consecutive rows. ColNmb is only read, for older layouts that split that
     * array into fixed-width rows.
     */
    private static final String ATTR_CELLS = "Cells";
    private static final String ATTR_COL_NMB = "ColNmb";
    private static final String ATTR_DEFAULT_PROPS = "DefProps";
    private static final String ATTR_CR = "CR";

    //DEPRECATED:
    private static final String ATTR_LABEL_COL_WIDTH = "LCW";

	/**
	 * Starts with no rows and fresh default properties. The first instance created also builds the
	 * shared schemas that asDataObject needs.
	 */
	public FormSectionLayout()
	{
        m_rows = new Vector();
        m_defaultProps = new LayoutGroup();
		if (s_type == null)
			initType();
	}

	/**
	 * Constructor creates a linear layout using a vector of attribute names
	 */
	public FormSectionLayout(Collection attrNames)
	{
		if (s_type == null)
			initType();

		m_rows = new Vector(attrNames.size());
		m_defaultProps = new LayoutGroup();

		// Each name becomes a one-cell row, so names a, b and c give three rows of one column. The
		// collection must hold Strings because of the cast.
		for (Iterator iter = attrNames.iterator(); iter.hasNext(); )
		{
			String attrName = (String) iter.next();
			Vector row = new Vector(1);
			row.add(new LayoutCell(attrName));
			m_rows.add(row);
		}
	}

	/**
	 * Every non-reference EntityAttribute gets its own one-cell row, and all reference attributes
	 * are gathered into a single reference cell in one last row. For name, owner (reference), age
	 * and dept (reference) the rows are [name], [age], [owner+dept].
	 */
	public FormSectionLayout(Collection attrs, boolean dummy, LayoutGroup defaultColumnLayout)
	{
		if (s_type == null)
			initType();

		m_rows = new Vector(attrs.size());
		m_defaultProps = new LayoutGroup();

		Vector refAttrs = new Vector();

		for (Iterator iter = attrs.iterator(); iter.hasNext(); )
		{
			EntityAttribute ea = (EntityAttribute) iter.next();
			if (ea.isReference())
				refAttrs.add(ea);
			else
			{
				Vector row = new Vector(1);
				LayoutCell lc = new LayoutCell(ea.getName());
				// m_rows.size() is 0 only while the first non-reference cell is being built, so
				// defaultColumnLayout lands on the top row alone. The same LayoutGroup object is
				// stored, not a copy.
				if (defaultColumnLayout != null && m_rows.size() == 0)
					lc.setColumnProperties(defaultColumnLayout);
				row.add(lc);
				m_rows.add(row);
			}
		}

		// The entries of the reference cell start with only a name. Presentation, tab order,
		// widths and element id stay null.
		if (refAttrs.size() > 0)
		{
			Vector attrsInfo = new Vector(refAttrs.size());
			for (Iterator iter = refAttrs.iterator(); iter.hasNext(); )
			{
				EntityAttribute ea = (EntityAttribute) iter.next();
				attrsInfo.add(new AttributeAndPresentation(ea.getName(), null, null, null, null, null, null));
			}

			Vector row = new Vector(1);
			LayoutCell refCell = new LayoutCell(attrsInfo);
			refCell.setIsReference(true);
			row.add(refCell);
			m_rows.add(row);
		}
	}

	/**
	 * Returns the live rows Vector, not a copy, so changes made through it change this layout.
	 */
	public Vector getCells() { return m_rows; }

	/**
	 * Stores the given Vector as is. It must follow the rows-of-LayoutCell nesting that every
	 * other method casts to.
	 */
	public void setCells(Vector cells) { m_rows = cells; }

    /**
     * The label width is kept as a string in the section default properties, so text that is not a
     * plain number can be stored there.
     */
    public String getLabelColumnWidth()
    {
        return m_defaultProps.m_labelColumnWidth;
    }

    /**
     * Integer form of the label width. Null or unparsable text gives 90, so "120" yields 120 while
     * "40%" yields 90.
     */
    public int getOldLabelColumnWidth()
    {
        String s = getLabelColumnWidth();
        if (s == null)
            return DEFAULT_LABEL_COL_WIDTH;
        try {return Integer.parseInt(s);}catch(Exception e){return DEFAULT_LABEL_COL_WIDTH;}
    }

    public void setLabelColumnWidth(String labelColumnWidth){
        m_defaultProps.m_labelColumnWidth = labelColumnWidth;
    }

    public String getAnchor()
    {
        return m_defaultProps.m_anchor;
    }

    public void setAnchor(String anchor)
    {
        m_defaultProps.m_anchor = anchor;
    }

	public int getWidth() { return m_formWidth; }

	public void setWidth(int width) { m_formWidth = width; }

	public String getCaption() { return m_caption; }

	public void setCaption(String caption) { m_caption =  caption; }

	/**
	 * Collects names from every cell that has attribute entries, whatever the cell's type, in row,
	 * then cell, then entry order. A name placed in two cells appears twice.
	 */
	public Collection getAttributeNames()
	{
		Vector results = new Vector();
		for (Iterator iter = m_rows.iterator(); iter.hasNext(); )
		{
			Vector row = (Vector) iter.next();
			for (Iterator it = row.iterator(); it.hasNext(); )
			{
				LayoutCell lc = (LayoutCell) it.next();
				Vector attrInfo = lc.getAttributesInfo();
				if (attrInfo != null)
				{
					for (Iterator ait = attrInfo.iterator(); ait.hasNext(); )
					{
						AttributeAndPresentation ap = (AttributeAndPresentation) ait.next();
						results.add(ap.m_attrName);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Unlike getAttributeNames, this returns the cells themselves and filters on ATTRIBUTE_CELL.
	 * Attribute cells whose entry list is null are skipped.
	 */
	public Collection getAttributeCells()
	{
		Vector results = new Vector();
		for (Iterator iter = m_rows.iterator(); iter.hasNext(); )
		{
		    Vector row = (Vector) iter.next();
		    for (Iterator it = row.iterator(); it.hasNext(); )
			{
			    LayoutCell lc = (LayoutCell) it.next();
			    if (lc.getType() == LayoutCell.ATTRIBUTE_CELL && lc.getAttributesInfo() != null)
			        results.add(lc);
			}
		}
		return results;
	}

	/**
	 * Scans rows top to bottom and cells left to right, returning the first entry whose name
	 * equals attrName, or null when none matches. The stored entry is returned, so edits to it
	 * change the layout.
	 */
	public AttributeAndPresentation getAttributeCell(String attrName)
	{
		for (Iterator iter = m_rows.iterator(); iter.hasNext(); )
		{
			Vector row = (Vector) iter.next();
			for (Iterator it = row.iterator(); it.hasNext(); )
			{
				LayoutCell lc = (LayoutCell) it.next();
				AttributeAndPresentation ap = lc.hasAttribute(attrName);
				if (ap != null)
					return ap;
			}
		}
		return null;
	}

	public SDOType getSDOType()
	{
		return s_type;
	}

	/**
	 * Looks only at the first cell of the last row. A reference attribute joins that cell when it
	 * is a reference cell, and a non-reference attribute is inserted as a new row just above a
	 * trailing reference row. In every other case, including an empty layout, a new one-cell row
	 * is appended and flagged as reference when the attribute is one.
	 */
	public void attributeAdded(EntityAttribute ea)
	{
		if (m_rows.size() > 0)
		{
			// lastRow.firstElement requires the last row to hold at least one cell.
			Vector lastRow = (Vector) m_rows.lastElement();
			LayoutCell cell = (LayoutCell) lastRow.firstElement();

			if (ea.isReference())
			{
				if (cell.isReference())
				{
					Vector attrInfo = cell.getAttributesInfo();
					// A reference cell may have no entry list yet, so one is created and stored
					// back on the cell.
					if (attrInfo == null)
						attrInfo = new Vector();
					attrInfo.add(new AttributeAndPresentation(ea.getName(), null, null, null, null, null, null));
					cell.m_attrInfo = attrInfo;
					return;
				}
			}
			else
			{
				if (cell.isReference())
				{
					//insert a new row before the reference row
					Vector newRow = new Vector();
					newRow.add(new LayoutCell(ea.getName()));
					// size() - 1 is the index of the reference row, so the new row goes directly
					// in front of it and the reference row stays last.
					m_rows.insertElementAt(newRow, m_rows.size() - 1);
					return;
				}
			}
		}

		Vector newRow = new Vector();
		LayoutCell lc = new LayoutCell(ea.getName());
		lc.setIsReference(ea.isReference());
		newRow.add(lc);
		m_rows.add(newRow);
	}

	/**
	 * Removes only the first matching entry and returns true, or returns false when no cell holds
	 * the name. If that leaves the cell with no entries, removeAttribute has turned it into an
	 * EMPTY_CELL, and it is dropped from its row. The row itself is dropped when it is left with
	 * no cells or only empty cells. Returning right after these removals means neither iterator is
	 * used again.
	 */
	public boolean attributeRemoved(String attrName)
	{
		for (Iterator iter = m_rows.iterator(); iter.hasNext(); )
		{
			Vector row = (Vector) iter.next();
			for (Iterator it = row.iterator(); it.hasNext(); )
			{
				LayoutCell lc = (LayoutCell) it.next();
				if (lc.hasAttribute(attrName) != null)
				{
					lc.removeAttribute(attrName);
					if (lc.getType() == LayoutCell.EMPTY_CELL)
						it.remove();
					if (isEmptyRow(row))
						iter.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drops every ATTRIBUTE_CELL, whatever its entries, and each row that is then empty or holds
	 * only empty cells. Rows that held only empty cells from the start are kept.
	 */
	public void attributesRemoved()
	{
        for (Iterator iter = m_rows.iterator(); iter.hasNext(); )
		{
			Vector row = (Vector) iter.next();
			for (Iterator it = row.iterator(); it.hasNext(); )
			{
				LayoutCell lc = (LayoutCell) it.next();
				if (lc.getType() == LayoutCell.ATTRIBUTE_CELL)
				{
				    it.remove();
					// The check runs after each removal, so a row such as [attr, empty] becomes
					// [empty] and is removed at once. The inner iterator then only walks the
					// remaining empty cells.
					if (isEmptyRow(row))
						iter.remove();
				}
			}
		}
	}

	/**
	 * Renames the first entry found and stops. Its presentation is cleared only when the name
	 * really changes, so replacing a name with itself keeps the presentation.
	 */
	public boolean attributeReplaced(String oldName, String newName)
	{
		for (Iterator iter = m_rows.iterator(); iter.hasNext(); )
		{
			Vector row = (Vector) iter.next();
			for (Iterator it = row.iterator(); it.hasNext(); )
			{
				LayoutCell lc = (LayoutCell) it.next();
				if (lc.replaceAttribute(oldName, newName))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The column count is the largest sum of column spans in any row. Rows [a with span 2, b] and
	 * [c] give 2 + 1 = 3.
	 */
	public int getNumberOfColumns()
	{
		if (m_rows.size() == 0)
			return 0;
		else
		{
			// Starting at 1 means a layout whose rows are all empty still reports one column.
			int maxColNmb = 1;
			for (Iterator iter = m_rows.iterator(); iter.hasNext(); )
			{
				Vector row = (Vector) iter.next();
				int colNmb = 0;

				for (Iterator it = row.iterator(); it.hasNext(); )
				{
					LayoutCell cell = (LayoutCell) it.next();
					colNmb += cell.getColumnSpan();
				}

				if (colNmb > maxColNmb)
					maxColNmb = colNmb;
			}
			return maxColNmb;
		}
	}

	/**
	 * A row counts as empty when it has no cells or only EMPTY_CELL cells.
	 */
	public boolean isEmptyRow(Vector row)
	{
		if (row.size() == 0)
			return true;

		for (Iterator iter = row.iterator(); iter.hasNext(); )
		{
			LayoutCell lc = (LayoutCell) iter.next();

			if (lc.m_cellType != LayoutCell.EMPTY_CELL)
				return false;
		}
		return true;
	}

	/**
	 * Default properties go through LayoutGroup.deepCopy, and each cell goes through
	 * LayoutCell.deepCopy, which rebuilds the cell from its DataObject form. New row Vectors are
	 * made, so the copy's rows are not shared with this layout.
	 */
	public FormSectionLayout deepCopy()
	{
        FormSectionLayout copy = new FormSectionLayout();

        copy.m_defaultProps = m_defaultProps.deepCopy();
        copy.m_formWidth = m_formWidth;
        copy.m_caption = m_caption;

        for (Iterator iter = m_rows.iterator(); iter.hasNext(); )
		{
			Vector row = (Vector) iter.next();
            Vector copyRow = new Vector(row.size());
            for (Iterator it = row.iterator(); it.hasNext(); )
			{
				LayoutCell lc = (LayoutCell) it.next();
                copyRow.add(lc.deepCopy());
            }
            copy.m_rows.add(copyRow);
        }
        return copy;
    }

	/**
	 * An index outside the rows gives false rather than an exception.
	 */
	public boolean isEmptyRow(int rowIdx)
	{
		if (rowIdx < 0 || rowIdx >= m_rows.size())
			return false;

		Vector row = (Vector) m_rows.get(rowIdx);
		return isEmptyRow(row);
	}

	/**
	 * Converts the object to data object.
	 */
	public DataObject asDataObject()
	{
		// The flat cell array puts a marker object between rows, so rows [a, b] and [c] are
		// written as a, b, marker, c. A layout without rows stores null for the cells.
		SimpleDataObject dob = new SimpleDataObject(s_type);

		try {
            // Default properties go in as a one-element array, which fromDataObject reads back
            // from index 0.
            DataObject[] lcp = {m_defaultProps.asDataObject()};
			dob.setAttributeValue(ATTR_DEFAULT_PROPS, lcp);
            dob.setAttributeValue(ATTR_FORM_WIDTH, new Integer(m_formWidth));
            dob.setAttributeValue(ATTR_CAPTION, m_caption);

            if (m_rows == null || m_rows.size() == 0)
            {
                dob.setAttributeValue(ATTR_CELLS, null);
            }
            else
            {
                Vector v = new Vector();
                int sz = 0;
                for (Iterator iter = m_rows.iterator(); iter.hasNext(); )
                {
                    Vector row = (Vector) iter.next();
                    // sz counts the rows already written, so no marker precedes the first row and
                    // none follows the last.
                    if (sz != 0)
                    {
                        SimpleDataObject cr = new SimpleDataObject(s_crType);
                        // The marker's value is null. readCells treats an element as a marker when
                        // reading ATTR_CR from it does not throw, so the value itself is never
                        // checked.
                        cr.setAttributeValue(ATTR_CR, null);
                        v.add(cr);
                    }
                    for (Iterator it = row.iterator(); it.hasNext(); )
                    {
                        LayoutCell lc = (LayoutCell) it.next();
                        v.add(lc.asDataObject());
                    }
                    sz++;
                }

                // Copied into a typed DataObject array, which is the form stored under ATTR_CELLS.
                DataObject[] d = new DataObject[v.size()];
                for (int i = 0; i < d.length; i++)
                    d[i] = (DataObject) v.get(i);

                dob.setAttributeValue(ATTR_CELLS, d);
            }
        }
		catch (InvalidParameterException e) {}

		return dob;
	}

	/**
	 * Rebuilds a layout from a DataObject in the shape asDataObject writes, or in older shapes.
	 * Each field is read in its own try, so a field whose read throws InvalidParameterException
	 * keeps its default instead of failing the whole read.
	 */
	public static FormSectionLayout fromDataObject(DataObject dob) throws DataObjectException
	{
		FormSectionLayout layout = new FormSectionLayout();

        try {
			// If the default properties cannot be read, an older object may carry an Integer label
			// width under LCW instead, which is stored in its string form.
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_DEFAULT_PROPS);
            if (d != null && d.length > 0)
				layout.m_defaultProps = LayoutGroup.fromDataObject(d[0]);
		}
        catch (InvalidParameterException ipe)
        {
        	//try old format:
	        try {
		        Integer i = (Integer) dob.getAttributeValue(ATTR_LABEL_COL_WIDTH);
		        if (i != null)
					layout.setLabelColumnWidth(i.toString());
	        }catch(Exception e) {}
        }

        try {
			Integer i = (Integer) dob.getAttributeValue(ATTR_FORM_WIDTH);
			if (i != null)
				layout.m_formWidth = i.intValue();
		} catch (InvalidParameterException e) {}

		try {
			layout.m_caption = (String) dob.getAttributeValue(ATTR_CAPTION);
		} catch (InvalidParameterException e) {}

		try //check if there is a column number. Old forms layout
		{
			// When ColNmb is present, the cells form one flat array split into rows of that many
			// cells: ColNmb 2 with five cells gives rows [c0, c1], [c2, c3], [c4]. A value of 0 or
			// less makes every cell its own row, because ++curCol >= colNmb is then always true.
			Integer cn = (Integer) dob.getAttributeValue(ATTR_COL_NMB);
			if (cn != null)
			{
				int colNmb = cn.intValue();

				DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_CELLS);
				if (d != null)
				{
					int curCol = 0;
					Vector row = new Vector();
					for (int i = 0; i < d.length; i++)
					{
						LayoutCell lc = LayoutCell.fromDataObject(d[i]);
						row.add(lc);

						if (++curCol >= colNmb)
						{
							layout.m_rows.add(row);
							row = new Vector();
							curCol = 0;
						}
					}
					// The last partial row is kept. A full last row was already added inside the
					// loop, so an empty remainder is skipped.
					if (row.size() > 0)
						layout.m_rows.add(row);
				}
				// Returning here keeps the old format from also being read as a container layout.
				return layout;
			}

			//container layout:
			DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_CELLS);
			// Without ColNmb, the cells are split into rows at the marker objects written by
			// asDataObject.
			if (d != null)
				readCells(d, layout);

        }
        catch (InvalidParameterException e) {}

		return layout;
	}

	/**
	 * Writes a section_layout element with optional form_width and form_caption attributes. Inside
	 * it come the default properties as a non-column layout_group, then one layout_row per row
	 * holding each cell's XML. ident is the indentation passed to Utils.identLine and grows by 2
	 * per nesting level.
	 */
	public String toXML(int ident, IXMLHelper helper)
    {
        final StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<").append(XMLParser.ELEMENT_TAG);

        if (m_formWidth > 0)
        {
            buffer.append(" form_width=\"");
            buffer.append(m_formWidth);
            buffer.append("\"");
        }
        if (m_caption != null)
        {
            buffer.append(" form_caption=\"");
            // The caption goes through helper.getString before escaping, so the helper decides
            // which string is written.
            buffer.append(ParserUtils.toXMLString(helper.getString(null, m_caption)));
            buffer.append("\"");
        }

        buffer.append("> \r\n");

        buffer.append(m_defaultProps.toXML(ident + 2, helper, false));
        buffer.append("\r\n");

        Vector cells = getCells();
        if  (cells != null)
        {
            Iterator iter = cells.iterator();
            while (iter.hasNext())
            {
                Vector row = (Vector) iter.next();
                Utils.identLine(ident + 2, buffer);

                buffer.append("<layout_row> \r\n");

                Iterator it = row.iterator();
                while (it.hasNext())
                {
                    LayoutCell cell = (LayoutCell) it.next();
                    buffer.append(cell.toXML(ident + 4, helper));

                    buffer.append("\r\n");
                }

                Utils.identLine(ident + 2, buffer);
                buffer.append("</layout_row> \r\n");
            }
        }

        Utils.identLine(ident, buffer);
        buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
        return buffer.toString();
    }

    /**
     * Pushes the group properties of each separator cell onto every cell of the row directly below
     * it. Anchor and label width are filled in only where the lower cell has none, while
     * label-above and label-right always take the separator's values. Only the next row is
     * touched, so a separator in the last row has nothing to push to.
     */
    public void fixSeparators()
    {
    	if (m_rows == null)
    		return;

    	int sz = m_rows.size();

    	for (int i = 0; i < sz; i++)
    	{
    		Vector row = (Vector) m_rows.get(i);

			for (Iterator it = row.iterator(); it.hasNext(); )
			{
				LayoutCell lc = (LayoutCell) it.next();
				if (lc.m_cellType == LayoutCell.SEPARATOR_CELL && lc.m_groupProps != null)
				{
					if (i >= sz - 1)
						continue;

					Vector nextRow = (Vector) m_rows.get(i + 1);
					for (Iterator rIter = nextRow.iterator(); rIter.hasNext(); )
					{
						LayoutCell nextCell = (LayoutCell) rIter.next();

						// A cell without column properties gets a new LayoutGroup, so every cell
						// below such a separator ends up with column properties.
						if (nextCell.m_columnProps == null)
							nextCell.m_columnProps = new LayoutGroup();

						if (lc.m_groupProps.m_anchor != null && nextCell.m_columnProps.m_anchor == null)
							nextCell.m_columnProps.m_anchor = lc.m_groupProps.m_anchor;
						nextCell.m_columnProps.m_labelAbove = lc.m_groupProps.m_labelAbove;
						nextCell.m_columnProps.m_labelRight = lc.m_groupProps.m_labelRight;
						if (lc.m_groupProps.m_labelColumnWidth != null && nextCell.m_columnProps.m_labelColumnWidth == null)
							nextCell.m_columnProps.m_labelColumnWidth = lc.m_groupProps.m_labelColumnWidth;
					}
				}
			}
    	}
    }

    /**
     * Splits the flat cell array into rows. An element whose ATTR_CR read succeeds is a marker
     * that closes the current row, and consecutive markers give no empty row because a row is kept
     * only if it has cells. An element whose ATTR_CR read throws is parsed as a cell, and one that
     * then fails to parse is skipped while the rest of the row carries on.
     */
    private static void readCells(DataObject[] d, FormSectionLayout layout)
	{
		//container layout:
		Vector row = new Vector();
		for (int i = 0; i < d.length; i++)
		{
			try
			{
				d[i].getAttributeValue(ATTR_CR);
				if (row.size() > 0)
					layout.m_rows.add(new Vector(row)); //keep the row and create a new
				row = new Vector();
			}
			catch (Exception e) //add the cell
			{
				try {
					row.add(LayoutCell.fromDataObject(d[i]));
				} catch(Exception ex) {}
			}
		}

		if (row.size() > 0)
			layout.m_rows.add(row);
	}

    /**
     * Builds both shared schemas. The cell and group slot types come from throwaway LayoutCell and
     * LayoutGroup instances, whose constructors build their own types first.
     */
    private void initType()
	{
		s_type = new SDOType("FormSectionLayout");
        s_crType = new SDOType("FormSectionLayoutCR");

 		try
		{
			s_type.addAttribute(ATTR_FORM_WIDTH, SDOType.INT32);
			s_type.addAttribute(ATTR_CAPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_COL_NMB, SDOType.INT32); //DEPRECATED
			s_type.addAttribute(ATTR_CELLS, new LayoutCell().getSDOType());
			s_type.addAttribute(ATTR_DEFAULT_PROPS, new LayoutGroup().getSDOType());
            s_crType.addAttribute(ATTR_CR, SDOType.STRING);
		}
		catch (Exception e) {}
	}

    /**
     * Parses a section_layout element. The section's own attributes are read in startElement, and
     * layout_row is handled here without a sub-parser. layout_group and layout_cell children get
     * their own parsers, whose results are collected in handleEndChild.
     */
    public static class XMLParser extends AbstractXMLParser
    {
        public static final String ELEMENT_TAG = "section_layout";

        /**
         * The layout being filled. It starts with no rows and fresh default properties, so any
         * part the XML leaves out keeps those defaults.
         */
        public FormSectionLayout m_layout = new FormSectionLayout();
        private transient Vector m_curRow; // cells of the row being parsed

        /**
         * A form_width that is not an integer makes Integer.parseInt throw NumberFormatException.
         * A missing form_caption leaves the caption null.
         */
        public int startElement(Attributes attrs) throws SAXException
        {
            String s = attrs.getValue("form_width");
            if (s != null)
                m_layout.m_formWidth = Integer.parseInt(s);
            m_layout.m_caption = attrs.getValue("form_caption");
            return IXMLParser.CONTINUE_REQUEST;
        }

        protected IXMLParser createSubParser(String qName, Attributes attrs)
        {
            if (qName.equalsIgnoreCase(LayoutGroup.XMLParser.ELEMENT_TAG))
                return new LayoutGroup.XMLParser();
            if (qName.equalsIgnoreCase(LayoutCell.XMLParser.ELEMENT_TAG))
                return new LayoutCell.XMLParser();
            return null;
        }

        protected String getEndElement()
        {
            return ELEMENT_TAG;
        }

        /**
         * A layout_group at section level always replaces the default properties, whatever its
         * is_column value. A layout_cell is added only while a layout_row is open, so a cell
         * placed directly under the section is dropped.
         */
        protected void handleEndChild()
        {
            if (m_subParser instanceof LayoutGroup.XMLParser)
                m_layout.m_defaultProps = ((LayoutGroup.XMLParser) m_subParser).m_group;
            else if (m_subParser instanceof LayoutCell.XMLParser && m_curRow != null)
                m_curRow.add(((LayoutCell.XMLParser) m_subParser).m_cell);
        }

        /**
         * Closing a layout_row appends the collected cells as one row, even an empty one, and
         * clears m_curRow so later cells need a new row. Any other tag goes to
         * AbstractXMLParser.endElement.
         */
        public int endElement(String qName) throws SAXException
        {
            if (qName.equalsIgnoreCase("layout_row"))
            {
                if (m_curRow != null)
                {
                    if (m_layout.m_rows == null)
                        m_layout.m_rows = new Vector();
                    m_layout.m_rows.add(m_curRow);
                    m_curRow = null;
                }
                return IXMLParser.CONTINUE_REQUEST;
            }
            return super.endElement(qName);
        }

        /**
         * Opening a layout_row starts a new cell list. Other children are left to
         * AbstractXMLParser.startChild.
         */
        public int startChild(String qName, Attributes attrs) throws SAXException
        {
            if (qName.equalsIgnoreCase("layout_row"))
            {
                m_curRow = new Vector();
                return IXMLParser.CONTINUE_REQUEST;
            }
            return super.startChild(qName, attrs);
        }
    }

    /**
     * The cell type is one of the int constants below and decides which fields matter. Attribute
     * cells use m_attrInfo, other kinds such as HTML cells use m_key, and separator cells may
     * carry group properties.
     */
    public static class LayoutCell implements Serializable // if this cell a reference or an index attribute, then
                                                           // it may have a vector of them
    {
        public static final int EMPTY_CELL = 0;
        public static final int ATTRIBUTE_CELL = 1;
        public static final int HTML_CELL = 2;
        public static final int SEPARATOR_CELL = 3;
        public static final int GM_CELL = 4;
        public static final int SEPARATOR_END_CELL = 5;
        public static final int GAUGE_CELL = 6;

        public static final String NO_LABEL = "BAS_HIDE_LABEL";
        public static final String REORDER_TABS = "BAS_RE_TABS";

        private int m_cellType;
        private Vector m_attrInfo; // Vector of AttributeAndPresentations
        private String m_key;     //attribute name, HTML string or group name (for group cells)
        private String m_extraKey; //Specific presentation for attribute cell
                                  // label for group cell
        private int m_colSpan = 1;
        private String m_elemId;
        private String m_initScript;

        /**
         * Group properties are written with is_column=false and column properties with
         * is_column=true, which is how the cell parser puts them back in the right field.
         * fixSeparators copies from a separator's group properties into the column properties of
         * the cells in the next row.
         */
        private LayoutGroup m_groupProps;
        private LayoutGroup m_columnProps;

        private boolean m_isReference;

        /**
         * These are instance fields, so each cell builds its own schemas in its constructor, and
         * asDataObject uses this instance's types.
         */
        private SDOType s_type;
        private SDOType s_attrType;

        /**
         * Keys of the stored cell object. The AI* names belong to the per-entry objects inside the
         * AI array.
         */
        private static String ATTR_TYPE = "Type";
        private static String ATTR_INFO = "AI";
        private static String ATTR_INFO_ATTR = "AIA";
        private static String ATTR_INFO_PRES = "AIP";
        private static String ATTR_INFO_TO = "AITO"; //tab order
        private static String ATTR_INFO_COL_WIDTH = "AICW";
        private static String ATTR_INFO_LABEL_COL_WIDTH = "AILCW";
        private static String ATTR_INFO_WIDTH = "AIW";
        private static String ATTR_INFO_ELEM_ID = "AEID";
        private static String ATTR_KEY = "Key";
        private static String ATTR_LABEL = "Label";
        private static String ATTR_GROUP_PROPS = "GProp";
        private static String ATTR_COL_PROPS = "CProp";
        private static String ATTR_COL_SPAN = "CSpan";
        private static String ATTR_ELEM_ID = "EID";
        private static String ATTR_IS_REF = "IRef";
        private static String ATTR_INIT_SCRIPT = "ISCR";

        /**
         * Stores the given Vector itself as the entry list.
         */
        public LayoutCell(Vector attrInfo) //attribute cell
        {
            m_cellType = ATTRIBUTE_CELL;
            if (s_type == null)
                initCellType();

            m_attrInfo = attrInfo;
        }

        /**
         * Builds a cell with one entry named attrName, all its other entry fields null.
         */
        public LayoutCell(String attrName) //attribute cell
        {
            if (s_type == null)
                initCellType();

            m_cellType = ATTRIBUTE_CELL;
            m_attrInfo = new Vector(1);
            m_attrInfo.add(new AttributeAndPresentation(attrName, null, null, null, null, null, null));
        }

        /**
         * Stores type, key and extraKey as given, with no entry list.
         */
        public LayoutCell(int type, String key, String extraKey)
        {
            m_cellType = type;
            m_key = key;
            m_extraKey = extraKey;
            if (s_type == null)
                initCellType();
        }

        public int getType()	{return m_cellType;}
        public String getKey() {return m_key;}
        public void setKey(String key) {m_key = key;}
        public String getExtraKey() {return m_extraKey;}
        public void setExtraKey(String key) {m_extraKey = key;}
        public int getColumnSpan() {return m_colSpan;}
        public void setColumnSpan(int span) {m_colSpan = span;}
        public Vector getAttributesInfo()	{return m_attrInfo;}
        public LayoutGroup getGroupProperties() {return m_groupProps;}
        public void setGroupProperties(LayoutGroup props) {m_groupProps = props;}
        public LayoutGroup getColumnProperties() {return m_columnProps;}
        public void setColumnProperties(LayoutGroup props) {m_columnProps = props;}
        public String getElementId() {return m_elemId;}
        public void setElementId(String id) {m_elemId = id;}
        public String getInitScript() {return m_initScript;}
        public void setInitScript(String initScript) {m_initScript = initScript;}
        public boolean isReference() {return m_isReference;}
        public void setIsReference(boolean reference) {m_isReference = reference;}

		/**
		 * Resets the span to 1 and drops group and column properties, leaving type, key and
		 * entries untouched.
		 */
		public void setMobileStyle()
		{
			m_colSpan = 1;
			m_groupProps = null;
			m_columnProps = null;
		}

        /**
         * Used by fromDataObject and the cell XML parser. The type stays EMPTY_CELL (0) until they
         * set it.
         */
        LayoutCell()
        {
            if (s_type == null)
                initCellType();
        }

        /**
         * Returns the matching stored entry, or null when there is no list or no match. Callers
         * test the result for null.
         */
        public AttributeAndPresentation hasAttribute(String attrName)
        {
            if (m_attrInfo == null)
                return null;

            for (Iterator iter = m_attrInfo.iterator(); iter.hasNext(); )
            {
                AttributeAndPresentation ap = (AttributeAndPresentation) iter.next();
                if (ap.m_attrName.equals(attrName))
                    return ap;
            }
            return null;
        }

        /**
         * Removing the last entry turns the whole cell into an EMPTY_CELL through makeEmpty, which
         * attributeRemoved relies on to drop the cell.
         */
        public boolean removeAttribute(String attrName)
        {
            if (m_attrInfo == null)
                return false;

            for (Iterator iter = m_attrInfo.iterator(); iter.hasNext(); )
            {
                AttributeAndPresentation ap = (AttributeAndPresentation) iter.next();
                if (ap.m_attrName.equals(attrName))
                {
                    iter.remove();
                    if (m_attrInfo.size() == 0)
                        makeEmpty();
                    return true;
                }
            }
            return false;
        }

        public boolean replaceAttribute(String oldName, String newName)
        {
            if (m_attrInfo == null)
                return false;

            for (Iterator iter = m_attrInfo.iterator(); iter.hasNext(); )
            {
                AttributeAndPresentation ap = (AttributeAndPresentation) iter.next();
                if (ap.m_attrName.equals(oldName))
                {
                    ap.m_attrName = newName;
                    if (!oldName.equals(newName))
                        ap.m_presentation = null;
                    return true;
                }
            }
            return false;
        }

        /**
         * Acts only when both cells are attribute cells. The new list holds the other cell's
         * entries followed by this cell's, so this [b] merged with other [a] gives [a, b]. A null
         * list on either side leaves this list unchanged, but the key is still taken from the
         * other cell.
         */
        public void merge(LayoutCell other)
        {
            if (m_cellType == ATTRIBUTE_CELL && other.getType() == ATTRIBUTE_CELL)
            {
                Vector otherInfo = other.getAttributesInfo();
                if (otherInfo != null && m_attrInfo != null)
                {
                    Vector copy = new Vector(otherInfo);
                    copy.addAll(m_attrInfo);
                    m_attrInfo = copy;
                }
                m_key = other.getKey();
            }
        }

        /**
         * Short display text naming the cell kind and its key or entry names. An attribute cell
         * with three entries shows "Attributes: a,b,c", and an empty cell gives an empty string.
         */
        public String toString()
        {
            if (m_cellType == ATTRIBUTE_CELL)
            {
                if (m_attrInfo == null || m_attrInfo.size() == 0)
                    return "Attribute: ";

                int sz = m_attrInfo.size();
                if (sz == 1)
                {
                    AttributeAndPresentation ap = (AttributeAndPresentation) m_attrInfo.firstElement();
                    return "Attribute: " + ap.m_attrName;
                }

                StringBuffer buffer = new StringBuffer();
                buffer.append("Attributes: ");
                for (int i = 0; i < sz; i++)
                {
                    if (i != 0)
                        buffer.append(",");
                    AttributeAndPresentation ap = (AttributeAndPresentation) m_attrInfo.get(i);
                    buffer.append(ap.m_attrName);
                }
                return buffer.toString();
            }
            else if (m_cellType == HTML_CELL)
            {
                return "HTML: " + m_key;
            }
            else if (m_cellType == GM_CELL)
            {
                return "Google Map for attribute: " + m_key;
            } 
            else if (m_cellType == SEPARATOR_CELL)
		    {
		        return "Separator: " + m_key;
		    }
            else if (m_cellType == SEPARATOR_END_CELL)
	        {
	            return "Separator End";
	        }
            else if (m_cellType == GAUGE_CELL)
	        {
	            return "Gauge";
	        }
            return "";
        }

        public SDOType getSDOType()
        {
            return s_type;
        }

        /**
         * Scalar fields are written directly, and the entries go in as an array of per-entry
         * objects of s_attrType. A null or empty entry list stores null. Group and column
         * properties each go in as a one-element array or null.
         */
        public DataObject asDataObject()
        {
            SimpleDataObject dob = new SimpleDataObject(s_type);

            try {
                dob.setAttributeValue(ATTR_TYPE, new Integer(m_cellType));
                dob.setAttributeValue(ATTR_COL_SPAN, new Integer(m_colSpan));
                dob.setAttributeValue(ATTR_KEY, m_key);
                dob.setAttributeValue(ATTR_LABEL, m_extraKey);
                dob.setAttributeValue(ATTR_IS_REF, new Boolean(m_isReference));
                dob.setAttributeValue(ATTR_ELEM_ID, m_elemId);
                dob.setAttributeValue(ATTR_INIT_SCRIPT, m_initScript);

                if (m_attrInfo == null || m_attrInfo.size() == 0)
                    dob.setAttributeValue(ATTR_INFO, null);
                else
                {
                    int sz = m_attrInfo.size();
                    DataObject[] d = new DataObject[sz];
                    for (int i = 0; i < sz; i++)
                    {
                        AttributeAndPresentation ap = (AttributeAndPresentation) m_attrInfo.get(i);
                        d[i] = new SimpleDataObject(s_attrType);
                        d[i].setAttributeValue(ATTR_INFO_ATTR, ap.m_attrName);
                        d[i].setAttributeValue(ATTR_INFO_PRES, ap.m_presentation);
                        d[i].setAttributeValue(ATTR_INFO_TO, ap.m_tabOrder);
                        d[i].setAttributeValue(ATTR_INFO_COL_WIDTH, ap.m_colWidth);
                        d[i].setAttributeValue(ATTR_INFO_WIDTH, ap.m_width);
                        d[i].setAttributeValue(ATTR_INFO_LABEL_COL_WIDTH, ap.m_labelColWidth);
                        d[i].setAttributeValue(ATTR_INFO_ELEM_ID, ap.m_elemId);
                    }
                    dob.setAttributeValue(ATTR_INFO, d);
                }

                if (m_groupProps == null)
                    dob.setAttributeValue(ATTR_GROUP_PROPS, null);
                else
                {
                    DataObject[] d = {m_groupProps.asDataObject()};
                    dob.setAttributeValue(ATTR_GROUP_PROPS, d);
                }
                if (m_columnProps == null)
                    dob.setAttributeValue(ATTR_COL_PROPS, null);
                else
                {
                    DataObject[] d = {m_columnProps.asDataObject()};
                    dob.setAttributeValue(ATTR_COL_PROPS, d);
                }
            }
            catch (InvalidParameterException e) {}

            return dob;
        }

        /**
         * The type is required: a null or unreadable type throws DataObjectException. Every other
         * field is optional and falls back to null, false or a span of 1.
         */
        public static LayoutCell fromDataObject(DataObject dob) throws DataObjectException
        {
            LayoutCell lc = new LayoutCell();

            try {
                Integer t = (Integer) dob.getAttributeValue(ATTR_TYPE);
                if (t == null)
                    throw new DataObjectException("Type of the layout cell is not defined in the data object");
                lc.m_cellType = t.intValue();
            }
            catch (InvalidParameterException ipe)
            {
                throw new DataObjectException("Type of the layout cell is not defined in the data object");
            }

            try {
                lc.m_key = (String) dob.getAttributeValue(ATTR_KEY);
            } catch (InvalidParameterException e) {}

            try {
                lc.m_extraKey = (String) dob.getAttributeValue(ATTR_LABEL);
            } catch (InvalidParameterException e) {}

            try {
                lc.m_elemId = (String) dob.getAttributeValue(ATTR_ELEM_ID);
            } catch (InvalidParameterException ipe)
            {
                lc.m_elemId = null;
            }

            try {
                lc.m_initScript = (String) dob.getAttributeValue(ATTR_INIT_SCRIPT);
            } catch (InvalidParameterException ipe)
            {
                lc.m_initScript = null;
            }

            try {
                Boolean b = (Boolean) dob.getAttributeValue(ATTR_IS_REF);
                lc.m_isReference = b == null ? false: b.booleanValue();
            } catch (InvalidParameterException ipe)
            {
                lc.m_isReference = false;
            }

            try {
                Integer t = (Integer) dob.getAttributeValue(ATTR_COL_SPAN);
                lc.m_colSpan = t == null ? 1: t.intValue();
            } catch (InvalidParameterException ipe)
            {
                lc.m_colSpan = 1;
            }

            Vector attrInfo = null;
            try {
                // A null or empty entry array leaves the cell with no entry list.
                DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_INFO);
                if (d != null && d.length > 0)
                {
                    attrInfo = new Vector(d.length);
                    for (int i = 0; i < d.length; i++)
                    {
                        String attrName = (String) d[i].getAttributeValue(ATTR_INFO_ATTR);
                        String pres = (String) d[i].getAttributeValue(ATTR_INFO_PRES);
                        String tabOrder = null;
                        String colWidth = null, labelColWidth = null, width = null, elemId = null;
                        try {tabOrder = (String) d[i].getAttributeValue(ATTR_INFO_TO);}catch(Exception e){}
                        try {colWidth = (String) d[i].getAttributeValue(ATTR_INFO_COL_WIDTH);}catch(Exception e){}
                        try {width = (String) d[i].getAttributeValue(ATTR_INFO_WIDTH);}catch(Exception e){}
                        try {labelColWidth = (String) d[i].getAttributeValue(ATTR_INFO_LABEL_COL_WIDTH);}catch(Exception e){}
                        try {elemId = (String) d[i].getAttributeValue(ATTR_INFO_ELEM_ID);}catch(Exception e){}
                        attrInfo.add(new AttributeAndPresentation(attrName, pres, tabOrder, colWidth, labelColWidth, width, elemId));
                    }
                }
            }
            catch (InvalidParameterException ipe)
            {
                if (lc.m_cellType == ATTRIBUTE_CELL) //this is an old version as key is the attribute name and label is presentation string
                {
                    // An old-style attribute cell without a key cannot be converted and fails the
                    // whole read.
                    if (lc.m_key == null)
                        throw new DataObjectException("Attribute name is not specified in the layout attribute cell");
                    attrInfo = new Vector(1);
                    attrInfo.add(new AttributeAndPresentation(lc.m_key, lc.m_extraKey, null, null, null, null, null));
                    // Key and label are cleared after moving into the entry, so the cell holds the
                    // name only once.
                    lc.m_key = null;
                    lc.m_extraKey = null;
                }
            }
            lc.m_attrInfo = attrInfo;
            //Group props:
            try {
                // Unlike the fields above, any exception here, not only InvalidParameterException,
                // leaves the properties null. The same holds for the column properties below.
                DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_GROUP_PROPS);
                if (d != null && d.length > 0)
					lc.m_groupProps = LayoutGroup.fromDataObject(d[0]);
                else
                    lc.m_groupProps = null;
            } catch (Exception e) {lc.m_groupProps = null;}

            try {
                DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_COL_PROPS);
                if (d != null && d.length > 0)
					lc.m_columnProps = LayoutGroup.fromDataObject(d[0]);
                else
                    lc.m_columnProps = null;
            } catch (Exception e) {lc.m_columnProps = null;}

            return lc;
        }

        /**
         * Copies by a round trip through asDataObject and fromDataObject, so the copy gets new
         * entry objects and new LayoutGroups. On any exception it prints the stack trace and
         * returns null.
         */
        public LayoutCell deepCopy()
        {
        	try {
	            DataObject dob = asDataObject();
	            return fromDataObject(dob);
        	}
        	catch (Exception e) 
        	{
				e.printStackTrace();
			}
			
			return null;
        }

        /**
         * Clears type, key, extra key and entries, but keeps span, element id, properties,
         * reference flag and script.
         */
        public void makeEmpty()
        {
            m_cellType = EMPTY_CELL;
            m_key = null;
            m_extraKey = null;
            m_attrInfo = null;
        }

        /**
         * Writes a layout_cell element whose type attribute comes from toXMLType. Inside it come
         * each entry, then group properties, column properties and any init script, all at ident +
         * 2.
         */
        public String toXML(int ident, IXMLHelper helper)
        {
            final StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);

            buffer.append("<").append(XMLParser.ELEMENT_TAG);
            String type = toXMLType();
            buffer.append(" type=\"").append(type).append("\"");

            if (m_key != null)
                buffer.append(" key=\"").append(ParserUtils.toXMLString(m_key)).append("\"");
            if (m_extraKey != null)
                buffer.append(" extra_key=\"").append(ParserUtils.toXMLString(m_extraKey)).append("\"");
            if (m_elemId != null)
                buffer.append(" elem_id=\"").append(ParserUtils.toXMLString(m_elemId)).append("\"");

            buffer.append("> \r\n");

            //process attributes
            if (m_attrInfo != null)
            {
                Iterator iter = m_attrInfo.iterator();
                while (iter.hasNext())
                {
                    AttributeAndPresentation ap = (AttributeAndPresentation) iter.next();
                    buffer.append(ap.toXML(ident + 2, helper));

                    buffer.append("\r\n");
                }
            }

            if (m_groupProps != null)
            {
                buffer.append(m_groupProps.toXML(ident + 2, helper, false));
                buffer.append("\r\n");
            }
            if (m_columnProps != null)
            {
                buffer.append(m_columnProps.toXML(ident + 2, helper, true));
                buffer.append("\r\n");
            }


            if (m_initScript != null)
            {
                buffer.append("<init_script>").append(ParserUtils.toXMLString(m_initScript)).append("</init_script> \r\n");
            }


            Utils.identLine(ident, buffer);
            buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
            return buffer.toString();
        }

        /**
         * Maps the int type to the name the cell parser expects. Any other value yields an empty
         * string, which XMLParser.startElement rejects as an unknown type.
         */
        public String toXMLType()
        {
            String type = "";
            if (m_cellType == LayoutCell.ATTRIBUTE_CELL)
                type = "attribute";
            else if (m_cellType == LayoutCell.EMPTY_CELL)
                type = "empty";
            else if (m_cellType == LayoutCell.HTML_CELL)
                type = "html";
            else if (m_cellType == LayoutCell.GM_CELL)
                type = "gm";
            else if (m_cellType == LayoutCell.SEPARATOR_CELL)
                type = "separator";
            else if (m_cellType == LayoutCell.SEPARATOR_END_CELL)
        	    type = "separator_end";
            else if (m_cellType == LayoutCell.GAUGE_CELL)
        	    type = "gauge";
            return type;
        }

        /**
         * AI holds an array of s_attrType objects, one per entry. The group and column property
         * slots reuse the LayoutGroup schema.
         */
        private void initCellType()
        {
            s_type = new SDOType("FormSectionLayoutCell");
            s_attrType = new SDOType("FormSectionLayoutCellAttributes");

            try {
                s_attrType.addAttribute(ATTR_INFO_ATTR, SDOType.STRING);
                s_attrType.addAttribute(ATTR_INFO_PRES, SDOType.STRING);
                s_attrType.addAttribute(ATTR_INFO_TO, SDOType.STRING);
                s_attrType.addAttribute(ATTR_INFO_COL_WIDTH, SDOType.STRING);
                s_attrType.addAttribute(ATTR_INFO_WIDTH, SDOType.STRING);
                s_attrType.addAttribute(ATTR_INFO_LABEL_COL_WIDTH, SDOType.STRING);
                s_attrType.addAttribute(ATTR_INFO_ELEM_ID, SDOType.STRING);

                s_type.addAttribute(ATTR_TYPE, SDOType.INT32);
                s_type.addAttribute(ATTR_COL_SPAN, SDOType.INT32);
                s_type.addAttribute(ATTR_KEY, SDOType.STRING);
                s_type.addAttribute(ATTR_LABEL, SDOType.STRING);
                s_type.addAttribute(ATTR_INFO, s_attrType);
                s_type.addAttribute(ATTR_GROUP_PROPS, new LayoutGroup().getSDOType());
                s_type.addAttribute(ATTR_COL_PROPS, new LayoutGroup().getSDOType());
                s_type.addAttribute(ATTR_IS_REF, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_ELEM_ID, SDOType.STRING);
                s_type.addAttribute(ATTR_INIT_SCRIPT, SDOType.STRING);
            }
            catch (Exception e) {}
        }

        /**
         * Parses one layout_cell element into m_cell. Entries and property groups arrive through
         * sub-parsers, and init_script text through the character buffer.
         */
        public static class XMLParser extends AbstractXMLParser
        {
            public static final String ELEMENT_TAG = "layout_cell";

            public LayoutCell m_cell = new LayoutCell();
            
            /**
             * type is required and matched without regard to case. A missing or unknown value
             * throws SAXException.
             */
            public int startElement(Attributes attrs) throws SAXException
            {
                String s = attrs.getValue("type");
                if (s == null)
                    throw new SAXException("Undefined type of layout cell element");

                if (s.equalsIgnoreCase("attribute"))
                    m_cell.m_cellType = ATTRIBUTE_CELL;
                else if (s.equalsIgnoreCase("empty"))
                    m_cell.m_cellType = EMPTY_CELL;
                else if (s.equalsIgnoreCase("html"))
                    m_cell.m_cellType = HTML_CELL;
                else if (s.equalsIgnoreCase("gm"))
                    m_cell.m_cellType = GM_CELL;
                else if (s.equalsIgnoreCase("separator"))
                    m_cell.m_cellType = SEPARATOR_CELL;
                else if (s.equalsIgnoreCase("separator_end"))
                    m_cell.m_cellType = SEPARATOR_END_CELL;
                else if (s.equalsIgnoreCase("gauge"))
                    m_cell.m_cellType = GAUGE_CELL;
                else
                    throw new SAXException("Unknown type of layout cell element");

                m_cell.m_key = attrs.getValue("key");
                m_cell.m_extraKey = attrs.getValue("extra_key");
                m_cell.m_elemId = attrs.getValue("elem_id");
                return IXMLParser.CONTINUE_REQUEST;
            }

            protected IXMLParser createSubParser(String qName, Attributes attrs)
            {
                if (qName.equalsIgnoreCase(AttributeAndPresentation.XMLParser.ELEMENT_TAG))
                    return new AttributeAndPresentation.XMLParser();
                if (qName.equalsIgnoreCase(LayoutGroup.XMLParser.ELEMENT_TAG))
                    return new LayoutGroup.XMLParser();
                return null;
            }

            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }

            /**
             * Entries are appended in document order, and the list is created on the first one. A
             * layout_group goes to column or group properties by its is_column flag, so a second
             * group of the same kind replaces the first.
             */
            protected void handleEndChild() throws Exception
            {
                if (m_subParser instanceof AttributeAndPresentation.XMLParser)
                {
                    if (m_cell.m_attrInfo == null)
                        m_cell.m_attrInfo = new Vector();
                    m_cell.m_attrInfo.add(((AttributeAndPresentation.XMLParser) m_subParser).m_atp);
                }
                if (m_subParser instanceof LayoutGroup.XMLParser)
                {
                    LayoutGroup.XMLParser p = (LayoutGroup.XMLParser) m_subParser;
                    if (p.m_isColumn)
                        m_cell.m_columnProps = p.m_group;
                    else
                        m_cell.m_groupProps = p.m_group;
                }
            }
            
            /**
             * Only init_script text is collected, and handleCharBuffer stores it as the cell's
             * script.
             */
            protected boolean supportsCharBuffer(String qName) {
            	return qName.equalsIgnoreCase("init_script");
            }
            
            protected void handleCharBuffer(String qName) {
            	if  (qName.equalsIgnoreCase("init_script"))
            		m_cell.m_initScript = m_charBuffer.toString();
            }        
        }
    }


    /**
     * One entry of a cell: an attribute name with an optional presentation string, tab order,
     * widths and element id. All are strings in public fields that the enclosing classes read and
     * write directly.
     */
    public static class AttributeAndPresentation implements Serializable
    {
        public String m_attrName;
        public String m_presentation;

        public String m_tabOrder;
        public String m_colWidth;
        public String m_labelColWidth;
        public String m_width;
        public String m_elemId;

        public AttributeAndPresentation(){}

        public AttributeAndPresentation(String attrName,
									    String pres,
									    String tabOrder,
									    String colWidth,
									    String labelColWidth,
									    String width,
									    String elemId)
        {
            m_attrName = attrName;
            m_presentation = pres;
            m_tabOrder = tabOrder;
            m_colWidth = colWidth;
            m_labelColWidth = labelColWidth;
            m_width = width;
            m_elemId = elemId;
        }

        /**
         * Only one of col_width and width is written, and col_width wins when both are set. When a
         * presentation is present, the helper's EntityAttribute briefly takes that presentation so
         * its handler can write it as XML. The finally block restores the old presentation string
         * even if writing fails. Without a matching attribute, the element still gets a newline
         * and indentation but no presentation.
         */
        public String toXML(int ident, IXMLHelper helper)
        {
            StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<").append(XMLParser.ELEMENT_TAG);

            buffer.append(" attribute=\"").append(m_attrName).append("\"");
            if (m_tabOrder != null)
                buffer.append(" tab_order=\"").append(m_tabOrder).append("\"");

            if (m_colWidth != null)
                buffer.append(" col_width=\"").append(m_colWidth).append("\"");
            else if (m_width != null)
                buffer.append(" width=\"").append(m_width).append("\"");
            if (m_labelColWidth != null)
                buffer.append(" label_col_width=\"").append(m_labelColWidth).append("\"");
            if (m_elemId != null)
                buffer.append(" elem_id=\"").append(ParserUtils.toXMLString(m_elemId)).append("\"");

            buffer.append(">");

            if (m_presentation != null)
            {
                buffer.append("\r\n");

                EntityAttribute ea = helper.getAttribute(m_attrName);
                if (ea != null)
                {
                    String oldPres = ea.getPresentationString();
                    ea.setPresentationInfo(m_presentation);

                    try {
                        AbstractPresentationInfoHandler aph = ea.getPresentationHandler();
                        buffer.append(aph.toXML(ident + 2, helper));
                        buffer.append("\r\n");
                    }
                    finally {
                        ea.setPresentationInfo(oldPres);
                    }
                }
                Utils.identLine(ident, buffer);
            }
            buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
            return buffer.toString();
        }

        public static class XMLParser extends AbstractXMLParser
        {
            public static final String ELEMENT_TAG = "attribute_and_presentation";

            /**
             * Filled attribute by attribute in startElement; any XML attribute that is absent
             * stays null.
             */
            public AttributeAndPresentation m_atp = new AttributeAndPresentation();

            public int startElement(Attributes attrs) throws SAXException
            {
                m_atp.m_attrName = attrs.getValue("attribute");
                m_atp.m_tabOrder = attrs.getValue("tab_order");
                m_atp.m_colWidth = attrs.getValue("col_width");
                m_atp.m_labelColWidth = attrs.getValue("label_col_width");
                m_atp.m_width = attrs.getValue("width");
                m_atp.m_elemId = attrs.getValue("elem_id");
                
                return IXMLParser.CONTINUE_REQUEST;
            }

            /**
             * Each known presentation element name gets its own handler parser, and an unknown
             * name returns null.
             */
            protected IXMLParser createSubParser(String qName, Attributes attrs)
            {
                if (qName.equalsIgnoreCase("reference_attribute_presentation"))
                    return new ReferencePresentationInfoHandler.XMLParser();
                if (qName.equalsIgnoreCase("general_attribute_presentation"))
                    return new GeneralPresentationInfoHandler.XMLParser();
                if (qName.equalsIgnoreCase("text_attribute_presentation"))
                    return new TextPresentationInfoHandler.XMLParser();
                if (qName.equalsIgnoreCase("number_attribute_presentation"))
                    return new NumberPresentationInfoHandler.XMLParser();
                if (qName.equalsIgnoreCase("date_attribute_presentation"))
                    return new DatePresentationInfoHandler.XMLParser();
                if (qName.equalsIgnoreCase("picture_attribute_presentation"))
                    return new PicturePresentationInfoHandler.XMLParser();
                if (qName.equalsIgnoreCase("yesno_attribute_presentation"))
                    return new YNPresentationInfoHandler.XMLParser();
                return null;
            }

            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }

            /**
             * A general presentation child is turned back into the presentation string through
             * buildPresentationString.
             */
            protected void handleEndChild()
            {
                if (m_subParser instanceof GeneralPresentationInfoHandler.XMLParser)
                    m_atp.m_presentation = ((GeneralPresentationInfoHandler.XMLParser) m_subParser).m_gph.buildPresentationString();
            }
        }
    } //AttributeAndPresentation


	/**
	 * Display properties used as section defaults, as the group properties of a cell such as a
	 * separator, or as the column properties of a cell. -1 in width or height marks an unset
	 * value.
	 */
	public static class LayoutGroup implements Serializable
	{
		public boolean m_labelAbove;
		public boolean m_labelRight;
		public String m_labelColumnWidth;
		public int m_width = -1;
		public int m_height = -1;
		public String m_anchor;
		public String m_title;
		public String m_cssStyle;
		public String m_cssClass;
		public boolean m_collapsible;
		public boolean m_collapsed;
		public boolean m_firstLabelOnly;
		public boolean m_moveFocus;
        /**
         * Written to XML as text in a not_present_condition child element rather than as an
         * attribute.
         */
        private String m_notPresentCondition;

		private static final String ATTR_LABEL_COL_WIDTH = "LCW";
		private static final String ATTR_WIDTH = "W";
		private static final String ATTR_HEIGHT = "H";
		private static final String ATTR_LABEL_ABOVE = "LA";
		private static final String ATTR_LABEL_RIGHT = "LR";
		private static final String ATTR_ANCHOR = "Anchor";
		private static final String ATTR_TITLE = "T";
		private static final String ATTR_COLLAPSIBLE = "Coll";
		private static final String ATTR_COLLAPSED = "Clpsd";
		private static final String ATTR_FIRST_LABEL = "FL";
        private static final String ATTR_CONDITION = "Cond";
		private static final String ATTR_MOVE_FOCUS = "MF";
		private static final String ATTR_CSS_STYLE = "CSS";
		private static final String ATTR_CSS_CLASS = "CSC";

		private static SDOType s_type;

		public LayoutGroup()
		{
			if (s_type == null)
				initType();
		}

		/**
		 * Sets everything except the condition and CSS fields, which deepCopy assigns separately.
		 */
		public LayoutGroup(boolean labelAbove,
						   boolean labelRight,
						   String labelColWidth,
						   int width,
						   int height,
						   String anchor,
						   String title,
						   boolean collapsible,
                           boolean collapsed,
                           boolean firstLabelOnly,
						   boolean moveFocus)
		{
			m_labelAbove = labelAbove;
			m_labelRight = labelRight;
			m_labelColumnWidth = labelColWidth;
			m_width = width;
			m_height = height;
			m_anchor = anchor;
			m_title = title;
			m_collapsible = collapsible;
			m_collapsed = collapsed;
			m_firstLabelOnly = firstLabelOnly;
			m_moveFocus = moveFocus;
			if (s_type == null)
				initType();
		}

		/**
		 * Copies every field into a new group, including the condition and CSS fields that the
		 * constructor does not take.
		 */
		public LayoutGroup deepCopy()
		{
			LayoutGroup lg = new LayoutGroup(m_labelAbove,
											 m_labelRight,
											 m_labelColumnWidth,
											 m_width,
											 m_height,
											 m_anchor,
											 m_title,
											 m_collapsible,
											 m_collapsed,
											 m_firstLabelOnly,
											 m_moveFocus);
			lg.setNotPresentCondition(getNotPresentCondition());
            lg.m_cssClass = m_cssClass;
            lg.m_cssStyle = m_cssStyle;
			return lg;
		}

		public String getNotPresentCondition() {return m_notPresentCondition;}
		public void setNotPresentCondition(String c) {m_notPresentCondition = c;}

		/**
		 * isColumn is written as is_column so the parser knows where the group belongs.
		 * first_label_only is written only for non-column groups, label_above wins over
		 * label_right when both are set, and width and height appear only when positive.
		 */
		public String toXML(int ident, IXMLHelper helper, boolean isColumn)
		{
			final StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<").append(XMLParser.ELEMENT_TAG);
			buffer.append(" is_column=\"").append(isColumn).append("\"");

            if (!isColumn && m_firstLabelOnly)
                buffer.append(" first_label_only=\"true\"");

            if (m_labelColumnWidth != null)
                buffer.append(" label_column_width=\"").append(m_labelColumnWidth).append("\"");
			if (m_width > 0)
				buffer.append(" width=\"").append(m_width).append("\"");
			if (m_height > 0)
				buffer.append(" height=\"").append(m_height).append("\"");
			if (m_anchor != null)
				buffer.append(" anchor=\"").append(m_anchor).append("\"");
			if (m_labelAbove)
				buffer.append(" label_above=\"true\"");
			else if (m_labelRight)
				buffer.append(" label_right=\"true\"");
			if (m_collapsible)
				buffer.append(" collapsible=\"true\"");
			if (m_collapsed)
				buffer.append(" collapsed=\"true\"");
			if (m_moveFocus)
				buffer.append(" move_focus=\"true\"");
			if (m_title != null)
				buffer.append(" title=\"").append(ParserUtils.toXMLString(m_title)).append("\"");
			if (m_cssStyle != null)
				buffer.append(" css_style=\"").append(ParserUtils.toXMLString(m_cssStyle)).append("\"");
			if (m_cssClass != null)
				buffer.append(" css_class=\"").append(ParserUtils.toXMLString(m_cssClass)).append("\"");

            buffer.append(">");
            
            // The condition goes in a child element, which the parser reads back through its
            // character buffer.
            if (m_notPresentCondition != null)
	        {
	            buffer.append("<not_present_condition>").
	            append(ParserUtils.toXMLString(m_notPresentCondition)).
	            append("</not_present_condition>");
	        }
	        
            buffer.append("</").append(XMLParser.ELEMENT_TAG).append("> \r\n");
			return buffer.toString();
		}

		public SDOType getSDOType()
		{
			return s_type;
		}

		/**
		 * Writes every field, null strings included. Width and height keep -1 when unset.
		 */
		public DataObject asDataObject()
		{
			SimpleDataObject dob = new SimpleDataObject(s_type);
			try
			{
                dob.setAttributeValue(ATTR_LABEL_COL_WIDTH, m_labelColumnWidth);
				dob.setAttributeValue(ATTR_WIDTH, new Integer(m_width));
				dob.setAttributeValue(ATTR_HEIGHT, new Integer(m_height));
				dob.setAttributeValue(ATTR_ANCHOR, m_anchor);
				dob.setAttributeValue(ATTR_LABEL_ABOVE, new Boolean(m_labelAbove));
				dob.setAttributeValue(ATTR_LABEL_RIGHT, new Boolean(m_labelRight));
				dob.setAttributeValue(ATTR_COLLAPSIBLE, new Boolean(m_collapsible));
				dob.setAttributeValue(ATTR_COLLAPSED, new Boolean(m_collapsed));
				dob.setAttributeValue(ATTR_FIRST_LABEL, new Boolean(m_firstLabelOnly));
				dob.setAttributeValue(ATTR_MOVE_FOCUS, new Boolean(m_moveFocus));
				dob.setAttributeValue(ATTR_TITLE, m_title);

				dob.setAttributeValue(ATTR_CONDITION, m_notPresentCondition);
				dob.setAttributeValue(ATTR_CSS_STYLE, m_cssStyle);
				dob.setAttributeValue(ATTR_CSS_CLASS, m_cssClass);
			}
			catch (InvalidParameterException e) {}

			return dob;
		}

		/**
		 * Each field is read on its own, so one that cannot be read keeps its default. LCW may
		 * hold an Integer in older objects and becomes its string, so 120 becomes "120".
		 */
		public static LayoutGroup fromDataObject(DataObject dob) throws DataObjectException
		{
			LayoutGroup lcp = new LayoutGroup();

            try {
                Object o = dob.getAttributeValue(ATTR_LABEL_COL_WIDTH);
                if (o instanceof Integer)
                    lcp.m_labelColumnWidth = o.toString();
                else
                    lcp.m_labelColumnWidth = (String) o;
            } catch (InvalidParameterException e) {}

            try {
				lcp.m_notPresentCondition = (String) dob.getAttributeValue(ATTR_CONDITION);
			} catch (InvalidParameterException e) {}

			try {
				Integer i = (Integer) dob.getAttributeValue(ATTR_WIDTH);
				if (i != null)
					lcp.m_width = i.intValue();
			} catch (InvalidParameterException e) {}

			try {
				Integer i = (Integer) dob.getAttributeValue(ATTR_HEIGHT);
				if (i != null)
					lcp.m_height = i.intValue();
			} catch (InvalidParameterException e) {}

			// An Integer anchor from older objects becomes a percentage string only when positive:
			// 50 gives "50%", and 0 leaves the anchor null. A String is taken as is.
			try {
                Object o = dob.getAttributeValue(ATTR_ANCHOR);
                if (o != null)
                {
                    if (o instanceof Integer)
                    {
                        Integer value = (Integer) o;
                        if (value.intValue() > 0)
                            lcp.m_anchor = new StringBuilder(value.toString()).append("%").toString();
                    }
                    else if (o instanceof String)
                        lcp.m_anchor = (String) o;
				}
            } catch (InvalidParameterException e) {}

			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_LABEL_ABOVE);
				if (b != null)
					lcp.m_labelAbove = b.booleanValue();
			} catch (InvalidParameterException e) {}

			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_LABEL_RIGHT);
				if (b != null)
					lcp.m_labelRight = b.booleanValue();
			} catch (InvalidParameterException e) {}

			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_COLLAPSIBLE);
				if (b != null)
					lcp.m_collapsible = b.booleanValue();
			} catch (InvalidParameterException e) {}

			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_COLLAPSED);
				if (b != null)
					lcp.m_collapsed = b.booleanValue();
			} catch (InvalidParameterException e) {}

			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_FIRST_LABEL);
				if (b != null)
					lcp.m_firstLabelOnly = b.booleanValue();
			} catch (InvalidParameterException e) {}

			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_MOVE_FOCUS);
				if (b != null)
					lcp.m_moveFocus = b.booleanValue();
			} catch (InvalidParameterException e) {}

			try {
				lcp.m_title = (String) dob.getAttributeValue(ATTR_TITLE);
			} catch (InvalidParameterException e) {}
			
			try {
				lcp.m_cssClass = (String) dob.getAttributeValue(ATTR_CSS_CLASS);
			} catch (InvalidParameterException e) {}
			
			try {
				lcp.m_cssStyle = (String) dob.getAttributeValue(ATTR_CSS_STYLE);
			} catch (InvalidParameterException e) {}

			return lcp;
		}

		/**
		 * Built once for all groups by the first constructor call.
		 */
		private void initType()
		{
			s_type = new SDOType("LayoutGroupProperties");

			try
			{
				s_type.addAttribute(ATTR_LABEL_COL_WIDTH, SDOType.STRING); //Integer - old, String - new
				s_type.addAttribute(ATTR_WIDTH, SDOType.INT32);
				s_type.addAttribute(ATTR_HEIGHT, SDOType.INT32);
				s_type.addAttribute(ATTR_ANCHOR, SDOType.STRING);
				s_type.addAttribute(ATTR_LABEL_ABOVE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_LABEL_RIGHT, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_COLLAPSIBLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_COLLAPSED, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_FIRST_LABEL, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_MOVE_FOCUS, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_TITLE, SDOType.STRING);

				s_type.addAttribute(ATTR_CONDITION, SDOType.STRING);
				s_type.addAttribute(ATTR_CSS_CLASS, SDOType.STRING);
				s_type.addAttribute(ATTR_CSS_STYLE, SDOType.STRING);
			}
			catch (Exception e) {}
		}

		/**
		 * Reads a layout_group element. m_isColumn lets the cell parser decide between column and
		 * group properties.
		 */
		public static class XMLParser extends AbstractXMLParser
		{
			public static final String ELEMENT_TAG = "layout_group";

			public LayoutGroup m_group = new LayoutGroup();
			public boolean m_isColumn;

			/**
			 * Boolean attributes only ever switch a flag on, and only for the text true in any
			 * case. A width or height that is not an integer throws NumberFormatException.
			 */
			public int startElement(Attributes attrs) throws SAXException
			{
				String s = attrs.getValue("is_column");
				m_isColumn = s != null && s.equalsIgnoreCase("true");

                s = attrs.getValue("first_label_only");
                if (s != null && s.equalsIgnoreCase("true"))
                    m_group.m_firstLabelOnly = true;

                m_group.m_labelColumnWidth = attrs.getValue("label_column_width");

				s = attrs.getValue("width");
				if (s != null)
					m_group.m_width = Integer.parseInt(s);

				s = attrs.getValue("height");
				if (s != null)
					m_group.m_height = Integer.parseInt(s);

				m_group.m_anchor = attrs.getValue("anchor");

				s = attrs.getValue("label_above");
				if (s != null && s.equalsIgnoreCase("true"))
					m_group.m_labelAbove = true;

				s = attrs.getValue("label_right");
				if (s != null && s.equalsIgnoreCase("true"))
					m_group.m_labelRight = true;

				s = attrs.getValue("collapsible");
				if (s != null && s.equalsIgnoreCase("true"))
					m_group.m_collapsible = true;

				s = attrs.getValue("collapsed");
				if (s != null && s.equalsIgnoreCase("true"))
					m_group.m_collapsed = true;

				s = attrs.getValue("move_focus");
				if (s != null && s.equalsIgnoreCase("true"))
					m_group.m_moveFocus = true;

				m_group.m_title = attrs.getValue("title");
				m_group.m_cssClass = attrs.getValue("css_class");
				m_group.m_cssStyle = attrs.getValue("css_style");
				
				return IXMLParser.CONTINUE_REQUEST;
			}
			
			/**
			 * Stores the not_present_condition text, the only text element this parser asks for in
			 * supportsCharBuffer.
			 */
			protected void handleCharBuffer(String qName)
			{
				if (qName.equalsIgnoreCase("not_present_condition"))
				{
					m_group.m_notPresentCondition = m_charBuffer.toString();
				}
			}
			
			protected boolean supportsCharBuffer(String qName)
			{
				return qName.equalsIgnoreCase("not_present_condition");
			}

			protected String getEndElement()
			{
				return ELEMENT_TAG;
			}
		}
	} //LayoutGroup
}

package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.jgraph.graph.GraphConstants;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.type.LineDirectionEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * This class corresponds to one JasperReport line cell.
 */
public class RDLineCell extends RDCell {
    /**
     * Line edit undoable class. This class provides undo and redo for
     * the whole Line edit dialog.
     */
    private static class LineEdit extends RDCellEdit {
        /**
         * Constructs edit for specified cell and with specified new and
         * old attributes.
         *
         * @param cell a cell to edit.
         * @param newProps set of modified properties
         * @param leaveUnchangedIfAbsent flag indicating that the cell's attributes should remain unchanged if basic edit is not found among new attributes
         */
        public LineEdit(RDLineCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent) {
            super(cell, newProps, leaveUnchangedIfAbsent);
        }

        /**
         * Executes the edit.
         *
         * @param newProps set of modified properties
         * @param leaveUnchangedIfAbsent flag indicating that the cell's attributes should remain unchanged if basic edit is not found among new attributes
         */
        public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent) {
            // First set default properties.
            executeDefaultEdit(newProps, leaveUnchangedIfAbsent);

            // Now set Line specific properties.
            RDLineCell lineCell = (RDLineCell)m_cell;

            // Stretch changes only when present in the table, whatever leaveUnchangedIfAbsent
            // says.
            Boolean stretch = (Boolean)newProps.get(STRETCH_PROP);

            if(stretch != null) {
                lineCell.setStretch(stretch.booleanValue());
            }
        }

        /**
         * Gets properties, which define this edit.
         * @return Hashtable containing current edit properties.
         */
        public Hashtable getProperties() {
            Hashtable oldProps = new Hashtable();
            RDLineCell lineCell = (RDLineCell)m_cell;

            // Always recorded, so undo restores the stretch flag even when the edit did not set
            // it.
            oldProps.put(STRETCH_PROP, new Boolean(lineCell.willStretch()));

            return oldProps;
        }
    }
    // Type of SDO object of the RDLineCell.
    private static SDOType m_type = null;

    /**
     * Attribute names of the data objects written by asDataObject and read by
     * initialiseFromDataObject; renaming one stops older data objects from loading.
     */
    private static final String ATTR_X1 = "X1";
    private static final String ATTR_Y1 = "Y1";
    private static final String ATTR_X2 = "X2";
    private static final String ATTR_Y2 = "Y2";
    private static final String ATTR_STRETCH = "Stretch";

    private boolean m_stretch;

    /**
     * Constructs a Line cell
     * @param bandName name of the band to add the cell to.
     */
    public RDLineCell(String bandName) {
        super(bandName);

        if(m_type == null) {
            initType();
        }
    }

    public RDLineCell() {
        if(m_type == null) {
            initType();
        }
    }

    public boolean willStretch() {
        return m_stretch;
    }

    public void setStretch(boolean stretch) {
        m_stretch = stretch;
    }


    /**
     * Creates apropriate undoable edit object which will handle setting of Line properties.
     * It can be used if Line supports edit dialog to change its properties.
     *
     * @param props modified properties
     * @param leaveUnchangedIfAbsent flag indicating that the cell's attributes should remain unchanged if basic edit is not found among new attributes
     *
     * @return undoable edit object.
     */
    public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent) {
        return new LineEdit(this, props, leaveUnchangedIfAbsent);
    }

    /**
     * This member is called whenever the names of any external elements used by this node have changed
     *
     * @param renamedElements object that contains collections of the renamed elements
     * @param helper INodeChangeHelper used for processing changed references
     *
     * @return true if node was changed.
     */
    public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
        return false;
    }

    /**
     * Accepts specified cell search criteria.
     *
     * @param csc the cell search criteria to accept.
     *
     * @return true only and only if specified cell search criteria matches this cell.
     */
    public boolean accept(CellSearchCriteria csc) {
        return acceptByName(csc);
    }

    /**
     * True when both coordinates move the same way from start to end (down-right or up-left), and
     * also for horizontal or vertical lines. For example, (0,0) to (10,5) gives true, and (0,5) to
     * (10,0) gives false.
     */
    public static boolean fromTopLeft(Point startPoint, Point endPoint) {
        if((startPoint.x >= endPoint.x && startPoint.y >= endPoint.y) ||
           (startPoint.x <= endPoint.x && startPoint.y <= endPoint.y)) {
            return true;
        }

        return false;
    }

    /**
     * A Rectangle built from a point has zero size, so one is added to width and height to count
     * the end pixel. For example, (2,3) and (5,3) give x 2, y 3, width 4, height 1.
     */
    public static Rectangle getBoundsFromPoints(Point p1, Point p2) {
        Rectangle r = new Rectangle(p1);
        r.add(p2);
        r.width++;
        r.height++;

        return r;
    }

    /**
     * Inverse of getBoundsFromPoints; the minus one undoes its plus one. With fromTopLeft false,
     * p1 is the bottom-left corner and p2 the top-right.
     */
    public static void getPointsFromBounds(Rectangle bounds, Point p1, Point p2, boolean fromTopLeft) {
        if(fromTopLeft) {
            p1.x = bounds.x; p1.y = bounds.y;
            p2.x = bounds.x + bounds.width - 1;
            p2.y = bounds.y + bounds.height - 1;
        }
        else {
            p1.x = bounds.x; p1.y = bounds.y + bounds.height - 1;
            p2.x = bounds.x + bounds.width - 1;
            p2.y = bounds.y;
        }
    }

    /**
     * Returns JasperElement objects, which represent this cell.
     * JasperElements are elements of the internal Jasper model and should be
     * then printed using the Jasper print engine.
     *
     * @param jHelper JasperBuilderHelper object to aid in Jasper elements construction.
     * @return a collection of the JasperElement objects.
     */
    public Collection toJasperElements(IJasperBuilderHelper jHelper) {
        Vector results = new Vector(1);

        JRDesignLine jrLine = new JRDesignLine();

        setGenericJasperAttributes(jrLine);

        Map attrs = getAttributes();

        // The Jasper line spans the cell's full bounds; the direction set below picks which
        // diagonal is drawn.
        Rectangle r = GraphConstants.getBounds(attrs);
        jrLine.setX(r.x); jrLine.setY(r.y);
        jrLine.setWidth(r.width); jrLine.setHeight(r.height);

        if(m_stretch) {
            jrLine.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
        }

        List points = GraphConstants.getPoints(attrs);
        // The direction is set only for exactly two points; otherwise the Jasper default direction
        // stays.
        if(points != null && points.size() == 2) {
            Point p1 = (Point)points.get(0);
            Point p2 = (Point)points.get(1);

            if(fromTopLeft(p1, p2)) {
                jrLine.setDirection(LineDirectionEnum.TOP_DOWN);
            }
            else {
                jrLine.setDirection(LineDirectionEnum.BOTTOM_UP);
            }
        }

        results.add(jrLine);

        return results;
    }

    /**
     * Gets a collection of all external resource paths (Strings) used by
     * the object e.g image and subreport design file paths.
     *
     * @return a collection of external resource paths.
     */
    public Collection getExternalResourcePaths() {
        // Line cell does not contain any external resources.
        return null;
    }

    /**
     * Sets the new path (must support all the old external resource paths).
     *
     * @param path the new path
     */
    public void setExternalResourcePath(String path) throws Exception {
        // Line cell does not contain any external resources.
    }

    public DataObject asDataObject() {
        DataObject dob = new SimpleDataObject(m_type);

        setGenericValues(dob);

        try {
            List points = GraphConstants.getPoints(getAttributes());

            // Points and stretch are written only when there are exactly two points. Otherwise the
            // coordinates are missing, and initialiseFromDataObject rejects the object.
            if(points != null && points.size() == 2) {
                Point p1 = (Point)points.get(0);
                Point p2 = (Point)points.get(1);

                dob.setAttributeValue(ATTR_X1, new Integer(p1.x));
                dob.setAttributeValue(ATTR_Y1, new Integer(p1.y));
                dob.setAttributeValue(ATTR_X2, new Integer(p2.x));
                dob.setAttributeValue(ATTR_Y2, new Integer(p2.y));
                dob.setAttributeValue(ATTR_STRETCH, new Boolean(m_stretch));
            }
        }
        catch(InvalidParameterException e) {
            // Something really wrong.
        }
        return dob;
    }

    /**
     * Initialises properties of the cell from the supplied data object.
     * @param dob data object to reconstruct cell from.
     * @exception DataObjectException if something is wrong.
     */
    public void initialiseFromDataObject(DataObject dob)
        throws DataObjectException {

        getGenericValues(dob);

        try {
            Integer x1 = (Integer)dob.getAttributeValue(ATTR_X1);
            Integer y1 = (Integer)dob.getAttributeValue(ATTR_Y1);
            Integer x2 = (Integer)dob.getAttributeValue(ATTR_X2);
            Integer y2 = (Integer)dob.getAttributeValue(ATTR_Y2);

            // All four coordinates are required; a partial point set is rejected.
            if(x1 == null || y1 == null || x2 == null || y2 == null) {
                throw new DataObjectException("Start or end points are not defined in the data object for line element");
            }

            ArrayList points = new ArrayList(2);
            points.add(new Point(x1.intValue(), y1.intValue()));
            points.add(new Point(x2.intValue(), y2.intValue()));

            GraphConstants.setPoints(getAttributes(), points);
        }
        catch(InvalidParameterException e) {
            throw new DataObjectException("Start or end points are not defined in the data object for line element");
        }

        try {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_STRETCH);
            // A missing stretch value means no stretch.
            m_stretch = (b == null) ? false : b.booleanValue();
        }
        catch(InvalidParameterException ipe) {
            m_stretch = false;
        }
    }

    /**
     * Inits the SDO type.
     */
    private void initType() {
        // Built once by the first constructor and shared by all line cells.
        m_type = new SDOType("RDLineCell");

        setGenericAttributes(m_type);

        try {
            m_type.addAttribute(ATTR_X1, SDOType.INT32);
            m_type.addAttribute(ATTR_Y1, SDOType.INT32);
            m_type.addAttribute(ATTR_X2, SDOType.INT32);
            m_type.addAttribute(ATTR_Y2, SDOType.INT32);
            m_type.addAttribute(ATTR_STRETCH, SDOType.BOOLEAN);
        }
        catch(Exception e) {
            // Will not occur.
        }
    }
}

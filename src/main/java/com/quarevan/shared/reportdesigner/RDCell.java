/*
 * Abstract base for report-designer graph cells: it holds a band name, an element name and a
 * position type, and JGraph's attribute map holds the bounds, colours, dash pattern and line
 * width. Subclasses turn a cell into JasperReports elements and call setGenericJasperAttributes to
 * copy the shared layout and styling onto each element. Cells are saved into a DataObject of the
 * SDOType built by initType, through asRDCellDataObject and setGenericValues, and loaded back with
 * getGenericValues. Name and position changes go through setProperties, whose undoable edit has
 * already been applied when it is returned.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.jgraph.graph.DefaultGraphCell;
import com.jgraph.graph.GraphConstants;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignGraphicElement;
import net.sf.jasperreports.engine.type.LineStyleEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public abstract class RDCell extends DefaultGraphCell {

   public static final String CELL_NAME_PROP = "CellName";
   public static final String POS_TYPE_PROP = "PositionType";

   public static String STRETCH_PROP = "StretchProp";
   public static String DELTA_X_PROP = "DXProp";
   public static String DELTA_Y_PROP = "DYProp";
   public static String DELTA_W_PROP = "DWProp";
   public static String DELTA_H_PROP = "DHProp";
   public static String DELTA_BOLD_PROP = "DBoldProp";
   public static String DELTA_ITALIC_PROP = "DItProp";

   /**
    * Three int levels declared for subclasses and callers; nothing in this class reads them.
    */
   public static final int MANDATORY = 0;
   public static final int OPTIONAL = 1;
   public static final int NOT_SUPPORTED = 2;

   /**
    * Stored in m_positionType and mapped to a JasperReports PositionTypeEnum in
    * setGenericJasperAttributes.
    */
   public static final int POSITION_TYPE_FLOAT = 0;
   public static final int POSITION_TYPE_REL_BAND_TOP = 1;
   public static final int POSITION_TYPE_REL_BAND_BOT = 2;

   protected String m_bandName;
   protected String m_name;
   /**
    * A new cell starts fixed relative to the band top, and getGenericValues falls back to the same
    * value when the attribute is absent.
    */
   protected int m_positionType = POSITION_TYPE_REL_BAND_TOP;

   /**
    * Attribute keys inside the DataObject; setGenericAttributes declares these keys on the type,
    * and the setGenericValues and getGenericValues pair must use the same names.
    */
   protected static final String ATTR_BAND_NAME = "BName";
   protected static final String ATTR_FILL_COLOR = "BColor";
   protected static final String ATTR_LINE_COLOR = "LColor";
   protected static final String ATTR_LINE_STYLE = "LStyle";
   protected static final String ATTR_LINE_DOTTED = "LDotted";
   protected static final String ATTR_LINE_WIDTH = "LWidth";
   protected static final String ATTR_BOUNDS_X = "BoundsX";
   protected static final String ATTR_BOUNDS_Y = "BoundsY";
   protected static final String ATTR_BOUNDS_WIDTH = "BoundsW";
   protected static final String ATTR_BOUNDS_HEIGHT = "BoundsH";

   protected static final String ATTR_NAME = "Name";
   protected  static final String ATTR_POSITION_TYPE = "PosType";

   /**
    * Each instance builds its own type, because this instance field is still null when either
    * constructor checks it.
    */
   private SDOType m_rdType = null;

   public RDCell(String bandName) {
      super(null);
      m_bandName = bandName;
      // Subclasses that override setGenericAttributes have that override run here, before their
      // own constructor body.
      if (m_rdType == null) {
         initType();
      }
   }

   public RDCell()
   {
      if (m_rdType == null) {
         initType();
      }
   }

   public String getBandName() {
      return m_bandName;
   }

   public void setBandName(String bandName) {
      m_bandName = bandName;
   }

   public String getName() {
      return m_name;
   }

   public void setName(String name) {
      m_name = name;
   }

   public int getPositionType()
   {
      return m_positionType;
   }

   public void setPositionType(int posType)
   {
      m_positionType = posType;
   }

   /**
    * Converts this cell into the corresponding JasperReports elements.
    */
   abstract public Collection toJasperElements(IJasperBuilderHelper helper) throws Exception;
   abstract public Collection getExternalResourcePaths();
   abstract public void setExternalResourcePath(String path) throws Exception;

   public Object clone() {
      // The superclass clone copies the graph attributes; the three fields set here are this
      // class's own state.
      RDCell clone = (RDCell) super.clone();
      clone.m_bandName = m_bandName;
      clone.m_name = m_name;
      clone.m_positionType = m_positionType;

      return clone;
   }

   /**
    * The DefaultEdit constructor applies the props at once, so the returned edit is only for undo
    * and redo.
    */
   public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent) {
      return new DefaultEdit(this, props, leaveUnchangedIfAbsent);
   }

   public void notifyCopyStarted() {
   }

   public void notifyPasteFinished() {
   }

   public void notifyCellChanged() {

   }

   abstract public DataObject asDataObject();
   abstract public void initialiseFromDataObject(DataObject dob) throws DataObjectException;

   abstract public boolean accept(CellSearchCriteria filter);

   abstract public boolean elementsRenamed(RenamedElements elementsMap, INodeChangeHelper changeHelper);

   /**
    * Bounds map one to one onto the element. With no background colour the element is transparent.
    * The forecolor takes the border colour, then the fill colour, then white. For example, fill
    * red with no border gives red forecolor and an opaque element.
    */
   protected void setGenericJasperAttributes(JRDesignElement jrElem)
   {
      Map attributes = getAttributes();
      Rectangle bounds = GraphConstants.getBounds(attributes);
      if (bounds != null) {
         jrElem.setX(bounds.x);
         jrElem.setY(bounds.y);
         jrElem.setWidth(bounds.width);
         jrElem.setHeight(bounds.height);
      }

      Color fillColor = GraphConstants.getBackground(attributes);
      if (fillColor != null) {
         jrElem.setBackcolor(fillColor);
         jrElem.setMode(ModeEnum.OPAQUE);
      } else {
         jrElem.setMode(ModeEnum.TRANSPARENT);
      }
      Color lineColor = GraphConstants.getBorderColor(attributes);

      if (lineColor != null) {
         jrElem.setForecolor(lineColor);
      } else if (fillColor != null) {
         jrElem.setForecolor(fillColor);
      } else {
         jrElem.setForecolor(Color.white);
      }

      // Pen settings apply only to graphic elements that have a border colour; otherwise the pen
      // keeps its defaults.
      if (jrElem instanceof JRDesignGraphicElement) {
         JRPen pen = ((JRDesignGraphicElement)jrElem).getLinePen();
         if (lineColor != null) {
            float[] lineDash = GraphConstants.getDashPattern(attributes);
            // An empty or missing dash pattern counts as solid, matching style 0 in the saved
            // form.
            if ((lineDash != null) && (lineDash.length > 0)) {
               if (isDottedStyle(lineDash)) {
                  pen.setLineStyle(LineStyleEnum.DOTTED);
               } else {
                  pen.setLineStyle(LineStyleEnum.DASHED);
               }
            } else {
               pen.setLineStyle(LineStyleEnum.SOLID);
            }

            // Only widths 1, 2 and 4 are copied; a width such as 3 leaves the pen's existing
            // width.
            float lineWidth = GraphConstants.getLineWidth(attributes);
            if (lineWidth == 1.0) {
               pen.setLineWidth(1.0f);
            } else if (lineWidth == 2.0) {
               pen.setLineWidth(2.0f);
            } else if (lineWidth == 4.0) {
               pen.setLineWidth(4.0f);
            }
         }
      }

      // Any other position value leaves the element's own position type.
      if (m_positionType == POSITION_TYPE_FLOAT) {
         jrElem.setPositionType(PositionTypeEnum.FLOAT);
      } else if (m_positionType == POSITION_TYPE_REL_BAND_BOT) {
         jrElem.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_BOTTOM);
      } else if (m_positionType == POSITION_TYPE_REL_BAND_TOP) {
         jrElem.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
      }
   }

   /**
    * The first dash length decides the style: below 6 is dotted, so {0, 8} is dotted and {6} is
    * dashed. Callers must pass a non-empty array.
    */
   public static boolean isDottedStyle(float[] lineDash) {
      if (lineDash[0] < 6)
         return true;
      else
         return false;
   }

   /**
    * The subclass builds the full object; this gives it a base object carrying only the shared
    * attributes.
    */
   protected DataObject asRDCellDataObject() {
      DataObject dob = new SimpleDataObject(m_rdType);
      setGenericValues(dob);
      return dob;
   }

   protected void setGenericValues(DataObject dob) {
      try {
         // Stores the runtime class name, so a saved subclass cell records its concrete type.
         dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
         dob.setAttributeValue(ATTR_BAND_NAME, m_bandName);
         dob.setAttributeValue(ATTR_NAME, m_name);
         dob.setAttributeValue(ATTR_POSITION_TYPE, new Integer(m_positionType));

         Map attributes = getAttributes();
         Rectangle bounds = GraphConstants.getBounds(attributes);
         // Without bounds all four coordinates are written as null; getGenericValues then rejects
         // the object.
         if (bounds != null) {
            dob.setAttributeValue(ATTR_BOUNDS_HEIGHT, new Integer(bounds.height));
            dob.setAttributeValue(ATTR_BOUNDS_WIDTH, new Integer(bounds.width));
            dob.setAttributeValue(ATTR_BOUNDS_X, new Integer(bounds.x));
            dob.setAttributeValue(ATTR_BOUNDS_Y, new Integer(bounds.y));
         } else {
            dob.setAttributeValue(ATTR_BOUNDS_HEIGHT, null);
            dob.setAttributeValue(ATTR_BOUNDS_WIDTH, null);
            dob.setAttributeValue(ATTR_BOUNDS_X, null);
            dob.setAttributeValue(ATTR_BOUNDS_Y, null);
         }

         Color fillColor = GraphConstants.getBackground(attributes);
         if (fillColor != null) {
            // getRGB packs alpha with the colour. getGenericValues rebuilds it with new
            // Color(int, true), which keeps the alpha.
            dob.setAttributeValue(ATTR_FILL_COLOR, new Integer(fillColor.getRGB()));
         } else {
            dob.setAttributeValue(ATTR_FILL_COLOR, null);
         }

         Color lineColor = GraphConstants.getBorderColor(attributes);

         if (lineColor != null) {
            dob.setAttributeValue(ATTR_LINE_COLOR, new Integer(lineColor.getRGB()));
         } else {
            dob.setAttributeValue(ATTR_LINE_COLOR, null);
         }

         float[] dash = GraphConstants.getDashPattern(attributes);
         // Saved style codes are 0 solid, 1 dashed, 2 dotted. getGenericValues turns them back
         // into {6} and {0, 8}, which isDottedStyle classifies the same way.
         if ((dash == null) || (dash.length == 0)) {
            dob.setAttributeValue(ATTR_LINE_STYLE, 0);
         } else {
            if (isDottedStyle(dash)) {
               dob.setAttributeValue(ATTR_LINE_STYLE, 2);
            } else {
               dob.setAttributeValue(ATTR_LINE_STYLE, 1);
            }
         }

         // The float width is cut to an int, so 1.5 is saved as 1.
         dob.setAttributeValue(ATTR_LINE_WIDTH, new Integer((int)GraphConstants.getLineWidth(attributes)));

      } catch (InvalidParameterException e) {
      }
   }

   protected void getGenericValues(DataObject dob) throws DataObjectException
   {
      //band name is mandatory for the RD elements
      try {
         m_bandName = (String) dob.getAttributeValue(ATTR_BAND_NAME);
      } catch (InvalidParameterException e) {
         throw new DataObjectException("Band name property for the element is not defined in the data object");
      }

      // The name is optional; a missing attribute leaves the cell unnamed.
      try {
         m_name = (String) dob.getAttributeValue(ATTR_NAME);
      } catch (InvalidParameterException e) {
         m_name = null;
      }

      try {
         m_positionType = (Integer) dob.getAttributeValue(ATTR_POSITION_TYPE);
      } catch (InvalidParameterException e) {
         m_positionType = POSITION_TYPE_REL_BAND_TOP;
      }

      // Values are written into this cell's own attribute map, so they replace any bounds or
      // styling already there.
      Map attributes = getAttributes();
      try {
         Integer bx = (Integer) dob.getAttributeValue(ATTR_BOUNDS_X);
         Integer by = (Integer) dob.getAttributeValue(ATTR_BOUNDS_Y);
         Integer bw = (Integer) dob.getAttributeValue(ATTR_BOUNDS_WIDTH);
         Integer bh = (Integer) dob.getAttributeValue(ATTR_BOUNDS_HEIGHT);
         // All four coordinates must be present, else loading fails with DataObjectException.
         if ((bx != null) && (by != null) && (bw != null) && (bh != null)) {
            GraphConstants.setBounds(attributes, new Rectangle(bx.intValue(), by.intValue(),
                                                               bw.intValue(), bh.intValue()));
         } else {
            throw new DataObjectException("Band name for the element is not defined");
         }
      } catch (InvalidParameterException e) {
         throw new DataObjectException("Bounds property for the element is not defined in the data object");
      }

      try {
         Integer fc = (Integer) dob.getAttributeValue(ATTR_FILL_COLOR);
         // A null colour leaves the map's current background in place.
         if (fc != null)
            GraphConstants.setBackground(attributes, new Color(fc.intValue(), true));
      } catch (InvalidParameterException e) {
         System.err.println("Fill color property is not defined in the data object. Using default.");
      }
      try {
         Integer lc = (Integer) dob.getAttributeValue(ATTR_LINE_COLOR);
         if (lc != null)
            GraphConstants.setBorderColor(attributes, new Color(lc.intValue(), true));
      } catch (InvalidParameterException e) {
         System.err.println("Line color property is not defined in the data object. Using default.");
      }
      try {
         Integer lw = (Integer) dob.getAttributeValue(ATTR_LINE_WIDTH);
         if (lw != null)
            GraphConstants.setLineWidth(attributes, lw.intValue());
      } catch (InvalidParameterException e) {
         System.err.println("Line width property is not defined in the data object. Using default.");
      }

      try {
         Integer style = (Integer) dob.getAttributeValue(ATTR_LINE_STYLE);
         // A null or 0 style sets an empty pattern, which setGenericJasperAttributes treats as
         // solid. A code other than 0, 1 or 2 changes nothing.
         if ((style == null) || (style == 0)) {
            GraphConstants.setDashPattern(attributes, new float[0]);
         } else if (style == 1) {   //DASHED
            GraphConstants.setDashPattern(attributes, new float[] {6});
         } else if (style == 2) {   //DOTTED
            GraphConstants.setDashPattern(attributes, new float[] {0, 8});
         }
      } catch (Exception e) {
         //fallback to the boolean if no integer
         try {
            Boolean dotted = (Boolean) dob.getAttributeValue(ATTR_LINE_DOTTED);
            if ((dotted != null) && (dotted.booleanValue())) {
               GraphConstants.setDashPattern(attributes, new float[] {0, 8});
            }
         } catch (InvalidParameterException ee) {
            System.err.println("Line style property is not defined. Using default.");
         }
      }
   }

   /**
    * Only element-name searches can match here; every other search type returns false.
    */
   protected boolean acceptByName(CellSearchCriteria filter) {
      if (filter.getType() == CellSearchCriteria.ELEMENT_NAME)
         return RDCell.acceptText(m_name, filter);
      return false;
   }

   /**
    * With whole-word matching, both values go through String.valueOf, so a null field becomes
    * "null". A null field and the filter text "null" therefore match. Case-insensitive matching
    * uses equalsIgnoreCase. Substring matching never matches a null field.
    */
   public static boolean acceptText(String fieldText, CellSearchCriteria filter) {
      String filterText = filter.getText();
      if (filterText == null)
         return false;

      if (filter.isWholeWord()) {
         if (filter.isCaseSensitive()) {
            return String.valueOf(fieldText).equals(String.valueOf(filterText));
         } else {
            return String.valueOf(fieldText).equalsIgnoreCase(String.valueOf(filterText));
         }
      } else {
         if (filter.isCaseSensitive()) {
            if (fieldText != null)
               if  (fieldText.indexOf(filterText) != -1)
                  return true;
         } else {
            // Both sides are lower-cased before the search, so "Total" is found in "subTOTAL
            // amount".
            if (fieldText != null)
               if  (fieldText.toLowerCase().indexOf(filterText.toLowerCase()) != -1)
                  return true;
         }
      }
      return false;
   }

   private void initType() {
      m_rdType = new SDOType("RDCell");
      setGenericAttributes(m_rdType);
   }

   /**
    * Subclasses add their own attributes to the same type. An exception from any addAttribute call
    * stops the remaining declarations without notice.
    */
   protected void setGenericAttributes(SDOType type) {
      try {
         type.addAttribute("IServParam_FQN", SDOType.STRING);
         type.addAttribute(ATTR_BAND_NAME, SDOType.STRING);
         type.addAttribute(ATTR_FILL_COLOR, SDOType.INT32);
         type.addAttribute(ATTR_LINE_COLOR, SDOType.INT32);
         type.addAttribute(ATTR_BOUNDS_HEIGHT, SDOType.INT32);
         type.addAttribute(ATTR_BOUNDS_WIDTH, SDOType.INT32);
         type.addAttribute(ATTR_BOUNDS_X, SDOType.INT32);
         type.addAttribute(ATTR_BOUNDS_Y, SDOType.INT32);
         type.addAttribute(ATTR_LINE_STYLE, SDOType.INT32);
         type.addAttribute(ATTR_LINE_WIDTH, SDOType.INT32);
         type.addAttribute(ATTR_NAME, SDOType.STRING);
         type.addAttribute(ATTR_POSITION_TYPE, SDOType.INT32);
      } catch (Exception e) {
      }
   }

   /**
    * Base for undoable property edits. The constructor records the cell's current properties,
    * applies the new ones at once, and keeps copies of both sets for undo and redo.
    */
   protected abstract static class RDCellEdit extends AbstractUndoableEdit {
      protected RDCell m_cell;
      protected Hashtable m_newProps;
      private Hashtable m_oldProps;
      protected boolean m_leaveUnchangedIfAbsent;

      public RDCellEdit(RDCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent) {
         // m_cell must be set before getProperties runs, because subclass implementations read
         // from it.
         m_cell = cell;
         m_oldProps = getProperties();
         // The copy keeps later changes to the caller's table from changing what redo applies; it
         // is a shallow Hashtable clone.
         m_newProps = (Hashtable) newProps.clone();
         m_leaveUnchangedIfAbsent = leaveUnchangedIfAbsent;
         execute(newProps, leaveUnchangedIfAbsent);
      }

      abstract public Hashtable getProperties();
      abstract public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent);

      public void undo() {
         // Undo always replays the full snapshot with the flag false, whatever flag the original
         // edit used.
         execute(m_oldProps, false);
      }

      public void redo()  {
         execute(m_newProps, m_leaveUnchangedIfAbsent);
      }

      /**
       * Only keys present in the table are applied; a missing or null name or position leaves the
       * cell's current value unchanged.
       */
      protected void executeDefaultEdit(Hashtable newProps, boolean leaveUnchangedIfAbsent) {
         String name = (String) newProps.get(CELL_NAME_PROP);
         if (name != null)
            m_cell.setName(name);
         Integer positionType = (Integer) newProps.get(POS_TYPE_PROP);
         if (positionType != null)
            m_cell.setPositionType(positionType.intValue());
      }
   }

   private static class DefaultEdit extends RDCellEdit {
      public DefaultEdit(RDCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent) {
         super(cell, newProps, leaveUnchangedIfAbsent);
      }

      /**
       * Position type is always recorded. The name is recorded only when non-null, because
       * Hashtable rejects null values.
       */
      public Hashtable getProperties() {
         Hashtable props = new Hashtable();
         String oldName = m_cell.getName();
         if (oldName != null)
            props.put(CELL_NAME_PROP, oldName);
         props.put(POS_TYPE_PROP, new Integer(m_cell.getPositionType()));
         return props;
      }

      public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent) {
         executeDefaultEdit(newProps, leaveUnchangedIfAbsent);
      }

      public void undo() {
         // The cast is needed because m_oldProps is private to RDCellEdit and not inherited; code
         // inside the enclosing class can still reach it through an RDCellEdit reference.
         super.undo();
         // A name that was null before the edit is not recorded, so it is restored here.
         if (!((RDCellEdit) this).m_oldProps.containsKey(CELL_NAME_PROP))
            m_cell.setName(null);
      }
   }
}

package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.design.JRDesignEllipse;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * A report cell drawn as a JasperReports ellipse. Like the rectangle cell, its only own setting is
 * whether it stretches, which is saved under the "Stretch" attribute.
 */
public class RDEllipseCell extends RDCell
{
  private boolean m_stretch;
  
  private static final String ATTR_STRETCH         = "Stretch";
  
  /**
   * Shared by all ellipse cells. The first constructor call builds it, and later instances reuse
   * it.
   */
  private static SDOType m_type = null;
  
  public RDEllipseCell(String bandName)
  {
    super(bandName);

    if (m_type == null)
      initType();
  }
  
  public RDEllipseCell()
  {
    if (m_type == null)
      initType();
  }
  
  public boolean willStretch()
  {
    return m_stretch;
  }
  
  public void setStretch(boolean stretch)
  {
    m_stretch = stretch;
  }

  public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent)
  {
    return new RDEllipseCell.EllipseEdit(this, props, leaveUnchangedIfAbsent);
  }

  public Collection toJasperElements(IJasperBuilderHelper jHelper)
  {
    Vector results = new Vector(1);

    // JRDesignEllipse has no no-argument constructor; the design is its default style provider.
    JRDesignEllipse jrEllipse = new JRDesignEllipse(jHelper.getJasperDesign());
    setGenericJasperAttributes(jrEllipse);
    // When stretching, the ellipse takes the height of its container rather than its designed
    // height.
    if (m_stretch)
      jrEllipse.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
    results.add(jrEllipse);
    
    return results;
  }

  public Collection getExternalResourcePaths()
  {
    return null;  // An ellipse doesn't reference any external resources
  }
  
  public void setExternalResourcePath(String path) throws Exception
  {
    // Ellipses don't have external resources
  }


  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    // there is nothing to do for ellipses

    return false;
  }

  
  public boolean accept(CellSearchCriteria criteria)
  {
    return acceptByName(criteria);
  }

  
  public DataObject asDataObject()
  {
    DataObject dob = new SimpleDataObject(m_type);
    setGenericValues(dob);
    
    try
    {
      // If the attribute is rejected, the data object has no Stretch value, and it reloads as
      // stretching.
      dob.setAttributeValue(ATTR_STRETCH, new Boolean(m_stretch));
    }
    catch (InvalidParameterException e)
    {
    }

    return dob;
  }

  
  public void initialiseFromDataObject(DataObject dob) throws DataObjectException
  {
    getGenericValues(dob);
    
    try
    {
      Boolean b = (Boolean) dob.getAttributeValue(ATTR_STRETCH);
      // A missing or unreadable Stretch value loads as true, although a newly built cell starts
      // with false.
      m_stretch = (b == null) ? true : b.booleanValue();
    }
    catch (InvalidParameterException ipe)
    {
      m_stretch = true;
    }
  }

  
  private void initType()
  {
    m_type = new SDOType("RDEllipseCell");
    setGenericAttributes(m_type);
    
    try
    {
      m_type.addAttribute(ATTR_STRETCH, SDOType.BOOLEAN);
    }
    catch (Exception e)
    {
    }
  }
  
  private static class EllipseEdit extends RDCell.RDCellEdit
  {
    public EllipseEdit(RDEllipseCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent)
    {
      super(cell, newProps, leaveUnchangedIfAbsent);
    }
    
    public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent)
    {
      executeDefaultEdit(newProps, leaveUnchangedIfAbsent);

      RDEllipseCell cell = (RDEllipseCell) m_cell;
      
      // An absent key leaves the flag as it is, whatever leaveUnchangedIfAbsent says.
      Boolean stretch = (Boolean) newProps.get(RDEllipseCell.STRETCH_PROP);
      if (stretch != null)
        cell.setStretch(stretch);
    }
    
    /**
     * Returns only the stretch flag. Generic cell properties are not part of this table.
     */
    public Hashtable getProperties()
    {
      Hashtable oldProps = new Hashtable();

      RDEllipseCell cell = (RDEllipseCell) m_cell;
      oldProps.put(RDEllipseCell.STRETCH_PROP, new Boolean(cell.willStretch()));
      
      return oldProps;
    }
  }
}

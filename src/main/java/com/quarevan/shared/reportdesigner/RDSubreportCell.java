/*
 * Represents a subreport cell in the report designer, holding a SubreportInfo that carries the
 * embedded report's key and its query. The info is deep-copied on clone and serialised as a
 * one-element nested DataObject array under a shared, lazily built type. It is also handed to the
 * Jasper builder helper, which supplies the data source, report and parameter map expressions.
 * elementsRenamed keeps the query and the subreport key in step with renamed presentations and
 * document templates, and SubreportEdit swaps in new info as an undoable change after the generic
 * RDCell edit.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate.SubreportInfo;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.misc.RenamedElements.RenamedElement;
import com.quarevan.shared.reportdesigner.IJasperBuilderHelper.SubreportExpressions;
import com.quarevan.shared.ruleparser.INodeChangeHelper;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.design.JRDesignSubreport;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class RDSubreportCell extends RDCell
{
  public static final String SUBREPORT_INFO_PROP = "SubreportInfo";

  private SubreportInfo m_info;  
  
  private static SDOType m_type = null;
  
  private static final String ATTR_SUBREPORT_INFO = "SRInfo";

  public RDSubreportCell()
  {
    if (m_type == null)
      initType();
  }

  public RDSubreportCell(String bandName, SubreportInfo info)
  {
    super(bandName);
    
    if (m_type == null)
      initType();

    m_info = info;
  }
  
  public SubreportInfo getSubreportInfo()
  {
    return m_info;
  }
  
  public void setSubreportInfo(SubreportInfo info)
  {
    m_info = info;
  }
  
  public Object clone()
  {
    RDSubreportCell clone = (RDSubreportCell) super.clone();
    // The info is deep-copied so that editing the clone's query or key leaves the original cell
    // untouched.
    clone.m_info = m_info.deepCopy();
    
    return clone;
  }

  public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent)
  {
    return new SubreportEdit(this, props, leaveUnchangedIfAbsent);
  }

  public Collection toJasperElements(IJasperBuilderHelper jHelper) throws Exception
  {
    Vector results = new Vector(1);

    // The subreport is created against the helper's JasperDesign, and all three expressions come
    // from one getSubreportExpressions call for the current info.
    JRDesignSubreport jrSubreport = new JRDesignSubreport(jHelper.getJasperDesign());
    setGenericJasperAttributes(jrSubreport);

    SubreportExpressions sExpr = jHelper.getSubreportExpressions(m_info);

    jrSubreport.setDataSourceExpression(sExpr.m_dataSourceExpression);
    jrSubreport.setExpression(sExpr.m_reportExpression);
    jrSubreport.setParametersMapExpression(sExpr.m_mapExpression);
    
    results.add(jrSubreport);
    
    return results;
  }

  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    boolean changed = false;
    
    if (m_info.m_query != null)
    {
      // The rename is tried on a copy, and the cell's query is replaced only if that copy reports
      // a change.
      Query newQuery = (Query) m_info.m_query.deepCopy();
      if (newQuery.elementsRenamed(renamedElements, helper))
      {
        changed = true;
        m_info.m_query = newQuery;
      }
    }

    // Entity and group presentation renames are checked together in one list, and the first match
    // ends the search.
    Vector v = new Vector(renamedElements.m_entityPresentations);
    v.addAll(renamedElements.m_groupPresentations);
    Iterator iter = v.iterator();
    while (iter.hasNext())
    {
      RenamedElement re = (RenamedElement) iter.next();
      
      // The key is parsed again from the stored string on each pass, so it reflects any rewrite
      // already stored back.
      ElementKey key = ElementKey.fromDelimitedString(m_info.m_subreportKey);
      // Keys need at least three parts because the owner sits third from the end; for parts [X,
      // owner, Y, report], for example, the name is report and the owner is owner.
      if (key.m_key.length <=2)
        continue;

      String sReportName = (String) key.m_key[key.m_key.length - 1];
      String sReportOwner = (String) key.m_key[key.m_key.length - 3];
      
      // Both the report name and its owner must match the old name and old parent; then both parts
      // are rewritten and the key string is stored back.
      if (sReportName.equals(re.m_oldName) && re.m_oldParent.equals(sReportOwner))
      {
        changed = true;
        key.m_key[key.m_key.length - 1] = re.m_newName;
        key.m_key[key.m_key.length - 3] = re.m_newParent;
        m_info.m_subreportKey = key.toDelimitedString();
        break;
      }
    }

    // it is possible that a document template has been renamed
    Iterator docTemplateIter = renamedElements.m_docTemplates.iterator();
    // Document template renames compare only the last key part, with no owner check, and rewrite
    // just that part.
    while (docTemplateIter.hasNext())
    {
      RenamedElement re = (RenamedElement) docTemplateIter.next();
      
      ElementKey key = ElementKey.fromDelimitedString(m_info.m_subreportKey);
      String sReportName = (String) key.m_key[key.m_key.length - 1];
      
      if (sReportName.equals(re.m_oldName))
      {
        changed = true;
        key.m_key[key.m_key.length - 1] = re.m_newName;
        m_info.m_subreportKey = key.toDelimitedString();
        break;
      }
    }

    // True if either the query or the key changed in any of the steps above.
    return changed;
  }
  
  public boolean accept(CellSearchCriteria criteria)
  {
    if (acceptByName(criteria))
      return true;
    return false;
  }

  public Collection getExternalResourcePaths()
  {
    return null;  // A Subreport doesn't reference any external resources
  }

  public void setExternalResourcePath(String path) throws Exception
  {
    // Subreport doesn't have external resources
  }
  
  public DataObject asDataObject()
  {
    DataObject dob = new SimpleDataObject(m_type);
    setGenericValues(dob);

    try
    {
      // The nested info is stored as a one-element array, matching the type added in initType and
      // the d[0] read in initialiseFromDataObject.
      DataObject[] d = new DataObject[] {m_info.asDataObject()};
      dob.setAttributeValue(ATTR_SUBREPORT_INFO, d);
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
      DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_SUBREPORT_INFO);
      
      // A missing attribute, an empty array and an invalid attribute name all end in the same
      // DataObjectException, so a subreport cell cannot load without its info.
      if ((d == null) || (d.length == 0))
        throw new DataObjectException("Subreport info is not defined in data object for RDSubreportCell");
      
      m_info = new SubreportInfo();
      m_info.initialiseFromDataObject(d[0]);
    }
    catch(InvalidParameterException e)
    {
      throw new DataObjectException("Subreport info is not defined in data object for RDSubreportCell");
    }
  }
  
  private void initType()
  {
    m_type = new SDOType("RDSubreportCell");
    setGenericAttributes(m_type);

    try
    {
      // The attribute's type is taken from a throwaway SubreportInfo, and any failure here is
      // swallowed.
      m_type.addAttribute(ATTR_SUBREPORT_INFO, new SubreportInfo().getSDOType());
    }
    catch (Exception e)
    {
    }
  }
  
  private static class SubreportEdit extends RDCell.RDCellEdit
  {
    public SubreportEdit(RDSubreportCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent)
    {
      super(cell, newProps, leaveUnchangedIfAbsent);
    }
    
    public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent)
    {
      executeDefaultEdit(newProps, leaveUnchangedIfAbsent);

      RDSubreportCell cell = (RDSubreportCell) m_cell;
      // The info is replaced only when the table holds one, and the object from the table is
      // stored without a copy.
      SubreportInfo info = (SubreportInfo) newProps.get(RDSubreportCell.SUBREPORT_INFO_PROP);
      if (info != null)
        cell.m_info = info;
    }
    
    public Hashtable getProperties()
    {
      Hashtable oldProps = new Hashtable();

      RDSubreportCell cell = (RDSubreportCell) m_cell;
      SubreportInfo oldInfo = cell.getSubreportInfo();
      // The current info object itself is recorded, not a copy, under the same key that execute
      // reads.
      oldProps.put(RDSubreportCell.SUBREPORT_INFO_PROP, oldInfo);
      
      return oldProps;
    }
  }

}

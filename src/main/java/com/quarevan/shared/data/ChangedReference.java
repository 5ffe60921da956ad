package com.quarevan.shared.data;

import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Service parameter object that contains the topology object (entity or entity
 * template) that changed along with the relation to the topology object that
 * changed. This parameter can be supplied when a reference change occured.
 */
public class ChangedReference implements IServiceParameter, Serializable
{
  /**
   * Constructor.
   * 
   * @param refAttrName
   *          The name of the entity or entity template reference attribute.
   * @param entityOrTemplate
   *          The object containing the reference attribute.
   */
  public ChangedReference(String refAttrName, Object entityOrTemplate)
  {
    m_refAttrName = refAttrName;
    m_entityOrTemplate = entityOrTemplate;
  }

  public ChangedReference()
  {
  }

  /**
   * @return The entity or template object containing the reference attribute.
   */
  public Object getEntityOrTemplate()
  {
    return m_entityOrTemplate;
  }

  /**
   * @return The name of the reference attribute.
   */
  public String getRefAttrName()
  {
    return m_refAttrName;
  }

  /**
   * @See IServiceParameter#asDataObject()
   */
  public DataObject asDataObject()
  {
    // getSDOType builds a new type on every call, and its OBJ attribute depends on the current
    // object.
    DataObject dob = new SimpleDataObject((SDOType) getSDOType());
    try
    {
      dob.setAttributeValue("IServParam_FQN", getClass().getName());
      dob.setAttributeValue(ATTR_REFATTRNAME, m_refAttrName);
      DataObject d = null;
      if (m_entityOrTemplate instanceof IEntity)
      {
        dob.setAttributeValue(ATTR_IS_TEMPLATE, new Boolean(false));
        // The casts expect the EntityImpl and EntityTemplateImpl classes. Any other implementation
        // throws, and the catch leaves dob only partly filled.
        d = ((EntityImpl) m_entityOrTemplate).asDataObject();
      }
      else if (m_entityOrTemplate instanceof IEntityTemplate)
      {
        dob.setAttributeValue(ATTR_IS_TEMPLATE, new Boolean(true));
        d = ((EntityTemplateImpl) m_entityOrTemplate).asDataObject();
      }
      // If the object is neither kind, OBJ holds a single null and IST is not set, so it reads
      // back as an entity.
      DataObject[] value = { d };
      dob.setAttributeValue(ATTR_OBJ, value);
    }
    catch (Exception e)
    {
    }
    return dob;
  }

  /**
   * Reinitialise the object based on information from the data object.
   */
  public void initialiseFromDataObject(DataObject dob) throws DataObjectException
  {
    m_refAttrName = (String) dob.getAttributeValue(ATTR_REFATTRNAME);

    boolean isTemplate = false;
    try
    {
      Boolean b = (Boolean) dob.getAttributeValue(ATTR_IS_TEMPLATE);
      // A missing IST value is treated as an entity.
      isTemplate = (b == null) ? false : b.booleanValue();
    }
    catch(Exception e)
    {
    }
    DataObject[] d = ((DataObject[]) dob.getAttributeValue(ATTR_OBJ));
    // Only the first element is used. A null or empty array leaves m_entityOrTemplate unchanged.
    if ((d != null) && (d.length > 0))
    {
      if (isTemplate)
      {
        EntityTemplateImpl eti = new EntityTemplateImpl();
        eti.initialiseFromDataObject(d[0]);
        m_entityOrTemplate = eti;
      }
      else
      {
        EntityImpl ei = new EntityImpl();
        ei.initialiseFromDataObject(d[0]);
        m_entityOrTemplate = ei;
      }
    }
  }

  public DOType getSDOType()
  {
    SDOType type = new SDOType("ChangedReference");
    try
    {
      type.addAttribute("IServParam_FQN", SDOType.STRING);
      type.addAttribute(ATTR_REFATTRNAME, SDOType.STRING);
      type.addAttribute(ATTR_IS_TEMPLATE, SDOType.BOOLEAN);
      // If the object is null or of neither kind, the type has no OBJ attribute.
      if (m_entityOrTemplate instanceof IEntity)
      {
        type.addAttribute(ATTR_OBJ, ((EntityImpl) m_entityOrTemplate).getSDOType());
      }
      else if (m_entityOrTemplate instanceof IEntityTemplate)
      {
        type.addAttribute(ATTR_OBJ, ((EntityTemplateImpl) m_entityOrTemplate).getSDOType());
      }
    }
    catch (Exception e)
    {
    }
    return type;
  }

  private String m_refAttrName; // Name of the reference attribute.
  private Object m_entityOrTemplate; // The entity or entity template object
                                      // (of type IEntity or IEntityTemplate)
  // Attributes.
  private static final String ATTR_REFATTRNAME = "RAN";
  private static final String ATTR_OBJ = "OBJ";
  private static final String ATTR_IS_TEMPLATE = "IST";
}

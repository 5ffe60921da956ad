/*
 * Represents a tree of entity references. Each ServiceEntityParameter holds an owning entity and a
 * list of ReferenceValue nodes, and each ReferenceValue names an attribute and holds further
 * ServiceEntityParameter children. asDataObject and initialiseFromDataObject recurse through both
 * classes, so the depth of recursion follows the depth of the tree. The outer type is rebuilt on
 * each call from the owner, while the ReferenceValue type is one static SDOType created when that
 * nested class is initialised, and the two types refer to each other.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.IEntity;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class ServiceEntityParameter implements IServiceParameter, Serializable {

  private IEntity m_refOwner;
  private ReferenceValue[] m_refValues;


  private static final String ATTR_REFVALUES = "RV";
  private static final String ATTR_REFOWNER = "RO";

  public ServiceEntityParameter() {
  }

  public ServiceEntityParameter(IEntity refOwner, ReferenceValue[] values) {
    m_refOwner = refOwner;
    m_refValues = values;
  }


  public IEntity getOwner() {
    return m_refOwner;
  }

  public ReferenceValue[] getReferenceValues() {
    return m_refValues;
  }

  public DataObject asDataObject() {
    // The type is rebuilt on every call from the current owner, so a non-null owner must be an
    // EntityImpl before serialising.
    DataObject dob = new SimpleDataObject(getSDOType());
    // Unlike the other conversions in this package, any exception here is rethrown wrapped in a
    // RuntimeException instead of being dropped.
    try {
      dob.setAttributeValue("IServParam_FQN", (getClass().getName()));

      // A null owner leaves the RO attribute unset, whereas an empty list of reference values is
      // written explicitly as null below.
      if (m_refOwner != null) {
        DataObject[] d2 = new DataObject[1];
        // An owner of any other IEntity class fails this cast, and the exception reaches the caller.
        d2[0] = ((EntityImpl) m_refOwner).asDataObject();
        dob.setAttributeValue(ATTR_REFOWNER, d2);
      }

      if (m_refValues == null || m_refValues.length == 0) {
        dob.setAttributeValue(ATTR_REFVALUES, null);
      } else {
        DataObject[] d = new DataObject[m_refValues.length];
        for (int i = 0; i < m_refValues.length; i++) {
          d[i] = m_refValues[i].asDataObject();
        }
        dob.setAttributeValue(ATTR_REFVALUES, d);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return dob;
  }

  /**
   * The owner is replaced only when RO holds at least one element, so when RO is null or empty an
   * existing owner is kept. The reference values are replaced on every read that gets that far,
   * with null for an empty or null list.
   */
  public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
    DataObject[] d = null;
    d = (DataObject[]) dob.getAttributeValue(ATTR_REFOWNER);
    if (d != null && d.length > 0) {
      EntityImpl ei = new EntityImpl();
      // Only element zero becomes the owner; any further elements are ignored.
      ei.initialiseFromDataObject(d[0]);
      m_refOwner = ei;
    }
    d = (DataObject[]) dob.getAttributeValue(ATTR_REFVALUES);
    if (d == null || d.length == 0) {
      m_refValues = null;
    } else {
      m_refValues = new ReferenceValue[d.length];
      for (int i = 0; i < d.length; i++) {
        ReferenceValue r = new ReferenceValue();
        r.initialiseFromDataObject(d[i]);
        m_refValues[i] = r;
      }
    }
  }

  /**
   * Builds a new type on each call. An owner of class EntityImpl supplies its own type for RO,
   * while any other owner, or no owner, uses the type of a fresh EntityImpl. Reading
   * ReferenceValue.s_refType here triggers initialisation of ReferenceValue on first use.
   */
  public SDOType getSDOType() {
    SDOType type = new SDOType("ServiceEntityParameter");
    try {
      type.addAttribute("IServParam_FQN", SDOType.STRING);
      EntityImpl owner = m_refOwner instanceof EntityImpl ? (EntityImpl) m_refOwner : new EntityImpl();
      type.addAttribute(ATTR_REFOWNER, owner.getSDOType());
      type.addAttribute(ATTR_REFVALUES, ReferenceValue.s_refType);
    } catch (Exception e) {
    }

    return type;
  }

  /**
   * One reference attribute of the owner and the parameters it points to; its serialised form
   * nests whole ServiceEntityParameter objects under REF.
   */
  public static class ReferenceValue implements IServiceParameter, Serializable {
    private String m_refAttrName;
    private ServiceEntityParameter[] m_refs;

    private static final String ATTR_REFATTRNAME = "RAN";
    private static final String ATTR_REFS = "REF";
    private static SDOType s_refType;

    public ReferenceValue() {
    }

    public ReferenceValue(String refAttrName, ServiceEntityParameter[] cr) {
      m_refAttrName = refAttrName;
      m_refs = cr;
    }

    public String getRefAttrName() {
      return m_refAttrName;
    }

    public ServiceEntityParameter[] getRefValues() {
      return m_refs;
    }

    /**
     * A RuntimeException from a child ServiceEntityParameter is caught by the catch below, so REF
     * is then left unset and the object is returned without it.
     */
    public DataObject asDataObject() {
      DataObject dob = new SimpleDataObject(s_refType);
      try {
        dob.setAttributeValue("IServParam_FQN", (getClass().getName()));
        dob.setAttributeValue(ATTR_REFATTRNAME, m_refAttrName);
        if (m_refs == null || m_refs.length == 0) {
          dob.setAttributeValue(ATTR_REFS, null);
        } else {
          DataObject[] d = new DataObject[m_refs.length];
          for (int i = 0; i < m_refs.length; i++) {
            d[i] = m_refs[i].asDataObject();
          }
          dob.setAttributeValue(ATTR_REFS, d);
        }
      } catch (Exception e) {
      }
      return dob;
    }

    public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
      DataObject[] d;
      m_refAttrName = (String) dob.getAttributeValue(ATTR_REFATTRNAME);
      d = (DataObject[]) dob.getAttributeValue(ATTR_REFS);
      if (d == null || d.length == 0) {
        m_refs = null;
      } else {
        m_refs = new ServiceEntityParameter[d.length];
        for (int i = 0; i < d.length; i++) {
          ServiceEntityParameter r = new ServiceEntityParameter();
          r.initialiseFromDataObject(d[i]);
          m_refs[i] = r;
        }
      }
    }

    public SDOType getSDOType() {
      return s_refType;
    }

    static {
      initType();
    }

    /**
     * Runs once, from the static block. s_refType is assigned before the REF attribute is added,
     * so the ServiceEntityParameter.getSDOType call it makes reads this same, still incomplete
     * type for RV. That gives the two types a cycle instead of a null attribute type.
     */
    private static void initType() {
      s_refType = new SDOType("ServiceEntityParameter_ReferenceValue");
      try {
        s_refType.addAttribute("IServParam_FQN", SDOType.STRING);
        s_refType.addAttribute(ATTR_REFATTRNAME, SDOType.STRING);
        s_refType.addAttribute(ATTR_REFS, new ServiceEntityParameter().getSDOType());
      } catch (Exception e) {
      }
    }
  }

}

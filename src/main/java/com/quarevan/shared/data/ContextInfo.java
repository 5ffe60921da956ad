/*
 * Holds one form of service-invocation context: an entity id/name, an entity template, or a
 * session id. The field that is set decides which attribute asDataObject writes, which schema
 * getSDOType builds and what toXML emits, checked in the order id, then template, then session.
 * initialiseFromDataObject tries the three attributes in that same order and keeps the first that
 * reads successfully. The static addToContext methods merge context arrays, leaving out new
 * entries that already match an existing one by id equality or by entity name.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;

import java.io.Serializable;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Encapsulates context, i.e. an entity or a collection of entities,
 * used for service invocations.
 */
public class ContextInfo implements IServiceParameter, Serializable
{
  private EntityIdAndName m_idAndName;
  private IEntityTemplate m_template;
  /**
   * Used only when neither the id nor the template is set.
   */
  private Long m_sessionId;

  private static final String ATTR_IDANDNAME = "ID";
  private static final String ATTR_TEMPLATE = "Templ";
  private static final String ATTR_SESSION_ID = "SID";

/////////////////////////////////////////////////////////////////////
  public ContextInfo()
  {
  }

/////////////////////////////////////////////////////////////////////
  public ContextInfo(EntityIdAndName id)
  {
    m_idAndName = id;
  }

/////////////////////////////////////////////////////////////////////
  public ContextInfo(IEntityTemplate template)
  {
    m_template = template;
  }

/////////////////////////////////////////////////////////////////////
  public ContextInfo(Long sessionId)
  {
    m_sessionId = sessionId;
  }

/////////////////////////////////////////////////////////////////////
  public EntityIdAndName getEntityIdAndName()
  {
    return m_idAndName;
  }

/////////////////////////////////////////////////////////////////////
  public IEntityTemplate getEntityTemplate()
  {
    return m_template;
  }

  public Long getSessionId()
  {
    return m_sessionId;
  }

/////////////////////////////////////////////////////////////////////
  public static ContextInfo[] addToContext(ContextInfo[] existingCtx, EntityIdAndName[] entityIds)
  {
    // With no existing context, every id becomes its own entry, with no duplicate check.
    ContextInfo[] result = null;
    if (existingCtx == null)
    {
      result = new ContextInfo[entityIds.length];
      for (int i = 0; i < entityIds.length; i++)
      {
        result[i] = new ContextInfo(entityIds[i]);
      }
      return result;
    }
    // Existing entries keep their order and position; new ones are appended after them.
    Vector c = new Vector();
    for (int i = 0; i < existingCtx.length; i++)
    {
      c.add(existingCtx[i]);
    }
    for (int i = 0; i < entityIds.length; i++)
    {
      // Only the existing array is checked, so an id repeated within entityIds itself is added
      // twice.
      if (!contains(existingCtx, entityIds[i]))
      {
        c.add(new ContextInfo(entityIds[i]));
      }
    }
    int sz = c.size();
    result = new ContextInfo[sz];
    for (int i = 0; i < sz; i++)
    {
      result[i] = (ContextInfo)c.get(i);
    }
    return result;
  }

/////////////////////////////////////////////////////////////////////
  public static ContextInfo[] addToContext(ContextInfo[] existingCtx, ContextInfo[] newCtx)
  {
    ContextInfo[] result = null;
    if (existingCtx == null)
    {
      // Returns the caller's newCtx array itself, unchanged and unfiltered.
      result = newCtx;
      return result;
    }
    Vector c = new Vector();
    for (int i = 0; i < existingCtx.length; i++)
    {
      c.add(existingCtx[i]);
    }
    for (int i = 0; i < newCtx.length; i++)
    {
      // Matches across kinds too: a template whose name equals an existing id's name counts as
      // already present.
      if (!contains(existingCtx, newCtx[i]))
      {
        c.add(newCtx[i]);
      }
    }
    int sz = c.size();
    result = new ContextInfo[sz];
    for (int i = 0; i < sz; i++)
    {
      result[i] = (ContextInfo)c.get(i);
    }
    return result;
  }

/////////////////////////////////////////////////////////////////////
  public DataObject asDataObject()
  {
    // The schema is rebuilt on every call and only has the attribute of the field that is set.
    DataObject dob = new SimpleDataObject((SDOType)getSDOType());
    try {
      dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
      if (m_idAndName != null)
      {
        DataObject[] tDobs = new DataObject[1];
        tDobs[0] = m_idAndName.asDataObject();
        dob.setAttributeValue(ATTR_IDANDNAME, (Object)tDobs);
      }
      else
        if (m_template != null)
        {
        	DataObject[] tDobs = new DataObject[1];
        	// The template must be an EntityTemplateImpl; otherwise the cast fails and the
        	// exception is swallowed, leaving only the class name set.
        	tDobs[0] = ((EntityTemplateImpl)m_template).asDataObject();
        	dob.setAttributeValue(ATTR_TEMPLATE, (Object)tDobs);
        }
        else
        {
          // Reached when neither id nor template is set; the session id may itself be null.
          dob.setAttributeValue(ATTR_SESSION_ID, (Object)m_sessionId);
        }
    }
    catch (Exception e){
    }
    return dob;
  }

/////////////////////////////////////////////////////////////////////
  public void initialiseFromDataObject(DataObject dob) 
    throws DataObjectException
  {
    // Each attempt throws on a missing or empty attribute, so control falls through to the next
    // form.
    try{
      DataObject[] tDobs = (DataObject[])dob.getAttributeValue(ATTR_IDANDNAME);
      if ((tDobs == null) || (tDobs.length == 0))
        throw new DataObjectException("Invalid data object for ContextInfo");
      m_idAndName = new EntityIdAndName();
      m_idAndName.initialiseFromDataObject(tDobs[0]);
      return;
    }
    catch (Exception e){}
    try{
      DataObject[] tDobs = (DataObject[])dob.getAttributeValue(ATTR_TEMPLATE);
      if ((tDobs == null) || (tDobs.length == 0))
        throw new DataObjectException("Invalid data object for ContextInfo");
      m_template = new EntityTemplateImpl();
      ((EntityTemplateImpl)m_template).initialiseFromDataObject(tDobs[0]);
      return;
    }
    catch (Exception e){}
    // Last fallback: only if reading the session attribute throws does the final exception get
    // raised.
    try{
      m_sessionId = (Long)dob.getAttributeValue(ATTR_SESSION_ID);
      return;
    }
    catch (Exception e){}
    throw new DataObjectException("Invalid data object for ContextInfo");
  }

/////////////////////////////////////////////////////////////////////
  public DOType getSDOType()
  {
    // Not cached: the schema depends on which field is set; with none set it holds only the
    // class-name attribute.
    SDOType type = new SDOType("ContextInfo");
    try {
      type.addAttribute("IServParam_FQN", SDOType.STRING);
      if (m_idAndName != null)
        type.addAttribute(ATTR_IDANDNAME, m_idAndName.getSDOType());
      else
        if (m_template != null)
        {
          type.addAttribute(ATTR_TEMPLATE, ((EntityTemplateImpl)m_template).getSDOType());
        }
        else
          if (m_sessionId != null)
            type.addAttribute(ATTR_SESSION_ID, SDOType.INT64);
      return type;
    }
    catch (Exception e){
      return null;
    }
  }

/////////////////////////////////////////////////////////////////////
  public String toXML(int ident, IXMLHelper helper)
  {
    // A session-only context produces an empty context_element, because the session id is not
    // written.
    StringBuffer buffer = new StringBuffer();
    Utils.identLine(ident, buffer);
    buffer.append("<context_element> \r\n");
    if (m_idAndName != null)
    {
      // Child content is indented two steps further than this element.
      buffer.append(m_idAndName.toXML(ident + 2));
      buffer.append("\r\n");
    }
    else
      if (m_template != null)
      {
        buffer.append(m_template.toXML(ident + 2, helper));
        buffer.append("\r\n");
      }
    Utils.identLine(ident, buffer);
    buffer.append("</context_element> \r\n");
    return buffer.toString();
  }

  /**
   * Only id-based entries are compared; template and session entries never match here.
   */
  private static boolean contains(ContextInfo[] ctx, EntityIdAndName entityId)
  {
    for (int i = 0; i < ctx.length; i++)
    {
      if ((ctx[i].m_idAndName != null) && ctx[i].m_idAndName.equals(entityId))
        return true;
    }
    return false;
  }

  /**
   * Ids match by equals, and an id and a template match when the id's name equals the template's
   * name; two session-only entries never match.
   */
  private static boolean contains(ContextInfo[] ctx, ContextInfo newCtx)
  {
    for (int i = 0; i < ctx.length; i++)
    {
      if (ctx[i].m_idAndName != null)
      {
        if (newCtx.m_idAndName != null)
        {
          if (ctx[i].m_idAndName.equals(newCtx.m_idAndName))
            return true;
        }
        else
          if ((newCtx.m_template != null) && ctx[i].m_idAndName.m_name.equals(newCtx.m_template.getName()))
            return true;
      }
      else
      {
        if (ctx[i].m_template != null)
        {
          if (newCtx.m_idAndName != null)
          {
            if (ctx[i].m_template.getName().equals(newCtx.m_idAndName.m_name))
              return true;
          }
          else
            if ((newCtx.m_template != null) && ctx[i].m_template.getName().equals(newCtx.m_template.getName()))
              return true;
        }
      }
    }
    return false;
  }
}

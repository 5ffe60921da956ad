package com.quarevan.shared.domain.configuration.misc;

import java.util.Vector;

/**
 * Contains lists of renamed domain elements.
 * The lists does not include new elements, only old and new names for existing elements
 * are stored.
 */
public class RenamedElements
{
  /**
   * Information about renamed domain element.
   */
  public static class RenamedElement
  {
    /**
     * Parent names matter only for nested elements; top-level elements leave them unused.
     */
    public RenamedElement(String oldName, String newName, String oldParent, String newParent)
    {
      m_oldName = oldName;
      m_newName = newName;
      m_oldParent = oldParent;
      m_newParent = newParent;
    }

    public String m_oldName; // old name of the element
    public String m_newName; // new name of the element
    public String m_oldParent; // old parent name of the element (not used for top-level elements)
    public String m_newParent; // new parent name of the element (not used for top-level elements)
  }

  // lists of RenamedElement
  public Vector m_entities = new Vector();
  public Vector m_processes = new Vector();
  public Vector m_queries = new Vector();
  public Vector m_docTemplates = new Vector();
  public Vector m_accessLevels = new Vector();
  public Vector m_groups = new Vector();
  public Vector m_notifications = new Vector();
  public Vector m_services = new Vector();
  public Vector m_appPresentations = new Vector();
  public Vector m_entityAttrs = new Vector();
  public Vector m_entityPresentations = new Vector();
  public Vector m_entityForms = new Vector();
  public Vector m_entityServices = new Vector();
  public Vector m_notifAttrs = new Vector();
  public Vector m_groupPresentations = new Vector();

  /**
   * Gets flat list of all renamed elements.
   * @return vector of RenamedElement objects
   */
  public Vector getAllElements()
  {
    // Returns a new vector that holds the same RenamedElement objects. Entities and processes come
    // first, then the other lists in alphabetical order of their names.
    Vector v = new Vector();

    v.addAll(m_entities);
    v.addAll(m_processes);
    v.addAll(m_accessLevels);
    v.addAll(m_appPresentations);
    v.addAll(m_docTemplates);
    v.addAll(m_entityAttrs);
    v.addAll(m_entityForms);
    v.addAll(m_entityPresentations);
    v.addAll(m_entityServices);
    v.addAll(m_groupPresentations);
    v.addAll(m_groups);
    v.addAll(m_notifAttrs);
    v.addAll(m_notifications);
    v.addAll(m_queries);
    v.addAll(m_services);

    return v;
  }

  /**
   * Returns true if there is at least one element in any of the lists.
   */
  public boolean hasElements()
  {
    // A list added to this class must also be added here and in getAllElements(), or its renames
    // are missed.
    if ((m_accessLevels.size() > 0) || (m_appPresentations.size() > 0) ||
        (m_docTemplates.size() > 0) || (m_entities.size() > 0) ||
        (m_entityAttrs.size() > 0) || (m_entityForms.size() > 0) ||
        (m_entityPresentations.size() > 0) || (m_entityServices.size() > 0) ||
        (m_groupPresentations.size() > 0) || (m_groups.size() > 0) ||
        (m_notifAttrs.size() > 0) || (m_notifications.size() > 0) ||
        (m_processes.size() > 0) || (m_queries.size() > 0) ||
        (m_services.size() > 0))
    {
      return true;
    }
    return false;
  }
}

// A small replacement for outside code that no registry serves: the graph library's cell, written
// from the report designer's calls. A cell holds a user object (its text) and a live attribute map
// (see GraphConstants).
package com.jgraph.graph;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DefaultGraphCell implements Cloneable, Serializable {

   private Object m_userObject;
   private Map m_attributes = GraphConstants.createMap();

   public DefaultGraphCell() {
   }

   public DefaultGraphCell(Object userObject) {
      m_userObject = userObject;
   }

   public Object getUserObject() {
      return m_userObject;
   }

   public void setUserObject(Object userObject) {
      m_userObject = userObject;
   }

   public Map getAttributes() {
      return m_attributes;
   }

   public void setAttributes(Map attributes) {
      m_attributes = attributes;
   }

   /**
    * Merges the change into the attributes: the keys named by GraphConstants.setRemoveAttributes
    * are removed, then every other entry is put, and a value entry also becomes the user object.
    * Returns the change that restores the previous state.
    */
   public Map changeAttributes(Map change) {
      if (change == m_attributes)
         change = GraphConstants.cloneMap(change);

      Map undo = GraphConstants.createMap();
      Vector added = new Vector();

      Object[] removed = GraphConstants.getRemoveAttributes(change);
      if (removed != null) {
         for (int i = 0; i < removed.length; i++) {
            Object old = m_attributes.remove(removed[i]);
            if (old != null)
               undo.put(removed[i], old);
         }
      }

      Iterator iter = change.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry entry = (Map.Entry) iter.next();
         Object key = entry.getKey();
         if (GraphConstants.REMOVE_ATTRIBUTES.equals(key))
            continue;
         Object old = m_attributes.put(key, entry.getValue());
         if (!undo.containsKey(key)) {
            if (old != null)
               undo.put(key, old);
            else
               added.add(key);
         }
      }

      Object value = GraphConstants.getValue(change);
      if (value != null) {
         if (m_userObject != null) {
            added.remove(GraphConstants.VALUE);
            undo.put(GraphConstants.VALUE, m_userObject);
         }
         m_userObject = value;
      }

      if (added.size() > 0)
         GraphConstants.setRemoveAttributes(undo, added.toArray());
      return undo;
   }

   /**
    * The clone has its own attribute map.
    */
   public Object clone() {
      try {
         DefaultGraphCell clone = (DefaultGraphCell) super.clone();
         clone.m_attributes = GraphConstants.cloneMap(m_attributes);
         return clone;
      } catch (CloneNotSupportedException e) {
         throw new InternalError(e.getMessage());
      }
   }

   public String toString() {
      return m_userObject == null ? null : m_userObject.toString();
   }
}

// A small replacement for outside code that no registry serves: the graph library's model, written
// from the report designer's calls. It keeps the root cells in insertion order, applies attribute
// maps (cell -> change map) to the cells, and tells its undoable-edit listeners of each insert,
// edit and remove with an edit that undoes and redoes it.
package com.jgraph.graph;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class DefaultGraphModel implements Serializable {

   private Vector m_roots = new Vector();
   private Vector m_listeners = new Vector();

   public int getRootCount() {
      return m_roots.size();
   }

   public Object getRootAt(int index) {
      return m_roots.get(index);
   }

   public void addUndoableEditListener(UndoableEditListener listener) {
      m_listeners.add(listener);
   }

   /**
    * Appends the roots that are not in the model yet and applies their attribute maps. The edits
    * given, already done by the caller, are undone and redone with this one.
    */
   public void insert(Object[] roots, Map attributes, ConnectionSet cs, ParentMap pm,
                      UndoableEdit[] edits) {
      Vector before = (Vector) m_roots.clone();
      for (int i = 0; i < roots.length; i++) {
         if (!m_roots.contains(roots[i]))
            m_roots.add(roots[i]);
      }
      postEdit(new GraphModelEdit(before, attributes, edits));
   }

   public void edit(Map attributes, ConnectionSet cs, ParentMap pm, UndoableEdit[] edits) {
      postEdit(new GraphModelEdit(null, attributes, edits));
   }

   public void remove(Object[] cells) {
      Vector before = (Vector) m_roots.clone();
      m_roots.removeAll(Arrays.asList(cells));
      postEdit(new GraphModelEdit(before, null, null));
   }

   private void postEdit(UndoableEdit edit) {
      UndoableEditEvent event = new UndoableEditEvent(this, edit);
      for (int i = 0; i < m_listeners.size(); i++)
         ((UndoableEditListener) m_listeners.get(i)).undoableEditHappened(event);
   }

   /**
    * Applies each cell's change map and returns, per cell, the change that restores it.
    */
   private static Map applyAttributes(Map attributes) {
      if (attributes == null)
         return null;
      Map undo = new Hashtable();
      Iterator iter = attributes.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry entry = (Map.Entry) iter.next();
         DefaultGraphCell cell = (DefaultGraphCell) entry.getKey();
         undo.put(cell, cell.changeAttributes((Map) entry.getValue()));
      }
      return undo;
   }

   /**
    * One change of the model. Undo and redo swap the root list and the attribute changes with the
    * state they replaced, so each keeps what the other needs.
    */
   private class GraphModelEdit extends AbstractUndoableEdit {

      private Vector m_otherRoots;
      private Map m_otherAttributes;
      private UndoableEdit[] m_edits;

      GraphModelEdit(Vector otherRoots, Map attributes, UndoableEdit[] edits) {
         m_otherRoots = otherRoots;
         m_otherAttributes = applyAttributes(attributes);
         m_edits = edits;
      }

      private void swap() {
         if (m_otherRoots != null) {
            Vector roots = m_roots;
            m_roots = m_otherRoots;
            m_otherRoots = roots;
         }
         m_otherAttributes = applyAttributes(m_otherAttributes);
      }

      public void undo() {
         super.undo();
         swap();
         if (m_edits != null) {
            for (int i = m_edits.length - 1; i >= 0; i--)
               m_edits[i].undo();
         }
      }

      public void redo() {
         super.redo();
         if (m_edits != null) {
            for (int i = 0; i < m_edits.length; i++)
               m_edits[i].redo();
         }
         swap();
      }
   }
}

package com.quarevan.shared.ruleengine;

import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.rete.WSContextInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Class to represent a single object in an ObjectTree.
 * Primarily contains the <code>IObject</code> implementation.
 */
public class ObjectTreeNode implements Serializable, Comparable {

	/**
	 * The actual object represented by this node.
	 */
	private IObject m_object;
	
	/**
	 * Table of node references keyed off collection attribute names on m_object
	 */
	private Hashtable m_references = new Hashtable();

	/**
	 * The index of this element in the ObjectTree.
	 */
	private int m_idx;
	
	
	/**
	 * The context information
	 */
	private WSContextInfo m_contextInfo;
	
	
	/**
	 * ObjectTreeNode Constructor
	 */
	public ObjectTreeNode(IObject obj, int idx, WSContextInfo contextInfo) {
		m_object = obj;
		m_idx = idx;
		m_contextInfo = contextInfo;
	}
	
	/**
	 * Get the object represented by this node.
	 */
	public IObject getObject() {
		return m_object;
	}
	
	
	/**
	 * Get the index of this element in the ObjectTree.
	 */
	public int getIdx() {
		return m_idx;
	}
	
	
	/**
	 * Get the context info
	 */
	public WSContextInfo getContextInfo() {
		return m_contextInfo;
	}
	
	/**
	 * Set new Context Info
	 */
	public void setContextInfo(WSContextInfo contextInfo) {
		m_contextInfo = contextInfo;
	}
	
	
	/**
	 * Add a reference to the m_references table of this node.
	 * @param refAttrName Name of the reference attribute on <code>m_object</code> that this collection represents.
	 * @param nodes Collection of <code>ObjectTreeNode</code> elements.
	 */
	public void addReference(String refAttrName, Collection nodes) {
		// Replaces any earlier collection stored under the same name. Hashtable rejects null keys
		// and values, so both arguments must be non-null.
		m_references.remove(refAttrName);
		m_references.put(refAttrName, nodes);
	}
	
	/**
	 * Get the attribute references for the specified attribute
	 * @return Collection of <code>ObjectTreeNode</code> elements.
	 * Return null if no references corresponding to <code>attrName</code>
	 */
	public Collection getReference(String attrName) {
		// A null attrName throws NullPointerException from Hashtable rather than returning null.
		Object o = m_references.get(attrName);
		if (o == null) {
			return null;
		}
		return (Collection)o;
	}
	
	/**
	 * Get the entire table of attribute references, keyed by attribute name.
	 */
	public Hashtable getReferences() {
		// Returns the live table, so changes made by callers change this node's references.
		return m_references;
	}
	
	/**
	 * Remove the reference for the specified attribute name
	 */
	public void removeReferences(String refAttrName) {
		m_references.remove(refAttrName);
	}
	
	/**
	 * Identity is the object's name plus its id. Index, context info and references are ignored.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ObjectTreeNode)) {
			return false;
		}
		ObjectTreeNode that = (ObjectTreeNode)o;
		if (this.m_object.getName().equals(that.m_object.getName()) &&
			this.m_object.getId() == that.m_object.getId()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Equal nodes, and arguments that are not nodes, give 0. Otherwise the lower index sorts
	 * first, and a tie on index gives 1 rather than 0.
	 */
	public int compareTo(Object o) {
		if (this.equals(o)) {
			return 0;
		}
		if (!(o instanceof ObjectTreeNode)) {
			return 0;
		}
		ObjectTreeNode that = (ObjectTreeNode)o;
		// The one with the lowest index should come first.
		return this.m_idx < that.m_idx ? -1 : 1;
	}
	
	public int hashCode() {
		return m_object.hashCode();
	}
	
	
	/**
	 * Get a copy of the object tree node which contains a copy of the context info
	 */
	public ObjectTreeNode copySpecial() {
		
		// The context info is deep-copied so the copy's context can change without touching this
		// node.
		WSContextInfo copyInfo = m_contextInfo.deepCopy();
		
		ObjectTreeNode copy = new ObjectTreeNode(m_object, m_idx, copyInfo);
		// The references table is shared, not copied. Adding or removing references on the copy
		// also changes this node.
		copy.m_references = this.m_references;
		
		return copy;
	}
}

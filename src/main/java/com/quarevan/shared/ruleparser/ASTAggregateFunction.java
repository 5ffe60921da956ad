/*
 * List-function node whose first two children are ids naming an entity and one of its attributes,
 * with an optional third child holding a predicate condition. The two ids are joined into a cached
 * attribute identifier, and that identifier supplies the node's type. Renaming rewrites the ids in
 * place and clears the cache, so the next getAttributeIdentifier call rebuilds the identifier from
 * the new names.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Iterator;
import java.util.Vector;

public class ASTAggregateFunction extends ASTListFunction {

	public ASTAggregateFunction(int id) {
		super(id);
	}

	public ASTAggregateFunction(RuleParser p, int id) {
		super(p, id);
	}
	
	public ASTAttributeIdentifier getAttributeIdentifier() {
		// Built lazily on first use. For example, children "Order" and "amount" give the
		// identifier "Order.amount", with this node as its parent.
		if (m_attrId == null) {
			m_attrId = new ASTAttributeIdentifier(0,
					((ASTId)jjtGetChild(0)).name + "." +
					((ASTId)jjtGetChild(1)).name
			);
			m_attrId.parent = this;
		}
		return m_attrId;
	}
	
	public String toString() {
		StringBuffer output = new StringBuffer("Aggregate function ");
		output.append(name);
		output.append(" (");
		int numChildren = jjtGetNumChildren();
   	for (int i = 0; i < numChildren; i++) {
   		Node child = jjtGetChild(i);
   		output.append(child.toString());
   	}
   	output.append(")");
		return output.toString();
	}
	
	public Node deepCopy() {
		ASTAggregateFunction copyNode = new ASTAggregateFunction(parser,id);
		copyMembers(copyNode);
		copyNode.name = name;
		// The copy shares the cached identifier object, whose parent is still the original node.
		copyNode.m_attrId = m_attrId;
		return copyNode;
	}

	public Class getTypeClass(INodeHelper helper) {
		return this.getAttributeIdentifier().getTypeClass(helper);
	}

	/**
	 * Method to automatically update entity and attribute names in
	 * nodes if any of them was renamed.
	 */
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		ASTId objId = (ASTId)jjtGetChild(0);
    ASTId attrId = (ASTId)jjtGetChild(1);
		boolean changed = false;
		
		// Take care of entity attribute renaming...
		Vector v = new Vector(renamedElements.m_entityAttrs);
		Iterator iter = v.iterator();
		while (iter.hasNext()) {
			RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
			if (re.m_oldName.equals(attrId.name) && 
          String.valueOf(re.m_oldParent).equals(objId.name)) {
				attrId.name = re.m_newName;
        if (re.m_newParent != null) objId.name = re.m_newParent;      
				m_attrId = null;
				changed = true;
			}
		}
    
    // Take care of entity or group renaming...
		v = new Vector(renamedElements.m_entities);
		v.addAll(renamedElements.m_groups);
		iter = v.iterator();
		while (iter.hasNext()) {
			RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
			if (re.m_oldName.equals(objId.name)) {
				objId.name = re.m_newName;
				m_attrId = null;
				changed = true;
			}
		}

    // Take care of renaming happened inside this node's predicate...
    IPredicateNode condition = getPredicate();
    // A rename inside the condition also counts as a change to this node.
    if (condition != null && condition.elementsRenamed(renamedElements,helper)) changed = true;

		return changed;
	}
	
  /**
	 * Method to setup predicate condition inside this term.
   */
	public void setCondition(IPredicateNode predicate) {
    // The predicate is appended at the next child index only while there are fewer than three
    // children, so a second call after the condition is in place does nothing.
    int sz = jjtGetNumChildren();
    if (sz < 3) jjtAddChild((Node)predicate,sz);    
	}
	
}

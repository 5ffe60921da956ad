/*
 * Logical NOT over a single predicate child. A flag toggled by negate() cancels the NOT: while it
 * is set, evaluate, toJavaScriptString and toSQL give the child's own result. toString, toFullForm
 * and toLDAP always write the NOT wrapper. Most other queries delegate to the child returned by
 * getChildPredicate.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class ASTNotNode extends SimpleNode implements IPredicateNode
{
//+FIELDS

private boolean m_negated = false;

//-FIELDS

// Constructors and such follow ....

public ASTNotNode(int id) {
  super(id);
}

public ASTNotNode(RuleParser p, int id) {
  super(p, id);
}

public ASTNotNode(int id, final IPredicateNode toBeNegated) {
  super(id);
  // Wraps an existing predicate as child 0; the predicate must be a SimpleNode for this cast.
  this.jjtAddChild((SimpleNode)toBeNegated, 0);
}

// Implementations of abstract methods follow ....

@Override
public boolean equals(final Object o)
{
  if (o instanceof ASTNotNode == false) {
    return false;
  }
  final ASTNotNode that = (ASTNotNode)o;
  // Equality is decided by the rendered full form, which does not include the negation flag.
  return this.toFullForm().equals(that.toFullForm());
}

@Override
public String toString()
{
  final IPredicateNode child = this.getChildPredicate();
  if (child == null) {
    return null;
  }
  return new StringBuilder("NOT(").append(child.toString()).append(")").toString();
}

public Node deepCopy()
{
  final ASTNotNode copyNode = new ASTNotNode(this.parser, this.id);
  this.copyMembers(copyNode);
  // The flag is copied separately so that the copy evaluates the same way.
  copyNode.m_negated = this.m_negated;
  return copyNode;
}

/**
 * Returns the (presumably) only child predicate of this node.
 */
public IPredicateNode getChildPredicate()
{
  final int numChildren = this.jjtGetNumChildren();
  // A node with zero children, several children or a non-predicate child yields null; evaluate
  // turns that into a ParseException.
  if (numChildren != 1) {
    return null; // This should actually never happen
  }
  final Node child = this.jjtGetChild(0);
  return child instanceof IPredicateNode == false ? null : (IPredicateNode)child;
}

public boolean evaluate(final FactsTuple tuple, final StringBuffer logBuffer,
  final INodeHelper helper)
  throws ParseException
{
  final IPredicateNode child = this.getChildPredicate();
  if (child == null) {
    throw new ParseException("Invalid child of negation node");
  }
  if (logBuffer != null) {
    logBuffer.append("NOT(");
  }
  boolean result = child.evaluate(tuple, logBuffer, helper);
  // With the flag clear, the child's result is inverted (true becomes false); with it set, the
  // result passes through.
  result = this.m_negated ? result : !result;
  if (logBuffer != null) {
    logBuffer.append(")");
  }
  return result;
}

public HashSet getRequiredFactPatterns(final INodeHelper helper)
{
  final IPredicateNode child = this.getChildPredicate();
  return child == null ? null : child.getRequiredFactPatterns(helper);
}

public void negate()
{
  this.m_negated = !this.m_negated;
}

public void validate(final IDomainVersion domainVersion)
  throws IntegrityException
{
  // Needs a valid single predicate child, because a null from getChildPredicate is dereferenced
  // here.
  this.getChildPredicate().validate(domainVersion);
}

public TableForm toTableForm()
{
  // No table form exists for a negation.
  return null;
}

public String toFullForm()
{
  final IPredicateNode child = this.getChildPredicate();
  if (child == null) {
    return null;
  }
  return new StringBuilder("NOT(").append(child.toFullForm()).append(")").toString();
}

public Collection getAttributeIdentifiers()
{
  final IPredicateNode child = this.getChildPredicate();
  return child == null ? null : child.getAttributeIdentifiers();
}

public String toJavaScriptString()
{
  final IPredicateNode child = this.getChildPredicate();
  final String str = ((SimpleNode)child).toJavaScriptString();
  if (str == null) {
    return null;
  }
  if (this.m_negated) {
    // With the flag set, the child's script is used as is; otherwise it is wrapped as "!(...)".
    return str;
  }
  return new StringBuilder("!(").append(str).append(")").toString();
}
public Collection getChildPredicates()
{
  final Vector results = new Vector();
  // We always assume that the negation will be executed
  final IPredicateNode pNode = this.getChildPredicate();
  // The child predicate comes first, followed by all of its descendant predicates.
  results.add(pNode);

  final Collection c = pNode.getChildPredicates();
  if (c != null) {
    results.addAll(c);
  }
  return results;
}

public String toSQL(final ISQLBuilderHelper sqlHelper) throws Exception
{
  final IPredicateNode child = this.getChildPredicate();
  if (child == null) {
    return null;
  }
  // Works on a deep copy so that negating does not alter this tree; the negation is pushed into
  // the child's own SQL instead of being wrapped around it.
  final IPredicateNode copy = (IPredicateNode)((SimpleNode)child).deepCopy();
  if (!this.m_negated) {
    copy.negate();
  }
  return copy.toSQL(sqlHelper);
}

public String toLDAP(final ILDAPBuilderHelper helper) throws Exception
{
  final IPredicateNode child = this.getChildPredicate();
  if (child == null) {
    return null;
  }
  final String s = child.toLDAP(helper);
  if (s == null) {
    return null;
  }
  // The "!(...)" wrapper is added whatever the flag's state.
  return new StringBuilder("!(").append(s).append(")").toString();
}

public Collection toSimpleQueryConditions()
{
  // Null means a negation produces no simple query conditions.
  return null;
}

public boolean elementsRenamed(final RenamedElements renamedElements, final INodeChangeHelper helper)
{
  return this.getChildPredicate().elementsRenamed(renamedElements, helper);
}

public Collection getChildArithmeticNodes()
{
  return this.getChildPredicate().getChildArithmeticNodes();
}

}

/*
 * Turns the unary children of a table condition cell into predicate nodes, each tested against a
 * left operand that the caller supplies, such as the column's attribute.
 */
package com.quarevan.shared.ruleparser;

import java.util.Collection;
import java.util.Vector;

public class ASTConditionCellStatement extends SimpleNode
{
  /**
   * The logical operator flag passed to ASTLOPNode when two children are combined; it defaults to
   * true and is carried over by deepCopy.
   */
  boolean m_isAnd = true;
  
  public ASTConditionCellStatement(int i)
  {
    super(i);
  }
  
  public ASTConditionCellStatement(TableCellParser p, int i)
  {
    super(p, i);
  }
  
  public Node deepCopy()
  {
    ASTConditionCellStatement copyNode = new ASTConditionCellStatement(tcParser, id);
    copyMembers(copyNode);
    copyNode.m_isAnd = m_isAnd;
    return copyNode;
  }
  
  /**
   * Collects one predicate for each IUnaryNode child, skipping other children and null
   * conversions. It returns null rather than an empty collection.
   */
  public Collection asPredicates(IArithmeticNode leftOperand)
  {
    Vector results = new Vector();
    int numChildren = this.jjtGetNumChildren();
    for (int i=0; i < numChildren; i++)
    {
      Node child = this.jjtGetChild(i);
      if ( child instanceof IUnaryNode )
      {
        IUnaryNode un = (IUnaryNode)child;
        IPredicateNode pNode = un.asPredicateNode(leftOperand);
        if ( pNode != null )
          results.add(pNode);
      }
    }
    return results.size() > 0 ? results : null;
  }

  /**
   * With no children it returns null, and with one it returns that child's predicate. Otherwise
   * only the first two children are joined, and any further children are ignored.
   */
  public IPredicateNode asPredicate(IArithmeticNode leftOperand)
  {
    IPredicateNode left;
    IPredicateNode right;
    
    int numChildren = this.jjtGetNumChildren();
    if ( numChildren == 0 )
      return null;
    
    if ( numChildren == 1 )
    {
      return ((IUnaryNode)this.jjtGetChild(0)).asPredicateNode(leftOperand);
    }
    else
    {
      // This assumes it has two unary statements
      left  = ((IUnaryNode)this.jjtGetChild(0)).asPredicateNode(leftOperand);
      right = ((IUnaryNode)this.jjtGetChild(1)).asPredicateNode(leftOperand);
      
      return new ASTLOPNode(0, m_isAnd, left, right);
    }
  }
  
  public String toString()
  {
    return "Condition Cell Statement node";
  }
}

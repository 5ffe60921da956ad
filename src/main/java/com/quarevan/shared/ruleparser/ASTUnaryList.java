/*
 * Completes an IN or NOT IN list against a left attribute, producing an ASTInList built from the
 * literal children.
 */
package com.quarevan.shared.ruleparser;

import java.util.Collection;
import java.util.Vector;

/**
 * Subexpression of the form <list>, e.g
 * IN {A,B,C...}
 * if-expression ::= | Expression1 <infix-comp> Expression2
 * | unary-expression
 * unary-expression ::=...
 * | <list>
 * <list> ::= | IN {list-of-literals}
 * | NOT IN {list-of-literals}
 * list-of-literals ::= Literal [,Literal..]*
 */
public class ASTUnaryList extends SimpleNode implements IUnaryNode
{
  public ASTUnaryList(int i)
  {
    super(i);
  }

  public ASTUnaryList(TableCellParser p, int i)
  {
    super(p, i);
  }

  public Node deepCopy()
  {
    ASTUnaryList copyNode = new ASTUnaryList(tcParser, id);
    copyMembers(copyNode);
    copyNode.m_negated = m_negated;
    return copyNode;
  }

  /**
   * Only an attribute is allowed on the left; any other left operand yields null.
   */
  public IPredicateNode asPredicateNode(IArithmeticNode leftOperand)
  {
    Collection lits = getLiterals();
    if (lits == null)
      return null;
    if (!(leftOperand instanceof ASTAttributeIdentifier))
      return null;
    return new ASTInList(0, (ASTAttributeIdentifier)leftOperand, lits, m_negated);
  }

  public String toString()
  {
    return "Unary List";
  }

  /**
   * Keeps only ASTLiteral children, in order, and ignores all others, so the result can be empty.
   */
  private Collection getLiterals()
  {
    Vector results = new Vector();
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof ASTLiteral)
        results.add(child);
    }
    return results;
  }

  /**
   * True for NOT IN; it is passed unchanged to ASTInList.
   */
  public boolean m_negated = false;
}

/*
 * Joins two unary conditions with AND or OR and applies both to the same left attribute, producing
 * an ASTLOPNode.
 */
package com.quarevan.shared.ruleparser;

public class ASTUnaryLOPNode extends SimpleNode implements IUnaryNode
{
  public ASTUnaryLOPNode(int i)
  {
    super(i);
  }

  public ASTUnaryLOPNode(TableCellParser p, int i)
  {
    super(p, i);
  }

  public Node deepCopy()
  {
    ASTUnaryLOPNode copyNode = new ASTUnaryLOPNode(tcParser, id);
    copyMembers(copyNode);
    copyNode.m_isAnd = m_isAnd;
    return copyNode;
  }

  /**
   * Needs an attribute on the left and exactly two unary children, so > 1 AND < 5 on x gives (x >
   * 1) AND (x < 5). Either half can still come back null from its own conversion.
   */
  public IPredicateNode asPredicateNode(IArithmeticNode leftOperand)
  {
    int numChildren = jjtGetNumChildren();
    if (!(leftOperand instanceof ASTAttributeIdentifier)
            || numChildren != 2)
      return null;
    Node left = jjtGetChild(0);
    Node right = jjtGetChild(1);
    if (!(left instanceof IUnaryNode) || !(right instanceof IUnaryNode))
      return null;
    IPredicateNode leftPredicate = ((IUnaryNode)left).asPredicateNode(leftOperand);
    IPredicateNode rightPredicate = ((IUnaryNode)right).asPredicateNode(leftOperand);
    return new ASTLOPNode(0, m_isAnd, leftPredicate, rightPredicate);
  }

  public String toString()
  {
    return "Unary LOP Node " + (m_isAnd ? "AND" : "OR");
  }

  /**
   * Defaults to AND; false means OR.
   */
  boolean m_isAnd = true;
}

/*
 * Completes a BETWEEN or NOT BETWEEN range against a left attribute, producing an ASTInRange from
 * two bound expressions.
 */
package com.quarevan.shared.ruleparser;

/**
 * Subexpression of the form <range>, e.g
 * BETWEEN 2 AND 3
 * if-expression ::= | Expression1 <infix-comp> Expression2
 * | unary-expression
 * unary-expression ::=...
 * | <range>
 * <range> ::= | BETWEEN Expression1 AND Expression2
 * | NOT BETWEEN Expression1 AND Expression2
 */
public class ASTUnaryRange extends SimpleNode implements IUnaryNode
{
  public ASTUnaryRange(int i)
  {
    super(i);
  }

  public ASTUnaryRange(TableCellParser p, int i)
  {
    super(p, i);
  }

  public Node deepCopy()
  {
    ASTUnaryRange copyNode = new ASTUnaryRange(tcParser, id);
    copyMembers(copyNode);
    copyNode.m_negated = m_negated;
    return copyNode;
  }

  /**
   * BETWEEN 2 AND 3 with left x gives ASTInRange(x, 2, 3, false). Null results when the bounds are
   * missing or the left side is not an attribute.
   */
  public IPredicateNode asPredicateNode(IArithmeticNode leftOperand)
  {
    IArithmeticNode[] bounds = getRangeBounds();
    if (bounds == null)
      return null;
    if (!(leftOperand instanceof ASTAttributeIdentifier))
      return null;
    return new ASTInRange(0, (ASTAttributeIdentifier)leftOperand, bounds[0], bounds[1], m_negated);
  }

  public String toString()
  {
    return "Unary Range";
  }

  /**
   * The lower bound is child 0 and the upper bound is child 1, and any further children are
   * ignored. Fewer than two children, or a bound that is not arithmetic, gives null.
   */
  private IArithmeticNode[] getRangeBounds()
  {
    int numChildren = jjtGetNumChildren();
    if (numChildren < 2)
      return null;
    IArithmeticNode[] bounds = new IArithmeticNode[2];
    Node startRange = jjtGetChild(0);
    Node endRange = jjtGetChild(1);
    if (startRange instanceof IArithmeticNode && endRange instanceof IArithmeticNode)
    {
      bounds[0] = (IArithmeticNode)startRange;
      bounds[1] = (IArithmeticNode)endRange;
    }
    else
      return null;
    return bounds;
  }

  /**
   * True for NOT BETWEEN; it is passed unchanged to ASTInRange.
   */
  public boolean m_negated = false;
}

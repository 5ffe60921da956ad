/*
 * Holds an increase or decrease by an amount, used only as a modification of a given attribute. It
 * has no predicate form.
 */
package com.quarevan.shared.ruleparser;

public class ASTUnaryIncremental extends SimpleNode implements IModifyActionNode
{
  public ASTUnaryIncremental(int i)
  {
    super(i);
  }

  public ASTUnaryIncremental(TableCellParser p, int i)
  {
    super(p, i);
  }

  public Node deepCopy()
  {
    ASTUnaryIncremental copyNode = new ASTUnaryIncremental(tcParser, id);
    copyMembers(copyNode);
    copyNode.m_operation = m_operation;
    return copyNode;
  }

  public IPredicateNode asPredicateNode(IArithmeticNode leftOperand)
  {
    // Unrepresentable as a predicate
    return null;
  }

  /**
   * The amount must be the first child; null is returned if that child is not arithmetic.
   */
  public IArithmeticNode getExpression()
  {
    Node node = jjtGetChild(0);
    if (!(node instanceof IArithmeticNode))
      return null;
    return (IArithmeticNode)node;
  }

  public String toString()
  {
    return "Unary Incremental";
  }

  public String m_operation;

  /**
   * + (exact match) or INCREASE BY (any case) maps to INCREASE. Every other operation text, such
   * as -, maps to REDUCE.
   */
  public ASTModifyActionStatement asActionNode(ASTAttributeIdentifier attrId)
  {
    return new ASTModifyActionStatement(new ASTModifiedAttribute(attrId, 0),
            m_operation.equals("+") || m_operation.equalsIgnoreCase("INCREASE BY") ? "INCREASE" : "REDUCE",
            (Node)getExpression(), 0);
  }
}

/*
 * Completes a named string test against a left attribute into an ASTStringExprNode. It passes the
 * test name and the expression held in its first child.
 */
package com.quarevan.shared.ruleparser;

public class ASTUnaryStringExpression extends SimpleNode implements IUnaryNode
{
  public ASTUnaryStringExpression(int i)
  {
    super(i);
  }

  public ASTUnaryStringExpression(TableCellParser p, int i)
  {
    super(p, i);
  }

  public Node deepCopy()
  {
    ASTUnaryStringExpression copyNode = new ASTUnaryStringExpression(tcParser, id);
    copyMembers(copyNode);
    copyNode.m_name = m_name;
    return copyNode;
  }

  public IPredicateNode asPredicateNode(IArithmeticNode leftOperand)
  {
    if (!(leftOperand instanceof ASTAttributeIdentifier))
      return null;
    return new ASTStringExprNode(0, (ASTAttributeIdentifier)leftOperand, getStringExpression(), m_name);
  }

  /**
   * Casts the first child directly, so that child must be an arithmetic node.
   */
  public IArithmeticNode getStringExpression()
  {
    return (IArithmeticNode)jjtGetChild(0);
  }

  public String toString()
  {
    return "Unary String Expression name=" + m_name;
  }

  public String m_name;
}

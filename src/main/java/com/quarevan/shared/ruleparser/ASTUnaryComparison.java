/*
 * Holds the right half of a comparison whose left operand is supplied later, and turns it into a
 * full predicate once that operand is known. The operator text chooses between a general operator
 * node and a change test.
 */
package com.quarevan.shared.ruleparser;

/**
 * Subexpression of the form <infix-comp> Expression(e.g <= 3).
 * if-expression ::= | Expression1 <infix-comp> Expression2
 * | unary-expression
 * unary-expression ::= | Expression <infix-comp> Expression
 */
public class ASTUnaryComparison extends SimpleNode implements IUnaryNode
{
  public ASTUnaryComparison(int i)
  {
    super(i);
  }

  public ASTUnaryComparison(TableCellParser p, int i)
  {
    super(p, i);
  }

  public Node deepCopy()
  {
    // Uses tcParser, matching the only parser constructor this class has.
    ASTUnaryComparison copyNode = new ASTUnaryComparison(tcParser, id);
    copyMembers(copyNode);
    copyNode.m_oper = m_oper;
    return copyNode;
  }

  /**
   * Any operator except WAS CHANGED TO gives an ASTOPNode and needs a right operand, so <= with
   * operand 3 and left x gives x <= 3. WAS CHANGED TO needs an attribute on the left and passes
   * the operand on even when it is null.
   */
  public IPredicateNode asPredicateNode(IArithmeticNode leftOperand)
  {
    IArithmeticNode rightOperand = getOperand();
    if (!m_oper.equalsIgnoreCase("WAS CHANGED TO"))
    {
      if (rightOperand == null)
      {
        return null;
      }
      return new ASTOPNode(0, leftOperand, rightOperand, m_oper);
    }
    else
    {
      if (!(leftOperand instanceof ASTAttributeIdentifier))
        return null;
      return new ASTHasChangedExpr(0, (ASTAttributeIdentifier)leftOperand, rightOperand);
    }
  }

  /**
   * Returns the first arithmetic child in child order, or null.
   */
  private IArithmeticNode getOperand()
  {
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof IArithmeticNode)
        return (IArithmeticNode)child;
    }
    return null;
  }

  public String toString()
  {
    return "Unary Comaprison operator: " + m_oper;
  }

  public String m_oper;
}

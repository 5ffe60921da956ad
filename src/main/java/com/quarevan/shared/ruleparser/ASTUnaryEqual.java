/*
 * Holds the right side of an equality written without its left side. It completes it either as an
 * = predicate or as an assignment action on a given attribute. Both paths go through
 * getRightOperand, so a bare name on the right is read as text.
 */
package com.quarevan.shared.ruleparser;

/**
 * Subexpression of the form = Expression.
 * if-expression ::= | Expression1 = Expression2
 * | unary-expression
 * unary-expression ::= | = Expression
 */
public class ASTUnaryEqual extends SimpleNode implements IUnaryNode, IModifyActionNode
{
  public ASTUnaryEqual(int i)
  {
    super(i);
  }

  public ASTUnaryEqual(TableCellParser p, int i)
  {
    super(p, i);
  }

  public Node deepCopy()
  {
    ASTUnaryEqual copyNode = new ASTUnaryEqual(tcParser, id);
    copyMembers(copyNode);
    return copyNode;
  }

  public IPredicateNode asPredicateNode(IArithmeticNode leftOperand)
  {
    IArithmeticNode rightOperand = getRightOperand();
    if (rightOperand == null)
      return null;
    return new ASTOPNode(0, leftOperand, rightOperand, "=");
  }

  /**
   * An attribute identifier whose path has no dot becomes a string literal of that path. So = Gold
   * compares against the text Gold, while = Customer.level stays an attribute reference; the
   * result is null when there is no arithmetic child.
   */
  public IArithmeticNode getRightOperand()
  {
    IArithmeticNode rightOperand = getOperand();
    if (rightOperand == null)
      return rightOperand;
    if (rightOperand instanceof ASTAttributeIdentifier)
    {
      ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)rightOperand;
      String path = attrId.getAttributePath();
      if (path.indexOf(".") == -1)
        rightOperand = new ASTStringLiteral(0, path);
    }
    return rightOperand;
  }

  public String toString()
  {
    return "Unary Equal";
  }

  public IArithmeticNode getOperand()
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

  /**
   * Builds a plain assignment of the right operand to attrId, using the same bare-name-to-literal
   * rule as the predicate path.
   */
  public ASTModifyActionStatement asActionNode(ASTAttributeIdentifier attrId)
  {
    return new ASTModifyActionStatement(new ASTModifiedAttribute(attrId, 0), (Node)getRightOperand(), 0);
  }
}

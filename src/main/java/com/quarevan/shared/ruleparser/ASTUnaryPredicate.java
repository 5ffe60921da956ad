/*
 * Completes a named test on a left attribute, such as IS DEFINED, into its matching predicate
 * node.
 */
package com.quarevan.shared.ruleparser;

public class ASTUnaryPredicate extends SimpleNode implements IUnaryNode
{
  public ASTUnaryPredicate(int i)
  {
    super(i);
  }

  public ASTUnaryPredicate(TableCellParser p, int i)
  {
    super(p, i);
  }

  public Node deepCopy()
  {
    ASTUnaryPredicate copyNode = new ASTUnaryPredicate(tcParser, id);
    copyMembers(copyNode);
    copyNode.m_name = m_name;
    return copyNode;
  }

  /**
   * Names are matched ignoring case. IS DEFINED and IS UNDEFINED both build ASTIsDefinedExpr and
   * differ only in the flag, which is true for undefined; an unknown name or a left operand that
   * is not an attribute yields null.
   */
  public IPredicateNode asPredicateNode(IArithmeticNode leftOperand)
  {
    if (!(leftOperand instanceof ASTAttributeIdentifier))
      return null;
    if (m_name.equalsIgnoreCase("WAS CHANGED"))
      return new ASTHasChangedExpr(0, (ASTAttributeIdentifier)leftOperand);
    else if (m_name.equalsIgnoreCase("IS DEFINED"))
      return new ASTIsDefinedExpr(0, (ASTAttributeIdentifier)leftOperand, false);
    else if (m_name.equalsIgnoreCase("IS UNDEFINED"))
      return new ASTIsDefinedExpr(0, (ASTAttributeIdentifier)leftOperand, true);
    else if (m_name.equalsIgnoreCase("IS NEW"))
      return new ASTIsNewExpr(0, (ASTAttributeIdentifier)leftOperand);
    else
      return null;
  }

  public String toString()
  {
    return "Unary Predicate " + m_name;
  }

  public String m_name;
}

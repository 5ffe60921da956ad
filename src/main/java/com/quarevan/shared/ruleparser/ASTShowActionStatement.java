/*
 * Models a SHOW action: it reuses the service-action node but holds a single ASTTagStatement as
 * its first child. Its service name is fixed as SHOW and it has no JavaScript form. Text,
 * attributes and renames all come from that tag statement. Two SHOW statements are equal when
 * their rule text is equal. ShowExpression pairs an optional condition with a tag statement to
 * rebuild the rule text.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.io.Serializable;
import java.util.Collection;

public class ASTShowActionStatement extends ASTServiceActionStatement implements IActionNode
{

  public ASTShowActionStatement(int id)
  {
    super(id);
  }

  public ASTShowActionStatement(RuleParser p, int id)
  {
    super(p, id);
  }

  @Override
  public Node deepCopy()
  {
    ASTShowActionStatement copyNode = new ASTShowActionStatement(parser, id);
    copyMembers(copyNode);
    return copyNode;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality compares the rendered rule text, so two separately parsed statements with the same
    // text are equal.
    if (!(o instanceof ASTShowActionStatement))
      return false;
    else
      return toFullForm().equals(((ASTShowActionStatement) o).toFullForm());
  }

  @Override
  public Collection getAttributeIdentifiers()
  {
    // Attributes come only from the tag statement's arithmetic node, and the result is null when
    // it has none.
    IArithmeticNode expr = getExpression().getArithmeticNode();
    return expr == null ? null : expr.getAttributeIdentifiers();
  }

  public ASTTagStatement getExpression()
  {
    return (ASTTagStatement) jjtGetChild(0);
  }

  @Override
  public String toFullForm()
  {
    // A tag statement rendered as x gives "SHOW x".
    return (new StringBuilder()).append(getServiceName()).append(" ").append(getExpression().toFullForm()).toString();
  }

  @Override
  public String getServiceName()
  {
    return "SHOW";
  }

  @Override
  public String toJavaScriptString()
  {
    return null;
  }

  @Override
  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    return getExpression().elementsRenamed(renamedElements, helper);
  }

  public static class ShowExpression implements Serializable
  {
    public IPredicateNode m_condition;
    public ASTTagStatement m_expression;

    public String toRuleForm()
    {
      // With a condition c and an expression e this gives "IF c THEN SHOW e"; without a condition
      // it gives "SHOW e".
      return m_condition != null ? (new StringBuilder("IF ")).append(m_condition.toFullForm()).append(" THEN SHOW ").append(m_expression.toFullForm()).toString() : (new StringBuilder("SHOW ")).append(m_expression.toFullForm()).toString();
    }

    public ShowExpression()
    {
    }
  }
}

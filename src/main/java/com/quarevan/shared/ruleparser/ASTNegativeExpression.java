/*
 * Unary minus over one operand expression, its first child. calculate evaluates the operand and
 * multiplies it by -1. The text, SQL and JavaScript renderers prefix "-" and bracket compound
 * arithmetic or percent operands so the minus covers the whole operand. Validation, renaming,
 * attribute and fact-pattern queries, and predicate collection pass straight through to the
 * operand.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class ASTNegativeExpression extends SimpleNode implements IArithmeticNode
{

// Constructors and such follow ....

public ASTNegativeExpression(int id) {
  super(id);
}

public ASTNegativeExpression(RuleParser p, int id) {
  super(p, id);
}

public ASTNegativeExpression(TableCellParser p, int id) {
  super(p, id);
}

// Implementation of abstract methods follow ....

@Override
public boolean equals(final Object o)
{
  // Equality depends only on the operand expressions; node ids are not compared.
  if (o instanceof ASTNegativeExpression == false) {
    return false;
  }
  final ASTNegativeExpression that = (ASTNegativeExpression)o;
  final INode thisExpr = this.getExpression();
  final INode thatExpr = that.getExpression();
  return thisExpr.equals(thatExpr);
}

public Node deepCopy()
{
  final ASTNegativeExpression copyNode = new ASTNegativeExpression(this.parser, this.id);
  this.copyMembers(copyNode);
  return copyNode;
}

public Object calculate(final FactsTuple tuple, final StringBuffer logBuffer, final INodeHelper helper)
  throws ParseException
{
  final INode expr = this.getExpression();
  // A non-arithmetic operand fails here, before anything is written to the log.
  if (expr instanceof IArithmeticNode == false) {
    throw new ParseException("Calculation of the node is not supported");
  }
  if (logBuffer != null) {
    // The sign is logged before the operand logs itself, so the log reads as the negated
    // expression, for example "-" followed by the operand's own log text.
    logBuffer.append("-");
  }
  final Object value = ((IArithmeticNode)expr).calculate(tuple, logBuffer, helper);
  // A null operand value yields null instead of being passed to multiply.
  if (value == null) {
    return null;
  }
  // For example, an operand value of 5 becomes multiply(-1, 5), which is -5; the result type is
  // whatever TypeUtils.multiply returns for the operand type.
  return TypeUtils.multiply(new Integer(-1), value);
}

public Class getTypeClass(final INodeHelper helper)
{
  final INode expr = this.getExpression();
  // A non-arithmetic operand is reported as Boolean, matching the case that calculate rejects.
  return expr instanceof IArithmeticNode ? ((IArithmeticNode)expr).getTypeClass(helper) : Boolean.class;
}

public String toString()
{
  return "Negative expression";
}

public String toTableForm()
{
  final INode expr = this.getExpression();
  if (expr instanceof IArithmeticNode == false) {
    // Null means there is no table form when the operand is not arithmetic.
    return null;
  }
  // Without brackets, a compound operand would render so that the minus binds only to its first
  // term.
  final boolean needsBrackets = ASTNegativeExpression.needsBrackets(expr);
  return new StringBuilder("-").append(needsBrackets ? "(" : "").append(((IArithmeticNode)expr).toTableForm()).
    append(needsBrackets ? ")" : "").toString();
}

public String toFullForm()
{
  final INode expr = this.getExpression();
  final boolean needsBrackets = ASTNegativeExpression.needsBrackets(expr);
  return new StringBuilder("-").append(needsBrackets ? "(" : "").append(expr.toFullForm()).
    append(needsBrackets ? ")" : "").toString();
}

public void validate(final IDomainVersion domainVersion)
  throws IntegrityException
{
  this.getExpression().validate(domainVersion);
}

public String toSQL(final ISQLBuilderHelper sqlHelper)
  throws Exception
{
  final INode expr = this.getExpression();
  final String sqlStr = expr.toSQL(sqlHelper);
  // Null from the operand means no SQL at all, so it is returned unchanged.
  if (sqlStr == null) {
    return null;
  }
  // An empty operand stays empty, so no lone "-" is produced.
  if (sqlStr.length() == 0) {
    return "";
  }
  final boolean needsBrackets = ASTNegativeExpression.needsBrackets(expr);
  return new StringBuilder("-").append(needsBrackets ? "(" : "").append(sqlStr).
    append(needsBrackets ? ")" : "").toString();
}

public String toLDAP(final ILDAPBuilderHelper helper)
  throws Exception
{
  // Negation has no LDAP form, so this call throws every time.
  throw new UnsupportedSQLElementException(this.toFullForm());
}

public String toJavaScriptString()
{
  final INode expr = this.getExpression();
  final boolean needsBrackets = ASTNegativeExpression.needsBrackets(expr);
  // The operand must be a SimpleNode, or this cast fails.
  return new StringBuilder("-").append(needsBrackets ? "(" : "").
    append(((SimpleNode)expr).toJavaScriptString()).
    append(needsBrackets ? ")" : "").toString();
}

public Collection getAttributeIdentifiers()
{
  final INode expr = this.getExpression();
  return expr.getAttributeIdentifiers();
}

public HashSet getRequiredFactPatterns(final INodeHelper helper)
{
  final INode expr = this.getExpression();
  return expr.getRequiredFactPatterns(helper);
}

public Collection getChildArithmeticNodes()
{
  // The result goes into a new Vector, so the caller gets its own collection, which is empty when
  // the operand returns null.
  final Vector results = new Vector();
  final INode expr = this.getExpression();
  final Collection c = expr.getChildArithmeticNodes();
  if (c != null) {
    results.addAll(c);
  }
  return results;
}

public Collection getChildPredicates()
{
  final INode expr = this.getExpression();
  return expr.getChildPredicates();
}

public boolean elementsRenamed(final RenamedElements renamedElements, final INodeChangeHelper helper)
{
  return this.getExpression().elementsRenamed(renamedElements, helper);
}

// Helper methods follow ....

/**
 * Returns the expression of this negative expression
 */
private INode getExpression() {
  // Assumes the parser has attached the operand as child 0.
  return (INode)this.jjtGetChild(0);
}

private static boolean needsBrackets(final INode expr)
{
  if (expr instanceof AbstractArithmetic == false &&
      expr instanceof ASTPercentExpression == false) {
    return false;
  }
  return true;
}

}

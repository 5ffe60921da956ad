/*
 * Evaluates a division of two operand nodes through TypeUtils, and renders it in table, full, SQL
 * or JavaScript form with brackets that keep precedence. Each operation reads its operands through
 * getOperands.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;

public class ASTDivNode extends AbstractArithmetic
{
  public ASTDivNode(int id)
  {
    super(id);
  }

  public ASTDivNode(RuleParser p, int id)
  {
    super(p, id);
  }
  
  public ASTDivNode(TableCellParser p, int id)
  {
    super(p, id);
  }

  /**
   * Compares the operands in position, so a/b does not equal b/a.
   */
  public boolean equals(Object o)
  {
    if ( !(o instanceof ASTDivNode) )
      return false;

    ASTDivNode that = (ASTDivNode)o;
    
    IArithmeticNode[] thisOps = this.getOperands();
    IArithmeticNode[] thatOps = that.getOperands();

    if ( thisOps[0].equals(thatOps[0]) && thisOps[1].equals(thatOps[1]) )
      return true;
    return false;
  }
  
  public Node deepCopy()
  {
    ASTDivNode copyNode = new ASTDivNode(parser, id);
    copyMembers(copyNode);
    return copyNode;
  }
  
  public Object calculate(FactsTuple tuple, 
                          StringBuffer logBuffer, 
                          INodeHelper helper) 
    throws ParseException
  {
    IArithmeticNode[] ops = getOperands();
    // A null operand array means the node was built without its two operands.
    if ( ops == null )
      throw new ParseException("Invalid operands of arithmetic expression");

    Object leftValue = null;
    Object rightValue = null;

    // Brackets are logged around addition or subtraction operands, and around any arithmetic right
    // operand, to keep the logged expression's precedence correct.
    if ( logBuffer != null && (ops[0] instanceof ASTAddNode || ops[0] instanceof ASTSubtractNode) )
    {
      logBuffer.append("(");
      leftValue = ops[0].calculate(tuple, logBuffer, helper);
      logBuffer.append(")");
    }
    else
      leftValue = ops[0].calculate(tuple, logBuffer, helper);
    if ( logBuffer != null )
      logBuffer.append("/");
    if ( logBuffer != null && ops[1] instanceof AbstractArithmetic )
    {
      logBuffer.append("(");
      rightValue = ops[1].calculate(tuple, logBuffer, helper);
      logBuffer.append(")");
    }
    else
      rightValue = ops[1].calculate(tuple, logBuffer, helper);
    
    // TypeUtils.divide signals incompatible operand types with null, which is turned here into a
    // ParseException naming the expression.
    Object result = TypeUtils.divide(leftValue, rightValue);
    if ( result == null )
      throw new ParseException("Operands in expression " + this.toFullForm() + " are of incompatible types");
    return result;
  }
  
  public String toString()
  { 
    IArithmeticNode[] ops = getOperands();
    return "Div Node " + ops[0].toString() + " / " + ops[1].toString();
  }
  
  public Class getTypeClass(INodeHelper helper)
  {
    // Always reports Double, whatever the operand types.
    return Double.class;
  }
  
  /**
   * Any exception from rendering is swallowed, and null is returned. The other form methods below
   * do the same.
   */
  public String toTableForm() 
  { 
    try
    {
      return toForm(TABLE_FORM, null);
    }
    catch (Exception e) { return null; }
  }

  public String toFullForm()
  {
    try
    {
      return toForm(FULL_FORM, null);
    }
    catch (Exception e) { return null; }
  }
  
  public String toSQL(ISQLBuilderHelper sqlHelper)
  {
    try
    {
      return toForm(SQL_FORM, sqlHelper);
    }
    catch (Exception e) { return null; }
  }
  
  public String toJavaScriptString()
  {
    try
    {
      return toForm(JAVA_SCRIPT_FORM, null);
    }
    catch (Exception e) { return null; }
  }
  
  /**
   * Returns null as soon as either operand cannot be rendered. In SQL form, an empty operand
   * string makes the whole expression empty.
   */
  private String toForm(int oper, ISQLBuilderHelper sqlHelper) throws Exception
  {
    IArithmeticNode[] ops = getOperands();
    StringBuffer buffer = new StringBuffer(); 

    String leftStr = getFormString(ops[0], oper, sqlHelper);
    if ( leftStr == null )
      return null;

    if ( oper == SQL_FORM && leftStr.length() == 0 )
      return "";
                                  
    // The left side needs brackets only for addition or subtraction, because (a*b)/c reads the
    // same as a*b/c.
    if ( ops[0] instanceof ASTAddNode || ops[0] instanceof ASTSubtractNode )
    {
      buffer.append("(");
      buffer.append(leftStr);
      buffer.append(")");
    }
    else
    	buffer.append(leftStr);
    buffer.append("/");

    String rightStr = getFormString(ops[1], oper, sqlHelper);
    if ( rightStr == null )
      return null;
    
    if ( oper == SQL_FORM && rightStr.length() == 0 )
      return "";
                                  
    // Any arithmetic right operand is bracketed, because a/(b*c) differs from a/b*c. For example,
    // operands x+y and z*w render as (x+y)/(z*w).
    if ( ops[1] instanceof AbstractArithmetic )
    {
    	buffer.append("(");
    	buffer.append(rightStr);
    	buffer.append(")");
    }
    else
    	buffer.append(rightStr);

    return buffer.toString();
  }
}

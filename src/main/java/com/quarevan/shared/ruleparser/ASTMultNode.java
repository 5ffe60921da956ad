/*
 * Multiplies two operand nodes in a rule arithmetic expression. calculate evaluates both operands,
 * optionally writes the expression to a log buffer, and multiplies the values with TypeUtils. The
 * full, table, SQL and JavaScript forms all come from one toForm method, which puts add or
 * subtract operands in parentheses so the text keeps the meaning of the tree. getTypeClass gives
 * the result class from the operand classes, using the widest one.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;

public class ASTMultNode extends AbstractArithmetic
{
    public ASTMultNode(int id) { super(id);}

    public ASTMultNode(RuleParser p, int id) { super(p, id);}

    public ASTMultNode(TableCellParser p, int id) { super(p, id);}


    public boolean equals(Object o)
    {
        if (!(o instanceof ASTMultNode)) return false;
        ASTMultNode that = (ASTMultNode) o;

        IArithmeticNode[] thisOps = getOperands();
        IArithmeticNode[] thatOps = that.getOperands();
        // Operand order matters, so a*b does not equal b*a.
        if (thisOps[0].equals(thatOps[0]) && thisOps[1].equals(thatOps[1]))
            return true;
        else return false;
    }

    /**
     * Any state held here apart from what copyMembers copies would have to be copied in this
     * method.
     */
    public Node deepCopy()
    {
        ASTMultNode copyNode = new ASTMultNode(parser, id);
        copyMembers(copyNode);
        return copyNode;
    }

    /**
     * Calculate this expression using values of the given facts.
     */
    public Object calculate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper)
        throws ParseException
    {
        IArithmeticNode[] ops = getOperands();
        // Without operands there is nothing to multiply.
        if (ops == null)
            throw new ParseException("Invalid operands of arithmetic expression");

        Object leftValue = null;
        Object rightValue = null;

       // Left operand
        if (logBuffer != null && (ops[0] instanceof ASTAddNode || ops[0] instanceof ASTSubtractNode))
        {
            // An add or subtract operand is logged inside parentheses, so a trace reads (a+b)*c
            // and not a+b*c.
            logBuffer.append("(");
            leftValue = ops[0].calculate(tuple, logBuffer, helper);
            logBuffer.append(")");
        }
        else
            leftValue = ops[0].calculate(tuple, logBuffer, helper);

       // Right operand
        if (logBuffer != null) logBuffer.append("*");
        // The right operand is wrapped in the same way, after the "*".
        if (logBuffer != null && (ops[1] instanceof ASTAddNode || ops[1] instanceof ASTSubtractNode))
        {
            logBuffer.append("(");
            rightValue = ops[1].calculate(tuple, logBuffer, helper);
            logBuffer.append(")");
        }
        else
            rightValue = ops[1].calculate(tuple, logBuffer, helper);

       // Calculate the result
        Object result = TypeUtils.multiply(leftValue, rightValue);
        // A null product from TypeUtils is reported as operands of incompatible types.
        if (result == null)
            throw new ParseException("Operands in expression " + toFullForm() +
                " are of incompatible types");
        return result;
    }

    public String toString()
    {
        IArithmeticNode[] ops = getOperands();
        return "ASTMultNode " + ops[0].toString() + " * " + ops[1].toString();
    }

    public Class getTypeClass(INodeHelper helper)
    {
        IArithmeticNode[] ops = getOperands();
        Class left = ops[0].getTypeClass(helper);
        Class right = ops[1].getTypeClass(helper);

        // The widest class wins in the order Double, Float, Long; for example Long times Float
        // gives Float, and any other pair gives Integer.
        if (left.equals(Double.class) || right.equals(Double.class))
            return Double.class;

        if (left.equals(Float.class) || right.equals(Float.class))
            return Float.class;

        if (left.equals(Long.class) || right.equals(Long.class))
            return Long.class;

        return Integer.class;
    }

    // Implement TreeNode interface
    public String toTableForm()
    {
        try
        {
            // Any failure while building the text gives null instead of an exception; the other
            // form methods below do the same.
            return toForm(TABLE_FORM, null);
        }
        catch (Exception e)
        { return null; }
    }

    // Implement TreeNode interface
    public String toFullForm()
    {
        try
        {
            return toForm(FULL_FORM, null);
        }
        catch (Exception e)
        { return null; }
    }

    /**
     * Get the SQL form of the tree node.
     * @param sqlHelper helper used to build the SQL form.
     */
    public String toSQL(ISQLBuilderHelper sqlHelper)
    {
        try
        {
            return toForm(SQL_FORM, sqlHelper);
        }
        catch (Exception e)
        { return null; }
    }

    public String toJavaScriptString()
    {
        try
        {
            return toForm(JAVA_SCRIPT_FORM, null);
        }
        catch (Exception e)
        { return null; }
    }

    // oper: 0 full form, 1 table form, 2 SQL, 3 JavaScript
    private String toForm(int oper, ISQLBuilderHelper sqlHelper) throws Exception
    {
        IArithmeticNode[] ops = getOperands();
        StringBuffer buffer = new StringBuffer();
        // The left operand is built first; a null string stops the whole form.
        String leftStr = getFormString(ops[0], oper, sqlHelper);
        if (leftStr == null)
            return null;
        else
        if (oper == SQL_FORM && leftStr.length() == 0)
            return "";

        // Add and subtract bind more loosely than "*", so they are wrapped, giving (a+b)*c.
        if (ops[0] instanceof ASTAddNode || ops[0] instanceof ASTSubtractNode)
        {
            buffer.append("("); buffer.append(leftStr); buffer.append(")");
        }
        else buffer.append(leftStr);

        buffer.append("*");

        // The right operand follows the same null, empty and parentheses rules as the left.
        String rightStr = getFormString(ops[1], oper, sqlHelper);
        if (rightStr == null)
            return null;
        else
        if (oper == SQL_FORM && rightStr.length() == 0)
            return "";

        if (ops[1] instanceof ASTAddNode || ops[1] instanceof ASTSubtractNode)
        {
            buffer.append("("); buffer.append(rightStr); buffer.append(")");
        }
        else buffer.append(rightStr);

        return buffer.toString();
    }

}

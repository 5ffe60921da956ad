package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.Duration;
import com.quarevan.shared.utils.TypeUtils;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

public class ASTSubtractNode extends AbstractArithmetic
{
    public ASTSubtractNode(int id)
    {
      super(id);
    }

    // ------------------------------------------------------------------
    
    public ASTSubtractNode(RuleParser p, int id)
    {
      super(p, id);
    }
   
    // ------------------------------------------------------------------
    
    public ASTSubtractNode(TableCellParser p, int id)
    {
      super(p, id);
    }
    
    // ------------------------------------------------------------------
    
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ASTSubtractNode))
            return false;
        
        ASTSubtractNode that = (ASTSubtractNode)o;
        
        IArithmeticNode thisOps[] = getOperands();
        IArithmeticNode thatOps[] = that.getOperands();
        
        // Compares exactly two operands in order, since a-b and b-a are different expressions.
        return thisOps[0].equals(thatOps[0]) && thisOps[1].equals(thatOps[1]);
    }
    
    // ------------------------------------------------------------------
    
    @Override
    public Node deepCopy()
    {
        ASTSubtractNode copyNode = new ASTSubtractNode(parser, id);
        copyMembers(copyNode);
        
        return copyNode;
    }

    // ------------------------------------------------------------------
    
    @Override
    public Object calculate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException
    {
        Object leftValue, rightValue;
        Object result;
        
        IArithmeticNode ops[] = getOperands();
        
        // Only calculate guards against missing operands; the other methods index ops[0] and
        // ops[1] directly.
        if (ops == null) {
            throw new ParseException("Invalid operands of arithmetic expression");
        }
        
        // calculate values from left and right expressions
        leftValue = ops[0].calculate(tuple, logBuffer, helper);
        // The '-' is logged between the two operands' own log output, so the log reads like the
        // expression.
        if(logBuffer != null) {
            logBuffer.append("-");
        }
        rightValue = ops[1].calculate(tuple, logBuffer, helper);

        result = TypeUtils.subtract(leftValue, rightValue);
        
        // A null difference means TypeUtils could not subtract these value types, which is
        // reported as a type mismatch.
        if (result == null) {
            throw new ParseException("Operands in expression " + toFullForm() + " are of incompatible types");
        }
        
        return result;
    }
    
    // ------------------------------------------------------------------
    
    @Override
    public Class getTypeClass(INodeHelper helper)
    {
        IArithmeticNode[] ops = getOperands();
        
        Class left = ops[0].getTypeClass(helper);
        Class right = ops[1].getTypeClass(helper);

        // The order of these checks sets precedence, and reordering them changes results. For
        // example, String minus DateHolder yields DateHolder, because the date checks run before
        // the String check.
        if (left.equals(DateTimeHolder.class) || right.equals(DateTimeHolder.class)) {
            // at least one of the operands is DateTimeHolder the resulting type will be DateTimeHolder
            return DateTimeHolder.class;
        } 
        
        if (left.equals(DateHolder.class) || right.equals(DateHolder.class)) {
            // at least one of the operands is DateHolder the resulting type will be DateHolder
            return DateHolder.class;
        }
        
        // Duration is kept only when both sides are durations. For example, Duration minus Integer
        // falls through to the numeric checks and ends as Integer.
        if (left.equals(Duration.class) && right.equals(Duration.class)) {
            // if both operands are durations resulting type will be duration
            return Duration.class;
        }
        
        if (left.equals(String.class) || right.equals(String.class)) {
            // if at least one operand string all other operands will be converted to string
            return String.class;
        }
        
        // Numeric widening goes Double, then Float, then Long, then Integer. For example, Long
        // minus Double gives Double.
        if (left.equals(Double.class) || right.equals(Double.class)) {
            // at least one of the operands is double
            // result will therefore be double
            return Double.class;
        }
        
        if (left.equals(Float.class) || right.equals(Float.class)) {
            // at least one operand is float
            // result will be float as double has already been eliminated
            return Float.class;
        }
        
        if (left.equals(Long.class) || right.equals(Long.class)) {
            // at least one operand is long
            // result will also be long as float and double have been eliminated
            return Long.class;
        }
        
        // any other combination results in integer
        return Integer.class;
    }
    
    // ------------------------------------------------------------------
    
    @Override
    public String toString()
    {
        IArithmeticNode ops[] = getOperands();
        return "ASTSubtract Node " + ops[0].toString() + " - " + ops[1].toString();
    }    

    // ------------------------------------------------------------------
    
    @Override
    public String toTableForm()
    {
        IArithmeticNode ops[] = getOperands();
        return ops[0].toTableForm() + "-" + bracket(ops[1], ops[1].toTableForm());
    }
    
    // ------------------------------------------------------------------
    
    @Override
    public String toFullForm()
    {
        IArithmeticNode ops[] = getOperands();
        return ops[0].toFullForm() + "-" + bracket(ops[1], ops[1].toFullForm());
    }
    
	// -----------------------------------------------------------------------------------------
    
    @Override
    public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
    {
        IArithmeticNode ops[] = getOperands();
        
        // When checkDateTimeOperation rejects the operand pair, no SQL is produced.
        if (!checkDateTimeOperation(ops[0], ops[1])) {
            return null;
        }
        
        String left = ops[0].toSQL(sqlHelper);
        String right = ops[1].toSQL(sqlHelper);
        
        // Null means an operand cannot be translated. An empty string from either side is passed
        // on as "", so the caller can drop the predicate.
        if (left == null || right == null) {
        	return null;
        }
        
        if (left.length() == 0 || right.length() == 0) {
          return "";
        }
        
        return left + "-" + bracket(ops[1], right);
    }
    
	// -----------------------------------------------------------------------------------------
    
    public String toJavaScriptString()
    {
        IArithmeticNode ops[] = getOperands();
        String left = ((SimpleNode)ops[0]).toJavaScriptString();
        String right = ((SimpleNode)ops[1]).toJavaScriptString();
        
        if (left == null || right == null) {
        	return null;
        }
        
        return left + "-" + bracket(ops[1], right);
    }

    /**
     * A sum or difference on the right keeps its brackets: a-(b+c) is not a-b+c, and the string
     * 'x'+(1+1) is not 'x'+1+1 (ASTAddNode writes its right operand through this too).
     */
    static String bracket(IArithmeticNode op, String form)
    {
        return (op instanceof ASTAddNode || op instanceof ASTSubtractNode) ? "(" + form + ")" : form;
    }
}

/*
 * Addition node for arithmetic expressions. It evaluates two operands against a fact tuple, infers
 * the result type, and renders itself as table form, full form, SQL or JavaScript. Every method
 * reads the operands from getOperands at positions 0 and 1. When one side is a non-blank string
 * and the other is an attribute reference, the attribute's value is first converted to text using
 * the attribute's configured format. TypeUtils.add then combines the two values.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.Duration;
import com.quarevan.shared.utils.TypeUtils;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

public class ASTAddNode extends AbstractArithmetic {

	public ASTAddNode(int id) {
		super(id);
	}

	public ASTAddNode(RuleParser p, int id) {
		super(p, id);
	}

	public ASTAddNode(TableCellParser p, int id) {
		super(p, id);
	}

	public Node deepCopy() {
		ASTAddNode copyNode = new ASTAddNode(parser, id);
		copyMembers(copyNode);
		return copyNode;
	}
	

	/**
	 * Operands are compared position by position, so a+b is not equal to b+a.
	 */
	public boolean equals(Object o){
		if (!(o instanceof ASTAddNode)) return false;
		ASTAddNode that = (ASTAddNode)o;
		IArithmeticNode[] thisOps = getOperands();
		IArithmeticNode[] thatOps = that.getOperands();
		return thisOps[0].equals(thatOps[0]) && thisOps[1].equals(thatOps[1]);
	}

	public Object calculate(FactsTuple ft,StringBuffer logFacts,
                        INodeHelper h) throws ParseException {
		IArithmeticNode[] ops = getOperands();
		// A null operand array is reported as a parse error rather than failing later on an index.
		if (ops == null) throw new ParseException("Invalid operands of arithmetic expression");
		Object leftValue = ops[0].calculate(ft,logFacts,h);
		
		// logFacts collects a readable trace, and the "+" is appended between the two operand
		// calls so it lands between whatever each operand logs.
		if (logFacts != null) {
      logFacts.append("+");
    }
		Object rightValue = ops[1].calculate(ft,logFacts,h);
		// For example, an attribute on the left with a format, plus the right value "kg", gives
		// the left value converted to a formatted String before concatenation. Only the first
		// matching branch runs.
		if (ops[0] instanceof ASTAttributeIdentifier && 
				rightValue instanceof String && ((String)rightValue).trim().length() > 0) {
			leftValue = formatAttributeValue(leftValue,(ASTAttributeIdentifier)ops[0]);
		}
		else if (ops[1] instanceof ASTAttributeIdentifier && 
				(leftValue instanceof String) && ((String) leftValue).trim().length() > 0) {
			rightValue = formatAttributeValue(rightValue,(ASTAttributeIdentifier)ops[1]);
		}
		// TypeUtils.add returns null for an incompatible pair of values, and that null is turned
		// into a ParseException here.
		Object result = TypeUtils.add(leftValue,rightValue);
		if (result == null) throw new ParseException("Operands of addition expression are " + 
				"of incompatible types");
		return result;
		
	}

	public String toString(){
		IArithmeticNode[] ops = getOperands();
		return "ADD Node "+ops[0].toString()+" + "+ops[1].toString();
	}

	public String toTableForm(){
		IArithmeticNode[] ops = getOperands();
		// Only the right operand goes through ASTSubtractNode.bracket, which receives both the
		// node and its rendered text; the left operand is emitted as is.
		return ops[0].toTableForm()+"+"+ASTSubtractNode.bracket(ops[1], ops[1].toTableForm());
	}

	public String toFullForm(){
		IArithmeticNode[] ops = getOperands();
		return ops[0].toFullForm()+"+"+ASTSubtractNode.bracket(ops[1], ops[1].toFullForm());
	}
	
	/**
	 * The checks run in priority order: date-time, then date, then a pair of Durations, String,
	 * Double, Float, Long, and otherwise Integer. For example, Long + Double gives Double and
	 * DateHolder + Duration gives DateHolder. Both operand types must be non-null.
	 */
	public Class getTypeClass(INodeHelper helper) {
		IArithmeticNode[] ops = getOperands();
	  Class left = ops[0].getTypeClass(helper);
	  Class right = ops[1].getTypeClass(helper);

    if (left.equals(DateTimeHolder.class) || right.equals(DateTimeHolder.class)) {
      return DateTimeHolder.class;
    }
    if (left.equals(DateHolder.class) || right.equals(DateHolder.class)) {
      return DateHolder.class;
    }
    if (left.equals(Duration.class) && right.equals(Duration.class)) {
      return Duration.class;
    }
    if (left.equals(String.class) || right.equals(String.class)) {
      return String.class;
    }
    if (left.equals(Double.class) || right.equals(Double.class)) {
      return Double.class;
    }
    if (left.equals(Float.class) || right.equals(Float.class)) {
      return Float.class;
    }
    if (left.equals(Long.class) || right.equals(Long.class)) {
      return Long.class;
    }
    return Integer.class;
  }

  /**
	 * Method to generate SQL string
   */
	public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception {
		IArithmeticNode[] ops = getOperands();
		// A null sqlHelper is allowed here, and the operands then get a null node helper.
		Class cLeft = ops[0].getTypeClass(sqlHelper == null ? null : sqlHelper.getNodeHelper());
		Class cRight = ops[1].getTypeClass(sqlHelper == null ? null : sqlHelper.getNodeHelper());
		// Two date operands have no SQL sum, so null is returned to signal that no SQL can be
		// built.
		if (cLeft != null && cRight != null && 
				cLeft.equals(DateHolder.class) && cRight.equals(DateHolder.class)) {
			return null;  //can't do sum of two dates
		}
		String left = ops[0].toSQL(sqlHelper);
		String right = ops[1].toSQL(sqlHelper);
		// Null from either side propagates as null, while an empty string from either side yields
		// an empty string.
		if (left == null || right == null) return null;
		if (left.length() == 0 || right.length() == 0) {
			return "";
		}
		// Two string operands with a helper present use the database's own concatenation; every
		// other case emits a plain "+".
		if (cLeft != null && cLeft.equals(String.class) && 
				cRight != null && cRight.equals(String.class) && sqlHelper != null) {
			return sqlHelper.getDatabaseInterface().concatenateStrings(left,right);
		}
		return left + "+" + right;
	}

  /**
	 * Method to generate RHS part of JavaScript expression
   */
	public String toJavaScriptString() {
		IArithmeticNode[] ops = getOperands();
		String left = ((SimpleNode)ops[0]).toJavaScriptString();
		String right = ((SimpleNode)ops[1]).toJavaScriptString();
		if (left == null || right == null) return null;
		return left + "+" + right;
	}

  /**
   * The value is returned unchanged when there is no entity attribute or the attribute has no
   * format.
   */
  private Object formatAttributeValue(Object value, ASTAttributeIdentifier attrId) {
    EntityAttribute ea = attrId.getEntityAttribute();
    String format = ea == null ? null : ea.getFormat();
    return format == null ? value : TypeUtils.convertValue(value,String.class,format);
  }

}

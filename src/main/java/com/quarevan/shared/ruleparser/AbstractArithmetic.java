/*
 * Shared base for binary arithmetic nodes whose first two children are the operands. getOperands
 * pairs those children when both are arithmetic nodes, and the other methods recurse into the pair
 * to merge fact patterns, attribute identifiers, child nodes and predicates, to apply renames and
 * to validate. getFormString picks one of four renderings of an operand by form code. The type
 * helpers classify operands as attributes or literals so subclasses can detect date or timestamp
 * operands.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

/*
 * Base class for the binary arithmetic operation nodes.
 */
public abstract class AbstractArithmetic extends SimpleNode implements IArithmeticNode
{
  /**
   * Form codes passed to getFormString to choose which rendering of an operand to build.
   */
  protected final int FULL_FORM = 0;
  protected final int TABLE_FORM = 1;
  protected final int SQL_FORM = 2;
  protected final int JAVA_SCRIPT_FORM = 3;

  public AbstractArithmetic(int id)
  {
    super(id);
  }

  public AbstractArithmetic(RuleParser p, int id)
  {
    super(p, id);
  }

  public AbstractArithmetic(TableCellParser p, int id)
  {
    super(p, id);
  }

  /**
   * Unions both operands' sets by adding the right set into the one the left operand returned; the
   * result is null if the operands are missing or both sides return null.
   */
  public HashSet getRequiredFactPatterns(INodeHelper helper)
  {
    IArithmeticNode[] ops = getOperands();
    if (ops == null)
      return null;

    HashSet left = ops[0].getRequiredFactPatterns(helper);
    HashSet right = ops[1].getRequiredFactPatterns(helper);
    if (left == null)
      return right;
    else
    {
      if (right != null)
        left.addAll(right);

      return left;
    }
  }

  /**
   * Only children 0 and 1 are read; if either is not an arithmetic node the pair is rejected and
   * null is returned.
   */
  public IArithmeticNode[] getOperands()
  {
    Node left = jjtGetChild(0);
    Node right = jjtGetChild(1);
    if (left instanceof IArithmeticNode && right instanceof IArithmeticNode)
    {
      IArithmeticNode[] arNodes = new IArithmeticNode[2];
      arNodes[0] = (IArithmeticNode) left;
      arNodes[1] = (IArithmeticNode) right;
      return arNodes;
    }

    return null;
  }

  public Collection getAttributeIdentifiers()
  {
    IArithmeticNode[] ops = getOperands();
    if (ops == null)
      return null;

    Collection left = ops[0].getAttributeIdentifiers();
    Collection right = ops[1].getAttributeIdentifiers();
    if (left == null)
      return right;
    else
    {
      if (right != null)
        left.addAll(right);

      return left;
    }
  }

  /**
   * Lists the two direct operands first, then each side's descendants, left before right; the
   * result is never empty, unlike getChildPredicates, which can return null.
   */
  public Collection getChildArithmeticNodes()
  {
    Vector results = new Vector();

    IArithmeticNode[] ops = getOperands();
    results.add(ops[0]);
    results.add(ops[1]);

    Collection left = ops[0].getChildArithmeticNodes();
    if (left != null)
      results.addAll(left);

    Collection right = ops[1].getChildArithmeticNodes();
    if (right != null)
      results.addAll(right);

    return results;
  }

  /**
   * Yields null rather than an empty Vector when neither operand holds a predicate.
   */
  public Collection getChildPredicates()
  {
    Vector results = new Vector();

    IArithmeticNode[] ops = getOperands();

    Collection left = ops[0].getChildPredicates();
    if (left != null)
      results.addAll(left);

    Collection right = ops[1].getChildPredicates();
    if (right != null)
      results.addAll(right);

    return (results.size() > 0) ? results : null;
  }

  /**
   * Both operands are always visited, without short-circuiting, so renames reach the right side
   * even when the left already changed.
   */
  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    IArithmeticNode[] ops = getOperands();

    boolean changed = false;
    if (ops[0].elementsRenamed(renamedElements, helper) == true)
      changed = true;

    if (ops[1].elementsRenamed(renamedElements, helper) == true)
      changed = true;

    return changed;
  }

  public void validate(IDomainVersion domainVersion) throws IntegrityException
  {
    IArithmeticNode[] ops = getOperands();
    ops[0].validate(domainVersion);
    ops[1].validate(domainVersion);
  }

  public abstract Object calculate(FactsTuple tuple, StringBuffer message, INodeHelper helper) throws ParseException;

  public String toLDAP(ILDAPBuilderHelper helper) throws Exception
  {
    throw new UnsupportedSQLElementException(toFullForm());
  }

  /**
   * An unknown form code falls through and returns null; the JavaScript form casts the operand to
   * SimpleNode.
   */
  protected String getFormString(IArithmeticNode operand, int operation, ISQLBuilderHelper sqlHelper) throws Exception
  {
    String formStr = null;
    if (operation == FULL_FORM)
      formStr = operand.toFullForm();
    else if (operation == TABLE_FORM)
      formStr = operand.toTableForm();
    else if (operation == SQL_FORM)
      formStr = operand.toSQL(sqlHelper);
    else if (operation == JAVA_SCRIPT_FORM)
      formStr = ((SimpleNode) operand).toJavaScriptString();

    return formStr;
  }

  /**
   * True only when neither operand is a Date or a Timestamp; for example, a Date attribute with a
   * Number literal gives false.
   */
  protected boolean checkDateTimeOperation(IArithmeticNode op1, IArithmeticNode op2)
  {
  	if(!isDateTime(op1) && !isDateTime(op2))
  		return true;
  	else
  		return false;
  }

  /**
   * Attributes take their type name from BaseTypeConverter and literals from their token kind; any
   * other node, or an attribute with no entity attribute, yields null, which isDateTime treats as
   * not a date.
   */
  protected String getType(IArithmeticNode op)
  {
  	if(op instanceof ASTAttributeIdentifier)
  	{
  		ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) op;
  		EntityAttribute ea = attrId.getEntityAttribute();
  		if(ea == null)
  			return null;
  		return BaseTypeConverter.getName(ea);
  	}
  	else if(op instanceof ASTLiteral)
  	{
  		// Literal kinds are the parser's token kinds.
  		ASTLiteral lit = (ASTLiteral) op;
  		if(lit.kind == 228)
  			return "Date";
  		else if(lit.kind == 229)
  			return "Timestamp";
  		else if(lit.kind == 227)
  			return "Yes/No";
  		else if(lit.kind == 230)
  			return "Duration";
  		else if(lit.kind == 225 || lit.kind == 224)
  			return "Number";
  		else if(lit.kind == 226)
  			return "Plain Text";
  	}
  	return null;
  }

  protected boolean isDateTime(IArithmeticNode op)
  {
  	return isDateTime(getType(op));
  }

  /**
   * Matches only the exact names "Date" and "Timestamp", case-sensitively, as getType returns
   * them.
   */
  protected boolean isDateTime(String type)
  {
  	if(type == null)
  		return false;
  	if(!type.equals("Date") && !type.equals("Timestamp"))
  		return false;
  	return true;
  }
}

/*
 * Represents a CONTAINS, STARTSWITH or ENDSWITH test between two operand nodes, kept as child 0
 * (left) and child 1 (right), with an operator name and a negation flag. The same tree is either
 * evaluated against a FactsTuple or rendered as full text, table form, JavaScript, an SQL LIKE or
 * INDEX_OF predicate, an LDAP filter or simple query conditions. The operator-specific renderers
 * compare m_name case-insensitively and apply m_negated themselves. Both children must be set
 * before these methods run, and several of them return null when either side is not an
 * IArithmeticNode. The collector methods merge the right side's results into the collection
 * returned by the left side.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.SimpleQueryCondition;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.UnresolvedQueryException;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class ASTStringExprNode extends SimpleNode implements IPredicateNode
{
  /**
   * Flipped by negate(), so two calls cancel out; evaluation and most renderings invert or wrap
   * their result when it is set.
   */
  private boolean m_negated = false;
  /**
   * Operator keyword as written, compared case-insensitively against CONTAINS, STARTSWITH and
   * ENDSWITH; set by the three-operand constructors or from the parser token in jjtOpen.
   */
  private String m_name;
  
  public ASTStringExprNode(int id)
  {
    super(id);
  }

  public ASTStringExprNode(RuleParser p, int id)
  {
    super(p, id);
  }

  // ---------------------------------------------------------------------------
  
  public ASTStringExprNode(int id, ASTAttributeIdentifier attrId, ASTStringLiteral lit, String oper)
  {
    // Slot 0 holds the left operand and slot 1 the right; the getters read those fixed slots, so
    // the argument order decides which side is searched in.
    this(id);
    
    // The operator string is stored unchanged; an unknown word is only noticed later, when
    // evaluate or a renderer reaches its operator check.
    m_name = oper;
    
    // add left node ...
    jjtAddChild(attrId, 0);
    
    // ... and right node (string literal)
    jjtAddChild(lit, 1);
  }
  
  // ---------------------------------------------------------------------------
  
  public ASTStringExprNode(int id, ASTAttributeIdentifier attrId, IArithmeticNode arNode, String oper)
  {
    // Here the right side is any arithmetic node rather than a string literal; toSQL then uses
    // INDEX_OF unless the right side's SQL starts with an apostrophe.
    this(id);
    
    m_name = oper;
    
    // add left node ...
    jjtAddChild(attrId, 0);
    
    // ... and right node
    jjtAddChild((SimpleNode)arNode, 1);
  }

  // ---------------------------------------------------------------------------
  
  public ASTStringExprNode(int id, IArithmeticNode leftExpr, IArithmeticNode rightExpr, String oper)
  {
    // Each argument must also be a SimpleNode, or the cast below throws ClassCastException.
    this(id);
    
    m_name = oper;
    
    // add left node ...
    jjtAddChild((SimpleNode)leftExpr, 0);
    
    // ... and right node
    jjtAddChild((SimpleNode)rightExpr, 1);
  }
  
  // ---------------------------------------------------------------------------
  
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ASTStringExprNode))
      return false;
    
    ASTStringExprNode that = (ASTStringExprNode)o;
    
    // Equality is decided by the rendered text, so operator spelling, negation and both operands
    // all count.
    return toFullForm().equals(that.toFullForm());
  }
  
  // ---------------------------------------------------------------------------
  
  @Override
  public Node deepCopy()
  {
    ASTStringExprNode copyNode = new ASTStringExprNode(parser, id);
    
    // copyMembers handles the inherited node state; the two fields declared here are copied by
    // hand so that the copy keeps its operator and negation.
    copyMembers(copyNode);
    
    copyNode.m_negated = m_negated;
    copyNode.m_name = m_name;
    
    return copyNode;
  }

  // ---------------------------------------------------------------------------
  
  @Override
  public void jjtOpen()
  {
    super.jjtOpen();
    
    // Takes the operator name from the image of getToken(0), the parser's current token at the
    // moment this node scope opens.
    m_name = parser.getToken(0).image;
  }

  // ---------------------------------------------------------------------------
  
  public IArithmeticNode getLeftExpression()
  {
    Node node = jjtGetChild(0);
    // A child of another type yields null instead of a ClassCastException; callers treat null as
    // an incomplete expression.
    if (!(node instanceof IArithmeticNode)) {
      return null;
    }
    
    return (IArithmeticNode)node;
  }
  
  // ---------------------------------------------------------------------------
  
  public IArithmeticNode getRightExpression()
  {
    Node node = jjtGetChild(1);
    if (!(node instanceof IArithmeticNode)) {
      return null;
    }
    
    return (IArithmeticNode)node;
  }
  
  // ---------------------------------------------------------------------------
  
  @Override
  public void validate(IDomainVersion domainVersion) throws IntegrityException
  {
    // we don't do validation if left navigation of attribute string expression is too complex and cannot be evaluated at the moment (useful for tables)
    
    IArithmeticNode leftExpr = getLeftExpression();
    // Only a plain attribute on the left is checked; a computed left side passes without
    // validation.
    if (!(leftExpr instanceof ASTAttributeIdentifier)) {
      return;
    }

    ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)leftExpr;
    
    // An attribute path without a dot is rejected outright; a dotted path goes on to the type
    // check.
    if (!(attrId.getAttributePath().indexOf(".") != -1)) {
      throw new IntegrityException("Invalid attribute " + attrId.toFullForm() + " in expression " + toFullForm());
    }
    
    EntityAttribute ea = attrId.getEntityAttribute();
    
    // An attribute that cannot be resolved to an EntityAttribute is accepted, since its type
    // cannot be checked.
    if (ea == null) {
      // can't get type so ignore ... 
      return;
    }

    // The type name must be one of the six listed below; any other name throws IntegrityException
    // naming the attribute and the whole expression.
    String type = BaseTypeConverter.getName(ea);
    
    // these are the only types you can have in string expressions
    if (!(type.equals("Plain Text") ||
          type.equals("Number") ||
          type.equals("Shortcut") ||
          type.equals("Date") ||
          type.equals("Timestamp") ||
          type.equals("Duration"))) {
      throw new IntegrityException("Invalid type of attribute " + attrId.toFullForm() + " in expression " + toFullForm());
    }
  }
  
  // ---------------------------------------------------------------------------
  
  public void setValue(String value)
  {
    // works only if there's a literal on the right side
    
    IArithmeticNode arNode = getRightExpression();
    // For a non-literal right side the call does nothing and raises no error.
    if (arNode instanceof ASTLiteral) {
      ((ASTLiteral)arNode).setValue(value);
    }
  }
  
  // ---------------------------------------------------------------------------
  
  public boolean evaluate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException
  {
    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();
    
    // A missing or non-arithmetic child is a ParseException here, whereas the collector methods
    // just return null.
    if (leftExpr == null || rightExpr == null) {
      throw new ParseException("One or both attributes of string expression " + toFullForm() + " are not defined");
    }
    
    boolean result = false;
      
    // The left side is calculated before the operator is logged and the right side after it, so
    // the log reads left, operator, right.
    Object attrValue = leftExpr.calculate(tuple, logBuffer, helper);

    if(logBuffer != null) {
        logBuffer.append(" " + m_name + " ");
    }
    
    Object strValue = rightExpr.calculate(tuple, logBuffer, helper);
    // The right value is replaced by the result of UndefinedValue.isUndefined; when that is null,
    // or the left value is an UndefinedValue, no operator runs and result stays false, so the
    // method returns m_negated.
    strValue = UndefinedValue.isUndefined(strValue);

    if (strValue != null && !(attrValue instanceof UndefinedValue)) {
      // Both values go through TypeUtils.convertValue to String, so numbers or dates are matched
      // by the string form it produces.
      String attrValueStr = (String)TypeUtils.convertValue(attrValue, String.class, null);
      
      String valueStr = (String)TypeUtils.convertValue(strValue, String.class, null);

      // When either side cannot be converted, the method returns false (true when negated) without
      // checking the operator.
      if (valueStr == null || attrValueStr == null) {
        return m_negated;
      }

      // Matching is case-sensitive: "abcd" CONTAINS "bc" is true (indexOf gives 1), while "abcd"
      // STARTSWITH "AB" is false, and negation then flips the result.
      if (m_name.equalsIgnoreCase("CONTAINS")) {
        result = (attrValueStr.indexOf(valueStr) != -1);
      } else if (m_name.equalsIgnoreCase("STARTSWITH")) {
        result = attrValueStr.startsWith(valueStr);
      } else if (m_name.equalsIgnoreCase("ENDSWITH")) {
        result = attrValueStr.endsWith(valueStr);
      } else {
          // An unknown operator throws only on this path; with an undefined or null side the
          // operator is never looked at.
          throw new ParseException("Unknown operator in string expression " + toFullForm());
      }
    } 
    
    return m_negated ? !result : result;
  } 
  
  // ---------------------------------------------------------------------------
  
  public void negate()
  {
    m_negated = !m_negated;
  }
  
  // ---------------------------------------------------------------------------
  
  public TableForm toTableForm()
  {
    IArithmeticNode leftExpr = getLeftExpression();
    // A negated test or a computed left side cannot be attached to a single attribute, so the
    // whole text goes into a TableForm with no attribute.
    if (m_negated || !(leftExpr instanceof ASTAttributeIdentifier)) {
      // don't know how to attribute this
      return new TableForm(null, toFullForm());
    }
    
    // Otherwise the attribute is kept separately and only "OPERATOR right" is stored, e.g.
    // CONTAINS followed by the right side's full form.
    return new TableForm((ASTAttributeIdentifier)leftExpr, m_name + " " + getRightExpression().toFullForm());
  }
  
  // ---------------------------------------------------------------------------
  
  public String toFullForm()
  {
    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();

    StringBuffer buffer = new StringBuffer();
    
    // Negation wraps the whole comparison as NOT (left OP right).
    if (m_negated)
      buffer.append("NOT (");
      
    // There is no null check here, so both children must be IArithmeticNode or this throws
    // NullPointerException; equals and validate depend on this too.
    buffer.append(leftExpr.toFullForm());
    buffer.append(" ");
    buffer.append(m_name);
    buffer.append(" ");
    buffer.append(rightExpr.toFullForm());
    
    if (m_negated)
      buffer.append(")");
    
    return buffer.toString();
  }
  
  // ---------------------------------------------------------------------------
  
  public HashSet getRequiredFactPatterns(INodeHelper helper)
  {
    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();
    if (leftExpr == null || rightExpr == null) {
      return null;
    }    
   
    // The right side's patterns are added into the set returned by the left side, so that set is
    // changed in place; if the left returns null, the right's set is returned as it is.
    HashSet result = leftExpr.getRequiredFactPatterns(helper);
    
    // collect from right node too, ie. for attribute-identifier OP attribute identifier
    // or for arithmetic operations
    HashSet rightPatterns = rightExpr.getRequiredFactPatterns(helper);
    if (rightPatterns != null) {
      if (result != null) {
         result.addAll(rightPatterns);
      } else {
        result = rightPatterns;
      }
    }

    return result;
  }
  
  // ---------------------------------------------------------------------------
  
  public Collection getAttributeIdentifiers()
  {
    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();
    if (leftExpr == null || rightExpr == null) {
      return null;
    }    
    
    // Merges the same way as getRequiredFactPatterns: into the left's collection, or the right's
    // alone when the left gives null.
    Collection result = leftExpr.getAttributeIdentifiers();
    
    Collection rightIdentifiers = rightExpr.getAttributeIdentifiers();
    if (rightIdentifiers != null) {
      if (result != null) {
         result.addAll(rightIdentifiers);
      } else {
        result = rightIdentifiers;
      }
    }
    
    return result;
  }

  // ---------------------------------------------------------------------------
  
  public Collection getChildPredicates()
  {
    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();
    if (leftExpr == null || rightExpr == null) {
      return null;
    }    
    
    // Same merge rule as the two collectors above.
    Collection result = leftExpr.getChildPredicates();
    
    Collection rightPredicates = rightExpr.getChildPredicates();
    if (rightPredicates != null) {
      if (result != null) {
         result.addAll(rightPredicates);
      } else {
        result = rightPredicates;
      }
    }
    
    return result;
  }
  
  // ---------------------------------------------------------------------------
  
  public String toString()
  {
      // Reads the children directly, so unlike toFullForm it accepts any Node type and leaves out
      // the negation.
      Node left = jjtGetChild(0);
      Node right = jjtGetChild(1);
      
      return left.toString() + " " + m_name + " " + right.toString();
  } 
  
  // ---------------------------------------------------------------------------
  
  public String toJavaScriptString()
  {
    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();
    if (leftExpr == null || rightExpr == null) {
      return null;
    }    
    
    String idStr = ((SimpleNode)leftExpr).toJavaScriptString();
    String litStr = ((SimpleNode)rightExpr).toJavaScriptString();
    
    if (idStr == null || litStr == null) {
      return null;
    }      
    
    String jsString = null;
    // Renders as JavaScript indexOf tests; ENDSWITH and unknown operators leave jsString null, so
    // the method returns null and no script is produced.
    if (m_name.equalsIgnoreCase("CONTAINS")) {
      jsString = idStr + ".indexOf(" + litStr + ")!=-1";
    } else if (m_name.equalsIgnoreCase("STARTSWITH")) {
      // STARTSWITH becomes indexOf(...)==0, meaning the first occurrence is at the start.
      jsString = idStr + ".indexOf(" + litStr + ")==0";
    } else if (m_name.equalsIgnoreCase("ENDSWITH")) {
      // not supported
    }
       
    if (jsString == null) {
      return null;
    }
    
    return m_negated ? "!(" + jsString + ")" : jsString;         
  } 
  
  // ---------------------------------------------------------------------------
  
  public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
  {
    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();
    if (leftExpr == null || rightExpr == null) {
      return null;
    }    

    // Every return below passes through endPredicate, pairing with this call.
    sqlHelper.startPredicate();
    
    // A prompt literal on either side gives an empty predicate instead of a condition.
    if ((leftExpr instanceof ASTLiteral && ((ASTLiteral)leftExpr).isPromptLiteral()) ||
        (rightExpr instanceof ASTLiteral && ((ASTLiteral)rightExpr).isPromptLiteral())) {
      return sqlHelper.endPredicate("");
    }
    
    // An UnresolvedQueryException from either side turns the predicate into 0=1, which no row
    // satisfies.
    try {
      String leftExprStr = leftExpr.toSQL(sqlHelper);
      String rightExprStr = rightExpr.toSQL(sqlHelper);
      
      // A null side gives a null predicate, while an empty string from either side gives an empty
      // predicate.
      if (leftExprStr == null || rightExprStr == null) {
        return sqlHelper.endPredicate(null);
      }
      
      if (leftExprStr.length() == 0 || rightExprStr.length() == 0) {
        // ignore invalid node
        return sqlHelper.endPredicate("");
      }
      
      StringBuffer buffer = new StringBuffer();
      
      // A right side that is not a literal and does not render as quoted text is matched with
      // INDEX_OF; literals and quoted text use LIKE, so 'abc' goes to LIKE and an unquoted
      // expression goes to INDEX_OF.
      if (!(rightExpr instanceof ASTLiteral) && !rightExprStr.startsWith("'")) {
        createIndexOfString(leftExpr, rightExpr, sqlHelper, buffer);
      } else {
        createLIKEString(leftExprStr, rightExprStr, buffer);
      }
      
      return sqlHelper.endPredicate(buffer.toString());
    } catch (UnresolvedQueryException uqe) {
      // failed to resolve join so force query to fail by setting WHERE clause to false
      return sqlHelper.endPredicate("0=1");
    }    
  }  
  
  // ---------------------------------------------------------------------------
  
  public String toLDAP(ILDAPBuilderHelper helper) throws Exception
  {
    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();
    if (leftExpr == null || rightExpr == null) {
      return null;
    }    

    // As in toSQL, a prompt literal on either side gives an empty filter.
    if ((leftExpr instanceof ASTLiteral && ((ASTLiteral)leftExpr).isPromptLiteral()) ||
        (rightExpr instanceof ASTLiteral && ((ASTLiteral)rightExpr).isPromptLiteral())) {
      return "";
    }
    
    String leftExprStr = leftExpr.toLDAP(helper);
    String rightExprStr = rightExpr.toLDAP(helper);
    if (leftExprStr == null || rightExprStr == null) {
      return null;
    }
    
    String s = null;
      if (m_name.equalsIgnoreCase("CONTAINS")) {
      // As in toSQL, a "*" in a CONTAINS value stays a wildcard (ASTLiteral.toLDAP escapes it as \2a)
      s = leftExprStr + "=*" + rightExprStr.replace("\\2a", "*") + "*";
    } else if (m_name.equalsIgnoreCase("STARTSWITH")) {
      // STARTSWITH gives left=right*, and ENDSWITH gives left=*right; an unknown operator leaves s
      // null, so null is returned.
      s = leftExprStr + "=" + rightExprStr + "*";
    } else if (m_name.equalsIgnoreCase("ENDSWITH")) {
      s = leftExprStr + "=*" + rightExprStr;
    }
    
    // Negation wraps the filter, e.g. !(attr=*abc*).
    if (s != null && m_negated) {
      s = "!(" + s + ")";
    }
    
    return s;   
  }
  
  // ---------------------------------------------------------------------------
  
  public Collection toSimpleQueryConditions()
  {
    Vector results = new Vector(1);

    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();
    if (leftExpr == null || rightExpr == null) {
      return null;
    }
    
    SimpleQueryCondition condition = new SimpleQueryCondition();

    if (m_name.equalsIgnoreCase("CONTAINS")) {
      // Only CONTAINS has a negated operator; a negated STARTSWITH or ENDSWITH returns null, and
      // an unknown operator leaves m_operator as SimpleQueryCondition sets it.
      condition.m_operator = m_negated ? SimpleQueryCondition.OP_CONTAINS_NOT : SimpleQueryCondition.OP_CONTAINS;
    } else if (m_name.equalsIgnoreCase("STARTSWITH")) {
      if (m_negated) {
        // can't negate this
        return null;
      }
      condition.m_operator = SimpleQueryCondition.OP_STARTSWITH;
    } else if (m_name.equalsIgnoreCase("ENDSWITH")) {
      if (m_negated) {
        // can't negate this
        return null;
      }
      condition.m_operator = SimpleQueryCondition.OP_ENDSWITH;
    }
    
    // The single condition has no logical operator before it because it is the only entry in the
    // result.
    condition.m_logicalOperatorBefore = SimpleQueryCondition.LO_NONE;

    try {
        // If either side cannot become a SimpleQueryCondition.Expression, the whole conversion
        // returns null instead of a partial condition.
        condition.m_left = new SimpleQueryCondition.Expression(leftExpr);
        condition.m_right = new SimpleQueryCondition.Expression(rightExpr);
    } catch (Exception e) {
        return null;
    }
    
    results.add(condition);
    
    return results;
  }
  
  // ---------------------------------------------------------------------------
  
  public Collection getChildArithmeticNodes()
  {
    IArithmeticNode leftExpr = getLeftExpression();
    IArithmeticNode rightExpr = getRightExpression();
    if (leftExpr == null || rightExpr == null) {
      return null;
    }
    
    Vector results = new Vector();
    // The two direct children come first, followed by the left's descendants and then the right's.
    results.add(leftExpr);
    results.add(rightExpr);
    
    Collection leftNodes = leftExpr.getChildArithmeticNodes();
    Collection rightNodes = rightExpr.getChildArithmeticNodes();
    if (leftNodes != null)
      results.addAll(leftNodes);
    if (rightNodes != null)
      results.addAll(rightNodes);
    
    return results;
  }
  
  // ---------------------------------------------------------------------------
  
  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    boolean changed = false;

    // Both sides are always visited, so a rename on the left does not stop the right from being
    // renamed.
    if (getLeftExpression().elementsRenamed(renamedElements, helper)) {
      changed = true;
    }
    
    if (getRightExpression().elementsRenamed(renamedElements, helper)) {
      changed = true;
    }
    
    return changed;
  }
  
  // ---------------------------------------------------------------------------
  
  private void createLIKEString(String leftSQL, String rightSQL, StringBuffer buffer)
  {
    buffer.append(leftSQL);
    
    // NOT goes between the left SQL and LIKE, e.g. name NOT LIKE '%abc%'.
    if (m_negated) {
      buffer.append(" NOT");
    }
    buffer.append(" LIKE ");
      
    // startAp and endAp find the outer apostrophes; the text between them is the pattern body, and
    // the parts up to and from them are written back around it. With no apostrophe both are -1 and
    // the whole rightSQL is used unquoted.
    int startAp = rightSQL.indexOf("'");
    int endAp = rightSQL.lastIndexOf("'");
    
    String strippedExpr = ((startAp >= 0) && (endAp >= 0)) ? rightSQL.substring(startAp + 1, endAp) : rightSQL;

    // CONTAINS 'abc' becomes LIKE '%abc%'; if the body already has a '*', only the stars are
    // turned into '%', so 'a*c' becomes LIKE 'a%c' without added wildcards.
    if (m_name.equalsIgnoreCase("CONTAINS")) {
      if (startAp >= 0) {
        buffer.append(rightSQL.substring(0, startAp + 1));
      }
      // '*' wildcards are turned into SQL '%' wildcards
      if (strippedExpr.indexOf("*") != -1) {
        buffer.append(strippedExpr.replace('*', '%'));
      } else {
        buffer.append("%");
        buffer.append(strippedExpr);
        buffer.append("%");
      }
      if (endAp >= 0) {
        buffer.append(rightSQL.substring(endAp));
      }
    } else if (m_name.equalsIgnoreCase("STARTSWITH")) {
      // STARTSWITH 'abc' becomes LIKE 'abc%'.
      if (startAp >= 0) {
        buffer.append(rightSQL.substring(0, startAp + 1));
      }
      buffer.append(strippedExpr);
      buffer.append("%");
      if (endAp >= 0) {
        buffer.append(rightSQL.substring(endAp));
      }
    } else if (m_name.equalsIgnoreCase("ENDSWITH")) {
      // ENDSWITH 'abc' becomes LIKE '%abc'.
      if (startAp >= 0) {
        buffer.append(rightSQL.substring(0, startAp + 1));
      }
      buffer.append("%");
      buffer.append(strippedExpr);
      if (endAp >= 0) {
        buffer.append(rightSQL.substring(endAp));
      }
    } else {
      // An unknown operator appends the right SQL unchanged after LIKE.
      buffer.append(rightSQL);
    }  
  }
  
  // ---------------------------------------------------------------------------
  
  private void createIndexOfString(IArithmeticNode leftExpr, IArithmeticNode rightExpr, ISQLBuilderHelper helper, StringBuffer buffer) throws Exception
  {
      ASTSystemFunction funcNode = new ASTSystemFunction(0);
      // INDEX_OF takes the searched-for value as child 0 and the searched text as child 1, so the
      // right side comes first; the checks below treat position 1 as the start.
      funcNode.m_functionName = "INDEX_OF";
      funcNode.jjtAddChild((Node)rightExpr, 0);
      funcNode.jjtAddChild((Node)leftExpr, 1);
      
      String indexOfExpr = helper.resolveFunction(funcNode);
      
      // If the helper cannot resolve the function, nothing is appended and toSQL ends with an
      // empty predicate.
      if (indexOfExpr == null || indexOfExpr.length() == 0) {
          return;
      }
      
      if (m_name.equalsIgnoreCase("CONTAINS")) {
          buffer.append(indexOfExpr);
          // CONTAINS tests for a position above 0, or <=0 when negated.
          buffer.append(m_negated ? "<=0" : ">0");
      } else if (m_name.equalsIgnoreCase("STARTSWITH")) {
          buffer.append(indexOfExpr);
          buffer.append(m_negated ? "<>1" : "=1");
      } else if (m_name.equalsIgnoreCase("ENDSWITH")) {
          // ENDSWITH builds INDEX_OF(right, CHARS_FROM_RIGHT(left, LENGTH(right))) by replacing
          // child 1 of funcNode with the suffix node.
          ASTSystemFunction lengthNode = new ASTSystemFunction(0);
          lengthNode.m_functionName = "LENGTH";
          lengthNode.jjtAddChild((Node)rightExpr, 0);
          
          ASTSystemFunction suffixNode = new ASTSystemFunction(0);
          suffixNode.m_functionName = "CHARS_FROM_RIGHT";
          suffixNode.jjtAddChild((Node)leftExpr, 0);
          suffixNode.jjtAddChild(lengthNode, 1);
          
          // The suffix match looks for the right side at position 1 of the last len(right)
          // characters of the left. The first position in the whole left would miss a suffix that
          // also occurs earlier: "abab" ends with "ab", which is first found at 1, not 3.
          funcNode.jjtAddChild(suffixNode, 1);
          String suffixIndexOfExpr = helper.resolveFunction(funcNode);
          
          if (suffixIndexOfExpr == null || suffixIndexOfExpr.length() == 0) {
              return;
          }
          
          buffer.append("(");
          buffer.append(suffixIndexOfExpr);
          // The result is bracketed, e.g. (expr=1), or (expr<>1) when negated.
          buffer.append(m_negated ? "<>1)" : "=1)");
      }
  }
}

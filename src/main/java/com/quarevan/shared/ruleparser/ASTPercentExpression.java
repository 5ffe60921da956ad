/*
 * Represents a percentage in a rule or table-cell expression, either as a literal amount held in
 * m_percAmount or as a child arithmetic expression wrapped in a percent sign. When m_percAmount is
 * set it takes priority in evaluation and in every text rendering except toString. The value is
 * always the operand divided by 100, so calculate, toJavaScriptString and toSQL all apply that
 * division. Methods that walk the tree (fact patterns, attribute identifiers, child nodes,
 * predicates, renames) pass through to the single child expression.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class ASTPercentExpression extends SimpleNode implements IArithmeticNode
{
	  /**
	   * Text of a literal percent amount, such as "15" from "15%"; null when the percentage is
	   * given by a child expression instead.
	   */
	  public String m_percAmount;

	  public ASTPercentExpression(int id) {
	    super(id);
	  }

	  public ASTPercentExpression(RuleParser p, int id) {
	    super(p, id);
	  }

	  public ASTPercentExpression(TableCellParser p, int id)
	  {
	      super(p, id);
	  }

      public Node deepCopy()
      {
          ASTPercentExpression copyNode = new ASTPercentExpression(parser, id);
          // The amount is a field outside the generic node members, so it must be copied here or
          // the copy would fall back to its child expression.
          copyMembers(copyNode);
          copyNode.m_percAmount = m_percAmount;
          return(copyNode);
      }

      public IArithmeticNode getExpression()
	  {
		  // Only the first child is considered, and null is returned when there is no child or it
		  // is not arithmetic, so callers must handle null.
		  int numChildren = jjtGetNumChildren();
		  if (numChildren > 0)
		  {
		      Node node = jjtGetChild(0);
			  if (node instanceof IArithmeticNode)
				  return((IArithmeticNode)node);
		  }
		  return(null);
	  }
	  
	  // --== IArithmeticNode implementation ==--
	  
	  public boolean equals(Object o)
	  {
		  if (!(o instanceof ASTPercentExpression))
			  return false;
		  
		  ASTPercentExpression that = (ASTPercentExpression)o;
		  
		  // Null-safe comparison of the literal amounts: both null, or both equal strings.
		  if (m_percAmount == null && that.m_percAmount != null ||
			  m_percAmount != null && !m_percAmount.equals(that.m_percAmount))
			  return false;
		  
		  IArithmeticNode thisExpr = getExpression();
		  IArithmeticNode thatExpr = that.getExpression();
		  
		  // Then the child expressions are compared in the same null-safe way, so two nodes are
		  // equal only when amount and operand both match.
		  if (thisExpr == null && thatExpr != null ||
			  thisExpr != null && !thisExpr.equals(thatExpr))
			  return false;
		  
		  return true;
	  }
	  
	  public void validate(IDomainVersion domainVersion) throws IntegrityException
	  {
		  // Only literal and attribute operands are checked; any other kind of child expression
		  // passes without error.
		  IArithmeticNode expr = getExpression();
		  if (expr instanceof ASTLiteral)
		  {
		      int kind = ((ASTLiteral)expr).kind;
		      // A literal operand must be one of the two token kinds accepted here; any other
		      // literal kind is rejected.
		      if (kind != 225 &&
		    	  kind != 224)
		    	  throw new IntegrityException("Invalid type of literal in expression "+toFullForm());
		  }
		  else if (expr instanceof ASTAttributeIdentifier)
		  {
			  // The attribute must already be resolved by semantic analysis, so this validation
			  // has to run after that step.
			  EntityAttribute attr = ((ASTAttributeIdentifier)expr).getEntityAttribute();
			  if (attr == null)
				  throw new IntegrityException("Internal error. Semantic analysis of the attribute has not been performed in expression "+toFullForm());
			  
			  String type = BaseTypeConverter.getName(attr);
			  // Only attributes whose base type name is "Number" or "Shortcut" may be taken as a
			  // percentage.
			  if (!type.equals("Number") && !type.equals("Shortcut"))
				  throw new IntegrityException("Invalid type of attribute in expression "+toFullForm());
		  }
	  }

	  public Object calculate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException
	  {
		  try
		  {
			  Object value = null;
			  
			  if (m_percAmount != null)
			  {
				  // A literal amount is parsed directly, e.g. "15" gives 15 / 100.0 = 0.15; a
				  // non-numeric amount raises NumberFormatException, turned into ParseException
				  // below.
				  value = new Double(Double.parseDouble(m_percAmount)/100.0);
			  }
			  else
			  {
				  IArithmeticNode arNode = getExpression();
				  if (arNode == null)
					  throw new ParseException("Invalid percent expression "+toFullForm());
				  
				  // The operand is evaluated with a null log buffer so that only the final percent
				  // value is logged, then divided by 100 through TypeUtils.
				  value = arNode.calculate(tuple, null, helper);
				  value = TypeUtils.divide(value, new Double(100.0));
			  }
			  
			  if (logBuffer != null)
			      logBuffer.append(Utils.logValue(value, null));
			  
			  return(value);
		  }
		  catch (NumberFormatException e)
		  {
			  // number conversion exception
			  throw new ParseException("Invalid percent number in percent expression "+toFullForm());
		  }
	  }
      
	  public Class getTypeClass(INodeHelper helper)
      {
          return Double.class;
      }

      public String toTableForm()
	  {
		  // A literal renders as "15%", while an expression is parenthesised, e.g. "(a+b)%"; null
		  // propagates when the operand cannot be rendered.
		  if (m_percAmount != null)
			  return m_percAmount+"%";

          IArithmeticNode arNode = getExpression();
		  if (arNode == null)
			  return null;
		  
		  String tf = arNode.toTableForm();
		  return tf == null ? null : "("+tf+")"+"%";
	  }
	  
      public String toJavaScriptString()
	  {
		  // JavaScript has no percent operator, so the division is written out, e.g. "15/100" or
		  // "(expr)/100".
		  if (m_percAmount != null)
			  return m_percAmount+"/"+100;

          IArithmeticNode arNode = getExpression();
		  String nodeStr = ((SimpleNode)arNode).toJavaScriptString();
		  if (nodeStr == null)
			  return null;
		  
		  return "("+nodeStr+")"+"/"+100;
	  }

      /**
       * Converts this expression to SQL string
       * @param sqlHelper SQL Builder helper
       * @throws Exception
       */
      public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
      {
		  if (m_percAmount != null)
			  return m_percAmount+"/100";

          IArithmeticNode arNode = getExpression();
		  String nodeStr = arNode.toSQL(sqlHelper);

		  if (nodeStr == null)
			  return null;
		  
		  // An empty SQL fragment from the operand stays empty rather than becoming "()/100".
		  if (nodeStr.length() == 0)
			  return "";
		  
		  return "("+nodeStr+")/100";
      }

      /**
       * Converts this expression to LDAP string
       * @param helper ILDAPBuilderHelper
       * @return String
       * @throws Exception
       */
      public String toLDAP(ILDAPBuilderHelper helper) throws Exception
      {
          // Percent expressions cannot be expressed as LDAP filters, so this always throws.
          throw new UnsupportedSQLElementException(toFullForm());
      }

      public HashSet getRequiredFactPatterns(INodeHelper helper)
	  {
          IArithmeticNode arNode = getExpression();
          // Fact patterns come only from the operand; a literal percentage needs none and yields
          // null.
          return(arNode != null ? arNode.getRequiredFactPatterns(helper)
                                : null);
	  }

	  public Collection getAttributeIdentifiers()
	  {
		  IArithmeticNode arNode = getExpression();
		  return(arNode != null ? arNode.getAttributeIdentifiers() : null);
	  }

      /**
       * Primary intended to be used for operators and functions to convert
       * all their operands to their fully qualified
       * declarations with attribute paths (a.b.c.name)
       * @return String
       */
      public String toFullForm()
      {
		  if (m_percAmount != null)
			  return m_percAmount+"%";

          IArithmeticNode arNode = getExpression();
		  if (arNode == null)
			  return null;
		  
		  String ff = arNode.toFullForm();
		  return ff == null ? null : "("+ff+")"+"%";
      }
      
      // --== IArithmeticNode implementation ==--
      /** 
       * Returns SimpleNodes representing child Arithmetic nodes
       */
      public Collection getChildArithmeticNodes()
      {
          IArithmeticNode arNode = getExpression();
          if (arNode == null)
              return null;
          
          // The result lists the direct child first, followed by all of its own descendants,
          // giving a flat list of the subtree.
          Vector results = new Vector();
          results.add(arNode);
          Collection c = arNode.getChildArithmeticNodes();
          if (c != null)
              results.addAll(c);
          
          return(results);
      }
      
      /** 
       * Returns SimpleNodes representing child predicate nodes
       */
      public Collection getChildPredicates()
      {
          IArithmeticNode arNode = getExpression();
          return(arNode == null ? null : arNode.getChildPredicates());
      }
      
      public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
      {
    	  IArithmeticNode expr = getExpression();
    	  
    	  // Only the operand can refer to renamed elements; a literal amount never changes.
    	  return expr == null ? false : expr.elementsRenamed(renamedElements, helper);
      }

	  public String toString()
	  {
          IArithmeticNode arNode = getExpression();
		  // Unlike the other renderings, this prefers the child expression and shows the amount
		  // only when there is no child.
		  return "PercentExpression "+(arNode==null ? m_percAmount : arNode.toString());
	  }
}

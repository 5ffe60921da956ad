/*
 * Reads decision-table cells with TableCellParser and the RuleUtils helpers, where a condition or
 * action cell holds only the right-hand part and takes its subject from a column attribute. Beside
 * fixed cell cases, predicates and actions turned into a TableForm, which is a cell plus an
 * optional column, must read back into the same full form.
 */
package com.quarevan.shared.ruleparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quarevan.shared.domain.operation.RuleUtils;

import java.io.StringReader;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class TableCellParserTest
{
  /**
   * The column that every cell here is read under, so Order.Status becomes the subject of each
   * result.
   */
  private static final ASTAttributeIdentifier COLUMN = new ASTAttributeIdentifier(0, "Order.Status");

  /**
   * A cell that fails to validate gives null rather than an exception, which badCellsFail relies
   * on.
   */
  private static String condition(String cell)
  {
    IPredicateNode predicate = RuleUtils.validateTableCellConditionExpression(cell, COLUMN);
    return predicate == null ? null : predicate.toFullForm();
  }

  private static String action(String cell) throws ParseException
  {
    return action(cell, COLUMN);
  }

  /**
   * Parses an action cell and binds the root's first child, the cell's action, to the column
   * before printing it.
   */
  private static String action(String cell, ASTAttributeIdentifier column) throws ParseException
  {
    TableCellParser parser = new TableCellParser(new StringReader(cell));
    parser.ActionCellStatement();
    Node unary = new ParserFacade(parser).getRootNode().jjtGetChild(0);
    return ((IModifyActionNode)unary).asActionNode(column).toFullForm();
  }

  @Test
  void conditionCellsCombineWithTheirColumn()
  {
    // A bare operator cell puts the column on the left; an unquoted word after = becomes a quoted
    // string, IN gains a space after each comma, and AND applies each comparison to the column.
    assertEquals("Order.Status>5", condition(">5"));
    assertEquals("Order.Status='Gold'", condition("= Gold"));
    assertEquals("Order.Status BETWEEN 1 AND 10", condition("BETWEEN 1 AND 10"));
    assertEquals("Order.Status IN 'A', 'B'", condition("IN 'A','B'"));
    assertEquals("Order.Status IS DEFINED", condition("IS DEFINED"));
    assertEquals("Order.Status>5 AND Order.Status<10", condition(">5 AND <10"));
  }

  /** The cells that the rule nodes write in toTableForm read back into the same condition. */
  @Test
  void tableFormsReadBack() throws Exception
  {
    // Each row is a predicate and the condition expected back from its cell: 5<Order.Status comes
    // back turned round as Order.Status>5, NOT before <= comes back as >, and negated BETWEEN and
    // IN keep their NOT.
    String[][] conditions = {
      {"Order.Status='Open'", "Order.Status='Open'"}, {"5<Order.Status", "Order.Status>5"},
      {"NOT Order.Status<='2005-10-15'", "Order.Status>'2005-10-15'"},
      {"Order.Status BETWEEN 1 AND 10", "Order.Status BETWEEN 1 AND 10"},
      {"NOT Order.Status BETWEEN 1 AND a.b", "NOT(Order.Status BETWEEN 1 AND a.b)"},
      {"Order.Status IN 'A', 'B'", "Order.Status IN 'A', 'B'"}, {"NOT Order.Status IN 'A', 'B'", "NOT(Order.Status IN 'A', 'B')"},
      {"Order.Status WAS CHANGED TO 5", "Order.Status WAS CHANGED TO 5"}, {"Order.Status IS UNDEFINED", "Order.Status IS UNDEFINED"},
      {"Order.Status CONTAINS 'y'", "Order.Status CONTAINS 'y'"}};
    for (String[] condition : conditions)
    {
      // A leading NOT is cut off, with substring(4) dropping NOT and its space, and is then
      // applied with negate on the parsed predicate.
      boolean negated = condition[0].startsWith("NOT ");
      IPredicateNode predicate = RuleUtils.validatePredicateExpression(negated ? condition[0].substring(4) : condition[0], null);
      if (negated)
        predicate.negate();
      TableForm form = predicate.toTableForm();
      assertEquals(condition[1], RuleUtils.validateTableCellConditionExpression(form.getCell(), form.getColumn()).toFullForm());
    }
  }

  /** Each condition and action of a parsed rule reads back from its cell: under its column, or whole. */
  @Test
  void parsedRuleNodesReadBackFromTheirCells() throws Exception
  {
    ASTIfStatement rule = RuleParserTest.parse("If Order.Qty WAS CHANGED AND CURRENT_DATE > Order.OrderDate AND "
      + "Order.Customer.Name STARTSWITH 'A' AND Order IS NEW AND EXISTS Item WHERE (Item.Qty > 1) Then Order.Total=Order.Total-(Order.Qty+2) "
      + "INCREASE Order.Qty BY 10% REDUCE Order.Total BY 3 SEND Welcome TO Order.Customer").getIfStatement();
    // The AND chain nests to the left, so each ASTLOPNode's right child is one condition and its
    // left child holds the rest; for A AND B AND C the loop collects C, then B, then the final
    // node A.
    Vector conditions = new Vector();
    Node node = (Node)rule.getCondition();
    for (; node instanceof ASTLOPNode; node = node.jjtGetChild(0))
      conditions.add(node.jjtGetChild(1));
    conditions.add(node);
    for (Object condition : conditions)
    {
      TableForm form = ((IPredicateNode)condition).toTableForm();
      // A null column means the cell holds the whole condition; otherwise the cell is read under
      // its column.
      IPredicateNode back = form.getColumn() == null ? RuleUtils.validatePredicateExpression(form.getCell(), null)
        : RuleUtils.validateTableCellConditionExpression(form.getCell(), form.getColumn());
      assertEquals(((IPredicateNode)condition).toFullForm(), back.toFullForm());
    }
    for (Object action : rule.getActions())
    {
      TableForm form = ((IActionNode)action).toTableForm();
      // Likewise, an action without a column is parsed as a full rule, and one with a column is
      // read as an action cell.
      String back = form.getColumn() == null ? RuleParserTest.parse(form.getCell()).toFullForm()
        : action(form.getCell(), (ASTAttributeIdentifier)form.getColumn());
      assertEquals(((IActionNode)action).toFullForm(), back);
    }
  }

  @Test
  void cellLiteralsKeepTheirType()
  {
    // A lone literal cell becomes an equality with the column, and the literal's value has lost
    // its quotes.
    ASTOPNode equal = (ASTOPNode)RuleUtils.validateTableCellConditionExpression("'Open'", COLUMN);
    assertEquals("Open", ((ASTLiteral)equal.getOperands()[1]).getValue());
  }

  @Test
  void actionCellsBecomeModifyActions() throws Exception
  {
    // A signed percentage becomes INCREASE or REDUCE by that percentage, but a signed plain number
    // such as -5 is assigned as it stands.
    assertEquals("INCREASE Order.Status BY 10%", action("+10%"));
    assertEquals("REDUCE Order.Status BY 10%", action("-10%"));
    assertEquals("INCREASE Order.Status BY 3", action("INCREASE BY 3"));
    assertEquals("Order.Status='x'", action("= 'x'"));
    assertEquals("Order.Status=-5", action("-5"));
  }

  @Test
  void badCellsFail()
  {
    // Through validateTableCellConditionExpression bad cells give null; called directly, the
    // parser throws ParseException for an incomplete IS and TokenMgrError for an unknown
    // character.
    assertNull(condition("> AND"));
    assertNull(condition("# 5"));
    assertThrows(ParseException.class, () -> new TableCellParser(new StringReader("IS")).ConditionCellStatement());
    assertThrows(TokenMgrError.class, () -> new TableCellParser(new StringReader("= 5 ;")).ConditionCellStatement());
  }
}

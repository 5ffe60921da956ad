/*
 * Parses rule text with RuleParser and checks the trees it builds. A table of rules of each kind
 * must print as a given full form, and that full form must parse back into itself. Literals must
 * carry the expected token kinds and values, deep copies must keep their parent links inside the
 * copy, and malformed text must fail with ParseException or TokenMgrError. The parse helper is
 * also used by TableCellParserTest.
 */
package com.quarevan.shared.ruleparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.utils.UndefinedValue;

import java.io.StringReader;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class RuleParserTest
{
  /**
   * Runs the top-level RuleStatement production over one string, then returns the root that the
   * facade reads from the parser, so the parse call has to come first; syntax errors escape as
   * ParseException or TokenMgrError, as badInputFails expects.
   */
  static ASTRuleStatement parse(String text) throws ParseException
  {
    RuleParser parser = new RuleParser(new StringReader(text));
    parser.RuleStatement();
    return (ASTRuleStatement)new ParserFacade(parser).getRootNode();
  }

  /** Each text, its full form, and that the full form parses back into the same full form. */
  @Test
  void rulesOfEachKindReadBackTheirFullForm() throws Exception
  {
    // Each row is an input and its expected full form: keywords print as If and Then, each action
    // starts on a new line after \r\n, spaces around operators are dropped, a rule written without
    // If gains one, WAS CHANGED BY ANY USER prints as WAS CHANGED followed by two spaces, and the
    // PRINT TEXT fields come out sorted by name.
    String[][] rules = {
      {"If Order.Status IS UNDEFINED Then Order.Status='Open'", "If Order.Status IS UNDEFINED Then \r\nOrder.Status='Open'"},
      {"if NOT (Order.Status IN 'A', 'B',UNDEFINED) then REPORT ERROR 'Acceptable value(s) for attribute Status are: A, B'",
       "If NOT(Order.Status IN 'A', 'B', UNDEFINED) Then \r\nREPORT ERROR 'Acceptable value(s) for attribute Status are: A, B'"},
      {"if Order.Total WAS CHANGED BY ANY USER then Order.Total=OLD_VALUE(Order.Total)",
       "If Order.Total WAS CHANGED  Then \r\nOrder.Total=OLD_VALUE(Order.Total)"},
      {"if Order.Qty IS DEFINED AND NOT(Order.Qty BETWEEN 1.0 AND 10.0) then REPORT ERROR 'Qty is out of allowed range'",
       "If Order.Qty IS DEFINED AND NOT(Order.Qty BETWEEN 1.0 AND 10.0) Then \r\nREPORT ERROR 'Qty is out of allowed range'"},
      {"If EXISTS SystemUser WHERE (SystemUser.LoginName=ThisRegularUser.LoginName AND SystemUser.ID<>ThisRegularUser.ID) Then REPORT ERROR 'User with this login name already exists'",
       "If EXISTS SystemUser WHERE (SystemUser.LoginName=ThisRegularUser.LoginName AND SystemUser.ID<>ThisRegularUser.ID) Then \r\nREPORT ERROR 'User with this login name already exists'"},
      {"a.t=Order.Total * 2", "a.t=Order.Total*2"},
      {"FIND BAS_UDPE WHERE BAS_UDPE.ID=42", "FIND BAS_UDPE WHERE BAS_UDPE.ID=42"},
      {"FIND ALL Trade TAKE BEST 10", "FIND ALL Trade TAKE BEST 10 "},
      {"FIND ALL Trade LIMIT 10,5", "FIND ALL Trade LIMIT 10,5"},
      {"IF a.x > 1 THEN SHOW a.y,'0.00'", "If a.x>1 Then \r\nSHOW a.y,'0.00'"},
      {"x.y > 2 Then PRINT TEXT WITH X=10,Y=20,TEXT='Hi',FORE_COLOR=-16777216",
       "If x.y>2 Then \r\nPRINT TEXT WITH FORE_COLOR=-16777216,TEXT='Hi',X=10,Y=20"},
      {"If Order.Total > 100 AND Order.Customer.Name CONTAINS 'Ltd' Then Order.Discount=Order.Total*5%",
       "If Order.Total>100 AND Order.Customer.Name CONTAINS 'Ltd' Then \r\nOrder.Discount=Order.Total*5%"},
      {"If COUNT Item WHERE (Item.Qty > 0) > 2 Then INCREASE Order.Count BY 1",
       "If COUNT Item WHERE (Item.Qty>0)>2 Then \r\nINCREASE Order.Count BY 1"},
      // AND and OR bind alike from the left, as the weekly schedule rule needs
      {"if CURRENT_DAY_OF_WEEK='Monday' OR CURRENT_DAY_OF_WEEK='Friday' AND CURRENT_TIME='10:30' then REQUEST SERVICE Run OF Plan.Owner",
       "If (CURRENT_DAY_OF_WEEK='Monday' OR CURRENT_DAY_OF_WEEK='Friday') AND CURRENT_TIME='10:30' Then \r\nREQUEST SERVICE Run OF Plan.Owner"},
      {"IF a.x > 1 THEN a.y=1 a.z=-(a.w+1) ELSE IF Order IS NEW THEN CREATE Item FOR EACH DAY BETWEEN a.f AND a.t WITH Item.d=DAY ELSE DELETE Order.Items",
       "If a.x>1 Then \r\na.y=1\r\na.z=-(a.w+1)\r\nElse If Order IS NEW  Then \r\nCREATE Item FOR EACH DAY BETWEEN a.f AND a.t WITH Item.d=DAY\r\nElse \r\nDELETE Order.Items"},
      {"FIND Order WHERE Order.Total > 100 ORDER BY Order.Total DESC, Order.Qty TAKE BEST 5",
       "FIND Order WHERE Order.Total>100 ORDER BY Order.Total DESC,Order.Qty TAKE BEST 5 "},
      {"IF Order IS NEW THEN CREATE Item WITH Item.Qty=1, Item.Price=Order.Total/2 SEND Welcome TO Order.Customer VIA Email "
       + "USING Order.Account DISPLAY MESSAGE ASYNCH CLOSABLE TOP 'Saved' MTITLE 'Hi'",
       "If Order IS NEW  Then \r\nCREATE Item WITH Item.Qty=1,Item.Price=Order.Total/2\r\nSEND Welcome TO Order.Customer VIA Email "
       + "USING Order.Account\r\nDISPLAY MESSAGE ASYNCH ClOSABLE TOP 'Saved' MTITLE 'Hi'"},
      {"If Order.Status IN 'A', 'B' AND Order.Qty BETWEEN 1 AND 10 OR NOT Order.Customer.Name CONTAINS 'x' Then REPORT ERROR 'x'",
       "If (Order.Status IN 'A', 'B' AND Order.Qty BETWEEN 1 AND 10) OR NOT(Order.Customer.Name CONTAINS 'x') Then \r\nREPORT ERROR 'x'"},
      {"If Order.Status IS DEFINED AND Order.Total WAS CHANGED TO 5 AND EXISTS Item WHERE (Item.Price > Order.Total) Then DELETE Order.Customer",
       "If Order.Status IS DEFINED AND Order.Total WAS CHANGED TO 5 AND EXISTS Item WHERE (Item.Price>Order.Total) Then \r\nDELETE Order.Customer"},
      // the brackets of a sum or difference on the right of - or + stay: a-(b+c) is not a-b+c
      {"Order.Total=(Order.Qty+2)*3-(Order.Total/4+SUM Item.Price WHERE (Item.Qty > 0))+(AVG Item.Price-(Order.Qty+2)%)",
       "Order.Total=(Order.Qty+2)*3-(Order.Total/4+SUM Item.Price WHERE (Item.Qty>0))+(AVG Item.Price-(Order.Qty+2)%)"},
      {"Order.X=F(01/02/2005 10:30, 00w01d08:30, FALSE, ?'Some rate', CURRENT_DATE, {Today}, -5, COUNT Item, ROUND(Order.Total, 2))",
       "Order.X=F(01/02/2005 10:30,00w01d08:30,FALSE,?'Some rate',CURRENT_DATE,{Today},-5,COUNT Item,ROUND(Order.Total,2))"},
      // a file loop over an attribute stays a file loop
      {"CREATE Item FOR EACH FILE IN Order.Folder WITH Item.Name=FILE", "CREATE Item FOR EACH FILE IN Order.Folder WITH Item.Name=FILE"},
      {"x.y > 2 Then PRINT TEXT WITH", "If x.y>2 Then \r\nPRINT TEXT WITH "},
    };
    for (String[] rule : rules)
    {
      // The input rule is the failure message, so a failing row names itself; the second assertion
      // requires the full form to be a fixed point of parsing and printing.
      String fullForm = parse(rule[0]).toFullForm();
      assertEquals(rule[1], fullForm, rule[0]);
      assertEquals(fullForm, parse(fullForm).toFullForm(), rule[0]);
    }
  }

  @Test
  void literalsGetTheKindsTheNodesTest() throws Exception
  {
    // Takes the first action of a rule that is a single assignment of a function call with ten
    // literal arguments, one for each written form.
    ASTModifyActionStatement action = (ASTModifyActionStatement)parse("a.b=F(01/02/2005, 01/02/2005 10:30, 10:30, "
      + "00w01d08:30, 2, 1.5, 'x', TRUE, UNDEFINED, ?Rate)").getActions().iterator().next();
    // The arguments are copied into a Vector so they can be read by index in written order.
    Vector args = new Vector(((ASTSystemFunction)action.getExpression()).getParameters());
    // Expected token kinds, one per argument in order; the date-time and the bare time share one
    // kind.
    int[] kinds = {228, 229, 229, 230, 224, 225, 226, 227, 223, 231};
    for (int i = 0; i < kinds.length; i++)
      assertEquals(kinds[i], ((ASTLiteral)args.get(i)).kind, ((ASTLiteral)args.get(i)).getChars());
    // The seventh argument 'x' is a string literal whose value has lost its quotes, UNDEFINED
    // yields an UndefinedValue, and ?Rate keeps its prompt name without the question mark.
    assertTrue(args.get(6) instanceof ASTStringLiteral);
    assertEquals("x", ((ASTLiteral)args.get(6)).getValue());
    assertTrue(((ASTLiteral)args.get(8)).getValue() instanceof UndefinedValue);
    assertEquals("Rate", ((ASTLiteral)args.get(9)).getPromptName());
  }

  /** Rete predicates are copies: walks up from a copied attribute must reach the copied aggregate. */
  @Test
  void deepCopyKeepsTheTreeLinked() throws Exception
  {
    // The condition is a > comparison whose left child is the COUNT aggregate and whose right
    // child is 2.
    ASTOPNode condition = (ASTOPNode)parse("If COUNT Item WHERE (Item.Qty > 0) > 2 Then a.b=1").getIfStatement().getCondition();
    ASTOPNode copy = (ASTOPNode)condition.deepCopy();
    assertEquals(condition.toFullForm(), copy.toFullForm());
    assertEquals(">", copy.getOperator());
    // The qty node sits below the aggregate's second child, the WHERE part, so its grandparent
    // must be the copied aggregate itself, which must in turn be a different object from the
    // original's aggregate.
    SimpleNode count = (SimpleNode)copy.jjtGetChild(0);
    SimpleNode qty = (SimpleNode)count.jjtGetChild(1).jjtGetChild(0);
    assertSame(count, ((SimpleNode)qty.getParent()).getParent());
    assertFalse(count == condition.jjtGetChild(0));
    ASTAggregatePredicate exists = (ASTAggregatePredicate)parse("If EXISTS Item WHERE (Item.Qty > 0) Then a.b=1").getIfStatement().getCondition();
    // The identifier is requested on the original before copying, and the copy's identifier must
    // still report the copy, not the original, as its parent.
    exists.getAttributeIdentifier();
    ASTAggregatePredicate existsCopy = (ASTAggregatePredicate)exists.deepCopy();
    assertSame(existsCopy, existsCopy.getAttributeIdentifier().getParent());
  }

  @Test
  void badInputFails()
  {
    // A comparison with no right operand and a Then with no action both fail in the parser, while
    // a # character is not a token at all, so the token manager rejects it with TokenMgrError.
    assertThrows(ParseException.class, () -> parse("If a.x > Then a.y=1"));
    assertThrows(ParseException.class, () -> parse("If a.x > 1 Then"));
    assertThrows(TokenMgrError.class, () -> parse("a.b=5 # 2"));
    // Through RuleUtils an unknown character still surfaces as a ParseException, and that
    // exception carries a message.
    ParseException e = assertThrows(ParseException.class, () -> RuleUtils.validatePredicateExpression("a.x = $", null));
    assertNotNull(e.getMessage());
  }
}

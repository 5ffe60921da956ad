/*
 * Exercises the rule-language helpers on the shared test model. It covers parsing and validating
 * rule text, and building the standard generated rules and reading their values back with and
 * without a domain version. It also covers rewriting rules after renames, round-tripping query and
 * schedule rules, and splitting screen conditions, tags, shows and print actions into their parts.
 * Tests that need a version start from a fresh TestModel.create(), so registrations such as the
 * rule collection or the added process stay within one test.
 */
package com.quarevan.shared.domain.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.misc.SchedulingAnalyser;
import com.quarevan.shared.domain.configuration.misc.SchedulingInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTShowActionStatement;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.ParseException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;

/** The rule-language jobs, each run on the shared model as a caller runs it. */
class RuleUtilsJobsTest
{
  /** Missing entities, attributes and processes are named; good text passes; bad text is a ParseException. */
  @Test
  void validationNamesWhatIsMissing() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    Vector problems = new Vector();
    // Ordr, Totl and Ghost name nothing in the model; each becomes an IntegrityProblem in the
    // supplied vector rather than an exception, and the assertion fixes their order: Totl and
    // Ghost from the action before Ordr from the condition.
    RuleUtils.buildRule("If Ordr.Qty > 5 Then Order.Totl=1 Ghost", "r", dv, problems);
    Vector missing = new Vector();
    for (Object problem : problems)
      missing.add(((IntegrityProblem)problem).getMissingElement().getName());
    assertEquals(Arrays.asList("Totl", "Ghost", "Ordr"), missing);
    // Cleared so the second build is judged on its own problems.
    problems.clear();
    // The path through the Customer reference resolves, so a valid rule adds no problem.
    RuleUtils.buildRule("If Order.Customer.Name = 'x' Then Order.Total=Order.Qty*2", "r", dv, problems);
    assertTrue(problems.isEmpty());

    // toFullForm writes the validated tree back without the spaces around comparison and
    // arithmetic operators, keeping AND and CONTAINS spaced.
    assertEquals("Order.Qty>5 AND Order.Customer.Name CONTAINS 'x'",
      RuleUtils.validatePredicateExpression("Order.Qty > 5 AND Order.Customer.Name CONTAINS 'x'", dv).toFullForm());
    assertEquals("Order.Total*2+Order.Qty", RuleUtils.validateArithmeticExpression("Order.Total * 2 + Order.Qty", dv).toFullForm());
    // A well-formed expression with an unknown attribute gives an IntegrityException quoting the
    // name, while incomplete or empty text fails earlier as a ParseException.
    IntegrityException e = assertThrows(IntegrityException.class, () -> RuleUtils.validatePredicateExpression("Order.Qtx > 5", dv));
    assertTrue(e.getMessage().contains("'Qtx'"), e.getMessage());
    assertThrows(ParseException.class, () -> RuleUtils.validatePredicateExpression("Order.Qty >", dv));
    assertThrows(ParseException.class, () -> RuleUtils.validateArithmeticExpression("Order.Total *", dv));
    assertThrows(ParseException.class, () -> RuleUtils.buildRule("", "r", dv, new Vector()));
  }

  /** Each generated rule is read back with its values, through the rete rules of the model; other shapes are not. */
  @Test
  void standardRulesAreRecognisedWithTheirValues() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    // The value keeps its quotes in the rule and loses them in displayForm: 'Open' shows as Open.
    RuleUtils.InitialValue initial = RuleUtils.getInitialValue(RuleUtils.buildInitialValueRule("Order", "Status", "'Open'"), "Order.Status", null, dv);
    assertEquals("Open", initial.m_ruleValue.displayForm);

    Rule choiceList = RuleUtils.buildChoiceListRule("Order", "Status", choices("'A'", "'B'"));
    RuleUtils.ChoiceListResult result = RuleUtils.getChoiceList(choiceList, "Order.Status", null, dv);
    assertEquals("'B'", result.m_choices.get(1).ruleForm);
    assertEquals("B", result.m_choices.get(1).displayForm);
    // A Rule made from the same text alone is not taken for a choice list, so the builder's Rule
    // carries more than its string.
    assertNull(RuleUtils.getChoiceList(new Rule(choiceList.getRuleString()), "Order.Status", null, dv));

    assertEquals("Order.Qty", RuleUtils.isAttrRequiredRule(RuleUtils.buildAttrRequiredRule("Order", "Qty", null), null, dv));
    RuleCollection rules = new RuleCollection();
    rules.add(RuleUtils.buildAutoCalculatedRule("Order", "Total"));
    // isCalculated looks in the rule collection registered on the version, so the auto-calculated
    // rule is stored under the Order key first; Qty, with no such rule, is not calculated.
    dv.setRuleCollection(new BusinessRuleKey(5, "Order"), rules);
    assertTrue(RuleUtils.isCalculated("Order", TestModel.attr("Total", SDOType.DOUBLE), dv));
    assertFalse(RuleUtils.isCalculated("Order", TestModel.attr("Qty", SDOType.INT32), dv));

    // two conditions make a joined rete network; a negative single bound is a negated literal
    for (Double[] bounds : new Double[][] {{1.0, 10.0}, {-5.0, null}, {null, 10.0}})
    {
      // Each pair goes out as a value-range rule and must come back unchanged, including the null
      // that leaves one end open.
      RuleUtils.ValueRange range = RuleUtils.getValueRange(
        RuleUtils.buildValueRangeRule("Order", "Qty", new RuleUtils.ValueRange(bounds[0], bounds[1])), "Order.Qty", dv);
      assertEquals(bounds[0], range.m_from);
      assertEquals(bounds[1], range.m_to);
    }

    // Hand-written rules of other shapes give null or false.
    assertNull(RuleUtils.getInitialValue(new Rule("If Order.Status IS UNDEFINED Then Order.Qty=1"), null, null, dv));
    assertNull(RuleUtils.isAttrRequiredRule(new Rule("If Order.Qty IS DEFINED Then REPORT ERROR 'x'"), null, dv));
    assertNull(RuleUtils.getValueRange(new Rule("If Order.Qty IS DEFINED Then REPORT ERROR 'x'"), null, dv));
    Rule notCalculated = new Rule("If Order.Total WAS CHANGED Then Order.Total=Order.Qty");
    notCalculated.setAutoGenerated(true);
    assertFalse(RuleUtils.isAutoCalculated(notCalculated, null, dv));
  }

  /** The choice values as the designer gives them: the rule form, and the text shown. */
  private static Vector choices(String... ruleForms)
  {
    Vector choices = new Vector();
    for (String value : ruleForms)
    {
      RuleUtils.RuleValue rv = new RuleUtils.RuleValue();
      rv.ruleForm = value;
      // displayForm drops the first and last characters, the quotes, so each value must be quoted
      // and at least two characters long.
      rv.displayForm = value.substring(1, value.length() - 1);
      choices.add(rv);
    }
    return choices;
  }

  /** Without a model at hand: the generated rules are read from their parsed text. */
  @Test
  void standardRulesAreRecognisedFromTheirTextAlone() throws Exception
  {
    Rule initial = RuleUtils.buildInitialValueRule("Order", "Status", "'Open'");
    // With no version the parsed text alone is read: the initial value comes back as its
    // expression, quotes kept.
    assertEquals("'Open'", RuleUtils.isInitialValueRule(initial).m_expression.toFullForm());
    Rule choiceList = RuleUtils.buildChoiceListRule("Order", "Status", choices("'A'", "'B'"));
    assertEquals(2, RuleUtils.getChoiceList(choiceList, "Order.Status", null, null).m_choices.size());
    // A negative lower bound and a large upper bound come back as given without a version.
    RuleUtils.ValueRange range = RuleUtils.getValueRange(
      RuleUtils.buildValueRangeRule("Order", "Qty", new RuleUtils.ValueRange(-5.0, 1.0E7)), "Order.Qty", null);
    assertEquals(-5.0, range.m_from);
    assertEquals(1.0E7, range.m_to);
  }

  /** With Order renamed PurchaseOrder and its Qty Quantity, rules naming them are rewritten, others left alone. */
  @Test
  void renameRewritesTheRulesThatNameTheElements() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    // Order is replaced by PurchaseOrder with Qty as Quantity, so the rewritten rules resolve
    // against the version the helper is given.
    dv.removeEntityDefinition("Order");
    dv.addEntityDefinition(TestModel.entity("PurchaseOrder", TestModel.attr("Status", SDOType.STRING),
      TestModel.attr("Quantity", SDOType.INT32), TestModel.attr("Total", SDOType.DOUBLE),
      TestModel.reference("Customer", "Customer", null, false), TestModel.reference("Items", "Item", null, true)));
    RenamedElements renamed = new RenamedElements();
    renamed.m_entities.add(new RenamedElements.RenamedElement("Order", "PurchaseOrder", null, null));
    // The attribute rename names its old and new owner, so Item.Qty in the rules below is left as
    // it is.
    renamed.m_entityAttrs.add(new RenamedElements.RenamedElement("Qty", "Quantity", "Order", "PurchaseOrder"));
    renamed.m_notifications.add(new RenamedElements.RenamedElement("Welcome", "Greeting", null, null));
    ModelControllerUtils.NodeChangeHelper helper = new ModelControllerUtils.NodeChangeHelper(dv, null, false);

    // Pairs of original text and expected result, where null means checkRuleAfterRename returned
    // no new rule. Rewritten text drops operator spaces and puts each action on a new line after
    // CRLF. Quoted text such as 'Qty' or 'Order Qty' is not renamed.
    String[][] rules = {
      {"If Order.Qty > 5 AND EXISTS Item WHERE (Item.Qty > 1) Then Order.Total=Order.Qty*2 CREATE Order WITH Order.Qty=1",
       "If PurchaseOrder.Quantity>5 AND EXISTS Item WHERE (Item.Qty>1) Then \r\nPurchaseOrder.Total=PurchaseOrder.Quantity*2\r\n"
       + "CREATE PurchaseOrder WITH PurchaseOrder.Quantity=1"},
      {"FIND Order WHERE Order.Customer.Name='Qty' ORDER BY Order.Qty",
       "FIND PurchaseOrder WHERE PurchaseOrder.Customer.Name='Qty' ORDER BY PurchaseOrder.Quantity"},
      {"If Item.Qty > 5 Then REPORT ERROR 'Order Qty'", null},
      // a tag written with HTML markers is renamed too, and keeps its markers
      {"If Item.Qty > 5 Then REPORT ERROR 'Qty &lt;&lt;Order.Qty&gt;&gt; too big'",
       "If Item.Qty>5 Then \r\nREPORT ERROR 'Qty &lt;&lt;PurchaseOrder.Quantity&gt;&gt; too big'"},
      {"If Item.Qty > 5 Then CREATE Welcome", "If Item.Qty>5 Then \r\nCREATE Greeting"}};
    for (String[] rule : rules)
    {
      Rule newRule = RuleUtils.checkRuleAfterRename(new Rule(rule[0]), renamed, helper);
      assertEquals(rule[1], newRule == null ? null : newRule.getRuleString());
    }
  }

  /** A FIND text read into a query writes back the same text, order, take best and limit included. */
  @Test
  void queriesReadBackAsRuleText() throws Exception
  {
    // The first text ends with a space after TAKE BEST 5, which toRuleLanguageString writes too,
    // so the comparison is exact.
    for (String text : new String[] {"FIND Order WHERE Order.Total>100 ORDER BY Order.Total DESC,Order.Qty TAKE BEST 5 ",
                                     "FIND ALL Order ORDER BY Order.OrderDate LIMIT 10,5"})
      assertEquals(text, Query.createFromRuleLanguageString(text).toRuleLanguageString());
    // Text that is not a FIND statement cannot become a query.
    assertThrows(ParseException.class, () -> Query.createFromRuleLanguageString("Order.Qty=1"));
  }

  /** A weekly schedule becomes a rule that reads back into the same schedule; an unknown pattern gives no rule. */
  @Test
  void weeklyScheduleReadsBack() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    IProcessDefinition backup = DomainFactory.createProcessDefinition();
    backup.setName("Backup");
    // Backup, the process the schedule names, is added to the version that toSchedulingInfo is
    // given.
    dv.addProcessDefinition(backup);
    SchedulingInfo info = new SchedulingInfo();
    info.m_pattern = 2;
    info.m_weekDays = new Vector<Integer>(Arrays.asList(2, 6));
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    // Calendar months count from zero: 15 January 2024 at 10:30, and 31 December 2024 at midnight
    // below, with seconds and milliseconds cleared so the dates compare equal after the round
    // trip.
    calendar.set(2024, 0, 15, 10, 30);
    info.m_startDate = calendar.getTime();
    calendar.set(2024, 11, 31, 0, 0);
    info.m_endDate = calendar.getTime();
    info.m_process = "Backup";

    SchedulingInfo back = SchedulingAnalyser.toSchedulingInfo(SchedulingAnalyser.fromSchedulingInfo(info), dv);
    assertEquals(2, back.m_pattern);
    assertEquals(info.m_weekDays, back.m_weekDays);
    assertEquals(info.m_startDate, back.m_startDate);
    assertEquals(info.m_endDate, back.m_endDate);
    assertEquals("Backup", back.m_process);
    // Pattern 7 is not turned into a rule, so fromSchedulingInfo returns null.
    info.m_pattern = 7;
    assertNull(SchedulingAnalyser.fromSchedulingInfo(info));
    // a month without a day is no schedule, and a weekly schedule without week days gives no rule
    assertNull(SchedulingAnalyser.toSchedulingInfo(new Rule("if CURRENT_MONTH=3 then Backup"), dv));
    info.m_pattern = 2;
    info.m_weekDays = null;
    assertNull(SchedulingAnalyser.fromSchedulingInfo(info));
  }

  /** Responsive conditions become the JavaScript the form code tests. */
  @Test
  void responsiveConditionsBecomeJavaScript()
  {
    // Screen.Width and Screen.Height become width and height, AND and OR become && and ||, NOT
    // becomes !( ), and an orientation test becomes the bare value.
    assertEquals("width>=500 && width<=800", FormResponsiveCondition.fromRuleLanguageFormat("Screen.Width >= 500 AND Screen.Width <= 800"));
    assertEquals("landscape", FormResponsiveCondition.fromRuleLanguageFormat("Screen.Orientation = 'landscape'"));
    assertEquals("width>500 || !(height<300)", FormResponsiveCondition.fromRuleLanguageFormat("Screen.Width > 500 OR NOT(Screen.Height < 300)"));
    // Every standard choice must convert to something; the choice text is the failure message.
    for (Object choice : FormResponsiveCondition.getStandardChoices())
      assertNotNull(FormResponsiveCondition.fromRuleLanguageFormat((String)choice), (String)choice);
  }

  /** Tags, conditional shows and print rules give their parts back; a tag with no expression is a ParseException. */
  @Test
  void tagsShowsAndPrintsGiveTheirParts() throws Exception
  {
    // A comma or @ separates the expression from its format; the format comes back without quotes
    // and toFullForm writes the @ form.
    ASTTagStatement tag = RuleUtils.getTagStatement("Order.Total,'0.00'");
    assertEquals("Order.Total", tag.getArithmeticNode().toFullForm());
    assertEquals("0.00", tag.getFormat());
    tag = RuleUtils.getTagStatement("ROUND(Order.Total, 2)@'#,##0.00'");
    assertEquals("ROUND(Order.Total,2)", tag.getArithmeticNode().toFullForm());
    assertEquals("#,##0.00", tag.getFormat());
    assertEquals("ROUND(Order.Total,2)@'#,##0.00'", tag.toFullForm());
    assertTrue(RuleUtils.getTagStatement("SECTION_START").isSectionStart());
    // A format with no expression in front is a ParseException.
    assertThrows(ParseException.class, () -> RuleUtils.getTagStatement(",'0.00'"));

    // A conditional show splits into its condition and the tag shown.
    ASTShowActionStatement.ShowExpression show = RuleUtils.getShowExpression("IF Order.Total > 100 THEN SHOW Order.Total,'0.00'");
    assertEquals("Order.Total>100", show.m_condition.toFullForm());
    assertEquals("Order.Total", show.m_expression.getArithmeticNode().toFullForm());
    assertEquals("0.00", show.m_expression.getFormat());

    // The print rule text starts at its condition with no If; each WITH parameter comes back as a
    // literal, numbers as Integer values, since the expected ints box to Integer for the
    // comparison.
    RuleUtils.PrintActionValues print = RuleUtils.getPrintActionValues(
      new Rule("Order.Total > 100 Then PRINT TEXT WITH X=10,TEXT='Big order',FORE_COLOR=-16777216"));
    assertEquals("TEXT", print.m_elemType);
    assertEquals(10, ((ASTLiteral)print.m_params.get("X")).getValue());
    assertEquals("Big order", ((ASTLiteral)print.m_params.get("TEXT")).getValue());
    assertEquals(-16777216, ((ASTLiteral)print.m_params.get("FORE_COLOR")).getValue());
  }
}

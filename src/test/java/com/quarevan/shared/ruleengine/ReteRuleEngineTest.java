/*
 * Runs the Rete rule engine over a small shop of two orders and four items held in maps. Shop
 * plays the server: it answers the engine's requests for facts from the maps, works out aggregate
 * patterns itself, passes function calls to the standard library, and fires blocks until the
 * agenda is empty. For each block it computes each action, records it, writes modify values back
 * and tells the engine which facts changed. Each test gets a fresh shop from the @BeforeEach
 * method, runs its rules, then checks the values left in the maps, the order of firing or the
 * error raised.
 */
package com.quarevan.shared.ruleengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.functions.StandardFunctionsResolver;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.FunctionAggregateFactPattern;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.rete.ParamKeyValuePair;
import com.quarevan.shared.rete.ParameterTuple;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.ruleparser.ASTSystemFunction;
import com.quarevan.shared.ruleparser.AbstractAggregate;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReteRuleEngineTest
{
  /**
   * The caller's part, as the server plays it: objects held in maps, facts looked up for the
   * patterns the engine asks for, aggregates and functions handed on to the library, and the loop
   * that fires blocks, applies the modify values and reports the changes.
   */
  static class Shop extends StandardFunctionsResolver implements IFactsProvider
  {
    /**
     * Object id to entity name; an object is found only if it is listed here.
     */
    Map<Long, String> m_entities = new HashMap<>();
    /**
     * Object id to its attribute values.
     */
    Map<Long, Map<String, Object>> m_values = new HashMap<>();
    /**
     * Order id to its item ids; paths follow this map.
     */
    Map<Long, List<Long>> m_items = new HashMap<>();
    /**
     * Each fired action's full text, in firing order.
     */
    List<String> m_fired = new ArrayList<>();
    IDomainVersion m_dv;

    public IDomainVersion getDomainVersion()
    {
      return m_dv;
    }

    /**
     * values alternate name and value, so add(1, "Order", "Qty", 20, "Total", 0.0) gives Qty 20
     * and Total 0.0; an odd count throws at values[i + 1].
     */
    void add(long id, String entity, Object... values)
    {
      m_entities.put(id, entity);
      m_values.put(id, new HashMap<>());
      for (int i = 0; i < values.length; i += 2)
        m_values.get(id).put((String)values[i], values[i + 1]);
    }

    public FactsTuple getFacts(HashSet patterns)
    {
      FactsTuple tuple = new FactsTuple();
      // A null set of patterns gives an empty tuple.
      if (patterns != null)
        for (Object pattern : patterns)
          addFacts((IFactPattern)pattern, tuple);
      return tuple;
    }

    /** The ids along a path of objects: [order] for Order, [order, item] for Order.Items. */
    private List<Vector> paths(Vector objectNames)
    {
      List<Vector> paths = new ArrayList<>();
      // The ids come from a HashMap, so the order of paths is not fixed.
      for (Long id : m_entities.keySet())
        if (m_entities.get(id).equals(objectNames.get(0)))
          paths.add(new Vector(List.of(id)));
      // Each further name extends every path by that object's items; a path with no items is
      // dropped. Order.Items gives [1,11], [1,12], [2,21] and [2,22].
      for (int i = 1; i < objectNames.size(); i++)
      {
        List<Vector> longer = new ArrayList<>();
        for (Vector path : paths)
          for (Long item : m_items.getOrDefault(path.lastElement(), List.of()))
          {
            Vector ids = new Vector(path);
            ids.add(item);
            longer.add(ids);
          }
        paths = longer;
      }
      return paths;
    }

    private void addFacts(IFactPattern pattern, FactsTuple tuple)
    {
      if (pattern instanceof FunctionAggregateFactPattern)
      {
        // the server runs this as a query; here the WHERE goes to the rule's own predicate
        FunctionAggregateFactPattern aggregate = (FunctionAggregateFactPattern)pattern;
        IPredicateNode where = aggregate.getPredicateNode();
        // The facts the WHERE needs are fetched once, then filtered for each aggregated fact.
        FactsTuple conditions = where == null ? null : getFacts(where.getRequiredFactPatterns(this));
        Vector values = new Vector();
        // The aggregate runs over every object that matches, across both orders, so SUM Item.Price
        // totals all four items.
        for (Fact fact : getFacts(new HashSet(List.of(aggregate.getAggregateObjectPattern()))).getAllFacts())
        {
          ParameterTuple one = new ParameterTuple();
          // A single binding of this fact's key to its ids, so the WHERE is tested against the
          // same item.
          one.add(new ParamKeyValuePair(fact.getPattern().getParameterKey(), fact.getParamValue()));
          try
          {
            if (where == null || where.evaluate(conditions.getFactsForPatterns(one, where.getRequiredFactPatterns(this)), null, this))
              values.add(fact.getValue());
          }
          catch (ParseException e)
          {
            // Wrapped because the caller of getFacts takes no checked exception.
            throw new IllegalStateException(e);
          }
        }
        // The whole aggregate becomes one fact with an empty parameter value.
        tuple.addFact(new Fact(pattern, new ObjectFactParamValue(),
          AbstractAggregate.calculateAggregateResult(aggregate.getAggregateFunction(), values)));
        return;
      }
      AttributeFactPattern afp = (AttributeFactPattern)pattern;
      for (Vector ids : paths(afp.getParameterKey().getObjectNames()))
      {
        Long id = (Long)ids.lastElement();
        // A null attribute name asks for the object itself, given as its id and entity name; an
        // attribute that was never set gives an UndefinedValue, not null.
        Object value = afp.getAttributeName() == null ? new EntityIdAndName(id, m_entities.get(id))
          : m_values.get(id).getOrDefault(afp.getAttributeName(), new UndefinedValue(null));
        // The fact keeps the whole id path, so a pattern over an order and an item can tell the
        // pairs apart.
        tuple.addFact(new Fact(pattern, new ObjectFactParamValue(ids), value));
      }
    }

    public Object calculate(IArithmeticNode node, FactsTuple facts, StringBuffer log) throws ParseException
    {
      ASTSystemFunction function = (ASTSystemFunction)node;
      // The parameters are evaluated first, then the function is found by name and parameter
      // count.
      Vector params = new Vector(function.getParameters());
      Object[] values = new Object[params.size()];
      for (int i = 0; i < values.length; i++)
        values[i] = ((IArithmeticNode)params.get(i)).calculate(facts, log, this);
      return getFunctionHandler(function.getFunctionName(), values.length).calculate(function.getFunctionName(), values, this);
    }

    void run(ReteRuleEngine engine) throws Exception
    {
      while (!engine.isAgendaEmpty())
      {
        Vector block = engine.fireRule();
        // The start and finish calls bracket every fact change the block makes, so the engine
        // updates its agenda once per block.
        engine.startedChangingFacts();
        for (Object o : block)
        {
          IAction action = (IAction)o;
          action.calculate(getFacts(action.getActionStatement().getFactPatternsForCalcs(this)), null, this);
          // Recorded even when the modify changes nothing.
          m_fired.add(action.getActionStatement().toFullForm());
          if (action instanceof ModifyAction)
            apply((ModifyAction)action, engine);
        }
        engine.finishedChangingFacts(block);
      }
    }

    private void apply(ModifyAction action, ReteRuleEngine engine)
    {
      AttributeFactPattern target = ((ModifyActionStatement)action.getActionStatement()).getAttributeToModifyFactPattern();
      boolean changed = false;
      for (Object o : action.getObjectsToModify())
      {
        Fact object = (Fact)o;
        // put returns the previous value; only a real change is reported to the engine, so writing
        // the same value does not make the rule match again.
        Object old = m_values.get(((EntityIdAndName)object.getValue()).m_id).put(target.getAttributeName(), action.getNewValue());
        if (!action.getNewValue().equals(old))
        {
          engine.factChanged(target, object.getParamValue(), action.getNewValue());
          changed = true;
        }
      }
      // setNoChange is called only if no object's value changed.
      if (!changed)
        action.setNoChange();
    }
  }

  private IDomainVersion m_dv;
  private Shop m_shop;

  /** Order 1 (Qty 20) with items 11 and 12, order 2 (Qty 5) with items 21 and 22. */
  @BeforeEach
  void shop() throws Exception
  {
    m_dv = TestModel.create();
    m_shop = new Shop();
    m_shop.m_dv = m_dv;
    // The item prices add up to 600 + 500 + 10 + 50 = 1160.
    m_shop.add(1, "Order", "Qty", 20, "Total", 0.0);
    m_shop.add(2, "Order", "Qty", 5, "Total", 0.0);
    m_shop.add(11, "Item", "Price", 600.0, "Qty", 1);
    m_shop.add(12, "Item", "Price", 500.0, "Qty", 2);
    m_shop.add(21, "Item", "Price", 10.0, "Qty", 0);
    m_shop.add(22, "Item", "Price", 50.0, "Qty", 1);
    m_shop.m_items.put(1L, List.of(11L, 12L));
    m_shop.m_items.put(2L, List.of(21L, 22L));
  }

  private ReteRuleEngine run(Rule... rules) throws Exception
  {
    ReteRuleEngine engine = new ReteRuleEngine(20, 5);
    // The shop is passed both as the facts provider and as the function helper.
    engine.resetRules(List.of(rules), null, null, m_shop, null, m_shop, m_dv);
    m_shop.run(engine);
    return engine;
  }

  private Object value(long id, String attr)
  {
    return m_shop.m_values.get(id).get(attr);
  }

  /** SUM Item.Price runs over all items; Large has a lower priority, so it fires after Review. */
  @Test
  void runsTheRulesOverTwoOrdersToTheirFinalValues() throws Exception
  {
    Rule large = new Rule("large", "If Order.Qty > 10 Then Order.Status='Large'");
    large.setPriority((short)10);
    run(large, new Rule("review", "If Order.Total > 1000 Then Order.Status='Review'"),
      new Rule("total", "If SUM Item.Price WHERE (Item.Qty > 0) > 100 Then Order.Total=SUM Item.Price"),
      new Rule("big", "If Order.Qty > 10 Then REPORT ERROR 'Big' Else If Order.Qty > 10 AND Order.Status = 'x' Then REPORT ERROR 'Odd' "
        + "Else Order.OrderDate = 01/02/2005"));
    assertEquals(1160.0, value(1, "Total"));
    assertEquals(1160.0, value(2, "Total"));
    // Order 1 matches both Review and Large; Large fires later and its value is written last.
    assertEquals("Large", value(1, "Status"));
    // Order 2 has Qty 5, so only Review applies, since 1160 > 1000.
    assertEquals("Review", value(2, "Status"));
    // the IF held for order 1, so the ELSE below an ELSE IF that repeats the IF's condition does not run for it
    assertNull(value(1, "OrderDate"));
  }

  /** The attributes of a tag's condition inside a value were never resolved, so the condition threw. */
  @Test
  void aConditionalTagInAnAttributeValueIsResolved() throws Exception
  {
    // Removing order 2 from the entity map hides it from every pattern.
    m_shop.m_entities.remove(2L);
    // With Qty 20 the embedded tag shows "20", making the status "20 pieces".
    m_shop.m_values.get(1L).put("Status", "<<IF Order.Qty > 10 THEN SHOW Order.Qty>> pieces");
    run(new Rule("pieces", "If Order.Status = '20 pieces' Then Order.Total = 1"));
    // The rule's literal 1 is stored as an Integer.
    assertEquals(1, value(1, "Total"));
  }

  /** TerminalNode kept one block for all matches: the second firing had no order and hit both. */
  @Test
  void eachMatchFiresWithItsOwnOrder() throws Exception
  {
    m_shop.m_values.get(2L).put("Qty", 15);
    // Both orders now match: 20² = 400 and 15² = 225, and POWER gives a Double.
    run(new Rule("square", "If Order.Qty > 10 Then Order.Total = POWER(Order.Qty, 2)"));
    assertEquals(400.0, value(1, "Total"));
    assertEquals(225.0, value(2, "Total"));
  }

  /** CombinationIter never went back to the first key, so order 2 with item 22 was not tried. */
  @Test
  void aConditionOverAnOrderAndItsItemsTriesEveryPair() throws Exception
  {
    m_shop.m_values.get(2L).put("Qty", 15);
    // Order 1 needs a price over 40, which both of its items have; order 2 needs one over 30, so
    // item 21 (10) fails and only item 22 (50) matches.
    run(new Rule("check", "If Order.Items.Price > Order.Qty * 2 Then Order.Status='Check'"));
    assertEquals("Check", value(1, "Status"));
    assertEquals("Check", value(2, "Status"));
  }

  @Test
  void modifyActionsFireBeforeServices() throws Exception
  {
    m_shop.m_values.get(2L).put("Qty", 15);
    run(new Rule("report", "If Order.Qty > 10 Then REPORT ERROR 'Big'"),
      new Rule("large", "If Order.Qty > 10 Then Order.Status='Large'"));
    // The report rule is listed first, yet both orders' modify actions are recorded before both
    // reports.
    assertEquals(List.of("Order.Status='Large'", "Order.Status='Large'", "REPORT ERROR 'Big'", "REPORT ERROR 'Big'"),
      m_shop.m_fired);
  }

  @Test
  void aRuleThatKeepsFiringEndsWithTheLoopError() throws Exception
  {
    // Each firing raises Qty, so the condition stays true until the engine stops with the loop
    // error.
    Exception e = assertThrows(Exception.class, () -> run(new Rule("grow", "If Order.Qty > 10 Then Order.Qty = Order.Qty + 1")));
    assertTrue(e.getMessage().startsWith("Frequently repeating pattern"), e.getMessage());
    // a rule that cannot be evaluated after a change stops the run
    assertThrows(RuleEvaluationException.class, () -> run(new Rule("large", "If Order.Qty > 10 Then Order.Status='Large'"),
      new Rule("bad", "If Order.Status * 2 > 5 Then Order.Total = 1")));
  }

  /** The statements give the rule text without comments, which was not found among the rules. */
  @Test
  void aRuleWithACommentKeepsItsActionOnAPartialReset() throws Exception
  {
    // With no If the action is unconditional; the same list is also passed as the second argument,
    // and the action must stay on the agenda.
    List<Rule> rules = List.of(new Rule("double", "/* doubled */ Order.Total = Order.Qty * 2"));
    ReteRuleEngine engine = new ReteRuleEngine(20, 5);
    engine.resetRules(rules, rules, null, m_shop, null, m_shop, m_dv);
    assertFalse(engine.isAgendaEmpty());
  }

  /** The objects of the last firing were compared with themselves, and a missing list threw. */
  @Test
  void aModifyWithoutObjectsDiffersFromOneWithObjects() throws Exception
  {
    ReteRule rete = (ReteRule)SemanticRuleAnalysis.buildReteRules(
      new Rule("large", "If Order.Qty > 10 Then Order.Status='Large'"), m_dv, null).iterator().next();
    ModifyActionStatement stmt = (ModifyActionStatement)rete.getActionStatements().iterator().next();
    ModifyAction action = new ModifyAction(stmt, null, null, null);
    // Computing, resetting and then computing again with no facts checks that an action without
    // objects is seen as different from the one before.
    action.calculate(m_shop.getFacts(stmt.getFactPatternsForCalcs(m_shop)), null, m_shop);
    action.reset();
    action.calculate(new FactsTuple(), null, m_shop);
    assertTrue(action.isDifferentFromLastTime());
  }

  @Test
  void anUnknownAttributeIsReportedOnce() throws Exception
  {
    Rule bad = new Rule("bad", "If Order.Colour = 'Red' Then Order.Status='X'");
    Vector problems = new Vector();
    // Colour is not an Order attribute in the model, and analysis reports one problem for the
    // rule.
    SemanticRuleAnalysis.buildReteRules(bad, m_dv, problems);
    assertEquals(1, problems.size());
    InvalidRuleException e = assertThrows(InvalidRuleException.class, () -> run(bad));
    // Running the rule throws, and the message names both the rule and the attribute.
    assertTrue(e.getMessage().endsWith("rule 'bad' uses attribute 'Colour' which has not been found"), e.getMessage());
  }
}

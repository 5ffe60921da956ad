/*
 * Exercises UDPManager and the UDIT rule wrappers. The first test builds a user-defined process
 * from a BAS_UDP record, checks where its rules are filed, then edits and deletes the record and
 * checks that the process and its trigger rule follow. The second test checks how UDITImportRule
 * and UDITExportRule split rule strings into target paths, conditions, patterns and error
 * messages, and that they throw on forms they do not accept.
 */
package com.quarevan.shared.domain.configuration.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.ProcessDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.functions.StandardFunctionsResolver;

import java.util.List;

import org.junit.jupiter.api.Test;

class UDPManagerTest
{
  /**
   * Returns the rule strings of a collection in its element order, so the asserts can compare
   * plain text lists.
   */
  private static List<String> ruleTexts(RuleCollection rc)
  {
    return rc.getAllElements().stream().map(r -> ((Rule)r).getRuleString()).toList();
  }

  /** A process triggered by Order: its IF part becomes the triggering rule on Order. */
  @Test
  void buildsAUserDefinedProcessWithItsRulesAndRemovesIt() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    dv.addEntityDefinition(DomainFactory.createUDPEntity()); // as loading a version adds it
    IEntity udp = DomainFactory.createBlankInstance(dv.getEntityDefinition("BAS_UDP"));
    udp.setAttributeValue("Name", "Flag big orders");
    // The OBJECT# prefix names the entity that triggers the process. The asserts below show that
    // Order becomes both the process's parameter type and the owner of the trigger rule.
    udp.setAttributeValue("UTrigger", "OBJECT#Order");
    udp.setAttributeValue("Rules", "IF Order.Qty>5 THEN Order.Status='Big'");
    udp.setAttributeValue("FRules", "Order.Status='Failed'");
    udp.setAttributeValue("Status", "Active");

    UDPManager.buildProcessDefinitions(new IEntity[] {udp}, dv);

    IProcessDefinition proc = new DomainVersionHelper(dv).findUDPByUserName("Flag big orders");
    // The process is found by the user name it was given, and its model name is read back here
    // rather than assumed.
    String name = proc.getName();
    assertEquals(List.of("Order"), List.copyOf(proc.getParameterTypes()));
    // Key 10 under the process name holds the THEN part of the Rules field, without its IF.
    assertEquals(List.of("Order.Status='Big'"), ruleTexts(dv.getRuleCollection(new BusinessRuleKey(10, name))));
    // Key 5 under Order holds the trigger. The IF part is kept and the THEN part becomes the
    // process name, giving "IF Order.Qty>5 THEN " followed by that name.
    assertEquals(List.of("IF Order.Qty>5 THEN " + name), ruleTexts(dv.getRuleCollection(new BusinessRuleKey(5, "Order"))));
    // parseRules returns null here because the rule names Order.Nope, an attribute Order does not
    // have.
    assertNull(UDPManager.parseRules("IF Order.Nope>1 THEN Order.Status='x'", dv));

    // the user clears the failure rules and deactivates the process
    IEntity edited = DomainFactory.createBlankInstance(dv.getEntityDefinition("BAS_UDP"));
    // The edited record copies Name, UTrigger and Rules but leaves FRules unset, which is how the
    // user clearing the failure rules is modelled.
    for (String attr : List.of("Name", "UTrigger", "Rules"))
      edited.setAttributeValue(attr, udp.getAttributeValue(attr));
    edited.setAttributeValue("Status", "Inactive");
    // entityUpdated takes the new record first and the old one second.
    UDPManager.entityUpdated(edited, udp, dv);
    // The collection under key 13, which held the FRules text, is empty once FRules is cleared.
    assertTrue(dv.getRuleCollection(new BusinessRuleKey(13, name)).getAllElements().isEmpty());
    assertFalse(((ProcessDefinitionImpl)proc).isUserDefinedActive());

    // Deleting the record removes both the process definition and its trigger rule on Order.
    UDPManager.entityDeleted(udp, dv);
    assertNull(dv.getProcessDefinition(name));
    assertTrue(dv.getRuleCollection(new BusinessRuleKey(5, "Order")).getAllElements().isEmpty());
  }

  @Test
  void importAndExportRulesParseIntoMappingsOrErrors() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    StandardFunctionsResolver nh = new StandardFunctionsResolver();
    Rule mapping = new Rule("M", "Order.Total=Order.Qty*2");
    Rule check = new Rule("C", "IF Order.Qty>5 THEN REPORT ERROR 'Too many'");

    UDITImportRule in = new UDITImportRule(mapping, nh, new DomainVersionHelper(dv));
    assertTrue(in.isMappingRule());
    // The partial path is the assigned attribute without the entity prefix: "Order.Total=..."
    // gives "Total".
    assertEquals("Total", in.getPartialAttributePath());
    // The patterns are the attribute paths read on the right-hand side, so "Order.Qty*2" yields
    // [Order.Qty].
    assertEquals("[Order.Qty]", in.getModifyExpressionPatterns().toString());
    UDITExportRule out = new UDITExportRule(check, nh, dv);
    assertEquals("Too many", out.getErrorMessage());
    assertEquals("Order.Qty>5", out.getCondition().toFullForm());
    assertTrue(new UDITExportRule(mapping, nh, dv).isMappingRule());
    // An import rule also accepts a conditional rule and exposes its IF part as the condition.
    assertEquals("Order.Qty>5", new UDITImportRule(check, nh, new DomainVersionHelper(dv)).getCondition().toFullForm());

    Rule twoActions = new Rule("T", "IF Order.Qty>5 THEN Order.Status='Big' Order.Total=1");
    // A THEN part with two actions is refused by the import rule.
    assertThrows(Exception.class, () -> new UDITImportRule(twoActions, nh, new DomainVersionHelper(dv)));
    // REPORT ERROR followed by an attribute path instead of a quoted text is refused by the export
    // rule.
    assertThrows(Exception.class, () -> new UDITExportRule(new Rule("E", "REPORT ERROR Order.Status"), nh, dv));
  }
}

/*
 * Drives VersionControlHelper along the path a checked-in element takes. Each element is written
 * as its export XML, read back with fromXML against the target version, and then checked in, added
 * or deleted by an ElementLockRecord. The tests check three things: a renamed entity replaces the
 * locked one and takes its rules to the new name; an added query can be deleted by its id, while a
 * check-in under that id afterwards and a delete of RegularUser both throw; and version-wide
 * properties survive the trip through DVProperties.
 */
package com.quarevan.shared.domain.configuration.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.DatabaseScript;
import com.quarevan.shared.data.IncomingEmailInfo;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.ElementLockRecord;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.ModelJobsTest;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;

class VersionControlHelperTest
{
  /** The element as the designer sends it: its export XML. */
  private static String xml(IConfigurationElement element, IDomainVersion dv)
  {
    // Uses the same export helper as the model job tests, so the XML matches what an export
    // writes.
    return element.toXML(0, ModelJobsTest.exportHelper(dv));
  }

  /** Customer, checked in renamed to Client with a new attribute, replaces the locked one; its rules follow. */
  @Test
  void checkedInEntityReplacesTheLockedOneAndTakesItsRules() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    RuleCollection rules = new RuleCollection(true);
    rules.add(new Rule("R1", "IF Customer.Name IS UNDEFINED THEN REPORT ERROR 'Name?'"));
    // Rules are filed under key 5 and the entity name. This lets the test check that the
    // collection moves when Customer is renamed.
    dv.setRuleCollection(new BusinessRuleKey(5, "Customer"), rules);
    IEntityDefinition customer = dv.getEntityDefinition("Customer");
    // A deep copy keeps the model's Customer unchanged until check-in.
    IEntityDefinition edited = (IEntityDefinition)customer.deepCopy();
    edited.setName("Client");
    Vector attrs = new Vector(edited.getAttributes());
    attrs.add(TestModel.attr("Email", SDOType.STRING));
    edited.setAttributes(attrs, null);

    // fromXML returns the parsed element together with any extra elements sent with it, and both
    // are passed on to checkInElement.
    VersionControlHelper.ReplaceElements in = VersionControlHelper.fromXML(xml(edited, dv), dv);
    // The lock record points at Customer by its id while the incoming entity is named Client. The
    // asserts show that Customer is gone afterwards and Client carries the new Email attribute.
    VersionControlHelper.checkInElement(in.m_elem,
        new ElementLockRecord(ElementLockRecord.ENTITY, (int)customer.getId(), "ann"), in.m_extraElems, dv);

    assertNull(dv.getEntityDefinition("Customer"));
    assertNotNull(ConfigurationModelUtils.findElementByName(dv.getEntityDefinition("Client").getAttributes(), "Email"));
    // assertSame shows the very same RuleCollection object is moved to Client's key, not copied.
    assertSame(rules, dv.getRuleCollection(new BusinessRuleKey(5, "Client")));
    assertNull(dv.getRuleCollection(new BusinessRuleKey(5, "Customer")));
  }

  @Test
  void addedElementIsDeletedByItsLockRecordButSystemElementsAndUnknownIdsAreRefused() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    Query query = Query.createFromRuleLanguageString("FIND Order WHERE Order.Qty>5");
    query.setName("BigOrders");
    VersionControlHelper.ReplaceElements in = VersionControlHelper.fromXML(xml(query, dv), dv);
    // addElement returns the kind of element it added, here QUERY.
    assertEquals(ElementLockRecord.QUERY, VersionControlHelper.addElement(in.m_elem, null, dv));
    // The id is read back from the model after the add, because the parsed query has not been
    // looked up in the version before this point.
    int id = (int)((Query)dv.getQueries().get("BigOrders")).getId();
    VersionControlHelper.deleteElement(new ElementLockRecord(ElementLockRecord.QUERY, id, "ann"), dv);
    assertNull(dv.getQueries().get("BigOrders"));

    // Once the query is deleted, a check-in against its old id throws DomainException.
    assertThrows(DomainException.class, () -> VersionControlHelper.checkInElement(in.m_elem,
        new ElementLockRecord(ElementLockRecord.QUERY, id, "ann"), null, dv));
    int userId = (int)dv.getEntityDefinition("RegularUser").getId();
    // Deleting the RegularUser entity throws, and the next assert shows it is still in the model
    // afterwards.
    assertThrows(Exception.class, () -> VersionControlHelper.deleteElement(
        new ElementLockRecord(ElementLockRecord.ENTITY, userId, "ann"), dv));
    assertNotNull(dv.getEntityDefinition("RegularUser"));
  }

  /** What DVProperties.toXML writes, fromXML reads back. */
  @Test
  void versionPropertiesAreCheckedInFromTheirXML() throws Exception
  {
    IDomainVersion designer = TestModel.create();
    // The ampersand makes the round trip also cover escaping in the XML.
    designer.setDescription("Shop & co");
    designer.setTimeoutPage("timeout.html");
    // Only the mail host is checked after check-in.
    designer.setIncomingEmailInfo(new IncomingEmailInfo("mail.example.org", "shop", "pw", 0, 110, 5, false, false, false));
    Vector scripts = new Vector();
    scripts.add(new DatabaseScript(0, new Vector(Arrays.asList("CREATE INDEX i ON t(c)"))));
    designer.setDatabaseScripts(scripts);
    // A separate version stands for the server, so every checked value has to arrive through the
    // XML.
    IDomainVersion server = TestModel.create();
    // Both sides get the same password before the XML is written. The assert on it only shows the
    // value is still "secret" after check-in.
    designer.setPassword("secret");
    server.setPassword("secret");

    // DVProperties wraps the designer version so that its properties can be written as one
    // element. fromXML then reads that element against the server version.
    VersionControlHelper.ReplaceElements in = VersionControlHelper.fromXML(xml(new VersionControlHelper.DVProperties(designer), designer), server);
    // A DV_PROPS lock record is used here with id 0.
    VersionControlHelper.checkInElement(in.m_elem, new ElementLockRecord(ElementLockRecord.DV_PROPS, 0, "ann"), null, server);

    assertEquals("Shop & co", server.getDescription());
    assertEquals("timeout.html", server.getTimeoutPage());
    assertEquals("secret", server.getPassword());
    assertEquals("mail.example.org", server.getIncomingEmailInfo().getMailHost());
    // The script's statement list arrives intact as the first database script of the server
    // version.
    assertEquals(Arrays.asList("CREATE INDEX i ON t(c)"), ((DatabaseScript)server.getDatabaseScripts().get(0)).getSQLStatements());
  }
}

/*
 * Builds a shop model in code, then checks it through the integrity check, XML export and import,
 * and data-object serialisation through a host resource store. Further tests cover the upgrade of
 * older versions and a few single behaviours. model supplies the full version, and problems turns
 * an integrity check into description strings. canon and assertSameModel compare two versions
 * element by element through sorted exported XML for each key in ADDED. Each XML round trip pairs
 * export with importXML, so what comes back is what the designer's export writes.
 */
package com.quarevan.shared.domain.configuration.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.xml.sax.SAXException;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.dbplugins.PostgreSQLClientInterface;
import com.quarevan.shared.docengines.TextEngineClient;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.IResourceContainer;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.elements.attrpres.DynamicChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.StaticChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.TreePathInfo;
import com.quarevan.shared.domain.configuration.elements.persistence.ForeignKey;
import com.quarevan.shared.domain.configuration.elements.persistence.ForeignPersistenceInfo;
import com.quarevan.shared.domain.configuration.filing.Version28Resolver;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.DefaultLocaleProvider;
import com.quarevan.shared.xml.XMLHelperImpl;

/**
 * Create a model version, check its integrity, file it as XML and as
 * DataObjects.
 */
public class ModelJobsTest
{
  /** The feature table the server hands in for an edition with every feature. */
  public static Hashtable allFeatures()
  {
    // Maps each code from 101 to 131, 31 in all, to 1; a test removes single codes to turn those
    // features off.
    Hashtable pdt = new Hashtable();
    for (int code = 101; code <= 131; code++)
      pdt.put(Integer.valueOf(code), Integer.valueOf(1));
    return pdt;
  }

  /** The descriptions of the integrity problems of a version, for a PostgreSQL database. */
  public static Vector problems(IDomainVersion dv, Hashtable pdt)
  {
    // Checks against a PostgreSQL client interface and keeps only each problem's description, so
    // the tests compare plain strings.
    Vector descriptions = new Vector();
    Iterator iter = new DomainVersionHelper(dv).checkIntegrity(pdt, new PostgreSQLClientInterface()).iterator();
    while (iter.hasNext())
      descriptions.add(((IntegrityProblem)iter.next()).getProblemDescription());
    return descriptions;
  }

  /** Elements the model below adds to the standard content, by container and name. */
  static final Object[][] ADDED = {{"Entities", "Customer"}, {"Entities", "Item"}, {"Entities", "Sale"},
      {"Groups", "Parties"}, {"Queries", "BigSales"}, {"Notifications", "Shipped"}, {"Processes", "Restock"},
      {"BRules", new BusinessRuleKey(10, "Restock")}, {"BRules", new BusinessRuleKey(2, "Sale")},
      {"DocTemplates", "Letter"}, {"Locales", "French"},
      {"DBE", "Prod"}};

  /**
   * A new version edited directly: an entity with attributes of each kind, a form and rules, a
   * group, a query, a notification, a process with rules, a document template, a locale and a
   * database environment.
   */
  public static IDomainVersion model() throws Exception
  {
    // Sale gathers one attribute of each kind: string with static choices, int, formatted double,
    // date, datetime, an extended Duration object, boolean, single and multiple references,
    // document and picture.
    IDomainVersion dv = DomainFactory.createNewVersion("Shop", 1, null);
    EntityAttribute duration = TestModel.attr("Lead", SDOType.JAVAOBJECT);
    duration.setExtendedTypeName("Duration");
    dv.addEntityDefinition(TestModel.entity("Customer", TestModel.attr("Name", SDOType.STRING)));
    dv.addEntityDefinition(TestModel.entity("Item", TestModel.attr("Price", SDOType.DOUBLE)));
    EntityAttribute status = TestModel.attr("Status", SDOType.STRING);
    status.setStaticChoices(new StaticChoicesInfo(new Vector(Arrays.asList("Open", "Paid"))));
    EntityAttribute total = TestModel.attr("Total", SDOType.DOUBLE);
    total.setFormat("0.00");
    IEntityDefinition sale = TestModel.entity("Sale", status, TestModel.attr("Qty", SDOType.INT32), total,
        TestModel.attr("SaleDate", SDOType.DATE), TestModel.attr("Placed", SDOType.DATETIME), duration,
        TestModel.attr("Paid", SDOType.BOOLEAN), TestModel.reference("Customer", "Customer", null, false),
        TestModel.reference("Items", "Item", null, true), TestModel.attr("Invoice", EntityAttributeType.DOCUMENT_TYPE),
        TestModel.attr("Photo", EntityAttributeType.PICTURE_TYPE));
    EntityForm form = EntityForm.createDefaultForm(sale.getAttributes());
    // Status is set to show with a widget on the default form, in a table keyed by the attribute's
    // id as a Long.
    EntityForm.CustomAttributeProperties widget = new EntityForm.CustomAttributeProperties();
    widget.m_attrName = "Status";
    widget.m_useWidget = true;
    Hashtable used = new Hashtable();
    used.put(Long.valueOf(status.getId()), widget);
    form.setAttributesUsed(used);
    sale.setForms(new Vector(Arrays.asList(form)), sale);
    dv.addEntityDefinition(sale);
    // The required rule and the Total rule share the Sale key with number 5. The Paid rule goes
    // under number 2, the Sale key that ADDED compares.
    BusinessRuleKey saleKey = new BusinessRuleKey(5, "Sale");
    dv.addBusinessRule(RuleUtils.buildAttrRequiredRule("Sale", "Placed", null), saleKey);
    dv.addBusinessRule(new Rule("Total", "Sale.Total=Sale.Qty * 2"), saleKey);
    dv.addBusinessRule(new Rule("Paid", "IF Sale.Paid=TRUE THEN REPORT ERROR 'Paid'"), new BusinessRuleKey(2, "Sale"));
    EntityGroup group = new EntityGroup("Parties");
    group.setMembers(new Vector(Arrays.asList("Customer")));
    dv.addEntityGroup(group);
    // The query is parsed from rule language and then named; ADDED and the document template's
    // setQuery both refer to it by that name.
    Query query = Query.createFromRuleLanguageString("FIND Sale WHERE Sale.Qty > 5");
    query.setName("BigSales");
    dv.addQuery(query);
    INotificationDefinition shipped = DomainFactory.createNotificationDefinition();
    shipped.setName("Shipped");
    shipped.setAttributes(new Vector(Arrays.asList(TestModel.attr("Note", SDOType.STRING))));
    dv.addNotificationDefinition(shipped);
    dv.addBusinessRule(RuleUtils.buildAttrRequiredRule("Shipped", "Note", null), new BusinessRuleKey(17, "Shipped"));
    IProcessDefinition restock = DomainFactory.createProcessDefinition();
    restock.setName("Restock");
    dv.addProcessDefinition(restock);
    // A process rule under number 10, the key ADDED uses for Restock.
    dv.addBusinessRule(new Rule("Sale.Status='Restocked'"), new BusinessRuleKey(10, "Restock"));
    TextEngineClient text = new TextEngineClient();
    DataPresentationTemplate letter = new DataPresentationTemplate();
    letter.setName("Letter");
    letter.setType(text.getTemplateType());
    letter.setTemplate(new BinaryResource("letter.txt", "Dear <<Sale.Customer.Name>>".getBytes()));
    // Initialising collects the template's path Sale.Customer.Name against this version before the
    // template is wrapped as a document template.
    text.initialiseTemplate(letter, dv);
    DocTemplateDefinitionImpl doc = new DocTemplateDefinitionImpl(letter);
    doc.setQuery("BigSales");
    dv.addDocumentTemplate(doc);
    BASLocale french = new BASLocale();
    french.setName("French");
    french.setLanguage("fr");
    Hashtable strings = new Hashtable();
    // The French string table maps the key Sale to Vente.
    strings.put("Sale", new BASLocale.LocaleString("Sale", "Sale", "Vente", null));
    french.setStringTable(strings);
    dv.addLocale(french);
    DatabaseEnvironmentDefinition prod = new DatabaseEnvironmentDefinition();
    prod.setName("Prod");
    prod.setDriverClassName("org.postgresql.Driver");
    prod.setDriverURL("jdbc:postgresql://localhost/test");
    prod.setUserName("app");
    // The password holds XML's special characters, so the export and data-object tests show it
    // comes back unchanged.
    prod.setPassword("s3cret&<\"");
    dv.addDatabaseEnvironmentDef(prod);
    return dv;
  }

  /** The helper of the designer's XML export of a version and its elements. */
  public static XMLHelperImpl exportHelper(IDomainVersion dv)
  {
    return new XMLHelperImpl(dv, false, true, false, new DefaultLocaleProvider());
  }

  static String export(IDomainVersion dv)
  {
    return dv.toXML(0, exportHelper(dv));
  }

  static DomainVersionImpl importXML(String xml) throws Exception
  {
    DomainVersionImpl dv = new DomainVersionImpl();
    dv.fromXML(xml);
    return dv;
  }

  /**
   * An element's exported XML with its lines sorted, since attributes and other children held in
   * hash tables come out in any order; the own id of an element other than an entity is left out,
   * since import gives those ids anew.
   */
  static String canon(IDomainVersion dv, Object[] key) throws Exception
  {
    IConfigurationElement element = dv.getElement(new ElementKey(key));
    assertNotNull(element, Arrays.toString(key));
    // Splits the export into lines with trailing whitespace trimmed. The id is removed only from
    // the first line, the element's own opening tag.
    String[] lines = element.toXML(0, exportHelper(dv)).trim().split("\\s*\r?\n");
    if (!(element instanceof IEntityDefinition))
      lines[0] = lines[0].replaceFirst(" id=\"\\d+\"", "");
    // Sorting drops the nesting, but two exports then match whenever they hold the same lines in
    // any order.
    Arrays.sort(lines);
    return String.join("\n", lines);
  }

  static void assertSameModel(IDomainVersion expected, IDomainVersion actual) throws Exception
  {
    // Only the elements in ADDED are compared line by line; the entities are also compared by
    // name.
    for (Object[] key : ADDED)
      assertEquals(canon(expected, key), canon(actual, key));
    assertEquals(expected.getEntityDefinitions().keySet(), actual.getEntityDefinitions().keySet());
  }

  @Test
  void newVersionHasTheStandardContentAndPassesItsIntegrityCheck() throws Exception
  {
    IDomain domain = DomainFactory.createDomain("Shop");
    // The version is put under key 1.0, so the domain gives it back as version 1.0.
    IDomainVersion dv = DomainFactory.createNewVersion("Shop", IDomainVersion.STATE_NEW, null);
    domain.putElement(new ElementKey(new Object[] {"1.0"}), dv, true);

    assertSame(dv, domain.getVersion("1.0"));
    assertEquals("0.34", dv.getProductVersionInfo().toString());
    // The standard content does not count as a change.
    assertFalse(((DomainVersionImpl)dv).hasChanged());
    // the reserved entities are in the model but hidden from getEntityDefinitions
    assertEquals("[RegularUser, SystemSettings]", new java.util.TreeSet(dv.getEntityDefinitions().keySet()).toString());
    assertNotNull(((DomainVersionImpl)dv).getAllEntityDefinitions().get("BAS_UserDefinedDocument"));
    assertNotNull(((DomainVersionImpl)dv).getAllEntityDefinitions().get("BAS_UserDefinedQuery"));
    assertEquals("[RegularUser]", dv.getEntityGroup("SystemUser").getMembers().toString());
    // RegularUser's standard rule collection under number 5 holds three rules.
    assertEquals(3, dv.getRuleCollection(new BusinessRuleKey(5, "RegularUser")).size());
    assertNotNull(dv.getRuleCollection(new BusinessRuleKey(5, "SystemSettings")));
    assertEquals(2, dv.getAccessLevels().size());
    assertEquals(2, dv.getApplicationPresentations().size());
    // An empty list shows that the standard content passes with every feature on.
    assertEquals("[]", problems(dv, allFeatures()).toString());
    // each version has access levels of its own
    DomainFactory.createNewVersion("Other", IDomainVersion.STATE_NEW, null);
    // Creating another version leaves this version's access levels in place, so Administrator
    // still belongs to dv.
    assertSame(dv, ConfigurationModelUtils.getDomainVersion(dv.getAccessLevel("Administrator")));
    // a guest may neither change nor delete an entity that its table does not list
    assertFalse(dv.getAccessLevel("Guest").isEntityModifiable("RegularUser"));
    assertFalse(dv.getAccessLevel("Guest").isEntityDeletable("RegularUser"));

    // the edition checks stay in force: without multiple perspectives (113) and business space
    // management (114) the standard perspectives are refused
    Hashtable standard = allFeatures();
    standard.remove(Integer.valueOf(113));
    standard.remove(Integer.valueOf(114));
    // With both features removed, the standard perspectives give three problems.
    assertEquals(3, problems(dv, standard).size());
  }

  @Test
  void integrityCheckReportsBrokenReferences() throws Exception
  {
    IDomainVersion dv = model();
    assertEquals("[]", problems(dv, allFeatures()).toString());

    IEntityDefinition sale = dv.getEntityDefinition("Sale");
    // The attributes are copied, Qty is taken out and the list is set back. Removing Qty breaks
    // the query and the Total rule, and removing Item breaks Sale's Items reference.
    Vector attrs = new Vector(sale.getAttributes());
    attrs.remove(ConfigurationModelUtils.findElementByName(attrs, "Qty"));
    sale.setAttributes(attrs, null);
    dv.removeEntityDefinition("Item");
    String found = problems(dv, allFeatures()).toString();
    assertTrue(found.contains("query BigSales uses attribute 'Qty' which has not been found"), found);
    assertTrue(found.contains("rule 'Total' uses attribute 'Qty' which has not been found"), found);
    assertTrue(found.contains("'Items' in the business object 'Sale' uses business object 'Item' which has not been found"), found);
  }

  @Test
  void xmlExportAndImportGiveBackTheModel() throws Exception
  {
    IDomainVersion dv = model();
    // a business space name with XML's special characters and an attribute's type-only protection
    // come back too
    ((DomainVersionImpl)dv).setDomainName("Smith & \"Sons\"");
    ((EntityAttribute)ConfigurationModelUtils.findElementByName(dv.getEntityDefinition("Sale").getAttributes(), "Total"))
        .setProtectionLevel(EntityAttribute.PROTECTION_TYPE_ONLY);
    // One export and import; the name, the protection level and the password must survive the XML
    // escaping.
    DomainVersionImpl imported = importXML(export(dv));

    assertSameModel(dv, imported);
    assertEquals("Smith & \"Sons\"", imported.getDomainName());
    assertEquals("s3cret&<\"", imported.getDatabaseEnvironmentDef("Prod").getPassword());
    assertEquals("[]", problems(imported, allFeatures()).toString());

    // a group name with an ampersand and the foreign keys of an external table come back too
    EntityGroup partners = new EntityGroup("Sales & Service");
    partners.setMembers(new Vector(Arrays.asList("Customer")));
    dv.addEntityGroup(partners);
    ForeignKey fk = new ForeignKey();
    fk.m_refTableName = "regions";
    fk.m_foreignColNames = new Vector<String>(List.of("REGION_NO"));
    fk.m_pkColNames = new Vector<String>(List.of("NO"));
    ForeignPersistenceInfo clients = new ForeignPersistenceInfo();
    clients.m_tableName = "clients";
    clients.m_foreignKeys = new Vector<ForeignKey>(List.of(fk));
    dv.getEntityDefinition("Customer").getPersistenceInfo().m_foreignInfo = clients;
    // A second round trip, with the group and the foreign table info added to dv.
    imported = importXML(export(dv));
    assertEquals("[Customer]", imported.getEntityGroup("Sales & Service").getMembers().toString());
    assertEquals("[NO]", imported.getEntityDefinition("Customer").getPersistenceInfo().m_foreignInfo.m_foreignKeys.get(0).m_pkColNames.toString());

    ((DomainVersionImpl)dv).setPassword("secret");
    // Once the version has a password, importing its export is refused with a SAXException.
    SAXException refused = assertThrows(SAXException.class, () -> importXML(export(dv)));
    assertEquals("Cannot read password protected version", refused.getMessage());
  }

  /** An older model in development is upgraded; a published one stays as it was. */
  @Test
  void importUpgradesAnOlderModelInDevelopment() throws Exception
  {
    IDomainVersion dv = DomainFactory.createNewVersion("Shop", IDomainVersion.STATE_NEW, null);
    IEntityDefinition user = dv.getEntityDefinition("RegularUser");
    Vector attrs = new Vector(user.getAttributes());
    attrs.remove(ConfigurationModelUtils.findElementByName(attrs, "TimeZone"));
    user.setAttributes(attrs, null);
    // TimeZone is taken out of RegularUser and the export is marked minor version 23. Importing it
    // while the state is new gives 0.34 and puts TimeZone back.
    String xml = export(dv).replaceFirst("product_minor_version=\"34\"", "product_minor_version=\"23\"");

    DomainVersionImpl upgraded = importXML(xml);
    assertEquals("0.34", upgraded.getProductVersionInfo().toString());
    assertNotNull(ConfigurationModelUtils.findElementByName(
        upgraded.getEntityDefinition("RegularUser").getAttributes(), "TimeZone"));

    // The same file with state current is not upgraded: it stays 0.23 and TimeZone stays absent.
    DomainVersionImpl published = importXML(xml.replaceFirst("state=\"new\"", "state=\"current\""));
    assertEquals("0.23", published.getProductVersionInfo().toString());
    assertNull(ConfigurationModelUtils.findElementByName(
        published.getEntityDefinition("RegularUser").getAttributes(), "TimeZone"));
  }

  /** The host's store: serialised data objects and binary resources by key, handed back on demand. */
  static class Host extends HashMap implements IResourceProvider
  {
    /**
     * Anything stored other than a byte array, such as a resource group, is handed back as it is.
     * A byte array is read as a serialised version data object and rebuilt, and a failure to read
     * it becomes ResourceUnavailableException with the cause's message. The rebuilt version gets
     * this store as its provider, so its own resources also load through it.
     */
    public Object fetchResource(IConfigurationElement element, String key) throws ResourceUnavailableException
    {
      if (!(get(key) instanceof byte[]))
        return get(key);
      DomainVersionImpl version = new DomainVersionImpl();
      try
      {
        version.initialiseFromDataObject((DataObject)Utils.deserializeObject((byte[])get(key), true));
      }
      catch (Exception e)
      {
        throw new ResourceUnavailableException(e.getMessage());
      }
      version.setResourceProvider(this, true);
      return version;
    }
  }

  @Test
  void dataObjectsGiveBackTheModel() throws Exception
  {
    IDomain domain = DomainFactory.createDomain("Shop");
    IDomainVersion dv = model();
    domain.putElement(new ElementKey(new Object[] {"1.0"}), dv, true);

    // the host stores the domain, each version and, apart, the binary resources of its elements
    // as serialised data objects, and hands them back on demand through its resource provider
    Host store = new Host();
    // Each element with loaded resources gives one store entry per resource group, keyed by
    // container name, element id and group key. The resources are then cleared from the element,
    // so they can only come back through the store.
    Iterator containers = dv.getAllElements().iterator();
    while (containers.hasNext())
    {
      IElementContainer container = (IElementContainer)containers.next();
      Collection elements = container.getAllElements();
      // A container may give null for its elements; null is treated as empty.
      for (Object element : elements == null ? new Vector() : elements)
        if (element instanceof IResourceContainer && ((IResourceContainer)element).getLoadedResources() != null)
        {
          IResourceContainer holder = (IResourceContainer)element;
          for (Object group : holder.getLoadedResources())
            store.put(ConfigurationModelUtils.createCombinedResourceKey(container.getName(), holder.getId(),
                ((IResourceContainer.ResourceGroup)group).m_groupKey), ((IResourceContainer.ResourceGroup)group).m_resources);
          holder.nullLoadedResources();
        }
    }
    // The domain is stored under its name and the version under 1.0, both as serialised data
    // objects.
    store.put("Shop", Utils.serializeObject(domain.asDataObject(null), true));
    store.put("1.0", Utils.serializeObject(dv.asDataObject(dv.getProductVersionInfo()), true));
    DomainImpl loaded = new DomainImpl();
    loaded.initialiseFromDataObject((DataObject)Utils.deserializeObject((byte[])store.get("Shop"), true));
    // From here, loading the version goes through Host.fetchResource.
    loaded.setResourceProvider(store, false);

    assertEquals("Shop", loaded.getName());
    assertEquals(IDomainVersion.STATE_NEW, loaded.getVersionState("1.0"));
    IDomainVersion version = loaded.getVersion("1.0");
    // dv had its loaded resources cleared above, so a freshly built model serves as the expected
    // side.
    assertSameModel(model(), version);
    assertEquals("s3cret&<\"", version.getDatabaseEnvironmentDef("Prod").getPassword());
    assertEquals("[]", problems(version, allFeatures()).toString());

    // a version stored before product version 0.14 without Guest gets a Guest of its own when loaded
    IDomainVersion old = DomainFactory.createNewVersion("Old", IDomainVersion.STATE_NEW, null);
    // Setting PMinorVersion to 12 makes the data object read as a version stored before 0.14, and
    // Guest was removed from it.
    old.removeAccessLevel("Guest");
    DataObject oldDob = old.asDataObject(old.getProductVersionInfo());
    oldDob.setAttributeValue("PMinorVersion", Integer.valueOf(12));
    DomainVersionImpl first = new DomainVersionImpl();
    first.initialiseFromDataObject(oldDob);
    DomainVersionImpl second = new DomainVersionImpl();
    second.initialiseFromDataObject(oldDob);
    // Each of two versions read from the same data object gets a Guest owned by that version.
    assertSame(first, ConfigurationModelUtils.getDomainVersion(first.getAccessLevel("Guest")));
    assertSame(second, ConfigurationModelUtils.getDomainVersion(second.getAccessLevel("Guest")));
  }

  /**
   * Restrictions on the attributes and services of an entity that a level leaves at full access,
   * as a user-defined limitation sets them, and the database type and XA flag come back from the
   * XML export.
   */
  @Test
  void xmlExportKeepsAttributeLimitsAndDatabaseSettings() throws Exception
  {
    IDomainVersion dv = model();
    AccessLevel admin = dv.getAccessLevel("Administrator");
    // Administrator keeps full access to Sale, so after import its entity level for Sale stays
    // null, while the hidden Total and Ship come back.
    admin.setAttributeAccessLevel("Sale", "Total", Integer.valueOf(AccessLevel.NOT_VISIBLE));
    Hashtable services = new Hashtable();
    services.put("Ship", Integer.valueOf(AccessLevel.NOT_VISIBLE));
    admin.setAccessibleEntityServices("Sale", services);
    dv.getDatabaseEnvironmentDef("Prod").setType(DatabaseEnvironmentDefinition.POSTGRE);
    dv.getDatabaseEnvironmentDef("Prod").setIsXASupported(true);
    DomainVersionImpl imported = importXML(export(dv));

    AccessLevel level = imported.getAccessLevel("Administrator");
    assertFalse(level.isAttributeAccessible("Sale", "Total"));
    assertFalse(level.isServiceAccessible("Sale", "Ship"));
    assertNull(level.getEntityAccessLevel("Sale"));
    assertEquals(DatabaseEnvironmentDefinition.POSTGRE, imported.getDatabaseEnvironmentDef("Prod").getType());
    assertTrue(imported.getDatabaseEnvironmentDef("Prod").isXASupported());
  }

  /** A query grouped without aggregations, loaded from a data object, is renamed and saved. */
  @Test
  void groupedQueryWithoutAggregationsFromADataObject() throws Exception
  {
    IDomainVersion dv = model();
    // Groups by Status with an empty aggregation list.
    Query.GroupByInfo info = new Query.GroupByInfo();
    info.m_groupAttrName = "Status";
    info.m_aggregations = new Vector<Query.GroupAggregation>();
    dv.getQuery("BigSales").setGroupByInfo(info);
    Query loaded = new Query();
    loaded.initialiseFromDataObject(dv.getQuery("BigSales").asDataObject());

    RenamedElements renamed = new RenamedElements();
    renamed.m_entityAttrs.add(new RenamedElements.RenamedElement("Status", "State", "Sale", "Sale"));
    // elementsRenamed gives true when the query changed, and the group attribute is renamed with
    // the rest.
    assertTrue(loaded.elementsRenamed(renamed, new ModelControllerUtils.NodeChangeHelper(dv, null, false)));
    assertTrue(loaded.toXML(0, exportHelper(dv)).contains("group_attr=\"State\""));
  }

  /** Choices taken from an attribute's existing values come back from XML export and import. */
  @Test
  void existingValueChoicesComeBackFromXML() throws Exception
  {
    IDomainVersion dv = model();
    ((EntityAttribute)ConfigurationModelUtils.findElementByName(dv.getEntityDefinition("Customer").getAttributes(), "Name"))
        .setDynamicChoices(new DynamicChoicesInfo(true));
    // The flag passed to DynamicChoicesInfo comes back as m_existingValues.
    EntityAttribute name = (EntityAttribute)ConfigurationModelUtils.findElementByName(
        importXML(export(dv)).getEntityDefinition("Customer").getAttributes(), "Name");
    assertTrue(name.getDynamicChoices().m_existingValues);
  }

  /** A tree shows in one column when at most one of its levels is displayed. */
  @Test
  void treeWithOneDisplayedLevelShowsInOneColumn()
  {
    TreePathInfo customer = new TreePathInfo();
    TreePathInfo sale = new TreePathInfo();
    // Both levels are displayed by default, so the tree needs two columns; hiding one lets it fit
    // in one.
    assertFalse(ReferencePresentationInfoHandler.treeInOneColumnOnly(new TreePathInfo[] {customer, sale}));
    sale.m_displayed = false;
    assertTrue(ReferencePresentationInfoHandler.treeInOneColumnOnly(new TreePathInfo[] {customer, sale}));
  }

  /**
   * The upgrade to 0.28 turns a service reply into an entity; a reply it cannot turn into one,
   * having no attributes, stays a notification rather than being lost.
   */
  @Test
  void upgradeTurnsServiceRepliesIntoEntitiesAndKeepsOneItCannot() throws Exception
  {
    IDomainVersion dv = DomainFactory.createNewVersion("Shop", IDomainVersion.STATE_NEW, null);
    // QuoteReply gets a Price attribute and AckReply none; each is the reply of the service of the
    // same name.
    for (String name : new String[] {"Quote", "Ack"})
    {
      INotificationDefinition reply = DomainFactory.createNotificationDefinition();
      reply.setName(name + "Reply");
      if (name.equals("Quote"))
        reply.setAttributes(new Vector(Arrays.asList(TestModel.attr("Price", SDOType.DOUBLE))));
      dv.addNotificationDefinition(reply);
      IServiceDefinition service = DomainFactory.createServiceDefinition();
      service.setName(name);
      service.setServiceReplyName(name + "Reply");
      dv.addServiceDefinition(service);
    }
    // The 0.28 resolver is run directly on the version.
    new Version28Resolver().resolveVersion(dv);
    assertNotNull(dv.getEntityDefinition("QuoteReply"));
    assertNull(dv.getNotificationDefinition("QuoteReply"));
    assertNotNull(dv.getNotificationDefinition("AckReply"));
  }
}

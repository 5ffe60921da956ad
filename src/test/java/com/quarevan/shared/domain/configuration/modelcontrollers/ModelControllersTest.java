/*
 * Runs adds, edits, renames and deletes through the model controllers against a single domain
 * version. It checks that renames reach rules, queries, templates, references, login settings and
 * forms, and that deletes remove the rules tied to what they delete. Each save goes through
 * controller(...).saveChanges and records its renames. propagate then asks every element in the
 * version for its replacement and applies it through the engine, so all saves of one edit must
 * finish before propagate runs. ModelJobsTest.problems with all features serves as the consistency
 * check after each stage.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.data.LoginInfo;
import com.quarevan.shared.docengines.IDocEngineClient;
import com.quarevan.shared.docengines.TextEngineClient;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.FormSectionLayout;
import com.quarevan.shared.domain.configuration.elements.IApplicationPresentation;
import com.quarevan.shared.domain.configuration.elements.IDomain;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.ModelJobsTest;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

/**
 * The designer's path through the model controllers. The designer (the library's caller)
 * hands in an IModelChangeEngine that applies each change to its model; Engine below is that, in
 * a few lines.
 */
public class ModelControllersTest
{
  /** The designer's model change engine: applies each change to the one version it edits. */
  static class Engine implements IModelChangeEngine
  {
    /**
     * The version every change is applied to. save and propagate also read it directly.
     */
    IDomainVersion m_dv;

    Engine(IDomainVersion dv)
    {
      m_dv = dv;
    }

    /**
     * Converts the designer's ElementKey to a model key before putting the element into the
     * version.
     */
    public void putElement(ElementKey key, IConfigurationElement element) throws Exception
    {
      m_dv.putElement(ConfigurationModelUtils.constructElementKey(key), element, true);
    }

    public void setElement(ElementKey key, IConfigurationElement element) throws Exception
    {
      m_dv.setElement(ConfigurationModelUtils.constructElementKey(key), element, true);
    }

    public void removeElement(IConfigurationElement element) throws Exception
    {
      m_dv.removeElement(element);
    }

    public void removeElement(ElementKey key) throws Exception
    {
      m_dv.removeElement(ConfigurationModelUtils.constructElementKey(key));
    }

    /**
     * The old element is found by its own model key, while the new one goes under the converted
     * new key. The two keys differ when the element was renamed.
     */
    public void replaceElement(IConfigurationElement oldElement, IConfigurationElement newElement,
        ElementKey newKey) throws Exception
    {
      m_dv.replaceElement(ConfigurationModelUtils.getModelKey(oldElement), newElement,
          ConfigurationModelUtils.constructElementKey(newKey));
    }

    /**
     * Domain-level operations are not reached by these tests, and they throw if called.
     */
    public IDomain createDomain(String name, String description, String owner, String db, String testDb)
    {
      throw new UnsupportedOperationException();
    }

    public void updateDomain(String name, String description)
    {
      throw new UnsupportedOperationException();
    }

    public void deleteDomain(String name)
    {
      throw new UnsupportedOperationException();
    }

    public void addBusinessRule(Rule rule, BusinessRuleKey key, IDomainVersion dver) throws Exception
    {
      dver.addBusinessRule(rule, key);
    }

    public void insertBusinessRule(Rule rule, BusinessRuleKey key, int ordinal, IDomainVersion dver)
        throws Exception
    {
      dver.insertBusinessRule(rule, key, ordinal);
    }

    /**
     * Sends rule replacement through replaceElement, with a model key built from the old rule's
     * key for this version, and always reports success.
     */
    public boolean replaceRule(Rule oldRule, Rule newRule, IDomainVersion dver) throws Exception
    {
      replaceElement(oldRule, newRule, ConfigurationModelUtils.constructModelKey(
          ConfigurationModelUtils.getModelKey(oldRule), dver));
      return true;
    }

    /**
     * Removes and then inserts under the old rule's key, so the new rule takes the given position
     * in the same collection.
     */
    public void replaceRule(Rule oldRule, Rule newRule, int ordinal, IDomainVersion dver) throws Exception
    {
      BusinessRuleKey key = ConfigurationModelUtils.getBusinessRuleKey(oldRule);
      dver.removeBusinessRule(oldRule, key);
      dver.insertBusinessRule(newRule, key, ordinal);
    }

    public void removeBusinessRule(Rule rule, BusinessRuleKey key, IDomainVersion dver) throws Exception
    {
      dver.removeBusinessRule(rule, key);
    }

    public void clearRules(BusinessRuleKey key, IDomainVersion dver)
    {
      dver.clearRules(key);
    }

    public void setRuleCollection(BusinessRuleKey key, RuleCollection rc, IDomainVersion dver)
        throws Exception
    {
      dver.setRuleCollection(key, rc);
    }

    /**
     * Only the text engine is offered. A TextEngineClient is returned when the name equals its
     * template type, and null otherwise.
     */
    public IDocEngineClient getDocumentEngine(String engineName)
    {
      TextEngineClient text = new TextEngineClient();
      return text.getTemplateType().equals(engineName) ? text : null;
    }
  }

  /**
   * The controller is chosen by the element given. propagate allows for a null result when an
   * element has none.
   */
  static IElementModelController controller(IConfigurationElement element, Engine engine)
  {
    return AbstractModelController.createModelController(element, engine);
  }

  static IConfigurationElement save(Engine engine, IConfigurationElement oldElement,
      IConfigurationElement newElement, Object[] data, RenamedElements renamed) throws Exception
  {
    // The controller is picked from the new element. An oldElement of null means an add, as in the
    // Supplier save. Every caller here passes a one-slot data array.
    return controller(newElement, engine).saveChanges(oldElement, newElement, data, renamed, engine.m_dv);
  }

  /** What the designer does after a save that renamed something: every element follows. */
  static void propagate(Engine engine, RenamedElements renamed) throws Exception
  {
    // Collects the children of every container first, so the replacements in the second loop
    // happen only after the walk over the version has ended.
    Vector elements = new Vector();
    Iterator containers = engine.m_dv.getAllElements().iterator();
    while (containers.hasNext())
    {
      Collection children = ((IElementContainer)containers.next()).getAllElements();
      // A container can report null instead of an empty collection, and that case is skipped.
      if (children != null)
        elements.addAll(children);
    }
    for (Object element : elements)
    {
      IElementModelController c = controller((IConfigurationElement)element, engine);
      // A null result means the element needs no change. Otherwise the result names the old
      // element, its replacement and the key to store it under.
      IElementModelController.ReplaceElement r = c == null ? null : c.elementsRenamed(renamed, engine.m_dv);
      if (r != null)
        engine.replaceElement(r.m_oldElement, r.m_newElement, r.m_key);
    }
  }

  @Test
  void addEditRenameAndDeleteThroughControllers() throws Exception
  {
    // The Sale, Customer, Item, BigSales, Letter, Shipped and Restock elements used below all come
    // from this shared model.
    IDomainVersion dv = ModelJobsTest.model();
    Engine engine = new Engine(dv);

    // add
    IEntityDefinition supplier = TestModel.entity("Supplier", TestModel.attr("Name", SDOType.STRING),
        TestModel.reference("Items", "Item", null, true));
    // With no old element, the save adds Supplier, whose Items reference points at Item.
    save(engine, null, supplier, new Object[1], null);
    assertSame(supplier, dv.getEntityDefinition("Supplier"));
    // An empty problem list shows the version is consistent after the add.
    assertEquals("[]", ModelJobsTest.problems(dv, ModelJobsTest.allFeatures()).toString());

    // edit: rename the attributes Sale.Qty and Customer.Name and the entity Item; the rules, the
    // query, the template and the references follow
    RenamedElements renamed = new RenamedElements();
    rename(engine, dv.getEntityDefinition("Sale"), "Qty", "Quantity", renamed);
    rename(engine, dv.getEntityDefinition("Customer"), "Name", "FullName", renamed);
    IEntityDefinition item = dv.getEntityDefinition("Item");
    IEntityDefinition product = (IEntityDefinition)item.deepCopy();
    product.setName("Product");
    // Item is renamed by saving a renamed copy over it. The references in Sale and Supplier only
    // change when propagate runs.
    save(engine, item, product, new Object[1], renamed);
    propagate(engine, renamed);

    assertNull(dv.getEntityDefinition("Item"));
    assertEquals("Product", attribute(dv, "Sale", "Items").getReferredName());
    assertEquals("Product", attribute(dv, "Supplier", "Items").getReferredName());
    // Rule index 1 of Sale's collection now reads Sale.Quantity where the attribute was renamed
    // from Qty.
    assertEquals("Sale.Total=Sale.Quantity*2", dv.getRuleCollection(new BusinessRuleKey(5, "Sale")).get(1).getRuleString());
    assertTrue(dv.getQuery("BigSales").toRuleLanguageString().contains("Sale.Quantity>5"),
        dv.getQuery("BigSales").toRuleLanguageString());
    // The Letter template reaches Customer.Name through Sale.Customer, so the renamed path becomes
    // Sale.Customer.FullName.
    assertEquals("[Sale.Customer.FullName]",
        Arrays.toString(dv.getDocumentTemplate("Letter").getTemplate().getAttributePaths()));
    assertEquals("[]", ModelJobsTest.problems(dv, ModelJobsTest.allFeatures()).toString());

    // the login settings follow the renames of Item and Customer.Name, and a process that is both
    // the startup and the background process of a perspective is renamed in both places
    LoginInfo.LDAPCorrespondenceInfo ldap = new LoginInfo.LDAPCorrespondenceInfo();
    ldap.m_foreignObjName = "Item";
    ldap.m_systemUserObjName = "Customer";
    ldap.m_refToForeignAttrName = "Name";
    LoginInfo.OAuthMapping mapping = new LoginInfo.OAuthMapping();
    mapping.m_oauthField = LoginInfo.OAuthMapping.OAUTH_NAME;
    mapping.m_userAttr = "Name";
    LoginInfo login = new LoginInfo();
    login.setLDAPCorrespondence(new Vector(Arrays.asList(ldap)));
    login.setGoogleOptions(new LoginInfo.OAuthLoginOptions());
    login.getGoogleOptions().m_userObj = "Customer";
    login.getGoogleOptions().m_mapping = new Vector(Arrays.asList(mapping));
    // Returns a LoginInfo in which the LDAP foreign object Item reads Product and the Google
    // mapping of Customer.Name reads FullName.
    LoginInfo renamedLogin = ModelControllerUtils.checkLoginInfoAfterRename(login, renamed, dv);
    assertEquals("Product", ((LoginInfo.LDAPCorrespondenceInfo)renamedLogin.getLDAPCorrespondence().get(0)).m_foreignObjName);
    assertTrue(renamedLogin.getGoogleOptions().hasUserAttribute("FullName"));
    // A deep copy of the presentation is edited, so the model's own presentation is not changed by
    // this part.
    IApplicationPresentation admin = (IApplicationPresentation)dv.getApplicationPresentation("Administrator").deepCopy();
    admin.setStartupProcess("Restock");
    admin.setBackgroundProcess("Restock");
    RenamedElements processRenamed = new RenamedElements();
    processRenamed.m_processes.add(new RenamedElements.RenamedElement("Restock", "Refill", null, null));
    // Only this rename is passed in, Restock to Refill. The assert then checks the background
    // process.
    admin = (IApplicationPresentation)controller(admin, engine).elementsRenamed(processRenamed, dv).m_newElement;
    assertEquals("Refill", admin.getBackgroundProcess());

    // delete: attributes with their generated rules, the notification and the process with its rules
    controller(attribute(dv, "Sale", "Placed"), engine).deleteFromModel();
    // Deleting the first attribute of Shipped already removes Shipped's key-17 rule collection,
    // before the notification itself is deleted.
    controller((IConfigurationElement)dv.getNotificationDefinition("Shipped").getAttributes().iterator().next(),
        engine).deleteFromModel();
    assertNull(dv.getRuleCollection(new BusinessRuleKey(17, "Shipped")));
    controller(dv.getNotificationDefinition("Shipped"), engine).deleteFromModel();
    // Deleting Restock also removes its key-10 rule collection, as asserted below.
    controller(dv.getProcessDefinition("Restock"), engine).deleteFromModel();
    assertNull(attribute(dv, "Sale", "Placed"));
    // After the deletes, Sale's key-5 collection holds a single rule.
    assertEquals(1, dv.getRuleCollection(new BusinessRuleKey(5, "Sale")).size());
    assertNull(dv.getNotificationDefinition("Shipped"));
    assertNull(dv.getProcessDefinition("Restock"));
    assertNull(dv.getRuleCollection(new BusinessRuleKey(10, "Restock")));
    assertEquals("[]", ModelJobsTest.problems(dv, ModelJobsTest.allFeatures()).toString());
  }

  /**
   * Yields null once the attribute is gone, which the assert after the deletes relies on.
   */
  static EntityAttribute attribute(IDomainVersion dv, String entity, String name)
  {
    return (EntityAttribute)ConfigurationModelUtils.findElementByName(dv.getEntityDefinition(entity).getAttributes(), name);
  }

  /** The designer's edit of an entity: a copy with one attribute renamed, saved over the old one. */
  static void rename(Engine engine, IEntityDefinition entity, String oldName, String newName,
      RenamedElements renamed) throws Exception
  {
    // Both the entity and the attribute are deep copies, so the model keeps the old entity until
    // save replaces it.
    IEntityDefinition edited = (IEntityDefinition)entity.deepCopy();
    EntityAttribute attr = (EntityAttribute)ConfigurationModelUtils.findElementByName(edited.getAttributes(), oldName).deepCopy();
    attr.setName(newName);
    // Attribute keys take the form ["Attributes", name]. The old key locates the attribute and the
    // new key is where the renamed copy goes.
    edited.replaceElement(new ElementKey(new Object[] {"Attributes", oldName}), attr,
        new ElementKey(new Object[] {"Attributes", newName}));
    // save records the attribute rename into the passed RenamedElements for later use.
    save(engine, entity, edited, new Object[1], renamed);
  }

  /**
   * A form's screen-size condition follows the rename of its form once, and the text cells of a
   * form follow an attribute rename in the copy only, not in the entity the model still holds.
   */
  @Test
  void formsFollowRenamesInTheCopyOnly() throws Exception
  {
    IDomainVersion dv = ModelJobsTest.model();
    Engine engine = new Engine(dv);
    IEntityDefinition sale = dv.getEntityDefinition("Sale");
    EntityForm form = (EntityForm)sale.getForms().iterator().next();
    // The single condition points small screens at a form named Small.
    form.setResponsiveConditions(new Vector(Arrays.asList(new FormResponsiveCondition("SCREEN_WIDTH<600", "Small"))));
    RenamedElements formsRenamed = new RenamedElements();
    formsRenamed.m_entityForms.add(new RenamedElements.RenamedElement("Small", "Phone", "Sale", "Sale"));
    // Wide appears in no condition, so its rename adds nothing. The result still holds one
    // condition, now pointing at Phone.
    formsRenamed.m_entityForms.add(new RenamedElements.RenamedElement("Wide", "Tablet", "Sale", "Sale"));
    EntityForm renamedForm = (EntityForm)((IEntityDefinition)controller(sale, engine)
        .elementsRenamed(formsRenamed, dv).m_newElement).getForms().iterator().next();
    assertEquals(1, renamedForm.getResponsiveConditions().size());
    assertEquals("Phone", ((FormResponsiveCondition)renamedForm.getResponsiveConditions().get(0)).getFormName());

    // Conditions are cleared so that the second part only concerns the layout cells.
    form.setResponsiveConditions(null);
    Vector rows = ((EntityFormSection)form.getFormSections().iterator().next()).getLayout().getCells();
    // Two cells carry the same token, so the assert shows every occurrence is rewritten and not
    // just the first.
    for (int i = 0; i < 2; i++)
      rows.add(new Vector(Arrays.asList(new FormSectionLayout.LayoutCell(FormSectionLayout.LayoutCell.HTML_CELL, "<<Sale.Qty>>", null))));
    RenamedElements attrRenamed = new RenamedElements();
    rename(engine, sale, "Qty", "Quantity", attrRenamed);
    // The rename replaced Sale in the model with an edited copy, so it is fetched again. That copy
    // still holds the cells added above.
    sale = dv.getEntityDefinition("Sale");
    // elementsRenamed returns a renamed copy. The model's Sale keeps <<Sale.Qty>> because the copy
    // is never put back here.
    IEntityDefinition copy = (IEntityDefinition)controller(sale, engine).elementsRenamed(attrRenamed, dv).m_newElement;
    assertEquals("<<Sale.Qty>><<Sale.Qty>>", htmlCells(sale));
    assertEquals("<<Sale.Quantity>><<Sale.Quantity>>", htmlCells(copy));
  }

  /** The keys of the HTML cells of an entity's first form, joined. */
  static String htmlCells(IEntityDefinition entity)
  {
    // Reads only the first section of the first form. Cells that are not HTML cells are skipped,
    // and the keys are joined with no separator.
    EntityForm form = (EntityForm)entity.getForms().iterator().next();
    String keys = "";
    for (Object row : ((EntityFormSection)form.getFormSections().iterator().next()).getLayout().getCells())
      for (Object cell : (Vector)row)
        if (((FormSectionLayout.LayoutCell)cell).getType() == FormSectionLayout.LayoutCell.HTML_CELL)
          keys += ((FormSectionLayout.LayoutCell)cell).getKey();
    return keys;
  }
}

/*
 * Builds the shared test domain through DomainFactory: create() registers the Shop domain, opens
 * version 1 and adds three entities built by the entity, attr and reference helpers, which other
 * tests also call on their own. Each entity gets Database persistence info and its attributes in
 * the order given; string attributes get a length, and references are sibling relationships
 * flagged as arrays when they are lists.
 */
package com.quarevan.shared;

import java.util.HashSet;
import java.util.Vector;

import org.openadaptor.dataobjects.SDOType;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;

/**
 * The small model the job tests share, made as the designer makes one: a new version from
 * DomainFactory, then Order (Status, Qty, Total, OrderDate, a reference Customer and a list Items),
 * Customer (Name) and Item (Price, Qty).
 */
public class TestModel
{
  public static IDomainVersion create() throws Exception
  {
    // The domain is created first, and the version is then opened under that same name.
    DomainFactory.createDomain("Shop");
    IDomainVersion dv = DomainFactory.createNewVersion("Shop", 1, null);
    dv.addEntityDefinition(entity("Customer", attr("Name", SDOType.STRING)));
    dv.addEntityDefinition(entity("Item", attr("Price", SDOType.DOUBLE), attr("Qty", SDOType.INT32)));
    // Order is added after Customer and Item, the two entities its references name.
    dv.addEntityDefinition(entity("Order", attr("Status", SDOType.STRING), attr("Qty", SDOType.INT32),
        attr("Total", SDOType.DOUBLE), attr("OrderDate", SDOType.DATE),
        reference("Customer", "Customer", null, false), reference("Items", "Item", null, true)));
    return dv;
  }

  public static IEntityDefinition entity(String name, EntityAttribute... attributes) throws Exception
  {
    IEntityDefinition def = DomainFactory.createEntityDefinition();
    def.setName(name);
    def.setPersistenceInfo(new PersistenceInfo("Database"));
    Vector attrs = new Vector();
    for (EntityAttribute attr : attributes)
      attrs.add(attr);
    def.setAttributes(attrs, null);
    return def;
  }

  public static EntityAttribute attr(String name, SDOType type) throws Exception
  {
    EntityAttribute attr = new EntityAttribute(name, type);
    // Only STRING attributes get a length; 50 is the width the Oracle plug-in test expects back as
    // varchar2(50).
    if (type == SDOType.STRING)
      attr.setLength(50);
    return attr;
  }

  public static EntityAttribute reference(String name, String entity, String matching, boolean list)
      throws Exception
  {
    HashSet matchingAttrs = new HashSet();
    // With no matching attribute the set stays empty rather than holding null.
    if (matching != null)
      matchingAttrs.add(matching);
    // The last argument is the inverse of list, so a single reference passes true and a list
    // passes false, while setIsArray gets list itself.
    EntityAttribute ref = new EntityAttribute(name, entity, EntityAttribute.SIBLING_RELATIONSHIP,
        matchingAttrs, false, !list);
    ref.setIsArray(list);
    return ref;
  }
}

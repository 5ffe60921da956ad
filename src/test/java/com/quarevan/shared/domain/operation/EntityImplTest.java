/*
 * Builds entities, an entity template and a notification from model definitions, sets their values
 * and references, and checks that each survives the trip through its DataObject form and appears
 * correctly in its XML. Each test follows the same path: it creates an instance through
 * DomainFactory and sets its attribute values and references. It then rebuilds a fresh instance
 * from the first one's DataObject and compares the two value by value. Finally it checks fragments
 * of the toXML output, which is produced with an XMLHelperImpl built on the same domain version.
 */
package com.quarevan.shared.domain.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.NotificationDefinitionImpl;
import com.quarevan.shared.utils.Duration;
import com.quarevan.shared.xml.XMLHelperImpl;

/**
 * Entities, entity templates and notifications made from model definitions keep their values,
 * references and lists through their DataObject form and show them in their XML.
 */
public class EntityImplTest
{
    @Test
    public void entityKeepsValuesOfEachTypeThroughDataObjectAndXML() throws Exception
    {
        IDomainVersion dv = TestModel.create();
        // Spent holds a Duration as a plain Java object, and its extended type name is set to
        // Duration; the XML check below expects it printed as weeks, days, hours and minutes.
        EntityAttribute spent = TestModel.attr("Spent", SDOType.JAVAOBJECT);
        spent.setExtendedTypeName("Duration");
        // Sale has one attribute for each scalar SDO type, plus a document attribute, a single
        // reference (last argument false) and a list reference (last argument true).
        IEntityDefinition def = TestModel.entity("Sale", TestModel.attr("Note", SDOType.STRING),
            TestModel.attr("Count", SDOType.INT32), TestModel.attr("Big", SDOType.INT64),
            TestModel.attr("Price", SDOType.DOUBLE), TestModel.attr("Rate", SDOType.FLOAT),
            TestModel.attr("Paid", SDOType.BOOLEAN), TestModel.attr("Day", SDOType.DATE),
            TestModel.attr("At", SDOType.DATETIME), spent,
            new EntityAttribute("File", EntityAttributeType.DOCUMENT_TYPE),
            TestModel.reference("Customer", "Customer", null, false),
            TestModel.reference("Items", "Item", null, true));
        // Sale goes into dv because the XML helper below is built on dv.
        dv.addEntityDefinition(def);

        EntityImpl sale = (EntityImpl)DomainFactory.createBlankInstance(def);
        // Name/value pairs that are set on the entity and checked again after the round trip. The
        // document attribute is written through its two sub-names, .DOCTYPE and .DOCDATA. Note
        // holds XML special characters so that escaping can be checked. Big is 1L << 40 =
        // 1099511627776, which is beyond the int range. Month 0 is January, so Day is 31/01/2024.
        Object[][] values = {{"Note", "a<b>&\"c\""}, {"Count", 3}, {"Big", 1L << 40}, {"Price", 12.5},
            {"Rate", 1.5f}, {"Paid", true}, {"Day", new DateHolder(2024, 0, 31)},
            {"At", new DateTimeHolder(new GregorianCalendar(2024, 0, 31, 13, 45))},
            {"Spent", new Duration(90 * 60000L)}, {"File.DOCTYPE", "a.txt"}, {"File.DOCDATA", new byte[] {1, 2}}};
        for (Object[] v : values)
            sale.setAttributeValue((String)v[0], v[1]);
        sale.setEntityId(7);
        sale.setReferences("Customer", new ObjectReference[] {new ObjectReference("Customer", 11)});
        sale.setReferences("Items", new ObjectReference[] {new ObjectReference("Item", 21), new ObjectReference("Item", 22)});

        // back starts blank and is filled only from sale's DataObject, so every check that follows
        // shows the value came through that form.
        EntityImpl back = new EntityImpl();
        back.initialiseFromDataObject(sale.asDataObject());
        assertEquals("Sale", back.getName());
        assertEquals(7, back.getId());
        // The byte array goes through assertArrayEquals because assertEquals on arrays compares
        // references; the attribute name serves as the failure message.
        for (Object[] v : values)
            if (v[1] instanceof byte[])
                assertArrayEquals((byte[])v[1], (byte[])back.getAttributeValue((String)v[0]));
            else
                assertEquals(v[1], back.getAttributeValue((String)v[0]), (String)v[0]);
        assertEquals(11, back.getReferences("Customer")[0].m_objectId);
        // The list reference keeps its order, so index 1 is still Item 22.
        ObjectReference[] items = back.getReferences("Items");
        assertEquals("Item", items[1].m_objectName);
        assertEquals(22, items[1].m_objectId);

        String xml = sale.toXML(0, new XMLHelperImpl(dv, true, false, false, null));
        assertTrue(xml.startsWith("<business_object name=\"Sale\" id=\"7\""), xml);
        // Expected fragments: Note with &lt; &gt; &amp; &quot; escaping, Big as its full long,
        // true printed as Yes, dates as dd/MM/yyyy, and 90 * 60000 ms = 90 minutes shown as
        // 00w00d01:30. The list reference puts each object_identifier on its own CRLF-ended line
        // with a four-space indent.
        for (String part : new String[] {"name=\"Note\" value=\"a&lt;b&gt;&amp;&quot;c&quot;\"",
            "name=\"Big\" value=\"1099511627776\"", "name=\"Paid\" value=\"Yes\"",
            "name=\"Day\" value=\"31/01/2024\"", "name=\"At\" value=\"31/01/2024 13:45\"",
            "name=\"Spent\" value=\"00w00d01:30\"",
            "<reference_value name=\"Items\" > \r\n    <object_identifier name=\"Item\" id=\"21\" />\r\n"
                + "    <object_identifier name=\"Item\" id=\"22\" />"})
            assertTrue(xml.contains(part), part + " in " + xml);
    }

    @Test
    public void templateAndNotificationKeepTheirValues() throws Exception
    {
        IDomainVersion dv = TestModel.create();
        XMLHelperImpl helper = new XMLHelperImpl(dv, false, false, false, null);

        // The template comes from the Order definition that TestModel.create() already holds, so
        // no definition is added here.
        IEntityTemplate template = DomainFactory.createEntityTemplate(dv.getEntityDefinition("Order"));
        template.setAttributeValue("Status", "Open");
        template.setReferences("Items", new ObjectReference[] {new ObjectReference("Item", 5)});
        EntityTemplateImpl tBack = new EntityTemplateImpl();
        // asDataObject is reached through the implementation class, which is why the interface is
        // cast.
        tBack.initialiseFromDataObject(((EntityTemplateImpl)template).asDataObject());
        assertEquals("Order", tBack.getName());
        assertEquals("Open", tBack.getAttributeValue("Status"));
        assertEquals(5, tBack.getReferences("Items")[0].m_objectId);
        String xml = tBack.toXML(0, helper);
        // Unlike an entity, the template's root tag carries a name but no id.
        assertTrue(xml.startsWith("<business_object_template name=\"Order\" >"), xml);
        assertTrue(xml.contains("<attribute_value name=\"Status\" value=\"Open\" />"), xml);

        // The notification definition is built by hand: two plain attributes and a single
        // reference to Order.
        NotificationDefinitionImpl nd = (NotificationDefinitionImpl)DomainFactory.createNotificationDefinition();
        nd.setName("Shipped");
        Vector attrs = new Vector();
        attrs.add(TestModel.attr("Text", SDOType.STRING));
        attrs.add(TestModel.attr("Count", SDOType.INT32));
        attrs.add(TestModel.reference("Order", "Order", null, false));
        nd.setAttributes(attrs);
        // Status 3 and message "done" are given at creation; after the rebuild, getType reads 1
        // for this service-reply kind.
        INotification n = DomainFactory.createServiceReplyNotification(nd, 3, "done");
        n.setAttributeValue("Text", "sent");
        n.setAttributeValue("Count", 2);
        n.setReferences("Order", new ObjectReference[] {new ObjectReference("Order", 7)});
        // The rebuilt notification is made through the DataObject constructor from a
        // SimpleDataObject.deepCopy of the original's DataObject.
        DataObject dob = SimpleDataObject.deepCopy(((NotificationImpl)n).asDataObject());
        NotificationImpl nBack = new NotificationImpl(dob);
        assertEquals("Shipped", nBack.getName());
        assertEquals(1, nBack.getType());
        assertEquals(3, nBack.getServiceStatus());
        assertEquals("done", nBack.getMessage());
        assertEquals("sent", nBack.getAttributeValue("Text"));
        assertEquals(2, nBack.getAttributeValue("Count"));
        assertEquals(7, nBack.getReferences("Order")[0].m_objectId);
        xml = nBack.toXML(0, helper);
        assertTrue(xml.startsWith("<notification name=\"Shipped\" >"), xml);
        assertTrue(xml.contains("<attribute_value name=\"Text\" value=\"sent\" />"), xml);
        assertTrue(xml.contains("<object_identifier name=\"Order\" id=\"7\" />"), xml);
    }
}

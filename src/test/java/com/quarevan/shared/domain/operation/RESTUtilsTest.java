/*
 * Maps REST payloads in XML and JSON onto entities, encodes entities back as XML or JSON, and
 * builds node trees with XMLImportParser. A Hashtable of names lets a payload key such as state
 * stand for the Status attribute. On encoding, an IRESTEncodingCallback supplies the entities a
 * reference points at and the bytes of binary values. assertOrder holds the expected contents of
 * the sample order, so that mapXML, mapJSON and a JSON round trip are all checked against the same
 * values.
 */
package com.quarevan.shared.domain.operation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.DateHolder;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.ServiceEntityParameter;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IServiceDefinition;
import com.quarevan.shared.xml.XMLImportParser;

/**
 * REST payloads in XML and JSON become entities with their references, and entities are
 * written back as XML and JSON.
 */
public class RESTUtilsTest
{
    /** The caller's side: what the mapped order refers to, and fixed bytes for binary values. */
    private static IRESTEncodingCallback callback(final ServiceEntityParameter order)
    {
        // getReferredInstances answers only for the given order's owner entity and returns null
        // for any other entity. getBinaryData returns the bytes of "hi" whatever it is asked for.
        return new IRESTEncodingCallback() {
            public IEntity[] getReferredInstances(IEntity owner, EntityAttribute refAttr, IDomainVersion dv)
            {
                return owner == order.getOwner() ? refs(order, refAttr.getName()) : null;
            }

            public byte[] getBinaryData(String entityName, long id, String attrName)
            {
                return "hi".getBytes();
            }
        };
    }

    /**
     * Finds the reference value with the given attribute name and returns the owner entity of each
     * referenced parameter, in order. It returns an empty array when no reference has that name.
     */
    private static IEntity[] refs(ServiceEntityParameter sep, String refAttrName)
    {
        for (ServiceEntityParameter.ReferenceValue rv : sep.getReferenceValues())
            if (rv.getRefAttrName().equals(refAttrName))
            {
                IEntity[] ents = new IEntity[rv.getRefValues().length];
                for (int i = 0; i < ents.length; i++)
                    ents[i] = rv.getRefValues()[i].getOwner();
                return ents;
            }
        return new IEntity[0];
    }

    /**
     * The expected types come from the model, whatever the payload text: Qty as an Integer 3,
     * Total as a Double, OrderDate 31/01/2024 as DateHolder(2024, 0, 31), and the second item's
     * Price "10" as 10.0.
     */
    private static void assertOrder(ServiceEntityParameter sep) throws Exception
    {
        IEntity order = sep.getOwner();
        assertEquals("Order", order.getName());
        assertEquals("Open", order.getAttributeValue("Status"));
        assertEquals(3, order.getAttributeValue("Qty"));
        assertEquals(12.5, order.getAttributeValue("Total"));
        assertEquals(new DateHolder(2024, 0, 31), order.getAttributeValue("OrderDate"));
        assertEquals("Ann", refs(sep, "Customer")[0].getAttributeValue("Name"));
        IEntity[] items = refs(sep, "Items");
        assertEquals(2, items.length);
        assertEquals(10.0, items[1].getAttributeValue("Price"));
    }

    @Test
    public void payloadsBecomeEntitiesAndEntitiesArePayloads() throws Exception
    {
        IDomainVersion dv = TestModel.create();
        Hashtable names = new Hashtable();
        // The names table maps the Status attribute to the payload key "state", in both
        // directions.
        names.put("Status", "state");

        // Each Order element under the root becomes its own parameter, which gives 2 here. The
        // second order carries only state, which arrives as Status.
        ServiceEntityParameter[] xml = RESTUtils.mapXML("<orders><Order><state>Open</state><Qty>3</Qty>"
            + "<Total>12.5</Total><OrderDate>31/01/2024</OrderDate><Customer><Name>Ann</Name></Customer>"
            + "<Items><Item><Price>2.5</Price></Item><Item><Price>10</Price></Item></Items></Order>"
            + "<Order><state>New</state></Order></orders>", names, dv);
        assertEquals(2, xml.length);
        assertOrder(xml[0]);
        assertEquals("New", xml[1].getOwner().getAttributeValue("Status"));

        String json = "{\"state\":\"Open\",\"Qty\":3,\"Total\":12.5,\"OrderDate\":\"31/01/2024\","
            + "\"Customer\":{\"Name\":\"Ann\"},\"Items\":[{\"Price\":2.5},{\"Price\":10}]}";
        // mapJSON is told the entity name, since the JSON object itself does not carry it.
        ServiceEntityParameter order = RESTUtils.mapJSON(json, "Order", names, dv)[0];
        assertOrder(order);

        // Format 2 writes XML, using "state" for Status. Customer and Items come from the callback
        // and are nested as elements, and Price 10 is written as 10.0.
        String out = RESTUtils.encodeEntity(order.getOwner(), 2, names, null, null, dv, callback(order));
        for (String part : new String[] {"<Order> \r\n", "<state>Open</state>", "<OrderDate>31/01/2024</OrderDate>",
            "<Customer> \r\n<Name>Ann</Name>", "<Item> \r\n<Price>10.0</Price>"})
            assertTrue(out.contains(part), part + " in " + out);
        // Format 1 writes JSON, and reading that JSON back must give the same order again.
        out = RESTUtils.encodeEntity(order.getOwner(), 1, names, null, null, dv, callback(order));
        assertOrder(RESTUtils.mapJSON(out, "Order", names, dv)[0]);
        // Under the empty-value option, the order with no Qty or Total is still valid JSON.
        IServiceDefinition.RESTEncodingOption empty = new IServiceDefinition.RESTEncodingOption();
        empty.m_option = 1;
        out = RESTUtils.encodeEntity(xml[1].getOwner(), 1, names, null, empty, dv, callback(order));
        assertEquals("New", RESTUtils.mapJSON(out, "Order", names, dv)[0].getOwner().getAttributeValue("Status"));
    }

    @Test
    public void binaryValuesAndTextArraysTravelAsText() throws Exception
    {
        IDomainVersion dv = TestModel.create();
        dv.addEntityDefinition(TestModel.entity("Doc", TestModel.attr("Tags", SDOType.STRING),
            new EntityAttribute("File", EntityAttributeType.DOCUMENT_TYPE)));
        // A JSON array given to a string attribute is joined with '^', and a null element is
        // written as null. For the document value, the part before '#' becomes File.DOCTYPE and
        // the part after it becomes the DOCDATA bytes.
        IEntity doc = RESTUtils.mapJSON("{\"Tags\":[\"a\",1],\"File\":\"a.txt#aGk=\"}", "Doc", null, dv)[0].getOwner();
        assertEquals("a^1", doc.getAttributeValue("Tags"));
        assertEquals("a^null", RESTUtils.mapJSON("{\"Tags\":[\"a\",null]}", "Doc", null, dv)[0].getOwner().getAttributeValue("Tags"));
        assertEquals("a.txt", doc.getAttributeValue("File.DOCTYPE"));
        assertArrayEquals("hi".getBytes(), (byte[])doc.getAttributeValue("File.DOCDATA"));

        // The encoded File is the file name, then '#', then the text form of the bytes the
        // callback returns. In JSON, Tags becomes an array again; in XML, each element becomes a
        // repeated Tags element.
        String out = RESTUtils.encodeEntity(doc, 1, null, null, null, dv, callback(null));
        assertTrue(out.contains("\"Tags\": [\"a\", \r\n1]"), out);
        assertTrue(out.contains("\"File\": \"a.txt#aGk=\""), out);
        out = RESTUtils.encodeEntity(doc, 2, null, null, null, dv, callback(null));
        assertTrue(out.contains("<Tags>a</Tags> \r\n<Tags>1</Tags>"), out);
        assertTrue(out.contains("<File>a.txt#aGk=</File>"), out);
    }

    @Test
    public void importParserBuildsNodesAttributesAndLists() throws Exception
    {
        XMLImportParser parser = new XMLImportParser();
        // One XMLReader serves all three documents; each parse gets a new parser as its content
        // handler, and each result is read from that parser's root.
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(
            "<order id=\"7\"><code>A1</code><row n=\"1\"/><row n=\"2\"/><customer><name>Ann</name></customer></order>")));
        XMLImportParser.ObjectNode order = (XMLImportParser.ObjectNode)parser.getRoot();
        assertEquals("order", order.m_objectName);
        // XML attributes and text-only child elements both end up in m_attributes, keyed by their
        // names.
        assertEquals("7", order.m_attributes.get("id"));
        assertEquals("A1", order.m_attributes.get("code"));
        // A repeated element such as row is gathered into a Vector of ObjectNodes, in document
        // order.
        Vector rows = (Vector)order.m_attributes.get("row");
        assertEquals("2", ((XMLImportParser.ObjectNode)rows.get(1)).m_attributes.get("n"));
        assertEquals("Ann", ((XMLImportParser.ObjectNode)order.m_attributes.get("customer")).m_attributes.get("name"));

        // a child named as its parent, a node after text of its name, a root holding only text
        parser = new XMLImportParser();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader("<group><group><code>A1</code><code n=\"2\"/></group></group>")));
        XMLImportParser.ObjectNode inner = (XMLImportParser.ObjectNode)((XMLImportParser.ObjectNode)parser.getRoot()).m_attributes.get("group");
        // The second code element carries an attribute, so it becomes an ObjectNode and takes the
        // place of the earlier text value "A1" under the same key.
        assertEquals("2", ((XMLImportParser.ObjectNode)inner.m_attributes.get("code")).m_attributes.get("n"));
        parser = new XMLImportParser();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader("<note>hi</note>")));
        assertEquals("note", ((XMLImportParser.ObjectNode)parser.getRoot()).m_objectName);
    }
}

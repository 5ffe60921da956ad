/*
 * Checks that messages built by the client and server builders, which are arrays of data objects,
 * are read back by the server interpreter with the same values. A service request carries one
 * parameter of each kind and is compared position by position; a second form carries session,
 * process, testing flag, channel and domain. Empty arrays travel as null. Replies and four kinds
 * of notification are checked for body, receiver, component and message type. Each test builds its
 * own model, so the tests share no state.
 */
package com.quarevan.shared.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.NotificationDefinitionImpl;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.INotification;
import com.quarevan.shared.domain.operation.NotificationImpl;
import com.quarevan.shared.utils.Duration;

/**
 * Each message the builders make is read back by the interpreters with the same values.
 */
public class MessagesTest
{
    @Test
    public void serviceRequestCarriesParametersOfEachType() throws Exception
    {
        IDomainVersion dv = TestModel.create();
        // A blank Order from the model; its id is set so the read-back entity can be checked for
        // it.
        EntityImpl order = (EntityImpl)DomainFactory.createBlankInstance(dv.getEntityDefinition("Order"));
        order.setAttributeValue("Status", "Open");
        order.setEntityId(7);
        // Fifteen parameters: 0–7 are values with equals, 8 bytes, 9 null, 10 an entity, 11 an
        // identifier, then arrays of strings, entities and durations; the null in the middle
        // checks that a missing value keeps its place.
        Object[] params = {"text", 5, 6L, 1.5, true, new DateHolder(2024, 0, 31),
            new DateTimeHolder(new GregorianCalendar(2024, 0, 31, 13, 45)), new Duration(3600000L),
            "hi".getBytes(), null, order, new EntityIdentifier(3L, "Customer", "Shop"),
            new String[] {"a", "b"}, new IEntity[] {order}, new Duration[] {new Duration(60000L), new Duration(120000L)}};

        // The two flags come back as isUIClient true and isUIClientAuto false.
        MessageInterpreterServer in = new MessageInterpreterServer(
            new MessageBuilderServer().addServiceRequest("Comp", "Svc", params, true, false));
        assertTrue(in.isServiceRequest());
        assertEquals("Svc", in.getServiceName());
        assertEquals("Comp", in.getComponentName());
        assertTrue(in.isUIClient());
        assertFalse(in.isUIClientAuto());
        Object[] back = in.getServiceParameters().toArray();
        assertEquals(params.length, back.length);
        // assertEquals on objects also compares classes, so 5 must come back as Integer and 6L as
        // Long.
        for (int i = 0; i < 8; i++)
            assertEquals(params[i], back[i], "parameter " + i);
        // Arrays have no value equality, so the bytes are compared by content.
        assertArrayEquals((byte[])params[8], (byte[])back[8]);
        assertNull(back[9]);
        // The entity read back is a new instance, so it is checked by its attribute and id rather
        // than by equals.
        assertEquals("Open", ((EntityImpl)back[10]).getAttributeValue("Status"));
        assertEquals(7, ((EntityImpl)back[10]).getId());
        assertEquals(params[11], back[11]);
        assertArrayEquals((Object[])params[12], (Object[])back[12]);
        // Entities inside an array are rebuilt as well.
        assertEquals("Open", ((IEntity[])back[13])[0].getAttributeValue("Status"));
        assertArrayEquals((Object[])params[14], (Object[])back[14]);

        in = new MessageInterpreterServer(new MessageBuilderServer().addServiceRequest("Svc", new Object[] {1}, "sess", 42L, true, 3, "Shop"));
        assertEquals("sess", in.getSessionId());
        assertEquals(42L, in.getProcessId());
        assertTrue(in.isProcessInTestingMode());
        assertEquals(3, in.getChannelId());
        assertEquals("Shop", in.getDomainName());
        // The single int parameter comes back as Integer 1.
        assertEquals(1, in.getServiceParameters().iterator().next());
    }

    @Test
    public void emptyArrayParameterAndReturnAreSentAsNull() throws Exception
    {
        MessageInterpreterServer in = new MessageInterpreterServer(new MessageBuilderServer().addServiceRequest(
            "Comp", "Svc", new Object[] {new String[0], "after"}, true, false));
        // The empty array becomes null, yet "after" stays at index 1.
        assertArrayEquals(new Object[] {null, "after"}, in.getServiceParameters().toArray());
        // A reply whose body is an empty entity array reads back as null.
        assertNull(MessageInterpreter.getReply(new NotificationImpl("Svc", 1, "done",
            MessageBuilderServer.buildServiceReturn(new IEntity[0]))));
    }

    @Test
    public void repliesAndNotificationsCarryTheirBodies() throws Exception
    {
        IDomainVersion dv = TestModel.create();
        IEntity order = DomainFactory.createBlankInstance(dv.getEntityDefinition("Order"));
        order.setAttributeValue("Status", "Open");
        EntityIdentifier user = new EntityIdentifier(9L, "User", "Shop");

        // The reply notification's body is the service return built from the order.
        INotification reply = new NotificationImpl("Svc", 1, "done", MessageBuilderServer.buildServiceReturn(order));
        MessageInterpreterServer in = new MessageInterpreterServer(
            new MessageBuilderServer().addReply(user, reply, "sess", 42L, true, 17, 3));
        assertTrue(in.isReply());
        assertEquals("Open", ((IEntity)in.getReply()).getAttributeValue("Status"));
        // The static getReply on the carried notification gives the same body as the instance
        // method.
        assertEquals("Open", ((IEntity)MessageInterpreter.getReply(in.getNotification())).getAttributeValue("Status"));
        assertEquals("done", in.getNotification().getMessage());
        assertEquals(17, in.getRequestId());
        assertEquals("sess", in.getSessionId());
        assertEquals(3, in.getChannelId());
        assertTrue(in.isInTestingMode());
        assertEquals(user, in.getNotificationReceiver());

        // A notification definition made on the spot with a single string attribute, so the
        // notification has a value to carry.
        NotificationDefinitionImpl def = (NotificationDefinitionImpl)DomainFactory.createNotificationDefinition();
        def.setName("Shipped");
        Vector attrs = new Vector();
        attrs.add(TestModel.attr("Text", SDOType.STRING));
        def.setAttributes(attrs);
        INotification shipped = DomainFactory.createNotification(def);
        shipped.setAttributeValue("Text", "sent");

        // Client notification, client system notification for a domain, server system notification
        // for a component, and server delivery notification with process id 77.
        DataObject[][] messages = {new MessageBuilder().addNotification(user, shipped),
            new MessageBuilder().addSystemNotification("Shop", shipped),
            new MessageBuilderServer().addSystemNotification(user, shipped, "Mailer"),
            new MessageBuilderServer().addDeliveryNotification(user, shipped, 77L, true)};
        // The client system notification has no user, only the domain with id −1 and no entity
        // name; receivers are compared by toString.
        EntityIdentifier[] receivers = {user, new EntityIdentifier(-1L, null, "Shop"), user, user};
        // Only the system notifications name a component, and the client one always names the
        // execution engine.
        String[] components = {null, "Execution Engine", "Mailer", null};
        for (int i = 0; i < messages.length; i++)
        {
            in = new MessageInterpreterServer(messages[i]);
            // All four kinds are read as message type 1, and none as a reply.
            assertEquals(1, in.getMessageType());
            assertFalse(in.isReply());
            assertEquals("Shipped", in.getNotification().getName());
            assertEquals("sent", in.getNotification().getAttributeValue("Text"));
            assertEquals(receivers[i].toString(), in.getNotificationReceiver().toString());
            assertEquals(components[i], in.getComponentName());
        }
        // After the loop the interpreter holds the delivery notification, the only one built with
        // a process id and testing flag.
        assertEquals(77L, in.getProcessId());
        assertTrue(in.isInTestingMode());
    }
}

/*
 * Round-trips the UI data objects two ways and compares them by a text form of their DataObjects.
 * filled sets plain fields by reflection to distinct values, and tests then overwrite the fields
 * that take named constants. assertDataObjectsKept writes each object to a DataObject, reads that
 * into a new object and compares their descriptions. assertXMLKept feeds the object's XML through
 * a SAX handler into the class's own XMLParser and compares the parsed result the same way. Other
 * tests cover single cases: the old calendar format, an empty array parameter, nested parameter
 * types and XML text holding ampersands.
 */
package com.quarevan.shared.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.ModelJobsTest;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;

/**
 * The UI data objects give back the same values from their DataObject form and, where they
 * have one, from their XML read by their own XMLParser.
 */
public class DataObjectsTest
{
    /**
     * Counter shared by every call of filled and never reset, so values differ across fields and
     * across objects within a run.
     */
    private static int s_value;

    /** Gives every plain field of o a value of its own: text, numbers, and flags turned over. */
    private static <T> T filled(T o) throws Exception
    {
        // Only fields declared on the object's own class are filled; inherited fields keep their
        // values.
        for (Field f : o.getClass().getDeclaredFields())
        {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod))
                continue;
            f.setAccessible(true);
            Class t = f.getType();
            // The counter advances for every field that is not skipped, even one whose type is
            // left unset. Example: a String, an int, then a long get "v1", 2 and 1003.
            int v = ++s_value;
            if (t == String.class)
                f.set(o, "v" + v);
            else if (t == int.class || t == Integer.class)
                f.set(o, v);
            else if (t == long.class || t == Long.class)
                f.set(o, 1000L + v);
            else if (t == boolean.class)
                f.setBoolean(o, !f.getBoolean(o));
            else if (t == Boolean.class)
                f.set(o, Boolean.TRUE);
        }
        return o;
    }

    private static void set(Object o, String field, Object value) throws Exception
    {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Renders a value recursively so two objects can be compared as strings. A DataObject becomes
     * its type name and each attribute as name=value, for example T{A=x B=1 }. Object arrays are
     * bracketed, byte arrays are shown by content rather than identity, and anything else goes
     * through String.valueOf.
     */
    private static String describe(Object value)
    {
        if (value instanceof DataObject)
        {
            DataObject dob = (DataObject)value;
            StringBuffer b = new StringBuffer(dob.getType().getName()).append("{");
            for (DOAttribute attr : dob.getType().getAttributes())
                try
                {
                    b.append(attr.getName()).append("=").append(describe(dob.getAttributeValue(attr.getName()))).append(" ");
                }
                catch (Exception e)
                {
                    // The checked exception is wrapped because describe declares none.
                    throw new RuntimeException(e);
                }
            return b.append("}").toString();
        }
        if (value instanceof Object[])
        {
            StringBuffer b = new StringBuffer("[");
            for (Object o : (Object[])value)
                b.append(describe(o)).append(" ");
            return b.append("]").toString();
        }
        return value instanceof byte[] ? Arrays.toString((byte[])value) : String.valueOf(value);
    }

    private static String dataOf(Object o) throws Exception
    {
        // asDataObject is found by reflection, so any class with a public no-argument asDataObject
        // can be described.
        return describe(o.getClass().getMethod("asDataObject").invoke(o));
    }

    /** Each object's DataObject form, read into a new object, gives the same DataObject again. */
    private static void assertDataObjectsKept(Object... objects) throws Exception
    {
        for (Object o : objects)
        {
            Class c = o.getClass();
            Method read;
            try
            {
                // Classes read back either through fromDataObject or, failing that, through
                // initialiseFromDataObject.
                read = c.getMethod("fromDataObject", DataObject.class);
            }
            catch (NoSuchMethodException e)
            {
                read = c.getMethod("initialiseFromDataObject", DataObject.class);
            }
            DataObject dob = (DataObject)c.getMethod("asDataObject").invoke(o);
            // A static reader builds the new object itself; an instance reader needs a public
            // no-argument constructor and is then called on the new object.
            Object back = Modifier.isStatic(read.getModifiers()) ? read.invoke(null, dob) : c.getConstructor().newInstance();
            if (!Modifier.isStatic(read.getModifiers()))
                read.invoke(back, dob);
            // The class name is the failure message, so a failing object is named.
            assertEquals(describe(dob), dataOf(back), c.getName());
        }
    }

    /** The object that parser reads from xml has the same DataObject form as o. */
    private static void assertXMLKept(Object o, String xml, final IXMLParser parser) throws Exception
    {
        // The anonymous handler forwards SAX events to the class parser: the root element goes to
        // startElement and every deeper element to startChild, while characters and endElement are
        // passed on at every depth.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
            int m_depth;

            public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
            {
                // m_depth is tested before it is incremented, so only the outermost element sees
                // 0.
                if (m_depth++ == 0)
                    parser.startElement(attrs);
                else
                    parser.startChild(qName, attrs);
            }

            public void characters(char[] ch, int start, int length) throws SAXException
            {
                parser.characters(ch, start, length);
            }

            public void endElement(String uri, String localName, String qName) throws SAXException
            {
                m_depth--;
                parser.endElement(qName);
            }
        });
        // The parsed object is taken from the first public field on the parser whose type is
        // exactly the object's class; with no such field the test fails.
        for (Field f : parser.getClass().getFields())
            if (f.getType() == o.getClass())
            {
                assertEquals(dataOf(o), dataOf(f.get(parser)), xml);
                return;
            }
        fail("no " + o.getClass().getName() + " in " + parser.getClass().getName());
    }

    @Test
    public void calendarGanttSchedulerKanbanAndFilters() throws Exception
    {
        CalendarData calendar = filled(new CalendarData());
        // filled gave this field a counter value; it is replaced with a named constant.
        calendar.m_firstDayOfWeek = CalendarData.WEEK_FRIDAY;
        calendar.m_views = new Vector();
        calendar.m_views.add(filled(new CalendarData.CalendarView()));
        ((CalendarData.CalendarView)calendar.m_views.get(0)).m_viewType = CalendarData.CalendarView.VIEW_DAILY;
        calendar.m_resources = new Vector();
        calendar.m_resources.add(filled(new CalendarData.ResourceDefinition()));
        GanttData gantt = filled(new GanttData());
        gantt.m_views = new Vector();
        gantt.m_views.add(filled(new GanttData.GanttView()));
        ((GanttData.GanttView)gantt.m_views.get(0)).m_viewType = GanttData.GanttView.VIEW_WEEK;
        SchedulerData scheduler = filled(new SchedulerData());
        scheduler.setResourceAttributesToShow(new AttributeDisplayOptions[] {filled(new AttributeDisplayOptions("Name"))});
        KanbanData kanban = filled(new KanbanData());
        kanban.m_columns = new Vector();
        kanban.m_columns.add(filled(new KanbanData.KanbanColumn()));
        FilterAttributes filters = filled(new FilterAttributes());
        // filled leaves the Vector of filter attributes untouched, so an entry is added through
        // the public method.
        filters.addFilterAttribute("Status", "State", 80, "st", true, true, "init();", "render();", true, "=");

        assertDataObjectsKept(calendar, gantt, scheduler, kanban, filters);
        assertXMLKept(calendar, calendar.toXML(0, null), new CalendarData.XMLParser());
        assertXMLKept(gantt, gantt.toXML(0, false), new GanttData.XMLParser());
        assertXMLKept(scheduler, scheduler.toXML(0), new SchedulerData.XMLParser());
        // Kanban XML is written with an export helper built from the shared test model.
        assertXMLKept(kanban, kanban.toXML(0, ModelJobsTest.exportHelper(TestModel.create()), null), new KanbanData.XMLParser());
        assertXMLKept(filters, filters.toXML(0), new FilterAttributes.XMLParser());
    }

    @Test
    public void calendarOfTheOldFormatGetsViewsFromItsFlags() throws Exception
    {
        // Builds the old CalendarData shape by hand: three view flags, a default view and TI, with
        // no views list.
        SDOType old = new SDOType("CalendarData");
        for (String flag : new String[] {"CSM", "CSD", "CSW"})
            old.addAttribute(flag, SDOType.BOOLEAN);
        old.addAttribute("CDefView", SDOType.INT32);
        old.addAttribute("TI", SDOType.INT32);
        SimpleDataObject dob = new SimpleDataObject(old);
        // CSM and CSW are set, CSD is left unset, and the weekly view is chosen as default.
        dob.setAttributeValue("CSM", true);
        dob.setAttributeValue("CSW", true);
        dob.setAttributeValue("CDefView", CalendarData.CalendarView.VIEW_WEEKLY);
        dob.setAttributeValue("TI", 4);
        CalendarData calendar = new CalendarData();
        calendar.initialiseFromDataObject(dob);
        // The expected result is two views, month then week, with week marked default; for TI 4
        // both carry minor_tick 15.
        assertEquals("<calendar_view  type=\"month\" minor_tick=\"15\" />\r\n"
            + "<calendar_view  type=\"week\" is_default=\"true\" minor_tick=\"15\" />\r\n",
            ((CalendarData.CalendarView)calendar.m_views.get(0)).toXML(0, null)
                + ((CalendarData.CalendarView)calendar.m_views.get(1)).toXML(0, null));
        // Reads a caret-delimited string whose fourth field is the first day of the week.
        assertEquals(CalendarData.WEEK_FRIDAY, CalendarData.fromDelimitedString("n^x^x^" + CalendarData.WEEK_FRIDAY, "^").m_firstDayOfWeek);
    }

    @Test
    public void chartsPanelsAndWindows() throws Exception
    {
        IXMLHelper helper = ModelJobsTest.exportHelper(TestModel.create());
        ChartData chart = filled(new ChartData());
        chart.setChartType(ChartData.TYPE_LINE);
        chart.setTitlePosition(1);
        chart.setTitleAlignment(ChartData.ALIGN_RIGHT);
        // The title holds an ampersand and quotes, so the XML must escape them for the parser to
        // read them back.
        chart.setChartTitle("Sales & \"Costs\"");
        ChartData.ChartSeries series = filled(new ChartData.ChartSeries());
        series.m_type = ChartData.TYPE_AREA;
        series.m_aggregateFunc = ChartData.ChartSeries.AGGREGATE_FIRST;
        series.m_labelInfo = filled(new ChartData.LabelInfo());
        series.m_labelInfo.m_position = ChartData.LabelInfo.POSITION_ABOVE;
        Vector allSeries = new Vector();
        allSeries.add(series);
        chart.setSeries(allSeries);
        PanelHeader header = filled(new PanelHeader());
        PanelOperation operation = new PanelOperation("Open", PanelOperation.START_PROCESS,
            PanelOperation.LOCATION_TOP_TOOLBAR, "OpenOrder", "p=1", "open.png", true, false);
        operation.setWindowSettings(filled(new WindowData()));
        PanelToolbar toolbar = new PanelToolbar(PanelOperation.LOCATION_TOP_TOOLBAR);
        toolbar.addItem(PanelToolbar.createOperationItem(operation));
        PanelToolbar.ToolbarItem text = new PanelToolbar.ToolbarItem(PanelToolbar.ToolbarItem.TEXT);
        text.m_html = "Orders";
        toolbar.addItem(text);
        NewTabData tab = filled(new NewTabData());
        tab.m_badge = filled(new BadgeData());
        // The tooltip holds & and <, which the badge XML has to escape.
        tab.m_badge.m_tooltip = "Open & <late>";
        ResizingOptions resizing = filled(new ResizingOptions());
        FormResponsiveCondition condition = filled(new FormResponsiveCondition());

        assertDataObjectsKept(chart, header, operation, toolbar, tab, resizing, condition);
        assertXMLKept(chart, chart.toXML(0, helper), new ChartData.XMLParser());
        assertXMLKept(header, header.toXML(0, helper), new PanelHeader.XMLParser());
        assertXMLKept(operation, operation.toXML(0, helper), new PanelOperation.XMLParser());
        assertXMLKept(toolbar, toolbar.toXML(0, helper), new PanelToolbar.XMLParser());
        // Besides the class parser, the static fromXML is checked to give back the same toolbar.
        assertEquals(dataOf(toolbar), dataOf(PanelToolbar.fromXML(toolbar.toXML(0, helper))));
        // Old panel_menu XML with a group whose operand carries escaped nested operation XML; the
        // converted toolbar holds one panel operation.
        assertEquals(1, PanelToolbar.fromOldXML("<panel_menu><operation name=\"G\" type=\"group\" "
            + "operand=\"&lt;operation name='Open' type='start_process' /&gt;\" /></panel_menu>").getPanelOperations().size());
        assertXMLKept(tab, tab.toXML(0, helper), new NewTabData.XMLParser());
        assertXMLKept(resizing, resizing.toXML(0), new ResizingOptions.XMLParser());
        assertXMLKept(condition, condition.toXML(0), new FormResponsiveCondition.XMLParser());
    }

    @Test
    public void operationFromXMLKeepsItsDescriptionAndWindowAndTabSettings() throws Exception
    {
        PanelOperation operation = new PanelOperation("Open", PanelOperation.START_PROCESS,
            PanelOperation.LOCATION_TOP_TOOLBAR, "OpenOrder", "p=1", "open.png", true, false);
        operation.setDescription("Opens the order");
        operation.setWindowSettings(filled(new WindowData()));
        operation.setNewTabSettings(filled(new NewTabData()));
        assertEquals(dataOf(operation), dataOf(PanelOperation.fromXML(operation.toXML(0, ModelJobsTest.exportHelper(TestModel.create())))));
    }

    @Test
    public void settings() throws Exception
    {
        ThemeInfo theme = new ThemeInfo("Silver", "common.css", "styles/kendo.silver.min.css", "viz.css", "app.css", true);
        LoginInfo login = filled(new LoginInfo());
        OAuthOptions oauth = filled(new OAuthOptions());
        RESTOauthSettings restOauth = filled(new RESTOauthSettings());
        RESTServiceDescription rest = filled(new RESTServiceDescription());
        IncomingEmailInfo mail = filled(new IncomingEmailInfo());
        set(mail, "m_protocol", IncomingEmailInfo.PROTOCOL_IMAP);
        set(mail, "m_useDynamicSettings", false);
        PushNotificationInfo push = filled(new PushNotificationInfo());
        Vector statements = new Vector();
        statements.add("UPDATE A SET B = 1 WHERE C < 2");
        DatabaseScript script = new DatabaseScript(DatabaseScript.DATABASE_MYSQL, statements);
        // The resource name holds & and quotes, to test escaping in its XML.
        BinaryResource resource = new BinaryResource("R&D \"a\".txt", "hello".getBytes());

        assertDataObjectsKept(theme, login, oauth, restOauth, rest, mail, push, script, resource);
        assertEquals(dataOf(theme), dataOf(ThemeInfo.fromXMLString(theme.toXML())));
        assertXMLKept(login, login.toXML(0), new LoginInfo.XMLParser());
        assertXMLKept(oauth, oauth.toXML(0), new OAuthOptions.XMLParser());
        assertXMLKept(restOauth, restOauth.toXML(0), new RESTOauthSettings.XMLParser());
        assertXMLKept(rest, rest.toXML(0), new RESTServiceDescription.XMLParser());
        assertXMLKept(mail, mail.toXML(0), new IncomingEmailInfo.XMLParser());
        assertXMLKept(push, push.toXML(0), new PushNotificationInfo.XMLParser());
        assertXMLKept(script, script.toXML(0), new DatabaseScript.XMLParser());
        assertXMLKept(resource, resource.toXML(0), new BinaryResource.XMLParser());
    }

    @Test
    public void nestedEntityParametersAreDeclaredWithOwnerAndReferences() throws Exception
    {
        // Reads the type nested under the REF attribute of a ReferenceValue and checks its
        // attribute names in exact order.
        DOType nested = new ServiceEntityParameter.ReferenceValue().getSDOType().getAttribute("REF").getType();
        assertEquals("[IServParam_FQN, RO, RV]", Arrays.toString(nested.getAttributeNames()));
    }

    @Test
    public void uiRequestSendsAnEmptyArrayParameterAsNullAndKeepsTheOthers() throws Exception
    {
        UIServiceRequest back = new UIServiceRequest();
        // An empty ContextInfo array comes back as null after the DataObject round trip, while
        // "Orders" and 5 come back unchanged.
        back.initialiseFromDataObject(new UIServiceRequest("DISPLAY PICK FROM",
            new Object[] {"Orders", new ContextInfo[0], 5}, true).asDataObject());
        assertEquals("[Orders, null, 5]", Arrays.toString(back.getServiceParameters()));
    }

    @Test
    public void serviceRequestsRepliesAndResults() throws Exception
    {
        IDomainVersion dv = TestModel.create();
        // A blank instance of Order from the shared model, given one attribute value, is what the
        // ServiceEntityParameter wraps.
        EntityImpl order = (EntityImpl)DomainFactory.createBlankInstance(dv.getEntityDefinition("Order"));
        order.setAttributeValue("Status", "Open");
        ContextInfo context = new ContextInfo(new EntityIdAndName(7L, "Order"));
        QueryResult result = filled(new QueryResult());
        ImportResults imports = filled(new ImportResults());
        set(imports, "m_logFile", new BinaryResource("log.txt", "ok".getBytes()));
        set(imports, "m_relationshipsFile", new BinaryResource("rel.txt", "ok".getBytes()));
        ProcessStatus status = filled(new ProcessStatus());
        ReportResult report = filled(new ReportResult());
        UIServiceRequest request = filled(new UIServiceRequest());
        UIServiceReply reply = filled(new UIServiceReply());
        LoggerSettings logger = filled(new LoggerSettings());
        ExportOptions export = filled(new ExportOptions());
        StringMapData map = new StringMapData();
        map.getMap().put("a", "1");
        SyncLogRecord sync = filled(new SyncLogRecord());
        ServiceEntityParameter parameter = new ServiceEntityParameter(order, null);

        assertDataObjectsKept(context, result, imports, status, report, request, reply, logger, export, map, sync,
            parameter, filled(new ObjectReference()));
        // Only well-formedness is checked: the URL parameter holds &, and the parse throws if
        // toXML leaves it unescaped.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(new UIServiceRequest(
            "DISPLAY URL", new Object[] {"orders?a=1&b=2"}, false).toXML(0, null))), new DefaultHandler());
    }
}

/*
 * Carries a named UI service call with its positional parameters, a reply flag and an optional
 * repeat message, and converts it in two directions. For transport, getSDOType declares an
 * attribute layout from the current parameters, asDataObject fills a SimpleDataObject of that
 * layout, and initialiseFromDataObject refills a blank instance, recreating nested
 * IServiceParameter values by their recorded class name. For the UI, toXML writes an
 * action_request element. Its action name comes from toXMLActionName, and its body comes from
 * encodeParams, which checks the parameter layout that each service name expects. The type and the
 * data object are both derived from the same parameter array, so it must not change between
 * building the type and filling the object.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;

import java.lang.reflect.Array;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * represents a request to the UI to perform a service
 */
public class UIServiceRequest implements IServiceParameter
{
    /**
     * Service names that toXMLActionName maps, ignoring case, to the single action name
     * url_action. encodeParams has no branch for them, so their XML carries no parameter content.
     */
    public static final String HANDLE_URL_CHANNEL = "HandleURLChannel";
    public static final String HANDLE_ACCESS_TOKEN = "HandleAccessToken";
    
    /**
     * Selects the branch in encodeParams and toXMLActionName by case-insensitive comparison. A
     * null value makes toXML throw NullPointerException at the first comparison.
     */
    private String m_serviceName;
    /**
     * Positional parameters whose meaning depends on the service name. The constructor stores the
     * caller's array and the getter returns it, so edits made by the caller show up in later
     * conversions.
     */
    private Object[] m_params;
    /**
     * Starts true, so the no-argument and repeat constructors leave a reply expected unless a data
     * object says otherwise.
     */
    private boolean m_replyExpected = true;
    /**
     * Set only by the repeat constructor or read back from a data object. toXML does not write it.
     */
    private boolean m_isRepeatRequest;
    private String m_repeatMsg;
    
    /**
     * Attribute keys of the data object layout. The parameter keys get the position appended, so
     * parameter 0 is UIREQ_SI0 and an array at position 3 is UIREQ_SIA3. initialiseFromDataObject
     * tries the plain key first and falls back to the array key when that read throws.
     */
    private static final String ATTR_SERVICE_NAME = "UIREQ_SN";
    private static final String ATTR_SERVICE_PARAMS = "UIREQ_SI";
    private static final String ATTR_SERVICE_PARAMS_A = "UIREQ_SIA";
    private static final String ATTR_SERVICE_PARAMS_SIZE = "UIREQ_CIS";
    private static final String ATTR_REPLY_EXPECTED = "UIREQ_RE";
    private static final String ATTR_REPEAT_REQUEST = "UIREQ_RPT";
    private static final String ATTR_REPEAT_MSG = "UIREQ_RPTMS";
    private static final String ATTR_PROC_ID = "UIREQ_PID";
    
    /**
     * Builds a request ready for toXML or asDataObject. params may be null, which all the
     * conversions treat as having no parameters.
     */
    public UIServiceRequest(String serviceName, Object[] params, boolean replyExpected)
    {
        m_serviceName = serviceName;
        m_params = params;
        m_replyExpected = replyExpected;
    }
    
    /**
     * Leaves every field at its default, with a reply expected, for initialiseFromDataObject to
     * fill. The reflective rebuild of nested parameters also creates instances through a
     * no-argument constructor.
     */
    public UIServiceRequest()
    {
        // constructor for initialise from data object
    }
    
    /**
     * The service name and parameters stay null, so only the data object conversions apply. toXML
     * needs a service name.
     */
    public UIServiceRequest(String repeatMsg)
    {
        m_isRepeatRequest = true;
        m_repeatMsg = repeatMsg;
    }

    public String getServiceName() 
    {
        return m_serviceName;
    }

    public boolean isReplyExpected()
    {
        return m_replyExpected;
    }
    
    public boolean isRepeatRequest()
    {
        return m_isRepeatRequest;
    }
    
    public String getRepeatMessage()
    {
        return m_repeatMsg;
    }
    
    /**
     * Returns the live array, not a copy. It is null when built without parameters or when the
     * decoded count was zero or missing.
     */
    public Object[] getServiceParameters()
    {
        return m_params;
    }

    /**
     * Builds the DataObject against the type from getSDOType, so each parameter must match an
     * attribute declared there. A single IServiceParameter goes under UIREQ_SI<i> as a one-element
     * DataObject array, an array of them under UIREQ_SIA<i>, an empty array as null under
     * UIREQ_SI<i>, and anything else as the raw value.
     * Example: {"x", new P[]{a, b}} gives UIREQ_CIS=2, UIREQ_SI0="x", and UIREQ_SIA1 holding two
     * DataObjects. Throws IllegalStateException if any step throws.
     */
    @Override
    public DataObject asDataObject()
    {
        // The layout is built from the same m_params that is about to be written, so each
        // parameter key set below has a matching declaration there.
        DataObject dob = new SimpleDataObject((SDOType)getSDOType());
        try
        {
            // The class name lets an enclosing request's initialiseFromDataObject load this class
            // when this request is itself a parameter.
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue(ATTR_SERVICE_NAME, m_serviceName);
            // The count tells the reader how many positions to visit. A null parameter array
            // writes 0.
            dob.setAttributeValue(ATTR_SERVICE_PARAMS_SIZE, m_params == null ? new Integer(0) : 
                                  new Integer(m_params.length));
            dob.setAttributeValue(ATTR_REPLY_EXPECTED, new Boolean(m_replyExpected));
            dob.setAttributeValue(ATTR_REPEAT_REQUEST, new Boolean(m_isRepeatRequest));
            dob.setAttributeValue(ATTR_REPEAT_MSG, m_repeatMsg);
            if(m_params != null)
            {
                for(int i=0; i< m_params.length; ++i)
                {
                    // A single nested parameter is wrapped in a one-element array, so the reader
                    // sees DataObject[] for both single and array values. It tells them apart only
                    // by which key held the value.
                    if(m_params[i] instanceof IServiceParameter)
                    {
                        DataObject[] dobs = new DataObject[1];
                        dobs[0] = ((IServiceParameter)m_params[i]).asDataObject();
                        dob.setAttributeValue(ATTR_SERVICE_PARAMS + i, dobs);
                    }
                    else
                    {
                        // Array length and elements are read by reflection, so typed arrays of a
                        // parameter class work as well as Object[].
                        if(m_params[i] != null && m_params[i].getClass().isArray())
                        {
                            int sz = Array.getLength(m_params[i]);
                            if(sz == 0)
                            {
                                // getSDOType declared this key as STRING for an empty array, and a
                                // null here reads back as a null parameter. An empty array
                                // therefore comes back as null after a round trip.
                                dob.setAttributeValue(ATTR_SERVICE_PARAMS + i, null);
                                continue;
                            }
                            DataObject[] dobs = new DataObject[sz];
                            for(int j=0; j < sz; ++j)
                            {
                                Object elem = Array.get(m_params[i], j);
                                // An element that is not an IServiceParameter leaves its slot
                                // null, and only a message is printed.
                                if(!(elem instanceof IServiceParameter))
                                {
                                    System.err.println("Invalid parameter type in UIService Request");
                                }
                                else
                                {
                                    dobs[j] = ((IServiceParameter)elem).asDataObject();
                                }
                            }
                            dob.setAttributeValue(ATTR_SERVICE_PARAMS_A + i, dobs);
                        }
                        else
                        {
                            // Plain values, null included, are written as they are. getSDOType
                            // declares attributes for String, Integer, Long, Double, Boolean and
                            // null.
                            dob.setAttributeValue(ATTR_SERVICE_PARAMS + i, m_params[i]);
                        }
                    }
                }
                return dob;
            }
            return dob;
        }
        catch(Exception e)
        {
            // Reached when setting any attribute throws or a nested asDataObject throws. The
            // request cannot be partly converted.
            System.err.println("Exception thrown in asDataObject for UIServiceRequest");
            e.printStackTrace();
            // cannot continue
            throw new IllegalStateException("Exception thrown in asDataObject for UIServiceRequest", e);
        }
    }

    /**
     * Reverses asDataObject. A missing reply flag defaults to true, a missing repeat flag to
     * false, and a missing or zero count leaves the parameters null. Errors, including the
     * DataObjectException thrown below, are printed and rethrown as a DataObjectException, and
     * fields read before the failure keep their new values.
     */
    @Override
    public void initialiseFromDataObject(DataObject dob) throws DataObjectException
    {
        try
        {
            m_serviceName = (String)dob.getAttributeValue(ATTR_SERVICE_NAME);
            // The casts assume the types that asDataObject wrote. Any other type throws
            // ClassCastException, which the outer catch turns into DataObjectException.
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_REPLY_EXPECTED);
            m_replyExpected = (b == null ? true : b.booleanValue());
            b = (Boolean)dob.getAttributeValue(ATTR_REPEAT_REQUEST);
            m_isRepeatRequest = (b == null ? false : b.booleanValue());
            m_repeatMsg = (String)dob.getAttributeValue(ATTR_REPEAT_MSG);
            Integer i = (Integer)dob.getAttributeValue(ATTR_SERVICE_PARAMS_SIZE);
            // A negative count is treated like zero and also leaves the parameters null.
            int sz = (i == null ? 0 : i.intValue());
            if(sz > 0)
            {
                // A fresh array replaces any earlier parameters. Slots whose value was null stay
                // null.
                m_params = new Object[sz];
                for(int j=0; j < sz; ++j)
                {
                    Object o = null;
                    boolean isArray = false;
                    try
                    {
                        // The plain key is tried first. When the type holds only the array key for
                        // this position, this read throws, and the array key is read instead with
                        // the value flagged as an array.
                        o = dob.getAttributeValue(ATTR_SERVICE_PARAMS + j);
                    }
                    catch(Exception ipe)
                    {
                        o = dob.getAttributeValue(ATTR_SERVICE_PARAMS_A + j);
                        isArray = true;
                    }
                    // Null covers both null parameters and empty arrays, since both were written
                    // as null.
                    if(o == null)
                    {
                        m_params[j] = null;
                    }
                    else if(o instanceof DataObject[])
                    {
                        DataObject[] dobs = (DataObject[])o;
                        // The class is taken from the first nested object only, so every element
                        // of an array is rebuilt as that class. An empty DataObject[] throws here
                        // and is reported as an invalid data object.
                        String className = (String)dobs[0].getAttributeValue("IServParam_FQN");
                        try
                        {
                            // Loads through this class's loader without running static
                            // initialisers, so the nested class must be visible to that loader.
                            Class c = Class.forName(className, false, UIServiceRequest.class.getClassLoader());
                            // Refuses any named class that is not an IServiceParameter before
                            // creating an instance of it.
                            if(!IServiceParameter.class.isAssignableFrom(c))
                            {
                                throw new DataObjectException("Invalid data object");
                            }
                            if(isArray)
                            {
                                // Rebuilds a typed array of the loaded class. For example, two
                                // nested objects naming the same parameter class give an array of
                                // length 2, and each element initialises from its own data object.
                                m_params[j] = Array.newInstance(c, dobs.length);
                                for(int k=0; k<dobs.length; ++k)
                                {
                                    // Requires an accessible no-argument constructor on the
                                    // parameter class.
                                    Object elem = c.newInstance();
                                    ((IServiceParameter)elem).initialiseFromDataObject(dobs[k]);
                                    Array.set(m_params[j], k, elem);
                                }
                            }
                            else
                            {
                                // A single parameter is rebuilt from the one-element wrapper that
                                // asDataObject wrote.
                                m_params[j] = c.newInstance();
                                ((IServiceParameter)m_params[j]).initialiseFromDataObject(dobs[0]);
                            }
                        }
                        catch(Exception e)
                        {
                            // Reflection or nested failures lose their detail here and surface
                            // only as an invalid data object.
                            throw new DataObjectException("Invalid data object");
                        }
                    }
                    else
                    {
                        // Plain values such as String, Integer or Boolean are kept as read.
                        m_params[j] = o;
                    }
                }
            }
            else
            {
                m_params = null;
            }
        }
        catch(Throwable ee)
        {
            // Catching Throwable means errors as well as exceptions are printed and replaced by
            // the same generic DataObjectException.
            System.err.println("Exception thrown in initialiseFromDataObject for UIServiceRequest");
            ee.printStackTrace();
            throw new DataObjectException("Invalid data object");
        }
    }

    /**
     * The type depends on the current parameters, so it must be built from the same instance that
     * asDataObject writes. A null parameter or an empty array is declared as STRING, and any other
     * array takes its attribute type from element 0 only. Parameters of any other kind get no
     * attribute.
     * Exceptions are swallowed and the type built so far is returned.
     */
    @Override
    public DOType getSDOType()
    {
        SDOType type = new SDOType("UIServiceRequest");
        try
        {
            // The fixed attributes come first and do not depend on the parameters.
            type.addAttribute("IServParam_FQN", SDOType.STRING);
            type.addAttribute(ATTR_SERVICE_NAME, SDOType.STRING);
            type.addAttribute(ATTR_SERVICE_PARAMS_SIZE, SDOType.INT32);
            type.addAttribute(ATTR_REPLY_EXPECTED, SDOType.BOOLEAN);
            type.addAttribute(ATTR_REPEAT_REQUEST, SDOType.BOOLEAN);
            type.addAttribute(ATTR_REPEAT_MSG, SDOType.STRING);
            type.addAttribute(ATTR_PROC_ID, SDOType.INT64);
            if(m_params != null)
            {
                for(int i=0; i< m_params.length; ++i)
                {
                    // Null is declared as STRING so that asDataObject can write null under this
                    // key.
                    if(m_params[i] == null)
                    {
                        type.addAttribute(ATTR_SERVICE_PARAMS + i, SDOType.STRING);
                    }
                    else if(m_params[i] instanceof IServiceParameter)
                    {
                        // A nested parameter declares its own type as the attribute type, under
                        // the plain key that asDataObject writes.
                        type.addAttribute(ATTR_SERVICE_PARAMS + i, ((IServiceParameter)m_params[i]).getSDOType());
                    }
                    else if(m_params[i] instanceof String)
                    {
                        type.addAttribute(ATTR_SERVICE_PARAMS + i, SDOType.STRING);
                    }
                    else if(m_params[i] instanceof Integer)
                    {
                        type.addAttribute(ATTR_SERVICE_PARAMS + i, SDOType.INT32);
                    }
                    else if(m_params[i] instanceof Long)
                    {
                        type.addAttribute(ATTR_SERVICE_PARAMS + i, SDOType.INT64);
                    }
                    else if(m_params[i] instanceof Double)
                    {
                        type.addAttribute(ATTR_SERVICE_PARAMS + i, SDOType.DOUBLE);
                    }
                    else if(m_params[i] instanceof Boolean)
                    {
                        type.addAttribute(ATTR_SERVICE_PARAMS + i, SDOType.BOOLEAN);
                    }
                    else if(m_params[i].getClass().isArray())
                    {
                        // An empty array has no element to take the type from, so it is declared
                        // as a null parameter is, and asDataObject writes it as null.
                        if(Array.getLength(m_params[i]) == 0)
                        {
                            type.addAttribute(ATTR_SERVICE_PARAMS + i, SDOType.STRING);
                            continue;
                        }
                        // Only element 0 decides the declared type, so the other elements are
                        // assumed to share its layout.
                        Object elem = Array.get(m_params[i], 0);
                        if(!(elem instanceof IServiceParameter))
                        {
                            // If element 0 is not an IServiceParameter, no attribute is declared
                            // for this position.
                            System.err.println("Invalid parameter type in UIService Request");
                        }
                        else
                        {
                            type.addAttribute(ATTR_SERVICE_PARAMS_A + i, ((IServiceParameter)elem).getSDOType());
                        }
                    }
                }
                return type;
            }
        }
        catch(Exception e)
        {
        }
        return type;
    }
    
    /**
     * Encodes this action request in XML
     */
    public String toXML(int ident, IXMLHelper helper) throws Exception
    {
        // Returns the element as a string for the caller to insert. ident is the indentation level
        // of this element, and nested parts use ident plus 2.
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<action_request");
        // The action name is resolved before any parameter is checked, so an unknown service name
        // throws before any parameter checks.
        String actionName = toXMLActionName();
        buffer.append(" action_name=\"");
        buffer.append(actionName);
        buffer.append("\" reply_expected=\"");
        // Written as true or false.
        buffer.append(m_replyExpected);
        buffer.append("\" > \r\n");
        // With null or empty parameters, the action_request element has no body. For example, the
        // service find with a single Query gives action_name="run_query" reply_expected="true"
        // around a run_query_params element.
        if(m_params != null && m_params.length > 0)
        {
            encodeParams(ident + 2, helper, buffer);
        }
        Utils.identLine(ident, buffer);
        buffer.append("</action_request> \r\n");
        return buffer.toString();
    }

    /**
     * Called from toXML only with a non-empty parameter array. Each branch checks the layout for
     * its service name and throws an Exception naming the service when the layout does not match.
     * Names that toXMLActionName accepts but no branch handles add nothing.
     */
    private void encodeParams(int ident, IXMLHelper helper, StringBuffer buffer) throws Exception
    {
        IEntity entity = null;
        if(m_serviceName.equalsIgnoreCase("ENTER NEW"))
        {
            // xml parameters are in object_name, template
            if(m_params.length != 3)
            {
                throw new Exception("Invalid parameters for " + m_serviceName);
            }
            if(!(m_params[0] instanceof String))
            {
                throw new Exception("Invalid parameters for " + m_serviceName);
            }
            Utils.identLine(ident, buffer);
            buffer.append("<enter_new_params object_name=\"");
            buffer.append((String)m_params[0]);
            buffer.append("\"");
            if(m_params[2] instanceof String)
            {
                buffer.append(" form_name=\"");
                buffer.append((String)m_params[2]);
                buffer.append("\"");
            }
            buffer.append("> \r\n");
            // The cast throws ClassCastException when the second parameter is neither null nor an
            // IEntityTemplate.
            IEntityTemplate template = (IEntityTemplate)m_params[1];
            if(template != null)
            {
                buffer.append(template.toXML(ident + 2, helper));
                buffer.append("\r\n");
            }
            Utils.identLine(ident, buffer);
            buffer.append("</enter_new_params> \r\n");
        }
        else if(m_serviceName.equalsIgnoreCase("EDIT") || m_serviceName.equalsIgnoreCase("VIEW"))
        {
            // parameter is either an entity or entity name and entity id
            if(m_params == null || m_params.length < 2)
            {
                throw new Exception("Invalid parameters for " + m_serviceName);
            }
            if(m_params[0] instanceof IEntity)
            {
                entity = (IEntity)m_params[0];
            }
            String formName = null;
            // In the entity layout the form name is read only when there are exactly three
            // parameters. In the name layout it must be the fourth of exactly four.
            if(entity != null && m_params.length == 3 && m_params[2] instanceof String)
            {
                formName = (String)m_params[2];
            }
            if(entity == null && m_params.length == 4 && m_params[3] instanceof String)
            {
                formName = (String)m_params[3];
            }
            
            // determine whether to ro or not
            boolean readOnly = false;
            // Read-only comes from position 1 after an entity, or from position 2 after a name and
            // id, and defaults to false. For example, {"Order", 42L, Boolean.TRUE, "Main"} gives
            // form_name="Main" read_only="true" and an EntityIdAndName with id 42 and name Order.
            if(entity != null && m_params[1] instanceof Boolean)
            {
                readOnly = ((Boolean)m_params[1]).booleanValue();
            }
            if(entity == null && m_params.length >= 3 && m_params[2] instanceof Boolean)
            {
                readOnly = ((Boolean)m_params[2]).booleanValue();
            }

            Utils.identLine(ident, buffer);
            buffer.append("<edit_view_params");
            if(formName != null)
            {
                buffer.append(" form_name=\"");
                buffer.append(formName);
                buffer.append("\"");
            }
            buffer.append(" read_only=\"");
            buffer.append(readOnly);
            buffer.append("\"");
            buffer.append("> \r\n");
            // Without an entity, position 1 is cast to Long and position 0 to String, so other
            // types there throw ClassCastException.
            if(entity != null)
            {
                buffer.append(entity.toXML(ident + 2, helper));
                buffer.append("\r\n");
            }
            else
            {
                // name and id
                buffer.append(new EntityIdAndName((Long)m_params[1], (String)m_params[0]).toXML(ident + 2));
            }
            Utils.identLine(ident, buffer);
            buffer.append("</edit_view_params> \r\n");
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT") ||
                m_serviceName.equalsIgnoreCase("DOWNLOAD DOCUMENT"))
        {
            // either a document or a report result
            if(m_params == null || m_params.length == 0)
            {
                throw new Exception("Invalid parameters for " + m_serviceName);
            }
            Utils.identLine(ident, buffer);
            buffer.append("<display_document_params");
            // document_name is added only for a String first parameter, and a ReportResult second
            // parameter is nested inside. Either may be absent, leaving an empty element.
            if(m_params[0] instanceof String)
            {
                buffer.append(" document_name=\"");
                buffer.append((String)m_params[0]);
                buffer.append("\"");
            }
            buffer.append("> \r\n");
            if(m_params.length > 1 && m_params[1] instanceof ReportResult)
            {
                buffer.append(((ReportResult)m_params[1]).toXML(ident + 2));
                buffer.append("\r\n");
            }
            Utils.identLine(ident, buffer);
            buffer.append("</display_document_params> \r\n");
        }
        else if(m_serviceName.equalsIgnoreCase("PICK") || m_serviceName.equalsIgnoreCase("DISPLAY"))
        {
            // Needs at least three parameters with a Query first. The multi-select flag defaults
            // to false unless position 1 is a Boolean.
            if(m_params == null || m_params.length < 3 || (!(m_params[0] instanceof Query)))
            {
                throw new Exception("Invalid parameters for " + m_serviceName);
            }
            // multi_select and no_confirmation are optional and default to false
            boolean multiSelect = false;
            if(m_params[1] instanceof Boolean)
            {
                multiSelect = ((Boolean)m_params[1]).booleanValue();
            }
            boolean noConfirmation = false;
            // The position of the no-confirmation flag depends on the length: exactly three reads
            // it from position 2, exactly four from position 3, and a longer array leaves it
            // false.
            if(m_params.length == 3 && m_params[2] instanceof Boolean)
            {
                noConfirmation = ((Boolean)m_params[2]).booleanValue();
            }
            // for display pick from we may have additional no confirmation flag as last parameter
            if(m_params.length == 4 && m_params[3] instanceof Boolean)
            {
                noConfirmation = ((Boolean)m_params[3]).booleanValue();
            }
            Utils.identLine(ident, buffer);
            buffer.append("<display_pick_from_params multi_select=\"");
            buffer.append(multiSelect);
            buffer.append("\" no_confirmation_for_one=\"");
            buffer.append(noConfirmation);
            buffer.append("\" > \r\n");
            buffer.append(((Query)m_params[0]).toXML(ident + 2, helper));
            buffer.append("\r\n");	
                
            // for display pick_from we also expect an additional parameter (the third)
            // which is an array of context info objects            
            if(m_params.length == 4 && m_params[2] instanceof ContextInfo[])
            {
                ContextInfo[] ci = (ContextInfo[])m_params[2];
                for(int i=0; i<ci.length; ++i)
                {
                    buffer.append(ci[i].toXML(ident + 2, helper));
                    buffer.append("\r\n");
                }
            }
                
            Utils.identLine(ident, buffer);
            buffer.append("</display_pick_from_params>\r\n");
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY MESSAGE") || 
                m_serviceName.equalsIgnoreCase("DISPLAY QUESTION"))
        {
            // message is a string and second param is a boolean
            if(m_params == null || m_params.length != 2 || (!(m_params[0] instanceof String)) || 
               !(m_params[1] instanceof Boolean))
            {
                throw new Exception("Invalid parameters for " + m_serviceName);
            }
            // The message passes through helper.getString with a null first argument and then
            // through ParserUtils.toXMLString before it goes into the attribute. The required
            // Boolean second parameter is not written.
            Utils.identLine(ident, buffer);
            buffer.append("<display_message_question_params message=\"");
            // translate the message first if possible
            buffer.append(ParserUtils.toXMLString(helper.getString(null, (String)m_params[0])));
            buffer.append("\" is_question=\"");
            // is_question is true only for DISPLAY QUESTION, in any letter case.
            buffer.append(m_serviceName.equalsIgnoreCase("DISPLAY QUESTION"));
            buffer.append("\" /> \r\n");
        }
        else if(m_serviceName.equalsIgnoreCase("FIND"))
        {
            // first parameter is query object
            if(m_params == null || m_params.length != 1 || (!(m_params[0] instanceof Query)))
            {
                throw new Exception("Invalid parameters for " + m_serviceName);
            }
            // Needs exactly one parameter, a Query, which is nested inside run_query_params.
            Utils.identLine(ident, buffer);
            buffer.append("<run_query_params> \r\n");
            buffer.append(((Query)m_params[0]).toXML(ident + 2, helper));
            buffer.append("\r\n");
            Utils.identLine(ident, buffer);
            buffer.append("</run_query_params> \r\n");
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY URL"))
        {
            // parameter is a string  representing the url
            if(m_params == null || m_params.length == 0 || (!(m_params[0] instanceof String)))
            {
                throw new Exception("Invalid parameters for " + m_serviceName);
            }
            Utils.identLine(ident, buffer);
            // The URL is escaped with ParserUtils.toXMLString for use in an attribute. Any
            // parameters after the first are ignored.
            buffer.append("<display_url_params url=\"");
            buffer.append(ParserUtils.toXMLString((String)m_params[0]));
            buffer.append("\" /> \r\n");
        }
        else if(m_serviceName.equalsIgnoreCase("EXEC_SCRIPT"))
        {
            // parameters are a string representing the script to execute and a boolean
            if(m_params == null || m_params.length != 2 || (!(m_params[0] instanceof String)) || 
               !(m_params[1] instanceof Boolean))
            {
                throw new Exception("Invalid parameters for " + m_serviceName);
            }
            // Only the script text is written, escaped as element content. The Boolean second
            // parameter is checked but not encoded.
            Utils.identLine(ident, buffer);
            buffer.append("<execute_script>");
            buffer.append(ParserUtils.toXMLString((String)m_params[0]));
            buffer.append("</execute_script> \r\n");
        }
    }
    
    
    
    /**
     * Returns the XML action name for the service name
     */
    public String toXMLActionName() throws Exception
    {
        // Comparisons ignore case, so find and FIND both give run_query. A null service name
        // throws NullPointerException at the first comparison.
        String actionName = null;
        if(m_serviceName.equalsIgnoreCase("ENTER NEW"))
        {
            actionName = "enter_new";
        }
        else if(m_serviceName.equalsIgnoreCase("EDIT"))
        {
            actionName = "edit";
        }
        else if(m_serviceName.equalsIgnoreCase("VIEW"))
        {
            actionName = "view";
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT"))
        {
            actionName = "display_document";
        }
        else if(m_serviceName.equalsIgnoreCase("DOWNLOAD DOCUMENT"))
        {
            actionName = "download_document";
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY"))
        {
            actionName = "display";
        }
        else if(m_serviceName.equalsIgnoreCase("PICK"))
        {
            actionName = "pick_from";
        }
        else if(m_serviceName.equalsIgnoreCase("FIND"))
        {
            actionName = "run_query";
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY MESSAGE"))
        {
            actionName = "display_message";
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY QUESTION"))
        {
            actionName = "display_question";
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY URL"))
        {
            actionName = "display_url";
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY PERSPECTIVE"))
        {
            actionName = "display_perspective";
        }
        else if(m_serviceName.equalsIgnoreCase("DISPLAY LAYOUT"))
        {
            actionName = "display_layout";
        }
        else if(m_serviceName.equalsIgnoreCase("PRINT FORM"))
        {
            actionName = "print_form";
        }
        else if(m_serviceName.equalsIgnoreCase(HANDLE_URL_CHANNEL) ||
                m_serviceName.equalsIgnoreCase(HANDLE_ACCESS_TOKEN))
        {
            actionName = "url_action";
        }
        else if(m_serviceName.equalsIgnoreCase("SAVE SCREEN"))
        {
            actionName = "save_screen";
        }
        else if(m_serviceName.equalsIgnoreCase("MOBILE CAMERA SNAP INTO"))
        {
            actionName = "mobile_camera_snap";
        }
        else if(m_serviceName.equalsIgnoreCase("MOBILE CAMERA GET INTO"))
        {
            actionName = "mobile_camera_get";
        }
        else if(m_serviceName.equalsIgnoreCase("MOBILE GET LOCATION INTO"))
        {
            actionName = "mobile_get_location";
        }
        else if(m_serviceName.equalsIgnoreCase("MOBILE START LOCATION WATCH INTO"))
        {
            actionName = "mobile_watch_location";
        }
        else if(m_serviceName.equalsIgnoreCase("MOBILE STOP LOCATION WATCH FROM"))
        {
            actionName = "mobile_stop_watch";
        }
        else if(m_serviceName.equalsIgnoreCase("MOBILE SUBSCRIBE"))
        {
            actionName = "mobile_subscribe";
        }
        else if(m_serviceName.equalsIgnoreCase("CLOSE TAB"))
        {
            actionName = "close_tab";
        }
        else if(m_serviceName.equalsIgnoreCase("EXEC_SCRIPT"))
        {
            actionName = "exec_script";
        }
        // Any name outside the list throws here, which also stops toXML before any parameter is
        // encoded.
        if(actionName == null)
        {
            throw new Exception("Unrecognized user action " + m_serviceName);
        }
        return actionName;
    }
}

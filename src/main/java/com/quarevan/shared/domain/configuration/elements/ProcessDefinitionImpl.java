/*
 * Holds one process definition's settings and converts them between three forms: a
 * SimpleDataObject whose schema is built once into shared static SDOTypes, a process_definition
 * XML element written by toXML, and that same element read back by the nested XMLParser.
 * asDataObject and initialiseFromDataObject form the data-object pair, and deepCopy chains them to
 * produce a copy. Both directions use the ATTR_* keys, which must match the attributes registered
 * in initType. Rule collections are not stored on the object: toXML and getShortDescription fetch
 * them from a helper using a BusinessRuleKey built from the process name, and the parser hands the
 * ones it reads to its helper. The values -1 for the background delay and id, and the default
 * isolation level, mark settings that are unset.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.ProcessModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The name, description, category and last-changed fields (m_name and the others) come from
 * AbstractConfigurationElement; this class adds the process-specific settings and their
 * serialisation.
 */
public class ProcessDefinitionImpl extends AbstractConfigurationElement
        implements IProcessDefinition, IServiceParameter {
    /**
     * Text forms of the isolation levels used in the XML isolation_level attribute;
     * toIsolationLevelString and toIsolationLevel convert between these strings and the
     * IProcessDefinition integer constants.
     */
    public static final String ISOLATION_LEVEL_DEFAULT_STR = "DEFAULT";
    public static final String ISOLATION_LEVEL_READ_COMMITTED_STR = "READ COMMITTED";
    public static final String ISOLATION_LEVEL_READ_UNCOMMITTED_STR = "READ UNCOMMITTED";
    public static final String ISOLATION_LEVEL_READ_REPEATABLE_STR = "REPEATABLE READ";
    public static final String ISOLATION_LEVEL_SERIALIZABLE_STR = "SERIALIZABLE";

    /**
     * Attribute keys of the data object form; each one must also be registered in initType,
     * because asDataObject sets values against s_type and initialiseFromDataObject reads them back
     * by the same key.
     */
    public static final String ATTR_NAME = "Name";
    public static final String ATTR_DESCRIPTION = "Description";
    public static final String ATTR_CATEGORY = "Cat";
    public static final String ATTR_LAST_CHANGED = "LCD";
    public static final String ATTR_COMPONENT_NAME = "CompName";
    public static final String ATTR_PARAMETERS = "Parameters";
    public static final String ATTR_PARAM_STRING = "Param";
    public static final String ATTR_CANCEL = "Canc";
    public static final String ATTR_FP = "FP";
    public static final String ATTR_MAKE_LONG = "MB";
    public static final String ATTR_USER_NAME = "UN";
    public static final String ATTR_USER_DEFINED = "UD";
    public static final String ATTR_TRIGGER_OPTION = "TO";
    public static final String ATTR_USER_DEF_ACTIVE = "UDA";
    public static final String ATTR_PARENT_PROC = "PP";
    public static final String ATTR_IS_SPA = "SPA";
    public static final String ATTR_ISOLATION_LEVEL = "TIL";
    public static final String ATTR_ID = "ID";

    /**
     * Shared by all instances: built once by the first constructor call and then reused by
     * getSDOType and asDataObject; s_paramType is the element type of the Parameters array.
     */
    private static transient SDOType s_type;
    private static transient SDOType s_paramType;

    private String m_componentName;
    /**
     * Holds String entries only; getShortDescription, asDataObject and toXML cast each element to
     * String.
     */
    private Collection m_paramTypes;
    private boolean m_disallowCancel;
    private boolean m_handlesForgottenPwd;
    /**
     * -1 means no background delay is set: toXML leaves out make_bgnd in that case, and the
     * readers fall back to -1 when the value is absent.
     */
    private int m_makeBgndAfter = -1;
    private String m_userName;
    private boolean m_isUserDefined;
    private boolean m_userDefinedActive;
    private String m_triggerOption;
    private String m_parentProc;
    private boolean m_isSPA;
    private int m_transactionIsolationLevel = IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_DEFAULT; //default isolation Level
    /**
     * -1 means no id; unlike the delay, toXML always writes it, so a parsed element can carry
     * id="-1".
     */
    private long m_id = -1;

    public ProcessDefinitionImpl() {
        // Locking on the class object makes sure only one thread builds the shared types, so no
        // instance sees a half-filled s_type.
        synchronized (ProcessDefinitionImpl.class) {
            if (s_type == null) {
                initType();
            }
        }
        // An empty Vector rather than null, so a new definition reports no parameters instead of
        // failing on iteration.
        m_paramTypes = new Vector();
    }

    @Override
    public DOType getSDOType() {
        return s_type;
    }

    @Override
    public IConfigurationElement deepCopy() {
        ProcessDefinitionImpl copy = new ProcessDefinitionImpl();
        try {
            VersionInfo vi = new VersionInfo();
            vi.fromString("0.34");
            // The copy goes through the data object form, so the copy gets its own Vector of
            // parameters built by initialiseFromDataObject; only attributes present in s_type are
            // carried across.
            copy.initialiseFromDataObject(this.asDataObject(vi), vi);
        } catch (DataObjectException doe) {
            //do nothing IGNORE all and return empty copy
        }
        return copy;
    }

    @Override
    public String getModelControllerClassName() {
        return ProcessModelController.class.getName();
    }

    @Override
    public String getImplementationComponentName() {
        return m_componentName;
    }

    @Override
    public void setImplementationComponentName(String name) {
        m_componentName = name;
    }

    @Override
    public Collection getParameterTypes() {
        // Returns the collection that is held, not a copy, so changes made through it change this
        // definition.
        return m_paramTypes;
    }

    /**
     * Gets Short description as a string.
     * Short description of process definition is:
     * 1. Description of process definition
     * 2. Input parameters
     * 3. Name of custom implementation component or Default business rules implementation
     */
    @Override
    public String getShortDescription(IDescriptionHelper helper) {
        // Example: description "Sync", parameters a and b, no component gives "Description: Sync",
        // then "Process input: a,b", then the rule description, each line ending in CRLF.
        StringBuffer b = new StringBuffer();

        // A null or empty description leaves out the whole Description line rather than printing
        // an empty one.
        if (m_description != null && m_description.length() > 0) {
            b.append("Description: ");
            b.append(m_description);
            b.append("\r\n");
        }

        b.append("Process input: ");
        if (m_paramTypes != null && m_paramTypes.size() > 0) {
            int i = 0;
            // The index i is used only to put a comma before every entry except the first, so two
            // entries produce "a,b" with no trailing comma.
            for (Iterator iter = m_paramTypes.iterator(); iter.hasNext(); i++) {
                String param = (String) iter.next();
                if (i != 0) {
                    b.append(",");
                }
                b.append(param);
            }
        } else {
            b.append("none");
        }
        b.append("\r\n");

        if (m_componentName == null) {
            //Get the process rules
            BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, m_name);
            // With no custom component, the process is described by the rule collection for its
            // before-started event; if the helper has none, only the line break below is added.
            RuleCollection rc = helper.getRuleCollection(brk);
            if (rc != null) {
                b.append(rc.getShortDescription(helper));
            }
        } else {
            b.append("Custom component: ").append(m_componentName);
        }
        b.append("\r\n");

        return b.toString();
    }

    @Override
    public void setParameterTypes(Collection parameters) {
        // Null is turned into an empty Vector so the held collection is never null after this
        // call; a non-null argument is stored as given, so later changes by the caller show
        // through.
        if (parameters == null) {
            m_paramTypes = new Vector();
        } else {
            m_paramTypes = parameters;
        }
    }

    @Override
    public String getParentProcess() {
        return m_parentProc;
    }

    @Override
    public void setParentProcess(String procName) {
        m_parentProc = procName;
    }

    @Override
    public long getId() {
        return m_id;
    }

    @Override
    public void setId(long id) {
        m_id = id;
    }

    @Override
    public boolean disallowCancel() {
        return m_disallowCancel;
    }

    @Override
    public void setDisallowCancel(boolean value) {
        m_disallowCancel = value;
    }

    @Override
    public boolean handlesForgottenPassword() {
        return m_handlesForgottenPwd;
    }

    @Override
    public void setHandlesForgottenPassword(boolean value) {
        m_handlesForgottenPwd = value;
    }

    @Override
    public String getUserName() {
        return m_userName;
    }

    @Override
    public int makeBackgroundAfter() {
        return m_makeBgndAfter;
    }

    @Override
    public void setMakeBackgroundAfter(int seconds) {
        m_makeBgndAfter = seconds;
    }

    @Override
    public void setUserName(String name) {
        m_userName = name;
    }

    @Override
    public boolean isUserDefined() {
        return m_isUserDefined;
    }

    @Override
    public void setUserDefined(boolean value) {
        m_isUserDefined = value;
    }

    public boolean isUserDefinedActive() {
        return m_userDefinedActive;
    }

    public void setUserDefinedActive(boolean b) {
        m_userDefinedActive = b;
    }

    @Override
    public String getTriggerOption() {
        return m_triggerOption;
    }

    public void setTriggerOption(String option) {
        m_triggerOption = option;
    }

    @Override
    public boolean startsSPAMode() {
        return m_isSPA;
    }

    @Override
    public void setStartsSPAMode(boolean value) {
        m_isSPA = value;
    }

    @Override
    public int getTransactionIsolationLevel() {
        return m_transactionIsolationLevel;
    }

    @Override
    public void setTransactionIsolationLevel(int level) {
        m_transactionIsolationLevel = level;
    }


    @Override
    public DataObject asDataObject() {
        // The one-argument forms build a fixed VersionInfo from the string "0.34" and delegate to
        // the versioned overload.
        VersionInfo vi = new VersionInfo();
        vi.fromString("0.34");
        return asDataObject(vi);
    }

    @Override
    public DataObject asDataObject(VersionInfo productVersion) {
        // Every call creates a new object of the shared type; the booleans and numbers are boxed
        // because attribute values are objects.
        SimpleDataObject dataObject = new SimpleDataObject(s_type);
        try {
            // Stores the runtime class name so a reader of the data object can tell which
            // implementation produced it.
            dataObject.setAttributeValue("IServParam_FQN", getClass().getName());
            dataObject.setAttributeValue(ATTR_NAME, m_name);
            dataObject.setAttributeValue(ATTR_DESCRIPTION, m_description);
            dataObject.setAttributeValue(ATTR_CATEGORY, m_category);
            dataObject.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
            dataObject.setAttributeValue(ATTR_COMPONENT_NAME, m_componentName);
            dataObject.setAttributeValue(ATTR_CANCEL, new Boolean(m_disallowCancel));
            dataObject.setAttributeValue(ATTR_FP, new Boolean(m_handlesForgottenPwd));
            dataObject.setAttributeValue(ATTR_USER_DEFINED, new Boolean(m_isUserDefined));
            dataObject.setAttributeValue(ATTR_USER_DEF_ACTIVE, new Boolean(m_userDefinedActive));
            dataObject.setAttributeValue(ATTR_USER_NAME, m_userName);
            dataObject.setAttributeValue(ATTR_MAKE_LONG, new Integer(m_makeBgndAfter));
            dataObject.setAttributeValue(ATTR_TRIGGER_OPTION, m_triggerOption);
            dataObject.setAttributeValue(ATTR_PARENT_PROC, m_parentProc);
            dataObject.setAttributeValue(ATTR_IS_SPA, new Boolean(m_isSPA));
            dataObject.setAttributeValue(ATTR_ISOLATION_LEVEL, new Integer(m_transactionIsolationLevel));
            dataObject.setAttributeValue(ATTR_ID, new Long(m_id));

            // No parameters are written as a null attribute; initialiseFromDataObject turns null
            // back into an empty Vector, so an empty list survives the round trip.
            if (m_paramTypes == null || m_paramTypes.size() == 0) {
                dataObject.setAttributeValue(ATTR_PARAMETERS, null);
            } else {
                // Each parameter string is wrapped in its own ProcessParamType object under the
                // Param key; for example, two parameters give an array of two objects.
                DataObject[] dobs = new DataObject[m_paramTypes.size()];
                int i = 0;
                for (Iterator iter = m_paramTypes.iterator(); iter.hasNext(); i++) {
                    String param = (String) iter.next();
                    dobs[i] = new SimpleDataObject(s_paramType);
                    dobs[i].setAttributeValue(ATTR_PARAM_STRING, param);
                }
                dataObject.setAttributeValue(ATTR_PARAMETERS, dobs);
            }
        } catch (InvalidParameterException ipe) {
        }

        return dataObject;
    }

    @Override
    public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
        VersionInfo vi = new VersionInfo();
        vi.fromString("0.34");
        initialiseFromDataObject(dob, vi);
    }

    @Override
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {

        try {
            // Name is the only required attribute: a missing key or a null value both end in
            // DataObjectException before any other field is changed.
            m_name = (String) dob.getAttributeValue(ATTR_NAME);

            if (m_name == null) {
                throw new DataObjectException("Name is not defined for the process in data object");
            }
        } catch (InvalidParameterException ipe) {
            throw new DataObjectException("Name attribute is not defined in data object for process");
        }

        try {
            // If Description is missing, a message goes to standard error and m_description keeps
            // whatever value it already had, whereas category below is reset to null.
            m_description = (String) dob.getAttributeValue(ATTR_DESCRIPTION);
        } catch (InvalidParameterException ipe) {
            System.err.println("Description attribute is not defined in data object for process. Using default value.");
        }

        try {
            m_category = (String) dob.getAttributeValue(ATTR_CATEGORY);
        } catch (InvalidParameterException ipe) {
            m_category = null;
        }

        try {
            m_lastChanged = (DateTimeHolder) dob.getAttributeValue(ATTR_LAST_CHANGED);
        } catch (InvalidParameterException ipe) {
            m_lastChanged = null;
        }

        //setting id here
        try {
            // A null id becomes -1, which matches the default used when the attribute is missing.
            Long l = (Long) dob.getAttributeValue(ATTR_ID);
            m_id = l == null ? -1 : l.longValue();
        } catch (InvalidParameterException ipe) {
            m_id = -1;
        }

        try {
            m_componentName = (String) dob.getAttributeValue(ATTR_COMPONENT_NAME);
        } catch (InvalidParameterException ipe) {
            System.err.println("Component name attribute is not defined in data object for process. Using default value.");
        }

        try {
            m_userName = (String) dob.getAttributeValue(ATTR_USER_NAME);
        } catch (InvalidParameterException ipe) {
            m_userName = null;
        }

        try {
            m_parentProc = (String) dob.getAttributeValue(ATTR_PARENT_PROC);
        } catch (InvalidParameterException ipe) {
            m_parentProc = null;
        }

        try {
            m_triggerOption = (String) dob.getAttributeValue(ATTR_TRIGGER_OPTION);
        } catch (InvalidParameterException ipe) {
            m_triggerOption = null;
        }

        //Read parameter types
        try {
            // Fields read before this point keep their new values if the parameters turn out to be
            // malformed and the method throws.
            DataObject[] pDobs = (DataObject[]) dob.getAttributeValue(ATTR_PARAMETERS);
            if (pDobs == null || pDobs.length == 0) {
                m_paramTypes = new Vector();
            } else {
                m_paramTypes = new Vector(pDobs.length);
                for (int i = 0; i < pDobs.length; i++) {
                    // Each element's Param value is added as it is; an element without that
                    // attribute raises InvalidParameterException, which is reported as the format
                    // error below.
                    m_paramTypes.add(pDobs[i].getAttributeValue(ATTR_PARAM_STRING));
                }
            }
        } catch (InvalidParameterException ipe) {
            throw new DataObjectException("Invalid format of process parameters in data object");
        }

        //Read disallow cancel attribute
        try {
            // Every flag defaults to false when its attribute is missing or null, so older data
            // objects without these keys still load.
            Boolean b = (Boolean) dob.getAttributeValue(ATTR_CANCEL);
            m_disallowCancel = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            m_disallowCancel = false;
        }

        //Read handles forgotten password attribute
        try {
            Boolean b = (Boolean) dob.getAttributeValue(ATTR_FP);
            m_handlesForgottenPwd = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            m_handlesForgottenPwd = false;
        }

        //Read user defined attribute
        try {
            Boolean b = (Boolean) dob.getAttributeValue(ATTR_USER_DEFINED);
            m_isUserDefined = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            m_isUserDefined = false;
        }

        //Read user active attribute
        try {
            Boolean b = (Boolean) dob.getAttributeValue(ATTR_USER_DEF_ACTIVE);
            m_userDefinedActive = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            m_userDefinedActive = false;
        }

        //Read make background attribute
        try {
            Integer i = (Integer) dob.getAttributeValue(ATTR_MAKE_LONG);
            // A missing or null background delay goes back to -1, the "not set" value.
            m_makeBgndAfter = i == null ? -1 : i.intValue();
        } catch (InvalidParameterException ipe) {
            m_makeBgndAfter = -1;
        }

        //Read starts SPA Mode
        try {
            Boolean b = (Boolean) dob.getAttributeValue(ATTR_IS_SPA);
            m_isSPA = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            m_isSPA = false;
        }

        //Read transaction isolation level
        try {
            Integer i = (Integer) dob.getAttributeValue(ATTR_ISOLATION_LEVEL);
            // A missing isolation level maps to the default constant; no check is made that a
            // stored integer is one of the known levels.
            m_transactionIsolationLevel = i == null ? IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_DEFAULT : i.intValue();
        } catch (InvalidParameterException ipe) {
            m_transactionIsolationLevel = IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_DEFAULT;
        }


    }

    /**
     * Creates XML string for this process.
     */
    @Override
    public String toXML(int ident, IXMLHelper helper) {
        // Example: ident 0, name "p", id 5 and nothing else set gives a start tag with name="p"
        // and id="5", then "> " and CRLF; the category and last-changed attributes come from the
        // base class helpers.
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(" name=\"");
        // Each string attribute is passed through ParserUtils.toXMLString before it is quoted;
        // numbers and fixed "true" values are written directly.
        buffer.append(ParserUtils.toXMLString(m_name));
        buffer.append("\"");

        addCategoryToXML(buffer);
        addLastChangedToXML(buffer);
        buffer.append(" id=\"").append(m_id).append("\"");

        if (m_componentName != null) {
            buffer.append(" implementation_component=\"");
            buffer.append(ParserUtils.toXMLString(m_componentName));
            buffer.append("\"");
        }

        if (m_userName != null) {
            buffer.append(" user_name=\"");
            buffer.append(ParserUtils.toXMLString(m_userName));
            buffer.append("\"");
        }

        if (m_triggerOption != null) {
            buffer.append(" trigger_option=\"");
            buffer.append(ParserUtils.toXMLString(m_triggerOption));
            buffer.append("\"");
        }

        // Optional attributes are written only when they differ from the values a new
        // ProcessDefinitionImpl starts with, so the parser's defaults fill in the rest when the
        // element is read back.
        if (m_makeBgndAfter != -1) {
            buffer.append(" make_bgnd=\"");
            buffer.append(m_makeBgndAfter);
            buffer.append("\"");
        }

        if (m_parentProc != null) {
            buffer.append(" parent_process=\"");
            buffer.append(ParserUtils.toXMLString(m_parentProc));
            buffer.append("\"");
        }

        // Flags appear only when true; the parser sets a flag only when it sees "true", so an
        // absent attribute reads back as false.
        if (m_disallowCancel) {
            buffer.append(" disallow_cancel=\"true\"");
        }

        if (m_handlesForgottenPwd) {
            buffer.append(" forgotten_pwd=\"true\"");
        }

        if (m_isUserDefined) {
            buffer.append(" user_defined=\"true\"");
        }

        if (m_userDefinedActive) {
            buffer.append(" user_defined_active=\"true\"");
        }

        if (m_isSPA) {
            buffer.append(" starts_spa=\"true\"");
        }

        // Any level other than the default is written as text; an integer that matches none of the
        // known constants is written as "DEFAULT", which reads back as the default level.
        if (m_transactionIsolationLevel != IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_DEFAULT) {
            buffer.append(" isolation_level=\"");
            buffer.append(toIsolationLevelString(m_transactionIsolationLevel));
            buffer.append("\"");
        }


        buffer.append("> \r\n");
        // Child content follows the start tag at ident + 2: the description, then one
        // parameter_type element per parameter, then any rule collections.
        descriptionToXML(ident + 2, helper, buffer);

        //Write parameter types array
        if (m_paramTypes != null) {
            // Each parameter becomes a separate parameter_type element, which
            // XMLParser.handleCharBuffer adds back to the collection in the same order.
            for (Iterator iter = m_paramTypes.iterator(); iter.hasNext(); ) {
                String param = (String) iter.next();
                Utils.identLine(ident + 2, buffer);
                buffer.append("<parameter_type>").append(ParserUtils.toXMLString(param)).append("</parameter_type>");
                buffer.append("\r\n");
            }
        }
        if (m_componentName == null) {
            //Get the process rules
            BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, m_name);
            // The before-started rules are written only when there is no custom component, which
            // matches the choice made in getShortDescription.
            RuleCollection rc = helper.getRuleCollection(brk);
            if (rc != null) {
                buffer.append(rc.toXML(ident + 2, helper));
                buffer.append("\r\n");
            }
        }

        //Append the rule collection of type 13 for this process, if any
        BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, m_name);
        // The process-failed rules are written whether or not a custom component is set, and are
        // fetched from the helper by the same process name.
        RuleCollection rc = helper.getRuleCollection(brk);
        if (rc != null) {
            buffer.append(rc.toXML(ident + 2, helper));
            buffer.append("\r\n");
        }

        // The end tag is indented to match the start tag and has no trailing line break, so the
        // caller controls what follows it.
        Utils.identLine(ident, buffer);
        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">");
        return buffer.toString();
    }

    /**
     * Checks the four non-default constants in turn; any other value, including the default, gives
     * "DEFAULT".
     */
    public static String toIsolationLevelString(int level) {
        if (level == IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_READ_COMMITED) {
            return ISOLATION_LEVEL_READ_COMMITTED_STR;
        } else if (level == IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_READ_UNCOMMITED) {
            return ISOLATION_LEVEL_READ_UNCOMMITTED_STR;
        } else if (level == IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_READ_REPEATABLE) {
            return ISOLATION_LEVEL_READ_REPEATABLE_STR;
        } else if (level == IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_SERIALIZABLE) {
            return ISOLATION_LEVEL_SERIALIZABLE_STR;
        }
        return ISOLATION_LEVEL_DEFAULT_STR;
    }

    public static int toIsolationLevel(String s) {
        // Matching ignores case, so "serializable" and "SERIALIZABLE" both map to the same
        // constant; an unrecognised string yields the default level. The argument must not be
        // null, and the parser only calls this with an attribute value it has already checked.
        if (s.equalsIgnoreCase(ISOLATION_LEVEL_READ_COMMITTED_STR)) {
            return IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_READ_COMMITED;
        } else if (s.equalsIgnoreCase(ISOLATION_LEVEL_READ_UNCOMMITTED_STR)) {
            return IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_READ_UNCOMMITED;
        } else if (s.equalsIgnoreCase(ISOLATION_LEVEL_READ_REPEATABLE_STR)) {
            return IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_READ_REPEATABLE;
        } else if (s.equalsIgnoreCase(ISOLATION_LEVEL_SERIALIZABLE_STR)) {
            return IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_SERIALIZABLE;
        }
        return IProcessDefinition.TRANSACTION_ISOLATION_LEVEL_DEFAULT;

    }

    /**
     * Called only from the constructor while the class lock is held; it fills both static types
     * once, and every ATTR_* key used in asDataObject must be added here.
     */
    private void initType() {
        s_type = new SDOType("ProcessDefinitionImpl");
        s_paramType = new SDOType("ProcessParamType");
        try {
            s_paramType.addAttribute(ATTR_PARAM_STRING, SDOType.STRING);
            s_type.addAttribute("IServParam_FQN", SDOType.STRING);
            s_type.addAttribute(ATTR_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
            s_type.addAttribute(ATTR_CATEGORY, SDOType.STRING);
            s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
            s_type.addAttribute(ATTR_COMPONENT_NAME, SDOType.STRING);
            // Parameters is declared with the element type s_paramType, so that type must be built
            // first, as it is above.
            s_type.addAttribute(ATTR_PARAMETERS, s_paramType);
            s_type.addAttribute(ATTR_CANCEL, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_FP, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_USER_DEFINED, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_USER_DEF_ACTIVE, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_USER_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_MAKE_LONG, SDOType.INT32);
            s_type.addAttribute(ATTR_TRIGGER_OPTION, SDOType.STRING);
            s_type.addAttribute(ATTR_PARENT_PROC, SDOType.STRING);
            s_type.addAttribute(ATTR_IS_SPA, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_ISOLATION_LEVEL, SDOType.INT32);
            s_type.addAttribute(ATTR_ID, SDOType.INT64);
        } catch (Exception e) {
        }
    }


    /**
     * Reads one process_definition element into a new ProcessDefinitionImpl held in m_process;
     * attributes are read in startElement, text children through the character buffer, and
     * rule_collection children through a sub-parser whose result goes to the helper.
     */
    public static class XMLParser extends AbstractXMLParser {
        public static final String ELEMENT_TAG = "process_definition";

        /**
         * Public so the code driving the parser can take the finished definition once the end
         * element has been reached.
         */
        public ProcessDefinitionImpl m_process;
        /**
         * Receives every rule collection found inside the element, since the process object itself
         * does not hold rules.
         */
        private IXMLHelper m_helper;

        public XMLParser(IXMLHelper helper) {
            m_helper = helper;
            m_process = new ProcessDefinitionImpl();
        }

        @Override
        public int startElement(Attributes attrs) throws SAXException {
            // Name is the only attribute that must be present; without it parsing stops with a
            // SAXException.
            m_process.m_name = attrs.getValue("name");
            if (m_process.m_name == null) {
                throw new SAXException("Process name is not specified");
            }

            m_process.m_category = attrs.getValue("category");

            String s = attrs.getValue("id");
            // The id is parsed as a long. A non-numeric value throws NumberFormatException, and
            // nothing here catches it, unlike make_bgnd below.
            if (s != null)
                m_process.m_id = Long.parseLong(s);

            // A last_changed value that cannot be parsed is ignored, leaving m_lastChanged null
            // rather than failing the whole element.
            s = attrs.getValue("last_changed");
            if (s != null) {
                try {
                    m_process.m_lastChanged = DateTimeHolder.parseDateTime(s);
                } catch (Exception e) {
                    //do nothing
                }
            }

            m_process.m_componentName = attrs.getValue("implementation_component");
            m_process.m_userName = attrs.getValue("user_name");
            m_process.m_triggerOption = attrs.getValue("trigger_option");
            m_process.m_parentProc = attrs.getValue("parent_process");
            // A non-numeric make_bgnd, such as "soon", is ignored and the delay stays at -1.
            s = attrs.getValue("make_bgnd");
            if (s != null) {
                try {
                    m_process.m_makeBgndAfter = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    //keep the default value
                }
            }

            s = attrs.getValue("disallow_cancel");
            // Only the text "true" (in any case) sets a flag; "false", "yes" or an absent
            // attribute all leave it at false, its starting value.
            if (s != null && s.equalsIgnoreCase("true")) {
                m_process.m_disallowCancel = true;
            }

            s = attrs.getValue("forgotten_pwd");
            if (s != null && s.equalsIgnoreCase("true")) {
                m_process.m_handlesForgottenPwd = true;
            }

            s = attrs.getValue("user_defined");
            if (s != null && s.equalsIgnoreCase("true")) {
                m_process.m_isUserDefined = true;
            }

            s = attrs.getValue("user_defined_active");
            if (s != null && s.equalsIgnoreCase("true")) {
                m_process.m_userDefinedActive = true;
            }

            s = attrs.getValue("starts_spa");
            if (s != null && s.equalsIgnoreCase("true")) {
                m_process.m_isSPA = true;
            }

            s = attrs.getValue("isolation_level");
            if (s != null) {
                // The text goes through toIsolationLevel, so an unknown name such as "SNAPSHOT"
                // becomes the default level.
                m_process.m_transactionIsolationLevel = ProcessDefinitionImpl.toIsolationLevel(s);
            }

            // Asks the parser framework to keep going so child elements are delivered to this
            // parser.
            return IXMLParser.CONTINUE_REQUEST;
        }

        @Override
        protected IXMLParser createSubParser(String qName, Attributes attrs) {
            // Only rule_collection children get a sub-parser; null for other names leaves them to
            // the character-buffer handling or ignores them.
            if (qName.equalsIgnoreCase("rule_collection")) {
                return new RuleCollection.XMLParser();
            }
            return null;
        }

        @Override
        protected String getEndElement() {
            return ELEMENT_TAG;
        }

        @Override
        protected void handleCharBuffer(String qName) {
            // Called with the text collected for an element that supportsCharBuffer accepted;
            // element_description replaces the description, while each parameter_type adds one
            // entry.
            if (qName.equalsIgnoreCase("element_description")) {
                m_process.m_description = m_charBuffer.toString();
            } else if (qName.equalsIgnoreCase("parameter_type")) {
                // The constructor already creates a Vector, so this guards only against the
                // collection having been set to null in some other way.
                if (m_process.m_paramTypes == null) {
                    m_process.m_paramTypes = new Vector();
                }
                m_process.m_paramTypes.add(m_charBuffer.toString());
            }
        }

        @Override
        protected void handleEndChild() throws Exception {
            // When a rule_collection child ends, its collection is registered with the helper
            // under its own key, which is where toXML later looks for it.
            if (m_subParser instanceof RuleCollection.XMLParser) {
                RuleCollection.XMLParser p = (RuleCollection.XMLParser) m_subParser;
                m_helper.addRuleCollection(p.m_rc, p.m_brk);
            }
        }

        @Override
        protected boolean supportsCharBuffer(String qName) {
            // Text is collected only for these two element names; character data in any other
            // child is not buffered.
            return qName.equalsIgnoreCase("element_description")
                    || qName.equalsIgnoreCase("parameter_type");
        }
    }
}

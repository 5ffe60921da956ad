/*
 * Models one configurable notification: scalar settings such as name, protection levels, reply and
 * user flags, owner name and numeric id, plus a single child container of attribute definitions
 * keyed by attribute name. The same state moves through three forms: a DataObject built against a
 * lazily created shared SDOType, an XML element written by toXML and read back by the nested
 * XMLParser, and the live object edited through ElementKey paths. A key with one segment addresses
 * the attribute container itself, and longer keys are forwarded into it. Each successful edit
 * records a MODIFY update marker on the notification. Loading from a DataObject also adds standard
 * attributes that older stored notifications lack.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.NotificationModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.SAXException;

/**
 * Represents Notification definition.
 * NotificationDefinitionImpl contains AttributesContainer with attributes definition.
 */
public class NotificationDefinitionImpl extends AbstractConfigurationElement implements INotificationDefinition, IServiceParameter {
    /**
     * Attribute names of the DataObject form; init and asDataObject must use the same set, or
     * setAttributeValue fails for any name the SDOType lacks.
     */
    private static final String ATTR_NAME = "Name"; //NOSONAR
    private static final String ATTR_DESCRIPTION = "Description"; //NOSONAR
    private static final String ATTR_CATEGORY = "Cat"; //NOSONAR
    private static final String ATTR_LAST_CHANGED = "LCD"; //NOSONAR
    private static final String ATTR_ATTRIBUTES = "Attrs"; //NOSONAR
    private static final String ATTR_PROTECTION_LEVEL = "Protected"; //NOSONAR
    private static final String ATTR_ATTR_PROTECTION_LEVEL = "ATPL"; //NOSONAR
    private static final String ATTR_IS_REPLY = "Reply"; //NOSONAR
    private static final String ATTR_IS_USER_DEFINED = "UserDef"; //NOSONAR
    private static final String ATTR_USER_NAME = "UserName"; //NOSONAR
    private static final String ATTR_ID = "ID"; //NOSONAR
    /**
     * The only child element; it is replaced, never edited in place, by setAttributes, setElement,
     * replaceElement and both loaders, so code that held an earlier reference sees stale data.
     */
    private AttributesContainer m_attrsContainer;
    /**
     * Plain int whose meaning comes from the INotificationDefinition protection constants, while
     * the next field uses the EntityAttribute constants.
     */
    private int	m_protectionLevel;
    private int	m_attrProtectionLevel;
    private boolean	m_isServiceReply;
    private boolean m_isUserDefined;
    private String	m_userName;
    /**
     * Starts at -1, and both loaders also fall back to -1 when no id is supplied.
     */
    private long m_id = -1;

    /**
     * Represents SDO type for NotificationDefintionImpl.
     */
    private transient static SDOType s_type = null;

    /**
     * Each instance begins with an empty attribute container parented to it, so getAttributes
     * never returns from a null container.
     */
    public NotificationDefinitionImpl() {
        super();
        m_attrsContainer = new AttributesContainer("Attributes"); //NOSONAR
        m_attrsContainer.setParent(this);

        // The shared schema is built on first construction, after the container exists, because
        // init reads the container's SDOType for the nested attributes field.
        if (s_type == null) {
            init();
        }
    }

    @Override
    public String getModelControllerClassName() {
        return NotificationModelController.class.getName();
    }

    /**
     * Copies by a round trip through the DataObject form at a fixed version, so only state that
     * asDataObject writes reaches the copy; the update marker and parent are not carried over.
     */
    @Override
    public IConfigurationElement deepCopy() {
        final NotificationDefinitionImpl copy = new NotificationDefinitionImpl();

        try {
            final VersionInfo vi = new VersionInfo();
            vi.fromString("0.34");
            copy.initialiseFromDataObject(asDataObject(vi), vi);

            return copy;
        } catch (DataObjectException e) { //NOSONAR
            return null;
        }
    }

    @Override
    public int getProtectionLevel() {
        return m_protectionLevel;
    }

    @Override
    public void setProtectionLevel(final int value) {
        m_protectionLevel = value;
    }

    @Override
    public int getAttributesProtectionLevel() {
        return m_attrProtectionLevel;
    }

    @Override
    public void setAttributesProtectionLevel(final int value) {
        m_attrProtectionLevel = value;
    }

    @Override
    public boolean isServiceReply() {
        return m_isServiceReply;
    }

    @Override
    public void setServiceReply(final boolean value) {
        m_isServiceReply = value;
    }

    @Override
    public String getUserName() {
        return m_userName;
    }

    @Override
    public void setUserName(final String name) {
        m_userName = name;
    }

    @Override
    public boolean isUserDefined() {
        return m_isUserDefined;
    }

    public void setUserDefined(final boolean v) {
        m_isUserDefined = v;
    }

    @Override
    public long getId() {
        return m_id;
    }

    @Override
    public void setId(final long id) {
        m_id = id;
    }

    @Override
    public Collection getAttributes() {
        return m_attrsContainer.getTable().values();
    }

    /**
     * Builds a fresh container instead of editing the current one, then swaps it in through
     * setElement so the usual replacement markers are recorded.
     */
    @Override
    public void setAttributes(final Collection attributes) {
        String	   key = null;
        AttributesContainer hc = new AttributesContainer("Attributes");
        Hashtable		 hnew = hc.getTable();

        Iterator iter = attributes.iterator();

        // Entries are keyed by attribute name, so when two attributes share a name the later one
        // in the iteration replaces the earlier one; with inputs A, B and a second A, the
        // container ends with two entries.
        while (iter.hasNext()) {
            EntityAttribute ea = (EntityAttribute) iter.next();
            ea.setParent(hc);
            key = ea.getName();
            hnew.put(key, ea);
        }
        // The id counter is recomputed from the attributes now held, so ids generated later
        // continue from the highest existing one.
        hc.m_maxId = HashtableContainer.getMaxId(hnew.values());

        // Any failure of the swap, including a DomainException for a wrong container type, is
        // discarded and the old container stays in place.
        try {
            setElement(new ElementKey("Attributes"), hc, true);
        } catch (Exception e) { //NOSONAR
        }
    }

    /**
     * Looks up by path: a null or empty key, or one whose first segment is not a String, gives
     * null; one segment gives the container itself; deeper paths are resolved inside the container
     * after truncate(1).
     */
    @Override
    public IConfigurationElement getElement(final ElementKey key) {
        IConfigurationElement result = null;

        // The text of the first segment is not checked here, so any String first segment reaches
        // the container.
        if (key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String)) {
            return result;
        }

        try {
            if (key.m_key.length == 1) {
                result = m_attrsContainer;
            } else {
                result = m_attrsContainer.getElement(key.truncate(1));
            }
        } catch (ResourceUnavailableException e) {
            result = null; //NOSONAR
        }

        return result;
    }

    /**
     * Only paths deeper than one segment are accepted, so this can add attributes but never put a
     * second top-level child.
     */
    @Override
    public void putElement(final ElementKey key, final IConfigurationElement element, final boolean generateId) throws DomainException {
        if (key.m_key == null || key.m_key.length <= 1 || !(key.m_key[0] instanceof String)) {
            throw new DomainException("Invalid key for put operation");
        }

        try {
            m_attrsContainer.putElement(key.truncate(1), element, generateId);
        } catch (ResourceUnavailableException e) {
            throw new DomainException("Unable to put element into the notification attributes");
        }

        // The MODIFY marker is set only after the container accepted the element; a container
        // failure becomes a DomainException first.
        setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
    }

    /**
     * Returns null for a key of one segment or less, so the attribute container itself can never
     * be removed this way.
     */
    @Override
    public IConfigurationElement removeElement(final ElementKey key) {
        IConfigurationElement removedElem = null;

        if (key.m_key == null || key.m_key.length <= 1 || !(key.m_key[0] instanceof String)) {
            return removedElem;
        }

        try {
            removedElem = m_attrsContainer.removeElement(key.truncate(1));
        } catch (ResourceUnavailableException e) {
        }

        // The marker is set only when something was actually removed; a missing path or
        // ResourceUnavailableException leaves the notification unmarked.
        if (removedElem != null) {
            setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
        }

        return removedElem;
    }

    /**
     * Refuses the container itself and forwards every other element to the container for removal.
     */
    @Override
    public boolean removeElement(final IConfigurationElement element) {
        if (element == m_attrsContainer) {
            return false;
        }

        boolean isRemoved = false;

        try {
            isRemoved = m_attrsContainer.removeElement(element);
        } catch (ResourceUnavailableException e) { //NOSONAR
        }

        if (isRemoved) {
            setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
        }

        return isRemoved;
    }

    /**
     * With one segment the whole container is swapped and the old one is returned; deeper paths
     * replace an entry inside the container.
     */
    @Override
    public IConfigurationElement setElement(final ElementKey key, final IConfigurationElement element, final boolean generateId) throws DomainException {
        if (key.m_key == null || key.m_key.length == 0 || !(key.m_key[0] instanceof String)) {
            throw new DomainException("Invalid key for set operation");
        }

        IConfigurationElement replacedElem = null;

        try {
            if (key.m_key.length == 1) {
                // This DomainException is not a ResourceUnavailableException, so it passes through
                // the catch below to the caller.
                if (!(element instanceof HashtableContainer)) {
                    throw new DomainException("Setting invalid element into the notification");
                }
                replaceAttributesContainer(element);
                replacedElem = m_attrsContainer;
            } else {
                replacedElem = m_attrsContainer.setElement(key.truncate(1), element, generateId);
            }
        } catch (ResourceUnavailableException e) { //NOSONAR
        }

        // The MODIFY marker is recorded for every key that passes validation, including when the
        // container raised ResourceUnavailableException and null is returned.
        setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);

        return replacedElem;
    }

    /**
     * Always returns a one-element collection holding the attribute container.
     */
    @Override
    public Collection getAllElements() {
        final Vector results = new Vector(1);

        results.add(m_attrsContainer);

        return results;
    }

    /**
     * Marks the notification only when the container reports that something was removed, so
     * clearing an already empty container leaves it unmarked.
     */
    @Override
    public boolean removeAllElements() {
        if (m_attrsContainer.removeAllElements()) {
            setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);

            return true;
        }

        return false;
    }

    /**
     * Both keys must have the same depth: two single-segment keys swap the whole container, two
     * deeper keys replace inside it, and a mixed pair such as lengths 1 and 2 is rejected.
     */
    @Override
    public IConfigurationElement replaceElement(final ElementKey oldElementKey, final IConfigurationElement newElement, final ElementKey newElementKey) throws DomainException, ResourceUnavailableException {
        IConfigurationElement replaceResult = null;

        if (newElementKey.m_key.length != 1 || oldElementKey.m_key.length != 1) {
            if (newElementKey.m_key.length > 1 && oldElementKey.m_key.length > 1) {
                replaceResult = m_attrsContainer.replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));

                if (null != replaceResult) {
                    setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
                }

                return replaceResult;
            }

            // Reached only for mixed depths, because two keys of length one skip this branch.
            throw new DomainException(new StringBuilder().append("Invalid key in replace operation for notification ").append(getName()).toString());
        }

        // For top-level replacement only an old key whose segment is the String "Attributes" does
        // anything; any other first segment returns null with no change.
        if (!(oldElementKey.m_key[0] instanceof String)) {
            return replaceResult;
        }

        final String key = (String) oldElementKey.m_key[0];

        if (!key.equals("Attributes")) {
            return replaceResult;
        }

        // The new element must be a HashtableContainer named "Attributes"; the old container is
        // captured first so it can be returned.
        if (newElement instanceof HashtableContainer && newElement.getName().equals("Attributes")) {
            replaceResult = m_attrsContainer;
            replaceAttributesContainer(newElement);
            setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
        } else {
            throw new DomainException(new StringBuilder().append("Invalid element in replace operation for notification ").append(getName()).toString());
        }

        return replaceResult;
    }

    /**
     * The container is the only child with a key; any other element gives null.
     */
    @Override
    public Object getKey(final IConfigurationElement element) {
        if (element == m_attrsContainer) {
            return m_attrsContainer.getName();
        }

        return null;
    }

    @Override
    public DOType getSDOType() {
        return s_type;
    }

    /**
     * Uses the same fixed version as deepCopy and the one-argument initialiseFromDataObject.
     */
    @Override
    public DataObject asDataObject() {
        final VersionInfo vi = new VersionInfo();
        vi.fromString("0.34");

        return asDataObject(vi);
    }

    /**
     * Writes every scalar field, then nests the container's own DataObject in a one-element array,
     * which matches how the loader reads index 0.
     */
    @Override
    public DataObject asDataObject(final VersionInfo productVersion) {
        final DataObject dataObject = new SimpleDataObject(s_type);

        try {
            // The concrete class name is stored alongside the data, so whoever reads the object
            // back can tell which class produced it.
            dataObject.setAttributeValue("IServParam_FQN", getClass().getName());
            dataObject.setAttributeValue(ATTR_NAME, m_name);
            dataObject.setAttributeValue(ATTR_DESCRIPTION, m_description);
            dataObject.setAttributeValue(ATTR_CATEGORY, m_category);
            dataObject.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
            dataObject.setAttributeValue(ATTR_PROTECTION_LEVEL, new Integer(m_protectionLevel));
            dataObject.setAttributeValue(ATTR_ATTR_PROTECTION_LEVEL, new Integer(m_attrProtectionLevel));
            dataObject.setAttributeValue(ATTR_IS_REPLY, new Boolean(m_isServiceReply));
            dataObject.setAttributeValue(ATTR_IS_USER_DEFINED, new Boolean(m_isUserDefined));
            dataObject.setAttributeValue(ATTR_USER_NAME, m_userName);
            dataObject.setAttributeValue(ATTR_ID, new Long(m_id));

            // The container's serialised form depends on productVersion, which is passed down
            // unchanged.
            final DataObject[] attrDobs = new DataObject[1];
            attrDobs[0] = m_attrsContainer.asDataObject(productVersion);
            dataObject.setAttributeValue(ATTR_ATTRIBUTES, attrDobs);
        } catch (Exception e) { //NOSONAR
        }

        return dataObject;
    }

    @Override
    public void initialiseFromDataObject(final DataObject dob) throws DataObjectException {
        final VersionInfo vi = new VersionInfo();
        vi.fromString("0.34");

        initialiseFromDataObject(dob, vi);
    }

    /**
     * Restores each field from the DataObject, using defaults for absent optional ones, then
     * rebuilds the container and adds standard attributes the stored data lacks.
     */
    @Override
    public void initialiseFromDataObject(final DataObject dataObject, final VersionInfo productVersion) throws DataObjectException {
        try {
            // The name is the only field whose absence aborts loading, whether the value is null
            // or the schema has no such attribute.
            m_name = (String) dataObject.getAttributeValue(ATTR_NAME);
            if (m_name == null) {
                throw new DataObjectException("Notification doesn't have a name defined");
            }
        } catch (InvalidParameterException ipe) {
            throw new DataObjectException("Notification doesn't have a name defined in the data object");
        }

        // When the description attribute is missing, a notice goes to standard error and the
        // previous description is kept instead of being cleared.
        try {
            m_description = (String) dataObject.getAttributeValue(ATTR_DESCRIPTION);
        } catch (InvalidParameterException ipe) {
            System.err.println("No description defined for notification in the data object. Using default value.");
        }

        try {
            m_category = (String) dataObject.getAttributeValue(ATTR_CATEGORY);
        } catch (InvalidParameterException ipe) {
            m_category = null;
        }

        try {
            m_lastChanged = (DateTimeHolder) dataObject.getAttributeValue(ATTR_LAST_CHANGED);
        } catch (InvalidParameterException ipe) {
            m_lastChanged = null;
        }

        try {
            //check to ensure backwards compatibility, as this was previously
            //defined as a bool. In this case convert it to an integer equivalent.
            final Object o = dataObject.getAttributeValue(ATTR_PROTECTION_LEVEL);

            // A stored Boolean maps true to PROTECTION_FULL and false to PROTECTION_NONE; an
            // Integer is used as is, and null gives PROTECTION_NONE.
            if (o instanceof Boolean) {
                m_protectionLevel = ((Boolean) o).booleanValue() ? INotificationDefinition.PROTECTION_FULL : INotificationDefinition.PROTECTION_NONE;
            } else {
                m_protectionLevel = (o == null) ? INotificationDefinition.PROTECTION_NONE : ((Integer) o).intValue();
            }
        } catch (InvalidParameterException ipe) {
            m_protectionLevel = INotificationDefinition.PROTECTION_NONE;
        }

        try {
            final Integer i = (Integer) dataObject.getAttributeValue(ATTR_ATTR_PROTECTION_LEVEL);
            m_attrProtectionLevel = (i == null) ? EntityAttribute.PROTECTION_NONE : i.intValue();
        } catch (InvalidParameterException ipe) {
            m_attrProtectionLevel = EntityAttribute.PROTECTION_NONE;
        }

        try {
            final Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_IS_REPLY);
            m_isServiceReply = (b == null) ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            m_isServiceReply = false;
        }

        try {
            final Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_IS_USER_DEFINED);
            m_isUserDefined = (b == null) ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            m_isUserDefined = false;
        }

        try {
            m_userName = (String) dataObject.getAttributeValue(ATTR_USER_NAME);
        } catch (InvalidParameterException ipe) {
            m_userName = null;
        }

        // A fresh container replaces the old one even when the data has no attributes array, so no
        // earlier attributes survive a reload.
        m_attrsContainer = new AttributesContainer("Attributes");

        try {
            final DataObject[] attrDobs = (DataObject[]) dataObject.getAttributeValue(ATTR_ATTRIBUTES);
            if (attrDobs != null && attrDobs.length > 0) {
                m_attrsContainer.initialiseFromDataObject(attrDobs[0], productVersion);
            }

            // The parent is set after loading, and any failure in this block, including a wrong
            // array type, becomes a DataObjectException.
            m_attrsContainer.setParent(this);
        } catch (Exception e) { //NOSONAR
            throw new DataObjectException("No attributes defined for notification in the data object or they have invalid format");
        }

        // The id is read after the attributes, and a missing or null value gives -1.
        try {
            final Long l = (Long) dataObject.getAttributeValue(ATTR_ID);
            m_id = (l == null) ? -1 : l.longValue();
        } catch (InvalidParameterException ipe) {
            m_id = -1;
        }

		            // Adds missing optional attributes to existing notifications.
		            final Collection attrs = getAttributes();

		            // Email-style notifications, detected by having both Message and Subject, gain
		            // any missing HTMLMessage, FromAddress, CC, BCC and ReplyTo attributes.
		            if (ConfigurationModelUtils.findElementByName(attrs, "Message") != null
		                    && ConfigurationModelUtils.findElementByName(attrs, "Subject") != null) {
		                // The copy is created only when the first missing attribute is found and
		                // is shared by the later checks, so all email additions land in one
		                // setAttributes call; with Message, Subject and CC present, four
		                // attributes are added at once.
		                Vector copy = null;

		                if (ConfigurationModelUtils.findElementByName(attrs, "HTMLMessage") == null) {
		                    copy = new Vector(attrs);
		                    copy.add(DomainFactory.createHtmlMessageAttribute());
		                }

		                if (ConfigurationModelUtils.findElementByName(attrs, "FromAddress") == null) {
		                    if (copy == null) {
		                        copy = new Vector(attrs);
		                    }
            copy.add(DomainFactory.createFromAddressAttribute());
        }

        if (ConfigurationModelUtils.findElementByName(attrs, "CC") == null) {
            if (copy == null) {
                copy = new Vector(attrs);
            }
            copy.add(DomainFactory.createEmailCCAttribute());
        }

        if (ConfigurationModelUtils.findElementByName(attrs, "BCC") == null) {
            if (copy == null) {
                copy = new Vector(attrs);
            }
            copy.add(DomainFactory.createEmailBCCAttribute());
        }

        if (ConfigurationModelUtils.findElementByName(attrs, "ReplyTo") == null) {
            if (copy == null) {
                copy = new Vector(attrs);
            }
            copy.add(DomainFactory.createEmailReplyToAttribute());
        }

        // No copy means every email attribute was already present, so the container and its update
        // markers stay untouched.
        if (copy != null) {
            setAttributes(copy);
        }
    }

    // getAttributes() is re-read for each copy, since setAttributes() replaces the container
    if (m_name.equals("LoginNotification")) {
        // These checks read the attrs snapshot taken before the email additions, so each test
        // reflects the attributes as loaded, while each copy starts from the current container.
        if (ConfigurationModelUtils.findElementByName(attrs, "RemoteAddress") == null) {
            Vector copy = new Vector(getAttributes());
            copy.add(DomainFactory.createLoginNotificationRemoteAddressAttribute());
            setAttributes(copy);
        }

        if (ConfigurationModelUtils.findElementByName(attrs, "SessionId") == null) {
            Vector copy = new Vector(getAttributes());
            copy.add(DomainFactory.createLoginNotificationSessionIdAttribute());
            setAttributes(copy);
        }

        if (ConfigurationModelUtils.findElementByName(attrs, "IsGuest") == null) {
            Vector copy = new Vector(getAttributes());
            copy.add(DomainFactory.createLoginNotificationIsGuestAttribute());
            setAttributes(copy);
        }

        if (ConfigurationModelUtils.findElementByName(attrs, "ReferringURL") == null) {
            Vector copy = new Vector(getAttributes());
            copy.add(DomainFactory.createLoginNotificationRefererAttribute());
            setAttributes(copy);
        }

        if (ConfigurationModelUtils.findElementByName(attrs, "DevicePlatform") == null) {
            Vector copy = new Vector(getAttributes());
            copy.add(DomainFactory.createLoginNotificationPlatformAttribute());
            setAttributes(copy);
        }

        if (ConfigurationModelUtils.findElementByName(attrs, "IsNativeMobile") == null) {
            Vector copy = new Vector(getAttributes());
            copy.add(DomainFactory.createLoginNotificationMobileNativeAttribute());
            setAttributes(copy);
        }
    } else if (m_name.equals("LogoutNotification")) {
        // The logout notification gets the same kind of backfill, with its own timeout flag and
        // guest attribute.
        if (ConfigurationModelUtils.findElementByName(attrs, "IsTimeout") == null) {
            Vector copy = new Vector(getAttributes());
            copy.add(DomainFactory.createLogoutTimeoutFlagAttribute());
            setAttributes(copy);
        }

        if (ConfigurationModelUtils.findElementByName(attrs, "IsGuest") == null) {
            Vector copy = new Vector(getAttributes());
            copy.add(DomainFactory.createLogoutNotificationIsGuestAttribute());
            setAttributes(copy);
        }
    }
}

/**
 * Get this notification as prototype DataObject.
 * @return the prototype DataObject that represents this notification.
 */
public DataObject getPrototype() {
    try {
        // The prototype type is named after the notification and holds every attribute in the
        // container's iteration order; any failure returns null.
        final EntityAttributeType type = new EntityAttributeType(getName());

        final Collection attrs = getAttributes();
        EntityAttribute attr = null;
        Iterator attIter = attrs.iterator();

        while (attIter.hasNext()) {
            attr = (EntityAttribute) attIter.next();
            type.addAttribute(attr);
        }

        return Utils.getPrototypeForType(type);
    } catch (Exception e)  { //NOSONAR
        return null;
    }
}

/**
 * An outgoing email needs Message, FromAddress and Subject; HTMLMessage, CC, BCC and ReplyTo are
 * not required.
 */
@Override
public boolean isOutgoingEmail() {
    //if the notification has Message, FromAddress and Subject
    final Collection attrs = getAttributes();

    if (ConfigurationModelUtils.findElementByName(attrs, "Message") != null
             && ConfigurationModelUtils.findElementByName(attrs, "FromAddress") != null
             && ConfigurationModelUtils.findElementByName(attrs, "Subject") != null) {
        return true;
    }

    return false;
}

/**
 * Writes the opening tag with its attributes, the description, and then, unless the helper asks
 * for a comparison form, each attribute definition and both related rule collections; children are
 * indented by ident + 2.
 */
@Override
public String toXML(final int ident, final IXMLHelper helper) {
    final StringBuffer buffer = new StringBuffer();

    Utils.identLine(ident, buffer);

    buffer.append("<");
    buffer.append(XMLParser.ELEMENT_TAG);
    buffer.append(" name=\"");
    buffer.append(ParserUtils.toXMLString(m_name));
    buffer.append("\"");
    addCategoryToXML(buffer);
    addLastChangedToXML(buffer);

    EntityDefinitionImpl.appendProtectionLevels(m_protectionLevel, m_attrProtectionLevel, buffer);

    // The reply and user-defined flags appear only when true, which matches the parser leaving
    // them false when absent.
    if (m_isServiceReply) {
        buffer.append(" service_reply=\"true\"");
    }

    if (m_isUserDefined) {
        buffer.append(" user_defined=\"true\"");
    }

    if (m_userName != null) {
        buffer.append(" user_name=\"");
        buffer.append(ParserUtils.toXMLString(m_userName));
        buffer.append("\"");
    }

    // The id is always written, even -1, so a parsed element always sets m_id explicitly.
    buffer.append(" id=\"");
    buffer.append(m_id);
    buffer.append("\"");

    buffer.append("> \r\n");

    descriptionToXML(ident + 2, helper, buffer);

    // The comparison form leaves out attributes and rule collections, so two notifications that
    // differ only there produce the same text.
    if (!helper.forComparison()) {
        //append attributes
        Collection attrs = getAttributes();
        if (attrs != null) {
            EntityAttribute ea = null;
            Iterator		iter = attrs.iterator();

            while (iter.hasNext()) {
                ea = (EntityAttribute) iter.next();
                buffer.append(ea.toXML(ident + 2, helper));
                buffer.append("\r\n");
            }
        }

        //get associated rule collections
        RuleCollection rc = helper.getRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, m_name));
        if (rc != null) {
            buffer.append(rc.toXML(ident + 2, helper));
            buffer.append("\r\n");
        }

        // Rule collections are fetched from the helper by event type and notification name, once
        // for the created event and once for the received event.
        rc = helper.getRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, m_name));
        if (rc != null) {
            buffer.append(rc.toXML(ident + 2, helper));
            buffer.append("\r\n");
        }
    }

    Utils.identLine(ident, buffer);
    buffer.append("</");
    buffer.append(XMLParser.ELEMENT_TAG);
    buffer.append(">");

    return buffer.toString();
}

/**
 * The new container is marked INSERT with a reference to the old one and the old one is marked
 * DELETE with a reference to the new one, so the markers link the two sides of the swap.
 */
private void replaceAttributesContainer(final IConfigurationElement element) {
    element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, m_attrsContainer), false);
    m_attrsContainer.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, element), false);
    // The element must be an AttributesContainer at runtime, otherwise this cast throws
    // ClassCastException after both markers have already been set.
    m_attrsContainer = (AttributesContainer) element;
    m_attrsContainer.setParent(this);
}

/**
 * Builds the shared schema once; the field order here is the attribute order of every DataObject
 * this class creates.
 */
private void init() {
    s_type = new SDOType("NotificationDefinitionImpl");

    try {
        s_type.addAttribute("IServParam_FQN", SDOType.STRING);
        s_type.addAttribute(ATTR_NAME, SDOType.STRING);
        s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
        s_type.addAttribute(ATTR_CATEGORY, SDOType.STRING);
        s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
        s_type.addAttribute(ATTR_PROTECTION_LEVEL, SDOType.INT32);
        s_type.addAttribute(ATTR_ATTR_PROTECTION_LEVEL, SDOType.INT32);
        s_type.addAttribute(ATTR_IS_REPLY, SDOType.BOOLEAN);
        s_type.addAttribute(ATTR_IS_USER_DEFINED, SDOType.BOOLEAN);
        s_type.addAttribute(ATTR_USER_NAME, SDOType.STRING);
        // The nested attributes field uses the container's own SDOType, which is why the
        // constructor creates the container before calling init.
        s_type.addAttribute(ATTR_ATTRIBUTES, m_attrsContainer.getSDOType());
        s_type.addAttribute(ATTR_ID, SDOType.INT64);
    } catch (Exception e) { //NOSONAR
    }
}

/**
 * Parser for XML representation of NotificationDefinition.
 */
public static class XMLParser extends AbstractXMLParser {
    /**
     * Used both as the parser's end tag and as the element name written by toXML, so the two stay
     * in step.
     */
    public static final String ELEMENT_TAG = "notification_definition";

    /**
     * The notification being filled in; callers read it once parsing has finished.
     */
    public NotificationDefinitionImpl m_notif;
    private IXMLHelper	m_helper;
    private transient Vector   m_attrs;

    public XMLParser(final IXMLHelper helper) {
        super();

        m_helper = helper;
        m_notif = new NotificationDefinitionImpl();
    }

    /**
     * Reads the opening tag's attributes straight into the notification's fields; only name is
     * required, and missing optional attributes keep the constructor defaults.
     */
    @Override
    public int startElement(final org.xml.sax.Attributes attrs) throws SAXException {
        final String pl;
        final String apl;
        String s;

        m_notif.m_name = attrs.getValue("name");

        if (m_notif.m_name == null) {
            throw new SAXException("Notification name is not specified");
        }

        m_notif.m_category = attrs.getValue("category");

        final String id = attrs.getValue("id");

        if (id != null) {
            // The id is parsed as a long; a non-numeric value throws NumberFormatException.
            m_notif.m_id = Long.parseLong(id);
        }

        s = attrs.getValue("last_changed");

        if (s != null) {
            try {
                m_notif.m_lastChanged = DateTimeHolder.parseDateTime(s);
            } catch (Exception e) { //NOSONAR
                //-- just ignore the value
            }
        }

        pl = attrs.getValue("protection_level");

        // Matching ignores case, and an unrecognised value leaves the default protection level
        // rather than raising an error.
        if (pl != null) {
            if (pl.equalsIgnoreCase("none")) {
                m_notif.m_protectionLevel = INotificationDefinition.PROTECTION_NONE;
            } else if (pl.equalsIgnoreCase("full")) {
                m_notif.m_protectionLevel = INotificationDefinition.PROTECTION_FULL;
            } else if  (pl.equalsIgnoreCase("name")) {
                m_notif.m_protectionLevel = INotificationDefinition.PROTECTION_NAME_ONLY;
            }
        }

        apl = attrs.getValue("attribute_protection_level");

        // The accepted words are none, full, name_and_type, not_visible and rules; any other value
        // is ignored.
        if (apl != null) {
            if (apl.equalsIgnoreCase("none")) {
                m_notif.m_attrProtectionLevel = EntityAttribute.PROTECTION_NONE;
            } else if (apl.equalsIgnoreCase("full")) {
                m_notif.m_attrProtectionLevel = EntityAttribute.PROTECTION_FULL;
            } else if (apl.equalsIgnoreCase("name_and_type")) {
                m_notif.m_attrProtectionLevel = EntityAttribute.PROTECTION_NAME_AND_TYPE;
            } else if (apl.equalsIgnoreCase("not_visible")) {
                m_notif.m_attrProtectionLevel = EntityAttribute.PROTECTION_NOT_VISIBLE;
            } else if (apl.equalsIgnoreCase("rules")) {
                m_notif.m_attrProtectionLevel = EntityAttribute.PROTECTION_RULES;
            }
        }

        // Only the text "true", in any case, sets the flag; every other value leaves it false.
        s = attrs.getValue("service_reply");

        if (s != null && s.equalsIgnoreCase("true")) {
            m_notif.m_isServiceReply = true;
        }

        s = attrs.getValue("user_defined");

        if (s != null && s.equalsIgnoreCase("true")) {
            m_notif.m_isUserDefined = true;
        }

        m_notif.m_userName = attrs.getValue("user_name");

        return IXMLParser.CONTINUE_REQUEST;
    }

    /**
     * Attribute definitions and rule collections get their own sub-parsers; any other child tag
     * gets null.
     */
    @Override
    protected IXMLParser createSubParser(final String qName, final org.xml.sax.Attributes attrs) {
        if (qName.equalsIgnoreCase("attribute_definition")) {
            return new EntityAttribute.XMLParser();
        } else if (qName.equalsIgnoreCase("rule_collection")) {
            return new RuleCollection.XMLParser();
        }

        return null;
    }

    @Override
    protected String getEndElement() {
        return ELEMENT_TAG;
    }

    /**
     * Only the description element's text is buffered, and it becomes the notification's
     * description.
     */
    @Override
    protected boolean supportsCharBuffer(final String qName) {
        return qName.equalsIgnoreCase("element_description");
    }

    @Override
    protected void handleCharBuffer(final String qName) {
        if (qName.equalsIgnoreCase("element_description")) {
            m_notif.m_description = m_charBuffer.toString();
        }
    }

    /**
     * Called as each child element ends; attributes are collected in document order, and rule
     * collections go to the helper instead of the notification.
     */
    @Override
    protected void handleEndChild() throws Exception {
        if (m_subParser instanceof EntityAttribute.XMLParser) {
            if (m_attrs == null) {
                m_attrs = new Vector();
            }

            // The list is created on the first attribute, so a notification without attribute
            // definitions reaches the end with a null list.
            m_attrs.add(((EntityAttribute.XMLParser) m_subParser).m_attribute);
        } else if (m_subParser instanceof RuleCollection.XMLParser) {
            final RuleCollection.XMLParser p = (RuleCollection.XMLParser) m_subParser;
            m_helper.addRuleCollection(p.m_rc, p.m_brk);
        }
    }

    /**
     * Runs at the closing tag: the collected attributes, or an empty list if none were seen,
     * become the container through setAttributes, and the id counter is then set from the entries
     * now held.
     */
    @Override
    protected void handleEndElement() {
        m_notif.setAttributes(m_attrs != null ? m_attrs : new Vector());
        m_notif.m_attrsContainer.m_maxId = HashtableContainer.getMaxId(m_notif.m_attrsContainer.getTable().values());
    }
}
}

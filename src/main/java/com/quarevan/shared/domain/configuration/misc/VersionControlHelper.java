/*
 * Applies checked-in, newly added or deleted configuration elements to a domain version, and
 * parses such elements from XML. fromXML runs a SAX pass with DVElementXMLParser, which hands each
 * recognised tag to a per-type sub-parser and collects one main element plus any rule collections
 * that follow it. The result comes back as a ReplaceElements pair whose two fields match the
 * element and extra-element parameters of checkInElement and addElement. Those methods pick a
 * branch by the element's runtime type, find the stored element by the id in an ElementLockRecord,
 * swap it in under a two-part ElementKey, and keep the per-name event rule collections in step
 * with renames. DVProperties carries the version-wide settings through the same paths and also
 * turns them into a data object and into XML.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.data.DatabaseScript;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.data.IncomingEmailInfo;
import com.quarevan.shared.data.LoginInfo;
import com.quarevan.shared.data.PushNotificationInfo;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.ApplicationPresentationImpl;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DocTemplateDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.ElementLockRecord;
import com.quarevan.shared.domain.configuration.elements.EntityDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IApplicationPresentation;
import com.quarevan.shared.domain.configuration.elements.IDescriptionHelper;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.INotificationDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.IServiceDefinition;
import com.quarevan.shared.domain.configuration.elements.NotificationDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.ProcessDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.ServiceDefinitionImpl;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.shared.xml.XMLHelperImpl;

import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

// Some static helper methods that perform operations with elements of Domain Version Model.
public class VersionControlHelper {

    /**
     * Replaces the stored element whose id matches lockRecord with elem, choosing a branch by
     * elem's runtime type. The instanceof chain is ordered, so an object that implements more than
     * one listed type takes the first matching branch, and an element of no listed type is ignored
     * without error. For entities, notifications and processes, extraElems is read only when it
     * has exactly two entries, as the two rule collections for that element's name: index 0 and
     * index 1 map to the two event types each branch uses. Any other length leaves rule
     * collections alone, apart from the rename handling.
     */
    public static void checkInElement(IConfigurationElement elem, ElementLockRecord lockRecord, IConfigurationElement[] extraElems, IDomainVersion dv) throws DomainException {
        // A standalone rule collection is not looked up by id. handleRuleCollection stores it
        // under the timer event key, or clears that key's rules when the collection is empty.
        if (elem instanceof RuleCollection) // Standalone rule collection
            handleRuleCollection((RuleCollection) elem, new BusinessRuleKey(EventType.EVENT_TIMER), dv);
        else if (elem instanceof IEntityDefinition) {
            // The lookup uses the element id recorded in the lock, not the name, so the stored
            // entity is found even when the checked-in copy carries a new name.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getEntityDefinitions().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Business object with id " + lockRecord.getElementId() + " was not found");
            // The old key uses the stored name and the new key uses the incoming name, so a rename
            // moves the entry in one step. Any failure from the replace is rethrown as a
            // DomainException that keeps only the original message.
            try {
                dv.replaceElement(new ElementKey(new Object[]{"Entities", existingElem.getName()}), elem, new ElementKey(new Object[]{"Entities", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
            // originalName comes from the object found before the replace and newName from the
            // incoming element. Comparing them decides whether the rule collections stay under the
            // same key or move to the new name.
            String originalName = existingElem.getName();
            String newName = elem.getName();
            // When two collections are supplied and the name is unchanged, each one is stored, or
            // its key is cleared if it is empty. When the name changed, both old keys are cleared
            // and both supplied collections are stored under the new name, even if they are empty.
            if (extraElems != null && extraElems.length == 2) {
                if (originalName.equals(newName)) {
                    // For an entity kept as Order, extraElems[0] goes under the after-modified key
                    // for Order and extraElems[1] under the before-deleted key for Order. A cast
                    // fails here if either entry is not a RuleCollection.
                    handleRuleCollection((RuleCollection) extraElems[0], new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, originalName), dv);
                    handleRuleCollection((RuleCollection) extraElems[1], new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, originalName), dv);
                }
                else {
                    // The old-name keys are cleared before the new ones are set, so no rules stay
                    // attached to a name that no longer exists in the version.
                    dv.clearRules(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, originalName));
                    dv.clearRules(new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, originalName));
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, newName), (RuleCollection) extraElems[0]);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, newName), (RuleCollection) extraElems[1]);
                }
            }
            else if (!originalName.equals(newName)) {
                BusinessRuleKey brk1 = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, originalName);
                BusinessRuleKey brk2 = new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, originalName);
                // Each key is checked on its own, so an entity that has only one of the two
                // collections moves just that one, and a missing one is never created.
                RuleCollection existingRC1 = dv.getRuleCollection(brk1);
                RuleCollection existingRC2 = dv.getRuleCollection(brk2);
                if (existingRC1 != null) {
                    // With Order renamed to Invoice, the Order after-modified key is cleared, and
                    // then the collection fetched from it is set under the Invoice after-modified
                    // key.
                    dv.clearRules(brk1);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, newName), existingRC1);
                }
                // The before-deleted collection moves the same way, independently of whether an
                // after-modified collection existed.
                if (existingRC2 != null) {
                    dv.clearRules(brk2);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, newName), existingRC2);
                }
            }
        }
        else if (elem instanceof AccessLevel) {
            // Access levels are found by lock id like entities. This branch reads no extraElems
            // and touches no rule collections.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getAccessLevels().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Access level with id " + lockRecord.getElementId() + " was not found");
            try {
                // The key pair starts with AccessLevels, and the incoming name forms the new key,
                // so renaming an access level moves its entry.
                dv.replaceElement(new ElementKey(new Object[]{"AccessLevels", existingElem.getName()}), elem, new ElementKey(new Object[]{"AccessLevels", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
        }
        else if (elem instanceof EntityGroup) {
            // Entity groups use the Groups key prefix. Only the element itself is swapped in;
            // extraElems is not read.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getEntityGroups().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Business object group with id " + lockRecord.getElementId() + " was not found");
            try {
                dv.replaceElement(new ElementKey(new Object[]{"Groups", existingElem.getName()}), elem, new ElementKey(new Object[]{"Groups", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
        }
        else if (elem instanceof INotificationDefinition) {
            // Notifications follow the same pattern as entities, with the created and received
            // events in place of after-modified and before-deleted.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getNotifications().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Notification with id " + lockRecord.getElementId() + " was not found");
            try {
                dv.replaceElement(new ElementKey(new Object[]{"Notifications", existingElem.getName()}), elem, new ElementKey(new Object[]{"Notifications", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
            // The names again come from the stored and incoming objects; they drive the
            // rule-collection step below in the same way as for entities.
            String originalName = existingElem.getName();
            String newName = elem.getName();
            if (extraElems != null && extraElems.length == 2) {
                if (originalName.equals(newName)) {
                    // Same name: extraElems[0] is stored or cleared under the created key and
                    // extraElems[1] under the received key, both for originalName.
                    handleRuleCollection((RuleCollection) extraElems[0], new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, originalName), dv);
                    handleRuleCollection((RuleCollection) extraElems[1], new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, originalName), dv);
                }
                else {
                    // Renamed with a supplied pair: both old keys are cleared first, then both
                    // collections go under the new name without an emptiness check.
                    dv.clearRules(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, originalName));
                    dv.clearRules(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, originalName));
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, newName), (RuleCollection) extraElems[0]);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, newName), (RuleCollection) extraElems[1]);
                }
            }
            else if (!originalName.equals(newName)) {
                BusinessRuleKey brk1 = new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, originalName);
                BusinessRuleKey brk2 = new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, originalName);
                RuleCollection existingRC1 = dv.getRuleCollection(brk1);
                RuleCollection existingRC2 = dv.getRuleCollection(brk2);
                if (existingRC1 != null) {
                    dv.clearRules(brk1);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, newName), existingRC1);
                }
                if (existingRC2 != null) {
                    dv.clearRules(brk2);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, newName), existingRC2);
                }
            }
        }
        else if (elem instanceof IProcessDefinition) {
            // Processes follow the entity pattern, with the before-started and failed events as
            // the two rule-collection keys.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getProcessDefinitions().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Process with id " + lockRecord.getElementId() + " was not found");
            try {
                // The Processes prefix keys the entry. A failure in the replace surfaces as a
                // DomainException before any rule collection is changed.
                dv.replaceElement(new ElementKey(new Object[]{"Processes", existingElem.getName()}), elem, new ElementKey(new Object[]{"Processes", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
            String originalName = existingElem.getName();
            String newName = elem.getName();
            if (extraElems != null && extraElems.length == 2) {
                if (originalName.equals(newName)) {
                    // Same name: index 0 pairs with before-started and index 1 with failed; an
                    // empty collection clears its key instead of being stored.
                    handleRuleCollection((RuleCollection) extraElems[0], new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, originalName), dv);
                    handleRuleCollection((RuleCollection) extraElems[1], new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, originalName), dv);
                }
                else {
                    // Renamed with a supplied pair: the old-name keys are cleared before the
                    // supplied collections are set under the new name.
                    dv.clearRules(new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, originalName));
                    dv.clearRules(new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, originalName));
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, newName), (RuleCollection) extraElems[0]);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, newName), (RuleCollection) extraElems[1]);
                }
            }
            else if (!originalName.equals(newName)) {
                // With no pair supplied, a rename moves any existing before-started and failed
                // collections from the old name to the new name, one at a time.
                BusinessRuleKey brk1 = new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, originalName);
                BusinessRuleKey brk2 = new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, originalName);
                RuleCollection existingRC1 = dv.getRuleCollection(brk1);
                RuleCollection existingRC2 = dv.getRuleCollection(brk2);
                if (existingRC1 != null) {
                    dv.clearRules(brk1);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, newName), existingRC1);
                }
                if (existingRC2 != null) {
                    dv.clearRules(brk2);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, newName), existingRC2);
                }
            }
        }
        else if (elem instanceof IDocTemplateDefinition) {
            // Document templates, like the types below them, replace only the element itself under
            // their own key prefix; extraElems is not read.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getDocumentTemplates().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Document template with id " + lockRecord.getElementId() + " was not found");
            try {
                // The DocTemplates prefix keys the entry, so a renamed template moves to a key
                // built from its new name.
                dv.replaceElement(new ElementKey(new Object[]{"DocTemplates", existingElem.getName()}), elem, new ElementKey(new Object[]{"DocTemplates", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
        }
        else if (elem instanceof BASLocale) {
            // Locales are found by the lock id in the version's locale map and swapped in under
            // the Locales prefix.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getLocales().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Locale with id " + lockRecord.getElementId() + " was not found");
            try {
                dv.replaceElement(new ElementKey(new Object[]{"Locales", existingElem.getName()}), elem, new ElementKey(new Object[]{"Locales", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
        }
        else if (elem instanceof Query) {
            // Queries use the Queries prefix. A lookup miss throws before anything changes.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getQueries().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Query with id " + lockRecord.getElementId() + " was not found");
            try {
                dv.replaceElement(new ElementKey(new Object[]{"Queries", existingElem.getName()}), elem, new ElementKey(new Object[]{"Queries", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
        }
        else if (elem instanceof IServiceDefinition) {
            // Service definitions are keyed under the DVServices prefix.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getServiceDefinitions().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Service with id " + lockRecord.getElementId() + " was not found");
            try {
                // As in every branch, a replace failure is rethrown with its message alone.
                dv.replaceElement(new ElementKey(new Object[]{"DVServices", existingElem.getName()}), elem, new ElementKey(new Object[]{"DVServices", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
        }
        else if (elem instanceof IApplicationPresentation) {
            // Application presentations are keyed under the Presentation prefix; the error text
            // for a lookup miss calls them visual perspectives.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getApplicationPresentations().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Visual perspective with id " + lockRecord.getElementId() + " was not found");
            try {
                dv.replaceElement(new ElementKey(new Object[]{"Presentation", existingElem.getName()}), elem, new ElementKey(new Object[]{"Presentation", elem.getName()}));
            } catch (Exception e) {
                throw new DomainException(e.getMessage());
            }
        }
        else if (elem instanceof DVProperties) {
            // Version-wide properties are not looked up or replaced by key. Each field of the
            // incoming DVProperties is handed to the matching setter on the domain version, null
            // included, and lockRecord and extraElems are not read.
            DVProperties newVer = (DVProperties) elem;
            dv.setIncomingEmailInfo(newVer.getIncomingEmailInfo());
            dv.setPushNotificationsInfo(newVer.getPushNotificationsInfo());
            dv.setDescription(newVer.getDescription());
            dv.setLoginInfo(newVer.getLoginInfo());
            dv.setTimeoutPage(newVer.getTimeoutPage());
            dv.setDatabaseScripts(newVer.getDatabaseScripts());
            // When the properties were built by DVElementXMLParser, the password is either the
            // version's own password or null, depending on the password_protected attribute of the
            // parsed tag.
            dv.setPassword(newVer.getPassword());
        }
    }

    // Returns the element type code of the added element
    public static int addElement(IConfigurationElement elem, IConfigurationElement[] extraElems, IDomainVersion dv) throws DomainException {
        // Adds elem to the version by its runtime type and, for entities, notifications and
        // processes, stores a two-entry extraElems under the new element's name. Unlike
        // checkInElement, collections are stored as given, with no emptiness check. Every failure,
        // including the DomainException thrown for a type outside the chain, is caught below and
        // rethrown as a new DomainException with the same message.
        try {
            if (elem instanceof IEntityDefinition) {
                dv.addEntityDefinition((IEntityDefinition) elem);
                String newName = elem.getName();
                // extraElems[0] goes under the after-modified key and extraElems[1] under the
                // before-deleted key; with any other length the entity is added with no rules.
                if (extraElems != null && extraElems.length == 2) {
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, newName), (RuleCollection) extraElems[0]);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, newName), (RuleCollection) extraElems[1]);
                }
                // The returned code is one of the type codes that deleteElement compares against
                // the lock record's element type.
                return ElementLockRecord.ENTITY;
            }
            else if (elem instanceof AccessLevel) {
                dv.addAccessLevel((AccessLevel) elem);
                return ElementLockRecord.ACCESS_LEVL;
            }
            else if (elem instanceof EntityGroup) {
                dv.addEntityGroup((EntityGroup) elem);
                return ElementLockRecord.BO_GROUP;
            }
            else if (elem instanceof INotificationDefinition) {
                dv.addNotificationDefinition((INotificationDefinition) elem);
                String newName = elem.getName();
                // Index 0 pairs with the created event and index 1 with the received event, under
                // the name of the notification just added.
                if (extraElems != null && extraElems.length == 2) {
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, newName), (RuleCollection) extraElems[0]);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, newName), (RuleCollection) extraElems[1]);
                }
                return ElementLockRecord.NOTIF;
            }
            else if (elem instanceof IProcessDefinition) {
                dv.addProcessDefinition((IProcessDefinition) elem);
                String newName = elem.getName();
                // Index 0 pairs with before-started and index 1 with failed, under the name of the
                // process just added.
                if (extraElems != null && extraElems.length == 2) {
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, newName), (RuleCollection) extraElems[0]);
                    dv.setRuleCollection(new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, newName), (RuleCollection) extraElems[1]);
                }
                return ElementLockRecord.PROCESS;
            }
            else if (elem instanceof IDocTemplateDefinition) {
                // The types from here down carry no rule collections in this method; extraElems is
                // ignored for them.
                dv.addDocumentTemplate((IDocTemplateDefinition) elem);
                return ElementLockRecord.DOCUMENT;
            }
            else if (elem instanceof BASLocale) {
                dv.addLocale((BASLocale) elem);
                return ElementLockRecord.LOCALE;
            }
            else if (elem instanceof Query) {
                dv.addQuery((Query) elem);
                return ElementLockRecord.QUERY;
            }
            else if (elem instanceof IServiceDefinition) {
                dv.addServiceDefinition((IServiceDefinition) elem);
                return ElementLockRecord.SERVICE;
            }
            else if (elem instanceof IApplicationPresentation) {
                dv.addApplicationPresentation((IApplicationPresentation) elem);
                return ElementLockRecord.VP;
            }
            else
                throw new DomainException("Invalid element to add");
        } catch (Exception e) {
            // Catching Exception here also turns runtime failures, such as a ClassCastException
            // from an extra entry that is not a RuleCollection, into a DomainException.
            throw new DomainException(e.getMessage());
        }
    }

    /**
     * Removes the element identified by the lock record, choosing a branch by the record's type
     * code rather than by an object. The id is first resolved to the current name, because removal
     * is by name. Some system elements are refused with a plain Exception before anything is
     * removed, and a type code matching no branch does nothing.
     */
    public static void deleteElement(ElementLockRecord lockRecord, IDomainVersion dv) throws Exception {
        int elemType = lockRecord.getElementType();
        if (elemType == ElementLockRecord.ENTITY) {
            // A lookup miss throws DomainException before any removal, so a missing entity never
            // triggers rule cleanup.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getEntityDefinitions().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Business object with id " + lockRecord.getElementId() + " was not found");
            String elemName = existingElem.getName();
            // The protected name is compared exactly and is case-sensitive.
            if (elemName.equals("RegularUser")) //Special system business object
                throw new Exception("Business object RegularUser is used by the system and cannot be deleted");
            // The entity is removed first; its two event rule collections are then looked up by
            // the same name and removed if present, so no rules stay keyed to a deleted entity.
            dv.removeEntityDefinition(elemName);
            // Rule collections associated with the deleted entity are removed as well
            RuleCollection rc = dv.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, elemName));
            if (rc != null)
                dv.removeElement(rc);
            rc = dv.getRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, elemName));
            if (rc != null)
                dv.removeElement(rc);

        }
        else if (elemType == ElementLockRecord.ACCESS_LEVL) {
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getAccessLevels().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Access level with id " + lockRecord.getElementId() + " was not found");
            String elemName = existingElem.getName();
            // The protected names come from the two built-in access level constants, compared by
            // their names.
            if (elemName.equals(AccessLevel.ADMIN_ACCESS_LEVEL.getName()) || elemName.equals(AccessLevel.GUEST_ACCESS_LEVEL.getName()))
                throw new Exception("This access level is used by the system and cannot be deleted");
            dv.removeAccessLevel(elemName);
        }
        else if (elemType == ElementLockRecord.BO_GROUP) {
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getEntityGroups().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Business object group with id " + lockRecord.getElementId() + " was not found");
            String elemName = existingElem.getName();
            // The group named SystemUser is refused, by an exact name match.
            if (elemName.equals("SystemUser"))   //Special system business object
                throw new Exception("Business object group SystemUser is used by the system and cannot be deleted");
            dv.removeEntityGroup(elemName);
        }
        else if (elemType == ElementLockRecord.NOTIF) {
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getNotifications().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Notification with id " + lockRecord.getElementId() + " was not found");
            String elemName = existingElem.getName();
            // Three notification names are protected; any other notification can be removed.
            if (elemName.equals("LoginNotification") || elemName.equals("LoginAttemptNotification") || elemName.equals("LogoutNotification"))
                throw new Exception("Notification " + elemName + " is used by the system and cannot be deleted");
            // As with entities, the created and received rule collections for the removed name are
            // dropped afterwards if they exist.
            dv.removeNotificationDefinition(elemName);
            // Rule collections associated with the deleted notification are removed as well
            RuleCollection rc = dv.getRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, elemName));
            if (rc != null)
                dv.removeElement(rc);
            rc = dv.getRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, elemName));
            if (rc != null)
                dv.removeElement(rc);
        }
        else if (elemType == ElementLockRecord.PROCESS) {
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getProcessDefinitions().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Process with id " + lockRecord.getElementId() + " was not found");
            String elemName = existingElem.getName();
            // Processes have no protected names; the removal is followed by the same two-key rule
            // cleanup as entities and notifications.
            dv.removeProcessDefinition(elemName);
            RuleCollection rc = dv.getRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, elemName));
            if (rc != null)
                dv.removeElement(rc);
            rc = dv.getRuleCollection(new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, elemName));
            if (rc != null)
                dv.removeElement(rc);
        }
        else if (elemType == ElementLockRecord.DOCUMENT) {
            // Document templates, locales, queries, services and application presentations are
            // removed by name with no rule cleanup.
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getDocumentTemplates().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Document template with id " + lockRecord.getElementId() + " was not found");
            dv.removeDocumentTemplate(existingElem.getName());
        }
        else if (elemType == ElementLockRecord.LOCALE) {
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getLocales().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Locale with id " + lockRecord.getElementId() + " was not found");
            dv.removeLocale(existingElem.getName());
        }
        else if (elemType == ElementLockRecord.QUERY) {
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getQueries().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Query with id " + lockRecord.getElementId() + " was not found");
            dv.removeQuery(existingElem.getName());
        }
        else if (elemType == ElementLockRecord.SERVICE) {
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getServiceDefinitions().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Service with id " + lockRecord.getElementId() + " was not found");
            dv.removeServiceDefinition(existingElem.getName());
        }
        else if (elemType == ElementLockRecord.VP) {
            IConfigurationElement existingElem = ConfigurationModelUtils.findElementById(dv.getApplicationPresentations().values(), lockRecord.getElementId());
            if (existingElem == null)
                throw new DomainException("Visual perspective with id " + lockRecord.getElementId() + " was not found");
            dv.removeApplicationPresentation(existingElem.getName());
        }
    }

    // Extracts an element, and any extra rule collections, from a piece of XML
    public static ReplaceElements fromXML(String xmlStr, IDomainVersion dv) throws Exception {
        // A fresh factory is built on every call. The two features turn off external general and
        // external parameter entities, so entity references in the string are not resolved from
        // outside sources.
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        StringReader reader = null;
        // The handler receives the domain version for its XML helper and for reading the current
        // password when dv_properties is parsed.
        DVElementXMLParser parser = new DVElementXMLParser(dv);
        try {
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(parser);
            reader = new StringReader(xmlStr);
            // Parsing runs every callback before returning, so afterwards the handler already
            // holds the main element and any extras.
            xmlReader.parse(new InputSource(reader));
            Vector<IConfigurationElement> extra = parser.getExtraElements();
            IConfigurationElement[] extraElems = null;
            // extra stays null when no rule collection followed the main element, and then
            // extraElems is null too. One extra gives a length-one array, which checkInElement and
            // addElement both skip since they require exactly two.
            if(extra != null) {
                int sz = extra.size();
                extraElems = new IConfigurationElement[sz];
                for(int i = 0; i < sz; i++)
                    extraElems[i] = extra.get(i);
            }
            // The main element is read straight from the handler's field; it is null if the string
            // held no recognised top-level tag.
            return new ReplaceElements(parser.m_element, extraElems);
        } finally {
            // An exception thrown while closing is ignored, so it cannot replace a parse error
            // already on its way out of the try.
            if(reader != null) {
                try {
                    reader.close();
                }
                catch(Exception x) {}
            }
        }
    }

    /**
     * Stores rc under brk when it holds at least one element and otherwise clears brk, so checking
     * in an empty collection removes the rules instead of storing an empty collection. A null
     * result from getAllElements counts as empty.
     */
    private static void handleRuleCollection(RuleCollection rc, BusinessRuleKey brk, IDomainVersion dv) throws DomainException {
        Collection rules = rc.getAllElements();
        if(rules != null && rules.size() > 0)
            dv.setRuleCollection(brk, rc);
        else
            dv.clearRules(brk);
    }

    // Represents Domain Version properties
    public static class DVProperties implements IConfigurationElement, IServiceParameter {
        /**
         * The seven settings mirror those that checkInElement copies onto the domain version; any
         * of them may be null.
         */
        private IncomingEmailInfo m_emailInfo;
        private PushNotificationInfo m_pushInfo;
        private String m_descr;
        private LoginInfo m_loginInfo;
        private String m_timeoutPage;
        private Vector<DatabaseScript> m_databaseScripts;
        private String m_password;

        /**
         * Attribute names under which each setting is stored in the data object; asDataObject,
         * initialiseFromDataObject and initType must all use the same names.
         */
        private final static String ATTR_DESC = "Descr";
        private final static String ATTR_EMAIL_INFO = "MailInfo";
        private final static String ATTR_LOGIN_INFO = "LINF";
        private final static String ATTR_PUSH_NOTIF_INFO = "PNINF";
        private final static String ATTR_PASSWORD = "Pswd";
        private final static String ATTR_TIMEOUT_PAGE = "TP";
        private final static String ATTR_DATABASE_SCRIPTS = "DBS";


        /**
         * One data object type shared by all instances, built by whichever constructor runs first
         * and reused after that.
         */
        private static SDOType s_type;

        /**
         * Takes each setting from the domain version's getters, so the properties start as a
         * snapshot of the version.
         */
        public DVProperties(IDomainVersion dv) {
            if (s_type == null)
                initType();
            m_emailInfo = dv.getIncomingEmailInfo();
            m_pushInfo = dv.getPushNotificationsInfo();
            m_descr = dv.getDescription();
            m_loginInfo = dv.getLoginInfo();
            m_timeoutPage = dv.getTimeoutPage();
            m_databaseScripts = dv.getDatabaseScripts();
            m_password = dv.getPassword();
        }

        /**
         * Leaves every setting null; deepCopy and DVElementXMLParser fill the fields afterwards.
         */
        public DVProperties() {
            if (s_type == null)
                initType();
        }

        public IncomingEmailInfo getIncomingEmailInfo() {
            return m_emailInfo;
        }

        public PushNotificationInfo getPushNotificationsInfo() {
            return m_pushInfo;
        }

        public void setPushNotificationsInfo(PushNotificationInfo info) {
            m_pushInfo = info;
        }

        public String getDescription() {
            return m_descr;
        }

        public LoginInfo getLoginInfo() {
            return m_loginInfo;
        }

        public String getTimeoutPage() {
            return m_timeoutPage;
        }

        public Vector<DatabaseScript> getDatabaseScripts() {
            return m_databaseScripts;
        }

        public String getPassword() {
            return m_password;
        }


        /**
         * Delegates with a null product version, which the two-argument form does not read.
         */
        public org.openadaptor.dataobjects.DataObject asDataObject() {
            return asDataObject(null);
        }

        public org.openadaptor.dataobjects.DataObject asDataObject(VersionInfo productVersion) {
            SimpleDataObject dob = new SimpleDataObject(s_type);
            try {
                // The class name is written alongside the settings; initType declares the
                // attribute, and initialiseFromDataObject does not read it back.
                dob.setAttributeValue("IServParam_FQN", getClass().getName());
                dob.setAttributeValue(ATTR_DESC, m_descr);
                dob.setAttributeValue(ATTR_PASSWORD, m_password);
                dob.setAttributeValue(ATTR_TIMEOUT_PAGE, m_timeoutPage);
                // Nested settings are stored as one-element DataObject arrays, matching
                // initialiseFromDataObject, which reads element zero; a null setting is stored as
                // null.
                if (m_emailInfo == null) {
                    dob.setAttributeValue(ATTR_EMAIL_INFO, null);
                }
                else {
                    DataObject[] d = new DataObject[]{m_emailInfo.asDataObject()};
                    dob.setAttributeValue(ATTR_EMAIL_INFO, d);
                }
                if (m_loginInfo == null) {
                    dob.setAttributeValue(ATTR_LOGIN_INFO, null);
                }
                else {
                    DataObject[] d = new DataObject[]{m_loginInfo.asDataObject()};
                    dob.setAttributeValue(ATTR_LOGIN_INFO, d);
                }
                if (m_pushInfo == null) {
                    dob.setAttributeValue(ATTR_PUSH_NOTIF_INFO, null);
                }
                else {
                    DataObject[] d = new DataObject[]{m_pushInfo.asDataObject()};
                    dob.setAttributeValue(ATTR_PUSH_NOTIF_INFO, d);
                }
                // An empty script list is written as null, so a round trip through a data object
                // turns an empty Vector into null.
                if (m_databaseScripts == null || m_databaseScripts.size() == 0)
                    dob.setAttributeValue(ATTR_DATABASE_SCRIPTS, null);
                else {
                    int sz = m_databaseScripts.size();
                    DataObject[] d = new DataObject[sz];
                    // Each script becomes one array entry in list order; three scripts give an
                    // array of length three.
                    for (int i = 0; i < sz; i++) {
                        DatabaseScript ds = m_databaseScripts.get(i);
                        d[i] = ds.asDataObject();
                    }
                    dob.setAttributeValue(ATTR_DATABASE_SCRIPTS, d);
                }
            } catch (InvalidParameterException ipe) {
            }
            // If a setAttributeValue call throws InvalidParameterException, the remaining
            // attributes are skipped and the object is returned as filled so far.
            return dob;
        }

        public void initialiseFromDataObject(org.openadaptor.dataobjects.DataObject dob) throws DataObjectException {
            initialiseFromDataObject(dob, null);
        }

        /**
         * Each attribute is read in its own try, so a missing or invalid one resets only that
         * field to null and the rest still load; the script list instead keeps its previous value
         * when its read fails.
         */
        public void initialiseFromDataObject(org.openadaptor.dataobjects.DataObject dob, VersionInfo productVersion) throws DataObjectException {
            try {
                m_descr = (String) dob.getAttributeValue(ATTR_DESC);
            } catch (InvalidParameterException ipe) {
                m_descr = null;
            }

            try {
                m_password = (String) dob.getAttributeValue(ATTR_PASSWORD);
            } catch (InvalidParameterException ipe) {
                m_password = null;
            }

            try {
                // A null or empty array means no email settings; if more than one entry is
                // present, only element zero is used.
                DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_EMAIL_INFO);
                if (d == null || d.length == 0)
                    m_emailInfo = null;
                else {
                    m_emailInfo = new IncomingEmailInfo();
                    m_emailInfo.initialiseFromDataObject(d[0]);

                }
            } catch (InvalidParameterException ipe) {
                m_emailInfo = null;
            }

            try {
                // Login settings are read the same way: a fresh LoginInfo is filled from element
                // zero.
                DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_LOGIN_INFO);
                if (d == null || d.length == 0)
                    m_loginInfo = null;
                else {
                    m_loginInfo = new LoginInfo();
                    m_loginInfo.initialiseFromDataObject(d[0]);

                }
            } catch (InvalidParameterException ipe) {
                m_loginInfo = null;
            }

            try {
                // Push settings follow the same one-element array rule.
                DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_PUSH_NOTIF_INFO);
                if (d == null || d.length == 0)
                    m_pushInfo = null;
                else {
                    m_pushInfo = new PushNotificationInfo();
                    m_pushInfo.initialiseFromDataObject(d[0]);
                }
            } catch (InvalidParameterException ipe) {
                m_pushInfo = null;
            }

            try {
                m_timeoutPage = (String) dob.getAttributeValue(ATTR_TIMEOUT_PAGE);
            } catch (InvalidParameterException ipe) {
                m_timeoutPage = null;
            }


            try {
                DataObject[] dsDobs = (DataObject[]) dob.getAttributeValue(ATTR_DATABASE_SCRIPTS);
                // A null or empty script array leaves the list null rather than empty, matching
                // what asDataObject writes.
                if (dsDobs == null || dsDobs.length <= 0)
                    m_databaseScripts = null;
                else {
                    m_databaseScripts = new Vector<DatabaseScript>();
                    // A fresh DatabaseScript is built for each entry and appended, so the list
                    // keeps the array order.
                    for (int i = 0; i < dsDobs.length; i++) {
                        DatabaseScript ds = new DatabaseScript();
                        ds.initialiseFromDataObject(dsDobs[i]);
                        m_databaseScripts.add(ds);
                    }
                }
            } catch (InvalidParameterException e) { }
        }

        /**
         * Returns the shared type built by initType, the same for every instance.
         */
        public DOType getSDOType() {
            return s_type;
        }


        /**
         * Returns null; checkInElement never reads the name of properties, since its properties
         * branch copies fields instead of replacing by key.
         */
        public String getName() {
            return null;
        }

        public void setName(String name) {
        }

        public void setDescription(String description) {
            m_descr = description;
        }

        /**
         * Like the other metadata accessors here, this one returns null, and the matching setters
         * ignore their arguments.
         */
        public String getShortDescription(IDescriptionHelper helper) {
            return null;
        }

        public String getCategory() {
            return null;
        }

        public void setCategory(String category) {
        }

        public DateTimeHolder getLastChanged() {
            return null;
        }

        public void setLastChanged(DateTimeHolder dth) {
        }

        public IConfigurationElement getParent() {
            return null;
        }

        public void setParent(IConfigurationElement parent) {
        }

        public void setResourceProvider(IResourceProvider provider, boolean recursive) {
        }

        public void fetchResources() throws ResourceUnavailableException {
        }

        public void setUpdateInfo(ElementUpdateInfo updateInfo, boolean recursive) {
        }

        public ElementUpdateInfo getUpdateInfo() {
            return null;
        }

        /**
         * Copies through a data object round trip, so the copy holds settings rebuilt by
         * initialiseFromDataObject and an empty script list becomes null. A DataObjectException
         * leaves the copy filled as far as it got.
         */
        public IConfigurationElement deepCopy() {
            org.openadaptor.dataobjects.DataObject dob = asDataObject(null);
            DVProperties copy = new DVProperties();
            try {
                copy.initialiseFromDataObject(dob, null);
            } catch (DataObjectException doe) {}
            return copy;
        }

        public String getModelControllerClassName() {
            return null;
        }

        /**
         * Writes one dv_properties element indented by ident, with optional attributes first and
         * optional child elements after.
         */
        public String toXML(int ident, IXMLHelper helper) {
            StringBuffer buffer = new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<dv_properties");
            // The password itself is never written, only password_protected set to true when one
            // exists; DVElementXMLParser restores the version's own password from that flag.
            if (m_password != null)
                buffer.append(" password_protected=\"true\"");
            if (m_timeoutPage != null) {
                buffer.append(" timeout_page=\"");
                // Attribute values are passed through ParserUtils.toXMLString before they go
                // between the quotes.
                buffer.append(ParserUtils.toXMLString(m_timeoutPage));
                buffer.append("\"");
            }
            if (m_descr != null) {
                buffer.append(" description=\"");
                buffer.append(ParserUtils.toXMLString(m_descr));
                buffer.append("\"");
            }
            // Child elements follow at ident + 2 in the order email, login, push, scripts; a null
            // setting writes nothing.
            buffer.append("> \r\n");
            if (m_emailInfo != null) {
                buffer.append(m_emailInfo.toXML(ident + 2));
                buffer.append("\r\n");
            }
            if (m_loginInfo != null) {
                buffer.append(m_loginInfo.toXML(ident + 2));
                buffer.append("\r\n");
            }
            if (m_pushInfo != null) {
                buffer.append(m_pushInfo.toXML(ident + 2));
                buffer.append("\r\n");
            }
            // Each script is written between two indented lines; a null list writes no script
            // elements.
            if (m_databaseScripts != null) {
                Iterator iter = m_databaseScripts.iterator();
                while (iter.hasNext()) {
                    DatabaseScript ds = (DatabaseScript) iter.next();
                    Utils.identLine(ident + 2, buffer);
                    buffer.append(ds.toXML(ident));
                    Utils.identLine(ident + 2, buffer);
                }
            }
            // The closing tag is indented to match the opening tag.
            Utils.identLine(ident, buffer);
            buffer.append("</dv_properties>");
            return buffer.toString();
        }

        /**
         * Declares the attributes that asDataObject writes. The nested types come from fresh
         * instances of each settings class.
         */
        private void initType() {
            s_type = new SDOType("DVProperties");
            try {
                s_type.addAttribute("IServParam_FQN", SDOType.STRING);
                s_type.addAttribute(ATTR_DESC, SDOType.STRING);
                s_type.addAttribute(ATTR_PASSWORD, SDOType.STRING);
                s_type.addAttribute(ATTR_TIMEOUT_PAGE, SDOType.STRING);
                s_type.addAttribute(ATTR_EMAIL_INFO, new IncomingEmailInfo().getSDOType());
                s_type.addAttribute(ATTR_LOGIN_INFO, new LoginInfo().getSDOType());
                s_type.addAttribute(ATTR_PUSH_NOTIF_INFO, new PushNotificationInfo().getSDOType());
                s_type.addAttribute(ATTR_DATABASE_SCRIPTS, new DatabaseScript().getSDOType());
            } catch (Exception e) {
            }
        }
    }

    // Parses a single domain version element. A rule_collection with event type 18 that comes first is the main element;
    // rule collections that follow a main element are kept as extra elements.
    public static class DVElementXMLParser implements ContentHandler {

        /**
         * The helper is handed to the entity, notification and process sub-parsers, which take
         * one; the domain version is kept for the dv_properties password.
         */
        public DVElementXMLParser(IDomainVersion dv) {
            m_helper = new XMLHelperImpl(dv, false, true, false, null);
            m_dv = dv;
        }

        /**
         * Returns the main element, or null until one has been parsed.
         */
        public IConfigurationElement getElement() {
            return m_element;
        }

        /**
         * Null unless at least one rule collection followed the main element.
         */
        public Vector<IConfigurationElement> getExtraElements() {
            return m_extraElems;
        }

        /**
         * While a sub-parser is active, every start tag goes to it, even one whose name matches a
         * top-level tag, so nested elements are never taken as new top-level elements. Only
         * outside a sub-parser is the tag name, compared case-insensitively, used to pick a new
         * sub-parser, and unknown tags are then ignored.
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
            if(m_subParser != null) {
                // When the sub-parser reports FINISH_REQUEST on a start tag, it is dropped here
                // without passing through handleEndChild, so only endElement delivers results.
                int rc = m_subParser.startChild(qName ,attrs);
                if(rc == IXMLParser.FINISH_REQUEST) m_subParser = null;
            }
            else if(qName.equalsIgnoreCase("object_definition")) {
                m_subParser = new EntityDefinitionImpl.XMLParser(m_helper);
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("group_definition")) {
                m_subParser = new EntityGroup.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("notification_definition")) {
                m_subParser = new NotificationDefinitionImpl.XMLParser(m_helper);
                m_subParser.startElement(attrs);
            }
            else if (qName.equalsIgnoreCase("process_definition")) {
                m_subParser = new ProcessDefinitionImpl.XMLParser(m_helper);
                m_subParser.startElement(attrs);
            }
            else if (qName.equalsIgnoreCase("rule_collection")) {
                m_subParser = new RuleCollection.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("query_definition")) {
                m_subParser = new Query.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("document_definition")) {
                m_subParser = new DocTemplateDefinitionImpl.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("access_level")) {
                m_subParser = new AccessLevel.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("visual_perspective")) {
                m_subParser = new ApplicationPresentationImpl.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("service_definition")) {
                m_subParser = new ServiceDefinitionImpl.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("locale")) {
                m_subParser = new BASLocale.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("dv_properties")) {
                // dv_properties has no sub-parser: the properties object is created at once and
                // becomes the main element, so its child tags start their own sub-parsers whose
                // results handleEndChild attaches to it.
                DVProperties props = new DVProperties();
                // getValue gives null for a missing attribute, which leaves that setting null.
                props.m_timeoutPage = attrs.getValue("timeout_page");
                props.m_descr = attrs.getValue("description");
                // The XML never holds the password, only that there is one: keep the version's own.
                if ("true".equals(attrs.getValue("password_protected")))
                    props.m_password = m_dv.getPassword();
                // Any element parsed earlier is replaced by these properties.
                m_element = props;
            }
            else if(qName.equalsIgnoreCase("incoming_email_info")) {
                // These four child tags are only handled inside dv_properties: handleEndChild
                // casts the main element to DVProperties, and any other main element, or none,
                // makes that fail as a SAXException.
                m_subParser = new IncomingEmailInfo.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("login_info")) {
                m_subParser = new LoginInfo.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("push_notification_info")) {
                m_subParser = new PushNotificationInfo.XMLParser();
                m_subParser.startElement(attrs);
            }
            else if(qName.equalsIgnoreCase("database_script")) {
                m_subParser = new DatabaseScript.XMLParser();
                m_subParser.startElement(attrs);
            }
        }

        /**
         * Only a finishing sub-parser passes its result on; handleEndChild must run before the
         * field is cleared, because it dispatches on the sub-parser's type.
         */
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            if(m_subParser != null) {
                int rc = m_subParser.endElement(qName);
                if(rc == IXMLParser.FINISH_REQUEST) {
                    handleEndChild();
                    m_subParser = null;
                }
            }
        }

        /**
         * Text outside any sub-parser, including whitespace between top-level tags, is discarded.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            if(m_subParser != null)
                m_subParser.characters(ch, start, length);
        }

        /**
         * Most sub-parser types overwrite the main element, so when several top-level definitions
         * appear, the last one wins; rule collections and the four dv_properties children are
         * handled differently.
         */
        private void handleEndChild() throws SAXException {
            try {
                if(m_subParser instanceof EntityDefinitionImpl.XMLParser)
                    m_element = ((EntityDefinitionImpl.XMLParser) m_subParser).m_entity;
                else if(m_subParser instanceof EntityGroup.XMLParser)
                    m_element = ((EntityGroup.XMLParser) m_subParser).m_group;
                else if(m_subParser instanceof NotificationDefinitionImpl.XMLParser)
                    m_element = ((NotificationDefinitionImpl.XMLParser) m_subParser).m_notif;
                else if(m_subParser instanceof ProcessDefinitionImpl.XMLParser)
                    m_element = ((ProcessDefinitionImpl.XMLParser) m_subParser).m_process;
                else if (m_subParser instanceof RuleCollection.XMLParser) {
                    RuleCollection.XMLParser p = (RuleCollection.XMLParser) m_subParser;
                    // A timer rule collection becomes the main element only when nothing has been
                    // parsed yet. Any rule collection after a main element goes to the extras in
                    // document order, and a non-timer collection before any main element is
                    // dropped. For object_definition followed by two rule_collection tags, the
                    // entity is the main element and the two collections sit at index 0 and 1,
                    // which checkInElement reads as after-modified and before-deleted.
                    if(p.m_brk.getEventType() == EventType.EVENT_TIMER && m_element == null)
                        m_element = p.m_rc; //This is the main element
                    else if(m_element != null) {
                        //extra rule collection detected, save it as extra element
                        if(m_extraElems == null)
                            m_extraElems = new Vector<IConfigurationElement>();
                        // The extras list is created only on the first extra, which keeps
                        // getExtraElements null when there are none.
                        m_extraElems.add(p.m_rc);
                    }
                }
                else if(m_subParser instanceof Query.XMLParser)
                    m_element = ((Query.XMLParser) m_subParser).m_query;
                else if(m_subParser instanceof DocTemplateDefinitionImpl.XMLParser)
                    m_element = ((DocTemplateDefinitionImpl.XMLParser) m_subParser).m_tdef;
                else if(m_subParser instanceof AccessLevel.XMLParser)
                    m_element = ((AccessLevel.XMLParser) m_subParser).m_acl;

                else if(m_subParser instanceof ApplicationPresentationImpl.XMLParser)
                    m_element = ((ApplicationPresentationImpl.XMLParser) m_subParser).m_vp;
                else if(m_subParser instanceof ServiceDefinitionImpl.XMLParser)
                    m_element = ((ServiceDefinitionImpl.XMLParser) m_subParser).m_service;
                else if (m_subParser instanceof BASLocale.XMLParser)
                    m_element = ((BASLocale.XMLParser) m_subParser).m_locale;
                // The children of dv_properties
                else if (m_subParser instanceof IncomingEmailInfo.XMLParser)
                    ((DVProperties) m_element).m_emailInfo = ((IncomingEmailInfo.XMLParser) m_subParser).m_info;
                else if (m_subParser instanceof LoginInfo.XMLParser)
                    ((DVProperties) m_element).m_loginInfo = ((LoginInfo.XMLParser) m_subParser).m_info;
                else if (m_subParser instanceof PushNotificationInfo.XMLParser)
                    ((DVProperties) m_element).m_pushInfo = ((PushNotificationInfo.XMLParser) m_subParser).m_info;
                else if (m_subParser instanceof DatabaseScript.XMLParser) {
                    // Scripts accumulate in tag order into a list created on the first script.
                    DVProperties props = (DVProperties) m_element;
                    if (props.m_databaseScripts == null)
                        props.m_databaseScripts = new Vector<DatabaseScript>();
                    props.m_databaseScripts.add(((DatabaseScript.XMLParser) m_subParser).m_script);
                }
            }
            catch(Exception e) {
                // Any failure, such as a failed cast when no DVProperties is the main element, is
                // wrapped so the SAX parse stops with it.
                throw new SAXException(e);
            }
        }

        /**
         * The remaining ContentHandler callbacks have no work to do here and are left empty.
         */
        public void endDocument() throws SAXException { }

        public void endPrefixMapping(String prefix) throws SAXException {}

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

        public void processingInstruction(java.lang.String target, java.lang.String data) throws SAXException { }

        public void setDocumentLocator(Locator locator) {}

        public void skippedEntity(String name) throws SAXException {}

        public void startDocument() throws SAXException {}

        public void startPrefixMapping(String prefix, String uri) throws SAXException {}

        /**
         * The active sub-parser for the current top-level tag, or null between tags; whether it is
         * set decides if events are forwarded.
         */
        private transient IXMLParser m_subParser;
        private XMLHelperImpl m_helper;
        private IDomainVersion m_dv;
        /**
         * The main element, set by handleEndChild or directly when dv_properties starts.
         */
        private IConfigurationElement m_element;
        private Vector<IConfigurationElement> m_extraElems; //to hold possibly rule collections


    }//End class DVElementXMLParser

    // Holds a parsed element together with any extra rule collections parsed along with it
    public static class ReplaceElements{
        /**
         * m_elem may be null, and m_extraElems is null when no extras were parsed; both are public
         * fields set by the constructor.
         */
        public IConfigurationElement m_elem;
        public IConfigurationElement[] m_extraElems;

        public ReplaceElements(IConfigurationElement elem, IConfigurationElement[] extra) {
            m_elem = elem;
            m_extraElems = extra;
        }
    }

}// End VersionControlHelper

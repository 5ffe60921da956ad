package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ClipboardObject;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.INotificationDefinition;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.misc.ExtendedRules;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.misc.RuleKeyPair;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
<code>NotificationModelController</code>
Controller for <code>INotificationDefinition</code> elements in the Notifications folder in the model tree.

*/

public class NotificationModelController extends AbstractModelController implements IElementModelController
{

	/**
	 * Set only when initialise receives an attribute; when non-null, m_element holds the parent
	 * notification, elementsRenamed and checkIntegrity return null, and copy and delete act on the
	 * attribute alone.
	 */
	private EntityAttribute	m_attribute;

	public NotificationModelController()
	{
	}

	public void initialise(IConfigurationElement element, IModelChangeEngine engine)
	{
		if (element instanceof EntityAttribute)
		{
			m_attribute = (EntityAttribute) element;
			// The base class is initialised with the enclosing notification, not the attribute, so
			// m_element is always the notification in attribute mode.
			element = ConfigurationModelUtils.getParentByClass(element, INotificationDefinition.class);
		}

		super.initialise(element, engine);
	}

	public IConfigurationElement saveChanges(IConfigurationElement oldElement, IConfigurationElement newElement, Object[] additionalData, RenamedElements renamedElements, IDomainVersion domainVersion) throws Exception
	{
		// A null newElement with a non-null old one means deletion; m_element is pointed at the
		// old element and deleted with deleteIfProtected true, so protection does not block it on
		// this path.
		if (newElement == null && oldElement != null)
		{
			m_element = oldElement;
			doDeleteFromModel(true);
			return null;
		}

		newElement = addOrReplaceElement("Notifications", oldElement, newElement, renamedElements,
											domainVersion, m_modelEngine);

		// Both rule sets are read before the old collections are cleared below, because
		// getNewRules falls back to the collection stored under the old name; clearing first would
		// lose those rules.
		RuleCollection newReceivedRules = getNewRules(oldElement, additionalData, false, domainVersion);
		RuleCollection newCreateRules = getNewRules(oldElement, additionalData, true, domainVersion);

		// additionalData[0] holds the attribute rule key pairs
		newCreateRules = addAttributeRules(newCreateRules, (Collection) additionalData[0]);

		// Collections are cleared under the old name and stored under the new one, so a rename
		// leaves nothing behind under the previous key; a collection that ends up empty or null is
		// not stored at all.
		if (oldElement != null)
		{
			String oldName = oldElement.getName();
			BusinessRuleKey cKey = new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, oldName);
			if (domainVersion.getRuleCollection(cKey) != null)
			{
				m_modelEngine.clearRules(cKey, domainVersion);
			}

			BusinessRuleKey rKey = new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, oldName);
			if (domainVersion.getRuleCollection(rKey) != null)
			{
				m_modelEngine.clearRules(rKey, domainVersion);
			}
		}

		if (newCreateRules != null && newCreateRules.size() > 0)
		{
			m_modelEngine.setRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, newElement.getName()), newCreateRules, domainVersion);
		}

		if (newReceivedRules != null && newReceivedRules.size() > 0)
		{
			m_modelEngine.setRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, newElement.getName()), newReceivedRules, domainVersion);
		}

		// check for renamed attributes
		if (oldElement != null)
		{
			// Renamed attributes are found by comparing the old and new attribute lists and handed
			// back to the caller through renamedElements.m_notifAttrs; a null result adds nothing.
			Collection renamedAttrs = ModelControllerUtils.getRenamedElements(((INotificationDefinition) oldElement).getAttributes(), 
				((INotificationDefinition) newElement).getAttributes(), oldElement, newElement);
			if (renamedAttrs != null) renamedElements.m_notifAttrs.addAll(renamedAttrs);
		}

		return newElement;
	}

	/**
	 * Repoints reference attributes whose referred name matches an old entity or group name; the
	 * result is a ReplaceElement for a modified deep copy keyed under Notifications, or null when
	 * no attribute matched.
	 */
	public ReplaceElement elementsRenamed(RenamedElements renamedElements, IDomainVersion domainVersion) throws Exception
	{
		if (m_attribute != null) return null; //we're only interested in notifications

		INotificationDefinition oldNotif = (INotificationDefinition) m_element;
		INotificationDefinition newNotif = null;

		Collection attrs = oldNotif.getAttributes();
		if (attrs == null) return null;

		// Entity and group renames are merged into one list so a reference attribute is checked
		// against both kinds.
		Vector v = new Vector(renamedElements.m_entities); //check for entity and group renames
		v.addAll(renamedElements.m_groups);
		// Iteration runs over the original notification's attributes, so edits made to the copy's
		// list below do not disturb this iterator.
		Iterator it = attrs.iterator();
		while (it.hasNext())
		{
			EntityAttribute ea = (EntityAttribute) it.next();
			if (!ea.isReference()) continue;

			String refName = ea.getReferredName();
			Iterator iter = v.iterator();
			while (iter.hasNext())
			{
				RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
				if (re.m_oldName.equals(refName))
				{
					// The copy is made at the first match only, so an unaffected notification
					// costs no copy, and later matches keep editing the same copy.
					if (newNotif == null) newNotif = (INotificationDefinition) oldNotif.deepCopy();
					EntityAttribute newAttr = (EntityAttribute) ea.deepCopy();
					newAttr.setReferredName(re.m_newName);
					// The old attribute is removed by name and the renamed copy appended, so it
					// moves to the end: attributes [a, b, c] with b renamed become [a, c, b'].
					Vector newAttrs = new Vector(newNotif.getAttributes());
					newAttrs.remove(ConfigurationModelUtils.findElementByName(newAttrs, ea.getName()));
					newAttrs.add(newAttr);
					newNotif.setAttributes(newAttrs);
				}
			}
		}

		if (newNotif != null)
		{
			ElementKey modelKey = ConfigurationModelUtils.constructModelKey("Notifications", newNotif.getName(), domainVersion);
			return new ReplaceElement(oldNotif, newNotif, modelKey);
		}

		return null;
	}

	public ClipboardObject copyToClipboard(IResourceProvider resourceProvider)
	{
		// In attribute mode only the attribute and its rules are copied.
		if (m_attribute != null) return copyAttribute(m_attribute);

		IDomainVersion domainVersion = ConfigurationModelUtils.getDomainVersion(m_element);
		if (domainVersion == null) return null;

		INotificationDefinition def = (INotificationDefinition) m_element;
		// Protected notifications cannot be copied, and neither can a notification without a
		// domain version.
		if (def != null && def.getProtectionLevel() != INotificationDefinition.PROTECTION_NONE) return null; //cannot copy protected notifications

		ClipboardObject cob = super.copyToClipboard(resourceProvider);
		BusinessRuleKey cKey = new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, m_element.getName());
		// Only rules of the created event are carried along; received-event rules are not copied.
		RuleCollection rc = ModelControllerUtils.copyAutoGeneratedRules(cKey, domainVersion);
		if (rc != null)
		{
			// The rule collection goes first and its key second; pasteNotification passes this
			// vector on to pasteAutoGeneratedRules.
			Vector additional = new Vector(1);
			additional.add(rc);
			additional.add(cKey);
			cob.setAdditionalObjects(additional);
		}

		return cob;
	}

	/**
	 * Builds a clipboard entry for one unprotected attribute; the additional objects start with a
	 * deep copy of the owning notification, which pasteAttribute reads as the old owner, followed
	 * by the rule collection and its key when any attribute rules exist.
	 */
	private ClipboardObject copyAttribute(EntityAttribute eAttr)
	{
		if (eAttr.getProtectionLevel() != EntityAttribute.PROTECTION_NONE) return null;

		IDomainVersion domainVersion = ConfigurationModelUtils.getDomainVersion(m_element);
		if (domainVersion == null) return null;

		IConfigurationElement copyAttr = eAttr.deepCopy();
		ElementKey modelKey = ConfigurationModelUtils.getModelKey(eAttr);

		Vector additional = new Vector();
		additional.add(m_element.deepCopy());

		String notifName = m_element.getName();
		BusinessRuleKey cKey = new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, notifName);
		// Attribute rules are found by a dotted path, for example notification "Order" and
		// attribute "Amount" give "Order.Amount".
		String attrPath = notifName + "." + eAttr.getName();
		RuleCollection rc = ModelControllerUtils.copyAttributeRules(cKey, attrPath, domainVersion);

		if (rc != null)
		{
			additional.add(rc);
			additional.add(cKey);
		}

		return new ClipboardObject(copyAttr, modelKey, additional);
	}

	/**
	 * Pastes a deep copy of the clipboard notification under the clipboard's model key, replacing
	 * its category when one is given, then re-creates the copied rules with both the original and
	 * the copy's name passed on; the pasted copy is returned.
	 */
	public static INotificationDefinition pasteNotification(IDomainVersion pasteVersion, ClipboardObject cob, String category, IModelChangeEngine modelEngine) throws Exception
	{
		IConfigurationElement orgElem = cob.getCopy();
		INotificationDefinition copy = (INotificationDefinition) orgElem.deepCopy();
		if (category != null) copy.setCategory(category);
		pasteElement(pasteVersion, copy, cob.getModelKey(), modelEngine);

		Collection additionalObjs = cob.getAdditionalObjects();
		if (additionalObjs != null)
		{
			ModelControllerUtils.pasteAutoGeneratedRules(additionalObjs, orgElem.getName(), copy.getName(), null, null, false, pasteVersion, modelEngine);
		}
		return copy;
	}

	public static void pasteAttribute(INotificationDefinition pasteNotif, ClipboardObject cob, IModelChangeEngine modelEngine) throws Exception
	{
		IConfigurationElement orgElem = cob.getCopy();
		IConfigurationElement copy = orgElem.deepCopy();

		IDomainVersion pasteVersion = ConfigurationModelUtils.getDomainVersion(pasteNotif);
		// Nothing is pasted when the target has no domain version, the clipboard holds something
		// other than an EntityAttribute, or the target notification has no model key.
		if (pasteVersion != null && orgElem instanceof EntityAttribute)
		{
			ElementKey modelKey = ConfigurationModelUtils.getModelKey(pasteNotif);
			if (modelKey == null)
			{
				return;
			}
			// The attribute's key is the notification's key extended by "Attributes" and the
			// attribute name.
			ElementKey attrKey = modelKey.merge(new ElementKey(new Object[] {"Attributes", orgElem.getName()}));
			pasteElement(pasteVersion, copy, attrKey, modelEngine);

			// The cast and firstElement rely on the layout built by copyAttribute, with the old
			// owning notification first.
			Vector additionalObjs = (Vector) cob.getAdditionalObjects();
			if (additionalObjs != null)
			{
				IConfigurationElement oldOwner = (IConfigurationElement) additionalObjs.firstElement();
				ModelControllerUtils.pasteAutoGeneratedRules(additionalObjs, oldOwner.getName(), pasteNotif.getName(), orgElem.getName(), copy.getName(), false, pasteVersion, modelEngine);
			}
		}
	}

	public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion domainVersion)
	{
		// Attribute mode has nothing to check; otherwise the notification's attributes are checked
		// through checkBrokenAttributes.
		if (m_attribute != null) return null;

		Collection attrs = ((INotificationDefinition) m_element).getAttributes();
		if (attrs != null)
		{
			return ModelControllerUtils.checkBrokenAttributes(m_element, attrs, dbci, domainVersion);
		}
		return null;
	}

	public void deleteFromModel() throws Exception
	{
		doDeleteFromModel(false);
	}

	/**
	 * Deletes either the attribute with its rules or the whole notification with both rule
	 * collections; nothing happens when the domain version no longer has a notification of this
	 * name.
	 */
	private void doDeleteFromModel(boolean deleteIfProtected) throws Exception
	{
		String notifName = m_element.getName();
		IDomainVersion domainVersion = ConfigurationModelUtils.getDomainVersion(m_element);
		INotificationDefinition ndef = domainVersion.getNotificationDefinition(notifName);

		if (ndef == null) return;

		// A protected notification throws unless deleteIfProtected is set or its name is one of
		// the three login and logout notifications, e.g. a protected "LogoutNotification" is
		// deleted even with false; in attribute mode it is the parent's protection that is
		// checked.
		if (!notifName.equals("LoginNotification") &&
			!notifName.equals("LoginAttemptNotification") &&
			!notifName.equals("LogoutNotification") &&
			ndef.getProtectionLevel() != INotificationDefinition.PROTECTION_NONE && !deleteIfProtected)
		{
			throw new Exception("Notification " + notifName + " is used by the system and cannot be deleted");
		}

		if (m_attribute != null)
		{
			String attrPath = notifName + "." + m_attribute.getName();
			// The rules go first, while the attribute is still there to recognise them by.
			ModelControllerUtils.deleteAttributeRules(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, notifName), attrPath, domainVersion, m_modelEngine);
			m_modelEngine.removeElement(m_attribute);
		}
		else
		{
			// The notification is removed through the base class first, then each event's rule
			// collection is removed when present.
			super.deleteFromModel();

			RuleCollection rc = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, notifName));
			if (rc != null) m_modelEngine.removeElement(rc);

			rc = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_RECEIVED, notifName));
			if (rc != null) m_modelEngine.removeElement(rc);
		}
	}

	/**
	 * Rules come from the ExtendedRules at index 1 (received) or 2 (created) when the array is
	 * long enough and the entry non-null, otherwise from the collection stored under the old name,
	 * otherwise none; additionalData must not be null.
	 */
	private RuleCollection getNewRules(IConfigurationElement oldNotif, Object[] additionalData, boolean createRules, IDomainVersion domainVersion)
	{
		// additionalData[1] holds the received rules, additionalData[2] the create rules
		Collection rules = null;
		if (additionalData.length > 1)
		{
			if (!createRules)
			{
				ExtendedRules uiRules = (ExtendedRules) additionalData[1];
				if (uiRules != null) rules = uiRules.m_rules;
			}
			else
			{
				if (additionalData.length > 2)
				{
					ExtendedRules uiRules = (ExtendedRules) additionalData[2];
					if (uiRules != null) rules = uiRules.m_rules;
				}
			}
		}

		if (rules == null)
		{
			if (oldNotif != null)
			{
				BusinessRuleKey brk = new BusinessRuleKey(createRules ? EventType.EVENT_NOTIFICATION_CREATED
					: EventType.EVENT_NOTIFICATION_RECEIVED, oldNotif.getName());
				RuleCollection rc = domainVersion.getRuleCollection(brk);
				if (rc != null) rules = rc.getAllElements();
			}
		}

		// Null, not an empty collection, tells saveChanges to store nothing for this event.
		if (rules == null) return null;

		//remove all auto-generated rules
		RuleCollection copyRules = new RuleCollection(false);
		Iterator iter = rules.iterator();
		while (iter.hasNext())
		{
			Rule rule = (Rule) iter.next();
			if (!rule.isAutoGenerated()) copyRules.add(rule);
		}

		return copyRules;
	}

	/**
	 * Appends each pair's rule to rc, creating a collection when rc is null; a null or empty pair
	 * list returns rc unchanged, which may be null.
	 */
	private RuleCollection addAttributeRules(RuleCollection rc, Collection ruleKeyPairs)
	{
		if (ruleKeyPairs == null || ruleKeyPairs.size() == 0) return rc;

		RuleCollection rulesToAddTo = (rc == null ? new RuleCollection(false) : rc);
		Iterator iter = ruleKeyPairs.iterator();
		while (iter.hasNext())
		{
			RuleKeyPair rkp = (RuleKeyPair) iter.next();
			rulesToAddTo.add(rkp.m_rule);
		}
		return rulesToAddTo;
	}

}

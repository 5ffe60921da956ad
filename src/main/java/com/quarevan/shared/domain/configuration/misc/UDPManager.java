/*
 * Turns user-entered entities for processes, email templates and access restrictions into elements
 * of a domain version, and records the run state of process executions. Building a process adds a
 * process definition, its pre-start rules, optional failure rules and a triggering rule, filed
 * under a key derived from the trigger string. Building an email template adds an outgoing email
 * notification whose field values are set by rules on notification creation. Update and delete
 * handlers find the generated elements by the entity's user-visible name and reconcile them in
 * place. All state lives in the domain version passed in.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.DomainVersionImpl;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.INotificationDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.NotificationDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.ProcessDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.DateTimeHolder;

/**
 * Used for processing user defined processes and emails at run-time
 */
public class UDPManager {
	
	// names of generated user defined processes and emails start with this prefix
 	private static final String UD_NAME_PREFIX = "__BAS_UD_";
 	/**
 	 * Email template names carry this prefix followed by a number, as process names do with
 	 * UD_NAME_PREFIX; getUDNumber reads the number back to continue the sequence.
 	 */
 	private static final String UDET_NAME_PREFIX = "__BAS_UDET_";
 	
 	//--------------------------------------------------------------------------------------------
 	// Building of UDPs and UDETs
 	//--------------------------------------------------------------------------------------------
 	
 	
 	/**
 	 * Builds domain elements for all user defined processes in the system.
 	 * 
 	 * @param udpEnts - the user defined process entities
 	 * @param domainVersion - the domain version to reference user defined process
 	 * being built.
 	 */
 	public static void buildProcessDefinitions(IEntity[] udpEnts, IDomainVersion domainVersion) {
 		// The count starts at the highest existing suffix, which is never below 1, and is
 		// pre-incremented per entity. With no user defined processes the first one is named
 		// __BAS_UD_2; if __BAS_UD_5 already exists, the next two are _6 and _7.
 		int maxNmb = getMaxUDPNumber(domainVersion);
 		for (int i = 0; i < udpEnts.length; i++) {
 			// A number is used up even when the entity is skipped for missing data, so generated
 			// names can have gaps.
 			buildProcessDefinition(udpEnts[i], domainVersion, ++maxNmb);
 		}
 	}
 	
	/**
	 * Builds notification definitions and associated rules for all user defined emails
	 * in the system.
	 *
	 * @param udets - user defined emails
	 * @param domainVersion - the domain version where user defined email is held.
	 */
	public static void buildEmailDefinitions(IEntity[] udets,  IDomainVersion domainVersion) {

		// Same numbering scheme as processes, but read from the notification definitions under
		// UDET_NAME_PREFIX.
		int maxNmb = getMaxUDETNumber(domainVersion);
		for (int i = 0; i < udets.length; i++) {
			buildEmailDefinition(udets[i],domainVersion, ++maxNmb);
		}
	}
	
	/**
	 * Builds access levels copied from user defined access level.
	 * 
	 * @param udce - entities containing data for user defined access levels.
	 * @param domainVersion - the domain version whose access levels are updated.
	 */
	public static void buildAccessLevels(IEntity[] udce, IDomainVersion domainVersion) {
		// Each entity is applied independently to the access levels already in the domain version;
		// no names are generated here.
		for (int i = 0; i < udce.length; i++) {
			buildAccessLevels(udce[i], domainVersion);
		}
	}
 	
	/**
	 * Updates the build domain version after a user defines UDP or UDET
	 * was updated.
	 * 
	 * @param newEntity - updated entity
	 * @param oldEntity - original entity
	 * @param domainVersion - the domain version to update
	 */
	public static void entityUpdated(IEntity newEntity, IEntity oldEntity, 
			IDomainVersion domainVersion) {
		
		// Without the previous values there is nothing to compare against, so the update is
		// ignored.
		if (oldEntity == null) {
			return;
		}
		
		// The entity's type name selects the handler; entities of any other type are ignored.
		String entityName = newEntity.getName();
		
		try {
			if (entityName.equals("BAS_UDP")) {
				updateUDPEntity(newEntity, oldEntity, domainVersion);
			} else if (entityName.equals("BAS_UDET")) {
				updateUDETEntity(newEntity, oldEntity, domainVersion);
			}
		} catch (Exception e) {
			// Failures are printed and swallowed, so the domain version can be left partly
			// updated.
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates the build domain version after a user defines UDP or UDET
	 * was deleted.
	 * 
	 * @param entity - deleted entity
	 * @param domainVersion - the domain version to update
	 */
	public static void entityDeleted(IEntity entity, IDomainVersion domainVersion) {
		String entityName = entity.getName();
		
		try {
			if (entityName.equals("BAS_UDP")) {
				String userName = (String) entity.getAttributeValue("Name");
				// The generated internal name is not stored on the entity, so the definition is
				// found by the user-visible name.
				IProcessDefinition pdef = new DomainVersionHelper(domainVersion).findUDPByUserName(userName);
				if (pdef != null) {
					String trigger = (String)entity.getAttributeValue("UTrigger");
					// The trigger is passed so that removeTrigger can compute the rule key holding
					// the triggering rule without searching every collection.
					deleteProcess(pdef.getName(), trigger, domainVersion);
				}
			} else if (entityName.equals("BAS_UDET")) {
				String userName = (String) entity.getAttributeValue("Name");
				INotificationDefinition ndef = new DomainVersionHelper(domainVersion).findEmailTemplateByUserName(userName);
				if (ndef != null) {
					deleteNotification(ndef.getName(), domainVersion);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
 	//--------------------------------------------------------------------------------------------
	// User Defined Process Event handling (during UDP execution)
	//--------------------------------------------------------------------------------------------
	

	/**
	 * Creates an unsaved user defined process event entity.
	 * 
	 * @param udpDef - the user defined process for which the event is created.
	 * @param startupTime - user defined process startup time
	 * @param domainVersion - domain version to reference the event.
	 * @return the unsaved user defined process event entity
	 * @throws Exception - if event entity could not be created.
	 */
	public static IEntity createUDPEvent(IProcessDefinition udpDef, Date startupTime, 
													IDomainVersion domainVersion) throws Exception {
		// The event entity's definition must exist in the domain version; otherwise creation fails
		// before any template is made.
		IEntityDefinition def = domainVersion.getEntityDefinition("BAS_UDPE");
		if (def == null) {
			throw new Exception("Unable to find object BAS_UDPE");
		}
		IEntityTemplate template = DomainFactory.createEntityTemplate(def);
		template.setAttributeValue("TimeStarted", new DateTimeHolder(startupTime));
		template.setAttributeValue("Name", udpDef.getUserName());
		template.setAttributeValue("Status", "STARTED");
		// Relies on DomainFactory returning the template implementation so the underlying entity
		// can be pulled out; it is marked version 1 but not saved.
		EntityImpl entity = ((EntityTemplateImpl)template).getEntity();
		entity.setVersionNo(1);
		
		return entity;
	}
	
	/**
	 * Records finish of the user defined process event.
	 * 
	 * @param udpEvent - user defined process event to finish. The event
	 * must not be saved to entity server after last updates in the event
	 * @return updated event
	 */
	public static IEntity finishUDPEvent(IEntity udpEvent, BinaryResource log ) throws Exception {
		udpEvent.setAttributeValue("Status", "FINISHED");
		// A failure to set the finish time is ignored so that the FINISHED status is still
		// returned.
		try {
			udpEvent.setAttributeValue("TimeFinished", new DateTimeHolder(new Date()));
		} catch (Exception e) {
		}
		
		// The log is stored as a document attribute, with its data and name written through the
		// dotted DOCDATA and DOCTYPE sub-attributes.
		if(log != null){ 
			udpEvent.setAttributeValue("Log.DOCDATA", log.getData());
			udpEvent.setAttributeValue("Log.DOCTYPE", log.getName());
		}
		return udpEvent;
	}

	/**
	 * Records user defined process failure.
	 * 
	 * @param udpEvent - user defined process event to finish. The event
	 * must not be saved to entity server after last updates in the event
	 * @param e - exception that caused the failure
	 * @return updated event
	 */
	public static IEntity failUDPEvent(IEntity udpEvent, Throwable e, BinaryResource log) throws Exception {
		udpEvent.setAttributeValue("Status", "FAILED");
		
		// A throwable without a message still records a non-empty error text.
		String msg = e.getMessage();
		if (msg == null) {
			msg = "Internal system error";
		}
		String errorMsg = msg;
		// The stored message is capped at 300 characters and the stack trace below at 5000.
		if (errorMsg.length() > 300) {
			errorMsg = errorMsg.substring(0, 300);
		}
		udpEvent.setAttributeValue("ErrorMsg", errorMsg);
		
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String stackTrace = sw.toString();
		if (stackTrace.length() > 5000) {
			stackTrace = stackTrace.substring(0, 5000);
		}
		udpEvent.setAttributeValue("StackTrace", stackTrace);
		if(log != null){ 
			udpEvent.setAttributeValue("Log.DOCDATA", log.getData());
			udpEvent.setAttributeValue("Log.DOCTYPE", log.getName());
		}
		
		return udpEvent;
	}

	/**
	 * Creates query that returns 0 or 1 event (if any available) with specified ID
	 * 
	 * @param udpDef - the user defined process
	 * @param eventIdStr - event ID to find
	 * @param dbci - database client interface
	 * @return query for the event
	 * @throws Exception - if query cannot be created
	 */
	public static Query getUDPEventQuery(IProcessDefinition udpDef, String eventIdStr, 
														IDatabaseClientInterface dbci) throws Exception {
		// Parsing to a long means only a number is placed into the query text; a non-numeric ID
		// throws NumberFormatException.
		long eventId = Long.parseLong(eventIdStr.trim());
		String queryStr = "FIND BAS_UDPE WHERE BAS_UDPE.ID="+eventId;
		return Query.createFromRuleLanguageString(queryStr);
	}
	
	/**
	 * Removes all user defined processes and notifications from domain version
	 * 
	 * @param domainVersion - domain version to clear
	 * @return flag that indicates that something really was removed from the domain.
	 */
	public static boolean clearUserDefined(IDomainVersion domainVersion) {
		boolean changed = false;
		
		// Keys are collected first and deleted afterwards because deleteProcess removes entries
		// from this same map while it is being iterated.
		Map procDefs = domainVersion.getProcessDefinitions();
		if (procDefs != null) {
			Vector toRemove = new Vector();
			Iterator iter = procDefs.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				IProcessDefinition pdef = (IProcessDefinition)entry.getValue();
				if (pdef.isUserDefined()) {
					toRemove.add(entry.getKey());
				}
			}
			if (toRemove.size() > 0) {
				changed = true;
			}
			iter = toRemove.iterator();
			while (iter.hasNext()) {
				String procName = (String)iter.next();
				// A null trigger makes getBusinessRuleKeyForTrigger search all rule collections
				// for a rule named after the process, because the original trigger text is not
				// available here.
				deleteProcess(procName, null, domainVersion);
			}
		}
		
		Map notDefs = domainVersion.getNotifications();
		if (notDefs != null) {
			Vector toRemove = new Vector();
			Iterator iter = notDefs.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				INotificationDefinition ndef = (INotificationDefinition)entry.getValue();
				if (ndef.isUserDefined()) {
					toRemove.add(entry.getKey());
				}
			}
			if (toRemove.size() > 0) {
				changed = true;
			}
			iter = toRemove.iterator();
			while (iter.hasNext()) {
				String notifName = (String)iter.next();
				deleteNotification(notifName, domainVersion);
			}
		}
		
		return changed;
	}
	
	
 	//--------------------------------------------------------------------------------------------
	// Private methods
	//--------------------------------------------------------------------------------------------	
	
	private static void buildProcessDefinition(IEntity udpEnt, IDomainVersion domainVersion, int nmb) {
		// The name is generated before validation so the caller's number is used even if this
		// entity is ignored.
		String procName = generateUDPName(nmb);
		
		String userName = null;
		try {
			// A failing attribute read is treated the same as a missing value.
			userName = (String)udpEnt.getAttributeValue("Name");
		} catch(Exception e) {}
		if ((userName == null) || (userName.length() == 0)) {
			System.err.println("Name for user defined process "+udpEnt.getId()+
							" could not be determined. User defined process will be ignored");
			return;
		}
		
		String trigger = null;
		try {
			trigger = (String)udpEnt.getAttributeValue("UTrigger");
		} catch(Exception e) {}
		if ((trigger == null) || trigger.length() == 0) {
			System.err.println("Trigger for user defined process "+userName+
							" could not be determined. User defined process will be ignored");
			return;
		}
		
		String rules = null;
		try {
			rules = (String)udpEnt.getAttributeValue("Rules");
		} catch(Exception e) {}
		if ((rules == null) || rules.length() == 0) {
			System.err.println("Rules for user defined process "+userName+
							" could not be determined. User defined process will be ignored");
			return;
		}
		
		String fRules = null;
		try {
			fRules = (String)udpEnt.getAttributeValue("FRules");
		} catch(Exception e) {}
		
		String condition = null;
		try {
			// A null condition is allowed and gives an unconditional triggering rule, but a
			// failing read aborts the process build.
			condition = (String)udpEnt.getAttributeValue("UCond");
		} catch(Exception e) {
			System.err.println("Condition for user defined process "+userName+
							" could not be retrieved. User defined process will be ignored");
			return;
		}
		
		String status = null;
		try {
			status = (String)udpEnt.getAttributeValue("Status");
		} catch(Exception e) {}
		
		buildProcessDefinition(procName, userName, trigger, condition, rules, fRules, status, domainVersion);
	}
	
	/**
	 * Steps run in a set order with rollback: rules are parsed before anything is added; once the
	 * definition is added, a failure to store pre-start rules or the triggering rule removes what
	 * was added so far. Failure rules and status are optional and never cause removal.
	 */
	private static void buildProcessDefinition(String procName, String userName, 
			String trigger, String condition, 
			String rules, String failureRules, String status, 
			IDomainVersion domainVersion) {

		ProcessDefinitionImpl procDef = new ProcessDefinitionImpl();
		procDef.setName(procName);
		procDef.setUserDefined(true);
		procDef.setUserName(userName);
		procDef.setTriggerOption(trigger);
		
		// Parsing first keeps the domain version unchanged when the rules text is invalid.
		RuleCollection procRules = parseRules(rules, domainVersion);
		if (procRules == null) {
			System.err.println("User defined process "+userName+" will be ignored");
			return;
		}
		try {
			domainVersion.addProcessDefinition(procDef);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Unable to add user defined process "+userName+
								". User defined process will be ignored");
			return;
		}
		
		// For object triggers the condition is taken from the single rule's IF part rather than
		// UCond; this call also rewrites procRules to hold only the THEN part, so it must run
		// before the collection is stored below. If the rules do not have that shape the condition
		// becomes null and the trigger is unconditional.
		if (trigger.startsWith("OBJECT")) {
			condition = adjustProcessForObjectTrigger(procRules, domainVersion);
		}
		
		try {
			domainVersion.setRuleCollection(
				new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, procName),
				procRules);
		} catch (Exception e) {
			// Undo the definition added above so no process is left without its rules.
			domainVersion.removeProcessDefinition(procName);
			e.printStackTrace();
			System.err.println("Unable to add rules of user defined process "+userName+
				". User defined process will be ignored");
			return;
		}
		
		// A process without a valid triggering rule is removed together with its pre-start rules.
		if (!addTriggeringRule(trigger, condition, userName, procDef, domainVersion)) {
			domainVersion.removeProcessDefinition(procName);
			domainVersion.clearRules(new BusinessRuleKey(
				EventType.EVENT_BEFORE_PROCESS_STARTED, procName));
			return;
		}
		
		// Failure rules are optional; a parse or storage problem only logs and keeps the process.
		if (failureRules != null) {
			RuleCollection fRulesCol = parseRules(failureRules, domainVersion);
			if (fRulesCol != null) {
				try {
					domainVersion.setRuleCollection(
							new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, procName),
							fRulesCol);
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("Unable to add failure rules of user defined process "+userName);
				}
			}
		}
		
		// Only the exact value "Active" enables the process; any other value leaves the
		// definition's default.
		if ((status != null) && status.equals("Active")) {
			procDef.setUserDefinedActive(true); 
		}
	}
	
	/**
	 * Returns false after logging when the trigger cannot be turned into a rule, so callers can
	 * roll back. Menu triggers need no rule. For an object trigger such as "OBJECT#Customer@x" the
	 * object name "Customer" becomes the process's single parameter type before the rule key is
	 * built.
	 */
	private static boolean addTriggeringRule(String trigger, String condition,
			String userName, IProcessDefinition procDef, IDomainVersion domainVersion) {
		if (trigger.equals("MENU") || 
			trigger.startsWith("MENU_OBJECT")) {
			return true;
		}
		
		// all other types of triggers must be associated with a rule
		String objName = null;
		if (trigger.startsWith("OBJECT")) {
			objName = getTriggeringObject(trigger); 
			if ((objName == null) || (objName.length() == 0)) {
				System.err.println("Triggering object for user defined process "+userName+
						" could not be determined. User defined process will be ignored");
				return false;
			} else {
				Vector paramTypes = new Vector(1);
				paramTypes.add(objName);
				procDef.setParameterTypes(paramTypes);
			}
		}
		
		// objName is only set for object triggers, the only branch of the key lookup that uses it.
		BusinessRuleKey brkForTrigger = getBusinessRuleKeyForTrigger(trigger, objName, procDef.getName(), domainVersion);
		if (brkForTrigger == null) {
			System.err.println("Invalid trigger for user defined process "+userName+
							". User defined process will be ignored");
			return false;
		}
		
		// The rule is named after the process so that removeTrigger can later find it by the
		// process name.
		Rule triggerRule = createTriggeringRule(procDef.getName(), condition, domainVersion);
		if (triggerRule == null) {
			System.err.println("Invalid triggering condition for user defined process "+userName+
				". User defined process will be ignored");
			return false;
		}
		
		// Relies on the domain version being the implementation class that accepts rules added
		// from user definitions.
		try {
			((DomainVersionImpl)domainVersion).addBusinessRuleFromUDP(triggerRule, brkForTrigger);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Unable to add triggering rule of user defined process "+userName+
				". User defined process will be ignored");
			return false;
		}
		
		return true;
	}

	/**
	 * Expects exactly one rule of the form "IF cond THEN action"; otherwise returns null and
	 * leaves the collection unchanged. For "IF Customer.Status='X' THEN DoIt" the collection is
	 * replaced by a rule with text "DoIt" and the condition's full form is returned.
	 */
	private static String adjustProcessForObjectTrigger(RuleCollection rc, IDomainVersion domainVersion) {
		// for object triggered processes a single rule of form "IF XXX THEN XXX" is expected;
		// its condition is split off and returned
		Collection rules = rc.getAllElements();
		if (rules.size() != 1) {
			return null;
		}
		
		Rule r = (Rule)rules.iterator().next();
		try {
			// The condition is parsed against the domain version first so that a rule without a
			// valid IF part is rejected before anything is changed.
			IPredicateNode condition = RuleUtils.getCondition(r, domainVersion, null);
			if (condition == null) {
				return null;
			}
			String ruleText = r.getRuleString();
			// The search for " THEN" ignores case; idx+5 skips past that word to the action text,
			// and idx of 0 or -1 means no usable split.
			int idx = ruleText.toUpperCase().indexOf(" THEN");
			if (idx <= 0) {
				return null;
			}
			
			Rule newRule = new Rule(r.getName(), ruleText.substring(idx+5).trim());
			rc.removeAllElements();
			rc.add(newRule);
			return condition.toFullForm();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Removes only the rule named after the process from the trigger's collection, leaving other
	 * processes triggered by the same event in place. A trigger with no rule key, such as a menu
	 * trigger, removes nothing.
	 */
	private static void removeTrigger(String trigger, String procName, IDomainVersion domainVersion) {
		String objName = null;
		if ((trigger != null) && trigger.startsWith("OBJECT")) {
			objName = getTriggeringObject(trigger); 
		}
		BusinessRuleKey brk = getBusinessRuleKeyForTrigger(trigger, objName, procName, domainVersion);
		if (brk != null) {
			RuleCollection rc = domainVersion.getRuleCollection(brk);
			if(rc != null){
				int idx = rc.findRuleByName(procName);
				if (idx != -1) {
					rc.remove(idx);
				}
			}
		}
	}
		
	/**
	 * Reconciles a changed process entity with its existing definition piece by piece: name,
	 * trigger and condition, pre-start rules, failure rules and status. String.valueOf makes a
	 * null value compare as the text "null", so null-to-null counts as unchanged.
	 */
	private static void updateUDPEntity(IEntity newEntity, IEntity oldEntity, IDomainVersion domainVersion) throws Exception {
		String oldUserName = (String)oldEntity.getAttributeValue("Name");
		IProcessDefinition pdef = new DomainVersionHelper(domainVersion).findUDPByUserName(oldUserName);
		if (pdef != null) {
			String newUserName = (String)newEntity.getAttributeValue("Name");
			if (!String.valueOf(oldUserName).equals(String.valueOf(newUserName))) {
				pdef.setUserName(newUserName);
			}
			String procName = pdef.getName();
			// check if rules or trigger changed
			String oldRules = (String)oldEntity.getAttributeValue("Rules");
			String newRules = (String)newEntity.getAttributeValue("Rules");
			String oldTrigger = (String)oldEntity.getAttributeValue("UTrigger");
			String newTrigger = (String)newEntity.getAttributeValue("UTrigger");
			RuleCollection newRc = null;
			String oldCondition = null;
			String newCondition = null;
			// For object triggers the condition lives inside the rules text, so the old rules are
			// re-parsed only to recover the old condition for comparison.
			if ((oldTrigger != null) && oldTrigger.startsWith("OBJECT")) {
				RuleCollection oldRc = UDPManager.parseRules(oldRules, domainVersion);
				if (oldRc != null) {
					oldCondition = adjustProcessForObjectTrigger(oldRc, domainVersion);
				}
			} else {
				oldCondition = (String)oldEntity.getAttributeValue("UCond");
			}
			if ((newTrigger != null) && newTrigger.startsWith("OBJECT")) {
				newRc = UDPManager.parseRules(newRules, domainVersion);
				if (newRc != null) {
					newCondition = adjustProcessForObjectTrigger(newRc, domainVersion);
				}
			} else {
				newCondition = (String)newEntity.getAttributeValue("UCond");
			}
			// The triggering rule is replaced only when the trigger or its condition changed;
			// parameter types are cleared because addTriggeringRule sets them again only for
			// object triggers.
			if (!String.valueOf(oldTrigger).equals(String.valueOf(newTrigger)) ||
				!String.valueOf(oldCondition).equals(String.valueOf(newCondition))) { 
				removeTrigger(oldTrigger, procName, domainVersion);
				pdef.setParameterTypes(null);
				// On failure the method returns with the old triggering rule already removed,
				// while the trigger option, rules, failure rules and status keep their previous
				// values.
				if (!addTriggeringRule(newTrigger, newCondition, newUserName, pdef, domainVersion)) {
					return;
				}
			}
			((ProcessDefinitionImpl)pdef).setTriggerOption(newTrigger);
			if (!String.valueOf(oldRules).equals(String.valueOf(newRules))) {
				// For object triggers newRc was already parsed and stripped to its THEN part
				// above, so it is reused to keep the stored rules in the same shape a fresh build
				// produces.
				if (newRc == null) {
					newRc = UDPManager.parseRules(newRules, domainVersion);
				}
				if (newRc != null) {
					BusinessRuleKey brk = new BusinessRuleKey(
							EventType.EVENT_BEFORE_PROCESS_STARTED, procName);
					// Existing pre-start rules are cleared before the new collection is set so
					// rules removed by the user do not linger.
					domainVersion.clearRules(brk);
					domainVersion.setRuleCollection(brk, newRc);
				}
			}
			
			String oldFRules = (String)oldEntity.getAttributeValue("FRules");
			String newFRules = (String)newEntity.getAttributeValue("FRules");
			if (!String.valueOf(oldFRules).equals(String.valueOf(newFRules))) {
				// Removing the failure rules text stores an empty collection, clearing earlier
				// failure rules; an invalid new text leaves the old ones in place.
				RuleCollection rc = (newFRules == null) ? new RuleCollection(true)
						: UDPManager.parseRules(newFRules, domainVersion);
				if (rc != null) {
					BusinessRuleKey brk = new BusinessRuleKey(
							EventType.EVENT_PROCESS_FAILED, procName);
					domainVersion.clearRules(brk);
					domainVersion.setRuleCollection(brk, rc);
				}
			}
			setUDPStatus(newEntity, pdef);
		}
	}
	
	/**
	 * A null or "Inactive" status, or a failing read, deactivates the process; "Active" activates
	 * it; any other value leaves the flag as it was.
	 */
	private static void setUDPStatus(IEntity newEntity, IProcessDefinition pdef) {
		try {
			String status = (String)newEntity.getAttributeValue("Status");
			if ((status == null) || status.equals("Inactive")) {
				((ProcessDefinitionImpl)pdef).setUserDefinedActive(false); 
			} else if (status.equals("Active")) {
				((ProcessDefinitionImpl)pdef).setUserDefinedActive(true);
			}
		} catch (Exception e) {
			((ProcessDefinitionImpl)pdef).setUserDefinedActive(false); 
		}
	}
	
	/**
	 * Any change to subject, message, sender, CC, BCC or attachment name rebuilds all
	 * notification-created rules; a change of user name alone only renames the template.
	 */
	private static void updateUDETEntity(IEntity newEntity, IEntity oldEntity, IDomainVersion domainVersion) throws Exception {
		String oldUserName = (String)oldEntity.getAttributeValue("Name");
		INotificationDefinition ndef = new DomainVersionHelper(domainVersion).findEmailTemplateByUserName(oldUserName);
		if (ndef != null) {
			String newUserName = (String)newEntity.getAttributeValue("Name");
			if (!String.valueOf(oldUserName).equals(String.valueOf(newUserName))) {
				ndef.setUserName(newUserName);
			}
			
			// check if rules changed
			String oldSubject = (String)oldEntity.getAttributeValue("Subject");
			String newSubject = (String)newEntity.getAttributeValue("Subject");
			String oldMessage = (String)oldEntity.getAttributeValue("Message");
			String newMessage = (String)newEntity.getAttributeValue("Message");
			String oldFrom = (String)oldEntity.getAttributeValue("FromAddr");
			String newFrom = (String)newEntity.getAttributeValue("FromAddr");
			String oldCC = (String)oldEntity.getAttributeValue("CC");
			String newCC = (String)newEntity.getAttributeValue("CC");
			String oldBCC = (String)oldEntity.getAttributeValue("BCC");
			String newBCC = (String)newEntity.getAttributeValue("BCC");
			String oldAttName = (String)oldEntity.getAttributeValue("Attachm.DOCTYPE");
			String newAttName = (String)newEntity.getAttributeValue("Attachm.DOCTYPE");
			if (!String.valueOf(oldSubject).equals(String.valueOf(newSubject)) ||
				!String.valueOf(oldMessage).equals(String.valueOf(newMessage)) ||
				!String.valueOf(oldFrom).equals(String.valueOf(newFrom)) ||
				!String.valueOf(oldCC).equals(String.valueOf(newCC)) ||
				!String.valueOf(oldBCC).equals(String.valueOf(newBCC)) ||
				!String.valueOf(oldAttName).equals(String.valueOf(newAttName))) {
				
				// Every rule under the template's creation key is dropped first, so a failure in
				// the rebuild below leaves the template with only the rules added before the
				// failure.
				domainVersion.clearRules(new BusinessRuleKey(
						EventType.EVENT_NOTIFICATION_CREATED, ndef.getName()));
				try {
					// The entity's ID becomes the UID value written into each created
					// notification.
					addEmailDefinitionRules(ndef.getName(),newSubject, newMessage, newFrom, newCC, newBCC,
							newEntity.getId(), newAttName, domainVersion);
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("Unable to add rules of user defined email template "+newUserName);
				}
			}
		}
	}

	/**
	 * Maps a trigger string to the business rule key where its triggering rule is stored: object
	 * triggers use the after-modified event of the named object, incoming email, login and logout
	 * use named received-notification events, and scheduling uses the timer event. Unknown
	 * prefixes, including menu triggers, give null.
	 */
	private static BusinessRuleKey getBusinessRuleKeyForTrigger(String trigger, String objName, 
							String procName, IDomainVersion domainVersion) {
		BusinessRuleKey brkForTrigger = null;
		
		// With no trigger, the key of the first collection containing a rule named after the
		// process is returned instead, which is how deletion finds the rule without the trigger
		// text.
		if (trigger == null) {
			Map rcs = domainVersion.getRuleCollections();
			if (rcs != null) {
				Iterator iter = rcs.values().iterator();
				while (iter.hasNext()) {
					RuleCollection rc = (RuleCollection)iter.next();
					int idx = rc.findRuleByName(procName);
					if (idx >= 0) {
						return ConfigurationModelUtils.getBusinessRuleKey(rc);
					}
				}
			}
		}
		
		if (trigger == null) {
			return null;
		}
		
		if (trigger.startsWith("OBJECT")) {
			brkForTrigger = new BusinessRuleKey(
					EventType.EVENT_AFTER_ENTITY_MODIFIED, objName);
		} else if (trigger.startsWith("INCOMING_EMAIL")) {
			brkForTrigger = new BusinessRuleKey(
					EventType.EVENT_NOTIFICATION_RECEIVED, 
					"IncomingEmail");
		} else if (trigger.startsWith("LOGIN")) {
			brkForTrigger = new BusinessRuleKey(
					EventType.EVENT_NOTIFICATION_RECEIVED, 
					"LoginNotification");
		} else if (trigger.startsWith("LOGOUT")) {
			brkForTrigger = new BusinessRuleKey(
					EventType.EVENT_NOTIFICATION_RECEIVED, 
					"LogoutNotification");
		} else if (trigger.startsWith("SCHEDULING")) {
			// Scheduled processes share one timer key with no element name.
			brkForTrigger = new BusinessRuleKey(
					EventType.EVENT_TIMER);
		}
		return brkForTrigger;
	}
	
	/**
	 * Starts from the standard outgoing email notification and adds three attributes: a document
	 * attachment, a numeric UID and a 200-character attachment name. If adding the definition
	 * fails the template is ignored; if its rules fail, the definition is removed again.
	 */
	private static void buildEmailDefinition(
			String notifName,
			String userName, 
			String subject, String message,
			String fromAddress, String cc, String bcc,
			long udetId, String attachmentName,
			IDomainVersion domainVersion) {
		NotificationDefinitionImpl nDef = (NotificationDefinitionImpl)
			DomainFactory.createOutgoingEmailNotification(notifName);
		
		Collection attrs = nDef.getAttributes();
		// The attributes are copied into a new vector, extended, and set back on the definition.
		Vector newAttrs = new Vector(attrs);
		try {
			newAttrs.add(new EntityAttribute("Attachm", EntityAttributeType.DOCUMENT_TYPE));
			newAttrs.add(new EntityAttribute("UID", SDOType.INT64));
			EntityAttribute attName = new EntityAttribute("AName", SDOType.STRING);
			attName.setLength(200);
			newAttrs.add(attName);
			nDef.setAttributes(newAttrs);
		} catch (Exception e) {
		}
		
		nDef.setUserDefined(true);
		nDef.setUserName(userName);
		try {
			domainVersion.addNotificationDefinition(nDef);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Unable to add user defined email template "+userName+
				". Template will be ignored");
			return;
		}
		try {
			addEmailDefinitionRules(notifName, subject, message, fromAddress, cc, bcc,
					udetId, attachmentName,
					domainVersion);
		} catch (Exception e) {
			// Rolls back the definition so a template is never left registered after its rules
			// failed.
			domainVersion.removeNotificationDefinition(notifName);
			e.printStackTrace();
			System.err.println("Unable to add rules of user defined email template "+userName+
			". Template will be ignored");
		}
	}

	/**
	 * Each non-empty field becomes an assignment rule on the template under its creation key. With
	 * notifName "__BAS_UDET_3" and subject "Hello" the subject rule text is
	 * "__BAS_UDET_3.Subject='Hello'". Subject and message are built, and checked, before any rule
	 * is added; sender, CC, BCC and attachment rules are built after the subject, message and ID
	 * rules are already added, so a failure there leaves those earlier rules in place.
	 */
	private static void addEmailDefinitionRules(String notifName, String subject,
			String message, String fromAddress, String cc, String bcc,
			long udetId, String attachmentName, IDomainVersion domainVersion)
			throws Exception {
		Rule subjectRule = null; 
		Rule msgRule = null;
		if (subject != null && subject.trim().length() > 0) {
			try {
				subjectRule = RuleUtils.buildRule(
						notifName
								+ "."
								+ "Subject"
								+ "="
								+ '\''
								+ subject
								+ '\'', "Subject", domainVersion, null);
			} catch (Exception e) {
				System.err.println("Subject for email template "+notifName+" is invalid");
				// The exception is rethrown so the caller can undo or log the template.
				throw e;
			}
		}

		if (message != null && message.trim().length() > 0) {
			try {
				msgRule = RuleUtils.buildRule(
						notifName
								+ "."
								+ "Message"
								+ "="
								+ '\''
								+ message
								+ '\'', "Message", domainVersion, null);
			} catch (Exception e) {
				System.err.println("Message for email template "+notifName+" is invalid");
				throw e;
			}
		}

		// The ID rule is always added and is built directly, without the checks buildRule
		// performs; for ID 42 its text is "__BAS_UDET_3.UID=42".
		Rule idRule = new Rule("UDET_ID", notifName
				+ "." + "UID" + "=" + udetId);

		DomainVersionImpl dvi = (DomainVersionImpl) domainVersion;
		BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED,
				notifName);
		if (subjectRule != null) {
			dvi.addBusinessRuleFromUDP(subjectRule, brk);
		}
		if (msgRule != null) {
			dvi.addBusinessRuleFromUDP(msgRule, brk);
		}
		dvi.addBusinessRuleFromUDP(idRule, brk);

		if (fromAddress != null && fromAddress.trim().length() > 0) {
			Rule fromRule = RuleUtils.buildRule(notifName
					+ "." + "FromAddress" + "='"
					+ fromAddress + "'", "From Address", domainVersion, null);
			dvi.addBusinessRuleFromUDP(fromRule, brk);
		}
		if (cc != null && cc.trim().length() > 0) {
			Rule ccRule = RuleUtils.buildRule(notifName
					+ "." + "CC" + "='"
					+ cc + "'", "CC", domainVersion, null );
			dvi.addBusinessRuleFromUDP(ccRule, brk);
		}
		if (bcc != null && bcc.trim().length() > 0) {
			Rule bccRule = RuleUtils.buildRule(notifName
					+ "." + "BCC" + "='"
					+ bcc + "'", "BCC", domainVersion, null);
			dvi.addBusinessRuleFromUDP(bccRule, brk);
		}
		if (attachmentName != null && attachmentName.trim().length() > 0) {
			// A name starting with "#" sets an initial value on the Attachm document attribute
			// from the rest of the name, passed through Utils.addApostrophe; otherwise the plain
			// name is assigned to AName. Both rules are named ATT_NAME.
			if (attachmentName.startsWith("#")) {
				Rule r = RuleUtils.buildInitialValueRule(notifName, "Attachm",
					  Utils.addApostrophe(
							  attachmentName.substring(1), true, false));
				r.setName("ATT_NAME");
				dvi.addBusinessRuleFromUDP(r, brk);
			} else {
				dvi.addBusinessRuleFromUDP(new Rule("ATT_NAME", 
						notifName + "." + "AName" + "='" + attachmentName + '\''), brk);
			}
		}
	}

	/**
	 * Only the name is required; every other field may be null, and addEmailDefinitionRules skips
	 * null or blank ones.
	 */
	private static void buildEmailDefinition(IEntity udetEnt, IDomainVersion domainVersion, int nmb) {
		String notifName = generateUDETName(nmb);

		String userName = null;
		try {
			userName = (String)udetEnt.getAttributeValue("Name");
		} catch(Exception ex) {
		}
		// A template without a name cannot be found again by the update and delete handlers, so it
		// is skipped.
		if ((userName == null) || (userName.length() == 0)) {
			System.err.println("Name for user defined email template "+udetEnt.getId()+
					" could not be determined. Template will be ignored");
			return;
		}
		
		String subject = null;
		try {
			subject = (String)udetEnt.getAttributeValue("Subject");
		} catch(Exception ex) {
		}
		
		String message = null;
		try {
			message = (String)udetEnt.getAttributeValue("Message");
		} catch(Exception ex) {
		}
		
		String fromAddress = null;
		try {
			fromAddress = (String)udetEnt.getAttributeValue("FromAddr");
		} catch(Exception ex) {
		}
		
		String cc = null;
		try {
			cc = (String)udetEnt.getAttributeValue("CC");
		} catch(Exception ex) {
		}
		
		String bcc = null;
		try {
			bcc = (String)udetEnt.getAttributeValue("BCC");
		} catch(Exception ex) {
		}
		
		String attName = null;
		try {
			attName = (String)udetEnt.getAttributeValue("Attachm.DOCTYPE");
		} catch(Exception ex) {
		}
		
		buildEmailDefinition(notifName, userName, subject, message, fromAddress, cc, bcc, udetEnt.getId(), attName, domainVersion);
	}
	
    /**
	 * Creates triggering rule with specified name and condition
	 * @param procName - process name that is used as rule name
	 * @param condition - condition of the rule. Condition is expected as RL string.
	 * If missing, the rule will be the simplest - rule name will also be the consequence.
	 * @param domainVersion - domain version to reference
	 * @return triggering rule or null if condition is invalid
	 */
    private static Rule createTriggeringRule(String procName, String condition, 
    											IDomainVersion domainVersion) {
    	// The rule is named after the process, and its text is either the bare process name or "IF
    	// cond THEN procName"; with condition "X>1" and process "__BAS_UD_2" the text is "IF X>1
    	// THEN __BAS_UD_2".
    	Rule r = null;
    	
    	if (condition == null) {
    		r = new Rule(procName, procName);
    	} else {
    		r = new Rule(procName, "IF "+condition+" THEN "+procName);
    		try {
				// The condition is checked by RuleUtils.getCondition without a domain version; any
				// exception turns into a null result.
				RuleUtils.getCondition(r, null, null);
			} catch (Exception e) {
				return null;
			}
    	}
    	
    	return r;
    }
    
    /**
	 * Creates process rule collection 
	 * @param rules - User Rules String as a sequence of rule strings separated by ^. Anything 
	 * after ||| is ignored
	 * @param domainVersion - domain version to reference
	 * @return process rule collection, or null if a rule is invalid
	 */
	public static RuleCollection parseRules(String rules, IDomainVersion domainVersion) {
		// Requires a non-null rules string. Text from the first "|||" onward is dropped, unless it
		// sits at position 0. Rules are split on "^", so "A^B|||x" yields two rules named UDP_0
		// and UDP_1; StringTokenizer skips empty tokens, so "A^^B" also yields two rules.
		String rulesToCheck = rules;
		int idx = rules.indexOf("|||");
		if (idx > 0) {
			rulesToCheck = rules.substring(0, idx);
		}
		
		RuleCollection rc = new RuleCollection(true);
		
		StringTokenizer tokenizer = new StringTokenizer(rulesToCheck, "^", false);
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String ruleStr = tokenizer.nextToken();

			Rule rule = null;
			Vector integrityProblems = new Vector();
			try {
				rule = RuleUtils.buildRule(ruleStr,
						"UDP_"+i, domainVersion, integrityProblems);
			} catch (Exception e) {
			}
			// Problems that only concern a missing Query element are tolerated; any other problem
			// rejects the whole collection by returning null.
			if (integrityProblems.size() > 0) {
				Iterator iter = integrityProblems.iterator();
				while (iter.hasNext()) {
					IntegrityProblem p = (IntegrityProblem)iter.next();
					IntegrityProblem.MissingElement me = p.getMissingElement();
					if ((me == null) || !me.getMissingElemClass().equals(Query.class)) {
						System.err.println("Rule "+ruleStr+" is invalid.");
						return null;
					}
				}
			}
			
			// A rule whose build threw without recording a problem is left out, yet the index
			// still advances, so later rule names keep their token position.
			if (rule != null) {
				rc.add(rule);
			}
			i++;
		}
		return rc;
	}

    
	/**
	 * Removes the definition, its triggering rule, and both its pre-start and failure rules; with
	 * a null trigger the triggering rule is found by searching the rule collections.
	 */
	private static void deleteProcess(String procName, String trigger, IDomainVersion domainVersion) {
		domainVersion.removeProcessDefinition(procName);
		removeTrigger(trigger, procName, domainVersion);
		domainVersion.clearRules(new BusinessRuleKey(
				EventType.EVENT_BEFORE_PROCESS_STARTED, procName));
		domainVersion.clearRules(new BusinessRuleKey(
				EventType.EVENT_PROCESS_FAILED, procName));
	}

    /**
     * Drops the definition and every rule that fills the template's fields when it is created.
     */
    private static void deleteNotification(String notifName, IDomainVersion domainVersion) {
    	domainVersion.removeNotificationDefinition(notifName);
    	domainVersion.clearRules(new BusinessRuleKey(
    			EventType.EVENT_NOTIFICATION_CREATED, notifName));
    }
	
	private static String getTriggeringObject(String trigger) {
		int idx = trigger.indexOf("#");
		if (idx == -1) {
			return null;
		}
		String remainder = trigger.substring(idx+1);
		
		int idx2 = remainder.indexOf("@");
		if (idx2 == -1) {
			return remainder;
		}
		
		return remainder.substring(0, idx2);
	}
	
	/**
	 * UserAcl lists the access levels excluded from the restriction, separated by ";"; "(NONE)"
	 * excludes none. Every other level gets the element hidden: with UserAcl "Admin;Manager", Type
	 * "BO" and Name "Invoice", all levels except those two make the entity Invoice NOT_VISIBLE.
	 */
	private static void buildAccessLevels(IEntity udce, IDomainVersion dv) {
		String acls = null;
		try {
			acls = (String)udce.getAttributeValue("UserAcl");
		} catch(Exception ex) {}
		if ((acls == null) || (acls.trim().length() == 0)) {
			return;
		}
		
		String elemType = null;
		try {
			elemType = (String)udce.getAttributeValue("Type");
		} catch(Exception ex) {}
		// These element types, and a missing type, are never restricted here.
		if ((elemType == null) || elemType.equals("Action") ||
				elemType.equals("ActionParam") ||
				elemType.equals("UDIT") ||
				elemType.equals("Email") ||
				elemType.equals("Function")) {
			return; 
		}
		
		String elemName = null;
		try {
			elemName = (String)udce.getAttributeValue("Name");
		} catch(Exception ex) {}
		if (elemName == null) {
			return;
		}
		
		Vector exclusionList = new Vector();
		if (!acls.equals("(NONE)")) {
			StringTokenizer tokenizer = new StringTokenizer(acls, ";", false);
			while (tokenizer.hasMoreTokens()) {
				String acl = tokenizer.nextToken();
				exclusionList.add(acl);
			}
		}
		
		Map dvAcls = dv.getAccessLevels();
		Iterator iter = dvAcls.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			String aclName = (String)entry.getKey(); 
			if (!exclusionList.contains(aclName)) {
				AccessLevel acl = (AccessLevel)entry.getValue();
				applyLimitation(acl, elemType, elemName, udce);
			}
		}
	}

	/**
	 * Attribute restrictions also need the owning entity's name from the "Additional" attribute
	 * and are skipped without it; unrecognised element types change nothing.
	 */
	private static void applyLimitation(AccessLevel acl, String elemType, String elemName, IEntity udce) {
		if (elemType.equals("BO")) {
			acl.setEntityAccessLevel(elemName, new Integer(AccessLevel.NOT_VISIBLE));
		} else if (elemType.equals("Attr")) {
			String entityName = null;
			try {
				entityName = (String)udce.getAttributeValue("Additional");
			} catch(Exception ex) {}
			if (entityName != null) {
				acl.setAttributeAccessLevel(entityName, elemName, new Integer(AccessLevel.NOT_VISIBLE));
			}
		} else if (elemType.equals("Doc")) {
			acl.setDocumentAccessLevel(elemName, new Integer(AccessLevel.NOT_VISIBLE));
		} else if (elemType.equals("Process")) {
			acl.setProcessAccessLevel(elemName, new Integer(AccessLevel.NOT_VISIBLE));
		} else if (elemType.equals("Query")) {
			acl.setQueryAccessLevel(elemName, new Integer(AccessLevel.NOT_VISIBLE));
		}
	}

	/**
	 * Returns the largest number found in user defined process names, but never below 1; names
	 * that lack the prefix or have a non-numeric suffix yield -1 and so never raise the result.
	 */
	private static int getMaxUDPNumber(IDomainVersion domainVersion) {
		
		int maxNmb = 1;
		
		Map procs = domainVersion.getProcessDefinitions();
		if (procs != null) {
			Iterator iter = procs.values().iterator();
			while(iter.hasNext()) {
				IProcessDefinition proc = (IProcessDefinition)iter.next();
				if (proc.isUserDefined()) {
					int nmb = getUDNumber(proc.getName(), UD_NAME_PREFIX);
					if (nmb > maxNmb) {
						maxNmb = nmb;
					}
				}
			}
		}
		
		return maxNmb;
	}
	
	/**
	 * Same scan as getMaxUDPNumber, over notification definitions and their prefix.
	 */
	private static int getMaxUDETNumber(IDomainVersion domainVersion) {
		int maxNmb = 1;
		
		Map notifs = domainVersion.getNotifications();
		if (notifs != null) {
			Iterator iter = notifs.values().iterator();
			while(iter.hasNext()) {
				INotificationDefinition ndef = (INotificationDefinition)iter.next();
				if (ndef.isUserDefined()) {
					int nmb = getUDNumber(ndef.getName(), UDET_NAME_PREFIX);
					if (nmb > maxNmb) {
						maxNmb = nmb;
					}
				}
			}
		}
		
		return maxNmb;
	}
	
	/**
	 * For "__BAS_UD_12" with prefix "__BAS_UD_" the suffix "12" gives 12; "__BAS_UD_x" gives -1
	 * because the parse failure is ignored.
	 */
	private static int getUDNumber(String name, String prefix) {
		if (!name.startsWith(prefix)) {		
			return -1; //not user defined
		}
		String s = name.substring(prefix.length());
		int nmb = -1;
		if (s != null) {
			try {
				nmb = Integer.parseInt(s);
			} catch(Exception ex) {}
		}
		
		return nmb;
	}
	
    /**
     * Generated names are the prefix followed by the decimal number, the form getUDNumber reads
     * back.
     */
    private static String generateUDPName(int nmb) {
    	return UD_NAME_PREFIX+nmb;
    }
    
    private static String generateUDETName(int nmb) {
    	return UDET_NAME_PREFIX+nmb;
    }
}

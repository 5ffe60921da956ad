/*
 * Builds the fixed, system-supplied parts of a domain configuration. These are entity definitions
 * with their attributes and one default form, notification definitions, rule collections written
 * as rule-language strings, and runtime objects such as notifications and temporary entities. All
 * methods are static and keep no state, so each call returns newly built objects. Most entity
 * builders work in one order: create the definition, set its name, description, persistence,
 * intelligence and protection, build EntityAttribute objects, pass them to setAttributes, then
 * derive a default EntityForm from an attribute list. Rule builders name entities and attributes
 * with the same literal strings the entity builders use, and createNewVersion combines several
 * builders into a starting domain version.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;
import com.quarevan.shared.domain.configuration.misc.IChannelSettingsEditor;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.domain.operation.INotification;
import com.quarevan.shared.domain.operation.NotificationImpl;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Static builders only; the public constructor creates an empty instance that holds nothing, so
 * callers use the class methods directly.
 */
public class DomainFactory {

	/**
	 * Length given to the long rule-text attributes: Rules and FRules of BAS_UDP and Rules of
	 * BAS_UDIT. Changing this value changes all three at once.
	 */
	public static final int UDP_RULES_LENGTH = 20000;

	public DomainFactory() {}

	/**
	 * Returns a new DomainImpl that carries only its name; entities, rules and versions are
	 * attached later by other code.
	 */
	public static IDomain createDomain(String name) {
		DomainImpl di = new DomainImpl();
		di.setName(name);
		return di;
	}

	/**
	 * The definition is cast to EntityDefinitionImpl so its prototype data object can be read and
	 * wrapped in a template. A definition of another class, a null argument or any exception from
	 * the template constructor all lead to a null return. Callers in this class cast the result
	 * and use it straight away, so they rely on the definition having come from
	 * createEntityDefinition.
	 */
	public static IEntityTemplate createEntityTemplate(IEntityDefinition def) {
		try {
			EntityDefinitionImpl edi = (EntityDefinitionImpl) def;
			return new EntityTemplateImpl(edi.getPrototype());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Works like createEntityTemplate but wraps the prototype directly in an EntityImpl. The
	 * prototype must also be a SimpleDataObject; if either cast fails, or anything else throws,
	 * the method returns null instead of an instance.
	 */
	public static IEntity createBlankInstance(IEntityDefinition def) {
		try {
			DataObject prototype = ((EntityDefinitionImpl) def).getPrototype();
			return new EntityImpl((SimpleDataObject) prototype);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * This and the four methods below return empty implementation objects. Name, description and
	 * contents are filled in by the caller, as the builders in this class do with the entity
	 * definition.
	 */
	public static IEntityDefinition createEntityDefinition() {
		return new EntityDefinitionImpl();
	}

	public static IProcessDefinition createProcessDefinition() {
		return new ProcessDefinitionImpl();
	}

	public static INotificationDefinition createNotificationDefinition() {
		return new NotificationDefinitionImpl();
	}

	public static IServiceDefinition createServiceDefinition() {
		return new ServiceDefinitionImpl();
	}

	public static IEntityServiceDefinition createEntityServiceDefinition() {
		return new EntityServiceDefinitionImpl();
	}

	/**
	 * The cast to NotificationDefinitionImpl is not guarded, so a definition of another class
	 * raises ClassCastException here. The notification takes the definition name, the standard
	 * notification kind, no message text, and the definition prototype as its data object.
	 */
	public static INotification createNotification(INotificationDefinition def) {
		DataObject notifSpecificDob = ((NotificationDefinitionImpl) def).getPrototype();
		return new NotificationImpl(def.getName(), INotification.STANDARD_NOTIFICATION, null, notifSpecificDob);
	}

	/**
	 * Built the same way as createNotification but with the service-reply kind and a message text.
	 * The service status is set after construction because the constructor takes no status
	 * argument.
	 */
	public static INotification createServiceReplyNotification(INotificationDefinition def, int serviceStatus,
			String message) {
		DataObject notifSpecificDob = ((NotificationDefinitionImpl) def).getPrototype();
		NotificationImpl ni = new NotificationImpl(def.getName(), INotification.SERVICE_REPLY_NOTIFICATION, message,
				notifSpecificDob);
		ni.setServiceStatus(serviceStatus);
		return ni;
	}

	/**
	 * A message notification carries only its text: it has no definition name and no data object,
	 * so it needs no definition to build.
	 */
	public static INotification createMessage(String message) {
		return new NotificationImpl(null, INotification.MESSAGE_NOTIFICATION, message, null);
	}

	/**
	 * Builds the user entity definition under the caller's name, stored in the database, with
	 * name-only protection. The eight attributes come from the create*Attribute helpers below,
	 * each of which catches InvalidParameterException and returns null instead of throwing.
	 * createNewVersion calls this with "RegularUser" and then attaches the rules from
	 * createUserRules built for the same name.
	 */
	public static IEntityDefinition createUser(String entityName) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName(entityName);
		def.setDescription("" + "SystemUser represents a user that can access Aware IM in the operation mode");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NAME_ONLY);
		try {
			EntityAttribute attr1 = createLoginNameAttribute();
			EntityAttribute attr2 = createPasswordAttribute();
			EntityAttribute attr3 = createAccessLevelAttribute();
			EntityAttribute attr4 = createLocaleAttribute();
			EntityAttribute attr5 = createTimezoneAttribute();
			EntityAttribute attr6 = createThemeAttribute();
			EntityAttribute attr7 = createRTLAttribute();
			EntityAttribute attr8 = createTimeoutAttribute();

			// The order of add calls fixes the attribute order of the definition and of its
			// default form: LoginName, Password, AccessLevel, Locale, TimeZone, Theme, RTL,
			// SessionTimeout.
			Vector attributes = new Vector(8);
			attributes.add(attr1);
			attributes.add(attr2);
			attributes.add(attr3);
			attributes.add(attr4);
			attributes.add(attr5);
			attributes.add(attr6);
			attributes.add(attr7);
			attributes.add(attr8);
			def.setAttributes(attributes, null);
			Vector forms = new Vector(1);
			// The default form is built from the same list as the definition, so every user
			// attribute appears on it.
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (DomainException de) {}
		return def;
	}

	/**
	 * Returns three rules for the user entity in this order: an initial value for AccessLevel, a
	 * uniqueness check on LoginName, and a rule making LoginName required. createNewVersion
	 * registers all three under one after-modification key for the user entity.
	 */
	public static RuleCollection createUserRules(String userEntityName) {
		RuleCollection rc = new RuleCollection(false);
		// Other initial-value rules in this class pass literals already wrapped in apostrophes,
		// such as "'Normal'". Here the access level name is passed through Utils.addApostrophe
		// before it goes into the rule.
		String adminAccessLevel = Utils.addApostrophe(AccessLevel.ADMIN_ACCESS_LEVEL.getName(), true, false);
		Rule rule = RuleUtils.buildInitialValueRule(userEntityName, "AccessLevel", adminAccessLevel);
		rc.add(rule);

		// The text is joined piece by piece. For userEntityName "RegularUser" it reads: If EXISTS
		// SystemUser WHERE (SystemUser.LoginName=ThisRegularUser.LoginName AND
		// SystemUser.ID<>ThisRegularUser.ID) Then REPORT ERROR followed by the quoted message.
		// SystemUser is the group name given in createSystemUsersGroup, and the ID test keeps the
		// record being saved from matching itself.
		StringBuffer buffer = new StringBuffer();
		buffer.append("If ");
		buffer.append("EXISTS");
		buffer.append(" ");
		buffer.append("SystemUser");
		buffer.append(" WHERE (");
		buffer.append("SystemUser");
		buffer.append(".");
		buffer.append("LoginName");
		buffer.append("=");
		buffer.append("This");
		buffer.append(userEntityName);
		buffer.append(".");
		buffer.append("LoginName");
		buffer.append(" AND ");
		buffer.append("SystemUser");
		buffer.append(".");
		buffer.append("ID");
		buffer.append("<>");
		buffer.append("This");
		buffer.append(userEntityName);
		buffer.append(".");
		buffer.append("ID");
		buffer.append(") Then ");
		buffer.append("REPORT ERROR");
		buffer.append(" 'User with this login name already exists. Please choose a different name'");

		// The one-argument constructor takes only the rule text, so the name and description are
		// set afterwards.
		Rule loginRule = new Rule(buffer.toString());
		loginRule.setName("Uniqueness of login name");
		loginRule.setDescription("This rule checks that there are no two users with the same login name");
		rc.add(loginRule);

		Rule loginRequiredRule = RuleUtils.buildAttrRequiredRule(userEntityName, "LoginName", null);
		rc.add(loginRequiredRule);
		return rc;
	}

	/**
	 * Returns a new Vector holding every rule that mentions none of the user attributes
	 * AccessLevel, LoginName or Password; the input collection is not changed. Each element is
	 * cast to Rule, so a collection holding other types raises ClassCastException. Matching is a
	 * plain substring search on the rule text.
	 */
	public static java.util.Collection removeUserRules(String userEntityName, Collection rules) {
		Vector results = new Vector();
		Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			Rule rule = (Rule) iter.next();
			String ruleStr = rule.getRuleString();
			// The three nested tests let a rule through only if all three searches return -1. For
			// example, the uniqueness rule from createUserRules for "RegularUser" contains
			// "ThisRegularUser.LoginName", which holds the substring "RegularUser.LoginName", so
			// that rule is dropped.
			if (ruleStr.indexOf(userEntityName + "." + "AccessLevel") == -1) {
				if (ruleStr.indexOf(userEntityName + "." + "LoginName") == -1) {
					if (ruleStr.indexOf(userEntityName + "." + "Password") == -1) {
						results.add(rule);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Builds an appointment entity under the caller's name with database storage and no
	 * protection. The definition gets eleven attributes, but its default form shows only six of
	 * them. The rules for it come from createAppointmentRules, and createRecurrencePatternRef
	 * links each appointment to an ApptRecurr record.
	 */
	public static IEntityDefinition createAppointment(String name) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName(name);
		def.setDescription("Appointment objects can be viewed using a calendar");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NONE);
		try {
			Vector attributes = createAppointmentAttributes();
			// formAttrs copies the six base attributes before the five recurrence and downtime
			// attributes are appended below. As a result the default form keeps the six
			// user-facing fields while the definition holds all eleven.
			Vector formAttrs = new Vector(9);
			formAttrs.addAll(attributes);

			// These five attributes go only into the definition, in the order RecRef, IsDowntime,
			// RecRule, RecExc, RecID.
			EntityAttribute recRef = createRecurrencePatternRef();
			EntityAttribute idt = createAppointmentDowntimeAttribute();
			EntityAttribute rr = createAppointmentRecRuleAttribute();
			EntityAttribute re = createAppointmentRecExceptionAttribute();
			EntityAttribute rid = createAppointmentRecIDAttribute();

			attributes.add(recRef);
			attributes.add(idt);
			attributes.add(rr);
			attributes.add(re);
			attributes.add(rid);
			def.setAttributes(attributes, null);
			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(formAttrs);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds the six base attributes shared by appointments and Gantt tasks: StartTime, EndTime,
	 * Subject, Description, Priority and AllDayEvent. Each helper catches its own exception and
	 * returns null, and a null would be added to the list as it is. Vector(8) only sets the
	 * starting capacity.
	 */
	private static Vector createAppointmentAttributes() {
		EntityAttribute startTime = createStartTimeAttribute();
		EntityAttribute endTime = createEndTimeAttribute();
		EntityAttribute subject = createSubjectAttribute();
		EntityAttribute descr = createAppointmentDescrAttribute();
		EntityAttribute priority = createAppointmentPriorityAttribute();
		EntityAttribute allDay = createAllDayAttribute();

		Vector attributes = new Vector(8);
		attributes.add(startTime);
		attributes.add(endTime);
		attributes.add(subject);
		attributes.add(descr);
		attributes.add(priority);
		attributes.add(allDay);
		return attributes;
	}

	/**
	 * Builds a Gantt task: the six appointment attributes plus ten Gantt attributes, all shown on
	 * the form, plus RecRef and IsDowntime in the definition only. The relationship attributes
	 * refer to the fixed names GtTask, GtAssignment and GtDependency. They only resolve if the
	 * task itself is named GtTask and the two definitions from createGanttDependency and
	 * createGanttAssignment are present.
	 */
	public static IEntityDefinition createGanttTask(String name) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName(name);
		def.setDescription("Gantt Task objects can be viewed using a Gantt chart");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NONE);
		try {
			Vector attributes = createAppointmentAttributes();
			Vector formAttrs = new Vector();
			EntityAttribute percentDoneAttr = createGanttPercentDoneAttribute();
			EntityAttribute effortAttr = createGanttEffortAttribute();
			EntityAttribute bslPercentDoneAttr = createGanttBslPercentDoneAttribute();
			EntityAttribute bslStartTime = createGanttBslStartTimeAttribute();
			EntityAttribute bslEndTime = createGanttBslEndTimeAttribute();
			EntityAttribute assRef = createGanttAssignmentAttribute();
			EntityAttribute childRef = createGanttChildrenAttribute();
			EntityAttribute parentRef = createGanttParentAttribute();
			EntityAttribute dependentRef = createGanttDependantsAttribute();
			EntityAttribute dependsOfRef = createGanttDependsOfAttribute();
			attributes.add(percentDoneAttr);
			attributes.add(effortAttr);
			attributes.add(bslPercentDoneAttr);
			attributes.add(bslStartTime);
			attributes.add(bslEndTime);
			attributes.add(assRef);
			attributes.add(childRef);
			attributes.add(parentRef);
			attributes.add(dependentRef);
			attributes.add(dependsOfRef);
			// At this point the list holds 6 base attributes and 10 Gantt attributes, and all 16
			// are copied into the form list before the last two are appended.
			formAttrs.addAll(attributes);

			// Unlike createAppointment, only RecRef and IsDowntime are appended. RecRule, RecExc
			// and RecID are not part of a Gantt task, so the definition ends with 18 attributes.
			EntityAttribute recRef = createRecurrencePatternRef();
			EntityAttribute idt = createAppointmentDowntimeAttribute();
			attributes.add(recRef);
			attributes.add(idt);

			def.setAttributes(attributes, null);
			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(formAttrs);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * This and the four Gantt helpers below declare throws Exception instead of catching it. A
	 * failure in any of them moves to the catch in createGanttTask, and the task is then returned
	 * without attributes or form.
	 */
	public static EntityAttribute createGanttPercentDoneAttribute() throws Exception {
		EntityAttribute percentDoneAttr = new EntityAttribute("PercentDone", SDOType.INT32);
		percentDoneAttr.setDescription("How much of the task has been done");
		percentDoneAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		return percentDoneAttr;
	}

	public static EntityAttribute createGanttEffortAttribute() throws Exception {
		EntityAttribute effortAttr = new EntityAttribute("Effort", SDOType.INT32);
		effortAttr.setDescription("How much effort is required to fulfil the task");
		effortAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		return effortAttr;
	}

	public static EntityAttribute createGanttBslPercentDoneAttribute() throws Exception {
		EntityAttribute bslPercentDoneAttr = new EntityAttribute("BaselinePercDone", SDOType.INT32);
		bslPercentDoneAttr.setDescription("How much of the task has been done at a baseline level");
		bslPercentDoneAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		return bslPercentDoneAttr;
	}

	/**
	 * The baseline start and end use the same date-time pattern as StartTime and EndTime.
	 */
	public static EntityAttribute createGanttBslStartTimeAttribute() throws Exception {
		EntityAttribute bslStartTime = new EntityAttribute("BaselineStart", SDOType.DATETIME);
		bslStartTime.setDescription("Start time of the task at the baseline level");
		bslStartTime.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		bslStartTime.setFormat("MM/dd/yyyy HH:mm");
		return bslStartTime;
	}

	public static EntityAttribute createGanttBslEndTimeAttribute() throws Exception {
		EntityAttribute bslEndTime = new EntityAttribute("BaselineEnd", SDOType.DATETIME);
		bslEndTime.setDescription("End time of the task at the baseline level");
		bslEndTime.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		bslEndTime.setFormat("MM/dd/yyyy HH:mm");
		return bslEndTime;
	}

	/**
	 * The relationship goes to GtAssignment. Its matching set names "Task", the attribute that
	 * createGanttAssignment defines on GtAssignment with the child relationship back to GtTask and
	 * a matching set of "Assigned". The two sides name each other, so renaming one side needs the
	 * same change on the other.
	 */
	public static EntityAttribute createGanttAssignmentAttribute() throws Exception {
		HashSet assMatching = new HashSet();
		assMatching.add("Task");
		EntityAttribute assRef = new EntityAttribute("Assigned", "GtAssignment", EntityAttribute.PARENT_RELATIONSHIP,
				assMatching, false, false);
		assRef.setDescription("Resources assigned to the task");
		assRef.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		return assRef;
	}

	/**
	 * A sibling relationship to other GtTask records, made an array so a task can hold several
	 * children. Its matching set names "ParentTask", and createGanttParentAttribute names
	 * "ChildTasks" back.
	 */
	public static EntityAttribute createGanttChildrenAttribute() throws Exception {
		HashSet childMatching = new HashSet();
		childMatching.add("ParentTask");
		EntityAttribute childRef = new EntityAttribute("ChildTasks", "GtTask", EntityAttribute.SIBLING_RELATIONSHIP,
				childMatching, false, false);
		childRef.setDescription("Child tasks");
		childRef.setIsArray(true);
		childRef.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		return childRef;
	}

	/**
	 * The single-valued side of the parent and child pair. It passes true as the last constructor
	 * flag where ChildTasks passes false, and it is not made an array.
	 */
	public static EntityAttribute createGanttParentAttribute() throws Exception {
		HashSet parentMatching = new HashSet();
		parentMatching.add("ChildTasks");
		EntityAttribute parentRef = new EntityAttribute("ParentTask", "GtTask", EntityAttribute.SIBLING_RELATIONSHIP,
				parentMatching, false, true);
		parentRef.setDescription("Parent task");
		parentRef.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		return parentRef;
	}

	/**
	 * An array of GtDependency records. Its matching set names "FromTask", the GtDependency
	 * attribute whose own set names "Dependants" back.
	 */
	public static EntityAttribute createGanttDependantsAttribute() throws Exception {
		HashSet dependentMatching = new HashSet();
		dependentMatching.add("FromTask");
		EntityAttribute dependentRef = new EntityAttribute("Dependants", "GtDependency", EntityAttribute.SIBLING_RELATIONSHIP,
				dependentMatching, false, false);
		dependentRef.setDescription("Tasks that depend on this task");
		dependentRef.setIsArray(true);
		dependentRef.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		return dependentRef;
	}

	/**
	 * An array of GtDependency records, paired with GtDependency.ToTask through the matching sets.
	 * It mirrors createGanttDependantsAttribute but looks from the other end of the link.
	 */
	public static EntityAttribute createGanttDependsOfAttribute() throws Exception {
		HashSet dependsOfMatching = new HashSet();
		dependsOfMatching.add("ToTask");
		EntityAttribute dependsOfRef = new EntityAttribute("DependsOn", "GtDependency", EntityAttribute.SIBLING_RELATIONSHIP,
				dependsOfMatching, false, false);
		dependsOfRef.setIsArray(true);
		dependsOfRef.setDescription("Tasks that this task depends of");
		dependsOfRef.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		return dependsOfRef;
	}

	/**
	 * Builds the GtDependency entity, which links two GtTask records and stores a Type. Its name
	 * is fixed because the Gantt task relationships refer to "GtDependency" by that literal. The
	 * allowed Type values and the default value come from createGanttDependencyRules.
	 */
	public static IEntityDefinition createGanttDependency() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("GtDependency");
		def.setDescription("Representation of task dependency in Gantt charts");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NAME_ONLY);
		try {
			EntityAttribute typeAttr = new EntityAttribute("Type", SDOType.STRING);
			typeAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			// Type has length 30, which holds the longest choice from createGanttDependencyRules,
			// "Start-to-start", at 14 characters.
			typeAttr.setLength(30);

			// FromTask and ToTask are single-valued (last constructor flag true) and name
			// Dependants and DependsOn on GtTask as their reverse attributes.
			HashSet fromMatching = new HashSet();
			fromMatching.add("Dependants");
			EntityAttribute fromRef = new EntityAttribute("FromTask", "GtTask", EntityAttribute.SIBLING_RELATIONSHIP,
					fromMatching, false, true);
			fromRef.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			HashSet toMatching = new HashSet();
			toMatching.add("DependsOn");
			EntityAttribute toRef = new EntityAttribute("ToTask", "GtTask", EntityAttribute.SIBLING_RELATIONSHIP,
					toMatching, false, true);
			toRef.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			Vector attributes = new Vector(3);
			attributes.add(typeAttr);
			attributes.add(fromRef);
			attributes.add(toRef);
			// The form list is a full copy of the three attributes, so the form shows the same
			// fields as the definition.
			Vector formAttrs = new Vector();
			formAttrs.addAll(attributes);
			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(formAttrs);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds GtAssignment, which records Units of a resource given to a task. Task is the child
	 * side of GtTask.Assigned, matched by the "Assigned" set. AssignedTo points to GtResource with
	 * a null matching set, so no reverse attribute is named for it.
	 */
	public static IEntityDefinition createGanttAssignment() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("GtAssignment");
		def.setDescription("Representation of task resource allocation in Gantt charts");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NAME_ONLY);
		try {
			EntityAttribute unitsAttr = new EntityAttribute("Units", SDOType.INT32);
			unitsAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			HashSet taskMatching = new HashSet();
			taskMatching.add("Assigned");
			EntityAttribute taskRef = new EntityAttribute("Task", "GtTask", EntityAttribute.CHILD_RELATIONSHIP,
					taskMatching, false, true);
			taskRef.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute resRef = new EntityAttribute("AssignedTo", "GtResource", EntityAttribute.SIBLING_RELATIONSHIP,
					null, false, true);
			resRef.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			Vector attributes = new Vector(3);
			attributes.add(unitsAttr);
			attributes.add(taskRef);
			attributes.add(resRef);
			Vector formAttrs = new Vector();
			formAttrs.addAll(attributes);
			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(formAttrs);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Reuses the five appointment rules for the same entity name and adds an initial PercentDone
	 * of "0". The numeric value is passed without the apostrophes that the string initial values
	 * in this class carry.
	 */
	public static RuleCollection createGanttTaskRules(String name) {
		RuleCollection rc = createAppointmentRules(name);
		Rule r2 = RuleUtils.buildInitialValueRule(name, "PercentDone", "0");
		rc.add(r2);
		return rc;
	}

	/**
	 * Two rules for GtDependency.Type: a choice list of the four link kinds, then an initial value
	 * of 'End-to-start'. The entity name is the fixed literal used by createGanttDependency.
	 */
	public static RuleCollection createGanttDependencyRules() {
		RuleCollection rc = new RuleCollection(false);
		Vector choices = new Vector(4);
		choices.add(new RuleUtils.RuleValue("Start-to-start"));
		choices.add(new RuleUtils.RuleValue("Start-to-end"));
		choices.add(new RuleUtils.RuleValue("End-to-start"));
		choices.add(new RuleUtils.RuleValue("End-to-end"));
		Rule r1 = RuleUtils.buildChoiceListRule("GtDependency", "Type", choices);
		rc.add(r1);
		Rule r2 = RuleUtils.buildInitialValueRule("GtDependency", "Type", "'End-to-start'");
		rc.add(r2);
		return rc;
	}

	/**
	 * Builds an incoming mail account entity with ten attributes, all shown on the default form.
	 * The protocol choices, the initial port and check interval, and the required fields all come
	 * from createIncomingEmailAccountRules, which must be built for the same name.
	 */
	public static IEntityDefinition createIncomingEmailAccount(String name) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName(name);
		def.setDescription("Incoming email account objects that can be used in CONNECT TO EMAIL actions");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NONE);
		try {
			EntityAttribute nameAttr = new EntityAttribute("AccountName", SDOType.STRING);
			nameAttr.setDescription("Name of the account (must be unique)");
			nameAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			nameAttr.setLength(100);

			EntityAttribute hostAttr = new EntityAttribute("MailHost", SDOType.STRING);
			hostAttr.setDescription("Email host");
			hostAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			hostAttr.setLength(100);

			EntityAttribute userNameAttr = new EntityAttribute("MailUser", SDOType.STRING);
			userNameAttr.setDescription("User name");
			userNameAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			userNameAttr.setLength(100);

			EntityAttribute pwdAttr = new EntityAttribute("MailPassword", SDOType.STRING);
			pwdAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			pwdAttr.setLength(100);

			EntityAttribute protocolAttr = new EntityAttribute("MailProtocol", SDOType.STRING);
			protocolAttr.setDescription("Email protocol - IMAP or POP3");
			protocolAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			protocolAttr.setLength(10);

			// The port uses the "#" format that the other whole-number counters and ports in this
			// class also use. Its initial value of 110 is set by createIncomingEmailAccountRules.
			EntityAttribute portAttr = new EntityAttribute("MailPort", SDOType.INT32);
			portAttr.setDescription("Port where server listens to e-mail (110 is default)");
			portAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			portAttr.setFormat("#");

			// No format is set here. The initial value of 300 comes from
			// createIncomingEmailAccountRules.
			EntityAttribute checkIntervalAttr = new EntityAttribute("MailCheck", SDOType.INT32);
			checkIntervalAttr.setDescription("Number of miliseconds when to check e-mails (default is 300)");
			checkIntervalAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);

			EntityAttribute sslAttr = new EntityAttribute("MailSSL", SDOType.BOOLEAN);
			sslAttr.setDescription("Whether e-mail account supports SSL");
			sslAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);

			EntityAttribute tlsAttr = new EntityAttribute("MailTLS", SDOType.BOOLEAN);
			tlsAttr.setDescription("Whether e-mail account supports TLS");
			tlsAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);

			EntityAttribute dfsAttr = new EntityAttribute("DeleteFromServer", SDOType.BOOLEAN);
			dfsAttr.setDescription("Whether to delete email from the server after it has been fetched");
			dfsAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);

			// Ten attributes in a fixed order; the same list feeds both the definition and the
			// default form.
			Vector attributes = new Vector(10);
			attributes.add(nameAttr);
			attributes.add(hostAttr);
			attributes.add(userNameAttr);
			attributes.add(pwdAttr);
			attributes.add(protocolAttr);
			attributes.add(portAttr);
			attributes.add(checkIntervalAttr);
			attributes.add(sslAttr);
			attributes.add(tlsAttr);
			attributes.add(dfsAttr);
			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds an outgoing mail account with seven attributes. It has no protocol, check interval or
	 * delete flag, but adds FromAddress. The initial port and the required MailHost come from
	 * createOutgoingEmailAccountRules.
	 */
	public static IEntityDefinition createOutgoingEmailAccount(String name) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName(name);
		def.setDescription("Outgoing email account objects that can be used in SEND actions");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NONE);
		try {
			EntityAttribute hostAttr = new EntityAttribute("MailHost", SDOType.STRING);
			hostAttr.setDescription("Email host");
			hostAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			hostAttr.setLength(100);

			EntityAttribute fromAddr = new EntityAttribute("FromAddress", SDOType.STRING);
			fromAddr.setDescription("Address that the email should be sent from");
			fromAddr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			fromAddr.setLength(100);

			EntityAttribute userNameAttr = new EntityAttribute("MailUser", SDOType.STRING);
			userNameAttr.setDescription("User name");
			userNameAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			userNameAttr.setLength(100);

			EntityAttribute pwdAttr = new EntityAttribute("MailPassword", SDOType.STRING);
			pwdAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			pwdAttr.setLength(100);

			// The initial port value is set to 25 by createOutgoingEmailAccountRules, not here.
			EntityAttribute portAttr = new EntityAttribute("MailPort", SDOType.INT32);
			portAttr.setDescription("Port where server listens to e-mail (110 is default)");
			portAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			portAttr.setFormat("#");

			EntityAttribute sslAttr = new EntityAttribute("MailSSL", SDOType.BOOLEAN);
			sslAttr.setDescription("Whether e-mail account supports SSL");
			sslAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			EntityAttribute tlsAttr = new EntityAttribute("MailTLS", SDOType.BOOLEAN);
			tlsAttr.setDescription("Whether e-mail account supports TLS");
			tlsAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);

			Vector attributes = new Vector(7);
			attributes.add(hostAttr);
			attributes.add(fromAddr);
			attributes.add(userNameAttr);
			attributes.add(pwdAttr);
			attributes.add(portAttr);
			attributes.add(sslAttr);
			attributes.add(tlsAttr);
			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds the MobilePhone entity under a fixed name with full protection. It holds a
	 * registration id of up to 250 characters and the platform name.
	 */
	public static IEntityDefinition createMobilePhoneObject() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("MobilePhone");
		def.setDescription("MobilePhone object that can be used in MOBILE PUSH TO actions to send push notifications to.");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute ridAttr = new EntityAttribute("RegistrationID", SDOType.STRING);
			ridAttr.setDescription("Registration id of the attribute");
			ridAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			ridAttr.setLength(250);

			EntityAttribute platformAttr = new EntityAttribute("MPlatform", SDOType.STRING);
			platformAttr.setDescription("Mobile OS of the phone");
			platformAttr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			platformAttr.setLength(100);

			Vector attributes = new Vector(2);
			attributes.add(ridAttr);
			attributes.add(platformAttr);
			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * This and the appointment helpers that follow wrap construction in a try and return null on
	 * any exception. Callers therefore get either a fully set attribute or null, never an
	 * exception.
	 */
	public static EntityAttribute createStartTimeAttribute() {
		try {
			EntityAttribute startTime = new EntityAttribute("StartTime", SDOType.DATETIME);
			startTime.setDescription("Start time of the appointment");
			startTime.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			// Both StartTime and EndTime, and the Gantt baseline times, use the pattern
			// "MM/dd/yyyy HH:mm".
			startTime.setFormat("MM/dd/yyyy HH:mm");
			return startTime;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createEndTimeAttribute() {
		try {
			EntityAttribute endTime = new EntityAttribute("EndTime", SDOType.DATETIME);
			endTime.setDescription("End time of the appointment");
			endTime.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			endTime.setFormat("MM/dd/yyyy HH:mm");
			return endTime;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createSubjectAttribute() {
		try {
			EntityAttribute subject = new EntityAttribute("Subject", SDOType.STRING);
			subject.setDescription("Subject of the appointment");
			subject.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			subject.setLength(100);
			return subject;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createAppointmentDescrAttribute() {
		try {
			EntityAttribute descr = new EntityAttribute("Description", SDOType.STRING);
			descr.setDescription("Description of the appointment");
			descr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			descr.setLength(400);
			return descr;
		} catch (Exception dee) {
			return null;
		}
	}

	/**
	 * Priority is a free string of up to 20 characters. Its choices Low, Normal and High and the
	 * initial value 'Normal' come from createAppointmentRules.
	 */
	public static EntityAttribute createAppointmentPriorityAttribute() {
		try {
			EntityAttribute priority = new EntityAttribute("Priority", SDOType.STRING);
			priority.setDescription("Priority of the appointment");
			priority.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			priority.setLength(20);
			return priority;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createAllDayAttribute() {
		try {
			EntityAttribute allDay = new EntityAttribute("AllDayEvent", SDOType.BOOLEAN);
			allDay.setDescription("Whether appointment is an all day event");
			allDay.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			return allDay;
		} catch (Exception dee) {
			return null;
		}
	}

	/**
	 * IsDowntime is added to appointments and Gantt tasks but kept off their default forms.
	 */
	public static EntityAttribute createAppointmentDowntimeAttribute() {
		try {
			EntityAttribute dt = new EntityAttribute("IsDowntime", SDOType.BOOLEAN);
			dt.setDescription("If this is 'Yes', an appointment represents the downtime of the system and this time period will not be available for users to schedule their dynamic processes");
			dt.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			return dt;
		} catch (Exception dee) {
			return null;
		}
	}

	/**
	 * RecRule, RecExc and RecID are added only to appointments, and only to the definition, not
	 * the form. RecExc has a length of 5000 and RecID is a 64-bit integer.
	 */
	public static EntityAttribute createAppointmentRecRuleAttribute() {
		try {
			EntityAttribute dt = new EntityAttribute("RecRule", SDOType.STRING);
			dt.setDescription("For recurring appointments specifies recurrence pattern");
			dt.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			dt.setLength(100);
			return dt;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createAppointmentRecExceptionAttribute() {
		try {
			EntityAttribute dt = new EntityAttribute("RecExc", SDOType.STRING);
			dt.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			dt.setLength(5000);
			return dt;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createAppointmentRecIDAttribute() {
		try {
			EntityAttribute dt = new EntityAttribute("RecID", SDOType.INT64);
			dt.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			return dt;
		} catch (Exception dee) {
			return null;
		}
	}

	/**
	 * A single-valued sibling link from an appointment to ApptRecurr with no matching set. The
	 * ApptRecurr entity from createAppointmentRecurrenceEntity links back through its own
	 * Prototype attribute, which also has no matching set.
	 */
	public static EntityAttribute createRecurrencePatternRef() {
		try {
			EntityAttribute ref = new EntityAttribute("RecRef", "ApptRecurr", EntityAttribute.SIBLING_RELATIONSHIP, null,
					false, true);
			ref.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			return ref;
		} catch (Exception dee) {
			return null;
		}
	}

	/**
	 * Returns five rules in this order: a Priority choice list of Low, Normal and High, an initial
	 * Priority of 'Normal', and required rules for Subject, StartTime and EndTime.
	 * createGanttTaskRules builds on this collection.
	 */
	public static RuleCollection createAppointmentRules(String name) {
		RuleCollection rc = new RuleCollection(false);
		Vector choices = new Vector(3);
		choices.add(new RuleUtils.RuleValue("Low"));
		choices.add(new RuleUtils.RuleValue("Normal"));
		choices.add(new RuleUtils.RuleValue("High"));
		Rule r1 = RuleUtils.buildChoiceListRule(name, "Priority", choices);
		rc.add(r1);
		Rule r2 = RuleUtils.buildInitialValueRule(name, "Priority", "'Normal'");
		rc.add(r2);
		Rule r3 = RuleUtils.buildAttrRequiredRule(name, "Subject", null);
		rc.add(r3);
		Rule r4 = RuleUtils.buildAttrRequiredRule(name, "StartTime", null);
		rc.add(r4);
		Rule r5 = RuleUtils.buildAttrRequiredRule(name, "EndTime", null);
		rc.add(r5);
		return rc;
	}

	/**
	 * Same filtering as removeUserRules but for the attributes Priority, Subject, EndTime and
	 * StartTime. It returns a new Vector of the rules whose text contains none of the strings
	 * entityName plus "." plus each attribute. The input is left unchanged, and matching is by
	 * substring.
	 */
	public static java.util.Collection removeAppointmentRules(String entityName, Collection rules) {
		Vector results = new Vector();
		Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			Rule rule = (Rule) iter.next();
			String ruleStr = rule.getRuleString();
			if (ruleStr.indexOf(entityName + "." + "Priority") == -1) {
				if (ruleStr.indexOf(entityName + "." + "Subject") == -1) {
					if (ruleStr.indexOf(entityName + "." + "EndTime") == -1) {
						if (ruleStr.indexOf(entityName + "." + "StartTime") == -1) {
							results.add(rule);
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Returns seven rules: a MailProtocol choice list of POP3 and IMAP, initial values 110 for
	 * MailPort and 300 for MailCheck, and required rules for AccountName, MailHost, MailUser and
	 * MailPassword. The Vector(3) capacity only sets the starting size for its two choices.
	 */
	public static RuleCollection createIncomingEmailAccountRules(String name) {
		RuleCollection rc = new RuleCollection(false);
		Vector choices = new Vector(3);
		choices.add(new RuleUtils.RuleValue("POP3"));
		choices.add(new RuleUtils.RuleValue("IMAP"));
		Rule r1 = RuleUtils.buildChoiceListRule(name, "MailProtocol", choices);
		rc.add(r1);
		Rule r2 = RuleUtils.buildInitialValueRule(name, "MailPort", "110");
		rc.add(r2);
		Rule r3 = RuleUtils.buildInitialValueRule(name, "MailCheck", "300");
		rc.add(r3);
		Rule r4 = RuleUtils.buildAttrRequiredRule(name, "AccountName", null);
		rc.add(r4);
		Rule r5 = RuleUtils.buildAttrRequiredRule(name, "MailHost", null);
		rc.add(r5);
		Rule r6 = RuleUtils.buildAttrRequiredRule(name, "MailUser", null);
		rc.add(r6);
		Rule r7 = RuleUtils.buildAttrRequiredRule(name, "MailPassword", null);
		rc.add(r7);
		return rc;
	}

	/**
	 * Only two rules: an initial MailPort of 25 and a required MailHost.
	 */
	public static RuleCollection createOutgoingEmailAccountRules(String name) {
		RuleCollection rc = new RuleCollection(false);
		Rule r2 = RuleUtils.buildInitialValueRule(name, "MailPort", "25");
		rc.add(r2);
		Rule r5 = RuleUtils.buildAttrRequiredRule(name, "MailHost", null);
		rc.add(r5);
		return rc;
	}

	/**
	 * Builds BAS_UserDefinedDocument with six fully protected attributes and no description.
	 * createNewVersion adds it to each new domain version.
	 */
	public static IEntityDefinition createUDDEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_UserDefinedDocument");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrName = new EntityAttribute("UDD_Name", SDOType.STRING);
			attrName.setLength(50);
			attrName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrType = new EntityAttribute("UDD_Type", SDOType.STRING);
			attrType.setLength(50);
			attrType.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			// Document attributes pass EntityAttributeType.DOCUMENT_TYPE rather than an SDOType.
			// Entities built later address the document's parts by paths such as "Doc.DOCTYPE" and
			// "Doc.DOCDATA", as in createFileItemEntity.
			EntityAttribute attrTempl = new EntityAttribute("UDD_Template", EntityAttributeType.DOCUMENT_TYPE);
			attrTempl.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrAcls = new EntityAttribute("UDD_AccessLevels", SDOType.STRING);
			attrAcls.setLength(250);
			attrAcls.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrQueryStr = new EntityAttribute("UDD_QueryString", SDOType.STRING);
			attrQueryStr.setLength(1000);
			attrQueryStr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrObjName = new EntityAttribute("UDD_ObjName", SDOType.STRING);
			attrObjName.setLength(80);
			attrObjName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			Vector attributes = new Vector(6);
			attributes.add(attrName);
			attributes.add(attrType);
			attributes.add(attrTempl);
			attributes.add(attrAcls);
			attributes.add(attrQueryStr);
			attributes.add(attrObjName);
			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds MGeoLocation, which holds one position reading: accuracy, altitude, heading,
	 * latitude, longitude and speed as doubles with the same "#.######" pattern, a HighAccuracy
	 * flag and a WatchID string. The entity itself has name-only protection, while each attribute
	 * has full protection.
	 */
	public static IEntityDefinition createMobileGeoLocationEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("MGeoLocation");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setDescription("This business object is used by the system to store geo locations of mobile devices. You can add your attributes to this object, but you cannot change the existing ones.");
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NAME_ONLY);
		try {
			EntityAttribute attrAccur = new EntityAttribute("Accuracy", SDOType.DOUBLE);
			attrAccur.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			attrAccur.setDescription("Accuracy of the location in metres");
			attrAccur.setFormat("#.######");
			EntityAttribute altAccur = new EntityAttribute("AltAccuracy", SDOType.DOUBLE);
			altAccur.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			altAccur.setDescription("Accuracy of the altitude in metres");
			altAccur.setFormat("#.######");
			EntityAttribute altitude = new EntityAttribute("Altitude", SDOType.DOUBLE);
			altitude.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			altitude.setDescription("Altitude of the location");
			altitude.setFormat("#.######");
			EntityAttribute highAccur = new EntityAttribute("HighAccuracy", SDOType.BOOLEAN);
			highAccur.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			highAccur.setDescription("Whether to enable high accuracy calculations when determining the location");
			EntityAttribute heading = new EntityAttribute("Heading", SDOType.DOUBLE);
			heading.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			heading.setDescription("Direction of travel, specified in degrees counting clockwise relative to the true north");
			heading.setFormat("#.######");
			EntityAttribute latitude = new EntityAttribute("Latitude", SDOType.DOUBLE);
			latitude.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			latitude.setDescription("Latitude in decimal degrees");
			latitude.setFormat("#.######");
			EntityAttribute longitude = new EntityAttribute("Longitude", SDOType.DOUBLE);
			longitude.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			longitude.setDescription("Longitude in decimal degrees");
			longitude.setFormat("#.######");
			EntityAttribute speed = new EntityAttribute("Speed", SDOType.DOUBLE);
			speed.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			speed.setDescription("Current ground speed of the device, specified in meters per second.");
			speed.setFormat("#.######");

			EntityAttribute watchId = new EntityAttribute("WatchID", SDOType.STRING);
			watchId.setLength(50);
			watchId.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			watchId.setDescription("Used by the system to identify the watch started by MOBILE START LOCATION WATCH action. Read-only.");

			Vector attributes = new Vector(9);
			attributes.add(attrAccur);
			attributes.add(altAccur);
			attributes.add(altitude);
			attributes.add(highAccur);
			attributes.add(heading);
			attributes.add(latitude);
			attributes.add(longitude);
			attributes.add(speed);
			attributes.add(watchId);
			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds UserDefDoc with three attributes: UDD_Name, UDD_Type and UDD_Template. Its fixed name
	 * is the one hard-coded in createUDDRules, so the two must change together.
	 */
	public static IEntityDefinition createUDDEntity2() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("UserDefDoc");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setDescription("" + "This business object is used by the system to manage user defined templates." + " "
				+ "You can add your attributes to this object, but you cannot change the existing ones.");
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NAME_ONLY);
		try {
			EntityAttribute attrName = new EntityAttribute("UDD_Name", SDOType.STRING);
			attrName.setLength(50);
			attrName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			attrName.setDescription("The name of the user defined document has to be unique");
			EntityAttribute attrType = new EntityAttribute("UDD_Type", SDOType.STRING);
			attrType.setLength(50);
			attrType.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrTempl = new EntityAttribute("UDD_Template", EntityAttributeType.DOCUMENT_TYPE);
			attrTempl.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			attrTempl.setDescription("The actual document");
			Vector attributes = new Vector(3);
			attributes.add(attrName);
			attributes.add(attrType);
			attributes.add(attrTempl);
			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Returns the rules for UserDefDoc: a name uniqueness check, then required rules for UDD_Name,
	 * UDD_Type and UDD_Template. A choice list for UDD_Type is added only when document types are
	 * supplied.
	 */
	public static RuleCollection createUDDRules(Collection docTypes) {
		RuleCollection rc = new RuleCollection(false);
		// Same shape as the login uniqueness rule. It reads: If EXISTS UserDefDoc WHERE
		// (UserDefDoc.UDD_Name=ThisUserDefDoc.UDD_Name AND UserDefDoc.ID<>ThisUserDefDoc.ID) Then
		// REPORT ERROR followed by the quoted message. The ID comparison stops a saved record from
		// clashing with itself.
		StringBuffer buffer = new StringBuffer();
		buffer.append("If ");
		buffer.append("EXISTS");
		buffer.append(" ");
		buffer.append("UserDefDoc");
		buffer.append(" WHERE (");
		buffer.append("UserDefDoc");
		buffer.append(".");
		buffer.append("UDD_Name");
		buffer.append("=");
		buffer.append("This");
		buffer.append("UserDefDoc");
		buffer.append(".");
		buffer.append("UDD_Name");
		buffer.append(" AND ");
		buffer.append("UserDefDoc");
		buffer.append(".");
		buffer.append("ID");
		buffer.append("<>");
		buffer.append("This");
		buffer.append("UserDefDoc");
		buffer.append(".");
		buffer.append("ID");
		buffer.append(") Then ");
		buffer.append("REPORT ERROR");
		buffer.append(" 'User defined document with this name already exists. Please choose a different name'");

		Rule nameRule = new Rule(buffer.toString());
		nameRule.setName("Uniqueness of name");
		nameRule.setDescription("This rule checks that there are no two documents with the same name");
		rc.add(nameRule);

		Rule nameRequiredRule = RuleUtils.buildAttrRequiredRule("UserDefDoc", "UDD_Name", null);
		rc.add(nameRequiredRule);

		Rule typeRequiredRule = RuleUtils.buildAttrRequiredRule("UserDefDoc", "UDD_Type", null);
		rc.add(typeRequiredRule);

		Rule docRequiredRule = RuleUtils.buildAttrRequiredRule("UserDefDoc", "UDD_Template", null);
		rc.add(docRequiredRule);

		// A null or empty docTypes yields four rules with no choice list. Otherwise each element
		// is cast to String, so a non-String element raises ClassCastException, and the values
		// keep the collection's iteration order.
		if (docTypes != null && docTypes.size() > 0) {
			Vector ruleValues = new Vector();
			Iterator iter = docTypes.iterator();
			while (iter.hasNext()) {
				String type = (String) iter.next();
				ruleValues.add(new RuleUtils.RuleValue(type));
			}
			Rule choiceRule = RuleUtils.buildChoiceListRule("UserDefDoc", "UDD_Type", ruleValues);
			rc.add(choiceRule);
		}
		return rc;
	}

	/**
	 * Builds BAS_UserDefinedQuery: a name, the query held as an OPAQUE value of length 10000, and
	 * an access-level string. createNewVersion adds it to each new domain version.
	 */
	public static IEntityDefinition createUDQEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_UserDefinedQuery");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrName = new EntityAttribute("UDQ_Name", SDOType.STRING);
			attrName.setLength(50);
			attrName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrQ = new EntityAttribute("UDQ_Query", SDOType.OPAQUE);
			attrQ.setLength(10000);
			attrQ.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrAcls = new EntityAttribute("UDQ_AccessLevels", SDOType.STRING);
			attrAcls.setLength(250);
			attrAcls.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			Vector attributes = new Vector(3);
			attributes.add(attrName);
			attributes.add(attrQ);
			attributes.add(attrAcls);

			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds BAS_UserDefinedChoices with six fully protected attributes. These are an attribute
	 * name, a choice string of length 5000, object, form and section names, and an OthersAllowed
	 * flag.
	 */
	public static IEntityDefinition createUDCEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_UserDefinedChoices");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrAttrName = new EntityAttribute("UDC_AttrName", SDOType.STRING);
			attrAttrName.setLength(80);
			attrAttrName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrC = new EntityAttribute("UDC_CHOICES", SDOType.STRING);
			attrC.setLength(5000);
			attrC.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrObjName = new EntityAttribute("UDC_ObjName", SDOType.STRING);
			attrObjName.setLength(150);
			attrObjName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrFormName = new EntityAttribute("UDC_FormName", SDOType.STRING);
			attrFormName.setLength(150);
			attrFormName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrSectName = new EntityAttribute("UDC_SectionName", SDOType.STRING);
			attrSectName.setLength(150);
			attrSectName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrOthers = new EntityAttribute("UDC_OthersAllowed", SDOType.BOOLEAN);
			attrOthers.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			Vector attributes = new Vector(6);
			attributes.add(attrAttrName);
			attributes.add(attrC);
			attributes.add(attrObjName);
			attributes.add(attrFormName);
			attributes.add(attrSectName);
			attributes.add(attrOthers);

			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds BAS_UDP with fourteen attributes. Three of them, ModifedBy, ModifiedOn and Status,
	 * come from public helpers that can also be called on their own. The two rule-text attributes
	 * take their length from UDP_RULES_LENGTH.
	 */
	public static IEntityDefinition createUDPEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_UDP");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrName = new EntityAttribute("Name", SDOType.STRING);
			attrName.setLength(80);
			attrName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrDescr = new EntityAttribute("Descr", SDOType.STRING);
			attrDescr.setLength(500);
			attrDescr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrCond = new EntityAttribute("UCond", SDOType.STRING);
			attrCond.setLength(2000);
			attrCond.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrCat = new EntityAttribute("UCat", SDOType.STRING);
			attrCat.setLength(80);
			attrCat.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrLock = new EntityAttribute("ULock", SDOType.BOOLEAN);
			attrLock.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrRules = new EntityAttribute("Rules", SDOType.STRING);
			attrRules.setLength(UDP_RULES_LENGTH);
			attrRules.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrFRules = new EntityAttribute("FRules", SDOType.STRING);
			attrFRules.setLength(UDP_RULES_LENGTH);
			attrFRules.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrSched = new EntityAttribute("SInfo", SDOType.STRING);
			attrSched.setLength(7000);
			attrSched.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrTrigger = new EntityAttribute("UTrigger", SDOType.STRING);
			attrTrigger.setLength(80);
			attrTrigger.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			EntityAttribute attrCreatedBy = new EntityAttribute("CreatedBy", SDOType.STRING);
			attrCreatedBy.setLength(80);
			attrCreatedBy.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			// The attribute built by createUDPModifiedByAttribute is named "ModifedBy". Any code
			// that reads it by name must use that exact spelling.
			EntityAttribute attrModifiedBy = createUDPModifiedByAttribute();

			EntityAttribute attrCreatedOn = new EntityAttribute("CreatedOn", SDOType.DATETIME);
			attrCreatedOn.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrModifiedOn = createUDPModifiedOnAttribute();

			EntityAttribute attrStatus = createUDPStatusAttribute();

			// The add order differs from the creation order above and fixes the attribute order of
			// both the definition and the form: Name, Descr, ULock, UCond, UCat, Rules, FRules,
			// UTrigger, SInfo, CreatedBy, CreatedOn, ModifedBy, ModifiedOn, Status.
			Vector attributes = new Vector(14);
			attributes.add(attrName);
			attributes.add(attrDescr);
			attributes.add(attrLock);
			attributes.add(attrCond);
			attributes.add(attrCat);
			attributes.add(attrRules);
			attributes.add(attrFRules);
			attributes.add(attrTrigger);
			attributes.add(attrSched);
			attributes.add(attrCreatedBy);
			attributes.add(attrCreatedOn);
			attributes.add(attrModifiedBy);
			attributes.add(attrModifiedOn);
			attributes.add(attrStatus);

			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Helpers for BAS_UDP attributes. Each catches any exception and returns null, so
	 * createUDPEntity receives null rather than an exception if construction fails.
	 */
	public static EntityAttribute createUDPStatusAttribute() {
		try {
			EntityAttribute attrStatus = new EntityAttribute("Status", SDOType.STRING);
			attrStatus.setLength(20);
			attrStatus.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			return attrStatus;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createUDPModifiedOnAttribute() {
		try {
			EntityAttribute attrModifiedOn = new EntityAttribute("ModifiedOn", SDOType.DATETIME);
			attrModifiedOn.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			return attrModifiedOn;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createUDPModifiedByAttribute() {
		try {
			EntityAttribute attrMod = new EntityAttribute("ModifedBy", SDOType.STRING);
			attrMod.setLength(80);
			attrMod.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			return attrMod;
		} catch (Exception dee) {
			return null;
		}
	}

	/**
	 * Builds BAS_UDPE with seven fully protected attributes: start and finish times, status, name,
	 * error message, stack trace and a log document. TimeFinished comes from
	 * createUDPETimeFinishedAttribute and is added last.
	 */
	public static IEntityDefinition createUDPEventEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_UDPE");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrTimestamp = new EntityAttribute("TimeStarted", SDOType.DATETIME);
			attrTimestamp.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute timeFinished = createUDPETimeFinishedAttribute();
			EntityAttribute attrStatus = new EntityAttribute("Status", SDOType.STRING);
			attrStatus.setLength(20);
			attrStatus.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrName = new EntityAttribute("Name", SDOType.STRING);
			attrName.setLength(80);
			attrName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrMsg = new EntityAttribute("ErrorMsg", SDOType.STRING);
			attrMsg.setLength(300);
			attrMsg.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrStack = new EntityAttribute("StackTrace", SDOType.STRING);
			attrStack.setLength(5000);
			attrStack.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrLog = new EntityAttribute("Log", EntityAttributeType.DOCUMENT_TYPE);
			attrLog.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			Vector attributes = new Vector();
			attributes.add(attrTimestamp);
			attributes.add(attrStatus);
			attributes.add(attrName);
			attributes.add(attrMsg);
			attributes.add(attrStack);
			attributes.add(attrLog);
			attributes.add(timeFinished);

			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	public static EntityAttribute createUDPETimeFinishedAttribute() {
		try {
			EntityAttribute attrTimestamp = new EntityAttribute("TimeFinished", SDOType.DATETIME);
			attrTimestamp.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			return attrTimestamp;
		} catch (Exception dee) {
			return null;
		}
	}

	/**
	 * Builds BAS_UDET with eight attributes, including a Message of length 10000 marked with the
	 * HTML text type and a document attribute named Attachm. The list order differs from the
	 * creation order.
	 */
	public static IEntityDefinition createUDETEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_UDET");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrName = new EntityAttribute("Name", SDOType.STRING);
			attrName.setLength(80);
			attrName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrDescr = new EntityAttribute("Description", SDOType.STRING);
			attrDescr.setLength(500);
			attrDescr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrSubject = new EntityAttribute("Subject", SDOType.STRING);
			attrSubject.setLength(80);
			attrSubject.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrMsg = new EntityAttribute("Message", SDOType.STRING);
			attrMsg.setLength(10000);
			attrMsg.setTextType(EntityAttribute.TEXT_TYPE_HTML);
			attrMsg.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrFrom = new EntityAttribute("FromAddr", SDOType.STRING);
			attrFrom.setLength(100);
			attrFrom.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrCC = new EntityAttribute("CC", SDOType.STRING);
			attrCC.setLength(300);
			attrCC.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrBCC = new EntityAttribute("BCC", SDOType.STRING);
			attrBCC.setLength(300);
			attrBCC.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrAtt = new EntityAttribute("Attachm", EntityAttributeType.DOCUMENT_TYPE);
			attrAtt.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			Vector attributes = new Vector(8);
			attributes.add(attrName);
			attributes.add(attrMsg);
			attributes.add(attrSubject);
			attributes.add(attrDescr);
			attributes.add(attrFrom);
			attributes.add(attrAtt);
			attributes.add(attrCC);
			attributes.add(attrBCC);

			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds BAS_UDCE with six fully protected string attributes of lengths between 20 and 500.
	 */
	public static IEntityDefinition createUDCEEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_UDCE");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrName = new EntityAttribute("Name", SDOType.STRING);
			attrName.setLength(80);
			attrName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrType = new EntityAttribute("Type", SDOType.STRING);
			attrType.setLength(20);
			attrType.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrAddit = new EntityAttribute("Additional", SDOType.STRING);
			attrAddit.setLength(40);
			attrAddit.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrUserName = new EntityAttribute("UserName", SDOType.STRING);
			attrUserName.setLength(80);
			attrUserName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrDescr = new EntityAttribute("UserDescr", SDOType.STRING);
			attrDescr.setLength(500);
			attrDescr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrAcl = new EntityAttribute("UserAcl", SDOType.STRING);
			attrAcl.setLength(500);
			attrAcl.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			Vector attributes = new Vector(6);
			attributes.add(attrName);
			attributes.add(attrType);
			attributes.add(attrAddit);
			attributes.add(attrUserName);
			attributes.add(attrDescr);
			attributes.add(attrAcl);

			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds BAS_UDIT with seventeen attributes. Its ModifedBy attribute is created inline with
	 * the same name, length and protection that createUDPModifiedByAttribute uses, so the two
	 * copies must be kept in step. Rules takes its length from UDP_RULES_LENGTH.
	 */
	public static IEntityDefinition createUDITEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_UDIT");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrName = new EntityAttribute("Name", SDOType.STRING);
			attrName.setLength(80);
			attrName.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrDescr = new EntityAttribute("Descr", SDOType.STRING);
			attrDescr.setLength(500);
			attrDescr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrStatus = new EntityAttribute("Status", SDOType.STRING);
			attrStatus.setLength(10);
			attrStatus.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrCreatedBy = new EntityAttribute("CreatedBy", SDOType.STRING);
			attrCreatedBy.setLength(80);
			attrCreatedBy.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrModifiedBy = new EntityAttribute("ModifedBy", SDOType.STRING);
			attrModifiedBy.setLength(80);
			attrModifiedBy.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrCreatedOn = new EntityAttribute("CreatedOn", SDOType.DATETIME);
			attrCreatedOn.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrModifiedOn = new EntityAttribute("ModifiedOn",
					SDOType.DATETIME);
			attrModifiedOn.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrBO = new EntityAttribute("BO", SDOType.STRING);
			attrBO.setLength(60);
			attrBO.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrNmbRun = new EntityAttribute("NmbRun", SDOType.INT32);
			attrNmbRun.setFormat("#");
			attrNmbRun.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrLastRunOn = new EntityAttribute("LastRunOn", SDOType.DATETIME);
			attrLastRunOn.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrType = new EntityAttribute("Type", SDOType.STRING);
			attrType.setLength(10);
			attrType.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrDataStartsAt = new EntityAttribute("DataStartsAt",
					SDOType.INT32);
			attrDataStartsAt.setFormat("#");
			attrDataStartsAt.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrRules = new EntityAttribute("Rules", SDOType.STRING);
			attrRules.setLength(UDP_RULES_LENGTH);
			attrRules.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrColTable = new EntityAttribute("ColTable", SDOType.STRING);
			attrColTable.setLength(5000);
			attrColTable.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrHeader = new EntityAttribute("Header", SDOType.STRING);
			attrHeader.setLength(5000);
			attrHeader.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrLogIds = new EntityAttribute("LogIds", SDOType.STRING);
			attrLogIds.setLength(200);
			attrLogIds.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute delim = new EntityAttribute("Delim", SDOType.STRING);
			delim.setLength(5);
			delim.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			// Vector(18) is only a starting capacity; seventeen attributes are added.
			Vector attributes = new Vector(18);
			attributes.add(attrName);
			attributes.add(attrDescr);
			attributes.add(attrStatus);
			attributes.add(attrCreatedBy);
			attributes.add(attrCreatedOn);
			attributes.add(attrModifiedBy);
			attributes.add(attrModifiedOn);
			attributes.add(attrBO);
			attributes.add(attrNmbRun);
			attributes.add(attrLastRunOn);
			attributes.add(attrType);
			attributes.add(attrDataStartsAt);
			attributes.add(attrRules);
			attributes.add(attrColTable);
			attributes.add(attrHeader);
			attributes.add(attrLogIds);
			attributes.add(delim);

			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds BAS_UDIE with eleven attributes. These are a template name, who started it and when
	 * it started and finished, log and original-file documents, four counters with the "#" format,
	 * and a status. The list order, not the creation order, decides the form layout.
	 */
	public static IEntityDefinition createUDIEEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_UDIE");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrTempl = new EntityAttribute("TemplName", SDOType.STRING);
			attrTempl.setLength(80);
			attrTempl.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrStatus = new EntityAttribute("Status", SDOType.STRING);
			attrStatus.setLength(10);
			attrStatus.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrStartedBy = new EntityAttribute("StartedBy", SDOType.STRING);
			attrStartedBy.setLength(80);
			attrStartedBy.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrStartedOn = new EntityAttribute("StartedOn", SDOType.DATETIME);
			attrStartedOn.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrFinishedOn = new EntityAttribute("FinishedOn", SDOType.DATETIME);
			attrFinishedOn.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrLog = new EntityAttribute("Log", EntityAttributeType.DOCUMENT_TYPE);
			attrLog.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrOrgFile = new EntityAttribute("OrgFile", EntityAttributeType.DOCUMENT_TYPE);
			attrOrgFile.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrNmbSuc = new EntityAttribute("SucNmb", SDOType.INT32);
			attrNmbSuc.setFormat("#");
			attrNmbSuc.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrNmbFail = new EntityAttribute("FailNmb", SDOType.INT32);
			attrNmbFail.setFormat("#");
			attrNmbFail.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrNmbErr = new EntityAttribute("ErrNmb", SDOType.INT32);
			attrNmbErr.setFormat("#");
			attrNmbErr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrNmbProc = new EntityAttribute("ProcessedNmb", SDOType.INT32);
			attrNmbProc.setFormat("#");
			attrNmbProc.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			Vector attributes = new Vector(11);
			attributes.add(attrTempl);
			attributes.add(attrStartedBy);
			attributes.add(attrStartedOn);
			attributes.add(attrFinishedOn);
			attributes.add(attrLog);
			attributes.add(attrOrgFile);
			attributes.add(attrNmbErr);
			attributes.add(attrNmbFail);
			attributes.add(attrNmbProc);
			attributes.add(attrNmbSuc);
			attributes.add(attrStatus);

			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds ApptRecurr, the record an appointment points to through RecRef, with twenty-two fully
	 * protected attributes. The lengths are fixed here: StartTime and EndTime are 4-character
	 * strings, the option fields are single characters, and YMonth holds 2 characters. StartDate
	 * and EndDate use the DATE type with the pattern "MM/dd/yyyy".
	 */
	public static IEntityDefinition createAppointmentRecurrenceEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("ApptRecurr");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute startTime = new EntityAttribute("StartTime", SDOType.STRING);
			startTime.setLength(4);
			startTime.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute endTime = new EntityAttribute("EndTime", SDOType.STRING);
			endTime.setLength(4);
			endTime.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute type = new EntityAttribute("Type", SDOType.STRING);
			type.setLength(40);
			type.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			// The Prototype link targets the fixed name "Appointments", while createAppointment
			// takes its name from its caller. The link only resolves when the appointment entity
			// is given that exact name.
			EntityAttribute prototypeAppt = new EntityAttribute("Prototype", "Appointments",
					EntityAttribute.SIBLING_RELATIONSHIP, null, false, true);
			prototypeAppt.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute delDays = new EntityAttribute("DelDays", SDOType.STRING);
			delDays.setLength(8000);
			delDays.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute pattern = new EntityAttribute("Pattern", SDOType.STRING);
			pattern.setLength(1);
			pattern.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute dailyOption = new EntityAttribute("DOption", SDOType.STRING);
			dailyOption.setLength(1);
			dailyOption.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute dailyDay = new EntityAttribute("DDay", SDOType.INT32);
			dailyDay.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute weeklyWeek = new EntityAttribute("WWeek", SDOType.INT32);
			weeklyWeek.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute weeklyDays = new EntityAttribute("WDays", SDOType.STRING);
			weeklyDays.setLength(20);
			weeklyDays.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute monthlyOption = new EntityAttribute("MOption", SDOType.STRING);
			monthlyOption.setLength(1);
			monthlyOption.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute monthlyDay = new EntityAttribute("MDay", SDOType.INT32);
			monthlyDay.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute monthlyMonth = new EntityAttribute("MMonth", SDOType.INT32);
			monthlyMonth.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute per1 = new EntityAttribute("Per1", SDOType.STRING);
			per1.setLength(1);
			per1.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute per2 = new EntityAttribute("Per2", SDOType.STRING);
			per2.setLength(1);
			per2.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute yearlyOption = new EntityAttribute("YOption", SDOType.STRING);
			yearlyOption.setLength(1);
			yearlyOption.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute yearlyMonth = new EntityAttribute("YMonth", SDOType.STRING);
			yearlyMonth.setLength(2);
			yearlyMonth.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute yearlyDay = new EntityAttribute("YDay", SDOType.INT32);
			yearlyDay.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute startDate = new EntityAttribute("StartDate", SDOType.DATE);
			startDate.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			startDate.setFormat("MM/dd/yyyy");
			EntityAttribute endOption = new EntityAttribute("EndOpt", SDOType.STRING);
			endOption.setLength(1);
			endOption.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute endOccur = new EntityAttribute("EndOcc", SDOType.INT32);
			endOccur.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute endDate = new EntityAttribute("EndDate", SDOType.DATE);
			endDate.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			endDate.setFormat("MM/dd/yyyy");

			Vector attributes = new Vector(22);
			attributes.add(startTime);
			attributes.add(endTime);
			attributes.add(type);
			attributes.add(prototypeAppt);
			attributes.add(delDays);
			attributes.add(pattern);
			attributes.add(dailyOption);
			attributes.add(dailyDay);
			attributes.add(weeklyWeek);
			attributes.add(weeklyDays);
			attributes.add(monthlyOption);
			attributes.add(monthlyDay);
			attributes.add(monthlyMonth);
			attributes.add(per1);
			attributes.add(per2);
			attributes.add(yearlyOption);
			attributes.add(yearlyMonth);
			attributes.add(yearlyDay);
			attributes.add(startDate);
			attributes.add(endOption);
			attributes.add(endOccur);
			attributes.add(endDate);

			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * Builds BAS_User_Prefs as key and value rows per user: an indexed 64-bit UserID, a
	 * 240-character PrefKey and a 3000-character PrefValue.
	 */
	public static IEntityDefinition createUserPrefsEntity() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("BAS_User_Prefs");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		try {
			EntityAttribute attrId = new EntityAttribute("UserID", SDOType.INT64);
			attrId.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			attrId.setIsIndexed(true);
			EntityAttribute attrKey = new EntityAttribute("PrefKey", SDOType.STRING);
			attrKey.setLength(240);
			attrKey.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
			EntityAttribute attrValue = new EntityAttribute("PrefValue", SDOType.STRING);
			attrValue.setLength(3000);
			attrValue.setProtectionLevel(EntityAttribute.PROTECTION_FULL);

			Vector attributes = new Vector(3);
			attributes.add(attrId);
			attributes.add(attrKey);
			attributes.add(attrValue);
			def.setAttributes(attributes, null);

			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	/**
	 * The group is named "SystemUser", the name the uniqueness rule in createUserRules queries.
	 * Its single member is the user definition's name, so a user entity renamed after this call is
	 * no longer listed.
	 */
	public static EntityGroup createSystemUsersGroup(IEntityDefinition userDef) {
		EntityGroup userGroup = new EntityGroup("SystemUser");
		userGroup.setDescription("This group contains definitions of users that can access Aware IM in the operation mode.");
		Vector members = new Vector(1);
		members.add(userDef.getName());
		userGroup.setMembers(members);
		return userGroup;
	}

	/**
	 * LoginName is limited to 40 characters. createUserRules makes it required and unique, and
	 * removeUserRules keys on its name.
	 */
	public static EntityAttribute createLoginNameAttribute() {
		try {
			EntityAttribute attr = new EntityAttribute("LoginName", SDOType.STRING);
			attr.setLength(40);
			attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr
					.setDescription(""
							+ "This attribute stores login name of the user that created the instance of the business object"
							+ "\n"
							+ "If the object has access level which only allows its creator to access the object"
							+ "\n"
							+ "the system checks the value stored in this attribute with the access level of the current user"
							+ "to check whether their login names match");
			return attr;
		} catch (InvalidParameterException ex) {
			return null;
		}
	}

	/**
	 * Password has the same 40-character length and is marked for encrypted storage through
	 * setPwdEncrypted.
	 */
	public static EntityAttribute createPasswordAttribute() {
		try {
			EntityAttribute attr = new EntityAttribute("Password", SDOType.STRING);
			attr.setLength(40);
			attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr.setPwdEncrypted(true);
			return attr;
		} catch (InvalidParameterException ex) {
			return null;
		}
	}

	/**
	 * AccessLevel gets its initial value from the first rule in createUserRules.
	 */
	public static EntityAttribute createAccessLevelAttribute() {
		try {
			EntityAttribute attr = new EntityAttribute("AccessLevel", SDOType.STRING);
			attr.setLength(50);
			attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr.setDescription("" + "This attribute stores access level of the current user.\n"
					+ "By defining initial value for this attribute, it is possible to assign access levels to different users");
			return attr;
		} catch (InvalidParameterException ex) {
			return null;
		}
	}

	public static EntityAttribute createLocaleAttribute() {
		try {
			EntityAttribute attr = new EntityAttribute("Locale", SDOType.STRING);
			attr.setLength(50);
			attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr.setDescription("This attribute stores locale of the current user.\nBy defining initial value for this attribute, it is possible to assign locale to different users");
			return attr;
		} catch (InvalidParameterException ex) {
			return null;
		}
	}

	public static EntityAttribute createTimezoneAttribute() {
		try {
			EntityAttribute attr = new EntityAttribute("TimeZone", SDOType.STRING);
			attr.setLength(80);
			attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr.setDescription("This attribute stores timezone of the current user.\n");
			return attr;
		} catch (InvalidParameterException ex) {
			return null;
		}
	}

	public static EntityAttribute createThemeAttribute() {
		try {
			EntityAttribute attr = new EntityAttribute("Theme", SDOType.STRING);
			attr.setLength(80);
			attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr.setDescription("This attribute stores theme of the current user.\n");
			return attr;
		} catch (InvalidParameterException ex) {
			return null;
		}
	}

	public static EntityAttribute createRTLAttribute() {
		try {
			EntityAttribute attr = new EntityAttribute("RTL", SDOType.BOOLEAN);
			attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr.setDescription("This attribute stores whether the current user supports right-to-left layout.\n");
			return attr;
		} catch (InvalidParameterException ex) {
			return null;
		}
	}

	/**
	 * SessionTimeout is a 64-bit integer with the "#" format.
	 */
	public static EntityAttribute createTimeoutAttribute() {
		try {
			EntityAttribute attr = new EntityAttribute("SessionTimeout", SDOType.INT64);
			attr.setFormat("#");
			attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr
					.setDescription("If defined specifies how long a session is allowed to be inactive for this user before it times out. A negative value indicates that the session never times out.\n");
			return attr;
		} catch (InvalidParameterException ex) {
			return null;
		}
	}

	/**
	 * Used by createEmailSender. Any exception gives null, and that null is then added to the
	 * sender's attribute list.
	 */
	public static EntityAttribute createEmailAddressAttribute() {
		try {
			EntityAttribute ea = new EntityAttribute("EmailAddress", SDOType.STRING);
			ea.setLength(50);
			ea.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			ea.setFormat("E-mail");
			return ea;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Builds the SystemSettings entity, marked as a singleton, with sixteen attributes for
	 * incoming and outgoing mail, a maps key, TLS and SSL flags, and the UDPAcls flag. Both
	 * password attributes are marked for encrypted storage. createSystemSettingsRules refers to
	 * this entity by the same literal name.
	 */
	public static IEntityDefinition createSystemSettings() {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("SystemSettings");
		def
				.setDescription("" + "This object can be used to store the system-wide settings of the configured application."
						+ "Usually the single instance of this object is created by"
						+ " the administrator of the application before it is used by others.");
		def.setPersistenceInfo(new PersistenceInfo("Database"));
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		def.setProtectionLevel(IEntityDefinition.PROTECTION_NAME_ONLY);
		def.setSingleton(true);

		try {
			EntityAttribute attr1 = new EntityAttribute("IncomingEmailHost", SDOType.STRING);
			attr1.setLength(50);
			attr1.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr1.setDescription("This attribute stores the name of the host server for incoming e-mails.");

			EntityAttribute attr2 = new EntityAttribute("IncomingEmailUserName", SDOType.STRING);
			attr2.setLength(50);
			attr2.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr2
					.setDescription("This attribute stores the user name that must be provided to the host server of incoming e-mails.");

			EntityAttribute attr3 = new EntityAttribute("IncomingEmailPassword", SDOType.STRING);
			attr3.setLength(50);
			attr3.setPwdEncrypted(true);
			attr3.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr3
					.setDescription("This attribute stores the password that must be provided to the host server of incoming e-mails.");

			EntityAttribute attr4 = new EntityAttribute("IncomingEmailProtocol", SDOType.STRING);
			attr4.setLength(15);
			attr4.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr4
					.setDescription("This attribute stores the protocol according to which the host server handles incoming e-mails.");

			EntityAttribute attr5 = new EntityAttribute("IncomingEmailPort", SDOType.INT32);
			attr5.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr5.setDescription("This attribute stores the port at which the host server listens for incoming e-mails.");
			attr5.setFormat("#");

			EntityAttribute attr6 = new EntityAttribute("OutgoingEmailHost", SDOType.STRING);
			attr6.setLength(50);
			attr6.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr6.setDescription("This attribute stores the name of the host server for outgoing e-mails.");

			EntityAttribute attr7 = new EntityAttribute("OutgoingEmailUserName", SDOType.STRING);
			attr7.setLength(50);
			attr7.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr7
					.setDescription("This attribute stores the user name that may need to be provided to the host server of outgoing e-mails.");

			EntityAttribute attr8 = new EntityAttribute("OutgoingEmailPassword", SDOType.STRING);
			attr8.setLength(50);
			attr8.setPwdEncrypted(true);
			attr8.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr8
					.setDescription("This attribute stores the password that may need to be provided to the host server of outgoing e-mails.");

			EntityAttribute attr9 = new EntityAttribute("OutgoingEmailFromAddress", SDOType.STRING);
			attr9.setLength(50);
			attr9.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr9.setDescription("This attribute stores the 'from address' of outgoing e-mails.");

			EntityAttribute attr10 = new EntityAttribute("OutgoingEmailPort", SDOType.INT32);
			attr10.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attr10.setDescription("This attribute stores the port number of outgoing e-mails.");
			attr10.setFormat("#");

			// These six helpers declare throws Exception, so a failure in any of them moves to the
			// catch below. The definition is then returned with no attributes.
			EntityAttribute attr11 = createGoogleMapsAttribute();
			EntityAttribute attr12 = createOMTLSAttribute();
			EntityAttribute attr13 = createOMSSLAttribute();
			EntityAttribute attr14 = createIMTLSAttribute();
			EntityAttribute attr15 = createIMSSLAttribute();
			EntityAttribute attr16 = createUDPAclsAttribute();

			Vector attributes = new Vector();
			attributes.add(attr1);
			attributes.add(attr2);
			attributes.add(attr3);
			attributes.add(attr4);
			attributes.add(attr5);
			attributes.add(attr6);
			attributes.add(attr7);
			attributes.add(attr8);
			attributes.add(attr9);
			attributes.add(attr10);
			attributes.add(attr11);
			attributes.add(attr12);
			attributes.add(attr13);
			attributes.add(attr14);
			attributes.add(attr15);
			attributes.add(attr16);
			def.setAttributes(attributes, null);
			Vector forms = new Vector(1);

			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
		} catch (Exception dee) {}
		return def;
	}

	public static EntityAttribute createGoogleMapsAttribute() throws Exception {
		EntityAttribute attr = new EntityAttribute("GoogleMapsKey", SDOType.STRING);
		attr.setLength(150);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		attr.setDescription("Your Google Developer key for accessing Google Maps.");
		return attr;
	}

	/**
	 * UDPAcls holds up to 3 characters and uses PROTECTION_NOT_VISIBLE, unlike the other settings
	 * attributes, which use name-and-type protection.
	 */
	public static EntityAttribute createUDPAclsAttribute() throws Exception {
		EntityAttribute attr = new EntityAttribute("UDPAcls", SDOType.STRING);
		attr.setLength(3);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_NOT_VISIBLE);
		attr.setDescription("This attribute is specific to UDP. Can be yes or no (whether UDP access level restrictions apply to the entire system or UDP only.");
		return attr;
	}

	public static EntityAttribute createOMTLSAttribute() throws Exception {
		EntityAttribute attr = new EntityAttribute("OutgoingEmailTLS", SDOType.BOOLEAN);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		attr.setDescription("Determines if the outgoing e-mail server supports TLS protocol.");
		return attr;
	}

	public static EntityAttribute createOMSSLAttribute() throws Exception {
		EntityAttribute attr = new EntityAttribute("OutgoingEmailSSL", SDOType.BOOLEAN);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		attr.setDescription("Determines if the outgoing e-mail server supports SSL protocol.");
		return attr;
	}

	public static EntityAttribute createIMTLSAttribute() throws Exception {
		EntityAttribute attr = new EntityAttribute("IncomingEmailTLS", SDOType.BOOLEAN);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		attr.setDescription("Determines if the incoming e-mail server supports TLS protocol.");
		return attr;
	}

	public static EntityAttribute createIMSSLAttribute() throws Exception {
		EntityAttribute attr = new EntityAttribute("IncomingEmailSSL", SDOType.BOOLEAN);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
		attr.setDescription("Determines if the incoming e-mail server supports SSL protocol.");
		return attr;
	}

	/**
	 * Returns three rules for SystemSettings: an initial protocol of 'POP3', an initial port of
	 * 110, and a choice list of POP3 and IMAP for the protocol. createNewVersion registers them
	 * under the after-modification key for SystemSettings.
	 */
	public static RuleCollection createSystemSettingsRules() {
		RuleCollection rc = new RuleCollection(false);
		Rule rule = RuleUtils.buildInitialValueRule("SystemSettings",
				"IncomingEmailProtocol", "'POP3'");
		rc.add(rule);

		rule = RuleUtils.buildInitialValueRule("SystemSettings",
				"IncomingEmailPort", "110");
		rc.add(rule);

		Vector choices = new Vector(2);
		choices.add(new RuleUtils.RuleValue("POP3"));
		choices.add(new RuleUtils.RuleValue("IMAP"));
		rule = RuleUtils.buildChoiceListRule("SystemSettings",
				"IncomingEmailProtocol", choices);
		rc.add(rule);
		return rc;
	}

	/**
	 * Builds a one-attribute Question entity kept in TempMemory and returns an instance with
	 * version 1 and Reply set to the argument. The definition gets no form and is not added to any
	 * domain. setAttributes runs before createEntityTemplate, so the template is built once the
	 * attribute is in place. InvalidParameterException or DomainException gives null.
	 */
	public static IEntity createQuestionEntity(String reply) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("Question");
		def.setPersistenceInfo(new PersistenceInfo("TempMemory"));
		try {
			EntityAttribute attr1 = new EntityAttribute("Reply", SDOType.STRING);
			attr1.setLength(10);
			attr1.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			Vector attributes = new Vector(1);
			attributes.add(attr1);
			def.setAttributes(attributes, null);
			EntityTemplateImpl templ = (EntityTemplateImpl) createEntityTemplate(def);
			EntityImpl entity = templ.getEntity();
			entity.setVersionNo(1);
			entity.setAttributeValue("Reply", reply);
			return entity;
		} catch (InvalidParameterException ex) {} catch (DomainException de2) {}
		return null;
	}

	/**
	 * Builds a FileItem template in TempMemory whose Doc attribute gets the file name in
	 * "Doc.DOCTYPE" and the bytes in "Doc.DOCDATA". Unlike the neighbouring builders, it returns
	 * the template itself rather than its entity and sets no version number.
	 */
	public static IEntityTemplate createFileItemEntity(String fileName, byte[] fileData) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("FileItem");
		def.setPersistenceInfo(new PersistenceInfo("TempMemory"));
		try {
			EntityAttribute attr1 = new EntityAttribute("Doc", EntityAttributeType.DOCUMENT_TYPE);
			attr1.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			Vector attributes = new Vector(1);
			attributes.add(attr1);
			def.setAttributes(attributes, null);
			EntityTemplateImpl templ = (EntityTemplateImpl) createEntityTemplate(def);
			templ.setAttributeValue("Doc.DOCTYPE", fileName);
			templ.setAttributeValue("Doc.DOCDATA", fileData);
			return templ;
		} catch (InvalidParameterException ex) {} catch (DomainException de2) {}
		return null;
	}

	/**
	 * Builds an ImportResults instance in TempMemory with version 1. The flag is boxed into a
	 * Boolean, and when logFile is null the Log document is left unset. On
	 * InvalidParameterException or DomainException the method returns null.
	 */
	public static IEntity createImportResultsEntity(boolean errorsDetected, BinaryResource logFile) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("ImportResults");
		def.setPersistenceInfo(new PersistenceInfo("TempMemory"));
		try {
			EntityAttribute attr1 = new EntityAttribute("ErrorsDetected", SDOType.BOOLEAN);
			attr1.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			EntityAttribute attr2 = new EntityAttribute("Log",
					EntityAttributeType.DOCUMENT_TYPE);
			attr2.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			Vector attributes = new Vector(2);
			attributes.add(attr1);
			attributes.add(attr2);
			def.setAttributes(attributes, null);
			EntityTemplateImpl templ = (EntityTemplateImpl) createEntityTemplate(def);
			EntityImpl entity = templ.getEntity();
			entity.setVersionNo(1);
			entity.setAttributeValue("ErrorsDetected", new Boolean(errorsDetected));
			if (logFile != null) {
				entity.setAttributeValue("Log.DOCDATA", logFile.getData());
				entity.setAttributeValue("Log.DOCTYPE", logFile.getName());
			}
			return entity;
		} catch (InvalidParameterException ex) {} catch (DomainException de2) {}
		return null;
	}

	/**
	 * Builds a ProcessError instance in TempMemory with version 1 and seven string attributes.
	 * Values are matched to attributes by name, not by parameter position, so the message, the
	 * last parameter in the data, goes into Message even though it is the first argument.
	 */
	public static IEntity createProcessErrorEntity(String errorMsg, String curRuleName, String curRuleText,
			String failedRuleName, String failedRuleText, String failedObject, String curObject) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("ProcessError");
		def.setPersistenceInfo(new PersistenceInfo("TempMemory"));
		try {
			EntityAttribute attr1 = new EntityAttribute("CurrentObject", SDOType.STRING);
			attr1.setLength(50);
			attr1.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			EntityAttribute attr2 = new EntityAttribute("CurrentRuleName", SDOType.STRING);
			attr2.setLength(70);
			attr2.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			EntityAttribute attr3 = new EntityAttribute("CurrentRule", SDOType.STRING);
			attr3.setLength(200);
			attr3.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			EntityAttribute attr4 = new EntityAttribute("FailedObject", SDOType.STRING);
			attr4.setLength(50);
			attr4.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			EntityAttribute attr5 = new EntityAttribute("FailedRuleName", SDOType.STRING);
			attr5.setLength(70);
			attr5.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			EntityAttribute attr6 = new EntityAttribute("FailedRule", SDOType.STRING);
			attr6.setLength(200);
			attr6.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			EntityAttribute attr7 = new EntityAttribute("Message", SDOType.STRING);
			attr7.setLength(200);
			attr7.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);

			Vector attributes = new Vector();
			attributes.add(attr1);
			attributes.add(attr2);
			attributes.add(attr3);
			attributes.add(attr4);
			attributes.add(attr5);
			attributes.add(attr6);
			attributes.add(attr7);
			def.setAttributes(attributes, null);
			EntityTemplateImpl templ = (EntityTemplateImpl) createEntityTemplate(def);
			EntityImpl entity = templ.getEntity();
			entity.setVersionNo(1);
			entity.setAttributeValue("CurrentObject", curObject);
			entity.setAttributeValue("CurrentRuleName", curRuleName);
			entity.setAttributeValue("CurrentRule", curRuleText);
			entity.setAttributeValue("FailedObject", failedObject);
			entity.setAttributeValue("FailedRuleName", failedRuleName);
			entity.setAttributeValue("FailedRule", failedRuleText);
			entity.setAttributeValue("Message", errorMsg);
			return entity;
		} catch (InvalidParameterException ex) {} catch (DomainException de2) {}
		return null;
	}

	/**
	 * Builds the EmailSender definition in TempMemory with human intelligence and a single E-mail
	 * channel, which is also the default channel type. channelSettings is dereferenced without a
	 * null check, so it must not be null. Unlike most builders here, a DomainException gives a
	 * null result rather than a partly built definition.
	 */
	public static IEntityDefinition createEmailSender(IChannelSettingsEditor.SettingsInfo channelSettings) {
		IEntityDefinition def = DomainFactory.createEntityDefinition();
		def.setName("EmailSender");
		def.setPersistenceInfo(new PersistenceInfo("TempMemory"));
		def.setProtectionLevel(IEntityDefinition.PROTECTION_FULL);
		def.setIntelligence(IEntityDefinition.INTELLIGENCE_HUMAN);
		def
				.setDescription("" + "This business object is only used in the context of received e-mails handling."
						+ "When the new e-mail arrives, it is possible to refer to its sender as EmailSender object "
						+ "(in order to send replies, for example)");
		Vector channels = new Vector(1);
		// When the system settings flag is set, the channel is created without its own settings;
		// otherwise the settings carried in channelSettings are passed to it.
		if (channelSettings.m_useSystemSettings)
			channels.add(new ChannelInfo("E-mail"));
		else channels.add(new ChannelInfo("E-mail", channelSettings.m_settings));
		def.setChannels(channels);
		def.setDefaultChannelType("E-mail");
		try {
			EntityAttribute address = createEmailAddressAttribute();
			Vector attributes = new Vector(1);
			attributes.add(address);
			def.setAttributes(attributes, null);
			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attributes);
			forms.add(form);
			def.setForms(forms, null);
			return def;
		} catch (DomainException de) {
			return null;
		}
	}

	/**
	 * Builds the fully protected IncomingEmail notification with thirteen attributes. No attribute
	 * gets its own protection level. createEmailSaverRules copies ten of these attributes into
	 * ReceivedEmail by name. If an attribute constructor throws, setAttributes is never reached
	 * and the notification is returned with no attributes.
	 */
	public static INotificationDefinition createIncomingEmailNotification() {
		NotificationDefinitionImpl nd = new NotificationDefinitionImpl();
		nd.setName("IncomingEmail");
		nd.setProtectionLevel(INotificationDefinition.PROTECTION_FULL);
		nd.setDescription("This notification represents a received e-mail. It is automatically maintained by the system. You cannot change this notification.");
		Vector attrs = new Vector();
		try {
			EntityAttribute mailHost = new EntityAttribute("MailHost", SDOType.STRING);
			mailHost.setDescription("This attribute stores the DNS name of the server hosting the e-mail system.");
			mailHost.setLength(40);
			EntityAttribute userName = new EntityAttribute("UserName", SDOType.STRING);
			userName.setDescription("This attribute stores the credentials of the user on the e-mail host");
			userName.setLength(40);
			EntityAttribute number = new EntityAttribute("Number", SDOType.INT64);
			number.setDescription("This attribute is reserved for system use");
			EntityAttribute subject = new EntityAttribute("Subject", SDOType.STRING);
			subject.setDescription("This attribute stores the subject of the received e-mail");
			subject.setLength(150);
			EntityAttribute message = new EntityAttribute("Message", SDOType.STRING);
			message.setDescription("This attribute stores the body of the received e-mail");
			message.setLength(4000);
			EntityAttribute sentDate = new EntityAttribute("SentDate", SDOType.DATETIME);
			sentDate.setDescription("This attribute stores the date when an e-mail was sent");
			// SentDate here uses the pattern "dd/MM/yy".
			sentDate.setFormat("dd/MM/yy");
			EntityAttribute to = new EntityAttribute("ToAddress", SDOType.STRING);
			to.setDescription("This attribute stores the addressee of the e-mail");
			to.setLength(100);
			EntityAttribute from = new EntityAttribute("FromAddress", SDOType.STRING);
			from.setDescription("This attribute stores the author of the e-mail");
			from.setLength(100);
			EntityAttribute cc = new EntityAttribute("CC", SDOType.STRING);
			cc.setLength(150);
			EntityAttribute bcc = new EntityAttribute("BCC", SDOType.STRING);
			bcc.setLength(150);
			EntityAttribute attachment1 = new EntityAttribute("Attachment1",
					EntityAttributeType.DOCUMENT_TYPE);
			EntityAttribute attachment2 = new EntityAttribute("Attachment2",
					EntityAttributeType.DOCUMENT_TYPE);
			EntityAttribute attachment3 = new EntityAttribute("Attachment3",
					EntityAttributeType.DOCUMENT_TYPE);
			attrs.add(mailHost);
			attrs.add(userName);
			attrs.add(number);
			attrs.add(subject);
			attrs.add(message);
			attrs.add(sentDate);
			attrs.add(to);
			attrs.add(from);
			attrs.add(cc);
			attrs.add(bcc);
			attrs.add(attachment1);
			attrs.add(attachment2);
			attrs.add(attachment3);
			nd.setAttributes(attrs);
		} catch (InvalidParameterException ex) {}
		return nd;
	}

	/**
	 * Builds an outgoing mail notification under the caller's name with seven attributes. Message
	 * and Subject are built inline; the rest come from helpers that return null instead of
	 * throwing. The notification gets no protection level of its own.
	 */
	public static INotificationDefinition createOutgoingEmailNotification(String name) {
		NotificationDefinitionImpl nd = new NotificationDefinitionImpl();
		nd.setName(name);
		nd.setDescription("This notification represents outgoing e-mail. "
				+ "This notification must have 'Subject' and 'Message' attributes. You can add your own attributes and change the name of the notification");
		Vector attrs = new Vector();
		try {
			EntityAttribute message = new EntityAttribute("Message", SDOType.STRING);
			message.setDescription("This attribute stores the e-mail message.");
			message.setLength(1000);
			message.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			EntityAttribute subject = new EntityAttribute("Subject", SDOType.STRING);
			subject.setDescription("This attribute stores the e-mail subject.");
			subject.setLength(200);
			subject.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);

			EntityAttribute fromAddress = createFromAddressAttribute();
			EntityAttribute htmlMsg = createHtmlMessageAttribute();
			EntityAttribute cc = createEmailCCAttribute();
			EntityAttribute bcc = createEmailBCCAttribute();
			EntityAttribute replyTo = createEmailReplyToAttribute();

			attrs.add(message);
			attrs.add(subject);
			attrs.add(htmlMsg);
			attrs.add(fromAddress);
			attrs.add(cc);
			attrs.add(bcc);
			attrs.add(replyTo);

			nd.setAttributes(attrs);
		} catch (InvalidParameterException ex) {}
		return nd;
	}

	/**
	 * Builds the fully protected MobilePushNotification with seven string attributes, including a
	 * 5000-character Body. If any constructor throws, the notification is returned with no
	 * attributes.
	 */
	public static INotificationDefinition createMobilePushNotification() {
		NotificationDefinitionImpl nd = new NotificationDefinitionImpl();
		nd.setName("MobilePushNotification");
		nd.setProtectionLevel(INotificationDefinition.PROTECTION_FULL);
		nd.setDescription("This notification represents push notification sent to mobile devices.");
		Vector attrs = new Vector();
		try {
			EntityAttribute color = new EntityAttribute("AndroidColor", SDOType.STRING);
			color.setDescription("This attribute stores color on Android systems in the format #rgb.");
			color.setLength(40);
			EntityAttribute icon = new EntityAttribute("AndroidIcon", SDOType.STRING);
			icon.setDescription("This attribute stores icon on Android systems.");
			icon.setLength(40);
			EntityAttribute tag = new EntityAttribute("AndroidTag", SDOType.STRING);
			tag.setDescription("This attribute stores tag of the message on Android systems.");
			tag.setLength(40);
			EntityAttribute body = new EntityAttribute("Body", SDOType.STRING);
			body.setDescription("This attribute stores the body of the message.");
			body.setLength(5000);
			EntityAttribute badge = new EntityAttribute("IOSBadge", SDOType.STRING);
			badge.setDescription("This attribute stores the badge of the message on iOS systems.");
			badge.setLength(100);
			EntityAttribute sound = new EntityAttribute("Sound", SDOType.STRING);
			sound.setDescription("This attribute stores the sound of the message.");
			sound.setLength(100);
			EntityAttribute title = new EntityAttribute("Title", SDOType.STRING);
			title.setDescription("This attribute stores the title of the message.");
			title.setLength(100);

			attrs.add(color);
			attrs.add(icon);
			attrs.add(tag);
			attrs.add(body);
			attrs.add(badge);
			attrs.add(sound);
			attrs.add(title);
			nd.setAttributes(attrs);
		} catch (InvalidParameterException ex) {}
		return nd;
	}

	/**
	 * Helpers for the outgoing mail notification. Each catches any exception and returns null, so
	 * createOutgoingEmailNotification can add their results without its own handling for them.
	 */
	public static EntityAttribute createFromAddressAttribute() {
		try {
			EntityAttribute fromAddress = new EntityAttribute("FromAddress", SDOType.STRING);
			fromAddress.setDescription("This attribute stores the sender address.");
			fromAddress.setLength(100);
			fromAddress.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			return fromAddress;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createEmailCCAttribute() {
		try {
			EntityAttribute cc = new EntityAttribute("CC", SDOType.STRING);
			cc
					.setDescription("This attribute contains e-mail addresses to copy the e-mail to."
							+ " Each address must be separated by semi-colon."
							+ " Can be initialized from the existing reference list by using the LIST_LINE function");
			cc.setLength(1000);
			cc.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			return cc;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createEmailBCCAttribute() {
		try {
			EntityAttribute bcc = new EntityAttribute("BCC", SDOType.STRING);
			bcc
					.setDescription("This attribute contains e-mail addresses to blind copy the e-mail to."
							+ " Each address must be separated by semi-colon."
							+ " Can be initialized from the existing reference list by using the LIST_LINE function");
			bcc.setLength(1000);
			bcc.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			return bcc;
		} catch (Exception dee) {
			return null;
		}
	}

	public static EntityAttribute createEmailReplyToAttribute() {
		try {
			EntityAttribute bcc = new EntityAttribute("ReplyTo", SDOType.STRING);
			bcc
					.setDescription("This attribute contains 'reply to' e-mail addresses."
							+ " Each address must be separated by semi-colon."
							+ " Can be initialized from the existing reference list by using the LIST_LINE function");
			bcc.setLength(1000);
			bcc.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			return bcc;
		} catch (Exception dee) {
			return null;
		}
	}

	/**
	 * HTMLMessage is a document attribute rather than a string.
	 */
	public static EntityAttribute createHtmlMessageAttribute() {
		try {
			EntityAttribute attr = new EntityAttribute("HTMLMessage", EntityAttributeType.DOCUMENT_TYPE);
			attr.setDescription("Initialise this attribute if you want to send e-mails in HTML format");
			attr.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			return attr;
		} catch (Exception dee) {
			return null;
		}
	}

	/**
	 * Builds LoginNotification with seven attributes: LoginName inline and six from the helpers
	 * below, which throw InvalidParameterException instead of catching it. Any such failure drops
	 * all attributes, because setAttributes runs only after every add.
	 */
	public static INotificationDefinition createLoginNotification() {
		NotificationDefinitionImpl nd = new NotificationDefinitionImpl();
		nd.setName("LoginNotification");
		nd.setDescription("This notification is sent when new user logs into the system.");
		nd.setProtectionLevel(INotificationDefinition.PROTECTION_NAME_ONLY);
		Vector attrs = new Vector();
		try {
			EntityAttribute loginName = new EntityAttribute("LoginName", SDOType.STRING);
			loginName.setDescription("This attribute stores name of logged in user.");
			loginName.setLength(60);
			loginName.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attrs.add(loginName);

			EntityAttribute remoteAddr = createLoginNotificationRemoteAddressAttribute();
			attrs.add(remoteAddr);

			EntityAttribute sessionIdAddr = createLoginNotificationSessionIdAttribute();
			attrs.add(sessionIdAddr);

			EntityAttribute isGuestAttr = createLoginNotificationIsGuestAttribute();
			attrs.add(isGuestAttr);

			EntityAttribute referer = createLoginNotificationRefererAttribute();
			attrs.add(referer);

			EntityAttribute platform = createLoginNotificationPlatformAttribute();
			attrs.add(platform);

			EntityAttribute mobileNative = createLoginNotificationMobileNativeAttribute();
			attrs.add(mobileNative);

			nd.setAttributes(attrs);
		} catch (InvalidParameterException ex) {}
		return nd;
	}

	/**
	 * Carries only LoginName and RemoteAddress. The remote-address helper is shared with
	 * createLoginNotification, so a change there affects both notifications.
	 */
	public static INotificationDefinition createLoginAttemptNotification() {
		NotificationDefinitionImpl nd = new NotificationDefinitionImpl();
		nd.setName("LoginAttemptNotification");
		nd.setDescription("This notification is sent when new user unsuccessfully attempts to log into the system.");
		nd.setProtectionLevel(INotificationDefinition.PROTECTION_NAME_ONLY);
		Vector attrs = new Vector();
		try {
			EntityAttribute loginName = new EntityAttribute("LoginName", SDOType.STRING);
			loginName.setDescription("This attribute stores name of logged in user.");
			loginName.setLength(60);
			loginName.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attrs.add(loginName);

			EntityAttribute remoteAddr = createLoginNotificationRemoteAddressAttribute();
			attrs.add(remoteAddr);

			nd.setAttributes(attrs);
		} catch (InvalidParameterException ex) {}
		return nd;
	}

	/**
	 * The login notification helpers below set full protection and declare
	 * InvalidParameterException. The calling notification builders catch it.
	 */
	public static EntityAttribute createLoginNotificationRemoteAddressAttribute()
			throws InvalidParameterException {
		EntityAttribute attr = new EntityAttribute("RemoteAddress", SDOType.STRING);
		attr.setLength(60);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		attr.setDescription("The IP address from which the login request was made (if known).");
		return attr;
	}

	public static EntityAttribute createLoginNotificationRefererAttribute() throws InvalidParameterException {
		EntityAttribute attr = new EntityAttribute("ReferringURL", SDOType.STRING);
		attr.setLength(500);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		attr.setDescription("The URL of the referring web site (if known).");
		return attr;
	}

	public static EntityAttribute createLoginNotificationPlatformAttribute() throws InvalidParameterException {
		EntityAttribute attr = new EntityAttribute("DevicePlatform", SDOType.STRING);
		attr.setLength(40);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		attr.setDescription("Device platform used");
		return attr;
	}

	public static EntityAttribute createLoginNotificationMobileNativeAttribute()
			throws InvalidParameterException {
		EntityAttribute attr = new EntityAttribute("IsNativeMobile", SDOType.BOOLEAN);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		attr.setDescription("Whether login is from a mobile device running in a native mode.");
		return attr;
	}

	public static EntityAttribute createLoginNotificationSessionIdAttribute() throws InvalidParameterException {
		EntityAttribute attr = new EntityAttribute("SessionId", SDOType.STRING);
		attr.setLength(60);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		attr.setDescription("Id of the session assigned to the logged in use.");
		return attr;
	}

	public static EntityAttribute createLoginNotificationIsGuestAttribute() throws InvalidParameterException {
		EntityAttribute attr = new EntityAttribute("IsGuest", SDOType.BOOLEAN);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		attr.setDescription("Yes, if user is guest");
		return attr;
	}

	/**
	 * Builds LogoutNotification with LoginName, IsTimeout and IsGuest. IsTimeout gets no
	 * protection level, while IsGuest is fully protected.
	 */
	public static INotificationDefinition createLogoutNotification() {
		NotificationDefinitionImpl nd = new NotificationDefinitionImpl();
		nd.setName("LogoutNotification");
		nd.setDescription("This notification is sent when user logs out of the system.");
		nd.setProtectionLevel(INotificationDefinition.PROTECTION_NAME_ONLY);
		Vector attrs = new Vector();
		try {
			EntityAttribute loginName = new EntityAttribute("LoginName", SDOType.STRING);
			loginName.setDescription("This attribute stores name of logged in user.");
			loginName.setLength(60);
			loginName.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);
			attrs.add(loginName);

			EntityAttribute timeoutFlag = createLogoutTimeoutFlagAttribute();
			attrs.add(timeoutFlag);

			EntityAttribute isGuestFlag = createLogoutNotificationIsGuestAttribute();
			attrs.add(isGuestFlag);

			nd.setAttributes(attrs);
		} catch (InvalidParameterException ex) {}
		return nd;
	}

	public static EntityAttribute createLogoutTimeoutFlagAttribute() throws InvalidParameterException {
		EntityAttribute ea = new EntityAttribute("IsTimeout", SDOType.BOOLEAN);
		ea
				.setDescription("If the value is 'Yes' the notification was sent automatically as a result of session timeout");
		return ea;
	}

	/**
	 * Has the same name, type, protection and description as
	 * createLoginNotificationIsGuestAttribute, kept as a separate method for the logout
	 * notification.
	 */
	public static EntityAttribute createLogoutNotificationIsGuestAttribute() throws InvalidParameterException {
		EntityAttribute attr = new EntityAttribute("IsGuest", SDOType.BOOLEAN);
		attr.setProtectionLevel(EntityAttribute.PROTECTION_FULL);
		attr.setDescription("Yes, if user is guest");
		return attr;
	}

	/**
	 * Builds ReceivedEmail through EntityDefinitionImpl directly, with no intelligence or
	 * protection level set. Its ten attribute names match IncomingEmail so that
	 * createEmailSaverRules can copy them one to one. Subject, CC and BCC are longer here than in
	 * the notification: 200 against 150.
	 */
	public static IEntityDefinition createEmailSaver() {
		EntityDefinitionImpl ed = new EntityDefinitionImpl();
		ed.setName("ReceivedEmail");
		ed.setPersistenceInfo(new PersistenceInfo("Database"));
		ed.setDescription("This business object stores received e-mails.");
		Vector attrs = new Vector();
		try {
			EntityAttribute subject = new EntityAttribute("Subject", SDOType.STRING);
			subject.setDescription("This attribute stores the subject of the received e-mail");
			subject.setLength(200);
			EntityAttribute message = new EntityAttribute("Message", SDOType.STRING);
			message.setLength(4000);
			message.setDescription("This attribute stores the body of the received e-mail");
			EntityAttribute sentDate = new EntityAttribute("SentDate", SDOType.DATETIME);
			sentDate.setDescription("This attribute stores the date when an e-mail was sent");
			// SentDate here uses the pattern "MM/dd/yy".
			sentDate.setFormat("MM/dd/yy");
			EntityAttribute to = new EntityAttribute("ToAddress", SDOType.STRING);
			to.setDescription("This attribute stores the addressee of the e-mail");
			to.setLength(100);
			EntityAttribute from = new EntityAttribute("FromAddress", SDOType.STRING);
			from.setDescription("This attribute stores the author of the e-mail");
			from.setLength(100);
			EntityAttribute cc = new EntityAttribute("CC", SDOType.STRING);
			cc.setLength(200);
			EntityAttribute bcc = new EntityAttribute("BCC", SDOType.STRING);
			bcc.setLength(200);
			EntityAttribute attachment1 = new EntityAttribute("Attachment1",
					EntityAttributeType.DOCUMENT_TYPE);
			EntityAttribute attachment2 = new EntityAttribute("Attachment2",
					EntityAttributeType.DOCUMENT_TYPE);
			EntityAttribute attachment3 = new EntityAttribute("Attachment3",
					EntityAttributeType.DOCUMENT_TYPE);
			attrs.add(subject);
			attrs.add(message);
			attrs.add(sentDate);
			attrs.add(to);
			attrs.add(from);
			attrs.add(cc);
			attrs.add(bcc);
			attrs.add(attachment1);
			attrs.add(attachment2);
			attrs.add(attachment3);

			ed.setAttributes(attrs, null);
			Vector forms = new Vector(1);
			EntityForm form = EntityForm.createDefaultForm(attrs);
			forms.add(form);
			ed.setForms(forms, null);
		} catch (Exception dee) {}
		return ed;
	}

	/**
	 * The rule uses the two-argument Rule constructor, which takes a name and a text. Its single
	 * CREATE statement sets each of the ten ReceivedEmail attributes from the same-named
	 * IncomingEmail attribute. Renaming an attribute on either entity requires editing this text.
	 */
	public static RuleCollection createEmailSaverRules() {
		RuleCollection rc = new RuleCollection(false);
		rc
				.add(new Rule(
						"Register incoming e-mail",
						"CREATE ReceivedEmail "
								+ "WITH ReceivedEmail.Subject=IncomingEmail.Subject,"
								+ "ReceivedEmail.Message=IncomingEmail.Message,"
								+ "ReceivedEmail.SentDate=IncomingEmail.SentDate,"
								+ "ReceivedEmail.ToAddress=IncomingEmail.ToAddress,"
								+ "ReceivedEmail.FromAddress=IncomingEmail.FromAddress,"
								+ "ReceivedEmail.CC=IncomingEmail.CC,"
								+ "ReceivedEmail.BCC=IncomingEmail.BCC,"
								+ "ReceivedEmail.Attachment1=IncomingEmail.Attachment1,"
								+ "ReceivedEmail.Attachment2=IncomingEmail.Attachment2,"
								+ "ReceivedEmail.Attachment3=IncomingEmail.Attachment3"));
		return rc;
	}

	/**
	 * Returns an empty version with no entities, rules or groups, unlike the overload below.
	 */
	public static IDomainVersion createNewVersion() {
		return new DomainVersionImpl();
	}

	/**
	 * It necessary to have the user entity defined first
	 */
	public static IDomainVersion createNewVersion(String domainName, int state, String baseVersion)
			throws DomainException {
		// The fixed version string, the base version and the domain name go to the constructor.
		// The state and a VersionInfo of 1.0 are set separately.
		DomainVersionImpl domainVersion = new DomainVersionImpl("0.34", baseVersion, domainName);
		domainVersion.setState(state);
		VersionInfo vi = new VersionInfo();
		vi.m_majorVersion = 1;
		vi.m_minorVersion = 0;
		domainVersion.setVersionInfo(vi);
		// The user entity is always named "RegularUser" here, and the same literal is used for its
		// rules and its rule key, so all three must agree.
		IEntityDefinition userDef = createUser("RegularUser");
		domainVersion.addEntityDefinition(userDef);
		RuleCollection rc = createUserRules("RegularUser");
		if (rc != null) {
			// One BusinessRuleKey is shared by all user rules. They are registered for the
			// after-modification event in the order createUserRules returns them.
			BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, "RegularUser");
			Iterator iter = rc.getAllElements().iterator();
			while (iter.hasNext()) {
				Rule r = (Rule) iter.next();
				domainVersion.addBusinessRule(r, brk);
			}
		}
		IEntityDefinition uddEntity = createUDDEntity();
		domainVersion.addEntityDefinition(uddEntity);
		IEntityDefinition udqEntity = createUDQEntity();
		domainVersion.addEntityDefinition(udqEntity);
		// The group is built from the already-added user definition, so its single member is
		// "RegularUser".
		EntityGroup userGroup = DomainFactory.createSystemUsersGroup(userDef);
		domainVersion.addEntityGroup(userGroup);

		// SystemSettings and its rules are added the same way as the user entity, with the key
		// naming the literal "SystemSettings".
		domainVersion.addEntityDefinition(DomainFactory.createSystemSettings());
		rc = DomainFactory.createSystemSettingsRules();
		if (rc != null) {
			BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED,
					"SystemSettings");
			Iterator iter = rc.getAllElements().iterator();
			while (iter.hasNext()) {
				Rule r = (Rule) iter.next();
				domainVersion.addBusinessRule(r, brk);
			}
		}
		// clearDirtyFlag is called after every addition, so it runs on the fully built version
		// just before it is returned.
		domainVersion.clearDirtyFlag();
		return domainVersion;
	}
}

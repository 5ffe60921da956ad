/*
 * Saves, renames, pastes and validates a collection of business rules held as m_element, working
 * through the model change engine. Validation turns each rule into rete rules with
 * SemanticRuleAnalysis. It then walks condition predicates and action statements and warns when an
 * attribute path names an object that is not in context. For unordered collections it also
 * compares Modify actions across rules for attribute cycles. The static checking helpers share a
 * warnings set and an allowed-names set passed down the call chain, and a per-rule SuspiciousNames
 * holder caches the rule's list-change predicates so they are gathered once.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.data.CommonConstants;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IEntityServiceDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.misc.ExtendedRules;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.ruleengine.IActionStatement;
import com.quarevan.shared.ruleengine.ModifyActionStatement;
import com.quarevan.shared.ruleengine.ReteConditionNode;
import com.quarevan.shared.ruleengine.ReteRule;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleengine.ServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTEngineServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTHasChangedExpr;
import com.quarevan.shared.ruleparser.ASTListFunction;
import com.quarevan.shared.ruleparser.ASTModifyActionStatement;
import com.quarevan.shared.ruleparser.ASTServiceActionStatement;
import com.quarevan.shared.ruleparser.AbstractAggregate;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.Node;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.ruleparser.SimpleNode;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class RuleCollectionModelController extends AbstractModelController implements IElementModelController
{
	/**
	 * additionalData must hold an ExtendedRules at index 0 and a collection of ExtendedRules, or
	 * null, at index 1. Propagated sets are stored first. If the edited rules carry a scope key,
	 * the whole new collection is set under that key and the new element is returned. Otherwise
	 * each rule is saved on its own and null is returned.
	 */
	@Override
	public IConfigurationElement saveChanges(IConfigurationElement oldElement, IConfigurationElement newElement, Object[] additionalData, RenamedElements renamedElements, IDomainVersion domainVersion) throws Exception
	{
		Collection propagatedRules = (Collection)additionalData[1];
		// Propagated sets go to the engine before the edited set, so they are written even when
		// the edited rules have no scope key.
		handlePropagated(propagatedRules, m_modelEngine, domainVersion);

		IConfigurationElement retElement = null;
		ExtendedRules uiRules = (ExtendedRules)additionalData[0];
		if (uiRules.m_scopeKey != null)
		{
			m_modelEngine.setRuleCollection(uiRules.m_scopeKey, (RuleCollection) newElement, domainVersion);
			ModelControllerUtils.handleDeletedRules(uiRules);
			retElement = newElement;
		}
		else
		{
			saveUnrelatedRules(uiRules);
		}
		return retElement;
	}
	
	/**
	 * Stores each ExtendedRules as a fresh RuleCollection under its own scope key, then processes
	 * its deleted rules. A null or empty collection does nothing, and every element must be an
	 * ExtendedRules or the cast throws ClassCastException.
	 */
	static void handlePropagated(Collection propagatedRules, IModelChangeEngine modelEngine, IDomainVersion domainVersion) throws Exception
	{
		if (propagatedRules == null || propagatedRules.size() <= 0)
			return;
		
		Iterator iter = propagatedRules.iterator();
		while (iter.hasNext())
		{
			ExtendedRules entityRules = (ExtendedRules)iter.next();
			RuleCollection rc = new RuleCollection(entityRules.m_rules, false);
			modelEngine.setRuleCollection(entityRules.m_scopeKey, rc, domainVersion);
			ModelControllerUtils.handleDeletedRules(entityRules);
		}
	}
	
	/**
	 * Builds a new rule collection where rules affected by the renaming are replaced
	 * by their updated copies; returns null if no rule has changed
	 */
	public ReplaceElement elementsRenamed(RenamedElements renamedElements, IDomainVersion domainVersion) throws Exception
	{
		RuleCollection oldRC = (RuleCollection)m_element;
		
		//locate an element that has changed
		Vector changedRules = new Vector();
		ModelControllerUtils.NodeChangeHelper helper = new ModelControllerUtils.NodeChangeHelper(domainVersion, null, false);
		Iterator it = oldRC.getAllElements().iterator();
		while (it.hasNext())
		{
			Rule rule = (Rule)it.next();
			// checkRuleAfterRename returns null when the rename does not affect the rule, so only
			// changed rules get an old/new pair.
			Rule newRule = RuleUtils.checkRuleAfterRename(rule, renamedElements, helper);
			if (newRule != null)
				changedRules.add(new ChangedRule(rule, newRule));
		}

		if (changedRules.size() > 0)
		{
			// The second pass rebuilds the collection in its original order and keeps the ordered
			// flag. For example, rules A, B, C with only B changed give A, B', C. Matching uses
			// identity (==), so each pair maps back to the exact instance it came from.
			RuleCollection newRC = new RuleCollection(oldRC.isOrdered());
			Iterator iter = oldRC.getAllElements().iterator();
			while (iter.hasNext())
			{
				Rule oldRule = (Rule)iter.next();
				Rule newRule = null;
				Iterator it1 = changedRules.iterator();
				while (it1.hasNext())
				{
					ChangedRule cr = (ChangedRule)it1.next();
					if (cr.m_oldRule == oldRule)
					{
						newRule = cr.m_newRule;
						break;
					}
				}
				if (newRule != null)
					newRC.add(newRule);
				else
					newRC.add(oldRule); 
			}
			
			// The replacement is keyed by the "BRules" model key built from the collection's
			// business rule key in this domain version.
			ElementKey modelKey = ConfigurationModelUtils.constructModelKey("BRules", ConfigurationModelUtils.getBusinessRuleKey(oldRC), domainVersion);
			return new ReplaceElement(oldRC, newRC, modelKey);
		}
		
		return null;
	}
	
	
	
	/**
	 * Warns about rules that refer to objects other than the owner or its groups, and about
	 * actions meant for processes. Allowed names are the owner plus every group name
	 * DomainVersionHelper reports for it, and names introduced by actions are not carried from one
	 * rule to the next. Returns null when there are no warnings. A COMMIT TRANSACTION action makes
	 * checkActions throw, which ends the whole check.
	 */
	public static HashSet checkRules(RuleCollection rc, String ownerName, IDatabaseClientInterface dbci, IDomainVersion domainVersion) throws Exception
	{
		HashSet warnings = new HashSet();
		HashSet allowedNames = new HashSet();

		//check only rules related to entity, specified by ownerName
		allowedNames.add(ownerName);
		Collection c = new DomainVersionHelper(domainVersion).getGroupNames(ownerName);
		if (c != null)
			allowedNames.addAll(c);
		
		
		Iterator iter = rc.getAllElements().iterator();
		while (iter.hasNext())
		{
			Rule rule = (Rule)iter.next();
			checkContextUsage(rule, allowedNames, warnings, false, dbci, domainVersion);
			checkActions(rule, warnings, domainVersion);		
		}
		
		return warnings.size() == 0 ? null : warnings;
	}

	

	/**
	 * Runs the context check with process parameters in scope: each parameter name and its group
	 * names are allowed. For an ordered collection the allowed set grows as rules are checked, so
	 * objects found or created by an earlier rule's actions are accepted in later rules. For an
	 * unordered one each rule starts from the parameter names alone. Returns null when there are
	 * no warnings.
	 */
	public static HashSet checkContextUsage(RuleCollection rc, Collection procParams, IDatabaseClientInterface dbci, IDomainVersion domainVersion)
	{
		HashSet warnings = new HashSet();
		HashSet allowedNames = new HashSet();
		
		if (procParams != null)
		{
			//each parameter name and the group names referencing it are allowed
			Iterator iter = procParams.iterator();
			while (iter.hasNext())
			{
				String param = (String)iter.next();
				allowedNames.add(param);
				Collection c = new DomainVersionHelper(domainVersion).getGroupNames(param);
				if (c != null)
					allowedNames.addAll(c);
			}
		}
		
		boolean addFoundOrCreatedToAllowedNames = rc.isOrdered();
		Iterator iter = rc.getAllElements().iterator();
		while (iter.hasNext())
		{
			Rule rule = (Rule)iter.next();
			checkContextUsage(rule, allowedNames, warnings, addFoundOrCreatedToAllowedNames, dbci, domainVersion);
		}
		
		return warnings.size() == 0 ? null : warnings;
	}
	
	//saves updated rules and removes deleted rules that are not bound to a scope key
	private void saveUnrelatedRules(ExtendedRules exRules) throws Exception
	{
		// Only rules marked INSERT that name a replaced rule with a resolvable model key are
		// swapped in the engine; other updated rules are skipped here.
		Iterator iter = exRules.m_rules.iterator();
		while (iter.hasNext())
		{
			Rule rule = (Rule)iter.next();
			ElementUpdateInfo updateInfo = rule.getUpdateInfo();
			if (updateInfo != null && updateInfo.getUpdateType() == ElementUpdateInfo.INSERT) //it should be other than CREATE
			{
				Rule replacedRule = (Rule)updateInfo.getReplaceElement();
				if (replacedRule != null)
				{
					ElementKey key = ConfigurationModelUtils.getModelKey(replacedRule);
					if (key != null)
						m_modelEngine.replaceElement(replacedRule, rule, key);
				}
			}
		}
		
		// removeElement is called only for deleted rules whose model key resolves.
		Iterator iter1 = exRules.m_deletedRules.iterator();
		while (iter1.hasNext())
		{
			Rule rule = (Rule)iter1.next();
			ElementKey key = ConfigurationModelUtils.getModelKey(rule);
			if (key != null) //could be new rule after renaming an entity
				m_modelEngine.removeElement(rule);
		}
	}
	
	

	/**
	 * The only integrity check is if a RuleCollection contains Modify Actions with Circular dependencies of modified attributes. 
	 * e.g. ModifyA action sets a value for attr1, dependent attrs for it are attr2, attr3
	 * ModifyB action sets values for attr2, dependent attrs for it are  attr3, attr1
	 * In such a case Modify A action can not fire even once because it will override values as soon as 
	 * ModifyB fires. In this case engine would hang up in infinite loop. 
	 * If rule members and referenced procedures in a RuleCollection are unordered, need to check them for 
	 * problematic loops.
	 */
	public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion domainVersion)
	{
		Vector results = new Vector();
		RuleCollection rc = (RuleCollection)m_element;
		// Cycle detection runs only for unordered collections; ordered ones still get each rule's
		// own analysis problems.
		boolean isOrdered = rc.isOrdered();

		Vector modifyActionDescrBlocks = new Vector(); //a block of Modify Actions is Collection but element in general case is a vector
		Iterator iter = rc.getAllElements().iterator();
		while (iter.hasNext())
		{
			Rule rule = (Rule)iter.next();
			// The per-rule pass reports analysis problems and, when the collection is unordered,
			// appends one block of Modify action descriptions per qualifying rule to
			// modifyActionDescrBlocks.
			Collection problems = checkIntegrity(rule, !isOrdered, modifyActionDescrBlocks, domainVersion);
			if (problems != null && problems.size() > 0)
				results.addAll(problems);
		}

		if (!isOrdered && modifyActionDescrBlocks.size() > 0) //check pairs of blocks for dependent attributes
		{
			// Each description is compared only with blocks after its own, so every pair of rules
			// is checked once. With blocks 0, 1 and 2, block 0 is compared with 1 and 2, and block
			// 1 with 2. Actions of the same rule are not compared with each other.
			for (int i = 0; i < modifyActionDescrBlocks.size(); ++i)
			{
				Vector actionBlock = (Vector)modifyActionDescrBlocks.get(i);
				Iterator it = actionBlock.iterator();
				while (it.hasNext())
				{
					ModifyActionDescription mad = (ModifyActionDescription)it.next();
					checkCyclicLoops(mad, i, modifyActionDescrBlocks, rc, results);
				}
			}
		}
		
		// Returns null rather than an empty collection when no problems are found.
		return results.size() > 0 ? results : null;
	}

	/**
	 * Adds each rule's locale strings into the caller's set, which gathers them across all rules
	 * of the collection.
	 */
	public void addLocaleStrings(HashSet strings)
	{
		RuleCollection rc = (RuleCollection)m_element;
		
		Iterator iter = rc.getAllElements().iterator();
		while (iter.hasNext())
		{
			Rule rule = (Rule)iter.next();
			RuleUtils.addLocaleStrings(rule, strings);
		}
	}
	
	
	/**
	 * Pastes copies of rules under pasteKey. It first works out the object name the target scope
	 * implies. That is the entity or notification name from the key, or, for a
	 * before-process-started event, the single parameter type of that process. If the pasted rules
	 * reference objects but not that name, the helper is asked which object to rename. Each rule
	 * is then copied with the rename applied, or deep-copied, and added to the engine.
	 */
	public static void pasteFromClipboard(IDomainVersion pasteVersion, BusinessRuleKey pasteKey, Collection rules, IModelChangeEngine modelEngine, IPasteHelper helper) throws Exception
	{
		// check for references to names in rules and compare with the new key name
		int eventType = pasteKey.getEventType();
		String name = null;
		if (EventType.isEntityType(eventType) || EventType.isNotificationType(eventType))
		{
			name = pasteKey.getFirstExtra(); //name is from event type entity
		}
		else if (eventType == EventType.EVENT_BEFORE_PROCESS_STARTED) //if procedure 
		{
			String procName = pasteKey.getFirstExtra();
			IProcessDefinition pdef = pasteVersion.getProcessDefinition(procName);
			if (pdef != null)
			{
				Collection params = pdef.getParameterTypes();
				// A process with zero or several parameters gives no name, so no rename is
				// offered.
				if (params != null && params.size() == 1)
				{
					name = (String)params.iterator().next();
				}
			}
		}
		
		String objToRename = null;
		if (name != null)
		{
			HashSet objNames = getObjectNames(rules);
			//name not found - ask the new one
			if (objNames.size() > 0 && !objNames.contains(name))
			{
				// A null answer cancels the paste, and an empty string pastes without renaming.
				objToRename = helper.getObjectToRename(objNames, name);
				if (objToRename == null)
					return; //cancel paste
				else if (objToRename.length() == 0)
					objToRename = null; //no rename at all
			}
		}
		
		//rename entities
		RenamedElements rems = null;
		ModelControllerUtils.NodeChangeHelper nodeHelper = null;
		if (objToRename != null)
		{
			rems = new RenamedElements();
			// The chosen object is renamed to the target name. For example, rules using Order
			// pasted onto an Invoice entity event have Order renamed to Invoice in the pasted
			// rules.
			rems.m_entities.add(new RenamedElements.RenamedElement(objToRename, name, null, null));
			nodeHelper = new ModelControllerUtils.NodeChangeHelper(pasteVersion, null, true);
		}
		
		Iterator iter = rules.iterator();
		while (iter.hasNext())
		{
			Rule r = (Rule)iter.next();
			Rule copy = null;
			if (rems != null) //rename entity while pasting
				copy = RuleUtils.checkRule(r, rems, nodeHelper);
			if (copy == null)
				copy = (Rule)r.deepCopy();
			modelEngine.addBusinessRule(copy, pasteKey, pasteVersion);
		}
	}
	
	/**
	 * Builds rete rules for one rule and collects integrity problems from the analysis. An
	 * IntegrityException leaves its problems in the list, while a ParseException adds an "invalid
	 * rule" problem and stops. When collectModifyActionDescr is set, each Modify action of an
	 * unconditional rule whose target is an attribute becomes a ModifyActionDescription. The
	 * rule's descriptions form one block appended to modifyActionDescrBlocks.
	 */
	private static Collection checkIntegrity(Rule rule, boolean collectModifyActionDescr, Vector modifyActionDescrBlocks, IDomainVersion domainVersion)
	{
		Vector problems = new Vector();

		Collection reteRules = null;
		try
		{
			reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, problems);
		}
		catch (IntegrityException e)
		{
			//do nothing - problems collection contains results
		}
		catch (ParseException pe)
		{
			problems.add(new IntegrityProblem(rule, null, "Rule " + rule.getRuleString() + " is invalid"));
			return problems;
		}
		
		// An IntegrityException thrown before assignment leaves reteRules null, so only the
		// collected problems are returned.
		if (reteRules == null)
			return problems;
		
		//for now only one rete rule is created
		ReteRule rr = (ReteRule)reteRules.iterator().next();
		
		Collection actionStmts = rr.getActionStatements();
		Vector modifyActionBlock = new Vector();
		Iterator aIter = actionStmts.iterator();
		while (aIter.hasNext())
		{
			IActionStatement stmt = (IActionStatement)aIter.next();
			if (stmt instanceof ModifyActionStatement && collectModifyActionDescr)
			{
				//dependencies for Modify move are not computed for conditional rules - ignore them
				Collection conditions = rr.getConditionNodes();
				if (conditions != null && conditions.size() != 0)
					continue;

				ModifyActionDescription mad = new ModifyActionDescription();
				mad.m_action = stmt;
				mad.m_ruleName = rule.getName();
				
				ModifyActionStatement mas = (ModifyActionStatement)stmt;
				AttributeFactPattern afp = mas.getAttributeToModifyFactPattern();
				if (afp != null)
				{
					mad.m_modifyAttrPath = afp.getAttributePath();
					// Dependencies are kept as plain attribute paths so checkCyclicLoops can
					// compare them with m_modifyAttrPath by string equality; non-attribute
					// patterns are dropped.
					mad.m_dependentAttrPaths = new HashSet();
			
					HashSet dependentPatterns = mas.getDependentFactPatterns(null);
					if (dependentPatterns != null)
					{
						Iterator it = dependentPatterns.iterator();
						while (it.hasNext())
						{
							IFactPattern p = (IFactPattern)it.next();
							if (p instanceof AttributeFactPattern)
								mad.m_dependentAttrPaths.add(((AttributeFactPattern)p).getAttributePath());
						}
					}
					modifyActionBlock.add(mad);
				}
			}
		}
		
		// A rule with no qualifying Modify action adds no empty block, so block indices count only
		// rules that can take part in a cycle.
		if (collectModifyActionDescr && modifyActionBlock.size() > 0)
			modifyActionDescrBlocks.add(modifyActionBlock);

		return problems;
	}
	
	/**
	 * Reports a problem when an action and an action in a later block each modify an attribute the
	 * other depends on. Say A modifies attr1 and depends on {attr2, attr3}, and B modifies attr2
	 * and depends on {attr3, attr1}. Then attr2 is in A's set and attr1 is in B's, so a cycle is
	 * reported. A one-way dependency is not reported.
	 */
	private static void checkCyclicLoops(ModifyActionDescription descrBeingChecked, int actionBlockBeingCheckedIdx, Vector modifyActionDescrBlocks, RuleCollection rc, Vector problems)
	{
		for (int i = actionBlockBeingCheckedIdx + 1; i < modifyActionDescrBlocks.size(); ++i)
		{
			Vector actionBlock = (Vector)modifyActionDescrBlocks.get(i);
			Iterator it = actionBlock.iterator();
			while (it.hasNext())
			{
				ModifyActionDescription mad = (ModifyActionDescription)it.next();
				if (descrBeingChecked.m_dependentAttrPaths.contains(mad.m_modifyAttrPath) &&
						mad.m_dependentAttrPaths.contains(descrBeingChecked.m_modifyAttrPath))
					problems.add(new IntegrityProblem(rc, null, "Action " + descrBeingChecked.m_action.toFullForm() + " in rule " + descrBeingChecked.m_ruleName + " and action " + 
									mad.m_action.toFullForm() + " in rule " + mad.m_ruleName + 
									" have cyclic dependencies of attributes they modify, which will cause an infinite loop when rules are executed"));
			}
		}
	}

	
	public static void checkContextUsage(Rule rule, HashSet allowedNames, HashSet warnings, boolean addFoundOrCreatedToAllowedNames, IDatabaseClientInterface dbci, IDomainVersion domainVersion)
	{
		if (rule.isAutoGenerated())
			return; //do not check such stuff
		
		Collection reteRules = rule.getReteRules(); //may be set in cache
		if (reteRules == null)
		{
			// Analysis errors are swallowed, so a rule that cannot be analysed is skipped by this
			// check without a warning.
			try
			{
				reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
				rule.setReteRules(reteRules);
			}
			catch (Exception e)
			{
				
			}
			
			if (reteRules == null)
				return;
		}
		
		// One holder per rule, so the list-change predicates are gathered at most once for this
		// rule and reused for every node checked.
		SuspiciousNames suspNames = new SuspiciousNames();
		int i = 0;
		Iterator iter = reteRules.iterator();
		while (iter.hasNext())
		{
			ReteRule rr = (ReteRule)iter.next();
			Collection conditions = rr.getConditionNodes();
			if (conditions != null)
			{
				Iterator cIter = conditions.iterator();
				while (cIter.hasNext())
				{
					ReteConditionNode rcn = (ReteConditionNode)cIter.next();
					IPredicateNode pNode = rcn.getPredicate();
					if (pNode != null)
						checkContextUsage(pNode, reteRules, suspNames, allowedNames, warnings, rule, dbci, domainVersion);
				}
			}
			
			//action nodes may have aliases substituted with real names - it also should be checked
			if (i == 0)
			{
				Collection actions = rr.getActionStatements();
				if (actions != null)
					checkContextUsageInActions(actions, reteRules, suspNames, allowedNames, warnings, rule, addFoundOrCreatedToAllowedNames, dbci, domainVersion);
			}
			
			++i;
		}
	}
	
	/**
	 * Checks attribute identifiers in action statements. Service actions may introduce names that
	 * become allowed. For SEND, CREATE, ENTER NEW, FIND, EXEC_SQL, CLEAN, DISPLAY and PICK these
	 * are the notification, entity and group names, plus the object of the first named query. For
	 * MOBILE SUBSCRIBE it is MobilePhone, and for other services it is the reply names of the
	 * service definition.
	 */
	private static void checkContextUsageInActions(Collection actions, Collection reteRules, 
				SuspiciousNames suspNames, HashSet allowedNames, HashSet warnings, Rule rule, 
				boolean addFoundOrCreatedToAllowedNames, IDatabaseClientInterface dbci, IDomainVersion domainVersion)
	{
		DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
		// an starts as the caller's set and is either extended in place or replaced by a copy,
		// depending on addFoundOrCreatedToAllowedNames.
		HashSet an = allowedNames;
		Iterator aIter = actions.iterator();
		while (aIter.hasNext())
		{
			IActionStatement stmt = (IActionStatement)aIter.next();
			String serviceName = null;
			if (stmt instanceof ServiceActionStatement)
			{
				serviceName = ((ServiceActionStatement)stmt).getServiceName();
				//names introduced by the action (e.g. the entity parameter of FIND)
				Vector names = new Vector();
				if (serviceName.equalsIgnoreCase("SEND") ||
					serviceName.equalsIgnoreCase("CREATE") ||
					serviceName.equalsIgnoreCase("ENTER NEW") ||
					serviceName.equalsIgnoreCase("FIND") ||
					serviceName.equalsIgnoreCase("EXEC_SQL") ||
					serviceName.equalsIgnoreCase("CLEAN") ||
					serviceName.equalsIgnoreCase("DISPLAY") ||
					serviceName.equalsIgnoreCase("PICK"))
				{
					ASTEngineServiceActionStatement actionNode = (ASTEngineServiceActionStatement)stmt.getActionNode();
					Collection c = actionNode.getNotificationNames();
					if (c != null)
						names.addAll(c);
					c = actionNode.getEntityOrGroupNames();
					if (c != null)
						names.addAll(c);
					c = actionNode.getEntityNames();
					if (c != null)
						names.addAll(c);
					c = actionNode.getEntityOrNotificationNames();
					if (c != null)
						names.addAll(c);
					c = actionNode.getQueryNames();
					// Only the first query name is looked up, and the object that query runs on
					// becomes allowed.
					if (c != null && c.size() > 0)
					{
						Query q = domainVersion.getQuery((String)c.iterator().next());
						if (q != null)
							names.add(q.getQueryOnName());
					}
				}
				else if (serviceName.equalsIgnoreCase("MOBILE SUBSCRIBE"))
				{
					names.add("MobilePhone");
				}
				else
				{
					ASTServiceActionStatement node = (ASTServiceActionStatement)stmt.getActionNode();
					ObjectFactParamKey spKey = node.getServiceProviderParamKey();
					if (spKey != null)
					{
						IEntityServiceDefinition sdef = dvh.getEntityServiceDefinition(spKey, serviceName);
						if (sdef != null)
						{
							String reply = sdef.getServiceReplyName();
							if (reply != null)
								names.add(reply);
							String replyEnt = sdef.getEntityReplyName();
							if (replyEnt != null)
								names.add(replyEnt);
						}
					}
				}

				// Extended in place, the names stay allowed for later rules in the same check.
				// With a copy they last only for the remaining actions of this rule, because an
				// keeps pointing at the copy on later iterations.
				if (addFoundOrCreatedToAllowedNames)
				{
					an.addAll(names);
				}
				else
				{
					an = new HashSet(an);
					an.addAll(names);
				}

				Collection attrIds = stmt.getAttributeIdentifiers();
				if (attrIds != null)
				{
					Iterator iter = attrIds.iterator();
					while (iter.hasNext())
					{
						ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
						checkContextUsage(attrId, reteRules, suspNames, an, warnings, rule, dbci, domainVersion);
					}
				}
			}
			else
			{
				// Statements that are not service actions are handled as Modify actions: the
				// modified attribute and, when present, the value expression are checked with the
				// current allowed names.
				ASTModifyActionStatement actionNode = (ASTModifyActionStatement)stmt.getActionNode();
				checkContextUsage(actionNode.getAttributeIdentifier(), reteRules, suspNames, an, warnings, rule, dbci, domainVersion);
				IArithmeticNode expr = actionNode.getExpression();
				if (expr != null)
					checkContextUsage(expr, reteRules, suspNames, an, warnings, rule, dbci, domainVersion);
			}
		}
	}
	
	
	//allowedNames contains a list of names in context
	//warnings - output where to put error strings
	public static void checkContextUsage(INode aNode, Collection reteRules, 
						SuspiciousNames suspNames, HashSet allowedNames, 
						HashSet warnings, Rule rule, IDatabaseClientInterface dbci, IDomainVersion domainVersion)
	{
		// An identifier passes if its object is always in context, its path starts with LoggedIn,
		// it is a singleton entity or an allowed name, or it is the object of an enclosing
		// aggregate or list function. Otherwise the list-change predicates decide between prefix
		// warnings and a "possibly wrong object" warning.
		Collection attrIds = aNode.getAttributeIdentifiers();
		if (attrIds == null)
			return;

		Iterator iter = attrIds.iterator();
		while (iter.hasNext())
		{
			ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
			String attrPath = attrId.getAttributePath();
			String objectName = Utils.getObjectName(attrPath);
			if (CommonConstants.alwaysInContext(objectName))
				continue;
			//filter LoggedIn attributes
			if (attrId.getAttributePathWithPrefix().startsWith("LoggedIn"))
				continue;
			
			//a singleton entity may be referenced without group name
			IEntityDefinition def = domainVersion.getEntityDefinition(objectName);
			if (def != null && def.isSingleton())
				continue;
			
			if (allowedNames.contains(objectName))
				continue;

			//if this identifier is inside aggregate, allow it, if group name of the identifier is equal to 
			//aggregate object name, like count(BinLocation.Location).Location 
			String aggrPath = isAggregate((Node)aNode);
			// The node being checked may itself be the aggregate. Only if it is not are the
			// identifier's ancestors walked upward until an aggregate or list function is found or
			// the root is reached.
			if (aggrPath == null)
			{
				Node parent = attrId.getParent();
				while (parent != null)
				{
					aggrPath = isAggregate(parent);
					if (aggrPath != null)
						break;
					parent = ((SimpleNode)parent).getParent();
				}
			}
			if (aggrPath != null)
			{
				String aggrName = Utils.getObjectName(aggrPath);
				if (aggrName.equals(objectName))
					continue;
			}
			
			//get usedInList - see that the object is in a list
			if (suspNames.m_usedInList == null) 
				suspNames.m_usedInList = getUsedInList(reteRules);
			
			// A non-null result means the object appears in a condition testing additions,
			// removals or changes of a list with exactly that name, so it should be referenced
			// through a Changed, Added or Removed prefix.
			Collection listExprs = containsInListExpressions(suspNames.m_usedInList, objectName);
			if (listExprs != null)
			{
				//if this node is itself a List expression on the same list - it's ok
				if (aNode instanceof ASTHasChangedExpr)
				{
					String listPath = ((ASTHasChangedExpr)aNode).getAddedOrRemovedOrChangedAttributePath();
					if (listPath != null && listPath.equals(objectName))
					{
						continue;
					}
				}
				
				// Warnings stop being added once the set holds more than 20 entries, and as a set
				// it also drops repeated identical messages.
				if (!attrId.pathHasPrefix() && warnings.size() <= 20)
					warnings.add("Object identifier " + objectName + " is used without list prefix in path " + attrPath + " in rule " + rule.getName());

				String pathWithPrefix = attrId.getAttributePathWithPrefix();
				//try to find if there is a proper prefix for this object
				boolean valid = false;
				Iterator lIter = listExprs.iterator();
				while (lIter.hasNext())
				{
					ASTHasChangedExpr listExpr = (ASTHasChangedExpr)lIter.next();
					int type = listExpr.getType();
					// The prefix must match at least one predicate: element changed needs Changed,
					// increased needs Added, and reduced needs Removed. For example, an Added path
					// for an object tested only by a reduced-list predicate gets a warning.
					if (type == ASTHasChangedExpr.LIST_ELEMENT_CHANGED && pathWithPrefix.startsWith("Changed") ||
						type == ASTHasChangedExpr.LIST_INCREASED && pathWithPrefix.startsWith("Added") ||
						type == ASTHasChangedExpr.LIST_REDUCED && pathWithPrefix.startsWith("Removed"))
					{
						valid = true;
						break;
					}
				}
				
				if (!valid && warnings.size() <= 20)
					warnings.add("Possibly incorrect prefix is used in path " + pathWithPrefix + " in rule " + rule.getName());
				
				// An object tied to a list predicate never also gets the generic "wrong object
				// identifier" warning.
				continue;
			}

			if (warnings.size() <= 20)
				warnings.add("Possibly wrong object identifier " + objectName + " is used in path " + attrPath + " in rule " + rule.getName());
		}
	}
	
	public static void checkActions(Rule rule, HashSet warnings, IDomainVersion domainVersion) throws Exception
	{
		if (rule.isAutoGenerated())
			return; //do not check such stuff
		
		Collection reteRules = rule.getReteRules(); //may be set in cache
		if (reteRules == null)
		{
			try
			{
				reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
				rule.setReteRules(reteRules);
			}
			catch (Exception e)
			{
				
			}
			
			if (reteRules == null)
				return;
		}
		
		Iterator iter = reteRules.iterator();
		while (iter.hasNext())
		{
			ReteRule rr = (ReteRule)iter.next();
			Collection actions = rr.getActionStatements();
			if (actions != null)
			{
				Iterator it = actions.iterator();
				while (it.hasNext())
				{
					IActionStatement stmt = (IActionStatement)it.next();
					if (stmt instanceof ServiceActionStatement)
					{
						ServiceActionStatement sas = (ServiceActionStatement)stmt;
						if (sas.getServiceType(domainVersion) == ServiceActionStatement.UI_ENGINE)
						{
							String serviceName = sas.getServiceName();
							String msg = "Possibly wrong action " + serviceName + " is used in rule " + rule.getName() + "\n" +
										serviceName + " action should normally be used in processes.";
							if (serviceName.equals("DISPLAY MESSAGE"))
								msg += "\nIf you want to validate the attribute values of the object use REPORT ERROR action \n" +
										"that will display the specified message to the operator";
							
							warnings.add(msg);
						}
						else
						{
							String serviceName = sas.getServiceName();
							// This name match ignores case, while DISPLAY MESSAGE above is matched
							// exactly.
							if (serviceName.equalsIgnoreCase("COMMIT TRANSACTION"))
								throw new Exception(serviceName + " action is only allowed in processes");
						}
					}
				}
			}
		}
	}

	
	
	/**
	 * Collects the list-change predicates, meaning ASTHasChangedExpr nodes with a list path, from
	 * the conditions of every rete rule. The result may be empty but is never null, so the caller
	 * caches even an empty result.
	 */
	private static Vector getUsedInList(Collection reteRules)
	{
		Vector result = new Vector();
		
		Iterator iter = reteRules.iterator();
		while (iter.hasNext())
		{
			ReteRule rr = (ReteRule)iter.next();
			Collection conditions = rr.getConditionNodes();
			if (conditions != null)
			{
				Iterator cIter = conditions.iterator();
				while (cIter.hasNext())
				{
					ReteConditionNode rcn = (ReteConditionNode)cIter.next();
					IPredicateNode pNode = rcn.getPredicate();
					if (pNode instanceof ASTHasChangedExpr)
					{
						String path = ((ASTHasChangedExpr)pNode).getAddedOrRemovedOrChangedAttributePath();
						if (path != null)
							result.add(pNode);
					}
				}
			}
		}
		
		return result;
	}

	
	/**
	 * Returns the attribute path an aggregate or list function works on, or null for any other
	 * node. Aggregates are recognised only among predicate nodes, and list functions only among
	 * non-predicate nodes.
	 */
	private static String isAggregate(Node aNode)
	{
		if (aNode instanceof IPredicateNode)
		{
			if (aNode instanceof AbstractAggregate)
				return ((AbstractAggregate)aNode).getAttributeIdentifier().getAttributePath();
		}
		else if (aNode instanceof ASTListFunction)
		{
			return ((ASTListFunction)aNode).getAttributeIdentifier().getAttributePath();
		}
		
		return null;
	}
	
	/**
	 * Returns the predicates whose list path equals objectName exactly, or null when there are
	 * none.
	 */
	private static Collection containsInListExpressions(Vector usedInList, String objectName)
	{
		Vector results = new Vector();
		
		Iterator iter = usedInList.iterator();
		while (iter.hasNext())
		{
			ASTHasChangedExpr expr = (ASTHasChangedExpr)iter.next();
            String path = expr.getAddedOrRemovedOrChangedAttributePath();
            if (path != null && path.equals(objectName))
            	results.add(expr);
		}
		
		return results.size() > 0 ? results : null;
	}
	
	/**
	 * Gathers the object part of every attribute path used in the rules. A rule whose identifiers
	 * cannot be read is skipped silently, so the set may be empty.
	 */
	private static HashSet getObjectNames(Collection rules)
	{
		HashSet results = new HashSet();
		
		Iterator iter = rules.iterator();
		while (iter.hasNext())
		{
			Rule rule = (Rule)iter.next();
			try
			{
				Collection attrIds = RuleUtils.getAttributeIdentifiers(rule);
				if (attrIds != null)
				{
					Iterator it = attrIds.iterator();
					while (it.hasNext())
					{
						ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)it.next();
						results.add(Utils.getObjectName(attrId.getAttributePath()));
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		return results;
	}
	
	/**
	 * One Modify action of one unconditional rule, as compared by checkCyclicLoops.
	 */
	private static class ModifyActionDescription
	{
		String m_ruleName;
		public IActionStatement m_action;
		/**
		 * Attribute path the action writes.
		 */
		public String m_modifyAttrPath;
		/**
		 * Attribute paths the action depends on, taken from its AttributeFactPattern dependencies
		 * only.
		 */
		public HashSet m_dependentAttrPaths;
		
	}
	
	/**
	 * Per-rule cache for checkContextUsage. m_usedInList stays null until the first identifier
	 * that needs it, then holds the rule's list-change predicates.
	 */
	private static class SuspiciousNames
	{
		public Vector m_usedInList;
	}
    
    /**
     * Pairs a rule with its renamed replacement during elementsRenamed, where the old rule is
     * matched by identity.
     */
    public static class ChangedRule
    {
        public Rule m_oldRule;
        public Rule m_newRule;
        
        public ChangedRule(Rule oldRule, Rule newRule)
        {
            m_oldRule = oldRule;
            m_newRule = newRule;
        }
    }
}

package com.quarevan.shared.ruleengine;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Rule engine over Rete networks. It works on deep copies of the rules, keeps scheduled actions in
 * an agenda, and reevaluates rules after each action block, using the changes recorded between
 * startedChangingFacts and finishedChangingFacts.
 */
public class ReteRuleEngine implements IRuleEngine {
    
    public ReteRuleEngine(long maxNmbOfRepeats, long maxNmbOfRepeatsWithoutChange) {
        m_maxNmbOfRepeats = maxNmbOfRepeats;
        m_maxNmbOfRepeatsWithoutChange = maxNmbOfRepeatsWithoutChange;
    }
    
    /**
     * Rebuilds the agenda from the enabled rules. With both initialRules and initialFactPatterns
     * null, facts are fetched for every pattern. Otherwise, only rules listed in initialRules or
     * depending on initialFactPatterns get facts, and the other patterns get undefined placeholder
     * facts. allRules must not be null.
     */
    public void resetRules(Collection allRules, Collection initialRules, Collection initialFactPatterns, IFactsProvider provider, ILogger logger, INodeHelper helper, IDomainVersion domainVersion) throws Exception {
        // A fresh agenda and actions monitor per reset, so repeat counts start from zero with the
        // limits given to the constructor.
        m_agenda = new Agenda();
        m_actionsMonitor = new ActionsMonitor(m_maxNmbOfRepeats, m_maxNmbOfRepeatsWithoutChange);
        m_factsProvider = provider;
        m_logger = logger;
        m_helper = helper;
        HashSet factPatternsForRules = new HashSet();
        HashSet factPatternsToGet = null; // facts that should be gotten before evaluating rules
        HashSet factPatternsNotToGet = null; // facts for which default empty values should be set before evaluating
        // rules (and new facts will be asserted later only if changed)
        if (initialRules == null && initialFactPatterns == null)
            factPatternsToGet = factPatternsForRules;
        else {
            factPatternsToGet = new HashSet();
            factPatternsNotToGet = new HashSet();
        }
        
        m_rules = new Vector(allRules.size());
        Vector rulesToConsider = new Vector(allRules.size());

        Iterator iter = allRules.iterator();
        while (iter.hasNext()) {
            Rule theRule = (Rule)iter.next();
            if (theRule.isDisabled())
                continue;
            Collection reteRules = theRule.getReteRules();
            if (reteRules == null || reteRules.size() == 0) {
                try {
                    // Rete rules are built on first use and stored on the original rule, so later
                    // resets reuse them. A build failure is reported as an InvalidRuleException
                    // for this rule.
                    reteRules = SemanticRuleAnalysis.buildReteRules(theRule, domainVersion, null);
                }
                catch (Exception pe) {
                    throw new InvalidRuleException(theRule, pe.getMessage());
                }
                theRule.setReteRules(reteRules);
            }
            // this rule engine works on its own copy of the rule and of its Rete network,
            // so that the state of the original rule's nodes is not changed
            Rule copyRule = (Rule)theRule.deepCopy();
            // Copying uses m_helper, which is assigned above before this loop.
            Collection copyReteRules = copyReteNetwork(reteRules);
            copyRule.setReteRules(copyReteRules);
            m_rules.add(copyRule);
            int skipCount = 0;
            // we should not present the facts here, but should add the fact patterns to the collection of
            // patterns for which the facts are needed. Will not present the facts, when asserting the rule,
            // because the same rule could be reasserted later (if its action depends on changed data).
            Iterator ruleIter = copyReteRules.iterator();
            while (ruleIter.hasNext()) {
                ReteRule rule = (ReteRule)ruleIter.next();
                // Each copied Rete rule is bound to this reset's agenda.
                rule.setAgenda(m_agenda);
                HashSet reqPatterns = rule.getRequiredFactPatterns(m_helper);
                if (reqPatterns != null) {
                    factPatternsForRules.addAll(reqPatterns);
                    if (initialRules == null && initialFactPatterns == null) {
                        // With a full reset, every rule with patterns counts as presented, because
                        // all its facts are fetched below.
                        rule.setFactsPresented(true);
                        continue;
                    }
                    // check if the rule changed / created any of the objects that
                    // influence the rule conditions
                    if (shouldGetFacts(theRule, reqPatterns, initialRules, initialFactPatterns)) {
                        factPatternsToGet.addAll(reqPatterns);
                        rule.setFactsPresented(true);
                    } else {
                        skipCount++;
                        factPatternsNotToGet.addAll(reqPatterns);
                        // Such a rule gets its facts later, in modifyConditionFacts, once a change
                        // touches its patterns.
                        rule.setFactsPresented(false);
                    }
                }
            }
            // A rule is presented facts only if at least one of its Rete rules was not skipped. A
            // Rete rule with no required patterns is never counted as skipped.
            if (skipCount != copyReteRules.size())
                rulesToConsider.add(copyRule);
        }
        
        // In a full reset this is the same set as factPatternsForRules. A null result aborts the
        // reset.
        FactsTuple factsToPresent = provider.getFacts(factPatternsToGet);
        if (factsToPresent == null)
            throw new Exception("Rule engine:could not obtain facts for rule conditions");

        // In order to set the fact values of all fact patterns, need to check if there
        // are any patterns, for which the data was not gotten. For such patterns
        // dummy (empty) facts will be created. The fact values of those patterns
        // will be set only if changed by the rules
        FactsTuple allFacts = factsToPresent;
        if (factPatternsNotToGet != null && factPatternsNotToGet.size() > 0) {
            FactsTuple unknownFacts = new FactsTuple();
            Iterator iter1 = factPatternsNotToGet.iterator();
            while (iter1.hasNext()) {
                IFactPattern pattern = (IFactPattern)iter1.next();
                unknownFacts.addFact(new Fact(pattern, new ObjectFactParamValue(), new UndefinedValue(null)));
            }
            // Placeholders go in first and the fetched facts are merged into them. Working memory
            // therefore knows every pattern, which lets getRelatedFacts find the rules that were
            // not asserted.
            allFacts = unknownFacts;
            allFacts.merge(factsToPresent);
        }
        // tell the agenda which facts are presented.
        m_agenda.attachWorkingMemory(new WorkingMemory(allFacts));

        // Present the facts to the rules. Even if there is no change in the data
        // (facts were not gotten for the rules sicne they were not affected initially),
        // the rules should be asserted to be able to absorb the asserted 
        // facts (before starting the facts change process)
        presentFacts(factsToPresent, rulesToConsider, logger, helper);

        // at this point, if there were no facts initially gotten for some rules,
        // those rules will remain without eny conditions (basically considered
        // unconditional !!!) Such rules can appear as facts appear or change.
        // If we are resetting the agenda and taking into consideration
        // some last changes, we should remove those unconditional rules from the agenda,
        // which are considered unconditional only temporarily, because they were not
        // presented data at this point (all rules were not asserted at the beginning)
        if (initialRules != null || initialFactPatterns != null)
            m_agenda.purgeUnconditionalActions(initialRules, initialFactPatterns, m_helper);
        // agenda is initialized now !!!
    }


    /**
     * Returns true if a fact matching this one was recorded since startedChangingFacts, and false
     * before that call. An attribute pattern with an attribute name is matched by attribute name
     * and last id alone. Any other pattern must equal a recorded one after context and related
     * pattern are aligned, and the parameter values must be equal or both null.
     */
    public boolean wasFactChanged(Fact fact) {
        if (m_changedFacts == null)
            return false;
        IFactPattern factPattern = fact.getPattern();
        ObjectFactParamValue factParamValue = fact.getParamValue();
        int contextInfo = factPattern.getParameterKey().getContextInfo();
        IFactPattern related = null;
        if (factPattern instanceof AttributeFactPattern) {
             AttributeFactPattern afp = (AttributeFactPattern)factPattern;
             if (afp.getAttributeName() != null) // this is attribute rule
                 return wasAttributeFactChanged(afp, factParamValue);
             related = ((AttributeFactPattern)factPattern).getRelatedPattern();
        }

        Iterator iter = m_changedFacts.iterator();
        while (iter.hasNext()) {
            Fact f = (Fact)iter.next();
            IFactPattern pattern = f.getPattern();
            ObjectFactParamKey pKey = pattern.getParameterKey();
            int oldContext = pKey.getContextInfo();
            // This will make sure that pattern equals method compares the
            // actual id. This is needed because the fact could have been changed before
            // the actions (that caused this method call) were executed. Usually the context
            // is equal, but in the case of after rules the context could have a value of:
            // list -2 or list -3 for the fact, changed by the actions, while the last context is: last -2 !!!.
            pKey.setContextInfo(contextInfo);
            IFactPattern oldRelated = null;
            AttributeFactPattern afp = null;
            if (pattern instanceof AttributeFactPattern) {
                afp = (AttributeFactPattern)pattern;
                oldRelated = afp.getRelatedPattern();
                afp.setRelatedPattern(related);
            }
            boolean equals = pattern.equals(factPattern);
            pKey.setContextInfo(oldContext);
            if (afp != null)
                afp.setRelatedPattern(oldRelated);
            if (!equals)
                continue;
            ObjectFactParamValue pValue = f.getParamValue();
            if ((pValue == null && factParamValue == null) || (pValue != null && pValue.equals(factParamValue)))
                return true;
        }
        return false;
    }

    /**
     * Precondition: pValue is not null. There is no match when it has no last id. Any recorded
     * attribute change with the same attribute name counts, unless its value names a different
     * last id. For example, queried last id 5 against a change with last id 5 or a null value
     * gives true, while last id 7 keeps searching.
     */
    private boolean wasAttributeFactChanged(AttributeFactPattern factPattern, ObjectFactParamValue pValue) {
        String attrName = factPattern.getAttributeName();
        Long id = pValue.getLastId();
        if (id == null)
            return false;
        Iterator iter = m_changedFacts.iterator();
        while (iter.hasNext()) {
            Fact f = (Fact)iter.next();
            IFactPattern pattern = f.getPattern();
            if (!(pattern instanceof AttributeFactPattern))
                continue;
            AttributeFactPattern afp = (AttributeFactPattern)pattern;
            if (!attrName.equals(afp.getAttributeName()))
                continue;
            // fact pattern was found. This is the same as asking:
            // "Was any attribute of the object changed?".

            // Need to check if value of the changed attribute is an entity
            // and if it is, need to check if the last id was changed. For example $self.rel._Entity1.name
            // was changed to $self.rel._Entity2.name

            ObjectFactParamValue changedValue = f.getParamValue();
            if (changedValue == null || id.equals(changedValue.getLastId()))
                return true;
        }

        return false;
    }
    
    /**
     * Returns the actions of the next agenda block, or null when there is none. Needs resetRules
     * to have run, since unlike isAgendaEmpty it does not check for a null agenda.
     */
    public Vector fireRule() {
        if (m_agenda.isEmpty())
            return null;
        Agenda.ActionBlock block = m_agenda.fireNextItem();
        return (block == null) ? null : block.m_actions;
    }
    
    public boolean isAgendaEmpty() {
        return (m_agenda == null) ? true : m_agenda.isEmpty();
    }

    /**
     * Until this is called, change events are ignored and wasFactChanged returns false.
     * finishedChangingFacts does not clear these sets, so they last until the next call.
     */
    public void startedChangingFacts() {
        m_deletedObjects = new HashSet();
        m_createdObjects = new HashSet();
        m_changedFacts = new HashSet();
    }

    public void factChanged(IFactPattern pattern, ObjectFactParamValue pValue, Object newFactValue) {
        if (m_changedFacts != null)
            m_changedFacts.add(new Fact(pattern, pValue, newFactValue));
    }

    public void objectDeleted(EntityIdAndName idAndName) {
        if (m_deletedObjects != null)
            m_deletedObjects.add(idAndName);
    }


    public void objectCreated(EntityIdAndName idAndName) {
        if (m_createdObjects != null)
            m_createdObjects.add(idAndName);
    }

    
    /**
     * Every action in the block is reset. Retraction and refetching happen only if at least one
     * action reported a change. Relies on startedChangingFacts having been called, since
     * shouldReassertFacts reads m_changedFacts.
     */
    public void finishedChangingFacts(Vector actionBlock) throws Exception {
        boolean wasChange = false;
        if (actionBlock != null) {
            if (m_actionsMonitor != null)
                m_actionsMonitor.actionExecuted(actionBlock);
            Iterator iter = actionBlock.iterator();
            while (iter.hasNext()) {
                IAction action = (IAction)iter.next();
                // The loop does not stop at the first change, because every action still has to be
                // reset.
                if (!wasChange && !action.noChange())
                    wasChange = true;
                action.reset(); // at this point, all actions must be reset
            }
        }
        if (wasChange) {
            FactsTuple retractedFacts = new FactsTuple();
            FactsTuple newFacts = new FactsTuple();
            if (m_changedFacts != null && m_changedFacts.size() > 0) {
                Iterator iter = m_changedFacts.iterator();
                while (iter.hasNext()) {
                    Fact fact = (Fact)iter.next();
                    IFactPattern ifp = fact.getPattern();
                    handleChanges(ifp.getParameterKey(), fact.getParamValue(), ifp, fact.getValue(), retractedFacts, newFacts);
                }
            }
            if (m_deletedObjects != null) {
                Iterator iter = m_deletedObjects.iterator();
                while (iter.hasNext()) {
                    EntityIdAndName idAndName = (EntityIdAndName)iter.next();
                    // Deleted and created objects use a key with the entity name in both parts and
                    // context 1, plus the entity id as value. There is no pattern or new value, so
                    // related facts are found by object identity.
                    handleChanges(new ObjectFactParamKey(idAndName.m_name, idAndName.m_name, WSContextInfo.CONTEXT_NONE),
                                                         new ObjectFactParamValue(idAndName.m_id), null, null, retractedFacts, newFacts);
                }
            }
            if (m_createdObjects != null) {
                Iterator iter = m_createdObjects.iterator();
                while (iter.hasNext()) {
                    EntityIdAndName idAndName = (EntityIdAndName)iter.next();
                    handleChanges(new ObjectFactParamKey(idAndName.m_name, idAndName.m_name, WSContextInfo.CONTEXT_NONE),
                                                         new ObjectFactParamValue(idAndName.m_id), null, null, retractedFacts, newFacts);
                }
            }
            checkRulesAfterChanges(actionBlock, retractedFacts, newFacts);
        }
    }
    
    
    /**
     * A rule gets facts if its rule string is listed in initialRules, or if its condition patterns
     * depend on initialFactPatterns.
     */
    private boolean shouldGetFacts(Rule theRule, HashSet condPatterns, Collection initialRules, Collection initialFactPatterns) {
        // check if the rule should be asserted (if its facts should be gotten)
        // check if there are changed to the patterns or if the rule had pending actions
        boolean shouldGetFacts = false;
        if (initialRules != null)
            shouldGetFacts = Agenda.hasRule(initialRules, theRule.getRuleString());
        if (!shouldGetFacts && initialFactPatterns != null)
           shouldGetFacts = Agenda.dependsOnChanges(initialFactPatterns, condPatterns);
        return shouldGetFacts;
    }

    /**
     * A rule's Rete rules are asserted in order, stopping at the first one that adds an action to
     * the agenda. A RuleEvaluationException becomes an InvalidRuleException naming the rule.
     * Logger contexts are popped in finally blocks, so pushes and pops stay balanced.
     */
    private void presentFacts(FactsTuple factsForConds, Vector rules, ILogger logger, INodeHelper helper) throws Exception {
        if (logger != null) {
            logger.logMessage(29, "Started evaluation of rules");
            logger.pushContext();
        }
        try {
            Iterator iter = rules.iterator();
            while (iter.hasNext()) {
                Rule theRule = (Rule)iter.next();
                Collection reteRules = theRule.getReteRules();
                if (logger != null) {
                     logger.logMessage(22, "Evaluating rule '" + theRule.getName() + "' " + theRule.getRuleStringWitoutComments().replace('\n', ' '));
                     logger.pushContext();
                }
                try {
                    // A new listener per rule, because its flag never resets and the break must
                    // apply to this rule only.
                    ReteEventListenerImpl listener = new ReteEventListenerImpl();
                    Iterator ruleIter = reteRules.iterator();
                    while (ruleIter.hasNext()) {
                        ReteRule rule = (ReteRule)ruleIter.next();
                        rule.assertFacts(factsForConds, logger, helper, listener);
                        if (listener.wasAddedToAgenda())
                            break;
                    }
                }
                catch (RuleEvaluationException ree) {
                    throw new InvalidRuleException(theRule, ree.getMessage());
                }
                finally {
                    if (logger != null) {
                        logger.popContext();
                        logger.logMessage(16, "Finished rule evaluation");
                    }
                }
            }
        }
        finally {
            if (logger != null) {
                logger.popContext();
                logger.logMessage(16, "Finished evaluation of rules");
            }
        }

    }

    private void checkRulesAfterChanges(Vector lastActionBlock, FactsTuple retractedFacts, FactsTuple newFacts) throws RuleEvaluationException {
        // Only reached from finishedChangingFacts with a non-empty block, because wasChange needs
        // at least one action. firstElement would throw on an empty Vector.
        TerminalNode trigger = (lastActionBlock == null) ? null : ((IAction)lastActionBlock.firstElement()).triggeredBy();
        if (m_logger != null) {
            m_logger.logMessage(25, "Started evaluation of rules after data has been changed by the actions");
            m_logger.pushContext();
        }
        try {
            // Returning inside try still runs the finally block, which pops the context pushed
            // above.
            if (m_rules == null)
                return;
            Iterator iter = m_rules.iterator();
            while (iter.hasNext()) {
                Rule theRule = (Rule)iter.next();
                if (m_logger != null)
                    m_logger.logMessage(6, "Checking rule " + theRule.getName());
                Collection reteRules = theRule.getReteRules();
                ReteEventListenerImpl listener = new ReteEventListenerImpl();
                Iterator ruleIter = reteRules.iterator();
                while (ruleIter.hasNext()) {
                    ReteRule rule = (ReteRule)ruleIter.next();
                    // Retraction and assertion are skipped when no related facts were found. The
                    // action check below still runs.
                    if (retractedFacts.size() > 0 || newFacts.size() > 0) {
                        modifyConditionFacts(rule, retractedFacts, newFacts, trigger, m_logger, m_helper, listener);
                        if (listener.wasAddedToAgenda())
                            break;
                    }
                    // last actions of the rule did not change the facts that
                    // the rule depends on. We need to check if the action
                    // depends on any of the changed data. If so, it should be re-asserted.
                    // The alpha nodes are already dealt with, so we do not
                    // care if this is rule with or without conditions
                    TerminalNode actionNode = rule.getActionNode();
                    if (shouldReassertFacts(actionNode, trigger, m_changedFacts, theRule)) {
                        // need to look at the conditions and check if they still hold !!!
                        if (m_logger != null) {
                            if (trigger != null && actionNode == trigger)
                                m_logger.logMessage(10, "Checking if conditions of rule " + theRule.getRuleString() + " still hold");
                            else m_logger.logMessage(1, "Actions of rule " + theRule.getRuleString().replace('\n', ' ') +
                                                                                                        " depend on changed data. Checking if rule conditions hold");
                        }
                        Collection conditions = rule.getConditionNodes();
                        if (conditions != null) {
                            FactsTuple facts = null;
                            HashSet condPatterns = rule.getRequiredFactPatternsForConds(m_helper);
                            if (condPatterns != null)
                                facts = m_factsProvider.getFacts(condPatterns);
                            else
                                facts = new FactsTuple();
                            // The same tuple is passed as old and new facts, so the current
                            // condition facts are retracted and the freshly fetched ones asserted.
                            // There is no trigger here.
                            if (facts != null)
                                modifyConditionFacts(rule, facts, facts, null, m_logger, m_helper, listener);
                        }
                        else // present all facts again !!!! This will also make sure that the action
                             // will get reexecuted if they are of the while type
                            rule.assertFacts(null, m_logger, m_helper, listener);
                        if (listener.wasAddedToAgenda())
                            break;
                    }
                }
            }
        }
        finally {
            if (m_logger != null) {
                m_logger.popContext();
                m_logger.logMessage(16, "Finished evaluation of rules after data has been changed by the actions");
            }
        }
        
    }
    
    /**
     * Facts in working memory that relate to the change are added to retractedFacts, and their
     * patterns are fetched again into newFacts. When newFacts is null, or the provider returns
     * null, nothing is refetched.
     */
    private void handleChanges(ObjectFactParamKey pKey, ObjectFactParamValue pValue, IFactPattern pattern, Object newValue, 
                                                         FactsTuple retractedFacts, FactsTuple newFacts) {
        // need to get all fact patterns that depend of the changed/deleted object
        // and retract the related facts. Then we need to get all facts for the
        // same depending fact patterns.
        // will output the related facts to relatedFacts
        FactsTuple relatedFacts = new FactsTuple();
        getRelatedFacts(pKey, pValue, pattern, newValue, relatedFacts);
        if (relatedFacts.size() > 0) {
            retractedFacts.merge(relatedFacts);
            if (newFacts != null) {
                HashSet patterns = relatedFacts.getFactPatterns();
                FactsTuple nf = m_factsProvider.getFacts(patterns);
                if (nf != null)
                    newFacts.merge(nf);
            }
        }
    }
    
    private void getRelatedFacts(ObjectFactParamKey pKey,
                                 ObjectFactParamValue pValue, IFactPattern pattern,
                                 Object newValue, FactsTuple relatedFacts) {
        if (m_agenda == null)
            return;
        WorkingMemory memory = m_agenda.getWorkingMemory();
        if (memory == null)
            return;
        FactsTuple ourFacts = memory.getFactsForConds();
        if (ourFacts == null)
            return;
        ourFacts.getRelatedFacts(pKey, pValue, pattern, newValue, relatedFacts);
        
    }
    
    /**
     * Retracts the old facts from every condition node before asserting the new ones, so each node
     * drops stale facts first. A rule whose facts were never presented gets all facts for its
     * condition patterns the first time a change touches them, and is then marked as presented. If
     * the change does not touch them, only the changed facts are presented.
     */
    private void modifyConditionFacts(ReteRule rule, FactsTuple oldFacts, FactsTuple newFacts, TerminalNode trigger, ILogger logger, INodeHelper helper, IReteEventListener reteListener) throws RuleEvaluationException {
        Collection conditionNodes = rule.getConditionNodes();
        if (conditionNodes == null)
            return;
        if (oldFacts.size() > 0) {
            Iterator iter = conditionNodes.iterator();
            while (iter.hasNext()) {
                ReteConditionNode node = (ReteConditionNode)iter.next();
                node.retractFacts(null, oldFacts, helper, logger);
            }
        }
        if (newFacts.size() > 0) {
           FactsTuple factsToPresent = newFacts;
           if (!rule.wereFactsPresented()) {
               FactsTuple ruleFacts = null;
               HashSet rulePatterns = rule.getRequiredFactPatternsForConds(helper);
               HashSet changedPatterns = newFacts.getFactPatterns();
               if (rulePatterns != null && changedPatterns != null && m_factsProvider != null && Agenda.dependsOnChanges(changedPatterns, rulePatterns)) {
                   ruleFacts = m_factsProvider.getFacts(rulePatterns);
                   rule.setFactsPresented(true);
               }
               if (ruleFacts != null)
                   factsToPresent = ruleFacts;
           }
           Iterator iter = conditionNodes.iterator();
           while (iter.hasNext()) {
               ReteConditionNode node = (ReteConditionNode)iter.next();
               node.assertFacts(null, factsToPresent, trigger, logger, helper, reteListener);
           }
        }
    }

    /**
     * Checked in this order: an action already on the agenda is never reasserted, and nothing is
     * reasserted when no fact changed. For any action other than the trigger, only its own
     * required patterns matter. For the triggering action, its conditions must depend on the
     * changes. A while rule is then reasserted, and any other rule also needs the action's own
     * patterns to depend on them.
     */
    private boolean shouldReassertFacts(TerminalNode actionNode, TerminalNode trigger, HashSet changedFacts, Rule rule) {
        // check in the agenda if the action is already scheduled and if so do not
        // reassert it.
        Collection actionNodeItems = m_agenda.getItemsTriggeredBy(actionNode);
        if (actionNodeItems != null && actionNodeItems.size() != 0)
            return false;
        if (changedFacts.size() == 0)
            return false;
        if (trigger == null || actionNode != trigger) {
            HashSet requiredPatterns = actionNode.getRequiredFactPatterns(m_helper);
            if (requiredPatterns == null)
                return false;
            return dependsOnChanges(actionNode, changedFacts, requiredPatterns);
        }
        // this is the triggering action - we need to check if its conditions still hold
        Collection conditions = actionNode.getConditions();
        if (conditions == null)
            return false;
        HashSet conditionPatterns = new HashSet();
        Iterator iter = conditions.iterator();
        while (iter.hasNext()) {
            ReteConditionNode rcn = (ReteConditionNode)iter.next();
            HashSet set = rcn.getRequiredFactPatterns(m_helper);
            if (set != null)
                conditionPatterns.addAll(set);
        }
        if (!dependsOnChanges(actionNode, changedFacts, conditionPatterns))
            return false; // condition does not depend on changes
        // if this is while rule action, then it should be reexecuted
        if (rule.implementsWhileSemantics())
            return true;
        // otherwise the action itself has to depend on the changes
        HashSet requiredPatterns = actionNode.getRequiredFactPatterns(m_helper);
        if (requiredPatterns == null)
            return false;
        return dependsOnChanges(actionNode, changedFacts, requiredPatterns);
    }

    
    /**
     * True as soon as any required pattern depends on the pattern of any changed fact. An empty
     * change set gives false.
     */
    private boolean dependsOnChanges(TerminalNode actionNode, HashSet changedFacts, HashSet requiredPatterns) {
        if (changedFacts.size() > 0) {
            Iterator it = changedFacts.iterator();
            while (it.hasNext()) {
                Fact changedFact = (Fact)it.next();
                IFactPattern changedPattern = changedFact.getPattern();
                Iterator iter = requiredPatterns.iterator();
                while (iter.hasNext()) {
                    IFactPattern pattern = (IFactPattern)iter.next();
                    if (pattern.dependsOnChangesOf(changedPattern)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private Collection copyReteNetwork(Collection reteRules) {
        Vector copyRules = new Vector(reteRules.size());
        Iterator iter = reteRules.iterator();
        while (iter.hasNext()) {
            ReteRule rule = (ReteRule)iter.next();
            ReteRule copyRule = rule.copyReteNetwork(m_helper); 
            copyRules.add(copyRule);
        }
        return copyRules;
        
    }
    
    /**
     * Records whether evaluating one rule added an action to the agenda. Once set, the flag stays
     * true.
     */
    private static class ReteEventListenerImpl implements IReteEventListener {
        ReteEventListenerImpl() {
        }
        
        public void notifyActionAdded() {
            m_wasAdded = true;
        }
        
        public boolean wasAddedToAgenda() {
            return m_wasAdded;
        }
        
        private boolean m_wasAdded;
    }
    
    private Agenda                        m_agenda;
    private ActionsMonitor                m_actionsMonitor;
    private long                          m_maxNmbOfRepeats;
    private long                          m_maxNmbOfRepeatsWithoutChange;
    private Collection                    m_rules; // all asserted rules to be evaluated after each change
    private IFactsProvider                m_factsProvider; //to get facts for rule conditions
    private ILogger                       m_logger;
    private INodeHelper                   m_helper;
    private HashSet                       m_deletedObjects;
    private HashSet                       m_createdObjects;
    private HashSet                       m_changedFacts;

}

package com.quarevan.shared.ruleengine;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.ruleparser.INodeHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is a simple implementation of a Rete rule agenda.  The agenda holds
 * <code>ActionBlock</code>s that satisfy rule conditions.  Blocks are kept ordered by
 * priority, higher priorities first; a new block is placed after all blocks of the same
 * or higher priority.
 */
public class Agenda implements Serializable {
    /**
     * Higher values fire first, so plain modify blocks run before service, document and UI blocks.
     */
    public static final int MODIFY_ACTION_PRIORITY      = 50;
    public static final int SERVICE_ACTION_PRIORITY     = 40;
    public static final int DOCUMENT_ACTION_PRIORITY    = 30;
    public static final int UI_ACTION_PRIORITY          = 25;


    /**
     * Not serialized. After deserialization it must be reattached with attachWorkingMemory, or
     * fireNextItem returns null and leaves the queue untouched.
     */
    private transient WorkingMemory m_workingMemory;
    /**
     * Kept in descending priority order by insertItem. Blocks of equal priority stay in arrival
     * order.
     */
    private Vector m_actionBlocks = new Vector();
    private ActionBlock m_lastFired;

    public void attachWorkingMemory(WorkingMemory workingMemory) {
        m_workingMemory = workingMemory;
    }

    public WorkingMemory getWorkingMemory() { 
        return m_workingMemory;
    }
    

    /**
     * Adds an item to the agenda.
     * @param item
     */
    public void addToAgenda(ActionBlock item) {

        // Null blocks and blocks with no actions never enter the agenda, so every queued block has
        // a first action.
        if (item == null || item.m_actions.size() == 0) {
            return;
        }
        
        // A priority of -1 marks a block whose priority has not been set yet.
        if (item.m_priority == -1) {
            assignPriority(item);
        }
        
        insertItem(item);
    }
    
    public boolean isEmpty() {
        return m_actionBlocks.isEmpty();
    }
    
    /**
     * Removes the next item from the agenda for firing.
     * @return
     */
    public ActionBlock fireNextItem() {
        if (m_workingMemory == null) {
            return null;
        }
        ActionBlock firedItem = null;
        
        if (!m_actionBlocks.isEmpty()) {
            // remove the top item
            firedItem = (ActionBlock)m_actionBlocks.remove(0);
            // Keeps one block from firing twice in a row. With [A,B,C] and A last fired, this
            // returns B and leaves [A,C]. A lone block may still repeat.
            if (firedItem == m_lastFired) {
                // This item was the last fired and there is more than 1 item in the queue
                if (m_actionBlocks.size() > 0) {
                    // Set it to fire again after the next item.
                    m_actionBlocks.insertElementAt(firedItem, 0);
                    // And fire the next one.
                    firedItem = (ActionBlock)m_actionBlocks.remove(1);
                }
            }
        }
        // Becomes null when the queue was empty.
        m_lastFired = firedItem;
       
        return firedItem;
    }
    
    public boolean remove(ActionBlock item) {
        return m_actionBlocks.remove(item);
    }
    
    public Collection getItemsTriggeredBy(TerminalNode node) {
        Vector items = new Vector();
        
        for (Iterator iter = m_actionBlocks.iterator(); iter.hasNext();) {
            // all actions within a block are all triggered by the same node so
            // just need to check the first one in a block.
            ActionBlock item = (ActionBlock)iter.next();
            // Blocks are compared by trigger identity, not equality.
            IAction first = (IAction)item.m_actions.firstElement();
            if (first.triggeredBy() == node) {
                items.add(item);
            }
        }

        return items;
    }
    
    
    /**
     * Sets the priority for an <code>ActionBlock</code> based on whether it has a service action
     * or a modify action on a document attribute.
     * @param item
     */
    public static void assignPriority(ActionBlock item) {
        // The first service action, or the first modify of a document-typed attribute, decides the
        // priority and ends the scan. Other modifies keep the default. Other action types are
        // skipped.
        int priority = MODIFY_ACTION_PRIORITY;
        for (Iterator iter = item.m_actions.iterator(); iter.hasNext();) {
            IAction action = (IAction)iter.next();
            if (action instanceof ServiceAction) {
                ServiceActionStatement sas = (ServiceActionStatement)action.getActionStatement();
                // A service type of 2 gets the UI priority. Every other service type gets the
                // service priority.
                if (sas.getServiceType(null) == ServiceActionStatement.UI_ENGINE) {
                    priority = UI_ACTION_PRIORITY;
                } else {
                    priority = SERVICE_ACTION_PRIORITY;
                }
                break;
            }
            else if (!(action instanceof ModifyAction)) {
                continue;
            }
            ModifyActionStatement stmt = (ModifyActionStatement)action.getActionStatement();
            EntityAttribute eAttr = stmt.getAttribute();
            if (eAttr != null) {
                if (EntityAttributeType.isDocumentType(eAttr.getType())) {
                    priority = DOCUMENT_ACTION_PRIORITY;
                    break;
                }
            }
        }
        item.m_priority = priority;
    }
    
    /**
     * Calculates the default priority for a potential action block.  The first service action
     * (Update or UI Service) or document modify action found decides the priority; otherwise
     * the modify action priority is used.
     */
    public static int calculateDefaultPriority(Collection actionStatements) {
        // Same rules as assignPriority, applied to statements before any block exists. Keep the
        // two methods in step, or computed and default priorities will disagree.
        int priority = MODIFY_ACTION_PRIORITY;
        for (Iterator iter = actionStatements.iterator(); iter.hasNext();) {
            IActionStatement stmt = (IActionStatement)iter.next();
            if (stmt instanceof ServiceActionStatement) {
                // Update or UI Service action
                ServiceActionStatement sas = (ServiceActionStatement)stmt;
                if (sas.getServiceType(null) == ServiceActionStatement.UI_ENGINE) {
                    priority = UI_ACTION_PRIORITY;
                } else {
                    priority = SERVICE_ACTION_PRIORITY;
                }
                break;
            }
            else if (!(stmt instanceof ModifyActionStatement)) {
                continue;
            }
            ModifyActionStatement mas = (ModifyActionStatement)stmt;
            EntityAttribute eAttr = mas.getAttribute();
            if (eAttr != null) {
                if (EntityAttributeType.isDocumentType(eAttr.getType())) {
                    priority = DOCUMENT_ACTION_PRIORITY;
                    break;
                }
            }
        }
        return priority;
    }
    

    /**
     * Only blocks whose first action has null conditions are candidates. A null initRules skips
     * the rule check, and a null initFactPatterns skips the pattern check.
     */
    public void purgeUnconditionalActions(Collection initRules, Collection initFactPatterns, INodeHelper helper) {
        for (Iterator iter = m_actionBlocks.iterator(); iter.hasNext();) {
            ActionBlock ab = (ActionBlock)iter.next();
            IAction action = (IAction)ab.m_actions.firstElement();
            boolean shouldRemove = false;
            
            Collection conditions = action.getConditions();
            
            if (conditions == null) {
                // unconditional action
                IActionStatement stmt = action.getActionStatement();
                // If the items calcs use getchanges etc functions then they shouldn't be excluded.
                if (!RuleUtils.hasGetChangesFunction(stmt)) {
                    // For agendas containing rules for just facts that have changed,  see if this action
                    // ties in with one of them (i.e. helps to satisfy it).  If not then purge  
                    // this unconditional action.
                    if (initRules != null) {
                        // Statements give the rule text without comments, which hasRule accepts.
                        if (!hasRule(initRules, stmt.getRuleString())) {
                            shouldRemove = true;
                        }
                    }
                    if (!shouldRemove && initFactPatterns != null) {
                        // If no action in the block yields dependent patterns, the set stays empty
                        // and the block is purged.
                        HashSet actionPatterns = new HashSet();
                        Iterator it = ab.m_actions.iterator();
                        while (it.hasNext()) {
                            IAction a = (IAction)it.next();
                            HashSet set = a.getActionStatement().getDependentFactPatterns(helper);
                            if (set != null) {
                                actionPatterns.addAll(set);
                            }
                        }
                        shouldRemove = !dependsOnChanges(initFactPatterns, actionPatterns);
                    }
                }
            }
            if (shouldRemove) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // scanning m_actionBlocks.
                iter.remove();
            }
        }
    }
    
    static boolean hasRule(Collection rules, String ruleStr) {
        for (Iterator rIter = rules.iterator(); rIter.hasNext();) {
            Rule initRule = (Rule)rIter.next();
            if (initRule.getRuleString().equals(ruleStr) || initRule.getRuleStringWitoutComments().equals(ruleStr)) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Returns true on the first candidate that depends on changes of any initial pattern. An empty
     * collection on either side gives false.
     */
    static boolean dependsOnChanges(Collection initialFactPatterns, Collection factPatterns) {
        for (Iterator fIter = initialFactPatterns.iterator(); fIter.hasNext();) {
            IFactPattern pattern = (IFactPattern)fIter.next();
            for (Iterator cIter = factPatterns.iterator(); cIter.hasNext();) {
                IFactPattern candidate = (IFactPattern)cIter.next();
                if (candidate.dependsOnChangesOf(pattern)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    private void insertItem(ActionBlock item) {
        int i = 0;
        for (; i < m_actionBlocks.size(); i++) {
            ActionBlock block = (ActionBlock)m_actionBlocks.get(i);
            // Stops at the first lower priority, so the new block goes after all equal ones. For
            // [50,40,40,25], a new 40 lands at index 3.
            if (block.m_priority < item.m_priority) {
                break;
            }
        }
        m_actionBlocks.insertElementAt(item, i);
    }
    
    
    /**
     * m_priority is -1 until assigned. m_actions is expected to be a Vector of IAction.
     */
    public static class ActionBlock implements Serializable {
        public int m_priority;
        public Vector m_actions;
        
        public ActionBlock(int priority, Vector actions) {
            m_priority = priority;
            m_actions = actions;
        }
    }

}

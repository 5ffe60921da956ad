package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.ITuple;
import com.quarevan.shared.rete.ParamKeyValuePair;
import com.quarevan.shared.rete.ParameterTuple;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.ruleparser.INodeHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a terminal node in the Rete Network (a Terminal node represents a full join).
 * This node contains a set of actions
 */
public class TerminalNode implements IReteNode
{
    private Collection m_actionStmts;
    /**
     * The block of the last assert. m_actionBlocks keeps one block per parameter tuple, so each
     * match fires with its own tuple, and the same match brings back the same block.
     */
    private Agenda.ActionBlock m_actionBlock;
    private HashMap m_actionBlocks = new HashMap();
    // The conditions that lead up to the full join
    private Collection m_conditions;
    
    // The agenda that will deal with the actions when they are ready to be fired
    private Agenda m_agenda;
    // Represents the priority of the rule
    private int m_rulePriority;
    
    public TerminalNode (Collection actionStmts, int rulePriority)
    {
        m_actionStmts = actionStmts;
        m_rulePriority = rulePriority;
    }
    
    /**
     * Only the action statements are compared, pairwise in order. Conditions, priority and agenda
     * are ignored.
     */
    public boolean equals(Object obj) 
    {
        if (!(obj instanceof TerminalNode)) 
        {
        	return false;
        }
        
        TerminalNode that = (TerminalNode)obj;

        // Check that the action statements are the same
        if (m_actionStmts.size() != that.m_actionStmts.size())
        	return false;
        Iterator thatIter = that.m_actionStmts.iterator();
        Iterator thisIter = m_actionStmts.iterator();
        
        while (thisIter.hasNext())
        {
        	IActionStatement thisAction = (IActionStatement)thisIter.next();
        	IActionStatement thatAction = (IActionStatement)thatIter.next();
        	if (!thisAction.equals(thatAction))
        		return false;
        }
        return true;
    }
    
    public Collection getActionStatements()
    {
        return m_actionStmts;
    }

    public Collection getConditions()
    {
    	return m_conditions; 
    }
    
    public void attachAgenda(Agenda agenda)
    {
    	m_agenda = agenda;
    }
    
    public void clearMemory()
    {
     }
    
    public int getRulePriority()
    {
    	return m_rulePriority;
    }
    
    /**
     * Reflects the first action only. False until an assert has built the block.
     */
    public boolean wasFired()
    {
       	if (m_actionBlock == null || m_actionBlock.m_actions.size() == 0)
    		return false;
    	IAction first = (IAction)m_actionBlock.m_actions.firstElement();
    	return first.wasFired();
    }

    public HashSet getRequiredFactPatterns(INodeHelper helper)
    {
        HashSet set = new HashSet();
		Iterator iter = m_actionStmts.iterator();
        while (iter.hasNext())
        {
            IActionStatement stmt = (IActionStatement)iter.next();
            HashSet actionSet = stmt.getDependentFactPatterns(helper);
            if (actionSet != null)
            	set.addAll(actionSet);
        }
        // Null rather than an empty set when no action depends on any fact.
        return set.size() > 0 ? set : null;
    }
    
    public String toString()
    {
        StringBuffer output = new StringBuffer();
		int i = 0;
		Iterator iter = m_actionStmts.iterator();
		while (iter.hasNext())
		{
            output.append("\nAction "+i+"\n");
            IActionStatement as = (IActionStatement)iter.next();
            output.append(as.toString());
            i++;
		}
		return output.toString();
    }

    public int assertFacts(IReteNode tupleSource, ITuple tuple, TerminalNode trigger, ILogger logger, INodeHelper helper, IReteEventListener listener) throws RuleEvaluationException
    {
        // In the scenario where the Network is being pumped for all rule actions
        // we don't want to process rule actions that have already been processed ( i.e.
        // rules with no conditions ).
        if (trigger != null && this == trigger && (m_conditions == null || m_conditions.size() == 0))
            return -1;
        
    	// An agenda must be attached before any assert. Retract, in contrast, silently does
    	// nothing without one.
    	if (m_agenda == null)
    	{
    		throw new RuleEvaluationException("Agenda not attached to terminal node in Rete network");
    	}
    	// Any non-null tuple must be a ParameterTuple, or this cast throws.
    	ParameterTuple paramTuple = (tuple == null) ? null : (ParameterTuple)tuple;
    	addActionsToAgenda(paramTuple, logger);
        if (listener != null)
        	listener.notifyActionAdded();
		// 1 means actions were queued; -1 above means the rule was skipped as its own trigger.
		return 1;
    }

    public void retractFacts(IReteNode tupleSource, ITuple tuple, INodeHelper helper, ILogger logger)
    {
    	if (m_agenda == null)
    	{
    		return;
    	}
    	
    	// Retract needs a non-null tuple.
    	ParameterTuple paramTuple = (ParameterTuple)tuple;
    	HashSet pairsToRetract = paramTuple.getContents();
		// Get the items that this Terminal Node has added to the Agenda
		Collection myActionItems = m_agenda.getItemsTriggeredBy(this);
		if (myActionItems != null)
		{
			Iterator iter = myActionItems.iterator();
			while (iter.hasNext())
			{
				Agenda.ActionBlock item = (Agenda.ActionBlock)iter.next();
				Iterator it = item.m_actions.iterator();
				action: while (it.hasNext())
				{
					IAction action = (IAction)it.next();
					ParameterTuple actionTuple = action.getParameterTuple();
					if (actionTuple != null)
					{
						Iterator pIter = pairsToRetract.iterator();
						while (pIter.hasNext())
						{
							// If the actions parameter tuple contains any of the parameters
							// that are being targetted for removal then we need to remove this
							// action from the Agenda
							ParamKeyValuePair pair = (ParamKeyValuePair)pIter.next();
							// One matching pair removes the whole block, not just this action.
							// Checking then moves on to the next action, so the same block may be
							// removed again.
							if (actionTuple.contains(pair))
							{
                                if (logger != null)
                                    logger.logMessage(3, "Removing action " + action.getActionStatement().toFullForm().replace('\n', ' ') + " from the agenda because the rule condition no longer holds");
								m_agenda.remove(item);
								continue action;
							}
						}
					}
				}
			}
		}
    }

    /**
     * Will be called inside the network.
     */
    void addCondition(ReteConditionNode rcn)
    {
        // Null until the first condition is added; assertFacts treats null the same as empty.
        if (m_conditions == null)
        {
            m_conditions = new Vector();
        }
        m_conditions.add(rcn);
    }
    
    private void addActionsToAgenda(ParameterTuple paramTuple, ILogger logger)
    {
       	// Paramter tuples that contain no pairs will be dealt with as if no tuple was passed
    	// in at all.
		ParameterTuple tuple = (paramTuple == null || paramTuple.isEmpty())
								? null 
								: paramTuple;


	    Object key = (tuple == null) ? null : new HashSet(tuple.getContents());
	    m_actionBlock = (Agenda.ActionBlock)m_actionBlocks.get(key);
	    if (m_actionBlock == null)
	    {
	    		// Create the actions
	    		Vector actions = new Vector(m_actionStmts.size());
                Iterator iter = m_actionStmts.iterator();
                while (iter.hasNext())
                {
                    IActionStatement stmt = (IActionStatement)iter.next();
                    IAction action = null;
                    if (stmt instanceof ModifyActionStatement)
                        action = new ModifyAction((ModifyActionStatement)stmt, this, m_conditions, tuple);
                    else if (stmt instanceof ServiceActionStatement)
                    		action = new ServiceAction((ServiceActionStatement)stmt, this, m_conditions, tuple);
                    // Actions keep the order of the statements.
                    actions.add(action);
                }

	    		m_actionBlock = new Agenda.ActionBlock(m_rulePriority, actions);

	    		// If the priority was not given in the rule, look it up and assign it to
	    		// the Actions
	    		if (m_rulePriority == -1)
	    		{
	    			Agenda.assignPriority(m_actionBlock);
	    		}
	    		m_actionBlocks.put(key, m_actionBlock);
	    }
	    Iterator iter = m_actionBlock.m_actions.iterator();
	    // Now set the tuple onto each of the actions
        while (iter.hasNext())
        {
    		IAction action = (IAction)iter.next();
    		// Every action in the block shares the block's tuple; reset clears it after firing.
    		action.setParameterTuple(tuple);

    		if (logger != null)
                logger.logMessage(2, "Adding action " + action.getActionStatement().toFullForm().replace('\n', ' ') + " to the agenda");
        }
    	
	    m_agenda.addToAgenda(m_actionBlock);
    }    
}

package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.ParameterTuple;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.ruleparser.INodeHelper;

import java.util.Collection;

/**
 * The <code>IAction</code> interface provides a common set of methods for
 * manipulating the actions associated with a rule in the Rete network. 
 * This allows only the calcuations to be done when needed and the results 
 * to be gathered later. So, by the time any actions are actually fired their 
 * values should have been precalculated and added to the  action.
 */
public interface IAction {
    /**
     * Agenda casts this to ServiceActionStatement for a ServiceAction and to ModifyActionStatement
     * for a ModifyAction.
     */
    IActionStatement getActionStatement();
    

    /**
     * Causes the action calculations to be carried out. This should calculate but
     * not actually implement the action as it could then pass on inconsistent
     * values to the action processor.
     * @param factsForActions
     * @throws RuleEvaluationException
     */
    void calculate(FactsTuple factsForActions, StringBuffer logBuffer, INodeHelper helper) throws RuleEvaluationException;
    
    ParameterTuple getParameterTuple();
    void setParameterTuple(ParameterTuple paramTuple);
    
    /**
     * Agenda compares this by identity and expects every action in a block to return the same
     * node.
     */
    TerminalNode triggeredBy();


    /**
     * A null result marks an unconditional action, which Agenda may purge.
     */
    Collection getConditions();
    
    void reset();
    
    /**
     * For ModifyAction this is true only after setNoChange, and reset clears it.
     */
    boolean noChange();
    
    
    /**
     * This method should return true if this set evaluated to true
     * during processing.  Use this rather than checking the conditions
     * directly for evaluation as the conditions contents may be set
     * to null once firing has finished to reduce memory usage.
     * @return
     */
    boolean wasFired();

}

package com.quarevan.shared.ruleengine;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.ruleparser.INodeHelper;

import java.util.Collection;
import java.util.Vector;

/**
 * The <code>IRuleEngine</code> interface provides a number of key methods that 
 * all rule engines must provide.
 */
public interface IRuleEngine {
    
    /**
     * Resets or initializes the engine's rules (i.e. constructs the rete network).
     * @param rules
     * @param factsProvider
     * @param logger
     * @throws Exception
     */
    void resetRules(Collection rules, Collection initialRules, Collection initFactPatterns, IFactsProvider factsProvider, 
            ILogger logger, INodeHelper helper, IDomainVersion domainVersion) throws Exception;
    
    
    /**
     * Tells the engine to fire the next rule, if there is one.
     * @return a Vector containing Facts that represent changes made to entities.
     * @throws Exception
     */
    public Vector fireRule() throws Exception;
    
    
    
    /**
     * Tells the engine that facts are about to be changed.
     */
    void startedChangingFacts();
    
    
    /**
     * Tells the engine that one of its facts has changed.
     * @param factPattern the fact pattern of the changed fact.
     * @param factPV the parameter value of the changed fact.
     * @param value the new value.
     */
    void factChanged(IFactPattern factPattern, ObjectFactParamValue factPV, Object value);
    
    /**
     * Indicates to the engine that an object has been deleted.  This will result in the 
     * Rete network being updated with the deletion (and all its logical consequences).
     * @param obj the object deleted.
     */
    void objectDeleted(EntityIdAndName obj);
    
    /**
     * Calls methods on it's rule engine and database navigators to indicate that an 
     * object has been created.
     * @param obj
     */
    void objectCreated(EntityIdAndName obj);
    
    
    /**
     * Tells the engine that it has finished changing Facts 
     * (i.e. has now propagated the change to the network).
     * @param changeFacts updates to apply to the new value.
     * @throws Exception 
     */
    void finishedChangingFacts(Vector changeFacts) throws Exception;
    
    
    /**
     * Determines whether the engine has been notified that a Fact value 
     * has changed since the tasks were set up. This is used as a check
     * when tasks are about to be presented to the user so that they aren't
     * duplicated in the user queue.
     * @return boolean.
     */
    boolean wasFactChanged(Fact fact);
    
    
    /**
     * Determines of the engine's agenda is empty.
     * @return boolean.
     */
    boolean isAgendaEmpty();

}

package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.FunctionAggregateFactPattern;

/**
 * Implemented to handle the running of a query to find the value for a select aggregate fact
 * pattern.  The returned object must have a natural ordering in order to be able to compare
 * its contents with values calculated from the working memory.  An example of such an object
 * is a <code>Double</code>.
 */
public interface IAggregateValueProvider {
    
    /**
     * Runs a query to find the aggregate for the provided fact pattern.  If there is 
     * no value to be found null should be returned.
     * @param factPattern the fact pattern for which a relevant value is being looked for.
     * @return a value or null if there is no value
     * @throws Exception
     */
    Object runAggregateQuery(FunctionAggregateFactPattern factPattern) throws Exception;
    
    /**
     * Gives the provider a place to report messages raised while its queries run.
     */
    void logMessage(String msg);

}

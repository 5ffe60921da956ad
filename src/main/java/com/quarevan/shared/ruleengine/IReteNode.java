package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.ITuple;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.ruleparser.INodeHelper;

import java.util.HashSet;

/**
 *The <code>IReteNode</code> interface provides the basic information required by a Rete system to
 *allow facts to be propagated into or retracted from it.
 */
public interface IReteNode {
    /**
     * Receives asserted facts from its nodes parent in the Rete network.
     * @param facts
     * @param trigger
     * @param helper
     * @return an <code>int</code> value to indicate success (1), no action or failure (-1).
     * @throws RuleEvaluationException
     */
    int assertFacts(IReteNode tupleSource, ITuple facts, TerminalNode trigger, ILogger logger, INodeHelper helper, IReteEventListener listener)
    throws RuleEvaluationException;
    
    
    /**
     * Receives retracted facts from its nodes parent in the Rete network.
     * @param tupleSource
     * @param tuple
     * @param helper
     */
    void retractFacts(IReteNode tupleSource, ITuple tuple, INodeHelper helper, ILogger logger);
    
    
    /**
     * Requests the fact patterns that are required by the facts that this node holds.
     * @param helper a <code>INodeHelper</code> instance.
     * @return the fact patterns or null if none.
     */
    HashSet getRequiredFactPatterns(INodeHelper helper);
    
    /**
     * JoinNode empties its own memories and passes the call down to its child, but not to its
     * parents.
     */
    void clearMemory();

}

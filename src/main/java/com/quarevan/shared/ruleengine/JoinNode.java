/*
 * Joins parameter tuples arriving from two parent nodes of a Rete network and passes each
 * successful combination to one child. Each side keeps a memory of the tuples it has received. A
 * new tuple is stored on its own side and then tried against every tuple remembered on the other
 * side. Retraction deletes matching stored tuples and forwards the retraction downstream. A child
 * must be attached with attachChild before facts are asserted, or assertion throws.
 */
package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.ITuple;
import com.quarevan.shared.rete.ParamKeyValuePair;
import com.quarevan.shared.rete.ParameterTuple;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.ruleparser.INodeHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class JoinNode implements IReteNode {
    
    private IReteNode m_leftParent;
    private IReteNode m_rightParent;
    private IReteNode m_child;
    /**
     * Tuples received so far from each parent, kept until retracted or cleared, so that later
     * arrivals on the opposite side can still join with them.
     */
    private LinkedList m_leftTuples;
    private LinkedList m_rightTuples;
    
    
    public JoinNode(IReteNode leftParent, IReteNode rightParent) {
        this.m_leftParent = leftParent;
        this.m_rightParent = rightParent;
        m_leftTuples = new LinkedList();
        m_rightTuples = new LinkedList();
    }
    
    
    public void attachChild(IReteNode child) {
        m_child = child;
    }
    
    /**
     * Replaces both memories and then clears the child, so the reset runs down the whole chain
     * below this node.
     */
    public void clearMemory() {
        m_leftTuples = new LinkedList();
        m_rightTuples = new LinkedList();
        if (m_child != null) {
            m_child.clearMemory();
        }
    }
    
    public IReteNode getLeftParent() { return m_leftParent; }
    public IReteNode getRightParent() { return m_rightParent; }
    
    
    /**
     * A null from either parent means it has no patterns. When both give sets, the right one's
     * patterns are added into the set returned by the left parent, and that set is returned.
     */
    public HashSet getRequiredFactPatterns(INodeHelper helper) {
        HashSet left = m_leftParent.getRequiredFactPatterns(helper);
        HashSet right = m_rightParent.getRequiredFactPatterns(helper);
        if (left == null) {
            return right;
        } else if (right != null) {
            left.addAll(right);
        }
        return left;
    }
    
    
    public int assertFacts(IReteNode tupleSource, ITuple facts, TerminalNode trigger, ILogger logger, 
            INodeHelper helper, IReteEventListener listener)
    throws RuleEvaluationException {
        if (m_child == null) {
         throw new RuleEvaluationException("Invalid Rete node");
        }
        // Returns 1 if at least one join reached the child, otherwise -1. A null tuple, or one
        // from a node that is neither parent, is not stored and gives -1.
        ParameterTuple paramTuple = (ParameterTuple)facts;
        boolean wasJoined = false;
        if (paramTuple != null) {
            if (tupleSource == m_leftParent) {
                // facts come from left parent
                m_leftTuples.add(paramTuple);
                // The tuple is stored before joining so that a tuple arriving later from the right
                // finds it; the join itself only reads the opposite memory.
                if (joinTuples(paramTuple, m_rightTuples, trigger, logger, helper, listener)) {
                    wasJoined = true;
                }
            } else if (tupleSource == m_rightParent) {
                // facts come from right parent
                m_rightTuples.add(paramTuple);
                if (joinTuples(paramTuple, m_leftTuples, trigger, logger, helper, listener)) {
                    wasJoined = true;
                }
            }
        }
        return wasJoined ? 1 : -1;
    }
    
    public void retractFacts(IReteNode tupleSource, ITuple tuple, INodeHelper helper, ILogger logger) {
        if (m_child == null) {
            return;
        }
        
        ParameterTuple paramTuple = (ParameterTuple)tuple;
        
        // Go through all the ParamKeyValuePairs.  If it corresponds to data in this
        // node then retract it. 
        HashSet pairs = paramTuple.getContents();
        for (Iterator iter = pairs.iterator(); iter.hasNext();) {
            ParamKeyValuePair pair = (ParamKeyValuePair)iter.next();
            // Any source other than the left parent is treated as the right side. Scanning
            // backwards keeps indexes valid during removal: with stored T1 holding pair a, T2
            // holding neither and T3 holding b, retracting a tuple with pairs a and b leaves only
            // T2.
            LinkedList memoryToRetractFrom = tupleSource == m_leftParent ? m_leftTuples : m_rightTuples;
            for (int i = memoryToRetractFrom.size() - 1; i >= 0; i--) {
                ParameterTuple storedTuple = (ParameterTuple)memoryToRetractFrom.get(i);
                if (storedTuple.contains(pair)) {
                    // Remove it here as well, so that we don't create duplicates when new facts arrive.
                    memoryToRetractFrom.remove(i);
                }
            }
        }
        // The retracted tuple itself, not a joined form of it, is forwarded with this node as
        // source.
        m_child.retractFacts(this, paramTuple, helper, logger);
    }

    private boolean joinTuples(ParameterTuple thisTuple, LinkedList thatTuples, TerminalNode trigger, 
            ILogger logger, INodeHelper helper, IReteEventListener listener)
    throws RuleEvaluationException {
        boolean wasJoined = false;
        // A null result from attemptJoin means the two tuples do not combine. The child's return
        // value is not examined, so a join counts once it has been asserted.
        for (ListIterator iter = thatTuples.listIterator(); iter.hasNext();) {
            ParameterTuple tuple = (ParameterTuple)iter.next();
            ParameterTuple joinTuple;
            if (thisTuple != null) {
                joinTuple = thisTuple.attemptJoin(tuple);
            } else {
                joinTuple = tuple.attemptJoin(null);
            }
            if (joinTuple != null) {
                m_child.assertFacts(this, joinTuple, trigger, logger, helper, listener);
                wasJoined = true;
            }
        }
        return wasJoined;
    }
        
}

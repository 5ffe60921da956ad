package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.ITuple;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.rete.ParamKeyValuePair;
import com.quarevan.shared.rete.ParameterTuple;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ParseException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * A rete condition node -- represents if (predicate) in our language.<BR>
 * It combines the facts received from its parent and, if these
 * satisfy the predicate, sends the parameters on to its child.
 */
public class ReteConditionNode implements IReteNode {
	
	/**
	 * The predicate to evaluate
	 */
	private IPredicateNode m_predicate;
	
	/**
	 * The single possible child of this node.
	 */
	private IReteNode m_child;
	
	/**
	 * The facts stored by this node to accelerate the subsequent evaluations
	 * due to a change in any one of the facts in this tuple.
	 */
	private FactsTuple m_storedFacts;
	
	
	/**
	 * ReteConditionNode Constructor
	 */
	public ReteConditionNode(IPredicateNode conditionNode) {
		m_predicate = conditionNode;
	}
	
	
	public boolean equals(Object o) {
		if (!(o instanceof ReteConditionNode)) {
			return false;
		}
		ReteConditionNode that = (ReteConditionNode)o;
		return this.m_predicate.equals(that.m_predicate);
	}
	
	
	/**
	 * Get the predicate evaluated by this node.
	 */
	public IPredicateNode getPredicate() {
		return m_predicate;
	}
	
	/**
	 * Get the child for this node
	 */
	public IReteNode getChild() {
		return m_child;
	}
	
	
	/**
	 * Clear all cached facts so that memory can be freed up.
	 * This method is also called recursively on the child.
	 */
	public void clearMemory() {
		m_storedFacts = null;
		if (m_child != null) {
			m_child.clearMemory();
		}
	}
	
	
	/**
	 * Attach the child rete node to this node.
	 */
	public void attachChild(IReteNode child) {
		m_child = child;
	}
	
	
	/**
	 * Get the required fact patterns for the facts coming into this node
	 * in order that these match the predicate.
	 */
	public HashSet getRequiredFactPatterns(INodeHelper helper) {
		// Simply return the fact patterns from the predicate.
		return m_predicate.getRequiredFactPatterns(helper);
	}
	
	
	/**
	 * Evaluate the predicate for every consistent combination of the relevant facts
	 * and assert the parameters to the child where it holds.
	 * @param tupleSource The source of this tuple
	 * @param newFacts Facts to be asserted
	 * @param trigger The <code>TerminalNode</code> which initiated the current cascade.
	 * @param logger Optional logger. Only needed for logging purposes.
	 * @param helper The <code>INodeHelper</code> used to retrieve data during rule evaluation.
	 * @param listener Listener passed on to the child.
	 * @return -1 if the last evaluated combination evaluates to false, 1 if it evaluates to true,
	 * 0 if there are no relevant facts
	 */
	public int assertFacts(IReteNode tupleSource, ITuple newFacts, TerminalNode trigger, ILogger logger, INodeHelper helper,
		IReteEventListener listener) throws RuleEvaluationException {
		// A child must be attached before any assertion, since every true evaluation is forwarded
		// to it.
		if (m_child == null) {
			throw new RuleEvaluationException("Child node not attached in Rete network");
		}
		
		// Null patterns means the predicate needs no facts. It is evaluated once, with a null
		// facts tuple and an empty parameter tuple.
		HashSet requiredPatterns = getRequiredFactPatterns(helper);
		if (requiredPatterns == null) {
			boolean result = evaluateFacts(null, new ParameterTuple(), trigger, logger, helper, listener);
			return result ? 1 : -1;
		}
		
		// newFacts must be a FactsTuple. When none of its facts match the required patterns, the
		// node reports 0 and neither evaluates nor caches anything.
		FactsTuple myNewFacts = ((FactsTuple)newFacts).getFacts(requiredPatterns);
		if (myNewFacts == null) {
			return 0;
		}
		// The cache is updated in place, and evaluation then runs over every cached fact, so older
		// facts are recombined with the new ones.
		if (m_storedFacts != null) {
			m_storedFacts.merge(myNewFacts); // Merge relevant facts with stored facts.
			myNewFacts = m_storedFacts;
		}
		
		// Only the last combination decides the return value. If no consistent combination exists,
		// the result is -1 even though relevant facts arrived.
		boolean result = false;
		HashMap myNewFactsTable = myNewFacts.getFactsTable();
		
		CombinationIter iter = new CombinationIter(myNewFactsTable);
		Collection combination = null;
		
		// Each consistent combination is evaluated separately, and the child is asserted once per
		// combination that holds.
		while ((combination = iter.nextCombination()) != null) {
			
			// Create a single facts tuple and a single param tuple to pass to the child rules
			FactsTuple fTuple = new FactsTuple();
			ParameterTuple pTuple = new ParameterTuple();
			
			Iterator it = combination.iterator();
			while (it.hasNext()) {
				CombinationMember member = (CombinationMember)it.next();
				fTuple.add(member.m_factValues, member.m_pair.m_paramKey, member.m_pair.m_paramValue);
				pTuple.add(member.m_pair);
			}
	
			// Now that the facts are available
			// evaluate the node and assert any facts to child if true at current level.
			result = evaluateFacts(fTuple, pTuple, trigger, logger, helper, listener);
		}
		
		// The first assertion keeps the filtered tuple itself as the cache, and later assertions
		// merge into it.
		if (m_storedFacts == null) {
			m_storedFacts = myNewFacts;
		}
		
		return result ? 1 : - 1;
	}
	

	/**
	 * Remove facts present in the <code>tuple</code> from the cached facts at this condition node
	 * and retract the corresponding parameters from the child.
	 * @param tupleSource The source of this tuple
	 * @param tuple tuple of retracted facts
	 * @param helper The <code>INodeHelper</code> used to retrieve data during rule evaluation.
	 * @param logger optional logger
	 */
	public void retractFacts(IReteNode tupleSource, ITuple tuple, INodeHelper helper, ILogger logger) {
		
		FactsTuple factsToRetractTuple = (FactsTuple)tuple;
		
		// If we have stored facts, lookup the facts in this tuple and remove them from the cache.
		if (m_storedFacts != null) {
			// Cached facts are removed even when no child is attached.
			Vector factsToRetract = factsToRetractTuple.getAllFacts();
			Iterator iter = factsToRetract.iterator();
			while (iter.hasNext()) {
				Fact fact = (Fact)iter.next();
				m_storedFacts.removeFact(fact);
			}
		}
		
		// Pass on a notification to the child of the retracted facts if they
		// are relevant to the predicate at this level.
		if (m_child == null) {
			return;
		}
		HashSet myPatterns = getRequiredFactPatterns(helper);
		if (myPatterns == null) {
			return;
		}
		FactsTuple relevantFacts = factsToRetractTuple.getFacts(myPatterns);
		if (relevantFacts == null) {
			return;
		}
		HashMap allFacts = relevantFacts.getFactsTable();
		Iterator iter1 = allFacts.keySet().iterator();
		
		// Retract one paramValue at a time.
		while (iter1.hasNext()) {
			ObjectFactParamKey pKey = (ObjectFactParamKey)iter1.next();
			HashMap pkFacts = relevantFacts.getParamKeyFacts(pKey);
			
			Iterator kIter = pkFacts.keySet().iterator();
			while (kIter.hasNext()) {
				ObjectFactParamValue pValue = (ObjectFactParamValue)kIter.next();
				
				ParamKeyValuePair pair = new ParamKeyValuePair(pKey, pValue);
				ParameterTuple pTuple = new ParameterTuple();
				pTuple.add(pair);
				m_child.retractFacts(this, pTuple, helper, logger);
			}
		}
	}

		
	/**
	 * @see java.lang.Object
	 */
	public String toString() {
		return m_predicate.toString();
	}
	
	
	/**
	 * Evaluate the given facts with the predicate at this level and notify the child if the
	 * predicate evaluates to true.
	 * @return true iff the predicate evaluates to true with the given <code>fTuple</code>.
	 */
	private boolean evaluateFacts(FactsTuple fTuple, ParameterTuple pTuple, TerminalNode trigger, ILogger logger, INodeHelper helper,
		IReteEventListener listener) throws RuleEvaluationException {
		
		try {
		
			StringBuffer logBuffer = null;
			// The log buffer only exists when a logger is given, so the predicate receives null as
			// its buffer otherwise.
			if (logger != null) {
				logger.logMessage(6, new StringBuilder("Evaluating condition ").append(m_predicate.toFullForm().replace('\n', ' ')).toString());
				logBuffer = new StringBuffer();
			}
			if (m_predicate.evaluate(fTuple, logBuffer, helper)) {
				if (logger != null) {
					logger.logMessage(8, new StringBuilder("Condition evaluated to true: ").append(logBuffer.toString()).toString());
				}
				m_child.assertFacts(this, pTuple, trigger, logger, helper, listener);
				return true;
			} else {
				if (logger != null) {
					logger.logMessage(7, new StringBuilder("Condition evaluated to false: ").append(logBuffer.toString()).toString());
				}
			}
			
		} catch (ParseException pe) {
			// Only the parse message is kept; the original exception is not chained.
			throw new RuleEvaluationException(pe.getMessage());
		}
		
		return false;
	}

	
	//-----------------------------------------------
	
	
	/**
	 * Private class for iterating combinations of fact snapshots.
	 * The HashMap m_facts contains the set of fact snapshots to combine.
	 */
	private class CombinationIter {
		
		private HashMap m_facts;
		private Collection m_pkNodes; // See PKNode class below
		private Iterator m_curPKNodeIter; // Iterator of m_pkNodes, set once the iteration has started
		
		
		/**
		 * CombinationIter Constructor
		 */
		public CombinationIter(HashMap facts) {
			m_facts = facts;
			m_curPKNodeIter = null; // Startup
		}
		
		/**
		 * Return the next consistent combination
		 */
		public Collection nextCombination() {
			
			// The first call builds the per-key nodes. Later calls advance before reading, so the
			// first combination is returned without a move.
			if (m_curPKNodeIter == null) {
				init();
			} else if (!moveToNext()) {
				return null;
			}
			
			Vector combination = getCurrentCombination();
			// Inconsistent combinations are skipped until a consistent one is found or the moves
			// run out.
			while (!validCombination(combination)) {
				if (!moveToNext()) {
					return null;
				}
				combination = getCurrentCombination();
			}
			
			return combination;
		}
		
		/**
		 * Returns the current combination
		 */
		private Vector getCurrentCombination() {
			
			Vector combination = new Vector(m_pkNodes.size());
			Iterator iter = m_pkNodes.iterator();
			
			while (iter.hasNext()) {
				PKNode node = (PKNode)iter.next();
				// A key with no relevant value adds no relevant member. Its irrelevant values are
				// still added.
				if (node.m_paramValue != null) {
					addCombinationMember(node.m_paramKey, node.m_paramValue, node.m_factValues, combination);
				}
				// Irrelevant values take part in every combination for their key, whatever the
				// relevant value is.
				if (node.m_irrelevantParamValues.size() > 0) {
					Iterator it = node.m_irrelevantParamValues.iterator();
					while (it.hasNext()) {
						ObjectFactParamValue pValue = (ObjectFactParamValue)it.next();
						addCombinationMember(node.m_paramKey, pValue, (HashMap)node.m_pkFacts.get(pValue), combination);
					}
				}
			}

			return combination;
		}
		
		/**
		 * Helper method to add a member to a combination
		 */
		private void addCombinationMember(ObjectFactParamKey pKey, ObjectFactParamValue pValue, HashMap factValues, Vector combination) {
			CombinationMember cm = new CombinationMember();
			cm.m_pair = new ParamKeyValuePair(pKey, pValue);
			cm.m_factValues = factValues;
			combination.add(cm);
		}
		
		/**
		 * Check if the given combination contains only consistent ParamKeyValuePairs
		 */
		private boolean validCombination(Vector combination) {
			
			// Every pair of members must be compatible. One conflicting pair rejects the whole
			// combination.
			for (int i=0; i<combination.size(); i++) {
				CombinationMember thisMember = (CombinationMember)combination.get(i);
				if (thisMember.m_pair.m_paramValue != null) {
					for (int j=i+1; j<combination.size(); j++) {
						CombinationMember thatMember = (CombinationMember)combination.get(j);
						if (!thisMember.m_pair.isCompatible(thatMember.m_pair)) {
							return false;
						}
					}
				}
			}
			
			return true;
		}
		
		/**
		 * Initialize data structures to iterate from first combination
		 */
		private void init() {

			Set keys = m_facts.keySet();
			m_pkNodes = new Vector(keys.size());
			
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				ObjectFactParamKey paramKey = (ObjectFactParamKey)iter.next();
				HashMap pkFacts = (HashMap)m_facts.get(paramKey);
				PKNode node = new PKNode(paramKey, pkFacts);
				m_pkNodes.add(node);
			}
			
			m_curPKNodeIter = m_pkNodes.iterator();
		}
		
		/**
		 * Moves internal data structures to the next combination in line.
		 * Return false if there are no more combinations to move to.
		 */
		private boolean moveToNext() {
			
			// Counts like an odometer: the first key advances, and when its relevant values run out
			// it is reset to its first relevant value and the next key advances, so every
			// combination of the keys' values is reached.
			Iterator iter = m_pkNodes.iterator();
			while (iter.hasNext()) {
				PKNode node = (PKNode)iter.next();
				if (node.nextParamValue()) {
					return true;
				}
				if (!node.moveToStart()) {
					// nextParamValue leaves the old value in place when it fails, so a key without
					// relevant values has to be cleared here.
					node.m_paramValue = null; // No relevant param value
				}
			}
			return false;
		}
		
		/**
		 * Inner class to maintain a node representation of paramKey, paramValue and the
		 * underlying facts.
		 */
		private class PKNode {
			
			private ObjectFactParamKey m_paramKey;
			private HashMap m_pkFacts;
			private Iterator m_curElement;
			private ObjectFactParamValue m_paramValue;
			private HashMap m_factValues; // values for the current param value
			private Vector m_irrelevantParamValues;
			
			
			/**
			 * PKNode Constructor
			 */
			public PKNode(ObjectFactParamKey pKey, HashMap pkFacts) {
				m_paramKey = pKey;
				m_pkFacts = pkFacts;
				
				m_irrelevantParamValues = new Vector();
				// Irrelevant values are collected once. The iteration itself skips them, and they
				// are added back into each combination separately.
				Iterator iter1 = pkFacts.keySet().iterator();
				while (iter1.hasNext()) {
					ObjectFactParamValue pValue = (ObjectFactParamValue)iter1.next();
					if (pValue.isIrrelevant()) {
						m_irrelevantParamValues.add(pValue);
					}
				}
				
				// Positions the node on its first relevant value. When there is none, m_paramValue
				// stays null.
				moveToStart();
			}
			
			/**
			 * Move to start of node
			 */
			public boolean moveToStart() {
				m_curElement = m_pkFacts.keySet().iterator();
				return nextParamValue();
			}
			
			/**
			 * moves to the next relevant param value and sets
			 * m_paramValue and m_factValues to the value of the
			 * new ParamValue
			 */
			public boolean nextParamValue() {
				
				while (m_curElement.hasNext()) {
					ObjectFactParamValue pv = (ObjectFactParamValue)m_curElement.next();
					// Irrelevant values are never chosen as the current value.
					if (!pv.isIrrelevant()) {
						m_paramValue = pv;
						m_factValues = (HashMap)m_pkFacts.get(m_paramValue);
						return true;
					}
				}
				
				return false;
			}
		}
	}

	
	/**
	 * Helper inner-class for CombinationIter to store a combination of
	 * fact values in the HashMap and the ParamKeyValuePair to which these facts apply.
	 */
	private class CombinationMember {
		
		/**
		 * The paramKey-Value pair to which the facts in <code>m_factValues</code> apply.
		 */
		public ParamKeyValuePair m_pair;
		
		/**
		 * Facts to apply to the paramKey - paramValue pair in <code>m_pair</code>
		 */
		public HashMap m_factValues;
	}
}

/*
 * Holds one rule's condition nodes and its terminal action node, and wires them into a Rete
 * network. Conditions are added in order with addCondition. createReteNetwork then keeps pairing
 * nodes into JoinNode objects until one root is left, and hangs the terminal node from that root.
 * Predicates can be rebuilt from the conditions by folding them with ASTLOPNode, and facts enter
 * through assertFacts. The facts-presented flag is stored negated, so a new rule reports true
 * until setFactsPresented(false) is called.
 */
package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class ReteRule
{
	/**
	 * Condition nodes in insertion order. This stays null until the first addCondition, and equals
	 * and assertFacts treat null differently from a filled collection.
	 */
	private Collection m_conditionNodes;
	private TerminalNode m_actionNode;
	private boolean m_factsNotPresented;
	
	public ReteRule(TerminalNode actionNode)
	{
		m_actionNode = actionNode;
	}

	/**
	 * Rules are equal when their action nodes are equal and their condition nodes match pairwise
	 * in iteration order. A null condition collection equals only another null one. This throws
	 * NullPointerException when this rule's action node is null.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof ReteRule))
			return false;
		ReteRule test = (ReteRule)o;
		boolean result = m_actionNode.equals(test.m_actionNode);
		if (!result)
			return false;
		if (m_conditionNodes == null)
		{
			if (test.m_conditionNodes == null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (test.m_conditionNodes == null)
				return false;
			// Check the condition node next...
			if (m_conditionNodes.size() != test.m_conditionNodes.size())
				return false;
			// Loop through and make sure they are the same.
			Iterator iter = test.m_conditionNodes.iterator();
			Iterator testIter = m_conditionNodes.iterator();
			// The sizes were already found equal, so both iterators run out together.
			while (testIter.hasNext() && iter.hasNext())
			{
				ReteConditionNode testNode = (ReteConditionNode)testIter.next();
				ReteConditionNode node = (ReteConditionNode)iter.next();
				result = testNode.equals(node);
				if (!result)
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Besides attaching the agenda to the action node, this calls clearMemory on every condition
	 * node. Join nodes built by createReteNetwork are not visited here.
	 */
	public void setAgenda(Agenda agenda)
	{
		if (m_actionNode != null)
			m_actionNode.attachAgenda(agenda);
		// We should clear the condition nodes as well...
		if (m_conditionNodes != null)
		{
			Iterator iter = m_conditionNodes.iterator();

			while(iter.hasNext())
			{
				ReteConditionNode node = (ReteConditionNode)iter.next();
				node.clearMemory();
			}
		}
	}

	/**
	 * Registers the node both here and on the action node. A null action node throws only after
	 * the node is already stored in m_conditionNodes.
	 */
	public void addCondition(ReteConditionNode node)
	{
		if (m_conditionNodes == null)
			m_conditionNodes = new Vector();
		m_conditionNodes.add(node);
		m_actionNode.addCondition(node);
	}

	public Collection getConditionNodes()
	{
		return m_conditionNodes;
	}

	public TerminalNode getActionNode()
	{
		return m_actionNode;
	}

	public Collection getActionStatements()
	{
		return ((m_actionNode == null) ? null : m_actionNode.getActionStatements());
	}

	/**
	 * Unions the pattern sets of all condition nodes, skipping nodes that return null. An empty
	 * union comes back as null rather than an empty set.
	 */
	public HashSet getRequiredFactPatternsForConds(INodeHelper helper)
	{
		HashSet requiredFactPatterns = new HashSet();

		if (m_conditionNodes != null)
		{
			Iterator iter = m_conditionNodes.iterator();

			while (iter.hasNext())
			{
				ReteConditionNode node = (ReteConditionNode)iter.next();
				HashSet set = node.getRequiredFactPatterns(helper);
				if (set != null)
					requiredFactPatterns.addAll(set);
			}
		}
		return requiredFactPatterns.size() == 0 ? null : requiredFactPatterns;
	}

	/**
	 * When the conditions give null, the action node's own set is returned as is instead of being
	 * merged into a new set.
	 */
	public HashSet getRequiredFactPatterns(INodeHelper helper)
	{
		HashSet requiredFactPatterns = getRequiredFactPatternsForConds(helper);
		if (m_actionNode != null)
		{
			HashSet actionSet = m_actionNode.getRequiredFactPatterns(helper);
			if (actionSet != null)
			{
				if (requiredFactPatterns == null)
					requiredFactPatterns = actionSet;
				else
					requiredFactPatterns.addAll(actionSet);
			}
		}
		return (requiredFactPatterns != null && requiredFactPatterns.size() > 0) ? requiredFactPatterns : null;
	}

	/**
	 * Example with conditions [A, B, C], where only B and C share a parameter key. On the first
	 * pass, A joins neither, so it is paired with B, giving [C, J(A,B)]. On the second pass, C
	 * shares a key with J(A,B), giving [J(C, J(A,B))]. A single condition gets the terminal node
	 * directly.
	 */
	public void createReteNetwork(INodeHelper helper)
	{
		// Create the Rete Network.
		if (m_conditionNodes == null || m_conditionNodes.size() <= 0)
			return;

		IReteNode left;
		IReteNode right;
		// A working copy, so m_conditionNodes keeps only the original condition nodes.
		Vector attachableNodes = new Vector(m_conditionNodes);
		while (attachableNodes.size() > 1)
		{
			left = (IReteNode)attachableNodes.get(0);
			int i;
			// The size is captured before the scan because join changes the vector. i only reaches
			// size when no partner was found, since a successful join breaks out first.
			int size = attachableNodes.size();

			for (i = 1; i < attachableNodes.size(); ++i)
			{
				right = (IReteNode)attachableNodes.get(i);

				if (canBeJoined(left, right, helper))
				{
					join(left, right, attachableNodes);
					break;
				}
			}

			// This fallback makes every pass shrink the list by exactly one, so the loop always
			// ends.
			if (i >= size) // They can't be joined, just attach them in order.
			{
				right = (IReteNode)attachableNodes.get(1);
				join(left, right, attachableNodes);
			}
		}
		left = (IReteNode)attachableNodes.get(0);

		if (left instanceof ReteConditionNode)
			((ReteConditionNode)left).attachChild(m_actionNode);
		else if (left instanceof JoinNode)
			((JoinNode)left).attachChild(m_actionNode);
	}

	/**
	 * Builds a new rule with a new terminal node and new condition nodes. These reuse the same
	 * action statements, priority and predicate objects, and the network is then rebuilt for the
	 * copy.
	 */
	public ReteRule copyReteNetwork(INodeHelper helper)
	{
		ReteRule copyRule = new ReteRule(new TerminalNode(m_actionNode.getActionStatements(), m_actionNode.getRulePriority()));

		if (m_conditionNodes != null)
		{
			Iterator iter = m_conditionNodes.iterator();
			while (iter.hasNext())
			{
				ReteConditionNode rcn = (ReteConditionNode)iter.next();
				ReteConditionNode copyRcn = new ReteConditionNode(rcn.getPredicate());
				copyRule.addCondition(copyRcn);
			}
			copyRule.createReteNetwork(helper);
			return copyRule;
		}
		else
			return copyRule;
	}

	/**
	 * Folds left with the flag true. For A, B, C the result is ASTLOPNode(ASTLOPNode(A, B), C). A
	 * single condition returns its own predicate, and null or empty conditions give null.
	 */
	public IPredicateNode getPredicate()
	{
		if (m_conditionNodes == null)
			return null;
		IPredicateNode prevNode = null;
		Iterator iter = m_conditionNodes.iterator();

		while (iter.hasNext())
		{
			ReteConditionNode rcn = (ReteConditionNode)iter.next();
			if (prevNode == null)
				prevNode = rcn.getPredicate();
			else
				prevNode = new ASTLOPNode(0, true, prevNode, rcn.getPredicate());
		}
		return prevNode;
	}

	public boolean wereFactsPresented()
	{
		return !m_factsNotPresented;
	}

	public void setFactsPresented(boolean value)
	{
		m_factsNotPresented = !value;
	}

	/**
	 * The same left fold across rules, but with the flag false. Rules whose getPredicate is null
	 * are skipped, and null is returned if none remain.
	 */
	public static IPredicateNode getPredicate(Collection reteRules)
	{
		if (reteRules == null || reteRules.size() == 0)
			return null;

		// Here we are going to do an AND between the various rules.
		Vector andNodes = new Vector();
		Iterator iter = reteRules.iterator();
		while (iter.hasNext())
		{
			ReteRule rule = (ReteRule)iter.next();
			IPredicateNode pNode = rule.getPredicate();
			if (pNode != null)
				andNodes.add(pNode);
		}

		IPredicateNode prevNode = null;
		Iterator iter1 = andNodes.iterator();
		while (iter1.hasNext())
		{
			IPredicateNode pNode = (IPredicateNode)iter1.next();
			if (prevNode == null)
				prevNode = pNode;
			else
				prevNode = new ASTLOPNode(0, false, prevNode, pNode);
		}
		return prevNode;
	}

	/**
	 * Returns a flat list of every condition predicate in rule order. Unlike getPredicate, a null
	 * reteRules argument throws here.
	 */
	public static Vector getPredicates(Collection reteRules)
	{
		Vector predicates = new Vector();
		Iterator iter = reteRules.iterator();

		while (iter.hasNext())
		{
			ReteRule rr = (ReteRule)iter.next();
			Collection cNodes = rr.getConditionNodes();
			if (cNodes != null)
			{
				Iterator it = cNodes.iterator();
				while (it.hasNext())
				{
					ReteConditionNode rcn = (ReteConditionNode)it.next();
					predicates.add(rcn.getPredicate());
				}
			}
		}
		return predicates;
	}

	/**
	 * Two nodes are joinable when any non-null pattern on the left shares a parameter key with any
	 * non-null pattern on the right. If either side has no patterns, they are not joinable.
	 */
	private boolean canBeJoined(IReteNode left, IReteNode right, INodeHelper helper)
	{
		HashSet leftSet = left.getRequiredFactPatterns(helper);
		HashSet rightSet = right.getRequiredFactPatterns(helper);
		if (leftSet == null || rightSet == null)
			return false;

		Iterator lIter = leftSet.iterator();
		
		while (lIter.hasNext())
		{
			IFactPattern ifp = (IFactPattern)lIter.next();
			if (ifp != null && canBeJoined(ifp, rightSet))
				return true;
		}
		return false;
	}
	
	private boolean canBeJoined(IFactPattern lPattern, HashSet rightSet)
	{
		Iterator rIter = rightSet.iterator();

		while (rIter.hasNext())
		{
			IFactPattern ifp = (IFactPattern)rIter.next();
			if (ifp != null && canBeJoined(lPattern, ifp))
				return true;
		}
		return false;
	}

	private boolean canBeJoined(IFactPattern lPattern, IFactPattern rPattern)
	{
		ObjectFactParamKey rpKey = rPattern.getParameterKey();
		ObjectFactParamKey lpKey = lPattern.getParameterKey();
		// A null right key never matches, even when the left key is also null.
		if (rpKey != null && rpKey.equals(lpKey))
			return true;
		else
			return false;
	}

	/**
	 * Replaces both nodes in the list with the new JoinNode, and attaches it as a child of each
	 * input.
	 */
	private static void join(IReteNode left, IReteNode right, Vector attachableNodes)
	{
		JoinNode joinNode = new JoinNode(left, right);
		attachableNodes.remove(left);
		attachableNodes.remove(right);
		// The join is appended at the end. So after joining A and C in [A, B, C], the next pass
		// starts from B with [B, J(A,C)].
		attachableNodes.add(joinNode);

		if (left instanceof ReteConditionNode)
			((ReteConditionNode)left).attachChild(joinNode);
		else if (left instanceof JoinNode)
			((JoinNode)left).attachChild(joinNode);

		if (right instanceof ReteConditionNode)
			((ReteConditionNode)right).attachChild(joinNode);
		else if (right instanceof JoinNode)
			((JoinNode)right).attachChild(joinNode);
	}

	/**
	 * With conditions, each condition node receives the whole tuple, with null for the other
	 * arguments. The action node is asserted directly only when the rule has no conditions.
	 */
	public void assertFacts(FactsTuple facts, ILogger logger, INodeHelper helper, IReteEventListener listener) throws RuleEvaluationException
	{
		if (m_conditionNodes != null)
		{
			Iterator iter = m_conditionNodes.iterator();
			while (iter.hasNext())
			{
				ReteConditionNode node = (ReteConditionNode)iter.next();
				node.assertFacts(null, facts, null, logger, helper, listener);
			}
		}
		else if (m_actionNode != null)
			m_actionNode.assertFacts(null, null, null, logger, helper, listener);
	}
	
	public String toString()
	{
		StringBuffer output = new StringBuffer("ReteRule:");

		// Print conditions nodes:
		if (m_conditionNodes != null)
		{
			int i = 0;
			Iterator iter = m_conditionNodes.iterator();

			while (iter.hasNext())
			{
				// Conditions are numbered from 0 in iteration order.
				output.append("\nCondition " + i + "\n");
				ReteConditionNode node = (ReteConditionNode)iter.next();
				output.append(node.toString());
				++i;
			}
		}
		if (m_actionNode != null)
			output.append(m_actionNode.toString());
		return output.toString();
	}
}

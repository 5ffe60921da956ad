/*
 * Wraps the FactsTuple of facts matched for a rule's conditions. It is set once at construction
 * and only read afterwards.
 */
package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.FactsTuple;

import java.io.Serializable;

public class WorkingMemory implements Serializable
{
	private FactsTuple m_factsForConds;

	public WorkingMemory(FactsTuple factsForConds)
	{
		m_factsForConds = factsForConds;
	}
	
	public FactsTuple getFactsForConds()
	{
		return m_factsForConds;
	}
}

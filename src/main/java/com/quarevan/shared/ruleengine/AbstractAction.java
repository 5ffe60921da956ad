/*
 * Base state shared by rule actions: the action statement, the parameter tuple it runs with, a
 * reset flag, and the triggering node and conditions, which are transient.
 */
package com.quarevan.shared.ruleengine;

import com.quarevan.shared.rete.ParameterTuple;

import java.io.Serializable;
import java.util.Collection;

public abstract class AbstractAction implements IAction, Serializable{
	protected IActionStatement m_stmt;
	protected ParameterTuple m_paramTuple;
	protected boolean m_wasReset;
	/**
	 * Default serialization leaves these transient fields out.
	 */
	protected transient TerminalNode m_trigger;
	protected transient Collection m_conditions;
	
	public IActionStatement getActionStatement() {
		return m_stmt;
	}

	public TerminalNode triggeredBy() {
		return m_trigger;
	}

	public ParameterTuple getParameterTuple() {
		return m_paramTuple;
	}

	public void setParameterTuple(ParameterTuple tuple){
		m_paramTuple = tuple;
	}

	public Collection getConditions() {
		return m_conditions;
	}
	
	/**
	 * Marks the action as reset and drops its tuple; wasFired reports this flag.
	 */
	public void reset(){
		m_wasReset = true;
		m_paramTuple = null;
	}
	
	public boolean wasFired(){
		return m_wasReset;
	}
}

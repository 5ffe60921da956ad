/*
 * Condition node that evaluates to true or false on facts, can be negated, and renders a table
 * form or simple query conditions.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;

public interface IPredicateNode extends INode
{
  boolean evaluate(FactsTuple facts, StringBuffer message, INodeHelper helper) throws ParseException;

  void negate();

  TableForm toTableForm();
  Collection toSimpleQueryConditions();
}

/*
 * Value-producing expression node: computes a result from a facts tuple, renders a table form and
 * reports its result class.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;

import java.io.Serializable;

public interface IArithmeticNode extends INode, Serializable
{
  Object calculate(FactsTuple tuple, StringBuffer message, INodeHelper helper) throws ParseException;
  String toTableForm();
  Class getTypeClass(INodeHelper helper);
}

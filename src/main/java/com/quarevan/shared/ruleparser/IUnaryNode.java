package com.quarevan.shared.ruleparser;

/*
 * Node which can either be a predicate node or an arithmetic node depending on the
 * child node.
 */
public interface IUnaryNode
{
  /**
   * Builds this node's predicate form around the given arithmetic operand.
   */
  IPredicateNode asPredicateNode(IArithmeticNode operand);
}

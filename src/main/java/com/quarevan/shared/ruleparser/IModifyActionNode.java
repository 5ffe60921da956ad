package com.quarevan.shared.ruleparser;

/*
 * Node which can supply a modify action statement.
 */
public interface IModifyActionNode
{
  /*
   * Return the modify action statement for the supplied assigned attribute.
   */
  ASTModifyActionStatement asActionNode(ASTAttributeIdentifier assignedAttribute);
}

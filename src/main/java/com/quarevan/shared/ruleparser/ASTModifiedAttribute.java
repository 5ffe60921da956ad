/*
 * Parse-tree node holding one attribute identifier as its single child; getAttributeIdentifier
 * returns that child, or null unless exactly one child exists.
 */
package com.quarevan.shared.ruleparser;

public class ASTModifiedAttribute extends SimpleNode {

  public ASTModifiedAttribute(int id) {
    super(id);
  }

  public ASTModifiedAttribute(ASTAttributeIdentifier attrId, int id) {
    super(id);
    // The identifier becomes child 0, the slot getAttributeIdentifier reads.
    jjtAddChild(attrId, 0);
  }
  public ASTModifiedAttribute(RuleParser p, int id) {
    super(p, id);
  }

  public Node deepCopy() 
  {
  	ASTModifiedAttribute copyNode = new ASTModifiedAttribute(parser, id);
  	copyMembers(copyNode);
  	return copyNode;
  }
 
  	public ASTAttributeIdentifier getAttributeIdentifier()
  	{
  		int numChildren = jjtGetNumChildren();
  		if (numChildren != 1) return null;
  		return (ASTAttributeIdentifier) jjtGetChild(0);
  	}
}

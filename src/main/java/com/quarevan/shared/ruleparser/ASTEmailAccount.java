/*
 * Wraps a single attribute identifier child and exposes that identifier and the parameter key of
 * its resolved fact pattern.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;

public class ASTEmailAccount extends SimpleNode
{
  public ASTEmailAccount(int id)
  {
    super(id);
  }
  
  public ASTEmailAccount(ASTAttributeIdentifier attrId, int id)
  {
    super(id);
    this.jjtAddChild(attrId, 0);
  }

  public ASTEmailAccount(RuleParser p, int id)
  {
    super(p, id);
  }

  public Node deepCopy()
  {
    ASTEmailAccount copyNode = new ASTEmailAccount(parser, id);
    copyMembers(copyNode);
    return copyNode;
  }
  
  /**
   * Returns null unless there is exactly one child.
   */
  public ASTAttributeIdentifier getAttributeIdentifier()
  {
    int numChildren = this.jjtGetNumChildren();
    if ( numChildren != 1 )
      return null;
    return (ASTAttributeIdentifier)this.jjtGetChild(0);
  }
  
  /**
   * Needs the single identifier child to be present. It returns null until semantic analysis has
   * set the identifier's fact pattern.
   */
  public ObjectFactParamKey getParamKey()
  {
    AttributeFactPattern afp = this.getAttributeIdentifier().getAttributeFactPattern();
    if ( afp == null )
      return null;
    return afp.getParameterKey();
  }
}

/*
 * A literal node for quoted string text. Each constructor sets kind to the same value, and the
 * value constructor stores Utils.addApostrophe's result in m_chars, the field that equality,
 * copying and toString rely on.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.utils.Utils;

public class ASTStringLiteral extends ASTLiteral
{
  public ASTStringLiteral(int id)
  {
    super(id);
    
    kind = 226;
  }

  // -----------------------------------------------------------------------------------------
  
  public ASTStringLiteral(RuleParser p, int id)
  {
    super(p, id);
    
    kind = 226;
  }
  
  // -----------------------------------------------------------------------------------------
  
  public ASTStringLiteral(TableCellParser p, int id)
  {
    super(p, id);
    
    kind = 226;
  }

  // -----------------------------------------------------------------------------------------
  
  public ASTStringLiteral(int id, String value)
  {
    super(id);
    
    kind = 226;
    
    // m_chars holds exactly what Utils.addApostrophe returns for the given value.
    m_chars = Utils.addApostrophe(value, true, false);
  }

  // -----------------------------------------------------------------------------------------
  
  @Override
  public boolean equals(Object o)
  {
      if (!(o instanceof ASTStringLiteral))
          return false;
      
      ASTStringLiteral that = (ASTStringLiteral)o;
      
      // Only m_chars is compared, so kind and tag expressions do not affect equality.
      return m_chars.equals(that.m_chars);
  }
  
  // -----------------------------------------------------------------------------------------
  
  @Override
  public Node deepCopy()
  {
    ASTStringLiteral copyNode = new ASTStringLiteral(parser, id);
    
    copyMembers(copyNode);
    
    copyNode.m_chars = m_chars;
    copyNode.kind = kind;
    // The copy shares the same m_tagExpressions reference instead of getting its own collection.
    copyNode.m_tagExpressions = m_tagExpressions;
    
    return copyNode;
  }

  // -----------------------------------------------------------------------------------------
  
  @Override
  public String toString()
  {
      return "String Literal " + m_chars;
  }
}

/*
 * A tag either wraps one arithmetic expression with an optional display format, or is a section
 * marker that has no child and carries only its special text. The section tests compare that text
 * with the two constants, ignoring case. The text form rebuilds the tag from the expression and
 * the raw format.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.utils.Utils;

public class ASTTagStatement extends SimpleNode
{
  public static final String START_SECTION = "SECTION_START";
  public static final String END_SECTION = "SECTION_END";

  /**
   * The raw format as parsed. getFormat returns it through Utils.stripApostrophe.
   */
  public String m_format;
  /**
   * A non-null value marks a marker tag, which has no expression child.
   */
  String m_special;

  public ASTTagStatement(int id)
  {
    super(id);
  }

  public ASTTagStatement(RuleParser p, int id)
  {
    super(p, id);
  }

  public ASTTagStatement(IArithmeticNode arNode, String format)
  {
    super(0);
    jjtAddChild((SimpleNode)arNode, 0);
    m_format = format;
  }

  /**
   * Builds a marker tag with no children, for example new ASTTagStatement(START_SECTION).
   */
  public ASTTagStatement(String special)
  {
    super(0);
    m_special = special;
  }

  public IArithmeticNode getArithmeticNode()
  {
    // Marker tags answer null here, and renaming and toFullForm rely on that null to take the
    // marker path.
    return m_special != null ? null : (IArithmeticNode)jjtGetChild(0);
  }

  public boolean isSectionStart()
  {
    // The match ignores case, so section_start also counts.
    if (m_special != null && m_special.equalsIgnoreCase(START_SECTION))
      return true;
    else
      return false;
  }

  public boolean isSectionEnd()
  {
    if (m_special != null && m_special.equalsIgnoreCase(END_SECTION))
      return true;
    else
      return false;
  }

  public String getFormat()
  {
    return m_format == null ? null : Utils.stripApostrophe(m_format);
  }

  public Node deepCopy()
  {
    ASTTagStatement copyNode = new ASTTagStatement(parser, id);
    copyMembers(copyNode);
    copyNode.m_format = m_format;
    copyNode.m_special = m_special;
    return copyNode;
  }

  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    IArithmeticNode arNode = getArithmeticNode();
    return arNode == null ? false : arNode.elementsRenamed(renamedElements, helper);
  }

  /**
   * For example, expression x with format '0.00' gives "x,'0.00'"; a format holding a comma is
   * written after "@", "x@'#,##0.00'", so that the tag reads back. A marker renders as its
   * m_special text.
   */
  public String toFullForm()
  {
    IArithmeticNode arNode = getArithmeticNode();
    return arNode == null ?
            m_special :
            new StringBuilder(String.valueOf(arNode.toFullForm())).append(m_format == null ? "" : (m_format.indexOf(',') == -1 ? "," : "@") + m_format).toString();
  }
}

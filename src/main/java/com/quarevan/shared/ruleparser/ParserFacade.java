/*
 * Holds whichever parser the constructor received and returns the root of its jjtree, checking
 * RuleParser first; it yields null when that parser is null.
 */
package com.quarevan.shared.ruleparser;

public class ParserFacade
{
  private RuleParser m_ruleParser;
  private TableCellParser m_tableParser;

  public ParserFacade(RuleParser parser)
  {
    m_ruleParser = parser;
  }

  public ParserFacade(TableCellParser parser)
  {
    m_tableParser = parser;
  }

  public Node getRootNode()
  {
    if (m_ruleParser != null)
      return m_ruleParser.jjtree.rootNode();

    if (m_tableParser != null)
      return m_tableParser.jjtree.rootNode();

    return null;
  }
}

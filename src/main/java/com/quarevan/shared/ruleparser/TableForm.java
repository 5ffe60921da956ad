package com.quarevan.shared.ruleparser;

import java.io.Serializable;

/**
 * Decision-table form of a condition or action: the column it belongs to (an attribute or a
 * reserved word) and the cell text, which TableCellParser reads back. A null column means the cell
 * holds the whole expression.
 */
public class TableForm implements Serializable
{
  private IArithmeticNode m_column;
  private String m_cell;

  public TableForm(IArithmeticNode column, String cell)
  {
    m_column = column;
    m_cell = cell;
  }

  public IArithmeticNode getColumn()
  {
    return m_column;
  }

  public String getCell()
  {
    return m_cell;
  }
}

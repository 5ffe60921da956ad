package com.quarevan.shared.ruleparser;

/**
 * Thrown when an element of a rule-language expression has no equivalent in the target query
 * language (SQL or LDAP).
 */
public class UnsupportedSQLElementException extends Exception
{
  private String m_elementName;

  public UnsupportedSQLElementException(String elementName)
  {
    super(elementName);
    m_elementName = elementName;
  }

  public String getElementName()
  {
    return m_elementName;
  }
}

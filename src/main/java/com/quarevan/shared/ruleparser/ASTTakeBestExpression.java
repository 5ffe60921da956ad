/*
 * Wraps a single attribute identifier, held as the first child, and passes almost every query
 * straight to it. That covers evaluation, fact patterns, the text, table and SQL forms, and
 * renaming. The node adds no arithmetic or predicate nodes below itself, reports Integer as its
 * type, and has no LDAP form.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class ASTTakeBestExpression extends SimpleNode implements IArithmeticNode
{
  public ASTTakeBestExpression(int id)
  {
    super(id);
  }

  public ASTTakeBestExpression(RuleParser p, int id)
  {
    super(p, id);
  }

  public Node deepCopy()
  {
    ASTTakeBestExpression copyNode = new ASTTakeBestExpression(parser, id);
    copyMembers(copyNode);
    return copyNode;
  }

  /**
   * A one-element list holding the wrapped identifier node itself.
   */
  public Collection getAttributeIdentifiers()
  {
    Vector results = new Vector(1);
    results.add(getAttributeIdentifier());
    return results;
  }

  public ASTAttributeIdentifier getAttributeIdentifier()
  {
    // The first child must be an ASTAttributeIdentifier; any other child type makes the cast throw
    // ClassCastException.
    return (ASTAttributeIdentifier)jjtGetChild(0);
  }

  public void validate(IDomainVersion domainVersion) throws IntegrityException
  {

  }

  public HashSet getRequiredFactPatterns(INodeHelper helper)
  {
    return getAttributeIdentifier().getRequiredFactPatterns(helper);
  }

  public String toFullForm()
  {
    return getAttributeIdentifier().toFullForm();
  }

  public Object calculate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException
  {
    return getAttributeIdentifier().calculate(tuple, logBuffer, helper);
  }

  /**
   * A fixed answer that ignores both the helper and the wrapped attribute's own type.
   */
  public Class getTypeClass(INodeHelper helper)
  {
    return Integer.class;
  }

  public String toTableForm()
  {
    return getAttributeIdentifier().toTableForm();
  }

  public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
  {
    return getAttributeIdentifier().toSQL(sqlHelper);
  }

  public String toLDAP(ILDAPBuilderHelper helper) throws Exception
  {
    throw new UnsupportedSQLElementException(toFullForm());
  }

  /**
   * Null rather than listing the identifier, so walks of the arithmetic tree stop at this node.
   */
  public Collection getChildArithmeticNodes()
  {
    return null;
  }

  public Collection getChildPredicates()
  {
    return null;
  }

  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    return getAttributeIdentifier().elementsRenamed(renamedElements, helper);
  }
}

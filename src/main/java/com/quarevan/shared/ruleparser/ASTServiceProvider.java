/*
 * Names the object that offers a requested service through a single attribute identifier held as
 * its first child. Almost every query and conversion, such as text, SQL, evaluation, required fact
 * patterns and renames, is passed straight on to that identifier. The value type is always
 * reported as String, and LDAP output is not supported.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class ASTServiceProvider extends SimpleNode implements IArithmeticNode
{
  public ASTServiceProvider(int id)
  {
    super(id);
  }

  public ASTServiceProvider(RuleParser p, int id)
  {
    super(p, id);
  }

  @Override
  public Node deepCopy()
  {
    ASTServiceProvider copyNode = new ASTServiceProvider(parser, id);
    copyMembers(copyNode);
    return copyNode;
  }

  public Collection getAttributeIdentifiers()
  {
    // Always returns a one-element collection holding the provider's attribute, never null.
    Vector results = new Vector(1);
    results.add(getAttributeIdentifier());
    return results;
  }

  public ASTAttributeIdentifier getAttributeIdentifier()
  {
    // The first child is assumed to be an ASTAttributeIdentifier; any other node type there causes
    // a ClassCastException.
    return (ASTAttributeIdentifier) jjtGetChild(0);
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

  public Class getTypeClass(INodeHelper helper)
  {
    // Fixed as String whatever the type of the underlying attribute.
    return String.class;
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
    // Always throws, with the rule text of the provider as the message.
    throw new UnsupportedSQLElementException(toFullForm());
  }

  public Collection getChildArithmeticNodes()
  {
    // Null here, and for child predicates below, so a tree walk treats the provider as a leaf.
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

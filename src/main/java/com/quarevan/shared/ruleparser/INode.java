package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.HashSet;

/*
 * Base interface for the nodes built by the rule parser
 */
public interface INode
{
  /*
   * Get the set of fact patterns which are required in the RETE network in order to be able to evaluate this tree.
   */
  HashSet getRequiredFactPatterns(INodeHelper helper);
  
  /*
   * Get the attribute identifiers contained within the expression.
   * If no attribute identifiers were found, null will be returned.
   */
  Collection getAttributeIdentifiers();
  
  /*
   * Return any child arithmetic valuation expressions contained within this node or its children.
   */
  Collection getChildArithmeticNodes();
  
  /*
   * Return any child predicates contained within this expression node.
   */
  Collection getChildPredicates();  
  
  /**
   * toSQL and toLDAP throw where a node has no equivalent. Aggregate and arithmetic nodes do so
   * for LDAP.
   */
  String toFullForm();
  String toSQL(ISQLBuilderHelper sqlHelper) throws Exception;
  String toLDAP(ILDAPBuilderHelper ldapHelper) throws Exception;
  
  /*
   * Apply the renamed elements to this node. Returns true if any elements had to be renamed.
   */
  boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper);
  
  /*
   * Check that the elements referenced within the expression are still valid, throwing an IntegrityException if not.
   */
  void validate(IDomainVersion domainVersion) throws IntegrityException;;
}

/*
 * Contract for action statements in a rule: report attribute identifiers, render full and table
 * forms, apply renames while reporting whether any changed, and validate against a domain version.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;

/*
 * Node representing an action statement.
 */
public interface IActionNode
{
  Collection getAttributeIdentifiers();
  String toFullForm();
  TableForm toTableForm();
  boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper);
  void validate(IDomainVersion domainVersion) throws IntegrityException;;
}

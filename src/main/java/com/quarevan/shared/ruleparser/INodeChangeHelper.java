package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

/**
 * Context handed to elementsRenamed while it rewrites attribute paths.
 */
public interface INodeChangeHelper
{
  /*
   * Check whether the attribute path is still valid after the supplied renames and return the path to use.
   */
  String checkAttributePath(String attributePath, RenamedElements renamedElements);
  
  /**
   * Gives the owner name used before the renames are applied.
   */
  String getOldTemplateOwner();
  
  IDomainVersion getDomainVersion();
}

/*
 * Acts as a placeholder controller for business rules: save, rename handling and the integrity
 * check each do nothing and return null. Rule collections in this package are written through the
 * model engine by other controllers, such as the process controller.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Model controller for business rules.
 */
public class RuleModelController
	extends AbstractModelController
	implements IElementModelController
{
	/**
	 * Does nothing; always returns null.
	 */
	public IConfigurationElement saveChanges(IConfigurationElement oldElement,
						 IConfigurationElement newElement,
						 Object[] additionalData,
						 RenamedElements renamedElements,
						 IDomainVersion domainVersion)
		throws Exception
	{
		// Nothing is stored, so the caller receives no saved element.
		return null;
	}

	/**
	 * Does nothing; always returns null.
	 */
	public ReplaceElement elementsRenamed(RenamedElements renamedElements,
					      IDomainVersion domainVersion)
		throws Exception
	{
		return null;
	}

	/**
	 * Performs no checks; always returns null.
	 */
	public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci,
					 IDomainVersion domainVersion)
	{
		// This returns null, not an empty collection, so a caller that iterates the result must
		// check for null first.
		return null;
	}
}

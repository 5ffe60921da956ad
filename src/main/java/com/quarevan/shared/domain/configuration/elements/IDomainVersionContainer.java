/*
 * A single callback, notifyImported, for objects that are told about an import.
 */
package com.quarevan.shared.domain.configuration.elements;

public interface IDomainVersionContainer 
{
	void notifyImported();
}

/*
 * Describes a domain as an element container of named versions. Callers can look up a version by
 * name, or the current, test and in-development versions, read and change a version's state, and
 * read info strings and the live and test database names.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;

import java.util.Collection;
import java.util.Hashtable;

public interface IDomain
	extends IElementContainer
{
	int getId();
	Collection getVersions();
	/**
	 * These version lookups can throw ResourceUnavailableException, so callers must handle a
	 * version that cannot be loaded.
	 */
	IDomainVersion getVersion(String versionName) throws ResourceUnavailableException;
	IDomainVersion getCurrentVersion() throws ResourceUnavailableException;
	IDomainVersion getTestVersion() throws ResourceUnavailableException;
	IDomainVersion getInDevelopmentVersion() throws ResourceUnavailableException;
	/**
	 * Returned as a raw Hashtable; its key and value types are not fixed here.
	 */
	Hashtable getVersionInformations();
	int getVersionState(String versionName);
	void changeVersionState(String versionName, int state) throws ResourceUnavailableException;
	String getCurrentVersionInfo();
	String getTestVersionInfo();
	String getInDevelopmentVersionInfo(); 
	String getDatabaseName();
	String getTestDatabaseName();
}

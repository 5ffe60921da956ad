package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

/**
* Objects implementing this interface know how to resolve versions
* of the previous model versions.
*/
public interface IDomainVersionResolver
{
	/**
	* @returns Minimum model version this resolver can work with
	*/
	VersionInfo getMinVersion();

	/**
	* @returns Maximum model version this resolver can work with
	*/
	VersionInfo getMaxVersion();
	
	/**
	Check is the resolver supports resolvement of the
	specified version of the domain.
	*/
	boolean canResolve(IDomainVersion domainVersion);
	
	/**
	* Will modify the provided domain version in order to
	* make it compatible with the later versions.
	*/
	void resolveVersion(IDomainVersion domainVersion); 
}

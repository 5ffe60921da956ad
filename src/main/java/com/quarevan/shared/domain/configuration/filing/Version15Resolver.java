/*
 * Removes the IncomingEmail notification definition and the EmailSender entity definition from
 * models up to version 0.16; canResolve accepts every domain version.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

public class Version15Resolver implements IDomainVersionResolver
{
	public VersionInfo getMinVersion()
	{
		return new VersionInfo(0, 0);
	}
	
	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0, 16);
	}

	public boolean canResolve(IDomainVersion domainVersion)
	{
		return true;
	}
	
	/**
	 * Both removals go by name and run whether or not the elements exist.
	 */
	public void resolveVersion(IDomainVersion domainVersion)
	{
		domainVersion.removeNotificationDefinition("IncomingEmail");
		domainVersion.removeEntityDefinition("EmailSender");
	}
}

/*
 * Upgrades a domain version in the new state by appending a TimeFinished attribute to the BAS_UDPE
 * entity definition. If the definition is absent or already has an attribute of that name, nothing
 * changes.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;

import java.util.Collection;
import java.util.Vector;

/**
 * 
 * Adds the TimeFinished attribute to the BAS_UDPE entity if not already present
 * 
 */
public class Version26Resolver implements IDomainVersionResolver
{

	public VersionInfo getMinVersion()
	{
		return new VersionInfo(0,0);
	}
	
	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0,26);
	}
	
	public boolean canResolve(IDomainVersion domainVersion)
	{
		int state = domainVersion.getState();
		if(state == IDomainVersion.STATE_NEW)
			return true;
		return false;
	}
	
	public void resolveVersion(IDomainVersion domainVersion)
	{
		IEntityDefinition udpe = domainVersion.getEntityDefinition("BAS_UDPE");
		if(udpe == null) return;
		Collection attrs = udpe.getAttributes();
		// An existing TimeFinished, found by name, ends the upgrade, so repeated runs add no
		// duplicate.
		if(ConfigurationModelUtils.findElementByName(attrs,"TimeFinished") != null) return;
		Vector attrs2 = new Vector(attrs);
		attrs2.add(DomainFactory.createUDPETimeFinishedAttribute());
		try
		{
			// If the new list is rejected, the exception is ignored and BAS_UDPE keeps its earlier
			// attributes.
			udpe.setAttributes(attrs2,null);
		}
		catch(Exception e)
		{
		}
	}

}

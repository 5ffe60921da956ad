/*
 * Widens and protects the login fields of every entity in the SystemUser group for models up to
 * version 0.18. Each member name is looked up as an entity definition, and its Password, LoginName
 * and AccessLevel attributes are found by name and adjusted in place.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;

import java.util.Collection;
import java.util.Iterator;

public class Version18Resolver implements IDomainVersionResolver
{
	public VersionInfo getMinVersion()
	{ 
		return new VersionInfo(0, 0);
	}

	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0, 18);
	}
	
	public boolean canResolve(IDomainVersion domainVersion)
	{ 
		return true;
	}

	public void resolveVersion(IDomainVersion domainVersion)
	{
		/*
			For all SystemUser entities:
				if LoginName length < 40, set it to 40
				if Password length < 40, set it to 40
				if AccessLevel length < 50, set it to 50
			Longer lengths are kept. Protection level is set to 2 for all three.
		 */
		EntityGroup group = domainVersion.getEntityGroup("SystemUser");
		// Without the group or its member list there is nothing to adjust, so the method returns
		// with the model unchanged.
		if (group == null)
			return;

		Collection members = group.getMembers();
		if (members == null)
			return;

		for (Iterator iter = members.iterator(); iter.hasNext();)
		{
			String member = (String) iter.next();
			IEntityDefinition def = domainVersion.getEntityDefinition(member);
			if (def != null)
			{
				EntityAttribute ea = (EntityAttribute) ConfigurationModelUtils.findElementByName(def.getAttributes(), "Password");
				if (ea != null)
				{
					// Only raises a length: a Password of length 30 becomes 40, while one of 60
					// stays 60.
					if(ea.getLength()<40)
						ea.setLength(40);
					ea.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);	
				}
				
				// The attribute list is read again for each lookup; ea is reused, so each null
				// check covers only its own lookup.
				ea = (EntityAttribute) ConfigurationModelUtils.findElementByName(def.getAttributes(), "LoginName");
				if (ea != null)
				{
					if(ea.getLength()<40)
						ea.setLength(40);
					ea.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);	
				}
				
				ea = (EntityAttribute) ConfigurationModelUtils.findElementByName(def.getAttributes(), "AccessLevel");
				if (ea != null)
				{
					// AccessLevel has the larger floor, so a length of 45 becomes 50.
					if(ea.getLength()<50)
						ea.setLength(50);
					ea.setProtectionLevel(EntityAttribute.PROTECTION_NAME_AND_TYPE);	
				}
			}
		}
	}
}

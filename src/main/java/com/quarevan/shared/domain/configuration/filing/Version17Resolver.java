/*
 * Marks password attributes as encrypted for models up to version 0.17: the Password attribute of
 * each entity listed in the SystemUser group, then the incoming and outgoing email password
 * attributes of SystemSettings. Attributes are found by name, and any missing group, entity or
 * attribute is passed over.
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

public class Version17Resolver implements IDomainVersionResolver
{
	public VersionInfo getMinVersion()
	{ 
		return new VersionInfo(0, 0);
	}

	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0, 17);
	}
	
	public boolean canResolve(IDomainVersion domainVersion)
	{ 
		return true;
	}

	public void resolveVersion(IDomainVersion domainVersion)
	{
		EntityGroup group = domainVersion.getEntityGroup("SystemUser");
		// Without the group or its members the SystemUser step is skipped, but the SystemSettings
		// step below still runs.
		Collection members = group != null ? group.getMembers() : null;

		if (members != null)
		for (Iterator iter = members.iterator(); iter.hasNext();)
		{
			String member = (String) iter.next();
			// Group members are entity names; a name with no matching definition is skipped.
			IEntityDefinition def = domainVersion.getEntityDefinition(member);
			if (def != null)
			{
				// findElementByName returns null when the entity has no Password attribute, and
				// that entity is then left unchanged.
				EntityAttribute ea = (EntityAttribute) ConfigurationModelUtils.findElementByName(def.getAttributes(), "Password");
				if (ea != null)
					ea.setPwdEncrypted(true);
			}
		}
		
		// System settings
		IEntityDefinition def = domainVersion.getEntityDefinition("SystemSettings");
		if (def != null)
		{
			Collection attrs = def.getAttributes();
			// attrs is read once and searched for both email passwords; each is flagged on its
			// own, so one may be set without the other.
			EntityAttribute ea = (EntityAttribute) ConfigurationModelUtils.findElementByName(attrs, "IncomingEmailPassword");
			if (ea != null)
				ea.setPwdEncrypted(true);
			ea = (EntityAttribute) ConfigurationModelUtils.findElementByName(attrs, "OutgoingEmailPassword");
			if (ea != null)
				ea.setPwdEncrypted(true);
		}
	}
}

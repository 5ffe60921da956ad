/*
 * Adds two attributes to new domain versions up to version 0.21: a GoogleMapsKey attribute on the
 * SystemSettings entity and a Locale attribute on each entity listed in the SystemUser group. Each
 * is added only when no attribute of that name exists yet, by copying the attribute list,
 * appending an attribute built by DomainFactory and passing the copy to setAttributes. canResolve
 * limits this to domain versions in STATE_NEW.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class Version21Resolver implements IDomainVersionResolver
{
	public VersionInfo getMinVersion()
	{ 
		return new VersionInfo(0, 0);
	}

	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0, 21);
	}
	
	public boolean canResolve(IDomainVersion domainVersion)
	{
		int state = domainVersion.getState();
		if (state == IDomainVersion.STATE_NEW)
			return true;
		return false;
	}

	public void resolveVersion(IDomainVersion domainVersion)
	{
		IEntityDefinition def = domainVersion.getEntityDefinition("SystemSettings");
		if (def != null)
		{
			EntityAttribute ea = (EntityAttribute) ConfigurationModelUtils.findElementByName(def.getAttributes(), "GoogleMapsKey");
			if (ea == null)
			{
				Collection attrs = def.getAttributes();
				// An exception while adding is swallowed, which leaves SystemSettings without the
				// attribute while the method goes on to the user step.
				try {
					// Add a copy list so that collection change listener is not notified
					Vector copyAttrs = new Vector(attrs);
					copyAttrs.add(DomainFactory.createGoogleMapsAttribute());
					def.setAttributes(copyAttrs, null);
				}
				catch (Exception e)
				{}
			}
		}
		
		// Add locale to system users	
		EntityGroup group = domainVersion.getEntityGroup("SystemUser");
		// These early returns end only the Locale step; the SystemSettings step above has already
		// run.
		if (group == null)
			return;

		Collection members = group.getMembers();
		if (members == null)
			return;

		for (Iterator iter = members.iterator(); iter.hasNext();)
		{
			String member = (String) iter.next();
			// def is reused for each member; a member with no definition, or one that already has
			// Locale, is left as is.
			def = domainVersion.getEntityDefinition(member);
			if (def != null)
			{
				EntityAttribute ea = (EntityAttribute) ConfigurationModelUtils.findElementByName(def.getAttributes(), "Locale");
				if (ea == null)
				{
					Collection attrs = def.getAttributes();
					
					// Add a copy list so that collection change listener is not notified
					Vector newAttrs = new Vector(attrs);
					newAttrs.add(DomainFactory.createLocaleAttribute());
					
					try {
						def.setAttributes(newAttrs, null);
					}
					catch (Exception e)
					{}
				}
			}
		}
	}
}

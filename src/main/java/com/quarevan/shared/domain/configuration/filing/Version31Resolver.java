/*
 * Upgrades a domain version in the new state by adding an RTL attribute to each SystemUser group
 * member definition that has none. Members are resolved by name. Missing definitions are skipped,
 * and a failed setAttributes is ignored, so one bad member does not stop the rest.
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

/**
 * 
 * Adds RTL attribute to SystemUser entities
 * 
 */
public class Version31Resolver implements IDomainVersionResolver
{

	public VersionInfo getMinVersion()
	{
		return new VersionInfo(0,0);
	}
	
	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0,31);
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
		EntityGroup group = domainVersion.getEntityGroup("SystemUser");
		if(group == null)
			return;
		// A group with a null member collection is treated like an absent group, and no change is
		// made.
		Collection members = group.getMembers();
		if(members == null)
			return;
		Iterator iter = members.iterator();
		while(iter.hasNext())
		{
			String member = (String)iter.next();
			IEntityDefinition def = domainVersion.getEntityDefinition(member);
			if(def == null)
				continue;
			// The lookup is by the name RTL, so a definition that already carries it is left
			// unchanged.
			EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(),"RTL");
			if(ea == null)
			{
				Collection attrs = def.getAttributes();
				// The copy plus the new attribute becomes the definition's whole attribute list.
				Vector newAttrs = new Vector(attrs);
				newAttrs.add(DomainFactory.createRTLAttribute());
				try
				{
					def.setAttributes(newAttrs,null);
				}
				catch(Exception e)
				{
				}
			}
		}
	}

}

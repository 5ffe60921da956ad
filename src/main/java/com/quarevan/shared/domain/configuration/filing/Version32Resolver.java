/*
 * Upgrades a domain version in the new state by adding three recurrence attributes, RecRule, RecID
 * and RecException, to each member definition of the Appointments entity group. Whether any are
 * added is decided by one name lookup for RecRule. Definitions not found by member name are
 * skipped.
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
 * Adds Appointment RecRule, RecID and RecException if not present
 * 
 */
public class Version32Resolver implements IDomainVersionResolver
{

	public VersionInfo getMinVersion()
	{
		return new VersionInfo(0,0);
	}
	
	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0,32);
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
		EntityGroup group = domainVersion.getEntityGroup("Appointments");
		if(group == null)
			return;
		// Without a group or member collection there is nothing to change, and the method returns.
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
			// Only RecRule is looked up. A definition that has it gets none of the three, and one
			// that lacks it gets all three appended in the order RecRule, RecID, RecException.
			EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(),"RecRule");
			if(ea == null)
			{
				Collection attrs = def.getAttributes();
				Vector newAttrs = new Vector(attrs);
				newAttrs.add(DomainFactory.createAppointmentRecRuleAttribute());
				newAttrs.add(DomainFactory.createAppointmentRecIDAttribute());
				newAttrs.add(DomainFactory.createAppointmentRecExceptionAttribute());
				try
				{
					// All three attributes go in with a single setAttributes call. If that call
					// throws, the definition keeps none of them.
					def.setAttributes(newAttrs,null);
				}
				catch(Exception e)
				{
				}
			}
		}
	}

}

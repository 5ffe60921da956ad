/*
 * For new domain versions up to version 0.23, appends the attribute built by
 * DomainFactory.createAppointmentDowntimeAttribute to each entity in the Appointments group that
 * has no attribute named IsDowntime. It walks the same group as the 0.22 resolver, so one
 * Appointments entity can receive both additions; canResolve again accepts only STATE_NEW.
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

public class Version23Resolver implements IDomainVersionResolver
{
	public VersionInfo getMinVersion()
	{ 
		return new VersionInfo(0, 0);
	}

	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0, 23);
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
		// Add IsDowntime attributes to the entities in Appointments group
		EntityGroup group = domainVersion.getEntityGroup("Appointments");
		// A missing group or a null member list returns at once with no change.
		if (group == null)
			return;

		Collection members = group.getMembers();
		if (members == null)
			return;

		for (Iterator iter = members.iterator(); iter.hasNext();)
		{
			String member = (String) iter.next();
			// A member name without a definition is skipped.
			IEntityDefinition def = domainVersion.getEntityDefinition(member);
			if (def != null)
			{
				EntityAttribute ea = (EntityAttribute) ConfigurationModelUtils.findElementByName(def.getAttributes(), "IsDowntime");
				if (ea == null)
				{
					Collection attrs = def.getAttributes();
					
					// Add a copy list so that collection change listener is not notified
					Vector newAttrs = new Vector(attrs);
					newAttrs.add(DomainFactory.createAppointmentDowntimeAttribute());
										
					try {
						// An exception from setAttributes is swallowed, so that entity keeps its
						// list and the remaining members are still processed.
						def.setAttributes(newAttrs, null);
					}
					catch (Exception e)
					{}
				}
			}
		}
	}
}

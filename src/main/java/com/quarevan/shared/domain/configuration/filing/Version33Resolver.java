/*
 * Upgrades a domain version in the new state. It adds UDPAcls to SystemSettings, regenerates ids
 * for every notification, process definition, query and service definition, and adds
 * SessionTimeout to each SystemUser group member. Each id step fetches its container element by
 * key and asks that container for an id for each element of the matching map. The attribute
 * additions check by name first, so rerunning them adds no duplicates.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.AbstractElementContainer;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.IServiceDefinition;
import com.quarevan.shared.domain.configuration.elements.NotificationDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.Query;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * 
 * Adds UDPAcls attribute to SystemSettings entity, SessionTimeout attribute to SystemUser entities and generates element ids for Notification,Process,Query and Service elements
 * 
 */
public class Version33Resolver implements IDomainVersionResolver
{

	public VersionInfo getMinVersion()
	{
		return new VersionInfo(0,0);
	}
	
	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0,33);
	}
	
	public boolean canResolve(IDomainVersion domainVersion)
	{
		int state = domainVersion.getState();
		if(state == IDomainVersion.STATE_NEW)
			return true;
		return false;
	}
	
	/**
	 * Each of the four id steps has its own try, so an exception in one is reported and the steps
	 * after it still run. The SystemUser SessionTimeout step below runs in any case.
	 */
	public void resolveVersion(IDomainVersion domainVersion)
	{
		// The outer catch receives only what escapes the SystemSettings block, such as an
		// exception from getEntityDefinition or getAttributes. In that case none of the four id
		// steps run.
		try
		{
			// SystemSettings
			{
				IEntityDefinition def = domainVersion.getEntityDefinition("SystemSettings");
				if(def != null)
				{
					EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(),"UDPAcls");
					if(ea == null)
					{
						Collection attrs = def.getAttributes();
						// A failed copy, factory call or setAttributes is ignored, and
						// SystemSettings keeps its attributes while the id steps go ahead.
						try
						{
							Vector copyAttrs = new Vector(attrs);
							copyAttrs.add(DomainFactory.createUDPAclsAttribute());
							def.setAttributes(copyAttrs,null);
						}
						catch(Exception e)
						{
						}
					}
				}
			}
			// Notifications
			try
			{
				// If the element found under this key is null or of another type, the cast or the
				// first generateId call throws and the catch below reports it. Ids already set
				// before the failure are kept.
				AbstractElementContainer nc = (AbstractElementContainer)domainVersion.getElement(new ElementKey("Notifications"));
				Map defs = domainVersion.getNotifications();
				if(defs != null)
				{
					Iterator iter = defs.values().iterator();
					while(iter.hasNext())
					{
						// Each notification value must be a NotificationDefinitionImpl to have its
						// id set. Any other type ends this step at the cast.
						NotificationDefinitionImpl ndef = (NotificationDefinitionImpl)iter.next();
						ndef.setId(nc.generateId(ndef));
					}
				}
			}
			catch(Exception e)
			{
				System.err.println("Unable to generate ids of notifications: " + e);
			}
			// Processes
			try
			{
				AbstractElementContainer pc = (AbstractElementContainer)domainVersion.getElement(new ElementKey("Processes"));
				Map defs = domainVersion.getProcessDefinitions();
				if(defs != null)
				{
					Iterator iter = defs.values().iterator();
					while(iter.hasNext())
					{
						IProcessDefinition pdef = (IProcessDefinition)iter.next();
						// The container generates each id from the definition passed to it, and
						// the result is written straight back onto that definition.
						pdef.setId(pc.generateId(pdef));
					}
				}
			}
			catch(Exception e)
			{
				System.err.println("Unable to generate ids of processes: " + e);
			}
			// Queries
			try
			{
				AbstractElementContainer qc = (AbstractElementContainer)domainVersion.getElement(new ElementKey("Queries"));
				Map defs = domainVersion.getQueries();
				if(defs != null)
				{
					Iterator iter = defs.values().iterator();
					while(iter.hasNext())
					{
						Query q = (Query)iter.next();
						q.setId(qc.generateId(q));
					}
				}
			}
			catch(Exception e)
			{
				System.err.println("Unable to generate ids of queries: " + e);
			}
			// Services
			try
			{
				// The service container is looked up under the key DVServices.
				AbstractElementContainer sc = (AbstractElementContainer)domainVersion.getElement(new ElementKey("DVServices"));
				Map defs = domainVersion.getServiceDefinitions();
				if(defs != null)
				{
					Iterator iter = defs.values().iterator();
					while(iter.hasNext())
					{
						IServiceDefinition sdef = (IServiceDefinition)iter.next();
						sdef.setId(sc.generateId(sdef));
					}
				}
			}
			catch(Exception e)
			{
				System.err.println("Unable to generate ids of services: " + e);
			}
		}
		catch(Exception e)
		{
		}
		// This part sits outside the outer try. A missing SystemUser group or member collection
		// returns here, after the earlier steps have already run.
		EntityGroup group = domainVersion.getEntityGroup("SystemUser");
		if(group == null)
			return;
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
			EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(),"SessionTimeout");
			if(ea == null)
			{
				Collection attrs = def.getAttributes();
				Vector newAttrs = new Vector(attrs);
				newAttrs.add(DomainFactory.createTimeoutAttribute());
				try
				{
					// A rejected setAttributes leaves that user definition without SessionTimeout,
					// and the loop continues.
					def.setAttributes(newAttrs,null);
				}
				catch(Exception e)
				{
				}
			}
		}
	}

}

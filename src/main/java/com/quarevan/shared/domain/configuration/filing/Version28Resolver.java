/*
 * Upgrades a domain version in the new state in two parts. First, the BAS_UDP entity definition,
 * if present, gets its Status, ModifiedOn and ModifedBy attributes, each added only when a lookup
 * by that name finds nothing. Then each service definition that names a reply passes that name to
 * handleServiceReply. That method turns the notification of that name into an entity definition
 * and moves its notification-created rules to the after-modified event. The attribute steps and
 * the reply conversion do not depend on each other.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.INotificationDefinition;
import com.quarevan.shared.domain.configuration.elements.IServiceDefinition;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * 
 * Adds UDP fixed attributes if not already present and turns service replies into entity definitions
 * 
 */
public class Version28Resolver implements IDomainVersionResolver
{

	public VersionInfo getMinVersion()
	{
		return new VersionInfo(0,0);
	}
	
	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0,28);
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
		IEntityDefinition udp = domainVersion.getEntityDefinition("BAS_UDP");
		if(udp != null)
		{
			// attrs is read once here, and the three name checks below all test this first read.
			Collection attrs = udp.getAttributes();
			{
				if(ConfigurationModelUtils.findElementByName(attrs,"Status") == null)
				{
					Vector attrs2 = new Vector(attrs);
					attrs2.add(DomainFactory.createUDPStatusAttribute());
					try
					{
						udp.setAttributes(attrs2,null);
					}
					catch(Exception e)
					{
					}
				}
			}
			
			{
				if(ConfigurationModelUtils.findElementByName(attrs,"ModifiedOn") == null)
				{
					// The attributes are reread before copying so that a Status attribute added
					// above is not lost when the list is replaced.
					attrs = udp.getAttributes();
					Vector attrs2 = new Vector(attrs);
					attrs2.add(DomainFactory.createUDPModifiedOnAttribute());
					try
					{
						udp.setAttributes(attrs2,null);
					}
					catch(Exception e)
					{
					}
				}
			}
			
			{
				if(ConfigurationModelUtils.findElementByName(attrs,"ModifedBy") == null)
				{
					// The list is reread again so the copy keeps both attributes added above.
					attrs = udp.getAttributes();
					Vector attrs2 = new Vector(attrs);
					attrs2.add(DomainFactory.createUDPModifiedByAttribute());
					try
					{
						udp.setAttributes(attrs2,null);
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		
		Map sdefs = domainVersion.getServiceDefinitions();
		if(sdefs != null)
		{
			// Services are visited in the order the map's values give. Each reply is converted
			// independently.
			Iterator iter = sdefs.values().iterator();
			while(iter.hasNext())
			{
				IServiceDefinition def = (IServiceDefinition)iter.next();
				String replyName = def.getServiceReplyName();
				// A service without a reply name has no notification to convert.
				if(replyName != null)
					handleServiceReply(replyName,domainVersion);
			}
		}
	}
	
	/**
	 * Replaces the notification named replyName with an entity definition of the same name. It
	 * gets the same attributes, intelligence 0, database persistence and one default form. A reply
	 * whose entity definition cannot be added, such as one without attributes, stays a notification.
	 */
	private void handleServiceReply(String replyName,IDomainVersion dv)
	{
		INotificationDefinition def = dv.getNotificationDefinition(replyName);
		if(def == null) return;
		// The new definition is built in full before it is added. It is named after the reply so
		// it takes the notification's place under the same name.
		IEntityDefinition entityDef = DomainFactory.createEntityDefinition();
		entityDef.setName(replyName);
		entityDef.setIntelligence(IEntityDefinition.INTELLIGENCE_NONE);
		entityDef.setPersistenceInfo(new PersistenceInfo("Database"));
		try
		{
			// If the notification's attributes are rejected, the definition keeps the attributes
			// it was created with, and the form below is built from those.
			entityDef.setAttributes(def.getAttributes(),null);
		}
		catch(Exception e)
		{
		}
		Vector f = new Vector(1);
		// The form is built from the attributes as the entity definition now holds them, not
		// directly from the notification.
		f.add(EntityForm.createDefaultForm(entityDef.getAttributes()));
		try
		{
			entityDef.setForms(f,null);
		}
		catch(Exception e)
		{
		}
		try
		{
			// The entity is added before the notification is removed. If adding throws, the
			// notification and its rules stay in place.
			dv.addEntityDefinition(entityDef);
			dv.removeNotificationDefinition(replyName);
			BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED,replyName);
			RuleCollection rc = dv.getRuleCollection(brk);
			// Only a reply that has rules under the notification-created key has anything to move.
			if(rc != null)
			{
				// Move the reply's rules onto the new entity definition
				BusinessRuleKey newKey = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED,replyName);
				dv.clearRules(brk);
				dv.setRuleCollection(newKey,rc);
			}
		}
		catch(Exception e)
		{
			// An exception here is printed, and the remaining steps after the failing call do not
			// run.
			e.printStackTrace();
		}
	}

}

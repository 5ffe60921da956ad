/*
 * Upgrades a domain version in the new state by giving its SystemSettings entity definition four
 * e-mail attributes: outgoing TLS and SSL, then incoming TLS and SSL. Each is added only when no
 * attribute of that name exists. The steps run in order on the same definition and reread the
 * attributes before each check, so a later copy keeps what an earlier step added. A failure in one
 * step is ignored, and the next step still runs.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;

import java.util.Collection;
import java.util.Vector;

/**
 * 
 * Adds the outgoing and incoming e-mail TLS and SSL attributes to the SystemSettings entity
 * 
 */
public class Version29Resolver implements IDomainVersionResolver
{

	public VersionInfo getMinVersion()
	{
		return new VersionInfo(0,0);
	}
	
	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0,29);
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
		IEntityDefinition def = domainVersion.getEntityDefinition("SystemSettings");
		if(def == null) return;
		Collection attrs = def.getAttributes();
		EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs,"OutgoingEmailTLS");
		if(ea == null)
		{
			// Copy, factory call and setAttributes share one try, so a failure in any of them
			// skips only this attribute.
			try
			{
				Vector copyAttrs = new Vector(attrs);
				copyAttrs.add(DomainFactory.createOMTLSAttribute());
				def.setAttributes(copyAttrs,null);
			}
			catch(Exception e)
			{
			}
		}
		// This reread picks up a TLS attribute just added, so it survives the SSL step's
		// replacement of the list.
		attrs = def.getAttributes();
		ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs,"OutgoingEmailSSL");
		if(ea == null)
		{
			try
			{
				Vector copyAttrs = new Vector(def.getAttributes());
				copyAttrs.add(DomainFactory.createOMSSLAttribute());
				def.setAttributes(copyAttrs,null);
			}
			catch(Exception e)
			{
			}
		}
		attrs = def.getAttributes();
		ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs,"IncomingEmailTLS");
		if(ea == null)
		{
			try
			{
				// attrs was reread just above, so this copy includes any outgoing attributes added
				// earlier.
				Vector copyAttrs = new Vector(attrs);
				copyAttrs.add(DomainFactory.createIMTLSAttribute());
				def.setAttributes(copyAttrs,null);
			}
			catch(Exception e)
			{
			}
		}
		attrs = def.getAttributes();
		ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs,"IncomingEmailSSL");
		if(ea == null)
		{
			try
			{
				Vector copyAttrs = new Vector(attrs);
				copyAttrs.add(DomainFactory.createIMSSLAttribute());
				def.setAttributes(copyAttrs,null);
			}
			catch(Exception e)
			{
			}
		}
	}

}

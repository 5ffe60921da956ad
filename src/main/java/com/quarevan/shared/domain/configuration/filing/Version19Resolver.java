/*
 * Rebuilds the stored presentation info of listbox reference attributes for models up to version
 * 0.19. Every attribute of every entity definition is checked; for a reference shown as a listbox,
 * the presentation handler rebuilds its presentation string and that string is written back to the
 * attribute.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class Version19Resolver implements IDomainVersionResolver
{
	public VersionInfo getMinVersion()
	{ 
		return new VersionInfo(0, 0);
	}

	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0, 19);
	}
	
	public boolean canResolve(IDomainVersion domainVersion)
	{
		// No reason to check
		return true;
	}

	public void resolveVersion(IDomainVersion domainVersion)
	{	
		Map ents = domainVersion.getEntityDefinitions();
		Iterator iter = ents.values().iterator();
		while (iter.hasNext())
		{
			IEntityDefinition def = (IEntityDefinition) iter.next();
			Collection attrs = def.getAttributes();
			// Entities with a null attribute collection are skipped.
			if (attrs != null)
			{
					for (Iterator it = attrs.iterator(); it.hasNext();)
					{
						EntityAttribute ea = (EntityAttribute) it.next();
						if (ea.isReference())
						{
							// The cast assumes every reference attribute's handler is a
							// ReferencePresentationInfoHandler; reference attributes of other
							// presentation types keep their existing info.
							ReferencePresentationInfoHandler rpih = (ReferencePresentationInfoHandler) ea.getPresentationHandler();
							if (rpih.m_type == ReferencePresentationInfoHandler.TYPE_LISTBOX)
								ea.setPresentationInfo(rpih.buildPresentationString());
						}
					}
			}
		}
	}
}

/*
 * Removes the BAS_UserDefinedDocument entity definition from models up to version 0.20 unless some
 * application presentation still has a user-defined-document item in its menu; oldUsed makes that
 * check and, being public and static, needs no resolver instance.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.ApplicationPresentationImpl;
import com.quarevan.shared.domain.configuration.elements.BASMenu;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

import java.util.Iterator;
import java.util.Map;

public class Version20Resolver implements IDomainVersionResolver
{
	public VersionInfo getMinVersion()
	{ 
		return new VersionInfo(0, 0);
	}

	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0, 20);
	}
	
	public boolean canResolve(IDomainVersion domainVersion)
	{
		// No reason to check
		return true;
	}

	public void resolveVersion(IDomainVersion domainVersion)
	{	
		if (!oldUsed(domainVersion))
			domainVersion.removeEntityDefinition("BAS_UserDefinedDocument");
	}
	
	public static boolean oldUsed(IDomainVersion domainVersion)
	{
		// Returns false when there are no presentations, skips presentations without a menu, and
		// returns true at the first menu that has such an item.
		Map vps = domainVersion.getApplicationPresentations();
		if (vps == null)
			return false;
	
		for (Iterator iter = vps.values().iterator(); iter.hasNext();)
		{
			ApplicationPresentationImpl vp = (ApplicationPresentationImpl) iter.next();
	
			BASMenu menu = vp.getMenu();
			if (menu == null)
				continue;
	
			// Menu item type 28 marks the old user defined document
			if (menu.getItemByType(BASMenu.MENU_ITEM_TYPE_UDD) != null)
				return true;
		}
	
		return false;
	}
}

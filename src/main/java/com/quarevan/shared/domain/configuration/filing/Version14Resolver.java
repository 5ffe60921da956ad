/*
 * Moves a model up to version 0.14 in four steps on the same domain version: it assigns ids to
 * application presentations and entity groups, renames the SystemUsers group to SystemUser,
 * renames the SystemUser entity to RegularUser, and rewrites rule strings to match. Each renamed
 * object is removed from the domain version under its old name, renamed, then added back. Only the
 * id step is wrapped in a try that swallows failures; the later steps let exceptions through,
 * except around the re-adds.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.AbstractElementContainer;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IApplicationPresentation;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class Version14Resolver implements IDomainVersionResolver
{	
	public Version14Resolver()
	{
	}
	
	public VersionInfo getMinVersion()
	{
		return new VersionInfo(0, 0);
	}
	
	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0, 14);
	}

	public boolean canResolve(IDomainVersion domainVersion)
	{
		return true;
	}
	
	public void resolveVersion(IDomainVersion domainVersion)
	{
		// VP and groups IDs
		try {
		    AbstractElementContainer ac = (AbstractElementContainer) domainVersion.getElement(new ElementKey("Presentation"));
		    Map defs = domainVersion.getApplicationPresentations();
		    Iterator iter = defs.values().iterator();
		    while (iter.hasNext())
		    {
			    IApplicationPresentation def = (IApplicationPresentation) iter.next();
			    def.setId(ac.generateId(def));
		    }
	
		    ac = (AbstractElementContainer) domainVersion.getElement(new ElementKey("Groups"));
		    defs = domainVersion.getEntityGroups();
		    Iterator iter1 = defs.values().iterator();
		    while (iter1.hasNext())
		    {
			    EntityGroup def = (EntityGroup) iter1.next();
			    def.setId(ac.generateId(def));
		    }
		} catch (Exception e) {
		}

		// Group SystemUsers renamed to SystemUser
		Map defs = domainVersion.getEntityGroups();
		Iterator iter = defs.values().iterator();
		while (iter.hasNext())
		{
			EntityGroup group = (EntityGroup) iter.next();
			// Only the first group named SystemUsers is handled; the break below ends the scan
			// because the group map has just been changed by the remove and the add.
			if (group.getName().equals("SystemUsers"))
			{
				domainVersion.removeEntityGroup("SystemUsers");
				
				group.setName("SystemUser");

				// Need to update members names too
				Collection members = group.getMembers();
				for (Iterator mIter = members.iterator(); mIter.hasNext();)
				{
					String member = (String) mIter.next();
					// The SystemUser member is swapped for RegularUser to follow the entity rename
					// done further down; the break stops the iteration right after the collection
					// was changed through add.
					if (member.equals("SystemUser"))
					{ 
						mIter.remove();
						members.add("RegularUser");
						group.setMembers(members);
						break;
					}				
				}
				
				try {
					domainVersion.addEntityGroup(group);
				}
				catch (Exception e) {
					// Just in case protect from error
				}
				
				break;
			}
		}

		// Entity SystemUser renamed to RegularUser
		defs = domainVersion.getEntityDefinitions();
		Iterator iter1 = defs.values().iterator();
		while (iter1.hasNext())
		{
			IEntityDefinition def = (IEntityDefinition) iter1.next();
			if (def.getName().equals("SystemUser"))
			{ 
				// Removal uses the old name before setName, and the definition is added back only
				// after the rename; an exception from that add is swallowed.
				domainVersion.removeEntityDefinition("SystemUser");

				def.setName("RegularUser");
				try {
					domainVersion.addEntityDefinition(def);
				}
				catch (Exception e) {
					// Just in case protect from error
				}

				break;
			}				
		}

		// Rules changed because system user was renamed
		defs = domainVersion.getRuleCollections();
		Iterator iter2 = defs.values().iterator();
		while (iter2.hasNext())
		{
			RuleCollection rc = (RuleCollection) iter2.next();
			
			Iterator rIter = rc.getAllElements().iterator();
			while (rIter.hasNext())
			{
				Rule rule = (Rule) rIter.next();
				// ruleStr carries each replacement into the next check, so order matters:
				// SystemUser. becomes RegularUser. before SystemUsers. becomes SystemUser., which
				// keeps the second result from being renamed again. For example, SystemUsers.Name
				// does not match SystemUser. and ends as SystemUser.Name, while SystemUser.Name
				// ends as RegularUser.Name.
				String ruleStr = rule.getRuleString();

				// SystemUser.
				if (ruleStr.indexOf("SystemUser.") != -1)
				{
					ruleStr = Utils.replaceString(ruleStr, "SystemUser.", "RegularUser.");
					rule.setRuleString(ruleStr);
				}

				// SystemUser 
				if (ruleStr.indexOf(" SystemUser ") != -1)
				{
					ruleStr = Utils.replaceString(ruleStr, " SystemUser ", " RegularUser ");
					rule.setRuleString(ruleStr);
				}

				// SystemUsers.
				if (ruleStr.indexOf("SystemUsers.") != -1)
				{
					ruleStr = Utils.replaceString(ruleStr, "SystemUsers.", "SystemUser.");
					rule.setRuleString(ruleStr);
				}
					
				// SystemUsers 
				if (ruleStr.indexOf(" SystemUsers ") != -1)
				{
					ruleStr = Utils.replaceString(ruleStr, " SystemUsers ", " SystemUser ");
					rule.setRuleString(ruleStr);
				}

				// USER_LOGIN_NAME
				if (ruleStr.indexOf("USER_LOGIN_NAME") != -1)
				{
					// Done last, so the inserted LoggedInSystemUser.LoginName is not caught by the
					// earlier SystemUser. replacement.
					ruleStr = Utils.replaceString(ruleStr, "USER_LOGIN_NAME", "LoggedInSystemUser.LoginName");
					rule.setRuleString(ruleStr);
				}
			}
		}
	}
}

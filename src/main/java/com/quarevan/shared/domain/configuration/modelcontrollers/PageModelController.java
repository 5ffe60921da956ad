/*
 * Integrity-checks, rename-updates and saves BASPage elements in the Pages folder. A page holds
 * tabs of PanelInfos, each wrapping a ContentPanel that may carry a startup command, refresh
 * process and object lists, a refresh implementation process, and new-tab settings naming a
 * process. A lone startup command is wrapped in a temporary one-item BASMenu so the menu logic in
 * ApplicationPresentationModelController can be reused for checks and renames. Rename handling
 * builds copies of only the affected panels, tabs and page and returns them as a ReplaceElement.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.BASMenu;
import com.quarevan.shared.domain.configuration.elements.BASPage;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
<code>PageModelController</code>
Model controller for the <code>BASPage</code> configuration elements under the Pages folder.

*/

public class PageModelController extends AbstractModelController implements IElementModelController
{

	public PageModelController()
	{
	}

	/**
	 * Any value stored in pdt under 114 turns bsMgmt on and under 113 multiplePerspectives; a null
	 * pdt leaves both off.
	 */
	public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion domainVersion)
	{
		boolean multiplePerspectives = false;
		boolean bsMgmt = false;
		if (pdt != null)
		{
			if (pdt.get(new Integer(114)) != null)
				bsMgmt = true;
			if (pdt.get(new Integer(113)) != null)
				multiplePerspectives = true;
		}
		return checkPage((BASPage) m_element, m_element, "Page '" + m_element.getName() + "'", multiplePerspectives, bsMgmt, domainVersion);
	}

	/**
	 * Static so other callers can check a page on behalf of another element; problems are reported
	 * against victim and the result is null rather than an empty collection when nothing is wrong.
	 */
	public static Collection checkPage(BASPage page, IConfigurationElement victim, String victimDescr, boolean multiplePerspectives, boolean bsMgmt, IDomainVersion domainVersion)
	{
		Vector problems = new Vector();
		Vector tabs = page.getTabs();
		Iterator iter = tabs.iterator();
		while (iter.hasNext())
		{
			BASPage.PageTab tab = (BASPage.PageTab) iter.next();
			Vector panelInfos = tab.getPanelInfos();
			Iterator pit = panelInfos.iterator();
			while (pit.hasNext())
			{
				BASPage.PanelInfo pi = (BASPage.PanelInfo) pit.next();
				BASMenu.BASMenuItem command = pi.m_panel.getStartupCommand();
				if (command != null)
				{
					// A one-item menu lets checkMenuIntegrity check the startup command exactly as
					// it checks menu items.
					BASMenu menu = new BASMenu();
					menu.addItem(command, menu.getRoot());
					ApplicationPresentationModelController.checkMenuIntegrity(victim, menu, multiplePerspectives, bsMgmt, domainVersion, problems);
				}
				// A new-tab process name that the domain version cannot resolve is reported as a
				// missing IProcessDefinition.
				if (pi.m_newTabData != null && pi.m_newTabData.m_processName != null)
				{
					if (domainVersion.getProcessDefinition(pi.m_newTabData.m_processName) == null)
					{
						problems.add(new IntegrityProblem(victim, "Process '" + pi.m_newTabData.m_processName + "' defined in settings for new tab for panel " + pi.m_panel.getName() + " in visual perspective " + victim.getName(),
							new IntegrityProblem.MissingElement(pi.m_newTabData.m_processName, IProcessDefinition.class)));
					}
				}
			}
		}

		return (problems.size() > 0 ? problems : null);
	}

	/**
	 * Unchanged tabs and panel infos are reused as they are, a tab is deep-copied only when one of
	 * its panels changed, and the page is copied only when any panel changed; otherwise null is
	 * returned.
	 */
	public IElementModelController.ReplaceElement elementsRenamed(RenamedElements rem, IDomainVersion domainVersion) throws Exception
	{
		BASPage page = (BASPage) m_element;
		Vector tabs = page.getTabs();
		Vector newTabs = new Vector();
		boolean changed = false;

		Iterator iter = tabs.iterator();
		while (iter.hasNext())
		{
			BASPage.PageTab tab = (BASPage.PageTab) iter.next();
			Vector panelInfos = tab.getPanelInfos();
			Vector newPanelInfos = new Vector();
			boolean panelChanged = false;

			Iterator pit = panelInfos.iterator();
			while (pit.hasNext())
			{
				BASPage.PanelInfo pi = (BASPage.PanelInfo) pit.next();
				BASPage.ContentPanel newPanel = checkContentPanelAfterRename(pi.m_panel, rem, domainVersion);
				if (newPanel != null)
				{
					newPanelInfos.add(new BASPage.PanelInfo(pi, newPanel));
					changed = true;
					panelChanged = true;
				}
				else
				{
					newPanelInfos.add(pi);
				}
			}

			if (panelChanged)
			{
				BASPage.PageTab newTab = tab.deepCopy();
				newTab.setPanelInfos(newPanelInfos);
				newTabs.add(newTab);
			}
			else
			{
				newTabs.add(tab);
			}
		}

		if (changed)
		{
			BASPage newPage = (BASPage) page.deepCopy();
			newPage.setTabs(newTabs);

			ElementKey modelKey = ConfigurationModelUtils.constructModelKey("Pages", newPage.getName(), domainVersion);
			return new ReplaceElement(page, newPage, modelKey);
		}

		return null;
	}

	public IConfigurationElement saveChanges(IConfigurationElement oldElement, IConfigurationElement newElement, Object[] additionalData, RenamedElements rem, IDomainVersion domainVersion) throws Exception
	{
		return addOrReplaceElement("Pages", oldElement, newElement, rem, domainVersion, m_modelEngine);
	}


	/**
	 * Returns null when no rename affects the panel, otherwise one deep copy collecting every
	 * update from the startup command, refresh processes, refresh objects and refresh
	 * implementation process.
	 */
	public static BASPage.ContentPanel checkContentPanelAfterRename(BASPage.ContentPanel oldPanel, RenamedElements rems, IDomainVersion domainVersion)
	{
		BASPage.ContentPanel newPanel = null;

		BASMenu.BASMenuItem command = oldPanel.getStartupCommand();
		if (command != null)
		{
			BASMenu menu = new BASMenu();
			menu.addItem(command, menu.getRoot());
			BASMenu newMenu = ApplicationPresentationModelController.checkMenuAfterRename(menu, rems);
			if (newMenu != null)
			{
				// The renamed menu is searched by the command's type; if no item of that type is
				// found, the startup command stays as it was.
				BASMenu.BASMenuItem newItem = newMenu.getItemByType(command.getType());
				if (newItem != null)
				{
					newPanel = oldPanel.deepCopy();
					newPanel.setStartupCommand(newItem);
				}
			}
		}

		String refreshProcs = oldPanel.getRefreshProcesses();
		if (refreshProcs != null)
		{
			String newRefreshProcs = ModelControllerUtils.checkRefreshProcessesAfterRename(refreshProcs, rems, domainVersion);
			if (newRefreshProcs != null)
			{
				if (newPanel == null) newPanel = oldPanel.deepCopy();
				newPanel.setRefreshProcesses(newRefreshProcs);
			}
		}

		String refreshObjs = oldPanel.getRefreshObjects();
		if (refreshObjs != null)
		{
			String newRefreshObjs = ModelControllerUtils.checkRefreshObjectsAfterRename(refreshObjs, rems, domainVersion);
			if (newRefreshObjs != null)
			{
				if (newPanel == null) newPanel = oldPanel.deepCopy();
				newPanel.setRefreshObjects(newRefreshObjs);
			}
		}

		String procName = oldPanel.getRefreshImplementationProcess();
		if (procName != null)
		{
			Iterator iter = rems.m_processes.iterator();
			while (iter.hasNext())
			{
				RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
				// The first matching rename wins; the loop stops there.
				if (re.m_oldName.equals(procName))
				{
					if (newPanel == null) newPanel = oldPanel.deepCopy();
					newPanel.setRefreshImplementationProcess(re.m_newName);
					break;
				}
			}
		}

		return newPanel;
	}

}

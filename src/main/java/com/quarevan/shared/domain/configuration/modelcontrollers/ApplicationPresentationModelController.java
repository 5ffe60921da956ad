/*
 * Maintains an application presentation element of a domain version: its frames, each holding a
 * menu or a page, its access levels, and its startup and background process names. On save it
 * gathers every image name the new presentation uses and passes them on before the element is
 * stored. On rename it builds an updated copy only when some reference actually matched. On
 * integrity check it lists references to elements the domain version lacks and menu item types the
 * product definition table does not enable. Menus are handled by package-visible static helpers,
 * pages are delegated to PageModelController, and rename edits are written to copies made by
 * deepCopy or shallowCopy rather than to the element held in m_element.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.data.NewTabData;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.ApplicationPresentationImpl;
import com.quarevan.shared.domain.configuration.elements.BASMenu;
import com.quarevan.shared.domain.configuration.elements.BASPage;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.IApplicationPresentation;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Model controller for the application presentation element.
 */
public class ApplicationPresentationModelController extends AbstractModelController implements IElementModelController {
    /**
     * {@inheritDoc}
     */
    @Override
    public IConfigurationElement saveChanges(
            IConfigurationElement oldElement,
            IConfigurationElement newElement,
            Object[] additionalData,
            RenamedElements rems,
            IDomainVersion domainVersion)
            throws Exception {
        // The cast means only ApplicationPresentationImpl instances are accepted; any other
        // element type fails here with a ClassCastException before anything is stored. Images are
        // registered first, so an exception from addImages propagates and the element is neither
        // added nor replaced.
        ApplicationPresentationImpl newPres = (ApplicationPresentationImpl) newElement;
        addImages(newPres, domainVersion);

        // Uses the same "Presentation" kind string as the model key built in elementsRenamed, and
        // returns the result of addOrReplaceElement unchanged.
        return addOrReplaceElement(
                "Presentation",
                oldElement,
                newElement,
                rems,
                domainVersion,
                m_modelEngine);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReplaceElement elementsRenamed(RenamedElements rems, IDomainVersion domainVersion) throws Exception {
        // newPres stays null until the first reference that needs changing is found; each of the
        // three sections below makes the deep copy lazily, so a presentation with no matching
        // reference is never copied and the method returns null.
        IApplicationPresentation oldPres = (IApplicationPresentation) m_element;
        IApplicationPresentation newPres = null;

        // Renamed access levels
        Iterator iter = rems.m_accessLevels.iterator();
        while (iter.hasNext()) {
            RenamedElements.RenamedElement re =
                    (RenamedElements.RenamedElement) iter.next();

            // Membership is tested on the original list, but the edit goes to the copy's list,
            // which may already hold earlier renames made in this loop.
            Collection oldAcls = oldPres.getAccessLevels();
            if (oldAcls != null && oldAcls.contains(re.m_oldName)) {
                if (newPres == null) {
                    newPres = (IApplicationPresentation) oldPres.deepCopy();
                }

                // Vector.remove drops the first equal entry and add appends, so the renamed level
                // moves to the end: levels [A, B] with A renamed to C become [B, C]. The new
                // Vector is then set back on the copy.
                Vector newAcls = new Vector(newPres.getAccessLevels());
                newAcls.remove(re.m_oldName);
                newAcls.add(re.m_newName);
                newPres.setAccessLevels(newAcls);
            }
        }

        // Renamed pages & menus
        Collection frames = oldPres.getFrames();
        // Every frame is added to newFrames in its original order, either as itself or as a
        // shallow copy carrying the updated menu or page, so the rebuilt list lines up position
        // for position with the old one.
        if (frames != null) {
            Vector newFrames = new Vector(frames.size());
            boolean changed = false;
            Iterator frameIter = frames.iterator();
            while (frameIter.hasNext()) {
                ApplicationPresentationImpl.VPFrame frame =
                        (ApplicationPresentationImpl.VPFrame) frameIter.next();

                // A frame with a menu is handled only as a menu; its page, if any, is considered
                // only when there is no menu.
                BASMenu menu = frame.getMenu();
                if (menu != null) {
                    // checkMenuAfterRename returns null when no menu item refers to a renamed
                    // element, and otherwise a changed copy of the menu.
                    BASMenu newMenu = checkMenuAfterRename(menu, rems);
                    if (newMenu != null) {
                        // The frame is shallow-copied and given the new menu, so the frame object
                        // in the old presentation keeps its original menu reference.
                        ApplicationPresentationImpl.VPFrame newFrame =
                                frame.shallowCopy();
                        newFrame.setMenu(newMenu);
                        newFrames.add(newFrame);
                        changed = true;
                    } else {
                        newFrames.add(frame);
                    }
                } else {
                    BASPage page = frame.getPage();
                    if (page != null) {
                        // A fresh PageModelController is initialised on the page alone so that the
                        // page's own rename rules decide whether it changes; only a ReplaceElement
                        // with a non-null new element counts as a change.
                        PageModelController pmc = new PageModelController();
                        pmc.initialise(page, m_modelEngine);
                        IElementModelController.ReplaceElement re = pmc.elementsRenamed(rems, domainVersion);
                        if (re != null && re.m_newElement != null) {
                            ApplicationPresentationImpl.VPFrame newFrame =
                                    frame.shallowCopy();
                            newFrame.setPage((BASPage) re.m_newElement);
                            newFrames.add(newFrame);
                            changed = true;
                        } else {
                            newFrames.add(frame);
                        }
                    } else {
                        newFrames.add(frame);
                    }
                }
            }

            // The frame list is swapped only if at least one frame changed; setFrames is reached
            // through ApplicationPresentationImpl, so the deep copy must be of that class for the
            // cast to succeed.
            if (changed) {
                if (newPres == null) {
                    newPres = (IApplicationPresentation) oldPres.deepCopy();
                }
                ((ApplicationPresentationImpl) newPres).setFrames(newFrames);
            }
        }

        // Check startup and background processes for renamed processes
        String process = oldPres.getStartupProcess();
        // Both names are read once from the original presentation, so every rename entry is
        // compared with the names as they were before this loop, not with any name already set on
        // the copy.
        String bgndProc = oldPres.getBackgroundProcess();
        if (process != null || bgndProc != null) {
            iter = rems.m_processes.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
                // Entries without an old name cannot match and are skipped, which also avoids
                // calling equals on null.
                if (re.m_oldName == null) {
                    continue;
                }

                // Each rename entry is tested against both the startup and the background
                // process, so one entry can update both.
                if (process != null && re.m_oldName.equals(process)) {
                    if (newPres == null) {
                        newPres = (IApplicationPresentation) oldPres.deepCopy();
                    }
                    newPres.setStartupProcess(re.m_newName);
                }
                if (bgndProc != null && re.m_oldName.equals(bgndProc)) {
                    if (newPres == null) {
                        newPres = (IApplicationPresentation) oldPres.deepCopy();
                    }
                    newPres.setBackgroundProcess(re.m_newName);
                }
            }
        }

        // Return old and new elements, if changed.
        if (newPres != null) {
            // The key is built from the copy's name with the same "Presentation" kind used in
            // saveChanges; the ReplaceElement pairs the original presentation with the updated
            // copy.
            ElementKey modelKey = ConfigurationModelUtils.constructModelKey(
                    "Presentation",
                    newPres.getName(),
                    domainVersion);

            return new ReplaceElement(oldPres, newPres, modelKey);
        } else {
            // null means no access level, frame or process reference matched any rename entry.
            return null;
        }
    }

    /**
     * Checks items on the given menu for renamings.
     * @param oldMenu menu to check
     * @param rems renamed elements
     * @return the new menu (a copy of the old menu if the items are changed)
     * or null if no changes have been made.
     */
    static BASMenu checkMenuAfterRename(
            BASMenu oldMenu,
            RenamedElements rems) {
        // Runs one pass per category of renamed element, each pass scanning every item of the
        // original menu and filtering by item type, so the work grows with rename entries times
        // items. Matching reads the old items' parameters, while edits go to items in the single
        // deep copy held in newMenu, created on the first match and reused, so several renames in
        // one call accumulate in the same copy.
        Collection oldItems = oldMenu.getAllItems();
        BASMenu newMenu = null;

        if (oldItems != null) {
            // Check for entities and groups.
            Vector entsAndGroups = new Vector(rems.m_entities);
            entsAndGroups.addAll(rems.m_groups);
            Iterator iter = entsAndGroups.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re =
                        (RenamedElements.RenamedElement) iter.next();

                // Check parameters.
                Iterator it = oldItems.iterator();
                while (it.hasNext()) {
                    BASMenu.BASMenuItem item =
                            (BASMenu.BASMenuItem) it.next();

                    String[] params = item.getParams();
                    if (params == null || params.length == 0) {
                        continue;
                    }
                    int type = item.getType();

                    // Only look for references to entities and groups
                    if (!(type == BASMenu.MENU_ITEM_TYPE_CREATE_ENTITY
                            || type == BASMenu.MENU_ITEM_TYPE_IMPORT
                            || type == BASMenu.MENU_ITEM_TYPE_EXPORT
                            || type == BASMenu.MENU_ITEM_TYPE_REGISTER_USER)) {
                        continue;
                    }

                    // checkParams replaces every parameter equal to the old name. Example: params
                    // [Order] with Order renamed to Purchase become [Purchase], and params [true,
                    // Main, Order] become [true, Main, Purchase].
                    newMenu = checkParams(
                            params,
                            oldMenu,
                            newMenu,
                            re.m_oldName,
                            re.m_newName,
                            item.getId(),
                            type);
                }
            }

            // Entity attributes.
            iter = rems.m_entityAttrs.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re =
                        (RenamedElements.RenamedElement) iter.next();

                // Check parameters.
                Iterator it = oldItems.iterator();
                while (it.hasNext()) {
                    BASMenu.BASMenuItem item =
                            (BASMenu.BASMenuItem) it.next();

                    String[] params = item.getParams();
                    // Input items carry an entity name at index 0 and an attribute name at index
                    // 1, so items with fewer than two parameters cannot reference an attribute.
                    if (params == null || params.length < 2) {
                        continue;
                    }
                    int type = item.getType();

                    // An attribute name is matched only together with its owning entity: params
                    // [Customer, email] become [Customer, mail] when email of Customer is renamed
                    // to mail, while an equally named attribute of another entity is left alone.
                    if (type == BASMenu.MENU_ITEM_TYPE_INPUT
                            && params[0].equals(re.m_oldParent)
                            && params[1].equals(re.m_oldName)) {
                        if (newMenu == null) {
                            newMenu = oldMenu.deepCopy();
                        }
                        // The item is looked up in the copy by the original item's id, and the
                        // parameter array returned by the copy is edited and set back, keeping any
                        // edits made earlier in this call.
                        BASMenu.BASMenuItem newItem = newMenu.getItemById(item.getId());
                        String[] newParams = newItem.getParams();
                        newParams[1] = re.m_newName;
                        newItem.setParams(newParams);
                    }
                }
            }

            // Check for document templates.
            iter = rems.m_docTemplates.iterator();
            // The passes for document templates, queries, processes and presentations share one
            // shape: each renamed name is searched for in every parameter of items of the one
            // matching type, through checkParams.
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re =
                        (RenamedElements.RenamedElement) iter.next();

                // Check parameters.
                Iterator it = oldItems.iterator();
                while (it.hasNext()) {
                    BASMenu.BASMenuItem item =
                            (BASMenu.BASMenuItem) it.next();

                    String[] params = item.getParams();
                    if (params == null || params.length == 0) {
                        continue;
                    }
                    int type = item.getType();

                    // Only look for references to document templates
                    if (type == BASMenu.MENU_ITEM_TYPE_CREATE_DOCUMENT) {
                        newMenu = checkParams(
                                params,
                                oldMenu,
                                newMenu,
                                re.m_oldName,
                                re.m_newName,
                                item.getId(),
                                type);
                    }
                }
            }

            // Check for queries.
            iter = rems.m_queries.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re =
                        (RenamedElements.RenamedElement) iter.next();

                // Check parameters.
                Iterator it = oldItems.iterator();
                while (it.hasNext()) {
                    BASMenu.BASMenuItem item =
                            (BASMenu.BASMenuItem) it.next();

                    String[] params = item.getParams();
                    if (params == null || params.length == 0) {
                        continue;
                    }
                    int type = item.getType();

                    // Only look for references to queries
                    if (type == BASMenu.MENU_ITEM_TYPE_RUN_QUERY) {
                        newMenu = checkParams(
                                params,
                                oldMenu,
                                newMenu,
                                re.m_oldName,
                                re.m_newName,
                                item.getId(),
                                type);
                    }
                }
            }

            // Check for processes.
            iter = rems.m_processes.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re =
                        (RenamedElements.RenamedElement) iter.next();

                // Check parameters.
                Iterator it = oldItems.iterator();
                while (it.hasNext()) {
                    BASMenu.BASMenuItem item =
                            (BASMenu.BASMenuItem) it.next();

                    String[] params = item.getParams();
                    if (params == null || params.length == 0) {
                        continue;
                    }
                    int type = item.getType();

                    // Only look for references to processes
                    if (type == BASMenu.MENU_ITEM_TYPE_START_PROCESS) {
                        newMenu = checkParams(
                                params,
                                oldMenu,
                                newMenu,
                                re.m_oldName,
                                re.m_newName,
                                item.getId(),
                                type);
                    }
                }
            }

            // Check for application presentations.
            iter = rems.m_appPresentations.iterator();
            // For show-presentation items checkParams scans every parameter, so a renamed
            // presentation is updated wherever it appears in the item's parameters.
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re =
                        (RenamedElements.RenamedElement) iter.next();

                // Check parameters
                Iterator it = oldItems.iterator();
                while (it.hasNext()) {
                    BASMenu.BASMenuItem item =
                            (BASMenu.BASMenuItem) it.next();

                    String[] params = item.getParams();
                    if (params == null || params.length == 0) {
                        continue;
                    }
                    int type = item.getType();

                    // Only consider menu items which reference persepctives
                    if (type == BASMenu.MENU_ITEM_TYPE_SHOW_PRESENTATION) {
                        newMenu = checkParams(
                                params,
                                oldMenu,
                                newMenu,
                                re.m_oldName,
                                re.m_newName,
                                item.getId(),
                                type);
                    }
                }
            }

            // Entity forms: menu items whose parameters are a true/false flag,
            // followed by the form name and then the entity name.
            iter = rems.m_entityForms.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re =
                        (RenamedElements.RenamedElement) iter.next();

                // Check parameters
                Iterator it = oldItems.iterator();
                while (it.hasNext()) {
                    BASMenu.BASMenuItem item = (BASMenu.BASMenuItem) it.next();

                    // params may be null here, so the null and length checks in the condition
                    // below come before any parameter is read.
                    String[] params = item.getParams();

                    // safety -> check that the menu item seems valid vis-a-vis other params
                    if (item.getType() == BASMenu.MENU_ITEM_TYPE_CREATE_ENTITY
                            && params != null
                            && params.length >= 3
                            && params[1] != null
                            && (params[0].equals("true") || params[0].equals("false"))) {

                        // format: "true|false", form, entity
                        String formName = params[1];
                        // Example: params [true, Main, Order] with form Main of entity Order
                        // renamed to Detail become [true, Detail, Order]; a form named Main on
                        // another entity does not match, because the entity parameter must equal
                        // the rename's old parent.
                        String entityName = params[2];

                        // check that the old parent matches the entity parameter as well
                        if (!entityName.equals(re.m_oldParent) || !re.m_oldName.equals(formName)) continue;

                        // create the item to change params
                        if (newMenu == null) {
                            newMenu = oldMenu.deepCopy();
                        }
                        BASMenu.BASMenuItem newItem = newMenu.getItemById(item.getId());
                        String[] newParams = newItem.getParams();
                        newParams[1] = re.m_newName;
                        newItem.setParams(newParams);
                    }
                }
            }
        }

        // null means no item changed; otherwise this is the single deep copy with all edits from
        // every pass applied.
        return newMenu;
    }

    /**
     * Checks the element's integrity.
     * @param pdt a hashtable of the configuration product definition.
     * @param dbci a database client interface.
     * @param domainVersion the domain version to which this element belongs.
     * @return a collection of IntegrityProblems if problems exist, otherwise
     * null.
     */
    @Override
    public Collection checkIntegrity(
            Hashtable pdt,
            IDatabaseClientInterface dbci,
            IDomainVersion domainVersion) {
        // Collects problems from access levels, visible frames, and the startup and background
        // processes into one Vector, which is returned only if it is not empty.
        IApplicationPresentation pres = (IApplicationPresentation) m_element;
        Vector problems = new Vector();

        // Check element references
        //---------------------------------------

        // Access levels
        Collection aclNames = pres.getAccessLevels();
        // This description labels access-level and page problems; process problems rebuild the
        // same text inline, and menu problems use the wording built in addProblem.
        String victimDescr = "Visual perspective '" + m_element.getName() + "'";
        if (aclNames != null) {
            Iterator iter = aclNames.iterator();
            while (iter.hasNext()) {
                String acl = (String) iter.next();

                // An access level name is missing when the domain version returns null for it; a
                // name listed twice produces one problem each time.
                if (domainVersion.getAccessLevel(acl) == null) {
                    problems.add(new IntegrityProblem(
                            m_element,
                            victimDescr,
                            new IntegrityProblem.MissingElement(
                                    acl,
                                    AccessLevel.class,
                                    null,
                                    null)));
                }
            }
        }

        // Find out whether multiple perspectives are supported...
        boolean multiplePerspectives = false;

        // Is BSManagement supported
        boolean bsMgmt = false;
        // The flags depend only on whether the keys 114 and 113 are present in pdt, not on their
        // values. With a null pdt both stay false, so every show-presentation menu item and every
        // business-service item type is then reported as unsupported.
        if (pdt != null) {
            if (pdt.get(new Integer(114)) != null) {
                bsMgmt = true;
            }
            if (pdt.get(new Integer(113)) != null) {
                multiplePerspectives = true;
            }
        }

        // Check pages and menus
        Collection frames = pres.getFrames();
        if (frames != null) {
            Iterator iter = frames.iterator();
            while (iter.hasNext()) {
                ApplicationPresentationImpl.VPFrame frame =
                        (ApplicationPresentationImpl.VPFrame) iter.next();

                // Hidden frames are skipped entirely, so broken references in a frame that is not
                // visible produce no problem.
                if (frame.isVisible()) {
                    BASPage page = frame.getPage();
                    // When a frame has a page, only the page is checked and its menu is ignored;
                    // checkPage returns null or a collection that is appended to the results.
                    if (page != null) {
                        Collection pageProblems = PageModelController.checkPage(
                                page,
                                m_element,
                                victimDescr,
                                multiplePerspectives,
                                bsMgmt,
                                domainVersion);
                        if (pageProblems != null) {
                            problems.addAll(pageProblems);
                        }
                    } else {
                        BASMenu menu = frame.getMenu();
                        if (menu != null) {
                            // checkMenuIntegrity appends directly to problems rather than
                            // returning a collection, and the presentation is passed as the
                            // element that holds the broken reference.
                            checkMenuIntegrity(
                                    pres,
                                    menu,
                                    multiplePerspectives,
                                    bsMgmt,
                                    domainVersion,
                                    problems);
                        }
                    }
                }
            }
        }

        // Check startup and background processes
        String process = pres.getStartupProcess();
        // A null startup process means none is configured and is not an error; a non-null name
        // must resolve to a process definition, and the background process below follows the same
        // rule.
        if (process != null && domainVersion.getProcessDefinition(process) == null) {
            problems.add(new IntegrityProblem(
                    m_element,
                    "Visual perspective '" + m_element.getName() + "'",
                    new IntegrityProblem.MissingElement(
                            process,
                            IProcessDefinition.class,
                            null,
                            null)));
        }

        process = pres.getBackgroundProcess();
        if (process != null && domainVersion.getProcessDefinition(process) == null) {
            problems.add(new IntegrityProblem(
                    m_element,
                    "Visual perspective '" + m_element.getName() + "'",
                    new IntegrityProblem.MissingElement(
                            process,
                            IProcessDefinition.class,
                            null,
                            null)));
        }

        // An empty result is reported as null rather than as an empty collection, as the method's
        // contract states.
        return problems.size() > 0 ? problems : null;
    }

    /**
     * Checks menus for missing elements and adds problems to the problems vector.
     * @param victim the victim element.
     * @param menu the menu whose integrity to check.
     * @param multiplePerspectives whether multiple visual perspectives are
     * supported.
     * @param bsMgmt whether business service management is supported.
     * @param domainVersion the domain version used to check problems.
     * @param problems vector to which to add any problems.
     */
    static void checkMenuIntegrity(IConfigurationElement victim,
                                                       BASMenu menu,
                                                       boolean multiplePerspectives,
                                                       boolean bsMgmt,
                                                       IDomainVersion domainVersion,
                                                       Vector problems) {
      // Checks each item in three independent steps: parameter references by item type, item types
      // that need a product feature, and the process named in the item's new-tab settings. One
      // item can therefore contribute several problems. Problems are appended to the caller's
      // Vector and nothing is returned.
      Collection items = menu.getAllItems();
      if (items != null) {
        for (Iterator it = items.iterator(); it.hasNext(); ) {

          BASMenu.BASMenuItem item = (BASMenu.BASMenuItem) it.next();
          String itemName = item.getName();
          int type = item.getType();
          String[] params = item.getParams();
          // Items without parameters skip the reference checks but still go through the feature
          // and new-tab checks further down.
          if (params != null && params.length > 0) {
            if (type == BASMenu.MENU_ITEM_TYPE_CREATE_DOCUMENT) {
              // Every parameter except the flags true and false, compared ignoring case, is
              // treated as a document template name: [true, Invoice] checks only Invoice.
              for (int i = 0; i < params.length; i ++) {
                if (params[i] != null &&
                    !params[i].equalsIgnoreCase("true") &&
                    !params[i].equalsIgnoreCase("false")) {
                  if (domainVersion.getDocumentTemplate(params[i]) == null) {
                    addProblem(victim, itemName, problems, params[i],
                               IDocTemplateDefinition.class, domainVersion);
                  }
                }
              }
            } else if (type == BASMenu.MENU_ITEM_TYPE_CREATE_ENTITY) {
              // Create-entity items have two layouts: an old one where every parameter names an
              // entity or group, and a new one marked by a true or false flag at index 0, followed
              // by a form name and an entity name.
              boolean newFormat = false;
              for (int i = 0; i < params.length; i ++) {
                if (params[i] != null) {
                  // The flag test here is case-sensitive, unlike the document template test above,
                  // so TRUE at index 0 is treated as an entity or group name.
                  if (i == 0 && (params[i].equals("true") || params[i].equals("false"))) {
                    newFormat = true;
                  } else if (i == 1 && newFormat) {
                    // Example: [false, Main, Order] looks up entity Order and reports it missing
                    // if absent, otherwise reports form Main if Order has no form of that name.
                    // Index 2 is then also checked by the branch below as an entity or group name.
                    if (params.length > 2) {
                      String entityName = params[2];
                      IEntityDefinition def = domainVersion.getEntityDefinition(entityName);
                      if (def == null) {
                        addProblem(victim, itemName, problems, entityName,
                                   IEntityDefinition.class, domainVersion);
                      } else if (ConfigurationModelUtils.findElementByName(def.getForms(), params[i]) == null) {
                        addProblem(victim, itemName, problems, params[i],
                                   EntityForm.class, domainVersion);
                      }
                    }
                  } else if (domainVersion.getEntityDefinition(params[i]) == null &&
                      domainVersion.getEntityGroup(params[i]) == null) {
                    // In the old layout, and for index 2 in the new one, a name passes if it is
                    // either an entity definition or an entity group; only when both lookups fail
                    // is it reported, as a missing entity definition.
                    addProblem(victim, itemName, problems, params[i],
                               IEntityDefinition.class, domainVersion);
                  }
                }
              }
            } else if (type == BASMenu.MENU_ITEM_TYPE_REGISTER_USER ||
                type == BASMenu.MENU_ITEM_TYPE_IMPORT ||
                type == BASMenu.MENU_ITEM_TYPE_EXPORT) {
              // These item types accept entity or group names in every parameter, the same rule
              // used for the old create-entity layout.
              for (int i = 0; i < params.length; i ++) {
                if (params[i] != null) {
                  if (domainVersion.getEntityDefinition(params[i]) == null &&
                      domainVersion.getEntityGroup(params[i]) == null) {
                    addProblem(victim, itemName, problems, params[i],
                               IEntityDefinition.class, domainVersion);
                  }
                }
              }
            } else if (type == BASMenu.MENU_ITEM_TYPE_RUN_QUERY) {
              // Each non-null parameter must name a query; start-process items below apply the
              // same rule to process definitions.
              for (int i = 0; i < params.length; i ++) {
                if (params[i] != null &&
                    domainVersion.getQuery(params[i]) == null) {
                  addProblem(victim, itemName, problems, params[i],
                             Query.class, domainVersion);
                }
              }
            } else if (type == BASMenu.MENU_ITEM_TYPE_START_PROCESS) {
              for (int i = 0; i < params.length; i ++) {
                if (params[i] != null &&
                    domainVersion.getProcessDefinition(params[i]) == null) {
                  addProblem(victim, itemName, problems, params[i],
                             IProcessDefinition.class, domainVersion);
                }
              }
            } else if (type == BASMenu.MENU_ITEM_TYPE_SHOW_PRESENTATION) {
              // Only the first parameter is validated as a presentation name; the params.length >
              // 0 test above guarantees index 0 exists.
              if (params[0] != null &&
                domainVersion.getApplicationPresentation(params[0]) == null) {
                addProblem(victim, itemName, problems, params[0],
                       IApplicationPresentation.class, domainVersion);
              }
            } else if (type == BASMenu.MENU_ITEM_TYPE_INPUT) {
                // Input items name an entity at index 0 and one of its attributes at index 1; the
                // attribute is only checked once the entity is found, so a missing entity yields a
                // single problem.
                if (params[0] != null && params[1] != null) {
                    IEntityDefinition def = domainVersion.getEntityDefinition(params[0]);
                    if (def == null) {
                        addProblem(victim, itemName, problems, params[0],
                                   IEntityDefinition.class, domainVersion);
                    } else if (ConfigurationModelUtils.findElementByName(def.getAttributes(), params[1]) == null) {
                        addProblem(victim, itemName, problems, params[1],
                                EntityAttribute.class, domainVersion);
                    }
                }
            }
          }

          // Changing visual perspective is only supported when the product
          // def specifies multiple persectives.
          if (type == BASMenu.MENU_ITEM_TYPE_SHOW_PRESENTATION &&
              !multiplePerspectives) {
            // This check and the next depend only on the item type and the product flags, so they
            // run even for items with no parameters; such problems carry a free-text message
            // instead of a MissingElement.
            problems.add(new IntegrityProblem(victim, null,
              "Menu item " + itemName +
              " defined in visual perspective " + victim.getName() +
              " changes visual perspectives. Multiple visual " +
              "perspectives are not supported in the current product configuration."));
          }

          // Business service item types need business service management
          if (!bsMgmt &&
              (type == BASMenu.MENU_ITEM_TYPE_BS_MGMT_BS_CREATE ||
               type == BASMenu.MENU_ITEM_TYPE_BS_MGMT_BS_LIST ||
               type == BASMenu.MENU_ITEM_TYPE_BS_MGMT_BSV_LIST ||
               type == BASMenu.MENU_ITEM_TYPE_BS_MGMT_BSV_PUBLISH ||
               type == BASMenu.MENU_ITEM_TYPE_LOG_MANAGEMENT ||
               type == BASMenu.MENU_ITEM_TYPE_REGISTER_USER)) {
            // Register-user items appear here as well as in the reference checks above, so one
            // register-user item can yield both a missing-entity problem and an unsupported-type
            // problem.
            problems.add(new IntegrityProblem(victim, null,
              "Menu item " + itemName +
              " defined in visual perspective " + victim.getName() +
              " is of type which is not supported " +
              "in the current product configuration."));
          }

          // Verify that any process referred to in the NewTabData is valid
          NewTabData nd = item.getNewTabSettings();
          // The new-tab process is checked for every item type whenever settings and a process
          // name are present.
          if (nd != null && nd.m_processName != null &&
              domainVersion.getProcessDefinition(nd.m_processName) == null) {
            addProblem(victim, itemName, problems, nd.m_processName,
                         IProcessDefinition.class, domainVersion);
          }
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLocaleStrings(HashSet strings) {
        // Adds to the shared strings set the text of every frame title, menu item name, page tab
        // title, panel name and tour, visiting frames in order and then the presentation's own
        // tour.
        IApplicationPresentation pres = (IApplicationPresentation) m_element;

        Collection frames = pres.getFrames();
        if (frames != null) {
            Iterator iter = frames.iterator();
            while (iter.hasNext()) {
                ApplicationPresentationImpl.VPFrame frame =
                        (ApplicationPresentationImpl.VPFrame) iter.next();

                ModelControllerUtils.addLocaleString(
                        frame.getTitle(),
                        strings,
                        false);

                // A frame's menu and page are both visited here, unlike elementsRenamed and
                // checkIntegrity, which each handle only one of them.
                BASMenu menu = frame.getMenu();
                if (menu != null) {
                    addLocaleStrings(menu, strings);
                }

                BASPage page = frame.getPage();
                if (page != null) {
                    addLocaleStrings(page, strings);
                }
            }
        }

        // Tours
        Tour tour = pres.getTour();
        if (tour != null) {
            ModelControllerUtils.addLocaleStrings(tour, strings);
        }
    }

    /**
     * Only the item names are taken from a menu.
     */
    private void addLocaleStrings(BASMenu menu, HashSet strings) {
        Collection items = menu.getAllItems();
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            BASMenu.BASMenuItem item = (BASMenu.BASMenuItem) iter.next();
            ModelControllerUtils.addLocaleString(
                    item.getName(),
                    strings,
                    false);
        }
    }

    /**
     * For each tab the title, the names of the panels in its panel infos, and the tab's tour are
     * added, in that order.
     */
    private void addLocaleStrings(BASPage page, HashSet strings) {
        Vector tabs = page.getTabs();
        if (tabs != null) {
            Iterator iter = tabs.iterator();

            while (iter.hasNext()) {
                BASPage.PageTab tab = (BASPage.PageTab) iter.next();
                ModelControllerUtils.addLocaleString(
                        tab.getTitle(),
                        strings,
                        false);

                Vector panelInfos = tab.getPanelInfos();
                Iterator panelIter = panelInfos.iterator();
                while (panelIter.hasNext()) {
                    BASPage.PanelInfo panelInfo =
                            (BASPage.PanelInfo) panelIter.next();
                    ModelControllerUtils.addLocaleString(
                            panelInfo.m_panel.getName(),
                            strings,
                            false);
                }

                // Tab tours
                Tour tour = tab.getTour();
                if (tour != null) {
                    ModelControllerUtils.addLocaleStrings(tour, strings);
                }
            }
        }
    }

    /**
     * Adds any new images in a new application presentation to the image
     * pool.
     * @param newPres the new application presentation.
     * @param domainVersion the domain version to which the new element will be
     * added.
     * @throws Exception thrown if there was a problem updating the images.
     */
    private void addImages(ApplicationPresentationImpl newPres,
                           IDomainVersion domainVersion) throws Exception {
        // The HashSet collapses repeated image names, so each name is passed on once however many
        // frames, items or tabs use it.
        HashSet imageNames = new HashSet();

        collectImages(newPres, imageNames);
        // updateImages receives all names from the new presentation in one call; any exception it
        // throws propagates through saveChanges.
        updateImages(imageNames, domainVersion);
    }

    /**
     * Collects all the image names used in a visual perspective and adds them
     * to the given image names collection.
     * @param pres the visual perspective whose images to collect.
     * @param imageNames the image names collection to which the names are
     * added.
     */
    private void collectImages(ApplicationPresentationImpl pres,
                               HashSet imageNames) {
        // Gathers names from up to three sources per frame: the frame's background image and, when
        // present, images from its menu and from its page.
        Collection frames = pres.getFrames();
        if (frames != null) {
            Iterator iter = frames.iterator();
            while (iter.hasNext()) {
                ApplicationPresentationImpl.VPFrame frame =
                        (ApplicationPresentationImpl.VPFrame) iter.next();

                String bgndImageName = frame.getBkndImageName();
                if (bgndImageName != null) {
                    imageNames.add(bgndImageName);
                }

                BASMenu menu = frame.getMenu();
                if (menu != null) {
                    collectImages(menu, imageNames);
                }

                BASPage page = frame.getPage();
                if (page != null) {
                    collectImages(page, imageNames);
                }
            }
        }
    }

    /**
     * Collects any required images from the given menu and adds them to the
     * image names collection.
     * @param menu the menu whose required images to collect.
     * @param imageNames the image names collection to which to add the image
     * names.
     */
    private void collectImages(BASMenu menu, HashSet imageNames) {
        Collection items = menu.getAllItems();
        if (items != null) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                BASMenu.BASMenuItem item = (BASMenu.BASMenuItem) it.next();

                // Each menu item can contribute two names: its own image and the image in its
                // new-tab settings.
                String imageName = item.getImageName();
                if (imageName != null) {
                    imageNames.add(imageName);
                }

                NewTabData ntd = item.getNewTabSettings();
                if (ntd != null && ntd.m_imageName != null) {
                    imageNames.add(ntd.m_imageName);
                }
            }
        }
    }

    /**
     * Collects any required images from the given page and adds them to the
     * image names collection.
     * @param page the page whose required images to collect.
     * @param imageNames the image names collection to which to add the image
     * names.
     */
    private void collectImages(BASPage page, HashSet imageNames) {
        // For pages, tab images and the new-tab images of each tab's panels are collected; panels
        // without new-tab data or an image name add nothing.
        Vector tabs = page.getTabs();
        if (tabs != null) {
            Iterator it = tabs.iterator();
            while (it.hasNext()) {
                BASPage.PageTab tab = (BASPage.PageTab) it.next();

                String imageName = tab.getImageName();
                if (imageName != null) {
                    imageNames.add(imageName);
                }

                Vector panelInfos = tab.getPanelInfos();
                if (panelInfos != null) {
                    Iterator panelIter = panelInfos.iterator();
                    while (panelIter.hasNext()) {
                        BASPage.PanelInfo info =
                                (BASPage.PanelInfo) panelIter.next();
                        if (info.m_newTabData != null
                                && info.m_newTabData.m_imageName != null) {
                            imageNames.add(info.m_newTabData.m_imageName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the parameters of the item and updates any references to the old
     * name with the new one.
     * @param params item's parameters.
     * @param oldMenu the original menu.
     * @param newMenu the new menu, which may be null if it's not been used.
     * @param oldName old name reference.
     * @param newName new name.
     * @param itemId id of the menu item.
     * @param menuType the type of the menu item.
     * @return the new menu if any reference was found and changed, otherwise
     * the given new menu.
     */
    private static BASMenu checkParams(String[] params,
                                                             BASMenu oldMenu,
                                                             BASMenu newMenu,
                                                             String oldName,
                                                             String newName,
                                                             int itemId,
                                                             int menuType) {
      // The loop scans every parameter, except that for input items only index 0, the entity name,
      // is compared; the attribute at index 1 is handled by the attribute pass in
      // checkMenuAfterRename.
      for (int i = 0; (i < params.length) &&
          (menuType != BASMenu.MENU_ITEM_TYPE_INPUT ||
              (i <= 0)); // for type 35 only the first parameter is checked
        i ++) {
        // Every index equal to the old name is replaced, so [A, B, A] with A renamed to C becomes
        // [C, B, C]; null parameters are skipped.
        if (params[i] != null && params[i].equals(oldName)) {
          // This menu item refers to the old name, update its parameters.
          if (newMenu == null) {
            // The menu is deep-copied only on the first match across all calls, since the caller
            // passes the returned newMenu back in each time.
            newMenu = oldMenu.deepCopy();
          }
          // The item is found in the copy by id and its parameter array edited and reassigned, so
          // edits from earlier calls on the same item are kept.
          BASMenu.BASMenuItem newItem = newMenu.getItemById(itemId);
          String[] newParams = newItem.getParams();
          newParams[i] = newName;
          newItem.setParams(newParams);
        }
      }
        // Returns the given newMenu unchanged when nothing matched, which may still be null.
        return newMenu;
    }

    /**
     * Adds the given type of problem to the problems collection.
     * @param victim the victim element.
     * @param menuItemName name of the menu item.
     * @param problems collection to which to add the new problem.
     * @param elemName name of the missing element.
     * @param elemClass class of the missing element.
     * @param domainVersion the domain version to which the element belongs.
     */
    private static void addProblem(IConfigurationElement victim,
                                   String menuItemName,
                                   Vector problems,
                                   String elemName,
                                   Class elemClass,
                                   IDomainVersion domainVersion) {
        // Each problem names the menu item and the presentation it sits in, together with the
        // missing element's name and expected class.
        problems.add(new IntegrityProblem(victim,
                              "Menu item '" + menuItemName + "'" +
                              " defined in visual perspective " + victim.getName(),
                              new IntegrityProblem.MissingElement(
                                  elemName, elemClass)));
    }
}

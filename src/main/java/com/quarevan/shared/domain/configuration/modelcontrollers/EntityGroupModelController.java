/*
 * Maintains business object groups, which hold a list of member entity names and a collection of
 * presentation templates. Saving delegates to the add-or-replace helper under "Groups", then adds
 * any presentations renamed by the edit to renamedElements. When entities or elements used by the
 * presentations are renamed, a deep copy with updated members and templates is returned as a
 * ReplaceElement. Integrity checking looks up every member in the domain version and checks the
 * presentations. Pasting either copies a whole group from the clipboard or adds entities to an
 * existing group, and deletion refuses the group named SystemUser.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ClipboardObject;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class EntityGroupModelController extends AbstractModelController implements IElementModelController {

    @Override
    public IConfigurationElement saveChanges(
        IConfigurationElement oldElement,
        IConfigurationElement newElement,
        Object[] additionalData,
        RenamedElements renamedElements,
        IDomainVersion domainVersion)
        throws Exception {

        // add or replace element
        newElement =
            addOrReplaceElement(
                "Groups",
                oldElement,
                newElement,
                renamedElements,
                domainVersion,
                m_modelEngine);

        // get renamed presentations
        if (oldElement != null) {
            // Presentations are compared between the old element and the element the helper
            // returned. Any renames found are appended to renamedElements, which must then be
            // non-null.
            Collection renamedPres =
                ModelControllerUtils.getRenamedElements(
                    ((EntityGroup) oldElement).getPresentations(),
                    ((EntityGroup) newElement).getPresentations(),
                    oldElement,
                    newElement);
            if (renamedPres != null)
                renamedElements.m_groupPresentations.addAll(renamedPres);
        }

        return newElement;
    }

    public ReplaceElement elementsRenamed(RenamedElements renamedElements, IDomainVersion domainVersion)
        throws Exception {

        EntityGroup oldGroup = (EntityGroup) m_element;
        Collection members = oldGroup.getMembers();
        // With no member list the method returns at once, so presentations are not checked for
        // renames either.
        if (members == null)
            return null;

        EntityGroup newGroup = null;

        // check group members
        //
        Iterator iter = renamedElements.m_entities.iterator();
        while (iter.hasNext()) {
            RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
            // Membership is tested on the original list, so chained renames do not cascade: with
            // members [A] and renames A to B then B to C, the result is [B].
            if (members.contains(re.m_oldName)) {
                if (newGroup == null)
                    newGroup = (EntityGroup) oldGroup.deepCopy();
                // Each change rebuilds the list from the copy's current members, which keeps
                // earlier renames. The first occurrence of the old name is removed and the new
                // name is appended, so [A, B, C] with B renamed to D becomes [A, C, D].
                Vector newMembers = new Vector(newGroup.getMembers());
                newMembers.remove(re.m_oldName);
                newMembers.add(re.m_newName);
                newGroup.setMembers(newMembers);
            }
        }

        // check presentations
        //
        String oldName = oldGroup.getName();
        Collection presentations = oldGroup.getPresentations();
        if (presentations != null) {
            Iterator it = presentations.iterator();
            while (it.hasNext()) {
                DataPresentationTemplate oldTemplate = (DataPresentationTemplate) it.next();
                // Unlike DocTemplateModelController, which passes null, this passes the group's
                // name as the second argument.
                DataPresentationTemplate newTemplate =
                    ModelControllerUtils.checkTemplateAfterRename(oldTemplate,
                        oldName,
                        m_modelEngine,
                        renamedElements,
                        domainVersion);

                if (newTemplate != null) {
                    if (newGroup == null)
                        newGroup = (EntityGroup) oldGroup.deepCopy();

                    Vector newPres = new Vector(newGroup.getPresentations());
                    // The template to drop is found by name in the copy's list rather than by
                    // identity, and the rebuilt template is appended at the end.
                    newPres.remove(ConfigurationModelUtils.findElementByName(newPres, oldTemplate.getName()));
                    newPres.add(newTemplate);
                    newGroup.setPresentations(newPres);
                }
            }
        }

        if (newGroup != null) {
            // The key uses the copy's name under "Groups", the same category saveChanges uses.
            ElementKey modelKey =
                ConfigurationModelUtils.constructModelKey(
                    "Groups",
                    newGroup.getName(),
                    domainVersion);
            return new IElementModelController.ReplaceElement(oldGroup, newGroup, modelKey);
        }

        return null;
    }

    public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion dver) {
        Vector problems = new Vector();

        EntityGroup group = (EntityGroup) m_element;

        // nothing to check if the group has no member list
        Collection entityNames = group.getMembers();
        // A group without a member list is reported as having no problems, and its presentations
        // are then not checked.
        if (entityNames == null)
            return null;

        // check each entity in the group still exists
        Iterator iter = entityNames.iterator();
        while (iter.hasNext()) {
            String entityName = (String) iter.next();
            IEntityDefinition entity = dver.getEntityDefinition(entityName);
            // Each member name that the domain version cannot find becomes one MissingElement
            // problem naming that entity.
            if (entity == null) {
                IntegrityProblem p =
                    new IntegrityProblem(
                        group,
                        "Business object group '" + group.getName() + "'",
                        new IntegrityProblem.MissingElement(entityName, IEntityDefinition.class, null, null));
                problems.add(p);
            }
        }

        Collection presentations = group.getPresentations();
        if (presentations != null) {

            // test to see if presentation engine is present
            if (pdt == null || pdt.get(new Integer(106)) == null) {
                // When there is no product data table or it has no entry for key 106, the group
                // gets one problem covering all its presentations, and none are checked
                // individually.
                problems.add(
                    new IntegrityProblem(
                        group,
                        null,
                        "Business object group "
                            + group.getName()
                            + " contains presentations "
                            + "which are not supported in the current product configuration."));
            } else {

                // check each presentation
                iter = presentations.iterator();
                while (iter.hasNext()) {
                    DataPresentationTemplate template = (DataPresentationTemplate) iter.next();

                    ModelControllerUtils.checkBrokenTemplate(template, group, false, problems, dver);
                }
            }
        }

        // An empty result becomes null, as the interface's checkIntegrity contract describes.
        return problems.size() > 0 ? problems : null;
    }

    // ==============
    // Paste handling
    // ==============

    public static void pasteEntityGroup(
        IDomainVersion pasteVersion,
        ClipboardObject cob,
        IModelChangeEngine modelEngine)
        throws Exception {

        // get a copied entity group ready to paste
        IConfigurationElement orgElem = cob.getCopy();
        // Pasting a deep copy leaves the clipboard's object untouched, so the same clipboard
        // content can be pasted again.
        IConfigurationElement copy = orgElem.deepCopy();
        ElementKey modelKey = cob.getModelKey();

        // paste into model
        AbstractModelController.pasteElement(pasteVersion, copy, modelKey, modelEngine);
    }

    public void pasteEntities(EntityGroup pasteGroup, Vector newMemberNames, IModelChangeEngine modelEngine)
        throws Exception {

        // get those entities that need to be added
        Vector membersToAdd = new Vector();
        // Names the group already has are skipped; if every name is skipped, the model is not
        // changed.
        Iterator iter = newMemberNames.iterator();
        while (iter.hasNext()) {
            String memberName = (String) iter.next();
            if (!pasteGroup.hasMember(memberName))
                membersToAdd.add(memberName);
        }

        // check for no entities to be added
        if (membersToAdd.size() == 0)
            return;

        // get the domainversion to put the group in
        IDomainVersion dVer = ConfigurationModelUtils.getDomainVersion(pasteGroup);
        // Added names go after the existing members in the order given, and null is passed for
        // renamedElements since nothing is renamed.
        EntityGroup newGroup = (EntityGroup) pasteGroup.deepCopy();
        Vector newMembers = new Vector(pasteGroup.getMembers());
        newMembers.addAll(membersToAdd);
        newGroup.setMembers(newMembers);

        addOrReplaceElement(
            "Groups",
            pasteGroup,
            newGroup,
            null,
            dVer,
            modelEngine);
    }

    public void deleteFromModel() throws Exception {
        // m_element must be non-null here. The SystemUser group is refused with an exception
        // before the base class deletion runs.
        if (m_element.getName().equals("SystemUser"))
            throw new Exception(
                "Business object group SystemUser is used by the system and cannot be deleted");
        super.deleteFromModel();
    }

}

/*
 * Keeps one access-level configuration element in step with the rest of the model. saveChanges
 * stores an edit under the "AccessLevels" category. elementsRenamed rewrites the element's
 * permission tables after entities, attributes, processes, queries, document templates or services
 * are renamed. checkIntegrity and deleteFromModel both single out the built-in admin and guest
 * levels, and addLocaleStrings contributes the element's name. Every method reads the current
 * element from the inherited m_element, so it must be set before they run.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AccessLevelModelController extends AbstractModelController implements IElementModelController
{

public AccessLevelModelController() {
    super();
}


@Override
public IConfigurationElement saveChanges(IConfigurationElement oldElement,
                                         IConfigurationElement newElement,
                                         Object[] additionalData,
                                         RenamedElements rems,
                                         IDomainVersion domainVersion)
        throws Exception {
    // Delegates to the inherited add-or-replace logic under the "AccessLevels" category key,
    // passing the shared model engine.
    return addOrReplaceElement("AccessLevels", oldElement, newElement, rems, domainVersion, m_modelEngine);
}


@SuppressWarnings("unchecked")
@Override
public ReplaceElement elementsRenamed(RenamedElements rems, IDomainVersion domainVersion)
        throws Exception {
    // m_element must be an AccessLevel here, or the cast throws ClassCastException.
    AccessLevel oldAcl = (AccessLevel) m_element;
    // Stays null until the first rename actually matches a table entry. The deep copy is then made
    // once and reused, so oldAcl stays untouched and can be handed to ReplaceElement as the
    // before-state.
    AccessLevel newAcl = null;
    RenamedElements.RenamedElement re;

    // An entity rename touches three tables: the flat entity-to-level map, the per-entity
    // attribute table and the per-entity service table, each keyed by entity name.
    Iterator entityIter = rems.m_entities.iterator();
    while(entityIter.hasNext()) {
        re = (RenamedElements.RenamedElement) entityIter.next();

        Hashtable oldTable = oldAcl.getEntityAccessLevels();
        if(oldTable != null) {
            Integer acl = (Integer) oldTable.get(re.m_oldName);
            if(acl != null) {
                if(newAcl == null) {
                    // Example: with "Order" mapped to 3 and renamed to "Purchase", the copy drops
                    // "Order" and gains "Purchase" mapped to 3.
                    newAcl = (AccessLevel) oldAcl.deepCopy();
                }
                Hashtable newTable = newAcl.getEntityAccessLevels();
                newTable.remove(re.m_oldName);
                newTable.put(re.m_newName, acl);
                newAcl.setEntitiesAccessLevels(newTable);
            }
        }
        // The nested attribute table of the old entity is moved whole under the new entity name.
        // It is wrapped in a new Hashtable so the copy does not hold the same map object as
        // oldAcl.
        oldTable = oldAcl.getAttributeAccessLevels(re.m_oldName);
        if(oldTable != null) {
            if(newAcl == null) {
                newAcl = (AccessLevel) oldAcl.deepCopy();
            }
            Hashtable newTable = newAcl.getAttributeAccessLevels();
            newTable.remove(re.m_oldName);
            newTable.put(re.m_newName, new Hashtable(oldTable));
            newAcl.setAttributeAccessLevels(newTable);
        }
        // Entity-level service tables move the same way as the attribute tables above.
        oldTable = oldAcl.getEntityServiceAccessLevels(re.m_oldName);
        if(oldTable != null) {
            if(newAcl == null) {
                newAcl = (AccessLevel) oldAcl.deepCopy();
            }
            Hashtable newTable = newAcl.getEntityServiceAccessLevels();
            newTable.remove(re.m_oldName);
            newTable.put(re.m_newName, new Hashtable(oldTable));
            newAcl.setAccessibleEntityServices(newTable);
        }
    }

    // Processes, queries, document templates and services each use a single flat name-to-level
    // map, so only the one key is swapped.
    Iterator processIter = rems.m_processes.iterator();
    while(processIter.hasNext()) {
        re = (RenamedElements.RenamedElement) processIter.next();

        Hashtable oldTable = oldAcl.getProcessAccessLevels();
        if(oldTable != null) {
            Integer acl = (Integer) oldTable.get(re.m_oldName);
            if(acl != null) {
                if(newAcl == null) {
                    newAcl = (AccessLevel) oldAcl.deepCopy();
                }
                Hashtable newTable = newAcl.getProcessAccessLevels();
                newTable.remove(re.m_oldName);
                newTable.put(re.m_newName, acl);
                newAcl.setProcessesAccessLevels(newTable);
            }
        }
    }

    Iterator queryIter = rems.m_queries.iterator();
    while(queryIter.hasNext()) {
        re = (RenamedElements.RenamedElement) queryIter.next();

        Hashtable oldTable = oldAcl.getQueryAccessLevels();
        if(oldTable != null) {
            Integer acl = (Integer) oldTable.get(re.m_oldName);
            if(acl != null) {
                if(newAcl == null) {
                    newAcl = (AccessLevel) oldAcl.deepCopy();
                }
                Hashtable newTable = newAcl.getQueryAccessLevels();
                newTable.remove(re.m_oldName);
                newTable.put(re.m_newName, acl);
                newAcl.setQueriesAccessLevels(newTable);
            }
        }
    }

    Iterator docTemplateIter = rems.m_docTemplates.iterator();
    while(docTemplateIter.hasNext()) {
        re = (RenamedElements.RenamedElement) docTemplateIter.next();

        Hashtable oldTable = oldAcl.getDocumentAccessLevels();
        if(oldTable != null) {
            Integer acl = (Integer) oldTable.get(re.m_oldName);
            if(acl != null) {
                if(newAcl == null) {
                    newAcl = (AccessLevel) oldAcl.deepCopy();
                }
                Hashtable newTable = newAcl.getDocumentAccessLevels();
                newTable.remove(re.m_oldName);
                newTable.put(re.m_newName, acl);
                newAcl.setDocumentsAccessLevels(newTable);
            }
        }
    }

    Iterator serviceIter = rems.m_services.iterator();
    while(serviceIter.hasNext()) {
        re = (RenamedElements.RenamedElement) serviceIter.next();

        Hashtable oldTable = oldAcl.getServiceAccessLevels();
        if(oldTable != null) {
            Integer acl = (Integer) oldTable.get(re.m_oldName);
            if(acl != null) {
                if(newAcl == null) {
                    newAcl = (AccessLevel) oldAcl.deepCopy();
                }
                Hashtable newTable = newAcl.getServiceAccessLevels();
                newTable.remove(re.m_oldName);
                newTable.put(re.m_newName, acl);
                newAcl.setServiceAccessLevels(newTable);
            }
        }
    }

    // Attribute renames are handled after entity renames on purpose. If the parent entity was
    // renamed too, the entity loop has already moved its attribute table under the new parent
    // name, so the lookup on newAcl by m_newParent finds it.
    Iterator entityAttrIter = rems.m_entityAttrs.iterator();
    while(entityAttrIter.hasNext()) {
        re = (RenamedElements.RenamedElement) entityAttrIter.next();

        // Renames that carry no old parent are skipped entirely.
        if(re.m_oldParent != null) {
            Hashtable oldTable = oldAcl.getAttributeAccessLevels(re.m_oldParent);
            if(oldTable != null) {
                Integer acl = (Integer) oldTable.get(re.m_oldName);
                if(acl != null) {
                    if(newAcl == null) {
                        newAcl = (AccessLevel) oldAcl.deepCopy();
                    }
                    // If the new parent has no attribute table, nothing is written. newAcl has
                    // still been created by then, so a ReplaceElement is returned anyway.
                    Hashtable newTable = newAcl.getAttributeAccessLevels(re.m_newParent);
                    if(newTable != null) {
                        newTable.remove(re.m_oldName);
                        newTable.put(re.m_newName, acl);
                        newAcl.setAttributeAccessLevels(re.m_newParent, newTable);
                    }
                }
            }
        }
    }

    // Same two-level handling as attributes, keyed by parent entity, and it relies on the same
    // ordering after the entity loop.
    Iterator entityServiceIter = rems.m_entityServices.iterator();
    while(entityServiceIter.hasNext()) {
        re = (RenamedElements.RenamedElement) entityServiceIter.next();

        if(re.m_oldParent != null) {
            Hashtable oldTable = oldAcl.getEntityServiceAccessLevels(re.m_oldParent);
            if(oldTable != null) {
                Integer acl = (Integer) oldTable.get(re.m_oldName);
                if(acl != null) {
                    if(newAcl == null) {
                        newAcl = (AccessLevel) oldAcl.deepCopy();
                    }
                    Hashtable newTable = newAcl.getEntityServiceAccessLevels(re.m_newParent);
                    if(newTable != null) {
                        newTable.remove(re.m_oldName);
                        newTable.put(re.m_newName, acl);
                        newAcl.setAccessibleEntityServices(re.m_newParent, newTable);
                    }
                }
            }
        }
    }

    if(newAcl != null) {
        // The key uses newAcl's name, which none of the renames above change.
        ElementKey modelKey = ConfigurationModelUtils.constructModelKey("AccessLevels", newAcl.getName(), domainVersion);
        return new ReplaceElement(oldAcl, newAcl, modelKey);
    }

    // Null tells the caller that no table referenced any renamed name, so nothing needs replacing.
    return null;
}


@Override
public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion domainVersion) {
    Vector problems = new Vector();
    String name = m_element.getName();
    // The admin and guest levels are never flagged.
    if(!name.equals(AccessLevel.ADMIN_ACCESS_LEVEL.getName()) &&
       !name.equals(AccessLevel.GUEST_ACCESS_LEVEL.getName())) {
        // Any other level is reported unless pdt exists and holds a non-null entry under Integer
        // key 112.
        if(pdt == null || pdt.get(new Integer(112)) == null) {
            String message = "Business space version contains non-standard access level " + m_element.getName() +
                             ". Non-standard access levels are not supported in the current product configuration.";
            problems.add(new IntegrityProblem(m_element,
                                              null,
                                              message));
        }
    }

    // Returns null rather than an empty collection when there are no problems, so callers must
    // check for null.
    return (problems.size() > 0) ? problems : null;
}


@Override
public void deleteFromModel() throws Exception {
    // With no element loaded, deletion does nothing and throws nothing.
    if(m_element == null) {
        return;
    }
    String aclName = m_element.getName();
    // Only non-system levels reach the inherited deletion. Admin and guest always raise an
    // exception, which stops the removal.
    if(!aclName.equals(AccessLevel.ADMIN_ACCESS_LEVEL.getName()) &&
       !aclName.equals(AccessLevel.GUEST_ACCESS_LEVEL.getName())) {
        super.deleteFromModel();
    }
    else {
        throw new Exception("This access level is used by the system and cannot be deleted");
    }
}


@Override
public void addLocaleStrings(HashSet strings) {
    // With no element loaded, the set is left unchanged.
    if(m_element != null) {
        ModelControllerUtils.addLocaleString(m_element.getName(), strings, false);
    }
}


}

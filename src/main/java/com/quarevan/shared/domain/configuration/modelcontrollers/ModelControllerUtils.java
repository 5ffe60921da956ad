package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.CalendarData;
import com.quarevan.shared.data.ChartData;
import com.quarevan.shared.data.DataTemplate;
import com.quarevan.shared.data.FilterAttributes;
import com.quarevan.shared.data.KanbanData;
import com.quarevan.shared.data.LoginInfo;
import com.quarevan.shared.data.NewTabData;
import com.quarevan.shared.data.OAuthOptions;
import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.PanelToolbar;
import com.quarevan.shared.data.SchedulerData;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.docengines.IDocEngineClient;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.ITemplateContainer;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.domain.configuration.elements.attrpres.AutoIncrementedInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.DynamicChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.PresentationRule;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.domain.configuration.misc.ExtendedRules;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.ruleparser.ASTSystemFunction;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * All members are static and all state comes in through the arguments, chiefly the IDomainVersion,
 * so the helpers can be called in any order. The package-private ones can only be reached from
 * this package, and the public ones also from outside it.
 */
public class ModelControllerUtils {
    /**
     * Marks the deleted rules with the deleted update status.
     */
    static void handleDeletedRules(ExtendedRules extendedRules) {
        // A null deleted-rule list means there is nothing to mark. The rules are not removed here:
        // each one is only tagged with a DELETE update record whose second constructor argument is
        // null.
        if (extendedRules.m_deletedRules != null) {
            Iterator iter = extendedRules.m_deletedRules.iterator();
            while (iter.hasNext()) {
                Rule rule = (Rule)iter.next();
                rule.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, null), false);
            }
        }
    }

    /**
     * Returns a collection containing a problem for each broken attribute.
     */
    static Collection checkBrokenAttributes(IConfigurationElement attrOwner, Collection attrs, IDatabaseClientInterface dbci,
                                            IDomainVersion domainVersion) {
        // Once one duplicate id has been found this flag stops any further duplicate checks, so at
        // most one duplicate-id problem is added per call, however many attributes share ids.
        boolean hasDuplicateIds = false;
        Vector problems = new Vector();

        // i tracks the position of ea in attrs. It is passed to hasDuplicateId, so ea is only
        // compared with itself and the attributes after it. Every pair of attributes is still
        // covered, because a pair is seen while its earlier member is processed. Example: with ids
        // [5, 7, 5], index 0 finds the later 5 and reports the problem.
        int i = 0;
        Iterator iter = attrs.iterator();
        while (iter.hasNext()) {
            EntityAttribute ea = (EntityAttribute)iter.next();
            // The three branches exclude each other. A reference is checked against the object or
            // group it refers to, a shortcut against its path, and only a plain attribute has its
            // document path attribute looked up.
            if (ea.isReference()) {
                checkBrokenReference(ea, attrOwner, domainVersion, problems);
            } else {
                String shortcutPath = ea.getShortcutPath();
                if (shortcutPath != null) {
                    checkBrokenShortcut(ea, shortcutPath, attrOwner, domainVersion, problems);
                } else {
                    String docPathAttr = ea.getDocPathAttribute();
                    // The document path attribute must be a sibling attribute, looked up by name
                    // in this same attrs collection. The key ("Attributes", attribute name) points
                    // the problem at the attribute inside its owner.
                    if (docPathAttr != null && ConfigurationModelUtils.findElementByName(attrs, docPathAttr) == null) {
                        ElementKey attrKey = new ElementKey(new Object[] {"Attributes", ea.getName()});
                        problems.add(new IntegrityProblem(attrOwner, attrKey,
                                                              new StringBuilder("Document path attribute ").append(docPathAttr)
                                                                      .append(" defined for document attribute ")
                                                                      .append(ea.getName())
                                                                      .append(" not found in object ")
                                                                      .append(attrOwner.getName())
                                                                      .toString()));
                    }
                }
            }

            // Check that the attribute name is valid for the database
            if ((attrOwner instanceof IEntityDefinition) && !DomainVersionHelper.isExternalEntity((IEntityDefinition)attrOwner)) {
                // Only entity definitions that are not external get this check, so notifications
                // and external objects skip it. validateAttributeName returns null for an
                // acceptable name and a message otherwise, and that message becomes the problem
                // text.
                String errorMsg = PersistenceUtils.validateAttributeName(ea.getName(), ea.isReference(), attrOwner.getName(), dbci);
                if (errorMsg != null) {
                    ElementKey attrKey = new ElementKey(new Object[] {"Attributes", ea.getName()});
                    problems.add(new IntegrityProblem(attrOwner, attrKey, errorMsg));
                }
            }

            // Check if duplicate id is registered for some attribute
            // If duplicate id found register integrity problem
            if (!hasDuplicateIds && (attrOwner instanceof IEntityDefinition) && hasDuplicateId(ea, attrs, i)) {
                hasDuplicateIds = true;
                problems.add(new IntegrityProblem(attrOwner, null, "Internal problem encountered. To fix it select the business space version in the tree and press CTRL-I. Then save the version."));
            }

            // Check the query and attribute used in dynamic choices
            DynamicChoicesInfo dynChoices = ea.getDynamicChoices();
            // msg is built once and reused as the description of every problem found for this
            // dynamic-choices query. Attributes with no query are skipped entirely, even if an
            // attribute name is set.
            if (dynChoices != null && dynChoices.m_query != null) {
                String msg = new StringBuilder("Query ").append(dynChoices.m_query).append(" used in dynamic choices for attribute ").append(ea.getName()).toString();
                // check query broken
                Query q = null;
                // m_query holds either a query name (a String) or an inline Query object. For a
                // name, the query must exist and is then looked up. For an inline query, the
                // attribute paths it uses are validated directly.
                if (dynChoices.m_query instanceof String) {
                    checkBrokenQuery((String)dynChoices.m_query, problems, attrOwner, msg, domainVersion);
                    // q stays null when the named query is missing. That problem has already been
                    // recorded by checkBrokenQuery, and the attribute path check below is then
                    // skipped.
                    q = domainVersion.getQuery((String)dynChoices.m_query);
                } else {
                    q = (Query)dynChoices.m_query;
                    Collection r = checkBrokenQueriedEntitiesAndAttributes(q, attrOwner, msg, domainVersion);
                    if (r != null) {
                        problems.addAll(r);
                    }
                }
                // check query attribute path
                if (q != null && dynChoices.m_attrName != null) {
                    HashSet paths = new HashSet();
                    // The path is the query's target object followed by the chosen attribute, so a
                    // query on Customer with m_attrName Name gives "Customer.Name". String.valueOf
                    // turns a null target name into the text "null" instead of throwing.
                    paths.add(new StringBuilder(String.valueOf(q.getQueryOnName())).append(".").append(dynChoices.m_attrName).toString());
                    // msg is prefixed rather than replaced, so the problem reads "Attribute X used
                    // in Query Q used in dynamic choices for attribute A".
                    msg = new StringBuilder("Attribute ").append(dynChoices.m_attrName).append(" used in ").append(msg).toString();
                    Collection r = checkBrokenAttributePaths(attrOwner, paths, msg, domainVersion);
                    if (r != null) {
                        problems.addAll(r);
                    }
                }
            }

            // Check if group or start value attributes defined in AutoIncrementedInfo belong to the same object
            AutoIncrementedInfo ai = ea.getAutoIncrementedInfo();
            if (ai != null) {
                // Both auto-increment helper attributes must belong to the owner itself, so each
                // name is prefixed with the owner's name. If neither name is set, the set stays
                // empty and checkBrokenAttributePaths returns an empty collection.
                HashSet paths = new HashSet();
                if (ai.m_groupAttrName != null) {
                    paths.add(new StringBuilder(String.valueOf(attrOwner.getName())).append(".").append(ai.m_groupAttrName).toString());
                }
                if (ai.m_startValueAttrName != null) {
                    paths.add(new StringBuilder(String.valueOf(attrOwner.getName())).append(".").append(ai.m_startValueAttrName).toString());
                }
                String msg = "Group or start value attributes used in auto incremented info for attribute " + ea.getName();
                Collection r = checkBrokenAttributePaths(attrOwner, paths, msg, domainVersion);
                if (r != null) {
                    problems.addAll(r);
                }
            }
            // The index is incremented last on every pass, so it always equals ea's position while
            // the checks above run.
            i ++;
        }
        // The Vector is returned even when it is empty, never null, so callers can call addAll on
        // the result directly.
        return problems;
    }

    /**
     * Checks if attribute collection contains duplicate id for the supplied attribute.
     *
     * @param attr
     *            attribute that need to be checked
     * @param attrs
     *            collection containing checked attribute
     * @param startIdx
     *            starting index for searching duplicate id
     * @return <code>true</code> if supplied attribute has duplicate id in collection
     */
    public static boolean hasDuplicateId(EntityAttribute attr, Collection attrs, int startIdx) {
        // The identity test ea != attr below stops the attribute from counting as its own
        // duplicate, because the scan usually starts at attr's own position.
        long id = attr.getId();
        Iterator iter = attrs.iterator();
        // skip attributes that are before startIdx
        for (int i = 0; i < startIdx; i ++) {
            // Advancing the iterator startIdx times skips the earlier elements, so startIdx must
            // not exceed attrs.size() or next() throws NoSuchElementException. Example: ids [3, 8,
            // 3] with startIdx 1 skip the first element, ignore the 8 because it is attr itself,
            // compare with the final 3 and return false.
            iter.next();
        }
        // check if some attribute has the same id
        while (iter.hasNext()) {
            EntityAttribute ea = (EntityAttribute)iter.next();
            if (ea != attr && ea.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a problem to 'problems' for each broken part of the reference attribute.
     */
    private static void checkBrokenReference(EntityAttribute ea, IConfigurationElement attrOwner, IDomainVersion domainVersion, Vector problems) {
        // referredName may name an entity group or a single entity. The group lookup is tried
        // first, so a group and an entity that share a name are treated as the group.
        String referredName = ea.getReferredName();
        String refAttrName = ea.getName();
        HashSet matchingAttrs = ea.getMatchingAttributes();

        EntityGroup group = domainVersion.getEntityGroup(referredName);
        if (group != null) { // group reference
            // For a group reference, every matching attribute is checked against every member
            // entity, so one broken matching attribute in a group of three members can yield up to
            // three problems. Members that no longer resolve to a definition are skipped, and a
            // missing group is never reported here because this branch only runs when the group
            // was found.
            if (matchingAttrs != null) {
                Iterator mIter = matchingAttrs.iterator();
                while (mIter.hasNext()) {
                    String matchingAttr = (String)mIter.next();
                    // check #matchingAttributes
                    Iterator gIter = group.getMembers().iterator();
                    while (gIter.hasNext()) {
                        String member = (String)gIter.next();
                        IEntityDefinition def = domainVersion.getEntityDefinition(member);
                        if (def != null) {
                            checkBrokenRelationship(def, matchingAttr, ea, attrOwner.getName(), domainVersion, problems);
                        }
                    }
                }
            }
        } else {
            IEntityDefinition def = domainVersion.getEntityDefinition(referredName);
            // No group and no entity has this name. A missing-element problem is recorded and the
            // relationship checks are skipped, because there is no definition to compare against.
            if (def == null) {
                registerBrokenEntityProblem(attrOwner, referredName, refAttrName, domainVersion, problems);
            } else {
                if (matchingAttrs != null) {
                    Iterator mIter = matchingAttrs.iterator();
                    while (mIter.hasNext()) {
                        String matchingAttr = (String)mIter.next();
                        // check #matchingAttributes
                        checkBrokenRelationship(def, matchingAttr, ea, attrOwner.getName(), domainVersion, problems);
                    }
                }

                // check if this reference refers to a legacy object with no primary keys
                PersistenceInfo pInfo = def.getPersistenceInfo();
                // A persistence info that has foreign info but a null list of primary-key names
                // marks an object stored in an external database without keys. References to such
                // objects are reported against the reference attribute.
                if (pInfo != null && pInfo.m_foreignInfo != null && pInfo.m_foreignInfo.m_pkAttrNames == null) {
                    ElementKey refKey = new ElementKey(new Object[] {"Attributes", refAttrName});
                    problems.add(new IntegrityProblem(attrOwner, refKey, new StringBuilder("Attribute ").append(refAttrName)
                                                                                 .append(" refers to a business object "
                                                                                             + "persisted in non-Aware IM database with no primary keys defined." +
                                                                                             " Please define primary keys or delete the attribute.").toString()));
                }
            }
        }
    }

    /**
     * Checks if the referred attribute in shortcut chain is still valid
     */
    private static void checkBrokenShortcut(EntityAttribute shortcutAttr, String shortcutPath, IConfigurationElement attrOwner, IDomainVersion domainVersion, Vector problems) {
        try {
            // analysePath resolves the owner name joined to the shortcut path, so owner Order with
            // path Customer.Name becomes "Order.Customer.Name". findAttribute then returns the
            // attribute at the end of that chain, or null.
            DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
            DomainVersionHelper.ObjectDescription od = dvh.analysePath(new StringBuilder(String.valueOf(attrOwner.getName())).append(".").append(shortcutPath).toString(), shortcutAttr, null);
            EntityAttribute referredAttr = dvh.findAttribute(od);
            // A shortcut may only end on a plain attribute. Ending on a reference or on another
            // shortcut is reported, and which of the two it is decides the message.
            if (referredAttr != null && (referredAttr.isReference() || referredAttr.getShortcutPath() != null)) {
                ElementKey refKey = new ElementKey(new Object[] {"Attributes", shortcutAttr.getName()});
                problems.add(new IntegrityProblem(attrOwner, refKey,
                                                          new StringBuilder("Shortcut attribute ").append(shortcutAttr.getName())
                                                                  .append(referredAttr.isReference() ?
                                                                          " refers to a disallowed type. Please change the shortcut path or delete the attribute." :
                                                                          " refers to another shortcut. This feature is not supported").toString()));
            }
        } catch (IntegrityException ne) {
            // analysePath throws IntegrityException when the path does not resolve. The additional
            // info from the thrown problem is kept, but the new problem is filed against the
            // shortcut attribute rather than its owner, with a description naming both.
            IntegrityProblem problem = ne.getProblem();
            problems.add(new IntegrityProblem(shortcutAttr, problem.getAdditionalInfo(), new StringBuilder("Attribute '")
                                                                                                 .append(shortcutAttr.getName()).append("' in '").append(attrOwner.getName())
                                                                                                 .append("'").toString()));
        }

    }

    /**
     * @param orgAttr one of the matching attributes, which values are checked.
     */
    private static void checkBrokenRelationship(IEntityDefinition def, String attrToCheck, EntityAttribute orgAttr, String orgAttrOwner,
                                                IDomainVersion domainVersion, Vector problems) {
        // The checks run in a fixed order and the method returns at the first failure, so each
        // call adds at most one problem. The order is: the matching attribute exists, it refers to
        // a related object, its relationship type is the complement, exactly one side is
        // persistable, and it lists the original attribute back.
        Collection attrs = def.getAttributes();
        EntityAttribute matchingAttr = null;
        if (attrs != null) {
            matchingAttr = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, attrToCheck);
        }
        String orgAttrName = orgAttr.getName();

        // A missing matching attribute is filed against the referred definition def, not against
        // the owner of orgAttr, as a missing EntityAttribute named attrToCheck.
        if (matchingAttr == null) {
            String descr = new StringBuilder("Business object '").append(def.getName()).append("' referred in the attribute '").append(orgAttrName)
                    .append("' of the business object '").append(orgAttrOwner).append("'")
                    .toString();
            problems.add(new IntegrityProblem(def, descr, new IntegrityProblem.MissingElement(attrToCheck, EntityAttribute.class, null, null)));
            return;
        }

        // check matching object match
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        String refName = matchingAttr.getReferredName();
        // A matching attribute with no referred name fails at once. Otherwise its target and the
        // original owner's name must satisfy dvh.areRelated, which is a looser test than string
        // equality.
        if (refName == null || !dvh.areRelated(refName, orgAttrOwner)) {
            problems.add(new IntegrityProblem(orgAttr, null, new StringBuilder("Attribute ").append(orgAttrName)
                                                                     .append(" in the business object ").append(orgAttrOwner)
                                                                     .append(" and attribute ").append(attrToCheck)
                                                                     .append(" in the business object ")
                                                                     .append(def.getName())
                                                                     .append(" have incompatible matching attributes. " +
                                                                                     "Please re-create the relationship.")
                                                                     .toString()));
            return;
        }

        // check relationship type
        int orgRelType = orgAttr.getRelationshipType();
        int matchingType = matchingAttr.getRelationshipType();
        if ((orgRelType == EntityAttribute.SIBLING_RELATIONSHIP && matchingType != EntityAttribute.SIBLING_RELATIONSHIP)
                || (orgRelType == EntityAttribute.PARENT_RELATIONSHIP && matchingType != EntityAttribute.CHILD_RELATIONSHIP)
                || (orgRelType == EntityAttribute.CHILD_RELATIONSHIP && matchingType != EntityAttribute.PARENT_RELATIONSHIP)) {
            problems.add(new IntegrityProblem(orgAttr, null, new StringBuilder("Attribute ").append(orgAttrName)
                                                                     .append(" in the business object ").append(orgAttrOwner)
                                                                     .append(" and attribute ").append(attrToCheck)
                                                                     .append(" in the business object ")
                                                                     .append(def.getName())
                                                                     .append(" have incompatible relationship types. " +
                                                                                     "Please re-create the relationship.")
                                                                     .toString()));
            return;
        }

        // check orgAttr pers flag
        boolean orgPersistable = orgAttr.isPersistable();
        boolean matchingPersistable = matchingAttr.isPersistable();
        if ((orgPersistable && matchingPersistable)
                || (!orgPersistable && !matchingPersistable)) {
            problems.add(new IntegrityProblem(orgAttr, null, new StringBuilder("Attribute ").append(orgAttrName)
                                                                     .append(" in the business object ").append(orgAttrOwner)
                                                                     .append(" and attribute ").append(attrToCheck)
                                                                     .append(" in the business object ")
                                                                     .append(def.getName())
                                                                     .append(" have incompatible persistence types. " +
                                                                                     "Please re-create the relationship.")
                                                                     .toString()));
            return;
        }

        // The last check closes the loop: the matching attribute must name orgAttr back in its own
        // matching set. A null set counts as not containing it, which is reported as incorrect
        // matching attributes.
        HashSet matchingMatching = matchingAttr.getMatchingAttributes();
        if (matchingMatching != null && matchingMatching.contains(orgAttrName)) {
            return; // OK
        } else {
            problems.add(new IntegrityProblem(orgAttr, null, new StringBuilder("Attribute ").append(orgAttrName)
                                                                     .append(" in the business object ").append(orgAttrOwner)
                                                                     .append(" and attribute ").append(attrToCheck)
                                                                     .append(" in the business object ")
                                                                     .append(def.getName())
                                                                     .append(" have incorrect matching attributes. " +
                                                                                     "Please re-create the relationship.")
                                                                     .toString()));
        }
    }

    /**
     * attrOwner can be IEntityDefinition or INotificationDefinition.
     */
    private static void registerBrokenEntityProblem(IConfigurationElement attrOwner, String entityName, String refAttrName, IDomainVersion domainVersion, Vector problems) {
        // The owner word depends only on whether attrOwner is an IEntityDefinition, and every
        // other owner type is worded as a notification. The missing element carries the referred
        // name and the IEntityDefinition class.
        String descr = new StringBuilder("Attribute '").append(refAttrName).append("' in the ")
                .append((attrOwner instanceof IEntityDefinition) ? "business object "
                        : "notification ")
                .append(Utils.addApostrophe(attrOwner.getName(), false, false)).toString();
        problems.add(new IntegrityProblem(attrOwner, descr, new IntegrityProblem.MissingElement(entityName, IEntityDefinition.class, null, null)));
    }

    /**
     * Returns a collection containing problems for every broken attribute path. If all paths
     * are correct the collection is empty.
     *
     * @param victimDescr description of the object containing the attributes, like "in the query MyQuery";
     *                   if not specified, the description of the original problem is kept
     */
    static Collection checkBrokenAttributePaths(IConfigurationElement victim, HashSet paths, String victimDescr, IDomainVersion domainVersion) {
        // One DomainVersionHelper serves every path in the set. analysePath is called only for the
        // IntegrityException it throws on a path that does not resolve, and the description it
        // returns is ignored.
        Vector problems = new Vector();
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        Iterator iter = paths.iterator();
        while (iter.hasNext()) {
            String path = (String)iter.next();
            try {
                dvh.analysePath(path, victim, null);
            } catch (IntegrityException ne) {
                // analyseBrokenPathProblem may drop the problem by returning null for the built-in
                // names it tolerates, or return a fresh generic problem. Otherwise it returns the
                // original problem from the exception.
                IntegrityProblem problem = analyseBrokenPathProblem(ne.getProblem(), path, victim);
                if (problem != null) {
                    // setDescription changes the problem object itself, which may be the very one
                    // carried by the exception, so the victim description replaces whatever text
                    // that problem held.
                    if (victimDescr != null) {
                        // put more information about where the broken attribute is
                        problem.setDescription(victimDescr);
                    }
                    // The paths come from a HashSet, so problems are added in no fixed order and a
                    // path given twice is only checked once.
                    problems.add(problem);
                }
            }
        }
        return problems;
    }

    /**
     * Adds the problems found in the operations to 'problems'.
     */
    static void checkBrokenOperations(Collection operations, IConfigurationElement victim, String objectName, String contextDescr, IDomainVersion domainVersion, Vector problems) {
        // Each operation is first checked by its type, then its applicability condition and its
        // new-tab process are checked whatever the type. An operation whose required operand is
        // missing leaves through continue and skips those later checks.
        if (operations == null) {
            return;
        }
        // This helper is shared by all operations for the presentation and form lookups on
        // objectName, the business object whose forms and presentations the view and edit
        // operations name.
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        Iterator iter = operations.iterator();
        while (iter.hasNext()) {
            PanelOperation efo = (PanelOperation)iter.next();
            // Messages about the operand use the form "Operation 'name' used in contextDescr", so
            // contextDescr should read naturally after "used in", for example the name of a
            // presentation.
            int type = efo.getType();
            String operand = efo.getOperand();
            String name = efo.getName();
            String condition = efo.getApplicabilityCondition();
            if (type == PanelOperation.RUN_QUERY) {
                // RUN_QUERY, START_PROCESS, VIEW_OBJECT and CREATE_OBJECT all need an operand. A
                // missing one is reported and the operation is abandoned at once, including its
                // condition and new-tab settings.
                if (operand == null) {
                    problems.add(new IntegrityProblem(victim, null,
                                                              new StringBuilder("Operand is not defined for the operation' ").append(name)
                                                                      .append("' used in ").append(contextDescr)
                                                                      .toString()));
                    continue;
                }
                checkBrokenQuery(operand, problems, victim,
                                   new StringBuilder("Operation '").append(name)
                                           .append("' used in ").append(contextDescr)
                                           .toString(), domainVersion);
            } else if (type == PanelOperation.START_PROCESS) {
                if (operand == null) {
                    problems.add(new IntegrityProblem(victim, null,
                                                              new StringBuilder("Operand is not defined for the operation '")
                                                                      .append(name)
                                                                      .append("' used in ").append(contextDescr)
                                                                      .toString()));
                    continue;
                }
                checkBrokenProcess(operand, victim,
                                     new StringBuilder("Operation '").append(name)
                                             .append("' used in ").append(contextDescr)
                                             .toString(), problems, domainVersion);
                // now check the paths
                Collection paramPaths = efo.getProcessInputPaths();
                // The process input paths are full attribute paths. They are copied into a HashSet
                // so a path listed twice is checked once, and every problem carries the
                // operation's description.
                if (paramPaths != null) {
                    HashSet pathsSet = new HashSet(paramPaths);
                    Collection c = checkBrokenAttributePaths(victim, pathsSet,
                                                                 new StringBuilder("Operation '")
                                                                         .append(name).append("' used in ")
                                                                         .append(contextDescr)
                                                                         .toString(), domainVersion);
                    if (c != null) {
                        problems.addAll(c);
                    }
                }
            } else if (type == PanelOperation.SAVE_FORM
                    || (type == PanelOperation.ADD_REF)
                    || (type == PanelOperation.ADD_NEW_REF)
                    || (type == PanelOperation.CLOSE_FORM)) {
                // For save, add-reference, add-new-reference and close operations the operand is
                // optional and names a process. Only a process that is present is checked for
                // existence.
                if (operand != null) {
                    checkBrokenProcess(operand, victim,
                                         new StringBuilder("Operation '").append(name)
                                                 .append("' used in ").append(contextDescr)
                                                 .toString(), problems, domainVersion);
                }
            } else if (type == PanelOperation.CREATE_DOCUMENT) {
                // An empty document operand is treated like a missing one and not checked. The
                // document check gets contextDescr alone as its description, without the operation
                // name.
                if (operand != null && operand.length() > 0) {
                    checkBrokenDocument(operand, problems, victim, contextDescr, domainVersion);
                }
            } else if (type == PanelOperation.VIEW_OBJECT) {
                if (operand == null) {
                    problems.add(new IntegrityProblem(victim, null,
                                                              new StringBuilder("Operand is not defined for the operation '")
                                                                      .append(name)
                                                                      .append("' used in ").append(contextDescr)
                                                                      .toString()));
                    continue;
                }
                // The VIEW_OBJECT operand names either a presentation or a form of objectName. It
                // is looked up among the forms only when no presentation matches, and the section
                // named in params is checked only for a form.
                if (dvh.getPresentation(objectName, operand) == null) { // check if the selected presentation is not a form
                    Collection forms = dvh.getForms(objectName);
                    EntityForm form = (EntityForm)ConfigurationModelUtils.findElementByName(forms, operand);
                    if (form == null) {
                        problems.add(new IntegrityProblem(victim, null,
                                                                  new StringBuilder("Presentation or form '")
                                                                          .append(operand)
                                                                          .append("' used in ").append(contextDescr)
                                                                          .append(" is not found")
                                                                          .toString()));
                    } else { // form found. Check if the section exists
                        String sectionName = efo.getParams();
                        if (sectionName != null
                                && ConfigurationModelUtils.findElementByName(form.getFormSections(), sectionName) == null) {
                            problems.add(new IntegrityProblem(victim, null,
                                                                      new StringBuilder("Form section '")
                                                                              .append(sectionName).append("' used in ")
                                                                              .append(contextDescr)
                                                                              .append(" is not found").toString()));
                        }
                    }
                }
            } else if (type == PanelOperation.EDIT_OBJECT) {
                if (operand != null) {
                    String params = efo.getParams();
                    // For EDIT_OBJECT, params equal to "@" marks the operand as a process name.
                    // Any other params value is read as the name of a section in the form named by
                    // the operand.
                    if (params != null && params.equals("@")) {
                        // the operand is a process name
                        checkBrokenProcess(operand, victim,
                                             new StringBuilder("Operation '").append(name)
                                                     .append("' used in ").append(contextDescr)
                                                     .toString(), problems, domainVersion);
                    } else {
                        EntityForm form = null;
                        // The forms are scanned by exact name. A null forms collection leaves form
                        // null, so the form is reported as not found.
                        Collection forms = dvh.getForms(objectName);
                        if (forms != null) {
                            Iterator it = forms.iterator();
                            while (it.hasNext()) {
                                EntityForm f = (EntityForm)it.next();
                                if (f.getName().equals(operand)) {
                                    form = f;
                                    break;
                                }
                            }
                        }
                        if (form == null) {
                            problems.add(new IntegrityProblem(victim, null,
                                                                      new StringBuilder("Form '").append(operand)
                                                                              .append("' used in ").append(contextDescr)
                                                                              .append(" is not found").toString()));
                        } else { // form found. Check if the section exists
                            String sectionName = efo.getParams();
                            if (sectionName != null
                                    && ConfigurationModelUtils.findElementByName(form.getFormSections(), sectionName) == null) {
                                problems.add(new IntegrityProblem(victim, null,
                                                                          new StringBuilder("Form section '").append(sectionName)
                                                                                  .append("' used in ").append(contextDescr)
                                                                                  .append(" is not found").toString()));
                            }
                        }
                    }
                }
            } else if (type == PanelOperation.CREATE_OBJECT) {
                if (operand == null) {
                    problems.add(new IntegrityProblem(victim, null,
                                                              new StringBuilder("Operand is not defined for the operation '").append(name)
                                                                      .append("' used in ").append(contextDescr)
                                                                      .toString()));
                    continue;
                }
                // check entity exists
                if (domainVersion.getEntityDefinition(operand) == null) {
                    // The CREATE_OBJECT operand must name an existing business object. If it does
                    // not, the form check below is skipped, because forms are looked up on that
                    // object.
                    problems.add(new IntegrityProblem(victim, null,
                                                              new StringBuilder("Business object ").append(operand)
                                                                      .append(" used in ")
                                                                      .append(contextDescr)
                                                                      .append(" in CREATE OBJECT operation is not found")
                                                                      .toString()));
                    continue;
                }
                // check if the form exists
                String params = efo.getParams();
                // params holds an optional form name followed by '@' and further data, and the
                // text before the last '@' is the form name. Examples: "Main@x" gives "Main", "@x"
                // gives no form to check, and "Main" without any '@' is used whole.
                if (params != null) {
                    String formName = params;
                    int idx = params.lastIndexOf("@"); // the form name precedes the last '@'
                    if (idx >= 0) {
                        formName = idx == 0 ? null : params.substring(0, idx);
                    }
                    if (formName != null) {
                        Collection forms = dvh.getForms(operand);
                        EntityForm form = (EntityForm)ConfigurationModelUtils.findElementByName(forms, formName);
                        if (form == null) {
                            problems.add(new IntegrityProblem(victim, null,
                                                                      new StringBuilder("Form '").append(formName)
                                                                              .append("' used in ").append(contextDescr)
                                                                              .append(" is not found").toString()));
                        }
                    }
                }
            }
            // The condition is validated against the domain version. An IntegrityException for
            // unknown names keeps its additional info, while a ParseException gets a generic
            // format message that names the victim instead of contextDescr.
            if (condition != null) {
                try {
                    RuleUtils.validatePredicateExpression(condition, domainVersion);
                } catch (IntegrityException ie) {
                    IntegrityProblem problem = ie.getProblem();
                    problems.add(new IntegrityProblem(victim,
                                                              problem.getAdditionalInfo(),
                                                              new StringBuilder("Operation '")
                                                                      .append(name).append("' used in ")
                                                                      .append(contextDescr)
                                                                      .toString()));
                } catch (ParseException pe) {
                    problems.add(new IntegrityProblem(victim, null,
                                                              new StringBuilder("Invalid format of the condition in the operation ")
                                                                      .append(name).append(" defined in ")
                                                                      .append(victim.getName())
                                                                      .toString()));
                }
            }
            // Check new tab data
            NewTabData nd = efo.getNewTabSettings();
            // New-tab settings may name a process to run. That process must exist, and a problem
            // about it gets its own description mentioning the new tab settings.
            if (nd != null) {
                if (nd.m_processName != null) {
                    checkBrokenProcess(nd.m_processName, victim,
                                         new StringBuilder("New tab settings used in operation '")
                                                 .append(name).append("' used in ").append(contextDescr)
                                                 .toString(), problems, domainVersion);
                }
            }
        }
    }

    /**
     * Returns null if the problem should be ignored.
     */
    public static IntegrityProblem analyseBrokenPathProblem(IntegrityProblem problem, String path, IConfigurationElement victim) {
        // Only missing-element problems can be relaxed or replaced. Every other kind of problem
        // falls through and is returned unchanged at the end.
        String notFoundName = null;
        if (problem.isMissingElementProblem()) {
            notFoundName = problem.getMissingElement().getName();
        }
        if (notFoundName != null) {
            // When the missing name is one of the built-in names tested below, the path is judged
            // by its attribute part. An allowed attribute drops the problem by returning null, and
            // any other attribute gives a new generic problem naming that object in place of the
            // original.
            if (notFoundName.equals("Question")) {
                // A result of Utils.getAttributeName equal to the whole path is treated as a path
                // with no attribute part. For Question, only the attribute Reply is allowed, and
                // only when there is an attribute part.
                String attrName = Utils.getAttributeName(path);
                if (!attrName.equals(path) && attrName.equals("Reply")) {
                    return null;
                }
                return new IntegrityProblem(victim, null, "Invalid attribute of the Question object");
            } else if (notFoundName.equals("FileItem")) {
                String attrName = Utils.getAttributeName(path);
                // FileItem works the other way round: a path with no separate attribute part, or
                // the Doc attribute, is accepted.
                if (attrName.equals(path) || attrName.equals("Doc")) {
                    return null;
                }
                return new IntegrityProblem(victim, null, "Invalid attribute of the FileItem object");
            } else if (notFoundName.equals("ProcessError")) {
                String attrName = Utils.getAttributeName(path);
                // ProcessError accepts only the seven attribute names listed, and requires an
                // attribute part, so a bare ProcessError path is reported.
                if (!attrName.equals(path) && (
                        attrName.equals("CurrentObject") ||
                        attrName.equals("CurrentRuleName") ||
                        attrName.equals("CurrentRule") ||
                        attrName.equals("FailedObject") ||
                        attrName.equals("FailedRuleName") ||
                        attrName.equals("FailedRule") ||
                        attrName.equals("Message"))
                ) {
                    return null;
                }
                return new IntegrityProblem(victim, null, "Invalid attribute of the ProcessError object");
            } else if (notFoundName.equals("ImportResults")) {
                String attrName = Utils.getAttributeName(path);
                // ImportResults accepts only ErrorsDetected and Log as its attribute, and likewise
                // requires an attribute part.
                if (!attrName.equals(path) && (
                        attrName.equals("ErrorsDetected")
                        || attrName.equals("Log"))
                ) {
                    return null;
                }
                return new IntegrityProblem(victim, null, "Invalid attribute of the ImportResults object");
            } else if (notFoundName.equalsIgnoreCase("Screen")) {
                // Screen is compared ignoring case and is accepted with any attribute or with
                // none.
                return null;
            }
        }
        // Problems for other missing names, and problems that are not about a missing element, are
        // returned as the same object the caller passed in.
        return problem;
    }

    /**
     * Creates a deep copy of auto-generated rules from RuleCollection specified by
     * parameter 'key' and returns it as a new RuleCollection.
     */
    static RuleCollection copyAutoGeneratedRules(BusinessRuleKey key, IDomainVersion domainVersion) {
        RuleCollection rc = domainVersion.getRuleCollection(key);
        if (rc != null) {
            // Each selected rule is deep-copied before it is added, so the result holds copies
            // rather than rc's own Rule objects. The other rules are left out.
            RuleCollection resultCol = new RuleCollection(false);
            Iterator iter = rc.getAllElements().iterator();
            while (iter.hasNext()) {
                Rule rule = (Rule)iter.next();
                if (rule.isAutoGenerated()) {
                    resultCol.add((Rule)rule.deepCopy());
                }
            }
            return resultCol;
        }
        return null;
    }

    /**
     * Creates a deep copy of auto-generated rules used for specified attribute from RuleCollection specified by
     * parameter 'key' and returns it as a new RuleCollection.
     */
    static RuleCollection copyAttributeRules(BusinessRuleKey key, String attrPath, IDomainVersion domainVersion) {
        RuleCollection rc = domainVersion.getRuleCollection(key);
        if (rc != null) {
            RuleCollection resultCol = new RuleCollection(false);
            Iterator iter = rc.getAllElements().iterator();
            while (iter.hasNext()) {
                Rule rule = (Rule)iter.next();
                // RuleUtils.isAttributeAutoGeneratedRule selects the rules tied to attrPath, and
                // it may consult the domain version to decide.
                if (RuleUtils.isAttributeAutoGeneratedRule(rule, attrPath, domainVersion)) {
                    resultCol.add((Rule)rule.deepCopy());
                }
            }
            // An empty result becomes null, so a caller gets null both when the collection is
            // missing and when no rule matched.
            return (resultCol.size() > 0 ? resultCol : null);
        }
        return null;
    }

    /**
     * Removes the auto-generated rules of the specified attribute from the RuleCollection
     * specified by parameter 'key'.
     */
    static void deleteAttributeRules(BusinessRuleKey key, String attrPath, IDomainVersion domainVersion, IModelChangeEngine modelEngine) throws Exception {
        RuleCollection rc = domainVersion.getRuleCollection(key);
        if (rc != null) {
            // The rules are copied into a Vector and walked from the end, so removal through the
            // model engine cannot disturb this loop even if it changes rc's own element list.
            Vector v = new Vector(rc.getAllElements());
            for (int i = v.size() - 1; i >= 0; i --) {
                Rule rule = (Rule)v.get(i);
                if (RuleUtils.isAttributeAutoGeneratedRule(rule, attrPath, domainVersion)) {
                    // Removal goes through modelEngine rather than through rc itself. An exception
                    // propagates to the caller, leaving the rules not yet visited in place.
                    modelEngine.removeBusinessRule(rule, key, domainVersion);
                }
            }
        }
    }

    /**
     * Get deep copied auto-generated rules from the collection and
     * update deep copies with new proposed name.
     */
    static void pasteAutoGeneratedRules(Collection clipboardContents, String oldOwnerName, String newOwnerName, String oldAttrName,
                                        String newAttrName, boolean isEntity, IDomainVersion domainVersion,
                                        IModelChangeEngine modelEngine) throws Exception {
        // clipboardContents is read as pairs: a RuleCollection immediately followed by the
        // BusinessRuleKey it came from. Other elements are skipped, and a collection with nothing
        // after it ends the loop.
        Iterator iter = clipboardContents.iterator();
        while (iter.hasNext()) {
            IConfigurationElement elem = (IConfigurationElement)iter.next();
            if (elem instanceof RuleCollection) {
                RuleCollection rc = (RuleCollection)elem;
                if (!iter.hasNext()) {
                    break;
                }
                // The element after the collection is taken as its key. The new key keeps that
                // key's event type but names newOwnerName, so the pasted rules are attached to the
                // new owner.
                BusinessRuleKey key = (BusinessRuleKey)iter.next();
                // Create business rule key for new rules
                BusinessRuleKey brk = new BusinessRuleKey(key.getEventType(), newOwnerName);

                Iterator rIter = rc.getAllElements().iterator();
                while (rIter.hasNext()) {
                    Rule rule = (Rule)rIter.next();
                    if (rule.isAutoGenerated()) {
                        Rule copy = (Rule)rule.deepCopy();

                        // The names are replaced as plain text in both the rule string and the
                        // rule name. For example, owner Customer pasted as Client turns
                        // "Customer.Name" into "Client.Name".
                        if (!newOwnerName.equals(oldOwnerName)) {
                            copy.setRuleString(Utils.replaceString(copy.getRuleString(), oldOwnerName, newOwnerName));
                            copy.setName(Utils.replaceString(copy.getName(), oldOwnerName, newOwnerName));
                        }

                        // Attribute names are replaced only when both are given and differ, and
                        // this happens after the owner replacement, so both renames apply to the
                        // same copy.
                        if (oldAttrName != null && newAttrName != null && !newAttrName.equals(oldAttrName)) {
                            copy.setRuleString(Utils.replaceString(copy.getRuleString(), oldAttrName, newAttrName));
                            copy.setName(Utils.replaceString(copy.getName(), oldAttrName, newAttrName));
                        }
                        // Each copy is added through modelEngine. An exception stops the paste,
                        // and the copies added before it stay in place.
                        modelEngine.addBusinessRule(copy, brk, domainVersion);
                    }
                }
            }
        }
    }

    /**
     * Validates every attribute path the query reports from getAttributePaths and returns null
     * when it reports none. Otherwise it returns the result of checkBrokenAttributePaths, whose
     * problems are described with a fixed text that names the query.
     */
    static Collection checkBrokenQueriedEntitiesAndAttributes(Query query, IConfigurationElement victim, String message, IDomainVersion domainVersion) {
        HashSet paths = query.getAttributePaths();
        if (paths.size() == 0) {
            return null;
        }
        return checkBrokenAttributePaths(victim,
                                         paths, "Search condition, sorting, grouping or filtering of the query " + query.getName(), domainVersion);
    }

    /**
     * Checks the grouping attribute and each summary attribute as paths prefixed by owner, then
     * validates the single-selection group condition, adding every problem to problems. Example:
     * owner Order with group attribute Status and summary attribute Total gives the paths
     * "Order.Status" and "Order.Total".
     */
    static void checkBrokenGroupInfo(QueryPresentationInfo.GroupingInfo gi, String owner, Collection problems, IConfigurationElement victim, IDomainVersion domainVersion) {
        HashSet paths = new HashSet();
        paths.add(new StringBuilder(String.valueOf(owner)).append(".").append(gi.m_groupAttr).toString());
        if (gi.m_summaryInfos != null) {
            Iterator iter = gi.m_summaryInfos.iterator();
            while (iter.hasNext()) {
                QueryPresentationInfo.GroupingSummaryInfo gsi = (QueryPresentationInfo.GroupingSummaryInfo)iter.next();
                paths.add(new StringBuilder(String.valueOf(owner)).append(".").append(gsi.m_attrName).toString());
            }
        }
        Collection p = checkBrokenAttributePaths(victim, paths, "Grouping information used in " + victim.getName(), domainVersion);
        if (p != null) {
            problems.addAll(p);
        }

        // check filter condition for checkbox list
        if (gi.m_singleSelConditionInGroup != null) {
            // Condition problems name the victim. An IntegrityException keeps its additional info,
            // and a ParseException gets a message about the format of the checkbox list condition.
            try {
                RuleUtils.validatePredicateExpression(gi.m_singleSelConditionInGroup, domainVersion);
            } catch (IntegrityException ie) {
                IntegrityProblem problem = ie.getProblem();
                problems.add(new IntegrityProblem(victim,
                                                          problem.getAdditionalInfo(),
                                                          new StringBuilder("Group condition for single selection used in checkbox list for attribute ")
                                                                  .append(victim.getName()).toString()));
            } catch (ParseException pe) {
                problems.add(new IntegrityProblem(victim, null,
                                                          new StringBuilder("Invalid format of the condition in the checkbox list for attribute ")
                                                                  .append(victim.getName()).toString()));
            }
        }
    }

    /**
     * Checks the single expand operation by wrapping it in a one-element Vector for
     * checkBrokenOperations, then validates each placeholder that Utils.extractParameters finds
     * between { and } in the template as an attribute of owner. Example: "{Name} - {City}" with
     * owner Customer gives the paths "Customer.Name" and "Customer.City".
     */
    static void checkBrokenExpandInfo(QueryPresentationInfo.ExpandInfo ei, String owner, Vector problems, IConfigurationElement victim, IDomainVersion domainVersion) {
        if (ei.m_oper != null) {
            Vector ops = new Vector(1);
            ops.add(ei.m_oper);
            checkBrokenOperations(ops, victim, owner, "Operation used in expand information of " + victim.getName(), domainVersion, problems);
        }
        if (ei.m_template != null) {
            Vector attrNames = Utils.extractParameters(ei.m_template, "{", "}");
            if (attrNames.size() > 0) {
                HashSet paths = new HashSet();
                Iterator iter = attrNames.iterator();
                while (iter.hasNext()) {
                    String attrName = (String)iter.next();
                    paths.add(new StringBuilder(String.valueOf(owner)).append(".").append(attrName).toString());
                }
                Collection p = checkBrokenAttributePaths(victim, paths, "Expand information used in " + victim.getName(), domainVersion);
                if (p != null) {
                    problems.addAll(p);
                }
            }
        }
    }

    /**
     * Only the applicability condition of the rule is checked, so a rule without one adds nothing.
     * The condition text itself is quoted in the problem description.
     */
    public static void checkBrokenPresentationRule(PresentationRule pr, IConfigurationElement victim, Vector problems, IDomainVersion domainVersion) {
        String condition = pr.getApplicabilityCondition();
        if (condition != null) {
            try {
                RuleUtils.validatePredicateExpression(condition, domainVersion);
            } catch (IntegrityException ie) {
                IntegrityProblem problem = ie.getProblem();
                problems.add(new IntegrityProblem(victim,
                                                          problem.getAdditionalInfo(),
                                                          new StringBuilder("Applicability condition ")
                                                                  .append(condition).append(" used in presentation rule").toString()));
            } catch (ParseException pe) {
                problems.add(new IntegrityProblem(victim, null,
                                                          new StringBuilder("Invalid format of the condition in the applicability condition ")
                                                                  .append(condition)
                                                                  .append(" used in presentation rule").toString()));
            }
        }
    }

    /**
     * Returns null if nothing should be changed.
     */
    public static Query checkQueryAfterRename(Query oldQuery, RenamedElements renamedElements, IDomainVersion domainVersion) {
        // The work is done on a deep copy of the query. The copy is returned only when either the
        // query body or its default presentation changed.
        Query newQuery = (Query)oldQuery.deepCopy();

        // Rename in query WHERE statement, order by, attributes to return
        NodeChangeHelper helper = new NodeChangeHelper(domainVersion, null, false);
        // This helper has no template owner and objectNameOnly is false, so paths are rewritten by
        // the full analysis in checkAttributePathAfterRename.
        boolean changed = newQuery.elementsRenamed(renamedElements, helper);

        // Rename in query default display info
        String oldName = oldQuery.getQueryOnName();
        QueryPresentationInfo info = oldQuery.getDefaultPresentation();
        if (info != null) {
            QueryPresentationInfo newInfo = checkQueryPresentationInfoAfterRename(info, oldName, renamedElements, helper, domainVersion);
            if (newInfo != null) {
                changed = true;
                // setDefaultPresentation on the copy replaces whatever presentation
                // elementsRenamed left there with the rewritten one.
                newQuery.setDefaultPresentation(newInfo);
            }
        }
        return changed ? newQuery : null;
    }

    /**
     * If 'info' is affected in the way that the object needs modification, this method returns new
     * overwriting 'info' object as a deep copy with the modifications.
     * Returns null if nothing in the object should be changed.
     * @param oldOwner for query is the query name, for entity presentation it is entity name
     */
    static QueryPresentationInfo checkQueryPresentationInfoAfterRename(QueryPresentationInfo info,
                                                                                      String oldOwner,
                                                                                      RenamedElements renamedElements,
                                                                                      INodeChangeHelper helper,
                                                                                      IDomainVersion domainVersion) {
        // newInfo is created lazily: the first section that changes deep-copies info, and later
        // sections update that same copy. Every section reads from the original info, so one
        // section's changes never feed into another section's checks, and null comes back when no
        // section changed.
        QueryPresentationInfo newInfo = null;
        String presentationTemplateName = info.getPresentationTemplateName();
        if (presentationTemplateName != null) {
            // Renamed entity presentations and group presentations are both searched. A match
            // needs the same old name and the same old parent, so a template "List" owned by
            // Customer is renamed, while a "List" owned by another object is left alone.
            Vector v = new Vector(renamedElements.m_entityPresentations);
            v.addAll(renamedElements.m_groupPresentations);
            Iterator iter = v.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(presentationTemplateName) && re.m_oldParent.equals(oldOwner)) {
                    newInfo = info.deepCopy();
                    newInfo.setPresentationTemplateName(re.m_newName);
                    break;
                }
            }
        }

        // Check attrsToReturn; for calculated attributes try to replace the proposed names
        AttributeDisplayOptions[] attrsToReturn = info.getAttrsToReturn();
        if (attrsToReturn != null) {
            boolean changed = false;
            AttributeDisplayOptions[] newAttrs = new AttributeDisplayOptions[attrsToReturn.length];
            // newAttrs is filled position by position, so the column order is kept. An unchanged
            // column reuses the original AttributeDisplayOptions object.
            for (int i = 0; i < attrsToReturn.length; i++) {
                // Two paths are possible: the attribute is normal (with attribute name to show)
                // or calculated (with the calculation rule which needs to be changed if affected).
                // First check if the attribute is changed
                if (attrsToReturn[i].m_calculation == null) { // not calculated attribute
                    // A plain column is checked as a path prefixed by the owner. The new path's
                    // first segment, the possibly renamed owner, is then stripped. Example:
                    // "Customer.Phone" renamed to "Customer.Mobile" gives the column attribute
                    // "Mobile".
                    String path = new StringBuilder(String.valueOf(oldOwner)).append(".").append(attrsToReturn[i].m_attrName).toString();
                    String newPath = helper.checkAttributePath(path, renamedElements);
                    if (newPath != null) {
                        int idx = newPath.indexOf(".");
                        // A new path without a dot yields no attribute name, so the column falls
                        // through and stays unchanged.
                        if (idx != -1) {
                            // Every other display option is copied by passing each field to the
                            // constructor. A field added to AttributeDisplayOptions must also be
                            // passed here, and in the matching call below, to survive a rename.
                            newAttrs[i] = new AttributeDisplayOptions(newPath.substring(idx + 1), attrsToReturn[i].m_width, attrsToReturn[i].m_displayImage, attrsToReturn[i].m_displayText,
                                 attrsToReturn[i].m_colNameDisplayImage, attrsToReturn[i].m_colNameDisplayText, attrsToReturn[i].m_editable, attrsToReturn[i].m_columnLabel,
                                 attrsToReturn[i].m_useAttrStyles, attrsToReturn[i].m_hidden, attrsToReturn[i].m_groupName, attrsToReturn[i].m_locked, attrsToReturn[i].m_hiddenCondition,
                                 attrsToReturn[i].m_displayFormat, attrsToReturn[i].m_elemId, attrsToReturn[i].m_responsiveConditions, attrsToReturn[i].m_summary, attrsToReturn[i].m_headerStyle,
                                 attrsToReturn[i].m_calculation, attrsToReturn[i].m_calculationType, attrsToReturn[i].m_colHeaderVertical, attrsToReturn[i].m_displayBlanksForZeroes,
                                 attrsToReturn[i].m_alignment);
                            changed = true;
                            continue;
                        }
                    }
                } else { // calculated attribute
                    IArithmeticNode arNode = null;
                    try {
                        // A calculation that fails to parse is left as it was. The exception is
                        // dropped and arNode stays null.
                        arNode = RuleUtils.validateArithmeticExpression(attrsToReturn[i].m_calculation, false);
                    } catch (Exception e) {
                    }

                    // The parsed calculation is renamed by elementsRenamed, which reports whether
                    // anything changed. toFullForm then renders the calculation text for the new
                    // column, and all other fields are copied.
                    if (arNode != null && arNode.elementsRenamed(renamedElements, helper)) {
                        newAttrs[i] = new AttributeDisplayOptions(attrsToReturn[i].m_attrName, attrsToReturn[i].m_width, attrsToReturn[i].m_displayImage, attrsToReturn[i].m_displayText,
                             attrsToReturn[i].m_colNameDisplayImage, attrsToReturn[i].m_colNameDisplayText, attrsToReturn[i].m_editable, attrsToReturn[i].m_columnLabel,
                             attrsToReturn[i].m_useAttrStyles, attrsToReturn[i].m_hidden, attrsToReturn[i].m_groupName, attrsToReturn[i].m_locked, attrsToReturn[i].m_hiddenCondition,
                             attrsToReturn[i].m_displayFormat, attrsToReturn[i].m_elemId, attrsToReturn[i].m_responsiveConditions, attrsToReturn[i].m_summary, attrsToReturn[i].m_headerStyle,
                             arNode.toFullForm(), attrsToReturn[i].m_calculationType, attrsToReturn[i].m_colHeaderVertical, attrsToReturn[i].m_displayBlanksForZeroes, attrsToReturn[i].m_alignment);
                        changed = true;
                        continue;
                    }
                }

                // The object is not changed
                newAttrs[i] = attrsToReturn[i];
            }

            if (changed) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setAttrsToReturn(newAttrs);
            }
        }

        // Check the item specific operations
        Collection operations = info.getItemOperations();
        // Item operations and then panel operations are rebuilt in order by
        // checkOperationsAfterRename. oldOwner is passed as the owner that renamed presentations
        // and forms must belong to.
        if (operations != null) {
            Vector newOperations = new Vector();
            if (checkOperationsAfterRename(operations, renamedElements, newOperations, oldOwner, domainVersion)) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setItemOperations(newOperations);
            }
        }

        // Check the panel operations
        Vector panelOpers = info.getPanelOperations();
        if (panelOpers != null) {
            Vector newOperations = new Vector();
            if (checkOperationsAfterRename(panelOpers, renamedElements, newOperations, oldOwner, domainVersion)) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setPanelOperations(newOperations);
            }
        }

        // Check the item specific presentation rules
        Vector<PresentationRule> oldRules = info.getItemRules();
        // The item presentation rules are rebuilt in order. Unchanged rules are kept by reference,
        // and the new list replaces the old one only if some condition was renamed.
        if (oldRules != null) {
            Vector<PresentationRule> newRules = new Vector<PresentationRule>(oldRules.size());
            if (checkPresentationRulesAfterRename(oldRules, renamedElements, newRules, domainVersion)) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setItemRules(newRules);
            }
        }

        // Check the filter attributes
        FilterAttributes filterAttrs = info.getFilterAttributes();
        if (filterAttrs != null) {
            // Filter attributes are single attributes of oldOwner. Utils.getAttributeName reduces
            // each renamed path back to the attribute name that is stored.
            Vector attrNames = filterAttrs.getAttributeNames();
            boolean changed = false;
            Vector newAttrNames = new Vector();
            Iterator iter = attrNames.iterator();
            while (iter.hasNext()) {
                String attrName = (String)iter.next();
                String path = new StringBuilder(String.valueOf(oldOwner)).append(".").append(attrName).toString();
                String newPath = helper.checkAttributePath(path, renamedElements);
                if (newPath != null) {
                    changed = true;
                    newAttrNames.add(Utils.getAttributeName(newPath));
                } else {
                    newAttrNames.add(attrName);
                }
            }
            if (changed) {
                if (newInfo == null) {
                    newInfo = info.deepCopy(); // get deep copy, do not modify old!
                }
                // The filter attributes of newInfo are edited in place. newInfo is a deep copy of
                // info at this point, so the original's list is not changed through this call.
                FilterAttributes newFas = newInfo.getFilterAttributes();
                newFas.setAttributeNames(newAttrNames);
            }
        }

        // Check whether the groups have changed
        QueryPresentationInfo.GroupingInfo gi = info.getGroupInfo();
        if (gi != null) {
            QueryPresentationInfo.GroupingInfo newGi = checkGroupInfoAfterRename(gi, oldOwner, renamedElements,
                                                                                        helper);
            if (newGi != null) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setGroupInfo(newGi);
            }
        }

        // Check whether the expand stuff have changed
        QueryPresentationInfo.ExpandInfo ei = info.getExpandInfo();
        if (ei != null) {
            QueryPresentationInfo.ExpandInfo newEi = checkExpandInfoAfterRename(ei, oldOwner, renamedElements,
                                                                                        helper, domainVersion);
            if (newEi != null) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setExpandInfo(newEi);
            }
        }

        // Check whether the calendar settings have been affected
        CalendarData cd = info.getCalendarData();
        // Calendar settings are handled in two steps that share newCd: first the create and edit
        // process names, then the resource definitions. cd is copied at most once, and newCd is
        // attached to newInfo only if either step changed it.
        String createProcName = (cd == null) ? null : cd.m_createProcName;
        String editProcName = (cd == null) ? null : cd.m_editProcName;
        CalendarData newCd = null;
        if (createProcName != null || editProcName != null) {
            Iterator iter = renamedElements.m_processes.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                // One renamed process can match both names, for example when creating and editing
                // use the same process, and then both fields are updated. A null name never
                // matches, because equals(null) returns false.
                if (re.m_oldName.equals(createProcName)) {
                    if (newCd == null) {
                        newCd = cd.deepCopy();
                    }
                    newCd.m_createProcName = re.m_newName;
                }
                if (re.m_oldName.equals(editProcName)) {
                    if (newCd == null) {
                        newCd = cd.deepCopy();
                    }
                    newCd.m_editProcName = re.m_newName;
                }
            }
        }
        // Each resource is re-parsed by checkCalendarResourceAfterRename. Resources that were not
        // affected, or that have no query, are kept as the original objects.
        if (cd != null && cd.m_resources != null) {
            Vector<CalendarData.ResourceDefinition> newRds = new Vector<CalendarData.ResourceDefinition>();
            boolean changed = false;
            Iterator iterator = cd.m_resources.iterator();
            while (iterator.hasNext()) {
                CalendarData.ResourceDefinition rd = (CalendarData.ResourceDefinition)iterator.next();
                CalendarData.ResourceDefinition newRd = checkCalendarResourceAfterRename(rd, renamedElements, helper);
                if (newRd != null) {
                    changed = true;
                    newRds.add(newRd);
                } else {
                    newRds.add(rd);
                }
            }
            if (changed) {
                if (newCd == null) {
                    newCd = cd.deepCopy();
                }
                newCd.m_resources = newRds;
            }
        }

        if (newCd != null) {
            if (newInfo == null) {
                newInfo = info.deepCopy();
            }
            newInfo.setCalendarData(newCd);
        }

        // Check whether the list of auto-refresh processes has been affected
        String refreshProcs = info.getRefreshProcesses();
        // The auto-refresh processes and objects are lists separated by '@'. They are rewritten by
        // their own helpers, which return null when no name in the list was renamed.
        if (refreshProcs != null) {
            String newRefreshProcs = checkRefreshProcessesAfterRename(refreshProcs, renamedElements, domainVersion);
            if (newRefreshProcs != null) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setRefreshProcesses(newRefreshProcs);
            }
        }

        // Check whether the list of auto-refresh object names has been affected
        String refreshObjs = info.getRefreshObjects();
        if (refreshObjs != null) {
            String newRefreshObjs = checkRefreshObjectsAfterRename(refreshObjs, renamedElements, domainVersion);
            if (newRefreshObjs != null) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setRefreshObjects(newRefreshObjs);
            }
        }

        // Check whether the refresh implementation process is affected
        String refreshImplProc = info.getRefreshImplementationProcess();
        // The refresh implementation process takes the new name of the first matching rename, and
        // the loop stops there.
        if (refreshImplProc != null) {
            Iterator iter = renamedElements.m_processes.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(refreshImplProc)) {
                    if (newInfo == null) {
                        newInfo = info.deepCopy();
                    }
                    newInfo.setRefreshImplementationProcess(re.m_newName);
                    break;
                }
            }
        }

        // Check whether the chart data is affected
        ChartData chartData = info.getChartData();
        // Chart attribute names are renamed only when the rename's old parent equals oldOwner, and
        // the chart is copied only then.
        if (chartData != null) {
            ChartData newData = checkChartDataAfterRename(chartData, oldOwner, renamedElements, helper,
                                                                         domainVersion);
            if (newData != null) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setChartData(newData);
            }
        }

        // Check whether the default embedded data template is affected
        DataTemplate dt = info.getDataTemplate();
        // The default data template only has its used attribute names rewritten, and a null result
        // leaves it as it is.
        if (dt != null) {
            DataTemplate newTemplate = checkQueryDataTemplateAfterRename(dt, oldOwner, renamedElements,
                                                                                        helper, domainVersion);
            if (newTemplate != null) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setDataTemplate(newTemplate);
            }
        }

        // Check whether the drag and drop settings are affected
        QueryPresentationInfo.DragDropSupport dd = info.getDragDropSupport();
        // Only the move and copy processes of the drop handlers can change. The helper returns
        // null when no process was renamed.
        if (dd != null) {
            QueryPresentationInfo.DragDropSupport newDD = checkDragDropAfterRename(dd, renamedElements,
                                                                                            helper);
            if (newDD != null) {
                if (newInfo == null) {
                    newInfo = info.deepCopy();
                }
                newInfo.setDragDropSupport(newDD);
            }
        }

        // Check whether the kanban settings are affected
        KanbanData kd = info.getKanbanData();
        // Kanban data follows the calendar pattern. newKd collects the process rename, the kanban
        // attribute rename and the column template renames, and it is attached to newInfo only at
        // the end.
        String procName = (kd == null) ? null : kd.m_procName;
        KanbanData newKd = null;
        if (procName != null) {
            Iterator iter = renamedElements.m_processes.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(procName)) {
                    if (newKd == null) {
                        newKd = kd.deepCopy();
                    }
                    newKd.m_procName = re.m_newName;
                }
            }
        }
        if (kd != null) {
            String path = new StringBuilder(String.valueOf(oldOwner)).append(".").append(kd.m_attrName).toString();
            String newPath = helper.checkAttributePath(path, renamedElements);
            if (newPath != null) {
                if (newKd == null) {
                    newKd = kd.deepCopy();
                }
                newKd.m_attrName = Utils.getAttributeName(newPath);
            }

            if (kd.m_columns != null) {
                boolean changed = false;
                Vector<KanbanData.KanbanColumn> newColumns = new Vector<KanbanData.KanbanColumn>();
                Iterator iterator = kd.m_columns.iterator();
                while (iterator.hasNext()) {
                    KanbanData.KanbanColumn kc = (KanbanData.KanbanColumn)iterator.next();
                    // Each column's body template is rewritten against oldOwner. A changed
                    // template goes into a deep copy of its column, and the other columns keep
                    // their original objects, so the column order is kept.
                    DataTemplate newTemplate = checkQueryDataTemplateAfterRename(kc.m_bodyTemplate, oldOwner,
                                                                                 renamedElements, helper,
                                                                                 domainVersion);
                    if (newTemplate != null) {
                        changed = true;
                        KanbanData.KanbanColumn newColumn = kc.deepCopy();
                        newColumn.m_bodyTemplate = newTemplate;
                        newColumns.add(newColumn);
                    } else {
                        newColumns.add(kc);
                    }
                }
                if (changed) {
                    if (newKd == null) {
                        newKd = kd.deepCopy();
                    }
                    newKd.m_columns = newColumns;
                }
            }
        }
        if (newKd != null) {
            if (newInfo == null) {
                newInfo = info.deepCopy();
            }
            newInfo.setKanbanData(newKd);
        }

        // Null means that no part of info was affected. Otherwise the caller gets one deep copy
        // that carries every change found above.
        return newInfo;
    }

    /**
     * Parses the resource query from its rule-language text, applies the renames and returns a new
     * resource definition that keeps the reference attribute and the shown attributes and carries
     * the re-rendered query text. It returns null when there is no query, when nothing changed, or
     * when any step throws.
     */
    public static CalendarData.ResourceDefinition checkCalendarResourceAfterRename(CalendarData.ResourceDefinition rd, RenamedElements renamedElements, INodeChangeHelper helper) {
        if (rd.m_queryStr == null) {
            return null;
        }
        try {
            Query q = Query.createFromRuleLanguageString(rd.m_queryStr);
            boolean changed = q.elementsRenamed(renamedElements, helper);
            if (changed) {
                return new CalendarData.ResourceDefinition(rd.m_refAttrName, rd.m_attrsToShow, q.toRuleLanguageString());
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * If some item in the 'oldRules' is renamed, then creates a new item in 'newRules' and
     * registers that the rule is changed. Otherwise puts the original item in 'newRules'.
     * Returns true if some rule was changed; false otherwise.
     * The result collection may contain rules from the 'oldRules' and new ones; if no rules
     * are modified, the collection is still filled (with references to original rules).
     */
    public static boolean checkPresentationRulesAfterRename(Vector<PresentationRule> oldRules, RenamedElements renamedElements, Vector<PresentationRule> newRules, IDomainVersion domainVersion) {
        boolean changed = false;
        IPredicateNode pNode;
        // One helper without a template owner is shared by all the rules. Each rule's condition is
        // parsed separately, so one bad condition does not affect the others.
        NodeChangeHelper helper = new NodeChangeHelper(domainVersion, null, false);
        for (PresentationRule pr : oldRules) {
            String applicabilityCondition = pr.getApplicabilityCondition();
            if (applicabilityCondition != null) {
                // Check whether the attributes of the condition are affected
                pNode = null;
                try {
                    // validatePredicateExpression is called here with a null domain version,
                    // unlike in the integrity checks. Any exception leaves pNode null, so the rule
                    // is kept unchanged.
                    pNode = RuleUtils.validatePredicateExpression(applicabilityCondition, null);
                } catch (Exception e) {
                }
                if (pNode != null && pNode.elementsRenamed(renamedElements, helper)) {
                    // The new rule keeps the element type and element data of the original and
                    // only replaces the condition text with the renamed form.
                    newRules.add(new PresentationRule(pNode.toFullForm(), pr.getElementType(),
                                                      pr.getElementData()));
                    changed = true;
                    continue;
                }
            }
            newRules.add(pr);
        }
        return changed;
    }

    /**
     * Returns the object with the affected info replaced, or null, if groupInfo is not affected by the renaming.
     */
    private static QueryPresentationInfo.GroupingInfo checkGroupInfoAfterRename(QueryPresentationInfo.GroupingInfo gi, String oldOwner, RenamedElements renamedElements, INodeChangeHelper helper) {
        // check the group attribute
        QueryPresentationInfo.GroupingInfo newGi = null;
        // The grouping attribute, the single-selection condition and the summary attributes are
        // checked in turn, and all three share one lazily created copy, newGi.
        String path = new StringBuilder(String.valueOf(oldOwner)).append(".").append(gi.m_groupAttr).toString();
        String newPath = helper.checkAttributePath(path, renamedElements);
        if (newPath != null) {
            newGi = gi.deepCopy();
            // Utils.getAttributeName reduces the renamed path back to the attribute part that
            // m_groupAttr stores, since the owner prefix was only added for the check.
            newGi.m_groupAttr = Utils.getAttributeName(newPath);
            // continue with rest of the checkings
        }

        // check filter condition for checkbox list
        if (gi.m_singleSelConditionInGroup != null) {
            IPredicateNode pNode = null;
            try {
                pNode = RuleUtils.validatePredicateExpression(gi.m_singleSelConditionInGroup, null);
            } catch (Exception e) {
            }
            if (pNode != null && pNode.elementsRenamed(renamedElements, helper)) {
                if (newGi == null) {
                    newGi = gi.deepCopy();
                }
                newGi.m_singleSelConditionInGroup = pNode.toFullForm();
            }
        }

        // check summary attrib names
        if (gi.m_summaryInfos != null) {
            Vector newSummaries = new Vector();
            boolean changed = false;
            Iterator iter = gi.m_summaryInfos.iterator();
            while (iter.hasNext()) {
                QueryPresentationInfo.GroupingSummaryInfo gsi = (QueryPresentationInfo.GroupingSummaryInfo)iter.next();
                String op = new StringBuilder(String.valueOf(oldOwner)).append(".").append(gsi.m_attrName).toString();
                String np = helper.checkAttributePath(op, renamedElements);
                if (np != null) {
                    changed = true;
                    QueryPresentationInfo.GroupingSummaryInfo newGsi = gsi.deepCopy();
                    newGsi.m_attrName = Utils.getAttributeName(np);
                    newSummaries.add(newGsi);
                } else {
                    newSummaries.add(gsi);
                }
            }
            if (changed) {
                if (newGi == null) {
                    newGi = gi.deepCopy();
                }
                newGi.m_summaryInfos = newSummaries;
            }
        }
        return newGi;
    }

    private static QueryPresentationInfo.ExpandInfo checkExpandInfoAfterRename(QueryPresentationInfo.ExpandInfo ei, String oldOwner, RenamedElements renamedElements, INodeChangeHelper helper, IDomainVersion domainVersion) {
        QueryPresentationInfo.ExpandInfo newEi = null;
        if (ei.m_template != null) {
            // The placeholder names are collected in their old and new forms in the same order.
            // Each "{old}" is then replaced with "{new}" in the copied template.
            Vector attrNames = Utils.extractParameters(ei.m_template, "{", "}");
            Vector newAttrNames = new Vector();
            boolean changed = false;
            Iterator iter = attrNames.iterator();
            while (iter.hasNext()) {
                String attrName = (String)iter.next();
                String op = new StringBuilder(String.valueOf(oldOwner)).append(".").append(attrName).toString();
                String np = helper.checkAttributePath(op, renamedElements);
                if (np != null) {
                    changed = true;
                    newAttrNames.add(Utils.getAttributeName(np));
                } else {
                    newAttrNames.add(attrName);
                }
            }
            if (changed) { // replace the proposed names again; NB the replacements should be unique and in the same order
                newEi = ei.deepCopy();
                int sz = newAttrNames.size();
                // Each replacement runs on the result of the one before it, which is why the
                // replacements must be unique. A name that did not change is replaced by itself.
                for (int i = 0; i < sz; i ++) {
                    String newAttrName = (String)newAttrNames.get(i);
                    String oldAttrName = (String)attrNames.get(i);
                    newEi.m_template = Utils.replaceString(newEi.m_template, "{" + oldAttrName + "}", "{" + newAttrName + "}");
                }
            }
        }
        // The expand operation is passed to checkOperationsAfterRename as a one-element list. The
        // first element of the rebuilt list is then the renamed operation.
        if (ei.m_oper != null) {
            Vector ops = new Vector(1);
            ops.add(ei.m_oper);
            Vector newOps = new Vector();
            if (checkOperationsAfterRename(ops, renamedElements, newOps, oldOwner, domainVersion)) {
                if (newEi == null) {
                    newEi = ei.deepCopy();
                }
                newEi.m_oper = (PanelOperation)newOps.firstElement();
            }
        }
        return newEi;
    }

    /**
     * Returns new drag and drop object in which the affected info is replaced, or null, if 'dd' is not affected by the renaming.
     */
    public static QueryPresentationInfo.DragDropSupport checkDragDropAfterRename(QueryPresentationInfo.DragDropSupport dd, RenamedElements renamedElements, INodeChangeHelper helper) {
        QueryPresentationInfo.DragDropSupport newDD = null;
        Vector handlers = dd.getDropHandlers();
        if (handlers != null) {
            Vector newHandlers = new Vector();
            boolean changed = false;
            Iterator iter = handlers.iterator();
            while (iter.hasNext()) {
                QueryPresentationInfo.DropHandler dh = (QueryPresentationInfo.DropHandler)iter.next();
                String moveProc = dh.getMoveProcess();
                String copyProc = dh.getCopyProcess();
                // Both processes of a handler are matched against every renamed process. A new
                // handler is built from the original's object name and processes and then updated,
                // so renames of both processes in one pass are both kept.
                QueryPresentationInfo.DropHandler newHandler = null;
                Iterator rit = renamedElements.m_processes.iterator();
                while (rit.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)rit.next();
                    if (moveProc != null && re.m_oldName.equals(moveProc)) {
                        if (newHandler == null) {
                            newHandler = new QueryPresentationInfo.DropHandler(dh.getObjectName(), moveProc, copyProc);
                        }
                        newHandler.setMoveProcess(re.m_newName);
                    }
                    if (copyProc != null && re.m_oldName.equals(copyProc)) {
                        if (newHandler == null) {
                            newHandler = new QueryPresentationInfo.DropHandler(dh.getObjectName(), moveProc, copyProc);
                        }
                        newHandler.setCopyProcess(re.m_newName);
                    }
                }
                if (newHandler != null) {
                    changed = true;
                    newHandlers.add(newHandler);
                } else {
                    newHandlers.add(dh);
                }
            }
            if (changed) {
                if (newDD == null) {
                    // The rebuilt support keeps the drag-allowed flag and receives the full list
                    // of handlers, where new and original handlers are mixed in their original
                    // order.
                    newDD = new QueryPresentationInfo.DragDropSupport(dd.isDragAllowed(), newHandlers);
                }
            }
        }
        return newDD;
    }

    /**
     * Returns new data template or null, if 'dt' is not affected by the renaming.
     */
    public static DataTemplate checkQueryDataTemplateAfterRename(DataTemplate dt, String oldOwner, RenamedElements renamedElements, INodeChangeHelper helper, IDomainVersion domainVersion) {
        DataTemplate newTemplate = null;
        // Only the template's list of used attributes is renamed. Each name is tested as a path
        // prefixed by the owner and stored without its first segment, and nothing else in the
        // template changes.
        Collection attrUsed = dt.getAttributesUsed();
        if (attrUsed != null && attrUsed.size() > 0) {
            boolean changed = false;
            Vector newAttrNames = new Vector(attrUsed.size());
            Iterator iter = attrUsed.iterator();
            while (iter.hasNext()) {
                String attrName = (String)iter.next();
                String path = new StringBuilder(String.valueOf(oldOwner)).append(".").append(attrName).toString();
                String newPath = helper.checkAttributePath(path, renamedElements);
                if (newPath != null) {
                    int idx = newPath.indexOf(".");
                    if (idx != -1) {
                        newAttrNames.add(newPath.substring(idx + 1));
                        changed = true;
                        continue;
                    }
                }
                newAttrNames.add(attrName);
            }
            if (changed) {
                newTemplate = dt.deepCopy();
                newTemplate.setAttributesUsed(newAttrNames);
            }
        }
        return newTemplate;
    }

    /**
     * Returns a new text string in which the affected tagged expressions are modified, or null, if 'text' is not affected by the renaming.
     */
    public static String checkTaggedTextAfterRename(String oldText, RenamedElements renamedElements, INodeChangeHelper helper) {
        // Each tag found by Utils.extractParameters is rebuilt with its << and >> delimiters,
        // renamed or not. The list given to Utils.replaceParameters therefore has one entry per
        // tag, in order.
        Vector tags = Utils.extractParameters(oldText);
        if (tags != null && tags.size() != 0) {
            boolean changed = false;
            Vector newTags = new Vector(tags.size());
            Iterator iter = tags.iterator();
            while (iter.hasNext()) {
                String tagContents = (String)iter.next();
                String newContents = checkTagAfterRename(tagContents, renamedElements, helper);
                if (newContents != null) {
                    changed = true;
                    newTags.add(new StringBuilder("<<").append(newContents)
                                                   .append(">>").toString());
                } else {
                    newTags.add(new StringBuilder("<<").append(tagContents).append(">>").toString());
                }
            }
            if (changed) {
                return Utils.replaceParameters(oldText, newTags);
            }
        }
        return null;
    }

    /**
     * Returns the affected tag expression modified or null if it hasn't been affected.
     */
    public static String checkTagAfterRename(String tagContents, RenamedElements renamedElements, INodeChangeHelper helper) {
        // Unparsable tags, null statements and statements that no rename touches all return null.
        // Only an affected statement is rendered back with toFullForm.
        ASTTagStatement stmt = null;
        try {
            stmt = RuleUtils.getTagStatement(tagContents);
        } catch (Exception e) {
        }
        if (stmt != null && stmt.elementsRenamed(renamedElements, helper)) {
            return stmt.toFullForm();
        }
        return null;
    }

    /**
     * Collects the attribute paths from the arithmetic expressions of all parsable tags in text
     * and validates them in one call to checkBrokenAttributePaths. Tags that fail to parse are
     * skipped and cause no problem here.
     */
    public static void checkTaggedText(String text, IConfigurationElement victim, String victimDescr, Collection problems, IDomainVersion domainVersion) {
        HashSet attrPaths = new HashSet();
        Vector tags = Utils.extractParameters(text);
        if (tags != null) {
            Iterator iter = tags.iterator();
            while (iter.hasNext()) {
                String tagContents = (String)iter.next();
                ASTTagStatement stmt = null;
                try {
                    stmt = RuleUtils.getTagStatement(tagContents);
                } catch (Exception e) {
                }
                if (stmt != null) {
                    IArithmeticNode arNode = stmt.getArithmeticNode();
                    if (arNode != null) {
                        Collection attrIds = arNode.getAttributeIdentifiers();
                        if (attrIds != null) {
                            Iterator it = attrIds.iterator();
                            while (it.hasNext()) {
                                ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)it.next();
                                attrPaths.add(attrId.getAttributePath());
                            }
                        }
                    }
                }
            }
        }
        if (attrPaths.size() > 0) {
            Collection p = ModelControllerUtils.checkBrokenAttributePaths(victim, attrPaths, victimDescr, domainVersion);
            if (p != null) {
                problems.addAll(p);
            }
        }
    }

    /**
     * Reports each drop handler's move or copy process that is named but does not exist, so one
     * handler can yield two problems. Handlers with no processes add nothing.
     */
    public static void checkDragDrop(QueryPresentationInfo.DragDropSupport dd, IConfigurationElement victim, Collection problems, IDomainVersion domainVersion) {
        Vector handlers = dd.getDropHandlers();
        if (handlers != null) {
            Iterator iter = handlers.iterator();
            while (iter.hasNext()) {
                QueryPresentationInfo.DropHandler dh = (QueryPresentationInfo.DropHandler)iter.next();
                String moveProc = dh.getMoveProcess();
                if (moveProc != null && domainVersion.getProcessDefinition(moveProc) == null) {
                    problems.add(new IntegrityProblem(victim, null,
                                                              new StringBuilder("Move process ")
                                                                      .append(moveProc)
                                                                      .append(" defined in drag and drop properties of ")
                                                                      .append(victim.getName()).append(" not found.").toString()));
                }
                String copyProc = dh.getCopyProcess();
                if (copyProc != null && domainVersion.getProcessDefinition(copyProc) == null) {
                    problems.add(new IntegrityProblem(victim, null,
                                                              new StringBuilder("Copy process ")
                                                                      .append(copyProc)
                                                                      .append(" defined in drag and drop properties of ")
                                                                      .append(victim.getName()).append(" not found.").toString()));
                }
            }
        }
    }

    /**
     * Returns a deep copy of the scheduler data with the renamed elements replaced,
     * or null if the data is not affected.
     */
    static SchedulerData checkSchedulerDataAfterRename(SchedulerData data, String queryOnName, RenamedElements renamedElements, INodeChangeHelper helper, IDomainVersion domainVersion) {
        // newData is deep-copied from data on the first change and returned, or null when the
        // reference attribute, the shown attributes and the sort list are all unaffected.
        SchedulerData newData = null;

        // Check resource reference attribute name
        String refAttrName = data.getReferenceAttributeName();
        // The reference attribute is renamed only by attribute renames whose old parent is
        // queryOnName, the object the scheduler query runs on.
        if (refAttrName != null) {
            Iterator iter = renamedElements.m_entityAttrs.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(refAttrName) && re.m_oldParent != null && re.m_oldParent.equals(queryOnName)) {
                    if (newData == null) {
                        newData = data.deepCopy();
                    }
                    newData.setReferenceAttributeName(re.m_newName);
                }
            }
        }

        // Check resource query
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        // The rest of the method resolves the reference attribute on the entity behind
        // queryOnName, using the refAttrName read before any rename above.
        String entityName = dvh.getEntityName(queryOnName);
        IEntityDefinition def = domainVersion.getEntityDefinition(entityName);
        if (def != null) {
            EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(), refAttrName);
            // Resource reference attribute should point to some entity
            if (ea != null && ea.isReference()) {
                // The attributes shown in a task and the sort list belong to the resource object
                // that the reference attribute points to, so that object's name is used as the
                // path prefix.
                String oldOwner = ea.getReferredName();

                // check attributes to show in the task
                AttributeDisplayOptions[] attrsToShow = data.getResourceAttributesToShow();
                if (attrsToShow != null) {
                    boolean changed = false;
                    AttributeDisplayOptions[] newAttrs = new AttributeDisplayOptions[attrsToShow.length];
                    for (int i = 0; i < attrsToShow.length; i ++) {
                        String path = new StringBuilder(String.valueOf(oldOwner)).append(".").append(attrsToShow[i].m_attrName).toString();
                        String newPath = helper.checkAttributePath(path, renamedElements);
                        int idx;
                        // As with the columns above, the owner segment is stripped from the new
                        // path, and a new path without a dot leaves the entry unchanged.
                        if (newPath != null && (idx = newPath.indexOf(".")) != -1) {
                            newAttrs[i] = new AttributeDisplayOptions(newPath.substring(idx + 1), attrsToShow[i].m_width, attrsToShow[i].m_displayImage, attrsToShow[i].m_displayText,
                                    attrsToShow[i].m_colNameDisplayImage, attrsToShow[i].m_colNameDisplayText,
                                    attrsToShow[i].m_editable, attrsToShow[i].m_columnLabel, attrsToShow[i].m_useAttrStyles,
                                    attrsToShow[i].m_hidden, attrsToShow[i].m_groupName, attrsToShow[i].m_locked,
                                    attrsToShow[i].m_hiddenCondition, attrsToShow[i].m_displayFormat, attrsToShow[i].m_elemId,
                                    attrsToShow[i].m_responsiveConditions, attrsToShow[i].m_summary,
                                    attrsToShow[i].m_headerStyle,
                                    attrsToShow[i].m_calculation,
                                    attrsToShow[i].m_calculationType,
                                    attrsToShow[i].m_colHeaderVertical,
                                    attrsToShow[i].m_displayBlanksForZeroes, attrsToShow[i].m_alignment);
                            changed = true;
                        } else {
                            newAttrs[i] = attrsToShow[i];
                        }
                    }
                    if (changed) {
                        if (newData == null) {
                            newData = data.deepCopy();
                        }
                        newData.setResourceAttributesToShow(newAttrs);
                    }
                }

                // check attributes used to sort tasks
                ASTOrderByExpression[] sortList = data.getResourceSortList();
                if (sortList != null) {
                    // The sort list has its own flag, so its result does not depend on the
                    // displayed-attributes result.
                    boolean changed = false;
                    ASTOrderByExpression[] copyList = new ASTOrderByExpression[sortList.length];
                    for (int i = 0; i < sortList.length; i ++) {
                        // Every sort expression is deep-copied and renamed in place. The copies
                        // replace the whole list if any one of them changed.
                        copyList[i] = (ASTOrderByExpression)sortList[i].deepCopy();
                        if (copyList[i].elementsRenamed(renamedElements, helper)) {
                            changed = true;
                        }
                    }
                    if (changed) {
                        if (newData == null) {
                            newData = data.deepCopy();
                        }
                        newData.setResourceSortList(copyList);
                    }
                }
            }
        }
        return newData;
    }

    /**
     * Renames chart attribute names only for attribute renames whose old parent is queryOnName.
     * data is copied on the first match, and setAttributeName swaps the old name for the new one
     * in that copy. Null means no chart attribute was renamed.
     */
    static ChartData checkChartDataAfterRename(ChartData data, String queryOnName, RenamedElements renamedElements, INodeChangeHelper helper, IDomainVersion domainVersion) {
        ChartData newData = null;
        Vector attrNames = data.getAttributeNames();
        Iterator aIter = attrNames.iterator();
        while (aIter.hasNext()) {
            String attrName = (String)aIter.next();
            Iterator iter = renamedElements.m_entityAttrs.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(attrName) && re.m_oldParent != null && re.m_oldParent.equals(queryOnName)) {
                    if (newData == null) {
                        newData = data.deepCopy();
                    }
                    newData.setAttributeName(attrName, re.m_newName);
                }
            }
        }
        return newData;
    }

    /**
     * Checks whether some of the 'refreshObjs' objects have been renamed and if so, replaces
     * the name there. Returns the changed string, or null, if no objects were renamed.
     */
    static String checkRefreshObjectsAfterRename(String refreshObjs, RenamedElements renamedElements, IDomainVersion domainVersion) {
        StringBuffer newStr = new StringBuffer();
        boolean changed = false;
        // The list is split on '@' with empty tokens dropped, then joined again with '@'. So
        // "A@@B" with A renamed to X becomes "X@B", while an unchanged list returns null.
        StringTokenizer tokenizer = new StringTokenizer(refreshObjs, "@", false);
        while (tokenizer.hasMoreTokens()) {
            String objName = tokenizer.nextToken();
            if (newStr.length() > 0) {
                newStr.append("@");
            }
            String newName = null;
            // check the element in the collection
            Iterator iter = renamedElements.m_entities.iterator();
            // Only renamed entities are matched, and the first rename with a matching old name
            // wins.
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(objName)) {
                    newName = re.m_newName;
                    break;
                }
            }
            // the object is affected if it is in the renamed collection
            if (newName != null) {
                changed = true;
                newStr.append(newName);
            } else { // not affected
                newStr.append(objName);
            }
        }
        return (changed ? newStr.toString() : null);
    }

    /**
     * Checks whether some of the 'refreshProcs' processes have been renamed and if so, replaces
     * the name there. Returns the changed string, or null, if no processes were renamed.
     */
    static String checkRefreshProcessesAfterRename(String refreshProcs, RenamedElements renamedElements, IDomainVersion domainVersion) {
        StringBuffer newStr = new StringBuffer();
        boolean changed = false;
        // This is the same '@' list rewrite as for refresh objects, matched against renamed
        // processes. For example "P1@P2" with P2 renamed to P3 gives "P1@P3".
        StringTokenizer tokenizer = new StringTokenizer(refreshProcs, "@", false);
        while (tokenizer.hasMoreTokens()) {
            String procName = tokenizer.nextToken();
            if (newStr.length() > 0) {
                newStr.append("@");
            }
            String newName = null;
            // check the element in the collection
            Iterator iter = renamedElements.m_processes.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(procName)) {
                    newName = re.m_newName;
                    break;
                }
            }
            // the process is affected if it is in the renamed collection
            if (newName != null) {
                changed = true;
                newStr.append(newName);
            } else { // not affected
                newStr.append(procName);
            }
        }
        return (changed ? newStr.toString() : null);
    }

    /**
     * Finds affected operations and replaces them by a deep
     * copy that has been modified according to the renaming.
     * Fills also a Vector 'newOperations' which is in the same order as 'operations';
     * for the vector, original operations are used if they were not affected.
     * Returns true if some operation was changed.
     */
    static boolean checkOperationsAfterRename(Collection operations, RenamedElements renamedElements, Vector newOperations, String oldOperationsOwner, IDomainVersion domainVersion) {
        if (operations == null) {
            return false;
        }
        // These helpers are shared by every operation: dvh for the input path rewrites and helper
        // for the conditions.
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        NodeChangeHelper helper = new NodeChangeHelper(domainVersion, null, false);

        // The operand is matched against one rename category at a time, chosen by the operation
        // type. Once a category has produced newOperation the later categories are skipped, but
        // inside one category a later match replaces the earlier copy.
        boolean operationsChanged = false;
        Iterator it = operations.iterator();
        while (it.hasNext()) {
            PanelOperation operation = (PanelOperation)it.next();
            PanelOperation newOperation = null;
            int type = operation.getType();
            String operand = operation.getOperand();
            String params = operation.getParams();

            // Check the operands of the operations: queries, processes, documents, presentations, forms and objects
            String condition = operation.getApplicabilityCondition();
            Iterator iter = renamedElements.m_queries.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (operand != null && operand.equals(re.m_oldName) && type == PanelOperation.RUN_QUERY) {
                    newOperation = operation.deepCopy();
                    newOperation.setOperand(re.m_newName);
                }
            }
            if (newOperation == null) {
                Iterator iter1 = renamedElements.m_processes.iterator();
                while (iter1.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter1.next();
                    // Process operands cover start, save, close, add-reference and
                    // add-new-reference operations, and edit operations whose params are "@".
                    // These are the same types that checkBrokenOperations checks as processes.
                    if (operand != null && operand.equals(re.m_oldName)
                            && (type == PanelOperation.START_PROCESS || type == PanelOperation.SAVE_FORM || type == PanelOperation.CLOSE_FORM
                                    || type == PanelOperation.ADD_REF || type == PanelOperation.ADD_NEW_REF
                                    || (type == PanelOperation.EDIT_OBJECT
                                    && params != null && params.equals("@")) // the operand is a process name
                            )) {
                        newOperation = operation.deepCopy();
                        newOperation.setOperand(re.m_newName);
                    }
                }
            }
            if (newOperation == null) {
                Iterator iter1 = renamedElements.m_docTemplates.iterator();
                while (iter1.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter1.next();
                    if (operand != null && operand.equals(re.m_oldName) && type == PanelOperation.CREATE_DOCUMENT) {
                        newOperation = operation.deepCopy();
                        newOperation.setOperand(re.m_newName);
                    }
                }
            }
            if (newOperation == null) {
                Iterator iter1 = renamedElements.m_entityPresentations.iterator();
                while (iter1.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter1.next();
                    // Presentation and form renames also require the rename's old parent to be the
                    // owner of the operations, so a same-named element renamed under another
                    // object is ignored.
                    if (operand != null && operand.equals(re.m_oldName) && type == PanelOperation.VIEW_OBJECT
                            && oldOperationsOwner.equals(re.m_oldParent)) {
                        newOperation = operation.deepCopy();
                        newOperation.setOperand(re.m_newName);
                    }
                }
            }
            if (newOperation == null) {
                Iterator iter1 = renamedElements.m_entityForms.iterator();
                while (iter1.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter1.next();
                    // Form renames apply to both view and edit operations, under the same owner
                    // condition as presentations.
                    if (operand != null && operand.equals(re.m_oldName)
                            && (type == PanelOperation.VIEW_OBJECT || type == PanelOperation.EDIT_OBJECT)
                            && oldOperationsOwner.equals(re.m_oldParent)) {
                        newOperation = operation.deepCopy();
                        newOperation.setOperand(re.m_newName);
                    }
                }
            }
            if (newOperation == null) {
                Iterator iter1 = renamedElements.m_entities.iterator(); // check entity name
                while (iter1.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter1.next();
                    if (operand != null && operand.equals(re.m_oldName) && type == PanelOperation.CREATE_OBJECT) {
                        newOperation = operation.deepCopy();
                        newOperation.setOperand(re.m_newName);
                    }
                }
            }

            // check the paths in the operations which run a process
            Vector processParams = operation.getProcessInputPaths();
            // The input paths are rewritten position by position in a copy of the list.
            // objectNameOnly is false, so the full path analysis is used.
            if (processParams != null) {
                Vector newParams = new Vector(processParams);
                boolean changed = false;
                for (int i = 0; i < processParams.size(); i ++) {
                    String path = (String)processParams.get(i);
                    String newPath = checkAttributePathAfterRename(path, renamedElements, false, dvh);
                    if (newPath != null) {
                        changed = true;
                        newParams.set(i, newPath);
                    }
                }
                if (changed) {
                    if (newOperation == null) {
                        newOperation = operation.deepCopy();
                    }
                    newOperation.setProcessInputPaths(newParams);
                }
            }

            // The condition is parsed without a domain version. Conditions that fail to parse are
            // kept unchanged, and a renamed one is rendered back with toFullForm.
            if (condition != null) {
                IPredicateNode pNode = null;
                try {
                    pNode = RuleUtils.validatePredicateExpression(condition, null);
                } catch (Exception e) {
                }
                if (pNode != null && pNode.elementsRenamed(renamedElements, helper)) {
                    if (newOperation == null) {
                        newOperation = operation.deepCopy();
                    }
                    newOperation.setApplicabilityCondition(pNode.toFullForm());
                }
            }

            // Check new tab data
            NewTabData nd = operation.getNewTabSettings();
            if (nd != null) {
                if (nd.m_processName != null) {
                    Iterator iter1 = renamedElements.m_processes.iterator();
                    while (iter1.hasNext()) {
                        RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter1.next();
                        if (nd.m_processName.equals(re.m_oldName)) {
                            if (newOperation == null) {
                                newOperation = operation.deepCopy();
                            }
                            // The new-tab data is copied before its process name is changed, and
                            // the copy is set on newOperation.
                            NewTabData copy = nd.deepCopy();
                            copy.m_processName = re.m_newName;
                            newOperation.setNewTabSettings(copy);
                        }
                    }
                }
            }

            // Every operation is appended, changed or not, so newOperations matches operations in
            // size and order.
            if (newOperation != null) {
                newOperations.add(newOperation);
                operationsChanged = true;
            } else {
                newOperations.add(operation);
            }
        }
        return operationsChanged;
    }

    /**
     * Checks whether there are references in the template to missing elements and adds
     * the problems found to 'problems'.
     * @param ignoreSubreportNames if true, errors related to sub reports names are not detected.
     */
    public static void checkBrokenTemplate(DataPresentationTemplate template, ITemplateContainer templateContainer, boolean ignoreSubreportNames, Collection problems, IDomainVersion domainVersion) {
        // templateContainer is cast to IConfigurationElement, so it must implement both
        // interfaces. All problems are filed against it.
        IConfigurationElement victim = (IConfigurationElement)templateContainer;
        boolean isDocTemplate = templateContainer.isDocumentTemplate();

        // attributes (including presentation) from this 'owner'
        String[] attrPaths = template.getAttributePaths();
        if (attrPaths != null) {
            HashSet paths = new HashSet(attrPaths.length);
            for (int i = 0; i < attrPaths.length; i ++) {
                paths.add(attrPaths[i]);
            }
            String ownerName = templateContainer.getName();
            // The description of attribute problems depends on the kind of container: a document
            // template is named on its own, and any other template is named together with its
            // owner.
            String descr = (isDocTemplate ?
                    new StringBuilder("Document template ")
                            .append(Utils.addApostrophe(template.getName(), false, false)).toString()
                    : new StringBuilder("Presentation '").append(template.getName())
                    .append("' used in ").append(ownerName)
                    .toString());
            Collection p = checkBrokenAttributePaths(victim, paths, descr, domainVersion);
            if (p != null) {
                problems.addAll(p);
            }
        }

        Collection subreportInfos = template.getSubreportInfos();
        if (subreportInfos != null && subreportInfos.size() > 0) {
            Iterator iter = subreportInfos.iterator();
            while (iter.hasNext()) {
                DataPresentationTemplate.SubreportInfo info = (DataPresentationTemplate.SubreportInfo)iter.next();
                // Subreport keys are stored as delimited strings. A key that does not parse is
                // null and is reported as missing under its raw text. Otherwise the key's last
                // part is taken as the subreport's name.
                ElementKey key = ElementKey.fromDelimitedString(info.m_subreportKey);

                // check subreport name first
                try {
                    // ignoreSubreportNames turns off only this existence check, and the
                    // subreport's query is still checked below. A ResourceUnavailableException
                    // from the lookup skips the check for that subreport.
                    if (!ignoreSubreportNames && (key == null || domainVersion.getElement(key) == null)) {
                        String subreportName = key == null ? String.valueOf(info.m_subreportKey) : (String)key.m_key[key.m_key.length - 1];
                        problems.add(new IntegrityProblem(victim, Utils.addApostrophe(victim.getName(), false, false),
                                                                  new IntegrityProblem.MissingElement(subreportName,
                                                                                                              IDocTemplateDefinition.class,
                                                                                                              null, null)));
                    }
                } catch (ResourceUnavailableException e) { // ignored
                }

                // now check the query in the subreport
                if (info.m_query != null) {
                    String subreportName = key == null ? String.valueOf(info.m_subreportKey) : key.m_key[key.m_key.length - 1].toString();
                    Collection c = checkBrokenQueriedEntitiesAndAttributes(info.m_query, victim,
                                                                               new StringBuilder("Query in report '").append(
                                                                                       subreportName)
                                                                                       .append("' embedded in report '")
                                                                                       .append(
                                                                                               template.getName()).append(
                                                                                       "'")
                                                                                       .toString(), domainVersion);
                    if (c != null) {
                        problems.addAll(c);
                    }
                }
            }
        }

        String victimName = victim.getName();
        String templateName = template.getName();
        // This description uses "of" where the attribute description above uses "used in", and it
        // is shared by the process, query and document checks below.
        String victimDescr = (isDocTemplate ?
                new StringBuilder("Document template ").append(Utils.addApostrophe(victimName, false, false))
                        .toString()
                : new StringBuilder("Presentation '").append(templateName).append("' of ").append(victimName)
                .toString());
        Collection procNames = template.getProcessNames();
        if (procNames != null && procNames.size() > 0) {
            Iterator iter = procNames.iterator();
            while (iter.hasNext()) {
                String procName = (String)iter.next();
                checkBrokenProcess(procName, victim, victimDescr, problems, domainVersion);
            }
        }

        Collection queryNames = template.getQueryNames();
        if (queryNames != null && queryNames.size() > 0) {
            Iterator iter = queryNames.iterator();
            while (iter.hasNext()) {
                String queryName = (String)iter.next();
                checkBrokenQuery(queryName, problems, victim, victimDescr, domainVersion);
            }
        }

        Collection docNames = template.getDocumentNames();
        if (docNames != null && docNames.size() > 0) {
            Iterator iter = docNames.iterator();
            while (iter.hasNext()) {
                String docName = (String)iter.next();
                checkBrokenDocument(docName, problems, victim, victimDescr, domainVersion);
            }
        }

        // the presentations used for item iteration
        Collection presNames = template.getPresentationNames();
        if (presNames != null && presNames.size() > 0) {
            // Presentation names used for item iteration must be templates of the same container,
            // matched by name in getTemplateNames. A container without template names reports
            // every such presentation.
            Collection presentations = templateContainer.getTemplateNames();
            Iterator iter = presNames.iterator();
            while (iter.hasNext()) {
                String presName = (String)iter.next();
                if (presentations == null || !presentations.contains(presName)) {
                    problems.add(new IntegrityProblem(victim,
                                                              new StringBuilder("Presentation '").append(template.getName())
                                                                      .append("' of '")
                                                                      .append(victim.getName())
                                                                      .append("'")
                                                                      .toString(), new IntegrityProblem
                                                              .MissingElement(presName, DataPresentationTemplate.class, null, null)));
                }
            }
        }
    }

    static DataPresentationTemplate checkTemplateAfterRename(DataPresentationTemplate oldTemplate, String templateEntityOwner, IModelChangeEngine modelEngine, RenamedElements renamedElements, IDomainVersion domainVersion) {
        // The cheap checks run first, and each stage runs only while nothing has been found. Only
        // an affected template is rewritten by the document engine, and an unaffected one returns
        // null without being copied.
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);

        // check whether anything was changed: visual attributes, subreports, process names, query names or document names
        boolean affected = false;

        // referenced attrs
        String[] usedPaths = oldTemplate.getAttributePaths();
        if (usedPaths != null) {
            for (int i = 0; i < usedPaths.length; i++) {
                // Any attribute path that checkAttributePathAfterRename would rewrite marks the
                // template as affected.
                if (checkAttributePathAfterRename(usedPaths[i], renamedElements, false, dvh) != null) {
                    affected = true;
                    break;
                }
            }
        }

        if (!affected) {
            // subreports
            Collection subreportInfos = oldTemplate.getSubreportInfos();
            if (subreportInfos != null && subreportInfos.size() > 0) {
                Iterator it = subreportInfos.iterator();
                while (it.hasNext()) {
                    DataPresentationTemplate.SubreportInfo info = (DataPresentationTemplate.SubreportInfo)it.next();
                    if (info.m_query != null) {
                        // A subreport query counts as affected when checkQueryAfterRename would
                        // produce a new query. The copy it builds is thrown away here.
                        if (checkQueryAfterRename(info.m_query, renamedElements, domainVersion) != null) {
                            affected = true;
                            break;
                        }
                    }
                }
                if (!affected) {
                    Vector v = new Vector(renamedElements.m_entityPresentations); // check renamed presentations used as subreports
                    v.addAll(renamedElements.m_groupPresentations);
                    Iterator iter = v.iterator();
                    while (iter.hasNext()) {
                        RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                        Iterator it1 = subreportInfos.iterator();
                        while (it1.hasNext()) {
                            DataPresentationTemplate.SubreportInfo info = (DataPresentationTemplate.SubreportInfo)it1.next();
                            ElementKey key = ElementKey.fromDelimitedString(info.m_subreportKey);
                            // Presentation subreport keys have at least three parts: the last is
                            // the presentation name and the third from last is its owner. For
                            // example, parts (X, Customer, Y, List) give owner Customer and name
                            // List.
                            if (key.m_key.length > 2) {
                                String subreportName = (String)key.m_key[key.m_key.length - 1];
                                String ownerName = (String)key.m_key[key.m_key.length - 3];
                                if (subreportName.equals(re.m_oldName) && re.m_oldParent.equals(ownerName)) {
                                    affected = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (!affected) {
                    Iterator iter = renamedElements.m_docTemplates.iterator();
                    while (iter.hasNext()) {
                        RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                        Iterator it1 = subreportInfos.iterator();
                        while (it1.hasNext()) {
                            DataPresentationTemplate.SubreportInfo info = (DataPresentationTemplate.SubreportInfo)it1.next();
                            ElementKey key = ElementKey.fromDelimitedString(info.m_subreportKey);
                            // Document-template subreports are matched by the last part of the key
                            // alone, without an owner.
                            String subreportName = (String)key.m_key[key.m_key.length - 1];
                            if (subreportName.equals(re.m_oldName)) {
                                affected = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Document, process and query names used by the template are matched by old name alone.
        // Each stage runs only if nothing earlier matched.
        if (!affected) {
            Iterator iter = renamedElements.m_docTemplates.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                // document templates
                Collection docNames = oldTemplate.getDocumentNames();
                if (docNames == null || !docNames.contains(re.m_oldName)) {
                    continue;
                }
                affected = true;
                break;
            }
        }

        if (!affected) {
            Iterator iter = renamedElements.m_processes.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                Collection procNames = oldTemplate.getProcessNames();
                if (procNames == null || !procNames.contains(re.m_oldName)) {
                    continue;
                }
                affected = true;
                break;
            }
        }

        if (!affected) {
            Iterator iter = renamedElements.m_queries.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                Collection queryNames = oldTemplate.getQueryNames();
                if (queryNames == null || !queryNames.contains(re.m_oldName)) {
                    continue;
                }
                affected = true;
                break;
            }
        }
        if (affected) {
            // The rewrite itself is delegated, with the template's entity owner, to
            // changeTemplateAfterRename.
            return changeTemplateAfterRename(oldTemplate, templateEntityOwner, modelEngine, renamedElements,
                                             domainVersion);
        }
        return null;
    }

    /**
     * Returns globally modified data template.
     */
    static DataPresentationTemplate changeTemplateAfterRename(DataPresentationTemplate oldTemplate, String templateOwner, IModelChangeEngine modelEngine, RenamedElements renamedElements, IDomainVersion domainVersion) {
        // The document engine is chosen by the template's type. It receives a NodeChangeHelper
        // that carries templateOwner, which the template's nodes can read back through
        // getOldTemplateOwner.
        IDocEngineClient docEngine = modelEngine.getDocumentEngine(oldTemplate.getType());
        return docEngine.elementsRenamed(oldTemplate, renamedElements, new NodeChangeHelper(domainVersion, templateOwner, false), domainVersion);
    }

    /**
     * Adds a new problem to the 'problems' if the process doesn't exist.
     */
    static void checkBrokenProcess(String procName, IConfigurationElement victim, String victimDescr, Collection problems, IDomainVersion domainVersion) {
        // Adds at most one problem, filed against victim with victimDescr and a missing element
        // typed as a process definition.
        if (domainVersion.getProcessDefinition(procName) == null) {
            problems.add(new IntegrityProblem(victim, victimDescr,
                                                      new IntegrityProblem
                                                              .MissingElement(procName, IProcessDefinition.class, null, null)));
        }
    }

    /**
     * Adds a new problem to the 'problems' if the query doesn't exist.
     */
    static void checkBrokenQuery(String queryName, Collection problems, IConfigurationElement victim, String victimDescr, IDomainVersion domainVersion) {
        // Adds at most one problem, filed against victim with victimDescr and a missing element
        // typed as Query.
        if (domainVersion.getQuery(queryName) == null) {
            problems.add(new IntegrityProblem(victim, victimDescr,
                                                      new IntegrityProblem.MissingElement(queryName, Query.class, null, null)));
        }
    }

    /**
     * Adds a new problem to the 'problems' if the document doesn't exist.
     */
    static void checkBrokenDocument(String docName, Collection problems, IConfigurationElement victim, String victimDescr, IDomainVersion domainVersion) {
        // Adds at most one problem, filed against victim with victimDescr and a missing element
        // typed as a document template definition.
        if (domainVersion.getDocumentTemplate(docName) == null) {
            problems.add(new IntegrityProblem(victim, victimDescr,
                                                      new IntegrityProblem
                                                              .MissingElement(docName, IDocTemplateDefinition.class, null, null)));
        }
    }

    /**
     * Checks whether the template is in the domain version.
     * @param templateOwner entity name (entity template), document name (startup template or document template)
     */
    static void checkBrokenTemplateReference(String templateName, String templateOwner, IConfigurationElement victim, Collection problems, IDomainVersion domainVersion) {
        // The template is looked up by its name within templateOwner. If it is not found, one
        // missing-element problem is added, described by the victim's quoted name.
        DataPresentationTemplate template = (new DomainVersionHelper(domainVersion)).findPresentationTemplate(templateName, templateOwner);
        if (template == null) {
            problems.add(new IntegrityProblem(victim, Utils.addApostrophe(victim.getName(), false, false),
                                                      new IntegrityProblem
                                                              .MissingElement(templateName, DataPresentationTemplate.class, null, null)));
        }
    }

    /**
     * Checks whether processes mentioned in 'refreshProcs' exist in 'domainVersion'.
     * If some NOT found, adds a new IntegrityProblem for it to the 'problems'.
     */
    static void checkRefreshProcesses(String refreshProcs, Collection problems, IConfigurationElement victim, IDomainVersion domainVersion) {
        // The list is split on '@' with empty tokens ignored. Each process that does not exist
        // gets its own problem, so a name listed twice is reported twice.
        StringTokenizer tokenizer = new StringTokenizer(refreshProcs, "@", false);
        while (tokenizer.hasMoreTokens()) {
            String procName = tokenizer.nextToken();
            if (domainVersion.getProcessDefinition(procName) == null) {
                problems.add(new IntegrityProblem(victim,
                                                          new StringBuilder("Process '").append(procName)
                                                                  .append("' mentioned in auto-refresh processes in ")
                                                                  .append(victim.getName()).toString(), new IntegrityProblem
                                                          .MissingElement(procName, IProcessDefinition.class, null, null)));
            }
        }
    }

    /**
     * Checks whether objects whose names are mentioned in 'refreshObjs' exist in 'domainVersion'.
     * If some NOT found, adds a new IntegrityProblem for it to the 'problems'.
     */
    static void checkRefreshObjects(String refreshObjs, Collection problems, IConfigurationElement victim, IDomainVersion domainVersion) {
        // The list is split on '@' as for processes, and each name that is not an existing
        // business object gets its own problem.
        StringTokenizer tokenizer = new StringTokenizer(refreshObjs, "@", false);
        while (tokenizer.hasMoreTokens()) {
            String objName = tokenizer.nextToken();
            if (domainVersion.getEntityDefinition(objName) == null) {
                problems.add(new IntegrityProblem(victim,
                                                          new StringBuilder("Business object '").append(objName)
                                                                  .append("' mentioned in auto-refresh objects in ")
                                                                  .append(victim.getName()).toString(), new IntegrityProblem
                                                          .MissingElement(objName, IEntityDefinition.class, null, null)));
            }
        }
    }

    /**
     * Returns a collection with RenamedElement objects for differently named elements.
     * The objects are found in the 'newElems' by searching by an id.
     * 'oldParent' and 'newParent' tell which elements are the parents for the elements.
     * If none renamed, returns null. Otherwise returns a collection containing RenamedElements for all renamed elements.
     */
    public static Collection getRenamedElements(Collection oldElems, Collection newElems, IConfigurationElement oldParent, IConfigurationElement newParent) {
        Vector results = new Vector();
        if (oldElems != null && newElems != null) {
            Iterator iter = oldElems.iterator();
            while (iter.hasNext()) {
                IConfigurationElement elem = (IConfigurationElement)iter.next();
                // Elements are paired across the two collections by id, not by position, so
                // reordering does not matter. Elements without id support, or without a
                // counterpart in newElems, are skipped.
                if (elem instanceof IIdSupport) {
                    IConfigurationElement correspElem = ConfigurationModelUtils.findElementById(newElems, ((IIdSupport)elem).getId());
                    // If no name change, then nothing needs to be done. Or if can't find the corresponding element.
                    if (correspElem != null && !correspElem.getName().equals(elem.getName())) {
                        // Each record carries the old and new names together with the old and new
                        // parent names, so oldParent and newParent must be non-null once any
                        // rename is found.
                        results.add(new RenamedElements.RenamedElement(elem.getName(), correspElem.getName(), oldParent.getName(), newParent.getName()));
                    }
                }
            }
        }
        // An empty result becomes null, so callers can tell "no rename" from a non-empty list
        // without a size check.
        return (results.size() > 0 ? results : null);
    }

    /**
     * Checks is some element in 'path' has been renamed and
     * updates the path according to the renaming.
     * Returns the new path, or null, if the path is not affected.
     */
    public static String checkAttributePathAfterRename(String path, RenamedElements renamedElements, boolean objectNameOnly, DomainVersionHelper dvh) {
        // With objectNameOnly, only the first segment is compared with renamed entities, groups
        // and notifications. On a match the rest of the path is kept, so "Customer.Address.City"
        // with Customer renamed to Client gives "Client.Address.City". Without a match the full
        // check below still runs.
        if (objectNameOnly) {
            String objectName = null;
            int idx = path.indexOf(".");
            if (idx == -1) {
                objectName = path;
            } else {
                objectName = path.substring(0, idx);
            }

            Vector v = new Vector(renamedElements.m_entities);
            v.addAll(renamedElements.m_groups);
            v.addAll(renamedElements.m_notifications);
            Iterator iter = v.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(objectName)) { // just return the new whole path
                    return new StringBuilder(String.valueOf(re.m_newName))
                            .append((idx == -1 ? "" : path.substring(idx)))
                            .toString();
                }
            }
        }

        // A substring test drops paths that contain no old name at all before the costlier
        // analysis. It can give false hits, such as the old name "Name" inside "FirstName", which
        // the analysis then treats as unaffected.
        Vector v = new Vector(renamedElements.m_entities); // try quick detection of modified path
        v.addAll(renamedElements.m_groups);
        v.addAll(renamedElements.m_notifications);
        v.addAll(renamedElements.m_entityAttrs);
        v.addAll(renamedElements.m_notifAttrs);
        boolean affected = false;
        Iterator iter = v.iterator();
        while (iter.hasNext()) {
            RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
            if (path.indexOf(re.m_oldName) != -1) {
                affected = true;
                break;
            }
        }

        if (!affected) {
            return null; // not affected
        }

        try {
            // analysePath with renamedElements reports through m_wasReplaced whether any segment
            // was renamed. The new path is rebuilt by joining the reference attribute names and
            // the final attribute with dots.
            DomainVersionHelper.ObjectDescription od = dvh.analysePath(path, null, renamedElements);
            if (od.m_wasReplaced) {
                StringBuffer buffer = new StringBuffer();

                int sz = od.m_refAttrNames.size();
                for (int i = 0; i < sz; i++) {
                    String name = (String)od.m_refAttrNames.get(i);
                    if (i != 0) {
                        buffer.append(".");
                    }
                    buffer.append(name);
                }

                if (od.m_attrName != null) {
                    buffer.append(".");
                    buffer.append(od.m_attrName);
                }

                return buffer.toString();
            } else {
                return null;
            }
        } catch (IntegrityException e) {
            // A path that no longer resolves is treated as unaffected here instead of being
            // reported.
            return null;
        }
    }

    /**
     * Adds the string to the set of strings to be translated. If the string contains tags,
     * then only the string arguments of the TRANSLATE functions used in the tags are added.
     *
     * @param doNotAddIfNoTranslate if true, a string that contains no tags is not added.
     */
    static void addLocaleString(String str, HashSet strings, boolean doNotAddIfNoTranslate) {
        // Null, empty and whitespace-only strings add nothing.
        if (str == null || str.trim().length() <= 0) {
            return;
        }

        // Plain << >> tags take priority, and the HTML-escaped form is looked for only when there
        // are none. A string that mixes both forms therefore yields only its plain tags.
        Vector params = Utils.extractParameters(str); // first check tags surrounded by <<...>>
        if (params.size() == 0) { // then check HTML-escaped tags
            params = Utils.extractParameters(str, "&lt;&lt;", "&gt;&gt;");
        }

        // When tags exist but none is a TRANSLATE call on a literal, nothing is added, whatever
        // doNotAddIfNoTranslate says. The flag matters only for strings without tags, which are
        // then added whole.
        if (params.size() > 0) {
            Vector toTranslate = extractStringsToTranslate(params);
            if (toTranslate.size() > 0) {
                Iterator iter = toTranslate.iterator();
                while (iter.hasNext()) {
                    String s = (String)iter.next();
                    strings.add(s);
                }
                return;
            }
        } else if (!doNotAddIfNoTranslate) {
            strings.add(str);
        }
    }

    /**
     * Checks the tag statements, and extracts those strings which are specified in
     * TRANSLATE functions, and returns them as a collection. Catches exceptions during
     * translate function extraction.
     * <br>NOTE: it is checked only whether the argument is
     * of form TRANSLATE(String); if the string contains parameter references, the translation may not be identified.
     */
    private static Vector extractStringsToTranslate(Vector tagExpressions) {
        Vector results = new Vector();
        Iterator iter = tagExpressions.iterator();
        while (iter.hasNext()) {
            String tagString = (String)iter.next();
            try {
                // A tag contributes only when its whole expression is a TRANSLATE call with
                // exactly one string literal argument, and then the literal's value is added. A
                // TRANSLATE nested inside a larger expression is not found, and parse errors just
                // skip the tag.
                ASTTagStatement stmt = RuleUtils.getTagStatement(tagString);
                if (stmt != null) {
                    IArithmeticNode arNode = stmt.getArithmeticNode();
                    if (arNode instanceof ASTSystemFunction) {
                        ASTSystemFunction asf = (ASTSystemFunction)arNode;
                        if (asf.getFunctionName().equals("TRANSLATE")) {
                            // Extract the string argument -- the only argument
                            Collection children = asf.getChildArithmeticNodes();
                            if (children != null && children.size() == 1) {
                                IArithmeticNode child = (IArithmeticNode)children.iterator().next();
                                if (child instanceof ASTLiteral) {
                                    ASTLiteral lit = (ASTLiteral)child;
                                    if (lit.isStringLiteral()) {
                                        results.add(lit.getValue());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return results;
    }

    static void addToolbarLocaleStrings(Collection items, HashSet strings) {
        // Only TEXT toolbar items contribute, through their HTML. That HTML may contain tags,
        // which addLocaleString handles.
        if (items != null) {
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                PanelToolbar.ToolbarItem item = (PanelToolbar.ToolbarItem)iter.next();
                if (item.m_itemType == PanelToolbar.ToolbarItem.TEXT) {
                    addLocaleString(item.m_html, strings, false);
                }
            }
        }
    }

    static void addOperationsLocaleStrings(Collection opers, HashSet strings) {
        // Both the description and the name of each operation are collected. Either one can be
        // null and is then skipped by addLocaleString.
        if (opers != null) {
            Iterator iter = opers.iterator();
            while (iter.hasNext()) {
                PanelOperation oper = (PanelOperation)iter.next();
                addLocaleString(oper.getDescription(), strings, false);
                addLocaleString(oper.getName(), strings, false);
            }
        }
    }

    static void addLocaleStringsFromToolbars(Vector toolbars, HashSet strings) {
        // Each toolbar's items go through addToolbarLocaleStrings. A null toolbar list adds
        // nothing.
        if (toolbars != null) {
            Iterator iter = toolbars.iterator();
            while (iter.hasNext()) {
                PanelToolbar tb = (PanelToolbar)iter.next();
                addToolbarLocaleStrings(tb.getToolbarItems(), strings);
            }
        }
    }

    static void addLocaleStrings(Tour tour, HashSet strings) {
        // The tour title and the description of each tour element are collected. The tour itself
        // must not be null.
        addLocaleString(tour.getTitle(), strings, false);
        Vector sections = tour.getElements();
        if (sections != null) {
            Iterator iter = sections.iterator();
            while (iter.hasNext()) {
                Tour.TourElement te = (Tour.TourElement)iter.next();
                addLocaleString(te.getDescription(), strings, false);
            }
        }
    }

    static void addLocaleStrings(PanelHeader header, HashSet strings) {
        // A null header adds nothing, and otherwise only its caption is collected.
        if (header != null) {
            addLocaleString(header.getCaption(), strings, false);
        }
    }

    public static void checkLoginInfoIntegrity(LoginInfo loginInfo, IDomainVersion domainVersion, Collection problems) {
        Vector ldapObjs = loginInfo.getLDAPCorrespondence();
        if (ldapObjs != null) {
            Iterator iter = ldapObjs.iterator();
            while (iter.hasNext()) {
                LoginInfo.LDAPCorrespondenceInfo lci = (LoginInfo.LDAPCorrespondenceInfo)iter.next();
                // An LDAP mapping with any of its four names unset yields one generic problem and
                // no further checks for that entry.
                if (lci.m_foreignObjName == null || lci.m_foreignLoginAttrName == null
                        || lci.m_systemUserObjName == null || lci.m_refToForeignAttrName == null) {
                    problems.add(new IntegrityProblem(null, null,
                                                              "Invalid login information"));
                    continue;
                }
                // check foreign object
                IEntityDefinition fdef = null;
                // The foreign side may be a group. It is then resolved to an entity name through
                // DomainVersionHelper.getEntityName, and a group that yields no entity is reported
                // as missing.
                EntityGroup group = domainVersion.getEntityGroup(lci.m_foreignObjName);
                if (group != null) {
                    String entityName = (new DomainVersionHelper(domainVersion)).getEntityName(lci.m_foreignObjName);
                    if (entityName != null) {
                        fdef = domainVersion.getEntityDefinition(entityName);
                    }
                } else {
                    fdef = domainVersion.getEntityDefinition(lci.m_foreignObjName);
                }
                if (fdef == null) {
                    problems.add(new IntegrityProblem(null,
                                                              new StringBuilder("Business object or group ")
                                                                      .append(lci.m_foreignObjName)
                                                                      .append(" defined in the login properties of the business space version")
                                                                      .toString(),
                                                              new IntegrityProblem
                                                                      .MissingElement(lci.m_foreignObjName,
                                                                                          IEntityDefinition.class, null,
                                                                                          null)));
                } else {
                    // Check if login attribute is available in the foreign object
                    if (ConfigurationModelUtils.findElementByName(fdef.getAttributes(), lci.m_foreignLoginAttrName) == null) {
                        problems.add(new IntegrityProblem(fdef,
                                                                  new StringBuilder("Attribute ")
                                                                          .append(lci.m_foreignLoginAttrName)
                                                                          .append(" defined in the login properties of the business space version")
                                                                          .toString(),
                                                                  new IntegrityProblem
                                                                          .MissingElement(lci.m_foreignLoginAttrName,
                                                                                              EntityAttribute.class, null,
                                                                                              null)));
                    }
                }

                // check user object exists
                IEntityDefinition udef = domainVersion.getEntityDefinition(lci.m_systemUserObjName);
                // A missing user object stops the checks for this entry, because the reference
                // attribute and the group membership are both checked on it.
                if (udef == null) {
                    problems.add(new IntegrityProblem(null,
                                                              new StringBuilder("Business object ")
                                                                      .append(lci.m_systemUserObjName)
                                                                      .append(" defined in the login properties of the business space version")
                                                                      .toString(),
                                                              new IntegrityProblem
                                                                      .MissingElement(lci.m_systemUserObjName,
                                                                                          IEntityDefinition.class, null,
                                                                                          null)));
                    continue;
                }

                // check the foreign attr refers from the user obj to the foreign obj
                EntityAttribute refAttr = (EntityAttribute)ConfigurationModelUtils
                        .findElementByName(udef.getAttributes(), lci.m_refToForeignAttrName);
                if (refAttr == null) {
                    problems.add(new IntegrityProblem(udef,
                                                              new StringBuilder("Attribute ")
                                                                      .append(lci.m_refToForeignAttrName)
                                                                      .append(" defined in the login properties of the business space version")
                                                                      .toString(),
                                                              new IntegrityProblem
                                                                      .MissingElement(lci.m_refToForeignAttrName,
                                                                                          EntityAttribute.class, null,
                                                                                          null)));

                } else {
                    String referredName = refAttr.getReferredName();
                    // The reference attribute must refer to exactly the configured foreign name,
                    // group or entity, compared as strings. A null referred name also fails.
                    if (referredName == null || !referredName.equals(lci.m_foreignObjName)) {
                        problems.add(new IntegrityProblem(udef, null,
                                                                  new StringBuilder("Attribute ")
                                                                          .append(lci.m_refToForeignAttrName)
                                                                          .append(" defined in the login properties of the business space version refers to the wrong object")
                                                                          .toString()));
                    }
                }

                // check systemUserObjName is a member of the SystemUser group
                group = domainVersion.getEntityGroup("SystemUser");
                // Membership in the SystemUser group is checked only when that group exists. The
                // group variable from the foreign lookup is reused for it.
                if (group != null) {
                    if (!group.hasMember(lci.m_systemUserObjName)) {
                        problems.add(new IntegrityProblem(udef, null,
                                                                  new StringBuilder("Business object ")
                                                                          .append(lci.m_systemUserObjName)
                                                                          .append(" must be a member of the SystemUser group")
                                                                          .toString()));
                    }
                }
            }
        }

        // The three OAuth providers are checked the same way, and each one's messages are labelled
        // with its provider name.
        LoginInfo.OAuthLoginOptions fbOptions = loginInfo.getFacebookOptions();
        if (fbOptions != null) {
            checkOauthLoginOptionsIntegrity(fbOptions, "Facebook", domainVersion, problems);
        }

        LoginInfo.OAuthLoginOptions gOptions = loginInfo.getGoogleOptions();
        if (gOptions != null) {
            checkOauthLoginOptionsIntegrity(gOptions, "Google", domainVersion, problems);
        }

        LoginInfo.OAuthLoginOptions twOptions = loginInfo.getTwitterOptions();
        if (twOptions != null) {
            checkOauthLoginOptionsIntegrity(twOptions, "Twitter", domainVersion, problems);
        }
    }

    /**
     * Only options with a user object are checked: the object must exist, and each mapping's user
     * attribute must be one of its attributes. Mappings without a user attribute are skipped.
     */
    private static void checkOauthLoginOptionsIntegrity(LoginInfo.OAuthLoginOptions options, String type, IDomainVersion domainVersion, Collection problems) {
        if (options.m_userObj != null) {
            IEntityDefinition def = domainVersion.getEntityDefinition(options.m_userObj);
            if (def == null) {
                problems.add(new IntegrityProblem(null,
                                                  new StringBuilder("Business object ")
                                                          .append(options.m_userObj).append(" defined in the ").append(type)
                                                          .append(" login properties of the business space version")
                                                          .toString(),
                                                  new IntegrityProblem
                                                          .MissingElement(options.m_userObj, IEntityDefinition.class, null,
                                                                          null)));
            } else if (options.m_mapping != null) {
                // check attributes
                Collection attrs = def.getAttributes();
                Iterator iter = options.m_mapping.iterator();
                while (iter.hasNext()) {
                    LoginInfo.OAuthMapping m = (LoginInfo.OAuthMapping)iter.next();
                    if (m.m_userAttr != null) {
                        if (ConfigurationModelUtils.findElementByName(attrs, m.m_userAttr) == null) {
                            problems.add(new IntegrityProblem(null,
                                                              new StringBuilder("Attribute ")
                                                                      .append(m.m_userAttr).append(" defined for business object ")
                                                                      .append(options.m_userObj).append(" and used in the ")
                                                                      .append(type).append(" login properties of the business space version")
                                                                      .toString(),
                                                              new IntegrityProblem
                                                                      .MissingElement(m.m_userAttr, EntityAttribute.class,
                                                                                      null, null)));
                        }
                    }
                }
            }
        }

    }

    /**
     * The app id and the app secret are named attributes of the SystemSettings object, and each
     * one that is set must exist there. Nothing is checked when neither is set.
     */
    public static void checkOAuthOptionsIntegrity(OAuthOptions options, String type, IDomainVersion domainVersion, Collection problems) {
        String appIdAttr = options.getAppIDAttribute();
        String appSecretAttr = options.getAppSecretAttribute();
        if (appIdAttr != null || appSecretAttr != null) {
            IEntityDefinition ss = domainVersion.getEntityDefinition("SystemSettings");
            Collection attrs = ss.getAttributes();
            if (appIdAttr != null) {
                if (ConfigurationModelUtils.findElementByName(attrs, appIdAttr) == null) {
                    problems.add(new IntegrityProblem(null,
                                                      new StringBuilder("Attribute ")
                                                              .append(appIdAttr).append(" defined for business object ")
                                                              .append("SystemSettings").append(" and used in the ")
                                                              .append(type).append(" login properties of the business space version")
                                                              .toString(),
                                                      new IntegrityProblem
                                                              .MissingElement(appIdAttr, EntityAttribute.class, null, null)));
                }
            }
            if (appSecretAttr != null) {
                if (ConfigurationModelUtils.findElementByName(attrs, appSecretAttr) == null) {
                    problems.add(new IntegrityProblem(null,
                                                      new StringBuilder("Attribute ")
                                                              .append(appSecretAttr).append(" defined for business object ")
                                                              .append("SystemSettings").append(" and used in the ")
                                                              .append(type).append(" login properties of the business space version")
                                                              .toString(),
                                                      new IntegrityProblem
                                                              .MissingElement(appSecretAttr, EntityAttribute.class, null,
                                                                              null)));
                }
            }
        }
    }

    /**
     * Returns null if nothing has changed.
     */
    public static LoginInfo checkLoginInfoAfterRename(LoginInfo loginInfo, RenamedElements renamedElements, IDomainVersion domainVersion) {
        // The work is done on a deep copy from the start. LDAP entries are replaced in the copy's
        // list, and the copy is returned only if something changed.
        LoginInfo newInfo = loginInfo.deepCopy();
        boolean changed = false;
        Vector ldapObjs = newInfo.getLDAPCorrespondence();
        if (ldapObjs != null) {
            for (int i = 0; i < ldapObjs.size(); i ++) {
                LoginInfo.LDAPCorrespondenceInfo lci = (LoginInfo.LDAPCorrespondenceInfo)ldapObjs.get(i);
                LoginInfo.LDAPCorrespondenceInfo newLci = null;

                // Entity renames can change both the foreign and the user object names, while
                // group renames below change only the foreign name, the only side that may be a
                // group.
                Iterator iter = renamedElements.m_entities.iterator();
                while (iter.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                    if (re.m_oldName.equals(lci.m_foreignObjName)) {
                        if (newLci == null) {
                            newLci = lci.deepCopy();
                        }
                        newLci.m_foreignObjName = re.m_newName;
                    }
                    if (re.m_oldName.equals(lci.m_systemUserObjName)) {
                        if (newLci == null) {
                            newLci = lci.deepCopy();
                        }
                        newLci.m_systemUserObjName = re.m_newName;
                    }
                }
                Iterator iter1 = renamedElements.m_groups.iterator();
                while (iter1.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter1.next();
                    if (re.m_oldName.equals(lci.m_foreignObjName)) {
                        if (newLci == null) {
                            newLci = lci.deepCopy();
                        }
                        newLci.m_foreignObjName = re.m_newName;
                    }
                }

                // Attribute renames are matched against the entry's original object names in lci
                // rather than newLci, so an attribute renamed together with its owner is still
                // found by its old parent.
                Iterator iter2 = renamedElements.m_entityAttrs.iterator();
                while (iter2.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter2.next();
                    if (re.m_oldParent != null && re.m_oldParent.equals(lci.m_foreignObjName) && re.m_oldName.equals(lci.m_foreignLoginAttrName)) {
                        if (newLci == null) {
                            newLci = lci.deepCopy();
                        }
                        newLci.m_foreignLoginAttrName = re.m_newName;
                    }
                    if (re.m_oldParent != null && re.m_oldParent.equals(lci.m_systemUserObjName) && re.m_oldName.equals(lci.m_refToForeignAttrName)) {
                        if (newLci == null) {
                            newLci = lci.deepCopy();
                        }
                        newLci.m_refToForeignAttrName = re.m_newName;
                    }
                }

                if (newLci != null) {
                    ldapObjs.set(i, newLci);
                    changed = true;
                }
            }
        }

        // The OAuth options are read from the original loginInfo and set on the copy only when
        // their helper returns a new object.
        LoginInfo.OAuthLoginOptions fbOptions = loginInfo.getFacebookOptions();
        if (fbOptions != null) {
            LoginInfo.OAuthLoginOptions newOptions = checkOAuthLoginOptionsAfterRename(fbOptions, renamedElements);
            if (newOptions != null) {
                newInfo.setFacebookOptions(newOptions);
                changed = true;
            }
        }

        LoginInfo.OAuthLoginOptions gOptions = loginInfo.getGoogleOptions();
        if (gOptions != null) {
            LoginInfo.OAuthLoginOptions newOptions = checkOAuthLoginOptionsAfterRename(gOptions, renamedElements);
            if (newOptions != null) {
                newInfo.setGoogleOptions(newOptions);
                changed = true;
            }
        }

        LoginInfo.OAuthLoginOptions twOptions = loginInfo.getTwitterOptions();
        if (twOptions != null) {
            LoginInfo.OAuthLoginOptions newOptions = checkOAuthLoginOptionsAfterRename(twOptions, renamedElements);
            if (newOptions != null) {
                newInfo.setTwitterOptions(newOptions);
                changed = true;
            }
        }

        return (changed ? newInfo : null);
    }

    private static LoginInfo.OAuthLoginOptions checkOAuthLoginOptionsAfterRename(LoginInfo.OAuthLoginOptions options, RenamedElements renamedElements) {
        LoginInfo.OAuthLoginOptions newOptions = null;

        // Returns null when neither the user object nor any mapped user attribute was renamed. The
        // first change deep-copies options.
        Iterator iter = renamedElements.m_entities.iterator();
        while (iter.hasNext()) {
            RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
            if (re.m_oldName.equals(options.m_userObj)) {
                if (newOptions == null) {
                    newOptions = options.deepCopy();
                }
                newOptions.m_userObj = re.m_newName;
            }
        }

        // Attribute renames are matched against the old user object name in options, so they still
        // apply when the object itself was renamed above.
        Iterator iter1 = renamedElements.m_entityAttrs.iterator();
        while (iter1.hasNext()) {
            RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter1.next();
            if (re.m_oldParent != null && re.m_oldParent.equals(options.m_userObj) && options.hasUserAttribute(re.m_oldName)) {
                if (newOptions == null) {
                    newOptions = options.deepCopy();
                }
                newOptions.changeUserAttribute(re.m_oldName, re.m_newName);
            }
        }

        return newOptions;
    }

    /**
     * Lets rule-parser nodes rename attribute paths through checkAttributePathAfterRename. It
     * bundles a DomainVersionHelper, the old template owner (null outside template rewrites) and
     * the objectNameOnly flag, all fixed at construction.
     */
    public static class NodeChangeHelper implements INodeChangeHelper {
        private DomainVersionHelper m_dvh;
        private String m_oldTemplateOwner;
        private boolean m_objectNameOnly; // true if only the object name at the start of a path is checked first

        /**
         * A new DomainVersionHelper is made for each helper, so a helper stays tied to the domain
         * version it was built with.
         */
        public NodeChangeHelper(IDomainVersion domainVersion, String oldTemplateOwner, boolean objectNameOnly) {
            m_dvh = new DomainVersionHelper(domainVersion);
            m_oldTemplateOwner = oldTemplateOwner;
            m_objectNameOnly = objectNameOnly;
        }

        @Override
        public String checkAttributePath(String path, RenamedElements renamedElements) {
            // Delegates with the stored flag and helper, so every call on one instance uses the
            // same domain version and the same mode.
            return ModelControllerUtils.checkAttributePathAfterRename(path, renamedElements, m_objectNameOnly, m_dvh);
        }

        @Override
        public String getOldTemplateOwner() {
            return m_oldTemplateOwner;
        }

        @Override
        public IDomainVersion getDomainVersion() {
            // The domain version is read back through the DomainVersionHelper instead of being
            // stored separately.
            return m_dvh.getDomainVersion();
        }
    }
}

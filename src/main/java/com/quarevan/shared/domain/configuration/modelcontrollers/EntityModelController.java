/*
 * Keeps the configuration model consistent when a business-object definition, or one of its
 * attributes, services, forms or form sections, is saved, deleted, copied, pasted, checked or
 * affected by renames elsewhere. initialise records which sub-element was targeted and binds the
 * base controller to the enclosing entity, and the public operations branch on those four fields.
 * saveChanges stores the entity, rewrites its after-modified and before-deleted rule collections,
 * and mirrors reference attributes into referred entities through ChangedEntity records built by
 * the reference helpers. elementsRenamed and its helpers work copy-on-write: the old entity is
 * deep-copied only at the first needed change, and that copy is threaded through every helper.
 * checkIntegrity gathers IntegrityProblem entries, while the locale and image collectors walk
 * attributes, forms, sections and layout cells, temporarily swapping in per-cell presentations.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.ChannelTypeInfo;
import com.quarevan.shared.data.ChartData;
import com.quarevan.shared.data.CommonConstants;
import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.data.RESTServiceDescription;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ClipboardObject;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.ChannelInfo;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.EntityServiceDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.FormSectionLayout;
import com.quarevan.shared.domain.configuration.elements.GoogleMapProps;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IEntityServiceDefinition;
import com.quarevan.shared.domain.configuration.elements.INotificationDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.domain.configuration.elements.attrpres.AutoIncrementedInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.DatePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DynamicChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ListFormInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.NumberPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PicturePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PresentationRule;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.StaticChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.persistence.ForeignKey;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.ExtendedRules;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.misc.RuleKeyPair;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class provides high level functionality for managing entities. It also handles
 * entity attributes, services, forms and form sections.
 */
public class EntityModelController extends AbstractModelController implements IElementModelController {
    /**
     * The sub-element the controller was opened on. initialise sets at most one of these four per
     * call. When all are null, the operations below act on the whole entity held in m_element.
     * Most public methods test these fields first and either return early or work on the selected
     * sub-element only.
     */
    private EntityAttribute m_attribute;
    private IEntityServiceDefinition m_service;
    private EntityForm m_form;
    private EntityFormSection m_formSection;

    /**
     * An attribute, service, form or form section is remembered in its field. It is then replaced
     * by its enclosing IEntityDefinition before the base class is initialised, so m_element names
     * the owning entity found by getParentByClass. Fields set by an earlier call are not cleared
     * here.
     */
    @Override
    public void initialise(IConfigurationElement element, IModelChangeEngine modelEngine) {
        if (element instanceof EntityAttribute) {
            m_attribute = (EntityAttribute) element;
            element = ConfigurationModelUtils.getParentByClass(element, IEntityDefinition.class);
        } else if (element instanceof IEntityServiceDefinition) {
            m_service = (IEntityServiceDefinition) element;
            element = ConfigurationModelUtils.getParentByClass(element, IEntityDefinition.class);
        } else if (element instanceof EntityForm) {
            m_form = (EntityForm) element;
            element = ConfigurationModelUtils.getParentByClass(element, IEntityDefinition.class);
        } else if (element instanceof EntityFormSection) {
            m_formSection = (EntityFormSection) element;
            element = ConfigurationModelUtils.getParentByClass(element, IEntityDefinition.class);
        }
        super.initialise(element, modelEngine);
    }

    /**
     * Reads additionalData by position: [0] a collection of RuleKeyPair attribute rules; [1] a
     * Boolean or Hashtable consulted for the array flag of created mirror attributes; [2] a Vector
     * of PropertyEditorData for other entities being edited; [3] and [5] ExtendedRules for update
     * and delete rules; [4] propagated rules. A null newElement with a non-null oldElement is
     * treated as a deletion. Returns the element produced by addOrReplaceElement, or null after a
     * deletion.
     */
    @Override
    public IConfigurationElement saveChanges(IConfigurationElement oldElement, IConfigurationElement newElement,
                        Object[] additionalData, RenamedElements renamedElements, IDomainVersion domainVersion)
                        throws Exception {
        IEntityDefinition def = (IEntityDefinition) newElement;
        // On the deletion path, m_element is pointed at the old entity and deleted with
        // canDeleteProtected set. A protection level alone therefore does not block it here,
        // unlike deleteFromModel.
        if (def == null && oldElement != null) {
            // deleted
            m_element = oldElement;
            doDeleteFromModel(true);
            return null;
        }
        // Related entities are worked out before the entity is stored, because
        // checkChangedReferences and deleteMatchingAttribute edit newElement itself: they redirect
        // self-references, change matching attribute sets and remove mirror attributes. Run later,
        // those edits would not be part of what addOrReplaceElement receives.
        Collection relatedChanges = null;
        if (additionalData != null) {
            relatedChanges = getChangesToRelatedEntities(oldElement, newElement, additionalData, domainVersion);
        }
        // The stored element replaces newElement from here on, so the rule keys below use its
        // name. The local def still refers to the argument passed in.
        newElement = addOrReplaceElement("Entities", oldElement, newElement, renamedElements, domainVersion,
                        m_modelEngine);
        // Without additionalData only the entity itself is written. No rules, related entities,
        // images or rename records are handled.
        if (additionalData == null) {
            return newElement;
        }
        // Rule rewriting is triggered by additionalData[0] being present, even when it is an empty
        // collection.
        if (additionalData[0] != null) {
            RuleCollection newUpdateRules = getNewRules(oldElement, additionalData, false, domainVersion);
            RuleCollection newDeleteRules = getNewRules(oldElement, additionalData, true, domainVersion);
            // Attribute rules from the RuleKeyPair entries go into the update set only. If no
            // update rules existed, a new collection is created for them.
            newUpdateRules = addAttributeRules(newUpdateRules, (Collection) additionalData[0]);
            // The collections under the old name are cleared before the new ones are stored. After
            // a rename from, say, Order to Invoice, no rules stay keyed to Order. For an unchanged
            // name, the old contents are replaced rather than merged with the new.
            if (oldElement != null) {
                String oldName = oldElement.getName();
                BusinessRuleKey updateKey = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, oldName);
                if (domainVersion.getRuleCollection(updateKey) != null) {
                    m_modelEngine.clearRules(updateKey, domainVersion);
                }
                BusinessRuleKey deleteKey = new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, oldName);
                if (domainVersion.getRuleCollection(deleteKey) != null) {
                    m_modelEngine.clearRules(deleteKey, domainVersion);
                }
            }
            // An empty or null set leaves the key cleared rather than storing an empty collection.
            if (newUpdateRules != null && newUpdateRules.size() > 0) {
                m_modelEngine.setRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED,
                                                    newElement.getName()), newUpdateRules, domainVersion);
            }
            if (newDeleteRules != null && newDeleteRules.size() > 0) {
                m_modelEngine.setRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED,
                                                    newElement.getName()), newDeleteRules, domainVersion);
            }
            // handle propagated rules, if any
            if (additionalData.length > 4) {
                // The propagated collection at index 4 is read only when the array has more than
                // four entries. RuleCollectionModelController.handlePropagated applies it within
                // this domain version.
                RuleCollectionModelController.handlePropagated((Collection) additionalData[4], m_modelEngine,
                                                domainVersion);
            }
        }
        // handle updated entities if any
        if (relatedChanges != null) {
            // Each ChangedEntity gathers the edits to one other entity that were made while
            // mirroring references.
            Iterator iter = relatedChanges.iterator();
            while (iter.hasNext()) {
                ChangedEntity change = (ChangedEntity) iter.next();
                // Only entities deep-copied by getEntityToChange are written back here. Entities
                // taken from the editor's own list in additionalData[2] have m_shouldReplace false
                // and are not stored by this loop.
                if (change.m_shouldReplace) {
                    addOrReplaceElement("Entities", change.m_oldEntity, change.m_newEntity, 
                        			 null, domainVersion, m_modelEngine);
                }
                // Rule edits target the after-modified collection keyed by the related entity's
                // new name.
                BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, 
                        change.m_newEntity.getName());
                // For each related entity, deletions run before additions.
                if (change.m_rulesToDelete.size() > 0) {
                    Iterator rIter = change.m_rulesToDelete.iterator();
                    while (rIter.hasNext()) {
                        Rule rule = (Rule) rIter.next();
                        m_modelEngine.removeBusinessRule(rule, brk, domainVersion);
                    }
                }
                if (change.m_rulesToAdd.size() > 0) {
                    Iterator rIter = change.m_rulesToAdd.iterator();
                    while (rIter.hasNext()) {
                        Rule rule = (Rule) rIter.next();
                        m_modelEngine.addBusinessRule(rule, brk, domainVersion);
                    }
                }
            }
        }
        // Image names referenced by the entity's forms and attributes are gathered from def, the
        // entity as passed in, and handed to updateImages.
        addImages(def, domainVersion);
        // When an existing entity was edited, the attributes, forms and presentations whose names
        // changed are appended to renamedElements, which elementsRenamed takes as input.
        if (oldElement != null) {
            IEntityDefinition oldEntity = (IEntityDefinition) oldElement;
            Collection renamedAttrs = ModelControllerUtils.getRenamedElements(oldEntity.getAttributes(), 
            			def.getAttributes(), oldElement, newElement);
            if (renamedAttrs != null) {
                renamedElements.m_entityAttrs.addAll(renamedAttrs);
                // Foreign keys are read from the old persistence info. When any of them refers to
                // a renamed attribute, the rewritten vector from checkForeignKeysAfterRename is
                // stored in the new definition's persistence info.
                PersistenceInfo pInfo = oldEntity.getPersistenceInfo();
                if (pInfo != null && pInfo.m_foreignInfo != null && pInfo.m_foreignInfo.m_foreignKeys != null) {
                    Vector newForeignKeys = checkForeignKeysAfterRename(pInfo.m_foreignInfo.m_foreignKeys, renamedAttrs);
                    if (newForeignKeys != null) {
                        pInfo = def.getPersistenceInfo();
                        pInfo.m_foreignInfo.m_foreignKeys = newForeignKeys;
                    }
                }
            }
            Collection renamedForms = ModelControllerUtils.getRenamedElements(oldEntity.getForms(), 
						        	 def.getForms(), oldElement, newElement);
            if (renamedForms != null)
                renamedElements.m_entityForms.addAll(renamedForms);
            Collection renamedPres = ModelControllerUtils.getRenamedElements(oldEntity.getPresentations(), 
			        		   def.getPresentations(), oldElement, newElement);
            if (renamedPres != null)
                renamedElements.m_entityPresentations.addAll(renamedPres);
        }
        return newElement;
    }

    /**
     * Returns null when the controller was opened on a sub-element, or when nothing in the entity
     * refers to a renamed element. Each helper receives the current newEntity, deep-copies the old
     * entity only when it first needs a change, and returns the copy. All edits therefore
     * accumulate in one copy, which is returned as a ReplaceElement keyed under Entities and the
     * copy's name.
     */
    @Override
    public ReplaceElement elementsRenamed(RenamedElements renamedElements,
                        IDomainVersion domainVersion) throws Exception {
        if (m_attribute != null || m_service != null || m_form != null || m_formSection != null)
            return null;
        IEntityDefinition oldEntity = (IEntityDefinition) m_element;
        IEntityDefinition newEntity = null;
        Collection attrs = oldEntity.getAttributes();
        if (attrs != null) {
            Iterator it = attrs.iterator();
            while (it.hasNext()) {
                EntityAttribute ea = (EntityAttribute) it.next();
                // Shortcut attributes carry a path through other objects, so they are checked as a
                // path. All other attributes go through the referred-name, choices, auto-increment
                // and presentation checks.
                if (ea.getShortcutPath() != null)
                    newEntity = checkShortcutAfterRename(ea, oldEntity.getName(), renamedElements,
                                    oldEntity, newEntity, domainVersion);
                else
                    newEntity = checkAttributeAfterRename(ea, renamedElements, oldEntity, newEntity, domainVersion);
            }
        }
        Collection oldServices = oldEntity.getServiceDefinitions();
        if (oldServices != null) {
            newEntity = checkServicesAfterRename(oldServices, renamedElements, oldEntity, newEntity, domainVersion);
        }
        Collection forms = oldEntity.getForms();
        if (forms != null) {
            Iterator iter = forms.iterator();
            while (iter.hasNext()) {
                EntityForm form = (EntityForm) iter.next();
                newEntity = checkFormAfterRename(oldEntity, newEntity, form, renamedElements, domainVersion);
            }
        }
        Collection presentations = oldEntity.getPresentations();
        String oldEntityName = oldEntity.getName();
        if (presentations != null) {
            Iterator iter = presentations.iterator();
            while (iter.hasNext()) {
                DataPresentationTemplate oldTemplate = (DataPresentationTemplate) iter.next();
                // checkTemplateAfterRename returns a new template only when something changed. The
                // template of the same name in the copy is then removed and the new one appended,
                // so the changed template moves to the end of the list.
                DataPresentationTemplate newTemplate = ModelControllerUtils.checkTemplateAfterRename(oldTemplate,
                				oldEntityName, m_modelEngine, renamedElements, domainVersion);
                if (newTemplate != null) {
                    if (newEntity == null)
                        newEntity = (IEntityDefinition) oldEntity.deepCopy();
                    Vector newPresentations = new Vector(newEntity.getPresentations());
                    newPresentations.remove(ConfigurationModelUtils.findElementByName(newPresentations, 
                    			oldTemplate.getName()));
                    newPresentations.add(newTemplate);
                    newEntity.setPresentations(newPresentations, oldEntity);;
                }
            }
        }
        // The key is built from the copy's name under Entities.
        if (newEntity != null) {
            ElementKey modelKey = ConfigurationModelUtils.constructModelKey("Entities", 
                                newEntity.getName(), domainVersion);
            return new ReplaceElement(oldEntity, newEntity, modelKey);
        }
        return null;
    }

    /**
     * Public deletion refuses protected entities. saveChanges uses canDeleteProtected true when it
     * receives a null newElement.
     */
    @Override
    public void deleteFromModel() throws Exception {
        doDeleteFromModel(false);
    }
    /**
     * Deletes whichever element initialise selected. canDeleteProtected only matters for whole
     * entities: a protected entity without a service key is refused unless the flag is set.
     */
    private void doDeleteFromModel(boolean canDeleteProtected) throws Exception {
        String entityName = m_element.getName();
        // The check uses the owning entity's name, so the attributes, services, forms and sections
        // of RegularUser cannot be deleted through this controller either.
        if (entityName.equals("RegularUser"))
            throw new Exception("Business object RegularUser is used by the system and cannot be deleted");
        IDomainVersion domainVersion = ConfigurationModelUtils.getDomainVersion(m_element);
        if (m_attribute != null) {
            // deleting an attribute -> delete its rules, while the attribute is still there to
            // recognise them by
            String attrPath = entityName + "." + m_attribute.getName();
            // The attribute path, for example Order.total, selects which rules in the
            // after-modified collection belong to this attribute.
            ModelControllerUtils.deleteAttributeRules(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED,
                    entityName), attrPath, domainVersion, m_modelEngine);
            m_modelEngine.removeElement(m_attribute);
        } else if (m_service != null) {
            // deleting a service -> delete its artefacts
            m_modelEngine.removeElement(m_service);
            // The artefacts are the entities named by the service, their rule collections and the
            // service's reply notification; see deleteServiceArtefacts.
            deleteServiceArtefacts(m_service, domainVersion);
        } else if (m_form != null) {
            m_modelEngine.removeElement(m_form);
        } else if (m_formSection != null) {
            m_modelEngine.removeElement(m_formSection);
        } else {
            // The entity is looked up again in its domain version. If it is no longer there,
            // nothing is deleted and no error is raised.
            IEntityDefinition def = domainVersion.getEntityDefinition(entityName);
            if (def == null)
                return;
            // A service key on the implementation lets a protected entity be deleted. The cast
            // assumes an EntityDefinitionImpl.
            if (def.getProtectionLevel() != IEntityDefinition.PROTECTION_NONE && !canDeleteProtected && 
                ((EntityDefinitionImpl)def).getServiceKey() == null)
                throw new Exception("Business object " + entityName + 
    				" is used by the system and cannot be deleted");  
            // Removal order: the entity itself, then both of its rule collections, then the
            // artefacts of each service it exposes.
            super.deleteFromModel();
            removeEntityRules(entityName, domainVersion);
            Collection services = def.getServiceDefinitions();
            if (services != null && services.size() > 0) {
                Iterator iter = services.iterator();
                while (iter.hasNext()) {
                    IEntityServiceDefinition sdef = (IEntityServiceDefinition) iter.next();
                    deleteServiceArtefacts(sdef, domainVersion);
                }
            }
        }
    }

    /**
     * Returns null for sub-element controllers and reserved names, and null rather than an empty
     * collection when nothing is found. pdt is consulted by Integer key to decide whether
     * presentations (106) and services (102) may be present at all. Channels are checked against
     * it through ChannelTypeInfo.isEnabled.
     */
    @Override
    public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci,
            IDomainVersion domainVersion) {
        if (m_attribute != null || m_service != null || m_form != null || m_formSection != null)
            return null;
        IEntityDefinition thisEntity = (IEntityDefinition) m_element;
        if (CommonConstants.isReservedObjectName(thisEntity.getName()))
            return null;
        Vector problems = new Vector();
        Collection attrs = thisEntity.getAttributes();
        if (attrs != null) {
            // Attribute problems and presentation problems are gathered only when the entity has
            // an attribute list.
            Collection refProblems = ModelControllerUtils.checkBrokenAttributes(thisEntity,
	                attrs, dbci, domainVersion);
            if (refProblems != null && refProblems.size() > 0)
                problems.addAll(refProblems);
            Collection queryProblems = checkQueriesAndPresentation(thisEntity, attrs, domainVersion);
            if (queryProblems != null && queryProblems.size() > 0)
                problems.addAll(queryProblems);
        }
        Collection serviceProblems = checkBrokenServices(thisEntity, pdt, domainVersion);
        if (serviceProblems != null && serviceProblems.size() > 0)
            problems.addAll(serviceProblems);
        checkBrokenForms(thisEntity, pdt, domainVersion, problems);
        Collection presentations = thisEntity.getPresentations();
        if (presentations != null) {
            // A missing pdt, or one without an entry under 106, yields a single problem covering
            // all presentations. Otherwise each template is checked on its own.
            if (pdt == null || pdt.get(new Integer(106)) == null) {
                problems.add(new IntegrityProblem(thisEntity, null, "Business object " + thisEntity.getName()
                				+ " contains presentations. " + "Presentations are " +
						"not supported in the current product configuration."));
            } else {
                Iterator iter = presentations.iterator();
                while (iter.hasNext()) {
                    DataPresentationTemplate template = (DataPresentationTemplate) iter.next();
                    ModelControllerUtils.checkBrokenTemplate(template, thisEntity, false, 
                				problems, domainVersion);
                }
            }
        }
        checkChannels(thisEntity, pdt, problems);
        String entityName = thisEntity.getName();
        // PersistenceUtils validates the name against the domain name and the database client. A
        // returned message becomes a problem.
        if (!CommonConstants.isReservedObjectName(entityName)) {
            String errorMsg = PersistenceUtils.validateEntityName(entityName, domainVersion.getDomainName(), dbci);
            if (errorMsg != null)
                problems.add(new IntegrityProblem(thisEntity, null, errorMsg));
        }
        PersistenceInfo pInfo = thisEntity.getPersistenceInfo();
        // When foreign persistence info names a database environment definition, that definition
        // must exist. Foreign keys are then verified by checkForeignKeys.
        if (pInfo != null && pInfo.m_foreignInfo != null && pInfo.m_foreignInfo.m_dbeDef != null) {
            if (domainVersion.getDatabaseEnvironmentDef(pInfo.m_foreignInfo.m_dbeDef) == null)
                problems.add(new IntegrityProblem(thisEntity, null, "Business object " + 
                    thisEntity.getName() + " contains database definition  " + 
                    pInfo.m_foreignInfo.m_dbeDef + " which has not been found."));
            if (pInfo.m_foreignInfo.m_foreignKeys != null)
            	checkForeignKeys(pInfo.m_foreignInfo.m_foreignKeys, thisEntity, attrs, problems, domainVersion);
        }
        return problems.size() > 0 ? problems : null;
    }

	@Override
	public ClipboardObject copyToClipboard(IResourceProvider resourceProvider) {
        if (m_attribute != null)
            return copyAttribute(m_attribute);
        if (m_service != null) {
            IConfigurationElement copy = m_service.deepCopy();
            ElementKey modelKey = ConfigurationModelUtils.getModelKey(m_service);
            return new ClipboardObject(copy, modelKey, null);
        }
        if (m_form != null) {
            IConfigurationElement copy = m_form.deepCopy();
            ElementKey modelKey = ConfigurationModelUtils.getModelKey(m_form);
            return new ClipboardObject(copy, modelKey, null);
        }
        if (m_formSection != null) {
            IConfigurationElement copy = m_formSection.deepCopy();
            ElementKey modelKey = ConfigurationModelUtils.getModelKey(m_formSection);
            return new ClipboardObject(copy, modelKey, null);
        }
        IDomainVersion domainVersion = ConfigurationModelUtils.getDomainVersion(m_element);
        if (domainVersion == null)
            return null;
        IEntityDefinition def = (IEntityDefinition) m_element;
        if (def != null && def.getProtectionLevel() != IEntityDefinition.PROTECTION_NONE)
            return null;
        ClipboardObject result = super.copyToClipboard(resourceProvider);
        // Additional objects come in pairs: a rule collection, then the BusinessRuleKey it belongs
        // under.
        Vector additional = new Vector();
        String entityName = m_element.getName();
        BusinessRuleKey uKey = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName);
        RuleCollection rc = ModelControllerUtils.copyAutoGeneratedRules(uKey, domainVersion);
        if (rc != null) {
            additional.add(rc);
            additional.add(uKey);
        }
        if (additional.size() > 0)
            result.setAdditionalObjects(additional);
        return result;
    }

    
    /**
     * Removes the after-modified and before-deleted rule collections stored for the name. Missing
     * collections are skipped.
     */
    private void removeEntityRules(String entityName, IDomainVersion domainVersion) throws Exception {
        RuleCollection rc = domainVersion.getRuleCollection(new BusinessRuleKey(
                							EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName));
        if (rc != null)
            m_modelEngine.removeElement(rc);
        rc = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, entityName));
        if (rc != null)
            m_modelEngine.removeElement(rc);
    }
    
    /**
     * Protected attributes are not copied. The additional objects start with a deep copy of the
     * owning entity, which pasteAttribute reads as the old owner. Up to two pairs of rule
     * collection and key follow, one for after-modified and one for before-deleted rules, each
     * holding only the rules that belong to this attribute's path.
     */
    private ClipboardObject copyAttribute(EntityAttribute eAttr) {
        if (eAttr.getProtectionLevel() != EntityAttribute.PROTECTION_NONE)
            return null;
        IDomainVersion domainVersion = ConfigurationModelUtils.getDomainVersion(m_element);
        if (domainVersion == null)
            return null;
        IConfigurationElement copyAttr = eAttr.deepCopy();
        ElementKey modelKey = ConfigurationModelUtils.getModelKey(eAttr);
        Vector additional = new Vector();
        additional.add(m_element.deepCopy());
        String entityName = m_element.getName();
        String attrPath = entityName + "." + eAttr.getName();
        BusinessRuleKey uKey = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName);
        RuleCollection rc = ModelControllerUtils.copyAttributeRules(uKey, attrPath, domainVersion);
        if (rc != null) {
            additional.add(rc);
            additional.add(uKey);
        }
        BusinessRuleKey dKey = new BusinessRuleKey(EventType.EVENT_BEFORE_ENTITY_DELETED, entityName);
        rc = ModelControllerUtils.copyAttributeRules(dKey, attrPath, domainVersion);
        if (rc != null) {
            additional.add(rc);
            additional.add(dKey);
        }
        return new ClipboardObject(copyAttr, modelKey, additional);
    }

    /**
     * Pastes entity.
     *
     * @param pasteVersion version that the pasted entity will belong to
     * @param cob object from clip-board
     * @param category category into which the objects should be added
     * @param modelEngine model change engine
     * @exception Exception if pasting fails
     */
    public static void pasteEntity(IDomainVersion pasteVersion, ClipboardObject cob, String category,
                IModelChangeEngine modelEngine) throws Exception {
        // The clipboard copy is copied again before pasting, so the category change and paste do
        // not act on the clipboard's own object.
        IConfigurationElement orgElem = cob.getCopy();
        IConfigurationElement copy = orgElem.deepCopy();
        if (category != null)
            copy.setCategory(category);
        ElementKey modelKey = cob.getModelKey();
        pasteElement(pasteVersion, copy, modelKey, modelEngine);
        Collection additionalObjs = cob.getAdditionalObjects();
        if (additionalObjs != null) {
            // Rules are rebound from the copied entity's name to the pasted one's. The attribute
            // name arguments are null because whole-entity rules are pasted.
            ModelControllerUtils.pasteAutoGeneratedRules(additionalObjs, orgElem.getName(), copy.getName(),
                        null, null, true, pasteVersion, modelEngine);
	    String orgDomainName = ConfigurationModelUtils.getDomainName(modelKey);
            String orgVersionStr = ConfigurationModelUtils.getVersionString(modelKey);
            if (orgDomainName != null && orgDomainName.equals(pasteVersion.getDomainName()) && orgVersionStr != null) {
                if (orgVersionStr.equals(pasteVersion.getVersionInfo().toString()))
                    return;
            }
        }
    }

    /**
     * Pastes an attribute copy into pasteEntity, under the entity's model key extended by
     * Attributes and the attribute name. Does nothing when the entity has no domain version or
     * model key, or when the clipboard does not hold an EntityAttribute. The first additional
     * object is the owner recorded by copyAttribute. Its name, with the attribute names, lets
     * pasteAutoGeneratedRules rebind the copied rules to the new owner.
     */
    public static void pasteAttribute(IEntityDefinition pasteEntity, ClipboardObject cob, 
                IModelChangeEngine modelEngine) throws Exception {
        IConfigurationElement orgElem = cob.getCopy();
        IConfigurationElement copy = orgElem.deepCopy();
	IDomainVersion pasteVersion = ConfigurationModelUtils.getDomainVersion(pasteEntity);
        if (pasteVersion == null || !(orgElem instanceof EntityAttribute))
            return;
        ElementKey modelKey = ConfigurationModelUtils.getModelKey(pasteEntity);
        if (modelKey == null)
            return;
        ElementKey attrKey = modelKey.merge(new ElementKey(new Object[]{
                            "Attributes", orgElem.getName()}));
        pasteElement(pasteVersion, copy, attrKey, modelEngine);
        Vector additionalObjs = (Vector) cob.getAdditionalObjects();
        if (additionalObjs != null) {
            IConfigurationElement oldOwner = (IConfigurationElement) additionalObjs.firstElement();
            ModelControllerUtils.pasteAutoGeneratedRules(additionalObjs, oldOwner.getName(), 
			 pasteEntity.getName(), orgElem.getName(), copy.getName(), true, pasteVersion, modelEngine);
        }
    }

    /**
     * The pasted form takes the position key EForms plus the current form count, the slot after
     * the last form. When the entity already has forms, the copy gets the first free name made by
     * appending 1, 2, ... to the original. Pasting Main next to Main and Main1 gives Main2.
     * Pasting Main next to a form named Other still gives Main1, since the unsuffixed name is
     * never tried. Without forms, the name is kept and index 0 is used.
     */
    public static void pasteForm(IEntityDefinition pasteEntity, ClipboardObject cob, IModelChangeEngine modelEngine) throws Exception {
        IConfigurationElement orgElem = cob.getCopy();
        IConfigurationElement copy = orgElem.deepCopy();
	IDomainVersion pasteVersion = ConfigurationModelUtils.getDomainVersion(pasteEntity);
        if (pasteVersion == null || !(orgElem instanceof EntityForm))
            return;
        ElementKey modelKey = ConfigurationModelUtils.getModelKey(pasteEntity);
        if (modelKey == null)
            return;
        int idx = 0;
        Collection forms = pasteEntity.getForms();
        if (forms != null) {
            idx = forms.size();
            // find a free name for the pasted form
            String oldName = orgElem.getName();
            // Up to 99999 suffixes are tried. If all are taken, the copy keeps the original name.
            for (int i = 1; i < 100000; i++) {
                String newName = oldName + i;
                if (ConfigurationModelUtils.findElementByName(forms, newName) == null) {
                    copy.setName(newName);
                    break;
                }
            }
        }
        ElementKey formKey = modelKey.merge(new ElementKey(new Object[]{
                            "EForms", new Integer(idx)}));
        pasteElement(pasteVersion, copy, formKey, modelEngine);
    }

    /**
     * Uses the same scheme as pasteForm, inside the form's section list under EFormSections. The
     * index equals the current section count, and a free suffixed name is chosen only when
     * sections exist; for example, Details becomes Details1 when Details1 is not yet used.
     */
    public static void pasteFormSection(EntityForm pasteForm, ClipboardObject cob, IModelChangeEngine modelEngine) throws Exception {
        IConfigurationElement orgElem = cob.getCopy();
        IConfigurationElement copy = orgElem.deepCopy();
	IDomainVersion pasteVersion = ConfigurationModelUtils.getDomainVersion(pasteForm);
        if (pasteVersion == null || !(orgElem instanceof EntityFormSection))
            return;
        ElementKey modelKey = ConfigurationModelUtils.getModelKey(pasteForm);
        if (modelKey == null)
            return;
        int idx = 0;
        Collection sections = pasteForm.getFormSections();
        if (sections != null) {
            idx = sections.size();
            // find a free name for the pasted section
            String oldName = orgElem.getName();
            for (int i = 1; i < 100000; i++) {
                String newName = oldName + i;
                if (ConfigurationModelUtils.findElementByName(sections, newName) == null) {
                    copy.setName(newName);
                    break;
                }
            }
        }
        ElementKey formKey = modelKey.merge(new ElementKey(new Object[]{
                            "EFormSections", new Integer(idx)}));
        pasteElement(pasteVersion, copy, formKey, modelEngine);
    }

    /**
     * Adds the entity's translatable strings to strings: attribute labels and messages, form
     * operations, toolbars, headers, section layouts and tours, and presentation template strings.
     * Does nothing for sub-element controllers. The attribute list is passed into the form walk so
     * that per-cell presentations can be applied to the right attribute.
     */
    @Override
    public void addLocaleStrings(HashSet strings) {
        if (m_attribute != null || m_service != null || m_form != null || m_formSection != null)
            return;
        IEntityDefinition thisEntity = (IEntityDefinition) m_element;
        Collection attrs = thisEntity.getAttributes();
        if (attrs != null) {
            Iterator iter = attrs.iterator();
            while (iter.hasNext()) {
                EntityAttribute ea = (EntityAttribute) iter.next();
                addLocaleStrings(ea, strings);
            }
        }
        Collection forms = thisEntity.getForms();
        if (forms != null) {
            Iterator iter = forms.iterator();
            while (iter.hasNext()) {
                EntityForm form = (EntityForm) iter.next();
                addLocaleStrings(form, attrs, strings);
            }
        }
        Collection presentations = thisEntity.getPresentations();
        if (presentations != null) {
            Iterator iter = presentations.iterator();
            while (iter.hasNext()) {
                DataPresentationTemplate template = (DataPresentationTemplate) iter.next();
                HashSet localeStrings = template.getLocaleStrings();
                if (localeStrings != null)
                    strings.addAll(localeStrings);
            }
        }
    }
    /**
     * Every attribute's presentation handler is cast to GeneralPresentationInfoHandler. Label and
     * description are passed for every attribute, and the empty text of the text, number or date
     * handler when it is set.
     */
    private void addLocaleStrings(EntityAttribute ea, HashSet strings) {
        GeneralPresentationInfoHandler gpih = (GeneralPresentationInfoHandler) ea.getPresentationHandler();
        ModelControllerUtils.addLocaleString(gpih.m_label, strings, false);
        ModelControllerUtils.addLocaleString(gpih.m_descr, strings, false);
        if (gpih instanceof TextPresentationInfoHandler) {
            TextPresentationInfoHandler tpih = (TextPresentationInfoHandler) gpih;
            if (tpih.m_emptyText != null)
                ModelControllerUtils.addLocaleString(tpih.m_emptyText, strings, false);
        } else if (gpih instanceof NumberPresentationInfoHandler) {
            NumberPresentationInfoHandler npih = (NumberPresentationInfoHandler) gpih;
            if (npih.m_emptyText != null)
                ModelControllerUtils.addLocaleString(npih.m_emptyText, strings, false);
        } else if (gpih instanceof DatePresentationInfoHandler) {
            DatePresentationInfoHandler dpih = (DatePresentationInfoHandler) gpih;
            if (dpih.m_emptyText != null)
                ModelControllerUtils.addLocaleString(dpih.m_emptyText, strings, false);
        }
        // For references the handler is cast to ReferencePresentationInfoHandler. It contributes
        // the undefined text, plus the embedded presentation's operations, toolbars, header and
        // column labels.
        if (ea.isReference()) {
            ReferencePresentationInfoHandler rih = (ReferencePresentationInfoHandler) gpih;
            ModelControllerUtils.addLocaleString(rih.m_undefinedText, strings, false);
            if (rih.m_embeddedPresentation != null) {
                ModelControllerUtils.addOperationsLocaleStrings(
                					rih.m_embeddedPresentation.getItemOperations(), strings);
                ModelControllerUtils.addOperationsLocaleStrings(
    						rih.m_embeddedPresentation.getPanelOperations(), strings);
                ModelControllerUtils.addLocaleStringsFromToolbars(
    						rih.m_embeddedPresentation.getPanelToolbars(), strings);
                ModelControllerUtils.addLocaleStrings(
    						rih.m_embeddedPresentation.getPanelHeader(), strings);
                AttributeDisplayOptions[] ado = rih.m_embeddedPresentation.getAttrsToReturn();
                if (ado != null) {
                    for (int i = 0; i < ado.length; i++) {
                        if (ado[i].m_columnLabel != null)
                            ModelControllerUtils.addLocaleString(ado[i].m_columnLabel, strings, false);
                    }
                }
            }
        }
        // A static choice is added only when extractParameters finds no parameter tags in it.
        // Choices built from parameters are left out.
        StaticChoicesInfo staticChoices = ea.getStaticChoices();
        if (staticChoices != null) {
            Iterator iter = staticChoices.m_choices.iterator();
            while (iter.hasNext()) {
                StaticChoicesInfo.AttributeChoice ac = (StaticChoicesInfo.AttributeChoice) iter.next();
                Vector tags = Utils.extractParameters(ac.m_choice);
                if (tags.size() == 0)
                    ModelControllerUtils.addLocaleString(ac.m_choice, strings, false);
            }
        }
        ModelControllerUtils.addLocaleString(ea.getRequiredErrorMsg(), strings, false);
        ModelControllerUtils.addLocaleString(ea.getInvalidFormatErrorMsg(), strings, false);
    }

    /**
     * When the form has no panel operations set, the defaults for its navigation style are used
     * instead, so the labels of default operations are collected too.
     */
    private void addLocaleStrings(EntityForm form, Collection attrs, HashSet strings) {
        Vector opers = form.getPanelOperations();
        if (opers == null) 
            opers = EntityForm.getDefaultOperations(form.getWizardStyleNavigation());
        ModelControllerUtils.addOperationsLocaleStrings(opers, strings);
        ModelControllerUtils.addLocaleStringsFromToolbars(form.getToolbars(), strings);
        ModelControllerUtils.addLocaleStrings(form.getPanelHeader(), strings);
        Collection formSections = form.getFormSections();
        if (formSections != null) {
            Iterator iter = formSections.iterator();
            while (iter.hasNext()) {
                EntityFormSection fs = (EntityFormSection) iter.next();
                addLocaleStrings(fs, attrs, strings);
            }
        }
        Tour tour = form.getTour();
        if (tour != null)
            ModelControllerUtils.addLocaleStrings(tour, strings);
    }
    /**
     * A section's strings come from its layout, if any, and from its tour.
     */
    private void addLocaleStrings(EntityFormSection efs, Collection attrs, HashSet strings) {
        FormSectionLayout fsl = efs.getLayout();
        if (fsl != null)
            addLocaleStringsFromLayout(fsl, attrs, strings);
        Tour tour = efs.getTour();
        if (tour != null)
            ModelControllerUtils.addLocaleStrings(tour, strings);
    }
    /**
     * The cells form a vector of rows, each row a vector of LayoutCell. Every cell is visited
     * after the caption.
     */
    private void addLocaleStringsFromLayout(FormSectionLayout fsl, Collection attrs, HashSet strings) {
        ModelControllerUtils.addLocaleString(fsl.getCaption(), strings, false);
        Vector cells = fsl.getCells();
        if (cells != null) {
            Iterator iter = cells.iterator();
            while (iter.hasNext()) {
                Vector row = (Vector) iter.next();
                Iterator rIter = row.iterator();
                while (rIter.hasNext()) {
                    FormSectionLayout.LayoutCell cell = (FormSectionLayout.LayoutCell) rIter.next();
                    addLocaleStrings(cell, attrs, strings);
                }
            }
        }
    }
    /**
     * A cell with attribute info contributes only the strings of its attributes and then returns.
     * HTML and separator cells contribute their keys, and other cell types contribute nothing.
     */
    private void addLocaleStrings(FormSectionLayout.LayoutCell cell, Collection attrs, HashSet strings) {
        Vector attrInfo =  cell.getAttributesInfo();
        if (attrInfo != null) {
            Iterator iter = attrInfo.iterator();
            while (iter.hasNext()) {
                FormSectionLayout.AttributeAndPresentation api = (FormSectionLayout.AttributeAndPresentation) iter.next();
                // A per-cell presentation overrides the attribute's own. It is installed on the
                // shared attribute while strings are gathered. The finally block restores the
                // previous presentation string even if collection throws, leaving the entity as it
                // was.
                if (api.m_presentation != null) {
                    EntityAttribute ea = (EntityAttribute) ConfigurationModelUtils.findElementByName
                    										(attrs, api.m_attrName);
                    if (ea != null) {
                        String oldPres = ea.getPresentationString();
                        try {
                            ea.setPresentationInfo(api.m_presentation);
                            addLocaleStrings(ea, strings);
                        } finally {
                            ea.setPresentationInfo(oldPres);
                        }
                    }
                }
            }
            return;
        }
        // An extra key of BAS_HIDE_LABEL is skipped and any other extra key is added. The HTML key
        // is passed with the flag set to true.
        if (cell.getType() == FormSectionLayout.LayoutCell.HTML_CELL) {
            String extraKey = cell.getExtraKey();
            if (extraKey != null && !extraKey.equals("BAS_HIDE_LABEL"))
                ModelControllerUtils.addLocaleString(extraKey, strings, false);
            String key = cell.getKey();
            if (key != null) {
                ModelControllerUtils.addLocaleString(key, strings, true);
            }
        } else if (cell.getType() == FormSectionLayout.LayoutCell.SEPARATOR_CELL) {
            ModelControllerUtils.addLocaleString(cell.getKey(), strings, false);
        }
    }
    
    private RuleCollection getNewRules(IConfigurationElement oldElement, Object[] additionalData, 
            boolean deleteRules, IDomainVersion domainVersion) {
        Collection rules = null;
        if (additionalData.length > 3) {
            if (!deleteRules) {
                ExtendedRules uiRules = (ExtendedRules) additionalData[3];
                if (uiRules != null)
                    rules = uiRules.m_rules;
            } else if (additionalData.length > 5) {
                ExtendedRules uiRules = (ExtendedRules) additionalData[5];
                if (uiRules != null)
                    rules = uiRules.m_rules;
            }
        }
        // The stored collection is used only for an existing entity. It also applies when editor
        // data exists but its m_rules is null.
        if (rules == null && oldElement != null) {
            BusinessRuleKey brk = new BusinessRuleKey(deleteRules ? EventType.EVENT_BEFORE_ENTITY_DELETED : EventType.EVENT_AFTER_ENTITY_MODIFIED, oldElement.getName());
            RuleCollection rc = domainVersion.getRuleCollection(brk);
            if (rc != null)
                rules = rc.getAllElements();
        }
        if (rules == null)
            return null;
        // A new collection is built, so the source collection is not modified.
        RuleCollection copyRules = new RuleCollection(false);
        Iterator iter = rules.iterator();
        while (iter.hasNext()) {
            Rule rule = (Rule) iter.next();
            if (!rule.isAutoGenerated())
                copyRules.add(rule);
        }
        return copyRules;
    }
    
    /**
     * Returns rc unchanged for null or empty pairs. Otherwise each pair's rule is added to rc
     * itself, or to a new collection when rc is null, and that collection is returned.
     */
    private RuleCollection addAttributeRules(RuleCollection rc, Collection ruleKeyPairs) {
        if (ruleKeyPairs == null || ruleKeyPairs.size() == 0)
            return rc;
        RuleCollection rulesToAddTo = rc == null ? new RuleCollection(false) : rc;
        Iterator iter = ruleKeyPairs.iterator();
        while (iter.hasNext()) {
            RuleKeyPair rkp = (RuleKeyPair) iter.next();
            rulesToAddTo.add(rkp.m_rule);
        }
        return rulesToAddTo;
    }

    /**
     * For every entity name the service uses, the entity definition and its two rule collections
     * are removed; names with no definition are skipped. The reply notification, if named and
     * found, is removed last.
     */
    private void deleteServiceArtefacts(IEntityServiceDefinition sdef, IDomainVersion domainVersion) throws Exception {
        Vector allNames = EntityServiceDefinitionImpl.getAllEntityNames(sdef);
        if (allNames != null) {
            Iterator pIter = allNames.iterator();
            while (pIter.hasNext()) {
                String entityName = (String) pIter.next();
                IEntityDefinition def = domainVersion.getEntityDefinition(entityName);
                if (def == null)
                    continue;
                m_modelEngine.removeElement(def);
                RuleCollection rc = domainVersion.getRuleCollection(new BusinessRuleKey(
                    EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName));
                if (rc != null)
                    m_modelEngine.removeElement(rc);
                rc = domainVersion.getRuleCollection(new BusinessRuleKey(
                    EventType.EVENT_BEFORE_ENTITY_DELETED, entityName));
                if (rc != null)
                    m_modelEngine.removeElement(rc);
            }
        }
        String replyName = sdef.getServiceReplyName();
        if (replyName != null) {
            INotificationDefinition ndef = domainVersion.getNotificationDefinition(replyName);
            if (ndef != null)
                m_modelEngine.removeElement(ndef);
        }
    }

    /**
     * Changes are keyed by entity name, so several mirror edits to one entity share one
     * ChangedEntity. Deleted references are checked only when an old version exists. Returns the
     * map's values, or null when no other entity changes.
     */
    private Collection getChangesToRelatedEntities(IConfigurationElement oldElement,
            IConfigurationElement newElement, Object[] additionalData, IDomainVersion domainVersion) throws Exception {
        Hashtable changedEnts = new Hashtable();
        checkChangedReferences(changedEnts, (IEntityDefinition) newElement, (IEntityDefinition) oldElement,
            additionalData, domainVersion);
        if (oldElement != null) {
            checkDeletedReferences(changedEnts, (IEntityDefinition) oldElement, (IEntityDefinition) newElement,
		additionalData, domainVersion);
        }
        return changedEnts.size() > 0 ? changedEnts.values() : null;
    }
    /**
     * Walks the new entity's reference attributes. A reference to the entity's old name is
     * redirected to its new name. When an attribute has exactly one matching attribute, that
     * mirror is created, linked back or made sibling in every referred entity. Renamed attributes
     * then have their name replaced in the mirrors' matching sets.
     */
    private void checkChangedReferences(Hashtable changedEnts,
            IEntityDefinition newElement, IEntityDefinition oldElement, Object[] additionalData,
            IDomainVersion domainVersion) throws Exception {
        Collection<EntityAttribute> attrs = newElement.getAttributes();
        if (attrs == null)
            return;
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        String newName = newElement.getName();
        String oldName = oldElement == null ? null : oldElement.getName();
        for (EntityAttribute ea : attrs) {
            if (!ea.isReference())
                continue;
            String referredName = ea.getReferredName();
            String newAttrName = ea.getName();
            // A group name yields all of its existing members. When nothing resolves, the
            // attribute is skipped entirely, including the rename handling below.
            Collection refEnts = getReferredEntities(referredName, newName, domainVersion);
            if (refEnts.size() == 0)
                continue;
            // Keeps a self-reference valid across an entity rename. With old name Order and new
            // name Invoice, an attribute referring to Order is changed to refer to Invoice.
            if (referredName.equals(oldName) && !newName.equals(oldName)) {
                ea.setReferredName(newName);
            }
            HashSet matchingAttrs = ea.getMatchingAttributes();
            if (matchingAttrs == null)
                continue;
            // ma holds only this attribute's name. It becomes the matching set of any mirror
            // created below.
            HashSet ma = new HashSet(1);
            ma.add(newAttrName);
            // Mirrors are managed only when exactly one matching attribute is named. With several,
            // only the rename handling runs.
            if (matchingAttrs.size() == 1) {
                int ourRelationship = ea.getRelationshipType();
                String matchingAttr = (String) matchingAttrs.iterator().next();
                String matchingGroup = null;
                // A matching name of the form attr#Group is split. The part before # is the mirror
                // attribute's name, and the part after it becomes the mirror's referred name in
                // place of this entity's. For lines#Docs, this attribute's set becomes {lines} and
                // a created mirror refers to Docs.
                int idx = matchingAttr.indexOf("#");
                if (idx != -1) {
                    String newMatchingAttr = matchingAttr.substring(0, idx);
                    matchingGroup = matchingAttr.substring(idx + 1);
                    ea.removeMatchingAttribute(matchingAttr);
                    ea.addMatchingAttribute(newMatchingAttr);
                    matchingAttr = newMatchingAttr;
                }
                // A created mirror gets the opposite of this attribute's isPersistable value.
                boolean persistable = !ea.isPersistable();
                Iterator eIter = refEnts.iterator();
                while (eIter.hasNext()) {
                    IEntityDefinition refEnt = (IEntityDefinition) eIter.next();
                    EntityAttribute refAttr = (EntityAttribute)
                        ConfigurationModelUtils.findElementByName(refEnt.getAttributes(), matchingAttr);
                    if (refAttr == null) {
                        // "mirror" attribute doesn't exist -> create one
                        String refEntName = refEnt.getName();
                        // A new mirror's relationship is the inverse of ours: child becomes
                        // parent, parent becomes child, and sibling stays sibling.
                        int matchingRelationship = EntityAttribute.SIBLING_RELATIONSHIP;
                        if (ourRelationship == EntityAttribute.CHILD_RELATIONSHIP)
                            matchingRelationship = EntityAttribute.PARENT_RELATIONSHIP;
                        else if (ourRelationship == EntityAttribute.PARENT_RELATIONSHIP)
                            matchingRelationship = EntityAttribute.CHILD_RELATIONSHIP;
                        // Mirrors are never created in this entity itself, under either its new or
                        // its old name. Other entities are edited through their ChangedEntity
                        // copy, and a mirror already created for that entity during this save is
                        // not created twice.
                        if (!refEntName.equals(newName) && (oldName == null || !oldName.equals(refEntName))) {
                            ChangedEntity change = getEntityToChange(changedEnts, additionalData, refEnt); 
                            if (!change.m_createdAttrs.contains(matchingAttr)) {
                                createRelatedAttribute(ea, matchingAttr, matchingGroup == null ? newName : matchingGroup, 
                                    				matchingRelationship, ma, persistable, change, additionalData);
                            }
                            // The mirror is looked up again in the copy, so that an existing or
                            // just-created mirror gets this attribute added to its matching set.
                            refAttr = (EntityAttribute) ConfigurationModelUtils.findElementByName
                                    (change.m_newEntity.getAttributes(), matchingAttr);
                            if (refAttr != null)
                                refAttr.addMatchingAttribute(newAttrName);
                        }
                    } else {
                        // An existing mirror that does not yet name this attribute is linked back.
                        // If it already does, and this side is sibling while the mirror is not,
                        // the mirror is made sibling too.
                        HashSet thatMatchingAttrs = refAttr.getMatchingAttributes();
                        if (thatMatchingAttrs == null || !thatMatchingAttrs.contains(newAttrName)) {
                            addMatchingAttribute(oldElement, newElement, refEnt, 
                                matchingAttr, newAttrName, changedEnts, additionalData, dvh);
                        } else {
                            // referred back, no need to create an attribute
                            int matchingRelationship = refAttr.getRelationshipType();
                            if (ourRelationship == EntityAttribute.SIBLING_RELATIONSHIP &&
                				matchingRelationship != EntityAttribute.SIBLING_RELATIONSHIP) {
                                changeRelationshipType(oldElement, newElement, refEnt, 
                                    matchingAttr, EntityAttribute.SIBLING_RELATIONSHIP,
                                    changedEnts, additionalData, dvh);
                            }
                        }
                    }
                }
            }
            // An INSERT update carrying a replaced element with a different name marks a rename of
            // this attribute. The mirrors' matching sets are updated from the old name to the new
            // one.
            ElementUpdateInfo info = ea.getUpdateInfo();
            if (info != null && info.getUpdateType() == ElementUpdateInfo.INSERT) {
                IConfigurationElement oldAttr = info.getReplaceElement();
                if (oldAttr == null)
                    continue;
                String oldAttrName = oldAttr.getName();
                if (newAttrName.equals(oldAttrName))
                    continue;
                // attribute renamed
                renameMatchingAttribute(oldElement, newElement, oldAttrName, newAttrName, refEnts,
                    		    matchingAttrs, changedEnts, additionalData, dvh);
            }
        }
    }

    /**
     * Creates the mirror only if the target copy lacks it, and records the name in m_createdAttrs.
     * The array flag defaults to true for every relationship except child. A sibling mirror takes
     * additionalData[1] when it is a Boolean and additionalData[0] is null. Otherwise a non-child
     * mirror takes the entry for the original attribute's name from additionalData[1] when that is
     * a Hashtable. Example: our attribute is PARENT, so the mirror is CHILD and not an array.
     */
    private void createRelatedAttribute(EntityAttribute orgRefAttr, String attrNameToCreate,
            String referredName, int relType, HashSet matchingAttrs, boolean persistable, ChangedEntity change,
            Object[] additionalData) throws Exception {
        if (ConfigurationModelUtils.findElementByName(change.m_newEntity.getAttributes(), 
            attrNameToCreate) == null) {
            // "mirror" attribute doesn't exist -> create one
            EntityAttribute newAttr = new EntityAttribute(attrNameToCreate, referredName, 
                                relType, new HashSet(matchingAttrs), false, persistable);
            boolean isArray = relType != EntityAttribute.CHILD_RELATIONSHIP;
            if (relType == EntityAttribute.SIBLING_RELATIONSHIP && additionalData != null
                    && additionalData[0] == null && additionalData.length > 1 &&
                        additionalData[1] instanceof Boolean)
                isArray = ((Boolean) additionalData[1]).booleanValue();
            else if (relType != EntityAttribute.CHILD_RELATIONSHIP && 
                additionalData[1] instanceof Hashtable) {
                Boolean ma = (Boolean) ((Hashtable) additionalData[1]).get(orgRefAttr.getName());
                if (ma != null)
                    isArray = ma.booleanValue();
            }
            newAttr.setIsArray(isArray);
            ElementKey attrKey = new ElementKey(new Object[]{"Attributes", attrNameToCreate});
            // The attribute is put into the copy under the key Attributes plus its name.
            change.m_newEntity.putElement(attrKey, newAttr, true);
            change.m_createdAttrs.add(attrNameToCreate);
        }
    }
    /**
     * Handles only reference attributes with matching attributes whose update info is DELETE with
     * no replacement element. A DELETE that names a replacement is not treated as a removal. Each
     * matching name is passed to deleteMatchingAttribute for all referred entities.
     */
    private void checkDeletedReferences(Hashtable changedEnts,
            IEntityDefinition oldElement, IEntityDefinition newElement,
            Object[] additionalData, IDomainVersion domainVersion)
            throws Exception {
        Collection attrs = oldElement.getAttributes();
        if (attrs == null)
            return;
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        String oldName = oldElement.getName();
        Iterator iter = attrs.iterator();
        while (iter.hasNext()) {
            EntityAttribute ea = (EntityAttribute) iter.next();
        	if (!ea.isReference())
                continue;
        	HashSet matchingAttrs = ea.getMatchingAttributes();
            if (matchingAttrs == null)
                continue;
            ElementUpdateInfo info = ea.getUpdateInfo();
            if (info != null && info.getUpdateType() == ElementUpdateInfo.DELETE && info.getReplaceElement() == null) {
                Collection refEnts = getReferredEntities(ea.getReferredName(), 
                			oldName, domainVersion);
                if (refEnts.size() == 0)
                    continue;
                String deletedAttrName = ea.getName();
                Iterator mIter = matchingAttrs.iterator();
                while (mIter.hasNext()) {
                    String matchingAttr = (String) mIter.next();
                    deleteMatchingAttribute(oldElement, newElement, refEnts, 
                            matchingAttr, deletedAttrName, changedEnts, additionalData, dvh);
                }
            }
        }
    }

    /**
     * Finds the mirror in the related entity's ChangedEntity copy. When the referred entity is
     * this one, under its new or old name, the mirror is looked up in the new entity itself. The
     * back link is added only when the mirror has a referred name and, for an existing entity,
     * DomainVersionHelper.areRelated accepts that name together with the old entity name. For a
     * new entity, any non-null referred name is accepted.
     */
    private void addMatchingAttribute(IEntityDefinition oldElement,
            IEntityDefinition newElement, IEntityDefinition refEnt,
            String matchingAttr, String newAttrName, Hashtable changedEnts,
            Object[] additionalData, DomainVersionHelper dvh) {
        String oldEntityName = oldElement == null ? null : oldElement.getName();
        String newEntityName = newElement.getName();
        String refEntName = refEnt.getName();
        EntityAttribute ra = null;
        if (!refEntName.equals(newEntityName) &&
            (oldEntityName == null || !refEntName.equals(oldEntityName))) {
            ChangedEntity change = getEntityToChange(changedEnts, additionalData, refEnt); 
            ra = (EntityAttribute) ConfigurationModelUtils.findElementByName
                    (change.m_newEntity.getAttributes(), matchingAttr);
        } else {
            ra = (EntityAttribute) ConfigurationModelUtils.findElementByName
                    (newElement.getAttributes(), matchingAttr);
        }
        if (ra != null) {
            // check that we are talking about the same objects
            String refName = ra.getReferredName();
            if (refName != null && (oldEntityName == null || dvh.areRelated(refName, oldEntityName)))
                ra.addMatchingAttribute(newAttrName);
        }
    }

    /**
     * For each referred entity, removes the deleted attribute's name from the mirror's matching
     * set. The mirror is located as in addMatchingAttribute, but a missing or unrelated referred
     * name skips that entity. When removal succeeds, the mirror may itself be deleted from the
     * related copy. Its after-modified attribute rules are then queued in m_rulesToDelete for
     * saveChanges.
     */
    private void deleteMatchingAttribute(IEntityDefinition oldElement,
            IEntityDefinition newElement, Collection refEnts, String matchingAttr,
            String deletedAttrName, Hashtable changedEnts, Object[] additionalData,
            DomainVersionHelper dvh) throws Exception {
        String oldEntityName = oldElement == null ? null : oldElement.getName();
        String newEntityName = newElement.getName();
        IDomainVersion domainVersion = dvh.getDomainVersion();
        Iterator eIter = refEnts.iterator();
        while (eIter.hasNext()) {
            IEntityDefinition refEnt = (IEntityDefinition) eIter.next();
            EntityAttribute refAttr = null;
            String refEntName = refEnt.getName();
            Collection changedAttrs = null;
            ChangedEntity change = null;
            if (!refEntName.equals(newEntityName) &&
                (oldEntityName == null || !refEntName.equals(oldEntityName))) {
                change = getEntityToChange(changedEnts, additionalData, refEnt);
                changedAttrs = change.m_newEntity.getAttributes(); 
                refAttr = (EntityAttribute) ConfigurationModelUtils.findElementByName
                                                    (changedAttrs, matchingAttr);
            } else {
                changedAttrs = newElement.getAttributes();
                refAttr = (EntityAttribute) ConfigurationModelUtils.findElementByName
                                                    (changedAttrs, matchingAttr);
            }
            if (refAttr == null)
                continue;
            // check that we are talking about the same objects
            String refName = refAttr.getReferredName();
            if (refName == null || !dvh.areRelated(refName, oldEntityName))
                continue;
            if (refAttr.removeMatchingAttribute(deletedAttrName)) {
                // && binds tighter than ||. The mirror is therefore kept when it is a persistable
                // sibling, when other links remain, when its entity holds at most one attribute,
                // or when it lives in this entity (change is null).
                int relType = refAttr.getRelationshipType();
                // the mirror attribute is only deleted if nothing refers to it any more
                // and there's something else left in the entity.
                if (relType == EntityAttribute.SIBLING_RELATIONSHIP && refAttr.isPersistable() || refAttr.getMatchingAttributes() != null
                        || changedAttrs.size() <= 1 || change == null)
                    continue;
                // m_deletedAttrs stops a second deletion of the same mirror from removing it again
                // or queueing its rules twice.
                if (!change.m_deletedAttrs.contains(matchingAttr)) {
                    ElementKey attrKey = new ElementKey(new Object[]{"Attributes", matchingAttr});
                    change.m_newEntity.removeElement(attrKey);
                    change.m_deletedAttrs.add(matchingAttr);
                    // also delete corresponding rules (if any)
                    String re = change.m_newEntity.getName();
                    RuleCollection rc = ModelControllerUtils.copyAttributeRules(
                                new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, re),
                                re + "." + matchingAttr, domainVersion);
                    if (rc != null)
                        change.m_rulesToDelete.addAll(rc.getAllElements());
                }
                ElementKey attrKey = new ElementKey(new Object[]{"Attributes", matchingAttr});
                newElement.removeElement(attrKey);
                String re = newElement.getName();
                BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, re);
                RuleCollection rc = ModelControllerUtils.copyAttributeRules(brk,
                                    re + "." + matchingAttr, dvh.getDomainVersion());
                if (rc != null) {
                    Iterator rIter = change.m_rulesToDelete.iterator();
                    while (rIter.hasNext()) {
                        Rule rule = (Rule) rIter.next();
                        m_modelEngine.removeBusinessRule(rule, brk, domainVersion);
                    }
                }
            }
        }
    }
    /**
     * Uses the same lookup and relatedness test as addMatchingAttribute. An accepted mirror gets
     * newRelationship.
     */
    private void changeRelationshipType(IEntityDefinition oldElement,
            		IEntityDefinition newElement, IEntityDefinition refEnt,
			String matchingAttr, int newRelationship, Hashtable changedEnts,
			Object[] additionalData, DomainVersionHelper dvh) {
        String oldEntityName = oldElement == null ? null : oldElement.getName();
        String newEntityName = newElement.getName();
        String refEntName = refEnt.getName();
        EntityAttribute ra = null;
        if (!refEntName.equals(newEntityName) &&
            (oldEntityName == null || !oldEntityName.equals(refEntName))) {
            ChangedEntity change = getEntityToChange(changedEnts, additionalData, refEnt); 
            ra = (EntityAttribute) ConfigurationModelUtils.findElementByName
                    	(change.m_newEntity.getAttributes(), matchingAttr);
        } else {
            ra = (EntityAttribute) ConfigurationModelUtils.findElementByName(newElement.getAttributes(), 
		                matchingAttr);
        }
        if (ra != null) {
            String refName = ra.getReferredName();
            if (refName != null && (oldEntityName == null || dvh.areRelated(refName, oldEntityName)))
                ra.setRelationshipType(newRelationship);
        }
    }
    /**
     * For each matching name and each referred entity, the mirror found by the usual lookup swaps
     * oldAttrName for newAttrName in its matching set. The new name is added only when the old one
     * was actually removed.
     */
    private void renameMatchingAttribute(IEntityDefinition oldElement,
		IEntityDefinition newElement, String oldAttrName, String newAttrName, Collection refEnts,
		HashSet matchingAttrs, Hashtable changedEnts, Object[] additionalData, DomainVersionHelper dvh) {
        String oldEntityName = oldElement == null ? null : oldElement.getName();
        String newEntityName = newElement.getName();
        Iterator mIter = matchingAttrs.iterator();
        while (mIter.hasNext()) {
            String matchingAttr = (String) mIter.next();
            Iterator eIter = refEnts.iterator();
            while (eIter.hasNext()) {
                IEntityDefinition refEnt = (IEntityDefinition) eIter.next();
                String refEntName = refEnt.getName();
                EntityAttribute refAttr = null; 
                if (!refEntName.equals(newEntityName) &&
                    (oldEntityName == null || !oldEntityName.equals(refEntName))) {
                    ChangedEntity change = getEntityToChange(changedEnts, additionalData, refEnt);
                    refAttr = (EntityAttribute) ConfigurationModelUtils.findElementByName
                                                        (change.m_newEntity.getAttributes(), matchingAttr);
                } else {
                    refAttr = (EntityAttribute) ConfigurationModelUtils.findElementByName
                                                        (newElement.getAttributes(), matchingAttr);
                }
                if (refAttr != null) {
                    // check that we are talking about the same objects
                    String refName = refAttr.getReferredName();
                    if (refName != null && (oldEntityName == null || dvh.areRelated(refName, oldEntityName))) {
                        if (refAttr.removeMatchingAttribute(oldAttrName))
                            refAttr.addMatchingAttribute(newAttrName);
                    }
                }
            }
        }
    }

    /**
     * Resolves a name to entities. An entity definition gives itself, an entity group gives those
     * of its members that have definitions, and anything else gives an empty vector. Never returns
     * null.
     */
    private Collection getReferredEntities(String objName, String ourEntityName, 
            		IDomainVersion domainVersion) {
        Vector results = new Vector();
        IEntityDefinition def = domainVersion.getEntityDefinition(objName);
        if (def == null) {
            EntityGroup group = domainVersion.getEntityGroup(objName);
            if (group != null) {
                Collection members = group.getMembers();
                if (members != null) {
                    Iterator iter = members.iterator();
                    while (iter.hasNext()) {
                        String member = (String) iter.next();
                        IEntityDefinition d = domainVersion.getEntityDefinition(member);
                        if (d != null)
                            results.add(d);
                    }
                }
            }
        } else {
            results.add(def);
        }
        return results;
    }

    /**
     * Returns the single ChangedEntity for the entity's name, creating it on first use. An entity
     * already being edited is used as it is, with m_shouldReplace false: it is found in
     * additionalData[2] as PropertyEditorData with an old element and an entity of that name as
     * its new element. Otherwise the stored definition is deep-copied with m_shouldReplace true,
     * so saveChanges writes it back.
     */
    private ChangedEntity getEntityToChange(Hashtable changedEnts, Object[] additionalData,
                		IEntityDefinition def) {
        String name = def.getName();
        ChangedEntity ent = (ChangedEntity) changedEnts.get(name);
        if (ent == null) {
            if (additionalData.length > 2 && additionalData[2] != null) {
                Vector changesToOtherEnts = (Vector) additionalData[2];
                Iterator iter = changesToOtherEnts.iterator();
                while (iter.hasNext()) {
                    PropertyEditorData data = (PropertyEditorData) iter.next();
                    if (data.m_oldElement != null && data.m_newElement instanceof IEntityDefinition) {
                        if (data.m_newElement.getName().equals(name)) {
                            ent = new ChangedEntity((IEntityDefinition) data.m_oldElement, 
            						(IEntityDefinition) data.m_newElement, false);
                            break;
                        }
                    }
                }
            }
            if (ent == null) {
                ent = new ChangedEntity(def, (IEntityDefinition) def.deepCopy(), true);
            }
            changedEnts.put(name, ent);
        }
        return ent;
    }

    /**
     * Collects the names into a fresh set and passes it to updateImages.
     */
    private void addImages(IEntityDefinition newEntity, IDomainVersion domainVersion)
                		throws Exception {
        HashSet imageNames = new HashSet();
        collectImages(newEntity, imageNames);
        updateImages(imageNames, domainVersion);
    }

    /**
     * Walks the forms first: panel operations, toolbars, header, section images and section
     * layouts. Then every attribute's presentation handler is walked, and each image name found is
     * added. The HashSet keeps each name only once.
     */
    static void collectImages(IEntityDefinition newEntity, HashSet imageNames) {
        Collection forms = newEntity.getForms();
        if (forms != null) {
            Iterator iter = forms.iterator();
            while (iter.hasNext()) {
                EntityForm form = (EntityForm) iter.next();
                collectImageNamesFromPanelOperations(form.getPanelOperations(),
                				imageNames);
                collectImageNamesFromPanelToolbars(form.getToolbars(), imageNames);
                collectImageNamesFromPanelHeader(form.getPanelHeader(), imageNames);
                Collection sections = form.getFormSections();
                if (sections != null) {
                    Iterator sit = sections.iterator();
                    while (sit.hasNext()) {
                        EntityFormSection section = (EntityFormSection) sit.next();
                        String sectionImage = section.getImageName();
                        if (sectionImage != null)
                            imageNames.add(sectionImage);
                        FormSectionLayout layout = section.getLayout();
                        if (layout != null)
                            collectImagesFromLayout(layout, newEntity,
		                    imageNames);
                    }
                }
            }
        }
        Collection attrs = newEntity.getAttributes();
        Iterator iter = attrs.iterator();
        while (iter.hasNext()) {
            EntityAttribute ea = (EntityAttribute) iter.next();
            GeneralPresentationInfoHandler gph = (GeneralPresentationInfoHandler) ea
                    .getPresentationHandler();
            collectImages(ea, gph, imageNames);
        }
    }
    /**
     * Only the attribute cells from getAttributeCells are visited. For each named attribute found
     * in the entity, the cell's presentation is installed temporarily so that images of that
     * cell-specific presentation are collected. The finally block restores the attribute's own
     * presentation string.
     */
    static void collectImagesFromLayout(FormSectionLayout layout,
            IEntityDefinition newEntity, HashSet imageNames) {
        Collection cells = layout.getAttributeCells();
        if (cells != null) {
            Iterator cit = cells.iterator();
            while (cit.hasNext()) {
                FormSectionLayout.LayoutCell cell = (FormSectionLayout.LayoutCell) cit.next();
                Vector attrInfo = cell.getAttributesInfo();
                if (attrInfo != null) {
                    Iterator ait = attrInfo.iterator();
                    while (ait.hasNext()) {
                        FormSectionLayout.AttributeAndPresentation ap = (FormSectionLayout.AttributeAndPresentation) ait.next();
                        EntityAttribute ea = (EntityAttribute) ConfigurationModelUtils
                                .findElementByName(newEntity.getAttributes(),
                                        ap.m_attrName);
                        if (ea != null) {
                            String oldPres = ea.getPresentationString();
                            try {
                                ea.setPresentationInfo(ap.m_presentation);
                                collectImages(ea,
                                        (GeneralPresentationInfoHandler) ea
                                                .getPresentationHandler(),
                                        imageNames);
                            } finally {
                                ea.setPresentationInfo(oldPres);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Reference attributes contribute the images of their embedded presentation: item and panel
     * operations, tree folder and leaf images, header, toolbars and chart background. Other
     * attributes contribute their label image and the image names RuleUtils finds in their
     * presentation rules.
     */
    private static void collectImages(EntityAttribute ea, GeneralPresentationInfoHandler gph,
        	    HashSet imageNames) {
        if (ea.isReference()) {
            ReferencePresentationInfoHandler rih = (ReferencePresentationInfoHandler) gph;
            if (rih.m_embeddedPresentation != null) {
                collectImageNamesFromOperations(rih.m_embeddedPresentation.getItemOperations(),
                    	imageNames);
                if (rih.m_treeObjects != null) {
                    for (int i = 0; i < rih.m_treeObjects.length; i++) {
                        if (rih.m_treeObjects[i].m_imageNameFolder != null)
                            imageNames.add(rih.m_treeObjects[i].m_imageNameFolder);
                        if (rih.m_treeObjects[i].m_imageNameLeaf != null)
                            imageNames.add(rih.m_treeObjects[i].m_imageNameLeaf);
                    }
                }
                collectImageNamesFromPanelOperations(rih.m_embeddedPresentation.getPanelOperations(),
                                        imageNames);
                collectImageNamesFromPanelHeader(rih.m_embeddedPresentation.getPanelHeader(), imageNames);
                collectImageNamesFromPanelToolbars(rih.m_embeddedPresentation.getPanelToolbars(), imageNames);
                ChartData cd = rih.m_embeddedPresentation.getChartData();
                if (cd != null) {
                    String bgndImage = cd.getBgndImage();
                    if (bgndImage != null)
                        imageNames.add(bgndImage);
                }
            }
        } else {
            if (gph.m_labelImage != null)
                imageNames.add(gph.m_labelImage);
            HashSet dynamic = RuleUtils.getImageNames(gph.m_presRules);
            if (dynamic != null)
                imageNames.addAll(dynamic);
        }
    }
    /**
     * Returns null when the entity has no services, and otherwise a vector that may be empty.
     * Without a pdt entry under 102, one problem covers all services. Otherwise every entity name
     * a service uses must have a definition, and a named reply must exist as a notification. REST
     * settings are checked as well.
     */
    private static Collection checkBrokenServices(IEntityDefinition serviceOwner, Hashtable pdt,
                IDomainVersion domainVersion) {
        Vector problems = new Vector();
        Collection services = serviceOwner.getServiceDefinitions();
        if (services == null)
            return null;
        if (pdt == null || pdt.get(new Integer(102)) == null) {
        	problems.add(new IntegrityProblem(serviceOwner, null, "Business object " + serviceOwner.getName() +
			        	" exposes services. " +
					"Services are " + "not supported in the current product configuration."));
        } else {
            Iterator iter = services.iterator();
            while (iter.hasNext()) {
                IEntityServiceDefinition sdef = (IEntityServiceDefinition) iter.next();
                Collection allNames = EntityServiceDefinitionImpl.getAllEntityNames(sdef);
                Iterator pIter = allNames.iterator();
                while (pIter.hasNext()) {
                    String paramName = (String) pIter.next();
                    if (domainVersion.getEntityDefinition(paramName) == null) {
                        problems.add(new IntegrityProblem(serviceOwner, "Input of the service '" +
                                    sdef.getName() + "' in the business object '" +
                                    serviceOwner.getName() + "'", 
                    		new IntegrityProblem.MissingElement(paramName, 
                    	        			IEntityDefinition.class, null, null)));
                    }
                }
                String reply = sdef.getServiceReplyName();
                if (reply != null && domainVersion.getNotificationDefinition(reply) == null) {
                    problems.add(new IntegrityProblem(sdef, "Service '" +
                                    sdef.getName() + "' of the business object " +
                                    serviceOwner.getName() + "'",
                			new IntegrityProblem.MissingElement(reply, 
            				INotificationDefinition.class, null, null)));
                }
		RESTServiceDescription rsd = sdef.getRESTSettings();
		if (rsd != null)
		    checkBrokenRESTSettings(rsd, problems, serviceOwner, sdef.getName(), domainVersion);
            }
        }
        return problems;
    }
	
    /**
     * Attribute paths gathered from the status-code fields and media parts are checked together at
     * the end by checkBrokenAttributePaths. Header values, URL-encoded parameters and the URL are
     * checked as tagged text as they are met. Example: status object Resp with status attribute
     * code and error attribute msg yields Resp.code and Resp.msg.
     */
    private static void checkBrokenRESTSettings(RESTServiceDescription rsd, 
                Vector problems, IEntityDefinition serviceOwner, String serviceName,
                IDomainVersion domainVersion) {
        String victimDescr = "REST Settings defined in service " + serviceName + " of business object " +
    	                serviceOwner.getName();
        HashSet attrPaths = new HashSet();
        if (rsd.m_statusCodeObjName != null) {
            if (rsd.m_statusCodeAttrName != null)
                attrPaths.add(rsd.m_statusCodeObjName + "." + rsd.m_statusCodeAttrName);
            if (rsd.m_errorMsgAttrName != null)
                attrPaths.add(rsd.m_statusCodeObjName + "." + rsd.m_errorMsgAttrName);
        }
        if (rsd.m_inputHeaders != null) {
    	    Iterator iter = rsd.m_inputHeaders.values().iterator();
    	    while (iter.hasNext()) {
    	        String value = (String) iter.next();
    	        ModelControllerUtils.checkTaggedText(value, serviceOwner, victimDescr, problems,
				domainVersion);
    	    }
    	}
        if (rsd.m_outputHeaders != null) {
    	    Iterator iter = rsd.m_outputHeaders.values().iterator();
    	    while (iter.hasNext()) {
    	        String value = (String) iter.next();
    	        ModelControllerUtils.checkTaggedText(value, serviceOwner, victimDescr, problems,
				domainVersion);
    	    }
    	}
        if (rsd.m_requestBody != null)
    	    checkBrokenMediaTypes(rsd.m_requestBody, attrPaths, serviceOwner, problems, serviceName, domainVersion);
        if (rsd.m_response != null)
            checkBrokenMediaTypes(rsd.m_response, attrPaths, serviceOwner, problems, serviceName, domainVersion);
        if (rsd.m_urlEncodedParams != null)
    	    ModelControllerUtils.checkTaggedText(rsd.m_urlEncodedParams, serviceOwner, victimDescr, 
    			problems, domainVersion);
	if (rsd.m_urlStr != null)
	    ModelControllerUtils.checkTaggedText(rsd.m_urlStr, serviceOwner, victimDescr, 
    		        problems, domainVersion);
	if (attrPaths.size() > 0) {
	    Collection c = ModelControllerUtils.checkBrokenAttributePaths(serviceOwner, 
			attrPaths, victimDescr, domainVersion);
	    if (c != null)
                problems.addAll(c);
        }
    }
    /**
     * Parameters tagged inside a part's text are added to attrPaths as they stand. A part naming
     * an object and an attribute adds object.attribute. A part naming only an object requires that
     * object to be a defined entity; otherwise a problem is added at once.
     */
    private static void checkBrokenMediaTypes(Vector<RESTServiceDescription.MultipartContent> media, HashSet attrPaths,
                    IEntityDefinition serviceOwner, Vector problems, String serviceName, IDomainVersion dv) {
        for (RESTServiceDescription.MultipartContent mc : media) {
            if (mc.m_str != null) {
                Vector params = Utils.extractParameters(mc.m_str);
                if (params != null)
                    attrPaths.addAll(params);
            }
            if (mc.m_objName == null)
                continue;
            if (mc.m_attrName != null)
                attrPaths.add(mc.m_objName + "." + mc.m_attrName);
            else {
                IEntityDefinition def = dv.getEntityDefinition(mc.m_objName);
                if (def == null)
                    problems.add(new IntegrityProblem(serviceOwner, "REST settings of the service '" +
                        serviceName + "' of the business object " + serviceOwner.getName() + "'",
		    	new IntegrityProblem.MissingElement(mc.m_objName, 
			INotificationDefinition.class, null, null)));
            }
        }
    }

    /**
     * Per form, checks its sections, its panel operations, and its access levels against the names
     * defined in the domain version. Also checks refresh processes and objects, the refresh
     * implementation process, and responsive conditions against the entity's own forms.
     */
    private static void checkBrokenForms(IEntityDefinition formsOwner,
    		Hashtable pdt, IDomainVersion domainVersion, Vector problems) {
        Collection forms = formsOwner.getForms();
        if (forms == null)
            return;
        String formsOwnerName = formsOwner.getName(); 
        Collection definedAcls = domainVersion.getAccessLevels().keySet();
    	Iterator iter = forms.iterator();
        while (iter.hasNext()) {
            EntityForm form = (EntityForm) iter.next();
            checkBrokenFormSections(formsOwner, form, pdt, domainVersion,
	                problems);
            String formName = form.getName();
            ModelControllerUtils.checkBrokenOperations(form.getPanelOperations(),
                    formsOwner, formsOwnerName, "form '" + formName
        			+ "' of '" + formsOwnerName + "'", domainVersion,
				problems);
            checkAcls(form.getAccessLevels(), definedAcls, formsOwner, problems,
                    "Form '" + formName + "' in the business object " + formsOwnerName);
            String refreshProcs = form.getRefreshProcesses();
            if (refreshProcs != null) {
                ModelControllerUtils.checkRefreshProcesses(refreshProcs, problems, form,
                				domainVersion);
            }
            String refreshObjs = form.getRefreshObjects();
            if (refreshObjs != null) {
                ModelControllerUtils.checkRefreshObjects(refreshObjs, problems, form,
                		domainVersion);
            }
            String procName = form.getRefreshImplementationProcess();
            if (procName != null) {
                if (domainVersion.getProcessDefinition(procName) == null) {
        	    problems.add(new IntegrityProblem(form, "Process '"+ procName + "' mentioned in auto-refresh processes" +
        	    					" in " + form.getName(), new IntegrityProblem.MissingElement(procName, 
            IProcessDefinition.class, null, null)));
                }
            }
            checkResponsiveConditions(formsOwner, form, forms, problems);
        }
    }

    /**
     * Each listed access level name must be a key of the domain version's access level map. Null
     * or empty lists pass.
     */
    private static void checkAcls(Collection aclNames,
    		Collection definedAcls, IEntityDefinition owner, 
    		Vector problems, String descrStr) {
        if (aclNames != null && aclNames.size() > 0) {
        	Iterator aIter = aclNames.iterator();
        	while (aIter.hasNext()) {
        	    String aclName = (String) aIter.next();
        	    if (!definedAcls.contains(aclName))
        		problems.add(new IntegrityProblem(owner, descrStr, 
        			    new IntegrityProblem.MissingElement(aclName, 
        			    AccessLevel.class, null, null)));
        	}
        }
    }
    
	/**
	 * Sections whose layout has no rows are skipped. The message prefix names the section, the
	 * form and the entity.
	 */
	private static void checkBrokenFormSections(IEntityDefinition sectionsOwner,
    		EntityForm form, Hashtable pdt, IDomainVersion domainVersion,
		Vector problems) {
        Collection sectionInfo = form.getFormSections();
        if (sectionInfo == null)
            return;
        Collection attrs = sectionsOwner.getAttributes();
        Iterator iter = sectionInfo.iterator();
        while (iter.hasNext()) {
            EntityFormSection efs = (EntityFormSection) iter.next();
            Collection rows = efs.getLayout().getCells();
            if (rows != null && rows.size() > 0) {
                checkFormSectionCells(rows, attrs, efs, sectionsOwner,
                        problems, "Form section " + efs.getName()
                            + " in form " + form.getName() + " in the business object " +
                    sectionsOwner.getName(), domainVersion);
            }
        }
    }

    /**
     * Attribute cells must name declared attributes, except ID, which is never looked up. An
     * override presentation on a found attribute is checked like the attribute's own. A map cell's
     * key must name an attribute, and an HTML cell's key is checked as tagged text; other cells
     * are ignored.
     */
    private static void checkFormSectionCells(Collection rows, Collection attrs,
            EntityFormSection efs, IEntityDefinition sectionsOwner, Vector problems,
            String firstPartOfMsg, IDomainVersion domainVersion) {
        Iterator rIter = rows.iterator();
        while (rIter.hasNext()) {
            Vector row = (Vector) rIter.next();
            Iterator cIter = row.iterator();
            while (cIter.hasNext()) {
                FormSectionLayout.LayoutCell cell = (FormSectionLayout.LayoutCell) cIter.next();
                Vector attrInfo =  cell.getAttributesInfo();
                if (attrInfo != null) {
                    Iterator iter = attrInfo.iterator();
                    while (iter.hasNext()) {
                        FormSectionLayout.AttributeAndPresentation ap = (FormSectionLayout.AttributeAndPresentation) iter.next();
                        if (!ap.m_attrName.equals("ID")) {
                            EntityAttribute ea = (EntityAttribute) ConfigurationModelUtils.
    			                findElementByName(attrs, ap.m_attrName);
                            if (ea == null) {
                                problems.add(new IntegrityProblem(sectionsOwner, firstPartOfMsg,
                        	    new IntegrityProblem.MissingElement(ap.m_attrName, EntityAttribute.class, 
                        					null, null)));
                            } else {
                                if (ap.m_presentation != null) {
                                    String msg = "Presentation information in attribute " + ea.getName() +
                                        " in the form section " + efs.getName() + 
                                        " in the business object " + sectionsOwner.getName();
                                    checkBrokenPresentation(ea, ap.m_presentation, sectionsOwner, problems,
					            domainVersion, msg);
                                }    
                            }
                        }
                    }    
                } else {
                    if (cell.getType() == FormSectionLayout.LayoutCell.GM_CELL) {
                        Object key = cell.getKey();
                        if (ConfigurationModelUtils.findElementByName(attrs, (String) key) == null) {
                            problems.add(new IntegrityProblem(sectionsOwner, firstPartOfMsg, 
                        	    new IntegrityProblem.MissingElement((String)key, EntityAttribute.class, 
           	    						null, null)));
                        }
                    } else if (cell.getType() == FormSectionLayout.LayoutCell.HTML_CELL) {
                        String html = cell.getKey();
                        if (html != null)
                            ModelControllerUtils.checkTaggedText(html, sectionsOwner,
                                "HTML cell used in " + firstPartOfMsg, problems, domainVersion);
                    }
                }
            }
        }
    }

    /**
     * Checks each attribute's own presentation string and returns the problems found, possibly
     * none.
     */
    private Collection checkQueriesAndPresentation(IEntityDefinition entity,
    				Collection attrs, IDomainVersion domainVersion) {
        Vector results = new Vector();
        Iterator iter = attrs.iterator();
        while (iter.hasNext()) {
            EntityAttribute ea = (EntityAttribute) iter.next();
            String msg = "Presentation information in attribute " + ea.getName() +
		        " in the business object " + entity.getName();
            checkBrokenPresentation(ea, ea.getPresentationString(), entity, results, domainVersion, msg);
        }
        return results;
    }

    /**
     * Parses the string through getPresentationInfo and checks every reference it yields.
     * Reference attributes: embedded template, attribute paths, item and panel operations, filter,
     * list form, grouping, expansion and drag-and-drop. Other attributes: access levels. For all
     * attributes, the picture's large attribute and the presentation rules are checked. A null
     * string is not checked.
     */
    private static void checkBrokenPresentation(EntityAttribute attr, String presStr, IEntityDefinition entity,
                Vector problems, IDomainVersion domainVersion, String msg) {
        if (presStr == null)
            return;
        PresentationInfo pat = getPresentationInfo(attr, presStr);
        if (attr.isReference()) {
            if (pat.m_embeddedTemplateName != null) 
                ModelControllerUtils.checkBrokenTemplateReference(pat.m_embeddedTemplateName, 
						attr.getReferredName(), entity, problems, domainVersion);
            Collection c = ModelControllerUtils.checkBrokenAttributePaths(attr, pat.m_paths, msg, domainVersion);
            if (c != null)
                problems.addAll(c);
            if (pat.m_itemOperations != null && pat.m_itemOperations.size() > 0) {
                ModelControllerUtils.checkBrokenOperations(pat.m_itemOperations,
            			attr, attr.getReferredName(), msg, domainVersion, problems);
            }
            if (pat.m_panelOperations != null) {
                ModelControllerUtils.checkBrokenOperations(pat.m_panelOperations,
            			attr, attr.getReferredName(), msg, domainVersion, problems);
            }
            // A filter that parses as a query is checked for its entities and attributes.
            // Otherwise it is taken as a query name, which must exist in the domain version.
            if (pat.m_filterQuery != null) {
                Query q = ReferencePresentationInfoHandler.getFilterQuery(pat.m_filterQuery);
                if (q == null) {
                    if (domainVersion.getQuery(pat.m_filterQuery) == null) 
                	problems.add(new IntegrityProblem(attr, msg, new IntegrityProblem.MissingElement(
                                pat.m_filterQuery, Query.class, null, null)));
                } else {
                    String str = "Query in attribute " + attr.getName();
            	    c = ModelControllerUtils.checkBrokenQueriedEntitiesAndAttributes(q, entity, str, domainVersion);
            	    if (c != null)
                        problems.addAll(c);
                }
            }
            if (pat.m_formInfo != null)
                checkListForm(attr, pat.m_formInfo, domainVersion, problems, msg);
            if (pat.m_groupInfo != null)
                ModelControllerUtils.checkBrokenGroupInfo(pat.m_groupInfo, attr.getReferredName(),
                				problems, attr, domainVersion);
            if (pat.m_expandInfo != null)
                ModelControllerUtils.checkBrokenExpandInfo(pat.m_expandInfo, attr.getReferredName(),
                				problems, attr, domainVersion);
            if (pat.m_dragDrop != null)
                ModelControllerUtils.checkDragDrop(pat.m_dragDrop, attr, problems, domainVersion);
        } else {
            checkAcls(pat.m_acls, domainVersion.getAccessLevels().keySet(), entity, problems, msg);
        }
        if (pat.m_otherAttrs != null) {
            Collection attrs = entity.getAttributes();
            Iterator iter = pat.m_otherAttrs.iterator();
            while (iter.hasNext()) {
                String attrName = (String) iter.next();
                if (ConfigurationModelUtils.findElementByName(attrs, attrName) == null) {
                    problems.add(new IntegrityProblem(attr, "Picture attribute storing larger version of the attribute "
                                	+ attr.getName() + " in object " + entity.getName(), new IntegrityProblem.MissingElement(
                                	attrName, EntityAttribute.class, null, null)));
                }
            }
        }
        if (pat.m_presRules != null) {
            for (PresentationRule pr : pat.m_presRules)
                ModelControllerUtils.checkBrokenPresentationRule(pr, attr, problems, domainVersion);
        }
    }

    /**
     * Every channel type must be enabled for pdt according to ChannelTypeInfo.isEnabled.
     */
    private void checkChannels(IEntityDefinition entity, Hashtable pdt, Vector problems) {
        Collection channels = entity.getChannels();
        if (channels != null) {
            Iterator iter = channels.iterator();
            while (iter.hasNext()) {
                ChannelInfo info = (ChannelInfo) iter.next();
        	String typeName = info.getTypeName();
        	if (!ChannelTypeInfo.isEnabled(typeName, pdt)) {
                    problems.add(new IntegrityProblem(entity, null, "Business object " + entity.getName()
				+ " has channel " + typeName + " which is not supported in the current product configuration."));
        	}
            }
        }
    }
    /**
     * Each screen-size condition must point at a form of the same entity.
     */
    private static void checkResponsiveConditions(IEntityDefinition formOwner, EntityForm form,
                Collection allForms, Vector problems) {
        Vector conditions = form.getResponsiveConditions();
        if (conditions != null) {
            Iterator iter = conditions.iterator();
            while (iter.hasNext()) {
                FormResponsiveCondition condition = (FormResponsiveCondition) iter.next();
                String formName = condition.getFormName();
                if (ConfigurationModelUtils.findElementByName(allForms, formName) == null)
            	    problems.add(new IntegrityProblem(formOwner, null, "Form " + 
                                form.getName() + " of business object " + formOwner.getName() +
                                " uses screen size condition for the form " + formName + 
                                " which has not been found in the object."));
            }
        }
    }

    /**
     * Each foreign key is checked along a chain that stops at the first failure. Its reference
     * attribute must exist, and so must the entity that attribute refers to. That entity must have
     * foreign persistence info, and that info must list primary-key attributes.
     */
    private static void checkForeignKeys(Vector foreignKeys, IEntityDefinition thisEntity,
            Collection attrs, Vector problems, IDomainVersion dv) {
        Iterator iter = foreignKeys.iterator();
        while (iter.hasNext()) {
            ForeignKey fk = (ForeignKey) iter.next();
            EntityAttribute refAttr = (EntityAttribute) ConfigurationModelUtils.findElementByName(
                    attrs, fk.m_refAttrName);
            if (refAttr == null) {
                problems.add(new IntegrityProblem(thisEntity, null, "Reference attribute " +
                		   fk.m_refAttrName + " representing foreign key in object "
                                                    + thisEntity.getName() + " was not found."));
                continue;
            }
            IEntityDefinition def = dv.getEntityDefinition(refAttr.getReferredName());
            if (def == null) {
                problems.add(new IntegrityProblem(thisEntity, null, "Object " +
                		refAttr.getReferredName() + " referred in attribute " +
               		     fk.m_refAttrName + " representing foreign key in object " +
		            thisEntity.getName() + " was not found."));
                continue;
            }
            PersistenceInfo pInfo = def.getPersistenceInfo();
            if (pInfo == null || pInfo.m_foreignInfo == null) {
                problems.add(new IntegrityProblem(thisEntity, null, "Persistence info in object " +
                		refAttr.getReferredName() + " referred in attribute " +
	               	        fk.m_refAttrName + " representing foreign key in object " +
        	         	thisEntity.getName() + " must be 'existing external'."));
                continue;
            }
            if (pInfo.m_foreignInfo.m_pkAttrNames == null) {
                problems.add(new IntegrityProblem(thisEntity, null, "Object " +
                		refAttr.getReferredName() + " referred in attribute " +
		                fk.m_refAttrName + " representing foreign key in object " +
		    		thisEntity.getName() + " does not have primary keys defined."));
            }
        }        
    }


    /**
     * Checks one ordinary attribute and returns the entity to continue with. If nothing applies,
     * newEntity is returned unchanged. Otherwise a copy, made from oldEntity if needed, has its
     * attribute of the same name replaced by a changed copy. The attribute copy is made once and
     * collects every change: renamed referred entities or groups, a renamed document-path
     * attribute in this entity, dynamic choices, auto-increment fields and presentation.
     */
    private IEntityDefinition checkAttributeAfterRename(EntityAttribute eAttr,
                        RenamedElements renamedElements, IEntityDefinition oldEntity, 
			IEntityDefinition newEntity, IDomainVersion domainVersion) {
        EntityAttribute newAttr = null;  
        if (eAttr.isReference()) {
            String refName = eAttr.getReferredName();
            Vector v = new Vector(renamedElements.m_entities);
            v.addAll(renamedElements.m_groups);
            Iterator iter = v.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
                // There is no break, so if several renames share the old name, the last one wins,
                // with entities listed before groups.
                if (re.m_oldName.equals(refName)) {
                    if (newAttr == null)
                        newAttr = (EntityAttribute) eAttr.deepCopy();
                    newAttr.setReferredName(re.m_newName);
                }
            }
        } else {
            String docPathAttr = eAttr.getDocPathAttribute();
            if (docPathAttr != null) {
                // path attribute may have been renamed
                String entityName = oldEntity.getName();
                Iterator iter = renamedElements.m_entityAttrs.iterator();
	        while (iter.hasNext()) {
		    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
		    // Only renames of attributes that belonged to this entity and have a new parent count.
		    if (re.m_newParent != null && re.m_oldName.equals(docPathAttr)
		        && re.m_oldParent.equals(entityName)) {
                        if (newAttr == null)
                            newAttr = (EntityAttribute) eAttr.deepCopy();
	                newAttr.setDocPathAttribute(re.m_newName);
	            }
	        }
            }
        }
        DynamicChoicesInfo dynChoices = eAttr.getDynamicChoices();
        if (dynChoices != null) {
            DynamicChoicesInfo newChoices = checkDynamicChoicesAfterRename(dynChoices, renamedElements, domainVersion);
            if (newChoices != null) {
                if (newAttr == null)
                    newAttr = (EntityAttribute) eAttr.deepCopy();
                newAttr.setDynamicChoices(newChoices);
            }
        }
        AutoIncrementedInfo ai = eAttr.getAutoIncrementedInfo();
        if (ai != null) {
            AutoIncrementedInfo newInfo = checkAutoIncrementedAfterRename(ai, oldEntity.getName(), renamedElements, domainVersion);
            if (newInfo != null) {
                if (newAttr == null)
                    newAttr = (EntityAttribute) eAttr.deepCopy();
                newAttr.setAutoIncrementedInfo(newInfo);
            }
        }
        String newPres = checkPresentationAfterRename(eAttr, eAttr.getPresentationString(), renamedElements, oldEntity.getName(), domainVersion);
        if (newPres != null) {
            if (newAttr == null)
                newAttr = (EntityAttribute) eAttr.deepCopy();
            newAttr.setPresentationInfo(newPres); 
        }
        IEntityDefinition ne = newEntity;
        if (newAttr != null) {
            if (ne == null)
                ne = (IEntityDefinition) oldEntity.deepCopy();
            // The changed attribute is removed by name and appended, so it moves to the end of the
            // attribute list.
            Vector newAttrs = new Vector(ne.getAttributes());
            newAttrs.remove(ConfigurationModelUtils.findElementByName(newAttrs, eAttr.getName()));
            newAttrs.add(newAttr);
            try {
                ne.setAttributes(newAttrs, oldEntity);
            } catch (Exception e) {} // ignored
        }
        return ne;
    }

    /**
     * Returns a new vector only when some key's reference attribute was renamed, and null
     * otherwise. Changed keys are deep copies, and unchanged ones are shared with the old vector.
     * Example: keys on custRef and itemRef with custRef renamed to customerRef give a vector
     * holding a copy pointing at customerRef plus the original itemRef key.
     */
    private Vector checkForeignKeysAfterRename(Vector foreignKeys, Collection renamedAttrs) {
        Vector newKeys = new Vector();
        boolean changed = false;
        Iterator iter = foreignKeys.iterator();
        while (iter.hasNext()) {
            ForeignKey fk = (ForeignKey) iter.next();
            if (fk.m_refAttrName != null) {
                Iterator rit = renamedAttrs.iterator();
                while (rit.hasNext()) {
                    RenamedElements.RenamedElement ren = (RenamedElements.RenamedElement) rit.next();
                    if (ren.m_oldName.equals(fk.m_refAttrName)) {
                        changed = true;
                        ForeignKey newFk = fk.deepCopy();
                        newFk.m_refAttrName = ren.m_newName;
                        fk = newFk;
                    }
                }
            }
            newKeys.add(fk);
        }
        return changed ? newKeys : null;
    }

    /**
     * Returns null when the choices come from existing values, have no query, or involve nothing
     * renamed. A query named by string is checked against query renames, and a query object goes
     * through checkQueryAfterRename. The choice attribute is checked as a path on the query's
     * target object, QueryOnName.attribute, and only the attribute part of the result is kept.
     */
    DynamicChoicesInfo checkDynamicChoicesAfterRename(DynamicChoicesInfo dynChoices,
		RenamedElements renamedElements, IDomainVersion domainVersion) {
	if (dynChoices.m_existingValues || dynChoices.m_query == null)
            return null;
        DynamicChoicesInfo newChoices = null;
        Query q = null;
	if (dynChoices.m_query instanceof String) {
            // query name
            q = domainVersion.getQuery((String) dynChoices.m_query);
            String queryName = (String) dynChoices.m_query;
            Iterator iter = renamedElements.m_queries.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
                if (re.m_oldName.equals(queryName)) {
                    if (newChoices == null)
                        newChoices = new DynamicChoicesInfo();
                    newChoices.m_query = re.m_newName;
                }
            }
        } else {
            // query object
            q = (Query) dynChoices.m_query;
            Query newQuery = ModelControllerUtils.checkQueryAfterRename(q, renamedElements, domainVersion);
            if (newQuery != null) {
                if (newChoices == null)
                    newChoices = new DynamicChoicesInfo();
                newChoices.m_query = newQuery;    
            }
        }
        if (q != null && dynChoices.m_attrName != null) {
            String newPath = ModelControllerUtils.checkAttributePathAfterRename(q.getQueryOnName() + "." + 
					    dynChoices.m_attrName, renamedElements, false, new DomainVersionHelper(domainVersion));
            if (newPath != null) {
                if (newChoices == null)
                    newChoices = new DynamicChoicesInfo();
                newChoices.m_attrName = Utils.getAttributeName(newPath); 
            }
        }
        return newChoices;
    }
    
    /**
     * The group and start-value attribute names are checked as paths on the entity's old name, for
     * example Order.region. A rename yields the new attribute part. Returns null when neither
     * changed.
     */
    AutoIncrementedInfo checkAutoIncrementedAfterRename(AutoIncrementedInfo info, String oldEntityName,
                    RenamedElements renamedElements, IDomainVersion domainVersion) {
        AutoIncrementedInfo newInfo = null;
        if (info.m_groupAttrName != null) {
            String newPath = ModelControllerUtils.checkAttributePathAfterRename(oldEntityName + "." + 
        							info.m_groupAttrName, renamedElements, false, new DomainVersionHelper(domainVersion));
            if (newPath != null) {
                newInfo = new AutoIncrementedInfo();
                newInfo.m_groupAttrName = Utils.getAttributeName(newPath);
            }
        }
        if (info.m_startValueAttrName != null) {
            String newPath = ModelControllerUtils.checkAttributePathAfterRename(oldEntityName + "." + 
							info.m_startValueAttrName, renamedElements, false, new DomainVersionHelper(domainVersion));
            if (newPath != null) {
                if (newInfo == null)
                    newInfo = new AutoIncrementedInfo();
                newInfo.m_startValueAttrName = Utils.getAttributeName(newPath);
            }
        }
        return newInfo;
    }

    /**
     * Parses the presentation with the handler for the attribute's kind, rewrites parts that refer
     * to renamed elements, and returns the rebuilt string, or null when nothing changed. For
     * references this covers the embedded presentation, sort list, item and panel operations,
     * filter and list form. Text, number and date-like types have their access levels renamed, and
     * pictures their large-picture attribute. Other types leave the handler null and are never
     * changed.
     */
    private String checkPresentationAfterRename(EntityAttribute attr, String presStr,
		RenamedElements renamedElements, String oldEntityName, IDomainVersion domainVersion) {
        if (presStr == null)
            return null;
        boolean changed = false;
        GeneralPresentationInfoHandler gph = null;
        if (attr.isReference()) {
            ReferencePresentationInfoHandler rpih = new ReferencePresentationInfoHandler(presStr);
            gph = rpih;
            ModelControllerUtils.NodeChangeHelper helper =
                    		new ModelControllerUtils.NodeChangeHelper(domainVersion, null, false);
            if (rpih.m_embeddedPresentation != null) {
        	QueryPresentationInfo newInfo = ModelControllerUtils.checkQueryPresentationInfoAfterRename(
    			   rpih.m_embeddedPresentation, attr.getReferredName(), renamedElements, helper, domainVersion);
                if (newInfo != null) {
        	    rpih.m_embeddedPresentation = newInfo;
        	    changed = true;
                }
            }
            if (rpih.m_sortList != null) {
        	for (int i = 0; i < rpih.m_sortList.length; i++) {
        	    if (rpih.m_sortList[i].elementsRenamed(renamedElements, helper))
        		changed = true;
        	}
            }
            Vector operations = rpih.getItemOperations();
            if (operations != null && operations.size() > 0) {
    		Vector newOperations = new Vector();
    		if (ModelControllerUtils.checkOperationsAfterRename(operations, renamedElements, newOperations, oldEntityName, domainVersion)){
                    rpih.setItemOperations(newOperations);
                    changed = true;
                }
            }
            Vector panelOpers = rpih.getPanelOperations();
            if (panelOpers != null && panelOpers.size() > 0) {
    		Vector newOperations = new Vector();
    		if (ModelControllerUtils.checkOperationsAfterRename(panelOpers, renamedElements, newOperations, oldEntityName, domainVersion)){
                    rpih.setPanelOperations(newOperations);
                    changed = true;
                }
            }
            // A filter that does not parse as a query is a query name and follows query renames. A
            // parsed query that changed is written back in rule-language form.
            if (rpih.m_filter != null) {
        	Query newQuery = null;
        	Query filterQuery = ReferencePresentationInfoHandler.getFilterQuery(rpih.m_filter);
        	if (filterQuery == null) {
        	    // check if filter query name got renamed
        	    Iterator iter = renamedElements.m_queries.iterator();
        	    while (iter.hasNext()) {
        		RenamedElements.RenamedElement qre = (RenamedElements.RenamedElement) iter.next();
        		if (qre.m_oldName.equals(rpih.m_filter)) {
        		    rpih.m_filter = qre.m_newName;
        		    changed = true;
        		}
        	    }
        	} else {
        	    newQuery = ModelControllerUtils.checkQueryAfterRename(filterQuery, renamedElements, domainVersion);
                    if (newQuery != null) {
        		rpih.m_filter = newQuery.toRuleLanguageString();
        		changed = true;
        	    }
        	}
            }
            if (rpih.m_formInfo != null) {
                ListFormInfo newInfo = checkListFormInfoAfterRename(rpih.m_formInfo, attr, renamedElements);
                if (newInfo != null) {
                    rpih.m_formInfo = newInfo;
                    changed = true;
                }
            }
        } else {
            Vector newAcls = new Vector();
            String type = BaseTypeConverter.getName(attr);
            // The base type name decides which handler parses the string; Date, Timestamp and
            // Duration share the date handler.
            if (type.equals("Plain Text")) {
                TextPresentationInfoHandler tpih = new TextPresentationInfoHandler(presStr, attr.getTextType());
                gph = tpih;
                if (checkAclsAfterRename(tpih.m_acls, renamedElements, newAcls, domainVersion)) {
                    tpih.m_acls = newAcls;
                    changed = true;
                }
            } else if (type.equals("Number")) {
                NumberPresentationInfoHandler npih = new NumberPresentationInfoHandler(presStr);
                gph = npih;
                if (checkAclsAfterRename(npih.m_acls, renamedElements, newAcls, domainVersion)) {
                    npih.m_acls = newAcls;
                    changed = true;
                }
            } else if (type.equals("Date") || type.equals("Timestamp") || type.equals("Duration")) {
                DatePresentationInfoHandler dpih = new DatePresentationInfoHandler(presStr);
                gph = dpih;
                if (checkAclsAfterRename(dpih.m_acls, renamedElements, newAcls, domainVersion)) {
                    dpih.m_acls = newAcls;
                    changed = true;
                }
            } else if (type.equals("Picture")) {
                PicturePresentationInfoHandler pph = new PicturePresentationInfoHandler(presStr);
                gph = pph;
                if (pph.m_largeAttrName != null) {
                    // check if large picture name got renamed
                    Iterator iter = renamedElements.m_entityAttrs.iterator();
                    while (iter.hasNext()) {
                	RenamedElements.RenamedElement qre = (RenamedElements.RenamedElement) iter.next();
                	// String.valueOf turns a null old parent into the text null, so a rename
                	// without a parent does not throw here.
                	if (qre.m_oldName.equals(pph.m_largeAttrName) && String.valueOf(qre.m_oldParent).equals(
                            oldEntityName)) {
                	    pph.m_largeAttrName = qre.m_newName;
                	    changed = true;
                	}
            	    }
                }
            }
        }
        // Presentation rules are checked for whichever handler was created.
        if (gph != null && gph.m_presRules != null && gph.m_presRules.size() > 0) {
            Vector<PresentationRule> newRules = new Vector();
            if (ModelControllerUtils.checkPresentationRulesAfterRename(gph.m_presRules, renamedElements, newRules, domainVersion)) {
                gph.m_presRules = newRules;
                changed = true;
            }
        }
        return changed ? gph.buildPresentationString() : null;
    }
	
    /**
     * The shortcut is checked as a path starting at the owner: Order plus customer.name gives
     * Order.customer.name. When a rename changes it, everything after the first dot becomes the
     * new shortcut, so Order.client.name gives client.name. The attribute copy replaces the old
     * attribute at the end of the attribute list.
     */
    private IEntityDefinition checkShortcutAfterRename(EntityAttribute oldAttr,
	            String ownerName, RenamedElements renamedElements, IEntityDefinition oldEntity,
        		    IEntityDefinition newEntity, IDomainVersion domainVersion) {
        String path = ownerName + "." + oldAttr.getShortcutPath();
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        String newPath = ModelControllerUtils.checkAttributePathAfterRename(path, renamedElements, false, dvh);
        if (newPath != null) {
            int idx = newPath.indexOf(".");
            if (idx != -1) {
                if (newEntity == null)
    		    newEntity = (IEntityDefinition) oldEntity.deepCopy();
                Vector newAttrs = new Vector(newEntity.getAttributes());
		try {
		    EntityAttribute newAttr = (EntityAttribute) oldAttr.deepCopy();
        	    newAttr.setShortcutPath(newPath.substring(idx + 1));
		    newAttrs.remove(ConfigurationModelUtils.findElementByName(newAttrs, oldAttr.getName()));
                    newAttrs.add(newAttr);
                    newEntity.setAttributes(newAttrs, oldEntity);
		} catch (Exception e) {} // ignored
	    }
        }
        return newEntity;
    }

    /**
     * For each service, renames of entities, groups or entity attributes whose old name is among
     * the service's entity names update the copy's parameter types, nested entity names and entity
     * reply name. REST settings are rewritten separately. A changed service is removed from the
     * copy and added back, and an exception from adding is ignored.
     */
    private IEntityDefinition checkServicesAfterRename(Collection oldServices,
		RenamedElements renamedElements, IEntityDefinition oldEntity, IEntityDefinition newEntity,
		IDomainVersion domainVersion) {
        ModelControllerUtils.NodeChangeHelper helper = new 
                	ModelControllerUtils.NodeChangeHelper(domainVersion, null, false);
        Iterator it = oldServices.iterator();
        while (it.hasNext()) {
            IEntityServiceDefinition oldService = (IEntityServiceDefinition) it.next();
            String oldServiceName = oldService.getName();
            IEntityServiceDefinition newService = null;
            Collection allNames = EntityServiceDefinitionImpl.getAllEntityNames(oldService);
            if (allNames != null) {
                Vector v = new Vector(renamedElements.m_entities);
        	v.addAll(renamedElements.m_groups);
        	v.addAll(renamedElements.m_entityAttrs);
        	Iterator iter = v.iterator();
        	while (iter.hasNext()) {
        	    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
        	    if (allNames.contains(re.m_oldName)) {
            		// found rename of something used by service
            		if (newEntity == null)
                	    newEntity = (IEntityDefinition) oldEntity.deepCopy();
            		// The service is taken from the entity copy, so changes go to the copy's
            		// service rather than to oldService.
            		newService = newEntity.getServiceDefinition(oldServiceName);
            		Collection p = newService.getParameterTypes();
            		if (p != null && p.contains(re.m_oldName)) {
            		    // The old name is removed and the new one appended, so its position moves
            		    // to the end.
            		    Vector newParams = new Vector(p);
            		    newParams.remove(re.m_oldName);
            		    newParams.add(re.m_newName);
            		    newService.setParameterTypes(newParams);
            		}
            		Collection nested = newService.getNestedEntityNames();
            		if (nested != null && nested.contains(re.m_oldName)) {
            		    Vector newNested = new Vector(nested);
            		    newNested.remove(re.m_oldName);
            		    newNested.add(re.m_newName);
            		    ((EntityServiceDefinitionImpl) newService).setNestedEntityNames(newNested);
            		}
            		String reply = newService.getEntityReplyName();
            		if (reply != null && reply.equals(re.m_oldName))
            		    ((EntityServiceDefinitionImpl) newService).setEntityReplyName(re.m_newName);
        	    }
        	}
            }
            RESTServiceDescription newRD = checkRESTSettingsAfterRename(oldService.getRESTSettings(), 
        				renamedElements, helper);
            if (newRD != null) {
        	if (newService == null) {
        	    if (newEntity == null)
        		newEntity = (IEntityDefinition) oldEntity.deepCopy();
        	    newService = newEntity.getServiceDefinition(oldServiceName);
        	}
        	((EntityServiceDefinitionImpl) newService).setRESTSettings(newRD);
            }
            if (newService != null) {
        	newEntity.removeServiceDefinition(oldServiceName);
        	try {
                    newEntity.addServiceDefinition(newService);
        	} catch (Exception e) {}
            }
        }
        return newEntity;
    }
    /**
     * Applies copy-on-write to the REST settings: the description is deep-copied at the first
     * changed field, and later changes are set on that copy. Null means nothing changed or there
     * were no settings.
     */
    private RESTServiceDescription checkRESTSettingsAfterRename(RESTServiceDescription rd, RenamedElements rev,
                            INodeChangeHelper helper) {
        if (rd == null)
            return null;
        RESTServiceDescription newRD = null;
        Hashtable newHeaders = checkRESTHeaders(rd.m_inputHeaders, rev, helper);
        if (newHeaders != null) {
            if (newRD == null)
                newRD = rd.deepCopy();
            newRD.m_inputHeaders = newHeaders;
        }
        newHeaders = checkRESTHeaders(rd.m_outputHeaders, rev, helper);
        if (newHeaders != null) {
            if (newRD == null)
                newRD = rd.deepCopy();
            newRD.m_outputHeaders = newHeaders;
        }
        if (rd.m_requestBody != null) {
            Vector<RESTServiceDescription.MultipartContent> newBody = checkRESTMediaTypes(rd.m_requestBody, rev, helper);
            if (newBody != null) {
                if (newRD == null)
                    newRD = rd.deepCopy();
                newRD.m_requestBody = newBody;
            }
        }
        if (rd.m_response != null) {
            Vector<RESTServiceDescription.MultipartContent> newResp = checkRESTMediaTypes(rd.m_response, rev, helper);
            if (newResp != null) {
                if (newRD == null)
                    newRD = rd.deepCopy();
                newRD.m_response = newResp;
            }
        }
        // The status-code and error-message attributes are checked as paths on the status object.
        // A rename of the status object is taken only from the status attribute's path.
        if (rd.m_statusCodeObjName != null) {
            if (rd.m_statusCodeAttrName != null) {
                String newStr = ModelControllerUtils.checkAttributePathAfterRename(rd.m_statusCodeObjName + "." +
                    rd.m_statusCodeAttrName, rev, false, new DomainVersionHelper(helper.getDomainVersion()));
                if (newStr != null) {
                    if (newRD == null)
                        newRD = rd.deepCopy();
                    newRD.m_statusCodeAttrName = Utils.getAttributeName(newStr);
                    newRD.m_statusCodeObjName = Utils.getObjectName(newStr);
                }
            }
            if (rd.m_errorMsgAttrName != null) {
                String newStr = ModelControllerUtils.checkAttributePathAfterRename(rd.m_statusCodeObjName + "." +
                    rd.m_errorMsgAttrName, rev, false, new DomainVersionHelper(helper.getDomainVersion()));
                if (newStr != null) {
                    if (newRD == null)
                        newRD = rd.deepCopy();
                    newRD.m_errorMsgAttrName = Utils.getAttributeName(newStr);
                }
            }
        }
        // The URL-encoded parameter string and the URL string are each passed whole to
        // checkAttributePathAfterRename.
        if (rd.m_urlEncodedParams != null) {
            String newStr = ModelControllerUtils.checkAttributePathAfterRename(rd.m_urlEncodedParams, rev, 
                						false, new DomainVersionHelper(helper.getDomainVersion()));
            if (newStr != null) {
                if (newRD == null)
                    newRD = rd.deepCopy();
                newRD.m_urlEncodedParams = newStr;
            }
        }
        if (rd.m_urlStr != null) {
            String newStr = ModelControllerUtils.checkAttributePathAfterRename(rd.m_urlStr, rev, 
                    					false, new DomainVersionHelper(helper.getDomainVersion()));
            if (newStr != null) {
                if (newRD == null)
                    newRD = rd.deepCopy();
                newRD.m_urlStr = newStr;
            }
        }
        return newRD;
    }

    /**
     * Returns a new vector in which changed parts are replaced by copies and unchanged parts are
     * shared, or null when no part changed. A part naming only an object is checked with the third
     * argument true and keeps only the object name of the result.
     */
    private Vector<RESTServiceDescription.MultipartContent> checkRESTMediaTypes(Vector<RESTServiceDescription.MultipartContent> oldTypes, 
                            RenamedElements rev, INodeChangeHelper helper) {
        boolean changed = false;
        Vector<RESTServiceDescription.MultipartContent> newTypes = new Vector<RESTServiceDescription.MultipartContent>();
        for (RESTServiceDescription.MultipartContent mc : oldTypes) {
            RESTServiceDescription.MultipartContent newMc = null;
            if (mc.m_str != null) {
                String newStr = ModelControllerUtils.checkTaggedTextAfterRename(mc.m_str, rev, helper);
                if (newStr != null) {
                    if (newMc == null)
                        newMc = mc.deepCopy();
                    newMc.m_str = newStr;
                    changed = true;
                }
            }
            if (mc.m_objName != null) {
                if (mc.m_attrName != null) {
                    String newStr = ModelControllerUtils.checkAttributePathAfterRename(mc.m_objName + "." +
                        mc.m_attrName, rev, false, new DomainVersionHelper(helper.getDomainVersion()));
                    if (newStr != null) {
                        if (newMc == null)
                            newMc = mc.deepCopy();
                        newMc.m_attrName = Utils.getAttributeName(newStr);
                        newMc.m_objName = Utils.getObjectName(newStr);
                        changed = true;
                    }
                } else {
                    String newStr = ModelControllerUtils.checkAttributePathAfterRename(mc.m_objName, rev, 
                		true, new DomainVersionHelper(helper.getDomainVersion()));
                    if (newStr != null) {
                        if (newMc == null)
                            newMc = mc.deepCopy();
                        newMc.m_objName = Utils.getObjectName(newStr);
                        changed = true;
                    }
                }
            }
            if (newMc != null)
                newTypes.add(newMc);
            else
                newTypes.add(mc);
        }
        return changed ? newTypes : null;
    }
    /**
     * Builds a new table with every header, substituting rewritten tagged-text values. Null
     * headers, or no changed values, give null.
     */
    private Hashtable checkRESTHeaders(Hashtable headers, RenamedElements rev, INodeChangeHelper helper) {
        if (headers == null)
            return null;
        Hashtable newHeaders = new Hashtable();
        boolean changed = false;
        Iterator iter = headers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String newValue = ModelControllerUtils.checkTaggedTextAfterRename((String) entry.getValue(),
                					rev, helper);
            if (newValue != null) {
                changed = true;
                newHeaders.put(entry.getKey(), newValue);
            } else
                newHeaders.put(entry.getKey(), entry.getValue());
        }
        return changed ? newHeaders : null;
    }
    /**
     * Checks one form and threads newEntity through. The form's copy, found by its old name in the
     * copy's form list, collects a rename, panel operations, refresh processes and objects, the
     * implementation process, and responsive conditions that name renamed forms of this entity.
     * Access levels are handled by checkAclAfterRename, which stores the forms itself. The form
     * sections are checked last by checkFormSectionsAfterRename.
     */
    private IEntityDefinition checkFormAfterRename(IEntityDefinition oldEntity,
		IEntityDefinition newEntity, EntityForm form, RenamedElements renamedElements,
		IDomainVersion domainVersion) {
        EntityForm newForm = null;
        Vector newForms = null;
        String oldFormName = form.getName();
        String oldParent = oldEntity.getName();
        Iterator it = renamedElements.m_entityForms.iterator();
        while (it.hasNext()) {
            RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) it.next();
            // Only a rename recorded for this entity's form counts, and the first match is
            // applied.
            if (re.m_oldParent.equals(oldParent) && re.m_oldName.equals(oldFormName)) {
                if (newEntity == null)
                    newEntity = (IEntityDefinition) oldEntity.deepCopy();
                if (newForm == null) {
                    newForms = new Vector(newEntity.getForms());
                    newForm = (EntityForm) ConfigurationModelUtils.findElementByName(newForms, form.getName());
                }
        	newForm.setName(re.m_newName);
        	break;
            }
        }
        Vector formAcls = form.getAccessLevels();
        if (formAcls != null) {
            it = renamedElements.m_accessLevels.iterator();
            while (it.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) it.next();
                IEntityDefinition changed = checkAclAfterRename(re, oldEntity, newEntity, formAcls, form);
                if (changed != null)
                    newEntity = changed;
            }
        }
        Vector newOpers = new Vector();
        if (ModelControllerUtils.checkOperationsAfterRename(form.getPanelOperations(),
        		renamedElements, newOpers, oldEntity.getName(), domainVersion)) {
            if (newEntity == null)
                newEntity = (IEntityDefinition) oldEntity.deepCopy();
            if (newForm == null) {
                newForms = new Vector(newEntity.getForms());
                newForm = (EntityForm) ConfigurationModelUtils.findElementByName(newForms, form.getName());
            }
            newForm.setPanelOperations(newOpers);
        }
        String refreshProcs = form.getRefreshProcesses();
        if (refreshProcs != null) {
            String newRefreshProcs = ModelControllerUtils.checkRefreshProcessesAfterRename(refreshProcs,
            		renamedElements, domainVersion);
            if (newRefreshProcs != null) {
                if (newEntity == null)
                    newEntity = (IEntityDefinition) oldEntity.deepCopy();
                if (newForm == null) {
                    newForms = new Vector(newEntity.getForms());
                    newForm = (EntityForm) ConfigurationModelUtils.findElementByName(newForms, form.getName());
                }
        	newForm.setRefreshProcesses(newRefreshProcs);
            }
        }
        String refreshObjs = form.getRefreshObjects();
        if (refreshObjs != null) {
            String newRefreshObjs = ModelControllerUtils.checkRefreshObjectsAfterRename(refreshObjs,
            		renamedElements, domainVersion);
            if (newRefreshObjs != null) {
                if (newEntity == null)
                    newEntity = (IEntityDefinition) oldEntity.deepCopy();
                if (newForm == null) {
                    newForms = new Vector(newEntity.getForms());
                    newForm = (EntityForm) ConfigurationModelUtils.findElementByName(newForms, form.getName());
                }
        	newForm.setRefreshObjects(newRefreshObjs);
            }
        }
        String procName = form.getRefreshImplementationProcess();
        if (procName != null) {
            Iterator iter = renamedElements.m_processes.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
                if (re.m_oldName.equals(procName)) {
                    if (newEntity == null)
                        newEntity = (IEntityDefinition) oldEntity.deepCopy();
                    if (newForm == null) {
                        newForms = new Vector(newEntity.getForms());
                        newForm = (EntityForm) ConfigurationModelUtils.findElementByName(newForms, form.getName());
                    }
        	    newForm.setRefreshImplementationProcess(re.m_newName);
                    break;
                }
            }
        }
        Vector conditions = form.getResponsiveConditions();
        if (conditions != null) {
            Vector newConditions = new Vector();
            boolean changed = false;
            Iterator iter = conditions.iterator();
            while (iter.hasNext()) {
                FormResponsiveCondition frc = (FormResponsiveCondition) iter.next();
                String formName = frc.getFormName();
                boolean renamed = false;
                Iterator rit = renamedElements.m_entityForms.iterator();
                while (rit.hasNext()) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) rit.next();
                    if (re.m_oldParent.equals(oldEntity.getName()) && re.m_oldName.equals(formName)) {
                	changed = true;
                	renamed = true;
                	// A condition pointing at a renamed form of this entity is replaced by a new
                	// condition with the same screen condition and the new form name.
                	newConditions.add(new FormResponsiveCondition(frc.getCondition(),
                							re.m_newName));
                	break;
                    }
                }
                if (!renamed)
                    newConditions.add(frc);
            }
            if (changed) {
                if (newEntity == null)
                    newEntity = (IEntityDefinition) oldEntity.deepCopy();
                if (newForm == null) {
                    newForms = new Vector(newEntity.getForms());
                    newForm = (EntityForm) ConfigurationModelUtils.findElementByName(newForms, form.getName());
                }
                newForm.setResponsiveConditions(newConditions);
            }
        }
        // The changed form is moved to the end of the forms list before the list is stored.
        if (newForm != null && newForms != null && newEntity != null) {
            newForms.remove(newForm);
            newForms.add(newForm);
            try {
                newEntity.setForms(newForms, oldEntity);
            } catch (Exception e) {} // ignored
        }
        return checkFormSectionsAfterRename(oldEntity, newEntity, form.getName(), 
                	renamedElements, domainVersion);
    }
    /**
     * Returns newEntity, possibly newly copied. The loop runs at most twice: startAgain is set
     * only while no copy exists, and the restarted pass edits the copy's cells in place. Only
     * per-cell presentations of reference attributes, map cells and HTML cells are checked. A form
     * not found by name ends the check.
     */
    private IEntityDefinition checkFormSectionsAfterRename(IEntityDefinition oldEntity,
		IEntityDefinition newEntity, String formName, RenamedElements renamedElements,
		IDomainVersion domainVersion) {
        boolean startAgain = false;
	do {
	    // once the entity gets copied, start again so that the copy's form sections are modified
            Collection forms = newEntity == null ? oldEntity.getForms() : newEntity.getForms();
            EntityForm form = (EntityForm) ConfigurationModelUtils.findElementByName(forms, formName);
            if (form == null)
                break;
            startAgain = false;
            DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
            ModelControllerUtils.NodeChangeHelper helper = 
                	new ModelControllerUtils.NodeChangeHelper(domainVersion, null, false);
            Collection formSections = form.getFormSections();
            if (formSections != null) {
                Collection attrs = newEntity == null ? oldEntity.getAttributes() : newEntity.getAttributes();
                Iterator iter = formSections.iterator();
                while (iter.hasNext() && !startAgain) {
                    EntityFormSection efs = (EntityFormSection) iter.next();
                    FormSectionLayout fsl = efs.getLayout();
                    if (fsl == null)
                        continue;
                    Collection cells = fsl.getCells();
                    if (cells != null && cells.size() > 0) {
                        Iterator rIter = cells.iterator();
                        while (rIter.hasNext() && !startAgain) {
                            Vector row = (Vector) rIter.next();
                            Iterator it = row.iterator();
                            while (it.hasNext() && !startAgain) {
                                FormSectionLayout.LayoutCell lc = 
                                		(FormSectionLayout.LayoutCell) it.next();
                                Vector attrInfo =  lc.getAttributesInfo();
                                if (attrInfo != null) {
                                    Iterator ait = attrInfo.iterator();
                                    while (ait.hasNext()) {
                                        FormSectionLayout.AttributeAndPresentation ap =
                                        			(FormSectionLayout.AttributeAndPresentation) ait.next();
                                        if (ap.m_presentation != null) {
                                            EntityAttribute ea = (EntityAttribute) 
                                                            ConfigurationModelUtils.findElementByName(
                                                            				attrs, ap.m_attrName);
                                            if (ea == null || !ea.isReference())
                                                continue;
                                            String newPres = checkPresentationAfterRename(ea, ap.m_presentation, 
                                        			renamedElements, oldEntity.getName(), domainVersion);
                                            if (newPres != null) {
                                                if (newEntity == null) {
                                                    newEntity = (IEntityDefinition) oldEntity.deepCopy();
                                                    startAgain = true;
                                                    // This break leaves only the attribute-info loop;
                                                    // the !startAgain tests in the outer loops end the
                                                    // rest of the pass.
                                                    break;
                                                }
                                        	ap.m_presentation = newPres;
                                            }
                                        }
                                    }
                                } else {
                                    // A map cell's key is checked as the path
                                    // OldEntityName.attribute.
                                    if (lc.getType() == FormSectionLayout.LayoutCell.GM_CELL) {
                                        Object key = lc.getKey();
                                        String attrName = (String) key;
                                        String newPath = ModelControllerUtils.checkAttributePathAfterRename(
                                            oldEntity.getName() + "." + attrName, renamedElements, false, dvh);
                                        if (newPath != null) {
                                            if (newEntity == null) {
                                                newEntity = (IEntityDefinition) oldEntity.deepCopy();
                                                startAgain = true;
                                                break;
                                            }
                                            // for location map cells, extraKey contains GoogleMapProps
                                            // in String form for the location map, which also includes
                                            // the name of the address attribute
	                                    String newAttrName = Utils.getAttributeName(newPath);
        	                            lc.setKey(newAttrName);
        	                            GoogleMapProps gmProps = GoogleMapProps.fromString(lc.getExtraKey());
                	                    gmProps.setAddressAttributeName(newAttrName);
                        	            lc.setExtraKey(gmProps.toString());
                        	        }
                                    } else if (lc.getType() == FormSectionLayout.LayoutCell.HTML_CELL) {
				        String html = lc.getKey();
				        if (html != null) {
				            String newHtml = ModelControllerUtils.checkTaggedTextAfterRename(html, renamedElements, helper);
				            if (newHtml != null) {
                                                if (newEntity == null) {
                                                    newEntity = (IEntityDefinition) oldEntity.deepCopy();
                                                    startAgain = true;
                                                    break;
                                                }
						lc.setKey(newHtml);
					    }
				        }
                                    }
                                }
			    }
                        }
                    }
                }
            }
	} while (startAgain);
	return newEntity;
    }

    /**
     * Fills newAcls with every old access level in order, each replaced by its first matching
     * rename, and reports whether any was replaced. Example: [Clerk, Manager] with Manager renamed
     * to Lead gives [Clerk, Lead] and true. newAcls is filled even when nothing changed.
     */
    private boolean checkAclsAfterRename(Vector oldAcls, RenamedElements renamedElements,
			Vector newAcls, IDomainVersion domainVersion) {
	boolean changed = false;
        if (oldAcls != null) {
	    for (int j = 0; j < oldAcls.size(); j++) {
        		String acl = (String) oldAcls.get(j);
			boolean renamed = false;
        		Iterator iter = renamedElements.m_accessLevels.iterator();
	   		while (iter.hasNext()) {
        	    	    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
        	    	    if (re.m_oldName.equals(acl)) {
        	    			newAcls.add(re.m_newName);
				        changed = true;
				        renamed = true;
				        break;
			        }
        		}
			if (!renamed)
				newAcls.add(acl);
        	}
	}
	return changed;
        }

    /**
     * Replaces the first occurrence of the renamed access level in the copy's form, and moves that
     * form to the end of the form list. Returns the copy, or newEntity unchanged when the form
     * does not list the old name.
     */
    private IEntityDefinition checkAclAfterRename(RenamedElements.RenamedElement re,
	    		IEntityDefinition oldEntity, IEntityDefinition newEntity,
	    		Vector formAcls, EntityForm form) {
        int idx = formAcls.indexOf(re.m_oldName);
        if (idx != -1) {
            if (newEntity == null)
		newEntity = (IEntityDefinition) oldEntity.deepCopy();
            Vector newForms = new Vector(newEntity.getForms());
            EntityForm newForm = (EntityForm) ConfigurationModelUtils.findElementByName(newForms, form.getName());
            Vector newAcls = new Vector(formAcls);
            newAcls.set(idx, re.m_newName);
            newForms.remove(newForm);
            newForm.setAccessLevels(newAcls);
            newForms.add(newForm);  
            try {
                newEntity.setForms(newForms, oldEntity);
            } catch (Exception e) {} // ignored
        }
        return newEntity;
    }

    /**
     * Flattens a presentation into a PresentationInfo for checkBrokenPresentation. For references
     * the string is parsed: embedded attributes without a calculation give paths of the form
     * referred.attribute, and sort entries give their own paths. Operations, grouping, expansion,
     * drag-and-drop, template name, filter and list form are copied across. For other attributes,
     * the access levels and the large-picture name come from the attribute's current handler.
     */
    private static PresentationInfo getPresentationInfo(EntityAttribute attr, String presStr) {
        PresentationInfo results = new PresentationInfo();
        results.m_paths = new HashSet();
        if (attr.isReference()) {
            ReferencePresentationInfoHandler rpih = new ReferencePresentationInfoHandler(presStr);
            String refName = attr.getReferredName();
            if (rpih.m_embeddedPresentation != null) {
                AttributeDisplayOptions[] ado = rpih.m_embeddedPresentation.getAttrsToReturn();
                if (ado != null) {
                    for (int i = 0; i < ado.length; i++) {
                        if (ado[i].m_calculation == null)
                            results.m_paths.add(refName + "." + ado[i].m_attrName);
                    }
                }
                results.m_embeddedTemplateName = rpih.m_embeddedPresentation.getPresentationTemplateName();
                results.m_itemOperations = rpih.m_embeddedPresentation.getItemOperations();
                results.m_groupInfo = rpih.m_embeddedPresentation.getGroupInfo();
                results.m_expandInfo = rpih.m_embeddedPresentation.getExpandInfo();
                results.m_dragDrop = rpih.m_embeddedPresentation.getDragDropSupport();
                results.m_panelOperations = rpih.m_embeddedPresentation.getPanelOperations();
                results.m_presRules = rpih.m_embeddedPresentation.getItemRules();
            }
            if (rpih.m_sortList != null) {
                for (int i = 0; i < rpih.m_sortList.length; i++)
                    results.m_paths.add(rpih.m_sortList[i].getAttribute().getAttributePath());
            }
            results.m_presRules = rpih.m_presRules;
            results.m_filterQuery = rpih.m_filter;
            results.m_formInfo = rpih.m_formInfo;
        } else {
            GeneralPresentationInfoHandler gph = (GeneralPresentationInfoHandler) attr.getPresentationHandler();
            if (gph instanceof TextPresentationInfoHandler)
                results.m_acls = ((TextPresentationInfoHandler) gph).m_acls;
            else if (gph instanceof NumberPresentationInfoHandler)
                results.m_acls = ((NumberPresentationInfoHandler) gph).m_acls;
            else if (gph instanceof DatePresentationInfoHandler)
                results.m_acls = ((DatePresentationInfoHandler) gph).m_acls;
            else if (gph instanceof PicturePresentationInfoHandler) {
                PicturePresentationInfoHandler pph = (PicturePresentationInfoHandler) gph;
                if (pph.m_largeAttrName != null) {
                    results.m_otherAttrs = new Vector<String>();
                    results.m_otherAttrs.add(pph.m_largeAttrName);
                }
            }
            results.m_presRules = gph.m_presRules;
        }
        return results;
    }
    
    /**
     * Checks along a chain that stops at the first gap: the list's entity (the explicit one, or
     * else the referred one), then its form, then the form section. When the reference targets an
     * entity group, the section may use only attributes common to all members.
     */
    private static void checkListForm(EntityAttribute refAttr, ListFormInfo formInfo, 
    		IDomainVersion domainVersion, Vector problems, String msg) {
        String entityName = formInfo.m_entityName != null ? formInfo.m_entityName :
            refAttr.getReferredName();
        IEntityDefinition def = domainVersion.getEntityDefinition(entityName);
        if (def == null) {
            problems.add(new IntegrityProblem(refAttr, msg, new IntegrityProblem.MissingElement(
                	entityName, IEntityDefinition.class, null, null)));
            return;
        }
        EntityForm form = (EntityForm) ConfigurationModelUtils.findElementByName(
                def.getForms(), formInfo.m_formName);
        if (form == null) {
            problems.add(new IntegrityProblem(refAttr, msg, new IntegrityProblem.MissingElement(
                	formInfo.m_formName, EntityForm.class, null, null)));
            return;
        }
        EntityFormSection efs = (EntityFormSection) ConfigurationModelUtils.findElementByName(
                form.getFormSections(), formInfo.m_sectionName);
        if (efs == null) {
            problems.add(new IntegrityProblem(refAttr, msg, new IntegrityProblem.MissingElement(
                	formInfo.m_sectionName, EntityFormSection.class, null, null)));
            return;
        }
        EntityGroup group = domainVersion.getEntityGroup(refAttr.getReferredName());
        if (group != null) {
            DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
            if (!dvh.usesCommonAttributesOnly(efs, group)) {
                problems.add(new IntegrityProblem(efs, null, "Form section " + 
                    efs.getName() + " must only use attributes that are present in all" +
                    		" members of the group " + group.getName()));
            }
        }
    }
    /**
     * Returns a changed ListFormInfo, or null. An explicit entity name follows entity renames. The
     * form name follows a rename of a form whose old parent is the explicit entity or, if there is
     * none, the referred name; both names are taken as they were before the rename.
     */
    private static ListFormInfo checkListFormInfoAfterRename(ListFormInfo formInfo, EntityAttribute refAttr,
                        RenamedElements renamedElements) {
        ListFormInfo newInfo = new ListFormInfo(formInfo.m_entityName, formInfo.m_formName, 
                					formInfo.m_sectionName);
        boolean changed = false;
        if (formInfo.m_entityName != null) {
            Iterator it = renamedElements.m_entities.iterator();
            while (it.hasNext()) {
                RenamedElements.RenamedElement qre = (RenamedElements.RenamedElement) it.next();
                if (qre.m_oldName.equals(formInfo.m_entityName)) {
                    newInfo.m_entityName = qre.m_newName;
                    changed = true;
                    break;
                }
            }
        }
        String ownerName = formInfo.m_entityName != null ? formInfo.m_entityName :
            refAttr.getReferredName();
        Iterator it = renamedElements.m_entityForms.iterator();
	while (it.hasNext()) {
            RenamedElements.RenamedElement qre = (RenamedElements.RenamedElement) it.next();
            if (qre.m_oldParent != null && qre.m_oldParent.equals(ownerName) && 
                qre.m_oldName.equals(formInfo.m_formName)) {
                newInfo.m_formName = qre.m_newName;
                changed = true;
                break;
            }
        }
        return changed ? newInfo : null;
    }
   
    /**
     * Pending edits to one entity other than the one being saved. Holds its old and new
     * definitions, whether saveChanges must store it, the names of mirror attributes created or
     * deleted in this save, and the rules to add to or delete from its after-modified collection.
     */
    private static class ChangedEntity {
        public IEntityDefinition m_oldEntity;
        public IEntityDefinition m_newEntity;
        public boolean m_shouldReplace;
        public Vector m_createdAttrs; // Strings
        public Vector m_deletedAttrs; // Strings
        public Vector m_rulesToAdd;
        public Vector m_rulesToDelete;
        
        public ChangedEntity(IEntityDefinition oldEntity, IEntityDefinition newEntity, boolean shouldReplace) {
            m_oldEntity = oldEntity;
            m_newEntity = newEntity;
            m_shouldReplace = shouldReplace;
            m_rulesToAdd = new Vector();
            m_rulesToDelete = new Vector();
            m_createdAttrs = new Vector();
            m_deletedAttrs = new Vector();
        }
    }
    /**
     * Flattened view of a presentation built by getPresentationInfo. Fields that do not apply to
     * the attribute's kind stay null, except m_paths, which is always created.
     */
    private static class PresentationInfo {
        public HashSet m_paths;
        public String m_embeddedTemplateName;
        public Vector m_itemOperations;
        public Vector m_panelOperations;
        public Vector<PresentationRule> m_presRules;
        public String m_filterQuery;
        public Vector m_acls;
        public ListFormInfo m_formInfo;
        public QueryPresentationInfo.GroupingInfo m_groupInfo;
        public QueryPresentationInfo.ExpandInfo m_expandInfo;
        public Vector m_otherAttrs;
        public QueryPresentationInfo.DragDropSupport m_dragDrop;
    }
}

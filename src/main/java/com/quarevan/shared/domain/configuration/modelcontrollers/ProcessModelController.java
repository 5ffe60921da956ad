/*
 * Keeps a process definition in step with the business rules stored beside it when the process is
 * saved, renamed elsewhere, deleted, copied or pasted, and checks it for integrity. Rules are not
 * part of the element: they live in the domain version under BusinessRuleKey values built from an
 * event type and the process name. Any step that changes or moves the process therefore also
 * clears, moves or copies those rule collections through the model engine. Saving, deleting and
 * copying touch rules only when the process has no implementation component name. The instance
 * methods work on the inherited m_element and m_modelEngine, while pasteFromClipboard is static
 * and receives its engine as an argument.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ClipboardObject;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.misc.ExtendedRules;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements methods for saving and copying of process definitions.
 */
public class ProcessModelController
	extends AbstractModelController
	implements IElementModelController
{
	/**
	 * Saves/updates a configuration element
	 */
	public IConfigurationElement saveChanges(IConfigurationElement oldElement,
						 IConfigurationElement newElement,
						 Object[] additionalData,
						 RenamedElements renamedElements,
						 IDomainVersion domainVersion)
		throws Exception
	{
		// The cast makes newElement a process definition. Its name is read once here and becomes
		// the key for every rule collection written below.
		IProcessDefinition newDef = (IProcessDefinition) newElement;
		String newName = newDef.getName();
		boolean wasRenamed = false;

		// A null oldElement means a new process, so there are no old rules to clear and no rename
		// to detect.
		if (oldElement != null) {
			IProcessDefinition pdef = (IProcessDefinition) oldElement;
			
			// If the old process was rule based, its before-started rules are cleared under the
			// old name. They are written again below from additionalData[0] under the new name,
			// which is how a rename moves them. If the new version gets an implementation
			// component, the failed-process rules are cleared as well, because nothing below will
			// rewrite them.
			if (pdef.getImplementationComponentName() == null) {
				BusinessRuleKey key = new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED,
									  pdef.getName());
				m_modelEngine.clearRules(key, domainVersion);

				if (newDef.getImplementationComponentName() != null) {		
					key = new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED,
								  pdef.getName());
					m_modelEngine.clearRules(key, domainVersion);
				}
			}

			// wasRenamed can only become true here, so the rename branch below always has a
			// non-null oldElement.
			wasRenamed = !pdef.getName().equals(newName);
		}

		// The element is placed in the "Processes" category before any rules are written. The
		// value returned from this call, not the argument, is what saveChanges returns.
		newElement = addOrReplaceElement("Processes", oldElement,
						 newElement, renamedElements,
						 domainVersion, m_modelEngine);
		// For a rule-based process, additionalData must hold these entries: [0] the before-started
		// RuleCollection, [1] the ExtendedRules of deleted rules, and optionally [2] the
		// failed-process RuleCollection with [3] its deleted rules. When more than two entries are
		// given, all four are read.
		if (newDef.getImplementationComponentName() == null) {
			BusinessRuleKey key = new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, newName);
			RuleCollection ruleCol = (RuleCollection) additionalData[0];
			m_modelEngine.setRuleCollection(key, ruleCol, domainVersion);

			ModelControllerUtils.handleDeletedRules((ExtendedRules) additionalData[1]);

			if (additionalData.length > 2) {
				BusinessRuleKey fkey = new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, newName);
				RuleCollection fruleCol = (RuleCollection) additionalData[2];
				m_modelEngine.setRuleCollection(fkey, fruleCol, domainVersion);
				ModelControllerUtils.handleDeletedRules((ExtendedRules) additionalData[3]);
			}
			else if (wasRenamed) {
				key = new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED,
							  oldElement.getName());
				RuleCollection col = domainVersion.getRuleCollection(key);
				if (col != null) {
					m_modelEngine.clearRules(key, domainVersion);
					m_modelEngine.setRuleCollection(new BusinessRuleKey(EventType.EVENT_PROCESS_FAILED, newName),
									col, domainVersion);
				}
			}
		}

		return newElement;
	}

	/**
	 * Handles the action when entities or entity groups
	 * are renamed in other places in the model.
	 */
	public ReplaceElement elementsRenamed(RenamedElements renamedElements,
					      IDomainVersion domainVersion)
		throws Exception
	{
		// Applies every relevant rename to one lazily made deep copy of m_element. It returns a
		// ReplaceElement only if something changed, and null otherwise.
		IProcessDefinition newProc = null;
		IProcessDefinition oldProc = (IProcessDefinition) m_element;
		Collection params = oldProc.getParameterTypes();
		if (params != null && params.size() > 0) {
			// Entity renames and entity-group renames are checked in one pass, because a parameter
			// type may name either.
			Vector v = new Vector(renamedElements.m_entities);
			v.addAll(renamedElements.m_groups);
			Iterator iter = v.iterator();
			while (iter.hasNext()) {
				RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
				// Matches are tested against the original parameter list, but edits go into the
				// copy. Each edit removes the old name and appends the new one at the end, so
				// order can change: [A, B] with A renamed to C becomes [B, C].
				if (params.contains(re.m_oldName)) {
					// The copy is made on the first match only. When nothing matches, no copy
					// exists and null is returned.
					if (newProc == null)
						newProc = (IProcessDefinition) oldProc.deepCopy();
					Vector newParams = new Vector(newProc.getParameterTypes());
					newParams.remove(re.m_oldName);
					newParams.add(re.m_newName);
					newProc.setParameterTypes(newParams);
				}
			}
		}

		// check the parent process name
		String parentProc = oldProc.getParentProcess();
		if (parentProc != null) {
			Vector v = new Vector(renamedElements.m_processes);
			Iterator iter = v.iterator();
			while (iter.hasNext()) {
				RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
				// A process has one parent name, so the loop stops at the first matching rename.
				if (parentProc.equals(re.m_oldName)) {
					if (newProc == null)
						newProc = (IProcessDefinition) oldProc.deepCopy();
					newProc.setParentProcess(re.m_newName);
					break;
				}
			}
		}

		if (newProc != null) {
			// The key is built from the copy's name, which renames applied here never change.
			ElementKey modelKey = ConfigurationModelUtils.constructModelKey("Processes",
									newProc.getName(),
									domainVersion);

			return new ReplaceElement(oldProc, newProc, modelKey);
		}

		return null;
	}

	/**
	 * Deletes an element from the model.
	 * This method must be overriden in descendants when the element
	 * attached to the controller uses separate stroing for rules.
	 */
	public void deleteFromModel()
		throws Exception
	{
		// Before the base class removes the element, the before-started rules are cleared in the
		// process's own domain version, found from the element itself.
		IProcessDefinition process = (IProcessDefinition) m_element;
		if (process.getImplementationComponentName() == null) {
			BusinessRuleKey key = new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED,
								  process.getName());
			m_modelEngine.clearRules(key, ConfigurationModelUtils.getDomainVersion(process));
		}

		super.deleteFromModel();
	}

	/**
	 * Returns  a copy of the element as a data object ready to be put to the clipboard.
	 */
	public ClipboardObject copyToClipboard(IResourceProvider resourceProvider)
	{
		// Without a domain version there is nowhere to read rules from, so null is returned before
		// the base copy is made.
		IDomainVersion domainVersion = ConfigurationModelUtils.getDomainVersion(m_element);
		if (domainVersion == null)
			return null;

		ClipboardObject cob = super.copyToClipboard(resourceProvider);
		IProcessDefinition procDef = (IProcessDefinition) m_element;
		if (procDef.getImplementationComponentName() == null) {
			BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED,
								  procDef.getName());
		
			RuleCollection rc = domainVersion.getRuleCollection(brk);
			if (rc != null) {
				// The rule collection becomes the only additional object, which pasteFromClipboard
				// reads as the first element.
				Vector additional = new Vector(1);
				additional.add(rc.deepCopy());
				cob.setAdditionalObjects(additional);
			}
		}

		return cob;
	}

	/**
	 * Pastes a clipboard object to the model.
	 * Implements the method in the AbstractModelController class.
	 */
	public static void pasteFromClipboard(IDomainVersion pasteVersion, ClipboardObject cob,
					      String category,
					      IModelChangeEngine modelEngine)
		throws Exception
	{
		// A deepCopy of the stored element is pasted, so the clipboard object keeps its own
		// instance. A null category keeps the copied one.
		IProcessDefinition procDef = (IProcessDefinition) cob.getCopy();
		IConfigurationElement copy = procDef.deepCopy();
		if (category != null)
			copy.setCategory(category);
		AbstractModelController.pasteElement(pasteVersion, copy, cob.getModelKey(), modelEngine);

		// If rules were copied, their first entry is stored as a fresh deepCopy under the pasted
		// copy's name in the target version.
		Collection additionalObjs = cob.getAdditionalObjects();
		if (additionalObjs != null) {
			RuleCollection rc = (RuleCollection) additionalObjs.iterator().next();
			BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED,
								  copy.getName());
			modelEngine.setRuleCollection(brk, (RuleCollection) rc.deepCopy(), pasteVersion);
		}
	}

	/**
	 * Checks integrity of the configuration elements maintained by the controller.
	 * Returns a collection of IntegrityProblem objects describing any
	 * inconsistencies detected.
	 * Can take parameters that define business rules for checking.
	 */
	public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci,
					 IDomainVersion domainVersion)
	{
		// A process with an implementation component is reported unless pdt is non-null and holds
		// a value for the Integer key 105. The parameter check runs in every case.
		Vector problems = new Vector();
		IProcessDefinition process = (IProcessDefinition) m_element;
		
		if (process.getImplementationComponentName() != null) {
			if (pdt == null || pdt.get(new Integer(105)) == null) {
				problems.add(new IntegrityProblem(process, null,
								  "Process " + process.getName() + " is implemented by custom software component." +
								  " Custom software components are not supported in the current product configuration."));
			}			
		}

		Collection c = checkBrokenProcessParameters((IProcessDefinition) m_element, domainVersion);
		if (c != null)
			problems.addAll(c);

		return problems;
	}

	/**
	 * Adds all localizable strings from the configuration element
	 * to the string collection.
	 */
	public void addLocaleStrings(HashSet strings)
	{
		// The user-facing name is the only localizable string a process contributes.
		IProcessDefinition process = (IProcessDefinition) m_element;
		ModelControllerUtils.addLocaleString(process.getUserName(), strings, false);
	}

	////////////////////////////////////////////////////////
	private static Collection checkBrokenProcessParameters(IProcessDefinition process,
							       IDomainVersion domainVersion)
	{
		// Each parameter type must name either an entity definition or an entity group in the
		// domain version. Each one that names neither adds one problem whose missing element is
		// typed IEntityDefinition. getParameterTypes must not return null here.
		Collection paramTypes = process.getParameterTypes();
		Vector problems = new Vector();

		Iterator pIter = paramTypes.iterator();
		while (pIter.hasNext()) {
			String paramName = (String) pIter.next();
			if (domainVersion.getEntityDefinition(paramName) == null &&
			    domainVersion.getEntityGroup(paramName) == null)
			{
				problems.add(new IntegrityProblem(process,
								  "Input of the process '" +
								  process.getName() + "'",
								  new IntegrityProblem.MissingElement(paramName,
												      IEntityDefinition.class,
												      null, null)));
			}
		}

		return problems;
	}
}

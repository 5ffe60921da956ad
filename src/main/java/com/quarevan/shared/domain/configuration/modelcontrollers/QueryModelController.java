/*
 * Saves query definitions, rebuilds them after elements they refer to are renamed, checks their
 * references against a domain version, and gathers their localizable strings. Most references sit
 * in the default presentation info: operations, grouping, expand, calendar, chart, kanban, refresh
 * and drag-and-drop settings. Each part is checked only when present, and each check appends to
 * one shared problems vector instead of stopping at the first fault. The form info is checked on
 * its own path, even when there is no presentation info. Saving also gathers every image name used
 * by the presentation through the static collectImages and hands the set to updateImages.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.CalendarData;
import com.quarevan.shared.data.ChartData;
import com.quarevan.shared.data.FilterAttributes;
import com.quarevan.shared.data.KanbanData;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.domain.configuration.elements.attrpres.PresentationRule;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.functions.StandardFunctionsResolver;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements methods for saving queries, model integrity checks
 * and related methods.
 */
public class QueryModelController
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
		// The element is stored first. Images are then collected from newElement, not from the
		// returned elem, into a set so that each name is passed once.
		IConfigurationElement elem = addOrReplaceElement("Queries", oldElement,
								 newElement, renamedElements,
								 domainVersion, m_modelEngine);
		// handle images for updating
		HashSet imageNames = new HashSet();
		collectImages((Query) newElement, imageNames);
		updateImages(imageNames, domainVersion);

		return elem;
	}

	/**
	 * Handles the action when entities or entity groups
	 * are renamed in other places in the model.
	 */
	public ReplaceElement elementsRenamed(RenamedElements renamedElements,
					      IDomainVersion domainVersion)
		throws Exception
	{
		// The helper returns a changed query, or null when no rename applies. A new model key is
		// built only for a changed query, from that query's name.
		Query oldQuery = (Query) m_element;
		Query newQuery = ModelControllerUtils.checkQueryAfterRename(oldQuery,
									    renamedElements,
									    domainVersion);
		if (newQuery != null) {
			ElementKey modelKey = ConfigurationModelUtils.constructModelKey("Queries",
									newQuery.getName(),
									domainVersion);

			return new ReplaceElement(oldQuery, newQuery, modelKey);
		}

		return null;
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
		// Every check adds to one problems vector, so a query with several faults reports all of
		// them in one pass.
		Query query = (Query) m_element;
		Vector problems = new Vector();
		
		// check entity/attribute names
		Collection c = ModelControllerUtils.checkBrokenQueriedEntitiesAndAttributes(query, query, null, domainVersion);
		if (c != null)
			problems.addAll(c);

		// The queried name serves as the entity context for the template, operation, grouping and
		// expand checks below.
		String queryOnName = query.getQueryOnName();
		QueryPresentationInfo info = query.getDefaultPresentation();
		if (info != null) {
			// check presentation template(if any)
			String templateName = info.getPresentationTemplateName();
			if (templateName != null) {
				ModelControllerUtils.checkBrokenTemplateReference(templateName, queryOnName, query,
										  problems, domainVersion);
			}

			// check general operations
			Vector operations = info.getItemOperations();
			if (operations != null) {
				ModelControllerUtils.checkBrokenOperations(operations,	query, queryOnName,
									   "query '" + query.getName() + "'",
									   domainVersion, problems);
			}
		
			// check panel operations
			Vector panelOpers = info.getPanelOperations();
			if (panelOpers != null) {
				ModelControllerUtils.checkBrokenOperations(panelOpers, query, queryOnName,
									   "query '" + query.getName() + "'",
									   domainVersion, problems);
			}
		
			// check grouping info
			QueryPresentationInfo.GroupingInfo gi = info.getGroupInfo();
			if (gi != null) {
				ModelControllerUtils.checkBrokenGroupInfo(gi, queryOnName, problems, query, domainVersion);
			}
			
			// check expand info
			QueryPresentationInfo.ExpandInfo ei = info.getExpandInfo();
			if (ei != null) {
				ModelControllerUtils.checkBrokenExpandInfo(ei, queryOnName, problems, query, domainVersion);
			}

			// check default item rules
			Vector<PresentationRule> rules = info.getItemRules();
			if (rules != null && rules.size() > 0) {
				for (PresentationRule pr : rules)
					ModelControllerUtils.checkBrokenPresentationRule(pr, query, problems, domainVersion);
			}

			// check calendar data
			CalendarData cd = info.getCalendarData();
			// When there is no calendar data, both process names stay null and both process checks
			// are skipped.
			String createProcName = (cd == null)? null : cd.m_createProcName;
			if (createProcName != null) {
				IProcessDefinition pdef = domainVersion.getProcessDefinition(createProcName);
				if (pdef == null) {
					problems.add(new IntegrityProblem(query,
									  "Process '" + createProcName + "' used as create appointemnts process in " +
									  query.getName(),
									  new IntegrityProblem.MissingElement(createProcName,
													      IProcessDefinition.class,
													      null, null)));
				}
			}

			String editProcName = (cd == null)? null : cd.m_editProcName;
			if (editProcName != null) {
				IProcessDefinition pdef = domainVersion.getProcessDefinition(editProcName);
				if (pdef == null) {
					problems.add(new IntegrityProblem(query,
									  "Process '" + editProcName + "' used as edit appointemnts process in " +
									  query.getName(),
									  new IntegrityProblem.MissingElement(editProcName,
													      IProcessDefinition.class,
													      null, null)));
				}
			}

			// check resource queries(if any)
			if (cd != null && cd.m_resources != null) {
				// Each resource definition with a query string is checked on its own, so one bad
				// query does not hide problems in the others.
				for (CalendarData.ResourceDefinition rd : cd.m_resources) {
					if (rd.m_queryStr != null) {
						// A resource query that cannot be parsed adds an integrity problem. Only
						// queries that parse are checked further.
						try {
							Query q = Query.createFromRuleLanguageString(rd.m_queryStr);
							c = ModelControllerUtils.checkBrokenQueriedEntitiesAndAttributes(q, q,
															 "Query used in resource definition of caledar data",
															 domainVersion);
							if (c != null)
								problems.addAll(c);
						}
						catch (Exception e) {
							problems.add(new IntegrityProblem(query,
											  "Query used in resource definition of caledar data in query " +
											  query.getName() + " cannot be parsed: " + e.getMessage(),
											  (IntegrityProblem.MissingElement) null));
						}
					}
				}
			}

			// check refresh data info
			String refreshProcs = info.getRefreshProcesses();
			// The refresh strings are passed unparsed to the helpers, which report against
			// m_element.
			if (refreshProcs != null)
				ModelControllerUtils.checkRefreshProcesses(refreshProcs, problems, m_element, domainVersion);

			String refreshObjs = info.getRefreshObjects();
			if (refreshObjs != null)
				ModelControllerUtils.checkRefreshObjects(refreshObjs, problems, m_element, domainVersion);

			// check refresh implementation process
			String procName = info.getRefreshImplementationProcess();
			if (procName != null) {
				IProcessDefinition pdef = domainVersion.getProcessDefinition(procName);
				if (pdef == null) {
					problems.add(new IntegrityProblem(query,
									  "Process '" + procName + "' mentioned in auto-refresh processes in query " +
									  query.getName(),
									  new IntegrityProblem.MissingElement(procName,
													      IProcessDefinition.class,
													      null, null)));
				}
			}
			
			
			// check chart data
			ChartData chartData = info.getChartData();
			// Chart attributes are checked against the entity the query runs on; see
			// checkChartData.
			if (chartData != null)
				checkChartData(chartData, query, problems, domainVersion);

			// check drag & drop support
			QueryPresentationInfo.DragDropSupport dd = info.getDragDropSupport();
			if (dd != null)
				ModelControllerUtils.checkDragDrop(dd, query, problems, domainVersion);
			
			// check kanban board data
			KanbanData kd = info.getKanbanData();
			// The attribute is checked as a path built from the queried name, e.g. "Order" and
			// "Status" give "Order.Status".
			if (kd != null) {
				HashSet paths = new HashSet();
				paths.add(query.getQueryOnName() + "." + kd.m_attrName);
				Collection p = ModelControllerUtils.checkBrokenAttributePaths(query, paths,
											      "Attribute " + kd.m_attrName +
											      " used in Kanban board of query " + query.getName(),
											      domainVersion);
				if (p != null)
					problems.addAll(p);

				if (kd.m_procName != null) {
					if (domainVersion.getProcessDefinition(kd.m_procName) == null) {
						problems.add(new IntegrityProblem(query,
										  "Process '" + kd.m_procName +
										  "' used in Kanban properties in query " + query.getName(),
										  new IntegrityProblem.MissingElement(kd.m_procName,
														      IProcessDefinition.class,
														      null, null)));
					}
				}
			}
		}

		Query.FormInfo fi = query.getFormInfo();
		if (fi != null) {
			// Without an explicit form owner, the form is looked up on the queried business
			// object.
			String formOwner = (fi.m_formOwner == null)? query.getQueryOnName() : fi.m_formOwner;
			IEntityDefinition def = domainVersion.getEntityDefinition(formOwner);
			if (def == null) {
				problems.add(new IntegrityProblem(query,
								  "Business object '" + formOwner + "' used as form owner in query " +
								  query.getName(),
								  new IntegrityProblem.MissingElement(formOwner,
												      IEntityDefinition.class,
												      null, null)));
			}
			else {
				// This runs only when the owner exists, so a missing owner gives one problem and
				// no second one for its form.
				if (ConfigurationModelUtils.findElementByName(def.getForms(),
									      fi.m_formName) == null)
				{
					problems.add(new IntegrityProblem(query,
									  com.quarevan.shared.utils.Utils.addApostrophe(query.getName(), false, false),
									  new IntegrityProblem.MissingElement(fi.m_formName,
													      EntityForm.class,
													      null, null)));
				}
			}
		}

		return problems;
	}

	/**
	 * Adds all localizable strings from the configuration element
	 * to the string collection.
	 */
	public void addLocaleStrings(HashSet strings)
	{
		// Without presentation info, only prompt names from prompted attributes are collected.
		Query query = (Query) m_element;
		QueryPresentationInfo info = query.getDefaultPresentation();
		if (info != null) {
			ModelControllerUtils.addLocaleString(info.getDisplayMsg(), strings, false);
			FilterAttributes fas = info.getFilterAttributes();
			if (fas != null) {
				// When filter attributes are present, their title vector must not be null, and
				// each title is added.
				Vector attrTitles = fas.getAttributeTitles();
				Iterator iter = attrTitles.iterator();
				while (iter.hasNext()) {				
					String title = (String) iter.next();
					ModelControllerUtils.addLocaleString(title, strings, false);
				}
			}
			
			ModelControllerUtils.addOperationsLocaleStrings(info.getItemOperations(), strings);
			ModelControllerUtils.addOperationsLocaleStrings(info.getPanelOperations(), strings);
			ModelControllerUtils.addLocaleStringsFromToolbars(info.getPanelToolbars(), strings);
			ModelControllerUtils.addLocaleStrings(info.getPanelHeader(), strings);

			// Each display option must be non-null. Its column label, group name and summary are
			// added only when set.
			AttributeDisplayOptions[] ado = info.getAttrsToReturn();
			if (ado != null) {
				for (int i = 0; i < ado.length; i++) {
					if (ado[i].m_columnLabel != null) {
						ModelControllerUtils.addLocaleString(ado[i].m_columnLabel, strings, false);
					}
					if (ado[i].m_groupName != null)
						ModelControllerUtils.addLocaleString(ado[i].m_groupName, strings, false);
					if (ado[i].m_summary != null)
						ModelControllerUtils.addLocaleString(ado[i].m_summary, strings, false);
				}
			}
		
			// check locale strings in tour
			Tour tour = info.getTour();
			if (tour != null)
				ModelControllerUtils.addLocaleStrings(tour, strings);

			// add operation menu button text
			ModelControllerUtils.addLocaleString(info.getItemOperationsMenuButtonText(), strings, false);
		}
		
		// collect prompts from promted attributes
		Vector promptedAttrs = query.getPromptedAttributes(new StandardFunctionsResolver());
		if (promptedAttrs != null && promptedAttrs.size() > 0) {
			Iterator iter = promptedAttrs.iterator();
			while (iter.hasNext()) {
				Query.PromptedAttribute pAttr = (Query.PromptedAttribute) iter.next();
				if (pAttr.m_promptName != null) {
					ModelControllerUtils.addLocaleString(com.quarevan.shared.utils.Utils.insertSpacesBeforeCapitals(pAttr.m_promptName, true),
									     strings, false);
				}
			}
		}
		
	}

	/////////////////////////////////////////////////////////////
	private void checkChartData(ChartData data, Query query,
				    Collection problems, IDomainVersion domainVersion)
	{
		// The queried name is resolved to an entity name first. If no entity definition matches,
		// the method returns without adding anything.
		String entityName = (new DomainVersionHelper(domainVersion)).getEntityName(query.getQueryOnName());
		IEntityDefinition def = domainVersion.getEntityDefinition(entityName);
		if (def == null)
			return;

		Vector attrNames = data.getAttributeNames();
		Iterator iter = attrNames.iterator();
		while (iter.hasNext()) {
			String attrName = (String) iter.next();
			// "ID" is skipped without an attribute lookup, so it is never reported as missing.
			if (attrName.equals("ID"))
				continue;
			
			// Each other chart attribute must match an attribute of the entity by name. Each miss
			// adds one problem.
			EntityAttribute ea = (EntityAttribute)
				ConfigurationModelUtils.findElementByName(def.getAttributes(), attrName);
			if (ea == null) {
				problems.add(new IntegrityProblem(query,
								  "Attribute '" + attrName + "' used in the presentation data(charts) in query " +
								  query.getName(),
								  new IntegrityProblem.MissingElement(attrName, EntityAttribute.class, null, null)));
			}
		}
	}
	
	//////////////////////////////////////////////
	static void collectImages(Query query, HashSet imageNames)
	{
		// Without presentation info, nothing is added. Null image names from chart data or the
		// menu button are skipped, and the set drops duplicates.
		QueryPresentationInfo info = query.getDefaultPresentation();
		if (info != null) {
			// collect images from operations, panel header and toolbars
			collectImageNamesFromOperations(info.getItemOperations(), imageNames);
			collectImageNamesFromOperations(info.getPanelOperations(), imageNames);
			collectImageNamesFromPanelHeader(info.getPanelHeader(), imageNames);
			collectImageNamesFromPanelToolbars(info.getPanelToolbars(), imageNames);

			// add images from chart data
			ChartData cd = info.getChartData();
			if (cd != null) {
				String bgndImage = cd.getBgndImage();
				if (bgndImage != null)
					imageNames.add(bgndImage);
			}

			String iombImage = info.getItemOperationsMenuButtonImageName();
			if (iombImage != null)
				imageNames.add(iombImage);
		}
	}
}

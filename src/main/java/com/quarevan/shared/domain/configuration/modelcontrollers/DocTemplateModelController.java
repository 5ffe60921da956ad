/*
 * Keeps document template definitions in the configuration model in step with edits and renames,
 * and reports their integrity problems. Saving delegates to the shared add-or-replace helper under
 * the "DocTemplates" category. On renames, the query is checked first, whether it is held as an
 * embedded Query or as a query name, and the presentation template second. The first change
 * deep-copies the held element, later changes edit that copy, and a ReplaceElement comes back only
 * if something changed. Integrity checking covers the query, the template and, when key 110 is
 * missing from the product data table, the template's engine type.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.data.CommonConstants;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.DocTemplateDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class DocTemplateModelController extends AbstractModelController implements IElementModelController {

    public IConfigurationElement saveChanges(
        IConfigurationElement oldElement,
        IConfigurationElement newElement,
        Object[] additionalData,
        RenamedElements renamedElements,
        IDomainVersion domainVersion)
        throws Exception {
        return addOrReplaceElement(
            "DocTemplates",
            oldElement,
            newElement,
            renamedElements,
            domainVersion,
            m_modelEngine);
    }

    /**
     * checks if any elements referenced in this element have been renamed and rebuilds the element if so. 
     */
    public ReplaceElement elementsRenamed(RenamedElements renamedElements, IDomainVersion domainVersion)
        throws Exception {

        // m_element, held by the base class, is only read here; every change goes to the deep copy
        // in newDoc, so the original stays intact for the ReplaceElement.
        IDocTemplateDefinition oldDoc = (IDocTemplateDefinition) m_element;
        IDocTemplateDefinition newDoc = null;

        // query
        Object o = oldDoc.getQuery();
        if (o instanceof Query) {
            Query newQuery =
                ModelControllerUtils.checkQueryAfterRename((Query) o, renamedElements, domainVersion);
            if (newQuery != null) {
                if (newDoc == null)
                    newDoc = (IDocTemplateDefinition) oldDoc.deepCopy();
                newDoc.setQuery(newQuery);
            }
        } else if (o instanceof String) {
            String queryName = (String) o;
            Iterator iter = renamedElements.m_queries.iterator();
            while (iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
                // Matching is against the original query name, so if two rename entries share that
                // old name, the later entry's new name is the one kept.
                if (re.m_oldName.equals(queryName)) {
                    if (newDoc == null)
                        newDoc = (IDocTemplateDefinition) oldDoc.deepCopy();
                    newDoc.setQuery(re.m_newName);
                }
            }
        }

        // template
        DataPresentationTemplate newTemplate =
            ModelControllerUtils.checkTemplateAfterRename(
                oldDoc.getTemplate(),
                null,
                m_modelEngine,
                renamedElements,
                domainVersion);
        // A non-null result is a rebuilt template, which is set through DocTemplateDefinitionImpl,
        // so the deep copy must be of that class.
        if (newTemplate != null) {
            if (newDoc == null)
                newDoc = (IDocTemplateDefinition) oldDoc.deepCopy();
            ((DocTemplateDefinitionImpl) newDoc).setTemplate(newTemplate);
        }

        if (newDoc != null) {
            // The key uses the copy's name in the "DocTemplates" category, the same category
            // saveChanges uses.
            ElementKey modelKey =
                ConfigurationModelUtils.constructModelKey(
                    "DocTemplates",
                    newDoc.getName(),
                    domainVersion);

            return new IElementModelController.ReplaceElement(oldDoc, newDoc, modelKey);
        }

        return null;
    }

    public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci, IDomainVersion domainVersion) {
        IDocTemplateDefinition tdef = (IDocTemplateDefinition) m_element;
        Vector results = new Vector();

        // check query name
        
        Object o = tdef.getQuery();
        if (o instanceof Query) {
        	Query thisQuery = (Query)o;
	        String thisName = thisQuery.getName();
	        // An unnamed query is embedded in the template, so its entities and attributes are
	        // checked directly, with msg as the problem prefix. A named query, like a plain name
	        // string, goes to checkBrokenQuery, which adds any problems straight into results.
	        if (thisName == null) {
	            String msg = "Query in document template '" + m_element.getName() + "'";
	            // unnamed query: check its entities and attributes
	            Collection r = ModelControllerUtils.checkBrokenQueriedEntitiesAndAttributes(thisQuery, tdef, msg, domainVersion);
	            if (r != null)
	                results.addAll(r);
	        } else {
	        	ModelControllerUtils.checkBrokenQuery(thisName, results, tdef, tdef.getName(), domainVersion);
	        }
        } else if (o instanceof String) {
        	ModelControllerUtils.checkBrokenQuery((String)o, results, tdef, tdef.getName(), domainVersion);
        }
        
        // template
        ModelControllerUtils.checkBrokenTemplate(tdef.getTemplate(), tdef, false, results, domainVersion);

        // check engine type support
        if (pdt == null || pdt.get(new Integer(110)) == null) {
            // Reached when there is no product data table or it has no entry for key 110. Any
            // template type that CommonConstants does not count as a standard document engine then
            // yields one problem.
            if (!CommonConstants.isStandardDocEngine(tdef.getTemplate().getType()))
                results.add(
                    new IntegrityProblem(
                        tdef,
                        null,
                        "Document template "
                            + tdef.getName()
                            + " is of non-standard type "
                            + "which is not supported in the current product configuration."));
        }
        
        // The vector is returned even when it is empty, so this method never returns null.
        return results;
    }

    /**
     * Copies the template's locale strings into the caller's set; nothing is added when the
     * template or its string set is null.
     */
    public void addLocaleStrings(HashSet strings) {
        DataPresentationTemplate template = ((IDocTemplateDefinition) m_element).getTemplate();
        if (template != null) {
            HashSet localeStrings = template.getLocaleStrings();
            if (localeStrings != null)
                strings.addAll(localeStrings);
        }
    }

}

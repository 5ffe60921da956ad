/*
 * Gives every element of a model up to version 0.11 an id drawn from its own container: entity
 * definitions, their attributes, forms and form sections, then document templates and access
 * levels. Each container is looked up by an ElementKey name, either in the domain version or in
 * the owning element, and its generateId is called once per child, with each child numbered after
 * its parent. The whole pass runs in one try block, so the first exception ends it, leaves the
 * rest as they were and reports nothing.
 */
package com.quarevan.shared.domain.configuration.filing;

import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.AbstractElementContainer;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.AttributesContainer;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityFormSection;
import com.quarevan.shared.domain.configuration.elements.EntityFormsContainer;
import com.quarevan.shared.domain.configuration.elements.FormSectionsContainer;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class Version11Resolver implements IDomainVersionResolver
{
	/**
	 * Together with getMaxVersion this gives the range 0.0 to 0.11 of model versions this resolver
	 * handles.
	 */
	public VersionInfo getMinVersion()
	{
		return new VersionInfo(0, 0);
	}
	
	public VersionInfo getMaxVersion()
	{
		return new VersionInfo(0, 11);
	}
	
	public void resolveVersion(IDomainVersion domainVersion)
	{
		// Assign IDs for everything
		try {
		
		    // The container is fetched once before the loop and reused for every entity
		    // definition; if the Entities element is of another type, the cast throws and the
		    // whole pass ends.
		    AbstractElementContainer ec = (AbstractElementContainer) domainVersion.getElement(new ElementKey("Entities"));
		    Map defs = domainVersion.getEntityDefinitions();
		    Iterator iter = defs.values().iterator();
		    while (iter.hasNext())
		    {
			    EntityDefinitionImpl def = (EntityDefinitionImpl) iter.next();
			    def.setId(ec.generateId(def));
			    
			    // Attributes
			    Collection attrs = def.getAttributes();
			    // An entity with a null attribute or form collection is skipped for that kind
			    // only, after its own id has already been set.
			    if (attrs != null)
			    {
			        // Attributes
			        AttributesContainer ac = (AttributesContainer) def.getElement(new ElementKey("Attributes"));	
			        for (Iterator it = attrs.iterator(); it.hasNext();)
			        {
			            EntityAttribute ea = (EntityAttribute) it.next();
			            ea.setId(ac.generateId(ea));
			        }
			    }
			    // Forms       
			    Collection forms = def.getForms();
			    if (forms != null)
			    {
			        // Forms
				    EntityFormsContainer efc = (EntityFormsContainer) def.getElement(new ElementKey("EForms"));
	
			        for (Iterator fIter = forms.iterator(); fIter.hasNext();)
			        {
			            EntityForm form = (EntityForm) fIter.next();
			            form.setId(efc.generateId(form));
	
			            // Sections
			            Collection formSections = form.getFormSections();
			            if (formSections != null)
			            {
			                FormSectionsContainer efsc = (FormSectionsContainer) form.getElement(new ElementKey("EFormSections"));
			                for (Iterator it = formSections.iterator(); it.hasNext();)
			                {
			                    EntityFormSection efs = (EntityFormSection) it.next();
			                    efs.setId(efsc.generateId(efs));
			                }
			            }
			        }
			    }
		    }
		
		    // Doc templates
	
		    AbstractElementContainer dc = (AbstractElementContainer) domainVersion.getElement(new ElementKey("DocTemplates"));
		    // The defs variable is reused for the templates map; only its values are read and the
		    // keys are ignored.
		    defs = domainVersion.getDocumentTemplates();
		    Iterator iter1 = defs.values().iterator();
		    while (iter1.hasNext())
		    {
			    IDocTemplateDefinition def = (IDocTemplateDefinition) iter1.next();
			    def.setId(dc.generateId(def));
		    }
	
		    // Access levels come last, so an exception in any earlier loop leaves them with their
		    // previous ids.
		    AbstractElementContainer ac = (AbstractElementContainer) domainVersion.getElement(new ElementKey("AccessLevels"));
		    defs = domainVersion.getAccessLevels();
		    Iterator iter2 = defs.values().iterator();
		    while (iter2.hasNext())
		    {
			    AccessLevel def = (AccessLevel) iter2.next();
			    def.setId(ac.generateId(def));
		    }
		
		} catch (Exception e) {
		}		
	}

	/**
	 * Accepts any domain version, whatever its state.
	 */
	public boolean canResolve(IDomainVersion domainVersion)
	{
		return true;
	}
}

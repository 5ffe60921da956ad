/*
 * Keeps a service definition consistent with the rest of a domain version. It saves edits under
 * the "DVServices" model area, rewrites the service when the process or entity it refers to has
 * been renamed, and checks that those referenced elements exist. elementsRenamed and
 * checkIntegrity both read the service from the inherited m_element, so that field must hold an
 * IServiceDefinition before either is called. Renames produce a ReplaceElement that pairs the
 * untouched original with an edited deep copy, rather than altering the stored service in place.
 */
package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.IServiceDefinition;
import com.quarevan.shared.domain.configuration.elements.ServiceDefinitionImpl;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Model controller adapter for {@link com.quarevan.shared.domain.configuration.elements.IServiceDefinition}
 *  Responsible for saving, renaming and integrity checks of service elements.
 */
public class ServiceModelController extends AbstractModelController implements IElementModelController
{

	public IConfigurationElement saveChanges(final IConfigurationElement oldElement, final IConfigurationElement newElement,
			final Object[] params, final RenamedElements modificationList, final IDomainVersion version) throws Exception
	{
		// Delegates to the inherited helper with the "DVServices" area name and the shared model
		// engine; the same area name keys the replacement built in elementsRenamed.
		return addOrReplaceElement("DVServices",oldElement,newElement,modificationList,version,m_modelEngine);
	}

	public ReplaceElement elementsRenamed(final RenamedElements modificationList, final IDomainVersion version) throws Exception
	{
		IServiceDefinition oldService = (IServiceDefinition)m_element;
		// Stays null until a rename actually touches this service, so a service with no matching
		// renames makes the method return null and no copy is made.
		IServiceDefinition newService = null;

		// Every renamed process is compared against the original's implementing process; if
		// several entries share that old name, the last one's new name wins because each match
		// calls the setter again.
		for(Iterator iter = modificationList.m_processes.iterator(); iter.hasNext(); )
		{
			RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
			if(re.m_oldName.equals(oldService.getImplementingProcess()))
			{
				// The copy is made only once, so a process rename and a reply entity rename both
				// land on the same new service.
				if(newService == null)
					newService = (IServiceDefinition)oldService.deepCopy();
				((ServiceDefinitionImpl)newService).setImplementingProcess(re.m_newName);
			}
		}

		String replyName = oldService.getServiceReplyName();
		// A service without a reply entity cannot be affected by entity renames, so the entity
		// list is skipped.
		if(replyName != null)
		{
			for(Iterator iter = modificationList.m_entities.iterator(); iter.hasNext(); )
			{
				RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
				if(re.m_oldName.equals(replyName))
				{
					if(newService == null)
						newService = (IServiceDefinition)oldService.deepCopy();
					((ServiceDefinitionImpl)newService).setServiceReplyName(re.m_newName); 
				}
			}			
		}

		if(newService != null)
		{
			// Only the process and reply references are changed on the copy, so the key is built
			// from the same service name the original had.
			ElementKey modelKey = ConfigurationModelUtils.constructModelKey("DVServices",
					newService.getName(), version);
			return new ReplaceElement(oldService, newService, modelKey);
		}
		return null;
	}
	

	/**
	 * The checks run only when pdt is non-null and has a non-null entry under the Integer key 102;
	 * otherwise the service itself is reported as unsupported. An empty result means no problems
	 * were found.
	 */
	public Collection checkIntegrity(final Hashtable pdt, final IDatabaseClientInterface dbci, final IDomainVersion version)
	{
		Vector problems = new Vector();

		IServiceDefinition sdef = (IServiceDefinition)m_element;

		if(pdt != null && pdt.get(new Integer(102)) != null)
		{
			String procName = sdef.getImplementingProcess();
			// A missing process name is reported as a plain message, while a name the version
			// cannot resolve is reported as a MissingElement for IProcessDefinition.
			if(procName == null)
				problems.add(new IntegrityProblem(sdef, null,
						"Implementing process for service " + sdef.getName() + " is not defined"));
			else
			{
				IProcessDefinition proc = version.getProcessDefinition(procName);
				if(proc == null)
					problems.add(new IntegrityProblem(sdef, "Service '" + sdef.getName() + "'",
							new IntegrityProblem.MissingElement(procName, IProcessDefinition.class, null, null)));
			}

			String reply = sdef.getServiceReplyName();
			// The reply entity is optional; only a name that does not resolve in the version is
			// reported.
			if(reply != null)
			{
				IEntityDefinition entity = version.getEntityDefinition(reply);
				if(entity == null)
					problems.add(new IntegrityProblem(sdef, "Service '" + sdef.getName() + "'",
							new IntegrityProblem.MissingElement(reply, IEntityDefinition.class, null, null)));
			}
		}
		else
		{
			problems.add(new IntegrityProblem(sdef, null,"Business version contains service " + sdef.getName() + "."
					+ " Services are not supported in the current product configuration."));
		}

		return problems;		
	}

}

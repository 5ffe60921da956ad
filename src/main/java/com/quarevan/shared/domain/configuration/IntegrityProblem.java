/*
 * Describes one integrity failure: the element affected, a text description and optional extra
 * information. When that extra information is a MissingElement, getProblemDescription builds a
 * full sentence from the stored description, the missing element's category label from
 * getClassName and its name; otherwise it returns the description unchanged. IntegrityException
 * takes its message from getProblemDescription.
 */
package com.quarevan.shared.domain.configuration;

import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IApplicationPresentation;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IEntityServiceDefinition;
import com.quarevan.shared.domain.configuration.elements.INotificationDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;

public class IntegrityProblem
{
	/**
	 * The element the problem concerns; may be null, as for problems built from a message alone.
	 */
	private IConfigurationElement m_victim;
	/**
	 * Free-form extra data; a MissingElement here switches getProblemDescription into its
	 * sentence-building mode.
	 */
	private Object m_additionalInfo;
	private String m_description;
	
	/**
	 * Identifies an element that another element uses but that could not be found, by name and
	 * class, optionally with its parent's name and class.
	 */
	public static class MissingElement
	{
		private String m_elemName;
		private Class m_elemClazz;
		private String m_parentName;
		private Class m_parentClazz;
		
		public MissingElement(String elemName, Class elemClazz, 
								String parentName, Class parentClazz)
		{
			m_elemName = elemName;
			m_elemClazz = elemClazz;
			m_parentName = parentName;
			m_parentClazz = parentClazz;
		}
		
		/**
		 * Leaves the parent name and class null.
		 */
		public MissingElement(String elemName, Class elemClazz)
		{
			m_elemName = elemName;
			m_elemClazz = elemClazz;
		}
		
		//Accessors/Mutators
		public String getName()
		{
			return m_elemName;
		}
		
		public Class getMissingElemClass()
		{
			return m_elemClazz;
		}
		
		//Static helper for classifying a config element class
		public static String getClassName(Class clazz)
		{
			// Tests run in order and the first assignable type wins, so a class matching several
			// gets the earliest label; e.g. a Query subclass gives "query", and an unmatched class
			// gives "object".
			String objectName = "object";
	        if (IEntityDefinition.class.isAssignableFrom(clazz))
	            objectName = "business object";
	        else
	        if (INotificationDefinition.class.isAssignableFrom(clazz))
	            objectName = "notification";
	        else
	        if (IProcessDefinition.class.isAssignableFrom(clazz))
	            objectName = "process";
	        else
	        if (IEntityServiceDefinition.class.isAssignableFrom(clazz))
	            objectName = "service";
	        else
	        if (Query.class.isAssignableFrom(clazz))
	            objectName = "query";
	        else
	        if (EntityAttribute.class.isAssignableFrom(clazz))
	            objectName = "attribute";
	        else
	        if (EntityGroup.class.isAssignableFrom(clazz))
	            objectName = "business object group";
	        else
	        if (IDocTemplateDefinition.class.isAssignableFrom(clazz))
	            objectName = "document template";
	        else
	        if (Rule.class.isAssignableFrom(clazz))
	        	objectName = "rule";
	        else
	        if (DataPresentationTemplate.class.isAssignableFrom(clazz))
	        	objectName = "presentation";
	        else
	        if (EntityForm.class.isAssignableFrom(clazz))
	        	objectName = "form";
	        else
	        if (IApplicationPresentation.class.isAssignableFrom(clazz))
	        	objectName = "visual perspective";
	        else
	        if (AccessLevel.class.isAssignableFrom(clazz))
	        	objectName = "access level";
	        
	        return objectName;
		}
		
	}
	

	
	public IntegrityProblem(IConfigurationElement victim, Object additionalInfo, String descr)
	{
		m_victim = victim;
		m_description = descr;
		m_additionalInfo = additionalInfo;
	}
	
	
	/**
	 * The description given here names the victim, e.g. "rule 'Limit'", which
	 * getProblemDescription places before the missing-element clause.
	 */
	public IntegrityProblem(IConfigurationElement victim, String victimDescr, MissingElement missing)
	{
		m_victim = victim;
		m_description = victimDescr;
		m_additionalInfo = missing;	
	}
	
	//Accessors/Mutators
	public IConfigurationElement getVictim()
	{
		return m_victim;
	}
	
	public void setVictim(IConfigurationElement victim)
	{
		m_victim = victim;
	}
	
	public String getProblemDescription()
	{
		// Example: description "process 'Approve'" with a missing Rule named Limit gives "process
		// 'Approve' uses rule 'Limit' which has not been found".
		if (isMissingElementProblem())
		{
			MissingElement missing = (MissingElement)m_additionalInfo;
			return m_description + " uses " + MissingElement.getClassName(missing.getMissingElemClass())
						+ " '" + missing.getName() + "'" + " which has not been found";
		}
		else
		{
			return m_description;
		}
	}
	
	/**
	 * Returns the stored text alone, without the missing-element clause.
	 */
	public String getDescription()
	{
		return m_description;
	}
	
	public void setDescription(String d)
	{
		m_description = d;
	}
	
	public Object getAdditionalInfo()
	{
		return m_additionalInfo;
	}
	
	//Convenience methods for Additional Info
	public boolean isMissingElementProblem()
	{
		return m_additionalInfo instanceof MissingElement;
	}
	
	public MissingElement getMissingElement()
	{
		// Returns null rather than throwing when the extra information is something else.
		return isMissingElementProblem() ? (MissingElement)m_additionalInfo : null;
	}
	
	
	// Overrides
	//
	
	public boolean equals(Object o)
	{
		if (!(o instanceof IntegrityProblem))
			return false;
		
        IntegrityProblem that = (IntegrityProblem)o;
		// Victims must be the same instance or both null; the elements' own equals is not
		// consulted.
		if ((     this.m_victim == null && that.m_victim != null) 
				|| (this.m_victim != null && that.m_victim == null)
				|| (this.m_victim != that.m_victim))
			return false;
		
		// String.valueOf maps null to "null", so two null descriptions match; the additional
		// information takes no part in equality.
		if (!String.valueOf(this.m_description).equals(String.valueOf(that.m_description)))
			return false;

		
		return true;	
	}
}

/*
 * Keeps entity definitions in the inherited string-keyed table and rejects, on insert, any
 * definition without a storage name or attributes. asDataObject writes the table as an "Elems"
 * array of Key/Value records, each wrapping one entity's own DataObject. initialiseFromDataObject
 * reads that array back into new EntityDefinitionImpl objects and restores the maximum id,
 * recomputing it from the loaded elements when it is absent. deepCopy round-trips through this
 * DataObject form. toXML concatenates each entity's XML except for reserved names.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.CommonConstants;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;
import com.quarevan.shared.xml.IXMLHelper;

import java.util.Iterator;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class EntitiesContainer extends HashtableContainer implements IDomainVersionContainer {
	
	public EntitiesContainer(String name) {
		super(name);
	}
	
	public EntitiesContainer() {}
	
	/**
	 * Copies by writing this container to a DataObject and reading it into a new one under a fixed
	 * product version of "0.34". Each entity is rebuilt as a new EntityDefinitionImpl whose parent
	 * is the copy. Returns null if reading fails.
	 */
	public IConfigurationElement deepCopy() {
		EntitiesContainer copy = new EntitiesContainer();
		try {
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi),vi);
			return copy;
		}
		catch (DataObjectException e) {
			return null;
		}
	}
	
	public void notifyImported() {
		// Nothing to do.
	}
	
	/**
	 * Only IEntityDefinition elements are checked; any other element goes straight to the
	 * superclass.
	 */
	public void putElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException,ResourceUnavailableException {
		if (element instanceof IEntityDefinition) {
			validateEntityDefinition((IEntityDefinition)element);
		}
		super.putElement(key, element, generateId);
	}
	
	/**
	 * Throws when persistence info is missing, its storage name is null or empty, or the
	 * definition has no attributes.
	 */
	private void validateEntityDefinition(IEntityDefinition def) throws DomainException {
		PersistenceInfo pInfo = def.getPersistenceInfo();
		if (pInfo==null || pInfo.m_storageName==null || pInfo.m_storageName.length()==0 || def.getAttributeCount()==0) {
			throw new DomainException("Storage type or attributes for the entity "+def.getName()+" not defined");
		}
		def.isIntelligent();
	}
		
	/**
	 * Every stored element is cast to IEntityDefinition, so any other element type throws
	 * ClassCastException here.
	 */
	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject dob = new SimpleDataObject(m_type);
		try {
			dob.setAttributeValue("IServParam_FQN",getClass().getName());
			dob.setAttributeValue("Name",m_name);		
			dob.setAttributeValue(ATTR_MAX_ID,new Long(m_maxId));
			if (m_table.size()!=0) {
				// One Key/Value record per table key. "Value" is a one-element array holding that
				// entity's DataObject.
				DataObject eDobs[];
				eDobs = new DataObject[m_table.size()];
				int i=0;
				for (Iterator iter=m_table.keySet().iterator();iter.hasNext();) {
					String key = (String)iter.next();
					IEntityDefinition elem = (IEntityDefinition)m_table.get(key);
					eDobs[i] = new SimpleDataObject(m_elementsType);
					eDobs[i].setAttributeValue("Key",key);
					DataObject d[] = new DataObject[1];
					d[0] = elem.asDataObject(productVersion);
					eDobs[i].setAttributeValue("Value",d);
					i++;
				}
				dob.setAttributeValue("Elems",eDobs);
			}
			else {
				// An empty table writes null, which initialiseFromDataObject treats as no
				// elements.
				dob.setAttributeValue("Elems",null);
			}
		}
		catch (InvalidParameterException e) {}
		return dob;
	}
	
	/**
	 * If the name is missing, the current name is kept. The table is not cleared first, so loaded
	 * keys are added to existing entries or overwrite them.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
		try { m_name = (String)dob.getAttributeValue("Name"); } catch (InvalidParameterException ipe) { System.err.println("Parameter for name is not defined in the data object for entities container. Using default value"); }
		DataObject eDobs[]=null;
		try{
			eDobs = (DataObject[])dob.getAttributeValue("Elems");
		}
		catch (InvalidParameterException ipe) { System.err.println("No elements are defined in the data object for entities container."); }
		if (eDobs!=null && eDobs.length>0) {
			for (int i=0;i<eDobs.length;i++) {
				try {
					String key = (String)eDobs[i].getAttributeValue("Key");
					DataObject[]  d = (DataObject[])eDobs[i].getAttributeValue("Value");
					// Records with a null key or an empty value are skipped. Any exception while
					// building one entity is logged, and only that entity is dropped.
					if (key!=null && d!=null && d.length>0) {
						EntityDefinitionImpl elem = new EntityDefinitionImpl();
						elem.initialiseFromDataObject(d[0], productVersion);
						// Each loaded entity gets this container as its parent.
						elem.setParent(this);
						m_table.put(key,elem);
					}
				}
				catch (Exception e) { System.err.println("Exception thrown processing element in the data object for entities container. Ignoring the element");}
			}
		}
		// Uses the stored maximum id when present. Otherwise it recomputes the maximum from the
		// elements just loaded.
		try { 
			Long l = (Long)dob.getAttributeValue(ATTR_MAX_ID); 
			m_maxId = l==null ? this.getMaxId(m_table.values()) : l.longValue();
		}
		catch (InvalidParameterException ipe) { m_maxId = this.getMaxId(m_table.values()); }
	}
	
	/**
	 * Each non-reserved entity contributes its own XML followed by CRLF, in the table's iteration
	 * order.
	 */
	public String toXML(int spaces, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
		for (Iterator iter=m_table.values().iterator();iter.hasNext();) {
			IEntityDefinition def = (IEntityDefinition)iter.next();
			if (!CommonConstants.isReservedObjectName(def.getName())) {
				buffer.append(def.toXML(spaces, helper)).append("\r\n");
			}
		}
		return buffer.toString();
	}

	/**
	 * The element type is filled before the container type refers to it. "Value" takes its type
	 * from a fresh EntityDefinitionImpl. Any exception is only logged, so a partly built type may
	 * remain.
	 */
	protected void initType() {
		m_type = new SDOType("EntitiesContainer1");		
		m_elementsType = new SDOType("EntitiesContainer1Elements");
		
		try {
			m_elementsType.addAttribute("Key",SDOType.STRING);
			m_elementsType.addAttribute("Value",(new EntityDefinitionImpl()).getSDOType());				
			m_type.addAttribute("IServParam_FQN",SDOType.STRING);
			m_type.addAttribute("Name",SDOType.STRING);
			m_type.addAttribute("Elems",this.m_elementsType);
			m_type.addAttribute(ATTR_MAX_ID,SDOType.INT64);
		}
		catch (Exception e) { System.err.println("Exception initialising entity type"); }		
	}
}

/*
 * Holds document template definitions in a hashtable keyed by string and converts the whole set to
 * and from one data object. Each entry is stored as a Key/Value pair whose Value wraps the
 * definition's own data object. ATTR_MAX_ID is persisted, and when it is missing it is derived
 * again from the loaded entries through getMaxId. The XML form is the definitions' XML joined by
 * line breaks, with no enclosing element.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.xml.IXMLHelper;

import java.util.Iterator;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class DocTemplatesContainer extends HashtableContainer implements IDomainVersionContainer {
	
	public DocTemplatesContainer(String name){
		super(name);
	}
	
	public DocTemplatesContainer(){
		super();
	}

	/**
	 * Copies through a data-object round trip at version "0.34" and returns null if reading back
	 * throws DataObjectException.
	 */
	public IConfigurationElement deepCopy() {
		DocTemplatesContainer copy = new DocTemplatesContainer();
		try{
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
			return copy;
		}catch(DataObjectException doe){
			//Ignore
		}
		return null;
	}

	public void notifyImported() {
	}
	
	/**
	 * Every table value is cast to DocTemplateDefinitionImpl. An empty table writes Elems as null,
	 * which initialiseFromDataObject treats as having no entries.
	 */
	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject dob = new SimpleDataObject(m_type);
		try{
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			dob.setAttributeValue("Name", m_name);
			dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
			if (m_table.size() != 0){
				DataObject[] eDobs = new DataObject[m_table.size()];
				int i = 0;
				Iterator iter = m_table.keySet().iterator();
				while (iter.hasNext()){
					String key = (String)iter.next();
					DocTemplateDefinitionImpl elem = (DocTemplateDefinitionImpl)m_table.get(key);
					eDobs[i] = new SimpleDataObject(m_elementsType);
					eDobs[i].setAttributeValue("Key", key);
					DataObject[] d = new DataObject[1];
					d[0] = elem.asDataObject(productVersion);
					eDobs[i].setAttributeValue("Value", d);	
					i++;
				}
				dob.setAttributeValue("Elems", eDobs);
			}else{
				dob.setAttributeValue("Elems", null);
			}
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		return dob;
	}

	/**
	 * Entries are added with put and the table is not cleared first, so a repeated key replaces
	 * the old entry and other entries stay. An entry with a null key or an empty Value is skipped.
	 * Any exception while reading an entry skips only that entry, with a message. A missing name
	 * keeps the current name.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
		try{
			m_name = (String)dob.getAttributeValue("Name");
		}catch(InvalidParameterException ipe){
			System.err.println("Parameter for name is not defined in the data object for doc templates container. Using default value");
		}

		DataObject[] eDobs = null;
		try{
			eDobs = (DataObject[])dob.getAttributeValue("Elems");
		}catch(InvalidParameterException ipe){
			System.err.println("No elements are defined in the data object for doc tempates container.");
		}
		if (null != eDobs && eDobs.length > 0){
			for (int i = 0; i < eDobs.length; i++){
				try{
					String key = (String)eDobs[i].getAttributeValue("Key");
					DataObject[] d = (DataObject[])eDobs[i].getAttributeValue("Value");
					if (null != key && null != d && d.length > 0){
						DocTemplateDefinitionImpl elem = new DocTemplateDefinitionImpl();
						elem.initialiseFromDataObject(d[0], productVersion);
						elem.setParent(this);
						m_table.put(key, elem);
					}
				}catch(Exception e){
					System.err.println("Exception thrown processing element in the data object for doc templates container. Ignoring the element");
				}
			}
		}
		try{
			Long l = (Long)dob.getAttributeValue(ATTR_MAX_ID);
			m_maxId = null == l ? getMaxId(m_table.values()) : l.longValue();
		}catch(InvalidParameterException ipe){
			m_maxId = getMaxId(m_table.values());
		}
	}

	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
		Iterator iter = m_table.values().iterator();
		while (iter.hasNext()){
			IDocTemplateDefinition tdef = (IDocTemplateDefinition)iter.next();
			buffer.append(tdef.toXML(ident, helper));
			buffer.append("\r\n");
		}
		return buffer.toString();
	}

	/**
	 * Building the Value attribute creates a DocTemplateDefinitionImpl, which also sets up that
	 * class's shared type.
	 */
	protected void initType() {
		m_type = new SDOType("DocTemplatesContainer");
		m_elementsType = new SDOType("DocTemplatesContainerElements");
		try{
			m_elementsType.addAttribute("Key", SDOType.STRING);
			m_elementsType.addAttribute("Value", (new DocTemplateDefinitionImpl()).getSDOType());
			m_type.addAttribute("IServParam_FQN", SDOType.STRING);
			m_type.addAttribute("Name", SDOType.STRING);
			m_type.addAttribute("Elems", m_elementsType);
			m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
		}catch(Exception e){
			//Ignore
		}
	}

}

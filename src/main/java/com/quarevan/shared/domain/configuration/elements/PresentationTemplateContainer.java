/*
 * Stores data presentation templates keyed by string and moves them to and from openadaptor data
 * objects using a schema built in initType. asDataObject writes the name, class name, max id and
 * one Key/Value record per template. initialiseFromDataObject reads that layout back into the
 * inherited table, and deepCopy chains the two, so a copy holds only what survives the round trip.
 * getCombinedResourceKey derives a resource key for a template from the kind of parent this
 * container has.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.VersionInfo;

import java.util.Collection;
import java.util.Iterator;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class PresentationTemplateContainer
    extends HashtableContainer {

	public PresentationTemplateContainer(String pName) {
		super(pName);
	}

	/**
	 * Leaves the name unset; loading fills it later from the Name attribute when that attribute is
	 * defined.
	 */
	public PresentationTemplateContainer() {

	}

	/**
	 * Names the container and then fills it through setElements from the given collection, passing
	 * the prototype container along.
	 */
	public PresentationTemplateContainer(String name, Collection presentations, PresentationTemplateContainer pPrototypeContainer){
		super(name);
		setElements(presentations, pPrototypeContainer);
	}

    public String getCombinedResourceKey(DataPresentationTemplate pTemplate) {
        String key = null;
        // The IEntityDefinition test runs first, so it wins if a parent matches both branches;
        // each branch combines its category, the parent's id and the template's group key from
        // that parent type's helper.
        if (m_parent instanceof IEntityDefinition) {
            ElementKey groupKey = EntityDefinitionImpl.getResourceGroupKey(pTemplate);
            return ConfigurationModelUtils.createCombinedResourceKey("Entities", ((IEntityDefinition) m_parent).getId(), groupKey);
        }
        else if (m_parent instanceof EntityGroup) {
            ElementKey groupKey = EntityGroup.getResourceGroupKey(pTemplate);
            return ConfigurationModelUtils.createCombinedResourceKey("Groups", ((EntityGroup) m_parent).getId(), groupKey);
        }
        // Any other parent, or no parent, yields null.
        return key;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quarevan.shared.domain.configuration.IConfigurationElement#deepCopy()
     */
    public IConfigurationElement deepCopy() {
        // Round-trips this container through asDataObject and initialiseFromDataObject under a
        // fixed version string; a DataObjectException while loading makes the copy null.
        PresentationTemplateContainer copy = new PresentationTemplateContainer();
        try {
            VersionInfo vi = new VersionInfo();
            vi.fromString("0.34");
            copy.initialiseFromDataObject(asDataObject(vi), vi);
            return copy;
        } catch (DataObjectException e) {
            return null;
        }
    }

    public DataObject asDataObject(VersionInfo productVersion) {
        // The whole body shares one try, so an InvalidParameterException stops filling but the
        // partial record is still returned.
        DataObject dob = new SimpleDataObject(m_type);
        try {
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue("Name", m_name);
            dob.setAttributeValue(ATTR_MAX_ID, new Long(m_maxId));
            // Each template becomes a record with its key and a one-element Value array; for three
            // templates Elems holds three such records, and an empty table writes null.
            if (m_table.size() != 0) {
                DataObject eDobs[] = new DataObject[m_table.size()];
                int i = 0;
                Iterator iter = m_table.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    DataPresentationTemplate elem = (DataPresentationTemplate) m_table.get(key);
                    eDobs[i] = new SimpleDataObject(m_elementsType);
                    eDobs[i].setAttributeValue("Key", key);
                    DataObject[] d = new DataObject[1];
                    d[0] = elem.asDataObject(productVersion);
                    eDobs[i].setAttributeValue("Value", d);
                    i++;
                }
                dob.setAttributeValue("Elems", eDobs);
            }
            else {
                dob.setAttributeValue("Elems", null);
            }
        } catch (InvalidParameterException e) {
        }
        return dob;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quarevan.shared.domain.configuration.IConfigurationElement#initialiseFromDataObject
     */
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
        try {
            // A missing Name keeps the existing m_name.
            m_name = (String) dob.getAttributeValue("Name");
        }
        catch (InvalidParameterException ipe) {
            System.err.println("Parameter for name is not defined in the data object for attributes container. Using default value");
        }
        DataObject eDobs[] = null;
        try {
            eDobs = (DataObject[]) dob.getAttributeValue("Elems");
        }
        catch (InvalidParameterException ipe) {
            System.err.println("No elements are defined in the data object for attributes container.");
        }
        // Missing or empty Elems leaves the table untouched; otherwise put adds to what is already
        // there, and a repeated key is overwritten by the later entry.
        if (eDobs != null && eDobs.length > 0) {
            for (int i = 0; i < eDobs.length; i++) {
                try {
                    // A null key or empty Value skips the entry, only d[0] is loaded, and any
                    // exception is confined to this entry so the rest still load.
                    String key = (String) eDobs[i].getAttributeValue("Key");
                    DataObject[] d = (DataObject[]) eDobs[i].getAttributeValue("Value");
                    if (key != null && d != null && d.length > 0) {

                    	DataPresentationTemplate elem = new DataPresentationTemplate();
                        elem.initialiseFromDataObject(d[0], productVersion);
                        // Each loaded template gets this container as parent before it is stored.
                        elem.setParent(this);
                        m_table.put(key, elem);

                    }
                }
                catch (Exception e) {
                    // bad data - will just be ignored
                    System.err.println("Exception thrown processing element in the data object for attributes container. Ignoring the element");
                }
            }
        }
        try {
            // A null or undefined stored max id is recomputed by getMaxId over the templates just
            // loaded; a present value is trusted as stored.
            Long l = (Long) dob.getAttributeValue(ATTR_MAX_ID);
            if (l == null) {
                m_maxId = getMaxId(m_table.values());
            }
            else {
                m_maxId = l.longValue();
            }
        }
        catch (InvalidParameterException ipe) {
            m_maxId = getMaxId(m_table.values());
        }

    }

    protected void initType() {
        m_type = new SDOType ("PresentationTemplateContainer");
        // Value takes the SDO type of a new DataPresentationTemplate; any exception while adding
        // attributes is caught, leaving the types with only the attributes added before it.
        m_elementsType = new SDOType ("PresentationTemplateContainerElements");
        try {
            m_elementsType.addAttribute ("Key", SDOType.STRING);
            m_elementsType.addAttribute ("Value", new DataPresentationTemplate().getSDOType());

            m_type.addAttribute ("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute ("Name", SDOType.STRING);
            m_type.addAttribute ("Elems", m_elementsType);
            m_type.addAttribute (ATTR_MAX_ID, SDOType.INT64);
        }catch(Exception e) {

        }
    }


}

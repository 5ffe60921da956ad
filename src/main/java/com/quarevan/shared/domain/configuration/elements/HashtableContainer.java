/*
 * Stores configuration elements in a Hashtable keyed by the first component of an ElementKey. A
 * longer key is resolved by looking up its first component and passing key.truncate(1) to that
 * child, provided the child is an IElementContainer. Put, set, replace and remove record
 * ElementUpdateInfo on the elements they touch (INSERT, DELETE) and mark this container MODIFY, so
 * every container on the key's path records the change. Ids come from the inherited generateId and
 * m_maxId, which deepCopy and setElements carry over. There is no XML or data-object form: toXML
 * returns an empty string, asDataObject returns null and initialiseFromDataObject throws.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.IIdSupport;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.xml.IXMLHelper;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;

public class HashtableContainer
	extends AbstractElementContainer
	implements IElementContainer
{
	/**
	 * Raw table mapping key components to IConfigurationElement values; Hashtable throws
	 * NullPointerException on a null key or value, so a null element or key component fails on
	 * insert.
	 */
	protected Hashtable m_table;

	/**
	 * Built by initType and returned by getSDOType; m_elementsType describes the Key/Value pairs
	 * held under the Elems attribute.
	 */
	protected SDOType m_type = null;
	protected SDOType m_elementsType = null;

	protected static final String ATTR_NAME = "Name";
	protected static final String ATTR_ELEMENTS = "Elems";
	protected static final String ATTR_KEY = "Key";
	protected static final String ATTR_VALUE = "Value";

/**
 * m_name is set before the table is created; initType does not depend on either.
 */
public HashtableContainer(String name) {
	super();
	m_name = name;
	m_table = new Hashtable();
	initType();
}

/**
 * Leaves m_name at whatever the superclass constructor gives it.
 */
public HashtableContainer() {
	super();
	initType();
	m_table = new Hashtable();
}

/**
 * Returns the live table, so changes made through it skip parent setting, id generation and update
 * info.
 */
public Hashtable getTable() {
	return m_table;
}


public String getModelControllerClassName() {
	return null;
}

public String toXML(int ident, IXMLHelper helper) {
	return "";
}

/**
 * Each value is deep-copied and reparented to the new container, while the keys are reused;
 * copying m_maxId makes ids generated in the copy continue from the same point as the original.
 */
public IConfigurationElement deepCopy() {
	HashtableContainer hc = new HashtableContainer(m_name);
	Hashtable copyTable = new Hashtable();
		
	Iterator iter = m_table.entrySet().iterator();
	while (iter.hasNext())
	{
		Map.Entry entry = (Map.Entry)iter.next();
		IConfigurationElement copyElem = ((IConfigurationElement)entry.getValue()).deepCopy();
		copyElem.setParent(hc);
		copyTable.put(entry.getKey(), copyElem);
	}
	
	hc.m_table = copyTable;
	hc.m_maxId = m_maxId;
	return hc;
}

public DataObject asDataObject(VersionInfo productVersion) {
	
	System.err.println("Data object representation for HashtableContainer is not supported");
	return null;
}

public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
	
	System.err.println("Data object representation for HashtableContainer is not supported");
	throw new DataObjectException("Data object representation for HashtableContainer is not supported");
}

/**
 * Walks the key one component per level, e.g. ["a","b"] looks up "a" here and asks that child for
 * ["b"]; an empty key, a missing component or a non-container part-way returns null instead of
 * throwing.
 */
public IConfigurationElement getElement(ElementKey key) throws ResourceUnavailableException {
	if (key.m_key.length == 0)
	{
		return null;
	}
	
	IConfigurationElement elem = (IConfigurationElement)m_table.get(key.m_key[0]);
	if (elem == null)
	{
		return null;
	}
	if (key.m_key.length == 1)
	{
		return elem;
	}

	if (!(elem instanceof IElementContainer))
	{
		return null;
	}

	return ((IElementContainer)elem).getElement(key.truncate(1));
}

/**
 * Insert-only at the last level: an existing entry under the final component throws
 * DomainException, while a missing or non-container intermediate also throws. The element is
 * stored, reparented, given an id if it supports ids and generateId is set, then tagged INSERT.
 */
public void putElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException, ResourceUnavailableException {
	if (key.m_key.length == 0)
	{
		throw new DomainException("Invalid element key for container " + m_name);
	}
	IConfigurationElement elem = (IConfigurationElement)m_table.get(key.m_key[0]);
	if (key.m_key.length == 1)
	{
		if (elem != null)
		{
			throw new DomainException("Element " +key.m_key[0] +" already exists in container " +m_name);
		}

		m_table.put(key.m_key[0], element);
		element.setParent(this);
		if (element instanceof IIdSupport && generateId)
		{
			long id = generateId(element);
			((IIdSupport)element).setId(id);
		}
		element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, null), true);
	}
	else
	{
		if (elem == null || !(elem instanceof IElementContainer))
		{
			throw new DomainException("Invalid element key " +key.toString() +" for container " +m_name);
		}
		((IElementContainer)elem).putElement(key.truncate(1), element, generateId);
	}
	// Reached after both branches, so each container along a nested key marks itself MODIFY after
	// its child has done so.
	setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
}

/**
 * Returns the removed element or null; this container is marked MODIFY only when something was
 * actually removed at this level or below.
 */
public IConfigurationElement removeElement(ElementKey key) throws ResourceUnavailableException {
	if (key.m_key.length == 0)
	{
		return null;
	}
	
	IConfigurationElement removedElem = null;
	if (key.m_key.length == 1)
	{
		removedElem = (IConfigurationElement)m_table.remove(key.m_key[0]);
		if (removedElem != null)
		{
			removedElem.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, null), true);
		}
	}
	else
	{
		IConfigurationElement elem = (IConfigurationElement)m_table.get(key.m_key[0]);
		if (elem == null || !(elem instanceof IElementContainer))
		{
			return null;
		}
		removedElem =  ((IElementContainer)elem).removeElement(key.truncate(1));
	}
	
	if (removedElem != null)
	{
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}
	
	return removedElem;
}

/**
 * Matches by identity, not equals: direct children are checked first, then each child container is
 * searched recursively, stopping at the first success.
 */
public boolean removeElement(IConfigurationElement element) throws ResourceUnavailableException {
	boolean removed = false;
	
	Iterator iter = m_table.keySet().iterator();
	while (iter.hasNext())
	{
		Object key = iter.next();
		IConfigurationElement elem = (IConfigurationElement)m_table.get(key);
		if (element != elem)
		{
			continue;
		}
		
		// The loop breaks right after removing so that the keySet iterator is not advanced after
		// the table changed, which on a Hashtable would throw ConcurrentModificationException.
		removed = m_table.remove(key) != null;
		if (removed)
		{
			element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, null), true);
		}
		break;
	}
			
	if (!removed)
	{
		Iterator iter1 = m_table.values().iterator();
		while (iter1.hasNext())
		{
			IConfigurationElement elem = (IConfigurationElement)iter1.next();
			if (!(elem instanceof IElementContainer))
			{
				continue;
			}
			
			removed = ((IElementContainer)elem).removeElement(element);
			if (removed)
			{
				break;
			}
		}
	}
	
	if (removed)
	{
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}			
	return removed;
}

/**
 * Inserts or overwrites and returns the previous element, or null if the slot was empty. On an
 * overwrite, the new element takes over the old id and the two get linked update infos: DELETE
 * pointing at the new element and INSERT pointing at the old one. A fresh id is generated only
 * when the slot was empty and generateId is true.
 */
public IConfigurationElement setElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException, ResourceUnavailableException 
{
	if (key.m_key.length == 0)
	{
		throw new DomainException("Invalid element key for container " + m_name);
	}
	// Used only by the nested branch; the single-component branch does its own lookup into
	// existElem.
	IConfigurationElement elem = (IConfigurationElement)m_table.get(key.m_key[0]);
	IConfigurationElement existElem = null;
	if (key.m_key.length == 1)
	{
		existElem = (IConfigurationElement)m_table.get(key.m_key[0]);
		m_table.put(key.m_key[0], element);
		if (existElem != null)
		{
			if (existElem instanceof IIdSupport && element instanceof IIdSupport)
			{
				((IIdSupport)element).setId(((IIdSupport)existElem).getId());
			}
			existElem.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, element), false);
			element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, existElem), false);
		}
		else
		{
			if (element instanceof IIdSupport && generateId)
			{
				long id = generateId(element);
				((IIdSupport)element).setId(id);
			}
			element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, existElem), true);
		}
		element.setParent(this);
	}
	else
	{
		if (elem == null || !(elem instanceof IElementContainer))
		{
			throw new DomainException("Invalid element key " +key.toString() +" for container " +m_name);
		}
		existElem = ((IElementContainer)elem).setElement(key.truncate(1), element, generateId);
	}
	setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
			
	return existElem;
}

/**
 * With a one-component old key, the element is moved to the new one-component key at this level.
 * With longer keys, the old key's first component picks the child and both keys are truncated,
 * e.g. old ["g","x"], new ["h","y"] asks child "g" to replace "x" with "y". The new key's first
 * component is not checked.
 */
public IConfigurationElement replaceElement(ElementKey oldElementKey, IConfigurationElement newElement, ElementKey newElementKey) throws DomainException, ResourceUnavailableException 
{
	if (oldElementKey.m_key.length == 1)
	{
		IConfigurationElement oldElement = (IConfigurationElement)m_table.get(oldElementKey.m_key[0]);
		if (oldElement == null)
		{
			// A missing old element returns null before the new key's length is checked.
			return null;
		}
		if (newElementKey.m_key.length != 1)
		{
			throw new DomainException("Invalid key for replace operation in HashtableContainer " + getName());
		}
		
		// Removing before putting keeps the new element when the old and new keys are equal.
		m_table.remove(oldElementKey.m_key[0]);
		m_table.put(newElementKey.m_key[0], newElement);
		newElement.setParent(this);

		// The new element inherits the old element's id when both support ids, so the replacement
		// keeps the same identity.
		if (oldElement instanceof IIdSupport && newElement instanceof IIdSupport)
		{
			((IIdSupport)newElement).setId(((IIdSupport)oldElement).getId());
		}

		newElement.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, oldElement), false);
		oldElement.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, newElement), false);
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);

		return oldElement;
	}
	// Catches an empty old key and mismatched depths, such as a nested old key with a
	// one-component new key.
	if (newElementKey.m_key.length <= 1 || oldElementKey.m_key.length <= 1)
	{
		throw new DomainException("Invalid key for replace operation in HashtableContainer " + getName());
	}
	
	IConfigurationElement elem = (IConfigurationElement)m_table.get(oldElementKey.m_key[0]);
	if (elem == null || !(elem instanceof IElementContainer))
	{
		return null;
	}
	IConfigurationElement replacedElem = ((IElementContainer)elem).replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));
	if (replacedElem != null)
	{
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}

	return replacedElem;
}

/**
 * Returns null, not an empty collection, when there are no elements; otherwise it returns the
 * table's live values view.
 */
public Collection getAllElements() throws ResourceUnavailableException
{
	if (m_table.size() == 0)
	{
		return null;
	}

	return m_table.values();
}

/**
 * Every child is tagged DELETE before the table is cleared; the method returns true and marks
 * MODIFY even when the table was already empty.
 */
public boolean removeAllElements()
{
	ElementUpdateInfo info = new ElementUpdateInfo(ElementUpdateInfo.DELETE, null);

	Iterator iter = m_table.values().iterator();
	while (iter.hasNext())
	{
		IConfigurationElement elem = (IConfigurationElement)iter.next();
		elem.setUpdateInfo(info, true);
	}
	
	m_table.clear();
	setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	
	return true;
}

/**
 * Linear reverse lookup by identity among direct children only; elements inside child containers
 * give null.
 */
public Object getKey(IConfigurationElement element)
{
	Iterator iter = m_table.keySet().iterator();
	while (iter.hasNext())
	{
		Object key = iter.next();
		
		if (m_table.get(key) != element)
		{
			continue;
		}
		
		return key;
	}
	
	return null;
}


public DOType getSDOType() 
{
	return m_type;
}

/**
 * Takes the prototype's m_maxId before generating any ids, so new ids continue from there; only
 * elements whose id is -1 get one. Entries are keyed by getName, so a later element with the same
 * name replaces an earlier one, and existing entries are not cleared. No update info is recorded.
 */
protected void setElements(Collection elements, AbstractElementContainer prototypeContainer)
{
	m_maxId = prototypeContainer.m_maxId;

	Iterator iter = elements.iterator();
	while (iter.hasNext())
	{
		IConfigurationElement elem = (IConfigurationElement)iter.next();
		elem.setParent(this);
		if (elem instanceof IIdSupport)
		{
			IIdSupport idSupport = (IIdSupport)elem;
			if (idSupport.getId() == -1)
			{
				idSupport.setId(generateId(elem));
			}
		}
		
		m_table.put(elem.getName(), elem);
	}
}

/**
 * Elems is a nested type whose Key and Value attributes are opaque; the container type carries
 * Name, the inherited ATTR_MAX_ID and Elems.
 */
protected void initType()
{
	m_type = new SDOType("HashtableContainer");
	m_elementsType = new SDOType("HashtableContainerElements");

	try
	{
		m_elementsType.addAttribute(ATTR_KEY, SDOType.OPAQUE);
		m_elementsType.addAttribute(ATTR_VALUE, SDOType.OPAQUE);

		m_type.addAttribute("IServParam_FQN", SDOType.STRING);
		m_type.addAttribute(ATTR_NAME, SDOType.STRING);
		m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
		m_type.addAttribute(ATTR_ELEMENTS, m_elementsType);
	}
	catch(Exception e){
	}
}
}

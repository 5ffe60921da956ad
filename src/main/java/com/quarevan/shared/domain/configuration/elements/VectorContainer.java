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
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.SDOType;

/**
 * Vector container class. This is a container for a vector of configuration
 * elements. It provides the protocol allowing access to the vector's elements
 * by integer index keys.
 */

public class VectorContainer extends AbstractElementContainer implements IElementContainer
{
    protected Vector m_vector;

    /**
     * Construct container with a given name
     */
    public VectorContainer(String name)
    {
        m_name = name;
        m_vector = new Vector();
        initType();
    }

    /**
     * Construct empty element container.
     */
    public VectorContainer()
    {
        // The unnamed constructor leaves m_name at whatever AbstractElementContainer provides.
        initType();
    	m_vector = new Vector();    	
    }

	/**
	 * Construct vector container from a collection of elements. The elements
	 * are re-parented to this container.
	 */
	public VectorContainer(String name, Collection v)
	{
		m_name = name;
	    // The caller's collection is copied into a new Vector, but the elements themselves are
	    // shared. Every element must be an IConfigurationElement, or the cast below fails.
	    m_vector = new Vector(v);
	    Iterator iter = m_vector.iterator();
	    while(iter.hasNext())
	    {
	        IConfigurationElement elem = (IConfigurationElement)iter.next();
	        elem.setParent(this);
	    }        
	    initType();
	}
	
	/**
	 * Get the internal vector's representation.
	 */
	public Vector getVector()
	{
	    // The internal vector is returned, not a copy.
	    return m_vector;
	}
	
    /**
     * Get string representation of this element in XML form.
     */
    public String toXML(int ident, IXMLHelper helper)
    {
        // Always an empty string, so a vector container contributes nothing to XML output.
        return "";
    }

    /**
     * Make a deep copy of this configuration element.
     */
    public IConfigurationElement deepCopy()
    {
        Vector copyVector = new Vector();

        Iterator iter = m_vector.iterator();
        while (iter.hasNext())
        {
        	Object value = iter.next();
            Object copyValue = ((IConfigurationElement)value).deepCopy();
            copyVector.add(copyValue);
        }

        // The constructor re-parents the copied elements to the copy, so the originals keep their
        // parent.
        VectorContainer copy = new VectorContainer(m_name, copyVector);
        // The copy carries on from the same id counter. Ids generated later in the copy then
        // continue the same sequence as the copied elements' ids.
        copy.m_maxId = m_maxId;
        return copy;
    }

    /**
     * Get the class name for controller associated with this configuration
     * element.
     */
    public String getModelControllerClassName()
    {
        // No controller class is associated with this container.
        return null;
    }

    /**
     * Get data object (data object is used for server-client communications).
     * Not supported by this container.
     */
    public DataObject asDataObject(VersionInfo productVersion) {
    	// Always null for this container.
    	System.err.println("Data object representation for VectorContainer is not supported");
        return null;
    }

    /**
     * Initialise element from DataObject. Not supported by this container.
     */
    public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion)
        throws DataObjectException {
    	System.err.println("Data object representation for VectorContainer is not supported");
    	throw new DataObjectException("Data object representation for VectorContainer is not supported");
    }

    /**
     * Find an element specified by the key in this container and all of it's
     * sub-containers. Returns null if no such element.
     */
    public IConfigurationElement getElement(ElementKey key)
        throws ResourceUnavailableException
    {
        // An empty key, or a first component that is not an Integer, gives null here. The put and
        // set methods throw DomainException for the same keys.
        if (key.m_key.length == 0
            || !(key.m_key[0] instanceof Integer))
        {
            return null;
        }
        
        int idx = ((Integer)key.m_key[0]).intValue();

        // Unlike putElement, the append position is not valid here, so the range is [0, size).
        if (idx < 0 || idx >= m_vector.size())
        {
            return null;
        }

        IConfigurationElement elem = (IConfigurationElement)m_vector.get(idx);
        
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
        // Lookups through longer keys descend only into elements that are themselves containers.
        return ((IElementContainer)elem).getElement(key.truncate(1));
    }

    /**
     * Place an element into this container. Will place into this container or
     * appropriate sub-container. If the element is already present then
     * DomainException will be thrown instead (use setElement method
     * to put element over existing one).
     * 
     * @param generateId flag indicating whether id should be generated for the
     *                   element. This id may be set by caller.
     */
    public void putElement(ElementKey key, IConfigurationElement element,
            boolean generateId)
        throws DomainException, ResourceUnavailableException
    {
        if (key.m_key.length == 0
            || !(key.m_key[0] instanceof Integer))
        {
            throw new DomainException("Invalid element key for container "
                                      + m_name);
        }
        
        int idx = ((Integer)key.m_key[0]).intValue();

        int sz = m_vector.size();
        // A key may point one past the last element, which is the append position. Anything beyond
        // that, or a negative index, is rejected.
        if (idx > sz || idx < 0)
        {
            throw new DomainException("Invalid key to vector container");
        }
        
        if (key.m_key.length == 1)
        {
            // At this level only an append is allowed. An index below the size names an existing
            // element, and setElement must be used to overwrite it.
            if (idx != sz)
            {
                throw new DomainException("Element with this key "
                                          + key.toString() + " already exists");
            }
            m_vector.add(element);
            if (element instanceof IIdSupport && generateId)
            {
                long id = generateId(element);
                ((IIdSupport)element).setId(id);
            }
            element.setParent(this);
            element.setUpdateInfo(new ElementUpdateInfo
                                  (ElementUpdateInfo.INSERT, null), true);
        }
        else
        {
            // A longer key must descend into an existing element. The append position has no
            // element to descend into.
            if (idx == sz)
            {
                throw new DomainException("Invalid element key "
                                          + key.toString() + " for container "
                                          + m_name);
            }
            IConfigurationElement elem = (IConfigurationElement)m_vector.get(idx);
            if (elem == null || !(elem instanceof IElementContainer))
            {
                throw new DomainException("Invalid element key "
                                          + key.toString() + " for container "
                                          + m_name);
            }
            ((IElementContainer)elem).putElement(key.truncate(1), element,
                                                 generateId);
        }
        // Every successful put, including one into a sub-container, also marks this container with
        // update code 2.
        setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null),
                      false);
    }

    /**
     * Delete element with this key.
     * 
     * @returns the removed element, or null if there is no element with
     *          this key in this container.
     */
    public IConfigurationElement removeElement(ElementKey key)
        throws ResourceUnavailableException
    {
        if (key.m_key.length == 0
            || !(key.m_key[0] instanceof Integer))
        {
            return null;
        }
        
        int idx = ((Integer)key.m_key[0]).intValue();

        if (idx >= m_vector.size() || idx < 0)
        {
            return null;
        }

        IConfigurationElement removedElem = null;
        if (key.m_key.length == 1)
        {
            // Removing shifts every later element down by one. Keys obtained earlier for those
            // elements no longer point to them.
            removedElem = (IConfigurationElement)m_vector.remove(idx);
            // mark the removed element as removed
            if (removedElem != null)
            {
                removedElem.setUpdateInfo(new ElementUpdateInfo
                                          (ElementUpdateInfo.DELETE, null),
                                          true);
            }
        }
        else
        {
            IConfigurationElement elem = (IConfigurationElement)m_vector.get(idx);
            if (elem == null || !(elem instanceof IElementContainer))
            {
                return null;
            }
            removedElem = ((IElementContainer)elem).removeElement(key.truncate(1));
        }
        // The container is marked as changed only when an element was actually removed, at this
        // level or below.
        if (removedElem != null) // element was really removed
        {
            setUpdateInfo(new ElementUpdateInfo
                          (ElementUpdateInfo.MODIFY, null), false);
        }
        return removedElem;
    }

    /**
     * Delete element if it exists in the container/sub-container tree.
     * 
     * @returns true if everything is ok, false if there is no such element in this container.
     */
    public boolean removeElement(IConfigurationElement element)
        throws ResourceUnavailableException
    {
        // Vector.remove(Object) matches by equals and removes only the first match. Elements held
        // directly are tried first. After that, sub-containers are searched in order, and the
        // search stops at the first one that removes the element.
        boolean removed = m_vector.remove(element);
        if (removed)
        {
            element.setUpdateInfo(new ElementUpdateInfo
                                  (ElementUpdateInfo.DELETE, null),
                                  true);
        }
        if (!removed)
        {
            Iterator iter = m_vector.iterator();
            while(iter.hasNext())
            {
                IConfigurationElement elem = (IConfigurationElement)iter.next();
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
        if (removed) // element was really removed
        {
            setUpdateInfo(new ElementUpdateInfo
                          (ElementUpdateInfo.MODIFY, null), false);
        }
        return removed;
    }

    /**
     * Put element into a container keyed by given key. If an element already
     * exists for this key then it is replaced.
     * @returns existing element or null if no element was replaces
     */
    public IConfigurationElement setElement(ElementKey key,
                                            IConfigurationElement element,
                                            boolean generateId)
        throws DomainException, ResourceUnavailableException
    {
        if (key.m_key.length == 0
            || !(key.m_key[0] instanceof Integer))
        {
            throw new DomainException("Invalid element key for container "
                                      + m_name);
        }
        
        int idx = ((Integer)key.m_key[0]).intValue();

        int sz = m_vector.size();
        if (idx > sz || idx < 0)
        {
            throw new DomainException("Invalid key to vector container");
        }
        
        IConfigurationElement existElem = null;
        if (key.m_key.length == 1)
        {
            // An index equal to the size appends, and an id is generated only on this path. On the
            // replace path below, generateId is ignored.
            if (idx == sz)
            {
                m_vector.add(element);

                if (element instanceof IIdSupport && generateId)
                {
                    long id = generateId(element);
                    ((IIdSupport)element).setId(id);
                }
            }
            else
            {
                // the new element takes over the id of the replaced one
                existElem = (IConfigurationElement)m_vector.remove(idx);
                // Removing and then inserting at the same index keeps the new element in the old
                // one's position. Later elements are not shifted.
                m_vector.insertElementAt(element, idx);
                if (existElem instanceof IIdSupport && element instanceof IIdSupport)
                {
                    ((IIdSupport)element).setId(((IIdSupport)existElem).getId());
                }
            }
            element.setParent(this);
            element.setUpdateInfo(new ElementUpdateInfo
                                  (ElementUpdateInfo.INSERT, null), true);
        }
        else
        {
            if (idx == sz)
            {
                throw new DomainException("Invalid element key "
                                          + key.toString() + " for container "
                                          + m_name);
            }
            IConfigurationElement elem = (IConfigurationElement)m_vector.get(idx);
            if (elem == null || !(elem instanceof IElementContainer))
            {
                throw new DomainException("Invalid element key "
                                          + key.toString() + " for container "
                                          + m_name);
            }
            existElem = ((IElementContainer)elem).setElement(key.truncate(1),
                            element, generateId);
        }
        setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null),
                      false);
        return existElem;
    }

    /**
     * Replace element in a container keyed by given key. The new element takes
     * over the id of the old one.
     * 
     * @param oldElementKey the key of element which is replaced
     * @param newElement the new element to replace old one which is located under oldElementKey
     * @param newElementKey the key of new element to define position where new element will be placed.
     *                      Both keys must either have length 1 or be longer than 1.
     * 
     * @returns replaced element or null if no element was replaced
     */
    public IConfigurationElement replaceElement(ElementKey oldElementKey,
                                                IConfigurationElement newElement,
                                                ElementKey newElementKey)
        throws DomainException, ResourceUnavailableException
    {
        if (!(oldElementKey.m_key[0] instanceof Integer)
            ||
            !(newElementKey.m_key[0] instanceof Integer))
        {
            return null;
        }
        
        int oldIdx = ((Integer)oldElementKey.m_key[0]).intValue();

        if (oldIdx < 0 || oldIdx >= m_vector.size())
        {
            return null;
        }

        IConfigurationElement oldElement = (IConfigurationElement)m_vector.get(oldIdx);
        
        if (oldElement == null)
        {
            return null;
        }
        else
        {
            if (oldElementKey.m_key.length == 1) // Means that old element in this container 
            {
                if (newElementKey.m_key.length != 1)
                {
                    throw new DomainException("Invalid key for replace operation in VectorContainer " + getName());
                }
                
                int newIdx = ((Integer)newElementKey.m_key[0]).intValue();
                if (newIdx < 0 || newIdx >= m_vector.size())
                {
                    return null;
                }
                
                // The old element is removed before the new one is inserted. So newIdx is applied
                // to the vector as it is after the removal, and the new element can land in a
                // different position from the old one.
                m_vector.remove(oldIdx);
                m_vector.insertElementAt(newElement, newIdx);
                newElement.setParent(this); // NOTE - unchecked change of new element parent
                
                if (newElement instanceof IIdSupport && oldElement instanceof IIdSupport)
                {
                    ((IIdSupport)newElement).setId(((IIdSupport)oldElement).getId());
                }
                
                // The two elements are linked through their update info, each pointing to the
                // other, so the replacement can be traced from either side.
                newElement.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, oldElement), false);
                oldElement.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, newElement), false);
                setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
                
                return oldElement;
            }
            else
            {
                // A nested replace needs both keys to descend, so that old and new stay in the
                // same sub-container.
                if (newElementKey.m_key.length <= 1 || oldElementKey.m_key.length <= 1)
                {
                    throw new DomainException("Invalid key for replace operation in VectorContainer " + getName());   
                }
                if (!(oldElement instanceof IElementContainer))
                {
                    return null;
                }
                // Only the sub-container's change is recorded here. This container is marked only
                // if something was actually replaced.
                IConfigurationElement replacedElem = ((IElementContainer)oldElement).replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));

                if (replacedElem != null)
                {
                    setUpdateInfo(new ElementUpdateInfo
                                  (ElementUpdateInfo.MODIFY, null), false);
                }
                
                return replacedElem;
            }
        }
    }
    
    /**
     * Get the elements of this container, or null if it is empty.
     */
    public Collection getAllElements()
        throws ResourceUnavailableException
    {
        // An empty container gives null rather than an empty collection. Otherwise the internal
        // vector itself is returned, so changes to it change the container.
        return m_vector.size() == 0 ? null : m_vector;
    }

    /**
     * Delete all elements.
     */
    public boolean removeAllElements()
    {
        // One update-info instance is shared by all removed elements.
        ElementUpdateInfo info = new ElementUpdateInfo
            (ElementUpdateInfo.DELETE, null);
        Iterator iter = m_vector.iterator();
        while (iter.hasNext())
        {
            IConfigurationElement elem = (IConfigurationElement)iter.next();
            // Elements are marked while still held, and the vector is cleared only afterwards.
            elem.setUpdateInfo(info, true);
        }
        m_vector.clear();
        setUpdateInfo(new ElementUpdateInfo
                      (ElementUpdateInfo.MODIFY, null), false);
        // Always true, even when the container was already empty.
        return true;
    }

    /**
     * Get key which may be used to obtain this element from it's parent
     * container. Complement to getElement.
     */
    public Object getKey(IConfigurationElement element)
    {
        for (int i = 0; i < m_vector.size(); i++)
        {
            IConfigurationElement elem = (IConfigurationElement)m_vector.get(i);
            // Elements are compared by identity, not equals. The returned Integer is the current
            // index, usable as the first component of a key for getElement. It changes when an
            // earlier element is removed.
            if (elem == element)
            {
                return new Integer(i);
            }
        }
        return null;
    }

    /**
     * Get SDO type of this element container.
     */
    public DOType getSDOType()
    {
        return m_type;
    }

    /**
     * Add elements to this container, taking the id counter from the
     * prototype container and generating ids for elements without one.
     */
    protected void setElements(Collection elements,
                               AbstractElementContainer prototypeContainer)
    {
        // The counter is taken from the prototype before any ids are generated, so new ids follow
        // on from the prototype's. An id of -1 means the element has none yet.
        m_maxId = prototypeContainer.m_maxId;
    	Iterator iter = elements.iterator();
        while(iter.hasNext())
        {
            IConfigurationElement elem = (IConfigurationElement)iter.next();
            elem.setParent(this);
            if (elem instanceof IIdSupport)
            {
                IIdSupport idSupport = (IIdSupport)elem;
                if (idSupport.getId() == -1L)
                {
                    idSupport.setId(generateId(elem));
                }
            }
            m_vector.add(elem);
        }
    }

    /**
     * Initialise data type.
     */
    protected void initType()
    {
        m_type = new SDOType("VectorContainer");
        m_elemType = new SDOType("VectorContainerElem");
        try
        {
            // Any exception from addAttribute is ignored. The types keep whichever attributes were
            // added before it.
            m_elemType.addAttribute(ATTR_ELEM, SDOType.OPAQUE);
            m_type.addAttribute("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute(ATTR_NAME, SDOType.STRING);
            m_type.addAttribute(ATTR_ELEMENTS, m_elemType);
            m_type.addAttribute(ATTR_MAX_ID, SDOType.INT64);
        }
        catch (Exception ex) {}
    }
    
    protected static final String ATTR_NAME = "Name";
    protected static final String ATTR_ELEMENTS = "Elems";    
    protected static final String ATTR_ELEM = "Elem";
    protected SDOType m_type;
    protected SDOType m_elemType;
}

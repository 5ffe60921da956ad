/*
 * Holds base state shared by configuration elements: name, description, category and last-changed
 * time, which survive Java serialization. A lock owner, update info, resource provider and parent
 * link are transient and must be set again after deserialization. setResourceProvider,
 * setUpdateInfo and fetchResources reach down the tree only when the element is also an
 * IElementContainer, visiting each child returned by getAllElements. The XML helpers append
 * fragments to a caller's StringBuffer, so the order of calls decides where the text lands.
 * getAllCategories gathers the distinct categories of a collection of elements.
 */
package com.quarevan.shared.domain.configuration;

import com.quarevan.shared.domain.configuration.elements.IDescriptionHelper;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.util.DateTimeHolder;

public abstract class AbstractConfigurationElement implements Serializable
{

    protected String m_name;
    protected String m_description;
    protected String m_category;
    protected DateTimeHolder m_lastChanged;
    /**
     * This field and the three transient fields below are skipped by Java serialization and are
     * null on a deserialized element.
     */
    protected transient String m_lockedBy;
    protected transient ElementUpdateInfo m_updateInfo;

    // provider used to fetch resources of this element
    protected transient IResourceProvider m_resourceProvider;

    // parent of this element in the configuration tree
    protected transient IConfigurationElement m_parent;

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return m_name;
    }


    /**
     * @param name The name to set.
     */
    public void setName(String name)
    {
        m_name = name;
    }


    /**
     * @return Returns the description.
     */
    public String getDescription()
    {
        return m_description;
    }


    /**
     * @param description The description to set.
     */
    public void setDescription(String description)
    {
        m_description = description;
    }


    /**
     * @return Returns the category.
     */
    public String getCategory()
    {
        return m_category;
    }


    /**
     * @param c The category to set.
     */
    public void setCategory(String c)
    {
        m_category = c;
    }


    /**
     * @return Returns the lastChanged.
     */
    public DateTimeHolder getLastChanged()
    {
        return m_lastChanged;
    }


    /**
     * @param lastChanged The lastChanged to set.
     */
    public void setLastChanged(DateTimeHolder lastChanged)
    {
        m_lastChanged = lastChanged;
    }


    /**
     * The helper is not consulted here; the full description is returned.
     */
    public String getShortDescription(IDescriptionHelper helper)
    {
        return m_description;
    }


    public IConfigurationElement getParent()
    {
        return m_parent;
    }


    public void setParent(IConfigurationElement parent)
    {
        m_parent = parent;
    }


    /**
     * With recursive true, every child of a container gets the same provider, and each child
     * recurses on its own children. An exception from getAllElements or from a child ends the walk
     * for this container's remaining children and does not reach the caller.
     */
    public void setResourceProvider(IResourceProvider provider, boolean recursive)
    {
        m_resourceProvider = provider;

        if(recursive)
        {
            if(this instanceof IElementContainer)
            {
                try
                {
                    Collection elems = ((IElementContainer)this).getAllElements();
                    if(elems != null)
                    {
                        for(Iterator iter = elems.iterator(); iter.hasNext();)
                        {
                            IConfigurationElement elem = (IConfigurationElement)iter.next();
                            elem.setResourceProvider(provider, recursive);
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
    }


    /**
     * Propagates in the same way as setResourceProvider: each child in turn gets the same update
     * info, and an exception ends the walk without reaching the caller.
     */
    public void setUpdateInfo(ElementUpdateInfo updateInfo, boolean recursive)
    {
        m_updateInfo = updateInfo;

        if(recursive)
        {
            if(this instanceof IElementContainer)
            {
                try
                {
                    Collection elems = ((IElementContainer)this).getAllElements();
                    if(elems != null)
                    {
                        for(Iterator iter = elems.iterator(); iter.hasNext();)
                        {
                            IConfigurationElement elem = (IConfigurationElement)iter.next();
                            elem.setUpdateInfo(updateInfo, recursive);
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
    }


    public String getLockedBy()
    {
        return m_lockedBy;
    }


    public void setLockedBy(String lock)
    {
        m_lockedBy = lock;
    }


    /**
     * Only recursion happens at this level; unlike the two setters above, a
     * ResourceUnavailableException from any child stops the walk and reaches the caller.
     */
    public void fetchResources() throws ResourceUnavailableException
    {
        if(this instanceof IElementContainer)
        {
            Collection elems = ((IElementContainer)this).getAllElements();
            if(elems != null)
            {
                for(Iterator iter = elems.iterator(); iter.hasNext();)
                {
                    IConfigurationElement elem = (IConfigurationElement)iter.next();
                    elem.fetchResources();
                }
            }
        }
    }


    public ElementUpdateInfo getUpdateInfo()
    {
        return m_updateInfo;
    }


    public void descriptionToXML(int ident, IXMLHelper helper, StringBuffer buffer)
    {
        // A null or empty description writes nothing, so the element gets no element_description
        // tag at all.
        if(m_description != null && m_description.length() > 0)
        {
            Utils.identLine(ident, buffer);
            buffer.append("<element_description>");

            // For export the stored description is written directly; otherwise it is first passed
            // through helper.getString with a null first argument. Both paths are escaped by
            // toXMLString.
            if(helper.forExport())
            {
                buffer.append(ParserUtils.toXMLString(m_description));
            }
            else
            {
                buffer.append(ParserUtils.toXMLString(helper.getString(null, m_description)));
            }
            buffer.append("</element_description> \r\n");
        }
    }


    // static methods
    public static Vector getAllCategories(Collection elems)
    {
        // Returns the distinct non-null categories in natural String order; for categories b, a, b
        // and null the result is [a, b]. An empty collection gives an empty Vector.
        HashSet results = new HashSet();
        for(Iterator iter = elems.iterator(); iter.hasNext();)
        {
            IConfigurationElement elem = (IConfigurationElement)iter.next();
            String category = elem.getCategory();
            if(category != null)
            {
                results.add(category);
            }
        }

        Vector r = new Vector(results);
        Collections.sort(r);
        return r;
    }


    // -------------------------- various XML utility methods

    /**
     * Attach the &quot;category&quot; attribute to the open tag of an XML element
     *
     * @param buffer - the StringBuffer containing the XML.
     */
    public void addCategoryToXML(StringBuffer buffer)
    {
        // The attribute begins with a space and ends with the closing quote, so this must be
        // called while the open tag is still being written, before its ">". A null category adds
        // nothing.
        if(m_category != null)
        {
            buffer.append(" category=\"");
            buffer.append(ParserUtils.toXMLString(m_category));
            buffer.append("\"");
        }
    }


    /**
     * Attach the &quot;last_changed&quot; attribute to the open tag of an XML element
     *
     * @param buffer
     */
    public void addLastChangedToXML(StringBuffer buffer)
    {
        // The value is the DateTimeHolder's toString text; a null time adds no attribute.
        if(m_lastChanged != null)
        {
            buffer.append(" last_changed=\"");
            buffer.append(m_lastChanged.toString());
            buffer.append("\"");
        }
    }

}

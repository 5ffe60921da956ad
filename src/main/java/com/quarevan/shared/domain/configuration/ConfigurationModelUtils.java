/*
 * Static helpers for finding configuration elements in the model tree and for building and parsing
 * keys. constructModelKey starts an ElementKey with a domain version's name and version string.
 * getModelKey instead builds a path of keys by walking parent links and asking each container for
 * its child's key. Ancestor lookups walk the same parent links. A combined resource key packs a
 * containers key, a container id and a group key into one "#"-separated string, which the three
 * matching get methods split again.
 */
package com.quarevan.shared.domain.configuration;

import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ConfigurationModelUtils
{
    public static ElementKey constructModelKey(Object keyComponent1, Object keyComponent2, IDomainVersion version)
    {
        // The components are domain name, version string, then the two given values, so
        // getDomainName and getVersionString read positions 0 and 1.
        return new ElementKey(new Object[] { version.getDomainName(), version.getVersionInfo().toString(), keyComponent1,
                        keyComponent2 });
    }


    public static ElementKey constructModelKey(ElementKey key, IDomainVersion version)
    {
        return new ElementKey(new Object[] { version.getDomainName(), version.getVersionInfo().toString() }).merge(key);
    }


    public static ElementKey constructElementKey(ElementKey modelKey)
    {
        // The 2 is the count of leading components, domain name and version string, that both
        // constructModelKey methods put first.
        return modelKey.truncate(2);
    }


    /**
     * Get full domain model path which uniquely identifies the specified node.
     *
     * @param element IConfigurationElement instance
     * @return ElementKey if successful, null otherwise
     */
    public static ElementKey getModelKey(IConfigurationElement element)
    {
        Vector keys = new Vector();
        IConfigurationElement parent = null;
        IConfigurationElement elem = element;
        // Each step asks the parent for the child's key and inserts it at the front, so the result
        // runs from the top ancestor down. For element E in container C, whose parent R has no
        // parent, the result is [key of C in R, key of E in C]. An element with no parent gives an
        // empty key, not null.
        while((parent = elem.getParent()) != null)
        {
            if(!(parent instanceof IElementContainer))
            {
                // A parent that is not a container, or that returns no key for its child, means
                // the element cannot be reached by key, so null is returned.
                return null;
            }
            Object key = ((IElementContainer)parent).getKey(elem);
            if(key == null)
            {
                return null;
            }
            keys.insertElementAt(key, 0);
            elem = parent;
        }

        return new ElementKey(keys.toArray());
    }


    public static boolean isInModel(IConfigurationElement element)
    {
        // True for any element whose parent chain yields keys all the way up, including an element
        // with no parent.
        if(getModelKey(element) != null)
        {
            return true;
        }

        return false;
    }


    /**
     * Get element's key within parent, if this element has parent
     *
     * @param element IConfigurationElement instance
     * @return Object
     */
    public static Object getElementKey(IConfigurationElement element)
    {
        IConfigurationElement parent = element.getParent();
        if(parent == null || !(parent instanceof IElementContainer))
        {
            return null;
        }

        return ((IElementContainer)parent).getKey(element);
    }


    public static String getDomainName(ElementKey modelKey)
    {
        // Position 0 must hold a String; for an empty key or any other value the result is null.
        if(modelKey.m_key == null || modelKey.m_key.length == 0 || !(modelKey.m_key[0] instanceof String))
        {
            return null;
        }

        return (String)modelKey.m_key[0];
    }


    public static String getVersionString(ElementKey modelKey)
    {
        if(modelKey.m_key == null || modelKey.m_key.length < 2 || !(modelKey.m_key[1] instanceof String))
        {
            return null;
        }

        return (String)modelKey.m_key[1];
    }


    /**
     * Get parent of specified node of specified type;
     *
     * @param element     IConfigurationElement instance
     * @param parentClass class of parent
     * @return IConfigurationElement
     */
    public static IConfigurationElement getParentByClass(IConfigurationElement element, Class parentClass)
    {
        if(element == null)
        {
            return null;
        }

        // The element itself counts as a match and is checked before its parents; null means
        // neither it nor any ancestor is of the class.
        if(parentClass.isAssignableFrom(element.getClass()))
        {
            return element;
        }

        IConfigurationElement parent = element;
        while(true)
        {
            if((parent = parent.getParent()) == null)
            {
                return null;
            }
            if(parentClass.isAssignableFrom(parent.getClass()))
            {
                break;
            }
        }

        return parent;
    }


    /**
     * Retrieve domain model version to which specified entity belongs.
     *
     * @param element - the element for which to find the Domain Version.
     * @return The <code>IDomainVersion</code> corresponding to the found
     * <code>DomainModelVersion</code>
     */
    public static IDomainVersion getDomainVersion(IConfigurationElement element)
    {
        // Returns the nearest element, starting with the given one, that implements
        // IDomainVersion.
        return (IDomainVersion)getParentByClass(element, IDomainVersion.class);
    }


    public static BusinessRuleKey getBusinessRuleKey(Rule rule)
    {
        IConfigurationElement parent = rule.getParent();
        if(parent == null)
        {
            return null;
        }

        // The parent must be a RuleCollection; any other parent type throws ClassCastException
        // here.
        return ConfigurationModelUtils.getBusinessRuleKey((RuleCollection)parent);
    }


    public static RuleCollection getRuleCollection(Rule rule)
    {
        IConfigurationElement parent = rule.getParent();
        return parent instanceof RuleCollection ? (RuleCollection)parent : null;
    }


    public static BusinessRuleKey getBusinessRuleKey(RuleCollection rc)
    {
        IConfigurationElement parent = rc.getParent();
        if(parent == null || !(parent instanceof IElementContainer))
        {
            return null;
        }

        Object key = ((IElementContainer)parent).getKey(rc);
        return key instanceof BusinessRuleKey ? (BusinessRuleKey)key : null;
    }


    public static int getRuleIndex(Rule rule)
    {
        IConfigurationElement parent = rule.getParent();
        if(parent == null || !(parent instanceof IElementContainer))
        {
            return -1;
        }

        Object key = ((IElementContainer)parent).getKey(rule);
        // The rule's key counts as its index only when it is an Integer; otherwise -1 is returned,
        // as for a rule without a container parent.
        return key instanceof Integer ? ((Integer)key).intValue() : -1;
    }


    // static utility methods
    public static String getDomainVersionKey(IDomainVersion domainVersion)
    {
        // A domain named D at version text V gives "D#V".
        return domainVersion.getDomainName() + "#" + domainVersion.getVersionInfo().toString();
    }


    public static Collection getEntityGroupsForEntity(String entityName, IDomainVersion dVersion)
    {
        Vector groups = new Vector();

        Map allGroups = dVersion.getEntityGroups();
        for(Iterator grIter = allGroups.values().iterator(); grIter.hasNext();)
        {
            EntityGroup group = (EntityGroup)grIter.next();
            Collection entityNames = group.getMembers();
            // The break stops scanning a group after its first match, so each group is added at
            // most once even if the name is listed twice.
            for(Iterator entIter = entityNames.iterator(); entIter.hasNext();)
            {
                if(entityName.equals((String)entIter.next()))
                {
                    groups.add(group);
                    break;
                }
            }
        }

        // When no group contains the entity the result is null, not an empty collection.
        return groups.size() > 0 ? groups : null;
    }


    public static String createCombinedResourceKey(String containersKey, long containerId, ElementKey groupKey)
    {
        // The format is containersKey#containerId#groupKey; for example "models", 42 and a group
        // key whose delimited form is g give "models#42#g". The containers key must not contain
        // "#", because the parsers below split at the first "#".
        return containersKey + "#" + containerId + "#" + groupKey.toDelimitedString();
    }


    public static String getContainersKey(String combinedResourceKey)
    {
        int idx = combinedResourceKey.indexOf("#");
        // A missing "#", or one at position 0 meaning an empty containers key, gives null.
        if(idx <= 0)
        {
            return null;
        }
        return combinedResourceKey.substring(0, idx);
    }


    public static long getContainerId(String combinedResourceKey)
    {
        int idx = combinedResourceKey.indexOf("#");
        if(idx <= 0)
        {
            return -1;
        }

        // The id is the text between the first and second "#", so "models#42#g" gives 42. A
        // missing part or a non-numeric id gives -1.
        String str = combinedResourceKey.substring(idx + 1);
        idx = str.indexOf("#");
        if(idx <= 0)
        {
            return -1;
        }

        long containerId = -1;
        try
        {
            containerId = Long.parseLong(str.substring(0, idx));
        }
        catch(NumberFormatException e)
        {
            //Do nothing 
        }
        return containerId;
    }


    public static ElementKey getResourceGroupKey(String combinedResourceKey)
    {
        int idx = combinedResourceKey.indexOf("#");
        if(idx <= 0)
        {
            return null;
        }

        String str = combinedResourceKey.substring(idx + 1);
        idx = str.indexOf("#");
        if(idx <= 0)
        {
            return null;
        }

        // Everything after the second "#" is the group key, so its delimited form may itself
        // contain "#".
        String resourceGroupKey = str.substring(idx + 1);
        return ElementKey.fromDelimitedString(resourceGroupKey);
    }


    public static IConfigurationElement findElementById(Collection elems, long id)
    {
        if(elems != null)
        {
            for(Iterator iter = elems.iterator(); iter.hasNext();)
            {
                IConfigurationElement elem = (IConfigurationElement)iter.next();
                // Elements without IIdSupport are skipped. The first element with the id is
                // returned, or null if there is none or elems is null.
                if(elem instanceof IIdSupport)
                {
                    if(((IIdSupport)elem).getId() == id)
                    {
                        return elem;
                    }
                }
            }
        }

        return null;
    }


    public static IConfigurationElement findElementByName(Collection elems, String elemName)
    {
        if(elems != null)
        {
            for(Iterator iter = elems.iterator(); iter.hasNext();)
            {
                IConfigurationElement elem = (IConfigurationElement)iter.next();
                // Compares with equals on each element's name, so every element checked before a
                // match needs a non-null name; the first match wins.
                if(elem.getName().equals(elemName))
                {
                    return elem;
                }
            }
        }

        return null;
    }
}

/*
 * Holds an ordered list of Rule objects addressed by integer position. It acts as their parent and
 * records insert, delete and modify update info on both the collection and each affected rule
 * whenever the list changes. Positions travel as ElementKey arrays holding exactly one Integer,
 * and the add, get and remove helpers wrap plain indexes into such keys. Serialisation uses a
 * static SDOType shared by all instances, writing the ordered flag and one nested data object per
 * rule, and reading them back. It also writes itself as a rule_collection XML element, and the
 * nested XMLParser rebuilds one from SAX events.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.modelcontrollers.RuleCollectionModelController;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A collection of <code>Rule</code>. It is a wrapper for the collection and is the owner
 * of the rule objects.
 *
 */
public class RuleCollection extends AbstractConfigurationElement
                            implements IElementContainer, IServiceParameter, Serializable {

	/** If true the order of the rules in this set is significant **/
	private boolean m_isOrdered = false;

	/**
	 * Rules in position order. Every entry must be a Rule, since the lookup, copy and
	 * serialisation methods cast each element to Rule.
	 */
	private Vector m_rules;

    private static final String ATTR_RULES      = "Rules";
	private static final String ATTR_IS_ORDERED = "Ordered";

    /**
     * Data object schema shared by every instance. It is built once by init, from whichever
     * constructor runs while it is still null. Being static, it is never written out with an
     * instance.
     */
    private static transient SDOType s_type           = null;

	public RuleCollection() {
		m_rules = new Vector();
		if (s_type == null) {
			init();
		}
	}

	public RuleCollection(boolean isOrdered) {
		m_isOrdered = isOrdered;
		m_rules     = new Vector();
		if (s_type == null) {
			init();
		}
	}

	/**
	 * Adopts the given vector as its own storage, then makes this collection the parent of each
	 * entry. Every entry must be a Rule or the cast in the loop throws.
	 */
	public RuleCollection(Vector rules, boolean isOrdered) {
		m_isOrdered = isOrdered;
		m_rules     = rules;
		if (s_type == null) {
			init();
		}

		//Fix up all the rules to point at this parent collection.
		Iterator iter = m_rules.iterator();
		while (iter.hasNext()) {
			Rule r = (Rule) iter.next();
			r.setParent(this);
		}
	}

	public boolean isOrdered() {
		return m_isOrdered;
	}

	public void setOrdered(boolean value) {
		m_isOrdered = value;
	}

	public String getModelControllerClassName() {
		return RuleCollectionModelController.class.getName();
	}

    /**
     * @see com.quarevan.shared.domain.configuration.IConfigurationElement#deepCopy()
     */
    public IConfigurationElement deepCopy() {
		// Copies by round-tripping through the data object form at a fixed version string, so the
		// copy gets fresh Rule instances built from the data objects. A DataObjectException while
		// reading back yields null.
		RuleCollection copy = new RuleCollection();
		try {
			com.quarevan.shared.domain.configuration.VersionInfo vi = new com.quarevan.shared.domain.configuration.VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
			return copy;
		} catch (DataObjectException e) {
			return null;
		}
    }

	/**
	 * Puts each rule's rule string on its own line, each ending in CRLF. An empty collection gives
	 * an empty string.
	 */
	public String getShortDescription(IDescriptionHelper helper) {
		StringBuffer b = new StringBuffer();

		int sz = m_rules.size();
		for (int i = 0; i < sz; i++) {
			Rule r = (Rule) m_rules.get(i);
			b.append(r.getRuleString());
			b.append("\r\n");
		}

		return b.toString();
	}

	/**
	 * Matches by identity, not equals, so an equal but distinct Rule gives -1.
	 */
	public int findRule(Rule rule) {
		int sz = m_rules.size();
		for (int i = 0; i < sz; i++) {
			Rule r = (Rule) m_rules.get(i);
			if (r == rule) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * When names repeat, returns the first matching position; returns -1 when none match.
	 */
	public int findRuleByName(String ruleName) {
		int sz = m_rules.size();
		for (int i = 0; i < sz; i++) {
			Rule r = (Rule) m_rules.get(i);
			if (r.getName().equals(ruleName)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Static form of findRule for any vector of rules, also comparing by identity.
	 */
	public static int findRule(Vector rules, Rule rule) {
		int sz = rules.size();
		for (int i = 0; i < sz; i++) {
			Rule r = (Rule) rules.get(i);
			if (r == rule) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Appends by inserting at the current size through putElement, so parent and insert update
	 * info are set as for any insert. Exceptions from putElement are caught and ignored.
	 */
	public void add(Rule rule) {
    	try {
			putElement(new ElementKey(new Object[] {new Integer(m_rules.size())}), rule, true);
		} catch (Exception e) {
		}
	}

	public int size() {
		return m_rules.size();
	}

	/**
	 * True only if a rule existed at that position. A negative or out-of-range index gives false.
	 */
	public boolean remove(int idx) {
		if (removeElement(new ElementKey(new Object[] {new Integer(idx) })) != null) {
			return true;
		} else {
			return false;
		}
	}

	public Rule get(int idx) {
		return (Rule) getElement(new ElementKey(new Object[] {new Integer(idx)}));
	}

	/**
	 * Accepts only a key holding exactly one Integer. Other keys and out-of-range positions return
	 * null instead of throwing.
	 */
	public IConfigurationElement getElement(ElementKey key) {
		if (key.m_key == null || key.m_key.length != 1 || !(key.m_key[0] instanceof Integer)) {
			return null;
		}

		int idx = ((Integer) key.m_key[0]).intValue();
		return (idx < m_rules.size() && idx >= 0)
			? (Rule) m_rules.get(idx)
			: null;
	}

	/**
	 * Inserts at the position and shifts later rules up by one; a position equal to the size
	 * appends. With 3 rules, index 3 appends, while index 4 or -1 throws DomainException. The
	 * collection is marked modified and the new rule inserted.
	 */
	public void putElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException {
		if (key.m_key == null || key.m_key.length != 1 || !(key.m_key[0] instanceof Integer)) {
			throw new DomainException("Invalid key to rule collection");
		}

		if (!(element instanceof Rule)) {
			throw new DomainException("Trying to add non-rule element to rule collection");
		}

		int idx = ((Integer) key.m_key[0]).intValue();
        int sz = m_rules.size();

		if (idx <= sz && idx >= 0) {
			m_rules.insertElementAt(element, idx);
			element.setParent(this);
            setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
            element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, null), true);
		} else {
			throw new DomainException("Invalid key to rule collection");
		}
	}

	/**
	 * Replaces the rule at the position and returns it, or appends when the position equals the
	 * size and returns null. On replacement, the old rule is marked deleted with the new one as
	 * counterpart, and the new rule is marked inserted with the old one as counterpart.
	 */
	public IConfigurationElement setElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException {
		if (key.m_key == null || key.m_key.length != 1 || !(key.m_key[0] instanceof Integer)) {
			throw new DomainException("Invalid key to rule collection");
		}

		if (!(element instanceof Rule)) {
			throw new DomainException("Trying to add non-rule element to rule collection");
		}

		int idx = ((Integer) key.m_key[0]).intValue();
        Rule oldRule = null;
        int sz = m_rules.size();

        if (idx <= sz && idx >= 0) {
            if (idx == sz) {
                m_rules.add(element);
                element.setParent(this);
                element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, null), true);
            } else {
                oldRule = (Rule) m_rules.get(idx);
                if (oldRule != null) {
                    m_rules.remove(idx);
                }
                m_rules.insertElementAt(element, idx);
                oldRule.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, element), false);
                element.setParent(this);
                element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, oldRule), true);
            }
            setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
            return oldRule;
        } else {
			throw new DomainException("Invalid key to rule collection");
		}
	}

    /**
     * Returns null for a non-rule, a badly shaped key or an empty old position. Otherwise it puts
     * the new rule at the old key's position through setElement. It then rewrites both rules'
     * update info with false as the second argument, where setElement passed true for the new
     * rule.
     */
    public IConfigurationElement replaceElement(ElementKey oldElementKey, IConfigurationElement newElement, ElementKey newElementKey) 
                    throws DomainException, ResourceUnavailableException {
        if (!(newElement instanceof Rule)) {
            return null;
        }
        if (newElementKey.m_key == null || newElementKey.m_key.length != 1 || !(newElementKey.m_key[0] instanceof Integer)) {
            return null;
        }
        if (oldElementKey.m_key == null || oldElementKey.m_key.length != 1 || !(oldElementKey.m_key[0] instanceof Integer)) {
            return null;
        }
        IConfigurationElement oldElement = getElement(oldElementKey);
        if (oldElement == null) {
            return null;
        }

        // The new rule takes the position of the old one
        setElement(oldElementKey, newElement, true);

        newElement.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.INSERT, oldElement), false);
        oldElement.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, newElement), false);
        return oldElement;
    }

	/**
	 * Removes by position and shifts later rules down. An out-of-range or badly shaped key returns
	 * null and changes nothing.
	 */
	public IConfigurationElement removeElement(ElementKey key) {
		if (key.m_key == null || key.m_key.length != 1 || !(key.m_key[0] instanceof Integer)) {
			return null;
		}

		int idx = ((Integer) key.m_key[0]).intValue();

		if (idx < 0 || idx >= m_rules.size()) {
			return null;
		} else {
			Rule removedRule = (Rule) m_rules.remove(idx);
            if (removedRule != null) {
                setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
                removedRule.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, null), true);
            }
			return removedRule;
		}
	}

	/**
	 * Vector.remove drops the first entry that is equal to the element, using equals rather than
	 * the identity test used by findRule.
	 */
	public boolean removeElement(IConfigurationElement element) {
		if (!(element instanceof Rule)) {
			return false;
		}

		boolean removed = m_rules.remove(element);
        if (removed) {
            setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
            element.setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.DELETE, null), true);
        }
		return removed;
	}

	/**
	 * Marks every rule deleted with one shared update info object before clearing the list, then
	 * marks the collection modified. It returns true even when the list was already empty.
	 */
	public boolean removeAllElements() {
		ElementUpdateInfo info = new ElementUpdateInfo(ElementUpdateInfo.DELETE, null);
		Iterator iter = m_rules.iterator();
		while (iter.hasNext()) {
			IConfigurationElement elem = (IConfigurationElement) iter.next();
            elem.setUpdateInfo(info, true);
		}
		m_rules.clear();
		setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
		return true;
	}

	/**
	 * Returns the live backing vector, so changes made through it skip the parent and update-info
	 * bookkeeping done by the other methods.
	 */
	public Collection getAllElements() {
		return m_rules;
	}

	/**
	 * Returns the Integer position of the element, found by identity, in the form that every
	 * ElementKey here holds. Returns null if the element is absent.
	 */
	public Object getKey(IConfigurationElement element) {
		if (!(element instanceof Rule)) {
			return null;
		}

		for (int i = 0; i < m_rules.size(); i++) {
			Rule rule = (Rule) m_rules.get(i);
			if (element == rule) {
				return new Integer(i);
			}
		}

		return null;
	}

	/**
	 * Serialises with a fixed product version string.
	 */
	public DataObject asDataObject() {
		com.quarevan.shared.domain.configuration.VersionInfo vi = new com.quarevan.shared.domain.configuration.VersionInfo();
		vi.fromString("0.34");
		return asDataObject(vi);
	}

    public DataObject asDataObject(com.quarevan.shared.domain.configuration.VersionInfo productVersion) {
        // Writes the class name, the ordered flag and an array holding one nested data object per
        // rule, in list order. An InvalidParameterException while setting attributes is swallowed,
        // so the returned object may be only partly filled.
        SimpleDataObject dob = new SimpleDataObject(s_type);

        try {
            dob.setAttributeValue("IServParam_FQN", this.getClass().getName());

			dob.setAttributeValue(ATTR_IS_ORDERED, new Boolean(m_isOrdered));

			DataObject[] rDobs = new DataObject[m_rules.size()];  
			int i = 0;
			Iterator iter = m_rules.iterator();
			while (iter.hasNext()) {
				Rule rule = (Rule) iter.next();
				rDobs[i] = rule.asDataObject(productVersion);
				i++;
			}

			dob.setAttributeValue(ATTR_RULES, rDobs);

        } catch (InvalidParameterException ipe) {
        }

        return dob;
    }

    public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		com.quarevan.shared.domain.configuration.VersionInfo vi = new com.quarevan.shared.domain.configuration.VersionInfo();
		vi.fromString("0.34");
		initialiseFromDataObject(dob, vi);
    }

	/**
	 * Replaces the current contents: existing rules are dropped first, and a missing ordered
	 * attribute means unordered. Each nested rule data object is read into a new Rule, which is
	 * appended and parented here in array order.
	 */
	public void initialiseFromDataObject(DataObject dob, com.quarevan.shared.domain.configuration.VersionInfo productVersion) throws DataObjectException {
		m_rules.removeAllElements();

		Object o = dob.getAttributeValue(ATTR_IS_ORDERED);
		m_isOrdered = (o == null) ? false : ((Boolean) o).booleanValue();
		o = dob.getAttributeValue(ATTR_RULES);
		if (o != null) {
			DataObject[] rDobs = (DataObject[]) o;
			for (int i = 0; i < rDobs.length; i++) {
			    Rule rule = new Rule();
			    rule.initialiseFromDataObject(rDobs[i], productVersion);
				m_rules.add(rule);
				rule.setParent(this);
			}
		}

	}

    public org.openadaptor.dataobjects.DOType getSDOType() {
        return s_type;
    }

	public boolean hasDynamicRules() {
		boolean hasRules = false;
		Iterator iter = this.getAllElements().iterator();
		while (iter.hasNext()) {
			Rule rule = (Rule)iter.next();
			if (!rule.isAutoGenerated()) {
				if (rule.useInOnChange()) {
					hasRules = true;
					break;
				}
			}
		}
		return hasRules;
	}

	// This returns the XML contributed by this object
	public String toXML(int ident, IXMLHelper helper) {

		// Writes the opening tag with is_ordered, then the business rule key found for this
		// collection if there is one, then each rule. These all sit two places deeper than the tag
		// and each ends in CRLF. The closing tag comes last, at the original indent.
		StringBuffer buffer = new StringBuffer();

		com.quarevan.shared.utils.Utils.identLine(ident, buffer);

		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);

		buffer.append(" is_ordered=\"");
		buffer.append(m_isOrdered);
		buffer.append("\"");

		buffer.append("> \r\n");

		BusinessRuleKey brk = ConfigurationModelUtils.getBusinessRuleKey(this);
		if (brk != null) {
			buffer.append(brk.toXML(ident + 2));
			buffer.append("\r\n");
		}

		if (m_rules != null) {
			Iterator iter = m_rules.iterator();
			while (iter.hasNext()) {
				Rule r = (Rule) iter.next();
				buffer.append(r.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
		}

		com.quarevan.shared.utils.Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}

    /**
     * The Rules attribute takes the SDO type of a throwaway Rule so nested rule data objects match
     * its schema. If an exception is caught, the schema is left only partly built.
     */
    private void init() {
        s_type = new SDOType("RuleCollection");
        try {
            Rule rule = new Rule();
            s_type.addAttribute("IServParam_FQN", SDOType.STRING);
            s_type.addAttribute(ATTR_RULES, rule.getSDOType());
            s_type.addAttribute(ATTR_IS_ORDERED, SDOType.BOOLEAN);
        } catch (DuplicateAttributeException e) {
            // We should never get this.
        } catch (InvalidParameterException ipe) {
        }
    }

	/**
	 * Used to parse XML into an object of this type.
	 *
	 */
	public static class XMLParser extends AbstractXMLParser {

		public static final String ELEMENT_TAG = "rule_collection";

		/**
		 * Collection being built. The is_ordered flag and each parsed rule are written into it as
		 * parsing proceeds.
		 */
		public RuleCollection m_rc = new RuleCollection();
		public BusinessRuleKey m_brk;

		/**
		 * This is called by the parser when the start element is encountered.
		 * and passes on the attributes of the element.
		 * It can be used by your class to process the attributes or to
		 * validate the parse.
		 *
		 * @param attrs The attributes on the element.
		 */
		public int startElement(Attributes attrs) throws SAXException {

			// Only a case-insensitive true sets ordered; a missing or other value leaves it false.
			String s = attrs.getValue("is_ordered");

			if (s != null && s.equalsIgnoreCase("true")) {
				m_rc.m_isOrdered = true;
			}

			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * Hands business_rule_key and rule children to their own parsers and returns null for any
		 * other child.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs) {
			if (qName.equalsIgnoreCase("business_rule_key")) {
				return new BusinessRuleKey.XMLParser();
			} else if (qName.equalsIgnoreCase("rule")) {
				return new Rule.XMLParser();
			}

			return null;
		}

		protected String getEndElement() {
			return ELEMENT_TAG;
		}

		/**
		 * Runs as each child ends. The key is kept apart in m_brk, not placed in the collection.
		 * Each rule is appended through add, so it gets its parent and insert update info in
		 * document order.
		 */
		protected void handleEndChild() {
			if (m_subParser instanceof BusinessRuleKey.XMLParser) {
				m_brk = ((BusinessRuleKey.XMLParser)m_subParser).m_brk;
			} else if (m_subParser instanceof Rule.XMLParser) {
				m_rc.add(((Rule.XMLParser)m_subParser).m_rule);
			}
		}
	}
}

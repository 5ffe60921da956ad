package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.operation.RuleUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Wrapper for EntityAttribute providing the extended view of the attribute (e.g.
 * initial value and choice list).
 */
public class ExtendedEntityAttribute
{
  /**
   * Keys for the extended properties in the map built by getDifferences() and read by
   * applyValues(). That map is also passed whole to EntityAttribute.applyValues(), so these keys
   * must not clash with its member names.
   */
  private static final String EX_ATTR_INITIAL_VALUE = "ExInitValue";
  private static final String EX_ATTR_CHOICE_LIST = "ExChoiceList";
  private static final String EX_ATTR_ISREQUIRED = "ExRequired";
  private static final String EX_ATTR_AUTO_CALCULATED = "ExAutoCalc";
  private static final String EX_ATTR_VALUE_RANGE = "ExValueRange";

  /**
   * Constructor.
   * @param attribute entity attribute
   * @param ver domain version
   * @param objectName object name (entity or notification)
   * @param isEntity true - entity, false - notification
   * @param extensionsEnabled are extensions enabled
   */
  public ExtendedEntityAttribute(EntityAttribute attribute, IDomainVersion ver, String objectName,
    boolean isEntity, boolean extensionsEnabled)
  {
    m_attribute = attribute;
    m_domainVersion = ver;
    m_extensionsEnabled = extensionsEnabled;

    // Auto-incremented attributes count as auto-calculated even without a rule. Setting this first
    // makes initFromRules() skip its auto-calculated check for them.
    if ((m_attribute != null) && m_attribute.isAutoIncremented())
    {
      m_autoCalculated = true;
    }
    // Must run after the fields above are assigned, because initFromRules() reads the attribute,
    // version and extensions flag.
    initFromRules(objectName, isEntity);
  }

  /**
   * Copying constructor.
   * @param another
   */
  public ExtendedEntityAttribute(ExtendedEntityAttribute another)
  {
    m_domainVersion = another.m_domainVersion;
    m_extensionsEnabled = another.m_extensionsEnabled;
    m_initialValueChanged = another.m_initialValueChanged;
    m_choiceListChanged = another.m_choiceListChanged;
    m_isRequired = another.m_isRequired;
    m_autoCalculated = another.m_autoCalculated;
    m_createdMatchingIsArray = another.m_createdMatchingIsArray;

    if (another.m_attribute != null)
    {
      m_attribute = (EntityAttribute)another.m_attribute.deepCopy();
    }
    if (another.m_initialValue != null)
    {
      m_initialValue = new RuleUtils.RuleValue(another.m_initialValue);
    }
    // An empty source list leaves m_choices null rather than empty.
    if ((another.m_choices != null) && (another.m_choices.size() > 0))
    {
      m_choices = new Vector(another.m_choices.size());
      for (Iterator cIter = another.m_choices.iterator(); cIter.hasNext(); )
      {
        m_choices.add(new RuleUtils.RuleValue((RuleUtils.RuleValue)cIter.next()));
      }
    }
    if (another.m_range != null)
    {
      // The range is rebuilt from its bounds instead of being shared.
      m_range = new RuleUtils.ValueRange(another.m_range.m_from, another.m_range.m_to);
    }
  }

  /**
   * Returns the underlying EntityAttribute
   */
  public EntityAttribute getEntityAttribute()
  {
    return m_attribute;
  }

  /**
   * Sets the underlying EntityAttribute
   */
  public void setEntityAttribute(EntityAttribute attribute)
  {
    m_attribute = attribute;
  }

  /**
   * Returns true if extensions are enabled
   */
  public boolean extensionsEnabled()
  {
    return m_extensionsEnabled;
  }

  /**
   * Gets the initial value.
   * @return initial value, can be null
   */
  public RuleUtils.RuleValue getInitialValue()
  {
    return m_initialValue;
  }

  /**
   * Sets the initial value (can be null).
   */
  public void setInitialValue(RuleUtils.RuleValue rv)
  {
    // Marks the value as changed even when it is null or equal to the current one.
    m_initialValue = rv;
    m_initialValueChanged = true;
  }

  /**
   * Gets the choice list (Vector of RuleValue).
   * @return choice list or null if not set
   */
  public Collection getChoiceList()
  {
    return m_choices;
  }

  /**
   * Sets the choice list (should be a Vector of RuleValue)
   * @param choices choice list, can be null
   */
  public void setChoiceList(Collection choices)
  {
    // Stores a copy, so later changes to the caller's collection have no effect here. Null clears
    // the list. Either way the list is marked changed.
    m_choices = (choices != null) ? new Vector(choices) : null;
    m_choiceListChanged = true;
  }

  /**
   * Returns true if the attribute is required
   */
  public boolean isRequired()
  {
    return m_isRequired;
  }

  /**
   * Specifies if the attribute is required.
   */
  public void setIsRequired(boolean value)
  {
    m_isRequired = value;
  }

  /**
   * Returns true if auto-calculated
   */
  public boolean autoCalculated()
  {
    return m_autoCalculated;
  }

  /**
   * Specifies if the value is auto-calculated.
   */
  public void setAutoCalculated(boolean value)
  {
    m_autoCalculated = value;
  }

  /**
   * Gets the value range.
   * @return may be null
   */
  public RuleUtils.ValueRange getValueRange()
  {
    return m_range;
  }

  /**
   * Sets the value range.
   * @param range can be null
   */
  public void setValueRange(RuleUtils.ValueRange range)
  {
    m_range = range;
  }

  /**
   * Gets the created-matching-isArray flag (can be null).
   */
  public Boolean getCreatedMatchingIsArray()
  {
    return m_createdMatchingIsArray;
  }

  /**
   * Sets the created-matching-isArray flag.
   */
  public void setCreatedMatchingIsArray(Boolean b)
  {
    m_createdMatchingIsArray = b;
  }

  /**
   * Gets properties from the set of rules applied to this attribute.
   * @param objectName
   * @param isEntity  true - entity, false - notification
   */
  private void initFromRules(String objectName, boolean isEntity)
  {
    // Runs only with extensions enabled and a non-empty attribute name and object name; otherwise
    // every property keeps its default. Each property takes the first matching rule, and a rule
    // that supplies one property is not checked for the rest.
    if (m_extensionsEnabled && (m_attribute != null) && (m_attribute.getName().length() != 0) &&
      (objectName != null) && (objectName.length() != 0))
    {
      // For example, object "Order" and attribute "Status" give "Order.Status".
      String attrPath = objectName + '.' + m_attribute.getName();
      // rule scope: 5 - entity, 17 - notification
      BusinessRuleKey key = new BusinessRuleKey(isEntity ? EventType.EVENT_AFTER_ENTITY_MODIFIED : EventType.EVENT_NOTIFICATION_CREATED, objectName);
      RuleCollection rc = m_domainVersion.getRuleCollection(key);
      // With no rule collection for this scope, the properties stay as set so far.
      if (rc == null)
      {
        return;
      }

      String format = (m_attribute == null) ? null : m_attribute.getFormat();
      boolean initValueRuleFound = false;
      boolean choiceRuleFound = false;
      boolean valueRangeRuleFound = false;
      for (Iterator itr = rc.getAllElements().iterator(); itr.hasNext(); )
      {
        Rule rule = (Rule)itr.next();
        if (!rule.isAutoGenerated())
        {
          continue;
        }
        // Once an initial value is found, later initial-value rules are ignored.
        if (!initValueRuleFound)
        {
          try
          {
            RuleUtils.InitialValue iv = RuleUtils.getInitialValue(rule, attrPath, format, m_domainVersion);
            if (iv != null)
            {
              m_initialValue = iv.m_ruleValue;
              initValueRuleFound = true;
              continue;
            }
          }
          catch (IntegrityException ie)
          {
            // getInitialValue() failed on this rule; fall back to checking whether
            // the rule assigns an initial value to the current attribute.
            RuleUtils.InitialValue iv = RuleUtils.isInitialValueRule(rule);
            if ((iv != null) && iv.m_attrPath.equals(attrPath))
            {
              m_initialValue = iv.m_ruleValue;
              initValueRuleFound = true;
              continue;
            }
          }
          catch (Exception e)
          {
            System.err.println("Exception " + e.getClass().getName() +
              " thrown when checking initial value rule " + rule.getRuleString() +
              " for extended attribute ");
            e.printStackTrace();
          }
        }
        if (!choiceRuleFound)
        {
          try
          {
            RuleUtils.ChoiceListResult c = RuleUtils.getChoiceList(rule, attrPath, format, m_domainVersion);
            if (c != null)
            {
              m_choices = new Vector(c.m_choices);
              choiceRuleFound = true;
              continue;
            }
          }
          catch (Exception e)
          {
            System.err.println("Exception " + e.getClass().getName() +
              " thrown when checking choice rule " + rule.getRuleString() +
              " for extended attribute ");
            e.printStackTrace();
          }
        }
        // m_isRequired serves as its own found flag; once it is true, no later rule is checked for
        // it.
        if (!m_isRequired)
        {
          try
          {
            if (RuleUtils.isAttrRequiredRule(rule, attrPath, m_domainVersion) != null)
            {
              m_isRequired = true;
              continue;
            }
          }
          catch (Exception e)
          {
            System.err.println("Exception " + e.getClass().getName() +
              " thrown when checking required value rule " + rule.getRuleString() +
              " for extended attribute ");
            e.printStackTrace();
          }
        }
        // May already be true from auto-increment, in which case this check is skipped for every
        // rule.
        if (!m_autoCalculated)
        {
          try
          {
            if (RuleUtils.isAutoCalculated(rule, attrPath, m_domainVersion))
            {
              m_autoCalculated = true;
              continue;
            }
          }
          catch (Exception e)
          {
            System.err.println("Exception " + e.getClass().getName() +
              " thrown when checking calculated value rule " + rule.getRuleString() +
              " for extended attribute ");
            e.printStackTrace();
          }
        }
        if (!valueRangeRuleFound)
        {
          try
          {
            // This is the last check, so no continue is needed after a match.
            RuleUtils.ValueRange range = RuleUtils.getValueRange(rule, attrPath, m_domainVersion);
            if (range != null)
            {
              m_range = range;
              valueRangeRuleFound = true;
            }
          }
          catch (Exception e)
          {
            System.err.println("Exception " + e.getClass().getName() +
              " thrown when checking value range rule " + rule.getRuleString() +
              " for extended attribute ");
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Generates rules based on the extended properties.
   * Entity attribute's type should be complete (e.g. entity object type for
   * entity-type attribute should be set.)
   * @param objectName
   * @param isEntity  true - entity, false - notification
   * @return vector of RuleKeyPair objects or null if no rules found
   */
  public Collection buildRules(String objectName, boolean isEntity)
  {
    // Produces nothing unless extensions are enabled and both names are non-empty. All rules go
    // into the same entity or notification scope.
    if (!m_extensionsEnabled || (objectName == null) || (objectName.length() == 0) ||
      (m_attribute == null) || (m_attribute.getName().length() == 0))
    {
      return null;
    }
    String attrName = m_attribute.getName();
    // rule scope: 5 - entity, 17 - notification
    BusinessRuleKey key = new BusinessRuleKey(isEntity ? EventType.EVENT_AFTER_ENTITY_MODIFIED : EventType.EVENT_NOTIFICATION_CREATED, objectName);

    Vector newRules = new Vector();
    if ((m_initialValue != null) && (m_initialValue.ruleForm != null) &&
      (m_initialValue.ruleForm.length() > 0))
    {
      Rule rule = RuleUtils.buildInitialValueRule(objectName, attrName, m_initialValue.ruleForm);
      newRules.add(new RuleKeyPair(rule, key));
    }
    if ((m_choices != null) && (m_choices.size() > 0))
    {
      Rule rule = RuleUtils.buildChoiceListRule(objectName, attrName, m_choices);
      newRules.add(new RuleKeyPair(rule, key));
    }
    // No required rule is written for an auto-calculated attribute.
    if (m_isRequired && !m_autoCalculated)
    {
      Rule rule = RuleUtils.buildAttrRequiredRule(objectName, attrName,
        m_attribute.getRequiredErrorMsg());
      newRules.add(new RuleKeyPair(rule, key));
    }
    // Auto-incremented attributes are auto-calculated through the attribute itself, so no rule is
    // written for them. References get none either.
    if (m_autoCalculated && !m_attribute.isReference() && !m_attribute.isAutoIncremented())
    {
      Rule rule = RuleUtils.buildAutoCalculatedRule(objectName, attrName);
      newRules.add(new RuleKeyPair(rule, key));
    }
    if (m_range != null)
    {
      Rule rule = RuleUtils.buildValueRangeRule(objectName, attrName, m_range);
      newRules.add(new RuleKeyPair(rule, key));
    }
    // Returns null rather than an empty vector when no property yields a rule.
    return (newRules.size() > 0) ? newRules : null;
  }

  /**
   * Returns true if the initial value has been modified.
   */
  public boolean initialValueChanged()
  {
    return m_initialValueChanged;
  }

  /**
   * Returns true if the choice list has been modified.
   */
  public boolean choiceListChanged()
  {
    return m_choiceListChanged;
  }

  /**
   * Returns list of differences in the extended properties of this attribute compare to the specified
   * attribute (this is a new attribute).
   * @param eo specifies attribute to compare with (the original attribute), can be null
   * @return map of properties that are different along with their values in this attribute or null
   *  if there're no differences
   */
  public HashMap getDifferences(ExtendedEntityAttribute eo)
  {
    // No comparison is made when this attribute is missing; the result is then null.
    if (m_attribute == null)
    {
      return null;
    }
    // Starts from the EntityAttribute's own differences; the extended-property keys are added to
    // the same map.
    HashMap diffs = m_attribute.getDifferences((eo != null) ? eo.m_attribute : null);
    if (diffs == null)
    {
      diffs = new HashMap();
    }
    // Null-safe comparison. A value that became null is recorded under its key with a null value.
    if ((eo == null) ||
      ((m_initialValue != null) && !m_initialValue.equals(eo.m_initialValue)) ||
      ((m_initialValue == null) && (eo.m_initialValue != null)))
    {
      diffs.put(EX_ATTR_INITIAL_VALUE, m_initialValue);
    }
    if ((eo == null) ||
      ((m_choices != null) && !m_choices.equals(eo.m_choices)) ||
      ((m_choices == null) && (eo.m_choices != null)))
    {
      diffs.put(EX_ATTR_CHOICE_LIST, m_choices);
    }
    if ((eo == null) || (m_isRequired != eo.m_isRequired))
    {
      // Booleans are boxed so they can be stored in the map.
      diffs.put(EX_ATTR_ISREQUIRED, new Boolean(m_isRequired));
    }
    if ((eo == null) || (m_autoCalculated != eo.m_autoCalculated))
    {
      diffs.put(EX_ATTR_AUTO_CALCULATED, new Boolean(m_autoCalculated));
    }
    if ((eo == null) ||
      ((m_range != null) && !m_range.equals(eo.m_range)) ||
      ((m_range == null) && (eo.m_range != null)))
    {
      diffs.put(EX_ATTR_VALUE_RANGE, m_range);
    }
    // An empty map is reported as null.
    return (diffs.size() > 0) ? diffs : null;
  }

  /**
   * Replaces old values with their new values in the entity attribute and extended properties.
   * Notes.
   * - elements is a HashMap returned by getDifferences().
   * @param elements map of member names to their new values, can be null
   */
  public void applyValues(HashMap elements)
  {
    if ((elements != null) && (m_attribute != null))
    {
      // The whole map goes to the EntityAttribute first. The extended keys are then applied
      // through the setters, so the initial value and choice list get marked as changed.
      m_attribute.applyValues(elements);
      for (Iterator iter = elements.entrySet().iterator(); iter.hasNext(); )
      {
        Map.Entry entry = (Map.Entry)iter.next();
        String memberName = (String)entry.getKey();
        Object value = entry.getValue();

        if (memberName.equals(EX_ATTR_INITIAL_VALUE))
        {
          setInitialValue((RuleUtils.RuleValue)value);
        }
        else if (memberName.equals(EX_ATTR_CHOICE_LIST))
        {
          // The value must be a Vector, as getDifferences() stores it; null clears the list.
          setChoiceList((Vector)value);
        }
        else if (memberName.equals(EX_ATTR_ISREQUIRED))
        {
          // Boolean values must be non-null here.
          setIsRequired(((Boolean)value).booleanValue());
        }
        else if (memberName.equals(EX_ATTR_AUTO_CALCULATED))
        {
          setAutoCalculated(((Boolean)value).booleanValue());
        }
        else if (memberName.equals(EX_ATTR_VALUE_RANGE))
        {
          setValueRange((RuleUtils.ValueRange)value);
        }
      }
    }
  }

  private IDomainVersion m_domainVersion;
  private EntityAttribute m_attribute;
  private boolean m_extensionsEnabled;
  private RuleUtils.RuleValue m_initialValue;
  private Vector m_choices; // choice list entries (vector of RuleValue objects)
  private RuleUtils.ValueRange m_range;
  /**
   * Only setters set these flags. initFromRules() assigns fields directly, so values read from
   * rules do not count as changed.
   */
  private boolean m_initialValueChanged;
  private boolean m_choiceListChanged;
  private boolean m_isRequired = false;
  private boolean m_autoCalculated = false;
  private Boolean m_createdMatchingIsArray;
}

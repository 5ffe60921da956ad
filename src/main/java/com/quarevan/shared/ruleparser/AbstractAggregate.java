/*
 * Shared base for aggregate nodes in the rule parse tree. Subclasses supply the function name and
 * the attribute identifier, and this class finds an optional predicate among the children. The two
 * are combined when collecting attribute identifiers, arithmetic nodes and the single aggregate
 * fact pattern the RETE network needs. The static calculateAggregateResult reduces a list of
 * values by function name, skipping undefined values, and needs no node instance.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.FunctionAggregateFactPattern;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/*
 * Base class for the aggregation functions (SUM, COUNT, MIN, MAX, AVG, EXISTS).
 * These nodes have an attribute identifier child which may be followed by an optional predicate node.
 */
public abstract class AbstractAggregate extends SimpleNode
{
  /**
   * Function names are matched case-insensitively in calculateAggregateResult, so "sum" and "SUM"
   * behave the same.
   */
  public final static String AGGREGATE_COUNT = "COUNT";
  public final static String AGGREGATE_SUM = "SUM";
  public final static String AGGREGATE_MIN = "MIN";
  public final static String AGGREGATE_MAX = "MAX";
  public final static String AGGREGATE_AVG = "AVG";
  public final static String AGGREGATE_EXISTS = "EXISTS";

  public AbstractAggregate(int id)
  {
    super(id);
  }

  public AbstractAggregate(RuleParser p, int id)
  {
    super(p, id);
  }

  public abstract String getAggregateFunction();

  public abstract ASTAttributeIdentifier getAttributeIdentifier();

  /**
   * Puts the aggregated attribute first, then any identifiers from the predicate, and returns null
   * rather than an empty Vector when nothing is found, as INode expects.
   */
  public java.util.Collection getAttributeIdentifiers()
  {
    Vector nodes = new Vector();
    ASTAttributeIdentifier attrId = getAttributeIdentifier();
    if (attrId != null)
      nodes.add(attrId);

    IPredicateNode pNode = getPredicate();
    if (pNode != null)
    {
      Collection c = pNode.getAttributeIdentifiers();
      if (c != null)
        nodes.addAll(c);
    }

    return nodes.size() > 0 ? nodes : null;
  }

  public HashSet getRequiredFactPatterns(INodeHelper helper)
  {
    HashSet set = new HashSet();
    set.add(getAggregateFactPattern(helper));
    return set;
  }

  /**
   * Returns null when there is no attribute identifier or it has no attribute fact pattern; the
   * predicate, possibly null, is passed on unchanged with the function name.
   */
  public FunctionAggregateFactPattern getAggregateFactPattern(INodeHelper helper)
  {
    ASTAttributeIdentifier attrId = getAttributeIdentifier();
    if (attrId == null)
      return null;

    AttributeFactPattern afp = attrId.getAttributeFactPattern();
    if (afp == null)
      return null;

    IPredicateNode pNode = getPredicate();
    return new FunctionAggregateFactPattern(afp, pNode, getAggregateFunction(), helper);
  }

  /**
   * Scans children in order and returns the first predicate node, or null when the aggregate has
   * no predicate.
   */
  public IPredicateNode getPredicate()
  {
    int numChildren = jjtGetNumChildren();
    for (int i=0; i<numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof IPredicateNode)
        return (IPredicateNode)child;
    }

    return null;
  }

  /**
   * Only the predicate is checked here; with no predicate this does nothing.
   */
  public void validate(IDomainVersion domainVersion) throws IntegrityException
  {
    IPredicateNode pNode = getPredicate();
    if (pNode != null)
      pNode.validate(domainVersion);
  }

  public Collection getChildArithmeticNodes()
  {
    Vector results = new Vector();

    results.add(getAttributeIdentifier());
    IPredicateNode predicate = getPredicate();
    if (predicate != null)
    {
      Collection c = predicate.getChildArithmeticNodes();
      if (c != null)
        results.addAll(c);
    }

    return results;
  }

  /**
   * Example for SUM over 2, an undefined value and 4: the undefined value is skipped, result
   * starts at 2 and then becomes TypeUtils.add(4, 2); AVG would then divide that by Long 2, the
   * count of defined values.
   */
  public static Object calculateAggregateResult(String aggregateOperation, Vector listValues)
  {
    // COUNT uses the raw list size, so undefined values are counted too.
    if (aggregateOperation.equalsIgnoreCase(AGGREGATE_COUNT))
      return new Long(listValues.size());

    Object result = null;
    long validValuesCount = 0;
    String operation;
    Iterator iter = listValues.iterator();
    while (iter.hasNext())
    {
      Object value = iter.next();

      // Ignore any values which are undefined.
      value = UndefinedValue.isUndefined(value);
      // isUndefined returns what the value maps to, and anything that comes back as an
      // UndefinedValue adds to neither the count nor the result.
      if (value instanceof UndefinedValue)
        continue;

      // Increment count of valid attribute values.
      validValuesCount++;

      // No aggregation required for following line as first value is initial result.
      if (result == null)
        result = value;
      else if (aggregateOperation.equalsIgnoreCase(AGGREGATE_SUM) ||
               aggregateOperation.equalsIgnoreCase(AGGREGATE_AVG))
        result = TypeUtils.add(value, result);
      else
      {
        operation = null;
        if (aggregateOperation.equalsIgnoreCase(AGGREGATE_MAX))
          operation = ">";
        else if (aggregateOperation.equalsIgnoreCase(AGGREGATE_MIN))
          operation = "<";

        if (operation == null)
          return null;

        // The current result is replaced only when the new value passes the comparison, so for MAX
        // a value equal to the current result leaves the earlier one in place, and MIN likewise
        // with "<".
        if (TypeUtils.compare(value, result, operation))
          result = value;
      }
    }

    // With no defined values the count is 0, so the division is skipped and result stays null
    // before the final isUndefined call.
    if (aggregateOperation.equalsIgnoreCase(AGGREGATE_AVG) && validValuesCount > 0)
      result = TypeUtils.divide(result, new Long(validValuesCount));

    return UndefinedValue.isUndefined(result);
  }

  /**
   * Aggregates have no LDAP form, so any attempt throws with the node's text.
   */
  public String toLDAP(ILDAPBuilderHelper helper) throws Exception
  {
    throw new UnsupportedSQLElementException(toString());
  }
}

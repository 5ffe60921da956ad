/*
 * Represents a call to a named function inside a parsed rule, and answers the tree-wide queries
 * for it. It does so by delegating to its argument nodes or to a function library. Arguments are
 * the children that implement IArithmeticNode, while an ASTId child can supply the name instead of
 * the field. Evaluation, type lookup and fact-pattern lookup go through an INodeHelper, which
 * either computes the value or returns an IFunctionLibrary chosen by name and argument count. The
 * text, SQL and JavaScript forms are built from the name and the arguments' own renderings.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class ASTSystemFunction extends SimpleNode implements IArithmeticNode
{

  // When null, the name is taken from the first ASTId child
  public String m_functionName;

  public ASTSystemFunction(int id)
  {
    super(id);
  }

  public ASTSystemFunction(RuleParser p, int id)
  {
    super(p, id);
  }

  public ASTSystemFunction(TableCellParser p, int id)
  {
    super(p, id);
  }

  /**
   * Builds a call node outside the parser. Each element of params must be a Node and is attached
   * as a child at its list index, so argument order is kept; a null params gives a call with no
   * arguments.
   */
  public ASTSystemFunction(int id, String functionName, Vector params)
  {
    super(id);
    m_functionName = functionName;
    if (params != null)
    {
      for (int i = 0; i < params.size(); i++)
      {
        Node n = (Node)params.get(i);
        jjtAddChild(n, i);
      }
    }
  }

  /**
   * Two calls are equal when their names match, whatever their arguments, so MAX(a) equals MAX(b).
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof ASTSystemFunction))
      return false;
    ASTSystemFunction that = (ASTSystemFunction)o;
    return getFunctionName().equals(that.getFunctionName());
  }

  /**
   * The explicit name is a field of this class, so it is copied here by hand alongside
   * copyMembers.
   */
  public Node deepCopy()
  {
    ASTSystemFunction copyNode = new ASTSystemFunction(parser, id);
    copyMembers(copyNode);
    copyNode.m_functionName = m_functionName;
    return copyNode;
  }

  /**
   * Falls back to the first ASTId child in child order. Null results when no name was set and no
   * child is an ASTId.
   */
  public String getFunctionName()
  {
    if (m_functionName != null)
      return m_functionName;
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof ASTId)
        return ((ASTId)child).name;
    }
    return null;
  }

  /**
   * Children that are not IArithmeticNode, such as the ASTId naming the function, are skipped. The
   * result is a new Vector in child order, empty when there are no arguments.
   */
  public Collection getParameters()
  {
    Vector results = new Vector();
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = jjtGetChild(i);
      if (child instanceof IArithmeticNode)
        results.add(child);
    }
    return results;
  }

  public void validate(IDomainVersion domainVersion) throws IntegrityException
  {

  }

  /**
   * The helper, which receives this node, does all of the evaluation. Without a helper the value
   * cannot be resolved, and the ParseException names the function.
   */
  public Object calculate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException
  {
    if (helper == null)
      throw new ParseException("Unable to resolve value for function " + getFunctionName());
    return helper.calculate(this, tuple, logBuffer);
  }

  /**
   * A library found for this name and argument count may answer for the whole call. If none is
   * found, or it returns null, the patterns of all arguments are unioned; an empty union gives
   * null.
   */
  public HashSet getRequiredFactPatterns(INodeHelper helper)
  {
    HashSet set = new HashSet();
    Collection params = getParameters();
    // This returns before the helper is consulted, so a call with no arguments never reaches a
    // library.
    if (params.size() == 0)
      return null;

    if (helper != null)
    {
      String functionName = getFunctionName();
      IFunctionLibrary handler = helper.getFunctionHandler(functionName, params.size());
      if (handler != null)
      {
        HashSet patterns = handler.getRequiredFactPatterns(functionName, params);
        if (patterns != null)
          return patterns;
      }
    }
    Iterator iter = params.iterator();
    while (iter.hasNext())
    {
      IArithmeticNode arNode = (IArithmeticNode)iter.next();
      HashSet s = arNode.getRequiredFactPatterns(helper);
      if (s != null && s.size() > 0)
        set.addAll(s);
    }
    return set.size() > 0 ? set : null;
  }

  /**
   * Concatenates the identifiers of every argument in order and keeps duplicates, so F(a, a) gives
   * [a, a]. Null when nothing is found, including when there are no arguments.
   */
  public Collection getAttributeIdentifiers()
  {
    Collection params = getParameters();
    if (params.size() == 0)
      return null;
    Vector results = new Vector();
    Iterator iter = params.iterator();
    while (iter.hasNext())
    {
      IArithmeticNode arNode = (IArithmeticNode)iter.next();
      Collection attrIds = arNode.getAttributeIdentifiers();
      if (attrIds != null && attrIds.size() > 0)
        results.addAll(attrIds);
    }
    return results.size() > 0 ? results : null;
  }

  public String toString()
  {
    return "System function";
  }

  /**
   * The library is looked up by name and argument count, so F(x) and F(x, y) can resolve to
   * different handlers. Null when none matches.
   */
  public Class getTypeClass(INodeHelper helper)
  {
    String functionName = getFunctionName();
    Collection params = getParameters();
    IFunctionLibrary handler = helper.getFunctionHandler(functionName, params.size());
    if (handler == null)
      return null;
    return handler.getTypeClass(functionName, params);
  }

  /**
   * Renders name(arg1,arg2) with no spaces. An argument whose full form is null leaves an empty
   * slot, so F(a, b, c) with a null b gives F(a,,c).
   */
  public String toFullForm()
  {
    String functionName = getFunctionName();
    StringBuffer buffer = new StringBuffer(functionName);
    buffer.append("(");
    Collection params = getParameters();
    if (params.size() > 0)
    {
      int i = 0;
      Iterator iter = params.iterator();
      while (iter.hasNext())
      {
        // The comma goes before every argument except the first.
        if (i != 0)
          buffer.append(",");
        IArithmeticNode arNode = (IArithmeticNode)iter.next();
        String s = arNode.toFullForm();
        if (s != null)
          buffer.append(s);
        i++;
      }
    }
    buffer.append(")");
    return buffer.toString();
  }

  public String toTableForm()
  {
    return toFullForm();
  }

  /**
   * The builder helper resolves the whole node into SQL, since the node itself holds no SQL
   * mapping for functions.
   */
  public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception
  {
    return sqlHelper.resolveFunction(this);
  }

  /**
   * A function call has no LDAP form; the exception carries the call's full text form.
   */
  public String toLDAP(ILDAPBuilderHelper helper) throws Exception
  {
    throw new UnsupportedSQLElementException(toFullForm());
  }

  /**
   * Only OLD_VALUE with exactly one argument has a JavaScript form, and that form is just the
   * argument's JavaScript; any other call returns null.
   */
  public String toJavaScriptString()
  {
    String functionName = getFunctionName();
    // Special case for handling OLD_VALUE(...)
    if (functionName.equalsIgnoreCase("OLD_VALUE"))
    {
      Collection params = getParameters();
      if (params != null && params.size() == 1)
      {
        IArithmeticNode param = (IArithmeticNode)params.iterator().next();
        return ((SimpleNode)param).toJavaScriptString();
      }
    }
    return null;
  }

  /**
   * Collects the arithmetic subtree depth-first, listing each argument before its own descendants,
   * so F(G(x), y) gives G(x), x, y. Null when there are no arguments.
   */
  public Collection getChildArithmeticNodes()
  {
    Collection params = getParameters();
    if (params == null || params.size() == 0)
      return null;
    Vector results = new Vector();
    Iterator iter = params.iterator();
    while (iter.hasNext())
    {
      IArithmeticNode param = (IArithmeticNode)iter.next();
      results.add(param);
      Collection c = param.getChildArithmeticNodes();
      if (c != null)
        results.addAll(c);
    }
    return results;
  }

  /**
   * Predicates come only from inside the arguments, never from this node itself. Null when none
   * are found.
   */
  public Collection getChildPredicates()
  {
    Collection params = getParameters();
    if (params == null || params.size() == 0)
      return null;
    Vector results = new Vector();
    Iterator iter = params.iterator();
    while (iter.hasNext())
    {
      IArithmeticNode param = (IArithmeticNode)iter.next();
      Collection c = param.getChildPredicates();
      if (c != null)
        results.addAll(c);
    }
    return results.size() > 0 ? results : null;
  }

  /**
   * Every argument is visited even after one reports a change, so all renames are applied; the
   * result says whether any argument changed.
   */
  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
  {
    Collection params = getParameters();
    if (params == null || params.size() == 0)
      return false;
    boolean changed = false;
    Iterator iter = params.iterator();
    while (iter.hasNext())
    {
      IArithmeticNode param = (IArithmeticNode)iter.next();
      if (param.elementsRenamed(renamedElements, helper))
        changed = true;
    }
    return changed;
  }
}

package com.quarevan.shared.ruleparser;

import java.io.Serializable;

/**
 * Base class of every node of the rule language. Both generated parsers, RuleParser and
 * TableCellParser, build trees of these nodes; a node keeps the parser that made it in parser or
 * tcParser, and nodes built by code keep neither. The parser fields are transient, so trees held
 * by queries and rete rules can be serialized.
 */
public class SimpleNode implements Node, Serializable
{
  protected Node parent;
  protected Node[] children;
  protected int id;
  protected transient RuleParser parser;
  protected transient TableCellParser tcParser;

  public SimpleNode(int i)
  {
    id = i;
  }

  public SimpleNode(RuleParser p, int i)
  {
    this(i);
    parser = p;
  }

  public SimpleNode(TableCellParser p, int i)
  {
    this(i);
    tcParser = p;
  }

  public void jjtOpen()
  {
  }

  public void jjtClose()
  {
  }

  public void jjtSetParent(Node n)
  {
    parent = n;
  }

  public Node jjtGetParent()
  {
    return parent;
  }

  public Node getParent()
  {
    return parent;
  }

  /**
   * The parent of the added node is left as it is: code that wraps shared nodes, such as the
   * negation built by SemanticRuleAnalysis, must not take them from their own tree.
   */
  public void jjtAddChild(Node n, int i)
  {
    if (children == null)
    {
      children = new Node[i + 1];
    }
    else if (i >= children.length)
    {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i)
  {
    return children[i];
  }

  public int jjtGetNumChildren()
  {
    return (children == null) ? 0 : children.length;
  }

  public int getId()
  {
    return id;
  }

  public Node deepCopy()
  {
    SimpleNode copyNode = new SimpleNode(id);
    copyNode.parser = parser;
    copyNode.tcParser = tcParser;
    copyMembers(copyNode);
    return copyNode;
  }

  /**
   * Gives the copy deep copies of the children, whose parent is the copy, so walks up from a
   * copied attribute reach the copied aggregate.
   */
  protected void copyMembers(SimpleNode copy)
  {
    int numChildren = jjtGetNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      Node child = ((SimpleNode)children[i]).deepCopy();
      child.jjtSetParent(copy);
      copy.jjtAddChild(child, i);
    }
  }

  /**
   * Nodes without a client-side form return null.
   */
  public String toJavaScriptString()
  {
    return null;
  }

  /**
   * The node name as the grammars write it, for example "Id" for an ASTId.
   */
  public String toString()
  {
    String name = getClass().getName();
    name = name.substring(name.lastIndexOf('.') + 1);
    return name.startsWith("AST") ? name.substring(3) : name;
  }
}

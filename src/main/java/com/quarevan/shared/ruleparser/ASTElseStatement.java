/*
 * Models an else branch that holds either a nested if statement (an else-if) or a list of service
 * and modify actions. It renders and renames whichever of the two it holds, and the nested if
 * takes precedence whenever one is present.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ASTElseStatement extends SimpleNode
{

  public ASTElseStatement(int id)
  {
    super(id);
  }

  public ASTElseStatement(RuleParser p, int id)
  {
    super(p, id);
  }

  public Node deepCopy()
  {
    ASTElseStatement copyNode = new ASTElseStatement(parser, id);
    copyMembers(copyNode);
    return copyNode;
  }

  /**
   * Keeps only service and modify action children, in order, and returns null when there are none.
   */
  public Collection getActions()
  {
  	int numChildren = this.jjtGetNumChildren();
  	Vector actions = new Vector();
  	for (int i=0; i < numChildren; i++)
  	{
  	  Node child = this.jjtGetChild(i);
  	  if ( child instanceof ASTServiceActionStatement ||
  	  	   child instanceof ASTModifyActionStatement )
  	  	actions.add(child);
  	}
  	return ( actions.size() > 0 ) ? actions : null;
  }

  /**
   * Returns the first if-statement child, or null.
   */
  public ASTIfStatement getIfStatement()
  {
    int numChildren = this.jjtGetNumChildren();
    for (int i=0; i < numChildren; i++)
    {
      Node child = this.jjtGetChild(i);
      if ( child instanceof ASTIfStatement )
        return (ASTIfStatement)child;
    }
    return null;
  }
  
  /**
   * Wraps either the nested if or the actions in braces. It returns null when there are no actions
   * or when any action cannot be rendered, so a partial block is never returned.
   */
  public String toJavaScriptString() 
  {
  	StringBuffer buffer = new StringBuffer("else \r\n");
  	buffer.append("{ \r\n");
    ASTIfStatement ifStmt = this.getIfStatement();
    if ( ifStmt == null )
    {
      // This is an else statement without an embedded if.
      Collection actions = getActions();
      if ( actions == null || actions.size() == 0 )
        return null;
      
      // Append the actions:
      for (Iterator iter = actions.iterator(); iter.hasNext(); )
      {
        SimpleNode node = (SimpleNode)iter.next();
        String str = node.toJavaScriptString();
        if ( str == null )
          return null; // Invalid syntax
        buffer.append(str);
        buffer.append("\r\n");
      }
    }
    else
    {
      // Append the if statement:
      String str = ifStmt.toJavaScriptString();
      if ( str == null )
        return null;
      buffer.append(str);
    }
  	buffer.append("\r\n");
  	buffer.append("} \r\n");
  	return buffer.toString();
  }
  
  public String toFullForm()
  {
  	// The nested if text follows "Else " directly, while each action goes on its own line.
  	StringBuffer buffer = new StringBuffer("Else ");
    ASTIfStatement ifStmt = this.getIfStatement();
    if ( ifStmt == null )
    {
      // This is an else statement without an embedded if.
      Collection actions = getActions();
      if ( actions == null || actions.size() == 0 )
        return null;
      
      // Append the actions:
      for (Iterator iter = actions.iterator(); iter.hasNext(); )
      {
        IActionNode node = (IActionNode)iter.next();
        buffer.append("\r\n");
        buffer.append(node.toFullForm());
      }
    }
    else
    {
      // Append the if statement:
      buffer.append(ifStmt.toFullForm());
    }
    return buffer.toString();
  }
  
  /**
   * Every action is visited, with no short-circuit, so all renames are applied; the result is true
   * if any of them changed.
   */
  public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) 
  {
    ASTIfStatement ifStmt = this.getIfStatement();
    if ( ifStmt != null )
      return ifStmt.elementsRenamed(renamedElements, helper);
    
    // Otherwise there should be action nodes
    boolean changed = false;
    Collection actions = getActions();
    if ( actions == null )
      return false;
    for (Iterator iter = actions.iterator(); iter.hasNext(); )
    {
      IActionNode actionNode = (IActionNode)iter.next();
      if ( actionNode.elementsRenamed(renamedElements, helper) )
        changed = true;
    }
    return changed;
  }
}

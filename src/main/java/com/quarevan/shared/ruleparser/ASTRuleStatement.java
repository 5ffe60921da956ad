/*
 * Represents one rule, whose children are an optional IF statement and action nodes. getActions
 * collects direct actions plus those inside IF statements, and the other methods build on it and
 * on getIfStatement. A rule with an IF is rendered, and rename-checked, through that IF statement
 * alone; without one it is a WHENEVER rule rendered as its actions in order.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ASTRuleStatement extends SimpleNode
{
      public ASTRuleStatement(int id)
      {
            super(id);
      }

      public ASTRuleStatement(RuleParser p, int id)
      {
            super(p, id);
      }

      public Node deepCopy()
      {
          ASTRuleStatement copyNode = new ASTRuleStatement(parser, id);
          copyMembers(copyNode);
          return(copyNode);
      }

      public Collection getActions()
      {
            int numChildren = jjtGetNumChildren();
            Vector actions = new Vector();
            for (int i=0; i<numChildren; i++)
            {
                  Node child = jjtGetChild(i);
                  // Direct actions and the actions of every IF child are merged in child order
                  // into one flat list.
                  if (child instanceof IActionNode)
                        actions.add(child);
                  else if (child instanceof ASTIfStatement)
                  {
                        Collection c = ((ASTIfStatement)child).getActions();
                        if (c != null && c.size() > 0)
                              actions.addAll(c);
                  }
            }

            // An empty list is reported as null, so callers must check for null rather than for an
            // empty collection.
            return(actions.size() > 0 ? actions : null);
      }

      public ASTIfStatement getIfStatement()
      {
            int numChildren = jjtGetNumChildren();
            // Only the first IF child is returned; later IF children are reached only through
            // getActions.
            for (int i=0; i<numChildren; i++)
            {
                  Node child = jjtGetChild(i);
                  if (child instanceof ASTIfStatement)
                        return((ASTIfStatement)child);
            }
            return(null);
      }

      /**
       * Converts this action to JavaScript string
       * @return String
       */
      public String toJavaScriptString()
      {
            ASTIfStatement ifStmt = getIfStatement();
            return(ifStmt == null ? null : ifStmt.toJavaScriptString());
      }

      /**
       * Primary intended to be used for operators and functions to convert all their operands to their fully qualified
       * declarations with attribute paths (a.b.c.name)
       * @return String
       */
      public String toFullForm()
      {
            ASTIfStatement ifStmt = getIfStatement();
            Collection actions = getActions();
            StringBuffer buffer = new StringBuffer();
            // Without an IF the rule is WHENEVER form: actions are joined by CRLF, e.g. two
            // actions give "A1\r\nA2" with no trailing line break.
            if (ifStmt == null)
            {
                  // WHENEVER
                  int i = 0;
                  for (Iterator iter = actions.iterator(); iter.hasNext(); i++)
                  {
                        IActionNode actionNode = (IActionNode)iter.next();
                        if (i != 0)
                              buffer.append("\r\n");

                        buffer.append(actionNode.toFullForm());
                  }
            }
            else
            {
                  // IF
                  buffer.append(ifStmt.toFullForm());
            }
            return(buffer.toString());
      }

      /**
       * @return true if rule has been changed
       */
      public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
      {
            ASTIfStatement ifStmt = getIfStatement();
            if (ifStmt != null)
            {
                  // With an IF, renames are handled entirely by that statement and direct actions
                  // are not visited here.
                  return(ifStmt.elementsRenamed(renamedElements, helper));
            }

            Collection actions = getActions();
            boolean changed = false;
            // Every action is checked with no early exit, so all of them are updated even after
            // one reports a change.
            for (Iterator iter = actions.iterator(); iter.hasNext();)
            {
                  IActionNode actionNode = (IActionNode)iter.next();
                  if (actionNode.elementsRenamed(renamedElements, helper))
                        changed = true;
            }
            return(changed);
      }

      public Collection getAttributeIdentifiers()
      {
            // Unlike getActions, this always returns a collection, empty when nothing is found.
            Vector results = new Vector();
            ASTIfStatement ifStmt = getIfStatement();
            if (ifStmt != null)
            {
                  IPredicateNode pNode = ifStmt.getCondition();
                  if (pNode != null)
                  {
                        Collection c = pNode.getAttributeIdentifiers();
                        if (c != null)
                              results.addAll(c);
                  }
            }

            // The action list already includes the actions inside the IF statement, so their
            // identifiers are gathered here as well as the condition's.
            Collection actions = getActions();
            if (actions != null)
            for (Iterator iter = actions.iterator(); iter.hasNext();)
            {
                  IActionNode actionNode = (IActionNode)iter.next();
                  Collection c = actionNode.getAttributeIdentifiers();
                  if (c != null)
                        results.addAll(c);
            }

            return(results);
      }
}

/*
 * Holds an if-then-else node whose children are found by type, not position. The first predicate
 * child is the condition, every action child is an action, and the first else child is the else
 * branch. It renders these as rule text or JavaScript and passes renames down to each part,
 * reporting whether any part changed.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/** A basic IF statement. It has an IPredicateNode and a collection of IActionNodes as children */
public class ASTIfStatement extends SimpleNode 
{

    public ASTIfStatement(int id) {
        super(id);
    }

    public ASTIfStatement(RuleParser p, int id) {
        super(p, id);
    }

    public Node deepCopy()
    {
        ASTIfStatement copyNode = new ASTIfStatement(parser, id);
        copyMembers(copyNode);
            
        return copyNode;
    }


    public Collection getActions()
    {
        int num = jjtGetNumChildren();
        Vector actions = new Vector();
        for(int i = 0 ; i < num ; i++)
        {
            Node child = jjtGetChild(i);
            if(child instanceof IActionNode)
              actions.add(child);
        }
        // Returns null rather than an empty collection, so each caller must check for null.
        return actions.size() > 0 ? actions : null;
    }

    public IPredicateNode getCondition()
    {
        int num = jjtGetNumChildren();
        for(int i = 0 ; i < num ; i++)
        {
            Node child = jjtGetChild(i);
            if(child instanceof IPredicateNode)
                return  (IPredicateNode)child;
        }
        return null;
    }
    
    public ASTElseStatement getElseStatement()
    {
        int num = jjtGetNumChildren();
        for(int i = 0 ; i < num ; i++)
        {
            Node child = jjtGetChild(i);
            if(child instanceof ASTElseStatement)
                return  (ASTElseStatement)child;
        }
        return null;
    }
    
    
    public String toJavaScriptString()
    {
        StringBuffer buffer = new StringBuffer("if(");
        IPredicateNode pNode = getCondition();
        String str = ((SimpleNode)pNode).toJavaScriptString();
        // A condition with no JavaScript form makes the whole statement untranslatable.
        if(str == null)
            return null;
        buffer.append(str);
        buffer.append(")");
        Collection actions = getActions();
        
        // JavaScript is produced only for exactly one action, since the action is appended with no
        // braces; two or more actions give null.
        if(actions == null || actions.size() != 1)
        		return null;
        
    	Iterator iter = actions.iterator();
        while(iter.hasNext())
        {
            SimpleNode node = (SimpleNode)iter.next();
            str = node.toJavaScriptString();
            if(str == null)
                    return null;
            buffer.append(str);
            // Each action ends with CRLF so that an else part starts on its own line.
            buffer.append("\r\n");
        }
        
        ASTElseStatement elseStmt = getElseStatement();
        if(elseStmt != null)
        {
            str = elseStmt.toJavaScriptString();
            if(str == null)
                    return null;
            
            buffer.append(str);
        }
        return buffer.toString();
    }


    
    public String toFullForm() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("If ");
        IPredicateNode pNode = getCondition();
        buffer.append(pNode.toFullForm());
        
        buffer.append(" Then ");
        Collection actions = getActions();
        
        // Without actions, the statement has no rule text.
        if(actions == null || actions.size() == 0)
        		return null;
        
    	Iterator iter = actions.iterator();
        while(iter.hasNext())
        {
            IActionNode node = (IActionNode)iter.next();
            // After "Then ", each action goes on its own line, followed by any else part.
            buffer.append("\r\n");
            buffer.append(node.toFullForm());
        }
        
        ASTElseStatement elseStmt = getElseStatement();
        if(elseStmt != null)
        {
            buffer.append("\r\n");
            buffer.append(elseStmt.toFullForm());
        }
        return buffer.toString();
    }


                          
     public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
     {
        boolean changed = false;
        
        IPredicateNode pNode = getCondition();
        // Every part is visited without short-circuiting, so the condition, the else branch and
        // all actions are each renamed; the result is true if any of them changed.
        if(pNode.elementsRenamed(renamedElements, helper))
           changed = true;
           
        ASTElseStatement elseStmt = getElseStatement();
        if(elseStmt != null && elseStmt.elementsRenamed(renamedElements, helper))
           changed = true;
           
        Collection actions = getActions();
        // getActions() returns null when there are no actions
        if(actions == null)
            return changed;
        
    	Iterator iter = actions.iterator();
        while(iter.hasNext())
        {
            IActionNode actionNode = (IActionNode)iter.next();
            if(actionNode.elementsRenamed(renamedElements, helper))
               changed = true;
        } 
        return changed;  
     }
}

/*
 * Holds two arithmetic limit expressions as children 0 and 1 and renders them as LIMIT
 * first,second. Each query method asks both limits and combines the answers, adding the second
 * limit's results into the collection returned by the first when both are non-null.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class ASTLimitExpression extends SimpleNode
{
	public ASTLimitExpression(int id)
	{
		super(id);
	}

	public ASTLimitExpression(RuleParser p, int id)
	{
		super(p, id);
	}

	public IArithmeticNode getFirstLimit()
	{
		// The cast requires child 0 to be an arithmetic node.
		return (IArithmeticNode) jjtGetChild(0);
	}

	public IArithmeticNode getSecondLimit()
	{
		return (IArithmeticNode) jjtGetChild(1);
	}

	public Node deepCopy()
	{
		ASTLimitExpression copyNode = new ASTLimitExpression(parser, id);
		copyMembers(copyNode);
		return copyNode;
	}

	public HashSet getRequiredFactPatterns(INodeHelper helper)
	{
		IArithmeticNode arNode1 = getFirstLimit();
		IArithmeticNode arNode2 = getSecondLimit();
		
		HashSet set1 = arNode1.getRequiredFactPatterns(helper);
		HashSet set2 = arNode2.getRequiredFactPatterns(helper);

		// A null result from one limit is skipped; if both are null the result is null.
		if (set1 != null)
		{
			if (set2 != null) set1.addAll(set2);
			return set1;
		}
		return set2;
	}

	public Collection getAttributeIdentifiers()
	{
		IArithmeticNode arNode1 = getFirstLimit();
		IArithmeticNode arNode2 = getSecondLimit();
		
		Collection col1 = arNode1.getAttributeIdentifiers();
		Collection col2 = arNode2.getAttributeIdentifiers();

		if (col1 != null)
		{
			if (col2 != null) col1.addAll(col2);
			return col1;
		}
		return col2;
	}

	public Collection getChildArithmeticNodes()
	{
		IArithmeticNode arNode1 = getFirstLimit();
		IArithmeticNode arNode2 = getSecondLimit();
		// Never returns null: the two limits themselves come first, followed by each limit's own
		// arithmetic descendants.
		Vector results = new Vector();
		results.add(arNode1);
		results.add(arNode2);
		
		Collection col1 = arNode1.getChildArithmeticNodes();
		Collection col2 = arNode2.getChildArithmeticNodes();

		if (col1 != null)
		{
			results.addAll(col1);
		}
		if (col2 != null)
		{
			results.addAll(col2);
		}
		return results;
	}

	public Collection getChildPredicates()
	{
		// Limits have no predicate children, so there is nothing to report.
		return null;
	}
	
	public  boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		IArithmeticNode arNode1 = getFirstLimit();
		IArithmeticNode arNode2 = getSecondLimit();
		
		// Both limits are renamed before the results are combined, so the second is updated even
		// when the first changed.
		boolean renamed1 = arNode1.elementsRenamed(renamedElements, helper);
		boolean renamed2 = arNode2.elementsRenamed(renamedElements, helper);
		
		if(renamed1 || renamed2)
			return true;
		else
			return false;
	}
	public String toFullForm()
	{
		IArithmeticNode arNode1 = getFirstLimit();
		IArithmeticNode arNode2 = getSecondLimit();
		// First limit F and second limit S render as LIMIT F,S with no space after the comma.
		return "LIMIT " + arNode1.toFullForm() +"," +arNode2.toFullForm();
	}
}

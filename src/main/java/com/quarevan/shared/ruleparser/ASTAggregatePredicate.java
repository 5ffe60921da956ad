/*
 * Boolean predicate over an aggregate on an entity: child 0 is the entity id and an optional child
 * 1 is a condition. Evaluation does not count anything itself; it reads the first fact in the
 * tuple that matches the aggregate fact pattern. SQL generation builds a COUNT list function over
 * the same entity and condition and compares the count with zero. The negation flag flips the
 * evaluation result, the SQL comparison and the full form, and equality compares full-form text.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ASTAggregatePredicate extends AbstractAggregate implements IPredicateNode {

    String name;
    private boolean m_negated = false;
    /**
     * Cached identifier, built from the entity id alone and reset whenever the entity is renamed.
     */
    private ASTAttributeIdentifier m_attrId;

    public ASTAggregatePredicate(int id) {
		  super(id);
	  }

	  public ASTAggregatePredicate(RuleParser p, int id) {
		  super(p,id);
	  }
    
    /**
     * Builds the children directly: the entity id at 0 and, when given, the condition at 1.
     */
    public ASTAggregatePredicate(int id,String funcName,ASTId objId,IPredicateNode condition) {
      super(id);
      this.name = funcName;
      jjtAddChild(objId,0);
      if (condition != null) jjtAddChild((SimpleNode)condition,1);
    }    
    
    public String getAggregateFunction() {
      return name;
    }    
  
  	public ASTAttributeIdentifier getAttributeIdentifier() {
  		if (m_attrId == null) {
			  m_attrId = new ASTAttributeIdentifier(0,((ASTId)jjtGetChild(0)).name);
			  m_attrId.parent = this;
  		}
  		return m_attrId;
  	}    

    public boolean equals(Object o) {
      if (o instanceof ASTAggregatePredicate) {
        ASTAggregatePredicate that = (ASTAggregatePredicate)o;
        // Because text is compared, negation and the condition both take part in equality.
        return this.toFullForm().equals(that.toFullForm());
      }
      else {
        return false;
      }
    }
    
  	public String toString() {
  		StringBuffer output = new StringBuffer("Aggregate Predicate ");
  		output.append(name);
  		output.append(" (");
  		int numChildren = jjtGetNumChildren();
    	for (int i = 0; i < numChildren; i++) {
    		Node child = jjtGetChild(i);
    		output.append(child.toString());
    	}
    	output.append(")");
  		return output.toString();
  	}
  	
  	public Node deepCopy() {
  		ASTAggregatePredicate copyNode = new ASTAggregatePredicate(parser,id);
  		copyMembers(copyNode);
  		copyNode.name = name;
      copyNode.m_negated = m_negated;
      copyNode.m_attrId = null; // rebuilt lazily from the copy's own entity id
  		return copyNode;
  	}
	
    public boolean evaluate(FactsTuple ft, StringBuffer logFacts, INodeHelper h) throws ParseException {
    // Facts matching the aggregate pattern built for this helper; none found means the aggregate
    // was never computed, which is reported as a parse error.
    Collection facts = ft.getFacts(getAggregateFactPattern(h));

		if (facts == null || facts.size() == 0) {
			throw new ParseException("Unable to find facts to evaluate expression "+toFullForm());
		}
		
		// only the first fact is used; it holds the aggregate value of the predicate
		Fact fact = (Fact)facts.iterator().next();
    Object factValue = fact.getValue();
    // A Boolean fact value is used as is. Any other value is converted to long, with an
    // unconvertible value counted as 0, and a positive count means true. For example, 3 gives true
    // (false when negated) and 0 negated gives true.
    if (factValue instanceof Boolean) {
      boolean result = ((Boolean)factValue).booleanValue();
      return m_negated ? !result : result;
    }
    else {
      Long l = TypeUtils.convertToLong(factValue);

      long result = l == null ? 0 : l.longValue();
      return m_negated ? result <= 0 : result > 0;
    }
	}

	public void negate() {
		m_negated = !m_negated;
	}

  public boolean isNegated() {
    return m_negated;
  }

	public TableForm toTableForm() {
		return new TableForm(null,toFullForm());
	}
	
	public String toFullForm() {
		StringBuffer buffer = new StringBuffer();
    // A negated predicate renders as "NOT (<name> <entity> WHERE (<condition>))", and the WHERE
    // part appears only when there is a condition.
    if (m_negated) buffer.append("NOT ("); 		
		buffer.append(name);
    ASTAttributeIdentifier attrId = getAttributeIdentifier();
    if (attrId == null) return null;

    buffer.append(" ");
		buffer.append(attrId.toFullForm());
    IPredicateNode pNode = getPredicate();
    if (pNode != null) {
      buffer.append(" WHERE ");
      buffer.append("(");    
		  buffer.append(pNode.toFullForm());
      buffer.append(")");    
    }
		if (m_negated) buffer.append(")");
		return buffer.toString();
	}
	
	/**
	 * Method to return collection of 'child' predicates which may be defined via sub-queries.
	 */
	public Collection getChildPredicates() {
		// With no condition this returns null. Otherwise it returns the condition followed by that
		// condition's own child predicates, flattened into one collection.
		IPredicateNode pNode = getPredicate();
    if (pNode == null) return null;
    
    Vector v = new Vector(1);
    v.add(pNode);
		
    Collection c = pNode.getChildPredicates();
		if (c != null) v.addAll(c);

		return v;
	}

	public Collection toSimpleQueryConditions() {
		return null;
	}

  /**
	 * Method to generate SQL string
   */
	public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception {
    // sqlHelper must be non-null. startPredicate and endPredicate bracket the output, and a null
    // or empty count string is passed straight through to endPredicate.
    sqlHelper.startPredicate();
    ASTListFunction listFunction = new ASTListFunction("COUNT",(ASTId)jjtGetChild(0),getPredicate());
    String countStr = listFunction.toSQL(sqlHelper);
    if (countStr == null || countStr.length() == 0) return sqlHelper.endPredicate(countStr);    
    
    // Negated gives "(count=0)", otherwise "(count>0)".
    return sqlHelper.endPredicate("(" + countStr + (m_negated ? "=0" : ">0") + ")");
	}

	/**
	 * Unlike ASTAggregateFunction, only the first matching entity or group rename is applied,
	 * because the loop breaks.
	 */
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
    boolean changed = false;
		ASTId id = (ASTId)jjtGetChild(0);
		Vector v = new Vector(renamedElements.m_entities);
		v.addAll(renamedElements.m_groups);
		Iterator iter = v.iterator();
		while (iter.hasNext()) {
			RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
			if (re.m_oldName.equals(id.name)) {
				id.name = re.m_newName;
				m_attrId = null;
				changed = true;
				break;
			}
		}
    // Take care of renaming happened inside this node's predicate...
    IPredicateNode pNode = getPredicate();
    if (pNode != null && pNode.elementsRenamed(renamedElements,helper)) changed = true;
    return changed;
  }

}

/*
 * Decides whether an element is new by rewriting the test as a comparison of
 * OLD_VALUE(<element>.ID) against a literal of kind 223, using "=", or "<>" when negated.
 * Evaluation, fact-pattern lookup and JavaScript output all delegate to that equivalent node,
 * which is built lazily and cached. The identifier m_id is derived from child 0's name, either by
 * the programmatic constructor or by jjtClose after parsing, and must exist before the equivalent
 * node is built. Negation and renaming clear the cache so the next use rebuilds it, while SQL and
 * LDAP output are refused with an exception.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements the isNew(Element Id) operator
 */
public class ASTIsNewExpr extends SimpleNode implements IPredicateNode {
    /**
     * True means NOT
     */
    private boolean m_negated;

    /**
     * Equivialent node
     */
    private IPredicateNode m_equivalentNode;

    /**
     * Holds the identifier "<element>.ID" that the equivalent node passes to OLD_VALUE; it is also
     * reported as this predicate's only attribute identifier and only arithmetic node.
     */
    private ASTAttributeIdentifier m_id;

    public ASTIsNewExpr(int id) {
        super(id);
    }

    public ASTIsNewExpr(int id, ASTAttributeIdentifier attrId) {
        super(id);
        jjtAddChild(attrId, 0);
        // Uses the prefixed attribute path, whereas jjtClose and renaming build it from the bare
        // child name.
        m_id = new ASTAttributeIdentifier(0, attrId.getAttributePathWithPrefix() + "." + "ID");
    }

    public ASTIsNewExpr(RuleParser p, int id) {
        super(p, id);
    }

    @Override
    public void jjtClose() {
        // Runs once the parser has attached the children, so child 0 is available to derive m_id.
        super.jjtClose();
        ASTId child = (ASTId) jjtGetChild(0);
        m_id = new ASTAttributeIdentifier(0, child.name + "." + "ID");
    }

    public boolean isNegated() {
        return m_negated;
    }

    public Node deepCopy() {
        ASTIsNewExpr copyNode = new ASTIsNewExpr(parser, id);
        copyMembers(copyNode);
        copyNode.m_negated = m_negated;
        // The copy shares the same cached equivalent node and m_id objects rather than new
        // instances.
        copyNode.m_equivalentNode = m_equivalentNode;
        copyNode.m_id = m_id;
        return copyNode;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ASTIsNewExpr))
            return false;
        ASTIsNewExpr that = (ASTIsNewExpr) o;
        return this.toFullForm().equals(that.toFullForm());
    }

    public void validate(IDomainVersion domainVersion) throws IntegrityException {
    }

    public boolean evaluate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException {
        determineEquivalentNode();
        return m_equivalentNode.evaluate(tuple, logBuffer, helper);
    }

    public HashSet getRequiredFactPatterns(INodeHelper helper) {
        determineEquivalentNode();
        return m_equivalentNode.getRequiredFactPatterns(helper);
    }

    public void negate() {
        m_negated = !m_negated;
        // The cache must be cleared first, because determineEquivalentNode rebuilds only when the
        // field is null; the rebuilt operator switches between "=" and "<>".
        m_equivalentNode = null;
        determineEquivalentNode();
    }

    public TableForm toTableForm() {
        return new TableForm(null, toFullForm());
    }

    public String toFullForm() {
        StringBuffer buffer = new StringBuffer();
        if (m_negated)
            buffer.append("NOT(");
        ASTId child = (ASTId) jjtGetChild(0);
        // The text keeps a trailing space, so the negated form is "NOT(e IS NEW )"; equals
        // compares exactly this text.
        buffer.append(child.name + " IS NEW ");
        if (m_negated)
            buffer.append(")");

        return buffer.toString();
    }

    public Collection getAttributeIdentifiers() {
        Vector results = new Vector(1);
        results.add(m_id);
        return results;
    }

    public String toJavaScriptString() {
        determineEquivalentNode();
        return ((SimpleNode) m_equivalentNode).toJavaScriptString();
    }

    public Collection getChildPredicates() {
        return null;
    }

    public String toSQL(ISQLBuilderHelper sqlHelper) throws Exception {
        throw new UnsupportedSQLElementException(toFullForm());
    }

    public String toLDAP(ILDAPBuilderHelper helper) throws Exception {
        throw new UnsupportedSQLElementException(toFullForm());
    }

    public Collection toSimpleQueryConditions() {
        return null;
    }

    public Collection getChildArithmeticNodes() {
        Vector results = new Vector(1);
        results.add(m_id);
        return results;
    }

    public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
        ASTId id = (ASTId) jjtGetChild(0);

        /* merge both entities and groups into one collection */
        Vector v = new Vector(renamedElements.m_entities);
        // Entity and group renames are searched together. The first old name matching the child's
        // name is applied, m_id is rebuilt and the cache is cleared, and any later matches are
        // ignored.
        v.addAll(renamedElements.m_groups);

        Iterator iter = v.iterator();
        while (iter.hasNext()) {
            RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
            if (re.m_oldName.equals(id.name)) {
                id.name = re.m_newName;
                m_id = new ASTAttributeIdentifier(0, id.name + "." + "ID");
                m_equivalentNode = null;
                return true;
            }
        }
        return false;
    }

    private void determineEquivalentNode() {
        if (m_equivalentNode != null)
            return;

        // OLD_VALUE takes m_id as its single argument, so m_id must already be set when this runs.
        ASTSystemFunction funcNode = new ASTSystemFunction(0);
        funcNode.jjtAddChild(m_id, 0);
        funcNode.m_functionName = "OLD_VALUE";

        ASTLiteral lit = new ASTLiteral(0);
        lit.kind = 223;

        m_equivalentNode = new ASTOPNode(0, funcNode, lit, m_negated ? "<>" : "=");
    }
}

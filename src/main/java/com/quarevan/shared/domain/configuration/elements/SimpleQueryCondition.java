/*
 * Models one search condition of the form left OP right, plus the logical operator that joins it
 * to the condition before it. asPredicateNode turns it into a rule-parser predicate node. The
 * string-matching operators become a string-expression node, and all the others become an operator
 * node. Static helpers map the integer operator codes to display strings and back. The nested
 * Expression class wraps a parsed arithmetic node and reports the attribute paths it uses.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOPNode;
import com.quarevan.shared.ruleparser.ASTStringExprNode;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ParseException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Defines simple binary search expression: attr OP value.
 */

public class SimpleQueryCondition implements Serializable {
    public static final int LO_NONE = 0, LO_AND = 1, LO_OR = 2;

    public static final int OP_EQUAL = 0, OP_NOT_EQUAL = 1, OP_GREATER = 2,
            OP_GREATER_EQ = 3, OP_LESS = 4, OP_LESS_EQ = 5, OP_CONTAINS = 6,
            OP_STARTSWITH = 7, OP_ENDSWITH = 8, OP_CONTAINS_NOT = 9;

    /**
     * Holds one of the OP_ codes; asPredicateNode and equals both read it directly, so any value
     * outside 0 to 9 gets no operator string.
     */
    public int m_operator = OP_EQUAL;
    /**
     * Holds one of the LO_ codes; LO_NONE marks a condition with no connective before it.
     */
    public int m_logicalOperatorBefore = LO_NONE;

    public Expression m_left;
    public Expression m_right;

    /**
     * Two conditions are equal only when both expressions and both operator codes match.
     */
    public boolean equals(Object o) {
        if (!(o instanceof SimpleQueryCondition)) {
            return false;
        }
        SimpleQueryCondition that = (SimpleQueryCondition) o;
        if (m_left.equals(that.m_left)
                && m_right.equals(that.m_right)
                && m_logicalOperatorBefore == that.m_logicalOperatorBefore
                && m_operator == that.m_operator) {
            return true;
        }
        return false;

    }

    public IPredicateNode asPredicateNode() {
        IPredicateNode pNode = null;

        // The four string-matching operators need an ASTStringExprNode and a keyword rather than
        // the display text from opToString.
        if( m_operator == OP_CONTAINS_NOT || m_operator == OP_CONTAINS || m_operator == OP_STARTSWITH || m_operator == OP_ENDSWITH) {
            IArithmeticNode right = m_right.getExpression();
            IArithmeticNode left = m_left.getExpression();
            String oper = null;
            if( m_operator == OP_CONTAINS || m_operator == OP_CONTAINS_NOT)
                oper = "CONTAINS";
            else if ( m_operator == OP_STARTSWITH)
                oper = "STARTSWITH";
            else if ( m_operator == OP_ENDSWITH)
                oper = "ENDSWITH";
            pNode = new ASTStringExprNode(0, left, right, oper);
            // Doesn't contain is built as a CONTAINS node and then negated, so it shares the
            // CONTAINS matching logic.
            if( m_operator == OP_CONTAINS_NOT) {
                pNode.negate();
            }

        }
        else {
            // The comparison symbol comes from opToString; for example OP_GREATER yields ">", and
            // an unknown code yields a null operator string.
            pNode = new ASTOPNode(0,
                m_left.getExpression(), m_right.getExpression(),
                SimpleQueryCondition.opToString(m_operator));
        }


        return pNode;
    }

    /**
     * LO_NONE and any unknown code both map to null.
     */
    public static String loToString(int logicalOperatorBefore) {
        switch (logicalOperatorBefore) {
            case LO_NONE:
                return null;

            case LO_AND:
                return "AND";

            case LO_OR:
                return "OR";
        }
        return null;
    }

    public static String opToString(int operator) {
        switch (operator) {
            case OP_EQUAL:
                return "=";

            case OP_NOT_EQUAL:
                return "<>";

            case OP_GREATER:
                return ">";

            case OP_GREATER_EQ:
                return ">=";

            case OP_LESS:
                return "<";

            case OP_LESS_EQ:
                return "<=";

            case OP_CONTAINS:
                return "Contains";

            case OP_STARTSWITH:
                return "Starts with";

            case OP_ENDSWITH:
                return "Ends with";

            case OP_CONTAINS_NOT:
                return "Doesn't contain";
        }
        return null;
    }

    /**
     * Adds the strings in code order 0 to 9, so each string's index in the result equals its
     * operator code; for example index 6 is "Contains" and OP_CONTAINS is 6.
     */
    public static Collection getOperatorStrings() {
        Vector results = new Vector();
        results.add(opToString(OP_EQUAL));
        results.add(opToString(OP_NOT_EQUAL));
        results.add(opToString(OP_GREATER));
        results.add(opToString(OP_GREATER_EQ));
        results.add(opToString(OP_LESS));
        results.add(opToString(OP_LESS_EQ));
        results.add(opToString(OP_CONTAINS));
        results.add(opToString(OP_STARTSWITH));
        results.add(opToString(OP_ENDSWITH));
        results.add(opToString(OP_CONTAINS_NOT));
        return results;
    }

    /**
     * Leaves out LO_NONE, so only AND and OR are offered.
     */
    public static Collection getLOPStrings() {
        Vector results = new Vector();
        results.add(loToString(LO_AND));
        results.add(loToString(LO_OR));
        return results;
    }

    /**
     * Inverts opToString for all ten codes: symbols must match exactly, while the word operators
     * ignore case. Any other text falls back to OP_EQUAL, and a null value throws
     * NullPointerException.
     */
    public static int opFromString(String value) {
        if (value.equals("="))
            return OP_EQUAL;
        if (value.equals("<>"))
            return OP_NOT_EQUAL;
        if (value.equals("<="))
            return OP_LESS_EQ;
        if (value.equals("<"))
            return OP_LESS;
        if (value.equals(">"))
            return OP_GREATER;
        if (value.equals(">="))
            return OP_GREATER_EQ;
        if (value.equalsIgnoreCase("Contains"))
            return OP_CONTAINS;
        if (value.equalsIgnoreCase("Starts with"))
            return OP_STARTSWITH;
        if (value.equalsIgnoreCase("Ends with"))
            return OP_ENDSWITH;
        if (value.equalsIgnoreCase("Doesn't contain"))
            return OP_CONTAINS_NOT;
        return OP_EQUAL;
    }

    /**
     * Never returns LO_NONE, and matching is case-sensitive: null, empty, "AND" and unknown text
     * such as "or" all give LO_AND, and only the exact text "OR" gives LO_OR.
     */
    public static int lopFromString(String value) {
        if (value == null || value.length() == 0)
            return LO_AND;
        if (value.equals("AND"))
            return LO_AND;
        if (value.equals("OR"))
            return LO_OR;
        return LO_AND;
    }

    /**
     * Container for expression (that might be contain several parameter paths
     * or prompts etc...)
     */
    public static class Expression implements Serializable {
        /**
         * Leaves m_expression null; the other methods dereference it, so an instance made this way
         * cannot be compared or queried.
         */
        private Expression() {
        }

        /**
         * Parses and validates the text with RuleUtils, so invalid text throws ParseException and
         * no Expression is built.
         */
        public Expression(String exprString) throws ParseException {
            m_expression = RuleUtils.validateArithmeticExpression(exprString, false);
        }

        public Expression(IArithmeticNode expression) {
            m_expression = expression;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Expression)) {
                return false;
            }
            Expression that = (Expression) o;
            return this.m_expression.equals(that.m_expression);
        }

        /**
         * Returns path to the element attribute. e.g.
         * ip_interface.ip_interface1
         *
         * If expression is composite (i.e. uses any operators and is not
         * ASTAttributeIdentifier), then null is returned.
         */
        public String getAttributePath() {
            // Only a bare attribute identifier has a single path; any composite expression,
            // literal or prompt gives null.
            if (!(m_expression instanceof ASTAttributeIdentifier)) {
                return null;
            }
            return ((ASTAttributeIdentifier) m_expression).getAttributePath();

        }

        /**
         * Collects all attribute paths from m_expression
         */
        public Collection getAttributePaths() {
            Collection attrIds = m_expression.getAttributeIdentifiers();
            // Returns null rather than an empty collection when the expression references no
            // attributes, so callers must check for null.
            if (attrIds == null || attrIds.size() == 0) {
                return null;
            }

            Vector results = new Vector(attrIds.size());
            for (Iterator iter = attrIds.iterator(); iter.hasNext();) {
                ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) iter
                        .next();
                results.add(attrId.getAttributePath());
            }
            return results;
        }

        public IArithmeticNode getExpression() {
            return m_expression;
        }

        public boolean isPrompted() {
            // True only when the whole expression is a single prompt literal; a prompt inside a
            // larger expression does not count.
            if (m_expression instanceof ASTLiteral
                    && ((ASTLiteral) m_expression).isPromptLiteral()) {
                return true;
            }
            return false;
        }

        private IArithmeticNode m_expression;
    }
}

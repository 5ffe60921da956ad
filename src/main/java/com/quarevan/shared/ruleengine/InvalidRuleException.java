/*
 * Reports a rule that failed, building its message from "Invalid rule", the rule's text and any
 * extra detail.
 */
package com.quarevan.shared.ruleengine;

import com.quarevan.shared.domain.configuration.elements.Rule;

public class InvalidRuleException extends Exception {
    
    private Rule m_offendingRule;
    public InvalidRuleException(Rule offendingRule, String extraMsg) {
        super(extraMsg);
        m_offendingRule = offendingRule;
    }
    
    public String getMessage() {
        // A null detail becomes an empty string rather than the text null.
        String extraMsg = super.getMessage();
        return new StringBuilder("Invalid rule ")
            .append(m_offendingRule.getRuleString())
            .append(" ")
            .append(extraMsg == null ? "" : extraMsg).toString();
    }

}

package com.quarevan.shared.ruleengine;

import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.SimpleNode;
import com.quarevan.shared.ruleparser.TableForm;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

/**
 * This interface defines methods for the supporting classes to implement.  
 * Its main use is for supporting the comparison of Action statements across
 * different rules.
 */
public interface IActionStatement extends Serializable {
    HashSet getFactPatternsForCalcs(INodeHelper helper);
    /**
     * Agenda accepts a null result and treats it as no patterns.
     */
    HashSet getDependentFactPatterns(INodeHelper helper);
    
    /**
     * Creates a table form of an action (each component on a separate line).
     * @return
     */
    TableForm toTableForm();
    String toFullForm();
    SimpleNode getActionNode();
    Collection getAttributeIdentifiers();
    String getRuleName();
    /**
     * Compared with equals against Rule.getRuleString when purging actions.
     */
    String getRuleString();
}

/*
 * Works out, for one firing of a modify rule, which entity objects should change and the value
 * they should get, without applying the change. calculate fills both results from the supplied
 * facts and from the parameter tuple the action was triggered with. reset moves them into
 * previous-result fields, so that isDifferentFromLastTime can tell whether a recalculation
 * produced anything new. A no-change flag is set through setNoChange and cleared on reset.
 */
package com.quarevan.shared.ruleengine;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.ParamKeyValuePair;
import com.quarevan.shared.rete.ParameterTuple;
import com.quarevan.shared.rete.RuleEvaluationException;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTModifyActionStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.utils.TypeUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.util.DateHolder;

/**
 * An <code>IAction</code> that calculates a new value for an attribute and the
 * objects whose attribute is to be modified.
 */
public class ModifyAction extends AbstractAction implements Serializable {
    
    /**
     * Results of the latest calculate; both are null before it runs and after reset.
     */
    private Object m_newValue;
    private Collection m_objsToModify;
    /**
     * Results from before the last reset, read only by isDifferentFromLastTime.
     */
    private Object m_prevNewValue;
    private Collection m_prevObjsToModify;
    private boolean m_noChange;


    /**
     * Fills the statement, trigger, conditions and parameter tuple held by the AbstractAction
     * superclass.
     */
    public ModifyAction(ModifyActionStatement stmt, TerminalNode trigger, Collection conditions,
            ParameterTuple paramTuple) {
        m_stmt = stmt;
        m_trigger = trigger;
        m_conditions = conditions;
        m_paramTuple = paramTuple;
    }

    public Rule getRule() {
        return ((ModifyActionStatement)m_stmt).getRule();
    }


    
    /**
     * Default implementation just returns null.
     */
    public DateHolder getDateContext() {
        return null;
    }
    
    
    /**
     * Default implementation just returns null.
     */
    public Fact getObjectContext() {
        return null;
    }


    
    public void reset() {
        super.reset();
        // The current results are copied before being cleared; otherwise the next comparison would
        // always see a change from null.
        m_prevObjsToModify = m_objsToModify;
        m_prevNewValue = m_newValue;
        m_objsToModify = null;
        m_newValue = null;
        m_noChange = false;
    }

    
    public void calculate(FactsTuple factsForActions, StringBuffer logBuffer, INodeHelper helper)
    throws RuleEvaluationException {
        // The objects to modify are built directly from the action's param fact keys
        // and values where possible, so that the action applies to the objects for
        // which it was originally triggered.
        m_objsToModify = null;

        // Without an attribute fact pattern no objects are chosen and m_objsToModify stays null.
        AttributeFactPattern afp = 
            ((ModifyActionStatement)m_stmt).getAttributeToModifyFactPattern();
        if (afp != null) {
            ObjectFactParamKey pKey = afp.getParameterKey();
            if (afp.getAttributeName() == null) {
                // only construct a pattern for the entity itself.
                pKey = pKey.truncate(1);
            }
            Collection pairs = null;
            // Objects come from the parameter tuple only when the tuple exists, the pattern has no
            // context and the tuple holds pairs for the key. Otherwise every object fact for the
            // key is taken from factsForActions.
            if (m_paramTuple != null && afp.getContextInfo() == WSContextInfo.CONTEXT_NONE &&
                    ((pairs = m_paramTuple.get(pKey)) != null)) {
                m_objsToModify = new Vector();
                for (Iterator iter = pairs.iterator(); iter.hasNext();) {
                    ParamKeyValuePair pair = (ParamKeyValuePair)iter.next();
                    // Partial and irrelevant values cannot name one object, so matching facts are
                    // looked up instead; an irrelevant value is passed as null to match any entity
                    // for the key.
                    if (pair.m_paramValue.isPartialValue() || pair.m_paramValue.isIrrelevant()) {
                        if (factsForActions != null) {
                            // match at parameter value number level to cover case where it's irrelevant
                            // and we are really looking for any entity.
                            Vector facts = factsForActions.getObjectFacts(pKey, 
                                    pair.m_paramValue.isIrrelevant() ? null : pair.m_paramValue);
                            if (facts != null) {
                                m_objsToModify.addAll(facts);
                            }
                        }
                    } else {
                        // A complete value identifies the object directly, so a Fact is built from
                        // it; pairs for which no entity can be constructed are skipped.
                        EntityIdAndName factValue = ParamKeyValuePair.constructEntityIdAndName(pair.m_paramKey, pair.m_paramValue);
                        if (factValue != null) {
                            m_objsToModify.add(new Fact(new AttributeFactPattern(pair.m_paramKey, null, null), 
                                    pair.m_paramValue, factValue));
                        }
                    }
                }
            } else {
                m_objsToModify = factsForActions.getObjectFacts(pKey, null);
            }
        }

        // Calculate the new value from the modify expression.
        try {
            ASTModifyActionStatement actionNode = (ASTModifyActionStatement)m_stmt.getActionNode();
            HashSet requiredPatterns = ((ModifyActionStatement)m_stmt).getModifyExpressionPatterns(helper);
            // Without required patterns the expression sees all supplied facts. Otherwise only the
            // facts for those patterns are passed, narrowed by the parameter tuple when the
            // expression refers to a context-free attribute.
            if (requiredPatterns == null) {
                m_newValue = actionNode.calculate(factsForActions, logBuffer, helper);
            } else {
                FactsTuple rFacts = null;
                if (m_paramTuple != null && dependsOnParamTuple(actionNode)) {
                    rFacts = factsForActions.getFactsForPatterns(m_paramTuple, requiredPatterns);
                } else {
                    rFacts = factsForActions.getFacts(requiredPatterns);
                }
                m_newValue = actionNode.calculate(rFacts, logBuffer, helper);
            }
        } catch (Exception e) {
            // Every exception from this block, including a RuleEvaluationException from the
            // expression, is rethrown as a new RuleEvaluationException carrying only the original
            // class name and message.
            e.printStackTrace();
            throw new RuleEvaluationException(new StringBuilder()
                .append(e.getClass().getName())
                .append(" ")
                .append(e.getMessage()).toString());
        }
    }



    public Object getNewValue() {
        return m_newValue;
    }

    public Collection getObjectsToModify() {
        return m_objsToModify;
    }
    
    public boolean isDifferentFromLastTime() {
        ASTModifyActionStatement mas = (ASTModifyActionStatement)m_stmt.getActionNode();
        if (mas.getIncrementalFunction() != null) {
            // an action using an incremental function is always treated as different.
            return true;
        }
        // A value that appeared or vanished counts as a change; after this check both values are
        // null or both are set, and set values are compared with TypeUtils.compare using "=".
        if ((m_prevNewValue == null && m_newValue != null) || 
                (m_prevNewValue != null && m_newValue == null)) {
            return true;
        }
        if (m_prevNewValue != null && !TypeUtils.compare(m_prevNewValue, m_newValue, "=")) {
            return true;
        }
        
        if ((m_prevObjsToModify == null && m_objsToModify != null) || 
         (m_prevObjsToModify != null && m_objsToModify == null)) {
            return true;
        }
        // Here both object collections are null or both are set.
        if (m_prevObjsToModify == null) {
            // don't need to check further so no difference. 
            return false;
        }
        
        if (m_prevObjsToModify.size() != m_objsToModify.size()) {
            // lists are different sizes so difference.
            return true;
        }
        
        // go through the objects finding any elements that are not the same.
        Iterator it = m_objsToModify.iterator();
        // Objects are compared by position using each Fact's value, so order matters: previous A,
        // B against current A, C gives true, and so would B, A against A, B.
        for (Iterator iter = m_prevObjsToModify.iterator(); iter.hasNext();) {
            Fact cur = (Fact)it.next();
            Fact prev = (Fact)iter.next();
            if (!cur.getValue().equals(prev.getValue())) {
                return true;
            }
        }
      
        return false;
    }
    
    
    /**
     * Set only by setNoChange and cleared by reset.
     */
    public boolean noChange() {
        return m_noChange;
    }
    
    public void setNoChange() { m_noChange = true; }
    
    
    /**
     * True when any attribute in the modify expression has a fact pattern without context, which
     * makes calculate narrow its facts with the parameter tuple; a missing expression or no
     * attribute identifiers gives false.
     */
    private boolean dependsOnParamTuple(ASTModifyActionStatement actionNode) {
        IArithmeticNode expr = actionNode.getExpression();
        if (expr == null) {
            return false;
        }
        Collection attrIds = expr.getAttributeIdentifiers();
        if (attrIds == null) {
            return false;
        }
        for (Iterator iter = attrIds.iterator(); iter.hasNext();) {
            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
            AttributeFactPattern afp = attrId.getAttributeFactPattern();
            if (afp != null && afp.getContextInfo() == WSContextInfo.CONTEXT_NONE) {
                return true;
            }
        }
        return false;
    }
}

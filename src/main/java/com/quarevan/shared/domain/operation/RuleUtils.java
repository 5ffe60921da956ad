/*
 * Static helpers that parse and analyse business-rule text, recognise the fixed rule shapes that
 * the build methods near the end generate (initial value, choice list, value range, required
 * attribute, auto-calculation), and build those rules from plain parameters, so each recogniser
 * reverses one builder. Most analysers share a lazy cache on the Rule: they read getReteRules, and
 * when it is null they run SemanticRuleAnalysis.buildReteRules and store the result with
 * setReteRules, so later calls on the same rule reuse it. When no domain version is given, several
 * methods instead parse the comment-free rule text directly with RuleParser and read the syntax
 * tree. Other groups validate expressions by wrapping them in synthetic rules, collect
 * cross-references and change dependencies between rules and entities, rewrite rules after
 * renames, and shorten or expand attribute paths against an object name.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.IconInfo;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.AccessRuleDescription;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.attrpres.PresentationRule;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.misc.RuleKeyPair;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleengine.Agenda;
import com.quarevan.shared.ruleengine.IActionStatement;
import com.quarevan.shared.ruleengine.ModifyActionStatement;
import com.quarevan.shared.ruleengine.ReteConditionNode;
import com.quarevan.shared.ruleengine.ReteRule;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleengine.ServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTAggregateFunction;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTConditionCellStatement;
import com.quarevan.shared.ruleparser.ASTEngineServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTHasChangedExpr;
import com.quarevan.shared.ruleparser.ASTIfStatement;
import com.quarevan.shared.ruleparser.ASTInAggregate;
import com.quarevan.shared.ruleparser.ASTInList;
import com.quarevan.shared.ruleparser.ASTInRange;
import com.quarevan.shared.ruleparser.ASTIsDefinedExpr;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTModifyActionStatement;
import com.quarevan.shared.ruleparser.ASTNegativeExpression;
import com.quarevan.shared.ruleparser.ASTNotNode;
import com.quarevan.shared.ruleparser.ASTOPNode;
import com.quarevan.shared.ruleparser.ASTPrintActionStatement;
import com.quarevan.shared.ruleparser.ASTRuleStatement;
import com.quarevan.shared.ruleparser.ASTServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTShowActionStatement;
import com.quarevan.shared.ruleparser.ASTStringLiteral;
import com.quarevan.shared.ruleparser.ASTSystemFunction;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.AbstractAggregate;
import com.quarevan.shared.ruleparser.AbstractArithmetic;
import com.quarevan.shared.ruleparser.IActionNode;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INode;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.Node;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.ruleparser.ParserFacade;
import com.quarevan.shared.ruleparser.RuleParser;
import com.quarevan.shared.ruleparser.SimpleNode;
import com.quarevan.shared.ruleparser.TableCellParser;
import com.quarevan.shared.ruleparser.TokenMgrError;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

/**
 * Holds no state; every member is static, and the nested classes are plain result holders returned
 * by the recognisers.
 */
public class RuleUtils {
    /**
     * Category labels returned by determineCategory; CATEGORY_UNKNOWN is returned only when no
     * rete rules exist after the initial-value and access checks.
     */
    public static final String CATEGORY_STANDARD = "Standard";
    public static final String CATEGORY_ACCESS = "Access Control";
    public static final String CATEGORY_SCHEDULING = "Scheduling";
    public static final String CATEGORY_VALIDATION = "Validation";
    public static final String CATEGORY_INITIALISATION = "Initial Value";
    public static final String CATEGORY_UNKNOWN = "Unknown";

    /**
     * Parses and semantically analyses ruleText into rete rules, adding integrity problems to the
     * given vector, and stores them on the new Rule. Parse and integrity failures propagate as
     * exceptions rather than producing a partial rule.
     */
    public static Rule buildRule(String ruleText, String ruleName, IDomainVersion domainVersion, Vector integrityProblems) throws ParseException, IntegrityException {
        Rule rule = new Rule(ruleName, ruleText);
        // The result may be null or empty; the rule is then returned with no rete rules and
        // without the protection flag.
        Collection reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, integrityProblems);
        rule.setReteRules(reteRules);
        // Only the first rete rule's actions are inspected, and the first engine service action
        // flagged as a protect action sets the flag and ends the scan.
        if (reteRules != null && reteRules.size() > 0) {
            ReteRule rr = (ReteRule) reteRules.iterator().next();
            Collection actions = rr.getActionStatements();
            if (actions == null) {
                return rule;
            }
            Iterator iter = actions.iterator();
            while (iter.hasNext()) {
                IActionStatement stmt = (IActionStatement) iter.next();
                SimpleNode actionNode = stmt.getActionNode();
                if (actionNode instanceof ASTEngineServiceActionStatement) {
                    ASTEngineServiceActionStatement node = (ASTEngineServiceActionStatement) actionNode;
                    if (node.isProtectAction()) {
                        rule.setProtection(true);
                        return rule;
                    }
                }
            }
        }
        return rule;
    }

    /**
     * Every parsing helper here reads through this reader, so rule comments never reach the
     * parser; callers close it in a finally block.
     */
    public static StringReader getStringReader(Rule rule) {
        return new StringReader(rule.getRuleStringWitoutComments());
    }

    /**
     * The order of checks decides the category: a timer event wins over everything, then the
     * initial-value shape, then an access rule, then a single REPORT ERROR action for validation,
     * and anything else is standard.
     */
    public static String determineCategory(Rule rule, BusinessRuleKey brk, IDomainVersion domainVersion) {
        // A null key gives -1, which is never the timer event, so the content checks decide the
        // category.
        int eventType = brk != null ? brk.getEventType() : -1;
        if (eventType == EventType.EVENT_TIMER) {
            return CATEGORY_SCHEDULING;
        }

        // getInitialValue builds and caches the rete rules as a side effect, which the later
        // checks rely on; any exception while building makes the rule Standard at once, skipping
        // the access and validation checks.
        try {
            if (getInitialValue(rule, null, null, domainVersion) != null) {
                return CATEGORY_INITIALISATION;
            }
        }
        catch (Exception e) {
            return CATEGORY_STANDARD;
        }

        // Uses the coarse overload, which only looks at the first action of the first rete rule.
        if (isAccessRule(rule, domainVersion) != null) {
            return CATEGORY_ACCESS;
        }

        // By this point getInitialValue has stored the rete rules on the rule, so no rebuild is
        // needed.
        Collection reteRules = rule.getReteRules();
        if (reteRules == null || reteRules.size() == 0) {
            return CATEGORY_UNKNOWN;
        }
        ReteRule rr = (ReteRule) reteRules.iterator().next();
        // errorAction requires exactly one action and that it is a REPORT ERROR service; a rule
        // with a REPORT ERROR plus another action counts as Standard.
        return errorAction(rr.getActionStatements()) ? CATEGORY_VALIDATION : CATEGORY_STANDARD;
    }

    /**
     * Recognises the shape written by buildInitialValueRule, "If X IS UNDEFINED Then X = expr",
     * and returns its value, or null when the rule has any other shape. A null attrPath accepts
     * any attribute; otherwise both the tested and the assigned path must equal it. Example: "If
     * Order.Status IS UNDEFINED Then Order.Status='New'" with attrPath "Order.Status" yields
     * ruleForm 'New'; the same rule with "Order.Qty" yields null.
     */
    public static InitialValue getInitialValue(Rule rule, String attrPath, String format, IDomainVersion domainVersion) throws ParseException, IntegrityException {
        String p;

        // Lazy cache shared with the other analysers; a rule analysed once is not analysed again,
        // even if a different domain version is passed later.
        Collection reteRules = rule.getReteRules();
        if (reteRules == null) {
            reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
            rule.setReteRules(reteRules);
        }

        // The rule must compile to exactly one rete rule with exactly one condition and one
        // action; an OR in the condition would split it into several rete rules and disqualify it.
        if (reteRules.size() != 1) {
            return null;
        }
        Iterator iter = reteRules.iterator();
        ReteRule rr = (ReteRule) iter.next();
        Collection conditions = rr.getConditionNodes();
        if (conditions == null || conditions.size() != 1) {
            return (null);
        }
        ReteConditionNode rcn = (ReteConditionNode) conditions.iterator().next();
        IPredicateNode pNode = rcn.getPredicate();
        if (!(pNode instanceof ASTIsDefinedExpr)) {
            return (null);
        }
        ASTIsDefinedExpr expr = (ASTIsDefinedExpr) pNode;
        // The same node type also represents IS DEFINED; only the UNDEFINED form means "set when
        // missing".
        if (!expr.m_undefined) {
            return (null);
        }
        // Path of the tested attribute, compared below with the path of the assigned attribute.
        p = expr.getAttributeIdentifier().getAttributePath();
        if (attrPath != null && !attrPath.equals(p)) {
            return (null);
        }

        Collection actions = rr.getActionStatements();
        if (actions.size() != 1) {
            return (null);
        }
        IActionStatement stmt = (IActionStatement) actions.iterator().next();
        if (!(stmt instanceof ModifyActionStatement)) {
            return (null);
        }

        ModifyActionStatement mas = (ModifyActionStatement) stmt;
        ASTModifyActionStatement actionNode = (ASTModifyActionStatement) mas.getActionNode();
        // An assignment using an incremental function is not a plain value assignment, so it is
        // not treated as an initial value.
        if (actionNode.getIncrementalFunction() != null) {
            return (null);
        }
        // The fact pattern of the modified attribute supplies its resolved path; without one the
        // target cannot be compared.
        AttributeFactPattern afp = mas.getAttributeToModifyFactPattern();
        if (afp == null) {
            return (null);
        }
        String p1 = afp.getAttributePath();
        if (attrPath != null && !attrPath.equals(p1)) {
            return (null);
        }
        // The tested and assigned attribute must be the same: "If A.x IS UNDEFINED Then A.y=1" is
        // not an initial value for either path.
        if (!p1.equals(p)) {
            return (null);
        }

        // Passing the caller's format only affects the display form of a literal value.
        return (buildInitialValue(actionNode, format));
    }

    /**
     * Syntax-only version of the initial-value test: it parses the text, needs no domain version
     * and does not compare the tested attribute with the assigned one. Any parse error or other
     * Throwable is swallowed and the method returns null.
     */
    public static InitialValue isInitialValueRule(Rule rule) {
        StringReader reader = getStringReader(rule);
        RuleParser parser = new RuleParser(reader);
        try {
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            ASTRuleStatement rootNode = (ASTRuleStatement) pf.getRootNode();

            // Exactly one action in the parsed rule, checked before the if statement so rules
            // without a condition are also rejected below.
            Collection actions = rootNode.getActions();
            if (actions == null || actions.size() != 1) {
                return (null);
            }
            ASTIfStatement ifStmt = rootNode.getIfStatement();
            if (ifStmt == null) {
                return (null);
            }
            IPredicateNode pNode = ifStmt.getCondition();
            if (!(pNode instanceof ASTIsDefinedExpr)) {
                return (null);
            }
            ASTIsDefinedExpr expr = (ASTIsDefinedExpr) pNode;
            if (!expr.m_undefined) {
                return (null);
            }

            IActionNode an = (IActionNode) actions.iterator().next();
            if (!(an instanceof ASTModifyActionStatement)) {
                return (null);
            }
            ASTModifyActionStatement actionNode = (ASTModifyActionStatement) an;
            if (actionNode.getIncrementalFunction() != null) {
                return (null);
            }
            return (buildInitialValue(actionNode, null));
        }
        catch (Throwable e) {
        }
        finally {
            // Runs for both the successful return and the swallowed failure, so the reader is
            // always closed.
            reader.close();
        }
        return (null);
    }

//************************************************ choice list ***********************************************

    public static ChoiceListResult getChoiceList(Rule rule, String attrPath, String format, IDomainVersion domainVersion) {
        if (!rule.isAutoGenerated()) {
            return (null);
        }
        IPredicateNode node = null;
        Collection actions = null;
        // Without a domain version the text is parsed directly; with one the cached or freshly
        // built rete rules are used. Both branches leave the predicate in node and the actions in
        // actions for the shared checks below.
        if (domainVersion == null) {
            StringReader reader = getStringReader(rule);
            RuleParser parser = new RuleParser(reader);
            try {
                parser.RuleStatement();
                ParserFacade pf = new ParserFacade(parser);
                ASTRuleStatement rootNode = (ASTRuleStatement) pf.getRootNode();
                actions = rootNode.getActions();

                ASTIfStatement ifStmt = rootNode.getIfStatement();
                if (ifStmt == null) {
                    return (null);
                }
                node = ifStmt.getCondition();
                if (!(node instanceof ASTNotNode)) {
                    return (null);
                }
                // The shared checks require isNegated() on the IN node, so the parsed NOT wrapper
                // is removed and its negation moved into the freshly parsed IN node with negate().
                node = ((ASTNotNode) node).getChildPredicate();
                if (!(node instanceof ASTInList)) {
                    return (null);
                }
                ((ASTInList) node).negate();
            }
            catch (Throwable e) {
                return (null);
            }
            finally {
                reader.close();
            }
        }
        else {
            // Any failure while building the rete rules yields null rather than an exception,
            // unlike getInitialValue.
            Collection reteRules;
            try {
                reteRules = rule.getReteRules();
                if (reteRules == null) {
                    reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
                    rule.setReteRules(reteRules);
                }
            }
            catch (Exception pe) {
                return (null);
            }
            if (reteRules.size() != 1) {
                return (null);
            }
            ReteRule rr = (ReteRule) reteRules.iterator().next();
            actions = rr.getActionStatements();

            Collection conditions = rr.getConditionNodes();
            if (conditions == null || conditions.size() != 1) {
                return (null);
            }
            Iterator it = conditions.iterator();
            ReteConditionNode rcn = (ReteConditionNode) it.next();
            node = rcn.getPredicate();
        }

        // The actions collection holds AST nodes on the parsed path and rete statements on the
        // other; errorAction accepts both kinds.
        if (actions == null || !errorAction(actions)) {
            return (null);
        }
        // Range tests are read by getValueRange and are rejected here.
        if (!(node instanceof ASTInList) || node instanceof ASTInRange) {
            return (null);
        }
        ASTInList inNode = (ASTInList) node;
        if (!inNode.isNegated()) {
            return (null);
        }
        String resPath = inNode.getAttributeIdentifier().getAttributePath();
        // A null or empty attrPath accepts any attribute; otherwise the IN test must be on exactly
        // that path.
        if (attrPath != null && attrPath.length() != 0 && !attrPath.equals(resPath)) {
            return (null);
        }
        // Choices keep the literal order of the IN list.
        Vector<RuleValue> choices = new Vector<RuleValue>();
        Collection literals = inNode.getLiterals();
        Iterator iter = literals.iterator();
        while (iter.hasNext()) {
            ASTLiteral literal = (ASTLiteral) iter.next();
            // Null literals are skipped, so only real values become choices.
            if (literal.isNullLiteral()) {
                continue;
            }

            RuleValue rv = new RuleValue();
            // ruleForm is the literal written back as rule text, displayForm is its value
            // converted to a string with the caller's format, and the literal itself is kept for
            // callers that need the typed value.
            rv.ruleForm = literal.toFullForm();
            rv.displayForm = getLiteralDisplayForm(literal, format);
            rv.m_literal = literal;
            choices.add(rv);
        }
        ChoiceListResult result = new ChoiceListResult();
        result.m_choices = choices;
        result.m_attrPath = resPath;
        return (result);
    }

//********************************** valueRange ******************************************

    public static ValueRange getValueRange(Rule rule, String attrPath, IDomainVersion domainVersion) {
        IPredicateNode node = null;
        Collection actions = null;
        // Without a domain version the parsed text is unwrapped by hand; with one the rete
        // conditions are read instead.
        if (domainVersion == null) {
            StringReader reader = getStringReader(rule);
            RuleParser parser = new RuleParser(reader);
            try {
                parser.RuleStatement();
                ParserFacade pf = new ParserFacade(parser);
                ASTRuleStatement rootNode = (ASTRuleStatement) pf.getRootNode();
                actions = rootNode.getActions();

                ASTIfStatement ifStmt = rootNode.getIfStatement();
                if (ifStmt == null) {
                    return (null);
                }
                IPredicateNode topNode = ifStmt.getCondition();
                // A top-level AND must have exactly two operands, an IS DEFINED test followed by a
                // NOT; any other AND returns null. A bare NOT is unwrapped, and any other
                // predicate is used as it is.
                if (topNode instanceof ASTLOPNode) {
                    ASTLOPNode lopNode = (ASTLOPNode) topNode;
                    if (!lopNode.isANDNode()) {
                        return (null);
                    }
                    IPredicateNode[] ops = lopNode.getOperands();
                    if (ops == null || ops.length != 2 || !(ops[0] instanceof ASTIsDefinedExpr)) {
                        return (null);
                    }
                    node = ops[1];
                    if (!(node instanceof ASTNotNode)) {
                        return (null);
                    }
                    node = ((ASTNotNode) node).getChildPredicate();
                }
                else if (topNode instanceof ASTNotNode) {
                    // A top-level NOT without a guard, as in "if NOT(A.x BETWEEN 1 AND 9) then
                    // ...", is unwrapped the same way.
                    node = ((ASTNotNode) topNode).getChildPredicate();
                }
                else {
                    node = topNode;
                }
                // The shared checks require isNegated(), so the NOT removed above is moved into
                // the BETWEEN node.
                if (node instanceof ASTInRange) {
                    ((ASTInRange) node).negate();
                }
            }
            catch (Throwable e) {
                return (null);
            }
            finally {
                reader.close();
            }
        }
        else {
            Collection reteRules;
            try {
                reteRules = rule.getReteRules();
                if (reteRules == null) {
                    reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
                    rule.setReteRules(reteRules);
                }
            }
            catch (Exception pe) {
                return (null);
            }
            if (reteRules.size() != 1) {
                return (null);
            }
            ReteRule rr = (ReteRule) reteRules.iterator().next();
            actions = rr.getActionStatements();

            // The rete form holds either one condition, or two where the first is the IS DEFINED
            // guard and the second is the range or comparison; any other count returns null.
            Collection conditions = rr.getConditionNodes();
            if (conditions == null || conditions.size() == 0) {
                return (null);
            }
            Iterator iter = conditions.iterator();
            IPredicateNode n = ((ReteConditionNode) iter.next()).getPredicate();
            // The guard is recognised by type only; whether it tests the same attribute is not
            // checked here.
            if (n instanceof ASTIsDefinedExpr) {
                if (conditions.size() != 2) {
                    return (null);
                }
                node = ((ReteConditionNode) iter.next()).getPredicate();
            }
            else {
                if (conditions.size() != 1) {
                    return (null);
                }
                node = n;
            }
        }

        // The rule must report an error through a single REPORT ERROR action and nothing else.
        if (!errorAction(actions)) {
            return (null);
        }
        // Range form: both bounds must be numeric literals, optionally negated, and the tested
        // expression must be a single attribute.
        if (node instanceof ASTInRange) {
            ASTInRange rangeNode = (ASTInRange) node;
            if (!rangeNode.isNegated()) {
                return (null);
            }

            // bounds[0] is the lower and bounds[1] the upper bound of the BETWEEN test.
            IArithmeticNode[] bounds = rangeNode.getRangeBounds();
            if (bounds == null) {
                return (null);
            }

            boolean leftNegative = false;
            boolean rightNegative = false;

            // A negative bound is parsed as a negation wrapping a literal; the literal is
            // unwrapped and the sign applied after conversion. Example: "NOT(Order.Qty BETWEEN -5
            // AND 10)" gives v1 = -5.0 and v2 = 10.0.
            if (bounds[0] instanceof ASTNegativeExpression) {
                bounds[0] = (IArithmeticNode) ((ASTNegativeExpression) bounds[0]).jjtGetChild(0);
                leftNegative = true;
            }
            if (bounds[1] instanceof ASTNegativeExpression) {
                bounds[1] = (IArithmeticNode) ((ASTNegativeExpression) bounds[1]).jjtGetChild(0);
                rightNegative = true;
            }

            // A bound that is an attribute or expression, such as "BETWEEN 0 AND Order.Max",
            // cannot be represented as a fixed range and yields null.
            if (!(bounds[0] instanceof ASTLiteral) || !(bounds[1] instanceof ASTLiteral)) {
                return (null);
            }

            IArithmeticNode arNode = rangeNode.getRangeExpression();
            if (!(arNode instanceof ASTAttributeIdentifier)) {
                return (null);
            }

            String ap = ((ASTAttributeIdentifier) arNode).getAttributePath();
            if (attrPath != null && attrPath.length() != 0 && !attrPath.equals(ap)) {
                return (null);
            }

            ASTLiteral left = (ASTLiteral) bounds[0];
            ASTLiteral right = (ASTLiteral) bounds[1];
            // String or date literals are rejected, since ValueRange only holds Double values.
            if (!left.isNumber() || !right.isNumber()) {
                return (null);
            }

            // Literal values are converted to Double through TypeUtils with no format.
            double v1 = ((Double) TypeUtils.convertValue(left.getValue(), Double.class, null)).doubleValue();
            if (leftNegative) {
                v1 = -v1;
            }
            double v2 = ((Double) TypeUtils.convertValue(right.getValue(), Double.class, null)).doubleValue();
            if (rightNegative) {
                v2 = -v2;
            }
            return (new ValueRange(Double.valueOf(v1), Double.valueOf(v2)));
        }

        // Comparison form: one side an attribute, the other a numeric literal.
        if (!(node instanceof ASTOPNode)) {
            return (null);
        }
        ASTOPNode opNode = (ASTOPNode) node;
        String operator = opNode.getOperator();
        // Only strict comparisons qualify; "<=" or ">=" return null because buildValueRangeRule
        // never writes them.
        if (!operator.equals("<") && !operator.equals(">")) {
            return (null);
        }
        IArithmeticNode[] ops = opNode.getOperands();
        String ap = null;
        ASTLiteral lit = null;
        // A negative bound, "Order.Qty < -5.0", is a literal inside an ASTNegativeExpression, as
        // in the range test above.
        boolean negative = false;
        // A single flag records the sign; only one literal is expected, so it applies to whichever
        // operand is the literal.
        for (int i = 0; i < 2; i++) {
            if (ops[i] instanceof ASTNegativeExpression && ((ASTNegativeExpression) ops[i]).jjtGetChild(0) instanceof ASTLiteral) {
                ops[i] = (IArithmeticNode) ((ASTNegativeExpression) ops[i]).jjtGetChild(0);
                negative = true;
            }
        }
        // The attribute may stand on either side, and checkAttribute also applies the attrPath
        // filter, leaving ap null on a mismatch.
        if (ops[0] instanceof ASTAttributeIdentifier) {
            ap = checkAttribute(ops[0], attrPath);
            if (ops[1] instanceof ASTLiteral) {
                lit = (ASTLiteral) ops[1];
            }
        }
        else if (ops[1] instanceof ASTAttributeIdentifier) {
            ap = checkAttribute(ops[1], attrPath);
            if (ops[0] instanceof ASTLiteral) {
                lit = (ASTLiteral) ops[0];
            }
        }
        // Needs both the matching attribute and a numeric literal; "Order.Qty < Order.Min" returns
        // null.
        if (lit != null && ap != null && lit.isNumber()) {
            Double value = (Double) TypeUtils.convertValue(lit.getValue(), Double.class, null);
            if (value == null) {
                return (null);
            }
            if (negative) {
                value = Double.valueOf(-value.doubleValue());
            }
            // A rule firing on "< value" rejects values below it, so value is the lower bound
            // m_from; "> value" makes it the upper bound m_to. Example: "Order.Qty < 1" gives
            // ValueRange(1.0, null), which buildValueRangeRule turns back into "Order.Qty < 1.0".
            return (new ValueRange(operator.equals("<") ? value : null, operator.equals("<") ? null : value));
        }
        return (null);
    }

//*************************************** required **********************************************************

    public static String isAttrRequiredRule(Rule rule, String attrPath, IDomainVersion domainVersion) {
        // Recognises the rule written by buildAttrRequiredRule, "if A.x IS UNDEFINED then REPORT
        // ERROR '...'", and returns the attribute path, or null for any other shape. A null
        // attrPath accepts any attribute; otherwise the path must equal it.
        Collection reteRules = rule.getReteRules();
        if (reteRules == null) {
            try {
                reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
                rule.setReteRules(reteRules);
            }
            catch (Exception pe) {
                return (null);
            }
        }
        if (reteRules.size() != 1) {
            return (null);
        }
        Iterator iter = reteRules.iterator();
        ReteRule rr = (ReteRule) iter.next();
        Collection actions = rr.getActionStatements();
        // getServiceStatement requires exactly one action; the service name is compared ignoring
        // case.
        ServiceActionStatement sas = getServiceStatement(actions);
        if (sas == null || !sas.getServiceName().equalsIgnoreCase("REPORT ERROR")) {
            return (null);
        }

        // The single condition must be the IS UNDEFINED test; a guard or extra test disqualifies
        // the rule.
        Collection conditions = rr.getConditionNodes();
        if (conditions.size() != 1) {
            return (null);
        }
        Iterator cit = conditions.iterator();
        ReteConditionNode rcn = (ReteConditionNode) cit.next();
        IPredicateNode pNode = rcn.getPredicate();
        if (!(pNode instanceof ASTIsDefinedExpr)) {
            return (null);
        }
        ASTIsDefinedExpr defNode = (ASTIsDefinedExpr) pNode;
        // IS DEFINED would mean the opposite, so only the UNDEFINED form counts.
        if (!defNode.m_undefined) {
            return (null);
        }
        // Returns the tested path, or null when attrPath is given and differs.
        return (checkAttribute(defNode.getAttributeIdentifier(), attrPath));
    }

//*************************************** access rules ********************************************************

    public static Vector<AccessRuleDescription> isAccessRule(Rule rule, String attrPath, IDomainVersion domainVersion) {
        Collection reteRules = rule.getReteRules();
        if (reteRules == null) {
            try {
                reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
                rule.setReteRules(reteRules);
            }
            catch (Exception pe) {
                return (null);
            }
        }

        // A rule that compiled to nothing cannot be an access rule.
        if (reteRules.size() == 0) {
            return (null);
        }

        // Descriptions are collected per rete rule, so a rule split by an OR can yield several.
        Vector<AccessRuleDescription> results = new Vector<AccessRuleDescription>();
        Iterator iter = reteRules.iterator();
        while (iter.hasNext()) {
            ReteRule rr = (ReteRule) iter.next();
            Collection actions = rr.getActionStatements();
            if (actions == null || actions.size() == 0) {
                continue;
            }
            // Per-rete-rule state, reset for every rete rule.
            boolean autoCalc = false;
            boolean inclusionList = false;
            boolean isInvalid = false;
            // Each protect action overwrites the access-level names and the inclusion flag, so the
            // last protect action in the list decides them.
            Collection aclNames = null;
            Vector attrProtections = new Vector();
            Iterator it = actions.iterator();
            while (it.hasNext()) {
                IActionStatement stmt = (IActionStatement) it.next();
                if (stmt instanceof ServiceActionStatement) {
                    ServiceActionStatement sas = (ServiceActionStatement) stmt;
                    String serviceName = sas.getServiceName();
                    // Service names are matched ignoring case; any other service invalidates this
                    // rete rule.
                    if (!serviceName.equalsIgnoreCase("PROTECT") && !serviceName.equalsIgnoreCase("READ PROTECT")) {
                        isInvalid = true;
                        break;
                    }

                    Collection attrIds = sas.getAttributeIdentifiers();
                    if (attrIds == null || attrIds.size() != 1) {
                        isInvalid = true;
                        break;
                    }

                    // The protected path is whatever checkAttribute returns, null when attrPath is
                    // given and does not match.
                    String ap = checkAttribute((ASTAttributeIdentifier) attrIds.iterator().next(), attrPath);
                    ASTEngineServiceActionStatement node = (ASTEngineServiceActionStatement) sas.getActionNode();
                    aclNames = node.getAccessLevelNames();
                    inclusionList = node.isProtectInclusionList();
                    // READ PROTECT records a read protection; PROTECT records a plain one.
                    boolean readProtection = serviceName.equalsIgnoreCase("READ PROTECT");

                    attrProtections.add(new AccessRuleDescription.AttributeProtection(ap, readProtection));
                }
                else if (rule.isAutoGenerated() && stmt instanceof ModifyActionStatement) {
                    ASTModifyActionStatement mas = (ASTModifyActionStatement) stmt.getActionNode();
                    if (mas.getIncrementalFunction() != null) {
                        isInvalid = true;
                        break;
                    }
                    String ap = checkAttribute(mas.getAttributeIdentifier(), attrPath);
                    if (ap == null) {
                        isInvalid = true;
                        break;
                    }

                    IArithmeticNode expr = mas.getExpression();
                    if (!(expr instanceof ASTSystemFunction)) {
                        isInvalid = true;
                        break;
                    }

                    ASTSystemFunction function = (ASTSystemFunction) expr;
                    if (!function.getFunctionName().equals("OLD_VALUE")) {
                        isInvalid = true;
                        break;
                    }

                    Collection params = function.getParameters();
                    if (params == null || params.size() != 1) {
                        isInvalid = true;
                        break;
                    }
                    // The parameter of OLD_VALUE must also pass the attrPath filter; when attrPath
                    // is null, target and parameter are not compared with each other.
                    ap = checkAttribute((IArithmeticNode) params.iterator().next(), attrPath);
                    if (ap == null) {
                        isInvalid = true;
                        break;
                    }
                    // Such a rete rule is described as auto-calculated and its attribute recorded
                    // without read protection.
                    autoCalc = true;
                    attrProtections.add(new AccessRuleDescription.AttributeProtection(ap, false));
                }
                else {
                    isInvalid = true;
                    break;
                }
            }
            // The rete rule's predicate becomes the condition under which the protections apply.
            if (!isInvalid) {
                try {
                    IPredicateNode condition = rr.getPredicate();
                    results.add(new AccessRuleDescription(rule, attrProtections, condition, autoCalc, aclNames, inclusionList));
                }
                catch (Exception e) {
                    return (null);
                }
            }
        }

        // An empty result is reported as null, matching the other recognisers.
        return ((results.size() == 0) ? null : results);
    }

    public static AccessRuleDescription isAccessRule(Rule rule, IDomainVersion domainVersion) {
        // Coarse test used by determineCategory: only the first action of the first rete rule is
        // looked at. The returned description carries no protections, condition or access-level
        // names and serves as a marker, with only the auto-calculation flag set for the OLD_VALUE
        // form.
        Collection reteRules = rule.getReteRules();
        if (reteRules == null) {
            try {
                reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
                rule.setReteRules(reteRules);
            }
            catch (Exception pe) {
                return (null);
            }
        }

        if (reteRules.size() == 0) {
            return (null);
        }
        // Later rete rules and later actions are not examined.
        ReteRule rr = (ReteRule) reteRules.iterator().next();
        Collection actions = rr.getActionStatements();
        if (actions == null || actions.size() == 0) {
            return (null);
        }
        // A first action that is a PROTECT service marks the rule even if later actions are of
        // other kinds.
        IActionStatement stmt = (IActionStatement) actions.iterator().next();
        if (stmt instanceof ServiceActionStatement) {
            String serviceName = ((ServiceActionStatement) stmt).getServiceName();
            if (serviceName.equalsIgnoreCase("PROTECT") || serviceName.equalsIgnoreCase("READ PROTECT")) {
                return (new AccessRuleDescription(rule, null, null, false, null, false));
            }
            return (null);
        }
        if (rule.isAutoGenerated() && stmt instanceof ModifyActionStatement) {
            ASTModifyActionStatement mas = (ASTModifyActionStatement) stmt.getActionNode();
            if (mas.getIncrementalFunction() != null) {
                return (null);
            }
            IArithmeticNode expr = mas.getExpression();
            if (!(expr instanceof ASTSystemFunction)) {
                return (null);
            }

            ASTSystemFunction function = (ASTSystemFunction) expr;
            if (!function.getFunctionName().equals("OLD_VALUE")) {
                return (null);
            }
            // The true flag marks the description as auto-calculated.
            return (new AccessRuleDescription(rule, null, null, true, null, false));
        }

        return (null);
    }

    /**
     * True only when exactly one rete rule qualifies as an access description and it is the
     * OLD_VALUE form; a rule mixing it with protect actions in separate rete rules does not count.
     */
    public static boolean isAutoCalculated(Rule rule, String attrPath, IDomainVersion domainVersion) {
        Vector<AccessRuleDescription> ard = isAccessRule(rule, attrPath, domainVersion);
        if (ard != null && ard.size() == 1 && ard.firstElement().isAutoCalcRule()) {
            return (true);
        }
        return (false);
    }

    public static boolean isAttributeAutoGeneratedRule(Rule rule, String attrPath, IDomainVersion domainVersion) {
        // Cheap text prefilter: a rule whose text never mentions the path is rejected without
        // analysis; this is a substring test, so "Order.Qty" also passes for text containing
        // "Order.QtyMax".
        if (!rule.isAutoGenerated() || rule.getRuleString().indexOf(attrPath) == -1) {
            return (false);
        }

        try {
            // Tries each recogniser in turn with the same path and stops at the first match; any
            // exception from them gives false.
            if (getInitialValue(rule, attrPath, null, domainVersion) != null || getChoiceList(rule, attrPath, null, domainVersion) != null
                    || isAttrRequiredRule(rule, attrPath, domainVersion) != null || isAutoCalculated(rule, attrPath, domainVersion)
                    || getValueRange(rule, attrPath, domainVersion) != null) {
                return (true);
            }
            return (false);
        }
        catch (Exception e) {
        }
        return (false);
    }

//********************* locale ****************************************************************

    public static void addLocaleStrings(Rule rule, HashSet strings) {
        if (rule.isAutoGenerated()) {
            // With no domain version the choice list is read from the parsed text.
            ChoiceListResult result = getChoiceList(rule, null, null, null);
            if (result != null) {
                for (RuleValue rv : result.m_choices) {
                    if (rv.displayForm != null && rv.displayForm.trim().length() > 0) {
                        strings.add(rv.displayForm);
                    }
                }
            }

            try {
                // With a null domain version this uses cached rete rules if present, or tries to
                // build them without one; any failure is ignored and only skips the initial value.
                InitialValue iv = getInitialValue(rule, null, null, null);
                if (iv != null) {
                    strings.add(iv.m_ruleValue.displayForm);
                }
            }
            catch (Exception e) {
            }
        }

        Collection actions = null;
        // Without cached rete rules the text is parsed, and a parse failure ends the method after
        // the strings above were already added.
        Collection reteRules = rule.getReteRules();
        if (reteRules == null) {
            StringReader reader = getStringReader(rule);
            RuleParser parser = new RuleParser(reader);
            try {
                parser.RuleStatement();
                ParserFacade pf = new ParserFacade(parser);
                ASTRuleStatement rootNode = (ASTRuleStatement) pf.getRootNode();
                actions = rootNode.getActions();
            }
            catch (Throwable e) {
                e.printStackTrace();
                return;
            }
            finally {
                reader.close();
            }
        }
        else {
            // With cached rete rules the actions of all of them are gathered, not only the first.
            actions = new Vector();
            Iterator iter = reteRules.iterator();
            while (iter.hasNext()) {
                ReteRule rr = (ReteRule) iter.next();
                actions.addAll(rr.getActionStatements());
            }
        }

        Iterator iter = actions.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            ASTServiceActionStatement stmt = null;
            // Rete actions wrap an AST node while parsed actions are the AST nodes themselves, so
            // both forms are reduced to the parsed service statement.
            if (o instanceof ServiceActionStatement) {
                stmt = (ASTServiceActionStatement) ((ServiceActionStatement) o).getActionNode();
            }
            else if (o instanceof ASTServiceActionStatement) {
                stmt = (ASTServiceActionStatement) o;
            }

            if (stmt == null) {
                continue;
            }

            String serviceName = stmt.getServiceName();
            // Service names are matched ignoring case; other services carry no user message here.
            if (!serviceName.equalsIgnoreCase("REPORT ERROR") && !serviceName.equalsIgnoreCase("DISPLAY MESSAGE")
                    && !serviceName.equalsIgnoreCase("DISPLAY QUESTION")) {
                continue;
            }
            Collection params = stmt.getServiceParams();
            // Only single-parameter calls whose parameter is a literal give a fixed text; a
            // message built from an expression is skipped.
            if (params == null || params.size() != 1) {
                continue;
            }
            IArithmeticNode arNode = (IArithmeticNode) params.iterator().next();
            // Blank messages are not added.
            if (arNode instanceof ASTLiteral) {
                Object value = ((ASTLiteral) arNode).getValue();
                String s = value.toString();
                if (s.trim().length() > 0) {
                    strings.add(s);
                }
            }
        }
    }

//**************************** queries *******************************************

    public static Collection getQueryActions(Rule rule, IDomainVersion domainVersion) {
        // Collects the Query objects attached to engine service actions of the first rete rule, in
        // action order; returns null when building fails, when there are no actions or when no
        // query is found.
        Collection reteRules = rule.getReteRules();
        if (reteRules == null) {
            try {
                reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
                rule.setReteRules(reteRules);
            }
            catch (Exception e) {
                return (null);
            }
        }
        if (reteRules == null || reteRules.size() == 0) {
            return (null);
        }
        // Only the first rete rule is examined.
        ReteRule rr = (ReteRule) reteRules.iterator().next();
        Collection actionStatements = rr.getActionStatements();
        if (actionStatements == null || actionStatements.size() == 0) {
            return (null);
        }

        Vector results = new Vector();
        Iterator iter = actionStatements.iterator();
        while (iter.hasNext()) {
            IActionStatement stmt = (IActionStatement) iter.next();
            if (!(stmt instanceof ServiceActionStatement)) {
                continue;
            }
            SimpleNode node = stmt.getActionNode();
            if (!(node instanceof ASTEngineServiceActionStatement)) {
                continue;
            }
            // The query is stored as a plain Object on the node and is only kept when it is a
            // Query.
            Object o = ((ASTEngineServiceActionStatement) node).getQuery();
            if (o instanceof Query) {
                results.add((Query) o);
            }
        }
        return ((results.size() == 0) ? null : results);
    }

//************* helpers ******************************************

    public static int calculateAutomaticPriority(Rule rule, IDomainVersion domainVersion) {
        // Returns the default priority that Agenda computes from the first rete rule's actions, or
        // -1 when the rete rules cannot be built or there are no rete rules or actions.
        Collection reteRules = rule.getReteRules();
        if (reteRules == null) {
            try {
                reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
                rule.setReteRules(reteRules);
            }
            catch (Exception e) {
                return (-1);
            }
        }
        if (reteRules == null || reteRules.size() == 0) {
            return (-1);
        }
        ReteRule rr = (ReteRule) reteRules.iterator().next();
        Collection actionStatements = rr.getActionStatements();
        if (actionStatements == null || actionStatements.size() == 0) {
            return (-1);
        }

        // Later rete rules do not influence the result.
        return (Agenda.calculateDefaultPriority(actionStatements));
    }

    /**
     * Checks that exprString parses as an expression by placing it on the right of a synthetic
     * assignment, and returns the parsed expression. When recognizeSimpleStringAsObjects is false,
     * text that parses as an attribute identifier but has no dot or contains a space comes back as
     * a string literal of the original text. Example: "Customer" with false gives a string
     * literal, while "Order.Qty" gives an attribute identifier. Lexer errors are rethrown as
     * ParseException.
     */
    public static IArithmeticNode validateArithmeticExpression(String exprString, boolean recognizeSimpleStringAsObjects) throws ParseException {
        String strToCheck = exprString.trim();
        boolean canBeAttrId = true;
        // Decided on the trimmed text before parsing; an attribute identifier needs a dot and no
        // space.
        if (!recognizeSimpleStringAsObjects && (strToCheck.indexOf(".") == -1 || strToCheck.indexOf(" ") != -1)) {
            canBeAttrId = false;
        }
        // The "a.t=" prefix turns the text into the right side of an assignment; the target a.t is
        // never used.
        strToCheck = "a.t=" + strToCheck;

        StringReader reader = new StringReader(strToCheck);
        RuleParser parser = new RuleParser(reader);
        try {
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            ASTRuleStatement rs = (ASTRuleStatement) pf.getRootNode();
            Collection actions = rs.getActions();
            if (actions == null || actions.size() != 1) {
                throw new ParseException("Invalid action in expression " + exprString);
            }
            Iterator iter = actions.iterator();
            Object action = iter.next();
            if (!(action instanceof ASTModifyActionStatement)) {
                throw new ParseException("Invalid action in expression " + exprString);
            }
            ASTModifyActionStatement actionStmt = (ASTModifyActionStatement) action;
            IArithmeticNode arNode = actionStmt.getExpression();
            // Anything that is not an attribute identifier, such as "Order.Qty + 1", is returned
            // as parsed regardless of the flag.
            if (!(arNode instanceof ASTAttributeIdentifier) || canBeAttrId) {
                return (arNode);
            }
            // The untrimmed original text is kept as the literal's value.
            return (new ASTStringLiteral(0, exprString));
        }
        catch (ParseException pe) {
            // parse error
            throw pe;
        }
        catch (TokenMgrError e) {
            // TokenMgrError is an Error, so it is converted to keep ParseException the only
            // failure type.
            throw new ParseException(e.getMessage());
        }
        finally {
            reader.close();
        }
    }

    /**
     * Validates an arithmetic expression by using it as the left side of a comparison in a
     * synthetic rule, returning the parsed left operand. With a domain version the rule is
     * semantically analysed, so unknown attributes raise IntegrityException; without one only the
     * syntax is checked.
     */
    public static IArithmeticNode validateArithmeticExpression(String exprString, IDomainVersion domainVersion) throws ParseException, IntegrityException {
        // The comparison with 5 and the dummy REPORT ERROR only complete the rule syntax; their
        // values are never used.
        String strToCheck = "If (" + exprString + ") < 5 then " + "REPORT ERROR" + " 'dummy' ";

        IPredicateNode pNode = null;
        // Semantic analysis resolves attribute paths, and the predicate is taken from the
        // resulting rete rules.
        if (domainVersion != null) {
            Collection reteRules = SemanticRuleAnalysis.buildReteRules(new Rule(strToCheck), domainVersion, null);
            pNode = ReteRule.getPredicate(reteRules);
        }
        else {
            StringReader reader = new StringReader(strToCheck);
            RuleParser parser = new RuleParser(reader);
            try {
                parser.RuleStatement();
                ParserFacade pf = new ParserFacade(parser);
                ASTRuleStatement rs = (ASTRuleStatement) pf.getRootNode();
                pNode = rs.getIfStatement().getCondition();
            }
            catch (ParseException pe) {
                // parse error
                throw pe;
            }
            catch (TokenMgrError e) {
                throw new ParseException(e.getMessage());
            }
            finally {
                reader.close();
            }
        }

        // If the expression itself contains a comparison or logical operator, the top predicate is
        // not the expected comparison and a generic parse error is thrown.
        if (!(pNode instanceof ASTOPNode)) {
            throw new ParseException("Unknown parser error.");
        }
        IArithmeticNode[] ops = ((ASTOPNode) pNode).getOperands();
        if (ops == null) {
            throw new ParseException("Unknown parser error.");
        }
        // Left operand of the synthetic comparison, the expression as parsed.
        return (ops[0]);
    }

    /**
     * Validates a condition by wrapping it as "If expr then REPORT ERROR 'dummy'" and returns the
     * parsed predicate; with a domain version it is also semantically analysed and resolved.
     */
    public static IPredicateNode validatePredicateExpression(String exprString, IDomainVersion domainVersion) throws ParseException, IntegrityException {
        String strToCheck = "If " + exprString + " then " + "REPORT ERROR" + " 'dummy' ";

        // Predicate built from the rete rules; the dummy action only completes the syntax.
        if (domainVersion != null) {
            Collection reteRules = SemanticRuleAnalysis.buildReteRules(new Rule(strToCheck), domainVersion, null);
            IPredicateNode pNode = ReteRule.getPredicate(reteRules);
            return (pNode);
        }

        StringReader reader = new StringReader(strToCheck);
        RuleParser parser = new RuleParser(reader);
        try {
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            ASTRuleStatement rs = (ASTRuleStatement) pf.getRootNode();
            IPredicateNode pNode = rs.getIfStatement().getCondition();
            if (pNode == null) {
                throw new ParseException("Invalid expression " + exprString);
            }
            return (pNode);
        }
        catch (ParseException pe) {
            // parse error
            throw pe;
        }
        catch (TokenMgrError e) {
            throw new ParseException(e.getMessage());
        }
        finally {
            reader.close();
        }
    }

    /**
     * Parses a decision-table condition cell and turns it into a full predicate with leftOperand
     * as its subject via asPredicate. Parse and lexer errors return null instead of throwing.
     */
    public static IPredicateNode validateTableCellConditionExpression(String expression, IArithmeticNode leftOperand) {
        StringReader reader = new StringReader(expression);
        try {
            TableCellParser tcp = new TableCellParser(reader);
            tcp.ConditionCellStatement();
            ParserFacade pf = new ParserFacade(tcp);
            ASTConditionCellStatement rootNode = (ASTConditionCellStatement) pf.getRootNode();
            // The cell text alone is incomplete, such as "> 5"; asPredicate supplies the left side
            // from leftOperand.
            return (rootNode.asPredicate(leftOperand));
        }
        catch (ParseException pe) {
            return (null);
        }
        catch (TokenMgrError te) {
            return (null);
        }
        finally {
            reader.close();
        }
    }

    /**
     * Returns the parsed syntax tree without semantic analysis; lexer errors become
     * ParseException.
     */
    public static ASTRuleStatement getRuleStatement(Rule rule) throws ParseException {
        StringReader reader = getStringReader(rule);
        try {
            RuleParser parser = new RuleParser(reader);
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            return ((ASTRuleStatement) pf.getRootNode());
        }
        catch (TokenMgrError te) {
            throw new ParseException(te.getMessage());
        }
        finally {
            reader.close();
        }
    }

    /**
     * Returns the rule's condition: without a domain version the parsed if-condition, with one the
     * predicates of all rete rules combined. A rule without an If returns null.
     */
    public static IPredicateNode getCondition(Rule rule, IDomainVersion domainVersion, Vector integrityProblems) throws ParseException, IntegrityException {
        // Text-only path; the rete cache is neither read nor filled.
        if (domainVersion == null) {
            StringReader reader = getStringReader(rule);
            try {
                RuleParser parser = new RuleParser(reader);
                parser.RuleStatement();
                ParserFacade pf = new ParserFacade(parser);
                ASTIfStatement ifStmt = ((ASTRuleStatement) pf.getRootNode()).getIfStatement();
                if (ifStmt == null) {
                    return (null);
                }
                IPredicateNode pNode = ifStmt.getCondition();
                if (pNode == null) {
                    throw new ParseException("Invalid rule " + rule.getRuleString());
                }
                return (pNode);
            }
            catch (TokenMgrError te) {
                throw new ParseException(te.getMessage());
            }
            finally {
                reader.close();
            }
        }

        // Fills the shared rete cache, which callers such as getCrossReferenceRules then read
        // back.
        Collection reteRules = rule.getReteRules();
        if (reteRules == null) {
            reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, integrityProblems);
            rule.setReteRules(reteRules);
        }
        // Rete rules without a predicate contribute nothing.
        Vector orPredicates = new Vector();
        Iterator iter = reteRules.iterator();
        while (iter.hasNext()) {
            ReteRule rr = (ReteRule) iter.next();
            IPredicateNode reteRuleCondition = rr.getPredicate();
            if (reteRuleCondition != null) {
                orPredicates.add(reteRuleCondition);
            }
        }

        // No predicates means the rule is unconditional and null is returned.
        if (orPredicates.size() == 0) {
            return (null);
        }
        if (orPredicates.size() == 1) {
            return ((IPredicateNode) orPredicates.firstElement());
        }
        // Several rete rules are combined into one ASTLOPNode built with the false flag over all
        // their predicates.
        return (new ASTLOPNode(0, orPredicates, false));
    }

    /**
     * Returns the actions of the first rete rule only, building and caching rete rules when
     * needed, or null when there are none.
     */
    public static Collection getActions(Rule rule, IDomainVersion domainVersion, Vector integrityProblems) throws ParseException, IntegrityException {
        Collection reteRules = rule.getReteRules();
        if (reteRules == null) {
            reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, integrityProblems);
            rule.setReteRules(reteRules);
        }
        if (reteRules == null || reteRules.size() == 0) {
            return (null);
        }
        // The actions are read from the first rete rule; any later ones are not consulted.
        ReteRule rr = (ReteRule) reteRules.iterator().next();
        return (rr.getActionStatements());
    }

    /**
     * True when the trimmed text starts with "IF " in any case; the space is required, so "IF(" or
     * "IFFY" do not match.
     */
    public static boolean isConditionalExpression(String expression) {
        String s = expression.trim().toUpperCase();
        return (s.startsWith("IF "));
    }

    /**
     * Splits a tag into an expression and an optional format, separated by "@" or, without one, by
     * the last comma. Example: "Order.Date@dd/MM/yyyy" gives Order.Date with format "dd/MM/yyyy".
     * If the part before the separator does not parse, as with a call "F(a.x, a.y)" split at its
     * comma, the whole text is parsed with no format.
     */
    public static ASTTagStatement getTagStatement(String tagString) throws ParseException {
        if (tagString.equalsIgnoreCase("SECTION_START") || tagString.equalsIgnoreCase("SECTION_END")) {
            return (new ASTTagStatement(tagString));
        }

        IArithmeticNode arNode = null;
        String format = null;
        // "@" takes precedence; the search uses the first "@" but the last comma.
        int idx = tagString.indexOf("@");
        if (idx == -1) {
            idx = tagString.lastIndexOf(",");
        }
        if (idx != -1) {
            try {
                arNode = validateArithmeticExpression(tagString.substring(0, idx), true);
            }
            catch (Exception e) {
            }
            // A format is only kept when the expression before it parsed; text after the separator
            // is trimmed.
            if (arNode != null) {
                // kept as written: getFormat strips the apostrophes and toFullForm writes it back
                format = tagString.substring(idx + 1, tagString.length()).trim();
            }
        }
        // Fallback parse of the whole tag; its ParseException is not caught and reaches the
        // caller.
        if (arNode == null) {
            arNode = validateArithmeticExpression(tagString, true);
        }
        return (new ASTTagStatement(arNode, format));
    }

    /**
     * Returns the characters that are not allowed in an identifier, in order and with repeats, or
     * null when all are allowed. Null or empty input is returned unchanged. Example: "2nd-item"
     * with spacesOK false gives "2-"; "a--b" gives "--".
     */
    public static String validateIdentifier(String idName, boolean spacesOK) {
        int sz = idName == null ? 0 : idName.length();
        if (idName == null || sz == 0) {
            return (idName);
        }

        StringBuffer invalidChars = new StringBuffer();
        char ch = idName.charAt(0);
        // The first character must be a letter or underscore as isLetter defines it; a digit there
        // is rejected.
        if (!isLetter(ch)) {
            boolean isRejected = true;
            if (ch == ' ' && spacesOK) {
                isRejected = false;
            }
            if (isRejected) {
                invalidChars.append(ch);
            }
        }

        // Later characters may also be digits; spaces pass everywhere only when spacesOK is true.
        for (int i = 1; i < sz; i++) {
            ch = idName.charAt(i);
            if (!isLetter(ch) && !Character.isDigit(ch)) {
                boolean isRejected = true;
                if (ch == ' ' && spacesOK) {
                    isRejected = false;
                }
                if (isRejected) {
                    invalidChars.append(ch);
                }
            }
        }
        // null signals a valid name, so callers test for null rather than for an empty string.
        return (invalidChars.length() > 0 ? invalidChars.toString() : null);
    }

    /**
     * Attribute identifiers as the parser reports them for the whole rule, without semantic
     * resolution.
     */
    public static Collection getAttributeIdentifiers(Rule rule) throws ParseException {
        StringReader reader = getStringReader(rule);
        try {
            RuleParser parser = new RuleParser(reader);
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            ASTRuleStatement rs = (ASTRuleStatement) pf.getRootNode();
            return (rs.getAttributeIdentifiers());
        }
        catch (TokenMgrError te) {
            throw new ParseException(te.getMessage());
        }
        finally {
            reader.close();
        }
    }

    /**
     * Converts a calculation result to text using an explicit format, else a locale date or time
     * format for date values, else a format derived from the attributes in expr. With
     * retainOrgClass the text is converted back to the result's own class with the same format, so
     * a number comes back as a number parsed from its formatted text. Data object results are
     * returned untouched.
     */
    public static Object formatCalculationResult(Object result, String format, String timezone, BASLocale locale, IArithmeticNode expr, boolean retainOrgClass,
            IDomainVersion domainVersion) throws IntegrityException, ParseException {
        // Structured data objects have no string form here and pass through as they are.
        if (result instanceof DataObject[] || result instanceof DataObject || result instanceof SimpleDataObject[]) {
            return (result);
        }
        // Date-time values are shifted into the given timezone before formatting.
        if (result instanceof DateTimeHolder) {
            result = TypeUtils.convertTime((DateTimeHolder) result, timezone);
        }
        String valueStr = null;
        String formatUsed = format;
        // An explicit format is used as given, and the locale is then ignored.
        if (format != null) {
            valueStr = (String) TypeUtils.convertValue(result, String.class, format, true);
        }
        else {
            // Date-time values take the locale's time format and plain dates its date format, when
            // a locale is present.
            if (result instanceof DateHolder && locale != null) {
                formatUsed = (result instanceof DateTimeHolder) ? locale.getTimeFormat() : locale.getDateFormat();
            }
            // Without any format, the common format of the attributes in expr is used, which may
            // also be null.
            if (formatUsed == null) {
                formatUsed = getFormatString(expr, domainVersion);
            }
            valueStr = (String) TypeUtils.convertValue(result, String.class, formatUsed, true);
        }

        // Strings are already in their final form and are never converted back.
        if (retainOrgClass && result != null && !(result instanceof String)) {
            Object o = TypeUtils.convertValue(valueStr, result.getClass(), formatUsed);
            return (o);
        }

        return (valueStr);
    }

    /**
     * Returns the type name and format for a tag expression in the form accepted by
     * getTagStatement; an explicit format in the tag wins over the derived one. The type comes
     * from the expression's Java class as computed with the given helper.
     */
    public static ExpressionFormat getExpressionTypeAndFormat(String expression, IDomainVersion domainVersion, INodeHelper helper) throws Exception {
        ASTTagStatement tagStmt = getTagStatement(expression);
        if (tagStmt == null) {
            throw new Exception("Invalid expression " + expression);
        }
        IArithmeticNode arNode = tagStmt.getArithmeticNode();
        if (arNode == null) {
            throw new Exception("Invalid expression " + expression);
        }
        String format = tagStmt.getFormat();
        // Falls back to the format shared by the attributes in the expression.
        if (format == null) {
            format = getFormatString(arNode, domainVersion);
        }
        // BaseTypeConverter maps the Java class to the configuration type name.
        Class c = arNode.getTypeClass(helper);
        String type = BaseTypeConverter.typeForClass(c);
        return (new ExpressionFormat(type, format));
    }

    /**
     * Returns the format shared by the attributes that directly give the expression its value, or
     * null when there are none or their formats differ. Example: Order.Price and Order.Tax both
     * "0.00" give "0.00"; if Tax were "0.000" the result is null. Attributes with no format are
     * ignored.
     */
    public static String getFormatString(IArithmeticNode expr, IDomainVersion domainVersion) throws IntegrityException, ParseException {
        Collection attrIds = expr.getAttributeIdentifiers();
        if (attrIds == null) {
            return (null);
        }

        // Identifiers not yet resolved are resolved against the domain version first, so their
        // entity attributes, and with them formats, become available.
        if (domainVersion != null) {
            Vector unresolved = new Vector();
            if (attrIds != null && attrIds.size() > 0) {
                Iterator iter = attrIds.iterator();
                while (iter.hasNext()) {
                    ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) iter.next();
                    if (attrId.getAttributeFactPattern() == null) {
                        unresolved.add(attrId);
                    }
                }
            }
            if (unresolved.size() > 0) {
                SemanticRuleAnalysis.resolveAttributeIdentifiers(unresolved, null, domainVersion, null);
            }
        }

        String attrFormat = null;
        if (attrIds != null && attrIds.size() > 0) {
            Iterator iter = attrIds.iterator();
            while (iter.hasNext()) {
                ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) iter.next();
                // Only identifiers that are the expression itself, have no parent, are direct
                // arithmetic operands, or are the aggregated attribute of an aggregate function
                // count; those used in other positions, such as inside an aggregate's condition,
                // do not shape the result's format.
                Node parent = attrId.getParent();
                // When expr is itself an attribute identifier, no identifier is skipped.
                if (parent != null && !(parent instanceof AbstractArithmetic)
                        && (!(parent instanceof ASTAggregateFunction) || attrId != ((ASTAggregateFunction) parent).getAttributeIdentifier())
                        && !(expr instanceof ASTAttributeIdentifier)) {
                    continue;
                }
                EntityAttribute ea = attrId.getEntityAttribute();
                if (ea != null) {
                    String f = ea.getFormat();
                    // The first non-null format is adopted and any later differing non-null format
                    // clears it and stops the scan.
                    if (attrFormat == null) {
                        attrFormat = f;
                    }
                    else if (f != null && !f.equals(attrFormat)) {
                        attrFormat = null;
                        break;
                    }
                }
            }
        }
        return (attrFormat);
    }

    /**
     * Returns the rules in the collection that are initial-value rules, optionally only those
     * whose value expression uses an attribute whose path starts with changedAttr. Rules that fail
     * to analyse are skipped.
     */
    public static Vector getInitialValueRules(RuleCollection rc, String changedAttr, IDomainVersion domainVersion) {
        Vector results = new Vector();
        Iterator iter = rc.getAllElements().iterator();
        while (iter.hasNext()) {
            Rule rule = (Rule) iter.next();
            try {
                InitialValue iv = getInitialValue(rule, null, null, domainVersion);
                if (iv == null) {
                    continue;
                }
                // Prefix match: "Order.Qty" also matches "Order.QtyMax" and "Order.Qty.Unit".
                if (changedAttr != null) {
                    Collection attrIds = iv.m_expression.getAttributeIdentifiers();
                    if (attrIds != null && attrIds.size() > 0) {
                        Iterator aIter = attrIds.iterator();
                        while (aIter.hasNext()) {
                            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) aIter.next();
                            // One matching identifier is enough; the rule is added once.
                            if (attrId.getAttributePath().startsWith(changedAttr)) {
                                results.add(rule);
                                break;
                            }
                        }
                    }
                }
                else {
                    results.add(rule);
                }
            }
            catch (Exception e) {
            }
        }
        return (results);
    }

//*********** cross reference ***************************************

    public static HashSet getCrossReferenceRules(Rule rule, String entityName, IDomainVersion domainVersion) {
        if (rule.shouldNotMakeCrossReference() || rule.isAutoGenerated()) {
            return (null);
        }

        IPredicateNode condition = null;
        try {
            // With a domain version this also fills the rete cache read below.
            condition = getCondition(rule, domainVersion, null);
        }
        catch (Exception e) {
            return (null);
        }

        HashSet results = new HashSet();
        if (condition != null) {
            Vector processedNodes = new Vector();
            // Only direct children with no child predicates of their own are scanned; a condition
            // without children is scanned whole.
            Collection children = condition.getChildPredicates();
            if (children != null) {
                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    IPredicateNode child = (IPredicateNode) iter.next();
                    if (child.getChildPredicates() == null) {
                        getCrossReferenceRules(child, rule, entityName, processedNodes, results, domainVersion);
                    }
                }
            }
            else {
                getCrossReferenceRules(condition, rule, entityName, processedNodes, results, domainVersion);
            }
        }

        // Reads the rete rules cached by getCondition above; only the first rete rule's actions
        // are scanned.
        Collection reteRules = rule.getReteRules();
        ReteRule rr = (ReteRule) reteRules.iterator().next();
        Collection actions = rr.getActionStatements();
        if (actions != null) {
            Iterator iter = actions.iterator();
            while (iter.hasNext()) {
                IActionStatement stmt = (IActionStatement) iter.next();
                SimpleNode actionNode = stmt.getActionNode();
                if (actionNode instanceof ASTModifyActionStatement) {
                    IArithmeticNode rightExpr = ((ASTModifyActionStatement) actionNode).getExpression();
                    // A fresh processed list per expression, so nodes shared with the condition
                    // are examined again for actions.
                    Vector processedNodes = new Vector();
                    if (rightExpr != null) {
                        getCrossReferenceRules(rightExpr, rule, entityName, processedNodes, results, domainVersion);
                    }
                }
            }
        }

        return (results.size() > 0) ? results : null;
    }

    /**
     * Returns the entity attribute behind an attribute identifier, resolving it against the domain
     * version on first use; any other node, or a resolution failure, gives null.
     */
    public static EntityAttribute getEntityAttribute(INode node, IDomainVersion domainVersion) {
        if (node == null || !(node instanceof ASTAttributeIdentifier)) {
            return (null);
        }
        ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) node;
        EntityAttribute ea = attrId.getEntityAttribute();
        if (ea == null) {
            Vector attrIds = new Vector(1);
            attrIds.add(attrId);
            try {
                SemanticRuleAnalysis.resolveAttributeIdentifiers(attrIds, null, domainVersion, null);
            }
            catch (Exception e) {
                return (null);
            }
            ea = attrId.getEntityAttribute();
        }
        return (ea);
    }

//********************* changes ********************************************************************************************************************************************************************************************************

    // returns either new Rule which changed or null in case nothing changed. do not use instance of old rule after this
    public static Rule checkRuleAfterRename(Rule rule, RenamedElements renamedElements, INodeChangeHelper helper) {
        // Cheap prefilter before checkRule: the rule is reparsed only when some old name occurs in
        // its text as a substring; otherwise null is returned without parsing.
        String ruleStr = rule.getRuleString();
        boolean canBeAffected = false;
        Iterator iter = renamedElements.getAllElements().iterator();
        while (iter.hasNext()) {
            RenamedElements.RenamedElement re = (RenamedElements.RenamedElement) iter.next();
            // A substring match may also hit inside longer names; checkRule then decides whether
            // anything really changed.
            if (ruleStr.indexOf(re.m_oldName) != -1) {
                canBeAffected = true;
                break;
            }
        }

        // null tells the caller the rule was not affected.
        Rule newRule = null;
        if (canBeAffected) {
            newRule = checkRule(rule, renamedElements, helper);
        }
        return (newRule);
    }

    // returns either new rule with changed rule string or null in case it was not changed.
    // do not use instance of old rule after this
    public static Rule checkRule(Rule oldRule, RenamedElements renamedElements, INodeChangeHelper helper) {
        // The deep copy is parsed and, if renamed, gets the regenerated text; the caller's rule is
        // not modified here.
        Rule newRule = (Rule) oldRule.deepCopy();
        StringReader reader = getStringReader(newRule);

        try {
            RuleParser parser = new RuleParser(reader);
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            ASTRuleStatement rs = (ASTRuleStatement) pf.getRootNode();

            // The new text is built from the tree with toFullForm, and the tree came from the
            // comment-free text, so comments of the old text are not carried over.
            if (rs.elementsRenamed(renamedElements, helper)) {
                newRule.setRuleString(rs.toFullForm());
                return (newRule);
            }
            return (null);
        }
        catch (Throwable e) {
            // Parse and rename failures return null as well, the same value as "unchanged".
            return (null);
        }
        finally {
            reader.close();
        }
    }


// ************************* rete *****************************************************************************************************************************************************************

    public static HashSet getConditionFactPatterns(Rule rule, IDomainVersion domainVersion) {
        // Returns the union of fact patterns needed by the conditions of all rete rules, or null
        // when the rete rules cannot be built.
        HashSet factPatternsForConds = new HashSet();
        Collection reteRules = rule.getReteRules();
        // An empty cached list is also rebuilt here, unlike the other analysers, which rebuild
        // only on null.
        if (reteRules == null || reteRules.size() == 0) {
            try {
                reteRules = SemanticRuleAnalysis.buildReteRules(rule, domainVersion, null);
            }
            catch (Exception pe) {
                return (null);
            }
            rule.setReteRules(reteRules);
        }

        Iterator ruleIter = reteRules.iterator();
        while (ruleIter.hasNext()) {
            ReteRule rr = (ReteRule) ruleIter.next();
            // Passing null asks each rete rule for all its condition patterns; null results are
            // skipped.
            HashSet condPatterns = rr.getRequiredFactPatternsForConds(null);
            if (condPatterns != null) {
                factPatternsForConds.addAll(condPatterns);
            }
        }
        return (factPatternsForConds);
    }

    /**
     * True when any action of the first rete rule is a service the domain version classifies as a
     * user-interface engine service; analysis failures give false.
     */
    public static boolean hasUIAction(Rule rule, IDomainVersion domainVersion) {
        try {
            Collection actions = getActions(rule, domainVersion, null);
            if (actions != null) {
                Iterator it = actions.iterator();
                while (it.hasNext()) {
                    IActionStatement stmt = (IActionStatement) it.next();
                    if (stmt instanceof ServiceActionStatement) {
                        // The service type depends on the domain version, so the same rule can
                        // classify differently in another version.
                        int type = ((ServiceActionStatement) stmt).getServiceType(domainVersion);
                        if (type == ServiceActionStatement.UI_ENGINE) {
                            return (true);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            return (false);
        }
        return (false);
    }


    public static Collection hasDynamicChangeActions(String entityName, EntityAttribute changedAttr, RuleCollection rc, IDomainVersion domainVersion) {
        AttributeFactPattern changedAttrPattern = null;
        // A reference attribute is matched through a key for the whole referenced object with no
        // attribute name; a plain attribute through the entity's own key plus the attribute name.
        if (changedAttr.isReference()) {
            ObjectFactParamKey pKey = (new DomainVersionHelper(domainVersion)).createReferenceKey(entityName, changedAttr);
            changedAttrPattern = new AttributeFactPattern(pKey, null, null);
        }
        else {
            ObjectFactParamKey pKey = new ObjectFactParamKey(entityName, entityName, WSContextInfo.CONTEXT_NONE);
            changedAttrPattern = new AttributeFactPattern(pKey, changedAttr.getName(), null);
        }

        Vector results = new Vector();
        Iterator iter = rc.getAllElements().iterator();
        while (iter.hasNext()) {
            Rule rule = (Rule) iter.next();
            // Only rules flagged for on-change evaluation can react to a change.
            if (rule.isAutoGenerated() || !rule.useInOnChange()) {
                continue;
            }

            try {
                IPredicateNode pNode = getCondition(rule, domainVersion, null);
                // The condition's required fact patterns are asked, one by one, whether they
                // depend on the changed pattern.
                if (pNode != null && RuleUtils.dependsOnChangesOf(changedAttrPattern, pNode.getRequiredFactPatterns(null))) {
                    results.add(rule);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ((results.size() == 0) ? null : results);
    }

    /**
     * Name-based overload: looks up the entity and the changed attribute by name and returns null
     * when either does not exist.
     */
    public static Collection hasModifyActionsThatChangeAttributeAndDependOnChangesOf(String entityName, String attrToCheck, // what to look at
            String changedAttrName, // what changed
            RuleCollection rc, IDomainVersion domainVersion) {

        IEntityDefinition def = domainVersion.getEntityDefinition(entityName);
        if (def == null) {
            return (null);
        }
        EntityAttribute changedAttr = (EntityAttribute) ConfigurationModelUtils.findElementByName(def.getAttributes(), changedAttrName);
        if (changedAttr == null) {
            return (null);
        }

        return (hasModifyActionsThatChangeAttributeAndDependOnChangesOf(entityName, attrToCheck, changedAttr, rc, domainVersion));
    }

    public static Collection hasModifyActionsThatChangeAttributeAndDependOnChangesOf(String entityName, String attrToCheck, // what to look at
            EntityAttribute changedAttr,// what changed
            RuleCollection rc, IDomainVersion domainVersion) {
        // Built the same way as in hasDynamicChangeActions: whole referenced object for
        // references, entity key plus name otherwise.
        AttributeFactPattern changedAttrPattern = null;
        if (changedAttr.isReference()) {
            ObjectFactParamKey pKey = (new DomainVersionHelper(domainVersion)).createReferenceKey(entityName, changedAttr);
            changedAttrPattern = new AttributeFactPattern(pKey, null, null);
        }
        else {
            ObjectFactParamKey pKey = new ObjectFactParamKey(entityName, entityName, WSContextInfo.CONTEXT_NONE);
            changedAttrPattern = new AttributeFactPattern(pKey, changedAttr.getName(), null);
        }

        Vector results = new Vector();
        Iterator iter = rc.getAllElements().iterator();
        while (iter.hasNext()) {
            Rule rule = (Rule) iter.next();
            if (rule.isAutoGenerated() || !rule.useInOnChange()) {
                continue;
            }

            try {
                Collection actions = getActions(rule, domainVersion, null);
                // affectsAttribute compares attribute names only, not the owning entity.
                if (actions == null || !affectsAttribute(actions, attrToCheck)) {
                    continue;
                }
                // check if actions are dependent on changes of changedAttr
                boolean hasDependent = false;
                // For protection rules the actions are not checked for dependencies; only the
                // condition can make them depend.
                if (!rule.isProtection()) {
                    Iterator ait = actions.iterator();
                    while (ait.hasNext()) {
                        IActionStatement stmt = (IActionStatement) ait.next();
                        if (dependsOnChangesOf(changedAttrPattern, stmt.getDependentFactPatterns(null))) {
                            hasDependent = true;
                            break;
                        }
                    }
                }

                // The condition is consulted only when no action already depends on the change.
                if (!hasDependent) { // check condition
                    IPredicateNode pNode = getCondition(rule, domainVersion, null);
                    if (pNode != null && dependsOnChangesOf(changedAttrPattern, pNode.getRequiredFactPatterns(null))) {
                        hasDependent = true;
                    }
                }
                if (hasDependent) {
                    results.add(rule);
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ((results.size() == 0) ? null : results);
    }

    /**
     * Tells whether the filter query of a reference attribute's presentation in a form section
     * uses an attribute path starting with "entityName.changedAttrName". Returns false when no
     * presentation handler, filter or query is found.
     */
    public static boolean dependsOnChanges(String entityName, String formName, String sectionName, EntityAttribute refAttr, String changedAttrName,
            DomainVersionHelper dvh) {
        ReferencePresentationInfoHandler rih = (ReferencePresentationInfoHandler) dvh.getPresentationHandler(entityName, refAttr, formName, sectionName);
        // Without a filter the reference choices do not depend on any other attribute.
        if (rih == null || rih.m_filter == null) {
            return (false);
        }
        String path = entityName + "." + changedAttrName;
        // The filter may be an inline query or the name of a query in the domain version; the
        // inline form is tried first.
        Query q = ReferencePresentationInfoHandler.getFilterQuery(rih.m_filter);
        if (q == null) {
            q = dvh.getDomainVersion().getQuery(rih.m_filter);
        }

        if (q != null) {
            Collection foreignAttrs = q.getForeignAttributes();
            if (foreignAttrs != null) {
                Iterator ait = foreignAttrs.iterator();
                while (ait.hasNext()) {
                    ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) ait.next();
                    String foreignPath = attrId.getAttributePath();
                    // Prefix match on foreign attributes: "Order.Cust" matches
                    // "Order.Customer.Name" as well as "Order.Cust.Id".
                    if (foreignPath.startsWith(path)) {
                        return (true);
                    }
                }
            }
        }
        return (false);
    }

    /**
     * True when any pattern in the set reports that it depends on the changed pattern; a null set
     * gives false.
     */
    public static boolean dependsOnChangesOf(AttributeFactPattern changedAttrPattern, HashSet patterns) {
        if (patterns == null) {
            return (false);
        }
        Iterator iter = patterns.iterator();
        while (iter.hasNext()) {
            IFactPattern pattern = (IFactPattern) iter.next();
            if (pattern.dependsOnChangesOf(changedAttrPattern)) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * True when an action modifies an attribute named attrToCheck, or protects exactly one
     * attribute of that name. Only names are compared, so same-named attributes of different
     * entities also match, and service names are compared exactly, including case.
     */
    private static boolean affectsAttribute(Collection actions, String attrToCheck) {
        Iterator ait = actions.iterator();
        while (ait.hasNext()) {
            IActionStatement stmt = (IActionStatement) ait.next();
            EntityAttribute ea = null;
            if (stmt instanceof ModifyActionStatement) {
                ModifyActionStatement mas = (ModifyActionStatement) stmt;
                ea = mas.getAttribute();
            }
            else if (stmt instanceof ServiceActionStatement) {
                ServiceActionStatement sas = (ServiceActionStatement) stmt;
                String serviceName = sas.getServiceName();
                // Only protect services count as affecting the attribute; other services are
                // skipped.
                if (!serviceName.equals("PROTECT") && !serviceName.equals("READ PROTECT")) {
                    continue;
                }
                Collection attrIds = stmt.getAttributeIdentifiers();
                if (attrIds == null || attrIds.size() != 1) {
                    continue;
                }

                Iterator iter = attrIds.iterator();
                ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) iter.next();
                ea = attrId.getEntityAttribute();
            }
            // Actions of other kinds leave ea null and never match.
            if (ea != null && ea.getName().equals(attrToCheck)) {
                return (true);
            }
        }

        return (false);
    }

    private static void getCrossReferenceRules(INode aNode, Rule rule, String entityName, Vector processedNodes, HashSet results, IDomainVersion domainVersion) {
        // Records cross-reference entries for each attribute identifier in aNode, then marks aNode
        // as processed so it is never scanned twice in one run.
        if (hasBeenProcessed(aNode, processedNodes)) {
            return;
        }
        Collection attrIds = aNode.getAttributeIdentifiers();
        if (attrIds == null || attrIds.size() == 0) {
            return;

        }

        Vector processedAggregates = new Vector();
        Iterator iter = attrIds.iterator();
        while (iter.hasNext()) {
            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) iter.next();

            // An identifier inside an aggregate is handled through its aggregate, once per
            // aggregate in this call.
            AbstractAggregate aggrNode = belongsToAggregate(attrId);
            // When its aggregate was already handled in this call, the identifier continues to the
            // plain checks below.
            if (aggrNode != null && !aggregateProcessed(aggrNode, processedAggregates)) {
                getCrossReferenceRulesForAggregate(aggrNode, rule, entityName, processedNodes, results, domainVersion);
                processedAggregates.add(aggrNode);
                continue;
            }

            // Unresolved identifiers carry no pattern or attribute and cannot produce entries.
            AttributeFactPattern afp = attrId.getAttributeFactPattern();
            EntityAttribute ea = attrId.getEntityAttribute();
            if (afp == null || ea == null) {
                continue;
            }

            String attrPath = attrId.getAttributePath();
            // Attributes owned by another entity only count when that owner is a group containing
            // entityName.
            String attrOwner = Utils.getObjectName(attrPath);
            if (!attrOwner.equals(entityName)) {
                EntityGroup group = domainVersion.getEntityGroup(attrOwner);
                if (group == null || !group.hasMember(entityName)) {
                    continue;
                }
            }

            String path = null;
            String shortcutPath = ea.getShortcutPath();
            ObjectFactParamKey pKey = afp.getParameterKey();
            // A shortcut attribute is expanded to a full path from entityName and analysed into a
            // key; failures are ignored, and the identifier is finished either way.
            if (shortcutPath != null) {
                path = entityName + "." + shortcutPath;
                try {
                    DomainVersionHelper.ObjectDescription od = (new DomainVersionHelper(domainVersion)).analysePath(path, ea, null);
                    getCrossRefRulesForComplexPath(path, new AttributeFactPattern(new ObjectFactParamKey(od.m_refAttrNames, od.m_objectNames, WSContextInfo.CONTEXT_NONE), od.m_attrName, null), rule, false, results);
                }
                catch (Exception e) {
                }
                continue;
            }

            // A key naming one object means the attribute is read directly on it, which is no
            // cross-reference.
            Vector objNames = pKey.getObjectNames();
            if (objNames.size() <= 1) {
                continue; // simple path
            }
            path = attrPath;

            // When the pattern names an attribute, or the node is not an aggregate membership or
            // has-changed test, entries are recorded only for non-array attributes.
            if (afp.getAttributeName() != null || !(aNode instanceof ASTInAggregate || aNode instanceof ASTHasChangedExpr)) {
                if (!ea.isArray()) {
                    getCrossRefRulesForComplexPath(path, afp, rule, false, results);
                }
                continue;
            }
            // A list-element change records one entry for the whole path with no attribute name,
            // referring to the owner of the reference.
            if (aNode instanceof ASTHasChangedExpr && ((ASTHasChangedExpr) aNode).getType() == ASTHasChangedExpr.LIST_ELEMENT_CHANGED) {
                Rule.CrossReferenceRule cr = new Rule.CrossReferenceRule(path, rule, null, false, false, null);
                Object referredObjects = pKey.getRefOwnerKey().getObjectName();
                results.add(new CrossReferenceRuleInfo(cr, referredObjects));
                continue;
            }

            getCrossRefRulesForComplexPath(path, afp, rule, false, results);
        } // while (iter.hasNext())

        // Marked only after a full scan; the early returns above leave it unmarked.
        processedNodes.add(aNode);
    }

    /**
     * Records one entry per step of a multi-step path, walking the reference key back one
     * reference at a time until its text equals the first two segments. Paths with fewer than two
     * dots record nothing.
     */
    private static void getCrossRefRulesForComplexPath(String path, AttributeFactPattern afp, Rule rule, boolean isAggregate, HashSet results) {
        // Example: for "Order.Customer.Address.City" firstPart becomes "Order.Customer", where the
        // walk stops.
        int dotIdx = path.indexOf(".");
        if (dotIdx == -1) {
            return;
        }
        String remainder = path.substring(dotIdx + 1);
        int secondDotIdx = remainder.indexOf(".");
        if (secondDotIdx == -1) {
            return;
        }

        ObjectFactParamKey pKey = afp.getParameterKey();
        String primitiveAttrName = afp.getAttributeName();
        // firstPart is the object name plus the first reference name, the shortest path that still
        // crosses an object boundary.
        String firstPart = path.substring(0, dotIdx + 1) + remainder.substring(0, secondDotIdx);

        boolean isFirst = true;
        while (true) {
            String attrName = null;
            // The first entry uses the primitive attribute name when the pattern has one; later
            // entries use the reference name and truncate the key by one step.
            if (primitiveAttrName != null && isFirst) {
                attrName = primitiveAttrName;
            }
            else {
                attrName = pKey.getRefAttrName();
                pKey = pKey.truncate(1);
            }
            // Each entry refers to the objects owning the current reference.
            Object referredObjects = pKey.getRefOwnerKey().getObjectName();
            Rule.CrossReferenceRule cr = new Rule.CrossReferenceRule(path, rule, attrName, true, isAggregate, null);
            results.add(new CrossReferenceRuleInfo(cr, referredObjects));
            path = pKey.toString();
            isFirst = false;
            // path takes the text of the current key, so the loop ends when the key has been
            // truncated back to firstPart.
            if (path.equals(firstPart)) {
                break;
            }
        }
    }

    /**
     * Identity comparison: two equal but distinct aggregate nodes are treated as different.
     */
    private static boolean aggregateProcessed(AbstractAggregate aNode, Vector processed) {
        Iterator iter = processed.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (aNode == o) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Records entries for an aggregate over another entity whose condition ties the aggregated
     * objects to a list owned by entityName (or a group it belongs to), naming the attributes of
     * the aggregated object it reads.
     */
    private static void getCrossReferenceRulesForAggregate(AbstractAggregate aggrNode, Rule rule, String entityName, Vector processedNodes, HashSet results,
            IDomainVersion domainVersion) {
        // Marked processed at once, before any early return, so each aggregate is examined once.
        if (hasBeenProcessed((INode) aggrNode, processedNodes)) {
            return;
        }
        processedNodes.add(aggrNode);
        ASTAttributeIdentifier attrId = aggrNode.getAttributeIdentifier();
        String aggrPath = attrId.getAttributePath();
        String aggrName = Utils.getObjectName(aggrPath);
        String aggrAttrName = Utils.getAttributeName(aggrPath);
        // If object and attribute name are equal, no aggregate attribute is recorded.
        if (aggrAttrName.equals(aggrName)) {
            aggrAttrName = null;
        }
        // An aggregate over entityName itself, or over a group containing it, is not a
        // cross-reference.
        if (aggrName.equals(entityName)) {
            return;
        }

        Object aggrObjects = null;
        // For a group the referred objects are all its members, copied into a new Vector.
        EntityGroup group = domainVersion.getEntityGroup(aggrName);
        if (group == null) {
            aggrObjects = aggrName;
        }
        else {
            if (group.hasMember(entityName)) {
                return;
            }
            aggrObjects = new Vector(group.getMembers());
        }

        // Without a condition the aggregate cannot be tied to any list.
        IPredicateNode aggrCondition = aggrNode.getPredicate();
        if (aggrCondition == null) {
            return;
        }

        HashSet lists = new HashSet();
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        // The condition is either a single membership test or a set of child predicates scanned
        // for membership tests.
        Collection children = aggrCondition.getChildPredicates();
        if (children == null || children.size() == 0) {
            if (!(aggrCondition instanceof ASTInAggregate)) {
                return;
            }
            ASTAttributeIdentifier list = checkInAggregateForCrossReference((ASTInAggregate) aggrCondition, aggrName, entityName, dvh);
            if (list != null) {
                lists.add(list);
            }
        }
        else {
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                IPredicateNode child = (IPredicateNode) iter.next();
                if (child instanceof ASTInAggregate) {
                    ASTAttributeIdentifier list = checkInAggregateForCrossReference((ASTInAggregate) child, aggrName, entityName, dvh);
                    if (list != null) {
                        lists.add(list);
                    }
                }
            }
        }

        // No membership test links the aggregated object to a list of entityName, so nothing
        // refers to it.
        if (lists.size() <= 0) { // does not refer to anybody
            return;
        }

        // Attribute names come from the aggregate's own attribute and from simple "object.attr"
        // uses in non-membership conditions.
        HashSet attrNames = new HashSet();
        if (aggrAttrName != null) {
            attrNames.add(aggrAttrName);
        }

        // A lone membership condition contributes no attribute names.
        if (children == null || children.size() == 0) {
            if (!(aggrCondition instanceof ASTInAggregate)) {
                checkAggregateAttributeNames(aggrCondition, aggrName, attrNames);
            }
        }
        else {
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                IPredicateNode child = (IPredicateNode) iter.next();
                if (!(child instanceof ASTInAggregate)) {
                    checkAggregateAttributeNames(child, aggrName, attrNames);
                }
            }
        }

        // One entry per attribute and list: list "Customer.Orders" with attribute "Amount" gives
        // the path "Customer.Orders.Amount".
        if (attrNames.size() > 0) {
            Iterator iter = attrNames.iterator();
            while (iter.hasNext()) {
                String attrName = (String) iter.next();
                Iterator lIter = lists.iterator();
                while (lIter.hasNext()) {
                    ASTAttributeIdentifier list = (ASTAttributeIdentifier) lIter.next();
                    String listPath = list.getAttributePath() + "." + attrName;
                    Rule.CrossReferenceRule cr = new Rule.CrossReferenceRule(listPath, rule, attrName, false, true, null);
                    results.add(new CrossReferenceRuleInfo(cr, aggrObjects));
                }
            }
        }

        // Each list path also gets the step-by-step entries of its reference chain, marked as
        // aggregate entries.
        Iterator lIter = lists.iterator();
        while (lIter.hasNext()) {
            ASTAttributeIdentifier list = (ASTAttributeIdentifier) lIter.next();
            String listPath = list.getAttributePath();
            AttributeFactPattern afp = list.getAttributeFactPattern();
            if (afp != null) {
                getCrossRefRulesForComplexPath(listPath, afp, rule, true, results);
            }
        }

    }

    /**
     * Returns the list side of an aggregate membership test when its object is exactly the
     * aggregated entity and the list is owned by entityName or a group containing it; otherwise
     * null.
     */
    private static ASTAttributeIdentifier checkInAggregateForCrossReference(ASTInAggregate inAggregate, String aggrName,
            String entityName, DomainVersionHelper dvh) {
        ASTAttributeIdentifier obj = inAggregate.getObject();
        // Paths are compared as text; the object must be the bare entity name.
        if (!obj.getAttributePath().equals(aggrName)) {
            return (null);
        }
        ASTAttributeIdentifier list = inAggregate.getList();
        if (list != null) {
            String listName = Utils.getObjectName(list.getAttributePath());
            // The list's owner is the object part of its path.
            if (listName.equals(entityName) || dvh.isGroupMember(listName, entityName)) {
                return (list);
            }
        }
        return null;
    }

    /**
     * Adds the names of attributes read directly on aggrName, one level deep. Example:
     * "Item.Price" adds "Price", while "Item.Product.Price" and "Other.Price" add nothing.
     */
    private static void checkAggregateAttributeNames(IPredicateNode aNode, String aggrName, HashSet resultingAttrNames) {
        Collection attrIds = aNode.getAttributeIdentifiers();
        if (attrIds == null) {
            return;
        }

        Iterator iter = attrIds.iterator();
        while (iter.hasNext()) {
            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) iter.next();
            String attrPath = attrId.getAttributePath();
            int idx = attrPath.indexOf(".");
            // Paths without a dot, or rooted at another object, are skipped.
            if (idx == -1 || !attrPath.substring(0, idx).equals(aggrName)) {
                continue;
            }

            String attrName = attrPath.substring(idx + 1);
            // Deeper paths go through references and are not attributes of the aggregated object
            // itself.
            if (attrName.indexOf(".") != -1) {
                continue;
            }
            resultingAttrNames.add(attrName);
        }
    }

    /**
     * Walks up the parents and returns the nearest enclosing aggregate, or null when there is
     * none.
     */
    private static AbstractAggregate belongsToAggregate(ASTAttributeIdentifier attrId) {
        Node parent = attrId.getParent();
        while (parent != null) {
            if (parent instanceof AbstractAggregate) {
                return ((AbstractAggregate) parent);
            }
            parent = ((SimpleNode) parent).getParent();
        }
        return (null);
    }

    /**
     * Identity comparison, as in aggregateProcessed.
     */
    private static boolean hasBeenProcessed(INode aNode, Vector processedNodes) {
        Iterator iter = processedNodes.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o == aNode) {
                return (true);
            }
        }
        return (false);
    }

// ********************************************************************************************************************************************************************************************************************************************

    public static Rule buildInitialValueRule(String objectName, String attrName, String initialValueStr) {
        // Example: "Order", "Status", "'New'" give "If Order.Status IS UNDEFINED Then
        // Order.Status='New'", the shape getInitialValue recognises. initialValueStr is inserted
        // as rule text, so string values must already be quoted, as RuleValue.ruleForm is.
        StringBuffer buffer = new StringBuffer();
        buffer.append("If ");
        buffer.append(objectName);
        buffer.append(".");
        buffer.append(attrName);
        buffer.append(" IS UNDEFINED Then ");
        buffer.append(objectName);
        buffer.append(".");
        buffer.append(attrName);
        buffer.append("=");
        // No separators are added around the value, so it must form a complete expression on its
        // own.
        buffer.append(initialValueStr);
        Rule rule = new Rule(buffer.toString());
        rule.setName("Initial value for " + objectName + "." + attrName);
        rule.setAutoGenerated(true);
        return (rule);
    }

    /**
     * Builds the choice-list rule, for example choices 'A' and 'B' give "if NOT (Order.Type IN
     * 'A', 'B',UNDEFINED) then REPORT ERROR 'Acceptable value(s) for attribute Type are: A, B'".
     * Returns null, building nothing, if any choice or either of its forms is null or empty.
     */
    public static Rule buildChoiceListRule(String objectName, String attrName, Collection choices) {
        StringBuffer ruleBuffer = new StringBuffer();
        ruleBuffer.append("if NOT (");
        ruleBuffer.append(objectName);
        ruleBuffer.append(".");
        ruleBuffer.append(attrName);
        ruleBuffer.append(" IN ");

        StringBuffer errBuffer = new StringBuffer();
        errBuffer.append("Acceptable value(s) for attribute ");
        errBuffer.append(attrName);
        errBuffer.append(" are: ");
        int i = 0;
        Iterator iter = choices.iterator();
        while (iter.hasNext()) {
            // Separators go before every choice after the first, in both the rule and the message.
            if (i > 0) {
                ruleBuffer.append(", ");
                errBuffer.append(", ");
            }
            RuleValue rv = (RuleValue) iter.next();
            // One bad choice cancels the whole rule.
            if (rv == null || rv.ruleForm == null || rv.ruleForm.length() == 0 || rv.displayForm == null || rv.displayForm.length() == 0) {
                return (null);
            }
            ruleBuffer.append(rv.ruleForm);
            // Apostrophes in display forms would end the message literal early, so they become
            // backquotes.
            errBuffer.append(rv.displayForm.replace('\'', '`'));
            i++;
        }
        // UNDEFINED is appended so an empty attribute passes the check; with no choices it is left
        // out.
        if (choices.size() > 0) {
            ruleBuffer.append(",");
            ruleBuffer.append("UNDEFINED");
        }
        ruleBuffer.append(") then ");
        ruleBuffer.append("REPORT ERROR");
        ruleBuffer.append(" '");
        ruleBuffer.append(errBuffer.toString());
        ruleBuffer.append("'");

        Rule rule = new Rule(ruleBuffer.toString());
        rule.setName("Choice list for " + objectName + "." + attrName);
        rule.setAutoGenerated(true);
        return (rule);
    }

    /**
     * Builds "if A.x IS UNDEFINED then REPORT ERROR '<message>'", the shape isAttrRequiredRule
     * recognises. A null errorMsg gives "Value of x must be provided"; a given message is inserted
     * between the quotes unchanged.
     */
    public static Rule buildAttrRequiredRule(String objectName, String attrName, String errorMsg) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("if ");
        buffer.append(objectName);
        buffer.append(".");
        buffer.append(attrName);
        buffer.append(" IS UNDEFINED then ");
        buffer.append("REPORT ERROR");
        buffer.append(" '");
        // Example: "Order", "Qty", null give "if Order.Qty IS UNDEFINED then REPORT ERROR 'Value
        // of Qty must be provided'".
        if (errorMsg == null) {
            buffer.append("Value of ");
            buffer.append(attrName);
            buffer.append(" must be provided");
        }
        else {
            buffer.append(errorMsg);
        }
        buffer.append("'");
        Rule rule = new Rule(buffer.toString());
        rule.setName("Must provide value of " + objectName + "." + attrName);
        rule.setAutoGenerated(true);
        return (rule);

    }

    /**
     * Example: "Order", "Total" give "if Order.Total WAS CHANGED BY ANY USER then
     * Order.Total=OLD_VALUE(Order.Total)", the form isAccessRule reports as auto-calculated.
     */
    public static Rule buildAutoCalculatedRule(String objectName, String attrName) {
        StringBuffer buffer = new StringBuffer();
        String objPath = objectName + "." + attrName;
        buffer.append("if ");
        buffer.append(objPath);
        buffer.append(" WAS CHANGED BY ANY USER then ");
        buffer.append(objPath);
        buffer.append("=");
        buffer.append("OLD_VALUE");
        buffer.append("(");
        buffer.append(objPath);
        buffer.append(")");
        Rule rule = new Rule(buffer.toString());
        rule.setName("Auto calculation of " + objPath);
        rule.setAutoGenerated(true);
        return (rule);
    }

    /**
     * Writes the inverse of getValueRange: both bounds give a negated BETWEEN, one bound a strict
     * comparison, each guarded by IS DEFINED so an empty attribute passes. Returns null when both
     * bounds are null.
     */
    public static Rule buildValueRangeRule(String objectName, String attrName, ValueRange range) {
        StringBuffer buffer = new StringBuffer();
        String objPath = objectName + "." + attrName;
        // Bounds are written with Double.toString, so 1 appears as "1.0" and -5 as "-5.0".
        if (range.m_from != null && range.m_to != null) {
            buffer.append("if ");
            buffer.append(objPath);
            buffer.append(" IS DEFINED AND NOT(");
            buffer.append(objPath);
            buffer.append(" BETWEEN ");
            buffer.append(range.m_from.toString());
            buffer.append(" AND ");
            buffer.append(range.m_to.toString());
            buffer.append(") then ");
        }
        else if (range.m_from != null) {
            // Only a lower bound: values below it are reported, for example "if Order.Qty IS
            // DEFINED AND Order.Qty < 1.0 then ...".
            buffer.append("if ");
            buffer.append(objPath);
            buffer.append(" IS DEFINED AND ");
            buffer.append(objPath);
            buffer.append(" < ");
            buffer.append(range.m_from.toString());
            buffer.append(" then ");
        }
        else if (range.m_to != null) {
            buffer.append("if ");
            buffer.append(objPath);
            buffer.append(" IS DEFINED AND ");
            buffer.append(objPath);
            buffer.append(" > ");
            buffer.append(range.m_to.toString());
            buffer.append(" then ");
        }
        else {
            // A range with neither bound has nothing to check.
            return (null);
        }
        buffer.append("REPORT ERROR");
        buffer.append(" '");
        buffer.append(attrName);
        buffer.append(" is out of allowed range'");

        Rule rule = new Rule(buffer.toString());
        rule.setName("Value range of " + objPath);
        rule.setAutoGenerated(true);
        return (rule);
    }

    /**
     * Entity rules are stored under the after-modified event key; a null name gives null.
     */
    public static Collection getEntityAutogeneratedRules(String entityName, IDomainVersion dVersion) {
        if (entityName == null) {
            return (null);
        }
        Vector keys = new Vector(1);
        keys.add(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName));
        return (getAutogeneratedRules(keys, dVersion));
    }

    /**
     * Notification rules are stored under the notification-created event key; a null name gives
     * null.
     */
    public static Collection getNotificationAutogeneratedRules(String notificationName, IDomainVersion dVersion) {
        if (notificationName == null) {
            return (null);
        }
        Vector keys = new Vector(1);
        keys.add(new BusinessRuleKey(EventType.EVENT_NOTIFICATION_CREATED, notificationName));
        return (getAutogeneratedRules(keys, dVersion));
    }

    public static Collection getAutogeneratedRules(Collection keys, IDomainVersion dVersion) {
        if (keys == null) {
            return (null);
        }
        Vector rules = new Vector();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            BusinessRuleKey brKey = (BusinessRuleKey) iter.next();
            // Keys without a rule collection are skipped.
            RuleCollection rc = dVersion.getRuleCollection(brKey);
            if (rc == null) {
                continue;
            }
            for (int i = 0; i < rc.size(); i++) {
                Rule rule = rc.get(i);
                if (rule.isAutoGenerated()) {
                    rules.add(new RuleKeyPair(rule, brKey));
                }
            }
        }
        // Null rather than an empty collection, as elsewhere in this class.
        return ((rules.size() > 0) ? rules : null);
    }

    /**
     * Removes the leading objName from attribute paths, but only where the shortened path does not
     * itself analyse as a valid path, so shortened text stays unambiguous. Example with "Order":
     * "Order.Qty" becomes "Qty" when "Qty" is not a valid path by itself; a path whose remainder
     * is valid on its own is left whole. A null objName returns the tree unchanged.
     */
    public static ASTRuleStatement shortenRule(String ruleStr, String objName, IDomainVersion domainVersion) throws ParseException {
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        StringReader reader = new StringReader(ruleStr);
        RuleParser parser = new RuleParser(reader);
        try {
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            ASTRuleStatement rootNode = (ASTRuleStatement) pf.getRootNode();
            // The parsed tree is returned in every case; callers regenerate text from it.
            if (objName == null) {
                return (rootNode);
            }

            HashSet attrIds = RuleUtils.getAttributeIdentifiers(rootNode);
            Iterator iter = attrIds.iterator();
            while (iter.hasNext()) {
                ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) iter.next();
                String attrPath = attrId.getAttributePath();
                int dotIdx = attrPath.indexOf(".");
                // Paths not starting with "objName." are left alone; dotIdx of 0 means an empty
                // first segment.
                if (dotIdx <= 0 || !objName.equals(attrPath.substring(0, dotIdx))) {
                    continue;
                }

                String shortenedPath = attrPath.substring(dotIdx + 1, attrPath.length());
                // Analysis succeeding means the short form would name something else, so the full
                // path is kept; failure makes shortening safe.
                try {
                    dvh.analysePath(shortenedPath, null, null);
                }
                catch (IntegrityException ne) {
                    attrId.changeAttributePath(shortenedPath);
                }
            }
            return (rootNode);
        }
        catch (TokenMgrError e) {
            throw new ParseException(e.getMessage());
        }
        finally {
            reader.close();
        }
    }

    /**
     * Reverses shortenRule: any path that does not analyse gets objName prepended, provided the
     * longer path analyses; otherwise the path is left as written. A null objName returns the tree
     * unchanged.
     */
    public static ASTRuleStatement expandRule(String ruleStr, String objName, IDomainVersion domainVersion) throws ParseException {
        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        StringReader reader = new StringReader(ruleStr);
        RuleParser parser = new RuleParser(reader);
        try {
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            ASTRuleStatement rootNode = (ASTRuleStatement) pf.getRootNode();
            if (objName == null) {
                return (rootNode);
            }
            HashSet attrIds = RuleUtils.getAttributeIdentifiers(rootNode);
            Iterator iter = attrIds.iterator();
            while (iter.hasNext()) {
                ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) iter.next();
                String attrPath = attrId.getAttributePath();
                // Paths that are already valid are never expanded.
                try {
                    dvh.analysePath(attrPath, null, null);
                }
                catch (IntegrityException ne) {
                    // Example with "Order": "Qty" becomes "Order.Qty" when that path is valid in
                    // the domain version.
                    String expandedPath = objName + "." + attrPath;
                    try {
                        dvh.analysePath(expandedPath, null, null);
                        attrId.changeAttributePath(expandedPath);
                    }
                    catch (IntegrityException e) {
                    }
                }
            }
            return (rootNode);
        }
        catch (TokenMgrError e) {
            throw new ParseException(e.getMessage());
        }
        finally {
            reader.close();
        }
    }


    /**
     * Expands short paths with expandRule, then runs semantic analysis on the expanded tree with a
     * new Rule for the original text.
     */
    public static Collection expandAndAnalyseRule(String ruleStr, String objName, IDomainVersion domainVersion) throws ParseException, IntegrityException {
        ASTRuleStatement rootNode = expandRule(ruleStr, objName, domainVersion);
        return (SemanticRuleAnalysis.analyse(rootNode, domainVersion, new Rule(ruleStr), null));
    }

    /**
     * Returns the rule's only action when it is a print action, or null when the rule has several
     * actions or another kind.
     */
    public static ASTPrintActionStatement getPrintActionStatement(Rule printRule) throws ParseException {
        StringReader reader = getStringReader(printRule);
        RuleParser parser = new RuleParser(reader);
        try {
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            Collection actions = ((ASTRuleStatement) pf.getRootNode()).getActions();
            if (actions == null || actions.size() != 1) {
                return (null);
            }
            IActionNode actionNode = (IActionNode) actions.iterator().next();
            if (!(actionNode instanceof ASTPrintActionStatement)) {
                return (null);
            }
            return ((ASTPrintActionStatement) actionNode);
        }
        catch (TokenMgrError e) {
            throw new ParseException(e.getMessage());
        }
        finally {
            reader.close();
        }
    }

    /**
     * Parses the given text directly, without removing comments, and returns the single show
     * action's expression with the optional condition; null when the rule has several actions or
     * another kind.
     */
    public static ASTShowActionStatement.ShowExpression getShowExpression(String rule) throws ParseException {
        // The text is read as given, not through getStringReader.
        StringReader reader = new StringReader(rule);
        RuleParser parser = new RuleParser(reader);
        try {
            parser.RuleStatement();
            ParserFacade pf = new ParserFacade(parser);
            ASTRuleStatement root = (ASTRuleStatement) pf.getRootNode();
            Collection actions = root.getActions();
            if (actions == null || actions.size() != 1) {
                return (null);
            }
            IActionNode actionNode = (IActionNode) actions.iterator().next();
            if (!(actionNode instanceof ASTShowActionStatement)) {
                return (null);
            }
            ASTShowActionStatement action = (ASTShowActionStatement) actionNode;
            ASTShowActionStatement.ShowExpression result = new ASTShowActionStatement.ShowExpression();
            result.m_expression = action.getExpression();
            ASTIfStatement ifStmt = root.getIfStatement();
            if (ifStmt != null) {
                result.m_condition = ifStmt.getCondition();
            }
            return (result);
        }
        catch (TokenMgrError e) {
            throw new ParseException(e.getMessage());
        }
        finally {
            reader.close();
        }
    }

    /**
     * Copies the print element type and parameter table from the rule's print action; null when it
     * has none.
     */
    public static PrintActionValues getPrintActionValues(Rule printRule) throws ParseException {
        ASTPrintActionStatement pas = getPrintActionStatement(printRule);
        if (pas == null) {
            return (null);
        }
        PrintActionValues values = new PrintActionValues();
        values.m_elemType = pas.getPrintElement();
        values.m_params = pas.getParams();
        return (values);
    }

    /**
     * Collects icon names used by icon presentation rules; returns null for null input or when no
     * icon name is found.
     */
    public static HashSet getImageNames(Vector<PresentationRule> presRules) {
        if (presRules == null) {
            return (null);
        }
        HashSet imageNames = new HashSet();
        for (PresentationRule pr : presRules) {
            if (pr.getElementType() == PresentationRule.ELEM_TYPE_ICON) {
                // The element data of an icon rule is text that IconInfo.fromString decodes;
                // unparseable data is skipped.
                String imageName = (String) pr.getElementData();
                IconInfo ii = IconInfo.fromString(imageName);
                if (ii != null && ii.m_iconName != null) {
                    imageNames.add(ii.m_iconName);
                }
            }
        }

        return ((imageNames.size() == 0) ? null : imageNames);
    }

    /**
     * Returns access descriptions for every enabled rule flagged as a protection in the entity's
     * after-modified rules. Unlike most helpers here it returns an empty collection, never null.
     */
    public static Collection getProtectionRules(String entityName, IDomainVersion domainVersion) {
        Vector results = new Vector();
        RuleCollection rc = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName));
        // No rule collection for the entity means no protections.
        if (rc == null) {
            return results;
        }

        Iterator iter = rc.getAllElements().iterator();
        while (iter.hasNext()) {
            Rule rule = (Rule) iter.next();
            // The protection flag is set by buildRule, so rules built another way are only found
            // if their flag was set elsewhere.
            if (!rule.isProtection() || rule.isDisabled()) {
                continue;
            }
            Vector<AccessRuleDescription> ard = isAccessRule(rule, null, domainVersion);
            if (ard != null) {
                results.addAll(ard);
            }
        }
        return results;
    }

    /**
     * Cheaper than getProtectionRules: uses only the protection flag and disabled state, with no
     * analysis.
     */
    public static boolean hasProtectionRules(String entityName, IDomainVersion domainVersion) {
        RuleCollection rc = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName));
        if (rc == null) {
            return false;
        }

        Iterator iter = rc.getAllElements().iterator();
        while (iter.hasNext()) {
            Rule rule = (Rule) iter.next();
            if (!rule.isProtection() || rule.isDisabled()) {
                continue;
            }
            return true;
        }
        return false;
    }

    public static boolean isCalculated(String entityName, EntityAttribute attr, IDomainVersion domainVersion) {
        // Auto-increment needs no rule, so it is checked first.
        if (attr.isAutoIncremented()) {
            return (true);
        }

        String attrName = attr.getName();
        RuleCollection entityRules = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName));
        String attrPath = entityName + "." + attrName;
        if (entityRules != null) {
            Iterator iter = entityRules.getAllElements().iterator();
            while (iter.hasNext()) {
                Rule rule = (Rule) iter.next();
                if (!rule.isAutoGenerated()) {
                    continue;
                }
                Vector<AccessRuleDescription> ard = isAccessRule(rule, attrPath, domainVersion);
                if (ard != null && ard.size() == 1 && ard.firstElement().isAutoCalcRule()) {
                    return (true);
                }
            }
        }

        return (false);
    }

    public static boolean isRequired(String entityName, String attrName, IDomainVersion domainVersion) {
        RuleCollection entityRules = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName));
        String attrPath = entityName + "." + attrName;
        if (entityRules != null) {
            Iterator iter = entityRules.getAllElements().iterator();
            while (iter.hasNext()) {
                Rule rule = (Rule) iter.next();
                if (!rule.isAutoGenerated()) {
                    continue;
                }

                if (isAttrRequiredRule(rule, attrPath, domainVersion) != null) {
                    return (true);
                }
            }
        }
        return (false);
    }

    public static ValueRange hasValueRange(String entityName, String attrName, IDomainVersion domainVersion) {
        RuleCollection entityRules = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName));
        String attrPath = entityName + "." + attrName;
        if (entityRules != null) {
            Iterator iter = entityRules.getAllElements().iterator();
            while (iter.hasNext()) {
                Rule rule = (Rule) iter.next();
                // Rules are tried in collection order; the first match wins even if later rules
                // also define ranges.
                ValueRange range = getValueRange(rule, attrPath, domainVersion);
                if (range != null) {
                    return (range);
                }
            }
        }
        return (null);
    }

    /**
     * True when a modify expression or a service parameter, or one of their child expressions,
     * calls GET_CHANGES in any case.
     */
    public static boolean hasGetChangesFunction(IActionStatement stmt) {
        Collection arNodes = null;
        // Any statement that is not a modify is treated as a service statement and cast as one.
        if (stmt instanceof ModifyActionStatement) {
            IArithmeticNode arNode = ((ModifyActionStatement) stmt).getModifyExpression();
            arNodes = new Vector();
            arNodes.add(arNode);
            Collection children = arNode.getChildArithmeticNodes();
            if (children != null) {
                arNodes.addAll(children);
            }
        }
        else { // service
            // Only parameters that are expressions are inspected; others are ignored.
            Collection params = ((ServiceActionStatement) stmt).getParameters();
            if (params != null) {
                arNodes = new Vector();
                Iterator iter = params.iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (o instanceof IArithmeticNode) {
                        IArithmeticNode arNode = (IArithmeticNode) o;
                        arNodes.add(arNode);
                        Collection children = arNode.getChildArithmeticNodes();
                        if (children != null) {
                            arNodes.addAll(children);
                        }
                    }
                }
            }
        }
        // Only the nodes gathered above are checked; how deep getChildArithmeticNodes reaches
        // decides which nested calls are found.
        if (arNodes != null) {
            Iterator iter = arNodes.iterator();
            while (iter.hasNext()) {
                IArithmeticNode an = (IArithmeticNode) iter.next();
                if (an instanceof ASTSystemFunction) {
                    ASTSystemFunction sf = (ASTSystemFunction) an;
                    String functionName = sf.getFunctionName();
                    if (functionName != null && functionName.equalsIgnoreCase("GET_CHANGES")) {
                        return (true);
                    }
                }
            }
        }
        return (false);
    }

//**************************************** helpers *****************************
    private static boolean errorAction(Collection actions) {
        // True when there is exactly one action and it is a REPORT ERROR service, in either rete
        // or parsed form, since callers pass both; the name is compared ignoring case.
        String serviceName = null;
        if (actions.size() != 1) {
            return (false);
        }
        // Other action kinds leave serviceName null, giving false.
        Object o = actions.iterator().next();
        if (o instanceof ServiceActionStatement) {
            serviceName = ((ServiceActionStatement) o).getServiceName();
        }
        else if (o instanceof ASTServiceActionStatement) {
            serviceName = ((ASTServiceActionStatement) o).getServiceName();
        }
        if (serviceName != null && serviceName.equalsIgnoreCase("REPORT ERROR")) {
            return (true);
        }
        else {
            return (false);
        }
    }

    /**
     * The single action when it is a service statement, otherwise null; several actions also give
     * null.
     */
    private static ServiceActionStatement getServiceStatement(Collection actions) {
        if (actions.size() != 1) {
            return (null);
        }

        IActionStatement stmt = (IActionStatement) actions.iterator().next();
        if (!(stmt instanceof ServiceActionStatement)) {
            return (null);
        }

        return ((ServiceActionStatement) stmt);
    }

    /**
     * Returns the identifier's path when no attrPath is given or when it matches, and null
     * otherwise or when the node is not an attribute identifier.
     */
    private static String checkAttribute(IArithmeticNode node, String attrPath) {
        if (!(node instanceof ASTAttributeIdentifier)) {
            return (null);
        }

        ASTAttributeIdentifier attrId = (ASTAttributeIdentifier) node;
        String ap = attrId.getAttributePath();
        // Example: "Order.Qty" with attrPath null gives "Order.Qty"; with "Order.Price" gives
        // null.
        if (attrPath == null) {
            return (ap);
        }

        return (attrPath.equals(ap) ? attrPath : null);
    }

    /**
     * Gathers attribute identifiers from the condition and all actions of a parsed rule into one
     * set. A rule without actions is rejected with a ParseException.
     */
    private static HashSet getAttributeIdentifiers(ASTRuleStatement rootNode) throws ParseException {
        HashSet attrIds = new HashSet();
        ASTIfStatement stmt = rootNode.getIfStatement();
        if (stmt != null) {
            Collection c = stmt.getCondition().getAttributeIdentifiers();
            if (c != null) {
                attrIds.addAll(c);
            }
        }
        Collection actions = rootNode.getActions();
        // Rules always have actions; their absence is treated as a parse error.
        if (actions == null) {
            throw new ParseException("Rule has no actions");
        }
        Iterator iter = actions.iterator();
        while (iter.hasNext()) {
            IActionNode actionNode = (IActionNode) iter.next();
            Collection c = actionNode.getAttributeIdentifiers();
            if (c != null) {
                attrIds.addAll(c);
            }
        }
        return attrIds;
    }

    /**
     * Wraps an assignment's value as an InitialValue, using the assigned attribute's path.
     */
    private static InitialValue buildInitialValue(ASTModifyActionStatement actionNode, String format) {
        RuleValue rv = new RuleValue();
        IArithmeticNode arNode = actionNode.getExpression();
        rv.ruleForm = arNode.toFullForm();
        if (arNode instanceof ASTLiteral) {
            rv.displayForm = getLiteralDisplayForm((ASTLiteral) arNode, format);
        }
        else {
            // Non-literal values are shown as their rule text with apostrophes removed, so
            // "Order.Qty * 2" stays as written.
            rv.displayForm = Utils.stripApostrophe(rv.ruleForm);
        }
        // The assignment target supplies the path, not the IS UNDEFINED test.
        return (new InitialValue(arNode, rv, actionNode.getAttributeIdentifier().getAttributePath()));

    }

//************************************************************************************************

    public static class RuleValue {
        /**
         * Value as written in rule syntax, with string quoting; displayForm is the text shown to
         * users.
         */
        public String ruleForm;
        public String displayForm;

        /**
         * Set only by getChoiceList; it takes no part in equals or hashCode and is not copied by
         * the copy constructor.
         */
        public ASTLiteral m_literal;

        public RuleValue() {}

        public RuleValue(String rf, String df) {
            ruleForm = rf;
            displayForm = df;
        }

        /**
         * A null source leaves both forms null.
         */
        public RuleValue(RuleValue another) {
            if (another != null) {
                ruleForm = another.ruleForm;
                displayForm = another.displayForm;
            }
        }

        /**
         * Builds the rule form by quoting the display text with Utils.addApostrophe.
         */
        public RuleValue(String displayForm) {
            this.ruleForm = Utils.addApostrophe(displayForm, true, false);
            this.displayForm = displayForm;
        }

        /**
         * Equal when both forms match; String.valueOf lets null forms compare equal to null forms.
         */
        public boolean equals(Object o) {
            if (!(o instanceof RuleValue)) {
                return (false);
            }
            RuleValue that = (RuleValue) o;
            if (String.valueOf(this.ruleForm).equals(String.valueOf(that.ruleForm))
                    && String.valueOf(this.displayForm).equals(String.valueOf(that.displayForm))) {
                return true;
            }

            return false;
        }

        /**
         * Sum of the two forms' hash codes, null counting as 0.
         */
        public int hashCode() {
            return ((this.ruleForm != null ? this.ruleForm.hashCode() : 0) + (this.displayForm != null ? this.displayForm.hashCode() : 0));
        }

        public String toString() {
            return (displayForm);
        }
    }

    /**
     * Result of the initial-value recognisers: the assigned expression, its rule and display
     * forms, and the assigned attribute's path.
     */
    public static class InitialValue {
        public IArithmeticNode m_expression;
        public RuleValue m_ruleValue;
        public String m_attrPath;

        public InitialValue(IArithmeticNode expr, RuleValue rv, String attrPath) {
            m_expression = expr;
            m_ruleValue = rv;
            m_attrPath = attrPath;
        }
    }

    /**
     * Bounds of a value range: values below m_from or above m_to are reported as errors, and a
     * null bound is open. equals compares both bounds, nulls included.
     */
    public static class ValueRange {
        public Double m_from;
        public Double m_to;

        public ValueRange() {}

        public ValueRange(Double from, Double to) {
            m_from = from;
            m_to = to;
        }

        public boolean equals(Object o) {
            if (!(o instanceof ValueRange)) {
                return (false);
            }
            ValueRange that = (ValueRange) o;

            if ((this.m_from == null && that.m_from != null) || (this.m_from != null && that.m_from == null)) {
                return (false);
            }
            if (this.m_from != null && !(this.m_from.equals(that.m_from))) {
                return (false);
            }
            if ((this.m_to == null && that.m_to != null) || (this.m_to != null && that.m_to == null)) {
                return (false);
            }
            if (this.m_to != null && !(this.m_to.equals(that.m_to))) {
                return (false);
            }
            return (true);
        }
    }

    public static class ServiceProvider {
        public String m_entityName;
        public String m_serviceName;
    }

    public static class QueryRule {
        public String m_entityName;
        public String m_conditionStr;
    }

    public static class TranslationRule {
        public String m_attrPath;
        public String m_expression;
    }

    /**
     * Filled by getPrintActionValues from a print action's element type and parameters.
     */
    public static class PrintActionValues {
        public String m_elemType;
        public Hashtable m_params;
    }

    /**
     * One cross-reference entry: the rule reference plus the objects it refers to, either a single
     * name or a Vector of group members.
     */
    public static class CrossReferenceRuleInfo {
        public Rule.CrossReferenceRule m_crRule;
        /**
         * Holds whatever the walk produced: an object name from a reference key or, for aggregates
         * over a group, a Vector of member names.
         */
        public Object m_referredObjects;

        public CrossReferenceRuleInfo(Rule.CrossReferenceRule crRule, Object ro) {
            m_crRule = crRule;
            m_referredObjects = ro;
        }

        /**
         * Equal only when both the rule reference and the referred objects are equal;
         * m_referredObjects must not be null.
         */
        public boolean equals(Object o) {
            if (!(o instanceof CrossReferenceRuleInfo)) {
                return (false);
            }
            CrossReferenceRuleInfo that = (CrossReferenceRuleInfo) o;
            if (this.m_crRule.equals(that.m_crRule) && this.m_referredObjects.equals(that.m_referredObjects)) {
                return (true);
            }
            return false;
        }

        /**
         * Hash uses only the rule reference, which keeps it consistent with equals; entries that
         * differ only in referred objects share a hash but stay distinct in a HashSet.
         */
        public int hashCode() {
            return m_crRule.hashCode();
        }
    }

    /**
     * Type name from BaseTypeConverter and the format chosen by getExpressionTypeAndFormat, which
     * may be null.
     */
    public static class ExpressionFormat {
        public String m_type;
        public String m_format;

        public ExpressionFormat(String type, String format) {
            m_type = type;
            m_format = format;
        }
    }

    /**
     * Result of getChoiceList: the non-null choices in list order and the attribute path they
     * apply to.
     */
    public static class ChoiceListResult {
        public Vector<RuleValue> m_choices;
        public String m_attrPath;

    }

    /**
     * Converts a literal's value to text with the given format, a null format using TypeUtils'
     * default conversion; a null value gives null.
     */
    public static String getLiteralDisplayForm(ASTLiteral literal, String format) {
        Object value = literal.getValue();
        return (value != null ? (String) TypeUtils.convertValue(value, String.class, format) : null);
    }

    /**
     * Letter test used by validateIdentifier: underscore, ASCII letters and the listed ranges
     * only; it does not use Character.isLetter, so letters from other scripts are rejected.
     */
    public static boolean isLetter(char ch) {
        return ( // underscore and Latin letters
                ch == '_' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                        // accented Latin characters (exclude math symbols)
                        || (ch >= 0xc0 && ch <= 0xd6) || (ch >= 0xd8 && ch <= 0xf6) || (ch >= 0xf8 && ch <= 0xff));
    }
}

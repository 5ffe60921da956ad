/*
 * Turns the text of a configured business rule into Rete rules. The rule is parsed, and each IF,
 * ELSE IF and ELSE branch becomes a preliminary rule whose conditions must all hold. Negations are
 * then resolved, OR conditions are split into separate rules, contradictory and duplicate rules
 * are dropped, and each surviving rule becomes a ReteRule whose network is built. Along the way
 * attribute paths are resolved against the domain version into fact patterns, and actions are
 * checked against the configured entities, services, processes and value restrictions. Where a
 * method takes a problem vector, an integrity failure is added to it when it is non-null and
 * thrown when it is null; parse errors are always thrown.
 */
package com.quarevan.shared.ruleengine;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IApplicationPresentation;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IEntityServiceDefinition;
import com.quarevan.shared.domain.configuration.elements.INotificationDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.RefListFactPattern;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleparser.ASTAggregatePredicate;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTElseStatement;
import com.quarevan.shared.ruleparser.ASTEngineServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTHasChangedExpr;
import com.quarevan.shared.ruleparser.ASTIfStatement;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTModifyActionStatement;
import com.quarevan.shared.ruleparser.ASTNotNode;
import com.quarevan.shared.ruleparser.ASTPrintActionStatement;
import com.quarevan.shared.ruleparser.ASTRuleStatement;
import com.quarevan.shared.ruleparser.ASTServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTShowActionStatement;
import com.quarevan.shared.ruleparser.IActionNode;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.Node;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.ruleparser.ParserFacade;
import com.quarevan.shared.ruleparser.RuleParser;
import com.quarevan.shared.ruleparser.SimpleNode;
import com.quarevan.shared.ruleparser.TokenMgrError;
import com.quarevan.shared.utils.Utils;

import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Stateless holder of static methods: nothing is kept between calls, and a DomainVersionHelper is
 * created wherever one is needed.
 */
public class SemanticRuleAnalysis
{
    /**
     * Parses the rule text with a fresh RuleParser, analyses the resulting AST into Rete rules,
     * and builds each rule's network with a null argument before returning them. TokenMgrError,
     * which a JavaCC lexer raises as an Error rather than an exception, is rewrapped as
     * ParseException so callers deal with one type. The reader is closed in finally on every path.
     */
    public static Collection buildReteRules(Rule rule, IDomainVersion domainVersion, Vector integrityProblems) throws ParseException, IntegrityException
    {
        StringReader reader = RuleUtils.getStringReader(rule);
        try
        {
	        RuleParser parser = new RuleParser(reader);

	        // RuleStatement() runs the grammar from its start production; the root it leaves must
	        // be an ASTRuleStatement, as the cast below assumes.
	        parser.RuleStatement();
	        ParserFacade pf = new ParserFacade(parser);
	        Collection reteRules = analyse((ASTRuleStatement)pf.getRootNode(), domainVersion, rule, integrityProblems);
	        Iterator ruleIter = reteRules.iterator();
	        while (ruleIter.hasNext())
	        {
	            ReteRule rr = (ReteRule)ruleIter.next();
	            rr.createReteNetwork(null);
	        }
            return reteRules;
        }
        catch(TokenMgrError e)
        {
            throw new ParseException(e.getMessage());
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Returns one ReteRule per preliminary rule that survives OR splitting and filtering, without
     * building their networks. The order of the steps matters: negation is resolved before
     * splitting, and the rules are converted last.
     */
    public static Collection analyse(ASTRuleStatement rootNode, IDomainVersion domainVersion, Rule rule, Vector integrityProblems) throws ParseException, IntegrityException
    {
        Collection prelimRules = buildPrelimRules(rootNode, domainVersion, rule, integrityProblems);

        Iterator iter = prelimRules.iterator();
        while(iter.hasNext())
        {
            // Negation must be resolved before splitting, because handleConditionNode and
            // createReteRuleRec look through NOT wrappers without negating anything themselves.
            PreliminaryReteRule pr = (PreliminaryReteRule)iter.next();
            pr.resolveNegation();
        }

   		prelimRules = resolveOR(prelimRules, integrityProblems);

        return createReteRules(rule, prelimRules, domainVersion, integrityProblems);
    }

    /**
     * Gives each ASTAttributeIdentifier its EntityAttribute and an AttributeFactPattern. The
     * pattern is built from the analysed path, the context taken from the path prefix and, for
     * Added, Removed and Changed prefixes, a related list-change pattern. The identifiers are
     * modified in place. Later steps such as validateAttributeValue and createServiceAction read
     * the pattern back from them and treat a missing pattern as unresolved.
     */
    public static void resolveAttributeIdentifiers(Collection attrIds, Rule rule, IDomainVersion domainVersion, Vector integrityProblems) throws ParseException, IntegrityException
    {
        Iterator iter = attrIds.iterator();
        while(iter.hasNext())
        {
            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
            String path = attrId.getAttributePath();
	        try
	        {
	            // A helper is created for each identifier. analysePath throws IntegrityException
	            // for a path it cannot resolve, and the catch below handles that case.
	            DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
	            DomainVersionHelper.ObjectDescription od = dvh.analysePath(path, rule, null);
                EntityAttribute ea = dvh.findAttribute(od);
                attrId.setEntityAttribute(ea);
                if(ea != null)
                {
                    // For a shortcut attribute, the fact pattern is built from the real path: the
                    // last segment is replaced by the shortcut path. For example, Order.CustName
                    // with shortcut Customer.Name is analysed as Order.Customer.Name. Only od
                    // changes; the identifier keeps the shortcut EntityAttribute, and a path
                    // without a dot is not rewritten.
                    String shortcutPath = ea.getShortcutPath();
                    if(shortcutPath != null)
                    {
                        int idx = path.lastIndexOf(".");
                        if(idx != -1)
                            od = dvh.analysePath(path.substring(0, idx+1) + shortcutPath, rule, null);
                    }
                }

	            String pathWithPrefix = attrId.getAttributePathWithPrefix();

	            // The prefix is read from the prefixed path, while the object description comes
	            // from the plain path. A path with none of the listed prefixes keeps CONTEXT_NONE
	            // and gets no related pattern.
	            int contextInfo = WSContextInfo.CONTEXT_NONE;
	            IFactPattern relatedPattern = null;
	            if(pathWithPrefix.startsWith("This"))
	                contextInfo = WSContextInfo.CONTEXT_THIS;
	            else if(pathWithPrefix.startsWith("That"))
	                contextInfo = WSContextInfo.CONTEXT_THAT;
	            else if(pathWithPrefix.startsWith("Other"))
	                contextInfo = WSContextInfo.CONTEXT_OTHER;
	            else if(pathWithPrefix.startsWith("LoggedIn"))
	                contextInfo = WSContextInfo.CONTEXT_LOGGED_IN_USER;
	            else if(pathWithPrefix.startsWith("Failed"))
	                contextInfo = WSContextInfo.CONTEXT_FAILED;
	            else if(pathWithPrefix.startsWith("Added"))
	            {
	                contextInfo = WSContextInfo.CONTEXT_ADDED_REFERENCE;
	                // The related pattern is the list-change pattern of the rule's matching
	                // has-changed expression. It is null when nothing matches or the lookup fails.
	                relatedPattern = determineRelatedPattern(rule, path, domainVersion);
	            }
	            else if(pathWithPrefix.startsWith("Removed"))
	            {
	                contextInfo = WSContextInfo.CONTEXT_REMOVED_REFERENCE;
	                relatedPattern = determineRelatedPattern(rule, path, domainVersion);
	            }
	            else if(pathWithPrefix.startsWith("Changed"))
	            {
	                contextInfo = WSContextInfo.CONTEXT_CHANGED_ENTITY;
	                relatedPattern = determineRelatedPattern(rule, path, domainVersion);
	            }

	            // The key combines the reference-attribute chain and the object names from the
	            // path analysis with the context. The pattern adds the final attribute name; a
	            // pattern whose attribute name is null is treated elsewhere in this class as an
	            // object reference.
	            ObjectFactParamKey objKey = new ObjectFactParamKey(
                        od.m_refAttrNames,
                        od.m_objectNames,
                        contextInfo);
	            AttributeFactPattern afp = new AttributeFactPattern(objKey, od.m_attrName, relatedPattern);
                afp.setEntityAttribute(ea);
	            attrId.setAttributeFactPattern(afp);
	        }
	        catch(IntegrityException ne)
	        {
				// A null result means the broken path is tolerated.
	            IntegrityProblem problem = ModelControllerUtils.analyseBrokenPathProblem(ne.getProblem(), path, rule);

		        // A non-null problem is a real integrity failure. It is collected when a problem
		        // vector was given, and otherwise the original exception is rethrown. When it is
		        // collected, the identifier is left without a fact pattern.
		        if(problem != null)
		        {
				    if(integrityProblems != null)
				        integrityProblems.add(problem);

		            else
	                    throw ne;
		        }
		        else // Create a minimum path - single (unversioned) entity object.
		        {
		            // Fallback for a tolerated broken path. Order.Total gives object Order and
		            // attribute Total, while a dotless Order gives an object-only pattern with a
		            // null attribute name. Object and parameter name are the same, and the context
		            // is CONTEXT_NONE whatever the prefix.
		            String objName = Utils.getObjectName(path);
		            String attrName = null;
		            if(path.indexOf(".") > 0)
		                attrName = Utils.getAttributeName(path);

		    		ObjectFactParamKey objKey = new ObjectFactParamKey(
                            objName,
                            objName,
                            WSContextInfo.CONTEXT_NONE);

		    		attrId.setAttributeFactPattern(new AttributeFactPattern(objKey, attrName, null));
		        }
	        }
        }
    }

    /**
     * Produces one PreliminaryReteRule for each IF, ELSE IF and ELSE branch, or a single rule
     * without conditions when the rule is just a list of actions. A rule with neither an IF nor
     * actions is rejected with a ParseException.
     */
    private static Collection buildPrelimRules(ASTRuleStatement rootNode, IDomainVersion domainVersion, Rule rule, Vector integrityProblems) throws ParseException, IntegrityException
    {
        Vector prelimRules = new Vector();

        ASTIfStatement ifStmt = rootNode.getIfStatement();
        if(ifStmt != null)
        {
	        // Handle syntax like "IF <condition> THEN <actions>"
            handleIfStmt(ifStmt, null, domainVersion, prelimRules, rule, integrityProblems);
        }
        else     // No IF statement: the rule consists of actions only
        {
            Collection actions = rootNode.getActions();
            if(actions == null || actions.size() == 0)
                throw new ParseException("Rule " + rule.getRuleString() + " has no conditions or actions");

            Collection actionStmts = createActionStatements(actions, domainVersion, rule, integrityProblems);
            // A null condition list marks an unconditional rule. breakIntoSubRules returns null
            // for it, filterConditions accepts it, and createReteRule builds a ReteRule with only
            // the terminal node.
            prelimRules.add(new PreliminaryReteRule(null, actionStmts));
        }

        return prelimRules;
    }

    /**
     * Adds the rule for one IF branch, whose conditions are the inherited ones plus this IF's
     * condition, then goes on to the ELSE part. Example: IF a THEN x ELSE IF b THEN y ELSE z
     * yields x under a, y under NOT a and b, and z under NOT a and NOT b. Actions are built and
     * validated before the missing-condition check, so their problems may already be collected
     * when that ParseException is thrown.
     */
    private static void handleIfStmt(ASTIfStatement ifNode, Collection parentConditions, IDomainVersion domainVersion, Collection prelimRules, Rule rule, Vector integrityProblems) throws ParseException, IntegrityException
    {
        Collection actionNodes = ifNode.getActions();
        if(actionNodes == null || actionNodes.size() == 0)
            throw new ParseException("No actions defined for rule " + rule.getRuleString());

        Collection actionStmts = createActionStatements(actionNodes, domainVersion, rule, integrityProblems); //Validation of the list is done in createActionStatements()

        IPredicateNode myCondition = ifNode.getCondition();
        if(myCondition == null)
            throw new ParseException("No conditions defined for if statement in rule " + rule.getRuleString());

        // Each branch gets a fresh vector so sibling branches do not grow one shared list; the
        // constructor then calls deepCopy on each node.
        Collection conditionNodes = new Vector();
        if(parentConditions != null)
            conditionNodes.addAll(parentConditions);
        conditionNodes.add(myCondition);

        prelimRules.add(new PreliminaryReteRule(conditionNodes, actionStmts));

        ASTElseStatement elseStmt = ifNode.getElseStatement();
        if(elseStmt != null)
            handleElseStmt(elseStmt, parentConditions, myCondition, domainVersion, prelimRules, rule, integrityProblems);
    }

    /**
     * Runs the node's own validation against the domain version. With a problem vector, the
     * failure is recorded with this rule as its victim and processing continues. Without one, the
     * exception propagates unchanged and no victim is set.
     */
    private static void validateNode(INode node, Rule rule, IDomainVersion domainVersion, Vector integrityProblems) throws IntegrityException
    {
        try
        {
            node.validate(domainVersion);
        }
        catch(IntegrityException ie)
        {
	        if(integrityProblems == null)
	        	throw ie;
	        else
	        {
	            IntegrityProblem problem = ie.getProblem();
	            problem.setVictim(rule);
	            integrityProblems.add(problem);
	        }
        }
    }

    /**
     * Same handling as the INode overload, applied to action nodes.
     */
    private static void validateNode(IActionNode node, Rule rule, IDomainVersion domainVersion, Vector integrityProblems) throws IntegrityException
    {
        try
        {
            node.validate(domainVersion);
        }
        catch(IntegrityException ie)
        {
	        if(integrityProblems == null)
	        	throw ie;
	        else
	        {
	            IntegrityProblem problem = ie.getProblem();
	            problem.setVictim(rule);
	            integrityProblems.add(problem);
	        }
        }
    }

    /**
     * A plain ELSE gets the inherited conditions plus the negated IF condition. An ELSE IF instead
     * goes back through handleIfStmt with the inherited conditions plus a single negated part
     * computed below.
     */
    private static void handleElseStmt(ASTElseStatement elseNode, Collection parentConditions, IPredicateNode parentIfCondition, IDomainVersion domainVersion, Collection prelimRules, Rule rule, Vector integrityProblems) throws ParseException, IntegrityException
    {
        Collection actionNodes = elseNode.getActions(); //Validation of the list is done in createActionStatements()
        ASTIfStatement childIfNode = elseNode.getIfStatement();
        if(childIfNode == null)
        {
            Collection elseConditions = new Vector();
            if(parentConditions != null)
                elseConditions.addAll(parentConditions);

            // The NOT node wraps parentIfCondition itself. Copying happens only later, when the
            // PreliminaryReteRule constructor calls deepCopy on each condition.
            ASTNotNode negatedCopy = negate((Node)parentIfCondition);
            elseConditions.add(negatedCopy);

            Collection actionStmts = createActionStatements(actionNodes, domainVersion, rule, integrityProblems);
            prelimRules.add(new PreliminaryReteRule(elseConditions, actionStmts));
        }
        else
        {
            IPredicateNode curCondition = childIfNode.getCondition();

            // Parts of the parent IF condition that are not repeated in the child IF condition get negated.
            Vector difference = filterEquivalentConditions(parentIfCondition, curCondition);

            // Example: IF a AND b ... ELSE IF a AND c gives difference [b], so the ELSE IF rule is
            // parent conditions, NOT b, and a AND c. With several differing parts, they are
            // combined first and negated as a group. If nothing differs, the whole parent IF
            // condition is negated.
            IPredicateNode negated = null;
            // Another case: IF (a AND b) AND c ... ELSE IF c gives the difference [a, b], which is
            // negated through a new LOP node built from a and b. IF a ... ELSE IF a gives an empty
            // difference, so NOT a is added next to a.
            int sz = difference.size();
            if(sz == 0)
                negated = negate((Node)parentIfCondition);
            else if(sz == 1)
                negated = negate((Node)difference.iterator().next());
            else if(sz > 1)
                negated = negate(new ASTLOPNode(0, difference, true));
            
            Collection conditions = new Vector();
            if(parentConditions != null)
                conditions.addAll(parentConditions);
            if(negated != null)
                conditions.add(negated);

            handleIfStmt(childIfNode, conditions, domainVersion, prelimRules, rule, integrityProblems);
        }
    }

    /**
     * Converts the action nodes in order. Only service and modify actions produce statements; any
     * other kind of node in the list is skipped without error.
     */
    private static Collection createActionStatements(Collection actionNodes, IDomainVersion domainVersion, Rule rule, Vector integrityProblems) throws ParseException, IntegrityException
    {
        Vector stmts = new Vector();

        Iterator iter = actionNodes.iterator();
        while(iter.hasNext())
        {
            Node node = (Node)iter.next();
            if(node instanceof ASTServiceActionStatement)
                stmts.add(createServiceAction((ASTServiceActionStatement)node, domainVersion, rule, integrityProblems));
            else if(node instanceof ASTModifyActionStatement)
                stmts.add(createModifyAction((ASTModifyActionStatement)node, domainVersion, rule, integrityProblems));
        }
        return stmts;
    }

    /**
     * Wraps the node in a new ASTNotNode as child 0 without copying it. No negate() call is made
     * here; resolveNegation later applies the NOT to the wrapped node.
     */
    private static ASTNotNode negate(Node conditionNode)
    {
        ASTNotNode notNode = new ASTNotNode(0);
        notNode.jjtAddChild(conditionNode, 0);

        return notNode;
    }

    /**
     * Worklist loop. The first rule is split if possible: its sub-rules go to the end of the list
     * and the rule itself is dropped. Otherwise it is kept as unbreakable. Example: [a OR b, c]
     * becomes [c, a] and [c, b], both unbreakable. A rule with two OR conditions yields sub-rules
     * that still hold the other OR, so they are split again later and can produce equivalent
     * rules.
     */
    private static Collection resolveOR(Collection prelimRules, Vector integrityProblems) throws ParseException, IntegrityException
    {
        Vector breakableRules = new Vector(prelimRules);
        Vector unbreakableRules = new Vector();
        while(breakableRules.size() > 0)
        {
            PreliminaryReteRule rule = (PreliminaryReteRule)breakableRules.firstElement();
            Collection subRules = rule.breakIntoSubRules(integrityProblems);
            if(subRules == null)
                unbreakableRules.add(rule);
            else
                breakableRules.addAll(subRules);
            // PreliminaryReteRule does not override equals, so this removes exactly the rule just
            // handled.
            breakableRules.remove(rule);
        }

        // A single surviving rule is returned without the contradiction and equivalence checks.
        if(unbreakableRules.size() > 1)
        {
	        //Filter out all rules that have a pair of contradictory conditions
	        Iterator iter = unbreakableRules.iterator();
	        // filterConditions also replaces each rule's condition list with its flattened,
	        // de-duplicated form, which the equivalence pass below then compares.
	        while(iter.hasNext())
	        {
	            PreliminaryReteRule rule = (PreliminaryReteRule)iter.next();
	            if(rule.filterConditions() == false)
	               iter.remove();
	        }
	
	        //Filter out all equivalent rules
	        Iterator equivIter = unbreakableRules.iterator();
	        // A rule is removed when another remaining rule is equivalent to it. Because removed
	        // rules leave the list, the last member of each equivalent group stays. Example: with
	        // A and B equivalent to each other, A finds B and is removed, then B finds nothing and
	        // stays.
	        while(equivIter.hasNext())
	        {
	            PreliminaryReteRule rule = (PreliminaryReteRule)equivIter.next();
	            boolean hasEquivalent = false;
	            Iterator it = unbreakableRules.iterator();
	            while(it.hasNext())
	            {
	                PreliminaryReteRule r = (PreliminaryReteRule)it.next();
	                if(r != rule)
	                {
		                if(rule.isEquivalent(r) == true)
		                {
		                    hasEquivalent = true;
		                    break;
		                }
	                }
	            }
	            if(hasEquivalent == true)
	               equivIter.remove();
	        }
		}

        return unbreakableRules;
    }

    /**
     * Converts each surviving preliminary rule into a ReteRule in list order. The attribute
     * identifiers of the conditions are resolved and the conditions validated during this step.
     */
    private static Collection createReteRules(Rule rule, Collection prelimRules, IDomainVersion domainVersion, Vector integrityProblems) throws ParseException, IntegrityException
    {
        Vector reteRules = new Vector(prelimRules.size());

        Iterator iter = prelimRules.iterator();
        while(iter.hasNext())
        {
            PreliminaryReteRule pr = (PreliminaryReteRule)iter.next();
            reteRules.add(pr.createReteRule(rule, domainVersion, integrityProblems));
        }

        return reteRules;
    }

    /**
     * Builds the statement for an assignment to an attribute. A missing target identifier is a
     * ParseException. Failures from the shortcut, literal-value and reference checks go to the
     * outer catch, where they are collected or rethrown. When they are collected, the statement is
     * still built.
     */
    private static IActionStatement createModifyAction(ASTModifyActionStatement actionNode, IDomainVersion domainVersion, Rule rule, Vector integrityProblems) throws ParseException, IntegrityException
    {
        Collection attrIds = actionNode.getAttributeIdentifiers();
        if(attrIds != null)
            resolveAttributeIdentifiers(attrIds, rule, domainVersion, integrityProblems);
        ASTAttributeIdentifier attrIdNode = actionNode.getAttributeIdentifier();
        if(attrIdNode == null)
            throw new ParseException("Invalid rule " + rule.getRuleString() + " No attribute identifier defined for action statement");

        // Identifiers are resolved first so that validation and the checks below can use their
        // EntityAttribute and fact patterns.
        validateNode(actionNode, rule, domainVersion, integrityProblems);
        try
        {
            EntityAttribute ea = attrIdNode.getEntityAttribute();
            if(ea != null)
            {
                if(ea.getShortcutPath() != null && rule.isAutoGenerated() == false)
                    throw new IntegrityException(new IntegrityProblem(rule, null, "Action in rule " + rule.getName() + " modifies the value of shortcut attribute, which is not allowed."));
            }

            IArithmeticNode arNode = actionNode.getExpression();
            if (arNode instanceof ASTLiteral)
            {
                // A literal is checked against allowed values only for a plain assignment;
                // incremental functions and document imports skip the check.
                if(actionNode.getIncrementalFunction() == null && actionNode.isImportDocument() == false) // Don't validate importDocument action.
                {
	                ASTLiteral lit = (ASTLiteral)arNode;
	                try
	                {
	                    validateAttributeValue(lit.getChars(), attrIdNode, rule, domainVersion);
	                }
	                catch(IntegrityException e)
	                {
			            // The victim is set here because validateAttributeValue builds its
			            // exceptions from a message alone. The exception then reaches the outer
			            // catch.
			            IntegrityProblem problem = e.getProblem();
	    	            problem.setVictim(rule);
	                    throw e;
	                }
                }
            }
        	else if (arNode instanceof ASTAttributeIdentifier)
            {
                ASTAttributeIdentifier rightAttrId = (ASTAttributeIdentifier)arNode;
                EntityAttribute rightAttr = rightAttrId.getEntityAttribute();
                String rightRefName = null;
                String leftRefName = null;

                // Each side gets a referenced entity name: from its EntityAttribute when that is a
                // reference, or from the path itself when no attribute was resolved and the path
                // has no dot, i.e. it names an object. An attribute that is not a reference leaves
                // the name null.
                if(ea == null)
                {
                    String attrPath = attrIdNode.getAttributePath();
                    if(attrPath.indexOf(".") == -1)
                        leftRefName = attrPath;
                }
                else if(ea.isReference() == true)
                    leftRefName = ea.getReferredName();

                if(rightAttr == null)
                {
                    String attrPath = rightAttrId.getAttributePath();
                    if(attrPath.indexOf(".") == -1)
                        rightRefName = attrPath;
                }
                else if(rightAttr.isReference() == true)
                    rightRefName = rightAttr.getReferredName();

                // Only a reference target is checked. It needs a right-hand reference name that
                // DomainVersionHelper considers related; a left side that is not a reference
                // accepts any value.
                if(leftRefName != null)
                {
                    if(rightRefName == null || (new DomainVersionHelper(domainVersion)).areRelated(leftRefName, rightRefName) == false)
                        throw new IntegrityException(new IntegrityProblem(rule, null, "Action in rule " + rule.getName() + " assigns reference " + attrIdNode.getAttributePath() + " to the incompatible value " + rightAttrId.getAttributePath()));
                }

                if(ea != null && rightAttr != null)
                {
	                // Assigning one list attribute to another replaces the right-hand identifier's
	                // pattern with a RefListFactPattern that wraps it.
	                if(ea.isArray() && rightAttr.isArray())
	                    rightAttrId.setAttributeFactPattern(new RefListFactPattern(rightAttrId.getAttributeFactPattern()));
                }
            }
        }
        catch(IntegrityException e)
        {
            if(integrityProblems == null)
                throw e;
            else
                integrityProblems.add(e.getProblem());
        }

	    // Built even when problems were collected. The target's pattern may then be null if its
	    // path did not resolve.
	    return new ModifyActionStatement(attrIdNode.getAttributeFactPattern(), actionNode, rule);
    }

    /**
     * Builds a service call statement: identifiers are resolved and validated, the parameter list
     * is converted, then the target is checked. Engine-service actions are checked for every
     * configuration element they name, and print and show actions are not checked. Any other
     * service must be an entity service on the provider object or, without a provider, a process
     * with that name.
     */
    private static IActionStatement createServiceAction(ASTServiceActionStatement actionNode, IDomainVersion domainVersion, Rule rule, Vector integrityProblems) throws ParseException, IntegrityException
    {
        String serviceName = actionNode.getServiceName();
        if(serviceName == null)
            throw new ParseException("Invalid service name " + serviceName + " in rule " + rule.getRuleString());

        Collection attrIds = actionNode.getAttributeIdentifiers();
        if(attrIds != null)
            resolveAttributeIdentifiers(attrIds, rule, domainVersion, integrityProblems);

        validateNode(actionNode, rule, domainVersion, integrityProblems);

        Collection params = actionNode.getServiceParams();
        if(params != null && params.size() > 0)
        {
            // Parameters are rebuilt in order. Other expressions pass through, unresolved
            // identifiers are dropped, object references become their ObjectFactParamKey, and
            // attribute identifiers stay as nodes. checkParams accepts only ObjectFactParamKey
            // entries, so for process and entity services every parameter must be an object
            // reference, or a ParseException propagates.
            Vector classifiedParams = new Vector(params.size());
            Iterator iter = params.iterator();
            while(iter.hasNext())
            {
               IArithmeticNode param = (IArithmeticNode)iter.next();
               if(param instanceof ASTAttributeIdentifier == false)
               	   classifiedParams.add(param);
			   else
			   {
				  ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)param;
				  AttributeFactPattern afp = attrId.getAttributeFactPattern();
				  // Unresolved attribute identifiers are skipped.
				  if(afp == null)
				  	  continue;
				  
				  if(afp.getAttributeName() == null)
				  {
					  // Object reference: pass its parameter key
					  classifiedParams.add(afp.getParameterKey());
				  }
				  else
				  		classifiedParams.add(param);
			   }
            }

            params = classifiedParams;
        }

        ObjectFactParamKey spKey = actionNode.getServiceProviderParamKey();
		try
		{
			if(actionNode instanceof ASTEngineServiceActionStatement)
			{
				ASTEngineServiceActionStatement eas = (ASTEngineServiceActionStatement)actionNode;
				checkEngineServiceAction(eas, rule, domainVersion);
			}
			else if(actionNode instanceof ASTPrintActionStatement || actionNode instanceof ASTShowActionStatement)
			{
				//No verification can be performed.
			}
			else
			{
            	// The checked list can differ from the input. Declared inputs that the rule leaves
            	// out are put in front as keys, and null is returned when nothing is declared and
            	// no list was given.
            	params = checkServiceAndParams(serviceName, spKey, params, rule, domainVersion);
			}
		}
		catch(IntegrityException ne)
		{
			if(integrityProblems == null)
				throw ne;
			else
				integrityProblems.add(ne.getProblem());
		}

	    // When a problem was collected instead, params keeps the converted list built above.
	    return new ServiceActionStatement(serviceName, spKey, params, rule, actionNode);
    }

    private static void validateAttributeValue(String value, ASTAttributeIdentifier attrId, Rule rule, IDomainVersion domainVersion) throws IntegrityException
    {
        String attrPath = attrId.getAttributePath();
	    AttributeFactPattern afp = attrId.getAttributeFactPattern();
        if(afp == null)
            return;
        String attrName = afp.getAttributeName();
        if(attrName == null)
            return;

        // If the attribute name is AccessLevel, make sure that the value names an existing access level.
        if(attrName.equals("AccessLevel"))
        {
            // The literal is used as written in the rule, so apostrophes are stripped before the
            // lookup. Passing this check still leads on to the checks below.
            if(domainVersion.getAccessLevel(Utils.stripApostrophe(value)) == null)
                throw new IntegrityException("Value of attribute " + attrPath + " used in rule " + rule.getName() + " contains non-existing access level " + value);
        }

        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);

        String ownerName = dvh.getOwnerName(afp.getParameterKey());
        if(ownerName == null)
            throw new IntegrityException("Invalid attribute path " + attrPath);

        // Only the owner entity's after-modified rules are searched; when there is no such
        // collection, there is nothing to check.
        RuleCollection rc = domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, dvh.getEntityName(ownerName)));
        if(rc == null)
            return;

        String path = ownerName + "." + attrName;

        Iterator iter = rc.getAllElements().iterator();
        while(iter.hasNext())
        {
            Rule r = (Rule)iter.next();
            if(r != rule)
           	{
	            if(r.isAutoGenerated())
	            {
	                RuleUtils.ChoiceListResult cResult = RuleUtils.getChoiceList(r, path, null, null);
					if(cResult != null)
	                {
	                    // UNDEFINED, in any case, is always allowed. Any other literal must equal
	                    // a choice's rule form using equals, so case matters. With rule forms
	                    // 'Open' and 'Closed', the literal 'open' fails.
	                    if(value.equalsIgnoreCase("UNDEFINED") == false)
	                    {
		                    // There is an associated rule with choice list limiting allowed values for the
		                    // same attribute. Make sure that the right operand value is included in the list.
		                    boolean valid = false;
		                    Iterator iter2 = cResult.m_choices.iterator();
		                    while(iter2.hasNext())
		                    {
		                        RuleUtils.RuleValue rv = (RuleUtils.RuleValue)iter2.next();
		                        if(rv.ruleForm.equals(value))
		                        {
		                            valid = true;
		                            break;
		                        }
		                    }
		                    if(valid == false)
		                        throw new IntegrityException("Value of attribute " + attrPath + " used in rule " + rule.getName() + " must be one of the following: " + cResult.m_choices.toString());
	                    }

	                    // A rule that supplies a choice list is not also checked for a range.
	                    continue;
	                }
	                else
	                {
	                    RuleUtils.ValueRange range = RuleUtils.getValueRange(r, path, null);
	                    if(range != null)
	                    {
	                        try
	                        {
	                            // Range example: m_from 0 and m_to 10 accept 7 and reject 12. A
	                            // non-numeric literal such as 'abc' fails to parse and gets the
	                            // same message. A null bound leaves that side open.
	                            double v = Double.parseDouble(value);
	                            if((range.m_from != null && v < range.m_from.doubleValue()) ||
	                            		(range.m_to  != null && v > range.m_to.doubleValue()))
	                                throw new IntegrityException("Value of attribute " + attrPath + " used in rule " + rule.getName() + " must be between " + String.valueOf(range.m_from) + " and " + String.valueOf(range.m_to));
	                        }
	                        catch(NumberFormatException ne)
	                        {
	                            throw new IntegrityException("Value of attribute " + attrPath + " used in rule " + rule.getName() + " must be between " + String.valueOf(range.m_from) + " and " + String.valueOf(range.m_to));
	                        }
	                    }
	                }
	            }
	        }
        }
    }

	/**
	 * Checks that each name an engine-service action refers to exists in the domain version, list
	 * by list, and throws a MissingElement problem for the first name that is missing. Null or
	 * empty lists are skipped. Presentation and form references are checked for each entity or
	 * group through DomainVersionHelper.
	 */
	private static void checkEngineServiceAction(ASTEngineServiceActionStatement actionNode, Rule rule, IDomainVersion domainVersion) throws IntegrityException
	{
		Collection entityNames = actionNode.getEntityNames();
		if(entityNames != null && entityNames.size() > 0)
		{
			Iterator iter = entityNames.iterator();
			while(iter.hasNext())
			{
				String entityName = (String)iter.next();
				if(domainVersion.getEntityDefinition(entityName) == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(entityName, IEntityDefinition.class), rule);
			}
		}

		Collection entityOrNotifNames = actionNode.getEntityOrNotificationNames();
		if(entityOrNotifNames != null && entityOrNotifNames.size() > 0)
		{
			Iterator iter = entityOrNotifNames.iterator();
			while(iter.hasNext())
			{
				String objName = (String)iter.next();
				// The name passes if it is either an entity or a notification; when neither
				// exists, the problem reports a missing entity definition.
				if(domainVersion.getEntityDefinition(objName) == null && domainVersion.getNotificationDefinition(objName) == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(objName, IEntityDefinition.class), rule);
			}
		}
		Collection entityOrGroupNames = actionNode.getEntityOrGroupNames();
		if(entityOrGroupNames != null && entityOrGroupNames.size() > 0)
		{
			Iterator iter = entityOrGroupNames.iterator();
			while(iter.hasNext())
			{
				String name = (String)iter.next();
				// The name passes if it is either an entity or an entity group.
				if(domainVersion.getEntityDefinition(name) == null && domainVersion.getEntityGroup(name) == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(name, IEntityDefinition.class), rule);
			}
		}

		Collection notifNames = actionNode.getNotificationNames();
		if(notifNames != null && notifNames.size() > 0)
		{
			Iterator iter = notifNames.iterator();
			while(iter.hasNext())
			{
				String notifName = (String)iter.next();
				if(domainVersion.getNotificationDefinition(notifName) == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(notifName, INotificationDefinition.class), rule);
			}
		}

		Collection procNames = actionNode.getProcessNames();
		if(procNames != null && procNames.size() > 0)
		{
			Iterator iter = procNames.iterator();
			while(iter.hasNext())
			{
				String procName = (String)iter.next();
				if(domainVersion.getProcessDefinition(procName) == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(procName, IProcessDefinition.class), rule);
			}
		}

		Collection queryNames = actionNode.getQueryNames();
		if(queryNames != null && queryNames.size() > 0)
		{
			Iterator iter = queryNames.iterator();
			while(iter.hasNext())
			{
				String queryName = (String)iter.next();
				if(domainVersion.getQuery(queryName) == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(queryName, Query.class), rule);
			}
		}

		Collection templateNames = actionNode.getTemplateNames();
		if(templateNames != null && templateNames.size() > 0)
		{
			Iterator iter = templateNames.iterator();
			while(iter.hasNext())
			{
				String templateName = (String)iter.next();
				if(domainVersion.getDocumentTemplate(templateName) == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(templateName, IDocTemplateDefinition.class), rule);
			}
		}

		Collection vpNames = actionNode.getVisualPerspectiveNames();
		if(vpNames != null && vpNames.size() > 0)
		{
			Iterator iter = vpNames.iterator();
			while(iter.hasNext())
			{
				String vpName = (String)iter.next();
				if(domainVersion.getApplicationPresentation(vpName) == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(vpName, IApplicationPresentation.class), rule);
			}
		}
		
		Collection aclNames = actionNode.getAccessLevelNames();
		if(aclNames != null && aclNames.size() > 0)
		{
			Iterator iter = aclNames.iterator();
			while(iter.hasNext())
			{
				String aclName = (String)iter.next();
				// System, in any case, is accepted without a lookup.
				if(aclName.equalsIgnoreCase("System") == false && domainVersion.getAccessLevel(aclName) == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(aclName, AccessLevel.class), rule);
			}
		}
		
		DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
		
		Collection presentations = actionNode.getEntityOrGroupPresentationOrFormNames();
		if(presentations != null && presentations.size() > 0)
		{
			Iterator iter = presentations.iterator();
			while(iter.hasNext())
			{
				ASTEngineServiceActionStatement.EntityPresentation ep = (ASTEngineServiceActionStatement.EntityPresentation)iter.next();
				// A presentation reference can also be met by a form. When the entity or group has
				// no presentations, or none with that name, checkForms requires a form with that
				// name instead. Names are compared with equals, so case matters.
				Collection p = dvh.getPresentations(ep.m_entityOrGroupName);
				if(p == null)
				{
					checkForms(ep.m_presentationName, ep.m_entityOrGroupName, dvh, rule);
					continue;
				}
				Iterator pIter = p.iterator();
				boolean found = false;
				while(pIter.hasNext())
				{
					DataPresentationTemplate template = (DataPresentationTemplate)pIter.next();
					if(template.getName().equals(ep.m_presentationName))
					{
						found = true;
						break;
					}
				}
				if(found == false)
					checkForms(ep.m_presentationName, ep.m_entityOrGroupName, dvh, rule);
			}
		}
		

		Collection forms = actionNode.getEntityOrGroupFormNames();
		if(forms != null && forms.size() > 0)
		{
			Iterator iter = forms.iterator();
			while(iter.hasNext())
			{
				ASTEngineServiceActionStatement.EntityFormInfo efi = (ASTEngineServiceActionStatement.EntityFormInfo)iter.next();
				// Form references work the other way round: the entity or group must have a form
				// collection, and a name that is not among the forms may still match a
				// presentation.
				Collection f = dvh.getForms(efi.m_entityOrGroupName);
				if(f == null)
					throw new IntegrityException(new IntegrityProblem.MissingElement(efi.m_formName, EntityForm.class, efi.m_entityOrGroupName, IEntityDefinition.class), rule);
				if(ConfigurationModelUtils.findElementByName(f, efi.m_formName) == null)
				{
					Collection p = dvh.getPresentations(efi.m_entityOrGroupName);
					if(ConfigurationModelUtils.findElementByName(p, efi.m_formName) == null)
						throw new IntegrityException(new IntegrityProblem.MissingElement(efi.m_formName, EntityForm.class, efi.m_entityOrGroupName, IEntityDefinition.class), rule);
				}
			}
		}
	}
	
	/**
	 * Passes only when the entity or group has forms and one of them has this name; otherwise
	 * throws the MissingElement problem for that form.
	 */
	private static void checkForms(String formName, String entityOrGroupName, DomainVersionHelper dvh, Rule rule) throws IntegrityException
	{
		Collection f = dvh.getForms(entityOrGroupName);
		if(f != null && ConfigurationModelUtils.findElementByName(f, formName) != null)
			return;
		throw new IntegrityException(new IntegrityProblem.MissingElement(formName, EntityForm.class, entityOrGroupName, IEntityDefinition.class), rule);
	}

	/**
	 * With a service provider key, the service must be defined for the provider object; without
	 * one, the name must be a process definition. Either way the parameters are matched to the
	 * declared types by checkParams, and the list it returns, possibly extended, is passed back.
	 */
	private static Collection checkServiceAndParams(String serviceName, ObjectFactParamKey spKey, Collection params, Rule rule, IDomainVersion domainVersion) throws ParseException, IntegrityException
	{
		if(spKey != null)
		{
			DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
			IEntityServiceDefinition sDef = dvh.getEntityServiceDefinition(spKey, serviceName);
			if(sDef == null)
			{
			    throw new IntegrityException(new IntegrityProblem.MissingElement(serviceName, IEntityServiceDefinition.class, null, IEntityDefinition.class), rule);
			}

			return checkParams(sDef.getParameterTypes(), params, serviceName, rule, domainVersion);
		}

    	IProcessDefinition pDef = domainVersion.getProcessDefinition(serviceName);
    	if(pDef == null)
    		throw new IntegrityException(new IntegrityProblem.MissingElement(serviceName, IProcessDefinition.class), rule);

		return checkParams(pDef.getParameterTypes(), params, serviceName, rule, domainVersion);
	}
	
	/**
	 * Matches the used parameters to the declared ones by entity name and returns the list to call
	 * with. Each used parameter must be an ObjectFactParamKey whose last object name relates to
	 * some declared name, and no name may be used twice. Declared inputs that the rule does not
	 * supply are added as new keys in front of the used ones.
	 */
	private static Collection checkParams(Collection declaredParams, Collection usedParams, String name, Rule rule, IDomainVersion domainVersion) throws IntegrityException, ParseException
	{
        // When nothing is declared, any non-null used list, even an empty one, is rejected, and a
        // null list gives null.
        if(declaredParams == null)
        {
            if(usedParams != null)
            {
                IntegrityProblem problem = new IntegrityProblem(rule, null, "No input is declared for process " + name + " in rule " + rule.getName());
                throw new IntegrityException(problem);
            }
            return null;
        }

        DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
        Vector usedNames = new Vector();
        if(usedParams != null && usedParams.size() > 0)
        {
            Iterator iter = usedParams.iterator();
            while(iter.hasNext())
            {
                Object param = iter.next();
                if((param instanceof ObjectFactParamKey) == false)
                    throw new ParseException("Invalid type of input for process " + name + " in rule " + rule.getName());

                // The last object name is either one name or a Vector of names. For a Vector, the
                // first member that relates to any declared parameter is taken, and none relating
                // is an integrity problem.
                Object lastName = ((ObjectFactParamKey)param).getObjectNames().lastElement();
                String usedName = null;
                if((lastName instanceof String) == false)
                {
                	Iterator it = ((Vector)lastName).iterator();
                	while(it.hasNext())
                	{
                		String member = (String)it.next();
                		if(areRelated(declaredParams, member, dvh))
                		{
                			usedName = member;
                			break;
                		}
                	}
                	if(usedName == null)
                		throw new IntegrityException(new IntegrityProblem(rule, null, "Input for process " + name + " in rule " + rule.getName() + " is invalid."));
                }
                else
                {
                	if(areRelated(declaredParams, (String)lastName, dvh))
                   		usedName = (String)lastName;
                	else
                        throw new IntegrityException(new IntegrityProblem(rule, null, "Input " + lastName.toString() + " for process " + name + " in rule " + rule.getName() + " is invalid."));
                }

                // Duplicates are detected by resolved name. Two inputs that both resolve to Order
                // give a ParseException rather than an integrity problem.
                if(usedNames.contains(usedName))
                    throw new ParseException("Input for process " + name + " " + lastName + " is used more than once in rule " + rule.getName());

                usedNames.add(usedName);
            }
        }

        // A declared name counts as supplied when it equals a used name, or when it is a group and
        // one of its members equals a used name. An unsupplied group gets a key over its members,
        // and any other name gets a key naming itself, both with CONTEXT_NONE.
        Vector omittedParams = new Vector();
        Iterator iter = declaredParams.iterator();
        while(iter.hasNext())
        {
            String objName = (String)iter.next();
            if(usedNames.contains(objName) == false)
            {
                EntityGroup group = domainVersion.getEntityGroup(objName);
                if(group != null)
                {
                	boolean used = false;
                	Collection members = group.getMembers();
                	if(members != null)
                	{
	                	Iterator it = usedNames.iterator();
	                	while(it.hasNext())
	                	{
	                		String usedName = (String)it.next();
	                		if(members.contains(usedName))
	                		{
	                			used = true;
	                			break;
	                		}
	                	}
                	}
                	
                	if(used == false)
                    	omittedParams.add(new ObjectFactParamKey(objName, group.getMembers(), WSContextInfo.CONTEXT_NONE));
                }
                else
                	omittedParams.add(new ObjectFactParamKey(objName, objName, WSContextInfo.CONTEXT_NONE));
            }
        }

        // Example: with Order and Customer declared and one used key resolving to Order, the
        // result is a key for Customer followed by the used Order key. With nothing omitted, the
        // original list is returned.
        if(omittedParams.size() > 0)
        {
            if(usedParams != null)
                omittedParams.addAll(usedParams);
            return omittedParams;
        }

        return usedParams;
    }
    
	/**
	 * True if the name relates to at least one declared parameter according to
	 * DomainVersionHelper.areRelated. Declared names are tried in order, and the first match ends
	 * the search.
	 */
	private static boolean areRelated(Collection declaredParams, String objName, DomainVersionHelper dvh)
	{
		Iterator iter = declaredParams.iterator();
		while(iter.hasNext())
		{
			String declared = (String)iter.next();
			if(dvh.areRelated(declared, objName))
				return true;
		}
		return false;
	}

    /**
     * Finds the has-changed expression in the rule's condition whose added, removed or changed
     * path equals the object part of attrPath. It resolves that expression's identifiers and
     * returns its list-change pattern. A null rule, no condition, no match, or any exception
     * during the lookup gives null.
     */
    private static IFactPattern determineRelatedPattern(Rule rule, String attrPath, IDomainVersion domainVersion)
    {
    	if(rule == null)
    		return null;
    	
        try
        {
	        IPredicateNode pNode = RuleUtils.getCondition(rule, null, null);
	        if(pNode == null)
	            return null;
	
	        Vector wcNodes = new Vector();
	        getWasChangedNodes(pNode, wcNodes);
	
	        String attrOwner = Utils.getObjectName(attrPath);
	
	        Iterator iter = wcNodes.iterator();
	        while(iter.hasNext())
	        {
	            ASTHasChangedExpr expr = (ASTHasChangedExpr)iter.next();
	            String element = expr.getAddedOrRemovedOrChangedAttributePath();
	            if(element.equals(attrOwner))
	            {
	                // A null problem vector makes resolution failures throw, so they end in the
	                // catch below and the lookup returns null rather than recording problems.
	                resolveAttributeIdentifiers(expr.getAttributeIdentifiers(), rule, domainVersion, null);
	                return expr.getListChangePattern();
	            }
	        }
        }
        catch(Exception ne)
        {
            // No related pattern can be determined.
        }

        return null;
    }

    /**
     * Collects has-changed expressions depth-first in tree order. It does not look inside a
     * has-changed node, and a node whose children are null is treated as a leaf.
     */
    private static void getWasChangedNodes(IPredicateNode pNode, Vector results)
    {
        if(pNode instanceof ASTHasChangedExpr)
            results.add(pNode);
        else
        {
            Collection children = pNode.getChildPredicates();
            if(children != null)
            {
                Iterator iter = children.iterator();
                while(iter.hasNext())
                {
                    IPredicateNode child = (IPredicateNode)iter.next();
                    getWasChangedNodes(child, results);
                }
            }
        }
    }

    /**
     * Flattens the AND trees in the condition list into their operands and removes equal
     * duplicates, keeping the first of each. For example, [a AND b, b, c] gives [a, b, c].
     */
    private static Vector filterEquivalentConditions(Collection conditions) //<ASTLOPNode>
    {
        Vector unbreakable = getUnbreakable(conditions);
        return filterUnbreakable(unbreakable);
    }

    /**
     * Quadratic de-duplication: keeps the first of each group of nodes that are equal under
     * areEquivalent, and preserves order.
     */
    private static Vector filterUnbreakable(Collection unbreakable)//Vector<ASTLOPNode>
    {
        Vector results = new Vector();
        Iterator iter = unbreakable.iterator();
        while(iter.hasNext())
        {
            IPredicateNode pNode = (IPredicateNode)iter.next();
            boolean hasExisting = false;
            Iterator it = results.iterator();
            while(it.hasNext())
            {
                IPredicateNode existing = (IPredicateNode)it.next();
                if(areEquivalent(pNode, existing) == true)
                {
                    hasExisting = true;
                    break;
                }
            }
            if(hasExisting == false)
                results.add(pNode);
        }

        return results;
    }

    /**
     * Collects the non-AND leaves of each condition in order; OR nodes and NOT nodes are kept
     * whole.
     */
    private static Vector getUnbreakable(Collection conditions)//Vector<ASTLOPNode>
    {
        Vector unbreakable = new Vector();
        Iterator iter = conditions.iterator();
        while(iter.hasNext())
        {
            IPredicateNode pNode = (IPredicateNode)iter.next();
            checkUnbreakableNode(pNode, unbreakable);
        }
        return unbreakable;
    }

    /**
     * Returns the AND-leaves of condition1 that have no equal leaf in condition2. For example, (a
     * AND b) AND c against c returns [a, b], and a against a returns an empty vector.
     */
    private static Vector filterEquivalentConditions(IPredicateNode condition1, IPredicateNode condition2) //<ASTLOPNode>
    {
        // One list is reused for both lookups. Clearing it is safe because getUnbreakable copies
        // its elements into a new vector.
        Vector conditionList = new Vector(1);
        conditionList.add(condition1);
        Vector unbreakable1 = getUnbreakable(conditionList);
        conditionList.clear();
        conditionList.add(condition2);
        Vector unbreakable2 = getUnbreakable(conditionList);

        Vector results = new Vector();
        Iterator iter = unbreakable1.iterator();
        while(iter.hasNext())
        {
            IPredicateNode pNode = (IPredicateNode)iter.next();
            boolean hasEquivalent = false;
            Iterator it = unbreakable2.iterator();
            while(it.hasNext())
            {
                IPredicateNode pn = (IPredicateNode)it.next();
                if(areEquivalent(pNode, pn) == true)
                {
                    hasEquivalent = true;
                    break;
                }
            }
            if(hasEquivalent == false)
                results.add(pNode);
        }

        return results;
    }

    /**
     * Goes through AND nodes only, reading exactly two operands; any other node, including an OR
     * node, is added as one unit.
     */
    private static void checkUnbreakableNode(IPredicateNode pNode, Vector unbreakable) //<ASTLOPNode>
    {
        if(pNode instanceof ASTLOPNode)
        {
            ASTLOPNode lopNode = (ASTLOPNode)pNode;
            if(lopNode.isANDNode() == true)  //AND node. Its operands are collected separately.
            {
                IPredicateNode[] ops = lopNode.getOperands();
                checkUnbreakableNode(ops[0], unbreakable);
                checkUnbreakableNode(ops[1], unbreakable);
                return;
            }
        }

        unbreakable.add(pNode);
    }

    /**
     * Equivalence is the nodes' own equals, so the node classes decide how deeply two conditions
     * are compared.
     */
    private static boolean areEquivalent(IPredicateNode pNode1, IPredicateNode pNode2)
    {
        return pNode1.equals(pNode2);
    }

    /**
     * Negates pNode2 in place, compares, and negates it again in finally so the two calls stay
     * paired even if equals throws. Two conditions contradict when one equals the negated form of
     * the other.
     */
    private static boolean areContradictory(IPredicateNode pNode1, IPredicateNode pNode2)
    {
        pNode2.negate();
        try
        {
        	return areEquivalent(pNode1, pNode2);
        }
        finally
        {
        	pNode2.negate();
        }
    }

    /**
     * One candidate Rete rule: a list of conditions that must all hold, plus the actions to run.
     * One is created for each IF or ELSE branch. It is then changed in place by resolveNegation,
     * breakIntoSubRules and filterConditions before createReteRule converts it.
     */
    private static class PreliminaryReteRule
    {
        /**
         * Calls deepCopy on every condition, so rules split from one another do not share
         * top-level nodes. This matters because later steps negate nodes and change lists in
         * place. The actions collection is shared, not copied, and isEquivalent depends on that
         * identity.
         */
        public PreliminaryReteRule(Collection condition, Collection actions)
        {
            if(condition != null)
            {
                m_conditionNodes = new Vector(condition.size());
                Iterator iter = condition.iterator();
                while(iter.hasNext())
                {
                    SimpleNode node = (SimpleNode)iter.next();
                    m_conditionNodes.add(node.deepCopy());
                }
            }

            m_actions = actions;
        }

        /**
         * Recursively goes through all condition nodes and resolves negation.
         * For odd levels of negation each LOP and NON-LOP node is negated.
         */
        public void resolveNegation() throws ParseException
        {
            if(m_conditionNodes != null)
                resolveNegationRec(m_conditionNodes, 0);
        }

        /**
         * For each node, NOT wrappers are counted down to the first node that is not a NOT. At an
         * odd count that node is negated and its children are not visited. At an even count,
         * unless it is an aggregate, its predicate children are processed with the same count.
         * Example: NOT NOT (a AND NOT b) reaches the AND at level 2, leaves a alone and negates b
         * at level 3. The NOT nodes stay in the tree.
         */
        private void resolveNegationRec(Collection nodes, int prevNegationLevel) throws ParseException
        {
            Iterator iter = nodes.iterator();
            nextNode:
	        while(iter.hasNext())
            {
                IPredicateNode pNode = (IPredicateNode)iter.next();

                int negationLevel = prevNegationLevel;
                while(true)
                {
	                if(pNode instanceof ASTNotNode == false)
	                {
	                    if((negationLevel % 2) > 0) // Odd level of negation. Negate the node.
	                    {
	                        pNode.negate();
	                        continue nextNode;
	                    }
	                    break;
	                }

                    ++negationLevel; // 0 - what's being negated, 1 - negation of the negation, 2 - negation of the negation of the negation...
                    pNode = ((ASTNotNode)pNode).getChildPredicate();
	                // A NOT without a predicate child is rejected as malformed.
	                if(pNode == null)
	                	throw new ParseException("Semantic analysis of the rule: Invalid NOT node");
                }

                // Every recursion node below NOT has (negationLevel) negations
                if(pNode instanceof ASTAggregatePredicate == true)
                    continue;

                // Children that are not predicates are not visited.
                Vector children = new Vector();
                Node node = (Node)pNode;
                int numChildren = node.jjtGetNumChildren();
                for(int i = 0; i < numChildren; i++)
                {
                    Node child = node.jjtGetChild(i);
                    if(child instanceof IPredicateNode == true) // Only predicate children are processed.
                        children.add(child);
                }

                if(children.size() > 0)
                    resolveNegationRec(children, negationLevel);
            }
        }

        /**
         * Moves the operands of top-level ANDs into this rule's own list and returns the sub-rules
         * produced by OR conditions, or null when there is no OR. The loop re-reads the size and
         * steps back after each removal, so operands appended by an AND are examined too. Example:
         * [a AND b, c OR d] becomes [c OR d, a, b] and returns [a, b, c] and [a, b, d].
         */
        public Collection breakIntoSubRules(Vector integrityProblems) throws ParseException, IntegrityException
        {
            if(m_conditionNodes == null)
                return null;

            Vector subRules = new Vector();

            for(int i = 0; i < m_conditionNodes.size(); i++)
            {
                Node node = (Node)m_conditionNodes.get(i);
                if(handleConditionNode(node, subRules, i, integrityProblems) == true)
                    m_conditionNodes.removeElementAt(i--);
            }

            return subRules.size() > 0 ? subRules : null;
        }

        /**
         * Returns true only for an AND: its operands are appended and the caller removes its
         * entry. An OR adds two sub-rules, each holding the other current conditions plus one
         * operand, and returns false; the OR stays in this rule, which resolveOR then drops. NOT
         * wrappers are looked through, so a NOT around an AND is also removed and split.
         */
        private boolean handleConditionNode(Node node, Collection subRules, int nodeIdx, Vector integrityProblems) throws ParseException, IntegrityException
        {
            if(node instanceof ASTLOPNode)
            {
                ASTLOPNode lopNode = (ASTLOPNode)node;
                IPredicateNode[] ops = lopNode.getOperands();
                if(ops == null || ops.length != 2)
                    throw new ParseException("Invalid operands of the logical operation");
                IPredicateNode left = ops[0];
                IPredicateNode right = ops[1];

                if(lopNode.isANDNode() == true)
                {
                    m_conditionNodes.add(left);
                    m_conditionNodes.add(right);
                    return true;
                }

                // The copies are taken at this point in the scan, so they include operands already
                // appended by earlier ANDs and any later ORs, which get split in a later round.
                Vector conditionsLeft = new Vector(m_conditionNodes);
                conditionsLeft.removeElementAt(nodeIdx);
                Vector conditionsRight = new Vector(conditionsLeft);
                conditionsLeft.add((Node)left);
                conditionsRight.add((Node)right);
                //conditionsLeft and conditionsRight are aggregated conditions.

                subRules.add(new PreliminaryReteRule(conditionsLeft, m_actions));
                subRules.add(new PreliminaryReteRule(conditionsRight, m_actions));
            }
            else if(node instanceof ASTNotNode)
            {
                IPredicateNode pNode = (IPredicateNode)node;

                while(pNode instanceof ASTNotNode)
                    pNode = ((ASTNotNode)pNode).getChildPredicate();

                return handleConditionNode((Node)pNode, subRules, nodeIdx, integrityProblems);
            }

            return false;
        }

        /**
         * The terminal node carries the actions and the original rule's priority. Each remaining
         * condition adds one or more condition nodes to the ReteRule.
         */
        public ReteRule createReteRule(Rule rule, IDomainVersion domainVersion, Vector integrityProblems) throws ParseException, IntegrityException
        {
            ReteRule reteRule = new ReteRule(new TerminalNode(m_actions, rule.getPriority()));

            if(m_conditionNodes != null)
            {
                Iterator iter = m_conditionNodes.iterator();
                while(iter.hasNext())
                {
                    Node node = (Node)iter.next();
                    createReteRuleRec(node, rule, reteRule, domainVersion, integrityProblems);
                }
            }

            return reteRule;
        }

        /**
         * Adds one ReteConditionNode for each leaf. LOP nodes are entered through both operands,
         * and NOT wrappers are skipped, relying on resolveNegation having already negated the
         * nodes under them. Each leaf's identifiers are resolved and the leaf is validated before
         * it is added.
         */
        private void createReteRuleRec(Node node, Rule rule, ReteRule reteRule, IDomainVersion domainVersion, Vector integrityProblems) throws ParseException, IntegrityException
        {
            if(node instanceof ASTLOPNode)
            {
                ASTLOPNode lopNode = (ASTLOPNode)node;
                IPredicateNode[] ops = lopNode.getOperands();
                createReteRuleRec((Node)ops[0], rule, reteRule, domainVersion, integrityProblems);
                createReteRuleRec((Node)ops[1], rule, reteRule, domainVersion, integrityProblems);
            }
            else if(node instanceof ASTNotNode)
            {
                IPredicateNode pNode = (IPredicateNode)node;

                while(pNode instanceof ASTNotNode)
                    pNode = ((ASTNotNode)pNode).getChildPredicate();

                createReteRuleRec((Node)pNode, rule, reteRule, domainVersion, integrityProblems);
    		}
            else
            {
                IPredicateNode pNode = (IPredicateNode)node;
                Collection attrIds = pNode.getAttributeIdentifiers();
                if(attrIds != null)
                    resolveAttributeIdentifiers(attrIds, rule, domainVersion, integrityProblems);

				validateNode(pNode, rule, domainVersion, integrityProblems);
	            reteRule.addCondition(new ReteConditionNode(pNode));
            }
        }

        /**
         *
         * @return true if rule does not have contradictory conditions. Otherwise returns false
         */
        public boolean filterConditions()
        {
            if(m_conditionNodes == null || m_conditionNodes.size() == 0)
                return true;

            // The de-duplicated list replaces the rule's own, so the equivalence check in
            // resolveOR compares flattened lists. An empty result counts as contradictory.
            m_conditionNodes = filterEquivalentConditions(m_conditionNodes);
            if(m_conditionNodes.size() == 0)
                return false;

            //Filter out contradictions
            Iterator iter = m_conditionNodes.iterator();
            // Each ordered pair of distinct nodes is tested, and the first contradiction rejects
            // the whole rule.
            nextNode:
	        while(iter.hasNext())
            {
                IPredicateNode thisNode = (IPredicateNode)iter.next();
                Iterator it = m_conditionNodes.iterator();
                while(it.hasNext())
                {
                    IPredicateNode thatNode = (IPredicateNode)it.next();
                    if(thisNode != thatNode && areContradictory(thisNode, thatNode) == true)
                        return false;
                }
            }

            return true;
        }

        /**
         * Rules are equivalent only if they share the same actions collection, both have
         * conditions, their counts match, and each condition here equals some condition there. For
         * example, [a, b] and [b, a] from the same branch are equivalent.
         */
        public boolean isEquivalent(PreliminaryReteRule that)
        {
            if(this.m_actions != that.m_actions ||
               this.m_conditionNodes == null || that.m_conditionNodes == null ||
               this.m_conditionNodes.size() != that.m_conditionNodes.size())
                return false;

            //A pair of equivalent rules has to have equivalent set of conditions.
            //The number of conditions is the same and each condition of one rule has an equivalent
            // condition in the other rule.
            Iterator iter = m_conditionNodes.iterator();
            while(iter.hasNext())
            {
                IPredicateNode thisNode = (IPredicateNode)iter.next();
                boolean hasEquivalent = false;
                Iterator it = that.m_conditionNodes.iterator();
                while(it.hasNext())
                {
                    IPredicateNode thatNode = (IPredicateNode)it.next();
                    if(areEquivalent(thisNode, thatNode) == true)
                    {
                        hasEquivalent = true;
                        break;
                    }
                }
                if(hasEquivalent == false)
                    return false;
            }

            return true;
        }

        /**
         * Null for a rule without conditions. breakIntoSubRules extends and shrinks it in place,
         * and filterConditions replaces it.
         */
        public Vector m_conditionNodes; // Collection<ASTLOPNode or ASTNotNode with ASTLOPNode as the 	first child or ASTCmpPredicate>
        /**
         * Shared by all sub-rules split from the same branch; isEquivalent compares it by
         * identity.
         */
        public Collection m_actions;    //<IActionStatement>
    }
}
